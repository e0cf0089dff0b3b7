/*
 * Shows a paged, pull-to-refresh list of courses that it fetches by POST from the API's "courses"
 * endpoint, and tapping a row opens CursoActivity for that course. onCreate registers the fragment
 * on the application object and reads the auth token and base URLs, and onViewCreated hands the
 * shared mItemList to the adapter. ItemInteractionListener drives loading: requestRefresh restarts
 * from offset 0 and replaces the list, while requestMore appends the next page. Both advance skip
 * by limit after an OK reply and report completion or more pages depending on whether the page
 * came back shorter than limit. fillList turns each JSON page into Courses objects, and
 * ItemViewHolder renders one row each.
 */
package ec.unomas.app.cursos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Courses;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CursosFragment extends RecyclerFragment<Courses> {

    private FragmentManager fm;
    /**
     * Sent as the "search" parameter, read when each request builds its body, so a new value
     * applies to the next request that is sent.
     */
    public String _search = "";
    /**
     * The same list object the adapter holds after onViewCreated; refresh clears and refills it in
     * place and requestMore appends to it, so the adapter never needs a new list.
     */
    private List<Courses> mItemList = new ArrayList<>();
    private UNOMAS unomas;
    private String host;
    /**
     * Base URL for course images, set in onCreate; bind appends "/images/" and the image name to
     * it.
     */
    private String s3 = "";
    /**
     * Page size sent as "limit", also the threshold that decides whether another page may exist.
     */
    private int limit=20;
    /**
     * Offset of the next page to request; for example, refresh sends 0, an OK reply moves it to
     * 20, and the next requestMore sends 20, then 40.
     */
    private int skip = 0;
    SessionManager session;
    /**
     * Holds only the session's auth token, which is sent as "token" on every request.
     */
    private User usuario = new User();

    /**
     * @return A new instance of {@link CursosFragment}.
     */
    public static CursosFragment newInstance() {
        CursosFragment fragment = new CursosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // The application keeps a reference to this fragment so other code can reach it; onDestroy
        // clears it only while it still points at this instance, so a newer fragment's
        // registration is not wiped.
        unomas.coursesFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String,String> hashMap = session.getUserDetails();
        // The token comes from the session's "auth_token" entry and is read once, at creation.
        usuario.setAuthToken(hashMap.get("auth_token"));


        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.coursesFragment == this) unomas.coursesFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Binds the field list to the adapter so later in-place changes from the request callbacks
        // show after the header adapter is notified, as those callbacks do.
        this.getOriginAdapter().setItemList(mItemList);
        this.getHeaderAdapter().notifyDataSetChanged();
        this.getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Courses items to ItemViewHolder, so each course renders with the
                // list_cursos layout.
                addViewType(Courses.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs a refresh through a new listener instance; requestRefresh sets skip to 0 again itself,
     * so both paths start from the first page.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Every field is read as a string and parsed, so a missing "videos", "amount" or "puntos" key,
     * or a non-numeric value, throws an unchecked exception that the JSONException catch does not
     * handle. A course that throws a JSONException is skipped.
     */
    private List<Courses> fillList(JSONArray response){
        // A fresh local list that shadows the field; callers decide whether to replace or append
        // with it.
        List<Courses> mItemList = new ArrayList<>();
        for (int j=0;j<response.length();j++){
            try{
                JSONObject jObjVehicleParts = response.getJSONObject(j);

                // Every top-level value is read with getString, so numbers arrive as their text
                // and are parsed again below.
                Iterator<String> iter = jObjVehicleParts.keys();
                Map<String,String> hashMap = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jObjVehicleParts.getString(key);
                    hashMap.put(key, value);
                }
                Courses courses = new Courses();
                courses.setId(hashMap.get("id"));
                courses.setName(hashMap.get("name"));
                courses.setImage(hashMap.get("image"));
                courses.setVideos(Integer.parseInt(hashMap.get("videos")));
                courses.setAmount(Double.parseDouble(hashMap.get("amount")));
                courses.setPuntos(Double.parseDouble(hashMap.get("puntos")));
                mItemList.add(courses);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return mItemList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Courses> {

        /**
         * View lookups happen once in the constructor and bind reuses them for each course shown
         * in this row.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            ImageView portada;
            TextView videos;
            TextView puntos;
            TextView precio;
        }
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_cursos, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.portada = itemView.findViewById(R.id.portada);
            holder.videos = itemView.findViewById(R.id.videos);
            holder.puntos = itemView.findViewById(R.id.puntos);
            holder.precio = itemView.findViewById(R.id.precio);

        }

        @Override
        public void bind(Courses courses, int position) {
            holder.name.setText(courses.getName());

            // A non-empty image name is loaded from s3 + "/images/" + name, scaled with
            // center-crop in RGB_565, with a timelapse icon while loading and an image icon on
            // error; an empty name shows that image icon directly.
            if(!courses.getImage().equals("")){
                Picasso.get()
                        .load(s3 + "/images/" + courses.getImage())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_image_white_48dp)
                        .config(Bitmap.Config.RGB_565).fit().centerCrop()
                        .into(holder.portada);
            }else{
                Picasso.get()
                        .load(R.drawable.ic_image_white_48dp)
                        .into(holder.portada);
            }
            holder.videos.setText(getResources().getString(R.string.videos).toUpperCase() + ": " + courses.getVideos());
            // Points are a double, so a value of 10 is shown as 10.0 after the uppercased label.
            holder.puntos.setText(getResources().getString(R.string.puntos).toUpperCase() + ": " + courses.getPuntos());
            // A positive amount shows as its double text plus " USD" on the primary label, for
            // example 15 becomes "15.0 USD"; zero or less shows the uppercased "gratis" string on
            // the success label.
            if(courses.getAmount()>0){
                holder.precio.setText(courses.getAmount() + " USD");
                holder.precio.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else {
                holder.precio.setText(getResources().getString(R.string.gratis).toUpperCase());
                holder.precio.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            // The course id travels to CursoActivity as the "curso_id" extra.
            holder.item.setOnClickListener(view -> {
                Intent i = new Intent(getActivity(), CursoActivity.class);
                i.putExtra("curso_id", courses.getId());
                startActivity(i);
            });
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Refresh always starts from the first page, whatever earlier pages advanced skip to.
            skip=0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "courses";
            Log.e("URL", URL );
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // A reply that arrives after the fragment is detached is dropped, since
                        // the Toast and getResources calls below need the activity.
                        if (getActivity() == null) return;
                        try {

                            JSONObject jObj = new JSONObject(response);

                            // The top-level object is flattened to strings, so the "courses" array
                            // is rebuilt from its text below.
                            Iterator<String> iter = jObj.keys();
                            Map<String,String> hashMap = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jObj.getString(key);
                                hashMap.put(key, value);
                            }

                            // A response without a "status" key is handled as a failure.
                            if("OK".equals(hashMap.get("status"))){
                                // Skip moves forward before the page is parsed; a refresh that
                                // sent 0 leaves it at 20.
                                skip = skip + limit;
                                JSONArray response2 = new JSONArray(hashMap.get("courses"));

                                List<Courses> mItemList = fillList(response2);
                                // Replaces rather than appends, so a refresh discards pages loaded
                                // earlier.
                                CursosFragment.this.mItemList.clear();
                                CursosFragment.this.mItemList.addAll(mItemList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A page shorter than limit means no more data; a page of exactly
                                // 20 marks more available, so the next call may return an empty
                                // page and only then complete.
                                if(response2.length()<limit){
                                    // super calls the base InteractionListener versions, not this
                                    // class's overrides, so no new request is issued from here.
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                // On a non-OK status the server's "error" text is shown to the
                                // user.
                                Toast.makeText(getActivity(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            // Malformed JSON is reported with the generic connection-error
                            // message.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("search", _search);

                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip + ", search=" + _search);
                    return params;
                }
            };
            // The default timeout with zero retries keeps Volley from resending the POST, so a
            // single page cannot be requested twice.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(postRequest);

        }

        @Override
        public void requestMore() {
            // Unlike refresh, it keeps the current skip and so asks for the page after the ones
            // already shown.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "courses";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        if (getActivity() == null) return;
                        try {

                            JSONObject jObj = new JSONObject(response);

                            Iterator<String> iter = jObj.keys();
                            Map<String,String> hashMap = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jObj.getString(key);
                                hashMap.put(key, value);
                            }
                            // Same status rule as refresh: a missing or non-"OK" status counts as
                            // failure.
                            if("OK".equals(hashMap.get("status"))){
                                skip = skip + limit;
                                JSONArray response2 = new JSONArray(hashMap.get("courses"));
                                List<Courses> mItemList = fillList(response2);
                                // Appends the new page after the items already in the list.
                                CursosFragment.this.mItemList.addAll(mItemList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Same end-of-data rule as refresh: a short page completes and a
                                // full page allows another load.
                                if(response2.length()<limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(), hashMap.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // Same no-retry policy as refresh, so a page is not requested twice by Volley.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(postRequest);
        }
    }
}

/*
 * Shows a paged list of nearby publications fetched from the search endpoint, and opens a popup
 * for the one tapped. onCreate reads the user id, token and location from the session, and
 * onViewCreated hands mItemList to the adapter. ItemInteractionListener drives paging:
 * requestRefresh resets skip to 0 and replaces mItemList, while requestMore appends to it. Both
 * parse results through fillList and advance skip by limit after each successful page.
 * ItemViewHolder binds a Publication to a result_card row and loads its first image with Picasso.
 */
package ec.unomas.app.job_vacancies;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Publication;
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

public class ClasificadosFragment extends RecyclerFragment<Publication> {

    SessionManager session;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    private String host;

    private User usuario = new User();
    private String s3;

    /**
     * Rows shown by the list. A refresh clears and refills it, requestMore appends to it, and each
     * change is followed by notifyDataSetChanged on the header adapter.
     */
    private List<Publication> mItemList = new ArrayList<>();

    /**
     * Page size sent as limit; a page that returns fewer results than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page. getParams reads it when Volley builds the request body, and it is
     * advanced by limit after each successful page. Example: the refresh sends 0, and the
     * following requestMore calls send 20, then 40.
     */
    private int skip = 0;

    public static ClasificadosFragment newInstance() {

        return new ClasificadosFragment();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        unomas = (UNOMAS) getActivity().getApplication();
        // Session class instance
        session = new SessionManager(getContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // The session must hold numeric lat and lng strings, because parseDouble throws on a
        // missing or non-numeric value and onCreate would then fail. These coordinates are sent
        // with every search.
        usuario.getProfile().setLat(Double.parseDouble(user.get("lat")));
        usuario.getProfile().setLng(Double.parseDouble(user.get("lng")));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Item click handlers use this fragment manager to show the publication popup.
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {

        return new RecyclerListAdapter() {
            {
                // Publication items are shown with ItemViewHolder, created per row from the parent
                // ViewGroup.
                addViewType(Publication.class,
                        ItemViewHolder::new);

            }

        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Starts a first-page fetch through a new listener instance rather than the one from
        // createInteraction. It shares the fragment's skip and mItemList, so paging restarts from
        // the first page.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String message) {

        // Each call replaces the progressDialog field. The dialog cannot be closed by back or an
        // outside touch, so the caller must dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        //Disable cancel dialog
        progressDialog.setCancelable(false);
        //Disable touch to close dialog
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Builds Publications from a search results array. Each element is read as _id plus a _source
     * object, whose value arrives as JSON text through getString and is parsed again. A
     * JSONException stops the loop and returns the Publications built so far; for example, a
     * failure at element 5 yields elements 0 to 4.
     */
    private List<Publication> fillList(JSONArray jsonArray) {

        List<Publication> list = new ArrayList<>();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator<String> iter = obj.keys();
                Map<String, String> ob1 = new HashMap<String, String>();

                while (iter.hasNext()) {


                    String key = iter.next();
                    ob1.put(key, obj.getString(key));

                }

                Publication p = new Publication();

                p.setId(ob1.get("_id"));

                JSONObject obj2 = new JSONObject(ob1.get("_source"));
                Iterator<String> iter2 = obj2.keys();
                Map<String, String> ob = new HashMap<String, String>();

                while (iter2.hasNext()) {


                    String key2 = iter2.next();
                    ob.put(key2, obj2.getString(key2));

                }
                p.setTitle(ob.get("name"));
                p.setDescription(ob.get("description"));
                // An empty image string leaves the images list unset, and bind then clears the row
                // image; otherwise the filename becomes the only image.
                if (!ob.get("image").equals("")) {

                    List<Image> l = new ArrayList<>();
                    Image img = new Image();
                    img.setFilename(ob.get("image"));
                    l.add(img);
                    p.setImages(l);
                }

                list.add(p);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;

    }


    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {

        /**
         * Caches the row's views once per inflated row, so bind does not look them up again.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.result_card, parent, false));

            holder.image = itemView.findViewById(R.id.image);
            holder.item = itemView.findViewById(R.id.item);
            holder.title = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);


        }

        @Override
        public void bind(final Publication p, int position) {

            holder.title.setText(p.getTitle());
            holder.description.setText(p.getDescription());
            if (p.getImages() != null && p.getImages().size() > 0) {
                // Example: filename a.jpg gives the s3 base followed by /images/a.jpg. RGB_565
                // uses two bytes per pixel instead of four, and fit with centerCrop scales the
                // image to the ImageView's measured size.
                String url = s3 + "/images/" + p.getImages().get(0).getFilename();
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

            } else {
                // Rows are recycled, so a pending load for an earlier item is cancelled and the
                // image cleared; otherwise that earlier Publication's image could appear in this
                // row.
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
            holder.item.setOnClickListener(view -> {

                // The popup receives the publication id and show_loc true as arguments, and is
                // shown with the tag publication_popup.
                PubPopupFragment pubPopupFragment = new PubPopupFragment();
                Bundle args = new Bundle();
                args.putString("id", p.getId());
                args.putBoolean("show_loc", true);
                pubPopupFragment.setArguments(args);
                pubPopupFragment.show(fm, "publication_popup");
            });


        }

        class ViewHolder {

            ImageView image;
            RelativeLayout item;
            TextView title;
            TextView description;

        }

    }


    private class ItemInteractionListener extends RecyclerFragment<Publication>.InteractionListener {

        @Override
        public void requestRefresh() {

            // Reset before queuing, because getParams reads skip when the request body is built;
            // this makes the first page go out with skip 0.
            skip = 0;
            String URL = host + "search";
            Log.e("URL", URL);

            /** Initializing the volley request queue*/
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

            StringRequest arrayreq = new StringRequest(Request.Method.POST, URL, response -> {
                // The response may arrive after the fragment has left its activity; returning
                // early avoids calling getActivity and getResources at that point.
                if (getActivity() == null) {
                    return;
                }

                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    Iterator<String> iter = obj.keys();
                    Map<String, String> ob = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        ob.put(key, obj.getString(key));
                    }

                    if ("OK".equals(ob.get("status"))) {

                        // After the first page skip is 20, so the next requestMore sends skip 20.
                        skip = skip + limit;


                        JSONArray arr = new JSONArray(ob.get("results"));
                        List<Publication> resultList = fillList(arr);

                        // The refresh replaces the list rather than appending to it, so refreshing
                        // does not duplicate rows.
                        mItemList.clear();
                        mItemList.addAll(resultList);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Inside this lambda super refers to the base InteractionListener, so
                        // super.requestMore calls the base version, not this class's override that
                        // queues the next search. Example with limit 20: 7 results call
                        // requestComplete, and 20 results call requestMore.
                        if (resultList.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();

                    } else {

                        super.requestFailure();
                        Toast.makeText(getActivity(), ob.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {

                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                }


            }, error -> {

                // The failure is reported to the base listener first. The toast is wrapped so that
                // an exception from getResources on a detached fragment is dropped.
                super.requestFailure();
                /** In case of error on server side or there is an connection error so this will be
                 * shown on screen*/
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }catch (Exception ignored) {

                }
            }) {
                /**
                 * Passing the parameters to the server
                 **/
                @Override
                protected Map<String, String> getParams() {
                    // These filter values must stay identical to those in requestMore, since only
                    // skip differs between the two requests. lat and lng are the session values
                    // parsed in onCreate.
                    HashMap<String, String> params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "pub");
                    params.put("tipo", "N");
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));

                    return params;
                }


            };
            // Default timeout with zero retries, so a failed page is requested once and the
            // failure goes to requestFailure.
            arrayreq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(arrayreq);

        }

        @Override
        public void requestMore() {

            // Unlike requestRefresh, skip is not reset here, so this asks for the page after the
            // rows already loaded.
            String URL = host + "search";
            Log.e("URL", URL);

            /** Initializing the volley request queue*/
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

            StringRequest arrayreq = new StringRequest(Request.Method.POST, URL, response -> {
                if (getActivity() == null) {
                    return;
                }

                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    Iterator<String> iter = obj.keys();
                    Map<String, String> ob = new HashMap<String, String>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        ob.put(key, obj.getString(key));
                    }

                    if ("OK".equals(ob.get("status"))) {

                        skip = skip + limit;

                        JSONArray arr = new JSONArray(ob.get("results"));
                        List<Publication> resultList = fillList(arr);


                        // Appends to the existing rows; the same short-page rule as in
                        // requestRefresh decides whether paging continues.
                        mItemList.addAll(resultList);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (resultList.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();

                    } else {

                        super.requestFailure();
                        Toast.makeText(getActivity(), ob.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                }


            }, error -> {
                // When the fragment is detached the failure is dropped entirely, and
                // requestFailure is not called.
                if (getActivity() == null) {
                    return;
                }

                super.requestFailure();
                /** In case of error on server side or there is an connection error so this will be
                 * shown on screen*/

                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                /**
                 * Passing the parameters to the server
                 **/
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "pub");
                    params.put("tipo", "N");
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));

                    return params;
                }


            };
            // Same single-attempt policy as the refresh request.
            arrayreq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(arrayreq);

        }


    }
}

/*
 * Shows a paged list of point entries (Punto), each with its user, fetched by POST from the API
 * host's network/puntos/lista endpoint. onCreate reads the session auth token, the S3 base, the
 * API host and the "lado" intent extra, which are sent with each request. The inner listener's
 * requestRefresh replaces the list from offset zero, and its requestMore appends the next page.
 * Both convert the JSON through fillList and tell the base class whether more pages remain. The
 * shared skip counter and mItemList tie the two requests, reload and the adapter together.
 */
package ec.unomas.app.network;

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

import androidx.annotation.NonNull;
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
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Punto;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores itself in the application object's puntosFragment field while alive, and builds rows
 * through ItemViewHolder registered in createAdapter.
 */
public class PuntosFragment extends RecyclerFragment<Punto> {

    private UNOMAS unomas;
    SessionManager session;

    private FragmentManager fm;
    /**
     * Sent unchanged as the "search" parameter of every page request and is read when the request
     * body is built; it defaults to an empty string.
     */
    public String _search="";

    /**
     * This same instance is handed to the adapter in onViewCreated, so the requests only mutate it
     * and notify, and never swap in a new list.
     */
    private List<Punto> mItemList = new ArrayList<>();

    /**
     * Overwritten in onCreate by the "lado" intent extra, which is null when the activity's intent
     * lacks that extra.
     */
    private String _lado="";

    private String host;
    private String  s3="";
    /**
     * Page size sent to the server and compared with the returned count to detect the last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page, advanced by limit after each successful response: 0, then 20, then
     * 40 with the default limit.
     */
    private int skip = 0;

    private User usuario = new User();

    public static PuntosFragment newInstance() {
        return new PuntosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Lets the application object hold this fragment; onDestroy clears the field again.
        unomas.puntosFragment = this;
        session   = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3      = getString(R.string.s3);
        host    = getString(R.string.api_url);
        _lado= getActivity().getIntent().getStringExtra("lado");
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
        // Clears the field only while it still points here, so a newer fragment that has already
        // registered is not unset by an older one being destroyed.
        if (unomas.puntosFragment == this) unomas.puntosFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Binds the adapter to mItemList by reference; the later clear and addAll calls plus
        // notifyDataSetChanged are what update the screen.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Punto> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_puntos, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.value = itemView.findViewById(R.id.value);
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            holder.motivo = itemView.findViewById(R.id.motivo);
            holder.comisionable = itemView.findViewById(R.id.comisionable);
        }

        @Override
        public void bind(final Punto item, int position) {

            // A non-empty avatar name is loaded from s3 + "/avatars/" + name. RGB_565 uses two
            // bytes per pixel instead of four, and fit().centerCrop() scales to the ImageView's
            // measured size.
            if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3+"/avatars/"+item.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);
            }else{
                // Without an avatar, the bundled male image is used only for gender "m"; any other
                // value gets the female image.
                if(item.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                }
            }

            // Tapping the avatar opens UserProfileActivity with the entry's user id as the
            // "user_id" extra.
            holder.image.setOnClickListener(view -> {
                Intent _page_user_profile = new Intent(PuntosFragment.this.getActivity().getApplicationContext(), UserProfileActivity.class);
                _page_user_profile.putExtra("user_id",item.getUser().getId());
                startActivity(_page_user_profile);
            });

            holder.name.setText(item.getUser().getFullname());
            // The description field is shown through Utils.timeAgo rather than as received.
            holder.description.setText(Utils.timeAgo(item.getDescription()));
            holder.motivo.setText(item.getMotivo());
            // Formats with grouping and two decimals, so 1234.5 becomes "1,234.50 PTS"; the
            // separators follow the default locale.
            holder.value.setText(String.format("%,.2f", item.getValue())+" PTS");

            // Only the exact reason "RENOVACIÓN" gets the primary label; every other reason gets
            // the success label.
            if(item.getMotivo().equals("RENOVACIÓN")){
                holder.motivo.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else{
                holder.motivo.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            if(item.isComisionable()){
                holder.comisionable.setText(getResources().getString(R.string.comisionable));
                holder.comisionable.setBackground(getResources().getDrawable(R.drawable.label_info));
            }else{
                holder.comisionable.setText(getResources().getString(R.string.no_comisionable));
                holder.comisionable.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
        }

        class ViewHolder {
            TextView name,description,value,motivo,comisionable;
            ImageView image;
            RelativeLayout item;

        }
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Punto items to ItemViewHolder; the instance initializer runs once when the
                // adapter is created.
                addViewType(Punto.class, group -> new ItemViewHolder(group));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // A refresh always starts from the first page, whatever earlier paging left in skip.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/puntos/lista";
            Log.e("URL",url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The response can arrive after the fragment has left its activity;
                        // returning here avoids the Toast and getResources calls that need one.
                        if (getActivity() == null) return;
                        try {
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> iter = obj.keys();
                            // Each top-level value is copied as a string. JSONObject.getString
                            // turns a nested array into its JSON text, which is why "puntos" is
                            // parsed again below.
                            Map<String, String> resp = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                resp.put(key, obj.getString(key));
                            }
                            if ("OK".equals(resp.get("status"))) {
                                // getParams has already run when the request was sent, so this
                                // only affects the next request: after a first page sent with skip
                                // 0, skip becomes 20.
                                skip = (skip+limit);
                                JSONArray array = new JSONArray(resp.get("puntos"));
                                List<Punto> list = fillList(array);
                                // Refresh replaces the whole list rather than appending, so
                                // pulling to refresh does not duplicate entries.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page ends paging. With limit 20, 7 items report
                                // complete, while 20 items report that more may exist, and that
                                // can cost one extra empty request. These super calls reach the
                                // base InteractionListener methods, not this class's overrides.
                                if(list.size()<limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            } else {
                                // A non-"OK" status marks failure and shows the server's "error"
                                // text; a missing "error" key gives a null Toast message.
                                super.requestFailure();
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Malformed JSON is reported like a connection error, with the same
                            // failure state and generic message.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        // Volley network and HTTP errors end the same way as a bad response.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Built by Volley when the request is sent, so the fields are read at that
                    // moment rather than when the request object is created.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip",  String.valueOf(skip));
                    params.put("lado",  _lado);
                    params.put("search",_search);
                    return params;
                }
            };
            // Keeps the default timeout but allows zero retries with zero backoff, so a slow POST
            // is not sent again automatically.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/puntos/lista";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject obj = new JSONObject(response);
                            Iterator<String> iter = obj.keys();
                            Map<String, String> resp = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                resp.put(key, obj.getString(key));
                            }
                            if ("OK".equals(resp.get("status"))) {
                                skip = (skip+limit);
                                JSONArray array = new JSONArray(resp.get("puntos"));
                                List<Punto> list = fillList(array);
                                // Appends without clearing; any item the server returns again at a
                                // shifted offset would appear twice.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(list.size()<limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip",  String.valueOf(skip));
                    params.put("lado",  _lado);
                    params.put("search",_search);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(stringRequest);
        }
    }

    /**
     * Starts a refresh through a new listener instance rather than the one from createInteraction;
     * the reset here repeats the one inside requestRefresh.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns each array element into a Punto with a nested User and Profile, reading every field as
     * a string first and converting value and comisionable afterwards.
     */
    private List<Punto> fillList(JSONArray array){
        List<Punto> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject objetox = array.getJSONObject(i);
                Iterator<String> iterx = objetox.keys();
                Map<String, String> respx = new HashMap<>();
                while (iterx.hasNext()) {
                    String key = iterx.next();
                    respx.put(key, objetox.getString(key));
                }
                Punto punto = new Punto();
                punto.setId(respx.get("id"));
                punto.setValue(Double.parseDouble(respx.get("value")));
                punto.setDescription(respx.get("description"));
                punto.setMotivo(respx.get("motivo"));
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text or a missing key gives false.
                punto.setComisionable(Boolean.parseBoolean(respx.get("comisionable")));
                User user = new User();
                // first_name and last_name go to the User, and the row shows them through
                // getFullname.
                user.setId(respx.get("user_id"));
                user.setFirstName(respx.get("first_name"));
                user.setLastName(respx.get("last_name"));

                Profile profile = new Profile();
                profile.setAvatar(respx.get("avatar"));
                profile.setGender(respx.get("gender"));

                user.setProfile(profile);

                punto.setUser(user);

                list.add(punto);


            }
        } catch (JSONException e) {
            // A JSONException stops the loop, so the items parsed before it are still returned and
            // shown, and the rest of the page is dropped without notice.
            e.printStackTrace();
        }
        return list;
    }

}

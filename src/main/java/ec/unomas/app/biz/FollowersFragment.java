/*
 * Shows the followers of the current business (`unomas.myBiz`) as a paged list, and tapping a row
 * opens a follower dialog. The inner listener drives paging: `requestRefresh` resets `skip` and
 * replaces the list with the first page, and `requestMore` asks for the page at the current `skip`
 * and appends it. Both POST to `host + "followers"` and turn the JSON into
 * `Follower`/`User`/`Profile` objects through `fillList`. They then signal the base class with
 * complete, more or failure. `mItemList` and `skip` are the shared state between the two requests.
 * `onCreate` must run before any request, since it loads the token, the image prefix and the API
 * base.
 */
package ec.unomas.app.biz;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewFollowerFragment;
import ec.unomas.app.models.Follower;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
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

public class FollowersFragment extends RecyclerFragment<Follower> {


    /**
     * Application object used to share state: `myBiz` supplies the id sent as `ref_id`, and
     * `currentFollower` receives the tapped follower.
     */
    private UNOMAS unomas;
    /**
     * This exact instance is handed to the adapter in `onViewCreated`, so responses change the
     * screen by clearing or appending to it and then notifying. Assigning a new list here would
     * leave the adapter showing the old one.
     */
    private List<Follower> mItemList = new ArrayList<>();
    private FragmentManager fm;
    /**
     * Prefix for avatar URLs, loaded from resources in `onCreate`; avatars are fetched from `s3 +
     * "/avatars/" + name`.
     */
    private String s3 = "";
    /**
     * Page size sent to the server and also the end-of-data test: a page with fewer than 20
     * entries means no more pages.
     */
    private int limit = 20;
    /**
     * Offset of the next page. A refresh sends 0 and an OK reply moves it to 20; the next
     * `requestMore` sends 20 and moves it to 40, and so on.
     */
    private int skip = 0;
    private String host;


    SessionManager session;
    /**
     * Only the auth token from the session is stored here; it is sent as `token` in every request.
     */
    private User usuario = new User();


    public static FollowersFragment newInstance() {
        return new FollowersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // SessionManager
        session = new SessionManager(getActivity().getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the row click handler, which needs a fragment manager to show the follower
        // dialog.
        fm = (getActivity()).getSupportFragmentManager();
        // Binds the shared list to the adapter; the header adapter is the one notified here and
        // after every response.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Instance initializer registers the only view type, so every `Follower` item is drawn by
        // an `ItemViewHolder`.
        return new RecyclerListAdapter() {
            {
                addViewType(Follower.class, new ViewHolderFactory() {
                    @Override
                    public ViewHolder<Follower> onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a new first-page load on a fresh listener: `skip` goes back to 0 and the reply
     * replaces the whole list.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Follower> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated with `attachToRoot` false because the `RecyclerView` attaches the row
            // itself; the view lookups below run once per holder, not per bind.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_following, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);

        }

        @Override
        public void bind(final Follower follower, int position) {
            holder.follower = follower;
            holder.name.setText(follower.getName());
            holder.description.setText(follower.getDescription());
            // An empty avatar name means the user has none, so a bundled picture chosen by gender
            // is shown; any gender other than "m" gets the female picture. A null avatar counts as
            // empty; a null gender throws here.
            if(follower.getUser().getProfile().getAvatar() == null || follower.getUser().getProfile().getAvatar().equals("")){
                if(follower.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                }else{
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }else {
                // The avatar name is appended to the prefix, e.g. prefix `P` and avatar `a.jpg`
                // give `P/avatars/a.jpg`. `RGB_565` uses 2 bytes per pixel instead of 4, and
                // `fit().centerCrop()` scales the picture to the view's size.
                Picasso.get().load(s3+"/avatars/"+follower.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop()
                        .into(holder.avatar);
            }

            // A new listener is set on each bind, so a recycled row always opens the follower it
            // currently shows.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The follower is stored in the application object before the dialog is
                    // created; the dialog receives no arguments.
                    unomas.currentFollower = follower;
                    DialogFragment vpdf = new ViewFollowerFragment();
                    vpdf.show(fm, "view_follower");
                }
            });
        }

        /**
         * Plain holder for the row's views, filled once in the constructor.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView description;
            Follower follower;
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // `getParams` is called by Volley when the request body is built, so it reads this 0
            // then.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host+"followers";
            Log.e("URL", url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply can arrive after the fragment has left its activity; without this
                    // check the toast and `getResources` calls would have no context.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        // Flattens the top-level keys to strings, so the `followers` array arrives
                        // as JSON text and is parsed again below.
                        Iterator<String> iterator = jsonRootObject.keys();
                        Map<String,String> m = new HashMap<String, String>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            m.put(key, jsonRootObject.getString(key));
                        }
                        // Any status other than "OK" counts as a failure, and the server's "error"
                        // text is shown. A response with no "status" key is a failure too.
                        if("OK".equals(m.get("status"))){
                            skip = skip+limit;
                            JSONArray jsonArray = new JSONArray(m.get("followers"));
                            List<Follower> items = fillList(jsonArray);
                            // Refresh replaces rather than appends, so the list holds only the
                            // first page after each refresh.
                            mItemList.clear();
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();
                            // Uses the raw array length, not the parsed item count. 20 entries
                            // lead to `requestMore`; 7 lead to `requestComplete`. If exactly 20
                            // exist, the following page returns 0 and completes then.
                            if(jsonArray.length()<limit){
                                ItemInteractionListener.super.requestComplete();
                            }else {
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            ItemInteractionListener.super.requestFailure();
                            // Shows whatever `error` text the server sent; when the key is absent
                            // the toast text is null.
                            Toast.makeText(getActivity(),m.get("error"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    ItemInteractionListener.super.requestFailure();
                    Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "biz");
                    // `myBiz` must already be set in the application object; `getId()` is called
                    // on it for every request.
                    params.put("ref_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout with 0 retries: the POST is sent once and never repeated.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host+"followers";
            StringRequest stringRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        Iterator<String> iterator = jsonRootObject.keys();
                        Map<String,String> m = new HashMap<String, String>();
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            m.put(key, jsonRootObject.getString(key));
                        }
                        if("OK".equals(m.get("status"))){
                            skip = skip+limit;
                            JSONArray jsonArray = new JSONArray(m.get("followers"));
                            List<Follower> items = fillList(jsonArray);
                            // Appends with no duplicate check: if the server's data shifts between
                            // pages, the same follower can appear twice.
                            mItemList.addAll(items);
                            getHeaderAdapter().notifyDataSetChanged();
                            if(jsonArray.length()<limit){
                                ItemInteractionListener.super.requestComplete();
                            }else {
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(),m.get("error"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    ItemInteractionListener.super.requestFailure();
                    Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "biz");
                    params.put("ref_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // As in the refresh, the default timeout with no retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Converts each array element into a `Follower` with a nested `User`, `Profile` and
     * `Profession`. Keys absent from the JSON become null fields. An element that throws
     * `JSONException` is logged and left out, so the returned list can be shorter than the array.
     */
    private List<Follower> fillList(JSONArray array){
        List<Follower> items = new ArrayList<Follower>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                Iterator<String> iterator = jsonObject.keys();
                Map<String,String> m = new HashMap<String, String>();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    m.put(key, jsonObject.getString(key));
                }
                Follower follower = new Follower();
                follower.setName(m.get("name"));
                follower.setDescription(m.get("description"));
                // The `user` value was flattened to a string above, so it is parsed again as an
                // object; the user fields and profile fields all come from this one flat object.
                JSONObject jsonObj = new JSONObject(m.get("user"));
                Iterator<String> iterator2 = jsonObj.keys();
                Map<String,String> n = new HashMap<String, String>();
                while (iterator2.hasNext()){
                    String key = iterator2.next();
                    n.put(key, jsonObj.getString(key));
                }
                User user = new User();
                Profile profile = new Profile();
                user.setId(n.get("id"));
                user.setFirstName(n.get("first_name"));user.setLastName(n.get("last_name"));
                user.setEmail(n.get("email"));
                profile.setAvatar(n.get("avatar"));profile.setGender(n.get("gender"));
                profile.setPhone(n.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(n.get("rank")));
                Profession profession = new Profession();
                // The profession arrives as a plain name and is wrapped in a `Profession` holding
                // only that name.
                profession.setName(n.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                follower.setUser(user);
                items.add(follower);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return items;
    }

}

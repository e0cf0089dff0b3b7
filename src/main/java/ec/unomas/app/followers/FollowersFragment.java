/*
 * Shows the signed-in user's followers in a paged list, loaded by POSTing to the "followers" path
 * of the API host read from resources. onCreate reads the session's id and auth token and the
 * image and API base URLs. onViewCreated hands the shared mItemList to the adapter. The
 * interaction listener's requestRefresh clears and refills that list from the first page, and
 * requestMore appends the next one; both parse entries through fillList and advance skip by limit
 * on success. Each row loads an avatar and, on click, stores its follower on the application
 * object and shows ViewFollowerFragment.
 */
package ec.unomas.app.followers;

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

public class FollowersFragment extends RecyclerFragment<Follower>{
    private FragmentManager fm;
    /**
     * One list instance, given to the adapter in onViewCreated; refresh and load-more change its
     * contents in place rather than replacing it, so the adapter keeps reading the same object.
     */
    private List<Follower> mItemList      = new ArrayList<>();
    /**
     * Base URL for avatar images, set from a string resource in onCreate and prefixed to
     * "/avatars/" in bind.
     */
    private String         s3             = "";
    /**
     * Page size, sent as the "limit" parameter and compared against each response's array length
     * to decide whether more pages exist.
     */
    private int            limit              = 20;
    /**
     * Offset of the next page to fetch: 0 after a refresh starts, then 20, 40 and so on after each
     * successful page with the default limit.
     */
    private int            skip           = 0;
    private UNOMAS unomas;
    private String         host;
    /**
     * Holds only the id and auth token copied from the session, which getParams sends with every
     * request.
     */
    private User           usuario         = new User();
    SessionManager session;

    public static FollowersFragment newInstance() {
        return new FollowersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the application class to be UNOMAS; the field is used later to hand the
        // clicked follower over through currentFollower.
        unomas = (UNOMAS)getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        // Keys missing from the session map yield null, and those nulls go straight into the
        // request parameters.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId( user.get( "_id"        ) );
        usuario.setAuthToken( user.get( "auth_token" ) );
        s3   = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // The row click handler in ItemViewHolder shows the follower dialog with this manager.
        fm = getActivity().getSupportFragmentManager();

        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces the pull-to-refresh layout's drag converter with DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The double-brace anonymous subclass registers the view type while it is built, so each
        // Follower item is rendered by an ItemViewHolder.
        return new RecyclerListAdapter() {{
            addViewType(Follower.class, (group) -> new ItemViewHolder(group));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a fresh listener instead of reusing the one from createInteraction; skip and
     * mItemList are fragment fields, so the refresh still resets and refills the shared list, but
     * its result callbacks go to this new instance's base-class methods.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener
    {
        @Override
        public void requestRefresh()
        {
            // Reset before queuing so that getParams, which reads skip when the request body is
            // built, sends 0 for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "followers";
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // A response that arrives after the fragment has lost its activity is
                        // dropped, since the Toast and getResources calls below need an attached
                        // fragment.
                        if (getActivity() == null) return;
                        try {
                            JSONObject collectionJson = new JSONObject(response);
                            // Every top-level value is flattened to a string, so the nested
                            // "followers" array arrives as JSON text and is parsed again just
                            // below.
                            Iterator<String> keys   = collectionJson.keys();
                            Map<String, String> map = new HashMap<>();
                            while( keys.hasNext() )
                            {
                                String key = keys.next();
                                map.put(key, collectionJson.getString(key));
                            }
                            // A response without "status" is handled as a failure.
                            if("OK".equals(map.get("status"))){
                                // Skip moves forward before the page is processed: a refresh sends
                                // 0, this sets 20, and the next requestMore sends skip=20.
                                skip += limit;
                                JSONArray followers = new JSONArray(map.get("followers"));
                                List<Follower> list = fillList( followers );
                                // Clearing and then adding keeps the adapter's list reference
                                // while replacing its contents with the first page.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Counts raw array entries, not parsed ones. With 7 entries (7 <
                                // 20) paging ends; with exactly 20 the base requestMore is called,
                                // even if the next page turns out empty.
                                if(followers.length()<limit)
                                    ItemInteractionListener.super.requestComplete();
                                else
                                    ItemInteractionListener.super.requestMore();
                            }else{
                                // Calls the base-class methods with .super, not this class's
                                // overrides, so the outcome is reported to InteractionListener
                                // itself.
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        }catch( JSONException e ){
                            e.printStackTrace();
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        // Same detached-fragment guard as the success path; network errors and
                        // timeouts both land here.
                        if (getActivity() == null) return;
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    // Sent as form fields in the POST body; skip is read when Volley asks for the
                    // body, not when the request is created.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken() );
                    params.put("type", "user" );
                    params.put("ref_id", usuario.getId() );
                    params.put("limit", String.valueOf(limit) );
                    params.put("skip", String.valueOf(skip) );
                    return params;
                }
            };
            // Default timeout, zero retries and zero backoff: a failed or slow request goes
            // straight to the error listener instead of being resent, so a POST is never replayed.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0f));
            // Volley sends the request in the background and calls the listeners above on the main
            // thread, which is why they may touch views and the list directly.
            queue.add(request);
        }

        @Override
        public void requestMore()
        {
            // Same request as requestRefresh except that skip is not reset and the parsed page is
            // appended to the list instead of replacing it.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "followers";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;
                            try {
                                JSONObject collectionJson = new JSONObject(response);
                                Iterator<String>  keys      = collectionJson.keys();
                                Map<String,String> map      = new HashMap<>();
                                while( keys.hasNext() )
                                {
                                    String key = keys.next();
                                    map.put(key, collectionJson.getString(key));
                                }
                                if("OK".equals(map.get("status"))){
                                    // Advances from the offset just sent, e.g. 20 becomes 40, so
                                    // the following call asks for the third page.
                                    skip += limit;
                                    JSONArray followers = new JSONArray(map.get("followers"));
                                    List<Follower> list = fillList( followers );
                                    // Appends after the rows already shown; a refresh is the only
                                    // path that clears them.
                                    mItemList.addAll(list);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    if(followers.length()<limit)
                                        ItemInteractionListener.super.requestComplete();
                                    else
                                        ItemInteractionListener.super.requestMore();
                                }else{
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch( JSONException e ){
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse( VolleyError error )
                        {
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            )
            {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken() );
                    params.put("type", "user" );
                    params.put("ref_id", usuario.getId() );
                    params.put("limit", String.valueOf(limit) );
                    params.put("skip", String.valueOf(skip) );
                    return params;
                }
            };
            // Same no-retry policy as the refresh request, for the same reason.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0f));
            queue.add(request);
        }
    }

    /**
     * Builds Follower objects from the array. A malformed entry is skipped and the loop goes on
     * with the next one.
     */
    private List<Follower> fillList( JSONArray followers ) {
        // Every entry is flattened to strings the same way as the response, so the nested "user"
        // object is parsed a second time from its text.
        List<Follower> out = new ArrayList<>();
        for (int i = 0; i < followers.length(); i++) {
            try {
                JSONObject object      = followers.getJSONObject(i);
                Iterator<String>   keys = object.keys();
                Map<String, String> map = new HashMap<>();
                while( keys.hasNext() )
                {
                    String key = keys.next();
                    map.put(key, object.getString(key));
                }
                Follower item        = new Follower();
                User     user        = new User();
                Profile  profile     = new Profile();
                Profession profession = new Profession();
                item.setName(map.get("name"));
                item.setDescription(map.get("description"));
                // A "user" value that is not JSON object text throws JSONException, which drops
                // only this entry through the catch below.
                JSONObject jUser = new JSONObject(map.get("user"));
                Iterator<String> keys2 = jUser.keys();
                Map<String, String> map2 = new HashMap<>();
                while( keys2.hasNext() )
                {
                    String key = keys2.next();
                    map2.put(key, jUser.getString(key));
                }
                // Keys absent from the user object become null fields; nothing here supplies
                // defaults except for rank.
                user.setId(map2.get("id"));
                user.setFirstName(map2.get("first_name"));
                user.setLastName(map2.get("last_name"));
                user.setEmail(map2.get("email"));
                profile.setAvatar(map2.get("avatar"));
                profile.setGender(map2.get("gender"));
                profile.setPhone(map2.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(map2.get("rank")));
                // The profession comes as a plain string inside the user object and is wrapped in
                // a new Profession before being attached to the profile.
                profession.setName(map2.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                item.setUser(user);
                out.add( item );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Follower> {
        /**
         * Caches the row's child views, looked up once in the constructor, so bind only sets
         * values.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates without attaching to the parent; the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_followers, parent, false));
            holder.avatar = (RoundedImageView) itemView.findViewById( R.id.avatar );
            holder.item = (RelativeLayout)       itemView.findViewById( R.id.item );
            holder.name = (TextView)             itemView.findViewById( R.id.name );
            holder.description = (TextView)      itemView.findViewById( R.id.description );
        }

        @Override
        public void bind(Follower item, int index) {
                holder.follower = item;
            holder.name.setText(item.getName());
            // A non-empty avatar name is loaded from s3 + "/avatars/" + name, e.g. name a.jpg
            // gives s3/avatars/a.jpg, with the generic avatar as placeholder and fallback, RGB_565
            // decoding, and fit plus centerCrop to fill the view.
            holder.description.setText(item.getDescription());
            // An empty avatar name selects a bundled image by gender, where only "m" gives the
            // male image and any other value the female one; a null avatar counts as empty, and a
            // null gender would throw here.
            if(item.getUser().getProfile().getAvatar() == null || item.getUser().getProfile().getAvatar().equals("")){
                if(item.getUser().getProfile().getGender().equals("m") )
                    Picasso.get().load(R.mipmap.avatar_male ).into(holder.avatar);
                else
                    Picasso.get().load(R.mipmap.avatar_female ).into(holder.avatar);
            }
            else
                Picasso.get().load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar()).placeholder(R.mipmap.avatar).error(R.mipmap.avatar).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);

            // Set on every bind because rows are recycled, so the lambda always captures the
            // follower currently shown; the follower is stored on the application object before
            // the dialog is shown.
            holder.item.setOnClickListener((view) -> {
                unomas.currentFollower = item;
                ViewFollowerFragment fFollower =  new ViewFollowerFragment();
                fFollower.show(fm, "view_follower");
            });
        }

        /**
         * Plain holder of the row's views plus the bound follower; bind writes follower before it
         * sets the texts.
         */
        class ViewHolder {
            ImageView        avatar;
            RelativeLayout   item;
            Follower follower;
            TextView description;
            TextView name;
        }
    }
}

/*
 * Lists the users and businesses the signed-in user follows, loading them page by page from the
 * API and letting the user open or unfollow each one. The interaction listener posts the session's
 * auth token with limit and skip to the "following" endpoint. fillList turns the JSON reply into
 * Follower rows, which replace the list on a refresh and are appended on later pages.
 * ItemViewHolder binds each row and loads its picture. A tap goes to a preview dialog or a profile
 * screen, and a long press goes to a confirm dialog. Confirming posts to "unfollow" and, on
 * success, reloads from the first page; the skip offset is shared by both paged requests and reset
 * only by a refresh.
 */
package ec.unomas.app.followers;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewBusinessFragment;
import ec.unomas.app.dialogs.ViewFriendFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Follower;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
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

public class FollowingFragment extends RecyclerFragment<Follower> {
    /**
     * Set in onViewCreated and used by the avatar click handler to show the preview dialogs.
     */
    private FragmentManager fm;
    SessionManager session;
    /**
     * Rows shown by the list. The adapter receives this list in onViewCreated; a refresh clears
     * and refills it, and later pages append to it.
     */
    private List<Follower> mItemList = new ArrayList<>();
    private UNOMAS unomas;
    private String host;
    /**
     * Base URL for pictures, read from resources in onCreate; bind appends "/avatars/" or
     * "/companies/" and the image name to it.
     */
    private String s3 = "";
    /**
     * Holds the dialog from the latest showProgress call; the unfollow callbacks dismiss whichever
     * dialog is stored here at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Page size sent to the server and also the last-page threshold: a reply with fewer than 20
     * rows ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page. A refresh resets it to 0 and each OK reply adds limit, so it runs
     * 0, 20, 40 and so on.
     */
    private int skip = 0;

    /**
     * Only carries the auth token, which every request here posts as "token".
     */
    private User usuario = new User();

    public static FollowingFragment newInstance() {
        FollowingFragment fragment = new FollowingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is kept so the click handlers can hand the selected friend or
        // business to the preview dialogs.
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here, so a session change after creation is not seen until the
        // fragment is created again.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // Endpoints are built as host + "following" or host + "unfollow" with no separator added,
        // so api_url must already end with the path prefix the endpoints need.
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

        fm = getActivity().getSupportFragmentManager();
        // Hands the adapter the row list; the response handlers later change mItemList in place
        // and then notify the header adapter instead of passing a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {

                // Follower is the only row type registered here, so every item is drawn by an
                // ItemViewHolder.
                addViewType(Follower.class, parent -> {
                    return new ItemViewHolder(parent);
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // Supplies the listener whose requestRefresh and requestMore issue the paged requests
        // below.
        return new ItemInteractionListener();
    }

    public void reload() {
        // A fresh listener is enough because requestRefresh keeps its paging state in the
        // fragment's fields (skip, mItemList), not in the listener; the list is fetched again from
        // offset 0 and replaced.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the server array into Follower rows. Every value is read as a string first, so nested
     * "user" and "biz" objects arrive as JSON text and are parsed again. A row that cannot be read
     * is skipped and the remaining rows are still returned.
     */
    private List<Follower> fillList(JSONArray list){

        List<Follower> following = new ArrayList<>();

        // A bad row is caught inside the loop body, so parsing goes on with the next index instead
        // of dropping the whole page.
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject item = list.getJSONObject(i);

                // Every value is stored as text, so a numeric id 42 becomes "42" and rank 4.5
                // becomes "4.5" before the setters see them.
                Iterator<String> keys = item.keys();
                // Loop through each property in the object and add to the map
                Map<String, String> jsonMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonMap.put(key, item.getString(key));
                }

                Follower follower = new Follower();
                follower.setId(jsonMap.get("id"));
                follower.setType(jsonMap.get("type"));
                follower.setImage(jsonMap.get("image"));
                follower.setName(jsonMap.get("name"));
                follower.setDescription(jsonMap.get("description"));

                // Any type other than "user" takes the business branch and is read from "biz".
                if (follower.getType().equals("user")){
                    JSONObject user = new JSONObject(jsonMap.get("user"));
                    keys = user.keys();
                    Map<String, String> userMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        userMap.put(key, user.getString(key));
                    }

                    User data = new User();
                    Profile profile = new Profile();

                    data.setId(userMap.get("id"));
                    data.setFirstName(userMap.get("first_name"));
                    data.setLastName(userMap.get("last_name"));
                    data.setEmail(userMap.get("email"));

                    profile.setAvatar(userMap.get("avatar"));
                    profile.setPhone(userMap.get("phone"));
                    // "rank" is read with Utils.toDouble; a missing or non-numeric value
                    // leaves the Profile default in place.
                    profile.setRank(Utils.toDouble(userMap.get("rank")));

                    // Only the profession name is sent, so the Profession object is built just to
                    // carry that name.
                    Profession profession = new Profession();
                    profession.setName(userMap.get("profession"));
                    profile.setProfession(profession);

                    data.setProfile(profile);

                    follower.setUser(data);

                } else {

                    JSONObject business = new JSONObject(jsonMap.get("biz"));
                    keys = business.keys();
                    Map<String, String> bizMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        bizMap.put(key, business.getString(key));
                    }

                    Business data = new Business();

                    data.setId(bizMap.get("id"));
                    data.setImage(bizMap.get("image"));
                    data.setName(bizMap.get("name"));
                    data.setActivity(bizMap.get("activity"));
                    data.setEmail(bizMap.get("email"));
                    data.setPhone(bizMap.get("phone"));
                    data.setRank(Utils.toDouble(bizMap.get("rank")));
                    // "followers" must be an integer string; a row without one is skipped.
                    data.setFollowers(Integer.parseInt(bizMap.get("followers")));

                    follower.setBusiness(data);
                }

                // Reached only when every step above succeeded, so a partly read row is never
                // added.
                following.add(follower);
            } catch (final JSONException | NumberFormatException | NullPointerException e) {
                e.printStackTrace();
            }
        }

     return following;
    }

    public void showProgress(String text){
        // Shows an indeterminate dialog that neither the back key nor an outside touch can close,
        // so it stays until an unfollow callback dismisses it.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // A transparent window background leaves only the content styled by R.style.ProgressDialog
        // visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Inflates list_following and binds one Follower. It is an inner class so it can reach the
     * fragment's s3, fm, unomas and unfollow dialogs.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Follower> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_following, parent, false));
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(Follower item, int position) {
            holder.follower = item;
            holder.name.setText(item.getName());
            holder.description.setText(item.getDescription());

            String url = "";

            // Pictures live in different folders by type: a "user" row with image "a.jpg" loads s3
            // + "/avatars/a.jpg" and a "biz" row loads s3 + "/companies/a.jpg". An empty image or
            // any other type leaves url empty.
            if (item.getType().equals("user")){
                if (!item.getImage().equals("")){
                    url = s3 + "/avatars/" + item.getImage();
                }
            } else {
                if (item.getType().equals("biz")){
                    if (!item.getImage().equals("")){
                        url = s3 + "/companies/" + item.getImage();
                    }
                }
            }
            // When no URL is built, the recycled ImageView is cleared, so it shows no picture of a
            // previous row.
            if (!url.equals("")) {
                // RGB_565 uses half the memory per pixel of ARGB_8888 and drops alpha; fit() waits
                // for the view's measured size and scales the picture to the avatar.
                Picasso.get().load(url).placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Cancelling first stops a load still running for the row previously bound to this
                // view from filling it afterwards.
                Picasso.get().cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            // The row's Follower travels on the view tag, and each listener reads it back from the
            // tag at click time rather than capturing the bound item.
            holder.avatar.setTag(item);
            holder.avatar.setOnClickListener(v -> {
                Follower persona = (Follower) v.getTag();
                if (persona.getType().equals("user")) {
                    Friend friend = new Friend();
                    friend.setUserId(persona.getUser().getId());
                    friend.setUser(persona.getUser());
                    // The selected friend is stored on the application object before the dialog is
                    // shown; the dialog itself is created without arguments.
                    unomas.currentFriend = friend;
                    ViewFriendFragment viewFriendDialog = new ViewFriendFragment();
                    viewFriendDialog.show(fm, "view_friend");
                } else {
                    // The business preview follows the same pattern, storing the business on the
                    // application object first.
                    unomas.currentBiz = persona.getBusiness();
                    ViewBusinessFragment viewBusinessDialog = new ViewBusinessFragment();
                    viewBusinessDialog.show(fm, "biz_profile");
                }
            });

            // Assign the Item View's OnClickListener
            holder.item.setTag(item);
            holder.item.setOnClickListener(v -> {
                Follower persona = (Follower) v.getTag();
                if (persona.getType().equals("user")) {
                    // Opens the full profile with the user id as "user_id"; the business branch
                    // below passes "biz_id" instead.
                    Intent intent = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                    intent.putExtra("user_id", persona.getUser().getId());
                    startActivity(intent);

                } else {
                    Intent intent=new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("biz_id", persona.getBusiness().getId());
                    startActivity(intent);
                }

            });

            // Returning true consumes the long press, so the item's click listener does not also
            // open a profile.
            holder.item.setOnLongClickListener(v -> {
                Follower persona = (Follower) v.getTag();
                if (persona.getType().equals("user")) {
                    unfollowUserDialog(persona);
                } else {
                    unfollowBusinessDialog(persona);
                }
                return true;
            });

        }

        class ViewHolder {
            ImageView avatar;
            RelativeLayout item;
            TextView name;
            TextView description;
            Follower follower;
        }
    }

    /**
     * Only asks for confirmation; the request is made by unfollow when the positive button is
     * pressed, and cancel does nothing.
     */
    public void unfollowUserDialog(Follower persona){

        new MaterialDialog.Builder(getContext())
                .title(R.string.unfollow_user)
                .content(R.string.confirm_unfollow_user)
                .positiveText(R.string.unfollow)
                .onPositive((dialog, which) -> unfollow(persona) )
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Same flow as the user dialog with business texts; both end in unfollow, which picks the id
     * by type.
     */
    public void unfollowBusinessDialog(Follower persona){

        new MaterialDialog.Builder(getContext())
                .title(R.string.unfollow_business)
                .content(R.string.confirm_unfollow_business)
                .positiveText(R.string.unfollow)
                .onPositive((dialog, which) -> unfollow(persona) )
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts token, ref_id and type to the unfollow endpoint behind a blocking progress dialog. On
     * status "OK" it shows a short toast and reloads the list from offset 0; otherwise it shows
     * the server's "error" text.
     */
    public void unfollow(final Follower follower){

        showProgress(getResources().getString(R.string.unfollowing));

        String url = host + "unfollow";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog closes even when the fragment was
            // detached while the request ran.
            progressDialog.dismiss();
            if (getActivity() == null) return;

            try {
                JSONObject jObj = new JSONObject(response);

                Iterator<String> keys = jObj.keys();

                // Loop through each property in the object and add to the map
                Map<String, String> jsonMap = new HashMap<String, String>();
                while( keys.hasNext() ){
                    String key = keys.next();
                    jsonMap.put( key, jObj.getString( key ) );
                }

                String status = jsonMap.get("status");

                // Comparing from the literal keeps a missing "status" (null) on the error branch
                // instead of throwing.
                if ("OK".equals(status)){
                    Toast.makeText(getActivity().getApplicationContext()
                            , getResources().getString(R.string.completed)
                            , Toast.LENGTH_SHORT)
                            .show();
                    // The reload replaces the whole list, so the unfollowed row disappears only if
                    // the server no longer returns it.
                    reload();

                } else {
                    Toast.makeText (getActivity().getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                // A reply that is not a JSON object is reported with the same connection message
                // as a network error.
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext()
                        , getResources().getString(R.string.error_conexion)
                        , Toast.LENGTH_SHORT)
                        .show();
            }

        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext()
                    , getResources().getString(R.string.error_conexion)
                    , Toast.LENGTH_SHORT)
                    .show();

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String refId;
                // ref_id is the user's id for "user" rows and the business's id for any other
                // type, matching the branches in fillList.
                if (follower.getType().equals("user")){
                    refId = follower.getUser().getId();
                } else {
                    refId = follower.getBusiness().getId();
                }
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", refId);
                params.put("type", follower.getType());
                Log.e("PARAMS", "ref_id=" + refId + ", type=" + follower.getType());
                return params;
            }
        };

        // Zero retries, so a failed or timed-out unfollow is reported as an error rather than
        // posted a second time.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        queue.add(jsObjRequest);

    }

    /**
     * Both methods post the same parameters. They differ only in that requestRefresh resets skip
     * first and replaces the rows, while requestMore appends.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued; Volley calls getParams when it builds the body,
            // so the request carries skip=0.
            skip = 0;
            RequestQueue queue= HelperUtil.getRequestQueue(getContext());
            String url = host + "following";
            Log.e("URL", url);
            // Network errors only call requestFailure with no toast; a reply whose status is not
            // "OK" also shows the server's "error" text.
            StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;

                try {
                    JSONObject jObj = new JSONObject(response);

                    Iterator<String> keys = jObj.keys();

                    // Loop through each property in the object and add to the map
                    Map<String, String> jsonMap = new HashMap<String, String>();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        jsonMap.put( key, jObj.getString( key ) );
                    }

                    String status = jsonMap.get("status");

                    if ("OK".equals(status)){
                        // Advanced by limit, not by rows kept, so rows dropped by fillList do not
                        // shift later offsets.
                        skip += limit;
                        JSONArray following = jObj.getJSONArray("following");

                        List<Follower> list = fillList(following);

                        // Cleared only after a good reply, so a failed refresh leaves the old rows
                        // on screen.
                        mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page marks the end. For example, 20 rows at skip 0 call the base
                        // requestMore and skip becomes 20; a following 7 rows call
                        // requestComplete. A last page of exactly 20 needs one more empty reply.
                        // Here super is InteractionListener, not this override.
                        if (following.length() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();


                    } else {
                        super.requestFailure();
                        Toast.makeText (getActivity(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText (getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }

            };

            // Default timeout but zero retries, so each page is requested once per call.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));


            queue.add(jsObjRequest);
        }

        @Override
        public void requestMore() {
            // Fetches the page at the current skip and appends it; nothing resets skip here, so it
            // depends on the preceding refresh or page having advanced it.
            RequestQueue queue= HelperUtil.getRequestQueue(getContext());
            String url = host + "following";
            StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;

                try {
                    JSONObject jObj = new JSONObject(response);

                    Iterator<String> keys = jObj.keys();

                    // Loop through each property in the object and add to the map
                    Map<String, String> jsonMap = new HashMap<String, String>();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        jsonMap.put( key, jObj.getString( key ) );
                    }

                    String status = jsonMap.get("status");

                    if ("OK".equals(status)){
                        skip += limit;
                        JSONArray following = jObj.getJSONArray("following");

                        List<Follower> list = fillList(following);

                        // Unlike a refresh, the existing rows stay and the new page is added after
                        // them in server order.
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Same end-of-list rule as the refresh, counted on the raw array rather
                        // than on the parsed rows.
                        if (following.length() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();


                    } else {
                        // A non-"OK" status leaves skip and the list unchanged, so the same page
                        // can be asked for again.
                        super.requestFailure();
                        Toast.makeText (getActivity(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText (getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    //Adding parameters
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            queue.add(jsObjRequest);
        }
    }
}

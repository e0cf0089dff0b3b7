/*
 * Shows the signed-in user's friends in a paged, pull-to-refresh list. Each row can open a chat, a
 * profile dialog or a delete confirmation. requestRefresh and requestMore POST to the "friends"
 * endpoint with the session token, a page size and an offset, turn the reply into Friend objects
 * through fillList, then replace or extend mItemList and notify the header adapter. The shared
 * skip offset is reset by a refresh and advanced by limit after each successful page. A successful
 * delete to "friends/delete" reloads from the first page.
 */
package ec.unomas.app.friends;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.ViewFriendFragment;
import ec.unomas.app.models.Friend;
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

public class FriendsListFragment extends RecyclerFragment<Friend> {
    public static FriendsListFragment newInstance() {
        return new FriendsListFragment();
    }

    /**
     * Application object; the fragment stores itself in friendsListFragment, and the avatar click
     * stores the chosen friend in currentFriend.
     */
    private UNOMAS unomas;
    private FragmentManager fm;

    /**
     * Backing rows for the adapter: a refresh clears and refills this list in place, and a later
     * page is appended to it.
     */
    private List<Friend> mItemList = new ArrayList<>();
    /**
     * Base URL for avatar images, read from resources in onCreate; bind appends "/avatars/" and
     * the avatar name to it.
     */
    private String s3 = "";
    /**
     * Page size sent as "limit"; a reply with fewer rows than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is 0 after a refresh and grows by limit per successful page, e.g.
     * 0, then 20, then 40.
     */
    private int skip = 0;
    /**
     * Only the id and auth token are filled in, from the session in onCreate; these identify the
     * caller in every request.
     */
    private User usuario = new User();

    SessionManager session;
    private ProgressDialog progressDialog;
    private String host;

    /**
     * Sent as the "search" parameter on every list request, so its value when a request is sent
     * filters the results; onCreate starts it empty.
     */
    public String _search;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance globally; onDestroy clears the reference.
        unomas.friendsListFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        this._search = "";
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
        // Cleared only if it still points here, so a newer instance that registered itself
        // meanwhile keeps its reference.
        if (unomas.friendsListFragment == this) unomas.friendsListFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Gives the adapter mItemList, which the request callbacks change later before they call
        // notifyDataSetChanged.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Instance-initializer block that maps Friend items to ItemViewHolder rows, the only view
        // type registered here.
        return new RecyclerListAdapter() {{
            addViewType(Friend.class, new ViewHolderFactory() {
                @Override
                public ViewHolder<?> onCreateViewHolder(ViewGroup parent) {
                    return new ItemViewHolder(parent);
                }
            });
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }


    /**
     * Builds a new listener and runs its refresh, so skip goes back to 0 and the list is replaced
     * with the first page.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns each array element into a Friend with nested User, Profile and Profession. A
     * JSONException inside one element is caught in the loop, so that element is dropped and the
     * rest are still parsed.
     */
    private List<Friend> fillList(JSONArray chats)  {
        List<Friend> chatList = new ArrayList<>();
        for (int i = 0; i < chats.length(); i++) {
            try{
                JSONObject c = chats.getJSONObject(i);
                Iterator<String> iter = c.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Android's getString coerces any value to text, so nested objects and arrays
                    // are stored as strings and parsed again below.
                    String value = c.getString(key);
                    map.put(key, value);
                }

                Friend friend = new Friend();

                // Keys absent from the element give null here, and the Friend keeps that null.
                friend.setId(map.get("id"));
                friend.setUserId(map.get("user_id"));
                friend.setEstado(map.get("estado"));

                // The nested user object arrives as a JSON string
                JSONObject user = new JSONObject(map.get("user"));
                Iterator<String> iterUser = user.keys();
                Map<String, String> mapUser = new HashMap<>();

                while (iterUser.hasNext()) {
                    String key = iterUser.next();
                    String value = user.getString(key);
                    mapUser.put(key, value);
                }

                User usr = new User();
                Profile profile = new Profile();

                usr.setId(mapUser.get("id"));
                usr.setFirstName(mapUser.get("first_name"));
                usr.setLastName(mapUser.get("last_name"));
                usr.setEmail(mapUser.get("email"));

                profile.setAvatar(mapUser.get("avatar"));
                profile.setGender(mapUser.get("gender"));
                profile.setPhone(mapUser.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(mapUser.get("rank")));

                Profession pro = new Profession();
                // Only the profession name is known from the reply; bind shows it as the row's
                // second line.
                pro.setName(mapUser.get("profession"));

                profile.setProfession(pro);
                usr.setProfile(profile);
                friend.setUser(usr);


                chatList.add(friend);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        return chatList;
    }

    public void showProgress(String message) {
        // The dialog is stored in progressDialog so the delete callbacks can dismiss it; each call
        // replaces the reference.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither back nor an outside touch closes it; only the request callbacks do.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void deleteFriendDialog(final Friend friend) {
        new MaterialDialog.Builder(getContext())
            .title(R.string.delete_friend)
            .content(R.string.confirm_delete_friend)
            .positiveText(R.string.delete)
            .onPositive((dialog1, which) -> {
                // Only the positive button starts the delete; cancel just closes the dialog.
                deleteFriend(friend);
            })
            .negativeText(R.string.cancel)
            .show();
    }

    public void deleteFriend(final Friend friend){
        // A blocking dialog covers the delete until either Volley callback dismisses it.
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "friends/delete";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog closes even when the fragment is
            // no longer attached.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject j_exp = new JSONObject(response);
                Iterator<String> iter = j_exp.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = j_exp.getString(key);
                    map.put(key, value);
                }
                // Only a "status" of exactly "OK" counts as success; a missing one is a failure.
                if ("OK".equals(map.get("status"))) {
                    reload();
                } else {
                    // The server's "error" text is shown as is, and may be null if the reply has
                    // no such key.
                    Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        })
        {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The caller's id and token, plus the friendship record id (not the friend's user
                // id), form the POST body.
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("id", friend.getId());

                return params;
            }
        };

        // Zero retries, so the delete POST is sent at most once; the timeout and backoff arguments
        // are zero as well.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }


    /**
     * Row view for one Friend. Listeners read the friend from view tags set in bind, so a recycled
     * row acts on the friend it was last bound to.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Friend> {
        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView message;
            ImageView avatar;
            ImageView gps;
            Friend friend;
        }

        /**
         * Plain holder for the row's child views, looked up once in the constructor.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup v) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_friends_list, v, false));
            holder.item = (RelativeLayout)itemView.findViewById(R.id.item);
            holder.name = (TextView)itemView.findViewById(R.id.name);
            holder.message = (TextView)itemView.findViewById(R.id.message);
            // The avatar view in the layout is a RoundedImageView; it is stored through its
            // ImageView type.
            holder.avatar = (RoundedImageView)itemView.findViewById(R.id.avatar);
            holder.gps = (ImageView)itemView.findViewById(R.id.gps);
        }

        @Override
        public void bind(Friend friend, int position) {
            holder.friend = friend;
            // The location icon is hidden in every bound row.
            holder.gps.setVisibility(View.GONE);
            holder.name.setText(friend.getUser().getFullname());
            holder.message.setText(friend.getUser().getProfile().getProfession().getName());

            // A null or empty avatar means the user has no uploaded image.
            if(friend.getUser().getProfile().getAvatar() != null && !friend.getUser().getProfile().getAvatar().equals("")) {

                // Loads into the view size with center cropping and RGB_565 pixels; a spinner icon
                // shows while loading and a person icon shows on failure.
                Picasso.get().load(s3 + "/avatars/" + friend.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.avatar);
            }else{
                // No avatar uploaded: fall back to a default image by gender
                if (friend.getUser().getProfile().getGender().equals("m")) {
                    // Only "m" selects the male default; any other gender value gets the female
                    // one.
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            holder.avatar.setTag(friend);
            holder.avatar.setOnClickListener(view -> {
                Friend f = (Friend) view.getTag();
                // The dialog gets no arguments; the tapped friend is left on the application
                // object as currentFriend before it is shown.
                unomas.currentFriend = f;
                ViewFriendFragment viewFriendDialog = new ViewFriendFragment();
                viewFriendDialog.show(fm, "view_friend");
            });

            holder.item.setTag(friend);
            holder.item.setOnClickListener(v -> {
                Friend friend1 = (Friend)v.getTag();
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                // Opens a friend chat addressed by the friend's user id; the business and
                // reference ids are sent empty.
                intent.putExtra("type", "friend");
                intent.putExtra("biz_id", "");
                intent.putExtra("ref_id", "");
                intent.putExtra("usuario_id", friend1.getUser().getId());
                startActivity(intent);

            });

            holder.item.setOnLongClickListener(v -> {
                Friend friend1 = (Friend)v.getTag();
                deleteFriendDialog(friend1);
                // Returning true consumes the long press, so the click listener does not also open
                // the chat.
                return true;
            });
        }
    }

    /**
     * Paging callbacks for the list. Both requests share limit, skip and _search, and each reply
     * ends by calling exactly one of the base class's requestComplete, requestMore or
     * requestFailure.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is built, so the first page is always fetched from offset
            // 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "friends";
            // Callbacks return early once the fragment is detached, so a late reply changes
            // neither the list nor the paging state.
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject j_exp = new JSONObject(response);
                    Iterator<String> iter = j_exp.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = j_exp.getString(key);
                        map.put(key, value);
                    }
                    if("OK".equals(map.get("status"))){
                        // Advanced only on success, so a failed page is requested again from the
                        // same offset.
                        skip = skip + limit;
                        JSONArray friends = new JSONArray(map.get("friends"));
                        List<Friend> f = fillList(friends);
                        // A refresh replaces the rows instead of appending, so a reload never
                        // duplicates friends already shown.
                        mItemList.clear();
                        mItemList.addAll(f);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page means there is nothing more to load
                        if (friends.length()<limit){
                            // Example: with limit 20, a reply of 7 friends ends paging, while a
                            // reply of exactly 20 asks for more, even if that next page turns out
                            // empty.
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }

                    }else{
                        // A non-OK status counts as a failure and shows the server's "error" text.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure())
            {
                // Volley reads these values when it builds the request body, so skip and _search
                // are taken as they are at send time.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);

                    return params;
                }
            };
            // No retries, as for the delete request, so a slow list request is not sent again
            // automatically.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, skip is not reset, so this continues from the offset left by
            // the last successful page, e.g. 20 after the first.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "friends";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject j_exp = new JSONObject(response);
                    Iterator<String> iter = j_exp.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = j_exp.getString(key);
                        map.put(key, value);
                    }
                    if("OK".equals(map.get("status"))){
                        skip = skip + limit;
                        JSONArray friends = new JSONArray(map.get("friends"));
                        List<Friend> users = fillList(friends);
                        // Appends to the rows already shown.
                        mItemList.addAll(users);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (friends.length()<limit){
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }

                    }else{
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure())
            {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // Same policy as requestRefresh: the default timeout with no retries.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }
    }
}

/*
 * Shows the members of a topic chat as a paged list, loaded by POSTing the session token, limit
 * and skip to the topic's members endpoint. A refresh resets skip and replaces the shared
 * mItemList, while a load-more appends to it. Both advance skip by limit after a successful page
 * and tell the base RecyclerFragment whether paging is done. Each row shows the member's name and,
 * for the topic owner, a ban button on every other member; banning asks for confirmation, shows a
 * blocking progress dialog, POSTs to the ban endpoint and reloads the list on success.
 */
package ec.unomas.app.topics;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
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

public class MembersFragment extends RecyclerFragment<User> {
    /**
     * Rows live here; a refresh clears and refills it, a load-more appends to it, and each change
     * is followed by notifyDataSetChanged on the header adapter.
     */
    private List<User> mItemList = new ArrayList<>();
    private HelperUtil util;
    private UNOMAS unomas;
    SessionManager session;
    private ProgressDialog progressDialog;
    /**
     * Base prefix for avatar URLs, read from resources in onCreate and joined with "/avatars/" and
     * the avatar name during binding.
     */
    private String s3 = "";
    private FragmentManager fm;
    private String host;
    /**
     * limit is both the page size sent to the server and the threshold for the last page; skip is
     * the offset of the next page, e.g. 0 for the first request, then 20, then 40.
     */
    private int limit = 20, skip = 0;
    /**
     * Holds only the signed-in user's id and auth token from the session; the id is compared with
     * members and the topic owner, and the token goes into every request.
     */
    private User usuario = new User();

    public static MembersFragment newInstance() {
        return new MembersFragment();
    }

    /**
     * Fills usuario, s3, host and util, which binding and every request read, so they must be
     * ready before the list loads.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        util = new HelperUtil(getActivity());
    }

    @Override protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Later loads change mItemList and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers ItemViewHolder for User items, so every row in this list is built and
                // bound by it.
                addViewType(User.class, group -> new ItemViewHolder(group));
            }
        };
    }

    @Override protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a fresh load from the first page through a new listener; used after a successful ban.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        class ViewHolder {
            RelativeLayout item;
            User user;
            TextView name;
            TextView description;
            ImageView avatar;
            Button ban;
        }

        private final ViewHolder holder = new ViewHolder();

        /**
         * Inflates list_members once and caches its child views in holder, so bind only sets
         * values.
         */
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_members, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            // The avatar view is cast to RoundedImageView, so the layout must use that class at
            // this id or the cast throws.
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.ban = (Button) itemView.findViewById(R.id.ban_btn);
        }

        @Override
        public void bind(final User user, int position) {
            holder.user = user;
            holder.name.setText(user.getFullname());

            // Needs unomas.topicChatActivity._topic to be set. If its owner id equals the
            // signed-in id, the row shows the username; otherwise it shows the profession name,
            // e.g. owner "a" viewing as "a" sees usernames.
            if(unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {
                holder.description.setText(user.getUsername());
            } else {
                holder.description.setText(user.getProfile().getProfession().getName());
            }

            // An empty or missing avatar falls back to a bundled image chosen by gender. Only "m" picks
            // the male image, and every other value picks the female one.
            if(user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four, and fit().centerCrop() scales
                // the image to the view's bounds.
                Picasso.get().load(s3+"/avatars/"+user.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565).fit().centerCrop()
                        .into(holder.avatar);
            } else {
                if(user.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }

            }

            // Passes the member's id to util.loadUser; tapping your own avatar does nothing.
            holder.avatar.setOnClickListener(view->{
                if(!user.getId().equals(usuario.getId())) {
                    util.loadUser(user.getId());
                }
            });

            // Rows are recycled, so the button is hidden first; without this reset a row reused
            // for the signed-in user or shown to a non-owner could keep a button made visible for
            // an earlier member.
            holder.ban.setVisibility(View.GONE);
            if(!user.getId().equals(usuario.getId())) {
                if(unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {
                    holder.ban.setVisibility(View.VISIBLE);
                }
            }

            // Set on every bind so the click acts on the member now bound to this row, not one
            // from an earlier binding.
            holder.ban.setOnClickListener(view->{
                showConfirmBanBox(user);
            });
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before queueing; getParams reads skip when Volley builds the body, so the
            // first page is asked with skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // The topic id comes from the hosting activity's intent extra, not from the app-wide
            // topic used when banning.
            String url = host+"topics/"+getActivity().getIntent().getStringExtra("topic_id")+"/members";
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // A response that arrives after the fragment has left its activity is dropped,
                // since the toasts and resources below need an activity.
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    // Each top-level value is read with getString, so the members array is kept as
                    // its JSON text and parsed again below.
                    Iterator<String> keys = json.keys();
                    Map<String, String> res = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        res.put(key, json.getString(key));
                    }
                    if ("OK".equals(res.get("status"))) {
                        // Advances only on success, e.g. 0 to 20, so the next load-more asks for
                        // the following page.
                        skip += limit;
                        JSONArray array = new JSONArray(res.get("members"));
                        List<User> list = fillList(array);
                        // Clearing before adding makes a refresh replace rows rather than
                        // duplicate them.
                        mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A page shorter than limit is the last one, e.g. 13 members ends paging
                        // with requestComplete, while a full page of 20 goes to the base class's
                        // requestMore.
                        if (array.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A non-OK status shows the server's error text.
                        super.requestFailure();
                        Toast.makeText(getActivity(),res.get("error"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Zero retries keep this POST from being sent twice; the default timeout still
            // applies.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(request);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"topics/"+getActivity().getIntent().getStringExtra("topic_id")+"/members";
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<String> keys = json.keys();
                    Map<String, String> res = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        res.put(key, json.getString(key));
                    }
                    if ("OK".equals(res.get("status"))) {
                        skip += limit;
                        JSONArray array = new JSONArray(res.get("members"));
                        List<User> list = fillList(array);
                        // No clear here, so earlier pages stay in the list.
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (array.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(),res.get("error"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(request);
        }
    }

    /**
     * Builds User objects from the members array. Only id, names, username, avatar and profession
     * are copied. A member that throws a JSONException is skipped, and the rest are still
     * returned.
     */
    private List<User> fillList(JSONArray array) {
        int i;
        List<User> miembros = new ArrayList<User>();
        for(i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                Iterator<String> keys = json.keys();
                Map<String, String> res = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is taken as a string, so ids and names arrive as text, and a key
                    // the member lacks leaves its field null.
                    res.put(key, json.getString(key));
                }
                User user = new User();
                Profile profile = new Profile();
                user.setId(res.get("id"));
                user.setFirstName(res.get("first_name"));
                user.setLastName(res.get("last_name"));
                user.setUsername(res.get("username"));
                profile.setAvatar(res.get("avatar"));
                Profession profession = new Profession();
                // The profession is kept only as a name, which is what the row shows to users who
                // do not own the topic.
                profession.setName(res.get("profession"));
                profile.setProfession(profession);
                user.setProfile(profile);
                miembros.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return miembros;
    }

    /**
     * Confirmation Dialog
     */
    private void showConfirmBanBox(User user) {
        // banear runs only from the positive button; cancel closes the dialog with no request.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.ban_member)
                .content(R.string.confirm_ban_member)
                .positiveText(R.string.ban)
                .onPositive((dialog, which) -> banear(user))
                .negativeText(R.string.cancel)
                .show();
    }

    public void showProgress(String message) {
        // A new dialog replaces the field on each call; banear's callbacks dismiss the latest one.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // With back and outside touches ignored, only the ban request's callbacks can close the
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void banear(User user) {
        showProgress(getResources().getString(R.string.banning));
        String url = host+"topics/members/ban";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog is closed on every response,
            // attached or not.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> res = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    res.put(key, json.getString(key));
                }
                if ("OK".equals(res.get("status"))) {
                    Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.banned),Toast.LENGTH_SHORT).show();
                    // A successful ban fetches the list again from the first page.
                    reload();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),res.get("error"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
            }
        }, error -> {
           progressDialog.dismiss();
           if (getActivity() == null) return;
           Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The topic id here comes from the app-wide topicChatActivity, while the list
                // requests take it from the intent extra.
                params.put("topic_id", unomas.topicChatActivity._topic.getId());
                params.put("user_id", user.getId());
                return params;
            }
        };
        // Zero timeout and zero retries: the ban POST is sent once and, unlike the list requests,
        // is not given the default timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
}

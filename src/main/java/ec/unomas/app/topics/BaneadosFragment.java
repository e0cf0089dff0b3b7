/*
 * Shows the members banned from a topic in a paged list and lets the user allow each one back. On
 * creation the fragment reads the session's user id and auth token plus the API and avatar base
 * URLs, while the topic id is read from the hosting activity's intent at each request.
 * ItemInteractionListener posts to the topic's banned-members endpoint, turns the reply into User
 * objects through fillList, and then refreshes or extends the shared list, using skip and limit as
 * the page offset and size. Each row bound by ItemViewHolder shows a name, username and avatar.
 * Its allow button goes through a confirmation dialog to allow, which posts the request under a
 * blocking progress dialog and reloads the list when it succeeds.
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

public class BaneadosFragment extends RecyclerFragment<User> {

    private FragmentManager fm;
    private String host;
    /**
     * Backing list for the rows, handed to the adapter in onViewCreated. Responses refill this
     * same list object in place and then notify the header adapter.
     */
    private List<User> mItemList = new ArrayList<>();
    /**
     * Only one progress dialog is tracked at a time: each showProgress call replaces it, and the
     * allow callbacks dismiss whatever dialog this field holds when they run.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Only the id and auth token are filled in. The token is sent with every request, and the id
     * stops the user's own avatar from opening a profile.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    private String s3 = "";
    private HelperUtil util;
    /**
     * limit is the page size sent to the server and skip is the offset of the next page. skip goes
     * back to 0 on refresh and grows by limit after each page that succeeds.
     */
    private int limit = 20, skip = 0;

    public static BaneadosFragment newInstance() {
        return new BaneadosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Session details supply the caller's identity; they are read once here, so a later change
        // to the session is not seen by this fragment.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        // Paths such as "topics/members/allow" are appended straight onto this value, so the
        // configured API URL has to end with a path separator.
        host = getString(R.string.api_url);
        util = new HelperUtil(getActivity());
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

        // Must run before the first response arrives, because the handlers only clear and add to
        // mItemList and never pass it to the adapter again.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Every User item in the list is drawn by an ItemViewHolder inflated from the
        // banned-member row layout.
        return new RecyclerListAdapter() {{
            addViewType(User.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Uses a new listener rather than the one from createInteraction, so the refresh resets skip
     * to 0 and replaces the whole list with the first page.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    // Builds the banned members from the server's JSON array
    private List<User> fillList(JSONArray array) {
        List<User> listado = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject objeto = array.getJSONObject(i);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = objeto.keys();
                Map<String, String> map = new HashMap<>();

                // Every value is read as a string, so nested values such as the profession arrive
                // as their text form.
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = objeto.getString(key);
                    map.put(key, value);
                }
                User miembro = new User();
                Profile perfil = new Profile();

                // Keys missing from the element leave the matching setter with null.
                miembro.setId(map.get("id"));
                miembro.setUsername(map.get("username"));
                miembro.setFirstName(map.get("first_name"));
                miembro.setLastName(map.get("last_name"));
                // The avatar is null here if the server leaves it out; bind treats that like an
                // empty one.
                perfil.setAvatar(map.get("avatar"));
                // The server sends only the profession's name, so it is wrapped in a new
                // Profession to fit the Profile model.
                Profession profesion = new Profession();
                profesion.setName(map.get("profession"));
                perfil.setProfession(profesion);
                miembro.setProfile(perfil);
                listado.add(miembro);
            }
        } catch (JSONException e) {
            // A malformed element ends the loop early, so the caller receives the members parsed
            // before it rather than an empty list.
            e.printStackTrace();
        }
        return listado;
    }

    /**
     * The allow request is sent only if the positive button is pressed; cancelling leaves the
     * member banned and sends nothing.
     */
    private void showConfirmAllowBox(final User miembro) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.allow_member)
                .content(R.string.confirm_allow_member)
                .positiveText(R.string.allow)
                .onPositive((dialog, which) -> allow(miembro))
                .negativeText(R.string.cancel)
                .show();
    }

    public void showProgress(String message) {
        // The dialog cannot be cancelled by the user, so each path started after this call must
        // dismiss it itself, as both callbacks in allow do.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void allow(final User miembro) {
        showProgress(getResources().getString(R.string.allowing));
        String url = host + "topics/members/allow";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check so the dialog is closed even when the fragment
            // has already left its activity.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject objeto = new JSONObject(response);
                @SuppressWarnings("unchecked")
                Iterator<String> keys = objeto.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = objeto.getString(key);
                    map.put(key, value);
                }
                // If "status" is missing, the reply is handled as a failure.
                if ("OK".equals(map.get("status"))) {
                    Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.allowed), Toast.LENGTH_SHORT).show();
                    // A successful allow triggers a full reload, so the allowed member drops out
                    // of the list the server returns.
                    reload();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server identifies the ban by three values: the caller's token, the topic
                // from the activity's intent, and the member's id.
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", getActivity().getIntent().getStringExtra("topic_id"));
                params.put("user_id", miembro.getId());
                return params;
            }
        };
        // Zero retries and no backoff mean the allow is posted once; the timeout passed here is
        // zero milliseconds.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    // Loads the banned members of the current topic page by page
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting skip means the request asks for the first page no matter how far the list
            // had been scrolled.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // The topic id is read from the intent for every request, so the list always follows
            // the topic the activity was opened with.
            String url = host + "topics/" + getActivity().getIntent().getStringExtra("topic_id") + "/baneados";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject objeto = new JSONObject(response);
                    @SuppressWarnings("unchecked")
                    Iterator<String> keys = objeto.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = objeto.getString(key);
                        map.put(key, value);
                    }

                    if ("OK".equals(map.get("status"))) {
                        // skip advances only when a page succeeds; after a failure, the next
                        // requestMore asks again for the same offset.
                        skip = skip + limit;
                        // Because getString turned the members array into text, it is parsed a
                        // second time here.
                        JSONArray array = new JSONArray(map.get("members"));
                        List<User> listado = fillList(array);
                        // Clearing before adding makes a refresh replace the rows, whereas
                        // requestMore only appends.
                        mItemList.clear();
                        mItemList.addAll(listado);
                        getHeaderAdapter().notifyDataSetChanged();

                        // With limit 20, a page of 7 (or 0) members calls requestComplete, while a
                        // full page of 20 calls the base class's requestMore, since super here
                        // refers to InteractionListener rather than this override.
                        if (listado.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();
                    } else {
                        // A reply that is not "OK", including one without a status, counts as a
                        // failure and shows the server's error text.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), BaneadosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), BaneadosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley sends the request, so skip and limit are read at
                    // send time rather than when the request is built.
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout, zero retries and no backoff mean the request is posted once and
            // never re-sent automatically. A re-sent refresh would clear the list and reload it a
            // second time.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "topics/" + getActivity().getIntent().getStringExtra("topic_id") + "/baneados";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject objeto = new JSONObject(response);
                    @SuppressWarnings("unchecked")
                    Iterator<String> keys = objeto.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = objeto.getString(key);
                        map.put(key, value);
                    }
                    if ("OK".equals(map.get("status"))) {
                        skip = skip + limit;
                        JSONArray array = new JSONArray(map.get("members"));
                        List<User> listado = fillList(array);
                        // Nothing checks for members that are already in the list, so a page
                        // fetched twice would show its rows twice; the single-attempt retry policy
                        // below avoids a re-sent request.
                        mItemList.addAll(listado);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (listado.size() < limit)
                            super.requestComplete();
                        else
                            super.requestMore();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), BaneadosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), BaneadosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(sr);
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {

        /**
         * Holds the row's views, looked up once in the constructor so that bind does not search
         * the layout again.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated without attaching to the parent; the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_baneados, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.allow = (Button) itemView.findViewById(R.id.allow_btn);
        }

        @Override
        public void bind(User item, int position) {
            holder.user = item;
            holder.name.setText(item.getFullname());
            holder.description.setText(item.getUsername());

            // A stored avatar name is loaded from the avatar folder under the s3 base, so an
            // avatar "a.jpg" becomes s3 + "/avatars/a.jpg"; a null or empty name falls back to a
            // bundled image chosen by gender.
            if (item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Any gender value other than "m" gets the female default avatar.
                if (item.getProfile().getGender().equals("m"))
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                else
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }

            holder.avatar.setOnClickListener(v -> {
                // Tapping the avatar opens the member's profile through HelperUtil, except when
                // the member is the current user.
                if (!item.getId().equals(usuario.getId()))
                    util.loadUser(item.getId());
            });

            // The listener captures this row's item, so rebinding a recycled row replaces it with
            // the new member.
            holder.allow.setOnClickListener(v -> showConfirmAllowBox(item));
        }


        /**
         * user is set on each bind but is not read anywhere in the code shown.
         */
        class ViewHolder {
            ImageView avatar;
            Button allow;
            RelativeLayout item;
            TextView name;
            TextView description;
            User user;
        }
    }
}

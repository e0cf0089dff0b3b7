/*
 * Shows a paged list of audit log entries for the current vehicle, fetched from the server by
 * Volley POST requests and shown in a RecyclerView. A refresh resets the offset and replaces the
 * list, and a load-more appends to it. Both paths parse the same response through fillList,
 * advance the offset by one page on success, and tell the base class whether more pages remain.
 * While alive, the fragment is stored on the application object, and each row binds the user's
 * name, description, action label, relative time and an avatar loaded with Picasso.
 */
package ec.unomas.app.tracking.auditoria;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Auditoria;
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

public class AuditoriaFragment extends RecyclerFragment<Auditoria> {

    private UNOMAS unomas;
    private String host;
    /**
     * The same list object is given to the adapter in onViewCreated. Refresh clears and refills
     * it, load-more appends to it, and both then call notifyDataSetChanged.
     */
    private List<Auditoria> mItemList = new ArrayList<>();
    /**
     * Sent as the "search" parameter with every page request. It starts empty and is public, so
     * outside code can change the filter before a reload.
     */
    public String _search = "";
    /**
     * Base URL for avatar images, read from resources in onCreate; a row's image URL is s3 +
     * "/avatars/" + the avatar name.
     */
    private String s3 = "";
    /**
     * Page size and offset. Skip grows by limit after each OK response: refresh sends skip 0 and
     * leaves 20, and the following load-mores send 20 and then 40.
     */
    private int limit = 20, skip = 0;
    private FragmentManager fm;
    /**
     * Only the auth token from the session is filled in here; it is sent as the "token" parameter.
     */
    private User usuario = new User();
    SessionManager session;
    public static AuditoriaFragment newInstance() {
        return new AuditoriaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting application to be UNOMAS, and getActivity must be non-null
        // this early in the lifecycle.
        unomas = (UNOMAS) getActivity().getApplication();
        // Paired with the check in onDestroy, which clears this reference only while it still
        // points at this instance.
        unomas.trackingAuditoriaFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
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
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer fragment's registration from being erased when an older
        // instance is destroyed later.
        if (unomas.trackingAuditoriaFragment == this) unomas.trackingAuditoriaFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Must run after the base view is created, so the adapters already exist when the shared
        // list is attached.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Auditoria item in the adapter is rendered by an ItemViewHolder built
                // against the given parent.
                addViewType(Auditoria.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Auditoria>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Implements the base class's refresh and load-more callbacks with two near-identical
     * requests. They differ only in resetting skip and in replacing versus appending the list.
     */
    private class ItemInteractionListener extends RecyclerFragment<Auditoria>.InteractionListener {
        @Override
        public void requestRefresh() {
            // The offset must be reset before queueing, because getParams reads skip when Volley
            // builds the request body, not when the request object is created.
            skip = 0;
            final RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String uri = host + "tracking/auditoria";
            Log.e("URL", uri);
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            // If the fragment has been detached, the response is dropped before
                            // any resources or Toasts are touched, since both need an attached
                            // activity.
                            if (getActivity() == null) return;
                            try {
                                JSONObject object = new JSONObject(response);
                                final Iterator<String> iterator = object.keys();
                                final Map<String, String> bodyResponse = new HashMap<>();
                                String key;
                                while (iterator.hasNext()) {
                                    key = iterator.next();
                                    bodyResponse.put(key, object.getString(key));
                                }
                                // Every top-level value is copied through getString, so "logs"
                                // arrives as the JSON text of the array and is parsed again below.
                                // A response without "status" is handled as a failure.
                                if ("OK".equals(bodyResponse.get("status"))) {
                                    // Skip advances as soon as the status is OK, so the next
                                    // load-more starts right after this page.
                                    skip += limit;
                                    JSONArray jsonData = new JSONArray(bodyResponse.get("logs"));
                                    List<Auditoria> lista = fillList(jsonData);
                                    mItemList.clear();
                                    mItemList.addAll(lista);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // A short page marks the end: with limit 20, 13 entries call
                                    // requestComplete. A full page of 20 calls requestMore on the
                                    // base class, so paging can continue.
                                    if (lista.size() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    // The server's "error" value is shown as is; it comes from the
                                    // same string map as the status.
                                    Toast.makeText(getActivity(), bodyResponse.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // As with a successful response, nothing is done once the fragment has
                            // no activity.
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // unomas.currentCar must be non-null by the time Volley asks for the
                    // parameters, since its id is read here.
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // Zero retries with a zero backoff multiplier: a timeout after the default interval
            // goes straight to the error listener as a single failure.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            final RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String uri = host + "tracking/auditoria";
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            if (getActivity() == null) return;
                            try {
                                JSONObject object = new JSONObject(response);
                                final Iterator<String> iterator = object.keys();
                                final Map<String, String> bodyResponse = new HashMap<>();
                                String key;
                                while (iterator.hasNext()) {
                                    key = iterator.next();
                                    bodyResponse.put(key, object.getString(key));
                                }
                                if ("OK".equals(bodyResponse.get("status"))) {
                                    skip += limit;
                                    JSONArray jsonData = new JSONArray(bodyResponse.get("logs"));
                                    List<Auditoria> lista = fillList(jsonData);
                                    // Appends instead of clearing, so earlier pages stay in the
                                    // list below the rows already shown.
                                    mItemList.addAll(lista);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    if (lista.size() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), bodyResponse.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    // Skip here is the value left by the last OK response; a failed page leaves it
                    // unchanged, so a retry asks for the same offset.
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(stringRequest);
        }
    }

    /**
     * Creates a new listener rather than reusing the one from createInteraction. The base-class
     * calls made after the response therefore run on this new listener instance.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Inflates list_auditoria once per holder and caches its views in the nested ViewHolder, so
     * bind only sets content.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Auditoria> {
        private final ViewHolder holder;

        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView description;
            TextView action;
            TextView created;
            Auditoria auditoria;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_auditoria, parent, false));

            holder = new ViewHolder();

            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);
            holder.action = itemView.findViewById(R.id.action);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Auditoria item, int position) {
            // Keeps the bound item with the cached views, so the holder always knows which entry
            // it is showing.
            holder.auditoria = item;

            // Items built by fillList always have a User with a Profile, so the chained getters
            // here and below rely on that construction.
            holder.name.setText(item.getUser().getFullname());
            holder.description.setText(item.getDescription());
            // Each action code maps to a label and a color: I, C, U, D, B and R. An unknown code
            // clears both, so a recycled row does not show the previous item's label.
            if (item.getAction().equals("I")) {
                holder.action.setText(getResources().getString(R.string.entra));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getAction().equals("C")) {
                holder.action.setText(getResources().getString(R.string.crea));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (item.getAction().equals("U")) {
                holder.action.setText(getResources().getString(R.string.actualiza));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getAction().equals("D")) {
                holder.action.setText(getResources().getString(R.string.elimina));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getAction().equals("B")) {
                holder.action.setText(getResources().getString(R.string.descarga));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (item.getAction().equals("R")) {
                holder.action.setText(getResources().getString(R.string.lee));
                holder.action.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                holder.action.setText("");
                holder.action.setBackground(null);
            }
            // created_at is passed as the raw server string; Utils.timeAgo turns it into the
            // relative text shown.
            holder.created.setText(Utils.timeAgo(item.getCreatedAt()));


            // Null and empty avatar names both fall through to the gender-based default image.
            if (item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4. fit and centerCrop
                // scale the image to the ImageView's measured size.
                Picasso.get()
                        .load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Only "m" selects the male default and any other value selects the female one;
                // gender must be non-null here.
                if (item.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
        }
    }

    /**
     * Each record is flattened to a string map with getString, so the nested "user" object arrives
     * as JSON text and is parsed again. A JSONException ends the loop and returns the entries
     * parsed so far: if the third record fails, two come back.
     */
    private List<Auditoria> fillList(JSONArray jsonArray) {
        List<Auditoria> lista = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject rec = jsonArray.getJSONObject(i);
                final Iterator<String> it = rec.keys();
                Map<String, String> chunck = new HashMap<>();
                String key;
                while (it.hasNext()) {
                    key = it.next();
                    chunck.put(key, rec.getString(key));
                }
                Auditoria item = new Auditoria();
                // Keys absent from the record give null fields, because HashMap.get returns null
                // for missing keys.
                item.setId(chunck.get("id"));
                item.setUserId(chunck.get("user_id"));
                item.setDescription(chunck.get("description"));
                item.setAction(chunck.get("action"));
                item.setCreatedAt(chunck.get("created_at"));

                // The user's fields come from this nested object, not from the top-level record.
                JSONObject userObject = new JSONObject(chunck.get("user"));
                final Iterator<String> itUser = userObject.keys();
                Map<String, String> chunckUser = new HashMap<>();
                while (itUser.hasNext()) {
                    key = itUser.next();
                    chunckUser.put(key, userObject.getString(key));
                }
                User user = new User();
                // The user id is read from the nested object's "user_id", while the item's user id
                // comes from the record's own "user_id".
                user.setId(chunckUser.get("user_id"));
                user.setFirstName(chunckUser.get("first_name"));
                user.setLastName(chunckUser.get("last_name"));

                // Profile and Profession are built fresh for each record, so no entry shares model
                // objects with another.
                Profile profile = new Profile();
                profile.setAvatar(chunckUser.get("avatar"));
                profile.setGender(chunckUser.get("gender"));

                Profession profession = new Profession();
                // Only the profession's name is taken from the response.
                profession.setName(chunckUser.get("profession"));

                profile.setProfession(profession);
                user.setProfile(profile);
                item.setUser(user);

                // Entries keep the server's order in the returned list, which is the order they
                // are appended to the adapter's list.
                lista.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lista;
    }

}

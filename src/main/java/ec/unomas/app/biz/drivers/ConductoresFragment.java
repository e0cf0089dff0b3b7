/*
 * Shows the drivers of the current business as a paged, pull-to-refresh list and lets the user
 * switch each driver on or off or remove it. ItemInteractionListener posts the session token,
 * limit and skip to the business's drivers endpoint. fillList turns the reply's "drivers" array
 * into Driver objects, and mItemList holds them for the adapter built by createAdapter.
 * ItemViewHolder binds each driver, sends switch taps to toggleActivation and sends long presses
 * to a confirm dialog that calls deleteTaxista; both of these then call reload to fetch the first
 * page again. The shared state is the skip offset, the progressDialog field and the fragment's
 * registration on the application object.
 */
package ec.unomas.app.biz.drivers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ec.unomas.app.models.Driver;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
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
 * Extends RecyclerFragment typed on Driver and overrides its hooks for the layout manager, the
 * adapter and the interaction listener.
 */
public class ConductoresFragment extends RecyclerFragment<Driver> {
    /**
     * Backing list for the adapter: a refresh clears and refills it, a further page appends to it,
     * and each change is followed by notifying the header adapter.
     */
    private List<Driver> mItemList = new ArrayList<Driver>();

    SessionManager session;
    private UNOMAS unomas;
    /**
     * Only one dialog is tracked: showProgress replaces it, and the delete and toggle reply
     * handlers dismiss whatever it holds at that moment.
     */
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Base address for avatar files, read from resources in onCreate; bind appends "/avatars/" and
     * the avatar name to it.
     */
    private String s3 = "";
    /**
     * Page size sent as "limit"; a page shorter than this marks the end of the list.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip": reset to 0 on refresh and raised by limit after each OK page, so
     * after two full pages of 20 it is 40.
     */
    private int skip = 0;
    /**
     * Carries only the auth token from the session, which is sent as "token" with every request.
     */
    private User usuario = new User();

    public static ConductoresFragment newInstance() {
        return new ConductoresFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering on the application object lets other code reach this instance through
        // unomas.conductoresFragment, the same way deleteTaxista reaches taxistasFragment.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.conductoresFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        // Session values are read once here, so every later request uses the token that was stored
        // when the fragment was created.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        // Request URLs append "taxistas/" directly to host, so the api_url resource must end with
        // a slash to form a valid path.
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
        // Clears the registration only if it still points at this instance, so a newer fragment
        // that has since registered itself is not unset.
        if (unomas.conductoresFragment == this) {
            unomas.conductoresFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hands mItemList to the adapter once; later requests change this list in place and notify
        // the header adapter instead of setting a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces the pull-distance behaviour of the refresh layout with DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers Driver as the only item type, so every entry in the list is shown with
                // an ItemViewHolder.
                addViewType(Driver.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment.InteractionListener createInteraction() {
        // Returns the listener whose requestRefresh and requestMore make the network calls for the
        // first and later pages.
        return new ItemInteractionListener();
    }

    public void reload() {
        // requestRefresh also resets skip. The call goes through a new listener instance, which as
        // an inner class shares this fragment's fields, so the first page replaces mItemList.
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Driver> {
        /**
         * Views are looked up once per holder in the constructor and reused on each bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_drivers, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.active = itemView.findViewById(R.id.active);
            holder.star1 = itemView.findViewById(R.id.star1);
            holder.star2 = itemView.findViewById(R.id.star2);
            holder.star3 = itemView.findViewById(R.id.star3);
            holder.star4 = itemView.findViewById(R.id.star4);
            holder.star5 = itemView.findViewById(R.id.star5);
        }

        @Override
        public void bind(@NonNull Driver data, int position) {
            holder.taxista = data;

            holder.name.setText(data.getUser().getFullname());
            // Holders are recycled, so the switch state, text colour, enabled flag and both
            // listeners are set in every branch, overwriting whatever a previous driver left on
            // this row.
            if (data.isActive()) {
                holder.active.setChecked(true);
            } else {
                holder.active.setChecked(false);
            }

            Stars stars = new Stars();
            // Stars.fillRank sets the five star views from the driver's rank.
            stars.fillRank(data.getRank(), holder.star1, holder.star2, holder.star3, holder.star4, holder.star5);

            // A null or empty avatar name falls back to a bundled image chosen by gender: "m" gets
            // the male avatar and any other value gets the female one.
            if (data.getUser().getProfile().getAvatar() != null && !data.getUser().getProfile().getAvatar().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales
                // the download to the view size; the placeholder shows while loading and the
                // person icon shows on error.
                Picasso.get()
                        .load(s3 + "/avatars/" + data.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                if (data.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(holder.avatar);
                } else {
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(holder.avatar);
                }
            }

            if (data.isConfirmed()) {
                holder.name.setTextColor(getResources().getColor(R.color.white));
                holder.active.setEnabled(true);
                // The tap has already flipped the switch, so it is set back to the stored state;
                // the new state only appears after the server answers OK and reload fetches the
                // list again. The request asks for the opposite of isActive, so an active driver
                // sends enable "0".
                holder.active.setOnClickListener(v -> {
                    holder.active.setChecked(data.isActive());
                    if (data.isActive()) {
                        toggleActivation(data, false);
                    } else {
                        toggleActivation(data, true);
                    }
                });
            } else {
                // Unconfirmed drivers get a grey name and a disabled switch; the empty listener
                // replaces any listener left by a confirmed driver bound earlier to this holder.
                holder.name.setTextColor(getResources().getColor(R.color.iron));
                holder.active.setEnabled(false);
                holder.active.setOnClickListener(v -> {
                });
            }

            // Both branches consume the long press, but only non-owners open the delete
            // confirmation, so an owner's row offers no removal.
            if (data.isOwner()) {
                holder.item.setOnLongClickListener(v -> {
                    return true;
                });
            } else {
                holder.item.setOnLongClickListener(v -> {
                    showDeleteConfirmBox(data);
                    return true;
                });
            }
        }

        /**
         * Plain holder for the row's views and the bound driver; the ItemViewHolder constructor
         * and bind fill its fields.
         */
        class ViewHolder {
            Driver taxista;
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            Switch active;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
        }
    }

    /**
     * As an inner class, its requests read and write the fragment's skip, limit, mItemList and
     * usuario directly. Inside the reply lambdas, super.requestComplete, requestMore and
     * requestFailure call the base InteractionListener versions, not the overrides here, so a full
     * page starts no further request by itself.
     */
    private class ItemInteractionListener extends RecyclerFragment<Driver>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting before the request is built makes getParams send skip 0.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(unomas);
            // Refresh and further pages use the same endpoint; only the skip value in the body
            // differs.
            String url = host + "taxistas/" + unomas.myBiz.getId() + "/drivers";
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST,
                    url,
                    response -> {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case nothing is touched.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iter = jsonObject.keys();
                            Map<String, String> transactions = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jsonObject.getString(key);
                                transactions.put(key, value);
                            }
                            // A reply without "status" is handled as an error. Every value is
                            // flattened to a string by getString, so "drivers" arrives as JSON text
                            // and is parsed again below.
                            if ("OK".equals(transactions.get("status"))) {
                                // After an OK first page of 20 drivers, skip becomes 20, which is
                                // the offset for the next requestMore.
                                skip += limit;

                                JSONArray array = new JSONArray(transactions.get("drivers"));
                                List<Driver> list = fillList(array);
                                // Clearing before adding makes a refresh replace the list instead
                                // of growing it.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page ends paging. With limit 20, a page of 7 drivers
                                // calls requestComplete, while a page of exactly 20 calls the base
                                // requestMore even if no further page exists.
                                if (list.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                // A reply that is not OK shows the server's "error" text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), transactions.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException ex) {
                            // Unparseable JSON or a "drivers" value that is not an array lands
                            // here and is reported as a connection error.
                            ex.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    e -> {
                        if (getActivity() == null) {
                            return;
                        }
                        // Network errors and timeouts come here; the request is not retried.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it builds the body, so the form carries the
                    // token, limit and skip values held at that time.
                    Map<String, String> params = new HashMap();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout with zero retries and no backoff, so a failed page is reported once.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(request);
        }

        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(unomas);
            String url = host + "taxistas/" + unomas.myBiz.getId() + "/drivers";
            StringRequest request = new StringRequest(Request.Method.POST,
                    url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iter = jsonObject.keys();
                            Map<String, String> transactions = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jsonObject.getString(key);
                                transactions.put(key, value);
                            }
                            if ("OK".equals(transactions.get("status"))) {
                                // Same parsing as requestRefresh, but skip keeps its current value
                                // before rising: with skip 20 and a reply of 20 drivers, skip
                                // becomes 40.
                                skip += limit;

                                JSONArray array = new JSONArray(transactions.get("drivers"));
                                List<Driver> list = fillList(array);
                                // The list is not cleared here, so the new page is appended after
                                // the earlier ones.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (list.size() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), transactions.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    },
                    e -> {
                        if (getActivity() == null) {
                            return;
                        }
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(request);
        }
    }

    /**
     * Builds Driver objects from the array. Any JSONException ends the loop, and the drivers built
     * before it are still returned, so a bad third element out of five yields two drivers.
     */
    private List<Driver> fillList(JSONArray array) {
        List<Driver> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject response = array.getJSONObject(i);
                Iterator<String> iter = response.keys();
                Map<String, String> parameters = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns every value into text, so the nested "user" object comes
                    // back as JSON text and is parsed again below.
                    String value = response.getString(key);
                    parameters.put(key, value);
                }

                Driver driver = new Driver();
                driver.setId(parameters.get("id"));
                // "rank" is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Driver default in place.
                driver.setRank(Utils.toDouble(parameters.get("rank")));
                // Boolean.parseBoolean gives true only for the text "true", ignoring case; a
                // missing key gives false, so such a driver shows as inactive, non-owner and
                // unconfirmed.
                driver.setActive(Boolean.parseBoolean(parameters.get("is_active")));
                driver.setOwner(Boolean.parseBoolean(parameters.get("is_owner")));
                driver.setConfirmed(Boolean.parseBoolean(parameters.get("confirmed")));
                JSONObject json_user = new JSONObject(parameters.get("user"));
                Iterator<String> iter_user = json_user.keys();
                Map<String, String> parameters_user = new HashMap<>();
                while (iter_user.hasNext()) {
                    String key = iter_user.next();
                    String value = json_user.getString(key);
                    parameters_user.put(key, value);
                }

                User user = new User();
                user.setId(parameters_user.get("id"));
                user.setFirstName(parameters_user.get("first_name"));
                user.setLastName(parameters_user.get("last_name"));
                user.setUsername(parameters_user.get("username"));
                user.setEmail(parameters_user.get("email"));
                // Avatar, gender, phone and birth date are read from the same user object and
                // stored on a separate Profile attached to the User.
                Profile profile = new Profile();
                profile.setAvatar(parameters_user.get("avatar"));
                profile.setGender(parameters_user.get("gender"));
                profile.setPhone(parameters_user.get("phone"));
                profile.setDateOfBirth(parameters_user.get("date_of_birth"));
                user.setProfile(profile);

                driver.setUser(user);

                list.add(driver);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Each call builds a new dialog and stores it in progressDialog for the reply handler to
     * dismiss. It cannot be cancelled by the back button or an outside touch, so the user waits
     * for the reply.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showDeleteConfirmBox(Driver driver) {
        // The request runs only from the positive button; the negative button just closes the
        // dialog.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_taxista)
                .content(R.string.confirm_delete_taxista)
                .positiveText(R.string.restore)
                .onPositive((dialog, which) -> {
                    deleteTaxista(driver);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Removes a driver from the business. On OK it reloads this list and also the list on
     * taxistasFragment, which is registered on the application object while it is open.
     */
    private void deleteTaxista(Driver driver) {
        // Both reply handlers dismiss this dialog first, before any parsing.
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "taxistas/" + unomas.myBiz.getId() + "/drivers/destroy";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(unomas);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iter = jsonObject.keys();
                        Map<String, String> responses = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObject.getString(key);
                            responses.put(key, value);
                        }
                        if ("OK".equals(responses.get("status"))) {
                            reload();
                            // Toasts use the application object rather than the activity.
                            Toast.makeText(unomas, unomas.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            if (unomas.taxistasFragment != null) unomas.taxistasFragment.reload();
                        } else {
                            Toast.makeText(unomas, responses.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(unomas, unomas.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, e -> {
            progressDialog.dismiss();
            Toast.makeText(unomas, unomas.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("token", usuario.getAuthToken());
                // The driver is identified only by its id; the business comes from the URL.
                params.put("driver_id", driver.getId());
                return params;
            }
        };
        // No retries and zero backoff, so Volley sends a delete at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(request);
    }

    private void toggleActivation(Driver driver, boolean enable) {
        // The listener in bind has already reset the switch, so this dialog is the only progress
        // shown until the reply.
        showProgress(getResources().getString(R.string.updating));

        String url = host + "taxistas/" + unomas.myBiz.getId() + "/drivers/current";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(unomas);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iter = jsonObject.keys();
                        Map<String, String> responses = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonObject.getString(key);
                            responses.put(key, value);
                        }
                        // On OK, reload fetches the first page so the switch shows the server's
                        // new state; on failure the switch keeps its old state.
                        if ("OK".equals(responses.get("status"))) {
                            reload();
                        } else {
                            Toast.makeText(unomas, responses.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        // A parse failure is shown as a connection error.
                        Toast.makeText(unomas, unomas.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, e -> {
            progressDialog.dismiss();
            Toast.makeText(unomas, unomas.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("token", usuario.getAuthToken());
                params.put("driver_id", driver.getId());
                // enable is sent as "1" to activate and "0" to deactivate.
                params.put("enable", enable ? "1" : "0");
                return params;
            }
        };
        // No retries and zero backoff, so Volley sends a toggle at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(request);
    }
}

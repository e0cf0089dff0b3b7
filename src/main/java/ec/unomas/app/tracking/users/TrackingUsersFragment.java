/*
 * Shows the users tracked for the current vehicle as a paged list loaded from the API, and lets
 * the user open a user's permissions screen or delete a user. onCreate reads the auth token, the
 * S3 base and the API host, and the listener's requestRefresh and requestMore POST the same query
 * with different skip values. requestRefresh replaces the shown list and requestMore appends to
 * it. Each successful page advances skip by limit and either marks loading complete or hands over
 * to the base listener's requestMore. Deleting posts a destroy request behind a blocking progress
 * dialog, then reloads from the first page. The fragment, the selected user and the current car
 * are shared through the application object.
 */
package ec.unomas.app.tracking.users;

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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * Holds the loaded users in mItemList and the paging cursor in skip, which both listener methods
 * read and update from their Volley callbacks.
 */
public class TrackingUsersFragment extends RecyclerFragment<User> {

    /**
     * Backing list for the adapter; refresh clears and refills it, requestMore appends to it, and
     * neither replaces the list object.
     */
    private List<User> mItemList = new ArrayList<>();
    /**
     * Base URL for avatar images; bind appends "/avatars/" and the profile's avatar name to it.
     */
    private String s3 = "";
    /**
     * Read when each list request builds its body, so a new value takes effect on the next refresh
     * or page.
     */
    public String _search = ""; //Texto de búsqueda

    /**
     * Page size sent as "limit"; a page with fewer users than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip"; it is reset to 0 on refresh and grows by limit after each successful
     * page.
     */
    private int skip = 0;
    private String host;
    /**
     * Only carries the auth token taken from the session; every request sends it as "token".
     */
    private User usuario = new User();
    private FragmentActivity activity;
    private UNOMAS unomas;
    SessionManager session;
    private ProgressDialog progressDialog;

    public TrackingUsersFragment() {
    }

    public static TrackingUsersFragment newInstance() {
        TrackingUsersFragment fragment = new TrackingUsersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //El control global
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance on the application object so other code can reach the list, and
        // onDestroy undoes it.
        unomas.trackingUsersFragment = this;
        activity = getActivity();
        //SharedPreferences
        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Token is read once at creation, so a later session change is not seen until the fragment
        // is recreated.
        usuario.setAuthToken(user.get("auth_token"));
        //URL S3
        s3 = getString(R.string.s3);
        //Host API
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points here, so a newer instance that
        // registered itself is not unset.
        if (unomas.trackingUsersFragment == this) unomas.trackingUsersFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Lista
        this.getOriginAdapter().setItemList(mItemList);
        this.getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps every User item to an ItemViewHolder, so the list has a single row type.
                addViewType(User.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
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
     * Restarts loading from the first page with a new listener instance rather than the one
     * returned by createInteraction.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Inflates one list_users row and caches its views in the nested holder, so bind does no view
     * lookups.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_users, parent, false));
            this.holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            this.holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            this.holder.name = (TextView) itemView.findViewById(R.id.name);
            this.holder.description = (TextView) itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(final User item, int position) {
            this.holder.user = item;
            this.holder.name.setText(item.getFullname());
            this.holder.description.setText(item.getProfile().getProfession().getName());
            //Avatar
            if (item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3 + "/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(this.holder.avatar);
            } else {
                // Without an avatar the gender picks a bundled image: "m" shows the male one, and
                // any other value shows the female one.
                if (item.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(this.holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(this.holder.avatar);
                }
            }
            this.holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selected user travels through the application object, not the Intent, so
                    // it must be set before the activity starts.
                    unomas.currentUser = item;
                    // Start of a new activity
                    startActivity(new Intent(activity.getApplicationContext(), TrackingPermissionsActivity.class));
                }
            });
            this.holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    deleteUserDialog(item);
                    // Returning true consumes the long press, so the normal click does not also
                    // open the permissions screen.
                    return true;
                }
            });
        }

        /**
         * Plain view cache for one row; user is the item from the latest bind.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView description;
            User user;
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        /**
         * Loads the first page again; success replaces the whole list, so rows that were paged in
         * before are dropped.
         */
        @Override
        public void requestRefresh() {
            //Conexión servidor
            skip = 0;
            // Uses the fragment's context here while requestMore uses the cached activity.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "tracking/users";
            Log.e("URL", URL);
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Ignores responses that arrive after the fragment is detached,
                            // because the toast and resource calls below need it.
                            if (getActivity() == null) return;
                            try {
                            JSONObject jsonRootObject = new JSONObject(response);
                                // Flattens each top-level field to a string, so the "users" array
                                // arrives as JSON text and is parsed again below.
                                Iterator<String> iter = jsonRootObject.keys();
                                Map<String,String> data = new HashMap<String, String>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    data.put(key, jsonRootObject.getString(key));
                                }
                                // A response with no "status" key is handled as a failure.
                                if ("OK".equals(data.get("status"))) {
                                    //Incrementando opciones
                                    skip = skip + limit;
                                    // A missing or non-array "users" value throws JSONException
                                    // and ends in the catch, which reports a connection error.
                                    JSONArray jsonArray = new JSONArray(data.get("users"));
                                    List<User> lista = fillList(jsonArray);
                                    // Clearing before adding makes a refresh replace the list
                                    // rather than extend it.
                                    mItemList.clear();
                                    mItemList.addAll(lista);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // Example: with limit 20, a page of 20 users sets skip to 20
                                    // and asks for more, while a page of 13 ends paging; after a
                                    // full last page, the next request returns 0 users and ends
                                    // it.
                                    if (lista.size() < limit) { //Si la cantidad de registros es menor que el límite está completo
                                        requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    requestFailure();
                                    // Shows the server's own error text; a status other than "OK"
                                    // is reported as a failed request.
                                    Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                    e.printStackTrace();
                                    requestFailure();
                                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same detach guard as the success path.
                            if (getActivity() == null) return;
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    // The current car must be set before any list request is sent, since its id
                    // scopes the query.
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    // Read when Volley builds the body, after requestRefresh has already set skip
                    // to 0.
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    //El token no se escribe en el log
                    Map<String, String> logged = new HashMap<String, String>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };
            // The default timeout with zero retries and backoff 0 means Volley never resends the
            // POST, so a slow response is not turned into a duplicate request.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(jsonObjectRequest);
        }

        @Override
        public void requestMore() {
            //Conexión servidor
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            String URL = host + "tracking/users";
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Late responses after detach are dropped, so skip and the list stay
                            // unchanged.
                            if (getActivity() == null) return;
                            try {
                                //Procesando la respuesta
                                JSONObject jsonRootObject = new JSONObject(response);
                                Iterator<String> iter = jsonRootObject.keys();
                                Map<String,String> data = new HashMap<String, String>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    data.put(key, jsonRootObject.getString(key));
                                }
                                //Procesa conforme al status
                                if ("OK".equals(data.get("status"))) {
                                    //Incrementando opciones
                                    skip = skip + limit;
                                    //Datos del usuario
                                    JSONArray jsonArray = new JSONArray(data.get("users"));
                                    List<User> lista = fillList(jsonArray);
                                    // Appends without clearing, so earlier pages stay shown above
                                    // the new one.
                                    mItemList.addAll(lista);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // Same end-of-data rule as the refresh: a short page marks
                                    // loading complete.
                                    if (lista.size() < limit) { //Si la cantidad de registros es menor que el límite está completo
                                        requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    requestFailure();
                                    Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                requestFailure();
                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    // Sends the same query fields as the refresh, so pages of one search stay
                    // consistent while only skip changes.
                    params.put("vehicle_id", unomas.currentCar.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // Single attempt here too, so one response moves skip forward by exactly one page.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Builds one User, with a nested Profile and Profession, from each flat JSON object in the
     * array.
     */
    private List<User> fillList(JSONArray jsonArray) {
        Iterator<String> iter;
        List<User> mList = new ArrayList<>();
        // The try wraps the whole loop, so a bad element stops parsing and returns only the users
        // before it.
        try {
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonChildNode = jsonArray.getJSONObject(i);
                iter = jsonChildNode.keys();
                Map<String,String> chldData = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns each field into text; a key that is absent leaves the
                    // matching setter below with null.
                    chldData.put(key, jsonChildNode.getString(key));
                }
                //Lleno el usuario
                User user = new User();
                user.setId(chldData.get("id"));
                user.setFirstName(chldData.get("first_name"));
                user.setLastName(chldData.get("last_name"));
                user.setEmail(chldData.get("email"));
                //Profile
                Profile profile = new Profile();
                profile.setAvatar(chldData.get("avatar"));
                profile.setGender(chldData.get("gender"));
                profile.setPhone(chldData.get("phone"));
                profile.setDateOfBirth(chldData.get("date_of_birth"));
                //Profesion
                Profession profession = new Profession();
                // Only the profession name is known here; bind shows it as the row description.
                profession.setName(chldData.get("profession"));
                //Profesión a profile
                profile.setProfession(profession);
                //Perfil a usuario
                user.setProfile(profile);
                mList.add(user);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * Creates a new dialog on each call and stores it in progressDialog, which the delete
     * callbacks later dismiss.
     */
    public void showProgress(String mensaje) {
        progressDialog = new ProgressDialog(activity,R.style.ProgressDialog);
        //Solo fondo de transparente de la ventana.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        //Configuración progressDialog
        progressDialog.setCancelable(false); //No se puede cancelar el Dialog;
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks for confirmation first; only the positive button calls deleteUser, and the negative one
     * just closes the dialog.
     */
    public void deleteUserDialog(User user) {
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_user)
                .content(R.string.confirm_delete_user)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //Elimino el usuario
                        deleteUser(user);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shows the blocking progress dialog, posts the user and vehicle ids to the destroy endpoint
     * and reloads the list on success.
     */
    public void deleteUser(final User user) {
        showProgress(getResources().getString(R.string.deleting));
        String URL = host + "tracking/users/destroy";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so the dialog closes on success, on a server
                        // error and on malformed JSON alike.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                            Iterator<String> iter = jsonRootObject.keys();
                            Map<String,String> data = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                data.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(data.get("status"))) {
                                // Reload restarts from the first page, so the deleted user drops
                                // out of the list.
                                reload();
                                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissed before the detach check so a late error does not leave the
                        // dialog showing.
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                // The user id picks the record to delete, and vehicle_id scopes the delete to the
                // current car.
                params.put("user_id", user.getId());
                return params;
            }
        };
        // Zero retries, so the delete is posted once and a slow reply does not lead to a second
        // destroy call.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(jsonObjectRequest);
    }
}

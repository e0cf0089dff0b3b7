/*
 * Shows the network members returned by the network/frontales/a endpoint in a recycler list and
 * lets the user move some of them with a side-change request. onCreate reads the session auth
 * token and the API and image base URLs, and onViewCreated hands mItemList to the adapter.
 * ItemInteractionListener.requestRefresh posts the token, turns the "frontales" array into User
 * objects through fillList and replaces the list contents in place. search and changeSide both
 * work on that same list: search removes entries locally, and a successful side change reloads
 * from the server. showProgress stores its dialog in a field that the change-side handlers dismiss
 * later.
 */
package ec.unomas.app.frontales;

import android.app.ProgressDialog;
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
import ec.unomas.app.dialogs.ViewNetworkerFragment;
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Rango;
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

public class LadoAFragment extends RecyclerFragment<User> {

    /**
     * Set in onViewCreated and used by row clicks to show the member detail dialog, so rows must
     * not be clicked before the view exists.
     */
    private FragmentManager fm;

    private UNOMAS unomas;
    SessionManager session;
    /**
     * host is the prefix for both endpoints and s3 the prefix for avatar URLs; both are
     * overwritten from string resources in onCreate.
     */
    private String s3,host;
    /**
     * Used only to carry the session auth token, which both requests send as the "token"
     * parameter.
     */
    private User usuario;
    /**
     * Replaced on every showProgress call; the change-side response handlers dismiss whichever
     * dialog was created last.
     */
    private ProgressDialog progressDialog;

    /**
     * The same list instance is given to the adapter in onViewCreated, so refresh and search must
     * change it in place (clear, addAll, remove) rather than assign a new list, or the adapter
     * would keep showing the old one.
     */
    private List<User> mItemList = new ArrayList<>();

    public static LadoAFragment newInstance() {
        LadoAFragment fragment = new LadoAFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor; usuario is created here so onCreate can
     * store the token in it.
     */
    public LadoAFragment() {
        this.s3="";
        usuario = new User();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();

        // Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // token
        String auth_token = user.get("auth_token");
        // If the session has no "auth_token" entry the map returns null, and that null is what
        // later requests send.
        usuario.setAuthToken(auth_token);
        s3 = getString(R.string.s3);
        host = (getString(R.string.api_url));

        setHasOptionsMenu(true);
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
        // Binds the shared list once; later changes become visible only after a
        // notifyDataSetChanged call on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces how pull distance maps to the refresh indicator's movement.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Each User row is built by ItemViewHolder.
                addViewType(User.class, parent -> new ItemViewHolder(parent));
            }

        };
    }

    @Override
    protected RecyclerFragment<User>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Uses a fresh listener rather than the one from createInteraction; it still calls the
        // inherited requestComplete and requestFailure.
        new ItemInteractionListener().requestRefresh();
    }
    /**
     * Filtering removes entries from mItemList itself, so each query narrows what is left from
     * earlier ones; an empty query is the only way to get the full list back, by fetching it
     * again. subCadena must not be null.
     */
    public void search(String subCadena) {
        if (subCadena.equals("")) {
            reload();
        }else {
            // Walking backwards keeps indexes valid while removing. Example: with "Ana Paz" and
            // "Luis Mora", the query "AN" becomes "an", which "ana paz" contains and "luis mora"
            // does not, so only Luis Mora is removed.
            for (int i=mItemList.size()-1; i>=0; i--) {
                if (!mItemList.get(i).getFullname().toLowerCase().contains(subCadena.toLowerCase()))
                    mItemList.remove(i);
            }

            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Builds one User per array element, with nested Profile, Network and Rango. A JSONException
     * stops the loop and returns only the users parsed before it.
     */
    private List<User> fillList(JSONArray frontales) {
        List<User> listaUsuarios = new ArrayList<>();
        try {
            for (int i = 0; i < frontales.length(); i++) {
                JSONObject jsonObject = frontales.getJSONObject(i);
                // collect every field of the entry as a string
                Iterator<?> keys = jsonObject.keys();
                // Every field becomes a string here, so a key missing from the entry later reads
                // as null from the map.
                Map<String, String> map = new HashMap<>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
                User item = new User();
                item.setId(map.get("id"));
                item.setFirstName(map.get("first_name"));
                item.setLastName(map.get("last_name"));
                item.setUsername(map.get("username"));
                item.setEmail(map.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(map.get("avatar"));
                profile.setGender(map.get("gender"));
                profile.setPhone(map.get("phone"));
                // rank, the points and patrocinados are read with Utils.toDouble; a missing or
                // non-numeric value reads as 0.
                profile.setRank(Utils.toDouble(map.get("rank")));
                item.setProfile(profile);

                Network star = new Network();
                star.setCode(map.get("code"));
                star.setPuntosLeft(Utils.toDouble(map.get("puntos_left")));
                star.setPuntosRight(Utils.toDouble(map.get("puntos_right")));
                // Only the exact string "1" counts as true; "0", "true" or a missing key give
                // false.
                star.setActive("1".equals(map.get("is_active")));
                star.setRegistered("1".equals(map.get("is_registered")));
                // The cast truncates, so "2.9" gives 2, and a missing value gives 0.
                star.setPatrocinados((int) Utils.toDouble(map.get("patrocinados")));

                Rango rango = new Rango();
                rango.setName(map.get("rango"));
                star.setRango(rango);

                item.setNetwork(star);

                listaUsuarios.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listaUsuarios;
    }

    /**
     * The change request is sent only if the positive button is pressed; cancelling does nothing.
     */
    private void confirmChangeSide(final User item) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.change_side)
                .content(R.string.confirm_change_side)
                .positiveText(R.string.change)
                .onPositive((dialog, which) -> changeSide(item))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * A NullPointerException while building or showing the dialog is swallowed, so the caller goes
     * on without a visible dialog.
     */
    public void showProgress(String mensaje) {
        try {
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(mensaje);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Shows the blocking progress dialog, then posts the token, the member id and the side "R" to
     * the change endpoint. On "OK" it reloads the list and shows a success toast.
     */
    private void changeSide(final User item) {
        showProgress(getResources().getString(R.string.changing_side));

        String url = host+"network/frontales/change/side";

        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The dialog is dismissed before the activity check, so it is closed even if
                    // the fragment has been detached meanwhile.
                    progressDialog.dismiss();
                    // Later lines need getActivity and getResources, so the response is dropped
                    // once the fragment is detached.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<?> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();

                        while (keys.hasNext() ) {
                            String key = (String) keys.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value);
                        }

                        // A response without "status" is handled as a failure. Only a JSONException
                        // is turned into the connection-error toast.
                        if ( "OK".equals(map.get("status"))) {
                            reload();
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.changed), Toast.LENGTH_SHORT).show();
                        } else {
                            // Shows the server's "error" text, which is null when that key is
                            // absent.
                            Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {

                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("frontal_id", item.getId());
                // The target side is fixed; every change sent from this screen asks for "R".
                params.put("lado", "R");

                return params;
            }
        };
        // The default timeout, zero retries and zero backoff multiplier: a failed or stalled change
        // is never resent automatically, so it cannot be applied twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Binds one member row; the views are looked up once in the constructor and reused on every
     * bind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {

        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView rango;
            TextView estado;
            TextView puntos;
            ImageView changeSide;

            User user;
        }

        private final LadoAFragment.ItemViewHolder.ViewHolder holder = new LadoAFragment.ItemViewHolder.ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_network_frontales, parent, false));

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.rango = (TextView) itemView.findViewById(R.id.rango);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.changeSide = (ImageView) itemView.findViewById(R.id.changeSide);
        }

        @Override
        public void bind(final User item, int position) {
            holder.user = item;
            holder.name.setText(item.getFullname().toUpperCase());
            holder.rango.setText(item.getNetwork().getRango().getName());
            // The active label is upper-cased, but the inactive label is shown as stored.
            holder.estado.setText( (item.getNetwork().isActive() ? getResources().getString(R.string.activo).toUpperCase() : getResources().getString(R.string.inactive)) );

            // Both branches set a background, so a recycled row never keeps the colour of its
            // previous member.
            if (item.getNetwork().isActive()) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }

            // Left and right points are summed and shown with two decimals and grouping in the
            // default locale; for example, 1234.5 + 100 gives "1,334.50 PTS" in an English locale.
            double puntos = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", puntos) + " PTS");

            // A null or empty avatar falls back to the bundled default
            // image instead of requesting s3 + "/avatars/".
            if ( item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3+"/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            }

            // The tapped member is stored in the shared application field before the dialog is
            // shown.
            holder.item.setOnClickListener( (v) -> {
                unomas.currentUser = item;

                ViewNetworkerFragment newFragment = new ViewNetworkerFragment();
                newFragment.show(fm, "view_networker");
            });

            // The change-side button appears only for members who are not registered and have zero
            // patrocinados. The else branch hides it so a recycled row does not keep another
            // member's button or listener.
            if (!item.getNetwork().isRegistered() && item.getNetwork().getPatrocinados() == 0) {
                holder.changeSide.setVisibility(View.VISIBLE);
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.baseline_east_white_36));
                holder.changeSide.setOnClickListener( (v) -> {
                    confirmChangeSide(item);
                });
            } else {
                holder.changeSide.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Loads the whole list in one request and has no paging.
     */
    private class ItemInteractionListener extends RecyclerFragment<User>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Instantiate the RequestQueue.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/frontales/a";

            Log.e("URL",url);

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Responses that arrive after the fragment has been detached are ignored.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<?> keys = jsonObject.keys();
                            Map<String, String> map = new HashMap<>();

                            while (keys.hasNext() ) {
                                String key = (String) keys.next();
                                String value = jsonObject.getString(key);
                                map.put(key, value);
                            }

                            if ( "OK".equals(map.get("status"))) {
                                // The map holds the array as JSON text, so it is parsed again
                                // here.
                                JSONArray frontales = new JSONArray(map.get("frontales"));

                                List<User> listaUsuarios =  fillList(frontales);

                                // Clearing and refilling keeps the list instance the adapter
                                // holds.
                                mItemList.clear();
                                mItemList.addAll(listaUsuarios);
                                getHeaderAdapter().notifyDataSetChanged();

                                requestComplete();
                            } else {
                                // The refresh indicator is ended as a failure before the server's
                                // error text is shown.
                                requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }, error -> {
                if (getActivity() == null) return;
                requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());

                    return params;
                }
            };
            // Same policy as the side change: default timeout and no automatic retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Everything arrives in one response, so a request for more ends at once.
            requestComplete();
        }
    }
}

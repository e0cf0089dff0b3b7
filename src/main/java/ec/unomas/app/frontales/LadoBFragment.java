/*
 * Shows a list of users fetched from the server under "network/frontales/b", with a search that
 * narrows it and a dialog-confirmed action that moves a user to the other side. onCreate reads the
 * session token and the host and s3 strings, and every request later uses them. A refresh posts
 * the token, turns the JSON reply into User objects in fillList, and then replaces the contents of
 * mItemList. The adapter draws mItemList through ItemViewHolder, whose buttons lead to
 * confirmChangeSide and then changeSide. A successful side change triggers a reload, so the list
 * matches the server again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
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

/**
 * A pull-to-refresh list of User rows built on RecyclerFragment. The list data lives in mItemList,
 * and the server responses and the search both change it.
 */
public class LadoBFragment extends RecyclerFragment<User> {

    private String host;
    /**
     * The single backing list handed to the adapter in onViewCreated. requestRefresh replaces its
     * contents and search removes entries from it, and each then notifies the header adapter.
     */
    private List<User> mItemList = new ArrayList<>();
    /**
     * Set in onViewCreated from the activity, so a row click that opens the networker dialog needs
     * the view to exist first.
     */
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Created anew by each showProgress call, and dismissed by the changeSide response and error
     * handlers.
     */
    private ProgressDialog progressDialog;
    /**
     * Base address put in front of "/avatars/" plus the avatar name when bind loads a picture.
     */
    private String s3 = "";
    SessionManager session;
    /**
     * Holds only the auth token from the session. Both requests send it as the "token" parameter.
     */
    private User usuario = new User();

    public static LadoBFragment newInstance() {
        return new LadoBFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is cast to UNOMAS so a row click can store the selected user on
        // it in currentUser.
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        // The token is read once here, so a session change after creation is not seen until the
        // fragment is created again.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // api_url is used as a prefix, so it must end where the paths such as
        // "network/frontales/b" can be appended directly.
        host = getString(R.string.api_url);

        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // The adapter gets the list before any data arrives, so the first draw shows an empty list
        // until a refresh fills it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Sets how a pull distance maps to the refresh indicator's drag distance.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @NonNull
    @Override
    public RecyclerListAdapter createAdapter() {
        // Registers ItemViewHolder for User items, so every User in the list is drawn with the
        // list_network_frontales layout.
        return new RecyclerListAdapter() {
            {
                addViewType(User.class, ItemViewHolder::new);
            }
        };
    }

    @NonNull
    @Override
    protected InteractionListener createInteraction() {
        // The fragment base class gets this listener, and it calls requestRefresh on
        // pull-to-refresh and requestMore at the list end.
        return new ItemInteractionListener();
    }

    public void reload() {
        // Uses a fresh listener rather than the one from createInteraction, so the complete and
        // failure calls of this refresh go to the new instance.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * key must not be null. An empty key fetches the full list again from the server, because
     * earlier searches have removed entries from mItemList for good.
     */
    public void search(String key) {
        if (key.equals("")) {
            reload();
        } else {
            // Walks backwards so that removing index i does not shift the entries not yet checked.
            for (int i = mItemList.size() -1; i >= 0; i--) {
                // Case-insensitive substring match on the full name. For example, the key "ana"
                // keeps both "Ana Ruiz" and "MARIANA" and drops "Luis".
                if (!mItemList.get(i).getFullname().toLowerCase().contains(key.toLowerCase())) {
                    mItemList.remove(i);
                }
            }

            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Turns each array element into a User with a Profile, a Network and a Rango. A JSONException
     * stops the loop, and the users built before the bad element are still returned.
     */
    private List<User> fillList(JSONArray response) {
        List<User> usuarios = new ArrayList<>();
        try {
            for (int i=0; i<response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);

                // Every value is read with getString, so numbers and booleans arrive as text, and
                // a key that is missing from an element leaves null in the map.
                Iterator k = obj.keys();
                Map<String, String> item = new HashMap<>();
                while (k.hasNext()) {
                    String key = (String) k.next();
                    item.put(key, obj.getString(key));
                }


                User frontal = new User();
                frontal.setId(item.get("id"));
                frontal.setFirstName(item.get("first_name"));
                frontal.setLastName(item.get("last_name"));
                frontal.setUsername(item.get("username"));
                frontal.setEmail(item.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(item.get("avatar"));
                profile.setGender(item.get("gender"));
                profile.setPhone(item.get("phone"));
                // rank, the points and patrocinados are read with Utils.toDouble; a missing or
                // non-numeric value reads as 0.
                profile.setRank(Utils.toDouble(item.get("rank")));
                frontal.setProfile(profile);

                Network network = new Network();
                network.setCode(item.get("code"));
                network.setPuntosLeft(Utils.toDouble(item.get("puntos_left")));
                network.setPuntosRight(Utils.toDouble(item.get("puntos_right")));
                // Only the exact string "1" counts as true, so a missing is_active or
                // is_registered, or the value "true", gives false.
                network.setActive("1".equals(item.get("is_active")));
                network.setRegistered("1".equals(item.get("is_registered")));
                // The double is cut to an int, so 2.9 patrocinados becomes 2.
                network.setPatrocinados((int) Utils.toDouble(item.get("patrocinados")));

                Rango rango = new Rango();
                rango.setName(item.get("rango"));
                network.setRango(rango);
                frontal.setNetwork(network);

                usuarios.add(frontal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return usuarios;
    }

    /**
     * Shows a dialog, and changeSide runs only if the positive button is pressed. Cancel does
     * nothing.
     */
    private void confirmChangeSide(User item) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.change_side)
                .content(R.string.confirm_change_side)
                .positiveText(R.string.change)
                .onPositive((dialog, which) -> {
                    changeSide(item);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Builds a new non-cancelable indeterminate dialog on each call. A NullPointerException, such
     * as one from a missing window, is caught and no dialog is shown.
     */
    public void showProgress(String msg) {
        try{
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch(NullPointerException e){

        }
    }

    private void changeSide(final User item) {
        // The dialog stays open until the response or error handler dismisses it, and the user
        // cannot cancel it in between.
        showProgress(getResources().getString(R.string.changing_side));

        String url = host + "network/frontales/change/side";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        // A Volley POST whose getParams values are sent as form fields. Both callbacks dismiss the
        // dialog before the detached-fragment check, so it closes even if the fragment has gone.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;

                    try {
                        // The reply is flattened into a string map in the same way as in fillList,
                        // so "status" and "error" are compared and shown as text.
                        JSONObject obj = new JSONObject(response);

                        Iterator k = obj.keys();
                        Map<String, String> res = new HashMap<>();
                        while (k.hasNext()) {
                            String key = (String) k.next();
                            res.put(key, obj.getString(key));
                        }

                        // A response without "status" is handled as a failure.
                        if ("OK".equals(res.get("status"))) {
                            // Refreshing the list from the server brings back the moved user's new
                            // state, which may now hide the entry or its change button.
                            reload();

                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.changed), Toast.LENGTH_SHORT).show();
                        } else {
                            // A missing "error" key gives a null message to the toast.
                            Toast.makeText(getActivity().getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Sends the session token, the selected user's id and the side value "L".
                params.put("token", usuario.getAuthToken());
                params.put("frontal_id", item.getId());
                params.put("lado", "L");

                return params;
            }
        };

        // No retries, so the change is posted at most once per confirmation.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(postRequest);
    }

    /**
     * Inflates one row and caches its views in the inner holder, so bind does not look them up
     * again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        private final ViewHolder holder = new ViewHolder();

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
        public void bind(User item, int position) {
            // Every view is set on both branches below, because recycled rows would otherwise keep
            // the values of an earlier user.
            holder.user = item;

            holder.name.setText(item.getFullname().toUpperCase()); // name
            holder.rango.setText(item.getNetwork().getRango().getName()); // rango

            holder.estado.setText(
                    (item.getNetwork().isActive() ?
                            getResources().getString(R.string.activo).toUpperCase() :
                            getResources().getString(R.string.inactive)));
            if (item.getNetwork().isActive())
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            else
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark));

            // Shows the sum of both sides. Left 1200.5 and right 300 give "1,500.50 PTS", with
            // grouping and decimal marks that follow the default locale.
            double puntos = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", puntos) + " PTS"); // Puntos

            // An avatar name that is null or empty loads the bundled male avatar. A named avatar
            // that fails to load shows the same image after the placeholder.
            if (item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            }

            // The clicked user is stored on the application object before the networker dialog is
            // shown.
            holder.item.setOnClickListener(view -> {
                unomas.currentUser = item;

                DialogFragment viewNetworker = new ViewNetworkerFragment();
                viewNetworker.show(fm, "view_networker");
            });

            // Only unregistered frontales without sponsored members can be moved to the other side
            if (!item.getNetwork().isRegistered() && item.getNetwork().getPatrocinados() == 0) {
                holder.changeSide.setVisibility(View.VISIBLE);
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.baseline_west_white_36));
                holder.changeSide.setOnClickListener(view -> confirmChangeSide(item));
            } else {
                // Hiding the button also matters on recycled rows, which may have shown it for an
                // earlier user.
                holder.changeSide.setVisibility(View.GONE);
            }
        }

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
    }

    /**
     * Loads the list from the server on refresh. There is no paging, so requestMore finishes right
     * away.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String url = host + "network/frontales/b";
            Log.e("URL", url);

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Returns before touching the list or resources if the fragment has been
                        // detached when the reply arrives.
                        if (getActivity() == null) return;
                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator k = obj.keys();
                            Map<String, String> res = new HashMap<>();
                            while (k.hasNext()) {
                                String key = (String) k.next();
                                res.put(key, obj.getString(key));
                            }

                            if ("OK".equals(res.get("status"))) {
                                // The "frontales" value was turned into text by getString, so it
                                // is parsed again here as a JSON array.
                                JSONArray frontales = new JSONArray(res.get("frontales"));
                                List<User> items = fillList(frontales);
                                // Clearing and refilling keeps the same list object that the
                                // adapter was given, and it undoes any earlier search filtering.
                                mItemList.clear();
                                mItemList.addAll(items);
                                // Update
                                getHeaderAdapter().notifyDataSetChanged();

                                // Request complete.
                                super.requestComplete();
                            } else {
                                // Request failure.
                                super.requestFailure();
                                // requestFailure runs before the toast; a JSON error below does the
                                // same.
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    (VolleyError error) -> {
                        // Request failure.
                        if (getActivity() == null) return;
                        // The failure is reported only while the fragment is attached, because of
                        // the check just above.
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Only the token is sent. The server picks the users for the listing.
                    params.put("token", usuario.getAuthToken());

                    return params;
                }
            };

            // Same no-retry policy as the side change, so a slow listing fails after the default
            // timeout instead of being retried.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // Request complete.
            super.requestComplete();
        }
    }
}

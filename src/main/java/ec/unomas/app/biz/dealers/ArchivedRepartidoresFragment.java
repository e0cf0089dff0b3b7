/*
 * Shows a paged list of archived dealers for the current business and lets the user restore one.
 * ItemInteractionListener posts to repartidores/archives with limit and skip, fillList turns the
 * JSON page into Repartidor models, and the result either replaces mItemList (refresh) or is
 * appended to it (load more). ItemViewHolder binds each row: a tap opens the detail screen through
 * the shared unomas.currentRepartidor, and a long press leads through a confirmation dialog to
 * restoreRepartidor, which reloads this list and the open dealers list. Every request is tagged
 * with the fragment and cancelled in onDestroy.
 */
package ec.unomas.app.biz.dealers;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ec.unomas.app.models.Repartidor;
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
 * Pages through archived entries using limit as the page size and skip as the offset; both go out
 * with every list request, and skip advances only after an OK response.
 */
public class ArchivedRepartidoresFragment extends RecyclerFragment<Repartidor> {

    private String host;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Rows shown by the list: requestRefresh clears and refills it, requestMore appends to it, and
     * both then notify the header adapter.
     */
    private List<Repartidor> mItemList = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Base URL put in front of avatar and vehicle photo paths in bind; read from resources in
     * onCreate.
     */
    private String s3 = "";
    /**
     * Page size sent as limit; a reply shorter than this ends paging. Example: with 20, a reply of
     * 20 items keeps paging open and a reply of 7 completes it.
     */
    private int limit = 20;
    /**
     * Offset of the next page: requestRefresh resets it to 0 and each OK response adds limit, so
     * after two full pages it is 40.
     */
    private int skip = 0;
    /**
     * Only the auth token is set on this User; it is sent as the token parameter in every request.
     */
    private User usuario = new User();

    public ArchivedRepartidoresFragment() {
    }

    @SuppressWarnings("unused")
    public static ArchivedRepartidoresFragment newInstance() {
        return new ArchivedRepartidoresFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object carries shared state: myBiz supplies biz_id, currentRepartidor
        // feeds the detail screen and dealersFragment allows a cross-list reload.
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here, so this fragment instance keeps using it for all later
        // requests.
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
        // Cancels every request tagged with this fragment, including list and restore requests, so
        // their handlers do not run after the fragment is destroyed.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is handed to the adapter before any data arrives; the response handlers fill
        // mItemList later and call notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // An instance initializer registers ItemViewHolder for Repartidor items, so every row in
        // this list is built and bound by it.
        return new RecyclerListAdapter() {
            {
                addViewType(Repartidor.class, ItemViewHolder::new);
            }

        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page reload through a new ItemInteractionListener; its requestRefresh resets
     * skip and replaces the list.
     */
    public void reload() {
        final InteractionListener interactionListener =  new ItemInteractionListener();
        interactionListener.requestRefresh();
    }

    /**
     * Turns one page of JSON objects into Repartidor models. Each object's values are read with
     * getString into a flat string map, so the nested user object arrives as JSON text and is
     * parsed again below; keys absent from the map pass null to the setters.
     */
    private List<Repartidor> fillList(JSONArray res) {
        List<Repartidor> repartidores = new ArrayList<>();

        JSONArray rep_list = res;

        // A JSONException skips that item, returning the others instead of failing the whole
        // page.
        for (int i = 0; i< rep_list.length(); i++) {
            try {

                JSONObject myobject = rep_list.getJSONObject(i);

                Iterator<String> iter = myobject.keys();
                Map<String,String> repartidor = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = myobject.getString(key);
                    repartidor.put(key, value);
                }

                Repartidor rep = new Repartidor();
                rep.setId(repartidor.get("id"));
                rep.setPhoto(repartidor.get("photo"));
                rep.setCode(repartidor.get("code"));
                rep.setPlaca(repartidor.get("placa"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Repartidor default in place.
                rep.setRank(Utils.toDouble(repartidor.get("rank")));

                // The user value is stored as text in the map, so it must be parsed again to reach
                // its own fields.
                String userVar = repartidor.get("user");
                JSONObject userobject = new JSONObject(userVar);
                iter = userobject.keys();
                Map<String,String> user = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = userobject.getString(key);
                    user.put(key, value);
                }

                User u = new User();
                u.setId(user.get("id"));
                u.setFirstName(user.get("first_name"));
                u.setLastName(user.get("last_name"));
                u.setEmail(user.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(user.get("avatar"));
                profile.setGender(user.get("gender"));
                profile.setPhone(user.get("phone"));
                profile.setDateOfBirth(user.get("date_of_birth"));

                // The profession arrives as a bare name string and is wrapped in a Profession that
                // has only its name set.
                Profession profession = new Profession();
                profession.setName(user.get("profession"));
                profile.setProfession(profession);

                u.setProfile(profile);
                rep.setUser(u);

                repartidores.add(rep);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return repartidores;
    }

    /**
     * Builds a new non-cancelable dialog on each call and keeps it in progressDialog; the restore
     * handlers dismiss whatever dialog this field holds when the reply or error arrives.
     */
    public void showProgress(String title) {

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Confirmation step before a restore: only the positive button sends the request, and cancel
     * simply closes the dialog.
     */
    public void restoreRepartidorDialog(final Repartidor repartidor) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.restore_repartidor)
                .content(R.string.confirm_restore_repartidor)
                .positiveText(R.string.restore)
                .onPositive((dialog, which) -> restoreRepartidor(repartidor))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Sends one POST to repartidores/restore with token, biz_id and repartidor_id while a blocking
     * progress dialog is shown. An OK status reloads this archive list from the first page and
     * shows a toast; any other status shows the server's error text, and an unparseable body or
     * network error shows a connection error.
     */
    public void restoreRepartidor(final Repartidor repartidor) {

        showProgress(getResources().getString(R.string.restoring));

        String url = host + "repartidores/restore";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest jr = new StringRequest(Request.Method.POST, url,
                response -> {

                    progressDialog.dismiss();

                    try {
                        // The reply is flattened into a string map so status and error can be read
                        // by key; a body that is not a JSON object goes to the catch below.
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        Map<String,String> all = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = res.getString(key);
                            all.put(key, value);
                        }

                        String status = all.get("status");

                        // A response without a "status" key is handled as an error.
                        if ("OK".equals(status)) {
                            reload();
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    getResources().getString(R.string.restored),
                                    Toast.LENGTH_SHORT
                            ).show();
                            // The dealers list reloads too if it is still open.
                            if (unomas.dealersFragment != null) unomas.dealersFragment.reload();
                        } else {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    all.get("error"),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed on network errors as well, because the user cannot
                // cancel it.
                progressDialog.dismiss();
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("repartidor_id", repartidor.getId());

                return params;
            }
        };

        // Zero timeout and zero retries: a POST that restores is sent once and never resent
        // automatically.
        jr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        // The tag lets onDestroy cancel this request.
        jr.setTag(this);
        queue.add(jr);

    }

    /**
     * A very simple item view holder.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Repartidor> {

        /**
         * Views are looked up once in the constructor and kept here, so rebinding a recycled row
         * needs no further findViewById calls.
         */
        private final ViewHolder holder = new ViewHolder();

        /**
         * Inflates one row from list_taxistas; false is passed because the RecyclerView attaches
         * the row to parent itself.
         */
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_taxistas, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.code = itemView.findViewById(R.id.code);
            holder.star1 = itemView.findViewById(R.id.star1);
            holder.star2 = itemView.findViewById(R.id.star2);
            holder.star3 = itemView.findViewById(R.id.star3);
            holder.star4 = itemView.findViewById(R.id.star4);
            holder.star5 = itemView.findViewById(R.id.star5);
        }

        @Override
        public void bind(final Repartidor repartidor, int position) {

            holder.repartidor = repartidor;
            holder.name.setText(repartidor.getUser().getFullname());
            holder.code.setText(getResources().getString(R.string.code) + ": " + repartidor.getCode());

            Stars rank = new Stars();
            rank.fillRank(
                    repartidor.getRank(),
                    holder.star1,
                    holder.star2,
                    holder.star3,
                    holder.star4,
                    holder.star5
            );

            // The avatar wins over the vehicle photo; with neither, the default person icon is
            // used. A null avatar counts as empty; a null photo throws.
            String photo = "";
            if (repartidor.getUser().getProfile().getAvatar() != null && !repartidor.getUser().getProfile().getAvatar().equals("")) {
                photo = s3 + "/avatars/" + repartidor.getUser().getProfile().getAvatar();
            } else if (!repartidor.getPhoto().equals("")) {
                photo = s3 + "/photos/" + repartidor.getPhoto();
            }

            if (!photo.equals("")) {
                // RGB_565 uses half the memory of ARGB_8888; fit and centerCrop scale the image to
                // the avatar view, and the error drawable is shown if the download fails.
                Picasso.get().load(photo)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // The default icon also goes through Picasso, which replaces any load still
                // pending on a recycled avatar view.
                Picasso.get().load(R.drawable.ic_person_white_48dp).into(holder.avatar);
            }

            holder.item.setOnClickListener(v -> {

                // The selected entry is passed through the shared application object rather than
                // the Intent, so the detail screen must read unomas.currentRepartidor.
                unomas.currentRepartidor = repartidor;

                Intent je = new Intent(getActivity().getApplicationContext(), ViewRepartidorActivity.class);
                je.putExtra("showEdit", false);
                startActivity(je);
            });

            holder.item.setOnLongClickListener(v -> {
                restoreRepartidorDialog(repartidor);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
        }

        /**
         * Row view references plus the Repartidor last bound to the row.
         */
        class ViewHolder {
            RelativeLayout item;
            TextView name, code;
            ImageView star1, star2, star3, star4, star5;
            RoundedImageView avatar;
            Repartidor repartidor;
        }
    }

    /**
     * Supplies the refresh and load-more requests of the list. Both post to repartidores/archives
     * with token, biz_id, limit and skip. Refresh resets skip and replaces the list while
     * load-more appends, and each attempt ends with requestComplete, requestMore or requestFailure
     * of the base class.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {

            // Resetting before the request is queued makes getParams send skip 0, so a refresh
            // always fetches the first page.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "repartidores/archives";
            Log.e("URL", url);
            StringRequest jr = new StringRequest(Request.Method.POST, url,
                    response -> {

                        try {
                            JSONObject res = new JSONObject(response);
                            Iterator<String> iter = res.keys();
                            Map<String,String> all = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = res.getString(key);
                                all.put(key, value);
                            }

                            String status = all.get("status");

                            if ("OK".equals(status)) {

                                // skip advances only on OK, so after a failure the next load asks
                                // for the same offset again.
                                skip += limit;

                                JSONArray rep_list = new JSONArray(all.get("repartidores"));
                                List<Repartidor> res_list = fillList(rep_list);

                                // Clearing before adding makes a refresh replace the shown rows
                                // instead of adding a second copy of the first page.
                                mItemList.clear();
                                mItemList.addAll(res_list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Inside this lambda super refers to InteractionListener, so these
                                // calls reach the base class methods, not this class's overrides,
                                // and super.requestMore() sends no request itself. A page shorter
                                // than limit means nothing remains; a full page leaves loading
                                // open even if the next page turns out empty.
                                if (rep_list.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                // A non-OK status marks the request failed, and so does a
                                // JSONException.
                                super.requestFailure();
                                Toast.makeText(
                                        getActivity(),
                                        all.get("error"),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestFailure();
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){

                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };

            // Default timeout with no retries: a slow reply fails once and reports requestFailure.
            jr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            // Tagged with the outer fragment rather than this listener, so onDestroy's
            // cancelAll(this) matches it.
            jr.setTag(ArchivedRepartidoresFragment.this);
            queue.add(jr);
        }

        @Override
        public void requestMore() {

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "repartidores/archives";
            StringRequest jr = new StringRequest(Request.Method.POST, url,
                    response -> {

                        try {
                            JSONObject res = new JSONObject(response);
                            Iterator<String> iter = res.keys();
                            Map<String,String> all = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = res.getString(key);
                                all.put(key, value);
                            }

                            String status = all.get("status");

                            if ("OK".equals(status)) {

                                skip += limit;

                                JSONArray rep_list = new JSONArray(all.get("repartidores"));
                                List<Repartidor> res_list = fillList(rep_list);

                                // Appends to the rows already shown instead of clearing them as
                                // refresh does.
                                mItemList.addAll(res_list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (rep_list.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                super.requestFailure();
                                Toast.makeText(
                                        getActivity(),
                                        all.get("error"),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestFailure();
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){

                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };

            jr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            jr.setTag(ArchivedRepartidoresFragment.this);
            queue.add(jr);

        }
    }

}

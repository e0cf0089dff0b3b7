/*
 * Shows the current business's Repartidor records in a paged recycler list and lets the user open
 * or archive one. Pull-to-refresh and reload() reset the offset and replace the list.
 * requestMore() appends the next page using the shared skip counter, which each successful page
 * advances by limit. The same mItemList instance is handed to the adapter once and then changed in
 * place by the network callbacks. A long press asks for confirmation, posts an archive request and
 * reloads on success. The fragment also registers itself on the application object so other code
 * can trigger reload().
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
 * Each list row is one Repartidor built by fillList() from the server JSON and drawn by
 * ItemViewHolder.
 */
public class DealersFragment extends RecyclerFragment<Repartidor> {
    private UNOMAS unomas;
    /**
     * Given to the adapter in onViewCreated and afterwards only cleared or appended to, never
     * reassigned, so the adapter keeps pointing at the live data.
     */
    private List<Repartidor> mItemList = new ArrayList<>();
    private ProgressDialog progressDialog;
    SessionManager session;
    private String host;

    /**
     * Only the auth token is filled in, from the session in onCreate; it is sent as the "token"
     * parameter of every request.
     */
    private User usuario = new User();
    /**
     * Base prefix for avatar and photo URLs, read from a string resource in onCreate; bind()
     * appends "/avatars/" or "/photos/" to it.
     */
    private String s3 = "";

    //paginación
    private int limit = 20;
    /**
     * limit is the page size and skip the server offset sent with each list request. Every
     * successful page adds limit to skip, so after the first page skip is 20 and the next
     * requestMore asks for records from 20 on.
     */
    private int skip = 0;

    /**
     * Takes no arguments; all setup happens in onCreate from the session and resources.
     */
    public static DealersFragment newInstance() {
        DealersFragment fragment = new DealersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this instance on the application object, replacing any earlier one, so other
        // screens can call reload() on the visible list.
        this.unomas = (UNOMAS) getActivity().getApplication();
        this.unomas.dealersFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // If the session has no "auth_token" entry, the token stays null and requests go out with
        // that value.
        this.usuario.setAuthToken(user.get("auth_token"));

        // Both resources are read here, before any request can run, because the URL builders and
        // bind() use them.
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
        if (this.unomas.dealersFragment == this) {
            this.unomas.dealersFragment = null;
        }
        HelperUtil.getRequestQueue(getActivity()).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hands over the shared list; later requests mutate it and then notify through
        // getHeaderAdapter().
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Replaces the pull-to-refresh drag behaviour with the app's own distance converter.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous adapter subclass whose instance initializer maps the Repartidor item class
        // to ItemViewHolder, so every row of that type is inflated by the factory below.
        return new RecyclerListAdapter() {
            {
                addViewType(Repartidor.class, new ViewHolderFactory<RecyclerListAdapter.ViewHolder>() {
                    @Override
                    public RecyclerListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
                        return new ItemViewHolder(viewGroup);
                    }
                });
            }
        };
    }

    @Override
    protected RecyclerFragment<Repartidor>.InteractionListener createInteraction() {
        // This listener's requestRefresh and requestMore do the actual network loading for the
        // base recycler fragment.
        return new ItemInteractionListener();
    }

    /**
     * Restarts from the first page and runs a full refresh through a new listener, which replaces
     * the list contents; called after a successful archive.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts every array element into a Repartidor with a nested User, Profile and Profession.
     * Each object's values are first flattened into a string map, so absent keys leave fields
     * null. Only JSONException is caught: it skips that element, and the others are still
     * returned.
     */
    private List<Repartidor> fillList(JSONArray jArray) {
        List<Repartidor> pedidoList = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject responsePag = jArray.getJSONObject(i);
                Iterator<String> iterRespon = responsePag.keys();
                Map<String, String> mapP = new HashMap<>();
                while (iterRespon.hasNext()) {
                    String key = iterRespon.next();
                    // getString turns numbers and nested objects into their string form, which is
                    // why "user" must be parsed again below.
                    String value = responsePag.getString(key);
                    mapP.put(key, value);
                }

                Repartidor repartidor = new Repartidor();
                repartidor.setId(mapP.get("id"));
                repartidor.setPhoto(mapP.get("photo"));
                repartidor.setCode(mapP.get("code"));
                repartidor.setPlaca(mapP.get("placa"));
                // A rank value such as "4.5" becomes 4.5 and later drives the five star views in
                // bind().
                repartidor.setRank(Utils.toDouble(mapP.get("rank")));


                // The "user" value is the string form of a nested object, so it is parsed back
                // into a JSONObject and flattened the same way.
                JSONObject aUser = new JSONObject(mapP.get("user"));
                Iterator<String> iterUser = aUser.keys();
                Map<String, String> mapUser = new HashMap<>();
                while (iterUser.hasNext()) {
                    String key = iterUser.next();
                    String value = aUser.getString(key);
                    mapUser.put(key, value);
                }

                User user = new User();
                user.setId(mapUser.get("id"));
                user.setFirstName(mapUser.get("first_name"));
                user.setLastName(mapUser.get("last_name"));
                user.setEmail(mapUser.get("email"));

                Profile profile = new Profile();
                profile.setAvatar(mapUser.get("avatar"));
                profile.setGender(mapUser.get("gender"));
                profile.setPhone(mapUser.get("phone"));
                profile.setDateOfBirth(mapUser.get("date_of_birth"));

                Profession profession = new Profession();
                // The profession is kept only as a name, wrapped in a Profession object on the
                // profile.
                profession.setName(mapUser.get("profession"));

                profile.setProfession(profession);

                user.setProfile(profile);

                repartidor.setUser(user);

                pedidoList.add(repartidor);
            } catch (JSONException err) {
                // One malformed element is left out instead of failing the page.
                err.printStackTrace();
            }
        }
        return pedidoList;
    }

    /**
     * Keeps the dialog in a field so the archive callbacks can dismiss it; each call creates a new
     * dialog and replaces the reference.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // The transparent window background lets only the content from the ProgressDialog style
        // show.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither back nor an outside touch closes it, so the user waits until a response or error
        // listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Only the positive button starts the archive; cancelling just closes the dialog.
     */
    public void deleteRepartidorDialog(final Repartidor item) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.archive_repartidor)
                .content(R.string.confirm_archive_repartidor)
                .positiveText(R.string.archive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteRepartidor(item);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    public void deleteRepartidor(final Repartidor item) {
        // The progress dialog is shown before the request is queued, and both the response and
        // error listeners dismiss it.
        showProgress(getResources().getString(R.string.archiving));
        String url = host + "repartidores/archive";

        Log.e("URL", url);

        // The archive call goes through the app-wide Volley queue, tagged with this fragment.
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            Iterator<String> iter = jsonObject.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = jsonObject.getString(key);
                                map.put(key, value);
                            }

                            // The response is flattened to strings; "OK" reloads the list from the
                            // first page and shows the server's "message", while any other status
                            // shows its "error" text.
                            if ("OK".equals(map.get("status"))) {
                                reload();
                                Toast.makeText(getActivity().getApplicationContext(), map.get("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException err) {
                            err.printStackTrace();
                            // A body that is not valid JSON is reported with the generic
                            // connection error, the same as a network failure.
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("repartidor_id", item.getId());
                return params;
            }
        };

        // disable retry
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Inflates the list_taxistas row layout once per holder and caches its views, so bind() only
     * sets values and listeners.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Repartidor> {
        private final ItemViewHolder.ViewHolder holder;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_taxistas, parent, false));
            holder = new ItemViewHolder.ViewHolder();
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.code = (TextView) itemView.findViewById(R.id.code);
            holder.star1 = (ImageView) itemView.findViewById(R.id.star1);
            holder.star2 = (ImageView) itemView.findViewById(R.id.star2);
            holder.star3 = (ImageView) itemView.findViewById(R.id.star3);
            holder.star4 = (ImageView) itemView.findViewById(R.id.star4);
            holder.star5 = (ImageView) itemView.findViewById(R.id.star5);
        }

        @Override
        public void bind(final Repartidor item, int position) {
            holder.repartidor = item;
            holder.name.setText(item.getUser().getFullname());
            holder.code.setText(getResources().getString(R.string.code) + ": " + item.getCode());

            Stars stars = new Stars();
            // The numeric rank is passed with the five star views so Stars can set their images.
            stars.fillRank(item.getRank(), holder.star1, holder.star2, holder.star3, holder.star4, holder.star5);


            String urlPhoto = "";
            if (item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                urlPhoto = s3 + "/avatars/" + item.getUser().getProfile().getAvatar();
            } else if (!item.getPhoto().equals("")) {
                urlPhoto = s3 + "/photos/" + item.getPhoto();
            }

            if (!urlPhoto.equals("")) {
                // Picasso shows a placeholder while loading and a person icon on error. RGB_565
                // uses two bytes per pixel and no alpha, which is enough for a cropped opaque
                // photo.
                Picasso.get()
                        .load(urlPhoto)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // Only the exact gender value "m" selects the male default; any other value,
                // including an empty one, selects the female image.
                if (item.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(holder.avatar);
                } else {
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(holder.avatar);
                }
            }

            // Listeners are set again on every bind because views are recycled, and each must
            // refer to the item now shown.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen item is stored on the application object instead of passed as an
                    // Intent extra, so it has to be set before the activity starts.
                    unomas.currentRepartidor = item;
                    startActivity(new Intent(getActivity().getApplicationContext(), ViewRepartidorActivity.class));
                }
            });

            holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteRepartidorDialog(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // open the detail screen.
                    return true;
                }
            });
        }

        /**
         * Plain holder of the row's views, filled once in the ItemViewHolder constructor.
         */
        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView code;
            ImageView star1;
            ImageView star2;
            ImageView star3;
            ImageView star4;
            ImageView star5;
            Repartidor repartidor;
            RelativeLayout item;
        }
    }

    /**
     * Connects the base fragment's refresh and load-more events to the "repartidores" endpoint and
     * reports each result back with requestComplete, requestMore or requestFailure.
     */
    private class ItemInteractionListener extends RecyclerFragment<Repartidor>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Resets the offset so the refresh always asks for the first page.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
            String url = host + "repartidores";

            Log.e("URL", url);

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                Iterator<String> iter = jsonObject.keys();
                                Map<String, String> map = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String value = jsonObject.getString(key);
                                    map.put(key, value);
                                }

                                // On success skip grows by limit even if fewer rows came back; for
                                // example, a first page of 7 rows sets skip to 20 and then marks
                                // the list complete.
                                if ("OK".equals(map.get("status"))) {
                                    skip += limit;
                                    JSONArray jArray = new JSONArray(map.get("repartidores"));
                                    List<Repartidor> pedidoList = fillList(jArray);
                                    // Cleared and refilled in place so the adapter's reference to
                                    // mItemList stays valid.
                                    mItemList.clear();
                                    mItemList.addAll(pedidoList);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // A page shorter than limit means there is nothing more. A
                                    // full page of 20 enables loading more, and if the next page
                                    // is empty, that call marks the list complete.
                                    if (jArray.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    // A non-"OK" status marks the load as failed and shows the
                                    // server's "error" text.
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException err) {
                                // A parse error marks the load as failed and shows the generic
                                // message.
                                err.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors mark the load as failed so the refresh
                            // indicator can stop.
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    // skip is read when Volley builds the request body, so it sends whatever
                    // offset the fragment holds at that moment.
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            // disable retry
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            postRequest.setTag(DealersFragment.this);
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
            String url = host + "repartidores";

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                Iterator<String> iter = jsonObject.keys();
                                Map<String, String> map = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String value = jsonObject.getString(key);
                                    map.put(key, value);
                                }

                                if ("OK".equals(map.get("status"))) {
                                    skip += limit;
                                    JSONArray jArray = new JSONArray(map.get("repartidores"));
                                    List<Repartidor> pedidoList = fillList(jArray);
                                    // Appended without clearing, so rows from earlier pages stay
                                    // in place.
                                    mItemList.addAll(pedidoList);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // The same short-page rule as in refresh decides whether more
                                    // rows can still be loaded.
                                    if (jArray.length() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException err) {
                                err.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed page leaves earlier rows and the current skip unchanged, so
                            // the next requestMore asks for the same offset again.
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            // disable retry
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            postRequest.setTag(DealersFragment.this);
            queue.add(postRequest);
        }
    }
}

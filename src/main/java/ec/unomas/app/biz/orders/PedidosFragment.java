/*
 * Shows the current business's orders as a paged list in a pull-to-refresh recycler, and lets a
 * NUEVO order be cancelled with a reason. A refresh POSTs the session token with limit and skip to
 * the business's orders endpoint. fillList turns the returned JSON array into Pedido models with a
 * nested user, profile and city, and the result replaces or extends mItemList, which the adapter
 * receives in onViewCreated. skip is reset on refresh and raised by limit after each OK page, so
 * each later page request reads the offset left by the previous response. Tapping a row opens the
 * order screen, tapping the avatar shows the client dialog, and long-pressing a NUEVO row opens
 * the cancel dialog, whose POST reloads the list when it succeeds.
 */
package ec.unomas.app.biz.orders;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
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
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ViewClientFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidosFragment extends RecyclerFragment<Pedido> {

    /**
     * Used only in onCreate, to read the stored user details that supply the auth token.
     */
    SessionManager session;
    private UNOMAS unomas;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    /**
     * Handed to the origin adapter in onViewCreated; the request callbacks change this same
     * instance in place and then notify the header adapter.
     */
    private List<Pedido> mItemList = new ArrayList<>();
    /**
     * Base prefix read from resources in onCreate; an avatar loads from s3 + "/avatars/" + the
     * avatar name.
     */
    private String s3 = "";
    private String host;
    /**
     * Page size sent as the limit parameter and also used to spot the last page: a response with
     * fewer orders than limit ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as the skip parameter: requestRefresh sets it to 0 and each OK response adds
     * limit, so successive pages use 0, 20, 40 and so on.
     */
    private int skip = 0;
    /**
     * Only its auth token is set, from the session in onCreate; it is sent as the token parameter
     * of every request.
     */
    private User usuario = new User();

    public PedidosFragment() {
        // Required empty public constructor
    }

    public static PedidosFragment newInstance() {

        return new PedidosFragment();
    }

    /**
     * Reads the application object, the stored token and both base URLs before any view exists, so
     * the request methods and bind later find host, s3 and the token ready.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.unomas = (UNOMAS) getActivity().getApplication();
        this.session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = this.session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        this.s3 = getString(R.string.s3);
        this.host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {

        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * fm is read from the activity here because bind needs it to show the client dialog; the list
     * is bound before the drag distance converter is installed.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(this.mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Registers ItemViewHolder for Pedido items, so each order in the list is shown with a
     * list_pedidos_biz row.
     */
    public RecyclerListAdapter createAdapter() {

        return new RecyclerListAdapter() {
            {
                addViewType(Pedido.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    /**
     * Supplies the ItemInteractionListener that builds the refresh and load-more requests.
     */
    protected InteractionListener createInteraction() {

        return new ItemInteractionListener();
    }

    /**
     * Runs a refresh through a new listener instance, which resets skip to 0 and replaces the list
     * with the first page; anularPedido calls it after a cancellation succeeds.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each order's values are first copied into a String map with getString, so numbers, nested
     * objects and the location array all arrive as text and are parsed again where needed.
     */
    private List<Pedido> fillList(JSONArray response) {
        List<Pedido> lista = new ArrayList<Pedido>();

        // A JSONException on an element skips only that order; the remaining orders are still
        // parsed.
        for (int i = 0; i < response.length(); ++i) {
            try {
                JSONObject jsonObject_tmp = response.getJSONObject(i);
                Iterator<String> iterator_tmp = jsonObject_tmp.keys();

                Map<String, String> map_tmp = new HashMap<String, String>();
                while (iterator_tmp.hasNext()) {
                    String key = iterator_tmp.next();
                    map_tmp.put(key, jsonObject_tmp.getString(key));
                }

                Pedido model = new Pedido();
                model.setId(map_tmp.get("id"));
                model.setCode(map_tmp.get("code"));
                model.setImage(map_tmp.get("image"));
                model.setDescription(map_tmp.get("description"));
                model.setObservacion(map_tmp.get("observacion"));
                model.setFecha(map_tmp.get("fecha"));
                model.setDelivery(map_tmp.get("delivery"));
                model.setDeliveryStatus(map_tmp.get("delivery_status"));
                model.setEstado(map_tmp.get("estado"));
                model.setPayment(map_tmp.get("payment"));
                model.setShippedBy(map_tmp.get("shipped_by"));
                // The total comes back from the map as text, e.g. the number 12.5 is stored as
                // "12.5" and parsed back to 12.5.
                model.setImporteTotal(Double.parseDouble(map_tmp.get("importeTotal")));
                model.setMoneda(map_tmp.get("moneda"));
                model.setCreated(map_tmp.get("created"));
                // The location array is read as [lng, lat]: index 1 is latitude and index 0 is
                // longitude. Values are read with getDouble, so integers such as [-78, 0] are
                // accepted.
                JSONArray location = new JSONArray(map_tmp.get("location"));
                double lat = location.getDouble(1);
                double lng = location.getDouble(0);
                model.setLat(lat);
                model.setLng(lng);
                // The business gets only the id and the currency, and both come from the order
                // object itself.
                Business biz = new Business();
                biz.setId(map_tmp.get("biz_id"));
                biz.setMoneda(map_tmp.get("moneda"));
                model.setBusiness(biz);

                //user
                jsonObject_tmp = new JSONObject (map_tmp.get("user"));
                iterator_tmp = jsonObject_tmp.keys();

                map_tmp = new HashMap<String, String>();
                while (iterator_tmp.hasNext()) {
                    String key = iterator_tmp.next();
                    map_tmp.put(key, jsonObject_tmp.getString(key));
                }
                User user = new User();
                user.setId(map_tmp.get("id"));
                user.setFirstName(map_tmp.get("first_name"));
                user.setLastName(map_tmp.get("last_name"));
                user.setEmail(map_tmp.get("email"));

                //profile
                jsonObject_tmp = new JSONObject (map_tmp.get("profile"));
                iterator_tmp = jsonObject_tmp.keys();

                map_tmp = new HashMap<String, String>();
                while (iterator_tmp.hasNext()) {
                    String key = iterator_tmp.next();
                    map_tmp.put(key, jsonObject_tmp.getString(key));
                }
                Profile profile = new Profile();
                profile.setAvatar(map_tmp.get("avatar"));
                profile.setPhone(map_tmp.get("phone"));
                profile.setAddress(map_tmp.get("address"));

                //city
                jsonObject_tmp = new JSONObject (map_tmp.get("city"));
                iterator_tmp = jsonObject_tmp.keys();

                map_tmp = new HashMap<String, String>();
                while (iterator_tmp.hasNext()) {
                    String key = iterator_tmp.next();
                    map_tmp.put(key, jsonObject_tmp.getString(key));
                }
                City city = new City();
                city.setId(map_tmp.get("id"));
                city.setName(map_tmp.get("name"));

                // The models are linked from the inside out: city into profile, profile into user,
                // then user into the order.
                profile.setCity(city);
                user.setProfile(profile);
                model.setUser(user);

                lista.add(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lista;
    }

    /**
     * The input callback runs on the positive button: a non-empty reason goes to anularPedido,
     * while an empty one only shows a toast and sends nothing.
     */
    private void anularPedidoDialog(final Pedido pedido) {
        MaterialDialog alertDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.anular_pedido)
                .content(R.string.confirm_anular_pedido)
                .positiveText(R.string.anular)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.motivo, R.string.empty, (dialog, input) -> {
                    if (!input.toString().isEmpty()){
                        anularPedido(pedido, input.toString());
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_motivo), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Builds a new indeterminate dialog on every call and stores it in progressDialog, which the
     * anularPedido callbacks dismiss; back and outside touches cannot close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs the token, the business id and the reason to pedidos/<id>/anular. Both callbacks
     * dismiss the progress dialog before checking getActivity, so the dialog is closed even when
     * the fragment is detached.
     */
    private void anularPedido(final Pedido pedido, String motivo) {
        showProgress(getResources().getString(R.string.anulando));
        String url = host + "pedidos/" + pedido.getId() + "/anular";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    // The body's top-level values are flattened into a String map, the same way
                    // fillList does, before the status is read.
                    try {
                        JSONObject jsonData = new JSONObject(response);
                        Iterator<String> iterator = jsonData.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, jsonData.getString(key));
                        }
                        // A response with no status key is handled as an error.
                        if ("OK".equals(map.get("status"))) {
                            reload();
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.pedido_anulado), Toast.LENGTH_SHORT).show();
                        } else {
                            // A non-OK reply shows the server's error text as it came in the error
                            // key.
                            Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("motivo", motivo);
                return params;
            }
        };
        // Default timeout, zero retries and zero backoff multiplier: the POST is sent once and is
        // never repeated automatically.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0.0F
                )
        );
        queue.add(request);
    }

    /**
     * Inflates one row and caches its views in the inner ViewHolder, so bind only sets text,
     * backgrounds, images and listeners.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {
        private final ItemViewHolder.ViewHolder holder;

        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView code;
            TextView created;
            TextView precio_total;
            TextView estado;
            /**
             * Set in bind to the order currently shown by this row.
             */
            Pedido pedido;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_pedidos_biz, parent, false));
            this.holder = new ItemViewHolder.ViewHolder();
            this.holder.item = itemView.findViewById(R.id.item);
            this.holder.avatar = itemView.findViewById(R.id.avatar);
            this.holder.name = itemView.findViewById(R.id.name);
            this.holder.code = itemView.findViewById(R.id.code);
            this.holder.created = itemView.findViewById(R.id.created);
            this.holder.precio_total = itemView.findViewById(R.id.precio_total);
            this.holder.estado = itemView.findViewById(R.id.estado);
        }

        /**
         * Holders are reused for different orders, so every call sets each text, visibility,
         * background, image and listener again instead of keeping the previous order's values.
         */
        public void bind(final Pedido model, int position) {
            holder.pedido = model;
            this.holder.name.setText(model.getUser().getFullname());
            this.holder.code.setText(model.getCode());
            this.holder.created.setText(Utils.timeAgo(model.getCreated()));

            // A zero or negative total hides the price view; a positive total makes it visible
            // again. When shown, the total uses two decimals rounded half-up, e.g. 12.345 becomes
            // "12.35 USD" if the currency is USD.
            if (model.getImporteTotal() > 0){
                this.holder.precio_total.setVisibility(View.VISIBLE);
                this.holder.precio_total.setText(BigDecimal.valueOf(model.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString()+" "+model.getMoneda());
            } else {
                this.holder.precio_total.setVisibility(View.GONE);
            }

            this.holder.estado.setText(model.getEstado());

            // The comparison is exact and case-sensitive: NUEVO, ANULADO, ENVIADO and PAGADO each
            // have their own label, and any other value, such as "nuevo", gets label_info.
            if (model.getEstado().equals("NUEVO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (model.getEstado().equals("ANULADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (model.getEstado().equals("ENVIADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (model.getEstado().equals("PAGADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // An empty or null avatar name loads the local placeholder.
            if (model.getUser().getProfile().getAvatar() != null && !model.getUser().getProfile().getAvatar().equals("")) {
                // Shows a timelapse icon while loading and a person icon on failure, decodes as
                // RGB_565, and is fitted and center-cropped to the view.
                Picasso.get()
                        .load(s3 + "/avatars/" + model.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(holder.avatar);
            }

            // ViewClientFragment receives no arguments; the order is left in unomas.currentOrder
            // just before the dialog is shown.
            holder.avatar.setOnClickListener(view -> {
                unomas.currentOrder = model;
                ViewClientFragment picker = new ViewClientFragment();
                picker.show(fm, "view_client");
            });

            // Only the order id is passed, as the order_id extra; the opened screen does not
            // receive the parsed model.
            holder.item.setOnClickListener(view -> {
                Intent myIntent = new Intent(getActivity().getApplicationContext(), ViewOrderActivity.class);
                myIntent.putExtra("order_id", model.getId());
                startActivity(myIntent);
            });

            // A recycled row may have been NUEVO before, so other states get a long-press listener
            // that consumes the event and does nothing, which replaces any earlier cancel action.
            if (model.getEstado().equals("NUEVO")) {
                holder.item.setOnLongClickListener(v -> {
                    anularPedidoDialog(model);
                    return true;
                });
            } else {
                holder.item.setOnLongClickListener(v -> true);
            }
        }
    }

    /**
     * Both methods POST to the same endpoint with the shared limit and skip; requestRefresh
     * replaces mItemList with the result, while requestMore appends to it.
     */
    private class ItemInteractionListener extends RecyclerFragment<Pedido>.InteractionListener {
        private ItemInteractionListener() {
            super();
        }

        public void requestRefresh() {
            // Reset before the request is queued, so getParams asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/" + unomas.myBiz.getId() + "/orders";
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            Iterator<String> iterator = jsonData.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, jsonData.getString(key));
                            }
                            // A non-OK status, a transport error or a JSON error reports failure.
                            if ("OK".equals(map.get("status"))) {
                                // Traced with limit 20: refresh sends skip 0, and a full page of
                                // 20 moves skip to 20 and signals more through the base listener;
                                // a page of 7 signals completion instead.
                                skip += limit;
                                JSONArray newItems = new JSONArray(map.get("orders"));
                                List<Pedido> lista = fillList(newItems);
                                // Cleared only after a successful parse, so a failed refresh
                                // leaves the old rows on screen.
                                mItemList.clear();
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (newItems.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                        // A transport error reports failure to the base listener without a toast,
                        // unlike the JSON and status failures above.
                        super.requestFailure();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Same single-attempt policy as in anularPedido, so a page request is not sent twice
            // by Volley.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                            0,
                            0.0F
                    )
            );
            queue.add(request);
        }

        /**
         * Works like requestRefresh but keeps skip as it stands, does not log the URL, and appends
         * the new page to the list.
         */
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/" + unomas.myBiz.getId() + "/orders";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonData = new JSONObject(response);
                            Iterator<String> iterator = jsonData.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, jsonData.getString(key));
                            }
                            if ("OK".equals(map.get("status"))) {
                                skip += limit;
                                JSONArray newItems = new JSONArray(map.get("orders"));
                                List<Pedido> lista = fillList(newItems);
                                // Appended without clearing, so the rows loaded so far stay and
                                // the new page follows them.
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (newItems.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                        // As in requestRefresh, a transport error only reports failure and shows
                        // no message.
                        super.requestFailure();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                            0,
                            0.0F
                    )
            );
            queue.add(request);
        }
    }
}

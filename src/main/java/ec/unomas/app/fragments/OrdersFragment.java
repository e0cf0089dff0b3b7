/*
 * Shows the signed-in user's orders as a paged list and lets the user open or delete an order.
 * onCreate registers the fragment on the application object and loads the auth token and base
 * URLs. ItemInteractionListener posts to the orders endpoint with limit and skip, fillList turns
 * each JSON entry into a Pedido, and the results go into mItemList, the same list handed to the
 * adapter in onViewCreated. ItemViewHolder renders each order and opens its detail screen on tap;
 * a long tap on an unpaid order asks for confirmation, then eliminarPedido posts the delete and
 * reloads from the first page. Each request carries the token and is sent without retries.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.User;
import ec.unomas.app.orders.OrdersActivity;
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

/**
 * Renders Pedido rows through the list support of RecyclerFragment, supplying the layout manager,
 * adapter and paging listener through the overrides below.
 */
public class OrdersFragment extends RecyclerFragment<Pedido> {
    /**
     * API base URL from resources; paths such as "pedidos" are appended to it with no separator,
     * so the value has to end with one.
     */
    private String host;
    /**
     * Replaced by each showProgress call; the delete callbacks dismiss whichever dialog was shown
     * last.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL for order images; bind appends "/photos/" and the image name to it.
     */
    private String bucketUrl = "";
    /**
     * Holds only the auth token read in onCreate; each request sends it as the token parameter.
     */
    private User usuario = new User();
    SessionManager session;

    public static OrdersFragment newInstance(){
        return new OrdersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance as unomas.ordersFragment; onDestroy clears that entry again only
        // if it still points here.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.ordersFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the session details; a missing auth_token leaves it
        // null.
        usuario.setAuthToken(user.get("auth_token"));

        bucketUrl = getString(R.string.s3);
        host = getString(R.string.api_url);
        // Without this call Android would not invoke onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every item looked up here is hidden and none is made visible. Each id must exist in the
        // menu, because findItem returns null for an absent id and the setVisible call on it would
        // then throw.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem addItem = menu.findItem(R.id.action_add_publication);
        MenuItem addFriend = menu.findItem(R.id.action_add_friend);
        MenuItem editProfile = menu.findItem(R.id.action_edit_profile);
        final MenuItem suscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        final MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        final MenuItem ic_send_all = menu.findItem(R.id.action_send);
        final MenuItem ic_scann = menu.findItem(R.id.action_scann);
        final MenuItem cuentas_estado = menu.findItem(R.id.bank_accounts);
        final MenuItem direcciones_envio = menu.findItem(R.id.shipping_addresses);
        final MenuItem favoritos = menu.findItem(R.id.follow);
        final MenuItem action_add_client = menu.findItem(R.id.action_add_client);
        final MenuItem archivos = menu.findItem(R.id.files);
        final MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        final MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        final MenuItem action_add_album = menu.findItem(R.id.action_add_album);
        final MenuItem action_near_me = menu.findItem(R.id.action_near_me);
        final MenuItem action_notifications = menu.findItem(R.id.action_notifications);
        final MenuItem action_chat = menu.findItem(R.id.action_chat);
        final MenuItem action_search_topic = menu.findItem(R.id.action_search_topic);
        final MenuItem action_filter = menu.findItem(R.id.action_filter);
        final MenuItem action_add_topic = menu.findItem(R.id.action_add_topic);
        final MenuItem action_advanced_search = menu.findItem(R.id.action_advanced_search);
        final MenuItem action_edit_match = menu.findItem(R.id.action_edit_match);
        final MenuItem action_stop_match = menu.findItem(R.id.action_stop_match);
        final MenuItem action_add_game = menu.findItem(R.id.action_add_game);
        final MenuItem action_config = menu.findItem(R.id.action_config);
        final MenuItem action_verify_account = menu.findItem(R.id.action_verify_account);
        final MenuItem action_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        final MenuItem action_solicitudes = menu.findItem(R.id.action_solicitudes);
        final MenuItem action_facebook = menu.findItem(R.id.action_facebook);
        final MenuItem action_tron = menu.findItem(R.id.action_tron);
        final MenuItem action_search_image = menu.findItem(R.id.action_search_image);

        action_advanced_search.setVisible(false);
        action_add_topic.setVisible(false);
        action_filter.setVisible(false);
        action_search_topic.setVisible(false);
        action_chat.setVisible(false);
        action_notifications.setVisible(false);
        action_near_me.setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        archivos.setVisible(false);
        action_add_client.setVisible(false);
        favoritos.setVisible(false);
        direcciones_envio.setVisible(false);
        cuentas_estado.setVisible(false);
        ic_scann.setVisible(false);
        ic_send_all.setVisible(false);
        suscribirNegocio.setVisible(false);
        datos_cliente.setVisible(false);
        searchItem.setVisible(false);
        addItem.setVisible(false);
        addFriend.setVisible(false);
        editProfile.setVisible(false);
        action_edit_match.setVisible(false);
        action_stop_match.setVisible(false);
        action_add_game.setVisible(false);
        action_config.setVisible(false);
        action_verify_account.setVisible(false);
        action_view_my_profile.setVisible(false);
        action_solicitudes.setVisible(false);
        action_facebook.setVisible(false);
        action_tron.setVisible(false);
        action_search_image.setVisible(false);
    }

    private UNOMAS unomas;
    private FragmentManager fm;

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
        // The identity check keeps a newer instance that has already registered itself from being
        // unset when an older one is destroyed.
        if (unomas.ordersFragment == this) unomas.ordersFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter receives the mItemList object itself. The request callbacks change its
        // contents with clear and addAll and then only notify, so the field must keep pointing at
        // this same list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                Class itemClazz = Pedido.class;
                // Pedido is the only view type registered, so every row is built by
                // ItemViewHolder.
                addViewType(itemClazz, itemViewHolderGroup -> new ItemViewHolder(itemViewHolderGroup));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // The base fragment gets an ItemInteractionListener, whose requestRefresh and requestMore
        // issue the page requests.
        return new ItemInteractionListener();
    }

    /**
     * Backing list shared with the adapter: a refresh replaces its contents, and each further page
     * is appended.
     */
    private List<Pedido> mItemList = new ArrayList<>();
    /**
     * Page size sent to the server, and also the length each page is compared with to detect the
     * last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page: 0 when a refresh starts, then raised by limit after each successful
     * page, e.g. 0, 20, 40. A failed page leaves it unchanged, so the same offset is requested
     * again.
     */
    private int skip = 0;

    /**
     * Used after a delete. It starts over from the first page through a new
     * ItemInteractionListener, whose requestRefresh resets skip again and replaces the list
     * contents.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Builds one Pedido per entry of data. An entry that throws JSONException is logged and left
     * out, so the result can be shorter than data. Each entry's top-level values are first copied
     * as strings into a map, so the nested location and business values arrive as JSON text and
     * are parsed again below.
     */
    private List<Pedido> fillList(JSONArray data) {
        List<Pedido> itemList = new ArrayList<>();

        for(int i = 0; i < data.length(); i++){
            try {
                JSONObject item_list= data.getJSONObject(i);

                Iterator iterator = item_list.keys();
                Map item_map = new HashMap();

                while(iterator.hasNext()) {
                    String i_key = String.valueOf(iterator.next());
                    String value = item_list.getString(i_key);
                    item_map.put(i_key, value.toString());
                }

                Pedido item = new Pedido();
                // A key absent from the entry yields null for that field.
                item.setId((String) item_map.get("id"));
                item.setCode((String) item_map.get("code"));
                item.setImage((String) item_map.get("image"));
                item.setDescription((String) item_map.get("description"));
                item.setObservacion((String) item_map.get("observacion"));
                item.setFecha((String) item_map.get("fecha"));
                item.setDelivery((String) item_map.get("delivery"));
                item.setDeliveryStatus((String) item_map.get("delivery_status"));
                item.setEstado((String) item_map.get("estado"));
                item.setCreated((String) item_map.get("created"));
                // importeTotal must be numeric text, e.g. "15.5" gives 15.5. parseDouble rejects a
                // missing or non-numeric value with an unchecked exception, which the
                // JSONException handler below does not catch.
                item.setImporteTotal(Double.parseDouble((String) item_map.get("importeTotal")));
                item.setMoneda((String) item_map.get("moneda"));

                // location must hold at least two numbers; a shorter array makes getDouble throw
                // JSONException and the whole order is skipped. Index 1 is read as latitude and
                // index 0 as longitude, so [10.5, 20.25] gives lat 20.25 and lng 10.5.
                JSONArray locationUser_list = new JSONArray((String) item_map.get("location"));

                double latitud = 0.0;
                double longitud = 0.0;

                // When the two values are equal both coordinates stay 0.0.
                if (locationUser_list.getDouble(1) != locationUser_list.getDouble(0)) {
                    // getDouble also reads integer coordinates.
                    latitud = locationUser_list.getDouble(1);
                    longitud = locationUser_list.getDouble(0);
                }

                item.setLat(latitud);
                item.setLng(longitud);

                // business is parsed from its text and flattened the same way. Only id, name,
                // account, logo and activity are copied into the Business.
                JSONObject business = new JSONObject((String) item_map.get("business"));
                Iterator business_iterator = business.keys();
                Map business_map = new HashMap();

                while(business_iterator.hasNext()) {
                    String b_key = String.valueOf(business_iterator.next());
                    String value = business.getString(b_key);
                    business_map.put(b_key, value.toString());
                }

                Business business_entity = new Business();
                business_entity.setId((String) business_map.get("id"));
                business_entity.setName((String) business_map.get("name"));
                business_entity.setAccount((String) business_map.get("account"));
                business_entity.setLogo((String) business_map.get("logo"));
                business_entity.setActivity((String) business_map.get("activity"));

                item.setBusiness(business_entity);

                // Reached only when every step above succeeded for this entry.
                itemList.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    /**
     * Shows an indeterminate dialog that neither the back key nor an outside tap can close, so it
     * stays until code dismisses progressDialog. Each call creates a new dialog and overwrites the
     * field.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this.getActivity(), R.style.ProgressDialog);
        // A transparent window background leaves only the dialog's styled content visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks for confirmation before deleting; only the positive button leads to eliminarPedido, and
     * cancel just closes the dialog.
     */
    private void showEliminarPedidoDialog(final Pedido pedido) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.eliminar_pedido)
                .content(R.string.confirm_eliminar_pedido)
                .positiveText(R.string.delete)
                .onPositive((dialog1, which) -> eliminarPedido(pedido))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the delete for one order to host + "pedidos/{id}/destroy" with the token, e.g. id 42
     * gives ".../pedidos/42/destroy". A progress dialog covers the wait and is dismissed in both
     * the response and the error callback.
     */
    private void eliminarPedido(final Pedido pedido) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "pedidos/" + pedido.getId() + "/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first, so the blocking dialog goes away on every response, including when
            // the fragment is no longer attached.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            JSONObject rootObject = null;
            try {
                rootObject = new JSONObject(response);
                // Top-level values are copied as strings, and status and error are read from this
                // map.
                Map data = new HashMap();
                Iterator iteratorData = rootObject.keys();
                while (iteratorData.hasNext()){
                    String key = String.valueOf(iteratorData.next());
                    String value = rootObject.getString(key);
                    data.put(key, value.toString());
                }
                // A reply without "status" is handled as a failure.
                if ("OK".equals(data.get("status"))) {
                    // The list is rebuilt from the server's first page so that it reflects the
                    // deletion.
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    // The server's error text is shown as is.
                    String message = (String) data.get("error");
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not a JSON object is reported as a connection error.
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                // Only the token goes in the body; the order id travels in the URL.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // The default timeout and zero retries: a POST that fails or stalls is reported once and
        // not sent again.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
        queue.add(jsonRequest);
    }

    /**
     * Row view for one Pedido, inflated from list_orders. The views are looked up once in the
     * constructor and reused on every bind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {
        /**
         * Cache of this row's views and of the order last bound to it.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            Pedido pedido;
            RelativeLayout item;
            RoundedImageView image;
            TextView name;
            TextView business_name;
            TextView price;
            TextView created;
            TextView estado;
        }

        ItemViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the row to its parent itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_orders, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.image = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.business_name = (TextView) itemView.findViewById(R.id.business_name);
            holder.price = (TextView) itemView.findViewById(R.id.price);
            holder.created = (TextView) itemView.findViewById(R.id.created);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
        }

        @Override
        public void bind(Pedido item, int position) {
            holder.pedido = item;
            holder.name.setText(item.getDescription());
            holder.business_name.setText(item.getBusiness().getName());
            String price_str = "";
            // Orders with a total of zero or less show no price line at all.
            if(item.getImporteTotal() > 0.0){
                // BigDecimal.valueOf(double) takes the double's decimal text before rounding, for
                // example 12.345 shows as "12.35 USD".
                price_str = BigDecimal.valueOf(item.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getMoneda();
                
                holder.price.setText(price_str);
                // the view may have been hidden while bound to an order without a total
                holder.price.setVisibility(View.VISIBLE);
            }else{
                holder.price.setVisibility(View.GONE);
            }
            String fecha = item.getFecha();
            // The relative time is computed from fecha, not from created.
            holder.created.setText(Utils.timeAgo(fecha));

            // ENVIADO and ENTREGADO delivery states replace the order state in the label text,
            // while the label colour below still follows estado. For example, estado PAGADO with
            // delivery_status ENVIADO shows "ENVIADO" on the success background.
            if(item.getDeliveryStatus().equals("ENVIADO") || item.getDeliveryStatus().equals("ENTREGADO")) {
                holder.estado.setText(item.getDeliveryStatus());
            }else{
                holder.estado.setText(item.getEstado());
            }

            // Any estado not matched here, including ENTREGADO, gets the label_info background.
            if(item.getEstado().equals("NUEVO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }else if(item.getEstado().equals("ANULADO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }else if(item.getEstado().equals("ENVIADO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }else if(item.getEstado().equals("PAGADO")){
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else{
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // An empty image name skips the network load and shows the local placeholder;
            // otherwise the URL is bucketUrl + "/photos/" + name.
            String imageUrl = "";
            if (!item.getImage().equals("")){
                imageUrl = bucketUrl + "/photos/" + item.getImage();
            }

            if(!imageUrl.equals("")){
                // The timelapse icon shows while loading and the placeholder shows on failure.
                // RGB_565 stores two bytes per pixel instead of four, and fit waits for the view
                // to be measured so the image is decoded at the view's size.
                Picasso.get().load(imageUrl).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.image);
            }else{
                // Loading through Picasso here also replaces any earlier request still pending for
                // this recycled ImageView.
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            // Opens the order detail screen, passing the order id as the order_id extra.
            holder.item.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), OrdersActivity.class);
                intent.putExtra("order_id", item.getId());
                startActivity(intent);
            });
            // Both branches set a long-click listener because rows are recycled: without the no-op
            // listener, a paid order's row could keep the delete handler of an unpaid order bound
            // to it earlier. As a result, paid orders cannot be deleted from this list.
            if(!item.getEstado().equals("PAGADO")) {
                holder.item.setOnLongClickListener(v -> {
                    showEliminarPedidoDialog(item);
                    return true;
                });
            }else{
                // Returning true consumes the long click, so nothing else reacts to it.
                holder.item.setOnLongClickListener(v -> true);
            }
        }
    }

    /**
     * Paging callbacks: requestRefresh loads the first page and replaces the list, and requestMore
     * appends the next page. Both post token, limit and skip, advance skip by limit on success,
     * and end paging through requestComplete when a page is shorter than limit.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset here as well as in reload, so a refresh begins at offset 0 whichever path
            // calls it.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "pedidos";
            Log.e("URL", url);
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                // A response that arrives after the fragment has left its activity is dropped
                // without touching the list or skip.
                if (getActivity() == null) return;
                try {
                    JSONObject rootObject = new JSONObject(response);
                    Iterator iteratorRootObject = rootObject.keys();
                    Map mapRootObject = new HashMap();

                    while(iteratorRootObject.hasNext()) {
                        String key = String.valueOf(iteratorRootObject.next());
                        String value = rootObject.getString(key);
                        mapRootObject.put(key, value.toString());
                    }

                    if ("OK".equals(mapRootObject.get("status"))) {
                        // skip advances before the page is parsed, so entries that fillList drops
                        // still count towards the offset, in step with the server's own count.
                        skip += limit;
                        JSONArray pedidos_list = new JSONArray((String) mapRootObject.get("pedidos"));
                        List<Pedido> itemList = fillList(pedidos_list);
                        // Contents are swapped inside the same list object the adapter holds, and
                        // the adapter is then told to redraw.
                        mItemList.clear();
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // The check uses the server's count, not how many entries fillList kept: a
                        // page of 7 ends paging, while a page of 20 goes on to the base class's
                        // requestMore.
                        if(pedidos_list.length() < limit){
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    } else {
                        // A status other than OK fails the request and shows the server's error
                        // text.
                        super.requestFailure();
                        String message = (String) mapRootObject.get("error");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // Network errors and timeouts only mark the request as failed; no toast is shown
                // and skip stays where it was.
                super.requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley asks for these parameters when it sends the request, so the skip sent
                    // is the value at that moment, which is 0 right after requestRefresh starts.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + params.get("limit") + ", skip=" + params.get("skip"));
                    return params;
                }
            };
            // No retries, as with the delete request, so a stalled page request fails once and is
            // not sent again.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "pedidos";
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject rootObject = new JSONObject(response);
                    Iterator iteratorRootObject = rootObject.keys();
                    Map mapRootObject = new HashMap();

                    while(iteratorRootObject.hasNext()) {
                        String key = String.valueOf(iteratorRootObject.next());
                        String value = rootObject.getString(key);
                        mapRootObject.put(key, value.toString());
                    }

                    if ("OK".equals(mapRootObject.get("status"))) {
                        skip += limit;
                        JSONArray pedidos_list = new JSONArray((String) mapRootObject.get("pedidos"));
                        List<Pedido> itemList = fillList(pedidos_list);
                        // The new rows go after the ones already shown.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        if(pedidos_list.length() < limit){
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        String message = (String) mapRootObject.get("error");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, e -> {
                // A failure leaves skip unchanged, so a later requestMore asks for the same offset
                // again.
                super.requestFailure();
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
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            queue.add(sr);

        }
    }
}

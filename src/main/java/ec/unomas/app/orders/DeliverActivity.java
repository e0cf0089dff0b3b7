/*
 * Shows one order so it can be handed over and marked as delivered. onCreate reads the "order_id"
 * extra and starts loadOrder, which POSTs to the API and builds a Pedido graph from the nested
 * JSON reply. That graph becomes currentOrder and is drawn by fillData. currentOrder is the shared
 * state that the shipping dialog, the confirm dialog, orderDelivered and the list adapter's click
 * handler all read later. Tapping the bottom button goes through showDeliverBox, then
 * orderDelivered, which POSTs to the deliver endpoint; on success entregado greys the button out.
 */
package ec.unomas.app.orders;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliverActivity extends AppCompatActivity {

    /**
     * Stays null until loadOrder parses a successful reply. Every method that reads it runs only
     * after fillData, which assigns it first and then shows the bottom bar that holds the deliver
     * button.
     */
    private Pedido currentOrder = null;
    /**
     * Carries only the session auth token. Both requests send it as the "token" form parameter.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    /**
     * The API base URL, joined directly with paths such as "pedidos/". It must therefore end with
     * whatever separator the server expects.
     */
    private String host;
    /**
     * The image host base. Avatars are loaded from s3 + "/avatars/" + name and item photos from s3
     * + "/photos/" + filename.
     */
    private String s3;
    private ListView list_pedidos;
    private CustomListAdapter adapterNormal;
    /**
     * Replaced on every showProgress call. The deliver request's callbacks dismiss whichever
     * dialog was created last.
     */
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Used by the list adapter's row click handler to show ItemPopupFragment.
     */
    private FragmentManager fm;

    @BindView(R.id.delivered_btn) Button _delivered_btn;
    @BindView(R.id.bottom_wrapper) RelativeLayout _bottom_wrapper;
    @BindView(R.id.observacion) TextView _observacion;
    @BindView(R.id.delivery) TextView _delivery;
    @BindView(R.id.fecha) TextView _fecha;
    @BindView(R.id.fecha_txt) TextView _fecha_txt;
    @BindView(R.id.payment) TextView _payment;
    @BindView(R.id.payment_wrapper) RelativeLayout _payment_wrapper;
    @BindView(R.id.total_pagar) TextView _total_pagar;
    @BindView(R.id.total_pagar_txt) TextView _total_pagar_txt;
    @BindView(R.id.estado) TextView _estado;
    @BindView(R.id.fecha_envio_wrapper) RelativeLayout _fecha_envio_wrapper;
    @BindView(R.id.fecha_envio) TextView _fecha_envio;
    @BindView(R.id.fecha_entrega_wrapper) RelativeLayout _fecha_entrega_wrapper;
    @BindView(R.id.fecha_entrega) TextView _fecha_entrega;
    @BindView(R.id.nota) TextView _nota;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliver);
        // Binding must follow setContentView, because ButterKnife looks the ids up in the inflated
        // layout.
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> settings = session.getUserDetails();
        // If the session has no "auth_token" entry the map returns null, and that null is what
        // later goes out as the token parameter.
        usuario.setAuthToken(settings.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        fm = getSupportFragmentManager();
        list_pedidos = findViewById(R.id.list_pedidos);

        // Without an order id there is nothing to load. The return stops the listener setup and
        // the request from running on a finishing activity.
        if (!getIntent().hasExtra("order_id")) {
            finish();
            return;
        }

        _delivered_btn.setOnClickListener(view -> {
            showDeliverBox();
        });

        // Hiding the bar keeps the deliver button out of reach until fillData has set currentOrder
        // and made the bar visible again.
        _bottom_wrapper.setVisibility(View.GONE);

        loadOrder(getIntent().getStringExtra("order_id"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_marker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar title with a custom view showing the customer name, a subtitle and
     * an optional round avatar. photo must be non-null because equals is called on it.
     */
    public void setToolbar(String name, String voucher_type, String photo) {
        View customNav = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);

        TextView title = customNav.findViewById(R.id.toolbar_title);
        title.setText(name);

        TextView subtitle = customNav.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(voucher_type);

        ImageView status = customNav.findViewById(R.id.status);
        status.setVisibility(View.GONE);

        ActionBar actionbar = getSupportActionBar();
        // The built-in title is turned off so it does not draw alongside the custom view's own
        // title text.
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        // A non-empty avatar name is loaded from the image host into the custom view. An empty one
        // leaves the custom logo untouched and sets the action bar icon instead.
        if (!photo.equals("")) {
            CircularImageView img = customNav.findViewById(R.id.toolbar_logo);
            // RGB_565 uses two bytes per pixel instead of four. fit plus centerCrop scales the
            // image to the view's measured size.
            Picasso.get()
                    .load(s3 + "/avatars/" + photo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(img);
        } else {
            actionbar.setIcon(R.drawable.ic_blur_on_white_48dp);
        }

        actionbar.setCustomView(customNav);
    }

    /**
     * POSTs to host + "pedidos/" + order_id with the token and module form fields. Every JSON
     * level is flattened into a Map<String,String> through getString, so nested objects arrive as
     * JSON text and are parsed again one level down. A key missing from a map yields null, not an
     * exception.
     */
    private void loadOrder(final String order_id){

        String URL = host + "pedidos/" + order_id;

        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys= jObj.keys();
                    Map<String,String> data = new HashMap();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        // getString coerces each value to text. Nested objects and arrays come out
                        // as their JSON strings, and those strings are re-parsed below.
                        data.put(key, jObj.getString(key));
                    }

                    // Only a status of "OK" builds the order. Any other status shows the server's
                    // "error" text as a toast.
                    if ("OK".equals(data.get("status"))) {

                        JSONObject jObjPedido = new JSONObject(data.get("pedido"));
                        Iterator<String> keys_pedido= jObjPedido.keys();
                        Map<String, String> pedidoData = new HashMap();
                        while( keys_pedido.hasNext() ) {
                            String key = keys_pedido.next();
                            pedidoData.put(key, jObjPedido.getString(key));
                        }

                        Pedido pedido = new Pedido();
                        pedido.setId(pedidoData.get("id"));
                        pedido.setCode(pedidoData.get("code"));
                        pedido.setImage(pedidoData.get("image"));
                        pedido.setDescription(pedidoData.get("description"));
                        pedido.setObservacion(jObjPedido.isNull("observacion") ? "" : pedidoData.get("observacion"));
                        pedido.setFecha(pedidoData.get("fecha"));
                        pedido.setDelivery(pedidoData.get("delivery"));
                        pedido.setDeliveryStatus(pedidoData.get("delivery_status"));
                        pedido.setPayment(pedidoData.get("payment"));
                        pedido.setMotivo(pedidoData.get("motivo"));
                        pedido.setEstado(pedidoData.get("estado"));
                        pedido.setShippedBy(pedidoData.get("shipped_by"));
                        pedido.setSendedAt(pedidoData.get("sended_at"));
                        pedido.setDeliveredAt(pedidoData.get("delivered_at"));
                        pedido.setCreated(pedidoData.get("created"));
                        pedido.setHash(pedidoData.get("transaction_id"));

                        // importeTotal arrives as text and is converted here. For example "12.5"
                        // becomes 12.5, which fillData later compares against zero.
                        Double importeTotal = Double.parseDouble(pedidoData.get("importeTotal"));
                        pedido.setImporteTotal(importeTotal);

                        // The location array holds longitude at index 0 and latitude at index 1.
                        // Each element is read as a double, so a whole number is accepted too.
                        JSONArray jsonArrPedido = new JSONArray(pedidoData.get("location"));
                        Double lat = jsonArrPedido.getDouble(1);
                        Double lng = jsonArrPedido.getDouble(0);
                        pedido.setLat(lat);
                        pedido.setLng(lng);

                        //Shipping Address
                        if (!jObjPedido.isNull("shipping_address")) {
                            JSONObject jObjShipping = new JSONObject(pedidoData.get("shipping_address"));
                            Iterator<String> keys_shipping= jObjShipping.keys();
                            Map<String, String> shippingData = new HashMap();
                            while( keys_shipping.hasNext() ) {
                                String key = keys_shipping.next();
                                shippingData.put(key, jObjShipping.getString(key));
                            }

                            ShippingAddress shippingAddress = new ShippingAddress();
                            shippingAddress.setId(shippingData.get("id"));

                            // Province and city keep only their names here. The flattened address
                            // carries no ids for them.
                            Province province = new Province();
                            province.setName(shippingData.get("province"));
                            shippingAddress.setProvince(province);

                            City city = new City();
                            city.setName(shippingData.get("city"));
                            shippingAddress.setCity(city);

                            shippingAddress.setAddress(shippingData.get("address"));
                            shippingAddress.setAddress2(shippingData.get("address2"));
                            shippingAddress.setPostalCode(shippingData.get("postal_code"));
                            pedido.setShippingAddress(shippingAddress);
                        }

                        //Business
                        Business business = new Business();
                        // Only the business id is kept. It is used in the deliver URL and in the
                        // item popup's arguments.
                        business.setId(pedidoData.get("biz_id"));
                        pedido.setBusiness(business);

                        //Detalles
                        ArrayList<PedidoDetalle> detalles = new ArrayList<>();
                        JSONArray jsonArrDetalles = new JSONArray(pedidoData.get("detalles"));
                        // Each detail becomes a PedidoDetalle with its quantity, unit price,
                        // discount, line total and the nested item. An empty array leaves the list
                        // empty.
                        for (int k = 0; k < jsonArrDetalles.length(); k++) {
                            JSONObject jObjDetalle = jsonArrDetalles.getJSONObject(k);
                            Iterator<String> keys_detalle= jObjDetalle.keys();
                            Map<String, String> detalleData = new HashMap();
                            while( keys_detalle.hasNext() ) {
                                String key = keys_detalle.next();
                                detalleData.put(key, jObjDetalle.getString(key));
                            }
                            PedidoDetalle pedidoDetalle = new PedidoDetalle();
                            // Numeric fields are parsed from their string form, so "2" becomes 2
                            // and "3.50" becomes 3.5.
                            pedidoDetalle.setCantidad(Integer.parseInt(detalleData.get("cantidad")));
                            pedidoDetalle.setPrecioUnitario(Double.parseDouble(detalleData.get("precio_unitario")));
                            pedidoDetalle.setDescuento(Double.parseDouble(detalleData.get("descuento")));
                            pedidoDetalle.setPrecioTotal(Double.parseDouble(detalleData.get("precio_total")));

                            JSONObject jObjItem = new JSONObject(detalleData.get("item"));
                            Iterator<String> keys_item= jObjItem.keys();
                            Map<String, String> itemData = new HashMap();
                            while( keys_item.hasNext() ) {
                                String key = keys_item.next();
                                itemData.put(key, jObjItem.getString(key));
                            }

                            Item item = new Item();
                            item.setId(itemData.get("id"));
                            item.setName(itemData.get("name"));
                            item.setCode(itemData.get("code"));
                            item.setDescription(itemData.get("description"));
                            item.setPrecioVenta(Double.parseDouble(itemData.get("precio_venta")));
                            item.setPdf(itemData.get("pdf"));
                            item.setProductType(itemData.get("product_type"));

                            AssetCategory ic = new AssetCategory();
                            ic.setName(itemData.get("category_name"));
                            item.setCategory(ic);

                            // Each image element is read as a string and parsed as an object. Only
                            // its id and filename are kept, in server order; the adapter later
                            // shows the first one.
                            JSONArray jsonArrImages = new JSONArray(itemData.get("images"));
                            List<Image> images = new ArrayList<>();
                            for (int j = 0; j < jsonArrImages.length(); j++) {
                                JSONObject jObjImage = new JSONObject(jsonArrImages.getString(j));
                                Iterator<String> keys_image= jObjImage.keys();
                                Map<String, String> imageData = new HashMap();
                                while( keys_image.hasNext() ) {
                                    String key = keys_image.next();
                                    imageData.put(key, jObjImage.getString(key));
                                }
                                Image img = new Image();
                                img.setPub_id(imageData.get("id"));
                                img.setFilename(imageData.get("filename"));
                                images.add(img);
                            }
                            item.setImages(images);

                            pedidoDetalle.setItem(item);

                            detalles.add(pedidoDetalle);
                        }
                        pedido.setDetalles(detalles);

                        //User
                        JSONObject jObjUser = new JSONObject(pedidoData.get("user"));
                        Iterator<String> keys_user= jObjUser.keys();
                        Map<String, String> userData = new HashMap();
                        while( keys_user.hasNext() ) {
                            String key = keys_user.next();
                            userData.put(key, jObjUser.getString(key));
                        }

                        User user = new User();
                        user.setId(userData.get("id"));
                        user.setFirstName(userData.get("first_name"));
                        user.setLastName(userData.get("last_name"));
                        user.setEmail(userData.get("email"));

                        //Profile
                        JSONObject jObjProfile = new JSONObject(userData.get("profile"));
                        Iterator<String> keys_profile= jObjProfile.keys();
                        Map<String, String> profileData = new HashMap();
                        while( keys_profile.hasNext() ) {
                            String key = keys_profile.next();
                            profileData.put(key, jObjProfile.getString(key));
                        }

                        Profile profile = new Profile();
                        profile.setAvatar(profileData.get("avatar"));
                        profile.setPhone(profileData.get("phone"));
                        profile.setAddress(profileData.get("address"));

                        JSONObject jObjCity = new JSONObject(profileData.get("city"));
                        Iterator<String> keys_city= jObjCity.keys();
                        Map<String, String> cityData = new HashMap();
                        while( keys_city.hasNext() ) {
                            String key = keys_city.next();
                            cityData.put(key, jObjCity.getString(key));
                        }

                        City city = new City();
                        city.setId(cityData.get("id"));
                        city.setName(cityData.get("name"));

                        profile.setCity(city);
                        user.setProfile(profile);
                        pedido.setUser(user);

                        // currentOrder must be assigned before fillData, because fillData reads
                        // estado, delivery status and dates from currentOrder rather than from its
                        // parameter.
                        currentOrder = pedido;
                        fillData(pedido);


                    } else {

                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure leaves the bottom bar hidden, so the order cannot be
                // delivered from this screen.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("module", "pedidos");

                return params;
            }

        };

        // The maximum number of retries is zero, so any failure goes to the error listener once,
        // with no second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);
    }

    /**
     * Shows the full observation text in a light-themed dialog that has only a close button.
     */
    private void showObsBox(String obs){
        new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(getResources().getString(R.string.observacion))
                .content(obs)
                .negativeText(getResources().getString(R.string.close))
                .show();
    }

    /**
     * Reachable only from the delivery label's listener, which fillData attaches only when a
     * shipping address exists. That is why getShippingAddress is not null-checked here.
     */
    private void showShippingAddress(){
        MaterialDialog dialog_shipping_address = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address, true)
                .negativeText(R.string.close)
                .build();

        // With a custom view, the built dialog's findViewById finds these ids inside
        // content_shipping_address.
        TextView province = (TextView) dialog_shipping_address.findViewById(R.id.province);
        province.setText(currentOrder.getShippingAddress().getProvince().getName());

        TextView city = (TextView) dialog_shipping_address.findViewById(R.id.city);
        city.setText(currentOrder.getShippingAddress().getCity().getName());

        TextView address = (TextView) dialog_shipping_address.findViewById(R.id.address);
        // The two address lines are joined with ", ", so "Main St" and "Apt 4" display as "Main
        // St, Apt 4".
        address.setText(currentOrder.getShippingAddress().getAddress() + ", " + currentOrder.getShippingAddress().getAddress2());

        TextView postal_code = (TextView) dialog_shipping_address.findViewById(R.id.postal_code);
        postal_code.setText(currentOrder.getShippingAddress().getPostalCode());

        TextView location_lat = (TextView) dialog_shipping_address.findViewById(R.id.latitud);
        location_lat.setText(String.valueOf(currentOrder.getLat()));

        TextView location_lng = (TextView) dialog_shipping_address.findViewById(R.id.longitud);
        location_lng.setText(String.valueOf(currentOrder.getLng()));

        dialog_shipping_address.show();
    }

    /**
     * Maps the parsed order onto the screen's views, chooses the date label and the button state,
     * and attaches the detail list. It makes the bottom bar visible first so the deliver button
     * becomes reachable.
     */
    private void fillData(Pedido pedido) {

        _bottom_wrapper.setVisibility(View.VISIBLE);

        User user = pedido.getUser();
        // The subtitle is the localized order word plus " #" and the code. For example, with code
        // 1045 it reads "<pedido> #1045".
        setToolbar(user.getFullname(), getResources().getString(R.string.pedido) + " #" + pedido.getCode(), user.getProfile().getAvatar());

        // An empty observation hides the view. The click listener below is still set but cannot
        // fire on a gone view.
        if (!pedido.getObservacion().equals("")) {
            _observacion.setText(pedido.getObservacion());
        } else {
            _observacion.setVisibility(View.GONE);
        }
        _observacion.setOnClickListener(view -> {
            showObsBox(pedido.getObservacion());
        });

        // Only the literal "HOME" counts as home delivery; any other value shows the in-store
        // text. Home orders with an address get the primary colour and open the address dialog
        // when tapped.
        if (pedido.getDelivery().equals("HOME")) {
            _delivery.setText(getResources().getString(R.string.a_domicilio));
            if (pedido.getShippingAddress() != null){
                _delivery.setTextColor(getResources().getColor(R.color.primary));
                _delivery.setOnClickListener(view -> {
                    showShippingAddress();
                });
            }
        } else {
            _delivery.setText(getResources().getString(R.string.en_local));
        }

        // The date label is chosen from the first detail alone, so the order must have at least
        // one detail. Services show fecha with a label picked by category name; anything else
        // shows the creation date under the order-date label.
        if (pedido.getDetalles().get(0).getItem().getProductType().equals("SERVICIO")) {
            _fecha.setText(pedido.getFecha());
            // Category names are compared exactly and case-sensitively against each of the three
            // literal spellings. For example, "ROOMS" gives the reservation-date label, while
            // "Rooms" falls through to the final else branch.
            if (pedido.getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") || pedido.getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") || pedido.getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));
            } else if (pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") || pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") || pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));
            } else {
                // For other services the label depends on delivery mode. "HOME" gets the
                // meeting-date text; any other mode gets the pickup-date text.
                if (pedido.getDelivery().equals("HOME")) {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                } else {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }
            }
        } else {
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            _fecha.setText(pedido.getCreated());
        }

        // A positive total is formatted with grouping and two decimals in the default locale. For
        // example, 1234.5 becomes "$ 1,234.50 USD" in an English locale. A total of zero or less
        // hides both the label and the value.
        if (pedido.getImporteTotal() > 0) {
            _total_pagar.setText("$ " + String.format("%,.2f", pedido.getImporteTotal()) + " USD");
        } else {
            _total_pagar_txt.setVisibility(View.GONE);
            _total_pagar.setVisibility(View.GONE);
        }

        // An empty payment leaves the view with whatever text the layout gives it. Known values
        // map to their strings, and any other non-empty value shows the cash-on-delivery string.
        if (!pedido.getPayment().equals("")) {
            if (pedido.getPayment().equals("wallet")) {
                _payment.setText(getResources().getString(R.string.from_wallet));
            } else if (pedido.getPayment().equals("transferencia")) {
                _payment.setText(getResources().getString(R.string.deposito_transferencia_bancaria));
            } else if (pedido.getPayment().equals("creeditcard")) {
                _payment.setText(getResources().getString(R.string.credit_card));
            } else {
                _payment.setText(getResources().getString(R.string.contraentrega));
            }
        }

        _estado.setText(currentOrder.getEstado());

        // Both date rows are hidden first, so only the branches below decide which of them
        // reappear.
        _fecha_envio_wrapper.setVisibility(View.GONE);
        _fecha_entrega_wrapper.setVisibility(View.GONE);

        // Dates appear only for "PENDIENTE" or "PAGADO" orders. "ENVIADO" shows the sent date for
        // home delivery only. "ENTREGADO" always shows the delivered date, and also the sent date
        // for home delivery.
        if(currentOrder.getEstado().equals("PENDIENTE") || currentOrder.getEstado().equals("PAGADO")) {

            if (currentOrder.getDeliveryStatus().equals("ENVIADO")) {
                if (pedido.getDelivery().equals("HOME")) {
                    _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                    _fecha_envio.setText(currentOrder.getSendedAt());
                }
            } else if (currentOrder.getDeliveryStatus().equals("ENTREGADO")) {
                if (pedido.getDelivery().equals("HOME")) {
                    _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                    _fecha_envio.setText(currentOrder.getSendedAt());
                }
                _fecha_entrega_wrapper.setVisibility(View.VISIBLE);
                _fecha_entrega.setText(currentOrder.getDeliveredAt());
            }

        }

        // The note row stays hidden unless the order turns out to be annulled.
        _nota.setVisibility(View.GONE);

        // Delivery status is checked before estado, so a delivered order always gets the disabled
        // button, whatever its estado. For example, estado "PAGADO" with status "ENTREGADO" shows
        // the greyed "delivered" button. An estado outside the listed ones keeps the layout's
        // button text.
        if (pedido.getDeliveryStatus().equals("ENTREGADO")) {
            entregado();
        } else if(pedido.getEstado().equals("PENDIENTE")) {
            _delivered_btn.setText(getResources().getString(R.string.charge_and_deliver));
        } else if(pedido.getEstado().equals("PAGADO")) {
            _delivered_btn.setText(getResources().getString(R.string.deliver));
        } else if(pedido.getEstado().equals("ANULADO")) {
            _delivered_btn.setVisibility(View.GONE);
            _nota.setVisibility(View.VISIBLE);
            _nota.setText(getResources().getString(R.string.motivo) + ": " + pedido.getMotivo());
        }

        // The adapter holds the same detail list that the order holds, not a copy made here.
        adapterNormal = new CustomListAdapter(getApplicationContext(), pedido.getDetalles());
        list_pedidos.setAdapter(adapterNormal);

    }

    /**
     * Builds a fresh indeterminate dialog on each call that neither back nor outside touches can
     * cancel. Only the response callbacks can close it, through the progressDialog field.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Puts the button in its final state for this screen: disabled, grey and labelled delivered.
     * It runs both for orders already delivered when loaded and after a successful deliver
     * request.
     */
    private void entregado(){
        _delivered_btn.setEnabled(false);
        _delivered_btn.setText(getResources().getString(R.string.delivered));
        _delivered_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
    }

    /**
     * Both branches confirm and then call orderDelivered. Only the title and message differ, with
     * "PENDIENTE" orders worded as charge and deliver.
     */
    private void showDeliverBox(){

        if (currentOrder.getEstado().equals("PENDIENTE")) {
            new MaterialDialog.Builder(this)
                    .title(R.string.charge_and_deliver)
                    .content(R.string.confirm_charge_and_deliver)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog, which) -> orderDelivered())
                    .negativeText(R.string.cancel)
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.confirm_deliver)
                    .content(R.string.confirm_product_delivered)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog, which) -> orderDelivered())
                    .negativeText(R.string.cancel)
                    .show();
        }

    }

    /**
     * POSTs to host + "business/<biz id>/orders/<order id>/deliver" with the token. It needs
     * currentOrder and its business to be set, which fillData guarantees before the button is
     * reachable.
     */
    private void orderDelivered(){

        showProgress(getResources().getString(R.string.wait));

        String URL = host + "business/" + currentOrder.getBusiness().getId() + "/orders/" + currentOrder.getId() + "/deliver";
        Log.e("URL", URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress dialog is dismissed first in both callbacks, so no outcome leaves
                // the screen blocked.
                progressDialog.dismiss();

                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys=jObj.keys();
                    Map<String,String> data = new HashMap();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        data.put(key, jObj.getString(key));
                    }

                    // Only "OK" updates the UI. Any other status leaves the button enabled so the
                    // user can try again.
                    if ("OK".equals(data.get("status"))) {
                        entregado();
                    } else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }

        };

        // No retries here either, so a failed deliver request is reported once and never sent
        // twice by Volley.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);

    }

    /**
     * Lists the order's details one row each, showing the item's name, description, prices,
     * quantity and first photo. Tapping a row opens that item's popup.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<PedidoDetalle> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext,  ArrayList<PedidoDetalle> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, because details carry no id of their own here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when no recycled view is supplied. Its child views are
            // looked up once and cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pedidos, null);
                holder = new ViewHolder();
                holder.image = (RoundedImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.precio_unitario = (TextView) convertView.findViewById(R.id.precio_unitario);
                holder.precio_total = (TextView) convertView.findViewById(R.id.precio_total);
                holder.cantidad = (TextView) convertView.findViewById(R.id.cantidad);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's detail is stored on the holder so the click listener reads the detail
            // currently bound to this recycled view, not a stale position.
            holder.detalle = listData.get(position);
            holder.name.setText(listData.get(position).getItem().getName());
            holder.description.setText(listData.get(position).getItem().getDescription());

            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier zero-priced detail. For example, 3.5 shows "$ 3.50 USD", while 0 hides
            // the view.
            if (listData.get(position).getPrecioUnitario() > 0) {
                holder.precio_unitario.setVisibility(View.VISIBLE);
                holder.precio_unitario.setText("$ " + String.format("%,.2f", listData.get(position).getPrecioUnitario()) + " USD");
            } else {
                holder.precio_unitario.setVisibility(View.GONE);
            }

            if (listData.get(position).getPrecioTotal() > 0) {
                holder.precio_total.setVisibility(View.VISIBLE);
                holder.precio_total.setText("$ " + String.format("%,.2f", listData.get(position).getPrecioTotal()) + " USD");
            } else {
                holder.precio_total.setVisibility(View.GONE);
            }

            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the first image is shown. An item with no images loads the local placeholder
            // drawable instead of leaving a recycled row's old picture in place.
            if (listData.get(position).getItem().getImages().size() > 0){
                String url = s3 + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_account_circle_black_36dp)
                        .into(holder.image);
            } else {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }

            // The listener is set again on every bind, and it reads the detail from the view's tag
            // at click time.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                // The item id is parsed as an integer, and only positive ids open the popup. For
                // example, "0" does nothing, while "17" opens the popup for item 17.
                if (Integer.parseInt(holder1.detalle.getItem().getId()) > 0) {
                    ItemPopupFragment itemPopup = new ItemPopupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", holder1.detalle.getItem().getId());
                    bundle.putString("biz_id", currentOrder.getBusiness().getId());
                    // The popup is asked to show the location but not its action button.
                    bundle.putBoolean("show_loc", true);
                    bundle.putBoolean("show_btn", false);
                    itemPopup.setArguments(bundle);
                    itemPopup.show(fm, "item_popup");
                }
            });

            return convertView;
        }

        /**
         * Caches one row's child views and its currently bound detail. It lives in the row's tag,
         * so getView and the click handler share it.
         */
        class ViewHolder {
            RoundedImageView image;
            TextView name;
            TextView description;
            TextView precio_unitario;
            TextView precio_total;
            TextView cantidad;
            PedidoDetalle detalle;
        }

    }

}

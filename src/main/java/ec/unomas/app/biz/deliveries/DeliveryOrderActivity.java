/*
 * Loads one order from the API and shows it on a delivery screen. onCreate reads the order_id
 * extra and the session token, and loadOrder posts them to host + "pedidos/" + id. The response is
 * parsed into a Pedido with nested user, business, details and items, stored in currentOrder and
 * passed to fillData, which fills the labels, toolbar, button state and item list. currentOrder is
 * shared state: the assign button, the list adapter and the shipping address dialog all read it,
 * so they only act after a load succeeds. While alive, the activity is registered on the
 * application object as deliveryOrderActivity.
 */
package ec.unomas.app.biz.deliveries;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class DeliveryOrderActivity extends AppCompatActivity {

    /**
     * Application-wide object. This screen writes two of its fields: deliveryOrderActivity, which
     * holds this instance, and currentOrder, which hands the order to AssignDealerActivity.
     */
    private UNOMAS unomas;
    private FragmentManager fm;
    /**
     * host is joined to "pedidos/" with no separator, so any trailing slash must come from the
     * resource value. s3 is the base for image URLs under "/avatars/" and "/photos/".
     */
    private String host, s3;

    /**
     * Rebuilt on each fillData call over the order's detail list.
     */
    private CustomListAdapter adapterNormal;

    @BindView(R.id.fecha) TextView _fecha;
    @BindView(R.id.estado) TextView _estado;
    @BindView(R.id.observacion) TextView _observacion;
    @BindView(R.id.delivery) TextView _delivery;
    @BindView(R.id.payment) TextView _payment;
    @BindView(R.id.total_pagar) TextView _total_pagar;
    @BindView(R.id.asignar_btn) Button _asignar_btn;
    /**
     * Hidden in onCreate and made visible only by fillData, so the bottom controls never show for
     * an order that failed to load.
     */
    @BindView(R.id.bottom_wrapper) RelativeLayout _bottom_wrapper;
    @BindView(R.id.fecha_envio) TextView _fecha_envio;
    @BindView(R.id.fecha_envio_wrapper) RelativeLayout _fecha_envio_wrapper;
    @BindView(R.id.fecha_entrega) TextView _fecha_entrega;
    @BindView(R.id.fecha_entrega_wrapper) RelativeLayout _fecha_entrega_wrapper;
    @BindView(R.id.total_pagar_txt) TextView _total_pagar_txt;
    @BindView(R.id.fecha_txt) TextView _fecha_txt;

    private ListView list_pedidos;

    /**
     * Only used to carry the session's auth token into the request parameters built by loadOrder.
     */
    private User usuario = new User();
    SessionManager session;

    /**
     * Stays null until a response with status "OK" parses fully. The button handler, the list
     * adapter's price and click code, and showShippingAddress all read it.
     */
    private Pedido currentOrder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_order);
        // Binding must follow setContentView because ButterKnife looks the annotated views up in
        // the inflated layout.
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();
        // Exposes this instance to other code through the application object. onDestroy clears it
        // again.
        unomas.deliveryOrderActivity = this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here and sent later as the "token" POST parameter.
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        fm = getSupportFragmentManager();

        list_pedidos = (ListView)findViewById(R.id.list_pedidos);

        // Without an order_id extra, the activity closes and loads nothing.
        if(!getIntent().hasExtra("order_id")) {
            // finish() does not stop onCreate from running to the end, so the return is what keeps
            // the button setup and loadOrder from running.
            finish();
            return;
        }

        // Clicks do nothing while no order has loaded. The order reaches AssignDealerActivity
        // through the application's currentOrder field, not through intent extras.
        _asignar_btn.setOnClickListener(view -> {
            if (currentOrder != null) {
                unomas.currentOrder = currentOrder;
                startActivity(new Intent(getApplicationContext(), AssignDealerActivity.class));
            }
        });

        _bottom_wrapper.setVisibility(View.GONE);

        // The extra is known to exist here because of the hasExtra check above.
        String oder_id = getIntent().getStringExtra("order_id");
        loadOrder(oder_id);
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points at this instance, so destroying an older
        // instance does not unregister a newer one that replaced it.
        if (unomas.deliveryOrderActivity == this) unomas.deliveryOrderActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's home/up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the action bar title with a custom layout that holds a title, a subtitle and an
     * optional round logo. logo must be non-null because equals is called on it. An empty logo
     * sets the action bar icon instead of loading an image.
     */
    public void setToolbar(String title, String subtitle, String logo) {

        final ActionBar actionBar = getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);

        TextView mTitle = (TextView) view.findViewById(R.id.toolbar_title);
        mTitle.setText(title);

        TextView mSubTitle = (TextView) view.findViewById(R.id.toolbar_subtitle);
        mSubTitle.setText(subtitle);

        ImageView mStatus = (ImageView) view.findViewById(R.id.status);
        // The layout's status icon is hidden on this screen.
        mStatus.setVisibility(View.GONE);

        // Turning off the default title and enabling the custom view lets the inflated layout take
        // the title's place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        if(!logo.equals("")) {
            CircularImageView imgView = (CircularImageView) view.findViewById(R.id.toolbar_logo);
            // Loads s3 + "/avatars/" + logo with a placeholder during the load and a fallback
            // drawable on error. RGB_565 uses two bytes per pixel and drops alpha, and
            // fit().centerCrop() scales the bitmap to the view's measured size.
            Picasso.get()
                    .load(this.s3 + "/avatars/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(imgView);
        }else{
            actionBar.setIcon(R.drawable.ic_blur_on_white_48dp);
        }

        actionBar.setCustomView(view);
    }

    /**
     * Sends one POST for the order and builds the whole Pedido graph on success. On a non-OK
     * status, a parse error or a network error, it only shows a toast, and currentOrder and the
     * view stay unchanged.
     */
    private void loadOrder(String order_id){
        String url = host + "pedidos/" + order_id;
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // Volley delivers the response on the main thread, which is why this callback can update
        // views directly through fillData.
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {

                // Flattens the top-level object into a string map. Android's getString coerces
                // values, so nested objects become their JSON text, reparsed later, and JSON null
                // becomes the text "null". The same pattern repeats at every level below.
                JSONObject jsonResponse = new JSONObject(response);
                Iterator<String> iter = jsonResponse.keys();
                Map<String, String> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jsonResponse.getString(key));
                }

                // Any status other than "OK", including a missing one, goes to the else branch and
                // toasts the response's "error" value.
                if("OK".equals(map.get("status"))){

                    // The map holds the order as JSON text, so it is parsed again to reach its
                    // fields.
                    JSONObject jsonPedido = new JSONObject(map.get("pedido"));
                    Iterator<String> iterPedido = jsonPedido.keys();
                    Map<String, String> mapPedido = new HashMap<>();

                    while (iterPedido.hasNext()) {
                        String key = iterPedido.next();
                        mapPedido.put(key, jsonPedido.getString(key));
                    }

                    Pedido pedido = new Pedido();

                    pedido.setId(mapPedido.get("id"));
                    pedido.setCode(mapPedido.get("code"));
                    pedido.setImage(mapPedido.get("image"));
                    pedido.setDescription(mapPedido.get("description"));
                    // isNull is checked on the JSON object rather than the map because the map
                    // would hold the text "null". For "observacion": null the field becomes "",
                    // which makes fillData hide the observation view.
                    pedido.setObservacion(jsonPedido.isNull("observacion") ? "" : mapPedido.get("observacion"));
                    pedido.setFecha(mapPedido.get("fecha"));
                    pedido.setDelivery(mapPedido.get("delivery"));
                    pedido.setDeliveryStatus(mapPedido.get("delivery_status"));
                    pedido.setPayment(mapPedido.get("payment"));
                    pedido.setMotivo(mapPedido.get("motivo"));
                    pedido.setEstado(mapPedido.get("estado"));
                    pedido.setShippedBy(mapPedido.get("shipped_by"));
                    pedido.setSendedAt(mapPedido.get("sended_at"));
                    pedido.setDeliveredAt(mapPedido.get("delivered_at"));
                    pedido.setCreated(mapPedido.get("created"));
                    pedido.setHash(mapPedido.get("transaction_id"));
                    pedido.setImporteTotal(Double.parseDouble(mapPedido.get("importeTotal")));
                    pedido.setMoneda(mapPedido.get("moneda"));

                    // The location array stores longitude at index 0 and latitude at index 1. For
                    // example, [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                    JSONArray jsonLatLng = new JSONArray(mapPedido.get("location"));
                    double lat = jsonLatLng.getDouble(1);
                    double lng = jsonLatLng.getDouble(0);

                    pedido.setLat(lat);
                    pedido.setLng(lng);

                    // The employee is optional and is skipped when the key is absent or JSON null.
                    // fillData's button state depends on whether it was set.
                    if(mapPedido.get("employee") != null && !mapPedido.get("employee").equals("null")){
                        JSONObject jsonEmployee = new JSONObject(mapPedido.get("employee"));
                        Iterator<String> iterEmployee = jsonEmployee.keys();
                        Map<String, String> mapEmployee = new HashMap<>();

                        while (iterEmployee.hasNext()) {
                            String key = iterEmployee.next();
                            mapEmployee.put(key, jsonEmployee.getString(key));
                        }

                        User employee = new User();
                        employee.setId(mapEmployee.get("id"));
                        employee.setFirstName(mapEmployee.get("first_name"));
                        employee.setLastName(mapEmployee.get("last_name"));

                        pedido.setEmployee(employee);
                    }

                    // The shipping address is optional. Only the province and city names are kept,
                    // not their ids, which is all showShippingAddress displays.
                    if(mapPedido.get("shipping_address") != null && !mapPedido.get("shipping_address").equals("null")){
                        JSONObject jsonShippingAddress = new JSONObject(mapPedido.get("shipping_address"));
                        Iterator<String> iterShippingAddress = jsonShippingAddress.keys();
                        Map<String, String> mapShippingAddress = new HashMap<>();

                        while (iterShippingAddress.hasNext()) {
                            String key = iterShippingAddress.next();
                            mapShippingAddress.put(key, jsonShippingAddress.getString(key));
                        }

                        ShippingAddress shippingAddress = new ShippingAddress();
                        shippingAddress.setId(mapShippingAddress.get("id"));

                        Province province = new Province();
                        province.setName(mapShippingAddress.get("province"));
                        shippingAddress.setProvince(province);

                        City city = new City();
                        city.setName(mapShippingAddress.get("city"));
                        shippingAddress.setCity(city);

                        shippingAddress.setAddress(mapShippingAddress.get("address"));
                        shippingAddress.setAddress2(mapShippingAddress.get("address2"));
                        shippingAddress.setPostalCode(mapShippingAddress.get("postal_code"));

                        pedido.setShippingAddress(shippingAddress);
                    }

                    //Armo el objeto Business
                    JSONObject jsonBusiness = new JSONObject(mapPedido.get("business"));
                    // Unlike employee and shipping_address, the business has no null guard. Its id
                    // is later passed as biz_id to the item popup.
                    Iterator<String> iterBusiness = jsonBusiness.keys();
                    Map<String, String> mapBusiness = new HashMap<>();

                    while (iterBusiness.hasNext()) {
                        String key = iterBusiness.next();
                        mapBusiness.put(key, jsonBusiness.getString(key));
                    }

                    Business business = new Business();
                    business.setId(mapBusiness.get("id"));
                    business.setName(mapBusiness.get("name"));
                    business.setLogo(mapBusiness.get("logo"));
                    business.setAccount(mapBusiness.get("account"));
                    business.setActivity(mapBusiness.get("activity"));
                    business.setLat(Double.parseDouble(mapBusiness.get("lat")));
                    business.setLng(Double.parseDouble(mapBusiness.get("lng")));

                    pedido.setBusiness(business);

                    // The delivery business is optional and keeps only its id and name.
                    if(mapPedido.get("delivery_biz") != null && !mapPedido.get("delivery_biz").equals("null")){
                        JSONObject jsonDeliveryBiz = new JSONObject(mapPedido.get("delivery_biz"));
                        Iterator<String> iterDeliveryBiz = jsonDeliveryBiz.keys();
                        Map<String, String> mapDeliveryBiz = new HashMap<>();

                        while (iterDeliveryBiz.hasNext()) {
                            String key = iterDeliveryBiz.next();
                            mapDeliveryBiz.put(key, jsonDeliveryBiz.getString(key));
                        }

                        Business deliveryBiz = new Business();
                        deliveryBiz.setId(mapDeliveryBiz.get("id"));
                        deliveryBiz.setName(mapDeliveryBiz.get("name"));

                        pedido.setDeliveryBusiness(deliveryBiz);
                    }

                    //Armo el ArrayList de Detalles
                    ArrayList<PedidoDetalle> detalles = new ArrayList<>();
                    // fillData reads element 0 of this list, so an order is expected to carry at
                    // least one detail.
                    JSONArray jsonDetalles = new JSONArray(mapPedido.get("detalles"));

                    for(int i = 0; i < jsonDetalles.length(); i++){
                        JSONObject jsonDetalle = jsonDetalles.getJSONObject(i);
                        //Parseo el objeto Json en un HashMap para facilitar el armado del objeto PedidoDetalle.
                        Iterator<String> iterDetalle = jsonDetalle.keys();
                        Map<String, String> mapDetalle = new HashMap<>();

                        while (iterDetalle.hasNext()){
                            String key = iterDetalle.next();
                            mapDetalle.put(key, jsonDetalle.getString(key));
                        }

                        PedidoDetalle detalle = new PedidoDetalle();

                        // Quantity is parsed as an int and the three amounts as doubles. The
                        // adapter later hides amounts that are zero or negative.
                        detalle.setCantidad(Integer.parseInt(mapDetalle.get("cantidad")));
                        detalle.setPrecioUnitario(Double.parseDouble(mapDetalle.get("precio_unitario")));
                        detalle.setDescuento(Double.parseDouble(mapDetalle.get("descuento")));
                        detalle.setPrecioTotal(Double.parseDouble(mapDetalle.get("precio_total")));

                        // Each detail's item arrives as JSON text in the flattened map and is
                        // parsed again.
                        JSONObject jsonItem = new JSONObject(mapDetalle.get("item"));
                        Iterator<String> iterItem = jsonItem.keys();
                        Map<String, String> mapItem = new HashMap<>();

                        while (iterItem.hasNext()){
                            String key = iterItem.next();
                            mapItem.put(key, jsonItem.getString(key));
                        }

                        Item item = new Item();
                        item.setId(mapItem.get("id"));
                        item.setName(mapItem.get("name"));
                        item.setCode(mapItem.get("code"));
                        item.setDescription(mapItem.get("description"));
                        item.setPrecioVenta(Double.parseDouble(mapItem.get("precio_venta")));
                        item.setPdf(mapItem.get("pdf"));
                        item.setProductType(mapItem.get("product_type"));

                        AssetCategory category = new AssetCategory();
                        category.setName(mapItem.get("category_name"));
                        item.setCategory(category);

                        // Each image element is read with getString and then parsed. This accepts
                        // both an embedded object, which is coerced to its text, and a string that
                        // contains an object.
                        JSONArray jsonImages = new JSONArray(mapItem.get("images"));
                        List<Image> images = new ArrayList<>();

                        for(int j = 0; j < jsonImages.length(); j++){
                            JSONObject jsonImage = new JSONObject(jsonImages.getString(j));
                            Iterator<String> iterImage = jsonImage.keys();
                            Map<String, String> mapImage = new HashMap<>();

                            while (iterImage.hasNext()){
                                String key = iterImage.next();
                                mapImage.put(key, jsonImage.getString(key));
                            }

                            Image image = new Image();
                            // The image's "id" is stored through setPub_id. Only the filename is
                            // used later, to build the photo URL.
                            image.setPub_id(mapImage.get("id"));
                            image.setFilename(mapImage.get("filename"));

                            images.add(image);
                        }

                        item.setImages(images);

                        detalle.setItem(item);
                        detalles.add(detalle);
                    }

                    pedido.setDetalles(detalles);

                    //Armo el objeto Usuario
                    JSONObject jsonUser = new JSONObject(mapPedido.get("user"));
                    Iterator<String> iterUser = jsonUser.keys();
                    Map<String, String> mapUser = new HashMap<>();

                    while (iterUser.hasNext()) {
                        String key = iterUser.next();
                        mapUser.put(key, jsonUser.getString(key));
                    }

                    User user = new User();
                    user.setId(mapUser.get("id"));
                    user.setFirstName(mapUser.get("first_name"));
                    user.setLastName(mapUser.get("last_name"));
                    user.setEmail(mapUser.get("email"));

                    //Armo el objeto Perfil y se lo asigno al Usuario
                    JSONObject jsonProfile = new JSONObject(mapUser.get("profile"));
                    Iterator<String> iterProfile = jsonProfile.keys();
                    Map<String, String> mapProfile = new HashMap<>();

                    while (iterProfile.hasNext()) {
                        String key = iterProfile.next();
                        mapProfile.put(key, jsonProfile.getString(key));
                    }

                    Profile profile = new Profile();
                    profile.setAvatar(mapProfile.get("avatar"));
                    profile.setGender(mapProfile.get("gender"));
                    profile.setPhone(mapProfile.get("phone"));
                    profile.setAddress(mapProfile.get("address"));

                    //Armo el objeto City y se lo asigno al Perfil
                    JSONObject jsonCity = new JSONObject(mapProfile.get("city"));
                    Iterator<String> iterCity = jsonCity.keys();
                    Map<String, String> mapCity = new HashMap<>();

                    while (iterCity.hasNext()) {
                        String key = iterCity.next();
                        mapCity.put(key, jsonCity.getString(key));
                    }

                    City city = new City();
                    city.setId(mapCity.get("id"));
                    city.setName(mapCity.get("name"));

                    profile.setCity(city);

                    //Le asigno el Perfil al Usuario y se lo asigno al Pedido.
                    user.setProfile(profile);

                    pedido.setUser(user);

                    // Assigned before fillData because fillData reads currentOrder.getEstado(),
                    // and the adapter it installs reads the currency and business from
                    // currentOrder.
                    currentOrder = pedido;

                    fillData(pedido);

                }else{
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            }catch (JSONException e){
                // A malformed response shows the same connection error message as a network
                // failure.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            // Called for network errors, timeouts and HTTP error responses alike.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Keeps the default timeout with zero retries and a 0 backoff multiplier, so the POST is
        // sent exactly once even if it times out.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));

        queue.add(sr);
    }

    /**
     * Fills every view from the parsed order. It assumes a non-null user, profile, observation,
     * delivery, payment, estado and delivery status, and at least one detail.
     */
    private void fillData(Pedido pedido){
        //Aqui lleno la data necesaria
        _bottom_wrapper.setVisibility(View.VISIBLE);

        User user = pedido.getUser();
        String subTitle = getResources().getString(R.string.pedido) + " #" + pedido.getCode();
        // The title is the customer's full name and the subtitle is the order label plus "#" and
        // the code. The customer's avatar filename goes in as the toolbar logo.
        setToolbar(user.getFullname(), subTitle, user.getProfile().getAvatar());

        // An empty observation hides its view. The click listener below is still set, but a hidden
        // view receives no clicks.
        if(!pedido.getObservacion().equals("")){
            _observacion.setText(pedido.getObservacion());
        }else{
            _observacion.setVisibility(View.GONE);
        }

        _observacion.setOnClickListener(view -> showObsBox(pedido.getObservacion()));

        // Only "HOME" counts as home delivery, and the address becomes a tappable,
        // primary-coloured link only when one was parsed. Every other value shows the in-store
        // text.
        if(pedido.getDelivery().equals("HOME")){
            _delivery.setText(getResources().getString(R.string.a_domicilio));
            //Seteo el onClick del _delivery para mostrar la dirección de envío
            if(pedido.getShippingAddress() != null) {
                _delivery.setTextColor(getResources().getColor(R.color.primary));
                _delivery.setOnClickListener(view -> showShippingAddress());
            }
        }else{
            _delivery.setText(getResources().getString(R.string.en_local));
        }

        // Only the first detail's item decides the date label. For a "SERVICIO" item, the date
        // shown is the order's fecha, and the category name is matched against three spellings for
        // rooms and three for vehicles.
        if(pedido.getDetalles().get(0).getItem().getProductType().equals("SERVICIO")){

            _fecha.setText(pedido.getFecha());

            if(pedido.getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") ||
                    pedido.getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") ||
                        pedido.getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")){

                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));

            }else if(pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") ||
                pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") ||
                    pedido.getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")){

                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));

            }else{

                // Any other service uses the meeting date label for home delivery and the pickup
                // date label otherwise.
                if(pedido.getDelivery().equals("HOME")){
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                }else{
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }

            }

        }else{
            // Non-service orders show the creation timestamp under the order date label.
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            _fecha.setText(pedido.getCreated());
        }

        if(pedido.getImporteTotal() > 0){
            // BigDecimal.valueOf(double) takes the double's decimal text before rounding HALF_UP to
            // two places. For example, 12.5 becomes "12.50" and then "12.50 USD". A total of zero or
            // less hides both the label and the amount.
            _total_pagar.setText(BigDecimal.valueOf(pedido.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + pedido.getMoneda());
        }else{
            _total_pagar_txt.setVisibility(View.GONE);
            _total_pagar.setVisibility(View.GONE);
        }

        // An empty payment leaves the layout's default text. "wallet" shows the wallet text, and
        // any other non-empty value shows the cash on delivery text.
        if(!pedido.getPayment().equals("")){
            if(pedido.getPayment().equals("wallet")){
                _payment.setText(getResources().getString(R.string.from_wallet));
            }else{
                _payment.setText(getResources().getString(R.string.contraentrega));
            }
        }

        //Aqui oculto el boton Asignar, dependiendo del estatus del pedido
        if(pedido.getEstado().equals("ANULADO")){

            // estado is checked before delivery status, so a cancelled order hides the button
            // whatever its delivery status.
            _asignar_btn.setVisibility(View.GONE);

        }else if(pedido.getDeliveryStatus().equals("ENVIADO")) {

            // A sent order with no employee keeps the button enabled with its layout text, so it
            // can still open the assign screen.
            if(pedido.getEmployee() != null)
                enviado();

        }else if(pedido.getDeliveryStatus().equals("ENTREGADO")){

            entregado();

        }else{

            if(pedido.getEmployee() != null)
                asignado();

        }

        // The raw estado value from the server is shown as is.
        _estado.setText(currentOrder.getEstado());

        // Both date rows are hidden first and then re-shown by status. "ENVIADO" shows the sent
        // date, "ENTREGADO" shows both the sent and delivered dates, and any other status shows
        // neither.
        _fecha_envio_wrapper.setVisibility(View.GONE);
        _fecha_entrega_wrapper.setVisibility(View.GONE);

        if(pedido.getDeliveryStatus().equals("ENVIADO")) {

            _fecha_envio_wrapper.setVisibility(View.VISIBLE);
            _fecha_envio.setText(pedido.getSendedAt());

        }else if(pedido.getDeliveryStatus().equals("ENTREGADO")){

            _fecha_envio_wrapper.setVisibility(View.VISIBLE);
            _fecha_envio.setText(pedido.getSendedAt());

            _fecha_entrega_wrapper.setVisibility(View.VISIBLE);
            _fecha_entrega.setText(pedido.getDeliveredAt());
        }

        // The adapter holds the order's own detail list, not a copy.
        adapterNormal = new CustomListAdapter(getApplicationContext(), pedido.getDetalles());
        list_pedidos.setAdapter(adapterNormal);
    }

    /**
     * asignado, enviado and entregado differ only in their label. Each disables the button and
     * greys it. The first two are public, so code holding this instance can call them, while
     * entregado is private.
     */
    public void asignado(){

        _asignar_btn.setEnabled(false);
        _asignar_btn.setText(getResources().getString(R.string.assigned));
        _asignar_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));

    }

    public void enviado(){

        _asignar_btn.setEnabled(false);
        _asignar_btn.setText(getResources().getString(R.string.sended));
        _asignar_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));

    }

    private void entregado(){

        _asignar_btn.setEnabled(false);
        _asignar_btn.setText(getResources().getString(R.string.delivered));
        _asignar_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));

    }

    /**
     * Adapts the order's detail list to rows of the list_pedidos layout, caching each row's views
     * in a ViewHolder kept in the row's tag.
     */
    private class CustomListAdapter extends BaseAdapter
    {
        private ArrayList<PedidoDetalle> listData;

        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<PedidoDetalle> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            // Row ids are just positions. The list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // Inflates a row only when there is no recycled view to reuse, and stores the holder
            // in the tag so later binds skip findViewById.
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

            }else{

                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows show different details, so the holder's detail is replaced on each
            // bind. The click listener reads it back through the tag to get the row's current
            // detail.
            holder.detalle = listData.get(position);

            holder.name.setText(listData.get(position).getItem().getName());
            holder.description.setText(listData.get(position).getItem().getDescription());

            // Amounts of zero or less are hidden, and VISIBLE is set again because a recycled row
            // may have been hidden. For example, a unit price of 3.456 is shown as "3.46" followed
            // by the order's currency.
            if(listData.get(position).getPrecioUnitario() > 0){
                holder.precio_unitario.setVisibility(View.VISIBLE);
                holder.precio_unitario.setText(BigDecimal.valueOf(listData.get(position).getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());
            }else{
                holder.precio_unitario.setVisibility(View.GONE);
            }

            if(listData.get(position).getPrecioTotal() > 0){
                holder.precio_total.setVisibility(View.VISIBLE);
                holder.precio_total.setText(BigDecimal.valueOf(listData.get(position).getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());
            }else{
                holder.precio_total.setVisibility(View.GONE);
            }

            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the item's first image is shown, loaded from s3 + "/photos/" + filename.
            // Picasso ties each load to its ImageView, so binding a recycled row replaces the
            // earlier request.
            if(listData.get(position).getItem().getImages().size() > 0){
                String photo_url = s3 + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get()
                        .load(photo_url)
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_account_circle_black_36dp)
                        .into(holder.image);
            }else{
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            // The listener is reattached on every bind, but it reads the detail from the view's
            // tag at click time.
            convertView.setOnClickListener(v -> {

                ViewHolder holderPadre = (ViewHolder) v.getTag();

                // The item id is parsed as an int, and only positive ids open the preview. An id
                // of "0" does nothing on click.
                if(Integer.parseInt(holderPadre.detalle.getItem().getId()) > 0){
                    //Lanzo la vista preliminar del producto en un popup
                    ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString("id", holderPadre.detalle.getItem().getId());
                    // The business id comes from currentOrder, which is set before this adapter is
                    // created.
                    itemBundle.putString("biz_id", currentOrder.getBusiness().getId());
                    itemBundle.putBoolean("show_loc", true);
                    itemBundle.putBoolean("show_btn", false);
                    itemPopupFragment.setArguments(itemBundle);
                    // Shown through the activity's fragment manager under the tag "item_popup".
                    itemPopupFragment.show(fm, "item_popup");
                }

            });

            return convertView;
        }

        /**
         * Holds one row's views and the detail it currently displays.
         */
        class ViewHolder {

            RoundedImageView image;
            TextView name, description, precio_unitario, precio_total, cantidad;
            PedidoDetalle detalle;

        }
    }

    /**
     * Shows the full observation text in a light-themed dialog with only a close button.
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
     * Only reachable from the delivery label's listener, which fillData attaches only when a
     * shipping address exists, so getShippingAddress() is non-null here.
     */
    private void showShippingAddress(){
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address, true)
                .negativeText(R.string.close)
                .build();

        ((TextView) dialog.findViewById(R.id.province)).setText(currentOrder.getShippingAddress().getProvince().getName());
        ((TextView) dialog.findViewById(R.id.city)).setText(currentOrder.getShippingAddress().getCity().getName());
        ((TextView) dialog.findViewById(R.id.address)).setText(currentOrder.getShippingAddress().getAddress() + ", " +
                currentOrder.getShippingAddress().getAddress2());
        ((TextView) dialog.findViewById(R.id.postal_code)).setText(currentOrder.getShippingAddress().getPostalCode());
        ((TextView) dialog.findViewById(R.id.latitud)).setText(String.valueOf(currentOrder.getLat()));
        ((TextView) dialog.findViewById(R.id.longitud)).setText(String.valueOf(currentOrder.getLng()));

        // The fields are filled after build() and before show(), since findViewById on the dialog
        // needs the custom view in place. Address and address2 are joined with ", ", and the
        // coordinates come from the order's location, not from the shipping address.
        dialog.show();
    }

}

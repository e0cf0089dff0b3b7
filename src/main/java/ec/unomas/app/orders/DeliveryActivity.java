/*
 * Shows one order in detail. It reads an order id from the launching intent and POSTs the stored
 * session token to the orders endpoint. It then turns the nested JSON reply into a Pedido with its
 * business, its customer, an optional employee and address, and its item lines, and fills the
 * views from it. Each JSON level is flattened into a string map with getString, and nested objects
 * are parsed again from that text. fillData runs only after a full parse sets currentOrder; it
 * wires the tracking button and the QR and address dialogs, and the inner adapter draws the item
 * lines and opens an item popup on tap.
 */
package ec.unomas.app.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.WriterException;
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

public class DeliveryActivity extends AppCompatActivity {

    private FragmentManager fragmentManager;
    /**
     * Stays null until loadOrder's reply parses with status OK; fillData, both dialogs and the row
     * click handler dereference it, so they may only run after that point.
     */
    private Pedido currentOrder = null;
    /**
     * Carries only the auth token and client identification copied from the session; the token is
     * what getParams sends with the order request.
     */
    private User usuario = new User();
    /**
     * Holds the dialog from the most recent showProgress call.
     */
    private ProgressDialog progressDialog;
    /**
     * Base for image URLs: business logos are loaded under "/companies/" and item photos under
     * "/photos/".
     */
    private String storageUrl;
    /**
     * Prefix of the order endpoint; loadOrder appends "pedidos/" and the id to it by plain
     * concatenation, so any path separator must already be at its end.
     */
    private String host;
    SessionManager session;

    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.tracking_order_btn) Button _tracking_order_btn;
    @BindView(R.id.delivery) TextView _delivery;
    @BindView(R.id.observacion) TextView _observacion;
    @BindView(R.id.estado) TextView _estado;
    @BindView(R.id.fecha) TextView _fecha;
    @BindView(R.id.fecha_txt) TextView _fecha_txt;
    @BindView(R.id.nota) TextView _nota;
    @BindView(R.id.payment) TextView _payment;
    @BindView(R.id.total_pagar) TextView _total_pagar;
    @BindView(R.id.total_pagar_txt) TextView _total_pagar_txt;
    @BindView(R.id.fecha_envio) TextView _fecha_envio;
    @BindView(R.id.fecha_envio_wrapper) RelativeLayout _fecha_envio_wrapper;
    @BindView(R.id.fecha_entrega) TextView _fecha_entrega;
    @BindView(R.id.fecha_entrega_wrapper) RelativeLayout _fecha_entrega_wrapper;
    @BindView(R.id.bottom_wrapper) RelativeLayout _bottom_wrapper;
    @BindView(R.id.payment_wrapper) RelativeLayout _payment_wrapper;
    @BindView(R.id.qr_btn) FloatingActionButton _qr_btn;

    /**
     * Looked up by id rather than bound; fillData gives it a new adapter each time it runs.
     */
    private ListView list_pedidos;
    private CustomListAdapter adapterNormal;
    /**
     * Application object, used here as a shared holder to hand the current order to the tracking
     * screen.
     */
    private UNOMAS unomas;

    /**
     * Prepares the session user, base URLs and views, then starts the order download; the bottom
     * section stays hidden until a reply has been parsed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);
        // Must come after setContentView, because binding looks up the annotated views in the
        // layout that call installs.
        ButterKnife.bind(this);
        unomas = (UNOMAS)getApplication();

        // Token
        session = new SessionManager(getApplicationContext());
        // A missing "auth_token" or "identification" key gives null from the map, and that null is
        // passed on unchanged.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getClient().setIdentification(user.get("identification"));

        // Both base URLs come from string resources, so they are fixed for the app's configuration
        // rather than taken from the server.
        this.storageUrl = getString(R.string.s3);
        this.host = getString(R.string.api_url);
        // Kept for the row click handler, which shows ItemPopupFragment through this manager.
        fragmentManager = getSupportFragmentManager();

        list_pedidos = (ListView) findViewById(R.id.list_pedidos);

        // finish only schedules the activity to close; the method goes on running past this check.
        if (!getIntent().hasExtra("order_id")) {
            this.finish();
        }

        // Se oculta el layout inferior hasta cargar los datos
        _bottom_wrapper.setVisibility(View.GONE);

        // Obtener Items
        loadOrder(getIntent().getStringExtra("order_id"));
    }

    /**
     * The home (up) arrow simply closes this screen; every other menu item gets the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends one POST for the order. On a reply whose status is OK it builds currentOrder level by
     * level and calls fillData. Any other status shows the server's "error" text, and a JSON error
     * or a network failure shows the generic connection message. For id "42" the URL is host
     * followed by "pedidos/42".
     */
    private void loadOrder(final String id) {
        String url = this.host+"pedidos/"+id;

        Log.e("URL", url);

        // Request a string response from the provided URL.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // Volley delivers both listeners on the main thread, so they can update views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);

                    // Each JSON level is flattened into a string map. getString turns nested
                    // objects and arrays into their JSON text, which later steps parse again with
                    // new JSONObject or new JSONArray. Numbers become their text too, e.g. 12.5
                    // becomes "12.5".
                    Iterator<?> keys = json.keys();
                    // The HashMap keeps no key order; everything below looks fields up by name
                    // only.
                    Map<String, String> map = new HashMap<String, String>();

                    while( keys.hasNext()) {
                        String key = (String)keys.next();
                        String value = json.getString(key);
                        map.put(key, value);
                    }

                    // A missing "status" key is handled as a failure.
                    if ("OK".equals(map.get("status"))) {

                        // Order
                        json = new JSONObject(map.get("pedido"));

                        // The outer map is replaced by the order's own fields, so "status" and
                        // "error" can no longer be read after this.
                        keys = json.keys();
                        map = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            map.put(key, value);
                        }

                        currentOrder = new Pedido();
                        // Kept to tell a JSON null, which getString flattened to "null", from an object.
                        JSONObject pedidoJson = json;

                        // Order Data
                        currentOrder.setId(map.get("id"));
                        currentOrder.setCode(map.get("code"));
                        currentOrder.setImage(map.get("image"));
                        currentOrder.setDescription(map.get("description"));
                        currentOrder.setObservacion(pedidoJson.isNull("observacion") ? "" : map.get("observacion"));
                        currentOrder.setFecha(map.get("fecha"));
                        currentOrder.setDelivery(map.get("delivery"));
                        currentOrder.setDeliveryStatus(map.get("delivery_status"));
                        currentOrder.setEstado(map.get("estado"));
                        currentOrder.setPayment(map.get("payment"));
                        currentOrder.setShippedBy(map.get("shipped_by"));
                        currentOrder.setSendedAt(map.get("sended_at"));
                        currentOrder.setDeliveredAt(map.get("delivered_at"));
                        currentOrder.setCreated(map.get("created"));
                        currentOrder.setHash(map.get("transaction_id"));
                        // importeTotal has to be numeric text; a JSON 12.5 arrives as "12.5" and
                        // parses to 12.5.
                        currentOrder.setImporteTotal(Double.parseDouble(map.get("importeTotal")));

                        // Location
                        JSONArray locArray = new JSONArray(map.get("location"));
                        // The server sends location as [lng, lat], so index 1 is latitude and
                        // index 0 longitude; getDouble also reads a whole number.
                        double lat = locArray.getDouble(1);
                        double lng = locArray.getDouble(0);
                        currentOrder.setLat(lat);
                        currentOrder.setLng(lng);

                        // Employee
                        if (!pedidoJson.isNull("employee")) {
                            // The employee is optional. isNull is true both for a JSON null and
                            // for a missing key, so either case leaves the order without an
                            // employee.
                            json = new JSONObject(map.get("employee"));

                            keys = json.keys();
                            Map<String, String> employeeMap = new HashMap<String, String>();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.getString(key);
                                employeeMap.put(key, value);
                            }

                            // Only the employee's id, first and last name, avatar and gender are
                            // kept.
                            User orderUser = new User();
                            orderUser.setId(employeeMap.get("id"));
                            orderUser.setFirstName(employeeMap.get("first_name"));
                            orderUser.setLastName(employeeMap.get("last_name"));

                            Profile profile = new Profile();
                            profile.setAvatar(employeeMap.get("avatar"));
                            profile.setGender(employeeMap.get("gender"));
                            orderUser.setProfile(profile);

                            currentOrder.setEmployee(orderUser);
                        }

                        // Shipping Address
                        if (!pedidoJson.isNull("shipping_address")) {
                            // The shipping address is optional on the same isNull test; without
                            // it, fillData leaves the delivery text plain and unclickable.
                            json = new JSONObject(map.get("shipping_address"));

                            keys = json.keys();
                            Map<String, String> addressMap = new HashMap<String, String>();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.getString(key);
                                addressMap.put(key, value);
                            }

                            ShippingAddress sa = new ShippingAddress();
                            sa.setId(addressMap.get("id"));

                            // Province and city arrive as plain names and are wrapped in model
                            // objects with only the name set.
                            Province pr = new Province();
                            pr.setName(addressMap.get("province"));
                            sa.setProvince(pr);

                            City ct = new City();
                            ct.setName(addressMap.get("city"));
                            sa.setCity(ct);

                            sa.setAddress(addressMap.get("address"));
                            sa.setAddress2(addressMap.get("address2"));
                            sa.setPostalCode(addressMap.get("postal_code"));

                            currentOrder.setShippingAddress(sa);
                        }

                        // Business
                        json = new JSONObject(map.get("business"));

                        // Unlike employee and address, business has no isNull check, so the reply
                        // must contain it as an object.
                        keys = json.keys();
                        Map<String, String> businessMap = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            businessMap.put(key, value);
                        }

                        Business business = new Business();
                        business.setId(businessMap.get("id"));
                        business.setName(businessMap.get("name"));
                        business.setAccount(businessMap.get("account"));
                        business.setLogo(businessMap.get("logo"));
                        business.setActivity(businessMap.get("activity"));
                        // Business coordinates must be numeric text, as with importeTotal.
                        business.setLat(Double.parseDouble(businessMap.get("lat")));
                        business.setLng(Double.parseDouble(businessMap.get("lng")));

                        currentOrder.setBusiness(business);

                        // Detalles
                        ArrayList<PedidoDetalle> detalles = new ArrayList<PedidoDetalle>();

                        // Each element of detalles is one order line. fillData reads the first
                        // line, so an order is expected to carry at least one.
                        JSONArray detalleArray = new JSONArray(map.get("detalles"));

                        for (int i = 0; i < detalleArray.length(); i++) {
                            // Elements are read with getJSONObject here, while the nested item and
                            // images below go through getString and are parsed again; both routes
                            // give the same fields.
                            json = detalleArray.getJSONObject(i);

                            keys = json.keys();
                            Map<String, String> map2 = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.getString(key);
                                map2.put(key, value);
                            }

                            PedidoDetalle pedidoDetalle = new PedidoDetalle();
                            // cantidad goes through Integer.parseInt, so it must be whole-number
                            // text such as "3"; "3.0" would not parse.
                            pedidoDetalle.setCantidad(Integer.parseInt(map2.get("cantidad")));
                            pedidoDetalle.setPrecioUnitario(Double.parseDouble(map2.get("precio_unitario")));
                            pedidoDetalle.setDescuento(Double.parseDouble(map2.get("descuento")));
                            pedidoDetalle.setPrecioTotal(Double.parseDouble(map2.get("precio_total")));

                            // map2 is reused for the nested item only after the line's numeric
                            // fields have been read from it.
                            json = new JSONObject(map2.get("item"));

                            keys = json.keys();
                            map2 = new HashMap<String, String>();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.getString(key);
                                map2.put(key, value);
                            }

                            Item item = new Item();
                            item.setId(map2.get("id"));
                            item.setName(map2.get("name"));
                            item.setCode(map2.get("code"));
                            item.setDescription(map2.get("description"));
                            item.setPrecioVenta(Double.parseDouble(map2.get("precio_venta")));
                            item.setPdf(map2.get("pdf"));
                            item.setProductType(map2.get("product_type"));

                            AssetCategory category = new AssetCategory();
                            category.setName(map2.get("category_name"));
                            item.setCategory(category);

                            // Holds the item's pictures; the adapter shows only the first one.
                            JSONArray imageArray = new JSONArray(map2.get("images"));

                            List<Image> images = new ArrayList<>();

                            for (int j = 0; j < imageArray.length(); j++) {
                                // Each image element is taken as text and parsed again, so it has
                                // to be a JSON object.
                                json = new JSONObject(imageArray.getString(j));

                                keys = json.keys();
                                Map<String, String> map3 = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = json.getString(key);
                                    map3.put(key, value);
                                }

                                Image image = new Image();
                                image.setPub_id(map3.get("id"));
                                image.setFilename(map3.get("filename"));
                                images.add(image);
                            }

                            item.setImages(images);

                            pedidoDetalle.setItem(item);
                            detalles.add(pedidoDetalle);
                        }

                        currentOrder.setDetalles(detalles);

                        // User
                        json = new JSONObject(map.get("user"));

                        // From here on, map is reused for the customer, then the profile, then the
                        // city. Every order field, including detalles and business, must therefore
                        // already have been read.
                        keys = json.keys();
                        map = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            map.put(key, value);
                        }

                        // The customer is a separate User from the employee and keeps id, names
                        // and email.
                        User orderUser = new User();
                        orderUser.setId(map.get("id"));
                        orderUser.setFirstName(map.get("first_name"));
                        orderUser.setLastName(map.get("last_name"));
                        orderUser.setEmail(map.get("email"));

                        // profile and the city inside it are parsed unconditionally, so both must
                        // be objects in the reply.
                        json = new JSONObject(map.get("profile"));

                        keys = json.keys();
                        map = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            map.put(key, value);
                        }

                        Profile profile = new Profile();
                        profile.setAvatar(map.get("avatar"));
                        profile.setPhone(map.get("phone"));
                        profile.setAddress(map.get("address"));

                        json = new JSONObject(map.get("city"));

                        keys = json.keys();
                        map = new HashMap<String, String>();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = json.getString(key);
                            map.put(key, value);
                        }

                        City city = new City();

                        city.setId(map.get("id"));
                        city.setName(map.get("name"));
                        profile.setCity(city);
                        orderUser.setProfile(profile);

                        currentOrder.setUser(orderUser);

                        // Views are filled only after the whole order has parsed; a JSONException
                        // anywhere above skips this call and leaves the bottom section hidden.
                        fillData();

					} else {
                        // Any status other than OK shows the server's "error" field as the toast
                        // text.
                        Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Malformed or incomplete JSON ends up here and shows the same message as a
                    // network failure.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors, timeouts and HTTP error responses all arrive here with one generic
            // message.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Supplies the POST body. Volley form-encodes these pairs, so the server gets the
            // session token and the fixed module name "pedidos".
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("module", "pedidos");
                return params;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        // The retry policy set just above allows zero retries, so a failed request is reported
        // once through the error listener and never resent.
        queue.add(stringRequest);
    }

    /**
     * Replaces the action bar title with a custom view that shows the business name and activity,
     * plus the logo when one is given. logo must not be null because equals is called on it; an
     * empty string selects the fallback icon.
     */
    public void setToolbar(final String title, final String subtitle, final String logo) {

        // Actionbar
        LayoutInflater li = getLayoutInflater();
        View customView = li.inflate(R.layout.custom_action_bar_layout, null);

        // The toolbar title
        TextView toolbarTitle = ((TextView) customView.findViewById(R.id.toolbar_title));
        toolbarTitle.setText(title);

        // The subtitle title
        TextView toolbarSubtitle = ((TextView) customView.findViewById(R.id.toolbar_subtitle));
        toolbarSubtitle.setText(subtitle);

        // The Icon image view
        ImageView iconStatus = ((ImageView) customView.findViewById(R.id.status));
        // The layout's status icon is always hidden on this screen.
        iconStatus.setVisibility(View.GONE);

        // getSupportActionBar returns null when the theme has no action bar; the calls below
        // assume one is present.
        ActionBar actionBar = getSupportActionBar();

        // Hide toolbar title
        actionBar.setDisplayShowTitleEnabled(false);

        // For showing custom layout
        actionBar.setDisplayShowCustomEnabled(true);

        // Load Logo
        if (!logo.equals("")) {
            CircularImageView profileImg = ((CircularImageView) customView.findViewById(R.id.toolbar_logo));
            // Picasso loads storageUrl + "/companies/" + logo asynchronously. RGB_565 uses two
            // bytes per pixel instead of four, and fit waits until the image view has been
            // measured before it scales.
            Picasso.get()
                    .load(this.storageUrl +"/companies/"+ logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(profileImg);
        } else {
            // Without a logo, the fallback icon goes on the action bar itself rather than into the
            // custom view's logo slot.
            actionBar.setIcon(R.drawable.ic_blur_on_white_48dp);
        }

        actionBar.setCustomView(customView);
    }

    /**
     * Copies currentOrder into the views. Each string field it compares must be non-null, because
     * equals is called on observacion, delivery, product type, payment, hash, delivery status and
     * estado.
     */
    private void fillData() {
        this._bottom_wrapper.setVisibility(View.VISIBLE);
        Business business = currentOrder.getBusiness();
        setToolbar(business.getName(), business.getActivity(), business.getLogo());

        // An empty note hides its view; a JSON null was already turned into "" during parsing.
        if(!currentOrder.getObservacion().equals("")){
            _observacion.setText(currentOrder.getObservacion());
        }else{
            _observacion.setVisibility(View.GONE);
        }

        // Only the exact value "HOME" counts as home delivery; anything else, including "home" in
        // lower case, shows the in-store text.
        if (currentOrder.getDelivery().equals("HOME")) {
            this._delivery.setText(getResources().getString(R.string.a_domicilio));
            // The address dialog is offered only when the reply included an address, which is also
            // what makes showShippingAddress's dereference hold.
            if (currentOrder.getShippingAddress() != null) {
                this._delivery.setTextColor(getResources().getColor(R.color.primary));
                this._delivery.setOnClickListener(v -> showShippingAddress());
            }
        } else {
            this._delivery.setText(getResources().getString(R.string.en_local));
        }

        // The label and the date shown depend on the first line alone. A "SERVICIO" item shows the
        // order's fecha, and any other type shows its creation time, so a mixed order is labelled
        // by whichever line comes first.
        if (currentOrder.getDetalles().get(0).getItem().getProductType().equals("SERVICIO")) {
            _fecha.setText(currentOrder.getFecha());

            // Room categories get a reservation label and vehicle categories a pickup label, each
            // matched against three exact spellings. Any other service falls back to a meeting or
            // collection label, depending on the delivery mode.
            if (currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") ||
                currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") ||
                currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")
            ) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));
            } else if (currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") ||
                        currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") ||
                        currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")
            ) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));
            } else {
                if (currentOrder.getDelivery().equals("HOME")) {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                } else {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }
            }
        } else {
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            _fecha.setText(currentOrder.getCreated());
        }

        // An empty payment leaves the field with its layout text. Any non-empty value other than
        // the three matched literals is shown as cash on delivery; for example, "other" lands in
        // the last branch.
        if (!currentOrder.getPayment().equals("")) {
            if (currentOrder.getPayment().equals("wallet")) {
                _payment.setText(getResources().getString(R.string.from_wallet));
            } else if (currentOrder.getPayment().equals("transferencia")) {
                _payment.setText(getResources().getString(R.string.deposito_transferencia_bancaria));
            } else if (currentOrder.getPayment().equals("creeditcard")) {
                _payment.setText(getResources().getString(R.string.credit_card));
            } else {
                _payment.setText(getResources().getString(R.string.contraentrega));
            }
        }

        // The QR button appears only when transaction_id is non-empty, and it encodes that same
        // string.
        if (!currentOrder.getHash().equals("")) {
            this._qr_btn.setOnClickListener(v -> showQRCodeBox(currentOrder.getHash()));
        } else {
            this._qr_btn.setVisibility(View.GONE);
        }

        // For a delivered order, tracking is switched off and the button is hidden. Otherwise a
        // click hands the order to the tracking screen.
        if (currentOrder.getDeliveryStatus().equals("ENTREGADO")) {
            _nota.setVisibility(View.GONE);
            _tracking_order_btn.setEnabled(false);
            _tracking_order_btn.setText(getResources().getString(R.string.delivered));
            _tracking_order_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            _tracking_order_btn.setVisibility(View.GONE);
        } else {
            // Tracking Delivery
            _tracking_order_btn.setOnClickListener(v -> {
                // The order is shared through the application object rather than the intent, and
                // it is stored there before startActivity is called.
                unomas.currentOrder = currentOrder;
                startActivity(new Intent(getApplicationContext(), TrackingDeliveryActivity.class));
            });
        }

        // The total is shown only when it is positive. "%,.2f" groups thousands and keeps two
        // decimals, so 1234.5 reads "$ 1,234.50 USD" in an English locale. Zero or a negative
        // total hides both the label and the value.
        if (currentOrder.getImporteTotal() > 0) {
            _total_pagar.setText("$ "+String.format("%,.2f", currentOrder.getImporteTotal()) + " USD");
        } else {
            _total_pagar_txt.setVisibility(View.GONE);
            _total_pagar.setVisibility(View.GONE);
        }

        _estado.setText(currentOrder.getEstado());

        // Shipping and Delivery Dates
        _fecha_envio_wrapper.setVisibility(View.GONE);
        _fecha_entrega_wrapper.setVisibility(View.GONE);
        // Shipping and delivery dates appear only for PENDIENTE or PAGADO orders. ENVIADO shows
        // the sent date, ENTREGADO shows both dates, and every other combination keeps both rows
        // hidden from the resets just above.
        if (currentOrder.getEstado().equals("PENDIENTE") || currentOrder.getEstado().equals("PAGADO")) {
            if (currentOrder.getDeliveryStatus().equals("ENVIADO")) {
                _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                _fecha_envio.setText(currentOrder.getSendedAt());
            } else if (currentOrder.getDeliveryStatus().equals("ENTREGADO")) {
                _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                _fecha_envio.setText(currentOrder.getSendedAt());

                _fecha_entrega_wrapper.setVisibility(View.VISIBLE);
                _fecha_entrega.setText(currentOrder.getDeliveredAt());
            }
        }

        // The adapter receives the same list object that currentOrder holds, and it replaces any
        // earlier adapter.
        adapterNormal = new CustomListAdapter(getApplicationContext(), currentOrder.getDetalles());
        list_pedidos.setAdapter(adapterNormal);
    }

    /**
     * Builds a dialog whose QR image of hash is sized to three quarters of the screen's shorter
     * side. On a 1080 by 2340 display that is 1080 * 3 / 4 = 810 pixels; the product is taken
     * before the integer division.
     */
    private void showQRCodeBox(String hash) {
        final MaterialDialog modalQRCode = new MaterialDialog.Builder(this)
                .title(R.string.qr_code)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .build();

        // Define views
        ImageView qr_image = (ImageView)modalQRCode.findViewById(R.id.qr_code);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3/4;

        //Encode with a QR Code image
        QRGEncoder qrgEncoder = new QRGEncoder(hash, null, QRGContents.Type.TEXT, smallerDimension);
        // If encoding fails, the error is only logged and the dialog still opens with an empty
        // image view.
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qr_image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        // Shows QR Code
        modalQRCode.show();
    }

    /**
     * Shows an indeterminate spinner on a transparent window background that neither back nor an
     * outside touch can cancel; the caller has to dismiss progressDialog itself.
     */
    public void showProgress(String texto) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(texto);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Reached only through the delivery text's click listener, which fillData sets only when an
     * address exists. address and address2 are joined with ", ", and the coordinates shown are the
     * order's location, not the business's.
     */
    private void showShippingAddress() {
        final MaterialDialog modalShippingAddress = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address, true)
                .negativeText(R.string.close)
                .build();

        // Define views
        ((TextView)modalShippingAddress.findViewById(R.id.province)).setText(currentOrder.getShippingAddress().getProvince().getName());
        ((TextView)modalShippingAddress.findViewById(R.id.city)).setText(currentOrder.getShippingAddress().getCity().getName());
        ((TextView)modalShippingAddress.findViewById(R.id.address)).setText(currentOrder.getShippingAddress().getAddress() + ", " + currentOrder.getShippingAddress().getAddress2());
        ((TextView)modalShippingAddress.findViewById(R.id.postal_code)).setText(currentOrder.getShippingAddress().getPostalCode());

        ((TextView)modalShippingAddress.findViewById(R.id.latitud)).setText(String.valueOf(currentOrder.getLat()));
        ((TextView)modalShippingAddress.findViewById(R.id.longitud)).setText(String.valueOf(currentOrder.getLng()));

        // Shows Dialog
        modalShippingAddress.show();
    }

    /**
     * Draws the order lines with the view-holder pattern. Each row view keeps its holder as its
     * tag, and the holder also carries the line currently bound, which the row's click listener
     * reads.
     */
    private class CustomListAdapter extends BaseAdapter {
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
            // A row's id is just its position in the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; the holder caches the
            // child lookups so that rebinding skips findViewById.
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

            // Updated on every bind, so a click on a recycled row acts on the line it shows now,
            // not the one it first showed.
            holder.detalle = listData.get(position);

            holder.name.setText(listData.get(position).getItem().getName());
            holder.description.setText(listData.get(position).getItem().getDescription());

            if (listData.get(position).getPrecioUnitario() > 0) {
                holder.precio_unitario.setText("$ "+String.format("%,.2f", listData.get(position).getPrecioUnitario()) + " USD");
                holder.precio_unitario.setVisibility(View.VISIBLE);
            } else {
                // Zero prices are hidden; a reused row shows its price again when it has one.
                holder.precio_unitario.setVisibility(View.GONE);
            }

            // Same rule as the unit price: zero hides the total, and a positive value shows it
            // again on a reused row.
            if (listData.get(position).getPrecioTotal() > 0) {
                holder.precio_total.setText("$ "+String.format("%,.2f", listData.get(position).getPrecioTotal()) + " USD");
                holder.precio_total.setVisibility(View.VISIBLE);
            } else {
                holder.precio_total.setVisibility(View.GONE);
            }

            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // The first image's filename is appended to storageUrl + "/photos/". Rows without
            // images load the bundled placeholder, which also replaces any photo left from reuse.
            if (listData.get(position).getItem().getImages().size() > 0) {
                String url =  storageUrl+"/photos/"+listData.get(position).getItem().getImages().get(0).getFilename();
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

            // A fresh listener is set on each bind. It reads the holder from the tag and opens the
            // item popup only when the item id parses to a positive number, passing the item id
            // and the business id.
            convertView.setOnClickListener(v -> {
                ViewHolder temp = ((ViewHolder)v.getTag());
                if (Integer.parseInt(temp.detalle.getItem().getId()) > 0) {
                    ItemPopupFragment dialog = new ItemPopupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id",  temp.detalle.getItem().getId());
                    bundle.putString("biz_id",  DeliveryActivity.this.currentOrder.getBusiness().getId());
                    bundle.putBoolean("show_loc", true); // si muestra datos de geolocalizacion
                    bundle.putBoolean("show_btn", false); // si muestra el boton comprar
                    dialog.setArguments(bundle);
                    dialog.show(DeliveryActivity.this.fragmentManager, "item_popup");
                }
            });

            return convertView;
        }

        /**
         * Cached row children plus the bound order line, stored as the row view's tag.
         */
        class ViewHolder {
            TextView name, description, precio_unitario, precio_total, cantidad;
            RoundedImageView image;
            PedidoDetalle detalle;
        }
    }

}

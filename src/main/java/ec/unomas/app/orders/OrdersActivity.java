/*
 * Shows one order fetched from the server, lays its fields out on screen, and lets the user pay
 * for it, cancel it, or upload a bank deposit voucher for it. onCreate takes the order id from an
 * intent extra or from the last path segment of the intent data. loadOrder then posts to the API,
 * parses the nested JSON into currentOrder and calls fillData, which picks labels and button
 * states from the order's delivery, payment, estado and delivery status. While parsing, loadOrder
 * also starts loadBanks, loadPaymentezKeys and loadPaypalKeys; their answers fill bank_accounts,
 * paymentez and payPalKeys, which the payment menu reads whenever it is opened. Each payment path
 * ends in a Volley POST whose success either reloads the order or updates the pay button, note and
 * QR button in place and stores the returned transaction id as the order hash. Inner adapters
 * render order lines, bank accounts and stored cards, and route row taps back into the activity's
 * dialogs.
 */
package ec.unomas.app.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.WriterException;
import com.paymentez.android.model.Card;
import com.paymentez.android.view.CardMultilineWidget;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.WebViewCCActivity;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Courier;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.PayPalKeys;
import ec.unomas.app.models.Paymentez;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.TarjetaCredito;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Voucher;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance stores itself in the application object's ordersActivity field while it lives, and
 * all of its server calls are Volley POST requests that send the user's auth token and parse a
 * JSON reply whose "status" must be "OK".
 */
public class OrdersActivity extends AppCompatActivity {
    /**
     * Application object, used to register this activity and, after a cancellation, to reach
     * ordersFragment.
     */
    private UNOMAS unomas;
    /**
     * Base URL for images: business logos are loaded from s3Url + "/companies/" and voucher, bank
     * and item pictures from s3Url + "/photos/".
     */
    private String s3Url;
    /**
     * API base URL; each endpoint is appended with no separator added, for example host +
     * "pedidos/" + order_id.
     */
    private String host;
    /**
     * Holds only the most recent dialog created by showProgress; every handler of a request that
     * showed progress dismisses whichever dialog this field holds when the reply or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by fillData on each successful load, over currentOrder's detail lines.
     */
    private CustomListAdapter adapterNormal;
    /**
     * Replaced each time either bank account dialog opens; both dialogs share this one field.
     */
    private BankAccountsListAdapter adapterBank;
    private ListView list_pedidos;
    /**
     * Support fragment manager used to show the voucher and item popup dialog fragments.
     */
    private FragmentManager fm;
    /**
     * Bank payment dialog built by showBankAccounts; payWithBank dismisses it only when the server
     * answers OK.
     */
    private MaterialDialog transfer2BankDialog = null;
    /**
     * Bank picker for voucher uploads built by showBankAccount; a row tap in the selection-enabled
     * adapter dismisses it before asking for a photo.
     */
    private MaterialDialog transfer2BankDialog2 = null;
    /**
     * Kept in a field because loadSaldo writes the balance into it after the reply arrives and
     * makePayment dismisses it on success.
     */
    private MaterialDialog confirmMultichainTransactionDialog = null;
    /**
     * Same role as the field above for USDT: loadSaldoUsdt fills its balance rows and makePayment
     * dismisses it on success.
     */
    private MaterialDialog confirmUsdtTransactionDialog = null;


    /**
     * The fields annotated with BindView are set by ButterKnife.bind in onCreate, so none of them
     * may be used before that call.
     */
    @BindView(R.id.nota)
    TextView _nota;
    @BindView(R.id.fecha_txt)
    TextView _fecha_txt;
    @BindView(R.id.fecha)
    TextView _fecha;
    @BindView(R.id.payment)
    TextView _payment;
    @BindView(R.id.total_descuento)
    TextView _total_descuento;
    @BindView(R.id.total_puntos)
    TextView _total_puntos;
    @BindView(R.id.estado)
    TextView _estado;
    @BindView(R.id.observacion)
    TextView _observacion;
    @BindView(R.id.delivery)
    TextView _delivery;
    @BindView(R.id.fecha_envio)
    TextView _fecha_envio;
    @BindView(R.id.fecha_entrega)
    TextView _fecha_entrega;
    @BindView(R.id.total_pagar)
    TextView _total_pagar;
    @BindView(R.id.total_pagar_txt)
    TextView _total_pagar_txt;
    /**
     * Hidden at the start of each fillData; shown only for an order paid by "transferencia" that
     * is still PENDIENTE, with its label set by checkVoucher or uploadVoucher.
     */
    @BindView(R.id.upload_voucher_btn)
    Button _upload_voucher_btn;
    /**
     * Shown in place of the pay button while an order is PENDIENTE, hidden for unpaid orders.
     */
    @BindView(R.id.payment_wrapper)
    RelativeLayout _payment_wrapper;
    /**
     * Disabled at the start of each loadOrder; fillData enables it only for an order that is
     * neither sent, delivered, paid nor pending.
     */
    @BindView(R.id.payment_btn)
    Button _payment_btn;
    /**
     * Cancel action, hidden in every state except unpaid, and also hidden when the order is
     * shipped by "TRANS" or has a total of zero or less.
     */
    @BindView(R.id.anular)
    TextView _anular;
    @BindView(R.id.courier_data)
    TextView _courier_data;
    /**
     * Hidden until the order has a non-empty hash, or until a payment made here succeeds.
     */
    @BindView(R.id.qr_btn)
    FloatingActionButton _qr_btn;

    /**
     * Kept hidden from onCreate until fillData has data to show, so a failed load leaves the
     * bottom area empty.
     */
    @BindView(R.id.bottom_wrapper)
    RelativeLayout _bottom_wrapper;
    @BindView(R.id.descuento_wrapper)
    RelativeLayout _descuento_wrapper;
    @BindView(R.id.fecha_envio_wrapper)
    RelativeLayout _fecha_envio_wrapper;
    @BindView(R.id.fecha_entrega_wrapper)
    RelativeLayout _fecha_entrega_wrapper;

    /**
     * Stays null until loadPaymentezKeys gets an OK reply with keys.
     */
    private Paymentez paymentez = null;
    /**
     * Stays null until loadPaypalKeys gets an OK reply; showPaymentMethods refuses the PayPal card
     * option while it is null.
     */
    private PayPalKeys payPalKeys = null;
    /**
     * Replaced as a whole by loadBanks; both bank dialogs cast it to ArrayList, which holds
     * because the initial value and fillList both create an ArrayList.
     */
    private List<BankAccount> bank_accounts = new ArrayList<>();
    /**
     * Null until the first successful load and replaced by each reload; fillData, the adapters and
     * the payment handlers all read it.
     */
    private Pedido currentOrder = null;
    /**
     * Session store, read for the user details here and for the language suffix of the terms
     * slugs.
     */
    SessionManager session;
    /**
     * Only id, auth token and client identification are filled, by updateUser; every request sends
     * the token and the wallet payments test the identification.
     */
    private User usuario = new User();

    /**
     * Server id of the order to show, set once in onCreate and used by every loadOrder.
     */
    private String order_id;

    /**
     * Binds the views, registers with the application object, loads the user, resolves the order
     * id and starts the first load; the views are hidden before loadOrder so nothing stale shows
     * while the request runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        ButterKnife.bind(this);

        // This reference is the one onDestroy clears.
        unomas = (UNOMAS) getApplication();
        unomas.ordersActivity = this;

        // Must run before any request, because every getParams reads the auth token from usuario.
        updateUser();
        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);
        fm = getSupportFragmentManager();
        list_pedidos = findViewById(R.id.list_pedidos);

        // An "order_id" extra takes priority; otherwise the last segment of the intent's data URI
        // is used, so a URI ending in "/pedidos/42" gives "42".
        if(getIntent().hasExtra("order_id")){
            order_id = getIntent().getStringExtra("order_id");
        }
        else{
            if(getIntent().getData() != null){
                order_id = getIntent().getData().getLastPathSegment();
            }
            else{
                // finish does not stop onCreate, so return before loadOrder runs with a null order_id.
                finish();
                return;
            }
        }

        // These stay hidden until fillData decides, from the loaded order, which ones to show.
        _bottom_wrapper.setVisibility(View.GONE);
        _descuento_wrapper.setVisibility(View.GONE);
        _qr_btn.setVisibility(View.GONE);
        // The QR button shows the order's current hash, also after a payment made from here.
        _qr_btn.setOnClickListener(v -> showQRCodeBox(currentOrder.getHash()));

        loadOrder();
    }

    /**
     * Builds a new SessionManager on each call and copies the stored _id, auth_token and
     * identification into usuario, which the requests and the wallet payment checks read.
     */
    public void updateUser() {
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getClient().setIdentification(session.getIdentification());
    }

    /**
     * Clears the application's reference only when it still points to this instance, so destroying
     * an older instance does not wipe the reference set by a newer one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.ordersActivity == this) unomas.ordersActivity = null;
    }

    /**
     * The home or up button closes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the order by order_id and rebuilds currentOrder from the reply, then calls fillData;
     * payWithBank and pagarContraEntrega call it again after a successful change to refresh the
     * screen.
     */
    public void loadOrder() {
        // Disabled before the request so the button cannot act on a stale order; fillData sets its
        // final state once the reply is parsed.
        _payment_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.loading));
        // The order is read with a POST, whose parameters carry the token and the module name.
        String url = host + "pedidos/" + order_id;
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // Every top-level value is copied into a string map via getString, so
                        // nested objects and arrays become JSON text that is parsed again below,
                        // and a JSON null turns into the text "null".
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        // A missing "status" key is handled as a failure, here and in every status
                        // check in this class.
                        if ("OK".equals(post.get("status"))) {
                            // The order object arrives as JSON text in the "pedido" entry and is
                            // parsed a second time here.
                            JSONObject pedidoObj = new JSONObject(post.get("pedido"));
                            keys = pedidoObj.keys();
                            Map<String, String> pedido = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = pedidoObj.getString(k);
                                pedido.put(k, v);
                            }
                            currentOrder = new Pedido();
                            currentOrder.setId(pedido.get("id"));
                            currentOrder.setCode(pedido.get("code"));
                            currentOrder.setImage(pedido.get("image"));
                            currentOrder.setDescription(pedido.get("description"));
                            // isNull is asked of the JSON object, not the map, because the map
                            // would hold the text "null" for a JSON null; an empty string makes
                            // fillData hide the observation view.
                            currentOrder.setObservacion(pedidoObj.isNull("observacion") ? "" : pedido.get("observacion"));
                            currentOrder.setFecha(pedido.get("fecha"));
                            currentOrder.setDelivery(pedido.get("delivery"));
                            currentOrder.setDeliveryStatus(pedido.get("delivery_status"));
                            currentOrder.setEstado(pedido.get("estado"));
                            currentOrder.setPayment(pedido.get("payment"));
                            currentOrder.setShippedBy(pedido.get("shipped_by"));
                            currentOrder.setSendedAt(pedido.get("sended_at"));
                            currentOrder.setDeliveredAt(pedido.get("delivered_at"));
                            currentOrder.setCreated(pedido.get("created"));
                            // The transaction id is kept as the hash; fillData shows the QR button
                            // only when it is not an empty string, and the button encodes it.
                            currentOrder.setHash(pedido.get("transaction_id"));
                            // Numeric fields arrive as text and are parsed with
                            // Double.parseDouble, so "12.5" becomes 12.5.
                            currentOrder.setPuntos(Double.parseDouble(pedido.get("puntos")));
                            currentOrder.setTotalDescuento(Double.parseDouble(pedido.get("totalDescuento")));
                            currentOrder.setImporteTotal(Double.parseDouble(pedido.get("importeTotal")));
                            currentOrder.setImporteTotalUsd(Double.parseDouble(pedido.get("importeTotalUsd")));
                            currentOrder.setMoneda(pedido.get("moneda"));

                            // The location array holds longitude at index 0 and latitude at index
                            // 1; for example [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                            JSONArray location = new JSONArray(pedido.get("location"));
                            double lat = 0;
                            double lng = 0;
                            // When both entries are equal, as in [0, 0], lat and lng stay 0, and
                            // the shipping address dialog shows those zeros.
                            if(location.getDouble(1) != location.getDouble(0)) {
                                lat = location.getDouble(1);
                                lng = location.getDouble(0);
                            }
                            currentOrder.setLat(lat);
                            currentOrder.setLng(lng);

                            // A key that is absent or holds JSON null skips this block.
                            if(!pedidoObj.isNull("courier")) {
                                // The courier object is parsed from its JSON text; only code, name
                                // and retirement_at are kept.
                                JSONObject courierObj = new JSONObject(pedido.get("courier"));
                                keys = courierObj.keys();
                                Map<String, String> courier = new HashMap<>();
                                while(keys.hasNext()) {
                                    String k = keys.next();
                                    String v = courierObj.getString(k);
                                    courier.put(k, v);
                                }
                                Courier courier1 = new Courier();
                                courier1.setCode(courier.get("code"));
                                courier1.setName(courier.get("name"));
                                courier1.setRetirementAt(courier.get("retirement_at"));
                                currentOrder.setCourier(courier1);
                            }

                            if(!pedidoObj.isNull("shipping_address")) {
                                JSONObject shipping_addressObj = new JSONObject(pedido.get("shipping_address"));
                                keys = shipping_addressObj.keys();
                                Map<String, String> shipping_address = new HashMap<>();
                                while(keys.hasNext()) {
                                    String k = keys.next();
                                    String v = shipping_addressObj.getString(k);
                                    shipping_address.put(k, v);
                                }
                                // Province and city are filled with names only; fillData makes the
                                // delivery label tappable only when this address is present.
                                ShippingAddress shippingAddress = new ShippingAddress();
                                shippingAddress.setId(shipping_address.get("id"));

                                Province province = new Province();
                                province.setName(shipping_address.get("province"));
                                shippingAddress.setProvince(province);

                                City city = new City();
                                city.setName(shipping_address.get("city"));
                                shippingAddress.setCity(city);

                                shippingAddress.setAddress(shipping_address.get("address"));
                                shippingAddress.setAddress2(shipping_address.get("address2"));
                                shippingAddress.setReferencia(shipping_address.get("referencia"));
                                shippingAddress.setPostalCode(shipping_address.get("postal_code"));
                                currentOrder.setShippingAddress(shippingAddress);
                            }

                            // Unlike courier and shipping address, the business entry has no null
                            // check, so every order must carry one.
                            JSONObject businessObj = new JSONObject(pedido.get("business"));
                            keys = businessObj.keys();
                            Map<String, String> business = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = businessObj.getString(k);
                                business.put(k, v);
                            }
                            Business business1 = new Business();
                            business1.setId(business.get("id"));
                            business1.setName(business.get("name"));
                            business1.setAccount(business.get("account"));
                            business1.setLogo(business.get("logo"));
                            business1.setActivity(business.get("activity"));
                            // Flag encodings differ: takes_cc is true only for the text "SI",
                            // while the enable_* flags are true only for "1", so "0" or any other
                            // text gives false.
                            business1.setTakesCc(business.get("takes_cc").equals("SI"));
                            business1.setServiceCc(business.get("service_cc"));
                            business1.setEnableCash(business.get("enable_cash").equals("1"));
                            business1.setEnableUsdt(business.get("enable_usdt").equals("1"));
                            business1.setEnableBanks(business.get("enable_banks").equals("1"));
                            business1.setEnableMultichain(business.get("enable_multichain").equals("1"));
                            currentOrder.setBusiness(business1);
                            // These three requests start here, before fillData, and finish in any
                            // order; the payment menu reads whatever bank accounts and keys have
                            // arrived by the time it is opened.
                            loadBanks(business1.getId());
                            loadPaymentezKeys(business1.getId());
                            loadPaypalKeys(business1.getId());

                            // Each detail line is flattened the same way as the order, its item is
                            // parsed from JSON text, and the item's images are parsed from their
                            // own array.
                            ArrayList<PedidoDetalle> detalles = new ArrayList<>();
                            JSONArray items = new JSONArray(pedido.get("detalles"));
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject pedidoDetalle = items.getJSONObject(i);
                                keys = pedidoDetalle.keys();
                                Map<String, String> purchase = new HashMap<>();
                                while (keys.hasNext()){
                                    String k = keys.next();
                                    String v = pedidoDetalle.getString(k);
                                    purchase.put(k, v);
                                }

                                PedidoDetalle p = new PedidoDetalle();
                                // Quantity, unit price, discount and line total are parsed from
                                // text; CustomListAdapter hides a unit price or line total of zero
                                // or less.
                                p.setCantidad(Double.parseDouble(purchase.get("cantidad")));
                                p.setPrecioUnitario(Double.parseDouble(purchase.get("precio_unitario")));
                                p.setDescuento(Double.parseDouble(purchase.get("descuento")));
                                p.setPrecioTotal(Double.parseDouble(purchase.get("precio_total")));

                                JSONObject itemObj = new JSONObject(purchase.get("item"));
                                keys = itemObj.keys();
                                Map<String, String> item = new HashMap<>();
                                while (keys.hasNext()){
                                    String k = keys.next();
                                    String v = itemObj.getString(k);
                                    item.put(k, v);
                                }
                                Item itm = new Item();
                                itm.setId(item.get("id"));
                                itm.setName(item.get("name"));
                                itm.setCode(item.get("code"));
                                itm.setDescription(item.get("description"));
                                itm.setPrecioVenta(Double.parseDouble(item.get("precio_venta")));
                                itm.setPdf(item.get("pdf"));
                                itm.setProductType(item.get("product_type"));

                                // Only the category name is kept; fillData compares it with room
                                // and vehicle names to pick the date label.
                                AssetCategory category = new AssetCategory();
                                category.setName(item.get("category_name"));
                                itm.setCategory(category);

                                // Each image element is read with getString and parsed again, so
                                // elements stored as objects are handled through their JSON text;
                                // only id and filename are kept.
                                JSONArray images = new JSONArray(item.get("images"));
                                List<Image> images_list = new ArrayList<>();
                                for (int c = 0; c < images.length(); c++) {
                                    JSONObject imageObj = new JSONObject(images.getString(c));
                                    keys = imageObj.keys();
                                    Map<String, String> image = new HashMap<>();
                                    while (keys.hasNext()){
                                        String k = keys.next();
                                        String v = imageObj.getString(k);
                                        image.put(k, v);
                                    }
                                    Image imge = new Image();
                                    imge.setPub_id(image.get("id"));
                                    imge.setFilename(image.get("filename"));
                                    images_list.add(imge);
                                }
                                itm.setImages(images_list);
                                p.setItem(itm);
                                detalles.add(p);
                            }
                            // fillData reads the first of these lines to decide between service
                            // and product layout.
                            currentOrder.setDetalles(detalles);

                            // The buyer is parsed with a profile nested inside it and a city
                            // nested inside the profile; each level is again read from JSON text.
                            JSONObject userObj = new JSONObject(pedido.get("user"));
                            keys = userObj.keys();
                            Map<String, String> user = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = userObj.getString(k);
                                user.put(k, v);
                            }
                            User user1 = new User();
                            user1.setId(user.get("id"));
                            user1.setFirstName(user.get("first_name"));
                            user1.setLastName(user.get("last_name"));
                            user1.setEmail(user.get("email"));

                            JSONObject profileObj = new JSONObject(user.get("profile"));
                            keys = profileObj.keys();
                            Map<String, String> profile = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = profileObj.getString(k);
                                profile.put(k, v);
                            }
                            Profile profile1 = new Profile();
                            profile1.setAvatar(profile.get("avatar"));
                            profile1.setPhone(profile.get("phone"));
                            profile1.setAddress(profile.get("address"));

                            JSONObject cityObj = new JSONObject(profile.get("city"));
                            keys = cityObj.keys();
                            Map<String, String> city = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = cityObj.getString(k);
                                city.put(k, v);
                            }

                            City city1 = new City();
                            city1.setId(city.get("id"));
                            city1.setName(city.get("name"));
                            profile1.setCity(city1);
                            user1.setProfile(profile1);
                            currentOrder.setUser(user1);
                            // Runs only after every part of the order has been parsed, so fillData
                            // can rely on currentOrder being complete.
                            fillData();
                        } else {
                            // Any reply whose status is not "OK" shows the server's error text and
                            // leaves the bottom area hidden.
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }) {
            // Called by Volley when it builds the request body; the token and the "pedidos" module
            // are sent as form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("module", "pedidos");
                return params;
            }
        };
        // Every request in this class uses this policy: zero retries with a zero backoff
        // multiplier, so a POST that changes an order or pays for it is sent only once by Volley.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Replaces the action bar title with a custom view showing the business name and activity; its
     * status view is always hidden.
     */
    public void setToolbar(String title, String subtitle, String logo) {
        LayoutInflater inflater = getLayoutInflater();
        View actionBar = inflater.inflate(R.layout.custom_action_bar_layout, null);
        ((TextView) actionBar.findViewById(R.id.toolbar_title)).setText(title);
        ((TextView) actionBar.findViewById(R.id.toolbar_subtitle)).setText(subtitle);
        actionBar.findViewById(R.id.status).setVisibility(View.GONE);

        ActionBar act = getSupportActionBar();
        act.setDisplayShowTitleEnabled(false);
        act.setDisplayShowCustomEnabled(true);

        // An empty logo name leaves the custom logo view alone and sets a default icon on the
        // action bar instead.
        if(!logo.equals("")) {
            CircularImageView toolbar_logo = actionBar.findViewById(R.id.toolbar_logo);
            // RGB_565 decodes without an alpha channel at two bytes per pixel, and fit waits for
            // the view to be measured before resizing, with centerCrop filling the circle.
            Picasso.get().load(s3Url + "/companies/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(toolbar_logo);
        }
        else{
            act.setIcon(R.drawable.ic_blur_on_white_48dp);
        }
        act.setCustomView(actionBar);
    }

    /**
     * Maps the loaded order onto the screen; it runs after every successful loadOrder, so a reload
     * after a payment redraws the labels and buttons from the server's new state.
     */
    private void fillData(){
        // Hidden first, so a reload shows it again only while the order is still a pending bank
        // transfer.
        _upload_voucher_btn.setVisibility(View.GONE);
        _bottom_wrapper.setVisibility(View.VISIBLE);
        Business business = currentOrder.getBusiness();

        String title = business.getName();
        String subTitle = business.getActivity();
        setToolbar(title, subTitle, business.getLogo());

        // An empty observation hides its view; loadOrder stores "" when the server sends null.
        if(!currentOrder.getObservacion().equals("")) {
            _observacion.setText(currentOrder.getObservacion());
        }
        else{
            _observacion.setVisibility(View.GONE);
        }

        // Delivery codes are HOME, PLACE and ONLINE; any other value keeps the layout's default
        // text.
        if(currentOrder.getDelivery().equals("HOME")){
            _delivery.setText(getResources().getString(R.string.a_domicilio).toUpperCase());
            // The label turns the primary color and opens the address dialog only when the order
            // has a shipping address.
            if(currentOrder.getShippingAddress() != null){
                _delivery.setTextColor(getResources().getColor(R.color.primary));
                _delivery.setOnClickListener(v -> showShippingAddress());
            }
        }
        else if(currentOrder.getDelivery().equals("PLACE")){
            _delivery.setText(getResources().getString(R.string.en_local).toUpperCase());
        }
        else if(currentOrder.getDelivery().equals("ONLINE")){
            _delivery.setText(getResources().getString(R.string.online).toUpperCase());
        }

        // The first detail line decides the layout, so this relies on at least one line; a
        // SERVICIO item shows the service date, any other product type shows the creation date
        // under the order date label.
        if(currentOrder.getDetalles().get(0).getItem().getProductType().equals("SERVICIO")) {
            _fecha.setText(currentOrder.getFecha());
            // Room categories in three spellings get the reservation label and vehicle categories
            // the pickup label; any other service gets the meeting label for HOME delivery and the
            // withdrawal label otherwise.
            if(currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") ||
                    currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") ||
                    currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));
            }
            else if(currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") ||
                    currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") ||
                    currentOrder.getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")){
                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));
            }
            else{
                if(currentOrder.getDelivery().equals("HOME")){
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                }
                else{
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }
            }
        }
        else{
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            _fecha.setText(currentOrder.getCreated());
        }

        // Payment codes are matched exactly: "wallet", "transferencia", "creeditcard" and
        // "paypal", while any other non-empty value gets the cash on delivery label; an empty code
        // keeps the layout text.
        if(!currentOrder.getPayment().equals("")) {
            if(currentOrder.getPayment().equals("wallet")) {
                _payment.setText(getResources().getString(R.string.from_wallet));
            }
            else if(currentOrder.getPayment().equals("transferencia")) {
                _payment.setText(getResources().getString(R.string.deposito_transferencia_bancaria));
                // checkVoucher asks the server whether a voucher already exists so the button
                // reads either view or upload; tapping it runs loadVoucher, which then shows or
                // collects the voucher.
                if(currentOrder.getEstado().equals("PENDIENTE")){
                    _upload_voucher_btn.setVisibility(View.VISIBLE);
                    checkVoucher();
                    _upload_voucher_btn.setOnClickListener(v -> loadVoucher());
                }
            }
            else if(currentOrder.getPayment().equals("creeditcard")) {
                _payment.setText(getResources().getString(R.string.credit_card));
            }
            else if(currentOrder.getPayment().equals("paypal")) {
                _payment.setText(getResources().getString(R.string.paypal));
            }
            else{
                _payment.setText(getResources().getString(R.string.contraentrega));
            }
        }

        // Hidden by default here and shown again below only for the states that carry a note.
        _nota.setVisibility(View.GONE);

        // Orders without a transaction id keep the QR button hidden; a payment made on this screen
        // shows it after storing the new hash.
        if(!currentOrder.getHash().equals("")){
            _qr_btn.setVisibility(View.VISIBLE);
        }

        // Delivery status wins over estado: ENTREGADO or ENVIADO locks the button whatever the
        // payment state, so a PAGADO order that is ENVIADO reads as sent, not paid.
        if(currentOrder.getDeliveryStatus().equals("ENTREGADO")) {
            _payment_btn.setEnabled(false);
            _payment_btn.setText(getResources().getString(R.string.delivered));
            _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            _anular.setVisibility(View.GONE);
        }
        else if(currentOrder.getDeliveryStatus().equals("ENVIADO")) {
            _payment_btn.setEnabled(false);
            _payment_btn.setText(getResources().getString(R.string.sended));
            _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
            _anular.setVisibility(View.GONE);
        }
        else{
            // For paid or pending orders the note tells HOME buyers the order arrives soon and
            // PLACE buyers to withdraw it; any other delivery, such as ONLINE, hides the note.
            if(currentOrder.getEstado().equals("PAGADO") || (currentOrder.getEstado().equals("PENDIENTE"))){
                _nota.setVisibility(View.VISIBLE);
                if(currentOrder.getDelivery().equals("HOME")) {
                    _nota.setText(getResources().getString(R.string.delivered_soon));
                }
                else if(currentOrder.getDelivery().equals("PLACE")){
                    _nota.setText(getResources().getString(R.string.withdraw_your_order));
                }
                else {
                    _nota.setVisibility(View.GONE);
                }
            }
            if(currentOrder.getEstado().equals("PAGADO")) {
                _payment_btn.setEnabled(false);
                _payment_btn.setText(getResources().getString(R.string.paid));
                _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                _anular.setVisibility(View.GONE);
            }
            else if(currentOrder.getEstado().equals("PENDIENTE")){
                _payment_wrapper.setVisibility(View.VISIBLE);
                _payment_btn.setVisibility(View.GONE);
                _anular.setVisibility(View.GONE);
                if(currentOrder.getPayment().equals("transferencia")) {
                    _nota.setText(getResources().getString(R.string.waiting_your_payment_by_bank));
                }
            }
            else {
                _nota.setVisibility(View.VISIBLE);
                _payment_wrapper.setVisibility(View.GONE);
                _payment_btn.setEnabled(true);
                _payment_btn.setOnClickListener(v -> showPaymentMethods(currentOrder));
                if(currentOrder.getShippedBy().equals("TRANS")){
                    _anular.setVisibility(View.GONE);
                }
                else{
                    _anular.setOnClickListener(v -> confirmAnularPedido(currentOrder));
                }
            }
        }

        // The discount row shows only for a discount above zero; a whole amount such as 5.0 prints
        // as "5" with no decimals, while 5.25 prints with two decimals.
        if(currentOrder.getTotalDescuento() > 0) {
            _descuento_wrapper.setVisibility(View.VISIBLE);
            // The cast to int drops the fraction, so subtracting it leaves only the fractional
            // part, which picks between the two formats.
            int _entero = (int) currentOrder.getTotalDescuento();
            double totalDescuento = currentOrder.getTotalDescuento() - _entero;
            if(totalDescuento > 0){
                // BigDecimal.valueOf(double) takes the double's decimal text before rounding, so
                // for example 1.005 becomes "1.01".
                _total_descuento.setText(BigDecimal.valueOf(currentOrder.getTotalDescuento()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());
            }
            else{
                _total_descuento.setText(_entero + " " + currentOrder.getMoneda());
            }
        }

        // Points use the same whole-number test; a fractional value goes through "%,.2f", which
        // adds the default locale's grouping, so 1234.5 prints as "1,234.50 PTS" in an English
        // locale while 1234.0 prints as "1234 PTS".
        int _entero = (int) currentOrder.getPuntos();
        double puntos = currentOrder.getPuntos() - _entero;
        if(puntos > 0) {
            _total_puntos.setText(String.format("%,.2f", currentOrder.getPuntos()) + " PTS");

        }
        else{
            _total_puntos.setText(_entero + " PTS");
        }

        // A total of zero or less hides the total label and value and both the pay and cancel
        // actions, whatever the order's state.
        if(currentOrder.getImporteTotal() > 0) {
            _entero = (int) currentOrder.getImporteTotal();
            double importeTotal = currentOrder.getImporteTotal() - _entero;
            if (importeTotal > 0) {
                _total_pagar.setText(BigDecimal.valueOf(currentOrder.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());

            } else {
                _total_pagar.setText(_entero + " " + currentOrder.getMoneda());
            }
        }
        else{
            _total_pagar_txt.setVisibility(View.GONE);
            _total_pagar.setVisibility(View.GONE);
            _payment_btn.setVisibility(View.GONE);
            _anular.setVisibility(View.GONE);
        }

        // The raw estado text from the server is shown as is.
        _estado.setText(currentOrder.getEstado());
        // Both date rows are hidden first; the send date shows for ENVIADO, and send plus delivery
        // dates show for ENTREGADO, only when estado is PENDIENTE or PAGADO.
        _fecha_envio_wrapper.setVisibility(View.GONE);
        _fecha_entrega_wrapper.setVisibility(View.GONE);
        if(currentOrder.getEstado().equals("PENDIENTE") || currentOrder.getEstado().equals("PAGADO")) {
            if(currentOrder.getDeliveryStatus().equals("ENVIADO")) {
                _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                _fecha_envio.setText(currentOrder.getSendedAt());
            }
            else if(currentOrder.getDeliveryStatus().equals("ENTREGADO")) {
                _fecha_envio_wrapper.setVisibility(View.VISIBLE);
                _fecha_envio.setText(currentOrder.getSendedAt());
                _fecha_entrega_wrapper.setVisibility(View.VISIBLE);
                _fecha_entrega.setText(currentOrder.getDeliveredAt());
            }
        }


        // The courier label is hidden when loadOrder found no courier, and otherwise opens the
        // courier dialog.
        if(currentOrder.getCourier() == null){
            _courier_data.setVisibility(View.GONE);
        }
        else{
            _courier_data.setOnClickListener(v -> showCourierDataBox());
        }

        // A new adapter is built on each fill, so the list always reflects the latest currentOrder
        // lines.
        adapterNormal = new CustomListAdapter(getApplicationContext(), currentOrder.getDetalles());
        list_pedidos.setAdapter(adapterNormal);
    }

    /**
     * Encodes the given text as a QR bitmap sized to three quarters of the screen's smaller side
     * and shows it in a dialog with the hash and note views hidden.
     */
    private void showQRCodeBox(String string) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.qr_code)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .build();

        // The custom view is inflated when the dialog is built, so its views can be looked up
        // before show.
        ImageView qr_code = (ImageView) dialog.findViewById(R.id.qr_code);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        TextView nota = (TextView) dialog.findViewById(R.id.nota);

        nota.setVisibility(View.GONE);
        hash.setVisibility(View.GONE);

        int smallerDimension;
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Integer math multiplies before dividing: a 1080 by 1920 screen gives min 1080, then 1080
        // * 3 / 4 = 810 pixels.
        smallerDimension = Math.min(width, height);
        smallerDimension = smallerDimension * 3 / 4;

        QRGEncoder qrgEncoder = new QRGEncoder(
                string, null,
                QRGContents.Type.TEXT,
                smallerDimension);

        // If encoding fails the error is only logged, and the dialog still opens without an image.
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qr_code.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        dialog.show();
    }

    /**
     * Creates a new indeterminate, non-cancelable dialog on each call and stores it in
     * progressDialog; the user cannot close it, so the request handler that called this must
     * dismiss it.
     */
    public void showProgress(String s) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(s);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds the list of payment options from the business flags and the data loaded so far, and
     * dispatches the chosen option to the matching confirmation flow.
     */
    private void showPaymentMethods(Pedido pedido) {
        ArrayList<CharSequence> options = new ArrayList<>();

        if(currentOrder.getBusiness().isEnableMultichain()){
            options.add(getResources().getString(R.string.pay_from_multichain_wallet));
        }

        if(currentOrder.getBusiness().isEnableUsdt()){
            options.add(getResources().getString(R.string.pay_from_usdt_wallet));
        }

        if(currentOrder.getBusiness().isEnableCash()){
            options.add(getResources().getString(R.string.pay_against_delivery));
        }

        // The bank option needs both the business flag and at least one account from loadBanks, so
        // it is missing if the menu opens before that request returns.
        if(currentOrder.getBusiness().isEnableBanks() && bank_accounts.size() > 0) {
                options.add(getResources().getString(R.string.pay_with_deposit_or_bank_transfer));
        }

        // fillData passes currentOrder as pedido, so this and the other checks read the same
        // business.
        if (pedido.getBusiness().getTakesCc()) {
            options.add(getResources().getString(R.string.pay_with_credit_card));
        }

        // The choice is matched by its displayed text, so the option labels must stay distinct
        // strings.
        MaterialDialog.ListCallback callback = (dialog, itemView, which, text) -> {
            if (text.equals(getResources().getString(R.string.pay_from_multichain_wallet))) {
                confirmMultichainPayment(pedido);
            }
            else if (text.equals(getResources().getString(R.string.pay_from_usdt_wallet))) {
                confirmUsdtPayment(pedido);
            }
            else if (text.equals(getResources().getString(R.string.pay_against_delivery))) {
                confirmPaymentContraentrega(pedido);
            }
            else if (text.equals(getResources().getString(R.string.pay_with_deposit_or_bank_transfer))) {
                showBankAccounts(pedido);
            }
            else  if (text.equals(getResources().getString(R.string.pay_with_credit_card))){
                // Card payments go through PayPal only when its keys have loaded, or through
                // Paymentez via the stored card list; any other service_cc value does nothing.
                if(currentOrder.getBusiness().getServiceCc().equals("PAYPAL")){
                    if(payPalKeys == null){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_business_keys_found), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        showConfirmPayPalCreditCardPayment(pedido);
                    }
                }
                else if(currentOrder.getBusiness().getServiceCc().equals("PAYMENTEZ")){
                    listStoredCreditCards(pedido);
                }
            }
        };

        // With no flags enabled the dialog opens with an empty list and only the close action.
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_payment_method))
                .items(options)
                .itemsCallback(callback)
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Asks for confirmation before leaving the app's own screens for the web card form.
     */
    private void showConfirmPayPalCreditCardPayment(Pedido pedido) {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .content(R.string.confirm_paypal_credit_card)
                .positiveText(R.string.accept)
                .onPositive((dialog, which) -> openPayPalCreditCardPaymentMethod(pedido))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Collects device data with the Magnes SDK and opens a web view on web_url +
     * "paypalbtns/orders/" + user id + "/" + metadata id + "/" + order id.
     */
    private void openPayPalCreditCardPaymentMethod(Pedido pedido) {
        String title = getResources().getString(R.string.pagar_pedido_mediante);
        MagnesSDK magnesSDK = MagnesSDK.getInstance();
        MagnesResult magnesResult = magnesSDK.collect(this);
        String url = getResources().getString(R.string.web_url) + "paypalbtns/orders/" + usuario.getId() + "/" + magnesResult.getPaypalClientMetaDataId() + "/" + pedido.getId();
        Intent webViewIntent = new Intent(getApplicationContext(), WebViewCCActivity.class);
        webViewIntent.putExtra("title", title);
        webViewIntent.putExtra("url", url);
        // Started without expecting a result, so nothing here refreshes the order when the web
        // view closes.
        startActivity(webViewIntent);
    }

    /**
     * Fetches the business's Paymentez client app and key and hands them to the Paymentez SDK with
     * setEnvironment; a non-OK reply is ignored silently and paymentez stays null.
     */
    private void loadPaymentezKeys(String business_id) {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String url = host + "business/" + business_id + "/paymentez/keys";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            JSONObject keysObj = new JSONObject(post.get("keys"));
                            keys = keysObj.keys();
                            Map<String, String> result = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = keysObj.getString(k);
                                result.put(k, v);
                            }

                            paymentez = new Paymentez();
                            paymentez.setClientApp(result.get("client_app"));
                            paymentez.setClientKey(result.get("client_key"));

                            // The SDK is configured here, before any card payment asks it for a
                            // session id.
                            com.paymentez.android.Paymentez.setEnvironment(true, paymentez.getClientApp(), paymentez.getClientKey());
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Fetches the business's PayPal client id into payPalKeys; a non-OK reply leaves payPalKeys
     * null, which the payment menu reports as missing keys.
     */
    private void loadPaypalKeys(String business_id) {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String url = host + "business/" + business_id + "/paypal/keys";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            JSONObject keysObj = new JSONObject(post.get("keys"));
                            keys = keysObj.keys();
                            Map<String, String> result = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = keysObj.getString(k);
                                result.put(k, v);
                            }

                            payPalKeys = new PayPalKeys();
                            payPalKeys.setClientId(result.get("client_id"));
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Requests the business's bank accounts, with type "biz", biz_id, a limit of 100 and skip 0
     * sent as parameters, and replaces bank_accounts with the parsed list.
     */
    private void loadBanks(String biz_id){
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String path = "banks/accounts";
        String url = host + path;
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = (String) keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            JSONArray items = new JSONArray(post.get("bank_accounts"));
                            // Replaces the list as a whole; dialogs opened earlier keep their
                            // adapter over the previous list.
                            bank_accounts = fillList(items);

                        } else {
                            Toast.makeText(this, post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", biz_id);
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Turns the accounts array into BankAccount objects with a nested Bank; the try wraps the
     * whole loop, so a malformed entry ends parsing and the accounts read so far are returned.
     */
    private List<BankAccount> fillList(JSONArray items){
        List<BankAccount> bank_accounts = new ArrayList<>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject bank_account = items.getJSONObject(i);
                Iterator keys = bank_account.keys();
                Map<String, String> bank_acc = new HashMap<>();
                while (keys.hasNext()){
                    String k = (String) keys.next();
                    String v = bank_account.getString(k);
                    bank_acc.put(k, v);
                }

                BankAccount bankAccount = new BankAccount();
                bankAccount.setId(bank_acc.get("id"));
                bankAccount.setAccount(bank_acc.get("account"));
                bankAccount.setBeneficiario(bank_acc.get("beneficiario"));
                bankAccount.setIdentification(bank_acc.get("identification"));
                bankAccount.setType(bank_acc.get("type"));

                JSONObject bank = new JSONObject(bank_acc.get("bank"));
                keys = bank.keys();
                Map<String, String> bnk = new HashMap<>();
                while (keys.hasNext()){
                    String k = (String) keys.next();
                    String v = bank.getString(k);
                    bnk.put(k, v);
                }

                Bank bnc = new Bank();
                bnc.setId(bnk.get("id"));
                bnc.setCode(bnk.get("code"));
                bnc.setName(bnk.get("name"));
                bnc.setImage(bnk.get("image"));
                bankAccount.setBank(bnc);
                bank_accounts.add(bankAccount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bank_accounts;
    }

    /**
     * Asks whether the order already has a voucher and only sets the button label: view voucher
     * for an OK reply, upload voucher for any other status; no progress dialog is shown.
     */
    private void checkVoucher() {
        String url = host + "pedidos/" + currentOrder.getId() + "/voucher";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            _upload_voucher_btn.setText(getResources().getString(R.string.ver_voucher));
                        } else {
                            _upload_voucher_btn.setText(getResources().getString(R.string.upload_voucher));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Uses the same voucher endpoint as checkVoucher, with a progress dialog; an OK reply opens
     * the voucher, and any other status is taken as no voucher and opens the bank picker to upload
     * one.
     */
    private void loadVoucher() {
        showProgress(getResources().getString(R.string.loading));
        String url = host + "pedidos/" + currentOrder.getId() + "/voucher";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            JSONObject voucherObj = new JSONObject(post.get("voucher"));
                            keys = voucherObj.keys();
                            Map<String, String> vouchr = new HashMap<>();
                            while (keys.hasNext()){
                                String k = keys.next();
                                String v = voucherObj.getString(k);
                                vouchr.put(k, v);
                            }

                            Voucher voucher = new Voucher();
                            voucher.setId(vouchr.get("id"));
                            voucher.setFilename(vouchr.get("filename"));
                            voucher.setEstado(vouchr.get("estado"));

                            showVoucher(voucher);
                        } else {
                            showBankAccount();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Shows the voucher image and its estado; only a RECHAZADO voucher gets a delete action, and
     * tapping the image opens it full screen.
     */
    private void showVoucher(Voucher voucher) {
        MaterialDialog.Builder mBuilder;
        if(voucher.getEstado().equals("RECHAZADO")){
            mBuilder = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.voucher))
                    .customView(R.layout.content_notification, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.delete))
                    .onPositive((dialog, which) -> deleteVoucher(voucher));
        }
        else{
            mBuilder = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.voucher))
                    .customView(R.layout.content_notification, true)
                    .negativeText(R.string.close);
        }

        // Built before the lookups below because the custom view exists only after build.
        MaterialDialog dialog = mBuilder.build();

        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(getResources().getString(R.string.estado) + ": " + voucher.getEstado());

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        Picasso.get().load(s3Url + "/photos/" + voucher.getFilename())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(image);

        image.setOnClickListener(v -> {
            String[] images = {s3Url + "/photos/" + voucher.getFilename()};
            new ImageViewer.Builder<>(this, images)
                    .setStartPosition(0)
                    .show();
        });

        dialog.show();
    }

    /**
     * Posts the voucher id to the order's voucher destroy endpoint; success only shows a toast.
     */
    private void deleteVoucher(Voucher voucher) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "pedidos/" + currentOrder.getId() + "/voucher/destroy";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("voucher_id", voucher.getId());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Opens the bank list with selection enabled, so tapping an account starts the voucher photo
     * flow for that bank; with no accounts a toast shows and the empty dialog still opens.
     */
    private void showBankAccount() {
        transfer2BankDialog2 = new MaterialDialog.Builder(this)
                .title(R.string.upload_voucher)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .build();
        TextView textView = (TextView) transfer2BankDialog2.findViewById(R.id.note);
        textView.setText(getResources().getString(R.string.select_bank2upload_voucher));
        ListView list_bank_accounts = (ListView) transfer2BankDialog2.findViewById(R.id.list_bank_accounts);
        if(bank_accounts.size() == 0){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();
        }
        adapterBank = new BankAccountsListAdapter(getApplicationContext(), (ArrayList<BankAccount>) bank_accounts, true);
        list_bank_accounts.setAdapter(adapterBank);
        transfer2BankDialog2.show();
    }

    /**
     * Lists the accounts for reference with selection off; autoDismiss is false so Save stays open
     * until payWithBank succeeds, and the close action dismisses explicitly.
     */
    private void showBankAccounts(Pedido pedido) {
        transfer2BankDialog = new MaterialDialog.Builder(this)
                .title(R.string.pay_with_deposit_or_bank_transfer)
                .customView(R.layout.content_bank_accounts2, true)
                .negativeText(R.string.close)
                .autoDismiss(false)
                .positiveText(R.string.save)
                .onPositive((dialog, which) -> payWithBank(pedido))
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        ListView list_bank_accounts = (ListView) transfer2BankDialog.findViewById(R.id.list_bank_accounts);
        if(bank_accounts.size() == 0){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();
        }
        adapterBank = new BankAccountsListAdapter(getApplicationContext(), (ArrayList<BankAccount>) bank_accounts, false);
        list_bank_accounts.setAdapter(adapterBank);
        transfer2BankDialog.show();
    }

    /**
     * Offers camera or gallery; either choice closes this dialog first and, once the picker
     * returns an image URI, opens the voucher form for the chosen bank.
     */
    public void showAddFotoDialog(BankAccount bank){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            PickerBuilder builder = new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(uri -> addVoucher(uri, bank))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            builder.start();
        });

        ImageButton gallery = dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            PickerBuilder builder = new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(uri -> addVoucher(uri, bank))
                    .setImageName("bank_accounts")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);
            builder.start();
        });
        dialog.show();
    }

    /**
     * Passes the image path, bank id and a source tag to the voucher dialog fragment through its
     * arguments.
     */
    private void addVoucher(Uri uri, BankAccount bankAccount){
        AddVoucherFragment voucherDialog = new AddVoucherFragment();
        Bundle bundle = new Bundle();
        bundle.putString("source", "OrdersActivity");
        bundle.putString("path", uri.getPath());
        bundle.putString("bank_id", bankAccount.getId());
        voucherDialog.setArguments(bundle);
        voucherDialog.show(fm, "add_voucher");
    }

    /**
     * Sends the voucher photo, its number and bank for the current order to the upload endpoint;
     * on success the voucher button switches to its view label.
     */
    public void uploadVoucher(String path, String nro, String bank_id){
        showProgress(getResources().getString(R.string.enviando_baucher));
        String url = host + "uploads/voucher";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            _upload_voucher_btn.setText(getResources().getString(R.string.ver_voucher));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File img = new File(path);
                try {
                    // An IOException here is only printed, and the upload continues with the file
                    // as it stands.
                    Utils.saveScaledPhotoToFile(img);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri fileUri = Uri.fromFile(img);

                params.put("token", usuario.getAuthToken());
                params.put("type", "pedidos");
                params.put("pedido_id", currentOrder.getId());
                params.put("banco_id", bank_id);
                params.put("nro", nro);
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", img.getName());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Posts only the token to the order's transferencia endpoint; on success the order is reloaded
     * and the bank dialog closed, on failure the dialog stays open for another try.
     */
    private void payWithBank(Pedido pedido) {
        showProgress(getResources().getString(R.string.saving));
        String url = host + "pedidos/" + pedido.getId() + "/transferencia";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            loadOrder();
                            transfer2BankDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }


    /**
     * Filled by listStoredCreditCards and shared with the card adapter, so removeCard's removal
     * shows in the open list after notifyDataSetChanged.
     */
    private ArrayList<TarjetaCredito> tarjetas;
    private CreditCardListAdapter creditCardAdapter;
    /**
     * The stored card list dialog, dismissed by showConfirmPayment before the confirmation opens.
     */
    private MaterialDialog old_credit_card_dialog = null;
    /**
     * Holds whichever card dialog is current, the new-card form or the stored-card confirmation;
     * both payment handlers dismiss it on success.
     */
    private MaterialDialog credit_card_dialog = null;
    /**
     * Loads the user's stored cards for this business; an OK reply with at least one card shows
     * the list, while an empty list or a non-OK reply goes straight to the new card form.
     */
    private void listStoredCreditCards(Pedido pedido) {
        showProgress(getResources().getString(R.string.wait));
        String url = host + "credit_cards/list";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            JSONArray items = new JSONArray(post.get("credit_cards"));
                            tarjetas = new ArrayList<>();
                            for (int i = 0; i < items.length(); i++) {
                                // A malformed card is skipped; the others are still listed.
                                try {
                                    JSONObject detalle = items.getJSONObject(i);
                                    keys = detalle.keys();
                                    Map<String, String> d = new HashMap<>();
                                    while (keys.hasNext()){
                                        String k = keys.next();
                                        String v = detalle.getString(k);
                                        d.put(k, v);
                                    }
                                    TarjetaCredito item = new TarjetaCredito();
                                    item.setBin(d.get("bin"));
                                    item.setStatus(d.get("status"));
                                    item.setToken(d.get("token"));
                                    item.setHolderName(d.get("holder_name"));
                                    item.setExpiryYear(d.get("expiry_year"));
                                    item.setExpiryMonth(d.get("expiry_month"));
                                    item.setTransactionReference(d.get("transaction_reference"));
                                    item.setType(d.get("type"));
                                    item.setNumber(d.get("number"));
                                    tarjetas.add(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Cards that failed to parse are not counted, so a reply whose cards
                            // all failed also opens the new card form.
                            if(tarjetas.size() > 0) {
                                showCreditCards();
                            }
                            else{
                                showCreditCardPayment();
                            }
                        } else {
                            showCreditCardPayment();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", pedido.getBusiness().getId());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Lists stored cards; the add action closes the list and opens the new card form, and
     * autoDismiss is off so each action closes the dialog itself.
     */
    private void showCreditCards() {
        old_credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.select_credit_card)
                .customView(R.layout.content_credit_card_list, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(getResources().getString(R.string.add))
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    showCreditCardPayment();
                })
                .build();

        ListView list_credit_cards = (ListView) old_credit_card_dialog.findViewById(R.id.list_credit_cards);
        creditCardAdapter = new CreditCardListAdapter(getApplicationContext(), tarjetas);
        list_credit_cards.setAdapter(creditCardAdapter);

        old_credit_card_dialog.show();
    }

    /**
     * Closes the card list and asks for the agreement checkbox and a password before paying
     * currentOrder with the chosen stored card.
     */
    private void showConfirmPayment(TarjetaCredito tarjeta) {
        old_credit_card_dialog.dismiss();
        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.confirm_payment)
                .customView(R.layout.content_credit_card3, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.pagar)
                .onPositive((dialog, which) -> {
                    CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.agree);
                    if (checkbox.isChecked()) {
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        String pass = password.getText().toString().trim();
                        if (pass.isEmpty()) {
                            password.setError(getResources().getString(R.string.error_field_required));
                        } else {
                            // A session id is taken from the Paymentez SDK at the moment of
                            // payment and sent with the request.
                            String session_id = com.paymentez.android.Paymentez.getSessionId(this);
                            payWithOldCreditCard(currentOrder, session_id, pass, tarjeta);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.should_agree), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();

        TextView terms_and_conditions = (TextView) credit_card_dialog.findViewById(R.id.terms_and_conditions);
        terms_and_conditions.setOnClickListener(v -> {
            TermsFragment termsFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            // The terms slug is "orders_" followed by the session language.
            bundle.putString("slug", "orders_" + session.getLang());
            termsFragment.setArguments(bundle);
            termsFragment.show(getSupportFragmentManager(), "payment_conditions");
        });

        TextView amount = (TextView) credit_card_dialog.findViewById(R.id.amount);
        amount.setText(BigDecimal.valueOf(currentOrder.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());

        ImageView image = (ImageView) credit_card_dialog.findViewById(R.id.image);
        int card;
        // Card type codes map to brand images, and any unknown code gets the generic card image.
        if (tarjeta.getType().equals("vi")) {
            card = R.mipmap.visa;
        } else if (tarjeta.getType().equals("ax")) {
            card = R.mipmap.amex;
        } else if (tarjeta.getType().equals("di")) {
            card = R.mipmap.diners;
        } else if (tarjeta.getType().equals("dc")) {
            card = R.mipmap.discover;
        } else if (tarjeta.getType().equals("mc")) {
            card = R.mipmap.mastercard;
        } else {
            card = R.mipmap.card;
        }
        Picasso.get()
                .load(card)
                .placeholder(R.drawable.baseline_credit_card_black_48)
                .error(R.drawable.baseline_credit_card_black_48)
                .into(image);

        TextView number = (TextView) credit_card_dialog.findViewById(R.id.number);
        // Shows the bin, a fixed mask and the stored number part.
        number.setText(tarjeta.getBin() + "XXXXXX" + tarjeta.getNumber());

        TextView hard_holder = (TextView) credit_card_dialog.findViewById(R.id.card_holder);
        hard_holder.setText(tarjeta.getHolderName());

        TextView expiring = (TextView) credit_card_dialog.findViewById(R.id.expiring);

        String _month;
        // Single-digit months get a leading zero, so "3" shows as "03"; the year keeps the
        // characters after the first two, so "2027" shows as "27".
        if (Integer.parseInt(tarjeta.getExpiryMonth()) > 9) {
            _month = tarjeta.getExpiryMonth();
        } else {
            _month = "0" + tarjeta.getExpiryMonth();
        }
        String _year = tarjeta.getExpiryYear().substring(2);
        expiring.setText(_month + "/" + _year);

        credit_card_dialog.show();
    }

    /**
     * Pays with a stored card token and the password, sending the Paymentez session id; success
     * updates the screen in place instead of reloading.
     */
    private void payWithOldCreditCard(Pedido pedido, String session_id, String password, TarjetaCredito tarjeta) {
        showProgress(getResources().getString(R.string.pagando));
        String url = host + "pedidos/" + pedido.getId() + "/credit_card";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            credit_card_dialog.dismiss();
                            _payment_btn.setEnabled(false);
                            _payment_btn.setText(getResources().getString(R.string.paid));
                            _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                            _qr_btn.setVisibility(View.VISIBLE);
                            if(currentOrder.getDelivery().equals("HOME")) {
                                _nota.setText(getResources().getString(R.string.delivered_soon));
                            }
                            else{
                                _nota.setText(getResources().getString(R.string.withdraw_your_order));
                            }
                            // The returned transaction id replaces the hash, so the QR button
                            // shown above encodes the new payment.
                            currentOrder.setHash(post.get("transaction_id"));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagado), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("session_id", session_id);
                params.put("card_token", tarjeta.getToken());
                params.put("password", password);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Renders stored cards with the view holder pattern; a tap confirms payment with the row's
     * card and a long press offers to delete it.
     */
    private class CreditCardListAdapter extends BaseAdapter {
        private ArrayList<TarjetaCredito> listData;
        private LayoutInflater layoutInflater;

        private CreditCardListAdapter(Context context, ArrayList<TarjetaCredito> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_credit_cards, null);
                holder = new ViewHolder();

                holder.image = convertView.findViewById(R.id.image);
                holder.number = convertView.findViewById(R.id.number);
                holder.hard_holder = convertView.findViewById(R.id.card_holder);
                holder.expiring = convertView.findViewById(R.id.expiring);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Set on every bind so a recycled row's listeners, which read the card from the tag,
            // act on the card now shown.
            holder.card = listData.get(position);

            // Starts as the generic image and is replaced only for a known type code.
            int card = R.mipmap.card;
            if (listData.get(position).getType().equals("vi")) {
                card = R.mipmap.visa;
            } else if (listData.get(position).getType().equals("ax")) {
                card = R.mipmap.amex;
            } else if (listData.get(position).getType().equals("di")) {
                card = R.mipmap.diners;
            } else if (listData.get(position).getType().equals("dc")) {
                card = R.mipmap.discover;
            } else if (listData.get(position).getType().equals("mc")) {
                card = R.mipmap.mastercard;
            }
            Picasso.get()
                    .load(card)
                    .placeholder(R.drawable.baseline_credit_card_black_48)
                    .error(R.drawable.baseline_credit_card_black_48)
                    .into(holder.image);

            holder.number.setText(listData.get(position).getBin() + "XXXXXX" + listData.get(position).getNumber());

            holder.hard_holder.setText(listData.get(position).getHolderName());

            String _month;
            if (Integer.parseInt(listData.get(position).getExpiryMonth()) > 9) {
                _month = listData.get(position).getExpiryMonth();
            } else {
                _month = "0" + listData.get(position).getExpiryMonth();
            }
            String _year = listData.get(position).getExpiryYear().substring(2);
            holder.expiring.setText(_month + "/" + _year);

            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                showConfirmPayment(h.card);
            });

            convertView.setOnLongClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                showConfirmRemoveCardBox(h.card);
                return true;
            });

            return convertView;
        }

        class ViewHolder {
            TarjetaCredito card;
            ImageView image;
            TextView number;
            TextView hard_holder;
            TextView expiring;
        }
    }

    /**
     * Asks before deleting, then hands the card to removeCard.
     */
    private void showConfirmRemoveCardBox(TarjetaCredito tarjeta){
        new MaterialDialog.Builder(this)
                .title(R.string.delete_credit_card)
                .content(R.string.confirm_remove_card)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> removeCard(tarjeta))
                .negativeText(R.string.cancel)
                .show();

    }

    /**
     * Deletes a stored card for this business by its token; on success the card is removed from
     * tarjetas and the open list redrawn.
     */
    private void removeCard(TarjetaCredito tarjeta){
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "credit_cards/destroy";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            // remove uses TarjetaCredito's equals, and the object passed in is the
                            // one from this same list.
                            tarjetas.remove(tarjeta);
                            creditCardAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", currentOrder.getBusiness().getId());
                params.put("card_token", tarjeta.getToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Shows the new card form with the amount and terms; paying needs the agreement checkbox and a
     * card that the widget returns and validateCard accepts, otherwise a toast explains and the
     * form stays open.
     */
    private void showCreditCardPayment(){
        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.pay_with_credit_card)
                .customView(R.layout.content_credit_card2, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .positiveText(R.string.pagar)
                .onPositive((dialog, which) -> {
                    CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.agree);
                    if(checkBox.isChecked()) {
                        CardMultilineWidget cardMultilineWidget = (CardMultilineWidget) dialog.findViewById(R.id.card_multiline_widget);
                        Card card = cardMultilineWidget.getCard();
                        if(card == null){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            if (card.validateCard()) {
                                String session_id = com.paymentez.android.Paymentez.getSessionId(this);
                                payWithCreditCard(session_id, card);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.should_agree), Toast.LENGTH_SHORT).show();
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        TextView terms_and_conditions = (TextView) credit_card_dialog.findViewById(R.id.terms_and_conditions);
        terms_and_conditions.setOnClickListener(v -> {
            TermsFragment termsFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            // The terms slug here is "payments_" followed by the session language, unlike the
            // "orders_" slug of the stored card confirmation.
            bundle.putString("slug", "payments_" + session.getLang());
            termsFragment.setArguments(bundle);
            termsFragment.show(getSupportFragmentManager(), "payment_conditions");
        });

        TextView amount = (TextView) credit_card_dialog.findViewById(R.id.amount);
        amount.setText(BigDecimal.valueOf(currentOrder.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());

        credit_card_dialog.show();
    }

    /**
     * Pays currentOrder with the card data typed into the widget and an empty card token, with the
     * holder name upper-cased; success handling matches payWithOldCreditCard.
     */
    private void payWithCreditCard(String session_id, Card card) {
        showProgress(getResources().getString(R.string.pagando));
        String url = host + "pedidos/" + currentOrder.getId() + "/credit_card";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            credit_card_dialog.dismiss();
                            _payment_btn.setEnabled(false);
                            _payment_btn.setText(getResources().getString(R.string.paid));
                            _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                            _qr_btn.setVisibility(View.VISIBLE);
                            if(currentOrder.getDelivery().equals("HOME")) {
                                _nota.setText(getResources().getString(R.string.delivered_soon));
                            }
                            else{
                                _nota.setText(getResources().getString(R.string.withdraw_your_order));
                            }
                            currentOrder.setHash(post.get("transaction_id"));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagado), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("session_id", session_id);
                params.put("holder_name", card.getHolderName().toUpperCase());
                params.put("card_number", card.getNumber());
                params.put("year", String.valueOf(card.getExpiryYear()));
                params.put("month", String.valueOf(card.getExpiryMonth()));
                params.put("cvc", card.getCVC());
                params.put("type", card.getType());
                params.put("card_auth", card.getCard_auth());
                params.put("card_token", "");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Set from the last balance reply of loadSaldo.
     */
    private Double saldo = 0.0;
    /**
     * Requires a client identification, otherwise offers to open the client data form; with one,
     * shows a non-cancelable confirmation that pays from the multichain wallet once a password is
     * typed.
     */
    private void confirmMultichainPayment(Pedido pedido) {
        if (!usuario.getClient().getIdentification().equals("")) {
            confirmMultichainTransactionDialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.confirm_transaction))
                    .customView(R.layout.content_taxi_payment, true)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.pay)
                    .onPositive((dialog, which) -> {
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        if (!password.getText().toString().trim().isEmpty()) {
                            makePayment("multichain", pedido, password.getText().toString().trim());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            TextView valor = (TextView) confirmMultichainTransactionDialog.findViewById(R.id.valor);
            valor.setText(BigDecimal.valueOf(pedido.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + pedido.getMoneda());

            EditText password = (EditText) confirmMultichainTransactionDialog.findViewById(R.id.password);
            ImageView show_pass = (ImageView) confirmMultichainTransactionDialog.findViewById(R.id.show_pass);
            show_pass.setOnClickListener(v -> {
                // getInstance returns a shared instance, so the comparison tells whether the field
                // is masked; tapping toggles between masked and plain text.
                if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else{
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });

            // The dialog is built and shown before the balance request starts, because loadSaldo
            // writes into this dialog field when the reply arrives.
            confirmMultichainTransactionDialog.show();

            loadSaldo(pedido.getMoneda());
        } else {
            showNoIdentityMessageBox();
        }
    }

    /**
     * Set from the last replies of loadSaldoUsdt, parsed from the "usdt" and "trx" entries.
     */
    private Double saldo_usdt = 0.0;
    private Double saldo_trx = 0.0;
    /**
     * Same flow as the multichain payment, for the USDT wallet: shows the order total in its
     * currency and the USD total labeled USDT, and reveals the TRX balance row.
     */
    private void confirmUsdtPayment(Pedido pedido) {
        if (!usuario.getClient().getIdentification().equals("")) {
            confirmUsdtTransactionDialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.confirm_transaction))
                    .customView(R.layout.content_wallet_payment, true)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.pay)
                    .onPositive((dialog, which) -> {
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        if (!password.getText().toString().trim().isEmpty()) {
                            makePayment("usdt", pedido, password.getText().toString().trim());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            TextView valor = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.valor);
            // This local TextView shares its name with the Double field, which it hides inside
            // this method.
            TextView saldo_trx = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
            saldo_trx.setVisibility(View.VISIBLE);
            valor.setText(BigDecimal.valueOf(pedido.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + pedido.getMoneda());

            TextView total = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.total);
            total.setText(BigDecimal.valueOf(pedido.getImporteTotalUsd()).setScale(2, RoundingMode.HALF_UP).toString() + " USDT");

            EditText password = (EditText) confirmUsdtTransactionDialog.findViewById(R.id.password);
            ImageView show_pass = (ImageView) confirmUsdtTransactionDialog.findViewById(R.id.show_pass);
            show_pass.setOnClickListener(v -> {
                if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else{
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });

            confirmUsdtTransactionDialog.show();

            // Started after show, since the reply writes into confirmUsdtTransactionDialog.
            loadSaldoUsdt();
        } else {
            showNoIdentityMessageBox();
        }
    }

    /**
     * Loads the user's balance in the order currency and writes the raw balance text into the
     * multichain dialog; network errors are ignored and JSON errors only printed.
     */
    private void loadSaldo(String moneda) {
        String url = host + "wallet/balance";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            saldo = Double.parseDouble(post.get("balance"));
                            TextView _saldo = (TextView) confirmMultichainTransactionDialog.findViewById(R.id.saldo);
                            _saldo.setText(post.get("balance") + " " + moneda);
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("moneda", moneda);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Loads the user's USDT and TRX balances into the USDT dialog; like loadSaldo it ignores
     * network errors.
     */
    private void loadSaldoUsdt() {
        String url = host + "wallet/usdt/saldo";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            saldo_usdt = Double.parseDouble(post.get("usdt"));
                            saldo_trx = Double.parseDouble(post.get("trx"));
                            TextView _saldo = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo);
                            _saldo.setText(post.get("usdt") + " USDT");
                            TextView _saldo_trx = (TextView) confirmUsdtTransactionDialog.findViewById(R.id.saldo_trx);
                            _saldo_trx.setText(post.get("trx") + " TRX");
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Asks for confirmation before cancelling the order.
     */
    public void confirmAnularPedido(Pedido pedido){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.anular_pedido))
                .content(getResources().getString(R.string.confirm_anular_pedido))
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> anularPedido(pedido))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts to the order's anular endpoint; on success it asks the orders list fragment to reload,
     * when one is registered, and closes this screen.
     */
    private void anularPedido(Pedido pedido) {
        showProgress(getResources().getString(R.string.anulando));
        String url = host + "pedidos/" + pedido.getId() + "/anular";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pedido_anulado), Toast.LENGTH_SHORT).show();
                            if(unomas.ordersFragment != null) {
                                unomas.ordersFragment.reload();
                            }
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Asks for confirmation before switching the order to cash on delivery.
     */
    public void confirmPaymentContraentrega(Pedido pedido){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.pay_against_delivery))
                .content(getResources().getString(R.string.confirm_pay_against_delivery))
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> pagarContraEntrega(pedido))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts to the order's contraentrega endpoint and reloads the order on success, so fillData
     * redraws from the server's new state.
     */
    private void pagarContraEntrega(Pedido pedido) {
        showProgress(getResources().getString(R.string.saving));
        String url = host + "pedidos/" + pedido.getId() + "/contraentrega";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            loadOrder();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Pays from the named wallet, "multichain" or "usdt", with the wallet password; on success
     * only that wallet's dialog is dismissed and the screen is updated in place, including the
     * hash used by the QR button.
     */
    private void makePayment(String wallet, Pedido pedido, String password) {
        showProgress(getResources().getString(R.string.paying));
        String url = host + "buy/order";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> post = new HashMap<>();
                        while (keys.hasNext()){
                            String k = keys.next();
                            String v = jsonObj.getString(k);
                            post.put(k, v);
                        }
                        if ("OK".equals(post.get("status"))) {
                            if(wallet.equals("multichain")) {
                                confirmMultichainTransactionDialog.dismiss();
                            }
                            if(wallet.equals("usdt")) {
                                confirmUsdtTransactionDialog.dismiss();
                            }
                            _payment_btn.setEnabled(false);
                            _payment_btn.setText(getResources().getString(R.string.paid));
                            _payment_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                            _qr_btn.setVisibility(View.VISIBLE);
                            if(currentOrder.getDelivery().equals("HOME")) {
                                _nota.setText(getResources().getString(R.string.delivered_soon));
                            }
                            else{
                                _nota.setText(getResources().getString(R.string.withdraw_your_order));
                            }
                            currentOrder.setHash(post.get("transaction_id"));
                        } else {
                            Toast.makeText(getApplicationContext(), post.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("order_id", pedido.getId());
                params.put("password", password);
                params.put("wallet", wallet);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Explains that billing data is missing and opens ClientDataActivity with the "btn" extra set
     * to "save".
     */
    private void showNoIdentityMessageBox(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.datos_para_facturacion))
                .content(getResources().getString(R.string.no_identity))
                .positiveText(R.string.fill_form)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(getApplicationContext(), ClientDataActivity.class);
                    intent.putExtra("btn", "save");
                    startActivity(intent);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shows the stored shipping address; address and address2 are joined with ", ", and the
     * coordinates print as Java doubles, such as "-0.2", or "0.0" when the location entries were
     * equal.
     */
    private void showShippingAddress() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address, true)
                .negativeText(R.string.close)
                .build();

        TextView province = (TextView) dialog.findViewById(R.id.province);
        province.setText(currentOrder.getShippingAddress().getProvince().getName());

        TextView city = (TextView) dialog.findViewById(R.id.city);
        city.setText(currentOrder.getShippingAddress().getCity().getName());

        TextView address = (TextView) dialog.findViewById(R.id.address);
        address.setText(currentOrder.getShippingAddress().getAddress() + ", " + currentOrder.getShippingAddress().getAddress2());

        TextView referencia = (TextView) dialog.findViewById(R.id.referencia);
        referencia.setText(currentOrder.getShippingAddress().getReferencia());

        TextView postal_code = (TextView) dialog.findViewById(R.id.postal_code);
        postal_code.setText(currentOrder.getShippingAddress().getPostalCode());

        TextView latitud = (TextView) dialog.findViewById(R.id.latitud);
        latitud.setText(String.valueOf(currentOrder.getLat()));

        TextView longitud = (TextView) dialog.findViewById(R.id.longitud);
        longitud.setText(String.valueOf(currentOrder.getLng()));

        dialog.show();
    }

    /**
     * Shows the courier name, code and retirement time; fillData only wires this up when a courier
     * exists.
     */
    private void showCourierDataBox() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.courier_data))
                .customView(R.layout.content_courier_data, true)
                .negativeText(R.string.close)
                .build();

        TextView name = (TextView) dialog.findViewById(R.id.name);
        name.setText(currentOrder.getCourier().getName());

        TextView code = (TextView) dialog.findViewById(R.id.code);
        code.setText(currentOrder.getCourier().getCode());

        TextView retirement = (TextView) dialog.findViewById(R.id.retirement);
        retirement.setText(currentOrder.getCourier().getRetirementAt());

        dialog.show();
    }

    /**
     * Renders bank accounts; enable_selection is true only for the voucher upload picker, and each
     * adapter instance uses a single value, so rows never mix the two modes.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;
        private Boolean enable_selection;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData, Boolean enable_selection) {
            this.listData = listData;
            this.enable_selection = enable_selection;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();

                holder.item = convertView.findViewById(R.id.item);
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                holder.account = convertView.findViewById(R.id.account);
                holder.beneficiario = convertView.findViewById(R.id.beneficiario);
                holder.identification = convertView.findViewById(R.id.identification);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bank = listData.get(position);

            // An empty bank image name loads the placeholder directly instead of requesting a
            // file.
            if (listData.get(position).getBank().getImage().equals("")) {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            } else {
                Picasso.get()
                        .load(s3Url + "/photos/" + listData.get(position).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.name.setText(listData.get(position).getBank().getName());
            // CORRIENTE and AHORRO get their account type labels, and any other type falls back to
            // the correo string.
            String type = getResources().getString(R.string.correo);
            if (listData.get(position).getType().equals("CORRIENTE")) {
                type = getResources().getString(R.string.cuenta_corriente);
            } else if (listData.get(position).getType().equals("AHORRO")) {
                type = getResources().getString(R.string.cuenta_ahorros);
            }
            holder.account.setText(type.toUpperCase() + ": " + listData.get(position).getAccount());

            String bnf = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(bnf.toUpperCase() + ": " + listData.get(position).getBeneficiario());

            holder.identification.setText("ID: " + listData.get(position).getIdentification());

            if(enable_selection) {
                // The holder is tagged on the item view itself, because that is the view whose
                // listener reads it back.
                holder.item.setTag(holder);
                holder.item.setOnClickListener(v -> {
                    ViewHolder h = (ViewHolder) v.getTag();
                    // Closes the picker before asking for the photo source for this bank.
                    transfer2BankDialog2.dismiss();
                    showAddFotoDialog(h.bank);
                });
            }
            return convertView;
        }

        class ViewHolder {
            BankAccount bank;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            RelativeLayout item;
        }
    }

    /**
     * Renders the order's detail lines; tapping a line opens the item popup for that item without
     * its action button.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pedidos, null);
                holder = new ViewHolder();

                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                holder.description = convertView.findViewById(R.id.description);
                holder.precio_unitario = convertView.findViewById(R.id.precio_unitario);
                holder.precio_total = convertView.findViewById(R.id.precio_total);
                holder.cantidad = convertView.findViewById(R.id.cantidad);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.detalle = listData.get(position);

            holder.name.setText(listData.get(position).getItem().getName());
            // Descriptions are rendered as HTML, so markup in the item text shows formatted.
            holder.description.setText(Html.fromHtml(listData.get(position).getItem().getDescription()));
            // Prices of zero or less hide their field. A recycled row is made visible again
            // for a later row that has a price.
            if(listData.get(position).getPrecioUnitario() > 0) {
                holder.precio_unitario.setVisibility(View.VISIBLE);
                holder.precio_unitario.setText(BigDecimal.valueOf(listData.get(position).getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());
            }
            else{
                holder.precio_unitario.setVisibility(View.GONE);
            }
            if(listData.get(position).getPrecioTotal() > 0) {
                holder.precio_total.setVisibility(View.VISIBLE);
                holder.precio_total.setText(BigDecimal.valueOf(listData.get(position).getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentOrder.getMoneda());
            }
            else{
                holder.precio_total.setVisibility(View.GONE);
            }
            // The quantity is a double, so 2 shows as "2.0".
            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the first image is shown, falling back to a placeholder when the item has none.
            if (listData.get(position).getItem().getImages().size() > 0) {
                String image = s3Url + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get()
                        .load(image)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.default_image)
                        .into(holder.image);
            } else {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }

            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                // The popup opens only when the item id parses to a positive integer: "17" opens
                // it, "0" does nothing.
                if(Integer.parseInt(h.detalle.getItem().getId()) > 0) {
                    ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", h.detalle.getItem().getId());
                    bundle.putString("biz_id", currentOrder.getBusiness().getId());
                    bundle.putBoolean("show_loc", true);
                    bundle.putBoolean("show_btn", false);
                    itemPopupFragment.setArguments(bundle);
                    itemPopupFragment.show(fm, "item_popup");
                }
            });

            return convertView;
        }

        class ViewHolder {
            PedidoDetalle detalle;
            RoundedImageView image;
            TextView name;
            TextView description;
            TextView cantidad;
            TextView precio_unitario;
            TextView precio_total;
        }
    }

}

/*
 * Shows one order to a business user and lets them move its delivery forward. onCreate reads the
 * session token and the order id from the intent. loadOrder posts to the API, rebuilds the nested
 * JSON into a Pedido kept in currentOrder, calls fillData to build the screen, and then calls
 * loadEmployees to fetch the staff into employees and employees_bkp. The bottom button goes
 * through sendPayDeliver, which picks a confirmation dialog or a send path from the delivery
 * status, order state, delivery mode and shipper. Each path posts one request and, on "OK", greys
 * the button through recibido, enviado or entregado. Two inner adapters draw the order lines and
 * the employee picker, whose search filters employees in place against the backup copy.
 */
package ec.unomas.app.biz.orders;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import ec.unomas.app.models.Courier;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads two intent extras: order_id, a string used in the order URL, and show_menu, a boolean that
 * defaults to true. Every network call goes through the request queue from HelperUtil and runs its
 * callbacks on the main thread, so the shared fields below are only touched from the UI thread.
 */
public class ViewOrderActivity extends AppCompatActivity {

    /**
     * Views bound by ButterKnife.bind in onCreate; they are null until that call, so nothing may
     * touch them earlier.
     */
    @BindView(R.id.fecha)              TextView _fecha;
    @BindView(R.id.fecha_txt)          TextView _fecha_txt;
    @BindView(R.id.payment)            TextView _payment;
    @BindView(R.id.payment_wrapper)    RelativeLayout _payment_wrapper;
    @BindView(R.id.delivery)           TextView _delivery;
    @BindView(R.id.nota)               TextView _nota;
    @BindView(R.id.observacion)        TextView _observacion;
    @BindView(R.id.total_pagar)        TextView _total_pagar;
    @BindView(R.id.total_pagar_txt)    TextView _total_pagar_txt;
    @BindView(R.id.estado)             TextView _estado;
    @BindView(R.id.fecha_envio_wrapper)   RelativeLayout _fecha_envio_wrapper;
    @BindView(R.id.fecha_envio)     TextView _fecha_envio;
    @BindView(R.id.fecha_entrega_wrapper) RelativeLayout _fecha_entrega_wrapper;
    @BindView(R.id.fecha_entrega)   TextView _fecha_entrega;
    @BindView(R.id.courier_data)    TextView _courier_data;
    @BindView(R.id.bottom_wrapper)      RelativeLayout _bottom_wrapper;
    @BindView(R.id.delivered_btn)       Button _delivered_btn;
    @BindView(R.id.send_with_employee)  TextView _send_with_employee;
    /**
     * The application object, cast from getApplication in onCreate.
     */
    private UNOMAS unomas;
    /**
     * Gives the stored user details; onCreate reads only auth_token from it.
     */
    SessionManager session;
    /**
     * Rebuilt by every fillData call over the order's detail lines.
     */
    private CustomListAdapter adapterNormal;
    /**
     * The list the employee picker shows. loadEmployees replaces the reference, while
     * sendWidthEmployee and filterEmployees change its contents in place so the adapter sees the
     * changes.
     */
    private List<Employee> employees      = new ArrayList<>();
    /**
     * The full employee list from the last loadEmployees response; every rebuild of employees
     * starts from this copy.
     */
    private List<Employee> employees_bkp  = new ArrayList<>();
    private EmployeesListAdapter adapterEmployees;
    private Handler handler = new Handler();
    private ListView list_pedidos;
    private FragmentManager fm;
    /**
     * Base URL for images; avatars are loaded from s3 + "/avatars/" and photos from s3 +
     * "/photos/".
     */
    private String s3;
    /**
     * Kept as fields so code outside the builder can reach them; the employee row click dismisses
     * employees_dialog.
     */
    private MaterialDialog employees_dialog, sendWithCourierDialog;
    /**
     * Buttons inside the courier dialog, stored so the date and time picker callbacks can write
     * the chosen values into them.
     */
    private Button date_btn;
    private Button time_btn;
    /**
     * API prefix; paths such as "pedidos/" + id are appended to it with no separator added.
     */
    private String host;
    /**
     * Holds the dialog from the latest showProgress call, and the request callbacks dismiss
     * whichever dialog it holds when they run.
     */
    private ProgressDialog progressDialog;
    private boolean show_menu = true;
    /**
     * Null until loadOrder parses a successful response; the menu action checks it, and fillData,
     * the dialogs and the send paths read it afterwards.
     */
    private Pedido currentOrder = null;
    /**
     * Used here only to carry the auth token, which every request sends as the "token" form field.
     */
    private User usuario = new User();
    /**
     * Tells the employee adapter its list changed; filterEmployees runs it directly, after the
     * adapter has been created by sendWidthEmployee.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run() {
            adapterEmployees.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before ButterKnife.bind so the annotated views can be found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        ButterKnife.bind(this);


        unomas = (UNOMAS) getApplication();

        // Session manager
        session = new SessionManager(getApplicationContext());

        // Se obtienen los datos del usuario
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here; later requests read it through usuario.getAuthToken in
        // their getParams.
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        fm = getSupportFragmentManager();

        list_pedidos = (ListView) findViewById(R.id.list_pedidos);

        // A missing extra means true, so the location menu shows unless the caller passes false.
        show_menu = this.getIntent().getBooleanExtra("show_menu",true);

        // Both listeners read currentOrder, which is why the bottom area stays hidden until the
        // order has loaded.
        _delivered_btn.setOnClickListener(v -> sendPayDeliver());

        _send_with_employee.setOnClickListener(v -> sendWidthEmployee());

        // fillData makes the wrapper visible again once loadOrder has filled currentOrder.
        _bottom_wrapper.setVisibility(View.GONE);

        // The order request is asynchronous; the screen stays mostly empty until its response
        // reaches fillData.
        loadOrder(this.getIntent().getStringExtra("order_id"));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With show_menu false nothing is inflated, but returning true still lets the (empty) menu
        // be displayed.
        if(show_menu) getMenuInflater().inflate(R.menu.menu_marker, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if(id == R.id.action_place && currentOrder != null){
            Intent i = new Intent(getApplicationContext(),ClientLocationActivity.class);
            i.putExtra("order_id",currentOrder.getId());
            i.putExtra("biz_id",currentOrder.getBusiness().getId());
            i.putExtra("_title", getResources().getString(R.string.client_location));
            i.putExtra("title",currentOrder.getUser().getFullname());
            i.putExtra("description",currentOrder.getDescription());
            // The avatar is sent as a full URL, or as an empty string when the profile has no
            // avatar, so the receiver always gets a non-null image extra.
            if(currentOrder.getUser().getProfile().getAvatar() != null && !currentOrder.getUser().getProfile().getAvatar().equals("")) {
                i.putExtra("image",s3 + "/avatars/" + currentOrder.getUser().getProfile().getAvatar());
            } else {
                i.putExtra("image","");
            }
            // Latitude and longitude are the doubles parsed from the order's location array in
            // loadOrder.
            i.putExtra("lat", currentOrder.getLat());
            i.putExtra("lng",currentOrder.getLng());
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Replaces the action bar title with a custom view showing the customer name, the order
     * subtitle and a round picture. An empty picture falls back to a bundled avatar, male for
     * gender "m" and female for any other value; picture and gender must not be null. Tapping the
     * picture opens the customer's profile from currentOrder, so the view is only installed by
     * fillData after currentOrder is set.
     */
    public void setToolbar(String title, String subtitle, String picture, String gender){

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_action_bar_layout,null);
        TextView txtTitle = (TextView) view.findViewById(R.id.toolbar_title);
        txtTitle.setText(title);
        TextView txtSubTitle = (TextView) view.findViewById(R.id.toolbar_subtitle);
        txtSubTitle.setText(subtitle);

        ImageView status = (ImageView) view.findViewById(R.id.status);
        // The status indicator in the shared action bar layout is not used on this screen.
        status.setVisibility(View.GONE);  // Ocultar el indicador de status

        ActionBar actionBar = getSupportActionBar();
        // Turning off the built-in title keeps it from being drawn over the custom view set at the
        // end.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Se establece el ícono
        CircularImageView _picture = (CircularImageView) view.findViewById(R.id.toolbar_logo);
        if(!picture.equals("")) {
            // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales the
            // download to the view size before it is shown.
            Picasso.get().load(s3 + "/avatars/" + picture)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_picture);
        } else {
            if(gender.equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(_picture);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(_picture);
            }
        }
        // The listener reads currentOrder when tapped, not when built, so it uses whatever order
        // is loaded at that moment.
        _picture.setOnClickListener(view1 -> {
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id",currentOrder.getUser().getId());
            startActivity(intent);
        });

        actionBar.setCustomView(view);

    }

    // --------------------------------------------------
    // :: Cargar un pedido
    // --------------------------------------------------
    private void loadOrder(final String order_id){

        // Posts the token and module "pedidos" to pedidos/<id> and builds a Pedido from the reply.
        // Each JSON level is flattened into a Map<String,String> with getString, so nested objects
        // and arrays arrive as JSON text and are parsed again, and a JSON null arrives as the
        // four-letter text "null". After a successful parse the order goes to currentOrder,
        // fillData and then loadEmployees; any JSONException leaves currentOrder unchanged and
        // shows the connection error.
        String url = host + "pedidos/" + order_id;
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest orderRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {

                        // The top level holds at least status, and either pedido or error; every
                        // value is copied as text.
                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        // Comparing with the literal first keeps a missing status (null) in the
                        // error branch.
                        if("OK".equals(status)) {

                            // Se convierte el pedido en un JSON Object
                            JSONObject ped = new JSONObject(res.get("pedido"));
                            // Se recorren y se agregan al HashMap
                            keys = ped.keys();
                            // Keys of the order object; the setters below read from this map and
                            // get null for any key the server leaves out.
                            Map<String, String> p = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = ped.getString(key);
                                p.put(key,value);
                            }

                            Pedido pedido = new Pedido();
                            pedido.setId(p.get("id"));
                            pedido.setCode(p.get("code"));
                            pedido.setImage(p.get("image"));
                            pedido.setDescription(p.get("description"));
                            // isNull is checked on the JSON object itself because the flattened
                            // map would hold "null" text; the empty string lets fillData hide the
                            // observation view.
                            pedido.setObservacion(ped.isNull("observacion") ? "" : p.get("observacion"));
                            pedido.setFecha(p.get("fecha"));
                            pedido.setDelivery(p.get("delivery"));
                            pedido.setDeliveryStatus(p.get("delivery_status"));
                            pedido.setPayment(p.get("payment"));
                            pedido.setMotivo(p.get("motivo"));
                            pedido.setEstado(p.get("estado"));
                            pedido.setShippedBy(p.get("shipped_by"));
                            pedido.setSendedAt(p.get("sended_at"));
                            pedido.setDeliveredAt(p.get("delivered_at"));
                            pedido.setCreated(p.get("created"));
                            pedido.setHash(p.get("transaction_id"));
                            // The total arrives as text and is parsed here; for example "12.5"
                            // gives 12.5.
                            pedido.setImporteTotal(Double.parseDouble(p.get("importeTotal")));
                            pedido.setMoneda(p.get("moneda"));

                            // location is itself JSON text inside the flattened map, so it is
                            // parsed again as an array.
                            JSONArray ja = new JSONArray(p.get("location"));
                            // The server sends location as [longitude, latitude], so index 1 is
                            // the latitude and index 0 the longitude. getDouble accepts integer
                            // or decimal values, for example 0 or 0.0, and throws JSONException
                            // otherwise.
                            double lat = ja.getDouble(1);
                            double lng = ja.getDouble(0);
                            pedido.setLat(lat);
                            pedido.setLng(lng);

                            // Datos del courier si ya fue enviado
                            if(p.get("courier") != null && !p.get("courier").equals("null")) {
                                // Se convierte en JSON Object
                                JSONObject co = new JSONObject(p.get("courier"));
                                // Se recorren y se agregan al HashMap
                                keys = co.keys();
                                // Read only when the key exists and is not JSON null, which the
                                // flattening turned into the text "null". Without it the order has
                                // no courier and fillData hides the courier link.
                                Map<String, String> c = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = co.getString(key);
                                    c.put(key, value);
                                }
                                // Only code, name and retirement_at are kept, which is exactly
                                // what showCourierDataBox displays.
                                Courier courier = new Courier();
                                courier.setCode(c.get("code"));
                                courier.setName(c.get("name"));
                                courier.setRetirementAt(c.get("retirement_at"));
                                pedido.setCourier(courier);
                            }

                            // La dirección de envío
                            if(p.get("shipping_address") != null && !p.get("shipping_address").equals("null")) {
                                // Se convierte en JSON Object
                                JSONObject addr = new JSONObject(p.get("shipping_address"));
                                // Se recorren y se agregan al HashMap
                                keys = addr.keys();
                                // Same null rule as the courier. A missing address leaves the
                                // delivery label plain and not clickable in fillData.
                                Map<String, String> a = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = addr.getString(key);
                                    a.put(key, value);
                                }
                                // Province and city are kept by name only, since
                                // showShippingAddress only prints them.
                                ShippingAddress address = new ShippingAddress();
                                address.setId(a.get("id"));
                                Province province = new Province();
                                province.setName(a.get("province"));
                                address.setProvince(province);
                                City city = new City();
                                city.setName(a.get("city"));
                                address.setCity(city);
                                address.setAddress(a.get("address"));
                                address.setAddress2(a.get("address2"));
                                address.setPostalCode(a.get("postal_code"));
                                pedido.setShippingAddress(address);
                            }

                            // La empresa
                            JSONObject biz = new JSONObject(p.get("business"));
                            // Se recorren y se agregan al HashMap
                            keys = biz.keys();
                            // The business object is required; only its id and an optional
                            // delivery partner are kept.
                            Map<String, String> b = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = biz.getString(key);
                                b.put(key,value);
                            }
                            Business business = new Business();
                            business.setId(b.get("id"));

                            // Datos de la empresa delivery
                            if(b.get("delivery_biz") != null && !b.get("delivery_biz").equals("null")) {
                                // Se convierte en JSON Object
                                JSONObject deli = new JSONObject(b.get("delivery_biz"));
                                // Se recorren y se agregan al HashMap
                                keys = deli.keys();
                                // The delivery partner is what sendWidthThirdParty checks; without
                                // it that path shows a toast instead of a confirmation.
                                Map<String, String> d = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = deli.getString(key);
                                    d.put(key, value);
                                }
                                Business deliveryBiz = new Business();
                                deliveryBiz.setId(d.get("id"));
                                deliveryBiz.setName(d.get("name"));
                                business.setDeliveryBiz(deliveryBiz);
                            }

                            pedido.setBusiness(business);

                            // Los detalles del pedido
                            /** LOS DETALLES  **/
                            ArrayList<PedidoDetalle> detalles = new ArrayList<>();
                            // Every detail line is parsed in server order, and fillData uses the
                            // first one to choose the date label.
                            JSONArray dets = new JSONArray(p.get("detalles"));
                            for (int i = 0; i < dets.length(); i++) {
                                JSONObject obj = dets.getJSONObject(i);
                                Iterator<?> keys2 = obj.keys();
                                Map<String, String> det = new HashMap<String, String>();
                                while ( keys2.hasNext() ) {
                                    String key = (String)keys2.next();
                                    String value = obj.getString(key);
                                    det.put(key,value);
                                }
                                PedidoDetalle detalle = new PedidoDetalle();
                                // Quantity is parsed as an int and the three money fields as
                                // doubles; a price of 0 later hides that price in the row.
                                detalle.setCantidad(Integer.parseInt(det.get("cantidad")));
                                detalle.setPrecioUnitario(Double.parseDouble(det.get("precio_unitario")));
                                detalle.setDescuento(Double.parseDouble(det.get("descuento")));
                                detalle.setPrecioTotal(Double.parseDouble(det.get("precio_total")));

                                // El producto/servicio
                                // Se convierte en JSON Object
                                JSONObject itm = new JSONObject(det.get("item"));
                                // Se recorren y se agregan al HashMap
                                keys2 = itm.keys();
                                // The item object, flattened like the others; category_name and
                                // images are fields of it.
                                Map<String, String> im = new HashMap<String, String>();
                                while( keys2.hasNext() ){
                                    String key = (String)keys2.next();
                                    String value = itm.getString(key);
                                    im.put(key,value);
                                }
                                Item item = new Item();
                                item.setId(im.get("id"));
                                item.setName(im.get("name"));
                                item.setCode(im.get("code"));
                                item.setDescription(im.get("description"));
                                item.setPrecioVenta(Double.parseDouble(im.get("precio_venta")));
                                item.setPdf(im.get("pdf"));
                                item.setProductType(im.get("product_type"));

                                // La categoría
                                AssetCategory ca = new AssetCategory();
                                // Only the category name is kept; fillData compares it with fixed
                                // names to pick the date label.
                                ca.setName(im.get("category_name"));
                                item.setCategory(ca);

                                // Las imágenes
                                JSONArray imgs = new JSONArray(im.get("images"));
                                // The list stays empty when the images array is empty, and the row
                                // then shows the local placeholder.
                                List<Image> images = new ArrayList<>();

                                for(int iz = 0; iz < imgs.length(); iz++) {
                                    // Cada objeto imagen (id y filename)
                                    JSONObject img = new JSONObject(imgs.getString(iz));
                                    keys2 = img.keys();
                                    Map<String, String> imgData = new HashMap<String, String>();
                                    while (keys2.hasNext()) {
                                        String key = (String) keys2.next();
                                        String value = img.getString(key);
                                        imgData.put(key, value);
                                    }
                                    Image image = new Image();
                                    // The image id is stored through setPub_id; only the filename
                                    // is used to build the image URL.
                                    image.setPub_id(imgData.get("id"));
                                    image.setFilename(imgData.get("filename"));
                                    images.add(image);
                                }

                                item.setImages(images);
                                detalle.setItem(item);

                                detalles.add(detalle);
                            }
                            pedido.setDetalles(detalles);
                            /** FIN DE LOS DETALLES **/

                            // El user
                            JSONObject usr = new JSONObject(p.get("user"));

                            // Se recorren y se agregan al HashMap
                            keys = usr.keys();
                            // The customer who placed the order; user, profile and the profile's
                            // city are all required by the parsing below.
                            Map<String, String> u = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = usr.getString(key);
                                u.put(key,value);
                            }

                            User user = new User();
                            user.setId(u.get("id"));
                            user.setFirstName(u.get("first_name"));
                            user.setLastName(u.get("last_name"));
                            user.setEmail(u.get("email"));

                            // Se convierte en JSON Object
                            JSONObject prof = new JSONObject(u.get("profile"));

                            // Se recorren y se agregan al HashMap
                            keys = prof.keys();
                            // Avatar and gender feed setToolbar, where an empty avatar selects the
                            // bundled picture by gender.
                            Map<String, String> pr = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = prof.getString(key);
                                pr.put(key,value);
                            }

                            Profile profile = new Profile();
                            profile.setAvatar(pr.get("avatar"));
                            profile.setGender(pr.get("gender"));
                            profile.setPhone(pr.get("phone"));
                            profile.setAddress(pr.get("address"));

                            // Se convierte en JSON Object
                            JSONObject city = new JSONObject(pr.get("city"));

                            // Se recorren y se agregan al HashMap
                            keys = city.keys();
                            // The profile city is nested JSON text, parsed like every other level.
                            Map<String, String> cy = new HashMap<String, String>();
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = city.getString(key);
                                cy.put(key,value);
                            }

                            ec.unomas.app.models.City c = new City();
                            c.setId(cy.get("id"));
                            c.setName(cy.get("name"));
                            profile.setCity(c);
                            user.setProfile(profile);
                            pedido.setUser(user);

                            // Set before fillData because fillData and the listeners it installs
                            // read currentOrder rather than the order argument.
                            currentOrder = pedido;

                            // Se muestra el request details
                            fillData(pedido);

                            // Se cargan los empleados de la empresa
                            loadEmployees(pedido.getBusiness().getId());

                        } else {

                            // A non-OK reply shows the server's error text; currentOrder stays
                            // null and the bottom area stays hidden.
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        // Malformed or incomplete JSON lands here and shows the generic connection
                        // error.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            // Network or HTTP errors show the same generic message; with the retry policy below
            // nothing is retried.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            // Volley sends these as form fields in the POST body.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("module", "pedidos");
                return params;
            }
        };

        // No se quiere repetir
        orderRequest.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        // Adding the request to the queue starts it; both callbacks run later on the main thread.
        requestQueue.add(orderRequest);

    }

    // --------------------------------------------------
    // :: Mostrar los datos del pedido cargado
    // --------------------------------------------------
    private void fillData(Pedido order) {

        // Se hace visible el layout
        _bottom_wrapper.setVisibility(View.VISIBLE);

        // Fills every view from the order. It assumes currentOrder already holds this order and
        // that it has at least one detail line, and it hides or re-labels views according to the
        // order's fields.
        User user = order.getUser();

        // The subtitle is the localized word for order followed by " #" and the code, for example
        // "#A12".
        String subtitle = getResources().getString(R.string.pedido) + " #" + order.getCode();
        setToolbar(user.getFullname(),
                   subtitle,
                   user.getProfile().getAvatar(),
                   user.getProfile().getGender());

        // Observation text is never null here because loadOrder stores an empty string for a JSON
        // null.
        if (!order.getObservacion().equals("")) {
            _observacion.setText(order.getObservacion());
        } else {
            _observacion.setVisibility(View.GONE);
        }
        // The click opens the full text in a dialog; the listener is set even when the view is
        // hidden.
        _observacion.setOnClickListener(v -> showObsBox(order.getObservacion()));

        // Home delivery only becomes a tappable, colored link when there is a shipping address to
        // show.
        if(order.getDelivery().equals("HOME")) {
            _delivery.setText(getResources().getString(R.string.a_domicilio));
            if(order.getShippingAddress() != null) {
                _delivery.setTextColor(getResources().getColor(R.color.primary));
                _delivery.setOnClickListener(v -> showShippingAddress());
            }
        } else {
            _delivery.setText(getResources().getString(R.string.en_local));
        }

        // --------------------------------------------------
        // :: Tipo de producto
        if(order.getDetalles().get(0).getItem().getProductType().equals("SERVICIO")) {
            // Es SERVICIO
            _fecha.setText(order.getFecha());

            // Es una habitación de hotel, con el check-in
            if (order.getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") ||
                    order.getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") ||
                    order.getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")) {

                // Only the first detail line decides the date label. A SERVICIO item shows fecha,
                // labeled by category (rooms or vehicles, each matched in three spellings) or by
                // delivery mode; any other product type shows created with the order-date label.
                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));

            } else if (order.getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") ||
                    order.getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") ||
                    order.getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")) {

                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));

            } else {

                // For other services the label depends on whether the service happens at the
                // customer's place ("HOME") or at the business.
                if(order.getDelivery().equals("HOME")) {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                } else {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }
            }
        } else {
            // PRODUCTO
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            // Products show the creation time rather than the fecha field.
            _fecha.setText(order.getCreated());
        }

        // --------------------------------------------------
        // :: Total de la orden
        if(order.getImporteTotal() > 0) {
            // BigDecimal.valueOf(double) takes the double's decimal text, and setScale rounds it
            // half-up to two decimals. For example 12.345 shows as "12.35 USD".
            _total_pagar.setText(BigDecimal.valueOf(order.getImporteTotal())
                    .setScale(2, RoundingMode.HALF_UP).toString()
                    + " " +
                    currentOrder.getMoneda());
        } else {
            // A total of zero or less hides both the label and the amount instead of showing
            // "0.00".
            _total_pagar_txt.setVisibility(View.GONE);
            _total_pagar.setVisibility(View.GONE);
        }

        // --------------------------------------------------
        // :: Forma de pago, si hay
        if(!order.getPayment().equals("")) {
            // Payment codes must match exactly: "wallet", "transferencia" and "creeditcard" have
            // their own labels, and any other non-empty code shows the cash-on-delivery label. An
            // empty code leaves the layout's text.
            if(order.getPayment().equals("wallet")) {
                _payment.setText(getResources().getString(R.string.from_wallet));
            } else if(order.getPayment().equals("transferencia")){
                _payment.setText(getResources().getString(R.string.deposito_transferencia_bancaria));
            } else if(order.getPayment().equals("creeditcard")){
                _payment.setText(getResources().getString(R.string.credit_card));
            } else {
                _payment.setText(getResources().getString(R.string.contraentrega));
            }
        }

        // Both views start hidden and the branches below show them again when they apply.
        _nota.setVisibility(View.GONE);
        _send_with_employee.setVisibility(View.GONE);

        // Decides the button from cancellation first, then delivery status, then order state. For
        // example estado PAGADO, an unrecognized delivery status, delivery HOME and shipped_by OWN
        // give "send with employee". States not matched below, with no recognized delivery status,
        // keep the layout's button text.
        if(order.getEstado().equals("ANULADO")){
            _delivered_btn.setVisibility(View.GONE);
            _nota.setVisibility(View.VISIBLE);
            _nota.setText(getResources().getString(R.string.motivo) + ": " + order.getMotivo());
        } else if(order.getDeliveryStatus().equals("PENDIENTE")){
            _delivered_btn.setText(getResources().getString(R.string.receive));
            _send_with_employee.setVisibility(View.VISIBLE);
        } else if(order.getDeliveryStatus().equals("ENVIADO")){
            _delivered_btn.setText(getResources().getString(R.string.deliver));
        } else if(order.getDeliveryStatus().equals("ENTREGADO")){
            // Already delivered: the button is greyed and disabled right away.
            entregado();
        } else {
            if (order.getEstado().equals("NUEVO")){
                // A new order has no action yet, so both the button and the payment row are
                // hidden.
                _delivered_btn.setVisibility(View.GONE);
                _payment_wrapper.setVisibility(View.GONE);
            } else if (order.getEstado().equals("PENDIENTE")){
                if(order.getDelivery().equals("HOME")){
                    // The shipper labels here must stay in step with the branches in
                    // sendPayDeliver, which run the matching action on a tap.
                    if(order.getShippedBy().equals("OWN")){
                        _delivered_btn.setText(getResources().getString(R.string.send_with_employee));
                    } else if(order.getShippedBy().equals("THIRD-PARTY")){
                        _delivered_btn.setText(getResources().getString(R.string.send_with_thirdparty));
                        // A third-party shipment also offers sending with an employee through the
                        // separate link.
                        _send_with_employee.setVisibility(View.VISIBLE);
                    } else {
                        _delivered_btn.setText(getResources().getString(R.string.send_with_courier));
                    }
                } else {
                    // For pickup at the business, a pending order is charged and handed over in
                    // one step.
                    _delivered_btn.setText(getResources().getString(R.string.charge_and_deliver));
                }
            } else if (order.getEstado().equals("PAGADO")){
                if(order.getDelivery().equals("HOME")){
                    if(order.getShippedBy().equals("OWN")){
                        _delivered_btn.setText(getResources().getString(R.string.send_with_employee));
                    } else if(order.getShippedBy().equals("THIRD-PARTY")){
                        _delivered_btn.setText(getResources().getString(R.string.send_with_thirdparty));
                        _send_with_employee.setVisibility(View.VISIBLE);
                    } else {
                        _delivered_btn.setText(getResources().getString(R.string.send_with_courier));
                    }
                } else {
                    // For pickup at the business, a paid order only needs the delivery confirmed.
                    _delivered_btn.setText(getResources().getString(R.string.deliver));
                }
            }
        }

        // --------------------------------------------------
        // :: El status del pedido
        _estado.setText(currentOrder.getEstado());

        // Both date rows start hidden; ENVIADO shows the send date, and ENTREGADO shows the send
        // and delivery dates.
        _fecha_envio_wrapper.setVisibility(View.GONE);
        _fecha_entrega_wrapper.setVisibility(View.GONE);

        if(order.getDeliveryStatus().equals("ENVIADO")){
            _fecha_envio_wrapper.setVisibility(View.VISIBLE);
            _fecha_envio.setText(order.getSendedAt());
        } else if(order.getDeliveryStatus().equals("ENTREGADO")){
            _fecha_envio_wrapper.setVisibility(View.VISIBLE);
            _fecha_envio.setText(order.getSendedAt());
            _fecha_entrega_wrapper.setVisibility(View.VISIBLE);
            _fecha_entrega.setText(order.getDeliveredAt());
        }
        // Ver datos del courier
        if(currentOrder.getCourier() == null) {
            // With no courier the link is hidden and gets no listener, so showCourierDataBox is
            // only reached when a courier exists.
            _courier_data.setVisibility(View.GONE);
        } else {
            _courier_data.setOnClickListener(v -> showCourierDataBox());
        }

        // The adapter keeps the order's own detail list, not a copy.
        adapterNormal = new CustomListAdapter(getApplicationContext(), order.getDetalles());
        list_pedidos.setAdapter(adapterNormal);

    }

    // --------------------------------------------------
    // :: Atender pedido cuando ha sido recibido
    // --------------------------------------------------
    private void recibido() {
        // Marks the order as received on screen: disabled, greyed button and no employee link.
        // Like enviado and entregado it changes only the views; currentOrder keeps the statuses it
        // was loaded with.
        _delivered_btn.setEnabled(false);
        _delivered_btn.setText(getResources().getString(R.string.received));
        _delivered_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        _send_with_employee.setVisibility(View.GONE);
    }

    // --------------------------------------------------
    // :: Atender pedido cuando ha sido enviado
    // --------------------------------------------------
    private void enviado() {
        // Shown after any send path (employee, third party or courier) replies "OK".
        _delivered_btn.setEnabled(false);
        _delivered_btn.setText(getResources().getString(R.string.sended));
        _delivered_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        _send_with_employee.setVisibility(View.GONE);
    }

    // --------------------------------------------------
    // :: Atender pedido cuando ha sido entregado
    // --------------------------------------------------
    private void entregado() {
        // Used both when the order loads as delivered and after orderDelivered replies "OK".
        _delivered_btn.setEnabled(false);
        _delivered_btn.setText(getResources().getString(R.string.delivered));
        _delivered_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        _send_with_employee.setVisibility(View.GONE);
    }

    /**
     * Read-only dialog with a light theme showing the full observation and a close button.
     */
    private void showObsBox(String obs){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(getResources().getString(R.string.observacion))
                .content(obs)
                .negativeText(getResources().getString(R.string.close))
                .show();
    }


    /**
     * Shows a modal spinner that cannot be cancelled by back or outside taps, so the user waits
     * for the request callback to dismiss it. Each call overwrites progressDialog.
     */
    public void showProgress(String message){

        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    // --------------------------------------------------------------------------------------------
    // :: Enviar / Pagar / Entregar
    // --------------------------------------------------------------------------------------------
    private void sendPayDeliver(){
        // Runs the action that fillData's button label promised. Delivery status PENDIENTE
        // confirms reception through orderShipped; ENVIADO confirms delivery through
        // orderDelivered. Otherwise, a PENDIENTE or PAGADO order with home delivery goes to the
        // employee, third-party or courier path by shipped_by, and a pickup order confirms through
        // orderDelivered. Any other combination does nothing.
        if(currentOrder.getDeliveryStatus().equals("PENDIENTE")){
            // Orden enviada
            MaterialDialog dialog2 = new MaterialDialog.Builder(this)
                    .title(R.string.receive_product)
                    .content(R.string.confirm_receive_product)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog1, which1) -> orderShipped())
                    .negativeText(R.string.cancel)
                    .build();
            // The confirmation builds the dialog first and calls orderShipped only on the positive
            // button.
            dialog2.show();
        } else if(currentOrder.getDeliveryStatus().equals("ENVIADO")){
            // Orden entregada
            MaterialDialog dialog2 = new MaterialDialog.Builder(this)
                    .title(R.string.confirm_deliver)
                    .content(R.string.confirm_product_delivered)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog1, which1) -> orderDelivered())
                    .negativeText(R.string.cancel)
                    .build();
            // Confirming here calls orderDelivered, which greys the button through entregado on
            // success.
            dialog2.show();
        } else {
            if (currentOrder.getEstado().equals("PENDIENTE")) {
                if(currentOrder.getDelivery().equals("HOME")){
                    if(currentOrder.getShippedBy().equals("OWN")) {
                        // OWN opens the employee picker, THIRD-PARTY the partner confirmation, and
                        // any other value the courier form.
                        sendWidthEmployee();
                    } else if(currentOrder.getShippedBy().equals("THIRD-PARTY")){
                        sendWidthThirdParty();
                    } else {
                        sendWidthCourier();
                    }
                } else {
                    // Confirmar Pago y Entrega
                    MaterialDialog dialog2 = new MaterialDialog.Builder(this)
                            .title(R.string.charge_and_deliver)
                            .content(R.string.confirm_charge_and_deliver)
                            .positiveText(R.string.confirm)
                            .onPositive((dialog1, which1) -> orderDelivered())
                            .negativeText(R.string.cancel)
                            .build();
                    // For a pending pickup order this single confirmation both charges and
                    // delivers, using the same deliver endpoint.
                    dialog2.show();
                }
            } else if (currentOrder.getEstado().equals("PAGADO")) {
                if(currentOrder.getDelivery().equals("HOME")){
                    if(currentOrder.getShippedBy().equals("OWN")) {
                        sendWidthEmployee();
                    } else if(currentOrder.getShippedBy().equals("THIRD-PARTY")){
                        sendWidthThirdParty();
                    } else {
                        sendWidthCourier();
                    }
                } else {
                    // Confirmar Entregado
                    MaterialDialog dialog2 = new MaterialDialog.Builder(this)
                            .title(R.string.confirm_deliver)
                            .content(R.string.confirm_product_delivered)
                            .positiveText(R.string.confirm)
                            .onPositive((dialog1, which1) -> orderDelivered())
                            .negativeText(R.string.cancel)
                            .build();
                    // A paid pickup order only needs the delivery confirmed.
                    dialog2.show();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // :: Enviar con Empleado
    // --------------------------------------------------------------------------------------------
    private void loadEmployees(String biz_id) {

        // URL del API REST
        String url = host + "business/" + biz_id + "/employees";
        // Posts the token and module "all" to business/<id>/employees. On "OK" the parsed list
        // replaces employees and is copied into employees_bkp. sendWidthEmployee copies from the
        // backup, so a picker opened before this reply arrives starts empty.
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest employeeRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {

                            JSONArray em = new JSONArray(res.get("employees"));
                            // employees now points to a new list object; the picker adapter is
                            // created later in sendWidthEmployee over this object.
                            employees = fillEmployeesList(em);
                            // The backup keeps its identity and only its contents are replaced, so
                            // it is never shared with the list being filtered.
                            employees_bkp.clear();
                            employees_bkp.addAll(employees);

                        } else {
                            // Inside the lambda this is the activity, so it serves as the toast
                            // context.
                            Toast.makeText(this,
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Only the message is logged; the toast gives the generic connection
                        // error.
                        Log.e("JSONException",e.getMessage());
                        Toast.makeText(this,
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            Toast.makeText(this,
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("module", "all");
                return params;
            }
        };

        // No se quiere repetir
        employeeRequest.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(employeeRequest);
    }

    /**
     * Turns each array element into an Employee whose user carries user_id, names, avatar and
     * gender, plus cargo and photo. A JSONException stops the loop and returns the employees
     * parsed so far, so the result may be partial but is never null.
     */
    private List<Employee> fillEmployeesList(JSONArray ea) {
        List<Employee> e = new ArrayList<>();
        try  {
            for (int i = 0; i < ea.length(); i++) {
                JSONObject obj = ea.getJSONObject(i);
                Iterator<?> keys = obj.keys();
                Map<String, String> em = new HashMap<String, String>();
                while ( keys.hasNext() ) {
                    String key = (String)keys.next();
                    String value = obj.getString(key);
                    em.put(key,value);
                }
                Employee employee = new Employee();
                User u = new User();
                u.setId(em.get("user_id"));
                u.setFirstName(em.get("first_name"));
                u.setLastName(em.get("last_name"));
                Profile p = new Profile();
                p.setAvatar(em.get("avatar"));
                p.setGender(em.get("gender"));
                u.setProfile(p);
                employee.setUser(u);
                employee.setCargo(em.get("cargo"));
                employee.setPhoto(em.get("photo"));

                e.add(employee);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return e;
    }

    /**
     * Builds the employee picker with a search field and a list. employees is reset to the full
     * backup on each opening, so an earlier search does not carry over. A row tap in
     * EmployeesListAdapter sends the order and dismisses this dialog.
     */
    private void sendWidthEmployee(){

        // Se activa el dialog
        employees_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.send_order_with_employee))
                .customView(R.layout.content_employees,true)
                .negativeText(R.string.close)
                .build();

        // Only onTextChanged does work, so every keystroke refilters the list at once.
        EditText name = (EditText) employees_dialog.findViewById(R.id.name);
        name.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterEmployees(String.valueOf(s));
            }
        });

        // Cleared and refilled in place so the adapter below and filterEmployees share the same
        // list object.
        employees.clear();
        employees.addAll(employees_bkp);

        ListView list = (ListView) employees_dialog.findViewById(R.id.list_employees);
        // The adapter holds this list itself; runnable's notifyDataSetChanged is what refreshes it
        // after filtering.
        adapterEmployees = new EmployeesListAdapter(this, employees);
        list.setAdapter(adapterEmployees);

        employees_dialog.show();

    }

    /**
     * The filter is a case-insensitive substring match on the full name, and an empty text
     * restores the whole list. employees is changed in place and the adapter is told at once.
     */
    public void filterEmployees(String str) {
        // Lower-casing both sides makes the match case-insensitive; for example "PAZ" becomes
        // "paz" and matches "Luis Paz".
        String n = str.toLowerCase();
        employees.clear();
        if (n.length() == 0) {
            // Replace the original list
            employees.addAll(employees_bkp);
            // The runnable calls the adapter created in sendWidthEmployee. It is run only from
            // the dialog's text field, so that adapter always exists by then.
            runnable.run();
        } else {
            // Scans the backup in order, so matches keep the server's order; no match leaves an
            // empty list.
            for (int i = 0; i < employees_bkp.size(); i++) {
                if (employees_bkp.get(i).getUser().getFullname().toLowerCase().contains(n)) {
                    employees.add(employees_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Sends the order to one employee: shows a progress dialog, posts to
     * pedidos/<id>/send/employee with the token, business id and the employee's user id, and calls
     * enviado on "OK". Every outcome dismisses the progress dialog first.
     */
    private void sendOrder2Employee(final Employee employee){
        // Se activa el progressDialog
        showProgress(getResources().getString(R.string.sending));

        // URL del API REST
        String url = host + "pedidos/" + currentOrder.getId() + "/send/employee";
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest sendOrder = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Dismissed before parsing, so a malformed reply still closes the spinner.
                    progressDialog.dismiss();

                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {

                            // Success only updates the button; the order is not reloaded.
                            enviado();

                        } else {

                            // Mostrar un Toast con el error
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The employee is identified by its user id, the only id fillEmployeesList stores.
                params.put("biz_id", currentOrder.getBusiness().getId());
                params.put("employee_id", employee.getUser().getId());
                return params;
            }
        };

        // No se quiere repetir
        sendOrder.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(sendOrder);

    }

    // --------------------------------------------------------------------------------------------
    // :: Enviar con empresa de Delivery
    // --------------------------------------------------------------------------------------------
    private void sendWidthThirdParty(){

        // Sending through a partner needs the delivery business that loadOrder read from the
        // business object; otherwise a toast explains that none is attached.
        if(currentOrder.getBusiness().getDeliveryBiz() != null) {

            // Confirmar el envío con la empresa de delivery
            String msg = getResources().getString(R.string.confirm_send_with_thirdparty) + " " + currentOrder.getBusiness().getDeliveryBiz().getName() + "?";
            // The message is the confirmation text, the partner's name and a question mark, and
            // only the positive button sends.
            MaterialDialog dialog2 = new MaterialDialog.Builder(this)
                    .title(R.string.send_with_thirdparty)
                    .content(msg)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog1, which1) -> sendOrder2ThirdParty())
                    .negativeText(R.string.cancel)
                    .build();
            dialog2.show();

        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_delivery_biz_attached),
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Posts only the token and business id to pedidos/<id>/send/thirdparty, with the order named
     * by the URL; "OK" calls enviado and every outcome dismisses the progress dialog.
     */
    private void sendOrder2ThirdParty(){
        // Se activa el progressDialog
        showProgress(getResources().getString(R.string.sending));

        // URL del API REST
        String url = host + "pedidos/" + currentOrder.getId() + "/send/thirdparty";
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest sendOrder = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Dismissed before parsing so the spinner closes on malformed replies too.
                    progressDialog.dismiss();

                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {
                            enviado();
                        } else {
                            // Mostrar un Toast con el error
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", currentOrder.getBusiness().getId());
                return params;
            }
        };

        // No se quiere repetir
        sendOrder.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(sendOrder);

    }

    // --------------------------------------------------------------------------------------------
    // :: Enviar con Courier / Mensajero
    // --------------------------------------------------------------------------------------------
    private void sendWidthCourier() {

        // Se crea el dialog
        sendWithCourierDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.courier_data))
                .customView(R.layout.content_courier,true)
                .autoDismiss(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    // autoDismiss is off, so the positive button keeps the courier dialog open
                    // until the input passes; the negative button and a successful save dismiss it
                    // explicitly.
                    EditText _code = (EditText) dialog.findViewById(R.id.code_txt);
                    EditText _name = (EditText) dialog.findViewById(R.id.name_txt);
                    Button _date_btn = (Button) dialog.findViewById(R.id.date_btn);
                    Button _time_btn = (Button) dialog.findViewById(R.id.time_btn);

                    String code = _code.getText().toString().trim();
                    String name = _name.getText().toString().trim();
                    String date = _date_btn.getText().toString().trim();
                    String time = _time_btn.getText().toString().trim();

                    // Code is checked before name, so only the first empty field shows its error;
                    // for example a code of "  " trims to empty and marks the code field. Date and
                    // time are not checked because they are prefilled below.
                    if(code.isEmpty()) {
                        _code.setError(getResources().getString(R.string.error_field_required));
                    } else if(name.isEmpty()) {
                        _name.setError(getResources().getString(R.string.error_field_required));
                    } else {

                        // The save request runs asynchronously; the dialog closes at once and the
                        // progress dialog from saveCourier covers the wait.
                        saveCourier(code,name,date,time);
                        dialog.dismiss();

                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        // Kept in fields so showDatePicker and showTimePicker can write into these buttons.
        date_btn = (Button) sendWithCourierDialog.findViewById(R.id.date_btn);
        // One instant fills both buttons, formatted in the America/Guayaquil zone with Locale.US:
        // the date as yyyy-MM-dd and the time as zero-padded 24-hour HH:mm.
        final Date fecha = new Date();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));

        date_btn.setText(df.format(fecha));

        time_btn = (Button) sendWithCourierDialog.findViewById(R.id.time_btn);
        final SimpleDateFormat hf = new SimpleDateFormat("HH:mm", Locale.US);
        hf.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));

        time_btn.setText(hf.format(fecha));

        // Each button opens its picker, whose result replaces the button text sent by saveCourier.
        date_btn.setOnClickListener(v -> showDatePicker());
        time_btn.setOnClickListener(v -> showTimePicker());

        sendWithCourierDialog.show();
    }

    public void showDatePicker(){
        // The picker opens at the device's current date in its default zone, which can differ from
        // the prefilled Guayaquil date near midnight.
        Calendar cal = Calendar.getInstance();
        // monthOfYear is zero-based, so month index 2 and day 7 give "-03-07" after the year; both
        // parts are padded to two digits.
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, monthOfYear, dayOfMonth) -> date_btn.setText(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d",dayOfMonth)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void showTimePicker(){
        // The picker opens at the device's current hour and minute in 24-hour mode.
        Calendar cal = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(this, (view, hourOfDay, minute) -> {

            // Pads to two digits, so hour 9 and minute 5 become "09:05", the same shape as the
            // prefilled HH:mm text.
            String hour = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
            String min = minute < 10 ? "0" + minute : "" + minute;
            time_btn.setText(hour + ":" + min);

        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        dialog.show();

    }

    /**
     * Saves the courier for the order: posts code, name, date and time to
     * business/<biz>/orders/<id>/courier and calls enviado on "OK". Date and time are the button
     * texts, in yyyy-MM-dd and HH:mm form.
     */
    private void saveCourier(final String code, final String name, final String date, final String time) {
        // Se activa el progressDialog
        showProgress(getResources().getString(R.string.saving));

        // URL del API REST
        String url = host + "business/" + currentOrder.getBusiness().getId()
                + "/orders/" + currentOrder.getId() + "/courier";
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest saveCourier = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Dismissed first so every reply closes the spinner, parsed or not.
                    progressDialog.dismiss();

                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {
                            enviado();
                        } else {
                            // Mostrar un Toast con el error
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("code", code);
                params.put("name", name);
                params.put("date", date);
                params.put("time", time);
                // El token no se escribe en el log
                Map<String,String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS",logged.toString());
                return params;
            }
        };

        // No se quiere repetir
        saveCourier.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(saveCourier);

    }

    // --------------------------------------------------------------------------------------------
    // :: ATENDER EL PEDIDO
    // --------------------------------------------------------------------------------------------
    private void orderShipped() {
        // Se activa el progressDialog
        showProgress(getResources().getString(R.string.saving));

        // URL del API REST
        String url = host + "business/" + currentOrder.getBusiness().getId()
                + "/orders/" + currentOrder.getId() + "/shipped";

        // Posts the token to business/<biz>/orders/<id>/shipped after the reception confirmation;
        // "OK" calls recibido and any other reply shows the server's error.
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest shipped = new StringRequest(Request.Method.POST, url,
                response -> {

                    // The spinner from showProgress is closed before the reply is parsed.
                    progressDialog.dismiss();

                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {

                            recibido();

                        } else {

                            // Mostrar un Toast con el error
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // No se quiere repetir
        shipped.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(shipped);

    }

    private void orderDelivered(){
        // Se activa el progressDialog
        showProgress(getResources().getString(R.string.saving));

        // URL del API REST
        String url = host + "business/" + currentOrder.getBusiness().getId()
                + "/orders/" + currentOrder.getId() + "/deliver";

        // Posts the token to business/<biz>/orders/<id>/deliver; it is reached from the ENVIADO
        // confirmation and from both pickup confirmations, and "OK" calls entregado.
        Log.e("URL",url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest delivered = new StringRequest(Request.Method.POST, url,
                response -> {

                    // Closed first so a malformed reply does not leave the modal spinner up.
                    progressDialog.dismiss();
                    try {

                        JSONObject jObj = new JSONObject(response);
                        Iterator<?> keys = jObj.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObj.getString(key);
                            res.put(key,value);
                        }

                        String status = res.get("status");

                        if("OK".equals(status)) {
                            entregado();
                        } else {
                            // Mostrar un Toast con el error
                            Toast.makeText(getApplicationContext(),
                                    res.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // No se quiere repetir
        delivered.setRetryPolicy(new DefaultRetryPolicy( 0, 0, (float)0));

        requestQueue.add(delivered);

    }

    // --------------------------------------------------
    // :: La dirección de envío
    // --------------------------------------------------
    private void showShippingAddress(){

        // Se activa el dialog
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address,true)
                .negativeText(R.string.close)
                .build();

        // Only wired by fillData when the order has a shipping address, so the getters below have
        // an address to read. The two address lines are joined with ", ", and the coordinates
        // print with String.valueOf, for example 1.5 as "1.5".
        TextView _province = (TextView) dialog.findViewById(R.id.province);
        _province.setText(currentOrder.getShippingAddress().getProvince().getName());

        TextView _city = (TextView) dialog.findViewById(R.id.city);
        _city.setText(currentOrder.getShippingAddress().getCity().getName());

        TextView _address = (TextView) dialog.findViewById(R.id.address);
        _address.setText(currentOrder.getShippingAddress().getAddress() + ", " + currentOrder.getShippingAddress().getAddress2());

        TextView _postal_code = (TextView) dialog.findViewById(R.id.postal_code);
        _postal_code.setText(currentOrder.getShippingAddress().getPostalCode());

        TextView _latitud = (TextView) dialog.findViewById(R.id.latitud);
        _latitud.setText(String.valueOf(currentOrder.getLat()));

        TextView _longitud = (TextView) dialog.findViewById(R.id.longitud);
        _longitud.setText(String.valueOf(currentOrder.getLng()));

        // Se muestra todo
        dialog.show();

    }

    // --------------------------------------------------
    // :: Los datos del mensajero
    // --------------------------------------------------
    private void showCourierDataBox() {

        // Se activa el dialog
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.courier_data))
                .customView(R.layout.content_courier_data,true)
                .negativeText(R.string.close)
                .build();

        // Only wired when the order has a courier; shows the name, code and retirement time read
        // in loadOrder.
        TextView _name = (TextView) dialog.findViewById(R.id.name);
        _name.setText(currentOrder.getCourier().getName());

        TextView _code = (TextView) dialog.findViewById(R.id.code);
        _code.setText(currentOrder.getCourier().getCode());

        TextView _retirement = (TextView) dialog.findViewById(R.id.retirement);
        _retirement.setText(currentOrder.getCourier().getRetirementAt());

        // Mostrar todo
        dialog.show();
    }

    /**
     * Draws the employee picker rows. It keeps the same list object it was given, so in-place
     * changes from filterEmployees appear after notifyDataSetChanged.
     */
    private class EmployeesListAdapter extends BaseAdapter {

        private List<Employee> listData;
        private LayoutInflater layoutInflater;

        private EmployeesListAdapter(Context context, List<Employee> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows the shared list, which can shrink to zero while the user types.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position only, because the list changes with each filter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row inflates its layout once and stores its views in a tagged holder; a
            // recycled row reuses them.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_employees_black, null);
                holder = new ViewHolder();
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.cargo = (TextView) convertView.findViewById(R.id.cargo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Updated on every bind, so a recycled row's click sends the employee now shown in it.
            holder.employee = listData.get(position);

            // Se colocan los datos
            holder.name.setText(listData.get(position).getUser().getFullname());
            holder.cargo.setText(listData.get(position).getCargo());

            // Picture choice: a non-empty photo under /photos/ first, then a non-empty avatar
            // under /avatars/, and otherwise a bundled avatar by gender ("m" gives male, anything
            // else female).
            String picture = "";

            if(!listData.get(position).getPhoto().equals("")) {
                // La foto
                picture = s3 + "/photos/" + listData.get(position).getPhoto();
            } else {
                if(listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")) {
                    picture = s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
                }
            }

            if(!picture.equals("")) {
                Picasso.get().load(picture)
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_person_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                if(listData.get(position).getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            // The click reads the holder from the row's tag, then sends the order to that employee
            // and closes the picker.
            convertView.setOnClickListener(v -> {
                // Se obtiene el holder de la fila
                ViewHolder vh = (ViewHolder) v.getTag();
                // Se envía el pedido al empleado seleccionado
                sendOrder2Employee(vh.employee);
                // Se cierra el dialog
                employees_dialog.dismiss();
            });

            return convertView;
        }

        /**
         * Caches the row's views and the employee currently bound to the row.
         */
        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView cargo;
            Employee employee;
        }
    }

    /**
     * Draws the order's detail lines over the list kept by fillData; each row shows name,
     * description, prices, quantity and the first item image.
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
            final ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pedidos, null);
                holder = new ViewHolder();
                holder.image        = (RoundedImageView) convertView.findViewById(R.id.image);
                holder.name         = (TextView) convertView.findViewById(R.id.name);
                holder.description  = (TextView) convertView.findViewById(R.id.description);
                holder.precio_unitario  = (TextView) convertView.findViewById(R.id.precio_unitario);
                holder.precio_total = (TextView) convertView.findViewById(R.id.precio_total);
                holder.cantidad     = (TextView) convertView.findViewById(R.id.cantidad);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Stored per bind so a recycled row's click opens the item now shown in it.
            holder.detalle = listData.get(position);

            // Se colocan los datos
            holder.name.setText(listData.get(position).getItem().getName());
            holder.description.setText(listData.get(position).getItem().getDescription());

            // The unit price is rounded half-up to two decimals with the order currency, for
            // example 3.005 becomes "3.01" followed by the currency.
            if(listData.get(position).getPrecioUnitario() > 0){
                holder.precio_unitario.setVisibility(View.VISIBLE);
                holder.precio_unitario.setText(
                        BigDecimal.valueOf(listData.get(position).getPrecioUnitario())
                                .setScale(2, RoundingMode.HALF_UP)
                                .toString()
                                + " " +
                                currentOrder.getMoneda());
            } else {
                // A row with no positive price hides the field, and a row with one shows it
                // again, so recycled rows show their own price.
                holder.precio_unitario.setVisibility(View.GONE);
            }

            // The line total follows the same rule: shown and rounded when positive, hidden
            // otherwise.
            if(listData.get(position).getPrecioTotal() > 0) {
                holder.precio_total.setVisibility(View.VISIBLE);
                holder.precio_total.setText(
                        BigDecimal.valueOf(listData.get(position).getPrecioTotal())
                                .setScale(2, RoundingMode.HALF_UP)
                                .toString()
                                + " " +
                                currentOrder.getMoneda());
            } else {
                holder.precio_total.setVisibility(View.GONE);
            }
            // The quantity is always shown, including zero.
            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the first image's filename is used, loaded from the photos path; an item with
            // no images shows the local placeholder.
            if(listData.get(position).getItem().getImages().size() > 0) {
                // Imagen del producto
                String image = s3 + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get().load(image).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_account_circle_black_36dp).into(holder.image);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            // The item id is parsed as an integer and only a positive id opens the popup, so rows
            // with a zero id stay inert.
            convertView.setOnClickListener(v -> {
                // Se obtiene el holder de la fila
                ViewHolder vh = (ViewHolder) v.getTag();

                // Se verifica que sea un item válido
                int id = Integer.parseInt(vh.detalle.getItem().getId());

                if (id > 0) {

                    // Se muestra el popup
                    ItemPopupFragment popup = new ItemPopupFragment();
                    // The popup gets the item id and business id, with location shown and its
                    // action button hidden.
                    Bundle b = new Bundle();
                    b.putString("id", vh.detalle.getItem().getId());
                    b.putString("biz_id", currentOrder.getBusiness().getId());
                    b.putBoolean("show_loc", true);
                    b.putBoolean("show_btn", false);
                    popup.setArguments(b);
                    popup.show(fm, "item_popup");

                }
            });

            return convertView;
        }

        /**
         * Caches the row's views and the detail line currently bound to the row.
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

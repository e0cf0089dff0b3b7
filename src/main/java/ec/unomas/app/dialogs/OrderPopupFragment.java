/*
 * Shows one wallet transaction in a dialog. It reads the transaction id from the fragment
 * arguments and the signed-in user's token from SessionManager, then POSTs them to the
 * wallet/transactions endpoint. From the JSON reply it builds a Transaction with its order, buyer,
 * client, shipping address and line items. onCreateView binds every view before loadTransaction
 * runs, because the progress toggle and the reply handler both write to those views. For an order,
 * fillData copies the data into the header labels and passes the line items to CustomListAdapter,
 * whose rows open ItemPopupFragment; the parsed transaction and the _biz_id it yields are fields
 * that the reply handler, fillData and the adapter's click listeners share.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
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
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.Transaction;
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

/**
 * A dialog whose content is filled asynchronously: the view exists from onCreateView on, but the
 * order fields keep their layout defaults until the POST reply arrives and fillData runs.
 */
public class OrderPopupFragment extends DialogFragment {

    /**
     * Application object; the avatar click in fillData stores the current order in its
     * currentOrder field.
     */
    private UNOMAS unomas;
    /**
     * FragmentManager that shows the ViewClientFragment and ItemPopupFragment dialogs opened from
     * this one.
     */
    private FragmentManager fm;
    /**
     * Loading indicator shown while the request is pending; showProgress swaps it with scrollView.
     */
    private View mProgressView;
    private ScrollView scrollView;
    private ListView list_pedidos;
    /**
     * Created in fillData once the reply is parsed, so it stays null when the request fails or the
     * transaction is not an order.
     */
    private CustomListAdapter adapterNormal;
    private CircularImageView _avatar;
    private TextView _name;
    private TextView _created;
    private ImageButton _closeBtn;
    private TextView razon_social_txt;
    private TextView razon_social;
    private TextView identification_txt;
    private TextView identification;
    private TextView city;
    private TextView address;
    private TextView phone;
    private TextView email;
    private TextView _observacion;
    private TextView _delivery;
    private TextView _fecha_txt;
    private TextView _fecha;
    private TextView _total_pagar;
    private TextView _estado;
    /**
     * Base API URL from resources; the request path is appended with no separator, so the resource
     * value must end in a slash.
     */
    private String host;
    /**
     * Base storage URL; avatar and photo file names are appended after "/avatars/" or "/photos/".
     */
    private String s3;
    SessionManager session;
    /**
     * Only the id and auth token are filled, from the session; the token is the single POST
     * parameter.
     */
    private User usuario = new User();
    /**
     * Set by the reply handler for an OK reply and read by fillData and by the adapter, which
     * takes the currency from it.
     */
    private Transaction transaction;
    /**
     * Id from the fragment arguments, used as the last path segment of the request URL.
     */
    private String _transaction_id;
    /**
     * Business id of the order, set in fillData and passed to ItemPopupFragment when a row is
     * tapped.
     */
    private String _biz_id;

    /**
     * setStyle has to run here, before the dialog is created, for the custom theme to apply to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_popup, container, false);

        // Cast to the app's Application subclass and kept for the avatar click handler.
        unomas = (UNOMAS) getActivity().getApplication();

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        // The child dialogs are shown through this manager, the one this fragment is attached to.
        fm = getFragmentManager();

        // The caller must set arguments holding a "transaction_id" string; with no arguments
        // getArguments() returns null and this line throws.
        _transaction_id = getArguments().getString("transaction_id");

        // Session values are read on each view creation; getParams reads the token later, when the
        // request is sent.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        scrollView = view.findViewById(R.id.scrollView);
        mProgressView = view.findViewById(R.id.loading_progress);
        list_pedidos = view.findViewById(R.id.list_pedidos);
        _avatar = view.findViewById(R.id.avatar);
        _name = view.findViewById(R.id.name);
        _created = view.findViewById(R.id.created);
        _closeBtn = view.findViewById(R.id.closeBtn);
        // Closing dismisses the dialog, and the fragment then reaches onDestroyView.
        _closeBtn.setOnClickListener(v -> dismiss());
        razon_social_txt = view.findViewById(R.id.razon_social_txt);
        razon_social = view.findViewById(R.id.razon_social);
        identification_txt = view.findViewById(R.id.identification_txt);
        identification = view.findViewById(R.id.identification);
        city = view.findViewById(R.id.city);
        address = view.findViewById(R.id.address);
        phone = view.findViewById(R.id.phone);
        email = view.findViewById(R.id.email);
        _observacion = view.findViewById(R.id.observacion);
        _delivery = view.findViewById(R.id.delivery);
        _fecha_txt = view.findViewById(R.id.fecha_txt);
        _fecha = view.findViewById(R.id.fecha);
        _total_pagar = view.findViewById(R.id.total);
        _estado = view.findViewById(R.id.estado);

        // Runs last, after all views are bound, because showProgress and the reply handler use
        // them.
        loadTransaction();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The pending request is cancelled, so no reply reaches the closed dialog.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroyView();
    }

    /**
     * Swaps the loading indicator and the content: true hides scrollView and shows mProgressView,
     * and false does the reverse.
     */
    public void showProgress(final boolean show) {
        // Any exception from the view or animation calls is caught and dropped, so callers never
        // see one.
        try {
            // From HONEYCOMB_MR2 on, the swap fades over the platform short animation time; older
            // versions only switch visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // Visibility is set at once and again in onAnimationEnd, so each view's final
                // visibility matches show once its fade is over.
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(shortAnimTime).alpha(show ? 0.0F : 1.0F).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        OrderPopupFragment.this.scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0F : 0.0F).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        OrderPopupFragment.this.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the transaction with one POST request. On a usable reply it parses the JSON and
     * calls fillData from the Volley listener, which runs on the main thread. The progress
     * indicator is shown before sending and hidden in both listeners.
     */
    private void loadTransaction() {
        showProgress(true);

        // The app-wide queue is used; the request is tagged with this dialog and cancelled in
        // onDestroyView.
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        // Example: transaction id 42 gives host + "wallet/transactions/42".
        String url = host + "wallet/transactions/" + _transaction_id;
        Log.e("URL", url);
        // prepare the Request
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Hidden first, so the content comes back whichever branch the reply takes
                    // below.
                    showProgress(false);
                    try {
                        // Each JSON level is flattened into a Map<String, String> with getString,
                        // which turns nested objects and arrays into their JSON text and a JSON
                        // null into the text "null"; each nested level is then parsed again from
                        // that text.
                        JSONObject result = new JSONObject(response);
                        Iterator<String> iter = result.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            map.put(key, result.getString(key));
                        }
                        // A reply without a "status" key is handled as a failure.
                        if ("OK".equals(map.get("status"))) {
                            // The "transaction" value is the JSON text of the nested object, so it
                            // is parsed again here.
                            result = new JSONObject(map.get("transaction"));
                            iter = result.keys();
                            map = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, result.getString(key));
                            }
                            transaction = new Transaction();
                            transaction.setId(map.get("id"));
                            transaction.setType(map.get("type"));
                            transaction.setSource(map.get("source"));
                            transaction.setCreated(map.get("created"));

                            // Only transactions whose source is exactly "order" are rendered.
                            if (transaction.getSource().equals("order")) {
                                result = new JSONObject(map.get("pedido"));
                                iter = result.keys();
                                map = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    map.put(key, result.getString(key));
                                }
                                Pedido pedido = new Pedido();
                                pedido.setId(map.get("id"));
                                pedido.setCode(map.get("code"));
                                pedido.setObservacion(map.get("observacion"));
                                pedido.setFecha(map.get("fecha"));
                                pedido.setDelivery(map.get("delivery"));
                                pedido.setEstado(map.get("estado"));
                                // importeTotal arrives as text and is parsed to a double, e.g.
                                // "25.5" gives 25.5.
                                pedido.setImporteTotal(Double.parseDouble(map.get("importeTotal")));
                                pedido.setMoneda(map.get("moneda"));
                                pedido.setCreated(map.get("created"));
                                // location is read as [longitude, latitude]: index 1 is latitude
                                // and index 0 is longitude. getDouble also reads a whole-number
                                // coordinate such as 0.
                                JSONArray jsonArray = new JSONArray(map.get("location"));
                                double lat = jsonArray.getDouble(1);
                                double lng = jsonArray.getDouble(0);
                                pedido.setLat(lat);
                                pedido.setLng(lng);
                                // shipping_address is optional; when it is absent or null the
                                // Pedido keeps no ShippingAddress, and fillData then leaves the
                                // delivery label unclickable.
                                if (map.get("shipping_address") != null && !map.get("shipping_address").equals("null")) {
                                    JSONObject jsonObject = new JSONObject(map.get("shipping_address"));
                                    iter = jsonObject.keys();
                                    Map<String, String> map3 = new HashMap<>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        map3.put(key, jsonObject.getString(key));
                                    }
                                    ShippingAddress shippingAddress = new ShippingAddress();
                                    shippingAddress.setId(map3.get("id"));
                                    Province province = new Province();
                                    province.setName(map3.get("province"));
                                    shippingAddress.setProvince(province);
                                    // This City is a local that hides the city TextView field
                                    // inside this block.
                                    City city = new City();
                                    city.setName(map3.get("city"));
                                    shippingAddress.setCity(city);
                                    shippingAddress.setAddress(map3.get("address"));
                                    shippingAddress.setAddress2(map3.get("address2"));
                                    shippingAddress.setPostalCode(map3.get("postal_code"));
                                    pedido.setShippingAddress(shippingAddress);
                                }
                                Business business = new Business();
                                // biz_id is read from the pedido map here, before the detalles
                                // loop below reassigns the map variable.
                                business.setId(map.get("biz_id"));
                                pedido.setBusiness(business);

                                // The buyer is the pedido's nested "user" object, and the client
                                // data sits one level further down, in that user's "client"
                                // object.
                                result = new JSONObject(map.get("user"));
                                iter = result.keys();
                                Map<String, String> map3 = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    map3.put(key, result.getString(key));
                                }
                                User user = new User();
                                user.setId(map3.get("id"));
                                user.setFirstName(map3.get("first_name"));
                                user.setLastName(map3.get("last_name"));
                                user.setEmail(map3.get("email"));
                                Profile profile = new Profile();
                                profile.setAvatar(map3.get("avatar"));
                                profile.setPhone(map3.get("phone"));
                                profile.setAddress(map3.get("address"));
                                // Another local City that hides the city field; it holds the
                                // profile city, while the client city comes from map4.
                                City city = new City();
                                city.setName(map3.get("city"));
                                profile.setCity(city);
                                user.setProfile(profile);

                                // client must be present as an object; its fields fill the Cliente
                                // that fillData reads for the identification block.
                                result = new JSONObject(map3.get("client"));
                                iter = result.keys();
                                Map<String, String> map4 = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    map4.put(key, result.getString(key));
                                }
                                Cliente cliente = new Cliente();
                                City city1 = new City();
                                city1.setName(map4.get("city"));
                                cliente.setCity(city1);
                                cliente.setRazonSocial(map4.get("razon_social"));
                                cliente.setTipoidentificacionId(map4.get("tipoidentificacion_id"));
                                cliente.setIdentification(map4.get("identification"));
                                cliente.setAddress(map4.get("address"));
                                cliente.setPhone(map4.get("phone"));
                                cliente.setEmail(map4.get("email"));
                                user.setClient(cliente);
                                pedido.setUser(user);

                                ArrayList<PedidoDetalle> detalles = new ArrayList<>();
                                // From here map is reassigned to each line item in turn, so any
                                // read of the pedido's own keys has to come before this loop.
                                jsonArray = new JSONArray(map.get("detalles"));
                                // Items are added in array order, which is the order the list
                                // shows them; fillData uses the first one to choose the date
                                // labels.
                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    iter = json.keys();
                                    map = new HashMap<>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        map.put(key, json.getString(key));
                                    }
                                    PedidoDetalle pedidoDetalle = new PedidoDetalle();
                                    // cantidad is parsed as an int and the three amounts as
                                    // doubles, e.g. "2", "10.00", "0" and "20.00".
                                    pedidoDetalle.setCantidad(Integer.parseInt(map.get("cantidad")));
                                    pedidoDetalle.setPrecioUnitario(Double.parseDouble(map.get("precio_unitario")));
                                    pedidoDetalle.setDescuento(Double.parseDouble(map.get("descuento")));
                                    pedidoDetalle.setPrecioTotal(Double.parseDouble(map.get("precio_total")));
                                    JSONObject jsonObject1 = new JSONObject(map.get("item"));
                                    iter = jsonObject1.keys();
                                    Map<String, String> itemMap = new HashMap<>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        itemMap.put(key, jsonObject1.getString(key));
                                    }
                                    Item item = new Item();
                                    item.setId(itemMap.get("id"));
                                    item.setName(itemMap.get("name"));
                                    item.setCode(itemMap.get("code"));
                                    item.setDescription(itemMap.get("description"));
                                    item.setPrecioVenta(Double.parseDouble(itemMap.get("precio_venta")));
                                    item.setPdf(itemMap.get("pdf"));
                                    item.setProductType(itemMap.get("product_type"));
                                    AssetCategory category = new AssetCategory();
                                    category.setName(itemMap.get("category_name"));
                                    item.setCategory(category);
                                    // images must be a JSON array; an empty array leaves the item
                                    // with no images, and its row then shows the placeholder.
                                    JSONArray jArray2 = new JSONArray(itemMap.get("images"));
                                    List<Image> imageList = new ArrayList<>();
                                    for (int k = 0; k < jArray2.length(); ++k) {
                                        // Each element is read as text and parsed again, so this
                                        // works whether the element is an object or a JSON string
                                        // holding one.
                                        JSONObject json2 = new JSONObject(jArray2.getString(k));
                                        iter = json2.keys();
                                        Map<String, String> map2 = new HashMap<>();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            map2.put(key, json2.getString(key));
                                        }
                                        Image image = new Image();
                                        // The image's "id" goes into pub_id; rows use only the
                                        // filename when they load photos.
                                        image.setPub_id(map2.get("id"));
                                        image.setFilename(map2.get("filename"));
                                        imageList.add(image);
                                    }
                                    item.setImages(imageList);
                                    pedidoDetalle.setItem(item);
                                    detalles.add(pedidoDetalle);
                                }
                                pedido.setDetalles(detalles);
                                transaction.setPedido(pedido);
                                // Reached only when every nested part parsed; a JSONException
                                // anywhere above skips fillData and shows error_conexion instead.
                                fillData();
                            } else {
                                // Any other source closes the dialog after the message, unlike the
                                // failed-status branch below, which keeps it open and empty.
                                Toast.makeText(getActivity(), getResources().getString(R.string.order_no_found), Toast.LENGTH_SHORT).show();
                                dismiss();
                            }
                        } else {
                            // The server's "error" text is shown as is, and the dialog stays open
                            // with its layout defaults.
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network and HTTP failures land here; the dialog is kept open.
                    showProgress(false);
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Only the key names are logged, not the token value.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Zero retries, so a failed attempt goes straight to the error listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Needs a fully built order transaction. It reads getDetalles().get(0), so an order with no
     * line items throws IndexOutOfBoundsException, and observacion, delivery, estado and
     * tipoidentificacionId must all be non-null strings.
     */
    private void fillData() {
        // Kept in a field because the adapter's row click listeners read it after fillData
        // returns.
        _biz_id = transaction.getPedido().getBusiness().getId();

        // The avatar is loaded only for a non-null, non-empty file name; otherwise the image keeps
        // its layout source. While it loads Picasso shows the timelapse icon, and on failure the
        // person icon.
        if (transaction.getPedido().getUser().getProfile().getAvatar() != null && !transaction.getPedido().getUser().getProfile().getAvatar().equals("")) {
            String url_image = s3 + "/avatars/" + transaction.getPedido().getUser().getProfile().getAvatar();
            Picasso.get().load(url_image)
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_person_black_48dp)
                    .into(_avatar);
        }
        // The order is placed in the application-wide currentOrder field, not in fragment
        // arguments, before ViewClientFragment is shown; the click works even when no avatar was
        // loaded.
        _avatar.setOnClickListener(v -> {
            unomas.currentOrder = transaction.getPedido();
            ViewClientFragment viewClientFragment = new ViewClientFragment();
            viewClientFragment.show(fm, "view_client");
        });
        _name.setText(transaction.getPedido().getUser().getFullname());
        _created.setText(transaction.getCreated());
        // toUpperCase uses the device's default locale.
        razon_social.setText(transaction.getPedido().getUser().getClient().getRazonSocial().toUpperCase());
        // The identification type sets both labels: "1" gives the razon social and RUC labels, "2"
        // the name and cédula labels, and "3" the name and passport labels; any other value leaves
        // both labels as the layout set them.
        if (transaction.getPedido().getUser().getClient().getTipoidentificacionId().equals("1")) {
            razon_social_txt.setText(getResources().getString(R.string.prompt_razon_social));
            identification_txt.setText(getResources().getString(R.string.ruc));
        } else if (transaction.getPedido().getUser().getClient().getTipoidentificacionId().equals("2")) {
            razon_social_txt.setText(getResources().getString(R.string.name));
            identification_txt.setText(getResources().getString(R.string.cedula));
        } else if (transaction.getPedido().getUser().getClient().getTipoidentificacionId().equals("3")) {
            razon_social_txt.setText(getResources().getString(R.string.name));
            identification_txt.setText(getResources().getString(R.string.pasaporte));
        }
        identification.setText(transaction.getPedido().getUser().getClient().getIdentification());
        // The client's city is shown here, not the profile city.
        city.setText(transaction.getPedido().getUser().getClient().getCity().getName().toUpperCase());
        address.setText(transaction.getPedido().getUser().getClient().getAddress());
        phone.setText(transaction.getPedido().getUser().getClient().getPhone());
        email.setText(transaction.getPedido().getUser().getClient().getEmail());
        // An empty observacion hides the view entirely instead of showing a blank line.
        if (!transaction.getPedido().getObservacion().equals("")) {
            _observacion.setText(transaction.getPedido().getObservacion());
        } else {
            _observacion.setVisibility(View.GONE);
        }
        // Exact, case-sensitive match: only "HOME" counts as home delivery, and every other value
        // shows the en_local label.
        if (transaction.getPedido().getDelivery().equals("HOME")) {
            _delivery.setText(getResources().getString(R.string.a_domicilio).toUpperCase());
            // The label becomes a button only when an address was parsed, so showShippingAddress
            // is never reached without one.
            if (transaction.getPedido().getShippingAddress() != null) {
                _delivery.setBackground(getResources().getDrawable(R.drawable.label_primary));
                _delivery.setOnClickListener(v -> showShippingAddress(transaction.getPedido()));
            }
        } else {
            _delivery.setText(getResources().getString(R.string.en_local).toUpperCase());
        }
        // The first line item decides the date label and which date is shown: for "SERVICIO" items
        // the pedido's fecha, otherwise its created value with the fecha_pedido label.
        if (transaction.getPedido().getDetalles().get(0).getItem().getProductType().equals("SERVICIO")) {
            _fecha.setText(transaction.getPedido().getFecha());
            // Each category is matched against three spellings of its name. A service that is
            // neither a room nor a vehicle gets a label based on delivery: "HOME" gives
            // fecha_encuentro and any other value fecha_retiro.
            if (transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("HABITACIONES") ||
                    transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("ROOMS") ||
                    transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("QUARTOS")) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));
            } else if (transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("VEHÍCULOS") ||
                    transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("VEHICLES") ||
                    transaction.getPedido().getDetalles().get(0).getItem().getCategory().getName().equals("VEICULOS")) {
                _fecha_txt.setText(getResources().getString(R.string.fecha_recogida));
            } else {
                if (transaction.getPedido().getDelivery().equals("HOME")) {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
                } else {
                    _fecha_txt.setText(getResources().getString(R.string.fecha_retiro));
                }
            }
        } else {
            _fecha_txt.setText(getResources().getString(R.string.fecha_pedido));
            _fecha.setText(transaction.getPedido().getCreated());
        }
        // BigDecimal.valueOf(double) takes the double's decimal text and is then rounded half-up
        // to 2 places. For example 12.345 shows "12.35".
        _total_pagar.setText(BigDecimal.valueOf(transaction.getPedido().getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transaction.getPedido().getMoneda());
        // The raw estado text is shown, and the chain below only picks its background; any value
        // not listed falls back to label_info.
        _estado.setText(transaction.getPedido().getEstado());
        if (transaction.getPedido().getEstado().equals("NUEVO")) {
            _estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
        } else if (transaction.getPedido().getEstado().equals("ANULADO")) {
            _estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
        } else if (transaction.getPedido().getEstado().equals("ENVIADO")) {
            _estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
        } else if (transaction.getPedido().getEstado().equals("PAGADO")) {
            _estado.setBackground(getResources().getDrawable(R.drawable.label_success));
        } else {
            _estado.setBackground(getResources().getDrawable(R.drawable.label_info));
        }
        // The adapter gets the same list object that the Pedido holds, and the application context
        // for inflating rows.
        adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), transaction.getPedido().getDetalles());
        list_pedidos.setAdapter(adapterNormal);
    }

    /**
     * Builds a MaterialDialog around content_shipping_address and fills it from the order's
     * ShippingAddress and coordinates. It needs a non-null shipping address, which fillData
     * ensures by attaching this handler only when one exists.
     */
    private void showShippingAddress(Pedido pedido) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.shipping_address))
                .customView(R.layout.content_shipping_address, true)
                .negativeText(R.string.close)
                .build();
        // The fields are looked up through the built dialog, which contains the custom view.
        TextView province = (TextView) dialog.findViewById(R.id.province);
        province.setText(pedido.getShippingAddress().getProvince().getName());
        TextView city = (TextView) dialog.findViewById(R.id.city);
        city.setText(pedido.getShippingAddress().getCity().getName());
        TextView address = (TextView) dialog.findViewById(R.id.address);
        // The two address lines are joined with ", ", e.g. "A" and "B" give "A, B"; an empty
        // second line still leaves the trailing comma.
        address.setText(pedido.getShippingAddress().getAddress() + ", " +
                pedido.getShippingAddress().getAddress2());
        TextView postal_code = (TextView) dialog.findViewById(R.id.postal_code);
        postal_code.setText(pedido.getShippingAddress().getPostalCode());
        TextView latitud = (TextView) dialog.findViewById(R.id.latitud);
        // Coordinates print as plain doubles, e.g. -0.18 prints "-0.18"; they come from the
        // location array parsed in loadTransaction.
        latitud.setText(String.valueOf(pedido.getLat()));
        TextView longitud = (TextView) dialog.findViewById(R.id.longitud);
        longitud.setText(String.valueOf(pedido.getLng()));
        dialog.show();
    }

    /**
     * List adapter over the order's line items. It reads the enclosing fragment's transaction for
     * the currency, s3 for photo URLs, and fm and _biz_id for row clicks, so it is valid only
     * after fillData has run.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<PedidoDetalle> listData;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the given list itself, so it shows whatever that list holds when the ListView
         * asks.
         */
        private CustomListAdapter(Context aContext, ArrayList<PedidoDetalle> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        /**
         * The position doubles as the id, as rows have no stable id of their own.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row, reusing convertView and its ViewHolder when the ListView hands one back.
         * Every value below, including the visibility of the price views, must therefore be set on
         * each call.
         */
        public View getView(int position, View convertView, ViewGroup view) {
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

            // The holder's detalle is refreshed on every bind, so the click listener, which reads
            // it through the view tag, acts on the item now shown and not on the one the recycled
            // view first held.
            holder.detalle = listData.get(position);
            holder.name.setText(listData.get(position).getItem().getName());
            holder.name.setTextColor(getResources().getColor(R.color.black));
            holder.description.setText(listData.get(position).getItem().getDescription());
            holder.description.setTextColor(getResources().getColor(R.color.oil));
            // Prices are shown only when positive; zero or a negative value hides the view. They
            // are rounded half-up to two places and followed by the order's currency, e.g. 3.5
            // with "USD" gives "3.50 USD".
            if (listData.get(position).getPrecioUnitario() > 0) {
                holder.precio_unitario.setVisibility(View.VISIBLE);
                holder.precio_unitario.setText(BigDecimal.valueOf(listData.get(position).getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transaction.getPedido().getMoneda());
            } else {
                holder.precio_unitario.setVisibility(View.GONE);
            }
            if (listData.get(position).getPrecioTotal() > 0) {
                holder.precio_total.setVisibility(View.VISIBLE);
                holder.precio_total.setText(BigDecimal.valueOf(listData.get(position).getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transaction.getPedido().getMoneda());
            } else {
                holder.precio_total.setVisibility(View.GONE);
            }
            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // Only the first image is loaded, from s3 + "/photos/" + filename. Items without
            // images load the bundled placeholder, so a recycled row never keeps an earlier photo.
            if (listData.get(position).getItem().getImages().size() > 0) {
                String url = s3 + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
                Picasso.get().load(url)
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_account_circle_black_36dp)
                        .into(holder.image);
            } else {
                Picasso.get().load(R.drawable.placeholder)
                        .into(holder.image);
            }

            // A new listener is set on each bind; it takes the holder from the view's tag at click
            // time.
            convertView.setOnClickListener(v -> {
                ViewHolder tag = (ViewHolder) v.getTag();
                // The item id must be decimal integer text, and ids of 0 or less open nothing.
                // Otherwise ItemPopupFragment gets the item id, the order's business id and its
                // two display flags.
                if (Integer.parseInt(tag.detalle.getItem().getId()) > 0) {
                    ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("id", tag.detalle.getItem().getId());
                    args.putString("biz_id", _biz_id);
                    args.putBoolean("show_loc", true);
                    args.putBoolean("show_btn", false);
                    itemPopupFragment.setArguments(args);
                    itemPopupFragment.show(fm, "item_popup");
                }
            });

            return convertView;
        }

        /**
         * Caches a row's views and the PedidoDetalle it shows; it is stored as the row view's tag.
         */
        class ViewHolder {
            PedidoDetalle detalle;
            RoundedImageView image;
            TextView name;
            TextView description;
            TextView precio_unitario;
            TextView precio_total;
            TextView cantidad;
        }
    }
}

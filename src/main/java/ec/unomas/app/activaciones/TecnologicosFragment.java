/*
 * Shows a refreshable, paged list of combos fetched by POST from the server and lets the user buy
 * or renew one through a dialog. onCreate reads the logged-in user from the session, starts
 * one-shot location updates when permission allows, and fires loadBusiness and
 * loadShippingAddresses, whose results (currentBiz, distance, _shippingAddresses) later feed
 * showConfirmActivation. A card's button opens either the renewal dialog, which prices the
 * subscription through calcularTarifa and sends it with renovarSuscription, or the purchase
 * dialog, which collects delivery mode, address, date and time and sends them with activateCombo.
 * Both order calls reload the list on success and open the order screen, and every request is
 * tagged with the fragment so onDestroy can cancel them together.
 */
package ec.unomas.app.activaciones;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Combo;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.Suscription;
import ec.unomas.app.models.User;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.text.DateFormat;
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
 * List items are Combo objects. The base class supplies the header adapter and refresh layout, and
 * its InteractionListener is what the inner listener below overrides to fetch pages.
 */
public class TecnologicosFragment extends RecyclerFragment<Combo> {

    private UNOMAS unomas;
    SessionManager session;

    /**
     * Read from string resources in onCreate; every endpoint below is host followed by a relative
     * path such as "shipping_addresses".
     */
    private String host, s3;
    private FragmentActivity activity;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    /**
     * Price label of the renewal dialog. calcularTarifa writes to it, so it is assigned before any
     * payment control of that dialog can fire.
     */
    private TextView _tarifa;
    /**
     * Set to true when a refresh reports a promo count above 0; nothing in this class sets it back
     * to false.
     */
    private boolean prom = false;

    private Button date_btn;
    private Button time_btn;
    private Button _forma_de_pago_btn;
    private TextView _costo_envio_txt;
    private TextView _precio_txt;
    private TextView _shipping_address_txt;
    private RadioGroup _radioGroup;

    /**
     * The purchase or renewal dialog opened last. The order responses dismiss this field, so it
     * refers to whichever dialog was built most recently.
     */
    private MaterialDialog dialog;

    /**
     * Payment mode, cycle count and price used by the renewal dialog. onCreate sets defaults, and
     * each dialog opening overwrites some of them before calcularTarifa reads them.
     */
    private Suscription currentSuscription;
    /**
     * Field initializers run in declaration order, so this null is later replaced by the listener
     * array's constructors before onCreate runs; onLocationChanged then copies each fix into that
     * object.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;
    private Business currentBiz = null;
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds (1000) and minimum
     * distance in meters (0) between updates.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * _fecha holds "yyyy-MM-dd" and _hora "HH:mm"; activateCombo joins them as "yyyy-MM-dd
     * HH:mm:00".
     */
    private String _fecha = "", _hora = "";
    /**
     * Filled by loadShippingAddresses. Each entry's index is its position in this list, and the
     * purchase dialog maps it to radio id index + 2.
     */
    private List<ShippingAddress> _shippingAddresses = new ArrayList<>();
    /**
     * mydistance keeps the distance returned by loadBusiness. distance is the value the dialog and
     * activateCombo use; it changes with the chosen address and is reset to mydistance each time
     * the purchase dialog opens.
     */
    private double distance, mydistance;
    /**
     * The "valor" from the last refresh. bind disables a non-promo, non-active, non-renewal combo
     * whose valor is not above it.
     */
    private double currentCombo = 0;

    /**
     * The same list object handed to the adapter in onViewCreated. A refresh clears and refills it
     * in place and requestMore appends, so notifyDataSetChanged alone redraws the cards.
     */
    private List<Combo> mItemList = new ArrayList<>();
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Set from the "activo" key on each successful refresh.
     */
    private boolean network_active = false;

    /**
     * Page size and offset sent with each list request. skip grows by limit after each OK page and
     * goes back to 0 on refresh, so the first page uses skip 0 and the next one skip 20.
     */
    private int limit = 20;
    private int skip = 0;
    /**
     * Only the id, auth token, city id and profile lat/lng are filled, in onCreate.
     */
    private User usuario = new User();

    public static TecnologicosFragment newInstance() {
        return new TecnologicosFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Kept for the request queue, dialogs and toasts used inside callbacks.
        activity = getActivity();

        this.unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        // Session keys read here are _id, auth_token, city_id, lat and lng. lat and lng are stored
        // as text and parsed to float; activateCombo falls back to this profile location.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // Location updates start here only when the permission is already granted. If it has to be
        // requested, they start in onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the value onRequestPermissionsResult matches before starting
            // updates.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            initializeLocationManager();
            startLocationUpdates();
        }

        // Defaults for the renewal dialog: monthly payment, bank method, a cycle of 1 and renewal
        // on.
        this.currentSuscription = new Suscription();
        this.currentSuscription.setPayment("MENSUAL");
        this.currentSuscription.setPaymentMethod("Banco");
        this.currentSuscription.setPaymentEach("1");
        this.currentSuscription.setIsRenew(true);

        // Both loads are asynchronous, and showConfirmActivation reads their results. Until
        // loadBusiness succeeds, a purchase dialog is not opened: the user is asked to try again.
        loadBusiness();
        loadShippingAddresses();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission was requested.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        // Removes both location listeners, then cancels every queued request tagged with this
        // fragment, so Volley does not deliver their responses after destruction.
        stopLocationUpdates();
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();


        // Hands the adapter the list that the interaction listener changes in place.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Combo item is shown with ItemViewHolder.
                addViewType(Combo.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Combo>.InteractionListener createInteraction() {
        // The base class calls this listener for pull-to-refresh and for loading the next page.
        return new ItemInteractionListener();
    }

    /**
     * Inflates card_tecnologicos and looks up its views once per holder; bind reuses them for
     * whatever combo the holder shows next.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Combo> {

        private final CardView card_view = (CardView) itemView.findViewById(R.id.card_view);
        private final TextView _name = (TextView) itemView.findViewById(R.id.name);
        private final TextView _valor = (TextView) itemView.findViewById(R.id.valor);
        private final TextView _description_text = (TextView) itemView.findViewById(R.id.description_text);
        private final Button _activate_btn = (Button) itemView.findViewById(R.id.activate_btn);

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_tecnologicos, parent, false));
        }

        @Override
        public void bind(Combo combo, int position) {
            // The combo's color string is parsed with Color.parseColor and used for both the card
            // background and the price text, so it has to be a color format that method accepts.
            card_view.setCardBackgroundColor(Color.parseColor(combo.getColor()));
            _valor.setTextColor(Color.parseColor(combo.getColor()));

            // The shown price is rounded to whole units by "%.0f". For a promo renewal it is valor
            // × cantidad, e.g. 25 × 12 = 300; for another promo it is valor + 60, e.g. 40 → 100;
            // otherwise valor alone.
            if (combo.isPromo()) {
                if (combo.isRenewal()) {
                    _valor.setText(String.format("%.0f", combo.getValor() * combo.getCantidad()));
                } else {
                    _valor.setText(String.format("%.0f", combo.getValor() + 60));
                }
            } else {
                _valor.setText(String.format("%.0f", combo.getValor()));
            }

            _name.setText(combo.getName());
            _description_text.setText(combo.getDescription().toUpperCase());

            // Active and renewal combos are always enabled. Otherwise a non-promo combo is
            // disabled and greyed when currentCombo is at least its valor, e.g. currentCombo 50
            // and valor 30 → disabled; every other case is enabled in the combo's color.
            if (combo.isActive()) {
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(getResources().getColor(R.color.black));
            } else if (combo.isRenewal()) {
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(getResources().getColor(R.color.black));
            } else if (currentCombo >= combo.getValor() && !combo.isPromo()) {
                _activate_btn.setEnabled(false);
                _activate_btn.setTextColor(getResources().getColor(R.color.aluminum));
            } else {
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(Color.parseColor(combo.getColor()));
            }

            // Set on every bind, so a recycled holder opens the dialog for the combo it now shows.
            _activate_btn.setOnClickListener(v -> showConfirmActivation(combo));
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued, so getParams, which Volley calls when it builds
            // the body, sends skip 0.
            skip = 0;

            String url = host + "network/activaciones/tecnologicos";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            // Every top-level value is read as a string; nested arrays and objects are parsed
            // again from that text. A missing "status" key is handled as a failure.
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<?> keys = jObj.keys();
                    Map<String, String> jObjMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jObj.getString(key);
                        jObjMap.put(key, value);
                    }

                    // Only a status of exactly "OK" counts as success; anything else reports
                    // failure and shows the server's "error" text.
                    if ("OK".equals(jObjMap.get("status"))) {

                        // Advanced only on success, e.g. 0 → 20, so the next requestMore asks for
                        // items starting at 20.
                        skip += limit;

                        // promo, activo and valor are read only on refresh; requestMore leaves
                        // prom, network_active and currentCombo as they are.
                        if (Integer.parseInt(jObjMap.get("promo")) > 0) prom = true;
                        network_active = Boolean.parseBoolean(jObjMap.get("activo"));
                        // Stored before notifyDataSetChanged below, so the rebinding cards compare
                        // against the new value.
                        currentCombo = Double.parseDouble(jObjMap.get("valor"));

                        JSONArray jSonArray = new JSONArray(jObjMap.get("combos"));
                        List<Combo> lItemList = fillList(jSonArray);

                        // Replaces the contents of the adapter's list object rather than assigning
                        // a new list, which the adapter would not see.
                        mItemList.clear();
                        mItemList.addAll(lItemList);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page (fewer than 20 items) means there is nothing more to load;
                        // a full page leaves loading more open. These go to the base class
                        // methods, not to the overrides in this listener, so no second request is
                        // fired from here.
                        if (lItemList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout with no retries: each POST is sent once and is never repeated by
            // Volley.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            // The same tag as the fragment's other requests, so onDestroy cancels this one too.
            sr.setTag(TecnologicosFragment.this);
            queue.add(sr);
        }

        @Override
        public void requestMore() {

            // Same endpoint and parameters as requestRefresh; skip is the offset left by the last
            // successful page.
            String url = host + "network/activaciones/tecnologicos";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<?> keys = jObj.keys();
                    Map<String, String> jObjMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jObj.getString(key);
                        jObjMap.put(key, value);
                    }

                    if ("OK".equals(jObjMap.get("status"))) {

                        skip += limit;

                        JSONArray jSonArray = new JSONArray(jObjMap.get("combos"));
                        List<Combo> lItemList = fillList(jSonArray);

                        // Appends rather than replaces, so pages accumulate in the order their
                        // responses arrive.
                        mItemList.addAll(lItemList);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Same end-of-data rule as requestRefresh: fewer than limit items ends
                        // paging.
                        if (lItemList.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            sr.setTag(TecnologicosFragment.this);
            queue.add(sr);
        }

    }

    /**
     * Uses a new listener instance, not the one from createInteraction. It still shares skip and
     * mItemList with the fragment, so it resets paging and replaces what the adapter shows.
     */
    public void reload() {
        new TecnologicosFragment.ItemInteractionListener().requestRefresh();
    }

    /**
     * Stores the dialog in progressDialog, which the order callbacks dismiss. It cannot be
     * cancelled by back or by touching outside, so it stays until a response or an error arrives.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(getContext(),
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Reads each array element into a string map, then builds one Combo from it, parsing numbers
     * from their text. On a JSONException the loop stops and the combos built before the failing
     * element are returned.
     */
    private List<Combo> fillList(JSONArray jSonArray) {
        List<Combo> lItemList = new ArrayList<>();
        try {
            for (int i = 0; i < jSonArray.length(); i++) {
                JSONObject obj = jSonArray.getJSONObject(i);
                Iterator<?> keys = obj.keys();
                Map<String, String> jObjMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = obj.getString(key);
                    jObjMap.put(key, value);
                }

                Combo combo = new Combo();
                combo.setId(jObjMap.get("id"));
                combo.setPlan(jObjMap.get("plan"));
                combo.setColor(jObjMap.get("color"));
                combo.setName(jObjMap.get("name"));
                combo.setValor(Double.parseDouble(jObjMap.get("valor")));
                combo.setCantidad(Integer.parseInt(jObjMap.get("cantidad")));
                combo.setPrecioVenta(Double.parseDouble(jObjMap.get("precio_venta")));
                combo.setPuntos(Integer.parseInt(jObjMap.get("puntos")));
                combo.setDescription(jObjMap.get("description"));
                combo.setPorcInvitado(Integer.parseInt(jObjMap.get("porc_invitado")));
                combo.setPorcDescuento(Integer.parseInt(jObjMap.get("porc_descuento")));
                combo.setPorcComision(Integer.parseInt(jObjMap.get("porc_comision")));
                combo.setPorcBinario(Integer.parseInt(jObjMap.get("porc_binario")));
                // Flags are true only for the exact string "1"; "0", "true" or any other text
                // gives false.
                combo.setRenewal(jObjMap.get("is_renewal").equals("1"));
                combo.setIsPromo(jObjMap.get("promo").equals("1"));
                combo.setActive(jObjMap.get("active").equals("1"));

                lItemList.add(combo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lItemList;
    }

    /**
     * Fetches up to 100 addresses in one request with skip 0 and appends them to
     * _shippingAddresses; it is called only from onCreate. A non-OK status or an error only shows
     * a toast and leaves the list as it was.
     */
    private void loadShippingAddresses() {

        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        String url = host + "shipping_addresses";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> jObjMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObj.getString(key);
                    jObjMap.put(key, value);
                }
                if ("OK".equals(jObjMap.get("status"))) {
                    JSONArray jSonArray = new JSONArray(jObjMap.get("addresses"));
                    for (int i = 0; i < jSonArray.length(); i++) {
                        JSONObject obj = jSonArray.getJSONObject(i);
                        keys = obj.keys();
                        jObjMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = obj.getString(key);
                            jObjMap.put(key, value);
                        }
                        ShippingAddress shippingAddress = new ShippingAddress();
                        // The index is the list size before adding, so addresses get 0, 1, 2 in
                        // response order, which later become radio ids 2, 3, 4.
                        shippingAddress.setIndex(_shippingAddresses.size());
                        shippingAddress.setId(jObjMap.get("id"));
                        shippingAddress.setAddress(jObjMap.get("address"));
                        shippingAddress.setAddress2(jObjMap.get("address2"));
                        shippingAddress.setPostalCode(jObjMap.get("postal_code"));
                        // location is an array with longitude at index 0 and latitude at index 1,
                        // hence the swapped reads below.
                        JSONArray jSonA = new JSONArray(jObjMap.get("location"));
                        // getDouble also reads a whole number such as 0.
                        double lat = jSonA.getDouble(1);
                        double lng = jSonA.getDouble(0);
                        shippingAddress.setLat(lat);
                        shippingAddress.setLng(lng);
                        // country, province and city arrive as nested objects; each is re-parsed
                        // from its text into its own string map.
                        JSONObject objC = new JSONObject(jObjMap.get("country"));
                        keys = objC.keys();
                        Map<String, String> jObjMapC = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = objC.getString(key);
                            jObjMapC.put(key, value);
                        }
                        Country country = new Country();
                        country.setId(jObjMapC.get("id"));
                        country.setCode(jObjMapC.get("code"));
                        country.setName(jObjMapC.get("name"));
                        shippingAddress.setCountry(country);

                        objC = new JSONObject(jObjMap.get("province"));
                        keys = objC.keys();
                        jObjMapC = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = objC.getString(key);
                            jObjMapC.put(key, value);
                        }
                        Province province = new Province();
                        province.setId(jObjMapC.get("id"));
                        province.setName(jObjMapC.get("name"));
                        shippingAddress.setProvince(province);

                        objC = new JSONObject(jObjMap.get("city"));
                        keys = objC.keys();
                        jObjMapC = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = objC.getString(key);
                            jObjMapC.put(key, value);
                        }
                        City city = new City();
                        city.setId(jObjMapC.get("id"));
                        city.setName(jObjMapC.get("name"));
                        shippingAddress.setCity(city);

                        _shippingAddresses.add(shippingAddress);
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        // Retry count 0: a failed load is not repeated, and the purchase dialog then lists no
        // saved addresses.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        sr.setTag(this);
        queue.add(sr);
    }

    /**
     * Loads the business used for delivery pricing and the user's distance to it. Public, and
     * called again from showConfirmActivation while currentBiz is still null.
     */
    public void loadBusiness() {

        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        String url = host + "business/load/winner";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> jObjMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObj.getString(key);
                    jObjMap.put(key, value);
                }
                if ("OK".equals(jObjMap.get("status"))) {
                    // The server's distance is saved twice: distance is the working value and
                    // mydistance the value the dialog resets to.
                    distance = Double.parseDouble(jObjMap.get("distance"));
                    mydistance = distance;
                    JSONObject jSonBiz = new JSONObject(jObjMap.get("biz"));
                    keys = jSonBiz.keys();
                    Map<String, String> jObjMapBiz = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jSonBiz.getString(key);
                        jObjMapBiz.put(key, value);
                    }
                    // currentBiz is assigned only on success; until then it stays null, which
                    // showConfirmActivation checks before building the purchase dialog.
                    currentBiz = new Business();
                    currentBiz.setId(jObjMapBiz.get("id"));
                    currentBiz.setName(jObjMapBiz.get("name"));
                    currentBiz.setLat(Double.parseDouble(jObjMapBiz.get("lat")));
                    currentBiz.setLng(Double.parseDouble(jObjMapBiz.get("lng")));
                    currentBiz.setHomeDelivery(jObjMapBiz.get("home_delivery").equals("1"));
                    currentBiz.setTakesCc(jObjMapBiz.get("takes_cc").equals("1"));
                    currentBiz.setVerified(jObjMapBiz.get("verified").equals("1"));
                    currentBiz.setWh247(jObjMapBiz.get("wh247").equals("1"));
                    currentBiz.setEnableChat(jObjMapBiz.get("enable_chat").equals("1"));
                    currentBiz.setEnableBuy(jObjMapBiz.get("enable_buy").equals("1"));
                    // Delivery costs parsed from text; the purchase dialog picks costo_local up to
                    // distance 20 and costo_interprovincial beyond it.
                    currentBiz.setCostoLocal(Double.parseDouble(jObjMapBiz.get("costo_local")));
                    currentBiz.setCostoInterprovincial(Double.parseDouble(jObjMapBiz.get("costo_interprovincial")));
                } else {
                    Toast.makeText(getActivity(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        sr.setTag(this);
        queue.add(sr);
    }

    /**
     * Opens the renewal dialog for a renewal combo that is not active, and the purchase dialog in
     * every other case. Both use autoDismiss(false), so the buy button leaves the dialog open;
     * only a successful order response or Cancel closes it.
     */
    private void showConfirmActivation(Combo combo) {

        if (combo.isRenewal() && !combo.isActive()) {

            // calcularTarifa uses the combo's valor as its price, while the label below starts
            // with precioVenta until a payment control changes.
            currentSuscription.setPayment("MENSUAL");
            currentSuscription.setPaymentEach("1");
            currentSuscription.setPrice(combo.getValor());

            dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.renovar_red_winner)
                    .customView(R.layout.content_wnr_renewal, true)
                    .autoDismiss(false)
                    .positiveText(R.string.comprar)
                    .onPositive((dialog, which) -> {
                        // Sends the renewal with whatever payment mode and cycle
                        // currentSuscription holds at that moment.
                        renovarSuscription(combo);
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            _forma_de_pago_btn = (Button) dialog.findViewById(R.id.forma_de_pago_btn);
            // Only the two localized labels for monthly and annual change the mode; any other item
            // keeps the previous mode but still updates the button text and recomputes the price.
            _forma_de_pago_btn.setOnClickListener(
                    v -> new MaterialDialog.Builder(activity)
                            .title(getResources().getString(R.string.select_forma_pago))
                            .items(R.array.payments)
                            .itemsCallback((dialog, view, which, text) -> {
                                if (text.equals(getResources().getString(R.string.mensual))) {
                                    currentSuscription.setPayment("MENSUAL");
                                } else if (text.equals(getResources().getString(R.string.anual))) {
                                    currentSuscription.setPayment("ANUAL");
                                }
                                _forma_de_pago_btn.setText(text);
                                calcularTarifa();
                            })
                            .show()
            );
            _tarifa = (TextView) dialog.findViewById(R.id.precio);
            _tarifa.setText(String.format("%,.2f", combo.getPrecioVenta()) + " USD");

            TextInputEditText _payment_cicle = (TextInputEditText) dialog.findViewById(R.id.payment_cicle);
            // Empty text is ignored, so clearing the field keeps the previous cycle. Non-empty
            // text becomes paymentEach, which calcularTarifa parses as an int.
            _payment_cicle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    if (!String.valueOf(cs).isEmpty()) {
                        currentSuscription.setPaymentEach(String.valueOf(cs));
                        calcularTarifa();
                    }
                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            });

            // Promo renewals are fixed to monthly with 12 cycles and both controls disabled.
            // Setting the text to "12" also fires the watcher above, so calcularTarifa runs and
            // shows valor × 12, e.g. 25 → "$ 300.00 USD".
            if (combo.isPromo()) {
                _forma_de_pago_btn.setEnabled(false);
                _payment_cicle.setText("12");
                _payment_cicle.setEnabled(false);
                currentSuscription.setPayment("MENSUAL");
                currentSuscription.setPaymentEach("12");
            }

            dialog.show();
        } else {

            // The purchase dialog needs currentBiz for shipping costs and distances, so without it
            // the user is asked to retry while it loads again.
            if (currentBiz == null) {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
                loadBusiness();
                return;
            }
            // Clears any distance left by an address picked in an earlier dialog.
            distance = mydistance;

            dialog = new MaterialDialog.Builder(activity)
                    .title(!combo.isRenewal() ? R.string.activar_red_winner : R.string.renovar_red_winner)
                    .customView(R.layout.content_request, true)
                    .autoDismiss(false)
                    .positiveText(R.string.comprar)
                    .onPositive((dialog, which) -> {
                        // The views are found on the dialog passed to the callback, so they belong
                        // to this dialog instance.
                        EditText observation_txt = (EditText) dialog.findViewById(R.id.observacion_txt);
                        CheckBox home_delivery_cbx = (CheckBox) dialog.findViewById(R.id.home_delivery);
                        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);

                        String observacion = observation_txt.getText().toString().trim();
                        boolean isValid = true;
                        String delivery = "PLACE";

                        if (home_delivery_cbx.isChecked()) {
                            delivery = "HOME";
                        }

                        if (lastLocation == null) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
                            isValid = false;
                        }

                        // getCheckedRadioButtonId returns -1 when nothing is checked, and every id
                        // used here is 1 or more, so a value below 1 means no address was chosen.
                        if (delivery.equals("HOME") && (radioGroup.getCheckedRadioButtonId() < 1)) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.select_a_shipping_address), Toast.LENGTH_SHORT).show();
                            isValid = false;
                        }

                        if (isValid) {
                            // The checked radio id is passed as shipping_id; for PLACE delivery
                            // activateCombo does not look at it.
                            activateCombo(combo, observacion, delivery, radioGroup.getCheckedRadioButtonId());
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();
            _precio_txt = (TextView) dialog.findViewById(R.id.precio);
            _costo_envio_txt = (TextView) dialog.findViewById(R.id.costo_envio);

            // Distances up to 20 use the local cost; anything farther uses the interprovincial
            // cost. currentBiz is loaded here, as checked above.
            double costoEnvio = distance <= 20.0 ? currentBiz.getCostoLocal() : currentBiz.getCostoInterprovincial();
            // Written now but hidden further down until home delivery is checked; the radio
            // listener later replaces it with the "+ $" form.
            _costo_envio_txt.setText("+ " + costoEnvio + " USD " + getResources().getString(R.string.por_costo_de_envio));

            TextInputLayout cantidad_wrapper = (TextInputLayout) dialog.findViewById(R.id.cantidad_wrapper);
            EditText cantidad_txt = (EditText) dialog.findViewById(R.id.cantidad_txt);
            // The quantity field is hidden, but this watcher still sets the price: precioVenta ×
            // quantity, plus 60 for promos. For example precioVenta 15 and quantity 2 → "$ 30.00
            // USD", or "$ 90.00 USD" for a promo.
            cantidad_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    if (!String.valueOf(cs).equals("")) {
                        Double cantidad = Double.parseDouble(String.valueOf(cs));
                        cantidad = combo.getPrecioVenta() * cantidad;
                        if (combo.isPromo()) {
                            _precio_txt.setText("$ " + String.format("%,.2f", cantidad + 60) + " USD");
                        } else {
                            _precio_txt.setText("$ " + String.format("%,.2f", cantidad) + " USD");
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            });

            TextView date_txt = (TextView) dialog.findViewById(R.id.date_txt);
            date_btn = (Button) dialog.findViewById(R.id.date_btn);
            // Both defaults come from one Date, so the date and time shown belong to the same
            // moment.
            Date dateObj = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
            _fecha = df.format(dateObj);
            date_btn.setText(_fecha);

            TextView time_txt = (TextView) dialog.findViewById(R.id.time_txt);
            time_btn = (Button) dialog.findViewById(R.id.time_btn);
            DateFormat hf = new SimpleDateFormat("HH:mm", Locale.US);
            hf.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
            _hora = hf.format(dateObj);
            time_btn.setText(_hora);

            CheckBox home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);

            // Every optional control starts hidden; the checks below and the home delivery
            // checkbox decide which ones appear.
            cantidad_wrapper.setVisibility(View.GONE);
            _precio_txt.setVisibility(View.GONE);
            _costo_envio_txt.setVisibility(View.GONE);
            date_txt.setVisibility(View.GONE);
            date_btn.setVisibility(View.GONE);
            time_txt.setVisibility(View.GONE);
            time_btn.setVisibility(View.GONE);
            home_delivery.setVisibility(View.GONE);

            // The price shows only when precioVenta is positive, but the amount shown is valor (+
            // 60 for a promo, rounded to whole units), e.g. valor 40 → "$ 100 USD".
            if (combo.getPrecioVenta() > 0) {
                if (combo.isPromo()) {
                    _precio_txt.setText("$ " + String.format("%.0f", combo.getValor() + 60) + " USD");
                    _precio_txt.setVisibility(View.VISIBLE);
                } else {
                    _precio_txt.setText("$ " + String.format("%,.2f", combo.getValor()) + " USD");
                    _precio_txt.setVisibility(View.VISIBLE);
                }
            }

            // Home delivery is offered only when the business supports it and the combo's valor is
            // above 50; otherwise delivery stays PLACE.
            if (currentBiz.getHomeDelivery() && combo.getValor() > 50) {
                home_delivery.setVisibility(View.VISIBLE);
            }

            date_btn.setOnClickListener(v -> showDatePicker());
            time_btn.setOnClickListener(v -> showTimePicker());

            _shipping_address_txt = (TextView) dialog.findViewById(R.id.shipping_address_txt);
            _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
            _radioGroup.setOrientation(RadioGroup.VERTICAL);
            // Radio id 1 is the current location; shipping addresses use their index + 2
            if (distance <= 20.0) {
                // The current-location option exists only within distance 20 of the business, so
                // beyond that only saved addresses can be picked.
                RadioButton rb = new RadioButton(getActivity());
                rb.setId(1);
                rb.setText(R.string.my_current_location);
                _radioGroup.addView(rb);
            }

            for (ShippingAddress s : _shippingAddresses) {
                RadioButton rb = new RadioButton(getActivity());
                rb.setId(s.getIndex() + 2);
                rb.setText(s.getCity().getName() + ", " + s.getAddress());
                _radioGroup.addView(rb);
            }

            // With no saved addresses and no current-location option, the text tells the user to
            // register an address.
            if (_shippingAddresses.size() == 0 && distance > 20.0) {
                _shipping_address_txt.setText(getResources().getString(R.string.you_must_register_shipping_addresses));
            }

            // Picking the current location restores mydistance; picking an address recomputes
            // distance from the business to that address with Utils.distance and the "M" argument.
            // activateCombo later sends whatever distance is current.
            _radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == 1) {
                    distance = mydistance;
                } else {
                    for (ShippingAddress s : _shippingAddresses) {
                        if (s.getIndex() + 2 == checkedId) {
                            distance = Utils.distance(currentBiz.getLat(), currentBiz.getLng(), s.getLat(), s.getLng(), "M");
                        }
                    }
                }

                // && binds tighter than ||, so the cost shows when distance is in (0.25, 20] with
                // a positive local cost, or above 20 with a positive interprovincial cost. For
                // example 0.1 → hidden; 5 with local cost 2 → "+ $ 2.0 USD".
                if ((distance > 0.25 && distance <= 20.0) && currentBiz.getCostoLocal() > 0
                        || (distance > 20.0 && currentBiz.getCostoInterprovincial() > 0)) {
                    double costo = distance <= 20.0 ? currentBiz.getCostoLocal() : currentBiz.getCostoInterprovincial();
                    _costo_envio_txt.setText("+ $ " + costo + " USD " + getResources().getString(R.string.por_costo_de_envio));
                    _costo_envio_txt.setVisibility(View.VISIBLE);
                } else {
                    _costo_envio_txt.setVisibility(View.GONE);
                }
            });

            // The address choice stays hidden until home delivery is checked.
            _radioGroup.setVisibility(View.GONE);
            _shipping_address_txt.setVisibility(View.GONE);

            // Checking shows the address list and, under the same distance rule as the radio
            // listener, the shipping cost; unchecking hides all three again.
            home_delivery.setOnCheckedChangeListener((v, isChecked) -> {
                if (isChecked) {
                    if ((distance > 0.25 && distance <= 20.0) && currentBiz.getCostoLocal() > 0
                            || (distance > 20.0 && currentBiz.getCostoInterprovincial() > 0)) {
                        _costo_envio_txt.setVisibility(View.VISIBLE);
                    }
                    _radioGroup.setVisibility(View.VISIBLE);
                    _shipping_address_txt.setVisibility(View.VISIBLE);
                } else {
                    _costo_envio_txt.setVisibility(View.GONE);
                    _radioGroup.setVisibility(View.GONE);
                    _shipping_address_txt.setVisibility(View.GONE);
                }
            });

            // setText("1") fires the quantity watcher, which replaces the price label set above
            // with precioVenta + 60, e.g. precioVenta 40 → "$ 100.00 USD".
            if (combo.isPromo()) {
                cantidad_txt.setText("1");
                cantidad_txt.setEnabled(false);
                currentSuscription.setPayment("MENSUAL");
                currentSuscription.setPaymentEach("12");
            }

            dialog.show();
        }

    }

    /**
     * The picker opens on today in the device's time zone, not the fixed zone used for the
     * default. The month from the picker is 0-based, hence the +1, and both parts are zero-padded,
     * e.g. month 2, day 5 → "-03-05".
     */
    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                (view, year, monthOfYear, dayOfMonth) -> {
                    _fecha = year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
                    date_btn.setText(_fecha);
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * A 24-hour picker; hour and minute are padded by hand, e.g. hour 9, minute 5 → "09:05",
     * matching the "HH:mm" default.
     */
    private void showTimePicker() {
        Calendar currentTime = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                (view, hour, minute) -> {
                    String mm_precedes = "", hh_precedes = "";
                    if (minute < 10) {
                        mm_precedes = "0";
                    }
                    if (hour < 10) {
                        hh_precedes = "0";
                    }
                    _hora = hh_precedes + "" + hour + ":" + mm_precedes + "" + minute;
                    time_btn.setText(_hora);
                }, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Sends the renewal for the combo using the payment mode and cycle chosen in the renewal
     * dialog, showing a blocking progress dialog until the reply.
     */
    private void renovarSuscription(Combo combo) {

        showProgress(getResources().getString(R.string.activating));

        String url = host + "network/activaciones/renovar";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first, so the progress dialog closes on every response, whether it parses
            // or not.
            progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> jObjMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObj.getString(key);
                    jObjMap.put(key, value);
                }

                // On success the list is reloaded, the renewal dialog is closed and the order
                // screen opens with the server's "pedido_id".
                if ("OK".equals(jObjMap.get("status"))) {
                    reload();
                    dialog.dismiss();

                    Intent i = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                    i.putExtra("order_id", jObjMap.get("pedido_id"));
                    startActivity(i);
                } else {
                    Toast.makeText(activity.getApplicationContext(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Flags are sent as "1"/"0"; cantidad is the combo's own value, not anything typed
                // in the dialog.
                params.put("combo_id", combo.getId());
                params.put("promo", combo.isPromo() ? "1" : "0");
                params.put("active", combo.isActive() ? "1" : "0");
                params.put("payment", currentSuscription.getPayment());
                params.put("payment_each", currentSuscription.getPaymentEach());
                params.put("cantidad", combo.getCantidad().toString());

                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        sr.setTag(this);
        queue.add(sr);
    }

    /**
     * Places a purchase for the combo with the delivery mode and the checked radio id chosen in
     * the purchase dialog, and on success reloads the list and opens the new order.
     */
    private void activateCombo(final Combo combo, final String observacion, String delivery, int shipping_id) {

        showProgress(getResources().getString(R.string.activating));

        String url = host + "network/activaciones/activar";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> jObjMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jObj.getString(key);
                    jObjMap.put(key, value);
                }

                if ("OK".equals(jObjMap.get("status"))) {
                    reload();
                    dialog.dismiss();

                    Intent i = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                    i.putExtra("order_id", jObjMap.get("pedido_id"));
                    startActivity(i);
                } else {
                    Toast.makeText(activity.getApplicationContext(), jObjMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so the location, distance, date and time sent
                // are the ones current at that moment, not when the button was pressed.
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                // No fix received yet: use the location stored in the profile
                if (lat == lng) {
                    lat = usuario.getProfile().getLat();
                    lng = usuario.getProfile().getLng();
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("combo_id", combo.getId());
                params.put("promo", combo.isPromo() ? "1" : "0");
                params.put("active", combo.isActive() ? "1" : "0");
                params.put("cantidad", combo.getCantidad().toString());
                params.put("observacion", observacion);
                params.put("delivery", delivery);
                params.put("distance", String.valueOf(distance));
                // For example _fecha "yyyy-MM-dd" and _hora "09:05" become "yyyy-MM-dd 09:05:00".
                params.put("fecha", _fecha + " " + _hora + ":00");
                // The current location (radio id 1) and PLACE delivery both send the device or
                // profile coordinates; a saved address sends its own coordinates and id instead.
                if (shipping_id == 1 || delivery.equals("PLACE")) {
                    params.put("lat", String.valueOf(lat));
                    params.put("lng", String.valueOf(lng));
                } else {
                    // When no address index matches shipping_id, lat, lng and shipping_address_id
                    // are left out of the request.
                    for (ShippingAddress s : _shippingAddresses) {
                        if ((s.getIndex() + 2) == shipping_id) {
                            params.put("lat", String.valueOf(s.getLat()));
                            params.put("lng", String.valueOf(s.getLng()));
                            params.put("shipping_address_id", s.getId());
                        }
                    }
                }

                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        sr.setTag(this);
        queue.add(sr);
    }

    /**
     * One-shot listener: the first fix from either provider is copied into lastLocation and then
     * both listeners are removed.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            // Each constructor replaces lastLocation, so after the array below is built the field
            // holds the network listener's object, and both listeners copy fixes into it.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            lastLocation.set(location);
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Index 0 listens to GPS and index 1 to the network provider; startLocationUpdates and
     * stopLocationUpdates rely on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Creates the manager only once, so calling it again after a permission grant reuses the
     * existing one.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Asks the network provider first. GPS is asked only if that call did not throw
     * SecurityException; an IllegalArgumentException from the network request is logged and GPS is
     * still tried. The enabled check runs either way and shows a toast only when both providers
     * are off.
     */
    private void startLocationUpdates() {

        boolean isNetworkProviderAvail = true;

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            isNetworkProviderAvail = false;
        } catch (IllegalArgumentException ex) {
            Log.d("GPS", ex.getMessage());
        }

        if (isNetworkProviderAvail) {
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (SecurityException ex1) {
                Log.d("GPS", ex1.getMessage());
            }
        }

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        } else {
            Log.e("GPS", "enabled");
        }
    }

    /**
     * Removes both listeners, logging and skipping any exception so the second is still removed.
     * Does nothing if the manager was never created, as when permission was never granted.
     */
    private void stopLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("GPS", ex.getMessage());
                }
            }
        }
    }

    /**
     * Monthly: price × cycles; annual: price × cycles × 12. For example price 10 and cycles 3 give
     * 30 monthly or 360 annual. paymentEach has to be whole-number text for Integer.parseInt.
     */
    private void calcularTarifa() {
        double tras = 0;
        if (currentSuscription.getPayment().equals("MENSUAL")) {
            tras = currentSuscription.getPrice() * Integer.parseInt(currentSuscription.getPaymentEach());
        } else {
            tras = (currentSuscription.getPrice() * Integer.parseInt(currentSuscription.getPaymentEach())) * 12;
        }
        _tarifa.setText("$ " + String.format("%,.2f", tras) + " USD");
    }

}

/*
 * Shows the user's network combos in a paged list and lets the user buy one through a confirmation
 * dialog that ends in an order. onCreate rebuilds the user from the stored session, starts a
 * one-shot location fix, and starts the business and shipping-address loads. The interaction
 * listener then posts limit/skip pages that fill mItemList, and the "valor" from the latest
 * refresh decides which card buttons stay enabled. A card's button opens showConfirmActivation,
 * which needs the loaded business, lets the user choose home delivery and an address, and hands
 * off to activateCombo; on success that reloads the list and opens OrdersActivity. The dialog, its
 * radio listener and activateCombo share the distance, lastLocation, _fecha and _hora fields, and
 * every response is read by copying its top-level JSON keys into a string map and re-parsing
 * nested values from their JSON text.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import ec.unomas.app.models.User;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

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
 * The base class receives the adapter from createAdapter and the listener from createInteraction.
 * The paging callbacks report their outcome back through that listener's super calls.
 */
public class CombosFragment extends RecyclerFragment<Combo> {

    /**
     * Captured in onCreate and used afterwards as the context for request queues, dialogs, toasts
     * and the location service.
     */
    private FragmentActivity activity;
    private FragmentManager fm;
    SessionManager session;
    /**
     * host is the API base URL from resources, and each endpoint is appended to it: host +
     * "shipping_addresses" gives the address list URL.
     */
    private String host, s3;
    private UNOMAS unomas;
    private RadioGroup _radioGroup;
    /**
     * These point into the most recently built confirmation dialog and are reassigned each time
     * showConfirmActivation runs.
     */
    private TextView _precio_txt, _costo_envio_txt, _shipping_address_txt;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Minimum time between location updates, in milliseconds, as requestLocationUpdates reads it.
     */
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Minimum distance between updates in metres; 0 sets no distance threshold, so only the time
     * interval applies.
     */
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Never stays null once construction finishes. The initializers of mLocationListeners run
     * after this one, and each LocationListener constructor replaces it with a fresh Location. The
     * network listener's Location is built last, so it is the one kept, and it reads latitude 0
     * and longitude 0 until a fix arrives.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * Filled by loadBusiness. While it is null, showConfirmActivation refuses to open the dialog.
     */
    private Business currentBiz = null;
    /**
     * Buttons of the latest dialog. The picker callbacks write the chosen date or time back into
     * them.
     */
    private Button time_btn, date_btn;
    private ProgressDialog progressDialog;
    private MaterialDialog dialog;
    /**
     * Date and time sent together as the "fecha" parameter. showConfirmActivation resets them to
     * the current moment, and the pickers overwrite them.
     */
    private String _fecha="", _hora="";
    /**
     * Filled once by loadShippingAddresses. Each entry's index equals its position in this list,
     * and the radio button ids are derived from that index.
     */
    private List<ShippingAddress> _shippingAddresses = new ArrayList<>();
    /**
     * distance starts as the server's value from loadBusiness and is replaced whenever an address
     * is chosen in the dialog. mydistance keeps the server value so that picking the current
     * location restores it. currentCombo holds the "valor" from the last refresh; every combo
     * priced at or below it gets a disabled button.
     */
    private double distance, mydistance, currentCombo = 0;

    /**
     * Rows shown by the list. A refresh replaces its contents and each further page appends to it.
     */
    private List<Combo> mItemList = new ArrayList<>();
    /**
     * Page size sent as "limit". A page returning fewer rows than this is treated as the last one.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". It is reset to 0 by a refresh and grows by limit after each OK page.
     */
    private int skip = 0;

    /**
     * Built from the session in onCreate. Its auth token is the "token" parameter of every request
     * here.
     */
    private User usuario = new User();

    public static TecnologicosFragment newInstance() {
        return new TecnologicosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session must hold numeric "lat" and "lng" values. Float.parseFloat throws on a
        // missing or non-numeric value, and that would stop onCreate.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the id, token, city id and coordinates are copied into usuario. The token is what
        // each request sends, and the coordinates are the fallback activateCombo uses when no real
        // fix exists.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        // Resolved once here, so every URL built later shares this base.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // When permission still has to be requested, location updates start in
        // onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            initializeLocationManager();
            startLocationUpdates();
        }

        // Both loads run asynchronously. showConfirmActivation needs currentBiz, so until the
        // business response has arrived a tapped combo asks the business again and the user to
        // try again.
        loadBusiness();
        loadShippingAddresses();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // One combo card per row, stacked vertically.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers an empty grantResults array, so the length
        // check comes before reading index 0.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        // Removes both location listeners, then drops every queued request tagged with this
        // fragment. All five request builders here tag with this fragment, so none of their
        // callbacks run after destruction.
        stopLocationUpdates();
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // The refresh and paging callbacks change mItemList in place and then notify the header
        // adapter; they never hand over a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Combo is the only registered row type, and each Combo row is drawn by
                // ItemViewHolder.
                addViewType(Combo.class, group -> new ItemViewHolder(group));
            }
        };
    }

    @Override
    protected RecyclerFragment.InteractionListener createInteraction() {
        return new CombosFragment.ItemInteractionListener();
    }

    /**
     * Fetches the first page again through a new listener instance. skip goes back to 0, and
     * currentCombo is updated when the reply is OK.
     */
    public void reload() {
        new CombosFragment.ItemInteractionListener().requestRefresh();
    }

    /**
     * Inflates card_combos once per holder and looks up its views. bind then fills them for
     * whichever combo the holder is showing.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Combo> {
        private final CardView card_view;
        private final TextView _name, _valor, _porc_venta_directa, _porc_expansion, _puntos, _porc_comision, _porc_descuento, _bono;
        private final Button _activate_btn;
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(CombosFragment.this.getActivity()).inflate(R.layout.card_combos,
                    parent, false));
            card_view = itemView.findViewById(R.id.card_view);
            _name = itemView.findViewById(R.id.name);
            _valor = itemView.findViewById(R.id.valor);
            _porc_venta_directa = itemView.findViewById(R.id.porc_venta_directa);
            _porc_expansion = itemView.findViewById(R.id.porc_expansion);
            _puntos = itemView.findViewById(R.id.puntos);
            _porc_comision = itemView.findViewById(R.id.porc_comision);
            _porc_descuento = itemView.findViewById(R.id.porc_descuento);
            _bono = itemView.findViewById(R.id.bono);
            _activate_btn = itemView.findViewById(R.id.activate_btn);
        }

        @Override
        public void bind(final Combo item, int position) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise, so every combo needs a parseable color.
            card_view.setCardBackgroundColor(Color.parseColor(item.getColor()));
            _valor.setTextColor(Color.parseColor(item.getColor()));
            // "%.0f" rounds to a whole number, so a valor of 49.6 shows as "$ 50".
            _valor.setText("$ "+String.format("%.0f", item.getValor()));
            _name.setText(item.getName());
            // The two 30% bonus lines are fixed text and do not depend on the item.
            _porc_venta_directa.setText("30% "+getResources().getString(R.string.bono_venta_directa).toUpperCase());
            _porc_expansion.setText("30% "+getResources().getString(R.string.bono_expansion).toUpperCase());
            _puntos.setText(item.getPuntos()+" "+getResources().getString(R.string.puntos_comisionable));
            _porc_comision.setText(item.getPorcComision()+" "+getResources().getString(R.string.puntos_rango));
            // The discount line is hidden for every combo. porcDescuento is used only to choose
            // which of the other lines appear.
            _porc_descuento.setVisibility(View.GONE);
            // A porcDescuento of exactly 4 hides the commission line; any other value shows it.
            if(item.getPorcDescuento() == 4){
                _porc_comision.setVisibility(View.GONE);
            } else {
                _porc_comision.setVisibility(View.VISIBLE);
            }
            // The bonus line shows for every porcDescuento except 4, 9 and 0; a value of 5, for
            // example, shows it.
            if(item.getPorcDescuento() != 4 && item.getPorcDescuento() != 9 && item.getPorcDescuento() != 0){
                _bono.setVisibility(View.VISIBLE);
                _bono.setText("+ "+getResources().getString(R.string.bono_auto));
            }else {
                _bono.setVisibility(View.GONE);
            }
            // With currentCombo 100, an active combo of valor 50 or 100 gets a grey, disabled
            // button, while one of valor 200 stays enabled in its own color. An inactive combo is
            // always disabled.
            if(item.isActive()){
                if(currentCombo >= item.getValor())
                {
                    _activate_btn.setEnabled(false);
                    _activate_btn.setTextColor(getResources().getColor(R.color.aluminum));
                }else{
                    _activate_btn.setEnabled(true);
                    _activate_btn.setTextColor(Color.parseColor(item.getColor()));
                }
            }else{
                _activate_btn.setEnabled(false);
                _activate_btn.setTextColor(getResources().getColor(R.color.aluminum));
            }
            // Holders are recycled, so the click listener is set again on every bind. That makes
            // it act on the item now shown and not on one bound earlier.
            _activate_btn.setOnClickListener(v -> {
                showConfirmActivation(item);
            });
        }

    }

    /**
     * Both methods post to the same endpoint with the same parameters. A refresh resets skip,
     * clears the list and updates currentCombo; requestMore appends the next page.
     */
    private class ItemInteractionListener extends RecyclerFragment.InteractionListener {

        @Override
        public void requestRefresh() {
            // Set before queueing because getParams reads skip only when the request body is
            // built, so the first page is sent with skip 0.
            skip = 0;
            String url = host + "network/activaciones/combos";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    // getString turns nested arrays and objects into their JSON text. That is why
                    // "combos" is parsed again as a JSONArray further down.
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> objectKeys = jsonObject.keys();
                    Map<String, String> objectKeysMap = new HashMap<String, String>();

                    while (objectKeys.hasNext()) {
                        String key = objectKeys.next();
                        String value = jsonObject.getString(key);
                        objectKeysMap.put(key, value);
                    }

                    String status = objectKeysMap.get("status");

                    // A reply without "status" is handled as a failure.
                    if ("OK".equals(status)) {
                        // With limit 20, an OK first page moves skip from 0 to 20, and that is the
                        // offset the next requestMore sends.
                        skip += limit;
                        // Set before the adapter is notified, so the cards rebound below already
                        // compare their valor against the new value.
                        currentCombo = Double.parseDouble(objectKeysMap.get("valor"));
                        JSONArray json_combos = new JSONArray(objectKeysMap.get("combos"));
                        List<Combo> combos = fillList(json_combos);
                        // Clearing before adding makes a refresh replace the rows instead of
                        // appending a duplicate first page.
                        mItemList.clear();
                        mItemList.addAll(combos);
                        getHeaderAdapter().notifyDataSetChanged();
                        // With limit 20, a page of 7 combos ends paging through requestComplete,
                        // while a full page of 20 calls the base requestMore.
                        if (combos.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), objectKeysMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                // Fragment.getResources throws IllegalStateException once the fragment is
                // detached, so the toast is wrapped to let a late error callback pass quietly.
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }catch (Exception ignored){}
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
            // Default timeout, no retries, backoff 0. A page read that fails is never sent a second
            // time automatically.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));

            // Tagging with the fragment lets onDestroy cancel this request with cancelAll(this).
            stringRequest.setTag(CombosFragment.this);
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, skip is not reset here. The request continues from the offset
            // the previous OK page left.
            String url = host + "network/activaciones/combos";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> objectKeys = jsonObject.keys();
                    Map<String, String> objectKeysMap = new HashMap<String, String>();

                    while (objectKeys.hasNext()) {
                        String key = objectKeys.next();
                        String value = jsonObject.getString(key);
                        objectKeysMap.put(key, value);
                    }

                    String status = objectKeysMap.get("status");

                    if ("OK".equals(status)) {
                        // After the second page, skip goes from 20 to 40.
                        skip += limit;
                        JSONArray json_combos = new JSONArray(objectKeysMap.get("combos"));
                        List<Combo> combos = fillList(json_combos);
                        // Appended after the rows already shown, so earlier pages stay in place.
                        mItemList.addAll(combos);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (combos.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), objectKeysMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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
            // No retries and no backoff, so a failed page is reported through requestFailure and
            // not resent.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));

            stringRequest.setTag(CombosFragment.this);
            queue.add(stringRequest);
        }
    }

    /**
     * The dialog cannot be dismissed by the back button or an outside tap. It stays up until
     * activateCombo's response or error callback dismisses it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(getContext(),R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds one Combo per array element from its flattened string map. A JSONException on any
     * element ends the loop, and the combos parsed before it are still returned. A non-numeric
     * numeric field throws NumberFormatException, which this method does not catch.
     */
    private List<Combo> fillList(JSONArray json_combos) {
        List<Combo> list = new ArrayList<>();
        try {
            for(int i=0; i < json_combos.length(); i++) {
                JSONObject json_combo = json_combos.getJSONObject(i);

                Iterator<String> keys = json_combo.keys();
                Map<String, String> map = new HashMap<>();

                while(keys.hasNext())   {
                    String key = keys.next();
                    String value = json_combo.getString(key);
                    map.put(key, value);
                }

                Combo combo = new Combo();
                combo.setId(map.get("id"));
                combo.setCode(map.get("code"));
                combo.setPlan(map.get("plan"));
                combo.setColor(map.get("color"));
                combo.setName(map.get("name"));
                combo.setValor(Double.parseDouble(map.get("valor")));
                combo.setCantidad(Integer.parseInt(map.get("cantidad")));
                combo.setPrecioVenta(Double.parseDouble(map.get("precio_venta")));
                combo.setPuntos(Integer.parseInt(map.get("puntos")));
                combo.setPorcInvitado(Integer.parseInt(map.get("porc_invitado")));
                combo.setPorcDescuento(Integer.parseInt(map.get("porc_descuento")));
                combo.setPorcComision(Integer.parseInt(map.get("porc_comision")));
                combo.setPorcBinario(Integer.parseInt(map.get("porc_binario")));
                // Only the exact string "1" makes the combo active. map.get gives null for a
                // missing key, and calling equals on it would then throw.
                combo.setActive(map.get("active").equals("1"));
                list.add(combo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Requests up to 100 addresses from offset 0 in a single call and appends the parsed entries
     * to _shippingAddresses. Nothing is removed first, so the list grows with each call.
     */
    private void loadShippingAddresses() {
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        String url = host+"shipping_addresses";
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> objectKeys = jsonObject.keys();
                        Map<String, String> objectKeysMap = new HashMap<String, String>();

                        while (objectKeys.hasNext()) {
                            String key = objectKeys.next();
                            String value = jsonObject.getString(key);
                            objectKeysMap.put(key, value);
                        }

                        String status = objectKeysMap.get("status");

                        if ("OK".equals(status)) {
                            JSONArray json_addresses = new JSONArray(objectKeysMap.get("addresses"));
                            for (int i=0; i < json_addresses.length(); i++) {
                                JSONObject json_address = json_addresses.getJSONObject(i);

                                Iterator<String> keys = json_address.keys();
                                Map<String, String> keysmap = new HashMap<>();

                                while(keys.hasNext())   {
                                    String key = keys.next();
                                    String value = json_address.getString(key);
                                    keysmap.put(key, value);
                                }

                                ShippingAddress item = new ShippingAddress();
                                // The index is the list size before the add, so the first address
                                // gets 0, and with it the radio id 2 in the dialog.
                                item.setIndex(_shippingAddresses.size());
                                item.setId(keysmap.get("id"));
                                item.setAddress(keysmap.get("address"));
                                item.setAddress2(keysmap.get("address2"));
                                item.setPostalCode(keysmap.get("postal_code"));

                                // The location array is ordered [lng, lat]. For [-78.5, -0.2], lat
                                // is -0.2 and lng is -78.5. getDouble also reads an integer.
                                JSONArray jsonArray = new JSONArray(keysmap.get("location"));
                                double lat = jsonArray.getDouble(1);
                                double lng = jsonArray.getDouble(0);
                                item.setLat(lat);
                                item.setLng(lng);

                                // Country, province and city arrive as nested objects, so each is
                                // parsed again from its JSON text and flattened in the same way.
                                JSONObject json_country = new JSONObject(keysmap.get("country"));
                                Iterator<String> ckeys = json_country.keys();
                                Map<String, String> ckeysmap = new HashMap<>();
                                while(ckeys.hasNext())   {
                                    String ckey = ckeys.next();
                                    String value = json_country.getString(ckey);
                                    ckeysmap.put(ckey, value);
                                }
                                Country country = new Country();
                                country.setId(ckeysmap.get("id"));
                                country.setCode(ckeysmap.get("code"));
                                country.setName(ckeysmap.get("name"));
                                item.setCountry(country);

                                JSONObject json_province = new JSONObject(keysmap.get("province"));
                                Iterator<String> pkeys = json_province.keys();
                                Map<String, String> pkeysmap = new HashMap<>();
                                while(pkeys.hasNext())   {
                                    String key = pkeys.next();
                                    String value = json_province.getString(key);
                                    pkeysmap.put(key, value);
                                }
                                Province province = new Province();
                                province.setId(pkeysmap.get("id"));
                                province.setName(pkeysmap.get("name"));
                                item.setProvince(province);

                                JSONObject json_city = new JSONObject(keysmap.get("city"));
                                Iterator<String> city_keys = json_city.keys();
                                Map<String, String> city_map = new HashMap<>();
                                while(city_keys.hasNext())   {
                                    String key = city_keys.next();
                                    String value = json_city.getString(key);
                                    city_map.put(key, value);
                                }
                                City city = new City();
                                city.setId(city_map.get("id"));
                                city.setName(city_map.get("name"));
                                item.setCity(city);

                                _shippingAddresses.add(item);
                            }
                        } else {
                            // A reply whose status is not OK shows the server's "error" text and
                            // adds no addresses.
                            Toast.makeText(activity.getApplicationContext(), objectKeysMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Only the first 100 addresses are requested; any beyond that never appear as
                // choices.
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };

        // No retries, so a failed address load is not attempted again while the fragment lives.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Loads the business behind the combos together with the server's distance to it.
     * showConfirmActivation calls it again when a combo is tapped before currentBiz exists.
     */
    public void loadBusiness() {
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        String url = host+"business/load/winner";
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> objectKeys = jsonObject.keys();
                        Map<String, String> objectKeysMap = new HashMap<String, String>();

                        while (objectKeys.hasNext()){
                            String key  = objectKeys.next();
                            String value = jsonObject.getString(key);
                            objectKeysMap.put(key,value);
                        }

                        String status = objectKeysMap.get("status");

                        if ("OK".equals(status)) {
                            // Both fields take the server value. distance may later be replaced by
                            // an address choice, while mydistance keeps this value so it can be
                            // restored.
                            mydistance = distance = Double.parseDouble(objectKeysMap.get("distance"));
                            JSONObject json_biz = new JSONObject(objectKeysMap.get("biz"));
                            Iterator<String> bizkeys = json_biz.keys();
                            Map<String, String> bizmap = new HashMap<>();
                            while(bizkeys.hasNext())   {
                                String bizkey = bizkeys.next();
                                String value = json_biz.getString(bizkey);
                                bizmap.put(bizkey, value);
                            }
                            currentBiz = new Business();
                            currentBiz.setId(bizmap.get("id"));
                            currentBiz.setName(bizmap.get("name"));
                            currentBiz.setLat(Double.parseDouble(bizmap.get("lat")));
                            currentBiz.setLng(Double.parseDouble(bizmap.get("lng")));
                            // Each flag is true only for the exact string "1", and a missing key
                            // throws when equals is called on null.
                            currentBiz.setHomeDelivery(bizmap.get("home_delivery").equals("1"));
                            currentBiz.setTakesCc(bizmap.get("takes_cc").equals("1"));
                            currentBiz.setVerified(bizmap.get("verified").equals("1"));
                            currentBiz.setWh247(bizmap.get("wh247").equals("1"));
                            currentBiz.setEnableChat(bizmap.get("enable_chat").equals("1"));
                            currentBiz.setEnableBuy(bizmap.get("enable_buy").equals("1"));
                            // The dialog charges costoLocal when distance is 20 or less and
                            // costoInterprovincial above 20.
                            currentBiz.setCostoLocal(Double.parseDouble(bizmap.get("costo_local")));
                            currentBiz.setCostoInterprovincial(Double.parseDouble(bizmap.get("costo_interprovincial")));

                        }else{
                            Toast.makeText(getActivity(), objectKeysMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Builds and shows the purchase dialog for one combo. Which fields, prices, delivery options
     * and address choices appear depends on the combo, currentBiz and the current distance.
     * Validation runs in the positive callback, and only a valid form reaches activateCombo.
     */
    private void showConfirmActivation(final Combo item) {
        if (currentBiz == null) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
            loadBusiness();
            return;
        }
        String titulo = getResources().getString(R.string.activar_red_winner);
        // The combo with code "C.4" gets a different title here and a different observation hint
        // further down.
        if(item.getCode().equals("C.4")){
            titulo = getResources().getString(R.string.activar_promocion);
        }
        // With autoDismiss off, tapping the buy button does not close the dialog, so it stays open
        // after a failed check or a failed activation. It closes through Cancel or after a
        // successful activation.
        dialog = new MaterialDialog.Builder(activity)
                .title(titulo)
                .customView(R.layout.content_request, true)
                .autoDismiss(false)
                .positiveText(R.string.comprar)
                .onPositive((dialog, which) -> {
                    // These lookups run against the dialog passed to the callback, which hides the
                    // dialog field of the same name inside this lambda.
                    EditText _observacion_txt = (EditText) dialog.findViewById(R.id.observacion_txt);
                    CheckBox _home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);
                    RadioGroup _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);

                    String observacion = _observacion_txt.getText().toString().trim();
                    // Pickup is the default; only a checked home-delivery box changes it to
                    // "HOME".
                    String delivery = "PLACE";
                    if(_home_delivery.isChecked()) {
                        delivery = "HOME";
                    }
                    boolean valid = true;
                    if (lastLocation == null){
                        valid = false;
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
                    }
                    // getCheckedRadioButtonId returns -1 when nothing is checked, and the ids used
                    // here start at 1, so any value below 1 means no address was chosen.
                    if(delivery.equals("HOME") && _radioGroup.getCheckedRadioButtonId() < 1){
                        valid = false;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.select_a_shipping_address), Toast.LENGTH_SHORT).show();
                    }
                    if(valid){
                        // The checked id goes along even for pickup; activateCombo ignores it when
                        // delivery is "PLACE".
                        activateCombo(item, observacion, delivery, _radioGroup.getCheckedRadioButtonId());
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        EditText _observacion_txt = (EditText) dialog.findViewById(R.id.observacion_txt);
        if(item.getCode().equals("C.4")){
            _observacion_txt.setHint(getResources().getString(R.string.adicional)+": "+getResources().getString(R.string.tinto) + " | "+getResources().getString(R.string.sas));
        }
        _precio_txt = (TextView) dialog.findViewById(R.id.precio);
        _costo_envio_txt = (TextView) dialog.findViewById(R.id.costo_envio);
        // With a distance of 12 the local cost is shown, and with 35 the interprovincial one. This
        // text is replaced with a "+ " version as soon as an address is chosen.
        double costo_envio = distance <= 20?currentBiz.getCostoLocal():currentBiz.getCostoInterprovincial();
        _costo_envio_txt.setText(costo_envio + " USD "+getResources().getString(R.string.por_costo_de_envio));
        TextInputLayout _cantidad_wrapper = (TextInputLayout) dialog.findViewById(R.id.cantidad_wrapper);
        EditText _cantidad_txt = (EditText) dialog.findViewById(R.id.cantidad_txt);
        _cantidad_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is skipped. Otherwise the total is the unit price times the typed
                // quantity: a precioVenta of 12.5 and an input of 3 show "37.50 USD", with
                // separators that follow the default locale.
                if(!String.valueOf(charSequence).equals("")) {
                    double total = item.getPrecioVenta() * Double.parseDouble(String.valueOf(charSequence));
                    _precio_txt.setText(String.format("%,.2f", total) + " USD");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        TextView _date_txt = (TextView) dialog.findViewById(R.id.date_txt);
        date_btn = (Button) dialog.findViewById(R.id.date_btn);

        Date date = new Date();
        // The date is formatted in the America/Guayaquil zone, so the default matches that zone's
        // calendar day whatever the device's zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
        _fecha = sdf.format(date);
        date_btn.setText(_fecha);

        TextView _time_txt = (TextView) dialog.findViewById(R.id.time_txt);
        time_btn = (Button) dialog.findViewById(R.id.time_btn);

        // A separate formatter in the same zone gives the 24-hour HH:mm default for _hora.
        sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));

        _hora = sdf.format(date);
        time_btn.setText(_hora);

        CheckBox _home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);

        // Everything optional starts hidden. Only the price and the home-delivery box can be shown
        // again below, and the remaining fields depend on the checkbox listener.
        _cantidad_wrapper.setVisibility(View.GONE);
        _precio_txt.setVisibility(View.GONE);
        _costo_envio_txt.setVisibility(View.GONE);
        _date_txt.setVisibility(View.GONE);
        date_btn.setVisibility(View.GONE);
        _time_txt.setVisibility(View.GONE);
        time_btn.setVisibility(View.GONE);
        _home_delivery.setVisibility(View.GONE);

        // A combo with precioVenta 0 shows no price line.
        if(item.getPrecioVenta() > 0){
            _precio_txt.setText(String.format("%,.2f", item.getPrecioVenta()) + " USD");
            _precio_txt.setVisibility(View.VISIBLE);
        }

        // The box appears only when the business delivers and the combo is worth more than 50; a
        // valor of exactly 50 keeps it hidden.
        if(currentBiz.getHomeDelivery() && item.getValor() > 50) {
            _home_delivery.setVisibility(View.VISIBLE);
        }

        date_btn.setOnClickListener(view -> showDatePicker());
        time_btn.setOnClickListener(view -> showTimePicker());

        _shipping_address_txt =  (TextView) dialog.findViewById(R.id.shipping_address_txt);
        _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        _radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Radio id 1 is the current location; saved addresses use their index + 2
        if(distance <= 20) {
            // Offered only when distance is 20 or less, so a farther user can pick only a saved
            // address.
            RadioButton mylocation = new RadioButton(getActivity());
            mylocation.setId(1);
            mylocation.setText(R.string.my_current_location);
            _radioGroup.addView(mylocation);
        }

        for(ShippingAddress item2 : _shippingAddresses) {
            RadioButton addresses = new RadioButton(getActivity());
            // The first saved address gets id 2, the second 3, and so on.
            addresses.setId(item2.getIndex()+2);
            addresses.setText(item2.getCity().getName()+", "+item2.getAddress());
            _radioGroup.addView(addresses);
        }
        // Far users with no saved address are told to register one, because the radio group then
        // has no buttons at all.
        if (_shippingAddresses.size() == 0 && distance > 20) {
            _shipping_address_txt.setText(getResources().getString(R.string.you_must_register_shipping_addresses));
        }

        // Recomputes distance from the choice and updates the shipping-fee line. The new distance
        // remains in the field afterwards, so it is sent by activateCombo and affects the next
        // dialog until loadBusiness runs again.
        _radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == 1) {
                distance = mydistance;
            }else{
                for (ShippingAddress item1 : _shippingAddresses) {
                    if ((item1.getIndex()+2) == checkedId) {
                        // Ids are unique, so at most one address matches. distance becomes the
                        // business-to-address value from Utils.distance.
                        distance = Utils.distance(currentBiz.getLat(), currentBiz.getLng(), item1.getLat(), item1.getLng(), "M");
                    }
                }
            }
            // A distance of 0.2 hides the fee. A distance of 5 with a local cost of 2.5 shows "+
            // 2.5 USD …", and a distance of 30 with an interprovincial cost of 0 hides it.
            if((distance > .25 && distance <= 20 && currentBiz.getCostoLocal() > 0)
                    || (distance > 20 && currentBiz.getCostoInterprovincial() > 0)) {
                double costo_env = distance <= 20?currentBiz.getCostoLocal():currentBiz.getCostoInterprovincial();
                _costo_envio_txt.setText("+ " + costo_env + " USD "+ getResources().getString(R.string.por_costo_de_envio));
                _costo_envio_txt.setVisibility(View.VISIBLE);
            }else{
                _costo_envio_txt.setVisibility(View.GONE);
            }
        });

        // Address choices stay hidden until home delivery is checked.
        _radioGroup.setVisibility(View.GONE);
        _shipping_address_txt.setVisibility(View.GONE);

        _home_delivery.setOnCheckedChangeListener((CompoundButton compoundButton, boolean checked) -> {
            if (checked) {
                // Only the visibility changes here; the text is the one set at dialog creation or
                // by the latest radio change.
                if((distance > .25 && distance <= 20 && currentBiz.getCostoLocal() > 0)
                     || (distance > 20 && currentBiz.getCostoInterprovincial() > 0)) {
                    _costo_envio_txt.setVisibility(View.VISIBLE);
                }
                _radioGroup.setVisibility(View.VISIBLE);
                _shipping_address_txt.setVisibility(View.VISIBLE);
            } else {
                // Unchecking hides the fee and the choices but leaves any selected radio button
                // and the distance it set unchanged.
                _costo_envio_txt.setVisibility(View.GONE);
                _radioGroup.setVisibility(View.GONE);
                _shipping_address_txt.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }

    /**
     * The picker opens on today's date in the device's own zone, which can differ from the
     * Guayaquil-based default placed in _fecha.
     */
    public void showDatePicker() {

        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                (view1, year, monthOfYear, dayOfMonth) -> {
                    // The picker's month is zero-based, so a monthOfYear of 2 becomes "03"; month
                    // and day are padded to two digits.
                    _fecha = year+"-"+String.format("%02d",monthOfYear + 1)+ "-"+String.format("%02d", dayOfMonth);
                    date_btn.setText(_fecha);
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    public void showTimePicker() {
        // Get Current Time
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                (view, hourOfDay, minute) -> {

                    // The hour gets a leading "0" below 10 and the minute is padded the same way,
                    // so 9 and 5 give "09:05" and 14 and 30 give "14:30".
                    String hora = hourOfDay < 10?"0":"";
                    String mins = minute < 10?"0"+minute:""+minute;

                    _hora = hora+hourOfDay+":"+mins;
                    time_btn.setText(_hora);
                }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * Posts the activation with the combo, delivery choice, date and coordinates under a blocking
     * progress dialog. Success reloads the list, closes the purchase dialog and opens the new
     * order; failure leaves the purchase dialog open.
     */
    private void activateCombo(final Combo item, String observacion, String delivery, int selItem) {
        showProgress(getResources().getString(R.string.activating));
        String url = host+"network/activaciones/activar";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed first in both the response and the error path, so the blocking
                    // dialog never outlives the request.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> objectKeys = jsonObject.keys();
                        Map<String, String> objectKeysMap = new HashMap<String, String>();

                        while (objectKeys.hasNext()) {
                            String key = objectKeys.next();
                            String value = jsonObject.getString(key);
                            objectKeysMap.put(key, value);
                        }

                        String status = objectKeysMap.get("status");

                        if ("OK".equals(status)) {
                            // The reload refreshes currentCombo so that cards are re-enabled or
                            // disabled against the new value.
                            reload();
                            dialog.dismiss();
                            Intent intent = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                            // The server's "pedido_id" is handed to OrdersActivity as the
                            // "order_id" extra.
                            intent.putExtra("order_id", objectKeysMap.get("pedido_id"));
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), objectKeysMap.get("error"), Toast.LENGTH_SHORT).show();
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
                // Read when the request body is built, so the latest copied fix is used.
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                // Before any fix, lastLocation reads 0.0 and 0.0. Equal values send the profile
                // coordinates from the session instead.
                if (lat == lng) {
                    lat = usuario.getProfile().getLat();
                    lng = usuario.getProfile().getLng();
                }
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("combo_id", item.getId());
                params.put("promo", (item.isPromo()?"1":"0"));
                // cantidad comes from the combo as the server sent it; the dialog's quantity field
                // is not read.
                params.put("cantidad", item.getCantidad().toString());
                params.put("observacion", observacion);
                params.put("delivery", delivery);
                // This is the distance after any address choice in the dialog, not necessarily the
                // server's value.
                params.put("distance", String.valueOf(distance));
                // A _fecha in yyyy-MM-dd form and an _hora of "09:05" produce "yyyy-MM-dd
                // 09:05:00".
                params.put("fecha", _fecha+" "+_hora+":00");
                // The current location and pickup send the device or profile coordinates. A saved
                // address sends its own coordinates together with its id.
                if(selItem == 1 || delivery.equals("PLACE")) {
                    params.put("lat", String.valueOf(lat));
                    params.put("lng", String.valueOf(lng));
                } else {
                    for (ShippingAddress item1 : _shippingAddresses) {
                        if ((item1.getIndex()+2) == selItem) {
                            params.put("lat", String.valueOf(item1.getLat()));
                            params.put("lng", String.valueOf(item1.getLng()));
                            params.put("shipping_address_id", item1.getId());
                        }
                    }
                }
                // A copy without the token is logged, so the parameters appear in the log without
                // the credential.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());
                return params;
            }
        };

        // No retries, so an activation whose request fails or times out is not resent
        // automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Created once and reused, so repeated starts after a permission grant share the same manager.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Registers the network listener and then the GPS listener, and warns the user when both
     * providers are off.
     */
    private void startLocationUpdates() {
        boolean enabled = true;
        try {
            // The network provider is registered first; index 1 of mLocationListeners is the
            // network listener.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            // A SecurityException means location permission is missing, so the GPS registration
            // below is skipped.
            enabled = false;
        } catch (IllegalArgumentException ex) {
            // requestLocationUpdates throws IllegalArgumentException when the provider does not
            // exist on the device; the GPS attempt still follows.
            Log.d("GPS", ex.getMessage());
        }
        try {
            if (enabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            }
        } catch (SecurityException ex) {
            Log.d("GPS", ex.getMessage());
        }
        // The warning appears only when both providers are disabled; either one being on is enough
        // to log "enabled".
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        }else{
            Log.e("GPS", "enabled");
        }
    }

    /**
     * Removes each listener in its own try, so a failure for one listener does not keep the other
     * registered.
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
     * Index 0 is the GPS listener and index 1 the network listener, matching the indexes
     * startLocationUpdates uses. These initializers run during construction, after the null
     * initializer of lastLocation.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Both instances write into the shared lastLocation object, so whichever provider reports
     * first supplies the coordinates.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            // Each construction replaces lastLocation with an empty Location for this provider,
            // discarding the one an earlier listener created.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The fix is copied into the shared object and both listeners are removed at once, so
            // only the first fix is ever kept.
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
}

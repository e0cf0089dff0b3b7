/*
 * Shows a paged list of tracking combos loaded from the server and lets the user buy or renew one.
 * onCreate reads the session user, starts a single location fix when coarse location is already
 * granted, and fetches the business and the user's vehicles. ItemInteractionListener fills the
 * shared mItemList page by page using limit and skip. Each card's button opens either a renewal
 * dialog, which needs a vehicle picked from a filterable list, or an activation dialog. Those post
 * through renovarSuscription or activateCombo, which use lastLocation, distance and the date and
 * time captured when the dialog opened, and open OrdersActivity with the returned order id on
 * success.
 */
package ec.unomas.app.activaciones;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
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
import ec.unomas.app.models.Suscription;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Vehiculo;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * A RecyclerFragment specialised to Combo rows: the base class drives refresh and paging through
 * the InteractionListener from createInteraction, and draws items from the adapter built in
 * createAdapter.
 */
public class RastreoVehicularFragment extends RecyclerFragment<Combo> {

    private FragmentActivity activity;
    SessionManager session;
    /**
     * Holds the latest device fix; activateCombo reads it for the lat and lng it sends. It is
     * overwritten in place by LocationListener rather than replaced.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * A minimum distance of 0 and an interval of 1000 ms ask the provider for updates as often as
     * about once a second, but the first fix stops them (see onLocationChanged).
     */
    private static final float LOCATION_DISTANCE = 0;
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Request code passed with the coarse location permission request in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Filled with fixed defaults in onCreate; renovarSuscription sends its payment and
     * payment_each values, and showConfirmActivation sets its price for renewals.
     */
    private Suscription currentSuscription;
    private UNOMAS unomas;
    private FragmentManager fm;
    private String host;
    private String s3;
    /**
     * Id of the vehicle chosen in the vehicle picker; empty until a row is tapped. It is a field,
     * so a choice made in one renewal dialog is still set when the next one opens.
     */
    private String vehiculo_id = "";
    private Business currentBiz = null;
    /**
     * Set from the winner business response in loadBusiness and sent by activateCombo; it stays at
     * the double default 0.0 if that request has not succeeded.
     */
    private double distance;
    private Button date_btn;
    private Button time_btn;
    /**
     * Date (yyyy-MM-dd) and time (HH:mm) captured in Guayaquil time when the activation dialog
     * opens; activateCombo joins them as the fecha parameter.
     */
    private String _fecha = "";
    private String _hora = "";
    /**
     * Main-thread handler used by filterCategory to post the adapter refresh 100 ms after the list
     * changes.
     */
    private Handler handler = new Handler();
    private TextView _costo_envio_txt;
    private TextView _precio_txt;
    private TextView _tarifa;
    private ProgressDialog progressDialog;
    /**
     * The open purchase dialog and the vehicle picker; renovarSuscription and activateCombo
     * dismiss dialog only after a successful response.
     */
    private MaterialDialog dialog,vehiculos_dialog;
    /**
     * The list the vehicle adapter displays; showSelectVehiclesBox and filterCategory rebuild it
     * in place from _vehiculos_bkp, so the adapter keeps the same reference.
     */
    private ArrayList<Vehiculo> _vehiculos = new ArrayList<>();
    /**
     * Master copy of the user's vehicles, filled by loadVehicles; filtering reads from it and
     * never changes it.
     */
    private ArrayList<Vehiculo> _vehiculos_bkp = new ArrayList<>();
    private VehiculosListAdapter adapterVehiculos;
    /**
     * The list handed to the origin adapter in onViewCreated; the paging callbacks mutate this
     * same instance and then notify the header adapter.
     */
    private List<Combo> mItemList = new ArrayList<>();
    /**
     * Button inside the renewal dialog; a tapped vehicle row writes its name here.
     */
    private Button _vehiculo_btn = null;

    /**
     * Page size sent to the server and the threshold for the last page: a page with fewer than
     * limit combos ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next page; reset to 0 on refresh and advanced by limit after each OK page.
     */
    private int skip = 0;

    private User usuario = new User();

    public static RastreoVehicularFragment newInstance() {
        return new RastreoVehicularFragment();
    }

    /**
     * Restores the logged-in user from SessionManager, then kicks off location and the two
     * background loads. The session must hold lat and lng as numeric strings, because
     * Float.parseFloat throws otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);
        // Profile coordinates are kept so activateCombo can fall back to them when the device fix
        // has no usable value.
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        // With the permission missing, only the request is made here; location updates start in
        // this method only when it was already granted at creation.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }else {
            initializeLocationManager();
            startLocationUpdates();
        }

        // Defaults used for renewals: a monthly payment by bank, paid each 1 period, set to renew.
        currentSuscription = new Suscription();
        currentSuscription.setPayment("MENSUAL");
        currentSuscription.setPaymentMethod("Banco");
        currentSuscription.setPaymentEach("1");
        currentSuscription.setIsRenew(true);

        // Both requests run asynchronously with no ordering between them; their results land in
        // currentBiz, distance and _vehiculos_bkp.
        loadBusiness();
        loadVehicles();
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
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Binds mItemList to the origin adapter by reference, so later clear and addAll calls on it
     * show up once the header adapter is notified.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Registers ItemViewHolder as the view type for Combo items, so every row of mItemList is
     * drawn as a card.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Combo.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs a fresh first-page load through a new listener instance, replacing mItemList contents;
     * used after a successful purchase or renewal.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Shows a blocking spinner that cannot be cancelled by back or outside touch; the request
     * callbacks dismiss it through the progressDialog field, which each call overwrites.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the combos array into Combo objects. Each object is first flattened to a String map
     * with getString, so numbers arrive as text and are parsed back. A JSONException stops the
     * loop and returns the combos built so far.
     */
    private List<Combo> fillList(JSONArray combos) {
        List<Combo> values = new ArrayList<>();
        try {
            for(int i = 0; i < combos.length(); i++){
                JSONObject dataObj = combos.getJSONObject(i);
                Iterator<String> iter = dataObj.keys();
                Map<String, String> business_map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    business_map.put(key, dataObj.getString(key));
                }

                Combo combo = new Combo();
                combo.setId(business_map.get("id"));
                combo.setPlan(business_map.get("plan"));
                combo.setColor(business_map.get("color"));
                combo.setName(business_map.get("name"));
                combo.setValor(Double.parseDouble(business_map.get("valor")));
                combo.setCantidad(Integer.parseInt(business_map.get("cantidad")));
                combo.setPrecioVenta(Double.parseDouble(business_map.get("precio_venta")));
                combo.setPuntos(Integer.parseInt(business_map.get("puntos")));
                combo.setPorcInvitado(Integer.parseInt(business_map.get("porc_invitado")));
                combo.setPorcDescuento(Integer.parseInt(business_map.get("porc_descuento")));
                combo.setPorcComision(Integer.parseInt(business_map.get("porc_comision")));
                combo.setPorcBinario(Integer.parseInt(business_map.get("porc_binario")));
                // Flags are true only for the exact string "1"; any other value, such as "0" or
                // "true", gives false.
                combo.setRenewal(business_map.get("is_renewal").equals("1"));
                combo.setIsPromo(business_map.get("promo").equals("1"));
                combo.setActive(business_map.get("active").equals("1"));

                values.add(combo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Fetches combos from the rastreo endpoint in pages. requestRefresh restarts from skip 0 and
     * replaces the list; requestMore appends the next page. Inside the lambdas, super calls reach
     * the base InteractionListener methods, not the overrides here.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because Volley calls getParams only when it
            // builds the body, so the first page is always requested with skip 0.
            skip = 0;
            String url = host+"network/activaciones/rastreo";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject result = new JSONObject(response);

                            Iterator<String> iter = result.keys();
                            Map<String, String> resp = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                resp.put(key, result.getString(key));
                            }
                            // Only an OK status advances skip; any other status reports failure
                            // and shows the server's error text.
                            if("OK".equals(resp.get("status"))){
                                skip+=limit;
                                JSONArray combos_json = new JSONArray(resp.get("combos"));
                                List<Combo> mModelList = fillList(combos_json);
                                // Replace rather than append, so a refresh never leaves rows from
                                // an earlier load.
                                mItemList.clear();
                                mItemList.addAll(mModelList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // With limit 20, a page of 20 combos leaves more to load, so the
                                // base requestMore is invoked; a page of 7 ends paging through
                                // requestComplete. skip was already advanced, for example from 0
                                // to 20.
                                if(mModelList.size() < limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                // Sends the session token with the current limit and skip as form fields; the
                // values are read at send time, not when the request is built.
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout, zero retries and zero backoff multiplier, so a request that fails or
            // stalls is not re-sent.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            postRequest.setTag(RastreoVehicularFragment.this);
            requestQueue.add(postRequest);
        }

        /**
         * Loads the page at the current skip and appends it to mItemList, so earlier pages stay in
         * place. Paging ends the same way as in requestRefresh.
         */
        @Override
        public void requestMore() {
            String url = host+"network/activaciones/rastreo";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    (String response) -> {
                        try {
                            JSONObject result = new JSONObject(response);

                            Iterator<String> iter = result.keys();
                            Map<String, String> resp = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                resp.put(key, result.getString(key));
                            }
                            if("OK".equals(resp.get("status"))){
                                // skip moves by limit, not by the number received, so after pages
                                // of 20 and 20 the next request asks for skip 40.
                                skip+=limit;
                                JSONArray combos_json = new JSONArray(resp.get("combos"));
                                List<Combo> mModelList = fillList(combos_json);
                                mItemList.addAll(mModelList);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(mModelList.size() < limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response logs, reports failure to the base listener and
                            // shows a toast.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            postRequest.setTag(RastreoVehicularFragment.this);
            requestQueue.add(postRequest);
        }
    }

    /**
     * Fetches the user's cars from tracking/mycars and appends each one as a Vehiculo with id,
     * name and marca. On OK the whole list is copied into _vehiculos_bkp, which the picker and
     * filter use as their source.
     */
    private void loadVehicles() {

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host+"tracking/mycars";
        Log.e("URL",url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        JSONObject result = new JSONObject(response);
                        Iterator<String> iter = result.keys();
                        Map<String, String> resp = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, result.getString(key));
                        }
                        if("OK".equals(resp.get("status"))){
                            JSONArray vehiculos_json = new JSONArray(resp.get("cars"));

                            for(int i = 0; i < vehiculos_json.length(); i++){
                                JSONObject dataObj = vehiculos_json.getJSONObject(i);
                                Iterator<String> iter_item = dataObj.keys();
                                Map<String, String> item_map = new HashMap<>();
                                while (iter_item.hasNext()) {
                                    String key = iter_item.next();
                                    item_map.put(key, dataObj.getString(key));
                                }

                                Vehiculo item = new Vehiculo();
                                item.setId(item_map.get("id"));
                                item.setName(item_map.get("name"));
                                item.setMarca(item_map.get("marca"));

                                // Items go into the display list first; the backup below is what
                                // the picker reloads from each time it opens.
                                _vehiculos.add(item);
                            }
                            _vehiculos_bkp.clear();
                            _vehiculos_bkp.addAll(_vehiculos);
                        }else{
                            Toast.makeText(activity.getApplicationContext(),resp.get("error"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }

                },
                error -> Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show()

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Loads the winner business for the user's token, keeping the returned distance and a Business
     * built from the nested biz object. Errors only show a toast; currentBiz stays null and
     * distance stays 0.0 in that case.
     */
    public void loadBusiness() {

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host+"business/load/winner";
        Log.e("URL",url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    try {
                        JSONObject result = new JSONObject(response);

                        Iterator<String> iter = result.keys();
                        Map<String, String> resp = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, result.getString(key));
                        }
                        if("OK".equals(resp.get("status"))){
                            // Inside the lambda, this is the fragment, so this sets the distance
                            // field that activateCombo later sends.
                            this.distance = Double.parseDouble(resp.get("distance"));
                            // The biz value was stored as a string by the flattening loop, so it
                            // is parsed again and flattened the same way, reusing iter and resp.
                            JSONObject dataObj = new JSONObject(resp.get("biz"));
                            iter = dataObj.keys();
                            resp = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                resp.put(key, dataObj.getString(key));
                            }

                            Business biz = new Business();
                            // The field points at the object before its setters run, but all of
                            // them run on the main thread within this callback, so other code sees
                            // it only once it is complete.
                            currentBiz = biz;
                            biz.setId(resp.get("id"));
                            biz.setName(resp.get("name"));
                            biz.setLat(Double.parseDouble(resp.get("lat")));
                            biz.setLng(Double.parseDouble(resp.get("lng")));
                            biz.setHomeDelivery(resp.get("home_delivery").equals("1"));
                            biz.setTakesCc(resp.get("takes_cc").equals("1"));
                            biz.setVerified(resp.get("verified").equals("1"));
                            biz.setWh247(resp.get("wh247").equals("1"));
                            biz.setEnableChat(resp.get("enable_chat").equals("1"));
                            biz.setEnableBuy(resp.get("enable_buy").equals("1"));
                            biz.setCostoLocal(Double.parseDouble(resp.get("costo_local")));
                            biz.setCostoInterprovincial(Double.parseDouble(resp.get("costo_interprovincial")));

                        }else{
                            Toast.makeText(getActivity(),resp.get("error"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }

                },
                error -> Toast.makeText(getActivity(),getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show()

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Card for one Combo: the card background and price text take the combo's colour, and the
     * button opens the purchase or renewal dialog for that combo.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Combo> {
        private final CardView card_view;
        private final TextView _name, _valor, _description_text;
        private final Button _activate_btn;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_tecnologicos,parent,false));
            card_view = itemView.findViewById(R.id.card_view);
            _name = itemView.findViewById(R.id.name);
            _valor = itemView.findViewById(R.id.valor);
            _description_text = itemView.findViewById(R.id.description_text);
            _activate_btn = itemView.findViewById(R.id.activate_btn);
        }

        /**
         * Color.parseColor needs a colour string it accepts, such as #RRGGBB, in getColor; the
         * price shown depends on the promo and renewal flags.
         */
        @Override
        public void bind(Combo current, int position) {
            card_view.setCardBackgroundColor(Color.parseColor(current.getColor()));
            _valor.setTextColor(Color.parseColor(current.getColor()));
            // A promo renewal shows valor times cantidad, for example 10 times 12 gives "120"; a
            // promo without renewal shows valor plus 60, for example 40 gives "100"; anything else
            // shows valor. %.0f rounds to whole units.
            if(current.isPromo()){
                if(current.isRenewal()){
                    _valor.setText(String.format("%.0f",current.getValor()*Double.valueOf(current.getCantidad()))); //for promos
                }else{
                    _valor.setText(String.format("%.0f",current.getValor()+60));
                }
            }else{
                _valor.setText(String.format("%.0f",current.getValor()));
            }
            _name.setText(current.getName());

            _description_text.setText(current.getDescription().toUpperCase());

            // Every branch enables the button; active and renewal combos get black text, and other
            // combos get text in the combo's own colour.
            if(current.isActive()) {
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(getResources().getColor(R.color.black));
            }else if(current.isRenewal()){
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(getResources().getColor(R.color.black));
            }else{
                _activate_btn.setEnabled(true);
                _activate_btn.setTextColor(Color.parseColor(current.getColor()));
            }
            // The listener captures this combo, so a recycled holder gets a new listener with the
            // right item on each bind.
            _activate_btn.setOnClickListener(v -> showConfirmActivation(current));
        }
    }

    /**
     * Builds one of two dialogs from the combo. Renewals need a vehicle and go to
     * renovarSuscription; other combos go to activateCombo. With autoDismiss off, the positive
     * button leaves the dialog open, and only a successful request dismisses it.
     */
    private void showConfirmActivation(final Combo item) {
        if(item.isRenewal()){
            // Records the combo's valor as the subscription price; renovarSuscription does not
            // send this price.
            currentSuscription.setPrice(item.getValor());
            dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.renovar_rastreo)
                    .customView(R.layout.content_tracking_renewal, true)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.comprar)
                    .onPositive((dialog, action) -> {
                        // Blocks the purchase until a vehicle row has set vehiculo_id; the dialog
                        // stays open after the toast.
                        if(vehiculo_id.isEmpty()){
                            Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.select_vehicle),Toast.LENGTH_SHORT).show();
                        }else {
                            renovarSuscription(item);
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .build();

            // The picker writes the chosen vehicle's name back onto this button, which is why it
            // is kept in a field.
            _vehiculo_btn = (Button) dialog.findViewById(R.id.vehiculo_btn);
            _vehiculo_btn.setOnClickListener(v -> showSelectVehiclesBox());

            _tarifa = (TextView) dialog.findViewById(R.id.precio);
            _tarifa.setText(String.format("%,.2f",item.getPrecioVenta())+" USD");

            dialog.show();
        }else {
            // Activation dialog reusing a generic request layout; the quantity, shipping cost,
            // date, time, delivery and address controls are hidden, leaving the price and the
            // observation field.
            dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.activar_red_winner)
                    .customView(R.layout.content_request, true)
                    .autoDismiss(false)
                    .positiveText(R.string.comprar)
                    .onPositive((dialog, action) -> {
                        EditText observacion_txt = (EditText) dialog.findViewById(R.id.observacion_txt);
                        CheckBox home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);
                        RadioGroup shipping_address = (RadioGroup) dialog.findViewById(R.id.radioGroup);

                        String _observacion = observacion_txt.getText().toString().trim();
                        String delivery = home_delivery.isChecked() ? "HOME" : "PLACE";

                        boolean toAction = true;

                        // Every failed check shows its own toast; toAction collects them so the
                        // request runs only when all checks pass.
                        if(lastLocation == null){
                            toAction = false;
                            Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.wait_and_try_again),Toast.LENGTH_SHORT).show();
                        }
                        // getCheckedRadioButtonId returns -1 when nothing is checked, so the value
                        // must be at least 1 for a home delivery.
                        if(delivery.equals("HOME") && shipping_address.getCheckedRadioButtonId() < 1){
                            toAction = false;
                            Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.select_a_shipping_address),Toast.LENGTH_SHORT).show();
                        }

                        if(toAction) {
                            activateCombo(item, _observacion, delivery, shipping_address.getCheckedRadioButtonId());
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .build();

            _precio_txt = (TextView) dialog.findViewById(R.id.precio);
            _precio_txt.setText(String.format("%,.2f",item.getPrecioVenta())+" USD");

            _costo_envio_txt = (TextView) dialog.findViewById(R.id.costo_envio);

            TextInputLayout cantidad_wrapper = (TextInputLayout) dialog.findViewById(R.id.cantidad_wrapper);
            EditText cantidad_txt = (EditText) dialog.findViewById(R.id.cantidad_txt);
            // The quantity field is hidden; activateCombo sends the combo's own cantidad instead.
            cantidad_txt.setVisibility(View.GONE);

            TextView date_txt = (TextView) dialog.findViewById(R.id.date_txt);
            date_btn = (Button) dialog.findViewById(R.id.date_btn);
            // Both values come from the same Date, formatted in the Guayaquil time zone with
            // Locale.US digits, so the date and time match and do not depend on the device zone.
            Date convertedDate = new Date();
            DateFormat fecha_format  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fecha_format.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
            _fecha =  fecha_format.format(convertedDate);
            date_btn.setText(_fecha);

            TextView time_txt = (TextView) dialog.findViewById(R.id.time_txt);
            time_btn = (Button) dialog.findViewById(R.id.time_btn);
            DateFormat hora_format  = new SimpleDateFormat("HH:mm", Locale.US);
            hora_format.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
            _hora = hora_format.format(convertedDate);
            time_btn.setText(_hora);

            CheckBox home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);

            // These controls stay hidden but are still read in onPositive; since home_delivery is
            // hidden, its checked state decides whether the address check applies.
            cantidad_wrapper.setVisibility(View.GONE);
            _costo_envio_txt.setVisibility(View.GONE);
            date_txt.setVisibility(View.GONE);
            date_btn.setVisibility(View.GONE);
            time_txt.setVisibility(View.GONE);
            time_btn.setVisibility(View.GONE);
            home_delivery.setVisibility(View.GONE);

            TextView shipping_address = (TextView) dialog.findViewById(R.id.shipping_address_txt);
            RadioGroup shipping_address_group = (RadioGroup) dialog.findViewById(R.id.radioGroup);

            shipping_address_group.setVisibility(View.GONE);
            shipping_address.setVisibility(View.GONE);

            dialog.show();
        }
    }

    /**
     * Opens the vehicle picker: a search field filters _vehiculos as the user types, and tapping a
     * row picks it. The list is reset from the backup each time, so an earlier filter does not
     * carry over.
     */
    private void showSelectVehiclesBox() {
        vehiculos_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.select_vehicle))
                .customView(R.layout.content_vehiculos, true)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, action) -> dialog.dismiss())
                .build();

        EditText category = (EditText) vehiculos_dialog.findViewById(R.id.name);
        // Each keystroke refilters with the full current text; the before and after callbacks are
        // not used.
        category.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                filterCategory(String.valueOf(arg0));
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Restores the full list before the adapter is created, so the picker opens unfiltered.
        _vehiculos.clear();
        _vehiculos.addAll(_vehiculos_bkp);
        ListView lv = (ListView) vehiculos_dialog.findViewById(R.id.list_vehiculos);
        // The adapter holds _vehiculos itself, not a copy, so filterCategory's in-place changes
        // reach it after notifyDataSetChanged.
        adapterVehiculos = new VehiculosListAdapter(activity.getApplicationContext(), _vehiculos);
        lv.setAdapter(adapterVehiculos);
        vehiculos_dialog.show();
    }

    /**
     * Case-insensitive substring match on the vehicle name against the backup list; for example
     * "ma" keeps "Mazda 3" and drops "Kia". An empty filter restores every vehicle.
     */
    public void filterCategory(String filter){
        filter = filter.toLowerCase();
        _vehiculos.clear();
        if(filter.length()==0){
            _vehiculos.addAll(_vehiculos_bkp);
            // The adapter is told about the change right away through the runnable.
            runnable.run();
        }else {
            for (int i = 0; i < _vehiculos_bkp.size(); i++) {
                if (_vehiculos_bkp.get(i).getName().toLowerCase().contains(filter)) {
                    _vehiculos.add(_vehiculos_bkp.get(i));

                }
            }
            runnable.run();
        }
    }

    /**
     * Refreshes the picker adapter; it relies on showSelectVehiclesBox having created
     * adapterVehiculos first.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterVehiculos.notifyDataSetChanged();
        }
    };

    /**
     * List adapter for the vehicle picker showing "name (marca)" per row; tapping a row fills
     * vehiculo_id and the renewal button and closes the picker.
     */
    private class VehiculosListAdapter extends BaseAdapter {
        private ArrayList<Vehiculo> listData;
        private LayoutInflater layoutInflater;

        private VehiculosListAdapter(Context aContext, ArrayList<Vehiculo> listData) {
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
            // Uses the position as the id, so ids change when the filter changes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder stores the current vehicle on every bind, so a recycled row's click reads
            // the vehicle now shown, not the one it first held.
            holder.vehiculo = this.listData.get(position);
            holder.name.setText(listData.get(position).getName()+" ("+listData.get(position).getMarca()+")");

            // Reads the vehicle through the view tag at click time; it expects the renewal
            // dialog's _vehiculo_btn and vehiculos_dialog to be set.
            convertView.setOnClickListener((v) -> {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                _vehiculo_btn.setText(viewHolder.vehiculo.getName());
                vehiculo_id = viewHolder.vehiculo.getId();
                vehiculos_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Vehiculo vehiculo;
        }
    }

    /**
     * Posts the renewal for the combo and the chosen vehicle with the subscription's payment
     * fields. On OK it reloads the list, closes the dialog and opens OrdersActivity with pedido_id
     * as order_id.
     */
    private void renovarSuscription(Combo item) {

        showProgress(getResources().getString(R.string.activating));
        String url = host+"network/activaciones/renovar";
        Log.e("URL",url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    // The spinner is dismissed first on both success and error, so it never stays
                    // up after any response.
                    progressDialog.dismiss();
                    try {
                        JSONObject result = new JSONObject(response);

                        Iterator<String> iter = result.keys();
                        Map<String, String> resp = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, result.getString(key));
                        }
                        // Closing the dialog only here means a server error leaves it open for
                        // another try.
                        if("OK".equals(resp.get("status"))){
                            reload();
                            dialog.dismiss();
                            Intent i = new Intent(activity.getApplicationContext(),OrdersActivity.class);
                            i.putExtra("order_id",resp.get("pedido_id"));
                            startActivity(i);
                        }else{
                            Toast.makeText(activity.getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("combo_id",item.getId());
                params.put("promo",item.isPromo() ? "1":"0");
                params.put("active",item.isActive() ? "1":"0");
                params.put("vehiculo_id",vehiculo_id);
                params.put("payment",currentSuscription.getPayment());
                params.put("payment_each",currentSuscription.getPaymentEach());
                params.put("cantidad",item.getCantidad().toString());
                // The parameters are logged from a copy with the token removed; the request itself
                // still carries the token.
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS",logged.toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Posts an activation with the note, delivery mode, stored distance, dialog date and time and
     * a location. On OK it reloads the list, closes the dialog and opens the order screen with the
     * returned pedido_id.
     */
    private void activateCombo(Combo item, String observacion, String delivery, int address_selected) {
        showProgress(getResources().getString(R.string.activating));
        String url = host+"network/activaciones/activar";
        Log.e("URL",url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                (String response) -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject result = new JSONObject(response);

                        Iterator<String> iter = result.keys();
                        Map<String, String> resp = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            resp.put(key, result.getString(key));
                        }
                        if("OK".equals(resp.get("status"))){
                            reload();
                            dialog.dismiss();
                            Intent i = new Intent(activity.getApplicationContext(),OrdersActivity.class);
                            i.putExtra("order_id",resp.get("pedido_id"));
                            startActivity(i);
                        }else{
                            Toast.makeText(activity.getApplicationContext(), resp.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Read when Volley builds the body, so it uses the most recent fix at send time,
                // not at button press.
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                // no real fix yet (e.g. 0,0): fall back to the profile location
                if(lat == lng) {
                    lat = usuario.getProfile().getLat();
                    lng = usuario.getProfile().getLng();
                }

                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("combo_id",item.getId());
                params.put("promo",item.isPromo() ? "1":"0");
                params.put("active",item.isActive() ? "1":"0");
                params.put("cantidad",item.getCantidad().toString());
                params.put("observacion",observacion);
                params.put("delivery",delivery);
                // String.valueOf of a double, for example 2.5 gives "2.5" and the unset value
                // gives "0.0".
                params.put("distance",String.valueOf(distance));
                // Adds seconds to the captured values, for example an _hora of "14:05" is sent as
                // "14:05:00" after the date.
                params.put("fecha",_fecha+" "+_hora+":00");
                params.put("lat",String.valueOf(lat));
                params.put("lng",String.valueOf(lng));

                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS",logged.toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Listener for one provider that copies the first fix into the shared lastLocation and then
     * removes both listeners, so at most one fix is ever taken. The provider status callbacks are
     * ignored.
     */
    private class LocationListener implements android.location.LocationListener
    {
        public LocationListener(String provider)
        {
            // Each construction replaces lastLocation with an empty Location for its provider.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // set copies the fix into the existing object rather than replacing it, and stopping
            // updates right away keeps later fixes from changing it.
            lastLocation.set(location);
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * Field initialisers run in text order, so constructing these two listeners makes lastLocation
     * non-null right after its null initialiser, holding the network listener's empty Location.
     * Index 0 is used for GPS and index 1 for network in startLocationUpdates.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };
    /**
     * Fetches the system LocationManager once; startLocationUpdates and stopLocationUpdates depend
     * on it.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Asks the network provider for updates, then the GPS provider, and warns with a toast when
     * both providers are off. Must run after initializeLocationManager, since mLocationManager is
     * used without a null check.
     */
    private void startLocationUpdates() {
        boolean enabled = true;
        try
        {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[1]);
        }
        catch (java.lang.SecurityException ex)
        {
            // The flag turns false only on a SecurityException, which skips the
            // GPS request; an IllegalArgumentException for a missing network provider leaves it
            // true, so GPS is still tried.
            enabled = false;
        }
        catch (IllegalArgumentException ex)
        {
            Log.d("GPS", ex.getMessage());
        }

        // With both requests in place, whichever provider reports first sets lastLocation and
        // removes both listeners.
        if(enabled) {
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
            } catch (java.lang.SecurityException ex) {
                Log.d("GPS", ex.getMessage());
            }
        }

        // This check runs whether or not the requests above succeeded, so a user with both
        // providers switched off always sees the prompt.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.activate_gps),Toast.LENGTH_SHORT).show();
        }else{
            Log.e("GPS","enabled");
        }
    }

    /**
     * Removes both listeners from the manager; an exception for one listener is logged and does
     * not stop the other from being removed.
     */
    private void stopLocationUpdates()
    {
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

}

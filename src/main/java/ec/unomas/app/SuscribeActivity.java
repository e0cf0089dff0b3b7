/*
 * Registers a business of a chosen type for the signed-in user: a form collects a country,
 * province and city, a business type, the fields that type needs, optional document photos and a
 * location, then posts everything to the server. The public setters store each picker choice and
 * clear the choices that depend on it, and setBusinessType decides which form sections are shown
 * and which fields validate requires. The subscribe button validates and then either submits at
 * once with an order id of "0", or for a priced type whose network check did not return OK, opens
 * a wallet payment dialog whose successful charge supplies the order id. Every server call is a
 * Volley form POST, and its JSON reply is flattened into a string map whose "status" must equal
 * "OK".
 */
package ec.unomas.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import ec.unomas.app.dialogs.BusinessTypeFragment;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cooperativa;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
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

public class SuscribeActivity extends AppCompatActivity {
    private static final String TAG = "SUSCRIBE";

    private UNOMAS unomas;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; filterCooperativa uses it to refresh the list adapter a little later.
     */
    private Handler handler = new Handler();

    @BindView(R.id.taxista_info) LinearLayout _taxista_info;
    @BindView(R.id.biz_info) LinearLayout _biz_info;
    @BindView(R.id.org_info) LinearLayout _org_info;
    @BindView(R.id.delivery_wrapper) LinearLayout _delivery_wrapper;
    @BindView(R.id.matrix_wrapper) LinearLayout _matrix_wrapper;

    LinearLayout _cooperativa_wrapper;
    Button _cooperativa_btn;

    EditText _orgNameText;
    EditText _orgCodeText;
    EditText _clasificacionText;
    EditText _orgAddressText;
    EditText _orgAccountText;
    EditText _placaText;
    EditText _licenceText;
    EditText _marcaText;
    EditText _businessNameText;
    EditText _rucText;
    EditText _activityText;
    EditText _accountText;
    EditText _emailText;
    EditText _phoneText;
    TextView _subscription_contract;
    EditText _addressText;

    @BindView(R.id.activity_wrapper) TextInputLayout _activity_wrapper;
    @BindView(R.id.ruc_wrapper) TextInputLayout _ruc_wrapper;

    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.business_type) Button _business_type_btn;
    @BindView(R.id.matrix_btn) Button _matrix_btn;

    @BindView(R.id.id_card_wrapper) RelativeLayout _id_card_wrapper;
    @BindView(R.id.id_card_btn) Button _id_card_btn;
    @BindView(R.id.id_card_picture) ImageView _id_card_picture;

    @BindView(R.id.licence_wrapper) RelativeLayout _licence_wrapper;
    @BindView(R.id.licence_btn) Button _licence_btn;
    @BindView(R.id.licence_picture) ImageView _licence_picture;

    @BindView(R.id.locate) Button _locateBtn;
    @BindView(R.id.suscribe_btn) Button _suscribe_btn;
    @BindView(R.id.currency_btn) Button _currency_btn;

    @BindView(R.id.tarifa_wrapper) RelativeLayout _tarifa_wrapper;
    @BindView(R.id.tarifa) TextView _tarifa;

    private String host;
    /**
     * Parent business for the "corp" type, set only through setMatrix. While it is non-null,
     * validate waives the RUC and activity fields and suscribeBusiness sends its id as matrix_id.
     */
    private Business matrix;
    /**
     * Chosen or typed cooperative. validate requires it for cab and moto, and suscribeBusiness
     * sends only its name, or "" when it is null.
     */
    private Cooperativa cooperativa;
    /**
     * List shown by the adapter; filterCooperativa rewrites its contents in place, so the adapter,
     * which holds this same list, sees each change.
     */
    private ArrayList<Cooperativa> cooperativas = new ArrayList<Cooperativa>();
    /**
     * Full list from the last successful server load, kept so the filter can rebuild the shown
     * list from it on each keystroke.
     */
    private ArrayList<Cooperativa> cooperativas_bkp = new ArrayList<Cooperativa>();
    private CooperativasListAdapter adapterCooperativas;
    private MaterialDialog cooperativas_dialog;

    /**
     * An empty string means no image has been picked yet; validate compares against "" for cab and
     * moto, and idCardSelected replaces it with the resolved file path.
     */
    private String _idCardPath = "";
    private String _licencePath = "";

    /**
     * Wallet balance from the last loadSaldo reply, compared with the business type price before
     * paying. It starts at 0, so until a balance arrives any positive price counts as
     * unaffordable.
     */
    private Double saldo = 0.00;

    private MaterialDialog confirmTransactionDialog;

    private Boolean is_gps_active = false;

    /**
     * True only after the account/network reply has status OK; a priced business type skips the
     * payment dialog when it is true.
     */
    private boolean networkStatus = false;

    /**
     * Both listener constructors assign this field while mLocationListeners is built, so after
     * construction it holds the "network" Location, not null; onLocationChanged later copies real
     * coordinates into that same object.
     */
    private Location lastLocation = null;
    private boolean hasLocationFix = false;
    private RequestQueue usernameQueue = null;
    private String selectedCurrency = null;
    private LocationManager mLocationManager = null;

    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;
    private BusinessType currentBusinessType = null;

    private User usuario = new User();

    SessionManager session;
    /**
     * Updates are requested at most every 1000 ms with a minimum distance of 0, so movement is
     * never needed to receive an update.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0f;
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Index 0 is the GPS listener and index 1 the network listener; startLocationUpdates picks
     * them by these positions.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };

    /**
     * One-shot listener: the first update from either provider is shown on the locate button and
     * ends updates for both providers. The provider-state callbacks do nothing.
     */
    private class LocationListener implements android.location.LocationListener {
        public LocationListener(String provider) {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // set copies the new values into the shared object instead of replacing it, so
            // lastLocation keeps the same instance.
            lastLocation.set(location);
            hasLocationFix = true;
            _locateBtn.setText(getResources().getString(R.string.latitud)+": "+lastLocation.getLatitude()+"    "+getResources().getString(R.string.longitud)+": "+lastLocation.getLongitude());
            _locateBtn.setEnabled(true);
            // Stopping here makes each tap of the locate button produce a single reading; a later
            // tap registers the listeners again.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suscribe);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        // Must follow setContentView, because the binding looks up the @BindView ids in the layout
        // just inflated.
        ButterKnife.bind(this);

        // session manager
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        // The auth token is read once here and sent by every request in this class except the
        // username check.
        usuario.setAuthToken(user.get("auth_token"));

        // Views
        this.host = getString(R.string.api_url);

        // These lookups also depend on setContentView having run; each id must exist in
        // activity_suscribe or the field stays null.
        this._orgNameText  = findViewById(R.id.org_name);
        this._orgCodeText  = findViewById(R.id.org_code);
        this._clasificacionText  = findViewById(R.id.clasificacion);
        this._orgAddressText  = findViewById(R.id.org_address);
        this._orgAccountText  = findViewById(R.id.org_account);
        this._placaText  = findViewById(R.id.placa);
        this._licenceText  = findViewById(R.id.licence);
        this._marcaText  = findViewById(R.id.vehicle_marca);
        this._businessNameText  = findViewById(R.id.business_name);
        this._rucText  = findViewById(R.id.ruc);
        this._activityText  = findViewById(R.id.activity);
        this._accountText  = findViewById(R.id.account);
        this._emailText = findViewById(R.id.email);
        this._phoneText = findViewById(R.id.phone);
        this._subscription_contract = findViewById(R.id.subscription_contract);
        this._addressText = findViewById(R.id.address);

        this._cooperativa_wrapper = findViewById(R.id.cooperativa_wrapper);
        this._cooperativa_btn = findViewById(R.id.cooperativa_btn);

        if (currentCountry != null) { _country_btn.setText(currentCountry.getName()); }
        if (currentProvince != null) { _province_btn.setText(currentProvince.getName()); }
        if (currentCity != null) { _city_btn.setText(currentCity.getName()); }

        matrix = null;

        cooperativa = null;

        // Only the sections that no business type has selected yet are hidden; setBusinessType
        // later shows the one section that belongs to the chosen type.
        _taxista_info.setVisibility(View.GONE);
        _id_card_wrapper.setVisibility(View.GONE);
        _licence_wrapper.setVisibility(View.GONE);
        _matrix_wrapper.setVisibility(View.GONE);
        _cooperativa_wrapper.setVisibility(View.GONE);
        _tarifa_wrapper.setVisibility(View.GONE);
        _org_info.setVisibility(View.GONE);

        // The dialog gets the caller name under "activity"; setCountry, setProvince, setCity and
        // setBusinessType are the public setters that store each choice.
        _country_btn.setOnClickListener(view -> {
            CountryFragment country = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "SuscribeActivity");
            country.setArguments(args);
            country.show(fm, "select_country");
        });

        _province_btn.setOnClickListener(view -> {
            // A province list needs a country id, so without a country only a hint is shown and no
            // dialog opens.
            if(currentCountry == null){
                ShowMessage.info(getResources().getString(R.string.select_country_first), findViewById(android.R.id.content));
            } else {
                ProvinceFragment province = new ProvinceFragment();
                Bundle args2 = new Bundle();
                args2.putString("activity", "SuscribeActivity");
                args2.putString("country_id", currentCountry.getId());
                province.setArguments(args2);
                province.show(fm, "select_province");
            }
        });

        _city_btn.setOnClickListener(view -> {
            // Only the province is checked: setCountry clears the province whenever the country
            // changes, so a non-null province implies a country is also set.
            if(currentProvince == null){
                ShowMessage.info(getResources().getString(R.string.select_province_first), findViewById(android.R.id.content));
            } else {
                CityFragment city = new CityFragment();
                Bundle args3 = new Bundle();
                args3.putString("activity", "SuscribeActivity");
                args3.putString("country_id", currentCountry.getId());
                args3.putString("province_id", currentProvince.getId());
                city.setArguments(args3);
                city.show(fm, "select_city");
            }
        });

        _business_type_btn.setOnClickListener(view -> {
            BusinessTypeFragment dialog = new BusinessTypeFragment();
            Bundle args = new Bundle();
            args.putString("activity", "SuscribeActivity");
            dialog.setArguments(args);
            dialog.show(fm, "select_business_type");
        });

        _matrix_btn.setOnClickListener(view -> {
        });

        // A server check runs on every text change, so typing "abcd" sends four requests for "a",
        // "ab", "abc" and "abcd", all on the activity's one username queue.
        _accountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Check is_available from server
                checkUsername(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        this._cooperativa_btn.setOnClickListener(view -> showCooperativasDialog());

        // The picker delivers the chosen image to idCardSelected, which records its path and shows
        // a preview; the licence button below works the same way through licenceSelected.
        this._id_card_btn.setOnClickListener(view ->
                new PickerBuilder(SuscribeActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(imageUri -> idCardSelected(imageUri))
                        .setImageName("id_card")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start()
        );

        this._licence_btn.setOnClickListener(view ->
                new PickerBuilder(SuscribeActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(imageUri -> licenceSelected(imageUri))
                        .setImageName("licence")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start()
        );

        // Until a location reading arrives, the button shows the coordinates stored in the
        // session, which suscribeBusiness also uses as a fallback.
        this._locateBtn.setText(getResources().getString(R.string.latitud)+": "+session.getLat()+"    "+getResources().getString(R.string.longitud)+": "+session.getLng());
        this._locateBtn.setOnClickListener(view -> {
            // The button stays disabled and shows the searching text until onLocationChanged
            // re-enables it with real coordinates.
            _locateBtn.setText(getResources().getString(R.string.finding));
            _locateBtn.setEnabled(false);
            initializeLocationManager();
            startLocationUpdates();
        });

        _currency_btn.setOnClickListener(view -> {
            showCurrencySelectorBox();
        });

        _subscription_contract.setOnClickListener(v -> {
            TermsFragment dialog = new TermsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("slug", "subscription_"+session.getLang());
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "subscription_contract");
        });

        // Clicks do nothing unless validate passes; suscribe then validates again before building
        // the business.
        this._suscribe_btn.setOnClickListener(view -> {
            if (validate()) {
                // These four codes always subscribe with order id "0" and never reach the payment
                // dialog, whatever their price.
                if (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto") || this.currentBusinessType.getCode().equals("delivery") || this.currentBusinessType.getCode().equals("deluxe")) {
                    suscribe("0");
                } else {
                    // For other codes a price of 0 or less also subscribes at once; only a
                    // positive price combined with a failed or pending network check opens the
                    // charge dialog. Example: price 5.0 with networkStatus false opens the dialog,
                    // and the same price with networkStatus true submits directly.
                    if (this.currentBusinessType.getPrice() > 0) {
                        if (networkStatus) {
                            suscribe("0");
                        } else {
                            showSuscriptionChargeBox();
                        }
                    } else {
                        suscribe("0");
                    }
                }
            }
        });

        // Location updates start here when the coarse location permission is already granted;
        // otherwise the request dialog is shown and they start once it is granted.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        } else {
            initializeLocationManager();
            startLocationUpdates();
        }
        // Fired once per creation; until its reply arrives networkStatus stays false, so an early
        // tap on subscribe for a priced type opens the payment dialog.
        loadNetworkStatus();

        // Keeps the soft keyboard closed when the form first opens, even though it starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // Allows your activity to be aware of clicks on the left navigation button.
    // The home button in the toolbar is known by the id "android.R.id.home"
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        if (usernameQueue != null) {
            usernameQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Asks the server, with the auth token, whether the account's network status is OK and stores
     * the answer in networkStatus. Errors are ignored, which leaves the flag false.
     */
    private void loadNetworkStatus() {
        String url = this.host + "account/network";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                // Each top-level key is read with getString, which turns numbers, booleans and
                // nested objects or arrays into strings, so later code compares and parses strings
                // only. The same pattern appears in every response handler here.
                Iterator<?> keys = jObj.keys();

                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = jObj.getString(key);
                    map.put(key, value);

                }
                String status = map.get("status");

                // Any status other than "OK" sets the flag to false; a reply without JSON leaves
                // it unchanged.
                this.networkStatus = "OK".equals(status);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }){

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }

        };

        // Zero initial timeout, zero retries and no backoff multiplier: a failed request reaches
        // the error listener once and is never sent again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Creates a new indeterminate, non-cancellable dialog on each call and stores it in
     * progressDialog, which the response handlers dismiss. A NullPointerException, such as a null
     * dialog window, is swallowed and no dialog is shown.
     */
    public void showProgress(String message) {
        try {
            this.progressDialog = new ProgressDialog(SuscribeActivity.this,
                    R.style.ProgressDialog);
            this.progressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(message);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        } catch(NullPointerException e){}
    }

    /**
     * Only a different country id changes state; choosing the same country again keeps the
     * province and city. A new country clears both and resets their button labels, so the city
     * picker cannot open until a province is chosen again.
     */
    public void setCountry(Country country) {
        if(this.currentCountry == null || !this.currentCountry.getId().equals(country.getId())) {
            this.currentCountry = country;
            this.currentProvince = null;
            this.currentCity = null;
            this._country_btn.setText(country.getName());
            this._province_btn.setText(getResources().getString(R.string.select_province));
            this._city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * Always clears the city, even when the same province is picked again, so the city must then
     * be chosen anew.
     */
    public void setProvince(Province province) {
        this.currentProvince = province;
        this.currentCity = null;
        this._province_btn.setText(province.getName());
        this._city_btn.setText(getResources().getString(R.string.select_city));
    }

    public void setCity(City city) {
        this.currentCity = city;
        this._city_btn.setText(city.getName());
    }

    /**
     * Applies the chosen type to the form: "corp" shows the parent business picker and hides RUC
     * and activity, every other code does the opposite, and then exactly one section is made
     * visible for the type. The type is stored last, after the form is updated.
     */
    public void setBusinessType(BusinessType businessType) {

        if (businessType.getCode().equals("corp")) {
            this._matrix_wrapper.setVisibility(View.VISIBLE);
            this._ruc_wrapper.setVisibility(View.GONE);
            this._activity_wrapper.setVisibility(View.GONE);
        } else {
            this.matrix = null;
            this._matrix_wrapper.setVisibility(View.GONE);
            this._ruc_wrapper.setVisibility(View.VISIBLE);
            this._activity_wrapper.setVisibility(View.VISIBLE);
        }

        // Hiding every section first keeps switching types from leaving an earlier section
        // visible; for example, going from cab to org hides the cab fields and photo pickers
        // before the org section is shown.
        this._biz_info.setVisibility(View.GONE);
        this._org_info.setVisibility(View.GONE);
        this._taxista_info.setVisibility(View.GONE);
        this._delivery_wrapper.setVisibility(View.GONE);
        this._cooperativa_wrapper.setVisibility(View.GONE);
        this._id_card_wrapper.setVisibility(View.GONE);
        this._licence_wrapper.setVisibility(View.GONE);
        this._tarifa_wrapper.setVisibility(View.GONE);

        // Mapping of codes to sections: org shows the organization fields, cab and moto show
        // cooperative, vehicle and both photo pickers, delivery shows its own section, and every
        // other code, including corp, shows the general business fields.
        if (businessType.getCode().equals("org")) {
            this._org_info.setVisibility(View.VISIBLE);
        } else if (businessType.getCode().equals("cab") || businessType.getCode().equals("moto")) {
            this._cooperativa_wrapper.setVisibility(View.VISIBLE);
            this._taxista_info.setVisibility(View.VISIBLE);
            this._id_card_wrapper.setVisibility(View.VISIBLE);
            this._licence_wrapper.setVisibility(View.VISIBLE);
        } else if (businessType.getCode().equals("delivery")) {
            this._delivery_wrapper.setVisibility(View.VISIBLE);
        } else {
            this._biz_info.setVisibility(View.VISIBLE);
        }

        // The tariff row is shown only for a positive price. The format uses the default locale
        // with grouping and two decimals, so 1234.5 reads "1,234.50 USD" in an English locale.
        if (businessType.getPrice() > 0) {
            this._tarifa_wrapper.setVisibility(View.VISIBLE);
            this._tarifa.setText(String.format("%,.2f", businessType.getPrice())+" USD");
        }

        this.currentBusinessType = businessType;
        this._business_type_btn.setText(businessType.getName());
    }

    /**
     * Stores the parent business and shows its name; from then on validate no longer requires RUC
     * and activity, and the id is sent as matrix_id.
     */
    public void setMatrix(Business business) {
        this.matrix = business;
        this._matrix_btn.setText(business.getName());
    }

    /**
     * Stores a cooperative picked elsewhere, which replaces any name typed in the cooperative
     * dialog.
     */
    public void setCooperativa(Cooperativa cooperativa) {
        this.cooperativa = cooperativa;
        this._cooperativa_btn.setText(cooperativa.getName());
    }

    /**
     * Keeps the path from FilePath.getPath for upload and shows the file name on the button;
     * validate treats this path as the proof that an ID card image exists.
     */
    public void idCardSelected(Uri imageUri) {
        this._idCardPath = FilePath.getPath(this, imageUri);
        File file = new File(this._idCardPath);
        this._id_card_btn.setText(file.getName());

        // Loads the preview with a placeholder while loading and a fallback image on error;
        // RGB_565 uses 2 bytes per pixel instead of 4, and fit with centerCrop scales to the
        // ImageView bounds.
        Picasso
                .get()
                .load(imageUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(this._id_card_picture);
    }

    /**
     * Sends the typed username to the server and marks the account field when the reply status is
     * not OK. Connection errors and replies that are not JSON show a short toast.
     */
    private void checkUsername(final String username) {
        String url = this.host + "check/username";
        if (usernameQueue == null) {
            usernameQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = usernameQueue;
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();

                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = jObj.getString(key);
                    map.put(key, value);

                }
                String status = map.get("status");
                // An OK reply does not remove an error set by an earlier reply; the marker stays
                // until validate clears the field errors or a later reply sets it again.
                if (!"OK".equals(status)) {
                    this._accountText.setError(getString(R.string.cuenta_repetida));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("username", username);

                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Same flow as idCardSelected, for the licence image: the path is kept for upload and checked
     * by validate, and the preview is loaded the same way.
     */
    public void licenceSelected(Uri imageUri) {
        this._licencePath = FilePath.getPath(this, imageUri);
        File file = new File(this._licencePath);
        this._licence_btn.setText(file.getName());

        Picasso
                .get()
                .load(imageUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(this._licence_picture);
    }

    /**
     * Offers USD plus the current country's ISO value when it differs. For example, "EUR" yields
     * the choices USD and EUR, while "USD" or no country yields only USD.
     */
    private void showCurrencySelectorBox() {
        List<String> currencies = new ArrayList<String>();
        currencies.add("USD");
        if (this.currentCountry != null) {
            if (!this.currentCountry.getIso().equals("USD")) {
                currencies.add(this.currentCountry.getIso());
            }
        }

        new MaterialDialog.Builder(SuscribeActivity.this)
                .title(getResources().getString(R.string.select_currency))
                .items(currencies)
                .itemsCallback((dialog, view, which, text) -> {
                    // The choice is shown on the button and kept for the subscription request.
                    this._currency_btn.setText(text);
                    this.selectedCurrency = text.toString();
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Checks the form for the current business type, marks every failing field, and returns false
     * if any check fails. Picker choices are checked first; only when country, province, city and
     * type are all set are the text fields examined.
     */
    public boolean validate() {
        boolean valid = true;

        // Variables para capturar datos del FormularioUNO
        String _orgName = this._orgNameText.getText().toString().trim();
        String _orgCode = this._orgCodeText.getText().toString().trim();
        String _orgActivity = this._clasificacionText.getText().toString().trim();
        String _orgAddress = this._orgAddressText.getText().toString().trim();
        String _orgAccount = this._orgAccountText.getText().toString().trim();
        String _placa = this._placaText.getText().toString().trim();
        String _licence = this._licenceText.getText().toString().trim();
        String _marca = this._marcaText.getText().toString().trim();
        String _business_name = this._businessNameText.getText().toString().trim();
        String _ruc = this._rucText.getText().toString().trim();
        String _activity = this._activityText.getText().toString().trim();
        String _account = this._accountText.getText().toString().trim();
        String _email = this._emailText.getText().toString().trim();
        String _phone = this._phoneText.getText().toString().trim();
        String _address = this._addressText.getText().toString().trim();

        // Iniciando erros del FormularioUNO

        this._orgNameText.setError( null );
        this._orgCodeText.setError( null );
        this._clasificacionText.setError( null );
        this._orgAddressText.setError( null );
        this._orgAccountText.setError( null );
        this._placaText.setError( null );
        this._licenceText.setError( null );
        this._marcaText.setError( null );
        this._businessNameText.setError( null );
        this._rucText.setError( null );
        this._activityText.setError( null );
        this._accountText.setError( null );
        this._emailText.setError( null );
        this._phoneText.setError( null );
        this._addressText.setError( null );

        // Field errors were cleared above, so fields fixed since the last attempt lose their
        // markers. The four picker checks form an else-if chain, so only the first missing choice
        // is reported, in the order country, province, city, business type.
        if (this.currentCountry == null) {// NO SE HA ESCOGIDO EL PAIS
            ShowMessage.info(getResources().getString(R.string.select_country), findViewById(android.R.id.content));
            valid = false;
        } else if(this.currentProvince == null){// NO SE HA ESCOGIDO LA PROVINCIA
            ShowMessage.info(getResources().getString(R.string.select_province), findViewById(android.R.id.content));
            valid = false;
        } else if(this.currentCity == null){// NO SE HA ESCOGIDO LA CIUDAD
            ShowMessage.info(getResources().getString(R.string.select_city), findViewById(android.R.id.content));
            valid = false;
        } else if(this.currentBusinessType == null){// NO SE HA ESCOGIDO EL TIPO DE NEGOCIO
            ShowMessage.info(getResources().getString(R.string.select_business_type), findViewById(android.R.id.content));
            valid = false;
        } else {// AQUI COMPROBAR LOS VALORES DE LOS DATOS ENTRADOS POR EL USUARIO
            // INSTITUCIONES PUBLICAS

            // Organizacion
            if ( _orgName.isEmpty() && this.currentBusinessType.getCode().equals("org")) {
                // For org, each of the five organization fields is checked separately, so every
                // empty one is marked in the same pass instead of stopping at the first.
                this._orgNameText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Codigo
            if ( _orgCode.isEmpty() && this.currentBusinessType.getCode().equals("org")) {
                this._orgCodeText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Clasificacion
            if ( _orgActivity.isEmpty() && this.currentBusinessType.getCode().equals("org")) {
                this._clasificacionText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Direccion
            if ( _orgAddress.isEmpty() && this.currentBusinessType.getCode().equals("org")) {
                this._orgAddressText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Cuenta
            if ( _orgAccount.isEmpty() && this.currentBusinessType.getCode().equals("org")) {
                this._orgAccountText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // MOTOTAXI Y TAXI

            // Placa
            if ( _placa.isEmpty() && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")) ) {
                // For cab and moto, the plate, licence and vehicle make fields are required; the
                // general business fields below are not checked for these codes.
                this._placaText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Licencia
            if ( _licence.isEmpty() && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")) ) {
                this._licenceText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Marca
            if ( _marca.isEmpty() && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")) ) {
                this._marcaText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // NEGOCIOS EN GENERAL
            // Nombre
            if ( _business_name.isEmpty() && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                // The general fields apply to every code except org, cab and moto, which covers
                // corp, delivery and the others.
                this._businessNameText.setError(getString(R.string.error_field_required));
                valid = false;
            }

            // RUC
            if( _ruc.isEmpty() && (this.matrix == null) && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                // RUC and activity are waived once a parent business is set, which matches the
                // corp layout where their wrappers are hidden.
                this._rucText.setError(getString(R.string.error_field_required));
                valid = false;
            }

            // Actividad
            if( _activity.isEmpty() && (this.matrix == null) && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._activityText.setError(getString(R.string.error_field_required));
                valid = false;
            }

            // Account
            if( _account.isEmpty() && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                // The account checks form a chain, so only the first failure is shown: empty, then
                // a space, then "@", then under 4 characters, then a reserved name. For example
                // "ab" gets the minimum-length error and "Admin" gets the reserved-name error once
                // lowercased.
                this._accountText.setError( getString(R.string.error_field_required) );
                valid = false;
            } else if( _account.contains(" ") && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._accountText.setError( getString(R.string.error_no_white_space) );
                valid = false;
            } else if( _account.contains("@") && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._accountText.setError( getString(R.string.error_no_arroba) );
                valid = false;
            } else if( _account.length() < 4 && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._accountText.setError( getString(R.string.error_min_4_letters) );
                valid = false;
            } else if( isNotValidName(_account.toLowerCase()) && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._accountText.setError( getString(R.string.error_name_not_valid) );
                valid = false;
            }

            // Email
            if( _email.isEmpty() && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                // An empty email gets the required message; otherwise Utils.isValidEmail decides
                // whether the format error is shown.
                this._emailText.setError(getString(R.string.error_field_required));
                valid = false;
            } else if ( Utils.isValidEmail(_email) == false && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._emailText.setError( getString(R.string.error_invalid_email) );
                valid = false;
            }

            // Phone
            if( _phone.isEmpty() && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._phoneText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // Address
            if( _address.isEmpty() && !this.currentBusinessType.getCode().equals("org") && !this.currentBusinessType.getCode().equals("cab") && !this.currentBusinessType.getCode().equals("moto")) {
                this._addressText.setError( getString(R.string.error_field_required) );
                valid = false;
            }

            // The parent business check applies only to corp and the cooperative check only to cab
            // and moto; each shows a message instead of marking a field.
            if(this.matrix == null && this.currentBusinessType.getCode().equals("corp")) {
                ShowMessage.info(getResources().getString(R.string.select_matrix), findViewById(android.R.id.content));
                valid = false;
            } else if(this.cooperativa == null && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto"))) {
                ShowMessage.info(getResources().getString(R.string.select_coop), findViewById(android.R.id.content));
                valid = false;
            }

            // ID-CARD
            if( this._idCardPath.equals("") && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")) ) {
                // Both photo checks can fail together for cab and moto, each showing its own
                // message, since both path fields start as "".
                ShowMessage.danger(getResources().getString(R.string.id_card_required), findViewById(android.R.id.content));
                valid = false;
            }

            // LICENCE
            if( this._licencePath.equals("") && (this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")) ) {
                ShowMessage.danger(getResources().getString(R.string.licence_required), findViewById(android.R.id.content));
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Returns true when the lowercased name matches one of the fixed reserved words exactly; a
     * word that only contains one, such as "admin1", passes.
     */
    private boolean isNotValidName(String username) {
        String[] keywords = new String[]{"admin", "unomas", "1mas", "lecturas", "scx7", "administrator", "administrador", "ads", "idirsa", "cnelsd", "buses"};

        for (String keyword : keywords) {
            if (keyword.equals(username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mostrar el dialogo de Cooperativas
     */
    private void showCooperativasDialog() {
        // Mostrar dialogo de Cooperativas
        this.cooperativas_dialog = new MaterialDialog.Builder(SuscribeActivity.this)
                .title(getResources().getString(R.string.select_cooperativa))
                .customView(R.layout.content_cooperativa, true)
                .autoDismiss(false)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    // autoDismiss is off, so an empty name or one over 30 characters keeps the
                    // dialog open with an error on the field.
                    EditText nombre = (EditText) dialog.findViewById(R.id.name);
                    String str_nombre = nombre.getText().toString().toUpperCase().trim();
                    if (str_nombre.isEmpty()) {
                        nombre.setError( getResources().getString(R.string.error_field_required) );
                    } else if (str_nombre.length() > 30) {
                        nombre.setError( getResources().getString(R.string.text_max_30) );
                    } else {
                        // A typed name becomes a new Cooperativa with only a name, uppercased and
                        // trimmed, so "  la union " is stored as "LA UNION"; suscribeBusiness
                        // sends only that name.
                        this.cooperativa = new Cooperativa();
                        this.cooperativa.setName(str_nombre);
                        this._cooperativa_btn.setText(str_nombre);
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The name field does double duty: typing narrows the list of loaded cooperatives, and the
        // positive button takes the same text as a new cooperative.
        View view = this.cooperativas_dialog.findViewById(R.id.name);
        ((EditText) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                filterCooperativa(String.valueOf(charSequence));

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // CARGAR LAS COOPERATIVAS
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // The dialog is built above but shown only after this request succeeds; on a non-OK
        // status, invalid JSON or a network error the user sees a message and no dialog.
        String url = this.host + "business/cooperativas";

        Log.e("URL", url);
        // Request to get json from server
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = jObj.getString(key);
                    map.put(key, value);

                }
                String status = map.get("status");
                if ("OK".equals(status)) {
                    this.cooperativas.clear();

                    // The flattening step turned the "cooperativas" array into a string, so it is
                    // parsed again here as a JSONArray.
                    JSONArray a = new JSONArray(map.get("cooperativas"));

                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        Iterator<?> keys1 = o.keys();

                        Map<String, String> map1 = new HashMap<String, String>();

                        while (keys1.hasNext()) {
                            String key = (String) keys1.next();

                            String value = o.getString(key);
                            map1.put(key, value);

                        }

                        // Only "id" and "name" are taken from each entry; any other keys the
                        // server sends are ignored.
                        Cooperativa coop = new Cooperativa();
                        coop.setId(map1.get("id"));
                        coop.setName(map1.get("name"));
                        this.cooperativas.add(coop);
                    }

                    // The backup is refreshed from the new list so that clearing the filter
                    // restores exactly what this load returned.
                    this.cooperativas_bkp.clear();
                    this.cooperativas_bkp.addAll(this.cooperativas);

                    ListView cooperativas = (ListView) this.cooperativas_dialog.findViewById(R.id.list_cooperativas);
                    // The adapter receives the same list object the filter rewrites, which is why
                    // filterCooperativa only has to notify it.
                    this.adapterCooperativas = new CooperativasListAdapter(getApplicationContext(), this.cooperativas);
                    cooperativas.setAdapter(this.adapterCooperativas);

                    this.cooperativas_dialog.show();
                } else {
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                }
            } catch (JSONException e) {
                ShowMessage.danger(e.getMessage(), findViewById(android.R.id.content));
            }

        }, error -> ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content))){

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("country_id", currentCountry.getId());
                params.put("province_id", currentProvince.getId());
                params.put("city_id", currentCity.getId());
                // Any code other than "cab" is sent as MOTOTAXIS; the dialog is reached only from
                // the cab and moto section.
                params.put("tipo", currentBusinessType.getCode().equals("cab") ? "TAXIS" : "MOTOTAXIS");

                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Rebuilds the shown list from the backup with a case-insensitive substring match, then tells
     * the adapter at once; adapterCooperativas must exist from a successful load. For example,
     * "uni" keeps "LA UNION" and "UNIDOS", and an empty string restores the full list.
     */
    private void filterCooperativa(String str) {
        String newText = str.toLowerCase();
        this.cooperativas.clear();
        if(newText.length() == 0){
            this.cooperativas.addAll(this.cooperativas_bkp);
            adapterCooperativas.notifyDataSetChanged();
        } else {
            // Buscar segun el topico
            for ( int i=0; i < this.cooperativas_bkp.size(); i++ ) {
                if ( this.cooperativas_bkp.get(i).getName().toLowerCase().contains(newText) ) {
                    this.cooperativas.add(this.cooperativas_bkp.get(i));
                }
            }
            adapterCooperativas.notifyDataSetChanged();
        }
    }

    /**
     * Builds the non-cancellable payment dialog, shows the price, wires the password visibility
     * toggle, then requests the wallet balance. The pay button goes through makePayment only when
     * the balance covers the price and a password is typed.
     */
    private void showSuscriptionChargeBox() {
        this.confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_taxi_payment, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.pay)
                .onPositive((dialog, which) -> {
                    // Compares with the last loaded balance; until loadSaldo's reply arrives saldo
                    // keeps its earlier value, which starts at 0.
                    if (this.saldo >= this.currentBusinessType.getPrice()) {
                        EditText password = (EditText) dialog.findViewById(R.id.password);

                        if (!password.getText().toString().trim().isEmpty()) {
                            makePayment(password.getText().toString().trim());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }

                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        TextView valor = (TextView) confirmTransactionDialog.findViewById(R.id.valor);
        // Rounds the double price to two decimals half up for display, so 4.5 shows as "4.50 USD".
        valor.setText(BigDecimal.valueOf(this.currentBusinessType.getPrice()).setScale(2, RoundingMode.HALF_UP).toString()+" USD");

        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView show_hide_password = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        show_hide_password.setOnClickListener(view -> {

            // Switches between the masked and plain display of the password by comparing against
            // the shared PasswordTransformationMethod instance.
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });

        // Shown before the balance request is sent, since loadSaldo writes the balance into a view
        // inside this dialog.
        this.confirmTransactionDialog.show();
        loadSaldo("USD");
    }

    /**
     * Charges the business type price to the user's wallet with the typed password. On an OK reply
     * the payment dialog closes and suscribe runs with the returned pedido_id; any failure leaves
     * the dialog open with a toast.
     */
    private void makePayment(String password) {
        showProgress(getResources().getString(R.string.paying));
        String url = this.host + "buy/business/suscription";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            // The progress dialog is dismissed first on both success and error, so it never stays
            // up after a reply.
            this.progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();

                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = jObj.getString(key);
                    map.put(key, value);

                }
                String status = map.get("status");

                if ("OK".equals(status)) {
                    this.confirmTransactionDialog.dismiss();
                    // suscribe validates the form again before sending, so a form changed while
                    // the payment dialog was open can still stop the subscription after the
                    // charge.
                    suscribe(map.get("pedido_id"));
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            this.progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The amount is the price formatted by String.valueOf, so a price of 5 is sent as
                // "5.0".
                params.put("amount", String.valueOf(currentBusinessType.getPrice()));
                params.put("password", password);
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Requests the user's wallet balance in the given currency. On OK it stores the parsed value
     * in saldo and writes the raw server string plus the currency into the payment dialog.
     */
    private void loadSaldo(String currency) {
        String url = this.host + "wallet/balance";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();

                Map<String, String> map = new HashMap<String, String>();

                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    String value = jObj.getString(key);
                    map.put(key, value);

                }
                String status = map.get("status");

                if ("OK".equals(status)) {
                    // The number used for the funds check is parsed here, while the label shows
                    // the server's text unchanged.
                    this.saldo = Double.parseDouble(map.get("balance"));
                    TextView mSaldo = (TextView) this.confirmTransactionDialog.findViewById(R.id.saldo);
                    mSaldo.setText(map.get("balance")+" "+currency);
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

        }){

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("moneda", currency);

                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Validates again and, if the form is still valid, copies the form into a Business and hands
     * it to suscribeBusiness with the given order id, "0" when no payment was made.
     */
    public void suscribe(String pedido_id) {
        boolean valid = this.validate();
        if (!valid) {
            // Re-enabling the button keeps the form usable after a failed check, since
            // suscribeBusiness is what disables it.
            this._suscribe_btn.setEnabled(true);
            return;
        } else {
            // Variables para capturar datos del FormularioUNO
            String _org_name = this._orgNameText.getText().toString().trim();
            String _org_code = this._orgCodeText.getText().toString().trim();
            String _org_activity = this._clasificacionText.getText().toString().trim();
            String _org_address = this._orgAddressText.getText().toString().trim();
            String _org_account = this._orgAccountText.getText().toString().trim();
            String _placa = this._placaText.getText().toString().trim();
            String _licence = this._licenceText.getText().toString().trim();
            String _marca = this._marcaText.getText().toString().trim();
            String _business_name = this._businessNameText.getText().toString().trim();
            String _ruc = this._rucText.getText().toString().trim();
            String _activity = this._activityText.getText().toString().trim();
            String _account = this._accountText.getText().toString().trim();
            String _email = this._emailText.getText().toString().trim();
            String _phone = this._phoneText.getText().toString().trim();
            String _address = this._addressText.getText().toString().trim();
            // Crear bussiness
            Business business = new Business();
            business.setCountry(this.currentCountry);
            business.setProvince(this.currentProvince);
            business.setCity(this.currentCity);
            business.setBusinessType(this.currentBusinessType);
            // Each type fills the same Business fields from different inputs: org uses its own
            // fields, while cab and moto reuse name, ruc and activity for plate, licence and make
            // and get the fixed account "taxi0".
            if (this.currentBusinessType.getCode().equals("org")) {
                business.setName(_org_name);
                business.setRuc(_org_code);
                business.setActivity(_org_activity);
                business.setAddress(_org_address);
                business.setAccount(_org_account);
            } else if(this.currentBusinessType.getCode().equals("cab") || this.currentBusinessType.getCode().equals("moto")){
                business.setName(_placa);
                business.setRuc(_licence);
                business.setActivity(_marca);
                business.setAccount("taxi0");
            } else{
                business.setName(_business_name);
                business.setRuc(_ruc);
                business.setActivity(_activity);
                business.setAccount(_account);
            }
            // Email, address and phone always come from the general fields, and this setAddress
            // replaces the org address set above.
            business.setEmail(_email);
            business.setAddress(_address);
            business.setPhone(_phone);
            // Enviar datos del negocio
            suscribeBusiness(business, pedido_id);
        }
    }

    /**
     * Posts the business, its location and, for cab and moto, both document images to the server. The
     * button stays disabled while the request is in flight, and on success the session is updated
     * and the activity closes.
     */
    public void suscribeBusiness(final Business business, final String pedido_id) {
        // Disabling the button first blocks a second submission while this request is pending;
        // both reply paths re-enable it.
        this._suscribe_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.suscribing));

        String url = this.host + "business/subscribe";

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
                this.progressDialog.dismiss();
                this._suscribe_btn.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<?> jkeys = jObj.keys();

                    Map<String, String> jmap = new HashMap<String, String>();

                    while (jkeys.hasNext()) {
                        String key = (String) jkeys.next();

                        String value = jObj.getString(key);
                        jmap.put(key, value);

                    }
                    String status = jmap.get("status");

                    // Only an OK reply marks the session for cab or moto and finishes the
                    // activity; any other status shows the server's error and keeps the form open
                    // for another try.
                    if ("OK".equals(status)) {

                        if (business.getBusinessType().getCode().equals("cab")) {
                            session.updateHasCab(true);
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.thanks_for_suscribe_your_cab), Toast.LENGTH_SHORT).show();
                        } else if (business.getBusinessType().getCode().equals("moto")) {
                            session.updateHasBike(true);
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.thanks_for_suscribe_your_mototaxi), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks), Toast.LENGTH_SHORT).show();
                        }

                        finish();

                    } else {
                        Toast.makeText(getApplicationContext(), jmap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, e -> {
                this.progressDialog.dismiss();
                this._suscribe_btn.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("pedido_id", pedido_id);
                    params.put("country_id", business.getCountry().getId());
                    params.put("province_id", business.getProvince().getId());
                    params.put("city_id", business.getCity().getId());
                    params.put("business_type_id", business.getBusinessType().getId());
                    // matrix_id and cooperativa are sent as empty strings when nothing is chosen,
                    // so the server always receives both keys.
                    params.put("matrix_id", (matrix == null) ? "" : matrix.getId());
                    params.put("cooperativa", (cooperativa != null) ? cooperativa.getName() : "");
                    params.put("name", business.getName());
                    params.put("ruc", business.getRuc());
                    params.put("activity", business.getActivity());
                    params.put("account", business.getAccount());
                    params.put("address", business.getAddress());
                    params.put("phone", business.getPhone());
                    params.put("email", business.getEmail());
                    // The reading is sent only after a location update has arrived; otherwise the
                    // session coordinates are used.
                    if (hasLocationFix) {
                        params.put("lat", String.valueOf(lastLocation.getLatitude()));
                        params.put("lng", String.valueOf(lastLocation.getLongitude()));
                    } else {
                        params.put("lat", String.valueOf(session.getLat()));
                        params.put("lng", String.valueOf(session.getLng()));
                    }

                    // The "cab" and "moto" codes attach the images, each sent as the string
                    // Utils.getStringImage produces together with the file name.
                    if (currentBusinessType.getCode().equals("cab") || currentBusinessType.getCode().equals("moto")) {
                        File id_card = new File(_idCardPath);
                        params.put("id_card_image", Utils.getStringImage(Uri.fromFile(id_card)));
                        params.put("id_card_filename", id_card.getName());

                        File licence = new File(_licencePath);
                        params.put("licence_image", Utils.getStringImage(Uri.fromFile(licence)));
                        params.put("licence_filename", licence.getName());
                    }

                    // The currency chosen with the currency button is sent; without a choice the
                    // Business object's currency is used.
                    params.put("currency", (selectedCurrency != null) ? selectedCurrency : business.getCurrency());

                    return params;
                }

            };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0f));
        queue.add(strReq);
    }

    /**
     * Gets the location service once and reuses it, so repeated taps on the locate button share
     * one manager.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void startLocationUpdates() {
        // Iniciando primero el Network provider; el GPS solo si este no falla
        boolean isOtherProvider = true;
        // A SecurityException means the location permission is missing; in that case the GPS
        // request is skipped entirely.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.d(TAG, ex.getMessage());
            isOtherProvider = false;
        }

        if (isOtherProvider) {
            // Iniciando el provider GPS
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (java.lang.SecurityException ex) {
                Log.d(TAG, ex.getMessage());
            }
        }

        // Reports the activate-GPS text when both providers are off, which replaces the searching
        // text but leaves the button disabled; otherwise the flag is set to true.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false &&
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
            this._locateBtn.setText(getResources().getString(R.string.activate_gps));
        } else {
            this.is_gps_active = true;
        }
    }

    /**
     * Each listener is removed in its own try, so a failure removing one still lets the other be
     * removed; nothing happens before the manager exists.
     */
    private void stopLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }

    /**
     * Uses ContextCompat so the check behaves the same on platform versions without runtime
     * permissions.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Coarse location is the only permission this screen checks or requests.
     */
    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Returns false at the first required permission not yet granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only the permissions still missing and skips the system request when none are.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            // The answer arrives in onRequestPermissionsResult, which starts location updates on a
            // grant.
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUESTS && allPermissionsGranted()) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    /**
     * Shows cooperative names in the dialog list; a tap on a row stores that cooperative in the
     * activity, updates the button and closes the dialog.
     */
    private class CooperativasListAdapter extends BaseAdapter {
        private ArrayList<Cooperativa> listData;
        private LayoutInflater layoutInflater;

        /**
         * Caches the name view and the row's cooperative on each recycled row, so the click
         * handler reads the current item from the tag instead of a stale position.
         */
        class ViewHolder {
            TextView name;
            Cooperativa coops;
        }

        /**
         * Keeps the caller's list by reference, so changes made to the activity's list appear
         * after notifyDataSetChanged.
         */
        private CooperativasListAdapter(Context context, ArrayList<Cooperativa> listData) {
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
            // The position is used as the id, so ids change whenever the filter reorders or
            // shrinks the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; a recycled view already
            // carries its holder in the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder is updated on every call, including for recycled rows, so the click
            // handler always sees the cooperative now at this position.
            holder.coops = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // Sets the activity's cooperativa field directly, so a row tap replaces any name typed
            // in the dialog.
            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                cooperativa = h.coops;
                _cooperativa_btn.setText(h.coops.getName());
                cooperativas_dialog.dismiss();
            });

            return convertView;
        }
    }
}

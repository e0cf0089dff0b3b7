/*
 * Lets the user choose whether the current business takes credit cards and, if it does, enter
 * credentials for either the paymentez or the PayPal service, then posts them to the API. onCreate
 * rebuilds the user from SessionManager and sets the starting visibility from unomas.myBiz. Only
 * for paymentez countries, it also fetches the saved keys into the fields through loadPaypalKeys
 * and loadPaymentezKeys. The update button runs validate, which copies the trimmed field text into
 * the shared paymentez and paypalkeys objects, and updateBusiness then sends those objects along
 * with the chosen flags. On success myBiz is updated, the business screens held by UNOMAS are
 * refreshed and the activity finishes.
 */
package ec.unomas.app.biz.creditcards;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.BraintreeAccessTokenFragment;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.PayPalKeys;
import ec.unomas.app.models.Paymentez;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardsActivity extends AppCompatActivity {
    @BindView(R.id.paypal_info) ImageView _paypal_info;
    @BindView(R.id.client_app) EditText _clientAppText;
    @BindView(R.id.client_key) EditText _clientKeyText;
    @BindView(R.id.server_app) EditText _serverAppText;
    @BindView(R.id.server_key) EditText _serverKeyText;
    @BindView(R.id.client_id) EditText _client_id;
    @BindView(R.id.secret_id) EditText _secret_id;
    @BindView(R.id.form_wrapper) LinearLayout _form_wrapper;
    @BindView(R.id.paymentez_rb) RadioButton _paymentez_rb;
    @BindView(R.id.paypal_rb) RadioButton _paypal_rb;
    @BindView(R.id.paymentez_form) LinearLayout _paymentez_form;
    @BindView(R.id.paypal_form) LinearLayout _paypal_form;
    @BindView(R.id.takes_cc) CheckBox _takesCcText;
    @BindView(R.id.update_btn) Button _update_btn;
    /**
     * Stays null until loadPaymentezKeys succeeds or validate accepts the paymentez fields;
     * updateBusiness sends the four paymentez values only when it is non-null.
     */
    private Paymentez paymentez = null;
    /**
     * Stays null until loadPaypalKeys succeeds or validate accepts the PayPal fields;
     * updateBusiness sends client_id and secret_id only when it is non-null.
     */
    private PayPalKeys paypalkeys = null;
    private UNOMAS unomas;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private String host;
    SessionManager session;
    /**
     * Built locally from session values in onCreate rather than loaded from the server; only its
     * auth token and profile country are filled.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_cards);
        this.unomas = (UNOMAS) this.getApplication();
        fm = getSupportFragmentManager();
        // Must follow setContentView, because binding looks up the annotated views in the layout
        // that was just set.
        ButterKnife.bind(this);
        // session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        Country country = new Country();
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
        // country_paymentez value (null) counts as false and keeps the paymentez option disabled.
        country.setPaymentez(Boolean.parseBoolean(user.get("country_paymentez")));
        country.setCode(user.get("country_code"));
        this.usuario.getProfile().setCountry(country);
        host = getString(R.string.api_url);
        // The checkbox is set before its listener is attached, so the wrapper's starting
        // visibility is set by hand further down rather than by the listener.
        _takesCcText.setChecked(unomas.myBiz.getTakesCc());
        _takesCcText.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) _form_wrapper.setVisibility(View.VISIBLE);
            else _form_wrapper.setVisibility(View.GONE);
        });
        // Both forms start hidden and the button starts disabled; they are revealed only if the
        // stored service equals one of the two values, so a business with any other value must
        // pick a radio button before it can update.
        _paymentez_form.setVisibility(View.GONE);
        _paypal_form.setVisibility(View.GONE);
        _update_btn.setEnabled(false);
        if (unomas.myBiz.getTakesCc()) _form_wrapper.setVisibility(View.VISIBLE);
        else _form_wrapper.setVisibility(View.GONE);
        if (unomas.myBiz.getServiceCc().equals("PAYMENTEZ")) {
            // This setChecked runs before the radio listeners are registered, which is why each
            // branch also sets the form visibility and the button itself.
            _paymentez_rb.setChecked(true);
            _paymentez_form.setVisibility(View.VISIBLE);
            _paypal_form.setVisibility(View.GONE);
            _update_btn.setEnabled(true);
        } else if (unomas.myBiz.getServiceCc().equals("PAYPAL")) {
            _paypal_rb.setChecked(true);
            _paypal_form.setVisibility(View.VISIBLE);
            _paymentez_form.setVisibility(View.GONE);
            _update_btn.setEnabled(true);
        }
        _paymentez_rb.setEnabled(false);
        // Key loading runs only for paymentez countries; both requests are fired together and each
        // fills its own fields whenever its response arrives.
        if (usuario.getProfile().getCountry().isPaymentez()) {
            _paymentez_rb.setEnabled(true);
            loadPaypalKeys();
            loadPaymentezKeys();
        }

        //add an onchecklistener to check if a item has been checked
        _paymentez_rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                _paymentez_form.setVisibility(View.VISIBLE);
                _paypal_form.setVisibility(View.GONE);
                _update_btn.setEnabled(true);
            }
        });
        _paypal_rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                _paypal_form.setVisibility(View.VISIBLE);
                _paymentez_form.setVisibility(View.GONE);
                _update_btn.setEnabled(true);
            }
        });
        _paypal_info.setOnClickListener(v -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
            BraintreeAccessTokenFragment braintree = new BraintreeAccessTokenFragment();
            braintree.show(getSupportFragmentManager(), "braintree_info");
        });
        _update_btn.setOnClickListener(v -> {
            // validate runs here and again inside updateBusiness; a failure shows field errors and
            // sends nothing.
            if (validate()) updateBusiness();
        });
        // Keeps the soft keyboard hidden when the screen opens, even if the first field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes this screen without saving.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the auth token and business id. On status OK it fills paypalkeys and the PayPal fields
     * from the nested keys object; any other status leaves the fields untouched and paypalkeys
     * null. Parse errors and network errors both show the same error_conexion toast.
     */
    private void loadPaypalKeys() {
        // Requests go through the app-wide queue, tagged with this activity and cancelled at destroy.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"business/paypal/keys";
        // request POST
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                // Flattens the top-level response into strings with getString, so the nested
                // object arrives as JSON text and is parsed a second time below. Example:
                // {"status":"OK","keys":{"client_id":"a"}} gives respMap "keys" =
                // "{"client_id":"a"}", which is then parsed into keysMap.
                Iterator<?> keys = jObj.keys();
                Map<String, String> respMap = new HashMap<>();
                while ( keys.hasNext() ) {
                    String key = (String)keys.next();
                    respMap.put(key, jObj.getString(key));
                }
                if ("OK".equals(respMap.get("status"))) {
                    JSONObject jObjKeys = new JSONObject(respMap.get("keys"));
                    Iterator<?> jsonKeys = jObjKeys.keys();
                    Map<String, String> keysMap = new HashMap<>();
                    while ( jsonKeys.hasNext() ) {
                        String key = (String)jsonKeys.next();
                        keysMap.put(key, jObjKeys.getString(key));
                    }
                    paypalkeys = new PayPalKeys();
                    paypalkeys.setClientId(keysMap.get("client_id"));
                    paypalkeys.setSecretId(keysMap.get("secret_id"));
                    // Overwrites anything the user may already have typed into these fields before
                    // the response arrived.
                    _client_id.setText(paypalkeys.getClientId());
                    _secret_id.setText(paypalkeys.getSecretId());
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            // Adding parameters to the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        strReq.setTag(this);
        queue.add(strReq);
    }

    /**
     * Same request and parsing pattern as loadPaypalKeys, but against the paymentez endpoint and
     * with four values: client_app, server_app, client_key and server_key.
     */
    private void loadPaymentezKeys() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"business/paymentez/keys";
        // request POST
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> respMap = new HashMap<>();
                while ( keys.hasNext() ) {
                    String key = (String)keys.next();
                    respMap.put(key, jObj.getString(key));
                }
                if ("OK".equals(respMap.get("status"))) {
                    JSONObject jObjKeys = new JSONObject(respMap.get("keys"));
                    Iterator<?> jsonKeys = jObjKeys.keys();
                    Map<String, String> keysMap = new HashMap<>();
                    while ( jsonKeys.hasNext() ) {
                        String key = (String)jsonKeys.next();
                        keysMap.put(key, jObjKeys.getString(key));
                    }
                    // A fresh Paymentez replaces any earlier instance, and the four fields are
                    // overwritten with the server's values.
                    paymentez = new Paymentez();
                    paymentez.setClientApp(keysMap.get("client_app"));
                    paymentez.setServerApp(keysMap.get("server_app"));
                    paymentez.setClientKey(keysMap.get("client_key"));
                    paymentez.setServerKey(keysMap.get("server_key"));
                    _clientAppText.setText(paymentez.getClientApp());
                    _clientKeyText.setText(paymentez.getClientKey());
                    _serverAppText.setText(paymentez.getServerApp());
                    _serverKeyText.setText(paymentez.getServerKey());
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            // Adding parameters to the request
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        strReq.setTag(this);
        queue.add(strReq);
    }

    /**
     * Creates a new modal dialog on every call and stores it in progressDialog so the response
     * handlers can dismiss it; neither back nor an outside touch can close it. If getWindow
     * returns null, the caught exception skips showing the dialog, but progressDialog still points
     * at that unshown dialog.
     */
    public void showProgress(String title) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(title);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored) {}
    }

    /**
     * Checks only the form whose radio button is checked, stopping at the first bad field so that
     * one error and one focus are shown per form. With neither radio checked it returns true. On
     * success it writes the trimmed values into paymentez or paypalkeys, creating them if null,
     * and updateBusiness later sends those objects.
     */
    public boolean validate() {
        boolean valid = true;
        if (_paymentez_rb.isChecked()) {
            String clientApp = _clientAppText.getText().toString().trim();
            String clientKey = _clientKeyText.getText().toString().trim();
            String serverApp = _serverAppText.getText().toString().trim();
            String serverKey = _serverKeyText.getText().toString().trim();

            if (clientApp.isEmpty()) {
                _clientAppText.setError(getResources().getString(R.string.error_field_required));
                _clientAppText.requestFocus();
                valid = false;
            } else if (clientKey.isEmpty()) {
                _clientKeyText.setError(getResources().getString(R.string.error_field_required));
                _clientKeyText.requestFocus();
                valid = false;
            } else if (clientKey.length() != 30) {
                _clientKeyText.setError(getResources().getString(R.string.error_key_not_valid));
                _clientKeyText.requestFocus();
                valid = false;
            } else if (serverApp.isEmpty()) {
                _serverAppText.setError(getResources().getString(R.string.error_field_required));
                _serverAppText.requestFocus();
                valid = false;
            } else if (serverKey.isEmpty()) {
                _serverKeyText.setError(getResources().getString(R.string.error_field_required));
                _serverKeyText.requestFocus();
                valid = false;
            } else if (serverKey.length() != 30) {
                _serverKeyText.setError(getResources().getString(R.string.error_key_not_valid));
                _serverKeyText.requestFocus();
                valid = false;
            } else {
                if (paymentez == null) paymentez = new Paymentez();
                paymentez.setClientApp(clientApp);
                paymentez.setClientKey(clientKey);
                paymentez.setServerApp(serverApp);
                paymentez.setServerKey(serverKey);
            }
        }
        if (_paypal_rb.isChecked()) {
            String client_id = _client_id.getText().toString().trim();
            String secret_id = _secret_id.getText().toString().trim();
            // Only the PayPal fields have their earlier errors cleared at the start of each check.
            _client_id.setError(null);
            _secret_id.setError(null);
            if (client_id.isEmpty()) {
                _client_id.setError(getResources().getString(R.string.error_field_required));
                _client_id.requestFocus();
                valid = false;
            } else if (client_id.length() != 80) {
                _client_id.setError(getResources().getString(R.string.error_key_not_valid));
                _client_id.requestFocus();
                valid = false;
            } else if (secret_id.isEmpty()) {
                _secret_id.setError(getResources().getString(R.string.error_field_required));
                _secret_id.requestFocus();
                valid = false;
            } else if (secret_id.length() != 80) {
                _secret_id.setError(getResources().getString(R.string.error_key_not_valid));
                _secret_id.requestFocus();
                valid = false;
            } else {
                if (paypalkeys == null) paypalkeys = new PayPalKeys();
                paypalkeys.setClientId(client_id);
                paypalkeys.setSecretId(secret_id);
            }
        }
        return valid;
    }

    /**
     * Validates again so it can be called on its own. It then saves takes_cc into myBiz before
     * sending and disables the button until one of the response listeners enables it again.
     */
    public void updateBusiness() {
        if (!this.validate()) {
            _update_btn.setEnabled(true);
            return;
        }
        // Stored before the request so that getParams reads the new value; it is not rolled back
        // if the request fails.
        unomas.myBiz.setTakesCc(_takesCcText.isChecked());
        _update_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.updating));
        String url = host+"business/update/cc";
        // Get a RequestQueue
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // request POST
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, response -> {
            // The dialog is dismissed and the button enabled first, so both OK and failing
            // responses leave the screen usable.
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<?> keys = jObj.keys();
                Map<String, String> respMap = new HashMap<>();
                while ( keys.hasNext() ) {
                    String key = (String)keys.next();
                    respMap.put(key, jObj.getString(key));
                }
                // serviceCc changes only on status OK, and the checked radio button decides which
                // of the two values is stored.
                if ("OK".equals(respMap.get("status"))) {
                    if (_paymentez_rb.isChecked()) unomas.myBiz.setServiceCc("PAYMENTEZ");
                    else if (_paypal_rb.isChecked()) unomas.myBiz.setServiceCc("PAYPAL");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    // Refreshes the other screens that UNOMAS holds, when they exist, before this
                    // one closes.
                    if (unomas.businessActivity != null) unomas.businessActivity.fillList();
                    if (unomas.bizFragment != null) unomas.bizFragment.loadBusinesses();
                    finish();
                } else {
                    // Any other status shows the server's error text as it is.
                    Toast.makeText(getApplicationContext(), respMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Adding parameters to the request
            @Override
            protected Map<String, String> getParams() {
                // Runs when the request body is built, so it reads the radio state and the key
                // objects at send time. Both key sets are included whenever their objects exist,
                // even for the service that is not selected; the paymentez and paypal flags tell
                // which one is chosen. Example: paypal checked with both sets loaded sends
                // paypal=1, paymentez=0 and all six key values.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("takes_cc", unomas.myBiz.getTakesCc() ? "1" : "0");
                params.put("paymentez", _paymentez_rb.isChecked() ? "1" : "0");
                params.put("paypal", _paypal_rb.isChecked() ? "1" : "0");
                if (paypalkeys != null) {
                    params.put("client_id", paypalkeys.getClientId());
                    params.put("secret_id", paypalkeys.getSecretId());
                }
                if (paymentez != null) {
                    params.put("client_app", paymentez.getClientApp());
                    params.put("client_key", paymentez.getClientKey());
                    params.put("server_app", paymentez.getServerApp());
                    params.put("server_key", paymentez.getServerKey());
                }
                // Only the parameter names are logged; the values hold tokens and keys
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        strReq.setTag(this);
        queue.add(strReq);
    }
}

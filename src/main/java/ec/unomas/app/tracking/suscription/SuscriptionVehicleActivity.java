/*
 * Shows the tracking subscription of the vehicle held in the shared application object, and lets
 * the user renew or suspend it. onCreate schedules a wallet balance request, loads payment gateway
 * keys and fetches the subscription, and these run independently. The subscription response fills
 * the status label, expiry text and detail list, sets the amount `_value` that every payment path
 * charges, and attaches the renew button's click handler. Renewal branches on the subscription's
 * payment method: a bank deposit with a voucher photo upload, a stored or new credit card, or a
 * wallet payment confirmed by password. Suspension is a two-step exchange: request a code, then
 * send it back.
 */
package ec.unomas.app.tracking.suscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.paymentez.android.model.Card;
import com.paymentez.android.view.CardMultilineWidget;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Paymentez;
import ec.unomas.app.models.Suscription;
import ec.unomas.app.models.TarjetaCredito;
import ec.unomas.app.models.User;
import ec.unomas.app.tracking.bills.BillsTrackingActivity;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that works on `unomas.currentCar`. Its shared fields (`currentSuscription`, `_value`,
 * `saldo`, `paymentez`) are filled by asynchronous responses, so the dialogs that read them depend
 * on those responses having already arrived.
 */
public class SuscriptionVehicleActivity extends AppCompatActivity {
    /**
     * Application object shared across screens. It supplies `currentCar`, whose id and state drive
     * most requests. This activity registers itself in it so that other code can reach the live
     * instance.
     */
    private UNOMAS unomas;
    /**
     * Session storage used for the auth token in onCreate and for the language suffix of the terms
     * slug.
     */
    SessionManager session;

    /**
     * Detail list that fillList fills with one label/value row per subscription field.
     */
    private ListView list_data;

    /**
     * Stays null until the keys request returns status "OK". showRenovarBox checks it before any
     * credit card flow starts.
     */
    private Paymentez paymentez = null;
    /**
     * Null until loadSuscription succeeds. fillList and showRenovarBox dereference it, and the
     * renew click handler that calls showRenovarBox is only attached inside fillList.
     */
    private Suscription currentSuscription = null;
    /**
     * Wallet password dialog. It is kept so that sendMoney can close it on success, because the
     * dialog is built with autoDismiss(false) and would otherwise stay open.
     */
    private MaterialDialog confirmTransactionDialog;
    /**
     * Replaced by each showProgress call. Each response and error handler dismisses whichever
     * dialog is stored here at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Adapter for the bank account list. It is rebuilt each time the banks response arrives.
     */
    private BankAccountsListAdapter adapterBank;

    /**
     * `host` is the API base URL that every endpoint path is appended to. `s3` is the base for
     * bank logo images.
     */
    private String host, s3;
    private TextView _estado;
    private TextView _expire;
    private Button _renovar_btn;
    /**
     * Created in onCreate on the UI thread. It runs `loadAmount` after a delay, both at startup
     * and after a wallet payment.
     */
    private Handler handler;

    /**
     * Wallet balance in USD. It stays 0.00 until `loadAmount` gets an "OK" response, and
     * showMakePaymentBox compares it against `_value`.
     */
    private Double saldo = 0.00;
    /**
     * Amount charged for one renewal, computed in fillList. It is sent raw as "amount" and shown
     * formatted in every payment dialog.
     */
    private Double _value = 0.00;

    /**
     * Sent as `biz_id` and used in the keys URL. The card list, card removal and key lookup all
     * use this same value.
     */
    private String unomas_biz_id = "2";

    /**
     * Only the auth token is set on this object. Every request body reads it as "token".
     */
    private User usuario = new User();

    /**
     * Fetches the wallet balance. It is a Runnable so the handler can run it with a delay and run
     * it again after a wallet payment.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            final String endpoint = host + "wallet/amount";
            Log.e("URL", endpoint);

            RequestQueue requestQueue = HelperUtil.getRequestQueue(SuscriptionVehicleActivity.this);
            // On a network error the handler does nothing, so `saldo` keeps its previous value,
            // which is 0.00 on the first run.
            StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                    response -> {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Every response in this class is flattened into a String map via
                            // getString, so nested objects and arrays come back as their JSON text
                            // and are parsed again where needed. A missing "status" key is handled
                            // as a failure.
                            Iterator<String> keys = json.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                map.put(k, json.getString(k));
                            }
                            // Comparing from the literal side means a missing status gives null
                            // and takes the else branch instead of throwing.
                            if ("OK".equals(map.get("status"))) {
                                // The "usd" string replaces the balance. For example, "25.5" sets
                                // `saldo` to 25.5, which then gates the wallet payment dialog.
                                saldo = Double.parseDouble(map.get("usd"));
                            } else {
                                Toast.makeText(getApplicationContext(), map.get("error"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    },
                    error -> {
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // The "type" value "user" is sent with the token so the wallet amount is asked
                    // for this user account.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "user");
                    return params;
                }
            };
            // Volley's DefaultRetryPolicy takes (initial timeout ms, max retries, backoff
            // multiplier). With zero retries, Volley sends each request only once. Every request
            // in this class uses the same policy.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0f));
            requestQueue.add(postRequest);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suscription_vehicle);
        // The cast assumes the manifest's application class is UNOMAS. The registration on the
        // next line is undone in onDestroy.
        unomas = (UNOMAS) getApplication();
        unomas.suscriptionVehicleActivity = this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied from the session. Every later request sends it as "token".
        usuario.setAuthToken(user.get("auth_token"));

        list_data = (ListView) findViewById(R.id.list_data);
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        _estado = findViewById(R.id.estado);
        _expire = findViewById(R.id.expire);

        _renovar_btn = findViewById(R.id.renovar_btn);
        // Hidden by default and shown at once for a suspended car. fillList may also show it
        // later, based on remaining days.
        _renovar_btn.setVisibility(View.GONE);
        if (unomas.currentCar.getEstado().equals("SUSPENDIDO")) {
            _renovar_btn.setVisibility(View.VISIBLE);
        }

        handler = new Handler();
        // A 100 ms delay posts the balance request after onCreate finishes. The subscription and
        // keys requests below are queued right away and can complete in any order.
        handler.postDelayed(loadAmount, 100);

        // The keys must arrive before a credit card renewal can start. If they don't,
        // showRenovarBox shows a toast instead.
        loadPaymentezKeys(unomas_biz_id);
        loadSuscription();
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only if it still points to this instance, so a newer instance
        // that registered itself is not cleared by an older one being destroyed.
        if (unomas.suscriptionVehicleActivity == this) unomas.suscriptionVehicleActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tracking, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the suspend action when the car is already suspended. The state is read from the
        // shared car, which suspendSuscription updates.
        MenuItem item = menu.findItem(R.id.action_suspend);
        if (unomas.currentCar.getEstado().equals("SUSPENDIDO"))
            item.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen and consumes the event. The other actions open a screen or dialog
        // and then fall through to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_edit) {
            startActivity(new Intent(getApplicationContext(), EditSuscriptionVehicleActivity.class));
        } else if (id == R.id.action_bills) {
            startActivity(new Intent(getApplicationContext(), BillsTrackingActivity.class));
        } else if (id == R.id.action_suspend) {
            showSuspendVehicleDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the gateway's client app id and key for the given business, then configures the
     * Paymentez SDK with them. A non-"OK" status leaves `paymentez` null without any message.
     */
    private void loadPaymentezKeys(String biz_id) {
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        final String endpoint = host + "business/" + biz_id + "/keys";
        Log.e("URL", endpoint);

        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // Because of the flattening, "keys" arrives as JSON text and is parsed
                            // again into its own string map.
                            json = new JSONObject(map.get("keys"));
                            keys = json.keys();
                            Map<String, String> keys_map = new HashMap<>();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                keys_map.put(k, json.getString(k));
                            }
                            paymentez = new Paymentez();
                            paymentez.setClientApp(keys_map.get("client_app"));
                            paymentez.setClientKey(keys_map.get("client_key"));

                            // A static call on the SDK class, so the keys apply to later SDK calls
                            // such as getSessionId in the payment dialogs.
                            com.paymentez.android.Paymentez.setEnvironment(true,
                                    paymentez.getClientApp(),
                                    paymentez.getClientKey());
                        }
                    } catch (JSONException err) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Fetches the current car's subscription, maps it into `currentSuscription`, and calls
     * fillList to render it. On failure it only shows a toast, and `currentSuscription` stays
     * null.
     */
    public void loadSuscription() {
        final String endpoint = host + "tracking/subscription";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // "subscription" is nested JSON text, so it is parsed again into a
                            // flat map of its fields.
                            json = new JSONObject(map.get("subscription"));
                            keys = json.keys();
                            Map<String, String> suscripcion = new HashMap<>();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                suscripcion.put(k, json.getString(k));
                            }
                            currentSuscription = new Suscription();
                            currentSuscription.setAccount(suscripcion.get("name"));
                            currentSuscription.setType(suscripcion.get("type"));
                            // The display name comes from a local string resource, not from the
                            // response.
                            currentSuscription.setName(getResources().getString(R.string.tracking_service));
                            // "price" and "days" are parsed as numbers. "days" can be zero or
                            // negative, and fillList turns that into the expired or expires-today
                            // text.
                            currentSuscription.setPrice(Double.parseDouble(suscripcion.get("price")));
                            currentSuscription.setEstado(suscripcion.get("estado"));
                            currentSuscription.setPaymentMethod(suscripcion.get("payment_method"));
                            currentSuscription.setPayment(suscripcion.get("payment"));
                            currentSuscription.setPaymentEach(suscripcion.get("payment_each"));
                            currentSuscription.setActivatedAt(suscripcion.get("activated_at"));
                            currentSuscription.setSuspendedAt(suscripcion.get("suspended_at"));
                            currentSuscription.setExpire(suscripcion.get("expire"));
                            currentSuscription.setDays(Integer.parseInt(suscripcion.get("days")));

                            fillList();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * After a payment: the subscription shows as active, with the remaining days the server
     * returns (a positive count is assumed, since only the "expire_at" wording is used), and the
     * renew button is hidden.
     */
    private void showPaid(String days) {
        _estado.setText(getResources().getString(R.string.activated));
        _estado.setBackground(getResources().getDrawable(R.drawable.label_success));
        _expire.setText(getResources().getString(R.string.expire_at) + " " +
                Integer.parseInt(days) + " " + getResources().getString(R.string.days));
        _renovar_btn.setVisibility(View.GONE);
    }

    /**
     * Renders `currentSuscription` into the status label, expiry text, renew button and detail
     * list, and computes `_value`. It must run before any renew dialog, since all of them read
     * `_value`.
     */
    public void fillList() {
        if (currentSuscription.getEstado().equals("SUSPENDIDO")) {
            _estado.setText(getResources().getString(R.string.suspended));
            _estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
        } else if (currentSuscription.getEstado().equals("ACTIVADO")) {
            _estado.setText(getResources().getString(R.string.activated));
            _estado.setBackground(getResources().getDrawable(R.drawable.label_success));
        } else if (currentSuscription.getEstado().equals("NUEVO")) {
            _estado.setText(getResources().getString(R.string.nuevo));
            _estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
        } else {
            // Any state other than the three known ones is shown as the raw server string on the
            // primary label.
            _estado.setText(currentSuscription.getEstado());
            _estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
        }

        // The absolute value is displayed and the sign only picks the wording. For example, days =
        // -4 gives "expired_at 4 days", 0 gives expire_today, and 12 gives "expire_at 12 days".
        int days = Math.abs(currentSuscription.getDays());
        String days_str = "";
        if (currentSuscription.getDays() == 0) {
            days_str = getResources().getString(R.string.expire_today);
        } else if (currentSuscription.getDays() < 0) {
            days_str = getResources().getString(R.string.expired_at) + " " +
                    days + " " + getResources().getString(R.string.days);
        } else {
            days_str = getResources().getString(R.string.expire_at) + " " +
                    days + " " + getResources().getString(R.string.days);
        }
        // Shows renew when six or fewer days remain, expired ones included. For example, days 6, 0
        // or -4 show it and days 7 leaves it as onCreate set it. This code never hides the button.
        if (currentSuscription.getDays() <= 6) {
            _renovar_btn.setVisibility(View.VISIBLE);
        }
        _expire.setText(days_str);
        // The only place the renew handler is attached, so before the subscription loads, tapping
        // a button made visible in onCreate does nothing.
        _renovar_btn.setOnClickListener(v -> showRenovarBox());

        // MENSUAL multiplies price by the cycle count. Any other payment value also multiplies by
        // 12. For example, price 10.0 with payment_each "3" gives 30.0 for MENSUAL and 360.0
        // otherwise.
        if (currentSuscription.getPayment().equals("MENSUAL")) {
            _value = currentSuscription.getPrice() * Integer.parseInt(
                    currentSuscription.getPaymentEach());
        } else {
            _value = currentSuscription.getPrice() * Integer.parseInt(
                    currentSuscription.getPaymentEach()) * 12;
        }

        // Each row pairs a subscription value with a label string, and the order added here is the
        // order shown.
        ArrayList<Info> infos = new ArrayList<>();
        infos.add(new Info(currentSuscription.getAccount(), getResources().getString(R.string.account_oneplus)));
        infos.add(new Info(currentSuscription.getType(), getResources().getString(R.string.plan)));
        infos.add(new Info(currentSuscription.getName(), getResources().getString(R.string.service_type)));
        infos.add(new Info(currentSuscription.getPaymentMethod(), getResources().getString(R.string.payment_method)));
        infos.add(new Info(currentSuscription.getPayment(), getResources().getString(R.string.payment)));
        infos.add(new Info(currentSuscription.getPaymentEach(), getResources().getString(R.string.payment_cicle)));
        // "%,.2f" uses the default locale with grouping and two decimals. For example, 1234.5
        // shows as "$ 1,234.50 USD" in an English locale.
        infos.add(new Info("$ " + String.format("%,.2f", _value) + " USD",
                getResources().getString(R.string.tarifa)));
        infos.add(new Info(currentSuscription.getActivatedAt(), getResources().getString(R.string.activation_date)));
        infos.add(new Info(currentSuscription.getSuspendedAt(), getResources().getString(R.string.last_suspention_date)));

        CustomListAdapter adapter = new CustomListAdapter(getApplicationContext(), infos);
        list_data.setAdapter(adapter);
        // This plan type hides both the renew button and the expiry text, whatever the day count
        // set above.
        if (currentSuscription.getType().equals("ETERNUM")) {
            _renovar_btn.setVisibility(View.GONE);
            _expire.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new blocking spinner for each call. It is not cancelable by back or outside touch,
     * so only the request handlers that call dismiss close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // A transparent window background leaves only the styled spinner and message visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * First step of suspension. Confirming requests a code from the server, and cancelling changes
     * nothing.
     */
    public void showSuspendVehicleDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.suspend_suscription)
                .content(R.string.confirm_suspend_suscription)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> sendConfirmationCode())
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Asks the server to issue a suspension confirmation code for the current car. Only an "OK"
     * reply opens the code entry dialog.
     */
    private void sendConfirmationCode() {
        showProgress(getResources().getString(R.string.sending));

        final String endpoint = host + "tracking/subscription/suspend/confirmation";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    // The progress dialog is dismissed before parsing, so it closes even when the
                    // body is not valid JSON.
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            showInputConfirmationCode();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Second step of suspension. The numeric input is passed unchanged to suspendSuscription as
     * the "code" parameter.
     */
    private void showInputConfirmationCode() {
        new MaterialDialog.Builder(this)
                .title(R.string.confirmation_code)
                .content(R.string.input_suspencion_code)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.code, R.string.empty, (dialog, input) -> {
                    suspendSuscription(input.toString());
                }).show();
    }

    /**
     * Sends the entered code. On "OK" it marks the shared car as suspended and closes the screen,
     * so the menu and renew button reflect the new state when the car is shown again.
     */
    private void suspendSuscription(String code) {
        showProgress(getResources().getString(R.string.sending));

        final String endpoint = host + "tracking/subscription/suspend";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // The state is written to the shared car object that onCreate and
                            // onPrepareOptionsMenu read, not to `currentSuscription`.
                            unomas.currentCar.setEstado("SUSPENDIDO");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.suscription_suspended),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("code", code);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Picks the renewal flow by exact payment method string. Any other value makes the renew
     * button do nothing.
     */
    private void showRenovarBox() {
        if (currentSuscription.getPaymentMethod().equals("Banco")) {
            showBankAccountsBox();
        } else if (currentSuscription.getPaymentMethod().equals("Tarjeta de Crédito")) {
            // The card flows need the gateway keys from loadPaymentezKeys. Without them the user
            // only gets a toast.
            if (paymentez == null) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.no_business_keys_found),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                listStoredCreditCards();
            }
        } else if (currentSuscription.getPaymentMethod().equals("Wallet")) {
            showMakePaymentBox();
        }
    }

    /**
     * Opens the wallet password dialog only when the loaded balance covers `_value`. For example,
     * `saldo` 25.0 against `_value` 30.0 shows no_fund_to_send. Before the balance response
     * arrives, `saldo` is 0.00.
     */
    private void showMakePaymentBox() {
        if (saldo >= _value) {
            // autoDismiss(false) keeps the dialog open after a rejected password, so the user can
            // retry. sendMoney closes it only on success.
            confirmTransactionDialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.confirm_transaction_by) +
                            " $ " + String.format("%,.2f", _value) + " USD")
                    .content(R.string.input_password)
                    .autoDismiss(false)
                    .positiveText(R.string.confirm)
                    .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_CLASS_TEXT)
                    .input(R.string.prompt_password, R.string.empty,
                            (dialog, input) -> {
                                // The empty check runs on the trimmed value that is sent, so
                                // input made only of spaces is refused here.
                                if (!input.toString().trim().isEmpty()) {
                                    sendMoney(input.toString().trim());
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.input_password),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Charges `_value` to the wallet for the current car, using the password as confirmation. On
     * success it refreshes the balance, closes the password dialog and shows the paid state.
     */
    private void sendMoney(String password) {
        showProgress(getResources().getString(R.string.sending));

        final String endpoint = host + "wallet/pay/tracking";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // Reloads the balance one second later, so `saldo` reflects the
                            // deduction before any further wallet renewal.
                            handler.postDelayed(loadAmount, 1000);
                            confirmTransactionDialog.dismiss();
                            showPaid(map.get("days"));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                // The raw double is sent, not the display format. For example, 30.0 is sent as
                // "30.0".
                params.put("amount", String.valueOf(_value));
                params.put("password", password);
                return params;
            }
        };
        // With zero retries, a wallet charge is posted only once, even if the response is slow or
        // lost.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Shows the bank accounts to deposit into for `_value`. The dialog opens at once and its list
     * fills when the banks response arrives. The positive button moves on to uploading a voucher
     * photo.
     */
    private void showBankAccountsBox() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.desposito_transferencia_por) +
                        " $ " + String.format("%,.2f", _value) + " USD")
                .customView(R.layout.content_bank_accounts, true)
                .positiveText(R.string.send_baucher)
                .onPositive((dialog1, which) -> showAddFotoDialog())
                .negativeText(R.string.close)
                .build();

        // The ListView is looked up from the built dialog before the request, so the response
        // handler can attach the adapter to it later.
        final ListView list_bank_accounts = (ListView) dialog.findViewById(R.id.list_bank_accounts);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        final String endpoint = host + "wallet/banks";
        Log.e("URL", endpoint);

        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            final ArrayList<BankAccount> bankAccounts = new ArrayList<>();

                            // "banks" is JSON text for an array. Each element has a nested "bank"
                            // object that is flattened separately for the id, code, name and
                            // image.
                            JSONArray array = new JSONArray(map.get("banks"));
                            for (int i = 0; i < array.length(); i++) {
                                json = array.getJSONObject(i);
                                keys = json.keys();
                                Map<String, String> bank_map = new HashMap<>();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    bank_map.put(k, json.getString(k));
                                }
                                BankAccount bankAccount = new BankAccount();
                                bankAccount.setId(bank_map.get("id"));

                                Bank bank = new Bank();
                                json = new JSONObject(bank_map.get("bank"));
                                keys = json.keys();
                                Map<String, String> bank_data = new HashMap<>();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    bank_data.put(k, json.getString(k));
                                }
                                bank.setId(bank_data.get("id"));
                                bank.setCode(bank_data.get("code"));
                                bank.setName(bank_data.get("name"));
                                bank.setImage(bank_data.get("image"));
                                bankAccount.setBank(bank);

                                bankAccount.setAccount(bank_map.get("account"));
                                bankAccount.setType(bank_map.get("type"));
                                bankAccount.setBeneficiario(bank_map.get("beneficiario"));
                                bankAccount.setIdentification(bank_map.get("identification"));
                                bankAccounts.add(bankAccount);
                            }

                            // Replaces the adapter on every response. An empty array gives an
                            // empty list with no message.
                            adapterBank = new BankAccountsListAdapter(getApplicationContext(), bankAccounts);
                            list_bank_accounts.setAdapter(adapterBank);
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);

        // Shown before the request completes, so a failed request leaves the dialog open with an
        // empty list beside the error toast.
        dialog.show();
    }

    /**
     * Lets the user pick the voucher photo from the camera or the gallery. Both paths close this
     * chooser first and then pass the picked image URI to uploadBaucher.
     */
    public void showAddFotoDialog() {
        final MaterialDialog addFotoDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) addFotoDialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            // The chooser is dismissed before the picker starts, so it doesn't stay behind the
            // picker or crop screen.
            addFotoDialog.dismiss();
            // picker mode 1: camera
            new PickerBuilder(SuscriptionVehicleActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> {
                        // Invoked when the picker delivers the image. The upload is the only thing
                        // done with it.
                        uploadBaucher(imageUri);
                    })
                    .setImageName("voucher")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = (ImageButton) addFotoDialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            addFotoDialog.dismiss();
            // picker mode 0: gallery
            new PickerBuilder(SuscriptionVehicleActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> {
                        uploadBaucher(imageUri);
                    })
                    .setImageName("voucher")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        addFotoDialog.show();
    }

    /**
     * Uploads the voucher image for the current car, marked with the reason SUSCRIPCION. The
     * server reply only produces a toast, and no subscription state changes here.
     */
    public void uploadBaucher(final Uri baucherUri) {
        showProgress(getResources().getString(R.string.enviando_baucher));

        String endpoint = host + "uploads/voucher";

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.vaucher_enviado),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The path lookup and image encoding run inside getParams, so they happen when
                // Volley builds the request body, not when the request is queued.
                String imagePath = FilePath.getPath(SuscriptionVehicleActivity.this, baucherUri);
                File image = new File(imagePath);
                Uri filename = Uri.fromFile(image);

                params.put("token", usuario.getAuthToken());
                params.put("type", "car");
                params.put("vehicle_id", unomas.currentCar.getId());
                // The image is sent as a string form parameter, as produced by
                // Utils.getStringImage, together with the file's name.
                params.put("image", Utils.getStringImage(filename));
                params.put("filename", image.getName());
                params.put("motivo", "SUSCRIPCION");

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Lists the user's stored cards for this business. If there are any, it shows the picker. If
     * the list is empty or the status is not "OK", it opens the new-card form.
     */
    private void listStoredCreditCards() {
        showProgress(getResources().getString(R.string.wait));
        final String endpoint = host + "credit_cards/list";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            JSONArray array = new JSONArray(map.get("credit_cards"));
                            // Replaced on each call. showCreditCards hands this same list to its
                            // adapter, and removeCard removes from it.
                            tarjetas = new ArrayList<>();
                            try {
                                for (int i = 0; i < array.length(); i++) {
                                    json = array.getJSONObject(i);
                                    keys = json.keys();
                                    Map<String, String> credit_card_map = new HashMap<>();
                                    while (keys.hasNext()) {
                                        String k = keys.next();
                                        credit_card_map.put(k, json.getString(k));
                                    }
                                    TarjetaCredito tarjeta = new TarjetaCredito();
                                    tarjeta.setBin(credit_card_map.get("bin"));
                                    tarjeta.setStatus(credit_card_map.get("status"));
                                    tarjeta.setToken(credit_card_map.get("token"));
                                    tarjeta.setHolderName(credit_card_map.get("holder_name"));
                                    tarjeta.setExpiryYear(credit_card_map.get("expiry_year"));
                                    tarjeta.setExpiryMonth(credit_card_map.get("expiry_month"));
                                    tarjeta.setTransactionReference(credit_card_map.get("transaction_reference"));
                                    tarjeta.setType(credit_card_map.get("type"));
                                    tarjeta.setNumber(credit_card_map.get("number"));
                                    tarjetas.add(tarjeta);
                                }
                                // An empty array falls through to the new-card form.
                                if (tarjetas.size() > 0) {
                                    showCreditCards();
                                } else {
                                    showCreditCardPayment();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any non-"OK" status is treated as having no stored cards, not as an
                            // error.
                            showCreditCardPayment();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas_biz_id);

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Shared by the new-card form and the stored-card confirmation. Whichever was built last is
     * the one the payment success handlers dismiss.
     */
    private MaterialDialog credit_card_dialog;

    /**
     * New-card payment form. autoDismiss(false) keeps it open on validation errors and during the
     * request. It closes only through the close button or a successful payWithCreditCard.
     */
    private void showCreditCardPayment() {
        credit_card_dialog = new MaterialDialog.Builder(this)
                .title(R.string.pay_with_credit_card)
                .customView(R.layout.content_credit_card2, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .positiveText(R.string.pagar)
                .onPositive((dialog, which) -> {
                    // The terms checkbox must be ticked before the card data is read at all.
                    CheckBox agree = (CheckBox) dialog.findViewById(R.id.agree);
                    if (agree.isChecked()) {
                        CardMultilineWidget mCardMultilineWidget = (CardMultilineWidget)
                                dialog.findViewById(R.id.card_multiline_widget);
                        // A null card, as well as one that fails validateCard, shows the same
                        // invalid_card_data toast.
                        Card card = mCardMultilineWidget.getCard();
                        if (card == null) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.invalid_card_data),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (card.validateCard()) {
                                // The SDK session id is sent with the payment. Both card paths
                                // fetch it just before calling the server.
                                String session_id = com.paymentez.android.Paymentez.getSessionId(SuscriptionVehicleActivity.this);
                                payWithCreditCard(session_id, card);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.invalid_card_data),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.should_agree),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        // The terms link opens a dialog fragment whose slug adds the session language. For
        // example, if getLang returns "en", the slug is "car_payments_en".
        TextView terms_and_conditions = (TextView) credit_card_dialog.findViewById(R.id.terms_and_conditions);
        terms_and_conditions.setOnClickListener(v -> {
            TermsFragment terms_dialog = new TermsFragment();
            Bundle args = new Bundle();
            args.putString("slug", "car_payments_" + session.getLang());
            terms_dialog.setArguments(args);
            terms_dialog.show(getSupportFragmentManager(), "payment_conditions");
        });

        TextView amount = (TextView) credit_card_dialog.findViewById(R.id.amount);
        amount.setText("$ " + String.format("%,.2f", _value) + " USD");

        credit_card_dialog.show();
    }

    /**
     * Pays `_value` with a newly entered card through the same endpoint the stored-card path uses.
     * This path sends the full card fields and an empty card_token.
     */
    private void payWithCreditCard(String session_id, final Card card) {
        showProgress(getResources().getString(R.string.pagando));

        final String endpoint = host + "tracking/suscription/credit_card";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // Closes the dialog now held in the shared field. The wallet dialog is
                            // closed too if it was ever built.
                            credit_card_dialog.dismiss();
                            if (confirmTransactionDialog != null) {
                                confirmTransactionDialog.dismiss();
                            }
                            showPaid(map.get("days"));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagado),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("session_id", session_id);
                // The holder name is upper-cased before sending, and the expiry numbers are sent
                // as strings.
                params.put("holder_name", card.getHolderName().toUpperCase());
                params.put("card_number", card.getNumber());
                params.put("year", String.valueOf(card.getExpiryYear()));
                params.put("month", String.valueOf(card.getExpiryMonth()));
                params.put("cvc", card.getCVC());
                params.put("type", card.getType());
                params.put("card_auth", card.getCard_auth());
                params.put("card_token", "");
                params.put("amount", String.valueOf(_value));

                return params;
            }
        };
        // A card charge is posted once, with no automatic resend.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Stored-card picker dialog and its data. showConfirmPayment dismisses the picker, and the
     * adapter shares the `tarjetas` list so that removals show up.
     */
    private MaterialDialog old_credit_card_dialog;
    private ArrayList<TarjetaCredito> tarjetas;
    private CreditCardListAdapter creditCardAdapter;

    /**
     * Shows the stored cards. Tapping a row confirms payment with it, and a long press offers
     * removal. The positive button closes the picker and opens the new-card form.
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
     * Closes the card picker and builds a confirmation for one stored card. It reuses
     * `credit_card_dialog`, so the payment handler dismisses this dialog on success.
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
                    CheckBox agree = (CheckBox) dialog.findViewById(R.id.agree);
                    if (agree.isChecked()) {
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        // The password is trimmed before the empty check and before sending. For
                        // example, "  abc " is sent as "abc", and spaces alone mark the field as
                        // required.
                        String mPassword = password.getText().toString().trim();
                        if (mPassword.isEmpty()) {
                            password.setError(getResources().getString(R.string.error_field_required));
                        } else {
                            String session_id = com.paymentez.android.Paymentez.getSessionId(SuscriptionVehicleActivity.this);
                            payWithOldCreditCard(session_id, mPassword, tarjeta);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.should_agree),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .build();

        TextView terms_and_conditions = (TextView) credit_card_dialog.findViewById(R.id.terms_and_conditions);
        terms_and_conditions.setOnClickListener(v -> {
            TermsFragment terms_dialog = new TermsFragment();
            Bundle args = new Bundle();
            args.putString("slug", "car_payments_" + session.getLang());
            terms_dialog.setArguments(args);
            terms_dialog.show(getSupportFragmentManager(), "payment_conditions");
        });

        TextView amount = (TextView) credit_card_dialog.findViewById(R.id.amount);
        amount.setText("$ " + String.format("%,.2f", _value) + " USD");

        ImageView image = (ImageView) credit_card_dialog.findViewById(R.id.image);
        // Maps the card type code to a brand image. An unknown code keeps the generic card image.
        int img = R.mipmap.card;
        if (tarjeta.getType().equals("vi")) {
            img = R.mipmap.visa;
        } else if (tarjeta.getType().equals("ax")) {
            img = R.mipmap.amex;
        } else if (tarjeta.getType().equals("di")) {
            img = R.mipmap.diners;
        } else if (tarjeta.getType().equals("dc")) {
            img = R.mipmap.discover;
        } else if (tarjeta.getType().equals("mc")) {
            img = R.mipmap.mastercard;
        }

        Picasso.get()
                .load(img)
                .placeholder(R.drawable.baseline_credit_card_black_48)
                .error(R.drawable.baseline_credit_card_black_48)
                .into(image);

        TextView number = (TextView) credit_card_dialog.findViewById(R.id.number);
        // The masked number is built by concatenation. For example, bin "411111" and number "1234"
        // show as "411111XXXXXX1234".
        number.setText(tarjeta.getBin() + "XXXXXX" + tarjeta.getNumber());

        TextView card_holder = (TextView) credit_card_dialog.findViewById(R.id.card_holder);
        card_holder.setText(tarjeta.getHolderName());

        // Months up to 9 get a leading zero. For example, "7" becomes "07".
        String month = tarjeta.getExpiryMonth();
        if (Integer.parseInt(tarjeta.getExpiryMonth()) <= 9) {
            month = "0" + tarjeta.getExpiryMonth();
        }
        // Drops the first two characters of the year, so a four-digit year shows its last two
        // digits after the slash.
        String year = tarjeta.getExpiryYear().substring(2);

        TextView expiring = (TextView) credit_card_dialog.findViewById(R.id.expiring);
        expiring.setText(month + "/" + year);

        credit_card_dialog.show();
    }

    /**
     * Pays `_value` with a stored card, identified by its token and confirmed by the user's
     * password, through the same endpoint as payWithCreditCard.
     */
    private void payWithOldCreditCard(String session_id, String password, final TarjetaCredito tarjeta) {
        showProgress(getResources().getString(R.string.pagando));

        final String endpoint = host + "tracking/suscription/credit_card";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // As on the new-card path, a success here closes the dialog, updates
                            // the status, expiry text and renew button, and shows the toast.
                            credit_card_dialog.dismiss();
                            showPaid(map.get("days"));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagado),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("session_id", session_id);
                params.put("card_token", tarjeta.getToken());
                params.put("password", password);
                params.put("amount", String.valueOf(_value));
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Asks for confirmation before removeCard deletes the chosen stored card on the server.
     */
    private void showConfirmRemoveCardBox(final TarjetaCredito tarjeta) {
        new MaterialDialog.Builder(this)
                .title(R.string.delete_credit_card)
                .content(R.string.confirm_remove_card)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> removeCard(tarjeta))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Deletes the card on the server. On "OK" it removes the card from the shared list and
     * refreshes the picker. The picker stays open even when no cards remain.
     */
    private void removeCard(final TarjetaCredito tarjeta) {
        showProgress(getResources().getString(R.string.deleting));

        final String endpoint = host + "credit_cards/destroy";
        Log.e("URL", endpoint);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpoint,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            map.put(k, json.getString(k));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // `tarjeta` is the object the row's holder took from this same list,
                            // so remove(Object) finds it. notifyDataSetChanged then redraws the
                            // open picker.
                            tarjetas.remove(tarjeta);
                            creditCardAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getApplicationContext(), map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas_biz_id);
                params.put("card_token", tarjeta.getToken());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(postRequest);
    }

    /**
     * Adapter for the subscription detail rows. Each Info item becomes one row showing its name
     * and value.
     */
    private class CustomListAdapter extends BaseAdapter {

        private ArrayList<Info> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Info> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates with a null parent. The ViewHolder is stored in the tag so recycled
                // rows skip the findViewById calls.
                convertView = layoutInflater.inflate(R.layout.list_data, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(listData.get(position).getName());
            holder.valueView.setText(listData.get(position).getValue());

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }

    /**
     * Adapter for the deposit accounts dialog. Each row shows the bank logo, name, account type
     * and number, beneficiary and identification.
     */
    private class BankAccountsListAdapter extends BaseAdapter {

        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;

        private BankAccountsListAdapter(Context aContext, ArrayList<BankAccount> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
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

            // The logo URL is `s3` + "/photos/" + the bank's image name. The placeholder also
            // stands in when the load fails.
            Picasso.get()
                    .load(s3 + "/photos/" + listData.get(position).getBank().getImage())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.image);
            holder.name.setText(listData.get(position).getBank().getName());
            String tipo = getResources().getString(R.string.cuenta_ahorros);
            // Only "CORRIENTE" gets the checking-account label. Every other type is shown with the
            // savings label.
            if (listData.get(position).getType().equals("CORRIENTE")) {
                tipo = getResources().getString(R.string.cuenta_corriente);
            }
            holder.account.setText(tipo.toUpperCase() + ": " + listData.get(position).getAccount());
            String beneficiario_str = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario_str.toUpperCase() + ": " + listData.get(position).getBeneficiario());
            holder.identification.setText("ID: " + listData.get(position).getIdentification());

            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * Adapter for the stored-card picker. Rows show brand, masked number, holder and expiry. A tap
     * pays with the card and a long press offers removal.
     */
    private class CreditCardListAdapter extends BaseAdapter {

        private ArrayList<TarjetaCredito> listData;
        private LayoutInflater layoutInflater;

        private CreditCardListAdapter(Context aContext, ArrayList<TarjetaCredito> listData) {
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

            // The bound card is stored in the holder on every bind, so the listeners, which read
            // it through the view tag, act on the card the recycled row shows now.
            holder.card = listData.get(position);

            int img = R.mipmap.card;
            if (listData.get(position).getType().equals("vi")) {
                img = R.mipmap.visa;
            } else if (listData.get(position).getType().equals("ax")) {
                img = R.mipmap.amex;
            } else if (listData.get(position).getType().equals("di")) {
                img = R.mipmap.diners;
            } else if (listData.get(position).getType().equals("dc")) {
                img = R.mipmap.discover;
            } else if (listData.get(position).getType().equals("mc")) {
                img = R.mipmap.mastercard;
            }

            Picasso.get()
                    .load(img)
                    .placeholder(R.drawable.baseline_credit_card_black_48)
                    .error(R.drawable.baseline_credit_card_black_48)
                    .into(holder.image);
            holder.number.setText(listData.get(position).getBin() + "XXXXXX" + listData.get(position).getNumber());
            holder.hard_holder.setText(listData.get(position).getHolderName());
            String month = listData.get(position).getExpiryMonth();
            if (Integer.parseInt(listData.get(position).getExpiryMonth()) <= 9) {
                month = "0" + listData.get(position).getExpiryMonth();
            }
            String year = listData.get(position).getExpiryYear().substring(2);
            holder.expiring.setText(month + "/" + year);

            // Listeners are set again on each bind. They take the card from the tag, not from
            // `position`.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                showConfirmPayment(holder1.card);
            });

            // Returning true consumes the long press, so the tap handler does not also open the
            // payment confirmation.
            convertView.setOnLongClickListener(view -> {
                ViewHolder holder1 = (ViewHolder) view.getTag();
                showConfirmRemoveCardBox(holder1.card);
                return true;
            });

            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView number;
            TextView hard_holder;
            TextView expiring;
            TarjetaCredito card;
        }
    }
}

package ec.unomas.app.biz.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Paymentez;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserVerificationActivity;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BizWalletActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private TextView amount_dvs;
    private ImageView xchange;
    private FloatingActionButton add_money_btn;
    private MaterialDialog xchange_dialog;
    private MaterialDialog phoneSearchDialog;
    private String host;
    private Handler handler;
    private UNOMAS unomas;
    private String s3;

    private Paymentez paymentez = null;

    private boolean _verified = false;

    private User usuario = new User();

    /**
     * Fetches the exchange rate and opens the exchange dialog with it. The progress dialog is
     * dismissed on both success and network error, but a JSONException leaves it only dismissed if
     * parsing had not yet started; the user gets no message in that case.
     */
    private void loadCurrencyValue() {
        showProgress(getResources().getString(R.string.wait));
        final String URL = host + "wallet/currency";
        Log.e("URL", URL);
        RequestQueue requestQueue = Volley.newRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                progressDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                // All values are flattened to strings with getString, so nested objects arrive as
                // JSON text. A missing "status" key makes get return null and the equals call
                // throws.
                Iterator<String> x = jsonObject.keys();
                Map<String, String> jsonResponseData = new HashMap<>();
                while (x.hasNext()) {
                    String key = x.next();
                    jsonResponseData.put(key, jsonObject.getString(key));
                }
                // A missing "value" key makes parseDouble receive null and throw, which is outside
                // the JSONException catch.
                if (jsonResponseData.get("status").equals("OK")) {
                    showXchangeDialog(Double.parseDouble(jsonResponseData.get("value")));
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the wallet-to-wallet exchange dialog. dvs is the rate returned by wallet/currency,
     * and it is captured by both text watchers, so it stays fixed while the dialog is open.
     */
    private void showXchangeDialog(double dvs) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.transfer_between_wallets)
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_transfer_between_wallets, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText amount_to_send = (EditText) dialog.findViewById(R.id.amount_to_send);
                    if (amount_to_send.getText().toString().trim().isEmpty()) {
                        amount_to_send.setError(getString(R.string.error_field_required));
                    } else {
                        // Only emptiness is checked, so a value like "abc" or "." throws
                        // NumberFormatException here. The amount sent is what was typed, not the
                        // rounded figure shown in the other field.
                        double x_amount_to_send = Double.parseDouble(amount_to_send.getText().toString());
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        final String x_password = password.getText().toString().trim();
                        if (x_password.isEmpty()) {
                            password.setError(getString(R.string.error_field_required));
                        } else {
                            String z_from_iso;
                            String z_to_iso;
                            // The pair must match the one shown in the dialog header. For a USD
                            // business it is country ISO -> USD; for any other it is USD ->
                            // moneda.
                            if (unomas.myBiz.getMoneda().equals("USD")) {
                                z_from_iso = unomas.myBiz.getCountry().getIso();
                                z_to_iso = unomas.myBiz.getMoneda();
                            } else {
                                z_from_iso = "USD";
                                z_to_iso = unomas.myBiz.getMoneda();
                            }
                            xchange(z_from_iso, z_to_iso, x_amount_to_send, x_password);
                            // The dialog is built with autoDismiss(false), so it closes only here
                            // after the request is queued. Validation errors leave it open for
                            // correction.
                            dialog.dismiss();
                        }
                    }
                });
        xchange_dialog = builder.build();

        TextView xchange_info = (TextView) xchange_dialog.findViewById(R.id.xchange_info);

        TextView from_iso = (TextView) xchange_dialog.findViewById(R.id.from_iso);
        TextView to_iso = (TextView) xchange_dialog.findViewById(R.id.to_iso);
        // The direction is fixed by the business currency. A USD business converts from its
        // country code into USD; any other converts from USD into its own currency.
        if (unomas.myBiz.getMoneda().equals("USD")) {
            xchange_info.setText(unomas.myBiz.getCountry().getIso() + " -> " + unomas.myBiz.getMoneda());
            from_iso.setText(unomas.myBiz.getCountry().getIso());
            to_iso.setText(unomas.myBiz.getMoneda());
        } else {
            xchange_info.setText("USD" + " -> " + unomas.myBiz.getMoneda());
            from_iso.setText("USD");
            to_iso.setText(unomas.myBiz.getMoneda());
        }
        EditText amount_to_send = (EditText) xchange_dialog.findViewById(R.id.amount_to_send);
        EditText amount_to_receive = (EditText) xchange_dialog.findViewById(R.id.amount_to_receive);
        amount_to_send.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The empty check only keeps a cleared field from reaching parseDouble. Text such
                // as "." or "-" still reaches it and throws NumberFormatException.
                if (!s.toString().isEmpty() && amount_to_send.isFocused()) {
                    double z_amount_to_send = Double.parseDouble(s.toString());
                    double z_amount = 0;
                    if (unomas.myBiz.getMoneda().equals("USD")) {
                        // When the business currency is USD the rate divides; otherwise it
                        // multiplies. With dvs = 4, sending 100 shows 25.00 when moneda is USD and
                        // 400.00 otherwise.
                        z_amount = z_amount_to_send / dvs;
                    } else {
                        z_amount = z_amount_to_send * dvs;
                    }
                    // Both watchers guard on isFocused() so that writing the computed value into
                    // the other field does not fire that field's watcher back into this one, which
                    // would loop. Rounding is HALF_UP to two places: sending 10.00 at a rate of 3
                    // gives 3.33 when moneda is USD and 30.00 otherwise.
                    BigDecimal amount_decimal = new BigDecimal(z_amount).setScale(2, RoundingMode.HALF_UP);
                    amount_to_receive.setText(amount_decimal.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amount_to_receive.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty() && amount_to_receive.isFocused()) {
                    double z_amount_to_send = Double.parseDouble(s.toString());
                    double z_amount = 0;
                    if (unomas.myBiz.getMoneda().equals("USD")) {
                        // This is the inverse of the send-side watcher: the amount to send is
                        // recomputed from the amount to receive by multiplying where the other
                        // watcher divides, and the reverse. The result is rounded HALF_UP to two
                        // places before it is written into amount_to_send.
                        z_amount = z_amount_to_send * dvs;
                    } else {
                        z_amount = z_amount_to_send / dvs;
                    }
                    BigDecimal amount_decimal = new BigDecimal(z_amount).setScale(2, RoundingMode.HALF_UP);
                    amount_to_send.setText(amount_decimal.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText password = (EditText)xchange_dialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView)xchange_dialog.findViewById(R.id.show_pass);
        show_pass.setOnClickListener(view -> {
            if ( password.getTransformationMethod().equals( PasswordTransformationMethod.getInstance() ) ) {
                password.setTransformationMethod( HideReturnsTransformationMethod.getInstance() );
            } else {
                password.setTransformationMethod( PasswordTransformationMethod.getInstance() );
            }
        });
        xchange_dialog.show();
    }

    /**
     * The balance view and the exchange button are disabled before the request. They come back
     * only on an "OK" status; on an error status, bad JSON or a network failure they stay disabled
     * and the balance keeps showing the loading text.
     */
    private void xchange(String from_iso, String to_iso, double amount, final String password) {
        amount_dvs.setText(getResources().getString(R.string.loading));
        amount_dvs.setEnabled(false);
        xchange.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
        final String URL = host + "wallet/xchange";
        Log.e("URL", URL);
        RequestQueue requestQueue = Volley.newRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> x = jsonObject.keys();
                Map<String, String> jsonResponseData = new HashMap<>();
                while (x.hasNext()) {
                    String key = x.next();
                    jsonResponseData.put(key, jsonObject.getString(key));
                }
                if (jsonResponseData.get("status").equals("OK")) {
                    xchange.setVisibility(View.VISIBLE);
                    amount_dvs.setEnabled(true);
                    // The balance reload waits one second after a successful exchange. The
                    // transaction list reloads only if that fragment currently exists.
                    handler.postDelayed(loadAmount, 1000);
                    if (unomas.bizTransactionsFragment != null) {
                        unomas.bizTransactionsFragment.reload();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException err) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", unomas.myBiz.getId());
                params.put("from_iso", from_iso);
                params.put("to_iso", to_iso);
                // The amount is sent as String.valueOf(double), so 12.5 goes as "12.5" and very
                // large or small values may use exponent notation.
                params.put("amount", String.valueOf(amount));
                params.put("password", password);

                return params;
            }
        };
        // Zero timeout and zero retries mean Volley uses no per-request timeout value and never
        // resends. A retried exchange could otherwise post the same transfer twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    private void showPhoneSearchBox() {
        // show box to search the recipient by username
        phoneSearchDialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.transfer_money))
            .content(R.string.input_username)
            .autoDismiss(false)
            .positiveText(R.string.search)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(R.string.username, R.string.empty, (dialog, input) -> {
                // Emptiness is tested before trim, so input of only spaces passes and is searched
                // as an empty string.
                if (!input.toString().isEmpty()) {
                    searchPhoneNumber(input.toString().trim());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    /**
     * Looks up a recipient by the typed username or phone. On "OK" the nested "user" object is
     * read into a User whose Profile phone is the search input, not a server value. The search box
     * is closed only on a match, so the user can retry after an error.
     */
    private void searchPhoneNumber(final String phone) {
        showProgress(getResources().getString(R.string.searching));
        final String URL = host + "wallet/phone/search";
        Log.e("URL", URL);
        final RequestQueue requestQueue = Volley.newRequestQueue(BizWalletActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if (jsonResponseData.get("status").equals("OK")) {
                        JSONObject jsonObject1 = new JSONObject(jsonResponseData.get("user"));
                        Iterator<String> x1 = jsonObject1.keys();
                        Map<String, String> jsonResponseData1 = new HashMap<>();
                        while (x1.hasNext()) {
                            String key = x1.next();
                            jsonResponseData1.put(key, jsonObject1.getString(key));
                        }
                        User usr = new User();
                        usr.setId(jsonResponseData1.get("id"));
                        usr.setFirstName(jsonResponseData1.get("first_name"));
                        usr.setLastName(jsonResponseData1.get("last_name"));
                        Profile pro = new Profile();
                        pro.setAvatar(jsonResponseData1.get("avatar"));
                        pro.setGender(jsonResponseData1.get("gender"));
                        pro.setPhone(phone);
                        usr.setProfile(pro);
                        // The search dialog uses autoDismiss(false), so it has to be closed
                        // explicitly before the transfer box opens.
                        phoneSearchDialog.dismiss();
                        showTransfer2UserBox(usr);
                    } else {
                        Toast.makeText(getApplicationContext(), jsonResponseData.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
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
                params.put("phone", phone);
                Log.e("PARAMS", "phone=" + phone);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the payment keys for business b_id and sets up the Paymentez SDK with them. paymentez
     * stays null if the status is not "OK", and showAddMoneyBox relies on that null to report
     * missing keys. The first argument to setEnvironment is passed as true here.
     */
    private void loadPaymentezKeys(String b_id) {
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        final String URL = host + "business/" + b_id + "/keys";
        Log.e("URL", URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if (jsonResponseData.get("status").equals("OK")) {
                        JSONObject jsonObject_2 = new JSONObject(jsonResponseData.get("keys"));
                        Iterator<String> y = jsonObject_2.keys();
                        Map<String, String> jsonResponseData_2 = new HashMap<>();
                        while (y.hasNext()) {
                            String key = y.next();
                            jsonResponseData_2.put(key, jsonObject_2.getString(key));
                        }
                        paymentez = new Paymentez();
                        paymentez.setClientApp(jsonResponseData_2.get("client_app"));
                        paymentez.setClientKey(jsonResponseData_2.get("client_key"));
                        com.paymentez.android.Paymentez.setEnvironment(true, paymentez.getClientApp(), paymentez.getClientKey());
                    }
                } catch (JSONException err) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Card, PayPal and bank-deposit options appear only once loadVerification has set _verified.
     * Crypto, QR and own-wallet options are always listed.
     */
    public void showAddMoneyBox() {

        // show list of methods to add money
        ArrayList<String> _methods = new ArrayList<>();

        if (_verified) {
            _methods.add(getResources().getString(R.string.paypal));
            _methods.add(getResources().getString(R.string.credit_or_debit_card));
            _methods.add(getResources().getString(R.string.deposito_transferencia_bancaria));
        }

        _methods.add(getResources().getString(R.string.bitcoin_wallet_transfer));
        _methods.add(getResources().getString(R.string.ethereum_wallet_transfer));
        _methods.add(getResources().getString(R.string.tron_wallet_transfer));
        _methods.add(getResources().getString(R.string.qr_wallet));
        _methods.add(getResources().getString(R.string.add_saldo_from_my_wallet));

        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.agregar_saldo_mediante))
                .items(_methods)
                .itemsCallback((dialog1, view, which, text) -> {
                    // Items are matched by their displayed string, so two resources with the same
                    // text would resolve to the first branch. The final else handles any label not
                    // matched above and needs paymentez loaded.
                    if (text.equals(getResources().getString(R.string.deposito_transferencia_bancaria))) {
                        showBankAccountBox();
                    } else if (text.equals(getResources().getString(R.string.paypal))) {
                        setPaypalAmount();
                    } else if (text.equals(getResources().getString(R.string.qr_wallet))) {
                        showQRWalletBox();
                    } else if (text.equals(getResources().getString(R.string.bitcoin_wallet_transfer))) {
                        showBitcoinWalletBox();
                    } else if (text.equals(getResources().getString(R.string.ethereum_wallet_transfer))) {
                        showEthereumWalletBox();
                    } else if (text.equals(getResources().getString(R.string.tron_wallet_transfer))) {
                        showTRONWalletBox();
                    } else if (text.equals(getResources().getString(R.string.credit_or_debit_card))) {
                        showCreditCardAmountBox();
                    } else if (text.equals(getResources().getString(R.string.add_saldo_from_my_wallet))) {
                        showAddSaldoFromMyWalletBox();
                    } else {
                        if (paymentez == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_business_keys_found), Toast.LENGTH_SHORT).show();
                        } else {
                            listStoredCreditCards();
                        }
                    }
                }).negativeText(R.string.action_close).show();
    }

    /**
     * An "OK" status with a verified value other than VERIFICADO or PENDIENTE leaves _verified
     * false silently. A non-OK status offers the verification screen. The add-money button is
     * revealed in both cases, but not on a JSON or network error.
     */
    private void loadVerification() {
        final String URL = host + "account/verification";
        Log.e("URL", URL);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
            response -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> x = jsonObject.keys();
                    Map<String, String> jsonResponseData = new HashMap<>();
                    while (x.hasNext()) {
                        String key = x.next();
                        jsonResponseData.put(key, jsonObject.getString(key));
                    }
                    if (jsonResponseData.get("status").equals("OK")) {
                        if (jsonResponseData.get("verified").equals("VERIFICADO")) {
                            _verified = true;
                        } else if (jsonResponseData.get("verified").equals("PENDIENTE")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_verification_is_in_process), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showVerificationBox();
                    }
                    add_money_btn.setVisibility(View.VISIBLE);
                } catch (JSONException err) {
                    err.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    return params;
                }
            };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy( 0,0,0 ) );
        requestQueue.add(stringRequest);
    }

    private void showVerificationBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.verification_required)
                .content(R.string.to_use_wallet_you_need_verification)
                .positiveText(R.string.verificar)
                .onPositive((dialog, which) -> startActivity(new Intent(getApplicationContext(), UserVerificationActivity.class)))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * The PayPal amount must be at least 1 before a client token is requested; smaller values show
     * a minimum-amount message and keep the dialog open.
     */
    private void setPaypalAmount() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.receive_money)
                .autoDismiss(false)
                .customView(R.layout.content_money_paypal, true)
                .negativeText(R.string.close)
                .positiveText(R.string.send)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .onPositive((dialog1, which) -> {
                    EditText cantidad = (EditText) dialog1.findViewById(R.id.cantidad);
                    if (cantidad.getText().toString().trim().isEmpty()) {
                        cantidad.setError(getString(R.string.error_field_required));
                        return;
                    }
                    double amount = Double.parseDouble(cantidad.getText().toString());
                    if (amount >= 1) {
                        requestPaypalClientToken(amount);
                        dialog1.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_dollar_min), Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        final TextView tv_recibir = (TextView) dialog.findViewById(R.id.recibir);
        final String tv_rs = getResources().getString(R.string.cantidad_recibir);
        EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double a = 0;
                if (!s.toString().isEmpty()) {
                    a = Double.parseDouble(s.toString());
                    // amount left after the PayPal fee (5.4% + 0.30)
                    a = a - (a * 0.054 + 0.30);
                }
                // %,.2f uses the default locale, so grouping and decimal separators follow the
                // device settings.
                tv_recibir.setText(tv_rs + " " + String.format("%,.2f", a));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }
}

/*
 * Shows the signed-in user's network subscription and lets them change the payment method, the
 * payment period and the cycle count, then posts the changes to the API. onCreate reads the auth
 * token from the session and the API host, and loadSuscription posts the token to
 * "network/suscription". When the reply's status is "OK", the nested "suscription" object becomes
 * currentSuscription, and fillList copies it into the views and attaches the listeners. The
 * dialogs and the text watcher write into currentSuscription and call calcularTarifa to refresh
 * the shown total. updateSuscription posts the edited fields plus the checkbox state and closes
 * the screen on "OK".
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Suscription;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSuscriptionActivity extends AppCompatActivity {

    /**
     * The six view fields are filled by ButterKnife.bind in onCreate and set back to null by the
     * binding's unbind.
     */
    @BindView(R.id.payment_method_btn)
    Button _payment_method_btn;
    @BindView(R.id.forma_de_pago_btn)
    Button _forma_de_pago_btn;
    @BindView(R.id.payment_cicle)
    EditText _payment_cicle;
    @BindView(R.id.tarifa)
    TextView _tarifa;
    @BindView(R.id.enable_chk)
    CheckBox _enable_chk;
    @BindView(R.id.update_btn)
    Button _update_btn;

    /**
     * Null until loadSuscription gets an "OK" reply; fillList and every listener it attaches read
     * or write this object.
     */
    private Suscription currentSuscription;
    /**
     * Replaced on each showProgress call and dismissed by both callbacks of updateSuscription.
     */
    private ProgressDialog progressDialog;

    /**
     * API base URL from resources; endpoint paths such as "network/suscription" are appended to it
     * directly, with no separator added.
     */
    private String host;
    /**
     * Only the auth token is set on this object, and both requests send it as "token".
     */
    private User usuario = new User();

    SessionManager session;

    private UNOMAS unomas;
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_suscription);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        // Binding has to follow setContentView so the ids resolve, and come before any view field
        // is used.
        ButterKnife.bind(this);

        //cargar auth token
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        String token = user.get("auth_token");
        usuario.setAuthToken(token);

        //cargar url
        host = getString(R.string.api_url);
        // Stays hidden until fillList or the method dialog selects Wallet.
        _enable_chk.setVisibility(View.GONE);
        //para que se oculte el teclado
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Called last because the request URL and its params read host and the token set above.
        loadSuscription();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) item closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSuscription() {
        String URL = host + "network/suscription";
        Log.e("URL",URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    try {
                        JSONObject object = new JSONObject(response);

                        // Every top-level value is flattened to a string; the nested "suscription"
                        // object arrives as its JSON text and is parsed again below.
                        Iterator<String> iterator = object.keys();

                        Map<String,String> parsedResponse = new HashMap<>();
                        while( iterator.hasNext() ){
                            String key = iterator.next();
                            parsedResponse.put(key, object.getString(key));
                        }

                        // A reply without "status" is handled as a failure.
                        String sucess = parsedResponse.get("status");

                        // Calling equals on the literal keeps a missing status (null) from
                        // throwing and routes it to the error toast.
                        if( "OK".equals(sucess) ){

                            JSONObject suscription = new JSONObject(parsedResponse.get("suscription"));
                            Iterator<String> iterator1 = suscription.keys();

                            Map<String,String> parsedSuscription = new HashMap<>();
                            while( iterator1.hasNext() ){
                                String key = iterator1.next();
                                parsedSuscription.put(key, suscription.getString(key));
                            }

                            currentSuscription = new Suscription();

                            // Price and days are parsed as numbers. Boolean.parseBoolean yields
                            // true only for "true" in any letter case, so any other renew value
                            // counts as false.
                            currentSuscription.setPrice(Double.parseDouble(parsedSuscription.get("price")));
                            currentSuscription.setPaymentMethod(parsedSuscription.get("payment_method"));
                            currentSuscription.setPayment(parsedSuscription.get("payment"));
                            currentSuscription.setPaymentEach(parsedSuscription.get("payment_each"));
                            currentSuscription.setExpire(parsedSuscription.get("expire"));
                            currentSuscription.setDays(Integer.parseInt(parsedSuscription.get("days")));
                            boolean is_renew = Boolean.parseBoolean(parsedSuscription.get("renew"));
                            currentSuscription.setIsRenew(is_renew);

                            fillList();

                        }else{
                            // Shows the server's "error" text when the status is not "OK".
                            Toast.makeText(getApplicationContext(), parsedResponse.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Both a malformed reply and a network error end in the same
                        // connection-error toast.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            // The token is sent as a POST form field, not as a header.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Zero retries, so a failed request is sent once and goes straight to the error callback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);
    }

    /**
     * Maps the server codes for method and period to localized labels; a code that matches no
     * branch leaves the button text unchanged.
     */
    private void fillList(){

        _enable_chk.setVisibility(View.GONE);

        if( currentSuscription.getPaymentMethod().equals("Banco") ){
            _payment_method_btn.setText( getResources().getString(R.string.deposito_transferencia_bancaria) );

        }else if( currentSuscription.getPaymentMethod().equals("Tarjeta de Crédito") ){
            _payment_method_btn.setText( getResources().getString(R.string.credit_card) );

        }else if( currentSuscription.getPaymentMethod().equals("Wallet") ){
            _payment_method_btn.setText( getResources().getString(R.string.nav_wallet) );
            // Only Wallet shows the checkbox, preset from the subscription's renew flag.
            _enable_chk.setVisibility(View.VISIBLE);
            _enable_chk.setChecked( currentSuscription.isRenew() );
        }

        if( currentSuscription.getPayment().equals("MENSUAL") ){
            _forma_de_pago_btn.setText( getResources().getString(R.string.mensual) );

        }else if( currentSuscription.getPayment().equals("ANUAL") ){
            _forma_de_pago_btn.setText( getResources().getString(R.string.anual) );
        }

        // The text is set before the watcher is attached, so loading the value does not trigger
        // onTextChanged.
        _payment_cicle.setText(currentSuscription.getPaymentEach());

        _payment_method_btn.setOnClickListener( view -> {
            showPaymentMethodsBox();
        });

        _forma_de_pago_btn.setOnClickListener( view -> {
            showPaymentsBox();
        });

        _payment_cicle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty input is skipped so calcularTarifa never parses "", and the last non-empty
                // count stays in currentSuscription.
                if( !String.valueOf(charSequence).isEmpty() ){
                    currentSuscription.setPaymentEach(String.valueOf(charSequence));
                    calcularTarifa();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        _update_btn.setOnClickListener( view -> {
            updateSuscription();
        });

        // Shows the total for the loaded values before the user edits anything.
        calcularTarifa();
    }

    /**
     * Maps the chosen label back to a server code by comparing it with the same string resources
     * fillList uses. A label matching none of them keeps the old code, but the button still shows
     * the new text.
     */
    private void showPaymentMethodsBox() {
        new MaterialDialog.Builder(EditSuscriptionActivity.this)
                .title( getResources().getString(R.string.select_payment_method) )
                .items(R.array.payment_methods)
                .itemsCallback((dialog, itemView, position, text) -> {

                    // Choosing Banco or credit card also unchecks the box, so the "enable" value
                    // sent by updateSuscription goes back to "0".
                    if( text.equals( getResources().getString(R.string.deposito_transferencia_bancaria) ) ){
                        currentSuscription.setPaymentMethod("Banco");
                        _enable_chk.setVisibility(View.GONE);
                        _enable_chk.setChecked(false);

                    }else if( text.equals( getResources().getString(R.string.credit_card) ) ){
                        currentSuscription.setPaymentMethod("Tarjeta de Crédito");
                        _enable_chk.setVisibility(View.GONE);
                        _enable_chk.setChecked(false);

                    }else if( text.equals( getResources().getString(R.string.nav_wallet) ) ){
                        currentSuscription.setPaymentMethod("Wallet");
                        // The checkbox is made visible for Wallet and hidden, unchecked, again when
                        // another method is chosen.
                        _enable_chk.setVisibility(View.VISIBLE);
                    }

                    _payment_method_btn.setText(text);
                    calcularTarifa();
                })
                .show();
    }

    /**
     * Works like showPaymentMethodsBox: "MENSUAL" or "ANUAL" is stored, then the button and total
     * are refreshed.
     */
    private void showPaymentsBox() {
        new MaterialDialog.Builder(EditSuscriptionActivity.this)
                .title( getResources().getString(R.string.select_forma_pago) )
                .items(R.array.payments)
                .itemsCallback((dialog, itemView, position, text) -> {

                    if( text.equals( getResources().getString(R.string.mensual) ) ){
                        currentSuscription.setPayment("MENSUAL");

                    }else if( text.equals( getResources().getString(R.string.anual) ) ){
                        currentSuscription.setPayment("ANUAL");
                    }

                    _forma_de_pago_btn.setText(text);
                    calcularTarifa();
                })
                .show();
    }

    /**
     * Not cancelable by back press or an outside touch, so only the update callbacks close it.
     */
    public void showProgress(String message) {

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void updateSuscription(){

        // The dialog is shown before the request is queued, and each callback dismisses it before
        // any other work.
        showProgress(getResources().getString(R.string.updating));

        String URL = host + "network/suscription/update";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(response);

                        Iterator<String> iterator = object.keys();

                        Map<String,String> parsedResponse = new HashMap<>();
                        while( iterator.hasNext() ){
                            String key = iterator.next();
                            parsedResponse.put(key, object.getString(key));
                        }

                        String sucess = parsedResponse.get("status");

                        if( "OK".equals(sucess) ){

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            // On success the screen closes; on failure it stays open with the
                            // edited values kept.
                            finish();

                        }else{
                            Toast.makeText(getApplicationContext(), parsedResponse.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("payment_method", currentSuscription.getPaymentMethod());
                params.put("payment", currentSuscription.getPayment());
                params.put("payment_each", currentSuscription.getPaymentEach());
                // Sent even while the box is hidden, as "1" when checked and "0" otherwise.
                params.put("enable", _enable_chk.isChecked() ? "1" : "0");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);
    }

    /**
     * Multiplies price by the payment_each count, and by 12 as well for any period other than
     * MENSUAL. For example, price 10 and count "3" give "$ 30.00 USD" for MENSUAL and "$ 360.00
     * USD" for ANUAL.
     */
    private void calcularTarifa(){

        double tarifa;

        if( currentSuscription.getPayment().equals("MENSUAL") ){
            tarifa = currentSuscription.getPrice() * (double)Integer.parseInt(currentSuscription.getPaymentEach());

        }else{
            tarifa = (currentSuscription.getPrice() * (double)Integer.parseInt(currentSuscription.getPaymentEach())) * 12.0;
        }

        // "%,.2f" rounds to two decimals and adds grouping separators in the default locale, so
        // 1234.5 shows as "1,234.50" in an English locale.
        _tarifa.setText("$ " + String.format("%,.2f", tarifa) + " USD");

    }
}

/*
 * Shows the tracking subscription of the current vehicle and lets the user change its payment
 * method, billing period and cycle count, then sends the change back. onCreate reads the auth
 * token from the session and the API base URL, then loadSuscription posts the token and vehicle
 * id. A response with status OK is parsed into a Suscription and handed to fillList, which fills
 * the widgets, wires their listeners and shows the first fee. From then on currentSuscription is
 * the shared state: the two dialogs and the text watcher write into it and call calcularTarifa,
 * and updateSuscription posts its payment fields. All listeners are attached in fillList, so no
 * edit or update can run before a load has succeeded.
 */
package ec.unomas.app.tracking.suscription;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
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

public class EditSuscriptionVehicleActivity extends AppCompatActivity{

    /**
     * Application object; its currentCar supplies the vehicle id each time a request builds its
     * parameters.
     */
    private UNOMAS unomas;
    SessionManager session;
    private FragmentManager fm;
    /**
     * Holds only the auth token copied from the session, which both requests send as "token".
     */
    private User usuario=new User();
    /**
     * Created by showProgress and dismissed by the update request's response or error listener.
     */
    private ProgressDialog progressDialog;
    /**
     * Base URL from resources; endpoint paths are appended with no separator, so any trailing
     * slash has to be part of this value.
     */
    private String host;

    /**
     * Null until fillList runs; afterwards the one model that the dialogs and the cycle field edit
     * and that updateSuscription reads.
     */
    private Suscription currentSuscription;

    /**
     * These fields are filled by ButterKnife.bind in onCreate through the generated binding class.
     */
    @BindView(R.id.payment_method_btn) Button _payment_method_btn;
    @BindView(R.id.forma_de_pago_btn) Button _forma_de_pago_btn;
    @BindView(R.id.payment_cicle) EditText _payment_cicle;
    @BindView(R.id.tarifa) TextView _tarifa;
    @BindView(R.id.update_btn) Button _update_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_suscription_vehicle);

        unomas = (UNOMAS) getApplication();

        fm = getSupportFragmentManager();
        // Must follow setContentView, since the binding looks the views up in the window's decor
        // view.
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));

        host=getString(R.string.api_url);

        // Keeps the keyboard closed on entry even though the layout contains an editable field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The load is asynchronous, so the widgets stay unfilled and without listeners until its
        // response arrives.
        loadSuscription();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without sending any changes.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts token and vehicle id to the subscription endpoint. The reply is a JSON object with
     * "status", "error" and a nested "subscription" object. Every top-level value is read as a
     * string, so the nested object comes back as JSON text and is parsed a second time.
     */
    private void loadSuscription(){
        final String url = host+"tracking/subscription";
        Log.e("URL",url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // prepare the Request
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,

                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Flattens the top level into a string map; nested objects and arrays
                        // become their JSON text.
                        Iterator<?> json=obj.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        while( json.hasNext() ){
                            String key =(String)json.next();
                            respuesta.put(key,obj.getString(key));
                        }
                        // A response without "status" is handled as a failure.
                        if("OK".equals(respuesta.get("status"))){
                            JSONObject subs = new JSONObject(respuesta.get("subscription"));
                            Iterator<?> subscription=subs.keys();
                            Map<String, String> s = new HashMap<>();
                            while( subscription.hasNext() ){
                                String key =(String)subscription.next();
                                s.put(key,subs.getString(key));
                            }
                            Suscription subscriptionVeh = new Suscription();

                            subscriptionVeh.setAccount(s.get("name"));
                            subscriptionVeh.setType(s.get("type"));
                            // The display name comes from local resources, not from the response.
                            subscriptionVeh.setName(getResources().getString(R.string.tracking_service));
                            // Only price and days are turned into numbers; the other fields are
                            // kept as the server's text codes.
                            subscriptionVeh.setPrice(Double.parseDouble(s.get("price")));
                            subscriptionVeh.setEstado(s.get("estado"));
                            subscriptionVeh.setPaymentMethod(s.get("payment_method"));
                            subscriptionVeh.setPayment(s.get("payment"));
                            subscriptionVeh.setPaymentEach(s.get("payment_each"));
                            subscriptionVeh.setActivatedAt(s.get("activated_at"));
                            subscriptionVeh.setSuspendedAt(s.get("suspended_at"));
                            subscriptionVeh.setExpire(s.get("expire"));
                            subscriptionVeh.setDays(Integer.parseInt(s.get("days")));

                            fillList(subscriptionVeh);
                        }else{
                            // Any status other than "OK" shows the server's "error" text.
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                       }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON is reported with the same message as a
                        // network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            /** POST parameters of the request
             * */
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());

                return params;
            }
        };
        // Zero retries, so a failed load is reported once and not resent.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0
        ));

        // add it to the RequestQueue
        queue.add(postRequest);
    }

    /**
     * Stores the model and turns the server's codes into localized labels, e.g. "Banco" shows the
     * bank deposit/transfer label. A code matching none of the branches leaves the button with its
     * layout text.
     */
    private void fillList(Suscription subscriptionVeh){

        currentSuscription = subscriptionVeh;

        if(subscriptionVeh.getPaymentMethod().equals("Banco")){
            _payment_method_btn.setText(getResources().getString(R.string.deposito_transferencia_bancaria));
        }else if(subscriptionVeh.getPaymentMethod().equals("Tarjeta de Crédito")){
            _payment_method_btn.setText(getResources().getString(R.string.credit_card));
        }else if(subscriptionVeh.getPaymentMethod().equals("Wallet")){
            _payment_method_btn.setText(getResources().getString(R.string.debito_del_monedero));
        }

        // Only "MENSUAL" and "ANUAL" are mapped here; calcularTarifa treats every value other than
        // "MENSUAL" as annual.
        if(subscriptionVeh.getPayment().equals("MENSUAL")){
            _forma_de_pago_btn.setText(getResources().getString(R.string.mensual));
        }else if (subscriptionVeh.getPayment().equals("ANUAL")){
            _forma_de_pago_btn.setText(getResources().getString(R.string.anual));
        }

        // Set before the watcher is attached, so filling the field does not trigger a fee
        // computation; the call at the end of this method does that once.
        _payment_cicle.setText(subscriptionVeh.getPaymentEach());

        // Listeners are attached here, not in onCreate, so no dialog or button can touch
        // currentSuscription before it exists.
        _payment_method_btn.setOnClickListener(v -> showPaymentMethodsBox());

        _forma_de_pago_btn.setOnClickListener(v -> showPaymentsBox());

        _payment_cicle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field is ignored, so the model keeps the last non-empty cycle count
                // and the fee stays as it was. Text that is no whole number clears the fee in
                // calcularTarifa.
                if(!String.valueOf(s).isEmpty()){
                    // The text is stored exactly as typed and becomes the payment_each value
                    // posted on update.
                    currentSuscription.setPaymentEach(String.valueOf(s));
                    calcularTarifa();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _update_btn.setOnClickListener(v -> updateSuscription());

        calcularTarifa();

    }

    /**
     * Maps the chosen localized label back to the server code, the reverse of the mapping in
     * fillList. A label matching no branch changes the button text but leaves the stored code as
     * it was.
     */
    private void showPaymentMethodsBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_payment_method))
                .items(R.array.payment_methods)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.deposito_transferencia_bancaria))){
                        currentSuscription.setPaymentMethod("Banco");
                    }else if(text.equals(getResources().getString(R.string.credit_card))){
                        currentSuscription.setPaymentMethod("Tarjeta de Crédito");
                    }else  if(text.equals(getResources().getString(R.string.debito_del_monedero))){
                        currentSuscription.setPaymentMethod("Wallet");
                    }
                    _payment_method_btn.setText(text);
                    // The fee formula does not read the payment method, so this only redraws the
                    // same fee.
                    calcularTarifa();
                })
                .show();
    }

    /**
     * Same pattern as the payment-method dialog, mapping the two period labels back to "MENSUAL"
     * or "ANUAL" before the fee is recomputed.
     */
    private void showPaymentsBox() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_forma_pago))
                .items(R.array.payments)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.mensual))){
                        currentSuscription.setPayment("MENSUAL");
                    }else if(text.equals(getResources().getString(R.string.anual))){
                        currentSuscription.setPayment("ANUAL");
                    }
                    _forma_de_pago_btn.setText(text);
                    calcularTarifa();
                })
                .show();
    }

    /**
     * Builds a new dialog on every call and keeps it in the field for the update listeners to
     * dismiss. It cannot be cancelled by back or an outside touch, so the user waits for the
     * reply.
     */
    public void showProgress(String text){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the current choices; on success it shows a confirmation and closes the screen,
     * otherwise the screen stays open with the server's error.
     */
    private void updateSuscription(){

        showProgress(getResources().getString(R.string.updating));
        final String url = host+"tracking/subscription/update";
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // prepare the Request
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,

                response -> {
                    // Dismissed before parsing so the dialog closes on every success-listener
                    // path, including a JSON error.
                    progressDialog.dismiss();

                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<?> json=obj.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        while( json.hasNext() ){
                            String key =(String)json.next();
                            respuesta.put(key,obj.getString(key));
                        }
                        if("OK".equals(respuesta.get("status"))){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            // The screen closes only on success; on failure it stays so the user
                            // can change the values and send again.
                            finish();
                        }else{
                            Toast.makeText(getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {

            /** POST parameters of the request
             * */
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                // The three payment fields hold what fillList, the dialogs and the cycle field
                // last stored.
                params.put("payment_method",currentSuscription.getPaymentMethod());
                params.put("payment",currentSuscription.getPayment());
                params.put("payment_each",currentSuscription.getPaymentEach());
                return params;
            }
        };
        // Default timeout and zero retries, so the update is sent at most once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0
        ));

        // add it to the RequestQueue
        queue.add(postRequest);
    }

    /**
     * Fee is price times cycles for "MENSUAL", and price times cycles times 12 for any other
     * period. Example: price 10.5 and 3 cycles give 31.5 monthly, shown as "$ 31.50 USD", and 378
     * annually, shown as "$ 378.00 USD". The format groups thousands in the default locale, e.g.
     * 1234.5 becomes "1,234.50" in an English locale.
     */
    private void calcularTarifa(){
        int cycles;
        try {
            cycles = Integer.parseInt(currentSuscription.getPaymentEach());
        } catch (NumberFormatException e) {
            // A cycle count that is no whole number (or too long for one) shows no fee, rather
            // than the fee of an earlier count.
            _tarifa.setText("");
            _payment_cicle.setError(getResources().getString(R.string.cantidad_no_valida));
            return;
        }
        double tarifa;
        if(currentSuscription.getPayment().equals("MENSUAL")){
            tarifa = currentSuscription.getPrice() * cycles;
        }else {
            tarifa = (currentSuscription.getPrice() * cycles) *12;
        }
        _tarifa.setText("$ "+String.format("%,.2f",tarifa)+" USD");
    }
}

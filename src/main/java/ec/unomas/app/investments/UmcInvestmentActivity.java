/*
 * Shows the balance of one investment and lets the user withdraw from it. onCreate reads the auth
 * token and profile hash from the session, and the investment id and name from the intent. It then
 * posts loadAmount, which POSTs to inversiones/saldo and fills the UMC, USD and capital views and
 * the saldo field. The send menu item opens showAmountBox, which checks the typed amount against
 * saldo before calling sendMoney. sendMoney POSTs to inversiones/retiro and, on success, schedules
 * loadAmount again so the shown balance and saldo catch up.
 */
package ec.unomas.app.investments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Investment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UmcInvestmentActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private FragmentManager fm;
    SessionManager session;

    private TextView amount_umc;
    private TextView amount_usd;
    private TextView capital;
    /**
     * Last balance in UMC, parsed from a successful loadAmount response; showAmountBox compares
     * typed amounts against it. It stays 0.0 until the first successful load, so until then any
     * amount above zero is refused as insufficient.
     */
    private Double saldo = 0.0;
    private Investment investment = new Investment();

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread and can touch the views directly.
     */
    private Handler handler = new Handler();

    private String s3Url;
    private String host;

    private ProgressDialog progressDialog;

    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_umc_investment);

        fm = getSupportFragmentManager();

        unomas = (UNOMAS) getApplication();
        // Session class instance
        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // Every request on this screen sends this token as its token parameter.
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setHash(user.get("hash"));

        capital = findViewById(R.id.capital);
        amount_umc = findViewById(R.id.umc);
        // Tapping the UMC amount runs the balance fetch again, which first resets the views to the
        // loading text.
        amount_umc.setOnClickListener(v -> handler.post(loadAmount));
        amount_usd = findViewById(R.id.usd);
        amount_usd.setText("");

        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);

        // The id comes only from the launching intent, and both requests send it as inversion_id.
        investment.setId(getIntent().getStringExtra("inversion_id"));
        investment.setName(getIntent().getStringExtra("name"));
        setTitle(investment.getName());


        // First balance fetch, posted to run 100 ms later on the main thread.
        handler.postDelayed(loadAmount, 100);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // After opening the withdrawal dialog, this branch falls through to the superclass call
        // instead of returning true.
        if (id == R.id.action_send) {

            showAmountBox();

        }

        return super.onOptionsItemSelected(item);


    }

    /**
     * Fetches the balance for this investment and fills the three text views. The views are reset
     * to a loading state first, so a failed request leaves them showing that state. Network errors
     * are reported with the connection-error toast.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {

            try {

                amount_usd.setText(getResources().getString(R.string.loading));
                amount_umc.setText("0.00 UMC");

                // host is the api_url string, so the endpoint is that base followed directly by
                // inversiones/saldo; the base must end with a slash for the path to join
                // correctly.
                String URL = host + "inversiones/saldo";
                Log.e("URL", URL);

                /** Initializing the volley request queue*/
                RequestQueue requestQueue = HelperUtil.getRequestQueue(UmcInvestmentActivity.this);

                StringRequest arrayreq = new StringRequest(Request.Method.POST, URL, response -> {

                    JSONObject obj;
                    try {
                        obj = new JSONObject(response);
                        // Every top-level value is flattened to a string with getString, so
                        // numbers or nested objects arrive as their text; the code below reads
                        // only status, umc, usd, capital and error.
                        Iterator<String> iter = obj.keys();
                        Map<String, String> ob = new HashMap<String, String>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            ob.put(key, obj.getString(key));
                        }

                        // A response with no "status" key is handled as a failure.
                        if ("OK".equals(ob.get("status"))) {

                            // Only a successful response updates saldo, so on failure it keeps its
                            // previous value even though the views show the loading state.
                            // Example: umc "12.50" gives saldo 12.5 and the text 12.50 UMC.
                            saldo = Double.parseDouble(ob.get("umc"));
                            amount_umc.setText(ob.get("umc") + " UMC");
                            amount_usd.setText(ob.get("usd") + " USD");
                            capital.setText(getResources().getString(R.string.capital).toUpperCase() + ": " + ob.get("capital") + " UMC");
                        } else {

                            Toast.makeText(getApplicationContext(), ob.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }, error -> {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
                    /**
                     * Passing the parameters to the server
                     **/
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<>();

                        params.put("token", usuario.getAuthToken());
                        params.put("inversion_id", investment.getId());
                        return params;
                    }


                };
                // Zero retries, so a balance request that fails is sent once and is reported only
                // by the error toast; tapping the UMC amount tries again.
                arrayreq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                requestQueue.add(arrayreq);
            } catch (Exception e) {

            }
        }
    };



    /**
     * Asks for a withdrawal amount. Because autoDismiss is off, the dialog stays open when the
     * amount is over the balance, so the user can correct it. An empty or non-numeric input asks
     * for the amount again, and the dialog stays open.
     */
    public void showAmountBox() {

        new MaterialDialog.Builder(this)
                .title(R.string.retirar_al_monedero)
                .content(R.string.input_amount_to_withdrawal)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    Double importe = HelperUtil.typedAmount(this, input, R.string.input_amount_to_withdrawal);
                    if (importe == null) return;

                    // Example with saldo 50.0: 50 passes and is sent, while 50.01 shows the
                    // insufficient funds toast and leaves the dialog open.
                    if (importe <= saldo) {

                        // The raw typed text is sent, not the parsed number, so the server
                        // receives exactly what the user entered; the dialog is dismissed only
                        // after sendMoney has queued the request.
                        sendMoney(input.toString());
                        dialog.dismiss();

                    } else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }


                }).show();

    }

    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            //Disable cancel dialog
            progressDialog.setCancelable(false);
            //Disable touch to close dialog
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Posts a withdrawal request. The "from" value comes from the user's profile hash, which
     * onCreate reads from the session.
     */
    private void sendMoney(String amount) {

        // The progress dialog cannot be cancelled, so both response paths below must dismiss it;
        // each showProgress call replaces the progressDialog field.
        showProgress(getResources().getString(R.string.retirando));

        String URL = host + "inversiones/retiro";
        Log.e("URL", URL);

        /** Initializing the volley request queue*/
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest arrayreq = new StringRequest(Request.Method.POST, URL, response -> {

            progressDialog.dismiss();
            JSONObject obj;
            try {
                obj = new JSONObject(response);
                Iterator<String> iter = obj.keys();
                Map<String, String> ob = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    ob.put(key, obj.getString(key));
                }

                if ("OK".equals(ob.get("status"))) {

                    // The balance is fetched again after 2000 ms so the views and saldo reflect
                    // the withdrawal; unomas.gananciasFragment, when set, is also told to reload.
                    handler.postDelayed(loadAmount, 2000);

                    if (unomas.gananciasFragment != null) {
                        unomas.gananciasFragment.reload();
                    }

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.withdrawaled), Toast.LENGTH_SHORT).show();


                } else {

                    Toast.makeText(getApplicationContext(), ob.get("error"), Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {
                // A response that is not valid JSON is reported with the same connection-error
                // toast as a network failure.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }


        }, error -> {

            progressDialog.dismiss();
            /** In case of error on server side or there is an connection error so this will be
             * shown on screen*/
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            /**
             * Passing the parameters to the server
             **/
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("from", usuario.getProfile().getHash());
                params.put("amount", amount);
                params.put("inversion_id", investment.getId());

                return params;
            }


        };
        // Sent once with no retries, so a withdrawal is never repeated automatically after a
        // failure.
        arrayreq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(arrayreq);
    }


}

/*
 * Shows a signed-in user's token balance and lets them pre-buy tokens for a money amount or save a
 * wallet address, each step being one form-encoded POST to the host from the api_url string.
 * onCreate reads the user's id and auth token from the session, schedules the balance load and
 * fetches the per-tier token prices k1 to k3, which the purchase dialog's live preview divides
 * into the typed amount. Every response handler copies a flat JSON object into a string map and
 * branches on its "status" being "OK", otherwise showing the "error" text in a toast. The progress
 * dialog field is shared: showProgress replaces it and the purchase and save callbacks dismiss
 * whichever one is current.
 */
package ec.unomas.app.store;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreventaActivity extends AppCompatActivity {

    SessionManager session;
    private UNOMAS unomas;
    private String host;
    private ProgressDialog progressDialog;
    private TextView amount_pts;
    private String s3;
    private MaterialDialog umcWalletDialog;
    private Handler handler = new Handler();
    /**
     * Price per token for the three amount tiers used by the preview: k1 for 20 up to under 500,
     * k2 for 500 up to under 1000, k3 for 1000 and above.
     */
    private double k1, k2, k3;
    private User usuario = new User();

    /**
     * Refreshes the balance label; it runs on the main handler shortly after creation and again on
     * every tap of the label.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            // Reset to "0" first, so if the request fails (the error listener does nothing) or the
            // status is not OK, the label keeps showing 0.
            amount_pts.setText("0");
            String url = host + "preventa/tokens";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(PreventaActivity.this);
            // Copies each top-level JSON value into a string map so status, tokens and error can
            // be read by key; a missing key reads as null from the map.
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<String> keys = json.keys();
                    Map<String, String> data = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, json.getString(key));
                    }
                    // Calling equals on the "OK" literal means an absent status key just takes the
                    // else branch, which shows the server's error text.
                    if ("OK".equals(data.get("status"))) {
                        amount_pts.setText(data.get("tokens"));
                    } else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
            }) {
                // Volley sends this map as the form-encoded POST body; the session's auth token is
                // the only parameter.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<String, String>();
                    p.put("token", usuario.getAuthToken());
                    return p;
                }
            };
            // Zero retries with a zero backoff multiplier, so each request is sent once and any
            // failure goes straight to the error listener.
            sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(sr);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preventa);
        unomas = (UNOMAS) getApplication();
        // session manager
        session = new SessionManager(getApplicationContext());
        // The stored session map supplies the "_id" and "auth_token" that every request below
        // sends, so this has to run before the balance and price loads are queued.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        amount_pts = (TextView) findViewById(R.id.tokens);
        amount_pts.setOnClickListener(v -> handler.post(loadAmount));
        // The 100 ms delay lets the first balance load run after onCreate returns rather than
        // inside it.
        handler.postDelayed(loadAmount, 100);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_money_btn);
        fab.setOnClickListener(view -> showAddPuntosBox());
        // On KitKat and earlier the button's margins are set by hand; the cast assumes its parent
        // is a RelativeLayout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            params.setMargins(0, -23, 10, 0);
            fab.setLayoutParams(params);
        }
        // default price per token for each amount tier, replaced by loadRonda
        k1 = 0.01;
        k2 = 0.009;
        k3 = 0.008;
        // Until this response arrives, or if it fails, the preview keeps using the defaults above.
        loadRonda();
    }

    //* MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_coin, menu);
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
        // The wallet item first fetches any saved address and opens the edit dialog from that
        // response; the call still falls through to the super method.
        if(id == R.id.action_save_wallet){
            loadUmcWallet();
        }

        return super.onOptionsItemSelected(item);
    }
    //* END MENU

    private void showAddPuntosBox() {
        // autoDismiss is off so the Buy button can keep the dialog open when the amount is
        // invalid; only a valid purchase or Close dismisses it.
        MaterialDialog comprarDialog = new MaterialDialog.Builder(this)
                .title(R.string.buy_tokens)
                .autoDismiss(false)
                .customView(R.layout.content_comprar_tokens, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.buy)
                .onPositive((dialog, which) -> {
                    EditText cantidad = (EditText) dialog.findViewById(R.id.cantidad);
                    // If the helper returns null, the click does nothing more and the dialog stays
                    // open.
                    Double amount = HelperUtil.typedAmount(this, cantidad);
                    if (amount == null) return;
                    // Accepted amounts are 20 to 5000 inclusive; for example, 19.99 or 5000.01
                    // shows the toast and leaves the dialog open.
                    if (!(amount >= 20 && amount <= 5000)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_hundred_dollar_min), Toast.LENGTH_SHORT).show();
                    } else {
                        preventaTokens(amount);
                        dialog.dismiss();
                    }
                }).build();
        // These views come from the custom layout, so they exist as soon as build() returns and
        // the watcher can be attached before show().
        final TextView recibir = (TextView) comprarDialog.findViewById(R.id.recibir);
        final String label = getResources().getString(R.string.tokens_a_recibir);
        EditText cantidad = (EditText) comprarDialog.findViewById(R.id.cantidad);
        cantidad.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Recomputes the preview on every edit; emptying the field leaves the previous preview
            // text in place.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    double amount = Utils.toDouble(s.toString());
                    // Rate used below 20; for example, 10 gives 10 / 0.01 = 1000 tokens in the
                    // preview, even though the Buy button would reject that amount.
                    double tokens = amount / 0.01;
                    // The tiers use the rates loaded by loadRonda; with the defaults, 600 falls in
                    // the second tier: 600 / 0.009 = 66666.67.
                    if (amount >= 20 && amount < 500) {
                        tokens = amount / k1;
                    } else if (amount >= 500 && amount < 1000) {
                        tokens = amount / k2;
                    } else if (amount >= 1000) {
                        tokens = amount / k3;
                    }
                    // Rounds half-up to a whole token count, so 66666.67 displays as 66667 and
                    // 2000.5 as 2001.
                    BigDecimal toSet = new BigDecimal(tokens)
                            .setScale(0, RoundingMode.HALF_UP);
                    recibir.setText(label + " " + toSet.toString());
                }
            }
        });
        comprarDialog.show();
    }

    /**
     * Posts the validated amount; on success the server's order id goes to the orders screen and
     * this activity finishes, so Back does not return here.
     */
    private void preventaTokens(double amount) {
        showProgress(getResources().getString(R.string.wait));
        String url = host + "preventa/comprar";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(PreventaActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // The progress dialog is closed before parsing, so a malformed response still
                // clears it.
                progressDialog.dismiss();
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                // The order id is passed on as a string extra under "order_id".
                if ("OK".equals(data.get("status"))) {
                    Intent order = new Intent(getApplicationContext(), OrdersActivity.class);
                    order.putExtra("order_id", data.get("order_id"));
                    startActivity(order);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> progressDialog.dismiss()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<String, String>();
                p.put("token", usuario.getAuthToken());
                // The amount is sent as Java's double text, so 20 goes out as "20.0".
                p.put("amount", String.valueOf(amount));
                return p;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    //* PROGRESS
    public void showProgress(String text) {
        try {
            // Each call builds a fresh dialog and stores it in the shared field that the purchase
            // and save callbacks later dismiss.
            progressDialog = new ProgressDialog(this,
                    R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
        }
    }
    //* END PROGRESS

    private void loadRonda() {
        // Fetches the current round's prices; only an OK status replaces all three, each parsed
        // from its string form.
        String url = host + "rondas";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                if ("OK".equals(data.get("status"))) {
                    k1 = Double.parseDouble(data.get("k1"));
                    k2 = Double.parseDouble(data.get("k2"));
                    k3 = Double.parseDouble(data.get("k3"));
                } else {
                    Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<String, String>();
                p.put("token", usuario.getAuthToken());
                return p;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    /**
     * Same path as saveUmcWallet but sends only the token; the response's wallet value fills the
     * dialog that follows.
     */
    private void loadUmcWallet() {
        String url = host + "wallet/umc";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                if ("OK".equals(data.get("status"))) {
                    showWalletBox(data.get("wallet"));
                } else {
                    // Any non-OK status still opens the dialog, just with an empty address field
                    // to fill in.
                    showWalletBox("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<String, String>();
                p.put("token", usuario.getAuthToken());
                return p;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    /**
     * Kept in a field because saveUmcWallet's success callback must dismiss this dialog after its
     * request returns.
     */
    private void showWalletBox(String hash) {
        umcWalletDialog = new MaterialDialog.Builder(this)
                .title(R.string.umc_address)
                .customView(R.layout.content_wallet_umc, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.save)
                .onPositive((dialog, which) -> {
                    EditText address = (EditText) dialog.findViewById(R.id.umc_address);
                    EditText pass = (EditText) dialog.findViewById(R.id.password);
                    String umcAddress = address.getText().toString();
                    String password = pass.getText().toString();
                    // The address is checked before the password, so only one error shows at a
                    // time; the dialog stays open until a save succeeds or Close is tapped.
                    if (umcAddress.isEmpty()) {
                        address.setError(getString(R.string.error_field_required));
                    } else if (password.isEmpty()) {
                        pass.setError(getString(R.string.error_field_required));
                    } else {
                        saveUmcWallet(umcAddress, password);
                    }
                }).build();
        EditText address = (EditText) umcWalletDialog.findViewById(R.id.umc_address);
        EditText pass = (EditText) umcWalletDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) umcWalletDialog.findViewById(R.id.show_pass);
        // Toggles between masked and plain text by comparing the current method against the shared
        // PasswordTransformationMethod instance.
        showPass.setOnClickListener(v -> {
            if (pass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
                pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });
        // Pre-fills the field with the address from loadUmcWallet, or with empty text.
        address.setText(hash);
        umcWalletDialog.show();
    }

    /**
     * Sends the address as "hash" together with the typed password; success closes the wallet
     * dialog with a saved toast, and any other result leaves it open with a toast.
     */
    private void saveUmcWallet(String hash, String password) {
        showProgress(getResources().getString(R.string.saving));
        String url = host + "wallet/umc";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed first so every outcome, including a JSON parse failure, clears the
            // spinner.
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> data = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                // Only here is the wallet dialog closed, through the field set in showWalletBox.
                if ("OK".equals(data.get("status"))) {
                    umcWalletDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<String, String>();
                p.put("token", usuario.getAuthToken());
                p.put("hash", hash);
                p.put("password", password);
                return p;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }
}

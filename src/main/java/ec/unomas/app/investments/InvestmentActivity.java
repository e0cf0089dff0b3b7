/*
 * Shows one investment's details and its USDT balance, and lets the user withdraw funds or
 * transfer tokens to another user, all through POST requests to the API host. onCreate reads the
 * session's token and profile hash plus the intent's "inversion_id" and "name", then
 * loadInvestment fills the shared investment object and posts loadAmount, which fills saldo. A
 * withdrawal runs showAmountBox then sendMoney; a transfer runs showPhoneSearchBox,
 * searchPhoneNumber, showTransfer2UserBox, confirmUserTransaction and finally sendMoney2User. Each
 * request flattens the JSON reply into a string map and branches on "status" being "OK", otherwise
 * showing the server's "error" text.
 */
package ec.unomas.app.investments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Investment;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestmentActivity extends AppCompatActivity {

    /**
     * Read once in onCreate to copy the stored auth token and profile hash into usuario.
     */
    SessionManager session;

    /**
     * Application object; this activity registers itself on it while alive and, after a successful
     * withdrawal or transfer, asks its investmentFragment, when set, to reload.
     */
    private UNOMAS unomas;

    /**
     * Shows the invertido label with the adquirido count, set both by loadInvestment and by
     * loadAmount.
     */
    private TextView invertido;

    /**
     * Last balance parsed from the "usd" reply field. Starting at 0.00 means showAmountBox refuses
     * any amount above zero until a balance request has succeeded.
     */
    private Double saldo = 0.00;
    private TextView amount_usd;

    /**
     * Kept so searchPhoneNumber can dismiss the search box once a user has been found.
     */
    private MaterialDialog phoneSearchDialog;
    /**
     * Kept so sendMoney2User can dismiss the password dialog only after a successful transfer; on
     * failure it stays open for another try.
     */
    private MaterialDialog confirmTransactionDialog;

    /**
     * Replaced by each showProgress call; the response and error handlers of sendMoney,
     * searchPhoneNumber and sendMoney2User dismiss whichever dialog it holds then.
     */
    private ProgressDialog progressDialog;

    /**
     * API base URL from resources; each endpoint is appended directly, as in host +
     * "inversiones/load".
     */
    private String host;
    /**
     * Base for avatar images, used as storageUrl + "/avatars/" + the avatar name.
     */
    private String storageUrl;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so loadAmount can update views when posted here.
     */
    private Handler handler = new Handler();

    /**
     * Holds only the id and name from the intent until loadInvestment fills the rest; the menu,
     * the balance request and the transfer dialogs all read it.
     */
    public Investment investment = new Investment();

    /**
     * Carries just the auth token and profile hash from the session; its token is sent as "token"
     * in every request.
     */
    private User usuario = new User();

    /**
     * Refreshes the USDT balance shown in amount_usd and stored in saldo. It runs on the main
     * handler from onCreate's load, from a tap on the balance, and after a withdrawal. The text is
     * reset to 0.00 first, so a failed call leaves zero on screen; a network failure shows the
     * connection-error toast.
     */
    private Runnable loadAmount = new Runnable() {
        @Override
        public void run() {
            try {
                amount_usd.setText("0.00 USDT");
                String URL = host + "inversiones/saldo";
                Log.e("URL", URL);
                RequestQueue queue = HelperUtil.getRequestQueue(InvestmentActivity.this);
                StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                        response -> {
                            try {
                                JSONObject jso = new JSONObject(response);
                                // Every top-level value is stored as a string; org.json's
                                // getString coerces numbers and nested objects to their text.
                                Iterator<String> keys = jso.keys();
                                Map<String, String> params = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    params.put(key, jso.getString(key));
                                }

                                // "status" decides between reading the data and showing the server's
                                // "error" text; a missing one counts as not OK.
                                if ("OK".equals(params.get("status"))) {
                                    saldo = Double.parseDouble(params.get("usd"));
                                    amount_usd.setText(params.get("usd") + " USDT");
                                    // Plural only above one: an adquirido of 0 or 1 gives "TOKEN",
                                    // 2 gives "TOKENS".
                                    invertido.setText(getResources().getString(R.string.invertido) + ": " + investment.getAdquirido() + " " + (investment.getAdquirido() > 1 ? "TOKENS" : "TOKEN"));
                                } else {
                                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },
                        error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
                    // Volley calls this when it builds the form body, so the investment id is read
                    // at send time, not when the request is created.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("inversion_id", investment.getId());
                        return params;
                    }
                };
                // Zero retries: the request is sent once and any failure goes straight to the
                // error listener.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                        0,
                        0));
                queue.add(postRequest);
            } catch (Exception ignored) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_investment);

        // The application object is cast to UNOMAS so its shared activity and fragment references
        // can be reached.
        unomas = (UNOMAS) getApplication();

        // Cleared again in onDestroy, so other components see this activity only while it exists.
        unomas.investmentActivity = this;

        session = new SessionManager(getApplicationContext());

        // The session map supplies "auth_token" and "hash"; a missing key leaves that value null
        // in the request parameters.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        this.usuario.getProfile().setHash(user.get("hash"));

        invertido = findViewById(R.id.invertido);

        amount_usd = findViewById(R.id.saldo);
        // Tapping the balance posts loadAmount again to refresh it on demand.
        amount_usd.setOnClickListener(view -> handler.post(loadAmount));

        host = getString(R.string.api_url);
        storageUrl = getString(R.string.s3);

        // Must be set before loadInvestment, because its getParams reads the id when the request
        // is sent.
        this.investment.setId(getIntent().getStringExtra("inversion_id"));
        investment.setName(getIntent().getStringExtra("name"));

        // The title comes from the intent; loadInvestment later updates investment's name but
        // never resets the title.
        setTitle(this.investment.getName());

        loadInvestment();
    }

    @Override
    protected void onDestroy() {
        // Only an activity that is still the registered one clears the reference, so a newer
        // instance that registered itself is left in place.
        if (unomas.investmentActivity == this) {
            unomas.investmentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_investment, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the return-tokens item every time the menu is prepared.
        menu.findItem(R.id.action_return_tokens).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity and returns true; every other branch acts and then returns the
        // superclass result.
        if (id == android.R.id.home){
            this.finish();
            return true;
        } else if (id == R.id.action_send) {
            showAmountBox();
        } else if (id == R.id.action_buy_more) {
            // Passes the loaded fields to InvestActivity under "id" rather than "inversion_id";
            // before loadInvestment finishes, these hold the model's initial values.
            Intent intent = new Intent(this, InvestActivity.class);
            intent.putExtra("id", investment.getId());
            intent.putExtra("name", investment.getName());
            intent.putExtra("description", investment.getDescription());
            intent.putExtra("image", investment.getImage());
            intent.putExtra("video", investment.getVideo());
            intent.putExtra("total", investment.getTotal());
            intent.putExtra("disponible", investment.getDisponible());
            intent.putExtra("adquirido", investment.getAdquirido());
            intent.putExtra("estado", investment.getEstado());
            intent.putExtra("token_link", investment.getTokenLink());
            intent.putExtra("token_simbol", investment.getTokenSimbol());
            intent.putExtra("is_active", investment.is_active());
            startActivity(intent);
        } else if (id == R.id.action_transferir_tokens){
            showPhoneSearchBox();
        } else if (id == R.id.action_return_tokens){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.under_construction), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.action_estadisticas) {
            // Statistics and reports screens are started with no extras.
            Intent intent = new Intent(getApplicationContext(), InvestmentStatsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_reportes) {
            Intent intent = new Intent(getApplicationContext(), InvestmentReportsActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the investment's fields from the server and only then posts loadAmount, so the balance
     * request always follows a successful load.
     */
    private void loadInvestment(){
        String URL = host + "inversiones/load";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    try {
                        JSONObject jso = new JSONObject(response);
                        Iterator<String> keys = jso.keys();
                        Map<String, String> params = new HashMap<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            params.put(key, jso.getString(key));
                        }


                        if ("OK".equals(params.get("status"))) {
                            // "inversion" arrived as a nested object that getString turned into
                            // JSON text, so it is parsed again into its own map.
                            jso = new JSONObject(params.get("inversion"));
                            keys = jso.keys();
                            Map<String, String> inv = new HashMap<>();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                inv.put(key, jso.getString(key));
                            }

                            investment.setName(inv.get("name"));
                            investment.setImage(inv.get("image"));
                            investment.setDescription(inv.get("description"));
                            investment.setVideo(inv.get("video"));
                            investment.setEstado(inv.get("estado"));
                            // Counts are parsed as integers from their string form, for example
                            // "12" gives 12.
                            investment.setTotal(Integer.parseInt(inv.get("total")));
                            investment.setDisponible(Integer.parseInt(inv.get("disponible")));
                            investment.setAdquirido(Integer.parseInt(inv.get("adquirido")));
                            investment.setTokenLink(inv.get("token_link"));
                            investment.setTokenSimbol(inv.get("token_simbol"));
                            // Boolean.parseBoolean yields true only for "true" in any case; any
                            // other text, or a missing key, gives false.
                            investment.setIsActive(Boolean.parseBoolean(inv.get("is_active")));
                            invertido.setText(getResources().getString(R.string.invertido) + ": " + investment.getAdquirido() + " " + (investment.getAdquirido() > 1 ? "TOKENS" : "TOKEN"));

                            // Posting rather than calling runs the balance refresh on the main
                            // handler, as the other callers do.
                            handler.post(loadAmount);
                        } else {
                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("inversion_id", investment.getId());
                        return params;
                    }
                };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Asks for a withdrawal amount; autoDismiss(false) keeps the dialog open after an invalid or
     * too large entry so the user can correct it.
     */
    public void showAmountBox(){
        new MaterialDialog.Builder(this)
                .title(R.string.retirar_al_monedero)
                .content(R.string.input_amount_to_withdrawal)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(R.string.cantidad, R.string.empty, (dialog, input) -> {
                    // A null result means typedAmount found no usable amount, and the dialog stays
                    // open.
                    Double cantidad = HelperUtil.typedAmount(this, input, R.string.input_amount_to_withdrawal);
                    if (cantidad == null) return;
                    // Compared with the last loaded saldo: with 10.50 on hand, 10.50 is sent and
                    // 10.51 shows insufficient funds.
                    if (saldo >= cantidad) {
                        // sendMoney
                        sendMoney(input.toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                    }

                }).show();
    }

    /**
     * Builds a fresh indeterminate dialog with a transparent window background that neither Back
     * nor an outside touch can dismiss.
     */
    public void showProgress(String details){
        try {
            progressDialog = new ProgressDialog(InvestmentActivity.this, R.style.ProgressDialog);
            ColorDrawable shape = new ColorDrawable(Color.TRANSPARENT);

            progressDialog.getWindow().setBackgroundDrawable(shape);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(details);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch ( NullPointerException ignored){

        }
    }

    /**
     * Withdraws cantidad from this investment; a spinner covers the request and success refreshes
     * the balance and the investment fragment.
     */
    private void sendMoney(String cantidad) {
        showProgress(getResources().getString(R.string.retirando));
        String URL = host + "inversiones/retiro";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // Dismissed first, so the spinner closes whatever the reply contains.
                    progressDialog.dismiss();
                    try {
                        JSONObject jso = new JSONObject(response);
                        Iterator<String> keys = jso.keys();
                        Map<String, String> params = new HashMap<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            params.put(key, jso.getString(key));
                        }

                        if ("OK".equals(params.get("status"))) {
                            // The balance is refreshed two seconds after the success reply rather
                            // than at once.
                            handler.postDelayed(loadAmount, 2000);
                            if (unomas.investmentFragment != null) {
                                unomas.investmentFragment.reload();
                            }
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.withdrawaled), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // "from" takes the profile hash of usuario, which onCreate reads from the session.
                params.put("from", usuario.getProfile().getHash());
                params.put("amount", cantidad);
                params.put("inversion_id", investment.getId());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    private void showPhoneSearchBox(){
        // Cancelable(false) means only Close dismisses it; after a failed search it stays open for
        // another try.
        phoneSearchDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.transfer_tokens))
                .content(R.string.input_username)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.username, R.string.empty, (dialog, input) -> {
                    // Blank input, spaces only included, is rejected before any request is made.
                    if (!input.toString().trim().isEmpty()) {
                        searchPhoneNumber(input.toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                    }

                }).show();
    }

    /**
     * Looks up a user by the trimmed text typed in the search box and, on success, opens the
     * transfer dialog for that user.
     */
    private void searchPhoneNumber(String phone) {
        showProgress(getResources().getString(R.string.searching));
        String URL = host + "wallet/phone/search";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jso = new JSONObject(response);
                        Iterator<String> keys = jso.keys();
                        Map<String, String> params = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            params.put(key, jso.getString(key));
                        }

                        if ("OK".equals(params.get("status"))) {
                            // "user" arrives as nested JSON text and is parsed into its own map,
                            // as loadInvestment does for "inversion".
                            jso = new JSONObject(params.get("user"));
                            keys = jso.keys();
                            Map<String, String> user = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                user.put(key, jso.getString(key));
                            }

                            User u = new User();
                            u.setId(user.get("id"));
                            u.setFirstName(user.get("first_name"));
                            u.setLastName(user.get("last_name"));

                            Profile profile = new Profile();
                            profile.setAvatar(user.get("avatar"));
                            profile.setGender(user.get("gender"));
                            // The phone shown later is the text the user typed, not a value from
                            // the reply.
                            profile.setPhone(phone);

                            u.setProfile(profile);

                            // The search box closes only when a user is found; errors leave it
                            // open.
                            phoneSearchDialog.dismiss();
                            showTransfer2UserBox(u);
                        } else {
                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Builds the transfer dialog, fills the recipient's details into its custom view, shows it and
     * focuses the quantity field.
     */
    private void showTransfer2UserBox(User u){
        MaterialDialog m = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tokens_a_transferir))
                .customView(R.layout.content_transfer_tokens_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog, which) -> {
                    int cantidad;
                    try {
                        // Blank or non-integer text such as "2.5" ends here with a prompt and
                        // leaves the dialog open.
                        cantidad = Integer.parseInt(((EditText) dialog.findViewById(R.id.cantidad)).getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_cantidad), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The amount may not exceed the adquirido count: holding 3, asking for 4 is
                    // refused with no_fund_to_send.
                    if (investment.getAdquirido() >= cantidad) {
                        confirmUserTransaction(u, cantidad);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        ImageView avatar = (ImageView) m.findViewById(R.id.avatar);
        TextView name = (TextView) m.findViewById(R.id.name);
        TextView phone = (TextView) m.findViewById(R.id.phone);
        TextView token = (TextView) m.findViewById(R.id.token);
        EditText cantidad = (EditText) m.findViewById(R.id.cantidad);

        // A non-empty avatar name is loaded from storage with a placeholder on load and on error;
        // otherwise a bundled image is picked by gender.
        if (u.getProfile().getAvatar() != null && !u.getProfile().getAvatar().equals("")){
            Picasso.get().load(storageUrl+"/avatars/"+u.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(avatar);
        } else {
            // Only "m" selects the male image; any other gender value selects the female one.
            if (u.getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
        }

        name.setText(u.getFullname());
        phone.setText(u.getProfile().getPhone());
        token.setText(investment.getTokenSimbol());

        m.show();

        // Focus is requested after show so typing starts in the quantity field.
        cantidad.requestFocus();
    }

    /**
     * Asks for the user's password before sending cantidad tokens to user; the dialog stays open
     * until a send succeeds or the user cancels.
     */
    private void confirmUserTransaction(User user, int cantidad) {
        confirmTransactionDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + cantidad + " " + (cantidad > 1 ? "tokens" : "token") + " " + investment.getName())
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    // Surrounding spaces are trimmed, and a password that is empty after trimming
                    // is not sent.
                    if (!password.getText().toString().trim().isEmpty()) {
                        sendMoney2User(user, cantidad, password.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        showPass.setOnClickListener(view -> {
            // The toggle compares against the shared PasswordTransformationMethod instance: when
            // masked it shows the text, otherwise it masks it again.
            if (password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

        });
        confirmTransactionDialog.show();
    }

    /**
     * Sends cantidad tokens of this investment to user, authorized by password, behind a spinner.
     */
    private void sendMoney2User(User user, int cantidad, String password) {
        showProgress(getResources().getString(R.string.sending));
        String URL = host + "inversiones/send";
        Log.e("URL", URL);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jso = new JSONObject(response);
                        Iterator<String> keys = jso.keys();
                        Map<String, String> params = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            params.put(key, jso.getString(key));
                        }

                        if ("OK".equals(params.get("status"))) {
                            // Reloading the investment refreshes adquirido and, through
                            // loadAmount, the balance as well.
                            loadInvestment();
                            if (unomas.investmentFragment != null) {
                                unomas.investmentFragment.reload();
                            }
                            // The password dialog closes only on success; an error keeps it open
                            // so the password can be re-entered.
                            confirmTransactionDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("inversion_id", investment.getId());
                params.put("usuario_id", user.getId());
                // The count is sent as its decimal text, for example 3 becomes "3".
                params.put("cantidad", String.valueOf(cantidad));
                params.put("password", password);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }
}

/*
 * Shows the user's bingo card counts and runs a multi-step flow for transferring cards to another
 * user. onCreate reads the auth token and calls loadCartillasDisponibles, which fills five
 * counters and sets saldo; the transfer button stays disabled until saldo is positive. Pressing it
 * chains dialogs and requests in a fixed order: showPhoneSearchBox, then searchPhoneNumber, then
 * showTransfer2UserBox, then confirmUserTransaction, then sendCartilla. A successful send calls
 * loadCartillasDisponibles again, so the counters and saldo are refreshed from the server. The
 * shared state is saldo, the session token in usuario, and the progress and dialog fields that
 * later callbacks dismiss.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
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
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BingoActivity extends AppCompatActivity {

    /**
     * Prefix for remote avatar images; showTransfer2UserBox appends "/avatars/" and the avatar
     * file name to it.
     */
    private String avatarBaseUrl;
    private String host;
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Kept as a field so that the success callback in sendCartilla can reach and dismiss it.
     */
    private MaterialDialog confirmTransactionDialog;
    /**
     * Kept as a field because the dialog is built with autoDismiss(false); searchPhoneNumber
     * closes it only after a successful lookup.
     */
    private MaterialDialog phoneSearchDialog;
    private TextView disponibles;
    private TextView ocupadas;
    private TextView transferidas;
    private TextView recibidas;
    private TextView generadas;
    private Button transferir;
    /**
     * Mirrors the "disponibles" count from the last successful load; it caps the quantity a user
     * may transfer and decides whether the transfer button is enabled.
     */
    int saldo = 0;

    /**
     * Carries only the auth token here; every request sends it as the "token" parameter.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingo);

        // The token is read once at creation, so a later session change is not seen by this
        // activity.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        avatarBaseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        disponibles = findViewById(R.id.disponibles);
        ocupadas = findViewById(R.id.ocupadas);
        transferidas = findViewById(R.id.transferidas);
        recibidas = findViewById(R.id.recibidas);
        generadas = findViewById(R.id.generadas);
        transferir = findViewById(R.id.transferir);
        transferir.setOnClickListener(view -> {
            showPhoneSearchBox();
        });
        // Starts disabled so that no transfer can begin before loadCartillasDisponibles has
        // reported a positive balance.
        transferir.setEnabled(false);
        Button jugar = findViewById(R.id.jugar_button);
        jugar.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), GameActivity.class);
            startActivity(intent);
        });
        // Fires an asynchronous request; the counters and the button state are set when the
        // response arrives.
        loadCartillasDisponibles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow just closes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showPhoneSearchBox() {
        // With autoDismiss(false), pressing search leaves the box open, so a failed or empty
        // search can be retried without reopening it.
        phoneSearchDialog = new MaterialDialog.Builder(BingoActivity.this)
                .title(getResources().getString(R.string.transfer_cartillas_to))
                .content(R.string.input_username)
                .autoDismiss(false)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.username, R.string.empty, (dialog, input) -> {
                    // Input made only of spaces counts as empty.
                    if(!input.toString().trim().isEmpty())
                        searchPhoneNumber(input.toString().trim());
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
                }).show();
    }

    /**
     * Looks up the typed text, either a phone number or a username, by sending it as "phone". On
     * status "OK" it builds a User from the nested "user" object and moves on to the quantity
     * dialog. Any other status shows the server's "error" text, and the search box stays open.
     */
    private void searchPhoneNumber(final String phone) {
        showProgress(getResources().getString(R.string.searching));
        String url = host + "wallet/phone/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(BingoActivity.this);
        // Every top-level value is flattened into a string map, so numbers and nested objects
        // arrive as their JSON text.
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = json.getString(key);
                    res.put(key, val);
                }
                // A response without a "status" key is handled as a failure.
                if ("OK".equals(res.get("status"))) {
                    // getString turned the nested user object into text, so it is parsed a second
                    // time here to read its fields.
                    JSONObject userJson = new JSONObject(res.get("user"));
                    Iterator<String> keys = userJson.keys();
                    Map<String, String> userJsonMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = userJson.getString(key);
                        userJsonMap.put(key, val);
                    }
                    User user = new User();
                    user.setId(userJsonMap.get("id"));
                    user.setFirstName(userJsonMap.get("first_name"));
                    user.setLastName(userJsonMap.get("last_name"));
                    Profile profile = new Profile();
                    profile.setAvatar(userJsonMap.get("avatar"));
                    profile.setGender(userJsonMap.get("gender"));
                    // The phone shown later is the text the user typed, not a value taken from the
                    // response.
                    profile.setPhone(phone);
                    user.setProfile(profile);
                    // The search box is closed only on success, right before the next dialog
                    // opens.
                    phoneSearchDialog.dismiss();
                    showTransfer2UserBox(user);

                } else {
                    Toast.makeText(getApplicationContext(),
                            res.get("error"),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", phone);
                return params;
            }
        };
        // The retry count is zero, so Volley does not send the POST a second time after a failure.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);

    }

    /**
     * Asks how many cards to send to the found user and shows that user's avatar, full name and
     * phone. The quantity is checked against saldo here on the device before confirmation is
     * requested.
     */
    private void showTransfer2UserBox(User user) {

        MaterialDialog transferDialog = new MaterialDialog.Builder(BingoActivity.this)
                .title(getResources().getString(R.string.cartillas_to_send))
                .customView(R.layout.content_transfer_cantidad_to_user, true)
                .autoDismiss(false)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog, which) -> {
                    // The layout is assumed to contain an EditText with the id cantidad.
                    EditText cantidadText = (EditText) dialog.findViewById(R.id.cantidad);
                    // Empty, non-numeric, zero or negative text is refused and the dialog stays
                    // open.
                    int cantidad;
                    try {
                        cantidad = Integer.parseInt(cantidadText.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        cantidad = 0;
                    }
                    // Example with saldo 5: "3" goes to confirmation, "7" shows no_fund_to_send,
                    // and "abc" or "0" shows cantidad_no_valida. In the last two cases the dialog
                    // stays open.
                    if (cantidad <= 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantidad_no_valida), Toast.LENGTH_SHORT).show();
                    } else if (saldo >= cantidad) {
                        // The password dialog is built before this one closes, and the quantity is
                        // passed through to sendCartilla unchanged.
                        confirmUserTransaction(user, cantidad);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }
                }).negativeText(R.string.cancel)
                .onNegative((dialog1, which1) -> dialog1.dismiss()).build();
        ImageView avatar = (ImageView) transferDialog.findViewById(R.id.avatar);
        TextView name = (TextView) transferDialog.findViewById(R.id.name);
        TextView phone = (TextView) transferDialog.findViewById(R.id.phone);
        // A non-empty avatar name loads a remote image, with a placeholder while loading and on
        // error. Otherwise a bundled male or female image is chosen by gender.
        if(user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(this.avatarBaseUrl + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        } else {
            // Only the exact value "m" selects the male image; any other gender gets the female
            // one.
            if (user.getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(avatar);
            }
        }
        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());
        transferDialog.show();

    }

    /**
     * Asks for the user's password before the transfer is sent. The dialog cannot be cancelled by
     * back or an outside touch, so it closes only through confirm with a non-empty password or
     * through cancel.
     */
    private void confirmUserTransaction(User user, int cantidad) {

        confirmTransactionDialog = new MaterialDialog.Builder(BingoActivity.this)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + cantidad + " " + getResources().getString(R.string.cartillas))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText password = (EditText) dialog.findViewById(R.id.password);
                    // The trimmed password is what gets sent, so leading and trailing spaces are
                    // never part of it.
                    if (!password.getText().toString().trim().isEmpty()) {
                        dialog.dismiss();
                        sendCartilla(user, cantidad, password.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                }).negativeText(R.string.cancel)
                .onNegative((dialog1, which1) -> dialog1.dismiss())
                .build();
        final EditText password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
        // Toggles the field between masked and plain text each time the eye icon is tapped.
        show_pass.setOnClickListener(v -> {
            if (password.getTransformationMethod() instanceof PasswordTransformationMethod) {
                password.setTransformationMethod(new HideReturnsTransformationMethod());
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        confirmTransactionDialog.show();

    }

    /**
     * Replaces progressDialog with a new blocking spinner. The request callbacks dismiss whichever
     * instance this call stored last.
     */
    public void showProgress(String message) {
        // A NullPointerException during setup is caught and ignored, so the caller's request goes
        // ahead even without a visible spinner.
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Posts the recipient id, the quantity and the password. On "OK" it reloads the counters, so
     * saldo drops by whatever the server recorded. Otherwise it shows the server's "error" text.
     */
    private void sendCartilla(final User destino, final int cantidad, final String password) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "games/bingo/cartillas/send";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(BingoActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = json.getString(key);
                    res.put(key, val);
                }
                if ("OK".equals(res.get("status"))) {
                    // Refreshing from the server, rather than subtracting locally, keeps saldo in
                    // line with what the server actually recorded.
                    loadCartillasDisponibles();
                    confirmTransactionDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(),
                            res.get("error"),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("usuario_id", destino.getId());
                params.put("cantidad", String.valueOf(cantidad));
                params.put("password", password);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);

    }

    /**
     * Fetches the card counters without a progress dialog. On "OK" it fills the five TextViews,
     * updates saldo, and enables or disables the transfer button.
     */
    private void loadCartillasDisponibles() {
        String url = host + "games/bingo/cartillas/disponibles";
        RequestQueue queue = HelperUtil.getRequestQueue(BingoActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> res = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String val = json.getString(key);
                    res.put(key, val);
                }
                if ("OK".equals(res.get("status"))) {
                    disponibles.setText(res.get("disponibles"));
                    ocupadas.setText(res.get("ocupadas"));
                    transferidas.setText(res.get("transferidas"));
                    recibidas.setText(res.get("recibidas"));
                    generadas.setText(res.get("generadas"));
                    // Only the "disponibles" count feeds saldo; the other four counters are
                    // display-only.
                    saldo = Integer.parseInt(res.get("disponibles"));
                    // Example: "disponibles" of "0" disables the button and turns its text dark
                    // green, while "2" enables it with white text.
                    if (saldo > 0) {
                        transferir.setEnabled(true);
                        transferir.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        transferir.setEnabled(false);
                        transferir.setTextColor(getResources().getColor(R.color.greenDark));
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            res.get("error"),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // On a network failure the counters, saldo and the button keep their previous values.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);

    }

}

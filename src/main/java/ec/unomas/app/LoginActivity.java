/*
 * Signs a user in against a remote API with a username and password. It turns the JSON reply into
 * User, Profile and related model objects, stores them in the session and opens the next screen.
 * onCreate wires up the form and opens MainActivity at once when the session already reports a
 * login. login() checks connectivity and input and locks the button, and doLogin() posts a Volley
 * request tagged with this activity. The success handler and onErrorResponse dismiss the progress
 * dialog, any failure calls onLoginFailed to unlock the form, and onDestroy cancels pending
 * requests by the same tag.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaredrummler.android.device.DeviceName;

import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Group;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.ContextWrapper;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Created during field initialisation on the UI thread, so delayed tasks posted here, such as
     * the final finish(), run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Request code passed when the sign-up screen is started for a result.
     */
    private final static int REQUEST_SIGNUP = 0;

    /**
     * doLogin builds the endpoint by plain concatenation with "login", so any path separator must
     * already be part of this value.
     */
    private String host;

    // Session Manager Class
    SessionManager session;

    // UI references.
    private EditText _usernameText;
    private EditText _passwordText;
    private Button _loginButton;
    /**
     * A new dialog is built on each showProgress call and replaces the old reference; this stays
     * null until the first request.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        _usernameText = (EditText) findViewById(R.id.username);
        _passwordText = (EditText) findViewById(R.id.password);
        _loginButton = (Button) findViewById(R.id.sign_in_button);

        // Read here so that doLogin, which runs only after onCreate, always has a base URL.
        host = getString(R.string.api_url);

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn()) {
            // User is already logged in. Take him to main activity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

        if (getIntent().hasExtra("username")) {
            _usernameText.setText(getIntent().getStringExtra("username"));
        }

        // IME_NULL is the action id reported for a hardware Enter key, so Enter in the password
        // field submits the same way as the button.
        _passwordText.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_NULL) {
                login();
                return true;
            }
            return false;
        });

        ImageView showPass = (ImageView) findViewById(R.id.show_pass);

        showPass.setOnClickListener(v -> {
            // Compares the field's transformation with the shared PasswordTransformationMethod
            // singleton; masked text is revealed, and any other state is masked again.
            if (_passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        _loginButton.setOnClickListener(v -> login());

        TextView signupLink = (TextView) findViewById(R.id.link_signup);
        TextView forgotLink = (TextView) findViewById(R.id.link_forgot);

        signupLink.setOnClickListener(v -> {
            // Start the SingupActivity activity
            Intent intent = new Intent(getApplicationContext(), SingupActivity.class);
            // Sign-up is opened for a result under REQUEST_SIGNUP, while the forgot-password
            // screen below is a plain start.
            startActivityForResult(intent, REQUEST_SIGNUP);
        });

        forgotLink.setOnClickListener(v -> {
            // Start the ForgotActivity activity
            Intent intent = new Intent(getApplicationContext(), ForgotActivity.class);
            startActivity(intent);
        });

        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Cancels every queued or in-flight request whose tag is this activity (doLogin sets that
        // tag), so no login callback runs after the activity is gone.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the session field is not set yet and a
        // separate SessionManager is built on the raw base context.
        SessionManager sessionManager = new SessionManager(base);
        // Maps the stored language code to a Locale: pt, en, de, fr, it, ru and jp pass through as
        // they are, and any other value falls back to Spanish. For example, "ru" gives new
        // Locale("ru") and "xx" gives new Locale("es").
        Locale locale = sessionManager.getLang().equals("pt") ? new Locale("pt") :
                sessionManager.getLang().equals("en") ? new Locale("en") :
                        sessionManager.getLang().equals("de") ? new Locale("de") :
                                sessionManager.getLang().equals("fr") ? new Locale("fr") :
                                        sessionManager.getLang().equals("it") ? new Locale("it") :
                                                sessionManager.getLang().equals("ru") ? new Locale("ru") :
                                                        sessionManager.getLang().equals("jp") ? new Locale("jp") : new Locale("es");

        // Wrapping the base context makes this activity's resources resolve strings in the chosen
        // locale from the start.
        super.attachBaseContext(ContextWrapper.wrap(base, locale));
    }

    public void login() {

        // The offline check comes first, so with no network the user sees only the connection
        // message and no field errors.
        if (!Utils.isOnline(this)) {
            ShowMessage.danger(getResources().getString(R.string.check_your_internet_connection), findViewById(android.R.id.content));

            return;
        }

        // Validation runs before the button check, so field errors still appear while a request is
        // pending; a failure also re-enables the button.
        if (!validate()) {
            onLoginFailed();
            return;
        }

        // Ignore repeated taps while a login request is running
        if (!_loginButton.isEnabled()) {
            return;
        }

        // Stays disabled until onLoginFailed or the success handler turns it back on.
        _loginButton.setEnabled(false);

        // Both values are trimmed, matching what validate() checked, so leading and trailing
        // spaces in the password are not sent.
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();

        doLogin(username, password);
    }

    public void showProgress(String message) {
        try {
            // Any exception while building or showing the dialog is swallowed, so the login
            // request is still sent without a visible dialog.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the form after any failure by re-enabling the button and closing the dialog if one
     * exists. An error here is only printed, never rethrown.
     */
    public void onLoginFailed() {
        try {
            _loginButton.setEnabled(true);
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears earlier errors, then marks each bad field so both problems can show at once. The
     * result is false if either field fails. Username must be non-empty with no spaces, and
     * password must be non-empty and at least 4 characters. For example, "ana" with "abc" fails on
     * the password alone, since 3 < 4.
     */
    public boolean validate() {

        boolean valid = true;

        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();

        // Reset errors.
        _usernameText.setError(null);
        _passwordText.setError(null);

        // Check if user entered a username.
        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            // The value is already trimmed, so this catches only inner spaces, such as "john doe".
            if (username.trim().contains(" ")) {
                _usernameText.setError(getString(R.string.error_no_white_space));
                valid = false;
            }
        }

        // Check if user entered a password.
        if (password.isEmpty()) {
            _passwordText.setError(getString(R.string.error_field_required));
            valid = false;

            // Check for a valid password, if the user entered one.
        } else if (password.length() < 4) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }
        return valid;
    }

    private void doLogin(final String username, final String password) {

        showProgress(getResources().getString(R.string.authenticating));

        String url = host + "login";

        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, response -> {
            try {
                // Dismissed before parsing, so the dialog closes on every outcome of a delivered
                // response, successful or not.
                progressDialog.dismiss();

                // Flattens the top-level object into a string map. Nested objects become their
                // JSON text through getString and are parsed again further down, and booleans
                // become "true" or "false". The same flatten pattern repeats for user, profile,
                // country, province, city, profession, group and client.
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> keysIterator = jsonObj.keys();

                Map<String, String> responseMap = new HashMap<>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    responseMap.put(key, jsonObj.getString(key));
                }

                String status = responseMap.get("status");
                // Anything other than exactly "OK", including a missing status, counts as failure
                // and shows the server's "error" text.
                if (!"OK".equals(status)) {

                    ShowMessage.danger(responseMap.get("error"), findViewById(android.R.id.content));
                    onLoginFailed();
                    return;

                }

                jsonObj = new JSONObject(responseMap.get("user"));
                keysIterator = jsonObj.keys();

                Map<String, String> userMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    userMap.put(key, jsonObj.getString(key));
                }

                // Locale.US keeps digit and field parsing the same whatever the device's locale.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                User user = new User();
                user.setId(userMap.get("id"));
                user.setUsername(userMap.get("username"));
                user.setFirstName(userMap.get("first_name"));
                user.setLastName(userMap.get("last_name"));
                user.setEmail(userMap.get("email"));
                // Flags inside user and profile arrive as "1" for true; any other string gives
                // false.
                user.setIsStaff(userMap.get("is_staff").equals("1"));
                user.setIsSuperuser(userMap.get("is_superuser").equals("1"));
                user.setIsActive(userMap.get("is_active").equals("1"));
                // Server timestamps use this pattern; a mismatch throws ParseException, which ends
                // the handler and unlocks the form.
                user.setLastLogin(sdf.parse(userMap.get("last_login")));
                user.setDateJoined(sdf.parse(userMap.get("date_joined")));
                // The auth token is read from the top level of the response, not from the user
                // object.
                user.setAuthToken(responseMap.get("auth_token"));

                jsonObj = new JSONObject((userMap.get("profile")));
                keysIterator = jsonObj.keys();

                Map<String, String> profileMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    profileMap.put(key, jsonObj.getString(key));
                }

                Profile profile = new Profile();
                profile.setId(profileMap.get("id"));
                profile.setPhone(profileMap.get("phone"));
                profile.setCedula(profileMap.get("cedula"));
                profile.setAvatar(profileMap.get("avatar"));
                profile.setAboutMe(profileMap.get("about_me"));
                profile.setGender(profileMap.get("gender"));
                profile.setEstadoCivil(profileMap.get("estado_civil"));
                profile.setDateOfBirth(profileMap.get("date_of_birth"));
                profile.setEdad(profileMap.get("edad"));
                profile.setAddress(profileMap.get("address"));
                profile.setWebsite(profileMap.get("website"));
                profile.setFacebook(profileMap.get("facebook_profile_url"));
                profile.setLinkedin(profileMap.get("linkedin"));
                profile.setWhatsapp(profileMap.get("whatsapp"));
                profile.setHash(profileMap.get("hash"));
                profile.setBhash(profileMap.get("bhash"));
                profile.setEhash(profileMap.get("ehash"));
                profile.setThash(profileMap.get("thash"));
                profile.setUhash(profileMap.get("uhash"));
                profile.setMoneda(profileMap.get("moneda"));
                profile.setLang(profileMap.get("lang"));
                profile.setStyle(profileMap.get("style"));
                profile.setHasBiz(profileMap.get("has_biz").equals("1"));
                profile.setHasDomain(profileMap.get("has_domain").equals("1"));
                profile.setHasCab(profileMap.get("has_cab").equals("1"));
                profile.setHasBike(profileMap.get("has_bike").equals("1"));
                profile.setDeliveryGuy(profileMap.get("is_delivery_guy").equals("1"));
                profile.setHasRelationship(profileMap.get("has_relationship").equals("1"));
                profile.setNotifyCajeros(profileMap.get("notify_cajeros").equals("1"));
                profile.setNotifySpeak(profileMap.get("notify_speak").equals("1"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble(profileMap.get("rank")));

                jsonObj = new JSONObject(profileMap.get("country"));
                keysIterator = jsonObj.keys();

                Map<String, String> tempMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    tempMap.put(key, jsonObj.getString(key));
                }

                Country country = new Country();
                country.setId(tempMap.get("id"));
                country.setCode(tempMap.get("code"));
                country.setName(tempMap.get("name"));
                country.setIso(tempMap.get("iso"));
                country.setExt(tempMap.get("ext"));
                country.setPaymentez(tempMap.get("paymentez").equals("1"));
                profile.setCountry(country);

                jsonObj = new JSONObject(profileMap.get("province"));
                keysIterator = jsonObj.keys();

                tempMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    tempMap.put(key, jsonObj.getString(key));
                }

                Province province = new Province();
                province.setId(tempMap.get("id"));
                province.setName(tempMap.get("name"));
                profile.setProvince(province);

                jsonObj = new JSONObject(profileMap.get("city"));
                keysIterator = jsonObj.keys();

                tempMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    tempMap.put(key, jsonObj.getString(key));
                }

                City city = new City();
                city.setId(tempMap.get("id"));
                city.setName(tempMap.get("name"));
                profile.setCity(city);

                jsonObj = new JSONObject(profileMap.get("profession"));
                keysIterator = jsonObj.keys();

                tempMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    tempMap.put(key, jsonObj.getString(key));
                }

                Profession profession = new Profession();
                profession.setId(tempMap.get("id"));
                profession.setName(tempMap.get("name"));
                profile.setProfession(profession);

                jsonObj = new JSONObject(userMap.get("group"));
                keysIterator = jsonObj.keys();

                tempMap = new HashMap<String, String>();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    tempMap.put(key, jsonObj.getString(key));
                }

                Group group = new Group();
                group.setId(tempMap.get("id"));
                group.setName(tempMap.get("name"));

                // getString turns a JSON null into the text "null", so this test covers both an
                // absent key and an explicit null; the client is attached only when a real object
                // is present.
                if (userMap.get("client") != null && !userMap.get("client").equals("null")) {
                    JSONObject jObj = new JSONObject(userMap.get("client"));
                    Iterator<String> clientKeys = jObj.keys();

                    Map<String, String> tMap = new HashMap<>();
                    while (clientKeys.hasNext()) {
                        String key = clientKeys.next();
                        tMap.put(key, jObj.getString(key));
                    }

                    Cliente cliente = new Cliente();
                    cliente.setId(tMap.get("id"));
                    cliente.setIdentification(tMap.get("identification"));
                    cliente.setTipoidentificacionId(tMap.get("tipoidentificacion_id"));

                    user.setClient(cliente);
                }

                // Top-level flags go through Boolean.parseBoolean, so only "true" in any letter
                // case counts. A value of "1", or a missing key, gives false, unlike the "1"
                // convention used for nested flags.
                profile.setIsAgent(Boolean.parseBoolean(responseMap.get("is_agent")));
                user.setProfile(profile);
                user.setGroup(group);

                Boolean isNew = Boolean.parseBoolean(responseMap.get("is_new"));
                Boolean isActive = Boolean.parseBoolean(responseMap.get("is_active"));

                // A missing has_umc key counts as false.
                Boolean hasUmc = responseMap.containsKey("has_umc") && Boolean.parseBoolean(responseMap.get("has_umc"));

                // Creating user login session
                session.createLoginSession(user);
                session.setHasUmc(hasUmc);


                Configuration conf = new Configuration();
                // Applies the profile's language to this activity's resources.
                conf.locale = new Locale(user.getProfile().getLang());
                getResources().updateConfiguration(conf, null);
                // Unlocked here because a successful parse never passes through onLoginFailed.
                _loginButton.setEnabled(true);

                // An empty phone always sends the user to PhoneActivity, whatever is_active says.
                // Otherwise an active account is marked logged in and goes to MainActivity, and an
                // inactive one goes to NewDeviceActivity. setLogin is called only on the active
                // path.
                if (user.getProfile().getPhone().equals("")) {
                    Intent mi = new Intent(getApplicationContext(), PhoneActivity.class);
                    mi.putExtra("is_new", isNew);
                    startActivity(mi);
                } else {
                    if (isActive) {
                        session.setLogin();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), NewDeviceActivity.class);
                        startActivity(intent);
                    }
                }

                // Every success branch finishes this screen 300 ms after starting the next
                // activity.
                handler.postDelayed(this::finish, 300);
            } catch (JSONException | ParseException ex) {
                ex.printStackTrace();
                ShowMessage.danger(ex.getMessage(), findViewById(android.R.id.content));
                onLoginFailed();
            }
        }, this::onErrorResponse
        ) {
            // Volley sends these pairs as the form-encoded POST body. Besides the credentials,
            // they carry a fixed app marker, the ANDROID_ID value, the device model name and the
            // platform.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app", "1+");
                params.put("username", username);
                params.put("password", password);
                params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("device_name", DeviceName.getDeviceName());
                params.put("platform", "Android");
                return params;
            }
        };

        // The default timeout with no retries is passed to the retry policy; the request is sent once.
        int socketTimeOut = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, 0, 0f);
        stringRequest.setRetryPolicy(retryPolicy);
        // This tag is what onDestroy's cancelAll matches.
        stringRequest.setTag(this);
        HelperUtil.getRequestQueue(this).add(stringRequest);
    }

    /**
     * Handles transport and HTTP failures by closing the dialog, showing Volley's message and
     * unlocking the form.
     */
    private void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content));
        onLoginFailed();
    }

    private static final String EMAIL = "email";
}

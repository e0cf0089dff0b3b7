/*
 * Collects a vehicle's name and marca, plus optional tracker phone, IMEI and six-character
 * password, and posts them as a form to the tracking/subscribe endpoint. onCreate reads the
 * session's auth token and identification, sends users without an identification to the client
 * data screen, then wires the tracker checkbox, the terms link and the submit button. The button
 * runs validate and, only on success, subscribe, which disables the button, shows a progress
 * dialog and queues the POST. Both response paths dismiss that dialog and re-enable the button.
 * progressDialog is shared between showProgress and those callbacks, so showProgress has to run
 * before the request is queued.
 */
package ec.unomas.app.tracking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuscribeVehicleActivity extends AppCompatActivity {

    /**
     * Set by showProgress and dismissed by both request callbacks; it stays null until the first
     * save.
     */
    private ProgressDialog progressDialog;
    @BindView(R.id.vehicle_name)
    EditText _vehicle_name;
    @BindView(R.id.vehicle_marca)
    EditText _vehicle_marca;
    /**
     * Controls both the visibility of the tracker fields and whether validate requires them.
     */
    @BindView(R.id.have_tracker)
    CheckBox _have_tracker;
    @BindView(R.id.tracker_info_wrapper)
    LinearLayout _tracker_info_wrapper;
    @BindView(R.id.phone)
    EditText _phone;
    @BindView(R.id.tracker_imei)
    EditText _tracker_imei;
    @BindView(R.id.tracker_password)
    EditText _tracker_password;
    @BindView(R.id.subscription_contract)
    TextView _subscription_contract;
    @BindView(R.id.suscribe_btn)
    Button _suscribe_btn;
    private FragmentManager fm;
    SessionManager session;

    /**
     * Holds only the auth token and client identification copied from the session in onCreate;
     * getParams reads the token when the request is sent.
     */
    private User usuario = new User();
    /**
     * Base API address from resources; subscribe appends "tracking/subscribe" to it directly,
     * adding no separator.
     */
    private String host;

    /**
     * Application object, used after a successful save to reach its tracking fragment.
     */
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suscribe_vehicle);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();

        // View injection with Butterknife
        ButterKnife.bind(this);

        // Session
        session = new SessionManager(getApplicationContext());

        // The keys read are "auth_token" and "identification"; a key absent from the map yields
        // null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getClient().setIdentification(user.get("identification"));

        // A missing identification means the user is not yet a client. They are sent to the client
        // data form, and this screen finishes without building the rest.
        if(usuario.getClient().getIdentification() == null){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.be_client_first), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), ClientDataActivity.class);
            i.putExtra("btn", "track");
            startActivity(i);
            finish();
            return;
        }

        host = getString(R.string.api_url);

        // The info dialog is shown on each pass through onCreate for a user who has an
        // identification.
        showInfoBox();

        // Tracker fields start hidden whatever the checkbox's initial state; the listener only
        // reacts to later changes.
        _tracker_info_wrapper.setVisibility(View.GONE);
        _have_tracker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                _tracker_info_wrapper.setVisibility(View.VISIBLE);
            } else {
                _tracker_info_wrapper.setVisibility(View.GONE);
            }
        });
        _subscription_contract.setOnClickListener(v -> {
            TermsFragment termsFragment = new TermsFragment();
            Bundle bundle = new Bundle();
            // The terms dialog gets a slug built from the session language, e.g. language "es"
            // gives "comandos_es".
            bundle.putString("slug", "comandos_" + session.getLang());
            termsFragment.setArguments(bundle);
            termsFragment.show(getSupportFragmentManager(), "comandos");
        });

        _suscribe_btn.setOnClickListener(v -> {
            if (validate()) {
                subscribe();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new non-cancelable indeterminate dialog on each call and stores it in
     * progressDialog, replacing any earlier reference; a NullPointerException while setting it up
     * is caught and ignored.
     */
    public void showProgress(String msg){
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }catch (NullPointerException e){}
    }

    private void showInfoBox(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.rastreo_vehicular))
                .customView(R.layout.content_rastreo_vehicular, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Clears all five errors first, then checks every rule without stopping at the first failure,
     * so each invalid field shows its own error at once. Tracker fields are required only while
     * the checkbox is checked. Example: checked with password "12345" gives the length error;
     * unchecked, an empty password passes.
     */
    public boolean validate(){
        boolean valid = true;

        String vehicle_name = _vehicle_name.getText().toString().trim();
        String vehicle_marca = _vehicle_marca.getText().toString().trim();
        String phone = _phone.getText().toString().trim();
        String tracker_imei = _tracker_imei.getText().toString().trim();
        String tracker_password = _tracker_password.getText().toString().trim();

        _vehicle_name.setError(null);
        _vehicle_marca.setError(null);
        _phone.setError(null);
        _tracker_imei.setError(null);
        _tracker_password.setError(null);

        if (vehicle_name.isEmpty()) {
            _vehicle_name.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (vehicle_marca.isEmpty()) {
            _vehicle_marca.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (_have_tracker.isChecked() && phone.isEmpty()) {
            _phone.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (_have_tracker.isChecked() && tracker_imei.isEmpty()) {
            _tracker_imei.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // The password must be exactly 6 characters after trimming; an empty value gets the
        // required message rather than the length one.
        if (_have_tracker.isChecked() && tracker_password.isEmpty()) {
            _tracker_password.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (_have_tracker.isChecked() && tracker_password.length()!= 6) {
            _tracker_password.setError(getString(R.string.error_length_6));
            valid = false;
        }
        return valid;
    }

    /**
     * Reached from the button after validate has passed; the check here returns early with the
     * button enabled. Field values are captured before queuing, so getParams sends what was on
     * screen at submit time.
     */
    public void subscribe() {
        if (!validate()) {
            _suscribe_btn.setEnabled(true);
            return;
        }

        _suscribe_btn.setEnabled(false);

        // Name and marca are upper-cased, e.g. " abc 123 " becomes "ABC 123"; phone, IMEI and
        // password are only trimmed.
        final String vehicle_name = _vehicle_name.getText().toString().trim().toUpperCase();
        final String marca = _vehicle_marca.getText().toString().trim().toUpperCase();
        final String phone = _phone.getText().toString().trim();
        final String imei = _tracker_imei.getText().toString().trim();
        final String pass = _tracker_password.getText().toString().trim();

        showProgress(getResources().getString(R.string.saving));
        String url = host + "tracking/subscribe";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    // Both callbacks dismiss the dialog and re-enable the button first, so a parse
                    // failure or server rejection leaves the form ready to resubmit.
                    progressDialog.dismiss();
                    _suscribe_btn.setEnabled(true);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Every top-level value is flattened to a string. A response without
                        // "status" is handled as a failure.
                        Iterator x = jsonResponse.keys();
                        Map<String, String> dataResponse = new HashMap<>();
                        while (x.hasNext()) {
                            String key = (String) x.next();
                            dataResponse.put(key, jsonResponse.getString(key));
                        }
                        // Only the exact string "OK" counts as success; any other status shows the
                        // server's "error" value as the toast text.
                        if ("OK".equals(dataResponse.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved),Toast.LENGTH_SHORT).show();
                            // Refreshes the tracking list held by the application object, if it
                            // is open, before closing.
                            if (unomas.trackingFragment != null) unomas.trackingFragment.loadTracking();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), dataResponse.get("error"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A body that is not a JSON object is reported with the same message as a
                        // network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _suscribe_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();

                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("name", vehicle_name);
                params.put("marca", marca);
                // The tracker fields are sent even when the box is unchecked, carrying whatever
                // text they hold, possibly empty; has_tracker marks which case applies.
                params.put("has_tracker", _have_tracker.isChecked() ? "SI" : "NO");
                params.put("phone", phone);
                params.put("imei", imei);
                params.put("pass", pass);
                return params;
            }
        };

        // add it to the RequestQueue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        // The retry policy set just above allows no retries, so a failed POST is reported once and
        // never resent.
        requestQueue.add(stringRequest);
    }
}

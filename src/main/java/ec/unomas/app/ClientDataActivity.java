/*
 * Shows and edits the client record tied to the signed-in user: identification type and number,
 * razon social, address, phone, email, country, province and city. onCreate builds a User from the
 * session's saved details, wires the pickers and the save button, then posts the token to
 * "clients/show". The reply either supplies the client, or, when it is null, the client is built
 * from the session profile; fillData then copies it into the views. Picker dialogs report choices
 * through setCountry, setProvince and setCity, which keep country, province and city consistent.
 * Saving runs validate, posts every field to "clients/update", stores the client in the session
 * and moves on according to the "btn" extra.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.tracking.SuscribeVehicleActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDataActivity extends AppCompatActivity {

    /**
     * Session store, read once in onCreate for the saved user details and written after a
     * successful save.
     */
    SessionManager session;
    /**
     * Replaced on each showProgress call and dismissed by both callbacks of the update request.
     */
    private ProgressDialog progressDialog;
    /**
     * Fragment manager on which the three picker dialogs are shown.
     */
    private FragmentManager fm;

    /**
     * The view fields below are assigned by ButterKnife.bind(this) in onCreate, so they stay null
     * until that call.
     */
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;
    @BindView(R.id.identification) EditText _identificationText;
    @BindView(R.id.razon_social) EditText _razonSocialText;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.save_btn) Button _save_btn;

    /**
     * Holds the session profile (used as defaults) and the client being edited; every listener,
     * both requests and validate read or write its client.
     */
    private User usuario = new User();
    /**
     * Set from the "btn" extra, with at most one of the two true; after a successful save they
     * pick the next screen.
     */
    private Boolean open_suscribe = false;
    private Boolean open_suscribe_vehicle = false;
    /**
     * Application object; after a plain save its ordersActivity, when set, is asked to refresh its
     * user.
     */
    private UNOMAS unomas;

    /**
     * Order matters here: views are bound before the listeners use them, and host is set before
     * loadClientData builds its URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_data);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // These session values become the profile defaults; any of them is null when the session
        // map lacks that key.
        HashMap<String, String> dataUser = session.getUserDetails();
        usuario.setAuthToken(dataUser.get("auth_token"));
        usuario.setFirstName(dataUser.get("first_name"));
        usuario.setLastName(dataUser.get("last_name"));
        usuario.setEmail(dataUser.get("email"));

        Country country = new Country();
        country.setId(dataUser.get("country_id"));
        country.setName(dataUser.get("country_name"));
        usuario.getProfile().setCountry(country);

        Province province = new Province();
        province.setId(dataUser.get("province_id"));
        province.setName(dataUser.get("province_name"));
        usuario.getProfile().setProvince(province);

        City city = new City();
        city.setId(dataUser.get("city_id"));
        city.setName(dataUser.get("city_name"));
        usuario.getProfile().setCity(city);

        usuario.getProfile().setPhone(dataUser.get("phone"));
        usuario.getProfile().setAddress(dataUser.get("address"));
        // The session identification is only a starting value; a client returned by the server
        // replaces the whole client object.
        usuario.getClient().setIdentification(dataUser.get("identification"));

        // The "btn" extra picks the save label and what follows a save: "next" opens
        // SuscribeActivity, "track" opens SuscribeVehicleActivity, and "save" or any other value
        // just closes the screen. Without the extra, the layout's own label stays.
        if(getIntent().hasExtra("btn")){
            if(getIntent().getStringExtra("btn").equals("next")){
                _save_btn.setText(getResources().getString(R.string.next));
                open_suscribe = true;
            } else if(getIntent().getStringExtra("btn").equals("track")){
                _save_btn.setText(getResources().getString(R.string.next));
                open_suscribe_vehicle = true;
            } else if(getIntent().getStringExtra("btn").equals("save")){
                _save_btn.setText(getResources().getString(R.string.save));
            } else {
                _save_btn.setText(getResources().getString(R.string.update));
            }
        }

        _country_btn.setOnClickListener(v -> {
            CountryFragment fragment = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity","ClientDataActivity");
            fragment.setArguments(args);
            fragment.show(fm, "select_country");
        });

        _province_btn.setOnClickListener(v -> {
            // Provinces depend on the chosen country, so this picker opens only once the client
            // has a country, whose id is passed to the dialog.
            if(usuario.getClient().getCountry() == null){
                ShowMessage.info(getResources().getString(R.string.select_your_country_first), findViewById(android.R.id.content));
            } else {
                ProvinceFragment fragment = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity","ClientDataActivity");
                args.putString("country_id",usuario.getClient().getCountry().getId());
                fragment.setArguments(args);
                fragment.show(fm, "select_province");
            }
        });

        _city_btn.setOnClickListener(v -> {
            // The city picker needs both the country id and the province id. It assumes a country
            // is set whenever a province is, which setCountry keeps true by clearing the lower
            // levels.
            if(usuario.getClient().getProvince() == null){
                ShowMessage.info(getResources().getString(R.string.select_your_province_first), findViewById(android.R.id.content));
            } else {
                CityFragment fragment = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity","ClientDataActivity");
                args.putString("country_id",usuario.getClient().getCountry().getId());
                args.putString("province_id",usuario.getClient().getProvince().getId());
                fragment.setArguments(args);
                fragment.show(fm, "select_city");
            }
        });

        _tipo_identificacion_btn.setOnClickListener(v -> showIDTypesDialog());

        // A tap runs validate and sends the update request only if validation passes.
        _save_btn.setOnClickListener(v -> {
            updateClientData();
        });

        // This must happen before loadClientData below, which builds its endpoint URL from host.
        host = getString(R.string.api_url);

        loadClientData();

        // Keeps the soft keyboard closed when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the client record. On success, usuario's client is replaced or built from the
     * profile and then shown by fillData. Network and parse failures only show a toast and leave
     * the views as they were.
     */
    private void loadClientData() {

        String url = host+"clients/show";

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                // Flattens the top level into strings with getString, so nested objects become
                // their JSON text and are parsed again below. For example,
                // {"status":"OK","client":{"id":"7",...}} puts the client object's JSON text under
                // "client" in mapThis.
                Iterator iterator = jObj.keys();
                Map<String, String> mapThis = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jObj.getString(key);
                    mapThis.put(key,value);
                }
                String status = mapThis.get("status");
                // A reply without "status" is handled as a failure.
                if("OK".equals(status)){

                    // A JSON null client comes out of getString as the text "null", meaning there
                    // is no client for this user yet.
                    if(!mapThis.get("client").equals("null")){

                        JSONObject jClient = new JSONObject(mapThis.get("client"));
                        Iterator iterator2 = jClient.keys();
                        Map<String, String> mapClient = new HashMap<>();
                        while (iterator2.hasNext()) {
                            String key = (String) iterator2.next();
                            String value = jClient.getString(key);
                            mapClient.put(key,value);
                        }
                        Cliente client = new Cliente();
                        client.setId(mapClient.get("id"));
                        client.setTipoidentificacionId(mapClient.get("tipoidentificacion_id"));
                        client.setIdentification(mapClient.get("identification"));
                        client.setRazonSocial(mapClient.get("razon_social"));
                        client.setAddress(mapClient.get("address"));
                        client.setEmail(mapClient.get("email"));
                        client.setPhone(mapClient.get("phone"));

                        // Country, province and city are each read as a nested object and
                        // flattened the same way as the outer levels.
                        JSONObject jCountry = new JSONObject(mapClient.get("country"));
                        Iterator iterator3 = jCountry.keys();
                        Map<String, String> mapCountry = new HashMap<>();
                        while (iterator3.hasNext()) {
                            String key = (String) iterator3.next();
                            String value = jCountry.getString(key);
                            mapCountry.put(key,value);
                        }
                        Country country = new Country();
                        country.setId(mapCountry.get("id"));
                        country.setName(mapCountry.get("name"));
                        country.setExt(mapCountry.get("ext"));
                        client.setCountry(country);

                        JSONObject jProvince = new JSONObject(mapClient.get("province"));
                        Iterator iterator4 = jProvince.keys();
                        Map<String, String> mapProvince = new HashMap<>();
                        while (iterator4.hasNext()) {
                            String key = (String) iterator4.next();
                            String value = jProvince.getString(key);
                            mapProvince.put(key,value);
                        }
                        Province province = new Province();
                        province.setId(mapProvince.get("id"));
                        province.setName(mapProvince.get("name"));
                        client.setProvince(province);

                        JSONObject jCity = new JSONObject(mapClient.get("city"));
                        Iterator iterator5 = jCity.keys();
                        Map<String, String> mapCity = new HashMap<>();
                        while (iterator5.hasNext()) {
                            String key = (String) iterator5.next();
                            String value = jCity.getString(key);
                            mapCity.put(key,value);
                        }
                        City city = new City();
                        city.setId(mapCity.get("id"));
                        city.setName(mapCity.get("name"));
                        client.setCity(city);

                        // Replaces the whole client, so values set earlier from the session, such
                        // as the identification, are dropped.
                        usuario.setClient(client);

                    } else {
                        // With no stored client, the defaults come from the session profile: type
                        // id "2", which fillData shows as cedula, and the first and last name
                        // joined by a space as razon social, e.g. "A" and "B" give "A B".
                        usuario.getClient().setCountry(usuario.getProfile().getCountry());
                        usuario.getClient().setProvince(usuario.getProfile().getProvince());
                        usuario.getClient().setCity(usuario.getProfile().getCity());
                        usuario.getClient().setTipoidentificacionId("2");
                        usuario.getClient().setRazonSocial(usuario.getFirstName()+" "+usuario.getLastName());
                        usuario.getClient().setAddress(usuario.getProfile().getAddress());
                        usuario.getClient().setEmail(usuario.getEmail());
                        usuario.getClient().setPhone(usuario.getProfile().getPhone());
                    }

                    fillData();

                } else {
                    // Replies other than OK carry their message under "error", and it is shown as
                    // is.
                    String error = mapThis.get("error");
                    Toast.makeText(getApplicationContext(),
                            error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // This branch is also reached when any nested object is malformed.
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            /**
             * Request POST parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Only the auth token is posted for the lookup.
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        // Zero retries and zero backoff mean a failed request is not resent, and the error
        // callback fires instead.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0f));

        queue.add(strReq);
    }

    /**
     * Builds a new modal spinner that cannot be cancelled by back or outside taps. Each call
     * overwrites progressDialog, so only the latest dialog can be dismissed through the field.
     */
    public void showProgress(String message){
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e){

        }
    }

    /**
     * API base URL taken from resources in onCreate. Endpoint paths are appended directly, so the
     * value needs its own trailing separator.
     */
    private String host;

    public void setCountry(Country c){
        // Picking the same country keeps the province and city. A different country clears both,
        // because they belong to the old country. No current country counts as a different one;
        // a current country is assumed to have a non-null id.
        if(usuario.getClient().getCountry() == null || !usuario.getClient().getCountry().getId().equals(c.getId())){
            usuario.getClient().setCountry(c);
            usuario.getClient().setProvince(null);
            usuario.getClient().setCity(null);

            // The labels go back to their prompts so that the cleared province and city no longer
            // look chosen.
            _country_btn.setText(c.getName());
            _province_btn.setText(getResources().getString(R.string.select_your_province));
            _city_btn.setText(getResources().getString(R.string.select_your_city));

        }
    }

    /**
     * Any province pick, including the same one again, clears the city, because cities are chosen
     * within a province.
     */
    public void setProvince(Province p){
        usuario.getClient().setProvince(p);
        usuario.getClient().setCity(null);

        _province_btn.setText(p.getName());
        _city_btn.setText(getResources().getString(R.string.select_your_city));
    }

    /**
     * Only the city changes; the country and province stay as they are.
     */
    public void setCity(City c){
        usuario.getClient().setCity(c);

        _city_btn.setText(c.getName());
    }

    /**
     * Maps the chosen label back to a type id by comparing text: cedula gives "2", RUC gives "1"
     * and pasaporte gives "3". A label that matches none keeps the previous id but still puts the
     * new text on the button.
     */
    public void showIDTypesDialog(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if(text.equals(getResources().getString(R.string.cedula))){
                        usuario.getClient().setTipoidentificacionId("2");
                    } else if (text.equals(getResources().getString(R.string.ruc))){
                        usuario.getClient().setTipoidentificacionId("1");
                    } else if (text.equals(getResources().getString(R.string.pasaporte))){
                        usuario.getClient().setTipoidentificacionId("3");
                    }
                    _tipo_identificacion_btn.setText(text);
                })
                .show();
    }

    /**
     * Copies the client into the views, so it needs non-null country, province, city and type id.
     * A type id other than "1", "2" or "3" leaves the type button's text unchanged.
     */
    public void fillData(){
        _country_btn.setText(usuario.getClient().getCountry().getName());
        _province_btn.setText(usuario.getClient().getProvince().getName());
        _city_btn.setText(usuario.getClient().getCity().getName());
        if(usuario.getClient().getTipoidentificacionId().equals("1")){
            _tipo_identificacion_btn.setText(getResources().getString(R.string.ruc));
        } else if(usuario.getClient().getTipoidentificacionId().equals("2")){
            _tipo_identificacion_btn.setText(getResources().getString(R.string.cedula));
        } else if(usuario.getClient().getTipoidentificacionId().equals("3")){
            _tipo_identificacion_btn.setText(getResources().getString(R.string.pasaporte));
        }
        _identificationText.setText(usuario.getClient().getIdentification());
        _razonSocialText.setText(usuario.getClient().getRazonSocial());
        _addressText.setText(usuario.getClient().getAddress());
        _emailText.setText(usuario.getClient().getEmail());
        // Phone is shown from the client; the next save sends whatever this field holds.
        _phoneText.setText(usuario.getClient().getPhone());
    }

    /**
     * Copies the trimmed fields into the client first, so the client holds the edited values even
     * when validation fails. Earlier errors are cleared so only current problems show. Each empty
     * text field gets its own error, but for location only the first missing level (country, then
     * province, then city) is reported.
     */
    public boolean validate() {
        boolean valid = true;

        usuario.getClient().setIdentification(_identificationText.getText().toString().trim());
        usuario.getClient().setRazonSocial(_razonSocialText.getText().toString().trim());
        usuario.getClient().setEmail(_emailText.getText().toString().trim());
        usuario.getClient().setPhone(_phoneText.getText().toString().trim());
        usuario.getClient().setAddress(_addressText.getText().toString().trim());

        _identificationText.setError(null);
        _razonSocialText.setError(null);
        _emailText.setError(null);
        _phoneText.setError(null);
        _addressText.setError(null);

        if (usuario.getClient().getIdentification().isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (usuario.getClient().getRazonSocial().isEmpty()) {
            _razonSocialText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (usuario.getClient().getEmail().isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Utils.isValidEmail(usuario.getClient().getEmail())) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        if (usuario.getClient().getPhone().isEmpty()) {
            _phoneText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (usuario.getClient().getAddress().isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if(usuario.getClient().getCountry() == null){
            ShowMessage.info(getResources().getString(R.string.select_your_country), findViewById(android.R.id.content));
            valid = false;
        } else if(usuario.getClient().getProvince() == null){
            ShowMessage.info(getResources().getString(R.string.select_your_province), findViewById(android.R.id.content));
            valid = false;
        } else if(usuario.getClient().getCity() == null){
            ShowMessage.info(getResources().getString(R.string.select_your_city), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * On failure the button is re-enabled so the user can correct the fields and tap again.
     */
    public void updateClientData(){

        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        }

        saveClientData();

    }

    /**
     * Disables save until a reply arrives, so one tap sends one update; both callbacks dismiss the
     * spinner and enable the button again.
     */
    public void saveClientData(){

        _save_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.updating));

        String url = host+"clients/update";

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            try {
                JSONObject jObj = new JSONObject(response);
                // Same flattening as in loadClientData; only "status" and "error" are read here.
                Iterator iterator = jObj.keys();
                Map<String, String> mapThis = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jObj.getString(key);
                    mapThis.put(key,value);
                }
                String status = mapThis.get("status");
                if("OK".equals(status)){

                    // The session copy is changed only after the server answers OK.
                    session.updateClient(usuario.getClient());

                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();

                    if(open_suscribe){
                        Intent intent2 = new Intent(getApplicationContext(), SuscribeActivity.class);
                        startActivity(intent2);
                    } else if(open_suscribe_vehicle){
                        Intent intent2 = new Intent(getApplicationContext(), SuscribeVehicleActivity.class);
                        startActivity(intent2);
                    } else {
                        // With neither flag set, a registered orders screen, if there is one,
                        // refreshes its user before this screen closes.
                        if(unomas.ordersActivity != null){
                            unomas.ordersActivity.updateUser();
                        }
                    }

                    // Every OK reply closes this screen, whether or not another screen was opened.
                    finish();

                } else {
                    String error = mapThis.get("error");
                    Toast.makeText(getApplicationContext(),
                            error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                // JSON error
            }

        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            /**
             * Request POST parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // getParams reads usuario when Volley sends the request; validate has already
                // checked that country, province and city are set.
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("country_id", usuario.getClient().getCountry().getId());
                params.put("province_id", usuario.getClient().getProvince().getId());
                params.put("city_id", usuario.getClient().getCity().getId());
                params.put("tipoidentificacion_id", usuario.getClient().getTipoidentificacionId());
                params.put("identification", usuario.getClient().getIdentification());
                params.put("razon_social", usuario.getClient().getRazonSocial());
                params.put("address", usuario.getClient().getAddress());
                params.put("phone", usuario.getClient().getPhone());
                params.put("email", usuario.getClient().getEmail());

                return params;
            }

        };

        // Same single-attempt policy as the load request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0, 0.0f));

        queue.add(strReq);
    }
}

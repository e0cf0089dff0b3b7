/*
 * Collects the extra details a signed-in user must give to join a sponsor network, then submits
 * them. onCreate seeds the shared usuario from the session and fills the form, and loadClientData
 * then posts to clients/show so that fillData can show the stored or derived client data. The save
 * button runs validar: validate checks the form, querySponsor looks up the sponsor code, and
 * confirmSponsor shows that sponsor and opens the contract dialog once the user confirms.
 * registrar runs RegistroTask off the main thread to post to network/join; on success it updates
 * the session, restarts MainActivity and closes this screen. A nested VideoFragment embeds a
 * YouTube player that cues one fixed video.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.dialogs.WinnerContractFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Group;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WinnerSignUpActivity extends AppCompatActivity {

    private String host;
    /**
     * Base URL for avatar images, read from resources in onCreate and used only by confirmSponsor
     * to build the sponsor's avatar address.
     */
    private String s3 = "";

    SessionManager session;

    private UNOMAS unomas;

    /**
     * Signed-in user rebuilt from the session in onCreate. Its auth token is read by every
     * request, and its client part is replaced or filled by loadClientData and then read by
     * fillData, showIDTypesDialog and RegistroTask.
     */
    private User usuario = new User();

    /**
     * Created by showProgress and dismissed by RegistroTask's onPostExecute or onCancelled. Those
     * callbacks rely on registrar calling showProgress before it starts the task.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.patrocinador) EditText _patrocinadorText;
    @BindView(R.id.identification) EditText _identificationText;
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.estado_civil_btn) Button _estado_civil_btn;
    @BindView(R.id.accion_left) RadioButton _accion_left;
    @BindView(R.id.accion_right) RadioButton _accion_right;
    @BindView(R.id.save_btn) Button _registrar_btn;

    /**
     * Holds the localized label shown on the marital-status button, not the server code.
     * RegistroTask maps it back, so choosing the casado label sends "CASADO/A".
     */
    private String _estado_civil;

    /**
     * Reference to the running registration task; the task clears it when it finishes or is
     * cancelled.
     */
    private RegistroTask mRegistroTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_winner_sign_up);

        unomas = (UNOMAS)getApplication();

        // Binding must come after setContentView and before any bound view field is used below.
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // HashMap.get returns null for any key the session lacks, so these profile fields can
        // start out null.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setCedula(user.get("cedula"));
        usuario.getProfile().setAddress(user.get("address"));
        usuario.getProfile().setEstadoCivil(user.get("estado_civil"));

        // The identification field first shows the profile's cedula. fillData later replaces it
        // with the client's identification once the server answers.
        usuario.getClient().setIdentification(user.get("identification"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        _identificationText.setText(usuario.getProfile().getCedula());
        _addressText.setText(usuario.getProfile().getAddress());

        // The default is the soltero label. A stored value replaces it only when it exactly
        // matches one of the four uppercase codes, so "casado/a" in lower case stays soltero.
        _estado_civil = getResources().getString(R.string.soltero);
        if ( usuario.getProfile().getEstadoCivil() != null && !usuario.getProfile().getEstadoCivil().isEmpty() ) {
            if (usuario.getProfile().getEstadoCivil().equals("SOLTERO/A")) {
                _estado_civil = getResources().getString(R.string.soltero);
            }
            if (usuario.getProfile().getEstadoCivil().equals("CASADO/A")) {
                _estado_civil = getResources().getString(R.string.casado);
            }
            if (usuario.getProfile().getEstadoCivil().equals("DIVORCIADO/A")) {
                _estado_civil = getResources().getString(R.string.divorciado);
            }
            if (usuario.getProfile().getEstadoCivil().equals("VIUDO/A")) {
                _estado_civil = getResources().getString(R.string.viudo);
            }
        }

        // The field is bound in onCreate so that later reads of it in validate and RegistroTask
        // are never null.
        _tipo_identificacion_btn.setOnClickListener(view -> showIDTypesDialog());
        _estado_civil_btn.setOnClickListener(view -> selectEstadoCivil());

        _estado_civil_btn.setText(_estado_civil);

        _registrar_btn.setOnClickListener(view -> validar());


        // The request is asynchronous. The form shows the session values until the response
        // arrives and fillData overwrites the identification and address.
        loadClientData();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the auth token to clients/show and sets up usuario's client before calling fillData.
     * An existing client is rebuilt with its nested country, province and city objects. A null
     * client is derived from the user's profile instead. A failed status shows the server's error,
     * and any JSONException shows the connection error; in both cases fillData is skipped.
     */
    private void loadClientData () {
        String url = host + "clients/show";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);

                Iterator<String> keys = json.keys();
                Map<String, String> stringStringMap = new HashMap<>();
                while (keys.hasNext()) {
                    String next = keys.next();
                    stringStringMap.put(next, json.getString(next));
                }
                // Every top-level value is flattened to a string, so a nested "client" object
                // arrives as JSON text and a JSON null arrives as the string "null". A response
                // without a "status" key is handled as a failure.
                if ( "OK".equals(stringStringMap.get("status")) ) {

                    // A JSON null client was flattened by getString into the text "null", so the
                    // check compares against that string.
                    if ( !stringStringMap.get("client").equals("null")) {
                        JSONObject json_client = new JSONObject(stringStringMap.get("client"));

                        Iterator<String> keys2 = json_client.keys();
                        Map<String, String> stringStringMap2 = new HashMap<>();
                        while (keys2.hasNext()) {
                            String next2 = keys2.next();
                            stringStringMap2.put(next2, json_client.getString(next2));
                        }

                        Cliente client = new Cliente();
                        client.setId(stringStringMap2.get("id"));
                        client.setTipoidentificacionId(stringStringMap2.get("tipoidentificacion_id"));
                        client.setIdentification(stringStringMap2.get("identification"));
                        client.setRazonSocial(stringStringMap2.get("razon_social"));
                        client.setAddress(stringStringMap2.get("address"));
                        client.setEmail(stringStringMap2.get("email"));
                        client.setPhone(stringStringMap2.get("phone"));

                        // Each nested value must be a JSON object. Text such as "null" makes the
                        // constructor throw JSONException, which lands in the catch below, so
                        // usuario keeps its previous client and fillData is skipped.
                        JSONObject json_country = new JSONObject(stringStringMap2.get("country"));
                        Iterator<String> keys3 = json_country.keys();
                        Map<String, String> stringStringMap3 = new HashMap<>();
                        while (keys3.hasNext()) {
                            String next3 = keys3.next();
                            stringStringMap3.put(next3, json_country.getString(next3));
                        }

                        Country country = new Country();
                        country.setId(stringStringMap3.get("id"));
                        country.setName(stringStringMap3.get("name"));
                        country.setExt(stringStringMap3.get("ext"));

                        client.setCountry(country);

                        JSONObject json_province = new JSONObject(stringStringMap2.get("province"));
                        Iterator<String> keys4 = json_province.keys();
                        Map<String, String> stringStringMap4 = new HashMap<>();
                        while (keys4.hasNext()) {
                            String next4 = keys4.next();
                            stringStringMap4.put(next4, json_province.getString(next4));
                        }

                        Province province = new Province();
                        province.setId(stringStringMap4.get("id"));
                        province.setName(stringStringMap4.get("name"));

                        client.setProvince(province);

                        JSONObject json_city = new JSONObject(stringStringMap2.get("city"));
                        Iterator<String> keys5 = json_city.keys();
                        Map<String, String> stringStringMap5 = new HashMap<>();
                        while (keys5.hasNext()) {
                            String next5 = keys5.next();
                            stringStringMap5.put(next5, json_city.getString(next5));
                        }

                        City city = new City();
                        city.setId(stringStringMap5.get("id"));
                        city.setName(stringStringMap5.get("name"));

                        client.setCity(city);

                        // The client is installed only after every nested object has parsed, so a
                        // partial parse never replaces usuario's client.
                        usuario.setClient(client);

                    } else {
                        // With no client record yet, one is seeded from the user's profile, and
                        // the identification type is set to "2", which fillData shows with the
                        // cedula label.
                        usuario.getClient().setCountry(usuario.getProfile().getCountry());
                        usuario.getClient().setProvince(usuario.getProfile().getProvince());
                        usuario.getClient().setCity(usuario.getProfile().getCity());
                        usuario.getClient().setTipoidentificacionId("2");
                        usuario.getClient().setRazonSocial(usuario.getFirstName() + " " + usuario.getLastName());
                        usuario.getClient().setAddress(usuario.getProfile().getAddress());
                        usuario.getClient().setEmail(usuario.getEmail());
                        usuario.getClient().setPhone(usuario.getProfile().getPhone());
                    }

                    fillData();
                } else {
                    // The server's own error text is shown as it stands.
                    Toast.makeText(getApplicationContext(), stringStringMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            // Volley calls this when it sends the request, so the token is sent form-encoded.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                return params;
            }

        };
        // Retry count zero and backoff zero mean a failed request is reported once through the
        // error listener and not sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(stringRequest);
    }

    /**
     * Maps the identification-type codes to labels: "1" is ruc, "2" is cedula and "3" is
     * pasaporte. Any other code leaves the button text unchanged.
     */
    public void fillData() {
        if ( usuario.getClient().getTipoidentificacionId().equals("1") ) _tipo_identificacion_btn.setText(getResources().getString(R.string.ruc));
        else if ( usuario.getClient().getTipoidentificacionId().equals("2") ) _tipo_identificacion_btn.setText(getResources().getString(R.string.cedula));
        else if ( usuario.getClient().getTipoidentificacionId().equals("3") ) _tipo_identificacion_btn.setText(getResources().getString(R.string.pasaporte));

        _identificationText.setText(usuario.getClient().getIdentification());
        _addressText.setText(usuario.getClient().getAddress());
    }

    /**
     * Inverse of fillData: the chosen item's text is compared with the three labels to set the
     * code. An item that matches none still changes the button text but keeps the previous code.
     */
    public void showIDTypesDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, itemView, which, text) -> {
                    if (text.equals(getResources().getString(R.string.cedula))) {
                        usuario.getClient().setTipoidentificacionId("2");
                    } else if (text.equals(getResources().getString(R.string.ruc))) {
                        usuario.getClient().setTipoidentificacionId("1");
                    } else if (text.equals(getResources().getString(R.string.pasaporte))) {
                        usuario.getClient().setTipoidentificacionId("3");
                    }

                    _tipo_identificacion_btn.setText(text);

                }).show();
    }

    /**
     * Only the label text is stored; RegistroTask's constructor turns it into the server code at
     * submit time.
     */
    public void selectEstadoCivil() {
        new MaterialDialog.Builder(this)
                .title(R.string.select_estado_civil)
                .items(R.array.estado_civil)
                .itemsCallback((dialog, view, which, text) -> {

                    _estado_civil = text.toString();
                    _estado_civil_btn.setText(_estado_civil);

                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Lets the user press save again after a failed check or request.
     */
    public void onSingUpFailed() {
        _registrar_btn.setEnabled(true);
    }

    /**
     * Clears earlier field errors first, so corrected fields lose their marker. Every check runs
     * without stopping at the first failure, so all problems are flagged at once. A side, left or
     * right, must be chosen.
     */
    public boolean validate() {
        boolean valid = true;

        String identification = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();

        _identificationText.setError(null);
        _addressText.setError(null);

        if (identification.isEmpty()) {
            valid = false;
            _identificationText.setError(getString(R.string.error_field_required));
        }
        if (address.isEmpty()) {
            valid = false;
            _addressText.setError(getString(R.string.error_field_required));
        }
        if (_estado_civil.isEmpty()) {
            valid = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_estado_civil), Toast.LENGTH_SHORT).show();
        }
        // Neither radio button is checked until the user picks one, so this forces an explicit
        // side choice.
        if (!_accion_left.isChecked() && !_accion_right.isChecked()) {
            valid = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_select_side), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * First checks the form locally, then the sponsor code. Only a non-empty code leads to a
     * network lookup; the contract and registration steps follow from the sponsor confirmation.
     */
    public void validar() {
        if (!validate()) {
            onSingUpFailed();
            return;
        }

        String code = _patrocinadorText.getText().toString().trim();

        // An empty sponsor code stops here with an explanatory dialog, and no request is sent.
        if ( code.isEmpty() ) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                    .title(R.string.sponsor_required)
                    .content(R.string.sponsor_required_note)
                    .negativeText(R.string.close);

            dialog.show();
        } else {
            querySponsor(code);
        }
    }

    /**
     * Posts the token and the code to network/sponsor. On an "OK" status it parses the nested
     * sponsor object into a throwaway User used only for display. The code is final so the
     * anonymous getParams can read it.
     */
    private void querySponsor(final String code) {
        String url = host + "network/sponsor";
        Log.e("URL",url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);

                Iterator<String> keys = json.keys();
                Map<String, String> stringStringMap = new HashMap<>();
                while( keys.hasNext() ){
                    String next = keys.next();
                    stringStringMap.put(next, json.getString(next));
                }

                if ( "OK".equals(stringStringMap.get("status")) ) {
                    JSONObject json_sponsor = new JSONObject(stringStringMap.get("sponsor"));
                    Iterator<String> keys2 = json_sponsor.keys();
                    Map<String, String> stringStringMap2 = new HashMap<>();
                    while( keys2.hasNext() ){
                        String next2 = keys2.next();
                        stringStringMap2.put(next2, json_sponsor.getString(next2));
                    }
                    // Only the name, avatar and gender are copied, because confirmSponsor needs
                    // nothing else.
                    User sponsor = new User();
                    sponsor.setFirstName(stringStringMap2.get("first_name"));
                    sponsor.setLastName(stringStringMap2.get("last_name"));
                    sponsor.getProfile().setAvatar(stringStringMap2.get("avatar"));
                    sponsor.getProfile().setGender(stringStringMap2.get("gender"));
                    confirmSponsor(sponsor);
                } else {
                    Toast.makeText(getApplicationContext(), stringStringMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                params.put("code",code );
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0f));
        queue.add(stringRequest);
    }

    /**
     * Shows the found sponsor's name and picture and asks for confirmation. The positive button
     * moves on to the contract; close just dismisses it.
     */
    private void confirmSponsor(User user) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.confirm_sponsor)
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which) -> openWinnerContract())
                .negativeText(R.string.close)
                .build();

        // The custom layout is inflated when build() runs, so these views can be looked up before
        // show().
        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);

        description.setText(user.getFullname());

        // An empty avatar name falls back to a bundled image chosen by gender. Gender "m" gets the
        // male picture and every other value gets the female one. A null avatar counts as empty.
        if (user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            // Loads the picture from s3 plus "/avatars/" plus the file name. RGB_565 uses two
            // bytes per pixel instead of four, and fit with centerCrop scales the image to the
            // view's size.
            Picasso.get()
                    .load(s3 + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {
            // Gender "m" gets the male image; any other value gets the female one.
            if ( user.getProfile().getGender().equals("m") ) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        dialog.show();
    }

    /**
     * Opens the contract dialog with an "activity" argument that names this screen, under the
     * fragment tag "winner_contract".
     */
    private void openWinnerContract() {
        WinnerContractFragment dialogFragment = new WinnerContractFragment();
        Bundle args = new Bundle();
        args.putString("activity", "WinnerSignUpActivity");
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "winner_contract");
    }

    /**
     * Disables save so a second tap cannot start another submission while one is running. It reads
     * every field on the main thread and hands the values to the task, so the background thread
     * never touches views.
     */
    public void registrar() {
        _registrar_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.registering));

        String patrocinador = _patrocinadorText.getText().toString().trim();
        String identification = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        boolean left = _accion_left.isChecked();

        mRegistroTask = new RegistroTask(patrocinador, identification, address, left);
        mRegistroTask.execute((Void) null);
    }

    /**
     * Shows a blocking, indeterminate dialog. It can't be cancelled by back or by touching outside
     * it, so it stays until the task dismisses it. The transparent window background leaves only
     * the styled content visible.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Posts the registration as JSON to network/join on a background thread and reports the result
     * on the main thread. Its own User holds only the submitted cedula, address and marital status
     * plus the returned group, and that object is what session.updateWinner receives.
     */
    private class RegistroTask extends AsyncTask<Void, Void, Boolean> {

        private String patrocinador;
        private User user;
        private boolean left;
        private String error;

        RegistroTask(String patrocinador, String cedula, String address, boolean left) {
            this.patrocinador = patrocinador;
            user = new User();
            user.getProfile().setCedula(cedula);
            user.getProfile().setAddress(address);
            // The label is mapped back to the server code. A label that matches none leaves the
            // code null, and JSONObject.put with a null value then leaves the "estado_civil" key
            // out of the body.
            if ( _estado_civil.equals(getResources().getString(R.string.soltero)) ) {
                user.getProfile().setEstadoCivil("SOLTERO/A");
            } else if ( _estado_civil.equals(getResources().getString(R.string.casado)) ) {
                user.getProfile().setEstadoCivil("CASADO/A");
            } else if ( _estado_civil.equals(getResources().getString(R.string.divorciado)) ) {
                user.getProfile().setEstadoCivil("DIVORCIADO/A");
            } else if ( _estado_civil.equals(getResources().getString(R.string.viudo)) ) {
                user.getProfile().setEstadoCivil("VIUDO/A");
            }
            this.left = left;
            // An empty error means no failure yet. doInBackground fills it before returning false,
            // and onPostExecute shows it.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if ( !error.equals("") ) return false;

            // A fresh client for each run. The finally block closes it whether the request
            // succeeds or throws.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String httpPost = host + "network/join";
                Log.e("URL",httpPost);
                HttpPost request = new HttpPost(httpPost);

                // The side is sent as "L" when the left button is checked and "R" otherwise;
                // validate ensures one of the two is checked. The identification type is read from
                // usuario when the task runs, so it reflects the last dialog choice.
                json.put("token", usuario.getAuthToken());
                json.put("patrocinador", patrocinador);
                json.put("lado", (left ? "L" : "R"));
                json.put("tipoidentificacion_id", usuario.getClient().getTipoidentificacionId());
                json.put("cedula", user.getProfile().getCedula());
                json.put("address", user.getProfile().getAddress());
                json.put("estado_civil", user.getProfile().getEstadoCivil());

                // The body is encoded as UTF-8 so that accented names and addresses keep their
                // characters.
                StringEntity entity = new StringEntity(json.toString(),"UTF-8");

                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);

                // The body is parsed only on HTTP 200. Any other status sets the connection error
                // and falls through to the final return false.
                if ( response.getStatusLine().getStatusCode() == 200 ) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseBody);

                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> stringMap = new HashMap<>();
                    while( keys.hasNext() ){
                        String next = keys.next();
                        stringMap.put(next, jsonObject.getString(next));
                    }

                    // On success the top-level id and name of the response become the user's
                    // group.
                    if ( "OK".equals(stringMap.get("status")) ) {
                        Group group = new Group();
                        group.setId(stringMap.get("id"));
                        group.setName(stringMap.get("name"));

                        user.setGroup(group);

                        return true;
                    } else {
                        // The server's error text is kept for onPostExecute to show.
                        error = stringMap.get("error");
                        return false;
                    }
                } else {
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                // Every exception type ends the same way: a stack trace in the log and the generic
                // connection error for the user.
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // A failure to close is only logged, so it can't change the result already
                // decided.
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached after a non-200 status or any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread. The task reference is cleared and the progress dialog
            // dismissed before either outcome is handled.
            mRegistroTask = null;
            progressDialog.dismiss();

            if (success) {
                // On success the session saves the user, and this screen is replaced by a new
                // MainActivity. The MainActivity held by the application, if any, is also
                // finished, so only the new instance remains.
                session.updateWinner(user);

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.welcome_to_winner_network), Toast.LENGTH_SHORT).show();

                finish();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);

                if ( unomas.mainActivity != null ) unomas.mainActivity.finish();
            } else {
                // Shows the stored error and re-enables save so the user can try again.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSingUpFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Cleans up like onPostExecute but shows no message.
            mRegistroTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * YouTube player fragment that initializes itself with the application's key and acts as its
     * own initialization listener.
     */
    public static final class VideoFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {

        private YouTubePlayer player;
        /**
         * The video cued on the first, non-restored initialization.
         */
        private String videoId = "G3Wmi4blbrU";

        public static VideoFragment newInstance() {
            return new VideoFragment();
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The activity is attached by onCreate, so getActivity() can be used here to reach the
            // application's key.
            this.initialize(((UNOMAS) getActivity().getApplication()).youtubeKey, this);
        }

        @Override
        public void onDestroy() {
            // The player is null if initialization failed or never finished, so it is released
            // only when present, and before the fragment's own teardown.
            if (this.player != null) this.player.release();
            super.onDestroy();
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean restored) {
            this.player = player;
            this.player.addFullscreenControlFlag(8);
            // When restored is true the player already has its state back, so cueing again would
            // reset it. cueVideo loads the video without starting playback.
            if (!restored) this.player.cueVideo(videoId);
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            // Leaving player null makes onDestroy skip the release.
            this.player = null;
        }

    }

}

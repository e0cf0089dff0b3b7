/*
 * Lets a signed-in user join the network under a sponsor, on the side passed in by the launching
 * intent. onCreate fills a User from the saved session and sends users whose group is "WINNER"
 * back to MainActivity. For everyone else it fetches the user's client record and the sponsor's
 * card with two Volley POSTs, locks the side radio buttons, and schedules a spoken warning one
 * second later using Polly and a MediaPlayer. The save button validates the form and opens
 * WinnerContractFragment. registrar runs RegistroTask, which posts the form as JSON to
 * network/join and, on success, updates the session and restarts MainActivity. The shared state is
 * usuario, _estado_civil, patrocinador and mediaPlayer; the task and the dialogs read and write
 * them on top of what onCreate prepares.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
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
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for joining the network under a sponsor; the form data flows through the usuario field
 * into RegistroTask.
 */
public class WinnerInviteActivity extends AppCompatActivity {

    /**
     * Created fresh by each showProgress call and dismissed by RegistroTask in onPostExecute or
     * onCancelled, so showProgress must run before the task is started.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the running registration task; the task resets it to null when it finishes or is
     * cancelled.
     */
    private RegistroTask mRegistroTask = null;
    SessionManager session;
    private UNOMAS unomas;

    @BindView(R.id.sponsor_avatar) CircularImageView _sponsor_avatar;
    @BindView(R.id.sponsor_code) TextView _sponsor_code;
    @BindView(R.id.sponsor_name) TextView _sponsor_name;
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;
    @BindView(R.id.identification) EditText _identificationText;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.estado_civil_btn) Button _estado_civil_btn;
    @BindView(R.id.accion_left) RadioButton _accion_left;
    @BindView(R.id.accion_right) RadioButton _accion_right;
    @BindView(R.id.save_btn) Button _registrar_btn;

    /**
     * Holds the localized label shown on the button, not the server code; RegistroTask maps the
     * label back to codes such as "CASADO/A" by comparing it with the same string resources.
     */
    private String _estado_civil;

    /**
     * Built from session values in onCreate; loadClientData later replaces or completes its
     * Client, and RegistroTask reads its token and identification type.
     */
    private User usuario = new User();
    /**
     * Endpoint paths are appended to host with no separator, so host must end in one for URLs like
     * host+"network/join" to be well formed.
     */
    private String host;
    /**
     * Base for sponsor avatar URLs; fillSponsor appends "/avatars/" and the avatar file name to
     * it.
     */
    private String s3 = "";
    /**
     * Sponsor code from the "sponsor" intent extra; it is sent to network/sponsor, shown on the
     * sponsor card and posted as "patrocinador" on registration.
     */
    private String patrocinador;
    /**
     * Side from the "lado" intent extra; "A" fixes the left radio button and "B" fixes the right
     * one.
     */
    private String lado;

    /**
     * Replaced with a fresh instance after each completed playback, so speak normally finds an
     * idle player it can give a data source.
     */
    private MediaPlayer mediaPlayer;
    private Voice voice;
    /**
     * Created on the main thread, so sayNote is posted to the main looper and onDestroy can remove
     * it before it runs.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winner_invite);
        unomas = (UNOMAS) getApplication();
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> info = session.getUserDetails();
        // Keys read here must match the names SessionManager uses in getUserDetails; a missing key
        // simply leaves the field null.
        usuario.setId(info.get("_id"));
        usuario.setAuthToken(info.get("auth_token"));
        usuario.getProfile().setCedula(info.get("cedula"));
        usuario.getProfile().setAddress(info.get("address"));
        usuario.getProfile().setEstadoCivil(info.get("estado_civil"));
        usuario.getClient().setIdentification(info.get("identification"));
        usuario.getGroup().setName(info.get("group_name"));
        usuario.getProfile().setLang(info.get("lang"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        _identificationText.setText(usuario.getProfile().getCedula());
        _addressText.setText(usuario.getProfile().getAddress());

        // Defaults to the single label so the button always has text, even when the session holds
        // no marital status or an unknown one.
        _estado_civil = getResources().getString(R.string.soltero);
        // Mostrar el estado civil guardado en la sesion //
        if(usuario.getProfile().getEstadoCivil() != null && !usuario.getProfile().getEstadoCivil().isEmpty())
        {
            // Maps the server code stored in the session to its localized label; any value other
            // than these four keeps the default label.
            if(usuario.getProfile().getEstadoCivil().equals("SOLTERO/A")){
                _estado_civil = getResources().getString(R.string.soltero);
            }
            if(usuario.getProfile().getEstadoCivil().equals("CASADO/A")){
                _estado_civil = getResources().getString(R.string.casado);
            }
            if(usuario.getProfile().getEstadoCivil().equals("DIVORCIADO/A")){
                _estado_civil = getResources().getString(R.string.divorciado);
            }
            if(usuario.getProfile().getEstadoCivil().equals("VIUDO/A")){
                _estado_civil = getResources().getString(R.string.viudo);
            }
        }

        _tipo_identificacion_btn.setOnClickListener((v) -> {
            showIDTypesDialog();
        });
        _estado_civil_btn.setOnClickListener((v) -> {
            selectEstadoCivil();
        });
        _estado_civil_btn.setText(_estado_civil);
        _registrar_btn.setOnClickListener((v) -> {
            validar();
        });

        // A user whose session group is "WINNER" is not allowed to join again; the screen shows a
        // notice, opens MainActivity and finishes before any network or audio setup runs.
        if(usuario.getGroup().getName().equals("WINNER"))
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_winner), Toast.LENGTH_SHORT).show();
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
        else {
            // Runs asynchronously; its response handler later overwrites the identification and
            // address fields prefilled from the session above.
            loadClientData();

            patrocinador = getIntent().getStringExtra("sponsor");
            lado = getIntent().getStringExtra("lado");
            // "A" checks left and disables right, "B" does the reverse; any other value leaves
            // both buttons enabled and unchecked, so validate makes the user pick a side.
            if (lado.equals("A")) {
                _accion_left.setChecked(true);
                _accion_right.setEnabled(false);
            } else if (lado.equals("B")) {
                _accion_left.setEnabled(false);
                _accion_right.setChecked(true);
            }
            // Fetches the sponsor's name and avatar for the card; a failure only shows a toast and
            // does not stop the form.
            querySponsor(patrocinador);
            // Iniciar POLLY PLAYER //
            initPollyClient();
            // The Polly client, the player and the voice must all exist before sayNote runs, which
            // is why the post comes after these three calls.
            setupNewMediaPlayer();
            setupVoice();
            // Speaks the sponsor warning one second after the screen is created.
            handler.postDelayed(sayNote, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a sayNote that has not run yet so it cannot start speech after the activity is
        // gone, then frees the current player.
        handler.removeCallbacks(sayNote);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Region passed to the Cognito credentials provider; the Polly client signs its requests with
     * those credentials.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;
    private AmazonPollyPresigningClient client;

    private void initPollyClient(){
        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                getResources().getString(R.string.identity_id), // Identity Pool ID
                MY_REGION // Region
        );
        // Shared with speak, which only presigns URLs through this client; speak would fail with a
        // null client if this had not run first.
        client = new AmazonPollyPresigningClient(credentialsProvider);

    }

    /**
     * Replaces the mediaPlayer field; the completion listener releases the finished player and
     * calls this again, so each playback ends with a new idle player in place.
     */
    private void setupNewMediaPlayer() {
        // Create media player
        mediaPlayer = new MediaPlayer();

        // Set up listener
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();

            // Important!  Free up the MediaPlayer resources, and renew it to play again later
            setupNewMediaPlayer();
        });
        // Playback starts only once prepareAsync, called in speak, has buffered enough of the
        // stream.
        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning false tells MediaPlayer the error was not handled, so it then calls the
            // completion listener, which releases this player and creates a fresh one.
            return false;
        });
    }

    private void setupVoice(){
        voice = new Voice();
        // Picks a Polly voice id and language code from the session language; codes not listed
        // fall to the default branch.
        switch (usuario.getProfile().getLang()) {
            case "es":
                voice.setId("Penelope");
                voice.setLanguageCode("es-US");
                break;
            case "en":
                voice.setId("Salli");
                voice.setLanguageCode("en-US");
                break;
            case "de":
                voice.setId("Vicki");
                voice.setLanguageCode("de-DE");
                break;
            case "fr":
                voice.setId("Chantal");
                voice.setLanguageCode("fr-CA");
                break;
            case "it":
                voice.setId("Carla");
                voice.setLanguageCode("it-IT");
                break;
            case "pt":
                voice.setId("Vitoria");
                voice.setLanguageCode("pt-BR");
                break;
            default:
                voice.setId("Penelope");
                voice.setLanguageCode("pt-BR");
                break;
        }
        // Only the voice id is used by speak; the name and language code are set but never sent.
        voice.setName(getResources().getString(R.string.bot_name));
    }

    /**
     * POSTs the sponsor code as form field "code" and expects JSON with "status", plus "sponsor"
     * on success or "error" on failure; on success it fills the sponsor card.
     */
    private void querySponsor(final String code)
    {
        String url = host+"network/sponsor";
        Log.e("URL", url);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each call gets its own queue, which stops itself once its single request has finished.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // Every top-level value is flattened to a string with getString, so the
                        // nested sponsor object is parsed again from its string form below.
                        JSONObject obr = new JSONObject(response);
                        Iterator<String> obr_keys = obr.keys();
                        Map<String, String> obr_map = new HashMap<String,String>();
                        while(obr_keys.hasNext()) {
                            String key = obr_keys.next();
                            obr_map.put(key, obr.getString(key));
                        }
                        // The sponsor object is reduced to name, avatar and gender. A response
                        // without "status" is handled as a failure.
                        if ("OK".equals(obr_map.get("status"))) {
                            JSONObject userObj = new JSONObject(obr_map.get("sponsor"));
                            Iterator<String> userObj_keys = userObj.keys();
                            Map<String, String> userObj_map = new HashMap<String,String>();
                            while(userObj_keys.hasNext()) {
                                String key = userObj_keys.next();
                                userObj_map.put(key, userObj.getString(key));
                            }
                            User userAux = new User();
                            userAux.setFirstName(userObj_map.get("first_name"));
                            userAux.setLastName(userObj_map.get("last_name"));
                            userAux.getProfile().setAvatar(userObj_map.get("avatar"));
                            userAux.getProfile().setGender(userObj_map.get("gender"));

                            fillSponsor(userAux);
                        } else {
                            // The server's "error" text is shown as is; a parse failure shows the
                            // generic connection message instead.
                            Toast.makeText(getApplicationContext(), obr_map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", code);

                return params;
            }
        };

        // No retries and no backoff: a single failed attempt goes straight to the error listener,
        // which shows the connection toast.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        requestQueue.add(postRequest);
    }

    /**
     * Loads the sponsor's avatar into the round image, falling back to a stock picture by gender,
     * then shows the full name and the code the user was invited with.
     */
    private void fillSponsor(User u)
    {
        // AVATAR PATROCINADOR //
        if(u.getProfile().getAvatar() != null && !u.getProfile().getAvatar().equals(""))
        {
            // RGB_565 uses two bytes per pixel instead of four; fit and centerCrop scale the image
            // to the view's size, with the placeholder and error drawables shown while it loads or
            // if it fails.
            Picasso.get().load(s3+"/avatars/"+u.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_sponsor_avatar);
        }
        else
        {
            // Only "m" gives the male picture; any other gender value, including empty, gives the
            // female one.
            if(u.getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(_sponsor_avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(_sponsor_avatar);
        }
        _sponsor_name.setText(u.getFullname());
        _sponsor_code.setText(patrocinador);
    }

    private void loadClientData()
    {
        // POSTs the session token to clients/show and expects "status", plus "client" (an object
        // or null) or "error".
        String url = host+"clients/show";

        // Each call builds its own Volley queue, which stops once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obr = new JSONObject(response);
                        Iterator<String> obr_keys = obr.keys();
                        Map<String, String> obr_map = new HashMap<String,String>();
                        while(obr_keys.hasNext()) {
                            String key = obr_keys.next();
                            obr_map.put(key, obr.getString(key));
                        }
                        if ("OK".equals(obr_map.get("status"))) {
                            // getString turns a JSON null into the text "null", so a user with no
                            // client record is detected by comparing against that string.
                            if(!obr_map.get("client").equals("null")) {

                                JSONObject cl = new JSONObject(obr_map.get("client"));
                                Iterator<String> cl_keys = cl.keys();
                                Map<String, String> cl_map = new HashMap<String, String>();
                                while (cl_keys.hasNext()) {
                                    String key = cl_keys.next();
                                    cl_map.put(key, cl.getString(key));
                                }

                                Cliente client = new Cliente();
                                client.setId(cl_map.get("id"));
                                client.setTipoidentificacionId(cl_map.get("tipoidentificacion_id"));
                                client.setIdentification(cl_map.get("identification"));
                                client.setRazonSocial(cl_map.get("razon_social"));
                                client.setAddress(cl_map.get("address"));
                                client.setEmail(cl_map.get("email"));
                                client.setPhone(cl_map.get("phone"));

                                // The country, province and city are each nested objects,
                                // flattened to strings above and parsed again here to build the
                                // models.
                                JSONObject country = new JSONObject(cl_map.get("country"));
                                Iterator<String> country_keys = country.keys();
                                Map<String, String> country_map = new HashMap<String, String>();
                                while (country_keys.hasNext()) {
                                    String key = country_keys.next();
                                    country_map.put(key, country.getString(key));
                                }
                                Country c = new Country();
                                c.setId(country_map.get("id"));
                                c.setName(country_map.get("name"));
                                c.setExt(country_map.get("ext"));
                                client.setCountry(c);

                                JSONObject province = new JSONObject(cl_map.get("province"));
                                Iterator<String> province_keys = province.keys();
                                Map<String, String> province_map = new HashMap<String, String>();
                                while (province_keys.hasNext()) {
                                    String key = province_keys.next();
                                    province_map.put(key, province.getString(key));
                                }
                                Province p = new Province();
                                p.setId(province_map.get("id"));
                                p.setName(province_map.get("name"));
                                client.setProvince(p);

                                JSONObject city = new JSONObject(cl_map.get("city"));
                                Iterator<String> city_keys = city.keys();
                                Map<String, String> city_map = new HashMap<String, String>();
                                while (city_keys.hasNext()) {
                                    String key = city_keys.next();
                                    city_map.put(key, city.getString(key));
                                }
                                City ci = new City();
                                ci.setId(city_map.get("id"));
                                ci.setName(city_map.get("name"));
                                client.setCity(ci);

                                // Update Client on User App
                                usuario.setClient(client);
                            }
                            else
                            {
                                // Default Client
                                usuario.getClient().setCountry(usuario.getProfile().getCountry());
                                // With no client on the server, a default is built from the user's
                                // own profile and name, while the identification loaded from the
                                // session stays as it is.
                                usuario.getClient().setProvince(usuario.getProfile().getProvince());
                                usuario.getClient().setCity(usuario.getProfile().getCity());
                                // "2" is the code fillData and showIDTypesDialog use for cedula.
                                usuario.getClient().setTipoidentificacionId("2"); // Cedula
                                usuario.getClient().setRazonSocial(usuario.getFirstName()+" "+usuario.getLastName());
                                usuario.getClient().setAddress(usuario.getProfile().getAddress());
                                usuario.getClient().setEmail(usuario.getEmail());
                                usuario.getClient().setPhone(usuario.getProfile().getPhone());
                            }

                            // Llenar formulario //
                            fillData();
                        } else {
                            Toast.makeText(getApplicationContext(), obr_map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch(JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        requestQueue.add(postRequest);
    }

    public void fillData()
    {
        // Codes "1", "2" and "3" map to RUC, cedula and passport; any other code leaves the
        // button's layout text unchanged.
        if(usuario.getClient().getTipoidentificacionId().equals("1"))
            _tipo_identificacion_btn.setText(getResources().getString(R.string.ruc));
        else if(usuario.getClient().getTipoidentificacionId().equals("2"))
            _tipo_identificacion_btn.setText(getResources().getString(R.string.cedula));
        else if(usuario.getClient().getTipoidentificacionId().equals("3"))
            _tipo_identificacion_btn.setText(getResources().getString(R.string.pasaporte));

        // Client values replace the profile cedula and address that onCreate put in these fields.
        _identificationText.setText(usuario.getClient().getIdentification());
        _addressText.setText(usuario.getClient().getAddress());
    }

    public void showIDTypesDialog()
    {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback(((dialog, view, which, text) -> {
                    // Matches the chosen item by comparing it with the localized labels; an item
                    // that matches none leaves the stored type id as it was, but the button text
                    // still changes.
                    if(text.equals(getResources().getString(R.string.cedula)))
                        usuario.getClient().setTipoidentificacionId("2");
                    else if(text.equals(getResources().getString(R.string.ruc)))
                        usuario.getClient().setTipoidentificacionId("1");
                    else if(text.equals(getResources().getString(R.string.pasaporte)))
                        usuario.getClient().setTipoidentificacionId("3");
                    _tipo_identificacion_btn.setText(text);
                }))
                .show();
    }

    // iniciar dialogos //
    public void selectEstadoCivil()
    {
        new MaterialDialog.Builder(this)
                .title(R.string.select_estado_civil)
                .items(R.array.estado_civil)
                .itemsCallback(((dialog, view, which, text) -> {
                    // Stores the localized label; RegistroTask turns it into a server code.
                    _estado_civil = text.toString();
                    _estado_civil_btn.setText(text);
                }))
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Re-enables the save button; registrar disables it, and it becomes clickable again only
     * through this method.
     */
    public void onSingUpFailed() {
        _registrar_btn.setEnabled(true);
    }

    /**
     * Clears old errors and then runs every check without stopping early, so all problems are
     * flagged together; returns true only if identification, address, marital status and side are
     * all set.
     */
    public boolean validate() {
        boolean v = true;

        String identification = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();

        _identificationText.setError(null);
        _addressText.setError(null);

        if (identification.isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            v = false;
        }
        if (address.isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            v = false;
        }
        if (_estado_civil.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_estado_civil), Toast.LENGTH_SHORT).show();
            v = false;
        }
        // Needed because a "lado" value other than "A" or "B" leaves both side buttons unchecked.
        if(!_accion_left.isChecked() && !_accion_right.isChecked()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_select_side), Toast.LENGTH_SHORT).show();
            v = false;
        }
        return v;
    }

    /**
     * A valid form only opens the contract dialog; the network registration itself happens in
     * registrar, which this class does not call itself.
     */
    public void validar() {
        if (!validate()) {
            onSingUpFailed();
            return;
        }
        openWinnerContract();
    }

    private void openWinnerContract() {
        WinnerContractFragment contrato = new WinnerContractFragment();
        Bundle args = new Bundle();
        // The fragment receives the name of the activity that opened it under the key "activity".
        args.putString("activity", "WinnerInviteActivity");
        contrato.setArguments(args);
        contrato.show(getSupportFragmentManager(), "winner_contract");
    }

    /**
     * Disables the button to block repeat submissions, shows a dialog the user cannot dismiss, and
     * hands the trimmed field values to a new RegistroTask.
     */
    public void registrar() {
        _registrar_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.registering));
        String identification = _identificationText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();

        mRegistroTask = new RegistroTask(
                patrocinador,
                identification,
                address);
        mRegistroTask.execute((Void) null);
    }

    /**
     * The constructor runs on the calling thread and maps the form values, doInBackground does the
     * blocking POST, and onPostExecute applies the result on the main thread; the error field
     * carries the failure message between those steps.
     */
    private class RegistroTask extends AsyncTask<Void, Void, Boolean> {

        private User user;
        private String error;
        private String patrocinador;

        RegistroTask(String patr, String ced, String add) {
            patrocinador = patr;
            user = new User();
            user.getProfile().setCedula(ced);
            user.getProfile().setAddress(add);
            // Turns the localized label back into the server code; an unmatched label leaves the
            // status null, and a null value put into a JSONObject leaves that key out of the
            // request.
            if(_estado_civil.equals(getResources().getString(R.string.soltero)))
                user.getProfile().setEstadoCivil("SOLTERO/A");
            else if(_estado_civil.equals(getResources().getString(R.string.casado)))
                user.getProfile().setEstadoCivil("CASADO/A");
            else if(_estado_civil.equals(getResources().getString(R.string.divorciado)))
                user.getProfile().setEstadoCivil("DIVORCIADO/A");
            else if(_estado_civil.equals(getResources().getString(R.string.viudo)))
                user.getProfile().setEstadoCivil("VIUDO/A");
            // An empty error means nothing has failed yet; doInBackground checks it before any
            // network work.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(!error.equals(""))
                return false;
            CloseableHttpClient httpClient = null;
            try {
                org.json.JSONObject obr = new org.json.JSONObject();

                // A new HTTP client per run, closed in the finally block whether the request
                // succeeds or throws.
                httpClient = HttpClientBuilder.create().build();
                String url = host+"network/join";
                Log.e("URL", url);
                HttpPost post = new HttpPost(url);
                obr.put("token", usuario.getAuthToken());
                obr.put("patrocinador", patrocinador);
                // The side is sent as "L" or "R" based on which radio button is checked, not as
                // the "A"/"B" value from the intent.
                obr.put("lado", _accion_left.isChecked() ? "L" : "R");
                // The token and identification type come from the activity's usuario, as
                // loadClientData or the type dialog left them; the other fields come from this
                // task's user.
                obr.put("tipoidentificacion_id", usuario.getClient().getTipoidentificacionId());
                obr.put("cedula", user.getProfile().getCedula());
                obr.put("address", user.getProfile().getAddress());
                obr.put("estado_civil", user.getProfile().getEstadoCivil());
                StringEntity userEntity = new StringEntity(obr.toString(), "UTF-8");
                post.setEntity(userEntity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // Only a 200 response body is parsed; any other status sets the connection message
                // and falls through to the final return false.
                if(response.getStatusLine().getStatusCode() == 200)
                {
                    HttpEntity entity = response.getEntity();
                    String responseString = EntityUtils.toString(entity);
                    org.json.JSONObject obj = new org.json.JSONObject(responseString);
                    Iterator<String> keys = obj.keys();
                    Map<String, String> map = new HashMap<String,String>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, obj.getString(key));
                    }
                    // On "OK" the new group's id and name are read from the top-level keys and
                    // stored on the task's user, which onPostExecute saves to the session.
                    if ("OK".equals(map.get("status"))) {
                        Group g = new Group();
                        g.setId(map.get("id"));
                        g.setName(map.get("name"));
                        user.setGroup(g);
                        return true;
                    }
                    else {
                        // The server's own message is shown to the user by onPostExecute.
                        error = map.get("error");
                        return false;
                    }
                }
                else {
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e3) {
                e3.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (org.json.JSONException e4) {
                e4.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; clearing the task and closing the dialog happen on both the
            // success and the failure path.
            mRegistroTask = null;
            progressDialog.dismiss();
            if (success) {
                // Saves the task's user, with cedula, address, marital status and new group,
                // through SessionManager.updateWinner.
                session.updateWinner(user);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.welcome_to_winner_network), Toast.LENGTH_SHORT).show();
                // Cerrar esta actividad
                finish();
                // Abrir MainActivity y cerrar la anterior
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                // Starts a fresh MainActivity and finishes the one the application object holds,
                // so only the new instance remains on the back stack.
                startActivity(mainIntent);
                if(unomas.mainActivity != null)
                    unomas.mainActivity.finish();
            } else {
                // Shows the server or connection message, then re-enables the save button so the
                // user can try again.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSingUpFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only clears the task reference and closes the progress dialog.
            mRegistroTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Each call creates a new dialog with a transparent window background; it cannot be closed by
     * back or by touching outside, so only the task can dismiss it.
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

    /**
     * Presigns a Polly MP3 URL for the text using the user's voice and streams it through
     * mediaPlayer; it works on a new thread because getting Cognito credentials for the URL can
     * need network calls.
     */
    public void speak(String text){
        new Thread(() -> {
            try {
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                // Set text to synthesize
                                .withText(text)
                                // Set voice selected for the user's language
                                .withVoiceId(voice.getId())
                                // Set format to MP3
                                .withOutputFormat(OutputFormat.Mp3);

                // Get the presigned URL for synthesized speech audio stream
                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                // A player that is still playing is not reused. A new one is created in its place,
                // and the old one is released.
                if (mediaPlayer.isPlaying()) {
                    // The old player is kept in a local before setupNewMediaPlayer overwrites the
                    // field, so it can still be released afterwards.
                    MediaPlayer previous = mediaPlayer;
                    setupNewMediaPlayer();
                    previous.release();
                }
                // Set media player's data source to previously obtained URL
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // setDataSource works only on an idle player, which is why a player still playing
                // is replaced above and finished players are renewed in the completion listener.
                mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());

                // Start streaming the voice
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                // Any failure, from presigning to player state, is only logged, and the screen
                // goes on without speech.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posted once from onCreate; it starts a thread that calls speak with the sponsor warning
     * text, and speak starts its own thread for the network and player work.
     */
    private Runnable sayNote = () -> {
        new Thread(() -> {
            speak(getResources().getString(R.string.patrocinador_warning));
        }).start();
    };
}

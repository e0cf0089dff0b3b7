/*
 * Drives a sign-up screen that registers a new member under a sponsor code and side passed in
 * through the launching Intent. onCreate wires the form's pickers, looks up the sponsor, loads the
 * profession list over Volley, and speaks a warning through Amazon Polly after a short delay. The
 * register button runs validate, then guardar, which starts RegistroTask to POST a JSON body; on
 * success the task opens WinnerContractFragment. The pickers for country, province, city and date
 * are dialog fragments handed this activity's name, and the public setters store their choices in
 * fields that validate and RegistroTask read later. The profession picker filters a working list
 * that is refilled from a master copy.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.jaredrummler.android.device.DeviceName;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.dialogs.WinnerContractFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnerJoinActivity extends AppCompatActivity {
    /**
     * Region for the Cognito credentials provider used by the Polly presigning client.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;

    /**
     * Main-thread handler; it only delays sayNote, and onDestroy removes that callback so a
     * pending warning is not spoken after the screen closes.
     */
    private Handler handler = new Handler();
    private boolean showPass = false;
    /**
     * Working list shown by the profession dialog; filterCategory clears and refills it in place,
     * so it must stay the same object the adapter holds.
     */
    private ArrayList<Profession> professions = new ArrayList<>();
    /**
     * Master copy of the professions from the server; filtering reads from it and never changes
     * it, so the full list can always be restored.
     */
    private ArrayList<Profession> professions_bkp = new ArrayList<>();

    /**
     * Reused by selectLang to carry the chosen locale into updateConfiguration before the activity
     * restarts.
     */
    private Configuration config = new Configuration();
    /**
     * Set when guardar starts a registration and cleared to null by the task itself on finish or
     * cancel.
     */
    private RegistroTask mRegistroTask = null;
    private FragmentManager fm;
    /**
     * Location choices form a chain: province needs a country and city needs a province.
     * setCountry and setProvince clear the levels below, and RegistroTask reads each id, so all
     * three must be set before it runs.
     */
    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;
    /**
     * Either a server profession picked from the list or one built from the typed name, which then
     * carries only a name; RegistroTask sends just its name.
     */
    private Profession currentProfession = null;

    /**
     * Kept as a field so each adapter row's click handler can close the dialog after a pick.
     */
    private MaterialDialog profession_dialog;
    private ProgressDialog progressDialog;
    private ProfessionsListAdapter adapterProfession;

    /**
     * Holds the localized label picked in the dialog, not a code; RegistroTask maps it to a fixed
     * value before sending.
     */
    private String _estado_civil;
    /**
     * "m", "f" or empty until a gender is chosen; the profession picker refuses to open while it
     * is empty because Spanish labels depend on it.
     */
    private String _gender;
    private String _date_of_birth;
    /**
     * Identification type code sent as tipoidentificacion_id; showIDTypesDialog maps each
     * localized label to one of three codes.
     */
    private String tipoidentificacionId;

    /**
     * API base URL from resources; endpoint paths are appended directly, so it must end with a
     * slash.
     */
    private String host;
    /**
     * Sponsor code from the "sponsor" extra; shown on screen, sent on registration, and put back
     * into the Intent when the language changes.
     */
    private String patrocinador;
    /**
     * Side from the "lado" extra, "A" or "B"; it only presets the radio buttons, and the request
     * body uses "L" or "R" from the checked button instead.
     */
    private String lado;
    /**
     * Base URL for avatar images; fillSponsor appends "/avatars/" and the file name.
     */
    private String s3 = "";

    /**
     * Replaced after each completed utterance and whenever speak finds it still playing, so always
     * read this field rather than keep a reference.
     */
    private MediaPlayer mediaPlayer;
    private Voice voice;
    private AmazonPollyPresigningClient client;
    SessionManager session;

    /**
     * Posted with a one-second delay from onCreate; it starts a thread that calls speak, which
     * starts another thread for the network work.
     */
    private Runnable sayNote = () -> {
        new Thread(() -> speak(getResources().getString(R.string.patrocinador_warning))).start();
    };

    // UI references.
    @BindView(R.id.lang_btn) Button _lang_btn;
    @BindView(R.id.first_name) EditText _firstNameText;
    @BindView(R.id.last_name) EditText _lastNameText;
    @BindView(R.id.identification) EditText _identificationText;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.username) EditText _usernameText;
    @BindView(R.id.password) EditText _passwordText;
    @BindView(R.id.show_pass) ImageView _show_passt;

    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.genero_btn) Button _generoText;
    @BindView(R.id.date_of_birth) Button _dateOfBirthText;
    @BindView(R.id.profession_btn) Button _profession_btn;

    @BindView(R.id.estado_civil_btn) Button _estado_civil_btn;
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;
    @BindView(R.id.registrar_btn) Button _registrar_btn;
    /**
     * Left and right side choices; onCreate may preset and lock one from the "lado" extra, and
     * validate requires one of them to be checked.
     */
    @BindView(R.id.accion_left) RadioButton _accion_left;
    @BindView(R.id.accion_right) RadioButton _accion_right;
    /**
     * Filled by fillSponsor once the sponsor lookup succeeds.
     */
    @BindView(R.id.sponsor_code) TextView _sponsor_code;
    @BindView(R.id.sponsor_name) TextView _sponsor_name;
    @BindView(R.id.sponsor_avatar) CircularImageView _sponsor_avatar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_winner_join);
        // Kept for the location dialogs; the date picker and contract dialog fetch the manager
        // again instead.
        fm = getSupportFragmentManager();
        // Views must be bound before any of the setText and listener calls below, or the annotated
        // fields are still null.
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        // The button label follows the stored language; a code outside these six leaves the
        // layout's default text.
        if (session.getLang().equals("es")){
            _lang_btn.setText(R.string.str_es);
        } else if (session.getLang().equals("en")){
            _lang_btn.setText(R.string.str_en);
        } else if (session.getLang().equals("pt")){
            _lang_btn.setText(R.string.str_pt);
        } else if (session.getLang().equals("de")){
            _lang_btn.setText(R.string.str_de);
        } else if (session.getLang().equals("fr")){
            _lang_btn.setText(R.string.str_fr);
        } else if (session.getLang().equals("it")){
            _lang_btn.setText(R.string.str_it);
        }

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        _lang_btn.setOnClickListener(v->{
            selectLang();
        });

        _country_btn.setOnClickListener(v->{
            CountryFragment dialog = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "WinnerJoinActivity");
            dialog.setArguments(args);
            dialog.show(fm, "select_country");
        });

        // Select province
        _province_btn.setOnClickListener(v->{
            // Provinces are fetched per country, so the dialog cannot open until a country is
            // chosen.
            if (currentCountry == null){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_country_first), Toast.LENGTH_SHORT).show();
            }else{
                ProvinceFragment dialog = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "WinnerJoinActivity");
                args.putString("country_id", currentCountry.getId());
                dialog.setArguments(args);
                dialog.show(fm, "select_province");
            }
        });

        // Select city
        _city_btn.setOnClickListener(v->{
            // Only the province is checked here; currentCountry is also read, which holds because
            // a province can only be picked after a country.
            if (currentProvince == null){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_province_first), Toast.LENGTH_SHORT).show();
            }else{
                CityFragment dialog = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "WinnerJoinActivity");
                args.putString("country_id", currentCountry.getId());
                args.putString("province_id", currentProvince.getId());
                dialog.setArguments(args);
                dialog.show(fm, "select_city");
            }
        });

        _show_passt.setOnClickListener(v->{
            // Flips showPass and swaps the field's transformation method, switching between masked
            // and plain display of the password.
            if (showPass) {
                showPass = false;
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                showPass = true;
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Defaults: identification type "2", which showIDTypesDialog assigns to the cedula label,
        // and marital status set to the localized "single" label, so neither has to be picked
        // before registering.
        tipoidentificacionId = "2"; // Cedula
        _estado_civil = getResources().getString(R.string.soltero);
        _estado_civil_btn.setOnClickListener(v->{
            selectEstadoCivil();
        });

        _gender = "";
        _generoText.setOnClickListener(v->{
            showGenderDialog();
        });

        _date_of_birth = "";
        _dateOfBirthText.setOnClickListener(v->{
            // The picker is handed today's date as yyyy-MM-dd in Locale.US so digits stay ASCII
            // whatever the device locale.
            Date d = new Date();
            String str = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);

            DialogFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putString("fecha", str);
            args.putString("activity", "WinnerJoinActivity");
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        _tipo_identificacion_btn.setOnClickListener(v->{
            showIDTypesDialog();
        });

        _registrar_btn.setOnClickListener(v -> {
            validar();
        });

        // With lado "A" the left radio is checked and the right disabled; with "B" the reverse. A
        // null or other value leaves both enabled and unchecked, and validate then asks the user
        // to choose.
        patrocinador = getIntent().getStringExtra("sponsor");
        lado = getIntent().getStringExtra("lado");
        if (lado != null){
            if (lado.equals("A")){
                _accion_left.setChecked(true);
                _accion_right.setEnabled(false);
            } else if (lado.equals("B")){
                _accion_left.setEnabled(false);
                _accion_right.setChecked(true);
            }
        }

        // The sponsor lookup and profession load run in parallel on Volley; neither depends on the
        // other.
        querySponsor(patrocinador);

        // AWS Polly
        initPollyClient();
        // The client, player and voice must all exist before sayNote runs speak one second later.
        setupNewMediaPlayer();
        setupVoice();
        handler.postDelayed(sayNote, 1000);

        loadProfessions();
    }

    @Override
    protected void onDestroy() {
        // Cancels a warning not yet posted, drops every Volley request tagged with this activity
        // so no callback reaches a dead screen, and releases the current player.
        handler.removeCallbacks(sayNote);
        HelperUtil.getRequestQueue(this).cancelAll(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Initialize the Amazon Cognito credentials provider
     */
    private void initPollyClient() {
        // Caching Cognito provider built from the identity id resource; it supplies the
        // credentials the client uses to sign Polly URLs.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                getResources().getString(R.string.identity_id),
                MY_REGION
        );
        // A presigning client builds a signed URL instead of downloading audio, so MediaPlayer can
        // stream the speech itself.
        client = new AmazonPollyPresigningClient(credentialsProvider);
    }

    /**
     * Create a new MediaPlayer; when it has finished playing one speech, a fresh one is set up.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // Because the error listener returns false, Android also calls this completion listener
        // after a playback error, so that path also releases the player and creates a new one.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            setupNewMediaPlayer();
        });
        // prepareAsync in speak triggers this, so playback starts only once the stream is ready.
        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            return false;
        });
    }

    /**
     * Setting up the voice id
     */
    private void setupVoice() {
        // Maps the session language to a Polly voice id and language code; speak passes only the
        // id on to Polly.
        voice = new Voice();
        switch (session.getLang()){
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
        }
        voice.setName(getResources().getString(R.string.bot_name));
    }

    public void selectLang(){
        // Materia Dialog
        new MaterialDialog.Builder(this).title(R.string.select_language).items(R.array.languages)
                .itemsCallback((dialog, view, which, text) -> {
                    // The chosen label is compared with each localized language name; any label
                    // that matches none falls through to Spanish.
                    Locale locale;
                    if (text.equals(getResources().getString(R.string.str_pt))){
                        locale = new Locale("pt");
                        _lang_btn.setText(R.string.str_pt);
                        session.updateLang("pt");
                    } else if (text.equals(getResources().getString(R.string.str_en))){
                        locale = new Locale("en");
                        _lang_btn.setText(R.string.str_en);
                        session.updateLang("en");
                    } else if (text.equals(getResources().getString(R.string.str_de))){
                        locale = new Locale("de");
                        _lang_btn.setText(R.string.str_de);
                        session.updateLang("de");
                    } else if (text.equals(getResources().getString(R.string.str_fr))){
                        locale = new Locale("fr");
                        _lang_btn.setText(R.string.str_fr);
                        session.updateLang("fr");
                    }  else if (text.equals(getResources().getString(R.string.str_it))){
                        locale = new Locale("it");
                        _lang_btn.setText(R.string.str_it);
                        session.updateLang("it");
                    }else {
                        locale = new Locale("es");
                        _lang_btn.setText(R.string.str_es);
                        session.updateLang("es");
                    }
                    // Changing the language restarts this activity with its "sponsor" and "lado" extras.
                    config.locale = locale;
                    // After updating the configuration the activity restarts itself so every
                    // string reloads in the new locale; the sponsor and side extras are passed
                    // again, but typed form input is not kept.
                    getResources().updateConfiguration(config, null);
                    Intent refresh = new Intent(this, WinnerJoinActivity.class);
                    refresh.putExtra("sponsor", patrocinador);
                    refresh.putExtra("lado", lado);
                    startActivity(refresh);
                    finish();
                }).negativeText(R.string.action_close).show();
    }

    /**
     * Verificar la existencia del  codigo de patrocinador
     *
     * @param code
     */
    private void querySponsor(String code) {
        // POSTs the code as a form parameter to network/sponsor and fills the sponsor card on an
        // "OK" status; other statuses show the server's error text.
        String url = host + "network/sponsor";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // Top-level values are flattened to strings; getString turns the nested
                        // sponsor object into JSON text, which is parsed again below.
                        JSONObject jsonRootObject = new JSONObject(response);
                        Iterator<String> iterator = jsonRootObject.keys();
                        Map<String, String> jsonArray = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            jsonArray.put(key, jsonRootObject.getString(key));
                        }
                        if ("OK".equals(jsonArray.get("status"))) {
                            // sponsor
                            JSONObject jsonChildObject = new JSONObject(jsonArray.get("sponsor"));
                            iterator = jsonChildObject.keys();
                            Map<String, String> sponsorRootObj = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                sponsorRootObj.put(key, jsonChildObject.getString(key));
                            }
                            User _sponsor = new User();
                            _sponsor.setFirstName(sponsorRootObj.get("first_name"));
                            _sponsor.setLastName(sponsorRootObj.get("last_name"));
                            // Only name, avatar and gender are copied, which is all fillSponsor
                            // needs.
                            _sponsor.getProfile().setAvatar(sponsorRootObj.get("avatar"));
                            _sponsor.getProfile().setGender(sponsorRootObj.get("gender"));
                            fillSponsor(_sponsor);
                        } else {
                            Toast.makeText(getApplicationContext(), jsonArray.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                return params;
            }
        };
        // Zero retries with no backoff, so a failure reaches the error listener after the first
        // attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // The tag lets onDestroy cancel this request with cancelAll(this).
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Llenar la información del patrocinador
     * @param sponsor
     */
    private void fillSponsor(User sponsor) {
        try {
            // A non-empty avatar name is loaded from the S3 base URL; RGB_565 uses two bytes per
            // pixel instead of four, and fit plus centerCrop scale it to the circular view.
            if (sponsor.getProfile().getAvatar() != null && !sponsor.getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + sponsor.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_blur_on_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(_sponsor_avatar);
            } else {
                // Without an avatar the gender picks a bundled default: "m" gets the male image,
                // any other value the female one.
                if (sponsor.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(_sponsor_avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(_sponsor_avatar);
                }
            }
            _sponsor_name.setText(sponsor.getFullname());
            // The code shown is the one the screen was launched with, not one echoed by the
            // server.
            _sponsor_code.setText(patrocinador);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Recibir el Country seleccionado
     * @param country
     */
    public void setCountry(Country country){
        // A new country clears province and city so a city from another country can never be sent.
        currentCountry = country;
        currentCity = null;
        _country_btn.setText(country.getName());
        _city_btn.setText(R.string.select_the_city);
        currentProvince = null;
        currentCity = null;
        _province_btn.setText(getResources().getString(R.string.select_the_province));
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * Recibir el Province seleccionado
     * @param province
     */
    public void setProvince(Province province){
        // A new province clears the city and resets its button label.
        currentProvince = province;
        _province_btn.setText(province.getName());
        currentCity = null;
        _city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * Recibir el City seleccionado
     * @param city
     */
    public void setCity(City city){
        // The last link in the chain; the button shows the chosen name.
        currentCity = city;
        _city_btn.setText(city.getName());
    }

    @OnClick(R.id.profession_btn)
    public void selectProfession(){
        // Spanish list labels and the chosen button text depend on gender, so the list stays
        // closed until a gender is picked.
        if (_gender.equals("")){
            ShowMessage.info(getResources().getString(R.string.select_the_gender), findViewById(android.R.id.content));
        }else {
            // MaterialDialog
            profession_dialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.select_the_profession))
                    .customView(R.layout.content_profession, true)
                    .autoDismiss(false)
                    .positiveText(R.string.add)
                    .onPositive((dialog, which) -> {
                        // Adds a free-typed profession: autoDismiss is off, so an empty or
                        // over-30-character name leaves the dialog open with an error. The name is
                        // trimmed and uppercased, so " chef " becomes "CHEF".
                        EditText _nameText = (EditText) dialog.findViewById(R.id.name);
                        String name = _nameText.getText().toString().toUpperCase().trim();

                        if (name.isEmpty()) {
                            _nameText.setError(getResources().getString(R.string.error_field_required));
                        } else if (name.length() > 30) {
                            _nameText.setError(getResources().getString(R.string.text_max_30));
                        } else {
                            currentProfession = new Profession();
                            currentProfession.setName(name);
                            _profession_btn.setText(name);
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .build();

            // Every keystroke in the same name field also filters the list below, so typing
            // doubles as search.
            EditText nameText = (EditText) profession_dialog.findViewById(R.id.name);
            nameText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                    filterCategory(String.valueOf(text));
                }
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                @Override
                public void afterTextChanged(Editable editable) {}
            });

            // Load
            professions.clear();
            // Resets the working list from the master copy so a filter left from an earlier
            // opening does not carry over.
            professions.addAll(professions_bkp);
            ListView list_professions = (ListView) profession_dialog.findViewById(R.id.list_professions);
            // A new adapter is built on each opening; filterCategory notifies whichever adapter
            // was created last.
            adapterProfession = new ProfessionsListAdapter(getApplicationContext(), professions);
            list_professions.setAdapter(adapterProfession);
            profession_dialog.show();
        }
    }

    /**
     * Load professions
     */
    private void loadProfessions() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"professions";
        Log.e("URL", url);

        // GETs the profession catalog; on "OK" it rebuilds the working list with every language's
        // name and copies it into the master list.
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        Iterator<String> iterator = jsonRootObject.keys();
                        Map<String, String> jsonArray = new HashMap<>();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            jsonArray.put(key, jsonRootObject.getString(key));
                        }
                        if ("OK".equals(jsonArray.get("status"))) {
                            professions.clear();
                            // The professions value arrives as JSON text from the flattening above
                            // and is parsed again as an array.
                            JSONArray _professions = new JSONArray(jsonArray.get("professions"));
                            for (int i = 0; i < _professions.length(); i++) {
                                JSONObject jsonChildObject = _professions.getJSONObject(i);

                                iterator = jsonChildObject.keys();
                                Map<String, String> childObj = new HashMap<>();
                                while(iterator.hasNext()) {
                                    String key = iterator.next();
                                    childObj.put(key, jsonChildObject.getString(key));
                                }
                                Profession profession= new Profession();
                                profession.setId(childObj.get("id"));
                                profession.setName(childObj.get("name"));
                                profession.setFemaleEs(childObj.get("female_es"));
                                profession.setNameEn(childObj.get("name_en"));
                                profession.setNamePt(childObj.get("name_pt"));
                                profession.setNameDe(childObj.get("name_de"));
                                profession.setNameFr(childObj.get("name_fr"));
                                profession.setNameIt(childObj.get("name_it"));
                                professions.add(profession);
                            }
                            // The master list is replaced only after every entry parses; a parse
                            // error mid-way keeps the old master copy.
                            professions_bkp.clear();
                            professions_bkp.addAll(professions);
                        } else {
                            ShowMessage.danger(jsonArray.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content))
        );
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * filter the profession
     * @param text
     */
    public void filterCategory(String text) {
        // Case-insensitive substring match against the base name only, not the localized label:
        // "ing" matches a name like "INGENIERO".
        text = text.toLowerCase();
        professions.clear(); // Limpiamos los registros iniciales
        // An empty query restores the full list from the master copy.
        if(text.length()==0){
            professions.addAll(professions_bkp); // Cargamos la copia
            adapterProfession.notifyDataSetChanged();
        } else {
            for (int i = 0; i < professions_bkp.size(); i++){
                if (professions_bkp.get(i).getName().toLowerCase().contains(text)){
                    professions.add(professions_bkp.get(i));
                }
            }
            adapterProfession.notifyDataSetChanged();
        }
    }

    public void showGenderDialog(){
        new MaterialDialog.Builder(this).title(getResources().getString(R.string.select_the_gender)).items(R.array.gender)
                .itemsCallback((dialog, view, which, text) -> {
                    // Localized labels map to "m" and "f"; a label matching neither leaves _gender
                    // unchanged while the button still shows the label.
                    if (text.equals(getResources().getString(R.string.masculino))){
                        _gender = "m";
                    } else if (text.equals(getResources().getString(R.string.femenino))){
                        _gender = "f";
                    }
                    _generoText.setText(text);
                }).show();
    }

    public void showIDTypesDialog(){
        new MaterialDialog.Builder(this).title(getResources().getString(R.string.tipo_identificacion)).items(R.array.id_types)
                .itemsCallback((dialog, view, which, text) -> {
                    // Each label maps to the code sent as tipoidentificacion_id; an unmatched
                    // label keeps the previous code.
                    if (text.equals(getResources().getString(R.string.cedula))){
                        tipoidentificacionId = "2";
                    } else if (text.equals(getResources().getString(R.string.ruc))){
                        tipoidentificacionId = "1";
                    } else if (text.equals(getResources().getString(R.string.pasaporte))){
                        tipoidentificacionId = "3";
                    }
                    _tipo_identificacion_btn.setText(text);
                }).show();
    }

    public void selectEstadoCivil() {
        // Materia Dialog
        new MaterialDialog.Builder(this)
                .title(R.string.select_estado_civil)
                .items(R.array.estado_civil)
                .itemsCallback((dialog, view, which, text) -> {
                    // Stores the label as shown; RegistroTask translates it, and a label outside
                    // its four cases sends no estado civil.
                    _estado_civil = text.toString();
                    _estado_civil_btn.setText(_estado_civil);
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Keeps the string exactly as the date picker supplies it; it is sent unchanged as
     * date_of_birth.
     */
    public void setDateOfBirth(String dateOfBirth){
        _dateOfBirthText.setText(dateOfBirth);
        _date_of_birth = dateOfBirth;
    }

    /**
     * Re-enables the register button after a failed validation, a failed registration, or a
     * successful destroy call.
     */
    public void onSingUpFailed() {
        _registrar_btn.setEnabled(true);
    }

    /**
     * Validación de datos y creación del usuario
     */
    private void validar(){
        // Validation failure never reaches guardar, so no progress dialog is shown and no task
        // starts.
        if (!validate()){
            onSingUpFailed();
            return;
        }
        guardar();
    }

    private void openWinnerContract() {
        // Shown only after the server accepted the registration; it is handed this activity's name
        // like the other dialogs.
        WinnerContractFragment dialog = new WinnerContractFragment();
        Bundle args = new Bundle();
        args.putString("activity", "WinnerJoinActivity");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "winner_contract");
    }

    public void guardar(){
        // The button stays disabled while the task runs, blocking a second submission;
        // onSingUpFailed enables it again.
        _registrar_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.wait));

        String _cedula = _identificationText.getText().toString().trim();
        String _first_name = _firstNameText.getText().toString().trim();
        String _last_name = _lastNameText.getText().toString().trim();
        String _email = _emailText.getText().toString().trim();
        String _username = _usernameText.getText().toString().trim();
        String _password = _passwordText.getText().toString().trim();
        String _address = _addressText.getText().toString().trim();
        String _phone = _phoneText.getText().toString().trim();
        boolean _accion_left_flag = _accion_left.isChecked();

        // Field values are read on the main thread and passed in, since the task's background work
        // must not touch views.
        mRegistroTask = new RegistroTask(_cedula, _first_name, _last_name, _email, _username,
                _password, _address, _phone, _accion_left_flag);
        mRegistroTask.execute((Void) null);
    }

    /**
     * Reports success and opens LoginActivity with the username filled in; nothing in this class
     * calls it.
     */
    public void registrar(){
        String _username = _usernameText.getText().toString().trim();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks_for_register), Toast.LENGTH_SHORT).show();
        Intent refresh = new Intent(getApplicationContext(), LoginActivity.class);
        refresh.putExtra("username", _username);
        startActivity(refresh);
        finish();
    }

    /**
     * POSTs the username and a token string resource to winner/destroy; on "OK" the register
     * button is enabled again and a cancel notice shown. Nothing in this class calls it.
     */
    public void distroy(){
        final String _username = _usernameText.getText().toString().trim();
        showProgress(getResources().getString(R.string.wait));

        String url = host+"winner/destroy";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog is dismissed first on both paths, so it closes even when
                    // the body fails to parse.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        Iterator<String> iterator = jsonRootObject.keys();
                        Map<String, String> jsonArray = new HashMap<>();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            jsonArray.put(key, jsonRootObject.getString(key));
                        }
                        // A status other than "OK" is ignored silently, leaving the button
                        // disabled.
                        if ("OK".equals(jsonArray.get("status"))){
                            onSingUpFailed();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", _username);
                params.put("token", getResources().getString(R.string.paymentez_client_app_key));
                return params;
            }};
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    public boolean validate() {
        // Every text field is checked without stopping early, so all invalid fields show their
        // errors at once.
        boolean valid = true;

        String _identification = _identificationText.getText().toString().trim();
        String _first_name = _firstNameText.getText().toString().trim();
        String _last_name = _lastNameText.getText().toString().trim();
        String _email = _emailText.getText().toString().trim();
        String _username = _usernameText.getText().toString().trim();
        String _password = _passwordText.getText().toString().trim();
        String _address = _addressText.getText().toString().trim();
        String _phone = _phoneText.getText().toString().trim();

        // Reset errors.
        _identificationText.setError(null);
        _firstNameText.setError(null);
        _lastNameText.setError(null);
        _emailText.setError(null);
        _usernameText.setError(null);
        _passwordText.setError(null);
        _addressText.setError(null);
        _phoneText.setError(null);

        if (_identification.isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_first_name.isEmpty()) {
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_last_name.isEmpty()) {
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Utils.isValidEmail(_email)) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }

        if (_username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (_username.trim().contains(" ")) {
            _usernameText.setError(getString(R.string.error_no_white_space));
            valid = false;
        } else if (!Utils.isValidUsername(_username)) {
            _usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
            valid = false;
        }

        // Passwords shorter than four characters after trimming are rejected; "abc" fails, "abcd"
        // passes.
        if (_password.isEmpty() || _password.length() < 4) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }

        if (_address.isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_phone.isEmpty()) {
            _phoneText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // Side, location, marital status, profession, gender and birth date are toasted, but the
        // selection chain below stops at the first missing item, so only one of those toasts shows
        // per attempt.
        if (!_accion_left.isChecked() && !_accion_right.isChecked()){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_side), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (currentCountry == null){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_country), Toast.LENGTH_SHORT).show();
            valid = false;
        }else if (currentProvince == null){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_province), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (currentCity == null){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_city), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (_estado_civil.isEmpty()){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_estado_civil), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (currentProfession == null){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_profession), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (_gender.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_gender), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (_date_of_birth.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_date_of_birth), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    public void showProgress(String string){
        // A new dialog replaces the field on each call; the callbacks dismiss whichever one was
        // created last.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(string);
        // Not cancelable, so it stays up until a network callback or the task dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Build a presigned Polly synthesize speech URL in a background thread and
     * send it to the media player to play.
     */
    public void speak(String text) {
        new Thread(() -> {
            try {
                // The voice id comes from setupVoice, so the spoken language follows the session
                // language; the output is MP3.
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                .withText(text).withVoiceId(voice.getId())
                                .withOutputFormat(OutputFormat.Mp3);
                // Get the presigned URL for synthesized speech audio stream
                URL presignedSynthesizeSpeechUrl = client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);
                // A player that is still playing is not reused. A new one is created in its place,
                // and the old one is released.
                if (mediaPlayer.isPlaying()) {
                    MediaPlayer previous = mediaPlayer;
                    setupNewMediaPlayer();
                    previous.release();
                }
                // Send the new presigned URL to mediaplayer
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
                mediaPlayer.prepareAsync();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Registers the member on a background thread and reports back on the main thread; the
     * constructor runs on the main thread inside guardar.
     */
    private class RegistroTask extends AsyncTask<Void, Void, Boolean> {
        private User user;
        private String cedula;
        private String address;
        private String phone;
        private String device_id;
        private String device_name;
        private boolean left;
        private String error;

        RegistroTask(String _cedula, String _first_name, String _last_name, String _email, String _username,
                     String _password, String _address, String _phone, boolean _left) {
            user = new User();
            user.setFirstName(_first_name);
            user.setLastName(_last_name);
            user.setEmail(_email);
            user.setUsername(_username);
            user.setPassword(_password.trim());

            cedula = _cedula;
            address = _address;
            phone = _phone;

            // Device id and name are read when the task is built and sent with the registration.
            device_id = Settings.Secure.getString(WinnerJoinActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            device_name = DeviceName.getDeviceName();

            // Translates the localized marital label into a fixed Spanish code so the server gets
            // the same value in every UI language.
            if (_estado_civil.equals(getResources().getString(R.string.soltero))){
                user.getProfile().setEstadoCivil("SOLTERO/A");
            }else
            if (_estado_civil.equals(getResources().getString(R.string.casado))){
                user.getProfile().setEstadoCivil("CASADO/A");
            }else
            if (_estado_civil.equals(getResources().getString(R.string.divorciado))){
                user.getProfile().setEstadoCivil("DIVORCIADO/A");
            }else
            if (_estado_civil.equals(getResources().getString(R.string.viudo))){
                user.getProfile().setEstadoCivil("VIUDO/A");
            }

            left = _left;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false at once when error is already non-empty.
            if (!error.equals(""))
                return false;

            CloseableHttpClient client = null;
            HttpPost postRequest;
            JSONObject object;

            try {
                object = new JSONObject();
                client = HttpClientBuilder.create().build();
                String url = host + "network/registrar";
                Log.e("URL", url);
                postRequest = new HttpPost(url);

                // Builds the JSON body from the task's fields and the activity's current
                // selections. Language goes uppercase ("es" becomes "ES"), names are uppercased,
                // the email is sent twice as its own confirmation, and the side becomes "L" when
                // the left button was checked, else "R".
                object.put("lang", session.getLang().toUpperCase());
                object.put("patrocinador", patrocinador);
                object.put("lado", left ? "L" : "R");
                object.put("tipoidentificacion_id", tipoidentificacionId);
                object.put("cedula", cedula);
                object.put("address", address);
                object.put("phone", phone);
                object.put("first_name",  user.getFirstName().toUpperCase());
                object.put("last_name", user.getLastName().toUpperCase());
                object.put("username", user.getUsername());
                object.put("password", user.getPassword());
                object.put("email", user.getEmail());
                object.put("email_confirmation", user.getEmail());
                object.put("country_id", currentCountry.getId());
                object.put("province_id", currentProvince.getId());
                object.put("city_id", currentCity.getId());
                object.put("profession", currentProfession.getName());
                object.put("device_id", device_id);
                object.put("device_name", device_name);
                object.put("platform", "Android");
                object.put("gender", _gender);
                object.put("estado_civil", user.getProfile().getEstadoCivil());
                object.put("date_of_birth", _date_of_birth);

                // Sent as a UTF-8 JSON entity with matching Accept and Content-type headers.
                postRequest.setEntity(new StringEntity(object.toString(), "UTF-8"));
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(postRequest);
                // Only HTTP 200 is parsed; on "OK" the returned user_id is stored in the session
                // and the task succeeds, otherwise the server's error text is kept for the toast.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Return string response text
                    String responseText = EntityUtils.toString(response.getEntity());
                    JSONObject jsonRootObject = new JSONObject(responseText);
                    Iterator<String> iterator = jsonRootObject.keys();
                    Map<String, String> jsonArray = new HashMap<>();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        jsonArray.put(key, jsonRootObject.getString(key));
                    }
                    if ("OK".equals(jsonArray.get("status"))) {
                        // Save  on SessionManager
                        new SessionManager(getApplicationContext()).setId(jsonArray.get("user_id"));
                        return true;
                    } else {
                        error = jsonArray.get("error");
                        return false;
                    }
                } else {
                    // Consuming the unread body lets the connection be released before the client
                    // closes.
                    EntityUtils.consume(response.getEntity());
                    error = getResources().getString(R.string.error_conexion);
                }

            } catch (UnsupportedEncodingException e) {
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
                // The client is closed on every path, including early returns from the try block.
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after a non-200 status or an exception, both of which set error.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The progress dialog from guardar is dismissed on both outcomes; success moves on to
            // the contract dialog, failure shows the stored error and enables the button.
            mRegistroTask = null;
            progressDialog.dismiss();

            if (success) {
                openWinnerContract();

            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSingUpFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only clears the reference and closes the progress dialog; the button
            // stays disabled.
            mRegistroTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Professions List
     */
    private class ProfessionsListAdapter extends BaseAdapter {
        /**
         * Holds the activity's professions list itself, so filterCategory's changes show once the
         * adapter is notified.
         */
        private ArrayList<Profession> listData;
        private LayoutInflater layoutInflater;

        private ProfessionsListAdapter(Context context, ArrayList<Profession> objects) {
            listData = objects;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; they shift whenever the filter changes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; the holder caches the label view and carries the row's
            // profession for the click handler.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.profession = listData.get(position);

            // The label follows the session language. For "es" it also depends on gender: "f"
            // shows the female form, any other gender the base name, as does a language not
            // listed here.
            switch (session.getLang()){
                case "es":
                    if (_gender.equals("f")) {
                        holder.name.setText(listData.get(position).getFemaleEs());
                    } else {
                        holder.name.setText(listData.get(position).getName());
                    }
                    break;
                case "en":
                    holder.name.setText(listData.get(position).getNameEn());
                    break;
                case "de":
                    holder.name.setText(listData.get(position).getNameDe());
                    break;
                case "fr":
                    holder.name.setText(listData.get(position).getNameFr());
                    break;
                case "it":
                    holder.name.setText(listData.get(position).getNameIt());
                    break;
                case "pt":
                    holder.name.setText(listData.get(position).getNamePt());
                    break;
                default:
                    holder.name.setText(listData.get(position).getName());
            }

            // The listener reads the profession from the clicked view's holder, so a recycled row
            // always selects what it currently shows.
            convertView.setOnClickListener(v -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                currentProfession = vh.profession;

                // The button label follows the same language rules as the list, but in Spanish it
                // is set only for "m" or "f", and an unlisted language leaves the label unchanged.
                switch (session.getLang()){
                    case "es":
                        if (_gender.equals("m")){
                            _profession_btn.setText(vh.profession.getName());
                        } else if (_gender.equals("f")) {
                            _profession_btn.setText(vh.profession.getFemaleEs());
                        }
                        break;
                    case "en":
                        _profession_btn.setText(vh.profession.getNameEn());
                        break;
                    case "de":
                        _profession_btn.setText(vh.profession.getNameDe());
                        break;
                    case "fr":
                        _profession_btn.setText(vh.profession.getNameFr());
                        break;
                    case "it":
                        _profession_btn.setText(vh.profession.getNameIt());
                        break;
                    case "pt":
                        _profession_btn.setText(vh.profession.getNamePt());
                        break;
                }

                // Closes the picker right after a row is chosen; currentProfession is already set.
                profession_dialog.dismiss();
            });
            return convertView;
        }

        /**
         * Per-row cache filled in getView and read back through the view's tag.
         */
        class ViewHolder {
            Profession profession;
            TextView name;
        }
    }
}

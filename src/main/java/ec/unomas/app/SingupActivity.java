/*
 * Builds a sign-up screen that gathers a new account's name, email, username, password, location,
 * profession, gender, birth date and interface language, checks them, and posts them as JSON to
 * the server's "singup" endpoint. onCreate wires each button to a dialog. The location and date
 * dialogs get an "activity" argument of "SingupActivity", and the public setters setCountry,
 * setProvince, setCity and setDateOfBirth store those choices in fields. Professions are fetched
 * once with Volley into a master list, which the profession dialog copies into a working list and
 * filters in place as the user types. Pressing sign up runs validate, then UserSingupTask posts
 * the form off the main thread and, on success, opens LoginActivity with the new username.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.jaredrummler.android.device.DeviceName;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.dialogs.TermsFragment;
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

/**
 * Shares its selection state (currentCountry, currentProvince, currentCity, currentProfession,
 * _gender, _date_of_birth) between the dialog callbacks that set it, validate, which checks it,
 * and UserSingupTask, which sends it.
 */
public class SingupActivity extends AppCompatActivity {
    /**
     * Source of the language code that picks the button label, the terms and policy slugs, the
     * profession name column and the "lang" payload value; selectLang writes the new code back
     * through updateLang.
     */
    SessionManager session;
    @BindView(R.id.first_name) EditText _firstNameText;
    @BindView(R.id.last_name) EditText _lastNameText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.username) EditText _usernameText;
    @BindView(R.id.password) EditText _passwordText;
    @BindView(R.id.sign_up_button) Button _singUpButton;
    @BindView(R.id.show_pass) ImageView _show_passt;
    @BindView(R.id.lang_btn) Button _lang_btn;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.profession_btn) Button _profession_btn;
    @BindView(R.id.genero_btn) Button _generoText;
    @BindView(R.id.date_of_birth) Button _dateOfBirthText;
    @BindView(R.id.link_terms_of_use) TextView _termsOfUseLink;
    @BindView(R.id.link_privacy_policy) TextView _privacyPolicy;

    /**
     * Created by showProgress when singup starts and dismissed by UserSingupTask in onPostExecute
     * or onCancelled.
     */
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Flipped by the eye icon; it decides which transformation the password field gets next.
     */
    private boolean showPass = false;
    /**
     * Working list handed by reference to ProfessionsListAdapter; filterCategory and
     * selectProfession clear and refill this same object, so assigning a new list here would leave
     * the adapter showing the old one.
     */
    private ArrayList<Profession> professions = new ArrayList<>();
    /**
     * Master copy filled by loadProfessions and never filtered; it stays empty until the server
     * answers, so the profession dialog shows no rows if opened before then.
     */
    private ArrayList<Profession> professions_bkp = new ArrayList<>();
    /**
     * Reused by selectLang, which sets only its locale before applying it to the resources.
     */
    private Configuration config = new Configuration();
    /**
     * Set by singup when a task starts and cleared to null when it finishes or is cancelled.
     */
    private UserSingupTask mSingUpTask = null;
    /**
     * Starts as the default country built in onCreate and is replaced through setCountry.
     */
    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;
    /**
     * Either a server row picked from the list, which carries an id, or a name typed in the
     * dialog, which has only a name; the payload sends only the name.
     */
    private Profession currentProfession = null;
    /**
     * API base URL; endpoint names are appended with no separator, for example host +
     * "professions", so the resource value has to carry any trailing slash the server needs.
     */
    private String host, _gender, _date_of_birth;
    /**
     * Kept in a field so the row click listener inside the adapter can dismiss it.
     */
    private MaterialDialog profession_dialog;
    private FragmentManager fm;
    /**
     * Built anew each time selectProfession opens the dialog; the runnable below notifies it.
     */
    private ProfessionsListAdapter adapterProfession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        fm = getSupportFragmentManager();
        // Binding has to happen before any @BindView field is touched; the label and listener code
        // below would otherwise find null views.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // Maps the stored code to the button label; "es" and any code not listed here both show
        // the Spanish label.
        if(session.getLang().equals("en")){
            _lang_btn.setText(R.string.str_en);
        }
        else if(session.getLang().equals("pt")){
            _lang_btn.setText(R.string.str_pt);
        }
        else if(session.getLang().equals("de")){
            _lang_btn.setText(R.string.str_de);
        }
        else if(session.getLang().equals("fr")){
            _lang_btn.setText(R.string.str_fr);
        }
        else if(session.getLang().equals("it")){
            _lang_btn.setText(R.string.str_it);
        }
        else if(session.getLang().equals("ru")){
            _lang_btn.setText(R.string.str_ru);
        }
        else if(session.getLang().equals("ja")){
            _lang_btn.setText(R.string.str_ja);
        }
        else if(session.getLang().equals("zh")){
            _lang_btn.setText(R.string.str_zh);
        }
        else if(session.getLang().equals("ko")){
            _lang_btn.setText(R.string.str_ko);
        }
        else{
            _lang_btn.setText(R.string.str_es);
        }
        setTitle(R.string.action_sign_up);

        _lang_btn.setOnClickListener( v-> selectLang());

        // A default country is stored up front, so the province picker can open without a country
        // being picked first; its id is what the province picker receives as country_id.
        currentCountry = new Country();
        currentCountry.setId("14");
        currentCountry.setCode("EC");
        currentCountry.setName("Ecuador");
        _country_btn.setText(currentCountry.getName());
        _country_btn.setOnClickListener(v -> {
            CountryFragment cf = new CountryFragment();
            Bundle arguments = new Bundle();
            arguments.putString("activity", "SingupActivity");
            cf.setArguments(arguments);
            cf.show(fm, "select_country");
        });
        // The province picker needs a stored country; its id is passed so that dialog can list
        // that country's provinces.
        _province_btn.setOnClickListener(v -> {
            if(currentCountry == null){
                ShowMessage.info(getResources().getString(R.string.select_your_country_first), findViewById(android.R.id.content));
            }
            else{
                ProvinceFragment pf = new ProvinceFragment();
                Bundle arguments = new Bundle();
                arguments.putString("activity", "SingupActivity");
                arguments.putString("country_id", currentCountry.getId());
                pf.setArguments(arguments);
                pf.show(fm, "select_province");
            }
        });
        // The city picker needs a stored province; both the country and province ids are passed
        // along.
        _city_btn.setOnClickListener(v -> {
            if(currentProvince == null){
                ShowMessage.info(getResources().getString(R.string.select_your_province_first), findViewById(android.R.id.content));
            }
            else{
                CityFragment cf = new CityFragment();
                Bundle arguments = new Bundle();
                arguments.putString("activity", "SingupActivity");
                arguments.putString("country_id", currentCountry.getId());
                arguments.putString("province_id", currentProvince.getId());
                cf.setArguments(arguments);
                cf.show(fm, "select_city");
            }
        });
        // When showPass turns true the password mask is applied; when it turns false
        // HideReturnsTransformationMethod shows the text in plain form.
        _show_passt.setOnClickListener(v -> {
            if(showPass){
                showPass = false;
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else {
                showPass = true;
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Every change to the username text, so each keystroke, queues one POST to check/username;
        // answers can arrive in any order.
        _usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence foo, int a, int b, int c) {
                checkUsername(foo.toString());
            }
            @Override
            public void beforeTextChanged (CharSequence foo, int a, int b, int c) { }
            @Override
            public void afterTextChanged (Editable foo) { }
        });
        // An empty string means no gender chosen; selectProfession and validate both test for "".
        _gender = "";
        _generoText.setOnClickListener(v -> showGenderDialog());

        _date_of_birth = "";
        // The date dialog gets today's date as "fecha" in year-month-day form; Locale.US keeps the
        // digits and pattern the same whatever the device locale is.
        _dateOfBirthText.setOnClickListener(v -> {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fecha = sdf.format(date);
            DialogFragment newFragment = new DatePickerFragment();
            Bundle arguments = new Bundle();
            arguments.putString("fecha", fecha);
            arguments.putString("activity", "SingupActivity");
            newFragment.setArguments(arguments);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });
        _singUpButton.setOnClickListener(view -> singup());

        // The slug joins a fixed prefix with the session code, so a session language of "fr" asks
        // for "terms_of_use_fr".
        _termsOfUseLink.setOnClickListener(v -> {
            TermsFragment tf = new TermsFragment();
            Bundle arguments = new Bundle();
            arguments.putString("slug", "terms_of_use_"+session.getLang());
            tf.setArguments(arguments);
            tf.show(getSupportFragmentManager(), "terms_of_use");
        });
        _privacyPolicy.setOnClickListener(v -> {
            TermsFragment tf = new TermsFragment();
            Bundle arguments = new Bundle();
            arguments.putString("slug", "privacy_policy_"+session.getLang());
            tf.setArguments(arguments);
            tf.show(getSupportFragmentManager(), "privacy_policy");
        });

        // loadProfessions builds its URL from host, so this assignment has to stay before the
        // call.
        host = getString(R.string.api_url);
        loadProfessions();

        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Shows the language list and matches the picked label against each language's string
     * resource; the matched code is saved in the session, applied as the locale, and the activity
     * is relaunched so every string reloads, which discards anything typed. A label that matches
     * none falls back to Spanish.
     */
    public void selectLang(){
        new MaterialDialog.Builder(this)
        .title(R.string.select_language)
        .items(R.array.languages)
        .itemsCallback((dialog, itemView, which, text) -> {
            Locale locale = null;
            if(text.equals(getResources().getString(R.string.str_pt))) {
                locale = new Locale("pt");
                _lang_btn.setText(R.string.str_pt);
                session.updateLang("pt");
            }
            else if(text.equals(getResources().getString(R.string.str_en))) {
                locale = new Locale("en");
                _lang_btn.setText(R.string.str_en);
                session.updateLang("en");
            }
            else if(text.equals(getResources().getString(R.string.str_de))) {
                locale = new Locale("de");
                _lang_btn.setText(R.string.str_de);
                session.updateLang("de");
            }
            else if(text.equals(getResources().getString(R.string.str_fr))) {
                locale = new Locale("fr");
                _lang_btn.setText(R.string.str_fr);
                session.updateLang("fr");
            }
            else if(text.equals(getResources().getString(R.string.str_it))) {
                locale = new Locale("it");
                _lang_btn.setText(R.string.str_it);
                session.updateLang("it");
            }
            else if(text.equals(getResources().getString(R.string.str_ru))) {
                locale = new Locale("ru");
                _lang_btn.setText(R.string.str_ru);
                session.updateLang("ru");
            }
            else if(text.equals(getResources().getString(R.string.str_ja))) {
                locale = new Locale("ja");
                _lang_btn.setText(R.string.str_ja);
                session.updateLang("ja");
            }
            else if(text.equals(getResources().getString(R.string.str_zh))) {
                locale = new Locale("zh");
                _lang_btn.setText(R.string.str_zh);
                session.updateLang("zh");
            }
            else if(text.equals(getResources().getString(R.string.str_ko))) {
                locale = new Locale("ko");
                _lang_btn.setText(R.string.str_ko);
                session.updateLang("ko");
            }
            else {
                locale = new Locale("es");
                _lang_btn.setText(R.string.str_es);
                session.updateLang("es");
            }

            // Only the locale of the shared config is set before it is pushed to the resources.
            config.locale=locale;
            getResources().updateConfiguration(config,null);

            // Starting a fresh instance and finishing this one means back does not return to the
            // screen in the old language.
            Intent i=new Intent(this,SingupActivity.class);
            startActivity(i);
            finish();
        })
        .negativeText(R.string.action_close)
        .show();
    }

    /**
     * Province and city are cleared because their ids belong to the previous country; profession,
     * gender and birth date stay as they were.
     */
    public void setCountry(Country country){
        currentCountry = country;
        currentCity = null;
        _country_btn.setText(country.getName());

        _city_btn.setText(R.string.select_your_city);
        currentProvince = null;
        currentCity = null;
        _province_btn.setText(getResources().getString(R.string.select_your_province));
        _city_btn.setText(getResources().getString(R.string.select_your_city));
    }

    /**
     * Clears the city, since a city from the previous province would no longer match.
     */
    public void setProvince(Province province){
        currentProvince = province;
        _province_btn.setText(province.getName());

        currentCity = null;
        _city_btn.setText(getResources().getString(R.string.select_your_city));
    }

    /**
     * The last link of the country, province and city chain; validate needs all three non-null.
     */
    public void setCity(City city){
        currentCity = city;
        _city_btn.setText(city.getName());
    }

    /**
     * Gender has to be chosen first, because the Spanish profession labels shown in the list
     * depend on it. The dialog is built with autoDismiss off, so the add button can keep it open
     * while it shows an error.
     */
    @OnClick(R.id.profession_btn)
    public void selectProfession(){
        if(_gender.equals("")){
            ShowMessage.info(getResources().getString(R.string.select_your_gender), findViewById(android.R.id.content));
        }
        else {
            profession_dialog = new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_your_profession))
            .customView(R.layout.content_profession, true)
            .autoDismiss(false)
            .positiveText(R.string.add)
            .onPositive((dialog, which) -> {
                // The typed name is upper-cased and trimmed before checks, so "  nurse " becomes
                // "NURSE" (5 characters) and is accepted; an empty result or one over 30
                // characters sets an error and the dialog stays open.
                EditText nameView = (EditText) dialog.findViewById(R.id.name);
                String name = nameView.getText().toString().toUpperCase().trim();
                if (name.isEmpty()) {
                    nameView.setError(getResources().getString(R.string.error_field_required));
                }
                else if (name.length() > 30) {
                    nameView.setError(getResources().getString(R.string.text_max_30));
                }
                else {
                    // A typed profession gets a name only and no id.
                    currentProfession = new Profession();
                    currentProfession.setName(name);
                    _profession_btn.setText(name);
                    dialog.dismiss();
                }
            })
            .negativeText(R.string.close)
            .onNegative((dialog, which) -> dialog.dismiss())
            .build();

            // The same field both filters the list and supplies a custom name for the add button.
            EditText nameText = (EditText) profession_dialog.findViewById(R.id.name);
            nameText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence foo, int a, int b, int c) {
                    filterCategory(String.valueOf(foo));
                }
                @Override
                public void beforeTextChanged (CharSequence foo, int a, int b, int c) { }
                @Override
                public void afterTextChanged (Editable foo) { }
            });
            // Restores the full master list, so a filter left from an earlier opening does not
            // carry over.
            professions.clear();
            professions.addAll(professions_bkp);
            ListView list_professions = (ListView) profession_dialog.findViewById(R.id.list_professions);
            // The adapter receives the professions object itself, so later in-place filtering
            // shows through it.
            adapterProfession = new ProfessionsListAdapter(getApplicationContext(), professions);
            list_professions.setAdapter(adapterProfession);
            profession_dialog.show();
        }
    }

    /**
     * Sends a GET to host + "professions". On a status of "OK" it rebuilds both lists from the
     * "professions" array; any other status shows the server's "error" text, and parse or network
     * errors show their message.
     */
    private void loadProfessions(){
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"professions";
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
            response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    // Each top-level value is read with getString, so the "professions" array
                    // arrives as JSON text and is parsed again below.
                    Iterator<String> keys = json.keys();
                    Map<String, String> map = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        map.put(key, json.getString(key));
                    }
                    // Putting the literal first means a missing "status" key gives false rather
                    // than a NullPointerException.
                    if("OK".equals(map.get("status"))) {
                        professions.clear();
                        JSONArray jarray = new JSONArray(map.get("professions"));
                        // Each row is flattened the same way; a key absent from a row leaves that
                        // setter with null.
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject row = jarray.getJSONObject(i);
                            Iterator<String> keysRow = row.keys();
                            Map<String, String> mapRow = new HashMap<>();
                            while (keysRow.hasNext()) {
                                String key = keysRow.next();
                                mapRow.put(key, row.getString(key));
                            }
                            Profession profession = new Profession();
                            profession.setId(mapRow.get("id"));
                            profession.setName(mapRow.get("name"));
                            profession.setFemaleEs(mapRow.get("female_es"));
                            profession.setNameEn(mapRow.get("name_en"));
                            profession.setNamePt(mapRow.get("name_pt"));
                            profession.setNameDe(mapRow.get("name_de"));
                            profession.setNameFr(mapRow.get("name_fr"));
                            profession.setNameIt(mapRow.get("name_it"));
                            profession.setNameRu(mapRow.get("name_ru"));
                            profession.setNameJp(mapRow.get("name_jp"));
                            professions.add(profession);
                        }
                        // The master list is replaced only after the whole array parses; a
                        // JSONException part-way through leaves professions partly filled and the
                        // old backup untouched.
                        professions_bkp.clear();
                        professions_bkp.addAll(professions);
                    }
                    else{
                        ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                    }
                }
                catch(JSONException ex) {
                    ShowMessage.danger(ex.getMessage(), findViewById(android.R.id.content));
                }
            },
            error -> ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content)));

            // Zero retries and a zero backoff multiplier, so the request is sent once.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F)
            );
            // Adding request to request queue
            queue.add(postRequest);
        }

        /**
         * Rebuilds the working list from the master list using a case-insensitive substring match
         * on getName, whatever the session language. For example, with master names "Doctor" and
         * "Nurse", the query "DOC" becomes "doc" and keeps only "Doctor".
         */
        public void filterCategory(String query) {
            String text = query.toLowerCase();
            professions.clear();
            if(text.length() == 0) {
                professions.addAll(professions_bkp);
                // The adapter is told to refresh at once, on each keystroke.
                runnable.run();
            }
            else {
                for (int i=0; i< professions_bkp.size(); i++) {
                    if(professions_bkp.get(i).getName().toLowerCase().contains(text)) {
                        professions.add(professions_bkp.get(i));
                    }
                }
                runnable.run();
            }
        }
        /**
         * adapterProfession is read when this runs, not when it is created; it is set only in
         * selectProfession, which also builds the text field that calls filterCategory.
         */
        private Runnable runnable = () -> adapterProfession.notifyDataSetChanged();

        /**
         * Maps the two gender labels to "m" and "f"; any other item leaves _gender unchanged but
         * still shows its text on the button.
         */
        public void showGenderDialog(){
            new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.select_your_gender))
            .items(R.array.gender)
            .itemsCallback((dialog, itemView, which, text) -> {
                if(text.equals(getResources().getString(R.string.masculino))) {
                    _gender = "m";
                }
                else if(text.equals(getResources().getString(R.string.femenino))) {
                    _gender = "f";
                }
                _generoText.setText(text);
            }).show();
        }

        /**
         * Announces the registration, then opens LoginActivity with the username as an extra and
         * closes this screen.
         */
        public void onSingUpSuccess(User user) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.thanks_for_register), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
            intent.putExtra("username", user.getUsername());
            this.startActivity(intent);
            this.finish();
        }

        /**
         * Also called when validation fails, in which case the button was never disabled.
         */
        public void onSingUpFailed() {
            _singUpButton.setEnabled(true);
        }

        /**
         * validate runs first. The button is then disabled and a non-cancelable progress dialog
         * shown, so a second tap cannot start another task while one runs. Field values are read
         * here on the main thread and handed to the task, because views belong to the main thread.
         */
        public void singup() {
            if (!validate()) {
                onSingUpFailed();
                return;
            }

            _singUpButton.setEnabled(false);
            showProgress(getResources().getString(R.string.registering));

            String firstname = _firstNameText.getText().toString().trim();
            String lastname = _lastNameText.getText().toString().trim();
            String email = _emailText.getText().toString().trim();
            String username = _usernameText.getText().toString().trim();
            String password = _passwordText.getText().toString().trim();
            mSingUpTask = new UserSingupTask(firstname, lastname, email, username, password);
            mSingUpTask.execute((Void) null);
        }

        /**
         * All text fields are checked independently, so each field's error shows at once; the
         * selection checks below form one else-if chain, so only the first missing choice is
         * reported per attempt. Returns false if any check failed.
         */
        public boolean validate() {
            boolean valid = true;

            String firstname = _firstNameText.getText().toString().trim();
            String lastname = _lastNameText.getText().toString().trim();
            String email = _emailText.getText().toString().trim();
            String username = _usernameText.getText().toString().trim();
            String password = _passwordText.getText().toString().trim();

            // Reset errors.
            _firstNameText.setError(null);
            _lastNameText.setError(null);
            _emailText.setError(null);
            _usernameText.setError(null);
            _passwordText.setError(null);

            if (firstname.isEmpty()) {
                _firstNameText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (lastname.isEmpty()) {
                _lastNameText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            if (email.isEmpty()) {
                _emailText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            else if(!Utils.isValidEmail(email)) {
                _emailText.setError(getString(R.string.error_invalid_email));
                valid = false;
            }
            // Order matters: empty first, then inner spaces (the value is already trimmed, so "ana
            // maria" is caught here), then the allowed-character rule.
            if (username.isEmpty()){
                _usernameText.setError(getString(R.string.error_field_required));
                valid = false;
            }
            else if(username.trim().contains(" ")){
                _usernameText.setError(getString(R.string.error_no_white_space));
                valid = false;
            }
            else if(!Utils.isValidUsername(username)) {
                _usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
                valid = false;
            }
            // Length is measured after trimming, so "abc" (3) and "  ab  " (2) fail, while "abcd"
            // (4) passes.
            if (password.isEmpty() || password.length() < 4) {
                _passwordText.setError(getString(R.string.error_invalid_password));
                valid = false;
            }
            // Checks run in chain order: country, province, city, profession, gender, then birth
            // date.
            if(currentCountry == null){
                ShowMessage.info(getResources().getString(R.string.select_your_country), findViewById(android.R.id.content));
                valid = false;
            }
            else if(currentProvince == null){
                ShowMessage.info(getResources().getString(R.string.select_your_province), findViewById(android.R.id.content));
                valid = false;
            }
            else if(currentCity == null){
                ShowMessage.info(getResources().getString(R.string.select_your_city), findViewById(android.R.id.content));
                valid = false;
            }
            else if(currentProfession == null){
                ShowMessage.info(getResources().getString(R.string.select_your_profession), findViewById(android.R.id.content));
                valid = false;
            }
            else if(_gender.equals("")){
                ShowMessage.info(getResources().getString(R.string.select_your_gender), findViewById(android.R.id.content));
                valid = false;
            }
            else if(_date_of_birth.equals("")){
                ShowMessage.info(getResources().getString(R.string.select_your_date_of_birth), findViewById(android.R.id.content));
                valid = false;
            }
            if (_usernameText.getError() != null) {
                ShowMessage.info(getResources().getString(R.string.usuario_repetido), findViewById(android.R.id.content));
                valid = false;
            }
            return valid;
        }

        /**
         * Each call creates a new dialog and overwrites the field; it cannot be cancelled by back
         * or by touching outside, so only the task's completion dismisses it.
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
         * Stores the string as given; validate only checks that it is non-empty, and the task
         * sends it unchanged as date_of_birth.
         */
        public void setDateOfBirth(String thedate){
            _dateOfBirthText.setText(thedate);
            _date_of_birth = thedate;
        }

        /**
         * POSTs the username as a form parameter to check/username. Any status other than "OK"
         * puts the usuario_repetido error on the field, an "OK" answer leaves the field as it is,
         * and a parse or network failure shows a connection toast.
         */
        private void checkUsername(final String username){
            String url = host+"check/username";
            RequestQueue queue = HelperUtil.getRequestQueue(this);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> keys = json.keys();
                        Map<String, String> map = new HashMap<>();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            map.put(key, json.getString(key));
                        }
                        if("OK".equals(map.get("status"))) {

                        }
                        else{
                            _usernameText.setError(getString(R.string.usuario_repetido));
                        }
                    }
                    catch(JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", username);
                        return params;
                    }
                };

                // Zero retries and a zero backoff multiplier, so each check is sent once.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F)
                );

                // Adding request to request queue
                queue.add(postRequest);
            }

            /**
             * Background sign-up request. Its Boolean result decides success or failure, error
             * carries the message shown on failure, and user collects the form values, gaining a
             * server id on success.
             */
            private class UserSingupTask extends AsyncTask<Void, Void, Boolean> {

                private String error, device_id, device_name;
                private User user = new User();

                UserSingupTask(String firstname, String lastname, String email, String username, String password) {
                    user.setFirstName(firstname);
                    user.setLastName(lastname);
                    user.setEmail(email);
                    user.setUsername(username);
                    user.setPassword(password.trim());
                    // The device id and device name are read here, on the main thread, when singup
                    // builds the task.
                    device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    device_name = DeviceName.getDeviceName();
                    error = "";
                }

                /**
                 * Reads currentCountry, currentProvince, currentCity, currentProfession, _gender
                 * and _date_of_birth straight from the activity; validate has already required
                 * them non-null before the task is created. Each failure path sets error and
                 * returns false.
                 */
                @Override
                protected Boolean doInBackground(Void... params) {
                    if(!error.equals("")) {
                        return false;
                    }
                    else {
                        HttpClient hc = null;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            hc = HttpClientBuilder.create().build();
                            String url = host+"singup";
                            HttpPost postRequest = new HttpPost(url);

                            // Builds the JSON body from the stored selections, the user's fields,
                            // device details, a few fixed values and the session language.
                            jsonObject.put("country_id", currentCountry.getId());
                            jsonObject.put("province_id", currentProvince.getId());
                            jsonObject.put("city_id", currentCity.getId());
                            jsonObject.put("profession", currentProfession.getName());
                            jsonObject.put("first_name", user.getFirstName());
                            jsonObject.put("last_name", user.getLastName());
                            jsonObject.put("email", user.getEmail());
                            jsonObject.put("username", user.getUsername());
                            jsonObject.put("password", user.getPassword());
                            jsonObject.put("device_id", device_id);
                            jsonObject.put("device_name", device_name);
                            jsonObject.put("platform", "Android");
                            jsonObject.put("app", "1+");
                            jsonObject.put("gender", _gender);
                            jsonObject.put("has_biz", "0");
                            jsonObject.put("date_of_birth", _date_of_birth);
                            jsonObject.put("lang", session.getLang());
                            StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                            postRequest.setEntity(se);
                            postRequest.setHeader("Accept", "application/json");
                            postRequest.setHeader("Content-type", "application/json");
                            HttpResponse response = hc.execute(postRequest);

                            // Only a 200 response is parsed; any other status reports
                            // conection_error without reading the body.
                            if(response.getStatusLine().getStatusCode() == 200) {
                                String responseBody = EntityUtils.toString(response.getEntity());
                                JSONObject json = new JSONObject(responseBody);
                                @SuppressWarnings("unchecked") Iterator<String> keys = json.keys();
                                Map<String, String> map = new HashMap<>();
                                while( keys.hasNext() ) {
                                    String key = keys.next();
                                    map.put(key, json.getString(key));
                                }
                                // With status "OK" the returned user_id is stored; otherwise the
                                // server's "error" text becomes the message.
                                if("OK".equals(map.get("status"))) {
                                    user.setId(map.get("user_id"));
                                    return true;
                                }
                                else{
                                    error = map.get("error");
                                    return false;
                                }
                            }
                            else{
                                error = getResources().getString(R.string.conection_error);
                                return false;
                            }
                        }
                        catch(UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            error = getResources().getString(R.string.error_conexion);
                            return false;
                        }
                        catch(ClientProtocolException ex) {
                            ex.printStackTrace();
                            error = getResources().getString(R.string.error_conexion);
                            return false;
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                            error = getResources().getString(R.string.error_conexion);
                            return false;
                        }
                        catch(JSONException ex) {
                            ex.printStackTrace();
                            error = getResources().getString(R.string.error_conexion);
                            return false;
                        } finally {
                            // Runs on every path, including the returns inside the try, so the
                            // client is always closed.
                            HttpClientUtils.closeQuietly(hc);
                        }
                    }
                }

                @Override
                protected void onPostExecute(final Boolean success) {
                    mSingUpTask = null;
                    progressDialog.dismiss();
                    if(success) {
                        onSingUpSuccess(user);
                    }
                    else{
                        ShowMessage.danger(error, findViewById(android.R.id.content));
                        onSingUpFailed();
                    }
                }

                @Override
                protected void onCancelled() {
                    mSingUpTask = null;
                    progressDialog.dismiss();
                }
            }

            /**
             * Wraps the given list without copying it, so in-place changes to professions appear
             * after notifyDataSetChanged; each item's id is its position.
             */
            private class ProfessionsListAdapter extends BaseAdapter {
                private ArrayList<Profession> listData;
                private LayoutInflater layoutInflater;
                private ProfessionsListAdapter(Context context, ArrayList<Profession> listData) {
                    this.listData = listData;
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
                    return position;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder;
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                        holder = new ViewHolder();
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        convertView.setTag(holder);
                    }
                    else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // The holder's profession is reset on every bind, so a recycled row's click
                    // acts on the item it now shows.
                    holder.profession = listData.get(position);
                    switch (session.getLang()){
                        case "en":
                        holder.name.setText(listData.get(position).getNameEn());
                        break;
                        case "pt":
                        holder.name.setText(listData.get(position).getNamePt());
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
                        case "ru":
                        holder.name.setText(listData.get(position).getNameRu());
                        break;
                        case "ja":
                        holder.name.setText(listData.get(position).getNameJp());
                        break;
                        case "es":
                        if(_gender.equals("m")){
                            holder.name.setText(listData.get(position).getName());
                        }
                        else if(_gender.equals("f")){
                            holder.name.setText(listData.get(position).getFemaleEs());
                        }
                        break;
                    }

                    // The click reads the holder from the tag, stores that profession with its id
                    // as currentProfession, shows its name in the session language on the button
                    // and closes the dialog.
                    convertView.setOnClickListener(v -> {
                        ViewHolder holder1 = (ViewHolder) v.getTag();
                        currentProfession = holder1.profession;
                        switch (session.getLang()){
                            case "en":
                            _profession_btn.setText(holder1.profession.getNameEn());
                            break;
                            case "pt":
                            _profession_btn.setText(holder1.profession.getNamePt());
                            break;
                            case "de":
                            _profession_btn.setText(holder1.profession.getNameDe());
                            break;
                            case "fr":
                            _profession_btn.setText(holder1.profession.getNameFr());
                            break;
                            case "it":
                            _profession_btn.setText(holder1.profession.getNameIt());
                            break;
                            case "ru":
                            _profession_btn.setText(holder1.profession.getNameRu());
                            break;
                            case "ja":
                            _profession_btn.setText(holder1.profession.getNameJp());
                            break;
                            case "es":
                            if(_gender.equals("m")){
                                _profession_btn.setText(holder1.profession.getName());
                            }
                            else if(_gender.equals("f")){
                                _profession_btn.setText(holder1.profession.getFemaleEs());
                            }
                            break;
                        }
                        profession_dialog.dismiss();
                    });
                    return convertView;
                }

                /**
                 * Per-row cache: the label view and the profession currently bound to it.
                 */
                class ViewHolder {
                    TextView name;
                    Profession profession;
                }
            }
        }

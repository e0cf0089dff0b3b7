/*
 * Collects a new member's personal, location and profile data and posts it as JSON to the server's
 * "network/registrar" endpoint. onCreate seeds the sponsor, country, province, city and profession
 * from the session. It wires pickers and dialogs that write the choices back into fields of the
 * activity. Public setters store a chosen place or date and clear the choices that depend on it.
 * Profession data is fetched once with Volley into a backup list, and the filter methods rebuild
 * the shown list from that backup in place. registrar runs validate, disables the button and
 * starts RegistroTask, whose onPostExecute either closes the activity or re-enables the button.
 */
package ec.unomas.app.network;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.MenuItem;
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

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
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
 * Form state lives in the activity's fields and is read both by the UI callbacks and, at send
 * time, by RegistroTask on its worker thread.
 */
public class PreRegistroActivity extends AppCompatActivity {

    /**
     * Kept from onCreate so the country, province and city pickers can be shown from click
     * listeners.
     */
    private FragmentManager fm;

    /**
     * Disabled by registrar while a request runs and re-enabled through onSingUpFailed when
     * validation or registration fails.
     */
    @BindView(R.id.registrar_btn) Button _registrar_btn;

    // User Details
    @BindView(R.id.username) EditText _usernameText;
    @BindView(R.id.first_name) EditText _firstNameText;
    @BindView(R.id.last_name) EditText _lastNameText;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.password) EditText _passwordText;
    /**
     * Tapping this icon flips the password field between masked and plain text; see the listener
     * in onCreate.
     */
    @BindView(R.id.show_pass) ImageView _show_passt;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.identification) EditText _identificationText;
    /**
     * Its label shows the chosen identification type; the numeric id itself is stored on usuario's
     * Cliente, not in this activity.
     */
    @BindView(R.id.tipo_identificacion) Button _tipo_identificacion_btn;

    /**
     * One of these two must be checked for validate to pass; RegistroTask sends "L" when the left
     * one is checked and "R" otherwise.
     */
    @BindView(R.id.accion_left) RadioButton _accion_left;
    @BindView(R.id.accion_right) RadioButton _accion_right;

    /**
     * Shows the sponsor's full name; onCreate fills it with the logged-in user and disables it.
     */
    @BindView(R.id.patrocinador_btn) Button _patrocinador_btn;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.estado_civil_btn) Button _estado_civil_btn;
    /**
     * Holds the label text picked in the dialog, not a server value; RegistroTask's constructor
     * maps the label to a fixed uppercase value.
     */
    private String _estado_civil;
    @BindView(R.id.date_of_birth) Button _dateOfBirthText;
    /**
     * Empty until setDateOfBirth stores a value; validate rejects the empty string.
     */
    private String _date_of_birth;
    @BindView(R.id.profession_btn) Button _profession_btn;
    @BindView(R.id.genero_btn) Button _generoText;
    /**
     * "m", "f" or empty; empty blocks both the profession dialog and validation, and the value
     * picks between masculine and feminine Spanish labels.
     */
    private String _gender;

    /**
     * Replaced on each showProgress call; RegistroTask dismisses it in onPostExecute and in
     * onCancelled.
     */
    private ProgressDialog progressDialog;

    /**
     * True means the password mask is currently applied by the toggle listener.
     */
    private boolean showPass = false;

    /**
     * Sent as patrocinador_id; starts as the logged-in user's id and changes when a row of the
     * sponsor list is tapped.
     */
    private String patrocinador_id;

    /**
     * The backup holds the full sponsor list; the second list is the filtered view that the
     * adapter is built on, so it is edited in place and never replaced.
     */
    private ArrayList<User> patrocinadores_bkp = new ArrayList<User>();
    private ArrayList<User> patrocinadores = new ArrayList<User>();
    private MaterialDialog patrocinador_dialog;
    private PatrocinadoresListAdapter adapterPatrocinador;

    /**
     * Same split as for sponsors: loadProfessions fills the backup, and filterCategory rebuilds
     * the shown list from it.
     */
    private ArrayList<Profession> professions_bkp = new ArrayList<Profession>();
    private ArrayList<Profession> professions = new ArrayList<Profession>();
    private ProfessionsListAdapter adapterProfession;
    private MaterialDialog profession_dialog;

    /**
     * Points to the running registration and is set back to null when the task finishes or is
     * cancelled.
     */
    private RegistroTask mRegistroTask = null;

    /**
     * Base API URL from resources; endpoint paths are appended with no separator, so any separator
     * must already be part of this value.
     */
    private String host;

    SessionManager session;
    /**
     * Current location and profession choices; null means "not chosen", and validate checks them
     * in this order.
     */
    private Country currentCountry = null;
    private Province currentProvince = null;
    private City currentCity = null;
    private Profession currentProfession = null;
    /**
     * The logged-in user rebuilt from session values; it supplies the auth token and the inviter
     * id, and its Cliente carries the chosen ID type.
     */
    private User usuario = new User();

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_registro);

        fm = getSupportFragmentManager();

        // Binding must happen right after setContentView, because every @BindView field is used
        // below.
        ButterKnife.bind(this);

        // get user data from session
        session = new SessionManager(getApplicationContext());
        // A key missing from this map yields null, which is then passed straight into the setters
        // below.
        HashMap<String, String> user = session.getUserDetails();

        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));
        this.usuario.setFirstName(user.get("first_name"));
        this.usuario.setLastName(user.get("last_name"));
        this.usuario.setClient(new Cliente());

        host = getString(R.string.api_url);

        // The location starts as the user's own session location, so validate accepts it unless
        // setCountry or setProvince later clears a level.
        this.currentCountry = new Country();
        this.currentCountry.setId(user.get("country_id"));
        this.currentCountry.setName(user.get("country_name"));
        this.currentCountry.setExt(user.get("country_ext"));

        this.currentProvince = new Province();
        this.currentProvince.setId(user.get("province_id"));
        this.currentProvince.setName(user.get("province_name"));

        this.currentCity = new City();
        this.currentCity.setId(user.get("city_id"));
        this.currentCity.setName(user.get("city_name"));

        this.currentProfession = new Profession();
        this.currentProfession.setId(user.get("profession_id"));
        this.currentProfession.setName(user.get("profession_name"));

        // The logged-in user is the default sponsor; the button is disabled so that this default
        // stays visible.
        this.patrocinador_id = this.usuario.getId();
        this._patrocinador_btn.setText(this.usuario.getFullname());
        this._patrocinador_btn.setEnabled(false);

        this._country_btn.setText(this.currentCountry.getName());
        // The picker gets the activity name as an argument; the chosen country is expected back
        // through setCountry.
        this._country_btn.setOnClickListener(v -> {
            CountryFragment fragment = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "PreRegistroActivity");
            fragment.setArguments(args);
            fragment.show(fm, "select_country");
        });

        this._province_btn.setText(this.currentProvince.getName());
        this._province_btn.setOnClickListener(v -> {
            // The province picker is given the current country id so that it can offer only that
            // country's provinces.
            if (currentCountry == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_country_first), Toast.LENGTH_SHORT).show();
            } else {
                ProvinceFragment fragment = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "PreRegistroActivity");
                args.putString("country_id", currentCountry.getId());
                fragment.setArguments(args);
                fragment.show(fm, "select_province");
            }
        });

        this._city_btn.setText(this.currentCity.getName());
        // Checks currentProvince because setCountry sets it to null, which forces a fresh province
        // choice after a country change.
        this._city_btn.setOnClickListener(v -> {
            if (currentProvince == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_province_first), Toast.LENGTH_SHORT).show();
            } else {
                CityFragment fragment = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "PreRegistroActivity");
                args.putString("country_id", currentCountry.getId());
                args.putString("province_id",currentProvince.getId());
                fragment.setArguments(args);
                fragment.show(fm, "select_city");
            }
        });

        // With showPass starting false, the first tap applies the mask and sets the flag; the next
        // tap removes the mask.
        this._show_passt.setOnClickListener(v -> {
            if(showPass) {
                showPass = false;
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else {
                showPass = true;
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // Each text change sends the full current text to checkUsername, so typing "juan" issues
        // four checks, for "j", "ju", "jua" and "juan".
        this._usernameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkUsername(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        this._profession_btn.setText(this.currentProfession.getName());

        // Marital status defaults to the "soltero" label, which the first branch of RegistroTask's
        // mapping turns into "SOLTERO/A".
        this._estado_civil = getResources().getString(R.string.soltero);
        this._estado_civil_btn.setOnClickListener(v -> {
            selectEstadoCivil();
        });

        // Empty means no gender chosen yet; selectProfession and validate both test for it.
        this._gender = "";
        this._generoText.setOnClickListener(v -> {
            showGenderDialog();
        });

        this._date_of_birth = "";
        // The picker receives today's date as "yyyy-MM-dd"; Locale.US keeps the digits ASCII on
        // any device locale.
        this._dateOfBirthText.setOnClickListener(v -> {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String fecha = sdf.format(date);

            DatePickerFragment date_fragment = new DatePickerFragment();

            Bundle dateArgs = new Bundle();
            dateArgs.putString("fecha", fecha);
            dateArgs.putString("activity", "PreRegistroActivity");
            date_fragment.setArguments(dateArgs);
            date_fragment.show(getSupportFragmentManager(), "datePicker");
        });

        // This default matches the first branch of showIDTypesDialog, so the payload carries a
        // valid type even if the dialog is never opened.
        this.usuario.getClient().setTipoidentificacionId("2"); // Cedula
        this._tipo_identificacion_btn.setOnClickListener(v -> {
            showIDTypesDialog();
        });

        // Registration only starts from this button; registrar disables it before the request
        // begins.
        this._registrar_btn.setOnClickListener(v -> registrar());

        // Professions are fetched at start so the dialog can show them; if it opens before the
        // reply arrives, it shows what professions_bkp holds at that moment.
        loadProfessions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changing the country invalidates the province and the city, so both are set to null and
     * their buttons go back to prompt text, and validate will then demand new choices.
     */
    public void setCountry(Country country) {
        this.currentCountry = country;
        this.currentCity = null;
        this._country_btn.setText(country.getName());
        this._city_btn.setText(R.string.select_the_city);

        this.currentProvince = null;
        this.currentCity = null;
        this._province_btn.setText(getResources().getString(R.string.select_the_province));
        this._city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * A new province clears only the city, since the country stays valid.
     */
    public void setProvince(Province province) {
        this.currentProvince = province;
        this._province_btn.setText(province.getName());
        this.currentCity = null;
        this._city_btn.setText(getResources().getString(R.string.select_the_city));
    }

    /**
     * The deepest level, so nothing else needs to be reset.
     */
    public void setCity(City city) {
        this.currentCity = city;
        this._city_btn.setText(city.getName());
    }

    /**
     * A new dialog is built on each call; autoDismiss(false) means only the close button or a
     * tapped row dismisses it.
     */
    @OnClick(R.id.patrocinador_btn)
    public void showPatrocinadorBox()
    {
        patrocinador_dialog = new MaterialDialog.Builder(PreRegistroActivity.this)
                .title(getResources().getString(R.string.select_patrocinador))
                .customView(R.layout.content_select_user, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        // Each keystroke in the dialog's name field re-filters the sponsor list.
        EditText _name = (EditText) patrocinador_dialog.findViewById(R.id.name);
        _name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterPatrocinador(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // Opening starts from the full backup, so no filter from an earlier opening carries over.
        patrocinadores.clear();
        patrocinadores.addAll(patrocinadores_bkp);

        ListView lvUsuarios = (ListView)patrocinador_dialog.findViewById(R.id.list_users);

        // The adapter wraps the same patrocinadores list that filterPatrocinador edits, so a
        // notifyDataSetChanged call is all that is needed to show the result.
        adapterPatrocinador = new PatrocinadoresListAdapter(getApplicationContext(), patrocinadores);
        lvUsuarios.setAdapter(adapterPatrocinador);

        patrocinador_dialog.show();
    }

    /**
     * Gender has to be known first, because the Spanish labels in the profession list depend on
     * it.
     */
    @OnClick(R.id.profession_btn)
    public void selectProfession()
    {
        if(_gender.equals(""))
        {
            ShowMessage.info(getResources().getString(R.string.select_the_gender), findViewById(android.R.id.content));
        }
        else
        {
            // The positive button creates a custom profession from the typed text, and the same
            // field also filters the list.
            profession_dialog = new MaterialDialog.Builder(PreRegistroActivity.this)
                    .title(getResources().getString(R.string.select_the_profession))
                    .customView(R.layout.content_profession, true)
                    .autoDismiss(false)
                    .positiveText(R.string.add)
                    .onPositive((dialog, which) -> {
                        EditText _name = (EditText) dialog.findViewById(R.id.name);
                        // Text is trimmed and uppercased before checking, so " abogado " becomes
                        // "ABOGADO", 7 characters, and is accepted.
                        String name = _name.getText().toString().toUpperCase().trim();

                        if(name.isEmpty())
                        {
                            _name.setError(getResources().getString(R.string.error_field_required));
                        }
                        else
                        {
                            // Names over 30 characters after trimming are refused and keep the
                            // dialog open.
                            if(name.length()>30)
                            {
                                _name.setError(getResources().getString(R.string.text_max_30));
                            }
                            else
                            {
                                // A custom profession has only a name and no id; RegistroTask
                                // sends only the name, so both kinds reach the server the same
                                // way.
                                currentProfession = new Profession();
                                currentProfession.setName(name);
                                _profession_btn.setText(name);
                                dialog.dismiss();
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            EditText _name = (EditText) profession_dialog.findViewById(R.id.name);
            _name.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterCategory(String.valueOf(s));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            });

            // Each opening resets the visible list to the full loaded set.
            professions.clear();
            professions.addAll(professions_bkp);

            ListView lv =(ListView)profession_dialog.findViewById(R.id.list_professions);

            adapterProfession = new ProfessionsListAdapter(getApplicationContext(), professions);
            lv.setAdapter(adapterProfession);

            profession_dialog.show();
        }
    }

    /**
     * Fetches the profession catalog once and stores it in both lists, which the dialog and the
     * filter then use.
     */
    private void loadProfessions()
    {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host + "professions";

        Log.e("URL", url);

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {

                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> iter = jsonObj.keys();
                        Map<String, String> respArray = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            respArray.put(key, jsonObj.getString(key));
                        }

                        if("OK".equals(respArray.get("status")))
                        {
                            // The shown list is rebuilt first and then copied into the backup, so
                            // the two hold the same items after a good reply.
                            professions.clear();
                            JSONArray jsonArray = new JSONArray(respArray.get("professions"));
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Iterator<String> iterArray = jsonObject.keys();
                                Map<String, String> _data = new HashMap<String, String>();
                                while (iterArray.hasNext()) {
                                    String key = iterArray.next();
                                    // Item fields are flattened to strings too; a missing key
                                    // leaves the matching Profession field null.
                                    _data.put(key, jsonObject.getString(key));
                                }

                                Profession profession =  new Profession();

                                profession.setId(_data.get("id"));
                                profession.setName(_data.get("name"));
                                // The female Spanish label is stored apart from the name and used
                                // when _gender is "f".
                                profession.setFemaleEs(_data.get("female_es"));

                                profession.setNameEn(_data.get("name_en"));
                                profession.setNamePt(_data.get("name_pt"));
                                profession.setNameDe(_data.get("name_de"));
                                profession.setNameFr(_data.get("name_fr"));
                                profession.setNameIt(_data.get("name_it"));

                                professions.add(profession);
                            }

                            professions_bkp.clear();
                            professions_bkp.addAll(professions);
                        }
                        else
                        {
                            // A non-OK status shows the server's "error" value as the message.
                            ShowMessage.danger(respArray.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                } , error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content)));

        // Zero retries, so a failed request reaches the error listener once and is not resent.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        queue.add(getRequest);
    }

    /**
     * Case-insensitive substring match on the full name, rebuilt from the backup; for example "an"
     * keeps "Juan Perez" and drops "Maria Lopez".
     */
    public void filterPatrocinador(String letter) {
        String charText = letter.toLowerCase();
        patrocinadores.clear();

        if (charText.length() == 0) {
            patrocinadores.addAll(patrocinadores_bkp);
            // The adapter is refreshed right away, inside the text callback.
            runnablePatrocinador.run();
        } else {
            for (int i = 0; i< patrocinadores_bkp.size(); i++){
                String nameBD = patrocinadores_bkp.get(i).getFullname().toLowerCase();
                if (nameBD.contains(charText)) {
                    patrocinadores.add(patrocinadores_bkp.get(i));
                }
            }
            // Runs the refresh directly on the calling thread; adapterPatrocinador must already
            // exist, which showPatrocinadorBox ensures before any text can be typed.
            runnablePatrocinador.run();
        }
    }

    /**
     * Matches against getName only, whatever language the rows are shown in, and rebuilds the
     * shown list from the full backup.
     */
    public void filterCategory(String letter) {
        String charText = letter.toLowerCase();
        professions.clear();

        if (charText.length() == 0) {
            professions.addAll(professions_bkp);
            // Both branches refresh the adapter at once; runnable needs adapterProfession, which
            // selectProfession creates before the field can receive text.
            runnable.run();
        } else {
            for (int i = 0; i< professions_bkp.size(); i++){
                String nameBD = professions_bkp.get(i).getName().toLowerCase();
                if (nameBD.contains(charText)) {
                    professions.add(professions_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Maps the chosen label to "m" or "f"; a label that matches neither keeps the previous code
     * but still updates the button.
     */
    public void showGenderDialog()
    {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_the_gender))
                .items(R.array.gender)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.masculino)))
                    {
                        _gender = "m";
                    }
                    else if (text.equals(getResources().getString(R.string.femenino)))
                    {
                        _gender = "f";
                    }

                    _generoText.setText(text);
                })
                .show();
    }

    /**
     * Turns the chosen label into the numeric type id stored on usuario's Cliente; an unmatched
     * label keeps the previous id.
     */
    public void showIDTypesDialog()
    {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.tipo_identificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, view, which, text) -> {
                    if(text.equals(getResources().getString(R.string.cedula)))
                    {
                        usuario.getClient().setTipoidentificacionId("2"); // Cedula
                    }
                    else if (text.equals(getResources().getString(R.string.ruc)))
                    {
                        usuario.getClient().setTipoidentificacionId("1"); // RUC
                    }
                    else if (text.equals(getResources().getString(R.string.pasaporte)))
                    {
                        usuario.getClient().setTipoidentificacionId("3"); // Pasaporte
                    }

                    _tipo_identificacion_btn.setText(text);
                })
                .show();
    }

    /**
     * Stores the label as displayed; the conversion to a server value happens in RegistroTask's
     * constructor.
     */
    public void selectEstadoCivil()
    {
        new MaterialDialog.Builder(PreRegistroActivity.this)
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
     * The date string is stored as given and sent unchanged as date_of_birth.
     */
    public void setDateOfBirth(String date) {
        this._dateOfBirthText.setText(date);
        this._date_of_birth = date;
    }

    /**
     * Re-enables the register button so the user can correct the form and try again.
     */
    public void onSingUpFailed() {
        _registrar_btn.setEnabled(true);
    }

    /**
     * Validation runs first; the button is then disabled before the task starts, so repeated taps
     * cannot queue a second registration.
     */
    public void registrar() {

        if (!validate()) {
            onSingUpFailed();
            return;
        }

        _registrar_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.registering));

        String cedula = _identificationText.getText().toString().trim();
        String first_name = _firstNameText.getText().toString().trim();
        String last_name = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        // The password is trimmed here, so leading or trailing spaces never reach the server.
        String password = _passwordText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();

        mRegistroTask = new RegistroTask(cedula, first_name, last_name, email, username, password, address, phone);
        // The task's constructor runs here on the UI thread and reads the form state;
        // doInBackground reads the remaining fields when it runs.
        mRegistroTask.execute((Void) null);
    }

    /**
     * Every field check runs so that all field errors show at once, while the selection checks
     * below form an else-if chain that reports only the first missing choice.
     */
    public boolean validate() {
        boolean valid = true;

        String cedula = _identificationText.getText().toString().trim();
        String first_name = _firstNameText.getText().toString().trim();
        String last_name = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();
        String address = _addressText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();

        // Reset errors.
        _identificationText.setError(null);
        _firstNameText.setError(null);
        _lastNameText.setError(null);
        _emailText.setError(null);
        _usernameText.setError(null);
        _passwordText.setError(null);
        _addressText.setError(null);
        _phoneText.setError(null);

        // Each required text field is checked on its own, after trimming, so a value of only
        // spaces counts as empty.
        if (cedula.isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (first_name.isEmpty()) {
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(last_name.isEmpty()) {
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // Format is checked only when the field is not empty, so one field never shows two errors.
        if (email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Utils.isValidEmail(email)) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }

        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (username.trim().contains(" ")) {
            _usernameText.setError(getString(R.string.error_no_white_space));
            valid = false;
        } else if (!Utils.isValidUsername(username)) {
            _usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
            valid = false;
        }

        // Four characters after trimming is the minimum, so "abc" fails while "abcd" passes.
        if (password.isEmpty() || password.length() < 4) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }

        if(address.isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(phone.isEmpty()) {
            _phoneText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // A side must be picked, because the payload's "lado" is taken from these buttons.
        if(!_accion_left.isChecked() && !_accion_right.isChecked())
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_side), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // Only the first missing choice raises a toast; for example, with the province and the
        // gender both missing, only the province is reported.
        if(currentCountry == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_country), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(currentProvince == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_province), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(currentCity == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_city), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(_estado_civil.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_estado_civil), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(currentProfession == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_profession), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(_gender.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_gender), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if(_date_of_birth.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_the_date_of_birth), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // The username error was cleared above, so a non-null error here comes only from the
        // username checks in this call, and that also adds the usuario_repetido message.
        if(_usernameText.getError()!=null)
        {
            valid = false;
            ShowMessage.info(getResources().getString(R.string.usuario_repetido), findViewById(android.R.id.content));
        }

        return valid;
    }

    /**
     * Sends the username as a form parameter; any status other than "OK" marks the field with the
     * usuario_repetido error.
     */
    private  void checkUsername(String username)
    {
        String url = host + "check/username";

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> iter = jsonObj.keys();
                        Map<String, String> respArray = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            respArray.put(key, jsonObj.getString(key));
                        }

                        // A reply without a "status" key also counts as not OK and sets the error.
                        if(!"OK".equals(respArray.get("status")))
                        {
                            _usernameText.setError(getString(R.string.usuario_repetido));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                return params;
            }
        };

        // Zero retries, so each keystroke produces at most one request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        queue.add(strReq);
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so only RegistroTask closes
     * it.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Registers a new user in the network on a background thread.
     */
    private class RegistroTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds only the values typed for the new member; inviter data comes from the activity's
         * usuario.
         */
        private User user = new User();

        private String cedula;
        private String address;
        private String phone;
        private String device_id;
        private String device_name;

        private String error;

        /**
         * Reads the device id and name here, on the UI thread, and maps the marital-status label
         * to one of four fixed uppercase values.
         */
        RegistroTask(String cedula, String first_name, String last_name, String email, String username, String password, String address, String phone) {

            this.user.setFirstName(first_name);
            this.user.setLastName(last_name);
            this.user.setEmail(email);
            this.user.setUsername(username);
            this.user.setPassword(password.trim());
            this.cedula = cedula;
            this.address = address;
            this.phone = phone;
            this.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            this.device_name = DeviceName.getDeviceName();

            // Labels are compared with the current resources, so the mapping holds in any app
            // language; an unmatched label leaves the profile value untouched by this constructor.
            if(_estado_civil.equals(getResources().getString(R.string.soltero)))
            {
                this.user.getProfile().setEstadoCivil("SOLTERO/A");
            }
            else  if (_estado_civil.equals(getResources().getString(R.string.casado)))
            {
                this.user.getProfile().setEstadoCivil("CASADO/A");
            }
            else  if (_estado_civil.equals(getResources().getString(R.string.divorciado)))
            {
                this.user.getProfile().setEstadoCivil("DIVORCIADO/A");
            }
            else  if (_estado_civil.equals(getResources().getString(R.string.viudo)))
            {
                this.user.getProfile().setEstadoCivil("VIUDO/A");
            }

            // The empty string means "no error yet"; doInBackground checks this before sending
            // anything.
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(!this.error.equals("")) return false;

            HttpClient client = null;
            try {

                StringEntity params_body;
                JSONObject json_payload = new JSONObject();

                // A new client is built for each registration and closed in the finally block,
                // even on the early returns inside the try.
                client = HttpClientBuilder.create().build();
                String url = host + "network/registrar";
                Log.e("URL", url);
                HttpPost post = new HttpPost(url);

                json_payload.put("token", usuario.getAuthToken());
                // Language is sent in uppercase, so "es" is sent as "ES".
                json_payload.put("lang", session.getLang().toUpperCase());
                json_payload.put("invitador_id", usuario.getId());
                json_payload.put("patrocinador_id", patrocinador_id);
                // validate has ensured that one side is checked, so "R" here means the right
                // button.
                json_payload.put("lado", _accion_left.isChecked() ? "L":"R");
                json_payload.put("tipoidentificacion_id", usuario.getClient().getTipoidentificacionId());
                json_payload.put("cedula", cedula);
                json_payload.put("address", address);
                json_payload.put("phone", phone);
                // Names are sent uppercased, and the email is repeated as email_confirmation.
                json_payload.put("first_name", user.getFirstName().toUpperCase());
                json_payload.put("last_name", user.getLastName().toUpperCase());
                json_payload.put("username", user.getUsername());
                json_payload.put("password", user.getPassword());
                json_payload.put("email", user.getEmail());
                json_payload.put("email_confirmation", user.getEmail());
                // Location and profession are read from the activity at send time; validate has
                // made sure that they are not null.
                json_payload.put("country_id", currentCountry.getId());
                json_payload.put("province_id", currentProvince.getId());
                json_payload.put("city_id", currentCity.getId());
                json_payload.put("profession", currentProfession.getName());
                json_payload.put("device_id", device_id);
                json_payload.put("device_name", device_name);
                json_payload.put("platform", "Android");
                json_payload.put("gender", _gender);
                json_payload.put("estado_civil", user.getProfile().getEstadoCivil());
                json_payload.put("date_of_birth", _date_of_birth);

                // The body is encoded as UTF-8, so names with accents reach the server intact.
                params_body = new StringEntity(json_payload.toString(), "UTF-8");

                post.setEntity(params_body);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse ResponseVal;
                ResponseVal = client.execute(post);

                // Only HTTP 200 leads to the body being parsed; any other status is reported with
                // the generic connection error.
                if(ResponseVal.getStatusLine().getStatusCode() == 200)
                {
                    HttpEntity HttpEntityVal = ResponseVal.getEntity();
                    String respStr = EntityUtils.toString(HttpEntityVal);

                    // Every top-level value is flattened to a string; a reply without "status" is
                    // handled as a failure.
                    JSONObject jsonObj = new JSONObject(respStr);
                    Iterator<String> iter = jsonObj.keys();
                    Map<String, String> respArray = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        respArray.put(key, jsonObj.getString(key));
                    }

                    // Success requires the body's status to be exactly "OK"; otherwise the
                    // server's "error" text becomes the message shown.
                    if("OK".equals(respArray.get("status")))
                    {
                        return true;
                    }
                    else
                    {
                        this.error = respArray.get("error");
                        return false;
                    }
                }
                else
                {
                    this.error = getResources().getString(R.string.error_conexion);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } finally {
                HttpClientUtils.closeQuietly(client);
            }

            return false;
        }

        /**
         * Runs on the UI thread: it clears the task reference and closes the progress dialog
         * before reporting the result.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mRegistroTask = null;

            progressDialog.dismiss();

            // On success the form closes; on failure the error is shown in a toast and the button
            // becomes usable again.
            if (success) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.registered), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
                onSingUpFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mRegistroTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Refreshes the sponsor list after filterPatrocinador has changed it in place.
     */
    private Runnable runnablePatrocinador = new Runnable() {

        @Override
        public void run() {
            adapterPatrocinador.notifyDataSetChanged();
        }
    };

    /**
     * Shows sponsors by full name; it holds a reference to the activity's patrocinadores list and
     * does not copy it.
     */
    private class PatrocinadoresListAdapter extends BaseAdapter {

        private ArrayList<User> listData;
        private LayoutInflater layoutInflater;

        private PatrocinadoresListAdapter(Context aContext, ArrayList<User> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // The row position doubles as the id, since these rows need no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once, and recycled rows reuse the holder stored in their tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The holder's user is reset on every bind, so a click on a recycled row reads the
            // user now in that position.
            holder.user = listData.get(position);
            holder.name.setText(listData.get(position).getFullname());

            // Tapping a row makes that user the sponsor, updates the button and closes the dialog.
            view.setOnClickListener(v -> {
                ViewHolder _holder = (ViewHolder) v.getTag();
                patrocinador_id = _holder.user.getId();
                _patrocinador_btn.setText(_holder.user.getFullname());
                patrocinador_dialog.dismiss();
            });

            return view;
        }

        /**
         * Caches the name view and the row's User for the click listener.
         */
        class ViewHolder {
            TextView name;
            User user;
        }
    }

    /**
     * Refreshes the profession list after filterCategory has changed it in place.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            adapterProfession.notifyDataSetChanged();
        }
    };

    /**
     * Shows professions labelled in the session language, and for Spanish also by the chosen
     * gender.
     */
    private class ProfessionsListAdapter extends BaseAdapter {

        private ArrayList<Profession> listData;
        private LayoutInflater layoutInflater;

        private ProfessionsListAdapter(Context aContext, ArrayList<Profession> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Kept on the holder so the click listener picks the profession now bound to the row.
            holder.profession = listData.get(position);

            // For Spanish the label follows _gender; for any other language or gender value no
            // branch runs, and a recycled row keeps its old text.
            switch (session.getLang()) {
                case "es":
                    if(_gender.equals("m"))
                    {
                        holder.name.setText(listData.get(position).getName());
                    }
                    else if(_gender.equals("f"))
                    {
                        holder.name.setText(listData.get(position).getFemaleEs());
                    }
                    break;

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
            }

            // The selection stores the whole Profession; RegistroTask later sends only its name.
            view.setOnClickListener(v -> {
                ViewHolder _holder = (ViewHolder) v.getTag();
                currentProfession = _holder.profession;

                // The button label follows the same language and gender rules as the row text.
                switch (session.getLang()) {
                    case "es":
                        if(_gender.equals("m"))
                        {
                            _profession_btn.setText(_holder.profession.getName());
                        }
                        else if(_gender.equals("f"))
                        {
                            _profession_btn.setText(_holder.profession.getFemaleEs());
                        }
                        break;

                    case "en":
                        _profession_btn.setText(_holder.profession.getNameEn());
                        break;

                    case "pt":
                        _profession_btn.setText(_holder.profession.getNamePt());
                        break;

                    case "de":
                        _profession_btn.setText(_holder.profession.getNameDe());
                        break;

                    case "fr":
                        _profession_btn.setText(_holder.profession.getNameFr());
                        break;

                    case "it":
                        _profession_btn.setText(_holder.profession.getNameIt());
                        break;
                }

                // The dialog closes once the choice is stored.
                profession_dialog.dismiss();
            });

            return view;
        }

        /**
         * Caches the name view and the row's Profession for the click listener.
         */
        class ViewHolder {
            TextView name;
            Profession profession;
        }
    }

}

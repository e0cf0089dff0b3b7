/*
 * Shows a form for editing the employee held in the application object's currentEmployee. It fills
 * every field and selector from that record, and writes each dialog pick straight back into the
 * same object. The country, province, city, department and date dialogs report back through the
 * public setters. The contract type, gender, marital status and identification type dialogs are
 * built here and map a localized label to the fixed value the server stores. Tapping the photo
 * runs a camera or gallery picker, uploads the image, then polls the stored image URL until it
 * answers. The update button first copies the text fields into the employee in validate, and only
 * if that passes posts every field to the update endpoint.
 */
package ec.unomas.app.biz.employees;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.DepartmentFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Department;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * _employee is the very object held in unomas.currentEmployee, not a copy, so every dialog pick
 * changes the shared record at once, even if the screen is later left without saving.
 */
public class EditEmployeeActivity extends AppCompatActivity {
    /**
     * Application instance; supplies currentEmployee, myBiz for the business id, and references to
     * the list and detail screens that are refreshed after a successful update.
     */
    private UNOMAS unomas;

    private Employee _employee;
    private FragmentManager fm;
    /**
     * Only carries the auth token read from the session in onCreate; it is sent as "token" by both
     * the upload and the update request.
     */
    private User usuario = new User();

    @BindView(R.id.photo)
    CircularImageView _photo;
    @BindView(R.id.fullname)
    TextView _fullname;
    @BindView(R.id.profession)
    TextView _profession;

    @BindView(R.id.country_btn)
    Button _country_btn;
    @BindView(R.id.province_btn)
    Button _province_btn;
    @BindView(R.id.city_btn)
    Button _city_btn;
    @BindView(R.id.department_btn)
    Button _department_btn;
    @BindView(R.id.tipoidentificacion_btn)
    Button _tipoidentificacion_btn;
    @BindView(R.id.identification_txt)
    EditText _identificationText;
    @BindView(R.id.title_txt)
    EditText _titleText;
    @BindView(R.id.contract_type_btn)
    Button _contract_type_btn;
    @BindView(R.id.cargo_txt)
    EditText _cargoText;
    @BindView(R.id.sueldo_txt)
    EditText _sueldoText;
    @BindView(R.id.horas_semana_txt)
    EditText _horas_semanaText;
    @BindView(R.id.email)
    EditText _emailText;
    @BindView(R.id.phone)
    EditText _phoneText;
    @BindView(R.id.mobile)
    EditText _mobileText;
    @BindView(R.id.emergency_phone)
    EditText _emergency_phoneText;
    @BindView(R.id.address)
    EditText _addressText;
    @BindView(R.id.gender_btn)
    Button _gender_btn;
    @BindView(R.id.estado_civil_btn)
    Button _estado_civil_btn;
    @BindView(R.id.hijos)
    EditText _hijos;
    @BindView(R.id.date_of_birth_btn)
    Button _date_of_birth_btn;
    @BindView(R.id.place_born)
    EditText _place_bornText;
    @BindView(R.id.facebook)
    EditText _facebookText;
    @BindView(R.id.twitter)
    EditText _twitterText;
    @BindView(R.id.whatsapp)
    EditText _whatsappText;
    @BindView(R.id.nota)
    EditText _notaText;
    @BindView(R.id.update_btn)
    Button _update_btn;

    SessionManager session;

    /**
     * Base for image URLs: employee photos live under "/photos/" and profile avatars under
     * "/avatars/", both for display and for the polling after an upload.
     */
    private String s3;
    /**
     * API base URL; endpoint paths such as "uploads/image" are appended with no separator, so the
     * value is expected to end with a slash.
     */
    private String host;

    /**
     * Created on the main thread in onCreate, so anything posted to it, including the Picasso load
     * after polling, runs on the UI thread.
     */
    Handler mHandler;
    /**
     * The current photo-polling task; it reposts itself through mHandler while the uploaded image
     * is not yet reachable.
     */
    Runnable validatingURL;
    /**
     * Replaced on every showProgress call; the request callbacks dismiss whichever dialog was
     * created last.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, or the bound views would not exist
        // yet.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_edit_employee);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();

        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String,String> user = session.getUserDetails();
        // The token is read once here; both requests build their parameters from it later.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        mHandler = new Handler();

        // Every read below assumes the employee and its nested country, province, city,
        // department, identification type and user profile are already non-null.
        _employee = unomas.currentEmployee;

        //set picture
        String piture = "";
        // A dedicated employee photo wins over the user's profile avatar. With neither, a gendered
        // default is used. A null avatar counts as empty; the photo must be non-null.
        if (!_employee.getPhoto().equals("")) {
            piture = s3 + "/photos/" + _employee.getPhoto();
        } else if (_employee.getUser().getProfile().getAvatar() != null && !_employee.getUser().getProfile().getAvatar().equals("")) {
            piture = s3 + "/avatars/" + _employee.getUser().getProfile().getAvatar();
        }
        // An empty URL means neither photo nor avatar is set, so a local default is used instead
        // of a network load.
        if (!piture.equals("")) {
            Picasso.get().load(piture)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_camera_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        } else {
            // Any gender value other than "m", including an empty one, gets the female default
            // avatar.
            int icon = _employee.getGender().equals("m") ? R.mipmap.avatar_male : R.mipmap.avatar_female;
            Picasso.get().load(icon).into(_photo);
        }

        _fullname.setText(_employee.getUser().getFullname());
        // Profession name is display only; it is never copied back or sent in the update.
        _profession.setText(_employee.getUser().getProfile().getProfession().getName());

        _country_btn.setText(_employee.getCountry().getName());
        _province_btn.setText(_employee.getProvince().getName());
        _city_btn.setText(_employee.getCity().getName());
        _department_btn.setText(_employee.getDepartement().getName());
        _tipoidentificacion_btn.setText(_employee.getTipoidentificacion().getName());
        _identificationText.setText(_employee.getIdentification());
        _titleText.setText(_employee.getTitle());
        // Maps the stored server value to its localized label; showContractTypeDialog does the
        // reverse. An unknown value leaves the button with the layout's own text.
        if (_employee.getType().equals("Fijo")) {
            _contract_type_btn.setText(getResources().getString(R.string.fijo));
        } else if (_employee.getType().equals("Eventual")) {
            _contract_type_btn.setText(getResources().getString(R.string.eventual));
        } else if (_employee.getType().equals("Externo")) {
            _contract_type_btn.setText(getResources().getString(R.string.externo));
        }
        _cargoText.setText(_employee.getCargo());
        // The salary is a number, so a stored 1200 shows as "1200.0"; validate parses it back.
        _sueldoText.setText(String.valueOf(_employee.getSueldo()));
        _horas_semanaText.setText(_employee.getHorasSemana());
        _emailText.setText(_employee.getEmail());
        _phoneText.setText(_employee.getPhone());
        _mobileText.setText(_employee.getMobile());
        // The literal text "null" counts as no value here and for the optional fields below, so
        // the field stays empty instead of showing that word.
        if (!_employee.getEmergencyPhone().equals("null"))
            _emergency_phoneText.setText(_employee.getEmergencyPhone());
        _addressText.setText(_employee.getAddress());
        // Any value other than "m" is shown as femenino, matching the default avatar choice above.
        if (_employee.getGender().equals("m"))
            _gender_btn.setText(getResources().getString(R.string.masculino));
        else
            _gender_btn.setText(getResources().getString(R.string.femenino));
        // Stored Spanish values are turned into localized labels; showEstadoCivilDialog maps them
        // back. An unrecognized value leaves the layout text.
        if (_employee.getEstadoCivil().equals("Soltero(a)")) {
            _estado_civil_btn.setText(getResources().getString(R.string.soltero));
        } else if (_employee.getEstadoCivil().equals("Casado(a)")) {
            _estado_civil_btn.setText(getResources().getString(R.string.casado));
        } else if (_employee.getEstadoCivil().equals("Viudo(a)")) {
            _estado_civil_btn.setText(getResources().getString(R.string.viudo));
        } else if (_employee.getEstadoCivil().equals("Divorciado(a)")) {
            _estado_civil_btn.setText(getResources().getString(R.string.divorciado));
        }
        // The count of children is an int, shown as plain digits such as "2".
        _hijos.setText(String.valueOf(_employee.getHijos()));
        _date_of_birth_btn.setText(_employee.getDateOfBird());

        if (!_employee.getPlaceBorn().equals("null"))
            _place_bornText.setText(_employee.getPlaceBorn());
        if (!_employee.getFacebook().equals("null"))
            _facebookText.setText(_employee.getFacebook());
        if (!_employee.getTwitter().equals("null"))
            _twitterText.setText(_employee.getTwitter());
        if (!_employee.getWhatsapp().equals("null"))
            _whatsappText.setText(_employee.getWhatsapp());
        if (!_employee.getNota().equals("null"))
            _notaText.setText(_employee.getNota());

        // Each picker dialog gets the caller name "EditEmployeeActivity" in its arguments;
        // setCountry, setProvince, setCity, setDepartment and setDateOfBirth are public so a pick
        // can update _employee and the button text.
        _country_btn.setOnClickListener(v -> {
            CountryFragment contentFragment = new CountryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("activity", "EditEmployeeActivity");
            contentFragment.setArguments(bundle);
            contentFragment.show(fm, "select_country");
        });
        _province_btn.setOnClickListener(v -> {
            // A province list needs a country id, so the dialog is only opened once a country is
            // set.
            if (_employee.getCountry() == null) {
                ShowMessage.info(getResources().getString(R.string.select_country_first),
                        findViewById(android.R.id.content));
            } else {
                ProvinceFragment contentFragment = new ProvinceFragment();
                Bundle bundle = new Bundle();
                bundle.putString("activity", "EditEmployeeActivity");
                bundle.putString("country_id", _employee.getCountry().getId());
                contentFragment.setArguments(bundle);
                contentFragment.show(fm, "select_province");
            }
        });
        _city_btn.setOnClickListener(v -> {
            // setCountry clears the province when the country changes, so after such a change this
            // branch asks for a province first.
            if (_employee.getProvince() == null) {
                ShowMessage.info(getResources().getString(R.string.select_province_first),
                        findViewById(android.R.id.content));
            } else {
                CityFragment contentFragment = new CityFragment();
                Bundle bundle = new Bundle();
                bundle.putString("activity", "EditEmployeeActivity");
                // Both ids are passed so the city list can be narrowed to the chosen province of
                // the chosen country.
                bundle.putString("country_id", _employee.getCountry().getId());
                bundle.putString("province_id", _employee.getProvince().getId());
                contentFragment.setArguments(bundle);
                contentFragment.show(fm, "select_city");
            }
        });
        _department_btn.setOnClickListener(v -> {
            DepartmentFragment contentFragment = new DepartmentFragment();
            Bundle bundle = new Bundle();
            bundle.putString("activity", "EditEmployeeActivity");
            // Departments are scoped to the business in unomas.myBiz, not to the employee.
            bundle.putString("biz_id", unomas.myBiz.getId());
            contentFragment.setArguments(bundle);
            contentFragment.show(fm, "select_department");
        });
        _tipoidentificacion_btn.setOnClickListener(v -> showTipoidentificacionDialog());
        _contract_type_btn.setOnClickListener(v -> showContractTypeDialog());
        _gender_btn.setOnClickListener(v -> showGenderDialog());
        _estado_civil_btn.setOnClickListener(v -> showEstadoCivilDialog());
        _date_of_birth_btn.setOnClickListener(v -> {
            DialogFragment contentFragment = new DatePickerFragment();
            Bundle bundle = new Bundle();
            // The current birth date string is passed so the picker can open on it.
            bundle.putString("fecha", _employee.getDateOfBird());
            bundle.putString("activity", "EditEmployeeActivity");
            contentFragment.setArguments(bundle);
            contentFragment.show(getSupportFragmentManager(), "datePicker");
        });
        _update_btn.setOnClickListener(v -> updateEmployee());

        //Hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The toolbar home arrow closes the screen without saving; text edits are lost, but dialog
     * picks already changed the shared employee object.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound by ButterKnife.bind in onCreate; both picker choices deliver the picked image to
     * uploadPhoto.
     */
    @OnClick(R.id.photo)
    public void showAddFotoDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            // 1: camera
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(uri -> uploadPhoto(uri))
                    .setImageName("logo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            // 0: gallery
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(uri -> uploadPhoto(uri))
                    .setImageName("employee")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        dialog.show();
    }

    public void showProgress(String text) {
        try {
            // The dialog cannot be cancelled by back or outside taps, so it stays until a request
            // callback dismisses it.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ex) {}
    }

    /**
     * Nothing happens when the same country is picked again, so its province and city are kept. A
     * different country clears both, because they belong to the old one, and validate will then
     * demand new picks. The current country must be non-null here.
     */
    public void setCountry(Country country) {
        if (!_employee.getCountry().getId().equals(country.getId())) {
            _employee.setCountry(country);
            _employee.setProvince(null);
            _employee.setCity(null);

            // The province and city buttons fall back to their prompt texts so the cleared state
            // is visible.
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * The pick is stored on the shared employee and shown on the button; update later sends its id
     * as province_id.
     */
    public void setProvince(Province province) {
        _employee.setProvince(province);
        _province_btn.setText(province.getName());
    }

    /**
     * Stored and shown; update sends the id as city_id.
     */
    public void setCity(City city) {
        _employee.setCity(city);
        _city_btn.setText(city.getName());
    }

    /**
     * Stored and shown; update sends the id as department_id.
     */
    public void setDepartment(Department department) {
        _employee.setDepartement(department);
        _department_btn.setText(department.getName());
    }

    /**
     * Edits the existing identification type object in place, so that object must already exist.
     * The fixed ids are "1" for RUC, "2" for cedula and "3" for passport; validate skips the digit
     * check only for "3". A label matching none of the three still changes the button text but
     * leaves the id as it was.
     */
    public void showTipoidentificacionDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_tipoidentificacion))
                .items(R.array.id_types)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals(getResources().getString(R.string.ruc))) {
                        _employee.getTipoidentificacion().setId("1");
                        _employee.getTipoidentificacion().setName(getResources().getString(R.string.ruc));
                    } else if (text.equals(getResources().getString(R.string.cedula))) {
                        _employee.getTipoidentificacion().setId("2");
                        _employee.getTipoidentificacion().setName(getResources().getString(R.string.cedula));
                    } else if (text.equals(getResources().getString(R.string.pasaporte))) {
                        _employee.getTipoidentificacion().setId("3");
                        _employee.getTipoidentificacion().setName(getResources().getString(R.string.pasaporte));
                    }
                    _tipoidentificacion_btn.setText(text);
                })
                .show();
    }

    /**
     * Turns the localized label back into the value the server stores ("Fijo", "Eventual" or
     * "Externo"), the reverse of the mapping in onCreate.
     */
    public void showContractTypeDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_contract_type))
                .items(R.array.contract_types)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals(getResources().getString(R.string.fijo))) {
                        _employee.setType("Fijo");
                    } else if (text.equals(getResources().getString(R.string.eventual))) {
                        _employee.setType("Eventual");
                    } else if (text.equals(getResources().getString(R.string.externo))) {
                        _employee.setType("Externo");
                    }
                    _contract_type_btn.setText(text);
                })
                .show();
    }

    /**
     * Stores the one-letter code "m" or "f" that onCreate and the update request use.
     */
    public void showGenderDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_gender))
                .items(R.array.gender)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals(getResources().getString(R.string.masculino))) {
                        _employee.setGender("m");
                    } else if (text.equals(getResources().getString(R.string.femenino))) {
                        _employee.setGender("f");
                    }
                    _gender_btn.setText(text);
                })
                .show();
    }

    /**
     * Stores the Spanish form with "(a)" that onCreate expects when it maps the value back to a
     * label.
     */
    public void showEstadoCivilDialog() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_estado_civil))
                .items(R.array.estado_civil)
                .itemsCallback((dialog, view, which, text) -> {
                    if (text.equals(getResources().getString(R.string.soltero))) {
                        _employee.setEstadoCivil("Soltero(a)");
                    } else if (text.equals(getResources().getString(R.string.casado))) {
                        _employee.setEstadoCivil("Casado(a)");
                    } else if (text.equals(getResources().getString(R.string.viudo))) {
                        _employee.setEstadoCivil("Viudo(a)");
                    } else if (text.equals(getResources().getString(R.string.divorciado))) {
                        _employee.setEstadoCivil("Divorciado(a)");
                    }
                    _estado_civil_btn.setText(text);
                })
                .show();
    }

    /**
     * The same string is shown, sent as date_of_birth, and passed back to the picker as its start
     * date next time.
     */
    public void setDateOfBirth(String date) {
        _date_of_birth_btn.setText(date);
        _employee.setDateOfBird(date);
    }

    /**
     * Resolves the picked URI to a file path up front; the request body itself is built later,
     * from that path, when Volley calls getParams.
     */
    public void uploadPhoto(Uri uri) {
        final String path = FilePath.getPath(this, uri);

        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        String url = host + "uploads/image";

        Log.e("URL", url);

        // Runs on the main thread once the server answers; every JSON value is flattened to a
        // string so status, filename and error can be read from one map.
        StringRequest request = new StringRequest(Request.Method.POST, url, s -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonResp = new JSONObject(s);
                Iterator<String> keys = jsonResp.keys();

                Map<String, String> map = new HashMap<>();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    map.put(key, jsonResp.getString(key));
                }

                // The new filename is only stored on _employee; the employee record on the server
                // takes it when update sends it as "photo".
                if ("OK".equals(map.get("status"))) {
                    final String filename = map.get("filename");
                    _employee.setPhoto(filename);

                    // A placeholder is shown while the uploaded image is not yet reachable at its
                    // public URL.
                    Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(_photo);

                    // Same URL form onCreate uses for an employee photo, so the polled address is
                    // the one later screens load.
                    final String validationURL = s3 + "/photos/" + filename;

                    // Poll the uploaded image URL until it is reachable, then show it
                    validatingURL = new Runnable() {
                        @Override
                        public void run() {
                            // A closed screen stops the polling.
                            if (isDestroyed()) return;
                            // The HEAD check is a network call, which Android does not allow on
                            // the main thread, so each attempt runs on its own new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HttpURLConnection huc = (HttpURLConnection) (new URL(validationURL).openConnection());
                                        huc.setRequestMethod("HEAD");
                                        // A reply such as 403 or 404 means the file is not served
                                        // yet, so another check is scheduled one second later.
                                        if (huc.getResponseCode() >= 400) {
                                            // Reposts the same Runnable field, so the loop keeps
                                            // going until the URL answers below 400 or the screen
                                            // is closed. Assigning
                                            // validatingURL again from a second upload replaces
                                            // what later retries run.
                                            mHandler.postDelayed(validatingURL, 1000);
                                        } else {
                                            // Picasso's into() must be called on the main thread,
                                            // so the final load is posted back through mHandler.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Picasso.get().load(validationURL)
                                                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                                                            .into(_photo);
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        // Connection failures are handled like a not-yet-available
                                        // file: another check follows one second later.
                                        mHandler.postDelayed(validatingURL, 1000);
                                    }
                                }
                            }).start();
                        }
                    };
                    mHandler.post(validatingURL);
                } else {
                    // The server's own error text is shown as given.
                    ShowMessage.danger(map.get("error"),
                            findViewById(android.R.id.content));
                }
            } catch (JSONException ex) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion),
                        findViewById(android.R.id.content));
            }
        }, volleyError -> {
            // Network or HTTP errors close the progress dialog so the screen does not stay locked.
            progressDialog.dismiss();
            ShowMessage.danger(getResources().getString(R.string.error_conexion),
                    findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String,String> getParams() {
                // Reads the file only when Volley builds the body; the image content, file name
                // and content type all come from that same file.
                File photo = new File(path);
                Uri uri = Uri.fromFile(photo);

                Map<String, String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("image", Utils.getStringImage(uri));
                map.put("filename", photo.getName());
                map.put("content-type", Utils.getContentType(photo));
                // "photo" marks this upload as an employee photo.
                map.put("type", "photo");
                return map;
            }
        };

        // No retries, so a slow upload is never posted twice; the 0 timeout is handed to the
        // connection, where 0 means no time limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(request);
    }

    /**
     * Copies every text field into the shared employee before checking, so those values stay on it
     * even when checks fail. All text field errors are set in one pass, so two bad fields are
     * flagged together. The selector checks form one else-if chain, so only the first missing pick
     * is reported per attempt.
     */
    public boolean validate() {
        _employee.setIdentification(_identificationText.getText().toString().trim());
        _employee.setTitle(_titleText.getText().toString().trim());
        _employee.setCargo(_cargoText.getText().toString().trim());
        _employee.setHorasSemana(_horas_semanaText.getText().toString().trim());
        _employee.setEmail(_emailText.getText().toString().trim());
        _employee.setPhone(_phoneText.getText().toString().trim());
        _employee.setMobile(_mobileText.getText().toString().trim());
        _employee.setEmergencyPhone(_emergency_phoneText.getText().toString().trim());
        _employee.setAddress(_addressText.getText().toString().trim());
        _employee.setPlaceBorn(_place_bornText.getText().toString().trim());
        // An empty or non-numeric salary or children count counts as 0.
        _employee.setSueldo(Utils.toDouble(_sueldoText.getText().toString().trim()));
        // The parsed value is cut toward zero, so "2.7" becomes 2.
        _employee.setHijos((int) Utils.toDouble(_hijos.getText().toString().trim()));
        _employee.setFacebook(_facebookText.getText().toString().trim());
        _employee.setTwitter(_twitterText.getText().toString().trim());
        _employee.setWhatsapp(_whatsappText.getText().toString().trim());
        _employee.setNota(_notaText.getText().toString().trim());

        boolean valid = true;

        // Clears errors from an earlier attempt so fields fixed since then no longer show them.
        _identificationText.setError(null);
        _cargoText.setError(null);
        _horas_semanaText.setError(null);
        _emailText.setError(null);
        _mobileText.setError(null);
        _addressText.setError(null);

        // Identification (but a passport's, type "3") and mobile must be digits only. isDigitsOnly
        // returns true for an empty string, which is why the emptiness test comes first.
        if (_employee.getIdentification().isEmpty()) {
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!"3".equals(_employee.getTipoidentificacion().getId()) && !TextUtils.isDigitsOnly(_identificationText.getText().toString().trim())) {
            _identificationText.setError(getString(R.string.error_invalid_value));
            valid = false;
        }
        if (_employee.getCargo().isEmpty()) {
            _cargoText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (_employee.getEmail().isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (!_employee.getEmail().contains("@") || !_employee.getEmail().contains(".")) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        if (_employee.getMobile().isEmpty()) {
            _mobileText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!TextUtils.isDigitsOnly(_mobileText.getText().toString().trim())) {
            _mobileText.setError(getString(R.string.error_invalid_value));
            valid = false;
        }
        // Ordered from country down to birth date; a country change clears province and city, so
        // this is the usual path that reports them.
        if (_employee.getCountry() == null) {
            ShowMessage.info(getResources().getString(R.string.select_country),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getProvince() == null) {
            ShowMessage.info(getResources().getString(R.string.select_province),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getCity() == null) {
            ShowMessage.info(getResources().getString(R.string.select_city),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getDepartement() == null) {
            ShowMessage.info(getResources().getString(R.string.select_department),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getTipoidentificacion() == null) {
            ShowMessage.info(getResources().getString(R.string.select_tipoidentificacion),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getType().equals("")) {
            ShowMessage.info(getResources().getString(R.string.select_contract_type),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getGender().equals("")) {
            ShowMessage.info(getResources().getString(R.string.select_gender),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getEstadoCivil().equals("")) {
            ShowMessage.info(getResources().getString(R.string.select_estado_civil),
                    findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getDateOfBird().equals("")) {
            ShowMessage.info(getResources().getString(R.string.select_date_of_birth),
                    findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Nothing is sent unless validate passes. While a request is running the button stays
     * disabled, so a second tap cannot post twice; every reply path enables it again.
     */
    public void updateEmployee() {
        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }

        _update_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.updating));

        String url = host + "employees/update";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        // Replies are handled like the upload's: all JSON values become strings, then "status"
        // decides between "message" and "error".
        StringRequest request = new StringRequest(Request.Method.POST, url, s -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            try {
                JSONObject jsonResp = new JSONObject(s);
                Iterator<String> keys = jsonResp.keys();

                Map<String, String> map = new HashMap<>();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    map.put(key, jsonResp.getString(key));
                }

                // On success, the shared employee is replaced and both screens, where still open,
                // reload before this one closes.
                if ("OK".equals(map.get("status"))) {
                    // Refreshes the detail and list screens only if they are still registered on
                    // the application object, so their data matches the saved record before this
                    // screen closes.
                    unomas.currentEmployee = _employee;
                    Toast.makeText(getApplicationContext(), map.get("message"),
                            Toast.LENGTH_SHORT).show();

                    if (unomas.viewEmployeeActivity != null) unomas.viewEmployeeActivity.loadList();
                    if (unomas.employeesActivity != null) unomas.employeesActivity.loadEmployees();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException ex) {
                // Invalid JSON keeps the screen open with the button enabled, so the user can
                // retry.
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("biz_id", unomas.myBiz.getId());
                map.put("emp_id", _employee.getId());
                map.put("user_id", _employee.getUser().getId());
                map.put("department_id", _employee.getDepartement().getId());
                map.put("type", _employee.getType());
                map.put("horas_semana", _employee.getHorasSemana());
                map.put("tipoidentificacion_id", _employee.getTipoidentificacion().getId());
                map.put("identification", _employee.getIdentification());
                map.put("country_id", _employee.getCountry().getId());
                map.put("province_id", _employee.getProvince().getId());
                map.put("city_id", _employee.getCity().getId());
                map.put("address", _employee.getAddress());
                map.put("phone", _employee.getPhone());
                map.put("mobile", _employee.getMobile());
                map.put("emergency_phone", _employee.getEmergencyPhone());
                map.put("email", _employee.getEmail());
                map.put("photo", _employee.getPhoto());
                map.put("title", _employee.getTitle());
                map.put("cargo", _employee.getCargo());
                // Sent as Java prints a double, e.g. 1200.0 becomes "1200.0".
                map.put("sueldo", String.valueOf(_employee.getSueldo()));
                map.put("gender", _employee.getGender());
                map.put("estado_civil", _employee.getEstadoCivil());
                map.put("hijos", String.valueOf(_employee.getHijos()));
                map.put("date_of_birth", _employee.getDateOfBird());
                map.put("place_born", _employee.getPlaceBorn());
                map.put("facebook", _employee.getFacebook());
                map.put("twitter", _employee.getTwitter());
                map.put("whatsapp", _employee.getWhatsapp());
                map.put("nota", _employee.getNota());
                // A copy without the token is logged, so the auth token stays out of the log.
                Map<String,String> logged = new HashMap<>(map);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return map;
            }
        };
        // Same no-retry, no-timeout policy as the upload, so an update is never posted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(request);
    }
}

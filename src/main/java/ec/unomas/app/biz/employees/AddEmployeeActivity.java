/*
 * Registers the signed-in user as an employee of the current business. The screen shows the user's
 * name, profession and avatar, and gathers the identification type and number, title, cargo,
 * department and a photo into one Employee object, which it then posts to the API. The shared
 * _employee field is filled from several places: onCreate sets the user and a default
 * identification type, the type dialog and setDepartment change it, uploadPhoto stores the server
 * filename, and validate copies the text fields in just before saveEmployee sends them. A picked
 * photo is uploaded first, then its storage URL is polled with HEAD requests on a worker thread
 * until it answers, and the result is posted back to the main thread for display.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.DepartmentFragment;
import ec.unomas.app.models.Department;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Tipoidentificacion;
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

public class AddEmployeeActivity extends AppCompatActivity{
    @BindView(R.id.photo) CircularImageView _photo;
    @BindView(R.id.fullname) TextView _fullname;
    @BindView(R.id.profession) TextView _profession;
    @BindView(R.id.department_btn) Button _department_btn;
    @BindView(R.id.tipoidentificacion_btn) Button _tipoidentificacion_btn;
    @BindView(R.id.identification_txt) EditText _identificationText;
    @BindView(R.id.title_txt) EditText _titleText;
    @BindView(R.id.cargo_txt) EditText _cargoText;
    @BindView(R.id.save_btn) Button _save_btn;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Only the auth token is filled in, from the session in onCreate; both requests send it as the
     * "token" parameter.
     */
    private User usuario = new User();
    /**
     * The record being built. It is created once in onCreate and changed in place by the dialogs,
     * the upload callback and validate, so any of these can run in any order before saving.
     */
    private Employee _employee;
    private ProgressDialog progressDialog;
    /**
     * API base URL and storage base URL, read from string resources. Endpoints are appended
     * directly, as in host+"employees/store", so the api_url value must end with a slash.
     */
    private String host;
    private String s3;
    private FragmentManager fm;
    /**
     * Created on the main thread, so anything posted to it runs on the UI thread. validatingURL is
     * kept in a field so the polling runnable can post itself again.
     */
    private Handler mHandler;
    private Runnable validatingURL;
    /**
     * Binds the views before they are used, loads the session token, fills the header from
     * unomas.currentUser and installs the button listeners. currentUser and its profile must be
     * set before this screen opens, because they are read without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biz_activity_add_employee);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // Fetching user details from sharedPreferences
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mHandler = new Handler();
        _employee = new Employee();
        // Picks the fallback avatar by gender: "m" gives the male image, and any other value gives
        // the female one.
        int default_pic = 0;
        if (unomas.currentUser.getProfile().getGender().equals("m"))
            default_pic = R.mipmap.avatar_male;
        else
            default_pic = R.mipmap.avatar_female;
        // The remote avatar is used only when the avatar name is non-null and non-empty. For
        // example, an avatar "x.jpg" loads s3+"/avatars/x.jpg", and RGB_565 decoding drops alpha
        // to halve the bitmap memory.
        if (unomas.currentUser.getProfile().getAvatar() != null && !unomas.currentUser.getProfile().getAvatar().equals("")){
            Picasso.get().load(s3+"/avatars/"+unomas.currentUser.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        }else
            Picasso.get().load(default_pic).placeholder(R.drawable.ic_timelapse_white_48dp).into(_photo);
        // The employee is always the current user. saveEmployee later sends this user's id as
        // user_id.
        _employee.setUser(unomas.currentUser);
        _fullname.setText(unomas.currentUser.getFirstName()+" "+unomas.currentUser.getLastName());
        _profession.setText(unomas.currentUser.getProfile().getProfession().getName());
        // Preselects the identification type with id "2" and the cedula label, so that validate's
        // digits-only rule applies until the user picks another type.
        Tipoidentificacion tipoidentificacion = new Tipoidentificacion();
        tipoidentificacion.setId("2");
        tipoidentificacion.setCode("05");
        tipoidentificacion.setName(getResources().getString(R.string.cedula));

        _employee.setTipoidentificacion(tipoidentificacion);
        // Opens the department picker, passing this screen's name and the business id as
        // arguments. A chosen department comes back through setDepartment.
        _department_btn.setOnClickListener((View view)-> {
            DepartmentFragment departmentFragment = new DepartmentFragment();
            Bundle bundle = new Bundle();
            bundle.putString("activity", "AddEmployeeActivity");
            bundle.putString("biz_id", unomas.myBiz.getId());
            departmentFragment.setArguments(bundle);
            departmentFragment.show(fm, "select_department");
        });
        _tipoidentificacion_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showTipoidentificacionDialog();
            }
        });
        _save_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                saveEmployee();
            }
        });
        // Keeps the keyboard hidden when the screen opens, even though the layout has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    /**
     * The toolbar home (up) item closes this screen. All other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id ==  android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Bound to a tap on the photo view. It offers camera or gallery, and both paths hand the
     * picked image Uri to uploadPhoto after dismissing the dialog.
     */
    @OnClick(R.id.photo)
    public void showAddFotoDialog(){
        MaterialDialog add_photo = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto,false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        // The two buttons come from the dialog_add_foto custom layout, so they exist only after
        // build().
        ImageButton camera = (ImageButton) add_photo.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add_photo.dismiss();
                // 1 = pick from camera
                new PickerBuilder(AddEmployeeActivity.this,PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                uploadPhoto(imageUri);
                            }
                        })
                        .setImageName("logo")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });
        ImageButton gallery = (ImageButton) add_photo.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add_photo.dismiss();
                // 0 = pick from gallery
                new PickerBuilder(AddEmployeeActivity.this,PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                uploadPhoto(imageUri);
                            }
                        })
                        .setImageName("photo")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });
        add_photo.show();
    }
    /**
     * Creates a new, non-cancelable, indeterminate dialog on each call and stores it in
     * progressDialog. The response handlers dismiss that stored dialog, so only one request should
     * show progress at a time.
     */
    public void showProgress(String message) {
        try {
            progressDialog  = new ProgressDialog(this,R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        catch (NullPointerException e ) {
        }
    }
    /**
     * Stores the chosen department on the employee and shows its name on the button. validate
     * treats a null department as missing.
     */
    public void setDepartment(Department department){
        _employee.setDepartement(department);
        _department_btn.setText(department.getName());
    }
    /**
     * Maps the picked label back to an id by comparing it against the string resources: ruc gives
     * "1", cedula gives "2" and pasaporte gives "3". A label that matches none of them leaves the
     * id unchanged, but the button text is still updated.
     */
    public void showTipoidentificacionDialog(){
        MaterialDialog tipoidentificacion_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_tipoidentificacion))
                .items(R.array.id_types)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int item, CharSequence id) {
                        if (id.equals(getResources().getString(R.string.ruc))) {
                            _employee.getTipoidentificacion().setId("1");
                            _employee.getTipoidentificacion().setName(getResources().getString(R.string.ruc));
                        } else if (id.equals(getResources().getString(R.string.cedula))) {
                            _employee.getTipoidentificacion().setId("2");
                            _employee.getTipoidentificacion().setName(getResources().getString(R.string.cedula));
                        } else if (id.equals(getResources().getString(R.string.pasaporte))) {
                            _employee.getTipoidentificacion().setId("3");
                            _employee.getTipoidentificacion().setName(getResources().getString(R.string.pasaporte));
                        }
                        _tipoidentificacion_btn.setText(id);
                    }
                }).show();
    }
    /**
     * Resolves the picked Uri to a file path, shows progress, and posts the image with no retries.
     * On an "OK" reply it stores the returned filename on _employee and starts polling the storage
     * URL until the file can be fetched.
     */
    public void uploadPhoto(Uri photoUri){
        String filePath = FilePath.getPath(this, photoUri);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String URL = host+"uploads/image";
        Log.e("URL", URL);
        // Both listeners run on the main thread through Volley, so they can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Show Response Message
                        try {
                            // Flattens the top-level JSON into strings with getString. A reply
                            // that is not a JSON object throws JSONException and shows the
                            // connection error instead.
                            JSONObject result = new JSONObject(response);
                            Iterator<String> iterator = result.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, result.getString(key));
                            }
                            String status = map.get("status");
                            // A missing "status" key is handled as an error.
                            if ("OK".equals(status)){
                                // The photo is recorded on the employee as soon as the server
                                // replies, before the file is confirmed reachable. A save made
                                // during polling still sends the filename.
                                final String filename = map.get("filename");
                                _employee.setPhoto(filename);
                                // Shows the waiting icon while polling. For example, filename
                                // "p1.jpg" is checked at s3+"/photos/p1.jpg".
                                Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(_photo);
                                //se valida que la imagen exista en S3 antes de carga
                                final String img_url = s3+"/photos/"+filename;
                                validatingURL = new Runnable() {
                                    @Override
                                    public void run() {
                                        // A closed screen stops the polling.
                                        if (isDestroyed()) return;
                                        // The HEAD request runs on a fresh thread, because network
                                        // calls are not allowed on the main thread. Retries are
                                        // scheduled back through mHandler, so each attempt starts
                                        // from the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try { //Aquí se hace la solicitud.
                                                    HttpURLConnection connection = (HttpURLConnection) new URL(img_url).openConnection();
                                                    connection.setRequestMethod("HEAD");
                                                    // Any status of 400 or more, or any exception, means
                                                    // the file is not ready yet, so the check runs again
                                                    // after 1000 ms. There is no retry limit, so polling
                                                    // continues until the URL answers below 400 or the
                                                    // screen is closed.
                                                    if (connection.getResponseCode() >= 400){ // Aquí se valida el status code.
                                                        mHandler.postDelayed(validatingURL,1000);
                                                    }else{
                                                        // Loading the image must be posted to the main
                                                        // thread, because Picasso's into() targets a view.
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Picasso.get().load(img_url).placeholder(R.drawable.ic_timelapse_white_48dp).into(_photo);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e){ //Aquí es la condición reintentando
                                                    mHandler.postDelayed(validatingURL, 1000);
                                                }
                                            }
                                        }).start(); //Aquí se inicia el hilo.
                                    }
                                };
                                // The first check runs right away; only retries wait 1000 ms.
                                mHandler.post(validatingURL);
                            }else{
                                // The server's "error" text is shown, which may be null if the
                                // reply has no such key.
                                ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                            }
                        } catch (JSONException e) {
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                }){
            // Volley calls this when it builds the request body, on its network thread, so the
            // image file is read at send time, not when uploadPhoto starts. The "photo" type is
            // sent along with the file name and content type worked out from the file.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                File f = new File(filePath);
                Uri myUri = Uri.fromFile(f);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(myUri));
                params.put("filename", f.getName());
                params.put("content-type", Utils.getContentType(f));
                params.put("type", "photo");
                return params;
            }
        };
        // Zero retries with zero backoff, so a failed upload goes straight to the error listener
        // and is not posted twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(stringRequest);
    }
    /**
     * Copies the trimmed text fields into _employee and clears old errors, then checks each rule
     * without stopping at the first failure, so every bad field gets flagged. For example, type
     * "2" with "12a4" marks the number invalid, while type "3" accepts it.
     */
    public boolean validate(){
        boolean valid = true;
        _employee.setIdentification(_identificationText.getText().toString().trim());
        _employee.setTitle(_titleText.getText().toString().trim());
        _employee.setCargo(_cargoText.getText().toString().trim());
        // Only these two fields can show inline errors; the title may be empty.
        _identificationText.setError(null);
        _cargoText.setError(null);
        if (_employee.getIdentification().isEmpty()){
            _identificationText.setError(getString(R.string.error_field_required));
            valid = false;
        }else if (!"3".equals(_employee.getTipoidentificacion().getId()) && !TextUtils.isDigitsOnly(_identificationText.getText().toString().trim())){
            _identificationText.setError(getString(R.string.error_invalid_value));
            valid = false;
        }
        if (_employee.getCargo().isEmpty()){
            _cargoText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // A missing department is reported as a snackbar-style message, since it has no text
        // field. The identification-type branch is checked only when a department is set; onCreate
        // sets that type, and the dialog only changes its fields.
        if (_employee.getDepartement() == null) {
            ShowMessage.info(getResources().getString(R.string.select_department), findViewById(android.R.id.content));
            valid = false;
        } else if (_employee.getTipoidentificacion() == null){
            ShowMessage.info(getResources().getString(R.string.select_tipoidentificacion), findViewById(android.R.id.content));
            valid = false;
        }
        return valid;
    }
    /**
     * Validates, then posts the employee to employees/store. The save button is disabled while the
     * request is in flight and re-enabled when any reply or error arrives, or right away when
     * validation fails.
     */
    public void saveEmployee(){
        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        }
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.saving));
        String URL = host+"employees/store";
        // Uses the application context, so the queue does not hold on to this activity.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        try {
                            JSONObject result = new JSONObject(response);
                            Iterator<String> iterator = result.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, result.getString(key));
                            }
                            String status = map.get("status");
                            // On success the employees list, if still open, is reloaded before this
                            // screen closes.
                            if ("OK".equals(status)){
                                Toast.makeText(getApplicationContext(), map.get("message"), Toast.LENGTH_SHORT).show();
                                // employeesActivity is a reference held on the application object.
                                // It is null when the list screen is not registered there, in
                                // which case no reload happens.
                                if (unomas.employeesActivity != null) unomas.employeesActivity.loadEmployees();
                                finish();
                            }
                            else{
                                Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }){
            // Read at send time. validate has already confirmed the department is non-null, and
            // the user is the current user set in onCreate.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("user_id", _employee.getUser().getId());
                params.put("department_id", _employee.getDepartement().getId());
                params.put("tipoidentificacion_id", _employee.getTipoidentificacion().getId());
                params.put("identification", _employee.getIdentification());
                params.put("photo", _employee.getPhoto());
                params.put("title", _employee.getTitle());
                params.put("cargo", _employee.getCargo());
                return params;
            }
        };
        // No retries, so a slow or failed save is never stored twice by a resend.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(stringRequest);
    }
}

/*
 * Shows and edits a Conyuge record from the API. onCreate reads the auth token from
 * SessionManager, then loadData POSTs it to network/conyuge and fillList copies the reply into the
 * form. Tapping the avatar opens a camera-or-gallery picker whose image goes to uploadAvatar,
 * which posts it to uploads/image and then polls the stored file with HEAD requests until it is
 * reachable. Saving runs validate, asks for a password in a dialog, and hands a snapshot of the
 * form to UpdateConyugeTask, which posts JSON on a background thread and closes the screen on
 * success. One progressDialog field is shared by every request and is dismissed in each of their
 * result paths.
 */
package ec.unomas.app.network;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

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
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.models.Conyuge;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class EditConyugeActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; one value covers the whole batch of missing
     * permissions.
     */
    private static final int PERMISSION_REQUESTS = 1;
    /**
     * The view fields below are assigned by ButterKnife.bind in onCreate, so they are null before
     * that call.
     */
    @BindView(R.id.cedula)
    EditText _cedulaText;
    @BindView(R.id.first_name)
    EditText _firstNameText;
    @BindView(R.id.last_name)
    EditText _lastNameText;
    @BindView(R.id.email)
    EditText _emailText;
    @BindView(R.id.phone)
    EditText _phoneText;
    @BindView(R.id.date_of_birth)
    Button _dateOfBirthText;
    @BindView(R.id.save_btn)
    Button _save_btn;

    private CircularImageView avatar;
    private UNOMAS unomas;
    /**
     * Base for avatar image URLs; an avatar is loaded from s3 + "/avatars/" + its filename.
     */
    private String s3;
    /**
     * API base; endpoint paths such as network/conyuge are appended with no separator, so this
     * value must end with one.
     */
    private String host;
    private ProgressDialog progressDialog;

    /**
     * Only the auth token is set on this object; it is read from the session in onCreate and sent
     * by all three requests.
     */
    private User usuario = new User();
    /**
     * Current model; its born value seeds the date picker and is what validate checks, while the
     * button label is what gets sent.
     */
    private Conyuge conyuge = new Conyuge();
    /**
     * Created in onCreate on the main thread, so runnables posted here run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Polling step kept in a field so the lambda can repost itself by name.
     */
    private Runnable validatingURL;
    /**
     * Non-null only while an update runs; onPostExecute and onCancelled reset it.
     */
    private UpdateConyugeTask mUpdateConyugeTask = null;
    private MaterialDialog confirmUpdateProfileDialog;
    SessionManager session;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_conyuge);
        // Binding must come first, because the listeners set below call methods on the bound
        // views.
        ButterKnife.bind(this);
        setTitle(getResources().getString(R.string.edit_conyuge_data));


        // Session manager
        session = new SessionManager(getApplicationContext());

        // The token has to be set before loadData, whose getParams reads it when the request body
        // is built.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        unomas = (UNOMAS) getApplication();
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        avatar = findViewById(R.id.avatar);
        mHandler = new Handler();

        // Seeds the picker with the current born value, or today's date formatted yyyy-MM-dd with
        // Locale.US when born is null or empty.
        _dateOfBirthText.setOnClickListener(v -> {
            DialogFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();
            Date date = new Date();
            String fecha_hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            String fecha = conyuge.getBorn() != null && !conyuge.getBorn().isEmpty() ? conyuge.getBorn() : fecha_hoy;
            args.putString("fecha", fecha);
            args.putString("activity", "EditConyugeActivity");
            newFragment.setArguments(args);

            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        _save_btn.setOnClickListener(v -> confirmUpdateProfile());


        // Keeps the soft keyboard hidden when the screen opens, even though the first field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Only missing permissions are requested, and loadData runs without waiting for the user's
        // answer.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow just closes the screen; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each top-level JSON value is read with getString, so nested objects arrive as JSON text and
     * numbers as strings; for a reply {"status":"OK","conyuge":{"id":7}} the map holds the text
     * {"id":7}, which is parsed again below and yields id "7".
     */
    private void loadData() {
        showProgress(getResources().getString(R.string.loading));
        String url = host + "network/conyuge";
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> regreso = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    regreso.put(key, json.getString(key));
                }
                String status = regreso.get("status");
                // A reply without "status" is handled as a failure.
                if ("OK".equals(status)) {
                    json = new JSONObject(regreso.get("conyuge"));
                    iter = json.keys();

                    regreso = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        regreso.put(key, json.getString(key));
                    }
                    // The model is replaced, not merged, so a date picked before the reply arrived
                    // is overwritten by the server's born.
                    conyuge = new Conyuge();
                    conyuge.setId(regreso.get("id"));
                    conyuge.setFirstName(regreso.get("first_name"));
                    conyuge.setLastName(regreso.get("last_name"));
                    conyuge.setAvatar(regreso.get("avatar"));
                    conyuge.setCedula(regreso.get("cedula"));
                    conyuge.setEmail(regreso.get("email"));
                    conyuge.setPhone(regreso.get("phone"));
                    conyuge.setBorn(regreso.get("born"));
                    fillList(conyuge);
                } else {
                    // No existing record: the form is left as it is and only the title changes to
                    // registrar_conyuge_data.
                    setTitle(R.string.registrar_conyuge_data);
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // The token goes as a form parameter of the POST body rather than as a header.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("token", usuario.getAuthToken());
                return parametros;
            }
        };
        // Zero initial timeout, zero retries and no backoff multiplier, so the request is sent
        // once and a failure goes straight to the error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(sr);
    }

    /**
     * The avatar loads with a timelapse placeholder and a person icon on error; RGB_565 stores 2
     * bytes per pixel instead of 4 for ARGB_8888.
     */
    public void fillList(Conyuge conyuge) {
        Picasso.get().load(s3 + "/avatars/" + conyuge.getAvatar())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.ic_person_white_48dp)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(avatar);
        _cedulaText.setText(conyuge.getCedula());
        _firstNameText.setText(conyuge.getFirstName());
        _lastNameText.setText(conyuge.getLastName());
        _emailText.setText(conyuge.getEmail());
        _phoneText.setText(conyuge.getPhone());
        String select_date = getResources().getString(R.string.select_date_of_birth);
        // A null or empty born shows the select_date_of_birth prompt on the button, while
        // conyuge.born stays empty so validate still rejects the form.
        String fecha = conyuge.getBorn() != null && !conyuge.getBorn().isEmpty() ? conyuge.getBorn() : select_date;
        _dateOfBirthText.setText(fecha);
    }

    /**
     * Writes the date to both the button label and the model; validate reads the model and
     * updateConyge reads the label, so both must change together.
     */
    public void setDateOfBirth(String date) {
        _dateOfBirthText.setText(date);
        conyuge.setBorn(date);
    }

    @OnClick(R.id.avatar)
    public void showAddFotoDialog() {
        final MaterialDialog add_foto_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) add_foto_dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            add_foto_dialog.dismiss();
            // 1 = camera source
            new PickerBuilder(EditConyugeActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> uploadAvatar(imageUri))
                    .setImageName("conyuge")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton gallery = add_foto_dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            add_foto_dialog.dismiss();
            // 0 = gallery source
            new PickerBuilder(EditConyugeActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> uploadAvatar(imageUri))
                    .setImageName("conyuge")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        add_foto_dialog.show();
    }

    public void uploadAvatar(Uri imageUri) {
        // The Uri is resolved to a file path here; getParams reads that path later, when Volley
        // builds the request body.
        String path = FilePath.getPath(this, imageUri);
        showProgress(getResources().getString(R.string.uploading));
        final RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String URL = host + "uploads/image";
        Log.e("URL", URL);
        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator<String> iter = json.keys();
                        Map<String, String> regreso = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            regreso.put(key, json.getString(key));
                        }
                        String status = regreso.get("status");
                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(status)) {
                            String filename = regreso.get("filename");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            // The placeholder stays until polling confirms the new file can be
                            // fetched.
                            Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(avatar);
                            String URLAvatar = s3 + "/avatars/" + filename;
                            // Poll the uploaded avatar until it is reachable, then refresh
                            validatingURL = () -> {
                                // Checked on each run, so polling stops after the activity
                                // finishes; a HEAD request already in flight may still repost
                                // once, but that run returns here.
                                if (isFinishing() || isDestroyed()) return;
                                // The HEAD request runs on a new thread because network calls are
                                // not allowed on the main thread.
                                new Thread(() -> {
                                    try {
                                        HttpURLConnection huc = (HttpURLConnection) new URL(URLAvatar).openConnection();
                                        huc.setRequestMethod("HEAD");
                                        // A status of 400 or more, for example 404, retries after
                                        // 1000 ms; any status below 400 counts as available.
                                        if (huc.getResponseCode() >= 400) {
                                            mHandler.postDelayed(validatingURL, 1000);
                                        } else {
                                            // UI work goes back to the main thread through the
                                            // handler; the other screen on the application object
                                            // is reloaded if it is set.
                                            mHandler.post(() -> {
                                                if (unomas.conyugeActivity != null) {
                                                    unomas.conyugeActivity.loadData();
                                                }
                                                Picasso.get().load(URLAvatar)
                                                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                                                        .into(avatar);
                                            });
                                        }
                                    } catch (Exception ex) {
                                        // Exceptions also retry, with no limit on the number of
                                        // attempts while the activity is alive.
                                        mHandler.postDelayed(validatingURL, 1000);
                                    }
                                }).start();
                            };
                            mHandler.post(validatingURL);
                        } else {
                            // A status other than OK shows the server's error text on the content
                            // view.
                            ShowMessage.danger(regreso.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Builds the form fields from the path captured above; type is always the fixed
                // value conyuge.
                File avatar = new File(path);
                Uri source_url_avatar = Uri.fromFile(avatar);

                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(source_url_avatar));
                params.put("filename", avatar.getName());
                params.put("content-type", Utils.getContentType(avatar));
                params.put("type", "conyuge");
                return params;
            }
        };

        // set the retry policy
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));

        // add the request object to the queue to be executed
        requestQueue.add(postRequest);
    }

    /**
     * Re-enables the button before finishing the activity.
     */
    public void onSaveSuccess() {
        _save_btn.setEnabled(true);
        finish();
    }

    /**
     * Re-enables the button disabled by updateConyge; it is also called when validation fails,
     * where the button was never disabled.
     */
    public void onSaveFailed() {
        _save_btn.setEnabled(true);
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * returns false if any check fails.
     */
    public boolean validate() {
        boolean valid = true;

        String cedula = _cedulaText.getText().toString().trim();
        String first_name = _firstNameText.getText().toString().trim();
        String last_name = _lastNameText.getText().toString().trim();
        String email = _emailText.getText().toString().trim();
        String phone = _phoneText.getText().toString().trim();

        // Clears old errors first, so fields the user has fixed lose their marks.
        _cedulaText.setError(null);
        _firstNameText.setError(null);
        _lastNameText.setError(null);
        _emailText.setError(null);
        _phoneText.setError(null);

        if (cedula.isEmpty()) {
            _cedulaText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (first_name.isEmpty()) {
            _firstNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (last_name.isEmpty()) {
            _lastNameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // Empty email gets the required error; a non-empty email is then checked for format with
        // Utils.isValidEmail.
        if (email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!Utils.isValidEmail(email)) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }

        if (phone.isEmpty()) {
            _phoneText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        // born is read from the model, not the button, because the button may show the prompt text
        // instead of a date.
        if (conyuge.getBorn() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_date_of_birth), Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (conyuge.getBorn().isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_date_of_birth), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    private void confirmUpdateProfile() {
        if (!validate()) {
            onSaveFailed();
        } else {
            confirmUpdateProfileDialog = new MaterialDialog.Builder(this)
                    .title(R.string.confirm_update_conyuge)
                    .customView(R.layout.content_password, false)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog, which) -> {
                        EditText password = (EditText) dialog.findViewById(R.id.password);
                        // The trimmed password must be non-empty; a blank one only shows a toast.
                        if (!password.getText().toString().trim().isEmpty()) {
                            updateConyge(password.getText().toString().trim());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .build();

            // The custom view's password field and eye icon are looked up after build, once the
            // dialog exists.
            EditText password = (EditText) confirmUpdateProfileDialog.findViewById(R.id.password);
            ImageView show_pass = (ImageView) confirmUpdateProfileDialog.findViewById(R.id.show_pass);
            show_pass.setOnClickListener(v -> {
                // Toggles between masked and plain text on each tap of the eye icon.
                if (password.getTransformationMethod().equals((PasswordTransformationMethod.getInstance()))) {
                    password.setTransformationMethod((HideReturnsTransformationMethod.getInstance()));
                } else {
                    password.setTransformationMethod((PasswordTransformationMethod.getInstance()));
                }
            });

            confirmUpdateProfileDialog.show();
        }
    }

    public void showProgress(String message) {
        // A new dialog is created on each call and replaces the field, and callers dismiss it
        // through that field.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it while a request runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void updateConyge(String password) {
        // Disabled so a second submit cannot start while the task runs; onSaveSuccess or
        // onSaveFailed turns it back on.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.updating));
        // The snapshot copies the trimmed form text and never sets an id; born comes from the
        // button label, which holds the date once validate has passed.
        Conyuge this_conyuge = new Conyuge();
        this_conyuge.setCedula(_cedulaText.getText().toString().trim());
        this_conyuge.setFirstName(_firstNameText.getText().toString().trim());
        this_conyuge.setLastName(_lastNameText.getText().toString().trim());
        this_conyuge.setEmail(_emailText.getText().toString().trim());
        this_conyuge.setPhone(_phoneText.getText().toString().trim());
        this_conyuge.setBorn(_dateOfBirthText.getText().toString().trim());
        mUpdateConyugeTask = new UpdateConyugeTask(this_conyuge, password);
        // The task is started with a single null argument, and its result is handled in
        // onPostExecute.
        mUpdateConyugeTask.execute((Void) null);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        // Compares the permission check result against PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false as soon as one required permission is missing.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only the missing permissions and sends no request at all when none are missing.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Both permission loops use this same list.
     */
    private String[] getRequiredPermissions() {
        return new String[]{CAMERA, INTERNET, WRITE_EXTERNAL_STORAGE};
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateConyugeTask extends AsyncTask<Void, Void, Boolean> {
        private Conyuge conyuge;
        private String password;
        /**
         * Message shown on failure; it starts empty and is set by each failure branch.
         */
        private String error;

        UpdateConyugeTask(Conyuge this_conyuge, String password) {
            conyuge = this_conyuge;
            this.password = password;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;
            HttpClient httpClient = null;
            try {
                JSONObject json = new JSONObject();
                // A new client is built for each run and closed in finally.
                httpClient = HttpClientBuilder.create().build();
                String URL = host + "network/conyuge/update";
                Log.e("URL", URL);
                HttpPost post = new HttpPost(URL);
                json.put("token", usuario.getAuthToken());
                json.put("cedula", conyuge.getCedula());
                json.put("first_name", conyuge.getFirstName());
                json.put("last_name", conyuge.getLastName());
                json.put("email", conyuge.getEmail());
                json.put("phone", conyuge.getPhone());
                json.put("born", conyuge.getBorn());
                json.put("password", password);
                // The body is JSON encoded as UTF-8, and the headers declare JSON for both the
                // request and the reply.
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // Only status 200 is parsed; any other code, for example 201 or 500, becomes the
                // connection-error message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resultContent = EntityUtils.toString(response.getEntity());
                    json = new JSONObject(resultContent);
                    Iterator<String> iter = json.keys();
                    Map<String, String> regreso = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        regreso.put(key, json.getString(key));
                    }
                    String status = regreso.get("status");
                    // A reply without "status" is handled as a failure.
                    if ("OK".equals(status)) {
                        return true;
                    } else {
                        // The server's own error text is what the toast later shows.
                        error = regreso.get("error");
                        return false;
                    }
                } else {
                    error = getResources().getString(R.string.error_conexion);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
                return false;
            } finally {
                // Runs on success and on failure alike; closeQuietly ignores errors raised while
                // closing.
                HttpClientUtils.closeQuietly(httpClient);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mUpdateConyugeTask = null;
            progressDialog.dismiss();

            if (success) {
                // The other screen is refreshed before this one finishes.
                if (unomas.conyugeActivity != null) {
                    unomas.conyugeActivity.loadData();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                onSaveSuccess();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSaveFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mUpdateConyugeTask = null;
            progressDialog.dismiss();
        }
    }
}

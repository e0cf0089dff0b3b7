/*
 * Edits the vehicle held in the application's shared currentCar. onCreate fills the form from it,
 * validate checks the fields, and updateVehicle copies the trimmed values back into currentCar
 * before posting them to the tracking/vehicle/update endpoint. Tapping the photo opens a
 * camera-or-gallery chooser whose picked image goes to uploadPhoto, which posts it to
 * uploads/image and then polls the stored file's URL until it answers. Both requests show a
 * blocking progress dialog. On success they ask the registered VehicleActivity, if any, to redraw
 * its list, so the change shows there without reopening it.
 */
package ec.unomas.app.tracking.vehicle;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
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

public class EditVehicleActivity extends AppCompatActivity {
    @BindView(R.id.photo)
    CircularImageView photo;
    @BindView(R.id.vehicle_name)
    EditText _vehicle_name;
    @BindView(R.id.vehicle_marca)
    EditText _vehicle_marca;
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
    @BindView(R.id.update_btn)
    Button _update_btn;
    /**
     * Replaced on each showProgress call; the response and error callbacks dismiss whichever
     * dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * s3 is the base for photo URLs, as s3 + "/photos/" + filename, and host is the API base that
     * endpoint paths are appended to with no separator, e.g. host + "uploads/image".
     */
    private String s3, host;
    SessionManager session;
    /**
     * Only the auth token from the session is filled in, and both requests send it as "token".
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_vehicle);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // Created on the main thread, so Runnables posted to it from the polling worker thread run
        // where views may be touched.
        mHandler = new Handler();

        // A non-empty IMEI means a tracker is already set up. The box is forced checked and
        // hidden, the tracker fields are not hidden, and validate keeps requiring them. Otherwise
        // the fields start hidden until the box is ticked.
        if(!unomas.currentCar.getImei().equals("")){
            _have_tracker.setChecked(true);
            _have_tracker.setVisibility(View.GONE);
        }
        else
            _tracker_info_wrapper.setVisibility(View.GONE);

        // Registered after the setChecked call above, so that call does not trigger it.
        _have_tracker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                _tracker_info_wrapper.setVisibility(View.VISIBLE);
            } else {
                _tracker_info_wrapper.setVisibility(View.GONE);
            }
        });

        // An empty photo name leaves the layout's own image in place.
        if(!unomas.currentCar.getPhoto().equals("")) {
            Picasso.get().load(s3+"/photos/"+unomas.currentCar.getPhoto())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565).fit().centerCrop()
                    .into(photo);
        }
        _vehicle_name.setText(unomas.currentCar.getName());
        _vehicle_marca.setText(unomas.currentCar.getMarca());
        _phone.setText(unomas.currentCar.getPhone());
        _tracker_imei.setText(unomas.currentCar.getImei());
        _tracker_password.setText(unomas.currentCar.getPassword());

        // Nothing is sent while any rule in validate fails; the failing fields show their errors
        // instead.
        _update_btn.setOnClickListener(view -> {
            if(validate())
                updateVehicle();
        });

        // Keeps the keyboard closed when the screen opens, even though the form starts with text
        // fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to the photo view by the binding class. Each of the chooser's two buttons dismisses
     * the dialog and starts a PickerBuilder, whose received image URI goes straight to
     * uploadPhoto.
     */
    @OnClick(R.id.photo)
    public void showAddFotoDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        View view = dialog.getCustomView();
        ImageButton camera = view.findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            // 1 = take the picture with the camera
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> uploadPhoto(imageUri))
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton gallery = view.findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            // 0 = pick the picture from the gallery
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> uploadPhoto(imageUri))
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        dialog.show();
    }

    /**
     * Builds a fresh indeterminate dialog on each call. Back and outside touches cannot cancel it,
     * so it stays until a request callback dismisses it.
     */
    public void showProgress(String text){
        try {
            progressDialog = new ProgressDialog( this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch(NullPointerException e){

        }
    }

    /**
     * A field rather than a local so the Runnable can re-post itself: the lambda reads this field
     * when it runs, which is after it has been assigned.
     */
    private Runnable validatingURL;
    private Handler mHandler;

    /**
     * Resolves the picked URI to a file path, then POSTs the image with the vehicle id. On status
     * "OK" it stores the returned filename in currentCar, shows a waiting icon and starts polling.
     * Any other status shows the server's "error" text. Unparsable JSON or a network error shows
     * the connection error message.
     */
    public void uploadPhoto(Uri uri){

        String path = FilePath.getPath(this, uri);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host+"uploads/image";
        Log.e("URL", url);
        StringRequest jsonOblect = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonInfo = new JSONObject(response);
                        // Copies every top-level key into a string map; getString turns non-string
                        // values into their text, so status, filename and error are all read the
                        // same way.
                        Iterator<String> iterator = jsonInfo.keys();
                        Map<String, String> getResponse = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            getResponse.put(key, jsonInfo.getString(key));
                        }
                        String status = getResponse.get("status");
                        if("OK".equals(status)){
                            String filename = getResponse.get("filename");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            if(unomas.currentCar != null) {
                                unomas.currentCar.setPhoto(filename);
                            }
                            // Shows the waiting icon until the polled URL answers.
                            Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(photo);

                            // Poll the uploaded file until it is available, then show it
                            final String file_url = s3+"/photos/"+filename;
                            // Each run starts a worker thread because Android does not allow
                            // network calls on the main thread. A HEAD status of 400 or above, or
                            // any exception, schedules another run 1000 ms later. A lower status
                            // refreshes VehicleActivity and loads the image. For example, if the
                            // file answers 404 twice, the image appears about two seconds after
                            // the upload reply.
                            validatingURL = () -> {
                                if (isFinishing() || isDestroyed()) return;
                                new Thread(() -> {
                                    try {
                                        final URL mURL = new URL(file_url);
                                        HttpURLConnection mCon = ((HttpURLConnection) mURL.openConnection());
                                        mCon.setRequestMethod("HEAD");
                                        if( mCon.getResponseCode() >= 400)
                                            mHandler.postDelayed(validatingURL, 1000);
                                        else
                                            mHandler.post(() -> {
                                                if(unomas.vehicleActivity != null)
                                                    unomas.vehicleActivity.fillList();
                                                Picasso.get().load(file_url).placeholder(R.drawable.ic_timelapse_white_48dp).into(photo);
                                            });
                                    } catch (Exception e){
                                        mHandler.postDelayed(validatingURL, 1000);
                                    }
                                }).start();
                            };
                            // Runs the first check at once; every later check is scheduled only by
                            // the worker.
                            mHandler.post(validatingURL);

                        } else {
                            ShowMessage.danger(getResponse.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                File archivo_foto = new File(path);
                Uri fileUri = Uri.fromFile(archivo_foto);

                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", archivo_foto.getName());
                params.put("content-type", Utils.getContentType(archivo_foto));

                // type "vehicle" together with vehicle_id ties the upload to the car being edited.
                params.put("type", "vehicle");
                params.put("vehicle_id", unomas.currentCar.getId());

                return params;
            }
        };

        // Zero retries, so a slow or failed upload is reported once through the error callback and
        // not posted again.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        rq.add(jsonOblect);
    }

    /**
     * Clears old errors first, then checks every rule without stopping, so all failing fields are
     * marked at once. Name and brand are always required. Phone, IMEI and a password of exactly 6
     * characters are required only when the tracker box is checked: "12345" fails with
     * error_length_6, while an empty password gets only the required error. With the box checked,
     * currentCar must also already have an operadora, which this form has no field for, so a toast
     * asks for it.
     */
    public boolean validate() {
        boolean valid = true;

        String name = _vehicle_name.getText().toString().trim();
        String marca = _vehicle_marca.getText().toString().trim();
        String phone = _phone.getText().toString().trim();
        String imei = _tracker_imei.getText().toString().trim();
        String password = _tracker_password.getText().toString().trim();

        _vehicle_name.setError(null);_vehicle_marca.setError(null);_phone.setError(null);_tracker_imei.setError(null);_tracker_password.setError(null);

        if (name.isEmpty()) {_vehicle_name.setError(getString(R.string.error_field_required));valid = false;}
        if (marca.isEmpty()) {_vehicle_marca.setError(getString(R.string.error_field_required));valid = false;}
        if(_have_tracker.isChecked() && phone.isEmpty()) {_phone.setError(getString(R.string.error_field_required));valid = false;}
        if(_have_tracker.isChecked() && imei.isEmpty()) {_tracker_imei.setError(getString(R.string.error_field_required));valid = false;}
        if(_have_tracker.isChecked() && password.isEmpty()) {_tracker_password.setError(getString(R.string.error_field_required));valid = false;}
        else if(_have_tracker.isChecked() && password.length() != 6) {_tracker_password.setError(getString(R.string.error_length_6));valid = false;}

        if(_have_tracker.isChecked() && unomas.currentCar.getOperadora().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_operadora), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    /**
     * Re-checks the form and disables the button to block repeat submits. It then writes the
     * trimmed values into currentCar, with name and brand upper-cased, before sending; getParams
     * reads them back from currentCar.
     */
    public  void updateVehicle(){
        boolean validate = validate();
        if (!validate) {
            _update_btn.setEnabled(true);
            return;
        }

        _update_btn.setEnabled(false);

        unomas.currentCar.setName(_vehicle_name.getText().toString().trim().toUpperCase());
        unomas.currentCar.setMarca(_vehicle_marca.getText().toString().trim().toUpperCase());
        unomas.currentCar.setPhone(_phone.getText().toString().trim());
        unomas.currentCar.setImei(_tracker_imei.getText().toString().trim());
        unomas.currentCar.setPassword(_tracker_password.getText().toString().trim());

        showProgress(getResources().getString(R.string.updating));

        String url = host + "tracking/vehicle/update";
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        // Re-enables the button on every outcome. Only status "OK" refreshes VehicleActivity and
        // closes this screen; any other status toasts the server's error text.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            try {
                JSONObject jsonInfo = new JSONObject(response);
                Iterator<String> iterator = jsonInfo.keys();
                Map<String, String> getResponse = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    getResponse.put(key, jsonInfo.getString(key));
                }
                String status = getResponse.get("status");
                if("OK".equals(status)){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    if(unomas.vehicleActivity != null)
                        unomas.vehicleActivity.fillList();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            _update_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("name", unomas.currentCar.getName());
                params.put("marca", unomas.currentCar.getMarca());
                // The checkbox state is sent as "SI" or "NO". Phone, IMEI and password are sent
                // even when it is unchecked.
                params.put("has_tracker", _have_tracker.isChecked() ? "SI" : "NO");
                params.put("operadora", unomas.currentCar.getOperadora());
                params.put("phone", unomas.currentCar.getPhone());
                params.put("imei", unomas.currentCar.getImei());
                params.put("pass", unomas.currentCar.getPassword());
                return params;
            }
        };

        // No retries, so a failed update is not posted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);

    }

}

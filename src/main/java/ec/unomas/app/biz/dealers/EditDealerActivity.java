/*
 * Fills the screen from the shared dealer in onCreate, then drives two separate POST flows:
 * tapping the photo opens a camera or gallery chooser whose picked image goes to uploadPhoto, and
 * the update button runs updateRepartidor. Both requests use the auth token copied from the
 * session in onCreate and the one progressDialog field, so onCreate must have run before either
 * starts. The filename returned by the upload is kept on the shared dealer and is sent to the
 * server only by the next update. A main-thread Handler drives polling for the uploaded image, and
 * onDestroy clears it.
 */
package ec.unomas.app.biz.dealers;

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
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Repartidor;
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
 * Edits the code and plate of the dealer held in unomas.currentRepartidor and can upload a new
 * photo for it. The dealer object is shared with the app singleton; the new code and plate are
 * written into it only after the server confirms the save.
 */
public class EditDealerActivity extends AppCompatActivity  {

    /**
     * The bound views stay null until ButterKnife.bind runs in onCreate, so nothing may touch them
     * before that call.
     */
    @BindView(R.id.photo) CircularImageView _photo;
    @BindView(R.id.fullname) TextView _fullname;
    @BindView(R.id.profession) TextView _profession;
    @BindView(R.id.code_txt) EditText _codeText;
    @BindView(R.id.placa_txt) EditText _placa_txt;
    @BindView(R.id.update_btn) Button _update_btn;
    SessionManager session;
    private UNOMAS unomas;
    private String host;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    /**
     * Holds only the auth token copied from the session, which is sent as the token parameter of
     * both requests.
     */
    private User usuario = new User();
    /**
     * Base URL from resources; "/avatars/" or "/photos/" plus a filename is appended to it to
     * build image URLs.
     */
    private String s3;
    /**
     * This is the same object as unomas.currentRepartidor, so setPhoto, setCode and setPlaca
     * change the dealer that other screens read.
     */
    private Repartidor _repartidor;
    /**
     * Created on the main thread, so runnables posted here run on the UI thread, including the
     * Picasso load after polling succeeds.
     */
    private Handler mHandler;
    /**
     * Kept in a field so the polling runnable can schedule itself again by reference.
     */
    private Runnable validatingURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dealer);

        // -----------------------------
        // Recuperar singleton
        // -----------------------------
        unomas = (UNOMAS) getApplication();

        fm = getSupportFragmentManager();

        // ------------------------------
        // Inject
        // ------------------------------
        ButterKnife.bind(this);

        // ------------------------------
        // Session manager
        // ------------------------------
        session = new SessionManager(getApplicationContext());

        // The token is read once; later requests use this copy and do not read the session again.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        // Endpoints are appended straight to host, for example host + "uploads/image", so the
        // api_url resource has to end with a slash.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mHandler = new Handler();

        // ------------------------------
        // Inicializar variables
        // ------------------------------

        _repartidor = unomas.currentRepartidor;

        // Any gender other than "m" falls back to the female avatar. A null profile or gender
        // throws here, because equals is called on the value itself.
        int avatar = _repartidor.getUser().getProfile().getGender().equals("m") ?
                R.mipmap.avatar_male :
                R.mipmap.avatar_female;

        // This screen shows the profile avatar, not the dealer photo; the remote avatar is used
        // only when it is non-null and non-empty.
        if (_repartidor.getUser().getProfile().getAvatar() != null && !_repartidor.getUser().getProfile().getAvatar().equals("")) {
            // RGB_565 uses 2 bytes per pixel instead of 4, fit() waits until the view is measured,
            // and centerCrop fills the circle without distortion.
            Picasso.get()
                    .load(s3 + "/avatars/" + _repartidor.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_photo);
        } else {
            Picasso.get()
                    .load(avatar)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .into(_photo);
        }

        _fullname.setText(_repartidor.getUser().getFirstName() + " " + _repartidor.getUser().getLastName());
        _profession.setText(_repartidor.getUser().getProfile().getProfession().getName());

        // The fields start from the stored values; validate and updateRepartidor trim them before
        // they are used.
        _codeText.setText(_repartidor.getCode());
        _placa_txt.setText(_repartidor.getPlaca());

        // This click is the only path that starts a save.
        _update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRepartidor();
            }
        });

        // The keyboard stays hidden on open even though the screen has two text fields.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

    }

    @Override
    protected void onDestroy() {
        // Removes any pending poll or post. If a HEAD request is already in flight, it may still
        // post a retry, but the isDestroyed check at the start of the runnable stops it.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The Up arrow closes the screen without saving, and nothing is written to the shared
            // dealer.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.photo)
    public void showAddFotoDialog() {
        // The camera and gallery buttons are looked up inside the dialog's custom view, and each
        // one dismisses the dialog before it starts the picker.
        final MaterialDialog addFotoDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton camera = (ImageButton) addFotoDialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFotoDialog.dismiss();

                // 1: take the picture with the camera
                new PickerBuilder(EditDealerActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                // Camera and gallery results take the same path into uploadPhoto.
                                uploadPhoto(imageUri);
                            }
                        })
                        .setImageName("logo")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        ImageButton gallery = (ImageButton) addFotoDialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFotoDialog.dismiss();

                // 0: pick the picture from the gallery
                new PickerBuilder(EditDealerActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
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
        addFotoDialog.show();
    }

    /**
     * Each call creates a new dialog and replaces the field; the response handlers dismiss
     * whichever dialog the field holds at that moment. The dialog cannot be cancelled with back or
     * by touching outside it, so it stays until a handler closes it.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Reads the picked image, sends it base64-encoded via Utils.getStringImage to uploads/image,
     * and then records the returned filename on the dealer. The new photo reaches the server only
     * when updateRepartidor runs later.
     */
    public void uploadPhoto(Uri imageUri) {
        // The path is resolved now, but the file itself is read later inside getParams, when
        // Volley builds the body.
        String path = FilePath.getPath(this, imageUri);
        showProgress(getResources().getString(R.string.uploading));

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        String url = host + "uploads/image";

        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissed before parsing so that the spinner also closes on the error
                        // and malformed-response branches.
                        progressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            Iterator iter = jsonObject.keys();
                            Map<String, String> jsondata = new HashMap<>();

                            // Every value is copied as a string, so a status or filename is
                            // compared and used in its string form.
                            while (iter.hasNext()) {
                                String key;
                                key = (String)iter.next();
                                jsondata.put(key, jsonObject.getString(key));
                            }

                            // A response without "status" is handled as an error.
                            if ("OK".equals(jsondata.get("status"))) {

                                // The filename goes onto the shared dealer at once, and a spinner
                                // replaces the picture while the file may not yet be served under
                                // the photos path.
                                final String filename = jsondata.get("filename");
                                _repartidor.setPhoto(filename);
                                Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(_photo);

                                // For example, a filename of a.jpg gives the s3 value followed by
                                // /photos/a.jpg.
                                final String img_url = s3 + "/photos/" + filename;
                                // Poll the uploaded image URL until it is available, then show it
                                validatingURL = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Polling stops once the activity is destroyed.
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        // The HEAD request runs on a new thread because Android
                                        // does not allow network calls on the main thread.
                                        new Thread((new Runnable() {
                                            @Override
                                            public void run() {
                                                HttpURLConnection con = null;
                                                try {
                                                    con = (HttpURLConnection) new URL(img_url).openConnection();
                                                    // HEAD returns only the status and no image body.
                                                    con.setRequestMethod("HEAD");
                                                    // Any status of 400 or above, such as 403 or 404,
                                                    // schedules another check 1000 ms later. Polling
                                                    // continues until a lower status arrives or the
                                                    // activity is destroyed.
                                                    if(con.getResponseCode() >= 400) {
                                                        mHandler.postDelayed(validatingURL, 1000);
                                                    } else {
                                                        // Picasso's into() has to be called on the main
                                                        // thread, so the load is posted back through the
                                                        // handler.
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Picasso.get().load(img_url).placeholder(R.drawable.ic_timelapse_white_48dp).into(_photo);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    // Connection or I/O failures are retried on the same
                                                    // 1000 ms schedule.
                                                    mHandler.postDelayed(validatingURL, 1000);
                                                } finally {
                                                    if (con != null) {
                                                        con.disconnect();
                                                    }
                                                }
                                            }
                                        })).start();
                                    }
                                };
                                // The first check is posted at once, with no delay.
                                mHandler.post(validatingURL);

                            } else {
                                // Shows the server's error text.
                                ShowMessage.danger(jsondata.get("error"), findViewById(android.R.id.content));
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object is reported the same way as a
                            // connection error.
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));

                    }
                }
        ) {
            // Volley calls this when it encodes the form body. The image is therefore read and
            // encoded at send time, and a path that no longer exists fails only then.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();

                File file = new File(path);
                Uri fileUri = Uri.fromFile(file);

                data.put("token", usuario.getAuthToken());
                data.put("image", Utils.getStringImage(fileUri));
                data.put("filename", file.getName());
                data.put("content-type", Utils.getContentType(file));
                data.put("type", "photo");

                return data;
            }
        };

        // Zero retries means an upload that fails or times out is not sent a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        // ------------------------
        // Enviar datos al servidor
        // ------------------------
        requestQueue.add(stringRequest);
    }

    /**
     * Checks the trimmed field values without writing them into the shared dealer. They are
     * copied to currentRepartidor only after the server confirms the save.
     */
    public boolean validate() {

        // Trimming makes whitespace-only input count as empty, so "  " fails the required check.
        String code = _codeText.getText().toString().trim();
        String placa = _placa_txt.getText().toString().trim();

        boolean valid = true;
        // Earlier errors are cleared first, so a field the user has fixed loses its message.
        _codeText.setError(null);
        _placa_txt.setError(null);

        // Both fields are checked without returning early, so both can show an error at once.
        if (code.isEmpty()) {
            _codeText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (placa.isEmpty()) {
            _placa_txt.setError(getString(R.string.error_field_required));
            valid = false;
        }

        return valid;
    }

    public void updateRepartidor() {
        // The button is kept enabled when validation fails, so the user can correct the fields and
        // try again.
        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }
        // The button stays disabled while the request is in flight so a second tap cannot send a
        // duplicate save; both listeners enable it again.
        _update_btn.setEnabled(false);
        // The values are captured once, so the request and the later write to the dealer use the
        // same text even if the user keeps typing.
        final String newCode = _codeText.getText().toString().trim();
        final String newPlaca = _placa_txt.getText().toString().trim();

        showProgress(getResources().getString(R.string.saving));

        // --------------------------------------------
        // Implementar volley
        // --------------------------------------------
        String url = host + "repartidores/update";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);

        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The button is enabled again before parsing so it is usable on every
                        // response branch.
                        _update_btn.setEnabled(true);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            Iterator iter = jsonObject.keys();
                            Map<String, String> jsondata = new HashMap<>();

                            while (iter.hasNext()) {
                                String key;
                                key = (String)iter.next();
                                jsondata.put(key, jsonObject.getString(key));
                            }

                            // On success the shared dealer is republished and the list and detail
                            // screens, where still open, are refreshed; a destroyed one reloads when
                            // it is recreated.
                            if ("OK".equals(jsondata.get("status"))) {
                                _repartidor.setCode(newCode);
                                _repartidor.setPlaca(newPlaca);
                                unomas.currentRepartidor = _repartidor;
                                if (unomas.dealersFragment != null) unomas.dealersFragment.reload();
                                if (unomas.viewRepartidorActivity != null) {
                                    unomas.viewRepartidorActivity.fillList();
                                }
                                // The screen closes only on success; on failure it stays open with
                                // the user's input for another attempt.
                                finish();
                            } else {
                                // Shows the server's error message as a short toast.
                                Toast.makeText(getApplicationContext(), jsondata.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();

                data.put("token", usuario.getAuthToken());
                // photo is either the filename stored by a finished uploadPhoto or the dealer's
                // previous value.
                data.put("biz_id", unomas.myBiz.getId());
                data.put("repartidor_id", _repartidor.getId());
                data.put("user_id", _repartidor.getUser().getId());
                data.put("photo", _repartidor.getPhoto());
                data.put("code", newCode);
                data.put("placa", newPlaca);

                // The logged copy drops the token so it does not appear in the log, while the sent
                // map keeps it.
                Map<String, String> logData = new HashMap<>(data);
                logData.remove("token");
                Log.e("PARAMS", logData.toString());

                return data;
            }
        };

        // As with the upload, a failed save is not retried automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        // ------------------------
        // Enviar datos al servidor
        // ------------------------
        requestQueue.add(stringRequest);
    }
}

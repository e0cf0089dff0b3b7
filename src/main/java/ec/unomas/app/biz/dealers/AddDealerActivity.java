/*
 * Lets the logged-in user register as a dealer for the current business by uploading a photo and
 * filling in a code and a plate field. A photo picked from the camera or gallery goes to
 * uploadPhoto, which posts it to the uploads endpoint. On success that method stores the returned
 * filename in _repartidor, then polls the image URL until it answers before showing it. The save
 * button runs saveRepartidor, which calls validate to copy the two text fields into _repartidor
 * and then posts the record with the photo filename and ids. Both requests send the auth token
 * that onCreate reads from the session.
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

public class AddDealerActivity extends AppCompatActivity {
    private UNOMAS unomas;
    private FragmentManager fm;
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Base URL for stored images; "/avatars/" or "/photos/" plus a filename is appended to it.
     */
    private String s3;
    private User usuario = new User();
    /**
     * Dealer record filled in step by step: the user in onCreate, the photo by a successful
     * upload, and code and placa by validate. saveRepartidor's getParams reads it.
     */
    private Repartidor _repartidor;
    private android.os.Handler mHandler;
    /**
     * Held in a field so the polling runnable can re-post itself through mHandler after a failed
     * check.
     */
    private Runnable validatingURL;
    SessionManager session;
    @BindView(R.id.photo)
    CircularImageView _photo;
    @BindView(R.id.fullname)
    TextView _fullname;
    @BindView(R.id.profession)
    TextView _profession;
    @BindView(R.id.code_txt)
    EditText _codeText;
    @BindView(R.id.placa_txt)
    EditText _placa_txt;
    @BindView(R.id.save_btn)
    Button _save_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dealer);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        // Only auth_token is taken from the session details; usuario carries it into the token
        // parameter of both requests.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mHandler = new Handler();
        _repartidor = new Repartidor();
        // The female avatar is the default unless gender is exactly "m", and it is drawn only when
        // the profile has no avatar filename.
        int avatar = R.mipmap.avatar_female;
        if (unomas.currentUser.getProfile().getGender().equals("m")) avatar = R.mipmap.avatar_male;
        if (unomas.currentUser.getProfile().getAvatar() == null || unomas.currentUser.getProfile().getAvatar().equals("")) {
            Picasso.get().load(avatar).placeholder(R.drawable.ic_timelapse_white_48dp).into(_photo);
        } else {
            Picasso.get().load(s3 + "/avatars/" + unomas.currentUser.getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_image_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_photo);
        }
        // The dealer is always the logged-in user, whose id is later sent as user_id.
        _repartidor.setUser(unomas.currentUser);
        _fullname.setText(unomas.currentUser.getFirstName()+" "+unomas.currentUser.getLastName());
        _profession.setText(unomas.currentUser.getProfile().getProfession().getName());
        _save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRepartidor();
            }
        });
        // Keeps the keyboard closed when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.photo)
    public void showAddFotoDialog() {
        // Both buttons dismiss this dialog before starting their picker, and both pickers hand the
        // chosen image to uploadPhoto.
        final MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.add_picture_from)).customView(R.layout.dialog_add_foto, false).negativeText(getResources().getString(R.string.cancel)).build();
        ImageButton camera = dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 1 = pick from camera
                PickerBuilder cameraPicker = new PickerBuilder(AddDealerActivity.this, PickerBuilder.SELECT_FROM_CAMERA).setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri) {
                        uploadPhoto(imageUri);
                    }
                }).setImageName("photo").setImageFolderName("unomas").setCropScreenColor(Color.BLUE);
                cameraPicker.start();
            }
        });
        ImageButton gallery = dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 0 = pick from gallery
                PickerBuilder galleryPicker = new PickerBuilder(AddDealerActivity.this, PickerBuilder.SELECT_FROM_GALLERY).setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri) {
                        uploadPhoto(imageUri);
                    }
                }).setImageName("photo").setImageFolderName("unomas").setCropScreenColor(Color.BLUE);
                galleryPicker.start();
            }
        });
        dialog.show();
    }

    public void showProgress(String message) {
        // A NullPointerException while building or showing the dialog is ignored, so the caller
        // goes on without a visible dialog.
        try {
            // Each call replaces progressDialog, so the dismiss calls in the callbacks act on the
            // most recent dialog.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {

        }
    }

    public void uploadPhoto(final Uri imageUri) {
        // The path is resolved now, but the file itself is read later in getParams, when Volley
        // builds the request body.
        final String filePath = FilePath.getPath(this, imageUri);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String fileurl = host + "uploads/image";
        Log.e("URL", fileurl);
        StringRequest putRequest = new StringRequest(Request.Method.POST, fileurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Every top-level value is turned into a string with getString, so the status
                    // check compares plain text.
                    final Iterator<?> keys = jsonObj.keys();
                    final Map<String, String> mapResponse = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jsonObj.getString(key);
                        mapResponse.put(key, value);
                    }
                    // A response without "status" is handled as an error.
                    if ("OK".equals(mapResponse.get("status"))) {
                        String filename = mapResponse.get("filename");
                        _repartidor.setPhoto(filename);
                        // A spinner is shown in place of the photo while the uploaded image is
                        // polled.
                        Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(_photo);
                        final String img_url = s3 + "/photos/" + filename;
                        // Poll the uploaded image until it is available, then show it
                        validatingURL = new Runnable() {
                            public void run() {
                                // A closed screen stops the polling.
                                if (isDestroyed()) return;
                                // The HEAD check runs on a new thread because Android forbids
                                // network calls on the main thread. mHandler was created in
                                // onCreate, so its posts run on the main thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            URL url = new URL(img_url);
                                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                            connection.setRequestMethod("HEAD");
                                            // A code of 400 or more, such as 404 while the file is
                                            // not yet available, schedules another check 1000 ms
                                            // later. Any lower code loads the image. Only
                                            // isDestroyed ends the retries.
                                            if (connection.getResponseCode() >= 400) {
                                                mHandler.postDelayed(validatingURL, 1000);
                                            } else {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Picasso.get().load(img_url).placeholder(R.drawable.ic_timelapse_white_48dp).into(_photo);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            mHandler.postDelayed(validatingURL, 1000);
                                        }
                                    }
                                }).start();
                            }
                        };
                        mHandler.post(validatingURL);
                    } else {
                        // Shows the server's "error" value, which is null when the response has no
                        // such key.
                        ShowMessage.danger(mapResponse.get("error"), findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File imageFile = new File(filePath);
                Uri image = Uri.fromFile(imageFile);
                // The token, the encoded image, the file name and its content type go in as form
                // fields, with type fixed to "photo".
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(image));
                params.put("filename", imageFile.getName());
                params.put("content-type", Utils.getContentType(imageFile));
                params.put("type", "photo");
                return params;
            }
        };
        // Zero retries, so Volley does not resend a failed upload; the user has to pick the photo
        // again.
        putRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(putRequest);
    }

    public boolean validate() {
        boolean valid = true;
        // Trimmed values are stored even when validation fails; for example, "  " becomes "" and
        // is flagged as required.
        _repartidor.setCode(_codeText.getText().toString().trim());
        _repartidor.setPlaca(_placa_txt.getText().toString().trim());
        // Clearing both errors first means a field the user has since filled in loses its old
        // message.
        _codeText.setError(null);
        _placa_txt.setError(null);
        // Both fields are checked without returning early, so both can show an error at the same
        // time.
        if (_repartidor.getCode().isEmpty()) {
            _codeText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (_repartidor.getPlaca().isEmpty()) {
            _placa_txt.setError(getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }

    public void saveRepartidor() {
        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        }
        // Disabled to block a second submit while the request is in flight; each callback enables
        // it again.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.saving));
        String txt_url = host + "repartidores/store";
        Log.e("URL", txt_url);
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, txt_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    Iterator<?> keys = json.keys();
                    Map<String, String> xmap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = json.getString(key);
                        xmap.put(key, value);
                    }
                    if ("OK".equals(xmap.get("status"))) {
                        // Refreshes the list screen, if still open, before closing so the new
                        // dealer shows up.
                        if (unomas.dealersFragment != null) unomas.dealersFragment.reload();
                        // On success the screen closes; otherwise it stays open with the button
                        // enabled so the user can retry.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), xmap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                _save_btn.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The business id comes from the application-wide myBiz, so it must be set before
                // this screen saves.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("user_id", _repartidor.getUser().getId());
                // Sends whatever filename a successful upload stored; without an upload, it sends
                // whatever the new Repartidor holds.
                params.put("photo", _repartidor.getPhoto());
                params.put("code", _repartidor.getCode());
                params.put("placa", _repartidor.getPlaca());
                // The token is removed only from this copy before logging; the returned params
                // still include it.
                Map<String, String> loggable = new HashMap<>(params);
                loggable.remove("token");
                Log.e("PARAMS",loggable.toString());
                return params;
            }
        };
        // With zero retries, a failed save shows the connection error and is not resent
        // automatically.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(postRequest);
    }
}

/*
 * Lets a business user create a post from a photo, a title and a description. onCreate reads the
 * API base URL and the session's auth token, then wires the photo button to a camera-or-gallery
 * dialog and the save button to saveEvent. The picked image's path is kept in _filePath. Saving
 * validates the form, uploads that file to the uploads endpoint, and only when that reply has
 * status OK calls save with the returned filename to create the post. The save button stays
 * disabled from the upload until a failure or the final reply, and a successful save refreshes the
 * shared posts list and closes the screen.
 */
package ec.unomas.app.biz.posts;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPostActivity extends AppCompatActivity {
    /**
     * Used only in onCreate, to copy the stored user id and token into usuario.
     */
    SessionManager session;
    /**
     * Reassigned by each showProgress call, and the callbacks dismiss whichever dialog is current.
     * The upload's dialog is therefore dismissed before save opens its own.
     */
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Only the id and auth token are filled, from the session; the requests send only the token.
     */
    private User usuario = new User();
    //S3 Host
    private String s3;
    /**
     * Application object shared across screens; it supplies the current business and the posts
     * list to refresh after saving.
     */
    private UNOMAS unomas;

    private FragmentManager fm;

    @BindView(R.id.picture)
    ImageView _picture;

    @BindView(R.id.add_photo_btn)
    Button _add_photo_btn;

    @BindView(R.id.title)
    EditText _titleText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;

    @BindView(R.id.save_btn)
    Button _save_btn;
    /**
     * Path of the picked image, empty while none is picked. validate treats empty as a missing
     * photo, and the upload reads it when Volley builds the request body.
     */
    private String _filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);
        ButterKnife.bind(this);

        this.unomas = (UNOMAS) this.getApplication();
        // Endpoint paths are appended directly (base + "uploads/image"), so this string resource
        // is expected to end with a slash.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());

        // Copies the stored session values; a key that is absent yields null, and that null is
        // what usuario then holds.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        _add_photo_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPhotoBox();
                    }
                });
        _save_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveEvent();
                    }
                });
        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen without saving; every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog from dialog_add_foto with camera and gallery buttons. Each button dismisses
     * the dialog and starts a PickerBuilder whose callback passes the chosen image's Uri to
     * photoSelected. Cancel only closes the dialog, so an earlier pick stays in place.
     */
    public void showAddPhotoBox() {
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton selfie = (ImageButton) md.getCustomView().findViewById(R.id.camera);
        selfie.setOnClickListener(v -> {
            md.dismiss();
            // 1 = camera
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(uri -> {
                        photoSelected(uri);
                    })
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton gallery = (ImageButton) md.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            md.dismiss();
            // 0 = gallery
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(uri -> {
                        photoSelected(uri);
                    })
                    .setImageName("event")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        md.show();
    }

    /**
     * Turns the picked Uri into a file path for the later upload, shows the file name on the photo
     * button and previews the image straight from the Uri. Picasso shows a timelapse icon while
     * loading and a fallback image on error, and RGB_565 uses half the memory per pixel of
     * ARGB_8888.
     */
    public void photoSelected(Uri uri) {
        _filePath = FilePath.getPath(this, uri);
        File archivo = new File(_filePath);
        _add_photo_btn.setText(archivo.getName());
        Picasso.get()
                .load(uri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);
    }

    /**
     * Checks every field instead of stopping at the first problem, so all missing inputs are
     * flagged in one pass. A missing photo shows a message, while empty text fields get inline
     * errors. Text that is only whitespace counts as empty because of trim.
     */
    public boolean validate() {
        boolean valid = true;
        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        // Clears errors left over from an earlier attempt before checking again.
        _titleText.setError(null);
        _descriptionText.setError(null);

        if (_filePath.equals("")) {
            valid = false;
            ShowMessage.danger(getResources().getString(R.string.photo_required), findViewById(android.R.id.content));
        }

        if (title.isEmpty()) {
            _titleText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }

    /**
     * Shows a modal spinner that back presses and outside taps cannot close; only the request
     * callbacks dismiss it.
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
     * First of two requests: it posts the image with the user's token and, on status OK, hands the
     * server-side filename to save. Every failure path dismisses the dialog and re-enables the
     * button so the user can try again.
     */
    public void uploadPhoto() {
        // Disables the button so the user cannot tap save again while the upload runs.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String URL = host + "uploads/image";
        Log.e("URL", URL);

        // Volley delivers these callbacks on the main thread, which is why they update views
        // directly.
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        progressDialog.dismiss();
                        try {
                            // A reply that is not valid JSON goes to the catch below and is
                            // reported as a connection error.
                            JSONObject jsonRootObject = new JSONObject(ServerResponse);
                            Iterator<String> iterator = jsonRootObject.keys();
                            // Every top-level value is read as a string. A response without
                            // "status" is handled as a failure.
                            Map<String, String> response = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                response.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(response.get("status"))) {
                                save(response.get("filename"));
                            } else {
                                // Shows the server's error text; if the reply has no "error" key,
                                // the value passed here is null.
                                ShowMessage.danger(response.get("error"), findViewById(android.R.id.content));
                                _save_btn.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            _save_btn.setEnabled(true);
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                }) {
            // Volley calls getParams when it builds the form body, so _filePath is read at send
            // time and not when uploadPhoto ran.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File file = new File(_filePath);
                Uri uri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                // The image content comes from Utils.getStringImage, given a file Uri built from
                // the stored path; the file name and content type are sent alongside it.
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");
                return params;
            }
        };
        // Zero retries and a zero backoff multiplier mean Volley sends the upload once and passes
        // any failure straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        requestQueue.add(request);
    }

    /**
     * Entry point for the save button. Invalid input stops here with its errors shown; otherwise
     * the upload starts and save follows on success.
     */
    public void saveEvent() {
        if (!validate()) {
            return;
        } else {
            uploadPhoto();
        }
    }

    /**
     * Second request: creates the post from the uploaded filename, the current business id and the
     * form text. It re-enables the button on any reply, but only status OK closes the screen.
     * After a failure the form stays open, and another tap runs the upload again through
     * saveEvent.
     */
    public void save(final String photo) {
        showProgress(getResources().getString(R.string.saving));
        // The title is sent upper-cased in the device's default locale, for example "  promo de
        // hoy " becomes "PROMO DE HOY"; the description is only trimmed.
        final String title = _titleText.getText().toString().trim().toUpperCase();
        final String description = _descriptionText.getText().toString().trim();
        // Title and description are captured above as final locals, so edits made while the
        // request is pending are not sent.
        String URL = host + "business/posts/add";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        progressDialog.dismiss();
                        _save_btn.setEnabled(true);
                        try {
                            JSONObject jsonRootObject = new JSONObject(ServerResponse);
                            Iterator<String> iterator = jsonRootObject.keys();
                            Map<String, String> response = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                response.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(response.get("status"))) {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                                // Refreshes the list held by the application object, if it is
                                // open, before closing, so the new post appears.
                                if (unomas.postsFragment != null) unomas.postsFragment.reload();
                                finish();
                            } else {
                                // The server's error text is shown as is, and the screen stays
                                // open.
                                Toast.makeText(getApplicationContext(), response.get("error"), Toast.LENGTH_SHORT).show();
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
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Reads myBiz on the application object at send time, so it must already be set
                // there.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("photo", photo);
                params.put("title", title);
                params.put("description", description);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        requestQueue.add(request);
    }
}

/*
 * Edits an existing post whose id, photo name, title and description arrive as intent extras.
 * onCreate fills the form from them, loads the current photo from the S3 host, and wires the photo
 * button to the camera-or-gallery picker and the update button to updateEvent. The photo is
 * optional here. When a new image was picked, it is uploaded first and the returned filename
 * replaces the post's photo before update runs; otherwise update sends the existing photo name. A
 * successful update refreshes the shared posts list and closes the screen.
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
import ec.unomas.app.models.Post;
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

public class EditPostActivity extends AppCompatActivity {
    SessionManager session;
    /**
     * Replaced by each showProgress call; the callbacks always dismiss the most recent dialog.
     */
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Holds only the id and auth token from the session; the requests send just the token.
     */
    private User usuario = new User();
    //S3 Host
    private String s3;
    /**
     * Shared application object that supplies the current business and the posts list to reload.
     */
    private UNOMAS unomas;

    /**
     * Built from the intent extras in onCreate. A successful upload overwrites its photo, and
     * update sends whatever photo it holds at that moment.
     */
    private Post currentPost;

    private FragmentManager fm;

    @BindView(R.id.picture)
    ImageView _picture;

    @BindView(R.id.add_photo_btn)
    Button _add_photo_btn;

    @BindView(R.id.title)
    EditText _titleText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;

    @BindView(R.id.update_btn)
    Button _update_btn;

    /**
     * Empty until a new image is picked; updateEvent uses this to decide whether an upload must
     * come first.
     */
    private String _filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);
        ButterKnife.bind(this);

        this.unomas = (UNOMAS) this.getApplication();
        // Endpoints are appended without a separator, so this base URL is expected to end with a
        // slash.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();
        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // getStringExtra returns null for any extra the caller did not supply, so each missing
        // value stays null in currentPost.
        currentPost = new Post();
        currentPost.setId(getIntent().getStringExtra("post_id"));
        currentPost.setPhoto(getIntent().getStringExtra("photo"));
        currentPost.setTitle(getIntent().getStringExtra("title"));
        currentPost.setDescription(getIntent().getStringExtra("description"));
        // Existing photos are addressed as the S3 host plus "/photos/" plus the stored name. For
        // example, a name p1.jpg is loaded from the S3 host followed by /photos/p1.jpg.
        Picasso.get().load(s3 + "/photos/" + currentPost.getPhoto())
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);
        // Prefills the form so unchanged text goes back as it was, apart from trimming and
        // upper-casing the title.
        _titleText.setText(currentPost.getTitle());
        _descriptionText.setText(currentPost.getDescription());

        _add_photo_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPhotoBox();
                    }
                });
        _update_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateEvent();
                    }
                });
        // Keeps the soft keyboard closed on entry even though the fields are prefilled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without sending anything; other items use the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers camera or gallery in a dialog. Both choices dismiss it and start a PickerBuilder
     * whose callback leads to photoSelected, while cancel keeps any earlier pick.
     */
    public void showAddPhotoBox() {
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton selfie = (ImageButton) md.getCustomView().findViewById(R.id.camera);
        selfie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                md.dismiss();
                // 1 = camera
                new PickerBuilder(EditPostActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                photoSelected(imageUri);
                            }
                        })
                        .setImageName("event")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });

        ImageButton gallery = (ImageButton) md.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                md.dismiss();
                // 0 = gallery
                new PickerBuilder(EditPostActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                            @Override
                            public void onImageReceived(Uri imageUri) {
                                photoSelected(imageUri);
                            }
                        })
                        .setImageName("event")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE)
                        .start();
            }
        });
        md.show();
    }

    /**
     * Only this method sets _filePath, so picking an image is what switches updateEvent to the
     * upload path. The preview replaces the S3 image right away, but the stored post changes only
     * after a successful update.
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
     * Unlike the add screen, there is no photo check, because an edit may keep its existing
     * picture. Both text fields are checked so each one shows its own error. Whitespace-only text
     * fails because of trim.
     */
    public boolean validate() {
        boolean valid = true;
        String title = _titleText.getText().toString().trim();
        String description = _descriptionText.getText().toString().trim();

        // Clears errors from a previous attempt so only current problems show.
        _titleText.setError(null);
        _descriptionText.setError(null);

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
     * Modal spinner that the user cannot dismiss; only the request callbacks close it.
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
     * Sends the newly picked file with the user's token. On status OK it stores the returned
     * filename in currentPost and chains into update, which then sends that name. Every failure
     * dismisses the dialog and re-enables the update button.
     */
    public void uploadPhoto() {
        // This disables the button so a second tap cannot start another upload.
        _update_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String URL = host + "uploads/image";
        Log.e("URL", URL);

        // These listeners run on the main thread, so they change views directly.
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        progressDialog.dismiss();
                        try {
                            // Invalid JSON goes to the catch below and is shown as a connection
                            // error.
                            JSONObject jsonRootObject = new JSONObject(ServerResponse);
                            Iterator<String> iterator = jsonRootObject.keys();
                            // A reply without "status" is handled as a failure.
                            Map<String, String> response = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                response.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(response.get("status"))) {
                                currentPost.setPhoto(response.get("filename"));
                                update();
                            } else {
                                // Passes the server's "error" value, which is null if the reply
                                // has none.
                                ShowMessage.danger(response.get("error"), findViewById(android.R.id.content));
                                _update_btn.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            _update_btn.setEnabled(true);
                            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                }) {
            // Evaluated when Volley builds the body, so it reads _filePath as it is at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File file = new File(_filePath);
                Uri uri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");
                return params;
            }
        };
        // No retries and no backoff: the upload is attempted once, and any failure goes to the
        // error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        requestQueue.add(request);
    }

    /**
     * Entry point for the update button. On the direct path the button is disabled here, because
     * uploadPhoto, which otherwise disables it, is skipped. _filePath keeps its value after an
     * upload, so each later attempt in this screen uploads the picked file again before updating.
     */
    public void updateEvent() {
        if (!validate()) {
            return;
        } else {
            if (!_filePath.equals("")) {
                uploadPhoto();
            } else {
                _update_btn.setEnabled(false);
                update();
            }
        }
    }

    /**
     * Sends the token, business id, post id, current photo name and form text. Any reply
     * re-enables the button, but only status OK closes the screen; otherwise the form stays open
     * for another try.
     */
    public void update() {
        showProgress(getResources().getString(R.string.saving));
        // The title is upper-cased in the default locale, for example " nueva oferta " becomes
        // "NUEVA OFERTA"; the description is only trimmed.
        final String title = _titleText.getText().toString().trim().toUpperCase();
        final String description = _descriptionText.getText().toString().trim();
        // The text was captured above as final locals, so typing during the request does not
        // change what is sent.
        String URL = host + "business/posts/update";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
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
                                // Refreshes the posts list on the application object, if it is
                                // open, before closing.
                                if (unomas.postsFragment != null) unomas.postsFragment.reload();
                                finish();
                            } else {
                                // Shows the server's error message and leaves the form open for
                                // another try.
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
                        _update_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Read at send time from the application object, so a current business must
                // already be set there.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("post_id", currentPost.getId());
                // Either the photo name from the intent extras or, after an upload, the filename
                // the server returned.
                params.put("photo", currentPost.getPhoto());
                params.put("title", title);
                params.put("description", description);
                return params;
            }
        };
        // Sent once with no retries, matching the upload request.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        requestQueue.add(request);
    }
}

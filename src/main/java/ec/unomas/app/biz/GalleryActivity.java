/*
 * Adds a picture to the current business's gallery. A menu item opens a dialog offering camera or
 * gallery. `PickerBuilder` returns the chosen image's `Uri`, and `uploadPhoto` sends it to `host +
 * "uploads/image"` behind a progress dialog that cannot be cancelled. An OK reply asks the gallery
 * fragment held in the application object to reload. Each upload request is tagged with this
 * activity, and `onDestroy` cancels anything still queued under that tag.
 */
package ec.unomas.app.biz;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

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

public class GalleryActivity extends AppCompatActivity {

    private FragmentManager fm;
    /**
     * Replaced on every `showProgress` call; the response and error handlers dismiss whichever
     * instance is current.
     */
    private ProgressDialog progressDialog;
    private String host, s3;

    private UNOMAS unomas;
    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        ButterKnife.bind(this);

        // SessionManager
        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected void onDestroy() {
        // Cancels every request tagged with this activity (see `setTag` in `uploadPhoto`). Volley
        // then delivers no callbacks, so the handlers never touch a destroyed activity or its
        // dialog.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        // After opening the dialog the call still falls through to `super`, so that call's result
        // is returned.
        if(id == R.id.action_photo){
            showPhotoDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both buttons dismiss the dialog and then start a `PickerBuilder` with the same name, folder
     * and crop colour, differing only in the image source. Both deliver the result to
     * `uploadPhoto`.
     */
    public void showPhotoDialog(){
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        View view = dialog.getCustomView();
        ImageButton camera = (ImageButton) view.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 1 = take the picture with the camera
                PickerBuilder pickerBuilderCamera = new PickerBuilder(GalleryActivity.this, PickerBuilder.SELECT_FROM_CAMERA);
                pickerBuilderCamera.setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri) {
                        uploadPhoto(imageUri);
                    }
                });
                // Settings passed to the picker; the name and folder are the same for the camera
                // and the gallery paths.
                pickerBuilderCamera.setImageName("gallery");
                pickerBuilderCamera.setImageFolderName("unomas");
                pickerBuilderCamera.setCropScreenColor(Color.BLUE);
                pickerBuilderCamera.start();
            }
        });
        ImageButton gallery = (ImageButton) view.findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 0 = pick the picture from the gallery
                PickerBuilder pickerBuilderGallery = new PickerBuilder(GalleryActivity.this, PickerBuilder.SELECT_FROM_GALLERY);
                pickerBuilderGallery.setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {
                    @Override
                    public void onImageReceived(Uri imageUri) {
                        uploadPhoto(imageUri);
                    }
                });
                pickerBuilderGallery.setImageName("gallery");
                pickerBuilderGallery.setImageFolderName("unomas");
                pickerBuilderGallery.setCropScreenColor(Color.BLUE);
                pickerBuilderGallery.start();
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable by the back key or an outside touch, so only the upload's response or error
     * handler can close it. The transparent window background leaves just the dialog's own styled
     * content visible.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void uploadPhoto(Uri imageUri){
        // Resolved before the request is queued; `getParams` later builds its `File` from this
        // path.
        final String filePath = FilePath.getPath(GalleryActivity.this, imageUri);
        this.showProgress(getResources().getString(R.string.uploading));
        String url = host+"uploads/image";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first so the dialog closes on every outcome, including a reply that
                // fails to parse.
                progressDialog.dismiss();
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    Iterator<String> iterator = jsonRootObject.keys();
                    Map<String,String> m = new HashMap<String, String>();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        m.put(key, jsonRootObject.getString(key));
                    }
                    if("OK".equals(m.get("status"))){
                        // Uses the application context for the toast.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.completed), Toast.LENGTH_SHORT).show();
                        // On success the gallery list is reloaded through the fragment kept in the
                        // application object, if it is still open.
                        if (unomas.galleryFragment != null) unomas.galleryFragment.reload();
                    }else{
                        // Shows the server's `error` text in the activity's content view.
                        ShowMessage.danger(m.get("error"),findViewById(android.R.id.content));
                    }
                } catch (JSONException e) {
                    ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ShowMessage.danger(getResources().getString(R.string.error_conexion),findViewById(android.R.id.content));
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                // The sent `filename` is the last path segment, e.g. `/x/unomas/gallery.jpg` gives
                // `gallery.jpg`. The image data is produced by `Utils.getStringImage` from a file
                // `Uri`.
                File f = new File(filePath);
                Uri uri = Uri.fromFile(f);
                String file = f.getName();
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", file);
                params.put("biz_id", unomas.myBiz.getId());
                // Tells the shared upload endpoint to treat the image as a gallery picture for the
                // given `biz_id`.
                params.put("type", "biz_gallery");
                return params;
            }
        };
        // Timeout 0 and no retries: the upload is sent once, and unlike the followers list it does
        // not use the default timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        // The tag that `onDestroy` uses to cancel this request.
        stringRequest.setTag(this);
        HelperUtil.getRequestQueue(this).add(stringRequest);
    }

}

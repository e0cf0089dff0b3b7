/*
 * Shows the user's identity-verification photos (front, back and selfie) and uploads new ones.
 * onCreate copies the user id and auth token from the session into usuario, wires each button to
 * showAddPhotoBox with its field name, then calls loadVerification to fetch the current state.
 * Picking a photo runs showAddPhotoBox, then PickerBuilder, then photoSelected, which previews the
 * image and passes the file to uploadPhoto. The field string ("front", "back" or "selfie") travels
 * unchanged through that chain and is sent to the server. Both requests read the token from
 * usuario when Volley builds their parameters, so onCreate must set the token before either
 * request is sent.
 */
package ec.unomas.app.profiles;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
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

/*
  Clase encargada de la verificación de identidad del usuario (fotos frontal, posterior y selfie).
 */
public class UserVerificationActivity extends AppCompatActivity {

    private UNOMAS unomas;

    @BindView(R.id.front_photo_btn)
    Button _front_photo_btn;

    @BindView(R.id.back_photo_btn)
    Button _back_photo_btn;

    @BindView(R.id.selfie_photo_btn)
    Button _selfie_photo_btn;

    @BindView(R.id.identification_verified)
    ImageView _identification_verified;

    @BindView(R.id.front_img)
    ImageView _front_img;

    @BindView(R.id.back_img)
    ImageView _back_img;

    @BindView(R.id.selfie_img)
    ImageView _selfie_img;

    SessionManager session;

    /**
     * Filled in onCreate with the session's id and auth token, and only the token is read
     * afterwards, as the "token" parameter of both requests.
     */
    private User usuario = new User();

    /**
     * Each showProgress call replaces this dialog, and both callbacks of uploadPhoto dismiss
     * whichever dialog the latest call created.
     */
    private ProgressDialog progressDialog;

    /**
     * host is joined directly to paths such as "account/verification/load", so the api_url string
     * must end with a slash; s3 is followed by "/photos/" and a stored file name to form image
     * URLs.
     */
    private String host, s3;

    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_verification);

        // Binding looks the views up in the window's decor view, so it must come after
        // setContentView; otherwise the required views are missing and binding throws.
        ButterKnife.bind(this);
        
        unomas = (UNOMAS) getApplication();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();

        // Manejador de la sesión
        session = new SessionManager(getApplicationContext());

        // A key missing from the session makes get return null, leaving that field of usuario
        // null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Cada botón abre el selector de foto para su campo
        _front_photo_btn.setOnClickListener(view -> showAddPhotoBox("front"));

        _back_photo_btn.setOnClickListener(view -> showAddPhotoBox("back"));

        _selfie_photo_btn.setOnClickListener(view -> showAddPhotoBox("selfie"));

        // Oculta el teclado inmediatamente
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Runs after usuario has its token, because the request's getParams reads it when the
        // request is sent.
        loadVerification();
    }

    /*
     * Cuando preesiona el icono de regreso
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow in the action bar closes the screen; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the token and sets the status icon, buttons and images from the reply. For a reply
     * {"status":"OK","verification":{"estado":"VERIFICADO","front":"a.jpg","back":"","selfie":"s.jpg","identification_verified":"1"}},
     * the front and selfie buttons are disabled and back stays enabled. The images
     * s3+"/photos/a.jpg" and s3+"/photos/s.jpg" are loaded, and the check icon is shown. A reply
     * whose status is not "OK" changes nothing on screen.
     */
    private void loadVerification(){
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = this.host+"account/verification/load";

        Log.e("URL", url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {

            try {
                // getString turns every value into text, so the nested "verification" object is
                // kept as its JSON string and parsed a second time below.
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> iter = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                while(iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jsonObject.getString(key));
                }

                // A response without a "status" key is handled as a failure.
                if ("OK".equals(map.get("status"))) {
                    // iter and map are reused for the inner object, so from here on map holds the
                    // verification fields, not the outer reply.
                    JSONObject account= new JSONObject(map.get("verification"));
                    iter = account.keys();
                    map = new HashMap<>();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, account.getString(key));
                    }

                    // "PENDIENTE" shows the hourglass. "VERIFICADO" locks each button whose photo
                    // name is non-empty. Any other state leaves all buttons enabled.
                    if(map.get("estado").equals("PENDIENTE")) {
                        _identification_verified.setImageDrawable(getResources().getDrawable(R.drawable.baseline_hourglass_full_white_24));
                    }else if(map.get("estado").equals("VERIFICADO")){
                        if(!map.get("front").equals("")){
                            _front_photo_btn.setEnabled(false);
                        }

                        if(!map.get("back").equals("")){
                            _back_photo_btn.setEnabled(false);
                        }

                        if(!map.get("selfie").equals("")){
                            _selfie_photo_btn.setEnabled(false);
                        }
                    }

                    // Existing photos are shown whatever the state, including while pending; an
                    // empty name leaves the view as it was.
                    if(!map.get("front").equals("")){
                        Picasso.get().load(s3+"/photos/"+map.get("front"))
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(_front_img);
                    }

                    if(!map.get("back").equals("")){
                        Picasso.get().load(s3+"/photos/"+map.get("back"))
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(_back_img);
                    }

                    if(!map.get("selfie").equals("")){
                        Picasso.get().load(s3+"/photos/"+map.get("selfie"))
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.placeholder)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(_selfie_img);
                    }

                    // This runs after the estado branch, so a reply with "PENDIENTE" and "1" ends
                    // with the check icon, not the hourglass.
                    if(map.get("identification_verified").equals("1")) {
                        _identification_verified.setImageDrawable(getResources().getDrawable(R.drawable.baseline_check_white_24));
                    }
                }
            } catch (JSONException e){
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        },
        error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content))) {

            // The token is the only form field this request sends.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // No retries, so the load is sent once; a failure goes straight to the error listener
        // above.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        queue.add(postRequest);
    }

    /**
     * Both dialog buttons dismiss the dialog, then start PickerBuilder with the same image name
     * "verification_"+field, folder and crop colour; only the source differs. The field is
     * captured in the callback, so the chosen image reaches the right slot. For example, the back
     * button's camera pick is named "verification_back".
     */
    public void showAddPhotoBox(String field){
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(view -> {
            dialog.dismiss();

            // 1: desde la cámara
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                .setOnImageReceivedListener(imageUri -> photoSelected(imageUri, field))
                .setImageName("verification_"+field)
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        ImageButton gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            dialog.dismiss();

            // 0: desde la galería
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                .setOnImageReceivedListener(imageUri -> photoSelected(imageUri, field))
                .setImageName("verification_"+field)
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
        });

        // The listeners are attached before show, so the first tap is already handled.
        dialog.show();
    }

    /**
     * The URI is turned into a file path for the upload and the button label, while the preview
     * loads the URI itself. A field other than the three known ones gets no preview or label but
     * is still uploaded.
     */
    public void photoSelected(Uri imageUri, String field) {
        String path = FilePath.getPath(this, imageUri);

        File file = new File(path);

        if(field.equals("front")){
            // The button shows the picked file's name in place of its label; e.g. a file at
            // ".../unomas/verification_front.jpg" shows "verification_front.jpg".
            _front_photo_btn.setText(file.getName());

            Picasso.get()
                    .load(imageUri)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_front_img);
        }else if(field.equals("back")){
            _back_photo_btn.setText(file.getName());

            Picasso.get()
                    .load(imageUri)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_back_img);
        }else if(field.equals("selfie")){
            _selfie_photo_btn.setText(file.getName());

            Picasso.get()
                    .load(imageUri)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_selfie_img);
        }

        // The upload starts at once after the preview, with no confirmation step.
        uploadPhoto(file, field);
    }

    /**
     * The dialog ignores back presses and taps outside, so only the upload's response or error
     * listener closes it.
     */
    public void showProgress(String mensaje) {
        progressDialog = new ProgressDialog(UserVerificationActivity.this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Shows the progress dialog before queueing, and each listener dismisses it before doing
     * anything else. On "OK", any of the three known fields switches the status icon to the
     * hourglass, marking the account as pending again, and a toast confirms the upload. Otherwise
     * the server's "error" text is shown.
     */
    public void uploadPhoto(final File file, String field) {
        showProgress(getResources().getString(R.string.uploading));

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = this.host+"uploads/verification";

        Log.e("URL", url);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();

            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> iter = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                while(iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jsonObject.getString(key));
                }

                if ("OK".equals(map.get("status"))) {
                    if (field.equals("front")) {
                        _identification_verified.setImageDrawable(getResources().getDrawable(R.drawable.baseline_hourglass_full_white_24));
                    }else if (field.equals("back")) {
                        _identification_verified.setImageDrawable(getResources().getDrawable(R.drawable.baseline_hourglass_full_white_24));
                    }else if (field.equals("selfie")) {
                        _identification_verified.setImageDrawable(getResources().getDrawable(R.drawable.baseline_hourglass_full_white_24));
                    }
                    // The toast appears for any field once the status is "OK", even one that set
                    // no icon above.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploaded), Toast.LENGTH_SHORT).show();
                } else {
                    ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                }
            }catch(JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            progressDialog.dismiss();

            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it writes the body, so the file is read and encoded
                // by getStringImage at that point, not when uploadPhoto is called. The server gets
                // the token, the encoded image, the file name, its content type and the field
                // name.
                Map<String, String> params = new HashMap<>();
                Uri file_uri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(file_uri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("field", field);

                return params;
            }
        };

        // No retries, so a timed-out upload is never sent twice; the user must pick the photo
        // again. The photo gets 30 s, as the 2.5 s default would cut off its upload; a stalled
        // upload still fails in the end instead of waiting forever.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));

        queue.add(postRequest);
    }
}

/*
 * Screen for filing a support ticket: the user picks a department through a dialog fragment,
 * writes a subject and a message, and may attach a photo from the camera or the gallery. Pressing
 * save runs validate. With no photo it posts the ticket at once through save; otherwise
 * uploadPhoto first posts the image and, on an OK status, passes the returned filename to save.
 * Both requests go through the Volley queue from HelperUtil, send the session's auth token, and
 * read a JSON reply whose status key must equal OK. The picked file path, the chosen department
 * and the progress dialog are fields shared across these steps.
 */
package ec.unomas.app.support;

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
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Department;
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

public class CreateTicketActivity extends AppCompatActivity{

    @BindView(R.id.department_btn) Button _department_btn;
    @BindView(R.id.attachment) ImageView _picture;
    @BindView(R.id.add_photo_btn) Button _add_photo_btn;
    @BindView(R.id.subject) EditText _subjectText;
    @BindView(R.id.message_txt) EditText _messageText;
    @BindView(R.id.save_btn) Button _save_btn;

    /**
     * Session store, read once in onCreate to fill usuario.
     */
    SessionManager session;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    
    /**
     * Both strings are read from resources in onCreate; request URLs are built by appending a path
     * to host.
     */
    private String host, s3;
    /**
     * Path of the picked photo. It stays empty until photoSelected runs, and saveTicket treats an
     * empty path as no photo.
     */
    private String _filePath = "";
    /**
     * Set by setDepartment; validate rejects null, so save is reached only with a department set.
     */
    private Department currentDepartment;
    private UNOMAS unomas;
    /**
     * Holds the session user's id and auth token; every request sends the token.
     */
    private User usuario = new User();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        ButterKnife.bind(this);
        // Application object whose ticketsFragment is reloaded after a ticket is saved.
        unomas = ((UNOMAS) getApplication());

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        // Session details are keyed by "_id" and "auth_token".
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Opens the department picker as a dialog, passing the calling screen's name and a
        // business id in its arguments.
        _department_btn.setOnClickListener(view -> {
            //se abre el modal de depart
            SupportDepartmentFragment dialogFrag = new SupportDepartmentFragment();
            Bundle args = new Bundle();
            args.putString("activity", "CreateTicketActivity");
            args.putString("biz_id", "2");
            dialogFrag.setArguments(args);

            dialogFrag.show(fm, "select_department");
        });
        _add_photo_btn.setOnClickListener(view -> showAddPhotoBox());
        _save_btn.setOnClickListener(view -> saveTicket());
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home button closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the department for validate and the ticket request, and shows its name on the button.
     */
    public void setDepartment(Department department) {
        currentDepartment = department;
        _department_btn.setText(department.getName());
    }

    /**
     * Builds a dialog from dialog_add_foto with camera and gallery buttons. Each button dismisses
     * the dialog first and then starts a picker whose result goes to photoSelected; the negative
     * button only closes the dialog.
     */
    public void showAddPhotoBox() {
        MaterialDialog builder = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        //se obtiene el objeto view de dialog_add_foto.xml
        View positiveAction = builder.getCustomView();
        ImageButton camera_button = (ImageButton) positiveAction.findViewById(R.id.camera);
        // The camera and gallery branches differ only in the picker source.
        camera_button.setOnClickListener(view -> {
            builder.dismiss();

            // 1: cámara
            PickerBuilder picker = new PickerBuilder(CreateTicketActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("support")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);

            picker.start();
        });

        ImageButton gallery_button = (ImageButton) positiveAction.findViewById(R.id.gallery);
        gallery_button.setOnClickListener(view -> {
            builder.dismiss();

            // 0: galería
            PickerBuilder picker = new PickerBuilder(CreateTicketActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri))
                    .setImageName("support")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE);

            picker.start();
        });

        builder.show();
    }

    /**
     * Resolves the picked Uri to a file path, shows the file name on the photo button and previews
     * the image.
     */
    public void photoSelected(Uri selectedImageUri) {

        // uploadPhoto's getParams reads this stored path again later, so a second pick replaces
        // the attachment.
        _filePath = FilePath.getPath(CreateTicketActivity.this, selectedImageUri);
        File file = new File(_filePath);
        String fileName = file.getName();
        _add_photo_btn.setText(fileName);

        // RGB_565 uses 2 bytes per pixel instead of 4; fit and centerCrop scale the preview to
        // fill the ImageView.
        Picasso.get().load(selectedImageUri)
                .placeholder(R.drawable.ic_timelapse_white_48dp)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into(_picture);
    }

    //region Subida de la imagen
    /* ******* Validacion ********* */

    public boolean validate() {
        // Every check runs even after one fails, so all errors show at once. For example, an empty
        // subject with no department marks the subject field, shows the department message and
        // returns false.
        boolean valid = true;
        String subject = _subjectText.getText().toString().trim();
        String message = _messageText.getText().toString().trim();

        // Old errors are cleared first, so a field fixed since the last try no longer shows one.
        _subjectText.setError(null);
        _messageText.setError(null);

        if (subject.isEmpty()) {
            _subjectText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (message.isEmpty()) {
            _messageText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (currentDepartment == null) {
            ShowMessage.info(getResources().getString(R.string.select_department), findViewById(android.R.id.content));
            valid = false;
        }
        return valid;
    }

    /**
     * Each call creates a new dialog and overwrites the field, so the response handlers dismiss
     * the latest one; back presses and outside taps do not close it.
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
     * Disables save and posts the image. On an OK status the button stays disabled because save
     * takes over; on an error status, a parse failure or a network error it is re-enabled.
     */
    public void uploadPhoto() {
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        String uploadURL = host + "uploads/image";
        Log.e("URL",uploadURL);
        // Response values are all flattened to strings; a body without a status key is handled as a
        // failure.
        StringRequest sr = new StringRequest(Request.Method.POST, uploadURL, response -> {
            // This dialog is dismissed before save shows its own.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> iter = jsonObject.keys();
                Map<String,String> json = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonObject.getString(key);

                    json.put(key, value);
                }

                // si la respuesta es correcta
                if ("OK".equals(json.get("status"))) {
                    // The filename returned by the server, not the local one, is sent as the
                    // ticket's photo.
                    save(json.get("filename"));
                } else {
                    ShowMessage.danger(json.get("error"), findViewById(android.R.id.content));
                    _save_btn.setEnabled(true);
                }
            } catch (JSONException e) {
                _save_btn.setEnabled(true);
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }
        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                File file = new File(_filePath);
                Uri selectedImageUri = Uri.fromFile(file);
                params.put("token", usuario.getAuthToken());
                // Utils.getStringImage turns the image into a string, which is sent as a form
                // field.
                params.put("image", Utils.getStringImage(selectedImageUri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "photo");
                return params;
            }
        };

        // With zero retries and a backoff multiplier of 0 the upload is attempted once; the
        // timeout given is 0.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);
        sr.setRetryPolicy(policy);
        requestQueue.add(sr);
    }

    //endregion

    private void saveTicket() {
        // Saves only after validate passes; a picked photo is uploaded first.
        if (!validate()) {
            return;
        } else {
            if (_filePath.equals("")) {
                // si no hay foto
                save("");
            } else {
                // si hay foto
                uploadPhoto();
            }
        }
    }

    /**
     * Posts the ticket with the given photo filename, which is empty when no photo was attached.
     */
    public void save(final String filename) {
        showProgress(getResources().getString(R.string.sending));
        // The subject is trimmed and upper-cased, so "  hola mundo " is sent as "HOLA MUNDO"; the
        // message keeps its case.
        final String subject = _subjectText.getText().toString().trim().toUpperCase();
        final String message = _messageText.getText().toString().trim();

        String url = host + "support/tickets/store";

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        // Solicitamos una respuesta de tipo String a la url indicada
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // Re-enabling on every reply also restores the button that uploadPhoto disabled.
            _save_btn.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(response);

                Iterator<String> iter = jsonObject.keys();
                Map<String,String> json = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonObject.getString(key);

                    json.put(key, value);
                }

                // si la respuesta es correcta
                if ("OK".equals(json.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                    // Refreshes the ticket list held on the application object when one exists,
                    // then closes the screen.
                    if(unomas.ticketsFragment != null){
                        unomas.ticketsFragment.reload();
                    }
                    finish();
                } else {
                    //si hay problemas
                    Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // currentDepartment is non-null here because saveTicket calls save only after
                // validate passes.
                params.put("department_id", currentDepartment.getId());
                params.put("photo", filename);
                params.put("subject", subject);
                params.put("message", message);
                // el token no se escribe en el log
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Same single-attempt policy as the upload.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);
        stringRequest.setRetryPolicy(policy);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}

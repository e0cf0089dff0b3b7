/*
 * Lets the user pick a business and attach two photos, one for "ruc" and one for "tax", then posts
 * them to the API's business verification endpoint. onCreate reads the auth token from the
 * session, binds the views and wires the buttons. The business button opens a BusinessesFragment
 * dialog, and each photo button opens a camera/gallery chooser whose image lands in photoSelected,
 * which keeps a File for that slot and shows a preview. send lets save run only once the business
 * and both files are set. save shows a blocking progress dialog and queues a Volley POST built
 * from those fields, closing the screen when the reply's status is OK.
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
import ec.unomas.app.dialogs.BusinessesFragment;
import ec.unomas.app.models.Business;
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

public class VerifyBusinessActivity extends AppCompatActivity {
    SessionManager session;
    /**
     * Stays null until setBusiness runs, and send refuses to save while it is null.
     */
    private Business business = null;
    /**
     * Only the auth token is filled in, from the session in onCreate, and it is sent as the
     * "token" parameter.
     */
    private User usuario = new User();

    @BindView(R.id.business) Button _business_btn;
    @BindView(R.id.ruc_add_photo_btn)  Button _ruc_add_photo_btn;
    @BindView(R.id.tax_add_photo_btn)  Button _tax_add_photo_btn;

    @BindView(R.id.ruc_picture) ImageView _ruc_picture;
    @BindView(R.id.tax_picture) ImageView _tax_picture;

    @BindView(R.id.send_button) Button _sendButton;
    private FragmentManager fm;

    private String host;
    /**
     * Set by photoSelected; getParams reads both files when the request body is built, so they
     * must still be set at that point.
     */
    private File ruc_file = null;
    private File tax_file = null;

    /**
     * Replaced on every showProgress call; both request callbacks dismiss whichever dialog is
     * current.
     */
    private ProgressDialog progressDialog;
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_business);
        unomas  = (UNOMAS) getApplication();
        // Registers this instance on the application object so code holding that object can reach
        // the activity; onDestroy clears it.
        unomas.verifyBusinessActivity = this;
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        fm = getSupportFragmentManager();
        host = getString(R.string.api_url);
        // Must run after setContentView and before the listeners below, because the @BindView
        // fields are null until binding.
        ButterKnife.bind(this);

        _business_btn.setOnClickListener(v -> {
            BusinessesFragment businesses = new BusinessesFragment();
            Bundle args = new Bundle();
            args.putString("activity", "VerifyBusinessActivity");
            businesses.setArguments(args);
            businesses.show(fm, "select_business");

        });

        _ruc_add_photo_btn.setOnClickListener(v -> {
            showAddPhotoBox("ruc");
        });

        _tax_add_photo_btn.setOnClickListener(v -> {
            showAddPhotoBox("tax");
        });


        _sendButton.setOnClickListener(v -> {
            send();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so an older instance being destroyed
        // does not unset a newer one that registered itself in its own onCreate.
        if (unomas.verifyBusinessActivity == this) {
            unomas.verifyBusinessActivity = null;
        }
        super.onDestroy();
    }

    /**
     * data must not be null, because its name is read right away for the button label.
     */
    public void setBusiness(Business data){
        business = data;
        _business_btn.setText(business.getName());
    }

    /**
     * which is captured by both picker callbacks and handed back to photoSelected, so the chosen
     * image goes into the matching slot.
     */
    public void showAddPhotoBox(String which)
    {
        MaterialDialog dialog = new MaterialDialog.Builder(this).
                title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        View customView = dialog.getCustomView();

        ImageButton camera = customView.findViewById(R.id.camera);

        camera.setOnClickListener(v -> {
            dialog.dismiss();
            // 1 = pick from camera
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri, which))
                    .setImageName("biz_verification_"+which)
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });

        ImageButton gallery = customView.findViewById(R.id.gallery);

        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            // 0 = pick from gallery
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> photoSelected(imageUri, which))
                    .setImageName("biz_verification_"+which)
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    public void photoSelected(Uri photo, String which)
    {
        // The File built from this path is what the upload later reads and names, while the
        // preview loads from the original Uri.
        String path = FilePath.getPath(this, photo);
        File file = new File(path);
        // Any other value of which is ignored and leaves both slots unchanged.
        if (which.equals("ruc")){
            _ruc_add_photo_btn.setText(file.getName());
            Picasso.get()
                    .load(photo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_ruc_picture);
            ruc_file = file;
        }else if (which.equals("tax")) {
            _tax_add_photo_btn.setText(file.getName());
            Picasso.get()
                    .load(photo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_tax_picture);
            tax_file = file;
        }
    }

    public void send()
    {
        // Checks run in the order business, RUC, tax, so only the first missing item is reported.
        if (business == null)
            ShowMessage.info(getResources().getString(R.string.select_business), findViewById(android.R.id.content));
        else if (ruc_file == null)
            ShowMessage.info(getResources().getString(R.string.ruc_needed), findViewById(android.R.id.content));
        else if (tax_file == null)
            ShowMessage.info(getResources().getString(R.string.tax_needed), findViewById(android.R.id.content));
        else save();
    }

    public void showProgress(String message)
    {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // With both cancel options off, back or an outside tap cannot close the dialog; only the
        // response or error callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void save()
    {
        showProgress(getResources().getString(R.string.saving));
        // A second tap while sending starts another independent upload.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        // host comes from the api_url string resource and must end with a slash for this path to
        // join correctly.
        String url = host + "support/business/verify";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        // Each top-level value is read with getString, so numbers and nested
                        // values become their string forms; a body that is not a JSON object goes
                        // to the catch branch.
                        JSONObject obj=new JSONObject(response);
                        Iterator<String> iterator = obj.keys();
                        Map<String,String> responseMap=new HashMap<>();
                        while(iterator.hasNext())
                        {
                            String key=iterator.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        // A response without status is handled as a failure.
                        if ("OK".equals(responseMap.get("status"))){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            finish();
                        }else{
                            // If the body carries no "error" key, the message passed here is null.
                            ShowMessage.danger(responseMap.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                volleyError -> {
                    // Network failures and HTTP error responses all end here with the same
                    // connection message.
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                Uri path = Uri.fromFile(ruc_file);
                Uri path2 = Uri.fromFile(tax_file);

                params.put("token", usuario.getAuthToken());
                params.put("biz_id", business.getId());
                params.put("ruc_image", Utils.getStringImage(path));
                params.put("ruc_filename", ruc_file.getName());
                params.put("tax_image", Utils.getStringImage(path2));
                params.put("tax_filename", tax_file.getName());

                return params;
            }
        };

        // no timeout and no retries for the image upload
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
         // Volley delivers the response and error callbacks on the main thread, so they can touch
         // the views and dialog directly.
         requestQueue.add(stringRequest);
    }
}

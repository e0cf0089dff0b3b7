/*
 * Fills the form from unomas.myBiz in onCreate, then waits for three kinds of input.
 * CooperativasFragment picks a cooperative and calls back setCooperativa. A logo picked from
 * camera or gallery is kept as a local path in logoPath. The update button runs save. save chains
 * at most two POSTs through the shared post helper, upload then update. Each POST is preceded by
 * showProgress, whose dialog post dismisses when the reply comes. unomas.myBiz changes only after
 * the update reply says OK, so a failed save leaves the stored business as it was.
 */
package ec.unomas.app.biz.taxistas;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.biz.CooperativasFragment;
import ec.unomas.app.models.Cooperativa;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Form that edits the taxi business in unomas.myBiz: cooperative, plate, unit number, vehicle make,
 * email, phone and logo, with the fields TaxiActivity shows (plate in name, unit in ruc, make in
 * activity, tracker in description). A new logo is uploaded first; then the form goes to
 * business/taxi/update and, once saved, to unomas.myBiz and TaxiActivity.
 */
public class EditTaxiActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate; they are null before that call.
     */
    @BindView(R.id.account) TextView _account_txt;
    @BindView(R.id.country_btn) Button _country_btn;
    /**
     * Country, province and city are only shown; they are read from myBiz and nothing here changes
     * them.
     */
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.cooperativa_btn) Button _cooperativa_btn;
    @BindView(R.id.placa) EditText _placa;
    @BindView(R.id.unidad) EditText _unidad;
    @BindView(R.id.vehicle_marca) EditText _vehicle_marca;
    /**
     * Shows the business description; update neither sends it nor changes it.
     */
    @BindView(R.id.tracker_btn) Button _tracker_btn;
    @BindView(R.id.email) EditText _emailText;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.update_btn) Button _update_btn;

    private UNOMAS unomas;
    private String host, s3;
    private User usuario = new User();
    /**
     * Shared between showProgress and post: each showProgress call replaces it, and post dismisses
     * whichever dialog it holds when a reply or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Name of the chosen cooperative, starting with the current one. Update sends it and, on
     * success, writes it back into myBiz's cooperative.
     */
    private String cooperativa;
    /**
     * Local file path of a newly picked logo. Null means no new logo, which makes save reuse the
     * current filename.
     */
    private String logoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_taxi);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        _account_txt.setText(unomas.myBiz.getAccount());
        _country_btn.setText(unomas.myBiz.getCountry().getName());
        _province_btn.setText(unomas.myBiz.getProvince().getName());
        _city_btn.setText(unomas.myBiz.getCity().getName());
        cooperativa = unomas.myBiz.getCooperativa().getName();
        _cooperativa_btn.setText(cooperativa);
        _placa.setText(unomas.myBiz.getName());
        _unidad.setText(unomas.myBiz.getRuc());
        _vehicle_marca.setText(unomas.myBiz.getActivity());
        _tracker_btn.setText(unomas.myBiz.getDescription());
        _emailText.setText(unomas.myBiz.getEmail());
        _phoneText.setText(unomas.myBiz.getPhone());
        // Runs with logoPath still null, so it shows the stored logo or the default taxi image.
        showLogo();

        // The picker gets this screen's name and the business's country, province, city and type
        // code. The chosen cooperative comes back through setCooperativa.
        _cooperativa_btn.setOnClickListener(v -> {
            CooperativasFragment dialog = new CooperativasFragment();
            Bundle args = new Bundle();
            args.putString("activity", "EditTaxiActivity");
            args.putString("country_id", unomas.myBiz.getCountry().getId());
            args.putString("province_id", unomas.myBiz.getProvince().getId());
            args.putString("city_id", unomas.myBiz.getCity().getId());
            args.putString("tipo", unomas.myBiz.getBusinessType().getCode());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "select_cooperativa");
        });
        _update_btn.setOnClickListener(v -> save());
    }

    private void showLogo() {
        ImageView logo = findViewById(R.id.logo);
        // A freshly picked local file takes priority over the stored logo, so the user sees the
        // new image before it is uploaded.
        if (logoPath != null) {
            Picasso.get().load(new File(logoPath)).fit().centerCrop().into(logo);
        } else if (!unomas.myBiz.getLogo().equals("")) {
            Picasso.get().load(s3 + "/companies/" + unomas.myBiz.getLogo()).placeholder(R.mipmap.taxi).error(R.mipmap.taxi).into(logo);
        } else {
            logo.setImageResource(R.mipmap.taxi);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by CooperativasFragment with the cooperative picked.
     */
    public void setCooperativa(Cooperativa coop) {
        // Only the name is kept, and it is sent as is; the cooperative's id is not stored or sent.
        cooperativa = coop.getName();
        _cooperativa_btn.setText(cooperativa);
    }

    @OnClick(R.id.logo)
    public void showAddFotoDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.add_picture_from)
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(R.string.cancel)
                .build();
        // Each choice closes this dialog before starting the picker, so the two never show at
        // once.
        dialog.getCustomView().findViewById(R.id.camera).setOnClickListener(v -> {
            dialog.dismiss();
            pick(PickerBuilder.SELECT_FROM_CAMERA);
        });
        dialog.getCustomView().findViewById(R.id.gallery).setOnClickListener(v -> {
            dialog.dismiss();
            pick(PickerBuilder.SELECT_FROM_GALLERY);
        });
        dialog.show();
    }

    private void pick(int source) {
        new PickerBuilder(this, source)
                .setOnImageReceivedListener(uri -> {
                    // The content URI is turned into a file path, because both the preview and the
                    // upload work from a File.
                    logoPath = FilePath.getPath(this, uri);
                    showLogo();
                })
                .setImageName("taxi_logo")
                .setImageFolderName("unomas")
                .setCropScreenColor(Color.BLUE)
                .start();
    }

    private void showProgress(String message) {
        // Not cancelable, so the user cannot leave the dialog while a request runs; only post's
        // callbacks close it.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void save() {
        // Only the plate is required. A blank or whitespace-only plate marks the field with an
        // error and nothing is sent.
        if (_placa.getText().toString().trim().isEmpty()) {
            _placa.setError(getString(R.string.error_field_required));
            return;
        }
        // With a new logo the save becomes upload then update. Without one, update reuses the
        // current filename, which may be empty.
        if (logoPath != null) {
            uploadLogo();
        } else {
            update(unomas.myBiz.getLogo());
        }
    }

    private void uploadLogo() {
        showProgress(getString(R.string.uploading));
        // On OK, the filename the server returns becomes the logo passed to update. If the upload
        // fails, update never runs and the form stays open.
        post(host + "uploads/image", res -> update(res.optString("filename")), () -> {
            Map<String, String> params = new HashMap<>();
            File file = new File(logoPath);
            params.put("token", usuario.getAuthToken());
            // Encoded by Utils.getStringImage from the picked file. The file name and content type
            // go with it, and type marks the upload as a logo.
            params.put("image", Utils.getStringImage(Uri.fromFile(file)));
            params.put("filename", file.getName());
            params.put("content-type", Utils.getContentType(file));
            params.put("type", "logo");
            return params;
        });
    }

    private void update(final String logo) {
        // After an upload, post has already dismissed the upload dialog before calling this, so
        // the new dialog takes its place.
        showProgress(getString(R.string.saving));
        // Values are read once here and captured, so the request and the later write to myBiz use
        // the same strings.
        final String placa = _placa.getText().toString().trim();
        final String unidad = _unidad.getText().toString().trim();
        final String marca = _vehicle_marca.getText().toString().trim();
        final String email = _emailText.getText().toString().trim();
        final String phone = _phoneText.getText().toString().trim();
        post(host + "business/taxi/update", res -> {
            // myBiz changes only after the server answers OK, and in the same fields the form was
            // filled from; for example, the unit goes back into ruc and the make into activity.
            unomas.myBiz.setName(placa);
            unomas.myBiz.setRuc(unidad);
            unomas.myBiz.setActivity(marca);
            unomas.myBiz.setEmail(email);
            unomas.myBiz.setPhone(phone);
            unomas.myBiz.setLogo(logo);
            unomas.myBiz.getCooperativa().setName(cooperativa);
            // Cleared so the saved filename, not the local file, is now the logo of record.
            logoPath = null;
            // TaxiActivity is refreshed only if it is still registered on UNOMAS.
            if (unomas.taxiActivity != null) unomas.taxiActivity.fillList();
            Toast.makeText(getApplicationContext(), R.string.updated, Toast.LENGTH_SHORT).show();
            finish();
        }, () -> {
            Map<String, String> params = new HashMap<>();
            params.put("token", usuario.getAuthToken());
            params.put("biz_id", unomas.myBiz.getId());
            params.put("placa", placa);
            params.put("unidad", unidad);
            params.put("marca", marca);
            params.put("cooperativa", cooperativa);
            params.put("email", email);
            params.put("phone", phone);
            params.put("logo", logo);
            return params;
        });
    }

    /**
     * Callback that post runs only when the reply's status is OK.
     */
    private interface OnOk {
        void run(JSONObject res);
    }

    /**
     * Builds the form fields. post calls it from getParams, which Volley invokes when it builds
     * the body.
     */
    private interface Params {
        Map<String, String> get();
    }

    /**
     * The caller must call showProgress first, because both callbacks dismiss progressDialog.
     */
    private void post(String url, OnOk onOk, Params params) {
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the status is checked, so the dialog closes alike on success, on a
            // server error and on an unreadable reply.
            progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    onOk.run(res);
                } else {
                    Toast.makeText(getApplicationContext(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params.get();
            }
        };
        // Zero retries, so a failure reaches the error callback once and the request is not
        // resent.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}

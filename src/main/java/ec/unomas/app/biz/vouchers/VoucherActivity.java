/*
 * Shows one payment voucher for an order and lets the business verify or reject it. onCreate reads
 * the order id, voucher id and photo name from the launching intent, shows the photo, hides both
 * action buttons and calls loadVoucher. loadVoucher posts the stored auth token and passes the
 * parsed reply to fillVoucher, which shows the buttons only while the voucher state is NUEVO. A
 * button opens showConfirmBox, whose confirmation calls sendResponse to post the decision. On
 * success sendResponse asks the application's vouchers list to reload and closes the screen.
 */
package ec.unomas.app.biz.vouchers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Voucher;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherActivity extends AppCompatActivity {

    /**
     * Base URLs read from string resources; every request URL and photo URL is built by plain
     * concatenation onto these.
     */
    private String host, s3;
    SessionManager session;
    /**
     * Replaced by each showProgress call; sendResponse's listeners dismiss whichever dialog was
     * shown last.
     */
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * Taken from the intent extras "ref_id" and "order_id"; both go into every request URL or
     * body.
     */
    private String voucher_id,pedido_id;
    /**
     * Set only for the verify dialog, because that dialog does not close itself and sendResponse
     * must dismiss it after a successful verify.
     */
    private MaterialDialog confirmDialog;
    @BindView(R.id.name) TextView _name;
    @BindView(R.id.description) TextView _description;
    @BindView(R.id.image) ImageView _image;
    @BindView(R.id.amount) TextView _amount;
    @BindView(R.id.estado) TextView _estado;
    @BindView(R.id.reject) Button _rejectBtn;
    @BindView(R.id.verified) Button _verifiedBtn;
    /**
     * Holds only the auth token from the session, which both requests send as the "token" form
     * field.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        this.setTitle(getResources().getString(R.string.voucher));

        ButterKnife.bind(this);
        unomas = (UNOMAS)getApplication();

        // session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        pedido_id = getIntent().getStringExtra("order_id");
        voucher_id = getIntent().getStringExtra("ref_id");
        String photo = getIntent().getStringExtra("photo");

        // RGB_565 uses two bytes per pixel instead of four. fit() waits until the view is measured
        // before scaling the photo to it.
        Picasso.get()
                .load(s3+"/photos/"+photo)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .config(Bitmap.Config.RGB_565)
                .fit().centerCrop().into(_image);

        // Tapping the thumbnail opens the same photo URL full screen, as a one-item gallery
        // starting at index 0.
        _image.setOnClickListener(v -> {

            String[] images = {s3 + "/photos/" + photo};
            new ImageViewer.Builder<>(VoucherActivity.this, images)
                    .setStartPosition(0)
                    .show();

        });

        // Both actions stay hidden until fillVoucher has read the voucher state, so no decision
        // can be sent before the state is known.
        _rejectBtn.setVisibility(View.GONE);
        _verifiedBtn.setVisibility(View.GONE);

        _rejectBtn.setOnClickListener(v -> {

           showConfirmBox("reject");

        });

        _verifiedBtn.setOnClickListener(v -> {

            showConfirmBox("verified");

        });
        loadVoucher();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {

            // When the application object holds no main screen, MainActivity is started first so
            // that leaving this screen does not exit the app.
            if (unomas.mainActivity == null){
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }

            VoucherActivity.this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void loadVoucher(){

        // Concatenated without separators, so the api_url resource must end with "/". For example,
        // order 7 and voucher 3 give host + "business/7/vouchers/3".
        String url = host+"business/"+pedido_id+"/vouchers/"+voucher_id;

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest strReq = new StringRequest(Request.Method.POST, url, (response) -> {

            try {
                // Every top-level value is copied as a string. A nested object such as "voucher"
                // therefore arrives as JSON text and is parsed again below.
                JSONObject jResult = new JSONObject(response);

                Iterator<String> iter = jResult.keys();
                Map<String,Object> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jResult.getString(key));
                }

                // A response without "status" is handled as an error.
                if ("OK".equals(map.get("status"))){

                    // The inner object's fields are flattened to strings the same way. They fill a
                    // Voucher and its Pedido, and "amount" is parsed into a double.
                    JSONObject array = new JSONObject((String)map.get("voucher"));

                    iter = array.keys();
                    map = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, array.getString(key));
                    }

                    Voucher voucher = new Voucher();
                    voucher.setId((String)map.get("id"));
                    voucher.setFilename((String)map.get("filename"));
                    voucher.setName((String)map.get("name"));
                    voucher.setEstado((String)map.get("estado"));

                    Pedido pedido = new Pedido();
                    pedido.setId((String)map.get("pedido_id"));
                    pedido.setCode((String)map.get("code"));
                    pedido.setDescription((String)map.get("description"));
                    pedido.setImporteTotal(Double.parseDouble((String)map.get("amount")));

                    voucher.setPedido(pedido);

                    fillVoucher(voucher);

                } else {
                    // Any status other than "OK" shows the server's "error" text. JSON that fails
                    // to parse shows the generic connection message instead.
                    Toast.makeText(getApplicationContext(), (String)map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }) {

            /**
             * Request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0F));
        queue.add(strReq);
    }


    private void fillVoucher(Voucher voucher){

        try {
            // The title becomes the voucher label followed by " #" and the order code, for example
            // "… #A12".
            this.setTitle(getResources().getString(R.string.voucher)+" #"+voucher.getPedido().getCode());

            _name.setText(voucher.getName());

            _description.setText(voucher.getPedido().getDescription());

            // Two decimals with grouping from the default locale, so an amount of 1234.5 shows as
            // "$ 1,234.50 USD" in an English locale.
            String amount = "$ " + String.format("%,.2f", voucher.getPedido().getImporteTotal()) + " USD";
            _amount.setText(amount);

            // Only NUEVO keeps the voucher actionable. Any other state is shown as a label and
            // hides both buttons. VERIFICADO uses the success color, and every other state uses
            // the dark primary color.
            if (!voucher.getEstado().equals("NUEVO")) {
                _estado.setText(voucher.getEstado());
                _estado.setVisibility(View.VISIBLE);

                if (voucher.getEstado().equals("VERIFICADO")) {
                    _estado.setTextColor(getResources().getColor(R.color.success));
                } else {
                    _estado.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                _rejectBtn.setVisibility(View.GONE);
                _verifiedBtn.setVisibility(View.GONE);
            } else {
                _estado.setVisibility(View.GONE);
                _rejectBtn.setVisibility(View.VISIBLE);
                _verifiedBtn.setVisibility(View.VISIBLE);
            }

        } catch (Exception e){

        }

    }


    public void showProgress(String msg) {
        // The window background is made transparent and the dialog cannot be cancelled, so it
        // stays up until a request listener dismisses it.
        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
    }

    private void showConfirmBox(String action){

        // Any action other than "reject" takes the verify branch. A rejection sends an empty
        // receipt number.
        if (action.equals("reject")){

            new MaterialDialog.Builder(this)
                    .title(R.string.confirm)
                    .content(R.string.confirm_reject_voucher)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog, witch) -> sendResponse(action,""))
                    .negativeText(R.string.cancel)
                    .show();

        } else {

            // autoDismiss(false) keeps this dialog open after a confirm tap, so an empty entry or
            // a failed request leaves it up for another try. The cancel button closes it
            // explicitly.
            confirmDialog = new MaterialDialog.Builder(this)
                    .title(R.string.confirm)
                    .content(R.string.confirm_verified_picture)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .input(R.string.nro_comprobante, R.string.empty, (dialog, input) -> {

                        // An empty receipt number only shows a hint and sends nothing. The input
                        // type allows digits and a decimal point.
                        if (input.toString().isEmpty()){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_nro_comprobante), Toast.LENGTH_SHORT).show();
                        } else {
                            sendResponse(action, input.toString());
                        }

                    })
                    .show();

        }

    }

    /**
     * confirm is "reject" or "verified" and nro is the receipt number, empty for a rejection. The
     * server gets the token, voucher id, confirm and nro as form fields.
     */
    public void sendResponse(final String confirm, final String nro) {

        showProgress(getResources().getString(R.string.sending));
        String url = host+"business/"+pedido_id+"/vouchers/update";

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest strReq = new StringRequest(Request.Method.POST, url, (response) -> {

            // The progress dialog is closed first in both the success and error listeners, so it
            // never outlives the request.
            progressDialog.dismiss();

            try {
                JSONObject jResult = new JSONObject(response);

                Iterator<String> iter = jResult.keys();
                Map<String,Object> map = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, jResult.getString(key));
                }

                if ("OK".equals(map.get("status"))){

                    if (confirm.equals("reject")){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.verified)+"!", Toast.LENGTH_SHORT).show();
                        // Only the verify path dismisses a dialog here, because the reject dialog
                        // closes itself when confirmed.
                        confirmDialog.dismiss();
                    }

                    // The list screen is refreshed only if the application currently holds a
                    // reference to it. After that this screen closes whichever branch ran.
                    if (unomas.vouchersFragment != null) {
                        unomas.vouchersFragment.reload();
                    }

                    VoucherActivity.this.finish();
                } else {
                    // A non-OK reply leaves the screen, and any open verify dialog, in place so
                    // the user can retry.
                    Toast.makeText(getApplicationContext(), (String)map.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }) {

            /**
             * Request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("voucher_id", voucher_id);
                params.put("confirm", confirm);
                params.put("nro", nro);

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0F));
        queue.add(strReq);
    }

}

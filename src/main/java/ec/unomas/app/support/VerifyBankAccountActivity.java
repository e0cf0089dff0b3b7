/*
 * Lets the user submit a bank account for verification in three steps. loadBankAccounts fetches
 * the accounts and stores the picked one in bankAccount. showAddPhotoBox and photoSelected get an
 * image and store it in file, and send checks both before save posts them. Both requests share one
 * progress dialog field, the session token in usuario and the api_url host. Replies are parsed
 * with toMap, where a status of OK means success and error carries the server's message.
 */
package ec.unomas.app.support;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for submitting one of the user's bank accounts for verification: the user picks the
 * account and attaches a photo of a bank document, then both go to the server in one POST.
 */
public class VerifyBankAccountActivity extends AppCompatActivity {
    SessionManager session;
    private User usuario = new User();
    /**
     * The account chosen in the dialog. It stays null until the user picks one, and send will not
     * go on while it is null.
     */
    private BankAccount bankAccount = null;
    /**
     * The image file to upload, set by photoSelected. A later pick replaces it, and send needs it
     * to be non-null.
     */
    private File file = null;
    private Button _account_btn, _add_photo_btn;
    private ImageView _picture;
    private String host;
    /**
     * Holds only the latest dialog from showProgress, which is the one each request callback
     * dismisses.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_bank_account);
        // The auth token is read once here and sent as the token parameter of both requests.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        _account_btn = findViewById(R.id.bank_account);
        _add_photo_btn = findViewById(R.id.add_photo_btn);
        _picture = findViewById(R.id.picture);

        _account_btn.setOnClickListener(v -> loadBankAccounts());
        _add_photo_btn.setOnClickListener(v -> showAddPhotoBox());
        findViewById(R.id.send_button).setOnClickListener(v -> send());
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
     * Builds a new indeterminate dialog on every call and replaces progressDialog with it. Back
     * and outside taps cannot cancel it, so it stays until a response or error callback dismisses
     * it.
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
     * Flattens one JSON level into strings. getString turns nested objects and arrays into their
     * JSON text, so callers parse fields such as bank_accounts and bank again with new JSONArray
     * or new JSONObject.
     */
    private static Map<String, String> toMap(JSONObject obj) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    /**
     * Lists the user's accounts from banks/accounts and lets the user pick one.
     */
    private void loadBankAccounts() {
        showProgress(getResources().getString(R.string.loading));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + "banks/accounts",
                response -> {
                    // The dialog is dismissed first, so it closes whether the reply is a failure,
                    // an empty list or a full list.
                    progressDialog.dismiss();
                    try {
                        Map<String, String> data = toMap(new JSONObject(response));
                        // A missing status also counts as failure, because the constant is
                        // compared with a value that may be null.
                        if (!"OK".equals(data.get("status"))) {
                            Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONArray array = new JSONArray(data.get("bank_accounts"));
                        List<BankAccount> accounts = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        // accounts and names are filled in step, so the chooser's index which
                        // points at the same account in accounts. Each label is the bank name, a
                        // space and the account: bank "B" with account "123" gives "B 123".
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, String> map = toMap(array.getJSONObject(i));
                            Map<String, String> bankMap = toMap(new JSONObject(map.get("bank")));
                            Bank bank = new Bank();
                            bank.setId(bankMap.get("id"));
                            bank.setName(bankMap.get("name"));
                            BankAccount account = new BankAccount();
                            account.setId(map.get("id"));
                            account.setAccount(map.get("account"));
                            account.setBank(bank);
                            accounts.add(account);
                            names.add(bank.getName() + " " + account.getAccount());
                        }
                        // An empty list opens no dialog; an info message is shown instead and
                        // bankAccount keeps its earlier value.
                        if (accounts.isEmpty()) {
                            ShowMessage.info(getResources().getString(R.string.no_bank_accounts_registered), findViewById(android.R.id.content));
                            return;
                        }
                        new MaterialDialog.Builder(this)
                                .title(R.string.select_a_bank_account)
                                .items(names)
                                .itemsCallback((dialog, view, which, text) -> {
                                    // The picked account is kept for send and save, and the button
                                    // shows its label.
                                    bankAccount = accounts.get(which);
                                    _account_btn.setText(text);
                                })
                                .show();
                    } catch (JSONException e) {
                        // Malformed JSON or a missing expected field ends here with the generic
                        // connection error, after the dialog has already closed.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the session token with fixed values: type user, an empty biz_id, limit 100
                // and skip 0.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("biz_id", "");
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        // Max retries is zero, so Volley does not resend this POST.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }

    /**
     * Offers a camera or a gallery. Each button closes this dialog first, then starts
     * PickerBuilder with the same name, folder and crop color, and hands the resulting Uri to
     * photoSelected.
     */
    public void showAddPhotoBox() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        View customView = dialog.getCustomView();
        ImageButton camera = customView.findViewById(R.id.camera);
        camera.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(this::photoSelected)
                    .setImageName("bank_verification")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = customView.findViewById(R.id.gallery);
        gallery.setOnClickListener(v -> {
            dialog.dismiss();
            new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(this::photoSelected)
                    .setImageName("bank_verification")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    /**
     * Resolves the Uri to a file path through FilePath so save can read the file later. It shows
     * the file name on the photo button and a center-cropped preview in _picture.
     */
    public void photoSelected(Uri photo) {
        file = new File(FilePath.getPath(this, photo));
        _add_photo_btn.setText(file.getName());
        Picasso.get().load(photo).fit().centerCrop().into(_picture);
    }

    /**
     * A missing account is reported before a missing photo. save runs only when both are set, and
     * each failed check shows one info message and sends nothing.
     */
    public void send() {
        if (bankAccount == null)
            ShowMessage.info(getResources().getString(R.string.select_a_bank_account), findViewById(android.R.id.content));
        else if (file == null)
            ShowMessage.info(getResources().getString(R.string.bank_document_needed), findViewById(android.R.id.content));
        else save();
    }

    /**
     * On OK it shows a toast and closes the screen. Any other status shows the server's error and
     * leaves the screen open for another attempt.
     */
    private void save() {
        showProgress(getResources().getString(R.string.saving));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + "support/bank_account/verify",
                response -> {
                    progressDialog.dismiss();
                    try {
                        Map<String, String> data = toMap(new JSONObject(response));
                        if ("OK".equals(data.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            ShowMessage.danger(data.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("bank_account_id", bankAccount.getId());
                // Volley calls getParams when it builds the body, so bankAccount and file are read
                // at that moment. Utils.getStringImage turns the file's Uri into the text sent as
                // image, and the file name is sent beside it.
                params.put("image", Utils.getStringImage(Uri.fromFile(file)));
                params.put("filename", file.getName());
                return params;
            }
        };
        // Retries are off here as well, so the upload is not posted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
}

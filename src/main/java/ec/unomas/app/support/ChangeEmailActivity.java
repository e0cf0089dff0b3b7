/*
 * Changes the signed-in user's email behind a password check. The send button opens a dialog
 * asking for a password, and only a non-empty password there leads to send. send validates the new
 * address and starts ChangeEMailTask, which posts email, password and session token as JSON on a
 * background thread. On success onPostExecute opens ConfirmEmailActivity and closes both the
 * dialog and this screen. On failure it shows the error and leaves the dialog open for another
 * try. confirmChangeDialog, progressDialog and the button's enabled state are shared across these
 * steps.
 */
package ec.unomas.app.support;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.R;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailActivity extends AppCompatActivity {
    @BindView(R.id.email)
    EditText _emailText;
    @BindView(R.id.send_button)
    Button _forgotButton;
    SessionManager session;
    /**
     * Set by send and set back to null by the task's callbacks.
     */
    private ChangeEMailTask mForgotTask = null;
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Kept as a field so onSendSuccess can dismiss the dialog that confirmChangeEmail opened; each
     * button press replaces it.
     */
    private MaterialDialog confirmChangeDialog;
    private User usuario = new User();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        // session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setAuthToken(userDetails.get("auth_token"));
        host = getString(R.string.api_url);
        // Must come before the listener is set, since _forgotButton is filled in only by
        // ButterKnife.bind.
        ButterKnife.bind(this);
        _forgotButton.setOnClickListener((v) -> {
            confirmChangeEmail();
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

    /**
     * The dialog is built with autoDismiss(false), so it stays open after Confirm and while the
     * request runs; only Cancel or a successful change closes it.
     */
    private void confirmChangeEmail() {
        confirmChangeDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    // The password field lives in the dialog's custom view, so it is looked up
                    // through the dialog and not the activity.
                    EditText passTextField = (EditText) dialog.findViewById(R.id.password);
                    // A password of only spaces counts as empty and only shows a toast.
                    if (!passTextField.getText().toString().trim().isEmpty()) {
                        send(passTextField.getText().toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        // These views are looked up once per dialog build, and the lambda below captures _passText
        // from this lookup.
        EditText _passText = (EditText) confirmChangeDialog.findViewById(R.id.password);
        ImageView _showPass = (ImageView) confirmChangeDialog.findViewById(R.id.show_pass);
        _showPass.setOnClickListener((v) -> {
            // Compares against the shared PasswordTransformationMethod instance: masked text
            // becomes visible, and anything else becomes masked. So if the field does not start
            // masked, the first tap masks it.
            if (_passText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                _passText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                _passText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        confirmChangeDialog.show();
    }

    /**
     * The email is checked only here, after the password was entered. If it is empty, the error
     * goes on the activity's email field while the dialog stays in front.
     */
    public void send(String password) {
        if (!validate()) {
            onSendFailed();
            return;
        }

        // Stays disabled until the task reports back through onSendSuccess or onSendFailed.
        _forgotButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.sending));
        // Non-cancelable, so only the task callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String email = _emailText.getText().toString().trim();

        mForgotTask = new ChangeEMailTask(email, password);
        mForgotTask.execute((Void) null);
    }

    /**
     * Opens ConfirmEmailActivity, closes the password dialog and finishes, so going back from the
     * confirmation screen skips this one.
     */
    public void onSendSuccess() {
        _forgotButton.setEnabled(true);
        startActivity(new Intent(getApplicationContext(), ConfirmEmailActivity.class));
        confirmChangeDialog.dismiss();
        finish();
    }

    /**
     * Only restores the button. The caller shows any message, and the password dialog stays open
     * for a retry.
     */
    public void onSendFailed() {
        _forgotButton.setEnabled(true);
    }

    /**
     * Checks only that the trimmed email is non-empty; for example "   " fails with the
     * required-field error. The address format is not checked here.
     */
    public boolean validate() {
        boolean valid = false;

        String email = _emailText.getText().toString().trim();

        _emailText.setError(null);

        if (email.isEmpty()) {
            _emailText.setError(getString(R.string.error_field_required));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Posts the change request off the UI thread and keeps any failure text in error for
     * onPostExecute.
     */
    public class ChangeEMailTask extends AsyncTask<Void, Void, Boolean> {
        private String email;

        private String password;
        private String error;

        ChangeEMailTask(String email, String password) {
            this.email = email.trim();
            // The password is stored as passed in, which is already trimmed by the dialog
            // listener.
            this.password = password;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;
            HttpClient httpclient = null;
            try {
                httpclient = HttpClientBuilder.create().build();
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("password", password);
                json.put("token", usuario.getAuthToken());
                // Appended straight to host, which therefore has to end with a slash.
                String url = host + "profile/change/email";
                HttpPost httppost = new HttpPost(url);
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpclient.execute(httppost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only HTTP 200 has its body read; any other code sets the connection-error text.
                if (statusCode == 200) {
                    String string = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jroot = new JSONObject(string);
                    // formatear json
                    Map<String, String> json_map = new HashMap<>();
                    // Copies each top-level reply value into a string map using getString.
                    Iterator iter = jroot.keys();
                    while (iter.hasNext()) {
                        String k = (String) iter.next();
                        json_map.put(k, jroot.getString(k));
                    }
                    // A reply without "status" is handled as a failure.
                    if ("OK".equals(json_map.get("status"))) {
                        // No reply fields are read on success. ConfirmEmailActivity stores the new
                        // address once the code is confirmed.
                        return true;
                    }
                    // Taken from the reply whenever status is anything other than "OK".
                    this.error = json_map.get("error");
                } else {
                    error = getResources().getString(R.string.conection_error);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // Closes the client on every path; closeQuietly swallows errors from closing.
                HttpClientUtils.closeQuietly(httpclient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mForgotTask = null;
            progressDialog.dismiss();
            if (success) {
                onSendSuccess();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mForgotTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }
}

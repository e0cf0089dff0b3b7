/*
 * Confirms an email change with a security code. reset validates the code, shows a non-cancelable
 * progress dialog and starts ResetTask, which posts the code and the session's auth token as JSON
 * on a background thread. On an "OK" reply the task stores the returned email in the session and
 * the screen finishes. Otherwise the reply's error or a connection message is shown and the button
 * is re-enabled for another try.
 */
package ec.unomas.app.support;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import ec.unomas.app.utils.ShowMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmEmailActivity extends AppCompatActivity {
    @BindView(R.id.security_code)
    EditText _codeText;
    @BindView(R.id.reset_password_button)
    Button _resetButton;
    SessionManager session;
    /**
     * Set by reset and set back to null by the task's callbacks.
     */
    private ResetTask mResetTask = null;
    private ProgressDialog progressDialog;
    /**
     * Base API URL; request paths are appended to it with no separator added.
     */
    private String host;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email);
        // session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setAuthToken(userDetails.get("auth_token"));
        host = getString(R.string.api_url);
        // Must run before the listener is set, since _resetButton is filled in only by
        // ButterKnife.bind.
        ButterKnife.bind(this);
        _resetButton.setOnClickListener((v) -> {
            reset();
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
     * An empty code only sets the field error and re-enables the button. Otherwise the button
     * stays disabled and the dialog stays up until the task calls back.
     */
    public void reset() {
        if (!validate()) {
            onSendFailed();
            return;
        }

        _resetButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String code = _codeText.getText().toString().trim();

        mResetTask = new ResetTask(code);
        mResetTask.execute((Void) null);
    }

    /**
     * Finishing returns to the previous screen; when reached from ChangeEmailActivity, that screen
     * has already finished itself.
     */
    public void onSendSuccess() {
        _resetButton.setEnabled(true);
        finish();
    }

    public void onSendFailed() {
        _resetButton.setEnabled(true);
    }

    /**
     * Checks only that the trimmed code is non-empty; for example " 12 " trims to "12" and passes,
     * whatever its length or characters.
     */
    public boolean validate() {
        boolean valid = false;

        String code = _codeText.getText().toString().trim();

        _codeText.setError(null);

        if (code.isEmpty()) {
            _codeText.setError(getString(R.string.error_field_required));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Sends the code off the UI thread and keeps any failure text in error for onPostExecute.
     */
    private class ResetTask extends AsyncTask<Void, Void, Boolean> {
        private String code;
        private String error;

        ResetTask(String code) {
            this.code = code.trim();
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;
            HttpClient httpclient = null;
            try {
                httpclient = HttpClientBuilder.create().build();
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("token", usuario.getAuthToken());
                String url = host + "profile/change/email/confirm";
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
                        // Runs on the background thread before true is returned, so the session
                        // already holds the new address when onSendSuccess finishes the activity.
                        // If the reply has no "email" key, null is passed.
                        session.updateEmail(json_map.get("email"));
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
            mResetTask = null;
            progressDialog.dismiss();
            if (success) {
                onSendSuccess();
            } else {
                // The failure text is shown through ShowMessage, attached to the activity's
                // content view.
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute if the task is cancelled: it closes the dialog and
            // restores the button with no message.
            mResetTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }
}

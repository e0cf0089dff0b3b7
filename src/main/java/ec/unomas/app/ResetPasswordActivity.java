/*
 * Lets a user set a new password using a security code. validate() checks the ButterKnife-bound
 * form, then reset() shows a blocking progress dialog and starts ResetTask, which posts email,
 * code and password as JSON to the API's "reset" endpoint on a background thread. On an "OK"
 * status the task opens LoginActivity and finishes this screen; otherwise it shows the error and
 * re-enables the button. When the intent carries an "email" extra, the email field is hidden and
 * that address is used instead, and the "target" extra chooses which explanation the info icon
 * shows.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.utils.ShowMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Created anew in each reset() call and dismissed by ResetTask on completion or cancellation;
     * it is non-cancelable, so the form cannot be touched while a request runs.
     */
    private ProgressDialog progressDialog;

    @BindView(R.id.email_wrapper)
    TextInputLayout email_wrapper;

    @BindView(R.id.email)
    EditText _emailText;

    @BindView(R.id.security_code)
    EditText _codeText;

    @BindView(R.id.password)
    EditText _passwordText;

    @BindView(R.id.confirm_password)
    EditText _confirmPasswordText;

    @BindView(R.id.reset_password_button)
    Button _resetButton;

    /**
     * Hold the "email" and "target" intent extras; an empty _email means the address must be
     * typed, which makes validate() check the email field and reset() read it.
     */
    private String _email = "";
    private String _target = "";

    /**
     * The task appends "reset" with no separator, so this value needs its own trailing path
     * separator, e.g. a base ending in "/api/" yields ".../api/reset".
     */
    private String host;

    /**
     * Cleared to null by ResetTask in both onPostExecute and onCancelled.
     */
    private ResetPasswordActivity.ResetTask mResetTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        host = getString(R.string.api_url);

        // Must run after setContentView so the annotated fields can be found; the email_wrapper
        // call below depends on it.
        ButterKnife.bind(this);

        // Only in this case is _target read, so without an email extra it stays empty and the info
        // dialog shows the phone text.
        if (getIntent().hasExtra("email")) {
            email_wrapper.setVisibility(View.GONE);
            _email = getIntent().getStringExtra("email");
            _target = getIntent().getStringExtra("target");
        }

        ImageView info = findViewById(R.id.info);
        info.setOnClickListener(view -> {
            showCodeInfo();
        });

        _resetButton.setOnClickListener( view -> {
            reset();
        });
    }

    private void showCodeInfo() {

        // Only the exact value "email" picks the email text; any other value, including an empty
        // _target, shows the phone explanation.
        if (_target.equals("email")) {
            // explain where the code was sent
            new MaterialDialog.Builder(this)
                    .title(R.string.nota)
                    .content(R.string.code_info)
                    .positiveText(R.string.close)
                    .show();
        } else {
            // explain where the code was sent
            new MaterialDialog.Builder(this)
                    .title(R.string.nota)
                    .content(R.string.code_info_phone)
                    .positiveText(R.string.close)
                    .show();
        }
    }

    /**
     * Validates the form and, if it is valid, starts the password reset request.
     */
    public void reset() {
        // Only the button is re-enabled here; the per-field error messages were already set by
        // validate().
        if (!validate()) {
            onSendFailed();
            return;
        }

        // Disabled so a second submission cannot start while the request runs; onSendSuccess or
        // onSendFailed turns it back on.
        _resetButton.setEnabled(false);

        progressDialog = new ProgressDialog(ResetPasswordActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.resetting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String email = _email.equals("") ? _emailText.getText().toString().trim() : _email;
        String code = _codeText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();

        mResetTask = new ResetPasswordActivity.ResetTask(email, code, password);

        mResetTask.execute((Void) null);
    }

    public void onSendSuccess() {
        _resetButton.setEnabled(true);
        finish();
    }

    public void onSendFailed() {
        _resetButton.setEnabled(true);
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once,
     * clearing each old error before its check. Comparison is after trimming, so "abc " and "abc"
     * count as matching.
     */
    public boolean validate() {
        boolean valid = true;

        if (_email.equals("")) {
            String email = _emailText.getText().toString().trim();
            _emailText.setError(null);

            if (email.isEmpty()) {
                _emailText.setError(getString(R.string.error_field_required));
                valid = false;
            }
        }

        String code = _codeText.getText().toString().trim();
        _codeText.setError(null);

        if (code.isEmpty()) {
            _codeText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        String password = _passwordText.getText().toString().trim();
        _passwordText.setError(null);

        if (password.isEmpty()) {
            _passwordText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        String confirm_password = _confirmPasswordText.getText().toString().trim();
        _confirmPasswordText.setError(null);

        if (confirm_password.isEmpty()) {
            _confirmPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!password.equals(confirm_password)) {
            _confirmPasswordText.setError(getString(R.string.error_password_not_match));
            valid = false;
        }

        return valid;
    }

    /**
     * Sends the security code and the new password to the API in the background.
     */
    private class ResetTask extends AsyncTask<Void, Void, Boolean> {

        private String email;
        private String code;
        private String password;

        /**
         * Text shown on failure: the server's "error" value, a connection-error string for non-200
         * replies, or a network-error string for exceptions.
         */
        private String error;

        ResetTask(String email, String code, String password) {
            this.email = email.trim();
            this.code = code.trim();
            this.password = password.trim();

            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!this.error.equals("")) {
                return false;
            }

            CloseableHttpClient httpclient = null;
            CloseableHttpResponse response = null;
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("email", email);
                jsonParam.put("code", code);
                jsonParam.put("password", password);

                // A new client per request; client and response are both closed in finally
                // whatever the outcome.
                httpclient = HttpClientBuilder.create().build();
                String URI = host + "reset";
                HttpPost httppost = new HttpPost(URI);

                StringEntity entity = new StringEntity(jsonParam.toString(), "UTF-8");
                httppost.setEntity(entity);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                response = httpclient.execute(httppost);

                // Only HTTP 200 is parsed; any other status sets the connection-error message
                // without reading the body.
                if (response.getStatusLine().getStatusCode() == 200) {

                    String respStr = EntityUtils.toString(response.getEntity());

                    JSONObject respJSON = new JSONObject(respStr);

                    Iterator<?> keys = respJSON.keys();

                    // Every value is copied as a string through getString. A missing key gives
                    // null from the map; a missing "status" is handled as a failure.
                    Map<String,String> json = new HashMap<String,String>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        json.put(key, respJSON.getString(key));
                    }

                    // Success needs "status" to equal "OK" exactly; e.g. {"status":"OK"} returns
                    // true, while {"status":"FAIL","error":"Invalid code"} stores "Invalid code"
                    // for display.
                    if ("OK".equals(json.get("status"))) {
                        return true;
                    } else {
                        error = json.get("error");
                    }
                } else {
                    // conection_error and error_conexion are separate resources: the first for a
                    // non-200 status, the second for any thrown exception.
                    error = getResources().getString(R.string.conection_error);
                }
            } catch (UnsupportedEncodingException e) {
                // Every exception path, including malformed JSON in a 200 reply, ends with the
                // same network-error message and a false result.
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
                // The response closes before the client, each in its own try, so a failure closing
                // one still lets the other close.
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (httpclient != null) {
                        httpclient.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread; the task reference is cleared and the dialog dismissed before
            // either outcome is handled.
            mResetTask = null;
            progressDialog.dismiss();

            // Success shows a toast, opens LoginActivity and finishes this screen via
            // onSendSuccess; failure shows the error over the content view and keeps the form for
            // another try.
            if (result) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_now), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                onSendSuccess();
            } else {
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as a failure, but no message is shown.
            mResetTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }
}

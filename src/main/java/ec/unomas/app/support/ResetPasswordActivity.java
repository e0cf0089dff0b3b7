/*
 * Two-step password reset. sendCode posts the session's auth token to the security-code endpoint,
 * and on an OK status hides the code-request panel and shows the reset panel. reset then validates
 * the code and a matching password pair, disables the reset button and calls resetPassword, which
 * posts the token, code and password. Replies are JSON objects flattened to strings and count as
 * success only when status equals OK. On success the screen closes; on any failure onSendFailed
 * re-enables the button.
 */
package ec.unomas.app.support;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

  @BindView(R.id.send_code_button) Button _send_code_button;
  @BindView(R.id.reset_password_button) Button _resetButton;
  @BindView(R.id.security_code) EditText _codeText;
  @BindView(R.id.password) EditText _passwordText;
  @BindView(R.id.confirm_password) EditText _confirmPasswordText;
  @BindView(R.id.send_code_scroll) ScrollView _send_code_scroll;
  @BindView(R.id.reset_password_scroll) ScrollView _reset_password_scroll;

    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate; only the auth token is copied into usuario.
     */
    SessionManager session;
    private String host;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password2);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        // Views are bound after setContentView and before the listeners use them.
        ButterKnife.bind(this);

        _send_code_button.setOnClickListener(view -> sendCode());
        _resetButton.setOnClickListener(view -> reset());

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
     * The button stays disabled until the server replies, or the request fails.
     */
    public void reset() {
        // On invalid input onSendFailed re-enables the button, which has not yet been disabled at
        // this point.
        if (!validate()) {
            onSendFailed();
            return;
        }

        _resetButton.setEnabled(false);
        String code = _codeText.getText().toString().trim();
        // Both values are trimmed, so spaces around the password are not sent.
        String password = _passwordText.getText().toString().trim();

        resetPassword(code, password);
    }

    /**
     * Called after an OK reply; closes the screen.
     */
    public void onSendSuccess() {
        _resetButton.setEnabled(true);
        finish();
    }

    public void onSendFailed() {
        _resetButton.setEnabled(true);
    }

    /**
     * Every field is checked and shows its own error, and the confirm field is compared only when
     * it is non-empty. For example, password "abc1" with confirm "abc2" fails with
     * error_password_not_match, while "abc " and "abc" match after trimming.
     */
    public boolean validate() {
        boolean valid = true;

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
        String confirm = _confirmPasswordText.getText().toString().trim();
        _confirmPasswordText.setError(null);
        if (confirm.isEmpty()) {
            _confirmPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!password.equals(confirm)){
            _confirmPasswordText.setError(getString(R.string.error_password_not_match));
            valid = false;
        }
        return valid;
    }

    /**
     * Each call replaces progressDialog with a new dialog that cannot be cancelled, which the
     * response handlers dismiss.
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
     * Posts only the auth token. The reset panel appears only after an OK status; error statuses
     * and failures show a toast and leave the first panel in place.
     */
    private void sendCode() {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "support/security/code";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);

                Iterator<String> iter = jsonObject.keys();
                Map<String,String> json = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns each value into text, so non-string values are kept in their
                    // string form.
                    String value = jsonObject.getString(key);

                    json.put(key, value);
                }
                // si la respuesta es correcta
                if ("OK".equals(json.get("status"))) {
                    _send_code_scroll.setVisibility(View.GONE);
                    _reset_password_scroll.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Single attempt: zero retries and backoff multiplier 0, with Volley's default timeout.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }

    /**
     * Posts the code and the new password. The reset button, disabled by reset, is re-enabled
     * through onSendSuccess or onSendFailed on every outcome.
     */
    private void resetPassword(final String code, final String password) {
        showProgress(getResources().getString(R.string.saving));
        String url = host + "support/reset/password";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before any branch runs, so no path leaves the dialog open.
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
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                    onSendSuccess();
                } else {
                    onSendFailed();
                    Toast.makeText(getApplicationContext(), json.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onSendFailed();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            onSendFailed();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("code", code);
                params.put("password", password);
                return params;
            }
        };
        // Same single-attempt policy as sendCode.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);
        postRequest.setRetryPolicy(policy);
        queue.add(postRequest);
    }
}

/*
 * Validates the typed email, posts it as the form field "email" to the API's "forgot" endpoint
 * with Volley, and reads the answer as a flat JSON object. If the status is "OK", the screen opens
 * ResetPasswordActivity with the email and the "target" value and then closes itself; for any
 * other status it shows the server's error text. While a request is pending, the send button is
 * disabled and a progress dialog that cannot be cancelled stays up, and both response callbacks
 * undo these. The request queue is created on the first send and stopped in onDestroy.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginActivity's forgot-password link: asks for the account's email and requests a security
 * code ("forgot"). The answer's "target" says where the code went (email or phone); the reset
 * screen then takes the code and the new password.
 */
public class ForgotActivity extends AppCompatActivity {

    private EditText _email;
    private Button _sendButton;
    private ProgressDialog progressDialog;
    /**
     * The API base address from resources; endpoint names are appended without adding a slash, so
     * the resource value must end with one.
     */
    private String host;
    /**
     * Created on the first send and reused by later sends; onDestroy stops it, which halts its
     * dispatcher threads.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        host = getString(R.string.api_url);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.forgot_password);
        }

        _email = findViewById(R.id.email);
        _sendButton = findViewById(R.id.send_button);
        _sendButton.setOnClickListener(v -> send());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    public void showProgress(String message) {
        // Builds a new dialog on each call; the field keeps only the latest one, which is the one
        // the callbacks dismiss.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Back and outside touches do not close it, so only the response or error callback ends
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void send() {
        // Trimmed so that spaces around the address do not fail the pattern check; the same
        // trimmed text is what gets sent.
        final String email = _email.getText().toString().trim();
        // An invalid address only marks the field: no request is made and the button stays
        // enabled.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _email.setError(getString(R.string.error_invalid_email));
            return;
        }
        _email.setError(null);
        // Kept disabled until one of the callbacks runs, so a second tap cannot send a second
        // request.
        _sendButton.setEnabled(false);
        showProgress(getString(R.string.sending));

        String url = host + "forgot";
        Log.e("URL", url);
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            _sendButton.setEnabled(true);
            try {
                // Every value is read with getString, which turns numbers and booleans into text;
                // a body that is not a JSON object lands in the catch and shows the connection
                // error.
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                // Only the exact text "OK" counts as success; a missing or different status goes
                // to the error branch, where map.get("error") is null if the server sent no
                // "error" key.
                if ("OK".equals(map.get("status"))) {
                    Intent intent = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                    intent.putExtra("email", email);
                    // Falls back to "email" when the server does not say where the code went; for
                    // example, {"status":"OK"} passes target "email".
                    intent.putExtra("target", map.containsKey("target") ? map.get("target") : "email");
                    startActivity(intent);
                    // Finishing here means Back from the reset screen does not return to this
                    // form.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            _sendButton.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // For a POST, Volley sends these params as a form-encoded body.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        // Default timeout with zero retries and no backoff: Volley does not resend a timed-out
        // request, so one tap issues one request.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        queue.add(request);
    }
}

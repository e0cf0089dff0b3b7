/*
 * Screen that activates the signed-in account by sending a six-digit code to the server's activate
 * endpoint. The code comes from the text field, from an SMS passed to messageReceived, or, if 30
 * seconds pass first, from a generated number sent with valid set to "0" instead of "1". activate
 * checks the code and starts one ActivateTask at a time. A successful result marks the session
 * active and logged in and opens the next screen; a failed one shows the error. A resend link,
 * shown after an SMS timeout, asks the server through a Volley queue to send the SMS again.
 */
package ec.unomas.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateActivity extends AppCompatActivity implements SmsListener {
    /**
     * Matches a run of one to six digits; messageReceived keeps the last such run, but validate
     * still requires exactly six characters, so a shorter run is rejected there.
     */
    public static final String OTP_REGEX = "[0-9]{1,6}";
    /**
     * Sent to the server as the "valid" field: "1" for a code typed or read from an SMS, "0" for
     * the generated code from sendAutomatically. ActivateTask reads this field when it builds the
     * request, not when the task is created.
     */
    private String valid;
    private ProgressDialog progressDialog;
    /**
     * Base API URL from resources; endpoint paths such as "activate" and "resend/sms" are appended
     * to it with no separator in between.
     */
    private String host;
    SessionManager session;
    @BindView(R.id.code)
    EditText _codeText;
    @BindView(R.id.sms_note)
    TextView _smsNote;
    @BindView(R.id.resend_sms)
    TextView _resend_sms;
    @BindView(R.id.activate_button)
    Button _activateButton;
    private Handler mHandler;
    /**
     * Created on the first resendSMS call, reused for later resends and stopped in onDestroy.
     */
    private RequestQueue mRequestQueue;
    /**
     * Non-null while an activation request is in flight; activate returns early in that case, and
     * onPostExecute or onCancelled clears it.
     */
    private ActivateTask mActivateTask = null;
    /**
     * Read from the "is_new" intent extra; true opens InicioActivity after success, false opens
     * MainActivity.
     */
    private Boolean is_new = false;
    /**
     * Filled in onCreate from the session; id, token and phone go into each activate request, and
     * the token alone into each resend request.
     */
    private User usuario = new User();
    private Profile profile = new Profile();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        host = getString(R.string.api_url);
        ButterKnife.bind(this);

        // Get user details
        session = new SessionManager(getApplicationContext());
        // A key missing from the session map leaves the matching field null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        profile.setPhone(user.get("phone"));
        mHandler = new Handler();
        _resend_sms.setOnClickListener(v -> resendSMS());
        // Stays hidden until onTimeout or a successful resend schedules showResendTxt.
        _resend_sms.setVisibility(View.GONE);
        is_new = getIntent().getBooleanExtra("is_new", false);


        // A button press always sends with valid "1", even after sendAutomatically has set it to
        // "0".
        _activateButton.setOnClickListener(v -> { valid = "1"; activate(); });
        valid = "1";
        // After 30 000 ms a generated code is submitted unless the activity is destroyed first;
        // typing a code or a failed manual attempt does not cancel this.
        mHandler.postDelayed(sendAutomatically, 30000);
    }

    @Override
    protected void onDestroy() {
        // Both runnables are inner objects that call activate or touch views, so they are removed
        // here to keep them from running after the activity is gone.
        mHandler.removeCallbacks(sendAutomatically);
        mHandler.removeCallbacks(showResendTxt);
        if (mRequestQueue != null) mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow logs the user out and closes the screen rather than only going back.
        if(item.getItemId() == android.R.id.home){
            session.logoutUser();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void activate() {
        // Only one ActivateTask runs at a time; button presses, SMS arrivals or the timed
        // submission that come in while one is pending are dropped.
        if (mActivateTask != null) return;

        // An invalid code re-enables the button and starts no request.
        if (!validate()) {
            onSendFailed();
            return;
        }

        // The resend link stays hidden after this; onSendFailed re-enables only the button.
        _resend_sms.setVisibility(View.GONE);
        _activateButton.setEnabled(false);
        String code = _codeText.getText().toString().trim();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.activating), Toast.LENGTH_SHORT).show();

        mActivateTask = new ActivateTask(code);
        mActivateTask.execute((Void) null);
    }

    public void onSendSuccess() {
        _activateButton.setEnabled(true);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.activated), Toast.LENGTH_SHORT).show();
        // Runs after onPostExecute has started the next activity, so this screen leaves the back
        // stack.
        finish();
    }

    public void onSendFailed() {
        _activateButton.setEnabled(true);
    }

    /**
     * Accepts only a trimmed code of exactly six characters and does not check that they are
     * digits. Example: "" shows the required-field toast, "12345" shows the invalid-code toast.
     * The local flag shadows the valid field.
     */
    public boolean validate() {
        boolean valid = true;

        String code = _codeText.getText().toString().trim();

        if (code.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
            _codeText.requestFocus();
            valid = false;
        } else if (code.length() != 6) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_code), Toast.LENGTH_SHORT).show();
            _codeText.requestFocus();
            valid = false;
        }

        return valid;
    }

    @Override
    public void messageReceived(String messageText) {
        // Only the first 18 characters are searched. Example: "Code 12 is 345678" matches "12" and
        // then "345678", and the loop keeps the last, 345678. With no digit the code stays empty
        // and validate rejects it.
        messageText = messageText.substring(0, Math.min(18, messageText.length()));
        String code = "";
        Pattern p = Pattern.compile(OTP_REGEX);
        Matcher m = p.matcher(messageText);
        while(m.find()) {
            code = m.group();
        }

        _codeText.setText(code);
        _smsNote.setText("");
        valid = "1";
        activate();
    }

    @Override
    public void onTimeout() {
        _smsNote.setText(getResources().getString(R.string.sms_timeout));
        // The resend link appears half a second after the timeout note.
        mHandler.postDelayed(showResendTxt, 500);
    }

    Runnable showResendTxt = new Runnable() {
        @Override
        public void run() {
            _resend_sms.setVisibility(View.VISIBLE);
        }
    };

    // Activates with a generated code, flagged as not validated, when no SMS code was entered in time
    Runnable sendAutomatically = new Runnable() {
        @Override
        public void run() {
            // Marks this attempt as not confirmed by SMS before filling the field and calling
            // activate.
            valid = "0";
            // Both bounds have six digits, the length that validate requires.
            _codeText.setText(String.valueOf(Utils.randomNumber(111111, 999999)));
            activate();
        }
    };

    public void showProgress(String message) {
        try {
            // A new dialog is made on each call and stored in progressDialog, which the resend
            // callbacks dismiss.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            // If getWindow returns null, the exception is swallowed and no dialog is shown, but
            // progressDialog is already set, so the later dismiss calls still have an object.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException e){}
    }

    @SuppressLint("StaticFieldLeak")
    public class ActivateTask extends AsyncTask<Void, Void, Boolean> {

        private String code;
        /**
         * Failure message: the server's "error" value, a fixed connection text for a non-200
         * status, or the error_conexion string when an exception is thrown.
         */
        private String error;

        ActivateTask(String code) {
            this.code = code.trim();
            error = "";
        }

        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(Void... voids) {
            if(!error.equals("")) return false;

            HttpClient httpClient = null;
            HttpResponse response = null;
            try {
                // JSON body with the user id, token, phone, entered code and the current valid
                // flag.
                JSONObject postData = new JSONObject();
                postData.put("user_id", usuario.getId());
                postData.put("token", usuario.getAuthToken());
                postData.put("phone", profile.getPhone());
                postData.put("code", code);
                postData.put("valid", valid);

                httpClient = HttpClientBuilder.create().build();
                String url = host + "activate";
                Log.e("URL", url);
                HttpPost request = new HttpPost(url);
                // The body is encoded as UTF-8 and sent with JSON Accept and Content-type headers.
                StringEntity params = new StringEntity(postData.toString(), "UTF-8");
                request.setEntity(params);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                response =
                        httpClient.execute(request);

                // Only status 200 is parsed; any other status fails with a fixed connection
                // message.
                if(response.getStatusLine().getStatusCode() == 200){
                    String json = EntityUtils.toString(response.getEntity());
                    JSONObject dataJSON = new JSONObject(json);
                    // getString turns each top-level value into text, so numbers or nested objects
                    // end up in string form.
                    Iterator<?> keys = dataJSON.keys();
                    Map< String, String > data = new HashMap<>();
                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        String value = dataJSON.getString(key);
                        data.put(key, value);
                    }

                    // A response without a "status" key is handled as a failure.
                    if("OK".equals(data.get("status"))) return true;
                    else {
                        // Can be null when the response has no "error" key.
                        error = data.get("error");
                        return false;
                    }

                }else{
                    error = "Error de conexión";
                    return false;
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
            }catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                // Runs on success, failure and exception alike, releasing the response and the
                // client.
                HttpClientUtils.closeQuietly(response);
                HttpClientUtils.closeQuietly(httpClient);
            }


            // Reached only after one of the exceptions above was caught.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a later activate call can start a new task.
            mActivateTask = null;

            if (success) {
                // The session is marked active and logged in before the next screen opens.
                session.activate();
                session.setLogin();
                if(is_new)
                    startActivity(new Intent(getApplicationContext(), InicioActivity.class));
                else startActivity(new Intent(getApplicationContext(), MainActivity.class));
                onSendSuccess();
            } else {
                // Shows the error on the root content view and re-enables the button.
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mActivateTask = null;
            onSendFailed();
        }
    }

    public void resendSMS() {
        showProgress(getResources().getString(R.string.resending));
        // Form-encoded POST that carries only the auth token, supplied by getParams.
        String url = host + "resend/sms";
        Log.e("URL", url);
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        RequestQueue requestQueue = mRequestQueue;
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // The dialog from showProgress is dismissed on both the success path and the error
            // path.
            progressDialog.dismiss();
            try {
                JSONObject dataJSON = new JSONObject(response);
                Iterator<?> keys = dataJSON.keys();
                Map< String, String > data = new HashMap<>();
                while( keys.hasNext() ) {
                    String key = (String) keys.next();
                    String value = dataJSON.getString(key);
                    data.put(key, value);
                }

                // A response without a "status" key is handled as a failure.
                if("OK".equals(data.get("status"))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    _resend_sms.setVisibility(View.GONE);
                    // After a successful resend the link is hidden for 60 000 ms before
                    // showResendTxt shows it again.
                    mHandler.postDelayed(showResendTxt, 60000);
                }
                else Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                //Adding parameters to request
                params.put("token", usuario.getAuthToken());
                //returning parameters
                return params;
            }
        };

        // Default timeout with no retries and no backoff, so each request is tried once.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0f);
        request.setRetryPolicy(policy);
        // The request joins the shared queue, so stopping the queue in onDestroy also halts it
        // while it is still pending.
        requestQueue.add(request);
    }
}

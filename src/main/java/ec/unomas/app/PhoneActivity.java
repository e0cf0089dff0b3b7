/*
 * Collects a phone number and asks the server to send an SMS to it before the user moves on to
 * ActivateActivity. onCreate binds the views, loads the user's token, name and country code from
 * SessionManager, and reads the "is_new" extra. send validates the number, shows a blocking
 * progress dialog and starts UpdatePhoneTask. The task's UI-thread callbacks either store the
 * phone in the session and open ActivateActivity, passing "is_new" on, or show the error and
 * re-enable the button. The Google API client callbacks only write log lines.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.models.Country;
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

public class PhoneActivity extends AppCompatActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
    /**
     * Base API URL; "send/sms" is appended to it without a separator.
     */
    private String host;
    private UpdatePhoneTask mUpdatePhoneTask = null;
    /**
     * Read from the launching intent, defaulting to false, and only passed on to ActivateActivity.
     */
    private Boolean is_new = false;
    private User usuario;
    private ProgressDialog progressDialog;
    SessionManager session;
    @BindView(R.id.phone) EditText _phoneText;
    @BindView(R.id.send_button) Button _sendButton;

    public PhoneActivity() {
        this.usuario = new User();
    }

    /**
     * Views are bound before the session is read here; the country code stored on the profile is
     * what validate later checks.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_phone);
        this.host = this.getString(R.string.api_url);

        ButterKnife.bind(this);

        this.session = new SessionManager(this.getApplicationContext());
        HashMap<String,String> user = this.session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));
        this.usuario.setFirstName(user.get("first_name"));
        this.usuario.setLastName(user.get("last_name"));
        // Only the code is set on this Country; validate reads nothing else from it.
        Country country = new Country();
        country.setCode(user.get("country_code"));
        this.usuario.getProfile().setCountry(country);

        this.is_new = this.getIntent().getBooleanExtra("is_new", false);

        this._sendButton.setOnClickListener((e) -> {
            PhoneActivity.this.send();
        });
    }

    /**
     * The button is disabled before the task starts and is re-enabled by onSendSuccess or
     * onSendFailed.
     */
    public void send(){
        if(!this.validate()) {
            this.onSendFailed();
        } else {
            this._sendButton.setEnabled(false);
            this.progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage("Enviando...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();

            // Trimmed the same way as in validate, so the value sent is the one that passed the
            // length check.
            String phone = this._phoneText.getText().toString().trim();
            this.mUpdatePhoneTask = this.new UpdatePhoneTask(phone);
            this.mUpdatePhoneTask.execute((Void)null);
        }
    }

    /**
     * Forwards is_new so ActivateActivity gets the same flag this screen received.
     */
    public void onSendSuccess() {
        this._sendButton.setEnabled(true);
        Intent intent = new Intent(this.getApplicationContext(), ActivateActivity.class);
        intent.putExtra("is_new", is_new);
        this.startActivity(intent);
        this.finish();
    }
    public void onSendFailed() { this._sendButton.setEnabled(true); }

    /**
     * Only a non-empty trimmed value is required, plus exactly 10 characters when the country code
     * is "EC". For "EC" a 9-character entry fails, while any non-empty entry passes for other
     * codes. The characters themselves are not checked.
     */
    public boolean validate() {
        String phone = this._phoneText.getText().toString().trim();
        boolean valid = true;

        if(phone.isEmpty()) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.phone_required), Toast.LENGTH_SHORT).show();
            this._phoneText.requestFocus();
            valid = false;
        } else if(this.usuario.getProfile().getCountry().getCode().equals("EC") && phone.length() != 10) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error_phone_not_valid), Toast.LENGTH_SHORT).show();
            this._phoneText.requestFocus();
            valid = false;
        }

        return valid;
    }

    //Google play services
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.e("SMS", "PointerCaptureChanged");
    }
    public void onConnected(Bundle connectionHint) {
        Log.e("SMS", "Connected");
    }
    public void onConnectionSuspended(int cause) {
        Log.e("SMS", "Connection Suspended");
    }
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("SMS", "Connection Failed");
    }

    /**
     * Posts the token and phone number to "send/sms" in the background and hands a boolean and an
     * error message to the UI-thread callbacks.
     */
    public class UpdatePhoneTask extends AsyncTask<Void, Void, Boolean> {
        private String phone;
        private String error;

        UpdatePhoneTask(String phone) {
            this.phone = phone.trim();
            this.error = "";
        }

        /**
         * Returns true only for HTTP 200 with "status" equal to "OK"; every other path returns
         * false with error set.
         */
        protected Boolean doInBackground(Void... params) {
            if(!this.error.equals(""))
                return false;

            CloseableHttpClient httpClient = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", PhoneActivity.this.usuario.getAuthToken());
                jsonObject.put("phone", this.phone);
                httpClient = HttpClientBuilder.create().build();
                String url = PhoneActivity.this.host+"send/sms";

                HttpPost postRequest = new HttpPost(url);
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                postRequest.setEntity(stringEntity);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(postRequest);

                if(response.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject object = new JSONObject(body);
                    Iterator<?> keys = object.keys();
                    // Every top-level value is read as a string, so the check below compares
                    // strings only.
                    Map<String, String> aux = new HashMap<String, String>();

                    while(keys.hasNext()) {
                        String k = (String)keys.next();
                        String v = object.getString(k);
                        aux.put(k, v);
                    }

                    // A response without a "status" key is handled as a failure.
                    if("OK".equals(aux.get("status")))
                        return true;
                    else
                        this.error = aux.get("error");
                } else {
                    // Any status other than 200 shows the generic connection error; the body is
                    // not read.
                    this.error = PhoneActivity.this.getResources().getString(R.string.error_conexion);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = PhoneActivity.this.getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = PhoneActivity.this.getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                this.error = PhoneActivity.this.getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = PhoneActivity.this.getResources().getString(R.string.error_conexion);
            } finally {
                // The client is null if building it failed or an exception came first, hence the
                // check; a failure to close is only printed.
                if(httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }

        /**
         * Runs on the UI thread; phone here is the task's trimmed copy, which is what gets saved
         * in the session.
         */
        protected void onPostExecute(final Boolean success) {
            PhoneActivity.this.mUpdatePhoneTask = null;
            PhoneActivity.this.progressDialog.dismiss();

            if(success) {
                PhoneActivity.this.session.updatePhone(phone);
                PhoneActivity.this.onSendSuccess();
            } else {
                // The error is shown on the activity's root content view: either the server's
                // "error" value or the connection-error string.
                ShowMessage.danger(this.error, PhoneActivity.this.findViewById(android.R.id.content));
                PhoneActivity.this.onSendFailed();
            }
        }

        /**
         * onPostExecute does not run after a cancellation, so this repeats its cleanup and
         * re-enables the button.
         */
        protected void onCancelled() {
            PhoneActivity.this.mUpdatePhoneTask = null;
            PhoneActivity.this.progressDialog.dismiss();
            PhoneActivity.this.onSendFailed();
        }
    }
}

/*
 * Registers this device for the signed-in user by sending a code the user types to the server.
 * onCreate loads the user's id, token and email from SessionManager into the User object and binds
 * the views. confirm runs validate, then disables the button, shows a blocking progress dialog and
 * starts NewDeviceTask. The task posts the code in the background, and its UI-thread callbacks
 * either mark the session as logged in and open MainActivity, or show the error and re-enable the
 * button.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceActivity extends AppCompatActivity {
    /**
     * Base API URL from resources; request paths are appended to it directly, so it must already
     * end where "devices/store" can follow.
     */
    private String host;
    /**
     * Holds the running task; set by confirm and cleared in onPostExecute or onCancelled.
     */
    private NewDeviceTask mNewDeviceTask = null;
    private ProgressDialog progressDialog;
    private User usuario;
    SessionManager session;
    @BindView(R.id.code) EditText _codeText;
    @BindView(R.id.new_device_button) Button _newDeviceButton;
    @BindView(R.id.textView2) TextView _mensaje;

    /**
     * The User is created here so that onCreate can fill it from the session before any request
     * reads it.
     */
    public NewDeviceActivity() {
        this.usuario = new User();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_new_device);
        this.host = this.getString(R.string.api_url);

        this.session = new SessionManager(this.getApplicationContext());
        HashMap<String, String> user = this.session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        this.usuario.setAuthToken(user.get("auth_token"));
        this.usuario.setEmail(user.get("email"));

        // Must run before _mensaje is used below, because the @BindView fields stay null until
        // binding.
        ButterKnife.bind(this);

        // Emails without "@gmail" get a different instruction text; the others keep the layout's
        // default.
        if(!this.usuario.getEmail().contains("@gmail"))
            this._mensaje.setText(this.getResources().getString(R.string.p_new_device2));

        this._newDeviceButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        NewDeviceActivity.this.confirm();
                    }
                }
        );
    }

    /**
     * Entry point for the button; the button stays disabled until the task reports success or
     * failure, which blocks a second concurrent request.
     */
    public void confirm(){
        if(!this.validate()) {
            this.onConfirmationFailed();
        } else {
            this._newDeviceButton.setEnabled(false);
            // The dialog is not cancelable, so the user stays on this screen until the task's
            // callbacks dismiss it.
            this.progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(this.getResources().getString(R.string.confirming));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();

            // The code is read again here rather than taken from validate, and is trimmed the same
            // way so it matches what validate accepted.
            String code = this._codeText.getText().toString().trim();
            this.mNewDeviceTask = new NewDeviceTask(code);
            this.mNewDeviceTask.execute((Void)null);
        }
    }

    /**
     * Only reached from onPostExecute after the server answered "OK"; finish removes this screen
     * from the back stack.
     */
    public void onSendSuccess() {
        this._newDeviceButton.setEnabled(true);
        Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
        this.startActivity(intent);
        this.finish();
    }
    public void onConfirmationFailed() { this._newDeviceButton.setEnabled(true); }

    /**
     * Accepts only a trimmed code of exactly 6 characters: "12345" gets the invalid-code error, "
     * 123456 " passes, and an empty field gets the required-field error; the characters themselves
     * are not checked.
     */
    public boolean validate() {
        String code = this._codeText.getText().toString().trim();
        boolean valid = true;

        // Clears any error left from an earlier attempt so a now-valid entry shows no stale
        // message.
        this._codeText.setError(null);

        if(code.isEmpty()) {
            this._codeText.setError(this.getString(R.string.error_field_required));
            valid = false;
        } else if(code.length() != 6) {
            this._codeText.setError(this.getString(R.string.error_invalid_code));
            valid = false;
        }

        return valid;
    }

    /**
     * Runs the network call off the UI thread; error carries the message from doInBackground to
     * onPostExecute.
     */
    private class NewDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private String code;
        private String error;

        /**
         * error starts empty so the guard at the top of doInBackground lets the request go ahead.
         */
        NewDeviceTask(String code) {
            this.code = code.trim();
            this.error = "";
        }

        protected Boolean doInBackground(Void... params) {
            if(!this.error.equals(""))
                return false;

            HttpClient httpClient = null;
            try {
                // Request body is a JSON object with the user id, the auth token and the code.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", NewDeviceActivity.this.usuario.getId());
                jsonObject.put("token", NewDeviceActivity.this.usuario.getAuthToken());
                jsonObject.put("code", this.code);

                httpClient = HttpClientBuilder.create().build();
                String url = NewDeviceActivity.this.host+"devices/store";

                Log.e("URL", url);

                HttpPost postRequest = new HttpPost(url);
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                postRequest.setEntity(stringEntity);
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(postRequest);

                // Any status other than 200 is reported as a connection error; the body is discarded
                // unparsed.
                if(response.getStatusLine().getStatusCode() == 200) {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject object = new JSONObject(body);
                    // Every top-level value is read as a string into aux, so the checks below only
                    // compare strings.
                    Iterator<?> keys = object.keys();
                    Map<String, String> aux = new HashMap<String, String>();

                    while(keys.hasNext()) {
                        String k = (String)keys.next();
                        String v = object.getString(k);
                        aux.put(k, v);
                    }

                    // A 200 body without a "status" key is handled as a failure.
                    if("OK".equals(aux.get("status")))
                        return true;
                    else
                        this.error = aux.get("error");
                } else {
                    // Reads and releases the unused body before returning; the finally block below
                    // still closes the client.
                    EntityUtils.consume(response.getEntity());
                    this.error = NewDeviceActivity.this.getResources().getString(R.string.conection_error);
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } finally {
                // Runs on every path, including the early returns, so the client is always closed.
                HttpClientUtils.closeQuietly(httpClient);
            }

            // Reached after a caught exception or a 200 reply whose status is not "OK".
            return false;
        }

        /**
         * Runs on the UI thread; the dialog is dismissed before either outcome so it never
         * outlives the request.
         */
        protected void onPostExecute(final Boolean success) {
            NewDeviceActivity.this.mNewDeviceTask = null;
            NewDeviceActivity.this.progressDialog.dismiss();
            if(success) {
                // Marks the session as logged in only after the server confirmed the device.
                NewDeviceActivity.this.session.setLogin();
                Toast.makeText(NewDeviceActivity.this.getApplicationContext(), NewDeviceActivity.this.getResources().getString(R.string.device_stored), Toast.LENGTH_SHORT).show();
                NewDeviceActivity.this.onSendSuccess();
            } else {
                // Shows whatever text doInBackground stored: the server's "error" value, the
                // connection-error string or an exception message.
                Toast.makeText(NewDeviceActivity.this.getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
                NewDeviceActivity.this.onConfirmationFailed();
            }
        }

        /**
         * On cancellation, onPostExecute does not run, so this repeats its cleanup and re-enables
         * the button.
         */
        protected void onCancelled() {
            NewDeviceActivity.this.mNewDeviceTask = null;
            NewDeviceActivity.this.progressDialog.dismiss();
            NewDeviceActivity.this.onConfirmationFailed();
        }
    }
}

/*
 * Lets a signed-in user ask the server to send an email verification. A tap on the send button
 * disables it, shows a blocking progress dialog and starts a background task that posts the stored
 * auth token as JSON. The task's boolean result comes back on the UI thread. On success the
 * confirmation screen opens and this one closes; otherwise the server or connection message is
 * shown and the button is enabled again.
 */
package ec.unomas.app.support;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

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

public class VerifyEmailActivity extends AppCompatActivity {

    SessionManager session;
    private String host;
    @BindView(R.id.send_button) Button _forgotButton;
    private ProgressDialog progressDialog;
    /**
     * Holds the running task between send() and its completion callbacks, which set it back to
     * null.
     */
    private ChangeEMailTask mForgotTask = null;
    /**
     * Only the auth token is filled in, by onCreate; the background task reads it when it builds
     * the request body.
     */
    private User usuario = new User();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        // The token is read from the saved session under the "auth_token" key, and the request
        // uses whatever value is stored there.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));

        // The endpoint path is appended to this value with no separator, so the resource must end
        // with a slash for the URL to be well formed.
        this.host = getString(R.string.api_url);

        // Binding must follow setContentView, because the binder looks the button up in the
        // inflated layout; without it the next line would dereference a null field.
        ButterKnife.bind(this);
        _forgotButton.setOnClickListener(v -> send());

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void send() {

        // Disabling the button first keeps a second tap from starting a parallel request;
        // onSendSuccess or onSendFailed enables it again.
        _forgotButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set the progressdialog indeterminate
        progressDialog.setIndeterminate(true);

        progressDialog.setMessage(getResources().getString(R.string.sending));
        // Neither back nor an outside touch can dismiss the dialog, so it stays up until the task
        // callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        // A fresh task is created for each tap because an AsyncTask instance can be executed only
        // once.
        this.mForgotTask = new ChangeEMailTask();
        this.mForgotTask.execute((Void) null);
    }

    /**
     * Runs on the UI thread after an "OK" reply, moving the user to the confirmation screen and
     * removing this one from the back stack.
     */
    public void onSendSuccess() {
        this._forgotButton.setEnabled(true);
        startActivity(new Intent(getApplicationContext(), ConfirmEmailActivity.class));
        finish();
    }

    public void onSendFailed() {
        this._forgotButton.setEnabled(true);
    }



    /**
     * Performs the HTTP call off the main thread and keeps a user-facing message in error for
     * onPostExecute to show.
     */
    public class ChangeEMailTask extends AsyncTask<Void, Void, Boolean> {
        private String error = "";

        ChangeEMailTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            if( !this.error.equals("") )
                return false;

            HttpClient httpClient = null;
            try {
                final JSONObject json = new JSONObject();
                json.put("token", usuario.getAuthToken());

                httpClient = HttpClientBuilder.create().build();

                String resultValue = "";
                HttpResponse response = null;

                String url = host+"profile/verify/email";
                HttpPost post = new HttpPost(url);

                StringEntity jsonStringEntity = new StringEntity( json.toString(), "UTF-8" );
                post.setEntity(jsonStringEntity);
                post.setHeader("Accept", "application/json" );
                post.setHeader("Content-type", "application/json" );
                response = httpClient.execute(post);


                // Only HTTP 200 bodies are parsed; any other status sets the connection message
                // and falls through to the final return false.
                if( response.getStatusLine().getStatusCode() == 200 ){
                    resultValue = EntityUtils.toString( response.getEntity() );

                    JSONObject jsonResult = new JSONObject(resultValue);
                    // Every top-level key is copied into a string map. For example,
                    // {"status":"OK"} yields true, while {"status":"FAIL","error":"Expired"}
                    // yields false with error set to "Expired".
                    Iterator<String> iter = jsonResult.keys();
                    Map<String, String> mapResult = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonResult.getString(key);
                        mapResult.put(key, value);
                    }

                    // A reply without a status key is handled as a failure.
                    if ("OK".equals(mapResult.get("status"))) {
                        return true;
                    } else {
                        this.error = mapResult.get("error");
                        return false;
                    }
                }else{
                    this.error = getResources().getString(R.string.conection_error);
                }

            } catch (UnsupportedEncodingException e) {
                // Encoding, protocol, network and JSON failures all map to the same connection
                // message, so the user sees one text for each of them.
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = getResources().getString(R.string.error_conexion);
            } finally {
                // Closing in finally releases the client on every path, including the early
                // returns in the 200 branch.
                HttpClientUtils.closeQuietly(httpClient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference and dismissing the dialog before the branch means neither
            // outcome leaves the dialog showing.
            mForgotTask = null;
            progressDialog.dismiss();

            if (success) {
                onSendSuccess();
            } else {
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation shows no message but still re-enables the button so the user can retry.
            mForgotTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }

}

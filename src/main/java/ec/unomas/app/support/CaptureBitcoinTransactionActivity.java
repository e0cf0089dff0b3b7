/*
 * Lets a signed-in user submit a transaction id for capture. The send button runs validate, then
 * send shows a blocking progress dialog and starts CaptureTransactionTask, which posts the id and
 * the session's auth token as JSON on a background thread. The task keeps its outcome in its own
 * estado and error fields. onPostExecute, back on the UI thread, reads those fields, closes the
 * dialog and hands off to onSendSuccess or onSendFailed. The button stays disabled while a request
 * runs and is re-enabled on each way out.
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

public class CaptureBitcoinTransactionActivity extends AppCompatActivity {
    @BindView(R.id.transaction_id)
    EditText _transaction_id;
    @BindView(R.id.send_button)
    Button _captureButton;
    SessionManager session;
    /**
     * Holds the task started by send until onPostExecute or onCancelled sets it back to null.
     */
    private CaptureTransactionTask mCaptureTask = null;
    private ProgressDialog progressDialog;
    /**
     * Base API URL from resources. Request paths are appended to it with no separator added, so it
     * must end with a slash for "wallet/capture/bitcoin" to form a valid path.
     */
    private String host;
    /**
     * Only carries the auth token read in onCreate into the request body.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_bitcoin_transaction);
        // session manager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setAuthToken(userDetails.get("auth_token"));
        host = getString(R.string.api_url);
        // Binding must come before the listener is set, because _captureButton is filled in only
        // by ButterKnife.bind.
        ButterKnife.bind(this);
        _captureButton.setOnClickListener((v) -> {
            send();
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

    public void send() {
        if (!validate()) {
            _captureButton.setEnabled(true);
            return;
        }

        // Blocks repeat presses while the request runs; onSendSuccess and onSendFailed turn it
        // back on.
        _captureButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.capturing));
        // With both cancel flags off, the user cannot close the dialog. Only onPostExecute or
        // onCancelled dismiss it, so the screen stays blocked until the task ends.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The same trimmed value that validate has just checked is handed to the task.
        String transaction_id = _transaction_id.getText().toString().trim();

        mCaptureTask = new CaptureTransactionTask(transaction_id);
        mCaptureTask.execute((Void) null);
    }

    /**
     * Receives the reply's "estado" value. Exactly "CAPTURADO" shows the captured message and any
     * other value shows the already-captured one; for example "capturado" in lower case takes the
     * second branch, since equals is case-sensitive. The input is cleared in both cases.
     */
    public void onSendSuccess(String estado) {
        _captureButton.setEnabled(true);
        _transaction_id.setText("");
        if (estado.equals("CAPTURADO")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.captured), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_captured), Toast.LENGTH_SHORT).show();
        }
    }

    public void onSendFailed() {
        _captureButton.setEnabled(true);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.transaction_not_found), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the trimmed id. Empty gives the required-field error, and any length other than 64
     * gives the not-valid error; for example "  abc  " trims to 3 characters and fails. Only a
     * 64-character value returns true, and the characters themselves are not checked.
     */
    public boolean validate() {
        boolean valid = false;

        String transaction_id = _transaction_id.getText().toString().trim();

        // Clears an error left from an earlier attempt, so an entry that is now valid shows none.
        _transaction_id.setError(null);

        if (transaction_id.isEmpty()) {
            _transaction_id.setError(getString(R.string.error_field_required));
        } else if (transaction_id.length() != 64) {
            _transaction_id.setError(getString(R.string.error_transaction_not_valid));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Runs the capture request off the UI thread. doInBackground writes estado or error, and
     * onPostExecute reads them afterwards on the UI thread.
     */
    public class CaptureTransactionTask extends AsyncTask<Void, Void, Boolean> {
        private String txid;
        private String error;
        private String estado;

        CaptureTransactionTask(String transaction) {
            txid = transaction.trim();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!error.equals("")) return false;
            HttpClient httpclient = null;
            try {
                httpclient = HttpClientBuilder.create().build();
                JSONObject json = new JSONObject();
                json.put("txid", txid);
                json.put("token", usuario.getAuthToken());
                String url = host + "wallet/capture/bitcoin";
                HttpPost httppost = new HttpPost(url);
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpclient.execute(httppost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Only HTTP 200 has its body parsed. Any other code, for example 500, sets the
                // connection-error message without reading the body.
                if (statusCode == 200) {
                    String string = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jroot = new JSONObject(string);
                    // formatear json
                    Map<String, String> json_map = new HashMap<>();
                    // Flattens the top-level reply into a string map, since getString turns
                    // numbers and booleans into text. A body that is not a JSON object has already
                    // thrown JSONException in the constructor above.
                    Iterator iter = jroot.keys();
                    while (iter.hasNext()) {
                        String k = (String) iter.next();
                        json_map.put(k, jroot.getString(k));
                    }
                    // A reply without "status" is handled as a failure.
                    if ("OK".equals(json_map.get("status"))) {
                        // Kept for onSendSuccess, which picks its message from it.
                        this.estado = json_map.get("estado");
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
                // Runs whether the request returned or threw, so the client is closed on every
                // path; closeQuietly swallows errors from closing.
                HttpClientUtils.closeQuietly(httpclient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mCaptureTask = null;
            progressDialog.dismiss();
            if (success) {
                onSendSuccess(estado);
            } else {
                // On failure two messages appear: first the task's error through ShowMessage, then
                // the fixed not-found toast from onSendFailed.
                ShowMessage.danger(error, findViewById(android.R.id.content));
                onSendFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mCaptureTask = null;
            progressDialog.dismiss();
            onSendFailed();
        }
    }
}

/*
 * Hosts the notifications screen and a menu action that marks every notification as read. The
 * action asks for confirmation, shows a blocking progress dialog and sends a POST with the session
 * token. On an "OK" status it refreshes the main screen's counter and reloads the notifications
 * list, and any other status shows the server's error text. Closing the screen also refreshes the
 * counter.
 */
package ec.unomas.app.notifications;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity{

    private UNOMAS unomas;
    private User usuario;
    private String host;
    private ProgressDialog progressDialog;
    SessionManager session;

    /**
     * The user object exists before onCreate, which fills in only the auth token.
     */
    public NotificationsActivity(){
        usuario = new User();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));

        // The endpoint path is appended with no separator, so this base string must end where the
        // path can start.
        host = getString(R.string.api_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mark_as_read, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if(id == R.id.action_mark_as_read){
            showConfirmMarkAsReadDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The counter is refreshed only if the main screen is still registered on the application
        // object.
        if(unomas.mainActivity != null){
            unomas.mainActivity.loadNotificationCounter();
        }
    }

    private void showConfirmMarkAsReadDialog(){
        new MaterialDialog.Builder(this)
            .title(R.string.mark_as_read)
            .content(R.string.confirm_mark_as_read)
            .positiveText(R.string.confirm)
            .onPositive((dialog, which) -> {
                markAllAsRead();
            })
            .negativeText(R.string.cancel)
            .show();
    }

    /**
     * Non-cancellable and ignores outside taps, so the user waits until the request's success or
     * error handler dismisses it.
     */
    public void showProgress(String message){
        progressDialog = null;
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void markAllAsRead(){
        showProgress(getResources().getString(R.string.wait));

        RequestQueue rq = HelperUtil.getRequestQueue(this);

        String url = host + "notifications/readed/all";

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, response -> {
            // The dialog is closed before parsing, so a JSON failure below only prints the trace
            // and shows no message.
            progressDialog.dismiss();

            try {
                JSONObject responseJSON = new JSONObject(response);

                Iterator<String> keys = responseJSON.keys();
                Map<String, String> data = new HashMap<>();

                // Each top-level value is read with getString, which turns numbers and booleans
                // into text, so a status sent as text is compared as is.
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, responseJSON.getString(key));
                }

                String status = data.get("status");
                // A reply without "status" is handled as a failure.
                if("OK".equals(status)) {
                    if(unomas.mainActivity!=null) {
                        unomas.mainActivity.loadNotificationCounter();
                    }
                    // The list reloads only if the notifications fragment is registered on the
                    // application object.
                    if(unomas.notificationsFragment!=null) {
                        unomas.notificationsFragment.reload();
                    }
                } else {
                    // Shows the server's "error" field as the message.
                    Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Any network or server failure closes the dialog and shows a generic connection
            // message.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params  = new HashMap<>();
                // The token is sent as a form field of the POST body.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Volley's default timeout and no retries, so the request is sent once and gives up
        // after the default wait.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
        rq.add(jsObjRequest);

    }
}

/*
 * Edits one user's permissions over one vehicle with two POST requests through the shared Volley
 * queue: load() fetches the permission rows and ticks the list, and save() sends the ticked codes
 * back. Both go through send(), which shows a non-cancellable progress dialog, and its response
 * handler tells the two apart by whether a permissions string was passed. The codes list and the
 * list rows share indexes, and the loaded flag holds save() back until the rows are filled. With
 * no chosen user in the application object, the users list opens instead before any layout is set.
 */
package ec.unomas.app.tracking.users;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user in unomas.currentUser may do with the vehicle in unomas.currentCar: one checkbox
 * per permission, loaded from tracking/users/permissions and saved to
 * tracking/users/permissions/update. Without a chosen user it opens the users list instead.
 */
public class TrackingPermissionsActivity extends AppCompatActivity {

    /**
     * Application object holding the chosen user and vehicle; their ids are read each time a
     * request builds its params.
     */
    private UNOMAS unomas;
    private String host, token;
    private ListView list;
    /**
     * Permission codes in row order: index i here is row i of the list, so save() maps checked
     * positions back to codes through it.
     */
    private final List<String> codes = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * True only after a load response has filled codes and set the checks; cleared again at the
     * start of each reload.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getApplication();
        // Returning right after finish() keeps the rest of onCreate, which reads currentUser, from
        // running.
        if (unomas.currentUser == null) {
            startActivity(new Intent(getApplicationContext(), TrackingUsersActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_tracking_permissions);
        token = new SessionManager(getApplicationContext()).getUserDetails().get("auth_token");
        host = getString(R.string.api_url);

        ((TextView) findViewById(R.id.name)).setText(unomas.currentUser.getFullname());
        list = findViewById(R.id.list_permissions);
        // Multiple choice mode lets isItemChecked report each row's tick on its own, which save()
        // relies on.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.save_btn).setOnClickListener(v -> save());
        load();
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
     * A new dialog is created on each call and kept in the field that the response and error
     * handlers dismiss; back presses and outside taps cannot close it, so it stays until the
     * request ends.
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

    private void load() {
        send("tracking/users/permissions", null);
    }

    private void save() {
        // Until the permissions have loaded, saving would revoke them all, so it loads them again.
        if (!loaded) {
            load();
            return;
        }
        // Example: codes [A, B, C] with rows 0 and 2 checked gives granted [A, C], sent as "A,C";
        // nothing checked sends an empty string, which still counts as a save because it is not
        // null.
        List<String> granted = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            if (list.isItemChecked(i)) granted.add(codes.get(i));
        }
        send("tracking/users/permissions/update", TextUtils.join(",", granted));
    }

    /**
     * Loads the permissions when permissions is null, otherwise saves them (comma-separated codes
     * of the checked rows) and closes the screen.
     */
    private void send(String path, String permissions) {
        // A null permissions argument marks a load; even an empty string means a save, so both the
        // message and the response branch follow this test.
        showProgress(getResources().getString(permissions == null ? R.string.loading : R.string.saving));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + path, response -> {
            progressDialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                // Any status other than OK shows the server's error text, or an empty toast if
                // there is none, and leaves the list as it was.
                if (!obj.getString("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                } else if (permissions == null) {
                    JSONArray array = obj.getJSONArray("permissions");
                    List<String> names = new ArrayList<>();
                    // Cleared before rebuilding, so a JSON error partway through leaves save()
                    // reloading instead of saving from a half-filled codes list.
                    loaded = false;
                    codes.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        codes.add(row.getString("code"));
                        names.add(row.getString("name"));
                    }
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
                    // Checks are set only once the adapter is in place, since setItemChecked
                    // applies to the adapter's rows; a row is ticked when its value is the string
                    // "1".
                    for (int i = 0; i < array.length(); i++) {
                        list.setItemChecked(i, array.getJSONObject(i).getString("value").equals("1"));
                    }
                    loaded = true;
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    // The screen closes only after the server confirms the save; on any failure it
                    // stays open with the checks as they were.
                    finish();
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing field is reported with the connection error message.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // getParams runs when Volley sends the request, so the vehicle and user ids are
                // read from the application object at that moment.
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("user_id", unomas.currentUser.getId());
                if (permissions != null) params.put("permissions", permissions);
                return params;
            }
        };
        // No retries: a failed POST is reported once through the error handler instead of being
        // sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
}

/*
 * Loads the module permissions of one employee at one business from the permission endpoint into
 * three parallel lists and shows them as a multiple-choice list whose checks mirror the access
 * flags. A tap posts the flipped flag for that module to permission/update behind a blocking
 * progress dialog. An OK answer reloads the whole list from the server, while any other outcome
 * puts the checks back from the stored flags. Both requests read the business and employee from
 * the application object when sent, and are tagged with the activity so that closing it cancels
 * them.
 */
package ec.unomas.app.biz;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module access of the employee in unomas.currentEmployee at the business in unomas.myBiz. Each
 * row shows a module with its access; a tap grants or withdraws it.
 */
public class AccesosAllowActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    /**
     * Parallel lists indexed by list position: the module code sent to the server, its access flag
     * and the label shown. load refills all three together, so one position names the same module
     * in each.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<Boolean> access = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_biz_list);
        setTitle(R.string.access_control);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        ListView list = findViewById(R.id.list);
        // The adapter shows only names. The check marks are held by the ListView by position, not
        // by the adapter, which is why restoreChecks sets them separately.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In multiple-choice mode the ListView toggles the row's check before this runs, so the
        // check already shows the wished state. The value sent is the negation of the stored flag:
        // with access false at position 2, ids[2] is sent with access "true".
        list.setOnItemClickListener((parent, view, position, id) ->
                send("permission/update", ids.get(position), String.valueOf(!access.get(position))));
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Every request of this screen is tagged with the activity, so this cancels the pending
        // ones and their callbacks are not delivered after the screen is gone.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Sets each row's check from access. It undoes a tap's toggle when the change was not saved,
     * and applies the flags after a reload.
     */
    private void restoreChecks() {
        ListView list = findViewById(R.id.list);
        for (int i = 0; i < access.size(); i++) list.setItemChecked(i, access.get(i));
    }

    private void load() {
        String url = host + "permission";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    ids.clear();
                    names.clear();
                    access.clear();
                    JSONArray array = res.optJSONArray("permissions");
                    // A missing permissions array leaves the lists empty after the clears; a
                    // missing access field reads as false.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ids.add(obj.optString("code"));
                        names.add(obj.optString("name"));
                        access.add(obj.optBoolean("access"));
                    }
                    adapter.notifyDataSetChanged();
                    // Must come after notifyDataSetChanged so the checks are set against the
                    // refreshed rows.
                    restoreChecks();
                } else {
                    Toast.makeText(getApplicationContext(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // getParams is called when Volley builds the body, so myBiz and currentEmployee
                // must already be set on the application object.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("employee_id", unomas.currentEmployee.getId());
                return params;
            }
        };
        // Zero retries, so a failed post is reported rather than sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        request.setTag(this);
        queue.add(request);
    }

    /**
     * Posts a change to path and reloads the list once the server answers OK.
     */
    private void send(String path, final String code, final String allow) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.sending));
        // Not cancelable, so no second tap can send another change until this one answers. Every
        // callback path below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = host + path;
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // Reloading takes the flags from the server rather than keeping the local
                    // toggle.
                    load();
                } else {
                    restoreChecks();
                    Toast.makeText(getApplicationContext(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                restoreChecks();
                Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            restoreChecks();
            Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("employee_id", unomas.currentEmployee.getId());
                params.put("code", code);
                params.put("access", allow);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        request.setTag(this);
        queue.add(request);
    }
}

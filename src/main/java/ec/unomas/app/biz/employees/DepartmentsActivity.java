/*
 * Keeps two lists in step: departments holds each id and name, and names feeds the adapter, so a
 * list position maps straight to its Department. load posts to departments and rebuilds both
 * lists. send posts a store, update or destroy call behind a blocking progress dialog and, on OK,
 * calls load again, so the screen shows the server's list rather than a local edit. Every request
 * carries the session token and the id of unomas.myBiz.
 */
package ec.unomas.app.biz.employees;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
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
import ec.unomas.app.models.Department;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Departments of the business in unomas.myBiz, the ones DepartmentFragment offers for an employee.
 * The add action creates one by name; a tap renames it and a long press deletes it.
 */
public class DepartmentsActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    /**
     * Carries only the session auth token.
     */
    private User usuario = new User();
    /**
     * Replaced on each send, and the response handlers dismiss whatever dialog this field holds.
     * Because the dialog is not cancelable, a second send cannot start while one is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Has the same order and length as names, because load fills both in one loop.
     */
    private final ArrayList<Department> departments = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_biz_list);
        setTitle(R.string.departments);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        ListView list = findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, R.layout.list_item_black, R.id.name, names);
        list.setAdapter(adapter);
        // A tap opens the name dialog prefilled with that department's name, to rename it.
        list.setOnItemClickListener((parent, view, position, id) -> showNameBox(departments.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            Department department = departments.get(position);
            // Delete sends only the department id. The name is null, so send leaves it out.
            new MaterialDialog.Builder(this)
                    .title(R.string.delete)
                    .content(department.getName())
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> send("departments/destroy", department.getId(), null))
                    .show();
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        });
        load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add) {
            // Passing no department makes the dialog create a new one.
            showNameBox(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no department it creates one; otherwise it renames the one given.
     */
    private void showNameBox(Department department) {
        // The dialog does not accept empty input. The text is trimmed before sending, so "  Ventas
        // " is stored as "Ventas".
        new MaterialDialog.Builder(this)
                .title(R.string.department_name)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getString(R.string.name), department != null ? department.getName() : "", false, (dialog, input) -> {
                    if (department == null) {
                        send("departments/store", null, input.toString().trim());
                    } else {
                        send("departments/update", department.getId(), input.toString().trim());
                    }
                })
                .show();
    }

    private void load() {
        String url = host + "departments";
        Log.e("URL", url);
        // Requests go through the queue that HelperUtil supplies, instead of a queue built here.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // Both lists are cleared together so their positions stay aligned.
                    departments.clear();
                    names.clear();
                    // A missing departments array leaves the list empty.
                    JSONArray array = res.optJSONArray("departments");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Department department = new Department();
                        department.setId(obj.optString("id"));
                        department.setName(obj.optString("name"));
                        departments.add(department);
                        names.add(department.getName());
                    }
                    adapter.notifyDataSetChanged();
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
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Zero retries, so a store call that timed out is not posted a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Posts a change to path and reloads the list once the server answers OK.
     */
    private void send(String path, final String departmentId, final String name) {
        // The dialog cannot be cancelled, so it blocks the screen until the server answers and
        // changes cannot overlap.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = host + path;
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before parsing, so it closes whatever the response holds.
            progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // The list is fetched again rather than edited in place, so a new department
                    // shows with the id the server gave it.
                    load();
                } else {
                    Toast.makeText(getApplicationContext(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // Only non-null values are posted: store sends name, update sends both, and
                // destroy sends only department_id.
                if (departmentId != null) params.put("department_id", departmentId);
                if (name != null) params.put("name", name);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}

/*
 * Base for screens that show a two-column list from a single POST request. onCreate sets the
 * shared layout, reads the token and API host, and calls load() once; load() posts to host +
 * path(), reads the array named by key() and maps each element through name() and value() into a
 * SimpleAdapter. Subclasses add request parameters through addParams, which runs after the token
 * is put, so a subclass could also replace it.
 */
package ec.unomas.app.utils;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen listing the rows one request answers (a name and a value each); each list screen says
 * its path, the array that holds the rows, what a row shows and any parameter beyond the token.
 */
public abstract class RowsActivity extends AppCompatActivity {

    private String host, token;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rows);
        token = new SessionManager(getApplicationContext()).getUserDetails().get("auth_token");
        host = getString(R.string.api_url);
        list = findViewById(R.id.list_data);
        // ListView shows this view while its adapter is null or empty, so it stays visible until
        // rows arrive, and also when the array is empty.
        list.setEmptyView(findViewById(R.id.empty));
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

    protected abstract String path();

    protected abstract String key();

    protected abstract String name(JSONObject row) throws JSONException;

    protected abstract String value(JSONObject row) throws JSONException;

    /**
     * Default adds nothing; it runs inside getParams, when Volley builds the request body.
     */
    protected void addParams(Map<String, String> params) {
    }

    private void load() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + path(), response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // A status other than OK shows the server's error text and leaves the list without
                // rows.
                if (!obj.getString("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), obj.optString("error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray array = obj.getJSONArray(key());
                List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    // These keys must match the from-array below, which binds name to R.id.name
                    // and value to R.id.value in the list_data row layout.
                    map.put("name", name(row));
                    map.put("value", value(row));
                    rows.add(map);
                }
                list.setAdapter(new SimpleAdapter(this, rows, R.layout.list_data,
                        new String[]{"name", "value"}, new int[]{R.id.name, R.id.value}));
            } catch (JSONException e) {
                // Also reached when a subclass's name() or value() throws on a missing field, so
                // one bad row drops the whole list.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                addParams(params);
                return params;
            }
        };
        // No retries, so a failed request ends with a single error toast.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(request);
    }
}

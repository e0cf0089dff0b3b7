/*
 * Loads the applicants from the jobs/applicants endpoint and shows one text line per applicant.
 * onCreate reads the session token and the API host, attaches an adapter over names and calls
 * load. The POST body carries the token, the business id and the job id, read from UNOMAS when the
 * request is sent. On an OK status the list is rebuilt. Any other status shows the server's error
 * text, and a parse or network failure shows the connection error.
 */
package ec.unomas.app.biz.jobs;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
 * Applicants to the job in unomas.currentJob, each with the state of the application.
 */
public class ApplicantsActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    private User usuario = new User();
    /**
     * Backs the adapter directly, so load edits it in place and then notifies the adapter.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_biz_list);
        setTitle(R.string.applicants);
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
        // load is called only here, so the list is fetched once each time the screen is created.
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

    private void load() {
        String url = host + "jobs/applicants";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // The list is cleared only after an OK reply, so an error reply keeps any rows
                    // already shown.
                    names.clear();
                    JSONArray array = res.optJSONArray("applicants");
                    // A missing "applicants" array leaves the list empty instead of throwing.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        JSONObject u = obj.optJSONObject("user");
                        // Example: {"user":{"first_name":"F","last_name":"L"},"estado":"S"} gives
                        // "F L - S". Without a user object the user_id stands in for the name, and
                        // missing keys read as empty text.
                        String name = u != null ? u.optString("first_name") + " " + u.optString("last_name") : obj.optString("user_id");
                        names.add(name + " - " + obj.optString("estado"));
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
                // Both unomas.myBiz and unomas.currentJob must be set when the request is sent, or
                // getId throws here.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("job_id", unomas.currentJob.getId());
                return params;
            }
        };
        // Zero retries, so the POST is sent once and any failure goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

}

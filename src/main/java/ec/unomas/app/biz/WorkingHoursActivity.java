/*
 * Reads the stored auth token and the API base URL in onCreate, then posts once to
 * business/working_hours for the business in unomas.myBiz. The answer is flattened into one text
 * line per day in names, which the list adapter reads directly, so the list stays empty until the
 * response arrives. The request queue built by load is kept in a field so onDestroy can stop it.
 */
package ec.unomas.app.biz;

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
import com.android.volley.toolbox.Volley;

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
 * Opening hours of the business in unomas.myBiz as business/working_hours returns them: one row
 * per day with its start and end times.
 */
public class WorkingHoursActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private String host;
    /**
     * Carries only the session auth token, which is sent as the token parameter.
     */
    private User usuario = new User();
    /**
     * Backs the adapter directly: it is cleared and refilled in place, then notifyDataSetChanged
     * makes the list redraw.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Set by load and stopped in onDestroy, so no queued request is still processed once the
     * screen closes.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_biz_list);
        setTitle(R.string.working_hours);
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
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    private void load() {
        String url = host + "business/working_hours";
        Log.e("URL", url);
        // Each call builds a fresh queue and stores it in the field for onDestroy.
        queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    names.clear();
                    JSONObject wh = res.optJSONObject("working_hours");
                    // A missing working_hours object or horario array gives an empty list rather
                    // than an error.
                    JSONArray array = wh != null ? wh.optJSONArray("horario") : null;
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject day = array.getJSONObject(i);
                        // The label falls back to name when day is absent. Each range then appends
                        // two spaces and start - end, so a day Lunes with 08:00 to 12:00 and 14:00
                        // to 18:00 becomes Lunes  08:00 - 12:00  14:00 - 18:00.
                        StringBuilder line = new StringBuilder(day.optString("day", day.optString("name")));
                        JSONArray horas = day.optJSONArray("horas");
                        for (int j = 0; horas != null && j < horas.length(); j++) {
                            JSONObject h = horas.getJSONObject(j);
                            line.append("  ").append(h.optString("start")).append(" - ").append(h.optString("end"));
                        }
                        names.add(line.toString());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // Any status other than OK shows the server's error text instead of touching
                    // the list.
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
                // This is read when Volley builds the body, so unomas.myBiz must still be set when
                // the request runs.
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Zero retries: the POST is sent once, and a failure goes straight to the error toast.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

}

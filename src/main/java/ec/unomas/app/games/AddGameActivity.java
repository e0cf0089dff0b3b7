/*
 * Lets the user create a reto for one of their businesses and posts it to the server. onCreate
 * reads the auth token and API base, binds the views and starts loadBusinesses. That request fills
 * businesses with ids and names, and businessAdapter with the same names in the same order. save
 * checks that a business is selected and a name is given, then posts the fields with the selected
 * business's id, keeping the save button disabled until a reply arrives. Both requests read
 * replies through toMap and treat a status of "OK" as success; another status shows the server's
 * error text, and a body that isn't JSON or a failed request shows a connection error.
 */
package ec.unomas.app.games;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity's "add game" action: a challenge (reto) that one of the user's businesses offers,
 * with its name, description, price and closing date. The businesses come from the same list the
 * contest form uses.
 */
public class AddGameActivity extends AppCompatActivity {

    /**
     * Only its auth token is set, from the session; each request sends it as token.
     */
    private User usuario = new User();
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Parallel to businessAdapter: spinner entry i is businesses.get(i), which save relies on to
     * find biz_id.
     */
    private final List<Business> businesses = new ArrayList<>();
    private ArrayAdapter<String> businessAdapter;
    private Spinner business;
    private EditText name;
    private EditText description;
    private EditText price;
    /**
     * The closing date is sent as expired_at exactly as typed (trimmed), with no format check
     * here.
     */
    private EditText expire;
    /**
     * Disabled while a save is in flight so a second tap can't post the reto twice; both callbacks
     * enable it again.
     */
    private Button save_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_game);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.add_game);
        }

        business = findViewById(R.id.business);
        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        price = findViewById(R.id.price);
        expire = findViewById(R.id.expire);
        save_btn = findViewById(R.id.save_btn);

        // Starts empty; the spinner gets entries only after loadBusinesses succeeds.
        businessAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
        business.setAdapter(businessAdapter);
        save_btn.setOnClickListener(v -> save());
        // Runs asynchronously: until the reply arrives, businesses is empty and save only shows
        // the select-business message.
        loadBusinesses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call replaces progressDialog with a new indeterminate dialog that can't be cancelled;
     * only the save callbacks dismiss it.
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

    private void loadBusinesses() {
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, host + "concursos/businesses", response -> {
            try {
                // toMap turns the nested businesses array into its JSON text, which the loop below
                // parses again as a JSONArray.
                Map<String, String> map = toMap(new JSONObject(response));
                // Comparing in this order makes a missing status (null) count as failure instead
                // of throwing.
                if ("OK".equals(map.get("status"))) {
                    // Both lists are cleared together so their indexes stay aligned after a
                    // reload.
                    businesses.clear();
                    businessAdapter.clear();
                    JSONArray items = new JSONArray(map.get("businesses"));
                    for (int i = 0; i < items.length(); i++) {
                        // Each business object is flattened too, so a numeric id 12 arrives as the
                        // string "12".
                        Map<String, String> p = toMap(items.getJSONObject(i));
                        Business b = new Business();
                        b.setId(p.get("id"));
                        b.setName(p.get("name"));
                        businesses.add(b);
                        businessAdapter.add(b.getName());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // One attempt, with no retries and no backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    private void save() {
        // All four fields are trimmed; only the name must be non-empty, so price and closing date
        // may be sent empty.
        final String _name = name.getText().toString().trim();
        final String _description = description.getText().toString().trim();
        final String _price = price.getText().toString().trim();
        final String _expire = expire.getText().toString().trim();
        // Covers both the case where no businesses are loaded yet and a spinner with no selection,
        // which reports a negative position.
        if (businesses.isEmpty() || business.getSelectedItemPosition() < 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.select_business), Toast.LENGTH_SHORT).show();
            return;
        }
        if (_name.equals("")) {
            name.setError(getString(R.string.error_field_required));
            return;
        }
        // The spinner position indexes businesses directly, since both were filled in the same
        // order.
        final String biz_id = businesses.get(business.getSelectedItemPosition()).getId();

        // Disabled before the request is queued, so a quick second tap finds the button off.
        save_btn.setEnabled(false);
        showProgress(getString(R.string.saving));
        String url = host + "games/reto/store";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            save_btn.setEnabled(true);
            try {
                Map<String, String> map = toMap(new JSONObject(response));
                if ("OK".equals(map.get("status"))) {
                    Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    // Success closes the form; on failure the form stays open with its values so
                    // the user can send again.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            save_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // Reads the final copies taken at the start of save, so edits made while the request
            // runs aren't sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", biz_id);
                params.put("name", _name);
                params.put("description", _description);
                params.put("price", _price);
                params.put("expired_at", _expire);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Flattens only the top level: getString gives each value as text, so 5 becomes "5", true
     * becomes "true", and a nested array or object becomes its JSON text.
     */
    private Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}

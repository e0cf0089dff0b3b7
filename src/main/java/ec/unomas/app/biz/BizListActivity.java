/*
 * Shared base for screens that list rows belonging to the business in unomas.myBiz and let the
 * user add or delete them. The subclass supplies the endpoint, the JSON keys and the parameter
 * names. load posts to path(), fills two parallel lists of ids and labels from the array under
 * key(), and refreshes the adapter. Adding posts to path/store and a long-press delete posts to
 * path/destroy, both through send, which shows a blocking dialog and calls load again on an OK
 * answer. All requests go through one queue, created on first use and stopped when the activity is
 * destroyed.
 */
package ec.unomas.app.biz;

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
 * A list of the business in unomas.myBiz that the user adds to and removes from: the add action
 * asks for one value, a long press deletes a row. Each such screen says where its rows are and how
 * they read.
 */
public abstract class BizListActivity extends AppCompatActivity {

    /**
     * Protected so subclasses can reach the application object.
     */
    protected UNOMAS unomas;
    private String host;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    /**
     * Parallel by position: ids[i] is what a delete of row i sends, and names[i] is its label.
     * Only load changes them.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Created by whichever of load or send runs first and then shared by both; onDestroy stops it.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_biz_list);
        setTitle(title());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        ListView list = findViewById(R.id.list);
        // Each row inflates list_item_black and puts the label into its R.id.name text view.
        adapter = new ArrayAdapter<>(this, R.layout.list_item_black, R.id.name, names);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // The id is taken at press time, so the dialog deletes the pressed row even if a
            // reload shifts positions before the user confirms.
            final String rowId = ids.get(position);
            new MaterialDialog.Builder(this)
                    .title(R.string.delete)
                    .content(names.get(position))
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> send(path() + "/destroy", rowId, null))
                    .show();
            // Returning true consumes the long press.
            return true;
        });
        load();
    }

    @Override
    protected void onDestroy() {
        // A screen that never sent a request has no queue to stop.
        if (queue != null) queue.stop();
        super.onDestroy();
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
            showAddBox();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * String resource used as the screen title in onCreate.
     */
    protected abstract int title();

    /** The path that lists the rows; path + "/store" adds one and path + "/destroy" deletes one. */
    protected abstract String path();

    /** The array of the answer that holds the rows. */
    protected abstract String key();

    /**
     * Called on each element of the key() array while loading. The id is what a delete later sends
     * under idParam().
     */
    protected abstract String rowId(JSONObject row);

    protected abstract String rowName(JSONObject row);

    /** The names under which a row's id and a new value are sent. */
    protected abstract String idParam();

    /**
     * Used only by store, for the text typed in the add box.
     */
    protected abstract String valueParam();

    /** The add box's title, text and hint. */
    protected abstract MaterialDialog.Builder addBox(MaterialDialog.Builder box);

    /**
     * Hint of the add box's single text field.
     */
    protected abstract String hint();

    private void showAddBox() {
        // Empty input is not allowed (the third input argument is false). The text is trimmed and
        // sent to path/store with no row id.
        addBox(new MaterialDialog.Builder(this))
                .positiveText(R.string.add)
                .negativeText(R.string.cancel)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(hint(), "", false, (dialog, input) -> send(path() + "/store", null, input.toString().trim()))
                .show();
    }

    private void load() {
        String url = host + path();
        Log.e("URL", url);
        // The queue is created lazily here and in send.
        if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    ids.clear();
                    names.clear();
                    // A missing array leaves the list empty after the clears.
                    JSONArray array = res.optJSONArray(key());
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        ids.add(rowId(obj));
                        names.add(rowName(obj));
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
        // Zero retries, so a failed post is reported rather than sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Posts a change to path and reloads the list once the server answers OK.
     */
    private void send(String path, final String rowId, final String value) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.sending));
        // Not cancelable, so no further add or delete can start until this one answers. Every
        // callback path dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = host + path;
        Log.e("URL", url);
        if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // Reloading takes the rows from the server, so the list shows the server's
                    // result of the change.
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
                // Only the parts given are posted. A delete carries idParam() with the row id, an
                // add carries valueParam() with the typed text, and both carry the token and
                // business id.
                if (rowId != null) params.put(idParam(), rowId);
                if (value != null) params.put(valueParam(), value);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }
}

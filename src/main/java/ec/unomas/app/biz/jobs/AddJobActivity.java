/*
 * Screen that collects a job's title, description, quantity and salary, checks that all are
 * filled, and POSTs them with the session's auth token and the current business id to the API's
 * jobs/store endpoint. onCreate binds the views, loads the token from SessionManager and reads the
 * base URL. The save button then drives saveJob, which calls validate to copy trimmed text into
 * the shared _job before sending. On status OK the response handler shows the server message, asks
 * the application-wide jobs fragment to reload and closes the screen; otherwise it shows the error
 * and keeps the form open.
 */
package ec.unomas.app.biz.jobs;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Job;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddJobActivity extends AppCompatActivity {

    /**
     * Base API URL from resources; endpoint paths are appended to it directly with no separator
     * added.
     */
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Holds the form values shared by validate, saveJob and the request's getParams, which reads
     * it when the request body is built.
     */
    private Job _job;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Only its auth token is set, copied from the stored session in onCreate.
     */
    private User usuario = new User();
    private FragmentManager fm;

    @BindView(R.id.cargo)
    EditText _cargoText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;
    @BindView(R.id.cantidad)
    EditText _cantidadText;
    @BindView(R.id.salary)
    EditText _salaryText;
    @BindView(R.id.save_btn)
    Button _save_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_job);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        // Must run after setContentView so the annotated fields can be found in the inflated
        // layout.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        _job = new Job();
        _save_btn.setOnClickListener(v -> saveJob());
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen, returning to whichever activity
            // started it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     Form functions
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so the user cannot dismiss it while the request is in flight; only
            // the response or error listener dismisses it.
            progressDialog.show();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Checks all four fields and marks every empty one rather than stopping at the first,
     * returning false if any is empty. As a side effect it stores the trimmed title and
     * description in _job; quantity and salary are only checked here and are parsed later in
     * saveJob.
     */
    public boolean validate() {
        boolean valid = true;
        _job.setCargo(_cargoText.getText().toString().trim());
        _job.setDescription(_descriptionText.getText().toString().trim());
        if (_job.getCargo().isEmpty()) {
            _cargoText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (_job.getDescription().isEmpty()) {
            _descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_cantidadText.getText().toString().trim().isEmpty()) {
            _cantidadText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (_salaryText.getText().toString().trim().isEmpty()) {
            _salaryText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        return valid;
    }

    public void saveJob() {
        if (!validate()) {
            _save_btn.setEnabled(true);
            return;
        }
        // Parsing runs only after validation passed, so both fields are known to be non-empty
        // here.
        _job.setCantidad((int) Utils.toDouble(_cantidadText.getText().toString().trim()));
        _job.setSalary(Utils.toDouble(_salaryText.getText().toString().trim()));
        // Stays disabled until a listener re-enables it, so repeated taps cannot queue a second
        // POST meanwhile.
        _save_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.saving));
        String urlWS = host + "jobs/store";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, urlWS, (Response.Listener<String>) response -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // Copies every top-level value into a string map; getString turns numbers and
                // booleans into their text form.
                Iterator<String> iter = jsonResponse.keys();
                Map<String, String> datos = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jsonResponse.getString(key);
                    datos.put(key, value);
                }
                // Success requires a status of exactly OK; any other status shows the server's
                // error text and leaves the form editable.
                if ("OK".equals(datos.get("status"))) {
                    Toast.makeText(getApplicationContext(), datos.get("message"), Toast.LENGTH_SHORT).show();
                    // Refreshes the list held on the application object, if still open, before
                    // finishing, so the new job appears when the user returns.
                    if (unomas.jobsFragment != null) unomas.jobsFragment.reload();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is reported with the same message as a network
                // failure.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, (Response.ErrorListener) error -> {
            progressDialog.dismiss();
            _save_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("token", usuario.getAuthToken());
                parameters.put("biz_id", unomas.myBiz.getId());
                parameters.put("cargo", _job.getCargo());
                parameters.put("description", _job.getDescription());
                parameters.put("cantidad", String.valueOf(_job.getCantidad()));
                parameters.put("salary", String.valueOf(_job.getSalary()));
                return parameters;
            }
        };
        // With zero retries the POST is sent once, and any failure goes straight to the error
        // listener instead of being repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(request);
    }
}

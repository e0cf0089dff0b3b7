/*
 * Edits the job held on the application object as `currentJob`, filling four fields from it and
 * sending changes to the server when the update button is tapped. `_job` is that same object, not
 * a copy, so `validate` writes the form values straight into it before any request is sent.
 * `updateJob` runs `validate`, shows a progress dialog and POSTs form parameters to `host +
 * "jobs/update"`. Both Volley callbacks dismiss the dialog and re-enable the button; an "OK" reply
 * also reloads the jobs list and closes the screen.
 */
package ec.unomas.app.biz.jobs;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import com.android.volley.VolleyError;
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

/**
 * `unomas.currentJob` must be set before this activity starts, since `onCreate` reads it without a
 * null check.
 */
public class EditJobActivity extends AppCompatActivity {
    private UNOMAS unomas;
    private FragmentManager fm;
    SessionManager session;
    /**
     * Holds only the auth token from the session, which `getParams` sends as "token".
     */
    private User usuario = new User();
    private String host;

    private Job _job;

    @BindView(R.id.cargo)
    EditText _cargoText;
    @BindView(R.id.description_txt)
    EditText _descriptionText;
    @BindView(R.id.cantidad)
    EditText _cantidadText;
    @BindView(R.id.salary)
    EditText _salaryText;
    @BindView(R.id.update_btn)
    Button _update_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_job);

        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();

        ButterKnife.bind(this);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

        // Same reference as the application's job, so edits made here are seen by other code
        // holding `currentJob`.
        _job = unomas.currentJob;

        _cargoText.setText(_job.getCargo());
        _descriptionText.setText(_job.getDescription());
        // Numbers are shown as text; for example a `cantidad` of 3 appears as "3".
        _cantidadText.setText(String.valueOf(_job.getCantidad()));
        _salaryText.setText(String.valueOf(_job.getSalary()));

        _update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateJob();
            }
        });

        // Keeps the keyboard closed on entry so the prefilled form is visible first.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home/up button closes the screen with no save.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set by `showProgress` and dismissed in both response callbacks of `updateJob`.
     */
    private ProgressDialog progressDialog;

    public void showProgress(String msg) {
        // If building the dialog throws a NullPointerException, it is swallowed and the save goes
        // ahead without a dialog.
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Checks all four fields rather than stopping at the first failure, so every empty field gets
     * its error marker at once. `cargo` and `description` are written into `_job` before being
     * checked. The numbers are stored only when all fields are non-empty, so a rejected form
     * leaves `_job`'s old `cantidad` and `salary` in place.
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
        // Empty numeric fields cannot be parsed
        if (!valid) {
            return false;
        }
        // A non-numeric value counts as 0; cantidad keeps the whole part, so "12.5" is 12.
        _job.setCantidad((int) Utils.toDouble(_cantidadText.getText().toString().trim()));
        _job.setSalary(Utils.toDouble(_salaryText.getText().toString().trim()));
        return valid;
    }

    /**
     * The button's click handler, and the only place a request is sent.
     */
    public void updateJob() {
        if (!validate()) {
            // Leaves the button usable so the user can correct the form and retry.
            _update_btn.setEnabled(true);
            return;
        }

        // Blocks a second submit while the request is in flight; each callback turns it back on.
        _update_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.saving));

        String URL = host + "jobs/update";
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                _update_btn.setEnabled(true);

                try {
                    // Flattens the top-level keys into a string map; a reply that is not a JSON
                    // object is caught below and reported as a connection error.
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        map.put(key, jObj.getString(key));
                    }
                    // A reply without "status" is handled as an error.
                    if ("OK".equals(map.get("status"))) {
                        Toast.makeText(getApplicationContext(), map.get("message"), Toast.LENGTH_SHORT).show();
                        // Refreshes the list held by the application, if still open, before
                        // closing, so the edited values appear on return.
                        if (unomas.jobsFragment != null) unomas.jobsFragment.reload();
                        finish();

                    } else {
                        // Shows the server's "error" text; if the key is absent, `map.get` gives
                        // null.
                        Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures, timeouts and non-success HTTP statuses reported by
                // Volley.
                progressDialog.dismiss();
                _update_btn.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Depends on `unomas.myBiz` being set; it is not checked here.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("job_id", _job.getId());
                params.put("cargo", _job.getCargo());
                params.put("description", _job.getDescription());
                params.put("cantidad", String.valueOf(_job.getCantidad()));
                params.put("salary", String.valueOf(_job.getSalary()));

                return params;
            }
        };
        // Volley's default timeout bounds the wait, and zero retries means a POST is
        // sent once and never repeated.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0f
        ));
        // Volley delivers both callbacks on the main thread, so they can touch views and the
        // dialog directly.
        queue.add(sr);
    }
}

/*
 * Lets the user view and edit fare-meter parameters: daytime and night minimums, starting fares
 * and distance rates, plus a time rate. onCreate binds views, copies the auth token from
 * SessionManager, reads the API base url, wires the update button and calls
 * loadTaximetroParameters. That method POSTs to taxi/taximetro and, when status is OK, fills the
 * fields through fillData. The update button runs validate and then updateBusiness, which POSTs
 * the trimmed text of all seven fields to taxi/taximetro/update. While that request is in flight a
 * progress dialog shows and the button stays disabled. An OK reply closes the screen; any other
 * reply shows the server's error text.
 */
package ec.unomas.app.biz.taxistas;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Taximetro;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaximetroActivity extends AppCompatActivity {
    /**
     * ButterKnife.bind fills these through TaximetroActivity_ViewBinding, which assigns them
     * directly, so they are null before the bind call in onCreate and again after unbind.
     */
    @BindView(R.id.minimo_dia) EditText _minimo_dia;
    @BindView(R.id.minimo_noche) EditText _minimo_noche;
    @BindView(R.id.inicial_dia) EditText _inicial_dia;
    @BindView(R.id.inicial_noche) EditText _inicial_noche;
    @BindView(R.id.distancia_dia) EditText _distancia_dia;
    @BindView(R.id.distancia_noche) EditText _distancia_noche;
    @BindView(R.id.tiempo) EditText _tiempo;
    @BindView(R.id.update_btn) Button _update_btn;

    /**
     * Base API url from resources; endpoint paths are appended directly, as in host +
     * "taxi/taximetro".
     */
    private String host;
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    /**
     * Holds only the auth token copied from the session; it is sent as "token" in both requests.
     */
    private User usuario = new User();
    private FragmentManager fm;
    /**
     * Replaced by a new object on every load reply that parses as JSON; only an OK reply fills it
     * with values.
     */
    private Taximetro taximetro;
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximetro);
        unomas = (UNOMAS) getApplication();
        fm = getSupportFragmentManager();
        // bind must run before anything touches the bound fields, including the click listener set
        // below.
        ButterKnife.bind(this);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);

       // The update starts only if validate passes; updateBusiness then checks again before
       // building the request.
       _update_btn.setOnClickListener(view -> {
           if (validate())
               updateBusiness();
       });
       // The load is asynchronous, so until the reply arrives the fields hold their layout
       // contents, and a tap in that window sends those.
       loadTaximetroParameters();
       // Keeps the keyboard hidden when the screen opens, even though one of the EditTexts may
       // take focus.
       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up/home button closes the screen and consumes the event.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * POSTs the token and taxi_id. Top-level reply keys are first copied as strings into a map, so
     * "parametros" arrives as JSON text and is parsed a second time into the seven numeric values.
     */
    private void loadTaximetroParameters(){
        String url = host + "taxi/taximetro";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Iterator<String> keys = jsonObj.keys();
                    Map<String, String> valores = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString turns numbers and nested objects into text; a nested object
                        // becomes its JSON text, which is why "parametros" can be reparsed below.
                        String value = jsonObj.getString(key);
                        valores.put(key, value);
                    }
                    String status = valores.get("status");
                    taximetro = new Taximetro();
                    // Any status other than "OK" leaves the fields as they are and shows nothing.
                    if("OK".equals(status)){
                        jsonObj = new JSONObject(valores.get("parametros"));
                        keys = jsonObj.keys();
                        valores = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jsonObj.getString(key);
                            valores.put(key, value);
                        }
                        taximetro.setId(valores.get("_id"));
                        // Each value goes through Double.parseDouble, so "2" becomes 2.0 and is
                        // later shown as "2.0".
                        taximetro.setMinimoDia(Double.parseDouble(valores.get("minimo_dia")));
                        taximetro.setMinimoNoche(Double.parseDouble(valores.get("minimo_noche")));
                        taximetro.setInicialDia(Double.parseDouble(valores.get("inicial_dia")));
                        taximetro.setInicialNoche(Double.parseDouble(valores.get("inicial_noche")));
                        taximetro.setDistanciaDia(Double.parseDouble(valores.get("distancia_dia")));
                        taximetro.setDistanciaNoche(Double.parseDouble(valores.get("distancia_noche")));
                        taximetro.setTiempo(Double.parseDouble(valores.get("tiempo")));
                        fillData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }){
            // Volley calls getParams when the request is sent and posts the map as form fields, so
            // session.getTaxiId() is read at send time.
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("taxi_id", session.getTaxiId());
                return params;
            }
        };
        // DefaultRetryPolicy with zero retries sends each request once; any failure goes straight
        // to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }
    private void fillData(){
        // String.valueOf on a double writes 0.5 as "0.5" and 1 as "1.0".
        _minimo_dia.setText(String.valueOf(taximetro.getMinimoDia()));
        _minimo_noche.setText(String.valueOf(taximetro.getMinimoNoche()));
        _inicial_dia.setText(String.valueOf(taximetro.getInicialDia()));
        _inicial_noche.setText(String.valueOf(taximetro.getInicialNoche()));
        _distancia_dia.setText(String.valueOf(taximetro.getDistanciaDia()));
        _distancia_noche.setText(String.valueOf(taximetro.getDistanciaNoche()));
        _tiempo.setText(String.valueOf(taximetro.getTiempo()));
    }
    /**
     * Creates a new non-cancelable, indeterminate dialog on each call and stores it in
     * progressDialog, which the update callbacks dismiss. A NullPointerException during setup or
     * show is ignored, and the screen is left without a visible dialog.
     */
    private void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException npe) {
        }
    }
    /**
     * Checks only that each field is non-empty after trimming; it does not check whether the text
     * is a number. Old errors are cleared first so a field fixed since the last attempt loses its
     * message, and every empty field is flagged, not just the first. Example: with only tiempo
     * blank, only _tiempo shows the required error and false is returned.
     */
    private boolean validate() {
        boolean valid = true;

        String minimo_dia = _minimo_dia.getText().toString().trim();
        String minimo_noche = _minimo_noche.getText().toString().trim();
        String inicial_dia = _inicial_dia.getText().toString().trim();
        String inicial_noche = _inicial_noche.getText().toString().trim();
        String distancia_dia = _distancia_dia.getText().toString().trim();
        String distancia_noche = _distancia_noche.getText().toString().trim();
        String tiempo = _tiempo.getText().toString().trim();

        _minimo_dia.setError(null);
        _minimo_noche.setError(null);
        _inicial_dia.setError(null);
        _inicial_noche.setError(null);
        _distancia_dia.setError(null);
        _distancia_noche.setError(null);
        _tiempo.setError(null);

        if (minimo_dia.isEmpty()) {
            _minimo_dia.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (minimo_noche.isEmpty()) {
            _minimo_noche.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (inicial_dia.isEmpty()) {
            _inicial_dia.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (inicial_noche.isEmpty()) {
            _inicial_noche.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (distancia_dia.isEmpty()) {
            _distancia_dia.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (distancia_noche.isEmpty()) {
            _distancia_noche.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (tiempo.isEmpty()) {
            _tiempo.setError(getString(R.string.error_field_required));
            valid = false;
        }



        return valid;
    }
    private void updateBusiness(){
        if (!validate()) {
            _update_btn.setEnabled(true);
            return;
        }

        // Values are read now into finals captured by getParams, so edits made after the tap do
        // not change what is sent.
        final String minimo_dia = _minimo_dia.getText().toString().trim();
        final String minimo_noche = _minimo_noche.getText().toString().trim();
        final String inicial_dia = _inicial_dia.getText().toString().trim();
        final String inicial_noche = _inicial_noche.getText().toString().trim();
        final String distancia_dia = _distancia_dia.getText().toString().trim();
        final String distancia_noche = _distancia_noche.getText().toString().trim();
        final String tiempo = _tiempo.getText().toString().trim();

        // The button stays disabled until either callback runs, which blocks a second submit while
        // one is in flight.
        _update_btn.setEnabled(false);
        showProgress(getResources().getString(R.string.updating));
        String URL;

        URL = host + "taxi/taximetro/update";




        StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // Both callbacks dismiss the dialog and re-enable the button before anything
                    // else, so every reply path leaves the screen usable.
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);

                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> valores = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jsonObj.getString(key);
                            valores.put(key, value);
                        }
                        String l_status = valores.get("status");

                        // "OK" toasts the updated message and closes the screen; any other status
                        // toasts the server's "error" value.
                        if ("OK".equals(l_status)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            String error = valores.get("error");
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                },
                error -> {
                    progressDialog.dismiss();
                    _update_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // biz_id comes from the application's myBiz, whereas the load request used taxi_id
                // from the session.
                params.put("biz_id", unomas.myBiz.getId());
                params.put("minimo_dia", minimo_dia);
                params.put("minimo_noche", minimo_noche);
                params.put("inicial_dia", inicial_dia);
                params.put("inicial_noche", inicial_noche);
                params.put("distancia_dia", distancia_dia);
                params.put("distancia_noche", distancia_noche);
                params.put("tiempo", tiempo);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        // This uses the same app-wide queue as the load request.
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        queue.add(postRequest);
    }
}

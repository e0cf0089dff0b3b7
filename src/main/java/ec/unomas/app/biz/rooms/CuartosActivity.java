/*
 * Lets the user find an account and add a room for it. The plus action opens an input dialog, and
 * searchAccount posts the entered text with the session token and the application's myBiz id to
 * account/search. A match is turned into a User stored as the application's currentUser before
 * AddCuartoActivity is started; that order matters because AddCuartoActivity reads currentUser in
 * its onCreate. A progress dialog covers the search and is dismissed by whichever Volley listener
 * runs.
 */
package ec.unomas.app.biz.rooms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CuartosActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Holds only the auth token from the session, sent as the token field.
     */
    private User usuario = new User();
    SessionManager session;
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuartos);
        unomas = ((UNOMAS) getApplication());
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar el menú con los items de la action bar
        getMenuInflater().inflate(R.menu.menu_plus, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) { // Cuando el usuario presione el ícono, cerramos esta pantalla
            finish();
            return true;
        } else if (id == R.id.action_add) {
            // After opening the dialog the call still falls through to the superclass, whose
            // result is returned.
            showAccountBox();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back press and outside touches cannot close this dialog; only the search listeners dismiss
     * it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void showAccountBox() {
        // A single positive button submits the typed text, which goes to searchAccount as entered,
        // without trimming.
        new MaterialDialog.Builder(this)
                .title(R.string.search_account)
                .content(R.string.input_username_phone)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.search, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        searchAccount(input.toString());
                    }})
                .show();
    }
    public void searchAccount(final String username) {
        showProgress(getResources().getString(R.string.searching));
        String URL = host + "account/search";
        Log.e("URL", URL);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keysIterator = jsonObject.keys();
                    Map<String, String> respMap = new HashMap<String, String>();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        // getString turns nested objects into their JSON text, which is why the
                        // user value is parsed again below.
                        respMap.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(respMap.get("status"))) {
                        JSONObject userObject = new JSONObject(respMap.get("user"));
                        Iterator<String> userKeysIterator = userObject.keys();
                        Map<String, String> userMap = new HashMap<String, String>();
                        while (userKeysIterator.hasNext()) {
                            String key = userKeysIterator.next();
                            userMap.put(key, userObject.getString(key));
                        }
                        // Each field is copied from the flattened user map, so a key the server
                        // leaves out becomes null on the model. Only the profession name, and the
                        // country, province and city ids and names, are kept.
                        User _user = new User();
                        _user.setId(userMap.get("id"));
                        _user.setFirstName(userMap.get("first_name"));
                        _user.setLastName(userMap.get("last_name"));
                        _user.setEmail(userMap.get("email"));
                        _user.setUsername(userMap.get("username"));
                        Profile _prof = new Profile();
                        Profession prof = new Profession();
                        prof.setName(userMap.get("profession"));
                        _prof.setProfession(prof);
                        _prof.setAvatar((userMap.get("avatar")));
                        _prof.setGender(userMap.get("gender"));
                        _prof.setDateOfBirth(userMap.get("date_of_birth"));
                        _prof.setPhone(userMap.get("phone"));
                        Country cou = new Country();
                        cou.setId(userMap.get("country_id"));
                        cou.setName(userMap.get("country_name"));
                        _prof.setCountry(cou);
                        Province pro = new Province();
                        pro.setId(userMap.get("province_id"));
                        pro.setName(userMap.get("province_name"));
                        _prof.setProvince(pro);
                        City _city = new City();
                        _city.setId(userMap.get("city_id"));
                        _city.setName(userMap.get("city_name"));
                        _prof.setCity(_city);
                        _prof.setAddress(userMap.get("address"));
                        _user.setProfile(_prof);
                        // Replaces the shared currentUser, which AddCuartoActivity reads on start
                        // to show this account and assign the room to it.
                        unomas.currentUser = _user;
                        Intent profile = new Intent(getApplicationContext(), AddCuartoActivity.class);
                        startActivity(profile);
                    } else {
                        // A non-OK status shows the server's error text and stays on this screen.
                        Toast.makeText(getApplicationContext(), respMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON, in the reply or in its user object, ends here and is
                    // reported as a connection error.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // The dialog text goes out unchanged as username.
                params.put("username", username);
                return params;
            }
        };
        // The default timeout, zero retries and zero backoff, so one failed or stalled attempt
        // reaches the error listener directly.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        requestQueue.add(request);
    }
}

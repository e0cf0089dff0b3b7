/*
 * Hosts the dealers screen and its action bar: one menu item opens the archived dealers screen,
 * and another lets the user look up an existing account by username or phone to add as a dealer.
 * The search is a single POST to account/search. On an OK status the returned user, with profile,
 * profession and location, is rebuilt as a User and stored in unomas.currentUser, and
 * AddDealerActivity is started to read it from there. The request is tagged with the activity and
 * cancelled in onDestroy.
 */
package ec.unomas.app.biz.dealers;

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

import androidx.annotation.NonNull;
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

public class DealersActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private String host;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Holds only the session's auth token, which is sent as the token parameter with the search.
     */
    private User usuario = new User();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealers);

        // Application-wide state: myBiz supplies biz_id, and currentUser carries the found account
        // to the next screen.
        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
    }

    @Override
    protected void onDestroy() {
        // Cancels the search if it is still pending, so its handler cannot start an activity or
        // touch the dialog after this activity is gone.
        HelperUtil.getRequestQueue(this).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_taxistas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home finishes the activity and returns true; the add and archive cases break
                // instead and fall through to the superclass call.
                this.finish();
                return true;
            case R.id.action_add:
                showAccountBox();
                break;
            case R.id.action_archives:
                startActivity(new Intent(getApplicationContext(), ArchivedRepartidoresActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showProgress(String title) {

        // A new non-cancelable dialog is stored on each call; the search handlers dismiss the one
        // held in this field.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Collects the search text; the input callback runs from the positive button and passes the
     * text to searchAccount.
     */
    public void showAccountBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.search_account)
                .content(R.string.input_username_phone)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.search, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        searchAccount(input.toString());
                    }
                }).show();
    }

    /**
     * Posts token, biz_id and username to account/search behind a blocking progress dialog. An OK
     * reply becomes a User and hands off to AddDealerActivity; any other status shows the server's
     * error text, and an unparseable reply or network error shows a connection error.
     */
    public void searchAccount(final String username) {

        showProgress(getResources().getString(R.string.searching));

        String url = host + "account/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest jr = new StringRequest(Request.Method.POST, url,
                response -> {

                    progressDialog.dismiss();

                    try {
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        Map<String,String> all = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = res.getString(key);
                            all.put(key, value);
                        }

                        String status = all.get("status");

                        // A missing "status" key is handled as an error.
                        if ("OK".equals(status)) {

                            // The user object arrives as JSON text in the flattened map and is
                            // parsed again; keys it lacks leave null in the matching setters.
                            String userVar = all.get("user");
                            JSONObject userobject = new JSONObject(userVar);
                            iter = userobject.keys();
                            Map<String,String> user = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = userobject.getString(key);
                                user.put(key, value);
                            }

                            User u = new User();
                            u.setId(user.get("id"));
                            u.setFirstName(user.get("first_name"));
                            u.setLastName(user.get("last_name"));
                            u.setEmail(user.get("email"));
                            u.setUsername(user.get("username"));

                            Profile profile = new Profile();
                            Profession profession = new Profession();
                            profession.setName(user.get("profession"));
                            profile.setProfession(profession);
                            profile.setAvatar(user.get("avatar"));
                            profile.setGender(user.get("gender"));
                            profile.setDateOfBirth(user.get("date_of_birth"));
                            profile.setPhone(user.get("phone"));

                            // Country, province and city are rebuilt from flat id and name pairs
                            // on the user object.
                            Country country = new Country();
                            country.setId(user.get("country_id"));
                            country.setName(user.get("country_name"));
                            profile.setCountry(country);
                            Province province = new Province();
                            province.setId(user.get("province_id"));
                            province.setName(user.get("province_name"));
                            profile.setProvince(province);
                            City city = new City();
                            city.setId(user.get("city_id"));
                            city.setName(user.get("city_name"));
                            profile.setCity(city);
                            profile.setAddress(user.get("address"));

                            u.setProfile(profile);

                            // The next screen gets the account through the application object
                            // rather than Intent extras, so this must be set before startActivity.
                            unomas.currentUser = u;

                            startActivity(new Intent(getApplicationContext(), AddDealerActivity.class));

                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    all.get("error"),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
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

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("username", username);

                return params;
            }
        };

        // Default timeout and backoff with zero retries, so the search is sent at most once per
        // submission.
        jr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy's cancelAll(this) find this request.
        jr.setTag(this);
        queue.add(jr);

    }

}

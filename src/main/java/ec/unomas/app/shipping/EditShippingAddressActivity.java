/*
 * Edits the shipping address held on the application object and sends the result to the server.
 * onCreate registers the activity on that object, fills the buttons and text fields from the
 * shared address and wires each button. setCountry, setProvince, setCity and setAddressLocation
 * change that same address and refresh the button labels, with each region choice clearing the
 * levels below it. Pressing update runs validate and, only if it passes, updateShippingAddress.
 * That method posts the ids, coordinates and trimmed text, and on an "OK" status it reloads the
 * address list fragment if one is registered and closes.
 */
package ec.unomas.app.shipping;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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
import com.mapbox.mapboxsdk.geometry.LatLng;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditShippingAddressActivity extends AppCompatActivity {

    /**
     * ButterKnife.bind in onCreate fills these fields, and the ViewBinding class assigns them
     * directly, so they must stay non-private.
     */
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.province_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.address) EditText _addressText;
    @BindView(R.id.address2) EditText _address2Text;
    @BindView(R.id.referencia) EditText _referencia;
    @BindView(R.id.postal_code) EditText _postalCodeText;
    @BindView(R.id.location_btn) Button _location_btn;
    @BindView(R.id.update_btn) Button _update_btn;



    /**
     * host is the API base from resources and is joined to "shipping_addresses/update" with no
     * separator, so the resource must end with one.
     */
    private String host, s3;
    /**
     * This is the very object stored in unomas.currentShippingAddress, not a copy, so every pick
     * made here changes the app-wide address even if the update is never sent.
     */
    private ShippingAddress currentShippingAddress;
    private UNOMAS unomas;
    /**
     * Only the id and auth token are filled in, from the session in onCreate; the token is sent
     * with each update request.
     */
    private User usuario = new User();
    SessionManager session;


    private FragmentManager fm;

    /**
     * Replaced by each showProgress call and dismissed in both request callbacks.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shipping_address);
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();
        // Registered so code holding the application object can reach this screen; onDestroy
        // clears it again.
        unomas.editShippingAddressActivity = this;
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        fm = getSupportFragmentManager();




        // The labels below call getName on country, province and city directly, so the shared
        // address must arrive with all three set.
        currentShippingAddress = unomas.currentShippingAddress;

        // SessionManager
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));


        _country_btn.setText(currentShippingAddress.getCountry().getName());
        _country_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CountryFragment countryFragment = new CountryFragment();
                Bundle args = new Bundle();
                // The "activity" argument tells the dialog which screen opened it; the same key
                // and value go to the province and city dialogs and the location screen.
                args.putString("activity", "EditShippingAddressActivity");
                countryFragment.setArguments(args);
                countryFragment.show(fm, "select_country");

            }

        });

        _province_btn.setText(currentShippingAddress.getProvince().getName());
        _province_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(currentShippingAddress.getCountry() == null){
                    ShowMessage.info(getResources().getString(R.string.select_country_first), findViewById(android.R.id.content));
                }
                else {
                    ProvinceFragment provinceFragment = new ProvinceFragment();
                    Bundle args = new Bundle();
                    args.putString("activity", "EditShippingAddressActivity");
                    // The province dialog gets the chosen country's id, and the city dialog below
                    // gets both country and province ids.
                    args.putString("country_id", currentShippingAddress.getCountry().getId());
                    provinceFragment.setArguments(args);
                    provinceFragment.show(fm, "select_province");
                }
            }

        });

        _city_btn.setText(currentShippingAddress.getCity().getName());
        _city_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setCountry sets province to null, so after a country change this branch asks for
                // a province before any city list can open.
                if (currentShippingAddress.getProvince() == null) {
                    ShowMessage.info(getResources().getString(R.string.select_province_first), findViewById(android.R.id.content));
                } else {
                    CityFragment cityFragment = new CityFragment();
                    Bundle args = new Bundle();
                    args.putString("activity", "EditShippingAddressActivity");
                    args.putString("country_id", currentShippingAddress.getCountry().getId());
                    args.putString("province_id", currentShippingAddress.getProvince().getId());
                    cityFragment.setArguments(args);
                    cityFragment.show(fm, "select_city");
                }
            }

        });


        // Only the label is shortened, to the first 10 characters of the text form, with no
        // rounding: -0.180653201 shows as "-0.1806532". A shorter value such as "1.5" makes
        // substring throw, and the catch keeps it whole.
        String latitud = String.valueOf(currentShippingAddress.getLat());
        try {
            latitud = latitud.substring(0, 10);
        } catch (Exception e) {
            // shorter than 10 characters: keep as is
        }
        String longitud = String.valueOf(currentShippingAddress.getLng());
        try {
            longitud = longitud.substring(0, 10);
        } catch (Exception e) {
            // shorter than 10 characters: keep as is
        }
        _location_btn.setText(getResources().getString(R.string.latitud) + ": " + latitud + "    " + getResources().getString(R.string.longitud) + ": " + longitud);
        _location_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the stored coordinates so the map can start from them.
                Intent i = new Intent(getApplicationContext(), ShippingLocationActivity.class);
                i.putExtra("activity", "EditShippingAddressActivity");
                i.putExtra("lat", currentShippingAddress.getLat());
                i.putExtra("lng", currentShippingAddress.getLng());
                startActivity(i);
            }

        });

        _addressText.setText(currentShippingAddress.getAddress());
        _address2Text.setText(currentShippingAddress.getAddress2());
        _referencia.setText(currentShippingAddress.getReferencia());
        _postalCodeText.setText(currentShippingAddress.getPostalCode());

        _update_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent unless validate passes.
                if (validate()) updateShippingAddress();

            }
        });

        // Keeps the keyboard closed on entry so it does not cover the prefilled form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while the slot still points here, so a newer instance that has already
        // registered itself is not removed.
        if (unomas.editShippingAddressActivity == this) unomas.editShippingAddressActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow just closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A pick with the same id as the current country changes nothing, so the province and city are
     * kept. A new country sets both to null and resets their labels, and validate then refuses to
     * send until they are chosen again. Both the current country and the argument must be non-null
     * here.
     */
    public void setCountry(Country country){
        if(!currentShippingAddress.getCountry().getId().equals(country.getId())){
            currentShippingAddress.setCountry(country);
            currentShippingAddress.setProvince(null);
            currentShippingAddress.setCity(null);
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }

    }

    public void setProvince(Province province){
        // Right after a country change the current province is null, so any pick is taken.
        if(currentShippingAddress.getProvince() == null || !currentShippingAddress.getProvince().getId().equals(province.getId())){
            currentShippingAddress.setProvince(province);
            currentShippingAddress.setCity(null);
            _province_btn.setText(province.getName());
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    /**
     * Unlike the country and province setters, any city is taken, even the current one, and
     * nothing below it needs clearing.
     */
    public void setCity(City city){

        currentShippingAddress.setCity(city);

        _city_btn.setText(city.getName());
    }

    /**
     * The full-precision coordinates are stored and later sent; only the button label is cut to 10
     * characters, as in onCreate.
     */
    public void setAddressLocation(LatLng latLng) {
        currentShippingAddress.setLat(latLng.getLatitude());
        currentShippingAddress.setLng(latLng.getLongitude());
        String latitud = String.valueOf(latLng.getLatitude());
        try {
            latitud = latitud.substring(0, 10);
        } catch (Exception e) {
            // shorter than 10 characters: keep as is
        }
        String longitud = String.valueOf(latLng.getLongitude());
        try {
            longitud = longitud.substring(0, 10);
        } catch (Exception e) {
            // shorter than 10 characters: keep as is
        }
        _location_btn.setText(getResources().getString(R.string.latitud) + ": " + latitud + "    " + getResources().getString(R.string.longitud) + ": " + longitud);
    }



    /**
     * Every field is checked rather than stopping at the first failure, so all empty fields are
     * marked at once. The errors are cleared first so marks from an earlier press do not linger on
     * fields that are now filled. Address, address2 and referencia count as empty after trimming,
     * so a field of only spaces fails.
     */
    public boolean validate() {
        boolean valid = true;

        String address = _addressText.getText().toString().trim();
        String address2 = _address2Text.getText().toString().trim();
        String postal_code = _postalCodeText.getText().toString().trim();
        String referencia = _referencia.getText().toString().trim();


        _addressText.setError(null);
        _address2Text.setError(null);
        _postalCodeText.setError(null);
        _referencia.setError(null);


        if (address.isEmpty()) {
            _addressText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (address2.isEmpty()) {
            _address2Text.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (referencia.isEmpty()) {
            _referencia.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (postal_code == null) {
            _postalCodeText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        // The region checks form one chain, so only the highest missing level is reported: with no
        // province, the city check is skipped.
        if (currentShippingAddress.getCountry() == null) {
            ShowMessage.info(getResources().getString(R.string.select_country), findViewById(android.R.id.content));
            valid = false;
        } else if (currentShippingAddress.getProvince() == null) {
            ShowMessage.info(getResources().getString(R.string.select_province), findViewById(android.R.id.content));
            valid = false;
        } else if (currentShippingAddress.getCity() == null) {
            ShowMessage.info(getResources().getString(R.string.select_city), findViewById(android.R.id.content));
            valid = false;
        }

        return valid;
    }

    /**
     * Each call builds a new dialog. It cannot be cancelled by back or by touching outside, so it
     * stays up until a request callback dismisses it.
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
    
    /**
     * Sends the edited address to the server, once validate has passed.
     */
    private void updateShippingAddress() {

        // Runs only after validate, so getParams below can read country, province and city ids
        // without null checks.
        showProgress(getResources().getString(R.string.updating));

        // The text is read now and captured as finals; address alone is upper-cased, while the
        // other fields are only trimmed.
        final String address = _addressText.getText().toString().trim().toUpperCase();
        final String address2 = _address2Text.getText().toString().trim();
        final String postal_code = _postalCodeText.getText().toString().trim();
        final String referencia = _referencia.getText().toString().trim();

        String url = host + "shipping_addresses/update";
        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Volley runs both listeners on the main thread, so they may touch views.
                        // Each closes the progress dialog whatever the outcome.
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);


                        try {
                            // Each top-level key is copied into a string map, and non-string
                            // values are turned into their text form. A body that is not a JSON
                            // object throws JSONException and shows the connection error toast.
                            JSONObject result = new JSONObject(response);
                            Iterator<String> iter = result.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                map.put(key, result.getString(key));
                            }
                            // A response without "status" is handled as a failure.
                            if ("OK".equals(map.get("status"))) {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                                // The list is reloaded before finishing so it shows the saved
                                // address.
                                if (unomas.shippingAddressesFragment != null) unomas.shippingAddressesFragment.reload();
                                finish();
                            } else {
                                // On a failed status the server's "error" text is shown and the
                                // screen stays open for another try.
                                Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        _update_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Volley calls getParams when it builds the body, so the ids and coordinates are
                // read from the shared address at send time, while the text fields were captured
                // earlier.
                params.put("token", usuario.getAuthToken());
                params.put("shipping_address_id", currentShippingAddress.getId());
                params.put("country_id", currentShippingAddress.getCountry().getId());
                params.put("province_id", currentShippingAddress.getProvince().getId());
                params.put("city_id", currentShippingAddress.getCity().getId());
                params.put("address", address);
                params.put("address2", address2);
                params.put("referencia", referencia);
                params.put("postal_code", postal_code);
                // Sent with full double precision from String.valueOf, not the 10-character label
                // form.
                params.put("lat", String.valueOf(currentShippingAddress.getLat()));
                params.put("lng", String.valueOf(currentShippingAddress.getLng()));

                // the auth token stays out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }

        };
        // The default timeout and no retries, so the POST is sent only once and a lost reply is
        // never repeated.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

        // The request runs in the background; the result arrives only through the two listeners
        // above.
        queue.add(postRequest);


    }








}

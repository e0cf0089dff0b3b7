/*
 * Collects a shipping address from text fields, plus a country, province and city picked in
 * dialogs and a map point picked on another screen. The activity registers itself on the
 * application object so those screens can reach its setters. The setters store the choices in one
 * ShippingAddress and update the button labels. The country, province, city chain stays
 * consistent: each picker needs the level above it, and changing a level clears the levels below.
 * Saving validates the form, posts it once, and on success refreshes the address list fragment if
 * one is registered, then closes.
 */
package ec.unomas.app.shipping;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

/**
 * Form for a new shipping address, the same form as EditShippingAddressActivity. The picker
 * dialogs and the map screen call back setCountry, setProvince, setCity and setAddressLocation;
 * save posts the address to shipping_addresses/store.
 */
public class AddShippingAddressActivity extends AppCompatActivity {

    private Button _country_btn, _province_btn, _city_btn, _location_btn, _save_btn;
    private EditText _addressText, _address2Text, _referencia, _postalCodeText;

    private String host;
    /**
     * Holds the choices made so far; country, province and city stay null until picked.
     */
    private ShippingAddress shippingAddress = new ShippingAddress();
    /**
     * Records that a point was picked, because the stored coordinates alone cannot show whether
     * one was.
     */
    private boolean hasLocation = false;
    private UNOMAS unomas;
    /**
     * Only the auth token is filled, to sign the save request.
     */
    private User usuario = new User();
    SessionManager session;
    private FragmentManager fm;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shipping_address);

        unomas = (UNOMAS) getApplication();
        // Registration through which the picker dialogs and the map screen reach this instance;
        // onDestroy clears it.
        unomas.addShippingAddressActivity = this;
        host = getString(R.string.api_url);
        fm = getSupportFragmentManager();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        _country_btn = findViewById(R.id.country_btn);
        _province_btn = findViewById(R.id.province_btn);
        _city_btn = findViewById(R.id.city_btn);
        _addressText = findViewById(R.id.address);
        _address2Text = findViewById(R.id.address2);
        _referencia = findViewById(R.id.referencia);
        _postalCodeText = findViewById(R.id.postal_code);
        _location_btn = findViewById(R.id.location_btn);
        _save_btn = findViewById(R.id.save_btn);

        _country_btn.setText(getResources().getString(R.string.select_country));
        _province_btn.setText(getResources().getString(R.string.select_province));
        _city_btn.setText(getResources().getString(R.string.select_city));
        _location_btn.setText(getResources().getString(R.string.select_location));

        _country_btn.setOnClickListener(v -> {
            CountryFragment countryFragment = new CountryFragment();
            Bundle args = new Bundle();
            args.putString("activity", "AddShippingAddressActivity");
            countryFragment.setArguments(args);
            countryFragment.show(fm, "select_country");
        });

        _province_btn.setOnClickListener(v -> {
            // Provinces are requested for a country id, so the picker opens only after a country
            // is set.
            if (shippingAddress.getCountry() == null) {
                ShowMessage.info(getResources().getString(R.string.select_country_first), findViewById(android.R.id.content));
            } else {
                ProvinceFragment provinceFragment = new ProvinceFragment();
                Bundle args = new Bundle();
                args.putString("activity", "AddShippingAddressActivity");
                args.putString("country_id", shippingAddress.getCountry().getId());
                provinceFragment.setArguments(args);
                provinceFragment.show(fm, "select_province");
            }
        });

        _city_btn.setOnClickListener(v -> {
            // The city picker needs a province and also reads the country's id. It relies on a
            // country being set whenever a province is, because setCountry clears the province
            // whenever the country changes.
            if (shippingAddress.getProvince() == null) {
                ShowMessage.info(getResources().getString(R.string.select_province_first), findViewById(android.R.id.content));
            } else {
                CityFragment cityFragment = new CityFragment();
                Bundle args = new Bundle();
                args.putString("activity", "AddShippingAddressActivity");
                args.putString("country_id", shippingAddress.getCountry().getId());
                args.putString("province_id", shippingAddress.getProvince().getId());
                cityFragment.setArguments(args);
                cityFragment.show(fm, "select_city");
            }
        });

        _location_btn.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), ShippingLocationActivity.class);
            i.putExtra("activity", "AddShippingAddressActivity");
            // Coordinates are passed only after a point has been picked, so on the first visit the
            // map gets no starting point.
            if (hasLocation) {
                i.putExtra("lat", shippingAddress.getLat());
                i.putExtra("lng", shippingAddress.getLng());
            }
            startActivity(i);
        });

        _save_btn.setOnClickListener(v -> {
            // Nothing is sent unless validate passes, which also ensures that the country,
            // province and city read in getParams are non-null.
            if (validate()) saveShippingAddress();
        });

        // Keeps the keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the reference still points here, so a newer form's registration is not
        // dropped.
        if (unomas.addShippingAddressActivity == this) unomas.addShippingAddressActivity = null;
        super.onDestroy();
    }

    /**
     * A different country clears province and city, which belong to the previous one.
     */
    public void setCountry(Country country) {
        // Picking the same country id again changes nothing and keeps the province and city. For
        // example, with country 1 and a province set, picking country 1 again leaves the province,
        // while picking country 2 clears it and resets both labels.
        if (shippingAddress.getCountry() == null || !shippingAddress.getCountry().getId().equals(country.getId())) {
            shippingAddress.setCountry(country);
            shippingAddress.setProvince(null);
            shippingAddress.setCity(null);
            _country_btn.setText(country.getName());
            _province_btn.setText(getResources().getString(R.string.select_province));
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    public void setProvince(Province province) {
        // Same rule one level down: a different province id clears the city and resets its label.
        if (shippingAddress.getProvince() == null || !shippingAddress.getProvince().getId().equals(province.getId())) {
            shippingAddress.setProvince(province);
            shippingAddress.setCity(null);
            _province_btn.setText(province.getName());
            _city_btn.setText(getResources().getString(R.string.select_city));
        }
    }

    public void setCity(City city) {
        // No comparison at this level: the city is always replaced.
        shippingAddress.setCity(city);
        _city_btn.setText(city.getName());
    }

    public void setAddressLocation(LatLng latLng) {
        // A null point is ignored, leaving any earlier pick and hasLocation unchanged.
        if (latLng == null) return;
        hasLocation = true;
        shippingAddress.setLat(latLng.getLatitude());
        shippingAddress.setLng(latLng.getLongitude());
        // The button label then shows both coordinates, latitude first.
        _location_btn.setText(getResources().getString(R.string.latitud) + ": " + latLng.getLatitude() + "    " + getResources().getString(R.string.longitud) + ": " + latLng.getLongitude());
    }

    public boolean validate() {
        boolean valid = true;
        // Every required field is checked and its old error cleared first, so all empty fields are
        // flagged in one pass and fixed ones lose their mark. The postal code is optional.
        EditText[] required = {_addressText, _address2Text, _referencia};
        for (EditText field : required) {
            field.setError(null);
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.error_field_required));
                valid = false;
            }
        }
        // The selections are checked in order and only the first missing one is reported. For
        // example, with neither a country nor a location, only the country message appears, though
        // valid is false either way.
        if (shippingAddress.getCountry() == null) {
            ShowMessage.info(getResources().getString(R.string.select_country), findViewById(android.R.id.content));
            valid = false;
        } else if (shippingAddress.getProvince() == null) {
            ShowMessage.info(getResources().getString(R.string.select_province), findViewById(android.R.id.content));
            valid = false;
        } else if (shippingAddress.getCity() == null) {
            ShowMessage.info(getResources().getString(R.string.select_city), findViewById(android.R.id.content));
            valid = false;
        } else if (!hasLocation) {
            ShowMessage.info(getResources().getString(R.string.select_location), findViewById(android.R.id.content));
            valid = false;
        }
        return valid;
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void saveShippingAddress() {
        showProgress(getResources().getString(R.string.saving));
        // Disabled until a reply or error arrives, which blocks a second submission while the
        // first is pending.
        _save_btn.setEnabled(false);

        // Only the first address line is upper-cased; the other texts are just trimmed.
        final String address = _addressText.getText().toString().trim().toUpperCase();
        final String address2 = _address2Text.getText().toString().trim();
        final String postal_code = _postalCodeText.getText().toString().trim();
        final String referencia = _referencia.getText().toString().trim();

        RequestQueue queue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "shipping_addresses/store",
                response -> {
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    try {
                        JSONObject result = new JSONObject(response);
                        Iterator<String> iter = result.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            map.put(key, result.getString(key));
                        }
                        // Success refreshes the address list if that fragment is registered, then
                        // closes the form.
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            if (unomas.shippingAddressesFragment != null) {
                                unomas.shippingAddressesFragment.reload();
                            }
                            finish();
                        } else {
                            // A refused save leaves the form open and shows the server's error
                            // text.
                            Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A body that cannot be parsed is reported as a connection error.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Both outcomes dismiss the dialog and re-enable the button, so the form can
                    // be used again after a failure.
                    progressDialog.dismiss();
                    _save_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("country_id", shippingAddress.getCountry().getId());
                params.put("province_id", shippingAddress.getProvince().getId());
                params.put("city_id", shippingAddress.getCity().getId());
                params.put("address", address);
                params.put("address2", address2);
                params.put("referencia", referencia);
                params.put("postal_code", postal_code);
                // Coordinates are sent as their String.valueOf text.
                params.put("lat", String.valueOf(shippingAddress.getLat()));
                params.put("lng", String.valueOf(shippingAddress.getLng()));
                return params;
            }
        };
        // Default timeout with zero retries, so a slow reply never makes Volley resend the address
        // and store it twice.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        queue.add(postRequest);
    }
}

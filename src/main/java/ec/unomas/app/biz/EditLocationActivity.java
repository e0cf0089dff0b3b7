/*
 * Lets the user pick a new point for the business on a Mapbox map and saves it to the server. The
 * chosen point lives in location, seeded from unomas.myBiz. Map taps overwrite it and move the
 * single marker, and the accept action posts it behind a blocking progress dialog. The business
 * coordinates in the application object are updated only after an OK answer, followed by a refresh
 * of the business list and closing the screen. On failure the screen stays open for another try.
 * The map view runs by having each activity lifecycle call forwarded to it.
 */
package ec.unomas.app.biz;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map to set where the business in unomas.myBiz is. It opens on the business's coordinates; a tap
 * on the map moves the pin, and accept sends the point to business/location and, once saved,
 * stores it on unomas.myBiz and reloads the business list.
 */
public class EditLocationActivity extends AppCompatActivity {

    private UNOMAS unomas;
    private MapView mapView;
    /**
     * Null until the map style has loaded. Only the map click listener uses it, and that listener
     * is registered after it is set.
     */
    private Marker marker;
    /**
     * The point that accept will save. It starts at the stored coordinates, so accepting without a
     * tap resends them.
     */
    private LatLng location;
    private String host;
    private ProgressDialog progressDialog;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location);
        setTitle(R.string.location);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        location = new LatLng(unomas.myBiz.getLat(), unomas.myBiz.getLng());

        mapView = findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it, starting here with onCreate and
        // the saved state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapboxMap -> mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            // Zoom 15 centred on the current point. Camera, marker and tap listener are set only
            // once the style is ready.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            marker = mapboxMap.addMarker(new MarkerOptions().position(location));
            mapboxMap.addOnMapClickListener(point -> {
                location = point;
                marker.setPosition(point);
                // Returning true consumes the tap.
                return true;
            });
            Toast.makeText(getApplicationContext(), R.string.tap_on_map_to_set_location, Toast.LENGTH_SHORT).show();
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_accept) {
            saveLocation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveLocation() {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Snapshot of the point, so taps made while the save is pending change neither the posted
        // values nor what is stored on success.
        final LatLng point = location;
        String url = host + "business/location";
        Log.e("URL", url);
        // A new queue for each save; both callbacks stop it once the single request has answered.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            queue.stop();
            progressDialog.dismiss();
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // Updated only after the server accepts, so a failed save leaves the old
                    // coordinates in the application object.
                    unomas.myBiz.setLat(point.getLatitude());
                    unomas.myBiz.setLng(point.getLongitude());
                    // bizFragment is null when that list is not alive, and then nothing is
                    // reloaded.
                    if (unomas.bizFragment != null) unomas.bizFragment.loadBusinesses();
                    Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The screen stays open so the user can try again.
                    Toast.makeText(getApplicationContext(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            queue.stop();
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                // Coordinates go as decimal strings produced by String.valueOf.
                params.put("lat", String.valueOf(point.getLatitude()));
                params.put("lng", String.valueOf(point.getLongitude()));
                return params;
            }
        };
        // Zero retries, so a failed save is reported rather than sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the map view's lifecycle along with the activity, like the other forwarded calls
        // above.
        mapView.onDestroy();
    }
}

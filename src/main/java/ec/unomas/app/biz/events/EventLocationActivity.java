/*
 * Lets the user move a map pin and hands the chosen point back to the screen that opened the map.
 * onCreate reads the starting point and the caller name from the intent, then loads the map style
 * asynchronously; the camera, the pin and the tap listener are set up only once that style is
 * ready. Each tap updates both the location field and the pin. The accept action passes location
 * to handOn, which writes into the caller held on UNOMAS, and then closes. The lifecycle overrides
 * forward each activity event to the MapView, which needs them to draw and release the map.
 */
package ec.unomas.app.biz.events;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;

/**
 * Map to pick where an event takes place. It opens on the "lat"/"lng" extras; a tap on the map
 * moves the pin, and accept hands the point to the screen named in the "activity" extra
 * (AddEventActivity or EditEventActivity) through its field on UNOMAS.
 */
public class EventLocationActivity extends AppCompatActivity {

    protected UNOMAS unomas;
    private MapView mapView;
    private Marker marker;
    /**
     * Starts at the intent extras and is replaced on each map tap; a missing extra reads as 0, so
     * the map opens at latitude 0, longitude 0.
     */
    private LatLng location;
    /**
     * Caller name from the "activity" extra. handOn compares it with exact class names, so any
     * other value, or null, makes accept close without handing anything on.
     */
    private String activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location);
        setTitle(R.string.location);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        unomas = (UNOMAS) getApplication();
        activity = getIntent().getStringExtra("activity");
        location = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));

        mapView = findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved state before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapboxMap -> mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            // marker is assigned here, before the tap listener is registered, so a tap never finds
            // it null.
            marker = mapboxMap.addMarker(new MarkerOptions().position(location));
            mapboxMap.addOnMapClickListener(point -> {
                location = point;
                marker.setPosition(point);
                // Returning true marks the tap as consumed.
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
            // If the style has not loaded yet, location still holds the starting point, and that
            // is what gets handed on.
            handOn(activity, location);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Gives the picked point to the screen that opened the map. */
    protected void handOn(String activity, LatLng location) {
        // A null field on UNOMAS makes the hand-off a no-op instead of throwing.
        if ("AddEventActivity".equals(activity) && unomas.addEventActivity != null) {
            unomas.addEventActivity.setEventLocation(location);
        } else if ("EditEventActivity".equals(activity) && unomas.editEventActivity != null) {
            unomas.editEventActivity.setEventLocation(location);
        }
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
        mapView.onDestroy();
    }
}

/*
 * Read-only map that shows a single pin for an order's client. onCreate takes the screen title and
 * the point from the intent, then loads the map style asynchronously. Only when the style is ready
 * is the camera moved to the point at zoom 15 and the pin added with its title and snippet. Each
 * lifecycle override forwards the matching event to the MapView, which needs them to draw and
 * release the map.
 */
package ec.unomas.app.biz.orders;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;

import ec.unomas.app.R;

/**
 * Shows where the client of an order is: a pin at the "lat"/"lng" extras, named by the "title"
 * extra with the "description" extra below it; the screen title comes from "_title".
 */
public class ClientLocationActivity extends AppCompatActivity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location);
        // Without a "_title" extra, the screen falls back to the client location string.
        String title = getIntent().getStringExtra("_title");
        setTitle(title != null ? title : getString(R.string.client_location));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Missing coordinates read as 0, which puts the pin at latitude 0, longitude 0.
        LatLng location = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));

        mapView = findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved state before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(mapboxMap -> mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            // The title and snippet appear in the marker's info window when the pin is tapped.
            mapboxMap.addMarker(new MarkerOptions().position(location)
                    .title(getIntent().getStringExtra("title"))
                    .snippet(getIntent().getStringExtra("description")));
        }));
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

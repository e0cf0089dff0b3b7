/*
 * Lets the user pick a shipping location on a Mapbox map and hands it back to the screen that
 * opened it. onCreate reads the map style from the session and an optional starting point from the
 * intent, then loads the map asynchronously. Once the style has loaded and location permission is
 * granted, the location engine feeds device fixes into lastLocation through LastLocationCallback.
 * runnableCam and showMarker then poll on the main-thread handler until they can centre the camera
 * and place the pin, and each map tap moves the pin and currentLocation. The accept menu item
 * passes currentLocation to the caller held on the application object, while the lifecycle methods
 * forward to MapView and start or stop location updates.
 */
package ec.unomas.app.shipping;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class ShippingLocationActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener
 {

    private MapView mapView;
    private PermissionsManager permissionsManager;
    private MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    /**
     * One instance serves requestLocationUpdates, getLastLocation and removeLocationUpdates, so
     * the removal calls match the registration. It holds the activity only weakly.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Most recent device fix, written only by updateCurrentLocation. It stays null until the first
     * fix arrives and is separate from the point the user picks.
     */
    private Point lastLocation = null;
    /**
     * Used by buildEngineRequest: updates come about every 1000 ms, but never faster than every
     * 500 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    /**
     * Stays null until showMarker runs, and map taps only move the pin once it exists.
     */
    private Marker _marker = null;
    /**
     * Main-thread handler used by both polling runnables. onDestroy clears everything still
     * pending on it.
     */
    private Handler handler = new Handler();
    /**
     * The chosen point returned on accept. It is seeded from the intent extras or else from the
     * first fix, and later replaced by map taps.
     */
    private LatLng currentLocation = null;
    private UNOMAS unomas;
    /**
     * Name of the calling screen from the "activity" extra. onOptionsItemSelected uses it to pick
     * which screen receives the location.
     */
    private String activity;
    SessionManager session;
    private User usuario = new User();

    /**
     * Adds the single draggable-by-tap pin at currentLocation. It does nothing if the map is not
     * ready, and it tries again every 500 ms while no location is ready yet.
     */
    private Runnable showMarker = new Runnable() {
        @Override
        public void run() {

            if (ShippingLocationActivity.this.mapboxMap!=null) {

                if (ShippingLocationActivity.this.currentLocation != null) {

                    Icon icon = IconFactory.getInstance(ShippingLocationActivity.this).fromResource(R.drawable.pin);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(currentLocation);
                    markerOptions.title(getResources().getString(R.string.location));
                    markerOptions.icon(icon);

                    // The marker is kept so the map click listener can move it instead of adding
                    // new ones.
                    _marker = ShippingLocationActivity.this.mapboxMap.addMarker(markerOptions);

                    // Zoom 17 matches setCameraPosition.
                    ShippingLocationActivity.this.mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 17));

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.tap_on_map_to_set_location),  Toast.LENGTH_SHORT).show();
                }
                else {
                    // Only a missing location is retried. If the map is null, nothing is posted
                    // again.
                    handler.postDelayed(this, 500);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_shipping_location);

        unomas = (UNOMAS)getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // The stored "style" value decides the map style URL in onMapReady.
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));

        String activity = getIntent().getStringExtra("activity");

        this.activity = activity;

        // Only "lat" is checked, so a missing "lng" gives longitude 0.
        if (getIntent().hasExtra("lat")) {

            double lat = getIntent().getDoubleExtra("lat",0);
            double lng = getIntent().getDoubleExtra("lng",0);
            currentLocation = new LatLng(lat, lng);
        }

        mapView = findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before any other lifecycle call
        // forwarded below.
        mapView.onCreate(savedInstanceState);

        // onMapReady is called back later, once the map is available.
        mapView.getMapAsync(this);

        FloatingActionButton mov2current = (FloatingActionButton)findViewById(R.id.mov2Current);

        mov2current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ShippingLocationActivity.this.mapboxMap!=null) {

                    // Recentres on the device fix only. The pin and currentLocation stay where
                    // they are.
                    if (ShippingLocationActivity.this.currentLocation != null && lastLocation != null){

                        setCameraPosition(lastLocation);
                    }

                }
            }
        });


    }

    /**
     * Polls every 500 ms until a first fix exists. If no point was chosen yet, it copies the fix
     * into currentLocation, then centres the camera on the fix.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {

            if (lastLocation!=null) {

                if (currentLocation==null) {

                    currentLocation = new LatLng();
                    currentLocation.setLatitude(lastLocation.latitude());
                    currentLocation.setLongitude(lastLocation.longitude());

                }
                setCameraPosition(lastLocation);
            }
            else {
                handler.postDelayed(runnableCam, 500);
            }
        }

    };
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {

        this.mapboxMap = mapboxMap;

        // Default style, replaced when the profile style is "NORMAL" or "LIGHT".
        String style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";

        if (usuario.getProfile().getStyle().equals("NORMAL")) {

            style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";

        }
        else if (usuario.getProfile().getStyle().equals("LIGHT")) {

            style = "mapbox://styles/mapbox/light-v10";
        }

        // Location setup waits for the style to load because the location component is activated
        // with the loaded style.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {

                        if (PermissionsManager.areLocationPermissionsGranted(ShippingLocationActivity.this)) {
                            initializeLocationEngine();
                            // The engine is built first because the component is activated with
                            // it.
                            initializeLocationComponent(style);

                            // When a point came from the intent, the camera is not moved to the
                            // device fix.
                            if (currentLocation==null) {
                                handler.postDelayed(runnableCam, 100);
                            }
                            // The 500 ms delay gives runnableCam time to fill currentLocation. If
                            // no fix has arrived by then, showMarker waits and tries again.
                            handler.postDelayed(showMarker, 500);

                            // Taps before the marker exists are ignored. Returning false leaves
                            // the click unconsumed for other listeners.
                            ShippingLocationActivity.this.mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                                @Override
                                public boolean onMapClick(LatLng point) {

                                        if (ShippingLocationActivity.this._marker != null) {

                                            ShippingLocationActivity.this._marker.setPosition(point);
                                            ShippingLocationActivity.this.currentLocation = point;
                                        }

                                    return false;
                                }
                            });
                        } else {
                            // Without permission only the request is made. A later grant runs
                            // onMapReady again in onPermissionResult.
                            permissionsManager = new PermissionsManager(ShippingLocationActivity.this);
                            permissionsManager.requestLocationPermissions(ShippingLocationActivity.this);
                        }
                    }
                });

    }

    @SuppressLint("MissingPermission")
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();

        // Continuous updates plus the last known fix right away, so a first position can arrive
        // before the first update. Both go to the same callback.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        // Built again in onStart, so restarted updates use the same 1000/500 ms high-accuracy
        // settings.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    @SuppressWarnings("MissingPermission")
    private void initializeLocationComponent(Style style) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();

        // Activated with the same engine, so the user puck shows the same fixes that fill
        // lastLocation.
        locationComponent.activateLocationComponent(this, style, locationEngine);

        locationComponent.setLocationComponentEnabled(true);

        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu supplies action_accept, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_accept, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation closes the screen without handing back a location.
            case android.R.id.home:

              finish();
                return true;

            case R.id.action_accept:

              // The result goes to the caller through screen references held by the application
              // object, not through an activity result. currentLocation may still be null here, and
              // a caller that Android closed meanwhile is no longer held there.
              if (activity.equals("AddShippingAddressActivity") && unomas.addShippingAddressActivity != null){

                  unomas.addShippingAddressActivity.setAddressLocation(currentLocation);
              }
              else if (activity.equals("EditShippingAddressActivity") && unomas.editShippingAddressActivity != null){

                  unomas.editShippingAddressActivity.setAddressLocation(currentLocation);
              }
              finish();
              break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);

    }
    /**
     * Takes a Point, which is longitude-first, and converts it to a LatLng for the camera.
     */
    private void setCameraPosition(Point location) {

        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), 17));

    }
    /**
     * Package-private so the static callback can reach it. It only stores the fix, and the polling
     * runnables pick it up.
     */
    void updateCurrentLocation(Point point) {
        lastLocation = point;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionsManager is created only in onMapReady's request branch. It turns this result
        // into a call to onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * No explanation is shown before the permission request.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Runs the whole map setup again, including the style load, which now takes the
            // granted branch.
            onMapReady(mapboxMap);
        } else {

            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // locationEngine stays null until permission is granted and the style has loaded. This
        // re-registers the updates that onStop removed.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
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
        // Updates stop while the activity is not visible.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Pending showMarker and runnableCam posts are dropped so they cannot run after the map is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }


    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Weak reference, so a pending engine callback does not keep a destroyed activity in
         * memory.
         */
        private final WeakReference<ShippingLocationActivity> activityWeakReference;

        LastLocationCallback(ShippingLocationActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            ShippingLocationActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();

                // A result can carry no location, and then lastLocation keeps its previous value.
                if (location == null) {
                    return;
                }

                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Failures are only logged, so the polling runnables keep waiting for a fix.
            Timber.e(exception);
        }

    }
}

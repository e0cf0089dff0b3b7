/*
 * Shows a single tracked vehicle on a Mapbox map alongside the device's own position. onCreate
 * rebuilds the user from the session and the vehicle from intent extras, then asks for the map.
 * Once the map and its chosen style are loaded, it sets up location tracking, the custom info
 * window and the vehicle marker, or it requests location permission first. Device fixes arrive
 * through LastLocationCallback into updateCurrentLocation, which feeds both the center-on-me
 * button and the session. The activity forwards its lifecycle to the MapView and stops location
 * updates on stop and destroy.
 */
package ec.unomas.app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.siyamed.shapeimageview.RoundedImageView;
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
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Vehiculo;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class TrackingVehicleActivity extends AppCompatActivity
        implements OnMapReadyCallback, PermissionsListener {

    /**
     * Update period for the location engine; buildEngineRequest halves it, so fixes are requested
     * every 1000 ms and accepted as often as every 500 ms.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
	
    /**
     * One callback instance serves both periodic updates and the last-known fix, and the same
     * instance is passed to removeLocationUpdates in onStop and onDestroy so unregistering matches
     * registering.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    /**
     * Created only when location permission is already granted as the style loads, so it can stay
     * null; the lifecycle methods check for that.
     */
    private LocationEngine locationEngine;
    /**
     * Latest device position, null until the first non-null fix reaches updateCurrentLocation; the
     * center button and runnableCam do nothing with it while null.
     */
    private Point currentLocation = null;
    private PermissionsManager permissionsManager;
    /**
     * Null until onMapReady; the click handlers test it because they can fire before the map is
     * ready.
     */
    private MapboxMap mapboxMap = null;
    private MapView mapView;
    /**
     * Base URL prefix for vehicle photos, read from resources in onCreate and joined with
     * "/photos/" and the photo name in the info window.
     */
    private String s3 = "";

    private String host;
    private Handler handler = new Handler();
    private Vehiculo car;
    private UNOMAS unomas;
    SessionManager session;                 // Session Manager Class
    /**
     * Holds only the id, auth token and map style copied from the session; the style picks the map
     * URL in onMapReady.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_vehicle);

        unomas = (UNOMAS) getApplication();

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // user id and token
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // style map
        usuario.getProfile().setStyle(user.get("style"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        String title = getIntent().getStringExtra("title");
        setTitle(title);

        mapView = findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before getMapAsync; the lifecycle
        // methods further down forward the remaining calls.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The vehicle is rebuilt entirely from intent extras; missing coordinates and speed
        // default to 0.0, so a missing position puts the marker and camera at latitude 0,
        // longitude 0.
        car = new Vehiculo();
        car.setId(getIntent().getStringExtra("id"));
        car.setUserId(getIntent().getStringExtra("user_id"));
        car.setImei(getIntent().getStringExtra("imei"));
        car.setName(getIntent().getStringExtra("name"));
        car.setMarca(getIntent().getStringExtra("marca"));
        car.setPhoto(getIntent().getStringExtra("photo"));
        car.setOperadora(getIntent().getStringExtra("operadora"));
        car.setPhone(getIntent().getStringExtra("phone"));
        car.setPassword(getIntent().getStringExtra("password"));
        car.setLat(getIntent().getDoubleExtra("lat",0.0));
        car.setLng(getIntent().getDoubleExtra("lng", 0.0));
        car.setSpeed(getIntent().getDoubleExtra("speed", 0.0));
        car.setEstado(getIntent().getStringExtra("estado"));
        car.setTrackedAt(getIntent().getStringExtra("created"));

        // Recenters on the device only when both the map and a device fix exist; a tap before the
        // first fix does nothing.
        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        mov2Current.setOnClickListener(v -> {
            if (mapboxMap != null) {
                if (currentLocation != null) {
                    setCameraPosition(currentLocation);
                }
            }
        });

        // Recenters on the vehicle's position taken from the extras, at the same zoom 17 used
        // elsewhere.
        FloatingActionButton vehicle = findViewById(R.id.vehicle);
        vehicle.setOnClickListener(v -> {
            if (mapboxMap != null) {
                mapboxMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(car.getLat(), car.getLng()),
                                17.0));
            }
        });

    }
	@Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        String style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
        // Any profile style other than SATELLITE, NORMAL or LIGHT keeps the default URL set just
        // above.
        switch (usuario.getProfile().getStyle()) {
            case "SATELLITE":
                style = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "NORMAL":
                style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
        }
        // Everything that needs the map style, including the location component, runs in this
        // callback because those calls need a loaded style.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style), style1 -> {
            if(PermissionsManager.areLocationPermissionsGranted(this)) {
                initializeLocationEngine();
                initializeLocationComponent(style1);
                // The adapter is installed before showMarker because showMarker selects the
                // marker, and the selected marker's info window is built by this adapter.
                TrackingVehicleActivity.this.mapboxMap.setInfoWindowAdapter(new TrackingVehicleActivity.CustomInfoWindow(TrackingVehicleActivity.this));
                showMarker();
            } else {
                // Without permission, the result comes back through onRequestPermissionsResult to
                // this manager, which then calls onPermissionResult.
                permissionsManager = new PermissionsManager(this);
                permissionsManager.requestLocationPermissions(this);
            }
        });

    }

    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        // Periodic updates and a one-off last-known fix both go to the same callback; the
        // last-known fix can set currentLocation before the first periodic update arrives.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest(){
        return new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(DEFAULT_INTERVAL_IN_MILLISECONDS /2)
                .build();
    }

    private void initializeLocationComponent(@NonNull Style loadedMapStyle){
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // Passing this activity's engine makes the on-map device indicator use the same engine
        // whose fixes update currentLocation.
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMarker() {
        Icon iconMarker = IconFactory.getInstance(getApplicationContext()).fromResource(R.drawable.marker_car);
        // The title holds the vehicle id and the snippet a fixed tag; the info window ignores both
        // and reads the car field directly.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(car.getLat(), car.getLng()))
                .icon(iconMarker)
                .title(car.getId())
                .snippet("car");
        final Marker newMarker = mapboxMap.addMarker(markerOptions);
		
		// Selecting the marker opens its info window at once, then the camera moves to the vehicle
		// at zoom 17.
		mapboxMap.selectMarker(newMarker);
		mapboxMap.animateCamera(CameraUpdateFactory
			.newLatLngZoom(new LatLng(car.getLat(), car.getLng()),
			17.0));
    }

    /**
     * Point stores longitude first, so latitude() and longitude() are read explicitly to build the
     * LatLng in latitude, longitude order.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17.0));
    }


    /**
     * Info window for the vehicle marker; every call inflates and fills a fresh view from the car
     * field, whichever marker is passed.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater inflater;

        private CustomInfoWindow(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getInfoWindow(@NonNull Marker marker) {

            ViewHolder viewHolder = new ViewHolder();
            // Inflated without a parent because the map attaches the returned view itself.
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.infowindow, null);
            viewHolder.image = (RoundedImageView) view.findViewById(R.id.image);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.launch = (ImageView) view.findViewById(R.id.launch);

            viewHolder.title.setText(car.getName());
            // For example, a speed of 42.0 gives the timeAgo text followed by " a 42.0 km/h".
            viewHolder.description.setText(Utils.timeAgo(car.getTrackedAt()) + " a " + car.getSpeed() +" km/h");

            // A non-empty photo name loads from the s3 prefix, showing a placeholder while loading
            // and the car drawable on error; RGB_565 uses half the memory per pixel of ARGB_8888.
            // An empty name shows the car drawable directly.
            if (!car.getPhoto().equals("")) {
                Picasso.get()
                        .load(s3 + "/photos/" + car.getPhoto())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.baseline_directions_car_black_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(viewHolder.image);
            } else {
                Picasso.get().load(R.drawable.baseline_directions_car_black_48).into(viewHolder.image);
            }
            // The car rides on the view tag so the click handler can read it back and store it as
            // the application's currentCar.
            viewHolder.launch.setTag(car);
            viewHolder.launch.setOnClickListener(view1 -> {
                unomas.currentCar = (Vehiculo) view1.getTag();
            });

            return view;

        }

        /**
         * Only groups the four views for a single getInfoWindow call; it is not cached on the
         * view.
         */
        class ViewHolder {

            ImageView image;
            TextView title;
            TextView description;
            ImageView launch;
        }
    }

    /**
     * Called from LastLocationCallback for each non-null fix; it stores the point and also writes
     * its latitude and longitude to the session.
     */
    void updateCurrentLocation(Point currentLocation) {
        this.currentLocation = currentLocation;
        session.updateLocation(currentLocation.latitude(), currentLocation.longitude());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager turns the raw result into a call to onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Granting sets the map up again, now on the granted path.
            onMapReady(mapboxMap);
        } else {
            // This screen cannot work without location permission, so it shows a message and
            // closes.
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Static, and holding only a weak reference, so the location engine keeping this callback does
     * not keep a finished activity in memory; results that arrive after the activity is collected
     * are dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult>{

        private final WeakReference<TrackingVehicleActivity> activityWeakReference;

        LastLocationCallback(TrackingVehicleActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {

            TrackingVehicleActivity activity = activityWeakReference.get();

            if(activity != null){
                Location location = result.getLastLocation();

                // The engine can report success with no location; such results are ignored and
                // currentLocation keeps its previous value.
                if(location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first, the reverse of Location's latitude,
                // longitude order.
                Point point = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                activity.updateCurrentLocation(point);

            }
        };

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation keeps its last value.
            Timber.e(exception);
        }

    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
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
        // Updates stop once the screen is no longer visible; the null check covers the case where
        // the engine was never created.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The same callback is removed again here so updates end before the activity goes away.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }
	
	/**
	 * Centers the camera on the device once a fix exists; until then it reposts itself every 500
	 * ms.
	 */
	private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(runnableCam, 500);
            }

        }
    };

}

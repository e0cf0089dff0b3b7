/*
 * Lets the user choose a meeting point on a Mapbox map and hands that point back to the screen
 * that opened it. onCreate reads the map style from the session and the caller name and starting
 * coordinates from the intent, then loads the map asynchronously. When the style has loaded,
 * onMapReady either starts location tracking, centres the camera and places a pin the user can
 * move by tapping, or asks for location permission and runs itself again once permission is
 * granted. Location fixes arrive through a weakly held callback that only updates lastLocation,
 * and the camera code reads that field. The accept action passes currentLocation to the caller
 * held on the application object.
 */
package ec.unomas.app.pub;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * Este activity se inicia desde diferentes actividades; Se toma un valor extra del intent
 * (stringExtra) para saber de cual por medio de el mismo identificar el lugar donde el usuario
 * desea establecer el punto exacto.
 */
public class MeetingLocationActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

  /**
   * Location updates are requested every 1000 ms, at most every 500 ms, with high accuracy.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;

  /**
   * One callback instance is used both to register and to remove updates, so removeLocationUpdates
   * matches the same registration.
   */
  private final LastLocationCallback             callback                = new LastLocationCallback(this);

  private Point                                  lastLocation            = null; // Esta será actualizada dependiendo de lo que el servicio GPS proporcione. La variable es modificada desde el callback como su nombre lo indica.

  /**
   * Stays null until permission is granted and the style has loaded; onStart, onStop and onDestroy
   * check for that.
   */
  private LocationEngine                         locationEngine;
  private MapView                                mapView;
  private MapboxMap                              mapboxMap;
  private PermissionsManager                     permissionsManager;
  /**
   * Name of the calling screen, taken from the "activity" intent extra and matched on accept.
   */
  private String                                 activity;

  private UNOMAS unomas;

  /**
   * Null until showMarker runs, and map taps are ignored while it is null.
   */
  private Marker                                 _marker                 = null;

  /**
   * Created while the activity is being constructed on the main thread, so the posted runnables
   * run on the UI thread.
   */
  private Handler                                handler                 = new Handler();

  /**
   * The point that is sent back: it starts from the intent extras and changes with each map tap.
   */
  private LatLng                                 currentLocation         = null;

  SessionManager session;
  private User                        usuario                   = new User();

  /**
   * Places the pin at currentLocation and shows a hint toast, but only once the map is ready.
   */
  private Runnable showMarker = new Runnable() {
    @Override
    public void run() {
      if (mapboxMap != null) {
        Icon       icon       = IconFactory.getInstance(MeetingLocationActivity.this).fromResource(R.drawable.pin);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(currentLocation);
        markerOptions.icon(icon);
        _marker = mapboxMap.addMarker(markerOptions);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tap_on_map_to_set_location),
                Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Retries every 500 ms until a first fix exists, then centres the camera once and stops
   * rescheduling; onDestroy removes a retry still pending.
   */
  private Runnable runnableCam = new Runnable() {
    @Override
    public void run() {
      if (lastLocation != null) {
        setCameraPosition(lastLocation);
      } else {
        handler.postDelayed(runnableCam, 500);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_meeting_location);
    unomas = (UNOMAS) getApplication();
    session = new SessionManager(getApplicationContext());
    // The session's "auth_token" and "style" entries are copied into a local User; onMapReady
    // reads the style.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setAuthToken(user.get("auth_token"));
    usuario.getProfile().setStyle(user.get("style"));

    activity = getIntent().getStringExtra("activity");
    // Missing extras default to 0, so the starting point is then latitude 0, longitude 0.
    double lat = getIntent().getDoubleExtra("lat",0);
    double lng = getIntent().getDoubleExtra("lng",0);
    currentLocation = new LatLng(lat,lng);

    mapView = findViewById(R.id.mapView);
    // MapView needs each activity lifecycle call forwarded to it, starting with onCreate, before
    // the map is requested.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    FloatingActionButton fabmov2Current = findViewById(R.id.mov2Current);
    // The button only recentres after both the map and a first fix are available; before that, a
    // tap does nothing.
    fabmov2Current.setOnClickListener(view -> {
      if (mapboxMap != null) {
        if (lastLocation != null) {
          setCameraPosition(lastLocation);
        }
      }
    });
  }

  @SuppressLint("MissingPermission")
  @Override
  public void onMapReady(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
    String str = null;
    // "NORMAL" and "LIGHT" each select their own style URL, and any other value, for example
    // "DARK", falls to the last URL.
    if (usuario.getProfile().getStyle().equals("NORMAL")) str = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
    else if (usuario.getProfile().getStyle().equals("LIGHT")) str = "mapbox://styles/mapbox/light-v10";
    else str = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
    mapboxMap.setStyle(new Style.Builder().fromUrl(str),
            new Style.OnStyleLoaded() {
              @Override
              public void onStyleLoaded(@NonNull Style style) {
                // Tracking, the camera, the pin and tap handling are all set up only when
                // permission is already held.
                if (PermissionsManager.areLocationPermissionsGranted(MeetingLocationActivity.this)) {
                  initializeLocationEngine();
                  initializeLocationComponent(style);
                  // The pin is posted after 10 ms and the camera after 100 ms, so the pin appears
                  // before the camera starts looking for a fix.
                  handler.postDelayed(runnableCam, 100);
                  handler.postDelayed(showMarker, 10);
                  // Returning false leaves the tap unconsumed, so other map click listeners still
                  // receive it.
                  mapboxMap.addOnMapClickListener(point -> {
                    if (_marker != null) {
                      _marker.setPosition(point);
                      currentLocation = point;
                    }
                    return false;
                  });
                } else {
                  // The manager is created only on this path, and onRequestPermissionsResult
                  // forwards to it.
                  permissionsManager = new PermissionsManager(MeetingLocationActivity.this);
                  permissionsManager.requestLocationPermissions(MeetingLocationActivity.this);
                }
              }
            });
  }

  @SuppressLint("MissingPermission")
  private void initializeLocationEngine() {
    locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
    LocationEngineRequest request = buildEngineRequest();
    locationEngine.requestLocationUpdates(request, callback, null);
    // Asking for the last known location can give a first fix before the periodic updates start,
    // and it uses the same callback.
    locationEngine.getLastLocation(callback);
  }

  private LocationEngineRequest buildEngineRequest() {
    return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
  }

  /**
   * Initialize the Maps SDK's LocationComponent
   */
  @SuppressWarnings({"MissingPermission"})
  private void initializeLocationComponent(Style style) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();
    // The location component shares this activity's engine, so the on-map puck and lastLocation
    // come from the same source.
    locationComponent.activateLocationComponent(this, style, locationEngine);
    locationComponent.setLocationComponentEnabled(true);
    // COMPASS mode draws the user's position with a bearing indicator.
    locationComponent.setRenderMode(RenderMode.COMPASS);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_accept, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        finish();
        return true;
      }
      case R.id.action_accept: {
        // The point is handed straight to the calling screen held by the application; an unknown
        // caller, or one already closed, gets nothing, but the screen still closes.
        if (activity.equals("PublishActivity") && unomas.publishActivity != null)unomas.publishActivity.setMeetingLocation(currentLocation);
        else if (activity.equals("EditPublicationActivity") && unomas.editPublicationActivity != null)unomas.editPublicationActivity.setMeetingLocation(currentLocation);
        // After finishing, this case has no return, so it reaches the super call below.
        finish();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  private void setCameraPosition(Point location) {
    // Zoom 17 is fixed; Point stores longitude first, but latitude() and longitude() read the
    // values back by name.
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
            new LatLng(location.latitude(), location.longitude()), 17));
  }

  /**
   * Called from LastLocationCallback, which replaces the last fix with each new result.
   */
  void updateCurrentLocation(Point location) {
    this.lastLocation = location;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // PermissionsManager passes the outcome back through onPermissionResult.
    permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onExplanationNeeded(List<String> permissionsToExplain) {
  }

  @Override
  public void onPermissionResult(boolean granted) {
    if (granted) {
      // After a late grant the map is set up again, now on the granted path.
      onMapReady(mapboxMap);
    } else {
      // Without permission the screen cannot work, so it explains why and closes.
      Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  @SuppressWarnings({"MissingPermission"})
  protected void onStart() {
    super.onStart();
    mapView.onStart();
    // Registers again the updates that onStop removed; on the first start the engine is still
    // null, so this is skipped.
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
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops showMarker and any pending runnableCam retry so they do not run against a destroyed
    // map.
    handler.removeCallbacksAndMessages(null);
    mapView.onDestroy();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  /**
   * Holds the activity through a weak reference, so the location engine's hold on this callback
   * does not keep a closed activity in memory.
   */
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    private final WeakReference<MeetingLocationActivity> activityWeakReference;

    LastLocationCallback(MeetingLocationActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
      MeetingLocationActivity activity = activityWeakReference.get();
      if (activity != null) {
        Location location = result.getLastLocation();
        // A result that has no location is ignored, and lastLocation keeps its previous value.
        if (location == null) return;
        // Point.fromLngLat takes longitude first, then latitude.
        activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(),location.getLatitude()));
      }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
      // Failures are only logged, and lastLocation is left unchanged.
      Timber.e(e);
    }
  }
}

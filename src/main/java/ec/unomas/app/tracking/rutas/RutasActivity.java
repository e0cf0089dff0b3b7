/*
 * Shows the current vehicle and its saved places on a Mapbox map, follows the device location, and
 * lets the user add and edit places through a remote API. onCreate builds the user from the
 * session and requests the map; onMapReady picks the style and, once it has loaded and location
 * permission is granted, starts the location engine, loads the places, adds the car marker and
 * installs a tap handler. Each place marker is titled with the place id, and locateRuta,
 * removeRuta and the info window all find places by that title. The info window looks places up in
 * _rutas, so storeRuta adds a new place to _rutas before pushRuta draws its marker. Location
 * updates reach updateCurrentLocation through LastLocationCallback; they are removed in onStop and
 * requested again in onStart.
 */
package ec.unomas.app.tracking.rutas;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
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
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.ListRutasFragment;
import ec.unomas.app.models.Ruta;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shows the current vehicle and its routes on a Mapbox map and lets the user add and edit routes
 */
public class RutasActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

  /**
   * Base API address from a string resource; each request appends its own endpoint path to it.
   */
  private String host;
  SessionManager session;
  private UNOMAS unomas;
  /**
   * Used for check if user agreed to enable location
   */
  private PermissionsManager permissionsManager;
  /**
   * Mapbox Map
   */
  private MapView mapView;
  /**
   * Used for asking the mapbox to draw the found/current location
   */
  private LocationEngine locationEngine;
  /**
   * Created once and reused, so the same instance can be registered in onMapReady and onStart and
   * removed again in onStop and onDestroy.
   */
  private final LastLocationCallback callback = new LastLocationCallback(this);
  private Point currentLocation = null;
  /**
   * Becomes true on the first location fix, so only that first fix moves the camera.
   */
  private boolean locationFound = false;
  private FragmentManager fm;
  /**
   * UI
   */
  private ProgressDialog progressDialog;
  /**
   * Update interval for the location engine: one fix per second, with fixes accepted as often as
   * every 500 ms.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
  /**
   * Places for the current vehicle. The info window finds places here by marker title, so a place
   * missing from this list shows without its edit button.
   */
  private List<Ruta> _rutas = new ArrayList<>();
  /**
   * Place that pushRuta locates once a store or update has succeeded.
   */
  private Ruta currentRuta = null;
  private Handler handler = new Handler();
  /**
   * Armed by the add-place button and reset by the first map tap that follows, so each press adds
   * at most one place.
   */
  private Boolean enable_add_marker = false;
  /**
   * Temporary marker placed on tap. It is removed on cancel, and also after the store request
   * finishes.
   */
  private Marker new_marker_obj = null;
  private MapboxMap mapboxMap = null;
  /**
   * Tapped position, read by showPlaceBaseDialog when it builds the new place.
   */
  private LatLng new_marker_location = null;
  private User usuario = new User();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rutas);

    unomas = (UNOMAS) getApplication();
    // Registers this instance on the application object; onDestroy clears the reference only if it
    // still points here.
    unomas.rutasActivity = this;

    // session class instance
    session = new SessionManager(getApplicationContext());

    // The id, token and map style are copied from the stored session into usuario; the token goes
    // with every request and the style is read in onMapReady.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));
    usuario.getProfile().setStyle(user.get("style"));
    fm = getSupportFragmentManager();
    host = getString(R.string.api_url);

    mapView = findViewById(R.id.mapView);
    mapView.onCreate(savedInstanceState);
    // Setup that needs the map waits for onMapReady, so mapboxMap stays null until then and the
    // buttons check it first.
    mapView.getMapAsync(this);

    FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
    mov2Current.setOnClickListener(v -> {
      // Does nothing before the map is ready or before the first location fix has arrived.
      if (mapboxMap != null && currentLocation != null) {
        setCameraPosition(currentLocation);
      }
    });

    FloatingActionButton list_places = findViewById(R.id.list_places);
    // Opens the place list as a dialog fragment with an empty argument bundle.
    list_places.setOnClickListener(v -> {
      ListRutasFragment listRutasFragment = new ListRutasFragment();
      listRutasFragment.setArguments(new Bundle());
      listRutasFragment.show(fm, "list_places");
    });

    FloatingActionButton add_place = findViewById(R.id.add_place);
    add_place.setOnClickListener(v -> {
      // Only arms the flag and shows a hint; the marker itself is placed by the map click listener
      // installed in onMapReady.
      if (mapboxMap != null) {
        enable_add_marker = true;
        Toast.makeText(this, getResources().getString(R.string.touch_the_map_place), Toast.LENGTH_SHORT).show();
      }
    });

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Sets the map style from the user's profile and, if location permissions are granted,
   * initializes location tracking and the markers.
   *
   * @param mapboxMap the MapboxMap to apply changes to
   */
  @Override
  public void onMapReady(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
    String style;
    // Profile style "NORMAL" selects the streets style and "LIGHT" the light style; any other
    // value falls through to the custom style address.
    if (usuario.getProfile().getStyle().equals("NORMAL")) {
      style = "mapbox://styles/mapbox/streets-v11";
    } else if (usuario.getProfile().getStyle().equals("LIGHT")) {
      style = "mapbox://styles/mapbox/light-v10";
    } else {
      style = "mapbox://styles/scx7/cioqisbd00000bpnk21xbdzuy";
    }

    mapboxMap.setStyle(new Style.Builder().fromUrl(style), style1 -> {
      // Location tracking, route loading, the car marker and tap-to-add are all set up only when
      // permission is granted; after a later grant, onPermissionResult runs this again.
      if (PermissionsManager.areLocationPermissionsGranted(this)) {
        // Activate the LocationComponent to show the device location on the map
        initializeLocationEngine();
        initializeLocationComponent(style1);

        this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
        loadRutas();
        pushCarMarker();

        // The lambda parameter is the tapped point; it shadows the field, which is why the field
        // is set through this.
        this.mapboxMap.addOnMapClickListener(new_marker_location -> {
          if (enable_add_marker) {
            enable_add_marker = false;
            this.new_marker_location = new_marker_location;

            IconFactory iconFactory = IconFactory.getInstance(this);
            Icon icon = iconFactory.fromResource(R.drawable.base);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new_marker_location)
                    .icon(icon);
            new_marker_obj = this.mapboxMap.addMarker(markerOptions);
            showPlaceBaseDialog();
          }
          // Returning false leaves the click unconsumed, so the map still handles it as usual.
          return false;
        });

      } else {
        // The manager is kept in the field so onRequestPermissionsResult can forward the answer to
        // it; the result comes back in onPermissionResult.
        permissionsManager = new PermissionsManager(this);
        permissionsManager.requestLocationPermissions(this);
      }
    });
  }

  /**
   * Initialize location engine so user's current location can be displayed
   */
  private void initializeLocationEngine() {
    locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

    LocationEngineRequest request = buildEngineRequest();
    // Keeps updates coming at the interval set in buildEngineRequest; getLastLocation adds a
    // single immediate result from the last known fix, if there is one.
    locationEngine.requestLocationUpdates(request, callback, null);
    locationEngine.getLastLocation(callback);
  }

  private LocationEngineRequest buildEngineRequest() {
    return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
            .build();
  }

  /**
   * Set up the LocationComponent and enable the puck's location
   *
   * @param style
   */
  private void initializeLocationComponent(@NonNull Style style) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();
    // Needs locationEngine, so initializeLocationEngine must run first; that is the order in
    // onMapReady.
    locationComponent.activateLocationComponent(this, style, locationEngine);
    locationComponent.setLocationComponentEnabled(true);
    // COMPASS render mode draws the location puck with a bearing arrow.
    locationComponent.setRenderMode(RenderMode.COMPASS);
  }

  private void pushCarMarker() {
    IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
    // Engine state "ON" selects the normal car icon; any other value selects the red one.
    Icon icon = unomas.currentCar.getEngine().equals("ON")
            ? iconFactory.fromResource(R.drawable.marker_car)
            : iconFactory.fromResource(R.drawable.marker_car_red);
    MarkerOptions markerOptions = new MarkerOptions()
            .position(new LatLng(unomas.currentCar.getLat(), unomas.currentCar.getLng()))
            .icon(icon)
            .title(unomas.currentCar.getName())
            .snippet(Utils.timeAgo(unomas.currentCar.getTrackedAt()) + " a " + unomas.currentCar.getSpeed() + " km/h");
    mapboxMap.addMarker(markerOptions);
  }

  public void loadRutas() {
    String endpoint = "tracking/rutas";
    String url = host + endpoint;
    Log.e("URL", url.toString());
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    // Zero timeout with zero retries and a zero backoff multiplier: the request is sent once and
    // never retried.
    int socketTimeout = 0;
    StringRequest jsonObjectRequest = new StringRequest
            (Request.Method.POST, url, response -> {
              try {
                // convierto el string response en un {...}
                JSONObject jsObject = new JSONObject(response);
                // lo convierto en un map<string,string>
                Iterator<String> keys = jsObject.keys();
                // Each top-level value is stored as a string, so "rutas" holds the array in text
                // form and is parsed again below.
                Map<String, String> mapResponse = new HashMap<String, String>();
                while (keys.hasNext()) {
                  String key = keys.next();
                  mapResponse.put(key, jsObject.getString(key));
                }
                // A response without a status key is handled as a failure.
                if ("OK".equals(mapResponse.get("status"))) {
                  // A fresh list replaces the old one before the markers are drawn, so the info
                  // window sees only the places from this response.
                  _rutas = new ArrayList<>();
                  JSONArray arrayRutas = new JSONArray(mapResponse.get("rutas"));
                  for (int i = 0; i < arrayRutas.length(); i++) {
                    JSONObject o_ruta = arrayRutas.getJSONObject(i);
                    keys = o_ruta.keys();
                    Map<String, String> map_ruta = new HashMap<String, String>();
                    while (keys.hasNext()) {
                      String key = keys.next();
                      map_ruta.put(key, o_ruta.getString(key));
                    }
                    Ruta ruta = new Ruta();
                    ruta.setId(map_ruta.get("id"));
                    ruta.setName(map_ruta.get("name"));
                    ruta.setCode(map_ruta.get("code"));
                    // Every field arrives as a string; radio is parsed as an int and lat and lng
                    // as doubles before they are set on the place.
                    ruta.setRadio(Integer.parseInt(map_ruta.get("radio")));
                    ruta.setLat(Double.parseDouble(map_ruta.get("lat")));
                    ruta.setLng(Double.parseDouble(map_ruta.get("lng")));
                    _rutas.add(ruta);
                  }
                  fillList(_rutas);
                } else {
                  // On a non-OK status the server's "error" value is shown as is.
                  Toast.makeText(this, mapResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
              } catch (JSONException ex) {
                Log.e("JSONException", ex.getMessage());
                Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
              }
            }, error -> {
              Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
              @Override
              protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Places are loaded per vehicle: the body carries the auth token and the current
                // car id.
                params.put("vehicle_id", unomas.currentCar.getId());
                Log.e("PARAMS", params.keySet().toString());
                return params;
              }
            };
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 0f));
    queue.add(jsonObjectRequest);
  }

  /**
   * Adds a marker, titled with the route id, for each of the given routes
   */
  public void fillList(List<Ruta> rutas) {
    // Each marker gets the base icon and the place id as its title, which is the key used by
    // locateRuta, removeRuta and the info window.
    for (Ruta r : rutas) {
      LatLng position = new LatLng(r.getLat(), r.getLng());
      IconFactory iconFactory = IconFactory.getInstance(this);
      Icon icon = iconFactory.fromResource(R.drawable.base);
      MarkerOptions markerOptions = new MarkerOptions()
              .position(position)
              .icon(icon)
              .title(r.getId());
      mapboxMap.addMarker(markerOptions);
    }
  }

  /**
   * Selects the route's marker, adding it if it is not on the map yet, and centers the camera on it
   *
   * @param ruta
   */
  public void locateRuta(Ruta ruta) {
    LatLng position = new LatLng(ruta.getLat(), ruta.getLng());
    Marker mMarker = null;
    List<Marker> markers = mapboxMap.getMarkers();
    // The loop does not stop at a match, so if several markers share the id, the last one in the
    // list is used.
    for (Marker marker : markers) {
      // Markers are matched by title against the route id, as fillList titles route markers.
      if (ruta.getId().equals(marker.getTitle())) {
        mMarker = marker;
      }
    }
    // If a marker titled with the route id already exists, reuse it;
    // otherwise add a new marker for the route
    if (mMarker != null) {
      mapboxMap.selectMarker(mMarker);
      // center at new location
      CameraPosition cameraPosition = new CameraPosition.Builder()
              .target(mMarker.getPosition())
              .zoom(16f)
              .tilt(7f)
              .build();
      // moveCamera jumps straight to the target, unlike setCameraPosition, which animates to zoom
      // 17.
      mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    } else {
      IconFactory iconFactory = IconFactory.getInstance(this);
      Icon icon = iconFactory.fromResource(R.drawable.base);
      MarkerOptions markerOptions = new MarkerOptions()
              .position(position)
              .icon(icon)
              .title(ruta.getId());
      mapboxMap.addMarker(markerOptions);
      // select and zoom
      List<Marker> list = mapboxMap.getMarkers();
      for (Marker marker : list) {
        // The marker just added is the one titled with the route id.
        if (ruta.getId().equals(marker.getTitle())) {
          mapboxMap.selectMarker(marker);
        }
      }
      CameraPosition cameraPosition = new CameraPosition.Builder()
              .target(markerOptions.getPosition())
              .zoom(16f)
              .tilt(7f)
              .build();
      mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  public void removeRuta(Ruta ruta) {
    List<Marker> markers = mapboxMap.getMarkers();
    // Every marker titled with this id is removed, not just the first one.
    for (Marker marker : markers) {
      // Route markers are titled with the route id, by fillList and locateRuta alike.
      if (ruta.getId().equals(marker.getTitle())) {
        mapboxMap.removeMarker(marker);
      }
    }
  }

  private void editPlaceDialog(Ruta ruta) {
    // autoDismiss(false) keeps the dialog open when a field fails validation; only a valid save or
    // the cancel button closes it.
    MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.edit_place))
            .customView(R.layout.content_ruta_dialog, true)
            .positiveText(getResources().getString(R.string.save))
            .autoDismiss(false)
            .onPositive((dialog1, which) -> {
              EditText name_txt = (EditText) dialog1.findViewById(R.id.name_txt);
              EditText radio_txt = (EditText) dialog1.findViewById(R.id.radio_txt);
              String name = name_txt.getText().toString().trim();
              String radio = radio_txt.getText().toString().trim();
              // Errors from an earlier attempt are cleared before checking again.
              name_txt.setError(null);
              radio_txt.setError(null);
              if (name.equals("")) {
                name_txt.setError(getString(R.string.error_field_required));
              } else if (radio.isEmpty()) {
                radio_txt.setError(getString(R.string.error_field_required));
              } else {
                // Changes the place object in place; when it comes from the info window it is the
                // same object held in _rutas, so the list shows the new values without being
                // reloaded.
                ruta.setName(name);
                ruta.setRadio(Integer.parseInt(radio));
                updatePlace(ruta);
                dialog1.dismiss();
              }
            })
            .negativeText(getResources().getString(R.string.cancel))
            .onNegative((dialog12, which) -> dialog12.dismiss())
            .build();
    EditText name = (EditText) dialog.findViewById(R.id.name_txt);
    EditText radio = (EditText) dialog.findViewById(R.id.radio_txt);
    // Fields start with the place's current name and radius.
    name.setText(ruta.getName());
    radio.setText(String.valueOf(ruta.getRadio()));
    dialog.show();
  }

  public void showProgress(String message) {
    // A new dialog replaces the field on each call; the request callbacks dismiss whichever dialog
    // the field holds when they run.
    progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(message);
    // Cannot be dismissed by the user, so it stays until the request callback closes it.
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  public void showPlaceBaseDialog() {
    new MaterialDialog.Builder(this).title(getResources().getString(R.string.add_place))
            .customView(R.layout.content_ruta_dialog, true)
            .positiveText(getResources().getString(R.string.save))
            .autoDismiss(false)
            .cancelable(false)
            .onPositive((dialog1, which) -> {
              EditText name_txt = (EditText) dialog1.findViewById(R.id.name_txt);
              EditText radio_txt = (EditText) dialog1.findViewById(R.id.radio_txt);
              String name = name_txt.getText().toString().trim();
              String radio = radio_txt.getText().toString().trim();
              if (name.equals("")) {
                name_txt.setError(getString(R.string.error_field_required));
              } else if (radio.equals("")) {
                radio_txt.setError(getString(R.string.error_field_required));
              } else {
                Ruta ruta = new Ruta();
                ruta.setName(name);
                // The position comes from the tap saved in new_marker_location.
                ruta.setLat(new_marker_location.getLatitude());
                ruta.setLng(new_marker_location.getLongitude());
                ruta.setRadio(Integer.parseInt(radio));
                storeRuta(ruta);
                dialog1.dismiss();
              }
            })
            .negativeText(getResources().getString(R.string.cancel))
            .onNegative((dialog12, which) -> {
              // Cancel takes away the temporary marker placed by the tap.
              new_marker_obj.remove();
              dialog12.dismiss();
            })
            .show();
  }

  public void storeRuta(Ruta ruta) {
    showProgress(getResources().getString(R.string.wait));
    String endpoint = "tracking/rutas/store";
    String url = host + endpoint;
    Log.e("URL", url.toString());
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    int socketTimeout = 0;
    StringRequest jsonObjectRequest = new StringRequest
            (Request.Method.POST, url, response -> {
              try {
                // The progress dialog is closed first so it goes away on every path through this
                // callback, including malformed JSON. The temporary marker placed on tap goes on
                // every path too: a stored route is drawn again through locateRuta, which titles
                // its marker with the id, and an unsaved one does not stay, as on cancel.
                progressDialog.dismiss();
                new_marker_obj.remove();
                // convierto el string response en un {...}
                JSONObject jsObject = new JSONObject(response);
                // lo convierto en un map<string,string>
                Iterator<String> keys = jsObject.keys();
                Map<String, String> mapResponse = new HashMap<String, String>();
                while (keys.hasNext()) {
                  String key = keys.next();
                  mapResponse.put(key, jsObject.getString(key));
                }
                if ("OK".equals(mapResponse.get("status"))) {
                  // The server assigns the id and code; the id becomes the title of the marker
                  // that locateRuta adds.
                  ruta.setId(mapResponse.get("ruta_id"));
                  ruta.setCode(mapResponse.get("code"));
                  currentRuta = ruta;
                  // Added before pushRuta runs, so the info window of the new marker can find the
                  // place and show its name, radius and edit button.
                  _rutas.add(ruta);
                  // Locating is posted 100 ms later through the handler instead of being called
                  // here directly.
                  handler.postDelayed(pushRuta, 100);
                } else {
                  Toast.makeText(this, mapResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
              } catch (JSONException ex) {
                progressDialog.dismiss();
                Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
              }
            }, error -> {
              progressDialog.dismiss();
              // On a network error the temporary marker is removed as well, since no place was
              // stored.
              new_marker_obj.remove();
              Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
              @Override
              protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Besides the token and vehicle id, the body sends name, radius and the tapped
                // coordinates, all as strings.
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("name", ruta.getName());
                params.put("radio", String.valueOf(ruta.getRadio()));
                params.put("lat", String.valueOf(ruta.getLat()));
                params.put("lng", String.valueOf(ruta.getLng()));
                Log.e("PARAMS", params.keySet().toString());
                return params;
              }
            };
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 0f));
    queue.add(jsonObjectRequest);
  }

  /**
   * Reads currentRuta when it runs, not when it was posted, so it locates whichever place was set
   * last.
   */
  private Runnable pushRuta = () -> {
    locateRuta(currentRuta);
  };

  private void updatePlace(Ruta ruta) {
    // Updates send only the id, name and radius; the position is not sent.
    showProgress(getResources().getString(R.string.updating));
    String endpoint = "tracking/rutas/update";
    String url = host + endpoint;
    Log.e("URL", url.toString());
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    int socketTimeout = 0;
    StringRequest jsonObjectRequest = new StringRequest
            (Request.Method.POST, url, response -> {
              try {
                progressDialog.dismiss();
                // convierto el string response en un {...}
                JSONObject jsObject = new JSONObject(response);
                // lo convierto en un map<string,string>
                Iterator<String> keys = jsObject.keys();
                Map<String, String> mapResponse = new HashMap<String, String>();
                while (keys.hasNext()) {
                  String key = keys.next();
                  mapResponse.put(key, jsObject.getString(key));
                }
                if ("OK".equals(mapResponse.get("status"))) {
                  // The place takes the id and code returned by the server. It is not added to
                  // _rutas again, since the edited object is already there.
                  ruta.setId(mapResponse.get("ruta_id"));
                  ruta.setCode(mapResponse.get("code"));
                  currentRuta = ruta;
                  // locateRuta then finds the existing marker by id, selects it and moves the
                  // camera to it.
                  handler.postDelayed(pushRuta, 100);
                } else {
                  Toast.makeText(this, mapResponse.get("error"), Toast.LENGTH_SHORT).show();
                }
              } catch (JSONException ex) {
                progressDialog.dismiss();
                Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
              }
            }, error -> {
              progressDialog.dismiss();
              Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
              @Override
              protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("ruta_id", ruta.getId());
                params.put("name", ruta.getName());
                params.put("radio", String.valueOf(ruta.getRadio()));
                Log.e("PARAMS", params.keySet().toString());
                return params;
              }
            };
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, 0f));
    queue.add(jsonObjectRequest);
  }

  void updateCurrentLocation(Point point) {
    currentLocation = point;
    // Every fix is also saved to the session.
    session.updateLocation(currentLocation.latitude(), currentLocation.longitude());
    if (!locationFound) {
      locationFound = true;
      // Only the first fix moves the camera, so later updates do not pull the view away from where
      // the user has panned.
      setCameraPosition(point);
    }
  }

  private void setCameraPosition(Point location) {
    // Point stores longitude first, so latitude and longitude are read separately and passed in
    // LatLng order; zoom level 17.
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(),
            location.longitude()), 17));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // permissionsManager is created only in onMapReady when permission is missing, which is when
    // this request is made.
    permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onExplanationNeeded(List<String> permissionsToExplain) {
  }

  @Override
  public void onPermissionResult(boolean granted) {
    if (granted) {
      // Runs onMapReady again with the saved map, so the style callback now takes the granted
      // branch and does the full setup.
      onMapReady(mapboxMap);
    } else {
      Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
      // The screen cannot work without location, so it closes after the message.
      finish();
    }
  }

  @Override
  @SuppressWarnings({"MissingPermission"})
  protected void onStart() {
    super.onStart();
    mapView.onStart();
    // The engine is null until the map setup has run. Later starts request updates again after
    // onStop removed them.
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
    if (locationEngine != null) {
      // Pairs with onStart, so no location updates arrive while the activity is stopped.
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override
  protected void onDestroy() {
    // Clears the shared reference only if it still points to this instance, leaving a newer
    // instance alone.
    if (unomas.rutasActivity == this) unomas.rutasActivity = null;
    super.onDestroy();
    mapView.onDestroy();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  /**
   * Forwards location engine results to the activity to update the device location
   */
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    /**
     * Held weakly, so the location engine keeping this callback does not keep a destroyed activity
     * in memory; results that arrive after it is gone are dropped.
     */
    private final WeakReference<RutasActivity> activityWeakReference;

    LastLocationCallback(RutasActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
      RutasActivity activity = activityWeakReference.get();
      if (activity != null) {
        Location location = result.getLastLocation();
        // A result without a location is ignored.
        if (location == null) {
          return;
        }
        // actualiza la localizacion actual del dispositivo en la actividad
        activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
      }
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
      // Failures are only logged; the last known location is kept as it was.
      Timber.e(exception);
    }
  }

  /**
   * Not static, so it can read _rutas and open editPlaceDialog on this activity.
   */
  private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;

    private CustomInfoWindow(Context context) {
      layoutInflater = LayoutInflater.from(context);

    }

    @Override
    public View getInfoWindow(@NonNull Marker marker) {
      final ViewHolder holder = new ViewHolder();
      // A new view is inflated each time an info window is built.
      View view = layoutInflater.inflate(R.layout.infowindow_edit, null);
      holder.title = view.findViewById(R.id.title);
      holder.description = view.findViewById(R.id.description);
      holder.edit = view.findViewById(R.id.edit);
      boolean notfound = true;
      String exist = marker.getTitle();
      // The loop does not stop at a match; if several places share the id, the last one fills the
      // view.
      for (final Ruta ruta : _rutas) {
        if (exist.equals(ruta.getId())) {
          notfound = false;
          holder.ruta = ruta;
          holder.title.setText(ruta.getName());
          // The radius is shown in meters, for example radius 150 gives "RADIO: 150 mts".
          holder.description.setText("RADIO: " + ruta.getRadio() + " mts");
          // The holder is stored in the button's tag so the click handler gets the matched place
          // from the view.
          holder.edit.setTag(holder);
          holder.edit.setOnClickListener(v -> {
            ViewHolder myHolder = (ViewHolder) v.getTag();
            editPlaceDialog(myHolder.ruta);
          });
        }
      }
      // Markers that match no place, such as the car marker, show their own title and snippet, and
      // the edit button is hidden.
      if (notfound) {
        holder.title.setText(marker.getTitle());
        holder.description.setText(marker.getSnippet());
        holder.edit.setVisibility(View.GONE);
      }
      return view;
    }

    class ViewHolder {
      /**
       * Place matched for this window; the edit handler passes it to editPlaceDialog.
       */
      Ruta ruta;
      TextView title;
      TextView description;
      ImageView edit;
    }
  }

}

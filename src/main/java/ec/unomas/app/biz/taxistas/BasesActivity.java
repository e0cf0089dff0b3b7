/*
 * Shows a map of the current business's bases as markers and lets the user add new bases by
 * tapping the map. onCreate reads the session token and map style and requests the map. onMapReady
 * picks a style; if location permissions are granted it starts location tracking, loads the bases
 * by POST, and registers a click listener. Otherwise it asks for permission and reruns itself once
 * permission is granted. The add_base button arms a one-shot flag, so the next map tap drops a
 * temporary marker and opens a name dialog; saving posts the base and then shows it through
 * locateBase. Markers are tied to bases only by their title, which is the base name.
 */
package ec.unomas.app.biz.taxistas;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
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
import ec.unomas.app.dialogs.ListBasesFragment;
import ec.unomas.app.models.Base;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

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
 * Publishes itself in the application object's basesActivity field so other code can reach
 * locateBase and removeBase; onDestroy clears that field again.
 */
public class BasesActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    /**
     * The desired update interval is 1000 ms and the fastest accepted is 500 ms;
     * buildEngineRequest uses both for the first request and for each restart in onStart.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;

    private MapView mapView;
    private LocationEngine locationEngine;
    /**
     * A single callback instance is kept so the same object is passed both to
     * requestLocationUpdates and to removeLocationUpdates in onStop and onDestroy.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    private PermissionsManager permissionsManager;
    /**
     * currentLocation stays null until the first fix arrives, and the mov2Current button does
     * nothing until then; locationFound makes only that first fix move the camera.
     */
    private Point currentLocation = null;
    private boolean locationFound = false;
    /**
     * Holds the base just stored; the pushBase runnable reads it when it runs.
     */
    private Base currentBase = null;
    private FragmentManager fm;
    private String host;
    private ProgressDialog progressDialog;
    SessionManager session;
    private Handler handler = new Handler();
    /**
     * Armed by the add_base button and reset by the first map click that follows, so each press
     * places exactly one marker.
     */
    private Boolean enable_add_marker = false;
    /**
     * The temporary marker and its tap position; the dialog's save action reads the position,
     * while cancel and storeBase remove the marker.
     */
    private Marker new_marker_obj = null;
    private LatLng new_marker_location = null;
    /**
     * Stays null until onMapReady runs. The button handlers check for this, but fillList,
     * locateBase and removeBase may only be called after the map is ready.
     */
    private MapboxMap mapboxMap=null;
    private UNOMAS unomas;
    /**
     * Only the auth token and the style are filled in here; the token is sent with every request,
     * and the style chooses the map URL.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bases);

        // The cast assumes the manifest declares UNOMAS as the application class.
        unomas = (UNOMAS)getApplication();
        unomas.basesActivity=this;

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));
        // onMapReady compares this value against NORMAL and LIGHT when it chooses the style.
        usuario.getProfile().setStyle(user.get("style"));

        fm = getSupportFragmentManager();

        host = getString(R.string.api_url);

        mapView = findViewById(R.id.mapView);
        // MapView must receive onCreate before getMapAsync; the lifecycle overrides below forward
        // the remaining callbacks to it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        findViewById(R.id.mov2Current).setOnClickListener(view -> {


            if(mapboxMap!=null && currentLocation !=null) {

                setCameraPosition(currentLocation);
            }

        });
        findViewById(R.id.list_bases).setOnClickListener(view -> {
                ListBasesFragment bottomSheetDialogFragment = new ListBasesFragment();
                // The list dialog is opened with an empty argument bundle.
                bottomSheetDialogFragment.setArguments(new Bundle());
                bottomSheetDialogFragment.show(fm, "list_bases");
        });

        findViewById(R.id.add_base).setOnClickListener(view -> {
            if(mapboxMap != null) {
                enable_add_marker = true;
                Toast.makeText(BasesActivity.this,getResources().getString(R.string.touch_the_map_base),Toast.LENGTH_SHORT).show();
            }
        });

    }


    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {

        this.mapboxMap = mapboxMap;

        // A style value of NORMAL or LIGHT selects its own URL; any other value falls through to
        // the third URL.
        String style_url="";
        if(usuario.getProfile().getStyle().equals("NORMAL")){
            style_url = "mapbox://styles/sample-user/cj0brxz5300322rnovlrgsk52";
        } else if(usuario.getProfile().getStyle().equals("LIGHT")){
            style_url = "mapbox://styles/mapbox/light-v10";
        } else {
            style_url = "mapbox://styles/sample-user/cioqisbd00000bpnk21xbdzuy";
        }

        // The body runs only after the style has loaded, because the location component needs a
        // loaded style to activate.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style_url), style -> {
            // Check if permissions are enabled and if not request
            if (PermissionsManager.areLocationPermissionsGranted(this)) {
                // The engine is created first because activateLocationComponent receives it as its
                // source of locations.
                initializeLocationEngine();
                initializeLocationComponent(style);

                // Bases are requested only in the granted branch, so markers appear only after
                // location permission is given.
                loadBases();

                // The listener is registered only in this branch; after a grant, the rerun of
                // onMapReady registers it.
                mapboxMap.addOnMapClickListener(point -> {
                    if(enable_add_marker) {
                        enable_add_marker = false;
                        new_marker_location = point;
                        Icon icon = IconFactory.getInstance(BasesActivity.this).fromResource(R.drawable.base);

                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(point.getLatitude(), point.getLongitude()))
                                .icon(icon);

                        new_marker_obj = mapboxMap.addMarker(markerOptions);
                        showAddBaseDialog();
                    }
                    // Returning false leaves the click unconsumed, so the map still handles it,
                    // for example by deselecting markers.
                    return false;
                });
            } else {
                // Use PermissionManager from the plugin to request permissions
                permissionsManager = new PermissionsManager(this);
                // The answer returns through onRequestPermissionsResult, which hands it to
                // onPermissionResult.
                permissionsManager.requestLocationPermissions(this);
            }
        });

    }

    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        // Continuous updates are requested for the blue-dot position; the first of them also
        // centers the camera through updateCurrentLocation.
        locationEngine.requestLocationUpdates(request, callback, null);
        // getLastLocation can deliver a cached fix at once, before the first periodic update,
        // through the same callback.
        locationEngine.getLastLocation(callback);
    }

    @SuppressLint("MissingPermission")
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        // COMPASS mode draws the user's puck with a heading indicator.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow simply closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * POSTs the token and business id to host + "bases". The top-level JSON is flattened into a
     * string map, so the nested bases array arrives as JSON text and is parsed again. For example,
     * {"status":"OK","bases":[{"id":"7","name":"Centro","lat":"-0.18","lng":"-78.48"}]} yields one
     * Base at -0.18, -78.48.
     */
    public void loadBases() {

        String url = host + "bases";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> form = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    form.put(key, json.getString(key));
                }
                // Comparing from the literal side means a response without status takes the error
                // branch instead of throwing.
                if ("OK".equals(form.get("status"))) {
                    List<Base> bases = new ArrayList<Base>();
                    JSONArray bases_json = new JSONArray(form.get("bases"));
                    for (int i = 0; i < bases_json.length(); i++) {
                        JSONObject base_json = bases_json.getJSONObject(i);
                        Iterator<String> base_keys = base_json.keys();
                        Map<String, String> base_form = new HashMap<String, String>();
                        while (base_keys.hasNext()) {
                            String base_key = base_keys.next();
                            base_form.put(base_key, base_json.getString(base_key));
                        }
                        Base base = new Base();
                        base.setId(base_form.get("id"));
                        base.setName(base_form.get("name"));
                        base.setLat(Double.parseDouble(base_form.get("lat")));
                        base.setLng(Double.parseDouble(base_form.get("lng")));
                        bases.add(base);
                    }

                    fillList(bases);
                } else {
                    // The server's own error text is shown as the toast.
                    Toast.makeText(BasesActivity.this, form.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A JSONException, from a body that is not an object or a bases value that is not
                // an array, is logged and reported as a connection error.
                Log.e("JSONException",e.getMessage());
                Toast.makeText(BasesActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> { // error
            Toast.makeText(BasesActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                return params;
            }
        };
        // Zero retries means a failed POST reaches the error listener directly and is never sent a
        // second time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Adds one titled marker per base and leaves any existing markers in place; the title is the
     * key that locateBase and removeBase match on.
     */
    public void fillList(List<Base> bases){
        for (Base base : bases){

            LatLng coord = new LatLng(base.getLat(), base.getLng());

            Icon icon = IconFactory.getInstance(BasesActivity.this).fromResource(R.drawable.base);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(coord)
                    .icon(icon)
                    .title(base.getName());

            mapboxMap.addMarker(markerOptions);

        }
    }

    /**
     * Matches markers by title against the base name; if several match, the last one in the list
     * wins. With no match, a marker is added first. In both cases the camera jumps without
     * animation to zoom 16 and tilt 7.
     */
    public void locateBase(Base base){
        LatLng coord = new LatLng(base.getLat(), base.getLng());
        Marker marker_selected = null;

        List<Marker> markers = mapboxMap.getMarkers();

        for (Marker marker : markers){
            if(base.getName().equals(marker.getTitle())){
                marker_selected = marker;
            }
        }
        if(marker_selected!=null){
            mapboxMap.selectMarker(marker_selected);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(marker_selected.getPosition())
                    .zoom(16)
                    .tilt(7)
                    .build();

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        } else {

            Icon icon = IconFactory.getInstance(BasesActivity.this).fromResource(R.drawable.base);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(coord)
                    .icon(icon)
                    .title(base.getName());

            mapboxMap.addMarker(markerOptions);

            // The markers are read again and matched by name so that the marker just added gets
            // selected and shows its info window.
            List<Marker> new_markers = mapboxMap.getMarkers();
            for (Marker marker : new_markers){
                if(base.getName().equals(marker.getTitle())){
                    mapboxMap.selectMarker(marker);
                }
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(markerOptions.getPosition())
                    .zoom(16)
                    .tilt(7)
                    .build();

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Every marker whose title equals the base name is removed, so bases sharing a name disappear
     * together.
     */
    public void removeBase(Base base){
        List<Marker> markers = mapboxMap.getMarkers();

        for (Marker marker : markers){
            if(base.getName().equals(marker.getTitle())){
                mapboxMap.removeMarker(marker);
            }
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field, which storeBase's response paths
     * dismiss. The dialog cannot be cancelled, so only those paths close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(BasesActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * autoDismiss is false so the dialog stays open when the name is empty and can show the field
     * error. Each button therefore dismisses the dialog itself.
     */
    public void showAddBaseDialog(){
        new MaterialDialog.Builder(BasesActivity.this)
                .title(getResources().getString(R.string.add_base))
                .customView(R.layout.content_base_dialog, true)
                .positiveText(getResources().getString(R.string.save))
                .autoDismiss(false)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    EditText name_txt = (EditText) dialog.findViewById(R.id.name_txt);
                    String name = name_txt.getText().toString().trim();
                    // The name is trimmed first, so a name of spaces only also counts as missing.
                    if(name.equals("")){
                        name_txt.setError(getString(R.string.error_field_required));
                    } else {
                        Base base = new Base();
                        base.setName(name);
                        // Uses the position captured by the map click that opened this dialog.
                        base.setLat(new_marker_location.getLatitude());
                        base.setLng(new_marker_location.getLongitude());
                        storeBase(base);
                        dialog.dismiss();
                    }

                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> {
                    // Cancelling removes the temporary marker, so nothing is left of the aborted
                    // add.
                    new_marker_obj.remove();
                    dialog.dismiss();
                }).show();
    }

    /**
     * POSTs the token, business id, name and coordinates to host + "bases/store". The temporary
     * marker carries no title, so after it is removed the base reappears as a titled marker
     * through locateBase.
     */
    public void storeBase(final Base base){
        showProgress(getResources().getString(R.string.wait));
        String url = host + "bases/store";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // The progress dialog is dismissed first, on every path, because it cannot be
                // cancelled by the user. The temporary marker is removed on every path too.
                progressDialog.dismiss();
                new_marker_obj.remove();
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> form = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    form.put(key, json.getString(key));
                }
                // On success the server's base_id is stored on the base, and the base is shown
                // again through pushBase.
                if ("OK".equals(form.get("status"))) {
                    base.setId(form.get("base_id"));
                    currentBase = base;
                    // The runnable is posted on the main thread with a 100 ms delay and reads
                    // currentBase when it runs.
                    handler.postDelayed(pushBase, 100);
                } else {
                    Toast.makeText(BasesActivity.this, form.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // The JSON failure path dismisses the progress dialog again, since the exception
                // may come before or after the first dismiss.
                progressDialog.dismiss();
                Toast.makeText(BasesActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> { // error
            progressDialog.dismiss();
            Toast.makeText(BasesActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("name", base.getName());
                // String.valueOf gives the plain decimal form, for example -0.18 becomes "-0.18".
                params.put("lat", String.valueOf(base.getLat()));
                params.put("lng", String.valueOf(base.getLng()));
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(postRequest);
    }

    /**
     * Reads currentBase at run time, not when the runnable was created.
     */
    private Runnable pushBase = () -> locateBase(currentBase);

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    /**
     * Every fix is stored; only the first one recenters the camera, so a located base or the
     * user's panning stays in view. The mov2Current button recenters on the latest fix.
     */
    void updateCurrentLocation(Point point){
        // Every fix is stored so that mov2Current always uses the latest one.
        currentLocation = point;

        if (!locationFound) {
            locationFound = true;
            setCameraPosition(currentLocation);
        }
    }

    private void setCameraPosition(Point location) {
        // Animates to zoom 17, which is closer than the zoom 16 jump used by locateBase.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), 17.0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionsManager is created only in onMapReady's denied branch, which is the only
        // place this activity requests permissions.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Rerunning onMapReady with the stored map reloads the style, and this time the
            // granted branch starts tracking and loads the bases.
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            // Without location permission the activity shows a message and closes.
            finish();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // The engine exists only once permission has been granted and the style has loaded, so the
        // first onStart skips this and later starts resume the updates that onStop removed.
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
        // Updates are stopped while the activity is invisible and resumed in onStart.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // The field is cleared only if it still points here, so a newer instance that registered
        // itself keeps its reference.
        if (unomas.basesActivity == this) {
            unomas.basesActivity = null;
        }

    }

    /**
     * Static, holding only a weak reference, so the location engine's hold on the callback does
     * not keep a destroyed activity alive.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<BasesActivity> activityWeakReference;

        LastLocationCallback(BasesActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            BasesActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();

                // A result without a location is ignored, and currentLocation keeps its previous
                // value.
                if (location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first; a fix at latitude -0.18 and longitude
                // -78.48 becomes fromLngLat(-78.48, -0.18).
                Point point = Point.fromLngLat(location.getLongitude(),location.getLatitude());

                activity.updateCurrentLocation(point);
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; the location and camera stay as they were.
            Timber.e(exception);
        }
    }

}

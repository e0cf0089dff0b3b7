/*
 * Shows one taxi request on a Mapbox map: a marker where the request was made, a marker where it
 * was paid, and info windows with driver or client details. onCreate reads the session user and
 * the intent ids, then loads the map asynchronously. onMapReady picks a style from the user's
 * profile; once the style loads with location permission held, it starts location updates,
 * activates the location component, fetches the request over HTTP and installs the info window
 * adapter. Without permission, the same steps run from onPermissionResult after a grant, and a
 * denial closes the screen. The first location fix moves the camera and hides the loading
 * indicator, and the loaded TaxiRequest is shared state that the markers, info windows and call
 * dialog read later.
 */
package ec.unomas.app.biz.taxi_requests;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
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
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Driver;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.TaxiRequest;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds map and location state across the lifecycle callbacks below, and every lifecycle method
 * forwards to the MapView so the map keeps its own state in step with the activity.
 */
public class ViewTaxiRequestActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    /**
     * API base from resources; loadTaxiRequest appends the path to it directly, so it must end
     * with a slash.
     */
    private String host;
    /**
     * Base for remote avatar images, loaded from s3Url + "/avatars/" + file name in the info
     * windows.
     */
    private String s3Url;
    private FragmentManager fm;
    private UNOMAS unomas;
    private ProgressBar loading;
    private MapView mapView;
    /**
     * Null until onMapReady runs; the locate button checks it before moving the camera.
     */
    private MapboxMap mapboxMap;
    /**
     * Holds whichever marker was added last; after a load that is the paid-location marker, the
     * one selected in addDestinationMarker.
     */
    private Marker destinationMarker;
    private ProgressDialog progressDialog;
    /**
     * Created only when permission is missing at style load, and that is the only case where
     * onRequestPermissionsResult is expected to reach it.
     */
    private PermissionsManager permissionsManager;
    /**
     * Null until permission is held and the style has loaded, so onStart, onStop and onDestroy
     * check it before use.
     */
    private LocationEngine locationEngine;

    private static final int CAMERA_ANIMATION_DURATION = 1000;
    private static final int DEFAULT_CAMERA_ZOOM = 14;
    /**
     * One callback instance serves registration and removal, because removeLocationUpdates must
     * receive the same object that was registered.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Set on the first fix so the camera jumps to the user only once; later fixes only refresh
     * currentLocation.
     */
    private boolean locationFound;
    /**
     * Latest fix, null until the first successful result; the locate button ignores taps while it
     * is null.
     */
    private Point currentLocation = null;
    
    SessionManager session;
    private TaxiRequest taxiRequest;
    /**
     * Updates are requested every 1000 ms but may arrive as often as every 500 ms when other
     * sources supply fixes sooner.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    /**
     * Filled from the intent in onCreate; both ids are concatenated into the request URL, so a
     * missing extra becomes the text null in that URL.
     */
    private String taxi_request_id = "";
    private String biz_id = "";
    /**
     * Session user: its auth token is sent with the request, and its profile style chooses the map
     * style.
     */
    private User usuario = new User();
    

    /**
     * Keeps the activity only through a weak reference, so a callback held by the location engine
     * does not keep a finished activity alive; results that arrive after it is collected are
     * dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<ViewTaxiRequestActivity> activityWeakReference;

        LastLocationCallback(ViewTaxiRequestActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            ViewTaxiRequestActivity activity = activityWeakReference.get();
            if (activity != null) {
                // A result can carry no last location, and such results are skipped without
                // touching the activity.
                Location location = result.getLastLocation();
                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                // Move the camera on the first fix
                activity.onLocationFound(location);
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; nothing retries, and the loading indicator stays visible
            // until some later success.
            Timber.e(exception);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = ((UNOMAS)getApplication());

        setContentView(R.layout.activity_taxi_request);

        session = new SessionManager(getApplicationContext());

        // The session must hold lat and lng as numeric text, because Float.parseFloat throws on
        // null or non-numeric input and onCreate would fail.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        setTitle(getResources().getString(R.string.taxi_rquest));


        // Both ids come from the launching intent; nothing here checks that they are present.
        taxi_request_id = getIntent().getStringExtra("taxi_request_id");
        biz_id = getIntent().getStringExtra("biz_id");

        s3Url = getString(R.string.s3);
        
        host = getString(R.string.api_url);
        fm = getSupportFragmentManager();

        loading = findViewById(R.id.loading);
        // Shown until the first location fix, which hides it in onLocationFound.
        loading.setVisibility(View.VISIBLE);
        mapView = findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before getMapAsync or any other
        // lifecycle call.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        // Does nothing before the map is ready or before a fix has arrived; otherwise it zooms to
        // the last fix at level 14 + 3 = 17.
        mov2Current.setOnClickListener((v) -> {
            if (mapboxMap == null || currentLocation == null) {
                return;
            }
            setCameraPosition(currentLocation);
        });
    }


    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        ViewTaxiRequestActivity.this.mapboxMap = mapboxMap;

        // Defaults to the streets style; a profile style of "NORMAL" or "LIGHT" replaces it, and
        // any other value keeps the default.
        String style = "mapbox://styles/mapbox/streets-v11";
        if(usuario.getProfile().getStyle().equals("NORMAL")){
            style = "mapbox://styles/example-user/example-style";
        }else if(usuario.getProfile().getStyle().equals("LIGHT")){
            style = "mapbox://styles/mapbox/light-v10";
        }
        
        // Style loading is asynchronous, so location setup and marker drawing wait in this
        // callback until the style exists.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style),
                style1 -> {
                    // Map is set up and the style has loaded. Now you can add data or make other map adjustments
                    if (PermissionsManager.areLocationPermissionsGranted(ViewTaxiRequestActivity.this)) {
                        // The engine must be built before the component, since
                        // activateLocationComponent is handed locationEngine; the request loads
                        // after the style so its markers can be drawn.
                        initializeLocationEngine();
                        initializeLocationComponent(style1);
                        loadTaxiRequest();
                        ViewTaxiRequestActivity.this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
                    } else {
                        // The answer returns through onRequestPermissionsResult, which hands it to
                        // this manager, which then calls onPermissionResult.
                        permissionsManager = new PermissionsManager(ViewTaxiRequestActivity.this);
                        permissionsManager.requestLocationPermissions(ViewTaxiRequestActivity.this);
                    }
                });
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // requestLocationUpdates starts the recurring fixes, while getLastLocation delivers any
        // cached fix at once so the camera can move without waiting for the first interval; both
        // feed the same callback.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        // High-accuracy priority with a 1000 ms interval and a 500 ms fastest interval, matching
        // the constants above.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Set up the LocationComponent and enable the current location.
     */
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(@NonNull Style loadedMapStyle) {
        // The component draws the user's position using the same engine that feeds the activity's
        // callback.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // Activate with options
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);
        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    void updateCurrentLocation(Point updatedLocation) {
        this.currentLocation = updatedLocation;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only the first call acts: it animates to the fix at zoom 14 over 1000 ms, then hides the
     * loading indicator; later calls do nothing.
     */
    void onLocationFound(Location location) {
        if (!locationFound) {
            animateCamera(new LatLng(location.getLatitude(), location.getLongitude()));
            locationFound = true;
            hideLoading();
        }
    }

    private void animateCamera(LatLng point) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, DEFAULT_CAMERA_ZOOM), CAMERA_ANIMATION_DURATION);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the rest of the layout does not shift when it
     * hides.
     */
    private void hideLoading() {
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Zooms to 14 + 3 = 17 with the map's default animation duration, closer than the zoom used on
     * the first fix.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), DEFAULT_CAMERA_ZOOM + 3));
    }

    /**
     * Placed at the request's own location with the driver's name; the snippet "origin" is the
     * value CustomInfoWindow checks to show the driver layout.
     */
    private void addOrigenMarker() {
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.drawable.marker_taxi);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(taxiRequest.getLat(), taxiRequest.getLng()))
                .icon(icon)
                .title(taxiRequest.getDriver().getUser().getFullname())
                .snippet("origin");
        destinationMarker = mapboxMap.addMarker(markerOptions);
    }


    /**
     * Placed at the paid location with the client's name; any snippet other than "origin" gets the
     * client layout, and selecting the marker opens that window at once.
     */
    private void addDestinationMarker() {
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.drawable.marker_user);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(taxiRequest.getPaidLat(), taxiRequest.getPaidLng()))
                .icon(icon)
                .title(taxiRequest.getUser().getFullname())
                .snippet("destiny");
        destinationMarker = mapboxMap.addMarker(markerOptions);
        mapboxMap.selectMarker(destinationMarker);
        // Runs after the origin marker is added, so the final camera position is the paid location
        // at zoom 17.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(taxiRequest.getPaidLat(),taxiRequest.getPaidLng()), DEFAULT_CAMERA_ZOOM+3));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the system's answer to the manager, which reports it back through
        // onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // On a late grant the style has normally loaded already, so getStyle runs the callback for
        // the current style.
        if(granted){
            // After a late grant the same setup as the granted path in onMapReady is run.
            mapboxMap.getStyle(style -> {
                initializeLocationEngine();
                initializeLocationComponent(style);
                loadTaxiRequest();
                mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
            });
        }else{
            // Location is required on this screen, so a denial shows a message and closes the
            // activity.
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // On the first start the engine does not exist yet, so this only re-registers updates that
        // onStop removed.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView saves its own camera and state into the same bundle that onCreate later
        // passes back to it.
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
        // Updates are removed on stop so that GPS does not keep running in the background; onStart
        // registers them again.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            // Removal is repeated here for the case where the activity is destroyed without a
            // matching onStop having removed updates.
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the client's number filled in; the user still places
     * the call, so no call permission is needed.
     */
    private void showConfirmCallDialog(){
        new MaterialDialog.Builder(this)
                .title(R.string.call_to_client)
                .content(R.string.confirm_call_client)
                .positiveText(R.string.call)
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+taxiRequest.getUser().getProfile().getPhone()));
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(ViewTaxiRequestActivity.this, getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * An inner class, not static, because it reads the activity's taxiRequest and s3Url when each
     * window is built.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter{
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context){
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            // A fresh view is inflated for every window request, so the holder only groups the
            // lookups and is not reused.
            final CustomInfoWindow.ViewHolder viewHolder = new CustomInfoWindow.ViewHolder();

            View view = layoutInflater.inflate(R.layout.infowindow_call, null);
            viewHolder.image = view.findViewById(R.id.image);

            viewHolder.title = view.findViewById(R.id.title);
            viewHolder.description = view.findViewById(R.id.description);
            viewHolder.call = view.findViewById(R.id.call);
            
            // The snippet picks the layout: driver details without the call button for "origin",
            // client details with a call button otherwise.
            if(marker.getSnippet().equals("origin")){
                viewHolder.call.setVisibility(View.GONE);
                viewHolder.title.setText(taxiRequest.getDriver().getUser().getFullname());
                viewHolder.description.setText(taxiRequest.getAddress()+"\n"+taxiRequest.getArrivedAt());
                // A non-empty avatar name loads the remote image, with a placeholder while loading
                // and a person icon on error; otherwise a bundled avatar is picked by gender, "m"
                // for male and any other value for female.
                if(taxiRequest.getDriver().getUser().getProfile().getAvatar() != null && !taxiRequest.getDriver().getUser().getProfile().getAvatar().equals(""))
                    Picasso.get().load(s3Url+"/avatars/"+taxiRequest.getDriver().getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_black_48dp)
                            .error(R.drawable.ic_person_black_48dp)
                            .fit()
                            .centerCrop()
                            .into(viewHolder.image);
                else
                    if(taxiRequest.getDriver().getUser().getProfile().getGender().equals("m"))
                        Picasso.get().load(R.mipmap.avatar_male).into(viewHolder.image);
                    else
                        Picasso.get().load(R.mipmap.avatar_female).into(viewHolder.image);
            }else{
                viewHolder.call.setOnClickListener(view12 -> showConfirmCallDialog());
                viewHolder.title.setText(taxiRequest.getUser().getFullname());
                // Valor is rounded half-up to two places, so 12.345 shows as 12.35 and 7.5 as
                // 7.50, followed by the currency code.
                viewHolder.description.setText(getResources().getString(R.string.distancia)+": "+taxiRequest.getDistancia()+"\n"+
                        getResources().getString(R.string.tiempo)+": "+taxiRequest.getTiempo()+"\n"+
                        getResources().getString(R.string.valor_pagar)+": "+BigDecimal.valueOf(taxiRequest.getValor()).setScale(2, RoundingMode.HALF_UP).toString()+" "+taxiRequest.getMoneda()+"\n"+
                        taxiRequest.getPaidAt());
                if(taxiRequest.getUser().getProfile().getAvatar() != null && !taxiRequest.getUser().getProfile().getAvatar().equals(""))
                    Picasso.get().load(s3Url+"/avatars/"+taxiRequest.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_black_48dp)
                            .error(R.drawable.ic_person_black_48dp)
                            .fit()
                            .centerCrop()
                            .into(viewHolder.image);
                else
                    if(taxiRequest.getUser().getProfile().getGender().equals("m"))
                        Picasso.get().load(R.mipmap.avatar_male).into(viewHolder.image);
                    else
                        Picasso.get().load(R.mipmap.avatar_female).into(viewHolder.image);
            }
            return view;
        }

        /**
         * Plain holder for the four views found in the inflated info window layout.
         */
        class ViewHolder {
            ImageView image;
            TextView title;
            TextView description;
            ImageView call;
        }
    }


    /**
     * Posts the auth token to host + "taxistas/<biz_id>/requests/<taxi_request_id>", builds
     * taxiRequest from the reply, then draws both markers.
     */
    private void loadTaxiRequest(){
        String url = host+"taxistas/"+biz_id+"/requests/"+taxi_request_id;
        Log.e("URL",url);
        RequestQueue mRequest = HelperUtil.getRequestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {

            try {
                // Every top-level value is flattened to a string, so nested objects become their
                // JSON text and are parsed again below.
                JSONObject jInit = new JSONObject(response);

                Iterator<?> keys = jInit.keys();
                Map<String, String> mInit = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = jInit.getString(key);
                    mInit.put(key, value);
                }

                // A response without a "status" key is handled as an error.
                if("OK".equals(mInit.get("status"))){
                    // The nested request object is reparsed from its string form and flattened the
                    // same way.
                    JSONObject jObj = new JSONObject(mInit.get("taxi_request"));

                    keys = jObj.keys();
                    Map<String, String> map = new HashMap<>();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }
                    
                    taxiRequest = new TaxiRequest();
                    taxiRequest.setId(map.get("id"));
                    taxiRequest.setEstado(map.get("estado"));
                    taxiRequest.setAddress(map.get("address"));
                    taxiRequest.setTiempo(map.get("tiempo"));
                    // distancia and valor must be numeric text for Double.parseDouble to accept
                    // them.
                    taxiRequest.setDistancia(Double.parseDouble(map.get("distancia")));
                    taxiRequest.setValor(Double.parseDouble(map.get("valor")));
                    taxiRequest.setMoneda(map.get("moneda"));
                    taxiRequest.setCreatedAt(map.get("created"));
                    taxiRequest.setArrivedAt(map.get("arrived"));
                    taxiRequest.setPaidAt(map.get("paid"));
                    
                    // The client object carries names, avatar, gender and phone; the phone is
                    // later used by the call dialog.
                    JSONObject jClient = new JSONObject(map.get("client"));
                    keys = jClient.keys();
                    Map<String, String> mapClient = new HashMap<>();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jClient.getString(key);
                        mapClient.put(key, value);
                    }
                    User user = new User();
                    user.setFirstName(mapClient.get("first_name"));
                    user.setLastName(mapClient.get("last_name"));
                    // The client gets a new Profile set on it explicitly, while the driver below
                    // fills in the profile that a new User already holds, as usuario's does in
                    // onCreate.
                    Profile profile = new Profile();
                    profile.setAvatar(mapClient.get("avatar"));
                    profile.setGender(mapClient.get("gender"));
                    profile.setPhone(mapClient.get("phone"));
                    user.setProfile(profile);
                    taxiRequest.setUser(user);
                    
                    JSONObject jDriver = new JSONObject(map.get("driver"));
                    keys = jDriver.keys();
                    Map<String, String> mapDriver = new HashMap<>();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        String value = jDriver.getString(key);
                        mapDriver.put(key, value);
                    }
                    User driverUser = new User();
                    driverUser.setFirstName(mapDriver.get("first_name"));
                    driverUser.setLastName(mapDriver.get("last_name"));
                    driverUser.getProfile().setAvatar(mapDriver.get("avatar"));
                    driverUser.getProfile().setGender(mapDriver.get("gender"));
                    Driver driver = new Driver();
                    driver.setUser(driverUser);
                    taxiRequest.setDriver(driver);
                    
                    // Locations are JSON arrays in longitude, latitude order, so index 1 is
                    // latitude: [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                    String location = map.get("location");
                    JSONArray loc = new JSONArray(location);
                    taxiRequest.setLat(Double.parseDouble(loc.get(1).toString()));
                    taxiRequest.setLng(Double.parseDouble(loc.get(0).toString()));
                    
                    String paid_location = map.get("paid_location");
                    JSONArray paidLoc = new JSONArray(paid_location);
                    taxiRequest.setPaidLat(Double.parseDouble(paidLoc.get(1).toString()));
                    taxiRequest.setPaidLng(Double.parseDouble(paidLoc.get(0).toString()));

                    // Markers are added only after taxiRequest is fully built, because the info
                    // windows read it; the destination marker comes second so its selection and
                    // camera move are the last ones applied.
                    addOrigenMarker();
                    addDestinationMarker();
                }else{
                    // Any status other than "OK", including a missing one, shows the server's
                    // error text.
                    Toast.makeText(ViewTaxiRequestActivity.this, mInit.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or lacks an expected key, is reported with the
                // same message as a network error.
                Toast.makeText(ViewTaxiRequestActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(ViewTaxiRequestActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
            // Sends the token as a form parameter in the POST body.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // No retries and a zero backoff multiplier, so each failure reaches the error listener
        // once and the request is not resent.
        strReq.setRetryPolicy( new DefaultRetryPolicy( 0,0,0.0f));
        mRequest.add(strReq);

    }

    /*------------- PROGRESS DIALOG ----------*/
    public void showProgress(String msj){
        // Builds a new dialog on every call and stores it in progressDialog so it can be dismissed
        // later; it cannot be closed by back or an outside touch, so the caller must dismiss it.
        progressDialog = new ProgressDialog(ViewTaxiRequestActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msj);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    
}

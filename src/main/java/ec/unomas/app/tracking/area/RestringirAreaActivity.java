/*
 * Lets the user view, draw, save and delete one restricted area for the app's current car on a
 * Mapbox map, and follows that car through socket location events. onMapReady picks a style by the
 * user's profile and, once the style has loaded with location permission granted, starts the
 * location engine, adds the drawing sources and layers, loads any saved area from the server and
 * places the car marker. A freehand stroke is collected by a touch listener into two point lists,
 * previewed as a line and a filled polygon, and its points are posted as comma-joined latitude and
 * longitude lists. The four floating buttons are shown or hidden by each server reply, so draw is
 * offered only when no area exists and delete only when one does.
 */
package ec.unomas.app.tracking.area;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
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
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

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

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * Acts as its own map-ready callback and as the listener for the permission request made when
 * location access is missing.
 */
public class RestringirAreaActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    /**
     * Location updates are asked for every 1000 ms, and may arrive as often as every 500 ms
     * through the derived fastest interval below.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Layer and source IDs tie the layers built in setUpTouching to the sources written by the
     * touch listener, drawPolygon and cleanArea; a mismatch makes the getSourceAs lookups return
     * null, and those writes are then skipped.
     */
    private static final String FREEHAND_DRAW_LINE_LAYER_ID = "FREEHAND_DRAW_LINE_LAYER_ID";
    private static final String FREEHAND_DRAW_LINE_LAYER_SOURCE_ID = "FREEHAND_DRAW_LINE_LAYER_SOURCE_ID";
    private static final String FREEHAND_DRAW_FILL_LAYER_ID = "FREEHAND_DRAW_FILL_LAYER_ID";
    private static final String FREEHAND_DRAW_FILL_LAYER_SOURCE_ID = "FREEHAND_DRAW_FILL_LAYER_SOURCE_ID";
    private static final String MARKER_SYMBOL_LAYER_SOURCE_ID = "MARKER_SYMBOL_LAYER_SOURCE_ID";
    private static final String POLYGON_LINE_LAYER_ID = "POLYGON_LINE_LAYER_ID";
    private static final String POLYGON_FILL_LAYER_ID = "POLYGON_FILL_LAYER_ID";
    private static final String POLYGON_FILL_LAYER_SOURCE_ID = "POLYGON_FILL_LAYER_SOURCE_ID";
    private static final String SEARCH_DATA_SYMBOL_LAYER_ID = "SEARCH_DATA_SYMBOL_LAYER_ID";

    /**
     * Stroke width for the freehand line; the fill opacity of 0.4 is shared by the drawing preview
     * and the saved area, both red.
     */
    private static final float LINE_WIDTH = 5;
    private static final float LINE_OPACITY = 1f;
    private static final float FILL_OPACITY = .4f;

    /**
     * Closed ring shown as the fill preview while drawing; once it has three points its last entry
     * repeats its first.
     */
    private List<Point> freehandTouchPointListForPolygon = new ArrayList<>();
    /**
     * Every touch point in drawing order, plus the ring's first point appended on finger lift;
     * these are the points sent by the save button.
     */
    private List<Point> freehandTouchPointListForLine = new ArrayList<>();

    /**
     * Shared by the first-fix request, the periodic updates and their removal in onStop and
     * onDestroy, so the same instance must be passed to each.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Latest device position from the location engine, or null before the first fix; the recenter
     * button does nothing while it is null.
     */
    private Point currentLocation = null;

    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    private MapboxMap mapboxMap;
    private MapView mapView;
    /**
     * Built on the thread that creates the activity, so posted runnables run on the main thread
     * where map and view calls belong.
     */
    private Handler handler = new Handler();

    SessionManager session;
    /**
     * Filled from the session in onCreate; its auth token goes into every request and its profile
     * style picks the map style.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    private String host;
    private String s3;

    private FloatingActionButton restringir;
    private FloatingActionButton delete_area;
    private FloatingActionButton save_area;
    private FloatingActionButton remove_area;

    /**
     * Socket taken from the application object, shared beyond this screen; only the listeners
     * added here are removed in onDestroy.
     */
    private Socket mSocket;
    /**
     * Listener of the most recent info window, kept so it can be removed before a new one is added
     * and when the activity is destroyed.
     */
    private Emitter.Listener vehicleOnlineListener;

    /**
     * Reads the session into the user model, subscribes to car locations, starts the asynchronous
     * map load and wires the four buttons. All four start hidden, and loadArea decides after the
     * style loads which of draw or delete to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restringir_area);

        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        // Session keys are read as strings; a missing key gives null, which is stored as is.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        // unomas.currentCar is used by the marker, the requests and the info window, so this
        // screen expects the application to have a car selected before it opens.
        mSocket = unomas.getSocket();

        // Registers this user on the socket before listening, so location events for the user's
        // cars can reach onLocation.
        mSocket.emit("register", usuario.getId());
        mSocket.on("location", onLocation);

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView must receive each lifecycle call; the overrides below forward start, resume,
        // pause, stop, destroy, low memory and saved state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = (FloatingActionButton) findViewById(R.id.mov2Current);
        // Each button checks mapboxMap because the map is set asynchronously in onMapReady and is
        // null until then.
        mov2Current.setOnClickListener(v -> {
            if(mapboxMap != null) {
                if(currentLocation != null) setCameraPosition(currentLocation);
            }
        });

        restringir = (FloatingActionButton) findViewById(R.id.restringir);
        // Only switches the map into drawing mode; the actual points come from
        // customOnTouchListener.
        restringir.setOnClickListener(v -> {
            if(mapboxMap != null) {
                enableMapDrawing();
            }
        });

        delete_area = (FloatingActionButton) findViewById(R.id.delete_area);
        delete_area.setOnClickListener(v -> {
            if(mapboxMap != null) {
                showDeleteConfirmationBox();
            }
        });

        save_area = (FloatingActionButton) findViewById(R.id.save_area);
        // Splits the drawn line into two parallel string lists of equal length, latitudes and
        // longitudes in touch order, including the closing point added on finger lift.
        save_area.setOnClickListener(v -> {
            if(mapboxMap != null) {
                List<String> lats = new ArrayList<>();
                List<String> lngs = new ArrayList<>();
                for(int a=0;a<freehandTouchPointListForLine.size();a++) {
                    lats.add(String.valueOf(freehandTouchPointListForLine.get(a).latitude()));
                    lngs.add(String.valueOf(freehandTouchPointListForLine.get(a).longitude()));
                }
                // With no stroke drawn both lists are empty, and the empty join results are sent
                // as they are.
                saveArea(Utils.join(",", lats), Utils.join(",", lngs));
            }
        });

        remove_area = (FloatingActionButton) findViewById(R.id.remove_area);
        // Discards the unsaved stroke and any drawn area, returns touches to the map and offers
        // drawing again.
        remove_area.setOnClickListener(v -> {
            if(mapboxMap != null) {
                cleanArea();
                restringir.setEnabled(true);
                save_area.setVisibility(View.GONE);
                remove_area.setVisibility(View.GONE);
            }
        });

        // Hidden until loadArea's reply, so the user cannot draw or delete before the server state
        // is known.
        restringir.setVisibility(View.GONE);
        delete_area.setVisibility(View.GONE);
        save_area.setVisibility(View.GONE);
        remove_area.setVisibility(View.GONE);
    }

    /**
     * Chooses a style URL from the profile's style value, with three named cases and a default for
     * anything else, then does all map setup in the style-loaded callback. Layers and sources can
     * only be added to a loaded style, so none of it runs earlier. It is also called again from
     * onPermissionResult after a grant.
     */
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        String style;
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                style = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
            default:
                style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
                break;
        }

        mapboxMap.setStyle(new Style.Builder().fromUrl(style),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {

                        // Without permission nothing else is set up here; the request's outcome
                        // comes back through onPermissionResult.
                        if (PermissionsManager.areLocationPermissionsGranted(RestringirAreaActivity.this)) {
                            // The engine is created before the location component, which is
                            // activated with this same engine.
                            initializeLocationEngine();
                            initializeLocationComponent(style);
                            mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
                            // Must precede loadArea, because loadArea's drawPolygon writes into a
                            // source that setUpTouching creates; without it the saved area would
                            // not be drawn.
                            setUpTouching();
                            loadArea();
                            // Places the car marker 100 ms later through the handler, after the
                            // rest of the setup has been queued.
                            handler.postDelayed(showMarker, 100);
                        }
                        else {
                            permissionsManager = new PermissionsManager(RestringirAreaActivity.this);
                            permissionsManager.requestLocationPermissions(RestringirAreaActivity.this);
                        }
                    }
                });
    }

    /**
     * Gets the best engine for the device, subscribes the shared callback to periodic updates and
     * also asks for the last known fix so currentLocation may be set before the first periodic
     * update.
     */
    @SuppressWarnings( {"MissingPermission"})
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    /**
     * High-accuracy request at the 1000 ms interval with a 500 ms fastest interval; also rebuilt
     * in onStart when updates resume.
     */
    @SuppressWarnings( {"MissingPermission"})
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Shows the device position on the map with a compass render mode, fed by the engine created
     * above; needs the loaded style passed in.
     */
    @SuppressWarnings( {"MissingPermission"})
    private void initializeLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * The toolbar home button closes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the car's stored area and switches the buttons to match. With status "OK" the area's
     * points form a single polygon ring drawn in the saved-area layer and delete is offered; any
     * other status offers drawing instead. JSON errors and network failures only show a connection
     * toast and leave the buttons as they were.
     */
    private void loadArea() {
        showProgress(getResources().getString(R.string.loading));
        // POSTs to the api base URL plus this path, with token and vehicle_id as form parameters
        // from getParams below.
        String url = host + "tracking/area";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(RestringirAreaActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // Every top-level value is turned into a string with getString, so a nested
                    // array arrives as its JSON text and is parsed again below.
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, jsonObject.getString(key));
                    }

                    // Comparing from the literal side means a reply with no status field goes to
                    // the else branch.
                    if("OK".equals(data.get("status"))) {
                        restringir.setVisibility(View.GONE);
                        delete_area.setVisibility(View.VISIBLE);

                        List<List<Point>> areas_pts = new ArrayList<>();
                        List<Point> area_pts = new ArrayList<>();

                        // Each element must carry lat and lng; for example an element with lat
                        // "-0.18" and lng "-78.48" becomes Point.fromLngLat(-78.48, -0.18),
                        // longitude first as GeoJSON requires.
                        JSONArray areas = new JSONArray(data.get("area"));
                        for (int i=0;i<areas.length();i++) {
                            JSONObject area = areas.getJSONObject(i);
                            Iterator<String> a_keys = area.keys();
                            Map<String, String> a_data = new HashMap<>();
                            while(a_keys.hasNext()) {
                                String key = a_keys.next();
                                a_data.put(key, area.getString(key));
                            }

                            double lat = Double.parseDouble(a_data.get("lat"));
                            double lng = Double.parseDouble(a_data.get("lng"));

                            Point pt = Point.fromLngLat(lng, lat);
                            area_pts.add(pt);
                        }

                        // All stored points go into one ring, and the list of rings becomes one
                        // polygon.
                        areas_pts.add(area_pts);
                        drawPolygon(areas_pts);
                    }
                    else {
                        // No stored area: drawing is offered, and enabled in case an earlier
                        // stroke had disabled it.
                        restringir.setVisibility(View.VISIBLE);
                        delete_area.setVisibility(View.GONE);

                        restringir.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Volley builds the form body from this map when the request is sent, reading the
            // token and current car then.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, 0f));
        queue.add(sr);
    }

    /**
     * Moves the camera to the point at zoom 17, closer than the zoom 15 used when the car marker
     * is first placed.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), 17));
    }


    /**
     * Receives location engine results for the activity. The activity is held weakly so this
     * callback, kept by the engine, does not keep a finished activity alive; a collected activity
     * or a result without a location is ignored. Failures are only logged.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<RestringirAreaActivity> activityWeakReference;

        LastLocationCallback(RestringirAreaActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            RestringirAreaActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();

                // Results may carry no location, for example before any fix exists, and those are
                // skipped without touching currentLocation.
                if (location == null) {
                    return;
                }

                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
        }
    }

    /**
     * Only stores the point; the camera moves to it when the recenter button is pressed.
     */
    void updateCurrentLocation(Point loc) {
        currentLocation = loc;
    }

    /**
     * Forwards the system permission result so PermissionsManager can call onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    /**
     * After a grant the style is loaded again and setup runs on the granted path; after a refusal
     * a long toast is shown and the screen closes, since the map needs location.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Once permission is granted, the map is set up again, now on the granted path.
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * On the first start the engine is still null, as it is created only after the style loads; on
     * later starts this resumes the updates that onStop removed.
     */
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
        // Updates are stopped whenever the activity leaves the foreground. They are requested
        // again in onStart.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Detaches socket listeners and location updates so the shared socket and engine stop calling
     * into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        // off with only the event name removes every listener for location on this socket, not
        // only onLocation.
        mSocket.off("location");
        if (vehicleOnlineListener != null) {
            mSocket.off("vehicle_online", vehicleOnlineListener);
        }

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Handles car position events from the socket. The payload's values are read as strings and
     * parsed to doubles, the application's current car is updated when its id matches, and the
     * marker titled with that id and tagged "car" is moved. The camera follows and the info window
     * opens only for the current car; JSON errors are printed and the event is dropped.
     */
    private Emitter.Listener onLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks come off the main thread, so the work is posted to the main-thread
            // handler before views or the map are touched.
            handler.post(() -> runOnUiThread(() -> {
                try {
                    // Only the first argument is used and is parsed as a JSON object from its
                    // string form.
                    final JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));

                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, jsonObject.getString(key));
                    }

                    String carId = data.get("id");
                    Double lat = Double.parseDouble(data.get("lat"));
                    Double lng = Double.parseDouble(data.get("lng"));
                    Double speed = Double.parseDouble(data.get("speed"));
                    String updated = data.get("updated");

                    // The car model is updated before the marker, so an info window built
                    // afterwards shows the new speed and time.
                    if(unomas.currentCar.getId().equals(carId)) {
                        unomas.currentCar.setLat(lat);
                        unomas.currentCar.setLng(lng);
                        unomas.currentCar.setSpeed(speed);
                        unomas.currentCar.setTrackedAt(updated);
                    }

                    handler.post(() -> {
                        if (mapboxMap != null) {
                            List<Marker> markers = mapboxMap.getMarkers();
                            for(Marker marker : markers) {
                                // Marker titles are car ids, set by showMarker, so this finds the
                                // marker for the reporting car; markers with other snippets are
                                // left alone.
                                if(marker.getTitle().equals(carId)) {
                                    switch(marker.getSnippet()) {
                                        case "car" :
                                            marker.setPosition(new LatLng(lat, lng));
                                            if(unomas.currentCar.getId().equals(carId)) {
                                                // Selecting the marker opens its info window, which
                                                // CustomInfoWindow builds for "car" markers.
                                                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                                                mapboxMap.selectMarker(marker);
                                            }
                                        break;
                                    }
                                }
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }));
        }
    };

    /**
     * Creates and shows a new non-cancelable, indeterminate dialog with a transparent window
     * background, and stores it in progressDialog; each request callback dismisses the dialog held
     * there.
     */
    public void showProgress(String m) {
        progressDialog =  new ProgressDialog(RestringirAreaActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(m);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Adds the current car's marker at its stored position and zooms to it at level 15. The title
     * is the car id and the snippet is "car"; onLocation and CustomInfoWindow match markers by
     * exactly these two values.
     */
    private Runnable showMarker = new Runnable() {
        @Override
        public void run() {
            if(mapboxMap != null) {

                LatLng pos = new LatLng(unomas.currentCar.getLat(), unomas.currentCar.getLng());

                IconFactory iconFactory = IconFactory.getInstance(RestringirAreaActivity.this);
                Icon icon = iconFactory.fromResource(R.drawable.marker_car);

                MarkerOptions markerOptions = new MarkerOptions().position(pos).icon(icon).title(unomas.currentCar.getId()).snippet("car");

                mapboxMap.addMarker(markerOptions);
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
            }
        }
    };

    /**
     * Recenters on the device once a fix exists, otherwise tries again every 500 ms until
     * currentLocation is set.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if(currentLocation != null) setCameraPosition(currentLocation);
            else handler.postDelayed(runnableCam, 500);
        }
    };

    /**
     * Builds the info window for map markers from the tracking layout. Only markers with the "car"
     * snippet get content: the car's name, time since last tracking and speed, its photo and an
     * online status checked over the socket. Other markers get the layout with its defaults and
     * the four action icons hidden.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull final Marker marker) {
            // A new view and holder are made on every call, so each window's status icon belongs
            // to that window alone.
            final ViewHolder viewHolder = new CustomInfoWindow.ViewHolder();
            View view = this.layoutInflater.inflate(R.layout.infowindow_tracking, null);
            viewHolder.image = (RoundedImageView) view.findViewById(R.id.image);
            viewHolder.status = (ImageView) view.findViewById(R.id.status);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.follow = (ImageView) view.findViewById(R.id.follow);
            viewHolder.share = (ImageView) view.findViewById(R.id.share);
            viewHolder.directions = (ImageView) view.findViewById(R.id.directions);
            viewHolder.launch = (ImageView) view.findViewById(R.id.launch);

            // The follow, share, directions and launch actions are hidden on this screen.
            viewHolder.follow.setVisibility(View.GONE);
            viewHolder.share.setVisibility(View.GONE);
            viewHolder.directions.setVisibility(View.GONE);
            viewHolder.launch.setVisibility(View.GONE);

            switch (marker.getSnippet()) {
                case "car" :
                    // Starts as offline; only a matching socket reply switches the icon to online.
                    viewHolder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));

                    // Asks the server whether the car with this IMEI is online; the reply arrives
                    // on the vehicle_online event handled by the listener below.
                    mSocket.emit("vehicle_online", unomas.currentCar.getImei());
                    // once() removes the listener after its first event, and the listener of an
                    // earlier window is removed first, so taps without replies do not pile them
                    // up. Any exception in it is ignored, and the status stays offline.
                    if (vehicleOnlineListener != null)
                        mSocket.off("vehicle_online", vehicleOnlineListener);
                    mSocket.once("vehicle_online", vehicleOnlineListener = new Emitter.Listener() {
                        @Override
                        public void call(final Object... args) {
                            try {
                                String result = String.valueOf(args[0]);
                                // A reply counts only when it carries the current car's IMEI, so a
                                // reply about another car leaves the status offline.
                                if(unomas.currentCar.getImei().equals(result)) {

                                    // The listener runs on the socket's thread, so the model and
                                    // icon are updated through the main-thread handler.
                                    handler.post(() -> {
                                        if(unomas.currentCar != null) unomas.currentCar.setIsOnline(true);
                                        viewHolder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_online));
                                    });

                                }

                            } catch (Exception e) {
                            }
                        }
                    });

                    viewHolder.title.setText(unomas.currentCar.getName());
                    // For example a speed of 42.0 gives a description of the timeAgo text followed
                    // by " a 42.0 km/h".
                    viewHolder.description.setText(Utils.timeAgo(unomas.currentCar.getTrackedAt()) + " a " + unomas.currentCar.getSpeed() + " km/h");

                    // A non-empty photo name is loaded from the s3 base URL under /photos, with a
                    // placeholder while loading and a car icon on error; an empty name shows the
                    // car icon directly.
                    if (!unomas.currentCar.getPhoto().equals("")) Picasso.get().load(s3 + "/photos/" + unomas.currentCar.getPhoto()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.baseline_directions_car_black_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(viewHolder.image);
                    else Picasso.get().load(R.drawable.baseline_directions_car_black_48).into(viewHolder.image);
                break;
            }
            return view;
        }

        class ViewHolder {
            ImageView image;
            ImageView status;
            TextView title;
            TextView description;
            ImageView follow;
            ImageView share;
            ImageView directions;
            ImageView launch;
        }
    }

    /**
     * POSTs the drawn outline with token and vehicle_id. On status "OK" the drawing is cleared and
     * the area is loaded again from the server, so the map shows the stored copy; otherwise the
     * server's error text is shown. Network and JSON failures show a connection toast.
     */
    public void saveArea(String lats, String lngs) {
        showProgress(getResources().getString(R.string.saving));
        String url = host + "tracking/area/restringir";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(RestringirAreaActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, jsonObject.getString(key));
                    }

                    if("OK".equals(data.get("status"))) {
                        // cleanArea runs first so the reloaded area replaces both the stroke and
                        // any earlier polygon.
                        cleanArea();
                        loadArea();

                        delete_area.setVisibility(View.VISIBLE);
                        restringir.setVisibility(View.GONE);
                        save_area.setVisibility(View.GONE);
                        remove_area.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // A reply without an error field gives a null message to the toast.
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                // lats and lngs are the comma-joined lists built by the save button, in matching
                // order.
                params.put("lats", lats);
                params.put("lngs", lngs);
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, 0f));
        queue.add(sr);
    }

    /**
     * Asks for confirmation and calls deleteArea only on the positive button; cancel just closes
     * the dialog.
     */
    public void showDeleteConfirmationBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.delete_area)
                .content(R.string.confirm_delete_area)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which1) -> deleteArea())
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * POSTs a removal for the current car. On status "OK" all drawn and stored shapes are cleared
     * and drawing is offered again; otherwise the server's error text is shown, and failures show
     * a connection toast.
     */
    private void deleteArea() {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "tracking/area/remove";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(RestringirAreaActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> data = new HashMap<>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, jsonObject.getString(key));
                    }

                    if("OK".equals(data.get("status"))) {
                        cleanArea();

                        delete_area.setVisibility(View.GONE);
                        // Re-enabled because a finished stroke leaves the draw button disabled.
                        restringir.setEnabled(true);
                        restringir.setVisibility(View.VISIBLE);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, 0f));
        queue.add(sr);
    }

    /**
     * Turns touches into a freehand outline while drawing mode is on. Every event, down, move and
     * up, adds one point to the line and to the closed preview ring, and both sources are
     * rewritten. On finger lift the line is closed, the map gets its gestures back, drawing is
     * disabled and save and remove are shown. Returning true consumes the event so the map does
     * not pan while drawing.
     */
    private View.OnTouchListener customOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Converts the screen pixel under the finger into map coordinates with the current
            // projection.
            LatLng point = mapboxMap.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
            final Point touchPoint = Point.fromLngLat(point.getLongitude(), point.getLatitude());
            freehandTouchPointListForLine.add(touchPoint);
            mapboxMap.getStyle(style -> {

                GeoJsonSource sourceLayerLines = style.getSourceAs(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
                if (sourceLayerLines != null) {
                    sourceLayerLines.setGeoJson(LineString.fromLngLats(freehandTouchPointListForLine));
                }

                // Once there are three points, the ring is kept closed by repeating the first point at the end
                if (freehandTouchPointListForPolygon.size() < 2) {
                    // Worked example: touches A and B give [A, B]; C gives [A, B, C, A]; D removes
                    // the trailing A and gives [A, B, C, D, A].
                    freehandTouchPointListForPolygon.add(touchPoint);
                } else if (freehandTouchPointListForPolygon.size() == 2) {
                    freehandTouchPointListForPolygon.add(touchPoint);
                    freehandTouchPointListForPolygon.add(freehandTouchPointListForPolygon.get(0));
                } else {
                    // Removing the last entry drops the old closing copy of the first point, so
                    // the new point goes before it.
                    freehandTouchPointListForPolygon.remove(freehandTouchPointListForPolygon.size() - 1);
                    freehandTouchPointListForPolygon.add(touchPoint);
                    freehandTouchPointListForPolygon.add(freehandTouchPointListForPolygon.get(0));
                }

                // The preview polygon is a single ring built from the list above.
                GeoJsonSource sourceLayerPolygons = style.getSourceAs(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
                List<List<Point>> geometryPointList = new ArrayList<>();
                geometryPointList.add(freehandTouchPointListForPolygon);
                Polygon polygonGeometry = Polygon.fromLngLats(geometryPointList);
                if (sourceLayerPolygons != null) {
                    sourceLayerPolygons.setGeoJson(polygonGeometry);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The stroke is closed on lift by repeating the ring's first point, the same
                    // point as the line's first touch, so the saved outline ends where it began.
                    freehandTouchPointListForLine.add(freehandTouchPointListForPolygon.get(0));
                    enableMapMovement();
                    restringir.setEnabled(false);
                    save_area.setVisibility(View.VISIBLE);
                    remove_area.setVisibility(View.VISIBLE);
                }
            });
            return true;
        }
    };

    /**
     * Clearing the listener hands touches back to the map's own gestures.
     */
    private void enableMapMovement() {
        mapView.setOnTouchListener(null);
    }

    /**
     * Installs the drawing listener; it stays until a stroke ends or cleanArea runs.
     */
    private void enableMapDrawing() {
        mapView.setOnTouchListener(customOnTouchListener);
        Toast.makeText(this, getString(R.string.draw_instruction), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the given rings as one polygon into the saved-area source; nothing is drawn if
     * setUpTouching has not created that source.
     */
    private void drawPolygon(List<List<Point>> area) {
        mapboxMap.getStyle(style -> {
            GeoJsonSource sourceLayerPolygons = style.getSourceAs(POLYGON_FILL_LAYER_SOURCE_ID);
            Polygon polygonGeometry = Polygon.fromLngLats(area);
            if (sourceLayerPolygons != null) {
                sourceLayerPolygons.setGeoJson(polygonGeometry);
            }
        });
    }

    /**
     * Resets both point lists, empties the line, preview and saved-area sources, and leaves
     * drawing mode. Sources that do not exist are skipped.
     */
    private void cleanArea() {
        mapboxMap.getStyle(style -> {
            // New lists are assigned rather than cleared, so the next stroke starts from an empty
            // ring.
            freehandTouchPointListForPolygon = new ArrayList<>();
            freehandTouchPointListForLine = new ArrayList<>();
            GeoJsonSource linesource = style.getSourceAs(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID);
            if (linesource != null) {
                linesource.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{}));
            }
            GeoJsonSource areasource = style.getSourceAs(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID);
            if (areasource != null) {
                areasource.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{}));
            }
            GeoJsonSource polygonsource = style.getSourceAs(POLYGON_FILL_LAYER_SOURCE_ID);
            if (polygonsource != null) {
                polygonsource.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{}));
            }
            enableMapMovement();
        });
    }

    /**
     * Adds the GeoJSON sources and the layers that show the freehand line, its fill preview and
     * the saved area. It runs once per style load, from onStyleLoaded, before any of these sources
     * is written.
     */
    private void setUpTouching() {
        mapboxMap.getStyle(style -> {

            // Sources start without data, so nothing shows until the touch listener, drawPolygon
            // or cleanArea sets their GeoJSON.
            style.addSource(new GeoJsonSource(FREEHAND_DRAW_LINE_LAYER_SOURCE_ID));
            style.addSource(new GeoJsonSource(MARKER_SYMBOL_LAYER_SOURCE_ID));
            style.addSource(new GeoJsonSource(FREEHAND_DRAW_FILL_LAYER_SOURCE_ID));
            style.addSource(new GeoJsonSource(POLYGON_FILL_LAYER_SOURCE_ID));

            LineLayer linelayer = new LineLayer(FREEHAND_DRAW_LINE_LAYER_ID, FREEHAND_DRAW_LINE_LAYER_SOURCE_ID).withProperties(
                    lineWidth(LINE_WIDTH),
                    lineJoin(Property.LINE_JOIN_ROUND),
                    lineOpacity(LINE_OPACITY),
                    lineColor(getResources().getColor(R.color.colorPrimaryLight))
            );

            FillLayer fillLayer = new FillLayer(FREEHAND_DRAW_FILL_LAYER_ID, FREEHAND_DRAW_FILL_LAYER_SOURCE_ID).withProperties(
                    fillColor(Color.RED),
                    fillOpacity(FILL_OPACITY)
            );


            FillLayer polygongLayer = new FillLayer(POLYGON_FILL_LAYER_ID, POLYGON_FILL_LAYER_SOURCE_ID).withProperties(
                    fillColor(Color.RED),
                    fillOpacity(FILL_OPACITY)
            );

            // Each layer is inserted below the named layer ID; the preview fill goes below the
            // freehand line so the stroke draws over its fill.
            style.addLayerBelow(linelayer, SEARCH_DATA_SYMBOL_LAYER_ID);
            style.addLayerBelow(fillLayer, FREEHAND_DRAW_LINE_LAYER_ID);
            style.addLayerBelow(polygongLayer, POLYGON_LINE_LAYER_ID);
        });
    }
}

/*
 * Shows a recorded track for one chosen date on a map, letting the user narrow it to a sub-range
 * with a two-thumb slider. onCreate wires the views and requests the map; onMapReady picks a map
 * style from the user's profile, and once the style loads and location permission is held it
 * starts a location engine, shows the device's position, and calls loadHistory. loadHistory posts
 * the token, vehicle id and date, parses the reply into rastreo, and fillMap draws the whole track
 * with its start and end markers. Slider moves then reposition those markers and redraw the line
 * through showPoliline, which all read rastreo. setDate reloads for a new date, and location fixes
 * only feed the recentre button.
 */
package ec.unomas.app.tracking.historial;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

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
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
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
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.models.Loc;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts both as the map-ready callback and as the listener that PermissionsManager reports
 * permission outcomes to.
 */
public class TrackingHistoryActivity extends AppCompatActivity
        implements OnMapReadyCallback, PermissionsListener {
    /**
     * Location updates are asked for every 1000 ms; the fastest accepted interval is half that,
     * 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * The same callback instance is passed to every requestLocationUpdates and
     * removeLocationUpdates call, so removal matches what was registered. Its weak reference lets
     * the engine hold it without keeping the activity alive.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    /**
     * Null until the first location fix arrives; the recentre button does nothing while it is
     * null.
     */
    private Point currentLocation = null;
    /**
     * Replaced by each showPoliline call and by fillMap; the old one is removed before a new one
     * is added.
     */
    private Polyline poliline = null;
    /**
     * Both markers are created only by fillMap, and the slider handlers then move them, so they
     * must not be touched before a successful load.
     */
    private Marker ini_marker = null;
    private Marker end_marker = null;
    SessionManager session;
    private String host;
    private Button fechaBtn;
    /**
     * The selected day in yyyy-MM-dd form; it is the value sent as the "fecha" request parameter.
     */
    private String fecha;
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    private MapView mapView;
    private TextView distance_txt;
    private MultiSlider seekBar;
    private PermissionsManager permissionsManager;
    private MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    /**
     * Null until the first successful response; each response with status OK replaces it with a
     * fresh list.
     */
    private ArrayList<Loc> rastreo;
    private Handler handler = new Handler();
    private User usuario = new User();


    /**
     * Once posted, polls every 500 ms until a location exists, then animates the camera to it once
     * and stops rescheduling.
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_history);
        unomas = (UNOMAS) getApplication();
        session = new SessionManager(getApplicationContext());
        // The stored auth token and map style are copied into usuario: the token is sent with the
        // history request and the style is read in onMapReady.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));
        // Base address; loadHistory appends the endpoint path to it.
        host = getString(R.string.api_url);

        mapView = findViewById(R.id.mapView);
        // MapView needs the activity's lifecycle forwarded, starting with onCreate before
        // getMapAsync; the remaining lifecycle methods below forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);

        // Recentres on the device only after both the map and a location fix exist.
        mov2Current.setOnClickListener(view -> {
            if (mapboxMap != null && currentLocation != null) {
                setCameraPosition(currentLocation);
            }
        });

        distance_txt = (TextView) findViewById(R.id.distance);

        fechaBtn = (Button) findViewById(R.id.fecha);

        // Defaults to today's date; the US locale keeps the digits in the yyyy-MM-dd form the
        // request sends.
        Date currDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        fecha = formatter.format(currDate);
        fechaBtn.setText(fecha);

        // The picker receives the current date and this activity's name through its arguments.
        fechaBtn.setOnClickListener(v -> {
            DialogFragment newFragment = new DatePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fecha", fecha);
            bundle.putString("activity", "TrackingHistoryActivity");
            newFragment.setArguments(bundle);
            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        seekBar = (MultiSlider) findViewById(R.id.seekBar);

        seekBar.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {

            // The start thumb's position as last seen by this listener; the end is read from the
            // end thumb itself.
            private int start = 0;

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Thumb 0 marks the start of the shown range; any other thumb marks its end.
                if (thumbIndex == 0) {
                    this.start = value;
                    showIniMarker(value);
                } else {
                    showEndMarker(value);
                }
                // Every thumb movement rebuilds the polyline and summary text from the two thumbs'
                // positions.
                showPoliline(this.start, multiSlider.getThumb(1).getValue());
            }
        });

    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        String style;
        // Profiles with a style other than LIGHT, SATELLITE or NORMAL fall through to the default
        // style.
        switch (usuario.getProfile().getStyle()) {
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
            case "SATELLITE":
                style = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "NORMAL":
                style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            default:
                style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
        }
        // The location component needs a loaded style, so the permission check and the first
        // history load wait for this callback.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // With permission already held, tracking starts and history loads at once;
                        // otherwise the request's answer returns through
                        // onRequestPermissionsResult to onPermissionResult.
                        if (PermissionsManager.areLocationPermissionsGranted(TrackingHistoryActivity.this)) {
                            initializeLocationEngine();
                            initializeLocationComponent(style);
                            loadHistory();
                        } else {
                            permissionsManager = new PermissionsManager(TrackingHistoryActivity.this);
                            permissionsManager.requestLocationPermissions(TrackingHistoryActivity.this);
                        }
                    }
                });
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        // Periodic updates are requested, and the last known location is asked for as well, so
        // currentLocation can be set before the first periodic update arrives.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }


    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(@NonNull Style style) {
        // Draws the device position on the map with a compass-style indicator, fed by the same
        // engine created above.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's home (up) button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setCameraPosition(Point location) {
        // Animates to the given point at zoom 17, closer than the zoom 15 used when a track is
        // first drawn.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17.0));
    }

    /**
     * Called by LastLocationCallback with each non-null fix.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the system's answer to the manager, which then calls onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // Denial shows a message and closes the screen, since the map set-up needs location
        // access.
        if (granted) {
            // After permission is granted later, the map is set up again, now on the granted path.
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
        // The engine only exists after a style has loaded with permission held, so the first
        // onStart skips this; later starts resume the updates that onStop removed.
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
        // Updates are removed on stop, and onStart requests them again.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Removes the same callback again on destroy, in case updates were requested since the
        // last stop.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * The field is set before loadHistory because the request reads fecha when it builds its
     * parameters, so the new date is the one sent.
     */
    public void setDate(String fecha) {
        this.fechaBtn.setText(fecha);
        this.fecha = fecha;
        loadHistory();
    }

    public void showProgress(String str) {
        // A new dialog is built for every call; the field keeps the latest, which the response or
        // error handler dismisses.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(str);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Redraws the whole fetched track: clears the map, sets the slider range to the point count,
     * drops a red marker on the first drawn point and a plain one on the last drawn point, and shows
     * total distance, elapsed hours and minutes, and top speed. Returns early until the map is
     * ready.
     */
    public void fillMap() {
        if (mapboxMap == null) {
            return;
        }
        // Removes every marker and polyline from any earlier drawing before the new track is
        // added.
        mapboxMap.clear();
        // The slider maximum is the list size, not the last index, so a thumb can reach
        // rastreo.size(); the marker methods ignore that index and showPoliline dates it as the
        // last entry.
        seekBar.setMax(rastreo.size());
        LatLng temp;
        int i = 0;
        double distance = 0.0;
        double maxSpeed = 0;
        List<LatLng> points = new ArrayList<>();
        // The first pass counts the points that will be drawn, so the loop below knows which index
        // gets the end marker. Example: entries A, B with zero coordinates, and C give drawable =
        // 2; A is i = 0 and gets the red marker, B is skipped, and C is i = 1 = drawable - 1 and
        // gets the end marker. With a single drawable point that point gets both markers.
        int drawable = 0;
        for (Loc p : rastreo) {
            if (p.getLat() != 0 && p.getLng() != 0) {
                drawable++;
            }
        }

        for (Loc pos : rastreo) {
            double lat = pos.getLat();
            double lng = pos.getLng();
            // Points with a zero latitude or longitude are left off the line and the markers, and
            // i is not advanced for them, so i counts drawn points and the last drawn one gets the
            // end marker.
            if (lat == 0 || lng == 0) {
                continue;
            }
            temp = new LatLng(lat, lng);
            if (i == 0) {
                Icon icon = IconFactory.getInstance(this).fromResource(R.drawable.marker_car_red);
                MarkerOptions marker = new MarkerOptions();
                marker.position(temp);
                marker.title(Utils.timeAgo(pos.getCreated()));
                marker.snippet(pos.getSpeed() + " km/h");
                marker.icon(icon);
                ini_marker = mapboxMap.addMarker(marker);
                // The camera jumps to the first drawn point at zoom 15.
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lat, lng), 15));
            }
            if (i == drawable - 1) {

                Icon icon = IconFactory.getInstance(this).fromResource(R.drawable.marker_car);
                MarkerOptions marker = new MarkerOptions();
                marker.position(temp);
                marker.title(Utils.timeAgo(pos.getCreated()));
                marker.snippet(pos.getSpeed() + " km/h");
                marker.icon(icon);
                end_marker = mapboxMap.addMarker(marker);
            }
            points.add(temp);
            if (i > 0) {
                // Distance pairs this point with the previous drawn point.
                distance += Utils.distance(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude(), lat, lng, "K");
            }
            // Speeds arrive as text and are parsed here; maxSpeed starts at 0, so the reported
            // maximum is never below 0.
            double speed = Double.parseDouble(pos.getSpeed());
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
            i++;

        }

        // The full track is drawn as a red line one pixel wide through the drawn points only.
        poliline = mapboxMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .color(Color.RED)
                .width(1));
        try {
            // The elapsed time runs from the first to the last entry of the whole list, including
            // entries skipped for zero coordinates; a parse failure is only logged and leaves the
            // summary text as it was.
            Date i_date = Utils.getDateObj(rastreo.get(0).getCreated());
            Date e_date = Utils.getDateObj(rastreo.get(rastreo.size() - 1).getCreated());
            // "%,.2f" uses the default locale with a grouping separator and two decimals, so
            // 1234.567 km shows as "1,234.57" in an English locale, followed by the hour and
            // minute differences and the top speed.
            String txt = String.format("%,.2f", distance) + " km " + getResources().getString(R.string.at) + " " +
                    Utils.getDiff(i_date, e_date, "hours") + "H " +
                    Utils.getDiff(i_date, e_date, "minutes") + " min" +
                    " | Max Speed: " + String.valueOf(maxSpeed) + " km/h";
            distance_txt.setText(txt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Covers entries from start (inclusive) to end (exclusive), skipping zero coordinates as
     * fillMap does. Example: start 2, end 5 draws entries 2, 3 and 4; with end <= start no points
     * are drawn and the distance stays 0.
     */
    private void showPoliline(int start, int end) {
        if (poliline != null) {
            mapboxMap.removePolyline(poliline);
        }
        LatLng temp;
        double distance = 0.0;
        double maxSpeed = 0;
        List<LatLng> points = new ArrayList<>();
        for (int j = start; j < end; j++) {
            double lat = rastreo.get(j).getLat();
            double lng = rastreo.get(j).getLng();
            if (lat == 0 || lng == 0) {
                continue;
            }
            temp = new LatLng(lat, lng);
            points.add(temp);
            // As in fillMap, distance is measured from the previous drawn point.
            if (points.size() > 1) {
                LatLng prev = points.get(points.size() - 2);
                distance += Utils.distance(prev.getLatitude(), prev.getLongitude(), lat, lng, "K");
            }
            double speed = Double.parseDouble(rastreo.get(j).getSpeed());

            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
        }

        try {
            // Only the date span uses this substitution, made after the loop: an end thumb at 0
            // dates the range up to the last entry while the line itself stays empty.
            if (end == 0) {
                end = rastreo.size();
            }
            // A start thumb can reach rastreo.size(), the slider maximum, so it is clamped to the
            // last index for the date lookup.
            Date i_date = Utils.getDateObj(rastreo.get(Math.min(start, rastreo.size() - 1)).getCreated());
            // The end thumb's value is exclusive, so end - 1 is the last entry in range; with end
            // equal to the list size this is the list's last entry.
            Date e_date = Utils.getDateObj(rastreo.get(end - 1).getCreated());
            String txt = String.format("%,.2f", distance) + " km " + getResources().getString(R.string.at) + " " +
                    Utils.getDiff(i_date, e_date, "hours") + "H " +
                    Utils.getDiff(i_date, e_date, "minutes") + " min" +
                    " | Max Speed: " + String.valueOf(maxSpeed) + " km/h";
            distance_txt.setText(txt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The new line is added after the text is set, using only the points gathered in range.
        poliline = mapboxMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .color(Color.RED)
                .width(1));
    }

    /**
     * Moves the existing start marker to the entry under the start thumb; the value rastreo.size()
     * that the slider allows is ignored here. Unlike the line, entries with zero coordinates are
     * not skipped. The snippet joins the entry's time, the "to" string and its speed, and
     * selecting the marker opens its info window.
     */
    public void showIniMarker(int index) {
        if (index < rastreo.size()) {
            Loc pos = rastreo.get(index);
            LatLng temp = new LatLng(pos.getLat(), pos.getLng());
            ini_marker.setPosition(temp);
            ini_marker.setTitle(Utils.timeAgo(pos.getCreated()));
            ini_marker.setSnippet(Utils.getTime(pos.getCreated()) + " " + getResources().getString(R.string.to) + " " + pos.getSpeed() + " km/h");
            mapboxMap.selectMarker(ini_marker);
        }
    }

    /**
     * Same as showIniMarker for the end thumb. fillMap makes end_marker on the last drawn point.
     */
    public void showEndMarker(int index) {
        // As with the start marker, an index equal to the list size leaves the end marker where it
        // is.
        if (index < rastreo.size()) {
            Loc pos2 = rastreo.get(index);
            LatLng end = new LatLng(pos2.getLat(), pos2.getLng());
            end_marker.setPosition(end);
            end_marker.setTitle(Utils.timeAgo(pos2.getCreated()));
            end_marker.setSnippet(Utils.getTime(pos2.getCreated()) + " " + getResources().getString(R.string.to) + " " + pos2.getSpeed() + " km/h");
            mapboxMap.selectMarker(end_marker);
        }
    }

    /**
     * Posts the current token, vehicle id and date to the history endpoint behind a non-cancelable
     * progress dialog, then draws or reports the result.
     */
    public void loadHistory() {
        showProgress(getResources().getString(R.string.wait));
        String endopoint = "tracking/history";
        String url = host + endopoint;

        Log.e("URL", url);
        RequestQueue postRequest = HelperUtil.getRequestQueue(this);

        // Building history request
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, response -> {
            // The dialog is dismissed first, on both the success and the failure branches.
            progressDialog.dismiss();
            try {
                // Every top-level value is copied as a string, so the "locations" array is kept as
                // JSON text and parsed again below.
                JSONObject json = new JSONObject(response);
                Iterator<String> iter = json.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, json.getString(key));
                }
                // A response without a "status" key is handled as a failure.
                if ("OK".equals(jsonMap.get("status"))) {
                    // A fresh list is built only for status OK; other replies leave the previous
                    // track and map untouched.
                    rastreo = new ArrayList<>();
                    JSONArray locs = new JSONArray(jsonMap.get("locations"));
                    for (int i = 0; i < locs.length(); i++) {
                        JSONObject location = locs.getJSONObject(i);
                        Iterator<String> loc_iter = location.keys();
                        Map<String, String> loc_map = new HashMap<>();
                        while (loc_iter.hasNext()) {
                            String loc_key = loc_iter.next();
                            loc_map.put(loc_key, location.getString(loc_key));
                        }
                        Loc loc = new Loc();
                        // Each location's lat, lng, speed and created_at are read from its string
                        // map; speed and time stay as text for later parsing.
                        loc.setLat(Double.parseDouble(loc_map.get("lat")));
                        loc.setLng(Double.parseDouble(loc_map.get("lng")));
                        loc.setSpeed(loc_map.get("speed"));
                        loc.setCreated(loc_map.get("created_at"));
                        rastreo.add(loc);
                    }
                    // An empty day hides the summary text and slider but does not clear the map,
                    // so an earlier drawing stays visible.
                    if (rastreo.size() > 0) {
                        distance_txt.setVisibility(View.VISIBLE);
                        seekBar.setVisibility(View.VISIBLE);
                        fillMap();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT)
                                .show();
                        distance_txt.setVisibility(View.GONE);
                        seekBar.setVisibility(View.GONE);
                    }

                } else {
                    // A non-OK reply shows the server's "error" text.
                    Toast.makeText(getApplicationContext(),
                            jsonMap.get("error"), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (JSONException e) {
                // Malformed JSON is reported with the same connection-error message as a network
                // failure.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            // Network and server errors dismiss the dialog and show the connection-error message.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

        }) {
            @Override
            protected Map<String, String> getParams() {
                // These form fields are read when Volley builds the request body, so they reflect
                // fecha and the current car at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("vehicle_id", unomas.currentCar.getId());
                params.put("fecha", fecha);
                return params;
            }

        };
        // Disabling retry policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        postRequest.add(strReq);


    }

    /**
     * Static so it holds no implicit reference to the activity; the activity is reached through a
     * weak reference and ignored once it is gone.
     */
    private static class LastLocationCallback implements
            LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<TrackingHistoryActivity> activityWeakReference;

        LastLocationCallback(TrackingHistoryActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingHistoryActivity activity = activityWeakReference.get();

            if (activity != null) {
                // A result without a last location is ignored, leaving currentLocation unchanged.
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first, then latitude.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Location failures are only logged; currentLocation keeps its previous value.
            Timber.e(exception);
        }
    }
}

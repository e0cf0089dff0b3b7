/*
 * Lets the user pick a location to send into a chat, either the device's current position or one
 * of the pins fetched from the server. The map loads asynchronously, and once its style is loaded
 * with location permission granted, the location engine and component start, the camera waits for
 * a first fix, and the pins are fetched by POST, drawn as markers and listed. The location
 * callback stores each fix in lastLocation, which runnableCam and sendCurrent poll every 500 ms
 * until it is non-null. Sending goes through the chat or topic chat activity held by the
 * application object, chosen by the "origen" extra, and the activity then finishes. The search bar
 * filters the list by rebuilding lstCp from lstBkp.
 */
package ec.unomas.app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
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
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Pin;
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
 * Implements OnMapReadyCallback so getMapAsync delivers the map to onMapReady, and
 * PermissionsListener so the permission request reports back through onPermissionResult.
 */
public class SendLocationActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    /**
     * Desired update interval of 1000 ms, while the engine may deliver as often as every 500 ms;
     * both are used by buildEngineRequest at start-up and again in onStart.
     */
    private final static long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private String host, s3;
    //Location
    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    /**
     * A single callback instance is passed to requestLocationUpdates, getLastLocation and
     * removeLocationUpdates, so removal in onStop and onDestroy matches the registration.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Null until the first fix arrives; runnableCam and sendCurrent treat null as "no fix yet" and
     * reschedule themselves.
     */
    private Point lastLocation = null;
    private MapView mapView;
    //SearchBar
    private EditText edtSeach;
    private boolean isSearchOpened = false;
    private MenuItem mSearchAction;
    //Lists
    private PinsListAdapter adapterNormal;
    /**
     * lstCp is the same list object the adapter shows, while lstBkp keeps every loaded pin; filter
     * empties and refills lstCp in place, so the adapter must keep holding lstCp itself.
     */
    private ArrayList<Pin> lstCp;
    private ArrayList<Pin> lstBkp;
    //Handlers
    private Handler handler = new Handler();
    /**
     * Null until onMapReady runs; the click handlers check it before posting anything that touches
     * the map.
     */
    private MapboxMap mapboxMap = null;
    private String origen = "";
    private View mProgressView;
    private int _zoom = 12;
    private RelativeLayout _current;
    private ImageView _locate;
    /**
     * Filled from the session in onCreate; its auth token goes with the pins request and its
     * profile style picks the map style.
     */
    private User usuario = new User();
    SessionManager session;
    private UNOMAS unomas;
    private ListView list_pins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);

        unomas = (UNOMAS) getApplication();

        // Session class instance
        session = new SessionManager(getApplicationContext());

        // The session map supplies the user id, token, style, language and country fields copied
        // into usuario and ctry below.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));
        usuario.getProfile().setLang(user.get("lang"));

        Country ctry = new Country();
        ctry.setId(user.get("country_id"));
        ctry.setName(user.get("country_name"));

        usuario.getProfile().setCountry(ctry);

        mProgressView = findViewById(R.id.loading_progress);
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        origen = getIntent().getStringExtra("origen");

        _current = findViewById(R.id.current);
        _locate = findViewById(R.id.locate);

        list_pins = findViewById(R.id.list_pins);

        mapView = findViewById(R.id.mapview);
        // MapView needs the saved state in onCreate before the map is requested; the other
        // lifecycle methods forward to it the same way.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Any pending sendCurrent is removed before posting, so repeated taps while waiting for a
        // fix keep one polling loop instead of several.
        _current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapboxMap != null) {
                    handler.removeCallbacks(sendCurrent);
                    handler.post(sendCurrent);
                }
            }
        });

        // runnableCam keeps polling until a fix exists, so a tap before the first fix still
        // centres the camera once one arrives.
        _locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapboxMap != null) {
                    _zoom = 16;
                    handler.post(runnableCam);
                }
            }
        });

    }

    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        // The parameter shadows the field, so the qualified name is needed to store the map for
        // the other methods.
        SendLocationActivity.this.mapboxMap = mapboxMap;

        String mapStyle = "";
        // "NORMAL" and "LIGHT" pick their own style URLs; any other value falls through to the
        // last one.
        if (usuario.getProfile().getStyle().equals("NORMAL")) {
            mapStyle = "mapbox://styles/scx7/cj0brxz5300322rnovlrgsk52";
        } else if (usuario.getProfile().getStyle().equals("LIGHT")) {
            mapStyle = "mapbox://styles/mapbox/light-v10";
        } else {
            mapStyle = "mapbox://styles/scx7/cioqisbd00000bpnk21xbdzuy";
        }

        mapboxMap.setStyle(new Style.Builder().fromUrl(mapStyle),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Location work waits for the style because the location component is
                        // activated with it. The engine is built first because the component is
                        // activated with that same engine, the camera is tried after 500 ms, and
                        // the pins are loaded.
                        if (PermissionsManager.areLocationPermissionsGranted(SendLocationActivity.this)) {
                            initializeLocationEngine();
                            initializeLocationComponent(style);
                            handler.postDelayed(runnableCam, 500);
                            loadPins();
                        } else {
                            // Without permission nothing else is set up here; the user's answer
                            // arrives in onPermissionResult.
                            permissionsManager = new PermissionsManager(SendLocationActivity.this);
                            permissionsManager.requestLocationPermissions(SendLocationActivity.this);
                        }
                    }
                });
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // getLastLocation may deliver a cached fix right away, before the first regular update.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(Style style) {
        // Activating with the activity's engine makes the on-map indicator follow the same fixes
        // that feed lastLocation; COMPASS mode also shows the heading.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @SuppressWarnings({"MissingPermission"})
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    //View Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    // Evento click en opciones de menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and the search item toggles the search bar in the
        // action bar.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_search) {
            handleMenuSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Obtengo el item de busqueda del menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu item is kept so handleMenuSearch can swap its icon between search and close.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    //Cuando el Usuario no suministro permisos
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    //Resultado de la solicitud de permisos
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // After a late grant the map is set up again, now on the granted path.
            onMapReady(mapboxMap);
        } else {
            // Without location permission the screen cannot work, so it shows a message and
            // closes.
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Mapview
     */
    @Override
    @SuppressWarnings({"MissingPermission"})
    public void onStart() {
        super.onStart();
        mapView.onStart();
        // locationEngine stays null until the permission path has run, so this only re-requests
        // updates that onStop removed.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        // Updates are stopped on stop and requested again on start.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // Pending camera and send-current polls are removed.
        handler.removeCallbacks(runnableCam);
        handler.removeCallbacks(sendCurrent);
    }

    /**
     * Polls every 500 ms until a fix exists, then animates once and stops. For example, if the
     * first fix lands 1.2 s after the post, the runs at 0, 0.5 and 1.0 s reschedule and the run at
     * 1.5 s moves the camera.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null) {
                setCameraPosition(lastLocation);
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * The message is a fixed resource string with the fix's latitude and longitude. If origen
     * matches neither chat screen or that screen is gone, nothing is sent, but the activity still
     * finishes.
     */
    private Runnable sendCurrent = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null) {
                String msg = getResources().getString(R.string.has_sent_current_location);
                if (origen.equals("ChatActivity") && unomas.chatActivity != null) {
                    unomas.chatActivity.sendLocation(msg, lastLocation.latitude(), lastLocation.longitude());
                } else if (origen.equals("TopicChatActivity") && unomas.topicChatActivity != null) {
                    unomas.topicChatActivity.sendLocation(msg, lastLocation.latitude(), lastLocation.longitude());
                }
                finish();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    //Seteo la posicion de la camara
    private void setCameraPosition(Point location) {
        // The zoom is a fixed 17 here, whatever _zoom holds.
        mapboxMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngZoom(
                new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude(),
                        location.longitude()), 17.0));
    }

    //Localizo la posicion
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * A weak reference keeps the engine, which holds this callback, from keeping a destroyed
         * activity alive; once the activity is collected, results are dropped.
         */
        private final WeakReference<SendLocationActivity> activityWeakReference;

        LastLocationCallback(SendLocationActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @SuppressWarnings({"MissingPermission"})
        @Override
        public void onSuccess(LocationEngineResult result) {
            SendLocationActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                // A result can carry no location; lastLocation then keeps its previous value.
                if (location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first, matching the GeoJSON order used in
                // Point.
                activity.updateCurrentLocation(
                        Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // A failure is only logged; lastLocation is left as it was, so the polling runnables
            // keep waiting.
            Timber.e(exception);
        }
    }

    //actualiza la localizacion.
    void updateCurrentLocation(Point location) {
        lastLocation = location;
    }

    /**
     * Crossfades between the pin list and the progress view. Visibility is set before the fade so
     * the incoming view is drawn while its alpha animates, and set again when the animation ends;
     * older platforms just swap visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_pins.setVisibility(show ? View.GONE : View.VISIBLE);
            list_pins.animate().setDuration(mShortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_pins.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mShortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_pins.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * POSTs to host + "pins" with the user's token and fills both the map markers and the list
     * from the reply.
     */
    public void loadPins() {
        showProgress(true);
        String url = host + "pins";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Every top-level value is read with getString, so nested arrays such
                            // as "pins" arrive as JSON text and are parsed again below.
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> temp = jsonObject.keys();
                            Map<String, Object> mapResp = new HashMap<String, Object>();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                String value = jsonObject.getString(key);
                                mapResp.put(key, value);
                            }
                            // A response with no "status" key is handled as a failure.
                            if ("OK".equals(mapResp.get("status"))) {
                                showProgress(false);

                                List<Pin> pins = new ArrayList<>();

                                // Each pin object is flattened to strings the same way, and its
                                // "location" array is parsed again from that text.
                                JSONArray pinsArray = new JSONArray((String) mapResp.get("pins"));
                                for (int i = 0; i < pinsArray.length(); i++) {
                                    JSONObject object = pinsArray.getJSONObject(i);

                                    Iterator<String> tpins = object.keys();
                                    Map<String, Object> tmapPins = new HashMap<String, Object>();
                                    while (tpins.hasNext()) {
                                        String key = tpins.next();
                                        String value = object.getString(key);
                                        tmapPins.put(key, value);
                                    }

                                    Pin pin = new Pin();
                                    pin.setId((String) tmapPins.get("_id"));
                                    pin.setUserId((String) tmapPins.get("user_id"));
                                    pin.setTitle((String) tmapPins.get("title"));
                                    pin.setDescription((String) tmapPins.get("description"));
                                    pin.setPicture((String) tmapPins.get("picture"));
                                    JSONArray loc = new JSONArray((String) tmapPins.get("location"));
                                    // GeoJSON-style arrays hold longitude first, so index 1 is
                                    // latitude and index 0 is longitude; swapping them moves every
                                    // pin. getDouble also reads a whole number such as 78.
                                    double lat = loc.getDouble(1);
                                    double lng = loc.getDouble(0);
                                    pin.setLat(lat);
                                    pin.setLng(lng);

                                    pins.add(pin);
                                }

                                // Markers and list rows come from the same Pin objects, which lets
                                // a row's locate button find its marker by title and description.
                                addMarkers(pins);
                                fillList(pins);

                            } else {
                                showProgress(false);
                                // The server's "error" text is shown as it is.
                                Toast.makeText(SendLocationActivity.this, (String) mapResp.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply hides the progress view and shows the same
                            // connection error as a network failure.
                            showProgress(false);
                            Log.e("JSONException", e.getMessage());
                            Toast.makeText(SendLocationActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Toast.makeText(SendLocationActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // A timeout of zero with zero retries and a zero backoff multiplier means a single
        // attempt; on failure the error listener shows a toast and hides the progress view.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    public void addMarkers(List<Pin> pins) {
        // One icon instance is shared by every marker.
        Icon icon = IconFactory.getInstance(SendLocationActivity.this).fromResource(R.drawable.pin);
        for (Pin pin : pins) {
            LatLng latLng = new LatLng(pin.getLat(), pin.getLng());
            MarkerOptions opt = new MarkerOptions().position(latLng)
                    .icon(icon)
                    .title(pin.getTitle())
                    .snippet(pin.getDescription());
            // Markers are added to whatever is already on the map; nothing is cleared first.
            mapboxMap.addMarker(opt);
        }
    }

    public void fillList(List<Pin> lstData) {
        // Both lists hold the same Pin references, so clearing lstCp while filtering never loses
        // pins from lstBkp.
        lstCp = new ArrayList<Pin>();
        lstBkp = new ArrayList<Pin>();
        for (Pin item : lstData) {
            lstCp.add(item);
            lstBkp.add(item);
        }
        // The adapter wraps lstCp directly, which is why filter can change the rows by editing
        // that list.
        adapterNormal = new PinsListAdapter(this, lstCp);
        this.list_pins.setAdapter(adapterNormal);
    }

    protected void handleMenuSearch() {
        ActionBar action = getSupportActionBar();
        // Closing hides the custom bar and keyboard, restores the search icon and calls filter("")
        // to bring back every pin.
        if (isSearchOpened) {
            action.setDisplayShowCustomEnabled(false);
            action.setDisplayShowTitleEnabled(true);
            hideKeyboard(this);
            mSearchAction.setIcon(getResources().getDrawable(R.drawable.baseline_search_white_48));
            isSearchOpened = false;
            filter("");
        } else {
            // Opening sets a fresh search bar layout as the custom view, so each opening attaches
            // its watcher to a new EditText.
            action.setDisplayShowCustomEnabled(true);
            action.setCustomView(R.layout.search_bar);
            action.setDisplayShowHomeEnabled(false);
            View customSearchBar = action.getCustomView();

            edtSeach = customSearchBar.findViewById(R.id.edtSearch);
            edtSeach.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every change in the text filters the list again.
                    filter(String.valueOf(charSequence));
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            edtSeach.requestFocus();
            // The field is focused first so the soft keyboard has a view to type into.
            InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);
            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_close_white_48));
            isSearchOpened = true;
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // When nothing has focus, a new View is created so getWindowToken has a receiver.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            // Redraws the ListView from the current contents of lstCp.
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Rebuilds lstCp from lstBkp on each keystroke, matching the lower-cased query against title
     * or description; an empty query restores every pin. Calling this before the pins load does
     * nothing because both lists are still null, and a pin with a null title or description throws.
     */
    public void filter(final String q) {
        if (lstCp == null || lstBkp == null) {
            return;
        }
        // Lower-casing uses the default locale. For example, the query "Par" becomes "par" and
        // matches a pin titled "Parque Central", or one whose description contains it.
        String charText = q.toLowerCase();
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            // The adapter is told to refresh at once.
            runnable.run();
        } else {
            for (int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getTitle().toLowerCase().contains(charText) || lstBkp.get(i).getDescription().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Reads listData on every call, and listData is lstCp, so filtering changes the rows without a
     * new adapter.
     */
    private class PinsListAdapter extends BaseAdapter {

        private List<Pin> listData;
        private LayoutInflater layoutInflater;

        private PinsListAdapter(Context aContext, List<Pin> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so a pin's id changes after filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PinsListAdapter.ViewHolder holder;
            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_send_pin, null);
                holder = new PinsListAdapter.ViewHolder();
                holder.pin = listData.get(position);
                holder.locate = (ImageView) convertView.findViewById(R.id.locate);
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.description_txt);
                convertView.setTag(holder);
            } else {
                holder = (PinsListAdapter.ViewHolder) convertView.getTag();
            }

            // Reassigned on every bind because a recycled row may have shown a different pin
            // before.
            holder.pin = listData.get(position);
            holder.titleView.setText(listData.get(position).getTitle());
            holder.descriptionView.setText(listData.get(position).getDescription());
            // The pin is stored as the button's tag so the click reads the pin bound at click
            // time, not one captured when the view was created.
            holder.locate.setTag(listData.get(position));
            holder.locate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Pin p = (Pin) view.getTag();
                    // Markers carry no pin id, so they are matched by title and snippet; each
                    // marker that matches is selected, including duplicates with the same text.
                    for (Marker marker : mapboxMap.getMarkers()) {
                        if (marker.getTitle().equals(p.getTitle()) && marker.getSnippet().equals(p.getDescription())) {
                            mapboxMap.selectMarker(marker);
                        }
                    }

                    // Moves the camera to the pin at zoom 16, whether or not a marker matched.
                    LatLng position = new LatLng(p.getLat(), p.getLng());
                    mapboxMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory
                            .newLatLngZoom(position, 16));
                }
            });

            // A row tap takes the pin from the holder in the tag and sends its title as the
            // message with its coordinates, then closes; with no matching chat screen it just
            // closes.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PinsListAdapter.ViewHolder holder1 = (PinsListAdapter.ViewHolder) v.getTag();

                    if (origen.equals("ChatActivity") && unomas.chatActivity != null) {
                        unomas.chatActivity.sendLocation(holder1.pin.getTitle(), holder1.pin.getLat(), holder1.pin.getLng());
                    } else if (origen.equals("TopicChatActivity") && unomas.topicChatActivity != null) {
                        unomas.topicChatActivity.sendLocation(holder1.pin.getTitle(), holder1.pin.getLat(), holder1.pin.getLng());
                    }
                    finish();
                }
            });
            return convertView;
        }

        /**
         * Caches the row's views and its current pin, so binds and clicks avoid repeated
         * findViewById lookups.
         */
        class ViewHolder {
            Pin pin;
            ImageView locate;
            TextView titleView;
            TextView descriptionView;
        }

    }

}

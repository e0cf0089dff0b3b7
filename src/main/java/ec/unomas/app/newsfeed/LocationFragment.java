/*
 * Lets the user pick a place for a post. It fetches pins from the API with the session token and
 * lists them behind a search box, with a current-location entry first. A tap hides the list and
 * centers a Mapbox map on the chosen place. The map loads as soon as the view exists. Once its
 * style is ready and location permissions are granted, initMap starts a location engine whose
 * callback stores the latest device fix in currentLocation. A tap stores the pin in currentPin and
 * posts runnableCam, which writes the chosen coordinates into point for getLat and getLng. Map,
 * list and timer work all goes through one Handler, whose pending tasks are dropped in
 * onDestroyView.
 */
package ec.unomas.app.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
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
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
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

public class LocationFragment extends Fragment implements OnMapReadyCallback, PermissionsListener {
    private Activity activity;
    private UNOMAS unomas;

    /**
     * Replaced on each run of initializeLocationEngine and released in onDestroyView; it stays
     * null until location permissions are found granted.
     */
    private LocationEngine locationEngine;

    /**
     * map_wrapper starts hidden and pins_wrapper shown; a list tap swaps them, and nothing here
     * swaps them back.
     */
    private LinearLayout map_wrapper, pins_wrapper;
    private EditText _message_txt;
    /**
     * Read from string resources in onCreateView: host prefixes the pins endpoint and s3Url
     * prefixes pin image paths.
     */
    private String s3Url, host;

    /**
     * The engine is asked for a fix about every second and accepts fixes as often as every 500 ms,
     * half of that interval.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Request code passed to requestPermissions when starting the location engine throws.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION_RESULT = 25;
    /**
     * One instance is both registered and unregistered, so removeLocationUpdates matches the
     * callback that was added.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Set only by the location engine callback. runnableCam keeps polling until it is non-null
     * when the current-location entry is chosen.
     */
    private Point currentLocation = null;
    /**
     * Stays null until the user picks an entry and runnableCam runs; until then getLat and getLng
     * give 0, which PostNewsfeedActivity takes as "no location chosen".
     */
    private LatLng point = null;

    private LocationComponent locationComponent = null;
    private PermissionsManager permissionsManager;

    private MapboxMap mapboxMap = null;
    private MapView mapView;

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that creates the
     * fragment; initMap and runnableCam both run through it.
     */
    private Handler handler = new Handler();

    private ListView list_pins;
    /**
     * lstBkp keeps every loaded pin. lstCp is the list the adapter shows, and filter rewrites it
     * in place, so the two must stay separate objects.
     */
    private ArrayList<Pin> lstCp = new ArrayList(), lstBkp = new ArrayList();
    private PinsListAdapter adapterNormal;

    private User usuario = new User();
    /**
     * Set by a list tap just before runnableCam is posted; runnableCam dereferences it, so it must
     * not run before a tap.
     */
    private Pin currentPin;

    /**
     * Trimmed, so a message of only spaces comes back empty.
     */
    public String getMensaje() {
        return _message_txt.getText().toString().trim();
    }

    public double getLat() {
        return point == null ? 0 : point.getLatitude();
    }

    public double getLng() {
        return point == null ? 0 : point.getLongitude();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location, container, false);

        this.activity = getActivity();
        this.unomas = (UNOMAS) this.activity.getApplication();
        // Publishes this instance on the application object, so code holding the application can
        // reach getMensaje, getLat and getLng.
        this.unomas.locationFragment = this;

        // Only the auth token and the map style are copied from the stored session; the token goes
        // with loadPins and the style picks the map style in onMapReady.
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Llamada al SessionManager para obtener el token
        usuario.setAuthToken(user.get("auth_token"));

        // Llamada al usuario para obtener el que esta en session
        usuario.getProfile().setStyle(user.get("style"));

        map_wrapper     = (LinearLayout) rootView.findViewById(R.id.map_wrapper);
        pins_wrapper    = (LinearLayout) rootView.findViewById(R.id.pins_wrapper);

        s3Url           = getString(R.string.s3);
        host            = getString(R.string.api_url);

        mapView = rootView.findViewById(R.id.mapview);
        // MapView has to get onCreate with the saved state before getMapAsync; onMapReady is
        // called back once the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // The map stays hidden until a pin is tapped.
        map_wrapper.setVisibility(View.GONE);

        _message_txt    = (EditText) rootView.findViewById(R.id.message_txt);
        _message_txt.requestFocus();

        list_pins = (ListView) rootView.findViewById(R.id.list_pins);

        /**
         * Objetos necesarios para filtrar el contenido.
         */
        EditText inputSearch = (EditText) rootView.findViewById(R.id.search);

        /**
         * Filtrado de lista.
         */
        inputSearch.addTextChangedListener(new TextWatcher() {

            // Each change re-filters with the whole current text, not only the inserted
            // characters.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                filter(String.valueOf(cs));
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Rellenado de lista
        loadPins();
        return rootView;
    }

    /**
     * POSTs the token to host + "pins". On an OK status it builds the list for fillList: a
     * current-location pin with id "0", an empty picture and 0,0 coordinates comes first, then one
     * Pin per entry of pins. Any other status toasts the response's error field. A JSON error or a
     * network failure toasts the connection-error string.
     */
    public void loadPins() {
        String url = host + "pins";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // The response can arrive after the fragment is detached; returning early avoids
            // getResources and Toast without an activity.
            if (getActivity() == null) return;
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Every top-level value is flattened to a string, so nested values such as pins
                // come back as JSON text and are parsed again below.
                Iterator<String> iter = jsonObject.keys();
                Map<String, String> respuesta = new HashMap<String, String>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    respuesta.put(key, jsonObject.getString(key));
                }

                // A response without a status key is handled as a failure.
                if ("OK".equals(respuesta.get("status"))) {
                    // Datos del Usuario
                    ArrayList<Pin> lst = new ArrayList();

                    Pin pin = new Pin();
                    pin.setId("0");
                    pin.setUserId(usuario.getId());
                    pin.setTitle(getResources().getString(R.string.current_location));
                    pin.setDescription(getResources().getString(R.string.send_my_current_location));
                    pin.setPicture("");
                    pin.setLat(0);
                    pin.setLng(0);

                    lst.add(pin);

                    JSONArray pins = new JSONArray(respuesta.get("pins"));
                    for (int j = 0; j < pins.length(); j++) {
                        // Datos de los pins
                        Map<String, String> respuestaPin = new HashMap<String, String>();

                        jsonObject = pins.getJSONObject(j);
                        iter = jsonObject.keys();

                        // Each pin object is flattened the same way, so location arrives as the
                        // text of its coordinate array.
                        while (iter.hasNext()) {
                            String key = iter.next();
                            respuestaPin.put(key, jsonObject.getString(key));
                        }

                        pin = new Pin();

                        pin.setId(respuestaPin.get("_id"));
                        pin.setUserId(respuestaPin.get("user_id"));
                        pin.setTitle(respuestaPin.get("title"));
                        pin.setDescription(respuestaPin.get("description"));
                        pin.setPicture(respuestaPin.get("picture"));

                        // The array holds longitude at index 0 and latitude at index 1. getDouble
                        // also reads an integral value such as 0.
                        JSONArray location = new JSONArray(respuestaPin.get("location"));
                        // For a location of [-78.5, -0.2] this gives lat -0.2 and lng -78.5.
                        double lat = location.getDouble(1);
                        double lng = location.getDouble(0);

                        pin.setLat(lat);
                        pin.setLng(lng);

                        lst.add(pin);
                    }

                    // Llenar la lista con los datos
                    fillList(lst);

                } else {
                    Toast.makeText(getActivity(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the token travels as a
                // form field.
                parametros.put("token", usuario.getAuthToken());

                return parametros;
            }
        };

        // Zero retries: the request is sent once, and a failure goes straight to the error
        // listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(sr);
    }

    /**
     * Copies lst into fresh display and backup lists and binds a new adapter to the display list.
     * The search filter is not reapplied, so text typed before the load is ignored until the
     * search text changes again.
     */
    public void fillList(List<Pin> lst) {
        lstCp = new ArrayList();
        lstBkp = new ArrayList();

        for (Pin pin : lst) {
            lstCp.add(pin);
            lstBkp.add(pin);
        }

        try {
            adapterNormal   = new PinsListAdapter(getActivity(), lstCp);
            list_pins.setAdapter(adapterNormal);
        } catch (Exception e) {
        }
    }

    // listener que captura el keyup del edittext del search
    public void filter(String charText) {
        // Matching ignores case and checks title or description. For example, "PAR" becomes "par"
        // and keeps pins titled "Central Park" or described as "Parking". The current-location
        // entry is filtered like any other pin.
        charText = charText.toLowerCase();
        // lstCp is the adapter's own list, so clearing and refilling it in place is what the
        // adapter shows. Before the first load both lists are empty and adapterNormal is null.
        lstCp.clear();
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
            // The adapter is refreshed right away, on every keystroke the text watcher reports.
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
     * Called directly rather than posted, so it runs on the caller's thread; it does nothing until
     * fillList has created an adapter.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        // Default style, used when the profile style is none of LIGHT, NORMAL or SATELLITE.
        String style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";

        switch (usuario.getProfile().getStyle()) {
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
            case "NORMAL":
                style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                style = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
        }

        // Location setup waits for this style callback because the location component needs a
        // loaded style.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style), style1 -> {
            if (PermissionsManager.areLocationPermissionsGranted(this.activity)) {
                // With permissions already granted, initMap runs 100 ms later.
                handler.postDelayed(initMap, 100);
            } else {
                // Without permissions they are asked for here, and initMap is retried after 3 s.
                if (permissionsManager == null) {
                    permissionsManager = new PermissionsManager(this);
                }
                permissionsManager.requestLocationPermissions(this.activity);
                handler.postDelayed(initMap, 3000);
            }
        });

    }

    /**
     * Starts location tracking once permissions are granted, or else asks again with a new
     * PermissionsManager. It can run more than once, from onMapReady and from onPermissionResult,
     * so initializeLocationEngine first drops the previous engine's updates.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                // getStyle hands over the style only once it is loaded, which
                // enableLocationComponent needs.
                mapboxMap.getStyle(style -> {
                    initializeLocationEngine();
                    enableLocationComponent(style);
                });
            } else {
                permissionsManager = new PermissionsManager(LocationFragment.this);
                permissionsManager.requestLocationPermissions(activity);
            }
        }
    };

    /**
     * Waits for the map, and for a device fix when the current-location entry is chosen, retrying
     * every 500 ms. Then it centers on the chosen pin, or on the device for the current-location
     * entry, at zoom 17, and drops a marker there. Each tap adds another marker; earlier ones are never removed.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            // The current-location entry is recognised by title alone. Any pin whose title equals
            // the current_location string is treated as that entry and waits for a device fix.
            boolean pinChosen = !currentPin.getTitle().equals(getResources().getString(R.string.current_location));
            if (currentLocation != null || pinChosen) {
                if (mapboxMap != null) {
                    // point is replaced only here, so getLat and getLng report the last tapped pin
                    // once this has run.
                    point = new LatLng();

                    if (pinChosen) {
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(currentPin.getLat(), currentPin.getLng()), 17));
                        point.setLatitude(currentPin.getLat());
                        point.setLongitude(currentPin.getLng());
                    } else {
                        setCameraPosition(currentLocation);
                        point.setLatitude(currentLocation.latitude());
                        point.setLongitude(currentLocation.longitude());
                    }

                    // The marker uses the pin drawable and the tapped pin's title.
                    IconFactory iconFactory = IconFactory.getInstance(activity);
                    Icon icon = iconFactory.fromResource(R.drawable.pin);

                    MarkerOptions markerOptions = new MarkerOptions()
                            .setTitle(currentPin.getTitle())
                            .position(point)
                            .icon(icon);

                    mapboxMap.addMarker(markerOptions);
                } else {
                    handler.postDelayed(runnableCam, 500);
                }
            } else {
                handler.postDelayed(runnableCam, 500);
            }
        }
    };

    /**
     * Animates to the given point at zoom 17 and does nothing while the map is not ready.
     */
    private void setCameraPosition(Point location) {
        if (mapboxMap != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude(),
                            location.longitude()), 17));
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        try {
            if (locationEngine != null) {
                locationEngine.removeLocationUpdates(callback);
            }
            locationEngine =
            LocationEngineProvider.getBestLocationEngine(activity.getApplicationContext());

            LocationEngineRequest request = buildEngineRequest();
            locationEngine.requestLocationUpdates(request, callback, null);
            // getLastLocation can deliver a fix at once, before the first periodic update.
            locationEngine.getLastLocation(callback);
        } catch (Exception e) {
            // If starting the engine throws, it falls back to asking for fine location with
            // request code 25.
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION_RESULT);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending runnables are dropped so they cannot touch the map or views after the view is
        // gone.
        handler.removeCallbacks(initMap);
        handler.removeCallbacks(runnableCam);
        if (locationEngine != null) {
            // Stops updates so the engine no longer calls back into this fragment; nulling it lets
            // a new view start a fresh engine.
            locationEngine.removeLocationUpdates(callback);
            locationEngine = null;
        }
        super.onDestroyView();
    }

    private LocationEngineRequest buildEngineRequest() {
        // High accuracy at a 1000 ms interval, with fixes accepted down to 500 ms apart.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    /**
     * Set up the LocationComponent and enable the camera tracking mode.
     */
    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(Style loadedMapStyle) {
       try {
            // Activation draws the device position on the map. TRACKING keeps the camera following
            // it, and COMPASS shows the heading.
            locationComponent = mapboxMap.getLocationComponent();
            locationComponent.activateLocationComponent(activity, loadedMapStyle);
            locationComponent.setCameraMode(CameraMode.TRACKING);
            locationComponent.setRenderMode(RenderMode.COMPASS);
        } catch (Exception e) {
        }
    }

    /**
     * No explanation is shown before the permission prompt.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // After a grant, initMap runs 400 ms later. A refusal leaves the map without location and
        // shows the gps_permissions_required message.
        if (granted) {
            handler.postDelayed(initMap, 400);
        } else {
            Toast.makeText(activity, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from LastLocationCallback on each fix, and the latest fix replaces the previous one.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
    }

    /**
     * Static, and holds the fragment only weakly, so the engine's reference to this callback does
     * not keep a destroyed fragment alive. Results that arrive for a collected fragment are
     * dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<LocationFragment> activityWeakReference;

        LastLocationCallback(LocationFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            LocationFragment activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                // A result with no location leaves currentLocation unchanged.
                if (location == null) {
                    return;
                }

                // Point takes longitude first, unlike the order of the Location getters.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Failures are logged and shown as the activate_gps message. currentLocation keeps its
            // old value, so a waiting runnableCam keeps polling.
            Timber.e(exception);
            LocationFragment activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            Toast.makeText(activity.getContext(), activity.getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner class, so its click handler can reach the wrappers, currentPin and handler. It shows
     * the list it was built with, which fillList passes as lstCp, so filter's in-place edits
     * appear after notifyDataSetChanged.
     */
    private class PinsListAdapter extends BaseAdapter {
        private List<Pin> listData;
        private LayoutInflater layoutInflater;

        private PinsListAdapter(Context context, List<Pin> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            // Row ids are positions, so they change as filtering removes rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a recycled
            // view reuses its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_pins, null);
                holder = new ViewHolder();

                holder.pin = listData.get(position);
                holder.imageView        = (RoundedImageView) convertView.findViewById(R.id.avatar);
                holder.titleView        = (TextView) convertView.findViewById(R.id.name);
                holder.descriptionView  = (TextView) convertView.findViewById(R.id.description_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reassigned on every bind because a recycled row may have shown another pin; the
            // click handler reads the pin from this holder.
            holder.pin = listData.get(position);

            holder.titleView.setText(listData.get(position).getTitle());
            holder.descriptionView.setText(listData.get(position).getDescription());

            // The current-location pin has an empty picture, and a JSON null comes through
            // getString as the text "null"; both get the default image.
            if (holder.pin.getPicture().equals("") || holder.pin.getPicture().equals("null")) {
                Picasso.get()
                        .load(R.drawable.ic_image_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            } else {
                // RGB_565 uses 2 bytes per pixel instead of 4. fit waits for the view's size, and
                // centerCrop fills it.
                Picasso.get()
                        .load(s3Url + "/images/" + holder.pin.getPicture())
                        .placeholder(R.drawable.ic_timelapse_black_48dp)
                        .error(R.drawable.ic_image_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            }

            // The listener is set on every bind but reads the pin from the view's tag, so it
            // follows the holder's current pin.
            convertView.setOnClickListener(v -> {
               ViewHolder holder1 = (ViewHolder) v.getTag();

               pins_wrapper.setVisibility(View.GONE);
               map_wrapper.setVisibility(View.VISIBLE);

               currentPin = holder1.pin;

               // runnableCam runs 300 ms later and then retries every 500 ms until it can place
               // the marker.
               handler.postDelayed(runnableCam, 300);
            });

            return convertView;
        }

        /**
         * Caches the row's views and the pin the row currently shows.
         */
        class ViewHolder {
            TextView titleView, descriptionView;
            ImageView imageView;
            Pin pin;
        }
    }
}

/*
 * Lets the user pick a delivery dealer on a Mapbox map centred on a business whose name, logo,
 * description and coordinates arrive as intent extras. Once the map style has loaded and location
 * permission is held, the business marker is drawn. Nearby dealers are then fetched by a POST to
 * the API, turned into Repartidor objects in the shared repartidores list and drawn as markers,
 * and each dealer is asked over the app's socket for a fresh position. A "tracking_location"
 * socket reply moves the matching marker. Tapping a dealer marker opens an info window whose
 * button hands that Repartidor to the screen named by the "parent" extra, then closes this one.
 */
package ec.unomas.app.delivery;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Repartidor;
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

/**
 * Acts as its own map-ready and permission listener, so both the style loading in onMapReady and
 * the permission answers in onPermissionResult land on this instance.
 */
public class DeliverySelectionActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    SessionManager session;
    /**
     * Compared against "ShoppingCartActivity" in assignDelivery; any other value sends the chosen
     * dealer to the item popup instead.
     */
    private String parentClass="";
    private String biz_logo="";
    private String biz_name="";
    private String biz_description="";
    /**
     * Business coordinates from the intent, 0 when the extra is missing; they place the business
     * marker and are sent as the centre of the dealer search.
     */
    private double lat=0;
    private double lng=0;

    /**
     * One shared instance is passed to requestLocationUpdates, to getLastLocation and to
     * removeLocationUpdates, and removal only matches the same callback object.
     */
    private final DeliverySelectionActivity.LastLocationCallback callback = new DeliverySelectionActivity.LastLocationCallback(this);

    private MapView mapView;

    private LocationEngine locationEngine;
    private MapboxMap mapboxMap;
    /**
     * Location updates are requested every 1000 ms, and the engine may deliver them as often as
     * every 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Stays null until the first fix arrives through LastLocationCallback, which is why the
     * recentre button checks it.
     */
    private Point currentLocation = null;
    private ProgressDialog progressDialog;

    private Socket mSocket;
    private UNOMAS unomas;
    private PermissionsManager permissionsManager;
    private String host;
    private String s3;
    private FloatingActionButton renewlocations;
    private User usuario = new User();
    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main looper; it drives both the refresh-button delay and the socket listener.
     */
    private Handler handler = new Handler();
    /**
     * Filled by loadDealers and read by the info window, requestCurrentLocation and the socket
     * listener; a marker finds its dealer here through the id in its title.
     */
    private List<Repartidor> repartidores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_selection);
        unomas = (UNOMAS) getApplication();
        // session
        session = new SessionManager(getApplicationContext());
        // Rebuilds the signed-in user from the session map; the profile style later picks the map
        // style, and the id and name go out with each location request.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setStyle(user.get("style"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        mSocket = unomas.getSocket();
        // "on" keeps the listener for every "tracking_location" message until onDestroy removes it.
        mSocket.on("tracking_location", onTrackingLocation);
        this.parentClass = getIntent().getStringExtra("parent");
        this.biz_name = getIntent().getStringExtra("biz_name");
        this.biz_logo = getIntent().getStringExtra("biz_logo");
        this.biz_description = getIntent().getStringExtra("biz_description");
        this.lat = getIntent().getDoubleExtra("lat", 0);
        this.lng = getIntent().getDoubleExtra("lng", 0);
        mapView = findViewById(R.id.mapView);
        // MapView needs every lifecycle event forwarded, which the lifecycle overrides at the end
        // of the class do one by one.
        mapView.onCreate(savedInstanceState);
        // onMapReady runs later, once the map is usable; all marker and dealer work starts from
        // there.
        mapView.getMapAsync(this);
        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        mov2Current.setOnClickListener((view) -> {
            // Recentres only when both the map and a device fix exist; before the first fix the
            // button does nothing.
            if (mapboxMap != null && currentLocation != null) {
                setCameraPosition(currentLocation);
            }
        });
        renewlocations = findViewById(R.id.refresh);
        renewlocations.setOnClickListener(view -> {
            // Hiding the button for 10000 ms means it can send at most one batch of location
            // requests per ten seconds.
            renewlocations.hide();
            handler.postDelayed(() -> renewlocations.show(), 10000);
            requestCurrentLocation();
        });
        repartidores = new ArrayList<>();
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        String maps_style = "";
        // Chooses the map style from the user's profile setting; any value other than the three
        // listed falls through to the default style.
        switch (this.usuario.getProfile().getStyle()) {
            case "NORMAL":
                maps_style = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                maps_style = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                maps_style = "mapbox://styles/mapbox/light-v10";
                break;
            default:
                maps_style = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
                break;
        }
        // The lambda runs only after the style has finished loading, which the location component
        // needs before it can be activated on it.
        mapboxMap.setStyle(new Style.Builder().fromUrl(maps_style),
            style -> {
                // Order matters here: the engine must exist before the component is activated with
                // it, and the info window adapter is set before any marker can be tapped.
                if (PermissionsManager.areLocationPermissionsGranted(this)) {
                    initializeLocationEngine();
                    initializeLocationComponent(style);
                    this.mapboxMap.setInfoWindowAdapter(new DeliverySelectionActivity.CustomInfoWindow(getApplicationContext()));
                    showBizMarker();
                    loadDealers();
                } else {
                    // The manager is created only on this path; onRequestPermissionsResult relies
                    // on it being set before the system answers.
                    permissionsManager = new PermissionsManager(this);
                    permissionsManager.requestLocationPermissions(this);
                }
            }
        );
    }

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // Picks the best engine available on the device, then starts periodic updates and also
        // asks for the last known fix, so currentLocation can be set without waiting for the first
        // periodic update.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        // High-accuracy priority with the 1000 ms interval and the 500 ms fastest interval
        // declared above.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
    * Initialize the Maps SDK's LocationComponent
    */
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // Activating with this activity's engine makes the on-map puck and currentLocation come
        // from the same location source.
        locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
        // Enable
        locationComponent.setLocationComponentEnabled(true);
        // Sets the mode
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          // Respond to the action bar's Up/Home button
          case android.R.id.home:
            finish();
            return true;
          default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void showBizMarker() {
        Icon icon = IconFactory.getInstance(this).fromResource(R.drawable.marker_prod);
        MarkerOptions marker = new MarkerOptions();
        marker.position(new LatLng(this.lat, this.lng));
        marker.title(this.biz_name);
        // The snippet "biz" is how CustomInfoWindow tells the business marker from dealer markers.
        marker.setSnippet("biz");
        marker.icon(icon); 
        mapboxMap.addMarker(marker);
        // Zoom 17 is the same street-level zoom used by setCameraPosition.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.lat, this.lng), 17));
    }

    private void loadDealers() {
        // The host string is joined straight to the path with no separator, so it has to end with
        // a slash.
        String url_string = String.format("%srepartidores/cercanos", host);
        Log.e("URL", url_string);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url_string, response -> {
            try {
                // Flattens the reply into a string map; getString turns nested arrays and objects
                // into their JSON text, which is why they are parsed again below.
                JSONObject jObj = new JSONObject(response);
                final Iterator<?> keys = jObj.keys();
                final Map<String, String> output = new HashMap<>();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    output.put(key, jObj.getString(key));
                }
                String status = output.get("status");
                // Only "OK" builds markers; any other status shows the server's "error" text as a
                // toast.
                if ("OK".equals(status)) {
                    JSONArray jsonDealers = new JSONArray(output.get("repartidores"));
                    for (int i = 0; i < jsonDealers.length(); i++) {
                        JSONObject jObjectDealer = jsonDealers.getJSONObject(i);
                        final Iterator<?> keys_dealer = jObjectDealer.keys();
                        final Map<String, String> output_dealer = new HashMap<>();
                        while (keys_dealer.hasNext()) {
                            final String key_dealer = (String) keys_dealer.next();
                            output_dealer.put(key_dealer, jObjectDealer.getString(key_dealer));
                        }
                        Repartidor repartidor = new Repartidor();
                        repartidor.setId(output_dealer.get("id"));
                        repartidor.setPhoto(output_dealer.get("photo"));
                        repartidor.setCode(output_dealer.get("code"));
                        repartidor.setPlaca(output_dealer.get("placa"));
                        // The location array is in longitude, latitude order: [-78.5, -0.2] gives
                        // lat -0.2 and lng -78.5.
                        JSONArray geopoint = new JSONArray(output_dealer.get("location"));
                        repartidor.setLat(geopoint.getDouble(1));
                        repartidor.setLng(geopoint.getDouble(0));
                        repartidor.setUpdated(output_dealer.get("updated"));
                        // user
                        JSONObject jObjUser = new JSONObject(output_dealer.get("user"));
                        final Iterator<?> keys_user = jObjUser.keys();
                        final Map<String, String> output_user = new HashMap<>();
                        while (keys_user.hasNext()) {
                            final String key_user = (String) keys_user.next();
                            output_user.put(key_user, jObjUser.getString(key_user));
                        }
                        User user = new User();
                        user.setId(output_user.get("id"));
                        user.setFirstName(output_user.get("first_name"));
                        user.setLastName(output_user.get("last_name"));
                        Profile profile = new Profile();
                        profile.setAvatar(output_user.get("avatar"));
                        profile.setGender(output_user.get("gender"));
                        profile.setPhone(output_user.get("phone"));
                        user.setProfile(profile);
                        repartidor.setUser(user);
                        // biz
                        JSONObject jObjBiz = new JSONObject(output_dealer.get("biz"));
                        final Iterator<?> keys_biz = jObjBiz.keys();
                        final Map<String, String> output_biz = new HashMap<>();
                        while (keys_biz.hasNext()) {
                            final String key_biz = (String) keys_biz.next();
                            output_biz.put(key_biz, jObjBiz.getString(key_biz));
                        }
                        Business biz = new Business();
                        biz.setId(output_biz.get("id"));
                        biz.setName(output_biz.get("name"));
                        biz.setCostoLocal(Double.parseDouble(output_biz.get("costo_local")));
                        biz.setCostoInterprovincial(Double.parseDouble(output_biz.get("costo_interprovincial")));
                        repartidor.setBusiness(biz);
                        // Dealers are added one at a time, so a JSONException part way through
                        // leaves the earlier ones in the list but skips placeDealers.
                        repartidores.add(repartidor);
                    }
                    // Markers are drawn only after the whole array has been read.
                    placeDealers();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            output.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Parse failures and network failures (the error listener below) show the same
                // connection-error toast.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields: the token, the business coordinates as the search centre,
                // and paging of at most 50 dealers starting at 0.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("lat", String.valueOf(DeliverySelectionActivity.this.lat));
                params.put("lng", String.valueOf(DeliverySelectionActivity.this.lng));
                params.put("limit", String.valueOf(50));
                params.put("skip", String.valueOf(0));
                // The auth token is kept out of the log
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 0;
        // A zero timeout, zero retries and a zero backoff multiplier mean Volley makes only one
        // attempt at this request.
        sr.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, 0f));
        queue.add(sr);
    }

    /**
     * Builds a fresh non-cancelable spinner dialog each call; any exception while building or
     * showing it is caught and ignored, so it never reaches the caller.
     */
    public void showProgress(String message) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new info window view on every marker tap and fills it from the marker's snippet:
     * "biz" shows the business, "dealer" shows the matching dealer with an assign button.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }
    
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            ViewHolder viewHolder = new ViewHolder();
            @SuppressLint("InflateParams")
            View v = layoutInflater.inflate(R.layout.infowindow_assign, null);
            viewHolder.image = v.findViewById(R.id.image);
            viewHolder.title = v.findViewById(R.id.title);
            viewHolder.description = v.findViewById(R.id.description);
            viewHolder.costo = v.findViewById(R.id.costo);
            viewHolder.updated = v.findViewById(R.id.updated);
            viewHolder.sendBtn = v.findViewById(R.id.assign);
            if (marker.getSnippet().equals("biz")) {
                // The business window has no assign button, since only dealers can be chosen.
                viewHolder.sendBtn.setVisibility(View.GONE);
                viewHolder.title.setText(biz_name);
                viewHolder.description.setText(biz_description);
                // An empty logo name loads a local fallback drawable; otherwise the logo is
                // fetched from the s3 base under "/companies/".
                if (!biz_logo.equals("")) {
                    Picasso.get()
                            .load(String.format("%s/companies/%s", s3, biz_logo))
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_blur_on_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(viewHolder.image);
                } else {
                    Picasso.get()
                            .load(R.drawable.ic_blur_on_white_48dp)
                            .into(viewHolder.image);
                }
            } else if (marker.getSnippet().equals("dealer")) {
                // Cost and last-update fields are shown only for dealers; the marker title holds
                // the dealer id set in placeDealers, matched by a linear scan of repartidores.
                viewHolder.costo.setVisibility(View.VISIBLE);
                viewHolder.updated.setVisibility(View.VISIBLE);
                for (Repartidor repartidor : repartidores) {
                    if (repartidor.getId().equals(marker.getTitle())) {
                        viewHolder.title.setText(repartidor.getUser().getFullname());
                        viewHolder.description.setText(repartidor.getBusiness().getName().toUpperCase());
                        viewHolder.costo.setText(getResources().getString(R.string.costos_de_envio) + ": " + repartidor.getBusiness().getCostoLocal() + " USD");
                        // Shows how long ago the dealer's position was last updated, from the
                        // stored updated value.
                        viewHolder.updated.setText(Utils.timeAgo(repartidor.getUpdated()));
                        viewHolder.sendBtn.setTag(repartidor.getUser().getId());
                        // Choosing this dealer ends the selection through assignDelivery, which
                        // finishes the activity.
                        viewHolder.sendBtn.setOnClickListener(v12 -> {
                            assignDelivery(repartidor);
                        });
                        // Without an avatar, gender "m" gives the male placeholder and any other
                        // value the female one.
                        if (repartidor.getUser().getProfile().getAvatar() != null && !repartidor.getUser().getProfile().getAvatar().equals("")) {
                            Picasso.get()
                                .load(String.format("%s/avatars/%s", s3, repartidor.getUser().getProfile().getAvatar()))
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.ic_person_white_48dp)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(viewHolder.image);
                        } else {
                            if (repartidor.getUser().getProfile().getGender().equals("m")) {
                                Picasso.get().load(R.mipmap.avatar_male).into(viewHolder.image);
                            } else {
                                Picasso.get().load(R.mipmap.avatar_female).into(viewHolder.image);
                            }
                        }
                    }
                }
            }
            return v;
        }

        /**
         * Only groups the views looked up in one getInfoWindow call; it is not kept between calls.
         */
        class ViewHolder {
            RoundedImageView image;
            TextView title;
            TextView description;
            TextView costo;
            ImageButton sendBtn;
            TextView updated;
        }
    
    }

    /**
     * Passes the dealer back through fields on the application object, because the caller is not
     * waiting on a result, then closes this screen.
     */
    private void assignDelivery(Repartidor repartidor) {
        if (this.parentClass.equals("ShoppingCartActivity")) {
            if (unomas.shoppingCartActivity != null) unomas.shoppingCartActivity.setDeliveryGuy(repartidor);
        } else if (unomas.itemPopupFragment != null) {
            unomas.itemPopupFragment.setDeliveryGuy(repartidor);
        }
        finish();
    }

    private void placeDealers() {
        for (Repartidor repartidor : this.repartidores) {
            Icon icon = IconFactory.getInstance(this).fromResource(R.drawable.marker_dealer);
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(repartidor.getLat(), repartidor.getLng()));
            // The dealer id goes in the title so the info window can find the matching Repartidor
            // again.
            marker.title(repartidor.getId());
            marker.setSnippet("dealer");
            marker.icon(icon); 
            mapboxMap.addMarker(marker);
        }
        // Position requests go out only after every dealer marker exists, so replies have markers
        // to move.
        requestCurrentLocation();
    }

    private void requestCurrentLocation() {
        for (Repartidor repartidor : this.repartidores) {
            // user_id
            // request_by
            // request_name
            try {
                JSONObject params = new JSONObject();
                // Each request names the dealer's user id as the target and this user's id and
                // full name as the requester; answers come back as "tracking_location" events.
                params.put("user_id", repartidor.getUser().getId());
                params.put("request_by", usuario.getId());
                params.put("request_name", usuario.getFullname());
                mSocket.emit("request_current_location", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The toast shows even when the list is empty and nothing was sent.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating_locations), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the device's latest known location.
     */
    void updateCurrentLocation(Point location) {
        // Called from LastLocationCallback on each fix; the recentre button reads the value later.
        currentLocation = location;
    }

    private void setCameraPosition(Point location) {
        // Point stores longitude and latitude separately, and LatLng takes latitude first.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * Static and holding only a weak reference, so the location engine, which keeps this callback,
     * does not keep a destroyed activity alive.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<DeliverySelectionActivity> activityWeakReference;

        LastLocationCallback(DeliverySelectionActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            DeliverySelectionActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                if (location == null) {
                    // A result can carry no location; it is skipped and the previous value is
                    // kept.
                    return;
                }
                // Point.fromLngLat takes longitude first, the reverse of LatLng.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // A failed location lookup is only logged; currentLocation keeps its old value.
            Timber.e(exception);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
        // Maps no necesita este método
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the system's answer to the Mapbox manager, which then calls onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // After a late grant the map is set up again, now on the granted path.
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            // Without location permission the screen cannot work, so it explains and closes.
            finish();
        }
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onStart() {
        super.onStart();
        // Each lifecycle override forwards to the MapView so the map starts, pauses and frees
        // resources with the activity.
        mapView.onStart();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @SuppressWarnings({"MissingPermission"})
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
    @SuppressWarnings({"MissingPermission"})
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
        // Prevent leaks
        if (locationEngine != null) {
            // Stopping updates here keeps the engine from delivering fixes while the activity is
            // not visible.
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mSocket.off("tracking_location", onTrackingLocation);

        // Prevent leaks
        if (locationEngine != null) {
            // Repeated on destroy so the engine releases the callback even when onStop did not run
            // with an engine present.
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Registered once in onCreate; it applies a dealer's reported position to both the model list
     * and the map.
     */
    private Emitter.Listener onTrackingLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket.IO delivers events on its own thread, so the work is moved to the main thread
            // before the markers and the list are touched.
            handler.post(() -> runOnUiThread(() -> {
                try {
                    // The payload is read as text and flattened like the HTTP reply; lat and lng
                    // arrive as strings and are parsed to doubles.
                    JSONObject jObj = new JSONObject(String.valueOf(args[0]));
                    final Iterator<?> keys = jObj.keys();
                    final Map<String, String> output = new HashMap<>();
                    while (keys.hasNext()) {
                        final String key = (String) keys.next();
                        output.put(key, jObj.getString(key));
                    }
                    String user_id = output.get("user_id");
                    Double lat = Double.parseDouble(output.get("lat"));
                    Double lng = Double.parseDouble(output.get("lng"));
                    String updated = output.get("updated");
                    // Matches on the dealer's user id, the same id the request was sent for, and
                    // updates its position and timestamp so the info window shows fresh values.
                    List<String> dealerIds = new ArrayList<>();
                    for (Repartidor repartidor : repartidores) {
                        if (repartidor.getUser().getId().equals(user_id)) {
                            dealerIds.add(repartidor.getId());
                            repartidor.setLat(lat);
                            repartidor.setLng(lng);
                            repartidor.setUpdated(updated);
                        }
                    }
                    for (Marker marker : mapboxMap.getMarkers()) {
                        // Moves only markers whose title is the id of a dealer with the reported
                        // user_id and whose snippet is "dealer", so the business marker is never moved.
                        if (dealerIds.contains(marker.getTitle()) && marker.getSnippet().equals("dealer")) {
                            marker.setPosition(new LatLng(lat, lng));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }));
        }
    };
}

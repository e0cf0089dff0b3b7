/*
 * Shows the current order on a map with three markers: the customer, the business and the delivery
 * person. The delivery person's live position comes over a socket: requestCurrentLocation emits
 * "request_current_location" for the order's employee, and each "tracking_location" reply moves
 * the dealer marker and the camera. The device's own position comes from a Mapbox location engine
 * whose callback holds the activity weakly and passes each fix to updateCurrentLocation. Markers
 * and the engine start only after the map style loads with location permission granted; otherwise
 * permission is requested and onMapReady runs again after a grant. Engine updates follow onStart
 * and onStop, and the socket listener is removed in onDestroy.
 */
package ec.unomas.app.orders;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.siyamed.shapeimageview.CircularImageView;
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
import ec.unomas.app.models.Business;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TrackingDeliveryActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    // Variables
    Marker dealerMarker;
    MapboxMap mapboxMap;
    private MapView mapView;
    private FloatingActionButton renewlocations;

    /**
     * Latest device position, stored by updateCurrentLocation; it stays null until the first fix,
     * and the move-to-current button does nothing while it is null.
     */
    private Point lastLocation = null;

    // variables needed to initialize location engine
    private LocationEngine locationEngine;
    /**
     * A single callback object is passed to requestLocationUpdates, getLastLocation and
     * removeLocationUpdates; it must be the same instance so the remove calls in onStop and
     * onDestroy match the registration.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    // variables used to handle permissions
    private PermissionsManager permissionsManager;

    /**
     * Set by the first fix only, so the camera jumps to the device once and later fixes do not
     * pull the view away from the dealer.
     */
    private boolean locationFound = false;
    private UNOMAS unomas;
    /**
     * Created while the activity is constructed, so posted tasks run on that thread's looper; it
     * re-shows the refresh button and delays dealer marker moves.
     */
    private Handler handler = new Handler();
    SessionManager session;
    private User usuario = new User();
    private Socket mSocket;
    /**
     * updated holds a "yyyy-MM-dd HH:mm:ss" string: first the time onCreate ran, then the
     * "updated" value of each tracking reply; the dealer info window passes it to Utils.timeAgo.
     */
    private String host, s3, updated;

    /**
     * Engine requests target one update every 1000 ms; the fastest interval is half that, 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the session user is loaded before onMapReady reads its style, and the
        // socket listener is attached before any location request is emitted.
        super.onCreate(savedInstanceState);

        // This contains the MapView in XML.
        setContentView(R.layout.activity_tracking_delivery);

        unomas = (UNOMAS) getApplication();

        // Session class instance
        session = new SessionManager(getApplicationContext());
        // Session values are read by key; the "style" value decides which map style onMapReady
        // loads.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setStyle(user.get("style"));

        // Connection instances
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        mSocket = unomas.getSocket();

        // Kept for every tracking_location event until onDestroy removes it.
        mSocket.on("tracking_location", onTrackingLocation);

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView must receive onCreate before getMapAsync; every later lifecycle method forwards
        // to it as well.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = (FloatingActionButton) findViewById(R.id.mov2Current);
        // Does nothing until the map is ready and a first device fix has arrived.
        mov2Current.setOnClickListener(v -> {
            if ((mapboxMap != null) && (lastLocation != null)) {
                setCameraPosition(lastLocation);
            }
        });

        renewlocations = (FloatingActionButton) findViewById(R.id.refresh);
        renewlocations.setOnClickListener(v -> {
            // Hiding the button for 10000 ms (10 s) keeps repeated taps from sending a burst of
            // location requests; each tap schedules its own re-show.
            renewlocations.hide();
            handler.postDelayed(() -> renewlocations.show(), 10000);
            requestCurrentLocation();
        });

        // Actual date
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        updated = df.format(new Date());

        // unomas.currentOrder must already be set when this activity starts; the toolbar, markers
        // and requests all read from it.
        Business store = unomas.currentOrder.getBusiness();
        // Set toolbar title and alternative image
        setToolbar(store.getName(), store.getActivity(), store.getLogo());
    }

    /**
     * Also called again from onPermissionResult with the stored map, which loads the style a
     * second time before setup runs.
     */
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        String style_selected;
        // The profile's style value picks a style URL; any value other than the three listed falls
        // back to the default style.
        switch (usuario.getProfile().getStyle()) {
            case "NORMAL":
                style_selected = "mapbox://styles/exampleuser/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                style_selected = "mapbox://styles/exampleuser/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                style_selected = "mapbox://styles/mapbox/light-v10";
                break;
            default:
                style_selected = "mapbox://styles/exampleuser/cioqisbd00000bpnk21xbdzuy";
                break;
        }

        // Markers, the info window adapter and the location engine are set up only when permission
        // is granted. On the permission-request path, onPermissionResult runs this again after a
        // grant.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style_selected), style -> {
            // Map is set up and the style has loaded. Now you can add data or make other map adjustments.
            if (PermissionsManager.areLocationPermissionsGranted(this)) {
                // Get an instance of the component
                initializeLocationEngine();
                // The location engine must exist first, because initializeLocationComponent hands
                // it to the component.
                initializeLocationComponent(style);
                mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
                showClientMarker();
                showBizMarker();
                showDealerMarker();
            } else {
                permissionsManager = new PermissionsManager(this);
                permissionsManager.requestLocationPermissions(this);
            }
        });
    }

    /**
     * Starts repeating updates and also asks for the last known fix, so the camera can centre
     * without waiting for the first interval.
     */
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());

        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    /**
     * Shared with onStart so that resumed updates use the same high-accuracy, 1000/500 ms
     * settings.
     */
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * The component draws the device puck from the given engine; COMPASS mode also shows the
     * heading.
     */
    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationComponent(Style style) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, style, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home (up) button closes the activity; other items go to the default handling.
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a custom action bar view with title and subtitle, hides its status image, and loads
     * the logo from s3 + "/companies/" + logo; an empty logo sets the action bar icon instead.
     */
    public void setToolbar (String title, String actividad, String logo){
        View customBar = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        TextView mTitle = customBar.findViewById(R.id.toolbar_title);
        mTitle.setText(title);
        TextView mSub = customBar.findViewById(R.id.toolbar_subtitle);
        mSub.setText(actividad);
        ImageView hide = customBar.findViewById(R.id.status);
        hide.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        if (!logo.equals("")) {
            CircularImageView avatar = customBar.findViewById(R.id.toolbar_logo);
            Picasso.get()
                    .load(s3 + "/companies/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_blur_on_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {
            actionBar.setIcon(R.drawable.ic_blur_on_white_48dp);
        }
        actionBar.setCustomView(customBar);
    }

    /**
     * The "client" snippet is the key CustomInfoWindow matches to fill the customer's window.
     */
    private void showClientMarker() {
        // Add the marker icon image to the map
        Icon icon = IconFactory.getInstance(this)
                .fromResource(R.drawable.marker_user);

        // Add markers to map
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(unomas.currentOrder.getLat(), unomas.currentOrder.getLng()));
        markerOptions.title(unomas.currentOrder.getUser().getFullname());
        markerOptions.setSnippet("client");
        markerOptions.icon(icon);

        mapboxMap.addMarker(markerOptions);
    }

    /**
     * The "biz" snippet selects the business branch of CustomInfoWindow.
     */
    private void showBizMarker() {
        // Add the marker icon image to the map
        Icon icon = IconFactory.getInstance(this)
                .fromResource(R.drawable.marker_prod);

        // Add markers to map
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(unomas.currentOrder.getBusiness().getLat(), unomas.currentOrder.getBusiness().getLng()));
        markerOptions.title(unomas.currentOrder.getBusiness().getName());
        markerOptions.setSnippet("biz");
        markerOptions.icon(icon);

        mapboxMap.addMarker(markerOptions);
    }

    /**
     * The dealer marker starts at the business coordinates until the first tracking reply moves
     * it; its title is the employee id, and a location request is sent as soon as the marker
     * exists.
     */
    private void showDealerMarker() {
        // Add the marker icon image to the map
        Icon icon = IconFactory.getInstance(this)
                .fromResource(R.drawable.marker_dealer);

        // Add markers to map
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(unomas.currentOrder.getBusiness().getLat(), unomas.currentOrder.getBusiness().getLng()));
        markerOptions.title(unomas.currentOrder.getEmployee().getId());
        markerOptions.setSnippet("dealer");
        markerOptions.icon(icon);

        dealerMarker = mapboxMap.addMarker(markerOptions);
        requestCurrentLocation();
    }

    /**
     * Fills the marker popup according to the marker's snippet; a snippet other than the three
     * handled ones gives a view with its fields left empty.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            // A new view and ViewHolder are inflated on every call, so nothing is reused between
            // markers; the assign button is hidden in every case.
            ViewHolder holder;
            View view = layoutInflater.inflate(R.layout.infowindow_assign, null);
            holder = new ViewHolder();
            holder.image = (RoundedImageView) view.findViewById(R.id.image);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.sendBtn = (ImageButton) view.findViewById(R.id.assign);
            holder.sendBtn.setVisibility(View.GONE);

            // The marker snippet tells which kind of marker (business, client or dealer)
            // the window is filled for.
            if (marker.getSnippet().equals("biz")) {
                holder.title.setText(unomas.currentOrder.getBusiness().getName());
                holder.description.setText(unomas.currentOrder.getBusiness().getActivity());
                if (!unomas.currentOrder.getBusiness().getLogo().equals("")) {
                    Picasso.get()
                            .load(s3 + "/companies/" + unomas.currentOrder.getBusiness().getLogo())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_blur_on_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else {
                    Picasso.get()
                            .load(R.drawable.ic_blur_on_white_48dp)
                            .into(holder.image);
                }
            } else if (marker.getSnippet().equals("client")) {
                holder.title.setText(unomas.currentOrder.getUser().getFullname());
                holder.description.setText(Utils.timeAgo(unomas.currentOrder.getFecha()));
                // A null or empty avatar falls back to a bundled image: "m" picks the male one,
                // any other gender the female one.
                if (unomas.currentOrder.getUser().getProfile().getAvatar() != null && !unomas.currentOrder.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get()
                            .load(s3 + "/avatars/" + unomas.currentOrder.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else {
                    if (unomas.currentOrder.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get()
                                .load(R.mipmap.avatar_male)
                                .into(holder.image);
                    } else {
                        Picasso.get()
                                .load(R.mipmap.avatar_female)
                                .into(holder.image);
                    }
                }
            } else if (marker.getSnippet().equals("dealer")) {
                holder.title.setText(unomas.currentOrder.getDescription());
                // The description shows how long ago the last position was reported, using the
                // updated field set in onCreate or by the latest reply.
                holder.description.setText(Utils.timeAgo(updated));
                if (!unomas.currentOrder.getImage().equals("")) {
                    Picasso.get()
                            .load(s3 + "/photos/" + unomas.currentOrder.getImage())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else {
                    Picasso.get()
                            .load(R.drawable.placeholder)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                }
            }
            return view;
        }

        class ViewHolder {
            ImageView image;
            TextView title;
            TextView description;
            ImageButton sendBtn;
        }
    }

    /**
     * Asks the order's employee for a position, naming the current user as requester; the toast is
     * shown even when building the JSON fails and nothing is emitted.
     */
    private void requestCurrentLocation() {
        try {
            JSONObject msg = new JSONObject();
            msg.put("user_id", unomas.currentOrder.getEmployee().getId());
            msg.put("request_by", usuario.getId());
            msg.put("request_name", usuario.getFullname());
            mSocket.emit("request_current_location", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.geting_order_location), Toast.LENGTH_SHORT).show();
    }

    /**
     * Socket callbacks arrive off the main thread, so the work is posted to handler and then to
     * runOnUiThread before touching views. Every key is read with getString, so numbers become
     * strings; for example {"lat":-0.18,"lng":-78.47} gives LatLng(-0.18, -78.47) after
     * Double.parseDouble. The marker move runs 100 ms later.
     */
    private Emitter.Listener onTrackingLocation = args -> handler.post(() -> {
        runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> it = data.keys();
                Map<String, String> entrada = new HashMap<>();
                while (it.hasNext()) {
                    String key = it.next();
                    entrada.put(key, data.getString(key));
                }
                LatLng delivery_postion = new LatLng(Double.parseDouble(entrada.get("lat")), Double.parseDouble(entrada.get("lng")));
                updated = entrada.get("updated");
                handler.postDelayed(() -> {
                    // dealerMarker is assigned only in showDealerMarker, which runs after the
                    // style loads with location permission granted; a reply before that is dropped.
                    if (dealerMarker == null) {
                        return;
                    }
                    dealerMarker.setPosition(delivery_postion);
                    mapboxMap.selectMarker(dealerMarker);
                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(delivery_postion, 17d));
                }, 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    });

    /**
     * Point stores longitude and latitude separately; they are put into LatLng in latitude,
     * longitude order and zoomed to 17, the same zoom as tracking replies.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17d));
    }

    /**
     * Passes the system result to the PermissionsManager, which calls onPermissionResult; the
     * manager is created in onMapReady only when permission was missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsToExplain,
                                           @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissionsToExplain, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    /**
     * A grant re-runs onMapReady with the saved map so the markers and engine get set up; a denial
     * shows a message and closes the activity.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    protected void onStart() {
        // On the first start locationEngine is still null, so updates begin in
        // initializeLocationEngine; later starts register the callback again after onStop removed
        // it.
        super.onStart();
        mapView.onStart();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the map's camera and state with the activity's own state.
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        // Lets the map release cached memory when the system runs low.
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onResume() {
        // Resumes map rendering along with the activity.
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses map rendering along with the activity.
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        // Updates stop whenever the activity is no longer visible. They are requested again in
        // onStart.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the same listener instance stops socket replies from reaching this closed
        // activity.
        super.onDestroy();
        mapView.onDestroy();
        mSocket.off("tracking_location", onTrackingLocation);
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Always records the newest fix; only the first one moves the camera.
     */
    void updateCurrentLocation(Point point) {
        lastLocation = point;
        if (!locationFound) {
            locationFound = true;
            setCameraPosition(point);
        }
    }

    /**
     * Static with a weak reference so the engine does not keep a finished activity alive; once the
     * activity is collected, results are ignored.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<TrackingDeliveryActivity> activityWeakReference;

        LastLocationCallback(TrackingDeliveryActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingDeliveryActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();
                // A success result can carry no location; it is skipped and lastLocation keeps its
                // previous value.
                if (location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first, then latitude.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can't be captured
         *
         * @param exception the exception
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; no retry is made and the last known position is kept.
            Timber.e(exception);
        }
    }

}

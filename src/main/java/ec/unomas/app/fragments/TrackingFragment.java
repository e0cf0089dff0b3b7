/*
 * Shows a live map of tracked people and vehicles and lets the user follow a vehicle and send it
 * commands. onCreateView reads the session user, attaches Socket.IO listeners and starts the map.
 * Once the style loads with location permission granted, onMapReady starts the location engine,
 * and loadTracking fetches people and vehicles over Volley for fillMarkers to draw. Each marker's
 * title is an id and its snippet is "person" or "car", and socket events move or recolor markers
 * by matching both. currentCar, the followed vehicle, drives camera follow, the command menu and
 * the command path, and lifecycle callbacks forward to the MapView and detach listeners.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionMenu;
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

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.SharePinFragment;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Info;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Tracker;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Vehiculo;
import ec.unomas.app.tracking.SuscribeVehicleActivity;
import ec.unomas.app.tracking.TrackersActivity;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the map's ready callback through getMapAsync and as the permission listener behind
 * permissionsManager, so both the first map setup and the retry after a permission grant run
 * through onMapReady.
 */
public class TrackingFragment extends Fragment implements OnMapReadyCallback, PermissionsListener {
    /**
     * Needs every lifecycle call forwarded from the fragment; the overrides near the end pass
     * onStart, onResume, onPause, onStop, onLowMemory, onSaveInstanceState and onDestroy through
     * to it.
     */
    private MapView mapView;
    /**
     * Created only in the branch of onStyleLoaded where location permission is missing;
     * onRequestPermissionsResult hands the answer to it, and it reports back through
     * onPermissionResult.
     */
    private PermissionsManager permissionsManager;
    /**
     * Stays null until initializeLocationEngine runs after the style loads with permission, which
     * is why onStart, onStop and onDestroyView check it before use.
     */
    private LocationEngine locationEngine;
    /**
     * One shared callback instance is used for both periodic updates and the last-known fix, so
     * removeLocationUpdates(callback) detaches exactly what requestLocationUpdates registered.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Null until the first fix arrives; the mov2Current button does nothing while it is null.
     */
    private Point currentLocation = null;
    /**
     * Updates are requested every 1000 ms, and the fastest interval works out to 1000 / 2 = 500
     * ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * renewlocations is the refresh button; it is hidden when no people are tracked and when the
     * owner's command menu takes its place. devices opens the vehicle list and starts hidden.
     */
    private FloatingActionButton renewlocations, devices;
    /**
     * Kept as fields so the list adapters' click handlers can dismiss the dialog that holds them.
     */
    private MaterialDialog trackers_dialog, friends_dialog, devices_dialog;
    /**
     * Each adapter is replaced whenever its dialog is built; the filter methods write into
     * whichever adapter was created last.
     */
    private TrackersListAdapter adapterTrackers;
    private FriendsListAdapter adapterFriends;
    private VehiculosListAdapter adapterVehiculos;
    /**
     * host is the API prefix that endpoint paths are appended to, as in host + "tracking". s3 is
     * the prefix for image paths, as in s3 + "/avatars/" + file.
     */
    private String host, s3;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * trackers holds the people drawn on the map; trackers_bkp is the full snapshot that
     * filterTrackers rebuilds the dialog list from.
     */
    private List<Tracker> trackers, trackers_bkp;
    /**
     * Same pairing as the trackers: vehiculos is the loaded list, vehiculos_bkp the snapshot taken
     * when the vehicle dialog opens.
     */
    private List<Vehiculo> vehiculos, vehiculos_bkp;
    private FragmentActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Reversed roles compared with the two pairs above: loadFriends fills amigos_bkp as the master
     * list, and amigos is the list the friends adapter shows and filterFriends edits in place.
     */
    private List<Friend> amigos, amigos_bkp;
    /**
     * Used to show the SharePinFragment dialog from a car's info window.
     */
    private FragmentManager fm;
    /**
     * Visible only after showVehicleFunctions confirms that the followed car belongs to the
     * session user.
     */
    private FloatingActionMenu vehicle_menu;
    /**
     * Counts person markers moved by tracking_location replies since the last refresh tap, which
     * resets it to 0.
     */
    private int counter = 0;
    /**
     * Flips to true on the first fix, so only that fix moves the camera.
     */
    private boolean locationFound = false;
    /**
     * The latest one-time vehicle_online reply listener; it is kept so a later info window or
     * onDestroyView can remove it by reference.
     */
    private Emitter.Listener vehicleOnlineListener;

    /**
     * Callback que maneja el resultado regresado por el Motor de localizaci√≥n
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<TrackingFragment> activityWeakReference;
        LastLocationCallback(TrackingFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }
        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingFragment fragment = activityWeakReference.get();
            if (fragment != null) {
                Location location = result.getLastLocation();
                // A result without a last location leaves currentLocation and the session
                // untouched.
                if (location == null) {
                    return;
                }
                // GeoJSON points take longitude first, so the pair is swapped from the Location
                // getters' latitude-first habit.
                Point point_location = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                fragment.updateCurrentLocation(point_location);
            }
        }
        @Override
        public void onFailure(@NonNull Exception exception) {
            // A failed fix is only logged; the engine keeps delivering later updates, and nothing
            // retries here.
            Timber.e(exception);
        }
    }

    /**
     * The followed vehicle, or null when none is followed. fillMarkers sets it when exactly one
     * vehicle loads, and the follow icon in a car's info window sets or clears it.
     */
    Vehiculo currentCar = null;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; socket callbacks and the refresh delay go through it.
     */
    private Handler handler = new Handler();
    /**
     * Set in onMapReady; the socket listeners and marker helpers read it afterwards.
     */
    private MapboxMap mapboxMap=null;
    //APPLICATION VARIABLES
    User usuario = new User();
    /**
     * The application's shared socket; this fragment adds listeners by event name and removes them
     * in onDestroyView.
     */
    private Socket mSocket;

    //SOCKET MANAGERS
    private Emitter.Listener accOn = args -> {
        // The socket fires on its own thread, so the work is posted and then run on the UI thread
        // before any marker or model is touched.
        handler.post(() -> activity.runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> iterator = data.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String k = iterator.next();
                    map.put(k, data.getString(k));
                }
                // The "id" value is compared with marker titles, which fillMarkers sets to vehicle
                // ids.
                String imei = map.get("id");
                IconFactory iconFactory = IconFactory.getInstance(activity.getApplicationContext());
                Icon icon = iconFactory.fromResource(R.drawable.marker_car);
                List<Marker> markers = mapboxMap.getMarkers();
                for (Marker m : markers) {
                    if (m.getTitle().equals(imei)) {
                        m.setIcon(icon);
                        // Keeps the followed vehicle's engine field in step with its marker, so
                        // later info windows and commands see the new state.
                        if(currentCar!= null) {
                            if (currentCar.getId().equals(imei)) {
                                currentCar.setEngine("ON");
                            }
                        }
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }));
    };

    /**
     * Mirror of accOn for engine-off events: matching markers get marker_car_red and the followed
     * car's engine becomes "OFF". Here any Exception is caught, not only JSONException.
     */
    private Emitter.Listener accOff = args -> {
        handler.post(() -> activity.runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> iterator = data.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String k = iterator.next();
                    map.put(k, data.getString(k));
                }
                String imei = map.get("id");
                IconFactory iconFactory = IconFactory.getInstance(activity.getApplicationContext());
                Icon icon = iconFactory.fromResource(R.drawable.marker_car_red);
                List<Marker> markers = mapboxMap.getMarkers();
                for (Marker m : markers) {
                    if (m.getTitle().equals(imei)) {
                        m.setIcon(icon);
                        if(currentCar!= null) {
                            if (currentCar.getId().equals(imei)) {
                                currentCar.setEngine("OFF");
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }));
    };

    /**
     * Handles a vehicle position event with keys id, lat, lng, speed and updated. Non-numeric
     * coordinates or speed throw NumberFormatException, which is caught, and the whole event is
     * dropped.
     */
    private Emitter.Listener onLocation = args -> {
        handler.post(() -> activity.runOnUiThread(() -> {
            Log.e("METHOD", "onLocation");
            try {
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> iterator = data.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String k = iterator.next();
                    map.put(k, data.getString(k));
                }
                Log.e("METHOD", map.toString());
                String imei = map.get("id");
                Double lat = Double.parseDouble(map.get("lat"));
                Double lng = Double.parseDouble(map.get("lng"));
                Double speed = Double.parseDouble(map.get("speed"));
                String updated = map.get("updated");

                // The model is updated as well as the marker, so the next info window shows the
                // new speed and the time since "updated".
                for(Vehiculo vehiculo: vehiculos) {
                    if (vehiculo.getId().equals(imei)) {
                        vehiculo.setLat(lat);
                        vehiculo.setLng(lng);
                        vehiculo.setSpeed(speed);
                        vehiculo.setTrackedAt(updated);
                    }
                }

                List<Marker> markers = mapboxMap.getMarkers();
                for (Marker m : markers) {
                    // The "car" snippet keeps a person marker that happens to share the same id
                    // from being moved.
                    if (m.getTitle().equals(imei) && m.getSnippet().equals("car")) {
                        m.setPosition(new LatLng(lat, lng));
                        if(currentCar!= null) {
                            if (currentCar.getId().equals(imei)) {
                                // Only the followed car pulls the camera, to zoom 17 on the new
                                // point, and its marker is selected so its info window opens
                                // there.
                                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
                                mapboxMap.selectMarker(m);
                            }
                        }
                    }
                }
            }catch(JSONException | NumberFormatException e){
                e.printStackTrace();
            }
        }));
    };

    /**
     * Handles the replies that requestCurrentLocation asks for. The person is keyed by "user_id",
     * and the payload has no speed.
     */
    private Emitter.Listener onTrackingLocation = args -> {
        handler.post(() -> activity.runOnUiThread(() -> {
            Log.e("METHOD", "onTrackingLocation");
            try {
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> iterator = data.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String k = iterator.next();
                    map.put(k, data.getString(k));
                }
                Log.e("METHOD", map.toString());
                String imei = map.get("user_id");
                Double lat = Double.parseDouble(map.get("lat"));
                Double lng = Double.parseDouble(map.get("lng"));
                String updated = map.get("updated");

                // Updating the tracker model keeps the info window's time-ago text current for
                // that person.
                for(Tracker tracker: trackers) {
                    if (tracker.getUser().getId().equals(imei)) {
                        tracker.setLat(lat);
                        tracker.setLng(lng);
                        tracker.setUpdated(updated);
                    }
                }

                List<Marker> markers = mapboxMap.getMarkers();
                for (Marker m : markers) {
                    if (m.getTitle().equals(imei) && m.getSnippet().equals("person")) {
                        m.setPosition(new LatLng(lat, lng));
                        // Every moved person marker adds one to the counter, whichever refresh the
                        // reply belongs to.
                        counter++;
                    }
                }
                // The "updated" toast appears only when the count equals the number of tracked
                // people. For example, with 3 people the toast shows after the third reply.
                if(counter == trackers.size()){
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }));
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // This runnable and the two below are run by the filter methods. They refresh the
            // list only after the filter has rebuilt the backing list.
            adapterTrackers.notifyDataSetChanged();
        }
    };

    private Runnable runnable_vehiculos = new Runnable() {
        @Override
        public void run() {
            // Calling run() directly executes this on the caller's thread at once instead of
            // posting it; notifyDataSetChanged makes the ListView re-read getCount and getView
            // from listData.
            adapterVehiculos.notifyDataSetChanged();
        }
    };

    private Runnable runnableFriend = new Runnable() {
        @Override
        public void run() {
            adapterFriends.notifyDataSetChanged();
        }
    };

    public TrackingFragment() {
        // Required empty public constructor
    }

    /**
     * Order matters here: the session user is read before the socket "register" emit that needs
     * its id, and the lists are created before socket listeners are attached, so a quick event
     * finds empty lists rather than nulls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application object; onDestroy clears it only while it
        // still points here.
        unomas.trackingFragment = this;

        activity = getActivity();

        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // Keys of the session's user map; a missing key leaves the matching field null.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        // The stored style name picks the map style later in onMapReady.
        usuario.getProfile().setStyle(user.get("style"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        fm = getFragmentManager();

        // Starting with empty lists lets loops and filters run safely before the first load
        // finishes.
        trackers = new ArrayList<>();
        trackers_bkp = new ArrayList<>();
        vehiculos = new ArrayList<>();
        vehiculos_bkp = new ArrayList<>();
        amigos = new ArrayList<>();
        amigos_bkp = new ArrayList<>();

        // Listeners are attached by event name, and onDestroyView detaches by the same names with
        // off(event), which on a Socket.IO emitter drops every listener for that event on the
        // shared socket.
        mSocket = unomas.getSocket();
        mSocket.on("reconnect", onReconnect);
        mSocket.on("tracking_location", onTrackingLocation);
        mSocket.on("location", onLocation);
        mSocket.on("acc_on", accOn);
        mSocket.on("acc_off", accOff);
        // Ties this socket to the user id on the server side; onReconnect repeats the same emit
        // after each reconnect.
        mSocket.emit("register", usuario.getId());

        mapView = view.findViewById(R.id.mapview);
        // The saved state must reach MapView.onCreate before getMapAsync, which later calls
        // onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        FloatingActionButton mov2Current = view.findViewById(R.id.mov2Current);
        mov2Current.setOnClickListener(v -> {
            // Does nothing until both the map and a first location fix exist.
            if (mapboxMap != null && currentLocation != null) {
                setCameraPosition(currentLocation);
            }
        });

        FloatingActionButton listening = view.findViewById(R.id.listening);
        listening.setOnClickListener(v -> {
            showPeopleBox();
        });

        com.github.clans.fab.FloatingActionButton lock = view.findViewById(R.id.lock);
        lock.setOnClickListener(v -> {
            // The letter is the command code that sendCommand forwards, and the string resource is
            // the readable description sent with it.
            sendCommand("L", getResources().getString(R.string.commands_7));
        });

        com.github.clans.fab.FloatingActionButton unlock = view.findViewById(R.id.unlock);
        unlock.setOnClickListener(v -> {
            sendCommand("M", getResources().getString(R.string.commands_8));
        });

        com.github.clans.fab.FloatingActionButton power_off = view.findViewById(R.id.power_off);
        power_off.setOnClickListener(v -> {
            sendCommand("J", getResources().getString(R.string.commands_3));
        });

        com.github.clans.fab.FloatingActionButton call2car = view.findViewById(R.id.call2car);
        call2car.setOnClickListener(v -> {
            // ACTION_DIAL opens the dialer filled with the followed car's phone number without
            // placing the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentCar.getPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Devices without a dialer throw ActivityNotFoundException, which becomes a toast.
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        devices = (FloatingActionButton) view.findViewById(R.id.devices);
        devices.setOnClickListener(v -> {
            showVehiclesBox();
        });
        // Hidden until fillMarkers finds at least one vehicle.
        devices.setVisibility(View.GONE);

        vehicle_menu = (FloatingActionMenu) view.findViewById(R.id.vehicle_menu);
        // Hidden until showVehicleFunctions decides that the followed car belongs to the user.
        vehicle_menu.setVisibility(View.GONE);

        renewlocations = (FloatingActionButton) view.findViewById(R.id.refresh);
        renewlocations.setOnClickListener(v -> {
            // The button hides for 10000 ms to space out taps, and comes back only if no car is
            // followed at that point, since a followed car's command menu uses that space.
            renewlocations.hide();
            handler.postDelayed(() -> {
                if(currentCar==null)
                    renewlocations.show();
            }, 10000);
            // Resetting the counter lets the "updated" toast count replies to this request round.
            counter = 0;
            requestCurrentLocation();
        });

        // Set this fragment has menu
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * The toolbar menu belongs to the host activity, so every item it defines is hidden here
     * except action_listeners and action_add_listening. setVisible is called without null checks,
     * so each of these ids must exist in that menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem other1 = menu.findItem(R.id.action_search);
        MenuItem other2 = menu.findItem(R.id.action_add_publication);
        MenuItem other3 = menu.findItem(R.id.action_add_friend);
        MenuItem other4 = menu.findItem(R.id.action_edit_profile);
        MenuItem other5 = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem other6 = menu.findItem(R.id.action_datos_cliente);
        MenuItem other7 = menu.findItem(R.id.action_send);
        MenuItem other8 = menu.findItem(R.id.action_scann);
        MenuItem other9 = menu.findItem(R.id.bank_accounts);
        MenuItem other10 = menu.findItem(R.id.shipping_addresses);
        MenuItem other11 = menu.findItem(R.id.follow);
        MenuItem other12 = menu.findItem(R.id.action_add_client);
        MenuItem other13 = menu.findItem(R.id.files);
        MenuItem other14 = menu.findItem(R.id.action_listeners);
        MenuItem other15 = menu.findItem(R.id.action_add_listening);
        MenuItem other16 = menu.findItem(R.id.action_add_album);
        MenuItem other17 = menu.findItem(R.id.action_near_me);
        MenuItem other18 = menu.findItem(R.id.action_notifications);
        MenuItem other19 = menu.findItem(R.id.action_chat);
        MenuItem other20 = menu.findItem(R.id.action_search_topic);
        MenuItem other21 = menu.findItem(R.id.action_filter);
        MenuItem other22 = menu.findItem(R.id.action_add_topic);
        MenuItem other23 = menu.findItem(R.id.action_advanced_search);

        other17.setVisible(false);
        other18.setVisible(false);
        other19.setVisible(false);
        other20.setVisible(false);
        other21.setVisible(false);
        other22.setVisible(false);
        other23.setVisible(false);

        other16.setVisible(false);
        // Only these two items stay visible while tracking is on screen.
        other15.setVisible(true);
        other14.setVisible(true);
        other13.setVisible(false);
        other12.setVisible(false);
        other11.setVisible(false);
        other10.setVisible(false);
        other9.setVisible(false);
        other8.setVisible(false);
        other7.setVisible(false);
        other5.setVisible(false);
        other6.setVisible(false);

        other1.setVisible(false);
        other2.setVisible(false);
        other3.setVisible(false);
        other4.setVisible(false);

        MenuItem other24 = menu.findItem(R.id.action_edit_match);
        MenuItem other25 = menu.findItem(R.id.action_stop_match);
        MenuItem other26 = menu.findItem(R.id.action_add_game);

        other24.setVisible(false);
        other25.setVisible(false);
        other26.setVisible(false);

        MenuItem other27 = menu.findItem(R.id.action_config);
        MenuItem other28 = menu.findItem(R.id.action_verify_account);
        MenuItem other29 = menu.findItem(R.id.action_view_my_profile);
        MenuItem other30 = menu.findItem(R.id.action_solicitudes);
        MenuItem other31 = menu.findItem(R.id.action_facebook);
        MenuItem other32 = menu.findItem(R.id.action_tron);
        MenuItem other33 = menu.findItem(R.id.action_search_image);

        other27.setVisible(false);
        other28.setVisible(false);
        other29.setVisible(false);
        other30.setVisible(false);
        other31.setVisible(false);
        other32.setVisible(false);
        other33.setVisible(false);
    }

    /**
     * action_listeners opens TrackersActivity and then falls through to the superclass;
     * action_add_listening starts loadSuscription and returns false, which reports the item as not
     * consumed so normal menu handling can continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_listeners:
                startActivity(new Intent(activity.getApplicationContext(), TrackersActivity.class));
                break;
            case R.id.action_add_listening:
                loadSuscription();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * POSTs the token to host + "tracking/enabled". On status "OK" the "enabled" value decides
     * whether the vehicle option in the selector is active.
     */
    private void loadSuscription(){
        String url = host + "tracking/enabled";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    // The response can arrive after the fragment has left its activity; then it is
                    // ignored.
                    if (getActivity() == null) return;
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map = new HashMap();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, object.getString(key));
                        }
                        // Comparing from the literal side means a missing status reads as a
                        // failure instead of throwing.
                        if ("OK".equals(map.get("status"))) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so "1", "yes" or a missing value all read as not subscribed.
                            showTrackingSelector(Boolean.parseBoolean(map.get("enabled")));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                return map;
            }
        };

        // Zero retries means one attempt only; any failure goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Runs both from getMapAsync and again from onPermissionResult with the stored map, so it must
     * tolerate a second call: the style is simply set again, and its load callback re-checks
     * permission.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap=mapboxMap;
        // Use StyleBuilder to setup the map style in code
        String style;
        // Each known profile style selects its own style URL, and any other value falls to the
        // default.
        switch(usuario.getProfile().getStyle()){
            case "LIGHT":
                style = "mapbox://styles/mapbox/light-v10";
                break;
            case "NORMAL":
                style = "mapbox://styles/demo-user/cj0brxz5300322rnovlrgsk52";
                break;
            case "SATELLITE":
                style = "mapbox://styles/demo-user/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            default:
                style = "mapbox://styles/demo-user/cioqisbd00000bpnk21xbdzuy";
        }
        // Location and markers wait for the style to finish loading, because the location
        // component needs the loaded style object.
        mapboxMap.setStyle(new Style.Builder().fromUrl(style), new com.mapbox.mapboxsdk.maps.Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Map is set up and the style has loaded. Now you can add data or make other map adjustments
                        if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                            // The engine is built before the component because the component is
                            // activated with that same engine.
                            initializeLocationEngine();
                            initializeLocationComponent(style);
                            // The custom info window is installed before loadTracking adds
                            // markers, so every marker opens with it.
                            TrackingFragment.this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(activity.getApplicationContext()));
                            loadTracking();
                            loadFriends();
                        } else {
                            // Created here so the permission answer has a manager to pass through,
                            // and that manager then calls onPermissionResult on this fragment.
                            permissionsManager = new PermissionsManager(TrackingFragment.this);
                            // Asked from the fragment, so the answer comes back to
                            // onRequestPermissionsResult here; 0 is the code the manager reads.
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    }
                }
        );
    }

    /**
     * Se inicializa el Motor de Localizaci√≥n
     */
    private void initializeLocationEngine() {
        // getBestLocationEngine picks the best location source the device offers.
        locationEngine = LocationEngineProvider.getBestLocationEngine(activity.getApplicationContext());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        // Asks for the last known fix so the map can center before the first periodic update
        // arrives.
        locationEngine.getLastLocation(callback);
    }

    /**
     * Shared by initializeLocationEngine and onStart so both register with the same interval,
     * fastest interval and high-accuracy priority.
     */
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Se inicializa el componente de localizacion
     * @param loadedMapStyle
     */
    private void initializeLocationComponent(Style loadedMapStyle) {
        // Draws the user's position puck from the same engine, and COMPASS render mode also shows
        // the heading.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(activity, loadedMapStyle, locationEngine);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Clears all annotations first, so a reload does not stack duplicate markers. It POSTs the
     * token to host + "tracking" and expects "trackers" and "devices" arrays, both stored as JSON
     * text in the top-level map, rebuilds both lists and then calls fillMarkers.
     */
    public void loadTracking() {
        mapboxMap.removeAnnotations();
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    // The progress dialog is dismissed before the attached check, so it closes
                    // even when the response is otherwise ignored.
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map = new HashMap();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, object.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // A new list replaces the old one, so an open people dialog keeps
                            // showing its own copy.
                            trackers = new ArrayList<>();
                            JSONArray tracker_array = new JSONArray(map.get("trackers"));
                            for (int i = 0; i < tracker_array.length(); i++) {
                                JSONObject json_tracker = tracker_array.getJSONObject(i);
                                Iterator<String> it = json_tracker.keys();
                                Map<String, String> trcker = new HashMap();
                                while (it.hasNext()) {
                                    String k = it.next();
                                    trcker.put(k, json_tracker.getString(k));
                                }
                                Tracker tracker = new Tracker();
                                User user = new User();
                                Profile profile = new Profile();
                                user.setId(trcker.get("id"));
                                user.setFirstName(trcker.get("first_name"));
                                user.setLastName(trcker.get("last_name"));
                                profile.setAvatar(trcker.get("avatar"));
                                profile.setGender(trcker.get("gender"));
                                user.setProfile(profile);
                                tracker.setUser(user);
                                tracker.setUpdated(trcker.get("updated"));
                                // org.json renders a JSON null as the text "null"; such a person
                                // has no location and is left off the list and the map.
                                if (!Objects.requireNonNull(trcker.get("location")).equals("null")) {
                                    // The location pair is longitude first: for "[-78.5,-0.2]",
                                    // index 1 gives lat -0.2 and index 0 gives lng -78.5.
                                    JSONArray locat = new JSONArray(trcker.get("location"));
                                    tracker.setLat(locat.getDouble(1));
                                    tracker.setLng(locat.getDouble(0));
                                    trackers.add(tracker);
                                }
                            }
                            // Vehicles are rebuilt the same way from the "devices" array.
                            vehiculos = new ArrayList<>();
                            JSONArray devices_array = new JSONArray(map.get("devices"));
                            for (int i = 0; i < devices_array.length(); i++) {
                                JSONObject json_device = devices_array.getJSONObject(i);
                                Iterator<String> it = json_device.keys();
                                Map<String, String> device = new HashMap();
                                while (it.hasNext()) {
                                    String k = it.next();
                                    device.put(k, json_device.getString(k));
                                }
                                Vehiculo vehiculo = new Vehiculo();
                                vehiculo.setId(device.get("id"));
                                vehiculo.setPhoto(device.get("photo"));
                                vehiculo.setName(device.get("name"));
                                vehiculo.setMarca(device.get("marca"));
                                vehiculo.setImei(device.get("imei"));
                                vehiculo.setOperadora(device.get("operadora"));
                                vehiculo.setPhone(device.get("phone"));
                                vehiculo.setPassword(device.get("password"));
                                // Position and speed arrive as strings and are parsed here. A
                                // vehicle record with a null coordinate or speed makes
                                // parseDouble fail, and that vehicle is skipped.
                                try {
                                    vehiculo.setLat(Double.parseDouble(device.get("lat")));
                                    vehiculo.setLng(Double.parseDouble(device.get("lng")));
                                    vehiculo.setSpeed(Double.parseDouble(device.get("speed")));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                vehiculo.setEngine(device.get("engine"));
                                vehiculo.setTrackedAt(device.get("tracked_at"));
                                vehiculo.setEstado(device.get("estado"));
                                vehiculo.setUserId(device.get("user_id"));
                                vehiculos.add(vehiculo);
                            }
                            // Markers are drawn only on an "OK" response; a failure leaves the map
                            // with no annotations after removeAnnotations.
                            fillMarkers();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Every tracker gets the same person icon, with its user id as title and "person" as snippet;
     * every vehicle gets its id as title and "car" as snippet. Those pairs are what the socket
     * listeners and info window look up.
     */
    private void fillMarkers(){
        IconFactory iconFactory = IconFactory.getInstance(activity.getApplicationContext());
        Icon icon = iconFactory.fromResource(R.drawable.marker_user);
        for(Tracker tracker: trackers) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(tracker.getLat(), tracker.getLng()))
                    .icon(icon)
                    .title(tracker.getUser().getId())
                    .snippet("person");
            this.mapboxMap.addMarker(markerOptions);
        }
        // With people present, the refresh button shows and each person is asked for a current
        // location at once; with none, it hides and the session's tracking flag is turned off.
        if(trackers.size() > 0) {
            renewlocations.show();
            requestCurrentLocation();
        } else {
            renewlocations.hide();
            if(session.isTrackingEnabled())
                session.setTrackingEnabled(false);
        }

        if(vehiculos.size() > 0) {
            devices.setVisibility(View.VISIBLE);
            for (Vehiculo vehiculo : vehiculos) {
                Icon vehicleIcon;
                // Only the exact text "ON" gives the marker_car icon; "on", "OFF" or any other
                // value gives marker_car_red.
                if(vehiculo.getEngine().equals("ON"))
                    vehicleIcon = iconFactory.fromResource(R.drawable.marker_car);
                else
                    vehicleIcon = iconFactory.fromResource(R.drawable.marker_car_red);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(vehiculo.getLat(), vehiculo.getLng()))
                        .icon(vehicleIcon)
                        .title(vehiculo.getId())
                        .snippet("car");
                this.mapboxMap.addMarker(markerOptions);
            }
        }

        // Exactly one vehicle is followed automatically; with two or more the user picks one
        // through the follow icon in an info window.
        if(vehiculos.size() == 1){
            currentCar = vehiculos.get(0);
            showVehicleFunctions();
        }
    }

    /**
     * Only the car's owner, whose user id equals the session user's id, gets the command menu,
     * which replaces the refresh button; for anyone else nothing visible changes.
     */
    private void showVehicleFunctions(){
        if(currentCar.getUserId().equals(usuario.getId())){
            renewlocations.hide();
            vehicle_menu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a hidden or hiding refresh button as the sign that the command menu is up, and only
     * then swaps the two back.
     */
    private void hideVehicleFunctions(){
        if(renewlocations.isOrWillBeHidden()) {
            renewlocations.show();
            vehicle_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Emits one request_current_location per tracked person with the requester's id and full name;
     * the answers come back as tracking_location events. The toast shows right after emitting,
     * before any reply.
     */
    private void requestCurrentLocation(){
        for(Tracker tracker: trackers) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", tracker.getUser().getId());
                object.put("request_by", usuario.getId());
                object.put("request_name", usuario.getFullname());
                mSocket.emit("request_current_location", object);
            }catch(JSONException error){
                error.printStackTrace();
            }
        }
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.updating_locations), Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires a followed car and asks for confirmation first. On confirm, a car flagged online
     * gets the command over the socket, addressed by imei; otherwise the command goes by HTTP
     * POST, addressed by vehicle id.
     */
    private void sendCommand(String command, String description){
        if(currentCar != null) {
            new MaterialDialog.Builder(activity)
                    .title(getResources().getString(R.string.send_command))
                    .content(getResources().getString(R.string.confirm_send_command))
                    .positiveText(R.string.send)
                    .onPositive((dialog1, which) -> {
                        // The online flag is read at the moment of confirmation, so a
                        // vehicle_online reply that lands while the dialog is open still counts.
                        if(currentCar.isOnline()){
                            try {
                                JSONObject object = new JSONObject();
                                object.put("user_id", usuario.getId());
                                object.put("name", usuario.getFullname());
                                object.put("imei", currentCar.getImei());
                                object.put("description", description);
                                object.put("command", command);
                                mSocket.emit("vehicle_command", object);
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                            }catch(JSONException error){
                                error.printStackTrace();
                            }
                        } else {
                            showProgress(getResources().getString(R.string.sending));
                            String url = host + "/tracking/commands/send";
                            Log.e("URL", url);
                            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                                        progressDialog.dismiss();
                                        if (getActivity() == null) return;
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            Iterator<String> iterator = object.keys();
                                            Map<String, String> map = new HashMap();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                map.put(key, object.getString(key));
                                            }
                                            if ("OK".equals(map.get("status"))) {
                                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                        }
                                    }, error -> {
                                        progressDialog.dismiss();
                                        if (getActivity() == null) return;
                                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> map = new HashMap();
                                    map.put("token", usuario.getAuthToken());
                                    map.put("vehicle_id", currentCar.getId());
                                    map.put("command", command);
                                    // Only the token-free copy is logged; the map returned still
                                    // carries the token for Volley to send.
                                    Log.e("PARAMS", paramsForLog(map));
                                    return map;
                                }
                            };

                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                            requestQueue.add(stringRequest);
                        }
                    })
                    .negativeText(R.string.cancel)
                    .show();
        } else {
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.tracker_not_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works on a copy so that removing "token" for the log leaves the map that getParams returns
     * unchanged. For {token, vehicle_id, command} it yields the text of {vehicle_id, command} in
     * HashMap order.
     */
    private static String paramsForLog(Map<String, String> params) {
        // The auth token is left out of the log output
        Map<String, String> copy = new HashMap<>(params);
        copy.remove("token");
        return copy.toString();
    }

    /**
     * Creates a fresh dialog on each call and stores it in the field, so each response handler
     * dismisses whichever dialog the field holds when it runs. It cannot be cancelled by the back
     * key or an outside touch.
     */
    public void showProgress(String text){
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        // A transparent window background leaves only the styled indeterminate spinner and message
        // visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * POSTs the token and vehicle id to host + "tracking/info" and turns the "info" object into 13
     * rows in a fixed order, from acc to extpower. Each label is an uppercased string resource,
     * and a key missing from the reply gives a null value.
     */
    private void loadTrackingInfo(Vehiculo vehiculo){
        showProgress(getResources().getString(R.string.loading));
        String url = host + "tracking/info";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map = new HashMap();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, object.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            JSONObject json_info = new JSONObject(map.get("info"));
                            Iterator<String> it = json_info.keys();
                            Map<String, String> info = new HashMap();
                            while (it.hasNext()) {
                                String k = it.next();
                                info.put(k, json_info.getString(k));
                            }
                            ArrayList<Info> list_info = new ArrayList<>();
                            list_info.add(new Info(getResources().getString(R.string.info_acc).toUpperCase(), info.get("acc")));
                            list_info.add(new Info(getResources().getString(R.string.info_time).toUpperCase(), info.get("time")));
                            list_info.add(new Info(getResources().getString(R.string.info_speed).toUpperCase(), info.get("speed")));
                            list_info.add(new Info(getResources().getString(R.string.info_kmh).toUpperCase(), info.get("kmh")));
                            list_info.add(new Info(getResources().getString(R.string.info_move).toUpperCase(), info.get("move")));
                            list_info.add(new Info(getResources().getString(R.string.info_arm).toUpperCase(), info.get("arm")));
                            list_info.add(new Info(getResources().getString(R.string.info_stop).toUpperCase(), info.get("stop")));
                            list_info.add(new Info(getResources().getString(R.string.info_quickstop).toUpperCase(), info.get("quickstop")));
                            list_info.add(new Info(getResources().getString(R.string.info_silent).toUpperCase(), info.get("silent")));
                            list_info.add(new Info(getResources().getString(R.string.info_area).toUpperCase(), info.get("area")));
                            list_info.add(new Info(getResources().getString(R.string.info_tracker).toUpperCase(), info.get("tracker")));
                            list_info.add(new Info(getResources().getString(R.string.info_lowbattery).toUpperCase(), info.get("lowbattery")));
                            list_info.add(new Info(getResources().getString(R.string.info_extpower).toUpperCase(), info.get("extpower")));
                            showTrackingInfo(list_info);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                map.put("vehicle_id", vehiculo.getId());
                Log.e("PARAMS", paramsForLog(map));
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * The raw list is handed to TrackersInfoAdapter, which shows one name and value per row inside
     * a dialog with only a close button.
     */
    private void showTrackingInfo(ArrayList info){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.info))
                .customView(R.layout.content_tracking_info, true)
                .negativeText(R.string.close)
                .build();

        ((ListView) dialog.findViewById(R.id.list_info)).setAdapter(new TrackersInfoAdapter(activity, info));

        dialog.show();
    }

    /**
     * POSTs a share of an item to a friend, using the friend's user id along with type, id and
     * biz_id. These are the same three keys that a car info window's share button puts in the
     * SharePinFragment arguments.
     */
    public void shareCarLocation(Friend friend, String type, String id, String biz_id){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "share/location";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject object = new JSONObject(response);
                Iterator<String> iterator = object.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    map.put(key, object.getString(key));
                }
                if("OK".equals(map.get("status"))){
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.shared_location), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException ex){
                ex.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                map.put("user_id", friend.getUserId());
                map.put("type", type);
                map.put("id", id);
                map.put("biz_id", biz_id);
                Log.e("PARAMS", paramsForLog(map));
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a new dialog on each call, with the name field filtering the list on every keystroke;
     * choosing a person centers the map on that person's marker.
     */
    private void showPeopleBox(){
        trackers_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.ver_ubicacion_de))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();

        ((EditText) trackers_dialog.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, including deletions, so clearing the field brings
                // back the full list.
                filterTrackers(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A snapshot of the full list is taken before showing it. The adapter is bound to a copy
        // of the list, which the filter empties and refills from this snapshot.
        trackers_bkp.clear();
        trackers_bkp.addAll(trackers);
        ((ListView) trackers_dialog.findViewById(R.id.list_friends)).setAdapter(adapterTrackers = new TrackersListAdapter(activity, new ArrayList<>(trackers)));

        trackers_dialog.show();
    }

    /**
     * Case-insensitive substring match on the full name. For example, typing "Lu" lowercases to
     * "lu" and keeps any tracker whose lowercased full name contains "lu". Only the adapter's own
     * copy is emptied, so trackers itself is never touched.
     */
    public void filterTrackers(String s) {
        String str = s.toLowerCase();
        adapterTrackers.listData.clear();
        if(str.length() == 0){
            adapterTrackers.listData.addAll(trackers_bkp);
            // The adapter is refreshed at once.
            runnable.run();
        } else {
            for (int i = 0; i < trackers_bkp.size(); i++) {
                if (trackers_bkp.get(i).getUser().getFullname().toLowerCase().contains(str)) {
                    adapterTrackers.listData.add(trackers_bkp.get(i));
                }
            }
            runnable.run();
        }
    }

    /**
     * Centers at zoom 17 on every person marker titled with this user id and selects it, which
     * opens its info window.
     */
    private void openTrackerMarker(Tracker tracker){
        List<Marker> markers = mapboxMap.getMarkers();
        for(Marker m: markers){
            if(m.getTitle().equals(tracker.getUser().getId()) && m.getSnippet().equals("person")){
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()), 17));
                m.setPosition(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()));
                mapboxMap.selectMarker(m);
            }
        }
    }

    /**
     * Same dialog layout and title as the people box, but listing vehicles by name; a tap centers
     * on that vehicle's marker.
     */
    private void showVehiclesBox(){
        devices_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.ver_ubicacion_de))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();

        ((EditText) devices_dialog.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterVehiculos(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The snapshot is taken when the dialog opens, so vehicles loaded later appear only after
        // reopening it.
        vehiculos_bkp.clear();
        vehiculos_bkp.addAll(vehiculos);
        ((ListView) devices_dialog.findViewById(R.id.list_friends)).setAdapter(adapterVehiculos = new VehiculosListAdapter(activity, new ArrayList<>(vehiculos)));

        devices_dialog.show();
    }

    /**
     * Works like filterTrackers but matches the vehicle name instead of a person's full name.
     */
    public void filterVehiculos(String s) {
        String str = s.toLowerCase();
        adapterVehiculos.listData.clear();
        if(str.length() == 0){
            adapterVehiculos.listData.addAll(vehiculos_bkp);
            runnable_vehiculos.run();
        } else {
            for (int i = 0; i < vehiculos_bkp.size(); i++) {
                if (vehiculos_bkp.get(i).getName().toLowerCase().contains(str)) {
                    adapterVehiculos.listData.add(vehiculos_bkp.get(i));
                }
            }
            runnable_vehiculos.run();
        }
    }

    /**
     * Centers at zoom 17 on every car marker titled with this vehicle id and selects it.
     */
    private void openVehiculoMarker(Vehiculo vehiculo){
        List<Marker> markers = mapboxMap.getMarkers();
        for(Marker m: markers){
            if(m.getTitle().equals(vehiculo.getId()) && m.getSnippet().equals("car")){
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()), 17));
                m.setPosition(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()));
                mapboxMap.selectMarker(m);
            }
        }
    }

    /**
     * Called for each fix from LastLocationCallback. Every fix is stored and saved to the session,
     * but only the first moves the camera, so later fixes leave the user's view alone.
     */
    void updateCurrentLocation(Point location){
        currentLocation = location;
        session.updateLocation(location.latitude(), location.longitude());
        if(!locationFound) {
            locationFound = true;
            setCameraPosition(location);
        }
    }

    /**
     * Animates the map camera to the given location.
     * @param location
     */
    private void setCameraPosition(Point location) {

        // The zoom is fixed at 17, the same level used for markers and the followed car.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    @Override
    @SuppressWarnings({"MissingPermission"})
    public void onStart() {
        // On the first start the engine is still null, because it is built only after the style
        // loads; this re-registration covers later starts after onStop removed the updates.
        super.onStart();
        mapView.onStart();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionsManager turns this answer into a call to onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * No explanation is shown to the user before the system prompt.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    /**
     * After a grant, setup runs again with the stored map, and this time the style load takes the
     * granted branch. After a denial the map stays without location, markers or friends, since
     * those are loaded only in that branch.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            onMapReady(mapboxMap);
        } else {
            Toast.makeText(activity, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView restore its own state when the fragment is recreated.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The screen stays on while the map is in the foreground; onPause clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        // Updates stop when the fragment is not visible and are requested again in onStart.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the fragment's view, since it belongs to that view.
        mapView.onDestroy();
        mSocket.off("reconnect");
        mSocket.off("tracking_location");
        mSocket.off("location");
        mSocket.off("acc_on");
        mSocket.off("acc_off");
        // vehicle_online is removed by reference, so only this fragment's pending reply listener
        // goes.
        if (vehicleOnlineListener != null) {
            mSocket.off("vehicle_online", vehicleOnlineListener);
        }
        // Prevent leaks
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer fragment's registration on the application from being
        // erased by this one's teardown.
        if (unomas != null && unomas.trackingFragment == this) unomas.trackingFragment = null;
    }

    /**
     * List of tracked people for the people dialog. Each row's holder keeps its tracker, so the
     * click handler reads the tracker from the row's tag instead of a position that a filter may
     * have shifted.
     */
    private class TrackersListAdapter extends BaseAdapter {
        private List<Tracker> listData;
        private LayoutInflater layoutInflater;

        private TrackersListAdapter(Context aContext, List<Tracker> trackers) {
            this.listData = trackers;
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
            // Row ids are simply positions, so they change whenever the filter changes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tracker = listData.get(position);

            holder.name.setText(listData.get(position).getUser().getFullname());

            // A non-empty avatar is loaded from s3 + "/avatars/" + file, with a placeholder while
            // it loads and a person icon on error. RGB_565 uses 2 bytes per pixel instead of 4.
            if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals(""))
                Picasso.get().load(s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            else {
                // With no avatar, gender "m" picks the male default image and any other value the
                // female one.
                if(listData.get(position).getUser().getProfile().getGender().equals("m"))
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                else
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }

            // The listener is set again on each bind, but it reads the holder from the tag, so a
            // recycled row opens the tracker it now shows.
            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                openTrackerMarker(h.tracker);
                trackers_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Tracker tracker;
        }
    }

    /**
     * Vehicle list for the devices dialog. Same row layout and holder pattern as the people list,
     * with the vehicle kept in the holder.
     */
    private class VehiculosListAdapter extends BaseAdapter {
        private List<Vehiculo> listData;
        private LayoutInflater layoutInflater;

        private VehiculosListAdapter(Context aContext, List<Vehiculo> vehiculos) {
            this.listData = vehiculos;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.vehiculo = listData.get(position);

            holder.name.setText(listData.get(position).getName());

            // A non-empty photo loads from s3 + "/photos/" + file; an empty one shows the default
            // car drawable, which is also the error image.
            if (!listData.get(position).getPhoto().equals(""))
                Picasso.get().load(s3 + "/photos/" + listData.get(position).getPhoto()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.baseline_directions_car_black_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            else
                Picasso.get().load(R.drawable.baseline_directions_car_black_48).into(holder.avatar);

            // Opens the tapped vehicle's marker and closes the devices dialog.
            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                openVehiculoMarker(h.vehiculo);
                devices_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Vehiculo vehiculo;
        }
    }

    /**
     * Builds a new info window view each time a marker is shown, without reuse. The marker's
     * snippet chooses the person or car layout, and its title is looked up among the trackers or
     * vehicles by id.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;
        private CustomInfoWindow(Context aContext) {
            layoutInflater = LayoutInflater.from(aContext);
        }
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            ViewHolder holder = new ViewHolder();
            View v = layoutInflater.inflate(R.layout.infowindow_tracking, null);
            holder.image = (RoundedImageView) v.findViewById(R.id.image);
            holder.status = (ImageView) v.findViewById(R.id.status);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.follow = (ImageView) v.findViewById(R.id.follow);
            holder.share = (ImageView) v.findViewById(R.id.share);
            holder.directions = (ImageView) v.findViewById(R.id.directions);
            holder.launch = (ImageView) v.findViewById(R.id.launch);

            String title = marker.getTitle();
            // Person windows hide the status dot and all four action icons, leaving the name, time
            // ago and avatar.
            if(marker.getSnippet().equals("person")) {
                holder.status.setVisibility(View.GONE);
                holder.follow.setVisibility(View.GONE);
                holder.share.setVisibility(View.GONE);
                holder.directions.setVisibility(View.GONE);
                holder.launch.setVisibility(View.GONE);
                // The loop does not stop at the first match; each tracker with this id writes the
                // same views again.
                for(Tracker tracker: trackers) {
                    if (title.equals(tracker.getUser().getId())) {
                        holder.title.setText(tracker.getUser().getFullname());
                        holder.description.setText(Utils.timeAgo(tracker.getUpdated()));
                        if (tracker.getUser().getProfile().getAvatar() != null && !tracker.getUser().getProfile().getAvatar().equals(""))
                            Picasso.get().load(
                                    s3 + "/avatars/" + tracker.getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.image);
                        else {
                            if(tracker.getUser().getProfile().getGender().equals("m"))
                                Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                            else
                                Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                        }
                    }
                }
            } else if(marker.getSnippet().equals("car")) {
                // A car whose id matches sets up the status check, texts, photo and all action
                // icons; with no match the window keeps its inflated defaults.
                for (Vehiculo vehiculo : vehiculos) {
                    if (title.equals(vehiculo.getId())) {
                        holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));
                        // The window first shows offline, then asks the server whether this imei
                        // is connected. A single one-time reply listener turns the dot green only
                        // if the answering imei matches this car. The listener of an earlier window
                        // is removed first, so taps without replies do not pile them up.
                        if (vehicleOnlineListener != null)
                            mSocket.off("vehicle_online", vehicleOnlineListener);
                        mSocket.emit("vehicle_online", vehiculo.getImei());
                        mSocket.once("vehicle_online", vehicleOnlineListener = args -> {
                            try{
                                String imei = String.valueOf(args[0]);
                                if(vehiculo.getImei().equals(imei)) {
                                    // The reply marks the followed car as online only when it is
                                    // the car in this window. sendCommand uses that flag to
                                    // choose the socket path.
                                    if(currentCar!=null && currentCar.getId().equals(vehiculo.getId()))
                                        currentCar.setIsOnline(true);
                                    // The reply arrives on the socket thread, so the view is
                                    // changed on the main thread.
                                    activity.runOnUiThread(() -> holder.status.setImageDrawable(getResources().getDrawable(R.drawable.status_online)));
                                }
                            }catch(Exception e){
                            }
                        });
                        // The holder carries the vehicle, so the image and follow handlers, which
                        // get the holder from their tags, act on this car.
                        holder.car = vehiculo;
                        holder.title.setText(vehiculo.getName());
                        // Shows time ago, then speed as a Double; a speed of 42 renders as "... a
                        // 42.0 km/h".
                        holder.description.setText(Utils.timeAgo(vehiculo.getTrackedAt()) + " a " + vehiculo.getSpeed() + " km/h");
                        if (!vehiculo.getPhoto().equals(""))
                            Picasso.get().load(
                                    s3 + "/photos/" + vehiculo.getPhoto()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.baseline_directions_car_black_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.image);
                        else
                            Picasso.get().load(R.drawable.baseline_directions_car_black_48).into(holder.image);
                        // The follow icon starts as "visibility off" only when this car is the one
                        // being followed.
                        if(currentCar!=null)
                            if(currentCar.getId().equals(vehiculo.getId()))
                                holder.follow.setImageDrawable(getResources().getDrawable(R.drawable.baseline_visibility_off_black_24));
                        holder.image.setTag(holder);
                        // Tapping the photo fetches and shows the vehicle's info table.
                        holder.image.setOnClickListener(v1 -> {
                            ViewHolder h = (ViewHolder) v1.getTag();
                            loadTrackingInfo(h.car);
                        });
                        holder.follow.setTag(holder);
                        // Toggles on whether any car is followed: with none, this car becomes
                        // currentCar; with one already followed, the tap clears it, whichever car
                        // that is.
                        holder.follow.setOnClickListener(v1 -> {
                            ViewHolder h = (ViewHolder) v1.getTag();
                            if(currentCar == null) {
                                currentCar = h.car;
                                h.follow.setImageDrawable(getResources().getDrawable(R.drawable.baseline_visibility_off_black_24));
                                showVehicleFunctions();
                                Toast.makeText(activity, getResources().getString(R.string.seguimiento_activado), Toast.LENGTH_SHORT).show();
                            } else {
                                currentCar = null;
                                h.follow.setImageDrawable(getResources().getDrawable(R.drawable.baseline_visibility_black_24));
                                hideVehicleFunctions();
                                Toast.makeText(activity, getResources().getString(R.string.seguimiento_desactivado), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The share dialog gets type "car", this vehicle's id and an empty biz_id
                        // as its arguments.
                        holder.share.setTag(vehiculo);
                        holder.share.setOnClickListener(v1 -> {
                            Vehiculo vehic = (Vehiculo) v1.getTag();
                            SharePinFragment friendsFragment = new SharePinFragment();
                            Bundle bund = new Bundle();
                            bund.putString("type", "car");
                            bund.putString("id", vehic.getId());
                            bund.putString("biz_id", "");
                            friendsFragment.setArguments(bund);
                            friendsFragment.show(fm, "share_car_location");
                        });
                        holder.directions.setTag(vehiculo);
                        // Opens directions to the car's last known point. The image extra stays
                        // empty when the photo is either "" or the text "null".
                        holder.directions.setOnClickListener(v1 -> {
                            Vehiculo vehic = (Vehiculo) v1.getTag();
                            Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                            intent.putExtra("type", "car");
                            intent.putExtra("_title", getResources().getString(R.string.action_location));
                            intent.putExtra("title", vehic.getName());
                            intent.putExtra("tracked_at", vehic.getTrackedAt());
                            if (!vehic.getPhoto().equals("") && !vehic.getPhoto().equals("null"))
                                intent.putExtra("image", s3 + "/photos/" + vehic.getPhoto());
                            else
                                intent.putExtra("image", "");
                            intent.putExtra("lat", vehic.getLat());
                            intent.putExtra("lng", vehic.getLng());
                            startActivity(intent);
                        });
                        holder.launch.setTag(vehiculo);
                        // Only stores the vehicle on the application object; nothing else happens
                        // in this class.
                        holder.launch.setOnClickListener(v1 -> {
                            Vehiculo vehic = (Vehiculo) v1.getTag();
                            unomas.currentCar = vehic;
                        });
                    }
                }
            }
            return v;
        }

        /**
         * One holder per window, holding the views the click handlers change and the car they act
         * on.
         */
        class ViewHolder {
            TextView title, description;
            RoundedImageView image;
            ImageView status, follow, share, directions, launch;
            Vehiculo car;
        }
    }

    /**
     * Two-column rows, name and value, for the vehicle info dialog; the list is fixed once built.
     */
    private class TrackersInfoAdapter extends BaseAdapter {
        private List<Info> listData;
        private LayoutInflater layoutInflater;

        private TrackersInfoAdapter(Context aContext, List<Info> info) {
            this.listData = info;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_info, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.value = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            holder.value.setText(listData.get(position).getValue());

            return convertView;
        }

        class ViewHolder {
            TextView name, value;
        }
    }

    /**
     * Bound to amigos itself rather than a copy, so filterFriends changes what this adapter shows.
     * A tap asks to confirm a tracking request to that friend and closes the dialog.
     */
    private class FriendsListAdapter extends BaseAdapter {
        private List<Friend> listData;
        private LayoutInflater layoutInflater;

        private FriendsListAdapter(Context aContext, List<Friend> friends) {
            this.listData = friends;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_friends_white, null);
                holder = new ViewHolder();
                holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Keeping the friend in the holder lets a recycled row's click act on the friend it
            // currently shows.
            holder.friend = listData.get(position);

            holder.name.setText(listData.get(position).getUser().getFullname());

            if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals(""))
                Picasso.get().load(s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            else {
                if(listData.get(position).getUser().getProfile().getGender().equals("m"))
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                else
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            }

            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                confirmRequestTracking(h.friend);
                friends_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            Friend friend;
        }
    }

    /**
     * POSTs the token to host + "friends" and appends each parsed friend to amigos_bkp, the master
     * list that showFriendSelectorBox copies from.
     */
    private void loadFriends() {
        String url = host + "friends";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iterator = object.keys();
                        Map<String, String> map = new HashMap();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, object.getString(key));
                        }
                        // A reply without "status" throws a NullPointerException here, which the
                        // catch below turns into the connection-error toast.
                        if (map.get("status").equals("OK")) {
                            JSONArray jsonArray = new JSONArray(map.get("friends"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_friend = jsonArray.getJSONObject(i);
                                Iterator<String> it = json_friend.keys();
                                Map<String, String> friend_map = new HashMap();
                                while (it.hasNext()) {
                                    String k = it.next();
                                    friend_map.put(k, json_friend.getString(k));
                                }
                                Friend friend = new Friend();
                                friend.setId(friend_map.get("id"));
                                friend.setUserId(friend_map.get("user_id"));
                                friend.setEstado(friend_map.get("estado"));
                                // The nested "user" field was copied as JSON text, so it is parsed
                                // again to read the name, contact and profile values.
                                JSONObject json_user = new JSONObject(friend_map.get("user"));
                                Iterator<String> it2 = json_user.keys();
                                Map<String, String> user_map = new HashMap();
                                while (it2.hasNext()) {
                                    String k = it2.next();
                                    user_map.put(k, json_user.getString(k));
                                }
                                User user = new User();
                                Profile profile = new Profile();
                                user.setFirstName(user_map.get("first_name"));
                                user.setLastName(user_map.get("last_name"));
                                user.setEmail(user_map.get("email"));
                                profile.setAvatar(user_map.get("avatar"));
                                profile.setPhone(user_map.get("phone"));
                                profile.setGender(user_map.get("gender"));
                                // rank arrives as a string; a missing or non-numeric value reads
                                // as 0.
                                profile.setRank(Utils.toDouble(user_map.get("rank")));
                                Profession profession = new Profession();
                                profession.setName(user_map.get("profession"));
                                profile.setProfession(profession);
                                user.setProfile(profile);
                                friend.setUser(user);
                                amigos_bkp.add(friend);
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * People can always be chosen. Vehicles are clickable only when the subscription check said
     * so; otherwise their icon and label turn gray and the button is disabled.
     */
    private void showTrackingSelector(boolean suscrito){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.rastrear))
                .customView(R.layout.dialog_add_tracking, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton personas = (ImageButton) dialog.getCustomView().findViewById(R.id.personas);
        personas.setOnClickListener(view -> {
            dialog.dismiss();
            showFriendSelectorBox();
        });

        TextView vehiculosTextView = (TextView) dialog.getCustomView().findViewById(R.id.vehiclesTextView);
        ImageButton vehiculos = (ImageButton) dialog.getCustomView().findViewById(R.id.vehiculos);

        if(suscrito) {
            vehiculos.setOnClickListener(view -> {
                dialog.dismiss();
                startActivity(new Intent(activity.getApplicationContext(), SuscribeVehicleActivity.class));
            });
        } else {
            vehiculosTextView.setTextColor(getResources().getColor(R.color.gray));
            // Image tint lists exist from API 21, so older devices get a color filter to gray the
            // same icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                vehiculos.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            else
                vehiculos.setColorFilter(getResources().getColor(R.color.gray));
            vehiculos.setEnabled(false);
        }

        dialog.show();
    }

    /**
     * amigos is refilled from the master list each time, and the adapter is bound to amigos
     * itself, so an earlier filter does not carry over into a new dialog.
     */
    private void showFriendSelectorBox(){
        friends_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.tracking_request))
                .customView(R.layout.content_friends, true)
                .negativeText(R.string.close)
                .build();

        ((EditText) friends_dialog.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterFriends(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amigos.clear();
        amigos.addAll(amigos_bkp);
        ((ListView) friends_dialog.findViewById(R.id.list_friends)).setAdapter(adapterFriends = new FriendsListAdapter(activity, amigos));

        friends_dialog.show();
    }

    /**
     * Edits amigos in place; because the friends adapter holds that same list, notifying it is
     * enough to update the display.
     */
    public void filterFriends(String s) {
        String str = s.toLowerCase();
        amigos.clear();
        if(str.length() == 0){
            amigos.addAll(amigos_bkp);
            runnableFriend.run();
        } else {
            for (int i = 0; i < amigos_bkp.size(); i++) {
                if (amigos_bkp.get(i).getUser().getFullname().toLowerCase().contains(str)) {
                    amigos.add(amigos_bkp.get(i));
                }
            }
            runnableFriend.run();
        }
    }

    /**
     * The request is sent only after the user confirms; cancel sends nothing.
     */
    private void confirmRequestTracking(Friend friend){
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.send_request))
                .content(getResources().getString(R.string.confirm_send_request))
                .positiveText(R.string.send)
                .onPositive((dialog1, which) -> requestTracking(friend))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * POSTs the token and the friend's user id to host + "tracking/friends/request" and reports
     * success or the server's error text in a toast.
     */
    public void requestTracking(Friend friend){
        showProgress(getResources().getString(R.string.sending));
        String url = host + "tracking/friends/request";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject object = new JSONObject(response);
                Iterator<String> iterator = object.keys();
                Map<String, String> map = new HashMap();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    map.put(key, object.getString(key));
                }
                if("OK".equals(map.get("status"))){
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.tracking_request_send), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch(JSONException ex){
                ex.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap();
                map.put("token", usuario.getAuthToken());
                map.put("user_id", friend.getUserId());
                Log.e("PARAMS", paramsForLog(map));
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(stringRequest);
    }

    /**
     * After each socket reconnect, the "register" emit from onCreateView is repeated through the
     * handler.
     */
    private Emitter.Listener onReconnect = args -> {
        handler.post(() -> {
            mSocket.emit("register", usuario.getId());
        });
    };
}

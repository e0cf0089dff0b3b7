/*
 * Shows a Mapbox map that runs searches against the app's backend and plots each hit as a marker,
 * with the device's own location tracked on top. The search state lives in the application
 * object's searchParameters; filter() posts it to the "search" endpoint, fillList turns the
 * response into Result objects, and showResults adds one marker per result. Each result marker is
 * titled with its result's index, so the info window adapter can find the result again in
 * results_list. Saved pins are a second kind of marker, titled with the pin id and given the
 * snippet "pin"; they are created by long press, stored, edited or given pictures through further
 * POST endpoints, and then plotted again through locatePin. Runnables posted on one shared Handler
 * order the map setup, the camera moves and the marker for an object handed over through the
 * application object, and several of them retry every 500 ms until a location fix exists.
 */
package ec.unomas.app.ecommerce;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.squareup.picasso.Picasso;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.ShowImageActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.dialogs.BusinessPopupFragment;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.JobPopupFragment;
import ec.unomas.app.dialogs.PinsFragment;
import ec.unomas.app.dialogs.PlacePopupFragment;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.dialogs.PublishStreamFragment;
import ec.unomas.app.dialogs.ShareLocationFragment;
import ec.unomas.app.dialogs.SharePinFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Pin;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Result;
import ec.unomas.app.models.Source;
import ec.unomas.app.models.Stream;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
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
 * Acts as its own map-ready callback, long-press listener and permissions listener, so map setup,
 * pin creation and the permission retry all run back through this fragment.
 */
public class SearchFragment extends Fragment implements OnMapReadyCallback, MapboxMap.OnMapLongClickListener , PermissionsListener {

    /**
     * The location engine is asked for an update every UPDATE_INTERVAL_IN_MILLISECONDS (1000 ms),
     * but may deliver them as often as every 500 ms when fixes arrive sooner.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    /**
     * Request code for the fallback permission request made when initializeLocationEngine throws;
     * onRequestPermissionsResult matches it and schedules initMap again.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION_RESULT = 25;
    /**
     * A single callback instance is kept so the same object can be passed to
     * requestLocationUpdates and later to removeLocationUpdates; a different instance would not be
     * unregistered.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    private Activity activity;
    private MapView mapView;
    private PermissionsManager permissionsManager;
    /**
     * Latest device fix, stored by updateCurrentLocation. It stays null until the first successful
     * location callback, and the camera and share runnables wait on it.
     */
    private Point currentLocation = null;
    private LocationEngine locationEngine;
    private String host;
    private String s3;
    private ProgressDialog progressDialog;
    private Intent startSyncServiceIntent = null;
    private UNOMAS unomas;
    /**
     * Pins currently plotted. The info window finds a pin here by comparing the marker title with
     * the pin id; cleanResults replaces the list with an empty one.
     */
    private List<Pin> pins_list = new ArrayList<>();
    /**
     * Accumulates results across pages, because showResults appends instead of replacing. The info
     * window looks a result up here by index, so a marker whose result is missing here gets an
     * empty result view.
     */
    private List<Result> results_list = new ArrayList<>();
    private FloatingActionButton cleanPins = null;
    private LocationComponent locationComponent = null;
    private Handler handler = new Handler();
    private MapboxMap mapboxMap = null;
    /**
     * Target position for the push*Marker runnables. onMapReady sets it from the watched object
     * before posting the runnable, so the marker lands where the camera was moved.
     */
    private LatLng currentLoc = null;
    /**
     * Copy of the publication to show, taken in onMapReady, because pushPubMarker runs a second
     * later and filter() can clear unomas.currentPub in between.
     */
    private Publication watchedPub = null;
    /**
     * Holds the temporary long-press marker, or the last destination marker, so the add-pin dialog
     * and storePin can remove it.
     */
    private Marker new_marker_obj = null;
    /**
     * Point of the last long press; showAddPinDialog prefills the latitude and longitude fields
     * from it.
     */
    private LatLng new_marker_location = null;
    private User usuario = new User();
    /**
     * Polls every 500 ms until a fix exists, then animates the camera to it at zoom 17 and stops
     * rescheduling itself. onDestroyView removes any pending run.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                // Reposts itself instead of giving up, so a camera request made before GPS answers
                // is served as soon as the first fix arrives.
                handler.postDelayed(this, 500);
            }
        }
    };
    private FloatingActionButton moreBtn;
    SessionManager session;
    private View view;
    private Socket mSocket;
    private FragmentManager fm;
    /**
     * Same polling pattern as runnableCam. Once a fix exists it opens the share dialog with the
     * fix's latitude and longitude passed as "lat" and "lng" arguments.
     */
    Runnable shareMyLocationRuunable = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                ShareLocationFragment shareLocationFragment = new ShareLocationFragment();
                Bundle b = new Bundle();
                b.putDouble("lat", currentLocation.latitude());
                b.putDouble("lng", currentLocation.longitude());
                shareLocationFragment.setArguments(b);
                shareLocationFragment.show(fm, "share_location");
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Reads unomas.currentPin when it runs, not when it is posted, so whatever pin was stored last
     * gets plotted; locatePin is forced onto the UI thread.
     */
    private Runnable pushPin = () -> activity.runOnUiThread(() -> locatePin(unomas.currentPin));
    /**
     * Sets up location display once permission is granted. It waits for the style, sets compass
     * margins, starts the engine, enables the location puck and moves the camera. Without
     * permission it creates a PermissionsManager bound to this fragment and asks again. It is
     * posted from several places, so each step must tolerate running more than once.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                mapboxMap.getStyle(style -> {
                    int px_x;
                    int px_y;
                    // Older devices up to KitKat get larger margins (25 dp top, 70 dp right) than
                    // newer ones (15 dp top, 60 dp right).
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        px_y = 25;
                        px_x = 70;
                    } else {
                        px_y = 15;
                        px_x = 60;
                    }
                    // Margins are given in dp and scaled by display density; at density 2.0 on a
                    // newer device the top margin becomes 30 px and the right margin 120 px.
                    float scale = getResources().getDisplayMetrics().density;
                    // setCompassMargins takes left, top, right, bottom, so only the top and right
                    // margins are moved.
                    mapboxMap.getUiSettings().setCompassMargins(0, (int) (px_y * scale), (int) (px_x * scale), 0);
                    // The engine starts before the component is enabled, so location callbacks are
                    // already registered when the puck appears.
                    initializeLocationEngine();
                    enableLocationComponent(style);
                    // The 400 ms delay gives the engine a chance to report a first fix; if none
                    // has arrived yet, runnableCam keeps polling by itself.
                    handler.postDelayed(runnableCam, 400);
                });
            } else {
                // The new manager reports back through onPermissionResult, which posts initMap
                // again on a grant.
                permissionsManager = new PermissionsManager(SearchFragment.this);
                permissionsManager.requestLocationPermissions(activity);
            }
        }
    };
    /**
     * Builds a one-off result for the pub kept when this was posted and marks it at
     * currentLoc. Its index is the marker count before adding, for example 3 when three markers
     * already exist.
     */
    private Runnable pushPubMarker = new Runnable() {
        @Override
        public void run() {
            // Stream markers are removed before the marker count is taken, so they are not counted
            // in the index below.
            cleanStreams();
            Result result = new Result();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            result.setIndex(pointIndex);
            result.setId(watchedPub.getId());
            result.setType("pub");
            Source source = new Source();
            source.setName(watchedPub.getTitle());
            source.setDescription(watchedPub.getDescription());
            source.setTipo(watchedPub.getType());
            // Only the first image becomes the result image; a publication without images leaves
            // the image unset.
            if (watchedPub.getImages().size() > 0) {
                source.setImage(watchedPub.getImages().get(0).getFilename());
            }
            source.setLat(watchedPub.getLat());
            source.setLng(watchedPub.getLng());
            result.setSource(source);
            // The result joins results_list so the info window can find it through the marker
            // title, which carries the same index.
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.marker_user);
            // The snippet carries the result type, so the info window takes its generic result
            // branch rather than the pin, destination or new-pin branches.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            // The clear button appears once a marker exists, giving the user a way to remove it.
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    /**
     * Plots unomas.currentBiz at currentLoc as a "biz" result. Because the type is fixed to "biz",
     * only the "biz" branch of the outer switch can match, and the icon depends on the business
     * type code; a code with no case keeps the default pin icon.
     */
    private Runnable pushBizMarker = new Runnable() {
        @Override
        public void run() {
            cleanStreams();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            Result result = new Result();
            result.setIndex(pointIndex);
            result.setId(unomas.currentBiz.getId());
            result.setType("biz");
            Source source = new Source();
            source.setBizId(unomas.currentBiz.getId());
            source.setActivity(unomas.currentBiz.getActivity());
            source.setName(unomas.currentBiz.getName());
            source.setTipo(unomas.currentBiz.getBusinessType().getCode());
            source.setDescription(unomas.currentBiz.getDescription());
            source.setImage(unomas.currentBiz.getLogo());
            source.setLat(unomas.currentBiz.getLat());
            source.setLng(unomas.currentBiz.getLng());
            result.setSource(source);
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.pin);
            // Mirrors the icon choice in showResults so a business opened directly looks the same
            // as one found by search.
            switch (result.getType()) {
                case "pub":
                    icon = iconFactory.fromResource(R.drawable.marker_user);
                    break;
                case "biz":
                case "item":
                    switch (result.getSource().getTipo()) {
                        case "tour":
                            icon = iconFactory.fromResource(R.drawable.marker_tour);
                            break;
                        case "serv":
                            icon = iconFactory.fromResource(R.drawable.marker_serv);
                            break;
                        case "tran":
                            icon = iconFactory.fromResource(R.drawable.marker_tran);
                            break;
                        case "prod":
                            icon = iconFactory.fromResource(R.drawable.marker_prod);
                            break;
                        case "rest":
                            icon = iconFactory.fromResource(R.drawable.marker_rest);
                            break;
                        case "edu":
                            icon = iconFactory.fromResource(R.drawable.marker_edu);
                            break;
                        case "fun":
                            icon = iconFactory.fromResource(R.drawable.marker_fun);
                            break;
                        case "host":
                            icon = iconFactory.fromResource(R.drawable.marker_host);
                            break;
                        case "inmo":
                            icon = iconFactory.fromResource(R.drawable.marker_inmo);
                            break;
                        case "mun":
                            icon = iconFactory.fromResource(R.drawable.marker_mun);
                            break;
                        case "freelance":
                            icon = iconFactory.fromResource(R.drawable.marker_freelance);
                            break;
                        case "deliver":
                            icon = iconFactory.fromResource(R.drawable.marker_dealer);
                            break;
                        case "burdel":
                            icon = iconFactory.fromResource(R.drawable.marker_burdel);
                            break;
                        case "agency":
                            icon = iconFactory.fromResource(R.drawable.marker_agency);
                            break;
                        case "corp":
                            icon = iconFactory.fromResource(R.drawable.marker_store);
                            break;
                    }
                    break;
                case "taxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "mototaxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "delivery":
                    icon = iconFactory.fromResource(R.drawable.marker_dealer);
                    break;
                case "job":
                    icon = iconFactory.fromResource(R.drawable.marker_job);
                    break;
                case "events":
                    icon = iconFactory.fromResource(R.drawable.marker_event);
                    break;
                case "tour":
                    icon = iconFactory.fromResource(R.drawable.marker_tour);
                    break;
                case "burdel":
                    icon = iconFactory.fromResource(R.drawable.marker_burdel);
                    break;
                case "agency":
                    icon = iconFactory.fromResource(R.drawable.marker_agency);
                    break;
                case "corp":
                    icon = iconFactory.fromResource(R.drawable.marker_store);
                    break;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    /**
     * Plots unomas.currentItem at currentLoc, using the item's business for name, logo, activity
     * and location, and the item's own name and first image for title and photo. The icon comes
     * from the business type code, and an unmatched code keeps the default pin.
     */
    private Runnable pushItemMarker = new Runnable() {
        @Override
        public void run() {
            cleanStreams();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            Result result = new Result();
            result.setIndex(pointIndex);
            result.setId(unomas.currentItem.getId());
            result.setType("item");
            Source source = new Source();
            // The item result carries its business id, which the info window and popups send on as
            // "biz_id".
            source.setBizId(unomas.currentItem.getBusiness().getId());
            source.setActivity(unomas.currentItem.getBusiness().getActivity());
            source.setName(unomas.currentItem.getBusiness().getName());
            source.setTipo(unomas.currentItem.getBusiness().getBusinessType().getCode());
            source.setTitle(unomas.currentItem.getName());
            source.setDescription(unomas.currentItem.getDescription());
            source.setImage(unomas.currentItem.getBusiness().getLogo());
            if (unomas.currentItem.getImages().size() > 0) {
                source.setPhoto(unomas.currentItem.getImages().get(0).getFilename());
            }
            source.setLat(unomas.currentItem.getBusiness().getLat());
            source.setLng(unomas.currentItem.getBusiness().getLng());
            result.setSource(source);
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.pin);
            switch (result.getSource().getTipo()) {
                case "prod":
                    icon = iconFactory.fromResource(R.drawable.marker_prod);
                    break;
                case "serv":
                    icon = iconFactory.fromResource(R.drawable.marker_serv);
                    break;
                case "freelance":
                    icon = iconFactory.fromResource(R.drawable.marker_freelance);
                    break;
                case "taxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "mototaxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "rest":
                    icon = iconFactory.fromResource(R.drawable.marker_rest);
                    break;
                case "host":
                    icon = iconFactory.fromResource(R.drawable.marker_host);
                    break;
                case "fun":
                    icon = iconFactory.fromResource(R.drawable.marker_fun);
                    break;
                case "tran":
                    icon = iconFactory.fromResource(R.drawable.marker_tran);
                    break;
                case "deliver":
                    icon = iconFactory.fromResource(R.drawable.marker_dealer);
                    break;
                case "edu":
                    icon = iconFactory.fromResource(R.drawable.marker_edu);
                    break;
                case "inmo":
                    icon = iconFactory.fromResource(R.drawable.marker_inmo);
                    break;
                case "mun":
                    icon = iconFactory.fromResource(R.drawable.marker_mun);
                    break;
                case "tour":
                    icon = iconFactory.fromResource(R.drawable.marker_tour);
                    break;
                case "burdel":
                    icon = iconFactory.fromResource(R.drawable.marker_burdel);
                    break;
                case "agency":
                    icon = iconFactory.fromResource(R.drawable.marker_agency);
                    break;
                case "corp":
                    icon = iconFactory.fromResource(R.drawable.marker_store);
                    break;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    /**
     * Plots unomas.currentJob with the fixed job icon. The position and business fields come from
     * the job's business, while the job's cargo is kept for the info window text.
     */
    private Runnable pushJobMarker = new Runnable() {
        @Override
        public void run() {
            cleanStreams();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            Result result = new Result();
            result.setIndex(pointIndex);
            result.setId(unomas.currentJob.getId());
            result.setType("job");
            Source source = new Source();
            source.setBizId(unomas.currentJob.getBiz().getId());
            source.setActivity(unomas.currentJob.getBiz().getActivity());
            source.setName(unomas.currentJob.getBiz().getName());
            source.setCargo(unomas.currentJob.getCargo());
            source.setDescription(unomas.currentJob.getDescription());
            source.setImage(unomas.currentJob.getBiz().getLogo());
            source.setLat(unomas.currentJob.getBiz().getLat());
            source.setLng(unomas.currentJob.getBiz().getLng());
            result.setSource(source);
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.marker_job);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    /**
     * Plots unomas.currentEvent as an "events" result using the event's own coordinates, and its
     * business for name, logo and activity.
     */
    private Runnable pushEventMarker = new Runnable() {
        @Override
        public void run() {
            cleanStreams();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            Result result = new Result();
            result.setIndex(pointIndex);
            result.setId(unomas.currentEvent.getId());
            result.setType("events");
            Source source = new Source();
            source.setBizId(unomas.currentEvent.getBusiness().getId());
            source.setActivity(unomas.currentEvent.getBusiness().getActivity());
            source.setName(unomas.currentEvent.getBusiness().getName());
            source.setTitle(unomas.currentEvent.getTitle());
            source.setDescription(unomas.currentEvent.getDescription());
            source.setImage(unomas.currentEvent.getBusiness().getLogo());
            source.setPhoto(unomas.currentEvent.getPhoto());
            source.setLat(unomas.currentEvent.getLat());
            source.setLng(unomas.currentEvent.getLng());
            result.setSource(source);
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.marker_event);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    /**
     * Plots unomas.currentPlace under the type "tour", so the info window, the directions extra
     * and the popup all treat it like a tour search result.
     */
    private Runnable pushPlaceMarker = new Runnable() {
        @Override
        public void run() {
            cleanStreams();
            String pointIndex = String.valueOf(mapboxMap.getMarkers().size());
            Result result = new Result();
            result.setIndex(pointIndex);
            result.setId(unomas.currentPlace.getId());
            result.setType("tour");
            Source source = new Source();
            source.setBizId(unomas.currentPlace.getBusiness().getId());
            source.setActivity(unomas.currentPlace.getBusiness().getActivity());
            source.setName(unomas.currentPlace.getBusiness().getName());
            source.setTitle(unomas.currentPlace.getName());
            source.setDescription(unomas.currentPlace.getDescription());
            source.setImage(unomas.currentPlace.getBusiness().getLogo());
            if (unomas.currentPlace.getImages().size() > 0) {
                source.setPhoto(unomas.currentPlace.getImages().get(0).getFilename());
            }
            source.setLat(unomas.currentPlace.getLat());
            source.setLng(unomas.currentPlace.getLng());
            result.setSource(source);
            results_list.add(result);
            //map
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.marker_tour);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(currentLoc)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
            //ver popup
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (markerOptions.getTitle().equals(pointIndex)) {
                    mapboxMap.selectMarker(marker);
                }
            }
            if (!cleanPins.isShown())
                cleanPins.show();
        }
    };
    private Runnable reproduceStreams = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Runs on every socket reconnect and posts to the handler, so the emits run on the handler's
     * thread rather than the socket's. It registers the user id again and, in taxi mode, the taxi
     * id as well.
     */
    private Emitter.Listener onReconnect = args -> {
        SearchFragment.this.handler.post(() -> {
            // The registration is repeated after each reconnect, since the register call in
            // onCreateView happens only once.
            SearchFragment.this.mSocket.emit("register", SearchFragment.this.usuario.getId());
            if (session.isTaxiEnable()) {
                SearchFragment.this.mSocket.emit("register_taxi", session.getTaxiId());
            }
        });
    };

    /**
     * Builds the view and all shared state before the map exists. The map itself arrives later
     * through getMapAsync and onMapReady. The method ends by running a search at once with the
     * best position known, so results can appear without user input.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        activity = getActivity();
        // The application object holds all cross-screen state used here: search parameters, the
        // current pin or result, and the objects to watch.
        unomas = (UNOMAS) activity.getApplication();
        // Publishes this fragment on the application object so other parts of the app can reach
        // it.
        unomas.searchFragment = this;
        // Every dialog here is shown through the parent fragment manager kept in fm.
        fm = getParentFragmentManager();
        permissionsManager = new PermissionsManager(this);
        // The first search after the view is created starts from offset 0 rather than continuing
        // an earlier page.
        unomas.searchParameters.setSkip(0);
        //user data
        // Session Manager
        session = new SessionManager(activity.getApplicationContext());
        // The user model is rebuilt from the values stored in the session; keys missing there
        // simply give null fields.
        HashMap<String, String> user = session.getUserDetails();
        // get user data from session
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setStyle(user.get("style"));
        usuario.getProfile().setLang(user.get("lang"));
        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));
        country.setIso(user.get("country_iso"));
        usuario.getProfile().setCountry(country);
        usuario.getProfile().setEdad(user.get("edad"));
        usuario.getProfile().setLang(user.get("lang"));
        // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing or null
        // value reads as false.
        usuario.getProfile().setHasCab(Boolean.parseBoolean(user.get("has_cab")));
        usuario.getProfile().setHasBike(Boolean.parseBoolean(user.get("has_bike")));
        usuario.getProfile().setDeliveryGuy(Boolean.parseBoolean(user.get("is_delivery_guy")));
        City myCity = new City();
        myCity.setId(user.get("city_id"));
        myCity.setName(user.get("city_name"));
        usuario.getProfile().setCity(myCity);
        // The socket comes from the application object and is shared, so listeners attached here
        // must be detached in onDestroyView.
        mSocket = unomas.getSocket();
        // The reconnect listener is attached before the first register emit, so a reconnect right
        // after creation still registers the user.
        mSocket.on("reconnect", onReconnect);
        mSocket.emit("register", usuario.getId());
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        //Mapbox
        mapView = view.findViewById(R.id.mapview);
        // Mapbox needs every lifecycle event forwarded to the MapView, starting with onCreate
        // before getMapAsync; the remaining forwards are in onStart through onDestroyView.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        FloatingActionButton mov2Current = view.findViewById(R.id.mov2Current);
        // Does nothing until the map is ready. With a fix, it shows the puck again and recentres
        // after 300 ms; without one, it reruns initMap, which asks for permission if needed.
        mov2Current.setOnClickListener(view1 -> {
            if (mapboxMap!=null) {
                if(currentLocation!=null){
                    toggleLocation(true);
                    handler.postDelayed(runnableCam, 300);
                } else {
                    handler.post(initMap);
                }
            }
        });
        FloatingActionButton shareMyLocation = view.findViewById(R.id.shareMyLocation);
        // Opens the share dialog only when a fix exists; otherwise a toast asks the user to turn
        // on GPS, so the runnable's own waiting branch is not used from here.
        shareMyLocation.setOnClickListener(view1 -> {
            if (mapboxMap!=null) {
                if (currentLocation != null) {
                    handler.post(shareMyLocationRuunable);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
                }
            }
        });
        FloatingActionButton listPins = view.findViewById(R.id.listPins);
        // Lists saved pins with the method "locate", so a pin chosen there can be placed on the
        // map.
        listPins.setOnClickListener(view1 -> {
            PinsFragment pinsFragment = new PinsFragment();
            Bundle b = new Bundle();
            b.putString("method", "locate");
            pinsFragment.setArguments(b);
            pinsFragment.show(fm, "list_pins");
        });
        moreBtn = view.findViewById(R.id.moreBtn);
        // Calls filter() directly rather than prefilter(), so the saved position and skip offset
        // stay as they are and the next page is requested.
        moreBtn.setOnClickListener(view1 -> filter());
        // The more button stays hidden until a search returns a full page.
        toggleMoreBtn(false);
        cleanPins = view.findViewById(R.id.cleanPins);
        // Clears the map and forgets the current business, and also resets searchParameters,
        // including its skip offset, so the next search starts again.
        cleanPins.setOnClickListener((view1) -> {
            unomas.currentBiz = null;
            unomas.searchParameters.init();
            cleanResults();
        });
        // Hidden until some marker exists on the map.
        cleanPins.hide();
        prefilter();
        return view;
    }

    /**
     * Stores the map, installs the info window adapter and loads the style chosen in the profile.
     * When the style is ready it starts location setup, either directly or after a permission
     * request. It then opens one watched object if a watch was asked for, or reruns the search
     * when an account or id filter is set.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(activity));
        // Registered once per map here, as initMap may run several times.
        this.mapboxMap.addOnMapLongClickListener(this);
        String styleUrl;
        // The style string from the session picks the style URL; any value other than the three
        // listed gets the default style.
        switch (usuario.getProfile().getStyle()) {
            case "SATELLITE":
                styleUrl = "mapbox://styles/mapuser/cka4gf5sj03vv1ilyv1mo6lp5";
                break;
            case "LIGHT":
                styleUrl = "mapbox://styles/mapbox/light-v10";
                break;
            case "NORMAL":
                styleUrl = "mapbox://styles/mapuser/cj0brxz5300322rnovlrgsk52";
                break;
            default:
                styleUrl = "mapbox://styles/mapuser/cioqisbd00000bpnk21xbdzuy";
                break;
        }
        // Location setup waits until the style is loaded, because the location component needs a
        // loaded style.
        this.mapboxMap.setStyle(new Style.Builder().fromUrl(styleUrl), style -> {
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                handler.postDelayed(initMap, 100);
            } else {
                permissionsManager.requestLocationPermissions(activity);
                // initMap is posted after 3 seconds whether or not the user has answered yet; if
                // permission is still missing then, initMap asks again.
                handler.postDelayed(initMap, 3000);
            }
        });
        session.isStreamsEnable();
        // The watch branches are checked in a fixed order (publication, event, job, item, place,
        // business) and the first one that is set wins. watchCurrent is cleared so a later
        // onMapReady does not reopen it. Each branch moves the camera to zoom 16, tilt 7 and posts
        // its marker a second later.
        if (unomas.currentPub!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            // The publication is copied into watchedPub because filter() can null
            // unomas.currentPub before pushPubMarker runs.
            watchedPub = unomas.currentPub;
            currentLoc = new LatLng(unomas.currentPub.getLat(), unomas.currentPub.getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            // The one-second delay lets the style and the camera move settle before the marker is
            // added and selected.
            handler.postDelayed(pushPubMarker, 1000);
        } else if (unomas.currentEvent!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            currentLoc = new LatLng(unomas.currentEvent.getLat(), unomas.currentEvent.getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            handler.postDelayed(pushEventMarker, 1000);
        } else if (unomas.currentJob!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            // Jobs have no coordinates of their own here, so the camera goes to the job's
            // business.
            currentLoc = new LatLng(unomas.currentJob.getBiz().getLat(), unomas.currentJob.getBiz().getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            handler.postDelayed(pushJobMarker, 1000);
        } else if (unomas.currentItem!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            // Items are placed at their business's coordinates as well.
            currentLoc = new LatLng(unomas.currentItem.getBusiness().getLat(), unomas.currentItem.getBusiness().getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            handler.postDelayed(pushItemMarker, 1000);
        } else if (unomas.currentPlace!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            currentLoc = new LatLng(unomas.currentPlace.getLat(), unomas.currentPlace.getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            handler.postDelayed(pushPlaceMarker, 1000);
        } else if (unomas.currentBiz!=null && unomas.watchCurrent) {
            unomas.watchCurrent = false;
            currentLoc = new LatLng(unomas.currentBiz.getLat(), unomas.currentBiz.getLng());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLoc)
                            .zoom(16)
                            .tilt(7)
                            .build()));
            handler.postDelayed(pushBizMarker, 1000);
        } else if (!unomas.searchParameters.getAccount().equals("")) {
            prefilter();
        } else if (!unomas.searchParameters.getId().equals("")) {
            prefilter();
        }
    }

    /**
     * Forwards the system result to PermissionsManager, which in turn calls onPermissionResult.
     * The fallback request code from initializeLocationEngine also schedules initMap after one
     * second.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION_RESULT: {
                handler.postDelayed(initMap, 1000);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Starts creating a pin at the pressed point. It gives short haptic feedback, clears stream
     * and destination markers, adds a temporary pin marker and opens the add-pin dialog. Returning
     * false lets other long-click listeners receive the event too.
     */
    @SuppressWarnings( {"MissingPermission"})
    @Override
    public boolean onMapLongClick(@NonNull LatLng point) {
        Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The device is only asked to vibrate, for 50 ms, if it has a vibrator.
        if (vibe.hasVibrator()) {
            vibe.vibrate(50);
        }
        // The point is kept for showAddPinDialog, which copies it into the editable latitude and
        // longitude fields.
        new_marker_location = point;
        cleanPins.show();
        cleanStreams();
        cleanDestinations();
        //map
        IconFactory iconFactory = IconFactory.getInstance(activity);
        Icon icon = iconFactory.fromResource(R.drawable.pin);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new_marker_location)
                .icon(icon);
        // The temporary marker has no title and no snippet, so the info window shows the "new pin"
        // layout, and storePin or cancel remove it through new_marker_obj.
        new_marker_obj = mapboxMap.addMarker(markerOptions);
        showAddPinDialog();
        return false;
    }

    /**
     * Set up the LocationEngine and the parameters for querying the device's location
     */
    private void initializeLocationEngine() {
        try {
            // initMap can run several times; the old registration is removed first so the previous
            // engine stops calling the shared callback.
            if (locationEngine != null) {
                locationEngine.removeLocationUpdates(callback);
            }
            locationEngine = LocationEngineProvider.getBestLocationEngine(activity.getApplicationContext());
            LocationEngineRequest request = buildEngineRequest();
            locationEngine.requestLocationUpdates(request, callback, null);
            // The last known location is requested as well, so a cached fix can arrive before the
            // first periodic update.
            locationEngine.getLastLocation(callback);
        } catch (Exception e) {
            // Any failure while starting the engine, such as a permission exception, is answered
            // by a system request for fine location with code 25, which onRequestPermissionsResult
            // turns into another initMap.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION_RESULT);
        }
    }

    /**
     * Set the LocationEngineRequest parameters
     */
    private LocationEngineRequest buildEngineRequest() {
        // With these constants the request asks for high-accuracy updates every 1000 ms, accepting
        // them as often as every 500 ms.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Initializes the LocationComponent
     */
    @SuppressWarnings("MissingPermission")
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        // Any failure is ignored, so the map keeps working without the location puck;
        // toggleLocation later tolerates a component that never activated.
        try {
            locationComponent = mapboxMap.getLocationComponent();
            // Activate the LocationComponent
            locationComponent.activateLocationComponent(activity, loadedMapStyle);
            // Enable to make component visible
            toggleLocation(true);
            // Set the component's camera mode
            locationComponent.setCameraMode(CameraMode.TRACKING);
            // Set the component's render mode
            locationComponent.setRenderMode(RenderMode.COMPASS);
        } catch (Exception e) {
        }
    }

    /**
     * Failures are ignored, so calling this before enableLocationComponent has set
     * locationComponent, or before activation succeeded, changes nothing.
     */
    private void toggleLocation(boolean flag) {
        try {
            locationComponent.setLocationComponentEnabled(flag);
        } catch (Exception e) {
        }
    }

    /**
     * Called from LastLocationCallback on each fix. It stores the fix and copies it into the
     * session, which prefilter and the taxi distance read when no live fix exists yet.
     */
    void updateCurrentLocation(Point currentLoc) {
        currentLocation = currentLoc;
        // Saving every fix in the session lets a later search start from the last known position,
        // even before the engine reports again.
        session.updateLocation(currentLoc.latitude(), currentLoc.longitude());
        // In taxi mode the camera jumps, without animation, to each new fix at zoom 16 and tilt
        // 10, so the map follows the device; this is skipped until the map is ready.
        if (session.isTaxiEnable() && mapboxMap!=null) {
            LatLng currentLocLatLng = new LatLng(currentLoc.latitude(), currentLoc.longitude());
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(currentLocLatLng)
                            .zoom(16)
                            .tilt(10)
                            .build()));
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
     */
    public void toggleMoreBtn(boolean flag) {
        if (flag) {
            moreBtn.setVisibility(View.VISIBLE);
        } else {
            moreBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Animates to the given point at zoom 17; before the map is ready it does nothing.
     */
    private void setCameraPosition(Point location) {
        if (mapboxMap!=null)
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * Returns null until onMapReady has run.
     */
    public MapboxMap getMapboxInstance() {
        return mapboxMap;
    }

    /**
     * Resets the map and every list of shown results. mapboxMap is used unchecked, so this expects
     * the map to be ready. The skip offset is not touched here, which is why the clear button
     * calls searchParameters.init() first.
     */
    public void cleanResults() {
        // removeAnnotations clears every marker at once: results, pins, the temporary pin and
        // destinations alike.
        mapboxMap.removeAnnotations();
        cleanPins.hide();
        unomas.currentResult = null;
        // New empty lists are assigned rather than cleared, so any list reference taken earlier
        // keeps its old contents.
        results_list = new ArrayList<>();
        pins_list = new ArrayList<>();
        if (unomas.resultFragment != null)
            unomas.resultFragment.emptyResults();
        handler.post(reproduceStreams);
        toggleMoreBtn(false);
    }

    /**
     * Sets the search centre and then searches. The live fix is used when present; before the
     * first fix the position last saved in the session is used instead.
     */
    public void prefilter() {
        if (currentLocation!=null) {
            unomas.searchParameters.setLat(currentLocation.latitude());
            unomas.searchParameters.setLng(currentLocation.longitude());
        } else {
            unomas.searchParameters.setLat(session.getLat());
            unomas.searchParameters.setLng(session.getLng());
        }
        filter();
    }

    /**
     * Posts the current searchParameters to the "search" endpoint and handles the reply on the
     * main thread. It advances the skip offset, widens taxi searches step by step when nothing is
     * found, shows or hides the more button, and plots what was kept.
     */
    public void filter() {
        showProgress(getResources().getString(R.string.searching));
        // Every call uses the app-wide request queue.
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url =  host + "search";
        Log.e("URL", url);
        // The body fields come from getParams below, which Volley calls when it builds the request
        // body, so the parameters are read at send time.
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog is dismissed before the detached check, so it closes
                    // even when the fragment has left its activity.
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        List<Result> aux_list;
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        // JSONObject.getString turns every value into text, so nested arrays such
                        // as "results" are kept as JSON text and parsed again below.
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        // The whole response is flattened to strings first. A response without
                        // "status" or with a non-OK one shows the server's "error" text.
                        if ("OK".equals(map.get("status"))) {
                            JSONArray raw_results = new JSONArray(map.get("results"));
                            aux_list = fillList(raw_results);
                            // The skip offset advances by the raw count the server returned, not
                            // by the number of results kept after filtering. An empty page adds
                            // 0, so the taxi retry below repeats the same offset.
                            unomas.searchParameters.addSkip(raw_results.length());
                            if (aux_list.size()==0) {
                                // Taxi searches widen the distance by 2 and search again from a
                                // fresh position until the distance reaches 12. Starting from 1,
                                // as the taxi buttons do, the searches run at 1, 3, 5, 7, 9, 11
                                // and 13, and only after 13 is the user told that no taxis are
                                // near.
                                if (unomas.searchParameters.getType().equals("taxis")) {
                                    if (unomas.searchParameters.getDistance() < 12) {
                                        unomas.searchParameters.setDistance(unomas.searchParameters.getDistance() + 2);
                                        prefilter();
                                    } else {
                                        toggleMoreBtn(false);
                                        // When a spoken search is active the message is read
                                        // aloud; otherwise it is shown as a toast.
                                        if (unomas.searchParameters.isSpeak()) {
                                            unomas.mainActivity.speak(getResources().getString(R.string.no_hay_taxis_cerca));
                                        } else {
                                            Toast.makeText(activity, getResources().getString(R.string.no_hay_taxis_cerca), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    toggleMoreBtn(false);
                                    if (unomas.searchParameters.isSpeak()) {
                                        unomas.mainActivity.speak(getResources().getString(R.string.sin_resultados));
                                    } else {
                                        Toast.makeText(activity, getResources().getString(R.string.sin_resultados), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // The "more" button appears only when a full page came back,
                                // meaning the server returned at least the limit. A short page
                                // means there is nothing further to load.
                                if (raw_results.length() < unomas.searchParameters.getLimit()) {
                                    toggleMoreBtn(false);
                                } else {
                                    toggleMoreBtn(true);
                                }
                            }
                            // Once something was found, the objects kept for a watch request are
                            // dropped, so the marker runnables and onMapReady do not use stale
                            // ones.
                            if (aux_list.size() > 0) {
                                unomas.currentPlace = null;
                                unomas.currentPub = null;
                                unomas.currentBiz = null;
                                unomas.currentJob = null;
                                unomas.currentItem = null;
                                showResults(aux_list);
                                // The result list screen, when it exists, receives the same page
                                // of results as the map.
                                if (unomas.resultFragment != null)
                                    unomas.resultFragment.showResults(aux_list);
                            }
                        } else {
                            // Any status other than "OK", including a missing one, shows the
                            // server's "error" text as a toast.
                            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the dialog is already closed, so
                        // the screen stays as it was.
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            // Every value is sent as a form string; distance, limit, skip, lat and lng are
            // converted with String.valueOf.
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("search_token", unomas.searchParameters.getToken());
                MyData.put("id", unomas.searchParameters.getId());
                MyData.put("account", unomas.searchParameters.getAccount());
                MyData.put("type", unomas.searchParameters.getType());
                MyData.put("tipo", unomas.searchParameters.getTipo());
                MyData.put("category", unomas.searchParameters.getCategory());
                MyData.put("proximity", unomas.searchParameters.getProximity());
                MyData.put("distance", String.valueOf(unomas.searchParameters.getDistance()));
                MyData.put("country", unomas.searchParameters.getCountry());
                MyData.put("province", unomas.searchParameters.getProvince());
                MyData.put("city", unomas.searchParameters.getCity());
                MyData.put("limit", String.valueOf(unomas.searchParameters.getLimit()));
                // The skip offset sent is the one at send time, which the previous response
                // advanced.
                MyData.put("skip", String.valueOf(unomas.searchParameters.getSkip()));
                MyData.put("lat", String.valueOf(unomas.searchParameters.getLat()));
                MyData.put("lng", String.valueOf(unomas.searchParameters.getLng()));
                return MyData;
            }
        };
        // Volley's default timeout with 0 retries means the request is sent exactly once and never
        // retried by Volley, and a stalled search fails instead of searching for ever.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0f));
        queue.add(sr);
    }

    /**
     * Turns search hits into results. Entries are dropped for equal location values, for an
     * under-age user on restricted pub categories, and for inactive entries. A hit that throws a
     * JSONException is skipped, and the hits after it are still read.
     */
    private List<Result> fillList(JSONArray aux_json_array) {
        List<Result> results = new ArrayList<>();
        String key;
        Result result;
        for (int k=0;k<aux_json_array.length();k++) {
            try {
                JSONObject jsonObject = aux_json_array.getJSONObject(k);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                String id;
                while (keys.hasNext()) {
                    key = keys.next();
                    // Each hit is flattened the same way as the response, so "_source" and its
                    // nested arrays arrive as JSON text.
                    map.put(key, jsonObject.getString(key));
                }
                result = new Result();
                // The index is the page offset plus the position in the raw response array, not
                // in the filtered list, so skipped or filtered entries leave gaps. Markers are
                // titled with this index and the info window finds its result by it.
                result.setIndex(String.valueOf(unomas.searchParameters.getSkip() + k));
                // The result type comes from the hit's "_index" field and decides the icon, the
                // info window text and the popup.
                result.setType(map.get("_index"));
                id = map.get("_id");
                // For ids containing "@" only the second "@"-separated piece is kept; "x@abc"
                // gives "abc", and "a@b@c" gives "b".
                if (id.contains("@"))
                    id = map.get("_id").split("@")[1];
                result.setId(id);
                // The source object arrives as text and is parsed again into its own flat map.
                jsonObject = new JSONObject(map.get("_source"));
                keys = jsonObject.keys();
                Map<String, String> aux_map = new HashMap<>();
                while (keys.hasNext()) {
                    key = keys.next();
                    aux_map.put(key, jsonObject.getString(key));
                }
                Source source = new Source();
                if (aux_map.containsKey("category"))
                    source.setCategory(aux_map.get("category"));
                if (aux_map.containsKey("activity"))
                    source.setActivity(aux_map.get("activity"));
                if (aux_map.containsKey("biz_id"))
                    source.setBizId(aux_map.get("biz_id"));
                if (aux_map.containsKey("cargo"))
                    source.setCargo(aux_map.get("cargo"));
                if (aux_map.containsKey("title"))
                    source.setTitle(aux_map.get("title"));
                if (aux_map.containsKey("photo"))
                    source.setPhoto(aux_map.get("photo"));
                // When a "photos" array is present, its first entry becomes the photo and replaces
                // any "photo" value set above; an empty array leaves the earlier value.
                if (aux_map.containsKey("photos")) {
                    JSONArray image_json_array = new JSONArray(aux_map.get("photos"));
                    List<Image> aux_images = new ArrayList<>();
                    for (int q=0;q<image_json_array.length();q++) {
                        Image image = new Image();
                        image.setPub_id(id);
                        image.setFilename(image_json_array.getString(q));
                        aux_images.add(image);
                    }
                    if (aux_images.size() > 0) {
                        source.setPhoto(aux_images.get(0).getFilename());
                    }
                }
                // These fields are set even when their keys are absent, in which case they become
                // null.
                source.setCountry(aux_map.get("country"));
                source.setCity(aux_map.get("city"));
                if (aux_map.containsKey("tipo"))
                    source.setTipo(aux_map.get("tipo"));
                source.setAccount(aux_map.get("account"));
                source.setImage(aux_map.get("image"));
                source.setName(aux_map.get("name"));
                // Without a description the title is used instead, so the info window and
                // directions still have text.
                if (aux_map.containsKey("description"))
                    source.setDescription(aux_map.get("description"));
                else
                    source.setDescription(aux_map.get("title"));
                // Tags are read only when present. A JSON null arrives as the text "null", which
                // is skipped like a missing key.
                if (aux_map.get("tags") != null && !aux_map.get("tags").equals("null")) {
                    JSONArray tags_json_array = new JSONArray(aux_map.get("tags"));
                    List<Tag> aux_tags = new ArrayList<>();
                    for (int q=0;q<tags_json_array.length();q++) {
                        Tag tag = new Tag();
                        tag.setPub_id(id);
                        tag.setValue(tags_json_array.getString(q));
                        tag.setIndex(q);
                        aux_tags.add(tag);
                    }
                    source.setTags(aux_tags);
                }
                // Only taxi hits carry a driver field.
                if (result.getType().equals("taxis")) {
                    source.setDriver(aux_map.get("driver"));
                }
                JSONArray location_json_array = new JSONArray(aux_map.get("location"));
                // Entries whose two location values are equal (e.g. [0, 0]) are dropped here. They
                // get no coordinates and never reach the returned list, but their array position k
                // is still used up, so the indices of later results skip a number.
                if (location_json_array.getDouble(1)==location_json_array.getDouble(0))
                    continue;
                // The location array is in longitude, latitude order, so index 1 is the latitude
                // and index 0 the longitude. For example, [-78.5, -0.2] gives lat -0.2 and lng
                // -78.5. getDouble also reads a whole-number value.
                source.setLat(location_json_array.getDouble(1));
                source.setLng(location_json_array.getDouble(0));
                // Only the text "true" (any case) counts as active, so a hit without "is_active"
                // is treated as inactive and dropped below.
                source.setIs_active(Boolean.parseBoolean(aux_map.get("is_active")));
                result.setSource(source);
                Boolean add = true;
                // The age is parsed from the profile for every hit; below 18, publications in
                // categories "68" or "69" are excluded.
                int edad = Integer.parseInt(usuario.getProfile().getEdad());
                if (edad < 18) {
                    // Only hits of type "pub" can be excluded by age; other types pass this check
                    // regardless of category.
                    if (result.getType().equals("pub") && (source.getCategory().equals("68") || source.getCategory().equals("69"))) {
                        add = false;
                    }
                }
                if (add && result.getSource().isIs_active()) {
                    results.add(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Appends the results to results_list and adds one marker per result, with an icon chosen by
     * type and, for businesses and items, by type code. Then it moves the camera or opens a popup,
     * depending on how many results have accumulated, and may speak a summary.
     */
    private void showResults(List<Result> results) {
        cleanStreams();
        LatLng latLng;
        IconFactory iconFactory;
        Icon icon;
        MarkerOptions markerOptions;
        List<Marker> markers;
        // Each result is added to results_list before its marker, so the info window can find it
        // as soon as the marker shows.
        for (Result result: results) {
            results_list.add(result);
            latLng = new LatLng(result.getSource().getLat(), result.getSource().getLng());
            //map
            iconFactory = IconFactory.getInstance(activity);
            icon = iconFactory.fromResource(R.drawable.pin);
            // Types with their own icon are matched first; "biz" and "item" look further at the
            // type code, and anything unmatched keeps the default pin.
            switch (result.getType()) {
                case "pub":
                    icon = iconFactory.fromResource(R.drawable.marker_user);
                    break;
                case "taxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "mototaxis":
                    icon = iconFactory.fromResource(R.drawable.marker_taxi);
                    break;
                case "delivery":
                    icon = iconFactory.fromResource(R.drawable.marker_dealer);
                    break;
                case "job":
                    icon = iconFactory.fromResource(R.drawable.marker_job);
                    break;
                case "events":
                    icon = iconFactory.fromResource(R.drawable.marker_event);
                    break;
                case "tour":
                    icon = iconFactory.fromResource(R.drawable.marker_tour);
                    break;
                case "burdel":
                    icon = iconFactory.fromResource(R.drawable.marker_burdel);
                    break;
                case "agency":
                    icon = iconFactory.fromResource(R.drawable.marker_agency);
                    break;
                case "corp":
                    icon = iconFactory.fromResource(R.drawable.marker_store);
                    break;
                case "biz":
                    switch (result.getSource().getTipo()) {
                        case "freelance":
                            icon = iconFactory.fromResource(R.drawable.marker_freelance);
                            break;
                        case "taxis":
                            icon = iconFactory.fromResource(R.drawable.marker_taxi);
                            break;
                        case "mototaxis":
                            icon = iconFactory.fromResource(R.drawable.marker_taxi);
                            break;
                        case "deliver":
                            icon = iconFactory.fromResource(R.drawable.marker_dealer);
                            break;
                        case "prod":
                            icon = iconFactory.fromResource(R.drawable.marker_prod);
                            break;
                        case "serv":
                            icon = iconFactory.fromResource(R.drawable.marker_serv);
                            break;
                        case "rest":
                            icon = iconFactory.fromResource(R.drawable.marker_rest);
                            break;
                        case "tour":
                            icon = iconFactory.fromResource(R.drawable.marker_tour);
                            break;
                        case "edu":
                            icon = iconFactory.fromResource(R.drawable.marker_edu);
                            break;
                        case "fun":
                            icon = iconFactory.fromResource(R.drawable.marker_fun);
                            break;
                        case "host":
                            icon = iconFactory.fromResource(R.drawable.marker_host);
                            break;
                        case "inmo":
                            icon = iconFactory.fromResource(R.drawable.marker_inmo);
                            break;
                        case "mun":
                            icon = iconFactory.fromResource(R.drawable.marker_mun);
                            break;
                        case "tran":
                            icon = iconFactory.fromResource(R.drawable.marker_tran);
                            break;
                        case "burdel":
                            icon = iconFactory.fromResource(R.drawable.marker_burdel);
                            break;
                        case "agency":
                            icon = iconFactory.fromResource(R.drawable.marker_agency);
                            break;
                        case "corp":
                            icon = iconFactory.fromResource(R.drawable.marker_store);
                            break;
                    }
                    break;
                case "item":
                    switch (result.getSource().getTipo()) {
                        case "freelance":
                            icon = iconFactory.fromResource(R.drawable.marker_freelance);
                            break;
                        case "prod":
                            icon = iconFactory.fromResource(R.drawable.marker_prod);
                            break;
                        case "taxis":
                            icon = iconFactory.fromResource(R.drawable.marker_taxi);
                            break;
                        case "mototaxis":
                            icon = iconFactory.fromResource(R.drawable.marker_taxi);
                            break;
                        case "deliver":
                            icon = iconFactory.fromResource(R.drawable.marker_dealer);
                            break;
                        case "serv":
                            icon = iconFactory.fromResource(R.drawable.marker_serv);
                            break;
                        case "rest":
                            icon = iconFactory.fromResource(R.drawable.marker_rest);
                            break;
                        case "edu":
                            icon = iconFactory.fromResource(R.drawable.marker_edu);
                            break;
                        case "fun":
                            icon = iconFactory.fromResource(R.drawable.marker_fun);
                            break;
                        case "host":
                            icon = iconFactory.fromResource(R.drawable.marker_host);
                            break;
                        case "inmo":
                            icon = iconFactory.fromResource(R.drawable.marker_inmo);
                            break;
                        case "mun":
                            icon = iconFactory.fromResource(R.drawable.marker_mun);
                            break;
                        case "tran":
                            icon = iconFactory.fromResource(R.drawable.marker_tran);
                            break;
                        case "burdel":
                            icon = iconFactory.fromResource(R.drawable.marker_burdel);
                            break;
                        case "agency":
                            icon = iconFactory.fromResource(R.drawable.marker_agency);
                            break;
                        case "corp":
                            icon = iconFactory.fromResource(R.drawable.marker_store);
                            break;
                    }
                    break;
            }
            // The marker title is the result index and the snippet its type; the info window
            // relies on both to find and render the result.
            markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(icon)
                    .title(result.getIndex())
                    .snippet(result.getType());
            mapboxMap.addMarker(markerOptions);
        }
        // Counts are taken from results_list, so they include results from earlier pages and from
        // direct pushes, not only this batch.
        if (results_list.size() > 0) {
            if (!cleanPins.isShown())
                cleanPins.show();
            // The first accumulated result becomes the current one that other screens read.
            unomas.currentResult = results_list.get(0);
            // While the accumulated count is more than one and stays within one page limit, the
            // camera returns to the user's fix.
            if (results_list.size() > 1 && results_list.size() <= unomas.searchParameters.getLimit()) {
                // Set map's camera
                handler.postDelayed(runnableCam, 500);
            }
            // With exactly one result the camera zooms to 18 on it and a popup for its type opens
            // at once.
            if (results_list.size() == 1) {
                latLng = new LatLng(unomas.currentResult.getSource().getLat(), unomas.currentResult.getSource().getLng());
                // Set map's camera
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(18)
                                .tilt(7)
                                .build()));
                // Every marker on the map is selected in turn; with a single result marker, that
                // opens its info window.
                markers = mapboxMap.getMarkers();
                for (Marker marker: markers) {
                    mapboxMap.selectMarker(marker);
                }
                // The popup depends on the type; "biz", "pub", "events", "job", "item" and "tour"
                // each have one, and every popup gets "show_loc" false. Other types, such as
                // taxis, get no popup.
                if (unomas.currentResult.getType().equals("biz")) {
                    if (unomas.searchParameters.isSpeak()) {
                        unomas.mainActivity.speak(getResources().getString(R.string.business_found));
                    }
                    BusinessPopupFragment businessPopupFragment = new BusinessPopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putBoolean("show_loc", false);
                    businessPopupFragment.setArguments(b);
                    businessPopupFragment.show(fm, "business_popup");
                } else if (unomas.currentResult.getType().equals("pub")) {
                    PubPopupFragment pubPopupFragment = new PubPopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putBoolean("show_loc", false);
                    pubPopupFragment.setArguments(b);
                    pubPopupFragment.show(fm, "publication_popup");
                } else if (unomas.currentResult.getType().equals("events")) {
                    EventPopupFragment eventPopupFragment = new EventPopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    b.putBoolean("show_loc", false);
                    eventPopupFragment.setArguments(b);
                    eventPopupFragment.show(fm, "event_popup");
                } else if (unomas.currentResult.getType().equals("job")) {
                    JobPopupFragment jobPopupFragment = new JobPopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    b.putBoolean("show_loc", false);
                    jobPopupFragment.setArguments(b);
                    jobPopupFragment.show(fm, "job_popup");
                } else if (unomas.currentResult.getType().equals("item")) {
                    if (unomas.searchParameters.isSpeak()) {
                        unomas.mainActivity.speak(getResources().getString(R.string.item_found));
                    }
                    ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    b.putBoolean("show_loc", false);
                    itemPopupFragment.setArguments(b);
                    itemPopupFragment.show(fm, "item_popup");
                } else if (unomas.currentResult.getType().equals("tour")) {
                    PlacePopupFragment placePopupFragment = new PlacePopupFragment();
                    Bundle b = new Bundle();
                    b.putString("id", unomas.currentResult.getId());
                    b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                    b.putBoolean("show_loc", false);
                    placePopupFragment.setArguments(b);
                    placePopupFragment.show(fm, "place_popup");
                }
            } else {
                // speak!
                if (unomas.searchParameters.isSpeak()) {
                    String resultWord = "";
                    if (unomas.searchParameters.getType().equals("biz")) {
                        resultWord = results_list.size() + " " + getResources().getString(R.string.negocios).toLowerCase();
                    } else if (unomas.searchParameters.getType().equals("item")) {
                        resultWord = results_list.size() + " " + getResources().getString(R.string.items).toLowerCase() + " " + getResources().getString(R.string.cerca);
                    } else if (unomas.searchParameters.getType().equals("all")) {
                        resultWord = results_list.size() + " " + getResources().getString(R.string.resultados).toLowerCase();
                    }
                    unomas.mainActivity.speak(getResources().getString(R.string.there_is)+ " " +resultWord);
                    // Speaking is switched off after one summary, so further pages are not
                    // announced.
                    unomas.searchParameters.setSpeak(false);
                }
            }
        }
    }

    /**
     * Adds a marker for the pin with the snippet "destination", so the info window shows the
     * destination layout; cleanDestinations removes it on the next long press.
     */
    public void pinAsDestination(Pin pin) {
        LatLng loc = new LatLng(pin.getLat(), pin.getLng());
        //map
        IconFactory iconFactory = IconFactory.getInstance(activity);
        Icon icon = iconFactory.fromResource(R.drawable.pin);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(loc)
                .icon(icon)
                .title(pin.getTitle())
                .snippet("destination");
        // The destination marker replaces new_marker_obj and is selected, so its info window opens
        // right away.
        Marker marker_obj = mapboxMap.addMarker(markerOptions);
        new_marker_obj = marker_obj;
        mapboxMap.selectMarker(new_marker_obj);

    }

    /**
     * Each call builds a new dialog and overwrites progressDialog, so request handlers dismiss
     * whichever dialog the field holds when they run. Failures while showing, for example when the
     * window is gone, are ignored.
     */
    public void showProgress(String msg) {
        try {
            // The window background is made transparent, so only the themed dialog content is
            // drawn.
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Delivers location results from the engine to the fragment. It holds the fragment weakly, so
     * the registered callback does not keep the fragment in memory on its own.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Despite its name, this refers to the fragment, not an activity.
         */
        private final WeakReference<SearchFragment> activityWeakReference;

        LastLocationCallback(SearchFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            // A fragment that has already been collected is skipped, and its result dropped.
            SearchFragment activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                // The engine can succeed without a location; such results are ignored.
                if (location == null) {
                    return;
                }
                // Point.fromLngLat takes longitude first, the reverse of LatLng.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        /**
         * Logs the failure and asks the user, through a toast, to turn on GPS.
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
            SearchFragment activity = activityWeakReference.get();
            Toast.makeText(activity.activity, activity.activity.getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the info window for a marker according to its snippet. No snippet means the temporary
     * long-press pin; "pin" means a saved pin found in pins_list by id; "destination" means a
     * title-only view; any other snippet is a search result found in results_list by index.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;
        private MediaPlayer mPlayer;
        private String img_url;
        private int _progress;
        private int _duration;
        private Runnable validatingURL;
        private Runnable showVideoThumbnail;
        private Handler handler;
        private Stream stream;
        private boolean _playing = false;
        private long startHTime = 0L, updatedTime = 0L;

        private CustomInfoWindow(Context context){
            this.layoutInflater = LayoutInflater.from(context);
        }

        /**
         * A fresh view is inflated for each request. Any exception while building it is logged and
         * null is returned.
         */
        @Override
        public View getInfoWindow(@NonNull final Marker marker) {
            try {
                ViewHolder viewHolder;
                View view;
                // Only the temporary long-press marker is created without a snippet, so it gets
                // the plain "new pin" view.
                if (marker.getSnippet() == null) {
                    viewHolder = new ViewHolder();
                    view = layoutInflater.inflate(R.layout.infowindow_simple, null);
                    viewHolder.title = view.findViewById(R.id.title);
                    viewHolder.description = view.findViewById(R.id.description);
                    viewHolder.title.setText(getResources().getString(R.string.new_pin));
                    viewHolder.description.setText("");
                } else if (marker.getSnippet().equals("pin")) {
                    viewHolder = new ViewHolder();
                    view = layoutInflater.inflate(R.layout.infowindow_pin, null);
                    viewHolder.photo = view.findViewById(R.id.image);
                    viewHolder.title = view.findViewById(R.id.title);
                    viewHolder.description = view.findViewById(R.id.description);
                    viewHolder.edit = view.findViewById(R.id.edit);
                    viewHolder.share = view.findViewById(R.id.share);
                    viewHolder.directions = view.findViewById(R.id.directions);
                    viewHolder.mototaxis = view.findViewById(R.id.mototaxi);
                    viewHolder.taxis = view.findViewById(R.id.taxi);
                    Pin pin = null;
                    // Matching compares the marker title with the pin id; if a pin was added more
                    // than once, the last match wins.
                    for (Pin rs: pins_list) {
                        if (marker.getTitle().equals(rs.getId())) {
                            pin = rs;
                        }
                    }
                    if (pin!=null) {
                        viewHolder.title.setText(pin.getTitle());
                        viewHolder.description.setText(pin.getDescription());
                        // A picture is loaded only when the field is neither empty nor the text
                        // "null", the form a JSON null takes once it has been turned into text.
                        if (!pin.getPicture().equals("") && !pin.getPicture().equals("null")) {
                            Picasso.get().load(s3 + "/images/" + pin.getPicture())
                                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                                    .error(R.drawable.ic_image_black_48dp)
                                    .fit()
                                    .centerCrop()
                                    .into(viewHolder.photo);
                        }
                        viewHolder.photo.setTag(pin);
                        // Tapping the photo opens the full image when there is one; otherwise it
                        // starts choosing and uploading a picture for the pin.
                        viewHolder.photo.setOnClickListener(view1 -> {
                            Pin rs = (Pin) view1.getTag();
                            if (!rs.getPicture().equals("") && !rs.getPicture().equals("null")) {
                                Intent i = new Intent(activity, ShowImageActivity.class);
                                i.putExtra("title", rs.getTitle());
                                i.putExtra("image", s3 + "/images/" + rs.getPicture());
                                startActivity(i);
                            } else {
                                getPinPhoto(rs);
                            }
                        });
                        viewHolder.edit.setTag(pin);
                        viewHolder.edit.setOnClickListener(view1 -> {
                            Pin rs = (Pin) view1.getTag();
                            editPinDialog(rs);
                        });
                        viewHolder.share.setTag(pin);
                        viewHolder.share.setOnClickListener(view1 -> {
                            Pin rs = (Pin) view1.getTag();
                            SharePinFragment sharePinFragment = new SharePinFragment();
                            Bundle b = new Bundle();
                            b.putString("type", "pin");
                            b.putString("id", rs.getId());
                            // Pins have no business, so an empty biz_id is sent.
                            b.putString("biz_id", "");
                            sharePinFragment.setArguments(b);
                            sharePinFragment.show(fm, "share_pin");
                        });
                        viewHolder.directions.setTag(pin);
                        viewHolder.directions.setOnClickListener(view1 -> {
                            Pin rs = (Pin) view1.getTag();
                            // Abrir Direcciones
                            Intent i = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                            i.putExtra("type", "pin");
                            i.putExtra("_title", getResources().getString(R.string.action_location));
                            i.putExtra("title", rs.getTitle());
                            i.putExtra("description", rs.getDescription());
                            if (!rs.getPicture().equals("") && !rs.getPicture().equals("null")) {
                                i.putExtra("image", s3 + "/images/" + rs.getPicture());
                            } else {
                                i.putExtra("image", "");
                            }
                            i.putExtra("lat", rs.getLat());
                            i.putExtra("lng", rs.getLng());
                            // Abro activity
                            startActivity(i);
                        });
                        viewHolder.mototaxis.setTag(pin);
                        // Both ride buttons reset the search, set the type and a distance of 1,
                        // and search from the user's position rather than the pin's, since
                        // prefilter uses the live fix or the session.
                        viewHolder.mototaxis.setOnClickListener(view1 -> {
                            unomas.searchParameters.init();
                            unomas.searchParameters.setType("mototaxis");
                            unomas.searchParameters.setDistance(1);
                            prefilter();
                        });
                        viewHolder.taxis.setTag(pin);
                        viewHolder.taxis.setOnClickListener(view1 -> {
                            unomas.searchParameters.init();
                            unomas.searchParameters.setType("taxis");
                            unomas.searchParameters.setDistance(1);
                            prefilter();
                        });
                    }
                } else if (marker.getSnippet().equals("destination")) {
                    viewHolder = new ViewHolder();
                    view = layoutInflater.inflate(R.layout.infowindow_title, null);
                    viewHolder.title = view.findViewById(R.id.title);
                    viewHolder.title.setText(getResources().getString(R.string.destination));
                } else {
                    viewHolder = new ViewHolder();
                    view = layoutInflater.inflate(R.layout.infowindow_pub, null);
                    viewHolder.photo = view.findViewById(R.id.image);
                    viewHolder.title = view.findViewById(R.id.name);
                    viewHolder.description = view.findViewById(R.id.description_txt);
                    viewHolder.directions = view.findViewById(R.id.directions);
                    viewHolder.share = view.findViewById(R.id.share);
                    viewHolder.launch = view.findViewById(R.id.launch);
                    Result result = null;
                    // The result is found by comparing the marker title with the result index;
                    // with duplicate indices, the last match wins.
                    for (Result rs: results_list) {
                        if (marker.getTitle().equals(rs.getIndex())) {
                            result = rs;
                        }
                    }
                    if (result!=null) {
                        // The image folder depends on the type: pub images, biz/job/taxis company
                        // logos, item/events/tour photos; other types keep an empty URL and show
                        // the placeholder.
                        String url = "";
                        if (result.getType().equals("pub")) {
                            url = s3 + "/images/" + result.getSource().getImage();
                        } else if (result.getType().equals("biz") || result.getType().equals("job") || result.getType().equals("taxis")) {
                            url = s3 + "/companies/" + result.getSource().getImage();
                        } else if (result.getType().equals("item") || result.getType().equals("events") || result.getType().equals("tour")) {
                            url = s3 + "/photos/" + result.getSource().getPhoto();
                        }
                        if (url.isEmpty()) {
                            viewHolder.photo.setImageResource(R.drawable.placeholder);
                        } else {
                            Picasso.get().load(url)
                                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                                    .error(R.drawable.placeholder)
                                    .fit()
                                    .centerCrop()
                                    .into(viewHolder.photo);
                        }
                        // The default title is the uppercased name and the default description the
                        // activity; the branches below override them by type.
                        String title = result.getSource().getName().toUpperCase();
                        String description = result.getSource().getActivity();
                        if (result.getType().equals("pub")) {
                            description = result.getSource().getDescription();
                            // For publications the single-letter type picks a verb phrase placed
                            // before the lowercased name; any other letter keeps the uppercased
                            // name.
                            if (result.getSource().getTipo().equals("V")) {
                                title = getResources().getString(R.string.se_vende)+" "+result.getSource().getName().toLowerCase();
                            } else if (result.getSource().getTipo().equals("A")) {
                                title = getResources().getString(R.string.se_arrienda)+" "+result.getSource().getName().toLowerCase();
                            } else if (result.getSource().getTipo().equals("N")) {
                                title = getResources().getString(R.string.se_necesita)+" "+result.getSource().getName().toLowerCase();
                            } else if (result.getSource().getTipo().equals("O")) {
                                title = getResources().getString(R.string.se_ofrece)+" "+result.getSource().getName().toLowerCase();
                            }
                        } else if (result.getType().equals("job")) {
                            title = result.getSource().getName();
                            String aux_msg = getResources().getString(R.string.se_requiere);
                            // English puts the position before the "required" phrase in upper
                            // case; other languages put the phrase first and lowercase the
                            // position.
                            if (usuario.getProfile().getLang().equals("EN")) {
                                description = result.getSource().getCargo().toUpperCase()+" "+aux_msg.toUpperCase();
                            } else {
                                description = aux_msg+" "+result.getSource().getCargo().toLowerCase();
                            }
                        } else if (result.getType().equals("events")) {
                            title = result.getSource().getTitle();
                            description = result.getSource().getDescription();
                        } else if (result.getType().equals("item") || result.getType().equals("tour")) {
                            title = result.getSource().getTitle();
                            description = result.getSource().getDescription();
                        } else if (result.getType().equals("taxis")) {
                            title = result.getSource().getName();
                            // Utils.distance is asked for miles ("M"), and multiplying by 1609.344
                            // converts to metres. For example, 0.5 mi becomes 804.672 m. The
                            // calculation starts from the live fix, or from the location stored
                            // in the session before the first fix.
                            double fromLat = currentLocation != null ? currentLocation.latitude() : session.getLat();
                            double fromLng = currentLocation != null ? currentLocation.longitude() : session.getLng();
                            double distance = Utils.distance(fromLat, fromLng, result.getSource().getLat(), result.getSource().getLng(), "M") * 1609.344;
                            description = getResources().getString(R.string.to)+ " " +String.format("%,.2f", distance) + "mts";
                            // Taxis show only the distance text, so sharing, directions and the
                            // popup button are hidden.
                            viewHolder.share.setVisibility(View.GONE);
                            viewHolder.directions.setVisibility(View.GONE);
                            viewHolder.launch.setVisibility(View.GONE);
                        }
                        viewHolder.title.setText(title);
                        viewHolder.description.setText(description);
                        viewHolder.share.setTag(result);
                        // Shares the result through the same dialog as pins, passing its type, id
                        // and business id.
                        viewHolder.share.setOnClickListener(view1 -> {
                            Result rs = (Result) view1.getTag();
                            SharePinFragment sharePinFragment = new SharePinFragment();
                            Bundle b = new Bundle();
                            b.putString("type", rs.getType());
                            b.putString("id", rs.getId());
                            b.putString("biz_id", rs.getSource().getBizId());
                            sharePinFragment.setArguments(b);
                            sharePinFragment.show(fm, "share_biz");
                        });
                        viewHolder.directions.setTag(result);
                        // Opens directions to the result. The "type" extra is the result type for
                        // jobs, events and taxis, and the type code for items and all other types.
                        viewHolder.directions.setOnClickListener(view1 -> {
                            Result rs = (Result) view1.getTag();
                            // Abrir Direcciones
                            Intent i = new Intent(activity, DirectionsActivity.class);
                            i.putExtra("id", rs.getId());
                            i.putExtra("biz_id", rs.getSource().getBizId());
                            i.putExtra("_title", getResources().getString(R.string.action_location));
                            i.putExtra("title", rs.getSource().getName());
                            String description1 = rs.getSource().getDescription();
                            if (rs.getType().equals("job")) {
                                i.putExtra("type", rs.getType());
                                String aux_msg1 = getResources().getString(R.string.se_requiere);
                                if (usuario.getProfile().getLang().equals("EN")) {
                                    description1 = rs.getSource().getCargo().toUpperCase()+" "+aux_msg1.toUpperCase();
                                } else {
                                    description1 = aux_msg1+" "+rs.getSource().getCargo().toLowerCase();
                                }
                            } else if (rs.getType().equals("events")) {
                                i.putExtra("type", rs.getType());
                                i.putExtra("title", rs.getSource().getTitle());
                            } else if (rs.getType().equals("item")) {
                                i.putExtra("type", rs.getSource().getTipo());
                                i.putExtra("title", rs.getSource().getTitle());
                            } else if (rs.getType().equals("taxis")) {
                                i.putExtra("type", rs.getType());
                            } else {
                                i.putExtra("type", rs.getSource().getTipo());
                            }
                            // An empty description is replaced by the activity text.
                            i.putExtra("description", description1.isEmpty()?rs.getSource().getActivity():description1);
                            String photo = "";
                            if (!rs.getSource().getImage().equals("") && !rs.getSource().getImage().equals("null")) {
                                if (rs.getType().equals("pub")) {
                                    photo = s3 + "/images/" + rs.getSource().getImage();
                                } else if (rs.getType().equals("biz") || rs.getType().equals("job") || rs.getType().equals("taxis")) {
                                    photo = s3 + "/companies/" + rs.getSource().getImage();
                                } else if (rs.getType().equals("item") || rs.getType().equals("events") || rs.getType().equals("tour")) {
                                    photo = s3 + "/photos/" + rs.getSource().getPhoto();
                                }
                                i.putExtra("image", photo);
                            } else {
                                i.putExtra("image", "");
                            }
                            i.putExtra("lat", rs.getSource().getLat());
                            i.putExtra("lng", rs.getSource().getLng());
                            // Abro activity
                            startActivity(i);
                        });
                        viewHolder.launch.setTag(result);
                        // Makes the tapped result the current one and opens the popup for its
                        // type; types with no matching branch open nothing.
                        viewHolder.launch.setOnClickListener(view1 -> {
                            unomas.currentResult = (Result) view1.getTag();
                            if (unomas.currentResult.getType().equals("pub")) {
                                PubPopupFragment pubPopupFragment = new PubPopupFragment();
                                Bundle b = new Bundle();
                                b.putString("id", unomas.currentResult.getId());
                                b.putBoolean("show_loc", false);
                                pubPopupFragment.setArguments(b);
                                pubPopupFragment.show(fm, "publication_popup");
                            } else if (unomas.currentResult.getType().equals( "events")) {
                                EventPopupFragment eventPopupFragment = new EventPopupFragment();
                                Bundle b = new Bundle();
                                b.putString("id", unomas.currentResult.getId());
                                b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                                b.putBoolean("show_loc", false);
                                eventPopupFragment.setArguments(b);
                                eventPopupFragment.show(fm, "event_popup");
                            } else if (unomas.currentResult.getType().equals("job")) {
                                JobPopupFragment jobPopupFragment = new JobPopupFragment();
                                Bundle b = new Bundle();
                                b.putString("id", unomas.currentResult.getId());
                                b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                                b.putBoolean("show_loc", false);
                                jobPopupFragment.setArguments(b);
                                jobPopupFragment.show(fm, "job_popup");
                            } else if (unomas.currentResult.getType().equals("item")) {
                                ItemPopupFragment itemPopupFragment = new ItemPopupFragment();
                                Bundle b = new Bundle();
                                b.putString("id", unomas.currentResult.getId());
                                b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                                b.putBoolean("show_loc", false);
                                itemPopupFragment.setArguments(b);
                                itemPopupFragment.show(fm, "item_popup");
                            } else if (unomas.currentResult.getType().equals("biz")) {
                                BusinessPopupFragment businessPopupFragment = new BusinessPopupFragment();
                                Bundle b1 = new Bundle();
                                b1.putString("id", unomas.currentResult.getId());
                                b1.putBoolean("show_loc", false);
                                businessPopupFragment.setArguments(b1);
                                businessPopupFragment.show(fm, "business_popup");
                            } else if (unomas.currentResult.getType().equals("tour")) {
                                PlacePopupFragment placePopupFragment = new PlacePopupFragment();
                                Bundle b = new Bundle();
                                b.putString("id", unomas.currentResult.getId());
                                b.putString("biz_id", unomas.currentResult.getSource().getBizId());
                                b.putBoolean("show_loc", false);
                                placePopupFragment.setArguments(b);
                                placePopupFragment.show(fm, "place_popup");
                            }
                        });
                    }
                }
                // The view is returned with its listeners already attached; the tags carry the pin
                // or result each listener acts on.
                return view;
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        /**
         * Only groups the view references of one inflation; views are not reused between calls.
         */
        class ViewHolder {
            ImageView photo;
            TextView title;
            TextView description;
            ImageView share;
            ImageView directions;
            ImageView launch;
            ImageView edit;

            ImageView taxis;
            ImageView mototaxis;
        }
    }

    /**
     * Sends a saved pin to a friend through "share/pin". Any failure, including an unreadable
     * reply, ends in a toast.
     */
    public void sharePin(Friend friend, String pin_id) {
        showProgress(getResources().getString(R.string.sending));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url =  host + "share/pin";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.shared_location), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", friend.getUserId());
                MyData.put("pin_id", pin_id);
                return MyData;
            }
        };
        // An initial timeout of 0 is handed to the HTTP connection as its timeout, and for
        // HttpURLConnection 0 means wait without limit, unlike the default timeout used by
        // filter().
        sr.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(sr);
    }

    /**
     * Shares a raw position under the type "my"; null latitude or longitude objects would be sent
     * as the text "null".
     */
    public void shareLocation(Friend friend, Double lat, Double lng) {
        showProgress(getResources().getString(R.string.sending));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url =  host + "share/location";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.shared_location), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", friend.getUserId());
                MyData.put("type", "my");
                MyData.put("lat", String.valueOf(lat));
                MyData.put("lng", String.valueOf(lng));
                return MyData;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(sr);
    }

    /**
     * Shares the location of a search result by its type, id and business id, letting the server
     * resolve the coordinates.
     */
    public void shareLocation(Friend friend, String source_type, String id, String biz_id) {
        showProgress(getResources().getString(R.string.sending));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url =  host + "share/location";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.shared_location), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {

            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", friend.getUserId());
                MyData.put("type", source_type);
                MyData.put("id", id);
                MyData.put("biz_id", biz_id);
                return MyData;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(sr);
    }

    /**
     * Asks whether to take a new picture or choose one; either way the picked image goes to
     * uploadPinPicture for this pin.
     */
    public void getPinPhoto(Pin pin) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(view -> {
            // The choice dialog closes before the picker starts, so it does not stay behind the
            // camera or gallery screen.
            dialog.dismiss();
            // 1: take the picture with the camera
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> {
                        uploadPinPicture(imageUri, pin);
                    })
                    .setImageName("pin")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            dialog.dismiss();
            // 0: pick the picture from the gallery
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> {
                        uploadPinPicture(imageUri, pin);
                    })
                    .setImageName("pin")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    /**
     * First step of adding a picture to a pin: the file is uploaded to "uploads/image", then the
     * returned filename is attached to the pin through updatePicturePin.
     */
    public void uploadPinPicture(Uri path, Pin pin) {
        showProgress(getResources().getString(R.string.uploading));
        RequestQueue rq = HelperUtil.getRequestQueue(getContext());
        String url = host + "uploads/image";
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                progressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    // The server's stored filename replaces the pin picture before the pin record
                    // is updated.
                    pin.setPicture(map.get("filename"));
                    updatePicturePin(pin);
                } else {
                    Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                progressDialog.dismiss();
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            // The file is resolved and encoded inside getParams, which Volley calls while sending,
            // so the work happens on Volley's thread and reads the file only at send time.
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                // The content URI is first resolved to a file path, and the file's name and
                // content type are sent along with the encoded image.
                String imagePath = FilePath.getPath(getContext(), path);
                File source_file = new File(imagePath);
                Uri filepath = Uri.fromFile(source_file);
                MyData.put("token", usuario.getAuthToken());
                MyData.put("image", Utils.getStringImage(filepath));
                MyData.put("filename", source_file.getName());
                MyData.put("content-type", Utils.getContentType(source_file));
                MyData.put("type", "pin");
                return MyData;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        rq.add(sr);
    }

    /**
     * Second step of the picture flow: stores the new filename on the pin record, then redraws the
     * pin so its info window loads the picture.
     */
    private void updatePicturePin(Pin pin) {
        showProgress(getResources().getString(R.string.updating));
        String url = host +"pins/picture";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                progressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> map = new HashMap<>();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }
                // A status other than "OK" is ignored here without a message.
                if ("OK".equals(map.get("status"))) {
                    // The old marker is removed first; otherwise locatePin would find it by id and
                    // only reselect it instead of adding a fresh one.
                    removePin(pin);
                    unomas.currentPin = pin;
                    // pushPin reads unomas.currentPin, so it has to be set before the post.
                    handler.postDelayed(pushPin, 100);
                }
            } catch (JSONException e) {
                progressDialog.dismiss();
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("pin_id", pin.getId());
                MyData.put("picture", pin.getPicture());
                return MyData;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        rq.add(sr);
    }

    private void showAddPinDialog() {
        // Validation errors keep the dialog open because autoDismiss is off, and it cannot be
        // cancelled by back or outside taps, so only Save or Cancel close it.
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.add_pin))
                .customView(R.layout.fragment_pin_dialog, true)
                .positiveText(getResources().getString(R.string.save))
                .autoDismiss(false).cancelable(false)
                .onPositive((dialogInterface, which) -> {
                    EditText title_txt = (EditText) dialogInterface.findViewById(R.id.title_txt);
                    EditText description_txt = (EditText) dialogInterface.findViewById(R.id.description_txt);
                    String title = title_txt.getText().toString().trim();
                    String description = description_txt.getText().toString().trim();
                    title_txt.setError(null);
                    EditText lat_txt = (EditText) dialogInterface.findViewById(R.id.lat_txt);
                    String lat = lat_txt.getText().toString().trim();
                    EditText lng_txt = (EditText) dialogInterface.findViewById(R.id.lng_txt);
                    String lng = lng_txt.getText().toString().trim();
                    // The title, latitude and longitude are required and checked in that order;
                    // only the first empty field gets an error.
                    if (TextUtils.isEmpty(title)) {
                        title_txt.setError(getString(R.string.error_field_required));
                    } else if (TextUtils.isEmpty(lat)) {
                        lat_txt.setError(getString(R.string.error_field_required));
                    } else if (TextUtils.isEmpty(lng)) {
                        lng_txt.setError(getString(R.string.error_field_required));
                    } else {
                        // The entered coordinates are used, so the user may move the pin by
                        // editing them before saving.
                        Pin pin = new Pin();
                        pin.setTitle(title);
                        pin.setDescription(description);
                        pin.setLat(Double.parseDouble(lat));
                        pin.setLng(Double.parseDouble(lng));
                        storePin(pin);
                        dialogInterface.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialogInterface, which) -> {
                    // Cancelling removes the temporary marker and hides the clear button when no
                    // marker is left.
                    new_marker_obj.remove();
                    if (mapboxMap.getMarkers().size()==0) {
                        cleanPins.hide();
                    }
                    dialogInterface.dismiss();
                }).build();

        EditText lat_txt = (EditText) dialog.findViewById(R.id.lat_txt);
        EditText lng_txt = (EditText) dialog.findViewById(R.id.lng_txt);
        // The fields start with the long-pressed point, as stored by onMapLongClick.
        lat_txt.setText(String.valueOf(new_marker_location.getLatitude()));
        lng_txt.setText(String.valueOf(new_marker_location.getLongitude()));
        dialog.show();
    }

    /**
     * Creates a pin on the server. On success the returned id is stored on the pin, the temporary
     * marker is removed and the pin is plotted through pushPin, titled with that id.
     */
    public void storePin(Pin pin) {
        showProgress(getResources().getString(R.string.wait));
        String url =  host + "pins/store";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // The server-given id becomes the marker title and the key used by
                            // locatePin, removePin and the info window.
                            pin.setId(map.get("pin_id"));
                            unomas.currentPin = pin;
                            new_marker_obj.remove();
                            // push pin
                            handler.postDelayed(pushPin, 100);
                        } else {
                            // With an error status the temporary marker stays on the map, so the
                            // user can see where the pin would have gone.
                            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        // An unreadable reply removes the temporary marker before the connection
                        // error is shown.
                        new_marker_obj.remove();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("title", pin.getTitle());
                MyData.put("description", pin.getDescription());
                MyData.put("lat", String.valueOf(pin.getLat()));
                MyData.put("lng", String.valueOf(pin.getLng()));
                return MyData;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        rq.add(sr);
    }

    /**
     * Edits only the title and description; the coordinate fields are hidden. The pin object is
     * changed in place before updatePin is sent.
     */
    public void editPinDialog(final Pin pin) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.edit_pin))
                .customView(R.layout.fragment_pin_dialog, true)
                .positiveText(getResources().getString(R.string.save))
                .autoDismiss(false)
                .onPositive((dialogInterface, which) -> {
                    EditText title_txt = (EditText) dialogInterface.findViewById(R.id.title_txt);
                    EditText description_txt = (EditText) dialogInterface.findViewById(R.id.description_txt);
                    String title = title_txt.getText().toString().trim();
                    String description = description_txt.getText().toString().trim();
                    title_txt.setError(null);
                    if (TextUtils.isEmpty(title)) {
                        title_txt.setError(getString(R.string.error_field_required));
                    } else {
                        // The local pin is updated before the request, so its fields already hold
                        // the new text even if the server rejects it.
                        pin.setTitle(title);
                        pin.setDescription(description);
                        updatePin(pin);
                        dialogInterface.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialogInterface, which) -> {
                    dialogInterface.dismiss();
                })
                .build();

        final EditText title_txt = (EditText) dialog.findViewById(R.id.title_txt);
        final EditText description_txt = (EditText) dialog.findViewById(R.id.description_txt);
        title_txt.setText(pin.getTitle());
        description_txt.setText(pin.getDescription());
        final EditText lat_txt = (EditText) dialog.findViewById(R.id.lat_txt);
        lat_txt.setVisibility(View.GONE);
        final EditText lng_txt = (EditText) dialog.findViewById(R.id.lng_txt);
        lng_txt.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Sends the new title and description for the pin; on success the marker is redrawn so its
     * info window shows the new text.
     */
    public void updatePin(Pin pin) {
        showProgress(getResources().getString(R.string.wait));
        String url =  host + "pins/update";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();
                        Map<String, String> map = new HashMap<>();
                        String key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }
                        if ("OK".equals(map.get("status"))) {
                            // The old marker is removed first, so locatePin adds a new marker
                            // instead of reselecting the stale one.
                            removePin(pin);
                            unomas.currentPin = pin;
                            handler.postDelayed(pushPin, 500);
                            Toast.makeText(activity, getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("pin_id", pin.getId());
                MyData.put("title", pin.getTitle());
                MyData.put("description", pin.getDescription());
                return MyData;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        rq.add(sr);
    }

    /**
     * Adds the pin to pins_list on every call, then either selects its existing marker or adds a
     * new "pin" marker titled with its id. In both cases the camera moves to it at zoom 16, tilt
     * 7.
     */
    public void locatePin(Pin pin) {
        pins_list.add(pin);
        cleanStreams();
        LatLng latLng = new LatLng(pin.getLat(), pin.getLng());
        Marker marker_obj = null;
        //ubicar al pin
        List<Marker> markers = mapboxMap.getMarkers();
        // An existing marker is recognised by its title equalling the pin id; if several match,
        // the last one wins.
        for (Marker marker: markers) {
            if (pin.getId().equals(marker.getTitle())) {
                marker_obj = marker;
            }
        }
        if (marker_obj != null) {
            mapboxMap.selectMarker(marker_obj);
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(marker_obj.getPosition())
                            .zoom(16)
                            .tilt(7)
                            .build()));
        } else {
            // A new marker gets the snippet "pin" so the info window builds the pin layout with
            // its edit and share actions.
            IconFactory iconFactory = IconFactory.getInstance(getContext());
            Icon icon = iconFactory.fromResource(R.drawable.pin);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(icon)
                    .title(pin.getId())
                    .snippet("pin");
            mapboxMap.addMarker(markerOptions);
            markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (pin.getId().equals(marker.getTitle())) {
                    mapboxMap.selectMarker(marker);
                }
            }
            // The camera targets the options' position, which is the pin's own latitude and
            // longitude.
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(markerOptions.getPosition())
                            .zoom(16)
                            .tilt(7)
                            .build()));
        }
        // The clear button appears once any pin is on the map.
        if (!cleanPins.isShown())
            cleanPins.show();
    }

    /**
     * Removes every marker titled with the pin's id and leaves pins_list unchanged; before the map
     * is ready it does nothing.
     */
    public void removePin(Pin pin) {
        if (mapboxMap!=null) {
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if (pin.getId().equals(marker.getTitle())) {
                    mapboxMap.removeMarker(marker);
                }
            }
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    /**
     * Called by PermissionsManager after a request. A grant reruns initMap after 400 ms; a denial
     * shows a long toast saying location permission is needed.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap, 400);
        } else {
            Toast.makeText(activity, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Updates stopped in onPause are requested again with the same callback, but only once the
        // engine exists.
        if (locationEngine!=null) {
            LocationEngineRequest request = buildEngineRequest();
            locationEngine.requestLocationUpdates(request, callback, null);
        }
        // The screen is kept on only while this fragment is resumed; onPause clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop whenever the fragment is paused and resume in onResume.
        if (locationEngine!=null)
            locationEngine.removeLocationUpdates(callback);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        if (locationEngine!=null)
            locationEngine.removeLocationUpdates(callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed along with the view, matching the onCreate forwarded in
        // onCreateView.
        mapView.onDestroy();
        if (locationEngine!=null)
            locationEngine.removeLocationUpdates(callback);
        // off with only the event name detaches every "reconnect" listener on the shared socket,
        // not just this fragment's.
        mSocket.off("reconnect");
        // Pending camera, share and setup runnables are cancelled, so they do not run against a
        // destroyed view.
        handler.removeCallbacks(initMap);
        handler.removeCallbacks(shareMyLocationRuunable);
        handler.removeCallbacks(reproduceStreams);
        handler.removeCallbacks(runnableCam);
        if (startSyncServiceIntent != null) {
            activity.stopService(startSyncServiceIntent);
        }

    }

    /**
     * Same camera-or-gallery choice as getPinPhoto, but the image is passed to photoSelected for
     * publishing, under the name "photo".
     */
    public void showSelectPhotosSourceBox() {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.add_picture_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        ImageButton camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
        camera.setOnClickListener(view -> {
            dialog.dismiss();
            // 1: take the picture with the camera
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                    .setOnImageReceivedListener(imageUri -> {
                        photoSelected(imageUri);
                    })
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        ImageButton gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
        gallery.setOnClickListener(view -> {
            dialog.dismiss();
            // 0: pick the picture from the gallery
            new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                    .setOnImageReceivedListener(imageUri -> {
                        photoSelected(imageUri);
                    })
                    .setImageName("photo")
                    .setImageFolderName("unomas")
                    .setCropScreenColor(Color.BLUE)
                    .start();
        });
        dialog.show();
    }

    private void photoSelected(Uri selectedImage) {
        PublishStreamFragment publishStreamFragment = new PublishStreamFragment();
        Bundle b = new Bundle();
        b.putString("type", "photos");
        // Only the path part of the picked URI is passed on, under the type "photos".
        b.putString("path", selectedImage.getPath());
        publishStreamFragment.setArguments(b);
        publishStreamFragment.show(fm, "publish_stream");
    }

    /**
     * Every marker's snippet is read here; a marker without a snippet, such as the temporary
     * long-press pin, is skipped.
     */
    private void cleanStreams() {
        if (mapboxMap!=null) {
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if ("stream".equals(marker.getSnippet())) {
                    mapboxMap.removeMarker(marker);
                }
            }
        }
    }

    /**
     * Removes the markers with the snippet "destination" that pinAsDestination adds; a long press
     * clears them before a new pin is placed.
     */
    private void cleanDestinations() {
        if (mapboxMap!=null) {
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker marker: markers) {
                if ("destination".equals(marker.getSnippet())) {
                    mapboxMap.removeMarker(marker);
                }
            }
        }
    }
}

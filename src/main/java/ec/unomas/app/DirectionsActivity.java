/*
 * Draws a Mapbox map and routes the device from its current location to a destination passed in
 * the launching intent, with extra actions for taxi rides. onCreate copies session and intent
 * extras into fields, and onMapReady loads a style and, when location permission is granted,
 * starts the location engine that feeds updateCurrentLocation and onLocationFound. The initCoords
 * runnable polls until a first fix exists, then fetchRoute requests directions and
 * addDestinationMarker places markers that CustomInfoWindow renders. For taxi rides, chained
 * Volley calls and dialogs load the ride, check the wallet balance and send a payment, sharing
 * saldo, hash and taxi_request_id.
 */
package ec.unomas.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.WriterException;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.utils.LocaleUtils;
import com.squareup.picasso.Picasso;

import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.BasePopupFragment;
import ec.unomas.app.dialogs.BusinessPopupFragment;
import ec.unomas.app.dialogs.EventPopupFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.JobPopupFragment;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.dialogs.ViewTaxistaFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Pasajero;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Taximetro;
import ec.unomas.app.models.Taxista;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.SimplifiedCallback;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class DirectionsActivity extends AppCompatActivity implements OnMapReadyCallback, OnRouteSelectionChangeListener,
  PermissionsListener {
  /**
   * Requested interval between location updates; with the fastest interval below,
   * buildEngineRequest asks for roughly one fix per second and accepts them as often as every 500
   * ms.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
  /**
   * Zoom used the first time the camera moves to the device's own location; setCameraPosition and
   * addDestinationMarker use a closer zoom of 17 instead.
   */
  private static final int DEFAULT_CAMERA_ZOOM = 14;
  private static final int CAMERA_ANIMATION_DURATION = 1000;
  /**
   * One callback instance serves both the continuous updates and the last-location query, so
   * onPause, onStop and onDestroy can unregister it with the same reference that
   * initializeLocationEngine and onResume registered.
   */
  private final LastLocationCallback callback = new LastLocationCallback(this);
  private MapView mapView;
  private MapboxMap mapboxMap;
  private PermissionsManager permissionsManager;
  private LocationEngine locationEngine;
  /**
   * Route the navigation button launches: set from the first route of a valid directions response
   * and replaced when the user taps an alternative drawn by NavigationMapRoute.
   */
  private DirectionsRoute route;
  private LocaleUtils localeUtils;
  private NavigationMapRoute mapRoute;
  /**
   * Becomes true on the first location fix so the camera jumps to the device and the spinner is
   * hidden only once, not on every later update.
   */
  private boolean locationFound;
  /**
   * Null until the first fix arrives; initCoords keeps polling while it is null, and fetchRoute,
   * notifyArrived and sendMoney read it as the device position.
   */
  private Point currentLocation = null;
  /**
   * For an order, destinationPosition is the business and destinationPosition2 is the final stop
   * from the lat and lng extras, so the route runs device, business, customer; for other types
   * only destinationPosition is set.
   */
  private Point destinationPosition, destinationPosition2;
  private Marker destinationMarker;
  /**
   * Amount shown, rounded to two decimals, under the QR code in showQRCodeBox.
   */
  private String pagar = "0.00";
  private ProgressBar loading;
  private String host,s3;
  /**
   * When above zero, showAmountBox prefills its input with this value rounded to two decimals.
   */
  private double pago_carrera=0;
  private FloatingActionButton pay_taxi,arriveBtn;
  /**
   * Set once notifyArrived runs so updateCurrentLocation no longer shows the arrive button, even
   * while the device stays within 100 m of the destination.
   */
  private Boolean arrived=false;
  /**
   * Created on the main thread with the default looper, so runnables posted to it, such as
   * initCoords and the reconnect work, run on the UI thread.
   */
  private android.os.Handler handler = new android.os.Handler();
  /**
   * type picks the behaviour (extras read, info window actions, taxi features), while tipo only
   * picks the marker icon and defaults to type when the intent has no tipo extra.
   */
  private String type = "";
  private String tipo = "";
  private String title = "";
  private String description = "";
  private String tracked_at = "";
  private String image = "";
  private Business business = null;
  private String biz_id = "";
  private String ref_id = "";
  private String user_id = "";
  private String order_id = "";
  /**
   * Identifier of the taxi ride; it is used to load the ride, sent with the arrival event and sent
   * with the payment request.
   */
  private String taxi_request_id = "";
  private String taxista_id = "";
  private String phone = "";
  private UNOMAS unomas;
  private ProgressDialog progressDialog;
  private Socket mSocket;
  /**
   * Offered fare shown in the info window for taxi requests; only values above zero are displayed.
   */
  private double price=0;
  private String moneda="USD";
  private User usuario;
  SessionManager session;
  /**
   * Transaction id of the payment for this ride, taken either from an already paid ride in
   * loadTaxiRequest or from a successful sendMoney response.
   */
  private String hash = "";
  /**
   * Kept in a field because it stays open (autoDismiss off) until sendMoney's success handler
   * dismisses it.
   */
  private MaterialDialog confirmTransactionDialog;
  /**
   * Wallet balance from loadAmount; showAmountBox rejects amounts above it, and sendMoney
   * subtracts each sent amount locally instead of reloading the balance.
   */
  private Double saldo = 0d;
  private Taximetro taximetro;
  private Location lastLocation = null;
  /**
   * Becomes true only after a valid route arrives in fetchRoute; until then the navigate menu item
   * shows a wait-and-retry toast instead of launching navigation.
   */
  private boolean navigation_enabled;
  /**
   * Stays null when an order has no usable business coordinates, because onCreate only builds it
   * when the business latitude and longitude differ.
   */
  private LatLng destinationCoord = null;
  private FragmentManager fm;
  private Pasajero pasajero;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_directions);
    // Registers this instance on the application object so code elsewhere holding the application
    // can reach the running map screen.
    unomas = (UNOMAS) getApplication();
    unomas.directionsActivity = this;
    session = new SessionManager(getApplicationContext());
    // get user data from session
    HashMap<String, String> user = session.getUserDetails();
    usuario = new User();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));
    Country country = new Country();
    country.setCode(user.get("country_code"));
    country.setIso(user.get("country_iso"));
    usuario.getProfile().setCountry(country);
    usuario.getProfile().setHash(user.get("hash"));
    usuario.getProfile().setStyle(user.get("style"));
    usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
    usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));
    mSocket = unomas.getSocket();
    // After the socket reconnects, onReconnect registers this user again (and the taxi, if
    // enabled) so the server resumes delivering events to it.
    mSocket.on("reconnect", onReconnect);
    host = getString(R.string.api_url);
    s3 = getString(R.string.s3);
    fm = getSupportFragmentManager();

    localeUtils = new LocaleUtils();
    loading = this.findViewById(R.id.loading);
    // The spinner stays visible until the first location fix (onLocationFound) or a valid route
    // (fetchRoute) hides it.
    loading.setVisibility(View.VISIBLE);
    arriveBtn = findViewById(R.id.arrive);
    // Hidden by default; updateCurrentLocation reveals it for taxi rides once the device comes
    // within 100 m of the destination.
    arriveBtn.setVisibility(View.GONE);
    arriveBtn.setOnClickListener(view -> showTaxiArrivesOptionsBox());

    // All destination setup depends on the title extra; without it no destination fields are set
    // and the screen shows only the map and the device location.
    if (getIntent().hasExtra("title")) {
      title = getIntent().getStringExtra("title");
      if (getIntent().hasExtra("_title")) {
        this.setTitle(getIntent().getStringExtra("_title"));
      } else {
        this.setTitle(title);
      }

      type = getIntent().getStringExtra("type");
      // For a car, the marker text is the elapsed time since tracked_at rather than a description
      // extra.
      if (type.equals("car")) {
        tracked_at = getIntent().getStringExtra("tracked_at");
        description = Utils.timeAgo(tracked_at);
      } else {
        description = getIntent().getStringExtra("description");
      }
      if (getIntent().hasExtra("image")) {
        image = getIntent().getStringExtra("image");
      }
      if (getIntent().hasExtra("biz_id")) {
        biz_id = getIntent().getStringExtra("biz_id");
      }
      if (getIntent().hasExtra("tipo")) {
        tipo = getIntent().getStringExtra("tipo");
      } else {
        tipo = type;
      }
      // An order needs the business data to route through it and to draw the business info window,
      // so every biz_* extra is copied into a Business here.
      if (type.equals("order")) {
        order_id = getIntent().getStringExtra("order_id");
        title = getIntent().getStringExtra("name");
        // The avatar extra holds only a file name; it is prefixed with the storage host and the
        // avatars folder to form a loadable URL, and an empty name leaves image unchanged.
        if (getIntent().hasExtra("avatar") && !Objects.requireNonNull(getIntent().getStringExtra("avatar")).isEmpty()) {
          image = s3 + "/avatars/" + getIntent().getStringExtra("avatar");
        }
        business = new Business();
        business.setId(getIntent().getStringExtra("biz_id"));
        business.setLogo(getIntent().getStringExtra("biz_logo"));
        business.setName(getIntent().getStringExtra("biz_name"));
        business.setActivity(getIntent().getStringExtra("biz_activity"));
        business.setLat(getIntent().getDoubleExtra("biz_lat", 0));
        business.setLng(getIntent().getDoubleExtra("biz_lng", 0));
      } else if (type.equals("pub")) {
        ref_id = getIntent().getStringExtra("ref_id");
      } else if (type.equals("job") || type.equals("events") || type.equals("item") || type.equals("bases")) {
        ref_id = getIntent().getStringExtra("ref_id");
      } else if (type.equals("taxi")) {
        pay_taxi = this.findViewById(R.id.pay_taxi);
        taxi_request_id = getIntent().getStringExtra("taxi_request_id");
        taxista_id = getIntent().getStringExtra("taxista_id");
        user_id = getIntent().getStringExtra("user_id");
        phone = getIntent().getStringExtra("phone");
        loadTaxiRequest(taxi_request_id);
      } else if (type.equals("taxi_request")) {
        taxi_request_id = getIntent().getStringExtra("taxi_request_id");
        user_id = getIntent().getStringExtra("user_id");
      }
      // Both default to 0 when missing, so an intent without coordinates points the destination at
      // 0,0.
      double lng = getIntent().getDoubleExtra("lng", 0);
      double lat = getIntent().getDoubleExtra("lat", 0);
      if (type.equals("order")) {
        // With both business coordinates left at their default 0, the values are equal and no
        // business stop is set; for example lat -2.17 and lng -79.92 differ, so the business
        // becomes destinationPosition.
        if (business.getLng() != business.getLat()) {
          destinationCoord = new LatLng(business.getLat(), business.getLng());
          destinationPosition = Point.fromLngLat(
            destinationCoord.getLongitude(),
            destinationCoord.getLatitude());
        }
        // Point takes longitude first, so the extras are passed as (lng, lat) while LatLng above
        // takes latitude first.
        destinationPosition2 = Point.fromLngLat(lng, lat);
      } else {
        destinationCoord = new LatLng(lat, lng);
        destinationPosition = Point.fromLngLat(
          destinationCoord.getLongitude(),
          destinationCoord.getLatitude());
      }
    }

    mapView = findViewById(R.id.mapView);
    // MapView must receive each lifecycle call from the activity; onCreate here is matched by the
    // forwarding in onStart, onResume, onPause, onStop, onSaveInstanceState, onLowMemory and
    // onDestroy below.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    FloatingActionButton backToCurrentLocationView = findViewById(R.id.mov2Current);
    // Does nothing until both the map is ready and a first fix has arrived, so tapping early
    // cannot move the camera to a null location.
    backToCurrentLocationView.setOnClickListener(view -> {
      if (mapboxMap != null && currentLocation != null) {
        setCameraPosition();
      }
    });

  }

  @Override
  public void onMapReady(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
    // The stored style name chooses one of three style URLs, and any other value, including an
    // unset style, falls back to the default URL.
    String style = usuario.getProfile().getStyle();
    String url;
    switch (style) {
      case "NORMAL":
        url = "mapbox://styles/example-user/cj0brxz5300322rnovlrgsk52";
        break;
      case "SATELLITE":
        url = "mapbox://styles/example-user/cka4gf5sj03vv1ilyv1mo6lp5";
        break;
      case "LIGHT":
        url = "mapbox://styles/mapbox/light-v10";
        break;
      default:
        url = "mapbox://styles/example-user/cioqisbd00000bpnk21xbdzuy";
        break;
    }
    // Location setup waits for the style to finish loading, because the location component needs a
    // loaded style to draw on.
    mapboxMap.setStyle(new Style.Builder().fromUrl(url),
      style1 -> {
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
          // Order matters: the engine must exist before the location component is activated with
          // it, and the map route must exist before initCoords fetches a route to add to it.
          initializeLocationEngine();
          initializeLocationComponent(style1);
          initializeMapRoute();
          this.mapboxMap.setInfoWindowAdapter(new DirectionsActivity.CustomInfoWindow(getApplicationContext()));
          // Gives the first location callbacks a short head start; initCoords then reschedules
          // itself every 500 ms until a fix exists.
          handler.postDelayed(initCoords, 100);
        } else {
          // The manager is created only on this branch, and onRequestPermissionsResult forwards to
          // it so that onPermissionResult fires.
          permissionsManager = new PermissionsManager(this);
          permissionsManager.requestLocationPermissions(this);
        }
      }
    );
  }

  @Override
  public void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute) {
    route = directionsRoute;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @SuppressWarnings("MissingPermission")
  private void initializeLocationEngine() {
    // Starts continuous updates and also asks for the last known location, so a cached fix can
    // reach the callback before the first fresh update.
    locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
    LocationEngineRequest request = buildEngineRequest();
    locationEngine.requestLocationUpdates(request, callback, null);
    locationEngine.getLastLocation(callback);
  }

  private LocationEngineRequest buildEngineRequest() {
    return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
      .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
      .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
  }

  @SuppressWarnings("MissingPermission")
  private void initializeLocationComponent(Style style) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();
    locationComponent.activateLocationComponent(this, style, locationEngine);
    locationComponent.setLocationComponentEnabled(true);
    // COMPASS render mode draws the device puck with a bearing arrow from the compass.
    locationComponent.setRenderMode(RenderMode.COMPASS);
  }

  private void initializeMapRoute() {
    mapRoute = new NavigationMapRoute(mapView, mapboxMap);
    // Tapping an alternative route line calls onNewPrimaryRouteSelected, which replaces route, so
    // navigation starts on the line the user picked.
    mapRoute.setOnRouteSelectionChangeListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_navegar, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_navegar:
        // Launches turn-by-turn navigation on the selected route, with the camera starting at zoom
        // 16 over the destination; simulation follows the stored preference, off by default.
        if (navigation_enabled) {
          NavigationLauncherOptions.Builder optionsBuilder = NavigationLauncherOptions.builder()
            .shouldSimulateRoute(getShouldSimulateRouteFromSharedPreferences());

          optionsBuilder
            .initialMapCameraPosition(new CameraPosition.Builder()
              .target(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()))
              .zoom(16).build());
          optionsBuilder.directionsRoute(route);
          NavigationLauncher.startNavigation(this, optionsBuilder.build());
        } else {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
        }
    }
    // The navigate branch has no return of its own, so after launching or showing the toast the
    // result of the superclass handler is returned.
    return super.onOptionsItemSelected(item);
  }

  void onLocationFound(Location location) {
    // Later updates still reach updateCurrentLocation, but only the first fix moves the camera, so
    // the user can pan freely afterwards.
    if (!locationFound) {
      animateCamera(new LatLng(location.getLatitude(), location.getLongitude()));
      locationFound = true;
      hideLoading();
    }
  }

  private void animateCamera(LatLng latLng) {
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_CAMERA_ZOOM), CAMERA_ANIMATION_DURATION);
  }

  private void hideLoading() {
    if (loading.getVisibility() == View.VISIBLE) {
      loading.setVisibility(View.INVISIBLE);
    }
  }

  private boolean getShouldSimulateRouteFromSharedPreferences() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Falls back to false, so routes are followed in real time unless the setting has been
    // switched on.
    return sharedPreferences.getBoolean(getString(R.string.simulate_route_key), false);
  }

  private String getRouteProfileFromSharedPreferences() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to driving with traffic when no profile has been stored.
    return sharedPreferences.getString(getString(R.string.route_profile_key), DirectionsCriteria.PROFILE_DRIVING_TRAFFIC);
  }

  private Locale getLanguageFromSharedPreferences() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    String defaultLocale = getString(R.string.default_locale);
    String language = sharedPreferences.getString(getString(R.string.language_key), defaultLocale);
    // The default-locale string is a marker meaning "follow the device", so it maps to the
    // inferred device locale; any other stored value is used as a language code.
    return language.equals(defaultLocale) ? localeUtils.inferDeviceLocale(this) : new Locale(language);
  }

  private String getUnitTypeFromSharedPreferences() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    String defaultUnitType = getString(R.string.default_unit_type);
    String unitType = sharedPreferences.getString(getString(R.string.unit_type_key), defaultUnitType);
    // Same convention as the language: the stored default means units are taken from the device
    // locale, otherwise the stored unit type is used as is.
    return unitType.equals(defaultUnitType) ? localeUtils.getUnitTypeForDeviceLocale(this) : unitType;
  }

  private void setFieldsFromSharedPreferences(NavigationRoute.Builder builder) {
    builder.language(getLanguageFromSharedPreferences())
      .voiceUnits(getUnitTypeFromSharedPreferences());
  }

  private boolean validRouteResponse(Response<DirectionsResponse> response) {
    // A response counts as valid only when it has a body with at least one route; otherwise
    // fetchRoute ignores it and the spinner stays on.
    return response.body() != null && !response.body().routes().isEmpty();
  }

  private void fetchRoute(Point destination) {
    // Alternatives are requested so NavigationMapRoute can draw extra lines the user may tap to
    // choose another primary route.
    NavigationRoute.Builder builder = NavigationRoute.builder(this)
      .accessToken(Mapbox.getAccessToken())
      .origin(currentLocation)
      .profile(getRouteProfileFromSharedPreferences())
      .alternatives(true);
    // For orders the given point, the business, becomes an intermediate waypoint and
    // destinationPosition2, the customer, the final stop; otherwise the given point is the only
    // destination.
    if (destinationPosition2 != null) {
      builder.addWaypoint(destination).destination(destinationPosition2);
    } else {
      builder.destination(destination);
    }

    setFieldsFromSharedPreferences(builder);
    builder.build().getRoute(new SimplifiedCallback() {
      @Override
      public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
        if (validRouteResponse(response)) {
          hideLoading();
          // The first route becomes primary; all returned routes are drawn, and tapping another
          // one replaces route through onNewPrimaryRouteSelected.
          route = response.body().routes().get(0);
          navigation_enabled = true;
          mapRoute.addRoutes(response.body().routes());
          boundCameraToRoute();
        }
      }
    });
    // Runs right after the request is queued, since the directions call completes asynchronously
    // and hides the spinner later, on a valid response.
    loading.setVisibility(View.VISIBLE);
  }

  public void boundCameraToRoute() {
    if (route != null) {
      // Route geometry is an encoded polyline at six-decimal precision and must be decoded with
      // the same precision to get correct coordinates.
      List<Point> routeCoords = LineString.fromPolyline(route.geometry(),
        Constants.PRECISION_6).coordinates();
      List<LatLng> bboxPoints = new ArrayList<>();
      for (Point point : routeCoords) {
        bboxPoints.add(new LatLng(point.latitude(), point.longitude()));
      }
      // Bounds need at least two distinct points, so a route that decodes to a single point leaves
      // the camera where it is.
      if (bboxPoints.size() > 1) {
        try {
          LatLngBounds bounds = new LatLngBounds.Builder().includes(bboxPoints).build();
          // left, top, right, bottom
          int leftPadding = 50;
          int topPadding = 0;
          int rightPadding = 50;
          int bottomPadding = 100;
          // The larger bottom padding keeps the end of the route clear of the lower edge of the
          // map.
          animateCameraBbox(bounds, CAMERA_ANIMATION_DURATION, new int[] {leftPadding, topPadding, rightPadding, bottomPadding});
        } catch (InvalidLatLngBoundsException exception) {
          Toast.makeText(this, R.string.error_valid_route_not_found, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }
  private void animateCameraBbox(LatLngBounds bounds, int animationTime, int[] padding) {
    try {
      // Computes a camera that fits the bounds inside the padded viewport; an exception here
      // leaves the camera unchanged.
      CameraPosition position = mapboxMap.getCameraForLatLngBounds(bounds, padding);
      mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), animationTime);
    } catch (Exception e) {
    }
  }

  private void setCameraPosition() {
    // Zoom 17 is closer than the first-fix zoom of 14, for a street-level view of the device.
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.latitude(), currentLocation.longitude()), 17));
  }

  public void addDestinationMarker() {
    IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
    Icon icon;
    // tipo maps to one marker drawable; taxis and mototaxis share one icon, and any unknown value
    // gets the plain pin.
    if (tipo.equals("user") || tipo.equals("pub") || tipo.equals("order") || tipo.equals("taxi_request") ||
     tipo.equals("device") || tipo.equals("pasajero")) {
      icon = iconFactory.fromResource(R.drawable.marker_user);
    } else if (tipo.equals("car")) {
      icon = iconFactory.fromResource(R.drawable.marker_car);
    } else if (tipo.equals("freelance")) {
      icon = iconFactory.fromResource(R.drawable.marker_freelance);
    } else if (tipo.equals("prod")) {
      icon = iconFactory.fromResource(R.drawable.marker_prod);
    } else if (tipo.equals("serv")) {
      icon = iconFactory.fromResource(R.drawable.marker_serv);
    } else if (tipo.equals("rest")) {
      icon = iconFactory.fromResource(R.drawable.marker_rest);
    } else if (tipo.equals("host")) {
      icon = iconFactory.fromResource(R.drawable.marker_host);
    } else if (tipo.equals("fun")) {
      icon = iconFactory.fromResource(R.drawable.marker_fun);
    } else if (tipo.equals("tran")) {
      icon = iconFactory.fromResource(R.drawable.marker_tran);
    } else if (tipo.equals("taxis")) {
      icon = iconFactory.fromResource(R.drawable.marker_taxi);
    } else if (tipo.equals("mototaxis")) {
      icon = iconFactory.fromResource(R.drawable.marker_taxi);
    } else if (tipo.equals("deliver")) {
      icon = iconFactory.fromResource(R.drawable.marker_dealer);
    } else if (tipo.equals("edu")) {
      icon = iconFactory.fromResource(R.drawable.marker_edu);
    } else if (tipo.equals("inmo")) {
      icon = iconFactory.fromResource(R.drawable.marker_inmo);
    } else if (tipo.equals("job")) {
      icon = iconFactory.fromResource(R.drawable.marker_job);
    } else if (tipo.equals("events")) {
      icon = iconFactory.fromResource(R.drawable.marker_event);
    } else if (tipo.equals("mun")) {
      icon = iconFactory.fromResource(R.drawable.marker_mun);
    } else if (tipo.equals("tour")) {
      icon = iconFactory.fromResource(R.drawable.marker_tour);
    } else if (tipo.equals("burdel")) {
      icon = iconFactory.fromResource(R.drawable.marker_burdel);
    } else if (tipo.equals("bases")) {
      icon = iconFactory.fromResource(R.drawable.base);
    } else {
      icon = iconFactory.fromResource(R.drawable.pin);
    }
    if (type.equals("order")) {
      // Equal latitude and longitude, as with the 0,0 default, is treated as having no
      // coordinates, so no customer marker is added.
      if (destinationPosition2 != null && destinationPosition2.latitude() != destinationPosition2.longitude()) {
        MarkerOptions options = new MarkerOptions()
          .position(new LatLng(destinationPosition2.latitude(), destinationPosition2.longitude()))
          .icon(icon)
          .title(title)
          .snippet(description);
        mapboxMap.addMarker(options);
      }
      // The business marker is drawn with the product icon whatever tipo is, and carries the
      // business id as title and "business" as snippet so CustomInfoWindow draws the business card
      // for it.
      if (destinationCoord != null && destinationCoord.getLatitude() != destinationCoord.getLongitude()) {
        icon = iconFactory.fromResource(R.drawable.marker_prod);
        MarkerOptions options = new MarkerOptions()
          .position(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()))
          .icon(icon)
          .title(business.getId())
          .snippet("business");
        mapboxMap.addMarker(options);
      }
    } else {
      if (destinationCoord != null) {
        MarkerOptions options = new MarkerOptions()
          .position(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()))
          .icon(icon)
          .title(title)
          .snippet(description);
        // Selecting the marker opens its info window right away, so the destination details show
        // without a tap.
        destinationMarker = mapboxMap.addMarker(options);
        mapboxMap.selectMarker(destinationMarker);
      }
      // Taxi requests and passengers get a second plain pin at the drop-off point, whose
      // "destination" snippet makes CustomInfoWindow show a title-only window.
      if (tipo.equals("taxi_request") || tipo.equals("pasajero")) {
        if (destinationPosition2 != null && destinationPosition2.latitude() != destinationPosition2.longitude()) {
          icon = iconFactory.fromResource(R.drawable.pin);
          MarkerOptions options2 = new MarkerOptions()
            .position(new LatLng(destinationPosition2.latitude(), destinationPosition2.longitude()))
            .icon(icon)
            .title(getResources().getString(R.string.destination))
            .snippet("destination");
          mapboxMap.addMarker(options2);
        }
      }
    }
    // When destinationCoord is set, the camera ends at zoom 17 centred on it;
    // fetchRoute may later reframe it to fit the whole route.
    if (destinationCoord != null) {
      mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()), 17));
    }
  }

  void updateCurrentLocation(Point location) {
    currentLocation = location;
    if (destinationPosition == null) {
      return;
    }
    // distance comes back in miles; converted to meters
    double dist = Utils.distance(currentLocation.latitude(), currentLocation.longitude(),
      destinationPosition.latitude(), destinationPosition.longitude(), "M") * 1609.34;
    // Runs on every location update, so the button appears once a taxi ride comes within 100 m of
    // destinationPosition and stays hidden after notifyArrived has set arrived.
    if (dist <= 100 && !arrived && type.equals("taxi")) {
      arriveBtn.setVisibility(View.VISIBLE);
    }
  }

  private Runnable initCoords = new Runnable() {
    @Override
    public void run() {
      // Routing needs an origin, so the runnable re-posts itself every 500 ms until the location
      // callback has stored a first fix.
      if (currentLocation != null) {
        fetchRoute(destinationPosition);
        // While the taximeter is enabled no destination markers are drawn; only the route is
        // fetched.
        if (!session.getTaximeterEnabled()) {
          addDestinationMarker();
        }
      } else {
        handler.postDelayed(initCoords, 500);
      }
    }
  };

  private void startChatWithPassenger() {
    // Opens the chat for this taxi request, addressed by the taxi id stored in the session, the
    // passenger's request id and the passenger's user id.
    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
    intent.putExtra("type", "taxi_request");
    intent.putExtra("biz_id", session.getTaxiId());
    intent.putExtra("ref_id", pasajero.getTaxiRequestId());
    intent.putExtra("usuario_id", pasajero.getId());
    startActivity(intent);
  }

  /**
   * Static and holding the activity weakly, so the location engine keeping this callback
   * registered does not keep a destroyed activity in memory; once the activity is gone, results
   * are dropped.
   */
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    private final WeakReference<DirectionsActivity> activityWeakReference;

    LastLocationCallback(DirectionsActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
      DirectionsActivity activity = activityWeakReference.get();
      if (activity != null) {
        Location location = result.getLastLocation();

        // Fixes can arrive with no last location, especially from the initial getLastLocation
        // query; those are ignored rather than treated as a position.
        if (location == null) {
          return;
        }

        // currentLocation must be stored before onLocationFound runs, because initCoords and the
        // camera button depend on it being set.
        activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        activity.onLocationFound(location);
      }
    }

    @Override
    public void onFailure(Exception exception) {
      Timber.e(exception);
    }
  }

  @Override
  public void onExplanationNeeded(List<String> permissionsToExplain) {
  }

  /**
   * Chooses the info-window layout from the marker snippet: "destination" gives a title-only
   * window, "business" a card from the order's business, and any other snippet a card from the
   * activity's title, description, image and type.
   */
  private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;

    private CustomInfoWindow(Context context) {
      this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getInfoWindow(Marker marker) {
      View customView;
      // Local holder that only groups the views of the one window being built; a new one is made
      // per call and nothing is reused between calls.
      class ViewHolder {
        ImageView image;
        TextView title;
        TextView description;
        TextView price;
        ImageView launch;
      }

      ViewHolder holder = new ViewHolder();

      if (marker.getSnippet().equals("destination")) {
        customView = layoutInflater.inflate(R.layout.infowindow_title, null);
        holder.title = customView.findViewById(R.id.title);
        holder.title.setText(getResources().getString(R.string.destination));
      } else if (marker.getSnippet().equals("business")) {
        customView = layoutInflater.inflate(R.layout.infowindow, null);
        holder.image = customView.findViewById(R.id.image);
        holder.title = customView.findViewById(R.id.title);
        holder.description = customView.findViewById(R.id.description);
        holder.price = customView.findViewById(R.id.price);
        holder.launch = customView.findViewById(R.id.launch);
        holder.price.setVisibility(View.GONE);
        holder.title.setText(business.getName());
        holder.description.setText(business.getActivity());
        // With a logo, the image loads from the companies folder of the storage host and tapping
        // it opens the business profile; without one, the default logo is shown and the image is
        // not clickable.
        if (!business.getLogo().isEmpty()) {
          Picasso.get().load(s3 + "/companies/" + business.getLogo())
            .placeholder(R.drawable.ic_timelapse_black_48dp)
            .error(R.mipmap.default_logo)
            .fit()
            .centerCrop()
            .into(holder.image);
          holder.image.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), BusinessProfileActivity.class);
            intent.putExtra("biz_id", business.getId());
            startActivity(intent);
          });
        } else {
          Picasso.get().load(R.mipmap.default_logo)
            .fit()
            .centerCrop()
            .into(holder.image);
        }
        // The launch icon always opens the business profile, whether or not a logo exists.
        holder.launch.setOnClickListener(v -> {
          Intent intent = new Intent(getApplicationContext(), BusinessProfileActivity.class);
          intent.putExtra("biz_id", business.getId());
          startActivity(intent);
        });
      } else {
        customView = layoutInflater.inflate(R.layout.infowindow, null);
        holder.image = customView.findViewById(R.id.image);
        holder.title = customView.findViewById(R.id.title);
        holder.description = customView.findViewById(R.id.description);
        holder.price = customView.findViewById(R.id.price);
        holder.launch = customView.findViewById(R.id.launch);
        holder.title.setText(title);
        holder.description.setText(description);
        // For cars the elapsed time is recomputed each time the window is drawn, so it stays
        // current instead of keeping the text from onCreate.
        if (type.equals("car")) {
          holder.description.setText(Utils.timeAgo(tracked_at));
          holder.launch.setVisibility(View.GONE);
        } else if (type.equals("pasajero")) {
          holder.launch.setImageDrawable(getResources().getDrawable(R.drawable.baseline_chat_bubble_black_24));
          holder.launch.setOnClickListener(view -> startChatWithPassenger());
          // Adds the time since the passenger's request to the description; the offered price line
          // appears only when the price is above zero.
          holder.description.setText(description + "\n" + Utils.timeAgo(pasajero.getCreated()));
          if (pasajero.getPrice() > 0) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(getResources().getString(R.string.precio_ofertado) + ": " + pasajero.getPrice() + " " + moneda);
          }
        } else if (type.equals("biz") || type.equals("post")) {
          holder.launch.setOnClickListener(v -> {
            BusinessPopupFragment fragment = new BusinessPopupFragment();
            Bundle args = new Bundle();
            args.putString("id", biz_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "business_popup");
          });
        } else if (type.equals("job")) {
          holder.launch.setOnClickListener(v -> {
            JobPopupFragment fragment = new JobPopupFragment();
            Bundle args = new Bundle();
            args.putString("id", ref_id);
            args.putString("biz_id", biz_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "job_popup");
          });
        } else if (type.equals("events")) {
          holder.launch.setOnClickListener(v -> {
            EventPopupFragment fragment = new EventPopupFragment();
            Bundle args = new Bundle();
            args.putString("id", ref_id);
            args.putString("biz_id", biz_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "event_popup");
          });
        } else if (type.equals("item")) {
          holder.launch.setOnClickListener(v -> {
            ItemPopupFragment fragment = new ItemPopupFragment();
            Bundle args = new Bundle();
            args.putString("id", ref_id);
            args.putString("biz_id", biz_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "item_popup");
          });
        } else if (type.equals("pub")) {
          holder.launch.setOnClickListener(v -> {
            PubPopupFragment fragment = new PubPopupFragment();
            Bundle args = new Bundle();
            args.putString("id", ref_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "publication_popup");
          });
        } else if (type.equals("bases")) {
          holder.launch.setOnClickListener(v -> {
            BasePopupFragment fragment = new BasePopupFragment();
            Bundle args = new Bundle();
            args.putString("id", ref_id);
            args.putString("biz_id", biz_id);
            args.putBoolean("show_loc", false);
            fragment.setArguments(args);
            fragment.show(fm, "base_popup");
          });
        } else if (type.equals("taxi_request")) {
          // For a taxi request the launch icon becomes a phone that opens a confirmation before
          // dialing the client.
          holder.launch.setImageDrawable(getResources().getDrawable(R.drawable.baseline_phone_white_24));
          holder.launch.setOnClickListener(view -> showConfirmCallDialog());
          if (price > 0) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(getResources().getString(R.string.precio_ofertado) + ": " + price + " " + moneda);
          }
        } else if (type.equals("taxi")) {
          holder.launch.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp));
          // Builds a Taxista from this screen's fields and stores it on the application object,
          // from which ViewTaxistaFragment, opened just after, gets the driver to show.
          holder.launch.setOnClickListener(view -> {
            unomas.currentTaxista = new Taxista();
            User user = new User();
            user.setId(user_id);
            user.setFirstName(title);
            Profile profile = new Profile();
            profile.setPhone(phone);
            user.setProfile(profile);
            unomas.currentTaxista.setId(taxi_request_id);
            unomas.currentTaxista.setUser(user);
            unomas.currentTaxista.setImage(image);
            Business business = new Business();
            business.setId(biz_id);
            unomas.currentTaxista.setBusiness(business);
            ViewTaxistaFragment taxiFragment = new ViewTaxistaFragment();
            taxiFragment.show(fm, "view_taxista");
          });
        } else {
          holder.launch.setVisibility(View.GONE);
        }
        // The image field is shared by every type, so any non-empty URL is loaded and opens full
        // screen on tap; otherwise a device or person placeholder is used.
        if (!image.equals("")) {
          Picasso.get().load(image)
            .placeholder(R.drawable.ic_timelapse_black_48dp)
            .error(R.drawable.ic_person_black_48dp)
            .fit()
            .centerCrop()
            .into(holder.image);
          holder.image.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ShowImageActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("image", image);
            startActivity(intent);
          });

        } else {
          if (type.equals("device")) {
            Picasso.get().load(R.drawable.baseline_smartphone_black_48)
              .fit()
              .centerCrop()
              .into(holder.image);
          } else {
            Picasso.get().load(R.drawable.ic_person_black_48dp)
              .fit()
              .centerCrop()
              .into(holder.image);
          }
        }
      }

      return customView;
    }

  }

  @Override
  public void onPermissionResult(boolean granted) {
    if (granted) {
      // Runs the same setup as onMapReady, on the style that is already loaded.
      mapboxMap.getStyle(style -> {
        initializeLocationEngine();
        initializeLocationComponent(style);
        initializeMapRoute();
        mapboxMap.setInfoWindowAdapter(new DirectionsActivity.CustomInfoWindow(getApplicationContext()));
        handler.postDelayed(initCoords, 100);
      });
    } else {
      // The map cannot work without location, so a denial closes the screen after a long toast.
      Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    mapView.onStart();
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
    if (locationEngine != null) {
      // Re-registers the updates that onPause removed; the engine is null if permission was never
      // granted on the onMapReady path.
      locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
    }
    // Keeps the screen awake only while the activity is in the foreground; onPause clears the
    // flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mapView.onPause();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onStop() {
    super.onStop();
    mapView.onStop();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
    // Removes this screen's listeners for these events from the socket, which belongs to the
    // application and outlives the activity.
    mSocket.off("taxi_client_notified");
    mSocket.off("taxi_canceled");
    mSocket.off("reconnect", onReconnect);
    if (unomas.directionsActivity == this) {
      unomas.directionsActivity = null;
    }
    HelperUtil.getRequestQueue(this).cancelAll(this);
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
    // Stops a pending initCoords retry from running against a destroyed activity.
    handler.removeCallbacks(initCoords);
    // When the taximeter is enabled, TaximetroService is started as this screen closes.
    if (session.getTaximeterEnabled()) {
      this.startService(new Intent(getApplicationContext(), TaximetroService.class));
    }
  }

  private void showConfirmCallDialog() {
    new MaterialDialog.Builder(this)
      .title(R.string.call_to_client)
      .content(R.string.confirm_call_client)
      .positiveText(R.string.call)
      .onPositive((dialog, which) -> {
        // ACTION_DIAL only fills in the number in the dialer; the user still has to place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
        }
      })
      .negativeText(R.string.cancel)
      .show();
  }

  private void showTaxiArrivesOptionsBox() {
    // Both buttons report the arrival; the choice only sets the notify flag sent to the server.
    new MaterialDialog.Builder(this)
      .title(getResources().getString(R.string.llegada_al_punto))
      .content(getResources().getString(R.string.confirm_llegada_al_punto))
      .positiveText(R.string.notify_2_client)
      .onPositive((dialog, which) -> {
        notifyArrived(true);
      })
      .negativeText(R.string.not_notify_2_client)
      .onNegative((dialog, which) -> {
        notifyArrived(false);
      })
      .show();
  }

  private void notifyArrived(boolean notify) {
    Log.e("LISTENER", "NOTIFICAR AL CLIENTE");
    // Sends the taxi_arrives event with the emitting user, the ride, the taxi from the session,
    // the ride's client, the notify choice and the current position.
    String event = "taxi_arrives";
    try {
      JSONObject params = new JSONObject();
      params.put("emit_id", usuario.getId());
      params.put("taxi_request_id", taxi_request_id);
      params.put("taxi_id", session.getTaxiId());
      params.put("user_id", user_id);
      params.put("notify", notify);
      params.put("lat", currentLocation.latitude());
      params.put("lng", currentLocation.longitude());
      mSocket.emit(event, params);
      Log.e("METHOD", event);
      Log.e("PARAMS", params.toString());
      // Records in the session that arrival has been reported for this ride.
      session.setTaxiArriveNotified(true);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    // Runs even if building or sending the event failed, so the arrive button is hidden in every
    // case.
    arrived = true;
    arriveBtn.setVisibility(View.GONE);
    if (notify) {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.client_notified), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
    }
  }

  private void loadTaxiRequest(final String t_id) {
    String url = host + "taxistas/" + t_id;
    Log.e("URL", url);
    RequestQueue requestQueue;
    // Every network method here uses the app-wide queue and tags its request with this screen.
    requestQueue = HelperUtil.getRequestQueue(this);
    // Formulate the request and handle the response.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
      new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          try {
            JSONObject jObject;
            JSONObject jObject2;
            jObject = new JSONObject(response);
            // Every top-level value is read as a string, so nested objects such as taxi_request
            // are kept as JSON text and parsed again below.
            Iterator<?> keys = jObject.keys();
            final Map<String, String> map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              String value = jObject.getString(key);
              map.put(key, value);
            }
            String status = map.get("status");
            if ("OK".equals(status)) {
              jObject2 = new JSONObject(map.get("taxi_request"));
              Iterator<?> keys2 = jObject2.keys();
              final Map<String, String> map2 = new HashMap<>();
              while (keys2.hasNext()) {
                String key = (String) keys2.next();
                String value = jObject2.getString(key);
                map2.put(key, value);
              }
              // An unpaid ride shows the pay button and loads the wallet balance that
              // showAmountBox checks against; a paid ride keeps its transaction id in hash.
              if (!map2.get("estado").equals("PAGADO")) {
                pay_taxi.setVisibility(View.VISIBLE);
                pay_taxi.setOnClickListener(view -> showAmountBox());
                loadAmount();
              } else {
                hash = map2.get("transaction_id");
              }
            } else {
              // On a non-OK status the server's error text is shown as is.
              Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        }
      }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The auth token travels as a form parameter of the POST body, not as a header.
        params.put("token", usuario.getAuthToken());
        return params;
      }
    };
    // Max retries is zero, so Volley never resends the request after a timeout or error; the same
    // policy is set on every request here.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
      0,
      0,
      0f));
    stringRequest.setTag(this);
    requestQueue.add(stringRequest);
  }

  public void showProgress(String message) {
    try {
      // Replaces progressDialog on every call; sendMoney's success and error listeners dismiss
      // whichever instance was created last.
      progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    } catch (NullPointerException e) {

    }
  }

  private void loadAmount() {
    String url = host + "wallet/balance";
    Log.e("URL", url);
    RequestQueue requestQueue;
    requestQueue = HelperUtil.getRequestQueue(this);
    // Formulate the request and handle the response.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
      new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          try {
            JSONObject jObject;
            jObject = new JSONObject(response);
            Iterator<?> keys = jObject.keys();
            final Map<String, String> map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              String value = jObject.getString(key);
              map.put(key, value);
            }
            String status = map.get("status");
            if ("OK".equals(status)) {
              // Parsed as a double from its string form; for example "12.50" sets saldo to 12.5,
              // which later caps the amount showAmountBox accepts.
              saldo = Double.parseDouble(map.get("balance"));
            } else {
              Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }, new com.android.volley.Response.ErrorListener() {
      // Network errors leave saldo at its previous value, 0 unless a balance was loaded, so any
      // positive amount is then refused.
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("type", "user");
        // The currency sent is the country ISO code from the user's profile.
        params.put("moneda", usuario.getProfile().getCountry().getIso());
        return params;
      }
    };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
      0,
      0,
      0f));
    stringRequest.setTag(this);
    requestQueue.add(stringRequest);
  }

  public void showAmountBox() {
    final MaterialDialog dialog = new MaterialDialog.Builder(this)
      .title(R.string.pay_taxista)
      .content(R.string.input_amount_to_pay)
      .autoDismiss(false)
      .positiveText(R.string.pay)
      .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
      .input(R.string.cantidad, R.string.empty, (dialog12, input) -> {
        double cantidad;
        try {
          cantidad = Double.parseDouble(input.toString());
        } catch (NumberFormatException e) {
          // empty or malformed amount: keep the dialog open
          return;
        }
        // Compares against the loaded balance; for example saldo 10.0 and input "12" shows the
        // insufficient-funds toast, while "8.5" moves on to confirmation.
        if (saldo >= cantidad) {
          confirmTransaction(input.toString());
          dialog12.dismiss();
        } else {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
        }
      }).build();
    if (pago_carrera > 0) {
      // BigDecimal of the double's decimal value, then scale 2 with HALF_UP; for example 2.5 is
      // shown as "2.50".
      dialog.getInputEditText().setText(BigDecimal.valueOf(pago_carrera).setScale(2, RoundingMode.HALF_UP).toString());
    }
    dialog.show();
  }

  public void confirmTransaction(final String amount) {
    confirmTransactionDialog = new MaterialDialog.Builder(this)
      .title(getResources().getString(R.string.confirm_transaction_by) + " " + amount + " " + usuario.getProfile().getCountry().getIso())
      .content(R.string.input_password)
      .autoDismiss(false)
      .positiveText(R.string.confirm)
      .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
      .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
        // The empty check runs on the raw input, and the password is trimmed only when passed to
        // sendMoney.
        if (!input.toString().isEmpty()) {
          sendMoney(amount, input.toString().trim());
        } else {
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
        }
      }).show();
  }

  private void sendMoney(final String amount, final String password) {
    // The spinner dialog must be created before the request is queued, because both response
    // listeners dismiss progressDialog.
    showProgress(getResources().getString(R.string.sending));
    String url = host + "buy/taxi";
    Log.e("URL", url);
    RequestQueue requestQueue;
    requestQueue = HelperUtil.getRequestQueue(this);
    // Formulate the request and handle the response.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
      new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          progressDialog.dismiss();
          try {
            JSONObject jObject;
            jObject = new JSONObject(response);
            Iterator<?> keys = jObject.keys();
            final Map<String, String> map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              String value = jObject.getString(key);
              map.put(key, value);
            }
            String status = map.get("status");
            // On success the balance is reduced locally by the amount sent, for example 10.0 minus
            // "3.5" gives 6.5, and the pay button is hidden so the ride cannot be paid again from
            // this screen.
            if ("OK".equals(status)) {
              hash = map.get("transaction_id");
              saldo = saldo - Double.parseDouble(amount);
              confirmTransactionDialog.dismiss();
              pay_taxi.setVisibility(View.GONE);
              Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
            } else {
              // On a server rejection such as a wrong password, the confirmation dialog stays open
              // so the password can be entered again.
              Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        }
      }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("taxi_request_id", taxi_request_id);
        params.put("amount", amount);
        params.put("password", password);
        // The payment carries the device's current position, read from currentLocation when Volley
        // builds the request body.
        params.put("lng", String.valueOf(currentLocation.longitude()));
        params.put("lat", String.valueOf(currentLocation.latitude()));
        return params;
      }
    };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
      0,
      0,
      0f));
    stringRequest.setTag(this);
    requestQueue.add(stringRequest);
  }


  public void showQRCodeBox() {
    MaterialDialog dialog = new MaterialDialog.Builder(this)
      .title(R.string.receive_payment)
      .customView(R.layout.content_qr_code_amount, true)
      .negativeText(R.string.close)
      .onNegative((dialog1, which) -> {
        // Closing the QR dialog also closes this screen.
        finish();
      }).build();
    ImageView qr = (ImageView) dialog.findViewById(R.id.qr_code);
    TextView total_qr = (TextView) dialog.findViewById(R.id.total);
    total_qr.setText(new BigDecimal(pagar).setScale(2, RoundingMode.HALF_UP).toString() + " " + usuario.getProfile().getCountry().getIso());
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    android.graphics.Point point = new android.graphics.Point();
    display.getSize(point);
    int width = point.x;
    int height = point.y;
    // The QR side is three quarters of the shorter screen edge; for example a 1080 by 1920 display
    // gives 1080 * 3 / 4 = 810 pixels.
    int smallerDimension = width < height ? width : height;
    smallerDimension = smallerDimension * 3 / 4;

    // The QR code encodes the profile hash from the session as plain text.
    QRGEncoder qrgEncoder = new QRGEncoder(usuario.getProfile().getHash(), null, QRGContents.Type.TEXT, smallerDimension);
    // Getting QR-Code as Bitmap
    try {
      Bitmap bitmap = qrgEncoder.encodeAsBitmap();
      // Setting Bitmap to ImageView
      qr.setImageBitmap(bitmap);
    } catch (WriterException e) {
      Log.v("WriterException", e.toString());
    }
    dialog.show();
  }

  private Emitter.Listener onReconnect = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      // Socket callbacks come from the socket library's own thread, so the re-registration is
      // posted to the main-thread handler.
      handler.post(() -> {
        mSocket.emit("register", usuario.getId());
        if (session.isTaxiEnable()) {
          mSocket.emit("register_taxi", session.getTaxiId());
        }
      });
    }
  };

  private void loadTaximetroParameters() {
    String url = host + "taxi/taximetro";
    Log.e("URL", url);
    RequestQueue requestQueue;
    requestQueue = HelperUtil.getRequestQueue(this);
    // Formulate the request and handle the response.
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
      response -> {
        try {
          JSONObject jObject = new JSONObject(response);
          Iterator<?> keys = jObject.keys();
          final Map<String, String> map = new HashMap<>();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = jObject.getString(key);
            map.put(key, value);
          }
          String status = map.get("status");
          // A new Taximetro is made for every response, so a non-OK status leaves one with no
          // parameters set.
          taximetro = new Taximetro();
          if ("OK".equals(status)) {
            // parametros arrives as JSON text inside the outer object and is parsed again; each
            // fare value is read from its string, for example "1.45" becomes 1.45.
            JSONObject jObject1 = new JSONObject(map.get("parametros"));
            Iterator<?> keys1 = jObject1.keys();
            final Map<String, String> map1 = new HashMap<>();
            while (keys1.hasNext()) {
              String key = (String) keys1.next();
              String value = jObject1.getString(key);
              map1.put(key, value);
            }
            taximetro.setId(map1.get("_id"));
            taximetro.setMinimoDia(Double.parseDouble(map1.get("minimo_dia")));
            taximetro.setMinimoNoche(Double.parseDouble(map1.get("minimo_noche")));
            taximetro.setInicialDia(Double.parseDouble(map1.get("inicial_dia")));
            taximetro.setInicialNoche(Double.parseDouble(map1.get("inicial_noche")));
            taximetro.setDistanciaDia(Double.parseDouble(map1.get("distancia_dia")));
            taximetro.setDistanciaNoche(Double.parseDouble(map1.get("distancia_noche")));
            taximetro.setTiempo(Double.parseDouble(map1.get("tiempo")));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      }, error -> {
    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
  }) {

    @Override
    protected Map<String, String> getParams() {
      Map<String, String> params = new HashMap<>();
      params.put("token", usuario.getAuthToken());
      // The taxi whose fare parameters are requested comes from the session's taxi id.
      params.put("taxi_id", session.getTaxiId());
      return params;
    }
  };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
      0,
      0,
      0f));
    stringRequest.setTag(this);
    requestQueue.add(stringRequest);
}
}

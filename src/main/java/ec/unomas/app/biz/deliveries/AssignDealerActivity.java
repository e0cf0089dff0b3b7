/*
 * Lets the user pick a dealer for the order held in the application's currentOrder, on a map that
 * shows the client, the business and every dealer the server returns. The flow is onMapReady, then
 * style loading and a location-permission check, then the location engine and markers, then
 * loadDealers, whose markers trigger a socket request for each dealer's live position. Socket
 * "tracking_location" events move dealer markers, and tapping a dealer marker opens an info window
 * whose button calls assignDelivery. Markers are told apart only by snippet ("client", "biz",
 * "dealer"). Dealer markers carry the dealer id as title, and the repartidores list, the info
 * window and the socket handler all rely on that.
 */
package ec.unomas.app.biz.deliveries;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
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
 * Registered as its own map callback through getMapAsync(this) and as its own permission listener
 * through new PermissionsManager(this).
 */
public class AssignDealerActivity extends AppCompatActivity implements
    OnMapReadyCallback, PermissionsListener {

  private MapView mapView;
  private Socket mSocket;
  private MapboxMap mapboxMap;
  private PermissionsManager permissionsManager;
  private LocationEngine locationEngine;
  private UNOMAS unomas;
  private ProgressDialog progressDialog;
  /**
   * Filled only by loadDealers and never cleared. placeDealers, requestCurrentLocation, the socket
   * handler and the info window all iterate it.
   */
  private List<Repartidor> repartidores;
  /**
   * host is the API base that endpoint paths are appended to; s3 is the base for avatar and logo
   * image paths.
   */
  private String host, s3;
  SessionManager session;
  /**
   * Kept as a field so the delayed runnable can show it again.
   */
  private FloatingActionButton renewlocations;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_assign_dealer);

    // The application object holds currentOrder, the socket and deliveryOrderActivity. onCreate
    // reads currentOrder with no null check, so it must be set before this screen starts.
    unomas = (UNOMAS) this.getApplication();

    session = new SessionManager(getApplicationContext());
    // The stored session is copied into usuario. Its auth token goes into both POST requests, its
    // id and name go into socket location requests, and its style picks the map style.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));
    usuario.setFirstName(user.get("first_name"));
    usuario.setLastName(user.get("last_name"));
    usuario.getProfile().setStyle(user.get("style"));

    host = getString(R.string.api_url);
    s3 = getString(R.string.s3);
    mSocket = unomas.getSocket();
    // on() keeps the listener for every "tracking_location" event until it is removed in
    // onDestroy.
    mSocket.on("tracking_location", onTrackingLocation);

    mapView = (MapView) findViewById(R.id.mapView);
    // MapView needs onCreate forwarded before getMapAsync. The map then calls onMapReady later,
    // once it is ready.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    FloatingActionButton mov2Current = (FloatingActionButton) findViewById(R.id.mov2Current);
    mov2Current.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Move camera to current location
        if (mapboxMap != null && currentLocation != null) {
          // setCameraPosition zooms to 17 on the last fix from LastLocationCallback.
          setCameraPosition(currentLocation);
        }
      }
    });

    renewlocations = (FloatingActionButton) findViewById(R.id.refresh);
    renewlocations.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hiding the button for 10000 ms limits how often the socket location request can be sent.
        // The handler runs on the main thread, so show() is called there.
        renewlocations.hide();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            renewlocations.show();
          }
        }, 10000);
        requestCurrentLocation();
      }
    });

    repartidores = new ArrayList<>();
    User user_cliente = unomas.currentOrder.getUser();
    // Title is the client's full name. Subtitle is the order code, e.g. "#123" after the localized
    // order label.
    setToolbar(user_cliente.getFullname(), getResources().getString(R.string.pedido) + " #" + unomas.currentOrder.getCode(), user_cliente.getProfile().getAvatar());
  }

  @Override
  public void onMapReady(@NonNull MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
    String strStyle = "";
    // Unknown style values fall to the default URL. Only the three named values choose another
    // style.
    switch (usuario.getProfile().getStyle()){
      case "NORMAL":
        strStyle = "mapbox://styles/exampleuser/cj0brxz5300322rnovlrgsk52";
        break;
      case "SATELLITE":
        strStyle = "mapbox://styles/exampleuser/cka4gf5sj03vv1ilyv1mo6lp5";
        break;
      case "LIGHT":
        strStyle = "mapbox://styles/mapbox/light-v10";
        break;
      default:
        strStyle = "mapbox://styles/exampleuser/cioqisbd00000bpnk21xbdzuy";
    }
    // All setup waits for the style, because the location component and markers need a loaded
    // style.
    mapboxMap.setStyle(new Style.Builder().fromUrl(strStyle),
        new Style.OnStyleLoaded() {
          @Override
          public void onStyleLoaded(@NonNull Style style) {
            // With permission already granted, setup runs at once. Otherwise the same setup runs
            // later in onPermissionResult.
            if (PermissionsManager.areLocationPermissionsGranted(AssignDealerActivity.this)) {
              initializeLocationEngine();
              initializeLocationComponent(style);
              mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
              addDestinationMarker();
              addBizMarker();
              loadDealers();
            } else {
              // permissionsManager is created only here. onRequestPermissionsResult forwards to
              // it, which then calls onPermissionResult.
              permissionsManager = new PermissionsManager(AssignDealerActivity.this);
              permissionsManager.requestLocationPermissions(AssignDealerActivity.this);
            }
          }
    });
  }

  @SuppressWarnings({"MissingPermission"})
  private void initializeLocationEngine() {
    // Both the update stream and the one-off last location feed the same callback, so
    // currentLocation can fill before the first periodic update.
    locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
    LocationEngineRequest request = buildEngineRequest();
    locationEngine.requestLocationUpdates(request, callback, null);
    locationEngine.getLastLocation(callback);
  }

  private LocationEngineRequest buildEngineRequest() {
    // Asks for updates every 1000 ms at high accuracy, accepting them as often as every 500 ms.
    return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
        .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
        .build();
  }

  @SuppressWarnings( {"MissingPermission"})
  private void initializeLocationComponent(@NonNull Style loadedMapStyle) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();
    // The component is given the same engine, so the on-map position puck and currentLocation come
    // from one source.
    locationComponent.activateLocationComponent(this, loadedMapStyle, locationEngine);
    locationComponent.setLocationComponentEnabled(true);
    locationComponent.setRenderMode(RenderMode.COMPASS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action-bar home arrow closes this screen.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void setToolbar(String title, String subtitle, String avatar) {
    LayoutInflater inflater = this.getLayoutInflater();
    // Inflated without a parent and then installed by setCustomView at the end of this method.
    View customView = inflater.inflate(R.layout.custom_action_bar_layout, null);
    TextView toolbar_title = (TextView) customView.findViewById(R.id.toolbar_title);
    toolbar_title.setText(title);
    TextView toolbar_subtitle = (TextView) customView.findViewById(R.id.toolbar_subtitle);
    toolbar_subtitle.setText(subtitle);
    ImageView status = (ImageView) customView.findViewById(R.id.status);
    // The status icon in the shared toolbar layout has no use here.
    status.setVisibility(View.GONE);

    ActionBar mActionBar = getSupportActionBar();
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setDisplayShowCustomEnabled(true);

    // With no avatar, the action bar icon is used instead of loading the circular image.
    if(avatar != null && !avatar.equals("")){
      CircularImageView imageView = (CircularImageView) customView.findViewById(R.id.toolbar_logo);
      Picasso.get()
          .load(s3+"/avatars/"+avatar)
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.ic_blur_on_white_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(imageView);
    } else {
      mActionBar.setIcon(R.drawable.ic_blur_on_white_48dp);
    }
    mActionBar.setCustomView(customView);
  }

  private void addDestinationMarker() {
    IconFactory iconFactory = IconFactory.getInstance(AssignDealerActivity.this);
    Icon endIcon = iconFactory.fromResource(R.drawable.marker_user);

    MarkerOptions destinationMarker = new MarkerOptions();
    // The order's own lat/lng is the delivery point.
    destinationMarker.position(new LatLng(unomas.currentOrder.getLat(), unomas.currentOrder.getLng()));
    destinationMarker.title(unomas.currentOrder.getUser().getFullname());
    destinationMarker.setSnippet("client");
    destinationMarker.icon(endIcon);
    mapboxMap.addMarker(destinationMarker);
  }

  private void addBizMarker() {
    IconFactory iconFactory = IconFactory.getInstance(AssignDealerActivity.this);
    Icon startIcon = iconFactory.fromResource(R.drawable.marker_prod);
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(new LatLng(unomas.currentOrder.getBusiness().getLat(), unomas.currentOrder.getBusiness().getLng()));
    markerOptions.title(unomas.currentOrder.getBusiness().getName());
    // The "biz" snippet makes the info window show the business card with no assign button.
    markerOptions.setSnippet("biz");
    markerOptions.icon(startIcon);
    mapboxMap.addMarker(markerOptions);
  }

  private void loadDealers(){
    // POSTs the token, business id and paging to the dealers endpoint. On an "OK" status it builds
    // a Repartidor for each entry and places their markers.
    String url = host + "repartidores";
    Log.e("URL", url);

    RequestQueue queue = HelperUtil.getRequestQueue(this);
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        try {
          // Every top-level value is read with getString, so nested arrays and objects become
          // their JSON text and are parsed again below.
          JSONObject robj = new JSONObject(response);
          Iterator<String> I = robj.keys();
          Map<String,String> postData = new HashMap<>();
          while(I.hasNext()) {
            String key = I.next();
            postData.put(key,robj.getString(key));
          }

          if("OK".equals(postData.get("status"))){
            // The dealer list comes back as a string here and is turned back into a JSONArray.
            JSONArray ja = new JSONArray(postData.get("repartidores"));
            for(int i = 0; i < ja.length(); i++){
              JSONObject jo = ja.getJSONObject(i);
              Iterator<String> I2 = jo.keys();
              Map<String, String> postData2 = new HashMap<>();
              while(I2.hasNext()) {
                String key = I2.next();
                postData2.put(key, jo.getString(key));
              }
              Repartidor dealer = new Repartidor();
              dealer.setId(postData2.get("id"));
              dealer.setPhoto(postData2.get("photo"));
              dealer.setCode(postData2.get("code"));
              dealer.setPlaca(postData2.get("placa"));
              // location is in [longitude, latitude] order. For example [-78.5, -0.2] gives lat
              // -0.2 and lng -78.5.
              JSONArray location = new JSONArray(postData2.get("location"));
              dealer.setLat(location.getDouble(1));
              dealer.setLng(location.getDouble(0));
              dealer.setUpdated(postData2.get("updated"));
              // The nested user object is flattened the same way, then mapped into User and
              // Profile.
              JSONObject jou = new JSONObject(postData2.get("user"));
              Iterator<String> userKeys = jou.keys();
              Map<String, String> userData = new HashMap<>();
              while(userKeys.hasNext()) {
                String key = userKeys.next();
                userData.put(key, jou.getString(key));
              }
              User user = new User();
              user.setId(userData.get("id"));
              user.setFirstName(userData.get("first_name"));
              user.setLastName(userData.get("last_name"));
              Profile profile = new Profile();
              profile.setAvatar(userData.get("avatar"));
              profile.setGender(userData.get("gender"));
              profile.setPhone(userData.get("phone"));
              user.setProfile(profile);
              dealer.setUser(user);
              // Appends without clearing, so each call adds to any dealers already held.
              repartidores.add(dealer);
            }
            // Markers are placed only after the whole list parsed. A parse error part way leaves
            // earlier dealers in the list but places no markers.
            placeDealers();
          } else {
            // A non-OK status shows the server's "error" text.
            Toast.makeText(getApplicationContext(), postData.get("error"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          // A malformed body, or a field that is not valid JSON text, ends here with the generic
          // connection message.
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // Network and HTTP failures also show the connection-error message.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
      }
    }){
      @Override
      protected Map<String, String> getParams()
      {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", usuario.getAuthToken());
        params.put("biz_id", unomas.currentOrder.getDeliveryBusiness().getId());
        // Asks for the first page of up to 1000 dealers.
        params.put("limit", String.valueOf(1000));
        params.put("skip", String.valueOf(0));
        // Keep the auth token out of the log
        Map<String, String> logged = new HashMap<String, String>(params);
        logged.remove("token");
        Log.e("PARAMS",logged.toString());
        return params;
      }
    };
    // The retry count is 0, so a failure goes straight to the error listener and is not resent.
    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
    queue.add(request);
  }

  /**
   * Creates a new non-cancelable indeterminate dialog each call. Any exception while building or
   * showing it is swallowed, so the caller goes on without a dialog.
   */
  public void showProgress(String message){
    try {
      progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    } catch (Exception e){}
  }

  /**
   * Sends the chosen id as dealer_id to the order's send/dealer endpoint. On success it notifies
   * the order screen and closes this one.
   */
  private void assignDelivery(String dealer_id){
    showProgress(getResources().getString(R.string.asignando));
    String url = host + "pedidos/" + unomas.currentOrder.getId()+ "/send/dealer";
    Log.e("URL", url);

    RequestQueue queue = HelperUtil.getRequestQueue(this);
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // The dialog is dismissed first in both the success and error listeners, so it closes
        // whatever the outcome.
        progressDialog.dismiss();
        try {
          JSONObject robj = new JSONObject(response);
          Iterator<String> I = robj.keys();
          Map<String,String> postData = new HashMap<String,String>();
          while(I.hasNext()) {
            String key = I.next();
            postData.put(key,robj.getString(key));
          }

          if("OK".equals(postData.get("status"))){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.paquete_asignado),Toast.LENGTH_SHORT).show();
            // Tells the delivery order screen that the order was sent before closing this one. A
            // destroyed one reloads the order when it is recreated.
            if (unomas.deliveryOrderActivity != null) unomas.deliveryOrderActivity.enviado();
            finish();
          }else{
            Toast.makeText(getApplicationContext(), postData.get("error"), Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
      }
    }){
      @Override
      protected Map<String, String> getParams()
      {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", usuario.getAuthToken());
        params.put("dealer_id", dealer_id);
        return params;
      }
    };
    // Default timeout but zero retries, so Volley sends the assignment request once and does not
    // repeat it after a timeout.
    request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    queue.add(request);
  }

  /**
   * Adds one marker per held dealer, then asks each dealer over the socket for a fresh position.
   */
  private void placeDealers(){
    for(Repartidor repartidor : repartidores) {
      IconFactory iconFactory = IconFactory.getInstance(AssignDealerActivity.this);
      Icon startIcon = iconFactory.fromResource(R.drawable.marker_dealer);
      MarkerOptions markerOptions = new MarkerOptions();
      markerOptions.position(new LatLng(repartidor.getLat(), repartidor.getLng()));
      // The title holds the dealer id. The info window and the socket handler look up the dealer
      // by matching it.
      markerOptions.title(repartidor.getId());
      markerOptions.setSnippet("dealer");
      markerOptions.icon(startIcon);
      mapboxMap.addMarker(markerOptions);
    }
    // Positions from the server may be stale, so live ones are requested right after the markers
    // appear.
    requestCurrentLocation();
  }

  /**
   * Runs on the socket's thread. The work is moved to the main thread because it changes dealer
   * objects and map markers.
   */
  private Emitter.Listener onTrackingLocation = new Emitter.Listener() {
    public void call(final Object... args) {
      // handler is bound to the main looper, so runOnUiThread inside it runs the inner runnable at
      // once.
      handler.post(new Runnable() {
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              JSONObject data = null;
              try {
                // args[0] is turned into text and parsed. It must be a JSON object with user_id,
                // lat, lng and updated.
                data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> I = data.keys();
                Map<String,String> postData = new HashMap<>();
                while(I.hasNext()) {
                  String key = I.next();
                  postData.put(key,data.getString(key));
                }

                String user_id = postData.get("user_id");
                // lat and lng arrive as strings. For example "-0.2" and "-78.5" move the matched
                // markers to (-0.2, -78.5).
                Double lat = Double.parseDouble(postData.get("lat"));
                Double lng = Double.parseDouble(postData.get("lng"));
                String updated = postData.get("updated");
                List<String> dealerIds = new ArrayList<>();
                // Matches on the dealer's user id, not the dealer id. Every dealer with that user
                // id is updated, and its dealer id is collected for the marker pass.
                for (Repartidor repartidor : repartidores){
                  if(repartidor.getUser().getId().equals(user_id)){
                    dealerIds.add(repartidor.getId());
                    repartidor.setLat(lat);
                    repartidor.setLng(lng);
                    repartidor.setUpdated(updated);
                  }
                }
                // Only markers tagged "dealer" whose title is the id of a dealer with this user_id
                // are moved. Business and client markers never match because their snippet differs.
                for(Marker marker : mapboxMap.getMarkers()){
                  if(dealerIds.contains(marker.getTitle()) && marker.getSnippet().equals("dealer")){
                    marker.setPosition(new LatLng(lat, lng));
                  }
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          });
        }
      });
    }
  };

  /**
   * Emits one request_current_location per held dealer, naming the requester, then shows the
   * updating toast even when the list is empty.
   */
  private void requestCurrentLocation(){
    for(Repartidor repartidor : repartidores) {
      JSONObject data = null;
      try {
        data = new JSONObject();
        // The dealer's user id names who should reply. Replies arrive as "tracking_location"
        // events handled above.
        data.put("user_id", repartidor.getUser().getId());
        data.put("request_by", usuario.getId());
        data.put("request_name", usuario.getFullname());
        mSocket.emit("request_current_location", data);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating_locations), Toast.LENGTH_SHORT).show();
  }

  /**
   * Stays null until the first fix arrives, so the move-to-current button does nothing before
   * then.
   */
  private Point currentLocation = null;
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
      UPDATE_INTERVAL_IN_MILLISECONDS / 2;

  /**
   * One instance is used to register and to remove updates, so removeLocationUpdates in onStop and
   * onDestroy matches the earlier registrations.
   */
  private final LastLocationCallback callback = new LastLocationCallback(this);

  /**
   * Called only from LastLocationCallback. Passing null clears the stored fix.
   */
  void updateCurrentLocation(@Nullable Point location) {
    this.currentLocation = location;
  }

  /**
   * Static with a weak reference, so the location engine holding this callback does not keep a
   * finished activity alive. Results that arrive after collection are dropped.
   */
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    private final WeakReference<AssignDealerActivity> activityWeakReference;

    LastLocationCallback(AssignDealerActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
      AssignDealerActivity activity = activityWeakReference.get();

      if (activity != null) {
        Location location = result.getLastLocation();

        if (location == null) {
          // A result with no location leaves the previous fix in place.
          return;
        }
        // Point stores longitude first, hence fromLngLat(longitude, latitude).
        activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
      }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
      Timber.e(e);
    }
  }

  /**
   * Inner class, so it reads the activity's currentOrder, repartidores and s3 directly and can
   * call assignDelivery.
   */
  private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;

    private CustomInfoWindow(Context context){
      layoutInflater = LayoutInflater.from(context);
    }

    /**
     * A new holder and view are built on every call, with no reuse.
     */
    class ViewHolder{
      ImageView image;
      TextView title;
      TextView description;
      ImageButton sendBtn;
    }

    /**
     * Builds the card for a tapped marker from its snippet. Any other snippet returns the bare
     * inflated layout.
     */
    @Override
    public View getInfoWindow(@NonNull Marker marker) {
      final ViewHolder viewHolder = new ViewHolder();
      final View view = layoutInflater.inflate(R.layout.infowindow_assign, null);
      viewHolder.image = (RoundedImageView) view.findViewById(R.id.image);
      viewHolder.title = view.findViewById(R.id.title);
      viewHolder.description = view.findViewById(R.id.description);
      viewHolder.sendBtn = view.findViewById(R.id.assign);

      // Business card: no assign button, and the logo is loaded from s3 "/companies/" unless it is
      // empty.
      if(marker.getSnippet().equals("biz")){
        viewHolder.sendBtn.setVisibility(View.GONE);
        viewHolder.title.setText(unomas.currentOrder.getBusiness().getName());
        viewHolder.description.setText(getResources().getString(R.string.negocio));
        if(!unomas.currentOrder.getBusiness().getLogo().equals("")) {
          Picasso.get()
              .load(s3+"/companies/"+unomas.currentOrder.getBusiness().getLogo())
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
      } else if(marker.getSnippet().equals("client")){
        // Client card: no assign button. It shows the avatar when present, otherwise an image
        // chosen by gender.
        viewHolder.sendBtn.setVisibility(View.GONE);
        viewHolder.title.setText(unomas.currentOrder.getUser().getFullname());
        viewHolder.description.setText(getResources().getString(R.string.cliente));
        if(unomas.currentOrder.getUser().getProfile().getAvatar() != null && !unomas.currentOrder.getUser().getProfile().getAvatar().equals("")) {
          Picasso.get()
              .load(s3+"/avatars/"+unomas.currentOrder.getUser().getProfile().getAvatar())
              .placeholder(R.drawable.ic_timelapse_white_48dp)
              .error(R.drawable.ic_person_white_48dp)
              .config(Bitmap.Config.RGB_565)
              .fit()
              .centerCrop()
              .into(viewHolder.image);
        } else {
          // Only "m" gives the male image; any other gender value gives the female one.
          if(unomas.currentOrder.getUser().getProfile().getGender().equals("m")){
            Picasso.get()
                .load(R.mipmap.avatar_male)
                .into(viewHolder.image);
          } else {
            Picasso.get()
                .load(R.mipmap.avatar_female)
                .into(viewHolder.image);
          }
        }
      } else if(marker.getSnippet().equals("dealer")) {
        // Finds the held dealer whose id equals the marker title and fills the card from it.
        for (Repartidor repartidor : repartidores) {
          if (repartidor.getId().equals(marker.getTitle())) {
            viewHolder.title.setText(repartidor.getUser().getFullname());
            viewHolder.description.setText(Utils.timeAgo(repartidor.getUpdated()));
            // The button's tag holds the dealer's user id, and that value is what assignDelivery
            // sends as dealer_id.
            viewHolder.sendBtn.setTag(repartidor.getUser().getId());
            viewHolder.sendBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                assignDelivery((String) v.getTag());
              }
            });
            if(repartidor.getUser().getProfile().getAvatar() != null && !repartidor.getUser().getProfile().getAvatar().equals("")) {
              Picasso.get()
                  .load(s3+"/avatars/"+repartidor.getUser().getProfile().getAvatar())
                  .placeholder(R.drawable.ic_timelapse_white_48dp)
                  .error(R.drawable.ic_person_white_48dp)
                  .config(Bitmap.Config.RGB_565)
                  .fit()
                  .centerCrop()
                  .into(viewHolder.image);
            } else {
              if(repartidor.getUser().getProfile().getGender().equals("m")){
                Picasso.get()
                    .load(R.mipmap.avatar_male)
                    .into(viewHolder.image);
              } else {
                Picasso.get()
                    .load(R.mipmap.avatar_female)
                    .into(viewHolder.image);
              }
            }
          }
        }
      }
      return view;
    }
  }

  /**
   * Animates to the point at zoom 17, taking latitude and longitude from the Point.
   */
  private void setCameraPosition(Point location) {
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng
        (location.latitude(), location.longitude()), 17.0));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Hands the system result to the Mapbox manager, which then calls onPermissionResult.
    permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Nothing is shown to explain the request before the system prompt.
   */
  @Override
  public void onExplanationNeeded(List<String> permissionsToExplain) {

  }

  @Override
  public void onPermissionResult(boolean granted) {
    // On a grant the map is set up as in onMapReady. On a refusal the screen closes, since
    // it relies on the device's location.
    if (granted) {
      // getStyle calls back once the style is loaded, so this runs the same setup as the granted
      // branch of onMapReady.
      mapboxMap.getStyle(new Style.OnStyleLoaded() {
        @Override
        public void onStyleLoaded(@NonNull Style style) {
          initializeLocationEngine();
          initializeLocationComponent(style);
          mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
          addDestinationMarker();
          addBizMarker();
          loadDealers();
        }
      });
    } else {
      Toast.makeText(this, R.string.gps_permissions_required, Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  @SuppressWarnings({"MissingPermission"})
  protected void onStart() {
    super.onStart();
    // Each MapView lifecycle call is forwarded so the map view follows this screen's lifecycle.
    mapView.onStart();
    // On the first start the engine is still null, because it is created only after map and
    // permission setup. Later starts resume the updates that onStop removed.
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
    if (locationEngine != null) {
      // Updates stop while the screen is not visible and resume in onStart.
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
    // Removes the listener that onCreate added with on().
    mSocket.off("tracking_location", onTrackingLocation);
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * main looper.
   */
  private Handler handler = new Handler();
  /**
   * Field initializers run before onCreate, so usuario already exists when onCreate fills it from
   * the session.
   */
  private User usuario = new User();
}

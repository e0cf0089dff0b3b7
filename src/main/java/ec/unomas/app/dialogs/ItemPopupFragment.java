/*
 * Shows one business item in a full-screen dialog and lets the user act on it: view photos, map,
 * chat, wishlist, share, download an attachment, check working hours, and place an order.
 * onCreateView reads the session and arguments, starts a one-shot location fix, and sends two
 * parallel POSTs, one for saved shipping addresses and one for the item. fillItem runs only after
 * the item response arrives; it stores currentItem and the server distance. Every later action
 * reads that shared state. The order dialog built by showRequestDialog must exist before
 * setDeliveryGuy or sendRequest touch it, and sendRequest also reads _fecha, _hora,
 * _shippingAddresses, currentRepartidor and lastLocation.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.delivery.DeliverySelectionActivity;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Horario;
import ec.unomas.app.models.HorarioDetalle;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.Repartidor;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.Unidad;
import ec.unomas.app.models.User;
import ec.unomas.app.models.WorkingHour;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments "id" and "biz_id", which build the item URL, plus optional booleans "show_loc"
 * and "show_btn" that default to true. While its view exists the instance is published on the
 * application object as itemPopupFragment.
 */
public class ItemPopupFragment extends DialogFragment {

  /**
   * Application object shared with other screens; this fragment writes itemPopupFragment,
   * currentBiz and currentItem on it and reads wishlistFragment from it.
   */
  private UNOMAS unomas;
  private LinearLayout _wrapper;
  private RelativeLayout _imageWrapper;
  private ScrollView scrollView;
  private View mProgressView;

  /**
   * _costo_envio_txt, _precio_txt and _shipping_address_txt belong to the order dialog, not to the
   * popup layout; they stay null until showRequestDialog binds them.
   */
  private TextView _header_text,
    _name,
    _activity,
    _description,
    _price,
    _puntos,
    _desc_price,
    _wnr_price,
    _costo_envio_txt,
    _precio_txt,
    _shipping_address_txt;

  private ImageButton _closeBtn;

  /**
   * date_btn and time_btn are bound in showRequestDialog; the pickers write their text, so the
   * pickers must only open from that dialog.
   */
  private Button _requestBtn,
    date_btn,
    time_btn;

  private ImageView _wishlist,
    _share,
    _comments,
    _download,
    _working_hours,
    _credit_card,
    _location,
    _image;

  private CircularImageView _logo;

  private RadioGroup _radioGroup;

  /**
   * Order dialog built by showRequestDialog; sendRequest dismisses it on success and
   * setDeliveryGuy looks up views inside it, so both need it built first.
   */
  private MaterialDialog dialog;

  /**
   * distance comes from the item response and is rewritten when a shipping radio is chosen;
   * mydistance keeps the server value so choosing "current location" restores it. The limit 20
   * separates the local from the interprovincial shipping cost.
   */
  private double distance, mydistance;

  private Item currentItem;
  /**
   * Set only by setDeliveryGuy; HOME delivery is refused while it is null, and when present
   * sendRequest adds its business id and its own id.
   */
  private Repartidor currentRepartidor = null;

  /**
   * Replaced on every showProgress(String) call; each response and error handler dismisses it
   * before anything else.
   */
  private ProgressDialog progressDialog;

  private FragmentActivity activity;
  private FragmentManager fm;

  /**
   * baseUrl is the file host used with the paths /companies/, /photos/, /files/ and /avatars/;
   * host is the API prefix that each endpoint name is appended to.
   */
  private String baseUrl;
  private String host;
  private String _item_id, _biz_id;

  /**
   * Holds the Location object created by the listener constructors, which the listeners then
   * overwrite in place with the first fix.
   */
  private Location lastLocation = null;
  private LocationManager mLocationManager = null;

  /**
   * Minimum time between updates in milliseconds and minimum distance in meters; a distance of 0
   * accepts any movement.
   */
  private static final int LOCATION_INTERVAL = 1000;
  private static final float LOCATION_DISTANCE = 0;
  /**
   * Request code passed to requestPermissions; onResume starts updates once the permission is
   * held.
   */
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;

  SessionManager session;
  /**
   * _fecha uses yyyy-MM-dd and _hora uses HH:mm; showRequestDialog fills both with the current
   * moment, the pickers replace them, and sendRequest joins them with ":00" appended.
   */
  private String _fecha = "",
    _hora = "";
  /**
   * Filled once per load by loadShippingAddresses; each entry's index is its position, and its
   * radio button id in the order dialog is that index plus 2.
   */
  private List<ShippingAddress> _shippingAddresses = new ArrayList<>();

  /**
   * Used only to post the image-loading runnable 500 ms after fillItem.
   */
  private Handler handler = new Handler();

  /**
   * Read from the arguments; _showLoc false hides the map icon and _showBtn false hides the
   * request button.
   */
  private boolean _showLoc = true,
    _showBtn = true;

  private User usuario = new User(); // usuario logueado actualmente en la app
  /**
   * Guards both registration and unregistration, so the download receiver is registered at most
   * once and onDestroyView never unregisters a receiver that was not registered, which would throw
   * IllegalArgumentException.
   */
  private boolean downloadReceiverRegistered = false;

  /**
   * Applies the app dialog theme with the normal style; setStyle has effect only when called
   * before the dialog is created, which is why it sits in onCreate.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int style = DialogFragment.STYLE_NORMAL;
    int theme = R.style.MyAlertDialogStyle;

    setStyle(style, theme);
  }

  /**
   * Covers the case where permission was granted after onCreateView asked for it. The null-manager
   * test stops a second registration when onCreateView already started updates.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (mLocationManager == null && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED) {
      initializeLocationManager();
      startLocationUpdates();
    }
  }

  /**
   * Location listeners and the download receiver are removed before the view goes, so no fix or
   * download broadcast reaches a fragment without views.
   */
  @Override
  public void onDestroyView() {
    stopLocationUpdates();
    if (downloadReceiverRegistered) {
      activity.unregisterReceiver(attachmentDownloadCompleteReceive);
      downloadReceiverRegistered = false;
    }
    super.onDestroyView();
  }

  /**
   * The reference is cleared only when it still points at this instance, so a newer popup that
   * registered itself meanwhile keeps its slot.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (unomas != null && unomas.itemPopupFragment == this) unomas.itemPopupFragment = null;
  }

  /**
   * Builds the logged-in user from the session, reads the arguments, binds views and then fires
   * the two requests. The session must hold "lat" and "lng" as numeric strings, otherwise
   * Float.parseFloat throws before the view is returned.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_item_popup, container, false);
    unomas = (UNOMAS) getActivity().getApplication();
    unomas.itemPopupFragment = this;
    fm = getFragmentManager();

    session = new SessionManager(getActivity().getApplicationContext());
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));
    usuario.getGroup().setName(user.get("group_name"));

    City city = new City();
    city.setId(user.get("city_id"));
    usuario.getProfile().setCity(city);

    usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
    usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

    host = getString(R.string.api_url);
    baseUrl = getString(R.string.s3);
    activity = getActivity();

    // getArguments must be set by the caller; both ids go straight into the item URL.
    _item_id = getArguments().getString("id");
    _biz_id = getArguments().getString("biz_id");

    _showLoc = getArguments().getBoolean("show_loc", true);
    _showBtn = getArguments().getBoolean("show_btn", true);

    scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    mProgressView = view.findViewById(R.id.loading_progress);

    _logo = (CircularImageView) view.findViewById(R.id.logo);
    _name = (TextView) view.findViewById(R.id.name);
    _activity = (TextView) view.findViewById(R.id.activity);
    _closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
    _header_text = (TextView) view.findViewById(R.id.header_text);
    _description = (TextView) view.findViewById(R.id.description);
    _price = (TextView) view.findViewById(R.id.price);
    _puntos = (TextView) view.findViewById(R.id.puntos);
    _desc_price = (TextView) view.findViewById(R.id.desc_price);
    _wnr_price = (TextView) view.findViewById(R.id.wnr_price);
    _wishlist = (ImageView) view.findViewById(R.id.wishlist);
    _share = (ImageView) view.findViewById(R.id.share);
    _comments = (ImageView) view.findViewById(R.id.comments);
    _download = (ImageView) view.findViewById(R.id.download);
    _working_hours = (ImageView) view.findViewById(R.id.working_hours);
    _credit_card = (ImageView) view.findViewById(R.id.credit_card);
    _location = (ImageView) view.findViewById(R.id.location);
    _image = (ImageView) view.findViewById(R.id.image);
    _wrapper = (LinearLayout) view.findViewById(R.id.wrapper);
    _imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);

    _closeBtn.setOnClickListener(v -> dismiss());

    _requestBtn = (Button) view.findViewById(R.id.request_btn);
    // Below Lollipop the button gets no listener; showRequestDialog calls setButtonTintList, which
    // needs API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) _requestBtn.setOnClickListener(v -> showRequestDialog());

    // Location updates start here when permission is already granted; after a grant at the
    // request, onResume starts them.
    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    } else {
      initializeLocationManager();
      startLocationUpdates();
    }

    // The two requests run in parallel and either may answer first; showRequestDialog reads the
    // address list at the moment it opens, so addresses that arrive later appear only in a dialog
    // opened afterwards.
    loadShippingAddresses();
    loadItem();

    return view;
  }

  /**
   * Cross-fades between the content and the spinner. Visibility is set before the fade so the
   * incoming view is shown, and again at its end so the outgoing one ends GONE. Any exception,
   * such as views that are gone after dismissal, is swallowed.
   */
  public void showProgress(final boolean show) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        scrollView.animate().setDuration(shortAnimTime).alpha(
          show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
          }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
          show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
      } else {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Fetches the item with the session token, turns the nested JSON into Business, BusinessType,
   * Employee, AssetCategory, Unidad and Image objects, and hands the result to fillItem. Responses
   * that arrive after the fragment has left its activity are dropped by the getActivity check.
   */
  public void loadItem() {
    showProgress(true);
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    String url = host + "business/" + _biz_id + "/items/" + _item_id;
    Log.e("URL", url);
    StringRequest request = new StringRequest(Request.Method.POST, url,
      response -> {
        if (getActivity() == null) {
          return;
        }
        showProgress(false);
        try {
          JSONObject jObj = new JSONObject(response);
          // Every level is flattened into a String map with getString, which turns nested objects
          // and arrays into JSON text; that is why "biz", "item" and their children are parsed
          // again from strings below.
          Iterator<?> keys = jObj.keys();
          Map<String, String> map = new HashMap<>();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, jObj.getString(key));
          }

          String status = map.get("status");
          if (status.equals("OK")) {
            // The server's distance is kept twice: distance may later be replaced by a
            // shipping-address distance, while mydistance keeps this value.
            distance = Double.parseDouble(map.get("distance"));
            mydistance = distance;

            jObj = new JSONObject(map.get("biz"));
            keys = jObj.keys();
            map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              map.put(key, jObj.getString(key));
            }
            Business biz = new Business();
            biz.setId(map.get("id"));
            biz.setLogo(map.get("logo"));
            biz.setImage(map.get("image"));
            biz.setName(map.get("name"));
            biz.setActivity(map.get("activity"));
            biz.setDescription(map.get("description"));
            biz.setRuc(map.get("ruc"));
            biz.setAccount(map.get("account"));
            biz.setAddress(map.get("address"));
            biz.setEmail(map.get("email"));
            biz.setPhone(map.get("phone"));
            biz.setFacebook(map.get("facebook"));
            biz.setTwitter(map.get("twitter"));
            biz.setYoutube(map.get("youtube"));
            biz.setGooglePlus(map.get("google_plus"));
            biz.setInstagram(map.get("instagram"));
            biz.setWhatsapp(map.get("whatsapp"));
            biz.setLat(Double.parseDouble(map.get("lat")));
            biz.setLng(Double.parseDouble(map.get("lng")));
            biz.setMoneda(map.get("moneda"));
            biz.setCurrency(map.get("currency"));
            // Yes/no fields use "SI" for home_delivery and takes_cc and "1" for the rest; any
            // other value gives false. A missing key gives null, and equals on it throws
            // NullPointerException, which the catch below turns into the connection toast.
            biz.setHomeDelivery(map.get("home_delivery").equals("SI"));
            biz.setTakesCc(map.get("takes_cc").equals("SI"));
            biz.setVerified(map.get("verified").equals("1"));
            biz.setWh247(map.get("wh247").equals("1"));
            biz.setEnableChat(map.get("enable_chat").equals("1"));
            biz.setEnableBuy(map.get("enable_buy").equals("1"));
            biz.setRank(Utils.toDouble(map.get("rank")));
            biz.setCostoLocal(Double.parseDouble(map.get("costo_local")));
            biz.setCostoInterprovincial(Double.parseDouble(map.get("costo_interprovincial")));
            biz.setFollowers(Integer.parseInt(map.get("followers")));

            City city = new City();
            city.setId(map.get("city_id"));
            biz.setCity(city);

            JSONObject jObj2 = new JSONObject(map.get("business_type"));
            Iterator<?> keys2 = jObj2.keys();
            Map<String, String> map2 = new HashMap<>();
            while (keys2.hasNext()) {
              String key = (String) keys2.next();
              map2.put(key, jObj2.getString(key));
            }
            BusinessType type = new BusinessType();
            type.setId(map2.get("id"));
            type.setCode(map2.get("code"));
            type.setName(map2.get("name"));
            type.setPrice(Double.parseDouble(map2.get("price")));
            biz.setBusinessType(type);

            // Only id, names, avatar, cargo and photo are kept per employee; fillItem uses the
            // first employee as the chat recipient.
            ArrayList<Employee> employees = new ArrayList<>();
            JSONArray jArr = new JSONArray(map.get("employees"));
            for (int i = 0; i < jArr.length(); i++) {
              jObj2 = jArr.getJSONObject(i);
              keys2 = jObj2.keys();
              map2 = new HashMap<>();
              while (keys2.hasNext()) {
                String key = (String) keys2.next();
                map2.put(key, jObj2.getString(key));
              }

              Employee emp = new Employee();

              User user = new User();
              user.setId(map2.get("user_id"));
              user.setFirstName(map2.get("first_name"));
              user.setLastName(map2.get("last_name"));

              Profile profile = new Profile();
              profile.setAvatar(map2.get("avatar"));
              user.setProfile(profile);

              emp.setUser(user);
              emp.setCargo(map2.get("cargo"));
              emp.setPhoto(map2.get("photo"));
              employees.add(emp);
            }
            biz.setEmployees(employees);

            jObj = new JSONObject(map.get("item"));
            keys = jObj.keys();
            map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              map.put(key, jObj.getString(key));
            }
            Item item = new Item();
            item.setId(map.get("id"));

            jObj2 = new JSONObject(map.get("category"));
            keys2 = jObj2.keys();
            map2 = new HashMap<>();
            while (keys2.hasNext()) {
              String key = (String) keys2.next();
              map2.put(key, jObj2.getString(key));
            }
            AssetCategory category = new AssetCategory();
            category.setId(map2.get("id"));
            category.setName(map2.get("name"));
            item.setCategory(category);

            jObj2 = new JSONObject(map.get("product_type"));
            keys2 = jObj2.keys();
            map2 = new HashMap<>();
            while (keys2.hasNext()) {
              String key = (String) keys2.next();
              map2.put(key, jObj2.getString(key));
            }
            item.setProductType(map2.get("name"));

            jObj2 = new JSONObject(map.get("unidad"));
            keys2 = jObj2.keys();
            map2 = new HashMap<>();
            while (keys2.hasNext()) {
              String key = (String) keys2.next();
              map2.put(key, jObj2.getString(key));
            }
            Unidad unidad = new Unidad();
            unidad.setId(map2.get("id"));
            unidad.setName(map2.get("name"));
            item.setUnidad(unidad);

            item.setCode(map.get("code"));
            item.setName(map.get("name"));
            item.setDescription(map.get("description"));
            item.setPdf(map.get("pdf"));
            item.setCosto(Double.parseDouble(map.get("costo")));
            item.setPrecioVenta(Double.parseDouble(map.get("precio_venta")));
            item.setPuntos(Double.parseDouble(map.get("puntos")));
            item.setDescuento(Double.parseDouble(map.get("descuento")));
            item.setIva(Double.parseDouble(map.get("iva")));
            // Boolean.parseBoolean gives true only for "true" in any case, so any other text,
            // including a missing value, yields false.
            item.setWnrDiscount(Boolean.parseBoolean(map.get("wnr_discount")));
            item.setTax(map.get("tax"));
            item.setCreatedAt(map.get("created_at"));

            // "images" is an array of file names; each Image also gets the item id as pub_id, and
            // the first file name is the one shown and passed to the map screen.
            jArr = new JSONArray(map.get("images"));
            List<Image> images = new ArrayList<>();
            for (int i = 0; i < jArr.length(); i++) {
              Image image = new Image();
              image.setPub_id(map.get("id"));
              image.setFilename(jArr.getString(i));
              images.add(image);
            }
            item.setImages(images);

            item.setFab(Boolean.parseBoolean(map.get("fab")));
            item.setBusiness(biz);
            fillItem(item);
          } else
            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
        } catch (JSONException | NumberFormatException | NullPointerException e) {
          // Missing keys, malformed numbers and bad JSON all end here and show the generic
          // connection error instead of partial data.
          e.printStackTrace();
          Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      },
      error -> {
        if (getActivity() == null) {
          return;
        }
        showProgress(false);
        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        return params;
      }
    };

    // Zero retries means Volley never resends this POST on its own; the other two arguments set
    // the initial timeout and backoff multiplier to 0.
    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
    queue.add(request);
  }

  /**
   * IllegalStateException is caught because getResources and startActivity throw once the fragment
   * has left its activity.
   */
  private void fillItem(Item item) {
    try {
      currentItem = item;

      // Hidden early, but the label logic below still runs, so the text is current if the button
      // is shown again.
      if (!_showBtn) _requestBtn.setVisibility(View.GONE);

      // The label is chosen in order and later checks override earlier ones. For example, a BIEN
      // item in a "rest" business under category MENU first gets "comprar", then "order".
      if (item.getProductType().equals("DIGITAL") || item.getProductType().equals("VIRTUAL") || item.getProductType().equals("BIEN") || item.getProductType().equals("INMUEBLE"))
        _requestBtn.setText(getResources().getString(R.string.comprar));

      if (item.getBusiness().getBusinessType().getCode().equals("host")) {
        if (currentItem.getCategory().getName().equals("HABITACIONES") || currentItem.getCategory().getName().equals("ROOMS") || currentItem.getCategory().getName().equals("QUARTOS"))
          _requestBtn.setText(getResources().getString(R.string.reservar));
      } else if (item.getBusiness().getBusinessType().getCode().equals("rest")) {
        if (currentItem.getCategory().getName().equals("MENÚ") || currentItem.getCategory().getName().equals("MENU") || currentItem.getCategory().getName().equals("PLATOS"))
          _requestBtn.setText(getResources().getString(R.string.order));
      }

      // Restaurants farther than 20 from the user lose the button entirely, based on the server
      // distance, not on any later shipping choice.
      if (item.getBusiness().getBusinessType().getCode().equals("rest") && distance > 20) _requestBtn.setVisibility(View.GONE);

      // With an empty logo nothing is loaded and the view keeps the layout's own drawable.
      if (!item.getBusiness().getLogo().equals("")) {
        Picasso.get().load(baseUrl + "/companies/" + item.getBusiness().getLogo())
          .placeholder(R.drawable.ic_timelapse_black_48dp)
          .error(R.drawable.ic_blur_on_black_48dp)
          .into(_logo);
      }
      // The business travels in the view tag; tapping publishes it as unomas.currentBiz before
      // ViewBusinessFragment opens.
      _logo.setTag(item.getBusiness());
      _logo.setOnClickListener(v -> {
        unomas.currentBiz = (Business) v.getTag();
        ViewBusinessFragment newFragment = new ViewBusinessFragment();
        newFragment.show(fm, "biz_profile");
      });

      _name.setText(item.getBusiness().getName());
      _activity.setText(item.getBusiness().getActivity());
      _header_text.setText(item.getName().toUpperCase());
      _description.setText(Html.fromHtml(item.getDescription()));

      if (item.getPuntos() > 0) {
        _puntos.setVisibility(View.VISIBLE);
        // "%,.2f" adds grouping and two decimals, so 1234.5 points show as "1,234.50 PTS" in an
        // English locale.
        _puntos.setText(String.format("%,.2f", item.getPuntos()) + " PTS");
      } else
        _puntos.setVisibility(View.GONE);

      if (item.getPrecioVenta() > 0) {
        _price.setVisibility(View.VISIBLE);

        // BigDecimal.valueOf goes through Double.toString, so 12.345 becomes "12.345" and HALF_UP
        // gives 12.35 instead of the 12.34 that the binary double value could round to.
        BigDecimal precio = BigDecimal.valueOf(item.getPrecioVenta());
        precio = precio.setScale(2, RoundingMode.HALF_UP);
        _price.setText(precio.toString() + " " + item.getBusiness().getCurrency());

        // Users in the WINNERS or SUPER ADMINISTRADOR group see the discounted price in _wnr_price
        // when the item allows it; everyone else sees it in _desc_price when there is a discount.
        // Both paths use the same formula.
        if ((usuario.getGroup().getName().equals("WINNERS") || usuario.getGroup().getName().equals("SUPER ADMINISTRADOR")) && item.getWnrDiscount()) {
          _price.setPaintFlags(_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

          // Worked example with GRAVA IVA, price 11.20, IVA 12 and discount 10: 11.20 / 1.12 =
          // 10.00, minus 10% gives 9.00, plus 12% IVA (1.08) gives 10.08.
          double precioSinIva = item.getPrecioVenta();
          // For any other tax value the full price counts as the base and no IVA is added back, so
          // 11.20 with a 10 discount gives 10.08 directly.
          if (item.getTax().equals("GRAVA IVA")) precioSinIva = item.getPrecioVenta() / ((item.getIva() / 100) + 1);

          // Rebajar el descuento al precio sin IVA
          double descuento_y_precio = precioSinIva - (item.getDescuento() * precioSinIva / 100);

          // Luego sumar el IVA
          double precio_iva = 0;
          if (item.getTax().equals("GRAVA IVA")) {
            precio_iva = item.getIva() / 100;
            precio_iva = precio_iva * descuento_y_precio;
          }

          // Precio calculado
          descuento_y_precio = descuento_y_precio + precio_iva;

          precio = BigDecimal.valueOf(descuento_y_precio);
          precio = precio.setScale(2, RoundingMode.HALF_UP);
          _wnr_price.setText(precio.toString() + " " + item.getBusiness().getCurrency());

          _desc_price.setVisibility(View.GONE);
          _wnr_price.setVisibility(View.VISIBLE);
        } else {
          // Same three steps as the group path: strip IVA, apply the percentage, add IVA back on
          // the reduced base.
          if (item.getDescuento() > 0) {
            _price.setPaintFlags(_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            double precioSinIva = item.getPrecioVenta();
            if (item.getTax().equals("GRAVA IVA")) precioSinIva = item.getPrecioVenta() / ((item.getIva() / 100) + 1);

            // Rebajar el descuento al precio sin IVA
            double descuento_y_precio = precioSinIva - (item.getDescuento() * precioSinIva / 100);

            // Luego sumar el IVA
            double precio_iva = 0;
            if (item.getTax().equals("GRAVA IVA")) {
              precio_iva = item.getIva() / 100;
              precio_iva = precio_iva * descuento_y_precio;
            }

            // Precio calculado
            descuento_y_precio = descuento_y_precio + precio_iva;

            precio = BigDecimal.valueOf(descuento_y_precio);
            precio = precio.setScale(2, RoundingMode.HALF_UP);
            _desc_price.setText(precio.toString() + " " + item.getBusiness().getCurrency());

            _desc_price.setVisibility(View.VISIBLE);
            _wnr_price.setVisibility(View.GONE);
          } else {
            // The strike-through is cleared explicitly because the flag is OR-ed into the existing
            // paint flags and would otherwise remain.
            _price.setPaintFlags(_price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            _desc_price.setVisibility(View.GONE);
            _wnr_price.setVisibility(View.GONE);
          }
        }
      } else {
        // A price of zero or less hides every price view, including the points-independent
        // discount views.
        _desc_price.setVisibility(View.GONE);
        _wnr_price.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);
      }

      // Both an empty name and the text "null" mean no attachment; org.json's getString returns
      // "null" for a JSON null value.
      if (item.getPdf().equals("") || item.getPdf().equals("null"))
        _download.setVisibility(View.GONE);
      else
        _download.setOnClickListener(v -> {
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
          // The file is fetched from the file host under /files/ and saved to the public Downloads
          // folder under the same name.
          Uri uri = Uri.parse(baseUrl + "/files/" + item.getPdf());
          File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          direct.mkdirs();
          // The receiver is registered on the first tap and unregistered in onDestroyView. It
          // opens the file once DownloadManager reports completion.
          if (!downloadReceiverRegistered) {
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
          }
          // Allowed on Wi-Fi and mobile, scanned by the media scanner, with a notification that
          // stays after completion. The MIME type comes from the extension and is null when it is
          // unknown.
          DownloadManager.Request requestD = new DownloadManager.Request(uri);
          requestD.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
          requestD.setMimeType(getMimeType(uri.toString()));
          requestD.setTitle(item.getPdf());
          requestD.setDescription(getResources().getString(R.string.downloading));
          requestD.allowScanningByMediaScanner();
          requestD.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          requestD.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, item.getPdf());
          DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
          manager.enqueue(requestD);
        });

      // Tapping opens SliderActivity with type "item"; the item itself is handed over through
      // unomas.currentItem, not through the intent.
      if (item.getImages().size() > 0) {
        _image.setTag(item);
        _image.setOnClickListener(v -> {
          unomas.currentItem = (Item) v.getTag();
          Intent intent = new Intent(activity.getApplicationContext(), SliderActivity.class);
          intent.putExtra("type", "item");
          startActivity(intent);
        });
      }

      // The map screen gets the business coordinates and the first photo URL, or an empty string
      // when the item has no photos.
      if (_showLoc)
        _location.setOnClickListener(v -> {
          Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
          intent.putExtra("type", item.getBusiness().getBusinessType().getCode());
          intent.putExtra("_title", getResources().getString(R.string.item_location));
          intent.putExtra("title", item.getName());
          intent.putExtra("description", item.getDescription());
          if (item.getImages().size() > 0) intent.putExtra("image", baseUrl + "/photos/" + item.getImages().get(0).getFilename());
          else intent.putExtra("image", "");
          intent.putExtra("lat", item.getBusiness().getLat());
          intent.putExtra("lng", item.getBusiness().getLng());
          startActivity(intent);
        });
      else _location.setVisibility(View.GONE);

      // Chat needs a recipient, so the icon is hidden when the business has no employees;
      // otherwise the first employee's user id is sent as usuario_id.
      if (item.getBusiness().getEmployees().size() > 0) {
        _comments.setTag(item);
        _comments.setOnClickListener(v -> {
          final Item tmp = (Item) v.getTag();
          Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
          intent.putExtra("type", "item");
          intent.putExtra("biz_id", tmp.getBusiness().getId());
          intent.putExtra("ref_id", tmp.getId());
          intent.putExtra("usuario_id", tmp.getBusiness().getEmployees().get(0).getUser().getId());
          startActivity(intent);
        });
      } else _comments.setVisibility(View.GONE);

      _working_hours.setTag(item.getBusiness());
      _working_hours.setOnClickListener(v -> showWorkingHoursDialog((Business) v.getTag()));

      // The tint shows the current wishlist state from the "fab" field; addToWishlist updates it
      // after each toggle.
      if (item.getFab()) _wishlist.setColorFilter(Color.parseColor("#e708de"));
      else _wishlist.clearColorFilter();

      // unomas.currentItem is set before addToWishlist because its request parameters read the
      // item from there.
      _wishlist.setTag(item);
      _wishlist.setOnClickListener(v -> {
        unomas.currentItem = (Item) v.getTag();
        addToWishlist();
      });

      // The credit-card icon appears only for businesses that take cards and opens a short info
      // dialog.
      if (currentItem.getBusiness().getTakesCc()) _credit_card.setOnClickListener(v -> showTakesCC());
      else _credit_card.setVisibility(View.GONE);

      _share.setTag(item);
      _share.setOnClickListener(v -> {
        final Item tmp = (Item) v.getTag();
        // The link puts the business account, lowercased, into the host name and the item id into
        // the path; the item name becomes the share subject.
        String shareUrl = "https://" + tmp.getBusiness().getAccount().toLowerCase() + ".marketplace.example/item/" + tmp.getId();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, tmp.getName());
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
      });

      // The delay lets layout run first, because the runnable sizes images from _wrapper.getWidth,
      // which is 0 before the view is measured.
      handler.postDelayed(runnable, 500);
    } catch (IllegalStateException e) {
      // El fragmento ya no está adjunto a una actividad.
    }
  }

  /**
   * Modal spinner that neither back nor outside taps can close; a new dialog is made on each call,
   * so callers must dismiss it in both the success and error paths.
   */
  public void showProgress(String msg) {
    progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(msg);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  /**
   * Loads the bundled default image at the wrapper's width and the image box's height, then, if
   * the item has photos, loads the first one over it with centerCrop, falling back to the default
   * on error. Picasso replaces an earlier request on the same target. Any exception, such as views
   * gone after dismissal, is ignored.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      try {
        int w = _wrapper.getWidth();
        int h = _imageWrapper.getLayoutParams().height;
        Picasso.get()
          .load(R.mipmap.default_image)
          .resize(w, h)
          .into(_image);

        if (currentItem.getImages().size() > 0) {
          Picasso.get()
            .load(baseUrl + "/photos/" + currentItem.getImages().get(0).getFilename())
            .placeholder(R.drawable.ic_timelapse_white_48dp)
            .error(R.mipmap.default_image)
            .resize(w, h)
            .centerCrop()
            .into(_image);
        }
      } catch (Exception e) {
      }
    }
  };

  /**
   * Loads the user's saved addresses (limit 100, skip 0, so at most the first 100) and appends
   * them to _shippingAddresses for the order dialog.
   */
  private void loadShippingAddresses() {
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    String url = host + "shipping_addresses";
    Log.e("URL", url);
    StringRequest request = new StringRequest(Request.Method.POST, url,
      response -> {
        if (getActivity() == null) {
          return;
        }
        try {
          JSONObject jObj = new JSONObject(response);
          Iterator<?> keys = jObj.keys();
          Map<String, String> map = new HashMap<>();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, jObj.getString(key));
          }

          JSONArray jArr;

          String status = map.get("status");
          // "OK".equals is used so a missing status is just a failure instead of a
          // NullPointerException.
          if ("OK".equals(status)) {

            jArr = new JSONArray(map.get("addresses"));
            for (int i = 0; i < jArr.length(); i++) {
              jObj = jArr.getJSONObject(i);
              keys = jObj.keys();
              map = new HashMap<>();
              while (keys.hasNext()) {
                String key = (String) keys.next();
                map.put(key, jObj.getString(key));
              }

              ShippingAddress address = new ShippingAddress();
              // Index is the list size before the add, so entries are numbered 0, 1, 2 in response
              // order; the radio ids and sendRequest both derive from it.
              address.setIndex(_shippingAddresses.size());
              address.setId(map.get("id"));
              address.setAddress(map.get("address"));
              address.setAddress2(map.get("address2"));
              address.setPostalCode(map.get("postal_code"));

              JSONArray jArr2 = new JSONArray(map.get("location"));
              // The location array is ordered [lng, lat]. getDouble also reads a whole number.
              double lat = jArr2.getDouble(1);
              double lng = jArr2.getDouble(0);
              address.setLat(lat);
              address.setLng(lng);

              // Country, province and city are nested objects that arrive as JSON text after
              // flattening and are parsed again.
              JSONObject jObj2 = new JSONObject(map.get("country"));
              Iterator<?> keys2 = jObj2.keys();
              Map<String, String> map2 = new HashMap<>();
              while (keys2.hasNext()) {
                String key = (String) keys2.next();
                map2.put(key, jObj2.getString(key));
              }
              Country country = new Country();
              country.setId(map2.get("id"));
              country.setCode(map2.get("code"));
              country.setName(map2.get("name"));
              address.setCountry(country);

              jObj2 = new JSONObject(map.get("province"));
              keys2 = jObj2.keys();
              map2 = new HashMap<>();
              while (keys2.hasNext()) {
                String key = (String) keys2.next();
                map2.put(key, jObj2.getString(key));
              }
              Province province = new Province();
              province.setId(map2.get("id"));
              province.setName(map2.get("name"));
              address.setProvince(province);

              jObj2 = new JSONObject(map.get("city"));
              keys2 = jObj2.keys();
              map2 = new HashMap<>();
              while (keys2.hasNext()) {
                String key = (String) keys2.next();
                map2.put(key, jObj2.getString(key));
              }
              City city = new City();
              city.setId(map2.get("id"));
              city.setName(map2.get("name"));
              address.setCity(city);

              _shippingAddresses.add(address);
            }
          } else
            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      },
      error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("limit", "100");
        params.put("skip", "0");
        return params;
      }
    };

    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
    queue.add(request);
  }

  /**
   * Informational only; the single negative button closes it.
   */
  public void showTakesCC() {
    new MaterialDialog.Builder(getContext())
      .title(R.string.credit_card)
      .content(R.string.we_takes_cc)
      .negativeText(R.string.close)
      .show();
  }

  /**
   * Toggles the wishlist entry for unomas.currentItem on the server. The response field "foo"
   * carries the new state, which drives the icon tint; an open wishlist screen is then reloaded.
   */
  public void addToWishlist() {
    showProgress(getResources().getString(R.string.wait));
    RequestQueue queue = HelperUtil.getRequestQueue(activity);
    String url = host + "wishlist/store";
    Log.e("URL", url);
    StringRequest request = new StringRequest(Request.Method.POST, url,
      response -> {
        // The spinner is dismissed before the getActivity check, so it closes even when the
        // fragment has already left its activity.
        progressDialog.dismiss();
        if (getActivity() == null) {
          return;
        }
        try {
          JSONObject jObj = new JSONObject(response);
          Iterator<?> keys = jObj.keys();
          Map<String, String> map = new HashMap<>();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, jObj.getString(key));
          }
          String status = map.get("status");
          if ("OK".equals(status)) {
            // parseBoolean gives true only for "true", so any other value clears the tint.
            boolean fav = Boolean.parseBoolean(map.get("foo"));
            if (fav) _wishlist.setColorFilter(Color.parseColor("#e708de"));
            else _wishlist.clearColorFilter();
            // The wishlist, when it is open, is reloaded so it reflects the toggle.
            if (unomas.wishlistFragment != null) unomas.wishlistFragment.reload(); // refrescar la lista de deseos
          } else
            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      },
      error -> {
        progressDialog.dismiss();
        if (getActivity() == null) {
          return;
        }
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        // The ids are read when Volley builds the body, so they come from whatever
        // unomas.currentItem holds at that moment.
        params.put("biz_id", unomas.currentItem.getBusiness().getId());
        params.put("ref_id", unomas.currentItem.getId());
        params.put("type", "item");
        return params;
      }
    };

    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
    queue.add(request);
  }

  /**
   * For a 24/7 business only the notice is shown and no request is made. Otherwise the dialog
   * opens at once with a spinner and the list is filled when business/working_hours answers.
   */
  public void showWorkingHoursDialog(Business biz) {
    MaterialDialog dialog = new MaterialDialog.Builder(activity)
      .title(getResources().getString(R.string.working_hours))
      .customView(R.layout.content_working_hours, true)
      .autoDismiss(true)
      .negativeText(R.string.action_close)
      .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
      .build();

    ListView listView = (ListView) dialog.findViewById(R.id.list_hours);
    TextView atencion247 = (TextView) dialog.findViewById(R.id.atencion247);
    ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.loading_progress);

    if (biz.isWh247()) {
      atencion247.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
    } else {
      atencion247.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.VISIBLE);

      RequestQueue queue = HelperUtil.getRequestQueue(activity);
      String url = host + "business/working_hours";
      Log.e("URL", url);

      StringRequest request = new StringRequest(Request.Method.POST, url,
        response -> {
          if (getActivity() == null) {
            return;
          }
          progressBar.setVisibility(View.GONE);
          try {
            JSONObject jObj = new JSONObject(response);
            Iterator<?> keys = jObj.keys();
            Map<String, String> map = new HashMap<>();
            while (keys.hasNext()) {
              String key = (String) keys.next();
              map.put(key, jObj.getString(key));
            }
            String status = map.get("status");
            if ("OK".equals(status)) {
              // Each "horario" entry holds start and end day indexes plus an "horas" array of
              // start/end time strings.
              WorkingHour working_hours = new WorkingHour();

              // WORKING HOURS
              jObj = new JSONObject(map.get("working_hours"));
              keys = jObj.keys();
              map = new HashMap<>();
              while (keys.hasNext()) {
                String key = (String) keys.next();
                map.put(key, jObj.getString(key));
              }
              working_hours.setId(map.get("_id"));
              working_hours.setBizId(map.get("biz_id"));
              List<Horario> horarios = new ArrayList<>();
              JSONArray jArr = new JSONArray(map.get("horario"));
              for (int i = 0; i < jArr.length(); i++) {
                jObj = jArr.getJSONObject(i);
                keys = jObj.keys();
                map = new HashMap<>();
                while (keys.hasNext()) {
                  String key = (String) keys.next();
                  map.put(key, jObj.getString(key));
                }

                Horario horario = new Horario();
                horario.setIndex(i);
                // start and end index the R.array.days string array in the adapter, so they must
                // fall inside that array.
                horario.setStart(Integer.parseInt(map.get("start")));
                horario.setEnd(Integer.parseInt(map.get("end")));

                List<HorarioDetalle> list = new ArrayList<>();
                JSONArray jArr2 = new JSONArray(map.get("horas"));
                for (int j = 0; j < jArr2.length(); j++) {
                  jObj = jArr2.getJSONObject(j);
                  keys = jObj.keys();
                  map = new HashMap<>();
                  while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, jObj.getString(key));
                  }

                  HorarioDetalle detalle = new HorarioDetalle();
                  detalle.setStart(map.get("start"));
                  detalle.setEnd(map.get("end"));
                  list.add(detalle);
                }
                horario.setHoras(list);
                horarios.add(horario);
              }
              working_hours.setHorario(horarios);

              try {
                // Any failure while attaching the adapter is swallowed and the list simply stays
                // empty.
                listView.setAdapter(new CustomListAdapter(activity.getApplicationContext(), working_hours.getHorario()));
              } catch (Exception e) {
              }
            } else
              Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
          } catch (JSONException e) {
            // Unlike the item request, this catch only handles JSONException; bad day numbers
            // throw NumberFormatException from parseInt.
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        },
        error -> {
          if (getActivity() == null) {
            return;
          }
          progressBar.setVisibility(View.GONE);
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
        @Override
        protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put("token", usuario.getAuthToken());
          params.put("biz_id", biz.getId());
          return params;
        }
      };

      request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
      queue.add(request);
    }

    dialog.show();
  }

  /**
   * One row per Horario. The days array is read when the adapter is constructed, which needs the
   * fragment attached.
   */
  private class CustomListAdapter extends BaseAdapter {

    private List<Horario> listData;
    private LayoutInflater layoutInflater;
    private String[] days = getResources().getStringArray(R.array.days);

    private CustomListAdapter(Context context, List<Horario> listData) {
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
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        // New rows are inflated only when there is nothing to reuse; recycled rows bring their
        // ViewHolder in the tag.
        convertView = layoutInflater.inflate(R.layout.list_hours_view, null);
        holder = new ViewHolder();
        holder.dias = (TextView) convertView.findViewById(R.id.dias);
        holder.horas = (TextView) convertView.findViewById(R.id.horas);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.horario = listData.get(position);

      // Same start and end show a single day; otherwise a range, so start 0 and end 4 show days[0]
      // + " - " + days[4].
      String dias = days[listData.get(position).getStart()];
      if (listData.get(position).getStart() != listData.get(position).getEnd())
        dias += " - " + days[listData.get(position).getEnd()];
      holder.dias.setText(dias);

      // Time slots are joined one per line and the trailing newline is cut: slots 09:00–13:00 and
      // 15:00–18:00 give "09:00 - 13:00\n15:00 - 18:00"; no slots give an empty string.
      StringBuilder horas = new StringBuilder();
      for (HorarioDetalle detalle : listData.get(position).getHoras()) {
        horas.append(detalle.getStart()).append(" - ").append(detalle.getEnd()).append("\n");
      }
      if (horas.length() > 0)
        horas = new StringBuilder(horas.substring(0, horas.length() - 1));
      holder.horas.setText(horas.toString());

      return convertView;
    }

    /**
     * Keeps the row's two text views in the row tag so recycled rows skip findViewById.
     */
    class ViewHolder {
      Horario horario;
      TextView dias;
      TextView horas;
    }
  }

  /**
   * Does nothing until fillItem has stored currentItem. The title depends on product type and
   * category name, each category matched in three spellings.
   */
  public void showRequestDialog() {
    if (currentItem != null) {
      String title = "";
      if (currentItem.getProductType().equals("SERVICIO")) {
        if (currentItem.getCategory().getName().equals("HABITACIONES") || currentItem.getCategory().getName().equals("ROOMS") || currentItem.getCategory().getName().equals("QUARTOS"))
          title = getResources().getString(R.string.reservar_habitacion);
        else if (currentItem.getCategory().getName().equals("VEHÍCULOS") || currentItem.getCategory().getName().equals("VEHICLES") || currentItem.getCategory().getName().equals("VEICULOS"))
          title = getResources().getString(R.string.solicitar_vehiculo);
        else
          title = getResources().getString(R.string.request_service);
      } else if (currentItem.getCategory().getName().equals("MENÚ") || currentItem.getCategory().getName().equals("MENU") || currentItem.getCategory().getName().equals("PLATOS"))
        title = getResources().getString(R.string.ordenar_plato);
      else
        title = getResources().getString(R.string.ordenar_pedido);

      // autoDismiss(false) keeps the dialog open after Save so validation can fail; it closes only
      // on a successful sendRequest or on Cancel, and cannot be cancelled by back or outside taps.
      dialog = new MaterialDialog.Builder(activity)
        .title(title)
        .customView(R.layout.content_request, true)
        .autoDismiss(false)
        .cancelable(false)
        .positiveText(R.string.save)
        .onPositive((materialDialog, dialogAction) -> {

          EditText cantidad_txt = (EditText) materialDialog.findViewById(R.id.cantidad_txt);
          EditText observacion_txt = (EditText) materialDialog.findViewById(R.id.observacion_txt);

          String cantidad = cantidad_txt.getText().toString().trim(),
            observacion = observacion_txt.getText().toString().trim(),
            delivery = "PLACE";

          CheckBox checkBox = (CheckBox) materialDialog.findViewById(R.id.home_delivery);
          // delivery is "PLACE" unless the home-delivery box is checked.
          if (checkBox.isChecked()) delivery = "HOME";

          RadioGroup radioGroup = (RadioGroup) materialDialog.findViewById(R.id.radioGroup);
          // -1 means nothing is checked; 1 is the current-location radio and saved addresses use
          // index + 2.
          int shipping_address_id = radioGroup.getCheckedRadioButtonId();

          boolean cancel = false;

          // SERVICIO needs date and time, BIEN needs a quantity, and other types need neither; all
          // checks run, so several toasts or errors can show at once.
          if (currentItem.getProductType().equals("SERVICIO")) {
            if (_fecha.isEmpty()) {
              cancel = true;
              Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_a_day), Toast.LENGTH_SHORT).show();
            } else if (_hora.isEmpty()) {
              cancel = true;
              Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_an_hour), Toast.LENGTH_SHORT).show();
            }
          } else if (currentItem.getProductType().equals("BIEN")) {
            if (cantidad.isEmpty()) {
              cantidad_txt.setError(getResources().getString(R.string.error_field_required));
              cancel = true;
            }
          }

          if (lastLocation == null) {
            cancel = true;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
          }

          // HOME delivery needs a radio choice (id 1 or higher) and then a chosen delivery person;
          // only the first missing one is reported.
          if (delivery.equals("HOME") && shipping_address_id < 1) {
            cancel = true;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.select_a_shipping_address), Toast.LENGTH_SHORT).show();
          } else if (delivery.equals("HOME") && currentRepartidor == null) {
            cancel = true;
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.select_delivery_guy), Toast.LENGTH_SHORT).show();
          }

          if (!cancel) {
            sendRequest(cantidad, observacion, delivery, shipping_address_id);
          }
        })
        .negativeText(R.string.cancel)
        .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
        .build();

      _precio_txt = (TextView) dialog.findViewById(R.id.precio);
      _costo_envio_txt = (TextView) dialog.findViewById(R.id.costo_envio);

      // Starting cost from the server distance: 12 selects costo_local, 25 selects
      // costo_interprovincial. It is rounded HALF_UP to two decimals.
      double costo_envio;
      if (distance <= 20) costo_envio = currentItem.getBusiness().getCostoLocal();
      else costo_envio = currentItem.getBusiness().getCostoInterprovincial();

      BigDecimal envio = BigDecimal.valueOf(costo_envio);
      envio = envio.setScale(2, RoundingMode.HALF_UP);
      _costo_envio_txt.setText(envio.toString() + " " + currentItem.getBusiness().getCurrency() + " " + getResources().getString(R.string.por_costo_de_envio));

      TextInputLayout cantidad_wrapper = (TextInputLayout) dialog.findViewById(R.id.cantidad_wrapper);
      EditText cantidad_txt = (EditText) dialog.findViewById(R.id.cantidad_txt);
      cantidad_txt.addTextChangedListener(new TextWatcher() {
        // Unit price after the discount percentage, times the typed quantity. Price 10 with
        // discount 10 and quantity "3" gives 9 × 3 = 27.00.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Empty text, or text that is not a number such as a lone ".", is skipped, so the
          // previous total stays on screen.
          if (!String.valueOf(s).equals("")) {
            double precio = currentItem.getPrecioVenta();
            if (currentItem.getDescuento() > 0) precio = precio - (precio * currentItem.getDescuento() / 100);
            try {
              precio = precio * Double.parseDouble(String.valueOf(s));
            } catch (NumberFormatException e) {
              return;
            }

            BigDecimal result = BigDecimal.valueOf(precio);
            result = result.setScale(2, RoundingMode.HALF_UP);
            _precio_txt.setText(result.toString() + " " + currentItem.getBusiness().getCurrency());
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });

      TextView fecha_txt = (TextView) dialog.findViewById(R.id.date_txt);
      final TextView custom_text = (TextView) dialog.findViewById(R.id.select_delivery_txt);

      date_btn = (Button) dialog.findViewById(R.id.date_btn);
      // Date and time are prefilled from the current moment in the America/Guayaquil zone, so
      // validation passes unless the user clears them.
      Date date = new Date();
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
      _fecha = dateFormat.format(date);
      date_btn.setText(_fecha);

      TextView hora_txt = (TextView) dialog.findViewById(R.id.time_txt);
      time_btn = (Button) dialog.findViewById(R.id.time_btn);
      DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
      timeFormat.setTimeZone(TimeZone.getTimeZone("America/Guayaquil"));
      _hora = timeFormat.format(date);
      time_btn.setText(_hora);

      final CheckBox homedelivery = (CheckBox) dialog.findViewById(R.id.home_delivery);
      if (currentItem.getProductType().equals("VIRTUAL") || currentItem.getProductType().equals("DIGITAL"))
        homedelivery.setVisibility(View.GONE);

      // desactivar boton de delivery
      homedelivery.setVisibility(View.GONE);

      final RelativeLayout delivery_wrapper = (RelativeLayout) dialog.findViewById(R.id.delivery_wrapper);
      // Opens the delivery-person picker with the business name, logo, description and
      // coordinates; "parent" names this fragment as the caller.
      delivery_wrapper.setOnClickListener(view -> {
        Intent intent = new Intent(activity.getApplicationContext(), DeliverySelectionActivity.class);
        intent.putExtra("parent", "ItemPopupFragment");
        intent.putExtra("biz_name", currentItem.getBusiness().getName());
        intent.putExtra("biz_logo", currentItem.getBusiness().getLogo());
        intent.putExtra("biz_description", currentItem.getBusiness().getDescription());
        intent.putExtra("lat", currentItem.getBusiness().getLat());
        intent.putExtra("lng", currentItem.getBusiness().getLng());
        startActivity(intent);
      });

      // ocultar todo y mostrar solo lo necesario
      cantidad_wrapper.setVisibility(View.GONE);
      _precio_txt.setVisibility(View.GONE);
      _costo_envio_txt.setVisibility(View.GONE);
      fecha_txt.setVisibility(View.GONE);
      date_btn.setVisibility(View.GONE);
      hora_txt.setVisibility(View.GONE);
      time_btn.setVisibility(View.GONE);
      delivery_wrapper.setVisibility(View.GONE);

      // Shows the price of one unit after the discount, before any quantity is typed; for a price
      // of 0 the view stays hidden.
      if (currentItem.getPrecioVenta() > 0) {
        double precio = currentItem.getPrecioVenta();
        if (currentItem.getDescuento() > 0)
          precio = precio - (precio * currentItem.getDescuento() / 100);
        BigDecimal result = BigDecimal.valueOf(precio);
        result = result.setScale(2, RoundingMode.HALF_UP);
        _precio_txt.setText(result.toString() + " " + currentItem.getBusiness().getCurrency());
        _precio_txt.setVisibility(View.VISIBLE);
      }
      // Only SERVICIO shows date and time, with a label chosen by category; BIEN shows the
      // quantity field instead.
      if (currentItem.getProductType().equals("SERVICIO")) {
        fecha_txt.setVisibility(View.VISIBLE);
        date_btn.setVisibility(View.VISIBLE);
        hora_txt.setVisibility(View.VISIBLE);
        time_btn.setVisibility(View.VISIBLE);

        // cambiar el texto de la fecha según el servicio
        if (currentItem.getCategory().getName().equals("HABITACIONES") || currentItem.getCategory().getName().equals("ROOMS") || currentItem.getCategory().getName().equals("QUARTOS"))
          fecha_txt.setText(getResources().getString(R.string.fecha_reservacion));
        else if (currentItem.getCategory().getName().equals("VEHÍCULOS") || currentItem.getCategory().getName().equals("VEHICLES") || currentItem.getCategory().getName().equals("VEICULOS"))
          fecha_txt.setText(getResources().getString(R.string.fecha_recogida));
        else
          fecha_txt.setText(getResources().getString(R.string.fecha_encuentro));
      } else if (currentItem.getProductType().equals("BIEN")) {
        cantidad_wrapper.setVisibility(View.VISIBLE);
      }


      date_btn.setOnClickListener(v -> showDatePicker());

      time_btn.setOnClickListener(v -> showTimePicker());

      _shipping_address_txt = (TextView) dialog.findViewById(R.id.shipping_address_txt);
      _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
      _radioGroup.setOrientation(LinearLayout.VERTICAL);

      // Colors for the current-location radio button, applied with setButtonTintList.
      ColorStateList myColorStateList = new ColorStateList(
        new int[][]{
          new int[]{android.R.attr.state_enabled}, // enabled
          new int[]{android.R.attr.state_enabled} // enabled
        },
        new int[]{
          getResources().getColor(R.color.black), // enabled
          getResources().getColor(R.color.gray) // enabled
        }
      );

      // "My current location" is offered only when the business is within 20, with the fixed id 1.
      if (distance <= 20) {
        RadioButton myradio = new RadioButton(getActivity());
        myradio.setId(1);
        myradio.setText(R.string.my_current_location);
        myradio.setButtonTintList(myColorStateList);
        _radioGroup.addView(myradio);
      }

      for (ShippingAddress address : _shippingAddresses) {
        RadioButton radioButton = new RadioButton(getActivity());
        // Ids start at 2 so they never clash with id 1; the third address (index 2) gets id 4, and
        // sendRequest maps it back with the same offset.
        radioButton.setId(address.getIndex() + 2);
        radioButton.setText(address.getCity().getName() + ", " + address.getAddress());
        _radioGroup.addView(radioButton);
      }

      // Far items with no saved addresses have no radio to pick, so the text asks the user to
      // register one.
      if (_shippingAddresses.size() == 0 && distance > 20)
        _shipping_address_txt.setText(getResources().getString(R.string.you_must_register_shipping_addresses));

      // Choosing id 1 restores the server distance. For other ids the loop scans the saved
      // addresses and, on a match, replaces distance with Utils.distance from the business to that
      // address. The new distance picks which shipping cost is shown.
      _radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
        if (checkedId == 1) {
          distance = mydistance;
        } else {
          for (ShippingAddress address : _shippingAddresses) {
            if (address.getIndex() == checkedId) {
              distance = Utils.distance(currentItem.getBusiness().getLat(), currentItem.getBusiness().getLng(),
                address.getLat(), address.getLng(), "M");
            }

          }
        }

        // Cost shows when 0.25 < distance ≤ 20 with a positive local cost, or distance > 20 with a
        // positive interprovincial cost. At 0.1 it stays hidden; at 5 with local cost 2 it shows
        // "2.00".
        if ((distance > 0.25 && distance <= 20 && currentItem.getBusiness().getCostoLocal() > 0) || (distance > 20 && currentItem.getBusiness().getCostoInterprovincial() > 0)) {
          double costo_envio_checked;
          if (distance <= 20) costo_envio_checked = currentItem.getBusiness().getCostoLocal();
          else costo_envio_checked = currentItem.getBusiness().getCostoInterprovincial();

          BigDecimal envio1 = BigDecimal.valueOf(costo_envio_checked);
          envio1 = envio1.setScale(2, RoundingMode.HALF_UP);
          _costo_envio_txt.setText(envio1.toString() + " " + currentItem.getBusiness().getCurrency() + " " +
            getResources().getString(R.string.por_costo_de_envio));

          _costo_envio_txt.setVisibility(View.VISIBLE);
        } else _costo_envio_txt.setVisibility(View.GONE);
      });

      // All delivery controls start hidden and appear only while home delivery is checked.
      _radioGroup.setVisibility(View.GONE);
      _shipping_address_txt.setVisibility(View.GONE);
      custom_text.setVisibility(View.GONE);

      // With home delivery the business's own cost may show; without it the delivery-person picker
      // appears instead. Unchecking hides everything again.
      homedelivery.setOnCheckedChangeListener((buttonView, isChecked) -> {
        if (isChecked) {
          if (currentItem.getBusiness().getHomeDelivery()) {
            if ((distance > 0.25 && distance <= 20 && currentItem.getBusiness().getCostoLocal() > 0) || (distance > 20 && currentItem.getBusiness().getCostoInterprovincial() > 0))
              _costo_envio_txt.setVisibility(View.VISIBLE);
          } else delivery_wrapper.setVisibility(View.VISIBLE);

          _radioGroup.setVisibility(View.VISIBLE);
          _shipping_address_txt.setVisibility(View.VISIBLE);
          custom_text.setVisibility(View.VISIBLE);
        } else {
          _costo_envio_txt.setVisibility(View.GONE);
          _radioGroup.setVisibility(View.GONE);
          _shipping_address_txt.setVisibility(View.GONE);
          delivery_wrapper.setVisibility(View.GONE);
          custom_text.setVisibility(View.GONE);
        }
      });

      dialog.show();
    }
  }

  /**
   * Called with the chosen delivery person; needs showRequestDialog to have built the dialog.
   * Fills the person's avatar, name and business name, and shows that business's local or
   * interprovincial cost by the 20 limit, in the item business's currency.
   */
  public void setDeliveryGuy(Repartidor repartidor) {
    this.currentRepartidor = repartidor;

    RoundedImageView image = (RoundedImageView) dialog.findViewById(R.id.image);
    Picasso.get().load(baseUrl + "/avatars/" + repartidor.getUser().getProfile().getAvatar())
      .placeholder(R.drawable.ic_timelapse_black_48dp)
      .error(R.drawable.placeholder)
      .fit()
      .centerCrop()
      .into(image);

    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText(repartidor.getUser().getFullname());

    TextView description = (TextView) dialog.findViewById(R.id.description);
    description.setText(repartidor.getBusiness().getName());

    _costo_envio_txt.setVisibility(View.VISIBLE);
    double costo_envio_checked;
    if (distance <= 20) costo_envio_checked = repartidor.getBusiness().getCostoLocal();
    else costo_envio_checked = repartidor.getBusiness().getCostoInterprovincial();

    BigDecimal envio1 = BigDecimal.valueOf(costo_envio_checked);
    envio1 = envio1.setScale(2, RoundingMode.HALF_UP);
    _costo_envio_txt.setText(envio1.toString() + " " + currentItem.getBusiness().getCurrency() + " " +
      getResources().getString(R.string.por_costo_de_envio));
  }

  /**
   * Starts at today's device date. The listener gets a zero-based month, so month 0 and day 5
   * produce "-01-05" after the year.
   */
  public void showDatePicker() {
    final Calendar calendar = Calendar.getInstance();
    DatePickerDialog datePickerDialog = new DatePickerDialog(activity, (view, year, month, day) -> {
      _fecha = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
      date_btn.setText(_fecha);
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.show();
  }

  /**
   * 24-hour picker starting at the current device time; 9 and 5 become "09:05".
   */
  public void showTimePicker() {
    final Calendar c = Calendar.getInstance();
    TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (time_picker, hourOfDay, minuteOfHour) -> {
      _hora = (hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay) + ":" + (minuteOfHour < 10 ? "0" + minuteOfHour : "" + minuteOfHour);
      time_btn.setText(_hora);
    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    timePickerDialog.show();
  }

  /**
   * Posts the order to pedidos/store. On success it closes the order dialog, disables and relabels
   * the request button, and opens OrdersActivity with the returned pedido_id; otherwise it shows
   * the server error.
   */
  public void sendRequest(String cantidad, String observacion, String delivery, int shipping_address_id) {
    showProgress(getResources().getString(R.string.sending));
    String url = host + "pedidos/store";
    RequestQueue queue = HelperUtil.getRequestQueue(activity.getApplicationContext());
    StringRequest request = new StringRequest(Request.Method.POST, url,
      response -> {
        progressDialog.dismiss();
        if (getActivity() == null) {
          return;
        }
        try {
          JSONObject jObj = new JSONObject(response);
          Iterator<?> keys = jObj.keys();
          Map<String, String> map = new HashMap<>();
          while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, jObj.getString(key));
          }

          String status = map.get("status");

          // Label order matters: "requested", then "bought" for BIEN or INMUEBLE, then "reserved"
          // for host rooms or "ordered" for restaurant menus, each overriding the one before.
          if ("OK".equals(status)) {
            dialog.dismiss();
            _requestBtn.setEnabled(false);
            _requestBtn.setText(getResources().getString(R.string.requested));
            if (currentItem.getProductType().equals("BIEN") || currentItem.getProductType().equals("INMUEBLE"))
              _requestBtn.setText(getResources().getString(R.string.bought));

            if (currentItem.getBusiness().getBusinessType().getCode().equals("host")) {
              if (currentItem.getCategory().getName().equals("HABITACIONES") || currentItem.getCategory().getName().equals("ROOMS") || currentItem.getCategory().getName().equals("QUARTOS"))
                _requestBtn.setText(getResources().getString(R.string.reserved));
            } else if (currentItem.getBusiness().getBusinessType().getCode().equals("rest")) {
              if (currentItem.getCategory().getName().equals("MENÚ") || currentItem.getCategory().getName().equals("MENU") || currentItem.getCategory().getName().equals("PLATOS"))
                _requestBtn.setText(getResources().getString(R.string.ordered));
            }
            _requestBtn.setBackgroundColor(getResources().getColor(R.color.bottonDark));
            Intent intent = new Intent(activity.getApplicationContext(), OrdersActivity.class);
            intent.putExtra("order_id", map.get("pedido_id"));
            startActivity(intent);
          } else Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
          Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      },
      error -> {
        progressDialog.dismiss();
        if (getActivity() == null) {
          return;
        }
        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }) {
      @Override
      protected Map<String, String> getParams() {
        // lastLocation always holds a Location object, since the listener constructors create it;
        // before any fix it still has its initial coordinates.
        double latitude = lastLocation.getLatitude();
        double longitude = lastLocation.getLongitude();

        // A fresh Location starts at 0,0, so equal coordinates are taken as no fix yet and the
        // profile coordinates from the session are sent instead.
        if (latitude == longitude) {
          latitude = usuario.getProfile().getLat();
          longitude = usuario.getProfile().getLng();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("biz_id", currentItem.getBusiness().getId());
        params.put("item_id", currentItem.getId());

        params.put("cantidad", cantidad);
        params.put("precio_unitario", String.valueOf(currentItem.getPrecioVenta()));
        params.put("descuento", String.valueOf(currentItem.getDescuento()));
        params.put("observacion", observacion);

        params.put("delivery", delivery);

        if (currentRepartidor != null) {
          params.put("thirdparty_id", currentRepartidor.getBusiness().getId());
          params.put("repartidor_id", currentRepartidor.getId());
        }

        // Sends whichever distance is current, the server value or one recomputed by a shipping
        // radio choice.
        params.put("distance", String.valueOf(distance));

        // The time gets ":00" seconds, so the server receives "yyyy-MM-dd HH:mm:00".
        params.put("fecha", _fecha + " " + _hora + ":00");

        // For non-PLACE delivery to a saved address, the address whose index + 2 equals the radio
        // id supplies lat, lng and its id; id 3 selects index 1. If none matches, no coordinates
        // are sent.
        if (shipping_address_id != 1 && !delivery.equals("PLACE")) {
          for (ShippingAddress address : _shippingAddresses) {
            int shipping_id = address.getIndex() + 2;
            if (shipping_id == shipping_address_id) {
              params.put("lat", String.valueOf(address.getLat()));
              params.put("lng", String.valueOf(address.getLng()));
              params.put("shipping_address_id", address.getId());
            }
          }
        } else {
          params.put("lat", String.valueOf(latitude));
          params.put("lng", String.valueOf(longitude));
        }

        // el token de sesión no se escribe en el log
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("token");
        Log.e("PARAMS", loggedParams.toString());

        return params;
      }
    };

    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
    queue.add(request);
  }

  /**
   * Each constructor creates a new Location in lastLocation. The first fix from either provider is
   * copied into that object and then all updates stop, giving one fix per start.
   */
  private class LocationListener implements android.location.LocationListener {

    public LocationListener(String provider) {
      lastLocation = new Location(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
      lastLocation.set(location);
      stopLocationUpdates();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  }

  /**
   * GPS is index 0 and network is index 1. The network listener is built last, so lastLocation is
   * its object and both listeners write into it.
   */
  LocationListener[] mLocationListeners = new LocationListener[]{
    new LocationListener(LocationManager.GPS_PROVIDER),
    new LocationListener(LocationManager.NETWORK_PROVIDER)
  };

  /**
   * Created once from the application context and reused by later starts and stops.
   */
  private void initializeLocationManager() {
    if (mLocationManager == null) {
      mLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
  }

  /**
   * Network is tried first; a SecurityException means the permission is missing, so GPS is
   * skipped. An IllegalArgumentException, as for a provider the device lacks, is only logged and
   * GPS is still tried.
   */
  private void startLocationUpdates() {
    // solo se deja de intentar con GPS si falta el permiso
    boolean is_allowed = true;
    try {
      mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
        mLocationListeners[1]);
    } catch (java.lang.SecurityException ex) {
      is_allowed = false;
    } catch (IllegalArgumentException ex) {
      Log.d("GPS", ex.getMessage());
    }
    if (is_allowed) {
      try {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
          mLocationListeners[0]);
      } catch (java.lang.SecurityException ex) {
        Log.d("GPS", ex.getMessage());
      }
    }
    // With both providers off no fix can arrive, so the user is told to turn location on.
    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
      !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      // notify user
      Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
    } else {
      Log.e("GPS", "enabled");
    }
  }

  /**
   * Runs after the first fix and in onDestroyView. Each removal has its own try, so a failure on
   * one listener still lets the other be removed.
   */
  private void stopLocationUpdates() {
    if (mLocationManager != null) {
      for (int i = 0; i < mLocationListeners.length; i++) {
        try {
          mLocationManager.removeUpdates(mLocationListeners[i]);
        } catch (Exception ex) {
          Log.i("GPS", ex.getMessage());
        }
      }
    }
  }

  /**
   * Registered lazily on the first download tap. The download id defaults to 0 when the extra is
   * missing.
   */
  BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        openDownloadedAttachment(context, downloadId);
      }
    }
  };

  /**
   * Looks up the finished download by id and opens it only when its status is successful and it
   * has a local URI; the cursor is closed in every case.
   */
  private void openDownloadedAttachment(final Context context, final long downloadId) {
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);
    Cursor c = downloadManager.query(query);

    if (c.moveToFirst()) {
      int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
      String downloadLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
      String downloadMimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
      if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
        openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
      }
    }
    c.close();
  }

  /**
   * Opens the file with whatever app handles its MIME type, granting read access to the URI; with
   * no such app a long toast is shown, and a null URI does nothing.
   */
  private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
    if (attachmentUri != null) {
      try {
        Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
        openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
        openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(openAttachmentIntent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Takes the extension from the URL and maps it through MimeTypeMap, so "manual.pdf" gives
   * "application/pdf"; an unknown or missing extension leaves the result null.
   */
  private String getMimeType(String url) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return type;
  }
}

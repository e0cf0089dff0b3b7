/*
 * Runs the checkout screen for the cart kept in the application object's currentCart: it prices
 * the cart lines with tax and discounts and submits them as an order. onCreate sends three
 * independent server requests, for the tax rate, the business and the user's shipping addresses.
 * The business reply sets currentBiz and triggers fillData, which draws the cart, shows the total
 * and points, and starts a one-shot location fix. showRequestDialog builds the order dialog, which
 * collects an observation, pickup or home delivery, an address radio choice and possibly a
 * delivery person; the listeners, the location callback and the public setDeliveryGuy share the
 * distance, mydistance, lastLocation and currentRepartidor fields. Sending posts the order header
 * and then each cart line in turn through saveDetalle; after the last success it clears the cart
 * and opens the orders screen.
 */
package ec.unomas.app.profiles;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.delivery.DeliverySelectionActivity;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.Repartidor;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.User;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.shipping.AddShippingAddressActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends AppCompatActivity {

  /**
   * Read once in onCreate, which takes the auth token and country code from it; the rest of the
   * screen uses the copies held in usuario.
   */
  SessionManager session;
  @BindView(R.id.puntos) TextView _puntos;
  @BindView(R.id.puntos_wrapper) RelativeLayout _puntos_wrapper;
  @BindView(R.id.total_pagar) TextView _total_pagar;
  @BindView(R.id.send_btn) Button _send_btn;
  /**
   * Support fragment manager used by list rows to show the item popup.
   */
  private FragmentManager fm;
  private ListView list_pedidos;
  /**
   * Application object shared with other screens; it holds the cart list and the fragments that
   * are refreshed after the cart changes.
   */
  private UNOMAS unomas;
  private CustomListAdapter adapterNormal;
  private String s3;
  private String host;
  private ProgressDialog progressDialog;
  /**
   * The order dialog. setDeliveryGuy and the reload path of loadShippingAddresses look up views in
   * it, so showRequestDialog must have built it before either runs.
   */
  private MaterialDialog dialog;
  private TextView _costo_envio_txt;
  private TextView _shipping_address_txt;
  private RadioGroup _radioGroup;
  /**
   * Delivery person set through setDeliveryGuy. It stays null until then, and sendRequest adds the
   * delivery person's ids only when it is set.
   */
  private Repartidor currentRepartidor = null;
  /**
   * Null until loadBusiness succeeds. showRequestDialog refuses to open while it is null, and
   * fillData, the list adapter and the location listener all read it.
   */
  private Business currentBiz;
  /**
   * Set by the first location fix. The dialog's send button refuses to proceed while it is null,
   * and sendRequest reads its coordinates for orders that do not use a saved address.
   */
  private Location lastLocation = null;
  private LocationManager mLocationManager = null;
  /**
   * Tax percentage, 12.0 until loadTax replaces it. The tax and business requests are not ordered,
   * so fillData uses whatever value this holds when the business reply arrives.
   */
  private double tax = 12.0;
  /**
   * Replaced as a whole on each successful address load. Each entry's index equals its list
   * position, and its radio button id is index + 2.
   */
  private List<ShippingAddress> _shippingAddresses = new ArrayList<>();

  /**
   * Local user built only from session values: the auth token and the profile's country code.
   */
  private User usuario = new User();
  /**
   * Distance from the business to the device, or the server's value before any fix. Choosing radio
   * id 1 copies it back into distance after an address choice has overwritten that field.
   */
  private double mydistance;

  /**
   * Index 0 is registered for the GPS provider and index 1 for the network provider. Both write
   * the same fields, and whichever delivers the first fix stops both.
   */
  LocationListener[] mLocationListeners = new LocationListener[] {
      new LocationListener(),
      new LocationListener()
  };

  /**
   * Minimum time between updates in milliseconds and a minimum movement of zero, both passed to
   * requestLocationUpdates.
   */
  private static final int LOCATION_INTERVAL = 1000;
  private static final float LOCATION_DISTANCE = 0.0F;
  /**
   * Request code that onRequestPermissionsResult matches to resume location updates after the user
   * grants access.
   */
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;

  /**
   * Distance that picks the local or interprovincial shipping cost and is sent with the order. The
   * server reply, each location fix and each address radio choice overwrite it.
   */
  private double distance;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shopping_cart);
    ButterKnife.bind(this);

    unomas = (UNOMAS) getApplication();
    // Registers this instance on the application object, where other code can reach it; onDestroy
    // clears it only if it still points here.
    unomas.shoppingCartActivity = this;

    session = new SessionManager(getApplicationContext());
    HashMap<String, String> user = session.getUserDetails();

    usuario.setAuthToken(user.get("auth_token"));
    Country country = new Country();
    // This session country code, together with the "winner_co" account, selects the fixed shipping
    // cost of 25830 later.
    country.setCode(user.get("country_code"));

    usuario.getProfile().setCountry(country);

    s3 = getString(R.string.s3);
    host = getString(R.string.api_url);
    fm = getSupportFragmentManager();

    list_pedidos = (ListView) findViewById(R.id.list_pedidos);

    _send_btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showRequestDialog();
      }
    });

    // The account extra names the business. The tax and business requests run in parallel, and
    // their replies can arrive in either order.
    String account = getIntent().getStringExtra("account");
    loadTax(account);
    loadBusiness(account);

    // False because the dialog does not exist yet; the addresses are stored without building any
    // radio buttons.
    loadShippingAddresses(false);
  }

  @Override protected void onDestroy() {
    // Removes both location listeners so the location manager keeps no callbacks into a destroyed
    // activity.
    stopLocationUpdates();
    // The reference is left alone if another instance has already replaced this one.
    if (unomas.shoppingCartActivity == this) unomas.shoppingCartActivity = null;
    super.onDestroy();
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only one permission is requested, so only the first result is checked. A denial leaves
    // lastLocation null, and the order dialog then refuses to send.
    if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializeLocationManager();
      startLocationUpdates();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's home button closes the screen.
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * This sets tax from the server's "tax" field, as a percentage, when status is "OK". A non-OK
   * or missing status shows the server's error.
   */
  public void loadTax(final String account) {
    // Every top-level response field is read with getString, so nested objects or arrays come
    // through as JSON text.
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    final String url = host + "business/tax/" + account;
    Log.e("URL", url);
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> itr = jsonObject.keys();
              Map<String, String> result = new HashMap<>();
              while (itr.hasNext()) {
                String key = itr.next();
                result.put(key, jsonObject.getString(key));
              }
              // Comparing with "OK".equals handles a missing status, which counts as an error.
              if ("OK".equals(result.get("status"))) {
                tax = Double.parseDouble(result.get("tax"));
              } else {
                Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT)
                    .show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(getApplicationContext(),
                  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(),
            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // The auth token travels as a form parameter in the POST body, not in a header.
        params.put("token", usuario.getAuthToken());

        return params;
      }
    };

    // No retries: a failed or timed-out request reaches the error listener once and is not
    // re-sent.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    queue.add(postRequest);
  }

  public void loadBusiness(final String account) {
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    final String url = host + "business/load/" + account;
    Log.e("URL", url);
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> itr = jsonObject.keys();
              Map<String, String> result = new HashMap<>();
              while (itr.hasNext()) {
                String key = itr.next();
                result.put(key, jsonObject.getString(key));
              }
              if ("OK".equals(result.get("status"))) {
                // The server's distance seeds both distance fields, so shipping costs have a value
                // before any location fix replaces them.
                distance = Double.parseDouble(result.get("distance"));
                mydistance = distance;
                // The nested "biz" object arrived as JSON text through getString and is parsed
                // again into its own string map.
                jsonObject = new JSONObject(result.get("biz"));
                itr = jsonObject.keys();
                Map<String, String> biz = new HashMap<>();
                while (itr.hasNext()) {
                  String key = itr.next();
                  biz.put(key, jsonObject.getString(key));
                }

                currentBiz = new Business();
                currentBiz.setId(biz.get("id"));
                currentBiz.setName(biz.get("name"));
                currentBiz.setLogo(biz.get("logo"));
                currentBiz.setAccount(biz.get("account"));
                currentBiz.setDescription(biz.get("description"));
                currentBiz.setLat(Double.parseDouble(biz.get("lat")));
                currentBiz.setLng(Double.parseDouble(biz.get("lng")));
                currentBiz.setMoneda(biz.get("moneda"));
                currentBiz.setCurrency(biz.get("currency"));
                // Flags are compared with "1", so "0", any other string or a missing key gives
                // false (a missing key throws on equals instead).
                currentBiz.setHomeDelivery(biz.get("home_delivery").equals("1"));
                currentBiz.setTakesCc(biz.get("takes_cc").equals("1"));
                currentBiz.setVerified(biz.get("verified").equals("1"));
                currentBiz.setWh247(biz.get("wh247").equals("1"));
                currentBiz.setEnableChat(biz.get("enable_chat").equals("1"));
                currentBiz.setEnableBuy(biz.get("enable_buy").equals("1"));
                currentBiz.setCostoLocal(Double.parseDouble(biz.get("costo_local")));
                currentBiz.setCostoInterprovincial(Double.parseDouble(biz.get("costo_interprovincial")));
                // Parsed with parseBoolean, so only "true" in any letter case counts, unlike the
                // "1" flags above.
                currentBiz.setWinner(Boolean.parseBoolean(biz.get("is_winner")));

                // fillData runs only here and after a removal, because it needs currentBiz for the
                // currency shown with the total.
                fillData();
              } else {
                Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT)
                    .show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(getApplicationContext(),
                  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(),
            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());

        return params;
      }
    };

    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    queue.add(postRequest);
  }

  private void loadShippingAddresses(final boolean reload) {
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    final String url = host + "shipping_addresses";
    Log.e("URL", url);
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> itr = jsonObject.keys();
              Map<String, String> result = new HashMap<>();
              while (itr.hasNext()) {
                String key = itr.next();
                result.put(key, jsonObject.getString(key));
              }
              if ("OK".equals(result.get("status"))) {
                // The list is replaced only on an OK reply; an error or parse failure keeps the
                // previously loaded addresses.
                _shippingAddresses = new ArrayList<>();
                JSONArray addresses = new JSONArray(result.get("addresses"));
                for (int i = 0; i < addresses.length(); i++) {

                  jsonObject = addresses.getJSONObject(i);

                  itr = jsonObject.keys();
                  Map<String, String> tmp = new HashMap<>();
                  while (itr.hasNext()) {
                    String key = itr.next();
                    tmp.put(key, jsonObject.getString(key));
                  }

                  ShippingAddress shippingAddress = new ShippingAddress();
                  // Index is the size before the add, so the addresses get 0, 1, 2 and so on,
                  // matching their list positions and radio ids 2, 3, 4.
                  shippingAddress.setIndex(_shippingAddresses.size());
                  shippingAddress.setId(tmp.get("id"));
                  shippingAddress.setAddress(tmp.get("address"));
                  shippingAddress.setAddress2(tmp.get("address2"));
                  shippingAddress.setReferencia(tmp.get("referencia"));
                  shippingAddress.setPostalCode(tmp.get("postal_code"));

                  // The location array holds longitude first, then latitude; for example [-78.5,
                  // -0.2] gives lat -0.2 and lng -78.5.
                  JSONArray coords = new JSONArray(tmp.get("location"));
                  double lat = coords.getDouble(1);
                  double lng = coords.getDouble(0);
                  shippingAddress.setLat(lat);
                  shippingAddress.setLng(lng);

                  // Country, province and city each arrive as JSON text and are flattened into a
                  // fresh string map the same way.
                  jsonObject = new JSONObject(tmp.get("country"));
                  itr = jsonObject.keys();

                  Map<String, String> tmpItem = new HashMap<>();
                  while (itr.hasNext()) {
                    String key = itr.next();
                    tmpItem.put(key, jsonObject.getString(key));
                  }

                  Country country = new Country();
                  country.setId(tmpItem.get("id"));
                  country.setCode(tmpItem.get("code"));
                  country.setName(tmpItem.get("name"));

                  shippingAddress.setCountry(country);

                  jsonObject = new JSONObject(tmp.get("province"));
                  itr = jsonObject.keys();

                  tmpItem = new HashMap<>();
                  while (itr.hasNext()) {
                    String key = itr.next();
                    tmpItem.put(key, jsonObject.getString(key));
                  }

                  Province province = new Province();
                  province.setId(tmpItem.get("id"));
                  province.setName(tmpItem.get("name"));

                  shippingAddress.setProvince(province);

                  jsonObject = new JSONObject(tmp.get("city"));
                  itr = jsonObject.keys();

                  tmpItem = new HashMap<>();
                  while (itr.hasNext()) {
                    String key = itr.next();
                    tmpItem.put(key, jsonObject.getString(key));
                  }

                  City city = new City();
                  city.setId(tmpItem.get("id"));
                  city.setName(tmpItem.get("name"));

                  shippingAddress.setCity(city);

                  _shippingAddresses.add(shippingAddress);

                  // The group is cleared and rebuilt after each address is added, with the
                  // current location first as in the dialog, so the final pass holds every
                  // address. With an empty list the loop never runs, and the group keeps its
                  // earlier buttons.
                  if (reload) {
                    // The reload path looks the group up in the dialog, so showRequestDialog must
                    // have built it earlier.
                    _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
                    _radioGroup.setOrientation(LinearLayout.VERTICAL);

                    _radioGroup.removeAllViews();
                    // Passes mydistance rather than distance, so the current-location choice
                    // reflects the device's distance, not the last address selected.
                    addAddressChoices(mydistance);
                  }
                }
              } else {
                Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT)
                    .show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(getApplicationContext(),
                  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        Toast.makeText(getApplicationContext(),
            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        // Requests at most 100 addresses, starting from the first.
        params.put("limit", "100");
        params.put("skip", "0");

        return params;
      }
    };

    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    queue.add(postRequest);
  }

  private void fillData() {

    // Without permission a request is made and onRequestPermissionsResult starts the updates
    // later; with it, the updates start now. A removal calls this again and re-registers the
    // listeners.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
          MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    } else {
      initializeLocationManager();
      startLocationUpdates();
    }

    double total_pagar = 0;
    double points = 0;
    double itembase;
    double itemvalue;
    double itemTax = 0;

    // Prices the cart. For example, with tax 12, a "GRAVA IVA" item at 11.20 with 10% discount and
    // quantity 2 gives a base of 10.00, a value of 9.00, a tax of 2.16 and a subtotal of 18.00,
    // shown as 20.16.
    for (PedidoDetalle pedidoDetalle : unomas.currentCart) {
      itembase = pedidoDetalle.getItem().getPrecioVenta();
      if (pedidoDetalle.getItem().getTax().equals("GRAVA IVA")) {
        // The sale price of a taxed item includes tax, so dividing by 1 + tax/100 recovers the
        // pre-tax base.
        itembase = pedidoDetalle.getItem().getPrecioVenta() / (tax / 100. + 1.);
      }

      // The discount percentage applies to the pre-tax base, and the tax is then computed on the
      // discounted value.
      itemvalue = itembase - itembase * pedidoDetalle.getItem().getDescuento() / 100.;

      if (pedidoDetalle.getItem().getTax().equals("GRAVA IVA")) {
        itemTax = itemTax + pedidoDetalle.getCantidad() * itemvalue * (tax / 100.);
      }

      total_pagar = total_pagar + itemvalue * pedidoDetalle.getCantidad();

      // Points are per unit, so 5 points with quantity 3 add 15.
      points = points + pedidoDetalle.getItem().getPuntos() * pedidoDetalle.getCantidad();
    }

    // The grouping format prints 1234.5 as "1,234.50 PTS", with separators that depend on the
    // default locale.
    _puntos.setText(String.format("%,.2f", points) + " PTS");
    // The total is rounded half-up to two decimals only here; the running sums stay unrounded
    // doubles.
    _total_pagar.setText(BigDecimal.valueOf(total_pagar + itemTax).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency());

    // A new adapter is built on each call over the shared cart list, so the list always shows the
    // cart as it stands now.
    adapterNormal = new CustomListAdapter(getApplicationContext(), unomas.currentCart);
    list_pedidos.setAdapter(adapterNormal);
  }

  public void showRequestDialog() {
    // A null currentBiz means loadBusiness has not succeeded yet, and the dialog cannot price
    // shipping or read the account.
    if (currentBiz == null) {
      Toast.makeText(getApplicationContext(),
          getResources().getString(R.string.wait_and_try_again), Toast.LENGTH_SHORT).show();
    } else if (unomas.currentCart.size() > 0) {
      // autoDismiss(false) keeps the dialog open when a check fails; the positive button dismisses
      // it by hand once every check passes.
      dialog = new MaterialDialog.Builder(this)
          .title(R.string.ordenar_pedido)
          .customView(R.layout.dialog_observation, false)
          .positiveText(R.string.send)
          .autoDismiss(false)
          .cancelable(false)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog, DialogAction which) {
              // These views are read when the button is clicked, so they reflect the user's final
              // choices.
              RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
              EditText _observation = (EditText) dialog.findViewById(R.id.observation);
              CheckBox _home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);

              String observacion = _observation.getText().toString().trim();
              // Stays "PLACE" when the home-delivery box is unchecked or hidden.
              String delivery = "PLACE";
              if (_home_delivery.isChecked()) {
                delivery = "HOME";
              }

              // This check comes first. The later checks apply only to "HOME": an address must be
              // chosen (id 1 or above), and a delivery person is required unless the business
              // delivers itself or the account is "winner" or "winner_co".
              if (lastLocation == null) {
                Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.wait_and_try_again),
                    Toast.LENGTH_SHORT).show();
              } else if (delivery.equals("HOME") && radioGroup.getCheckedRadioButtonId() < 1) {
                Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.select_a_shipping_address),
                    Toast.LENGTH_SHORT).show();
              } else if (delivery.equals("HOME") && currentRepartidor == null
                  && !currentBiz.getHomeDelivery()
                  && !currentBiz.getAccount().equals("winner")
                  && !currentBiz.getAccount().equals("winner_co")) {
                Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.select_delivery_guy),
                    Toast.LENGTH_SHORT).show();
              } else {
                dialog.dismiss();
                // The id passed on is 1 for the current location, index + 2 for a saved address,
                // or -1 for a pickup with nothing checked.
                confirmAddress(observacion, delivery, radioGroup.getCheckedRadioButtonId());
              }
            }
          }).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              dialog.dismiss();
            }
          })
          .build();

      // The "gameslab" account gets an extra visible note in the dialog.
      if (currentBiz.getAccount().equals("gameslab")) {
        TextView nota = (TextView) dialog.findViewById(R.id.nota);
        nota.setText(getResources().getString(R.string.unomas_gameslab_same_email));
        nota.setVisibility(View.VISIBLE);
      }

      CheckBox _home_delivery = (CheckBox) dialog.findViewById(R.id.home_delivery);

      // Home delivery is offered only if at least one cart line has product type "BIEN"; otherwise
      // the box is hidden and the delivery type stays "PLACE".
      boolean hasBienes = false;
      for (PedidoDetalle pedidoDetalle : unomas.currentCart) {

        if (pedidoDetalle.getItem().getProductType().equals("BIEN")) {
          hasBienes = true;
          break;
        }
      }

      if (!hasBienes) {
        _home_delivery.setVisibility(View.GONE);
      }

      final RelativeLayout deliveryWrapper = (RelativeLayout) dialog.findViewById(R.id.delivery_wrapper);
      deliveryWrapper.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Opens the delivery-person selection screen with the business name, logo, description
          // and coordinates.
          Intent intent = new Intent(getApplicationContext(), DeliverySelectionActivity.class);
          intent.putExtra("parent", "ShoppingCartActivity");
          intent.putExtra("biz_name", currentBiz.getName());
          intent.putExtra("biz_logo", currentBiz.getLogo());
          intent.putExtra("biz_description", currentBiz.getDescription());
          intent.putExtra("lat", currentBiz.getLat());
          intent.putExtra("lng", currentBiz.getLng());
          startActivity(intent);
        }
      });
      // Hidden until home delivery is checked and the business needs an outside delivery person.
      deliveryWrapper.setVisibility(View.GONE);

      final TextView selectDeliveryTxt = (TextView) dialog.findViewById(R.id.select_delivery_txt);
      _costo_envio_txt = (TextView) dialog.findViewById(R.id.costo_envio);
      _shipping_address_txt = (TextView) dialog.findViewById(R.id.shipping_address_txt);

      final TextView _addShippingAddress = (TextView) dialog.findViewById(R.id.add_shipping_address_txt);
      _addShippingAddress.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Opens the form for adding a shipping address; reloadShippingAddresses rebuilds the
          // radio list afterwards.
          Intent addShippingAddress = new Intent(getApplicationContext(), AddShippingAddressActivity.class);
          startActivity(addShippingAddress);
        }
      });

      _addShippingAddress.setVisibility(View.GONE);

      _radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
      _radioGroup.setOrientation(LinearLayout.VERTICAL);

      // Initial cost: a "CO" user ordering from "winner_co" gets 25830; otherwise the local cost
      // applies up to a distance of 20 and the interprovincial cost beyond it. The line stays
      // hidden until a choice is made.
      double costoEnvio;
      if (usuario.getProfile().getCountry().getCode().equals("CO") && currentBiz.getAccount().equals("winner_co")) {
        costoEnvio = 25830;
      } else {
        costoEnvio = distance <= 20 ? currentBiz.getCostoLocal() : currentBiz.getCostoInterprovincial();
      }
      _costo_envio_txt.setText(BigDecimal.valueOf(costoEnvio).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency() + " " + getResources().getString(R.string.por_costo_de_envio));
      _costo_envio_txt.setVisibility(View.GONE);

      // Choices are built from the distance at the moment the dialog opens.
      addAddressChoices(distance);

      // Beyond 20 the current location is not offered, so with no saved addresses nothing could be
      // chosen; the text asks the user to register one.
      if (_shippingAddresses.size() == 0 && distance > 20) {
        _shipping_address_txt.setText(getResources().getString(R.string.you_must_register_shipping_addresses));
      }

      _radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
          // Id 1 restores the business-to-device distance.
          if (id == 1) {
            distance = mydistance;
          } else {
            // Any other id finds its address and measures from the business to it; the result goes
            // into the shared field sent with the order.
            for (ShippingAddress item : _shippingAddresses) {
              if (item.getIndex() + 2 == id) {
                distance = Utils.distance(currentBiz.getLat(), currentBiz.getLng(), item.getLat(), item.getLng(), "M");
              }
            }
          }

          double costoEnvio = 0;
          // The cost shows when the local cost is positive and the distance lies in (0.25, 20], or
          // when the interprovincial cost is positive beyond 20. A distance of 0.2 hides it,
          // except in the fixed "CO"/"winner_co" case.
          if ((distance > 0.25 && distance <= 20 && currentBiz.getCostoLocal() > 0) || (distance > 20 && currentBiz.getCostoInterprovincial() > 0)) {
            if (usuario.getProfile().getCountry().getCode().equals("CO") && currentBiz.getAccount().equals("winner_co")) {
              costoEnvio = 25830;
            } else {
              costoEnvio = distance <= 20 ? currentBiz.getCostoLocal() : currentBiz.getCostoInterprovincial();
            }
            _costo_envio_txt.setText(BigDecimal.valueOf(costoEnvio).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency() + " " + getResources().getString(R.string.por_costo_de_envio));
            _costo_envio_txt.setVisibility(View.VISIBLE);
          } else if (usuario.getProfile().getCountry().getCode().equals("CO") && currentBiz.getAccount().equals("winner_co")) {
            costoEnvio = 25830;

            _costo_envio_txt.setText(BigDecimal.valueOf(costoEnvio).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency() + " " + getResources().getString(R.string.por_costo_de_envio));
            _costo_envio_txt.setVisibility(View.VISIBLE);
          } else {
            _costo_envio_txt.setVisibility(View.GONE);
          }
        }
      });

      // Address choices start hidden and appear only when home delivery is checked.
      _radioGroup.setVisibility(View.GONE);
      _shipping_address_txt.setVisibility(View.GONE);

      selectDeliveryTxt.setVisibility(View.GONE);

      _home_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          if (b) {
            // A business that delivers itself shows its own cost, within the same distance and
            // price limits as the radio listener.
            if (currentBiz.getHomeDelivery()) {
              if ((distance > 0.25 && distance <= 20 && currentBiz.getCostoLocal() > 0) || (distance > 20 && currentBiz.getCostoInterprovincial() > 0)) {
                _costo_envio_txt.setVisibility(View.VISIBLE);
              }
            } else if (currentBiz.getAccount().equals("winner") || currentBiz.getAccount().equals("winner_co")) {
              _costo_envio_txt.setVisibility(View.VISIBLE);
            } else {
              // Other businesses need an outside delivery person, so the selection row appears.
              selectDeliveryTxt.setVisibility(View.VISIBLE);
              deliveryWrapper.setVisibility(View.VISIBLE);
            }

            _radioGroup.setVisibility(View.VISIBLE);
            _shipping_address_txt.setVisibility(View.VISIBLE);
            _addShippingAddress.setVisibility(View.VISIBLE);
          } else {
            // Unchecking hides everything but keeps the radio selection and any delivery person
            // chosen earlier.
            _costo_envio_txt.setVisibility(View.GONE);
            _radioGroup.setVisibility(View.GONE);
            _shipping_address_txt.setVisibility(View.GONE);
            _addShippingAddress.setVisibility(View.GONE);

            deliveryWrapper.setVisibility(View.GONE);
            selectDeliveryTxt.setVisibility(View.GONE);
          }
        }
      });

      dialog.show();
    } else {
      Toast.makeText(getApplicationContext(),
          getResources().getString(R.string.not_items), Toast.LENGTH_SHORT).show();
    }
  }

  public void reloadShippingAddresses() {
    // Rebuilds the open dialog's radio group, so the dialog must already exist.
    loadShippingAddresses(true);
  }

  /**
   * Adds the checkout's address choices to the radio group: radio id 1 is the current location,
   * offered within a distance of 20 outside the winner accounts, and each shipping address uses its
   * index + 2.
   */
  private void addAddressChoices(double currentDistance) {
    if (currentDistance <= 20 && !currentBiz.getAccount().equals("winner")
        && !currentBiz.getAccount().equals("winner_co")) {
      RadioButton radioButton = new RadioButton(this);
      radioButton.setId(1);
      radioButton.setText(R.string.my_current_location);
      _radioGroup.addView(radioButton);
    }

    for (ShippingAddress item : _shippingAddresses) {
      RadioButton radioButton = new RadioButton(this);
      // Ids start at 2, so they never clash with id 1 for the current location.
      radioButton.setId(item.getIndex() + 2);
      // Each label shows the city name followed by the street address.
      radioButton.setText(item.getCity().getName() + ", " + item.getAddress());
      _radioGroup.addView(radioButton);
    }
  }

  public void setDeliveryGuy(Repartidor repartidor) {
    // Stored before the dialog views are updated; sendRequest later reads its business id and its
    // own id.
    currentRepartidor = repartidor;

    RoundedImageView mProfileImg = (RoundedImageView) dialog.findViewById(R.id.image);
    // Avatars are loaded from the s3 base path under /avatars/, with a placeholder while loading
    // and a fallback image on error.
    Picasso.get().load(
        s3 + "/avatars/" + repartidor.getUser().getProfile().getAvatar())
        .placeholder(R.drawable.ic_timelapse_black_48dp)
        .error(R.drawable.placeholder)
        .fit()
        .centerCrop()
        .into(mProfileImg);

    TextView _title = (TextView) dialog.findViewById(R.id.title);
    _title.setText(repartidor.getUser().getFullname());

    TextView _description = (TextView) dialog.findViewById(R.id.description);
    _description.setText(repartidor.getBusiness().getName());

    double costoEnvio;
    _costo_envio_txt.setVisibility(View.VISIBLE);
    // The cost uses the delivery person's business prices, not currentBiz's, and is chosen by the
    // current distance field, so it follows the last radio choice. The currency still comes from
    // currentBiz.
    if (usuario.getProfile().getCountry().getCode().equals("CO") && currentBiz.getAccount().equals("winner_co")) {
      costoEnvio = 25830;
    } else {
      costoEnvio = distance <= 20 ? repartidor.getBusiness().getCostoLocal() : repartidor.getBusiness().getCostoInterprovincial();
    }

    _costo_envio_txt.setText(BigDecimal.valueOf(costoEnvio).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency() + " " + getResources().getString(R.string.por_costo_de_envio));
  }

  public void showProgress(String message) {
    // A new dialog replaces the field on each call. Every failure path of sendRequest and
    // saveDetalle, and the final step of the chain, dismisses the dialog held here.
    progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
    // Transparent window background so only the progress indicator is drawn.
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  private class CustomListAdapter extends BaseAdapter {
    /**
     * The same list object that fillData passes in, unomas.currentCart at that moment, not a copy.
     */
    private ArrayList<PedidoDetalle> listData;
    private LayoutInflater layoutInflater;

    private CustomListAdapter(Context aContext, ArrayList<PedidoDetalle> listData) {
      this.listData = listData;
      layoutInflater = LayoutInflater.from(aContext);
    }

    @Override public int getCount() {
      return listData.size();
    }

    @Override public Object getItem(int position) {
      return listData.get(position);
    }

    /**
     * Row ids are simply positions; the list has no stable ids.
     */
    @Override public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Inflated rows keep their holder in the tag, so recycled rows skip the findViewById calls.
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.list_pedidos, null);
        holder = new ViewHolder();

        holder.image = (RoundedImageView) convertView.findViewById(R.id.image);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.description = (TextView) convertView.findViewById(R.id.description);
        holder.precio_unitario = (TextView) convertView.findViewById(R.id.precio_unitario);
        holder.precio_total = (TextView) convertView.findViewById(R.id.precio_total);
        holder.cantidad = (TextView) convertView.findViewById(R.id.cantidad);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // The line is stored on every bind, so a recycled row's click handlers act on the line now
      // shown.
      holder.detalle = listData.get(position);
      holder.name.setText(listData.get(position).getItem().getName());
      holder.description.setText(listData.get(position).getItem().getDescription());

      // Prices of zero or less are hidden rather than shown as 0.00.
      if (listData.get(position).getPrecioUnitario() > 0) {
        holder.precio_unitario.setVisibility(View.VISIBLE);
        holder.precio_unitario.setText(BigDecimal.valueOf(listData.get(position).getPrecioUnitario()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency());
      } else {
        holder.precio_unitario.setVisibility(View.GONE);
      }

      if (listData.get(position).getPrecioTotal() > 0) {
        holder.precio_total.setVisibility(View.VISIBLE);
        holder.precio_total.setText(BigDecimal.valueOf(listData.get(position).getPrecioTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + currentBiz.getCurrency());
      } else {
        holder.precio_total.setVisibility(View.GONE);
      }

      holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

      // Only the first image of the item is shown; items without images get the placeholder
      // drawable.
      if (listData.get(position).getItem().getImages().size() > 0) {
        String url = s3 + "/photos/" + listData.get(position).getItem().getImages().get(0).getFilename();
        Picasso.get().load(url).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_account_circle_black_36dp).into(holder.image);
      } else {
        Picasso.get().load(R.drawable.placeholder).into(holder.image);
      }

      // Listeners are set again on each bind and read the holder from the tag at click time.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          ViewHolder viewHolder = (ViewHolder) view.getTag();

          ItemPopupFragment fragment = new ItemPopupFragment();
          Bundle args = new Bundle();
          // The popup gets the item and business ids, shows location details and hides its action
          // button.
          args.putString("id", viewHolder.detalle.getItem().getId());
          args.putString("biz_id", currentBiz.getId());
          args.putBoolean("show_loc", true);
          args.putBoolean("show_btn", false);
          fragment.setArguments(args);
          fragment.show(fm, "item_popup");
        }
      });

      convertView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override public boolean onLongClick(View view) {
          ViewHolder viewHolder = (ViewHolder) view.getTag();

          // A long press asks for confirmation before removing the line; returning true consumes
          // the event.
          confirmRemoveItem(viewHolder.detalle);
          return true;
        }
      });

      return convertView;
    }

    class ViewHolder {
      PedidoDetalle detalle;
      RoundedImageView image;
      TextView name;
      TextView description;
      TextView cantidad;
      TextView precio_unitario;
      TextView precio_total;
    }
  }

  private void confirmRemoveItem(final PedidoDetalle detalle) {
    new MaterialDialog.Builder(this)
        .title(R.string.remove_item)
        .content(R.string.confirm_remove_item)
        .positiveText(R.string.remove)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            removeItem(detalle);
          }
        })
        .negativeText(R.string.cancel)
        .show();
  }

  private void removeItem(PedidoDetalle detalle) {
    PedidoDetalle current = null;
    // Matches by reference, so an equal but distinct line object is not removed.
    for (PedidoDetalle pedidoDetalle : unomas.currentCart) {
      if (pedidoDetalle == detalle) {
        current = pedidoDetalle;

        break;
      }
    }
    if (current != null) {
      unomas.currentCart.remove(current);
    }

    if (unomas.unomasStoreFragment != null) {
      // Lets the store fragment recompute its own totals in the business currency.
      unomas.unomasStoreFragment.calcular(currentBiz.getCurrency());
    }

    // Redraws the list and totals; this also re-requests location updates.
    fillData();
  }

  private void confirmAddress(final String observacion, final String delivery, final int id) {
    // Pickup orders and the current-location choice are sent without an address confirmation step.
    if (id == 1 || !delivery.equals("HOME")) {
      sendRequest(observacion, delivery, id);
    } else {
      final MaterialDialog addressDialog = new MaterialDialog.Builder(this)
          .title(getResources().getString(R.string.confirm_shipping_address))
          .autoDismiss(false)
          .cancelable(false)
          .customView(R.layout.content_shipping_address, true)
          .positiveText(R.string.confirm)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(MaterialDialog dialog, DialogAction which) {
              dialog.dismiss();
              sendRequest(observacion, delivery, id);
            }
          })
          .negativeText(R.string.cancel)
          .onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              dialog.dismiss();
            }
          })
          .build();

      ShippingAddress shippingAddress = new ShippingAddress();
      // Indices are unique, so at most one address matches the id.
      for (ShippingAddress item : _shippingAddresses) {
        if (item.getIndex() + 2 == id) {
          shippingAddress = item;
        }
      }

      TextView province = (TextView) addressDialog.findViewById(R.id.province);
      province.setText(shippingAddress.getProvince().getName());

      TextView city = (TextView) addressDialog.findViewById(R.id.city);
      city.setText(shippingAddress.getCity().getName());

      TextView address = (TextView) addressDialog.findViewById(R.id.address);
      // Shows both address lines joined by a comma.
      address.setText(shippingAddress.getAddress() + ", " + shippingAddress.getAddress2());

      TextView referencia = (TextView) addressDialog.findViewById(R.id.referencia);
      referencia.setText(shippingAddress.getReferencia());

      TextView postalCode = (TextView) addressDialog.findViewById(R.id.postal_code);
      postalCode.setText(shippingAddress.getPostalCode());

      TextView latitud = (TextView) addressDialog.findViewById(R.id.latitud);
      latitud.setText(String.valueOf(shippingAddress.getLat()));

      TextView longitud = (TextView) addressDialog.findViewById(R.id.longitud);
      longitud.setText(String.valueOf(shippingAddress.getLng()));

      addressDialog.show();
    }
  }

  public void sendRequest(final String observacion, final String delivery, final int id) {
    // The progress dialog stays up through the whole header-and-detail chain; the last detail or
    // the first failure dismisses it.
    showProgress(getResources().getString(R.string.sending));
    final String url = host + "pedidos/store";
    Log.e("URL", url);
    RequestQueue queue = HelperUtil.getRequestQueue(this);
    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            try {
              JSONObject jsonObject = new JSONObject(response);
              Iterator<String> itr = jsonObject.keys();
              Map<String, String> result = new HashMap<>();
              while (itr.hasNext()) {
                String key = itr.next();
                result.put(key, jsonObject.getString(key));
              }
              if ("OK".equals(result.get("status"))) {
                // The server's order id is passed along and the detail lines are stored one at a
                // time, starting at cart index 0.
                saveDetalle(0, result.get("pedido_id"));
              } else {
                Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT)
                    .show();
                progressDialog.dismiss();
              }
            } catch (JSONException e) {
              Toast.makeText(getApplicationContext(),
                  getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
              progressDialog.dismiss();
            }
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        Toast.makeText(getApplicationContext(),
            getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("token", usuario.getAuthToken());
        params.put("biz_id", currentBiz.getId());
        params.put("observacion", observacion);
        params.put("delivery", delivery);
        // Sends the distance as it stands now, which the last radio choice or location fix set.
        params.put("distance", String.valueOf(distance));

        // The delivery-person fields are added only when one was chosen.
        if (currentRepartidor != null) {
          params.put("thirdparty_id", currentRepartidor.getBusiness().getId());
          params.put("repartidor_id", currentRepartidor.getId());
        }

        // For a saved address, its coordinates and id are sent. Otherwise the device's last
        // location fix is sent.
        if (id != 1 && !delivery.equals("PLACE")) {
          for (ShippingAddress item : _shippingAddresses) {
            if (item.getIndex() + 2 == id) {
              params.put("lat", String.valueOf(item.getLat()));
              params.put("lng", String.valueOf(item.getLng()));
              params.put("shipping_address_id", item.getId());
            }
          }
        } else {
          params.put("lat", String.valueOf(lastLocation.getLatitude()));
          params.put("lng", String.valueOf(lastLocation.getLongitude()));
        }

        // The logged copy drops the token; the request itself still sends it.
        Map<String, String> logged = new HashMap<>(params);
        logged.remove("token");
        Log.e("PARAMS", logged.toString());
        return params;
      }
    };

    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
    queue.add(postRequest);
  }

  public void saveDetalle(final int i, final String pedido_id) {
    // Recurses through the cart one line per request. With three lines, the calls for 0, 1 and 2
    // post a line each, and the call for 3 runs the completion branch.
    if (i < unomas.currentCart.size()) {
      final String url = host + "pedidos/detalle/store";

      RequestQueue queue = HelperUtil.getRequestQueue(this);
      StringRequest postRequest = new StringRequest(Request.Method.POST, url,
          new Response.Listener<String>() {
            @Override public void onResponse(String response) {
              try {
                JSONObject jsonObject = new JSONObject(response);
                Iterator<String> itr = jsonObject.keys();
                Map<String, String> result = new HashMap<>();
                while (itr.hasNext()) {
                  String key = itr.next();
                  result.put(key, jsonObject.getString(key));
                }
                if ("OK".equals(result.get("status"))) {
                  // The next line is sent only after this one succeeds, so the lines are stored in
                  // cart order. A failure stops the chain, and later lines are not sent.
                  saveDetalle(i + 1, pedido_id);
                } else {
                  Toast.makeText(getApplicationContext(), result.get("error"), Toast.LENGTH_SHORT)
                      .show();
                  progressDialog.dismiss();
                }
              } catch (JSONException e) {
                Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
              }
            }
          }, new Response.ErrorListener() {

        @Override public void onErrorResponse(VolleyError error) {
          progressDialog.dismiss();
          Toast.makeText(getApplicationContext(),
              getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }
      }) {
        @Override protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put("token", usuario.getAuthToken());
          params.put("pedido_id", pedido_id);
          // Volley calls getParams when it sends the request, so the cart line is read then.
          params.put("item_id", unomas.currentCart.get(i).getItem().getId());
          params.put("cantidad", String.valueOf(unomas.currentCart.get(i).getCantidad()));
          params.put("precio_unitario", String.valueOf(unomas.currentCart.get(i).getPrecioUnitario()));
          params.put("descuento", String.valueOf(unomas.currentCart.get(i).getDescuento()));
          params.put("precio_total", String.valueOf(unomas.currentCart.get(i).getPrecioTotal()));

          Map<String, String> logged = new HashMap<>(params);
          logged.remove("token");
          Log.e("PARAMS", logged.toString());
          return params;
        }
      };

      postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
      queue.add(postRequest);
    } else {
      progressDialog.dismiss();

      Toast.makeText(getApplicationContext(),
          getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

      // A new empty list replaces the cart; the adapter still holds the old list until the
      // activity finishes.
      unomas.currentCart = new ArrayList<>();

      if (unomas.listItemsFragment != null) {
        unomas.listItemsFragment.reload();
      }

      if (unomas.unomasStoreFragment != null) {
        unomas.unomasStoreFragment.calcular(currentBiz.getCurrency());
      }

      // Opens the orders screen on the new order and closes checkout.
      Intent intent = new Intent(getApplicationContext(), OrdersActivity.class);
      intent.putExtra("order_id", pedido_id);
      startActivity(intent);

      finish();
    }
  }

  /**
   * lastLocation stays null until a real fix arrives, so an order waits for one.
   */
  private class LocationListener implements android.location.LocationListener {
    @Override public void onLocationChanged(Location location) {
      lastLocation = location;
      // currentBiz is set here because listeners start only from fillData or from the permission
      // callback that follows it.
      distance = Utils.distance(
          lastLocation.getLatitude(),
          lastLocation.getLongitude(),
          currentBiz.getLat(),
          currentBiz.getLng(),
          "M");

      // mydistance keeps the device distance for the radio id 1 choice after address choices
      // overwrite distance.
      mydistance = distance;

      // Stopping after the first fix means later movement does not change the distances.
      stopLocationUpdates();
    }

    /**
     * Provider and status changes are ignored; only actual fixes matter.
     */
    @Override public void onProviderDisabled(String provider) {

    }

    @Override public void onProviderEnabled(String provider) {

    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {

    }
  }

  private void initializeLocationManager() {
    // The system service is fetched once and reused by later start and stop calls.
    if (mLocationManager == null) {
      mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
  }

  private void startLocationUpdates() {
    // Network is registered first. A SecurityException means no permission, so the GPS request is
    // skipped. An IllegalArgumentException, raised for a provider the device lacks, is only
    // logged, and GPS is still tried.
    boolean canGetNetworkLocation = true;
    try {
      mLocationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
          mLocationListeners[1]);
    } catch (java.lang.SecurityException ex) {
      canGetNetworkLocation = false;
    } catch (IllegalArgumentException ex) {
      Log.d("GPS", ex.getMessage());
    }
    if (canGetNetworkLocation) {
      try {
        mLocationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
            mLocationListeners[0]);
      } catch (java.lang.SecurityException ex) {
        Log.d("GPS", ex.getMessage());
      }
    }

    // Warns when both providers are off; the registered listeners stay in place and deliver once a
    // provider is enabled.
    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
    } else {
      Log.e("GPS", "enabled");
    }
  }

  private void stopLocationUpdates() {
    if (mLocationManager != null) {
      // Each listener is removed in its own try, so a failure on one still lets the other be
      // removed; removing a listener that was never registered is harmless.
      for (int i = 0; i < mLocationListeners.length; i++) {
        try {
          mLocationManager.removeUpdates(mLocationListeners[i]);
        } catch (Exception ex) {
          Log.i("GPS", ex.getMessage());
        }
      }
    }
  }
}

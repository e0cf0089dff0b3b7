/*
 * Shows a dialog with the details of one wallet transaction, identified by the "transaction_id"
 * argument. onCreateView binds the views, reads the session's user id and auth token, and calls
 * loadTransaction, which POSTs the token to the server. The reply's nested JSON objects
 * (transaction, ticket, user, client, event) are parsed into model objects and handed to fillData,
 * which writes the text fields. fillData also stores the event photo name in the shared image
 * field before posting runnable, which loads that photo into the header later. Only "ticket"
 * transactions are shown. The request is tagged with the fragment so onDestroyView can cancel it,
 * and showProgress swaps the content and the spinner while it runs.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Ticket;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It must be shown with an arguments Bundle that holds "transaction_id", because onCreateView
 * reads the arguments without checking them for null.
 */
public class TicketPopupFragment extends DialogFragment {

  private ScrollView scrollView;
  private View mProgressView;
  private TextView _name;
  private TextView _created;
  private TextView _header_text;
  private TextView _fecha;
  private TextView _precio_entrada;
  private CircularImageView _avatar;
  private ImageButton _closeBtn;
  private LinearLayout _wrapper;
  private ImageView _image;
  private RelativeLayout _imageWrapper;

  private TextView razon_social_txt;
  private TextView razon_social;
  private TextView identification_txt;
  private TextView identification;
  private TextView city;
  private TextView address;
  private TextView phone;
  private TextView email;
  private TextView cantidad;
  private TextView total;

  /**
   * Base API URL from string resources; loadTransaction appends "wallet/transactions/" and the id
   * to it.
   */
  private String host;
  SessionManager session;
  /**
   * Only the id and auth token are filled, from the session; the token is the single POST
   * parameter.
   */
  private User usuario;
  /**
   * Used to show ViewAttendeeFragment when the avatar is clicked.
   */
  private FragmentManager fm;
  /**
   * Application object; its currentTicket field hands the selected ticket to ViewAttendeeFragment.
   */
  private UNOMAS unomas;

  private String _transaction_id;

  /**
   * Bound to the looper of the thread that constructs the fragment; fillData posts runnable on it
   * with a 500 ms delay.
   */
  private Handler handler = new Handler();
  /**
   * Base URL for files; avatars are loaded from "/avatars/" and event photos from "/photos/" under
   * it.
   */
  private String s3;
  /**
   * Event photo file name, written by fillData just before runnable is posted, so runnable reads
   * the current event's photo; an empty name selects the placeholder.
   */
  private String image = "";

  /**
   * usuario exists from construction, so onCreateView can set its id and token directly.
   */
  public TicketPopupFragment () {
    usuario = new User();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ticket_popup, container, false);

    fm = getFragmentManager();
    unomas = (UNOMAS) getActivity().getApplication();
    host = getString(R.string.api_url);
    s3 = getString(R.string.s3);

    // Throws if the fragment was shown without arguments.
    _transaction_id = getArguments().getString("transaction_id");

    // session manager
    session = new SessionManager(getActivity().getApplicationContext());
    // The session map is read by the keys "_id" and "auth_token".
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));

    // loading
    scrollView = (ScrollView) view.findViewById(R.id.scrollView);
    mProgressView = view.findViewById(R.id.loading_progress);

    // fill data
    _avatar = (CircularImageView) view.findViewById(R.id.avatar);
    _name = (TextView) view.findViewById(R.id.name);
    _created = (TextView) view.findViewById(R.id.created);
    _closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
    _wrapper = (LinearLayout) view.findViewById(R.id.wrapper);
    _imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);
    _header_text = (TextView) view.findViewById(R.id.header_text);
    _fecha = (TextView) view.findViewById(R.id.fecha);
    _precio_entrada = (TextView) view.findViewById(R.id.precio_entrada);
    _image = (ImageView) view.findViewById(R.id.image);

    _closeBtn.setOnClickListener(v -> dismiss());

    razon_social_txt = (TextView) view.findViewById(R.id.razon_social_txt);
    razon_social = (TextView) view.findViewById(R.id.razon_social);
    identification_txt = (TextView) view.findViewById(R.id.identification_txt);
    identification = (TextView) view.findViewById(R.id.identification);
    city = (TextView) view.findViewById(R.id.city);
    address = (TextView) view.findViewById(R.id.address);
    phone = (TextView) view.findViewById(R.id.phone);
    email = (TextView) view.findViewById(R.id.email);
    cantidad = (TextView) view.findViewById(R.id.cantidad);
    total = (TextView) view.findViewById(R.id.total);

    // Called last, after every view is bound, because showProgress and the response handlers write
    // into those views.
    loadTransaction();

    return view;
  }

  @Override public void onDestroyView() {
    // The pending request is cancelled, so no reply reaches the closed dialog.
    HelperUtil.getRequestQueue(getContext()).cancelAll(this);
    super.onDestroyView();
  }

  /**
   * On API 13 and later the final visibility is set at once and the alpha is faded. For example,
   * show=true hides scrollView and fades it to 0, and shows the spinner fading to 1. Older
   * versions only switch visibility. Any exception is swallowed, so a call while the views are
   * unbound changes nothing.
   */
  public void showProgress(final boolean show) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        scrollView.animate().setDuration(shortAnimTime).alpha(
            show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
          // Reapplies the target visibility when the fade ends, so the view finishes in the state
          // that matches show.
          @Override public void onAnimationEnd(Animator animation) {
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
          }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
            show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
          @Override public void onAnimationEnd(Animator animation) {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
      } else {
        // No animation API here, so only the visibilities are switched.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    } catch (Exception e) {

    }
  }

  private void loadTransaction() {
    // The spinner stays up until one of the two listeners calls showProgress(false).
    showProgress(true);

    // The app-wide queue is used; the request is tagged with this dialog and cancelled in
    // onDestroyView.
    RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
    // For example, a transaction id of "42" gives host followed by "wallet/transactions/42".
    String url = host + "wallet/transactions/" + _transaction_id;
    Log.e("URL", url);
    final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String JSONResponse) {
            // The spinner is hidden before parsing, so it ends on every reply, including one that
            // fails to parse.
            showProgress(false);

            try {
              JSONObject res = new JSONObject(JSONResponse);

              // Every top-level value is copied into a string map with getString, so nested
              // objects become their JSON text. The code below parses them again with new
              // JSONObject, and the same pattern repeats at each nesting level.
              Iterator<?> response = res.keys();
              Map<String, String> data = new HashMap<String, String>();
              while (response.hasNext()) {
                String key = (String) response.next();
                data.put(key, res.getString(key));
              }

              // A response without "status" is handled as a failure.
              if ("OK".equals(data.get("status"))) {
                JSONObject transaction_res = new JSONObject(data.get("transaction"));
                Iterator<?> transaction_response = transaction_res.keys();
                Map<String, String> transaction_data = new HashMap<String, String>();
                while (transaction_response.hasNext()) {
                  String key = (String) transaction_response.next();
                  transaction_data.put(key, transaction_res.getString(key));
                }

                Transaction _transaction = new Transaction();
                _transaction.setId(transaction_data.get("id"));
                _transaction.setType(transaction_data.get("type"));
                _transaction.setSource(transaction_data.get("source"));
                _transaction.setCreated(transaction_data.get("created"));

                // Any source other than "ticket" shows the not-found message and closes the
                // dialog.
                if (_transaction.getSource().equals("ticket")) {
                  JSONObject ticket_res = new JSONObject(transaction_data.get("ticket"));
                  Iterator<?> ticket_response = ticket_res.keys();
                  Map<String, String> ticket_data = new HashMap<String, String>();
                  while (ticket_response.hasNext()) {
                    String key = (String) ticket_response.next();
                    ticket_data.put(key, ticket_res.getString(key));
                  }

                  Ticket _ticket = new Ticket();
                  _ticket.setId(ticket_data.get("id"));
                  // cantidad must be an integer string and total a decimal string, for example "3"
                  // gives 3 and "25.50" gives 25.5.
                  _ticket.setCantidad(Integer.parseInt(ticket_data.get("cantidad")));
                  _ticket.setTotal(Double.parseDouble(ticket_data.get("total")));

                  // The ticket's "user" value is itself an object holding the profile fields and a
                  // nested "client".
                  JSONObject ticket_user_res = new JSONObject(ticket_data.get("user"));
                  Iterator<?> ticket_user_response = ticket_user_res.keys();
                  Map<String, String> ticket_user_data = new HashMap<String, String>();
                  while (ticket_user_response.hasNext()) {
                    String key = (String) ticket_user_response.next();
                    ticket_user_data.put(key, ticket_user_res.getString(key));
                  }

                  User _user = new User();
                  _user.setId(ticket_user_data.get("id"));
                  _user.setFirstName(ticket_user_data.get("first_name"));
                  _user.setLastName(ticket_user_data.get("last_name"));
                  _user.setEmail(ticket_user_data.get("email"));

                  Profile _profile = new Profile();
                  _profile.setAvatar(ticket_user_data.get("avatar"));
                  _profile.setPhone(ticket_user_data.get("phone"));
                  _profile.setAddress(ticket_user_data.get("address"));

                  City _city = new City();
                  // The city arrives as a plain name, so only a City with that name is built.
                  _city.setName(ticket_user_data.get("city"));

                  _profile.setCity(_city);

                  _user.setProfile(_profile);

                  // The billing client is nested inside the user and supplies the identification
                  // block of the dialog.
                  JSONObject ticket_user_client_res = new JSONObject(ticket_user_data.get("client"));
                  Iterator<?> ticket_user_client_response = ticket_user_client_res.keys();
                  Map<String, String> ticket_user_client_data = new HashMap<String, String>();
                  while (ticket_user_client_response.hasNext()) {
                    String key = (String) ticket_user_client_response.next();
                    ticket_user_client_data.put(key, ticket_user_client_res.getString(key));
                  }

                  Cliente _client = new Cliente();

                  City cli_city = new City();
                  cli_city.setName(ticket_user_client_data.get("city"));
                  _client.setCity(cli_city);
                  _client.setRazonSocial(ticket_user_client_data.get("razon_social"));
                  // This id later chooses the labels for the name and identification rows in
                  // fillData.
                  _client.setTipoidentificacionId(
                      ticket_user_client_data.get("tipoidentificacion_id"));
                  _client.setIdentification(ticket_user_client_data.get("identification"));
                  _client.setAddress(ticket_user_client_data.get("address"));
                  _client.setPhone(ticket_user_client_data.get("phone"));
                  _client.setEmail(ticket_user_client_data.get("email"));

                  _user.setClient(_client);

                  _ticket.setUser(_user);

                  // The event object is nested inside the ticket, next to the user.
                  JSONObject ticket_event_res = new JSONObject(ticket_data.get("event"));
                  Iterator<?> ticket_event_response = ticket_event_res.keys();
                  Map<String, String> ticket_event_data = new HashMap<String, String>();
                  while (ticket_event_response.hasNext()) {
                    String key = (String) ticket_event_response.next();
                    ticket_event_data.put(key, ticket_event_res.getString(key));
                  }

                  BizEvent _biz_event = new BizEvent();
                  _biz_event.setId(ticket_event_data.get("id"));
                  _biz_event.setTitle(ticket_event_data.get("title"));
                  _biz_event.setPhoto(ticket_event_data.get("photo"));
                  _biz_event.setFecha(ticket_event_data.get("fecha"));
                  // This price decides whether fillData shows an amount or the "free" text.
                  _biz_event.setPrecioEntrada(Double.parseDouble(ticket_event_data.get("precio_entrada")));

                  _ticket.setEvent(_biz_event);

                  _transaction.setTicket(_ticket);
                  // Reached only when every nested level parsed without a JSONException.
                  fillData(_transaction);

                } else {
                  Toast.makeText(getActivity(), getResources().getString(R.string.ticket_no_found),
                      Toast.LENGTH_SHORT).show();
                  dismiss();
                }

              } else {
                // A status other than "OK" shows the server's "error" text, and the dialog stays
                // open.
                Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
              }

            } catch (JSONException e) {
              // Malformed JSON at any level falls back to the generic connection-error message,
              // and the dialog stays open.
              e.printStackTrace();
              Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                  Toast.LENGTH_SHORT).show();
            }
          }
        }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        // Network or HTTP failures end the spinner and show the same connection-error message.
        showProgress(false);
        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
            Toast.LENGTH_SHORT).show();
      }
    }) {
      // The token is sent as a form-encoded body parameter of the POST.
      @Override protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", usuario.getAuthToken());
        // Only the key names are logged, not the token value.
        Log.e("PARAMS", params.keySet().toString());
        return params;
      }
    };

    // No retries means a POST is never sent twice; Volley's default timeout still applies.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
    // This tag is what onDestroyView passes to cancelAll.
    stringRequest.setTag(this);
    queue.add(stringRequest);
  }

  /**
   * Reads _wrapper's width when it runs; that width is 0 until the view has been laid out, and the
   * 500 ms delay from fillData leaves time for layout. Picasso resizes and centre-crops the photo
   * to that width and the wrapper's height.
   */
  private final Runnable runnable = new Runnable() {
    public void run() {
      try {
        int parentWith = _wrapper.getWidth();
        int parentHeight = _imageWrapper.getLayoutParams().height;
        if (!image.equals("")) {
          // For example, a photo named "a.jpg" loads from s3 followed by "/photos/a.jpg", with a
          // progress icon while loading and the placeholder on error.
          Picasso.get().load(s3 + "/photos/" + image).placeholder(
              R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).resize(parentWith,
              parentHeight).centerCrop().into(_image);
          // A click opens a full-screen viewer holding this one image, starting at position 0.
          _image.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              final String[] images = {
                  s3 + "/photos/" + image
              };
              new ImageViewer.Builder<>(getActivity(), images).setStartPosition(0).show();
            }
          });
        } else {
          // No photo name, so the placeholder drawable is fitted to the same box.
          Picasso.get().load(R.drawable.placeholder).resize(parentWith, parentHeight).centerCrop().into(
              _image);
        }
      } catch (Exception e) {

      }
    }
  };

  /**
   * Copies the parsed transaction into the views; it is called from the Volley response listener
   * after showProgress(false).
   */
  private void fillData(Transaction _transaction) {
    // The avatar is loaded only for a non-null, non-empty name; otherwise the image set in the
    // layout stays.
    if (_transaction.getTicket().getUser().getProfile().getAvatar() != null && !_transaction.getTicket().getUser().getProfile().getAvatar().equals("")) {
      Picasso.get().load(s3 + "/avatars/" + _transaction.getTicket().getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).into(_avatar);
    }
    _avatar.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The ticket is passed through the application object before the attendee dialog is shown
        // with the tag "view_attendee".
        unomas.currentTicket = _transaction.getTicket();
        ViewAttendeeFragment viewAttendeeFragment = new ViewAttendeeFragment();
        viewAttendeeFragment.show(fm, "view_attendee");
      }
    });

    _name.setText(_transaction.getTicket().getUser().getFullname());
    _created.setText(_transaction.getCreated());
    _header_text.setText(_transaction.getTicket().getEvent().getTitle());
    // The event date is shown as relative text built by Utils.timeAgo.
    _fecha.setText(Utils.timeAgo(_transaction.getTicket().getEvent().getFecha()));
    // A positive price is formatted with grouping and two decimals; for example 1234.5 gives "$
    // 1,234.50 USD" in a locale that groups with commas. Zero or less shows the "free" text.
    if (_transaction.getTicket().getEvent().getPrecioEntrada() > 0.0) {
      _precio_entrada.setText(
          "$ " + String.format("%,.2f", _transaction.getTicket().getEvent().getPrecioEntrada()) + " USD");
    } else {
      _precio_entrada.setText(getResources().getString(R.string.free));
    }

    razon_social.setText(_transaction.getTicket().getUser().getClient().getRazonSocial().toUpperCase());
    // The ids "1", "2" and "3" pick the RUC, cédula or passport labels; any other value leaves the
    // layout's labels unchanged.
    if (_transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("1")) {
      razon_social_txt.setText(getResources().getString(R.string.prompt_razon_social));
      identification_txt.setText(getResources().getString(R.string.ruc));
    } else if (_transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("2")) {
      razon_social_txt.setText(getResources().getString(R.string.name));
      identification_txt.setText(getResources().getString(R.string.cedula));
    } else if (_transaction.getTicket().getUser().getClient().getTipoidentificacionId().equals("3")) {
      razon_social_txt.setText(getResources().getString(R.string.name));
      identification_txt.setText(getResources().getString(R.string.pasaporte));
    }
    identification.setText(_transaction.getTicket().getUser().getClient().getIdentification());
    city.setText(_transaction.getTicket().getUser().getClient().getCity().getName().toUpperCase());
    address.setText(_transaction.getTicket().getUser().getClient().getAddress());
    phone.setText(_transaction.getTicket().getUser().getClient().getPhone());
    email.setText(_transaction.getTicket().getUser().getClient().getEmail());

    cantidad.setText(String.valueOf(_transaction.getTicket().getCantidad()));
    // Same format as the entrance price; for example a total of 25.5 shows "$ 25.50 USD".
    total.setText("$ " + String.format("%,.2f", _transaction.getTicket().getTotal()) + " USD");

    image = _transaction.getTicket().getEvent().getPhoto();
    // The photo is loaded later by runnable, once the wrapper has a measured width.
    handler.postDelayed(runnable, 500);

  }
}

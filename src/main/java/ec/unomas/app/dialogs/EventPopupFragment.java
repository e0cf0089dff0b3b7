/*
 * Shows one business event in a dialog and lets the signed-in user attend it for free or buy
 * tickets from a wallet balance. onCreateView reads the event and business ids from the arguments,
 * builds the user from the session and calls loadEvent. loadEvent posts to the events endpoint and
 * parses the reply into a BizEvent with its Business, business type and employees. fillEvent then
 * fills the views, wires the action buttons, schedules the photo load and calls loadAmount, whose
 * reply sets saldo and is the only place the main button can become enabled. A click on a paid
 * event goes through showCantidadInputBox, confirmBuyTickets and buyTickets, while a free event
 * goes to saveAsistant; all four requests send the auth token held in usuario.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.ClientDataActivity;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPopupFragment extends DialogFragment {

    private ImageButton _closeBtn;
    private TextView _name;
    private TextView _activity;
    private TextView _header_text;
    private TextView _fecha;
    private TextView _description;
    private TextView _precio_entrada;
    private CircularImageView _logo;
    private ImageView _image;
    private Button _asistireBtn;
    private FragmentManager fm;
    private String host;
    private UNOMAS unomas;
    /**
     * Set by showProgress(String) and dismissed only by the two listeners in buyTickets. Each call
     * builds a new dialog and replaces this field, so only the newest dialog can be closed through
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the password dialog from confirmBuyTickets so that buyTickets can close it, which
     * happens only after an OK purchase reply.
     */
    private MaterialDialog confirmTransactionDialog;
    private String _event_id;
    private String _biz_id;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private ImageView _comments;
    private ImageView _share;
    private ImageView _whatsapp;
    private ImageView _location;
    private LinearLayout _wrapper;
    private ScrollView scrollView;
    private View mProgressView;
    SessionManager session;
    private String s3;
    /**
     * Created with the fragment instance, so it posts to the looper of the thread that built the
     * fragment. fillEvent uses it to delay runnable by 500 ms.
     */
    private Handler handler = new Handler();
    /**
     * Wallet balance in the event currency. Only a successful loadAmount reply sets it, so it
     * stays 0.00 until then, and showCantidadInputBox treats 0 or less as no funds.
     */
    private Double saldo = 0.00;
    /**
     * True when the event reply says the user already holds a ticket. Boolean.parseBoolean is true
     * only for the text "true" in any case, so a missing or null value reads as false.
     */
    private Boolean has_ticket = false;
    /**
     * Taken from the show_loc argument with a default of true; when false, fillEvent hides the
     * location button instead of wiring it.
     */
    private boolean _showLoc = true;
    /**
     * Photo file name passed from fillEvent to runnable. Empty text makes runnable load the local
     * placeholder instead of a remote photo.
     */
    private String image = "";
    private RelativeLayout _imageWrapper;
    /**
     * The signed-in user, filled once in onCreateView. Every getParams reads its auth token, and
     * showCantidadInputBox reads its billing identification from here.
     */
    private User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the normal dialog frame and title area, and the app's alert dialog
        // theme is applied on top.
        setStyle(STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_popup, container, false);
        // The fragment must be created with an arguments bundle, because it is read with no null
        // check. The string keys id and biz_id are expected, and the boolean show_loc is optional.
        _event_id = getArguments().getString("id");
        _biz_id = getArguments().getString("biz_id");
        _showLoc = getArguments().getBoolean("show_loc", true);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mProgressView = view.findViewById(R.id.loading_progress);
        _logo = (CircularImageView) view.findViewById(R.id.logo);
        _name = (TextView) view.findViewById(R.id.name);
        _activity = (TextView) view.findViewById(R.id.activity);
        _closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);
        _header_text = (TextView) view.findViewById(R.id.header_text);
        _fecha = (TextView) view.findViewById(R.id.fecha);
        _description = (TextView) view.findViewById(R.id.description);
        _precio_entrada = (TextView) view.findViewById(R.id.precio_entrada);
        _comments = (ImageView) view.findViewById(R.id.comments);
        _share = (ImageView) view.findViewById(R.id.share);
        _whatsapp = (ImageView) view.findViewById(R.id.whatsapp);
        _location = (ImageView) view.findViewById(R.id.location);
        _image = (ImageView) view.findViewById(R.id.image);
        _asistireBtn = (Button) view.findViewById(R.id.asistire_btn);
        _wrapper = (LinearLayout) view.findViewById(R.id.wrapper);
        _imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);

        // fm is kept for the business profile dialog opened from the logo. unomas is the
        // application object through whose currentBiz field that dialog receives the selected
        // business.
        fm = getFragmentManager();
        unomas = ((UNOMAS) getActivity().getApplication());
        // Endpoint paths such as events/ and wallet/balance are appended to host directly with no
        // separator. s3 is the base that company logos and event photos are appended to.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        /**
         * AN OBJECT THAT REPRESENTS THE AUTHENTICATED USER.
         */
        session = new SessionManager(getActivity().getApplicationContext());
        // Session values can be absent. Identification is later compared with "", so it is read
        // through getIdentification, which gives "" for a user without billing data.
        HashMap<String, String> user = session.getUserDetails();
        /**
         * BUILDS THE USER OBJECT AND SAVES THE AUTH TOKEN FOR AUTHENTICATION REQUESTS.
         */
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setLang(user.get("lang"));
        usuario.getProfile().setLinkedin(user.get("linkedin"));
        usuario.getClient().setIdentification(session.getIdentification());

        // The reply is delivered later on the main thread, so the close button and the share
        // callback below are in place before fillEvent runs.
        loadEvent();

        /**
         * CERRAR EL POPUP
         */
        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The share result callback only logs the post id or the error. The share button in
        // fillEvent uses a system chooser intent instead of this dialog.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e("SUCCESS POST ID", result.getPostId());

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.e("ERROR", error.getMessage());

            }
        });

        return view;
    }

    /**
     * SHOWS THE PROGRESS UI and hides the listings view.
     */
    public void showProgress(final boolean show) {
        // Any exception is swallowed and the toggle is skipped. An example is getResources
        // throwing once the fragment is no longer attached, which can happen when a reply arrives
        // after the dialog closed.
        try {
            // API 13 and above fade between the list and the spinner. Visibility is set before the
            // fade and again when it ends, so the final state matches the flag after the alpha
            // change. Older versions switch without animation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(animTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(animTime).alpha(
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

    public void loadEvent() {
        // The button stays disabled until loadAmount gets a balance, so neither attending nor
        // buying can start before the event and saldo are known.
        _asistireBtn.setEnabled(false);
        showProgress(true);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        // The event id goes in the path, while biz_id and the token travel in the POST body built
        // by getParams.
        String url = host + "events/" + _event_id;
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is reset on every reply before the detached check. If the fragment
                // has left its activity, the rest of the handling is skipped.
                showProgress(false);
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Every top-level value is turned into text with getString. Nested objects and
                    // arrays such as biz and event therefore come out as JSON text and are parsed
                    // again below, and numbers and booleans become their text, e.g. true becomes
                    // "true".
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }

                    // Any status other than OK, including a missing one, shows the server's error
                    // text as a toast and leaves the button disabled.
                    if ("OK".equals(map.get("status"))) {

                        /**
                         * PARSE BUSINESS OBJECT
                         */
                        JSONObject bizObj = new JSONObject(map.get("biz"));
                        iter = bizObj.keys();
                        Map<String, String> biz = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = bizObj.getString(key);
                            biz.put(key, value);
                        }

                        Business business = new Business();
                        business.setId(biz.get("id"));
                        business.setLogo(biz.get("logo"));
                        business.setImage(biz.get("image"));
                        business.setName(biz.get("name"));
                        business.setActivity(biz.get("activity"));
                        business.setDescription(biz.get("description"));
                        business.setRuc(biz.get("ruc"));
                        business.setAccount(biz.get("account"));
                        business.setAddress(biz.get("address"));
                        business.setEmail(biz.get("email"));
                        business.setPhone(biz.get("phone"));
                        business.setFacebook(biz.get("facebook"));
                        business.setTwitter(biz.get("twitter"));
                        business.setYoutube(biz.get("youtube"));
                        business.setGooglePlus(biz.get("google_plus"));
                        business.setInstagram(biz.get("instagram"));
                        business.setWhatsapp(biz.get("whatsapp"));
                        // Coordinates and the business type price must be numeric strings here. A
                        // missing key or bad text throws an exception that the JSONException catch
                        // does not handle. A missing or non-numeric followers count reads as 0.
                        business.setLat(Double.parseDouble(biz.get("lat")));
                        business.setLng(Double.parseDouble(biz.get("lng")));
                        // These flags arrive as text and are true only for exactly "1"; "0",
                        // "true" or any other text gives false.
                        business.setHomeDelivery(biz.get("home_delivery").equals("1"));

                        business.setTakesCc(biz.get("takes_cc").equals("1"));

                        business.setVerified(biz.get("verified").equals("1"));
                        business.setWh247(biz.get("wh247").equals("1"));
                        business.setEnableChat(biz.get("enable_chat").equals("1"));
                        business.setEnableBuy(biz.get("enable_buy").equals("1"));
                        business.setRank(Utils.toDouble(biz.get("rank")));
                        business.setFollowers((int) Utils.toDouble(biz.get("followers")));

                        /**
                         * PARSE BUSINESS TYPE
                         */
                        JSONObject businessTypeObj = new JSONObject(biz.get("business_type"));
                        iter = businessTypeObj.keys();
                        Map<String, String> businessType = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = businessTypeObj.getString(key);
                            businessType.put(key, value);
                        }

                        BusinessType type = new BusinessType();
                        type.setId(businessType.get("id"));
                        type.setCode(businessType.get("code"));
                        type.setName(businessType.get("name"));
                        type.setPrice(Double.parseDouble(businessType.get("price")));

                        business.setBusinessType(type);

                        /**
                         * PARSE EMPLOYEEES
                         */
                        ArrayList<Employee> employees = new ArrayList<Employee>();
                        // Each element is a flat object that becomes an Employee wrapping a User
                        // with id and names and a Profile holding only the avatar. An empty array
                        // gives an empty list, which later hides the comments button.
                        JSONArray arr = new JSONArray(biz.get("employees"));
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject employeeObject = arr.getJSONObject(i);
                            iter = employeeObject.keys();
                            Map<String, String> resultItem = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = employeeObject.getString(key);
                                resultItem.put(key, value);
                            }

                            Employee emp = new Employee();
                            User user = new User();
                            user.setId(resultItem.get("user_id"));
                            user.setFirstName(resultItem.get("first_name"));
                            user.setLastName(resultItem.get("last_name"));
                            Profile profile = new Profile();
                            profile.setAvatar(resultItem.get("avatar"));
                            user.setProfile(profile);
                            emp.setUser(user);
                            emp.setCargo(resultItem.get("cargo"));
                            emp.setPhoto(resultItem.get("photo"));

                            employees.add(emp);
                        }

                        business.setEmployees(employees);

                        /**
                         * PARSE EVENT OBJECT
                         */
                        JSONObject eventObj = new JSONObject(map.get("event"));
                        iter = eventObj.keys();
                        Map<String, String> event = new HashMap<String, String>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = eventObj.getString(key);
                            event.put(key, value);
                        }

                        BizEvent e = new BizEvent();
                        e.setId(event.get("id"));
                        e.setTitle(event.get("title"));
                        e.setDescription(event.get("description"));
                        e.setPhoto(event.get("photo"));
                        e.setFecha(event.get("fecha"));
                        e.setPrecioEntrada(Double.parseDouble(event.get("precio_entrada")));
                        e.setMoneda(event.get("moneda"));
                        e.setLat(Double.parseDouble(event.get("lat")));
                        e.setLng(Double.parseDouble(event.get("lng")));
                        e.setBusiness(business);
                        // Must be set before fillEvent, which reads it to choose the button label
                        // and state.
                        has_ticket = Boolean.parseBoolean(map.get("has_ticket"));
                        fillEvent(e);

                    } else {
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while it builds the request body, so the token and biz_id
                // are read at send time rather than when the request was created.
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", usuario.getAuthToken());
                map.put("biz_id", _biz_id);
                Log.e("PARAMS", "biz_id=" + _biz_id);
                return map;
            }
        };

        // Zero retries means a failed or timed-out request is reported once to the error listener
        // and is not resent by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    private void fillEvent(BizEvent e) {
        // An empty logo name leaves the layout's default image in place. The tag carries the
        // Business object to the click handler.
        if (!e.getBusiness().getLogo().equals("")) {
            Picasso.get()
                    .load(s3 + "/companies/" + e.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(_logo);
        }
        _logo.setTag(e.getBusiness());
        _logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected business reaches the profile dialog through the application's
                // currentBiz field instead of fragment arguments, and the dialog is shown with the
                // fragment manager saved in onCreateView.
                unomas.currentBiz = (Business) view.getTag();
                ViewBusinessFragment newFragment = new ViewBusinessFragment();
                newFragment.show(fm, "biz_profile");
            }
        });

        _name.setText(e.getBusiness().getName());
        _activity.setText(e.getBusiness().getActivity());
        _header_text.setText(e.getTitle());
        _fecha.setText(e.getFecha());
        _description.setText(e.getDescription());
        if (e.getPrecioEntrada() > 0) {
            // The price is rounded half-up to two decimals, then the currency is added. For
            // example, 12.5 with "USD" shows "12.50 USD". BigDecimal.valueOf(double) takes the
            // double's decimal text before rounding.
            _precio_entrada.setText(BigDecimal.valueOf(e.getPrecioEntrada()).setScale(2, RoundingMode.HALF_UP).toString() + " " + e.getMoneda());
            _asistireBtn.setText(getResources().getString(R.string.buy_tickets));
        } else {
            _precio_entrada.setText(getResources().getString(R.string.free));
        }

        // Final button states: a paid event reads buy tickets, or buy more tickets when the user
        // already holds one. A free event the user already attends is disabled and darkened, and a
        // free event not yet attended keeps the layout's text. Enabling waits for loadAmount in
        // every case.
        if (has_ticket) {
            if (e.getPrecioEntrada() > 0) {
                _asistireBtn.setText(getResources().getString(R.string.buy_more_tickets));
            } else {
                _asistireBtn.setEnabled(false);
                _asistireBtn.setBackgroundColor(this.getResources().getColor(R.color.bottonDark));
            }
        }

        _asistireBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is made by price at click time. Any positive price goes through
                // quantity, confirmation and purchase, while zero or less registers attendance for
                // free.
                if (e.getPrecioEntrada() > 0) {
                    showCantidadInputBox(e);
                } else {
                    saveAsistant(e);
                }
            }
        });

        if (_showLoc) {
            // The event travels in the view tag and is read back on click. DirectionsActivity
            // receives the titles, both ids, the full photo URL or empty text, and the coordinates
            // as doubles.
            _location.setTag(e);
            _location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BizEvent e = (BizEvent) view.getTag();
                    Intent i = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                    i.putExtra("type", "events");
                    i.putExtra("_title", getResources().getString(R.string.event_location));
                    i.putExtra("title", e.getTitle());
                    i.putExtra("description", e.getDescription());
                    i.putExtra("biz_id", e.getBusiness().getId());
                    i.putExtra("ref_id", e.getId());
                    if (!e.getPhoto().equals("")) {
                        i.putExtra("image", s3 + "/photos/" + e.getPhoto());
                    } else {
                        i.putExtra("image", "");
                    }
                    i.putExtra("lat", e.getLat());
                    i.putExtra("lng", e.getLng());
                    startActivity(i);
                }
            });
        } else {
            _location.setVisibility(View.GONE);
        }

        // Chat always targets the first employee's user, so the comments button is shown only when
        // the business lists at least one employee.
        if (e.getBusiness().getEmployees().size() > 0) {
            _comments.setTag(e);
            _comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BizEvent e = (BizEvent) view.getTag();
                    Intent i = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                    i.putExtra("type", "events");
                    i.putExtra("biz_id", e.getBusiness().getId());
                    i.putExtra("ref_id", e.getId());
                    i.putExtra("usuario_id", e.getBusiness().getEmployees().get(0).getUser().getId());
                    startActivity(i);
                }
            });
        } else {
            _comments.setVisibility(View.GONE);
        }

        _share.setTag(e);
        _share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BizEvent e = (BizEvent) view.getTag();

                // The link's host begins with the business account name in lower case, and the
                // event id is the last path segment. For example, account Foo with event 7 gives a
                // host starting with foo and a path ending in /events/7.
                String link = "https://" + e.getBusiness().getAccount().toLowerCase() + ".events-portal.example/events/" + e.getId();

                // The chooser lists every app that accepts plain text; the title goes as the
                // subject and the link as the body.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, e.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
            }
        });

        _whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();

                // WhatsApp receives the event title plus a maps URL made from the event
                // coordinates. setPackage means this only works when WhatsApp is installed;
                // otherwise a toast says no app was found.
                String geoUri = "http://maps.google.com/maps?saddr=" + e.getLat() + "," + e.getLng();

                Intent waIntent = new Intent();
                waIntent.setPackage("com.whatsapp");
                waIntent.setAction(Intent.ACTION_SEND);
                waIntent.putExtra(Intent.EXTRA_TEXT, e.getTitle() + "\n" + geoUri);
                waIntent.setType("text/plain");
                waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(waIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // image must be set before runnable is posted, because runnable reads the field when it
        // runs. getWidth returns 0 until the wrapper has been laid out, so the photo load runs 500
        // ms after the data arrives.
        image = e.getPhoto();
        handler.postDelayed(runnable, 500);
        // Started only once the views are filled; its OK reply is what finally enables the button.
        loadAmount(e);
    }

    /**
     * This overload shows a modal spinner dialog that neither the back key nor an outside touch
     * can cancel. buyTickets uses it while a purchase is in flight.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void saveAsistant(final BizEvent e) {
        // The path uses the event id from the arguments, while the body sends the parsed event's
        // id along with biz_id and the token.
        String url = host + "events/" + _event_id + "/attend";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }

                    // An OK reply marks the user as attending by locking the button with the
                    // attend label and the dark colour. Other statuses show the server's error
                    // text and leave the button as it was.
                    if ("OK".equals(map.get("status"))) {
                        _asistireBtn.setEnabled(false);
                        _asistireBtn.setText(getResources().getString(R.string.asistire));
                        _asistireBtn.setBackgroundColor(getResources().getColor(R.color.bottonDark));
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", usuario.getAuthToken());
                map.put("biz_id", _biz_id);
                map.put("event_id", e.getId());
                return map;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    /**
     * Loads the wallet balance in the event's currency. It sets saldo and enables the buy/attend
     * button only on an OK reply, except for a free event the user already has a ticket to.
     * Failures are silent apart from a toast for a non-OK status.
     */
    private void loadAmount(BizEvent e) {
        // The body asks for the user's own balance in the event currency. For example, an event
        // priced in USD sends moneda USD, and the reply's balance fills saldo.
        String url = host + "wallet/balance";

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }

                    if ("OK".equals(map.get("status"))) {
                        saldo = Double.parseDouble(map.get("balance"));
                        // Free events the user already attends stay disabled, and every other case
                        // is enabled. For example, has_ticket true with price 0 gives false ||
                        // false, so disabled; has_ticket true with price 10 gives true.
                        _asistireBtn.setEnabled(!has_ticket || e.getPrecioEntrada() > 0);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", usuario.getAuthToken());
                map.put("type", "user");
                map.put("moneda", e.getMoneda());
                return map;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    /**
     * Checks run in order: a positive balance, then billing identification, then the quantity.
     * Identification is empty text when the session has no billing data, and that case opens the
     * billing form prompt instead.
     */
    public void showCantidadInputBox(BizEvent e) {
        /**
         *  FIRST CHECK IF BALANCE IS HIGHER THAN ZERO
         */
        if (saldo > 0.00) {
            if (!usuario.getClient().getIdentification().equals("")) {
                // autoDismiss(false) keeps the dialog open after the buy button is pressed. An
                // empty or unaffordable quantity therefore leaves it up for another try, and it
                // closes only once the confirmation dialog has been opened.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.cantidad)
                        .content(R.string.input_number_of_tickets)
                        .autoDismiss(false)
                        .positiveText(R.string.buy)
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .input(R.string.cantidad, R.string.empty, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                if (input.toString().isEmpty()) {
                                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_cantidad), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The total is the quantity times the unit price. For example,
                                    // 3 tickets at 12.5 give 37.5: with saldo 30 the insufficient
                                    // funds toast shows, and with saldo 40 the confirmation opens.
                                    // The number input type lets only digits be typed.
                                    double total = Double.parseDouble(input.toString()) * e.getPrecioEntrada();
                                    if (saldo >= total) {
                                        confirmBuyTickets(e, Integer.parseInt(input.toString()), total);
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).show();
            } else {
                showNoIdentityMessageBox();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_funds), Toast.LENGTH_SHORT).show();
        }
    }

    public void confirmBuyTickets(final BizEvent e, final int cantidad, final double total) {
        // The title shows the total rounded half-up to two decimals with the currency, e.g. a
        // total of 25.0 in USD reads 25.00 USD after the confirm label. With autoDismiss false the
        // dialog stays open until an OK purchase, so a wrong password can be typed again.
        confirmTransactionDialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).toString() + " " + e.getMoneda())
                .content(R.string.input_password)
                .autoDismiss(false)
                .positiveText(R.string.confirm)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(R.string.prompt_password, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Emptiness is checked on the raw input, then the password is sent
                        // trimmed.
                        if (!input.toString().isEmpty()) {
                            buyTickets(e, cantidad, total, input.toString().trim());
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    private void buyTickets(final BizEvent e, final int cantidad, final double total, final String contrasenia) {
        // The blocking spinner opens first, and both listeners close it. The body carries the
        // token, the business and event ids, the quantity, the total as String.valueOf text (25.0
        // for 25) and the password.
        showProgress(getResources().getString(R.string.buying));
        String url = host + "buy/tickets";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is closed before the detached check. The password dialog is closed
                // only on OK, so for any other status it stays up beside the server's error toast.
                progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jObj.getString(key);
                        map.put(key, value);
                    }

                    if ("OK".equals(map.get("status"))) {
                        confirmTransactionDialog.dismiss();
                        if (getActivity() == null) return;
                        _asistireBtn.setEnabled(false);
                        _asistireBtn.setText(getResources().getString(R.string.bought));
                        _asistireBtn.setBackgroundColor(getResources().getColor(R.color.bottonDark));
                    } else {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", usuario.getAuthToken());
                map.put("biz_id", _biz_id);
                map.put("event_id", e.getId());
                map.put("cantidad", String.valueOf(cantidad));
                map.put("total", String.valueOf(total));
                map.put("password", contrasenia);
                return map;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(request);
    }

    private void showNoIdentityMessageBox(){
        // The positive button opens ClientDataActivity with btn set to save so billing data can be
        // entered, and cancel just closes the dialog. usuario's identification is read only in
        // onCreateView, so data entered there is seen only after this fragment's view is created
        // again.
        new MaterialDialog.Builder(getContext()).title(getResources().getString(R.string.datos_para_facturacion)).content(getResources().getString(R.string.no_identity)).positiveText(R.string.fill_form).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Intent i = new Intent(getActivity().getApplicationContext(), ClientDataActivity.class);
                i.putExtra("btn", "save");
                startActivity(i);
            }
        }).negativeText(R.string.cancel).show();
    }

    /**
     * Loads the event photo at the wrapper's current width and the height set in the image
     * wrapper's layout params, center-cropped. When a photo exists, tapping it opens a full-screen
     * viewer with that single URL at position 0. Any exception, for example from a view whose
     * dialog has already closed, is ignored.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                int photoWidth = _wrapper.getWidth();
                int photoHeight = _imageWrapper.getLayoutParams().height;
                if (!image.equals("")) {
                    Picasso.get()
                            .load(s3 + "/photos/" + image)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .resize(photoWidth, photoHeight)
                            .centerCrop()
                            .into(_image);
                    _image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String[] images = { s3 + "/photos/" + image };
                            new ImageViewer.Builder<>(getActivity(), images)
                                    .setStartPosition(0)
                                    .show();
                        }
                    });
                } else {
                    Picasso.get()
                            .load(R.drawable.placeholder)
                            .resize(photoWidth, photoHeight)
                            .centerCrop()
                            .into(_image);
                }
            } catch (Exception e) {
            }
        }
    };
}

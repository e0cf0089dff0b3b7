/*
 * Shows a popup for one business "base": it loads the base and its business from the API, fills
 * the header, logo, image and action buttons, and lets the user send a request that carries their
 * location. onCreateView reads the session user and the fragment arguments, starts location
 * updates and calls loadBase, which parses the response into model objects and hands them to
 * fillBase. The LocationListener instances write into the shared lastLocation field. The request
 * button posts prepareRequest, which polls that field and calls sendRequest once it holds a fix.
 * sendRequest relies on the progressDialog that the button handler opened.
 */
package ec.unomas.app.dialogs;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Base;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Horario;
import ec.unomas.app.models.HorarioDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.models.WorkingHour;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that owns its views, its location listeners and a Handler used to delay image
 * loading and location polling. Its arguments must hold "id" and "biz_id"; "show_loc" is optional.
 */
public class BasePopupFragment extends DialogFragment {

    /**
     * Content area that showProgress(boolean) hides while loadBase is waiting and shows again when
     * the response or error arrives.
     */
    private ScrollView scrollView;
    /**
     * Loading indicator shown in place of scrollView by showProgress(boolean).
     */
    private View mProgressView;
    private LinearLayout _wrapper;
    private RelativeLayout _imageWrapper;
    /**
     * Holds the most recent dialog created by showProgress(String). Each call replaces the
     * reference, so only the latest dialog can be dismissed through this field. sendRequest
     * dismisses it twice: once on entry and once in its callbacks.
     */
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    SessionManager session;
    private UNOMAS unomas;

    /**
     * Replaced by each LocationListener constructor while mLocationListeners is initialised, so it
     * is non-null once the fragment exists. The network listener is built last, so this ends up as
     * a Location named for that provider, with both coordinates 0 until a fix is copied in.
     */
    private Location lastLocation = null;
    /**
     * Created once, lazily, by initializeLocationManager. onResume uses a null check on it to
     * decide whether updates still need starting.
     */
    private LocationManager mLocationManager = null;
    private String host;
    private String s3;

    /**
     * Request code passed to ActivityCompat.requestPermissions when coarse location has not been
     * granted yet.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Minimum time between updates, in milliseconds. A distance of 0 means an update is not held
     * back by how far the device has moved.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;

    /**
     * Base id from the "id" argument. It is used only in URL paths: bases/{id} and
     * bases/{id}/request.
     */
    private String _base_id;
    /**
     * Business id from the "biz_id" argument. It is sent as a form field with the base load and
     * the request.
     */
    private String _biz_id;
    private Handler handler = new Handler();
    /**
     * Read from the "show_loc" argument, true when absent. When false, fillBase hides the location
     * button instead of wiring it.
     */
    private boolean _showLoc = true;
    private Button _requestBtn;
    /**
     * Business image file name, set by fillBase before the image runnable is posted. An empty
     * string makes the runnable load the local placeholder instead of a remote image.
     */
    private String image = "";

    private CircularImageView _logo;
    private TextView _name;
    private TextView _activity;
    private ImageButton _closeBtn;
    private TextView _header_text;
    private ImageView _comments;
    private ImageView _working_hours;
    private ImageView _location;
    private ImageView _image;

    /**
     * Filled from SessionManager in onCreateView. Its auth token goes with every request, and its
     * profile lat and lng are the fallback coordinates in sendRequest.
     */
    private User usuario = new User();

    /**
     * Posted 500 ms after fillBase so that the wrapper width and the image wrapper's layout height
     * are settled. Picasso then resizes and centre-crops to exactly that box. Any exception, for
     * example when the view is already gone, is swallowed and the image view is left unchanged.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                int width = _wrapper.getWidth();
                int height = _imageWrapper.getLayoutParams().height;
                if (!image.equals("")) {
                    // The remote image lives under s3 + "/images/". A timelapse icon shows while
                    // it loads and the placeholder drawable shows if it fails.
                    Picasso.get().load(s3+"/images/" + image)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .resize(width, height).centerCrop()
                            .into(_image);
                } else {
                    Picasso.get().load(R.drawable.placeholder)
                            .resize(width, height).centerCrop()
                            .into(_image);
                }
            } catch(Exception e) {
                ;
            }

        }
    };

    // Waits until a real location is available before sending the request
    private Runnable prepareRequest = new Runnable() {
        @Override
        public void run() {
            // A Location that has never received a fix keeps latitude and longitude at 0, so equal
            // values count as "no fix yet". The runnable reposts itself every 500 ms with no
            // limit. Only cancelling the progress dialog or onDestroy removes it.
            if (lastLocation.getLatitude() != lastLocation.getLongitude()) {
                sendRequest();
            } else {
                handler.postDelayed(prepareRequest, 500);
            }
        }
    };

    public BasePopupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Applies the app's alert dialog theme before the dialog window is created, which is why
        // it is set here and not in onCreateView.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where permission was missing in onCreateView and granted later. If
        // updates were already started there, mLocationManager is non-null and nothing happens.
        // After the first fix stops the listeners, the manager stays non-null, so resuming does
        // not start them again.
        if (mLocationManager == null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the polling runnable first keeps sendRequest from running against a destroyed
        // fragment. Stopping updates then detaches both listeners from the system location
        // service.
        handler.removeCallbacks(prepareRequest);
        stopLocationUpdates();
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_popup, container, false);
        // The application object is cast to UNOMAS. Its responseParam decides the automatic
        // request below, and its currentBiz is set before the business profile opens.
        unomas = (UNOMAS) getActivity().getApplication();
        //Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // id
        usuario.setId(user.get("_id"));
        // auth_token
        usuario.setAuthToken(user.get("auth_token"));
        // lang
        usuario.getProfile().setLang(user.get("lang"));
        // linkedin
        usuario.getProfile().setLinkedin(user.get("linkedin"));
        // lat
        usuario.getProfile().setLat(Float.parseFloat(user.get("lat")));
        // lng
        usuario.getProfile().setLng(Float.parseFloat(user.get("lng")));

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        fm = getFragmentManager();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        _base_id = getArguments().getString("id");
        _biz_id = getArguments().getString("biz_id");
        _showLoc = getArguments().getBoolean("show_loc", true);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        mProgressView = rootView.findViewById(R.id.loading_progress);
        _logo = (CircularImageView) rootView.findViewById(R.id.logo);
        _name = (TextView) rootView.findViewById(R.id.name);
        _activity = (TextView) rootView.findViewById(R.id.activity);
        _closeBtn = (ImageButton) rootView.findViewById(R.id.closeBtn);
        _header_text = (TextView) rootView.findViewById(R.id.header_text);
        _comments = (ImageView) rootView.findViewById(R.id.comments);
        _working_hours = (ImageView) rootView.findViewById(R.id.working_hours);
        _location = (ImageView) rootView.findViewById(R.id.location);
        _image = (ImageView) rootView.findViewById(R.id.image);
        _wrapper = (LinearLayout) rootView.findViewById(R.id.wrapper);
        _imageWrapper = (RelativeLayout) rootView.findViewById(R.id.imageWrapper);

        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        _requestBtn = (Button) rootView.findViewById(R.id.request_btn);
        // A tap opens the "getting your location" dialog and starts polling for a fix. The request
        // itself is sent from prepareRequest, not from here.
        _requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the progress dialog, which back can cancel to stop waiting; sendRequest
                // dismisses it before opening its own "sending" dialog.
                showProgress(getResources().getString(R.string.getting_your_location));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops only the polling. Location updates keep running until a
                        // fix arrives or onDestroy runs.
                        handler.removeCallbacks(prepareRequest);
                    }
                });
                //Aqui pide la ubicacion
                handler.postDelayed(prepareRequest, 500);
            }
        });

        // performClick runs the click handler synchronously. The location dialog therefore opens
        // and prepareRequest is queued before the permission check and loadBase below; the first
        // poll happens 500 ms later. init() is called on responseParam only after that click.
        if (unomas.responseParam.getType().equals("taxi")) {
            _requestBtn.performClick();
            unomas.responseParam.init();
        }

        //Permisos de Ubicacion
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When permission is not yet granted, updates are not started here. onResume starts
            // them once the permission has been granted.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            // With permission already granted, the manager is created and both providers are
            // registered immediately, before the base data is fetched.
            initializeLocationManager();
            startLocationUpdates();
        }
        // The base is loaded whether or not location permission exists; only the request path
        // needs a fix.
        loadBase();
        return rootView;
    }

    /**
     * Progress que carga la app en primer plano
     */
    public void showProgress(final boolean show) {
        // Swaps the content and the loading indicator with short fades. Visibility is set right
        // away and again in onAnimationEnd, so the final state holds even if an animation is
        // interrupted. Any exception, such as getResources failing once the fragment is detached,
        // is ignored.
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
            ;
        }
    }


    /**
     * Shows the loading view and POSTs the token and biz_id to host + "bases/" + _base_id through
     * the shared HelperUtil queue. The response is parsed into a Base that wraps its Business,
     * BusinessType and Employees, then passed to fillBase.
     */
    public void loadBase() {
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        String url = host+"bases/"+ _base_id;
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        showProgress(false);
                        // The progress views belong to this fragment and are hidden first. The
                        // early return then avoids calling getResources or showing a Toast when no
                        // activity is attached.
                        if (getActivity() == null) return;
                        try {
                            // Every top-level value is stored with getString, so the nested "biz"
                            // and "base" objects come back as JSON text and are parsed again
                            // below. The same flattening repeats for the business type, each
                            // employee and the base. A key missing from the response yields null
                            // from the map.
                            JSONObject jObj = new JSONObject(response);
                            @SuppressWarnings("unchecked")
                            Iterator<String> keys = jObj.keys();
                            Map<String,String> responseDic = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = keys.next();
                                responseDic.put(key, jObj.getString(key));
                            }

                            String status = responseDic.get("status");
                            // "OK".equals tolerates a missing status. Anything other than "OK"
                            // toasts the server's "error" value.
                            if ("OK".equals(status)) {
                                //Parsear Data del biz
                                JSONObject mBiz = new JSONObject(responseDic.get("biz"));
                                @SuppressWarnings("unchecked")
                                Iterator<String> bizKeys = mBiz.keys();
                                Map<String,String> responseBizDic = new HashMap<>();
                                while( bizKeys.hasNext() ){
                                    String key = bizKeys.next();
                                    responseBizDic.put(key, mBiz.getString(key));
                                }

                                Business biz = new Business();
                                biz.setId(responseBizDic.get("id"));
                                biz.setLogo(responseBizDic.get("logo"));
                                biz.setImage(responseBizDic.get("image"));
                                biz.setName(responseBizDic.get("name"));
                                biz.setActivity(responseBizDic.get("activity"));
                                biz.setDescription(responseBizDic.get("description"));
                                biz.setRuc(responseBizDic.get("ruc"));
                                biz.setAccount(responseBizDic.get("account"));
                                biz.setAddress(responseBizDic.get("address"));
                                biz.setEmail(responseBizDic.get("email"));
                                biz.setPhone(responseBizDic.get("phone"));
                                biz.setFacebook(responseBizDic.get("facebook"));
                                biz.setTwitter(responseBizDic.get("twitter"));
                                biz.setYoutube(responseBizDic.get("youtube"));
                                biz.setGooglePlus(responseBizDic.get("google_plus"));
                                biz.setInstagram(responseBizDic.get("instagram"));
                                biz.setWhatsapp(responseBizDic.get("whatsapp"));
                                biz.setLat(Double.parseDouble(responseBizDic.get("lat")));
                                biz.setLng(Double.parseDouble(responseBizDic.get("lng")));
                                // Flags arrive as strings: only "1" becomes true. Any other value,
                                // including "0" or "true", becomes false. For example,
                                // home_delivery "1" gives true and takes_cc "0" gives false.
                                biz.setHomeDelivery(responseBizDic.get("home_delivery").equals("1") ? true:false);
                                biz.setTakesCc(responseBizDic.get("takes_cc").equals("1") ? true:false);
                                biz.setVerified(responseBizDic.get("verified").equals("1") ? true:false);
                                biz.setWh247(responseBizDic.get("wh247").equals("1") ? true:false);
                                biz.setEnableChat(responseBizDic.get("enable_chat").equals("1") ? true:false);
                                biz.setEnableBuy(responseBizDic.get("enable_buy").equals("1") ? true:false);
                                biz.setRank(Utils.toDouble(responseBizDic.get("rank")));
                                biz.setFollowers((int) Utils.toDouble(responseBizDic.get("followers")));

                                //Parsear BusinessType
                                JSONObject mBt = new JSONObject(responseBizDic.get("business_type"));
                                @SuppressWarnings("unchecked")
                                Iterator<String> BtKeys = mBt.keys();
                                Map<String,String> responseBtDic = new HashMap<>();
                                while( BtKeys.hasNext() ){
                                    String key = BtKeys.next();
                                    responseBtDic.put(key, mBt.getString(key));
                                }

                                BusinessType bt = new BusinessType();
                                bt.setId(responseBtDic.get("id"));
                                bt.setCode(responseBtDic.get("code"));
                                bt.setName(responseBtDic.get("name"));
                                bt.setPrice(Double.parseDouble(responseBtDic.get("price")));

                                biz.setBusinessType(bt);

                                //Parsear Employees
                                ArrayList<Employee> employees = new ArrayList<>();
                                // Employees arrive as JSON array text. Each entry becomes an
                                // Employee wrapping a User that carries only id, first and last
                                // name and avatar. Array order is kept, and fillBase uses the
                                // first entry as the chat target.
                                JSONArray jsonEmployees = new JSONArray(responseBizDic.get("employees"));

                                for (int i =0; i < jsonEmployees.length(); i++) {
                                    JSONObject mEmployee = jsonEmployees.getJSONObject(i);
                                    @SuppressWarnings("unchecked")
                                    Iterator<String> employeeKeys = mEmployee.keys();
                                    Map<String,String> responseEmployeeDic = new HashMap<>();
                                    while( employeeKeys.hasNext() ){
                                        String key = employeeKeys.next();
                                        responseEmployeeDic.put(key, mEmployee.getString(key));
                                    }

                                    Employee employee = new Employee();
                                    User user = new User();
                                    user.setId(responseEmployeeDic.get("user_id"));
                                    user.setFirstName(responseEmployeeDic.get("first_name"));
                                    user.setLastName(responseEmployeeDic.get("last_name"));
                                    Profile profile = new Profile();
                                    profile.setAvatar(responseEmployeeDic.get("avatar"));
                                    user.setProfile(profile);

                                    employee.setUser(user);
                                    employee.setCargo(responseEmployeeDic.get("cargo"));
                                    employee.setPhoto(responseEmployeeDic.get("photo"));
                                    employees.add(employee);
                                }

                                biz.setEmployees(employees);

                                //Parsear Base
                                JSONObject mBase = new JSONObject(responseDic.get("base"));
                                @SuppressWarnings("unchecked")
                                Iterator<String> bsKeys = mBase.keys();
                                Map<String,String> responseBsDic = new HashMap<>();
                                while( bsKeys.hasNext() ){
                                    String key = bsKeys.next();
                                    responseBsDic.put(key, mBase.getString(key));
                                }

                                // The base keeps its own coordinates, separate from the
                                // business's. The location button sends these base coordinates to
                                // the directions screen.
                                Base base = new Base();
                                base.setId(responseBsDic.get("id"));
                                base.setName(responseBsDic.get("name"));
                                base.setLat(Double.parseDouble(responseBsDic.get("lat")));
                                base.setLng(Double.parseDouble(responseBsDic.get("lng")));
                                base.setBusiness(biz);

                                // Runs on Volley's response callback after the detached check, so
                                // fillBase can touch views and getResources.
                                fillBase(base);

                            } else {
                                //Show Error
                                Toast.makeText(getActivity(), responseDic.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body shows the same connection error toast as a network
                            // failure.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the form body, so the token is read at
                // send time, not when the request is created.
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", _biz_id);
                return params;
            }

        };
        // Sin reintentos
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

        // Default timeout, zero retries and a zero backoff multiplier, so a failure goes straight
        // to the error listener without a second attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        queue.add(postRequest);
    }


    /**
     * Binds the loaded base to the views and wires the logo, location, chat and working-hours
     * buttons. Each listener captures this base, so later taps use this response's data. It ends
     * by scheduling the image load.
     */
    public void fillBase(final Base base) {
        // An empty logo name skips the load and leaves the layout's default image. getLogo() is
        // compared with equals, so a null logo is not allowed here.
        if (!base.getBusiness().getLogo().equals("")) {
            Picasso.get().load(s3+"/companies/"+ base.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(_logo);
        }

        // The business is stored as the logo's tag and read back on click. It is published through
        // unomas.currentBiz before ViewBusinessFragment is shown, because that fragment gets no
        // arguments here.
        _logo.setTag(base.getBusiness());
        _logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Business business = (Business) view.getTag();
                unomas.currentBiz = business;
                ViewBusinessFragment dialog = new ViewBusinessFragment();
                dialog.show(fm, "biz_profile");
            }
        });

        _name.setText(base.getBusiness().getName());
        _activity.setText(base.getBusiness().getActivity());
        _header_text.setText(base.getName());

        if (_showLoc) {
            _location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The directions screen receives type "bases", the business name as title, the
                    // base name as description, the logo URL or an empty string, and the base's
                    // own lat and lng as doubles.
                    Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
                    intent.putExtra("type", "bases");
                    intent.putExtra("_title", getResources().getString(R.string.job_location));
                    intent.putExtra("title", base.getBusiness().getName());
                    intent.putExtra("description", base.getName());
                    if (!base.getBusiness().getLogo().equals("")) {
                        intent.putExtra("image", s3+"/companies/"+ base.getBusiness().getLogo());
                    } else {
                        intent.putExtra("image", "");
                    }
                    intent.putExtra("lat", base.getLat());
                    intent.putExtra("lng", base.getLng());
                    startActivity(intent);
                }
            });
        } else {
            _location.setVisibility(View.GONE);
        }

        // The chat button appears only when the business lists at least one employee. The chat is
        // opened with the first employee's user id as the other party.
        if (base.getBusiness().getEmployees().size() > 0) {
            _comments.setTag(base);
            _comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                    intent.putExtra("type", "bases");
                    intent.putExtra("biz_id", base.getBusiness().getId());
                    intent.putExtra("ref_id", base.getId());
                    intent.putExtra("usuario_id", base.getBusiness().getEmployees().get(0).getUser().getId());
                    startActivity(intent);
                }
            });
        } else {
            _comments.setVisibility(View.GONE);
        }

        // Working hours are fetched only when this button is tapped, using the business stored as
        // the tag, not when the popup loads.
        _working_hours.setTag(base.getBusiness());
        _working_hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Business business = (Business) view.getTag();
                showWorkingHoursDialog(business);
            }
        });

        // The image name is set before the runnable is posted so the delayed load reads the value
        // for this base.
        image = base.getBusiness().getImage();
        //Esperar a que cargue el alto del imagewrapper
        handler.postDelayed(runnable, 500);

    }

    /**
     * Builds a new indeterminate ProgressDialog with a transparent window, not cancellable by back
     * or outside touch, and stores it in progressDialog. Callers such as the request button may
     * relax cancellation after this returns.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds a MaterialDialog with the working-hours layout and shows it right away. A 24/7
     * business shows only the fixed text. Otherwise the list and a spinner are shown while
     * business/working_hours is fetched, and the list gets its adapter when the response arrives.
     */
    public void showWorkingHoursDialog(Business biz) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.working_hours))
                .customView(R.layout.content_working_hours, true)
                .autoDismiss(true)
                .negativeText(R.string.action_close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        // The views are looked up on the built dialog before show(), so the request callbacks can
        // update them after it appears.
        final ListView list_hours = (ListView) dialog.findViewById(R.id.list_hours);
        final TextView text247 = (TextView) dialog.findViewById(R.id.atencion247);
        final ProgressBar loading_progress = (ProgressBar) dialog.findViewById(R.id.loading_progress);
        if (biz.isWh247()) {
            text247.setVisibility(View.VISIBLE);
            list_hours.setVisibility(View.GONE);
            loading_progress.setVisibility(View.GONE);
        } else {
            text247.setVisibility(View.GONE);
            list_hours.setVisibility(View.VISIBLE);
            loading_progress.setVisibility(View.VISIBLE);
            //Buscar los workingh hours de business y mostrarlos
            RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
            String url = host+"business/working_hours";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // response
                            loading_progress.setVisibility(View.GONE);
                            if (getActivity() == null) return;
                            try {
                                JSONObject jObj = new JSONObject(response);
                                @SuppressWarnings("unchecked")
                                Iterator<String> keys = jObj.keys();
                                Map<String,String> responseDic = new HashMap<>();
                                while( keys.hasNext() ){
                                    String key = keys.next();
                                    responseDic.put(key, jObj.getString(key));
                                }

                                String status = responseDic.get("status");

                                if ("OK".equals(status)) {
                                    WorkingHour workingHour = new WorkingHour();
                                    //Parsear Data del workingHour
                                    JSONObject mWh = new JSONObject(responseDic.get("working_hours"));
                                    @SuppressWarnings("unchecked")
                                    Iterator<String> whKeys = mWh.keys();
                                    Map<String,String> responseWhDic = new HashMap<>();
                                    while( whKeys.hasNext() ){
                                        String key = whKeys.next();
                                        responseWhDic.put(key, mWh.getString(key));
                                    }

                                    workingHour.setId(responseWhDic.get("_id"));
                                    workingHour.setBizId(responseWhDic.get("biz_id"));
                                    List<Horario> horarios = new ArrayList<>();
                                    JSONArray horario = new JSONArray(responseWhDic.get("horario"));

                                    for (int i =0; i < horario.length(); i++) {
                                        JSONObject mHorario = horario.getJSONObject(i);
                                        @SuppressWarnings("unchecked")
                                        Iterator<String> horarioKeys = mHorario.keys();
                                        Map<String,String> responseHorarioDic = new HashMap<>();
                                        while( horarioKeys.hasNext() ){
                                            String key = horarioKeys.next();
                                            responseHorarioDic.put(key, mHorario.getString(key));
                                        }

                                        Horario horario_detalle = new Horario();
                                        // The index records the entry's position in the server
                                        // array. The adapter itself reads only start, end and
                                        // horas.
                                        horario_detalle.setIndex(i);
                                        // start and end are parsed as integers because the adapter
                                        // uses them as indexes into the days string array.
                                        horario_detalle.setStart(Integer.parseInt(responseHorarioDic.get("start")));
                                        horario_detalle.setEnd(Integer.parseInt(responseHorarioDic.get("end")));
                                        //Parsear HorasDetalle
                                        List<HorarioDetalle> horasDetalles = new ArrayList<>();
                                        JSONArray horas = new JSONArray(responseHorarioDic.get("horas"));

                                        for (int j =0; j < horas.length(); j++) {
                                            JSONObject mHoras = horas.getJSONObject(j);
                                            @SuppressWarnings("unchecked")
                                            Iterator<String> horasKeys = mHoras.keys();
                                            Map<String,String> responseHorasDic = new HashMap<>();
                                            while( horasKeys.hasNext() ){
                                                String key = horasKeys.next();
                                                responseHorasDic.put(key, mHoras.getString(key));
                                            }

                                            HorarioDetalle horarioDetalle = new HorarioDetalle();
                                            horarioDetalle.setStart(responseHorasDic.get("start"));
                                            horarioDetalle.setEnd(responseHorasDic.get("end"));

                                            horasDetalles.add(horarioDetalle);
                                        }

                                        horario_detalle.setHoras(horasDetalles);

                                        horarios.add(horario_detalle);
                                    }

                                    workingHour.setHorario(horarios);

                                    try {
                                        // Creating the adapter calls getResources through the
                                        // fragment. Any exception here is swallowed and leaves the
                                        // list empty.
                                        CustomListAdapter adapter = new CustomListAdapter(getActivity().getApplicationContext(), workingHour.getHorario());
                                        list_hours.setAdapter(adapter);
                                    } catch (Exception e) {
                                        ;
                                    }

                                } else {
                                    //Show Error
                                    Toast.makeText(getActivity().getApplicationContext(), responseDic.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }


                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading_progress.setVisibility(View.GONE);
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // The business passed to this method supplies the id. It is read when Volley
                    // builds the body.
                    params.put("biz_id", biz.getId());
                    return params;
                }

            };
            // Sin reintentos
            int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

            // Same retry policy as the other requests: one attempt only, with the default timeout
            // value.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(postRequest);
        }

        dialog.show();
    }


    /**
     * Sends the request for this base with the user's coordinates. It is reached only from
     * prepareRequest, once a fix is present, and relies on progressDialog already holding the
     * location dialog opened by the request button.
     */
    public void sendRequest() {



        // Closes the "getting your location" dialog. The "sending" dialog that replaces it cannot
        // be cancelled and stays until a response or error arrives.
        progressDialog.dismiss();
        showProgress(getResources().getString(R.string.sending));
        String url = host + "bases/" + _base_id + "/request";
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            @SuppressWarnings("unchecked")
                            Iterator<String> keys = jObj.keys();
                            Map<String,String> responseDic = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = keys.next();
                                responseDic.put(key, jObj.getString(key));
                            }

                            String status = responseDic.get("status");
                            // On success the button is disabled, relabelled and greyed, so this
                            // popup cannot send a second request. On failure the server error is
                            // toasted and the button stays usable.
                            if ("OK".equals(status)) {
                                //Success
                                _requestBtn.setEnabled(false);
                                _requestBtn.setText(getResources().getString(R.string.sended));
                                _requestBtn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), responseDic.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Coordinates are read when Volley builds the body. Equal values mean no real fix,
                // and the session profile's float lat and lng are used instead. For example, -0.18
                // and -78.47 are sent as they are, while 0.0 and 0.0 are replaced by the profile
                // values.
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                if (lat == lng) {
                    lat = usuario.getProfile().getLat();
                    lng = usuario.getProfile().getLng();
                }

                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", _biz_id);
                params.put("lat", String.valueOf(lat));
                params.put("lng", String.valueOf(lng));
                return params;
            }

        };
        // Sin reintentos
        int MY_SOCKET_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

        // A single attempt with the default timeout. A timeout reaches the error listener, which
        // dismisses the dialog and toasts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                0f));
        queue.add(stringRequest);
    }

    /**
     * Listener for one provider; both instances share the fragment's lastLocation object.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            // Each constructor replaces the shared lastLocation. The GPS listener is built first
            // and the network listener second, so both end up writing into the network-named
            // object.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // set copies the fix into the existing object, keeping the reference that
            // prepareRequest and sendRequest read. Updates then stop for both providers, so only
            // the first fix from either provider is kept.
            lastLocation.set(location);
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }


        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Renders one row per Horario: the day range on one line and its time ranges below it.
     */
    private class CustomListAdapter extends BaseAdapter {

        private List<Horario> listData;
        private LayoutInflater layoutInflater;
        private String[] days;

        private CustomListAdapter(Context context, List<Horario> listData) {
            // Day names come from the days array resource. A Horario's start and end must be valid
            // indexes into it, or getView throws.
            this.days = getResources().getStringArray(R.array.days);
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

            final ViewHolder holder;
            // Rows are inflated only when no recycled view is offered. The holder saved as the tag
            // avoids repeated findViewById on reused rows.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_hours_view, null);
                holder = new ViewHolder();

                holder.dias = (TextView) convertView.findViewById(R.id.dias);
                holder.horas = (TextView) convertView.findViewById(R.id.horas);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.horario = listData.get(position);
            String _start = days[listData.get(position).getStart()];
            // The day text is a range only when start and end differ. For example, start 1 and end
            // 5 give days[1] + " - " + days[5], while start 6 and end 6 give days[6] alone.
            String dias = listData.get(position).getStart() != listData.get(position).getEnd() ? _start + " - " + days[listData.get(position).getEnd()] : _start;
            holder.dias.setText(dias);

            StringBuilder sb = new StringBuilder();
            // Each time range adds a line "start - end" and a newline. Two ranges give "08:00 -
            // 12:00\n14:00 - 18:00" once the last newline is removed below.
            for(HorarioDetalle detalle : listData.get(position).getHoras()) {
                sb.append(detalle.getStart()).append(" - ").append(detalle.getEnd()).append("\n");
            }

            // Drop the trailing newline
            if (sb.length() > 0) {
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            }
            String horas = sb.toString();
            holder.horas.setText(horas);

            return convertView;
        }

        class ViewHolder {
            TextView dias;
            TextView horas;
            Horario horario;
        }
    }

    /**
     * The order matters: index 0 is GPS and index 1 is network, and startLocationUpdates registers
     * them by those positions. Building them also sets lastLocation during construction.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Uses the application context's location service and creates the manager only once. onResume
     * and onCreateView both depend on it being non-null afterwards.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * mLocationManager must already be set. The network provider is registered first. A
     * SecurityException means permission is missing, so GPS is not tried. An
     * IllegalArgumentException, such as from an absent provider, is only logged and GPS is still
     * tried.
     */
    private void startLocationUpdates() {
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
        // This check only decides whether to warn the user to enable location. Listeners stay
        // registered either way, so enabling a provider later can still deliver a fix.
        boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gps_enabled && !network_enabled) {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        } else {
            Log.e("GPS", "enabled");
        }
    }

    /**
     * Does nothing before the manager exists. Removal failures are logged per listener so the
     * other listener is still removed. It runs after the first fix and again in onDestroy, so
     * repeated calls must be harmless.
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
}

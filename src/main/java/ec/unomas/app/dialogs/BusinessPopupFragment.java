/*
 * Shows one business in a dialog and wires the actions a user can take on it. loadBusiness posts
 * the session token to the business endpoint for the id passed in the arguments and flattens each
 * level of the JSON reply into string maps to build a Business. It then hands that Business to
 * fillBusiness, which fills the views and attaches click handlers for directions, chat, sharing,
 * WhatsApp, a Facebook Open Graph share, the profile and the item list. The header image is drawn
 * later by runnable, which reads the image field that fillBusiness sets. showWorkingHoursDialog
 * makes its own request unless the business is flagged 24/7, and renders the reply through
 * CustomListAdapter.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Horario;
import ec.unomas.app.models.HorarioDetalle;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.models.WorkingHour;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.ListItemsActivity;
import ec.unomas.app.profiles.PersonalActivity;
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

public class BusinessPopupFragment extends DialogFragment {

    /**
     * Gets the share dialog's result callbacks; onCreateView creates it and registers it with
     * shareDialog.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    SessionManager session;
    private FragmentActivity activity;
    private FragmentManager fm;

    /**
     * Set only by showProgress(String); each call replaces it with a new modal dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Posts runnable with a delay so the header image is sized after layout; it uses the looper of
     * the thread that builds the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Base API address that request paths such as "business/" are appended to directly, so it must
     * carry its own trailing separator.
     */
    private String host;
    /**
     * Base for image addresses; "/images/" or "/companies/" plus a file name is appended to it.
     */
    private String s3;
    /**
     * Read from the "id" argument and appended to the business request path.
     */
    private String _biz_id;
    /**
     * Read from the "show_loc" argument, default true; when false the location button is hidden
     * instead of wired.
     */
    private boolean _showLoc = true;
    /**
     * Stays empty until fillBusiness copies the business image name here; while it is empty,
     * runnable draws only the default image.
     */
    private String image = "";
    private UNOMAS unomas;
    private View mProgressView;
    private ScrollView scrollView;

    private CircularImageView _logo;
    private TextView _name;
    private TextView _activity;
    private ImageButton _closeBtn;
    private TextView _header_text;
    private TextView _description;
    private ImageView _working_hours;
    private ImageView _comments;
    private ImageView _credit_card;
    private ImageView _share;
    private ImageView _whatsapp;
    private ImageView _facebook;
    private ImageView _location;
    private ImageView _image;
    private RelativeLayout _imageWrapper;
    private TextView _is_close;
    private LinearLayout _wrapper;
    private Button _items_btn;

    /**
     * Holds the session user's id and token; the token is sent as the "token" POST parameter in
     * both requests.
     */
    private User usuario = new User();


    /**
     * Sizes both loads to the wrapper's measured width and the image wrapper's layout height, so
     * it must run after layout. First it draws the bundled default image, then, if a name is set,
     * the remote one with a placeholder and the default as error fallback. Any exception, such as
     * a view that is not ready, ends the run silently and keeps whatever was drawn so far.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                int w = _wrapper.getWidth();
                int h = _imageWrapper.getLayoutParams().height;
                Picasso.get().load(R.mipmap.default_image)
                        .resize(w, h)
                        .centerCrop()
                        .into(_image);
                if (!image.equals("")) {
                    Picasso.get()
                            .load(s3+"/images/"+image)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.mipmap.default_image)
                            .resize(w,h)
                            .centerCrop()
                            .into(_image);
                }
            } catch (Exception e) {}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, before the dialog window is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_popup, container, false);

        // The SDK is initialised before the CallbackManager and ShareDialog below are created.
        FacebookSdk.sdkInitialize(getActivity());

        // Arguments must be present with an "id" string; a missing bundle throws here.
        _biz_id = this.getArguments().getString("id");
        _showLoc = this.getArguments().getBoolean("show_loc", true);

        scrollView = view.findViewById(R.id.scrollView);
        mProgressView = view.findViewById(R.id.loading_progress);
        _logo = view.findViewById(R.id.logo);
        _name = view.findViewById(R.id.name);
        _activity = view.findViewById(R.id.activity);
        _closeBtn = view.findViewById(R.id.closeBtn);
        _header_text = view.findViewById(R.id.header_text);
        _description = view.findViewById(R.id.description);
        _working_hours = view.findViewById(R.id.working_hours);
        _comments = view.findViewById(R.id.comments);
        _credit_card = view.findViewById(R.id.credit_card);
        _share = view.findViewById(R.id.share);
        _whatsapp = view.findViewById(R.id.whastapp);
        _facebook = view.findViewById(R.id.facebook);
        _location = view.findViewById(R.id.location);
        _image = view.findViewById(R.id.image);
        _is_close = view.findViewById(R.id.is_close);
        _wrapper = view.findViewById(R.id.wrapper);
        _imageWrapper = view.findViewById(R.id.imageWrapper);
        _items_btn = view.findViewById(R.id.items_btn);

        activity = getActivity();
        fm = getFragmentManager();

        // The application object carries currentBiz, which the logo and item-button handlers use
        // to pass the business on.
        unomas = (UNOMAS) getActivity().getApplication();

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        session = new SessionManager(getActivity().getApplicationContext());

        // Session keys "_id" and "auth_token" fill usuario before loadBusiness sends the token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // The request is asynchronous, so its callbacks run after this method returns the view.
        loadBusiness();

        _closeBtn.setOnClickListener((v) -> dismiss());

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        // A successful share logs its post id and an error logs its message; a cancel does
        // nothing.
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
     * Hides the scroll view while the spinner shows, and the reverse. Visibility is set at once
     * and again at the end of each alpha animation so the final state holds even if the fade is
     * cut short. Exceptions, such as views not yet found, are ignored.
     */
    public void showProgress(final boolean show) {
        try {
            // HONEYCOMB_MR2 is API level 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(mShortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd (Animator animation){
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(mShortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd (Animator animation){
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * Shows the spinner and posts the token to host + "business/" + _biz_id. On an "OK" reply it
     * builds a Business from the nested JSON and passes it to fillBusiness. Otherwise it toasts
     * the reply's error text, or a connection error on a parse or network failure.
     */
    public void loadBusiness() {

        showProgress(true);

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String urlRequest = host + "business/" + _biz_id;
        Log.e("URL", urlRequest);

        StringRequest jsonRequest = new StringRequest(Request.Method.POST, urlRequest, response -> {
            // A null activity means the fragment is detached, so the reply is dropped without
            // touching views or resources.
            if (getActivity() == null) return;
            showProgress(false);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString turns nested objects and arrays into their JSON text, which is why
                // "biz", "country", "city", "business_type" and "employees" are parsed again
                // below.
                Iterator<?> keys1 = jsonObject.keys();

                Map<String, String> map = new HashMap<>();

                while (keys1.hasNext()) {
                    String key = (String) keys1.next();
                    map.put(key, jsonObject.getString(key));
                }

                String status = map.get("status");
                // Only the exact text "OK" counts as success; anything else, or none, shows the
                // server's "error" text.
                if ("OK".equals(status)) {

                    JSONObject jsonBiz = new JSONObject(map.get("biz"));
                    Iterator<?> keys2 = jsonBiz.keys();

                    Map<String, String> mapBiz = new HashMap<>();

                    while (keys2.hasNext()) {
                        String key = (String) keys2.next();
                        mapBiz.put(key, jsonBiz.getString(key));
                    }

                    Business biz = new Business();
                    biz.setId(mapBiz.get("id"));

                    // Country, city and business type are each one nested object, flattened the
                    // same way into a small map.
                    JSONObject jsonCountry = new JSONObject(mapBiz.get("country"));
                    Iterator<?> keys3 = jsonCountry.keys();

                    Map<String, String> mapCountry = new HashMap<>();

                    while (keys3.hasNext()) {
                        String key = (String) keys3.next();
                        mapCountry.put(key, jsonCountry.getString(key));
                    }

                    Country country = new Country();
                    country.setId(mapCountry.get("id"));
                    country.setName(mapCountry.get("name"));
                    country.setExt(mapCountry.get("ext"));
                    biz.setCountry(country);

                    JSONObject jsonCity = new JSONObject(mapBiz.get("city"));
                    Iterator<?> keys4 = jsonCity.keys();

                    Map<String, String> mapCity = new HashMap<>();

                    while (keys4.hasNext()) {
                        String key = (String) keys4.next();
                        mapCity.put(key, jsonCity.getString(key));
                    }

                    City city = new City();
                    city.setId(mapCity.get("id"));
                    city.setName(mapCity.get("name"));
                    biz.setCity(city);

                    JSONObject jsonBizType = new JSONObject(mapBiz.get("business_type"));
                    Iterator<?> keys5 = jsonBizType.keys();

                    Map<String, String> mapBizType = new HashMap<>();

                    while (keys5.hasNext()) {
                        String key = (String) keys5.next();
                        mapBizType.put(key, jsonBizType.getString(key));
                    }

                    BusinessType businessType = new BusinessType();
                    businessType.setId(mapBizType.get("id"));
                    businessType.setCode(mapBizType.get("code"));
                    businessType.setName(mapBizType.get("name"));
                    // Price, lat, lng and followers must arrive as numeric text. Only JSONException
                    // is handled by the catch below.
                    businessType.setPrice(Double.parseDouble(mapBizType.get("price")));
                    biz.setBusinessType(businessType);

                    biz.setLogo(mapBiz.get("logo"));
                    biz.setImage(mapBiz.get("image"));
                    biz.setName(mapBiz.get("name"));
                    biz.setActivity(mapBiz.get("activity"));
                    biz.setDescription(mapBiz.get("description"));
                    biz.setRuc(mapBiz.get("ruc"));
                    biz.setAccount(mapBiz.get("account"));
                    biz.setAddress(mapBiz.get("address"));
                    biz.setEmail(mapBiz.get("email"));
                    biz.setPhone(mapBiz.get("phone"));

                    biz.setFacebook(mapBiz.get("facebook"));
                    biz.setTwitter(mapBiz.get("twitter"));
                    biz.setYoutube(mapBiz.get("youtube"));
                    biz.setGooglePlus(mapBiz.get("google_plus"));
                    biz.setInstagram(mapBiz.get("instagram"));
                    biz.setWhatsapp(mapBiz.get("whatsapp"));

                    // lat and lng must be numeric text; a missing or malformed value throws
                    // NumberFormatException, which the catch below does not handle.
                    biz.setLat(Double.parseDouble(mapBiz.get("lat")));
                    biz.setLng(Double.parseDouble(mapBiz.get("lng")));
                    biz.setMoneda(mapBiz.get("moneda"));
                    biz.setCurrency(mapBiz.get("currency"));
                    // home_delivery and takes_cc are true only for "SI", and the other flags only
                    // for "1". Every key must be present, because a missing key makes equals run
                    // on null.
                    biz.setHomeDelivery(mapBiz.get("home_delivery").equals("SI"));
                    biz.setTakesCc(mapBiz.get("takes_cc").equals("SI"));
                    biz.setVerified(mapBiz.get("verified").equals("1"));
                    biz.setWh247(mapBiz.get("wh247").equals("1"));
                    biz.setEnableChat(mapBiz.get("enable_chat").equals("1"));
                    biz.setEnableBuy(mapBiz.get("enable_buy").equals("1"));
                    biz.setClose(mapBiz.get("is_close").equals("1"));
                    biz.setRank(Utils.toDouble(mapBiz.get("rank")));
                    // The double is truncated toward zero by the int cast, so 12.9 would become
                    // 12.
                    biz.setFollowers((int) Utils.toDouble(mapBiz.get("followers")));

                    // Each employee entry supplies user_id, first_name, last_name, avatar, cargo
                    // and photo; fillBusiness uses only the first employee, as the chat target.
                    ArrayList<Employee> employees = new ArrayList<>();
                    JSONArray jsonEmp = new JSONArray(mapBiz.get("employees"));
                    for(int i=0; i<jsonEmp.length(); i++) {
                        JSONObject jsonPhotos = jsonEmp.getJSONObject(i);
                        Iterator<?> keys8 = jsonPhotos.keys();

                        Map<String, String> mapEmterprise = new HashMap<>();

                        while (keys8.hasNext()) {
                            String key = (String) keys8.next();
                            mapEmterprise.put(key, jsonPhotos.getString(key));
                        }

                        Employee obj = new Employee();

                        User user = new User();
                        user.setId(mapEmterprise.get("user_id"));
                        user.setFirstName(mapEmterprise.get("first_name"));
                        user.setLastName(mapEmterprise.get("last_name"));

                        Profile profile = new Profile();
                        profile.setAvatar(mapEmterprise.get("avatar"));
                        user.setProfile(profile);

                        obj.setUser(user);
                        obj.setCargo(mapEmterprise.get("cargo"));
                        obj.setPhoto(mapEmterprise.get("photo"));
                        employees.add(obj);
                    }
                    biz.setEmployees(employees);

                    fillBusiness(biz);

                } else {
                    // A non-"OK" status shows whatever the reply holds under "error".
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Same detach guard as the success path, so a late network failure does not touch
            // views or resources.
            if (getActivity() == null) return;
            showProgress(false);
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token",usuario.getAuthToken());
                return params;
            }
        };

        // Zero initial timeout, zero retries and zero backoff multiplier, so a failed attempt goes
        // straight to the error listener.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonRequest);

    }

    /**
     * Must run on the main thread once the views are found, because it writes views and attaches
     * listeners that read the business back from each view's tag. It also stores the image name
     * and schedules runnable, and picks the item button's label and target from the business type
     * code.
     */
    private void fillBusiness(final Business biz) {

        // An empty logo name skips loading, so the layout's own logo drawable stays.
        if (!biz.getLogo().equals("")) {
            Picasso.get().load(s3 + "/companies/"+ biz.getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(_logo);
        }

        _logo.setTag(biz);
        _logo.setOnClickListener((view)->{
            // Hands the business over through the shared application object before the profile
            // dialog opens.
            unomas.currentBiz = (Business) view.getTag();
            ViewBusinessFragment viewBusinessFragment = new ViewBusinessFragment();
            viewBusinessFragment.show(fm, "biz_profile");
        });

        _name.setText(biz.getName());
        _activity.setText(biz.getActivity());
        _header_text.setText(biz.getName());

        // An empty description hides its view rather than showing blank space.
        if (biz.getDescription().equals("")) {
            _description.setVisibility(View.GONE);
        } else {
            _description.setText(biz.getDescription());
        }

        if (biz.isClose()) {
            _is_close.setVisibility(View.VISIBLE);
            _is_close.setText(getResources().getString(R.string.negocio_cerrado));
        } else {
            _is_close.setVisibility(View.GONE);
        }

        if (_showLoc) {
            _location.setTag(biz);
            _location.setOnClickListener((view)->{
                Business business = (Business) view.getTag();
                // Passes the type code, titles, description, coordinates and logo address to the
                // directions screen; with no logo the "image" extra is an empty string.
                Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                intent.putExtra("type", business.getBusinessType().getCode());
                intent.putExtra("_title", getResources().getString(R.string.business_location));
                intent.putExtra("title", business.getName());
                intent.putExtra("description", business.getDescription());
                if (!business.getLogo().equals("")) {
                    intent.putExtra("image", s3+"/companies/"+business.getLogo());
                } else {
                    intent.putExtra("image", "");
                }
                intent.putExtra("lat", business.getLat());
                intent.putExtra("lng", business.getLng());
                startActivity(intent);
            });

        } else {
            _location.setVisibility(View.GONE);
        }

        // Chat is offered only when at least one employee exists, and it is addressed to the first
        // employee's user id.
        if (biz.getEmployees().size() > 0) {
            _comments.setTag(biz);
            _comments.setOnClickListener((view)->{
                Business business = (Business) view.getTag();
                Intent openChat = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                openChat.putExtra("type", "biz");
                openChat.putExtra("biz_id", business.getId());
                openChat.putExtra("ref_id", "");
                openChat.putExtra("usuario_id", business.getEmployees().get(0).getUser().getId());
                startActivity(openChat);
            });
        } else {
            _comments.setVisibility(View.GONE);
        }

        _working_hours.setTag(biz);
        _working_hours.setOnClickListener((view)->{
            Business business = (Business) view.getTag();
            showWorkingHoursDialog(business);
        });

        // The card icon shows only when takes_cc was "SI"; a tap opens a short info dialog.
        if (biz.getTakesCc()) {
            _credit_card.setOnClickListener((view)->{
                showTakesCC();
            });
        } else {
            _credit_card.setVisibility(View.GONE);
        }

        _share.setTag(biz);
        _share.setOnClickListener((view)->{
            Business business = (Business) view.getTag();

            // The page address shared as plain text is built from the lower-cased account name.
            String url = "https://"+business.getAccount().toLowerCase()+".bizpages.example";

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, business.getName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));

        });

        // The button shows only when the check on the given package name passes.
        if (Utils.whatsappInstalledOrNot(activity, "com.whatsapp")) {
            _whatsapp.setTag(biz);
            _whatsapp.setOnClickListener((view)->{
                Business business = (Business) view.getTag();
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + business.getWhatsapp() + "&text="));
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Intent dialIntent = new Intent( Intent.ACTION_DIAL, Uri.parse("tel:" + business.getWhatsapp()));
                    dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity( dialIntent );
                }
            });
        } else {
            _whatsapp.setVisibility(View.GONE);
        }

        _facebook.setTag(biz);
        _facebook.setOnClickListener((view)->{
            Business business = (Business) view.getTag();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();

            // The photo points at the business's header image under the "/images/" path.
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(Uri.parse(s3+"/images/"+business.getImage()))
                    .setUserGenerated(true)
                    .build();

            // Fills the Open Graph business fields from the Business; region and postal code are
            // fixed texts, not business data.
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "business.business")
                    .putString("og:title", business.getName())
                    .putString("og:description", business.getDescription())
                    .putPhoto("og:image", photo)
                    .putString("og:url", "https://"+business.getAccount()+".bizpages.example")
                    .putString("business:contact_data:street_address", business.getAddress())
                    .putString("business:contact_data:locality", business.getCity().getName())
                    .putString("business:contact_data:region", "Santo Domingo")
                    .putString("business:contact_data:postal_code", "EC230102")
                    .putString("business:contact_data:country_name", business.getCountry().getName())
                    .putString("business:contact_data:email", business.getEmail())
                    .putString("business:contact_data:phone_number", business.getPhone())
                    .putString("business:contact_data:website", "https://"+business.getAccount()+".bizpages.example")
                    .putDouble("place:location:latitude", business.getLat())
                    .putDouble("place:location:longitude", business.getLng())
                    .build();

            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("og.likes")
                    .putObject("object", object)
                    .build();

            // The preview property name must match the "object" key given to putObject in the
            // action above.
            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("object")
                    .setAction(action)
                    .build();

            // Shows the share dialog only when it reports it can show link content, otherwise a
            // toast says sharing is not possible.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                shareDialog.show(content);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cant_share), Toast.LENGTH_SHORT).show();
            }
        });

        // Set before runnable is posted, so the delayed load sees the business image name.
        image = biz.getImage();

        _image.setTag(biz);
        _image.setOnClickListener((view)->{
            Business business = (Business) view.getTag();
            Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
            intent.putExtra("biz_id",business.getId());
            startActivity(intent);
        });
        // The 500 ms delay gives the layout time to measure the wrapper width that runnable reads.
        handler.postDelayed(runnable, 500);

        // Picks the button label from the type code; several codes share a label. "freelance",
        // "taxis", "deliver" and any unknown code hide the button.
        if (biz.getBusinessType().getCode().equals("freelance")) {
            _items_btn.setVisibility(View.GONE);
        } else if (biz.getBusinessType().getCode().equals("serv")) {
            _items_btn.setText(getResources().getString(R.string.services));
        } else if (biz.getBusinessType().getCode().equals("prod")) {
            _items_btn.setText(getResources().getString(R.string.carrito_de_compras));
        } else if (biz.getBusinessType().getCode().equals("rest")) {
            _items_btn.setText(getResources().getString(R.string.menu));
        } else if (biz.getBusinessType().getCode().equals("host")) {
            _items_btn.setText(getResources().getString(R.string.rooms));
        } else if (biz.getBusinessType().getCode().equals("fun")) {
            _items_btn.setText(getResources().getString(R.string.services));
        } else if (biz.getBusinessType().getCode().equals("trans")) {
            _items_btn.setText(getResources().getString(R.string.services));
        } else if (biz.getBusinessType().getCode().equals("taxis")) {
            _items_btn.setVisibility(View.GONE);
        } else if (biz.getBusinessType().getCode().equals("edu")) {
            _items_btn.setText(getResources().getString(R.string.courses));
        } else if (biz.getBusinessType().getCode().equals("inmo")) {
            _items_btn.setText(getResources().getString(R.string.casas));
        } else if (biz.getBusinessType().getCode().equals("mun")) {
            _items_btn.setText(getResources().getString(R.string.services));
        } else if (biz.getBusinessType().getCode().equals("tour")) {
            _items_btn.setText(getResources().getString(R.string.services));
        } else if (biz.getBusinessType().getCode().equals("deliver")) {
            _items_btn.setVisibility(View.GONE);
        } else if (biz.getBusinessType().getCode().equals("burdel")) {
            _items_btn.setText(getResources().getString(R.string.ver_personal));
        }else if (biz.getBusinessType().getCode().equals("mlm")) {
            _items_btn.setText(getResources().getString(R.string.carrito_de_compras));
        }else if (biz.getBusinessType().getCode().equals("isp")) {
            _items_btn.setText(getResources().getString(R.string.services));
        }else if (biz.getBusinessType().getCode().equals("agency")) {
            _items_btn.setText(getResources().getString(R.string.services));
        }else if (biz.getBusinessType().getCode().equals("corp")) {
            _items_btn.setText(getResources().getString(R.string.carrito_de_compras));
        } else {
            _items_btn.setVisibility(View.GONE);
        }

        // Stores the business on the application object, then opens the list screen with a "type"
        // extra: for example "prod", "mlm" and "corp" give "products". "burdel" opens
        // PersonalActivity with no extras, and codes whose button is hidden have no branch.
        _items_btn.setOnClickListener((v)->{
            unomas.currentBiz = biz;
            if (biz.getBusinessType().getCode().equals("serv")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("prod")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "products");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("rest")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "menu");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("host")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "rooms");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("fun")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("trans")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("edu")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "courses");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("inmo")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "casas");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("mun")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("tour")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("burdel")) {
                Intent intent = new Intent(activity.getApplicationContext(), PersonalActivity.class);
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("mlm")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "products");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("agency")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            }else if (biz.getBusinessType().getCode().equals("isp")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "services");
                startActivity(intent);
            } else if (biz.getBusinessType().getCode().equals("corp")) {
                Intent intent = new Intent(activity.getApplicationContext(), ListItemsActivity.class);
                intent.putExtra("type", "products");
                startActivity(intent);
            }

        });

    }

    /**
     * Overload of showProgress that opens a new modal spinner with the message; it cannot be
     * cancelled by back or by an outside touch.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // A transparent window background leaves only the styled spinner and text visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Opens a simple info dialog with only a close button.
     */
    public void showTakesCC() {
        new MaterialDialog.Builder(activity)
                .title(R.string.credit_card).content(R.string.we_takes_cc).negativeText(R.string.close)
                .show();
    }

    /**
     * Adapts a list of Horario to rows that show a day range and its time slots. The days array is
     * read when the adapter is built, so the fragment must be attached at that moment.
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
            // Row ids are list positions, so they are not stable if the list changes.
            return position;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given, and inflates a new row
         * otherwise.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_hours_view, null);
                holder = new ViewHolder();
                holder.dias = convertView.findViewById(R.id.dias);
                holder.horas = convertView.findViewById(R.id.horas);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.horario = listData.get(position);

            // start and end are indexes into the days array and must be in range; equal values
            // show one day, while start 1 and end 5 show days[1] + " - " + days[5].
            String dias = days[listData.get(position).getStart()];

            if (listData.get(position).getStart() != listData.get(position).getEnd()) {
                dias = dias + " - " + days[listData.get(position).getEnd()];
            }

            holder.dias.setText(dias);

            StringBuilder sb = new StringBuilder();
            // Each slot becomes a "start - end" line. The trailing newline is then cut, when there is one.
            for (HorarioDetalle obj : listData.get(position).getHoras()) {
                sb.append(obj.getStart());
                sb.append(" - ");
                sb.append(obj.getEnd());
                sb.append("\n");
            }

            // drop the trailing line break
            if (sb.length() > 0)
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));

            // Two slots 08:00–12:00 and 14:00–18:00 show as two lines with no trailing blank line;
            // with no slots the text is empty.
            holder.horas.setText(sb.toString());

            return convertView;
        }

        /**
         * Caches the row's two text views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView dias;
            TextView horas;
            Horario horario;
        }
    }

    /**
     * Builds the dialog first, then either shows the 24/7 text with no request, or shows the list
     * and a spinner and posts the token and biz_id. The dialog opens at once in both cases, and
     * the list fills when the reply arrives.
     */
    public void showWorkingHoursDialog(final Business biz) {

        MaterialDialog workingHoursDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.working_hours))
                .customView(R.layout.content_working_hours, true)
                .autoDismiss(true)
                .negativeText(R.string.action_close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The custom view is already attached after build(), so these lookups find the
        // content_working_hours views.
        final ListView lstHours = (ListView) workingHoursDialog.findViewById(R.id.list_hours);
        final TextView hours247 = (TextView) workingHoursDialog.findViewById(R.id.atencion247);
        final ProgressBar progressBar = (ProgressBar) workingHoursDialog.findViewById(R.id.loading_progress);

        if (biz.isWh247()) {
            hours247.setVisibility(View.VISIBLE);
            lstHours.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {

            hours247.setVisibility(View.GONE);
            lstHours.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
            String urlRequest = host + "business/working_hours";
            Log.e("URL", urlRequest);

            StringRequest jsonRequest = new StringRequest(Request.Method.POST, urlRequest, response -> {
                // A detached fragment drops the reply, leaving the spinner as it was.
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<?> keys = jsonObject.keys();

                    Map<String, String> map = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, jsonObject.getString(key));
                    }

                    String status = map.get("status");
                    // On "OK", working_hours holds _id, biz_id and a horario array whose entries
                    // have start, end and a horas array of slots.
                    if ("OK".equals(status)) {

                        WorkingHour workingHour = new WorkingHour();

                        JSONObject jsonWorkingHour = new JSONObject(map.get("working_hours"));
                        Iterator<?> keys2 = jsonWorkingHour.keys();

                        Map<String, String> mapWorking = new HashMap<>();

                        while (keys2.hasNext()) {
                            String key = (String) keys2.next();
                            mapWorking.put(key, jsonWorkingHour.getString(key));
                        }

                        workingHour.setId(mapWorking.get("_id"));
                        workingHour.setBizId(mapWorking.get("biz_id"));

                        List<Horario> horario = new ArrayList<>();
                        JSONArray jsonHorario = new JSONArray(mapWorking.get("horario"));
                        for (int i = 0; i < jsonHorario.length(); i++) {
                            JSONObject jsonHour = jsonHorario.getJSONObject(i);

                            Iterator<?> keys3 = jsonHour.keys();

                            Map<String, String> mapHour = new HashMap<>();

                            while (keys3.hasNext()) {
                                String key = (String) keys3.next();
                                mapHour.put(key, jsonHour.getString(key));
                            }

                            Horario hour = new Horario();
                            // The index is the entry's position in the reply array.
                            hour.setIndex(i);
                            // start and end must be integer text; a bad value throws
                            // NumberFormatException, which the JSONException catch below does not
                            // handle.
                            hour.setStart(Integer.parseInt(mapHour.get("start")));
                            hour.setEnd(Integer.parseInt(mapHour.get("end")));

                            List<HorarioDetalle> horas = new ArrayList<>();
                            JSONArray jsonHoras = new JSONArray(mapHour.get("horas"));
                            for (int j = 0; j < jsonHoras.length(); j++) {
                                JSONObject jsonHora = jsonHoras.getJSONObject(j);

                                Iterator<?> keys4 = jsonHora.keys();

                                Map<String, String> mapHora = new HashMap<>();

                                while (keys4.hasNext()) {
                                    String key = (String) keys4.next();
                                    mapHora.put(key, jsonHora.getString(key));
                                }

                                HorarioDetalle horaDetalle = new HorarioDetalle();
                                // Slot times are kept as the reply's text and shown unchanged.
                                horaDetalle.setStart(mapHora.get("start"));
                                horaDetalle.setEnd(mapHora.get("end"));

                                horas.add(horaDetalle);
                            }
                            hour.setHoras(horas);
                            horario.add(hour);

                        }

                        workingHour.setHorario(horario);

                        // The adapter gets the application context, which it uses only to get a
                        // LayoutInflater.
                        lstHours.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(), workingHour.getHorario()));
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                if (getActivity() == null) return;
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

            // Same policy as the business request: zero timeout, zero retries, zero backoff.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            queue.add(jsonRequest);

        }
        // Shown in both branches; in the request branch the list fills in later.
        workingHoursDialog.show();

    }

}

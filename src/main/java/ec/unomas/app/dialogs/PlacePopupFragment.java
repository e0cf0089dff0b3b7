/*
 * Fetches one place from the server by the id in the fragment arguments, rebuilds Business,
 * BusinessType, Place, Country, Province and City objects from the nested JSON reply, and shows
 * them in a dialog. onCreateView reads the arguments and the stored session, finds the views and
 * calls loadPlace. The Volley response handler parses the reply and passes the Place to fillPlace,
 * which sets the texts and click handlers and schedules a runnable that loads the first photo. The
 * fetched place is shared through the currentPlace field, and the click handlers hand the chosen
 * business or place to other screens through fields on the application object.
 */
package ec.unomas.app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Place;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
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
 * Expects an arguments Bundle holding "id" and "biz_id" strings and an optional "show_loc"
 * boolean; a spinner replaces the scroll view while the request is in flight.
 */
public class PlacePopupFragment extends DialogFragment {
    private TextView _name, _activity, _header_text, _description;
    private ImageButton _closeBtn;
    private ScrollView scrollView;
    private View mProgressView;
    private ImageView _share, _location, _image, _whatsapp;
    private FragmentManager fm;
    /**
     * Set by fillPlace and read by the delayed image runnable; it stays null until a response with
     * status OK has been parsed.
     */
    private Place currentPlace;
    private UNOMAS unomas;
    private LinearLayout _wrapper;
    private CircularImageView _logo;
    private RelativeLayout _imageWrapper;
    private String host, baseUrl;
    SessionManager session;
    /**
     * _place_id becomes the last path segment of the request URL, while _biz_id is sent as a POST
     * form parameter.
     */
    private String _place_id, _biz_id;
    /**
     * Paired with shareDialog in onCreateView, where a callback that only logs the post id or the
     * error message is registered.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the image load that
     * fillPlace schedules.
     */
    private Handler handler = new Handler();
    /**
     * Defaults to true unless the "show_loc" argument says otherwise; when false, fillPlace hides
     * the location button and attaches no listener to it.
     */
    private boolean _showLoc = true;
    /**
     * Only the id, auth token, language and one profile field are copied in from the session; the
     * token is the part the request sends.
     */
    private User usuario = new User();
    /**
     * Created only by showProgress(String); each call replaces the previous instance.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is built, so that the dialog uses this theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_place_popup, container, false);
        // getArguments returns null when no Bundle was set, so the caller must always supply one
        // with these keys.
        _place_id = getArguments().getString("id");
        _biz_id = getArguments().getString("biz_id");
        _showLoc = getArguments().getBoolean("show_loc", true);
        scrollView = view.findViewById(R.id.scrollView);
        mProgressView = view.findViewById(R.id.loading_progress);
        _logo = view.findViewById(R.id.logo);
        _name = view.findViewById(R.id.name);
        _activity = view.findViewById(R.id.activity);
        _closeBtn = view.findViewById(R.id.closeBtn);
        _header_text = view.findViewById(R.id.header_text);
        _description = view.findViewById(R.id.description);
        _share = view.findViewById(R.id.share);
        _whatsapp = view.findViewById(R.id.whatsapp);
        _location = view.findViewById(R.id.location);
        _image = view.findViewById(R.id.image);
        _wrapper = view.findViewById(R.id.wrapper);
        _imageWrapper = view.findViewById(R.id.imageWrapper);
        // Used later to show the business profile dialog when the logo is tapped.
        fm = getFragmentManager();
        // The click handlers in fillPlace store the selected business or place on this application
        // object before opening the next screen.
        unomas = (UNOMAS) getActivity().getApplication();
        host = getString(R.string.api_url);
        baseUrl = getString(R.string.s3);
        session = new SessionManager(getActivity().getApplicationContext());
        // A key missing from the session map yields null, and that null is stored on usuario as
        // is.
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));
        usuario.getProfile().setLang(userDetails.get("lang"));
        usuario.getProfile().setLinkedin(userDetails.get("linkedin"));
        // Volley delivers the reply later on the main thread, so the close listener and the share
        // callback below are in place before any response is handled.
        loadPlace();
        _closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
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
     * When show is true, the progress view replaces the scroll view, and when false the scroll
     * view comes back. Each view's visibility is set at once and again in onAnimationEnd, so the
     * final state holds after the alpha fade. The empty catch absorbs the IllegalStateException
     * that getResources throws when the fragment is no longer attached, for example when the error
     * listener calls this after the dialog has closed.
     */
    public void showProgress(final boolean show) {
        try {
            // ViewPropertyAnimator exists only on newer API levels, so older devices just swap
            // visibility without a fade.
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
     * Posts to host + "tourism/" + _place_id; for example, an id of "abc" is sent to the api_url
     * string followed by "tourism/abc". The token and biz_id are sent as form parameters. The
     * request owns no state beyond the fields it reads, and its result reaches the UI only through
     * fillPlace or a toast.
     */
    public void loadPlace() {
        showProgress(true);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        String url = host + "tourism/" + _place_id;
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the dialog has been dismissed; returning early avoids
                // calling Toast or getResources with no activity.
                if (getActivity() == null) return;
                showProgress(false);
                try {
                    // Every top-level value is flattened to a string. Nested objects come out as
                    // JSON text, which is parsed again below; for example,
                    // {"status":"OK","biz":{...}} becomes status to "OK" and biz to the text
                    // "{...}".
                    JSONObject jResult = new JSONObject(response);
                    Iterator<?> keys = jResult.keys();
                    Map<String, String> jsonrespose = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        jsonrespose.put(key, jResult.getString(key));
                    }
                    String status = jsonrespose.get("status");
                    // Any status other than exactly "OK" shows the server's "error" value as a
                    // toast and leaves the views empty.
                    if ("OK".equals(status)) {
                        JSONObject jObiz = new JSONObject(jsonrespose.get("biz"));
                        Iterator<?> biz_keys = jObiz.keys();
                        Map<String, String> bizJsonrespose = new HashMap<>();
                        while (biz_keys.hasNext()) {
                            String key = (String) biz_keys.next();
                            bizJsonrespose.put(key, jObiz.getString(key));
                        }
                        Business biz = new Business();
                        biz.setId(bizJsonrespose.get("id"));
                        biz.setLogo(bizJsonrespose.get("logo"));
                        biz.setImage(bizJsonrespose.get("image"));
                        biz.setName(bizJsonrespose.get("name"));
                        biz.setActivity(bizJsonrespose.get("activity"));
                        biz.setDescription(bizJsonrespose.get("description"));
                        biz.setRuc(bizJsonrespose.get("ruc"));
                        biz.setAccount(bizJsonrespose.get("account"));
                        biz.setAddress(bizJsonrespose.get("address"));
                        biz.setEmail(bizJsonrespose.get("email"));
                        biz.setPhone(bizJsonrespose.get("phone"));
                        biz.setFacebook(bizJsonrespose.get("facebook"));
                        biz.setTwitter(bizJsonrespose.get("twitter"));
                        biz.setYoutube(bizJsonrespose.get("youtube"));
                        biz.setGooglePlus(bizJsonrespose.get("google_plus"));
                        biz.setInstagram(bizJsonrespose.get("instagram"));
                        biz.setWhatsapp(bizJsonrespose.get("whatsapp"));
                        // lat and lng must be numeric text; parseDouble throws
                        // NumberFormatException otherwise, and the JSONException handler below
                        // does not catch it.
                        biz.setLat(Double.parseDouble(bizJsonrespose.get("lat")));
                        biz.setLng(Double.parseDouble(bizJsonrespose.get("lng")));
                        // Each flag is true only when the text is exactly "1", so "true" or "0"
                        // both give false.
                        biz.setHomeDelivery(bizJsonrespose.get("home_delivery").equals("1"));
                        biz.setTakesCc(bizJsonrespose.get("takes_cc").equals("1"));
                        biz.setVerified(bizJsonrespose.get("verified").equals("1"));
                        biz.setWh247(bizJsonrespose.get("wh247").equals("1"));
                        biz.setEnableChat(bizJsonrespose.get("enable_chat").equals("1"));
                        biz.setEnableBuy(bizJsonrespose.get("enable_buy").equals("1"));
                        biz.setRank(Utils.toDouble(bizJsonrespose.get("rank")));
                        // The cast truncates toward zero, so a followers value of 12.9 becomes 12.
                        biz.setFollowers((int) Utils.toDouble(bizJsonrespose.get("followers")));

                        // business_type is a nested object inside biz and goes through the same
                        // flatten-then-read pattern.
                        JSONObject jBizType = new JSONObject(bizJsonrespose.get("business_type"));
                        Iterator<?> businessType = jBizType.keys();
                        Map<String, String> typeJsonrespose = new HashMap<>();
                        while (businessType.hasNext()) {
                            String key = (String) businessType.next();
                            typeJsonrespose.put(key, jBizType.getString(key));
                        }
                        BusinessType businessType1 = new BusinessType();
                        businessType1.setId(typeJsonrespose.get("id"));
                        businessType1.setCode(typeJsonrespose.get("code"));
                        businessType1.setName(typeJsonrespose.get("name"));
                        businessType1.setPrice(Double.parseDouble(typeJsonrespose.get("price")));
                        biz.setBusinessType(businessType1);
                        // The place object sits at the top level of the reply, next to biz rather
                        // than inside it.
                        JSONObject jPlace = new JSONObject(jsonrespose.get("place"));
                        Iterator<?> place_keys = jPlace.keys();
                        Map<String, String> placeJsonrespose = new HashMap<>();
                        while (place_keys.hasNext()) {
                            String key = (String) place_keys.next();
                            placeJsonrespose.put(key, jPlace.getString(key));
                        }
                        Place place = new Place();
                        // The place id is read from "_id", while the business, type, country,
                        // province and city ids all use "id".
                        place.setId(placeJsonrespose.get("_id"));
                        place.setName(placeJsonrespose.get("name"));
                        place.setDescription(placeJsonrespose.get("description"));
                        JSONObject jCountry = new JSONObject(placeJsonrespose.get("country"));
                        Iterator<?> country_keys = jCountry.keys();
                        Map<String, String> countryJsonrespose = new HashMap<>();
                        while (country_keys.hasNext()) {
                            String key = (String) country_keys.next();
                            countryJsonrespose.put(key, jCountry.getString(key));
                        }
                        Country country = new Country();
                        country.setId(countryJsonrespose.get("id"));
                        country.setName(countryJsonrespose.get("name"));
                        country.setExt(countryJsonrespose.get("ext"));
                        place.setCountry(country);
                        JSONObject jProvince = new JSONObject(placeJsonrespose.get("province"));
                        Iterator<?> province_keys = jProvince.keys();
                        Map<String, String> provinceJsonrespose = new HashMap<>();
                        while (province_keys.hasNext()) {
                            String key = (String) province_keys.next();
                            provinceJsonrespose.put(key, jProvince.getString(key));
                        }
                        Province province = new Province();
                        province.setId(provinceJsonrespose.get("id"));
                        province.setName(provinceJsonrespose.get("name"));
                        place.setProvince(province);
                        JSONObject jCity = new JSONObject(placeJsonrespose.get("city"));
                        Iterator<?> city_keys = jCity.keys();
                        Map<String, String> cityJsonrespose = new HashMap<>();
                        while (city_keys.hasNext()) {
                            String key = (String) city_keys.next();
                            cityJsonrespose.put(key, jCity.getString(key));
                        }
                        City city = new City();
                        city.setId(cityJsonrespose.get("id"));
                        city.setName(cityJsonrespose.get("name"));
                        place.setCity(city);
                        // images is a JSON array of filename strings; each becomes an Image with
                        // only its filename set. An empty array gives an empty list, which makes
                        // fillPlace skip the image click handler and the runnable load the
                        // placeholder.
                        JSONArray jImages = new JSONArray(placeJsonrespose.get("images"));
                        List<Image> imageList = new ArrayList<>();
                        for (int i = 0; i < jImages.length(); i++) {
                            Image image = new Image();
                            image.setFilename(jImages.getString(i));
                            imageList.add(image);
                        }
                        place.setImages(imageList);
                        JSONArray locations = new JSONArray(placeJsonrespose.get("location"));
                        // The "location" array holds longitude first and latitude second, so index
                        // 1 is the latitude. getDouble also reads a whole number.
                        double latFromString = locations.getDouble(1);
                        double lngFromString = locations.getDouble(0);
                        place.setLat(latFromString);
                        place.setLng(lngFromString);
                        // views goes through Integer.parseInt, so it must be whole-number text;
                        // "12.0" would throw NumberFormatException.
                        place.setViews(Integer.parseInt(placeJsonrespose.get("views")));
                        place.setCreatedAt(placeJsonrespose.get("created"));
                        place.setBusiness(biz);
                        // Runs on the main thread because Volley delivers responses there, so
                        // fillPlace can touch the views directly.
                        fillPlace(place);
                    } else {
                        Toast.makeText(getActivity(), jsonrespose.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON lands here, as does a key read with getDouble that is absent
                    // or a location array with fewer than two entries; the user sees the generic
                    // connection error text.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This runs before the null check, so it relies on the try/catch inside
                // showProgress if the fragment has already been detached.
                showProgress(false);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", _biz_id);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // With zero retries, a failed request goes to the error listener once instead of being
        // resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(stringRequest);
    }

    /**
     * Stores the place for the delayed runnable, then wires each button to the model it needs
     * through view tags. The logo is requested only when its name is non-empty; for example, the
     * logo "a.png" loads from the s3 string followed by "/companies/a.png".
     */
    private void fillPlace(final Place place) {
        currentPlace = place;
        if (!place.getBusiness().getLogo().equals(""))
            Picasso.get().load(baseUrl + "/companies/" + place.getBusiness().getLogo())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(_logo);
        // The tag carries the Business to the click handler, which casts it back rather than
        // capturing the local variable.
        _logo.setTag(place.getBusiness());
        _logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the business on the application object, then opens ViewBusinessFragment
                // under the tag "biz_profile".
                unomas.currentBiz = (Business) v.getTag();
                DialogFragment fragment = new ViewBusinessFragment();
                fragment.show(fm, "biz_profile");
            }
        });
        _name.setText(place.getBusiness().getName());
        _activity.setText(place.getBusiness().getActivity());
        _header_text.setText(place.getName());
        _description.setText(place.getDescription());
        if (_showLoc) {
            _location.setTag(place);
            _location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the place and the watchCurrent flag before starting
                    // NearBusinessesActivity, then closes this dialog.
                    unomas.currentPlace = (Place) v.getTag();
                    unomas.watchCurrent = true;
                    startActivity(new Intent(getActivity().getApplicationContext(), NearBusinessesActivity.class));
                    dismiss();
                }
            });
        } else
            _location.setVisibility(View.GONE);
        _share.setTag(place);
        _share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Place p = (Place) v.getTag();
                // Uses the lowercased account name as a subdomain and the place id as the last
                // path segment; for example, account "MyShop" and id "42" give a host beginning
                // "myshop." and a path ending "/places/42".
                String url = "https://" + p.getBusiness().getAccount().toLowerCase() + ".shopsite.example/places/" + p.getId();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, p.getName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The system chooser lists every app that accepts plain text, titled with the
                // share_via string.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            }
        });
        _whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.wait),
                        Toast.LENGTH_SHORT).show();
                // Builds a maps link with lat,lng as the saddr value; for example, lat -0.18 and
                // lng -78.47 give saddr=-0.18,-78.47. This handler uses the captured place, not a
                // view tag.
                String url = "http://maps.google.com/maps?saddr=" + place.getLat() + "," + place.getLng();
                Intent sendIntent = new Intent();
                // Targeting the WhatsApp package means startActivity only succeeds when that app
                // is installed; otherwise a toast says no app was found.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, place.getName() + "\n" + url);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The image opens the slider only when there is at least one photo; otherwise the tap does
        // nothing.
        if (place.getImages().size() > 0) {
            _image.setTag(place);
            _image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unomas.currentPlace = (Place) v.getTag();
                    Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                    intent.putExtra("type", "place");
                    startActivity(intent);
                }
            });
        }
        // The image is sized from _wrapper's measured width, which the runnable reads 500 ms from
        // now rather than at this point.
        handler.postDelayed(runnable, 500);
    }

    /**
     * Loads the first photo, resized to the wrapper width and the image wrapper's layout height
     * and then center-cropped; a missing photo shows the placeholder resource instead. Picasso's
     * resize rejects a negative size, such as a MATCH_PARENT height, and also rejects two zero
     * dimensions. The empty catch drops those errors and any from a destroyed view, which leaves
     * the image unset.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                int width = _wrapper.getWidth();
                int height = _imageWrapper.getLayoutParams().height;
                if (currentPlace.getImages().size() > 0) {
                    Picasso.get().load(baseUrl + "/photos/" + currentPlace.getImages().get(0).getFilename())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .resize(width, height)
                            .centerCrop()
                            .into(_image);
                } else
                    Picasso.get().load(R.drawable.placeholder)
                            .resize(width, height)
                            .into(_image);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Shows a modal indeterminate spinner with a transparent window background. Neither the back
     * key nor an outside touch can cancel it, so it stays until code dismisses progressDialog.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}

/*
 * Shows one love match fetched from the server and lets the user accept it. onCreate reads the
 * session's user id and auth token, the API host and the image base URL, then calls loadLoveMatch
 * with the id from the intent. The POST response is parsed into a LoveMatch and handed to
 * fillData, which fills the bound views, starts a Timer that cycles the ViewPager slides and wires
 * the accept button to acceptContact. acceptContact posts to a second endpoint behind a progress
 * dialog and closes the screen on success. fillData, MyTimerTask and onDestroy share the timer and
 * currentPage fields.
 */
package ec.unomas.app.love;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.LoveMatch;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveMatchActivity extends AppCompatActivity {
    /**
     * These fields are assigned by ButterKnife.bind in onCreate and stay null until then, so no
     * view may be touched before that call.
     */
    @BindView(R.id.avatar) RoundedImageView _avatar;
    @BindView(R.id.name) TextView _name;
    @BindView(R.id.profession) TextView _profession;
    @BindView(R.id.city) TextView _city;
    @BindView(R.id.distance) TextView _distance;
    @BindView(R.id.compatibility) TextView _compatibility;
    @BindView(R.id.aceptar_btn) TextView _aceptar_btn;

    /**
     * Created by showProgress; the callbacks of acceptContact dismiss it and rely on showProgress
     * having run first.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the intent in onCreate. The same value is sent as love_match_id when loading and
     * as love_touch_id when accepting.
     */
    private String love_match_id;
    private ViewPager viewPager;
    /**
     * Index of the slide last shown by MyTimerTask. It is only changed inside runOnUiThread, so it
     * is read and written on the main thread alone.
     */
    private int currentPage = 0;
    /**
     * Null until fillData runs. onDestroy checks for null before cancelling it.
     */
    private Timer timer;
    /**
     * Holds only the logged-in user's id and auth token from the session. The matched person is
     * built in a separate local variable with the same name inside loadLoveMatch.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    /**
     * Prefix for avatar URLs, built as baseUrl + "/avatars/" + file name.
     */
    private String baseUrl = "";
    /**
     * Endpoint paths such as "love/match" are appended with no separator, so this resource is
     * expected to end with one.
     */
    private String host;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_match);

        ButterKnife.bind(this);

        // The cast only succeeds if the application class declared for the app is UNOMAS.
        unomas = (UNOMAS)this.getApplication();
        session = new SessionManager(getBaseContext());
        // HashMap.get returns null for a missing key, so an empty session leaves the id and token
        // null, and a null token goes into the request parameters.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        baseUrl = getString(R.string.s3);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The screen title comes from the launching intent; without the extra the title is null.
        this.setTitle(getIntent().getStringExtra("title"));
        love_match_id = getIntent().getStringExtra("love_match_id");

        // The request starts on every creation, so a recreated activity fetches the match again.
        loadLoveMatch(love_match_id);
    }

    @Override
    protected void onDestroy() {
        // Without this the Timer thread would keep posting slide changes for a screen that is
        // already destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends token and love_match_id as form parameters. Volley delivers the response or error
     * lambdas on the main thread, so they can update views directly.
     */
    private void loadLoveMatch(final String love_match_id) {
        String url = host + "love/match";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // An answer after the screen is gone would start a timer that nothing cancels.
                    if (isDestroyed()) return;
                    try {
                        // The top-level object is flattened into a string map. getString turns
                        // nested objects and arrays into their JSON text, and that text is parsed
                        // again below.
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> keys = jObj.keys();
                        Map<String, String> data = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = keys.next();
                            data.put(key, jObj.getString(key));
                        }

                        // A response without "status" is handled as a failure.
                        if ("OK".equals(data.get("status"))) {
                            // The "match" entry holds the object's JSON text, so it is parsed a
                            // second time and flattened the same way.
                            JSONObject jsonObjectMatch = new JSONObject(data.get("match"));
                            Iterator<String> keys2 = jsonObjectMatch.keys();
                            Map<String, String> dataMatch = new HashMap<String, String>();
                            while( keys2.hasNext() ){
                                String key = keys2.next();
                                dataMatch.put(key, jsonObjectMatch.getString(key));
                            }

                            LoveMatch match = new LoveMatch();
                            // This local shadows the field, so the field keeps the session token
                            // that getParams sends.
                            User usuario = new User();
                            usuario.setId(dataMatch.get("user_id"));
                            usuario.setFirstName(dataMatch.get("first_name"));
                            usuario.setLastName(dataMatch.get("last_name"));
                            // The gender comes from the response, empty when missing; fillData
                            // then compares it with "m".
                            usuario.getProfile().setGender(jsonObjectMatch.optString("gender", ""));
                            usuario.getProfile().setAvatar(dataMatch.get("avatar"));
                            City city = new City();
                            city.setName(dataMatch.get("city"));
                            usuario.getProfile().setCity(city);
                            Profession profession = new Profession();
                            profession.setName(dataMatch.get("profession"));
                            usuario.getProfile().setProfession(profession);
                            match.setUser(usuario);
                            // parseDouble needs numeric text. A JSON number such as 2500 arrives
                            // here as the text "2500" because getString stringified it.
                            match.setDistance(Double.parseDouble(dataMatch.get("distance")));
                            match.setCompatibility(Double.parseDouble(dataMatch.get("compatibility")));
                            ArrayList<Photo> photos = new ArrayList<Photo>();
                            // "photos" is an array of plain file names. Each becomes a Photo whose
                            // description is the matched user's full name.
                            JSONArray a = new JSONArray(dataMatch.get("photos"));
                            for (int i = 0; i < a.length(); ++i) {
                                Photo p = new Photo();
                                p.setDescription(usuario.getFullname());
                                p.setFilename(a.get(i).toString());
                                photos.add(p);
                            }
                            // The "album" array is read only when "photos" is empty. Its items are
                            // objects with description and filename keys.
                            if (photos.size() > 0) {
                                match.setPhotos(photos);
                            } else {
                                JSONArray b = new JSONArray(dataMatch.get("album"));
                                for (int i = 0; i < b.length(); ++i) {
                                    JSONObject jsonObject = b.getJSONObject(i);
                                    Iterator<String> keys3 = jsonObject.keys();
                                    Map<String, String> dataPhoto = new HashMap<String, String>();
                                    while( keys3.hasNext() ){
                                        String key = keys3.next();
                                        dataPhoto.put(key, jsonObject.getString(key));
                                    }
                                    Photo p = new Photo();
                                    p.setDescription(dataPhoto.get("description"));
                                    p.setFilename(dataPhoto.get("filename"));
                                    photos.add(p);
                                }
                                match.setPhotos(photos);
                            }

                            // parseBoolean returns true only for "true" in any case. Any other
                            // text, and a missing key (null), gives false.
                            match.setTouched(Boolean.parseBoolean(dataMatch.get("touched")));
                            match.setEnable(Boolean.parseBoolean(dataMatch.get("enabled")));

                            fillData(match);
                        } else {
                            // The server's "error" text is shown as is. A null message produces an
                            // empty toast.
                            Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        // A malformed body is reported with the same message as a network failure.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("love_match_id", love_match_id);
                // keep the auth token out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.put("token", "***");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };

        // A 0 ms initial timeout, zero retries and no backoff mean the request is sent once and
        // never retried.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Slide sources are the photo file names in list order. For the album fallback, entries
     * without a filename add null.
     */
    private void fillData(final LoveMatch match) {
        List<String> mResources = new ArrayList<>();

        for (Photo p: match.getPhotos()) {
            mResources.add(p.getFilename());
        }

        // The adapter is set before the timer starts, so MyTimerTask always finds a non-null
        // adapter.
        ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter(this, mResources);
        viewPager.setAdapter(mViewPagerAdapter);

        // First slide change after 2 s, then one every 4 s. The timer is cancelled in onDestroy.
        timer = new Timer();
        timer.scheduleAtFixedRate(new MyTimerTask(), 2000, 4000);

        //set avatar
        String avatar_url = "";
        // An empty avatar name gives an empty URL, which picks the gender default below, as does a
        // null avatar.
        if (match.getUser().getProfile().getAvatar() != null && !match.getUser().getProfile().getAvatar().equals("")) {
            // For example, the avatar "a.jpg" gives baseUrl + "/avatars/a.jpg".
            avatar_url = baseUrl + "/avatars/" + match.getUser().getProfile().getAvatar();
        }
        if (!avatar_url.equals("")) {
            // A placeholder shows while loading and a person icon if loading fails. RGB_565 drops
            // alpha and uses half the memory of ARGB_8888. fit() waits for the view to be
            // measured, and centerCrop fills it.
            Picasso.get()
                    .load(avatar_url)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_avatar);
        } else {
            // Only an exact, lower-case "m" selects the male default. Any other gender, including
            // the empty one set when the key is missing, selects the female default.
            if (match.getUser().getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(_avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(_avatar);
            }
        }

        _name.setText(match.getUser().getFullname());
        // loadLoveMatch always sets a Profession and a City, so these calls find objects even when
        // their names came back null.
        _profession.setText(match.getUser().getProfile().getProfession().getName());
        _city.setText(match.getUser().getProfile().getCity().getName());
        // Distances of 1000 or more are shown in kilometres. For example, 2500 gives "2.5 km" and
        // 850 gives "850.0 mts", since Double.toString always prints a decimal part.
        if (match.getDistance() >= 1000) {
            Double km = match.getDistance() / 1000;
            _distance.setText(getResources().getString(R.string.to) + " " + km.toString() + " km");
        } else {
            _distance.setText(getResources().getString(R.string.to) + " " + match.getDistance().toString() + " mts");
        }

        // For example, a compatibility of 87.5 is shown as "87.5%".
        _compatibility.setText(match.getCompatibility().toString() + "%");
        // An enabled match is treated as already accepted: the button is greyed and disabled, and
        // no click listener is attached.
        if (match.getEnable()) {
            _aceptar_btn.setEnabled(false);
            _aceptar_btn.setText(getResources().getString(R.string.accepted));
            _aceptar_btn.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        } else {
            _aceptar_btn.setOnClickListener(v -> acceptContact());
        }
    }

    /**
     * Each call creates a new dialog and replaces the field. A NullPointerException, for example
     * from a null window, is swallowed and leaves no dialog shown.
     */
    public void showProgress(String msg) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e) {
            // silent
        }
    }

    private void acceptContact() {

        // The button is disabled before the request so repeated taps cannot send several accepts.
        // Both callbacks enable it again.
        _aceptar_btn.setEnabled(false);

        showProgress(getResources().getString(R.string.accepting));

        String url = host + "love/accept";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Both callbacks assume showProgress set progressDialog when this request
                    // started.
                    progressDialog.dismiss();

                    _aceptar_btn.setEnabled(true);

                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> keys = jObj.keys();
                        Map<String, String> data = new HashMap<String, String>();
                        while( keys.hasNext() ){
                            String key = keys.next();
                            data.put(key, jObj.getString(key));
                        }

                        if ("OK".equals(data.get("status"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.accepted), Toast.LENGTH_SHORT).show();
                            // Closing the screen triggers onDestroy, which stops the slide timer.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _aceptar_btn.setEnabled(true);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // Same id and token as the load request, but the id is sent under the key
                // love_touch_id.
                params.put("love_touch_id", love_match_id);
                // keep the auth token out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.put("token", "***");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };

        // As in loadLoveMatch, the request is sent once and never retried.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                0,
                0,
                0f));
        requestQueue.add(stringRequest);
    }

    /**
     * A non-static inner class, so it reaches the activity's viewPager and currentPage. run
     * executes on the Timer's background thread and moves all view work to the main thread.
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> {
                currentPage++;
                // The index wraps to the first slide after the last one. With 3 slides it goes 1,
                // 2, then 3 becomes 0.
                if (viewPager.getAdapter().getCount() == currentPage) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage);
            });
        }
    }
}

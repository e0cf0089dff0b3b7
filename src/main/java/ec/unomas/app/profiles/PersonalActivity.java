/*
 * Shows the staff assigned to each room of the business in unomas.currentBiz, with one tab per
 * room. onCreate builds a User from the stored session and closes the screen for anyone under 18.
 * It then sets a custom action bar and calls loadRooms. loadRooms POSTs the session token to the
 * business's cuartos endpoint; on an OK status it replaces the shared unomas.rooms and
 * unomas.cuartos lists, and fillList then builds the tabs. Each tab is a PersonalFragment that
 * reads those shared lists by its position, so the lists must be filled before the adapter is set.
 */
package ec.unomas.app.profiles;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Cuarto;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profile;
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

public class PersonalActivity extends AppCompatActivity {
    private SessionManager session;
    private UNOMAS unomas;
    private User usuario;
    private ViewPager viewPager;
    private SmartTabLayout viewPagerTab;
    private String s3, host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        // The application object must already hold the selected business in currentBiz: its name,
        // activity and logo feed the toolbar, and its id goes into the request URL.
        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> hm = session.getUserDetails();

        // Only the id, token and age are copied from the session; getParams later sends this token
        // with the room request.
        usuario = new User();
        usuario.setId(hm.get("_id"));
        usuario.setAuthToken(hm.get("auth_token"));
        usuario.getProfile().setEdad(hm.get("edad"));

        // The stored age must be a numeric string; parseInt throws on null or non-numeric text.
        // After an under-age finish onCreate returns, so neither the toolbar nor the room request
        // is set up.
        if (Integer.parseInt(usuario.getProfile().getEdad()) < 18) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.must_be_adult), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Both base strings are read only after the age check passes, and setToolbar and loadRooms
        // build their URLs from them, so those calls must stay below these assignments.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        setToolbar(unomas.currentBiz.getName(), unomas.currentBiz.getActivity(), unomas.currentBiz.getLogo());

        viewPager = findViewById(R.id.viewpager);
        viewPagerTab = findViewById(R.id.viewpagertab);

        loadRooms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the action bar title with a custom view holding the name as title and user as
     * subtitle, with the status icon hidden. A non-empty logo is fetched from the companies folder
     * under the s3 base; an empty one loads a fixed drawable without any network request.
     */
    public void setToolbar(String name, String user, String logo)
    {
        ActionBar mActionBar;
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
        ((TextView) mCustomView.findViewById(R.id.toolbar_title)).setText(name);
        ((TextView) mCustomView.findViewById(R.id.toolbar_subtitle)).setText(user);
        ((ImageView) mCustomView.findViewById(R.id.status)).setVisibility(View.GONE);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        CircularImageView photo = mCustomView.findViewById(R.id.toolbar_logo);

        // RGB_565 stores 2 bytes per pixel instead of 4, and fit() defers loading until the view
        // is measured so the image is scaled to the logo's size.
        if (!logo.equals(""))
            Picasso.get()
                    .load(s3 + "/companies/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_account_circle_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(photo);
        else
            Picasso.get()
                    .load(R.drawable.ic_blur_on_white_48dp)
                    .into(photo);

        mActionBar.setCustomView(mCustomView);
    }

    private void loadRooms() {
        // The host string is joined as-is, so it must end with a slash; for example, business id
        // "42" gives host + "business/42/cuartos".
        String hmt = host + "business/" + unomas.currentBiz.getId() + "/cuartos";
        Log.e("URL", hmt);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest;
        postRequest = new StringRequest(Request.Method.POST, hmt,
                response -> {
                    try {
                        // response
                        JSONObject obj = new JSONObject(response);
                        Iterator iterator = obj.keys();
                        Map<String, String> hm = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next().toString();
                            String value = obj.getString(key);
                            hm.put(key, value);
                        }
                        // A missing status gives null here, and equals then throws a
                        // NullPointerException that the catch turns into the connection-error
                        // toast.
                        String mssg = hm.get("status");
                        if (mssg.equals("OK")) {
                            // Both shared lists are replaced rather than appended to, so reloading
                            // does not duplicate entries. rooms keeps one room number per array
                            // entry in response order, and cuartos is a flat list of every staff
                            // entry across all rooms.
                            unomas.rooms = new ArrayList<>();
                            unomas.cuartos = new ArrayList<>();
                            JSONArray obj1 = new JSONArray(hm.get("cuartos"));
                            for (int j = 0; j < obj1.length(); j++) {
                                JSONObject obj2 = obj1.getJSONObject(j);
                                iterator = obj2.keys();
                                // hm is reused at each nesting level; the top-level map is no
                                // longer needed once status has been read.
                                hm = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next().toString();
                                    String value = obj2.getString(key);
                                    hm.put(key, value);
                                }
                                unomas.rooms.add(hm.get("nro"));
                                JSONArray obj3 = new JSONArray(hm.get("personal"));
                                for (int k = 0; k < obj3.length(); k++) {
                                    JSONObject obj4 = obj3.getJSONObject(k);
                                    iterator = obj4.keys();
                                    hm = new HashMap<>();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next().toString();
                                        String value = obj4.getString(key);
                                        hm.put(key, value);
                                    }
                                    Cuarto cuarto = new Cuarto();
                                    // The room number comes from each staff entry's own nro key,
                                    // not from the enclosing room. PersonalFragment matches staff
                                    // to tabs by this value, so the two must agree.
                                    cuarto.setNro(hm.get("nro"));
                                    cuarto.setFrom(hm.get("from"));
                                    cuarto.setUntil(hm.get("until"));
                                    User user = new User();
                                    user.setId(hm.get("user_id"));
                                    user.setUsername(hm.get("username"));
                                    Profile profile = new Profile();
                                    // A missing or non-numeric "rank" reads as 0.
                                    profile.setRank(Utils.toDouble(hm.get("rank")));
                                    user.setProfile(profile);
                                    cuarto.setUser(user);
                                    List<Photo> photos = new ArrayList<>();
                                    // An empty photos array leaves an empty list, which the
                                    // fragment checks before picking an image.
                                    JSONArray obj5 = new JSONArray(hm.get("photos"));
                                    for (int l = 0; l < obj5.length(); l++) {
                                        JSONObject obj6 = obj5.getJSONObject(l);
                                        iterator = obj6.keys();
                                        hm = new HashMap<>();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next().toString();
                                            String value = obj6.getString(key);
                                            hm.put(key, value);
                                        }
                                        Photo photo = new Photo();
                                        photo.setFilename(hm.get("filename"));
                                        photo.setDescription(hm.get("description"));
                                        photos.add(photo);
                                    }
                                    cuarto.setPhotos(photos);
                                    unomas.cuartos.add(cuarto);
                                }
                            }
                            // Tabs are built only after the whole response parses. A failure
                            // partway through leaves the lists partly filled and shows no tabs.
                            fillList();
                        } else {
                            // For any status other than OK, the server's error text is shown as it
                            // was sent.
                            Toast.makeText(getApplicationContext(), hm.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries means a failed or timed-out POST is not resent; the error listener then
        // shows the connection-error toast.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(postRequest);
    }

    /**
     * Builds one tab per room number, titled with that number. Tab i maps to index i of
     * unomas.rooms, which PersonalFragment reads back through FragmentPagerItem.getPosition.
     */
    private void fillList() {
        FragmentPagerItems pages = new FragmentPagerItems(this);
        for (String room: unomas.rooms)
            pages.add(FragmentPagerItem.of(room, PersonalFragment.class));
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);
    }
}

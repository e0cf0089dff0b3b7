/*
 * Shows a user's profile in three tabs and lets the viewer send a friend request or open a chat.
 * onCreate reads the viewer's id and token from the session, registers the activity on the
 * application object and builds the pager. Later fillData and toggleMenu set currentUser and
 * isFriend, and onPrepareOptionsMenu reads those two fields to decide which friend actions to
 * show. The friend request is a single form POST; when it succeeds, the friend state becomes
 * pending and the add action disappears.
 */
package ec.unomas.app.profiles;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.profiles.user.InformationFragment;
import ec.unomas.app.profiles.user.PubsFragment;
import ec.unomas.app.profiles.user.UserNewsfeedFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile: header with avatar and name, and the information, news feed and ads tabs.
 * The user comes from the "user_id" extra; InformationFragment loads it and hands the data back
 * through fillData, toggleMenu and the cached lists below.
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Null until fillData runs; while it is null, the menu hides both friend actions.
     */
    public User currentUser = null;
    /**
     * Whether the shown user is a socio, as passed to fillData; it also controls the socio label.
     */
    public boolean socio = false;
    /**
     * Friend state string: only the exact value "NO" shows the add-friend action. Both "P", set
     * after a sent request, and "SI" hide it.
     */
    public String isFriend = "NO";
    public ArrayList<Photo> pictures = new ArrayList<>();
    public ArrayList<Video> videos = new ArrayList<>();
    public ArrayList<Friend> friends = new ArrayList<>();

    private UNOMAS unomas;
    /**
     * The signed-in viewer, built from the session with only its id and auth token filled. The id
     * tells the viewer's own profile apart from another user's, and the token signs the friend
     * request.
     */
    private User usuario = new User();
    private String host;
    private String s3;
    private String user_id;
    private ProgressDialog progressDialog;
    private ImageView avatar;
    private TextView name;
    private TextView profession;
    private TextView socio_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        unomas = (UNOMAS) getApplication();
        // Lets other screens reach this instance through the application object; onDestroy removes
        // the reference.
        unomas.userProfileActivity = this;

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        user_id = getIntent().getStringExtra("user_id");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.profile_title);
        }

        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        profession = findViewById(R.id.profession);
        socio_txt = findViewById(R.id.socio_txt);
        // Stays hidden until fillData learns whether the user is a socio.
        socio_txt.setVisibility(View.GONE);

        ViewPager viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new InformationFragment(), getString(R.string.informacion).toUpperCase());
        adapter.addFragment(new UserNewsfeedFragment(), getString(R.string.publicaciones).toUpperCase());
        adapter.addFragment(new PubsFragment(), getString(R.string.anuncios).toUpperCase());
        viewPager.setAdapter(adapter);
        // With three tabs, a limit of two keeps every tab's fragment alive whichever tab is
        // selected, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabs = findViewById(R.id.tabs);
        // Tab labels come from getPageTitle, in the order the fragments were added above.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points here, so a newer profile screen that
        // already replaced it keeps its registration.
        if (unomas.userProfileActivity == this) unomas.userProfileActivity = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Own profile or not loaded yet: no friend actions.
        boolean other = currentUser != null && !currentUser.getId().equals(usuario.getId());
        // After a successful request, toggleMenu("P") makes this condition false and the add
        // action disappears.
        menu.findItem(R.id.action_add_friend).setVisible(other && isFriend.equals("NO"));
        menu.findItem(R.id.action_send).setVisible(other);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add_friend) {
            addFriend();
            return true;
        } else if (id == R.id.action_send) {
            // Opens a one-to-one chat with type "user", empty business and reference ids, and the
            // shown user's id. The action is visible only once currentUser is set.
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra("type", "user");
            intent.putExtra("biz_id", "");
            intent.putExtra("ref_id", "");
            intent.putExtra("usuario_id", currentUser.getId());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loaded user in the header and keeps it, so a recreated information tab reuses it.
     */
    public void fillData(User user, boolean socio) {
        this.currentUser = user;
        this.socio = socio;
        name.setText(user.getFullname());
        // Without a profession, the profession line keeps its layout text.
        if (user.getProfile().getProfession() != null) {
            profession.setText(user.getProfile().getProfession().getName());
        }
        socio_txt.setVisibility(socio ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(user.getFullname());
        String file = user.getProfile().getAvatar();
        // A null or empty avatar name leaves the layout image. Otherwise Picasso loads the file
        // from the s3 base under /avatars/, shows the default avatar while loading or on failure,
        // and crops the image to fill the view.
        if (file != null && !file.equals("")) {
            Picasso.get().load(s3 + "/avatars/" + file).placeholder(R.mipmap.avatar).error(R.mipmap.avatar).fit().centerCrop().into(avatar);
        }
        // Rebuilds the menu, so onPrepareOptionsMenu checks again whether this is another user.
        invalidateOptionsMenu();
    }

    /**
     * The friend state of the shown user: "SI" a friend, anything else not yet.
     */
    public void toggleMenu(String is_friend) {
        // A null state counts as "NO", so isFriend is never null when onPrepareOptionsMenu calls
        // equals on it.
        isFriend = is_friend == null ? "NO" : is_friend;
        invalidateOptionsMenu();
    }

    public void noFriend() {
        toggleMenu("NO");
    }

    public void showProgress(String message) {
        // Each call creates a new dialog that cannot be cancelled and stores it in progressDialog,
        // so the request callbacks dismiss the most recent one.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void addFriend() {
        showProgress(getString(R.string.sending));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        // The reply is a flat JSON object. Each value is read as a string into a map, and a status
        // of "OK" means the request was stored.
        StringRequest request = new StringRequest(Request.Method.POST, host + "friends/store", response -> {
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                if ("OK".equals(map.get("status"))) {
                    // "P" is not "NO", so the add-friend action is hidden from now on.
                    toggleMenu("P");
                    Toast.makeText(getApplicationContext(), getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other status shows the server's error text as sent.
                    Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A body that cannot be parsed gets the same message as a network failure.
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Volley calls getParams when it builds the body, so currentUser is read at that
                // moment; the menu action that leads here is shown only when currentUser is set.
                params.put("friend_id", currentUser.getId());
                return params;
            }
        };
        // Zero retries, so a slow reply never makes Volley post the friend request a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Fragments and titles are kept in two parallel lists indexed by tab position. Every
     * addFragment call happens in onCreate, before the adapter is attached to the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}

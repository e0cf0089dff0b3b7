/*
 * Runs the main screen of the app: a navigation drawer whose items swap fragments into one
 * container, an action bar with notification and chat icons, and the routing of push payloads into
 * dialogs or other activities. onCreate has to run first. It sends a logged-out session to login,
 * rebuilds the user from the session map, opens the first screen, sets up speech, and starts
 * location updates once every required permission is held. The first location fix registers the
 * device with the backend, together with a Firebase token. Logout runs the reverse chain:
 * taxi-mode disable, device unregister, local table deletes, a server logout, then exit. Nearly
 * every server call is a Volley form POST on host that sends the session token and reads a flat
 * JSON object whose status must be OK, and spoken text goes through presigned Polly URLs into one
 * shared MediaPlayer.
 */
package ec.unomas.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Delete;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.config.InteractionConfig;
import com.amazonaws.mobileconnectors.lex.interactionkit.ui.InteractiveVoiceView;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.chat.InboxActivity;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.fragments.AboutFragment;
import ec.unomas.app.fragments.AppsFragment;
import ec.unomas.app.fragments.CajerosFragment;
import ec.unomas.app.fragments.ChangePasswordFragment;
import ec.unomas.app.fragments.ConcursosFragment;
import ec.unomas.app.fragments.ConfigFragment;
import ec.unomas.app.fragments.CursosFragment;
import ec.unomas.app.fragments.FeedbackFragment;
import ec.unomas.app.fragments.FindLoveFragment;
import ec.unomas.app.fragments.FriendsFragment;
import ec.unomas.app.fragments.MainFragment;
import ec.unomas.app.fragments.MarketplaceFragment;
import ec.unomas.app.fragments.MyGalleryFragment;
import ec.unomas.app.fragments.MyInvestmentsFragment;
import ec.unomas.app.fragments.MyTicketsFragment;
import ec.unomas.app.fragments.OrdersFragment;
import ec.unomas.app.fragments.ProfileFragment;
import ec.unomas.app.fragments.PubFragment;
import ec.unomas.app.fragments.SeguidoresFragment;
import ec.unomas.app.fragments.SupportFragment;
import ec.unomas.app.fragments.TopicsFragment;
import ec.unomas.app.fragments.WalletFragment;
import ec.unomas.app.games.AddGameActivity;
import ec.unomas.app.love.LoveMatchActivity;
import ec.unomas.app.models.Album;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Dict;
import ec.unomas.app.models.MarketplaceCat;
import ec.unomas.app.models.MarketplaceFilter;
import ec.unomas.app.models.Newsfeed;
import ec.unomas.app.models.NewsfeedItem;
import ec.unomas.app.models.NewsfeedPromo;
import ec.unomas.app.models.Notification;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.Topic;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.notifications.Auth2ConfirmationActivity;
import ec.unomas.app.notifications.MailContactActivity;
import ec.unomas.app.notifications.NotificationsActivity;
import ec.unomas.app.orders.DeliverActivity;
import ec.unomas.app.orders.DeliveryActivity;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.topics.TopicChatActivity;
import ec.unomas.app.tracking.TrackingVehicleActivity;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.michaelbel.bottomsheetdialog.BottomSheet;

public class MainActivity extends AppCompatActivity
        implements InteractiveVoiceView.InteractiveVoiceListener, NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code sent with the location, camera and storage request in getRuntimePermissions.
     * onRequestPermissionsResult never reads it; it re-tests the whole required set instead.
     */
    private static final int PERMISSION_REQUESTS = 1;
    /**
     * Request code for the record-audio prompt in handleVoiceInteraction. Its answer arrives in
     * the same onRequestPermissionsResult, which only acts when the location, camera and storage
     * set is complete, so granting audio alone starts nothing there; the user opens voice search
     * again to get the bottom sheet.
     */
    private static final int REQUEST_RECORDING_PERMISSIONS_RESULT = 75;
    /**
     * Replaced each time handleVoiceInteraction builds a new bottom sheet; the greeting clip's
     * completion listener clicks whichever view is stored here at that moment.
     */
    private InteractiveVoiceView voiceView;

    /**
     * Built by setupVoice from the profile language; speak reads only its id when it builds the
     * presign request.
     */
    private Voice voice;
    /**
     * The one player speak feeds. setupNewMediaPlayer replaces it after every finished or failed
     * playback, and onDestroy releases whichever instance is current.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created by initPollyClient from Cognito credentials and used only inside speak's background
     * thread, to turn text into a presigned audio URL.
     */
    private AmazonPollyPresigningClient client;

    /**
     * Region for the Cognito credentials that back the Polly client; the Lex voice view takes its
     * region from the lex_region string resource instead.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;

    /**
     * The shared application object. onCreate stores this activity in it so other screens can call
     * back (uploadPinImage calls updateAvatar through it), and this class reads and writes its
     * searchParameters, responseParam, currentPub, mainFragment and profileFragment.
     */
    private UNOMAS unomas;
    /**
     * Album chosen in the album picker. showConfirmDialog requires it for "cuartos" confirmations
     * and confirmRequest sends its id. Nothing resets it, so a choice stays in effect for later
     * confirm dialogs.
     */
    private Album currentAlbum = null;
    /**
     * Album button of the latest "cuartos" confirm dialog; the album list click writes the chosen
     * album's name onto it.
     */
    private Button album_btn;

    /**
     * Drawer view. Several methods select its items by menu position (0, 1, 9, 14, 17, 18), so
     * reordering the drawer menu resource changes which screens they open.
     */
    private NavigationView navigationView;
    private CircularImageView avatar;
    /**
     * Set in onPrepareOptionsMenu. The notification and chat counter callbacks change these icons
     * through the references kept here.
     */
    private MenuItem mNotifications;
    private MenuItem mChat;
    private MenuItem mAddFriendAction;
    private MenuItem mEditProfileAction;
    private MenuItem mPubishAction;
    private MenuItem mAddClientAction;

    /**
     * Socket owned by the application object. onCreate connects it if needed, and exit emits
     * "unregister" with the user id on it.
     */
    private Socket mSocket;

    /**
     * Dialogs kept in fields because callbacks that run later reach into them: the album row click
     * dismisses albums_dialog, rateUser marks stars in taxi_rank_dialog, and loadSaldo writes the
     * balance into taxi_payment_dialog.
     */
    private MaterialDialog albums_dialog;
    private MaterialDialog taxi_rank_dialog;
    private MaterialDialog taxi_payment_dialog;

    /**
     * Each showProgress call replaces this with a new dialog, and response handlers dismiss
     * whichever instance is stored here when they run.
     */
    private ProgressDialog progressDialog;

    private FragmentManager fragmentManager;
    /**
     * Set to null here, but mLocationListeners is initialized further down the class, and each
     * LocationListener constructor assigns a new Location. Java runs field initializers in textual
     * order, so after construction this holds the network provider's empty Location, and later
     * fixes are copied into that same object.
     */
    private Location lastLocation = null;

    /**
     * Minimum time between location updates, in milliseconds.
     */
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Minimum distance in meters between updates; zero means movement alone never holds an update
     * back.
     */
    private static final float LOCATION_DISTANCE = 0;

    /**
     * Created lazily by initializeLocationManager. stopLocationUpdates checks it for null because
     * permissions may never have been granted.
     */
    private LocationManager mLocationManager = null;

    /**
     * Built while the activity is constructed, on the main thread, so every postDelayed task here
     * runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Base API address from the api_url resource. Endpoint paths are appended directly (for
     * example host + "logout"), so the resource value has to carry the trailing separator.
     */
    private String host;

    /**
     * Start section taken from the "menu" extra. Only "marketplace" changes anything: the title
     * and the first drawer item selected.
     */
    private String _menu = "";

    private Intent startSyncServiceIntent = null;

    /**
     * Current user rebuilt from the session map in onCreate. Every request's getParams reads the
     * auth token from here.
     */
    private User usuario = new User();

    /**
     * Storage base address from the s3 resource. Image names from the server are appended under
     * "/avatars/", "/images/", "/photos/" or "/companies/".
     */
    private String storageUrl = "";

    SessionManager session;

    private Runnable sayHello = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Sets up the whole screen in a fixed order. The application and socket hookup and the string
     * resources come before the login check; the user object is built before any view reads from
     * it; speech is ready before loadComunicados may speak; permissions are checked last, and that
     * check is what starts location updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        unomas = (UNOMAS) getApplication();
        // Lets other screens that hold the application object call back into this activity.
        unomas.mainActivity = this;

        // Clears any search state left over before a new main screen starts; the assistant
        // SEARCH_ACTION branch below clears it again before setting its query.
        unomas.searchParameters.init();

        // Starts the AWS mobile client without waiting. handleVoiceInteraction later passes this
        // same instance to the Lex view as its credential provider, and a failed start is only
        // logged.
        AWSMobileClient.getInstance().initialize(this, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails details) {
            }

            @Override
            public void onError(Exception e) {
                Log.e("AWSMobileClient", String.valueOf(e.getMessage()));
            }
        });
        mSocket = unomas.getSocket();

        // The socket comes from the application object and may already be connected by an earlier
        // activity, so it is connected only when it is not.
        if (!mSocket.connected()) {
            mSocket.connect();
        }

        fragmentManager = getSupportFragmentManager();

        // Read before the login check, because methods such as loadCurrentVersion and updateAvatar
        // build URLs from these fields.
        storageUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());

        // A logged-out session goes to login, and onCreate stops here.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }

        // The session keeps everything as strings. Float.parseFloat throws on a null or
        // non-numeric lat or lng, so a logged-in session must hold both. Boolean.parseBoolean
        // gives false for null or any text other than "true" (case ignored): has_biz of "1" gives
        // false, "TRUE" gives true.
        HashMap<String, String> data = session.getUserDetails();

        usuario.setId(data.get("_id"));
        usuario.setAuthToken(data.get("auth_token"));
        usuario.setUsername(data.get("username"));
        usuario.setFirstName(data.get("first_name"));
        usuario.setLastName(data.get("last_name"));
        usuario.setEmail(data.get("email"));
        usuario.getGroup().setId(data.get("group_id"));
        usuario.getGroup().setName(data.get("group_name"));
        usuario.getProfile().setPhone(data.get("phone"));
        usuario.getProfile().setLat(Float.parseFloat(data.get("lat")));
        usuario.getProfile().setLng(Float.parseFloat(data.get("lng")));
        usuario.getProfile().setDeviceId(data.get("device_id"));
        usuario.getProfile().setGender(data.get("gender"));
        usuario.getProfile().setHasBiz(Boolean.parseBoolean(data.get("has_biz")));
        usuario.getProfile().setHasDomain(Boolean.parseBoolean(data.get("has_domain")));
        usuario.getProfile().setHasCab(Boolean.parseBoolean(data.get("has_cab")));
        usuario.getProfile().setHasRelationship(Boolean.parseBoolean(data.get("has_relationship")));
        usuario.getProfile().setNotifySpeak(Boolean.parseBoolean(data.get("notify_speak")));
        usuario.getProfile().setIsAgent(Boolean.parseBoolean(data.get("is_agent")));
        usuario.getProfile().setLang(data.get("lang"));

        Country country = new Country();
        country.setId(data.get("country_id"));
        country.setName(data.get("country_name"));
        usuario.getProfile().setCountry(country);

        Province province = new Province();
        province.setId(data.get("province_id"));
        province.setName(data.get("province_name"));
        usuario.getProfile().setProvince(province);

        City city = new City();
        city.setId(data.get("city_id"));
        city.setName(data.get("city_name"));
        usuario.getProfile().setCity(city);

        Profession profession = new Profession();
        profession.setId(data.get("profession_id"));
        profession.setName(data.get("profession_name"));
        usuario.getProfile().setProfession(profession);

        // An intent with a "menu" extra skips the publication popup, even when it also carries
        // "pub_id".
        if (getIntent().hasExtra("menu")) {
            _menu = getIntent().getStringExtra("menu");
        }else{
            if (getIntent().hasExtra("pub_id")) {
                PubPopupFragment pubPopupFragment = new PubPopupFragment();
                Bundle args = new Bundle();
                args.putString("id", getIntent().getStringExtra("pub_id"));
                args.putBoolean("show_loc", true);
                pubPopupFragment.setArguments(args);
                pubPopupFragment.show(fragmentManager, "publication_popup");
            }
        }

        if (_menu.equals("marketplace")) {
                setTitle(getResources().getString(R.string.marketplace));
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On KitKat and older, the drawer's layout margins are reset to zero.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            DrawerLayout.LayoutParams mlp = (DrawerLayout.LayoutParams)navigationView.getLayoutParams();
            mlp.setMargins(0,0,0,0);
            navigationView.setLayoutParams(mlp);
        }

        View headerLayout = navigationView.getHeaderView(0);
        TextView version = headerLayout.findViewById(R.id.version);
        // The version label shows "V. " plus versionName. Tapping it asks the server whether an
        // update is needed. If the package lookup fails, the label is hidden.
        try {
            version.setText("V. " + getPackageManager().getPackageInfo(getPackageName(),0).versionName);
            version.setOnClickListener((view)->{
                loadCurrentVersion();
            });
        } catch (PackageManager.NameNotFoundException e) {
            version.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Avatar, name and profession in the drawer header each open the user's own profile
        // through the same intent.
        avatar = headerLayout.findViewById(R.id.avatar);
        avatar.setOnClickListener((view)->{
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", usuario.getId());
            startActivity(intent);
        });

        updateAvatar();

        TextView name = headerLayout.findViewById(R.id.name);
        name.setText(usuario.getFullname());
        name.setOnClickListener((view)->{
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", usuario.getId());
            startActivity(intent);
        });

        TextView professionView = headerLayout.findViewById(R.id.profession);
        professionView.setText(usuario.getProfile().getProfession().getName());
        professionView.setOnClickListener((view)->{
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", usuario.getId());
            startActivity(intent);
        });

        // Hides the tenth top-level drawer item for users who already have a relationship. Any
        // exception, such as a menu with fewer items, is swallowed and the item stays visible.
        try {
            if (usuario.getProfile().hasRelationship()) {
                navigationView.getMenu().getItem(9).setVisible(false);
            }
        }catch (Exception e){

        }

        MenuItem item;
            // Index 1 is the marketplace entry and index 0 the news feed. The item is dispatched
            // only on a fresh start: after a configuration change the FragmentManager restores the
            // shown fragment itself, and dispatching again would replace it.
            if (_menu.equals("marketplace")) {
                item = navigationView.getMenu().getItem(1);
            }else{
                item = navigationView.getMenu().getItem(0);
            }

            item.setChecked(true);
            if (savedInstanceState == null) {
                onNavigationItemSelected(item);
            }


        // Order matters: setupVoice needs the profile language loaded above, and speak (possibly
        // started by loadComunicados further down) needs both the Polly client and a player.
        initPollyClient();
        setupNewMediaPlayer();
        setupVoice();

        // Schedules sayHello one second after creation.
        handler.postDelayed(sayHello,1000);

        // Carries the query of an assistant search action into the shared search parameters, after
        // clearing them, so the search screen can pick it up.
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(getIntent().getAction())) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            unomas.searchParameters.init();
            unomas.searchParameters.setToken(query);
        }

        // Created here so onResume, which runs next, registers this instance; onResume only
        // creates one itself when the field is still null.
        receiver = new MessageReceiver();
        // Handles a push payload that launched or relaunched the screen, which can open a dialog
        // or another activity right away.
        handleFirebaseNotificationIntent(getIntent());
        loadComunicados();

        // Runs after the first drawer item was dispatched, so the bar ends up titled with the app
        // name and the menu indicator, not the title the item set.
        showDefaultToolbar();

        // Location updates start here only when every required permission is already held.
        // Otherwise the system prompt is shown, and onRequestPermissionsResult starts them after
        // the user answers.
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }else{
            initializeLocationManager();
            startLocationUpdates();
        }

    }

    /**
     * Sends app "1+" with the token to the version endpoint. When status is OK, "update" decides
     * the dialog: "true" offers a button that opens the app's store page, and anything else shows
     * a dialog saying this is the current version. Network errors are ignored.
     */
    private void loadCurrentVersion() {
        String url = host + "version";
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                // JSONObject.getString turns every value into text, nested objects included, so
                // the map holds the whole response as strings. Other methods rely on this to
                // reparse nested parts, as confirmRequest's topic and the album list do.
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    boolean need_update = Boolean.parseBoolean(params.get("update"));
                    if (need_update) {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.need_update))
                                .content(getResources().getString(R.string.confirm_update))
                                .positiveText(R.string.go_to_play_store)
                                .onPositive((dialog, which) -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ec.unomas.app"));
                                    startActivity(intent);
                                })
                                .negativeText(R.string.close)
                                .show();
                    }else{
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.updated))
                                .content(getResources().getString(R.string.using_current_version))
                                .negativeText(R.string.close)
                                .show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("app", "1+");
                return params;
            }

        };

        // Zero retries: the request is sent once, and any failure goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        // Tagging with the activity lets onDestroy drop every request still pending with
        // cancelAll(this).
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Chooses the drawer avatar. A stored file name loads from storageUrl + "/avatars/" + name,
     * with the gender default shown on error; an empty name loads the default directly. The
     * default is the female image unless gender equals "m". A null gender throws inside the try,
     * so it keeps the male default.
     */
    public void updateAvatar() {
        String storageUrl = getString(R.string.s3);
        int defaultImage = R.mipmap.avatar_male;
        try {
            if (!usuario.getProfile().getGender().equals("m")) {
                defaultImage = R.mipmap.avatar_female;
            }
        }catch (Exception e){

        }

        if (session.getAvatar().equals("")) {
            Picasso.get()
                    .load(defaultImage)
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .into(avatar);
        } else {
            Picasso.get().load(storageUrl + "/avatars/" + session.getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(defaultImage)
                    .into(avatar)
            ;
        }
    }

    /**
     * Asks for the unread notification count and switches the bell icon. It is called from
     * onCreateOptionsMenu, and its callback writes to mNotifications, which onPrepareOptionsMenu
     * fills in.
     */
    public void loadNotificationCounter() {
        String url = host + "notifications/count";
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    // A positive count switches the icon to its active version; a count of zero
                    // puts back its normal one.
                    int count = Integer.parseInt(params.get("count"));
                    if (count > 0) {
                        mNotifications.setIcon(getResources().getDrawable(R.drawable.baseline_notifications_active_white_48));
                    } else {
                        mNotifications.setIcon(getResources().getDrawable(R.drawable.baseline_notifications_white_48));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Like the notification counter, but a positive count only switches the chat icon to its
     * unread version; a zero count leaves the icon as it is.
     */
    public void loadChatCounter() {
        String url = host + "chat/count";
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    int count = Integer.parseInt(params.get("count"));
                    if (count > 0) {
                        mChat.setIcon(getResources().getDrawable(R.drawable.baseline_mark_chat_unread_white_48));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Fetches the current announcement. With status OK, the "mensaje" text goes to speak, which
     * plays it aloud whatever the user's speak-notification setting.
     */
    private void loadComunicados() {
        String url = host + "comunicados";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    speak(params.get("mensaje"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Back closes an open drawer first. With the drawer closed, Back leaves the activity only when
     * the first item (news feed) is checked; from any other section it goes back to the news feed.
     * From Wallet, for example, the first Back shows the feed and the second one exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (navigationView.getMenu().getItem(0).isChecked()) {
                super.onBackPressed();
            }else{
                MenuItem item = navigationView.getMenu().getItem(0);
                item.setChecked(true);
                onNavigationItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The counters' answers light the bell and chat items, so they are asked for once these exist.
        loadNotificationCounter();
        loadChatCounter();
        return true;
    }

    /**
     * Runs every time the menu is prepared, so every action except notifications and chat is
     * hidden again each time. It also stores the item references that the counter callbacks and
     * the other fields use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mPubishAction = menu.findItem(R.id.action_add_publication);
        mAddClientAction = menu.findItem(R.id.action_add_client);
        mEditProfileAction = menu.findItem(R.id.action_edit_profile);
        mAddFriendAction = menu.findItem(R.id.action_add_friend);
        mPubishAction.setVisible(false);
        mAddClientAction.setVisible(false);
        mEditProfileAction.setVisible(false);
        mAddFriendAction.setVisible(false);
        mNotifications = menu.findItem(R.id.action_notifications);
        mNotifications.setVisible(true);
        mChat = menu.findItem(R.id.action_chat);
        mChat.setVisible(true);
        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_suscribir_negocio).setVisible(false);
        menu.findItem(R.id.action_datos_cliente).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_scann).setVisible(false);
        menu.findItem(R.id.shipping_addresses).setVisible(false);
        menu.findItem(R.id.follow).setVisible(false);
        menu.findItem(R.id.files).setVisible(false);
        menu.findItem(R.id.action_listeners).setVisible(false);
        menu.findItem(R.id.action_add_listening).setVisible(false);
        menu.findItem(R.id.action_add_album).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);;
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.bank_accounts).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home toggles the drawer, but only once the application object holds a main fragment;
     * otherwise the click falls through to the superclass. Notifications, chat and add-game open
     * their screens and consume the click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (unomas.mainFragment != null) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        } else if (id == R.id.action_notifications) {
            Intent fintent = new Intent(getApplicationContext(), NotificationsActivity.class);
            startActivity(fintent);
            return true;
        } else if (id == R.id.action_chat) {
            Intent fintent = new Intent(getApplicationContext(), InboxActivity.class);
            startActivity(fintent);
            return true;
        } else if (id == R.id.action_add_game) {
            handleMenuAddGame();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered in onResume and unregistered in onPause, so push broadcasts only reach this
     * screen while it is in the foreground.
     */
    MessageReceiver receiver = null;

    /**
     * Each section branch hides the bar's logo and home icon, sets a title, checks the item,
     * creates a new fragment and clears the application's current publication. The fragment
     * replaces the container without a back-stack entry, so onBackPressed handles Back instead.
     * The drawer closes in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        ActionBar actionBar = getSupportActionBar();
        int id = item.getItemId();
        Fragment fragment = null;
        String title = getResources().getString(R.string.main_title);

        if (id == R.id.nav_news_feed) {
            // The news feed keeps the default main title and leaves the bar's display flags and
            // the current publication as they are.
            fragment = new MainFragment();
        } else if (id == R.id.nav_marketplace) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.marketplace);
            item.setChecked(true);
            fragment = new MarketplaceFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_pub) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_pub);
            item.setChecked(true);
            fragment = new PubFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_friends) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_friends);
            item.setChecked(true);
            fragment = new FriendsFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_followers) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.followers);
            item.setChecked(true);
            fragment = new SeguidoresFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_chat_rooms) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_chat_rooms);
            item.setChecked(true);
            fragment = new TopicsFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_concursos) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.concursos);
            item.setChecked(true);
            fragment = new ConcursosFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_apps) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.applications);
            item.setChecked(true);
            fragment = new AppsFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_find_love) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_find_your_match);
            item.setChecked(true);
            fragment = new FindLoveFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_orders) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_orders);
            item.setChecked(true);
            fragment = new OrdersFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_tickets) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.my_tickets);
            item.setChecked(true);
            fragment = new MyTicketsFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_cursos) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.courses);
            item.setChecked(true);
            fragment = new CursosFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_inversiones) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.mis_inversiones);
            item.setChecked(true);
            fragment = new MyInvestmentsFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_wallet) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_wallet);
            item.setChecked(true);
            fragment = new WalletFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_cajeros) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_cajeros);
            item.setChecked(true);
            fragment = new CajerosFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_my_gallery) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_my_gallery);
            item.setChecked(true);
            fragment = new MyGalleryFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_profile) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_profile);
            item.setChecked(true);
            fragment = new ProfileFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_change_password) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_change_password);
            item.setChecked(true);
            fragment = new ChangePasswordFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_config) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_config);
            item.setChecked(true);
            fragment = new ConfigFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_support) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.support);
            item.setChecked(true);
            fragment = new SupportFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_feedback) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_feedback);
            item.setChecked(true);
            fragment = new FeedbackFragment();
            unomas.currentPub = null;
        } else if (id == R.id.nav_about) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.nav_about);
            item.setChecked(true);
            fragment = new AboutFragment();
            unomas.currentPub = null;
        }else if (id == R.id.nav_logout) {
            // Logout creates no fragment, so the screen stays as it is while the chain runs. With
            // taxi mode on, taxi mode is turned off first and the chain then continues to
            // unregister the device; otherwise it starts at device unregister.
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            if (session.isTaxiEnable()) {
                unableTaxistaMode("cab");
            }else{
                unregisterDevice();
            }
        }

        // Set for every item, so logout also resets the title to the default main title.
        actionBar.setTitle(title);

        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Pairs with onPause, so the receiver is registered exactly once for each foreground period.
     * The not-exported flag limits it to broadcasts sent from this app.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (receiver == null)
            receiver = new MessageReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, messageFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, messageFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) unregisterReceiver(receiver);
    }

    /**
     * Location updates stop before the player is released and tagged requests are cancelled, so no
     * late fix or response runs against this activity after it is torn down.
     */
    @Override
    public void onDestroy() {
        stopLocationUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        HelperUtil.getRequestQueue(this).cancelAll(this);
        if (startSyncServiceIntent != null) {
            stopService(startSyncServiceIntent);
        }
        super.onDestroy();
    }

    /**
     * Ten actions: "GET_MESSAGE" plus nine module names. MessageReceiver handles each of them, and
     * an action added here needs a matching branch there.
     */
    private IntentFilter messageFilter() {
        IntentFilter filter = new IntentFilter("GET_MESSAGE");
        for (String action : new String[]{"notification", "friends", "tracking_request", "confirm", "topic", "access", "taxi_payment", "wallet", "ticket"}) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Dispatches on the intent action: "GET_MESSAGE" and each module action that
     * MyFirebaseMessagingService broadcasts. The dialogs are posted with a delay of 100 to 1000 ms
     * rather than shown immediately.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GET_MESSAGE")) {
                // Only the "MSG" text is read here; speak runs only when the user's profile has
                // spoken notifications turned on.
                String message = intent.getStringExtra("MSG");
                runOnUiThread(()->{
                    if (usuario.getProfile().isNotifySpeak()) {
                        speak(message);
                    }
                });
            }else if (intent.getAction().equals("notification")) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                // Only set when the extra exists, so the notification keeps whatever default image
                // the model provides.
                if (intent.getStringExtra("img_url") != null)
                    notification.setImage(intent.getStringExtra("img_url"));

                List<Dict> data = new ArrayList<>();
                Dict dict;

                // biz_id is the only entry put into the data list, and showNotificationDialog
                // looks for exactly that entry to decide whether to offer the go button.
                if (intent.getStringExtra("biz_id") != null){
                    dict = new Dict();
                    dict.setName("biz_id");
                    dict.setValue(intent.getStringExtra("biz_id"));
                    data.add(dict);
                }


                notification.setData(data);
                // The dialog is posted one second later on the main thread, not shown at once.
                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showNotificationDialog(notification);
                    },1000);

                });
            }else if (intent.getAction().equals("friends")){
                // The "tipo" extra decides the dialog: "request" gives confirm and reject buttons,
                // and any other value an info dialog with close only.
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setUserId(intent.getStringExtra("user_id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showFriendRequestDialog(notification, intent.getStringExtra("tipo"));
                    },1000);

                });

            }else if (intent.getAction().equals("tracking_request")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showTrackingRequestDialog(notification, intent.getStringExtra("tipo"), intent.getStringExtra("tracking_request_id"));
                    },1000);

                });

            }else if (intent.getAction().equals("confirm")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("logo"))
                    notification.setImage(intent.getStringExtra("logo"));

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showConfirmDialog(notification, intent.getStringExtra("type"), intent.getStringExtra("ref_id"));
                    },1000);

                });

            }else if (intent.getAction().equals("topic")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setUserId(intent.getStringExtra("user_id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showConfirmTopicDialog(notification, intent.getStringExtra("topic_id"));
                    },1000);

                });
            }else if (intent.getAction().equals("access")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showConfirmAccessDialog(notification, intent.getStringExtra("session_id"));
                    },1000);

                });

            }else if (intent.getAction().equals("taxi_payment")){
                // The ride is ended in the session as soon as the broadcast arrives, before the
                // payment dialog shows. The launch-intent path in handleFirebaseNotificationIntent
                // builds the same dialog without this call.
                session.terminarCarrera();
                String taxi_request_id = intent.getStringExtra("taxi_request_id");
                String taxi_id = intent.getStringExtra("taxi_id");
                String valor = intent.getStringExtra("valor");
                String moneda = intent.getStringExtra("moneda");
                User taxista = new User();
                taxista.setId(intent.getStringExtra("user_id"));
                taxista.setFirstName(intent.getStringExtra("name"));
                Profile profile = new Profile();
                profile.setAvatar(intent.getStringExtra("avatar"));
                profile.setGender(intent.getStringExtra("gender"));
                taxista.setProfile(profile);

                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        showTaxiPaymentConfirmation(taxi_request_id, taxi_id, valor, moneda, taxista);
                    },1000);

                });
            }else if (intent.getAction().equals("wallet")){
                // Wallet and ticket broadcasts switch the drawer section after only 100 ms, with
                // no dialog.
                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        openWalletTab();
                    },100);

                });

            }else if (intent.getAction().equals("ticket")){
                runOnUiThread(()->{
                    handler.postDelayed(()->{
                        openTicketsTab();
                    },100);

                });

            }
        }
    }

    /**
     * Selects the eighteenth top-level drawer item by position and restores the menu icon as the
     * home indicator. The position has to match the drawer menu's order.
     */
    public void openNotificationsTab() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        onNavigationItemSelected(navigationView.getMenu().getItem(17));
    }

    /**
     * Position 18 is taken as the wallet entry; openWalletTab is reached from both the broadcast
     * and the launch-intent paths.
     */
    public void openWalletTab() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        onNavigationItemSelected(navigationView.getMenu().getItem(18));
    }

    /**
     * Position 14 is taken as the tickets entry.
     */
    public void openTicketsTab() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        onNavigationItemSelected(navigationView.getMenu().getItem(14));
    }

    /**
     * Shared error listener for requests that show a progress dialog. It dismisses that dialog so
     * the screen does not stay blocked, then toasts Volley's message.
     */
    private void onErrorResponse(VolleyError error) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the notification data carried by the given intent
     */
    private void handleFirebaseNotificationIntent(Intent intent) {

        // Intents without a "module" extra only log. "notification", "friends" and
        // "tracking_request" show their dialogs at once. "confirm", "topic", "access" and
        // "taxi_payment" post theirs one second later, and the other modules start another
        // activity.
        if (intent.hasExtra("module")) {
            String module = intent.getStringExtra("module");
            Log.e("MODULE", module);
            if (module.equals("notification")) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("img_url"))
                    notification.setImage(intent.getStringExtra("img_url"));

                List<Dict> data = new ArrayList<>();
                Dict dict;

                if (intent.hasExtra("biz_id")){
                    dict = new Dict();
                    dict.setName("biz_id");
                    dict.setValue(intent.getStringExtra("biz_id"));
                    data.add(dict);
                }

                notification.setData(data);

                showNotificationDialog(notification);

            }else if (module.equals("location")) {
                // DirectionsActivity receives "_title" plus per-type title, description and image.
                // An empty image name gives an empty image string; otherwise the name goes under
                // one storage folder: images for pin and pub, photos for car and events, avatars
                // for user, order and taxi, companies for biz, job and item. For example, type
                // "user" with avatar "a.jpg" gives storageUrl + "/avatars/a.jpg".
                Intent intent_ = new Intent(getApplicationContext(), DirectionsActivity.class);
                intent_.putExtra("_title", getResources().getString(R.string.shared_location));

                if (intent.hasExtra("type")) {
                    String type = intent.getStringExtra("type");
                    intent_.putExtra("type", type);

                    if (type.equals("pin")) {
                        String title = intent.getStringExtra("pin_title");
                        String description = intent.getStringExtra("pin_description");
                        String image = intent.getStringExtra("pin_image");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/images/" + image : ""));
                    } else if (type.equals("car")) {
                        String title = intent.getStringExtra("name");
                        String description = intent.getStringExtra("description");
                        String tracked_at = intent.getStringExtra("tracked_at");
                        String image = intent.getStringExtra("photo");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("tracked_at", tracked_at);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/photos/" + image : ""));
                    }else if (type.equals("user")) {
                        String title = intent.getStringExtra("name");
                        String description = intent.getStringExtra("date");
                        String image = intent.getStringExtra("avatar");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/avatars/" + image : ""));
                    }else if (type.equals("pub")) {
                        // Besides an empty string, this type treats the literal text "null" as
                        // having no image.
                        String title = intent.getStringExtra("pub_title");
                        String description = intent.getStringExtra("pub_description");
                        String image = intent.getStringExtra("image");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("null") && !image.equals("") ? storageUrl + "/images/" + image : ""));
                    }else if (type.equals("biz")) {
                        // The "type" extra put above is overwritten with the payload's "tipo", so
                        // DirectionsActivity receives that value and not "biz".
                        String title = intent.getStringExtra("name");
                        String tipo = intent.getStringExtra("tipo");
                        String description = intent.getStringExtra("activity");
                        String image = intent.getStringExtra("logo");
                        intent_.putExtra("type", tipo);
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/companies/" + image : ""));
                    }else if (type.equals("job")) {
                        // The description is built in one of two orders. With the profile language
                        // exactly "EN", it is cargo uppercased, a space, then the phrase
                        // uppercased. Otherwise it is the phrase, a space, then cargo lowercased.
                        // For cargo "Driver" that gives "DRIVER " plus the uppercased phrase in
                        // the first case, and the phrase plus " driver" in the second.
                        String title = intent.getStringExtra("name");
                        String phrase = getResources().getString(R.string.se_requiere);
                        String cargo = intent.getStringExtra("cargo");
                        String description = (usuario.getProfile().getLang().equals("EN")) ? cargo.toUpperCase() + " " + phrase.toUpperCase() : phrase + " " + cargo.toLowerCase();
                        String image = intent.getStringExtra("logo");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/companies/" + image : ""));
                    }else if (type.equals("events")) {
                        String title = intent.getStringExtra("event_title");
                        String description = intent.getStringExtra("event_description");
                        String image = intent.getStringExtra("image");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/photos/" + image : ""));
                    }else if (type.equals("item")) {
                        String title = intent.getStringExtra("name");
                        String description = intent.getStringExtra("item");
                        String image = intent.getStringExtra("logo");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/companies/" + image : ""));
                    }else if (type.equals("order")) {
                        String order_id = intent.getStringExtra("order_id");
                        String title = intent.getStringExtra("name");
                        String description = intent.getStringExtra("description");
                        String image = intent.getStringExtra("avatar");
                        intent_.putExtra("order_id", order_id);
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", description);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/avatars/" + image : ""));
                    }else if (type.equals("taxi")) {
                        // The taxi type replaces the shared-location "_title" with the taxi one
                        // and passes the request, driver, business, user and phone ids on for the
                        // map screen.
                        intent_.putExtra("_title", getResources().getString(R.string.taxi_location));
                        String title = intent.getStringExtra("name");
                        String code  = intent.getStringExtra("code");
                        String image = intent.getStringExtra("avatar");
                        String taxi_request_id = intent.getStringExtra("taxi_request_id");
                        String taxista_id      = intent.getStringExtra("taxista_id");
                        String biz_id          = intent.getStringExtra("biz_id");
                        String user_id         = intent.getStringExtra("user_id");
                        String phone           = intent.getStringExtra("phone");
                        intent_.putExtra("title", title);
                        intent_.putExtra("description", code);
                        intent_.putExtra("taxi_request_id", taxi_request_id);
                        intent_.putExtra("taxista_id", taxista_id);
                        intent_.putExtra("biz_id", biz_id);
                        intent_.putExtra("user_id", user_id);
                        intent_.putExtra("phone", phone);
                        intent_.putExtra("image", (!image.equals("") ? storageUrl + "/avatars/" + image : ""));
                    }
                }

                // Coordinates come in as double extras and default to 0 when absent.
                double lat = intent.getDoubleExtra("lat", 0);
                double lng = intent.getDoubleExtra("lng", 0);
                intent_.putExtra("lat", lat);
                intent_.putExtra("lng", lng);
                startActivity(intent_);

            }else if (module.equals("chat")) {
                Intent intent_ = new Intent(getApplicationContext(), ChatActivity.class);
                intent_.putExtra("type", intent.getStringExtra("type"));
                intent_.putExtra("biz_id", intent.getStringExtra("biz_id"));
                intent_.putExtra("ref_id", intent.getStringExtra("ref_id"));
                intent_.putExtra("usuario_id", intent.getStringExtra("usuario_id"));
                startActivity(intent_);

            }else if (module.equals("friends")) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setUserId(intent.getStringExtra("user_id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                showFriendRequestDialog(notification, intent.getStringExtra("tipo"));

            }else if (module.equals("tracking_request")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                showTrackingRequestDialog(notification, intent.getStringExtra("tipo"), intent.getStringExtra("tracking_request_id"));
            }else if (module.equals("order")) {
                Intent intent_ = new Intent(getApplicationContext(), OrdersActivity.class);
                intent_.putExtra("order_id", intent.getStringExtra("order_id"));
                startActivity(intent_);

            }else if (module.equals("deliver")) {
                Intent intent_ = new Intent(getApplicationContext(), DeliverActivity.class);
                intent_.putExtra("order_id", intent.getStringExtra("order_id"));
                startActivity(intent_);

            }else if (module.equals("delivery")) {
                Intent intent_ = new Intent(getApplicationContext(), DeliveryActivity.class);
                intent_.putExtra("order_id", intent.getStringExtra("order_id"));
                startActivity(intent_);

            }else if (module.equals("wallet")) {
                openWalletTab();

            }else if (module.equals("ticket")) {
                openTicketsTab();
            }else if (module.equals("confirm")) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("logo"))
                    notification.setImage(intent.getStringExtra("logo"));

                handler.postDelayed(()->{
                    showConfirmDialog(notification, intent.getStringExtra("type"), intent.getStringExtra("ref_id"));
                },1000);


            }else if (module.contains("vehicle")) {
                // A substring match: any module name containing "vehicle" lands here. Only modules
                // that passed every equals check above reach it.
                Intent intent_ = new Intent(getApplicationContext(), TrackingVehicleActivity.class);

                intent_.putExtra("title", intent.getStringExtra("title"));
                intent_.putExtra("id", intent.getStringExtra("id"));
                intent_.putExtra("user_id", intent.getStringExtra("user_id"));
                intent_.putExtra("imei", intent.getStringExtra("imei"));
                intent_.putExtra("name", intent.getStringExtra("name"));
                intent_.putExtra("marca", intent.getStringExtra("marca"));
                intent_.putExtra("photo", intent.getStringExtra("photo"));
                intent_.putExtra("operadora", intent.getStringExtra("operadora"));
                intent_.putExtra("phone", intent.getStringExtra("phone"));
                intent_.putExtra("estado", intent.getStringExtra("estado"));
                intent_.putExtra("password", intent.getStringExtra("password"));
                double lat = intent.getDoubleExtra("lat", 0);
                double lng = intent.getDoubleExtra("lng", 0);
                double speed = intent.getDoubleExtra("speed", 0);
                intent_.putExtra("lat", lat);
                intent_.putExtra("lng", lng);
                intent_.putExtra("speed", speed);
                intent_.putExtra("created", intent.getStringExtra("created"));
                startActivity(intent_);

            }else if (module.equals("love_match")) {
                // "touch" opens the match screen with ref_id as the match id; any other type opens
                // a friend chat with empty business and reference ids.
                if (intent.getStringExtra("type").equals("touch")) {
                    Intent intent_ = new Intent(getApplicationContext(), LoveMatchActivity.class);
                    intent_.putExtra("title", intent.getStringExtra("title"));
                    intent_.putExtra("love_match_id", intent.getStringExtra("ref_id"));
                    startActivity(intent_);

                } else {
                    Intent intent_ = new Intent(getApplicationContext(), ChatActivity.class);
                    intent_.putExtra("type", "friend");
                    intent_.putExtra("biz_id", "");
                    intent_.putExtra("ref_id", "");
                    intent_.putExtra("usuario_id", intent.getStringExtra("usuario_id"));
                    startActivity(intent_);
                }
            } else if (module.equals("auth2")) {
                Intent intent_ = new Intent(getApplicationContext(), Auth2ConfirmationActivity.class);
                intent_.putExtra("biz_id", intent.getStringExtra("biz_id"));
                intent_.putExtra("ref_id", intent.getStringExtra("ref_id"));
                startActivity(intent_);

            }else if (module.equals("contact")) {
                Intent intent_ = new Intent(getApplicationContext(), MailContactActivity.class);
                intent_.putExtra("asunto", intent.getStringExtra("asunto"));
                intent_.putExtra("email", intent.getStringExtra("email"));
                intent_.putExtra("name", intent.getStringExtra("name"));
                intent_.putExtra("mensaje", intent.getStringExtra("mensaje"));
                startActivity(intent_);

            }else if (module.equals("topic")){
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("id"));
                notification.setUserId(intent.getStringExtra("user_id"));
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));
                if (intent.hasExtra("avatar"))
                    notification.setImage(intent.getStringExtra("avatar"));

                handler.postDelayed(()->{
                    showConfirmTopicDialog(notification, intent.getStringExtra("topic_id"));
                },1000);

            }else if (module.equals("access")){
                // This notification gets no id; the access dialog only uses its title and
                // description.
                Notification notification = new Notification();
                notification.setTitle(intent.getStringExtra("title"));
                notification.setDescription(intent.getStringExtra("description"));

                handler.postDelayed(()->{
                    showConfirmAccessDialog(notification, intent.getStringExtra("session_id"));
                },1000);

            }else if (module.equals("taxi_payment")){
                String taxi_request_id = intent.getStringExtra("taxi_request_id");
                String taxi_id = intent.getStringExtra("taxi_id");
                String valor = intent.getStringExtra("valor");
                String moneda = intent.getStringExtra("moneda");
                User taxista = new User();
                taxista.setId(intent.getStringExtra("user_id"));
                taxista.setFirstName(intent.getStringExtra("name"));
                Profile profile = new Profile();
                profile.setAvatar(intent.getStringExtra("avatar"));
                profile.setGender(intent.getStringExtra("gender"));
                taxista.setProfile(profile);

                handler.postDelayed(()->{
                    showTaxiPaymentConfirmation(taxi_request_id, taxi_id, valor, moneda, taxista);
                },1000);
            }else if (module.equals("newsfeed")) {
                // Opens the news item named by "newsfeed_id".
                Intent intent_ = new Intent(getBaseContext(), NewsfeedActivity.class);
                intent_.putExtra("newsfeed_id", intent.getStringExtra("newsfeed_id"));
                startActivity(intent_);
            }

        }else{
            Log.e("MODULE", "NOT FOUND");
        }
    }

    /**
     * The dialog cannot be cancelled and autoDismiss is off, so the pay button keeps it open. It
     * closes through the close button or a successful taxiPayment. An empty password only raises a
     * toast. Once shown, loadSaldo fills in the balance for the same currency.
     */
    private void showTaxiPaymentConfirmation(String taxi_request_id, String taxi_id, String valor, String moneda, User taxista) {
        taxi_payment_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.taxi_payment))
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_taxi_payment, true)
                .positiveText(R.string.pagar)
                .onPositive((dialog, which) -> {
                    String password = ((TextView)dialog.findViewById(R.id.password)).getText().toString().trim();

                    if (!password.isEmpty()) {
                        taxiPayment(taxi_request_id, taxi_id, valor, moneda, taxista, password);
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The amount is shown as value then currency, for example "3.50 USD".
        TextView vlr = (TextView) taxi_payment_dialog.findViewById(R.id.valor);
        vlr.setText(valor + " " + moneda);

        EditText pass = (EditText) taxi_payment_dialog.findViewById(R.id.password);
        ImageView show = (ImageView) taxi_payment_dialog.findViewById(R.id.show_pass);
        // The eye icon switches the password field between hidden and plain text by comparing its
        // current transformation method.
        show.setOnClickListener(v->{
            if (pass.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
                pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
                pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        });

        taxi_payment_dialog.show();

        loadSaldo(moneda);

    }

    /**
     * Fetches the user wallet balance in the given currency and writes it into the open payment
     * dialog. On a non-OK status the server's error text is toasted.
     */
    private void loadSaldo(String moneda) {
        String url = host + "wallet/balance";
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                        TextView saldo = (TextView) taxi_payment_dialog.findViewById(R.id.saldo);
                        saldo.setText(params.get("balance") + " " + moneda);
                } else {
                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("moneda", moneda);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Pays the ride with the typed password. On OK the payment dialog closes and the rating box
     * opens for the driver. A non-OK status toasts the server error and leaves the dialog open for
     * another try, and a malformed response toasts the connection error.
     */
    private void taxiPayment(String taxi_request_id, String taxi_id, String valor, String moneda, User taxista, String password) {
        showProgress(getResources().getString(R.string.pagando));
        String url = host + "buy/taxi";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();

            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    taxi_payment_dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagado), Toast.LENGTH_SHORT).show();
                    showTaxiRankBox(taxi_id, taxista);
                } else {
                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("taxi_request_id", taxi_request_id);
                // The amount sent is the same string shown in the dialog, unchanged; taxi_id is
                // not sent here and is only passed on to the rating box.
                params.put("amount", valor);
                params.put("moneda", moneda);
                params.put("password", password);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * The driver's avatar loads from storage when set. Otherwise the gender default is used: "m"
     * gives the male image and any other value the female one. Each of the five stars sends its
     * own score to rateUser.
     */
    private void showTaxiRankBox(String taxi, User taxista) {
        taxi_rank_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.rank_driver))
                .autoDismiss(false)
                .cancelable(false)
                .customView(R.layout.content_rank_driver, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        CircularImageView avatar = (CircularImageView) taxi_rank_dialog.findViewById(R.id.avatar);
        TextView description = (TextView) taxi_rank_dialog.findViewById(R.id.description);
        description.setText(taxista.getFirstName());

        if (taxista.getProfile().getAvatar() != null && !taxista.getProfile().getAvatar().equals("")) {
            Picasso.get().load(storageUrl + "/avatars/" + taxista.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_person_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {

            if (taxista.getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(avatar);

            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(avatar);
            }
        }

        ((ImageView)taxi_rank_dialog.findViewById(R.id.star1)).setOnClickListener((view)->{
            rateUser(taxi, taxista.getId(), 1);
        });

        ((ImageView)taxi_rank_dialog.findViewById(R.id.star2)).setOnClickListener((view)->{
            rateUser(taxi, taxista.getId(), 2);
        });

        ((ImageView)taxi_rank_dialog.findViewById(R.id.star3)).setOnClickListener((view)->{
            rateUser(taxi, taxista.getId(), 3);
        });

        ((ImageView)taxi_rank_dialog.findViewById(R.id.star4)).setOnClickListener((view)->{
            rateUser(taxi, taxista.getId(), 4);
        });

        ((ImageView)taxi_rank_dialog.findViewById(R.id.star5)).setOnClickListener((view)->{
            rateUser(taxi, taxista.getId(), 5);
        });

        taxi_rank_dialog.show();
    }

    /**
     * Fills the stars from the first up to the chosen value before the request goes out; a 3, for
     * example, fills stars one to three and leaves four and five as they were. The taxi id is sent
     * as biz_id with type "taxista", and the box closes only on OK.
     */
    public void rateUser(String taxi_id, String user_id, int value) {
        if (value >= 1)
            ((ImageView)taxi_rank_dialog.findViewById(R.id.star1)).setImageResource(R.drawable.ic_star_black_24dp);
        if (value >= 2)
            ((ImageView)taxi_rank_dialog.findViewById(R.id.star2)).setImageResource(R.drawable.ic_star_black_24dp);
        if (value >= 3)
            ((ImageView)taxi_rank_dialog.findViewById(R.id.star3)).setImageResource(R.drawable.ic_star_black_24dp);
        if (value >= 4)
            ((ImageView)taxi_rank_dialog.findViewById(R.id.star4)).setImageResource(R.drawable.ic_star_black_24dp);
        if (value >= 5)
            ((ImageView)taxi_rank_dialog.findViewById(R.id.star5)).setImageResource(R.drawable.ic_star_black_24dp);

        String url = host + "ranks/store";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.thank_you),Toast.LENGTH_SHORT).show();
                    taxi_rank_dialog.dismiss();
                }else{
                    Toast.makeText(getApplicationContext(), params.get("error"),Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();

            }

        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion),Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("user_id", user_id);
                params.put("biz_id", taxi_id);
                params.put("type", "taxista");
                params.put("value", String.valueOf(value));
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * The confirm button joins the topic through confirmTopicRequest, and close only dismisses.
     * The image loads from the avatars folder only when the notification has a non-empty image.
     */
    public void showConfirmTopicDialog(Notification notification, String topic_id) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(notification.getTitle())
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive((dialog12, which) -> {
                    confirmTopicRequest(topic_id, notification.getId());
                })
                .negativeText(R.string.close)
                .onNegative((dialog1, which) -> {
                    dialog1.dismiss();
                })
                .build();

        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(notification.getDescription());

        if (!notification.getImage().equals("")) {
            Picasso.get().load(storageUrl + "/avatars/" + notification.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);

        }

        dialog.show();
    }

    /**
     * The positive button is the one that denies and sends the request; the allow button only
     * closes the dialog and sends nothing.
     */
    public void showConfirmAccessDialog(Notification notification, String session_id) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(notification.getTitle())
                .content(notification.getDescription())
                .positiveText(R.string.deny)
                .onPositive((dialog1, which) -> {
                    denyAccess(session_id);
                })
                .negativeText(R.string.allow)
                .build();

        dialog.show();
    }

    /**
     * Tells the server to deny the given session. On OK a toast confirms it; otherwise the
     * server's error is shown on the content view.
     */
    private void denyAccess(String session_id) {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "access/deny";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }else {
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("session_id", session_id);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);
    }

    /**
     * Joins the topic and, on OK, opens its chat. The "topic" field arrives as JSON text and is
     * parsed again into a second map. "members" must be an integer string, and "joined" counts as
     * true only for "true".
     */
    private void confirmTopicRequest(String topic_id, String notification_id) {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "topics/join";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    JSONObject jsot = new JSONObject(params.get("topic"));
                    Iterator iteratort = jsot.keys();
                    Map<String, String> params2 = new HashMap<>();

                    while (iteratort.hasNext()) {
                        String key = (String) iteratort.next();
                        params2.put(key, jsot.getString(key));
                    }

                    Topic topic = new Topic();
                    topic.setId(params2.get("id"));
                    topic.setUserId(params2.get("user_id"));
                    topic.setName(params2.get("name"));
                    topic.setPortada(params2.get("portada"));
                    topic.setMembers(Integer.parseInt(params2.get("members")));
                    topic.setJoined(Boolean.parseBoolean(params2.get("joined")));
                    Intent intent = new Intent(getApplicationContext(), TopicChatActivity.class);
                    intent.putExtra("topic_id", topic.getId());
                    intent.putExtra("topic_user_id", topic.getUserId());
                    intent.putExtra("topic_name", topic.getName());
                    intent.putExtra("topic_image", topic.getPortada());
                    intent.putExtra("topic_members", topic.getMembers());
                    intent.putExtra("topic_joined", topic.getJoined());
                    startActivity(intent);
                }else {
                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", topic_id);
                params.put("notification_id", notification_id);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);
    }

    /**
     * With autoDismiss off, confirm closes the dialog only once it can send. For type "cuartos" it
     * needs an album chosen first; otherwise it toasts and stays open. The image comes from the
     * companies folder.
     */
    public void showConfirmDialog(Notification notification, String type, String ref_id) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(notification.getTitle())
                .autoDismiss(false)
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive((dialog12, which) -> {
                    if (currentAlbum == null && type.equals("cuartos")) {
                        Toast.makeText(this, getResources().getString(R.string.select_album), Toast.LENGTH_SHORT).show();
                    }else {
                        dialog12.dismiss();
                        confirmRequest(type, ref_id, notification.getId());
                    }
                })
                .negativeText(R.string.close)
                .onNegative((dialog1, which) -> {
                    dialog1.dismiss();
                })
                .build();

        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(notification.getDescription());

        if (!notification.getImage().equals("")) {
            Picasso.get().load(storageUrl + "/companies/" + notification.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);

        }

        // Only "cuartos" shows the album row; its button opens the album picker, whose row click
        // writes the choice back to album_btn and currentAlbum.
        if (type.equals("cuartos")) {
            LinearLayout opt = (LinearLayout) dialog.findViewById(R.id.opt_wrapper);
            opt.setVisibility(View.VISIBLE);
            album_btn = (Button) dialog.findViewById(R.id.album_btn);
            album_btn.setOnClickListener(v -> showAlbumsDialog());
        }

        dialog.show();
    }

    /**
     * Shows the picker right away and fills its list when the private-albums response arrives.
     * Each entry of the "albums" array is read for "_id" and "name".
     */
    private void showAlbumsDialog() {
        albums_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_album))
                .customView(R.layout.content_albums, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        final ListView lv = (ListView) albums_dialog.findViewById(R.id.list_albums);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "albums/privates";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    ArrayList<Album> listData = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(params.get("albums"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jso = jsonArray.getJSONObject(i);
                        iterator = jso.keys();
                        params = new HashMap<>();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            params.put(key, jso.getString(key));
                        }

                        Album album = new Album();
                        album.setId(params.get("_id"));
                        album.setName(params.get("name"));
                        listData.add(album);
                    }

                    lv.setAdapter(new AlbumsListAdapter(this, listData));

                }else{
                    Toast.makeText(this, params.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);

        albums_dialog.show();
    }

    /**
     * Builds the endpoint from type and reference id: type "cuartos" with ref_id "42" posts to
     * host + "cuartos/42/confirm".
     */
    private void confirmRequest(String type, String ref_id, String notification_id) {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + type + "/" + ref_id + "/confirm";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
                }else {
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // getParams runs when Volley builds the body, so album_id reflects currentAlbum at
                // send time, and it is sent for any type once an album has been chosen.
                if (currentAlbum != null)
                    params.put("album_id", currentAlbum.getId());
                params.put("notification_id", notification_id);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);
    }

    /**
     * Type "request" gives confirm and reject buttons that each send their action; any other type
     * shows the details with close only.
     */
    public void showTrackingRequestDialog(Notification notification, String type, String tracking_request_id) {
        MaterialDialog dialog;
        if (type.equals("request")) {
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_friend_request, true)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog1, which) -> {

                        requestTracking("confirm", tracking_request_id, notification.getId());
                    })
                    .negativeText(R.string.reject)
                    .onNegative((dialog1, which) -> {

                        requestTracking("reject", tracking_request_id, notification.getId());
                    })
                    .build();

        } else {
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_friend_request, true)
                    .negativeText(R.string.close)
                    .build();

        }

        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(notification.getDescription());

        if (!notification.getImage().equals("")) {
            Picasso.get().load(storageUrl + "/avatars/" + notification.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_person_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);

        }

        dialog.show();
    }

    /**
     * Type "request" gives confirm and reject buttons that send the action with the sender's user
     * id; any other type only closes. In both cases tapping the avatar or the text opens the
     * sender's profile.
     */
    public void showFriendRequestDialog(Notification notification, String type) {
        MaterialDialog dialog;
        if (type.equals("request")) {
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_friend_request, true)
                    .positiveText(R.string.confirm)
                    .onPositive((dialog1, which) -> {
                        requestFriendship("confirm", notification.getUserId(), notification.getId());
                    })
                    .negativeText(R.string.reject)
                    .onNegative((dialog1, which) -> {
                        requestFriendship("reject", notification.getUserId(), notification.getId());
                    })
                    .build();

        } else {
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_friend_request, true)
                    .negativeText(R.string.close)
                    .build();

        }

        CircularImageView avatar = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(notification.getDescription());

        if (!notification.getImage().equals("")) {
            Picasso.get().load(storageUrl + "/avatars/" + notification.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_person_black_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);

        }

        avatar.setOnClickListener((view)->{
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", notification.getUserId());
            startActivity(intent);
        });

        description.setOnClickListener((view)->{
            Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", notification.getUserId());
            startActivity(intent);
        });

        dialog.show();
    }

    /**
     * The action is put into the path, so "confirm" posts to host + "tracking/friends/confirm".
     * The toast on OK follows the action: confirmed for "confirm", rejected for anything else.
     */
    public void requestTracking(String action, String tracking_request_id, String notification_id) {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "tracking/friends/" + action;
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    if (action.equals("confirm")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracking_request_id", tracking_request_id);
                params.put("notification_id", notification_id);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);
    }

    /**
     * The path follows the action, "friends/confirm" or "friends/reject", and friend_id is the
     * sender's user id taken from the notification.
     */
    public void requestFriendship(String action, String friend_id, String notification_id) {
        showProgress(getResources().getString(R.string.wait));
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "friends/" + action;
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    if (action.equals("confirm")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("friend_id", friend_id);
                params.put("notification_id", notification_id);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);
    }

    /**
     * The go button appears only when the data list holds a biz_id entry, and it opens that
     * business's profile. The image is loaded from the notification's value as a full address,
     * with no storage prefix; without one the image view is hidden. The notification is marked
     * read as soon as the dialog shows.
     */
    public void showNotificationDialog(Notification notification) {
        MaterialDialog dialog;
        boolean hasBiz = false;
        for (Dict dict : notification.getData()){
            if (dict.getName().equals("biz_id")) {
                hasBiz = true;
            }
        }

        if (hasBiz) {
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_notification, true)
                    .positiveText(R.string.go)
                    .onPositive((dialog1, which) -> {
                        for (Dict dict : notification.getData()){
                            if (dict.getName().equals("biz_id")) {
                                String biz_id = dict.getValue();
                                Intent intent = new Intent(getApplicationContext(), BusinessProfileActivity.class);
                                intent.putExtra("biz_id", biz_id);
                                startActivity(intent);
                            }
                        }
                    })
                    .negativeText(R.string.close)
                    .build();
        }else{
            dialog = new MaterialDialog.Builder(this)
                    .title(notification.getTitle())
                    .customView(R.layout.content_notification, true)
                    .negativeText(R.string.close)
                    .build();
        }

        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(notification.getDescription());

        ImageView image = (ImageView) dialog.findViewById(R.id.image);

        if (!notification.getImage().equals("")) {
            Picasso.get().load(notification.getImage())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(image);

        }else{
            image.setVisibility(View.GONE);
        }

        dialog.show();

        markAsRead(notification);
    }

    /**
     * Marks one notification read and ignores both the response and any error.
     */
    private void markAsRead(Notification notification) {
        RequestQueue rq = HelperUtil.getRequestQueue(this);

        String url = host + "notifications/readed";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

        }, error -> {
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("id", notification.getId());
                return params;
            }

        };


        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Puts the bar back to its default: app-name title, menu icon as the home indicator, no logo
     * and no custom view.
     */
    public void showDefaultToolbar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Creates a new indeterminate dialog that can't be cancelled, with a transparent window
     * background, and stores it in progressDialog. Any exception while building or showing it is
     * swallowed.
     */
    public void showProgress(String text) {
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(text);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (Exception e){

        }
    }

    /**
     * The request code is ignored: any permission answer re-tests the full required set, and
     * location updates start only when all of it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (allPermissionsGranted()) {
            initializeLocationManager();
            startLocationUpdates();
        }
    }

    private void handleMenuAddGame() {
        Intent intent = new Intent(getApplicationContext(), AddGameActivity.class);
        startActivity(intent);
    }


    /**
     * The file path is resolved before the request is queued. Reading, encoding and typing the
     * file happen in getParams, when Volley builds the body. The upload is sent with type
     * "avatar", and on OK the returned file name becomes the session avatar.
     */
    public void uploadPinImage(final Uri fileUri) {
        final String filePath = FilePath.getPath(this, fileUri);

        showProgress(getResources().getString(R.string.uploading));

        RequestQueue rq = HelperUtil.getRequestQueue(this);
        String url = host + "uploads/image";
        Log.e("URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    String filename = params.get("filename");

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();

                    session.updateAvatarSession(filename);

                    // The profile fragment reloads only if the application holds one; then the
                    // drawer avatar is refreshed through the application's reference to this
                    // activity and loaded once more directly from the new file name.
                    if (unomas.profileFragment != null) unomas.profileFragment.loadList();
                    unomas.mainActivity.updateAvatar();
                    Picasso.get().load(storageUrl + "/avatars/" + filename)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .into(avatar);

                }else {
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                File file = new File(filePath);
                Uri contentUri = Uri.fromFile(file);

                params.put("token", usuario.getAuthToken());
                params.put("image", Utils.getStringImage(contentUri));
                params.put("filename", file.getName());
                params.put("content-type", Utils.getContentType(file));
                params.put("type", "avatar");

                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        request.setTag(this);
        rq.add(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called once the first location fix and the Firebase token are available. It sends the device
     * id, position, phone, app version and token. On OK, has_cab is set true or false from whether
     * the value equals "1", while has_biz and has_domain are only ever set true. An "expired"
     * status shows a progress message and starts device unregister.
     */
    private void registerDevice(String firebase_token) {
        final String device_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        String url = host + "devices/register";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    session.updateHasCab(params.get("has_cab").equals("1"));

                    if (params.get("has_biz").equals("1"))
                        session.updateHasBiz(true);

                    if (params.get("has_domain").equals("1"))
                        session.updateHasDomain(true);

                    session.updateDeviceID(device_id);

                }else{
                    if ("expired".equals(status)) {
                        showProgress(getResources().getString(R.string.session_expired));
                        unregisterDevice();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                // Never null here: lastLocation was filled by the listener constructors and
                // updated by the fix that led to this call.
                params.put("lat", String.valueOf(lastLocation.getLatitude()));
                params.put("lng", String.valueOf(lastLocation.getLongitude()));
                params.put("phone", usuario.getProfile().getPhone());
                params.put("platform", "Android");
                try {
                    params.put("version", getPackageManager().getPackageInfo(getPackageName(),0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                params.put("device_id", device_id);
                params.put("firebase_token", firebase_token);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Turns one taxi mode off on the server ("enable" is "0"). After "cab" succeeds, "moto" runs
     * next if that mode is on, and otherwise device unregister. After "moto", unregister always
     * follows. A failed step toasts the error and ends the logout chain.
     */
    private void unableTaxistaMode(final String tipo) {
        showProgress(getResources().getString(R.string.disabling_taxi_mode));
        String url = host + "taxista/mode";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    if (tipo.equals("cab")) {
                        session.disableTaxi();
                        if (session.isMotoTaxiEnable()) {
                            unableTaxistaMode("moto");
                        }else{
                            unregisterDevice();
                        }
                    }else{
                        session.disableMotoTaxi();
                        unregisterDevice();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("enable", "0");
                params.put("driver_id", session.getDriverId());
                params.put("tipo", tipo);
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * On OK the five local newsfeed and marketplace tables are emptied and the server logout
     * follows. Any other status goes straight to exit, which clears the local session without the
     * server logout.
     */
    private void unregisterDevice() {
        String url = host + "devices/unregister";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    new Delete().from(Newsfeed.class).execute();
                    new Delete().from(NewsfeedPromo.class).execute();
                    new Delete().from(NewsfeedItem.class).execute();
                    new Delete().from(MarketplaceFilter.class).execute();
                    new Delete().from(MarketplaceCat.class).execute();

                    logout();
                }else{
                    exit();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("device_id", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
                params.put("platform", "Android");
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Ends the server session. Only an OK answer reaches exit; otherwise the error is shown, and
     * the user stays logged in here.
     */
    private void logout() {
        showProgress(getResources().getString(R.string.logging_out));
        String url = host + "logout";
        Log.e("URL", url);
        RequestQueue rq = HelperUtil.getRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jso = new JSONObject(response);
                Iterator iterator = jso.keys();

                Map<String, String> params = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    params.put(key, jso.getString(key));
                }

                String status = params.get("status");
                if ("OK".equals(status)) {
                    exit();
                }else{
                    ShowMessage.danger(params.get("error"), findViewById(android.R.id.content));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            onErrorResponse(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        request.setTag(this);
        rq.add(request);
    }

    /**
     * Checks one permission against the current grant state through the compat helper.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * From Android 13 on, the two storage permissions are left out of the list.
     */
    private String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.INTERNET};
        }
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Returns false at the first permission not yet granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            boolean isGranted = isPermissionGranted(this, permission);
            if (!isGranted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the runtime permissions the application still needs
     */
    private void getRuntimePermissions() {

        // Asks only for the permissions not yet granted, and skips the prompt when none remain.
        List<String> allNeededPermissions = new ArrayList<>();

        for (String permission : getRequiredPermissions()) {
            boolean isGranted = isPermissionGranted(this, permission);
            if (!isGranted) {
                allNeededPermissions.add(permission);
            }

        }
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }

    }

    /**
     * Credentials come from the Cognito identity pool in the identity_id resource, in MY_REGION,
     * and are cached between runs by the provider.
     */
    private void initPollyClient() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                getResources().getString(R.string.identity_id), // ID pool
                MY_REGION // Region
        );
        this.client = new AmazonPollyPresigningClient(credentialsProvider);
    }

    /**
     * After each playback the player releases itself and a new one takes its place, so speak
     * always finds a player it can give a fresh data source. The error listener returns false, and
     * MediaPlayer then calls the completion listener, so a failed clip is replaced the same way.
     * Playback starts as soon as preparation ends.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            setupNewMediaPlayer();
        });

        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            return false;
        });
    }

    /**
     * Maps the profile language to a Polly voice id and language code; for instance "fr" gives
     * Chantal and fr-CA, and any unlisted code falls to the default branch. speak only reads the
     * id.
     */
    private void setupVoice() {
        voice = new Voice();

        switch (usuario.getProfile().getLang()) {
            case "en":
                voice.setId("Salli");
                voice.setLanguageCode("en-US");
                break;
            case "fr":
                voice.setId("Chantal");
                voice.setLanguageCode("fr-CA");
                break;
            case "de":
                voice.setId("Vicki");
                voice.setLanguageCode("de-DE");
                break;
            case "it":
                voice.setId("Carla");
                voice.setLanguageCode("it-IT");
                break;
            case "pt":
                voice.setId("Vitoria");
                voice.setLanguageCode("pt-BR");
                break;
            case "es":
                voice.setId("Penelope");
                voice.setLanguageCode("es-US");
                break;
            default:
                voice.setId("Penelope");
                voice.setLanguageCode("pt-BR");
        }

        voice.setName(getResources().getString(R.string.bot_name));
    }

    /**
     * Presigning needs no UI, so it runs on a new thread. Touching the player is moved back to the
     * UI thread, the thread the player's callbacks were set up on. Errors at either step are
     * printed and the text is not spoken.
     */
    public void speak(String speech) {
        Thread t = new Thread(() -> {
            try {
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                .withText(speech).withVoiceId(voice.getId())
                                .withOutputFormat(OutputFormat.Mp3);

                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                // A player that is still playing is released, not reused; a fresh one is built
                // before the new data source is set. setDataSource is only valid on a player in
                // its idle state.
                runOnUiThread(() -> {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.release();
                            setupNewMediaPlayer();
                        }

                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        t.start();
    }

    /**
     * With audio recording allowed, this opens a bottom sheet holding a Lex voice view set up with
     * the bot name, alias, identity pool and region, then plays a greeting clip in the profile
     * language ("es", "en", or the default clip for anything else). When the clip ends, the voice
     * view is clicked for the user and the clip's player is released. Without permission, it only
     * asks on Android 6 and later.
     */
    public void handleVoiceInteraction() {
        // Check for record audio permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {

            BottomSheet.Builder voiceViewBuilder = new BottomSheet.Builder(this);

            // Initialize the InteractiveVoiceView
            @SuppressLint("InflateParams") final View voiceInterfaceView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.bottom_voice_search, null);
            voiceView = voiceInterfaceView.findViewById(R.id.voiceInterface);

            voiceView.setInteractiveVoiceListener(this);

            // Configure the ViewAdapter with the InteractionConfig.
            voiceView.getViewAdapter()
                    .setCredentialProvider(AWSMobileClient.getInstance());
            voiceView.getViewAdapter().setInteractionConfig(
                            new InteractionConfig(
                                    getString(R.string.bot_name),
                                    getString(R.string.bot_alias),
                                    getResources().getString(R.string.identity_id)));
            voiceView.getViewAdapter()
                    .setAwsRegion(getString(R.string.lex_region));

            voiceView.setColorVoiceAnimation("#c30f0e");

            voiceViewBuilder.setCustomView(voiceInterfaceView);
            voiceViewBuilder.show();

            int voiceForClick = R.raw.emquetepossoajudar;

            if (usuario.getProfile().getLang().equals("es")) {
                voiceForClick = R.raw.enquetepuedoayudar;
            } else if (usuario.getProfile().getLang().equals("en")) {
                voiceForClick = R.raw.whatcanihelpyouwith;
            }

            MediaPlayer mp = MediaPlayer.create(this, voiceForClick);

            mp.setOnCompletionListener(mp1 -> {
                voiceView.performClick();
                mp1.release();
            });
            mp.start();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request record audio permission
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_RECORDING_PERMISSIONS_RESULT);
        }
    }

    /**
     * Fills the shared search parameters for the recognized intent; nothing here moves to another
     * screen. Business search is limited to the user's country. Item search and generic search use
     * distance 50, and generic search sets no type. The taxi intents also set the response type.
     * Unknown intents change nothing.
     */
    @Override
    public void dialogReadyForFulfillment(@NonNull Map<String, String> slots, @NonNull String intent) {
        Log.e("LEX",
                String.format(Locale.US,
                        "Dialog ready for fulfillment:\n\tIntent: %s\n\tSlots: %s",
                        intent,
                        slots.toString()));

        if (intent.equals("SearchBusiness")) {
            unomas.searchParameters.init();
            unomas.searchParameters.setType("biz");
            unomas.searchParameters.setToken(slots.get("BusinessName"));
            unomas.searchParameters.setProximity("country");
            unomas.searchParameters.setCountry(usuario.getProfile().getCountry().getId());
            unomas.searchParameters.setSpeak(true);

        } else if (intent.equals("SearchItem")) {
            unomas.searchParameters.init();
            unomas.searchParameters.setType("item");
            unomas.searchParameters.setCountry(usuario.getProfile().getCountry().getId());
            unomas.searchParameters.setToken(slots.get("ProductName"));
            unomas.searchParameters.setDistance(50);
            unomas.searchParameters.setSpeak(true);

        } else if (intent.equals("Search")) {
            unomas.searchParameters.init();
            unomas.searchParameters.setCountry(usuario.getProfile().getCountry().getId());
            unomas.searchParameters.setToken(slots.get("token"));
            unomas.searchParameters.setDistance(50);
            unomas.searchParameters.setSpeak(true);

        }else if (intent.equals("RequestTaxi")) {
            unomas.searchParameters.init();
            unomas.searchParameters.setType("taxis");
            unomas.responseParam.setType("taxi");
            unomas.searchParameters.setSpeak(true);

        }else if (intent.equals("RequestMototaxi")) {
            unomas.searchParameters.init();
            unomas.searchParameters.setType("mototaxis");
            unomas.responseParam.setType("mototaxi");
            unomas.searchParameters.setSpeak(true);
        }
    }

    /**
     * Only logs the bot's content type, text reply and transcript; fulfillment happens in
     * dialogReadyForFulfillment.
     */
    @Override
    public void onResponse(Response response) {
        Log.e("LEX", "getContentType: " + response.getContentType());
        Log.e("LEX", "Bot response: " + response.getTextResponse());
        Log.e("LEX", "Transcript: " + response.getInputTranscript());
    }

    @Override
    public void onError(String responseText, Exception e) {
        Log.e("LEX", "Error: " + responseText, e);
    }

   /**
    * The completion receiver is registered before the download is queued, so a quick download
    * can't finish unseen. The file goes to the public Downloads folder as unomas.apk, on Wi-Fi or
    * mobile data, with a notification shown during and after.
    */
   private void downloadAPK() {
        Uri downloadUri = Uri.parse("https://downloads.example/files/unomas.apk");
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        path.mkdirs();

        registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setMimeType(getMimeType(downloadUri.toString()))
                .setTitle("unomas.apk")
                .setDescription(getResources().getString(R.string.downloading));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "unomas.apk");
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Returns null when the address has no recognizable extension or the type map has no entry for
     * it.
     */
    private String getMimeType(String url) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    /**
     * Reacts only to the download-complete action; a missing download id reads as 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the finished download by id and opens it only when the status is successful and a
     * local address exists. The cursor is closed on every path through the lookup.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * The read-permission flag lets the opening app read the downloaded file; when no app can
     * handle the type, a long toast says so.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Logs, at debug level, the Base64 form of the SHA digest of each signing certificate of the
     * package.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "ec.unomas.app",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetched once from the application context and reused by start and stop.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * The network provider is requested first. A SecurityException there skips the GPS request as
     * well, while an IllegalArgumentException (for example no such provider) is logged and GPS is
     * still tried. Either way, a toast asks to turn on location when both providers are off.
     */
    private void startLocationUpdates() {
        boolean enabled = true;

        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL,
                    LOCATION_DISTANCE, mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            enabled = false;
        } catch (IllegalArgumentException ex) {
            Log.d("GPS", ex.getMessage());
        }

        if (enabled) {
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (java.lang.SecurityException ex) {
                Log.d("GPS", ex.getMessage());
            }

        }

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();

        }else{
            Log.e("GPS", "enabled");
        }
    }

    /**
     * Removes both listeners, each in its own try, so a failure on one still removes the other.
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
     * Two instances share the activity's lastLocation. The first fix from either provider is
     * copied in, both listeners are removed, so updates stop after one fix, and then the position
     * and a fresh Firebase token go to session and server.
     */
    private class LocationListener implements android.location.LocationListener

    {

        /**
         * Replaces the shared lastLocation, so the last listener created sets its provider, the
         * network one in mLocationListeners.
         */
        public LocationListener(String provider)

        {

            lastLocation = new Location(provider);

        }



        /**
         * set copies the fix into the shared object, so registerDevice reads it later. Exceptions
         * in the token callback, a failed token task included, are swallowed, so no device
         * registration happens.
         */
        @Override

        public void onLocationChanged(Location location)

        {

            lastLocation.set(location);
            stopLocationUpdates();

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        try {
                            session.setLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                            String newToken = Objects.requireNonNull(task.getResult()).getToken();
                            registerDevice(newToken);
                        } catch (Exception e) {

                        }
                    });

        }

        @Override

        public void onProviderDisabled(String provider)

        {

        }



        @Override

        public void onProviderEnabled(String provider)

        {

        }



        @Override

        public void onStatusChanged(String provider, int status, Bundle extras)

        {

        }

    }

    /**
     * The order is what the code relies on: index 0 is the GPS listener and index 1 the network
     * one, matching startLocationUpdates, and the network one is built last and so sets
     * lastLocation.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {

            new LocationListener(LocationManager.GPS_PROVIDER),

            new LocationListener(LocationManager.NETWORK_PROVIDER)

    };

    /**
     * Dismisses any progress dialog, tells the socket server the user left, and clears the local
     * session, then finishes after 500 ms instead of at once.
     */
    public void exit() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        mSocket.emit("unregister", usuario.getId());

        session.logoutUser();

        handler.postDelayed(this::finish,500);
    }

    /**
     * Lists private albums in the picker. Recycled rows reuse their holder, and each bind stores
     * the row's album in the holder so the click listener reads the current album, not the one the
     * row first showed.
     */
    private class AlbumsListAdapter extends BaseAdapter {
        private ArrayList<Album> listData;

        private LayoutInflater layoutInflater;

        private AlbumsListAdapter(Context context, ArrayList<Album> listData) {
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

                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.album = listData.get(position);

            holder.name.setText(listData.get(position).getName());

            // A row click records the album for the next confirmation, shows its name on the
            // confirm dialog's button and closes the picker.
            convertView.setOnClickListener((view)->{
                ViewHolder h = (ViewHolder) view.getTag();
                currentAlbum = h.album;
                album_btn.setText(h.album.getName());
                albums_dialog.dismiss();
            });

            return convertView;
        }

        class ViewHolder {
            Album album;
            TextView name;
        }
    }
}

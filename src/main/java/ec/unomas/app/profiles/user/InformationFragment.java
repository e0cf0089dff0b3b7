/*
 * Shows the information tab of a user profile: follower counters, about-me text, location, a
 * shareable profile link, social buttons and horizontal strips of photos, videos and friends. Data
 * comes either from fields the host UserProfileActivity already holds or from a POST to the
 * profile endpoint, whose JSON is flattened into string maps and turned into User, Photo, Video
 * and Friend objects. fillProfile and the three fill methods then reveal the cards that have
 * content. Follower and following lists open in popups that run their own delayed requests, and
 * removing a friend asks for confirmation before posting to the delete endpoint.
 */
package ec.unomas.app.profiles.user;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.VideoActivity;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Follower;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.ListPhotosActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only inside a UserProfileActivity. onCreateView and several callbacks cast the host
 * activity to that class to read cached data and push results back, so any other host fails with
 * ClassCastException.
 */
public class InformationFragment extends Fragment {

    private TextView about_me_txt;
    private TextView about_me;
    private TextView ver_gallery;
    private TextView ver_videos;
    private TextView ver_about_me;
    private TextView country_city_txt;
    private TextView website_txt;
    private TextView delete_friend_txt;
    private TextView following_txt;
    private TextView followers_txt;
    private View mProgressView;
    private RelativeLayout country_wrapper;
    private RelativeLayout website_wrapper;
    private CardView about_me_card;
    private CardView card_gallery;
    private CardView card_videos;
    private CardView card_friends;
    private CardView card_social;
    private CardView stats_card;
    private FloatingActionButton linkedin_btn;
    private FloatingActionButton facebook_btn;
    private FloatingActionButton twitter_btn;
    private FloatingActionButton youtube_btn;
    private FloatingActionButton instagram_btn;
    private FloatingActionButton whatsapp_btn;
    private RecyclerView galleryRecyclerView;
    private RecyclerView videoRecyclerView;
    private RecyclerView friendsRecyclerView;
    /**
     * The profile being displayed. It is set from the host activity or by loadUser, and every
     * click handler wired in fillProfile reads it when clicked, so those handlers assume a profile
     * has already been loaded.
     */
    private User currentUser;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * fragment. It is used only to delay the follower and following requests.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * Prefix placed in front of the /avatars/, /photos/, /videos/ and /companies/ paths for every
     * image and video address this fragment builds.
     */
    private String s3;
    /**
     * Base API address. Endpoint paths such as profile/{id} and friends/delete are appended with
     * no separator, so the resource value must end with a slash.
     */
    private String host;
    /**
     * Cached in onCreateView and used by network callbacks and adapters instead of calling
     * getActivity again. Only the two loadUser listeners check getActivity before using it.
     */
    private FragmentActivity activity;
    private UNOMAS unomas;
    /**
     * The signed-in user read from the session, holding only id and auth token. The token is sent
     * with all four requests here, and the id decides whether the viewed profile belongs to
     * someone else.
     */
    private User usuario = new User();
    SessionManager session;

    public InformationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        // The application object is cast to UNOMAS so ver_gallery can hand the viewed user to the
        // photo list screen through it.
        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        session = new SessionManager(activity.getApplicationContext());
        // The session map is read by the keys "_id" and "auth_token". Only those two values are
        // copied into usuario.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Both addresses come from string resources, so they can differ per build or locale
        // without code changes.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mProgressView = view.findViewById(R.id.loading_progress);
        stats_card = (CardView) view.findViewById(R.id.stats_card);
        about_me_txt = (TextView) view.findViewById(R.id.about_me_txt);
        ver_about_me = (TextView) view.findViewById(R.id.ver_about_me);
        about_me = (TextView) view.findViewById(R.id.about_me);
        ver_gallery = (TextView) view.findViewById(R.id.ver_gallery);
        ver_videos = (TextView) view.findViewById(R.id.ver_videos);
        about_me_card = (CardView) view.findViewById(R.id.about_me_card);
        card_gallery = (CardView) view.findViewById(R.id.card_gallery);
        card_videos = (CardView) view.findViewById(R.id.card_videos);
        card_friends = (CardView) view.findViewById(R.id.card_friends);
        card_social = (CardView) view.findViewById(R.id.card_social);
        linkedin_btn = (FloatingActionButton) view.findViewById(R.id.linkedin_btn);
        facebook_btn = (FloatingActionButton) view.findViewById(R.id.facebook_btn);
        twitter_btn = (FloatingActionButton) view.findViewById(R.id.twitter_btn);
        youtube_btn = (FloatingActionButton) view.findViewById(R.id.youtube_btn);
        instagram_btn = (FloatingActionButton) view.findViewById(R.id.instagram_btn);
        whatsapp_btn = (FloatingActionButton) view.findViewById(R.id.whatsapp_btn);
        country_city_txt = (TextView) view.findViewById(R.id.country_city_txt);
        country_wrapper = (RelativeLayout) view.findViewById(R.id.country_wrapper);
        website_wrapper = (RelativeLayout) view.findViewById(R.id.website_wrapper);
        website_txt = (TextView) view.findViewById(R.id.website_txt);
        delete_friend_txt = (TextView) view.findViewById(R.id.delete_friend_txt);
        following_txt = (TextView) view.findViewById(R.id.following_txt);
        followers_txt = (TextView) view.findViewById(R.id.followers_txt);

        // loading
        mProgressView.setVisibility(View.VISIBLE);
        // Every section that needs profile data starts hidden, with the loading view visible.
        // fillProfile later reverses this. The gallery and video cards are not touched here; their
        // own fill methods show or hide them.
        delete_friend_txt.setVisibility(View.GONE);
        stats_card.setVisibility(View.GONE);
        ver_about_me.setVisibility(View.GONE);
        about_me_card.setVisibility(View.GONE);
        card_friends.setVisibility(View.GONE);
        card_social.setVisibility(View.GONE);
        country_wrapper.setVisibility(View.GONE);
        website_wrapper.setVisibility(View.GONE);

        ver_about_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This link is visible only when fillProfile had to shorten the about-me text. It
                // opens the untruncated text in a dialog.
                showAboutBox();
            }
        });

        ver_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the viewed user to ListPhotosActivity through a field on the shared
                // application object rather than an intent extra. That field must be set before
                // startActivity so the new screen finds it.
                unomas.currentUser = currentUser;
                Intent intent = new Intent(activity.getApplicationContext(), ListPhotosActivity.class);
                startActivity(intent);
            }
        });

        // Photo Gallery
        galleryRecyclerView = (RecyclerView) view.findViewById(R.id.gallery_recycler_view);
        // Each strip gets its own horizontal LinearLayoutManager. A RecyclerView shows no items
        // without a layout manager, and one manager cannot be attached to two views.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(activity);
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryRecyclerView.setLayoutManager(horizontalLayoutManagaer);

        // Video Gallery
        videoRecyclerView = (RecyclerView) view.findViewById(R.id.gallery_video_recycler_view);
        LinearLayoutManager videoLayoutManager = new LinearLayoutManager(activity);
        videoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        videoRecyclerView.setLayoutManager(videoLayoutManager);

        // Friends
        friendsRecyclerView = (RecyclerView) view.findViewById(R.id.friends_recycler_view);
        LinearLayoutManager friendsLayoutManager = new LinearLayoutManager(activity);
        friendsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        friendsRecyclerView.setLayoutManager(friendsLayoutManager);

        // There are two paths. If the activity already holds a user, its cached socio flag,
        // photos, videos and friends are rendered at once with no request. Otherwise the user_id
        // extra of the activity's intent is fetched from the server.
        if (((UserProfileActivity)activity).currentUser != null) {
            currentUser = ((UserProfileActivity)activity).currentUser;
            fillProfile(view, ((UserProfileActivity)activity).socio);
            fillGallery(((UserProfileActivity)activity).pictures);
            fillVideoGallery(((UserProfileActivity)activity).videos);
            fillFriends(((UserProfileActivity)activity).friends);
            // The remove-friend link appears only when the viewed profile is not the signed-in
            // user and the cached isFriend value is exactly "SI".
            if (!usuario.getId().equals(currentUser.getId()) && ((UserProfileActivity)activity).isFriend.equals("SI")) {
                delete_friend_txt.setVisibility(View.VISIBLE);
            }
        } else {
            Intent intent = activity.getIntent();
            // The id comes from the intent that started the host activity; the friend and follower
            // lists use the "user_id" extra to open other profiles.
            String user_id = intent.getStringExtra("user_id");

            loadUser(view, user_id);
        }

        return view;
    }

    /**
     * Fetches one profile by id and fills the whole tab from the reply. The top level of the reply
     * is expected to carry status, error, user, photos, videos, friends, socio and is_friend. On
     * success the parsed lists are also stored on the activity, which is where onCreateView looks
     * for cached data.
     */
    private void loadUser(final View view, String user_id) {
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "profile/" + user_id;
        Log.e("URL", url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply can arrive after the fragment has left its activity. Returning
                    // here avoids touching the views and resources of a detached fragment.
                    if (getActivity() == null) return;

                    try {
                        JSONObject reader = new JSONObject(response);
                        // Each top-level value is read with getString. In Android's org.json, this
                        // turns nested objects and arrays into their JSON text and a JSON null
                        // into the text "null". That is why the nested user, photos, videos and
                        // friends values are parsed again from strings below.
                        Iterator<String> iter = reader.keys();
                        Map<String, String> userMap = new HashMap<>();
                        while( iter.hasNext() ) {
                            String key = iter.next();
                            userMap.put(key, reader.getString(key));
                        }
                        // A response without "status" is handled as a failure.
                        String status = userMap.get("status");

                        if ("OK".equals(status)) {
                            // The user object is flattened the same way. A key missing from it
                            // leaves that field null after the map lookup.
                            JSONObject readerUser = new JSONObject(userMap.get("user"));
                            iter = readerUser.keys();
                            Map<String, String> userFields = new HashMap<>();
                            while( iter.hasNext() ) {
                                String key = iter.next();
                                userFields.put(key, readerUser.getString(key));
                            }

                            // Agregamos el perfil al usuario
                            currentUser = new User();
                            // Every profile field is copied as text. A JSON null arrives as the
                            // text "null", which is why fillProfile compares the social values
                            // with "null" as well as with the empty string.
                            currentUser.setId(userFields.get("id"));
                            currentUser.setUsername(userFields.get("username"));
                            currentUser.setFirstName(userFields.get("first_name"));
                            currentUser.setLastName(userFields.get("last_name"));
                            currentUser.setEmail(userFields.get("email"));
                            Profile profile = new Profile();
                            profile.setAvatar(userFields.get("avatar"));
                            profile.setGender(userFields.get("gender"));
                            Profession profession = new Profession();
                            profession.setName(userFields.get("profession"));
                            profile.setProfession(profession);
                            profile.setPhone(userFields.get("phone"));
                            Country country = new Country();
                            country.setName(userFields.get("country"));
                            profile.setCountry(country);
                            City city = new City();
                            city.setName(userFields.get("city"));
                            profile.setCity(city);
                            profile.setWebsite(userFields.get("website"));
                            profile.setAboutMe(userFields.get("about_me"));
                            profile.setFacebook(userFields.get("facebook"));
                            profile.setLinkedin(userFields.get("linkedin"));
                            profile.setInstagram(userFields.get("instagram"));
                            profile.setYoutube(userFields.get("youtube"));
                            profile.setTwitter(userFields.get("twitter"));
                            profile.setWhatsapp(userFields.get("whatsapp"));
                            profile.setDateOfBirth(userFields.get("date_of_birth"));
                            // identified is true only for the exact text "1". Any other value,
                            // such as "0" or "true", gives false.
                            profile.setIdentified(userFields.get("identified").equals("1"));
                            // The follower and following counts stay strings and are later set
                            // directly into the counter text views without formatting.
                            profile.setFollowers(userFields.get("followers"));
                            profile.setFollowing(userFields.get("following"));
                            currentUser.setProfile(profile);

                            // Agregamos las fotos
                            ArrayList<Photo> photos = new ArrayList<>();
                            // The photos array is rebuilt from its JSON text. Each element keeps
                            // only filename, description and created. An empty array gives an
                            // empty list, which later hides the gallery card.
                            JSONArray jArray = new JSONArray(userMap.get("photos"));
                            for (int i=0; i < jArray.length(); i++) {
                                JSONObject readerVideo = jArray.getJSONObject(i);
                                iter = readerVideo.keys();
                                Map<String, String> videoFields = new HashMap<>();
                                while( iter.hasNext() ) {
                                    String key = iter.next();
                                    videoFields.put(key, readerVideo.getString(key));
                                }
                                Photo photo = new Photo();
                                photo.setFilename(videoFields.get("filename"));
                                photo.setDescription(videoFields.get("description"));
                                photo.setCreated(videoFields.get("created"));

                                photos.add(photo);
                            }

                            // Agregamos los videos
                            ArrayList<Video> videos = new ArrayList<>();
                            // Videos are flattened the same way, with thumbnail and duration
                            // added. The thumbnail names the image shown in the strip, and
                            // filename names the clip that plays on tap.
                            JSONArray aVideos = new JSONArray(userMap.get("videos"));
                            for (int i=0; i < aVideos.length(); i++) {
                                JSONObject readerVideo = aVideos.getJSONObject(i);
                                iter = readerVideo.keys();
                                Map<String, String> videoFields = new HashMap<>();
                                while( iter.hasNext() ) {
                                    String key = iter.next();
                                    videoFields.put(key, readerVideo.getString(key));
                                }
                                Video video = new Video();
                                video.setFilename(videoFields.get("filename"));
                                video.setThumbnail(videoFields.get("thumbnail"));
                                video.setDuration(videoFields.get("duration"));
                                video.setDescription(videoFields.get("description"));
                                video.setCreated(videoFields.get("created"));

                                videos.add(video);
                            }

                            // Amigos
                            ArrayList<Friend> friends = new ArrayList<>();
                            // Friends carry only id, names, avatar and gender, which is everything
                            // the friend strip and its click handler read.
                            JSONArray aFriends = new JSONArray(userMap.get("friends"));
                            for (int i=0; i < aFriends.length(); i++) {
                                JSONObject readerVideo = aFriends.getJSONObject(i);
                                iter = readerVideo.keys();
                                Map<String, String> friendFields = new HashMap<>();
                                while( iter.hasNext() ) {
                                    String key = iter.next();
                                    friendFields.put(key, readerVideo.getString(key));
                                }

                                Friend friend = new Friend();
                                User user = new User();
                                user.setId(friendFields.get("id"));
                                user.setFirstName(friendFields.get("first_name"));
                                user.setLastName(friendFields.get("last_name"));
                                Profile profileFriend = new Profile();
                                profileFriend.setAvatar(friendFields.get("avatar"));
                                profileFriend.setGender(friendFields.get("gender"));
                                user.setProfile(profileFriend);
                                friend.setUser(user);

                                friends.add(friend);
                            }

                            // socio is true only when the value is exactly "SI". fillProfile
                            // passes it to the activity's fillData together with currentUser.
                            boolean socio = userMap.get("socio").equals("SI");

                            // fillProfile runs first because it hides the loading view and reveals
                            // the main cards. The three list fills only touch their own card and
                            // strip.
                            fillProfile(view, socio);
                            fillGallery(photos);
                            fillVideoGallery(videos);
                            fillFriends(friends);

                            // For another user's profile, the activity's menu is updated with the
                            // raw is_friend value, and the remove link is shown when that value is
                            // "SI". On one's own profile neither happens.
                            if (!usuario.getId().equals(currentUser.getId())) {
                                String is_friend = userMap.get("is_friend");
                                if (is_friend.equals("SI")) {
                                    delete_friend_txt.setVisibility(View.VISIBLE);
                                }

                                ((UserProfileActivity)activity).toggleMenu(is_friend);
                            }


                            // Almacenamos las fotos, videos y amistades recuperados
                            ((UserProfileActivity)activity).pictures = photos;
                            ((UserProfileActivity)activity).videos = videos;
                            ((UserProfileActivity)activity).friends = friends;

                        } else {
                            // A non-OK status shows the server's error text as the toast. The
                            // views stay in their loading state.
                            Toast.makeText(activity, userMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Any reply that cannot be read as the expected JSON is reported with the
                        // same connection-error message as a network failure.
                        e.printStackTrace();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                // This is the same detached-fragment guard as the success path, needed because
                // getResources requires an attached fragment.
                if (getActivity() == null) return;
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // The session token travels as a POST form field rather than a header. The server
                // identifies the caller from this token alone.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // DefaultRetryPolicy(0, 0, 0f) allows zero retries with no backoff, so the first failed
        // attempt goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
        queue.add(stringRequest);
    }

    /**
     * Renders currentUser into the tab and wires every click handler. The handlers read
     * currentUser when clicked, not when wired. The caller must set currentUser with a Profile
     * first. The view argument only anchors the follower and following popups.
     */
    private void fillProfile(View view, boolean socio) {
        // Llenamos la informacion
        ((UserProfileActivity)activity).fillData(currentUser, socio);

        // Fill for user
        mProgressView.setVisibility(View.GONE);
        // The main sections are revealed together. card_social may be hidden again a few lines
        // below when the profile lists no social network.
        stats_card.setVisibility(View.VISIBLE);
        about_me_card.setVisibility(View.VISIBLE);
        card_social.setVisibility(View.VISIBLE);
        country_wrapper.setVisibility(View.VISIBLE);
        website_wrapper.setVisibility(View.VISIBLE);

        // Seguidores
        following_txt.setText(currentUser.getProfile().getFollowing());
        // Both counters show the server's text as is. For example, a value of "12" appears as 12
        // with no locale formatting.
        followers_txt.setText(currentUser.getProfile().getFollowers());

        // Boton para mostrar lista de last following
        following_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each counter opens its popup anchored to the fragment's root view that was
                // passed into fillProfile.
                openFollowing(view);
            }
        });

        // Boton para mostrar lista de last followers
        followers_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFollowers(view);
            }
        });

        // About me
        String about_me_str = currentUser.getProfile().getAboutMe();
        // About-me texts longer than 300 characters are cut to their first 300 and given "...",
        // and the link to the full text is shown. A 450-character text therefore shows 303
        // characters. The text must be non-null here, since its length is read directly.
        if (about_me_str.length() > 300) {
            about_me_str = about_me_str.substring(0, 300) + "...";
            ver_about_me.setVisibility(View.VISIBLE);
        }
        about_me.setText(about_me_str);

        // City and country names are joined by " - ", for example "Lima - Peru". A null name shows
        // as the text null because of string concatenation.
        country_city_txt.setText(currentUser.getProfile().getCity().getName() + " - " + currentUser.getProfile().getCountry().getName());
        // The displayed link and the links used by share and copy below are built the same way
        // from the profile id. Any change to the format must be made in all three places.
        website_txt.setText("https://social.example/user/" + currentUser.getId());

        // Compartir el enlace del perfil
        website_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String website_url = "https://social.example/user/" + currentUser.getId();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SOCIAL.EXAMPLE");
                sendIntent.putExtra(Intent.EXTRA_TEXT, website_url);
                // The link is handed to any app that accepts plain text, through a system chooser
                // titled with the share_via string. The subject extra is fixed.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            }
        });

        // Copiar al portapapeles el website
        website_txt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String website_url = "https://social.example/user/" + currentUser.getId();

                // A long press copies the same link to the clipboard as plain text and confirms
                // with a toast.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", website_url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();

                // Returning true marks the long press as consumed, so the share click does not
                // also fire.
                return true;
            }
        });

        // If there are no social networks, hide; empty or the text "null" counts as none, as in the
        // per-button checks below
        if (Utils.isEmptyField(currentUser.getProfile().getLinkedin()) && Utils.isEmptyField(currentUser.getProfile().getFacebook()) && Utils.isEmptyField(currentUser.getProfile().getTwitter()) && Utils.isEmptyField(currentUser.getProfile().getYoutube()) && Utils.isEmptyField(currentUser.getProfile().getInstagram()) && Utils.isEmptyField(currentUser.getProfile().getWhatsapp())) {
            card_social.setVisibility(View.GONE);
        }

        // Linkedin
        if (!currentUser.getProfile().getLinkedin().equals("") && !currentUser.getProfile().getLinkedin().equals("null")) {
            linkedin_btn.setOnClickListener(v -> {
                String url = currentUser.getProfile().getLinkedin();
                if (!url.startsWith("https://www.linkedin.com/in/") && !url.startsWith("http://www.linkedin.com/in/")) {
                    // Values not starting with the http or https form of the network's www profile
                    // prefix are treated as a handle and appended to the https prefix. For
                    // example, "jdoe" becomes that prefix followed by jdoe, while a full address
                    // with the www host is used unchanged.
                    url = "https://www.linkedin.com/in/" + currentUser.getProfile().getLinkedin();
                }

                // ACTION_VIEW with the built address lets the system pick a browser or an app that
                // handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            linkedin_btn.setVisibility(View.GONE);
        }

        // Facebook
        if (!currentUser.getProfile().getFacebook().equals("") && !currentUser.getProfile().getFacebook().equals("null")) {
            facebook_btn.setOnClickListener(v -> {
                String url = currentUser.getProfile().getFacebook();
                // Facebook, Twitter, YouTube and Instagram follow the same rule as LinkedIn, each
                // with its own www prefix.
                if (!url.startsWith("https://www.facebook.com/") && !url.startsWith("http://www.facebook.com/")) {
                    url = "https://www.facebook.com/" + currentUser.getProfile().getFacebook();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            facebook_btn.setVisibility(View.GONE);
        }

        // Twitter
        if (!currentUser.getProfile().getTwitter().equals("") && !currentUser.getProfile().getTwitter().equals("null")) {
            twitter_btn.setOnClickListener(v -> {
                String url = currentUser.getProfile().getTwitter();
                if (!url.startsWith("https://www.twitter.com/") && !url.startsWith("http://www.twitter.com/")) {
                    url = "https://www.twitter.com/" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            twitter_btn.setVisibility(View.GONE);
        }

        // Youtube
        if (!currentUser.getProfile().getYoutube().equals("") && !currentUser.getProfile().getYoutube().equals("null")) {
            youtube_btn.setOnClickListener(v -> {
                String url = currentUser.getProfile().getYoutube();
                if (!url.startsWith("https://www.youtube.com/") && !url.startsWith("http://www.youtube.com/")) {
                    url = "https://www.youtube.com/" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            youtube_btn.setVisibility(View.GONE);
        }

        // Instagram
        if (!currentUser.getProfile().getInstagram().equals("") && !currentUser.getProfile().getInstagram().equals("null")) {
            instagram_btn.setOnClickListener(v -> {
                String url = currentUser.getProfile().getInstagram();
                if (!url.startsWith("https://www.instagram.com/") && !url.startsWith("http://www.instagram.com/")) {
                    url = "https://www.instagram.com/" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            });
        } else {
            instagram_btn.setVisibility(View.GONE);
        }

        // WhatsApp
        if (!currentUser.getProfile().getWhatsapp().equals("") && !currentUser.getProfile().getWhatsapp().equals("null") && Utils.whatsappInstalledOrNot(activity, "com.whatsapp")) {
            whatsapp_btn.setOnClickListener(v -> {
                // The number is placed unchanged into the phone parameter of the WhatsApp send
                // address with empty text, so it must already be in the form that service expects.
                // If starting that view throws, the same number is opened in the dialer instead.
                try {
                    Intent sendIntent =new Intent(Intent.ACTION_VIEW);
                    String url = "https://api.whatsapp.com/send?phone=" + currentUser.getProfile().getWhatsapp() + "&text=";
                    sendIntent.setData(Uri.parse(url));
                    startActivity(sendIntent);
                } catch (Exception e) {
                    // Fall back to the dialer
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentUser.getProfile().getWhatsapp()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        } else {
            whatsapp_btn.setVisibility(View.GONE);
        }

        // Delete friend
        delete_friend_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link only opens the confirmation dialog. deleteFriend runs from that
                // dialog's positive button.
                showConfirmDeleteFriend();
            }
        });
    }

    /**
     * Opens a popup for the accounts this profile follows, with a spinner shown, and starts the
     * request 600 ms later on handler. The reply becomes Follower items, each either a user or a
     * business, shown by ListAdapter. An empty result hides the spinner and leaves the list
     * hidden, so the popup shows no rows and no message.
     */
    private void openFollowing(View view) {
        // Get a reference to the activity's LayoutInflater
        LayoutInflater inflater = ( LayoutInflater ) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get inflated popup layout view
        View popupView = inflater.inflate(R.layout.content_following, null, false);
        // These views belong to the popup's own layout, so they are looked up on popupView, not on
        // the fragment view.
        ImageView closeBtn = (ImageView) popupView.findViewById(R.id.closeBtn);

        ListView list_following = (ListView) popupView.findViewById(R.id.list_following);
        ProgressBar loading_progress = (ProgressBar) popupView.findViewById(R.id.loading_progress);
        list_following.setVisibility(View.GONE);
        loading_progress.setVisibility(View.VISIBLE);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 1080×1920 screen, the popup is created 1080 wide and 1870 high, and then its height
        // is replaced by WRAP_CONTENT. Only the full-screen width remains.
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Create the popup window using the width and the height that we computed above
        final PopupWindow popupWindow = new PopupWindow(popupView, width, (height-50), true);
        // The last constructor argument made the popup focusable. INPUT_METHOD_NEEDED lets it work
        // with the soft keyboard. The popup is then shown at the bottom of the window holding
        // view, raised by 100 pixels.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Set the window height
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set an animation style for popup window
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        // Display the popup window
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);

        // Set a click listener for the button
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the popup window
                popupWindow.dismiss();
            }
        });

        // The request is wrapped in a Runnable so it can start after the delay. It captures the
        // popup's list and spinner so the reply can fill them.
        final Runnable r = new Runnable()
        {
            public void run()
            {
                // The path uses currentUser as it is when the delay ends, not when the popup was
                // opened.
                String url = host + "profile/" + currentUser.getId() + "/following";
                Log.e("URL", url);

                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject reader = new JSONObject(response);
                                    Iterator<String> iter = reader.keys();
                                    Map<String, String> map = new HashMap<>();
                                    while( iter.hasNext() ) {
                                        String key = iter.next();
                                        map.put(key, reader.getString(key));
                                    }
                                    String status = map.get("status");

                                    if ("OK".equals(status)) {
                                        ArrayList<Follower> followers = new ArrayList<>();
                                        JSONArray jArray = new JSONArray(map.get("follows"));
                                        for (int i=0; i < jArray.length(); i++) {
                                            JSONObject videoReader = jArray.getJSONObject(i);
                                            iter = videoReader.keys();
                                            Map<String, String> fields = new HashMap<>();
                                            while( iter.hasNext() ) {
                                                String key = iter.next();
                                                fields.put(key, videoReader.getString(key));
                                            }

                                            Follower follower = new Follower();
                                            follower.setType(fields.get("type"));
                                            // Type "user" builds a User with names, avatar and
                                            // gender. Every other type is read as a business with
                                            // id, logo and name. ListAdapter depends on this same
                                            // split when drawing and opening rows.
                                            if (follower.getType().equals("user")) {
                                                User user = new User();
                                                user.setId(fields.get("id"));
                                                user.setFirstName(fields.get("first_name"));
                                                user.setLastName(fields.get("last_name"));
                                                Profile profile = new Profile();
                                                profile.setAvatar(fields.get("avatar"));
                                                profile.setGender(fields.get("gender"));
                                                user.setProfile(profile);

                                                follower.setUser(user);
                                            } else {
                                                Business business = new Business();
                                                business.setId(fields.get("id"));
                                                business.setLogo(fields.get("logo"));
                                                business.setName(fields.get("name"));

                                                follower.setBusiness(business);
                                            }

                                            followers.add(follower);
                                        }

                                        loading_progress.setVisibility(View.GONE);
                                        // The list is made visible and given an adapter only when
                                        // at least one entry arrived. Each popup builds a new
                                        // adapter, so nothing is shared between openings.
                                        if (followers.size() > 0) {
                                            list_following.setVisibility(View.VISIBLE);
                                            ListAdapter adapter = new ListAdapter(activity, followers);
                                            list_following.setAdapter(adapter);
                                        }
                                    } else {
                                        // A non-OK status hides the spinner and shows the server's
                                        // error text. Parse and network failures below show the
                                        // connection-error string instead.
                                        showListError(loading_progress, map.get("error"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showListError(loading_progress, activity.getString(R.string.error_conexion));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        showListError(loading_progress, activity.getString(R.string.error_conexion));
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        return params;
                    }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
                queue.add(stringRequest);
            }
        };
        // The request starts 600 ms after the popup appears. Until then, and until the reply
        // arrives, the spinner stays visible.
        handler.postDelayed(r, 600);
    }

    /**
     * Works like openFollowing but uses the followers layout, the followers list view and the
     * followers endpoint, and its request sends one extra form field.
     */
    private void openFollowers(View view) {
        // Get a reference to the activity's LayoutInflater
        LayoutInflater inflater = ( LayoutInflater ) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get inflated popup layout view
        View popupView = inflater.inflate(R.layout.content_followers, null, false);

        ImageView closeBtn = (ImageView) popupView.findViewById(R.id.closeBtn);
        ListView list_followers = (ListView) popupView.findViewById(R.id.list_followers);
        ProgressBar loading_progress = (ProgressBar) popupView.findViewById(R.id.loading_progress);
        list_followers.setVisibility(View.GONE);
        loading_progress.setVisibility(View.VISIBLE);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Create the popup window using the width and the height that we computed above
        final PopupWindow popupWindow = new PopupWindow(popupView, width, (height-50), true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Set the window height
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set an animation style for popup window
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        // Display the popup window
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);

        // Set a click listener for the button
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss the popup window
                popupWindow.dismiss();
            }
        });

        final Runnable l = new Runnable()
        {
            public void run()
            {
                // The followers endpoint is the profile path followed by /followers. The reply is
                // parsed exactly like the following list, using the "follows" key.
                String url = host + "profile/" + currentUser.getId() + "/followers";
                Log.e("URL", url);

                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject reader = new JSONObject(response);
                                    Iterator<String> iter = reader.keys();
                                    Map<String, String> map = new HashMap<>();
                                    while( iter.hasNext() ) {
                                        String key = iter.next();
                                        map.put(key, reader.getString(key));
                                    }
                                    String status = map.get("status");

                                    if ("OK".equals(status)) {
                                        ArrayList<Follower> followers = new ArrayList<>();
                                        JSONArray jArray = new JSONArray(map.get("follows"));
                                        for (int i=0; i < jArray.length(); i++) {
                                            JSONObject videoReader = jArray.getJSONObject(i);
                                            iter = videoReader.keys();
                                            Map<String, String> fields = new HashMap<>();
                                            while( iter.hasNext() ) {
                                                String key = iter.next();
                                                fields.put(key, videoReader.getString(key));
                                            }

                                            Follower follower = new Follower();
                                            follower.setType(fields.get("type"));
                                            if (follower.getType().equals("user")) {
                                                User user = new User();
                                                user.setId(fields.get("id"));
                                                user.setFirstName(fields.get("first_name"));
                                                user.setLastName(fields.get("last_name"));
                                                Profile profile = new Profile();
                                                profile.setAvatar(fields.get("avatar"));
                                                profile.setGender(fields.get("gender"));
                                                user.setProfile(profile);

                                                follower.setUser(user);
                                            } else {
                                                Business business = new Business();
                                                business.setId(fields.get("id"));
                                                business.setLogo(fields.get("logo"));
                                                business.setName(fields.get("name"));

                                                follower.setBusiness(business);
                                            }

                                            followers.add(follower);
                                        }

                                        loading_progress.setVisibility(View.GONE);
                                        if (followers.size() > 0) {
                                            list_followers.setVisibility(View.VISIBLE);
                                            ListAdapter adapter = new ListAdapter(activity, followers);
                                            list_followers.setAdapter(adapter);
                                        }
                                    } else {
                                        showListError(loading_progress, map.get("error"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showListError(loading_progress, activity.getString(R.string.error_conexion));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        showListError(loading_progress, activity.getString(R.string.error_conexion));
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        // Only the followers request adds type "user" to the form fields.
                        // openFollowing sends the token alone.
                        params.put("type", "user");
                        return params;
                    }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
                queue.add(stringRequest);
            }
        };
        handler.postDelayed(l, 600);
    }

    /** Hides the popup's spinner and tells why its list did not load. */
    private void showListError(ProgressBar loading_progress, String message) {
        // Both popups use this for a non-OK status, a parse failure and a network error, so the
        // spinner never keeps turning after a reply.
        loading_progress.setVisibility(View.GONE);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the full, untruncated about-me text in a light-themed dialog with only a close button.
     * It does nothing before a profile is loaded.
     */
    private void showAboutBox() {
        if (currentUser != null) {
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .theme(Theme.LIGHT)
                    .title(R.string.about_me)
                    .content(currentUser.getProfile().getAboutMe())
                    .negativeText(getResources().getString(R.string.close))
                    .show();
        }
    }

    /**
     * Shows the photo card with a new adapter over the list when the list has at least one item,
     * and hides the card otherwise. Callers must pass a non-null list. Each call replaces any
     * adapter set earlier.
     */
    public void fillGallery(ArrayList<Photo> pictures) {
        if (pictures.size() > 0) {
            card_gallery.setVisibility(View.VISIBLE);
            GalleryListAdapter galleryAdapter = new GalleryListAdapter(activity, pictures);
            galleryRecyclerView.setAdapter(galleryAdapter);
        } else {
            card_gallery.setVisibility(View.GONE);
        }
    }

    /**
     * The video card follows the same rule. An empty list hides it, and a list with items gets a
     * fresh VideoGalleryListAdapter.
     */
    public void fillVideoGallery(ArrayList<Video> videos) {
        if (videos.size() > 0) {
            card_videos.setVisibility(View.VISIBLE);
            VideoGalleryListAdapter videoGalleryAdapter = new VideoGalleryListAdapter(activity, videos);
            videoRecyclerView.setAdapter(videoGalleryAdapter);
        } else {
            card_videos.setVisibility(View.GONE);
        }
    }

    /**
     * The friends card follows the same rule. Because onCreateView hides it first, it becomes
     * visible only when this method receives at least one friend.
     */
    public void fillFriends(ArrayList<Friend> friends) {
        if (friends.size() > 0) {
            card_friends.setVisibility(View.VISIBLE);
            FriendsListAdapter adapter = new FriendsListAdapter(activity, friends);
            friendsRecyclerView.setAdapter(adapter);
        } else {
            card_friends.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a modal spinner dialog and keeps it in progressDialog for the caller to dismiss, as
     * deleteFriend does in both of its listeners.
     */
    public void showProgress(String title) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        // A transparent window background leaves only the dialog's styled content visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(title);
        // Neither the back key nor a touch outside closes the dialog, so it stays until the
        // request finishes and a listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks before removing the friend. Only the positive button calls deleteFriend; the negative
     * button just closes the dialog.
     */
    private void showConfirmDeleteFriend() {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.delete_friend)
                .content(R.string.confirm_delete_friend)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteFriend();
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the removal of the viewed user from the signed-in user's friends. On OK, the
     * activity's noFriend updates its own state, the remove link is hidden and a confirmation
     * toast appears. A non-OK status shows the server's error text.
     */
    public void deleteFriend() {
        // The dialog must be shown before the request is queued, because both listeners dismiss
        // the progressDialog field.
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "friends/delete";

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing, so it closes even when the reply
                        // cannot be read.
                        progressDialog.dismiss();
                        try {
                            JSONObject reader = new JSONObject(response);
                            Iterator<String> iter = reader.keys();
                            Map<String, String> map = new HashMap<>();
                            while( iter.hasNext() ) {
                                String key = iter.next();
                                map.put(key, reader.getString(key));
                            }

                            String status = map.get("status");
                            if ("OK".equals(status)) {

                                // Actualizamos
                                UserProfileActivity profileClass = (UserProfileActivity)activity;
                                // The activity is told first so its own state matches before the
                                // link disappears from this tab.
                                profileClass.noFriend();

                                delete_friend_txt.setVisibility(View.GONE);

                                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            } else {
                                // A non-OK reply leaves the remove link visible, so the user can
                                // try again.
                                String error = map.get("error");
                                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                progressDialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // user_id and token identify the signed-in user. id is the profile being viewed,
                // which is the friend to remove.
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("id", currentUser.getId());

                return params;
            }
        };

        // The same zero-retry policy as the other requests applies, so one failure goes straight
        // to the error listener and its toast.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));
        queue.add(stringRequest);
    }

    /**
     * Backs the ListView in both follower popups with Follower items. Row views are reused, and
     * each row's holder is kept as the view's tag so lookups happen once per row view.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<Follower> listData;
        private LayoutInflater layoutInflater;

        private ListAdapter(Context context, ArrayList<Follower> listData) {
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
            // Positions serve as item ids; the adapter keeps no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a fresh row is inflated and searched for its avatar and name. A recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_likes, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's follower is overwritten on every bind, so a recycled row's click
            // handler sees the item the row now shows.
            holder.follower = listData.get(position);
            if (listData.get(position).getType().equals("user")) {
                // A user with an uploaded avatar gets it from the avatars path, with the default
                // avatar as placeholder and on error. An avatar that is null or empty falls back
                // to a gender default.
                if (listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")) {
                    // RGB_565 stores two bytes per pixel instead of four and drops alpha. fit and
                    // centerCrop scale the image to the view's size.
                    Picasso.get().load(s3 + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar()).placeholder(R.mipmap.avatar).error(R.mipmap.avatar).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
                } else {
                    // Gender "m" picks the male default; any other value, including an empty one,
                    // picks the female default.
                    if (listData.get(position).getUser().getProfile().getGender().equals("m")) {
                        Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                    } else {
                        Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                    }
                }
                holder.name.setText(listData.get(position).getUser().getFullname());

            } else {
                // Businesses load a non-empty logo from the companies path. An empty logo falls
                // back to the male default avatar.
                if (!listData.get(position).getBusiness().getLogo().equals("")) {
                    Picasso.get().load(s3 + "/companies/" + listData.get(position).getBusiness().getLogo()).placeholder(R.mipmap.avatar).error(R.mipmap.avatar).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                }
                holder.name.setText(listData.get(position).getBusiness().getName());
            }

            // A tap opens the matching profile screen: a user gets UserProfileActivity with
            // user_id, and a business gets BusinessProfileActivity with biz_id. The listener is
            // set again on each bind because it captures that bind's position.
            convertView.setOnClickListener(view -> {
                ViewHolder holder1 = (ViewHolder)view.getTag();
                if (holder1.follower.getType().equals("user")) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    intent.putExtra("user_id", listData.get(position).getUser().getId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("biz_id", listData.get(position).getBusiness().getId());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * The holder keeps the follower as well as the views so the click handler can read its
         * type from the row's tag.
         */
        class ViewHolder {
            ImageView avatar;
            TextView name;
            Follower follower;
        }
    }

    /**
     * RecyclerView adapter for the horizontal friends strip. Each row's views are bound through
     * ButterKnife and filled by TeamViewHolder.bind with one Friend.
     */
    public class FriendsListAdapter extends RecyclerView.Adapter<FriendsListAdapter.TeamViewHolder> {
        private Context mContext;
        private ArrayList<Friend> mListData;

        public FriendsListAdapter(Context context, ArrayList<Friend> listData) {
            mContext = context;
            mListData = listData;
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.avatar)
            RoundedImageView mPhotoImageView;

            @BindView(R.id.name)
            TextView mName;

            private Context mContext;

            public TeamViewHolder(View itemView) {
                super(itemView);

                // ButterKnife.bind fills mPhotoImageView and mName through the matching view
                // binding. Both fields are usable only after this line.
                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(final Friend friend) {
                // The avatar follows the same rule as the follower list, but the placeholder is
                // the timelapse icon while the image loads.
                if (friend.getUser().getProfile().getAvatar() != null && !friend.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get().load(s3 + "/avatars/" + friend.getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.mipmap.avatar).into(mPhotoImageView);
                } else {
                    if (friend.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get().load(R.mipmap.avatar_male).into(mPhotoImageView);
                    } else {
                        Picasso.get().load(R.mipmap.avatar_female).into(mPhotoImageView);
                    }
                }
                mName.setText(friend.getUser().getFullname());
                mName.setTextColor(getResources().getColor(R.color.smooth));
                // The friend is tagged on the image so the click handler reads whichever friend
                // the recycled row now shows.
                mPhotoImageView.setTag(friend);

                mPhotoImageView.setOnClickListener(view -> {
                    Friend friend1 = (Friend) view.getTag();

                    // Opens another UserProfileActivity with the friend's id. Its information tab
                    // reads that user_id extra when the activity holds no user yet.
                    Intent intent = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
                    intent.putExtra("user_id", friend1.getUser().getId());
                    startActivity(intent);
                });
            }
        }

        @Override
        public FriendsListAdapter.TeamViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Rows are inflated with the parent but not attached, as RecyclerView requires, so the
            // row layout's parameters apply.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_friends_view, viewGroup, false);
            return new FriendsListAdapter.TeamViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FriendsListAdapter.TeamViewHolder holder, final int position) {
            // Binding is left to the holder, so all per-row drawing and click wiring lives in
            // TeamViewHolder.bind.
            final Friend team = mListData.get(position);
            holder.bind(team);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Adapter for the horizontal photo strip. Each item loads its image from the photos path and
     * opens the full-screen slider on tap.
     */
    public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryViewHolder> {
        private Context mContext;
        private ArrayList<Photo> mListData;

        public GalleryListAdapter(Context context, ArrayList<Photo> listData) {
            mContext = context;
            mListData = listData;
        }

        public class GalleryViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.image)
            RoundedImageView mPictureImageView;

            private Context mContext;

            public GalleryViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(final Photo photo) {

                // While the photo loads, the timelapse icon shows; if loading fails, the
                // placeholder drawable replaces it.
                Picasso.get().load(s3 + "/photos/" + photo.getFilename()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(mPictureImageView);
                mPictureImageView.setTag(photo);

                // Ver foto ampliada
                mPictureImageView.setOnClickListener(view -> {
                    Photo photo1 = (Photo) view.getTag();

                    Intent intent = new Intent(activity.getApplicationContext(), SliderActivity.class);
                    intent.putExtra("type", "user_gallery");
                    // The slider receives every photo in the strip, not just the tapped one.
                    // Addresses and descriptions are each joined with "::", and an empty
                    // description becomes "...". A null description would fail at isEmpty.
                    String photos = "";
                    String names = "";
                    for (Photo pic : mListData) {
                        photos += s3 + "/photos/" + pic.getFilename() + "::";
                        names += (pic.getDescription().isEmpty() ? "..." : pic.getDescription()) + "::";
                    }
                    // The trailing "::" is cut off. For photos a.jpg and b.jpg, this gives the
                    // photos prefix plus a.jpg, then "::", then the prefix plus b.jpg. A row can
                    // only be tapped when the list has at least one item, so the cut stays in
                    // range.
                    photos = photos.substring(0,photos.length() - 2);
                    names = names.substring(0,names.length() - 2);

                    intent.putExtra("photos", photos);
                    intent.putExtra("names", names);
                    // main_name and main_photo tell the slider which entry was tapped; the photo
                    // is found by its full address.
                    intent.putExtra("main_name", photo1.getDescription());
                    intent.putExtra("main_photo", s3 + "/photos/" + photo1.getFilename());
                    startActivity(intent);
                });

            }
        }

        @Override
        public GalleryListAdapter.GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_picture, viewGroup, false);
            return new GalleryListAdapter.GalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GalleryListAdapter.GalleryViewHolder holder, final int position) {
            final Photo picture = mListData.get(position);
            holder.bind(picture);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    /**
     * Adapter for the horizontal video strip. It reuses the picture row layout, shows each video's
     * thumbnail and plays the clip in VideoActivity on tap.
     */
    public class VideoGalleryListAdapter extends RecyclerView.Adapter<VideoGalleryListAdapter.GalleryViewHolder> {
        private Context mContext;
        private ArrayList<Video> mListData;

        public VideoGalleryListAdapter(Context context, ArrayList<Video> listData) {
            mContext = context;
            mListData = listData;
        }

        public class GalleryViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.image)
            RoundedImageView mPictureImageView;

            private Context mContext;

            public GalleryViewHolder(View itemView) {
                super(itemView);

                ButterKnife.bind(this, itemView);
                mContext = itemView.getContext();
            }

            public void bind(final Video video) {

                // The thumbnail and the clip share the videos path but are separate files, named
                // by thumbnail and filename.
                Picasso.get().load(s3 + "/videos/" + video.getThumbnail()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(mPictureImageView);
                mPictureImageView.setTag(video);

                // Ver video ampliado
                mPictureImageView.setOnClickListener(view -> {
                    // Unlike the photo holder, the click reads the video captured by the lambda
                    // instead of the tag. Both give the same item because the listener is replaced
                    // on every bind.
                    String url = s3 + "/videos/" + video.getFilename();
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", video.getDescription());
                    // The subtitle is Utils.timeAgo of the created value, and the title is the
                    // description as stored.
                    intent.putExtra("subtitle", Utils.timeAgo(video.getCreated()));
                    startActivity(intent);
                });

            }
        }

        @Override
        public VideoGalleryListAdapter.GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // This inflates the same list_picture layout as the photo strip, so both holders bind
            // the same image id.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_picture, viewGroup, false);
            return new VideoGalleryListAdapter.GalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final VideoGalleryListAdapter.GalleryViewHolder holder, final int position) {
            final Video video = mListData.get(position);
            holder.bind(video);
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

}

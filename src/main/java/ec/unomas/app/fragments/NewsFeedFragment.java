/*
 * Keeps the signed-in user's news feed in a local ActiveAndroid cache and shows it as a scrolling
 * list of cards, with the actions each card offers. On creation the fragment asks the server to
 * compile the feed and downloads up to 100 entries. saveList writes them as Newsfeed rows plus
 * promo and promo-item rows. The interaction listener then pages that cache, 20 rows at a time,
 * into mItemList, which the recycler adapter displays. ItemViewHolder binds one entry by its type
 * and wires likes, comments, shares, follows, purchases and the options menu; each reaches the
 * server as a Volley POST carrying the session token. Comment threads are flattened into a depth
 * sequence, built into a tree and shown by SimpleStandardAdapter, which writes the shared _tipo
 * and _reply_to fields so that the popup's send button posts either a comment or a reply.
 */
package ec.unomas.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.util.ArrayUtils;
import com.mapbox.api.staticmap.v1.MapboxStaticMap;
import com.mapbox.geojson.Point;
import com.orhanobut.dialogplus.DialogPlus;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.adapter.tree.AbstractTreeViewAdapter;
import ec.unomas.app.adapter.tree.InMemoryTreeStateManager;
import ec.unomas.app.adapter.tree.TreeBuilder;
import ec.unomas.app.adapter.tree.TreeNodeInfo;
import ec.unomas.app.adapter.tree.TreeStateManager;
import ec.unomas.app.adapter.tree.TreeViewList;
import ec.unomas.app.chat.VideoActivity;
import ec.unomas.app.models.Newsfeed;
import ec.unomas.app.models.NewsfeedComment;
import ec.unomas.app.models.NewsfeedItem;
import ec.unomas.app.models.NewsfeedOption;
import ec.unomas.app.models.NewsfeedPromo;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Secuencia;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.newsfeed.PostActivity;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;
import ec.unomas.app.video.Player;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds Newsfeed rows to the recycler fragment base through mItemList and the interaction
 * listener, and uses the base's origin adapter, header adapter and refresh layout.
 */
public class NewsFeedFragment extends RecyclerFragment<Newsfeed> {
    private String host;
    private String bucketUrl;
    /**
     * Bound to the looper of the thread that creates the fragment, which is the main thread. It is
     * used only to post reloadNewsfeed after the first download; each card has its own handler for
     * its own delays.
     */
    private Handler handler = new Handler();
    SessionManager session;
    /**
     * Rows currently on screen. onViewCreated hands this list to the origin adapter, so every
     * change here must be followed by a matching notify call. When an entry is removed, the list
     * removal comes first and notifyItemRemoved follows at the same index.
     */
    private List<Newsfeed> mItemList = new ArrayList<>();
    /**
     * Every ItemViewHolder adds itself here on construction. onDestroyView can then release any
     * audio MediaPlayer still held by a card, whether the card is visible or recycled.
     */
    private List<ItemViewHolder> itemHolders = new ArrayList<>();
    private DialogPlus dialogPlus;
    private MaterialDialog newsfeedReport;
    /**
     * Page size for reads from the local cache. A page shorter than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset of the next cache read, advanced by limit after each page. With limit 20, the third
     * page reads rows 40 to 59 in descending posted_at order.
     */
    private int skip = 0;
    private HelperUtil util;
    private ProgressDialog progressDialog;
    /**
     * Kind of the next message sent from the comment popup, "comment" or "reply". doComment and a
     * successful send set it back to "comment"; the reply button in SimpleStandardAdapter sets it
     * to "reply".
     */
    String _tipo = "comment";
    /**
     * Id of the comment being answered, or empty for a top-level comment. It changes together with
     * _tipo.
     */
    String _reply_to = "";
    private FragmentManager fm;
    /**
     * Signed-in user, rebuilt from the session in onCreate. Its id drives the like and ownership
     * checks, and its auth token goes into every server request.
     */
    User usuario = new User();
    private UNOMAS unomas;
    private FragmentActivity activity;
    /**
     * Creates a fresh listener only to call its requestRefresh, which rereads the first page of
     * the cache into the list.
     */
    private Runnable reloadNewsfeed = new Runnable() {
        @Override
        public void run() {
            new ItemInteractionListener().requestRefresh();
        }
    };

    public static NewsFeedFragment newInstance() {
        return new NewsFeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        // Publishes this instance on the application object so other screens can reach it.
        // onDestroy clears the reference only while it still points here, so a newer fragment's
        // registration is not wiped.
        unomas.newsFeedFragment = this;
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.getProfile().setAvatar(user.get("avatar"));
        usuario.getProfile().setGender(user.get("gender"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        bucketUrl = getString(R.string.s3);
        util = new HelperUtil(activity);
        // A count of zero means this user has nothing cached yet. loadNewsfeed then schedules a
        // list refresh once the download is saved, so the first screen fills without a manual
        // pull.
        compileNewsfeed(total() == 0);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        for (ItemViewHolder holder : itemHolders) {
            if (holder.mPlayer != null) {
                holder.mPlayer.release();
                holder.mPlayer = null;
            }
        }
        itemHolders.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas.newsFeedFragment == this) unomas.newsFeedFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for later screen navigation.
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(this.mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Newsfeed.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Newsfeed>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private List<Newsfeed> getNewsfeeds() {
        // Reads one page of this user's cached rows, newest posted_at first, at the current skip
        // and limit. It runs on the AsyncTask's background thread.
        return new Select()
                .from(Newsfeed.class)
                .where("user_id = ?", usuario.getId())
                .orderBy("posted_at DESC")
                .offset(skip)
                .limit(limit)
                .execute();
    }

    /**
     * Returns the promo row cached for a feed entry, or null when saveList has not stored one.
     */
    private NewsfeedPromo getNewsfeedPromo(String id) {
        return new Select().from(NewsfeedPromo.class).where("newsfeed_id = ?", id).executeSingle();
    }

    /**
     * Items of one promo, ordered by name descending. This order sets both the pager's page order
     * and the image order in the full-screen viewer.
     */
    private List<NewsfeedItem> getNewsfeedItems(String id) {
        return new Select().from(NewsfeedItem.class).where("newsfeed_id = ?", id).orderBy("name DESC").execute();
    }

    /**
     * Replaces progressDialog with a new modal spinner that neither the back button nor an outside
     * tap can cancel. Each caller dismisses it in its response and error paths. Only the latest
     * dialog is referenced, so two overlapping calls leave the first one unreachable.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // The transparent window background leaves only the spinner and message visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks the server to rebuild the feed, then chains into loadNewsfeed. The response body is
     * ignored, so any successful HTTP reply triggers the download. firstTime passes through to
     * decide whether a list refresh follows the save.
     */
    public void compileNewsfeed(boolean firstTime) {
        String url = host + "newsfeed/compile";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest rq = new StringRequest(
                Request.Method.POST,
                url,
                response -> loadNewsfeed(firstTime),
                error -> onErrorResponse(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the form body, so the token is read at send
                // time.
                params.put("token", usuario.getAuthToken());
                params.put("tipo", "user");
                return params;
            }
        };
        // DefaultRetryPolicy(0, 0, 0f) sets the timeout argument to zero and allows no retries. A
        // failed request reaches the error listener once and is not resent. The other requests
        // here use the same policy.
        rq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F
        ));
        requestQueue.add(rq);
    }

    /**
     * Downloads the feed and stores it through saveList. With firstTime set, the list refresh is
     * delayed 1 s after saving. A non-OK status shows the server's error text, and malformed JSON
     * shows the connection-error string.
     */
    private void loadNewsfeed(boolean firstTime) {
        String url = host + "newsfeed";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest rq = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        // JSONObject.getString turns nested objects and arrays into their JSON
                        // text and turns JSON null into the string "null". That is why the code
                        // below re-parses values and compares them with "null".
                        Iterator<String> iter = jsonres.keys();
                        Map<String, String> myMap = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            myMap.put(key, jsonres.getString(key));
                        }
                        // Only status OK saves data. Any other status shows whatever text the
                        // server put under the error key.
                        if ("OK".equals(myMap.get("status"))) {
                            saveList(new JSONArray(myMap.get("newsfeeds")));
                            if (firstTime) {
                                // saveList finishes synchronously before this is posted, so the
                                // refresh a second later reads the new rows from the cache.
                                handler.postDelayed(reloadNewsfeed, 1000);
                            }
                        } else {
                            Toast.makeText(
                                    activity,
                                    myMap.get("error"),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                },
                error -> onErrorResponse(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tipo", "user");
                // The download always asks for the first 100 entries. Paging happens later against
                // the local cache, not the server.
                params.put("limit", "100");
                params.put("skip", "0");
                // Only the parameter names are logged, so the token value stays out of the log.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        rq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F
        ));
        requestQueue.add(rq);
    }

    /**
     * Upserts each entry into the local cache. A known id reloads the stored row, so any field the
     * server omits keeps its old value. A new id gets id, user_id and newsfeed_id, and these are
     * never rewritten afterwards. The try sits inside the loop, so a JSONException costs only that
     * one entry.
     */
    private void saveList(JSONArray newsfeedsArray) {
        for (int i = 0; i < newsfeedsArray.length(); i++) {
            try {
                JSONObject o = newsfeedsArray.getJSONObject(i);
                Iterator<String> iter = o.keys();
                // Flattens this entry to strings. Nested objects such as user, biz, event, video,
                // audio and promo stay as JSON text and are parsed again below when not "null".
                Map<String, String> myMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    myMap.put(key, o.getString(key));
                }
                Newsfeed newsfeed = new Newsfeed();
                // existe and getNewsfeed both filter on the signed-in user. The same entry id
                // cached under another account therefore counts as new here.
                if (!existe(myMap.get("_id"))) {
                    newsfeed.id = myMap.get("_id");
                    newsfeed.user_id = myMap.get("user_id");
                    newsfeed.newsfeed_id = myMap.get("newsfeed_id");
                } else {
                    newsfeed = getNewsfeed(myMap.get("_id"));
                }
                // posted_at, tipo, type, text and color are overwritten on every download,
                // including on rows already cached.
                newsfeed.posted_at = myMap.get("posted_at");
                if (myMap.containsKey("original_id")) {
                    newsfeed.original_id = myMap.get("original_id");
                }
                if (myMap.containsKey("original_posted_at")) {
                    newsfeed.original_posted_at = myMap.get("original_posted_at");
                }
                newsfeed.tipo = myMap.get("tipo");
                newsfeed.type = myMap.get("type");
                if (myMap.containsKey("title")) {
                    // Optional text fields turn a literal "null" into an empty string, and a
                    // missing key leaves the field as it was. bind later calls trim and length on
                    // these, so empty is the expected blank value.
                    newsfeed.title = myMap.get("title").equals("null") ? "" : myMap.get("title");
                }
                if (myMap.containsKey("description")) {
                    newsfeed.description = myMap.get("description").equals("null") ? "" : myMap.get("description");
                }
                if (myMap.containsKey("source")) {
                    newsfeed.source = myMap.get("source").equals("null") ? "" : myMap.get("source");
                    // A shared entry carries the original author as its own object. author_tipo
                    // decides which fields bind reads: names, avatar and gender for a user author,
                    // or name, logo and account for a business author.
                    if (newsfeed.source.equals("shared")) {
                        JSONObject obj_author = new JSONObject(myMap.get("author"));
                        Iterator<String> iter_autor = obj_author.keys();
                        Map<String, String> myAuthorMap = new HashMap<>();
                        while (iter_autor.hasNext()) {
                            String key = iter_autor.next();
                            myAuthorMap.put(key, obj_author.getString(key));
                        }
                        newsfeed.author_tipo = myAuthorMap.get("tipo");
                        newsfeed.author_id = myAuthorMap.get("id");
                        if (newsfeed.author_tipo.equals("user")) {
                            newsfeed.author_first_name = myAuthorMap.get("first_name");
                            newsfeed.author_last_name = myAuthorMap.get("last_name");
                            newsfeed.author_avatar = myAuthorMap.get("avatar");
                            newsfeed.author_gender = myAuthorMap.get("gender");
                        } else {
                            newsfeed.author_name = myAuthorMap.get("name");
                            newsfeed.author_logo = myAuthorMap.get("logo");
                            newsfeed.author_account = myAuthorMap.get("account");
                        }
                    }
                } else {
                    // Entries with no source key count as original. bind then shows the header and
                    // no shared card.
                    newsfeed.source = "original";
                }
                if (myMap.containsKey("post_id")) {
                    newsfeed.post_id = myMap.get("post_id").equals("null") ? "" : myMap.get("post_id");
                }
                newsfeed.text = myMap.get("text");
                newsfeed.color = myMap.get("color");
                if (myMap.containsKey("comments")) {
                    // comments, shares and followed are updated only when the server sends them,
                    // so cached counts survive a response that leaves them out.
                    newsfeed.comments = Integer.parseInt(myMap.get("comments"));
                }
                if (myMap.containsKey("shares")) {
                    newsfeed.shares = Integer.parseInt(myMap.get("shares"));
                }
                if (myMap.containsKey("followed")) {
                    newsfeed.followed = Boolean.parseBoolean(myMap.get("followed"));
                }
                // address turns a JSON null into an empty string.
                newsfeed.address = myMap.get("address").equals("null") ? "" : myMap.get("address");
                newsfeed.created_at = myMap.get("created_at");
                newsfeed.updated_at = myMap.get("updated_at");
                // The user, biz and event objects are expanded only when not JSON null. bind reads
                // either the user fields or the biz fields, chosen by tipo.
                if (!myMap.get("user").equals("null")) {
                    JSONObject obj_usuario = new JSONObject(myMap.get("user"));
                    Iterator<String> iter_user = obj_usuario.keys();
                    Map<String, String> myUserMap = new HashMap<>();
                    while (iter_user.hasNext()) {
                        String key = iter_user.next();
                        myUserMap.put(key, obj_usuario.getString(key));
                    }
                    newsfeed.usuario_id = myUserMap.get("id");
                    newsfeed.usuario_first_name = myUserMap.get("first_name");
                    newsfeed.usuario_last_name = myUserMap.get("last_name");
                    newsfeed.usuario_avatar = myUserMap.get("avatar");
                    newsfeed.usuario_gender = myUserMap.get("gender");
                }
                if (!myMap.get("biz").equals("null")) {
                    JSONObject obj_biz = new JSONObject(myMap.get("biz"));
                    Iterator<String> iter_biz = obj_biz.keys();
                    Map<String, String> myBizMap = new HashMap<>();
                    while (iter_biz.hasNext()) {
                        String key = iter_biz.next();
                        myBizMap.put(key, obj_biz.getString(key));
                    }
                    newsfeed.biz_id = myBizMap.get("id");
                    newsfeed.biz_name = myBizMap.get("name");
                    newsfeed.biz_logo = myBizMap.get("logo");
                    newsfeed.biz_account = myBizMap.get("account");
                }
                if (!myMap.get("event").equals("null")) {
                    JSONObject obj_event = new JSONObject(myMap.get("event"));
                    Iterator<String> iter_event = obj_event.keys();
                    Map<String, String> myEventMap = new HashMap<>();
                    while (iter_event.hasNext()) {
                        String key = iter_event.next();
                        myEventMap.put(key, obj_event.getString(key));
                    }
                    newsfeed.event_id = myEventMap.get("id");
                    // An event's title replaces any title set from the top-level key above,
                    // because this assignment runs later.
                    newsfeed.title = myEventMap.get("title");
                    newsfeed.event_date = myEventMap.get("date");
                }
                // Video fields come from the nested object. filename and thumb are bare names, and
                // bind prefixes them with the bucket's videos path.
                if (!myMap.get("video").equals("null") && myMap.get("video") != null) {
                    JSONObject obj_video = new JSONObject(myMap.get("video"));
                    Iterator<String> iter_video = obj_video.keys();
                    Map<String, String> myVideoMap = new HashMap<>();
                    while (iter_video.hasNext()) {
                        String key = iter_video.next();
                        myVideoMap.put(key, obj_video.getString(key));
                    }
                    newsfeed.video_filename = myVideoMap.get("filename");
                    newsfeed.video_thumb = myVideoMap.get("thumb");
                    newsfeed.video_duration = myVideoMap.get("duration");
                    // A JSON-null width or height falls back to 1080 or 540, so the height scaling
                    // in bind always has numbers to work with.
                    newsfeed.video_width = myVideoMap.get("width").equals("null") ? 1080 : Integer.parseInt(myVideoMap.get("width"));
                    newsfeed.video_height = myVideoMap.get("height").equals("null") ? 540 : Integer.parseInt(myVideoMap.get("height"));
                }
                // Audio keeps the bare filename and the duration text. bind shows the duration
                // until playback replaces it with the running clock.
                if (!myMap.get("audio").equals("null")) {
                    JSONObject obj_audio = new JSONObject(myMap.get("audio"));
                    Iterator<String> iter_audio = obj_audio.keys();
                    Map<String, String> myAudioMap = new HashMap<>();
                    while (iter_audio.hasNext()) {
                        String key = iter_audio.next();
                        myAudioMap.put(key, obj_audio.getString(key));
                    }
                    newsfeed.audio_filename = myAudioMap.get("filename");
                    newsfeed.audio_duration = myAudioMap.get("duration");
                }
                // Promo data is written only for promo entries whose promo object is not null. The
                // promo row and each item row are inserted once and never updated. A later
                // download therefore leaves an already cached price, discount or expiry as it was.
                if ((newsfeed.type.equals("promo")) && !myMap.get("promo").equals("null")) {
                    JSONObject obj_promo = new JSONObject(myMap.get("promo"));
                    Iterator<String> iter_promo = obj_promo.keys();
                    Map<String, String> myPromoMap = new HashMap<>();
                    while (iter_promo.hasNext()) {
                        String key = iter_promo.next();
                        myPromoMap.put(key, obj_promo.getString(key));
                    }
                    if (getNewsfeedPromo(newsfeed.id) == null) {
                        NewsfeedPromo promo = new NewsfeedPromo();
                        promo.id = myPromoMap.get("id");
                        promo.newsfeed_id = newsfeed.id;
                        promo.title = myMap.get("title");
                        promo.description = myMap.get("description");
                        promo.expire_at = myPromoMap.get("expire_at");
                        // descuento, puntos and importe_total are parsed as doubles. bind prints
                        // them without decimals when they are whole numbers.
                        promo.descuento = Double.parseDouble(myPromoMap.get("descuento"));
                        promo.puntos = Double.parseDouble(myPromoMap.get("puntos"));
                        promo.total = Double.parseDouble(myPromoMap.get("importe_total"));
                        promo.moneda = myPromoMap.get("moneda");
                        promo.save();
                    }
                    // Items are keyed by entry id and item id, so each item of each promo is
                    // stored once.
                    JSONArray itemsArray = new JSONArray(myMap.get("items"));
                    for (int q = 0; q < itemsArray.length(); q++) {
                        JSONObject obj_item = itemsArray.getJSONObject(q);
                        Iterator<String> iter_item = obj_item.keys();
                        Map<String, String> myItemMap = new HashMap<>();
                        while (iter_item.hasNext()) {
                            String key = iter_item.next();
                            myItemMap.put(key, obj_item.getString(key));
                        }
                        if (getNewsfeedItem(newsfeed.id, myItemMap.get("id")) == null) {
                            NewsfeedItem item_db = new NewsfeedItem();
                            item_db.id = myItemMap.get("id");
                            item_db.newsfeed_id = newsfeed.id;
                            item_db.item_id = myItemMap.get("item_id");
                            item_db.image = myItemMap.get("image");
                            item_db.name = myItemMap.get("name");
                            item_db.cantidad = Double.parseDouble(myItemMap.get("cantidad"));
                            item_db.precio = Double.parseDouble(myItemMap.get("precio"));
                            item_db.save();
                        }
                    }
                }
                // Each photo name gets the bucket's photos path, and the list is comma-joined. For
                // ["a.jpg","b.jpg"], photos becomes "<bucket>/photos/a.jpg,<bucket>/photos/b.jpg".
                // bind splits it back on commas and loads each value as a full URL.
                JSONArray photosArray = new JSONArray(myMap.get("photos"));
                String lista_fotos = "";
                for (int q = 0; q < photosArray.length(); q++) {
                    lista_fotos = lista_fotos.concat(bucketUrl + "/photos/" + photosArray.get(q).toString());
                    if (q != photosArray.length() - 1) {
                        lista_fotos = lista_fotos.concat(",");
                    }
                }
                newsfeed.photos = lista_fotos;
                // JSONArray.join wraps string values in quotes, so two likes are stored as
                // "\"u1\",\"u2\"". The like checks in bind and doLike strip the quotes before
                // comparing ids.
                newsfeed.likes = new JSONArray(myMap.get("likes")).join(",");
                newsfeed.tags = new JSONArray(myMap.get("tags")).join(",");
                // location is stored as [lng, lat]
                JSONArray locationsArray = new JSONArray(myMap.get("location"));
                newsfeed.lat = Double.parseDouble(locationsArray.get(1).toString());
                newsfeed.lng = Double.parseDouble(locationsArray.get(0).toString());
                // Reached only after every field above has parsed. An exception earlier leaves
                // this entry's row unsaved, although promo and item rows already written stay.
                newsfeed.save();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("JSON ERROR", e.getMessage());
            }
        }
    }

    /**
     * Counts this user's cached rows. onCreate treats zero as a first load.
     */
    private int total() {
        return new Select()
                .from(Newsfeed.class)
                .where("user_id = ?", usuario.getId())
                .count();
    }

    /**
     * True when this user's cache already holds the entry id.
     */
    private boolean existe(String id) {
        return new Select().from(Newsfeed.class)
                .where("id = ?", id)
                .where("user_id = ?", usuario.getId())
                .executeSingle() != null;
    }

    /**
     * Loads this user's cached row for the id, or null if there is none. saveList calls it only
     * after existe returned true.
     */
    private Newsfeed getNewsfeed(String id) {
        return new Select().from(Newsfeed.class)
                .where("id = ?", id)
                .where("user_id = ?", usuario.getId())
                .executeSingle();
    }

    /**
     * Looks an item up by both entry id and item id, so the same item id under another promo is
     * stored separately.
     */
    private NewsfeedItem getNewsfeedItem(String newsfeed_id, String id) {
        return new Select().from(NewsfeedItem.class)
                .where("newsfeed_id = ?", newsfeed_id)
                .where("id = ?", id)
                .executeSingle();
    }

    /**
     * Shared error path for the feed-level requests. It closes a visible progress dialog and shows
     * Volley's message as a toast. Any IllegalStateException raised along the way is ignored.
     */
    private void onErrorResponse(VolleyError error) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Pages the cached feed into mItemList. Both paths read the database on a background thread
     * and touch the list and adapters only in onPostExecute, on the main thread.
     */
    private class ItemInteractionListener extends RecyclerFragment<Newsfeed>.InteractionListener {
        private ItemInteractionListener() {
            super();
        }

        @Override
        public void requestRefresh() {
            skip = 0;
            new AsyncTask<Void, Void, Boolean>() {
                // Filled in doInBackground and read in onPostExecute. AsyncTask runs the second
                // only after the first returns.
                List<Newsfeed> newsfeeds = new ArrayList<>();

                @Override
                protected Boolean doInBackground(Void... params) {
                    newsfeeds = getNewsfeeds();
                    if (unomas.mainActivity != null) {
                        unomas.mainActivity.loadNotificationCounter();
                        unomas.mainActivity.loadChatCounter();
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean hasMore) {
                    // skip advances only after the page was read with the old value. A refresh
                    // reads rows 0 to 19 and leaves skip at 20.
                    skip += limit;
                    // Clearing and refilling the same list object keeps the adapter bound to it; a
                    // new list would leave the adapter on the old one.
                    mItemList.clear();
                    mItemList.addAll(newsfeeds);
                    getHeaderAdapter().notifyDataSetChanged();
                    // Fewer rows than limit, such as 13 of 20, calls the base listener's
                    // requestComplete. A full page of 20 calls the base listener's requestMore
                    // instead.
                    if (newsfeeds.size() < limit) {
                        ItemInteractionListener.super.requestComplete();
                    } else {
                        ItemInteractionListener.super.requestMore();
                    }
                }
            }.execute();
        }

        @Override
        public void requestMore() {
            new AsyncTask<Void, Void, Boolean>() {
                List<Newsfeed> newsfeeds = new ArrayList<>();

                @Override
                protected Boolean doInBackground(Void... params) {
                    newsfeeds = getNewsfeeds();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean hasMore) {
                    skip += limit;
                    // Appends rather than replaces, so earlier pages stay on screen.
                    mItemList.addAll(newsfeeds);
                    getHeaderAdapter().notifyDataSetChanged();
                    if (newsfeeds.size() < limit) {
                        ItemInteractionListener.super.requestComplete();
                    } else {
                        ItemInteractionListener.super.requestMore();
                    }
                }
            }.execute();
        }
    }

    /**
     * One feed card. Its views are found once in the constructor, and bind resets and reuses them
     * for whatever entry the recycler passes in. The holder also owns the card's audio player and
     * the comment-tree state for the popup it opens.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Newsfeed> {
        private final CircularImageView _picture;
        private final TextView _name, _created, _title, _description;
        private final ImageView _image, _location, _pin;
        private final RelativeLayout _imageWrapper, _audioWrapper, _quoteWrapper, _headerWrapper, _sliderWrapper, _promoWrapper, _like_wrapper, _comments_wrapper, _share_wrapper;
        private final TextView _quote_text;
        private final ImageView _like;
        private final TextView _like_txt;
        private final ViewPager _sliderViewPager;
        private final DotsIndicator _dots_indicator;
        private final ImageView _youtube_play, _vimeo_play, _more_btn;

        private final RelativeLayout _descuento_wrapper;
        private final RelativeLayout _comprar_wrapper;
        private final TextView _item_name;
        private final TextView _descuento, _puntos, _cantidad, _total, _expire;
        private final Button _comprar;

        private final CardView _card_shared;
        private final RelativeLayout _header2Wrapper;
        private final TextView _header2_text;
        private final CircularImageView _author_picture;
        private final TextView _author_name, _original_posted, _original_description;
        private final ImageView _follow_btn;

        private final LinearLayout _info_wrapper;
        private final ImageView _thumbup;
        private final TextView _likes_count, _comments_count, _separator, _shares_count;

        private final ImageView _audio_play, _audio_wave;
        private final TextView _audio_time, _audio_until;
        private final SeekBar _audio_seekbar;

        private final RelativeLayout _video_wrapper;
        private final Player _video_view;
        private final ImageView _thumbnail;
        private final ImageView _video_play;
        private final ProgressBar _video_loading;
        private final ImageView _video_icon;
        private final TextView _video_duration;
        private final ImageView _video_fullscreen;
        private final ImageView _video_volume;

        /**
         * True while audio should be playing. The timer reposts itself only while this is set, and
         * a seek-bar release resumes playback only when it is set.
         */
        private boolean _playing = false;

        /**
         * startHTime is the uptime at which playback would have begun had it never paused.
         * Resuming sets it to now minus updatedTime, so the clock continues from the pause point.
         */
        private long startHTime = 0L;
        /**
         * Elapsed playback in milliseconds, as last computed by the timer or set by a seek.
         * Completion resets it to zero.
         */
        private long updatedTime = 0L;

        /**
         * The card's own handler, separate from the fragment's. It runs the audio timer, the URL
         * polling and the delayed comment and likes requests.
         */
        private Handler handler = new Handler();
        /**
         * The current URL-polling runnable. bind removes it from the handler when the card is
         * rebound to another entry.
         */
        private Runnable validatingURL = null;
        /**
         * Created on the first play tap. It is released and set to null on rebinding and in the
         * fragment's onDestroyView.
         */
        private MediaPlayer mPlayer = null;
        /**
         * The entry this card currently shows. The polling thread compares it with the entry it
         * started for and stops rescheduling once the card has been rebound.
         */
        private Newsfeed boundItem;
        /**
         * A 0–100 position used when the player finishes preparing. Above zero the player seeks
         * there; otherwise playback starts at the beginning. Completion resets it to zero.
         */
        private int _progress = 0;
        /**
         * Track length in milliseconds as reported by the prepared player. It stays 0 until then,
         * and the timer guards against that case.
         */
        private int _duration = 0;
        /**
         * The tree list in the comment popup most recently opened from this card. doComment
         * reassigns it on each open.
         */
        private TreeViewList list_comments;
        /**
         * Depth levels given to the tree adapter. parseComments produces levels 0 through 5, six
         * in all.
         */
        private final static int LEVEL_NUMBER = 6;
        private SimpleStandardAdapter simpleAdapter;
        /**
         * Comment ids with their depth, in display order: parents come before their replies. The
         * tree builder consumes it in exactly this order.
         */
        private ArrayList<Secuencia> secuenciador = new ArrayList<>();
        /**
         * Tree state for the current comment popup. It is rebuilt on each reload and is null while
         * a reload is in flight.
         */
        private TreeStateManager<Integer> manager = null;

        ItemViewHolder(ViewGroup parent) {
            // Inflated against parent without attaching, since the recycler attaches the card
            // itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_newsfeed, parent, false));
            _picture = (CircularImageView) itemView.findViewById(R.id.picture);
            _name = (TextView) itemView.findViewById(R.id.name);
            _created = (TextView) itemView.findViewById(R.id.created);
            _title = (TextView) itemView.findViewById(R.id.header_text);
            _description = (TextView) itemView.findViewById(R.id.description);
            _image = (ImageView) itemView.findViewById(R.id.image);
            _location = (ImageView) itemView.findViewById(R.id.location);
            _pin = (ImageView) itemView.findViewById(R.id.pin);
            _imageWrapper = (RelativeLayout) itemView.findViewById(R.id.imageWrapper);
            _audioWrapper = (RelativeLayout) itemView.findViewById(R.id.audioWrapper);
            _quoteWrapper = (RelativeLayout) itemView.findViewById(R.id.quoteWrapper);
            _quote_text = (TextView) itemView.findViewById(R.id.quote_text);
            _headerWrapper = (RelativeLayout) itemView.findViewById(R.id.header_wrapper);
            _sliderWrapper = (RelativeLayout) itemView.findViewById(R.id.sliderWrapper);
            _promoWrapper = (RelativeLayout) itemView.findViewById(R.id.promoWrapper);
            _like_wrapper = (RelativeLayout) itemView.findViewById(R.id.like_wrapper);
            _comments_wrapper = (RelativeLayout) itemView.findViewById(R.id.comments_wrapper);
            _share_wrapper = (RelativeLayout) itemView.findViewById(R.id.share_wrapper);
            _like = (ImageView) itemView.findViewById(R.id.like);
            _like_txt = (TextView) itemView.findViewById(R.id.like_txt);
            _sliderViewPager = (ViewPager) itemView.findViewById(R.id.sliderViewPager);
            _dots_indicator = itemView.findViewById(R.id.dots_indicator);
            _youtube_play = (ImageView) itemView.findViewById(R.id.youtube_play);
            _vimeo_play = (ImageView) itemView.findViewById(R.id.vimeo_play);
            _more_btn = (ImageView) itemView.findViewById(R.id.more_btn);

            _descuento_wrapper = (RelativeLayout) itemView.findViewById(R.id.descuento_wrapper);
            _comprar_wrapper = (RelativeLayout) itemView.findViewById(R.id.comprar_wrapper);
            _item_name = (TextView) itemView.findViewById(R.id.item_name);
            _descuento = (TextView) itemView.findViewById(R.id.descuento);
            _puntos = (TextView) itemView.findViewById(R.id.puntos);
            _cantidad = (TextView) itemView.findViewById(R.id.cantidad);
            _total = (TextView) itemView.findViewById(R.id.total);
            _expire = (TextView) itemView.findViewById(R.id.expire);
            _comprar = (Button) itemView.findViewById(R.id.comprar_btn);

            _card_shared = (CardView) itemView.findViewById(R.id.card_shared);
            _header2Wrapper = (RelativeLayout) itemView.findViewById(R.id.header2_wrapper);
            _header2_text = (TextView) itemView.findViewById(R.id.header2_text);
            _author_picture = (CircularImageView) itemView.findViewById(R.id.author_picture);
            _author_name = (TextView) itemView.findViewById(R.id.author_name);
            _original_posted = (TextView) itemView.findViewById(R.id.original_posted);
            _original_description = (TextView) itemView.findViewById(R.id.original_description);
            _follow_btn = (ImageView) itemView.findViewById(R.id.follow_btn);

            _info_wrapper = (LinearLayout) itemView.findViewById(R.id.info_wrapper);
            _thumbup = (ImageView) itemView.findViewById(R.id.thumbup);
            _likes_count = (TextView) itemView.findViewById(R.id.likes_count);
            _comments_count = (TextView) itemView.findViewById(R.id.comments_count);
            _separator = (TextView) itemView.findViewById(R.id.separator);
            _shares_count = (TextView) itemView.findViewById(R.id.shares_count);

            _audio_play = (ImageView) itemView.findViewById(R.id.audio_play);
            _audio_wave = (ImageView) itemView.findViewById(R.id.audio_wave);
            _audio_time = (TextView) itemView.findViewById(R.id.audio_time);
            _audio_seekbar = (SeekBar) itemView.findViewById(R.id.audio_seekbar);
            _audio_until = (TextView) itemView.findViewById(R.id.audio_until);

            _video_wrapper = (RelativeLayout) itemView.findViewById(R.id.video_wrapper);
            _video_view = itemView.findViewById(R.id.video_view);
            _thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            _video_play = (ImageView) itemView.findViewById(R.id.video_play);
            _video_loading = (ProgressBar) itemView.findViewById(R.id.video_loading);
            _video_icon = (ImageView) itemView.findViewById(R.id.video_icon);
            _video_duration = (TextView) itemView.findViewById(R.id.video_duration);
            _video_fullscreen = (ImageView) itemView.findViewById(R.id.video_fullscreen);
            _video_volume = (ImageView) itemView.findViewById(R.id.video_volume);
            // Registration lets onDestroyView release this holder's player. Holders are not
            // removed one by one; the whole list is cleared when the view is destroyed.
            itemHolders.add(this);
        }

        // Short texts are shown as a colored quote card
        void showText(Newsfeed n) {
            // Texts of up to 140 characters are drawn on the post's color, white when it has none
            // (as the composer starts). Colors listed as light get black text, and all others get
            // white.
            if (n.text.length() <= 140) {
                // The quote replaces the plain description for short texts. bind has already
                // hidden the quote wrapper, so this is the only place that shows it.
                _description.setVisibility(View.GONE);
                _quoteWrapper.setVisibility(View.VISIBLE);
                String color = n.color != null ? n.color : "#FFFFFF";
                _quoteWrapper.setBackgroundColor(Color.parseColor(color));
                _quote_text.setText(n.text);
                if (ArrayUtils.contains(Utils.lightColors(), color)) {
                    _quote_text.setTextColor(getResources().getColor(R.color.black));
                } else {
                    _quote_text.setTextColor(getResources().getColor(R.color.white));
                }
                // Tapping the quote opens its first URL-like match in a Custom Tab. Text with no
                // match opens the comment popup instead.
                _quote_text.setOnClickListener(view -> {
                    String _excerpt = _quote_text.getText().toString();
                    // The pattern matches an http, https, ftp or www prefix followed by host and
                    // path characters. Group 0 can include one non-word character just before the
                    // prefix, so trim removes a leading space before the URL is parsed.
                    Pattern p = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher m = p.matcher(_excerpt);
                    String _url = "";
                    // Every match is scanned, but only the first is kept.
                    while (m.find()) {
                        if (_url.equals("")) {
                            _url = _excerpt.substring(m.start(0), m.end(0));
                        }
                    }
                    if (!_url.isEmpty()) {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        customTabsIntent.launchUrl(activity, Uri.parse(_url.trim()));
                    } else {
                        doComment(view, n);
                    }
                });
            } else {
                // Longer texts stay in the plain description, whose click handler bind has already
                // set.
                _description.setVisibility(View.VISIBLE);
                _quoteWrapper.setVisibility(View.GONE);
            }
        }

        @Override
        public void bind(final Newsfeed n, int position) {
            // When the recycler reuses this card for another entry, pending URL polling is
            // cancelled and the old player released. Audio from the old entry then can't keep
            // playing or start on the new one. Rebinding to the same entry keeps the player
            // running.
            if (boundItem != n) {
                handler.removeCallbacks(validatingURL);
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                    _playing = false;
                }
            }
            // Set after the check above, so the check compares the previous entry with the new
            // one.
            boundItem = n;
            // tipo "biz" shows the business name and logo; any other value shows the user's name
            // and avatar. The placeholder shows when the logo or avatar is empty, or, for users,
            // null.
            if (n.tipo.equals("biz")) {
                _name.setText(n.biz_name);
                if (n.biz_logo.isEmpty()) {
                    Picasso.get().load(R.drawable.placeholder).into(_picture);
                } else {
                    Picasso.get().load(bucketUrl + "/companies/" + n.biz_logo).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_picture);
                }
            } else {
                _name.setText(n.usuario_first_name + " " + n.usuario_last_name);
                if (n.usuario_avatar == null || n.usuario_avatar.isEmpty()) {
                    Picasso.get().load(R.drawable.placeholder).into(_picture);
                } else {
                    Picasso.get().load(bucketUrl + "/avatars/" + n.usuario_avatar).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_picture);
                }
            }
            // Tapping the picture opens the business or the user through HelperUtil, by the same
            // tipo rule as the name.
            _picture.setOnClickListener(view -> {
                if (n.tipo.equals("biz")) {
                    util.loadBusiness(n.biz_id);
                } else {
                    util.loadUser(n.usuario_id);
                }
            });
            _created.setText(ec.unomas.app.utils.Utils.timeAgo(n.posted_at));
            // Hidden here and reopened only for original posts, promos and events. A shared entry
            // shows its title in the shared card instead.
            _headerWrapper.setVisibility(View.GONE);
            // _text is what the body shows, and _full_text is what an expanded body shows. A promo
            // switches both to its description below.
            String _text = n.text;
            String _full_text = n.text;

            // Only original entries get the header here. For a promo the description, not text,
            // becomes the body.
            if (n.source.equals("original")) {
                if (n.type.equals("post")) {
                    _title.setText(n.title);
                    _headerWrapper.setVisibility(View.VISIBLE);
                } else if (n.type.equals("promo")) {
                    _title.setText(n.title);
                    _headerWrapper.setVisibility(View.VISIBLE);
                    _text = n.description;
                    _full_text = n.description;
                } else if (n.type.equals("event")) {
                    _title.setText(n.title);
                    _headerWrapper.setVisibility(View.VISIBLE);
                }
            }
            // Bodies longer than 345 characters are cut to 345 and end in a grey "Ver más" span.
            // Tapping toggles between full and cut text by checking whether the shown text
            // contains that marker. A 500-character body shows 345 characters plus the marker,
            // then all 500 after one tap.
            if (_text.length() > 345) {
                _text = _text.substring(0, 345) + "... <span style=\"color:#999999\">Ver más</span>";
                final String __full_text = _full_text;
                _description.setOnClickListener(view -> {
                    if (_description.getText().toString().contains("Ver más")) {
                        _description.setText(__full_text);
                    } else {
                        _description.setText(Html.fromHtml(__full_text.substring(0, 345) + "... <span style=\"color:#999999\">Ver más</span>"));
                    }
                });
            } else {
                // Short bodies follow the same first-URL rule as the quote card: a link opens in a
                // Custom Tab, anything else opens the comment popup.
                _description.setOnClickListener(view -> {
                    String _excerpt = _description.getText().toString();
                    Pattern p = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher m = p.matcher(_excerpt);
                    String _url = "";
                    while (m.find()) {
                        if (_url.equals("")) {
                            _url = _excerpt.substring(m.start(0), m.end(0));
                        }
                    }
                    if (!_url.isEmpty()) {
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        customTabsIntent.launchUrl(activity, Uri.parse(_url.trim()));
                    } else {
                        doComment(view, n);
                    }
                });
            }
            // Goes through Html.fromHtml so the marker's span colour applies.
            _description.setText(Html.fromHtml(_text));
            // Every optional block is hidden before the type branch below shows the ones this
            // entry needs. Without this reset, a recycled card would keep the previous entry's
            // image, audio, video, promo or quote views.
            _image.setVisibility(View.GONE);
            _location.setVisibility(View.GONE);
            _pin.setVisibility(View.GONE);
            _imageWrapper.setVisibility(View.GONE);
            _audioWrapper.setVisibility(View.GONE);
            _sliderWrapper.setVisibility(View.GONE);
            _promoWrapper.setVisibility(View.GONE);
            _video_wrapper.setVisibility(View.GONE);
            _youtube_play.setVisibility(View.GONE);
            _vimeo_play.setVisibility(View.GONE);
            _quoteWrapper.setVisibility(View.GONE);

            _thumbup.setVisibility(View.GONE);
            _likes_count.setVisibility(View.GONE);
            _info_wrapper.setVisibility(View.GONE);
            _item_name.setVisibility(View.GONE);
            _cantidad.setVisibility(View.GONE);

            // Counters are cleared too, so an entry with no comments or shares shows nothing
            // rather than another entry's count.
            _comments_count.setText("");
            _separator.setText("");
            _shares_count.setText("");

            // The like icon starts white and turns yellow only when the signed-in user's id, with
            // quotes stripped, appears in the comma-separated likes.
            _like.setColorFilter(getResources().getColor(R.color.white));
            _like_txt.setTextColor(getResources().getColor(R.color.white));
            String[] array_likes = n.likes.split(",");
            for (String like : array_likes) {
                if (like.replace("\"", "").equals(usuario.getId())) {
                    _like.setColorFilter(getResources().getColor(R.color.yellow));
                    _like_txt.setTextColor(getResources().getColor(R.color.yellow));
                    break;
                }
            }
            // An empty string would split into one empty element, so the count is shown only for a
            // non-empty likes string. "\"u1\",\"u2\"" shows 2.
            if (!n.likes.isEmpty()) {
                _info_wrapper.setVisibility(View.VISIBLE);
                _thumbup.setVisibility(View.VISIBLE);
                _likes_count.setVisibility(View.VISIBLE);
                _likes_count.setText(String.valueOf(array_likes.length));
            }
            if (n.comments > 0) {
                // Exactly one comment uses the singular string; five comments show "5 " followed
                // by the plural string. Shares below follow the same rule.
                String _comments = n.comments > 1 ? n.comments + " " + getResources().getString(R.string.comments) : getResources().getString(R.string.one_comment);
                _comments_count.setText(_comments);
                _info_wrapper.setVisibility(View.VISIBLE);
            }
            if (n.shares > 0) {
                String _shares = n.shares > 1 ? n.shares + " " + getResources().getString(R.string.shares) : getResources().getString(R.string.one_time_shared);
                _shares_count.setText(_shares);
                _info_wrapper.setVisibility(View.VISIBLE);
            }
            // The dot separator appears only when both the comment count and the share count are
            // shown.
            if (n.comments > 0 && n.shares > 0) {
                _separator.setText(" • ");
            }
            // The body is hidden only when both text and description are blank. This runs before
            // showText, which may hide it again in favour of the quote card.
            if (n.text.trim().isEmpty() && n.description.trim().isEmpty()) {
                _description.setVisibility(View.GONE);
            } else {
                _description.setVisibility(View.VISIBLE);
            }

            _card_shared.setVisibility(View.GONE);
            // For a shared entry the inner card shows the original author, the original posting
            // time and the sharer's description. The follow and profile taps there act on the
            // original author, not the sharer.
            if (n.source.equals("shared")) {
                _card_shared.setVisibility(View.VISIBLE);
                _header2Wrapper.setVisibility(View.GONE);
                if (n.type.equals("post")) {
                    _header2_text.setText(n.title);
                    _header2Wrapper.setVisibility(View.VISIBLE);
                } else if (n.type.equals("event")) {
                    _header2_text.setText(n.title);
                    _header2Wrapper.setVisibility(View.VISIBLE);
                }
                // The shared card's time is the original posting time, while the card header keeps
                // the time of this entry.
                _original_posted.setText(ec.unomas.app.utils.Utils.timeAgo(n.original_posted_at));
                if (n.author_tipo.equals("user")) {
                    _author_name.setText(n.author_first_name + " " + n.author_last_name);
                    if (n.author_avatar == null || n.author_avatar.isEmpty()) {
                        Picasso.get().load(R.drawable.placeholder).into(_author_picture);
                    } else {
                        Picasso.get().load(bucketUrl + "/avatars/" + n.author_avatar).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_author_picture);
                    }
                } else {
                    _author_name.setText(n.author_name);
                    if (n.author_logo.isEmpty()) {
                        Picasso.get().load(R.drawable.placeholder).into(_author_picture);
                    } else {
                        Picasso.get().load(bucketUrl + "/companies/" + n.author_logo).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_author_picture);
                    }
                }
                // Here a "biz" author opens the business and any other value the user. The name
                // tap below checks for "user" instead.
                _author_picture.setOnClickListener(view -> {
                    if (n.author_tipo.equals("biz")) {
                        util.loadBusiness(n.author_id);
                    } else {
                        util.loadUser(n.author_id);
                    }
                });
                // The follow button shows only while followed is false. A successful follow sets
                // it true and redraws the card, which hides the button.
                if (n.followed) {
                    _follow_btn.setVisibility(View.GONE);
                } else {
                    _follow_btn.setVisibility(View.VISIBLE);
                }
                _follow_btn.setOnClickListener(view -> {
                    follow(n);
                });
                // In a shared entry, description holds the sharer's own comment.
                _original_description.setText(n.description);
                if (n.description.trim().isEmpty()) {
                    _original_description.setVisibility(View.GONE);
                } else {
                    _original_description.setVisibility(View.VISIBLE);
                }
                _author_name.setOnClickListener(view -> {
                    if (n.author_tipo.equals("user")) {
                        Intent i = new Intent(activity, UserProfileActivity.class);
                        i.putExtra("user_id", n.author_id);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(activity, BusinessProfileActivity.class);
                        i.putExtra("biz_id", n.author_id);
                        startActivity(i);
                    }
                });
                // Tapping the original time opens the original entry by original_id. Tapping this
                // card's own time opens newsfeed_id instead.
                _original_posted.setOnClickListener(view -> {
                    Intent i = new Intent(activity, NewsfeedActivity.class);
                    i.putExtra("newsfeed_id", n.original_id);
                    startActivity(i);
                });
            }
            // The promo row is looked up only for promo entries. A promo with no cached row falls
            // through every branch below and shows no promo block.
            NewsfeedPromo promo = n.type.equals("promo") ? getNewsfeedPromo(n.id) : null;
            if (n.type.equals("text")) {
                showText(n);
            } else if (n.type.equals("images")) {
                // Photos were stored as full URLs by saveList, so they load directly. One photo
                // uses the single image view; two or more use the pager with dots.
                ArrayList<Photo> _photos_arr = new ArrayList<>();
                String[] images = n.photos.split(",");
                for (int i = 0; i < images.length; i++) {
                    Photo p = new Photo();
                    p.setFilename(images[i]);
                    _photos_arr.add(p);
                }
                if (_photos_arr.size() == 1) {
                    _imageWrapper.setVisibility(View.VISIBLE);
                    _image.setVisibility(View.VISIBLE);
                    Picasso.get().load(_photos_arr.get(0).getFilename()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().centerCrop().into(_image);
                } else {
                    _sliderWrapper.setVisibility(View.VISIBLE);
                    // A new pager adapter is set on each bind, so a recycled card never pages
                    // through another entry's photos.
                    CustomPagerAdapter adapter = new CustomPagerAdapter(activity, _photos_arr);
                    _sliderViewPager.setAdapter(adapter);
                    _dots_indicator.setViewPager(_sliderViewPager);
                }
            } else if (n.type.equals("post")) {
                // A post shows only its first photo, or the default image when photos is empty.
                // The length check keeps "" from splitting into one empty name.
                ArrayList<Photo> _photos_arr = new ArrayList<>();
                if (n.photos.length() > 0) {
                    String[] images = n.photos.split(",");
                    for (int i = 0; i < images.length; i++) {
                        Photo p = new Photo();
                        p.setFilename(images[i]);
                        _photos_arr.add(p);
                    }
                }
                _imageWrapper.setVisibility(View.VISIBLE);
                _image.setVisibility(View.VISIBLE);
                if (_photos_arr.size() > 0) {
                    Picasso.get().load(_photos_arr.get(0).getFilename()).placeholder(R.mipmap.default_image).error(R.mipmap.default_image).fit().centerCrop().into(_image);
                } else {
                    Picasso.get().load(R.mipmap.default_image).fit().centerCrop().into(_image);
                }
            } else if (n.type.equals("audio")) {
                // Audio loads lazily: nothing is fetched until the play button is tapped. The
                // first tap polls the file URL until it answers, then creates and prepares a
                // MediaPlayer. Later taps toggle between pause and resume.
                _audioWrapper.setVisibility(View.VISIBLE);
                final String _audio_url = bucketUrl + "/audios/" + n.audio_filename;
                // Runs on the card's handler every 50 ms while playing. Elapsed time is uptime
                // minus startHTime. With 75 000 ms elapsed of a 300 000 ms track, the label reads
                // 01:15 and the bar 75 × 100 / 300 = 25.
                Runnable updateTimerThread = new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) {
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int secs = (int) (updatedTime / 1000);
                            int min = secs / 60;
                            secs = secs % 60;
                            String _format = String.format("%02d", min) + ":" + String.format("%02d", secs);
                            _audio_time.setText(_format);
                            int duration_in_seconds = _duration / 1000;
                            // A zero duration, as before the player reports one, keeps the bar at
                            // 0 instead of dividing by zero.
                            int _percent = duration_in_seconds > 0 ? ((int) (updatedTime / 1000) * 100) / duration_in_seconds : 0;
                            _audio_seekbar.setProgress(_percent);
                            if (_playing) {
                                handler.postDelayed(this, 50);
                            }
                        } else {
                            // With no player the bar drops to 0, so a released player does not
                            // leave the bar mid-way.
                            _audio_seekbar.setProgress(0);
                        }
                    }
                };
                // Toggles an existing player, or on first use builds one for the audio URL.
                // Pausing cancels the timer but keeps updatedTime, so the next start resumes the
                // clock where it stopped.
                Runnable playing = () -> {
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            handler.removeCallbacks(updateTimerThread);
                            mPlayer.pause();
                            _playing = false;
                            _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                            _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                            _audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
                        } else {
                            mPlayer.start();
                            _playing = true;
                            // Paused after 30 000 ms and resumed at uptime 100 000, startHTime
                            // becomes 70 000, and the next tick computes 30 000 again.
                            startHTime = SystemClock.uptimeMillis() - updatedTime;
                            handler.postDelayed(updateTimerThread, 0);
                            _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                            _audio_wave.setBackgroundResource(R.drawable.sound_wave);
                            // The sound_wave background is an AnimationDrawable, so the cast holds
                            // and start runs its frames.
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave.getBackground();
                            frameAnimation.start();
                        }
                    } else {
                        try {
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(_audio_url);
                            // prepareAsync returns at once. Playback begins in the prepared
                            // listener, whose parameter shadows the field, so the body reaches the
                            // field through this.mPlayer.
                            mPlayer.prepareAsync();
                            mPlayer.setOnPreparedListener(mPlayer -> {
                                _duration = this.mPlayer.getDuration();
                                if (_progress > 0) {
                                    // The seek position is _duration / 100 × _progress. A 200 000
                                    // ms track at 30 gives 2 000 × 30 = 60 000 ms, and startHTime
                                    // is backdated by the same amount.
                                    int seekPosition = _duration / 100 * _progress;
                                    this.mPlayer.seekTo(seekPosition);
                                    startHTime = SystemClock.uptimeMillis() - seekPosition;
                                } else {
                                    this.mPlayer.start();
                                    _playing = true;
                                    startHTime = SystemClock.uptimeMillis();
                                    // Replaces the animated loading background set on the first
                                    // tap with a still frame.
                                    _audio_play.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                }
                                // Exceptions from the icon and animation updates are ignored, so
                                // they do not escape the player callback.
                                try {
                                    _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                    _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                    _audio_wave.setBackgroundResource(R.drawable.sound_wave);
                                    AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave.getBackground();
                                    frameAnimation.start();
                                    handler.postDelayed(updateTimerThread, 0);
                                } catch (Exception ignored) {
                                }
                            });
                            // Buffering progress arrives as a percentage and shows as the bar's
                            // secondary progress.
                            mPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> _audio_seekbar.setSecondaryProgress(percent));
                            // On completion the bar fills and the label shows the full length (185
                            // 000 ms shows 03:05). The icons go back to play, and _progress,
                            // _playing and updatedTime reset, so the next tap plays from the
                            // start.
                            mPlayer.setOnCompletionListener(mPlayer -> {
                                _audio_seekbar.setProgress(100);
                                int duration_in_seconds = _duration / 1000;
                                int min = duration_in_seconds / 60;
                                int secs = duration_in_seconds % 60;
                                String _format = String.format(Locale.getDefault(), "%02d", min) + ":" + String.format(Locale.getDefault(), "%02d", secs);
                                _audio_time.setText(_format);
                                _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
                                _progress = 0;
                                _playing = false;
                                updatedTime = 0L;
                                handler.removeCallbacks(updateTimerThread);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.removeCallbacks(updateTimerThread);
                            mPlayer = null;
                        }
                        // Attached only when a player is first created. While dragging, playback
                        // pauses and the label previews the position; on release the player seeks
                        // there and resumes only if it was playing. The bar works in percent, so
                        // 40 on a 200 000 ms track is 80 000 ms.
                        _audio_seekbar.setOnTouchListener((v, event) -> {
                            SeekBar seekBar = (SeekBar) v;
                            if (mPlayer == null) {
                                // Before a player exists, touches are left to the SeekBar alone.
                                return false;
                            }
                            int playPositionInMillis = (_duration / 100) * seekBar.getProgress();
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                if (mPlayer.isPlaying()) {
                                    mPlayer.pause();
                                    handler.removeCallbacks(updateTimerThread);
                                }
                                int secs = playPositionInMillis / 1000;
                                int min = secs / 60;
                                secs = secs % 60;
                                String _format = String.format("%02d", min) + ":" + String.format("%02d", secs);
                                _audio_time.setText(_format);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Seeking also resets startHTime and updatedTime, so the timer
                                // continues from the new position.
                                mPlayer.seekTo(playPositionInMillis);
                                startHTime = SystemClock.uptimeMillis() - playPositionInMillis;
                                updatedTime = playPositionInMillis;
                                if (_playing) {
                                    mPlayer.start();
                                    handler.postDelayed(updateTimerThread, 0);
                                }
                            }
                            // Returning false lets the SeekBar handle the touch as well, which
                            // keeps its thumb following the finger.
                            return false;
                        });
                    }
                };
                // Polls the audio URL until it is available, then starts playback
                validatingURL = () -> {
                    // Stops polling once the fragment's view is gone.
                    if (getView() == null) return;
                    (new Thread() {
                        @Override
                        public void run() {
                            try {
                                // A HEAD request runs on a plain thread to keep network work off
                                // the main thread. A status of 400 or more, or any exception,
                                // retries after 1 s; a success posts the play toggle to the main
                                // thread. Both steps act only while the card still shows the same
                                // entry.
                                HttpURLConnection con = (HttpURLConnection) (new URL(_audio_url).openConnection());
                                con.setRequestMethod("HEAD");
                                if (con.getResponseCode() >= 400) {
                                    if (boundItem == n) handler.postDelayed(validatingURL, 1000);
                                } else if (boundItem == n) {
                                    handler.post(playing);
                                }
                            } catch (Exception ignored) {
                                if (boundItem == n) handler.postDelayed(validatingURL, 1000);
                            }
                        }

                    }).start();

                };
                // The first tap starts the loading animation and the URL polling. Once a player
                // exists, taps go straight to the toggle.
                _audio_play.setOnClickListener(view -> {
                    if (mPlayer == null) {
                        _audio_play.setBackgroundResource(R.drawable.icon36_loading);
                        AnimationDrawable loading = (AnimationDrawable) _audio_play.getBackground();
                        loading.start();
                        handler.post(validatingURL);
                    } else {
                        handler.post(playing);
                    }
                });
                // Before playback, the time label shows the stored duration text and the second
                // label the posting time.
                _audio_time.setText(n.audio_duration);
                String _str_until = Utils.getTime(n.posted_at);
                _audio_until.setText(_str_until);
            } else if (n.type.equals("video")) {
                // Video autoplays muted. The path is set and the view sized here, start is called
                // at the end of this branch, and the prepared listener hides the thumbnail,
                // spinner and overlay controls.
                _video_wrapper.setVisibility(View.VISIBLE);
                _video_duration.setText(n.video_duration);
                // The thumbnail is decoded as RGB_565, which uses two bytes per pixel instead of
                // four.
                Picasso.get().load(bucketUrl + "/videos/" + n.video_thumb).placeholder(R.drawable.video_placeholder).error(R.drawable.video_placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_thumbnail);
                _video_view.setVideoPath(bucketUrl + "/videos/" + n.video_filename);
                Display display = activity.getWindowManager().getDefaultDisplay();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _video_view.getLayoutParams();
                // The height scales with screen width through an integer percentage. A 1080 × 540
                // video on a 720-pixel screen gives percent = 108 000 / 720 = 150 and height = 54
                // 000 / 150 = 360.
                int percent = (n.video_width * 100) / display.getWidth();
                lp.height = (int) Math.round(((n.video_height * 100) / (double) percent));
                // Passing 0 clears the left-align and centre rules, so the view is laid out by its
                // remaining rules at the new height.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                _video_view.setLayoutParams(lp);
                _video_view.setOnPreparedListener(mediaPlayer -> {
                    _video_play.setImageResource(R.drawable.baseline_pause_white_36);
                    // Hands the prepared MediaPlayer to the view so its mute and unmute calls have
                    // a player to act on.
                    _video_view.setMediaPlayer(mediaPlayer);
                    _video_volume.setImageResource(R.drawable.baseline_volume_off_white_18);
                    _video_view.mute();
                    _thumbnail.setVisibility(View.GONE);
                    _video_loading.setVisibility(View.GONE);
                    _video_play.setVisibility(View.GONE);
                    _video_volume.setVisibility(View.GONE);
                    _video_fullscreen.setVisibility(View.GONE);
                    _video_duration.setVisibility(View.GONE);
                    _video_icon.setVisibility(View.GONE);
                });
                // At the end the play button returns with a refresh icon; tapping it starts the
                // video again.
                _video_view.setOnCompletionListener(mediaPlayer -> {
                    _video_play.setImageResource(R.drawable.baseline_refresh_white_36);
                    _video_play.setVisibility(View.VISIBLE);
                });
                // A tap on the video toggles the overlay controls, using the fullscreen button's
                // visibility as the current state.
                _video_view.setOnClickListener(view -> {
                    if (_video_fullscreen.getVisibility() == View.VISIBLE) {
                        _video_play.setVisibility(View.GONE);
                        _video_volume.setVisibility(View.GONE);
                        _video_fullscreen.setVisibility(View.GONE);
                        _video_duration.setVisibility(View.GONE);
                        _video_icon.setVisibility(View.GONE);
                    } else {
                        _video_play.setVisibility(View.VISIBLE);
                        _video_volume.setVisibility(View.VISIBLE);
                        _video_fullscreen.setVisibility(View.VISIBLE);
                        _video_duration.setVisibility(View.VISIBLE);
                        _video_icon.setVisibility(View.VISIBLE);
                    }
                });
                // The play button toggles playback and then hides the overlay. The icon set here
                // is what the overlay shows next time it appears.
                _video_play.setOnClickListener(view -> {
                    if (_video_view.isPlaying()) {
                        _video_view.pause();
                        _video_play.setImageResource(R.drawable.baseline_play_circle_outline_white_36);
                    } else {
                        _video_view.start();
                        _video_play.setImageResource(R.drawable.baseline_pause_white_36);
                    }
                    _video_play.setVisibility(View.GONE);
                    _video_volume.setVisibility(View.GONE);
                    _video_fullscreen.setVisibility(View.GONE);
                    _video_duration.setVisibility(View.GONE);
                    _video_icon.setVisibility(View.GONE);
                });
                // Fullscreen passes the full video URL, the poster's name and the relative posting
                // time to the video screen.
                _video_fullscreen.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("url", bucketUrl + "/videos/" + n.video_filename);
                    if (n.tipo.equals("biz")) {
                        intent.putExtra("title", n.biz_name);
                    } else {
                        intent.putExtra("title", n.usuario_first_name + " " + n.usuario_last_name);
                    }
                    intent.putExtra("subtitle", ec.unomas.app.utils.Utils.timeAgo(n.posted_at));
                    startActivity(intent);
                });
                // isVolumeUp decides the toggle, and the icon shows the new state.
                _video_volume.setOnClickListener(view -> {
                    if (_video_view.isVolumeUp()) {
                        _video_volume.setImageResource(R.drawable.baseline_volume_off_white_18);
                        _video_view.mute();
                    } else {
                        _video_volume.setImageResource(R.drawable.baseline_volume_up_white_18);
                        _video_view.unmute();
                    }
                });
                _video_view.start();
            } else if (n.type.equals("location")) {
                // Builds a static map URL centred on the stored point at zoom 16, 500 × 500 at
                // retina density, and loads it with Glide. Point.fromLngLat takes longitude first.
                _imageWrapper.setVisibility(View.VISIBLE);
                _location.setVisibility(View.VISIBLE);
                _pin.setVisibility(View.VISIBLE);
                String getStatic = MapboxStaticMap.builder()
                        .accessToken(getResources().getString(R.string.mapbox_accessToken))
                        .styleId("light-v9")
                        .cameraPoint(Point.fromLngLat(n.lng, n.lat))
                        .cameraZoom(16)
                        .width(500)
                        .height(500)
                        .retina(true)
                        .build()
                        .url()
                        .toString();
                Glide.with(activity)
                        .load(getStatic)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(_location);
                // A tap opens directions to the pin, titled with the poster's name. The entry text
                // and relative creation time go in as extras.
                _location.setOnClickListener(view -> {
                    Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                    if (n.tipo.equals("user")) {
                        intent.putExtra("_title", n.usuario_first_name + " " + n.usuario_last_name);
                    } else {
                        intent.putExtra("_title", n.biz_name);
                    }
                    intent.putExtra("title", n.text);
                    intent.putExtra("description", ec.unomas.app.utils.Utils.timeAgo(n.created_at));
                    intent.putExtra("type", "pin");
                    intent.putExtra("lat", n.lat);
                    intent.putExtra("lng", n.lng);
                    startActivity(intent);
                });
            } else if (promo != null) {
                // One item shows its image, name and quantity in the single view; zero or several
                // items use the items pager. Quantities print whole when they have no fraction:
                // 2.0 shows "2" and 1.5 shows "1.5".
                _promoWrapper.setVisibility(View.VISIBLE);
                List<NewsfeedItem> arr_items = getNewsfeedItems(n.id);
                if (arr_items.size() == 1) {
                    _imageWrapper.setVisibility(View.VISIBLE);
                    _image.setVisibility(View.VISIBLE);
                    _item_name.setVisibility(View.VISIBLE);
                    _cantidad.setVisibility(View.VISIBLE);
                    _item_name.setText(arr_items.get(0).name);
                    int cantidad_entero = (int) arr_items.get(0).cantidad;
                    if (arr_items.get(0).cantidad - (double) cantidad_entero > 0) {
                        _cantidad.setText(String.valueOf(arr_items.get(0).cantidad));
                    } else {
                        _cantidad.setText(String.valueOf(cantidad_entero));
                    }
                    Picasso.get().load(bucketUrl + "/photos/" + arr_items.get(0).image).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().centerCrop().into(_image);
                } else {
                    _sliderWrapper.setVisibility(View.VISIBLE);
                    ItemsPagerAdapter adapter = new ItemsPagerAdapter(activity, arr_items);
                    _sliderViewPager.setAdapter(adapter);
                    _dots_indicator.setViewPager(_sliderViewPager);
                }
                // The discount block appears when either the discount or the points are positive,
                // and each part shows only when its own value is. 15.0 shows as "15%", 12.5 as
                // "12.5%".
                if (promo.descuento > 0 || promo.puntos > 0) {
                    _descuento_wrapper.setVisibility(View.VISIBLE);
                    if (promo.descuento > 0) {
                        _descuento.setVisibility(View.VISIBLE);
                        int entero = (int) promo.descuento;
                        if (promo.descuento - (double) entero > 0) {
                            _descuento.setText(getResources().getString(R.string.descuento).toUpperCase() + ": " + promo.descuento + "%");
                        } else {
                            _descuento.setText(getResources().getString(R.string.descuento).toUpperCase() + ": " + entero + "%");
                        }
                    } else {
                        _descuento.setVisibility(View.GONE);
                    }
                    // Points follow the same whole-number rule: 50.0 shows "50 PTS".
                    if (promo.puntos > 0) {
                        _puntos.setVisibility(View.VISIBLE);
                        int entero = (int) promo.puntos;
                        if (promo.puntos - (double) entero > 0) {
                            _puntos.setText(promo.puntos + " PTS");
                        } else {
                            _puntos.setText(entero + " PTS");
                        }
                    } else {
                        _puntos.setVisibility(View.GONE);
                    }
                } else {
                    _descuento_wrapper.setVisibility(View.GONE);
                }
                // Fractional totals are rounded half-up to two decimals, so 19.999 shows 20.00 and
                // 19.5 shows 19.50. Whole totals print without decimals, and a zero total hides
                // the field.
                if (promo.total > 0) {
                    _total.setVisibility(View.VISIBLE);
                    int entero = (int) promo.total;
                    if (promo.total - (double) entero > 0) {
                        _total.setText(BigDecimal.valueOf(promo.total).setScale(2, RoundingMode.HALF_UP) + " "+ promo.moneda);
                    } else {
                        _total.setText(entero + " "+ promo.moneda);
                    }
                } else {
                    _total.setVisibility(View.GONE);
                }
                // Days left are measured to the last second of the expiry date. If the date can't
                // be parsed, the default of 1 keeps the promo purchasable.
                int dias_restantes = 1;
                try {
                    Date today = new Date();
                    Date expire_at = Utils.getDateObj(promo.expire_at + " 23:59:59");
                    dias_restantes = (int) Utils.getDiff(today, expire_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                _comprar_wrapper.setVisibility(View.VISIBLE);
                _expire.setText(getResources().getString(R.string.expire).toUpperCase() + " "
                        + ec.unomas.app.utils.Utils.timeAgo(promo.expire_at + " 23:59:59").toUpperCase());
                // Fewer than one day left switches the label to expired and hides the buy button.
                if (dias_restantes < 1) {
                    _expire.setText(getResources().getString(R.string.expired).toUpperCase() + " "
                            + ec.unomas.app.utils.Utils.timeAgo(promo.expire_at + " 23:59:59").toUpperCase());
                    _comprar_wrapper.setVisibility(View.GONE);
                }
                // A business never sees the buy button on its own promo.
                if (session.getBizId().equals(n.biz_id)) {
                    _comprar_wrapper.setVisibility(View.GONE);
                }
                _comprar.setOnClickListener(view -> {
                    comprar(n);
                });
            }
            // The name opens the poster's profile: "user" opens the user screen, and any other
            // tipo opens the business screen.
            _name.setOnClickListener(view -> {
                if (n.tipo.equals("user")) {
                    Intent i = new Intent(activity, UserProfileActivity.class);
                    i.putExtra("user_id", n.usuario_id);
                    startActivity(i);
                } else {
                    Intent i = new Intent(activity, BusinessProfileActivity.class);
                    i.putExtra("biz_id", n.biz_id);
                    startActivity(i);
                }
            });
            // The card's time opens the entry itself by newsfeed_id.
            _created.setOnClickListener(view -> {
                Intent i = new Intent(activity, NewsfeedActivity.class);
                i.putExtra("newsfeed_id", n.newsfeed_id);
                startActivity(i);
            });
            // The title, the comment area and both counters open the comment popup, and the likes
            // open the likers list.
            _title.setOnClickListener(view -> doComment(view, n));
            _thumbup.setOnClickListener(view -> openLikies(view, n));
            _likes_count.setOnClickListener(view -> openLikies(view, n));
            // The image opens the entry's media by type.
            _image.setOnClickListener(view -> openPost(n));
            _like_wrapper.setOnClickListener(view -> doLike(n));
            _comments_wrapper.setOnClickListener(view -> doComment(view, n));
            _comments_count.setOnClickListener(view -> doComment(view, n));
            _shares_count.setOnClickListener(view -> doComment(view, n));
            _share_wrapper.setOnClickListener(view -> doShare(view, n));
            _more_btn.setOnClickListener(view -> {
                showMoreMenu(n);
            });
        }

        /**
         * Orders the promo. It shows a blocking spinner, posts the entry id, and on an OK status
         * opens the orders screen on the returned pedido_id. The spinner is dismissed before the
         * activity check, so it closes even when the fragment has been detached.
         */
        void comprar(Newsfeed newsfeed) {
            showProgress(getResources().getString(R.string.creando_pedido));
            String url = host + "newsfeed/comprar";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                Intent intent = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                                intent.putExtra("order_id", myMap.get("pedido_id"));
                                startActivity(intent);
                            } else {
                                // A non-OK status shows the server's error text; malformed JSON or
                                // a network failure shows the connection-error string.
                                Toast.makeText(getActivity().getApplicationContext(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_id", newsfeed.newsfeed_id);
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }

        /**
         * Follows the entry's author. For a shared entry that is the original author; otherwise it
         * is the user or business that posted the entry. On OK the cached row is marked followed
         * and the card redrawn.
         */
        void follow(Newsfeed n) {
            String _tipo;
            String _ref_id;
            if (n.source.equals("shared")) {
                _tipo = n.author_tipo;
                _ref_id = n.author_id;
            } else {
                _tipo = n.tipo;
                _ref_id = _tipo.equals("user") ? n.usuario_id : n.biz_id;
            }
            String url = host + "newsfeed/follow";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                n.followed = true;
                                n.save();
                                // Finds the row by id and redraws it on the main thread. If the
                                // entry has left the list meanwhile, only the cache changes.
                                for (int i = 0; i < mItemList.size(); i++) {
                                    if (mItemList.get(i).id.equals(n.id)) {
                                        final int index = i;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getOriginAdapter().notifyItemChanged(index);
                                            }
                                        });
                                        break;
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_id", n.newsfeed_id);
                    params.put("ref_id", _ref_id);
                    params.put("type", _tipo);
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }

        /**
         * Opens an entry's media. Images open the full-screen viewer at its first position, promos
         * open it over every item photo, posts open the post screen and videos the video screen.
         * Any other type does nothing.
         */
        void openPost(Newsfeed n) {
            if (n.type.equals("images")) {
                String[] imageUrls = {n.photos};
                new ImageViewer.Builder<>(activity, imageUrls).setStartPosition(0).show();
            } else if (n.type.equals("promo")) {
                List<NewsfeedItem> arr_items = getNewsfeedItems(n.id);
                String[] imageUrls = new String[arr_items.size()];
                for (int i = 0; i < arr_items.size(); i++) {
                    imageUrls[i] = bucketUrl + "/photos/" + arr_items.get(i).image;
                }
                new ImageViewer.Builder<>(activity, imageUrls).setStartPosition(0).show();
            } else if (n.type.equals("post")) {
                // A post opens by its business id and post id, both copied from the cached row.
                Intent i = new Intent(activity.getApplicationContext(), PostActivity.class);
                i.putExtra("biz_id", n.biz_id);
                i.putExtra("post_id", n.post_id);
                startActivity(i);
            } else if (n.type.equals("video")) {
                Intent intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("url", bucketUrl + "/videos/" + n.video_filename);
                if (n.tipo.equals("user")) {
                    intent.putExtra("title", n.usuario_first_name + " " + n.usuario_last_name);
                } else {
                    intent.putExtra("title", n.biz_name);
                }
                intent.putExtra("subtitle", ec.unomas.app.utils.Utils.timeAgo(n.created_at));
                startActivity(intent);
            }
        }

        /**
         * Toggles the user's like. The current state comes from the cached likes with quotes
         * stripped. The response body is not checked: any HTTP success updates the likes locally,
         * saves the row and redraws the card.
         */
        void doLike(Newsfeed n) {
            String[] array_likes = n.likes.split(",");
            boolean like = true;
            for (String arrayLike : array_likes) {
                String _id = arrayLike.replace("\"", "");
                if (_id.equals(usuario.getId())) {
                    like = false;
                }
            }
            if (like) {
                String url = host + "newsfeed/like";
                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                StringRequest rq = new StringRequest(
                        Request.Method.POST,
                        url,
                        response -> {
                            // Appends the bare id. With "\"u1\"" and user u2, the result is
                            // "\"u1\",u2", which the quote-stripping checks still read correctly.
                            n.likes = n.likes.isEmpty() ? usuario.getId() : n.likes + "," + usuario.getId();
                            n.save();
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(n.id)) {
                                    final int index = i;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getOriginAdapter().notifyItemChanged(index);
                                        }
                                    });
                                    break;
                                }
                            }
                        },
                        error -> {
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", n.newsfeed_id);
                        return params;
                    }
                };
                rq.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0.0F
                ));
                requestQueue.add(rq);
            } else {
                String url = host + "newsfeed/dislike";
                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                StringRequest rq = new StringRequest(
                        Request.Method.POST,
                        url,
                        response -> {
                            // Rebuilds the list from the snapshot taken at tap time, dropping this
                            // user's id and every quote. "\"u1\",\"u2\"" for user u2 becomes "u1".
                            String lista = "";
                            for (String arrayLike : array_likes) {
                                String _id = arrayLike.replace("\"", "");
                                if (!_id.equals(usuario.getId())) {
                                    lista = lista + _id + ",";
                                }
                            }
                            // Drops the trailing comma; when no ids remain, the list stays empty.
                            if (lista.length() > 0) {
                                lista = lista.substring(0, (lista.length() - 1));
                            }
                            n.likes = lista;
                            n.save();
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(n.id)) {
                                    final int index = i;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getOriginAdapter().notifyItemChanged(index);
                                        }
                                    });
                                    break;
                                }
                            }
                        },
                        error -> {
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", n.newsfeed_id);
                        return params;
                    }
                };
                rq.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0.0F
                ));
                requestQueue.add(rq);
            }
        }

        /**
         * Opens a bottom popup listing who liked the entry. The likers are requested 600 ms after
         * it opens, and the spinner shows until they arrive. An empty result or a failed request
         * leaves the list hidden.
         */
        void openLikies(View view, Newsfeed n) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.newsfeed_likies, null, false);
            ImageView close_btn = (ImageView) customView.findViewById(R.id.closeBtn);
            ListView list_likies = (ListView) customView.findViewById(R.id.list_likies);
            ProgressBar loading_progress = (ProgressBar) customView.findViewById(R.id.loading_progress);
            Display display = activity.getWindowManager().getDefaultDisplay();
            list_likies.setVisibility(View.GONE);
            loading_progress.setVisibility(View.VISIBLE);
            android.graphics.Point p = new android.graphics.Point();
            display.getSize(p);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Created at screen width and screen height minus 50, then switched to wrap-content
            // height. It is shown 100 px above the bottom edge, and being focusable it takes input
            // and outside touches.
            final PopupWindow popupWindow = new PopupWindow(customView, width, height - 50, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);
            close_btn.setOnClickListener(v -> {
                popupWindow.dismiss();
            });
            Runnable reloadLikies = new Runnable() {
                @Override
                public void run() {
                    String url = host + "newsfeed/likies";
                    Log.e("URL", url);
                    RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                    StringRequest rq = new StringRequest(
                            Request.Method.POST,
                            url,
                            response -> {
                                try {
                                    JSONObject jsonres = new JSONObject(response);
                                    Iterator<String> iter = jsonres.keys();
                                    Map<String, String> myMap = new HashMap<>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        myMap.put(key, jsonres.getString(key));
                                    }
                                    if ("OK".equals(myMap.get("status"))) {
                                        // Each liker becomes a User with an id, names and a
                                        // profile holding avatar and gender, which the likes
                                        // adapter reads.
                                        ArrayList<User> list_likies_arr = new ArrayList<>();
                                        JSONObject o;
                                        JSONArray dataArray;
                                        dataArray = new JSONArray(myMap.get("likies"));
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            o = dataArray.getJSONObject(i);
                                            Iterator<String> iter2 = o.keys();
                                            Map<String, String> myMap2 = new HashMap<>();
                                            while (iter2.hasNext()) {
                                                String key = iter2.next();
                                                myMap2.put(key, o.getString(key));
                                            }
                                            User u = new User();
                                            u.setId(myMap2.get("id"));
                                            u.setFirstName(myMap2.get("first_name"));
                                            u.setLastName(myMap2.get("last_name"));
                                            Profile p = new Profile();
                                            p.setAvatar(myMap2.get("avatar"));
                                            p.setGender(myMap2.get("gender"));
                                            u.setProfile(p);
                                            list_likies_arr.add(u);
                                        }
                                        // The spinner hides on any OK reply. The list shows only
                                        // when at least one liker came back.
                                        loading_progress.setVisibility(View.GONE);
                                        if (list_likies_arr.size() > 0) {
                                            list_likies.setVisibility(View.VISIBLE);
                                            list_likies.setAdapter(new NewsfeedLikesAdapter(activity, list_likies_arr));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> {

                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("newsfeed_id", n.newsfeed_id);
                            return params;
                        }
                    };
                    rq.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            0,
                            0.0F
                    ));
                    requestQueue.add(rq);
                }
            };
            handler.postDelayed(reloadLikies, 600);
        }

        /**
         * Opens the comment popup for an entry. It first resets the pending kind to a top-level
         * comment, then loads the thread 600 ms after showing. New comments and replies are sent
         * with the shared _tipo and _reply_to.
         */
        void doComment(View view, Newsfeed n) {
            _tipo = "comment";
            _reply_to = "";
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.newsfeed_comments, null, false);
            ImageView close_btn = (ImageView) customView.findViewById(R.id.closeBtn);
            list_comments = (TreeViewList) customView.findViewById(R.id.list_comments);
            ProgressBar loading_progress = (ProgressBar) customView.findViewById(R.id.loading_progress);
            TextView no_comments_found = (TextView) customView.findViewById(R.id.no_comments_found);
            RelativeLayout respond_wrapper = (RelativeLayout) customView.findViewById(R.id.respond_wrapper);
            EditText write = (EditText) customView.findViewById(R.id.write);
            ImageView send_btn = (ImageView) customView.findViewById(R.id.send_btn);

            Display display = activity.getWindowManager().getDefaultDisplay();
            list_comments.setVisibility(View.GONE);
            no_comments_found.setVisibility(View.GONE);
            loading_progress.setVisibility(View.VISIBLE);
            // The reply bar starts hidden; only the reply button in the tree shows it.
            respond_wrapper.setVisibility(View.GONE);
            android.graphics.Point p = new android.graphics.Point();
            display.getSize(p);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            final PopupWindow popupWindow = new PopupWindow(customView, width, height - 50, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);
            close_btn.setOnClickListener(v -> {
                popupWindow.dismiss();
            });
            Runnable reloadComments = new Runnable() {
                @Override
                public void run() {
                    // Each reload starts from an empty depth sequence and drops the old tree and
                    // adapter, because parseComments appends to secuenciador.
                    secuenciador = new ArrayList<>();
                    manager = null;
                    simpleAdapter = null;
                    // Focuses the input and opens the keyboard 200 ms later.
                    write.requestFocus();
                    write.postDelayed(() -> {
                        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        );
                        keyboard.showSoftInput(write, 0);
                    }, 200);
                    String url = host + "newsfeed/comments";
                    Log.e("URL", url);
                    RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                    StringRequest rq = new StringRequest(
                            Request.Method.POST,
                            url,
                            response -> {
                                try {
                                    JSONObject jsonres = new JSONObject(response);
                                    Iterator<String> iter2 = jsonres.keys();
                                    Map<String, String> myMap2 = new HashMap<>();
                                    while (iter2.hasNext()) {
                                        String key2 = iter2.next();
                                        myMap2.put(key2, jsonres.getString(key2));
                                    }
                                    if ("OK".equals(myMap2.get("status"))) {
                                        ArrayList<NewsfeedComment> list_comments_arr = parseComments(myMap2);
                                        loading_progress.setVisibility(View.GONE);
                                        if (list_comments_arr.size() > 0) {
                                            no_comments_found.setVisibility(View.GONE);
                                            list_comments.setVisibility(View.VISIBLE);
                                            // The tree is built by adding nodes in display order
                                            // with their depth, which is why secuenciador must
                                            // list each parent before its replies.
                                            manager = new InMemoryTreeStateManager<Integer>();
                                            TreeBuilder treeBuilder = new TreeBuilder<>(manager);
                                            for (Secuencia sec : secuenciador) {
                                                treeBuilder.sequentiallyAddNextNode(sec.getId(), sec.getNivel());
                                            }
                                            // The adapter gets the popup's root view so its reply
                                            // button can reach the reply bar and input in this
                                            // popup.
                                            simpleAdapter = new SimpleStandardAdapter(activity, n, manager, customView, list_comments_arr, LEVEL_NUMBER);
                                            list_comments.setAdapter(simpleAdapter);
                                            list_comments.setCollapsible(true);
                                        } else {
                                            // Zero comments shows the empty message instead of the
                                            // tree.
                                            no_comments_found.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> {

                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("newsfeed_id", n.newsfeed_id);
                            // Asks for up to 1000 comments from offset 0 in a single page.
                            params.put("limit", "1000");
                            params.put("skip", "0");
                            return params;
                        }
                    };
                    rq.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            0,
                            0.0F
                    ));
                    requestQueue.add(rq);
                }
            };
            handler.postDelayed(reloadComments, 600);
            // A blank comment only refocuses the input. Otherwise the request carries the current
            // _tipo and _reply_to, so a reply chosen in the tree goes out as a reply.
            send_btn.setOnClickListener(v -> {
                String comment = write.getText().toString().trim();
                if (comment.isEmpty()) {
                    write.requestFocus();
                } else {
                    String url = host + "newsfeed/comment";
                    Log.e("URL", url);
                    RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                    StringRequest rq = new StringRequest(
                            Request.Method.POST,
                            url,
                            response -> {
                                String _response = response;
                                try {
                                    JSONObject jsonres = new JSONObject(_response);
                                    Iterator<String> iter2 = jsonres.keys();
                                    Map<String, String> myMap2 = new HashMap<>();
                                    while (iter2.hasNext()) {
                                        String key2 = iter2.next();
                                        myMap2.put(key2, jsonres.getString(key2));
                                    }
                                    if ("OK".equals(myMap2.get("status"))) {
                                        // On OK the entry's comment count goes up by one in the
                                        // cache and on the card.
                                        n.comments++;
                                        n.save();
                                        for (int i = 0; i < mItemList.size(); i++) {
                                            if (mItemList.get(i).id.equals(n.id)) {
                                                final int index = i;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getOriginAdapter().notifyItemChanged(index);
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                        // The reply state and input reset, and the thread reloads
                                        // 300 ms later to show the new message.
                                        respond_wrapper.setVisibility(View.GONE);
                                        _tipo = "comment";
                                        _reply_to = "";
                                        write.setText("");
                                        handler.postDelayed(reloadComments, 300);
                                    }
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> {
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("newsfeed_id", n.newsfeed_id);
                            // getParams reads these fields when Volley builds the body, so they
                            // still hold the values set before the send.
                            params.put("tipo", _tipo);
                            params.put("reply_to", _reply_to);
                            params.put("text", comment);
                            return params;
                        }
                    };
                    rq.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            0,
                            0.0F
                    ));
                    requestQueue.add(rq);
                }
            });
        }

        // Flattens up to six levels of nested replies; secuenciador records each id with its depth
        ArrayList<NewsfeedComment> parseComments(Map<String, String> myMap2) throws
                JSONException {
            // Walks the nested replies depth first. Each comment enters secuenciador before its
            // replies, but enters the returned list after them, and that list is used only for
            // lookups by id. For A with reply B and B's reply C, secuenciador is (A,0), (B,1),
            // (C,2) and the list is C, B, A.
            ArrayList<NewsfeedComment> list_comments_arr = new ArrayList<>();
            JSONArray dataArray2 = new JSONArray(myMap2.get("comments"));
            for (int i = 0; i < dataArray2.length(); i++) {
                JSONObject o2 = dataArray2.getJSONObject(i);
                Iterator<String> iter3 = o2.keys();
                Map<String, String> myMap3 = new HashMap<>();
                while (iter3.hasNext()) {
                    String key3 = iter3.next();
                    myMap3.put(key3, o2.getString(key3));
                }
                NewsfeedComment nc = new NewsfeedComment();
                // Only top-level comments get the entry id, parent id, kind and type. Replies
                // carry just id, text, time, likes and user.
                nc.setId(myMap3.get("id"));
                nc.setNewsfeedId(myMap3.get("newsfeed_id"));
                nc.setCommentId(myMap3.get("comment_id"));
                nc.setTipo(myMap3.get("tipo"));
                nc.setType(myMap3.get("type"));
                nc.setText(myMap3.get("text"));
                nc.setTimeAgo(myMap3.get("time_ago"));
                // JSONArray.get returns the raw string, so these likes are joined without quotes.
                // Ids here compare directly, unlike the feed's quoted likes.
                JSONArray likies_array = new JSONArray(myMap3.get("likes"));
                String lista = "";
                for (int l = 0; l < likies_array.length(); l++) {
                    lista = lista + likies_array.get(l) + ",";
                }
                if (lista.length() > 0) {
                    lista = lista.substring(0, (lista.length() - 1));
                }
                nc.setLikes(lista);
                User u = new User();
                JSONObject user_obj = new JSONObject(myMap3.get("user"));
                Iterator<String> iter4 = user_obj.keys();
                Map<String, String> myMap4 = new HashMap<>();
                while (iter4.hasNext()) {
                    String key4 = iter4.next();
                    myMap4.put(key4, user_obj.getString(key4));
                }
                u.setId(myMap4.get("id"));
                u.setFirstName(myMap4.get("first_name"));
                u.setLastName(myMap4.get("last_name"));
                Profile p4 = new Profile();
                p4.setAvatar(myMap4.get("avatar"));
                p4.setGender(myMap4.get("gender"));
                u.setProfile(p4);
                nc.setUser(u);
                // Top-level comments sit at depth 0.
                secuenciador.add(new Secuencia(nc.getId(), 0));
                ArrayList<NewsfeedComment> reply_level_1 = new ArrayList<>();
                JSONArray dataArray3 = new JSONArray(myMap3.get("replies"));
                for (int z = 0; z < dataArray3.length(); z++) {
                    JSONObject o3 = dataArray3.getJSONObject(z);
                    Iterator<String> iter5 = o3.keys();
                    Map<String, String> myMap5 = new HashMap<>();
                    while (iter5.hasNext()) {
                        String key5 = iter5.next();
                        myMap5.put(key5, o3.getString(key5));
                    }
                    NewsfeedComment nc3 = new NewsfeedComment();
                    nc3.setId(myMap5.get("id"));
                    nc3.setText(myMap5.get("text"));
                    nc3.setTimeAgo(myMap5.get("time_ago"));
                    JSONArray likies_array3 = new JSONArray(myMap5.get("likes"));
                    String lista3 = "";
                    for (int l3 = 0; l3 < likies_array3.length(); l3++) {
                        lista3 = lista3 + likies_array3.get(l3) + ",";
                    }
                    if (lista3.length() > 0) {
                        lista3 = lista3.substring(0, (lista3.length() - 1));
                    }
                    nc3.setLikes(lista3);
                    User u3 = new User();
                    JSONObject user_obj3 = new JSONObject(myMap5.get("user"));
                    Iterator<String> iter7 = user_obj3.keys();
                    Map<String, String> myMap7 = new HashMap<>();
                    while (iter7.hasNext()) {
                        String key7 = iter7.next();
                        myMap7.put(key7, user_obj3.getString(key7));
                    }
                    u3.setId(myMap7.get("id"));
                    u3.setFirstName(myMap7.get("first_name"));
                    u3.setLastName(myMap7.get("last_name"));
                    Profile p5 = new Profile();
                    p5.setAvatar(myMap7.get("avatar"));
                    p5.setGender(myMap7.get("gender"));
                    u3.setProfile(p5);
                    nc3.setUser(u3);
                    // First-level replies sit at depth 1.
                    secuenciador.add(new Secuencia(nc3.getId(), 1));
                    ArrayList<NewsfeedComment> reply_level_2 = new ArrayList<>();
                    JSONArray dataArray4 = new JSONArray(myMap5.get("replies"));
                    for (int x = 0; x < dataArray4.length(); x++) {
                        JSONObject o4 = dataArray4.getJSONObject(x);
                        Iterator<String> iter6 = o4.keys();
                        Map<String, String> myMap6 = new HashMap<>();
                        while (iter6.hasNext()) {
                            String key6 = iter6.next();
                            myMap6.put(key6, o4.getString(key6));
                        }
                        NewsfeedComment nc2 = new NewsfeedComment();
                        nc2.setId(myMap6.get("id"));
                        nc2.setText(myMap6.get("text"));
                        nc2.setTimeAgo(myMap6.get("time_ago"));
                        JSONArray likies_array2 = new JSONArray(myMap6.get("likes"));
                        String lista2 = "";
                        for (int l2 = 0; l2 < likies_array2.length(); l2++) {
                            lista2 = lista2 + likies_array2.get(l2) + ",";
                        }
                        if (lista2.length() > 0) {
                            lista2 = lista2.substring(0, (lista2.length() - 1));
                        }
                        nc2.setLikes(lista2);
                        User u2 = new User();
                        JSONObject user_obj2 = new JSONObject(myMap6.get("user"));
                        Iterator<String> iter8 = user_obj2.keys();
                        Map<String, String> myMap8 = new HashMap<>();
                        while (iter8.hasNext()) {
                            String key8 = iter8.next();
                            myMap8.put(key8, user_obj2.getString(key8));
                        }
                        u2.setId(myMap8.get("id"));
                        u2.setFirstName(myMap8.get("first_name"));
                        u2.setLastName(myMap8.get("last_name"));
                        Profile p6 = new Profile();
                        p6.setAvatar(myMap8.get("avatar"));
                        p6.setGender(myMap8.get("gender"));
                        u2.setProfile(p6);
                        nc2.setUser(u2);
                        // Depth 2. The same parsing repeats below for depths 3, 4 and 5.
                        secuenciador.add(new Secuencia(nc2.getId(), 2));
                        ArrayList<NewsfeedComment> reply_level_3 = new ArrayList<>();
                        JSONArray dataArray5 = new JSONArray(myMap6.get("replies"));
                        for (int s = 0; s < dataArray5.length(); s++) {
                            JSONObject o5 = dataArray5.getJSONObject(s);
                            Iterator<String> iter9 = o5.keys();
                            Map<String, String> myMap9 = new HashMap<>();
                            while (iter9.hasNext()) {
                                String key9 = iter9.next();
                                myMap9.put(key9, o5.getString(key9));
                            }
                            NewsfeedComment nc5 = new NewsfeedComment();
                            nc5.setId(myMap9.get("id"));
                            nc5.setText(myMap9.get("text"));
                            nc5.setTimeAgo(myMap9.get("time_ago"));
                            JSONArray likies_array5 = new JSONArray(myMap9.get("likes"));
                            String lista5 = "";
                            for (int l5 = 0; l5 < likies_array5.length(); l5++) {
                                lista5 = lista5 + likies_array5.get(l5) + ",";
                            }
                            if (lista5.length() > 0) {
                                lista5 = lista5.substring(0, (lista5.length() - 1));
                            }
                            nc5.setLikes(lista5);
                            User u5 = new User();
                            JSONObject user_obj5 = new JSONObject(myMap9.get("user"));
                            Iterator<String> iter11 = user_obj5.keys();
                            Map<String, String> myMap11 = new HashMap<>();
                            while (iter11.hasNext()) {
                                String key11 = iter11.next();
                                myMap11.put(key11, user_obj5.getString(key11));
                            }
                            u5.setId(myMap11.get("id"));
                            u5.setFirstName(myMap11.get("first_name"));
                            u5.setLastName(myMap11.get("last_name"));
                            Profile p9 = new Profile();
                            p9.setAvatar(myMap11.get("avatar"));
                            p9.setGender(myMap11.get("gender"));
                            u5.setProfile(p9);
                            nc5.setUser(u5);
                            secuenciador.add(new Secuencia(nc5.getId(), 3));
                            ArrayList<NewsfeedComment> reply_level_4 = new ArrayList<>();
                            JSONArray dataArray6 = new JSONArray(myMap9.get("replies"));
                            for (int k = 0; k < dataArray6.length(); k++) {
                                JSONObject o6 = dataArray6.getJSONObject(k);
                                Iterator<String> iter10 = o6.keys();
                                Map<String, String> myMap10 = new HashMap<>();
                                while (iter10.hasNext()) {
                                    String key10 = iter10.next();
                                    myMap10.put(key10, o6.getString(key10));
                                }
                                NewsfeedComment nc4 = new NewsfeedComment();
                                nc4.setId(myMap10.get("id"));
                                nc4.setText(myMap10.get("text"));
                                nc4.setTimeAgo(myMap10.get("time_ago"));
                                JSONArray likies_array4 = new JSONArray(myMap10.get("likes"));
                                String lista4 = "";
                                for (int l4 = 0; l4 < likies_array4.length(); l4++) {
                                    lista4 = lista4 + likies_array4.get(l4) + ",";
                                }
                                if (lista4.length() > 0) {
                                    lista4 = lista4.substring(0, (lista4.length() - 1));
                                }
                                nc4.setLikes(lista4);
                                User u4 = new User();
                                JSONObject user_obj4 = new JSONObject(myMap10.get("user"));
                                Iterator<String> iter12 = user_obj4.keys();
                                Map<String, String> myMap12 = new HashMap<>();
                                while (iter12.hasNext()) {
                                    String key12 = iter12.next();
                                    myMap12.put(key12, user_obj4.getString(key12));
                                }
                                u4.setId(myMap12.get("id"));
                                u4.setFirstName(myMap12.get("first_name"));
                                u4.setLastName(myMap12.get("last_name"));
                                Profile p12 = new Profile();
                                p12.setAvatar(myMap12.get("avatar"));
                                p12.setGender(myMap12.get("gender"));
                                u4.setProfile(p12);
                                nc4.setUser(u4);
                                secuenciador.add(new Secuencia(nc4.getId(), 4));
                                ArrayList<NewsfeedComment> reply_level_5 = new ArrayList<>();
                                JSONArray dataArray7 = new JSONArray(myMap10.get("replies"));
                                for (int y = 0; y < dataArray7.length(); y++) {
                                    JSONObject o7 = dataArray7.getJSONObject(y);
                                    Iterator<String> iter13 = o7.keys();
                                    Map<String, String> myMap13 = new HashMap<>();
                                    while (iter13.hasNext()) {
                                        String key13 = iter13.next();
                                        myMap13.put(key13, o7.getString(key13));
                                    }
                                    NewsfeedComment nc4b = new NewsfeedComment();
                                    nc4b.setId(myMap13.get("id"));
                                    nc4b.setText(myMap13.get("text"));
                                    nc4b.setTimeAgo(myMap13.get("time_ago"));
                                    JSONArray likies_array4b = new JSONArray(myMap13.get("likes"));
                                    String lista4b = "";
                                    for (int l4b = 0; l4b < likies_array4b.length(); l4b++) {
                                        lista4b = lista4b + likies_array4b.get(l4b) + ",";
                                    }
                                    if (lista4b.length() > 0) {
                                        lista4b = lista4b.substring(0, (lista4b.length() - 1));
                                    }
                                    nc4b.setLikes(lista4b);
                                    User u4b = new User();
                                    JSONObject user_obj4b = new JSONObject(myMap13.get("user"));
                                    Iterator<String> iter14 = user_obj4b.keys();
                                    Map<String, String> myMap14 = new HashMap<>();
                                    while (iter14.hasNext()) {
                                        String key14 = iter14.next();
                                        myMap14.put(key14, user_obj4b.getString(key14));
                                    }
                                    u4b.setId(myMap14.get("id"));
                                    u4b.setFirstName(myMap14.get("first_name"));
                                    u4b.setLastName(myMap14.get("last_name"));
                                    Profile p14 = new Profile();
                                    p14.setAvatar(myMap14.get("avatar"));
                                    p14.setGender(myMap14.get("gender"));
                                    u4b.setProfile(p14);
                                    nc4b.setUser(u4b);
                                    // Depth 5 is the deepest level read. A replies key under a
                                    // depth-5 comment is never opened.
                                    secuenciador.add(new Secuencia(nc4b.getId(), 5));
                                    list_comments_arr.add(nc4b);
                                }
                                list_comments_arr.add(nc4);
                            }
                            list_comments_arr.add(nc5);
                        }
                        list_comments_arr.add(nc2);
                    }
                    list_comments_arr.add(nc3);
                }
                // A top-level comment enters the lookup list after its whole reply subtree.
                list_comments_arr.add(nc);
            }
            return list_comments_arr;
        }

        /**
         * Opens the share popup with the signed-in user's avatar and name. The more-options row
         * hands the entry to the system share chooser. The share button posts the optional
         * comment; on OK it bumps the share count, recompiles the feed with a follow-up refresh
         * and closes the popup.
         */
        void doShare(View view, Newsfeed n) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.newsfeed_share, null, false);
            ImageView close_btn = (ImageView) customView.findViewById(R.id.closeBtn);
            ImageView avatar = (ImageView) customView.findViewById(R.id.avatar);
            TextView name = (TextView) customView.findViewById(R.id.name);
            EditText comment = (EditText) customView.findViewById(R.id.comment);
            Button share_btn = (Button) customView.findViewById(R.id.share_btn);
            RelativeLayout more_opts = (RelativeLayout) customView.findViewById(R.id.more_opts);
            Display display = activity.getWindowManager().getDefaultDisplay();
            android.graphics.Point p = new android.graphics.Point();
            display.getSize(p);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Unlike the comment popups, this one starts at full screen height and sits at the
            // bottom edge with no offset.
            final PopupWindow popupWindow = new PopupWindow(customView, width, height, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            close_btn.setOnClickListener(v -> {
                popupWindow.dismiss();
            });
            if (usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals("")) {
                Picasso.get().load(bucketUrl + "/avatars/" + usuario.getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
            } else {
                // Without an avatar the default image follows gender: "m" gets the male image and
                // any other value the female one.
                if (usuario.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(avatar);
                }
            }
            name.setText(usuario.getFullname());
            more_opts.setOnClickListener(v -> {
                // Shares a text link built from the entry id, with the entry text as the subject,
                // through the system chooser.
                String website = "https://social.example/newsfeed/" + n.id;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, n.text);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, website);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
            });
            share_btn.setOnClickListener(v -> {
                showProgress(getResources().getString(R.string.sharing));
                // The comment is trimmed and may be empty.
                final String _comment = comment.getText().toString().trim();
                String url = host + "newsfeed/share";
                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                StringRequest rq = new StringRequest(
                        Request.Method.POST,
                        url,
                        response -> {
                            progressDialog.dismiss();
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject jsonres = new JSONObject(response);
                                Iterator<String> iter = jsonres.keys();
                                Map<String, String> myMap = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    myMap.put(key, jsonres.getString(key));
                                }
                                if ("OK".equals(myMap.get("status"))) {
                                    n.shares++;
                                    n.save();
                                    Toast.makeText(activity, getResources().getString(R.string.shared), Toast.LENGTH_SHORT).show();
                                    // Passing true makes loadNewsfeed refresh the list 1 s after
                                    // saving, so the new shared entry appears.
                                    compileNewsfeed(true);
                                    popupWindow.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            progressDialog.dismiss();
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", n.newsfeed_id);
                        params.put("comment", _comment);
                        return params;
                    }
                };
                rq.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0.0F
                ));
                requestQueue.add(rq);
            });
            comment.requestFocus();
            comment.postDelayed(() -> {
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
                keyboard.showSoftInput(comment, 0);
            }, 200);
        }

        /**
         * Builds the card's options. The entry's owner gets delete, and anyone else gets report
         * and hide. Ownership means matching the user id for user entries, or the session's
         * business id for business entries.
         */
        void showMoreMenu(Newsfeed newsfeed) {
            ArrayList<NewsfeedOption> arr = new ArrayList<>();
            if (newsfeed.tipo.equals("user")) {
                if (newsfeed.usuario_id.equals(usuario.getId())) {
                    arr.add(new NewsfeedOption(newsfeed, "delete", R.drawable.baseline_delete_outline_black_24, getResources().getString(R.string.move_to_trash)));
                } else {
                    arr.add(new NewsfeedOption(newsfeed, "reportar", R.drawable.baseline_thumb_down_off_alt_black_24, getResources().getString(R.string.reportar)));
                    arr.add(new NewsfeedOption(newsfeed, "hide", R.drawable.baseline_remove_circle_outline_black_24, getResources().getString(R.string.hide_publication)));
                }
            } else {
                if (newsfeed.biz_id.equals(session.getBizId())) {
                    arr.add(new NewsfeedOption(newsfeed, "delete", R.drawable.baseline_delete_outline_black_24, getResources().getString(R.string.move_to_trash)));
                } else {
                    arr.add(new NewsfeedOption(newsfeed, "reportar", R.drawable.baseline_thumb_down_off_alt_black_24, getResources().getString(R.string.reportar)));
                    arr.add(new NewsfeedOption(newsfeed, "hide", R.drawable.baseline_remove_circle_outline_black_24, getResources().getString(R.string.hide_publication)));
                }
            }
            // The options adapter dismisses dialogPlus before acting. The dialog is therefore
            // stored in the field before any option can be tapped.
            NewsfeedOptionsAdapter un = new NewsfeedOptionsAdapter(activity, arr);
            dialogPlus = DialogPlus
                    .newDialog(activity)
                    .setAdapter(un)
                    .setExpanded(false, 200)
                    .create();
            dialogPlus.show();
        }

    }

    /**
     * Tree adapter for one comment popup. Tree node ids are the numeric comment ids, and each row
     * finds its data by matching that id in listData. Likes, edits, hides and deletes change
     * listData or the tree and then call refresh. A reply is prepared by writing the fragment's
     * _tipo and _reply_to and showing the reply bar in the popup view.
     */
    class SimpleStandardAdapter extends AbstractTreeViewAdapter<Integer> {
        private Newsfeed newsfeed;
        private MaterialDialog editDialog;
        private MaterialDialog reportDialog;
        private ArrayList<NewsfeedComment> listData;
        private ViewHolder holder;
        private View inflatedView;

        public SimpleStandardAdapter(Activity activity, Newsfeed newsfeed, TreeStateManager<Integer> treeStateManager, View view, ArrayList<NewsfeedComment> _listData, int numberOfLevels) {
            super(activity, treeStateManager, numberOfLevels);
            this.newsfeed = newsfeed;
            this.inflatedView = view;
            this.listData = _listData;
        }

        @Override
        public NewsfeedComment getItem(int pos) {
            NewsfeedComment item = null;
            for (NewsfeedComment cmt : listData) {
                if (cmt.getId().equals(String.valueOf(pos))) {
                    item = cmt;
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // Uses the tree's id for that position as the row id.
            return getTreeId(position);
        }

        @Override
        public View getNewChildView(final TreeNodeInfo<Integer> treeNodeInfo) {
            // Inflates a fresh row and fills it through updateView.
            final RelativeLayout viewLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.list_comments, null);
            return updateView(viewLayout, treeNodeInfo);
        }

        @Override
        public RelativeLayout updateView(View view, final TreeNodeInfo<Integer> treeNodeInfo) {
            final RelativeLayout viewLayout = (RelativeLayout) view;
            holder = new ViewHolder();
            holder.msg_wrapper = (RelativeLayout) viewLayout.findViewById(R.id.msg_wrapper);
            holder.avatar = (ImageView) viewLayout.findViewById(R.id.avatar);
            holder.name = (TextView) viewLayout.findViewById(R.id.name);
            holder.msg = (TextView) viewLayout.findViewById(R.id.msg);
            holder.time_ago = (TextView) viewLayout.findViewById(R.id.time_ago);
            holder.like = (TextView) viewLayout.findViewById(R.id.like);
            holder.reply = (TextView) viewLayout.findViewById(R.id.reply);
            holder.likes_count = (TextView) viewLayout.findViewById(R.id.likes_count);
            holder.thumbup = (ImageView) viewLayout.findViewById(R.id.thumbup);
            holder.comment = getItem(treeNodeInfo.getId());
            if (holder.comment.getUser().getProfile().getAvatar() != null && !holder.comment.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get().load(bucketUrl + "/avatars/" + holder.comment.getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            } else {
                if (holder.comment.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            holder.name.setText(holder.comment.getUser().getFullname());
            holder.msg.setText(holder.comment.getText());
            // Tapping a comment opens its first URL-like match in a Custom Tab. Unlike on the feed
            // card, text without a link does nothing.
            holder.msg.setOnClickListener(view1 -> {
                String _excerpt = getItem(treeNodeInfo.getId()).getText();
                Pattern p = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher m = p.matcher(_excerpt);
                String _url = "";
                while (m.find()) {
                    if (_url.equals("")) {
                        _url = _excerpt.substring(m.start(0), m.end(0));
                    }
                }
                if (!_url.isEmpty()) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(activity, Uri.parse(_url.trim()));
                }
            });
            holder.time_ago.setText(holder.comment.getTimeAgo());
            // The like label is highlighted when the user's id is among the comment's likes. The
            // count and thumb show only for a non-empty likes string.
            holder.like.setTextColor(getResources().getColor(R.color.oil));
            if (holder.comment.getLikes().length() > 0) {
                String[] _likes = holder.comment.getLikes().split(",");
                for (int l = 0; l < _likes.length; l++) {
                    if (_likes[l].equals(usuario.getId())) {
                        holder.like.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                    }
                }
                holder.likes_count.setText(String.valueOf(_likes.length));
                holder.thumbup.setVisibility(View.VISIBLE);
            } else {
                holder.likes_count.setText("");
                holder.thumbup.setVisibility(View.GONE);
            }
            holder.like.setTag(holder.comment);
            // Posts a like on the comment tagged on the button. The server returns the new likes
            // array, which replaces the local string. Each tap therefore shows the state the
            // server reports rather than a local toggle.
            holder.like.setOnClickListener(view1 -> {
                final NewsfeedComment _comment = (NewsfeedComment) view1.getTag();
                String url = host + "newsfeed/comment/liked";
                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                StringRequest rq = new StringRequest(
                        Request.Method.POST,
                        url,
                        response -> {
                            try {
                                JSONObject jsonres = new JSONObject(response);
                                Iterator<String> iter = jsonres.keys();
                                Map<String, String> myMap = new HashMap<>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    myMap.put(key, jsonres.getString(key));
                                }
                                if ("OK".equals(myMap.get("status"))) {
                                    String _new_data = "";
                                    JSONArray likies_array = new JSONArray(myMap.get("likes"));
                                    for (int l = 0; l < likies_array.length(); l++) {
                                        _new_data += likies_array.get(l) + ",";
                                    }
                                    if (_new_data.length() > 0) {
                                        _new_data = _new_data.substring(0, (_new_data.length() - 1));
                                    }
                                    // Updates the matching comment and redraws the tree; a comment
                                    // already gone from listData is left alone.
                                    for (int i = 0; i < listData.size(); i++) {
                                        if (listData.get(i).getId().equals(_comment.getId())) {
                                            listData.get(i).setLikes(_new_data);
                                            refresh();
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {

                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_comment_id", _comment.getId());
                        return params;
                    }
                };
                rq.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        0,
                        0.0F
                ));
                requestQueue.add(rq);
            });
            holder.reply.setTag(holder);
            // Switches the popup into reply mode for this comment. It highlights the label, sets
            // the shared fields, shows the reply bar with the author's name and opens the
            // keyboard.
            holder.reply.setOnClickListener(view1 -> {
                ViewHolder hold = (ViewHolder) view1.getTag();
                hold.reply.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                _tipo = "reply";
                _reply_to = hold.comment.getId();
                // The reply bar views are looked up in the popup's root view passed to the
                // constructor, not in this row.
                final RelativeLayout respond_wrapper = (RelativeLayout) inflatedView.findViewById(R.id.respond_wrapper);
                final EditText write = (EditText) inflatedView.findViewById(R.id.write);
                final TextView to = (TextView) inflatedView.findViewById(R.id.to);
                respond_wrapper.setVisibility(View.VISIBLE);
                to.setText(hold.comment.getUser().getFullname());
                write.requestFocus();
                write.postDelayed(() -> {
                    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(write, 0);
                }, 200);
                final TextView cancel_reply = (TextView) inflatedView.findViewById(R.id.cancel_reply);
                // Cancel clears the highlight, hides the bar and sets the next message back to a
                // top-level comment.
                cancel_reply.setOnClickListener(view2 -> {
                    hold.reply.setTextColor(getResources().getColor(R.color.oil));
                    notifyDataSetChanged();
                    respond_wrapper.setVisibility(View.GONE);
                    _tipo = "comment";
                    _reply_to = "";
                });
            });
            // No replies beyond the deepest level
            if (treeNodeInfo.getLevel() >= 5) {
                holder.reply.setVisibility(View.GONE);
            } else {
                holder.reply.setVisibility(View.VISIBLE);
            }
            holder.msg_wrapper.setTag(holder.comment);
            // Own comments offer copy, edit and delete; other users' comments offer copy, hide and
            // report. The choice is matched on the displayed string, so the item texts must differ
            // from each other.
            holder.msg_wrapper.setOnLongClickListener(v -> {
                final NewsfeedComment comment = (NewsfeedComment) v.getTag();
                if (comment.getUser().getId().equals(usuario.getId())) {
                    final ArrayList<String> arr = new ArrayList<String>();
                    arr.add(getResources().getString(R.string.copy));
                    arr.add(getResources().getString(R.string.edit));
                    arr.add(getResources().getString(R.string.delete));
                    final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                    builder.title(getResources().getString(R.string.options));
                    builder.items(arr);
                    builder.itemsCallback((materialDialog, view13, i, charSequence) -> {
                        if (charSequence.equals(getResources().getString(R.string.copy))) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("comment", comment.getText());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getResources().getString(R.string.edit))) {
                            // autoDismiss is off, so the edit dialog stays open until
                            // updateComment gets an OK and dismisses it.
                            editDialog = new MaterialDialog.Builder(activity)
                                    .title(getResources().getString(R.string.edit_comment))
                                    .content("\"" + comment.getText() + "\"")
                                    .autoDismiss(false)
                                    .positiveText(R.string.update)
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(R.string.new_comment, R.string.empty, (dialog2, input) -> {
                                        final String _text = input.toString().trim();
                                        updateComment(comment, _text);
                                    }).show();
                        } else if (charSequence.equals(getResources().getString(R.string.delete))) {
                            new MaterialDialog.Builder(activity)
                                    .title(getResources().getString(R.string.delete_my_comment))
                                    .content(getResources().getString(R.string.confirm_delete_my_comment))
                                    .positiveText(getResources().getString(R.string.delete))
                                    .onPositive((materialDialog1, dialogAction) -> {
                                        deleteComment(comment);
                                    })
                                    .negativeText(getResources().getString(R.string.cancel))
                                    .show();
                        }
                    });
                    builder.negativeText(R.string.close).show();
                } else {
                    final ArrayList<String> arr = new ArrayList<String>();
                    arr.add(getResources().getString(R.string.copy));
                    arr.add(getResources().getString(R.string.hide));
                    arr.add(getResources().getString(R.string.report_comment));
                    final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                    builder.title(getResources().getString(R.string.options));
                    builder.items(arr);
                    builder.itemsCallback((materialDialog, view13, i, charSequence) -> {
                        if (charSequence.equals(getResources().getString(R.string.copy))) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("comment", comment.getText());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getResources().getString(R.string.hide))) {
                            // Confirming calls hideComment for this comment; cancelling closes the
                            // box without a request.
                            new MaterialDialog.Builder(activity)
                                    .title(getResources().getString(R.string.hide_comment))
                                    .content(getResources().getString(R.string.confirm_hide_comment))
                                    .positiveText(getResources().getString(R.string.delete))
                                    .onPositive((materialDialog1, dialogAction) -> hideComment(comment))
                                    .negativeText(getResources().getString(R.string.cancel))
                                    .show();
                        } else if (charSequence.equals(getResources().getString(R.string.report_comment))) {
                            reportDialog = new MaterialDialog.Builder(activity)
                                    .title(getResources().getString(R.string.report_comment))
                                    .content(R.string.why_report_this_comment)
                                    .autoDismiss(false)
                                    .positiveText(R.string.send)
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(R.string.motivo, R.string.empty, (dialog2, input) -> {
                                        // An empty reason, or one of only spaces, shows a prompt
                                        // and keeps the dialog open. autoDismiss is false, so the
                                        // dialog closes only after a successful send.
                                        if (!input.toString().trim().isEmpty()) {
                                            reportComment(comment, input.toString().trim());
                                        } else {
                                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_motivo), Toast.LENGTH_SHORT).show();
                                        }
                                    }).show();
                        }
                    });
                    builder.negativeText(R.string.close).show();
                }
                // Returning true consumes the long press, so it is not also handled as a click.
                return true;
            });
            return viewLayout;
        }

        @Override
        public void handleItemClick(View view, Object id) {
            final Integer idLong = (Integer) id;
            TreeNodeInfo<Integer> info = getManager().getNodeInfo(idLong);
            if (info.isWithChildren()) {
                super.handleItemClick(view, id);
            }
        }

        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView msg;
            TextView time_ago;
            TextView like;
            TextView reply;
            TextView likes_count;
            ImageView thumbup;
            NewsfeedComment comment;
            RelativeLayout msg_wrapper;
        }

        /**
         * Sends the new text. On OK it closes the edit dialog, replaces the text of the matching
         * comment and redraws. A Volley error is ignored and the dialog stays open.
         */
        private void updateComment(NewsfeedComment comment, String new_text) {
            String url = host + "newsfeed/comment/update";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                editDialog.dismiss();
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        listData.get(i).setText(new_text);
                                        break;
                                    }
                                }
                                refresh();
                                Toast.makeText(getActivity(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {

                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    params.put("text", new_text);
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }

        /**
         * Hides a comment for this user. On OK its entry leaves listData and its node and all
         * descendant nodes leave the tree, so its replies disappear with it. The card's comment
         * count does not change.
         */
        private void hideComment(NewsfeedComment comment) {
            showProgress(getResources().getString(R.string.hiding));
            String url = host + "newsfeed/comment/hide";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        listData.remove(i);
                                        // Comment ids are numeric strings, which is why they can
                                        // serve as Integer tree ids.
                                        getManager().removeNodeRecursively(Integer.parseInt(comment.getId()));
                                        break;
                                    }
                                }
                                refresh();
                            } else {
                                Toast.makeText(getActivity(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // On a network failure only the spinner closes.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }

        /**
         * Reports a comment with the given reason. On OK the report dialog closes; any other
         * outcome leaves it open for another try.
         */
        private void reportComment(NewsfeedComment comment, String message) {
            showProgress(getResources().getString(R.string.sending));
            String url = host + "newsfeed/comment/report";
            Log.e("URL", url);
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                reportDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    params.put("motivo", message);
                    Log.e("PARAMS", params.keySet().toString());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }

        /**
         * Deletes the user's own comment. On OK it is removed as a hidden comment is, the entry's
         * cached comment count drops by one, and the feed card is redrawn. No spinner shows, and a
         * Volley error is ignored.
         */
        private void deleteComment(NewsfeedComment comment) {
            String url = host + "newsfeed/comment/delete";
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            StringRequest rq = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jsonres = new JSONObject(response);
                            Iterator<String> iter = jsonres.keys();
                            Map<String, String> myMap = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                myMap.put(key, jsonres.getString(key));
                            }
                            if ("OK".equals(myMap.get("status"))) {
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        listData.remove(i);
                                        getManager().removeNodeRecursively(Integer.parseInt(comment.getId()));
                                        newsfeed.comments = newsfeed.comments - 1;
                                        newsfeed.save();
                                        for (int j = 0; j < mItemList.size(); j++) {
                                            if (mItemList.get(j).id.equals(newsfeed.id)) {
                                                final int index = j;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getOriginAdapter().notifyItemChanged(index);
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                refresh();
                            } else {
                                Toast.makeText(getActivity(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {

                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    return params;
                }
            };
            rq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    0.0F
            ));
            requestQueue.add(rq);
        }
    }

    /**
     * ListView adapter for the likers popup. Rows are recycled through a tag holder, and a tap
     * opens that user's profile.
     */
    private class NewsfeedLikesAdapter extends BaseAdapter {
        private ArrayList<User> listData;
        private LayoutInflater layoutInflater;

        private NewsfeedLikesAdapter(Context context, ArrayList<User> listData) {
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
                convertView = layoutInflater.inflate(R.layout.list_likes, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Avatar rule: use the stored avatar when present; otherwise the male default for
            // gender "m" and the female default for anything else.
            if (listData.get(position).getProfile().getAvatar() != null && !listData.get(position).getProfile().getAvatar().equals("")) {
                Picasso.get().load(bucketUrl + "/avatars/" + listData.get(position).getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            } else {
                if (listData.get(position).getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }
            holder.name.setText(listData.get(position).getFullname());
            // The listener is set again on every call, so a recycled row opens the user it now
            // shows.
            convertView.setOnClickListener(v -> {
                Intent i = new Intent(getActivity(), UserProfileActivity.class);
                i.putExtra("user_id", listData.get(position).getId());
                startActivity(i);
            });
            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            TextView name;
        }
    }

    /**
     * Rows of the options dialog. A tap dismisses the dialog and opens the confirm or report box
     * that matches the option code.
     */
    private class NewsfeedOptionsAdapter extends BaseAdapter {
        private ArrayList<NewsfeedOption> listData;
        private LayoutInflater layoutInflater;

        private NewsfeedOptionsAdapter(Context context, ArrayList<NewsfeedOption> listData) {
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
                convertView = layoutInflater.inflate(R.layout.list_options, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The option rides on the holder, which sits in the row's tag, and the click handler
            // reads it back from there.
            holder.opt = listData.get(position);
            Picasso.get().load(listData.get(position).getIcon()).into(holder.icon);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                final ViewHolder h = (ViewHolder) v.getTag();
                if (h.opt.getCode().equals("delete")) {
                    dialogPlus.dismiss();
                    showDeleteNewsfeedBox(h.opt.getNewsfeed());
                } else if (h.opt.getCode().equals("hide")) {
                    dialogPlus.dismiss();
                    showHideNewsfeedBox(h.opt.getNewsfeed());
                } else if (h.opt.getCode().equals("reportar")) {
                    dialogPlus.dismiss();
                    showReportNewsfeedBox(h.opt.getNewsfeed());
                }
                // Every tap logs the option code, whether or not it matched.
                Log.e("press", h.opt.getCode());
            });
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            NewsfeedOption opt;
        }
    }

    /**
     * Pages through an entry's photos. Filenames are already full URLs, and tapping a page opens
     * the full-screen viewer at that page.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> list) {
            mContext = context;
            itemList = list;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
            holder.image = (ImageView) layout.findViewById(R.id.photo);
            Picasso.get().load(itemList.get(position).getFilename()).into(holder.image);
            holder.image.setOnClickListener(v -> {
                String[] imageUrls = new String[itemList.size()];
                for (int i = 0; i < itemList.size(); i++) {
                    imageUrls[i] = itemList.get(i).getFilename();
                }
                new ImageViewer.Builder<>(activity, imageUrls).setStartPosition(position).show();
            });
            // The page view is both added to the container and returned as the key.
            // isViewFromObject can then compare by identity, and destroyItem can remove that view.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemList.get(position).getFilename();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        class ViewHolder {
            ImageView image;
        }

    }

    /**
     * Pages through promo items, showing each item's name and quantity. Images are stored as bare
     * names and get the bucket's photos path.
     */
    public class ItemsPagerAdapter extends PagerAdapter {
        private Context mContext;
        private List<NewsfeedItem> itemList;

        public ItemsPagerAdapter(Context context, List<NewsfeedItem> list) {
            mContext = context;
            itemList = list;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_product, collection, false);
            holder.image = (ImageView) layout.findViewById(R.id.photo);
            holder.name = (TextView) layout.findViewById(R.id.name);
            holder.cantidad = (TextView) layout.findViewById(R.id.cantidad);
            holder.name.setText(itemList.get(position).name);
            // Quantities print whole when they have no fraction, as on the single-item card.
            int cantidad_entero = (int) itemList.get(position).cantidad;

            if (itemList.get(position).cantidad - (double) cantidad_entero > 0) {
                holder.cantidad.setText(String.valueOf(itemList.get(position).cantidad));
            } else {
                holder.cantidad.setText(String.valueOf(cantidad_entero));
            }
            Picasso.get().load(bucketUrl + "/photos/" + itemList.get(position).image).into(holder.image);
            holder.image.setOnClickListener(v -> {
                String[] imageUrls = new String[itemList.size()];
                for (int i = 0; i < itemList.size(); i++) {
                    imageUrls[i] = bucketUrl + "/photos/" + itemList.get(i).image;
                }
                // The viewer opens over every item image, starting at the page that was tapped.
                new ImageViewer.Builder<>(activity, imageUrls).setStartPosition(position).show();
            });
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemList.get(position).name;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        class ViewHolder {
            ImageView image;
            TextView name;
            TextView cantidad;
        }

    }

    /**
     * Asks for confirmation before hiding; only the positive button sends the request.
     */
    private void showHideNewsfeedBox(final Newsfeed newsfeed) {
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.hide_newsfeed))
                .content(getResources().getString(R.string.confirm_hide_newsfeed))
                .positiveText(R.string.hide)
                .onPositive((materialDialog, dialogAction) -> hideNewsfeed(newsfeed))
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Hides the entry for this user. The spinner closes before the activity check, and a malformed
     * reply shows the access-denied string.
     */
    private void hideNewsfeed(final Newsfeed newsfeed) {
        showProgress(getResources().getString(R.string.hiding));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host + "newsfeed/hide";
        Log.e("URL", url);
        StringRequest rq = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        Iterator<String> iter = jsonres.keys();
                        Map<String, String> myMap = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            myMap.put(key, jsonres.getString(key));
                        }
                        if ("OK".equals(myMap.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.hided), Toast.LENGTH_SHORT).show();
                            // A hidden entry is deleted from the local cache, so later page reads
                            // skip it. The row leaves the list too, and the adapter is told about
                            // the removal at that index.
                            new Delete().from(Newsfeed.class).where("id = ?", newsfeed.id).execute();
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    final int index = i;
                                    mItemList.remove(i);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getOriginAdapter().notifyItemRemoved(index);
                                        }
                                    });
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> onErrorResponse(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Hide, report and archive send the entry's own id, while likes, comments, shares
                // and follows send newsfeed_id.
                params.put("newsfeed_id", newsfeed.id);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        rq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F
        ));
        requestQueue.add(rq);
    }

    /**
     * autoDismiss is off, so the dialog stays open until reportNewsfeed gets an OK. The reason is
     * trimmed and sent even when empty.
     */
    private void showReportNewsfeedBox(final Newsfeed newsfeed) {
        newsfeedReport = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.report_newsfeed))
                .content(getResources().getString(R.string.motivo))
                .autoDismiss(false)
                .positiveText(R.string.send)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.input_motivo, R.string.empty, (dialog, input) -> {
                    final String _motivo = input.toString().trim();
                    reportNewsfeed(newsfeed, _motivo);
                }).show();
    }

    /**
     * Reports the entry with the given reason. On OK it closes the report dialog if one is stored
     * and shows a toast; other statuses show the server's error.
     */
    private void reportNewsfeed(Newsfeed newsfeed, String motivo) {
        showProgress(getResources().getString(R.string.sending));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host + "newsfeed/report";
        Log.e("URL", url);
        StringRequest rq = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        Iterator<String> iter = jsonres.keys();
                        Map<String, String> myMap = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            myMap.put(key, jsonres.getString(key));
                        }
                        if ("OK".equals(myMap.get("status"))) {
                            if (newsfeedReport != null) {
                                newsfeedReport.dismiss();
                            }
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> onErrorResponse(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("newsfeed_id", newsfeed.id);
                params.put("motivo", motivo);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        rq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F
        ));
        requestQueue.add(rq);
    }

    /**
     * Asks for confirmation before archiving; only the positive button sends the request.
     */
    private void showDeleteNewsfeedBox(final Newsfeed newsfeed) {
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.delete_newsfeed))
                .content(getResources().getString(R.string.confirm_delete_newsfeed))
                .positiveText(R.string.delete)
                .onPositive((materialDialog, dialogAction) -> deleteNewsfeed(newsfeed))
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Archives the user's own entry on the server. On OK it deletes the cached row and removes the
     * entry from the list and adapter, as hiding does.
     */
    private void deleteNewsfeed(final Newsfeed newsfeed) {
        showProgress(getResources().getString(R.string.deleting));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        String url = host + "newsfeed/archive";
        Log.e("URL", url);
        StringRequest rq = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonres = new JSONObject(response);
                        Iterator<String> iter = jsonres.keys();
                        Map<String, String> myMap = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            myMap.put(key, jsonres.getString(key));
                        }
                        if ("OK".equals(myMap.get("status"))) {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            new Delete().from(Newsfeed.class).where("id = ?", newsfeed.id).execute();
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    final int index = i;
                                    // Removal comes before the notify at the captured index, so
                                    // the list and the adapter agree on positions.
                                    mItemList.remove(i);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getOriginAdapter().notifyItemRemoved(index);
                                        }
                                    });
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), myMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> onErrorResponse(error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("newsfeed_id", newsfeed.id);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        rq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F
        ));
        requestQueue.add(rq);
    }
}

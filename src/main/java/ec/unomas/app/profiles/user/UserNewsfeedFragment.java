/*
 * Shows the feed of one profile, named by the hosting activity's user_id extra, as a paged card
 * list fetched by POSTing token, limit and skip to the API. ItemInteractionListener refreshes or
 * appends pages, each parsed by fillList, which updates a locally stored Newsfeed row when one
 * exists; mItemList is the single list the adapter shows, and skip is the offset both paging calls
 * share. ItemViewHolder binds each card by its source (original or shared) and type (text, images,
 * post, audio, video, location) and runs likes, follows, shares, the more menu and the comment
 * popup. The comment popup parses six reply levels with parseComments, records them in
 * secuenciador and shows them through SimpleStandardAdapter, while _tipo and _reply_to carry
 * whether the next comment sent is a reply. onCreate must run first, as every request and bind
 * uses the user, host and bucketUrl it sets.
 */
package ec.unomas.app.profiles.user;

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
import android.view.WindowManager;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ec.unomas.app.fragments.NewsFeedFragment;
import ec.unomas.app.models.Newsfeed;
import ec.unomas.app.models.NewsfeedComment;
import ec.unomas.app.models.NewsfeedOption;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Secuencia;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;
import ec.unomas.app.video.Player;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited RecyclerFragment machinery calls createAdapter, createInteraction and
 * onCreateLayoutManager, while the inner classes below bind cards, page data and run the popups.
 * Everything here reads the fields filled in onCreate, so no request or bind may happen before it.
 */
public class UserNewsfeedFragment extends RecyclerFragment<Newsfeed> {
    /**
     * Holds the dialog made by the latest showProgress call; each call replaces it, so response
     * handlers that dismiss it close whichever progress dialog was shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * host is the API base that every endpoint path is appended to directly, so it must end with a
     * path separator; bucketUrl prefixes avatars, company logos, photos, audios and videos;
     * user_id names the profile whose feed is fetched.
     */
    private String host,bucketUrl, user_id;
    /**
     * The application object; onCreate stores this fragment in its userNewsfeedFragment field and
     * onDestroy clears it again.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    private HelperUtil util;
    /**
     * The one list the adapter displays: onViewCreated hands this same instance to the origin
     * adapter, and every later change (clear, addAll, remove, field edits) is made in place, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<Newsfeed> mItemList = new ArrayList<>();
    /**
     * Every ItemViewHolder created for the current view registers here, so onDestroyView can
     * release each holder's MediaPlayer; the list is cleared along with the view.
     */
    private List<ItemViewHolder> itemHolders = new ArrayList<>();
    /**
     * Page size and paging offset sent as limit and skip. skip grows by limit after each
     * successful page, so after a refresh it is 20 and the next requestMore asks for items 20 to
     * 39.
     */
    private int limit = 20, skip = 0;
    SessionManager session;
    /**
     * State for the next comment sent from the comment popup: "comment" with an empty reply_to by
     * default, switched to "reply" and the target comment id by a reply button in
     * SimpleStandardAdapter, and reset after each send, cancel or newly opened popup. It is shared
     * by all holders and popups.
     */
    String _tipo = "comment", _reply_to = "";
    /**
     * The signed-in user rebuilt in onCreate from the session; its id decides like highlights and
     * menu options, and its auth token is sent as the token parameter of every request.
     */
    User usuario = new User();
    private FragmentManager fm;
    /**
     * The more-options dialog built by showMoreMenu; kept as a field so a row tap in
     * NewsfeedOptionsAdapter can dismiss it before opening a confirmation.
     */
    private DialogPlus dialogPlus;

    /**
     * A public constructor without arguments is what the framework uses to recreate a fragment
     * after a configuration or process change.
     */
    public UserNewsfeedFragment(){}

    /**
     * Builds a NewsFeedFragment with no arguments set and returns it.
     */
    public static NewsFeedFragment newInstance() {
        NewsFeedFragment fragment = new NewsFeedFragment();
        return fragment;
    }

    /**
     * Fills usuario from the session, registers on the application, resolves host and bucketUrl
     * from resources and reads user_id from the hosting activity's intent. A missing user_id extra
     * leaves the field null, which string concatenation puts into the feed URL as the text null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        unomas = (UNOMAS) activity.getApplication();
        unomas.userNewsfeedFragment = this;
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        // getProfile is called on a freshly made User without a Profile being set first, so this
        // relies on User creating one itself.
        usuario.getProfile().setAvatar(user.get("avatar"));
        usuario.getProfile().setGender(user.get("gender"));
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        bucketUrl = getString(R.string.s3);
        Intent i = activity.getIntent();
        user_id = i.getStringExtra("user_id");
        util = new HelperUtil(activity);
    }

    /**
     * A plain vertical list; cards are laid out one under another in mItemList order.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * Releases every holder's MediaPlayer before the view goes, since holders and their players
     * belong to the view being destroyed; a recreated view makes new holders that register again.
     */
    @Override
    public void onDestroyView() {
        for (ItemViewHolder holder : itemHolders) {
            if (holder.mPlayer != null) {
                holder.mPlayer.release();
                holder.mPlayer = null;
            }
        }
        // Clearing drops the holders of the destroyed view, so a later onDestroyView does not
        // release their players again or keep them reachable.
        itemHolders.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's pointer only when it still refers to this instance, so a newer
        // fragment that registered itself meanwhile keeps its entry.
        if (unomas.userNewsfeedFragment == this) unomas.userNewsfeedFragment = null;
    }

    /**
     * Connects mItemList to the adapter each time a view is made; when the view is recreated the
     * list still holds earlier pages, so they show again without a fetch.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        // Notifying the header adapter, as the paging handlers also do, makes the list redraw with
        // the rows just set.
        getHeaderAdapter().notifyDataSetChanged();
        // Sets how a pull gesture's travel is converted for the refresh layout, using the app's
        // own converter.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Registers a single view type: every Newsfeed row is drawn by ItemViewHolder.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Each new holder inflates card_newsfeed and adds itself to itemHolders in its
                // constructor.
                addViewType(Newsfeed.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs the feed paging: both methods POST token, limit and skip to profile/<user_id>/newsfeed
     * and parse the reply through fillList. requestRefresh resets skip and replaces the list;
     * requestMore keeps skip and appends.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before queuing: getParams reads skip only when Volley builds the request body,
            // so this request sends 0.
            skip = 0;
            String url = host+"profile/"+user_id+"/newsfeed";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // Volley delivers the response and error handlers on the main thread, so the list,
            // adapters and toasts below are touched directly.
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A response arriving after the fragment has left its activity is dropped
                        // without telling the base listener, since the toasts and resources below
                        // need an attached fragment.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Flattens the top-level keys to strings: getString gives nested
                            // arrays and objects as their JSON text, parsed again below, and a
                            // JSON null as the text null, which fillList compares against.
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            // Comparing from the literal also treats a missing status as failure
                            // instead of throwing.
                            if ("OK".equals(res.get("status"))) {
                                // skip grows by the page size, not by how many items came back;
                                // after a refresh it is 20.
                                skip += limit;
                                // Procesando newsfeeds
                                JSONArray _newsfeeds = new JSONArray(res.get("newsfeeds"));
                                // Fill posts
                                List<Newsfeed> jsonList = fillList(_newsfeeds);
                                // clear and addAll keep the same list instance the adapter was
                                // given, so the new first page replaces the old rows in place.
                                mItemList.clear();
                                mItemList.addAll(jsonList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A page shorter than limit is the last one: 13 items end paging
                                // through requestComplete, while exactly 20 call the base
                                // listener's requestMore so another page can be asked for.
                                if(_newsfeeds.length() < limit) super.requestComplete();
                                else super.requestMore();
                            } else {
                                // A non-OK status fails the request and shows the server's error
                                // text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON also fails the request, with the generic connection
                            // error toast.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Network and HTTP errors only fail the request; no toast is shown.
                super.requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // No retries are made, as for the like, comment and share POSTs, so a slow reply is
            // never sent twice; the default timeout lets a stalled page fail.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(jsonReq);
        }

        /**
         * Fetches the next page at the current skip and appends it; URL, parameters and retry
         * policy match requestRefresh.
         */
        @Override
        public void requestMore() {
            String url = host+"profile/"+user_id+"/newsfeed";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                // Advances skip for the page after this one, e.g. from 20 to 40
                                // after the second page.
                                skip += limit;
                                // Procesando newsfeeds
                                JSONArray _newsfeeds = new JSONArray(res.get("newsfeeds"));
                                // Fill posts
                                List<Newsfeed> jsonList = fillList(_newsfeeds);
                                // Appends so earlier pages stay; an item the server sends again
                                // would appear twice, as nothing here filters by id.
                                mItemList.addAll(jsonList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // Same end-of-feed rule as refresh: fewer than limit items
                                // complete the paging.
                                if(_newsfeeds.length() < limit) super.requestComplete();
                                else super.requestMore();
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // As in refresh, a parse error ends the paging as failed and shows a
                            // toast.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                super.requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(jsonReq);
        }
    };

    /**
     * Binds one card and owns its per-card state: the audio player and its clock, the comment tree
     * built by doComment, and a handler for delayed work. RecyclerView reuses holders for other
     * posts, so bind hides everything a previous post left visible and releases its player.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Newsfeed> {
        /**
         * Depth given to the comment tree adapter; it matches the six levels parseComments reads,
         * numbered 0 to 5.
         */
        private static final int LEVEL_NUMBER = 6;
        /**
         * True while audio should be playing; the progress task reposts itself only while it is
         * set, and a seek release restarts playback only when it is set.
         */
        private boolean _playing = false;
        /**
         * startHTime is the uptime at which playback would have been at 0 ms, so elapsed time is
         * now minus startHTime; updatedTime keeps the last elapsed value so a resume can rebuild
         * startHTime. E.g. paused at 12,000 ms and resumed at uptime U gives startHTime = U -
         * 12,000.
         */
        private long startHTime = 0L, updatedTime = 0L;
        private TreeViewList list_comments;
        /**
         * Pairs of comment id and level in the order parseComments reads them, parents before
         * their replies; doComment's loader empties it before every fetch and TreeBuilder consumes
         * it in that order.
         */
        private ArrayList<Secuencia> secuenciador = new ArrayList<>();
        /**
         * The comment tree adapter and its state manager, both cleared before every comment fetch
         * and rebuilt when it answers.
         */
        private SimpleStandardAdapter simpleAdapter;
        private TreeStateManager<Integer> manager = null;

        /**
         * Field initializers run after the super constructor has stored itemView, so these lookups
         * see the inflated card_newsfeed layout.
         */
        private final CircularImageView _picture = itemView.findViewById(R.id.picture);
        private final TextView _name = itemView.findViewById(R.id.name);
        private final TextView _created = itemView.findViewById(R.id.created);
        private final TextView _title = itemView.findViewById(R.id.header_text);
        private final TextView _description = itemView.findViewById(R.id.description);
        private final ImageView _image = itemView.findViewById(R.id.image);
        private final ImageView _location = itemView.findViewById(R.id.location);
        private final ImageView _pin = itemView.findViewById(R.id.pin);
        private final RelativeLayout _imageWrapper = itemView.findViewById(R.id.imageWrapper);
        private final RelativeLayout _audioWrapper = itemView.findViewById(R.id.audioWrapper);
        private final RelativeLayout _quoteWrapper = itemView.findViewById(R.id.quoteWrapper);
        private final TextView _quote_text = itemView.findViewById(R.id.quote_text);
        private final RelativeLayout _headerWrapper = itemView.findViewById(R.id.header_wrapper);
        private final RelativeLayout _sliderWrapper = itemView.findViewById(R.id.sliderWrapper);
        private final RelativeLayout _like_wrapper = itemView.findViewById(R.id.like_wrapper);
        private final RelativeLayout _comments_wrapper = itemView.findViewById(R.id.comments_wrapper);
        private final RelativeLayout _share_wrapper = itemView.findViewById(R.id.share_wrapper);
        private final ImageView _like = itemView.findViewById(R.id.like);
        private final TextView _like_txt = itemView.findViewById(R.id.like_txt);
        private final ViewPager _sliderViewPager = itemView.findViewById(R.id.sliderViewPager);
        private final DotsIndicator _dots_indicator = itemView.findViewById(R.id.dots_indicator);
        private final ImageView _youtube_play = itemView.findViewById(R.id.youtube_play);
        private final ImageView _vimeo_play = itemView.findViewById(R.id.vimeo_play);
        private final ImageView _more_btn = itemView.findViewById(R.id.more_btn);
        private final CardView _card_shared = itemView.findViewById(R.id.card_shared);
        private final RelativeLayout _header2Wrapper = itemView.findViewById(R.id.header2_wrapper);
        private final TextView _header2_text = itemView.findViewById(R.id.header2_text);
        private final CircularImageView _author_picture = itemView.findViewById(R.id.author_picture);
        private final TextView _author_name = itemView.findViewById(R.id.author_name);
        private final TextView _original_posted = itemView.findViewById(R.id.original_posted);
        private final TextView _original_description = itemView.findViewById(R.id.original_description);
        private final ImageView _follow_btn = itemView.findViewById(R.id.follow_btn);
        private final LinearLayout _info_wrapper = itemView.findViewById(R.id.info_wrapper);
        private final ImageView _thumbup = itemView.findViewById(R.id.thumbup);
        private final TextView _likes_count  = itemView.findViewById(R.id.likes_count);
        private final TextView _comments_count = itemView.findViewById(R.id.comments_count);
        private final TextView _separator = itemView.findViewById(R.id.separator);
        private final TextView _shares_count = itemView.findViewById(R.id.shares_count);

        // Audio Player
        private final ImageView _audio_play = itemView.findViewById(R.id.audio_play);
        private final ImageView _audio_wave = itemView.findViewById(R.id.audio_wave);
        private final TextView _audio_time = itemView.findViewById(R.id.audio_time);
        private final SeekBar _audio_seekbar = itemView.findViewById(R.id.audio_seekbar);
        private final TextView _audio_until = itemView.findViewById(R.id.audio_until);
        /**
         * Created on the thread that builds the holder, the UI thread, so everything posted here
         * (progress ticks, play actions, URL rechecks, delayed popup loads) runs there.
         */
        private Handler handler = new Handler();
        /**
         * The pending audio availability check for the bound post; bind removes its queued posts
         * when the holder gets a different post.
         */
        private Runnable validatingURL = null;
        /**
         * Made on the first play of an audio post, then reused for pause and resume; released and
         * set to null when the holder is bound to another post or the view is destroyed.
         */
        private MediaPlayer mPlayer = null;
        /**
         * The post last bound here, compared by reference, not by id, so a reloaded object for the
         * same post counts as a different post and stops playback.
         */
        private Newsfeed boundItem;
        /**
         * _progress is a percent at which a newly prepared player is placed instead of starting,
         * with 0 starting playback at once; _duration is the prepared player's length in ms and
         * stays 0 until then.
         */
        private int _progress = 0, _duration = 0;

        // Video Player
        private final RelativeLayout _video_wrapper = itemView.findViewById(R.id.video_wrapper);
        private final Player _video_view = itemView.findViewById(R.id.video_view);
        private final ImageView _thumbnail = itemView.findViewById(R.id.thumbnail);
        private final ImageView _video_play = itemView.findViewById(R.id.video_play);
        private final ProgressBar _video_loading = itemView.findViewById(R.id.video_loading);
        private final ImageView _video_icon = itemView.findViewById(R.id.video_icon);
        private final TextView _video_duration = itemView.findViewById(R.id.video_duration);
        private final ImageView _video_fullscreen = itemView.findViewById(R.id.video_fullscreen);
        private final ImageView _video_volume = itemView.findViewById(R.id.video_volume);

        /**
         * Inflates with parent only for layout parameters, without attaching, as RecyclerView
         * attaches holder views itself, then registers for release in onDestroyView.
         */
        ItemViewHolder(final ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_newsfeed, parent, false));
            itemHolders.add(this);
        }

        /**
         * Text posts of up to 140 characters show as a coloured quote card instead of the
         * description; longer ones keep the plain description. bind calls this only for type text,
         * after hiding the quote card.
         */
        void showText(Newsfeed newsfeed) {
            if (newsfeed.text.length() <= 140) {
                _description.setVisibility(View.GONE);
                _quoteWrapper.setVisibility(View.VISIBLE);
                // parseColor throws IllegalArgumentException for a colour string it cannot read,
                // so newsfeed.color must be a valid hex colour for short text posts; a post without
                // one is drawn on white, as the composer starts.
                String color = newsfeed.color != null ? newsfeed.color : "#FFFFFF";
                _quoteWrapper.setBackgroundColor(Color.parseColor(color));
                _quote_text.setText(newsfeed.text);
                // Picks the text colour by whether the background colour string is in
                // Utils.lightColors: black on light backgrounds, white otherwise. The check is an
                // exact string match, so the colour must be written the way that list writes it.
                if (ArrayUtils.contains(Utils.lightColors(), color)) _quote_text.setTextColor(getResources().getColor(R.color.black));
                else _quote_text.setTextColor(getResources().getColor(R.color.white));
            } else {
                _description.setVisibility(View.VISIBLE);
                _quoteWrapper.setVisibility(View.GONE);
            }
        }

        /**
         * Fills the card for one post: hides views a previous post may have left visible, shows
         * author, text, counters and the shared-card block, then a type-specific block, and
         * finally sets click listeners that capture this post.
         */
        @Override
        public void bind(final Newsfeed newsfeed, int position) {
            // When the holder moves to another post, the queued availability check is dropped and
            // the old player released, so the previous post's audio cannot go on playing in the
            // reused card; binding the same post again keeps playback running.
            if (boundItem != newsfeed) {
                handler.removeCallbacks(validatingURL);
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                    _playing = false;
                }
            }
            boundItem = newsfeed;
            // tipo biz shows the business name and logo; any other value shows the user's name and
            // avatar.
            if (newsfeed.tipo.equals("biz")) {
                _name.setText(newsfeed.biz_name);
                if (newsfeed.biz_logo.isEmpty()) Picasso.get().load(R.drawable.placeholder).into(_picture);
                else Picasso.get().load(bucketUrl+"/companies/"+newsfeed.biz_logo).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_picture);
            } else {
                _name.setText(newsfeed.usuario_first_name + " " + newsfeed.usuario_last_name);
                if (newsfeed.usuario_avatar == null || newsfeed.usuario_avatar.isEmpty()) Picasso.get().load(R.drawable.placeholder).into(_picture);
                else Picasso.get().load(bucketUrl + "/avatars/" + newsfeed.usuario_avatar).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_picture);
            }
            // Avatar taps open the business or the user through HelperUtil, chosen at tap time
            // from the post's tipo.
            _picture.setOnClickListener(view -> {
                if (newsfeed.tipo.equals("biz"))
                    util.loadBusiness(newsfeed.biz_id);
                else
                    util.loadUser(newsfeed.usuario_id);
            });
            _created.setText(Utils.timeAgo(newsfeed.posted_at));
            // The header is hidden first and shown only for original posts of type post or event,
            // so a reused card never keeps an earlier post's title; shared posts show their title
            // inside the shared card instead.
            _headerWrapper.setVisibility(View.GONE);
            if (newsfeed.source.equals("original")) {
                if (newsfeed.type.equals("post")) {
                    _title.setText(newsfeed.title);
                    _headerWrapper.setVisibility(View.VISIBLE);
                } else if (newsfeed.type.equals("event")) {
                    _title.setText(newsfeed.title);
                    _headerWrapper.setVisibility(View.VISIBLE);
                }
            }
            // Text over 345 characters is cut to its first 345 plus a grey Ver más marker and
            // rendered as HTML, so a 400-character text shows 345. Tapping toggles: while the
            // marker is shown the full text replaces it, as plain text, and another tap cuts it
            // again.
            String myText = newsfeed.text;
            if (myText.length() > 345) {
                myText = myText.substring(0, 345) + "... <span style=\"color:#999999\">Ver más</span>";
                _description.setOnClickListener(view -> {
                    // The toggle reads the current state from whether the visible text holds the
                    // marker.
                    if (_description.getText().toString().contains("Ver más")) {
                        _description.setText(newsfeed.text);
                    } else {
                        _description.setText(Html.fromHtml(newsfeed.text.substring(0, 345) + "... <span style=\"color:#999999\">Ver más</span>"));
                    }
                });
            } else {
                // Short texts have nothing to expand, so a tap on them opens the comment popup
                // instead.
                _description.setOnClickListener(view -> doComment(view, newsfeed));
            }
            // Html.fromHtml also renders short texts, so HTML entities or tags in a post are
            // interpreted rather than shown literally.
            _description.setText(Html.fromHtml(myText));
            // Every type-specific block starts hidden and the counters blank, because the holder
            // may last have shown another type; the branches below show only what their post
            // needs.
            _image.setVisibility(View.GONE);
            _location.setVisibility(View.GONE);
            _pin.setVisibility(View.GONE);
            _imageWrapper.setVisibility(View.GONE);
            _audioWrapper.setVisibility(View.GONE);
            _sliderWrapper.setVisibility(View.GONE);
            _video_wrapper.setVisibility(View.GONE);
            _youtube_play.setVisibility(View.GONE);
            _vimeo_play.setVisibility(View.GONE);
            _quoteWrapper.setVisibility(View.GONE);
            _thumbup.setVisibility(View.GONE);
            _likes_count.setVisibility(View.GONE);
            _info_wrapper.setVisibility(View.GONE);
            _comments_count.setText("");
            _separator.setText("");
            _shares_count.setText("");

            // The like button starts white and turns yellow when the user's id is in likes. likes
            // from fillList holds JSON-quoted ids while doLike appends a bare id, so quotes are
            // stripped before comparing.
            _like.setColorFilter(getResources().getColor(R.color.white));
            _like_txt.setTextColor(getResources().getColor(R.color.white));
            // Splitting an empty likes string gives one empty element, so likies.length is 1 even
            // with no likes; the isEmpty check below keeps that from showing as a count.
            String [] likies = newsfeed.likes.split(",");
            for (String like : likies) {
                if (like.replace("\"", "").equals(usuario.getId())) {
                    _like.setColorFilter(getResources().getColor(R.color.yellow));
                    _like_txt.setTextColor(getResources().getColor(R.color.yellow));
                    break;
                }
            }
            // The info row, thumb and count show only when at least one like exists; the count is
            // the number of comma parts, e.g. three ids give 3.
            if (!newsfeed.likes.isEmpty()) {
                _info_wrapper.setVisibility(View.VISIBLE);
                _thumbup.setVisibility(View.VISIBLE);
                _likes_count.setVisibility(View.VISIBLE);
                _likes_count.setText(String.valueOf(likies.length));
            }
            // One comment uses its own singular string; more use the number plus the plural label,
            // e.g. 4 followed by the comments text.
            if (newsfeed.comments > 0) {
                String _numofcomments;
                if (newsfeed.comments > 1) {
                    _numofcomments = newsfeed.comments + " " + getResources().getString(R.string.comments);
                } else {
                    _numofcomments = getResources().getString(R.string.one_comment);
                }
                _comments_count.setText(_numofcomments);
                _info_wrapper.setVisibility(View.VISIBLE);
            }
            // Shares follow the same singular and plural rule as comments.
            if (newsfeed.shares > 0) {
                String _numofshares;
                if (newsfeed.shares > 1) {
                    _numofshares = newsfeed.shares + " " + getResources().getString(R.string.shares);
                } else {
                    _numofshares = getResources().getString(R.string.one_time_shared);
                }
                _shares_count.setText(_numofshares);
                _info_wrapper.setVisibility(View.VISIBLE);
            }
            // The bullet separator appears only when both a comment count and a share count are
            // shown.
            if (newsfeed.comments > 0 && newsfeed.shares > 0) _separator.setText(" • ");
            // Blank text hides the description; for text posts showText, called later, decides the
            // description's visibility again.
            if (newsfeed.text.trim().isEmpty()) _description.setVisibility(View.GONE);
            else _description.setVisibility(View.VISIBLE);

            // Mostrar datos del card compartido
            _card_shared.setVisibility(View.GONE);
            // Shared posts show the original author's card from the author fields fillList sets
            // only for source shared; its header shows the title for post and event types.
            if (newsfeed.source.equals("shared")) {
                _card_shared.setVisibility(View.VISIBLE);
                _header2Wrapper.setVisibility(View.GONE);
                if (newsfeed.type.equals("post")) {
                    _header2_text.setText(newsfeed.title);
                    _header2Wrapper.setVisibility(View.VISIBLE);
                } else if (newsfeed.type.equals("event")) {
                    _header2_text.setText(newsfeed.title);
                    _header2Wrapper.setVisibility(View.VISIBLE);
                }
                _original_posted.setText(Utils.timeAgo(newsfeed.original_posted_at));
                // author_tipo user shows first and last name and avatar; any other value shows the
                // business name and logo.
                if (newsfeed.author_tipo.equals("user")) {
                    _author_name.setText(newsfeed.author_first_name + " " + newsfeed.author_last_name);
                    if (newsfeed.author_avatar == null || newsfeed.author_avatar.isEmpty()) Picasso.get().load(R.drawable.placeholder).into(_author_picture);
                    else Picasso.get().load(bucketUrl+"/avatars/"+newsfeed.author_avatar).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_author_picture);
                } else {
                    _author_name.setText(newsfeed.author_name);
                    if (newsfeed.author_logo.isEmpty()) Picasso.get().load(R.drawable.placeholder).into(_author_picture);
                    else Picasso.get().load(bucketUrl+"/companies/"+newsfeed.author_logo).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_36).into(_author_picture);
                }
                _author_picture.setOnClickListener(view -> {
                    if (newsfeed.author_tipo.equals("biz"))
                        util.loadBusiness(newsfeed.author_id);
                    else
                        util.loadUser(newsfeed.author_id);
                });
                // The follow button shows only while the author is not followed; a successful
                // follow sets followed and rebinds this row, which hides it.
                if (newsfeed.followed) _follow_btn.setVisibility(View.GONE);
                else _follow_btn.setVisibility(View.VISIBLE);
                _follow_btn.setOnClickListener(view -> { follow(newsfeed); });
                _original_description.setText(newsfeed.description);
                // The original description is hidden when it is blank after trimming.
                if (newsfeed.description.trim().isEmpty()) _original_description.setVisibility(View.GONE);
                else _original_description.setVisibility(View.VISIBLE);
                // Author name taps open the original author's user or business profile, chosen by
                // author_tipo.
                _author_name.setOnClickListener(view -> {
                    if (newsfeed.author_tipo.equals("user")) {
                        Intent intent = new Intent(activity, UserProfileActivity.class);
                        intent.putExtra("user_id", newsfeed.author_id);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, BusinessProfileActivity.class);
                        intent.putExtra("biz_id", newsfeed.author_id);
                        startActivity(intent);
                    }
                });
                // Tapping the original date opens the original post by original_id.
                _original_posted.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, NewsfeedActivity.class);
                    intent.putExtra("newsfeed_id", newsfeed.original_id);
                    startActivity(intent);
                });
            }

            // The type-specific block; a type not handled below, such as event, shows only the
            // common fields set above.
            if (newsfeed.type.equals("text")) showText(newsfeed);
            else if (newsfeed.type.equals("images")) {
                // photos is a comma-joined list of full URLs built by fillList; one URL shows as a
                // single image, more build a swipeable pager with dots.
                ArrayList<Photo> itemList = new ArrayList<Photo>();
                String [] _photos = newsfeed.photos.split(",");
                for (int i = 0; i < _photos.length; i++) {
                    Photo photo = new Photo();
                    photo.setFilename(_photos[i]);
                    itemList.add(photo);
                }
                if (itemList.size() ==  1) {
                    // Solo imagen
                    _imageWrapper.setVisibility(View.VISIBLE);
                    // A single photo loads into the image view cropped to fill it, with the
                    // placeholder both while loading and on error.
                    _image.setVisibility(View.VISIBLE);
                    Picasso.get().load(itemList.get(0).getFilename())
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .fit()
                            .centerCrop()
                            .into(_image);
                } else {
                    // mostrar slider
                    _sliderWrapper.setVisibility(View.VISIBLE);
                    // A new pager adapter is built on each bind, holding only this post's photos.
                    CustomPagerAdapter mAdapter = new CustomPagerAdapter(activity, itemList);
                    _sliderViewPager.setAdapter(mAdapter);
                    _dots_indicator.setViewPager(_sliderViewPager);
                }
            } else if (newsfeed.type.equals("post")) {
                // An empty photos string is skipped, so the image falls back to the default
                // picture instead of loading an empty path.
                ArrayList<Photo> itemList = new ArrayList<Photo>();
                if (newsfeed.photos.length() > 0) {
                    String [] _photos = newsfeed.photos.split(",");
                    for (int i = 0; i < _photos.length; i++) {
                        Photo photo = new Photo();
                        photo.setFilename(_photos[i]);
                        itemList.add(photo);
                    }
                }
                // Post cards always show the image area, with the first photo or the default
                // picture.
                _imageWrapper.setVisibility(View.VISIBLE);
                _image.setVisibility(View.VISIBLE);
                if (itemList.size() > 0) {
                    Picasso.get().load(itemList.get(0).getFilename())
                            .placeholder(R.mipmap.default_image)
                            .error(R.mipmap.default_image)
                            .fit()
                            .centerCrop()
                            .into(_image);
                } else {
                    Picasso.get().load(R.mipmap.default_image)
                            .fit()
                            .centerCrop()
                            .into(_image);
                }
            } else if (newsfeed.type.equals("audio")) {
                // Audio posts play from bucketUrl/audios/<filename>. Playback starts only after a
                // HEAD check finds the file, then _play creates or toggles the MediaPlayer;
                // elapsed time is tracked with uptime, not read from the player.
                _audioWrapper.setVisibility(View.VISIBLE);
                final String audioUrl = bucketUrl + "/audios/" + newsfeed.audio_filename;
                // Every 50 ms while playing, shows elapsed time as mm:ss and the percent of the
                // whole-second duration. E.g. 75,400 ms elapsed gives 01:15, and with a 300,000 ms
                // duration the bar is at 25.
                final Runnable mUpdateTimeTask = new Runnable() {
                    public void run() {
                        if (mPlayer != null) {
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            final int seconds = (int) (updatedTime / 1000);
                            final int minutes = seconds / 60;
                            final int secs = seconds % 60;
                            _audio_time.setText(String.format("%02d", minutes) + ":" + String.format("%02d", secs));
                            int _percent = 0;
                            int _dur = _duration / 1000;
                            // The percent stays 0 until the duration is known, which also avoids
                            // dividing by zero before prepare.
                            if (_dur > 0)  _percent = (seconds * 100) / _dur;
                            _audio_seekbar.setProgress(_percent);
                            // Reposting only while _playing lets pause and completion stop the
                            // ticks once the flag is cleared.
                            if (_playing) handler.postDelayed(this, 50);
                        } else {
                            // With the player released, the bar resets to 0 and the task stops.
                            _audio_seekbar.setProgress(0);
                        }
                    }
                };
                // Play action: with a player it pauses or resumes; without one it creates and
                // prepares it and installs the seek bar touch handling.
                final Runnable _play = () -> {
                    if (mPlayer != null) {
                        // Pausing stops the ticks but keeps updatedTime, so the next resume
                        // continues from the paused time.
                        if (mPlayer.isPlaying()) {
                            handler.removeCallbacks(mUpdateTimeTask);
                            mPlayer.pause();
                            _playing = false;
                            _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                            _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                            _audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
                        } else {
                            mPlayer.start();
                            _playing = true;
                            // Iniciando barra de progreso
                            startHTime = SystemClock.uptimeMillis() - updatedTime;
                            // startHTime was moved back by the time already played, so the resumed
                            // clock continues from updatedTime rather than 0; the tick then starts
                            // at once.
                            handler.postDelayed(mUpdateTimeTask, 0);
                            // Cambiando Picture y animación
                            _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                            _audio_wave.setBackgroundResource(R.drawable.sound_wave);
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave.getBackground();
                            frameAnimation.start();
                        }
                    } else {
                        try {
                            // The prepared callback is delivered later through the looper of the
                            // thread that made the player, so it cannot fire before the listeners
                            // below are set in this same run.
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(audioUrl);
                            mPlayer.prepareAsync();
                            mPlayer.setOnPreparedListener(mp -> {
                                // Obteniendo duracion
                                _duration = mPlayer.getDuration();
                                // A pending percent seeks instead of starting: position =
                                // (_duration / 100) * _progress, e.g. 200,000 ms at 30 gives
                                // 60,000 ms. Dividing first drops the last two digits of the
                                // duration, up to 99 ms.
                                if (_progress > 0) {
                                    int _position = (_duration/100) * _progress;
                                    mPlayer.seekTo(_position);
                                    startHTime = SystemClock.uptimeMillis()-_position;
                                } else {
                                    // Otherwise playback starts at once and the clock starts at 0.
                                    mPlayer.start();
                                    _playing = true;
                                    startHTime = SystemClock.uptimeMillis();
                                    _audio_play.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                }
                                try {
                                    // Cambiando Picture y animación
                                    _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                    _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                    _audio_wave.setBackgroundResource(R.drawable.sound_wave);
                                    AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave.getBackground();
                                    frameAnimation.start();

                                    // Iniciando barra de progreso
                                    handler.postDelayed(mUpdateTimeTask, 0);
                                } catch (Exception e) {}
                            });
                            // The buffering percent is shown as the seek bar's secondary progress.
                            mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                                _audio_seekbar.setSecondaryProgress(percent);
                            });
                            // On completion the bar fills, the time shows the total length and the
                            // icons reset; _progress, _playing and updatedTime go back to 0 so the
                            // next play starts from the beginning with the same player.
                            mPlayer.setOnCompletionListener(mp -> {
                                _audio_seekbar.setProgress(100);
                                // E.g. 185,000 ms gives 185 s, shown as 03:05.
                                final int seconds = _duration / 1000;
                                final int minutes = seconds / 60;
                                final int secs = seconds % 60;
                                // Seteando duración
                                String time = String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", secs);
                                _audio_time.setText(time);
                                // Cambiando Picture y animación
                                _audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
                                _progress = 0;
                                _playing = false;
                                updatedTime = 0L;
                                handler.removeCallbacks(mUpdateTimeTask);
                            });
                        }
                        catch (Exception e) {
                            // If creating or preparing the player throws, the ticks stop and
                            // mPlayer becomes null, so the next tap goes through the availability
                            // check again.
                            e.printStackTrace();
                            handler.removeCallbacks(mUpdateTimeTask);
                            mPlayer = null;
                        }
                        // Configurando Seekbar
                        _audio_seekbar.setOnTouchListener((view, event) -> {
                            // Installed once, when the player is first made, and returning false
                            // so the SeekBar still handles the touch. A drag pauses playback and
                            // shows the target time; lifting the finger seeks there and resumes
                            // only if _playing is still set.
                            SeekBar sb = (SeekBar) view;
                            if (mPlayer == null) {
                                return false;
                            }
                            // Target position from the bar's percent: (_duration / 100) *
                            // progress, e.g. 240,000 ms at 50 gives 2,400 × 50 = 120,000 ms, shown
                            // as 02:00.
                            int playPositionInMillisecconds = _duration / 100 * sb.getProgress();
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // A drag pauses without clearing _playing, so the release knows to
                                // resume.
                                if (mPlayer.isPlaying()) {
                                    mPlayer.pause();
                                    handler.removeCallbacks(mUpdateTimeTask);
                                }
                                int seconds = playPositionInMillisecconds / 1000;
                                int minutes = seconds / 60;
                                int secs = seconds % 60;
                                String time = String.format("%02d", minutes) + ":" + String.format("%02d", secs);
                                _audio_time.setText(time);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                mPlayer.seekTo(playPositionInMillisecconds);
                                // Both clock fields move to the new position, so ticks after the
                                // seek count from it.
                                startHTime = SystemClock.uptimeMillis()-playPositionInMillisecconds;
                                updatedTime = playPositionInMillisecconds;
                                if (_playing) {
                                    mPlayer.start();
                                    handler.postDelayed(mUpdateTimeTask, 0);
                                }
                            }
                            return false;
                        });
                    }
                };
                // Checks with a HEAD request whether the audio file answers. A status of 400 or
                // more, or any exception, retries after 1 s; a lower status posts _play to the UI
                // thread. Retries and the play step happen only while this holder is still bound
                // to the same post.
                validatingURL = () -> {
                    // The loop ends once the fragment has no view.
                    if (getView() == null) return;
                    // The HTTP call runs on its own thread, as Android does not allow network
                    // access on the main thread.
                    new Thread(() -> {
                        try {
                            URL u = new URL(audioUrl);
                            HttpURLConnection huc = (HttpURLConnection)  u.openConnection();
                            huc.setRequestMethod("HEAD");
                            int responseCode = huc.getResponseCode();
                            if(responseCode>=400) {
                                if (boundItem == newsfeed) handler.postDelayed(validatingURL, 1000);
                            } else if (boundItem == newsfeed) {
                                handler.post(_play);
                            }
                        } catch (Exception e) {
                            if (boundItem == newsfeed) handler.postDelayed(validatingURL, 1000);
                        }
                    }).start();
                };
                // Without a player a tap shows the loading animation and starts the availability
                // check, which plays when it succeeds; with a player it toggles play and pause
                // directly.
                _audio_play.setOnClickListener(view -> {
                    if (mPlayer == null) {
                        _audio_play.setBackgroundResource(R.drawable.icon36_loading);
                        AnimationDrawable _loading = (AnimationDrawable) _audio_play.getBackground();
                        _loading.start();
                        handler.post(validatingURL);
                    } else handler.post(_play);
                });
                // Before playing, the time label shows the duration string the server sent.
                _audio_time.setText(newsfeed.audio_duration);
                String _seconds = Utils.getTime(newsfeed.posted_at);
                _audio_until.setText(_seconds);
            } else if (newsfeed.type.equals("video")) {
                // Video posts autoplay muted inside the card, showing a thumbnail and duration
                // until prepared, with overlay controls toggled by tapping the video.
                _video_wrapper.setVisibility(View.VISIBLE);
                _video_duration.setText(newsfeed.video_duration);
                Picasso.get().load(bucketUrl+"/videos/"+newsfeed.video_thumb)
                        .placeholder(R.drawable.video_placeholder)
                        .error(R.drawable.video_placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(_thumbnail);
                // The path is set on every bind; playback begins with the start call at the end of
                // this branch.
                _video_view.setVideoPath(bucketUrl+"/videos/"+newsfeed.video_filename);
                Display display = activity.getWindowManager().getDefaultDisplay();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _video_view.getLayoutParams();
                // Scales the view's height to the screen width by percent: _real_height =
                // video_width * 100 / screen width in integer math, then height = video_height *
                // 100 / _real_height. E.g. a 1080 × 540 video on a 720-pixel screen gives 150,
                // then 360 pixels.
                int _real_height = newsfeed.video_width * 100 / display.getWidth();
                double _height = (double)newsfeed.video_height * 100 / _real_height;
                lp.height = (int) Math.round(_height);
                // A subject of 0 clears these two rules, so the view is no longer anchored left or
                // centred.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                _video_view.setLayoutParams(lp);
                // Once prepared, the view gets the player, starts muted, and hides the thumbnail,
                // spinner and overlay controls.
                _video_view.setOnPreparedListener(mp -> {
                    _video_play.setImageResource(R.drawable.baseline_pause_white_36);
                    _video_view.setMediaPlayer(mp);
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
                // At the end the play button shows a replay icon and becomes visible.
                _video_view.setOnCompletionListener(mp -> {
                    _video_play.setImageResource(R.drawable.baseline_refresh_white_36);
                    _video_play.setVisibility(View.VISIBLE);
                });
                // Taps toggle the overlay controls; the fullscreen button's visibility stands for
                // whether the overlay is open.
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
                // Play toggles playback and switches the icon, then hides the overlay.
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
                // Fullscreen opens VideoActivity with the same file URL, the poster's name as
                // title and the relative posting time as subtitle.
                _video_fullscreen.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("url", bucketUrl+"/videos/"+newsfeed.video_filename);
                    if (newsfeed.tipo.equals("biz")) intent.putExtra("title", newsfeed.biz_name);
                    else intent.putExtra("title", newsfeed.usuario_first_name+" "+newsfeed.usuario_last_name);
                    intent.putExtra("subtitle", Utils.timeAgo(newsfeed.posted_at));
                    startActivity(intent);
                });
                // Volume toggles mute and shows the icon of the new state.
                _video_volume.setOnClickListener(view -> {
                    if (_video_view.isVolumeUp()) {
                        _video_volume.setImageResource(R.drawable.baseline_volume_off_white_18);
                        _video_view.mute();
                    } else {
                        _video_volume.setImageResource(R.drawable.baseline_volume_up_white_18);
                        _video_view.unmute();
                    }
                });
                // Starts on every bind, so the video plays as soon as its card is bound.
                _video_view.start();
            } else if (newsfeed.type.equals("location")) {
                // Location posts show a 500 × 500 retina static map at zoom 16 centred on the
                // post, with a pin over it; Point.fromLngLat takes longitude first.
                _imageWrapper.setVisibility(View.VISIBLE);
                _location.setVisibility(View.VISIBLE);
                _pin.setVisibility(View.VISIBLE);
                String url = MapboxStaticMap.builder()
                        .accessToken(getResources().getString(R.string.mapbox_accessToken))
                        .styleId("light-v9")
                        .cameraPoint(Point.fromLngLat(newsfeed.lng, newsfeed.lat))
                        .cameraZoom(16)
                        .width(500)
                        .height(500)
                        .retina(true)
                        .build().url().toString();
                // Glide loads the map URL with the placeholder both while loading and on error.
                Glide.with(activity)
                        .load(url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(_location);
                // A map tap opens DirectionsActivity as a pin, with the poster's name, the text,
                // the relative created time and the coordinates.
                _location.setOnClickListener(view -> {
                    Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                    if (newsfeed.tipo.equals("user"))
                        intent.putExtra("_title", newsfeed.usuario_first_name+" "+newsfeed.usuario_last_name);
                    else
                        intent.putExtra("_title", newsfeed.biz_name);
                    intent.putExtra("title", newsfeed.text);
                    intent.putExtra("description", Utils.timeAgo(newsfeed.created_at));
                    intent.putExtra("type", "pin");
                    intent.putExtra("lat", newsfeed.lat);
                    intent.putExtra("lng", newsfeed.lng);
                    startActivity(intent);
                });
            }
            // Name taps open the user or business profile, chosen by tipo.
            _name.setOnClickListener(view -> {
                if (newsfeed.tipo.equals("user")) {
                    Intent intent = new Intent(activity, UserProfileActivity.class);
                    intent.putExtra("user_id", newsfeed.usuario_id);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, BusinessProfileActivity.class);
                    intent.putExtra("biz_id", newsfeed.biz_id);
                    startActivity(intent);
                }
            });
            // The date opens the single-post screen by newsfeed_id.
            _created.setOnClickListener(view -> {
                Intent intent = new Intent(activity, NewsfeedActivity.class);
                intent.putExtra("newsfeed_id", newsfeed.newsfeed_id);
                startActivity(intent);
            });
            // Listeners are set on every bind so each captures the post now bound, not one the
            // holder showed earlier.
            _title.setOnClickListener(view -> doComment(view, newsfeed));
            _thumbup.setOnClickListener(view -> openLikies(view, newsfeed));
            _likes_count.setOnClickListener(view -> openLikies(view, newsfeed));
            _image.setOnClickListener(view -> openPost(newsfeed));
            _like_wrapper.setOnClickListener(view -> doLike(newsfeed));
            _comments_wrapper.setOnClickListener(view -> doComment(view, newsfeed));
            _comments_count.setOnClickListener(view -> doComment(view, newsfeed));
            _shares_count.setOnClickListener(view -> doComment(view, newsfeed));
            _share_wrapper.setOnClickListener(view -> doShare(view, newsfeed));
            _more_btn.setOnClickListener(view -> showMoreMenu(newsfeed));
        }

        /**
         * Follows the original author of a shared post, or the poster of an original one. On OK it
         * marks the post followed and rebinds its row.
         */
        void follow(final Newsfeed newsfeed) {
            // Apuntando a API
            String _ref_id, _type;
            if (newsfeed.source.equals("shared")) {
                _ref_id = newsfeed.author_id;
                _type = newsfeed.author_tipo;
            }
            else {
                // For original posts the target is the poster: usuario_id for tipo user, biz_id
                // otherwise, with tipo as the type.
                _ref_id = newsfeed.tipo.equals("user") ? newsfeed.usuario_id : newsfeed.biz_id;
                _type = newsfeed.tipo;
            }
            String url = host+"newsfeed/follow";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                newsfeed.followed = true;
                                // The row is found by id and notified so bind runs again and hides
                                // the follow button; only the first match is updated.
                                for (int i = 0; i < mItemList.size(); i++) {
                                    if (mItemList.get(i).id.equals(newsfeed.id)) {
                                        mItemList.get(i).followed = true;
                                        final int pos = i;
                                        activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                        break;
                                    }
                                }
                            } else {
                                // A non-OK status shows the server's error text; JSON and network
                                // errors show the connection error.
                                Toast.makeText(getActivity().getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_id", newsfeed.newsfeed_id);
                    params.put("ref_id", _ref_id);
                    params.put("type", _type);
                    return params;
                }
            };
            // No retries are made, so one tap posts the follow at most once.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(jsonReq);
        }

        /**
         * For an images post the viewer gets photos as one entry, which holds a single URL
         * whenever _image is the view shown; a video post opens VideoActivity. Other types do
         * nothing.
         */
        void openPost(final Newsfeed newsfeed) {
            if (newsfeed.type.equals("images")) {
                String [] images = { newsfeed.photos };
                new ImageViewer.Builder<>(activity, images).setStartPosition(0).show();
            } else if (newsfeed.type.equals("audio")) {

            } else if (newsfeed.type.equals("video")) {
                Intent intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("url", bucketUrl+"/videos/"+newsfeed.video_filename);
                if (newsfeed.tipo.equals("user")) intent.putExtra("title", newsfeed.usuario_first_name+" "+newsfeed.usuario_last_name);
                else intent.putExtra("title", newsfeed.biz_name);
                intent.putExtra("subtitle", Utils.timeAgo(newsfeed.created_at));
                startActivity(intent);
            }
        }

        /**
         * Likes or unlikes by whether the user's id, quotes stripped, is already in likes, posting
         * to newsfeed/like or newsfeed/dislike. The local likes string changes on any successful
         * HTTP reply, without reading its body, and the row is rebound to show it.
         */
        void doLike(final Newsfeed newsfeed) {
            String [] likies = newsfeed.likes.split(",");
            // true means the user has not liked yet, so this tap likes.
            boolean _me_like = true;
            for (int i = 0; i < likies.length; i++) {
                String like = likies[i];
                String _likie = like.replace("\"", "");
                if (_likie.equals(usuario.getId())) _me_like = false;
            }
            if (_me_like == true) {
                // Apuntando a API
                String url = host+"newsfeed/like";
                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                        response -> {
                            // Appends the bare user id; e.g. "a" (quoted, from fillList) plus user
                            // b gives "a",b, which is why readers strip quotes.
                            newsfeed.likes = newsfeed.likes.isEmpty()
                                    ? usuario.getId()
                                    : newsfeed.likes+","+usuario.getId();
                            // The matching row is updated by id and rebound so the like colour and
                            // count change.
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    mItemList.get(i).likes = newsfeed.likes;
                                    final int pos = i;
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                    break;
                                }
                            }
                        }, error -> {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", newsfeed.newsfeed_id);
                        return params;
                    }
                };
                jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(jsonReq);
            } else {
                // Apuntando a API
                String url = host+"newsfeed/dislike";
                // Unliking goes to its own endpoint with the same token and newsfeed_id
                // parameters.
                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                        response -> {
                            // Rebuilds likes from the array split before the request, dropping the
                            // user's id and all quotes; e.g. "a","b" with user b gives a.
                            String _likies = "";
                            for (int i = 0; i < likies.length; i++) {
                                String like = likies[i];
                                String _likie = like.replace("\"", "");
                                if (!_likie.equals(usuario.getId())) {
                                    _likies += _likie+",";
                                }
                            }
                            // Drops the trailing comma; with no likes left the string stays empty.
                            if (_likies.length() > 0) _likies = _likies.substring(0, _likies.length() - 1);
                            newsfeed.likes = _likies;
                            for (int i = 0; i < mItemList.size(); i++) {
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    mItemList.get(i).likes = _likies;
                                    final int pos = i;
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                    break;
                                }
                            }
                        }, error -> {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", newsfeed.newsfeed_id);
                        return params;
                    }
                };
                jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(jsonReq);
            }
        }

        /**
         * Shows a popup listing who liked the post: it opens at once with a spinner, and 600 ms
         * later the likers are fetched from newsfeed/likies and shown through
         * NewsfeedLikesAdapter.
         */
        void openLikies(final View view, final Newsfeed newsfeed) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.newsfeed_likies, null);
            // Init Controls
            ImageView closeBtn = popupView.findViewById(R.id.closeBtn);
            ListView list_likies = popupView.findViewById(R.id.list_likies);
            ProgressBar loading_progress = popupView.findViewById(R.id.loading_progress);
            Display dis = activity.getWindowManager().getDefaultDisplay();
            // The list stays hidden behind the spinner until the likers arrive.
            list_likies.setVisibility(View.GONE);
            loading_progress.setVisibility(View.VISIBLE);
            android.graphics.Point size = new android.graphics.Point();
            dis.getSize(size);
            // Maximizar ventana
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Made full width and focusable, then set to wrap its content, so its height follows
            // the list instead of the screen.
            PopupWindow popupWindow = new PopupWindow(popupView, width, height-50, true);
            // INPUT_METHOD_NEEDED lets the popup use the soft keyboard.
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            // Shown at the bottom of the window, 100 pixels up.
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);
            closeBtn.setOnClickListener(v -> popupWindow.dismiss());

            final Runnable _load = new Runnable() {
                public void run() {
                    // Apuntando a API
                    String url = host+"newsfeed/likies";
                    Log.e("URL", url);
                    RequestQueue queue = HelperUtil.getRequestQueue(activity);
                    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                            response -> {
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    Iterator<String> keys = jObject.keys();
                                    Map<String, String> res = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = jObject.getString(key);
                                        res.put(key, value);
                                    }
                                    // Only an OK status fills the list; any other status or a
                                    // network error leaves the spinner showing.
                                    if ("OK".equals(res.get("status"))) {
                                        ArrayList<User> likesList = new ArrayList<User>();
                                        JSONArray _likies = new JSONArray(res.get("likies"));
                                        for (int i = 0; i < _likies.length(); i++) {
                                            JSONObject _like = _likies.getJSONObject(i);
                                            Iterator<String> _keys = _like.keys();
                                            Map<String, String> _res = new HashMap<String, String>();
                                            while (_keys.hasNext()) {
                                                String _key = _keys.next();
                                                String _value = _like.getString(_key);
                                                _res.put(_key, _value);
                                            }
                                            User user = new User();
                                            user.setId(_res.get("id"));
                                            user.setFirstName(_res.get("first_name"));
                                            user.setLastName(_res.get("last_name"));
                                            Profile profile = new Profile();
                                            profile.setAvatar(_res.get("avatar"));
                                            profile.setGender(_res.get("gender"));
                                            user.setProfile(profile);
                                            likesList.add(user);
                                        }
                                        // The spinner hides after parsing; an empty liker list
                                        // leaves the popup blank.
                                        loading_progress.setVisibility(View.GONE);
                                        if (likesList.size() > 0) {
                                            list_likies.setVisibility(View.VISIBLE);
                                            list_likies.setAdapter(new NewsfeedLikesAdapter(activity, likesList));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }, error -> {     }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("newsfeed_id", newsfeed.newsfeed_id);
                            return params;
                        }
                    };
                    jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                    queue.add(jsonReq);
                }
            };
            // The fetch runs 600 ms after the popup is shown, through the holder's handler.
            handler.postDelayed(_load, 600);
        }

        /**
         * Opens the comment popup for a post. Reply state is reset and a spinner shows; 600 ms
         * later _load fetches all comments and builds the tree. Send posts the typed text as a
         * comment or reply, by _tipo and _reply_to, then reloads.
         */
        void doComment(final View view, final Newsfeed newsfeed) {

            // Each new popup starts as a top-level comment, whatever a previous popup left in the
            // shared reply state.
            _tipo = "comment";
            _reply_to = "";
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.newsfeed_comments, null);
            // Init Controls
            ImageView closeBtn = popupView.findViewById(R.id.closeBtn);
            // The holder keeps this popup's tree view, so a later popup from the same holder
            // replaces it.
            list_comments = popupView.findViewById(R.id.list_comments);
            ProgressBar loading_progress = popupView.findViewById(R.id.loading_progress);
            TextView no_comments_found = popupView.findViewById(R.id.no_comments_found);
            RelativeLayout respond_wrapper = popupView.findViewById(R.id.respond_wrapper);
            EditText write = popupView.findViewById(R.id.write);
            ImageView send_btn = popupView.findViewById(R.id.send_btn);
            Display dis = activity.getWindowManager().getDefaultDisplay();
            // Tree and empty message stay hidden behind the spinner until the load ends.
            list_comments.setVisibility(View.GONE);
            no_comments_found.setVisibility(View.GONE);
            loading_progress.setVisibility(View.VISIBLE);
            // The reply banner stays hidden until a reply button in the tree shows it.
            respond_wrapper.setVisibility(View.GONE);
            android.graphics.Point size = new android.graphics.Point();
            dis.getSize(size);
            // Maximizar ventana
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            PopupWindow popupWindow = new PopupWindow(popupView, width, height-50, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);
            closeBtn.setOnClickListener(v -> popupWindow.dismiss());

            final Runnable _load = new Runnable() {
                public void run() {
                    // Reset Secuenciador
                    secuenciador = new ArrayList<>();
                    // secuenciador was just emptied and the tree state is cleared, so a reload
                    // after sending does not add the previous load's nodes a second time.
                    manager = null;
                    simpleAdapter = null;
                    // Open Keyboard
                    write.requestFocus();
                    // The keyboard is asked for 200 ms after the field takes focus.
                    write.postDelayed(() -> {
                        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(write, 0);
                    }, 200);

                    // Apuntando a API
                    String url = host+"newsfeed/comments";
                    Log.e("URL", url);
                    RequestQueue queue = HelperUtil.getRequestQueue(activity);
                    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                            response -> {
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    Iterator<String> keys = jObject.keys();
                                    Map<String, String> res = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = jObject.getString(key);
                                        res.put(key, value);
                                    }
                                    if ("OK".equals(res.get("status"))) {
                                        final ArrayList<NewsfeedComment> itemList;
                                        // parseComments fills itemList and appends to secuenciador
                                        // in the same pass, so both describe the same comments.
                                        itemList = parseComments(res);
                                        loading_progress.setVisibility(View.GONE);
                                        if (itemList.size() > 0) {
                                            no_comments_found.setVisibility(View.GONE);
                                            list_comments.setVisibility(View.VISIBLE);
                                            // A new state manager is filled from secuenciador,
                                            // each comment before its replies with its level from
                                            // 0 to 5; itemList order does not matter, as the
                                            // adapter finds comments by id.
                                            manager = new InMemoryTreeStateManager<>();
                                            final TreeBuilder<Integer> treeBuilder = new TreeBuilder<>(manager);
                                            for (Secuencia seq : secuenciador) {
                                                treeBuilder.sequentiallyAddNextNode(seq.getId(), seq.getNivel());
                                            }
                                            // The adapter gets the popup view so its reply buttons
                                            // can reach the banner and input field.
                                            simpleAdapter = new SimpleStandardAdapter(activity, newsfeed, manager, popupView, itemList, LEVEL_NUMBER);
                                            list_comments.setAdapter(simpleAdapter);
                                            list_comments.setCollapsible(true);
                                        } else {
                                            // An OK reply with no comments shows the empty message
                                            // instead of the tree.
                                            no_comments_found.setVisibility(View.VISIBLE);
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
                            params.put("newsfeed_id", newsfeed.newsfeed_id);
                            // All comments are asked for in a single page of up to 1000.
                            params.put("limit", "1000");
                            params.put("skip", "0");
                            return params;
                        }
                    };
                    jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                    queue.add(jsonReq);
                }
            };
            handler.postDelayed(_load, 600);

            // Blank text, after trimming, only refocuses the field; anything else is posted with
            // the current _tipo and _reply_to.
            send_btn.setOnClickListener(v -> {
                final String _comment = write.getText().toString().trim();
                if (_comment.isEmpty()) {
                    write.requestFocus();
                } else {
                    // Apuntando a API
                    String url = host+"newsfeed/comment";
                    Log.e("URL", url);
                    RequestQueue queue = HelperUtil.getRequestQueue(activity);
                    StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                            response -> {
                                try {
                                    JSONObject jObject = new JSONObject(response);
                                    Iterator<String> keys = jObject.keys();
                                    Map<String, String> res = new HashMap<String, String>();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = jObject.getString(key);
                                        res.put(key, value);
                                    }
                                    if ("OK".equals(res.get("status"))) {

                                        // On OK the post's row gets one more comment, counted from
                                        // the bound post, e.g. 4 becomes 5, and is rebound.
                                        for (int i = 0; i < mItemList.size(); i++) {
                                            if (mItemList.get(i).id.equals(newsfeed.id)) {
                                                mItemList.get(i).comments = newsfeed.comments+1;
                                                final int pos = i;
                                                activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                                break;
                                            }
                                        }
                                        // Clears the reply banner, reply state and field, then
                                        // reloads the tree 300 ms later to show the new comment.
                                        respond_wrapper.setVisibility(View.GONE);
                                        _tipo = "comment";
                                        _reply_to = "";
                                        write.setText("");
                                        handler.postDelayed(_load, 300);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("newsfeed_id", newsfeed.newsfeed_id);
                            // comment_id is always 0 here; a reply names its target through
                            // reply_to.
                            params.put("comment_id", "0");
                            params.put("text", _comment);
                            params.put("tipo", _tipo);
                            params.put("type", "text");
                            params.put("reply_to", _reply_to);
                            return params;
                        }
                    };
                    jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                    queue.add(jsonReq);
                }
            });
        }

        /**
         * Reads the comments array to six levels through each comment's replies array. Each
         * comment becomes a NewsfeedComment with text, time, likes and author; only top-level ones
         * also get newsfeed_id, comment_id, tipo and type. Each enters secuenciador with its level
         * before its replies, while itemList gets replies before the comment holding them.
         */
        ArrayList<NewsfeedComment> parseComments(Map<String, String> res) throws JSONException {
            ArrayList<NewsfeedComment> itemList = new ArrayList<>();
            // res holds the array as JSON text, so it is parsed again here; each element is
            // flattened to strings like the top level.
            JSONArray _comments = new JSONArray(res.get("comments"));
            for (int i = 0; i < _comments.length(); i++) {
                JSONObject _comment = _comments.getJSONObject(i);
                Iterator<String> _keys = _comment.keys();
                Map<String, String> _res = new HashMap<String, String>();
                while (_keys.hasNext()) {
                    String _key = _keys.next();
                    String _value = _comment.getString(_key);
                    _res.put(_key, _value);
                }
                final NewsfeedComment c = new NewsfeedComment();
                c.setId(_res.get("id"));
                c.setNewsfeedId(_res.get("newsfeed_id"));
                c.setCommentId(_res.get("comment_id"));
                c.setTipo(_res.get("tipo"));
                c.setType(_res.get("type"));
                c.setText(_res.get("text"));
                c.setTimeAgo(_res.get("time_ago"));
                // Likes
                JSONArray _likies = new JSONArray(_res.get("likes"));
                // Likes are joined through get, which yields the bare string, so ids come out
                // unquoted: ["a","b"] gives a,b.
                String likies = "";
                for (int l = 0; l < _likies.length(); l++) likies += _likies.get(l)+",";
                if (likies.length() > 0) likies = likies.substring(0, likies.length() - 1);
                c.setLikes(likies);
                // User
                User _user = new User();
                // The author object arrives as JSON text and is flattened once more to fill User
                // and Profile.
                JSONObject _user_ = new JSONObject(_res.get("user"));
                Iterator<String> _keys_ = _user_.keys();
                Map<String, String> _res_ = new HashMap<String, String>();
                while (_keys_.hasNext()) {
                    String _key_ = _keys_.next();
                    String _value_ = _user_.getString(_key_);
                    _res_.put(_key_, _value_);
                }
                _user.setId(_res_.get("id"));
                _user.setFirstName(_res_.get("first_name"));
                _user.setLastName(_res_.get("last_name"));
                Profile profile = new Profile();
                profile.setAvatar(_res_.get("avatar"));
                profile.setGender(_res_.get("gender"));
                _user.setProfile(profile);
                c.setUser(_user);
                // Agregar secuencia
                secuenciador.add(new Secuencia(
                        c.getId(),
                        0 // Nivel inicial del comentario
                ));
                // Level 2 - Replies
                ArrayList<NewsfeedComment> _replies = new ArrayList<NewsfeedComment>();
                // Replies to a top-level comment are level 1; the same block repeats for levels 2
                // to 5, each reading its parent's replies array.
                JSONArray _lvl2_comments = new JSONArray(_res.get("replies"));
                for (int i2 = 0; i2 < _lvl2_comments.length(); i2++) {
                    JSONObject _comment2 = _lvl2_comments.getJSONObject(i2);
                    Iterator<String> _keys2 = _comment2.keys();
                    Map<String, String> _res2 = new HashMap<String, String>();
                    while (_keys2.hasNext()) {
                        String _key2 = _keys2.next();
                        String _value2 = _comment2.getString(_key2);
                        _res2.put(_key2, _value2);
                    }
                    final NewsfeedComment c2 = new NewsfeedComment();
                    c2.setId(_res2.get("id"));
                    c2.setText(_res2.get("text"));
                    c2.setTimeAgo(_res2.get("time_ago"));
                    // Likes
                    JSONArray _likies2 = new JSONArray(_res2.get("likes"));
                    String likies2 = "";
                    for (int l2 = 0; l2 < _likies2.length(); l2++) likies2 += _likies2.get(l2)+",";
                    if (likies2.length() > 0) likies2 = likies2.substring(0, likies2.length() - 1);
                    c2.setLikes(likies2);
                    // User
                    User _user2 = new User();
                    JSONObject _user2_ = new JSONObject(_res2.get("user"));
                    Iterator<String> _keys2_ = _user2_.keys();
                    Map<String, String> _res2_ = new HashMap<String, String>();
                    while (_keys2_.hasNext()) {
                        String _key2_ = _keys2_.next();
                        String _value2_ = _user2_.getString(_key2_);
                        _res2_.put(_key2_, _value2_);
                    }
                    _user2.setId(_res2_.get("id"));
                    _user2.setFirstName(_res2_.get("first_name"));
                    _user2.setLastName(_res2_.get("last_name"));
                    Profile profile2 = new Profile();
                    profile2.setAvatar(_res2_.get("avatar"));
                    profile2.setGender(_res2_.get("gender"));
                    _user2.setProfile(profile2);
                    c2.setUser(_user2);
                    // Agregar secuencia
                    secuenciador.add(new Secuencia(
                            c2.getId(),
                            1 // Nivel del comentario
                    ));
                    // Level 3 - Replies
                    ArrayList<NewsfeedComment> _replies3 = new ArrayList<NewsfeedComment>();
                    // Level 2 replies, read like level 1.
                    JSONArray _lvl3_comments = new JSONArray(_res2.get("replies"));
                    for (int i3 = 0; i3 < _lvl3_comments.length(); i3++) {
                        JSONObject _comment3 = _lvl3_comments.getJSONObject(i3);
                        Iterator<String> _keys3 = _comment3.keys();
                        Map<String, String> _res3 = new HashMap<String, String>();
                        while (_keys3.hasNext()) {
                            String _key3 = _keys3.next();
                            String _value3 = _comment3.getString(_key3);
                            _res3.put(_key3, _value3);
                        }
                        final NewsfeedComment c3 = new NewsfeedComment();
                        c3.setId(_res3.get("id"));
                        c3.setText(_res3.get("text"));
                        c3.setTimeAgo(_res3.get("time_ago"));
                        // Likes
                        JSONArray _likies3 = new JSONArray(_res3.get("likes"));
                        String likies3 = "";
                        for (int l3 = 0; l3 < _likies3.length(); l3++) likies3 += _likies3.get(l3)+",";
                        if (likies3.length() > 0) likies3 = likies3.substring(0, likies3.length() - 1);
                        c3.setLikes(likies3);
                        // User
                        User _user3 = new User();
                        JSONObject _user3_ = new JSONObject(_res3.get("user"));
                        Iterator<String> _keys3_ = _user3_.keys();
                        Map<String, String> _res3_ = new HashMap<String, String>();
                        while (_keys3_.hasNext()) {
                            String _key3_ = _keys3_.next();
                            String _value3_ = _user3_.getString(_key3_);
                            _res3_.put(_key3_, _value3_);
                        }
                        _user3.setId(_res3_.get("id"));
                        _user3.setFirstName(_res3_.get("first_name"));
                        _user3.setLastName(_res3_.get("last_name"));
                        Profile profile3 = new Profile();
                        profile3.setAvatar(_res3_.get("avatar"));
                        profile3.setGender(_res3_.get("gender"));
                        _user3.setProfile(profile3);
                        c3.setUser(_user3);
                        // Agregar secuencia
                        secuenciador.add(new Secuencia(
                                c3.getId(),
                                2 // Nivel del comentario
                        ));
                        // Level 4 - Replies
                        ArrayList<NewsfeedComment> _replies4 = new ArrayList<NewsfeedComment>();
                        // Level 3 replies.
                        JSONArray _lvl4_comments = new JSONArray(_res3.get("replies"));
                        for (int i4 = 0; i4 < _lvl4_comments.length(); i4++) {
                            JSONObject _comment4 = _lvl4_comments.getJSONObject(i4);
                            Iterator<String> _keys4 = _comment4.keys();
                            Map<String, String> _res4 = new HashMap<String, String>();
                            while (_keys4.hasNext()) {
                                String _key4 = _keys4.next();
                                String _value4 = _comment4.getString(_key4);
                                _res4.put(_key4, _value4);
                            }
                            final NewsfeedComment c4 = new NewsfeedComment();
                            c4.setId(_res4.get("id"));
                            c4.setText(_res4.get("text"));
                            c4.setTimeAgo(_res4.get("time_ago"));
                            // Likes
                            JSONArray _likies4 = new JSONArray(_res4.get("likes"));
                            String likies4 = "";
                            for (int l4 = 0; l4 < _likies4.length(); l4++) likies4 += _likies4.get(l4)+",";
                            if (likies4.length() > 0) likies4 = likies4.substring(0, likies4.length() - 1);
                            c4.setLikes(likies4);
                            // User
                            User _user4 = new User();
                            JSONObject _user4_ = new JSONObject(_res4.get("user"));
                            Iterator<String> _keys4_ = _user4_.keys();
                            Map<String, String> _res4_ = new HashMap<String, String>();
                            while (_keys4_.hasNext()) {
                                String _key4_ = _keys4_.next();
                                String _value4_ = _user4_.getString(_key4_);
                                _res4_.put(_key4_, _value4_);
                            }
                            _user4.setId(_res4_.get("id"));
                            _user4.setFirstName(_res4_.get("first_name"));
                            _user4.setLastName(_res4_.get("last_name"));
                            Profile profile4 = new Profile();
                            profile4.setAvatar(_res4_.get("avatar"));
                            profile4.setGender(_res4_.get("gender"));
                            _user4.setProfile(profile4);
                            c4.setUser(_user4);
                            // Agregar secuencia
                            secuenciador.add(new Secuencia(
                                    c4.getId(),
                                    3 // Nivel del comentario
                            ));
                            // Level 5 - Replies
                            ArrayList<NewsfeedComment> _replies5 = new ArrayList<NewsfeedComment>();
                            // Level 4 replies.
                            JSONArray _lvl5_comments = new JSONArray(_res4.get("replies"));
                            for (int i5 = 0; i5 < _lvl5_comments.length(); i5++) {
                                JSONObject _comment5 = _lvl5_comments.getJSONObject(i5);
                                Iterator<String> _keys5 = _comment5.keys();
                                Map<String, String> _res5 = new HashMap<String, String>();
                                while (_keys5.hasNext()) {
                                    String _key5 = _keys5.next();
                                    String _value5 = _comment5.getString(_key5);
                                    _res5.put(_key5, _value5);
                                }
                                final NewsfeedComment c5 = new NewsfeedComment();
                                c5.setId(_res5.get("id"));
                                c5.setText(_res5.get("text"));
                                c5.setTimeAgo(_res5.get("time_ago"));
                                // Likes
                                JSONArray _likies5 = new JSONArray(_res5.get("likes"));
                                String likies5 = "";
                                for (int l5 = 0; l5 < _likies5.length(); l5++) likies5 += _likies5.get(l5)+",";
                                if (likies5.length() > 0) likies5 = likies5.substring(0, likies5.length() - 1);
                                c5.setLikes(likies5);
                                // User
                                User _user5 = new User();
                                JSONObject _user5_ = new JSONObject(_res5.get("user"));
                                Iterator<String> _keys5_ = _user5_.keys();
                                Map<String, String> _res5_ = new HashMap<String, String>();
                                while (_keys5_.hasNext()) {
                                    String _key5_ = _keys5_.next();
                                    String _value5_ = _user5_.getString(_key5_);
                                    _res5_.put(_key5_, _value5_);
                                }
                                _user5.setId(_res5_.get("id"));
                                _user5.setFirstName(_res5_.get("first_name"));
                                _user5.setLastName(_res5_.get("last_name"));
                                Profile profile5 = new Profile();
                                profile5.setAvatar(_res5_.get("avatar"));
                                profile5.setGender(_res5_.get("gender"));
                                _user5.setProfile(profile5);
                                c5.setUser(_user5);
                                // Agregar secuencia
                                secuenciador.add(new Secuencia(
                                        c5.getId(),
                                        4 // Nivel del comentario
                                ));
                                // Level 6 - Replies
                                ArrayList<NewsfeedComment> _replies6 = new ArrayList<NewsfeedComment>();
                                // Level 5, the deepest level read; any replies below it are not
                                // parsed.
                                JSONArray _lvl6_comments = new JSONArray(_res5.get("replies"));
                                for (int i6 = 0; i6 < _lvl6_comments.length(); i6++) {
                                    JSONObject _comment6 = _lvl6_comments.getJSONObject(i6);
                                    Iterator<String> _keys6 = _comment6.keys();
                                    Map<String, String> _res6 = new HashMap<String, String>();
                                    while (_keys6.hasNext()) {
                                        String _key6 = _keys6.next();
                                        String _value6 = _comment6.getString(_key6);
                                        _res6.put(_key6, _value6);
                                    }
                                    final NewsfeedComment c6 = new NewsfeedComment();
                                    c6.setId(_res6.get("id"));
                                    c6.setText(_res6.get("text"));
                                    c6.setTimeAgo(_res6.get("time_ago"));
                                    // Likes
                                    JSONArray _likies6 = new JSONArray(_res6.get("likes"));
                                    String likies6 = "";
                                    for (int l6 = 0; l6 < _likies6.length(); l6++) likies6 += _likies6.get(l6)+",";
                                    if (likies6.length() > 0) likies6 = likies6.substring(0, likies6.length() - 1);
                                    c6.setLikes(likies6);
                                    // User
                                    User _user6 = new User();
                                    JSONObject _user6_ = new JSONObject(_res6.get("user"));
                                    Iterator<String> _keys6_ = _user6_.keys();
                                    Map<String, String> _res6_ = new HashMap<String, String>();
                                    while (_keys6_.hasNext()) {
                                        String _key6_ = _keys6_.next();
                                        String _value6_ = _user6_.getString(_key6_);
                                        _res6_.put(_key6_, _value6_);
                                    }
                                    _user6.setId(_res6_.get("id"));
                                    _user6.setFirstName(_res6_.get("first_name"));
                                    _user6.setLastName(_res6_.get("last_name"));
                                    Profile profile6 = new Profile();
                                    profile6.setAvatar(_res6_.get("avatar"));
                                    profile6.setGender(_res6_.get("gender"));
                                    _user6.setProfile(profile6);
                                    c6.setUser(_user6);
                                    // Agregar secuencia
                                    secuenciador.add(new Secuencia(
                                            c6.getId(),
                                            5 // Nivel del comentario
                                    ));
                                    // Comments are added after their replies, so a level-5 reply
                                    // comes before its parent in itemList.
                                    itemList.add(c6);
                                }
                                itemList.add(c5);
                            }
                            itemList.add(c4);
                        }
                        itemList.add(c3);
                    }
                    itemList.add(c2);
                }
                // The top-level comment goes last in its thread.
                itemList.add(c);
            }
            // A JSONException anywhere aborts the whole parse and reaches doComment's catch, which
            // only logs it.
            return itemList;
        }

        /**
         * Opens the share popup with the user's avatar, name and a comment field. The
         * extra-options row hands a link to the post to the system share chooser; the share button
         * reposts the post's fields with that comment to newsfeed/share behind a progress dialog.
         */
        void doShare(final View view, final Newsfeed newsfeed) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.newsfeed_share, null);
            // Init Controls
            ImageView closeBtn = popupView.findViewById(R.id.closeBtn);
            ImageView avatar = popupView.findViewById(R.id.avatar);
            TextView name = popupView.findViewById(R.id.name);
            EditText comment = popupView.findViewById(R.id.comment);
            Button share_btn = popupView.findViewById(R.id.share_btn);
            RelativeLayout more_opts = popupView.findViewById(R.id.more_opts);
            Display dis = activity.getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            dis.getSize(size);
            // Maximizar ventana
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Full screen and focusable, then set to wrap its content, and shown at the bottom
            // edge.
            PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            closeBtn.setOnClickListener(v -> popupWindow.dismiss());

            // Fill controls
            if (usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals(""))
                Picasso.get().load(bucketUrl+"/avatars/"+usuario.getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(avatar);
            else if (usuario.getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            name.setText(usuario.getFullname());
            // The link is built from the post id and sent as plain text, with the post text as
            // subject, through a chooser titled share_via.
            more_opts.setOnClickListener(v -> {
                String slug = newsfeed.id;
                String _url = "https://social-app.example/newsfeed/"+slug;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, newsfeed.text);
                sendIntent.putExtra(Intent.EXTRA_TEXT, _url);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
            });
            share_btn.setOnClickListener(v -> {
                // The progress dialog is shown first; both the success and the error handler
                // dismiss it before anything else.
                showProgress(getResources().getString(R.string.sharing));
                final String _comment = comment.getText().toString().trim();
                // Apuntando a API
                String url = host+"newsfeed/share";
                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                        response -> {
                            progressDialog.dismiss();
                            if (getActivity() == null) {
                                return;
                            }
                            try {
                                JSONObject jObject = new JSONObject(response);
                                Iterator<String> keys = jObject.keys();
                                Map<String, String> res = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String value = jObject.getString(key);
                                    res.put(key, value);
                                }
                                if ("OK".equals(res.get("status"))) {
                                    // On OK the share count grows on the bound object only; no row
                                    // is notified, so the new count shows at the next bind.
                                    newsfeed.shares++;
                                    Toast.makeText(activity, getResources().getString(R.string.shared), Toast.LENGTH_SHORT).show();
                                    popupWindow.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_id", newsfeed.newsfeed_id);
                        params.put("text", newsfeed.text);
                        params.put("tipo", newsfeed.tipo);
                        params.put("type", newsfeed.type);
                        // Title, source, description, photos and tags are sent only when not null;
                        // color, lat and lng always are.
                        if (newsfeed.title != null) params.put("title", newsfeed.title);
                        if (newsfeed.source != null) params.put("source", newsfeed.source);
                        if (newsfeed.description != null) params.put("description", newsfeed.description);
                        if (newsfeed.photos != null) params.put("photos", newsfeed.photos);
                        if (newsfeed.tags != null) params.put("tags", newsfeed.tags);
                        params.put("color", newsfeed.color);
                        params.put("lat", String.valueOf(newsfeed.lat));
                        params.put("lng", String.valueOf(newsfeed.lng));
                        // _comment comes from trim, so it is never null and share_text is always
                        // sent, empty when nothing was typed.
                        if (_comment != null) params.put("share_text", _comment);
                        return params;
                    }
                };
                jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(jsonReq);
            });
            // The comment field takes focus and, 200 ms later, the keyboard opens.
            comment.requestFocus();
            comment.postDelayed(() -> {
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(comment, 0);
            }, 200);
        }

        /**
         * Offers one option: move to trash for the user's own user posts, hide for anyone else's
         * and for every business post. NewsfeedOptionsAdapter turns the tap into a confirmation.
         */
        void showMoreMenu(final Newsfeed newsfeed) {
            ArrayList<NewsfeedOption> data = new ArrayList<>();
            if (newsfeed.tipo.equals("user")) {
                if (newsfeed.usuario_id.equals(usuario.getId()))
                    data.add(new NewsfeedOption(newsfeed,"delete",R.drawable.baseline_delete_outline_black_24,getResources().getString(R.string.move_to_trash)));
                else
                    data.add(new NewsfeedOption(newsfeed,"hide",R.drawable.baseline_remove_circle_outline_black_24,getResources().getString(R.string.hide_publication)));
            } else {// Business
                data.add(new NewsfeedOption(newsfeed,"hide",R.drawable.baseline_remove_circle_outline_black_24,getResources().getString(R.string.hide_publication)));
            }
            NewsfeedOptionsAdapter adapter = new NewsfeedOptionsAdapter(activity, data);

            // The dialog opens not expanded, with 200 as its content height.
            dialogPlus = DialogPlus.newDialog(activity)
                    .setAdapter(adapter)
                    .setExpanded(false, 200)
                    .create();
            dialogPlus.show();
        }
    };

    /**
     * Pager over the photos of one images post: each page loads one URL, and a tap opens the
     * full-screen viewer at that page with all the photos.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> myList) {
            mContext = context;
            itemList = myList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
            holder.image = layout.findViewById(R.id.photo);
            Picasso.get().load(itemList.get(position).getFilename()).into(holder.image);
            // The viewer gets every photo URL and starts at the tapped page, so page 2 of 4 opens
            // on the third image.
            holder.image.setOnClickListener(v -> {
                String [] images = new String[itemList.size()];
                for (int i = 0; i < itemList.size(); i++)
                    images[i] = itemList.get(i).getFilename();
                new ImageViewer.Builder<>(activity, images).setStartPosition(position).show();
            });
            // The page view must be added to the container and returned; isViewFromObject then
            // matches the returned key by identity.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view that instantiateItem returned for this position.
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the photo's URL.
            return itemList.get(position).getFilename();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Tree adapter for the comment popup. Node ids are comment ids as Integers, looked up in
     * listData by their string form; each row offers like, reply and a long-press menu. Changes go
     * into listData and the tree manager, then refresh redraws.
     */
    class SimpleStandardAdapter extends AbstractTreeViewAdapter<Integer> {
        /**
         * Overwritten by every updateView; the click listeners read their holder or comment from
         * the view's tag, not from this field.
         */
        private ViewHolder holder;
        /**
         * The post whose comments are shown, used to lower its comment count on delete.
         */
        private Newsfeed newsfeed;
        private MaterialDialog editDialog, reportDialog;
        private View inflatedView;
        private ArrayList<NewsfeedComment> listData;

        public SimpleStandardAdapter(final Activity activity, Newsfeed nf, final TreeStateManager<Integer> treeStateManager, View iv, ArrayList<NewsfeedComment> itemList, final int numberOfLevels) {
            super(activity, treeStateManager, numberOfLevels);
            newsfeed = nf;
            inflatedView = iv;
            listData = itemList;
        }

        /**
         * Finds a comment by comparing its id with the node id's decimal string, e.g. node 42
         * matches "42". The whole list is scanned and the last match wins; no match returns null.
         */
        @Override
        public NewsfeedComment getItem(int id) {
            NewsfeedComment get = null;
            Iterator<NewsfeedComment> it = listData.iterator();
            while (it.hasNext()) {
                NewsfeedComment comment = it.next();
                if (comment.getId().equals(String.valueOf(id))) {
                    get = comment;
                }
            }
            return get;
        }

        class ViewHolder {
            NewsfeedComment comment;
            RelativeLayout msg_wrapper;
            ImageView avatar, thumbup;
            TextView name, msg, like, time_ago, reply, likes_count;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the tree node id, which is the comment id.
            return getTreeId(position);
        }

        /**
         * Inflates a comment row and fills it through updateView.
         */
        @Override
        public View getNewChildView(final TreeNodeInfo<Integer> nodeInfo) {
            final RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.list_comments, null);
            return updateView(layout, nodeInfo);
        }

        /**
         * Fills a row for a node: a new ViewHolder every call, filled from the comment found by
         * node id, with like, reply and long-press listeners tied to that comment.
         */
        @Override
        public RelativeLayout updateView(final View view, final TreeNodeInfo<Integer> nodeInfo) {
            final RelativeLayout viewLayout = (RelativeLayout) view;
            holder = new ViewHolder();
            holder.msg_wrapper = viewLayout.findViewById(R.id.msg_wrapper);
            holder.avatar = viewLayout.findViewById(R.id.avatar);
            holder.name = viewLayout.findViewById(R.id.name);
            holder.msg = viewLayout.findViewById(R.id.msg);
            holder.time_ago = viewLayout.findViewById(R.id.time_ago);
            holder.like = viewLayout.findViewById(R.id.like);
            holder.reply = viewLayout.findViewById(R.id.reply);
            holder.likes_count = viewLayout.findViewById(R.id.likes_count);
            holder.thumbup = viewLayout.findViewById(R.id.thumbup);
            holder.comment = getItem(nodeInfo.getId());

            // An avatar file is loaded from the bucket; without one, gender m gets the male image
            // and every other value the female one.
            if (holder.comment.getUser().getProfile().getAvatar() != null && !holder.comment.getUser().getProfile().getAvatar().equals(""))
                Picasso.get().load(bucketUrl+"/avatars/"+holder.comment.getUser().getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            else if (holder.comment.getUser().getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            holder.name.setText(holder.comment.getUser().getFullname());
            holder.msg.setText(holder.comment.getText());
            holder.time_ago.setText(holder.comment.getTimeAgo());
            // The like label starts in the default colour and is highlighted when the user's id is
            // in likes; ids here come unquoted from parseComments or from the like reply.
            holder.like.setTextColor(getResources().getColor(R.color.oil));
            if (holder.comment.getLikes().length() > 0) {
                String [] likies = holder.comment.getLikes().split(",");
                for (int i = 0; i < likies.length; i++) {
                    if (likies[i].equals(usuario.getId())) {
                        holder.like.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                    }
                }
                // The count is the number of ids, e.g. two give 2, with the thumb shown; no likes
                // blank the count and hide the thumb.
                holder.likes_count.setText(String.valueOf(likies.length));
                holder.thumbup.setVisibility(View.VISIBLE);
            } else {
                holder.likes_count.setText("");
                holder.thumbup.setVisibility(View.GONE);
            }
            // The comment rides on the tag so the listener acts on this row's comment.
            holder.like.setTag(holder.comment);
            // A like tap posts to newsfeed/comment/liked with no like or unlike flag; on OK the
            // reply's likes array replaces the comment's likes in listData and refresh redraws.
            // Errors are ignored.
            holder.like.setOnClickListener(v -> {
                NewsfeedComment _c = (NewsfeedComment) v.getTag();
                // Apuntando a API
                String url = host+"newsfeed/comment/liked";
                RequestQueue queue = HelperUtil.getRequestQueue(activity);
                StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                        response -> {
                            try {
                                JSONObject jObject = new JSONObject(response);
                                Iterator<String> keys = jObject.keys();
                                Map<String, String> res = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String value = jObject.getString(key);
                                    res.put(key, value);
                                }
                                if ("OK".equals(res.get("status"))) {
                                    String _likies = "";
                                    JSONArray likes = new JSONArray(res.get("likes"));
                                    for (int i = 0; i < likes.length(); i++) {
                                        _likies += likes.get(i)+",";
                                    }
                                    if (_likies.length() > 0) _likies = _likies.substring(0, _likies.length() - 1);
                                    for (int i = 0; i < listData.size(); i++) {
                                        if (listData.get(i).getId().equals(_c.getId())) {
                                            listData.get(i).setLikes(_likies);
                                            // Only the first comment with that id is updated
                                            // before the redraw.
                                            refresh();
                                            break;
                                        }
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
                        params.put("newsfeed_comment_id", _c.getId());
                        return params;
                    }
                };
                jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(jsonReq);
            });
            // The holder rides on the tag so the listener can recolour this row's reply label and
            // read its comment.
            holder.reply.setTag(holder);
            holder.reply.setOnClickListener(v -> {
                final ViewHolder holder = (ViewHolder) v.getTag();
                holder.reply.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                // Switches the shared state to reply, so the next send from the popup posts a
                // reply to this comment.
                _tipo = "reply";
                _reply_to = holder.comment.getId();
                // The banner, field and recipient label live in the popup view handed to the
                // adapter.
                final RelativeLayout respond_wrapper = inflatedView.findViewById(R.id.respond_wrapper);
                final EditText write = inflatedView.findViewById(R.id.write);
                TextView to = inflatedView.findViewById(R.id.to);
                respond_wrapper.setVisibility(View.VISIBLE);
                to.setText(holder.comment.getUser().getFullname());
                // Open Keyboard
                write.requestFocus();
                write.postDelayed(() -> {
                    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(write, 0);
                }, 200);

                TextView cancel_reply = inflatedView.findViewById(R.id.cancel_reply);
                // Cancelling restores the label colour, redraws, hides the banner and returns the
                // shared state to a top-level comment.
                cancel_reply.setOnClickListener(cancel -> {
                    holder.reply.setTextColor(getResources().getColor(R.color.oil));
                    notifyDataSetChanged();
                    respond_wrapper.setVisibility(View.GONE);
                    _tipo = "comment";
                    _reply_to = "";
                });
            });
            // Rows at level 5 or deeper lose the reply button, as level 5 is the deepest
            // parseComments reads; levels 0 to 4 can still be answered.
            if (nodeInfo.getLevel() >= 5) {
                // Ocultar Reply Button
                holder.reply.setVisibility(View.GONE);
            } else {
                holder.reply.setVisibility(View.VISIBLE);
            }
            holder.msg_wrapper.setTag(holder.comment);
            // Long press opens a menu: copy, edit and delete for the user's own comments; copy,
            // hide and report for others. The picked item is matched against the same string
            // resources.
            holder.msg_wrapper.setOnLongClickListener(v -> {
                NewsfeedComment comment = (NewsfeedComment) v.getTag();
                if (comment.getUser().getId().equals(usuario.getId())) {
                    ArrayList<String> opts = new ArrayList<String>();
                    opts.add(getResources().getString(R.string.copy));
                    opts.add(getResources().getString(R.string.edit));
                    opts.add(getResources().getString(R.string.delete));
                    // Mostrar Opciones
                    new MaterialDialog.Builder(activity)
                        .title(getResources().getString(R.string.options))
                        .items(opts)
                        .itemsCallback((dialog, itemView, position, text) -> {
                            // Copy puts the comment text on the clipboard under the label comment.
                            if (text.equals(getResources().getString(R.string.copy))) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("comment", comment.getText());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity, getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                            } else if (text.equals(getResources().getString(R.string.edit))) {
                                // With autoDismiss off the dialog stays open after Update;
                                // updateComment dismisses it only on an OK reply.
                                editDialog = new MaterialDialog.Builder(activity)
                                    .title(getResources().getString(R.string.edit_comment))
                                    .content("\"" + comment.getText() + "\"")
                                    .autoDismiss(false)
                                    .positiveText(R.string.update)
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .input(R.string.new_comment, R.string.empty, (dialog1, input) -> {
                                        // The new text is trimmed before it is sent.
                                        updateComment(comment, input.toString().trim());
                                    }).show();
                            } else if (text.equals(getResources().getString(R.string.delete))) {
                                // Delete asks for confirmation, then calls deleteComment.
                                new MaterialDialog.Builder(activity)
                                        .title(getResources().getString(R.string.delete_my_comment))
                                        .content(getResources().getString(R.string.confirm_delete_my_comment))
                                        .positiveText(getResources().getString(R.string.delete))
                                        .onPositive((dialog1, which) -> deleteComment(comment))
                                        .negativeText(getResources().getString(R.string.cancel))
                                        .show();
                            }
                        }).negativeText(R.string.close).show();
                } else {
                    ArrayList<String> opts = new ArrayList<String>();
                    opts.add(getResources().getString(R.string.copy));
                    opts.add(getResources().getString(R.string.hide));
                    opts.add(getResources().getString(R.string.report_comment));
                    // Mostrar Opciones
                    new MaterialDialog.Builder(activity)
                            .title(getResources().getString(R.string.options))
                            .items(opts)
                            .itemsCallback((dialog, itemView, position, text) -> {
                                if (text.equals(getResources().getString(R.string.copy))) {
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("comment", comment.getText());
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(activity, getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                                } else if (text.equals(getResources().getString(R.string.hide))) {
                                    // Hide asks for confirmation, then calls hideComment.
                                    new MaterialDialog.Builder(activity)
                                            .title(getResources().getString(R.string.hide_comment))
                                            .content(getResources().getString(R.string.confirm_hide_comment))
                                            .positiveText(getResources().getString(R.string.delete))
                                            .onPositive((dialog1, which) -> hideComment(comment))
                                            .negativeText(getResources().getString(R.string.cancel))
                                            .show();
                                } else if (text.equals(getResources().getString(R.string.report_comment))) {
                                    // The report dialog is kept in a field so reportComment can
                                    // close it after a successful send.
                                    reportDialog = new MaterialDialog.Builder(activity)
                                            .title(getResources().getString(R.string.report_comment))
                                            .content(R.string.why_report_this_comment)
                                            .autoDismiss(false)
                                            .positiveText(R.string.send)
                                            .inputType(InputType.TYPE_CLASS_TEXT)
                                            .input(R.string.motivo, R.string.empty, (dialog1, input) -> {
                                                // An empty reason, or one of only spaces, is
                                                // refused with a toast. Because
                                                // autoDismiss is off, the dialog stays open until
                                                // the report succeeds.
                                                if (!input.toString().trim().isEmpty())
                                                    reportComment(comment, input.toString().trim());
                                                else
                                                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_motivo), Toast.LENGTH_SHORT).show();
                                            }).show();
                                }
                            }).negativeText(R.string.close).show();
                }
                // Returning true consumes the long press so it does not also count as a click.
                return true;
            });
            return viewLayout;
        }

        /**
         * Only nodes with replies react to a tap, passing it to the base adapter; taps on comments
         * without replies do nothing.
         */
        @Override
        public void handleItemClick(View view, Object id) {
            final Integer _id = (Integer) id;
            final TreeNodeInfo<Integer> info = getManager().getNodeInfo(_id);
            if (info.isWithChildren()) {
                super.handleItemClick(view, id);
            }
        }

        /**
         * Posts the new text for a comment; on OK it writes the text into listData and redraws. A
         * non-OK status shows the server error and network errors are ignored.
         */
        private void updateComment(final NewsfeedComment comment, final String _comment) {
            String url = host+"newsfeed/comment/update";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                // Closing the edit dialog only on OK keeps it open for another try
                                // after a failure.
                                editDialog.dismiss();
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        listData.get(i).setText(_comment);
                                        break;
                                    }
                                }
                                refresh();
                                Toast.makeText(getActivity(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    params.put("text", _comment);
                    return params;
                }
            };
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(jsonReq);
        }

        /**
         * Hides a comment behind a progress dialog; on OK the comment leaves listData and the
         * tree.
         */
        private void hideComment(NewsfeedComment comment) {
            showProgress(getResources().getString(R.string.hiding));
            // Apuntando a API
            String url = host+"newsfeed/comment/hide";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        // The hidden comment leaves listData and the tree, as a deleted one does.
                                        listData.remove(i);
                                        // Removing the node recursively also drops its replies
                                        // from the tree; their listData entries remain but have no
                                        // node, so they are not drawn.
                                        getManager().removeNodeRecursively(Integer.parseInt(comment.getId()));
                                        break;
                                    }
                                }
                                // Redraws the tree whether or not the comment was found.
                                refresh();
                            } else {
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Network errors only close the progress dialog.
                if (progressDialog != null) progressDialog.dismiss();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    return params;
                }
            };
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(jsonReq);
        }

        /**
         * Sends the reason for reporting a comment behind a progress dialog; on OK the report
         * dialog closes and a sent toast shows, while other outcomes keep the report dialog open.
         */
        private void reportComment(final NewsfeedComment comment, final String _motivo) {
            showProgress(getResources().getString(R.string.sending));
            String url = host + "newsfeed/comment/report";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        progressDialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                reportDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                if (progressDialog != null) progressDialog.dismiss();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    params.put("motivo", _motivo);
                    return params;
                }
            };
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(jsonReq);
        }

        /**
         * Deletes the user's own comment; on OK it leaves listData and the tree, and the post's
         * comment count drops by one, e.g. 5 becomes 4, rebinding that row.
         */
        private void deleteComment(NewsfeedComment comment) {
            // Apuntando a API
            String url = host+"newsfeed/comment/delete";
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<String> keys = jObject.keys();
                            Map<String, String> res = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jObject.getString(key);
                                res.put(key, value);
                            }
                            if ("OK".equals(res.get("status"))) {
                                for (int i = 0; i < listData.size(); i++) {
                                    if (listData.get(i).getId().equals(comment.getId())) {
                                        listData.remove(i);
                                        getManager().removeNodeRecursively(Integer.parseInt(comment.getId()));
                                        // Actualizar comentarios en newsfeed
                                        for (int n = 0; n < mItemList.size(); n++) {
                                            // The post is matched by id in mItemList and its count
                                            // set from the bound post's count minus one.
                                            if (mItemList.get(n).id.equals(newsfeed.id)) {
                                                mItemList.get(n).comments = newsfeed.comments-1;
                                                final int pos = n;
                                                activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(pos));
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }

                                // Redraws the tree after the removal.
                                refresh();
                            } else {
                                Toast.makeText(getActivity(), res.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", comment.getId());
                    return params;
                }
            };
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
            queue.add(jsonReq);
        }
    }

    /**
     * List of users who liked a post; each row shows avatar and full name, and a tap opens that
     * user's profile.
     */
    private class NewsfeedLikesAdapter extends BaseAdapter {
        private ArrayList<User> listData;
        private LayoutInflater layoutInflater;

        private NewsfeedLikesAdapter(Context aContext,  ArrayList<User> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused: a new row inflates list_likes and stores its holder in the tag, and
            // a reused one reads it back.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_likes, null);
                holder = new ViewHolder();
                holder.avatar = convertView.findViewById(R.id.avatar);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // An avatar file comes from the bucket when set; otherwise gender m gets the male
            // image and any other value the female one.
            if (listData.get(position).getProfile().getAvatar() != null && !listData.get(position).getProfile().getAvatar().equals(""))
                Picasso.get().load(bucketUrl+"/avatars/"+listData.get(position).getProfile().getAvatar()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.baseline_account_circle_white_48).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
            else if (listData.get(position).getProfile().getGender().equals("m"))
                Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
            else
                Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
            holder.name.setText(listData.get(position).getFullname());
            // The listener is set again on each call so a reused row opens the profile at its
            // current position.
            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("user_id", listData.get(position).getId());
                startActivity(intent);
            });

            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            TextView name;
        }
    }

    /**
     * Rows of the more-options dialog; a tap on delete or hide closes the dialog and opens the
     * matching confirmation.
     */
    private class NewsfeedOptionsAdapter extends BaseAdapter {
        private ArrayList<NewsfeedOption> listData;
        private LayoutInflater layoutInflater;

        private NewsfeedOptionsAdapter(Context aContext,  ArrayList<NewsfeedOption> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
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

        class ViewHolder {
            NewsfeedOption opt;
            ImageView icon;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_options, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The option is stored on the row's holder on every call, so a reused row acts on the
            // option now shown.
            holder.opt = listData.get(position);
            // The icon is a drawable resource id, which Picasso loads like any other image.
            Picasso.get().load(listData.get(position).getIcon()).into(holder.icon);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(v -> {
                final ViewHolder holder1 = (ViewHolder) v.getTag();
                // Codes other than delete and hide only reach the log.
                if (holder1.opt.getCode().equals("delete")) {
                    dialogPlus.dismiss();
                    showDeleteNewsfeedBox(holder1.opt.getNewsfeed());
                }
                else if (holder1.opt.getCode().equals("hide")) {
                    dialogPlus.dismiss();
                    showHideNewsfeedBox(holder1.opt.getNewsfeed());
                }
                Log.e("press", holder1.opt.getCode());
            });

            return convertView;
        }
    }

    /**
     * Makes and shows a new indeterminate progress dialog with a transparent window background
     * that back and outside taps cannot cancel. The response handlers must dismiss it; each call
     * replaces progressDialog.
     */
    public void showProgress(String _message) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(_message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Looks up a stored Newsfeed through ActiveAndroid by id and by the signed-in user's id; true
     * when such a row exists.
     */
    private boolean existe(String id) {
        Newsfeed newsfeed = new Select()
                .from(Newsfeed.class)
                .where("id = ?", id)
                .where("user_id = ?", usuario.getId())
                .executeSingle();
        return newsfeed != null;
    }

    /**
     * Same query as existe, returning the row or null.
     */
    private Newsfeed getNewsfeed(String id) {
        return new Select()
                .from(Newsfeed.class)
                .where("id = ?", id)
                .where("user_id = ?", usuario.getId())
                .executeSingle();
    }

    /**
     * Turns a JSON array of posts into Newsfeed objects. Each element is flattened to strings,
     * where JSON null reads as the text null; a stored row for the same id and user is reused,
     * else a new object is made. Fields are then overwritten from the reply and nothing is saved
     * here. A JSONException skips only that element.
     */
    private List<Newsfeed> fillList(JSONArray _newsfeeds){
        List<Newsfeed> list = new ArrayList<>();
        for (int i = 0; i < _newsfeeds.length(); i++) {
            try {
                JSONObject _newsfeed = _newsfeeds.getJSONObject(i);
                Iterator<String> keys = _newsfeed.keys();
                Map<String, String> res = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = _newsfeed.getString(key);
                    res.put(key, value);
                }
                final Newsfeed newsfeed;
                // Evaluando si el newsfeed ya existe
                if (!existe(res.get("_id"))) {
                    // A new object takes the server's _id as id plus user_id and newsfeed_id; a
                    // reused row keeps the ids it was stored with.
                    newsfeed = new Newsfeed();
                    newsfeed.id = res.get("_id");
                    newsfeed.user_id = res.get("user_id");
                    newsfeed.newsfeed_id = res.get("newsfeed_id");
                } else {
                    newsfeed = getNewsfeed(res.get("_id"));
                }

                newsfeed.posted_at = res.get("posted_at");
                // Fecha original de posteo de newsfeed compartido
                if (res.containsKey("original_id")) newsfeed.original_id = res.get("original_id");
                // Shared posts carry the original post's id and date; for others these keep
                // whatever the object already had.
                if (res.containsKey("original_posted_at")) newsfeed.original_posted_at = res.get("original_posted_at");
                // Definiendo tipo y origen
                newsfeed.tipo = res.get("tipo");
                // tipo says who posted, user or biz, and type which card block bind draws.
                newsfeed.type = res.get("type");
                // The text null becomes an empty string, so views show nothing rather than the
                // word null.
                if (res.containsKey("title")) newsfeed.title = res.get("title").equals("null") ? "" : res.get("title");
                if (res.containsKey("description")) newsfeed.description = res.get("description").equals("null") ? "" : res.get("description");
                // Without a source key the post counts as original; a shared one also reads its
                // author object, with name and avatar for a user author and name, logo and account
                // for any other.
                if (res.containsKey("source")) {
                    newsfeed.source = res.get("source").equals("null") ? "" : res.get("source");
                    if (newsfeed.source.equals("shared")) {
                        JSONObject _author = new JSONObject(res.get("author"));
                        Iterator<String> _keys = _author.keys();
                        Map<String, String> _res = new HashMap<String, String>();
                        while (_keys.hasNext()) {
                            String key = _keys.next();
                            String value = _author.getString(key);
                            _res.put(key, value);
                        }
                        newsfeed.author_tipo = _res.get("tipo");
                        newsfeed.author_id = _res.get("id");
                        if (newsfeed.author_tipo.equals("user")) {
                            newsfeed.author_first_name = _res.get("first_name");
                            newsfeed.author_last_name = _res.get("last_name");
                            newsfeed.author_avatar = _res.get("avatar");
                            newsfeed.author_gender = _res.get("gender");
                        } else {
                            newsfeed.author_name = _res.get("name");
                            newsfeed.author_logo = _res.get("logo");
                            newsfeed.author_account = _res.get("account");
                        }
                    }
                } else {
                    newsfeed.source = "original";
                }
                if (res.containsKey("post_id")) newsfeed.post_id = res.get("post_id").equals("null") ? "" : res.get("post_id");
                newsfeed.text = res.get("text");
                newsfeed.color = res.get("color");
                // Counters and followed keep their stored values when their keys are missing.
                if (res.containsKey("comments")) newsfeed.comments = Integer.parseInt(res.get("comments"));
                if (res.containsKey("shares")) newsfeed.shares = Integer.parseInt(res.get("shares"));
                if (res.containsKey("followed")) newsfeed.followed = Boolean.parseBoolean(res.get("followed"));
                // address must be present; the text null becomes empty.
                newsfeed.address = res.get("address").equals("null") ? "" : res.get("address");
                newsfeed.created_at = res.get("created_at");
                newsfeed.updated_at = res.get("updated_at");
                // Definiendo usuario
                if (!res.get("user").equals("null")) {
                    // The poster's user details, read only when user is not null.
                    JSONObject _user = new JSONObject(res.get("user"));
                    Iterator<String> _keys = _user.keys();
                    Map<String, String> _res = new HashMap<String, String>();
                    while (_keys.hasNext()) {
                        String key = _keys.next();
                        String value = _user.getString(key);
                        _res.put(key, value);
                    }
                    newsfeed.usuario_id = _res.get("id");
                    newsfeed.usuario_first_name = _res.get("first_name");
                    newsfeed.usuario_last_name = _res.get("last_name");
                    newsfeed.usuario_avatar = _res.get("avatar");
                    newsfeed.usuario_gender = _res.get("gender");
                }
                // Definiendo empresa
                if (!res.get("biz").equals("null")) {
                    // Business details, read only when biz is not null.
                    JSONObject _biz = new JSONObject(res.get("biz"));
                    Iterator<String> _keys_ = _biz.keys();
                    Map<String, String> _res_ = new HashMap<String, String>();
                    while (_keys_.hasNext()) {
                        String _key_ = _keys_.next();
                        String _value_ = _biz.getString(_key_);
                        _res_.put(_key_, _value_);
                    }
                    newsfeed.biz_id = _res_.get("id");
                    newsfeed.biz_name = _res_.get("name");
                    newsfeed.biz_logo = _res_.get("logo");
                    newsfeed.biz_account = _res_.get("account");
                }
                // Definiendo evento
                if (!res.get("event").equals("null")) {
                    // An event replaces the title with the event's title and adds its id and date.
                    JSONObject _event = new JSONObject(res.get("event"));
                    Iterator<String> _keys_ = _event.keys();
                    Map<String, String> _res_ = new HashMap<String, String>();
                    while (_keys_.hasNext()) {
                        String _key_ = _keys_.next();
                        String _value_ = _event.getString(_key_);
                        _res_.put(_key_, _value_);
                    }
                    newsfeed.event_id = _res_.get("id");
                    newsfeed.title = _res_.get("title");
                    newsfeed.event_date = _res_.get("date");
                }
                // Definiendo video
                if (!res.get("video").equals("null") && res.get("video")!= null) {
                    // Video details; a null width or height falls back to 1080 or 540, values
                    // bind's height scaling then uses.
                    JSONObject _video = new JSONObject(res.get("video"));
                    Iterator<String> _keys_ = _video.keys();
                    Map<String, String> _res_ = new HashMap<String, String>();
                    while (_keys_.hasNext()) {
                        String _key_ = _keys_.next();
                        String _value_ = _video.getString(_key_);
                        _res_.put(_key_, _value_);
                    }
                    newsfeed.video_filename = _res_.get("filename");
                    newsfeed.video_thumb = _res_.get("thumb");
                    newsfeed.video_duration = _res_.get("duration");
                    newsfeed.video_width = _res_.get("width").equals("null") ? 1080 : Integer.parseInt(_res_.get("width"));
                    newsfeed.video_height = _res_.get("height").equals("null") ? 540 : Integer.parseInt(_res_.get("height"));
                }
                // Definiendo audio
                if (!res.get("audio").equals("null")) {
                    // Audio file name and the duration label shown before playback.
                    JSONObject _audio = new JSONObject(res.get("audio"));
                    Iterator<String> _keys_ = _audio.keys();
                    Map<String, String> _res_ = new HashMap<String, String>();
                    while (_keys_.hasNext()) {
                        String _key_ = _keys_.next();
                        String _value_ = _audio.getString(_key_);
                        _res_.put(_key_, _value_);
                    }
                    newsfeed.audio_filename = _res_.get("filename");
                    newsfeed.audio_duration = _res_.get("duration");
                }
                // Guardando imagenes del newsfeed
                JSONArray newsfeed_photos = new JSONArray(res.get("photos"));
                // Photos become a comma list of full URLs: ["a.jpg","b.jpg"] gives
                // bucketUrl/photos/a.jpg,bucketUrl/photos/b.jpg, and an empty array gives an empty
                // string.
                String _photos = "";
                for (int n = 0; n < newsfeed_photos.length(); n++) {
                    _photos += bucketUrl+"/photos/"+newsfeed_photos.get(n).toString();
                    if (n != newsfeed_photos.length()-1) _photos += ",";
                }
                newsfeed.photos = _photos;
                // Guardando Likies del newsfeed
                JSONArray _likies = new JSONArray(res.get("likes"));
                // JSONArray.join quotes string values, so likes reads like "u1","u2"; the like
                // checks in bind and doLike strip these quotes.
                newsfeed.likes = _likies.join(",");
                // Guardando tags del newsfeed
                JSONArray newsfeed_tags = new JSONArray(res.get("tags"));
                // Tags are joined the same way, quotes included.
                newsfeed.tags = newsfeed_tags.join(",");
                // location is [longitude, latitude]: index 1 is read as lat and index 0 as lng.
                JSONArray coordinates = new JSONArray(res.get("location"));
                newsfeed.lat = Double.parseDouble(coordinates.get(1).toString());
                newsfeed.lng = Double.parseDouble(coordinates.get(0).toString());
                list.add(newsfeed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Error handler for hiding and deleting posts: closes a showing progress dialog and toasts
     * Volley's message; an IllegalStateException from either step is ignored.
     */
    private void onErrorResponse(VolleyError error) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException i) {
        }
    }

    /**
     * Asks before hiding a post; confirming calls hideNewsfeed.
     */
    private void showHideNewsfeedBox(Newsfeed newsfeed) {
        new MaterialDialog.Builder(activity)
            .title(getResources().getString(R.string.hide_newsfeed))
            .content(getResources().getString(R.string.confirm_hide_newsfeed))
            .positiveText(R.string.hide)
            .onPositive((dialog, which) -> {
                hideNewsfeed(newsfeed);
            })
            .negativeText(R.string.close).show();
    }

    /**
     * Hides a post behind a progress dialog, sending its id, the server _id, not newsfeed_id. On
     * OK it deletes the stored local row, removes the post from mItemList and notifies the removal
     * at its position.
     */
    private void hideNewsfeed(Newsfeed newsfeed) {
        showProgress(getResources().getString(R.string.hiding));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host+"newsfeed/hide";
        Log.e("URL", url);
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<String> keys = jObject.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jObject.getString(key);
                            res.put(key, value);
                        }
                        if ("OK".equals(res.get("status"))) {
                            // Mostrar mensaje
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.hided), Toast.LENGTH_SHORT).show();
                            // BORRAR DE BASE DE DATOS
                            new Delete().from(Newsfeed.class).where("id = ?", newsfeed.id).execute();
                            // Notificar a la lista
                            for (int i = 0; i < mItemList.size(); i++) {
                                // The item is removed before the removal is notified, with its
                                // position captured first, so the adapter's count matches the
                                // list.
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    final int pos = i;
                                    mItemList.remove(i);
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemRemoved(pos));
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // An unreadable reply shows the access denied message.
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            onErrorResponse(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("newsfeed_id", newsfeed.id);
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(jsonReq);
    }

    /**
     * Asks before deleting the user's own post; confirming calls deleteNewsfeed.
     */
    private void showDeleteNewsfeedBox(Newsfeed newsfeed) {
        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.delete_newsfeed))
                .content(getResources().getString(R.string.confirm_delete_newsfeed))
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> {
                    deleteNewsfeed(newsfeed);
                })
                .negativeText(R.string.close).show();
    }

    /**
     * Deletes a post through newsfeed/archive, with the same local row and list removal as
     * hideNewsfeed.
     */
    private void deleteNewsfeed(Newsfeed newsfeed) {
        showProgress(getResources().getString(R.string.deleting));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host+"newsfeed/archive";
        Log.e("URL", url);
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<String> keys = jObject.keys();
                        Map<String, String> res = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jObject.getString(key);
                            res.put(key, value);
                        }
                        if ("OK".equals(res.get("status"))) {
                            // Mostrar mensaje
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            // BORRAR DE BASE DE DATOS
                            new Delete().from(Newsfeed.class).where("id = ?", newsfeed.id).execute();
                            // Notificar a la lista
                            for (int i = 0; i < mItemList.size(); i++) {
                                // Same removal as in hideNewsfeed: the first match by id is
                                // removed, then notified.
                                if (mItemList.get(i).id.equals(newsfeed.id)) {
                                    final int pos = i;
                                    mItemList.remove(i);
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemRemoved(pos));
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(), res.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            onErrorResponse(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("newsfeed_id", newsfeed.id);
                return params;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(jsonReq);
    }
}

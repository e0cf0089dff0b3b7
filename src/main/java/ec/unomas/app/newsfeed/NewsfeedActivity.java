/*
 * Shows one newsfeed entry fetched by id: an author header, its text, one media block chosen by
 * type (quote card, images, post cover, audio, video, map or promo), and like, comment, share and
 * option actions. loadNewsfeed posts to the entry endpoint, merges the reply into a cached
 * ActiveAndroid Newsfeed row (plus promo and item rows) and calls bind. bind resets the media
 * views and redraws everything from the activity's newsfeed field. Each action sends a Volley POST
 * carrying the session token, and on success most actions change the cached row, save it and call
 * bind again. Comments open in a popup whose tree adapter is built from the (id, level) pairs
 * parseComments collects in secuenciador. Replies go through the shared _tipo and _reply_to fields
 * that the popup's send button reads.
 */
package ec.unomas.app.newsfeed;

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
import android.view.MenuItem;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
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
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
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
 * Holds the view references, the cached entry and the audio player state. Volley delivers
 * responses on the main thread and handler posts there too, so these fields are read and written
 * on the UI thread; the one exception is the HEAD probe thread, which only posts back through
 * handler.
 */
public class NewsfeedActivity extends AppCompatActivity {

	private TextView _name;
	private ImageView _youtube_play;
	private ImageView _vimeo_play;
	private TextView _created;
	private TextView _title;
	private TextView _description;

	private ImageView _image;
	private ImageView _location;
	private ImageView _pin;
	private RelativeLayout _imageWrapper;
	private RelativeLayout _audioWrapper;
	private RelativeLayout _quoteWrapper;
	private TextView _quote_text;
	private RelativeLayout _headerWrapper;
	private RelativeLayout _promoWrapper;
	private RelativeLayout _like_wrapper;
	private RelativeLayout _comments_wrapper;
	private RelativeLayout _share_wrapper;

	private ImageView _like;
	private TextView _like_txt;
	private ImageView _more_btn;
	private RelativeLayout _descuento_wrapper;
	private RelativeLayout _comprar_wrapper;
	private TextView _item_name;
	private TextView _descuento;
	private TextView _puntos;
	private TextView _cantidad;
	private TextView _total;
	private TextView _expire;
	private Button _comprar;

	private CardView _card_shared;
	private RelativeLayout _header2Wrapper;
	private TextView _header2_text;
	private CircularImageView _author_picture;
	private TextView _author_name;
	private TextView _original_posted;
	private TextView _original_description;
	private ImageView _follow_btn;

	private TextView _separator;
	private LinearLayout _info_wrapper;
	private TextView _comments_count;
	private TextView _shares_count;
	private TextView _likes_count;
	private ImageView _thumbup;

	private ImageView _audio_play;
	private ImageView _audio_wave;
	private TextView _audio_time;
	private SeekBar _audio_seekbar;
	private TextView _audio_until;
	/**
	 * _playing is true only between a start and the next pause or completion; updateSongTime
	 * reschedules itself only while it is set.
	 */
	private boolean _playing = false;
	/**
	 * startHTime is the uptime in ms at which playback would have begun had it never paused;
	 * updatedTime is the elapsed ms last shown. Resuming sets startHTime = now - updatedTime. For
	 * example, after 30 s played, a pause, and a resume at uptime 100000, startHTime becomes 70000
	 * and the clock continues from 00:30.
	 */
	private long startHTime = 0L;
	private long updatedTime = 0L;

	private RelativeLayout _video_wrapper;
	private Player _video_view;
	private ImageView _thumbnail;
	private ImageView _video_play;
	private ProgressBar _video_loading;
	private ImageView _video_icon;
	private TextView _video_duration;
	private ImageView _video_fullscreen;
	private ImageView _video_volume;

	private CircularImageView _picture;

	private RelativeLayout _sliderWrapper;
	private ViewPager _sliderViewPager;
	private DotsIndicator _dots_indicator;

	private String host;
	private UNOMAS unomas;
	private HelperUtil util;
	/**
	 * Created on the main thread in onCreate, so every runnable posted to it runs on the UI
	 * thread, including the ones posted from the HEAD-probe thread.
	 */
	private Handler handler;
	/**
	 * Holds the dialog from the latest showProgress call; response and error handlers dismiss
	 * whichever dialog is current, so a second showProgress before the first reply replaces the
	 * reference.
	 */
	private ProgressDialog progressDialog;
	private FragmentManager fm;
	SessionManager session;
	/**
	 * Holds (comment id, depth) pairs in the order parseComments visits them: each comment is
	 * followed by its replies, with depth 0 for top level up to 5. The TreeBuilder in doComment
	 * replays this order to build the tree.
	 */
	private ArrayList<Secuencia> secuenciador = new ArrayList<>();
	private SimpleStandardAdapter simpleAdapter;
	private String s3;

	/**
	 * Points at the tree list of the most recently opened comments popup; doComment reassigns it
	 * each time.
	 */
	private TreeViewList list_comments;
	/**
	 * Assigned in bind for audio entries; each run probes the audio URL on a worker thread and
	 * reposts itself one second later until the URL answers below 400.
	 */
	private Runnable validatingURL;
	/**
	 * Created lazily on the first play tap and released in onDestroy. Null means no player yet,
	 * which makes the play button start the URL probe instead of toggling playback.
	 */
	private MediaPlayer mPlayer;
	private TreeStateManager<Integer> manager = null;
    /**
     * Depth limit of the comment tree: parseComments reads levels 0 to 5, and the reply link is
     * hidden on level 5 so nothing deeper can be created from this screen.
     */
    private static final int LEVEL_NUMBER = 6;

	/**
	 * Composer mode shared with the comments popup. "comment" posts a top-level comment; a row's
	 * reply link sets "reply" together with _reply_to, which the send button posts as reply_to.
	 */
	String _tipo = "comment";
	String _reply_to = "";

	/**
	 * _progress is a percentage (0 to 100) used to seek when the player finishes preparing;
	 * _duration is the clip length in ms from getDuration, and stays zero until the player is
	 * prepared.
	 */
	private int _progress;
	private int _duration;

	/**
	 * The entry currently shown. loadNewsfeed replaces it and bind reads only this field, so any
	 * handler that changes the entry must call bind to refresh the screen.
	 */
	private Newsfeed newsfeed = new Newsfeed();
	User usuario = new User();
	/**
	 * Kept so the options adapter can dismiss the bottom sheet before opening a confirmation
	 * dialog.
	 */
	private DialogPlus dialogPlus;
	/**
	 * The report dialog does not dismiss itself; reportNewsfeed closes it through this field once
	 * the server answers OK.
	 */
	private MaterialDialog newsfeedReport;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsfeed);

		// The application object is cast to UNOMAS, so the manifest must declare that class as the
		// application.
		unomas = (UNOMAS) getApplication();
		fm = getSupportFragmentManager();

		session = new SessionManager(getApplicationContext());
		// Session values are copied into usuario once per screen. The id drives like highlighting
		// and ownership checks, and the auth token is sent as "token" with every request.
		HashMap<String, String> user = session.getUserDetails();

		usuario.setId(user.get("_id"));
		usuario.setFirstName(user.get("first_name"));
		usuario.setLastName(user.get("last_name"));
		usuario.getProfile().setAvatar(user.get("avatar"));
		usuario.getProfile().setGender(user.get("gender"));
		usuario.setAuthToken(user.get("auth_token"));

		// s3 is the media base with paths /photos, /avatars, /companies, /audios and /videos under
		// it. host is the API base that endpoint names are appended to, as in host +
		// "newsfeed/like".
		s3 = getString(R.string.s3);
		host = getString(R.string.api_url);

        _picture = (CircularImageView) findViewById(R.id.picture);
		_name = (TextView) findViewById(R.id.name);
		_created = (TextView) findViewById(R.id.created);
		_title = (TextView) findViewById(R.id.header_text);
		_description = (TextView) findViewById(R.id.description);
        _image = (ImageView) findViewById(R.id.image);
		_location = (ImageView) findViewById(R.id.location);
		_pin = (ImageView) findViewById(R.id.pin);
		_imageWrapper = (RelativeLayout) findViewById(R.id.imageWrapper);
		_audioWrapper = (RelativeLayout) findViewById(R.id.audioWrapper);
		_quoteWrapper = (RelativeLayout) findViewById(R.id.quoteWrapper);
		_quote_text = (TextView) findViewById(R.id.quote_text);
		_headerWrapper = (RelativeLayout) findViewById(R.id.header_wrapper);
		_sliderWrapper = (RelativeLayout) findViewById(R.id.sliderWrapper);
		_promoWrapper = (RelativeLayout) findViewById(R.id.promoWrapper);
		_like_wrapper = (RelativeLayout) findViewById(R.id.like_wrapper);
		_comments_wrapper = (RelativeLayout) findViewById(R.id.comments_wrapper);
		_share_wrapper = (RelativeLayout) findViewById(R.id.share_wrapper);
		_like = (ImageView) findViewById(R.id.like);
		_like_txt = (TextView) findViewById(R.id.like_txt);
		_sliderViewPager = (ViewPager) findViewById(R.id.sliderViewPager);
		_dots_indicator = (DotsIndicator) findViewById(R.id.dots_indicator);
		_youtube_play = (ImageView) findViewById(R.id.youtube_play);
		_vimeo_play = (ImageView) findViewById(R.id.vimeo_play);
		_more_btn = (ImageView) findViewById(R.id.more_btn);
		_descuento_wrapper = (RelativeLayout) findViewById(R.id.descuento_wrapper);
		_comprar_wrapper = (RelativeLayout) findViewById(R.id.comprar_wrapper);
		_item_name = (TextView) findViewById(R.id.item_name);
		_descuento = (TextView) findViewById(R.id.descuento);
		_puntos = (TextView) findViewById(R.id.puntos);
		_cantidad = (TextView) findViewById(R.id.cantidad);
		_total = (TextView) findViewById(R.id.total);
		_expire = (TextView) findViewById(R.id.expire);
		_comprar = (Button) findViewById(R.id.comprar_btn);

		_card_shared = (CardView) findViewById(R.id.card_shared);
		_header2Wrapper = (RelativeLayout) findViewById(R.id.header2_wrapper);
		_header2_text = (TextView) findViewById(R.id.header2_text);
		_author_picture = (CircularImageView) findViewById(R.id.author_picture);
		_author_name = (TextView) findViewById(R.id.author_name);
		_original_posted = (TextView) findViewById(R.id.original_posted);
		_original_description = (TextView) findViewById(R.id.original_description);
		_follow_btn = (ImageView) findViewById(R.id.follow_btn);
		_info_wrapper = (LinearLayout) findViewById(R.id.info_wrapper);
		_thumbup = (ImageView) findViewById(R.id.thumbup);
		_likes_count = (TextView) findViewById(R.id.likes_count);
		_comments_count = (TextView) findViewById(R.id.comments_count);
		_separator = (TextView) findViewById(R.id.separator);
		_shares_count = (TextView) findViewById(R.id.shares_count);
		_audio_play = (ImageView) findViewById(R.id.audio_play);
		_audio_wave = (ImageView) findViewById(R.id.audio_wave);
		_audio_time = (TextView) findViewById(R.id.audio_time);
		_audio_seekbar = (SeekBar) findViewById(R.id.audio_seekbar);
		_audio_until = (TextView) findViewById(R.id.audio_until);

		_video_wrapper = (RelativeLayout) findViewById(R.id.video_wrapper);
		_video_view = (Player) findViewById(R.id.video_view);
		_thumbnail = (ImageView) findViewById(R.id.thumbnail);
		_video_play = (ImageView) findViewById(R.id.video_play);
		_video_loading = (ProgressBar) findViewById(R.id.video_loading);
		_video_icon = (ImageView) findViewById(R.id.video_icon);
		_video_duration = (TextView) findViewById(R.id.video_duration);
		_video_fullscreen = (ImageView) findViewById(R.id.video_fullscreen);
		_video_volume = (ImageView) findViewById(R.id.video_volume);

		// Player state starts empty, so the first audio tap sees mPlayer null and goes through the
		// URL probe.
		handler = new Handler();
		validatingURL = null;
		mPlayer = null;
		_progress = 0;
		_duration = 0;
		util = new HelperUtil(this);
		// The id comes from the launching intent under "newsfeed_id". Nothing is drawn until the
		// request answers and bind runs.
		loadNewsfeed(getIntent().getStringExtra("newsfeed_id"));
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the player's decoder and stream. The field is nulled so updateSongTime,
		// if it fires afterwards, only zeroes the bar.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar home arrow closes this screen.
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a modal, non-cancelable spinner on a transparent window background. The caller's
	 * response and error handlers must dismiss it through progressDialog, because the user cannot
	 * close it.
	 */
	public void showProgress(String message) {
		progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Fetches one entry by id and copies it into newsfeed. The reply is flattened one level at a
	 * time into String maps with getString, so nested objects and arrays arrive as JSON text and
	 * are parsed again, and a JSON null arrives as the text "null". That is why fields are
	 * compared with "null" rather than with null. A non-OK status shows the server's error text,
	 * and a JSONException shows the connection error toast; in both cases nothing is bound.
	 */
	private void loadNewsfeed(String newsfeed_id){
	    String _url = host + "newsfeed/" + newsfeed_id;
		Log.e("URL", _url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);

		// The id travels in the path, as in host + "newsfeed/" + id; the POST body carries only
		// the token.
		StringRequest postRequest = new StringRequest(Request.Method.POST, _url,
		response -> {
			try{
				JSONObject object = new JSONObject(response);
				Iterator<?> keys = object.keys();
				Map<String, String> posts = new HashMap<>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = object.getString(key);
					posts.put(key, value);
				}

				if ("OK".equals(posts.get("status"))){
					JSONObject object2 = new JSONObject(posts.get("newsfeed"));
					Iterator<?> keys2 = object2.keys();
					Map<String, String> posts2 = new HashMap<>();
					while( keys2.hasNext() ){
						String key2 = (String)keys2.next();
						String value2 = object2.getString(key2);
						posts2.put(key2, value2);
					}

					// A row already cached under this _id is reused, so its later saves update it;
					// otherwise a fresh entry gets the three identifying fields. A cached row
					// keeps its own values for those three fields.
					newsfeed = new Newsfeed();
					if (!existe(posts2.get("_id"))){
						newsfeed.id = posts2.get("_id");
						newsfeed.user_id = posts2.get("user_id");
						newsfeed.newsfeed_id = posts2.get("newsfeed_id");
					}else{
						newsfeed = getNewsfeed(posts2.get("_id"));
					}

					// Every field from here on is overwritten on each load, so the cached row
					// reflects the latest reply for keys that are present.
					newsfeed.posted_at = posts2.get("posted_at");

					if (posts2.containsKey("original_id"))
						newsfeed.original_id = posts2.get("original_id");

					if (posts2.containsKey("original_posted_at"))
						newsfeed.original_posted_at = posts2.get("original_posted_at");

					// tipo tells who posted (user or biz), and type selects the media block that
					// bind shows.
					newsfeed.tipo = posts2.get("tipo");
					newsfeed.type = posts2.get("type");

					// A missing title or description keeps the model's previous value; a JSON null
					// becomes an empty string.
					if (posts2.containsKey("title"))
						newsfeed.title = (posts2.get("title").equals("null") ? "" : posts2.get("title"));

					if (posts2.containsKey("description"))
						newsfeed.description = (posts2.get("description").equals("null") ? "" : posts2.get("description"));

					// Shared entries carry the original author's object. author_tipo "user" fills
					// the name parts, avatar and gender, and any other value fills the business
					// name, logo and account. Without a source key the entry is treated as
					// original.
					if (posts2.containsKey("source")){
						newsfeed.source = (posts2.get("source").equals("null") ? "" : posts2.get("source"));
						if (newsfeed.source.equals("shared")){
							JSONObject author = new JSONObject(posts2.get("author"));
							Iterator<?> keys3 = author.keys();
							Map<String, String> posts3 = new HashMap<>();
							while( keys3.hasNext() ){
								String key3 = (String)keys3.next();
								String value3 = author.getString(key3);
								posts3.put(key3, value3);
							}

							newsfeed.author_tipo = posts3.get("tipo");
							newsfeed.author_id = posts3.get("id");
							if (newsfeed.author_tipo.equals("user")){
								newsfeed.author_first_name = posts3.get("first_name");
								newsfeed.author_last_name = posts3.get("last_name");
								newsfeed.author_avatar = posts3.get("avatar");
								newsfeed.author_gender = posts3.get("gender");
							}else{
								newsfeed.author_name = posts3.get("name");
								newsfeed.author_logo = posts3.get("logo");
								newsfeed.author_account = posts3.get("account");
							}
						}
					}else{
						newsfeed.source = "original";
					}

					if (posts2.containsKey("post_id"))
						newsfeed.post_id = (posts2.get("post_id").equals("null") ? "" : posts2.get("post_id"));

					newsfeed.text = posts2.get("text");
					newsfeed.color = posts2.get("color");

					// Absent counts keep the model's value. Present values must be integer text:
					// parseInt throws NumberFormatException otherwise, and only JSONException is
					// caught in this handler.
					if (posts2.containsKey("comments"))
						newsfeed.comments = Integer.parseInt(posts2.get("comments"));

					if (posts2.containsKey("shares"))
						newsfeed.shares = Integer.parseInt(posts2.get("shares"));

					if (posts2.containsKey("followed"))
						newsfeed.followed = Boolean.parseBoolean(posts2.get("followed"));

					// address, user, biz, event, video and audio are read with get(...).equals, so
					// the reply must contain each key; the value "null" skips that block.
					newsfeed.address = (posts2.get("address").equals("null") ? "" : posts2.get("address"));
					newsfeed.created_at = posts2.get("created_at");
					newsfeed.updated_at = posts2.get("updated_at");

					// Fills the poster details used by user entries. Business entries fill the biz
					// block below instead, and bind chooses between the two by tipo.
					if (!posts2.get("user").equals("null")){
						JSONObject user = new JSONObject(posts2.get("user"));
						Iterator<?> keys3 = user.keys();
						Map<String, String> posts3 = new HashMap<>();
						while( keys3.hasNext() ){
							String key3 = (String)keys3.next();
							String value3 = user.getString(key3);
							posts3.put(key3, value3);
						}

						newsfeed.usuario_id = posts3.get("id");
						newsfeed.usuario_first_name = posts3.get("first_name");
						newsfeed.usuario_last_name = posts3.get("last_name");
						newsfeed.usuario_avatar = posts3.get("avatar");
						newsfeed.usuario_gender = posts3.get("gender");
					}

					// Fills the business id, name, logo and account; showMoreMenu and the
					// buy-button check compare biz_id with the session business.
					if (!posts2.get("biz").equals("null")){
						JSONObject biz = new JSONObject(posts2.get("biz"));
						Iterator<?> keys3 = biz.keys();
						Map<String, String> posts3 = new HashMap<>();
						while( keys3.hasNext() ){
							String key3 = (String)keys3.next();
							String value3 = biz.getString(key3);
							posts3.put(key3, value3);
						}

						newsfeed.biz_id = posts3.get("id");
						newsfeed.biz_name = posts3.get("name");
						newsfeed.biz_logo = posts3.get("logo");
						newsfeed.biz_account = posts3.get("account");
					}

					// An attached event replaces the title with the event's own title and records
					// its date.
					if (!posts2.get("event").equals("null")){
						JSONObject event = new JSONObject(posts2.get("event"));
						Iterator<?> keys3 = event.keys();
						Map<String, String> posts3 = new HashMap<>();
						while( keys3.hasNext() ){
							String key3 = (String)keys3.next();
							String value3 = event.getString(key3);
							posts3.put(key3, value3);
						}

						newsfeed.event_id = posts3.get("id");
						newsfeed.title = posts3.get("title");
						newsfeed.event_date = posts3.get("date");
					}

					// A missing width or height falls back to 1080 by 540; bind uses these two
					// numbers to size the player.
					if (!posts2.get("video").equals("null") && posts2.get("video") != null){
						JSONObject video = new JSONObject(posts2.get("video"));
						Iterator<?> keys3 = video.keys();
						Map<String, String> posts3 = new HashMap<>();
						while( keys3.hasNext() ){
							String key3 = (String)keys3.next();
							String value3 = video.getString(key3);
							posts3.put(key3, value3);
						}

						newsfeed.video_filename = posts3.get("filename");
						newsfeed.video_thumb = posts3.get("thumb");
						newsfeed.video_duration = posts3.get("duration");
						newsfeed.video_width = (posts3.get("width").equals("null") ? 1080 : Integer.parseInt(posts3.get("width")));
						newsfeed.video_height = (posts3.get("height").equals("null") ? 540 : Integer.parseInt(posts3.get("height")));
					}

					// Stores the audio file name and a preformatted duration label, which bind
					// shows as-is before playback.
					if (!posts2.get("audio").equals("null")){
						JSONObject audio = new JSONObject(posts2.get("audio"));
						Iterator<?> keys3 = audio.keys();
						Map<String, String> posts3 = new HashMap<>();
						while( keys3.hasNext() ){
							String key3 = (String)keys3.next();
							String value3 = audio.getString(key3);
							posts3.put(key3, value3);
						}

						newsfeed.audio_filename = posts3.get("filename");
						newsfeed.audio_duration = posts3.get("duration");
					}

					// Promo rows are written only once. If a NewsfeedPromo for this entry exists
					// it is left unchanged, and an item is saved only when no row with this entry
					// and item id exists, so later changes in the reply do not reach the cache.
					if (newsfeed.type.equals("promo")){
						if (!posts2.get("promo").equals("null")){
							JSONObject promo = new JSONObject(posts2.get("promo"));
							Iterator<?> keys3 = promo.keys();
							Map<String, String> posts3 = new HashMap<>();
							while( keys3.hasNext() ){
								String key3 = (String)keys3.next();
								String value3 = promo.getString(key3);
								posts3.put(key3, value3);
							}

							NewsfeedPromo np = getNewsfeedPromo(newsfeed.id);
							if (np == null){
								np = new NewsfeedPromo();
								np.id = posts3.get("id");
								np.newsfeed_id = newsfeed.id;
								np.title = posts2.get("title");
								np.description = posts2.get("description");
								np.expire_at = posts3.get("expire_at");
								// descuento, puntos and importe_total must be numeric text;
								// parseDouble throws on anything else, including "null".
								np.descuento = Double.parseDouble(posts3.get("descuento"));
								np.puntos = Double.parseDouble(posts3.get("puntos"));
								np.total = Double.parseDouble(posts3.get("importe_total"));
								np.moneda = posts3.get("moneda");
								np.save();
							}

							// Items are read only inside the promo branch; bind later loads them
							// back with getNewsfeedItems.
							JSONArray items = new JSONArray(posts2.get("items"));
							for(int i = 0; i < items.length(); i++){
								JSONObject item = items.getJSONObject(i);
								Iterator<?> keys4 = item.keys();
								Map<String, String> posts4 = new HashMap<>();
								while( keys4.hasNext() ){
									String key4 = (String)keys4.next();
									String value4 = item.getString(key4);
									posts4.put(key4, value4);
								}

								// The lookup by entry and item id keeps a reload from inserting
								// the same item twice.
								NewsfeedItem ni = getNewsfeedItem(newsfeed.id, posts4.get("id"));
								if (ni == null){
									ni = new NewsfeedItem();
									ni.id = posts4.get("id");
									ni.newsfeed_id = newsfeed.id;
									ni.item_id = posts4.get("item_id");
									ni.image = posts4.get("image");
									ni.name = posts4.get("name");
									ni.cantidad = Double.parseDouble(posts4.get("cantidad"));
									ni.precio = Double.parseDouble(posts4.get("precio"));
									ni.save();
								}
							}
						}
					}

					// Photos become one comma-joined string of full URLs. ["a.jpg","b.jpg"] gives
					// s3/photos/a.jpg,s3/photos/b.jpg with no trailing comma, because the
					// separator is skipped after the last index. An empty array gives an empty
					// string.
					JSONArray photos = new JSONArray(posts2.get("photos"));
					String imgs = "";
					for(int i = 0; i < photos.length(); i++){
						imgs = imgs.concat(s3 + "/photos/" + photos.get(i).toString());
						if (i != photos.length() - 1)
							imgs = imgs.concat(",");
					}
					newsfeed.photos = imgs;

					// JSONArray.join writes string elements with their quotes, so likes reads like
					// "u1","u2". Every reader strips the quotes before comparing ids.
					JSONArray likes = new JSONArray(posts2.get("likes"));
					newsfeed.likes = likes.join(",");

					JSONArray tags = new JSONArray(posts2.get("tags"));
					newsfeed.tags = tags.join(",");

					// location is [longitude, latitude], so index 1 is stored as lat and index 0
					// as lng; both must be numeric.
					JSONArray location = new JSONArray(posts2.get("location"));
					newsfeed.lat = Double.parseDouble(location.get(1).toString());
					newsfeed.lng = Double.parseDouble(location.get(0).toString());

					// bind runs only after the whole reply has parsed, so a JSONException part-way
					// leaves the screen as it was.
					bind();
				}else{
					// A non-OK reply shows the server's error field as the toast text.
					Toast.makeText(getApplicationContext(),posts.get("error"), Toast.LENGTH_SHORT).show();
				}
			}catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		},
		error -> onErrorResponse(error)
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};

		// Zero retries and zero backoff, so a failed request goes straight to the error listener
		// without being resent. Every request in this class uses the same policy.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(postRequest);
	}

	/**
	 * Draws the screen from the newsfeed field. It sets the header, text and counters, hides the
	 * media wrappers and resets the like colours, then shows at most one media block chosen by
	 * type, and finally reattaches the click listeners. Because it starts from this reset state,
	 * it can run again after any action changes the entry.
	 */
	private void bind(){

		//HEADER
		if (newsfeed.tipo.equals("biz")){
			// Business entries show the business name and its logo from s3/companies; an empty
			// logo name loads the local placeholder instead of a URL.
			_name.setText(newsfeed.biz_name);
			if (newsfeed.biz_logo.isEmpty())
				Picasso.get().load(R.drawable.placeholder).into(_picture);
			else
				Picasso.get().load(s3 + "/companies/" + newsfeed.biz_logo)
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.baseline_account_circle_white_36)
						.into(_picture);
		}else{
			// User entries show first and last name and the avatar from s3/avatars, falling back
			// to the placeholder when the avatar is null or empty.
			_name.setText(newsfeed.usuario_first_name + " " + newsfeed.usuario_last_name);
			if (newsfeed.usuario_avatar == null || newsfeed.usuario_avatar.isEmpty())
				Picasso.get().load(R.drawable.placeholder).into(_picture);
			else
				Picasso.get().load(s3 + "/avatars/" + newsfeed.usuario_avatar)
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.baseline_account_circle_white_36)
						.into(_picture);
		}

        // Tapping the picture opens the poster's profile through HelperUtil, by business id or by
        // user id according to tipo.
        _picture.setOnClickListener(view -> {
            if (newsfeed.tipo.equals("biz"))
                util.loadBusiness(newsfeed.biz_id);
            else
                util.loadUser(newsfeed.usuario_id);
        });

		// Relative time from posted_at. The title row starts hidden, and only original post, promo
		// and event entries show it.
		String dato = Utils.timeAgo(newsfeed.posted_at);
		_created.setText(dato);
		_headerWrapper.setVisibility(View.GONE);

		// txt_1 is what gets displayed, possibly shortened, and txt_2 keeps the full text; promos
		// use the description in place of text.
		String txt_1 = newsfeed.text.toString();
		String txt_2 = newsfeed.text.toString();

		if (newsfeed.source.equals("original")){
			if (newsfeed.type.equals("post")){
				_title.setText(newsfeed.title);
				_headerWrapper.setVisibility(View.VISIBLE);
			}else if (newsfeed.type.equals("promo")){
				_title.setText(newsfeed.title);
				_headerWrapper.setVisibility(View.VISIBLE);
				txt_1 = newsfeed.description.toString();
				txt_2 = newsfeed.description.toString();
			}else if (newsfeed.type.equals("event")){
				_title.setText(newsfeed.title);
				_headerWrapper.setVisibility(View.VISIBLE);
			}
		}

		if (txt_1.length() > 345){// long text: truncate and toggle with "Ver más"
			// For a 400-character text the view shows characters 0 to 344 followed by a grey "Ver
			// más" marker. The tap handler below uses the presence of that marker as its only
			// state.
			String smallText = txt_1.substring(0,345) + "... <span style=\"color:#999999\">Ver más</span>";
			txt_1 = smallText;

			final String finalTxt3 = txt_2;
			// Tapping toggles between the two forms: while the marker is shown, the full text
			// replaces it as plain text; otherwise the shortened HTML form comes back. Long
			// descriptions get no link detection and no comments shortcut.
			_description.setOnClickListener(view -> {
				if (_description.getText().toString().contains("Ver más"))
					_description.setText(finalTxt3);
				else
					_description.setText(Html.fromHtml(finalTxt3.substring(0,345) + "... <span style=\"color:#999999\">Ver más</span>"));
			});
		}else{
			// Short text: a tap opens the first web link found in the text in a Custom Tab, or
			// opens the comments popup when there is no link.
			_description.setOnClickListener(view -> {
				String message = _description.getText().toString();

				Pattern ptnLink = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
				"(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
				"[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

				Matcher matcherLink = ptnLink.matcher(message);
				String link="";
				// The loop runs over all matches but keeps only the first.
				while(matcherLink.find()){
					if (link.equals(""))
						link = message.substring(matcherLink.start(0), matcherLink.end(0));
				}

				if (!link.isEmpty()) {
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(this, Uri.parse(link.trim()));
				} else {
					doComment(view, newsfeed);
				}
			});
		}
		// The text is rendered as HTML, so tags in the entry text are interpreted and the "Ver
		// más" span shows in grey.
		_description.setText(Html.fromHtml(txt_1));

		// Every media wrapper and counter is reset here so that a repeated bind never leaves the
		// previous block visible.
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
		_comments_count.setText("");
		_separator.setText("");
		_shares_count.setText("");
		_like.setColorFilter(getResources().getColor(R.color.white));
		_like_txt.setTextColor(getResources().getColor(R.color.white));

		// likes holds quoted ids from JSONArray.join or plain ids appended by doLike. Quotes are
		// removed before comparing with the session user's id, and a match turns the like button
		// yellow.
		String[] likes = newsfeed.likes.split(",");
		for (int i = 0; i < likes.length; i++) {
			if (likes[i].replace("\"", "").equals(usuario.getId())){
				_like.setColorFilter(getResources().getColor(R.color.yellow));
				_like_txt.setTextColor(getResources().getColor(R.color.yellow));
				break;
			}
		}

		// An empty likes string still splits into one empty element, so the count is shown only
		// when the string is non-empty; "a","b" shows 2.
		if (!newsfeed.likes.isEmpty()){
			_info_wrapper.setVisibility(View.VISIBLE);
			_thumbup.setVisibility(View.VISIBLE);
			_likes_count.setVisibility(View.VISIBLE);
			_likes_count.setText(String.valueOf(likes.length));
		}

		// One comment uses its own singular string, while 3 comments show "3 " followed by the
		// plural string. Shares below follow the same rule.
		if (newsfeed.comments > 0){
			String comments = (newsfeed.comments > 1 ? newsfeed.comments + " " + getResources().getString(R.string.comments) : getResources().getString(R.string.one_comment));
			_comments_count.setText(comments);
			_info_wrapper.setVisibility(View.VISIBLE);
		}

		if (newsfeed.shares > 0){
			String shares = (newsfeed.shares > 1 ? newsfeed.shares + " " + getResources().getString(R.string.shares) : getResources().getString(R.string.one_time_shared));
			_shares_count.setText(shares);
			_info_wrapper.setVisibility(View.VISIBLE);
		}

		// The dot separator appears only when both a comment count and a share count are shown.
		if (newsfeed.comments > 0 && newsfeed.shares > 0)
			_separator.setText(" • ");

		// The text area is hidden only when both text and description are blank; showText may
		// still hide it for short text entries.
		if (newsfeed.text.trim().isEmpty() && newsfeed.description.trim().isEmpty()) {
            _description.setVisibility(View.GONE);
        }else{
        	_description.setVisibility(View.VISIBLE);
		}

		_card_shared.setVisibility(View.GONE);
		// Shared entries show a nested card with the original author, the original post time, a
		// follow button and the original description.
		if (newsfeed.source.equals("shared")){
			_card_shared.setVisibility(View.VISIBLE);
			_header2Wrapper.setVisibility(View.GONE);
			if (newsfeed.type.equals("post")){
				_header2_text.setText(newsfeed.title);
				_header2Wrapper.setVisibility(View.VISIBLE);
			}else if (newsfeed.type.equals("event")){
				_header2_text.setText(newsfeed.title);
				_header2Wrapper.setVisibility(View.VISIBLE);
			}

			String dat = Utils.timeAgo(newsfeed.original_posted_at);
			_original_posted.setText(dat);

			// Original author picture: users load from s3/avatars after a null-or-empty check,
			// businesses from s3/companies after an empty check.
			if (newsfeed.author_tipo.equals("user")){
				_author_name.setText(newsfeed.author_first_name + " " + newsfeed.author_last_name);
				if (newsfeed.author_avatar == null || newsfeed.author_avatar.isEmpty())
					Picasso.get().load(R.drawable.placeholder).into(_author_picture);
				else
					Picasso.get().load(s3 + "/avatars/" + newsfeed.author_avatar)
							.placeholder(R.drawable.ic_timelapse_white_48dp)
							.error(R.drawable.baseline_account_circle_white_36)
							.into(_author_picture);
			}else{
				_author_name.setText(newsfeed.author_name);
				if (newsfeed.author_logo.isEmpty())
					Picasso.get().load(R.drawable.placeholder).into(_author_picture);
				else
					Picasso.get().load(s3 + "/companies/" + newsfeed.author_logo)
							.placeholder(R.drawable.ic_timelapse_white_48dp)
							.error(R.drawable.baseline_account_circle_white_36)
							.into(_author_picture);
			}
			// Tapping the picture routes through HelperUtil by author_tipo; tapping the name below
			// starts the profile activities directly.
			_author_picture.setOnClickListener(view -> {
				if (newsfeed.author_tipo.equals("biz"))
					util.loadBusiness(newsfeed.author_id);
				else
					util.loadUser(newsfeed.author_id);
			});

			// The follow button is hidden once followed is true; follow sets the flag, saves and
			// rebinds.
			if (newsfeed.followed)
				_follow_btn.setVisibility(View.GONE);
			else
				_follow_btn.setVisibility(View.VISIBLE);

			_follow_btn.setOnClickListener(view -> follow(newsfeed));

			_original_description.setText(newsfeed.description);
			if (newsfeed.description.trim().isEmpty()) {
				_original_description.setVisibility(View.GONE);
			}else{
				_original_description.setVisibility(View.VISIBLE);
			}
			_author_name.setOnClickListener(view -> {
				if (newsfeed.author_tipo.equals("user")){
					Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
					intent.putExtra("user_id", newsfeed.author_id);
					startActivity(intent);
				}else{
					Intent intent = new Intent(getApplicationContext(), BusinessProfileActivity.class);
					intent.putExtra("biz_id", newsfeed.author_id);
					startActivity(intent);
				}
			});
		}

		// loadNewsfeed stored the promo row and its items; an entry without its promo row
		// shows no promo block.
		NewsfeedPromo np = newsfeed.type.equals("promo") ? getNewsfeedPromo(newsfeed.id) : null;
		// Only one branch runs, keyed by type. The promo branch is last and needs np, so a promo
		// without its cached row shows no block.
		if (newsfeed.type.equals("text")){
			showText(newsfeed);
		}else if (newsfeed.type.equals("images")){
			// Photo URLs come from the comma-joined string built in loadNewsfeed. A single URL
			// goes into the plain image view through Glide; two or more go into the pager with its
			// dot indicator.
			ArrayList<Photo> _photos = new ArrayList<Photo>();
			String[] photos = newsfeed.photos.split(",");
			for (int i = 0; i < photos.length; i++) {
				Photo ph = new Photo();
				ph.setFilename(photos[i]);
				_photos.add(ph);
			}

			if (_photos.size() == 1){
				_imageWrapper.setVisibility(View.VISIBLE);
				_image.setVisibility(View.VISIBLE);
				Glide.with(this)
				.load(_photos.get(0).getFilename())
				.placeholder(R.drawable.placeholder)
				.error(R.drawable.placeholder)
				.centerCrop()
				.into(_image);
			}else{
				_sliderWrapper.setVisibility(View.VISIBLE);
				CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(this, _photos);
				_sliderViewPager.setAdapter(mCustomPagerAdapter);
				_dots_indicator.setViewPager(_sliderViewPager);
			}
		}else if (newsfeed.type.equals("post")){
			// Post entries show a cover image: the first photo when there is one, otherwise the
			// bundled default image. The length check keeps an empty string from becoming one
			// empty file name.
			ArrayList<Photo> _photos = new ArrayList<Photo>();

			if (newsfeed.photos.length() > 0) {
				String[] photos = newsfeed.photos.split(",");
				for (int i = 0; i < photos.length; i++) {
					Photo ph = new Photo();
					ph.setFilename(photos[i]);
					_photos.add(ph);
				}
			}

			_imageWrapper.setVisibility(View.VISIBLE);
			_image.setVisibility(View.VISIBLE);
			if (_photos.size() > 0) {
				Picasso.get().load(_photos.get(0).getFilename())
						.placeholder(R.mipmap.default_image)
						.error(R.mipmap.default_image)
						.fit()
						.centerCrop()
						.into(_image);
			}else{
				Picasso.get().load(R.mipmap.default_image)
						.fit()
						.centerCrop()
						.into(_image);
			}
		}else if (newsfeed.type.equals("audio")){
			// Audio playback has three pieces: updateSongTime redraws the clock and the bar, play
			// toggles or creates the MediaPlayer, and validatingURL probes the file before the
			// first play.
			_audioWrapper.setVisibility(View.VISIBLE);

			final String sound_url = s3 + "/audios/" + newsfeed.audio_filename;
			// Ticks every 50 ms while playing. Elapsed ms is uptime minus startHTime, shown as
			// mm:ss from the whole seconds; for example, 75300 ms gives 75 s, shown as 01:15. With
			// no player it only zeroes the bar.
			final Runnable updateSongTime = new Runnable() {
				public void run() {
					if (mPlayer != null){
						updatedTime = SystemClock.uptimeMillis() - startHTime;
						int secs = (int) (updatedTime / 1000);
						int mins = secs / 60;
						secs = secs % 60;
						_audio_time.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
						int secs2 = _duration / 1000;
						int pd = 0;
						// Progress uses the whole elapsed seconds, not the mm:ss remainder. For
						// example, at 90 s of a 120 s clip pd = 90*100/120 = 75. Guards against a
						// zero duration before prepare.
						if (secs2 > 0)
							pd = (int) (updatedTime / 1000) * 100 / secs2;
						_audio_seekbar.setProgress(pd);
						if (_playing)
							handler.postDelayed(this, 50);
					}else{
						_audio_seekbar.setProgress(0);
					}
				}
			};

			// With a player, this toggles. Pausing removes the ticker and keeps updatedTime so the
			// clock can resume; starting rebases startHTime on updatedTime and restarts the ticker
			// and the wave animation. Without a player, it builds one for sound_url and wires its
			// listeners.
			final Runnable play = () -> {
				if (mPlayer != null){
					if (mPlayer.isPlaying()) {
						handler.removeCallbacks(updateSongTime);
						mPlayer.pause();
						_playing = false;
						_audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
						_audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
						_audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
					}else{
						mPlayer.start();
						_playing = true;
						startHTime = SystemClock.uptimeMillis() - updatedTime;
						handler.postDelayed(updateSongTime,0);
						_audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
						_audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
						_audio_wave.setBackgroundResource(R.drawable.sound_wave);
						AnimationDrawable wave_animation = (AnimationDrawable) _audio_wave.getBackground();
						wave_animation.start();
					}
				}else{
					try {
						mPlayer = new MediaPlayer();
						mPlayer.setDataSource(sound_url);
						mPlayer.prepareAsync();
						mPlayer.setOnPreparedListener(mediaplayer -> {
							// Once prepared, a positive _progress percentage seeks there: a 120000
							// ms clip at 50 gives d = 1200 and a seek to 60000 ms. Otherwise
							// playback starts from zero and startHTime is set to now.
							_duration = mPlayer.getDuration();
							if (_progress > 0){
								int d = _duration/100;
								int pd = d * _progress;
								mPlayer.seekTo(pd);
								startHTime = SystemClock.uptimeMillis() - pd;
							}else{
								mPlayer.start();
								_playing = true;
								startHTime = SystemClock.uptimeMillis();
								_audio_play.setBackgroundResource(R.drawable.ic_loading0_36dp);
							}

							// Icons and the wave animation are switched in a block whose
							// exceptions are ignored, so a drawable problem does not stop
							// playback.
							try{
								_audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
								_audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
								_audio_wave.setBackgroundResource(R.drawable.sound_wave);
								AnimationDrawable wave_animation = (AnimationDrawable) _audio_wave.getBackground();
								wave_animation.start();

								handler.postDelayed(updateSongTime,0);
							}catch (Exception e){

							}
						});
						// The buffering percentage goes to the secondary progress, so the buffered
						// range shows behind the played range.
						mPlayer.setOnBufferingUpdateListener((mp, percent) -> _audio_seekbar.setSecondaryProgress(percent));
						// On completion the bar is filled and the clock shows the full duration
						// (125000 ms gives 02:05), then _progress, _playing and updatedTime are
						// reset. mPlayer is kept, so the next tap goes straight to play.
						mPlayer.setOnCompletionListener(mp -> {
							_audio_seekbar.setProgress(100);
							int dur = _duration/1000;
							int mins = (dur / 60);
							int secs = (dur % 60);
							String time = String.format(Locale.getDefault(), "%02d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
							_audio_time.setText(time);
							_audio_play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
							_audio_wave.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
							_audio_wave.setBackgroundResource(R.drawable.ic_empty_24dp);
							_progress = 0;
							_playing = false;
							updatedTime = 0;
							handler.removeCallbacks(updateSongTime);
						});
					} catch (Exception e) {
						e.printStackTrace();
						handler.removeCallbacks(updateSongTime);
						mPlayer = null;
					}

					// Drags map to ms as _duration / 100 * progress: a 120000 ms clip with the
					// thumb at 25 gives 30000 ms. Moving pauses playback and the ticker and
					// previews the time. Lifting seeks, rebases the clock, and resumes only if
					// _playing was set. Returning false lets the SeekBar move its own thumb.
					_audio_seekbar.setOnTouchListener((v, event) -> {
						SeekBar sb = (SeekBar) v;
						if (mPlayer == null) {
							return false;
						}
						int pp = _duration/100 * sb.getProgress();
						if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if (mPlayer.isPlaying()){
								mPlayer.pause();
								handler.removeCallbacks(updateSongTime);
							}
							int dur = pp / 1000;
							int mins = (dur / 60);
							int secs = (dur % 60);
							_audio_time.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// Lift the finger
							mPlayer.seekTo(pp);
							startHTime = SystemClock.uptimeMillis() - pp;
							updatedTime = pp;
							if (_playing){
								mPlayer.start();
								handler.postDelayed(updateSongTime,0);
							}
						}
						return false;
					});
				}
			};

			// retries every second until the audio file answers a HEAD request
			validatingURL = () -> {
				// Ends the retry loop once the activity is finishing or destroyed.
				if (isFinishing() || isDestroyed()) return;
				// The HEAD request runs on a new thread because Android does not allow network
				// calls on the main thread, and results come back through handler. A status of 400
				// or more, or any exception, schedules another probe one second later, with no
				// limit on the number of tries.
				new Thread(() -> {
					try {
						URL u = new URL(sound_url);
						HttpURLConnection huc = (HttpURLConnection) u.openConnection();
						huc.setRequestMethod("HEAD");
						int responseCode = huc.getResponseCode();
						if (responseCode >= 400) {
							handler.postDelayed(validatingURL, 1000);
						} else {
							handler.post(play);
						}
					} catch (Exception e) {
						handler.postDelayed(validatingURL, 1000);
					}
				}).start();
			};

			// The first tap shows the loading animation and starts the probe; later taps go
			// straight to play.
			_audio_play.setOnClickListener(view -> {
				if (mPlayer == null) {
					_audio_play.setBackgroundResource(R.drawable.icon36_loading);
					AnimationDrawable rocketAnimation = (AnimationDrawable) _audio_play.getBackground();
					rocketAnimation.start();
					handler.post(validatingURL);
				} else {
					handler.post(play);
				}
			});
			// Before playback the clock shows the stored duration label, and the right-hand label
			// shows the post time.
			_audio_time.setText(newsfeed.audio_duration);
			String dat = Utils.getTime(newsfeed.posted_at);
			_audio_until.setText(dat);
		}else if (newsfeed.type.equals("video")){
			// The thumbnail covers the player until it is prepared; then the player is muted and
			// the thumbnail, spinner and overlay controls are hidden.
			_video_wrapper.setVisibility(View.VISIBLE);
			_video_duration.setText(newsfeed.video_duration);
			Picasso.get().load(s3 + "/videos/" + newsfeed.video_thumb)
					.placeholder(R.drawable.video_placeholder)
					.error(R.drawable.video_placeholder)
					.config(Bitmap.Config.RGB_565)
					.fit()
					.centerCrop()
					.into(_thumbnail);
			// The player streams the same s3/videos URL that fullscreen hands to VideoActivity.
			_video_view.setVideoPath(s3 + "/videos/" + newsfeed.video_filename);

			// Sizes the player height to keep the video's aspect ratio at screen width. conv1 is
			// the video width as a whole percentage of the screen width (integer division), and
			// the height is video_height * 100 / conv1. A 1080 by 540 video on a 720 px screen
			// gives conv1 = 150 and a height of 54000 / 150 = 360 px.
			Display display = getWindowManager().getDefaultDisplay();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _video_view.getLayoutParams();
			double conv1 = newsfeed.video_width * 100 / display.getWidth();
			double conv2 = newsfeed.video_height * 100;
			double res = conv2 / conv1;
			params.height = (int) Math.round(res);
			// Passing 0 as the anchor removes these two rules from the layout params.
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			_video_view.setLayoutParams(params);
			// The Player receives the MediaPlayer here, which is what mute, unmute and isVolumeUp
			// act on afterwards.
			_video_view.setOnPreparedListener(player -> {
				_video_play.setImageResource(R.drawable.baseline_pause_white_36);
				_video_view.setMediaPlayer(player);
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
			// At the end, the play button comes back with the refresh icon; tapping it calls start
			// again.
			_video_view.setOnCompletionListener(player -> {
				_video_play.setImageResource(R.drawable.baseline_refresh_white_36);
				_video_play.setVisibility(View.VISIBLE);
			});
			// The fullscreen button's visibility is the only record of overlay state: if it is
			// visible, a tap hides all overlay controls, otherwise it shows them.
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
			// Toggles pause and resume, updates the icon, then hides the overlay again.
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
			// Fullscreen hands VideoActivity the video URL, the poster's name and the relative
			// post time.
			_video_fullscreen.setOnClickListener(view -> {
				Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
				intent.putExtra("url", s3 + "/videos/" + newsfeed.video_filename);
				if (newsfeed.tipo.equals("biz"))
					intent.putExtra("title", newsfeed.biz_name);
				else
					intent.putExtra("title", newsfeed.usuario_first_name + " " + newsfeed.usuario_last_name);
				intent.putExtra("subtitle", Utils.timeAgo(newsfeed.posted_at));
				startActivity(intent);
			});
			// Volume toggles between muted and unmuted according to the state the player reports,
			// and swaps the icon to match.
			_video_volume.setOnClickListener(view -> {
				if (_video_view.isVolumeUp()) {
					_video_volume.setImageResource(R.drawable.baseline_volume_off_white_18);
					_video_view.mute();
				} else {
					_video_volume.setImageResource(R.drawable.baseline_volume_up_white_18);
					_video_view.unmute();
				}
			});
			// Playback starts as soon as the entry is bound; the prepared listener then mutes it.
			_video_view.start();
		}else if (newsfeed.type.equals("location")){
			_imageWrapper.setVisibility(View.VISIBLE);
			_location.setVisibility(View.VISIBLE);
			_pin.setVisibility(View.VISIBLE);

			// Builds a static map image: a 500 by 500 retina tile at zoom 16, centred on lng, lat,
			// with the pin view drawn over it.
			MapboxStaticMap staticImage = MapboxStaticMap.builder()
					.accessToken(getResources().getString(R.string.mapbox_accessToken))
					.styleId("light-v9")
					.cameraPoint(Point.fromLngLat(newsfeed.lng, newsfeed.lat))
					.cameraZoom(16)
					.width(500)
					.height(500)
					.retina(true)
					.build();

			String url = staticImage.url().toString();
			Picasso.get().load(url)
					.placeholder(R.drawable.placeholder)
					.error(R.drawable.placeholder)
					.into(_location);

			// Tapping the map opens directions with a pin at the entry's point, titled with the
			// poster's name and the entry text.
			_location.setOnClickListener(view -> {
				Intent intent = new Intent(getApplicationContext(), DirectionsActivity.class);
				if (newsfeed.tipo.equals("user"))
					intent.putExtra("_title", newsfeed.usuario_first_name + " " + newsfeed.usuario_last_name);
				else
					intent.putExtra("_title", newsfeed.biz_name);

				intent.putExtra("title", newsfeed.text);
				intent.putExtra("description", Utils.timeAgo(newsfeed.created_at));
				intent.putExtra("type", "pin");
				intent.putExtra("lat", newsfeed.lat);
				intent.putExtra("lng", newsfeed.lng);
				startActivity(intent);
			});
		}else if (np != null){
			// Promo block: one item goes into the plain image view with its name and quantity, and
			// several go into ItemsPagerAdapter.
			_promoWrapper.setVisibility(View.VISIBLE);

			List<NewsfeedItem> items = getNewsfeedItems(newsfeed.id);

			if (items.size() == 1){
				_imageWrapper.setVisibility(View.VISIBLE);
				_image.setVisibility(View.VISIBLE);
				_item_name.setVisibility(View.VISIBLE);
				_cantidad.setVisibility(View.VISIBLE);

				_item_name.setText(items.get(0).name);

				// Quantities print without decimals when whole: 3.0 shows 3 and 2.5 shows 2.5.
				int lng = (int)items.get(0).cantidad;
				if((items.get(0).cantidad-lng) > 0)
					_cantidad.setText(String.valueOf(items.get(0).cantidad));
				else
					_cantidad.setText(String.valueOf(lng));

				Picasso.get().load(s3 + "/photos/" + items.get(0).image)
						.placeholder(R.drawable.placeholder)
						.error(R.drawable.placeholder)
						.fit()
						.centerCrop()
						.into(_image);
			}else{
				// Several items share the slider pager and dots used by multi-photo entries.
				_sliderWrapper.setVisibility(View.VISIBLE);
				ItemsPagerAdapter pagerAdapter = new ItemsPagerAdapter(this, items);
				_sliderViewPager.setAdapter(pagerAdapter);
				_dots_indicator.setViewPager(_sliderViewPager);
			}

			// The discount row is hidden when neither the discount nor the points are positive.
			// Otherwise each positive value is shown, whole numbers without decimals (15.0 shows
			// 15%, 12.5 shows 12.5%), and points with a PTS suffix.
			if (!(np.descuento > 0) && !(np.puntos > 0)){
				_descuento_wrapper.setVisibility(View.GONE);
			}else{
				_descuento_wrapper.setVisibility(View.VISIBLE);

				if (np.descuento > 0){
					int des = (int)np.descuento;
					if ((np.descuento-des) > 0)//no entero
						_descuento.setText(getResources().getString(R.string.descuento).toUpperCase() + ": " + np.descuento + "%");
					else
						_descuento.setText(getResources().getString(R.string.descuento).toUpperCase() + ": " + des + "%");
				}else{
					_descuento.setVisibility(View.GONE);
				}

				if (np.puntos > 0){
					int pts = (int)np.puntos;
					if ((np.puntos-pts) > 0)//no entero
						_puntos.setText(np.puntos + " PTS");
					else
						_puntos.setText(pts + " PTS");
				}else{
					_puntos.setVisibility(View.GONE);
				}
			}

			// A total with a fraction is shown with two decimals, rounded half up (12.345 gives
			// 12.35), and a whole total as an integer, each followed by the currency. A total of
			// zero or less is hidden.
			if (np.total > 0){
				int tot = (int)np.total;
				if ((np.total-tot) > 0)//no entero
					_total.setText(BigDecimal.valueOf(np.total).setScale(2, RoundingMode.HALF_UP) + " " + np.moneda);
				else
					_total.setText(tot + " " + np.moneda);
			}else{
				_total.setVisibility(View.GONE);
			}

			// days is the result of Utils.getDiff from now to the last second of expire_at. It
			// stays 1 when the date does not parse, which keeps the buy button. Below 1 the label
			// switches to the expired text and the buy button is hidden.
			Date date = new Date();
			int days = 1;
			try {
				days = (int)Utils.getDiff(date, Utils.getDateObj(np.expire_at + " 23:59:59"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			_comprar_wrapper.setVisibility(View.VISIBLE);
			_expire.setText(getResources().getString(R.string.expire).toUpperCase() + " " + Utils.timeAgo(np.expire_at + " 23:59:59").toUpperCase());
			if (days < 1){
				_expire.setText(getResources().getString(R.string.expired).toUpperCase() + " " + Utils.timeAgo(np.expire_at + " 23:59:59").toUpperCase());
				_comprar_wrapper.setVisibility(View.GONE);
			}

			// The buy button is also hidden when the session's business id equals the promo's
			// biz_id.
			if (session.getBizId().equals(newsfeed.biz_id)){
				_comprar_wrapper.setVisibility(View.GONE);
			}

			_comprar.setOnClickListener(view -> comprar(newsfeed));
		}

		// Listeners are reattached on every bind. The title, the counters and the comments bar all
		// open the comments popup.
		_name.setOnClickListener(view -> {
			if (newsfeed.tipo.equals("user")){
				Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
				intent.putExtra("user_id", newsfeed.usuario_id);
				startActivity(intent);
			}else{
				Intent intent = new Intent(getApplicationContext(), BusinessProfileActivity.class);
				intent.putExtra("biz_id", newsfeed.biz_id);
				startActivity(intent);
			}
		});
		_title.setOnClickListener(view -> doComment(view, newsfeed));
		_thumbup.setOnClickListener(view -> openLikies(view, newsfeed));
		_likes_count.setOnClickListener(view -> openLikies(view, newsfeed));
		// Tapping the main image opens a type-specific viewer through openPost.
		_image.setOnClickListener(view -> openPost(newsfeed));
		_like_wrapper.setOnClickListener(view -> doLike(newsfeed));
		_comments_wrapper.setOnClickListener(view -> doComment(view, newsfeed));
		_comments_count.setOnClickListener(view -> doComment(view, newsfeed));
		_shares_count.setOnClickListener(view -> doComment(view, newsfeed));
		_share_wrapper.setOnClickListener(view -> doShare(view, newsfeed));
		_more_btn.setOnClickListener(view -> showMoreMenu(newsfeed));
	}

	/**
	 * Creates an order for the promo. It shows a blocking spinner and posts the token and
	 * newsfeed_id; on status OK it opens OrdersActivity with the returned pedido_id. The spinner
	 * is dismissed on both the response path and the error path.
	 */
	void comprar(Newsfeed np){
		showProgress(getResources().getString(R.string.creando_pedido));
		String url = host + "newsfeed/comprar";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest request = new StringRequest(Request.Method.POST, url,
		response -> {
			progressDialog.dismiss();

			try {
				JSONObject object = new JSONObject(response);
				Iterator<?> keys = object.keys();
				Map<String, String> posts = new HashMap<>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = object.getString(key);
					posts.put(key, value);
				}

				// Only an OK status navigates; any other status shows the server's error text.
				if ("OK".equals(posts.get("status"))){
					Intent intent = new Intent(getApplicationContext(), OrdersActivity.class);
					intent.putExtra("order_id", posts.get("pedido_id"));
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		},
		error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("newsfeed_id", np.newsfeed_id);
				return params;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(request);
	}

	/**
	 * Text entries of 140 characters or fewer are drawn as a coloured quote card in place of the
	 * normal text view; longer ones keep the text view and hide the card.
	 */
	void showText(Newsfeed post){
        if (post.text.length() <= 140){
        	_description.setVisibility(View.GONE);
			_quoteWrapper.setVisibility(View.VISIBLE);
			// post.color must be a colour string Color.parseColor accepts, or this throws; a post
			// without one is drawn on white, as the composer starts.
			String color = post.color != null ? post.color : "#FFFFFF";
			_quoteWrapper.setBackgroundColor(Color.parseColor(color));
			_quote_text.setText(post.text);
			// Text is black on colours listed by Utils.lightColors and white on any other. The
			// lookup compares whole strings, so the colour must match a list entry exactly.
			if (ArrayUtils.contains(Utils.lightColors(), color))
	            _quote_text.setTextColor(getResources().getColor(R.color.black));
			else
	            _quote_text.setTextColor(getResources().getColor(R.color.white));
			// Same tap behaviour as the short description: the first link found opens in a Custom
			// Tab, otherwise the comments popup opens.
			_quote_text.setOnClickListener(view -> {
				String message = _quote_text.getText().toString();

				Pattern ptnLink = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
				"(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
				"[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

				Matcher matcherLink = ptnLink.matcher(message);
				String link="";
				while(matcherLink.find()){
					if (link.equals(""))
						link = message.substring(matcherLink.start(0), matcherLink.end(0));
				}

				if (!link.isEmpty()) {
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(this, Uri.parse(link.trim()));
				} else {
					doComment(view, post);
				}
			});
		}else{
			_description.setVisibility(View.VISIBLE);
			_quoteWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the author of a shared entry, or the poster of an original one. type is the tipo of
	 * whoever is followed and ref_id is that party's id.
	 */
	void follow(Newsfeed post){
		String type, ref;
		if (post.source.equals("shared")){
			type = post.author_tipo;
			ref = post.author_id;
		}else{
			type = post.tipo;
			if (type.equals("user"))
				ref = post.usuario_id;
			else
				ref = post.biz_id;
		}

		String url = host + "newsfeed/follow";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest request = new StringRequest(Request.Method.POST, url,
		response -> {
			try {
				JSONObject object = new JSONObject(response);
                Iterator<?> keys = object.keys();
                Map<String, String> posts = new HashMap<>();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String value = object.getString(key);
                    posts.put(key, value);
                }

                // On OK the entry is marked followed, saved and rebound, which hides the follow
                // button.
                if ("OK".equals(posts.get("status"))){
                	post.followed = true;
					post.save();
					bind();
                }else{
                	Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
                }
			} catch (JSONException e) {
		        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		    }
		},
		error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
	        @Override
	        protected Map<String, String> getParams() {
	            Map<String, String> params = new HashMap<>();
	            params.put("token", usuario.getAuthToken());
	            params.put("newsfeed_id", post.newsfeed_id);
				params.put("ref_id", ref);
				params.put("type", type);
	            return params;
	        }
	    };

	    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
	    queue.add(request);
	}

	/**
	 * Opens the media of an entry: images and promo items in the full-screen viewer from the first
	 * picture, a post in PostActivity by biz_id and post_id, and a video in VideoActivity. Other
	 * types do nothing.
	 */
	void openPost(Newsfeed post){
		if (post.type.equals("images")){
			String[] images = {post.photos};
			new ImageViewer.Builder<>(this, images)
			.setStartPosition(0)
			.show();
		}else if (post.type.equals("promo")){
			List<NewsfeedItem> items = getNewsfeedItems(post.id);
			String[] images = new String[items.size()];
			for (int i = 0; i < items.size(); i++) {
				images[i] = s3 + "/photos/" + items.get(i).image;
			}

			new ImageViewer.Builder<>(this, images)
			.setStartPosition(0)
			.show();
		}else if (post.type.equals("post")){
			Intent intent = new Intent(getApplicationContext(), PostActivity.class);
			intent.putExtra("biz_id", post.biz_id);
			intent.putExtra("post_id", post.post_id);
			startActivity(intent);
		}else if (post.type.equals("video")){
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("url", s3 + "/videos/" + post.video_filename);
			if (post.tipo.equals("user"))
				intent.putExtra("title", post.usuario_first_name + " " + post.usuario_last_name);
			else
				intent.putExtra("title", post.biz_name);
			intent.putExtra("subtitle", Utils.timeAgo(post.created_at));
			startActivity(intent);
		}
	}

	/**
	 * Likes or unlikes depending on whether the session user's id, with quotes stripped, is
	 * already in likes. Neither branch reads the reply body: any successful response updates the
	 * cached list, saves it and rebinds.
	 */
	void doLike(Newsfeed post){
		boolean like = true;
		String[] likes = post.likes.split(",");
		for (int i = 0; i < likes.length; i++) {
			if (likes[i].replace("\"", "").equals(usuario.getId()))
				like = false;
		}

		if (like){
	        String url = host + "newsfeed/like";
	        RequestQueue queue = HelperUtil.getRequestQueue(this);
	        StringRequest request = new StringRequest(Request.Method.POST, url,
	        response -> {
				// The new id is appended unquoted. bind strips quotes before comparing, so quoted
				// and unquoted ids can sit in the same string.
				post.likes = post.likes.isEmpty() ? usuario.getId() : post.likes + "," + usuario.getId();
				post.save();
				bind();
			},
	        error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
	            @Override
	            protected Map<String, String> getParams() {
	                Map<String, String> params = new HashMap<>();
	                params.put("token", usuario.getAuthToken());
	                params.put("newsfeed_id", post.newsfeed_id);
	                return params;
	            }
	        };

	        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
	        queue.add(request);
		}else{
	        String url = host + "newsfeed/dislike";
	        RequestQueue queue = HelperUtil.getRequestQueue(this);
	        StringRequest request = new StringRequest(Request.Method.POST, url,
	        response -> {
				// Rebuilds the list from the split taken before the request, dropping the user's
				// id and all quotes: "a","me","b" becomes a,b for user me.
				String _like = "";
				for (int i = 0; i < likes.length; i++) {
					String val = likes[i].replace("\"", "");
					if (!val.equals(usuario.getId()))
						_like += val + ",";
				}

				if (_like.length() > 0)
					_like = _like.substring(0, _like.length() - 1);

				post.likes = _like;
				post.save();
				bind();
			},
	        error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
	            @Override
	            protected Map<String, String> getParams() {
	                Map<String, String> params = new HashMap<>();
	                params.put("token", usuario.getAuthToken());
	                params.put("newsfeed_id", post.newsfeed_id);
	                return params;
	            }
	        };

	        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
	        queue.add(request);
		}
	}

	/**
	 * Popup listing the users who liked the entry. It opens with a spinner, and 600 ms later posts
	 * to the likies endpoint. On status OK the list is shown if it has at least one user; network
	 * errors and a non-OK status leave the spinner showing.
	 */
	void openLikies(View view, Newsfeed post){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.newsfeed_likies, null, false);

		ImageView closeBtn = (ImageView)popupView.findViewById(R.id.closeBtn);
		ListView list_likies = (ListView)popupView.findViewById(R.id.list_likies);
		ProgressBar loading_progress = (ProgressBar)popupView.findViewById(R.id.loading_progress);

        Display display = getWindowManager().getDefaultDisplay();
        list_likies.setVisibility(View.GONE);
        loading_progress.setVisibility(View.VISIBLE);

        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

        // Created screen-wide and 50 px shorter than the screen, then switched to WRAP_CONTENT
        // height and shown at the bottom, raised 100 px. The last constructor argument makes it
        // focusable.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height - 50, true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 100);

		closeBtn.setOnClickListener(view1 -> popupWindow.dismiss());

		final Runnable load_likies = () -> {
	        String url = host + "newsfeed/likies";
			Log.e("URL", url);
	        RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);

	        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
	        response -> {
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}
					// Each liker is rebuilt into a User with id, names, avatar and gender, which
					// is all NewsfeedLikesAdapter reads.
					if ("OK".equals(posts.get("status"))){
						ArrayList<User> likies = new ArrayList<>();

						JSONArray _likies = new JSONArray(posts.get("likies"));
						for(int i = 0; i < _likies.length(); i++){
							JSONObject like = _likies.getJSONObject(i);
							Iterator<?> keys2 = like.keys();
							Map<String, String> posts2 = new HashMap<>();
							while( keys2.hasNext() ){
								String key2 = (String)keys2.next();
								String value2 = like.getString(key2);
								posts2.put(key2, value2);
							}

							User user = new User();
							user.setId(posts2.get("id"));
							user.setFirstName(posts2.get("first_name"));
							user.setLastName(posts2.get("last_name"));
							Profile profile = new Profile();
							profile.setAvatar(posts2.get("avatar"));
							profile.setGender(posts2.get("gender"));
							user.setProfile(profile);
							likies.add(user);
						}

						loading_progress.setVisibility(View.GONE);
						if (likies.size() > 0){
							list_likies.setVisibility(View.VISIBLE);
							NewsfeedLikesAdapter adapter = new NewsfeedLikesAdapter(this, likies);
							list_likies.setAdapter(adapter);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			},
	        error -> {

			}){
	            @Override
	            protected Map<String, String> getParams() {
	                Map<String, String> params = new HashMap<>();
	                params.put("token", usuario.getAuthToken());
	                params.put("newsfeed_id", post.newsfeed_id);
	                return params;
	            }
	        };
	        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
	        queue.add(postRequest);
	    };
	    handler.postDelayed(load_likies, 600);
	}

	/**
	 * Opens the comments popup. It loads the comment tree, lets the user post a comment or a
	 * reply, and reloads the tree after each post. Every opening resets the composer to a
	 * top-level comment.
	 */
	void doComment(View anchorView, Newsfeed post){
		_tipo = "comment";
		_reply_to = "";
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.newsfeed_comments, null, false);

		ImageView closeBtn = (ImageView)popupView.findViewById(R.id.closeBtn);
		list_comments = (TreeViewList)popupView.findViewById(R.id.list_comments);
		ProgressBar loading_progress = (ProgressBar)popupView.findViewById(R.id.loading_progress);
		TextView no_comments_found = (TextView)popupView.findViewById(R.id.no_comments_found);
		RelativeLayout respond_wrapper = (RelativeLayout)popupView.findViewById(R.id.respond_wrapper);
		EditText write = (EditText)popupView.findViewById(R.id.write);
		ImageView send_btn = (ImageView)popupView.findViewById(R.id.send_btn);

        Display display = getWindowManager().getDefaultDisplay();
        list_comments.setVisibility(View.GONE);
        no_comments_found.setVisibility(View.GONE);
        loading_progress.setVisibility(View.VISIBLE);
        respond_wrapper.setVisibility(View.GONE);

        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

        // Same popup geometry as the likers popup: full width, then WRAP_CONTENT height, raised
        // 100 px from the bottom.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height - 50, true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 100);

		closeBtn.setOnClickListener(view1 -> popupWindow.dismiss());

		// Each load starts from empty state because parseComments appends to secuenciador; without
		// the reset, a reload would add every node a second time. It also focuses the input and
		// raises the keyboard after 200 ms.
		final Runnable load_comments = new Runnable() {
            @Override
            public void run() {
				secuenciador = new ArrayList<Secuencia>();
				manager = null;
				simpleAdapter = null;
				write.requestFocus();
				write.postDelayed(() -> {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(write, 0);
		        }, 200);

		        String url = host + "newsfeed/comments";
				Log.e("URL", url);
		        RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
		        StringRequest request = new StringRequest(Request.Method.POST, url,
		        response -> {
					try {
						JSONObject object = new JSONObject(response);
						Iterator<?> keys = object.keys();
						Map<String, String> posts = new HashMap<>();
						while( keys.hasNext() ){
							String key = (String)keys.next();
							String value = object.getString(key);
							posts.put(key, value);
						}

						if ("OK".equals(posts.get("status"))){
							// parseComments fills secuenciador as a side effect. The builder then
							// receives the (id, level) pairs in the same depth-first order in
							// which they were read.
							ArrayList<NewsfeedComment> listData = parseComments(posts);
							loading_progress.setVisibility(View.GONE);
							if (listData.size() > 0) {
								no_comments_found.setVisibility(View.GONE);
				                list_comments.setVisibility(View.VISIBLE);
				                manager = new InMemoryTreeStateManager<Integer>();
								TreeBuilder<Integer> builder = new TreeBuilder<Integer>(manager);
								for(Secuencia se: secuenciador){
								   builder.sequentiallyAddNextNode(se.getId(), se.getNivel());
								}
				                // The adapter gets the popup view so its reply links can reach the
				                // composer, and the flat comment list so it can look rows up by
				                // id.
				                simpleAdapter = new SimpleStandardAdapter(NewsfeedActivity.this, post, manager, popupView, listData, LEVEL_NUMBER);
				                list_comments.setAdapter(simpleAdapter);
				                list_comments.setCollapsible(true);
							}else{
				                no_comments_found.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				},
				error -> {}){
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						params.put("token", usuario.getAuthToken());
						params.put("newsfeed_id", post.newsfeed_id);
						// Fetches up to 1000 comments, starting from the first, in one request.
						params.put("limit", "1000");
						params.put("skip", "0");
						return params;
					}
				};
		        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		        queue.add(request);
            }
        };
		handler.postDelayed(load_comments, 600);


		// Blank input only refocuses the field. Otherwise the text is posted; on OK the count is
		// incremented, the entry saved and rebound, the composer reset to top-level mode, and the
		// tree reloaded 300 ms later.
		send_btn.setOnClickListener(view1 -> {
			String _msg = write.getText().toString().trim();
			if (_msg.isEmpty()){
				write.requestFocus();
			}else{
		        String url = host + "newsfeed/comment";
				Log.e("URL", url);
		        RequestQueue queue = HelperUtil.getRequestQueue(this);
		        StringRequest request = new StringRequest(Request.Method.POST, url,
		        response -> {
					try {
						JSONObject object = new JSONObject(response);
						Iterator<?> keys = object.keys();
						Map<String, String> posts = new HashMap<>();
						while( keys.hasNext() ){
							String key = (String)keys.next();
							String value = object.getString(key);
							posts.put(key, value);
						}

						if ("OK".equals(posts.get("status"))){
							post.comments++;
							post.save();
							bind();
							respond_wrapper.setVisibility(View.GONE);
							_tipo = "comment";
							_reply_to = "";
							write.setText("");
							handler.postDelayed(load_comments, 300);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				},
		        error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
	                @Override
	                protected Map<String, String> getParams() {
	                    Map<String, String> params = new HashMap<>();
	                    params.put("token", usuario.getAuthToken());
	                    params.put("newsfeed_id", post.newsfeed_id);
						params.put("text", _msg);
                        // Only replies carry reply_to; top-level comments send token, newsfeed_id
                        // and text.
                        if (!_reply_to.isEmpty())
							params.put("reply_to", _reply_to);
	                    return params;
	                }
	            };
		        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		        queue.add(request);
			}
		});
	}

    /**
     * Turns the comments array into a flat list and records each node in secuenciador. Six levels
     * are read: top-level comments and five nested replies arrays. Only top-level comments get
     * newsfeed_id, comment_id, tipo and type. Each likes array becomes a comma-joined id string
     * without quotes, so ["a","b"] gives a,b. Every object must carry likes and user, and every
     * level but the deepest also needs replies.
     */
    ArrayList<NewsfeedComment> parseComments(Map<String, String> posts) throws JSONException {
		ArrayList<NewsfeedComment> _main_comments = new ArrayList<NewsfeedComment>();
		NewsfeedComment comment;
		JSONArray _comments = new JSONArray(posts.get("comments"));
		for(int i = 0; i < _comments.length(); i++) {
			JSONObject com = _comments.getJSONObject(i);
			Iterator<?> keys2 = com.keys();
			Map<String, String> posts2 = new HashMap<>();
			while (keys2.hasNext()) {
				String key2 = (String) keys2.next();
				String value2 = com.getString(key2);
				posts2.put(key2, value2);
			}

			comment = new NewsfeedComment();
			comment.setId(posts2.get("id"));
			comment.setNewsfeedId(posts2.get("newsfeed_id"));
			comment.setCommentId(posts2.get("comment_id"));
			comment.setTipo(posts2.get("tipo"));
			comment.setType(posts2.get("type"));
			comment.setText(posts2.get("text"));
			comment.setTimeAgo(posts2.get("time_ago"));

			JSONArray likes = new JSONArray(posts2.get("likes"));
			String _likes = "";
			for(int j = 0; j < likes.length(); j++){
				_likes += likes.get(j) + ",";
			}

			if (_likes.length() > 0)
				_likes = _likes.substring(0, _likes.length() - 1);

			comment.setLikes(_likes);

			User from = new User();
			JSONObject fro = new JSONObject(posts2.get("user"));
			Iterator<?> keys3 = fro.keys();
			Map<String, String> posts3 = new HashMap<>();
			while (keys3.hasNext()) {
				String key3 = (String) keys3.next();
				String value3 = fro.getString(key3);
				posts3.put(key3, value3);
			}
			from.setId(posts3.get("id"));
			from.setFirstName(posts3.get("first_name"));
			from.setLastName(posts3.get("last_name"));
			Profile from_profile = new Profile();
			from_profile.setAvatar(posts3.get("avatar"));
			from_profile.setGender(posts3.get("gender"));
			from.setProfile(from_profile);
			comment.setUser(from);
			// A node is recorded before its replies, so secuenciador lists the tree in depth-first
			// pre-order: a comment at level 0, then each reply at 1 followed by its own replies at
			// 2, and so on.
			secuenciador.add(new Secuencia(comment.getId(), 0));

			NewsfeedComment comment2;
			ArrayList<NewsfeedComment> _sub_comments2 = new ArrayList<NewsfeedComment>();
			JSONArray replies = new JSONArray(posts2.get("replies"));
			for(int i2 = 0; i2 < replies.length(); i2++){
				JSONObject rep2 = replies.getJSONObject(i2);
				Iterator<?> keys4 = rep2.keys();
				Map<String, String> posts4 = new HashMap<>();
				while( keys4.hasNext() ){
					String key4 = (String)keys4.next();
					String value4 = rep2.getString(key4);
					posts4.put(key4, value4);
				}

				comment2 = new NewsfeedComment();
				comment2.setId(posts4.get("id"));
				comment2.setText(posts4.get("text"));
				comment2.setTimeAgo(posts4.get("time_ago"));

				JSONArray likes2 = new JSONArray(posts4.get("likes"));
				String _likes2 = "";
				for(int j2 = 0; j2 < likes2.length(); j2++){
					_likes2 += likes2.get(j2) + ",";
				}

				if (_likes2.length() > 0)
					_likes2 = _likes2.substring(0, _likes2.length() - 1);

				comment2.setLikes(_likes2);

				User from2 = new User();
				JSONObject fro2 = new JSONObject(posts4.get("user"));
				Iterator<?> keys5 = fro2.keys();
				Map<String, String> posts5 = new HashMap<>();
				while( keys5.hasNext() ){
					String key5 = (String)keys5.next();
					String value5 = fro2.getString(key5);
					posts5.put(key5, value5);
				}

				from2.setId(posts5.get("id"));
				from2.setFirstName(posts5.get("first_name"));
				from2.setLastName(posts5.get("last_name"));
				Profile from_profile2 = new Profile();
				from_profile2.setAvatar(posts5.get("avatar"));
				from_profile2.setGender(posts5.get("gender"));
				from2.setProfile(from_profile2);
				comment2.setUser(from2);
				secuenciador.add(new Secuencia(comment2.getId(), 1));

				NewsfeedComment comment3;
				ArrayList<NewsfeedComment> _sub_comments3 = new ArrayList<NewsfeedComment>();
				JSONArray replies3 = new JSONArray(posts4.get("replies"));
				for(int i3 = 0; i3 < replies3.length(); i3++){
					JSONObject rep3 = replies3.getJSONObject(i3);
					Iterator<?> keys6 = rep3.keys();
					Map<String, String> posts6 = new HashMap<>();
					while( keys6.hasNext() ){
						String key6 = (String)keys6.next();
						String value6 = rep3.getString(key6);
						posts6.put(key6, value6);
					}

					comment3 = new NewsfeedComment();
					comment3.setId(posts6.get("id"));
					comment3.setText(posts6.get("text"));
					comment3.setTimeAgo(posts6.get("time_ago"));

					JSONArray likes3 = new JSONArray(posts6.get("likes"));
					String _likes3 = "";
					for(int j3 = 0; j3 < likes3.length(); j3++){
						_likes3 += likes3.get(j3) + ",";
					}

					if (_likes3.length() > 0)
						_likes3 = _likes3.substring(0, _likes3.length() - 1);

					comment3.setLikes(_likes3);

					User from3 = new User();
					JSONObject fro3 = new JSONObject(posts6.get("user"));
					Iterator<?> keys7 = fro3.keys();
					Map<String, String> posts7 = new HashMap<>();
					while( keys7.hasNext() ){
						String key7 = (String)keys7.next();
						String value7 = fro3.getString(key7);
						posts7.put(key7, value7);
					}

					from3.setId(posts7.get("id"));
					from3.setFirstName(posts7.get("first_name"));
					from3.setLastName(posts7.get("last_name"));
					Profile from_profile3 = new Profile();
					from_profile3.setAvatar(posts7.get("avatar"));
					from_profile3.setGender(posts7.get("gender"));
					from3.setProfile(from_profile3);
					comment3.setUser(from3);
					secuenciador.add(new Secuencia(comment3.getId(), 2));

					NewsfeedComment comment4;
					ArrayList<NewsfeedComment> _sub_comments4 = new ArrayList<NewsfeedComment>();
					JSONArray replies4 = new JSONArray(posts6.get("replies"));
					for(int i4 = 0; i4 < replies4.length(); i4++){
						JSONObject rep4 = replies4.getJSONObject(i4);
						Iterator<?> keys8 = rep4.keys();
						Map<String, String> posts8 = new HashMap<>();
						while( keys8.hasNext() ){
							String key8 = (String)keys8.next();
							String value8 = rep4.getString(key8);
							posts8.put(key8, value8);
						}

						comment4 = new NewsfeedComment();
						comment4.setId(posts8.get("id"));
						comment4.setText(posts8.get("text"));
						comment4.setTimeAgo(posts8.get("time_ago"));

						JSONArray likes4 = new JSONArray(posts8.get("likes"));
						String _likes4 = "";
						for(int j4 = 0; j4 < likes4.length(); j4++){
							_likes4 += likes4.get(j4) + ",";
						}

						if (_likes4.length() > 0)
							_likes4 = _likes4.substring(0, _likes4.length() - 1);

						comment4.setLikes(_likes4);

						User from4 = new User();
						JSONObject fro4 = new JSONObject(posts8.get("user"));
						Iterator<?> keys9 = fro4.keys();
						Map<String, String> posts9 = new HashMap<>();
						while( keys9.hasNext() ){
							String key9 = (String)keys9.next();
							String value9 = fro4.getString(key9);
							posts9.put(key9, value9);
						}

						from4.setId(posts9.get("id"));
						from4.setFirstName(posts9.get("first_name"));
						from4.setLastName(posts9.get("last_name"));
						Profile from_profile4 = new Profile();
						from_profile4.setAvatar(posts9.get("avatar"));
						from_profile4.setGender(posts9.get("gender"));
						from4.setProfile(from_profile4);
						comment4.setUser(from4);
						secuenciador.add(new Secuencia(comment4.getId(), 3));

						NewsfeedComment comment5;
						ArrayList<NewsfeedComment> _sub_comments5 = new ArrayList<NewsfeedComment>();
						JSONArray replies5 = new JSONArray(posts8.get("replies"));
						for(int i5 = 0; i5 < replies5.length(); i5++){
							JSONObject rep5 = replies5.getJSONObject(i5);
							Iterator<?> keys10 = rep5.keys();
							Map<String, String> posts10 = new HashMap<>();
							while( keys10.hasNext() ){
								String key10 = (String)keys10.next();
								String value10 = rep5.getString(key10);
								posts10.put(key10, value10);
							}

							comment5 = new NewsfeedComment();
							comment5.setId(posts10.get("id"));
							comment5.setText(posts10.get("text"));
							comment5.setTimeAgo(posts10.get("time_ago"));

							JSONArray likes5 = new JSONArray(posts10.get("likes"));
							String _likes5 = "";
							for(int j5 = 0; j5 < likes5.length(); j5++){
								_likes5 += likes5.get(j5) + ",";
							}

							if (_likes5.length() > 0)
								_likes5 = _likes5.substring(0, _likes5.length() - 1);

							comment5.setLikes(_likes5);

							User from5 = new User();
							JSONObject fro5 = new JSONObject(posts10.get("user"));
							Iterator<?> keys11 = fro5.keys();
							Map<String, String> posts11 = new HashMap<>();
							while( keys11.hasNext() ){
								String key11 = (String)keys11.next();
								String value11 = fro5.getString(key11);
								posts11.put(key11, value11);
							}

							from5.setId(posts11.get("id"));
							from5.setFirstName(posts11.get("first_name"));
							from5.setLastName(posts11.get("last_name"));
							Profile from_profile5 = new Profile();
							from_profile5.setAvatar(posts11.get("avatar"));
							from_profile5.setGender(posts11.get("gender"));
							from5.setProfile(from_profile5);
							comment5.setUser(from5);
							secuenciador.add(new Secuencia(comment5.getId(), 4));

							NewsfeedComment comment6;
							ArrayList<NewsfeedComment> _sub_comments6 = new ArrayList<NewsfeedComment>();
							JSONArray replies6 = new JSONArray(posts10.get("replies"));
							for(int i6 = 0; i6 < replies6.length(); i6++){
								JSONObject rep6 = replies6.getJSONObject(i6);
								Iterator<?> keys12 = rep6.keys();
								Map<String, String> posts12 = new HashMap<>();
								while( keys12.hasNext() ){
									String key12 = (String)keys12.next();
									String value12 = rep6.getString(key12);
									posts12.put(key12, value12);
								}

								comment6 = new NewsfeedComment();
								comment6.setId(posts12.get("id"));
								comment6.setText(posts12.get("text"));
								comment6.setTimeAgo(posts12.get("time_ago"));

								JSONArray likes6 = new JSONArray(posts12.get("likes"));
								String _likes6 = "";
								for(int j6 = 0; j6 < likes6.length(); j6++){
									_likes6 += likes6.get(j6) + ",";
								}

								if (_likes6.length() > 0)
									_likes6 = _likes6.substring(0, _likes6.length() - 1);

								comment6.setLikes(_likes6);

								User from6 = new User();
								JSONObject fro6 = new JSONObject(posts12.get("user"));
								Iterator<?> keys13 = fro6.keys();
								Map<String, String> posts13 = new HashMap<>();
								while( keys13.hasNext() ){
									String key13 = (String)keys13.next();
									String value13 = fro6.getString(key13);
									posts13.put(key13, value13);
								}

								from6.setId(posts13.get("id"));
								from6.setFirstName(posts13.get("first_name"));
								from6.setLastName(posts13.get("last_name"));
								Profile from_profile6 = new Profile();
								from_profile6.setAvatar(posts13.get("avatar"));
								from_profile6.setGender(posts13.get("gender"));
								from6.setProfile(from_profile6);
								comment6.setUser(from6);
								secuenciador.add(new Secuencia(comment6.getId(), 5));
								// The flat list receives children before their parents. Rows are
								// looked up by id through getItem, so this order only decides
								// which entry wins when ids repeat.
								_main_comments.add(comment6);
							}

							_main_comments.add(comment5);
						}

						_main_comments.add(comment4);
					}

					_main_comments.add(comment3);
				}

				_main_comments.add(comment2);
			}

			_main_comments.add(comment);
		}

		return _main_comments;
	}

	/**
	 * Share sheet: shows the session user's avatar and name, offers the system share chooser with
	 * a link built from post.id, and has a share button that posts an optional comment.
	 */
	void doShare(View anchorView, Newsfeed post){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.newsfeed_share, null, false);

		ImageView closeBtn = (ImageView)popupView.findViewById(R.id.closeBtn);
		ImageView avatar = (ImageView)popupView.findViewById(R.id.avatar);
		TextView name = (TextView)popupView.findViewById(R.id.name);
		EditText comment = (EditText)popupView.findViewById(R.id.comment);
		Button share_btn = (Button)popupView.findViewById(R.id.share_btn);
		RelativeLayout more_opts = (RelativeLayout)popupView.findViewById(R.id.more_opts);

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

		closeBtn.setOnClickListener(view1 -> popupWindow.dismiss());

		// When the session has no avatar, the picture falls back to the bundled male image for
		// gender "m" and the female image for any other value.
		if (usuario.getProfile().getAvatar() != null && !usuario.getProfile().getAvatar().equals("")){
			Picasso.get().load(s3 + "/avatars/" + usuario.getProfile().getAvatar())
					.placeholder(R.drawable.ic_timelapse_white_48dp)
					.error(R.drawable.baseline_account_circle_white_48)
					.config(Bitmap.Config.RGB_565)
					.fit()
					.centerCrop()
					.into(avatar);
		}else if (usuario.getProfile().getGender().equals("m")){
			Picasso.get().load(R.mipmap.avatar_male).into(avatar);
		}else{
			Picasso.get().load(R.mipmap.avatar_female).into(avatar);
		}

		name.setText(usuario.getFullname());

		// The chooser receives the entry text as the subject and the link as the body.
		more_opts.setOnClickListener(view1 -> {
			String url = "https://share.example/newsfeed/" + post.id;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, post.text);
			sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
		});

		share_btn.setOnClickListener(view1 -> {
			showProgress(getResources().getString(R.string.sharing));
			// The comment is read when the button is tapped and trimmed; it may be empty.
			String _comment = comment.getText().toString().trim();
			String url = host + "newsfeed/share";
		    RequestQueue queue = HelperUtil.getRequestQueue(this);
		    StringRequest request = new StringRequest(Request.Method.POST, url,
		    response -> {
				progressDialog.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}
					// On OK the share count is incremented and saved, the sheet closed, and the
					// entry rebound so the new count shows.
					if ("OK".equals(posts.get("status"))){
						post.shares++;
						post.save();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.shared), Toast.LENGTH_SHORT).show();
						popupWindow.dismiss();
						bind();
					}else{
						Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			},
		    error -> {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}) {
		        @Override
		        protected Map<String, String> getParams() {
		            Map<String, String> params = new HashMap<>();
		            params.put("token", usuario.getAuthToken());
		            params.put("newsfeed_id", post.newsfeed_id);
					params.put("comment", _comment);
		            return params;
		        }
		    };
		    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		    queue.add(request);
		});

		// The comment field gets focus at once, and the keyboard is raised 200 ms later.
		comment.requestFocus();
		comment.postDelayed(() -> {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(comment, 0);
		}, 200);
	}

	/**
	 * Options sheet: the owner gets move to trash, and anyone else gets report and hide. For user
	 * entries ownership compares usuario_id with the session user; for business entries it
	 * compares biz_id with the session business. Each option carries a code that
	 * NewsfeedOptionsAdapter dispatches on.
	 */
	void showMoreMenu(Newsfeed post){
		ArrayList<NewsfeedOption> opts = new ArrayList<>();
		if (post.tipo.equals("user")){
			if (post.usuario_id.equals(usuario.getId())){
				opts.add(new NewsfeedOption(post, "delete", R.drawable.baseline_delete_outline_black_24, getResources().getString(R.string.move_to_trash)));
			}else{
				opts.add(new NewsfeedOption(post, "reportar", R.drawable.baseline_thumb_down_off_alt_black_24, getResources().getString(R.string.reportar)));
				opts.add(new NewsfeedOption(post, "hide", R.drawable.baseline_remove_circle_outline_black_24, getResources().getString(R.string.hide_publication)));
			}
		}else{
			if (post.biz_id.equals(session.getBizId())){
				opts.add(new NewsfeedOption(post, "delete", R.drawable.baseline_delete_outline_black_24, getResources().getString(R.string.move_to_trash)));
			}else{
				opts.add(new NewsfeedOption(post, "reportar", R.drawable.baseline_thumb_down_off_alt_black_24, getResources().getString(R.string.reportar)));
				opts.add(new NewsfeedOption(post, "hide", R.drawable.baseline_remove_circle_outline_black_24, getResources().getString(R.string.hide_publication)));
			}
		}

		NewsfeedOptionsAdapter adapter = new NewsfeedOptionsAdapter(this, opts);
		dialogPlus = DialogPlus.newDialog(this)
		.setAdapter(adapter)
		.setExpanded(false, 200)
		.create();
		dialogPlus.show();
	}

	/**
	 * Confirmation dialog; hideNewsfeed runs only from the positive button.
	 */
	private void showHideNewsfeedBox(Newsfeed post){
		new MaterialDialog.Builder(this)
		.title(getResources().getString(R.string.hide_newsfeed))
		.content(getResources().getString(R.string.confirm_hide_newsfeed))
		.positiveText(R.string.hide)
		.onPositive((dialog, which) -> hideNewsfeed(post))
		.negativeText(R.string.close)
		.show();
	}

	/**
	 * Hides the entry for this user. On OK the local row with this id is deleted and the screen
	 * rebound from the in-memory entry. Like, comment and share send newsfeed_id, but this request
	 * sends the entry's id. Errors go to onErrorResponse, which also dismisses the spinner.
	 */
	private void hideNewsfeed(Newsfeed post){
		showProgress(getResources().getString(R.string.hiding));
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		String _url = host + "newsfeed/hide";
		Log.e("URL", _url);

		StringRequest postRequest = new StringRequest(Request.Method.POST, _url,
		response -> {
			progressDialog.dismiss();
			try{
				JSONObject object = new JSONObject(response);
				Iterator<?> keys = object.keys();
				Map<String, String> posts = new HashMap<>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = object.getString(key);
					posts.put(key, value);
				}

				if ("OK".equals(posts.get("status"))){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.hided), Toast.LENGTH_SHORT).show();
					new Delete().from(Newsfeed.class).where("id = ?", post.id).execute();
					bind();
				}else{
					Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
				}
			}catch (JSONException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
			}
		},
		error -> this.onErrorResponse(error)) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("newsfeed_id", post.id);
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(postRequest);
	}

	/**
	 * Report dialog with a text input. It stays open after send because autoDismiss is off, and
	 * reportNewsfeed closes it on OK. The reason is trimmed before sending.
	 */
	private void showReportNewsfeedBox(Newsfeed post){
		newsfeedReport = new MaterialDialog.Builder(this)
		.title(getResources().getString(R.string.report_newsfeed))
		.content(getResources().getString(R.string.motivo))
		.autoDismiss(false)
		.positiveText(R.string.send)
		.inputType(InputType.TYPE_CLASS_TEXT)
		.input(R.string.input_motivo, R.string.empty, (dialog, resp) -> reportNewsfeed(post, resp.toString().trim())).show();
	}

	/**
	 * Posts the reason with the entry id. On a non-OK status the dialog stays open, so the reason
	 * can be edited and sent again.
	 */
	private void reportNewsfeed(Newsfeed post, String motivo){
		showProgress(getResources().getString(R.string.sending));
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		String _url = host + "newsfeed/report";
		Log.e("URL", _url);

		StringRequest postRequest = new StringRequest(Request.Method.POST, _url,
		response -> {
			progressDialog.dismiss();
			try{
				JSONObject object = new JSONObject(response);
				Iterator<?> keys = object.keys();
				Map<String, String> posts = new HashMap<>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = object.getString(key);
					posts.put(key, value);
				}

				if ("OK".equals(posts.get("status"))){
					if (newsfeedReport != null){
						newsfeedReport.dismiss();
					}

					Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
				}
			}catch (JSONException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
			}
		},
		error -> this.onErrorResponse(error)) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("newsfeed_id", post.id);
				params.put("motivo", motivo);
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(postRequest);
	}

	/**
	 * Confirmation before archiving the entry.
	 */
	private void showDeleteNewsfeedBox(Newsfeed post){
		new MaterialDialog.Builder(this)
		.title(getResources().getString(R.string.delete_newsfeed))
		.content(getResources().getString(R.string.confirm_delete_newsfeed))
		.positiveText(R.string.delete)
		.onPositive((dialog, which) -> deleteNewsfeed(post))
		.negativeText(R.string.close)
		.show();
	}

	/**
	 * Archives the entry on the server. On OK it deletes the cached row with this id and rebinds,
	 * as hideNewsfeed does.
	 */
	private void deleteNewsfeed(Newsfeed post){
		showProgress(getResources().getString(R.string.deleting));
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		String _url = host + "newsfeed/archive";
		Log.e("URL", _url);

		StringRequest postRequest = new StringRequest(Request.Method.POST, _url,
		response -> {
			progressDialog.dismiss();
			try{
				JSONObject object = new JSONObject(response);
				Iterator<?> keys = object.keys();
				Map<String, String> posts = new HashMap<>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = object.getString(key);
					posts.put(key, value);
				}

				if ("OK".equals(posts.get("status"))){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
					new Delete().from(Newsfeed.class).where("id = ?", post.id).execute();
					bind();
				}else{
					Toast.makeText(getApplicationContext(), posts.get("error"), Toast.LENGTH_SHORT).show();
				}
			}catch (JSONException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
			}
		},
		error -> this.onErrorResponse(error)) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("newsfeed_id", post.id);
				return params;
			}
		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(postRequest);
	}

	/**
	 * Shared error handler: it dismisses the spinner if one is showing and toasts the VolleyError
	 * message. An IllegalStateException from the dialog or the toast is swallowed.
	 */
	private void onErrorResponse(VolleyError error) {
		try{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			String message = error.getMessage();
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}catch (IllegalStateException ise){
		}
	}

	/**
	 * True when a cached Newsfeed row has this id.
	 */
	private boolean existe(String id){
		Newsfeed obj = new Select().from(Newsfeed.class).where("id = ?", id).executeSingle();
		if (obj != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the cached row with this id, or null when there is none.
	 */
	private Newsfeed getNewsfeed(String id){
		return new Select().from(Newsfeed.class).where("id = ?", id).executeSingle();
	}

	/**
	 * Reads at most one promo row per entry; loadNewsfeed creates it only when none exists.
	 */
	private NewsfeedPromo getNewsfeedPromo(String newsfeed_id) {
        return new Select().from(NewsfeedPromo.class).where("newsfeed_id = ?", newsfeed_id).executeSingle();
    }

	/**
	 * Items come back in descending name order, which is the order shown in the pager and the
	 * viewer.
	 */
	private List<NewsfeedItem> getNewsfeedItems(String newsfeed_id) {
        return new Select().from(NewsfeedItem.class).where("newsfeed_id = ?", newsfeed_id).orderBy("name DESC").execute();
    }

	/**
	 * Looks up one item of an entry by the item's id; loadNewsfeed uses it to avoid saving the
	 * same item twice.
	 */
	private NewsfeedItem getNewsfeedItem(String newsfeed_id, String item_id) {
        return new Select().from(NewsfeedItem.class).where("newsfeed_id = ?", newsfeed_id).where("id = ?", item_id).executeSingle();
    }

	/**
	 * Pager for promo items. Each page shows a product photo from s3/photos with the item's name
	 * and quantity, and a tap opens all item photos in the full-screen viewer at the tapped page.
	 */
	public class ItemsPagerAdapter extends PagerAdapter {

        private Context mContext;
        private List<NewsfeedItem> itemList;

        public ItemsPagerAdapter(Context context, List<NewsfeedItem> itemList){
            this.mContext = context;
            this.itemList = itemList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // attachToRoot is false because the page is added to the container explicitly below
            // and returned as its key object.
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_product, collection, false);
            final ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) layout.findViewById(R.id.photo);
			holder.name = (TextView) layout.findViewById(R.id.name);
			holder.cantidad = (TextView) layout.findViewById(R.id.cantidad);

            holder.name.setText(itemList.get(position).name);

			int lng = (int)itemList.get(position).cantidad;
			if ((itemList.get(position).cantidad-lng) > 0)
				holder.cantidad.setText(String.valueOf(itemList.get(position).cantidad));
			else
				holder.cantidad.setText(String.valueOf(lng));

            Picasso.get().load(s3 + "/photos/" + itemList.get(position).image).into(holder.image);

			// The viewer gets every item's URL in list order, so its start position matches the
			// tapped page.
			holder.image.setOnClickListener(view -> {
				String[] images = new String[itemList.size()];
				for (int i = 0; i < itemList.size(); i++) {
					images[i] = s3 + "/photos/" + itemList.get(i).image;
				}

				new ImageViewer.Builder<>(NewsfeedActivity.this, images)
				.setStartPosition(position)
				.show();
			});

            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The page view is its own key, so removing it is enough; isViewFromObject compares
            // the two by identity.
            collection.removeView((View) view);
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
            return arg0 == arg1;
        }

        class ViewHolder {
            TextView name;
            TextView cantidad;
            ImageView image;
        }
    }

	/**
	 * Pager for an images entry. Each page loads one full photo URL, and a tap opens all of them
	 * in the viewer at that position.
	 */
	public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> itemList){
            this.mContext = context;
            this.itemList = itemList;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
            final ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) layout.findViewById(R.id.photo);

            Picasso.get().load(itemList.get(position).getFilename()).into(holder.image);

			holder.image.setOnClickListener(view -> {
				String[] images = new String[itemList.size()];
				for (int i = 0; i < itemList.size(); i++) {
					images[i] = itemList.get(i).getFilename();
				}

				new ImageViewer.Builder<>(NewsfeedActivity.this, images)
				.setStartPosition(position)
				.show();
			});

            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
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
            return arg0 == arg1;
        }

        class ViewHolder {
            ImageView image;
        }
    }

	/**
	 * List adapter for the options sheet. Rows are recycled through the holder tag, and the click
	 * handler reads the option back from that tag, so a recycled row dispatches its current
	 * option.
	 */
	private class NewsfeedOptionsAdapter extends BaseAdapter {

		private ArrayList<NewsfeedOption> listData;
		private LayoutInflater layoutInflater;

		private NewsfeedOptionsAdapter(Context aContext, ArrayList<NewsfeedOption> listData) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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

			// holder.opt is set on every getView, so a reused row carries the option for its new
			// position.
			holder.opt = listData.get(position);
			Picasso.get().load(listData.get(position).getIcon()).into(holder.icon);
			holder.name.setText(listData.get(position).getName());

			// Each code dismisses the sheet first, then opens the matching confirmation or report
			// dialog; unknown codes do nothing.
			convertView.setOnClickListener(view -> {
				ViewHolder holder1 = (ViewHolder) view.getTag();
				if (holder1.opt.getCode().equals("delete")){
					dialogPlus.dismiss();
					showDeleteNewsfeedBox(holder1.opt.getNewsfeed());
				}else if (holder1.opt.getCode().equals("hide")){
					dialogPlus.dismiss();
					showHideNewsfeedBox(holder1.opt.getNewsfeed());
				}else if (holder1.opt.getCode().equals("reportar")){
					dialogPlus.dismiss();
					showReportNewsfeedBox(holder1.opt.getNewsfeed());
				}
			});
			return convertView;
		}

		class ViewHolder {
			NewsfeedOption opt;
			TextView name;
			ImageView icon;
		}
	}

	/**
	 * List adapter for the likers popup. Each row shows the avatar (or a gender-based default) and
	 * the full name, and a tap opens that user's profile.
	 */
	private class NewsfeedLikesAdapter extends BaseAdapter {

		private ArrayList<User> listData;
		private LayoutInflater layoutInflater;

		private NewsfeedLikesAdapter(Context aContext, ArrayList<User> listData) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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

			// A non-empty avatar loads from s3/avatars; otherwise gender "m" picks the male
			// default and any other value the female one.
			if (listData.get(position).getProfile().getAvatar() != null && !listData.get(position).getProfile().getAvatar().equals("")){
				Picasso.get().load(s3 + "/avatars/" + listData.get(position).getProfile().getAvatar())
						.placeholder(R.drawable.ic_timelapse_white_48dp)
						.error(R.drawable.baseline_account_circle_white_48)
						.config(Bitmap.Config.RGB_565)
						.fit()
						.centerCrop()
						.into(holder.avatar);
			}else if (listData.get(position).getProfile().getGender().equals("m")){
				Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
			}else{
				Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
			}

			holder.name.setText(listData.get(position).getFullname());
			convertView.setOnClickListener(view -> {
				Intent intent = new Intent(NewsfeedActivity.this, UserProfileActivity.class);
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
	 * Tree adapter for the comments popup. Nodes are identified by integer comment ids, and rows
	 * are looked up in listData by id. Each row offers like, reply and a long-press menu whose
	 * actions call the server, then change listData and the tree before refreshing. It writes the
	 * activity's _tipo and _reply_to to put the composer into reply mode.
	 */
	class SimpleStandardAdapter extends AbstractTreeViewAdapter<Integer> {
		private MaterialDialog editDialog;
        private ViewHolder holder;
		private MaterialDialog reportDialog;
		/**
		 * The entry these comments belong to, as passed in by doComment; deleteComment lowers its
		 * comment count.
		 */
		private Newsfeed newsfeed;
		private View popupView;
		private ArrayList<NewsfeedComment> listData;

		public SimpleStandardAdapter(Activity activity, Newsfeed _newsfeed, TreeStateManager<Integer> treeStateManager, View _popupView, ArrayList<NewsfeedComment> _listData, int numberOfLevels) {
			super(activity, treeStateManager, numberOfLevels);
			newsfeed = _newsfeed;
			popupView = _popupView;
			listData = _listData;
		}

		/**
		 * The argument is a tree node id, not a list index. The comment whose id string equals it
		 * is returned; if several match, the last one wins, and if none does, the result is null.
		 */
		@Override
		public NewsfeedComment getItem(int position) {
			NewsfeedComment com = null;
			for (NewsfeedComment c : listData){
				if (c.getId().equals(String.valueOf(position)))
					com = c;
			}
			return com;
		}

		@Override
		public View getNewChildView(final TreeNodeInfo<Integer> treeNodeInfo) {
			final RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_comments, null);
			return updateView(viewLayout, treeNodeInfo);
		}

		@Override
		public RelativeLayout updateView(final View view, final TreeNodeInfo<Integer> treeNodeInfo) {
			final RelativeLayout viewLayout = (RelativeLayout) view;
			// holder is replaced on each call, so listeners read their row's data back from view
			// tags instead of from this field.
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
			// A node id and its comment id are the same number, which lets getItem find the
			// comment for this row.
			holder.comment = getItem(treeNodeInfo.getId());

			if (holder.comment.getUser().getProfile().getAvatar() != null && !holder.comment.getUser().getProfile().getAvatar().equals("")){
				Picasso.get().load(s3 + "/avatars/" + holder.comment.getUser().getProfile().getAvatar())
						.placeholder(R.drawable.ic_timelapse_black_48dp)
						.error(R.drawable.baseline_account_circle_white_48)
						.config(Bitmap.Config.RGB_565)
						.fit()
						.centerCrop()
						.into(holder.avatar);
			}else if (holder.comment.getUser().getProfile().getGender().equals("m")){
				Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
			}else{
				Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
			}

			holder.name.setText(holder.comment.getUser().getFullname());
			holder.msg.setText(holder.comment.getText());
			// A tap on the message opens its first link; without a link nothing happens.
			holder.msg.setOnClickListener(v -> {
				String message = getItem(treeNodeInfo.getId()).getText();

				Pattern ptnLink = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
				"(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
				"[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

				Matcher matcherLink = ptnLink.matcher(message);
				String link="";
				while(matcherLink.find()){
					if (link.equals(""))
						link = message.substring(matcherLink.start(0), matcherLink.end(0));
				}

				if (!link.isEmpty()) {
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(this.getActivity(), Uri.parse(link.trim()));
				}
			});
			holder.time_ago.setText(holder.comment.getTimeAgo());
			// The like label starts in the oil colour and turns to the light primary colour when
			// the session user's id is in the comment's likes; these ids are already unquoted.
			holder.like.setTextColor(getResources().getColor(R.color.oil));

			if (holder.comment.getLikes().length() > 0){
				String[] likes = holder.comment.getLikes().split(",");
				for (int i = 0; i < likes.length; i++) {
					if (likes[i].equals(usuario.getId()))
						holder.like.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
				}
				holder.likes_count.setText(String.valueOf(likes.length));
				holder.thumbup.setVisibility(View.VISIBLE);
			}else{
				holder.likes_count.setText("");
				holder.thumbup.setVisibility(View.GONE);
			}

			holder.like.setTag(holder.comment);
			// The server toggles the like and returns the full likes array. The matching comment
			// in listData gets the new comma-joined string and the tree refreshes; errors are
			// ignored.
			holder.like.setOnClickListener(v -> {
				NewsfeedComment hold = (NewsfeedComment) v.getTag();
				String url = host + "newsfeed/comment/liked";
        		RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
        		StringRequest request = new StringRequest(Request.Method.POST, url,
				response -> {
					try {
						JSONObject object = new JSONObject(response);
						Iterator<?> keys = object.keys();
						Map<String, String> posts = new HashMap<>();
						while( keys.hasNext() ){
							String key = (String)keys.next();
							String value = object.getString(key);
							posts.put(key, value);
						}

						if ("OK".equals(posts.get("status"))){
							String _likes = "";
							JSONArray likes = new JSONArray(posts.get("likes"));
							for(int i = 0; i < likes.length(); i++){
								_likes += likes.get(i) + ",";
							}

							if (_likes.length() > 0)
								_likes = _likes.substring(0, _likes.length() - 1);

							for (int i = 0; i < listData.size(); i++) {
								if (listData.get(i).getId().equals(hold.getId())){
									listData.get(i).setLikes(_likes);
									refresh();
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				},
				error -> {}){
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("newsfeed_comment_id", hold.getId());
                        return params;
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
                queue.add(request);
			});

			// Reply puts the composer into reply mode. It highlights the link, stores the comment
			// id in _reply_to, shows the bar naming the author, and raises the keyboard. Cancel
			// restores the colour, hides the bar and returns to top-level mode.
			holder.reply.setTag(holder);
			holder.reply.setOnClickListener(v -> {
				ViewHolder hold = (ViewHolder) v.getTag();
				hold.reply.setTextColor(getResources().getColor(R.color.colorPrimaryLight));

				_tipo = "reply";
				_reply_to = hold.comment.getId();

				RelativeLayout respond_wrapper = (RelativeLayout)popupView.findViewById(R.id.respond_wrapper);
				EditText write = (EditText)popupView.findViewById(R.id.write);
				TextView to = (TextView)popupView.findViewById(R.id.to);
				respond_wrapper.setVisibility(View.VISIBLE);
				to.setText(hold.comment.getUser().getFullname());

				write.requestFocus();
				write.postDelayed(() -> {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(write, 0);
				}, 200);

				TextView cancel_reply = (TextView)popupView.findViewById(R.id.cancel_reply);
				cancel_reply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hold.reply.setTextColor(getResources().getColor(R.color.oil));
			    		SimpleStandardAdapter.this.notifyDataSetChanged();
						respond_wrapper.setVisibility(View.GONE);
						_tipo = "comment";
						_reply_to = "";
					}
				});
			});
			// Levels run from 0 to 5, and the reply link is hidden on level 5, so no reply can go
			// deeper than the six levels parseComments reads.
			if (treeNodeInfo.getLevel() >= LEVEL_NUMBER - 1)
				holder.reply.setVisibility(View.GONE);
			else
				holder.reply.setVisibility(View.VISIBLE);


			holder.msg_wrapper.setTag(holder.comment);
			// Long press: the comment's author gets copy, edit and delete, and anyone else gets
			// copy, hide and report. The chosen item is matched by its displayed text against the
			// same string resources.
			holder.msg_wrapper.setOnLongClickListener(v -> {
				NewsfeedComment hold1 = (NewsfeedComment) v.getTag();
				if (hold1.getUser().getId().equals(usuario.getId())){
					ArrayList<String> opts = new ArrayList<>();
					opts.add(getResources().getString(R.string.copy));
					opts.add(getResources().getString(R.string.edit));
					opts.add(getResources().getString(R.string.delete));

					new MaterialDialog.Builder(NewsfeedActivity.this)
					.title(getResources().getString(R.string.options))
					.items(opts)
					.itemsCallback((dialog, itemView, position, text) -> {
						if (text.equals(getResources().getString(R.string.copy))){
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("comment", hold1.getText());
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
						}else if (text.equals(getResources().getString(R.string.edit))){
							// The edit dialog stays open until updateComment gets OK and dismisses
							// it through editDialog.
							editDialog = new MaterialDialog.Builder(NewsfeedActivity.this)
							.title(getResources().getString(R.string.edit_comment))
							.content("\"" + hold1.getText() + "\"")
							.autoDismiss(false)
							.positiveText(R.string.update)
							.inputType(android.text.InputType.TYPE_CLASS_TEXT)
							.input(R.string.new_comment, R.string.empty, (dialog3, res) -> updateComment(hold1, res.toString().trim())).show();
						}else if (text.equals(getResources().getString(R.string.delete))){
							new MaterialDialog.Builder(NewsfeedActivity.this)
							.title(getResources().getString(R.string.delete_my_comment))
							.content(getResources().getString(R.string.confirm_delete_my_comment))
							.positiveText(getResources().getString(R.string.delete))
							.onPositive((dialog2, which) -> deleteComment(hold1))
							.negativeText(getResources().getString(R.string.cancel))
							.show();
						}
					})
					.negativeText(R.string.close)
					.show();
				}else{
					ArrayList<String> opts = new ArrayList<>();
					opts.add(getResources().getString(R.string.copy));
					opts.add(getResources().getString(R.string.hide));
					opts.add(getResources().getString(R.string.report_comment));

					new MaterialDialog.Builder(NewsfeedActivity.this)
					.title(getResources().getString(R.string.options))
					.items(opts)
					.itemsCallback((dialog, itemView, position, text) -> {
						if (text.equals(getResources().getString(R.string.copy))){
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("comment", hold1.getText());
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getActivity(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
						}else if (text.equals(getResources().getString(R.string.hide))){
							new MaterialDialog.Builder(NewsfeedActivity.this)
							.title(getResources().getString(R.string.hide_comment))
							.content(getResources().getString(R.string.confirm_hide_comment))
							.positiveText(getResources().getString(R.string.delete))
							.onPositive((dialog1, which) -> hideComment(hold1))
							.negativeText(getResources().getString(R.string.cancel))
							.show();
						}else if (text.equals(getResources().getString(R.string.report_comment))){
							// Reporting needs a non-empty reason: empty input shows a toast and
							// leaves the dialog open, and reportComment dismisses the dialog on
							// OK.
							reportDialog = new MaterialDialog.Builder(NewsfeedActivity.this)
							.title(getResources().getString(R.string.report_comment))
							.content(R.string.why_report_this_comment)
							.autoDismiss(false)
							.positiveText(R.string.send)
							.inputType(android.text.InputType.TYPE_CLASS_TEXT)
							.input(R.string.motivo, R.string.empty, (dialog3, res) -> {
								if (!res.toString().isEmpty()){
									reportComment(hold1, res.toString().trim());
								}else{
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_motivo), Toast.LENGTH_SHORT).show();
								}
							}).show();
						}
					})
					.negativeText(R.string.close)
					.show();
				}
				return true;
			});

			return viewLayout;
		}

		/**
		 * Only nodes with children are passed on to the base class, so taps on leaf rows are
		 * ignored.
		 */
		@Override
		public void handleItemClick(View view, Object id) {
			TreeNodeInfo<Integer> infos = getManager().getNodeInfo((Integer) id);
			if (infos.isWithChildren()) {
				super.handleItemClick(view, id);
			}
		}

		/**
		 * Row ids are the tree ids at each position, not list indexes.
		 */
		@Override
		public long getItemId(int position) {
			return getTreeId(position);
		}

		/**
		 * Sends the new text. On OK the edit dialog closes, the text of the matching comment in
		 * listData is replaced and the tree refreshes; network errors are ignored.
		 */
		private void updateComment(NewsfeedComment h, String new_comment) {
			String url = host + "newsfeed/comment/update";
			Log.e("URL", url);
			RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
			StringRequest request = new StringRequest(Request.Method.POST, url,
			response -> {
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}

					if ("OK".equals(posts.get("status"))){
						editDialog.dismiss();
						for (int i = 0; i < listData.size(); i++) {
							if (listData.get(i).getId().equals(h.getId())){
								listData.get(i).setText(new_comment);
								break;
							}
						}
						refresh();
						Toast.makeText(getActivity(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), posts.get("error"), Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			},
			error -> {

			}){
	        	@Override
        		protected Map<String, String> getParams() {
	        		Map<String, String> params = new HashMap<>();
		            params.put("token", usuario.getAuthToken());
		            params.put("newsfeed_comment_id", h.getId());
            		params.put("text", new_comment);
            		return params;
        		}
        	};

			request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
			queue.add(request);
		}

		/**
		 * Hides a comment for this user. On OK its entry is removed from listData and its node and
		 * all descendants from the tree, so its id must parse as an integer. The entry's comment
		 * count is left unchanged.
		 */
		private void hideComment(NewsfeedComment h) {
			showProgress(getResources().getString(R.string.hiding));
			String url = host + "newsfeed/comment/hide";
			Log.e("URL", url);
			RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
			StringRequest request = new StringRequest(Request.Method.POST, url,
			response -> {
				progressDialog.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}

					if ("OK".equals(posts.get("status"))){
						for (int i = 0; i < listData.size(); i++) {
							if (listData.get(i).getId().equals(h.getId())){
								listData.remove(i);
								getManager().removeNodeRecursively(Integer.parseInt(h.getId()));
								break;
							}
						}
						refresh();
					}else{
						Toast.makeText(getActivity(), posts.get("error"), Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			},
			error -> {
				if (progressDialog != null){
					progressDialog.dismiss();
				}
			}){
	        	@Override
        		protected Map<String, String> getParams() {
	        		Map<String, String> params = new HashMap<>();
		            params.put("token", usuario.getAuthToken());
		            params.put("newsfeed_comment_id", h.getId());
            		return params;
        		}
        	};

			request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
			queue.add(request);
		}

		/**
		 * Sends the reason. On OK the report dialog is dismissed; otherwise the server's error
		 * text is shown and the dialog stays open.
		 */
		private void reportComment(NewsfeedComment h, String motivo) {
			showProgress(getResources().getString(R.string.sending));
			String url = host + "newsfeed/comment/report";
			Log.e("URL", url);
			RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
			StringRequest request = new StringRequest(Request.Method.POST, url,
			response -> {
				progressDialog.dismiss();
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}

					if ("OK".equals(posts.get("status"))){
						reportDialog.dismiss();
						Toast.makeText(getActivity(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getActivity(), posts.get("error"), Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			},
			error -> {
				if (progressDialog != null){
					progressDialog.dismiss();
				}
			}){
	        	@Override
        		protected Map<String, String> getParams() {
	        		Map<String, String> params = new HashMap<>();
		            params.put("token", usuario.getAuthToken());
		            params.put("newsfeed_comment_id", h.getId());
		            params.put("motivo", motivo);
            		return params;
        		}
        	};

			request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
			queue.add(request);
		}

		/**
		 * Deletes the user's own comment. On OK it is removed from listData and its subtree from
		 * the tree; the entry's comment count then drops by one, the entry is saved, and the main
		 * screen is rebound.
		 */
		private void deleteComment(NewsfeedComment h){
		    String url = host + "newsfeed/comment/delete";
		    RequestQueue queue = HelperUtil.getRequestQueue(NewsfeedActivity.this);
		    StringRequest request = new StringRequest(Request.Method.POST, url,
		    response -> {
				try {
					JSONObject object = new JSONObject(response);
					Iterator<?> keys = object.keys();
					Map<String, String> posts = new HashMap<>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = object.getString(key);
						posts.put(key, value);
					}

					if ("OK".equals(posts.get("status"))){
						for (int i = 0; i < listData.size(); i++) {
							if (listData.get(i).getId().equals(h.getId())){
								listData.remove(i);

								getManager().removeNodeRecursively(Integer.parseInt(h.getId()));
								newsfeed.comments -= 1;
								newsfeed.save();
								bind();
								break;
							}
						}
						refresh();
					}else{
						Toast.makeText(getActivity(), posts.get("error"), Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
		            e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			},
			error -> {

			}){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("newsfeed_comment_id", h.getId());
                    return params;
                }
            };

		    request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		    queue.add(request);
		}

		/**
		 * Per-row view references plus the comment shown; the reply listener reads this holder
		 * back from its tag.
		 */
		class ViewHolder {
			RelativeLayout msg_wrapper;
			ImageView avatar, thumbup;
			TextView name, msg, time_ago, like, likes_count, reply;
			NewsfeedComment comment;
		}
	}
}

/*
 * Runs one chat conversation. It rebuilds the logged-in user from the session and builds a Chat
 * from intent extras. It then calls chat/load, which stores the chat and room ids, fills the
 * header and reference card by chat type, and attaches the message fragment. Messages of every
 * kind are posted over HTTP, and the server's stored copy is then relayed on the shared socket.
 * Socket listeners drive the presence icon and the typing label in a custom action bar. Every
 * request and emit reads unomas.currentChat, so nothing can be sent until loadChat has set its ids
 * and enabled the send button; recording, attachments, money transfer and block or report flows
 * are side paths that end in sendMessage or in their own request.
 */
package ec.unomas.app.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.camera.CameraActivity;
import ec.unomas.app.dialogs.ReferencePopupFragment;
import ec.unomas.app.models.Archivo;
import ec.unomas.app.models.AssetCategory;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Chat;
import ec.unomas.app.models.ChatMessage;
import ec.unomas.app.models.Contact;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Job;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Post;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Quote;
import ec.unomas.app.models.Ref;
import ec.unomas.app.models.Stream;
import ec.unomas.app.models.TaxiRequest;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public methods (sendLocation, sendContacts, videoSelected, changeStatus, typingChange,
 * setToolbar) act on whatever chat is in unomas.currentChat. They assume loadChat has already
 * stored the chat and room ids there, and they do no state checks of their own.
 */
public class ChatActivity extends AppCompatActivity {

	/**
	 * Application object cast in onCreate. Its currentChat and chatFragment fields are the state
	 * shared with the message fragment, and every request body and socket payload below reads
	 * them.
	 */
	private UNOMAS unomas;
	/**
	 * Menu items captured in onPrepareOptionsMenu. They stay null until the menu is prepared, and
	 * findItem yields null for any item the inflated menu resource lacks. loadLocking and
	 * checkEmployee change their visibility from network callbacks.
	 */
	private MenuItem actionChangeEmployee,actionBloquear, actionDesbloquear, mSearchAction;
	/**
	 * Socket taken from the application object, so it outlives this screen. Listeners are attached
	 * in onCreate and detached by event name in onDestroy.
	 */
	private Socket mSocket;

	/**
	 * Chat built from intent extras in onCreate and assigned to unomas.currentChat, so at that
	 * point both names refer to the same object. The loaders compare chat.getUserId() with
	 * employee ids to decide ownership.
	 */
	private Chat chat;
	/**
	 * Logged-in user rebuilt from the session. Its auth token is the 'token' parameter of every
	 * request, and its id registers this client on the socket and names recording files.
	 */
	private User usuario;

	/**
	 * True while the action bar shows the search field. handleMenuSearch flips it, and
	 * onBackPressed closes the search before leaving the screen.
	 */
	private boolean isSearchOpened = false;
	private EditText edtSeach;
	private FragmentManager fm;
	private MaterialDialog chooseEmployeeDialog;
	private ImageView _smiley, _attach, _close;
	private RelativeLayout rootView, _writeWrapper, _ref_wrapper;
	private TextView _ref_title, _ref_description, _ref_price;
	private ImageView _ref_image;
	/**
	 * Request code used by showAttachFileDialog; its result is sent as a 'file' message.
	 * pickVideo uses PICK_VIDEO_REQUEST, whose result goes through videoSelected.
	 */
	private static final int PICK_FILE_REQUEST = 11;
	private static final int PICK_VIDEO_REQUEST = 12;
	private static final int PERMISSION_REQUESTS = 1;
	private ChatUtil chatUtil;
	/**
	 * receiver mirrors the last title given to setToolbar. host is the API base URL that every
	 * endpoint path is appended to. s3Url is the base for the avatars, photos, companies, images
	 * and videos paths.
	 */
	private String receiver,host, s3Url;
	/**
	 * Coordinates stored by sendLocation and read only when sendMessage builds the parameters of a
	 * 'location' message.
	 */
	private double lat,lng;

	/**
	 * Employee shown in the header, set by setEmployeeToolbar. When it is non-null, closing the
	 * search rebuilds the header from this employee instead of from the tb_ values.
	 */
	private Employee _employee = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Path of the current voice recording, built as <external cache dir>/<user id>_<epoch ms>.3gp.
	 * Both recording flows write it and sendMessage reads it for 'audio'. Because it is static,
	 * every instance of this activity shares it.
	 */
	private static String mFileName;
	/**
	 * sendBtn doubles as a record button while the input is empty. record_btn exists only inside
	 * the audio dialog and is looked up again each time that dialog is built.
	 */
	private FloatingActionButton sendBtn,record_btn;
	/**
	 * handler carries socket callbacks onto the main thread; mHandler runs the typing, status and
	 * timer runnables. Both are created on the main thread, so both post to the main looper.
	 */
	private Handler handler = new Handler(), mHandler;

	private EmojiconEditText message;
	/**
	 * True while the input is empty; a tap on sendBtn then records audio instead of sending text.
	 * The text watcher keeps it in step with the field.
	 */
	private boolean do_record = true;
	/**
	 * Recorder state: 0 idle, 1 recording, 2 recorded and stopped, 3 playing back. States 2 and 3
	 * occur only in the dialog flow. recordAudio, recordAction and the dialog callbacks all read
	 * and write it.
	 */
	private int record_state = 0;
	private User customer;
	SessionManager session;
	/**
	 * Timer inputs for updateTimerThread. startHTime is the uptime when recording or playback
	 * began. timeSwapBuff is always reset to 0, so the shown time is simply now minus start.
	 */
	private long
			startHTime = 0L,
			timeInMilliseconds = 0L,
			timeSwapBuff = 0L,
			updatedTime = 0L;

	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
	/**
	 * Last values passed to setToolbar: title, subtitle, avatar file name and gender. They let the
	 * header be rebuilt after a search, and the block dialogs use tb_t as the other person's name.
	 */
	private String
			tb_t = "",
			tb_s = "",
			tb_a = "",
			tb_g = "";

	/**
	 * Wallet balance in USD from loadAmount. It stays 0.0 until that response arrives, so until
	 * then showAmountBox refuses every positive amount.
	 */
	private Double saldo = 0.0;
	private ProgressDialog progressDialog;
	private MaterialDialog confirmTransactionDialog;
	/**
	 * Duration label inside the audio dialog. It is null until showAttachAudioDialog runs; the
	 * timer and the stop handlers write it.
	 */
	private TextView _duracion = null;

	/**
	 * Content URIs chosen for a 'file' or an 'image' message. sendMessage reads them only when
	 * Volley builds the request body, so they must not change before then.
	 */
	private Uri _file_uri = null, _photo_uri = null;
	/**
	 * _record_duration holds the inline recording length as mm:ss. _photo_ext picks the image
	 * upload path: JPG goes through a file path, other formats through the content provider.
	 * selectedVideoPath is set by videoSelected.
	 */
	private String _record_duration = "00:00", _photo_ext = "JPG", selectedVideoPath;
	/**
	 * Null until the first successful loadChat adds ChatFragment. Later loads call
	 * unomas.chatFragment.reload() instead of adding a second fragment.
	 */
	private Fragment chatFragment = null;
	/**
	 * Business parsed by the reference loaders. While it is null, the change-employee menu action
	 * does nothing.
	 */
	private Business _biz = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Stores this instance on the application object, where code outside this class can reach
		// it. The field holds whichever ChatActivity ran onCreate last.
		unomas = (UNOMAS) getApplication();
		unomas.chatActivity = this;

		chatUtil = new ChatUtil(this);


		session = new SessionManager(getApplicationContext());
		// Session keys read here: _id, auth_token, first_name, last_name, avatar and lang. lang is
		// later compared with "EN" in loadJob to order the job title.
		HashMap<String, String> user = session.getUserDetails();
		usuario = new User();
		usuario.setId(user.get("_id"));
		usuario.setAuthToken(user.get("auth_token"));
		usuario.setFirstName(user.get("first_name"));
		usuario.setLastName(user.get("last_name"));
		usuario.getProfile().setAvatar(user.get("avatar"));
		usuario.getProfile().setLang(user.get("lang"));

		// Listeners are attached before the 'register' emit. onReconnect repeats that emit with
		// the same user id after every reconnect.
		mSocket = unomas.getSocket();
		mSocket.on("reconnect", onReconnect);
		mSocket.on("entry", onEntry);
		mSocket.on("leave", onLeave);
		mSocket.on("connected", onConnected);
		mSocket.on("disconnected", onDisconnected);
		mSocket.on("is_onroom", isOnRoom);
		mSocket.on("typing", onTyping);
		mSocket.on("stop_typing", onStopTyping);
		mSocket.emit("register", usuario.getId());
		// Without a 'type' extra, the screen was opened from a data URI. The first row's DATA2
		// column is taken as the other user's id, and extras are filled in so the rest of onCreate
		// treats it as a 'user' chat with empty biz and ref ids.
		if(!getIntent().hasExtra("type")) {
			if(getIntent().getData() != null) {
				Uri uri = getIntent().getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				// With no row, the type extra stays unset and the screen is closed.
				if (cursor.moveToNext()) {
					String user_id = cursor.getString(cursor.getColumnIndex("DATA2"));
					getIntent().putExtra("type", "user");
					getIntent().putExtra("biz_id", "");
					getIntent().putExtra("ref_id", "");
					getIntent().putExtra("usuario_id", user_id);
				}
				cursor.close();
				if (!getIntent().hasExtra("type")) {
					finish();
					return;
				}
			}else{
				finish();
				return;
			}
		}

		s3Url = getString(R.string.s3);
		host = getString(R.string.api_url);
		fm = getSupportFragmentManager();
		chat = new Chat();
		// A user_id extra sets the chat owner when someone else's conversation is opened;
		// otherwise the logged-in user owns it. The loaders treat this id as the owner when
		// matching business employees.
		if (getIntent().hasExtra("user_id")){
			chat.setUserId(getIntent().getStringExtra("user_id"));
		}else{
			chat.setUserId(usuario.getId());
		}
		chat.setType(getIntent().getStringExtra("type"));
		chat.setBizId(getIntent().getStringExtra("biz_id"));
		chat.setRefId(getIntent().getStringExtra("ref_id"));
		chat.setUsuarioId(getIntent().getStringExtra("usuario_id"));
		unomas.currentChat = chat;

		_writeWrapper = (RelativeLayout) findViewById(R.id.writeWrapper);
		// Any 'readonly' extra, whatever its value, hides the input row. onCreateOptionsMenu also
		// gives such chats the plain menu.
		if(getIntent().hasExtra("readonly")){
			_writeWrapper.setVisibility(View.GONE);
		}


		// Placeholder header. Because its title equals the loading string, setToolbar skips the
		// is_onroom query until a real name arrives, and "m" picks the male default avatar.
		setToolbar(
				getResources().getString(R.string.loading),
				getResources().getString(R.string.loading),
				"",
				"m"
		);


		mHandler = new Handler();

		sendBtn = (FloatingActionButton) findViewById(R.id.sendBtn);
		// Stays disabled until loadChat succeeds, because sendMessage posts the chat id that call
		// stores.
		sendBtn.setEnabled(false);
		message = (EmojiconEditText) findViewById(R.id.message);
		// The keyboard's send action always sends text. With an empty input, sendMessage only
		// refocuses the field, so this path never starts a recording.
		message.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage("text", null);
				return true;
			}
			return false;
		});
		message.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {


			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Every keystroke emits 'typing' with the room id and the other party's id, then
				// pushes the stop_typing emit 5 s into the future. Keys at 0, 2 and 3 s produce a
				// single stop_typing at 8 s.
				try {
					JSONObject info = new JSONObject();
					info.put("room_id", unomas.currentChat.getRoomId());
					info.put("user_id", unomas.currentChat.getUsuarioId());
					mSocket.emit("typing", info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler.removeCallbacks(stopTyping);
				mHandler.postDelayed(stopTyping, 5000);
				// Clearing the field, including the setText("") done by sendMessage, switches the
				// button back to record mode with the mic icon.
				if(s.toString().equals("")){
					do_record = true;
					sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
				} else {
					do_record = false;
					sendBtn.setImageResource(R.drawable.ic_send_white_36dp);
				}
			}
		});
		// Handles images inserted from the keyboard. The MIME type picks the extension; anything
		// other than gif, png or webp falls back to JPG, which sendMessage uploads through a file
		// path rather than the content provider.
		message.setKeyBoardInputCallbackListener((inputContentInfo, flags, opts) -> {
			_photo_uri = inputContentInfo.getContentUri();
			if(inputContentInfo.getDescription().hasMimeType("image/gif"))
				_photo_ext = "GIF";
			else if(inputContentInfo.getDescription().hasMimeType("image/png"))
				_photo_ext = "PNG";
			else if(inputContentInfo.getDescription().hasMimeType("image/webp"))
				_photo_ext = "WEBP";
			else
				_photo_ext = "JPG";
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploading_image), Toast.LENGTH_SHORT).show();
			sendMessage("image", null);
		});
		// One button, two actions, chosen by do_record, which the text watcher sets.
		sendBtn.setOnClickListener(v -> {
			if (do_record){
				recordAudio();
			}else{
				sendMessage("text", null);
			}
		});

		int color = Color.parseColor("#666666");

		_smiley = (ImageView) findViewById(R.id.smiley);
		_attach = (ImageView) findViewById(R.id.attach);
		_smiley.setColorFilter(color);
		_attach.setColorFilter(color);
		rootView = (RelativeLayout) findViewById(R.id.root_view);
		// Emoji popup bound to the root layout, the input field and the smiley icon.
		EmojIconActions emojIcon=new EmojIconActions(this,rootView,message,_smiley);
		emojIcon.ShowEmojIcon();
		_attach.setOnClickListener(v -> openAttachDialog());


		_ref_wrapper = (RelativeLayout) findViewById(R.id.ref_wrapper);
		_ref_image = (ImageView) findViewById(R.id.ref_image);
		_ref_title = (TextView) findViewById(R.id.ref_title);
		_ref_description = (TextView) findViewById(R.id.ref_description);
		_ref_price = (TextView) findViewById(R.id.ref_price);
		_close = (ImageView) findViewById(R.id.ref_close);

		_ref_wrapper.setVisibility(View.GONE);

		// resetCount runs first, then two independent requests are queued. loadChat's response
		// drives the rest of the setup: ids, reference card, fragment and menu visibility.
		chatUtil.resetCount();
		loadAmount();
		loadChat();

		// Asks only for camera, internet and storage. Microphone permission is requested when
		// recording starts.
		if (!allPermissionsGranted()) {
			getRuntimePermissions();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Readonly and employee chats always get the plain menu. Otherwise support, biz, job, item
		// and post chats get menu_biz_chat, and every other type gets menu_chat.
		if(getIntent().hasExtra("readonly")) {
			getMenuInflater().inflate(R.menu.menu_chat, menu);
		} else if(getIntent().hasExtra("employee")) {
			getMenuInflater().inflate(R.menu.menu_chat, menu);
		}else if (unomas.currentChat.getType().equals("support") || unomas.currentChat.getType().equals("biz")
				|| unomas.currentChat.getType().equals("job") || unomas.currentChat.getType().equals("item")
				|| unomas.currentChat.getType().equals("post")) {
			getMenuInflater().inflate(R.menu.menu_biz_chat, menu);
		}else{
			getMenuInflater().inflate(R.menu.menu_chat, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		// Up navigation just finishes. The other items run their action and then fall through to
		// super.
		if (id == android.R.id.home) {
			finish();
			return true;
		}else if (id == R.id.action_change_employee) {
			// _biz is set only after a reference loader succeeds, so a tap before that is ignored.
			if(_biz != null)
				changeCurrentEmployee();
		} else if (id == R.id.action_search) {
			handleMenuSearch();
		} else if (id == R.id.action_reportar) {
			showReportarBox();
		} else if (id == R.id.action_bloquear) {
			showBloquearBox();
		} else if (id == R.id.action_desbloquear) {
			showDesbloquearBox();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item references are refreshed each time the menu is prepared. Any of them can be null
		// when the inflated menu lacks that id.
		mSearchAction = menu.findItem(R.id.action_search);
		actionBloquear = menu.findItem(R.id.action_bloquear);
		actionDesbloquear = menu.findItem(R.id.action_desbloquear);
		actionChangeEmployee = menu.findItem(R.id.action_change_employee);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggles between the chat header and a search field in the action bar. Opening replaces the
	 * header view, so the status and typing views are gone while searching. Closing rebuilds the
	 * header from _employee or the tb_ values and clears the fragment's search term.
	 */
	protected void handleMenuSearch(){
		ActionBar action = getSupportActionBar();

		if(isSearchOpened){
			if(_employee != null){
				setEmployeeToolbar(_employee);
			}else{
				setToolbar(tb_t, tb_s, tb_a, tb_g);
			}
			hideKeyboard(this);
			mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_search_white_48));
			// The fragment's term is cleared and its list reloaded 300 ms after the search closes.
			handler.postDelayed(() -> {
				if (unomas.chatFragment != null) {
					unomas.chatFragment._search = "";
					unomas.chatFragment.reload();
				}
			}, 300);

			isSearchOpened = false;
		}else{
			Objects.requireNonNull(action).setDisplayShowCustomEnabled(true);
			action.setCustomView(R.layout.search_bar);
			action.setDisplayShowHomeEnabled(false);

			edtSeach = action.getCustomView().findViewById(R.id.edtSearch);
			edtSeach.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Submitting a search stores the trimmed text on the fragment and reloads it.
					// The filtering itself happens in the fragment, not here.
					if (unomas.chatFragment != null) {
						unomas.chatFragment._search = edtSeach.getText().toString().trim();
						unomas.chatFragment.reload();
					}
					return true;
				}
				return false;
			});
			edtSeach.requestFocus();

			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			Objects.requireNonNull(im).showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);
			mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_close_white_48));
			isSearchOpened = true;
		}
	}

	/**
	 * Uses the focused view's window token. With nothing focused, a throwaway View stands in, so
	 * there is always a view to ask for a token.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (unomas.chatActivity == this) unomas.chatActivity = null;
		// off(event) removes every listener registered for that event name on the shared socket,
		// not only the ones this activity added.
		mSocket.off("reconnect");
		mSocket.off("entry");
		mSocket.off("leave");
		mSocket.off("connected");
		mSocket.off("disconnected");
		mSocket.off("is_onroom");
		mSocket.off("typing");
		mSocket.off("stop_typing");
		try {
			// 'leave' is emitted only once loadChat has stored a room id. Its payload carries
			// the logged-in user's id, as 'entry' does.
			if (chat != null && !unomas.currentChat.getRoomId().isEmpty()) {
				JSONObject info = new JSONObject();
				info.put("room_id", unomas.currentChat.getRoomId());
				info.put("user_id", usuario.getId());
				mSocket.emit("leave", info);
				Log.e("EMIT LEAVE", info.toString());
			}
		} catch (JSONException e) {
			Log.e("ERROR", e.getMessage());
		}
	}

	/**
	 * Builds the attachment popup. Each option dismisses the popup and starts its own flow; camera
	 * and gallery images end in sendMessage("image") once the picker returns a URI.
	 */
	private void openAttachDialog(){
		AttachmentPopup pp = new AttachmentPopup(rootView, this, _attach);

		pp.setOnVideoClickListener(v -> {
			// On API 21 and below, video goes straight to CameraActivity; newer devices get the
			// camera-or-gallery chooser.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
				pp.dismissWindow();
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("origen", "ChatActivity");
				startActivity(intent);
			} else {
				showSelectVideoSourceBox();
			}
		});
		pp.setOnMoneyClickListener(v -> {
			pp.dismissWindow();
			showAmountBox();
		});
		pp.setOnDocumentClickListener(v -> {
			pp.dismissWindow();
			showAttachFileDialog();
		});
		pp.setOnAudioClickListener(v -> {
			pp.dismissWindow();
			showAttachAudioDialog();
		});
		pp.setOnLocationClickListener(v -> {
			pp.dismissWindow();
			// Location and contacts are chosen in separate activities. This class exposes
			// sendLocation and sendContacts, which act on the current chat.
			Intent intent = new Intent(getApplicationContext(), SendLocationActivity.class);
			intent.putExtra("origen", "ChatActivity");
			startActivity(intent);
		});
		pp.setOnContactClickListener(v -> {
			pp.dismissWindow();
			Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
			startActivity(intent);
		});
		pp.setOnCamaraClickListener(v -> {
			pp.dismissWindow();
			// The picked URI is stored in _photo_uri before sending, because sendMessage reads
			// that field rather than taking an argument.
			PickerBuilder picker = new PickerBuilder(this, PickerBuilder.SELECT_FROM_CAMERA).setOnImageReceivedListener(imageUri -> {
				_photo_uri = imageUri;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploading_photo), Toast.LENGTH_SHORT).show();
				sendMessage("image", null);
			}).setImageName("photo")
					.setImageFolderName("unomas")
					.setCropScreenColor(Color.RED);
			picker.start();

		});
		pp.setOnGalleryClickListener(v -> {
			pp.dismissWindow();
			PickerBuilder picker = new PickerBuilder(this, PickerBuilder.SELECT_FROM_GALLERY).setOnImageReceivedListener(imageUri -> {
				_photo_uri = imageUri;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploading_photo), Toast.LENGTH_SHORT).show();
				sendMessage("image", null);
			}).setImageName("photo")
					.setImageFolderName("unomas")
					.setCropScreenColor(Color.RED);
			picker.start();
		});

	}

	/**
	 * Dialog offering camera or gallery. The camera button works only on API 21 and below and
	 * shows a not-supported toast elsewhere; the gallery button opens pickVideo.
	 */
	public void showSelectVideoSourceBox() {
		final MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.add_video_from))
				.customView(R.layout.dialog_add_video, false)
				.negativeText(getResources().getString(R.string.cancel))
				.build();
		ImageButton btn_camera = (ImageButton) dialog.getCustomView().findViewById(R.id.camera);
		btn_camera.setOnClickListener(v -> {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
				dialog.dismiss();
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("origen", "ChatActivity");
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_device_not_support_this_feature), Toast.LENGTH_SHORT).show();
			}
		});
		ImageButton btn_gallery = (ImageButton) dialog.getCustomView().findViewById(R.id.gallery);
		btn_gallery.setOnClickListener(v -> {
			dialog.dismiss();
			pickVideo();
		});
		dialog.show();
	}

	private void pickVideo() {
		// Only MP4 is offered to the picker.
		final String[] SUPPORTED_FORMATS = {"video/mp4",};
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// API 19 and later take the type list through EXTRA_MIME_TYPES. Older versions get the
		// types joined by '|' with the trailing bar cut, so {"video/mp4"} becomes "video/mp4".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.setType(SUPPORTED_FORMATS[0]);
			intent.putExtra(Intent.EXTRA_MIME_TYPES, SUPPORTED_FORMATS);
		} else {
			String format = "";
			for (int i = 0, len = SUPPORTED_FORMATS.length; i < len; i++) {
				format += SUPPORTED_FORMATS[i] + "|";
			}
			intent.setType(format.substring(0, format.length() - 1));
		}
		// The result arrives in onActivityResult under PICK_VIDEO_REQUEST.
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_video)), PICK_VIDEO_REQUEST);
	}

	/**
	 * Checks a chosen video and sends it; the work runs 1 s later on mHandler. A video without a
	 * duration, or one that cannot be read, is refused with a toast.
	 */
	public void videoSelected(Uri uri){
		mHandler.postDelayed(() -> {
			try {
				selectedVideoPath = FilePath.getPath(this, uri);
				if (selectedVideoPath != null && !selectedVideoPath.equals("")) {
					MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
					// The duration comes back as a string of milliseconds.
					String out;
					try {
						metaRetriever.setDataSource(this, uri);
						out = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					} finally {
						metaRetriever.release();
					}
					// A file whose metadata has no duration is refused as not valid.
					if (out == null) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
						return;
					}
					long duration = Long.parseLong(out);
					// The value tested is the duration divided by 60000, which gives whole
					// minutes. 200000 ms gives 3 and the video is sent; 240000 ms gives 4 and it
					// is refused.
					long seconds = duration/60000;
					if(seconds <= 3) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending_video), Toast.LENGTH_SHORT).show();
						// sendMessage reads selectedVideoPath, which is set just above.
						sendMessage("video", null);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_too_long), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
			}
		}, 1000);
	}


	/**
	 * Socket callbacks arrive off the main thread, so each listener hops to it before touching
	 * views. The payload is flattened into a string map. Status 1 is shown only when both the room
	 * id and the other party's id match the current chat.
	 */
	private Emitter.Listener onEntry = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			Log.e("ON ENTRY", String.valueOf(args[0]));
			JSONObject data = new JSONObject(String.valueOf(args[0]));
			Iterator<String> it = data.keys();
			Map<String, String> map = new HashMap<>();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, data.getString(key));
			}
			String room_id = map.get("room_id");
			String user_id = map.get("user_id");

			if (unomas.currentChat.getRoomId().equals(room_id) &&
					unomas.currentChat.getUsuarioId().equals(user_id)) {
				changeStatus(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}));

	/**
	 * Same matching as onEntry. The other party leaving this room shows status 2.
	 */
	private Emitter.Listener onLeave = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			JSONObject data = new JSONObject(String.valueOf(args[0]));
			Iterator<String> it = data.keys();
			Map<String, String> map = new HashMap<>();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, data.getString(key));
			}
			String room_id = map.get("room_id");
			String user_id = map.get("user_id");

			if (unomas.currentChat.getRoomId().equals(room_id) &&
					unomas.currentChat.getUsuarioId().equals(user_id)) {
				changeStatus(2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}));


	/**
	 * Here args[0] is a bare user id, not JSON. The other party coming online shows status 2, and
	 * onDisconnected below shows status 3 when that party goes offline.
	 */
	private Emitter.Listener onConnected = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			String user_id = String.valueOf(args[0]);
			if (unomas.currentChat.getUsuarioId().equals(user_id)) {
				changeStatus(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}));

	private Emitter.Listener onDisconnected = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			String user_id = String.valueOf(args[0]);
			if (unomas.currentChat.getUsuarioId().equals(user_id)) {
				changeStatus(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}));


	/**
	 * The server's answer to emitIsOnRoom is used directly as the status code. A non-numeric value
	 * throws NumberFormatException inside the posted runnable.
	 */
	private Emitter.Listener isOnRoom = args -> handler.post(() -> runOnUiThread(() -> {
		int status = Integer.parseInt(String.valueOf(args[0]));
		changeStatus(status);
	}));

	/**
	 * Looks up the status icon 500 ms later in whatever custom view the action bar holds then. 1
	 * shows online, 2 outline, and any other value offline. While the search bar is showing, the
	 * lookup fails and the error is only logged.
	 */
	public void changeStatus(int status) {
		mHandler.postDelayed(() -> {
			try {
				ImageView _status = getSupportActionBar().getCustomView().findViewById(R.id.status);
				if (status == 1) {
					_status.setImageDrawable(getResources().getDrawable(R.drawable.status_online));
				} else if (status == 2) {
					_status.setImageDrawable(getResources().getDrawable(R.drawable.status_outline));
				} else {
					_status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));
				}
			}catch (Exception e){
				Log.e("ERROR", e.getMessage());
			}
		}, 500);
	}

	/**
	 * Tells the room this user stopped typing. The text watcher runs it 5 s after the last key,
	 * and sendMessage runs it right after a successful send.
	 */
	private Runnable stopTyping = new Runnable() {
		@Override
		public void run() {
			try{
				JSONObject info = new JSONObject();
				info.put("room_id", unomas.currentChat.getRoomId());
				info.put("user_id", unomas.currentChat.getUsuarioId());
				mSocket.emit("stop_typing", info);
			}catch (Exception e){
				Log.e("ERROR", e.getMessage());
			}
		}
	};

	/**
	 * Matches on room id only, unlike onEntry. 'typing' swaps the subtitle for the typing label,
	 * and 'stop_typing' below swaps it back.
	 */
	private Emitter.Listener onTyping = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			JSONObject data = new JSONObject(String.valueOf(args[0]));
			Iterator<String> it = data.keys();
			Map<String, String> map = new HashMap<>();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, data.getString(key));
			}
			String room_id = map.get("room_id");

			if (unomas.currentChat.getRoomId().equals(room_id)) {
				typingChange(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}));

	private Emitter.Listener onStopTyping = args -> handler.post(() -> runOnUiThread(() -> {
		try {
			JSONObject data = new JSONObject(String.valueOf(args[0]));
			Iterator<String> it = data.keys();
			Map<String, String> map = new HashMap<>();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, data.getString(key));
			}
			String room_id = map.get("room_id");

			if (unomas.currentChat.getRoomId().equals(room_id)) {
				typingChange(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}));

	/**
	 * Runs on mHandler and reads the current header view, so it expects the chat header, not the
	 * search bar, to be the action bar's custom view.
	 */
	public void typingChange(Boolean typing) {
		mHandler.post(() -> {
			ActionBar _toolbar = getSupportActionBar();
			TextView _subtitle = _toolbar.getCustomView().findViewById(R.id.toolbar_subtitle);
			TextView _typing = _toolbar.getCustomView().findViewById(R.id.typing);
			if (typing) {
				_subtitle.setVisibility(View.GONE);
				_typing.setVisibility(View.VISIBLE);
			} else {
				_subtitle.setVisibility(View.VISIBLE);
				_typing.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Re-sends the user id after a reconnect so the socket stays registered for this user.
	 */
	private Emitter.Listener onReconnect = args -> handler.post(() -> mSocket.emit("register", usuario.getId()));

	/**
	 * Announces the logged-in user in the room. It is posted once per successful loadChat, after
	 * the room id has been stored.
	 */
	private Runnable emitEntry = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject info = new JSONObject();
				info.put("room_id", unomas.currentChat.getRoomId());
				info.put("user_id", usuario.getId());
				mSocket.emit("entry", info);
			} catch (JSONException e) {
				Log.e("ERROR", e.getMessage());
			}
		}
	};

	/**
	 * Asks whether the other party is in the room; the answer comes back through isOnRoom.
	 * setToolbar posts it for real titles and setEmployeeToolbar posts it every time.
	 */
	private Runnable emitIsOnRoom = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject info = new JSONObject();
				info.put("room_id", unomas.currentChat.getRoomId());
				info.put("user_id", unomas.currentChat.getUsuarioId());
				Log.e("EMIT_ONROOM", info.toString());
				mSocket.emit("is_onroom", info);
			} catch (JSONException e) {
				Log.e("ERROR", e.getMessage());
			}
		}
	};

	/**
	 * Chooses what fills the header and reference card, based on the chat type. The first group
	 * starts with the card GONE and the rest with it INVISIBLE, which keeps its space. Any loader
	 * that succeeds calls fillReference, which makes the card VISIBLE. A type with no branch
	 * leaves the loading header in place.
	 */
	public void loadRef(){
		if(unomas.currentChat.getType().equals("biz") ||
				unomas.currentChat.getType().equals("friend") ||
				unomas.currentChat.getType().equals("match") ||
				unomas.currentChat.getType().equals("user") ||
				unomas.currentChat.getType().equals("transfer_request") ||
				unomas.currentChat.getType().equals("stream")) {
			_ref_wrapper.setVisibility(View.GONE);
			if(unomas.currentChat.getType().equals("user") || unomas.currentChat.getType().equals("transfer_request")){
				loadUser(unomas.currentChat.getUsuarioId());
			}else if(unomas.currentChat.getType().equals("friend") || unomas.currentChat.getType().equals("match")){
				loadFriend(unomas.currentChat.getUsuarioId());
			}else if(unomas.currentChat.getType().equals("biz")){
				loadBusiness(unomas.currentChat.getBizId());
			}else if(unomas.currentChat.getType().equals("stream")){
				loadStream(unomas.currentChat);
			}
		}else {
			_ref_wrapper.setVisibility(View.INVISIBLE);
			if (unomas.currentChat.getType().equals("job")) {
				loadJob(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("events")) {
				loadEvent(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("post")) {
				loadPost(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("pub")) {
				loadPub(unomas.currentChat.getRefId());
			} else if (unomas.currentChat.getType().equals("item")) {
				loadItem(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("order")) {
				loadOrder(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("taxi_request")) {
				// A taxi request is loaded only when the other party is not the logged-in user.
				if(!unomas.currentChat.getUsuarioId().equals(usuario.getId()))
					loadTaxiRequest(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("bases")) {
				loadBase(unomas.currentChat);
			} else if (unomas.currentChat.getType().equals("support")) {
				loadSupport(unomas.currentChat);
			}
		}
		// The close icon hides the card for now; a later fillReference shows it again.
		_close.setOnClickListener(v -> _ref_wrapper.setVisibility(View.GONE));
	}

	/**
	 * Fills the reference card. Description HTML is reduced to plain text. A positive price prints
	 * with two decimals and grouping, so 1234.5 gives "1,234.50 USD" in an English locale.
	 * Otherwise the created text is shown, or the price line is hidden when that text is empty.
	 */
	private void fillReference(Ref ref){
		_ref_wrapper.setVisibility(View.VISIBLE);
		_ref_title.setText(ref.getTitle());
		_ref_description.setText(Html.fromHtml(ref.getDescription()).toString());
		if(ref.getPrice() > 0)
			_ref_price.setText(String.format("%,.2f", ref.getPrice())+" USD");
		else {
			if(ref.getCreated().equals("")) {
				_ref_price.setVisibility(View.GONE);
			}else{
				_ref_price.setText(ref.getCreated());
			}
		}
		Log.e("image", ref.getImage());
		// The thumbnail is resized to 48x48 and center-cropped. An empty image name falls back to
		// the bundled default.
		if(!ref.getImage().isEmpty()) {
			Picasso.get().load(ref.getImage()).resize(48, 48).centerCrop().into(_ref_image);
		} else {
			Picasso.get().load(R.mipmap.default_image).resize(48, 48).centerCrop().into(_ref_image);
		}
		// Tapping the card opens the popup built from the same Ref.
		_ref_wrapper.setOnClickListener(v -> showReferenceWindow(ref));
	}

	private void showReferenceWindow(Ref ref){
		// The bundle keys title, description, image and price are what ReferencePopupFragment
		// receives.
		ReferencePopupFragment pub = new ReferencePopupFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", ref.getTitle());
		bundle.putString("description", ref.getDescription());
		bundle.putString("image", ref.getImage());
		bundle.putDouble("price", ref.getPrice());
		pub.setArguments(bundle);
		pub.show(fm, "publication_popup");
	}

	/**
	 * Asks the server for the chat that matches the type, biz id, ref id and other party. Every
	 * other piece of setup waits on this response.
	 */
	public void loadChat(){
		String url = host+"chat/load";
		Log.e("URL", url);
		// The app-wide RequestQueue serves this call and every request method below.
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {
				// All responses in this class are read the same way. Each top-level value becomes
				// a string through getString, and nested objects are parsed again from that text.
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if (status.equals("OK")) {
					// These ids are what sendMessage, emitEntry, the typing emits and onDestroy
					// read.
					unomas.currentChat.setId(map.get("chat_id"));
					unomas.currentChat.setRoomId(map.get("room_id"));

					// loadRef only queues requests. Their responses run on the main thread after
					// this callback returns, so customer, parsed below, is already set when the
					// loaders use it.
					loadRef();
					// The customer (name, email, avatar, phone, gender, rank and profession) is
					// parsed only for non-person chats. The loaders show it in the header when the
					// logged-in user owns the business.
					if(!unomas.currentChat.getType().equals("match") &&
							!unomas.currentChat.getType().equals("friend") &&
							!unomas.currentChat.getType().equals("user") &&
							!unomas.currentChat.getType().equals("transfer_request") &&
							!unomas.currentChat.getType().equals("stream")) {
						JSONObject jus = new JSONObject(map.get("customer"));
						Iterator<String> itu = jus.keys();
						Map<String, String> mu = new HashMap<String, String>();
						while(itu.hasNext()){
							String key = itu.next();
							mu.put(key, jus.getString(key));
						}

						customer = new User();
						Profile profile = new Profile();
						customer.setFirstName(mu.get("first_name"));
						customer.setLastName(mu.get("last_name"));
						customer.setEmail(mu.get("email"));
						profile.setAvatar(mu.get("avatar"));
						profile.setPhone(mu.get("phone"));
						profile.setGender(mu.get("gender"));

						// A missing or non-numeric rank reads as 0.
						profile.setRank(Utils.toDouble(mu.get("rank")));
						Profession profession = new Profession();
						profession.setName(mu.get("profession"));
						profile.setProfession(profession);
						customer.setProfile(profile);
					}

					sendBtn.setEnabled(true);

					// Entry is announced only now that the room id is known.
					mHandler.post(emitEntry);
					// The first load adds the fragment. Later loads, for example after changing
					// employee, only refresh the existing one.
					if (chatFragment == null) {
						try {
							chatFragment = new ChatFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.messagesContainer, chatFragment).commit();
						} catch (Exception e) {
							chatFragment = null;
							Log.e("ERROR", String.valueOf(e.getMessage()));
						}
					} else if (unomas.chatFragment != null) {
						unomas.chatFragment.reload();
					}

					// biz, job, item and post chats check the employee list, and support checks
					// nothing. Every other type asks for the lock state.
					if (unomas.currentChat.getType().equals("support") || unomas.currentChat.getType().equals("biz")
							|| unomas.currentChat.getType().equals("job") || unomas.currentChat.getType().equals("item")
							|| unomas.currentChat.getType().equals("post")) {
						if(!unomas.currentChat.getType().equals("support"))
							checkEmployee();
					}else{
						loadLocking();
					}
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("type", unomas.currentChat.getType());
				params.put("biz_id", unomas.currentChat.getBizId());
				params.put("ref_id", unomas.currentChat.getRefId());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				return params;
			}
		};
		// Every request in this class uses zero retries, so each is sent once and any failure goes
		// straight to its error listener.
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Reads the lock state for the other party. Nothing changes when the other party is the
	 * logged-in user. On OK the input row is hidden; case "1" hides only the block action, leaving
	 * unblock, and any other case hides both. A non-OK reply hides unblock and leaves block
	 * visible.
	 */
	private void loadLocking(){
		String url = host+"chat/locking";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if(!unomas.currentChat.getUsuarioId().equals(usuario.getId())) {
					if ("OK".equals(status)) {
						_writeWrapper.setVisibility(View.GONE);
						if(map.get("case").equals("1"))
							actionBloquear.setVisible(false);
						else{
							actionDesbloquear.setVisible(false);
							actionBloquear.setVisible(false);
						}
					} else {
						actionDesbloquear.setVisible(false);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * When the other party isn't the logged-in user, a non-OK reply hides the change-employee
	 * action.
	 */
	private void checkEmployee(){
		String url = host+"chat/employee";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if(!unomas.currentChat.getUsuarioId().equals(usuario.getId())) {
					if(!"OK".equals(status)){
						actionChangeEmployee.setVisible(false);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				params.put("biz_id", unomas.currentChat.getBizId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Fetches an account by id for user and transfer_request chats and puts its name, profession,
	 * avatar and gender in the header. No reference card is shown for these types.
	 */
	public void loadUser(String user_id){
		String url = host+"account/"+user_id;
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if(status.equals("OK")){
					// The user object is nested, so it is re-parsed from its string form before
					// its fields are read.
					JSONObject jus = new JSONObject(map.get("user"));
					Iterator<String> itu = jus.keys();
					Map<String, String> mu = new HashMap<String, String>();
					while(itu.hasNext()){
						String key = itu.next();
						mu.put(key, jus.getString(key));
					}

					User user = new User();
					Profile profile = new Profile();
					user.setFirstName(mu.get("first_name"));
					user.setLastName(mu.get("last_name"));
					user.setEmail(mu.get("email"));
					profile.setAvatar(mu.get("avatar"));
					profile.setPhone(mu.get("phone"));
					profile.setGender(mu.get("gender"));

					profile.setRank(Utils.toDouble(mu.get("rank")));
					Profession profession = new Profession();
					profession.setName(mu.get("profession"));
					profile.setProfession(profession);
					user.setProfile(profile);
					setToolbar(
							user.getFullname(),
							user.getProfile().getProfession().getName(),
							user.getProfile().getAvatar(),
							user.getProfile().getGender()
					);

				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Same header as loadUser, read from friends/<id>, where the user sits inside the friend
	 * object. The friend's id, user id and estado are parsed, but only its user reaches the
	 * header.
	 */
	public void loadFriend(String friend_id){
		String url = host+"friends/"+friend_id;
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {


				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if(status.equals("OK")){
					JSONObject jf = new JSONObject(map.get("friend"));
					Iterator<String> itf = jf.keys();
					Map<String, String> mf = new HashMap<String, String>();
					while(itf.hasNext()){
						String key = itf.next();
						mf.put(key, jf.getString(key));
					}

					Friend friend = new Friend();
					friend.setId(mf.get("id"));
					friend.setUserId(mf.get("user_id"));
					friend.setEstado(mf.get("estado"));

					JSONObject jus = new JSONObject(mf.get("user"));
					Iterator<String> itu = jus.keys();
					Map<String, String> mu = new HashMap<String, String>();
					while(itu.hasNext()){
						String key = itu.next();
						mu.put(key, jus.getString(key));
					}

					User user = new User();
					Profile profile = new Profile();
					user.setFirstName(mu.get("first_name"));
					user.setLastName(mu.get("last_name"));
					user.setEmail(mu.get("email"));
					profile.setAvatar(mu.get("avatar"));
					profile.setPhone(mu.get("phone"));
					profile.setGender(mu.get("gender"));

					profile.setRank(Utils.toDouble(mu.get("rank")));
					Profession profession = new Profession();
					profession.setName(mu.get("profession"));
					profile.setProfession(profession);
					user.setProfile(profile);

					friend.setUser(user);

					setToolbar(
							friend.getUser().getFullname(),
							friend.getUser().getProfile().getProfession().getName(),
							friend.getUser().getProfile().getAvatar(),
							friend.getUser().getProfile().getGender()
					);

				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Loads a publication for 'pub' chats. Its author, nested under 'user', is parsed so the
	 * header can show either side.
	 */
	public void loadPub(String pub_id){
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		String url = host+"publications/"+pub_id;
		Log.e("URL", url);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				Publication publication;
				if(status.equals("OK")) {
					JSONObject jp = new JSONObject(map.get("pub"));
					Iterator<String> itp = jp.keys();
					Map<String, String> mp = new HashMap<String, String>();
					while(itp.hasNext()){
						String key = itp.next();
						mp.put(key, jp.getString(key));
					}
					publication = new Publication();
					publication.setId(mp.get("_id"));

					JSONObject jus = new JSONObject(mp.get("user"));
					Iterator<String> itu = jus.keys();
					Map<String, String> mu = new HashMap<String, String>();
					while(itu.hasNext()){
						String key = itu.next();
						mu.put(key, jus.getString(key));
					}

					User user = new User();
					user.setFirstName(mu.get("first_name"));
					user.setLastName(mu.get("last_name"));
					user.getProfile().setAvatar(mu.get("avatar"));
					user.setEmail(mu.get("email"));
					user.getProfile().setPhone(mu.get("phone"));
					user.getProfile().setRank(Utils.toDouble(mu.get("rank")));
					user.getProfile().setGender(mu.get("gender"));

					Profession profession = new Profession();
					profession.setName(mu.get("profession"));
					user.getProfile().setProfession(profession);

					publication.setUser(user);

					publication.setUserId(mp.get("user_id"));
					publication.setType(mp.get("type"));
					publication.setTitle(mp.get("title"));
					publication.setDescription(mp.get("description"));
					publication.setValue(Double.parseDouble(mp.get("value")));
					// Publication images are plain file names. Each one is wrapped in an Image
					// tagged with the publication id.
					JSONArray imgs = new JSONArray(mp.get("images"));
					List<Image> images = new ArrayList<>();
					for(int a=0; a<imgs.length(); a++){
						Image image = new Image();
						image.setPub_id(mp.get("_id"));
						image.setFilename(imgs.getString(a));
						images.add(image);
					}
					publication.setImages(images);

					// When the chat owner is the publication's owner, the header shows the
					// customer from loadChat; otherwise it shows the publication's author.
					if(chat.getUserId().equals(publication.getUserId())) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setToolbar(
								publication.getUser().getFullname(),
								publication.getUser().getProfile().getProfession().getName(),
								publication.getUser().getProfile().getAvatar(),
								publication.getUser().getProfile().getGender()
						);
					}
					Ref ref = new Ref();
					ref.setId(publication.getId());
					ref.setTitle(publication.getTitle());
					ref.setDescription(publication.getDescription());
					ref.setPrice(publication.getValue());
					// Only the first image is used, under the /images/ path.
					if(publication.getImages().size()>0) {
						ref.setImage(s3Url+"/images/"+publication.getImages().get(0).getFilename());
					}

					fillReference(ref);
				} else {
					ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
				}
			} catch (JSONException | NumberFormatException | NullPointerException e) {
				ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
			}
		}, error -> ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content))){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Loads the business for 'biz' chats and decides whose name heads the chat. The loop sets
	 * owner when any employee id equals chat.getUserId(), and sets position to the last employee
	 * whose id equals the other party.
	 */
	public void loadBusiness(String biz_id){
		String url = host+"business/"+biz_id;
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<String, String>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setId(mo.get("id"));
					_biz.setLogo(mo.get("logo"));
					_biz.setName(mo.get("name"));
					_biz.setDescription(mo.get("description"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<String, String>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						// This local _employee shadows the field of the same name, so the header
						// field is untouched until setEmployeeToolbar runs.
						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);

					// An owner talking to an employee sees that employee, and an owner talking to
					// anyone else sees the customer. A non-owner sees the employee at position.
					// With employees [A, B], other party B and owner C, the header is B; if the
					// other party isn't listed, position stays 0 and A is shown. A non-owner
					// therefore needs at least one employee.
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					Ref ref = new Ref();
					ref.setId(_biz.getId());
					ref.setTitle(_biz.getName());
					ref.setDescription(_biz.getDescription());
					// The card uses the business logo under /companies/.
					ref.setImage(s3Url+"/companies/"+_biz.getLogo());
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Same employee and header logic as loadBusiness, plus the job from 'job'. Here the business
	 * carries only its logo and employees.
	 */
	public void loadJob(Chat chat){
		String url = host+"jobs/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<String, String>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject jj = new JSONObject(map.get("job"));
					Iterator<String> itj = jj.keys();
					Map<String, String> mj = new HashMap<>();
					while(itj.hasNext()){
						String key = itj.next();
						mj.put(key, jj.getString(key));
					}

					Job job = new Job();
					job.setId(mj.get("id"));
					job.setCargo(mj.get("cargo"));
					job.setDescription(mj.get("description"));
					// cantidad and salary must parse as numbers, since they are converted
					// directly.
					job.setCantidad(Integer.parseInt(mj.get("cantidad")));
					job.setSalary(Double.parseDouble(mj.get("salary")));

					Ref ref = new Ref();
					ref.setId(job.getId());
					String se_requiere = getResources().getString(R.string.se_requiere);
					// The title order depends on the user's lang. For "EN" and cargo "Chef", it is
					// "CHEF " followed by the upper-cased se_requiere string. Otherwise it is
					// se_requiere, a space, then "chef".
					if(usuario.getProfile().getLang().equals("EN")){
						ref.setTitle(
								job.getCargo().toUpperCase() + " " + se_requiere.toUpperCase()
						);
					} else {
						ref.setTitle(
								se_requiere + " " + job.getCargo().toLowerCase()
						);
					}
					ref.setDescription(job.getDescription());
					// The salary is shown as the card's price.
					ref.setPrice(job.getSalary());
					ref.setImage(s3Url+"/companies/"+_biz.getLogo());
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				// biz_id is sent in the body, and the job id is in the path.
				params.put("biz_id", chat.getBizId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Same employee and header logic as loadBusiness, with an event card built from 'event'.
	 */
	public void loadEvent(Chat chat){
		String url = host+"events/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject jz = new JSONObject(map.get("event"));
					Iterator<String> itz = jz.keys();
					Map<String, String> mz = new HashMap<>();
					while(itz.hasNext()){
						String key = itz.next();
						mz.put(key, jz.getString(key));
					}
					BizEvent event = new BizEvent();
					event.setId(mz.get("id"));
					event.setTitle(mz.get("title"));
					event.setDescription(mz.get("description"));
					event.setPhoto(mz.get("photo"));
					event.setFecha(mz.get("fecha"));

					Ref ref = new Ref();
					ref.setId(event.getId());
					ref.setTitle(event.getTitle());
					ref.setDescription(event.getDescription());
					// The event's fecha is shown raw, without timeAgo, and only appears when the
					// card has no price.
					ref.setCreated(event.getFecha());
					// The event photo is loaded from /photos/.
					ref.setImage(s3Url+"/photos/"+event.getPhoto());
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("biz_id", chat.getBizId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Item card for 'item' chats. Both ids are in the path, and only the token is posted.
	 */
	public void loadItem(Chat chat){
		String url = host+"business/"+chat.getBizId()+"/items/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject ji = new JSONObject(map.get("item"));
					Iterator<String> iti = ji.keys();
					Map<String, String> mi = new HashMap<>();
					while(iti.hasNext()){
						String key = iti.next();
						mi.put(key, ji.getString(key));
					}
					Item item = new Item();
					item.setId(mi.get("id"));
					item.setName(mi.get("name"));
					item.setDescription(mi.get("description"));
					// Item images arrive here as plain file names.
					JSONArray imgs = new JSONArray(mi.get("images"));
					List<Image> images = new ArrayList<>();
					for(int a=0; a<imgs.length(); a++){
						Image image = new Image();
						image.setPub_id(mi.get("id"));
						image.setFilename(imgs.getString(a));
						images.add(image);
					}
					item.setImages(images);
					item.setPrecioVenta(Double.parseDouble(mi.get("precio_venta")));
					item.setCreatedAt(mi.get("created_at"));

					Ref ref = new Ref();
					ref.setId(item.getId());
					ref.setTitle(item.getName());
					ref.setDescription(item.getDescription());
					ref.setPrice(item.getPrecioVenta());
					// created_at becomes relative time, which shows only because fillReference
					// prefers a positive price.
					ref.setCreated(Utils.timeAgo(item.getCreatedAt()));
					if(item.getImages().size()>0){
						ref.setImage(s3Url+"/photos/"+item.getImages().get(0).getFilename());
					}

					fillReference(ref);
				} else {
					setToolbar(
							customer.getFullname(),
							customer.getProfile().getProfession().getName(),
							customer.getProfile().getAvatar(),
							customer.getProfile().getGender()
					);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Order card. Each detail carries its item, and the item images arrive as objects with id and
	 * filename, unlike the plain names in loadItem.
	 */
	public void loadOrder(Chat chat){
		String url = host+"business/"+chat.getBizId()+"/orders/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject jo1 = new JSONObject(map.get("order"));
					Iterator<String> ito1 = jo1.keys();
					Map<String, String> mo1 = new HashMap<>();
					while(ito1.hasNext()){
						String key = ito1.next();
						mo1.put(key, jo1.getString(key));
					}

					Pedido pedido = new Pedido();
					pedido.setId(mo1.get("id"));
					pedido.setObservacion(mo1.get("observacion"));
					pedido.setFecha(mo1.get("fecha"));
					pedido.setDelivery(mo1.get("delivery"));
					pedido.setEstado(mo1.get("estado"));
					pedido.setCreated(mo1.get("created"));
					ArrayList<PedidoDetalle> detalles = new ArrayList<>();
					JSONArray jd = new JSONArray(mo1.get("detalles"));
					for (int d = 0; d < jd.length(); d++) {
						JSONObject jod = jd.getJSONObject(d);
						Iterator<String> itd = jod.keys();
						Map<String, String> md = new HashMap<>();
						while (itd.hasNext()) {
							String key = itd.next();
							md.put(key, jod.getString(key));
						}

						PedidoDetalle detalle = new PedidoDetalle();
						// Quantities and prices must parse as numbers, and each detail's item is
						// parsed from its string form.
						detalle.setCantidad(Integer.parseInt(md.get("cantidad")));
						detalle.setPrecioUnitario(Double.parseDouble(md.get("precio_unitario")));
						detalle.setDescuento(Double.parseDouble(md.get("descuento")));
						detalle.setPrecioTotal(Double.parseDouble(md.get("precio_total")));

						JSONObject ji = new JSONObject(md.get("item"));
						Iterator<String> iti = ji.keys();
						Map<String, String> mi = new HashMap<>();
						while(iti.hasNext()){
							String key = iti.next();
							mi.put(key, ji.getString(key));
						}
						Item item = new Item();
						item.setId(mi.get("id"));
						item.setName(mi.get("name"));
						item.setCode(mi.get("code"));
						item.setDescription(mi.get("description"));
						item.setPrecioVenta(Double.parseDouble(mi.get("precio_venta")));
						item.setPdf(mi.get("pdf"));
						item.setProductType(mi.get("product_type"));

						AssetCategory category = new AssetCategory();
						category.setName(mi.get("category_name"));
						item.setCategory(category);

						JSONArray imgs = new JSONArray(mi.get("images"));
						List<Image> images = new ArrayList<>();
						for (int i = 0; i < imgs.length(); i++) {
							JSONObject json_img = new JSONObject(imgs.getString(i));
							Iterator<String> json_it = json_img.keys();
							Map<String, String> json_map = new HashMap<>();
							while(json_it.hasNext()){
								String key = json_it.next();
								json_map.put(key, json_img.getString(key));
							}
							Image image = new Image();
							image.setPub_id(json_map.get("id"));
							image.setFilename(json_map.get("filename"));
							images.add(image);
						}
						item.setImages(images);

						detalle.setItem(item);
						detalles.add(detalle);
					}
					pedido.setDetalles(detalles);

					// The card price is the sum of the line totals, so lines of 3.50 and 6.25 give
					// 9.75.
					double total = 0;
					for (PedidoDetalle detalle : pedido.getDetalles()) {
						total += detalle.getPrecioTotal();
					}

					Ref ref = new Ref();
					ref.setId(pedido.getId());
					// The title and image come from the first detail's item, so an order needs at
					// least one detail.
					ref.setTitle(pedido.getDetalles().get(0).getItem().getName());
					ref.setDescription(pedido.getObservacion());
					ref.setPrice(total);
					ref.setCreated(Utils.timeAgo(pedido.getFecha()));
					if(pedido.getDetalles().get(0).getItem().getImages().size()>0) {
						ref.setImage(s3Url+"/photos/"+pedido.getDetalles().get(0).getItem().getImages().get(0).getFilename());
					}

					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Taxi request card. The body carries the request id (the chat's ref id), the taxi id (stored
	 * in the chat's biz id) and the driver id from the session.
	 */
	public void loadTaxiRequest(Chat chat){
		String url = host+"taxi/request";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if ("OK".equals(status)) {
					JSONObject jr = new JSONObject(map.get("info"));
					Iterator<String> itr = jr.keys();
					Map<String, String> mr = new HashMap<>();
					while (itr.hasNext()) {
						String key = itr.next();
						mr.put(key, jr.getString(key));
					}

					TaxiRequest tr = new TaxiRequest();
					tr.setId(mr.get("id"));
					tr.setAddress(mr.get("address"));
					// All four coordinates must parse as doubles.
					tr.setLat(Double.parseDouble(mr.get("lat")));
					tr.setLng(Double.parseDouble(mr.get("lng")));
					tr.setDestinyLat(Double.parseDouble(mr.get("destiny_lat")));
					tr.setDestinyLng(Double.parseDouble(mr.get("destiny_lng")));

					User user = new User();
					user.setId(mr.get("user_id"));
					user.setFirstName(mr.get("first_name"));
					user.setLastName(mr.get("last_name"));
					Profile profile = new Profile();
					profile.setPhone(mr.get("phone"));
					profile.setAvatar(mr.get("avatar"));
					profile.setGender(mr.get("gender"));
					Profession profession = new Profession();
					profession.setName(mr.get("profession"));
					profile.setProfession(profession);
					user.setProfile(profile);
					tr.setUser(user);
					// A Business is created here only to carry the logo used as the card image.
					_biz = new Business();
					_biz.setLogo(mr.get("logo"));
					// The header shows the requester, not an employee.
					setToolbar(
							user.getFullname(),
							profession.getName(),
							profile.getAvatar(),
							profile.getGender()
					);

					Ref ref = new Ref();
					ref.setId(mr.get("id"));
					// The card title is a fixed resource string, and the address is the
					// description.
					ref.setTitle(getResources().getString(R.string.carrera));
					ref.setDescription(mr.get("address"));
					ref.setCreated(Utils.timeAgo(mr.get("created")));
					ref.setImage(s3Url+"/companies/"+_biz.getLogo());
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("taxi_request_id", chat.getRefId());
				params.put("taxi_id", chat.getBizId());
				params.put("driver_id", session.getDriverId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Base card, with the same employee and header logic as loadBusiness.
	 */
	public void loadBase(Chat chat){
		String url = host+"bases/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject jb = new JSONObject(map.get("base"));
					Iterator<String> itb = jb.keys();
					Map<String, String> mb = new HashMap<>();
					while(itb.hasNext()){
						String key = itb.next();
						mb.put(key, jb.getString(key));
					}

					Ref ref = new Ref();
					ref.setId(mb.get("id"));
					// The title is the business name and the description the base name. The
					// business's 'activity' text fills the created line.
					ref.setTitle(mo.get("name"));
					ref.setDescription(mb.get("name"));
					ref.setCreated(mo.get("activity"));
					ref.setImage(s3Url+"/companies/"+_biz.getLogo());
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("biz_id", chat.getBizId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Support ticket card. Unlike the other loaders it makes no ownership test. With an 'employee'
	 * extra the header shows the customer; otherwise it shows the employee matching the other
	 * party, or index 0 when none matches.
	 */
	public void loadSupport(Chat chat){
		String url = host+"support/tickets/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setId(mo.get("id"));
					_biz.setLogo(mo.get("logo"));
					_biz.setName(mo.get("name"));
					_biz.setDescription(mo.get("description"));
					int position = 0;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						employees.add(_employee);

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
						}
					}
					_biz.setEmployees(employees);
					if (getIntent().hasExtra("employee")) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject js = new JSONObject(map.get("support"));
					Iterator<String> its = js.keys();
					Map<String, String> ms = new HashMap<>();
					while(its.hasNext()){
						String key = its.next();
						ms.put(key, js.getString(key));
					}

					Ref ref = new Ref();
					ref.setId(ms.get("id"));
					if (getIntent().hasExtra("employee")) {
						// Staff see the other party's id in parentheses before the subject, such
						// as "(u1) Login problem".
						ref.setTitle("(" + chat.getUsuarioId() + ") " + ms.get("subject"));
					}else{
						ref.setTitle(ms.get("subject"));
					}
					ref.setDescription(ms.get("message"));
					ref.setCreated(Utils.timeAgo(ms.get("created_at")));
					// A JSON null reaches the map as the text "null", so both that and an empty
					// value mean no attachment. A missing key throws from requireNonNull.
					if (!Objects.requireNonNull(ms.get("attachment")).isEmpty() && !Objects.requireNonNull(ms.get("attachment")).equals("null")) {
						ref.setImage(s3Url + "/photos/" + ms.get("attachment"));
					} else {
						ref.setImage("");
					}
					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("biz_id", chat.getBizId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Post card for 'post' chats. Which fields are read depends on the post type.
	 */
	public void loadPost(Chat chat){
		String url = host+"business/"+chat.getBizId()+"/posts/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("biz"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<String, String>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					_biz = new Business();
					_biz.setLogo(mo.get("logo"));
					int position = 0;
					boolean owner = false, employee = false;
					ArrayList<Employee> employees = new ArrayList<>();
					JSONArray jes = new JSONArray(mo.get("employees"));
					for (int e = 0; e < jes.length(); e++) {
						JSONObject je = jes.getJSONObject(e);
						Iterator<String> ite = je.keys();
						Map<String, String> me = new HashMap<>();
						while (ite.hasNext()) {
							String key = ite.next();
							me.put(key, je.getString(key));
						}

						Employee _employee = new Employee();
						User user = new User();
						user.setId(me.get("user_id"));
						user.setFirstName(me.get("first_name"));
						user.setLastName(me.get("last_name"));
						Profile profile = new Profile();
						profile.setAvatar(me.get("avatar"));
						profile.setGender(me.get("gender"));
						user.setProfile(profile);
						_employee.setUser(user);
						_employee.setCargo(me.get("cargo"));
						_employee.setPhoto(me.get("photo"));
						employees.add(_employee);

						if (chat.getUserId().equals(user.getId())) {
							owner = true;
						}

						if (unomas.currentChat.getUsuarioId().equals(user.getId())) {
							position = e;
							employee = true;
						}
					}
					_biz.setEmployees(employees);
					if (owner && employee) {
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}else if (owner) {
						setToolbar(
								customer.getFullname(),
								customer.getProfile().getProfession().getName(),
								customer.getProfile().getAvatar(),
								customer.getProfile().getGender()
						);
					}else{
						setEmployeeToolbar(_biz.getEmployees().get(position));
					}

					JSONObject jp = new JSONObject(map.get("post"));
					Iterator<String> itp = jp.keys();
					Map<String, String> mp = new HashMap<>();
					while(itp.hasNext()){
						String key = itp.next();
						mp.put(key, jp.getString(key));
					}
					Post post = new Post();
					post.setId(mp.get("id"));
					post.setType(mp.get("type"));
					post.setTitle(mp.get("title"));
					post.setSlug(mp.get("slug"));
					post.setDescription(mp.get("content"));
					// Type-specific fields: image reads one photo; slider reads slide filenames;
					// quote reads text and author; youtube and vimeo read video ids, and vimeo
					// also reads its image; audio reads the audio file.
					if(post.getType().equals("image")){
						post.setPhoto(mp.get("image"));
					}else if(post.getType().equals("slider")){
						JSONArray jslides = new JSONArray(mp.get("slides"));
						ArrayList<Photo> slides = new ArrayList<>();
						for(int s=0; s<jslides.length(); s++){
							JSONObject js = new JSONObject(jslides.getString(s));
							Iterator<String> its = js.keys();
							Map<String, String> ms = new HashMap<>();
							while(its.hasNext()){
								String key = its.next();
								ms.put(key, js.getString(key));
							}
							Photo slide = new Photo();
							slide.setFilename(ms.get("filename"));
							slides.add(slide);
						}
						post.setPhotos(slides);
					}else if(post.getType().equals("quote")){
						Quote quote = new Quote();
						quote.setText(mp.get("quote_text"));
						quote.setAuthor(mp.get("quote_author"));
						post.setQuote(quote);
					}else if(post.getType().equals("youtube")){
						post.setYoutubeId(mp.get("youtube_id"));
					}else if(post.getType().equals("vimeo")){
						post.setVimeoId(mp.get("vimeo_id"));
						post.setVimeoImage(mp.get("vimeo_image"));
					}else if(post.getType().equals("audio")){
						post.setAudio(mp.get("audio"));
					}
					post.setCreatedAt(mp.get("created_at"));

					Ref ref = new Ref();
					ref.setId(post.getId());
					ref.setTitle(post.getTitle());
					ref.setDescription(post.getDescription());
					ref.setCreated(Utils.timeAgo(post.getCreatedAt()));
					// The thumbnail is loaded after fillReference into the same view, replacing
					// whatever fillReference put there.
					fillReference(ref);
					if (post.getType().equals("image")) {
						String image_path = s3Url + "/photos/" + post.getPhoto();
						if (!post.getPhoto().equals("")) {
							Picasso.get().load(image_path).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(_ref_image);
						} else {
							Picasso.get().load(R.drawable.placeholder).into(_ref_image);
						}
					} else if (post.getType().equals("slider")) {
						if (post.getPhotos().size() > 0) {
							Picasso.get().load(s3Url + "/photos/" + post.getPhotos().get(0).getFilename()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(_ref_image);
						} else {
							Picasso.get().load(R.drawable.placeholder).into(_ref_image);
						}
					} else if (post.getType().equals("youtube")) {
						// YouTube's public thumbnail URL for the video id.
						String cover = "https://img.youtube.com/vi/"+post.getYoutubeId()+"/hqdefault.jpg";
						Picasso.get().load(cover).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(_ref_image);
					} else if (post.getType().equals("vimeo")) {
						Picasso.get().load(post.getVimeoImage()).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).into(_ref_image);
					} else if (post.getType().equals("audio")) {
						// Audio and quote posts use bundled icons instead of a remote image.
						Picasso.get().load(R.drawable.soundcloud).into(_ref_image);
					} else if (post.getType().equals("quote")) {
						Picasso.get().load(R.drawable.quote).into(_ref_image);
					}

				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Stream card for 'stream' chats. The header shows the stream's author.
	 */
	public void loadStream(Chat chat){
		String url = host+"streams/"+chat.getRefId();
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if("OK".equals(status)){
					JSONObject jo = new JSONObject(map.get("stream"));
					Iterator<String> ito = jo.keys();
					Map<String, String> mo = new HashMap<>();
					while(ito.hasNext()){
						String key = ito.next();
						mo.put(key, jo.getString(key));
					}

					Stream stream = new Stream();
					stream.setId(mo.get("id"));
					stream.setType(mo.get("type"));
					stream.setText(mo.get("text"));
					stream.setViews(Integer.parseInt(mo.get("views")));
					JSONArray like_arr = new JSONArray(mo.get("likes"));
					List<String> likes = new ArrayList<>();
					for(int l=0; l<like_arr.length(); l++){
						// Likes are kept as their string forms.
						likes.add(like_arr.get(l).toString());
					}
					stream.setLikes(likes);
					stream.setTarget(mo.get("target"));
					stream.setIsValid(Boolean.parseBoolean(mo.get("is_valid")));
					stream.setCreatedAt(mo.get("created_at"));

					if(stream.getType().equals("photos")){
						stream.setPhotos(mo.get("photos"));
					}else if(stream.getType().equals("video")){
						JSONObject jv = new JSONObject(mo.get("video"));
						Iterator<String> itv = jv.keys();
						Map<String, String> mv = new HashMap<>();
						while(itv.hasNext()){
							String key = itv.next();
							mv.put(key, jv.getString(key));
						}
						Video video = new Video();
						video.setFilename(mv.get("filename"));
						video.setThumbnail(mv.get("thumbnail"));
						video.setDuration(mv.get("duration"));
						stream.setVideo(video);
					}else if(stream.getType().equals("audio")){
						stream.setAudio(mo.get("audio"));
						stream.setDuration(mo.get("duration"));
					}
					// Location is [lng, lat]: index 1 is latitude and index 0 longitude. getDouble
					// also reads whole numbers.
					JSONArray loc = new JSONArray(mo.get("location"));
					stream.setLat(loc.getDouble(1));
					stream.setLng(loc.getDouble(0));

					JSONObject ju = new JSONObject(mo.get("user"));
					Iterator<String> itu = ju.keys();
					Map<String, String> mu = new HashMap<>();
					while(itu.hasNext()){
						String key = itu.next();
						mu.put(key, ju.getString(key));
					}
					User user = new User();
					user.setId(mu.get("id"));
					user.setFirstName(mu.get("first_name"));
					user.setLastName(mu.get("last_name"));
					user.getProfile().setAvatar(mu.get("avatar"));
					user.getProfile().setGender(mu.get("gender"));

					Profession profession = new Profession();
					profession.setName(mu.get("profession"));
					user.getProfile().setProfession(profession);
					stream.setUser(user);
					setToolbar(
							stream.getUser().getFullname(),
							stream.getUser().getProfile().getProfession().getName(),
							stream.getUser().getProfile().getAvatar(),
							stream.getUser().getProfile().getGender()
					);

					Ref ref = new Ref();
					ref.setId(stream.getId());
					ref.setTitle(stream.getUser().getFullname());
					ref.setDescription(stream.getText());
					ref.setCreated(Utils.timeAgo(stream.getCreatedAt()));
					// Photo streams use /photos/ and video streams use their thumbnail under
					// /videos/. Audio streams set no image.
					if(stream.getType().equals("photos")){
						ref.setImage(s3Url+"/photos/"+stream.getPhotos());
					}else if(stream.getType().equals("video")){
						ref.setImage(s3Url+"/videos/"+stream.getVideo().getThumbnail());
					}

					fillReference(ref);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Rebuilds the header from scratch on each call, so the status icon resets to offline until
	 * presence events arrive. The four values are stored first so the search toggle and the block
	 * dialogs can reuse them.
	 */
	public void setToolbar(
			String tb_t,
			String tb_s,
			String tb_a,
			String tb_g
	){
		this.tb_t = tb_t;
		this.tb_s = tb_s;
		this.tb_a = tb_a;
		this.tb_g = tb_g;
		View customActionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
		((TextView)customActionBarView.findViewById(R.id.toolbar_title)).setText(tb_t);
		receiver = tb_t;
		((TextView)customActionBarView.findViewById(R.id.toolbar_subtitle)).setText(tb_s);
		ImageView _status = customActionBarView.findViewById(R.id.status);
		_status.setImageDrawable(getResources().getDrawable(R.drawable.status_offline));

		ActionBar _toolbar = getSupportActionBar();
		_toolbar.setDisplayShowTitleEnabled(false);
		_toolbar.setDisplayShowCustomEnabled(true);

		CircularImageView _logo = (CircularImageView) customActionBarView.findViewById(R.id.toolbar_logo);

		// A non-empty avatar loads from /avatars/. Otherwise "m" picks the male default and every
		// other gender value the female one.
		if (!tb_a.equals("")) {
			Picasso.get().load(s3Url + "/avatars/" + tb_a).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_account_circle_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_logo);
		} else {
			if (tb_g.equals("m"))
				Picasso.get().load(R.mipmap.avatar_male).into(_logo);
			else
				Picasso.get().load(R.mipmap.avatar_female).into(_logo);
		}
		// Tapping the avatar opens the profile of the other party (the usuario id), whichever
		// person the header shows.
		_logo.setOnClickListener(v -> {
			Intent i =  new Intent(getApplicationContext(), UserProfileActivity.class);
			i.putExtra("user_id", chat.getUsuarioId());
			startActivity(i);
		});

		_toolbar.setCustomView(customActionBarView);
		// Presence is queried only once a real name has replaced the loading placeholder.
		if(!tb_t.equals(getResources().getString(R.string.loading)))
			mHandler.post(emitIsOnRoom);
	}

	public String getReceiver(){
		return this.receiver;
	}

	/**
	 * Header for a business employee. The employee photo under /photos/ is preferred, then the
	 * user avatar under /avatars/, then a bundled person icon. It records the employee for search
	 * restore and always queries presence.
	 */
	public void setEmployeeToolbar(Employee employee) {
		_employee = employee;
		View customActionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_layout, null);
		((TextView) customActionBarView.findViewById(R.id.toolbar_title)).setText(employee.getUser().getFullname());
		((TextView) customActionBarView.findViewById(R.id.toolbar_subtitle)).setText(employee.getCargo());

		ActionBar _toolbar = getSupportActionBar();
		_toolbar.setDisplayShowTitleEnabled(false);
		_toolbar.setDisplayShowCustomEnabled(true);

		_toolbar.setCustomView(customActionBarView);

		String i_a = "";
		if(!employee.getPhoto().equals("")) {
			i_a = s3Url + "/photos/" + employee.getPhoto();
		}else if(employee.getUser().getProfile().getAvatar() != null && !employee.getUser().getProfile().getAvatar().equals("")){
			i_a = s3Url + "/avatars/" + employee.getUser().getProfile().getAvatar();
		}

		CircularImageView _logo = (CircularImageView) customActionBarView.findViewById(R.id.toolbar_logo);

		if (!i_a.equals("")) {
			Picasso.get().load(i_a).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.ic_person_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_logo);
		} else {
			Picasso.get().load(R.drawable.ic_person_white_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(_logo);
		}
		mHandler.post(emitIsOnRoom);
	}

	/**
	 * Lists the _biz employees in a dialog; picking one makes that employee the chat's other
	 * party.
	 */
	public void changeCurrentEmployee() {
		chooseEmployeeDialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.choose_employee_to_chat))
				.customView(R.layout.choose_employees, true)
				.autoDismiss(true)
				.negativeText(R.string.action_close)
				.onNegative((dialog, which) -> chooseEmployeeDialog.dismiss())
				.build();

		ListView list_employees = (ListView) chooseEmployeeDialog.findViewById(R.id.list_employees);
		CustomListAdapter adapter = new CustomListAdapter(this, _biz.getEmployees());
		list_employees.setAdapter(adapter);

		chooseEmployeeDialog.show();
	}

	/**
	 * Adapter over the employee list. Each row keeps its Employee in the ViewHolder, so the click
	 * handler reads it from the view's tag.
	 */
	private class CustomListAdapter extends BaseAdapter {
		private ArrayList<Employee> listData;

		private LayoutInflater layoutInflater;

		private CustomListAdapter(Context aContext, ArrayList<Employee> listData) {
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
			// Item ids are positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once with their views cached in the holder; recycled rows only
			// rebind.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_employees_black, null);
				holder = new ViewHolder();
				holder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.cargo = (TextView) convertView.findViewById(R.id.cargo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.employee = listData.get(position);

			String i_a = "";
			if(!listData.get(position).getPhoto().equals("")) {
				i_a = s3Url + "/photos/" + listData.get(position).getPhoto();
			}else if(listData.get(position).getUser().getProfile().getAvatar() != null && !listData.get(position).getUser().getProfile().getAvatar().equals("")){
				i_a = s3Url + "/avatars/" + listData.get(position).getUser().getProfile().getAvatar();
			}
			if (!i_a.equals("")) {
				Picasso.get().load(i_a).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.ic_person_black_48dp).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.avatar);
			} else {
				Picasso.get().load(R.drawable.ic_person_black_48dp).into(holder.avatar);
			}
			holder.name.setText(listData.get(position).getUser().getFullname());
			holder.cargo.setText(listData.get(position).getCargo());
			// Picking an employee sets the header, changes usuario_id on the shared chat, runs
			// chat/load again with that id and closes the dialog.
			convertView.setOnClickListener(v -> {
				ViewHolder holder1 = (ViewHolder) v.getTag();
				setEmployeeToolbar(holder1.employee);
				unomas.currentChat.setUsuarioId(holder1.employee.getUser().getId());
				loadChat();
				chooseEmployeeDialog.dismiss();
			});

			return convertView;
		}

		/**
		 * Views of one row plus the Employee it shows.
		 */
		class ViewHolder {
			RoundedImageView avatar;
			TextView name;
			TextView cargo;
			Employee employee;
		}
	}

	/**
	 * Sends contacts from index _c onward through recursion. With three contacts, calls run for
	 * indexes 0, 1 and 2 and stop at 3. Each send is its own request, so replies
	 * can arrive in any order.
	 */
	public void sendContacts(int _c, ArrayList<Friend> contacts){
		if(_c < contacts.size()){
			sendMessage("contact", contacts.get(_c));
			sendContacts(_c+1, contacts);
		}
	}

	/**
	 * Sends one message of type tipo through chat/message/send, then relays the server's stored
	 * copy on the socket. Only 'text' with an empty input is refused; every other type goes out
	 * even with empty text.
	 */
	public void sendMessage(String tipo, Friend contact) {
		// The text is captured before the input is cleared, because getParams runs later and uses
		// this copy.
		final String txt = message.getText().toString().trim();
		if (tipo.equals("text") && txt.equals("")){
			message.requestFocus();
		}else {

			// Clearing the input also flips the button back to record mode through the text
			// watcher. The button stays disabled until a reply comes back.
			message.setText("");
			sendBtn.setEnabled(false);


			String url = host+"chat/message/send";
			Log.e("URL", url);
			RequestQueue queue = HelperUtil.getRequestQueue(this);
			StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
				try {

					JSONObject jObj = new JSONObject(response);
					Iterator<String> it = jObj.keys();
					Map<String, String> map = new HashMap<>();
					while (it.hasNext()) {
						String key = it.next();
						map.put(key, jObj.getString(key));
					}
					String status = map.get("status");
					if ("OK".equals(status)) {
						message.setText("");
						sendBtn.setEnabled(true);
						// Stops the typing indicator now instead of waiting for the 5 s timer.
						mHandler.postDelayed(stopTyping, 0);
						JSONObject jm = new JSONObject(map.get("message"));
						Iterator<String> itm = jm.keys();
						Map<String, String> mm = new HashMap<String, String>();
						while (itm.hasNext()) {
							String key = itm.next();
							mm.put(key, jm.getString(key));
						}

						ChatMessage m = new ChatMessage();
						m.setId(mm.get("_id"));
						m.setUserId(mm.get("user_id"));
						m.setTipo(mm.get("tipo"));
						// Audio messages carry no msg. Each type then reads its own extra fields.
						if (!m.getTipo().equals("audio"))
							m.setMsg(mm.get("msg"));
						if (m.getTipo().equals("image")) {
							m.setImage(mm.get("image"));
						} else if (m.getTipo().equals("audio")) {
							m.setAudio(mm.get("audio"));
							m.setDuration(mm.get("duration"));
						} else if (m.getTipo().equals("contact")) {
							JSONObject jc = new JSONObject(mm.get("contact"));
							Iterator<String> itc = jc.keys();
							Map<String, String> mc = new HashMap<>();
							while (itc.hasNext()) {
								String key = itc.next();
								mc.put(key, jc.getString(key));
							}

							Contact c = new Contact();
							c.setName(mc.get("name"));
							c.setAvatar(mc.get("avatar"));
							c.setPhone(mc.get("phone"));
							c.setEmail(mc.get("email"));
							m.setContact(c);
						}  else if (m.getTipo().equals("video")) {
							JSONObject jm1 = new JSONObject(mm.get("video"));
							Iterator<String> itm1 = jm1.keys();
							Map<String, String> mm1 = new HashMap<>();
							while (itm1.hasNext()) {
								String key = itm1.next();
								mm1.put(key, jm1.getString(key));
							}

							Video v = new Video();
							v.setFilename(mm1.get("filename"));
							v.setThumbnail(mm1.get("thumbnail"));
							v.setDuration(mm1.get("duration"));
							m.setVideo(v);
						}else if(m.getTipo().equals("location")){
							JSONArray jloc = new JSONArray(mm.get("location"));
							// Location arrives as [lng, lat].
							m.setLat(Double.parseDouble(jloc.get(1).toString()));
							m.setLng(Double.parseDouble(jloc.get(0).toString()));
						}else if(m.getTipo().equals("file")) {
							JSONObject jm1 = new JSONObject(mm.get("archivo"));
							Iterator<String> itm1 = jm1.keys();
							Map<String, String> mm1 = new HashMap<>();
							while (itm1.hasNext()) {
								String key = itm1.next();
								mm1.put(key, jm1.getString(key));
							}
							Archivo a = new Archivo();
							a.setFilename(mm1.get("filename"));
							a.setExt(mm1.get("ext"));
							m.setArchivo(a);
						}
						m.setCreated(mm.get("created_at"));
						m.setReaded(Boolean.parseBoolean(mm.get("readed")));
						m.setReceived(Boolean.parseBoolean(mm.get("received")));

						// The message is shown locally only if the fragment is attached.
						if (unomas.chatFragment != null)
							unomas.chatFragment.pushLastMessage(m);

						// The same JSON, extended with notification fields (module, title,
						// description, contador and the chat identifiers), is emitted as
						// 'sendMessage' for the other side.
						jm.put("module", "chat");
						jm.put("title", usuario.getFullname());

						if(m.getTipo().equals("audio")) {
							jm.put("description", getResources().getString(R.string.has_sent_an_audio));
						}else if(m.getTipo().equals("video")) {
							jm.put("description", getResources().getString(R.string.has_sent_a_video));
							jm.put("image", m.getVideo().getThumbnail());
						}else if(m.getTipo().equals("file")) {
							jm.put("description", getResources().getString(R.string.has_sent_a_file));
						}else{
							// Other types use the typed text as the description: the address for
							// location, the amount for money, and for images or contacts whatever
							// was in the input.
							jm.put("description", txt);
						}

						jm.put("contador", "1");
						jm.put("avatar", usuario.getProfile().getAvatar());
						jm.put("room_id", unomas.currentChat.getRoomId());
						jm.put("user_id", usuario.getId());
						jm.put("usuario_id", unomas.currentChat.getUsuarioId());
						jm.put("type", unomas.currentChat.getType());
						jm.put("biz_id", unomas.currentChat.getBizId());
						jm.put("ref_id", unomas.currentChat.getRefId());
						Log.e("SENDING", jm.toString());
						mSocket.emit("sendMessage", jm);
					} else {
						sendBtn.setEnabled(true);
						ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
					}
				} catch (JSONException e) {
					sendBtn.setEnabled(true);
					ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
				}
			}, error -> {
				sendBtn.setEnabled(true);
				ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
			}){
				// Volley calls getParams on its network thread when it builds the body, after
				// sendMessage has returned. mFileName, _photo_uri, _file_uri, selectedVideoPath,
				// lat and lng must keep their values until then.
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<>();
					params.put("token", usuario.getAuthToken());
					params.put("chat_id", unomas.currentChat.getId());
					params.put("tipo", tipo);
					// Audio is read from mFileName and posted as Base64 with its file name and
					// _record_duration. If the read fails, these keys are left out.
					if(tipo.equals("audio")){
						try {
							File myFile = new File(mFileName);
							byte[] bytArray = FileUtils.readFileToByteArray(myFile);
							byte[] b1 = Base64.encode(bytArray, Base64.DEFAULT);
							params.put("audio", new String(b1));
							params.put("filename", myFile.getName());
							params.put("duration", _record_duration);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else
						params.put("msg", txt);
					if(tipo.equals("image")){
						// JPG images are resolved to a file path and encoded by
						// Utils.getStringImage. Other formats are read from the content provider
						// and named after the URI's hash code, for example "12345.gif".
						if(_photo_ext.equals("JPG")){
							String imgPath = FilePath.getPath(getApplicationContext(), _photo_uri);
							File myFile = new File(imgPath);
							params.put("image", Utils.getStringImage(Uri.fromFile(myFile)));
							params.put("filename", myFile.getName());
						}else{
							try {
								params.put("image", Utils.getFileFromContentProvider(getApplicationContext(), _photo_uri));
								params.put("filename", String.valueOf(_photo_uri.toString().hashCode()) + "." + _photo_ext.toLowerCase());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else if(tipo.equals("file")){
						try {
							String filePath = FilePath.getPath(ChatActivity.this, _file_uri);
							File myFile = new File(filePath);
							params.put("file", Utils.convertFileToBase64String(myFile));
							params.put("filename", myFile.getName());
							params.put("contentType", Utils.getContentType(myFile));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if(tipo.equals("video")){
						try {
							File f = new File(selectedVideoPath);
							params.put("file", Utils.convertFileToBase64String(f));
							params.put("filename", f.getName());
							params.put("contentType", Utils.getContentType(f));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else if(tipo.equals("contact")){
						params.put("avatar", contact.getUser().getProfile().getAvatar());
						params.put("name", contact.getUser().getFullname());
						params.put("phone", contact.getUser().getProfile().getPhone());
						params.put("email", contact.getUser().getEmail());
					}else if(tipo.equals("location")){
						params.put("lat", String.valueOf(lat));
						params.put("lng", String.valueOf(lng));
					}
					return params;
				}
			};
			strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
			queue.add(strReq);
		}
	}

	/**
	 * Inline recording from the send button. State 0 names a new file, vibrates, turns the button
	 * into a red stop button and plays a short sound; recording starts only when that sound
	 * completes. State 1 stops, measures the file and sends it.
	 */
	public void recordAudio() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			if (record_state == 0) {
				Long tsLong = new Date().getTime();
				mFileName = getExternalCacheDir().getAbsolutePath();
				// The file name is <cache>/<user id>_<epoch ms>.3gp; the millisecond value keeps
				// recordings apart.
				mFileName += "/" + usuario.getId() + "_" + tsLong.toString() + ".3gp";
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (v.hasVibrator()) {
					v.vibrate(200);
				}
				sendBtn.setImageResource(R.drawable.ic_stop_white_24dp);
				sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.danger)));

				MediaPlayer beep = MediaPlayer.create(ChatActivity.this, R.raw.plucky);
				// Until the sound finishes, record_state is still 0, so another tap in that window
				// starts another sound and a new file name.
				beep.setOnCompletionListener(mediaPlayer -> {
					record_state = 1;
					mediaPlayer.release();
					try {
						mRecorder = new MediaRecorder();
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setOutputFile(mFileName);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

						// The recording is a 3GP container with AMR-NB audio from the microphone.
						mRecorder.prepare();
						mRecorder.start();
					} catch (IOException e) {
						Log.e("IOException", "prepare() failed");
						mRecorder.release();
						mRecorder = null;
						record_state = 0;
						sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
						sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
					}
				});
				beep.start();
			} else if (record_state == 1) {
				record_state = 0;
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (v.hasVibrator()) {
					v.vibrate(100);
				}
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				try {
					mPlayer = new MediaPlayer();
					mPlayer.setDataSource(mFileName);
					mPlayer.prepare();
					// The duration in whole seconds is split into mm:ss, so 75 s gives "01:15".
					int duration = mPlayer.getDuration() / 1000;
					int m = duration / 60;
					int s = duration % 60;
					_record_duration = String.format(Locale.getDefault(), "%02d", m)
							+ ":" + String.format(Locale.getDefault(), "%02d", s);
					mPlayer.release();
					mPlayer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}

				sendBtn.setImageResource(R.drawable.ic_mic_white_36dp);
				sendBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
				// The button is restored before sending; sendMessage reads mFileName and
				// _record_duration.
				sendMessage("audio", null);
			}
		} else {
			// The result comes back in onRequestPermissionsResult, which calls this method again
			// on a grant.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
		}
	}

	/**
	 * Only the microphone request is handled; a grant restarts the inline recorder. Results under
	 * PERMISSION_REQUESTS fall through with no action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_RECORD_AUDIO_PERMISSION:
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
				} else {
					recordAudio();
				}
				break;
		}
	}

	/**
	 * Document picker limited to the listed MIME types: images, audio, plain text, MP4, zip, PDF
	 * and Office formats.
	 */
	public void showAttachFileDialog() {
		final String[] SUPPORTED_FORMATS = {
				"image/*",
				"audio/*",
				"text/plain",
				"video/mp4",
				"application/zip",
				"application/pdf",
				"application/msword",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"application/vnd.ms-powerpoint",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"application/vnd.ms-excel",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
		};
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, SUPPORTED_FORMATS);
		} else {
			String format = "";
			for (int i = 0, len = SUPPORTED_FORMATS.length; i < len; i++) {
				format += SUPPORTED_FORMATS[i] + "|";
			}
			intent.setType(format.substring(0, format.length() - 1));
		}
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_file)), PICK_FILE_REQUEST);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PICK_FILE_REQUEST:
				if (data == null)
					return;

				Uri FileUri = data.getData();
				String fPath = FilePath.getPath(this, FileUri);

				if (fPath != null && !fPath.equals("")) {
					// The URI is kept, not the path; sendMessage resolves the path again when it
					// builds the body.
					_file_uri = FileUri;
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploading), Toast.LENGTH_SHORT).show();
					sendMessage("file", null);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_not_valid), Toast.LENGTH_SHORT).show();
				}
				break;
			case PICK_VIDEO_REQUEST:
				if (data == null)
					return;
				videoSelected(data.getData());
				break;
		}
	}

	/**
	 * Dialog flow for recording. The file name is fixed when the dialog opens, back and outside
	 * taps can't cancel it, and its buttons don't close it on their own.
	 */
	public void showAttachAudioDialog() {
		Long tsLong = new Date().getTime();
		mFileName = getExternalCacheDir().getAbsolutePath();
		mFileName += "/" + usuario.getId() + "_" + tsLong.toString() + ".3gp";
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.grabar_audio)
				.cancelable(false)
				.customView(R.layout.record_audio_dialog, true)
				.autoDismiss(false)
				.positiveText(R.string.send)
				.onPositive((dialog1, which) -> {
					// Send stops a running recording first and shows its length. Any non-zero
					// state then resets to 0 and sends mFileName. With nothing recorded, a toast
					// asks the user to record first.
					if (record_state > 0) {
						if (record_state == 1) {
							record_state = 2;
							record_btn.setImageResource(R.drawable.baseline_play_arrow_white_36);
							stopRecording();
							try {
								mPlayer = new MediaPlayer();
								mPlayer.setDataSource(mFileName);
								mPlayer.prepare();
								int duration = mPlayer.getDuration() / 1000;
								int m = duration / 60;
								int s = duration % 60;
								String _duration = String.format(Locale.getDefault(), "%02d", m)
										+ ":" + String.format(Locale.getDefault(), "%02d", s);
								_duracion.setText(_duration);
								mPlayer.release();
								mPlayer = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						record_state = 0;
						dialog1.dismiss();
						sendMessage("audio", null);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.hasnt_record_audio_yeat), Toast.LENGTH_SHORT).show();
					}
				})
				.negativeText(R.string.action_close)
				.onNegative((dialog12, which) -> {
					// Close stops a running recording before dismissing; the file is left in
					// place.
					if (record_state > 0) {
						if (record_state == 1) {
							record_state = 2;
							stopRecording();
						}
					}
					dialog12.dismiss();
				})
				.build();

		// Each opening starts from state 0 with the label at 00:00.
		record_state = 0;
		_duracion = (TextView) dialog.findViewById(R.id.duracion);
		_duracion.setText("00:00");
		record_btn = (FloatingActionButton) dialog.findViewById(R.id.record_btn);
		record_btn.setOnClickListener(v -> {
			recordAction();
		});
		dialog.show();
	}

	/**
	 * One button cycles through the dialog states: 0 to 1 starts recording, 1 to 2 stops it and
	 * shows the length, 2 to 3 plays it back, and 3 to 2 stops playback. A record-then-listen
	 * cycle takes four taps.
	 */
	public void recordAction() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			if (record_state == 0) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (v.hasVibrator()) {
					v.vibrate(100);
				}
				startRecording();
			} else if (record_state == 1) {
				record_state = 2;
				record_btn.setImageResource(R.drawable.baseline_play_arrow_white_36);
				stopRecording();
				try {
					mPlayer = new MediaPlayer();
					mPlayer.setDataSource(mFileName);
					mPlayer.prepare();
					int duration = mPlayer.getDuration() / 1000;
					int m = duration / 60;
					int s = duration % 60;
					String _duration = String.format(Locale.getDefault(), "%02d", m)
							+ ":" + String.format(Locale.getDefault(), "%02d", s);
					_duracion.setText(_duration);
					mPlayer.release();
					mPlayer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (record_state == 2) {
				record_state = 3;
				record_btn.setImageResource(R.drawable.baseline_stop_white_36);
				startPlaying();
			} else {
				record_state = 2;
				record_btn.setImageResource(R.drawable.baseline_play_arrow_white_36);
				stopPlaying();
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
		}
	}

	/**
	 * Starts the recorder and the on-screen timer, then moves to state 1 with the stop icon. A
	 * prepare() failure releases the recorder and stays in state 0 without starting.
	 */
	private void startRecording() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e("IOException", "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
			return;
		}
		mRecorder.start();
		record_state = 1;
		record_btn.setImageResource(R.drawable.baseline_stop_white_36);
		startHTime = SystemClock.uptimeMillis();
		mHandler.postDelayed(updateTimerThread, 0);
	}

	/**
	 * Stops the recorder and the timer. It must follow startRecording, because mRecorder is
	 * released and set to null.
	 */
	private void stopRecording() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		timeSwapBuff = 0L;
		mHandler.removeCallbacks(updateTimerThread);
	}

	/**
	 * Reposted with zero delay, so it reruns on every pass of the main looper while active. An
	 * elapsed 83400 ms gives 83 s and shows "01:23".
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			_duracion.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			mHandler.postDelayed(this, 0);
		}
	};

	/**
	 * Plays mFileName while the timer counts up. On completion it returns to state 2, shows the
	 * full length and releases the player.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);

			mPlayer.prepare();
			mPlayer.setOnCompletionListener(mediaPlayer -> {
				record_state = 2;
				record_btn.setImageResource(R.drawable.baseline_play_arrow_white_36);
				int duration = mPlayer.getDuration() / 1000;
				int m = duration / 60;
				int s = duration % 60;
				String _duration = String.format(Locale.getDefault(), "%02d", m)
						+ ":" + String.format(Locale.getDefault(), "%02d", s);
				_duracion.setText(_duration);
				mPlayer.release();
				mPlayer = null;
				timeSwapBuff = 0L;
				mHandler.removeCallbacks(updateTimerThread);
			});
			mPlayer.start();
			startHTime = SystemClock.uptimeMillis();
			mHandler.postDelayed(updateTimerThread, 0);
		} catch (IOException e) {
			Log.e("IOException", "prepare() failed");
		}

	}

	/**
	 * Manual stop. It shows the full length rather than the stopped position, releases the player
	 * and stops the timer.
	 */
	private void stopPlaying() {
		int duration = mPlayer.getDuration() / 1000;
		int m = duration / 60;
		int s = duration % 60;
		String _duration = String.format(Locale.getDefault(), "%02d", m)
				+ ":" + String.format(Locale.getDefault(), "%02d", s);
		_duracion.setText(_duration);
		mPlayer.release();
		mPlayer = null;
		timeSwapBuff = 0L;
		mHandler.removeCallbacks(updateTimerThread);
	}

	/**
	 * Puts the address in the input so it becomes the msg parameter, then sends 'location' with
	 * the stored coordinates.
	 */
	public void sendLocation(String address, double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		this.message.setText(address);
		sendMessage("location", null);
	}

	/**
	 * Reads the user's wallet balance from the 'usd' field. Network errors are ignored, which
	 * leaves saldo unchanged.
	 */
	private void loadAmount() {
		String url = host+"wallet/amount";
		Log.e("URL", url);
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {

			try {
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if ("OK".equals(status)) {
					saldo = Double.parseDouble(map.get("usd"));
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {

		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("type", "user");
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Amount dialog. The input is parsed as a double and compared with saldo: with a balance of
	 * 10, an amount of 10 passes and 10.01 is refused. The dialog closes only on an accepted
	 * amount.
	 */
	private void showAmountBox() {
		new MaterialDialog.Builder(this)
				.title(R.string.send_money)
				.content(R.string.input_amount_to_send)
				.autoDismiss(false)
				.positiveText(R.string.send)
				.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
				.input(R.string.cantidad, R.string.empty, (dialog, input) -> {
					double amount;
					try {
						amount = Double.parseDouble(input.toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_amount_to_send), Toast.LENGTH_SHORT).show();
						return;
					}
					if (saldo >= amount) {
						confirmTransaction(input.toString());
						dialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.insufficient_funds), Toast.LENGTH_SHORT).show();
					}
				}).show();
	}

	/**
	 * Password confirmation for a transfer. The dialog stays open until a non-empty password is
	 * sent or Cancel is pressed, and sendMoney closes it on success.
	 */
	public void confirmTransaction(String amount) {
		confirmTransactionDialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.confirm_transaction_by) + " $ " + amount + " USD")
				.customView(R.layout.content_password, false)
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.confirm)
				.onPositive((dialog, which) -> {
					EditText edt = (EditText) dialog.findViewById(R.id.password);
					if (!edt.getText().toString().trim().isEmpty()) {
						sendMoney(amount, edt.getText().toString().trim());
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
					}
				})
				.negativeText(R.string.cancel)
				.onNegative((dialog, which) -> dialog.dismiss())
				.build();

		EditText edt = (EditText) confirmTransactionDialog.findViewById(R.id.password);

		ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);
		show_pass.setOnClickListener(v -> {
			// Toggles masking by swapping the transformation method.
			if (edt.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
				edt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				edt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});

		confirmTransactionDialog.show();
	}

	/**
	 * Blocking, non-cancelable progress dialog. A null window is swallowed, which leaves
	 * progressDialog created but not shown.
	 */
	public void showProgress(String message) {
		try {
			progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}catch (NullPointerException e){

		}
	}

	/**
	 * Posts the transfer. biz, job, item and post chats send to the business id with type "biz";
	 * every other type, support included, sends to the other party with type "user".
	 */
	private void sendMoney(String amount, String password) {
		showProgress(getResources().getString(R.string.sending));
		String url = host+"wallet/send";
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			progressDialog.dismiss();
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while(it.hasNext()){
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				// On success the balance is refreshed, the dialog closed, and a 'money' chat
				// message carries the amount as its text.
				if ("OK".equals(status)) {
					loadAmount();
					confirmTransactionDialog.dismiss();
					message.setText(amount);
					sendMessage("money", null);
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				if (unomas.currentChat.getType().equals("biz") || unomas.currentChat.getType().equals("job") || unomas.currentChat.getType().equals("item") || unomas.currentChat.getType().equals("post")) {
					params.put("type", "biz");
					params.put("to", unomas.currentChat.getBizId());
				} else {
					params.put("type", "user");
					params.put("to", unomas.currentChat.getUsuarioId());
				}
				params.put("amount", amount);
				params.put("password", password);
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	private static boolean isPermissionGranted(
			Context context, String permission) {
		if (ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	/**
	 * Requested at start; RECORD_AUDIO is handled separately when recording begins.
	 */
	private String[] getRequiredPermissions() {
		return new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	}
	private boolean allPermissionsGranted() {
		for (String permission : getRequiredPermissions()) {
			if (!isPermissionGranted(this, permission)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Requests only the permissions still missing, under PERMISSION_REQUESTS.
	 */
	private void getRuntimePermissions() {
		List<String> allNeededPermissions = new ArrayList<>();
		for (String permission : getRequiredPermissions()) {
			if (!isPermissionGranted(this, permission)) {
				allNeededPermissions.add(permission);
			}
		}

		if (!allNeededPermissions.isEmpty()) {
			ActivityCompat.requestPermissions(
					this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
		}
	}

	/**
	 * Back first closes an open search, so a second back is needed to leave the screen.
	 */
	@Override
	public void onBackPressed(){
		if (isSearchOpened) {
			handleMenuSearch();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Report dialog. The checkbox decides whether the report also blocks and deletes, and with
	 * autoDismiss off the dialog stays open after Report.
	 */
	private void showReportarBox() {
		new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.reportar_usuario))
				.autoDismiss(false)
				.cancelable(false)
				.customView(R.layout.content_report_user, true)
				.positiveText(R.string.reportar)
				.onPositive((dialog, which) -> reportar(((CheckBox) dialog.findViewById(R.id.bloquear_y_eliminar)).isChecked()))
				.negativeText(R.string.cancel)
				.onNegative((dialog, which) -> dialog.dismiss())
				.show();
	}

	private void showBloquearBox() {
		// Uses tb_t, the last title given to setToolbar, as the person's name.
		String content = getResources().getString(R.string.quieres_bloquear_a) + " " + tb_t + "? " + getResources().getString(R.string.bloqued_users_cant_write_you);
		new MaterialDialog.Builder(this)
				.title(R.string.bloquear_usuario)
				.content(content)
				.positiveText(R.string.bloquear)
				.onPositive((dialog, which) -> bloquearUsuario())
				.negativeText(R.string.cancel)
				.show();
	}

	private void showDesbloquearBox() {
		String content = getResources().getString(R.string.quieres_desbloquear_a) + " " + tb_t + "? ";
		new MaterialDialog.Builder(this)
				.title(R.string.desbloquear_usuario)
				.content(content)
				.positiveText(R.string.desbloquear)
				.onPositive((dialog, which) -> desbloquearUsuario())
				.negativeText(R.string.cancel)
				.show();
	}

	/**
	 * Sends the report with bloquear_y_eliminar as "1" or "0". When blocking, success also closes
	 * the chat screen.
	 */
	private void reportar(boolean bloquear_y_eliminar) {
		showProgress(getResources().getString(R.string.bloqueando));
		String url = host+"chat/reportar";
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			progressDialog.dismiss();
			try {

				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if ("OK".equals(status)) {
					if (bloquear_y_eliminar) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.bloqueado), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.reporte_enviado), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				params.put("bloquear_y_eliminar", bloquear_y_eliminar ? "1" : "0");
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Blocks the other party; success closes the screen.
	 */
	private void bloquearUsuario() {
		showProgress(getResources().getString(R.string.bloqueando));
		String url = host + "chat/bloquear";
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			progressDialog.dismiss();
			try {
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if ("OK".equals(status)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.bloqueado), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}

	/**
	 * Unblocks the other party; success also closes the screen.
	 */
	private void desbloquearUsuario() {
		showProgress(getResources().getString(R.string.desbloqueando));
		String url = host + "chat/desbloquear";
		RequestQueue queue = HelperUtil.getRequestQueue(this);
		StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
			progressDialog.dismiss();
			try {
				JSONObject jObj = new JSONObject(response);
				Iterator<String> it = jObj.keys();
				Map<String, String> map = new HashMap<>();
				while (it.hasNext()) {
					String key = it.next();
					map.put(key, jObj.getString(key));
				}
				String status = map.get("status");
				if ("OK".equals(status)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.desbloqueado), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("usuario_id", unomas.currentChat.getUsuarioId());
				return params;
			}
		};
		strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
		queue.add(strReq);
	}
}

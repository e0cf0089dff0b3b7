/*
 * Lets the signed-in user edit their profile and avatar and saves the changes to the backend.
 * onCreate rebuilds a User from the session map, fills the form from it, wires the pickers and
 * fires two Volley requests: the professions list and the verification flags, which lock fields
 * already verified. The location, profession, gender and marital-status pickers write into shared
 * fields (currentCountry/Province/City/Profession, _gender, _estado_civil) that validate and
 * updateProfile read back later. Saving runs in a fixed order: validate, ask for the password,
 * disable the save button, then run an AsyncTask that posts JSON and stores the server's reply in
 * the session. The avatar is uploaded on its own path, which then polls the new image URL until it
 * can be fetched.
 */
package ec.unomas.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import ec.unomas.app.dialogs.CityFragment;
import ec.unomas.app.dialogs.CountryFragment;
import ec.unomas.app.dialogs.DatePickerFragment;
import ec.unomas.app.dialogs.ProvinceFragment;
import ec.unomas.app.dialogs.RelationshipInfoDialogFragment;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.FilePath;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.ShowMessage;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

	/**
	 * Each prefix is shown in its social field when no handle is stored, and updateProfile turns
	 * an untouched prefix back into an empty string before sending.
	 */
	private static String FACEBOOK_URL = "https://www.facebook.com/";
	private static String LINKEDIN_URL = "https://www.linkedin.com/in/";
	private static String TWITTER_URL = "https://www.twitter.com/";
	private static String YOUTUBE_URL = "https://www.youtube.com/channel/";
	private static String INSTAGRAM_URL = "https://www.instagram.com/";

	@BindView(R.id.country_btn)
	Button _country_btn;

	@BindView(R.id.province_btn)
	Button _province_btn;

	@BindView(R.id.city_btn)
	Button _city_btn;

	@BindView(R.id.profession_btn)
	Button _profession_btn;

	@BindView(R.id.save_btn)
	Button _save_btn;

	@BindView(R.id.estado_civil_btn)
	Button _estado_civil_btn;

	@BindView(R.id.first_name)
	EditText _firstNameText;

	@BindView(R.id.last_name)
	EditText _lastNameText;

	@BindView(R.id.username)
	EditText _usernameText;

	@BindView(R.id.email)
	EditText _emailText;

	@BindView(R.id.phone)
	EditText _phoneText;

	@BindView(R.id.cedula)
	EditText _cedulaText;

	@BindView(R.id.about_me)
	EditText _aboutMeText;

	@BindView(R.id.genero_btn)
	Button _gender_btn;

	@BindView(R.id.date_of_birth)
	Button _dateOfBirthText;

	@BindView(R.id.address)
	EditText _addressText;

	@BindView(R.id.website)
	EditText _websiteText;

	@BindView(R.id.facebook)
	EditText _facebookText;

	@BindView(R.id.linkedin)
	EditText _linkedinText;

	@BindView(R.id.twitter)
	EditText _twitterText;

	@BindView(R.id.youtube)
	EditText _youtubeText;

	@BindView(R.id.instagram)
	EditText _instagramText;

	@BindView(R.id.whatsapp)
	EditText _whatsappText;

	@BindView(R.id.has_relationship)
	CheckBox _has_relationship;

	@BindView(R.id.has_relationship_info)
	ImageView _has_relationship_info;

	/**
	 * Built in onCreate from the application context; it is the source of every initial form value
	 * and is written back after a save or an avatar upload.
	 */
	SessionManager session;
	private FragmentManager fm;
	private CircularImageView avatar;
	private String host;
	private String s3Url;
	/**
	 * Application object that exposes profileFragment and mainActivity, so this screen can refresh
	 * them after an avatar or profile change.
	 */
	private UNOMAS unomas;

	private Handler handler = new Handler();
	/**
	 * Created in onCreate on the main thread; the avatar polling threads post their retries and UI
	 * updates through it.
	 */
	private Handler mHandler;

	private MaterialDialog profession_dialog;

	private ProgressDialog progressDialog;
	private UpdateProfileTask mUpdateProfileTask = null;

	/**
	 * The picks the user has made so far, kept apart from usuario. The province and city buttons
	 * check them, setCountry and setProvince clear the levels below, and UpdateProfileTask copies
	 * all four into the request.
	 */
	private Country currentCountry = null;
	private Province currentProvince = null;
	private City currentCity = null;
	private Profession currentProfession = null;

	/**
	 * _gender holds the code "m" or "f". _estado_civil holds the localized label shown on the
	 * button, not the server code; UpdateProfileTask maps it back.
	 */
	private String _gender;
	private String _estado_civil;
	/**
	 * Snapshot of the profile as stored in the session. It supplies the user id and token, and
	 * onPostExecute compares its has_relationship against the saved value.
	 */
	private User usuario = new User();
	/**
	 * professions is the list the dialog adapter displays and filterCategory rewrites;
	 * professions_bkp keeps the full list loaded from the server, so every filter starts again
	 * from the complete set.
	 */
	private ArrayList<Profession> professions = new ArrayList<>();
	private ArrayList<Profession> professions_bkp = new ArrayList<>();
	private ProfessionsListAdapter adapterProfession;
	/**
	 * Redraws the profession list after filterCategory rewrites professions. adapterProfession
	 * must already exist, which selectProfession ensures before the dialog can be typed into.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			adapterProfession.notifyDataSetChanged();
		}
	};

	/**
	 * Held in a field so the polling code can post the same runnable to itself again for the next
	 * check.
	 */
	private Runnable validatingURL;
	private MaterialDialog confirmUpdateProfileDialog;

	/**
	 * Request code passed with the runtime permission request.
	 */
	private static final int PERMISSION_REQUESTS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		// The cast only succeeds if the manifest declares UNOMAS as the application class.
		unomas = (UNOMAS) getApplication();
		fm = getSupportFragmentManager();

		ButterKnife.bind(this);

		setTitle(getResources().getString(R.string.title_activity_edit_profile));
		// Session Manager
		session = new SessionManager(getApplicationContext());

		//Datos usuario
		HashMap<String, String> user = session.getUserDetails();
		// Each profile value is copied out of the flat string map kept by SessionManager; related
		// objects such as country, province, city and profession are rebuilt from their separate
		// id and name entries.
		this.usuario.setId(user.get("_id"));
		this.usuario.setAuthToken(user.get("auth_token"));
		this.usuario.getProfile().setAvatar(user.get("avatar"));

		Country country = new Country();
		country.setId(user.get("country_id"));
		country.setName(user.get("country_name"));
		country.setExt(user.get("country_ext"));
		// Boolean.parseBoolean gives true only for "true" (any case), so a missing or null entry
		// reads as false.
		country.setPaymentez(Boolean.parseBoolean(user.get("country_paymentez")));

		this.usuario.getProfile().setCountry(country);

		Province province = new Province();
		province.setId(user.get("province_id"));
		province.setName(user.get("province_name"));
		this.usuario.getProfile().setProvince(province);

		City city = new City();
		city.setId(user.get("city_id"));
		city.setName(user.get("city_name"));
		this.usuario.getProfile().setCity(city);

		Profession profession = new Profession();
		profession.setId(user.get("profession_id"));
		profession.setName(user.get("profession_name"));
		this.usuario.getProfile().setProfession(profession);

		this.usuario.setFirstName(user.get("first_name"));
		this.usuario.setLastName(user.get("last_name"));
		this.usuario.setUsername(user.get("username"));
		this.usuario.setEmail(user.get("email"));
		this.usuario.getProfile().setPhone(user.get("phone"));
		this.usuario.getProfile().setCedula(user.get("cedula"));
		this.usuario.getProfile().setAboutMe(user.get("about_me"));
		this.usuario.getProfile().setGender(user.get("gender"));
		this.usuario.getProfile().setEstadoCivil(user.get("estado_civil"));
		this.usuario.getProfile().setDateOfBirth(user.get("date_of_birth"));
		this.usuario.getProfile().setAddress(user.get("address"));
		this.usuario.getProfile().setWebsite(user.get("website"));
		this.usuario.getProfile().setFacebook(user.get("facebook"));
		this.usuario.getProfile().setLinkedin(user.get("linkedin"));
		this.usuario.getProfile().setTwitter(user.get("twitter"));
		this.usuario.getProfile().setYoutube(user.get("youtube"));
		this.usuario.getProfile().setInstagram(user.get("instagram"));
		this.usuario.getProfile().setWhatsapp(user.get("whatsapp"));
		this.usuario.getProfile().setLang(user.get("lang"));

		this.usuario.getProfile().setHasRelationship(Boolean.parseBoolean(user.get("has_relationship")));

		s3Url = getString(R.string.s3);
		host = getString(R.string.api_url);

		mHandler = new Handler();

		avatar = (CircularImageView) findViewById(R.id.avatar);
		// Loads the stored avatar file from the S3 base URL under /avatars/, showing a waiting
		// icon while loading and a person icon if the load fails. RGB_565 halves memory per pixel
		// because a round avatar needs no alpha.
		Picasso.get()
				.load(s3Url+"/avatars/" + usuario.getProfile().getAvatar())
				.placeholder(R.drawable.ic_timelapse_white_48dp)
				.error(R.drawable.ic_person_white_48dp)
				.config(Bitmap.Config.RGB_565)
				.fit()
				.centerCrop()
				.into(avatar);

		// The current selections start from the session values, so saving without opening any
		// picker resends the stored country, province, city and profession.
		this.currentCountry = country;
		this.currentProvince = province;
		this.currentCity = city;
		this.currentProfession = profession;

		_country_btn.setText(usuario.getProfile().getCountry().getName());
		_province_btn.setText(usuario.getProfile().getProvince().getName());
		_city_btn.setText(usuario.getProfile().getCity().getName());
		_profession_btn.setText(usuario.getProfile().getProfession().getName());

		_firstNameText.setText(usuario.getFirstName());
		_lastNameText.setText(usuario.getLastName());
		_usernameText.setText(usuario.getUsername());
		_emailText.setText(usuario.getEmail());
		// Email is shown but locked; validate still checks it and updateProfile still sends it.
		_emailText.setEnabled(false);
		_emailText.setTextColor(getResources().getColor(R.color.base));
		if(usuario.getProfile().getCedula() != null){
			_cedulaText.setText(usuario.getProfile().getCedula());
		}
		_phoneText.setText(usuario.getProfile().getPhone());
		_aboutMeText.setText(usuario.getProfile().getAboutMe());

		_gender = this.usuario.getProfile().getGender();

		// A gender other than "m" or "f" leaves the button with its layout text.
		if(_gender.equals("m")){
			_gender_btn.setText(getResources().getString(R.string.masculino));
		}
		else if(_gender.equals("f")){
			_gender_btn.setText(getResources().getString(R.string.femenino));
		}

		// Maps the stored server code to its localized label, defaulting to the single label. For
		// example "CASADO/A" becomes R.string.casado, while an empty or unknown code keeps
		// R.string.soltero.
		_estado_civil = getResources().getString(R.string.soltero);
		if (this.usuario.getProfile().getEstadoCivil() != null && !this.usuario.getProfile().getEstadoCivil().isEmpty()) {
			if (this.usuario.getProfile().getEstadoCivil().equals("SOLTERO/A")) {
				_estado_civil = getResources().getString(R.string.soltero);
			}

			if (this.usuario.getProfile().getEstadoCivil().equals("CASADO/A")) {
				_estado_civil = getResources().getString(R.string.casado);
			}

			if (this.usuario.getProfile().getEstadoCivil().equals("DIVORCIADO/A")) {
				_estado_civil = getResources().getString(R.string.divorciado);
			}

			if (this.usuario.getProfile().getEstadoCivil().equals("VIUDO/A")) {
				_estado_civil = getResources().getString(R.string.viudo);
			}
		}

		_estado_civil_btn.setOnClickListener(view -> selectEstadoCivil());

		_estado_civil_btn.setText(_estado_civil);
		_dateOfBirthText.setText(usuario.getProfile().getDateOfBirth());
		_addressText.setText(usuario.getProfile().getAddress());
		_websiteText.setText(usuario.getProfile().getWebsite());

		// A stored value of "" or the text "null" counts as unset, so the field shows the bare
		// site prefix for the user to append a handle to.
		if(!usuario.getProfile().getFacebook().equals("") && !usuario.getProfile().getFacebook().equals("null")){
			_facebookText.setText(usuario.getProfile().getFacebook());
		}
		else{
			_facebookText.setText(FACEBOOK_URL);
		}
		if(!usuario.getProfile().getLinkedin().equals("") && !usuario.getProfile().getLinkedin().equals("null")){
			_linkedinText.setText(usuario.getProfile().getLinkedin());
		}
		else{
			_linkedinText.setText(LINKEDIN_URL);
		}
		if(!usuario.getProfile().getTwitter().equals("") && !usuario.getProfile().getTwitter().equals("null")){
			_twitterText.setText(usuario.getProfile().getTwitter());
		}
		else{
			_twitterText.setText(TWITTER_URL);
		}
		if(!usuario.getProfile().getYoutube().equals("") && !usuario.getProfile().getYoutube().equals("null")){
			_youtubeText.setText(usuario.getProfile().getYoutube());
		}
		else{
			_youtubeText.setText(YOUTUBE_URL);
		}
		// Instagram is tested only for an empty string, so a stored "null" text is shown as is.
		if(usuario.getProfile().getInstagram().equals("")){
			_instagramText.setText(INSTAGRAM_URL);
		}
		else{
			_instagramText.setText(usuario.getProfile().getInstagram());
		}
		// WhatsApp has no prefix, so an unset value just leaves the field empty.
		if(!usuario.getProfile().getWhatsapp().equals("") && !usuario.getProfile().getWhatsapp().equals("null")){
			_whatsappText.setText(usuario.getProfile().getWhatsapp());
		}

		if(usuario.getProfile().hasRelationship()){
			_has_relationship.setChecked(true);
		}

		// The picker fragments receive the activity name in their arguments. Choices come back
		// through setCountry, setProvince and setCity.
		_country_btn.setOnClickListener(view -> {
			DialogFragment fragment = new CountryFragment();
			Bundle args = new Bundle();
			args.putString("activity", "EditProfileActivity");
			fragment.setArguments(args);
			fragment.show(fm, "select_country");
		});

		_province_btn.setOnClickListener(view -> {
			// A province list needs a country id, so the picker opens only once a country is
			// selected.
			if (currentCountry == null) {
				ShowMessage.info(getResources().getString(R.string.select_your_country_first), findViewById(android.R.id.content));
			} else {
				DialogFragment fragment = new ProvinceFragment();
				Bundle args = new Bundle();
				args.putString("activity", "EditProfileActivity");
				args.putString("country_id", currentCountry.getId());
				fragment.setArguments(args);
				fragment.show(fm, "select_province");
			}
		});

		_city_btn.setOnClickListener(view -> {
			// City lookup is keyed by both country and province ids; currentCountry is non-null
			// here because a province can only be chosen after one.
			if (currentProvince == null) {
				ShowMessage.info(getResources().getString(R.string.select_your_province_first), findViewById(android.R.id.content));
			} else {
				DialogFragment fragment = new CityFragment();
				Bundle args = new Bundle();
				args.putString("activity", "EditProfileActivity");
				args.putString("country_id", currentCountry.getId());
				args.putString("province_id", currentProvince.getId());
				fragment.setArguments(args);
				fragment.show(fm, "select_city");
			}
		});

		_gender_btn.setOnClickListener(view -> showGenderDialog());

		// The picker opens with the stored date of birth ("fecha"); a new choice returns through
		// setDateOfBirth.
		_dateOfBirthText.setOnClickListener(view -> {
			DialogFragment newFragment = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putString("fecha", usuario.getProfile().getDateOfBirth());
			args.putString("activity", "EditProfileActivity");
			newFragment.setArguments(args);
			newFragment.show(getSupportFragmentManager(), "datePicker");
		});

		_has_relationship_info.setOnClickListener(view -> {
			DialogFragment fragment = new RelationshipInfoDialogFragment();
			fragment.show(fm, "has_relationship_info");
		});

		_save_btn.setOnClickListener(v -> confirmUpdateProfile());

		// Keeps the keyboard closed when the screen opens, even though the form starts with
		// editable text fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Fetched in the background at start so the profession dialog can show the list at once;
		// until the reply arrives the dialog list is empty.
		loadProfessions();

		// Get necessary permissions
		if (!allPermissionsGranted()) {
			getRuntimePermissions();
		}

		// Runs after the form is filled, because its reply disables fields that are already
		// verified.
		loadVerification();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow just closes the screen without saving.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadVerification(){

		// Posts the auth token and, on an "OK" status, disables each group of fields that the
		// server marks as verified.
		RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
		String URL = host + "account/verification/load";

		Log.e("URL", URL);

		StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {

			try {
				// JSONObject.getString returns nested objects as their JSON text, so flattening
				// every key to a string still lets "verification" be parsed again below.
				JSONObject res = new JSONObject(response);
				Iterator<?> keys = res.keys();
				Map<String, String> data = new HashMap<>();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					data.put(key, res.getString(key));
				}

				if ("OK".equals(data.get("status"))) {
					JSONObject jo = new JSONObject(data.get("verification"));

					keys = jo.keys();
					data = new HashMap<>();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						data.put(key, jo.getString(key));
					}
					// Each flag must be the string "1" to lock its fields. Identification locks
					// first name, last name and cedula; address locks the address field; extra
					// locks the profession button.
					if(data.get("identification_verified").equals("1")){
						_firstNameText.setEnabled(false);
						_lastNameText.setEnabled(false);
						_cedulaText.setEnabled(false);
						_firstNameText.setTextColor(getResources().getColor(R.color.base));
						_lastNameText.setTextColor(getResources().getColor(R.color.base));
						_cedulaText.setTextColor(getResources().getColor(R.color.base));
					}

					if(data.get("address_verified").equals("1")){
						_addressText.setEnabled(false);
						_addressText.setTextColor(getResources().getColor(R.color.base));
					}

					if(data.get("extra_verified").equals("1")){
						_profession_btn.setEnabled(false);
						_profession_btn.setTextColor(getResources().getColor(R.color.base));
					}

				}

			} catch (JSONException e) {
				// A reply that is not valid JSON is reported with the same connection error as a
				// network failure.
				ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
			}

		}, error -> {
			ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));

		}) {
			// Volley sends these as form parameters in the POST body.
			protected Map<String, String> getParams() {
				Map<String, String> MyData = new HashMap<>();
				MyData.put("token", usuario.getAuthToken());
				return MyData;
			}
		};
		// Zero retries means one attempt; any failure goes straight to the error listener.
		MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
		MyRequestQueue.add(MyStringRequest);

	}

	@OnClick(R.id.add_picture_btn)
	public void showAddFotoDialog(){

		// The dialog offers camera or gallery; each button closes it and starts PickerBuilder,
		// whose received image URI goes to uploadAvatar.
		MaterialDialog addPictureDialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.add_picture_from))
				.customView(R.layout.dialog_add_foto, false)
				.negativeText(getResources().getString(R.string.cancel))
				.build();

		ImageButton cameraBtn = (ImageButton)addPictureDialog.getCustomView().findViewById(R.id.camera);
		cameraBtn.setOnClickListener(v -> {
			addPictureDialog.dismiss();
			// 1: pick from camera
			new PickerBuilder(EditProfileActivity.this, PickerBuilder.SELECT_FROM_CAMERA)
					.setOnImageReceivedListener(imageUri -> {
						// The image is named "profile" inside the "unomas" folder, the same for
						// both sources.
						uploadAvatar(imageUri);
					})
					.setImageName("profile")
					.setImageFolderName("unomas")
					.setCropScreenColor(Color.BLUE)
					.start();
		});

		ImageButton galleryBtn = (ImageButton)addPictureDialog.getCustomView().findViewById(R.id.gallery);
		galleryBtn.setOnClickListener(v -> {
			addPictureDialog.dismiss();
			// 0: pick from gallery
			new PickerBuilder(EditProfileActivity.this, PickerBuilder.SELECT_FROM_GALLERY)
					.setOnImageReceivedListener(imageUri -> {
						uploadAvatar(imageUri);
					})
					.setImageName("profile")
					.setImageFolderName("unomas")
					.setCropScreenColor(Color.BLUE)
					.start();
		});

		addPictureDialog.show();
	}

	public void uploadAvatar(Uri to) {

		// The content URI is resolved to a file path now, and getParams reads that file when
		// Volley builds the body.
		String filePath = FilePath.getPath(this, to);

		// The progress dialog is dismissed in both the success and error listeners, so every reply
		// path closes it.
		showProgress(getResources().getString(R.string.uploading));

		RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
		String URL = host + "uploads/image";

		Log.e("URL", URL);

		// Request a string response from the provided URL.
		StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, response -> {

			progressDialog.dismiss();
			try {
				JSONObject res = new JSONObject(response);
				Iterator<?> keys = res.keys();
				Map<String, String> data = new HashMap<>();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					data.put(key, res.getString(key));
				}

				if ("OK".equals(data.get("status"))) {

					// The server returns the stored file name, which becomes both the session
					// avatar and the S3 object to poll.
					String filename = data.get("filename");

					Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();

					session.updateAvatarSession(filename);

					// Swaps in the waiting icon at once, because the new S3 object may not be
					// downloadable yet.
					Picasso.get().load(R.drawable.ic_timelapse_white_48dp).into(avatar);

					final String avatarUrl = s3Url + "/avatars/" + filename;

					// Poll the uploaded avatar URL until it becomes available
					validatingURL = () -> {
						// Ends the polling loop once the activity is closing, so no further
						// threads or UI updates start for a dead screen.
						if (isFinishing() || isDestroyed()) return;
						// Each check runs on a fresh thread because Android forbids network calls
						// on the main thread; results come back through mHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									HttpURLConnection huc =  (HttpURLConnection) new URL(avatarUrl).openConnection();
									huc.setRequestMethod("HEAD");
									int responseCode = huc.getResponseCode();
									// For example, a 403 or 404 schedules another check one second
									// later, while a 200 or 302 ends the loop and loads the image.
									if(responseCode >= 400){
										mHandler.postDelayed(validatingURL, 1000);
									}
									else{
										mHandler.post(() -> {
											if(unomas.profileFragment != null)
												unomas.profileFragment.loadList();
											if(unomas.mainActivity != null)
												unomas.mainActivity.updateAvatar();

											Picasso.get()
													.load(avatarUrl)
													.placeholder(R.drawable.ic_timelapse_white_48dp)
													.into(avatar);
										});
									}
								} catch (Exception e) {
									// A network exception is treated like a missing object and
									// retried after one second, with no limit on attempts.
									mHandler.postDelayed(validatingURL, 1000);
								}
							}
						}).start();
					};
					mHandler.post(validatingURL);

				} else {
					ShowMessage.danger(data.get("error"), findViewById(android.R.id.content));
				}

			} catch (JSONException e) {
				ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
			}

		}, error -> {
			progressDialog.dismiss();
			ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));

		}) {
			// The image is sent as a string produced by Utils.getStringImage, along with the file
			// name, its content type, the token and the "avatar" upload type.
			protected Map<String, String> getParams() {
				Map<String, String> MyData = new HashMap<>();
				File file = new File(filePath);
				Uri uri = Uri.fromFile(file);
				MyData.put("token", usuario.getAuthToken());
				MyData.put("image", Utils.getStringImage(uri));
				MyData.put("filename", file.getName());
				MyData.put("content-type", Utils.getContentType(file));
				MyData.put("type", "avatar");
				return MyData;
			}
		};
		MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
		MyRequestQueue.add(MyStringRequest);
	}

	public void setCountry(Country country){
		// Choosing the same country id again changes nothing. A different country clears province
		// and city, which must then be picked again because they belong to the old country.
		if(!this.currentCountry.getId().equals(country.getId())){
			this.currentCountry = country;
			this.currentProvince = null;
			this.currentCity = null;

			_country_btn.setText(country.getName());
			_province_btn.setText(getResources().getString(R.string.select_your_province));
			_city_btn.setText(getResources().getString(R.string.select_your_city));
		}
	}

	public void setProvince(Province province){

		// A new province always clears the city, even if the same province is chosen again.
		this.currentProvince = province;
		this.currentCity = null;

		_province_btn.setText(province.getName());
		_city_btn.setText(getResources().getString(R.string.select_your_city));
	}

	public void setCity(City city){
		this.currentCity = city;
		_city_btn.setText(city.getName());
	}

	@OnClick(R.id.select_profession)
	public void selectProfession(){
		// autoDismiss(false) keeps the dialog open when "add" fails validation; only success or
		// "close" dismisses it.
		profession_dialog = new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.select_your_profession))
				.customView(R.layout.content_profession, true)
				.autoDismiss(false)
				.positiveText(R.string.add)
				.onPositive((dialog, which) -> {

					EditText _professionText = (EditText) dialog.findViewById(R.id.name);
					// A typed profession is upper-cased and trimmed, then must be 1 to 30
					// characters. For example " chef " becomes "CHEF".
					String profession = _professionText.getText().toString().toUpperCase().trim();

					if (profession.isEmpty()) {
						_professionText.setError(getResources().getString(R.string.error_field_required));
					} else if(profession.length() > 30){
						_professionText.setError(getResources().getString(R.string.text_max_30));
					} else {
						// A custom profession has a name but no id; the update request sends
						// professions by name, so this still saves.
						currentProfession = new Profession();
						currentProfession.setName(profession);
						_profession_btn.setText(profession);
						dialog.dismiss();
					}
				})
				.negativeText(R.string.close)
				.onNegative((dialog, which) -> dialog.dismiss())
				.build();

		// Every keystroke in the name field filters the list below it, so one field serves both to
		// search and to add.
		View view = profession_dialog.findViewById(R.id.name);
		((EditText)view).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterCategory(String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Reset to the full list so a filter from the last time the dialog was open does not carry
		// over.
		professions.clear();
		professions.addAll(professions_bkp);
		ListView list_companies = (ListView)profession_dialog.findViewById(R.id.list_professions);
		// The adapter holds the same professions list that filterCategory changes in place, so
		// notifyDataSetChanged is enough to redraw it.
		adapterProfession = new ProfessionsListAdapter(getApplicationContext(), professions);
		list_companies.setAdapter(adapterProfession);
		profession_dialog.show();

	}

	private void loadProfessions(){

		RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this);
		String URL = host + "professions";

		Log.e("URL", URL);

		// GET with no parameters; the reply must carry status "OK" and a "professions" array.
		StringRequest MyStringRequest = new StringRequest(Request.Method.GET, URL, response -> {

			try {
				JSONObject res = new JSONObject(response);
				Iterator<?> keys = res.keys();
				Map<String, String> data = new HashMap<>();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					data.put(key, res.getString(key));
				}

				if ("OK".equals(data.get("status"))) {
					// Cleared only after an "OK" status, so an error reply keeps whatever list was
					// already loaded.
					professions.clear();
					JSONArray jsonArray = new JSONArray(data.get("professions"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);

						keys = jo.keys();
						data = new HashMap<>();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Only these ten keys are copied; a key missing from the server object
							// stays null on the Profession.
							if(key.equals("id")){data.put("id", jo.getString(key));}
							if(key.equals("name")){data.put("name", jo.getString(key));}
							if(key.equals("female_es")){data.put("female_es", jo.getString(key));}
							if(key.equals("name_en")){data.put("name_en", jo.getString(key));}
							if(key.equals("name_pt")){data.put("name_pt", jo.getString(key));}
							if(key.equals("name_de")){data.put("name_de", jo.getString(key));}
							if(key.equals("name_fr")){data.put("name_fr", jo.getString(key));}
							if(key.equals("name_it")){data.put("name_it", jo.getString(key));}
							if(key.equals("name_ru")){data.put("name_ru", jo.getString(key));}
							if(key.equals("name_jp")){data.put("name_jp", jo.getString(key));}
						}

						Profession profession = new Profession();
						profession.setId(data.get("id"));
						profession.setName(data.get("name"));
						profession.setFemaleEs(data.get("female_es"));
						profession.setNameEn(data.get("name_en"));
						profession.setNamePt(data.get("name_pt"));
						profession.setNameDe(data.get("name_de"));
						profession.setNameFr(data.get("name_fr"));
						profession.setNameIt(data.get("name_it"));
						profession.setNameRu(data.get("name_ru"));
						profession.setNameJp(data.get("name_jp"));

						professions.add(profession);
					}

					// The backup is refilled from the new list so later filters search the fresh
					// data.
					professions_bkp.clear();
					professions_bkp.addAll(professions);
				} else {
					ShowMessage.danger(data.get("error"), findViewById(android.R.id.content));
				}

			} catch (JSONException e) {
				ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));
			}

		}, error -> {
			ShowMessage.danger(getResources().getString(R.string.error_conexion), findViewById(android.R.id.content));

		});
		MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
		MyRequestQueue.add(MyStringRequest);
	}

	public void filterCategory(String text) {

		// The match is case-insensitive and uses only the base name field, whatever label the list
		// shows. An empty query restores the full backup list.
		text = text.toLowerCase();
		professions.clear();
		if (text.length() == 0) {
			professions.addAll(professions_bkp);
			// The list is refreshed straight away. Both branches run the same runnable.
			runnable.run();
		} else {
			for (int i = 0; i < professions_bkp.size(); i++) {
				// For example, typing "Med" becomes "med" and keeps a profession named "MEDICO",
				// because "medico" contains "med".
				if (professions_bkp.get(i).getName().toLowerCase().contains(text)) {
					professions.add(professions_bkp.get(i));
				}
			}
			runnable.run();
		}
	}

	/**
	 * Renders professions in the label for the session language and saves the tapped one as the
	 * current profession.
	 */
	private class ProfessionsListAdapter extends BaseAdapter {
		private ArrayList<Profession> listData;
		private LayoutInflater layoutInflater;

		private ProfessionsListAdapter(Context aContext, ArrayList<Profession> listData) {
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
			// The position doubles as the id; professions have no stable numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given; the holder saved in the tag
			// avoids a findViewById on every bind.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_black, null);
				holder = new ViewHolder();
				// Get the TextView for item name
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The holder keeps its row's Profession so the click listener reads the item currently
			// bound, not the one the view was first created for.
			holder.profession = listData.get(position);

			// Spanish depends on gender: "m" shows the base name and "f" shows the female form.
			// Other languages use their own name field; any other language code leaves the label
			// unset.
			switch (session.getLang()) {
				case "es":
					if(_gender.equals("m")){
						holder.name.setText(listData.get(position).getName());
					}
					else if(_gender.equals("f")){
						holder.name.setText(listData.get(position).getFemaleEs());
					}
					break;
				case "en":
					holder.name.setText(listData.get(position).getNameEn());
					break;
				case "pt":
					holder.name.setText(listData.get(position).getNamePt());
					break;
				case "de":
					holder.name.setText(listData.get(position).getNameDe());
					break;
				case "fr":
					holder.name.setText(listData.get(position).getNameFr());
					break;
				case "it":
					holder.name.setText(listData.get(position).getNameIt());
					break;
				case "ru":
					holder.name.setText(listData.get(position).getNameRu());
					break;
				case "jp":
					holder.name.setText(listData.get(position).getNameJp());
					break;
			}

			// The tap stores the whole Profession (with id) as current, labels the button the same
			// way the row is labelled, and closes the dialog.
			convertView.setOnClickListener(v -> {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				currentProfession = viewHolder.profession;

				switch (session.getLang()) {
					case "es":
						if(_gender.equals("m")){
							_profession_btn.setText(viewHolder.profession.getName());
						}
						else if(_gender.equals("f")){
							_profession_btn.setText(viewHolder.profession.getFemaleEs());
						}
						break;
					case "en":
						_profession_btn.setText(viewHolder.profession.getNameEn());
						break;
					case "pt":
						_profession_btn.setText(viewHolder.profession.getNamePt());
						break;
					case "de":
						_profession_btn.setText(viewHolder.profession.getNameDe());
						break;
					case "fr":
						_profession_btn.setText(viewHolder.profession.getNameFr());
						break;
					case "it":
						_profession_btn.setText(viewHolder.profession.getNameIt());
						break;
					case "ru":
						_profession_btn.setText(viewHolder.profession.getNameRu());
						break;
					case "jp":
						_profession_btn.setText(viewHolder.profession.getNameJp());
						break;
				}

				profession_dialog.dismiss();
			});

			return convertView;
		}

		class ViewHolder {
			Profession profession;
			TextView name;
		}

	}

	/**
	 * Updates usuario as well, so reopening the picker starts from the chosen date.
	 */
	public void setDateOfBirth(String dateOfBirth){
		_dateOfBirthText.setText(dateOfBirth);
		usuario.getProfile().setDateOfBirth(dateOfBirth);
	}

	public void showGenderDialog(){
		new MaterialDialog.Builder(this)
				.title(getResources().getString(R.string.select_your_gender))
				.items(R.array.gender)
				.itemsCallback((dialog, view, which, text) -> {
					// Stores the code that matches the chosen label, so the adapter's Spanish
					// gender forms follow the new choice.
					if(text.equals(getResources().getString(R.string.masculino))){
						_gender = "m";
					}
					else if(text.equals(getResources().getString(R.string.femenino))){
						_gender = "f";
					}
					_gender_btn.setText(text);
				})
				.show();
	}

	public void selectEstadoCivil() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.select_estado_civil)
				.items(R.array.estado_civil)
				.itemsCallback((dialog1, view, which, text) -> {
					// Stores the localized label; UpdateProfileTask converts it back to a server
					// code.
					_estado_civil = text.toString();
					_estado_civil_btn.setText(_estado_civil);
				})
				.negativeText(R.string.action_close)
				.show();
	}

	/**
	 * Re-enables the button disabled by updateProfile, then closes the screen.
	 */
	public void onSaveSuccess() {
		_save_btn.setEnabled(true);
		finish();
	}

	public void onSaveFailed() {
		_save_btn.setEnabled(true);
	}

	/**
	 * Checks every field without stopping early, so all errors are shown at once, and returns
	 * false if any check fails.
	 */
	public boolean validate() {

		String firstName = _firstNameText.getText().toString().trim();
		String lastName = _lastNameText.getText().toString().trim();
		String email = _emailText.getText().toString().trim();
		String username = _usernameText.getText().toString().trim();
		String phone = _phoneText.getText().toString().trim();
		String cedula = _cedulaText.getText().toString().trim();

		boolean valid = true;

		// Old errors are cleared first so fields fixed since the last try stop showing a message.
		_firstNameText.setError(null);
		_lastNameText.setError(null);
		_emailText.setError(null);
		_usernameText.setError(null);
		_phoneText.setError(null);
		_cedulaText.setError(null);

		if (firstName.isEmpty()) {
			_firstNameText.setError(getString(R.string.error_field_required));
			valid = false;
		}
		if (lastName.isEmpty()) {
			_lastNameText.setError(getString(R.string.error_field_required));
			valid = false;
		}
		if (email.isEmpty()) {
			_emailText.setError(getString(R.string.error_field_required));
			valid = false;
		} else if (!Utils.isValidEmail(email)) {
			_emailText.setError(getString(R.string.error_invalid_email));
			valid = false;
		}
		if (username.isEmpty()) {
			_usernameText.setError(getString(R.string.error_field_required));
			valid = false;
		} else if (username.trim().contains(" ")) {
			_usernameText.setError(getString(R.string.error_no_white_space));
			valid = false;
		} else if (!Utils.isValidUsername(username)) {
			_usernameText.setError(getString(R.string.only_letters_numbers_and_underscore_allow));
			valid = false;
		}
		if (phone.isEmpty()) {
			_phoneText.setError(getString(R.string.error_field_required));
			valid = false;
		}
		// Cedula is required only for agent profiles.
		if (cedula.isEmpty() && usuario.getProfile().isAgent()) {
			_cedulaText.setError(getString(R.string.error_field_required));
			valid = false;
		}
		// Only the first missing level is reported: with no country, nothing is said about
		// province or city.
		if (currentCountry == null) {
			ShowMessage.info(getResources().getString(R.string.select_current_country), findViewById(android.R.id.content));
			valid = false;
		} else if (currentProvince == null) {
			ShowMessage.info(getResources().getString(R.string.select_current_province), findViewById(android.R.id.content));
			valid = false;
		} else if (currentCity == null) {
			ShowMessage.info(getResources().getString(R.string.select_current_city), findViewById(android.R.id.content));
			valid = false;
		}

		return valid;
	}

	/*
		UPDATE PROFILE
	*/
	private void confirmUpdateProfile() {

		// Failed validation just re-enables the save button; the password dialog never opens.
		if (!validate()) {
			onSaveFailed();
			return;
		}
		// Neither a back press nor a tap outside closes the dialog, and autoDismiss(false) keeps
		// it open on an empty password so the user can retype.
		confirmUpdateProfileDialog = new MaterialDialog.Builder(this)
				.title(R.string.confirm_update_profile)
				.customView(R.layout.content_password, false)
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.confirm)
				.onPositive((dialog, which) -> {

					EditText passwordText = (EditText) dialog.findViewById(R.id.password);
					if (!passwordText.getText().toString().trim().isEmpty()) {
						updateProfile(passwordText.getText().toString().trim());
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
					}
				})
				.negativeText(R.string.cancel)
				.onNegative((dialog, which) -> dialog.dismiss())
				.build();

		EditText passwordText = (EditText) confirmUpdateProfileDialog.findViewById(R.id.password);
		ImageView showPass = (ImageView) confirmUpdateProfileDialog.findViewById(R.id.show_pass);

		// The eye icon swaps between masked and plain text.
		showPass.setOnClickListener(v -> {
			if (passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
				passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		confirmUpdateProfileDialog.show();
	}

	public void updateProfile(String password) {

		// Stays disabled until onSaveSuccess or onSaveFailed runs from onPostExecute, which
		// prevents a second save while one is in flight.
		_save_btn.setEnabled(false);

		showProgress(getResources().getString(R.string.updating));

		String firstName = _firstNameText.getText().toString().trim();
		String lastName = _lastNameText.getText().toString().trim();
		String username = _usernameText.getText().toString().trim();
		String email = _emailText.getText().toString().trim();
		String phone = _phoneText.getText().toString().trim();
		String cedula = _cedulaText.getText().toString().trim();
		String aboutMe = _aboutMeText.getText().toString().trim();
		// Gender is read from the button's label, not from _gender; a label that matches neither
		// string sends an empty code.
		String genero = "";
		if (_gender_btn.getText().toString().trim().equals(getResources().getString(R.string.masculino))) {
			genero = "m";
		} else if (_gender_btn.getText().toString().trim().equals(getResources().getString(R.string.femenino))) {
			genero = "f";
		}
		String dateOfBirth = _dateOfBirthText.getText().toString().trim();
		String address = _addressText.getText().toString().trim();
		String website = _websiteText.getText().toString().trim();
		String facebook = _facebookText.getText().toString().trim();
		String linkedin = _linkedinText.getText().toString().trim();
		String twitter = _twitterText.getText().toString().trim();
		String youtube = _youtubeText.getText().toString().trim();
		String instagram = _instagramText.getText().toString().trim();
		String whatsapp = _whatsappText.getText().toString().trim();

		if(facebook.equals(FACEBOOK_URL)){facebook = "";}
		if(linkedin.equals(LINKEDIN_URL)){linkedin = "";}
		if(twitter.equals(TWITTER_URL)){twitter = "";}
		if(youtube.equals(YOUTUBE_URL)){youtube = "";}
		if(instagram.equals(INSTAGRAM_URL)){instagram = "";}

		// The task is a non-static inner class so it can read the activity's fields, resources and
		// session.
		mUpdateProfileTask = this.new UpdateProfileTask(firstName, lastName, username, password, email, phone, cedula, aboutMe, genero, dateOfBirth, address, website, facebook, linkedin, twitter, youtube, instagram, whatsapp);
		mUpdateProfileTask.execute((Void) null);
	}

	/**
	 * Sends the edited profile with HttpClient off the main thread. On success it rebuilds
	 * location and profession from the reply so the session stores the server's values.
	 */
	private class UpdateProfileTask extends AsyncTask<Void, Void, Boolean> {

		private User user;
		private String error;
		private String password;

		/**
		 * Runs on the calling main thread, so the selections and the checkbox state are captured
		 * here before work moves to the background.
		 */
		UpdateProfileTask(String first_name, String last_name, String username, String password, String email, String phone, String cedula, String about_me, String gender, String date_of_birth, String address, String website, String facebook, String linkedin, String twitter, String youtube, String instagram, String whatsapp) {
			user = new User();
			user.getProfile().setCountry(currentCountry);
			user.getProfile().setProvince(currentProvince);
			user.getProfile().setCity(currentCity);
			user.getProfile().setProfession(currentProfession);
			user.setFirstName(first_name);
			user.setLastName(last_name);
			user.setUsername(username);
			user.setEmail(email);
			user.getProfile().setPhone(phone);
			user.getProfile().setCedula(cedula);
			user.getProfile().setAboutMe(about_me);
			user.getProfile().setGender(gender);
			// Reverses the mapping made in onCreate. A label that matches none of the four leaves
			// the marital status unset.
			if (_estado_civil.equals(getResources().getString(R.string.soltero))) {
				user.getProfile().setEstadoCivil("SOLTERO/A");
			} else if (_estado_civil.equals(getResources().getString(R.string.casado))) {
				user.getProfile().setEstadoCivil("CASADO/A");
			} else if (_estado_civil.equals(getResources().getString(R.string.divorciado))) {
				user.getProfile().setEstadoCivil("DIVORCIADO/A");
			} else if (_estado_civil.equals(getResources().getString(R.string.viudo))) {
				user.getProfile().setEstadoCivil("VIUDO/A");
			}
			user.getProfile().setDateOfBirth(date_of_birth);
			user.getProfile().setAddress(address);
			user.getProfile().setWebsite(website);
			user.getProfile().setFacebook(facebook);
			user.getProfile().setLinkedin(linkedin);
			user.getProfile().setTwitter(twitter);
			user.getProfile().setYoutube(youtube);
			user.getProfile().setInstagram(instagram);
			user.getProfile().setWhatsapp(whatsapp);

			user.getProfile().setHasRelationship(_has_relationship.isChecked());

			this.password = password;

			error = "";

		}

		/**
		 * Returns true only for HTTP 200 with status "OK". Every other path sets error, which
		 * onPostExecute shows in a toast.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			HttpClient client = null;
			try {

				if (!error.equals("")) {

					return false;
				}

				JSONObject jsonObject = new JSONObject();
				client = HttpClientBuilder.create().build();

				String url = host + "profile/update";
				Log.e("URL", url);
				HttpPost post = new HttpPost(url);

				jsonObject.put("user_id", usuario.getId());
				jsonObject.put("token", usuario.getAuthToken());
				jsonObject.put("country_id", user.getProfile().getCountry().getId());
				jsonObject.put("province_id", user.getProfile().getProvince().getId());
				jsonObject.put("city_id", user.getProfile().getCity().getId());
				// The profession goes by name, so both list picks and custom entries without an id
				// can be saved.
				jsonObject.put("profession", currentProfession.getName());
				jsonObject.put("first_name", user.getFirstName());
				jsonObject.put("last_name", user.getLastName());
				jsonObject.put("username", user.getUsername());
				jsonObject.put("password", password);
				jsonObject.put("email", user.getEmail());
				jsonObject.put("phone", user.getProfile().getPhone());
				jsonObject.put("cedula", user.getProfile().getCedula());
				jsonObject.put("about_me", user.getProfile().getAboutMe());
				jsonObject.put("gender", user.getProfile().getGender());
				jsonObject.put("estado_civil", user.getProfile().getEstadoCivil());
				jsonObject.put("date_of_birth", user.getProfile().getDateOfBirth());
				jsonObject.put("address", user.getProfile().getAddress());
				jsonObject.put("website", user.getProfile().getWebsite());
				jsonObject.put("facebook", user.getProfile().getFacebook());
				jsonObject.put("linkedin", user.getProfile().getLinkedin());
				jsonObject.put("twitter", user.getProfile().getTwitter());
				jsonObject.put("youtube", user.getProfile().getYoutube());
				jsonObject.put("instagram", user.getProfile().getInstagram());
				// Every "+" is removed from WhatsApp; for example "+593 99" is sent as "593 99".
				jsonObject.put("whatsapp", user.getProfile().getWhatsapp().replace("+", ""));
				jsonObject.put("has_relationship", user.getProfile().hasRelationship());
				post.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				HttpResponse response = client.execute(post);

				// A non-200 status is reported as a connection error without reading the body.
				if (response.getStatusLine().getStatusCode() == 200) {

					String json = EntityUtils.toString(response.getEntity());

					JSONObject res = new JSONObject(json);
					Iterator<?> keys = res.keys();
					Map<String, String> data = new HashMap<>();

					while (keys.hasNext()) {

						String key = (String) keys.next();
						data.put(key, res.getString(key));
					}

					if ("OK".equals(data.get("status"))) {

						Map<String, String> response_data = new HashMap<>();

						// Each nested object comes back as JSON text through the same getString
						// flattening and is parsed again into a flat map.
						JSONObject jo = new JSONObject(data.get("country"));
						keys = jo.keys();
						response_data = new HashMap<>();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							response_data.put(key, jo.getString(key));
						}
						Country country = new Country();
						country.setId(response_data.get("id"));
						country.setCode(response_data.get("code"));
						country.setName(response_data.get("name"));
						country.setIso(response_data.get("iso"));
						country.setExt(response_data.get("ext"));
						// The server marks paymentez with the string "1"; any other value reads as
						// false.
						country.setPaymentez(response_data.get("paymentez").equals("1"));
						this.user.getProfile().setCountry(country);

						jo = new JSONObject(data.get("province"));
						keys = jo.keys();
						response_data = new HashMap<>();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							response_data.put(key, jo.getString(key));
						}
						Province province = new Province();
						province.setId(response_data.get("id"));
						province.setName(response_data.get("name"));
						this.user.getProfile().setProvince(province);

						jo = new JSONObject(data.get("city"));
						keys = jo.keys();
						response_data = new HashMap<>();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							response_data.put(key, jo.getString(key));
						}
						City city = new City();
						city.setId(response_data.get("id"));
						city.setName(response_data.get("name"));
						this.user.getProfile().setCity(city);

						jo = new JSONObject(data.get("profession"));
						keys = jo.keys();
						response_data = new HashMap<>();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							response_data.put(key, jo.getString(key));
						}
						Profession profession = new Profession();
						profession.setId(response_data.get("id"));
						profession.setName(response_data.get("name"));
						this.user.getProfile().setProfession(profession);

						return true;
					}

					// A 200 reply without "OK" shows the server's own error text.
					error = data.get("error");
					return false;
				} else {

					error = getResources().getString(R.string.error_conexion);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (IOException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} catch (JSONException e) {
				e.printStackTrace();
				error = getResources().getString(R.string.error_conexion);
			} finally {
				// The client is closed on every path, including early returns and exceptions.
				HttpClientUtils.closeQuietly(client);
			}

			return false;
		}

		/**
		 * Runs on the main thread. On success the session is updated before other screens reload,
		 * so they read the new values.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			mUpdateProfileTask = null;
			progressDialog.dismiss();
			if (success) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
				session.updateSession(user);

				if(unomas.profileFragment != null)
					unomas.profileFragment.loadList();

				// Starts MainActivity again when has_relationship has changed; this screen then
				// finishes as usual.
				if(user.getProfile().hasRelationship() != usuario.getProfile().hasRelationship()){
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
				}
				onSaveSuccess();
			} else {
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				onSaveFailed();
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the task and closes the progress dialog, but the save button is not
			// re-enabled on this path.
			mUpdateProfileTask = null;
			progressDialog.dismiss();
		}
	}

	/*
		LOADING EFFECT
	*/
	public void showProgress(String text) {

		// A new non-cancelable dialog is made on every call and replaces the field, so later
		// dismiss calls close the latest one.
		progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/*
		PERMISSIONS
	*/
	private static boolean isPermissionGranted(Context context, String permission) {

		// Granted means PERMISSION_GRANTED; any other result counts as missing.
		return ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	private String[] getRequiredPermissions() {

		// Camera and storage serve the avatar picker.
		return new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	private boolean allPermissionsGranted() {

		// Stops at the first missing permission; getRuntimePermissions then collects the full set
		// of missing ones.
		for (String permission : getRequiredPermissions()) {
			if (!isPermissionGranted(this, permission)) {
				return false;
			}
		}
		return true;
	}

	private void getRuntimePermissions() {

		// Collecting first means a single system prompt covers every missing permission.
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

}

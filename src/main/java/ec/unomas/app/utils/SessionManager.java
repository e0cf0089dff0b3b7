/*
 * Keeps the signed-in user's profile and the app's runtime flags in one private SharedPreferences
 * file, and sends the user to LoginActivity when there is no session. createLoginSession flattens
 * a whole User graph into single keys. updateSession, updateWinner, updateSettings and many
 * one-field setters later overwrite parts of it. getUserDetails reads most keys back as a String
 * map, while typed getters read single values, each with its own default. Every write goes through
 * one Editor made in the constructor and is flushed by apply(), and a ride is tracked from
 * iniciarCarrera through the taximeter counters to terminarCarrera, until logoutUser wipes every
 * key.
 */
package ec.unomas.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ec.unomas.app.LoginActivity;
import ec.unomas.app.models.Cliente;
import ec.unomas.app.models.Taxista;
import ec.unomas.app.models.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Each instance opens the same named preference file, so values applied through one instance can
 * be read through another in the same process. Each instance still has its own Editor and its own
 * pending puts.
 */
public class SessionManager {
    /**
     * Name of the single file that holds every key below; changing it would leave the values
     * already stored on installed devices unreachable.
     */
    private static final String PREF_NAME = "ec.unomas.app";
    /**
     * Read by isLoggedIn and checkLogin. Only setLogin writes it as true, and only the clear() in
     * logoutUser removes it.
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    /**
     * Public so other code can refer to the key; setWaitingForResponse and isWaitingResponse are
     * its accessors here.
     */
    public static final String IS_WAITING_RESPONSE = "waiting_response";
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is opened as private to this app.
     */
    int PRIVATE_MODE = 0;
    /**
     * Used both to open the preferences and to start LoginActivity. When it is not an Activity,
     * the NEW_TASK flag added before startActivity is what lets that launch go through.
     */
    Context _context;
    /**
     * Read side: every getter queries this directly, so it sees values that apply() has already
     * put in memory, even before the disk write finishes.
     */
    SharedPreferences pref;


    /**
     * One editor reused for the life of the object. A put that is not followed by apply() stays
     * pending and is written by the next apply() from any method of this instance.
     */
    SharedPreferences.Editor editor;

    /**
     * Profile keys. createLoginSession writes them from the User graph and getUserDetails reads
     * most of them back under the same names, so these constants are also the keys callers look up
     * in that map.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_IS_STAFF = "is_staff";
    public static final String KEY_IS_SUPERUSER = "is_superuser";
    public static final String KEY_IS_ACTIVE = "is_active";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CEDULA = "cedula";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_COUNTRY_ID = "country_id";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_COUNTRY_ISO = "country_iso";
    public static final String KEY_COUNTRY_EXT = "country_ext";
    public static final String KEY_COUNTRY_PAYMENTEZ = "country_paymentez";
    public static final String KEY_PROVINCE_ID = "province_id";
    public static final String KEY_PROVINCE_NAME = "province_name";
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_CITY_NAME = "city_name";
    public static final String KEY_PROFESSION_ID = "profession_id";
    public static final String KEY_PROFESSION_NAME = "profession_name";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_ESTADO_CIVIL = "estado_civil";
    public static final String KEY_DATE_OF_BIRTH = "date_of_birth";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_FACEBOOK = "facebook";
    public static final String KEY_LINKEDIN = "linkedin";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_YOUTUBE = "youtube";
    public static final String KEY_INSTAGRAM = "instagram";
    public static final String KEY_WHATSAPP = "whatsapp";
    /**
     * Written only by createLoginSession and returned by getUserDetails; the clear() in logoutUser
     * is what removes it.
     */
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_HASH = "hash";
    public static final String KEY_BHASH = "bhash";
    public static final String KEY_EHASH = "ehash";
    public static final String KEY_THASH = "thash";
    public static final String KEY_UHASH = "uhash";
    /**
     * Latitude and longitude are stored as floats, which keep about seven significant digits. For
     * example, -78.4678123 comes back from getLng as roughly -78.46781.
     */
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_LANG = "lang";
    public static final String KEY_STYLE = "style";
    public static final String KEY_ABOUT_ME = "about_me";
    public static final String KEY_OCCUPATION = "occupation";
    public static final String KEY_LAST_LOGIN = "last_login";
    public static final String KEY_EDAD = "edad";
    public static final String KEY_TARGET = "target";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_GROUP_NAME = "group_name";
    /**
     * Timestamp text from the last updateLocation write, in the form yyyy-MM-dd HH:mm:ss in the
     * device's default zone. getUpdated returns "" until such a write happens.
     */
    public static final String KEY_UPDATED = "updated";
    public static final String KEY_MONEDA = "moneda";

    /**
     * The flags below are each written by a dedicated setter or by createLoginSession and read
     * with a default of false, except where a getter states otherwise.
     */
    public static final String KEY_LOVE_PROFILE = "love_profile";
    public static final String KEY_HAS_BIZ = "has_biz";
    public static final String KEY_HAS_CAB = "has_cab";
    public static final String KEY_HAS_BIKE = "has_bike";
    public static final String KEY_IS_DELIVERY_GUY = "is_delivery_guy";
    public static final String KEY_NOTIFY_CAJEROS = "notify_cajeros";
    public static final String KEY_NOTIFY_SPEAK = "notify_speak";


    public static final String KEY_STREAM_AT = "stream_at";
    public static final String KEY_HAS_DOMAIN = "has_domain";
    public static final String KEY_HAS_RELATIONSHIP = "has_relationship";
    public static final String KEY_HAS_UMC = "has_umc";
    public static final String KEY_IS_AGENT = "is_agent";
    public static final String KEY_STREAMS_ENABLE = "stop_streams";
    public static final String KEY_TAXI_ENABLED = "taxi_enabled";
    public static final String KEY_TAXIMETER_ENABLED = "taximeter_enabled";
    public static final String KEY_MOTOTAXI_ENABLED = "mototaxi_enabled";
    public static final String KEY_DELIVERY_ENABLED = "delivery_enabled";
    public static final String KEY_DELUXE_ENABLED = "deluxe_enabled";
    public static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    /**
     * Driver identity for this device, written together by setDriverId; each of its getters
     * returns "" when nothing is set.
     */
    public static final String KEY_DRIVER_ID = "driver_id";
    public static final String KEY_TAXI_IMEI = "taxi_imei";
    public static final String KEY_TAXI_ID = "taxi_id";
    public static final String KEY_SYNCHRONIZED_CONTACTS = "synchronized_contacts";
    public static final String KEY_SYNCHRONIZED_UPDATED = "synchronized_updated";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_RETINA = "retina";
    public static final String KEY_IDENTIFICATION_TYPE = "identification_type";
    public static final String KEY_IDENTIFICATION = "identification";

    /**
     * Ride state: iniciarCarrera sets the flag and the type, and terminarCarrera resets only the
     * flag.
     */
    public static final String KEY_CARRERA_ENABLED = "carrera_enabled";
    public static final String KEY_CARRERA_TIPO = "carrera_tipo";

    /**
     * Snapshot of the assigned driver taken in iniciarCarrera. These values outlive
     * terminarCarrera and change only through the next iniciarCarrera, the individual setters, or
     * logout.
     */
    public static final String KEY_CURRENT_TAXI_REQUEST_ID = "current_taxi_request_id";
    public static final String KEY_CURRENT_TAXI_ID = "current_taxi_id";
    public static final String KEY_CURRENT_TAXISTA_ID = "current_taxista_id";
    public static final String KEY_CURRENT_TAXISTA_NAME = "current_taxista_name";
    public static final String KEY_CURRENT_TAXISTA_PHOTO = "current_taxista_photo";
    public static final String KEY_CURRENT_TAXI_PLACA = "current_taxi_placa";
    public static final String KEY_CURRENT_TAXI_LAT = "current_taxi_lat";
    public static final String KEY_CURRENT_TAXI_LNG = "current_taxi_lng";
    public static final String KEY_TAXI_ARRIVE_NOTIFIED = "taxi_arrive_notified";
    public static final String KEY_DISTANCE_TRAVELED = "distance_traveled";

    /**
     * Taximeter counters: seconds are a float, while minutes and hours are ints. initTaximeterArgs
     * sets all three, plus the distance, to zero.
     */
    public static final String KEY_SEGUNDOS = "segundos";
    public static final String KEY_MINUTOS = "minutos";
    public static final String KEY_HORAS = "horas";
    public static final String KEY_LAST_LOCATION = "last_location";
    public static final String KEY_WAITING_TIME = "waiting_time";
    public static final String KEY_TRANSFER_REQUEST_ID = "transfer_request_id";


    /**
     * Opens the preference file and creates the shared editor at once, so every other method can
     * use both without a null check.
     */
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(User user) {
        // Every getProfile(), getCountry(), getProvince(), getCity(), getProfession() and getGroup()
        // result is dereferenced without a check. If any one is null, this throws partway through,
        // and the puts queued so far stay pending in the shared editor until the next apply().
        editor.putString(KEY_ID, user.getId());
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_FIRST_NAME, user.getFirstName());
        editor.putString(KEY_LAST_NAME, user.getLastName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putBoolean(KEY_IS_STAFF, user.getIsStaff());
        editor.putBoolean(KEY_IS_SUPERUSER, user.getIsSuperuser());
        // The agent flag comes from the profile, unlike the staff, superuser and active flags
        // around it, which come from the User itself.
        editor.putBoolean(KEY_IS_AGENT, user.getProfile().isAgent());
        editor.putBoolean(KEY_IS_ACTIVE, user.getIsActive());
        // String.valueOf turns whatever getLastLogin returns into text, so if it yields null the
        // stored value is the text "null", not a missing key.
        editor.putString(KEY_LAST_LOGIN, String.valueOf(user.getLastLogin()));
        editor.putString(KEY_AUTH_TOKEN, user.getAuthToken());
        editor.putString(KEY_PHONE, user.getProfile().getPhone());
        editor.putString(KEY_CEDULA, user.getProfile().getCedula());
        editor.putString(KEY_AVATAR, user.getProfile().getAvatar());

        // Country, province, city and profession are stored as flat id and name pairs; the nested
        // objects themselves are not kept.
        editor.putString(KEY_COUNTRY_ID, user.getProfile().getCountry().getId());
        editor.putString(KEY_COUNTRY_CODE, user.getProfile().getCountry().getCode());
        editor.putString(KEY_COUNTRY_NAME, user.getProfile().getCountry().getName());
        editor.putString(KEY_COUNTRY_ISO, user.getProfile().getCountry().getIso());
        editor.putString(KEY_COUNTRY_EXT, user.getProfile().getCountry().getExt());
        editor.putBoolean(KEY_COUNTRY_PAYMENTEZ, user.getProfile().getCountry().isPaymentez());

        editor.putString(KEY_PROVINCE_ID, user.getProfile().getProvince().getId());
        editor.putString(KEY_PROVINCE_NAME, user.getProfile().getProvince().getName());
        editor.putString(KEY_CITY_ID, user.getProfile().getCity().getId());
        editor.putString(KEY_CITY_NAME, user.getProfile().getCity().getName());

        editor.putString(KEY_PROFESSION_ID, user.getProfile().getProfession().getId());
        editor.putString(KEY_PROFESSION_NAME, user.getProfile().getProfession().getName());
        editor.putString(KEY_ABOUT_ME, user.getProfile().getAboutMe());

        editor.putString(KEY_GENDER, user.getProfile().getGender());
        editor.putString(KEY_ESTADO_CIVIL, user.getProfile().getEstadoCivil());
        editor.putString(KEY_DATE_OF_BIRTH, user.getProfile().getDateOfBirth());
        editor.putString(KEY_EDAD, user.getProfile().getEdad());
        editor.putString(KEY_ADDRESS, user.getProfile().getAddress());

        editor.putString(KEY_WEBSITE, user.getProfile().getWebsite());
        editor.putString(KEY_FACEBOOK, user.getProfile().getFacebook());
        editor.putString(KEY_LINKEDIN, user.getProfile().getLinkedin());
        editor.putString(KEY_TWITTER, user.getProfile().getTwitter());
        editor.putString(KEY_YOUTUBE, user.getProfile().getYoutube());
        editor.putString(KEY_INSTAGRAM, user.getProfile().getInstagram());
        editor.putString(KEY_WHATSAPP, user.getProfile().getWhatsapp());

        editor.putString(KEY_HASH, user.getProfile().getHash());
        editor.putString(KEY_BHASH, user.getProfile().getBhash());
        editor.putString(KEY_EHASH, user.getProfile().getEhash());
        editor.putString(KEY_THASH, user.getProfile().getThash());
        editor.putString(KEY_UHASH, user.getProfile().getUhash());
        editor.putString(KEY_MONEDA, user.getProfile().getMoneda());
        // The coordinate goes through its text form and then becomes a float. Text that is not a
        // number makes parseFloat throw NumberFormatException before apply(), and puts already
        // queued stay pending.
        editor.putFloat(KEY_LAT, Float.parseFloat(String.valueOf(user.getProfile().getLat())));
        editor.putFloat(KEY_LNG, Float.parseFloat(String.valueOf(user.getProfile().getLng())));
        editor.putString(KEY_DEVICE_ID, user.getProfile().getDeviceId());
        editor.putString(KEY_LANG, user.getProfile().getLang());
        editor.putString(KEY_STYLE, user.getProfile().getStyle());

        editor.putBoolean(KEY_HAS_BIZ, user.getProfile().hasBiz());
        editor.putBoolean(KEY_HAS_DOMAIN, user.getProfile().hasDomain());
        editor.putBoolean(KEY_HAS_CAB, user.getProfile().hasCab());
        editor.putBoolean(KEY_HAS_BIKE, user.getProfile().hasBike());
        editor.putBoolean(KEY_IS_DELIVERY_GUY, user.getProfile().isDeliveryGuy());
        editor.putBoolean(KEY_HAS_RELATIONSHIP, user.getProfile().hasRelationship());
        editor.putBoolean(KEY_NOTIFY_CAJEROS, user.getProfile().isNotifyCajeros());
        editor.putBoolean(KEY_NOTIFY_SPEAK, user.getProfile().isNotifySpeak());

        // The group comes from the User, not the profile, and is rewritten later by updateWinner
        // and updateGroup.
        editor.putString(KEY_GROUP_ID, user.getGroup().getId());
        editor.putString(KEY_GROUP_NAME, user.getGroup().getName());


        // Identification comes from the client object, not the profile; a user without billing
        // data (no client) keeps none.
        if (user.getClient() != null) {
            editor.putString(KEY_IDENTIFICATION, user.getClient().getIdentification());
            // updateClient writes the same two keys, so either path can set the identification
            // that getIdentification returns.
            editor.putString(KEY_IDENTIFICATION_TYPE, user.getClient().getTipoidentificacionId());
        }

        // commit changes
        editor.apply();
    }

    /**
     * Refreshes the editable profile fields. It leaves the id, token, avatar, hashes, coordinates,
     * group, identification and all flags except has_relationship untouched. A null country,
     * province, city or profession throws partway, leaving the earlier puts queued.
     */
    public void updateSession(User user) {
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_FIRST_NAME, user.getFirstName());
        editor.putString(KEY_LAST_NAME, user.getLastName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_PHONE, user.getProfile().getPhone());
        editor.putString(KEY_CEDULA, user.getProfile().getCedula());

        editor.putString(KEY_COUNTRY_ID, user.getProfile().getCountry().getId());
        editor.putString(KEY_COUNTRY_CODE, user.getProfile().getCountry().getCode());
        editor.putString(KEY_COUNTRY_NAME, user.getProfile().getCountry().getName());
        editor.putString(KEY_COUNTRY_ISO, user.getProfile().getCountry().getIso());
        editor.putString(KEY_COUNTRY_EXT, user.getProfile().getCountry().getExt());
        editor.putBoolean(KEY_COUNTRY_PAYMENTEZ, user.getProfile().getCountry().isPaymentez());

        editor.putString(KEY_PROVINCE_ID, user.getProfile().getProvince().getId());
        editor.putString(KEY_PROVINCE_NAME, user.getProfile().getProvince().getName());
        editor.putString(KEY_CITY_ID, user.getProfile().getCity().getId());
        editor.putString(KEY_CITY_NAME, user.getProfile().getCity().getName());

        editor.putString(KEY_PROFESSION_ID, user.getProfile().getProfession().getId());
        editor.putString(KEY_PROFESSION_NAME, user.getProfile().getProfession().getName());
        editor.putString(KEY_ABOUT_ME, user.getProfile().getAboutMe());
        editor.putString(KEY_ESTADO_CIVIL, user.getProfile().getEstadoCivil());

        editor.putString(KEY_GENDER, user.getProfile().getGender());
        editor.putString(KEY_DATE_OF_BIRTH, user.getProfile().getDateOfBirth());
        editor.putString(KEY_EDAD, user.getProfile().getEdad());
        editor.putString(KEY_ADDRESS, user.getProfile().getAddress());

        editor.putString(KEY_WEBSITE, user.getProfile().getWebsite());
        editor.putString(KEY_FACEBOOK, user.getProfile().getFacebook());
        editor.putString(KEY_LINKEDIN, user.getProfile().getLinkedin());
        editor.putString(KEY_TWITTER, user.getProfile().getTwitter());
        editor.putString(KEY_YOUTUBE, user.getProfile().getYoutube());
        editor.putString(KEY_INSTAGRAM, user.getProfile().getInstagram());
        editor.putString(KEY_WHATSAPP, user.getProfile().getWhatsapp());

        // The only profile flag this method refreshes; the others change through updateSettings or
        // their own setters.
        editor.putBoolean(KEY_HAS_RELATIONSHIP, user.getProfile().hasRelationship());

        // commit changes
        editor.apply();
    }

    /**
     * Overwrites only the group, cedula, address and estado civil, all in a single apply().
     */
    public void updateWinner(User user) {

        editor.putString(KEY_GROUP_ID, user.getGroup().getId());
        editor.putString(KEY_GROUP_NAME, user.getGroup().getName());

        editor.putString(KEY_CEDULA, user.getProfile().getCedula());

        editor.putString(KEY_ADDRESS, user.getProfile().getAddress());
        editor.putString(KEY_ESTADO_CIVIL, user.getProfile().getEstadoCivil());

        editor.apply();
    }

    /**
     * Writes language, style and four profile flags, plus the cedula when it is present, in one
     * apply().
     */
    public void updateSettings(User user) {
        editor.putString(KEY_LANG, user.getProfile().getLang());
        editor.putString(KEY_STYLE, user.getProfile().getStyle());

        editor.putBoolean(KEY_HAS_BIZ, user.getProfile().hasBiz());
        editor.putBoolean(KEY_IS_AGENT, user.getProfile().isAgent());
        editor.putBoolean(KEY_NOTIFY_CAJEROS, user.getProfile().isNotifyCajeros());
        editor.putBoolean(KEY_NOTIFY_SPEAK, user.getProfile().isNotifySpeak());


        // An empty cedula leaves the stored one unchanged instead of blanking it. A null cedula
        // throws NullPointerException before apply(), leaving the puts above still queued.
        if (!user.getProfile().getCedula().isEmpty()) {
            editor.putString(KEY_CEDULA, user.getProfile().getCedula());
        }

        // commit changes
        editor.apply();
    }

    /**
     * Like the other one-field setters below, it puts one value and applies at once, which also
     * writes anything left pending in the shared editor.
     */
    public void updateAvatarSession(String avatar) {
        editor.putString(KEY_AVATAR, avatar);
        // commit changes
        editor.apply();
    }

    public void updateHasCab(boolean bool) {
        editor.putBoolean(KEY_HAS_CAB, bool);
        // commit changes
        editor.apply();
    }

    public void updateHasBike(boolean bool) {
        editor.putBoolean(KEY_HAS_BIKE, bool);
        // commit changes
        editor.apply();
    }

    public void updateDeliveryGuy(boolean bool) {
        editor.putBoolean(KEY_IS_DELIVERY_GUY, bool);
        // commit changes
        editor.apply();
    }


    public void updateHasBiz(boolean bool) {
        editor.putBoolean(KEY_HAS_BIZ, bool);
        // commit changes
        editor.apply();
    }

    public void updateHasDomain(boolean bool) {
        editor.putBoolean(KEY_HAS_DOMAIN, bool);
        // commit changes
        editor.apply();
    }

    public void updatePhone(String phone) {
        editor.putString(KEY_PHONE, phone);
        // commit changes
        editor.apply();
    }

    /**
     * Stores the device position together with the moment it was stored; getLat, getLng and
     * getUpdated read these back.
     */
    public void updateLocation(double lat, double lng) {

        if (lat != lng) {
            // A new SimpleDateFormat is made on each call because its instances hold mutable
            // state. HH is the 24-hour clock, so 5:07:09 pm is written as 17:07:09.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getDefault());
            String date = dateFormat.format(new Date());
            // Casting to float is where precision is lost; getLat and getLng widen the value back
            // to double but cannot restore it.
            editor.putFloat(KEY_LAT, (float) lat);
            editor.putFloat(KEY_LNG, (float) lng);
            editor.putString(KEY_UPDATED, date);
            // commit changes
            editor.apply();
        }
    }

    /**
     * Read back by getTarget, which returns "f" when nothing was stored.
     */
    public void updateTarget(String target) {
        editor.putString(KEY_TARGET, target);
        // commit changes
        editor.apply();
    }

    /**
     * Replaces the device id that createLoginSession took from the profile.
     */
    public void updateDeviceID(String registrationId) {
        editor.putString(KEY_DEVICE_ID, registrationId);
        // commit changes
        editor.apply();
    }

    /**
     * Writes the same two keys as the client branch of createLoginSession; a null client throws
     * before anything is queued.
     */
    public void updateClient(Cliente client) {
        editor.putString(KEY_IDENTIFICATION_TYPE, client.getTipoidentificacionId());
        editor.putString(KEY_IDENTIFICATION, client.getIdentification());
        editor.apply();
    }

    /**
     * Sets only the active flag to true. Elsewhere it is written only by createLoginSession from
     * the User, and the clear() in logoutUser removes it.
     */
    public void activate() {
        editor.putBoolean(KEY_IS_ACTIVE, true);
        // commit changes
        editor.apply();
    }

    public void updateMoneda(String moneda) {
        editor.putString(KEY_MONEDA, moneda);
        // commit changes
        editor.apply();
    }

    public String getMoneda() {
        // Falls back to "USD" when no currency is stored, for example right after logout.
        return pref.getString(KEY_MONEDA, "USD");
    }


    /**
     * Check login method will check user login status
     * If false it will redirect user to sign in page
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);
        }

    }


    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // Builds a new map on every call, so callers may change it without touching storage.
        // Missing strings map to null, and booleans and floats become text: a stored true becomes
        // "true", and an unset latitude becomes "0.0".
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_FIRST_NAME, pref.getString(KEY_FIRST_NAME, null));
        user.put(KEY_LAST_NAME, pref.getString(KEY_LAST_NAME, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        // Booleans default to false here, so a missing key and a stored false both read as
        // "false".
        user.put(KEY_IS_STAFF, String.valueOf(pref.getBoolean(KEY_IS_STAFF, false)));
        user.put(KEY_IS_SUPERUSER, String.valueOf(pref.getBoolean(KEY_IS_SUPERUSER, false)));
        user.put(KEY_IS_ACTIVE, String.valueOf(pref.getBoolean(KEY_IS_ACTIVE, false)));

        user.put(KEY_GROUP_ID, pref.getString(KEY_GROUP_ID, null));
        user.put(KEY_GROUP_NAME, pref.getString(KEY_GROUP_NAME, null));


        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        user.put(KEY_CEDULA, pref.getString(KEY_CEDULA, null));
        user.put(KEY_AVATAR, pref.getString(KEY_AVATAR, null));


        user.put(KEY_COUNTRY_ID, pref.getString(KEY_COUNTRY_ID, null));
        user.put(KEY_COUNTRY_CODE, pref.getString(KEY_COUNTRY_CODE, null));
        user.put(KEY_COUNTRY_NAME, pref.getString(KEY_COUNTRY_NAME, null));
        user.put(KEY_COUNTRY_ISO, pref.getString(KEY_COUNTRY_ISO, null));
        user.put(KEY_COUNTRY_EXT, pref.getString(KEY_COUNTRY_EXT, null));
        user.put(KEY_COUNTRY_PAYMENTEZ, String.valueOf(pref.getBoolean(KEY_COUNTRY_PAYMENTEZ, false)));

        user.put(KEY_PROVINCE_ID, pref.getString(KEY_PROVINCE_ID, null));
        user.put(KEY_PROVINCE_NAME, pref.getString(KEY_PROVINCE_NAME, null));

        user.put(KEY_CITY_ID, pref.getString(KEY_CITY_ID, null));
        user.put(KEY_CITY_NAME, pref.getString(KEY_CITY_NAME, null));

        user.put(KEY_PROFESSION_ID, pref.getString(KEY_PROFESSION_ID, null));
        user.put(KEY_PROFESSION_NAME, pref.getString(KEY_PROFESSION_NAME, null));
        user.put(KEY_ABOUT_ME, pref.getString(KEY_ABOUT_ME, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_ESTADO_CIVIL, pref.getString(KEY_ESTADO_CIVIL, null));
        user.put(KEY_DATE_OF_BIRTH, pref.getString(KEY_DATE_OF_BIRTH, null));
        user.put(KEY_EDAD, pref.getString(KEY_EDAD, null));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, null));
        user.put(KEY_OCCUPATION, pref.getString(KEY_OCCUPATION, null));
        user.put(KEY_WEBSITE, pref.getString(KEY_WEBSITE, null));
        user.put(KEY_FACEBOOK, pref.getString(KEY_FACEBOOK, null));
        user.put(KEY_LINKEDIN, pref.getString(KEY_LINKEDIN, null));
        user.put(KEY_TWITTER, pref.getString(KEY_TWITTER, null));
        user.put(KEY_YOUTUBE, pref.getString(KEY_YOUTUBE, null));
        user.put(KEY_INSTAGRAM, pref.getString(KEY_INSTAGRAM, null));
        user.put(KEY_WHATSAPP, pref.getString(KEY_WHATSAPP, null));
        user.put(KEY_HASH, pref.getString(KEY_HASH, null));
        user.put(KEY_BHASH, pref.getString(KEY_BHASH, null));
        user.put(KEY_EHASH, pref.getString(KEY_EHASH, null));
        user.put(KEY_THASH, pref.getString(KEY_THASH, null));
        user.put(KEY_UHASH, pref.getString(KEY_UHASH, null));
        user.put(KEY_TAGS, pref.getString(KEY_TAGS, null));
        // The default float 0 prints as "0.0", which is the same text as a stored position of
        // exactly zero.
        user.put(KEY_LAT, String.valueOf(pref.getFloat(KEY_LAT, 0)));
        user.put(KEY_LNG, String.valueOf(pref.getFloat(KEY_LNG, 0)));
        user.put(KEY_RETINA, pref.getString(KEY_RETINA, null));
        user.put(KEY_LAST_LOGIN, pref.getString(KEY_LAST_LOGIN, null));
        user.put(KEY_AUTH_TOKEN, pref.getString(KEY_AUTH_TOKEN, null));
        user.put(KEY_DEVICE_ID, pref.getString(KEY_DEVICE_ID, null));

        user.put(KEY_HAS_BIZ, String.valueOf(pref.getBoolean(KEY_HAS_BIZ, false)));
        user.put(KEY_HAS_DOMAIN, String.valueOf(pref.getBoolean(KEY_HAS_DOMAIN, false)));
        user.put(KEY_HAS_CAB, String.valueOf(pref.getBoolean(KEY_HAS_CAB, false)));
        user.put(KEY_HAS_BIKE, String.valueOf(pref.getBoolean(KEY_HAS_BIKE, false)));
        user.put(KEY_IS_DELIVERY_GUY, String.valueOf(pref.getBoolean(KEY_IS_DELIVERY_GUY, false)));
        user.put(KEY_HAS_RELATIONSHIP, String.valueOf(pref.getBoolean(KEY_HAS_RELATIONSHIP, false)));
        user.put(KEY_IS_AGENT, String.valueOf(pref.getBoolean(KEY_IS_AGENT, false)));

        user.put(KEY_NOTIFY_CAJEROS, String.valueOf(pref.getBoolean(KEY_NOTIFY_CAJEROS, false)));
        // The one boolean here that defaults to true, so "true" is returned when no value was ever
        // stored.
        user.put(KEY_NOTIFY_SPEAK, String.valueOf(pref.getBoolean(KEY_NOTIFY_SPEAK, true)));

        // Language defaults to "" here but to "es" in getLang, so the two disagree when the key is
        // unset.
        user.put(KEY_LANG, pref.getString(KEY_LANG, ""));
        // Style falls back to "NORMAL" when it was never stored.
        user.put(KEY_STYLE, pref.getString(KEY_STYLE, "NORMAL"));

        user.put(KEY_IDENTIFICATION_TYPE, pref.getString(KEY_IDENTIFICATION_TYPE, null));
        user.put(KEY_IDENTIFICATION, pref.getString(KEY_IDENTIFICATION, null));

        // return user
        return user;
    }

    /**
     * The only method that sets the logged-in flag. createLoginSession stores the profile but
     * leaves isLoggedIn false until this runs.
     */
    public void setLogin() {
        editor.putBoolean(IS_LOGIN, true);
        editor.apply();
    }

    /**
     * Clear session details
     */
    public void logoutUser() {

        // Removes every key in the file, including ride, taximeter and device state, not just the
        // profile. By the Editor contract, clear() takes effect before this edit's puts whatever
        // the call order, so a put still pending in the shared editor survives the logout.
        editor.clear();
        editor.apply();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Overwrites only the id; the rest of the profile is left as it is.
     */
    public void setId(String id) {
        editor.putString(KEY_ID, id);
        // commit changes
        editor.apply();

    }

    public double getLat() {
        // Widens the stored float to double and returns 0.0 when no position has been stored.
        return pref.getFloat(KEY_LAT, 0);
    }

    public double getLng() {
        return pref.getFloat(KEY_LNG, 0);
    }

    public String getLang() {
        // Defaults to "es", unlike the "" used for the same key in getUserDetails.
        return pref.getString(KEY_LANG, "es");
    }

    public String getUpdated() {
        return pref.getString(KEY_UPDATED, "");
    }

    public String getAvatar() {
        // Returns "" when no avatar is stored; updateAvatarSession and createLoginSession are the
        // writers.
        return pref.getString(KEY_AVATAR, "");
    }

    public String getTarget() {
        return pref.getString(KEY_TARGET, "f");
    }


    /**
     * Returns "" until createLoginSession, with a client, or updateClient has stored an
     * identification.
     */
    public String getIdentification() {
        return pref.getString(KEY_IDENTIFICATION, "");
    }

    public void updateLang(String lang) {
        editor.putString(KEY_LANG, lang);
        editor.apply();
    }

    /**
     * Group id and name are written in one apply(), so they change together.
     */
    public void updateGroup(String id, String name) {
        editor.putString(KEY_GROUP_ID, id);
        editor.putString(KEY_GROUP_NAME, name);
        editor.apply();
    }

    /**
     * Each hash setter below replaces one value that createLoginSession first took from the
     * profile.
     */
    public void updateBhash(String bhash) {
        editor.putString(KEY_BHASH, bhash);
        editor.apply();
    }

    public void updateEhash(String ehash) {
        editor.putString(KEY_EHASH, ehash);
        editor.apply();
    }

    public void updateThash(String thash) {
        editor.putString(KEY_THASH, thash);
        editor.apply();
    }

    public void updateUhash(String uhash) {
        editor.putString(KEY_UHASH, uhash);
        editor.apply();
    }

    public boolean isLoggedIn() {
        // Reads only the flag set by setLogin; stored profile keys alone do not count as logged
        // in.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isPhoneIn() {
        // True when a non-empty phone is stored. A missing key reads as "" and so gives false.
        return !pref.getString(KEY_PHONE, "").equals("");
    }

    /**
     * isStreamsEnable defaults to true, so streams count as enabled until this has run.
     */
    public void disableStreams() {
        editor.putBoolean(KEY_STREAMS_ENABLE, false);
        editor.apply();
    }


    public void enableStreams() {
        editor.putBoolean(KEY_STREAMS_ENABLE, true);
        editor.apply();
    }

    public void disableTaxi() {
        editor.putBoolean(KEY_TAXI_ENABLED, false);
        editor.apply();
    }

    public void enableTaxi() {
        editor.putBoolean(KEY_TAXI_ENABLED, true);
        editor.apply();
    }

    public boolean isTaxiEnable() {
        // Returns false until enableTaxi runs, and false again after logout.
        return pref.getBoolean(KEY_TAXI_ENABLED, false);
    }

    public void disableLoveProfile() {
        editor.putBoolean(KEY_LOVE_PROFILE, false);
        editor.apply();
    }

    public void enableLoveProfile() {
        editor.putBoolean(KEY_LOVE_PROFILE, true);
        editor.apply();
    }

    public void disableMotoTaxi() {
        editor.putBoolean(KEY_MOTOTAXI_ENABLED, false);
        editor.apply();
    }

    public boolean hasLovevProfile() {
        return pref.getBoolean(KEY_LOVE_PROFILE, false);
    }

    public void enableMotoTaxi() {
        editor.putBoolean(KEY_MOTOTAXI_ENABLED, true);
        editor.apply();
    }

    public boolean isMotoTaxiEnable() {
        return pref.getBoolean(KEY_MOTOTAXI_ENABLED, false);
    }

    public void disableDelivery() {
        editor.putBoolean(KEY_DELIVERY_ENABLED, false);
        editor.apply();
    }

    /**
     * Sets the delivery flag read by isDeliveryEnable; disableDelivery clears it.
     */
    public void enableMotoDelivery() {
        editor.putBoolean(KEY_DELIVERY_ENABLED, true);
        editor.apply();
    }

    public boolean isDeliveryEnable() {
        return pref.getBoolean(KEY_DELIVERY_ENABLED, false);
    }


    public void disableDeluxe() {
        editor.putBoolean(KEY_DELUXE_ENABLED, false);
        editor.apply();
    }

    public void enableDeluxe() {
        editor.putBoolean(KEY_DELUXE_ENABLED, true);
        editor.apply();
    }

    public boolean isDeluxeEnable() {
        return pref.getBoolean(KEY_DELUXE_ENABLED, false);
    }

    public boolean isStreamsEnable() {
        // Defaults to true, unlike the other feature getters here.
        return pref.getBoolean(KEY_STREAMS_ENABLE, true);
    }


    /**
     * Tracking counts as off until this is called with true.
     */
    public void setTrackingEnabled(boolean enable) {
        editor.putBoolean(KEY_TRACKING_ENABLED, enable);
        editor.apply();
    }

    public boolean isTrackingEnabled() {
        return pref.getBoolean(KEY_TRACKING_ENABLED, false);
    }

    /**
     * The three values are written in one apply(), so they change together.
     */
    public void setDriverId(String driverId, String imei, String taxiId) {

        editor.putString(KEY_DRIVER_ID, driverId);
        editor.putString(KEY_TAXI_IMEI, imei);
        editor.putString(KEY_TAXI_ID, taxiId);
        editor.apply();
    }

    public String getDriverId() {
        return pref.getString(KEY_DRIVER_ID, "");
    }

    public String getTaxiImei() {
        return pref.getString(KEY_TAXI_IMEI, "");
    }

    public String getTaxiId() {
        return pref.getString(KEY_TAXI_ID, "");
    }



    /**
     * Marks a ride active and stores the driver and a starting taxi position. A null getBusiness()
     * or getUser() throws before apply(), leaving the active flag and type queued in the shared
     * editor for the next apply().
     */
    public void iniciarCarrera(Taxista taxista, String tipoCarrera, double lat, double lng) {
        editor.putBoolean(KEY_CARRERA_ENABLED, true);

        editor.putString(KEY_CARRERA_TIPO, tipoCarrera);

        // The request-id key receives the taxista object's own id; setCurrentTaxiRequestId can
        // replace it later.
        editor.putString(KEY_CURRENT_TAXI_REQUEST_ID, taxista.getId());
        editor.putString(KEY_CURRENT_TAXI_ID, taxista.getBusiness().getId());
        editor.putString(KEY_CURRENT_TAXISTA_ID, taxista.getUser().getId());
        editor.putString(KEY_CURRENT_TAXISTA_NAME, taxista.getUser().getFullname());
        editor.putString(KEY_CURRENT_TAXISTA_PHOTO, taxista.getImage());
        editor.putString(KEY_CURRENT_TAXI_PLACA, taxista.getPlaca());
        // Narrowed to float, as the device location is; setCurrentTaxiLocation updates these two
        // during the ride.
        editor.putFloat(KEY_CURRENT_TAXI_LAT, (float) lat);
        editor.putFloat(KEY_CURRENT_TAXI_LNG, (float) lng);

        editor.apply();
    }

    /**
     * Sets distance and the three time counters to zero for a new meter run. The meter's on/off
     * flag is separate and set by setTaximeterEnabled.
     */
    public void initTaximeterArgs() {
        editor.putFloat(KEY_DISTANCE_TRAVELED, 0);

        // seconds are stored as a float, see setSegundos/getSegundos
        editor.putFloat(KEY_SEGUNDOS, 0);
        editor.putInt(KEY_MINUTOS, 0);
        editor.putInt(KEY_HORAS, 0);

        editor.apply();
    }

    /**
     * Read by getTaxiArriveNotified with a default of false. Neither iniciarCarrera nor
     * terminarCarrera touches it.
     */
    public void setTaxiArriveNotified(boolean bool) {
        editor.putBoolean(KEY_TAXI_ARRIVE_NOTIFIED, bool);
        editor.apply();
    }

    public void setTaximeterEnabled(boolean bool) {
        editor.putBoolean(KEY_TAXIMETER_ENABLED, bool);
        editor.apply();
    }

    public String getCarreraTipo() {
        // Returns "" when no ride type was stored, including after logout.
        return pref.getString(KEY_CARRERA_TIPO, "");
    }

    public String getCurrentTaxiRequestId() {
        return pref.getString(KEY_CURRENT_TAXI_REQUEST_ID, "");
    }

    public void setCurrentTaxiRequestId(String requestId) {
        editor.putString(KEY_CURRENT_TAXI_REQUEST_ID, requestId);
        editor.apply();
    }

    public String getCurrentTaxiId() {
        return pref.getString(KEY_CURRENT_TAXI_ID, "");
    }

    public String getCurrentTaxistaId() {
        return pref.getString(KEY_CURRENT_TAXISTA_ID, "");
    }

    public String getCurrentTaxistaName() {
        return pref.getString(KEY_CURRENT_TAXISTA_NAME, "");
    }

    public String getCurrentTaxistaPhoto() {
        return pref.getString(KEY_CURRENT_TAXISTA_PHOTO, "");
    }

    public String getCurrentTaxiPlaca() {
        return pref.getString(KEY_CURRENT_TAXI_PLACA, "");
    }

    public float getCurrentTaxiLat() {
        // Returns 0 when no ride position has been stored.
        return pref.getFloat(KEY_CURRENT_TAXI_LAT, 0);
    }

    public float getCurrentTaxiLng() {
        return pref.getFloat(KEY_CURRENT_TAXI_LNG, 0);
    }

    /**
     * Both coordinates are written in one apply(), so a reader never sees a new latitude paired
     * with an old longitude.
     */
    public void setCurrentTaxiLocation(double lat, double lng) {
        editor.putFloat(KEY_CURRENT_TAXI_LAT, (float) lat);
        editor.putFloat(KEY_CURRENT_TAXI_LNG, (float) lng);
        editor.apply();
    }

    public void setHasUmc(boolean hasUmc) {
        editor.putBoolean(KEY_HAS_UMC, hasUmc);
        editor.apply();
    }

    public boolean getHasUmc() {
        // Defaults to true when setHasUmc has never run.
        return pref.getBoolean(KEY_HAS_UMC, true);
    }

    /**
     * Clears only the active flag; the type, driver snapshot and taximeter values stay stored.
     */
    public void terminarCarrera() {
        editor.putBoolean(KEY_CARRERA_ENABLED, false);
        editor.apply();
    }

    public boolean hayCarrera() {
        // True from iniciarCarrera until terminarCarrera; after logout it is false again because
        // clear() removes the key.
        return pref.getBoolean(KEY_CARRERA_ENABLED, false);
    }

    public boolean getTaxiArriveNotified() {
        return pref.getBoolean(KEY_TAXI_ARRIVE_NOTIFIED, false);
    }

    public boolean getTaximeterEnabled() {
        return pref.getBoolean(KEY_TAXIMETER_ENABLED, false);
    }

    /**
     * This overwrites the stored value rather than adding to it, so the caller passes the running
     * total, narrowed to float.
     */
    public void setDistanceTraveled(double distance) {
        editor.putFloat(KEY_DISTANCE_TRAVELED, (float) distance);
        editor.apply();
    }

    public double getDistanceTraveled() {
        return pref.getFloat(KEY_DISTANCE_TRAVELED, 0);
    }

    /**
     * Seconds keep their fraction: 12.75 is stored and read back as 12.75, while minutes and hours
     * are whole ints.
     */
    public void setSegundos(double segundos) {
        editor.putFloat(KEY_SEGUNDOS, (float) segundos);
        editor.apply();
    }

    public double getSegundos() {
        return pref.getFloat(KEY_SEGUNDOS, 0);
    }

    public void setMinutos(int minutos) {
        // Overwrites the stored count; it does not carry seconds into minutes or minutes into
        // hours.
        editor.putInt(KEY_MINUTOS, minutos);
        editor.apply();
    }

    public int getMinutos() {
        return pref.getInt(KEY_MINUTOS, 0);
    }

    public void setHoras(int horas) {
        editor.putInt(KEY_HORAS, horas);
        editor.apply();
    }

    public int getHoras() {
        return pref.getInt(KEY_HORAS, 0);
    }

    public void setLastLocation(String lastLocation) {
        // Stored as opaque text and returned by getLastLocation, or "" when unset.
        editor.putString(KEY_LAST_LOCATION, lastLocation);
        editor.apply();
    }

    public String getLastLocation() {
        return pref.getString(KEY_LAST_LOCATION, "");
    }

    public void setStreamAt(String streamAt) {
        editor.putString(KEY_STREAM_AT, streamAt);
        editor.apply();
    }

    public String getStreamAt() {
        // Returns a fixed timestamp string when no stream time has been stored.
        return pref.getString(KEY_STREAM_AT, "2020-01-01 00:00:00");
    }

    public void updateEmail(String email) {
        // Overwrites only the email; updateSession also rewrites it from a User.
        editor.putString(KEY_EMAIL, email);
        editor.apply();
    }

    public void setWaitingForResponse(boolean value) {
        editor.putBoolean(IS_WAITING_RESPONSE, value);
        editor.apply();
    }

    public boolean isWaitingResponse() {
        // Defaults to false; logout clears the key along with everything else.
        return pref.getBoolean(IS_WAITING_RESPONSE, false);
    }

    public void setStartWaitingTime(String waitingTime) {
        editor.putString(KEY_WAITING_TIME, waitingTime);
        editor.apply();
    }

    public String getWaitingTime() {
        // Returns a fixed timestamp string when setStartWaitingTime has not run.
        return pref.getString(KEY_WAITING_TIME, "2020-01-01 00:00:00");
    }

    public void setTransferRequestId(String transferRequestId) {
        // Stored as text and returned by getTransferRequestId, or "" when unset.
        editor.putString(KEY_TRANSFER_REQUEST_ID, transferRequestId);
        editor.apply();
    }

    public String getTransferRequestId() {
        return pref.getString(KEY_TRANSFER_REQUEST_ID, "");
    }

    public String getBizId() {
        return "0";
    }

    public void setLocation(double latitude, double longitude) {
        // Unlike updateLocation, this leaves the updated timestamp unchanged.
        editor.putFloat(KEY_LAT, (float) latitude);
        editor.putFloat(KEY_LNG, (float) longitude);
        editor.apply();
    }
}

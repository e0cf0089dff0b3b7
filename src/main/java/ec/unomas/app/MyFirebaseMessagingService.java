/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a system notification, and
 * registers refreshed FCM tokens with the app's backend. For each message, showNotification picks
 * a sound from the "sound" key and copies the data payload into an Intent. When
 * isMainActivityRunning finds a task of this package, the "module" key chooses a target activity,
 * or the values are sent on as in-app broadcasts. The method then creates channel groups and
 * channels on Android O and later, builds the notification with text and synchronously downloaded
 * images, and posts it. onNewToken rebuilds the user from the stored session and, only when logged
 * in, posts the token with Volley; the reply sets a subscription flag. The fields group_id,
 * storageUrl, session and usuario are shared state that these methods rewrite on each call.
 */
package ec.unomas.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import ec.unomas.app.cajeros.SolicitudesActivity;
import ec.unomas.app.cajeros.TransferRequestActivity;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.love.LoveMatchActivity;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.notifications.Auth2ConfirmationActivity;
import ec.unomas.app.notifications.MailContactActivity;
import ec.unomas.app.orders.DeliverActivity;
import ec.unomas.app.orders.DeliveryActivity;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.topics.TopicChatActivity;
import ec.unomas.app.tracking.TrackingVehicleActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned in onNewToken and in the taxi payment branch. The success callback in
     * sendRegistrationToServer calls updateDeviceID on it, so onNewToken must assign it before the
     * request is queued.
     */
    SessionManager session;

    /**
     * Created in sendRegistrationToServer and used only in the response callback, which records
     * whether the server accepted the token.
     */
    private MySharedPreference mySharedPreference;

    /**
     * Base API URL read in onNewToken. sendRegistrationToServer appends "devices/register" to it,
     * so it must be set before that call.
     */
    private String host;

    /**
     * Obtained from HelperUtil each time a registration is sent. The request is queued on it.
     */
    private RequestQueue queue;
    /**
     * Holds the parsed registration reply. A null result marks the device as not subscribed.
     */
    private TokenObject tokenObject;

    /**
     * Storage base URL, reloaded from R.string.s3 at the start of every showNotification. Image
     * keys in the payload are appended to it under a folder such as "/avatars/" or "/companies/".
     */
    private String storageUrl = "";

    private UNOMAS unomas;
    /**
     * Filled from the session in onNewToken. getParams reads it only when Volley builds the
     * request body, so the values used are the ones present at that moment.
     */
    private User usuario = new User();

    /**
     * Module of the message being shown. It starts as "notification", is replaced by the payload's
     * "module", and is remapped for vehicle variants. The final value serves as both the channel
     * id and the group key, so it must match a channel created below, or Android O and later will
     * not display the notification.
     */
    private String group_id;

    /**
     * These strings have several roles at once: they are "module" values in the payload, actions
     * of in-app broadcasts, notification channel ids and channel group ids. Three of them
     * ("cajeros", "concursos" and "alarm") also act as sound keys in showNotification.
     */
    private static final String NOTIFICATION_CHANNEL_CHAT = "chat";
    private static final String NOTIFICATION_CHANNEL_LOCATION = "location";
    private static final String NOTIFICATION_CHANNEL_NOTIFICATION = "notification";
    private static final String NOTIFICATION_CHANNEL_FRIENDS = "friends";
    private static final String NOTIFICATION_CHANNEL_PEDIDOS = "pedidos";
    private static final String NOTIFICATION_CHANNEL_TAXI_REQUEST = "taxi_request";
    private static final String NOTIFICATION_CHANNEL_WALLET = "wallet";
    private static final String NOTIFICATION_CHANNEL_DELIVER = "deliver";
    private static final String NOTIFICATION_CHANNEL_DELIVERY = "delivery";
    private static final String NOTIFICATION_CHANNEL_DELIVERY_ORDER = "deliver_order";
    private static final String NOTIFICATION_CHANNEL_TRACKING_REQUEST = "tracking_request";
    private static final String NOTIFICATION_CHANNEL_VER_PEDIDO = "order";
    private static final String NOTIFICATION_CHANNEL_CONFIRM = "confirm";
    private static final String NOTIFICATION_CHANNEL_ALARM = "alarm";
    private static final String NOTIFICATION_CHANNEL_VEHICLE = "vehicle";
    private static final String NOTIFICATION_CHANNEL_CAR_ALARM = "car_alarm";
    private static final String NOTIFICATION_CHANNEL_LOVE_MATCH = "love_match";
    private static final String NOTIFICATION_CHANNEL_AUTH2 = "auth2";
    private static final String NOTIFICATION_CHANNEL_CONTACT = "contact";
    private static final String NOTIFICATION_CHANNEL_HELP = "help";
    private static final String NOTIFICATION_CHANNEL_VOUCHERS = "vouchers";
    private static final String NOTIFICATION_CHANNEL_TAXI_PAYMENT = "taxi_payment";
    private static final String NOTIFICATION_CHANNEL_NETWORK = "network";
    private static final String NOTIFICATION_CHANNEL_TOPIC = "topic";
    private static final String NOTIFICATION_CHANNEL_TOPIC_MESSAGE = "topic_message";
    private static final String NOTIFICATION_CHANNEL_TICKET = "ticket";
    private static final String NOTIFICATION_CHANNEL_ACCESS = "access";
    private static final String NOTIFICATION_CHANNEL_CONCURSOS = "concursos";
    private static final String NOTIFICATION_CHANNEL_CAJEROS = "cajeros";
    private static final String NOTIFICATION_CHANNEL_SOLICITUDES = "solicitudes";
    private static final String NOTIFICATION_CHANNEL_NEWSFEED = "newsfeed";

    /**
     * Firebase invokes this for data messages, and for notification messages while the app is in
     * the foreground. It calls it off the main thread, and the blocking Picasso downloads in
     * showNotification depend on that.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }

    /**
     * Works in four stages: choose a sound, choose and fill the Intent to open (sending broadcasts
     * for some modules), ensure the channels exist on O and later, then build and post the
     * notification. The later stages read group_id and the intent as the earlier stages leave
     * them, so the stages must keep this order.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        Intent intent;
        // Number shown on the notification through setNumber. It stays 1 unless the payload
        // carries "contador"; for example, "contador" = "3" gives 3.
        int count = 1;

        try {
            // Only a null value is guarded against here. The NullPointerException catch covers an
            // absent data map.
            if (remoteMessage.getData().get("contador") != null) {
                count = Integer.parseInt(remoteMessage.getData().get("contador"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // group_id is a field, so it is reset on every message. A value left over from the
        // previous push could otherwise route this one.
        group_id = NOTIFICATION_CHANNEL_NOTIFICATION;
        // Loaded here, before any image URL is built further down.
        storageUrl = getString(R.string.s3);

        String sound = "";

        // A notification payload takes precedence even when its sound is null. In that case the
        // data "sound" key is not read, and the default sound stays in place.
        if (remoteMessage.getNotification() != null) {
            sound = remoteMessage.getNotification().getSound();
        } else if (remoteMessage.getData().get("sound") != null) {
            sound = remoteMessage.getData().get("sound");
        }

        // Default sound for a null or unrecognised key. It is the one used by setSound on the
        // builder, which affects devices below Android O.
        int resourceSound = R.raw.notification;

        if (sound != null) {
            // Maps the sound name to a raw resource. Some module names share a sound: "cajeros"
            // plays the same file as "bounds", and "concursos" the same as "hellyea". For example,
            // sound "concursos" gives R.raw.hellyea, and sound "xyz" keeps R.raw.notification.
            switch (sound) {
                case NOTIFICATION_CHANNEL_CAJEROS:
                case "bounds":
                    resourceSound = R.raw.bounds;
                    break;
                case "stairs":
                    resourceSound = R.raw.stairs;
                    break;
                case "point":
                    resourceSound = R.raw.point;
                    break;
                case "unsure":
                    resourceSound = R.raw.unsure;
                    break;
                case "light":
                    resourceSound = R.raw.light;
                    break;
                case "exquisite":
                    resourceSound = R.raw.exquisite;
                    break;
                case "impressed":
                    resourceSound = R.raw.impressed;
                    break;
                case "dontmesswith":
                    resourceSound = R.raw.dontmesswith;
                    break;
                case "what":
                    resourceSound = R.raw.what;
                    break;
                case "hellyea":
                case NOTIFICATION_CHANNEL_CONCURSOS:
                    resourceSound = R.raw.hellyea;
                    break;
                case "openended":
                    resourceSound = R.raw.openended;
                    break;
                case NOTIFICATION_CHANNEL_ALARM:
                    resourceSound = R.raw.alarm;
                    break;
                case "caralarm":
                    resourceSound = R.raw.caralarm;
                    break;
                case "access":
                    resourceSound = R.raw.access;
                    break;
            }
        }


        // Default target. Every data key is copied as a string extra, so when no branch below
        // replaces this intent, MainActivity receives the whole payload.
        intent = new Intent(getApplication(), MainActivity.class);
        // The broadcasts below read the message's values from this intent.
        for (Map.Entry<String, String> value : remoteMessage.getData().entrySet()) intent.putExtra(value.getKey(), value.getValue());

        // Without a "module" key the message stays in the generic "notification" group and
        // channel.
        if (remoteMessage.getData().get("module") != null) {
            group_id = remoteMessage.getData().get("module");
        }

        // Logs the module before the vehicle remapping below, so a value such as "vehicle_panic"
        // shows here unchanged.
        Log.e("NOTIFICATION MODULE", group_id);

        // Module-specific targets and broadcasts are used only when the package has a running
        // task. Otherwise the tap always opens MainActivity with all extras. A branch that creates
        // a new Intent drops the extras copied above. Only the keys it puts itself, plus the fixed
        // list re-added after this block, reach that activity.
        if (isMainActivityRunning(getBaseContext().getPackageName())) {
            if (group_id.equals(NOTIFICATION_CHANNEL_LOCATION)) {
                // Exact string comparisons. A module that matches no branch, such as "pedidos",
                // keeps the MainActivity intent.
                intent = new Intent(getBaseContext(), DirectionsActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_CHAT)) {
                intent = new Intent(getBaseContext(), ChatActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_TOPIC_MESSAGE)) {
                // The topic keys other than topic_id are not in the list re-added later. They have
                // to be copied here, or TopicChatActivity would not receive them.
                intent = new Intent(getBaseContext(), TopicChatActivity.class);
                intent.putExtra("topic_id", remoteMessage.getData().get("topic_id"));
                intent.putExtra("topic_user_id", remoteMessage.getData().get("topic_user_id"));
                intent.putExtra("topic_name", remoteMessage.getData().get("topic_name"));
                intent.putExtra("topic_image", remoteMessage.getData().get("topic_image"));
                intent.putExtra("topic_members", remoteMessage.getData().get("topic_members"));
                intent.putExtra("topic_joined", remoteMessage.getData().get("topic_joined"));
                intent.putExtra("is_new", remoteMessage.getData().get("is_new"));
            } else if (group_id.equals(NOTIFICATION_CHANNEL_VER_PEDIDO)) {
                intent = new Intent(getBaseContext(), OrdersActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_DELIVER)) {
                intent = new Intent(getBaseContext(), DeliverActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_DELIVERY)) {
                intent = new Intent(getBaseContext(), DeliveryActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_VEHICLE)) {
                intent = new Intent(getBaseContext(), TrackingVehicleActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_LOVE_MATCH)) {

                // "type" is read without a null check. "touch" opens LoveMatchActivity with ref_id
                // passed as love_match_id; any other type opens ChatActivity with friend-chat
                // extras.
                if (remoteMessage.getData().get("type").equals("touch")) {
                    intent = new Intent(getBaseContext(), LoveMatchActivity.class);
                    intent.putExtra("title", remoteMessage.getData().get("title"));
                    intent.putExtra("love_match_id", remoteMessage.getData().get("ref_id"));
                } else {
                    intent = new Intent(getBaseContext(), ChatActivity.class);
                    intent.putExtra("type", "friend");
                    intent.putExtra("biz_id", "");
                    intent.putExtra("ref_id", "");
                    // usuario_id is also re-added by the common copy further down, with the same
                    // value.
                    intent.putExtra("usuario_id", remoteMessage.getData().get("usuario_id"));
                }
            } else if (group_id.equals(NOTIFICATION_CHANNEL_AUTH2)) {
                intent = new Intent(getBaseContext(), Auth2ConfirmationActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_CONTACT)) {
                intent = new Intent(getBaseContext(), MailContactActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_CAJEROS)) {
                // These four branches only swap the target class. Their data reaches the activity
                // through the common re-add block below.
                intent = new Intent(getBaseContext(), TransferRequestActivity.class);
            }else if (group_id.equals(NOTIFICATION_CHANNEL_SOLICITUDES)) {
                intent = new Intent(getBaseContext(), SolicitudesActivity.class);
            }else if (group_id.equals(NOTIFICATION_CHANNEL_NEWSFEED)) {
                intent = new Intent(getBaseContext(), NewsfeedActivity.class);
            }else if (group_id.equals(NOTIFICATION_CHANNEL_HELP)) {
                intent = new Intent(getBaseContext(), HelpLocationActivity.class);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_NOTIFICATION)) {
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_NOTIFICATION);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("id", intent.getStringExtra("id"));
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));
                intentbroadcast.putExtra("img_url", intent.getStringExtra("img_url"));
                intentbroadcast.putExtra("biz_id", intent.getStringExtra("biz_id"));
                sendBroadcast(intentbroadcast);
            }else if (group_id.equals(NOTIFICATION_CHANNEL_ACCESS)) {
                // Carries session_id so the receiver can tell which session the access alert
                // refers to.
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_ACCESS);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));
                intentbroadcast.putExtra("session_id", intent.getStringExtra("session_id"));
                sendBroadcast(intentbroadcast);
            }else if (group_id.equals(NOTIFICATION_CHANNEL_FRIENDS)) {
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_FRIENDS);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("id", intent.getStringExtra("id"));
                intentbroadcast.putExtra("user_id", intent.getStringExtra("user_id"));
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));

                // Included only when the payload has it, so a receiver can tell a missing avatar
                // apart from one that is present.
                if (intent.hasExtra("avatar")) {
                    intentbroadcast.putExtra("avatar", intent.getStringExtra("avatar"));
                }

                intentbroadcast.putExtra("tipo", intent.getStringExtra("tipo"));
                sendBroadcast(intentbroadcast);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_CONFIRM)) {

                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_CONFIRM);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("id", intent.getStringExtra("id"));
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));

                if (intent.hasExtra("logo")) {
                    intentbroadcast.putExtra("logo", intent.getStringExtra("logo"));
                }

                intentbroadcast.putExtra("type", intent.getStringExtra("type"));
                intentbroadcast.putExtra("ref_id", intent.getStringExtra("ref_id"));
                sendBroadcast(intentbroadcast);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_NETWORK)) {
                // The "side" value is passed through unchanged as a string.
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_NETWORK);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("user_id", intent.getStringExtra("user_id"));
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));
                intentbroadcast.putExtra("side", intent.getStringExtra("side"));
                sendBroadcast(intentbroadcast);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_TOPIC)) {
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_TOPIC);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("id", intent.getStringExtra("id"));
                intentbroadcast.putExtra("user_id", intent.getStringExtra("user_id"));
                intentbroadcast.putExtra("title", intent.getStringExtra("title"));
                intentbroadcast.putExtra("description", intent.getStringExtra("description"));

                if (intent.hasExtra("avatar")) {
                    intentbroadcast.putExtra("avatar", intent.getStringExtra("avatar"));
                }

                // Identifies the chat room the invitation refers to.
                intentbroadcast.putExtra("topic_id", intent.getStringExtra("topic_id"));
                sendBroadcast(intentbroadcast);

            } else if (group_id.equals(NOTIFICATION_CHANNEL_TAXI_REQUEST)) {
                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_TAXI_REQUEST);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("user_id", intent.getStringExtra("user_id"));
                intentbroadcast.putExtra("first_name", intent.getStringExtra("first_name"));
                intentbroadcast.putExtra("last_name", intent.getStringExtra("last_name"));
                intentbroadcast.putExtra("taxi_request_id", intent.getStringExtra("taxi_request_id"));
                intentbroadcast.putExtra("driver_id", intent.getStringExtra("driver_id"));
                intentbroadcast.putExtra("biz_id", intent.getStringExtra("biz_id"));
                intentbroadcast.putExtra("avatar", intent.getStringExtra("avatar"));
                intentbroadcast.putExtra("gender", intent.getStringExtra("gender"));
                intentbroadcast.putExtra("address", intent.getStringExtra("address"));
                intentbroadcast.putExtra("destination_address", intent.getStringExtra("destination_address"));
                intentbroadcast.putExtra("phone", intent.getStringExtra("phone"));
                intentbroadcast.putExtra("valor", Utils.toDouble(intent.getStringExtra("valor")));

                // moneda is optional here, whereas the payment broadcast below always puts it,
                // possibly as null.
                if (intent.hasExtra("moneda")) {
                    intentbroadcast.putExtra("moneda", intent.getStringExtra("moneda"));
                }

                intentbroadcast.putExtra("lat", Utils.toDouble(intent.getStringExtra("lat")));
                intentbroadcast.putExtra("lng", Utils.toDouble(intent.getStringExtra("lng")));
                intentbroadcast.putExtra("destiny_lat", Utils.toDouble(intent.getStringExtra("destiny_lat")));
                intentbroadcast.putExtra("destiny_lng", Utils.toDouble(intent.getStringExtra("destiny_lng")));
                intentbroadcast.putExtra("created", intent.getStringExtra("created"));
                sendBroadcast(intentbroadcast);

            } else if (group_id.equals(NOTIFICATION_CHANNEL_TAXI_PAYMENT)) {

                // Updates the stored session through terminarCarrera before broadcasting, so any
                // receiver that reads the session sees the change.
                session = new SessionManager(getApplicationContext());
                session.terminarCarrera();

                Intent intentbroadcast = new Intent();
                intentbroadcast.setAction(NOTIFICATION_CHANNEL_TAXI_PAYMENT);
                intentbroadcast.setPackage(getPackageName());
                intentbroadcast.putExtra("taxi_request_id", intent.getStringExtra("taxi_request_id"));
                intentbroadcast.putExtra("taxi_id", intent.getStringExtra("taxi_id"));
                // Here valor stays a string, unlike in the taxi request broadcast, so each
                // receiver has to read it with the matching type.
                intentbroadcast.putExtra("valor", intent.getStringExtra("valor"));
                intentbroadcast.putExtra("moneda", intent.getStringExtra("moneda"));
                intentbroadcast.putExtra("user_id", intent.getStringExtra("user_id"));
                intentbroadcast.putExtra("name", intent.getStringExtra("name"));
                intentbroadcast.putExtra("avatar", intent.getStringExtra("avatar"));
                intentbroadcast.putExtra("gender", intent.getStringExtra("gender"));
                sendBroadcast(intentbroadcast);
            } else if (group_id.equals(NOTIFICATION_CHANNEL_CONCURSOS)) {
                // ref_id from the payload becomes concurso_id for ContestActivity.
                intent = new Intent(getBaseContext(), ContestActivity.class);
                intent.putExtra("concurso_id", remoteMessage.getData().get("ref_id"));
            }

            // Sent for every module while the app is running, in addition to any module-specific
            // broadcast. It carries a one-line summary in "MSG".
            Intent intentmsg = new Intent();
            intentmsg.setAction("GET_MESSAGE");
            intentmsg.setPackage(getPackageName());
            String titulo;

            // Data fields are preferred over the notification payload. For example, title "Pedido"
            // with description "listo" gives "Pedido, listo". An empty or missing description
            // leaves just the title.
            if (remoteMessage.getData() != null) {

                titulo = remoteMessage.getData().get("title");

                if (remoteMessage.getData().get("description") != null && !remoteMessage.getData().get("description").isEmpty()) {
                    titulo += ", " + remoteMessage.getData().get("description");
                }
            } else if (remoteMessage.getNotification() != null) {

                titulo = remoteMessage.getNotification().getTitle();

                // getBody is called without a null check; only an empty body is skipped.
                if (!remoteMessage.getNotification().getBody().isEmpty()) {
                    titulo += ", " + remoteMessage.getNotification().getBody();
                }
            } else {
                // Fallback summary when neither source can supply text.
                titulo = "Nuevo mensaje";
            }

            intentmsg.putExtra("MSG", titulo);
            sendBroadcast(intentmsg);
        }

        // Runs after the target was chosen, so "vehicle_panic" matched no branch above (only exact
        // "vehicle" opens TrackingVehicleActivity) and keeps MainActivity. Mapping:
        // "vehicle_panic" becomes "alarm", "vehicle_alarm" becomes "car_alarm", and any other
        // module containing "vehicle", e.g. "vehicle_gps", becomes "vehicle".
        if (group_id.contains("vehicle")) {
            if (group_id.equals("vehicle_panic")) {
                group_id = NOTIFICATION_CHANNEL_ALARM;
            } else if (group_id.equals("vehicle_alarm")) {
                group_id = NOTIFICATION_CHANNEL_CAR_ALARM;
            } else {
                group_id = NOTIFICATION_CHANNEL_VEHICLE;
            }
        }

        Log.e("module", group_id);
        // Tells the opened activity which channel the message was posted to, after remapping.
        intent.putExtra("module", group_id);

        // Puts a fixed set of keys back onto whichever intent was chosen, because the branch
        // intents started empty. Keys outside this list reach only the MainActivity default. Each
        // key is added only when present, so a missing key stays absent instead of null.
        try {

            if (remoteMessage.getData().get("id") != null) {
                intent.putExtra("id", remoteMessage.getData().get("id"));
            }

            if (remoteMessage.getData().get("type") != null) {
                intent.putExtra("type", remoteMessage.getData().get("type"));
            }

            if (remoteMessage.getData().get("title") != null) {
                intent.putExtra("title", remoteMessage.getData().get("title"));
            }

            if (remoteMessage.getData().get("description") != null) {
                intent.putExtra("description", remoteMessage.getData().get("description"));
            }

            if (remoteMessage.getData().get("biz_id") != null) {
                intent.putExtra("biz_id", remoteMessage.getData().get("biz_id"));
            }

            if (remoteMessage.getData().get("biz_logo") != null) {
                intent.putExtra("biz_logo", remoteMessage.getData().get("biz_logo"));
            }

            if (remoteMessage.getData().get("biz_name") != null) {
                intent.putExtra("biz_name", remoteMessage.getData().get("biz_name"));
            }

            if (remoteMessage.getData().get("biz_activity") != null) {
                intent.putExtra("biz_activity", remoteMessage.getData().get("biz_activity"));
            }

            // Coordinates are stored as doubles. On the MainActivity intent this replaces the
            // string copy made at the top under the same key, so receivers must use getDoubleExtra
            // for biz_lat, biz_lng, lat, lng, destiny_lat and destiny_lng.
            if (remoteMessage.getData().get("biz_lat") != null) {
                intent.putExtra("biz_lat", Double.parseDouble(remoteMessage.getData().get("biz_lat")));
            }

            if (remoteMessage.getData().get("biz_lng") != null) {
                intent.putExtra("biz_lng", Double.parseDouble(remoteMessage.getData().get("biz_lng")));
            }

            if (remoteMessage.getData().get("driver_id") != null) {
                intent.putExtra("driver_id", remoteMessage.getData().get("driver_id"));
            }

            if (remoteMessage.getData().get("ref_id") != null) {
                intent.putExtra("ref_id", remoteMessage.getData().get("ref_id"));
            }

            if (remoteMessage.getData().get("taxi_request_id") != null) {
                intent.putExtra("taxi_request_id", remoteMessage.getData().get("taxi_request_id"));
            }

            if (remoteMessage.getData().get("request_id") != null) {
                intent.putExtra("request_id", remoteMessage.getData().get("request_id"));
            }

            if (remoteMessage.getData().get("taxi_id") != null) {
                intent.putExtra("taxi_id", remoteMessage.getData().get("taxi_id"));
            }

            if (remoteMessage.getData().get("tracking_request_id") != null) {
                intent.putExtra("tracking_request_id", remoteMessage.getData().get("tracking_request_id"));
            }

            if (remoteMessage.getData().get("taxista_id") != null) {
                intent.putExtra("taxista_id", remoteMessage.getData().get("taxista_id"));
            }

            if (remoteMessage.getData().get("newsfeed_id") != null) {
                intent.putExtra("newsfeed_id", remoteMessage.getData().get("newsfeed_id"));
            }

            if (remoteMessage.getData().get("valor") != null) {
                intent.putExtra("valor", remoteMessage.getData().get("valor"));
            }

            if (remoteMessage.getData().get("img_url") != null) {
                intent.putExtra("img_url", remoteMessage.getData().get("img_url"));
            }

            if (remoteMessage.getData().get("lat") != null) {
                intent.putExtra("lat", Double.parseDouble(remoteMessage.getData().get("lat")));
            }

            if (remoteMessage.getData().get("lng") != null) {
                intent.putExtra("lng", Double.parseDouble(remoteMessage.getData().get("lng")));
            }

            if (remoteMessage.getData().get("destiny_lat") != null) {
                intent.putExtra("destiny_lat", Double.parseDouble(remoteMessage.getData().get("destiny_lat")));
            }

            if (remoteMessage.getData().get("destiny_lng") != null) {
                intent.putExtra("destiny_lng", Double.parseDouble(remoteMessage.getData().get("destiny_lng")));
            }

            if (remoteMessage.getData().get("pin_title") != null) {
                intent.putExtra("pin_title", remoteMessage.getData().get("pin_title"));
            }

            if (remoteMessage.getData().get("pin_description") != null) {
                intent.putExtra("pin_description", remoteMessage.getData().get("pin_description"));
            }

            if (remoteMessage.getData().get("pin_image") != null) {
                intent.putExtra("pin_image", remoteMessage.getData().get("pin_image"));
            }

            if (remoteMessage.getData().get("date") != null) {
                intent.putExtra("date", remoteMessage.getData().get("date"));
            }

            if (remoteMessage.getData().get("user_id") != null) {
                intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
            }

            if (remoteMessage.getData().get("usuario_id") != null) {
                intent.putExtra("usuario_id", remoteMessage.getData().get("usuario_id"));
            }

            if (remoteMessage.getData().get("order_id") != null) {
                intent.putExtra("order_id", remoteMessage.getData().get("order_id"));
            }

            if (remoteMessage.getData().get("usuario_id") != null) {
                intent.putExtra("usuario_id", remoteMessage.getData().get("usuario_id"));
            }

            if (remoteMessage.getData().get("first_name") != null) {
                intent.putExtra("first_name", remoteMessage.getData().get("first_name"));
            }

            if (remoteMessage.getData().get("last_name") != null) {
                intent.putExtra("last_name", remoteMessage.getData().get("last_name"));
            }

            if (remoteMessage.getData().get("name") != null) {
                intent.putExtra("name", remoteMessage.getData().get("name"));
            }

            if (remoteMessage.getData().get("email") != null) {
                intent.putExtra("email", remoteMessage.getData().get("email"));
            }

            if (remoteMessage.getData().get("address") != null) {
                intent.putExtra("address", remoteMessage.getData().get("address"));
            }

            if (remoteMessage.getData().get("destination_address") != null) {
                intent.putExtra("destination_address", remoteMessage.getData().get("destination_address"));
            }

            if (remoteMessage.getData().get("asunto") != null) {
                intent.putExtra("asunto", remoteMessage.getData().get("asunto"));
            }

            if (remoteMessage.getData().get("mensaje") != null) {
                intent.putExtra("mensaje", remoteMessage.getData().get("mensaje"));
            }

            if (remoteMessage.getData().get("avatar") != null) {
                intent.putExtra("avatar", remoteMessage.getData().get("avatar"));
            }

            if (remoteMessage.getData().get("gender") != null) {
                intent.putExtra("gender", remoteMessage.getData().get("gender"));
            }

            if (remoteMessage.getData().get("activity") != null) {
                intent.putExtra("activity", remoteMessage.getData().get("activity"));
            }

            if (remoteMessage.getData().get("logo") != null) {
                intent.putExtra("logo", remoteMessage.getData().get("logo"));
            }

            if (remoteMessage.getData().get("photo") != null) {
                intent.putExtra("photo", remoteMessage.getData().get("photo"));
            }

            if (remoteMessage.getData().get("image") != null) {
                intent.putExtra("image", remoteMessage.getData().get("image"));
            }

            if (remoteMessage.getData().get("tipo") != null) {
                intent.putExtra("tipo", remoteMessage.getData().get("tipo"));
            }

            if (remoteMessage.getData().get("pub_title") != null) {
                intent.putExtra("pub_title", remoteMessage.getData().get("pub_title"));
            }

            if (remoteMessage.getData().get("pub_description") != null) {
                intent.putExtra("pub_description", remoteMessage.getData().get("pub_description"));
            }

            if (remoteMessage.getData().get("event_title") != null) {
                intent.putExtra("event_title", remoteMessage.getData().get("event_title"));
            }

            if (remoteMessage.getData().get("event_description") != null) {
                intent.putExtra("event_description", remoteMessage.getData().get("event_description"));
            }

            if (remoteMessage.getData().get("cargo") != null) {
                intent.putExtra("cargo", remoteMessage.getData().get("cargo"));
            }

            if (remoteMessage.getData().get("phone") != null) {
                intent.putExtra("phone", remoteMessage.getData().get("phone"));
            }

            if (remoteMessage.getData().get("code") != null) {
                intent.putExtra("code", remoteMessage.getData().get("code"));
            }

            if (remoteMessage.getData().get("speed") != null) {
                intent.putExtra("speed", Utils.toDouble(remoteMessage.getData().get("speed")));
            }

            if (remoteMessage.getData().get("descuento") != null) {
                intent.putExtra("descuento", remoteMessage.getData().get("descuento"));
            }

            if (remoteMessage.getData().get("moneda") != null) {
                intent.putExtra("moneda", remoteMessage.getData().get("moneda"));
            }

            if (remoteMessage.getData().get("marca") != null) {
                intent.putExtra("marca", remoteMessage.getData().get("marca"));
            }

            if (remoteMessage.getData().get("client_id") != null) {
                intent.putExtra("client_id", remoteMessage.getData().get("client_id"));
            }

            if (remoteMessage.getData().get("imei") != null) {
                intent.putExtra("imei", remoteMessage.getData().get("imei"));
            }

            if (remoteMessage.getData().get("password") != null) {
                intent.putExtra("password", remoteMessage.getData().get("password"));
            }

            if (remoteMessage.getData().get("estado") != null) {
                intent.putExtra("estado", remoteMessage.getData().get("estado"));
            }

            if (remoteMessage.getData().get("operadora") != null) {
                intent.putExtra("operadora", remoteMessage.getData().get("operadora"));
            }

            if (remoteMessage.getData().get("created") != null) {
                intent.putExtra("created", remoteMessage.getData().get("created"));
            }

            if (remoteMessage.getData().get("item") != null) {
                intent.putExtra("item", remoteMessage.getData().get("item"));
            }

            if (remoteMessage.getData().get("side") != null) {
                intent.putExtra("side", remoteMessage.getData().get("side"));
            }

            if (remoteMessage.getData().get("topic_id") != null) {
                intent.putExtra("topic_id", remoteMessage.getData().get("topic_id"));
            }

            if (remoteMessage.getData().get("tracked_at") != null) {
                intent.putExtra("tracked_at", remoteMessage.getData().get("tracked_at"));
            }

            if (remoteMessage.getData().get("session_id") != null) {
                intent.putExtra("session_id", remoteMessage.getData().get("session_id"));
            }
        } catch (NullPointerException e) {
            Log.e("ERROR", e.getMessage());
        }

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK removes the
        // app's existing task, so the opened activity becomes the only one in the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code comes from Utils.randomNumber(0, 100). If it repeats for an equivalent
        // intent, FLAG_UPDATE_CURRENT makes the older notification's PendingIntent carry the newer
        // extras.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(),
                        Utils.randomNumber(0, 100), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels and groups are created on every message. Recreating an existing id changes only
        // its name, description and group; its sound, lights and vibration stay as first
        // registered. On these versions the channel's sound is what plays, not resourceSound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Shared by every channel's sound below.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // Each group id equals the channel id that uses it, except the delivery order channel,
            // which has id "deliver_order" and group "delivery_order".
            List<NotificationChannelGroup> grupos = new ArrayList<>();

            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CHAT, "Chat"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_LOCATION, "Ubicaciones"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_NOTIFICATION, "Notificaciones"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_FRIENDS, "Solicitudes"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_PEDIDOS, "Pedidos"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_VER_PEDIDO, "Ver pedido"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TAXI_REQUEST, "Solicitudes de taxis"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TAXI_PAYMENT, "Pago de la carrera"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_WALLET, "Transferencias"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_DELIVER, "Entregas"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_DELIVERY, "Envíos"));
            grupos.add(new NotificationChannelGroup("delivery_order", "Órdenes de entrega"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TRACKING_REQUEST, "Solicitudes de rastreo"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CONFIRM, "Confirmar solicitudes"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_ALARM, "Alarmas"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CAR_ALARM, "Alarma del vehículo"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_VEHICLE, "Notificaciones del vehículo"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_LOVE_MATCH, "Encuentra tu pareja ideal"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_AUTH2, "Confirmación de autenticación"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CONTACT, "Contactos del Sitio Web"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_VOUCHERS, "Vouchers"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_NETWORK, "Network"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TOPIC, "Salas de chat"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TOPIC_MESSAGE, "Mensaje de las salas de chat"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_TICKET, "Tickets recibidos"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_ACCESS, "Accesos"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CONCURSOS, "Concursos"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_CAJEROS, "Cajeros"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_SOLICITUDES, "Solicitudes de transferencia"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_NEWSFEED, "Difusión de publicaciones"));
            grupos.add(new NotificationChannelGroup(NOTIFICATION_CHANNEL_HELP, "Solicitudes de auxilio"));

            // Groups must exist before channels refer to them through setGroup.
            notificationManager.createNotificationChannelGroups(grupos);

            // Channel sounds are given as raw resource ids
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_CHAT, "Mensajes", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Notificaciones de mensajes del chat");
            mChannel.setGroup(NOTIFICATION_CHANNEL_CHAT);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            // Pattern values are millisecond durations alternating wait and vibrate: wait 10,
            // vibrate 300, pause 100, vibrate 10.
            mChannel.setVibrationPattern(new long[]{10, 300, 100, 10});
            mChannel.enableVibration(true);
            // Sound URIs here are hard-coded raw resource numbers, not the R.raw values chosen
            // above, so a message's "sound" key has no effect on these versions.
            mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820565"), audioAttributes);
            notificationManager.createNotificationChannel(mChannel);

            NotificationChannel mChannelLocation = new NotificationChannel(NOTIFICATION_CHANNEL_LOCATION, "Ubicaciones compartidas", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelLocation.setDescription("Notificaciones de ubicaciones compartidas");
            mChannelLocation.setGroup(NOTIFICATION_CHANNEL_LOCATION);
            mChannelLocation.enableLights(true);
            mChannelLocation.setLightColor(Color.RED);
            mChannelLocation.setVibrationPattern(new long[]{10, 1000, 500, 50});
            mChannelLocation.enableVibration(true);
            mChannelLocation.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820556"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelLocation);

            // Default channel, used by every message without a "module" key.
            NotificationChannel mChannelNotification = new NotificationChannel(NOTIFICATION_CHANNEL_NOTIFICATION, "Mensajes, Eventos o Promociones", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelNotification.setDescription("Notificaciones de eventos o promociones");
            mChannelNotification.setGroup(NOTIFICATION_CHANNEL_NOTIFICATION);
            mChannelNotification.enableLights(true);
            mChannelNotification.setLightColor(Color.GREEN);
            mChannelNotification.setVibrationPattern(new long[]{10, 500, 300, 200});
            mChannelNotification.enableVibration(true);
            mChannelNotification.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelNotification);

            NotificationChannel mChannelFriends = new NotificationChannel(NOTIFICATION_CHANNEL_FRIENDS, "Solicitudes de amistad", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelFriends.setDescription("Notificaciones de solicitudes de amistad");
            mChannelFriends.setGroup(NOTIFICATION_CHANNEL_FRIENDS);
            mChannelFriends.enableLights(true);
            mChannelFriends.setLightColor(Color.RED);
            mChannelFriends.setVibrationPattern(new long[]{10, 100, 200, 300});
            mChannelFriends.enableVibration(true);
            mChannelFriends.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820551"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelFriends);

            NotificationChannel mChannelPedidos = new NotificationChannel(NOTIFICATION_CHANNEL_PEDIDOS, "Pedidos", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelPedidos.setDescription("Notificaciones de órdenes de pedidos");
            mChannelPedidos.setGroup(NOTIFICATION_CHANNEL_PEDIDOS);
            mChannelPedidos.enableLights(true);
            mChannelPedidos.setLightColor(Color.YELLOW);
            mChannelPedidos.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelPedidos.enableVibration(true);
            mChannelPedidos.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820569"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelPedidos);

            // The taxi request and taxi payment channels use the same sound resource.
            NotificationChannel mChannelTaxiRequest = new NotificationChannel(NOTIFICATION_CHANNEL_TAXI_REQUEST, "Solicitudes de taxis", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTaxiRequest.setDescription("Notificaciones de solicitudes de taxis");
            mChannelTaxiRequest.setGroup(NOTIFICATION_CHANNEL_TAXI_REQUEST);
            mChannelTaxiRequest.enableLights(true);
            mChannelTaxiRequest.setLightColor(Color.WHITE);
            mChannelTaxiRequest.setVibrationPattern(new long[]{10, 200, 300, 400});
            mChannelTaxiRequest.enableVibration(true);
            mChannelTaxiRequest.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820563"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTaxiRequest);

            // Registered although no routing branch above uses the "wallet" module. A payload with
            // module "wallet" still posts here.
            NotificationChannel mChannelMonedero = new NotificationChannel(NOTIFICATION_CHANNEL_WALLET, "Transferencias", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelMonedero.setDescription("Transferencias realizadas al monedero");
            mChannelMonedero.setGroup(NOTIFICATION_CHANNEL_WALLET);
            mChannelMonedero.enableLights(true);
            mChannelMonedero.setLightColor(Color.MAGENTA);
            mChannelMonedero.setVibrationPattern(new long[]{500, 400, 300, 200});
            mChannelMonedero.enableVibration(true);
            mChannelMonedero.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820549"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelMonedero);

            // Channel for the ride payment module, whose broadcast branch also updates the
            // session.
            NotificationChannel mChannelTaxiCarrera = new NotificationChannel(NOTIFICATION_CHANNEL_TAXI_PAYMENT, "Pago de carrera", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTaxiCarrera.setDescription("Pagar al taxista por la carrera");
            mChannelTaxiCarrera.setGroup(NOTIFICATION_CHANNEL_TAXI_PAYMENT);
            mChannelTaxiCarrera.enableLights(true);
            mChannelTaxiCarrera.setLightColor(Color.GREEN);
            mChannelTaxiCarrera.setVibrationPattern(new long[]{100, 400, 300, 200});
            mChannelTaxiCarrera.enableVibration(true);
            mChannelTaxiCarrera.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820563"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTaxiCarrera);

            NotificationChannel mChannelDeliver = new NotificationChannel(NOTIFICATION_CHANNEL_DELIVER, "Órdenes de entrega", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelDeliver.setDescription("Notificaciones de órdenes de entrega");
            mChannelDeliver.setGroup(NOTIFICATION_CHANNEL_DELIVER);
            mChannelDeliver.enableLights(true);
            mChannelDeliver.setLightColor(Color.RED);
            mChannelDeliver.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelDeliver.enableVibration(true);
            mChannelDeliver.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820567"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelDeliver);

            NotificationChannel mChannelTRequest = new NotificationChannel(NOTIFICATION_CHANNEL_TRACKING_REQUEST, "Solicitudes de rastreo", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTRequest.setDescription("Notificaciones de solicitudes de rastreo");
            mChannelTRequest.setGroup(NOTIFICATION_CHANNEL_TRACKING_REQUEST);
            mChannelTRequest.enableLights(true);
            mChannelTRequest.setLightColor(Color.BLUE);
            mChannelTRequest.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelTRequest.enableVibration(true);
            mChannelTRequest.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820572"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTRequest);

            NotificationChannel mChannelVerPedido = new NotificationChannel(NOTIFICATION_CHANNEL_VER_PEDIDO, "Pedido entregado", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelVerPedido.setDescription("Notificaciones de entrega de pedidos");
            mChannelVerPedido.setGroup(NOTIFICATION_CHANNEL_VER_PEDIDO);
            mChannelVerPedido.enableLights(true);
            mChannelVerPedido.setLightColor(Color.WHITE);
            mChannelVerPedido.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelVerPedido.enableVibration(true);
            mChannelVerPedido.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820569"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelVerPedido);

            // Only a module of exactly "deliver_order" reaches this channel. A module of
            // "delivery_order" matches no channel id.
            NotificationChannel mChannelDeliveryOrder = new NotificationChannel(NOTIFICATION_CHANNEL_DELIVERY_ORDER, "Órdenes de entrega", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelDeliveryOrder.setDescription("Notificaciones de órdenes de entrega a domicilio");
            mChannelDeliveryOrder.setGroup("delivery_order");
            mChannelDeliveryOrder.enableLights(true);
            mChannelDeliveryOrder.setLightColor(Color.RED);
            mChannelDeliveryOrder.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelDeliveryOrder.enableVibration(true);
            mChannelDeliveryOrder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820569"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelDeliveryOrder);

            NotificationChannel mChannelDelivery = new NotificationChannel(NOTIFICATION_CHANNEL_DELIVERY, "Envío de órdenes de entrega", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelDelivery.setDescription("Notificaciones de envíos de entrega a domicilio");
            mChannelDelivery.setGroup(NOTIFICATION_CHANNEL_DELIVERY);
            mChannelDelivery.enableLights(true);
            mChannelDelivery.setLightColor(Color.GREEN);
            mChannelDelivery.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelDelivery.enableVibration(true);
            mChannelDelivery.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820569"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelDelivery);

            NotificationChannel mChannelConfirmTRequest = new NotificationChannel(NOTIFICATION_CHANNEL_CONFIRM, "Confirmar solicitudes", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelConfirmTRequest.setDescription("Confirmar solicitudes");
            mChannelConfirmTRequest.setGroup(NOTIFICATION_CHANNEL_CONFIRM);
            mChannelConfirmTRequest.enableLights(true);
            mChannelConfirmTRequest.setLightColor(Color.WHITE);
            mChannelConfirmTRequest.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelConfirmTRequest.enableVibration(true);
            mChannelConfirmTRequest.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820575"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelConfirmTRequest);

            // Reached both by module "alarm" and by "vehicle_panic" after remapping.
            NotificationChannel mChannelAlarm = new NotificationChannel(NOTIFICATION_CHANNEL_ALARM, "Alarmas", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelAlarm.setDescription("Alarmas");
            mChannelAlarm.setGroup(NOTIFICATION_CHANNEL_ALARM);
            mChannelAlarm.enableLights(true);
            mChannelAlarm.setLightColor(Color.RED);
            mChannelAlarm.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelAlarm.enableVibration(true);
            mChannelAlarm.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820545"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelAlarm);

            // Target of the "vehicle_alarm" remapping.
            NotificationChannel mChannelCarAlarm = new NotificationChannel(NOTIFICATION_CHANNEL_CAR_ALARM, "Alarma del vehículo", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelCarAlarm.setDescription("Alarma del vehículo");
            mChannelCarAlarm.setGroup(NOTIFICATION_CHANNEL_CAR_ALARM);
            mChannelCarAlarm.enableLights(true);
            mChannelCarAlarm.setLightColor(Color.RED);
            mChannelCarAlarm.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelCarAlarm.enableVibration(true);
            mChannelCarAlarm.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820548"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelCarAlarm);

            // Fallback channel for any other module containing "vehicle".
            NotificationChannel mChannelVehicle = new NotificationChannel(NOTIFICATION_CHANNEL_VEHICLE, "Notificaciones del vehículo", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelVehicle.setDescription("Notificaciones del vehículo");
            mChannelVehicle.setGroup(NOTIFICATION_CHANNEL_VEHICLE);
            mChannelVehicle.enableLights(true);
            mChannelVehicle.setLightColor(Color.GREEN);
            mChannelVehicle.setVibrationPattern(new long[]{200, 300, 400, 100});
            mChannelVehicle.enableVibration(true);
            mChannelVehicle.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820569"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelVehicle);

            NotificationChannel mChannelLoveMatch = new NotificationChannel(NOTIFICATION_CHANNEL_LOVE_MATCH, "Encuentra tu pareja ideal", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelLoveMatch.setDescription("Notificaciones de que le gustas a alguien");
            mChannelLoveMatch.setGroup(NOTIFICATION_CHANNEL_LOVE_MATCH);
            mChannelLoveMatch.enableLights(true);
            mChannelLoveMatch.setLightColor(Color.RED);
            mChannelLoveMatch.setVibrationPattern(new long[]{200, 300, 100, 200});
            mChannelLoveMatch.enableVibration(true);
            mChannelLoveMatch.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820576"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelLoveMatch);

            // Channel for sign-in confirmation pushes, whose tap opens Auth2ConfirmationActivity
            // while the app is running.
            NotificationChannel mChannelAuth2 = new NotificationChannel(NOTIFICATION_CHANNEL_AUTH2, "Confirmar autenticación", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelAuth2.setDescription("Confirmación de acceso a la plataforma Web");
            mChannelAuth2.setGroup(NOTIFICATION_CHANNEL_AUTH2);
            mChannelAuth2.enableLights(true);
            mChannelAuth2.setLightColor(Color.WHITE);
            mChannelAuth2.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelAuth2.enableVibration(true);
            mChannelAuth2.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820547"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelAuth2);

            NotificationChannel mChannelContact = new NotificationChannel(NOTIFICATION_CHANNEL_CONTACT, "Mensajes de contactos", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelContact.setDescription("Correos enviados por el formulario de contactos");
            mChannelContact.setGroup(NOTIFICATION_CHANNEL_CONTACT);
            mChannelContact.enableLights(true);
            mChannelContact.setLightColor(Color.WHITE);
            mChannelContact.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelContact.enableVibration(true);
            mChannelContact.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelContact);

            // No routing branch refers to "vouchers"; messages with that module open MainActivity.
            NotificationChannel mChannelVouchers = new NotificationChannel(NOTIFICATION_CHANNEL_VOUCHERS, "Vouchers", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelVouchers.setDescription("Recepción de vouchers de pagos por transferencias bancarias");
            mChannelVouchers.setGroup(NOTIFICATION_CHANNEL_VOUCHERS);
            mChannelVouchers.enableLights(true);
            mChannelVouchers.setLightColor(Color.WHITE);
            mChannelVouchers.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelVouchers.enableVibration(true);
            mChannelVouchers.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820554"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelVouchers);

            NotificationChannel mChannelNetwork = new NotificationChannel(NOTIFICATION_CHANNEL_NETWORK, "Network", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelNetwork.setDescription("Confirmar solicitudes de patrocinio");
            mChannelNetwork.setGroup(NOTIFICATION_CHANNEL_NETWORK);
            mChannelNetwork.enableLights(true);
            mChannelNetwork.setLightColor(Color.WHITE);
            mChannelNetwork.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelNetwork.enableVibration(true);
            mChannelNetwork.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelNetwork);

            NotificationChannel mChannelTopic = new NotificationChannel(NOTIFICATION_CHANNEL_TOPIC, "Salas de chat", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTopic.setDescription("Invitaciones a ser parte de una sala de chat");
            mChannelTopic.setGroup(NOTIFICATION_CHANNEL_TOPIC);
            mChannelTopic.enableLights(true);
            mChannelTopic.setLightColor(Color.WHITE);
            mChannelTopic.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelTopic.enableVibration(true);
            mChannelTopic.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTopic);

            NotificationChannel mChannelTopicMessage = new NotificationChannel(NOTIFICATION_CHANNEL_TOPIC_MESSAGE, "Mensaje de las salas de chat", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTopicMessage.setDescription("Mensaje de las salas de chat");
            mChannelTopicMessage.setGroup(NOTIFICATION_CHANNEL_TOPIC_MESSAGE);
            mChannelTopicMessage.enableLights(true);
            mChannelTopicMessage.setLightColor(Color.BLUE);
            mChannelTopicMessage.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelTopicMessage.enableVibration(true);
            mChannelTopicMessage.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820565"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTopicMessage);

            // Likewise, "ticket" has a channel but no routing branch.
            NotificationChannel mChannelTicket = new NotificationChannel(NOTIFICATION_CHANNEL_TICKET, "Tickets recibidos", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelTicket.setDescription("Notificación de recepción de tickets");
            mChannelTicket.setGroup(NOTIFICATION_CHANNEL_TICKET);
            mChannelTicket.enableLights(true);
            mChannelTicket.setLightColor(Color.BLUE);
            mChannelTicket.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelTicket.enableVibration(true);
            mChannelTicket.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelTicket);

            NotificationChannel mChannelAccess = new NotificationChannel(NOTIFICATION_CHANNEL_ACCESS, "Alerta de accesos", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelAccess.setDescription("Alerta de accesos a la cuenta desde otros dispositivos");
            mChannelAccess.setGroup(NOTIFICATION_CHANNEL_ACCESS);
            mChannelAccess.enableLights(true);
            mChannelAccess.setLightColor(Color.RED);
            mChannelAccess.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelAccess.enableVibration(true);
            mChannelAccess.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820544"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelAccess);

            // Uses the same sound resource as the access channel.
            NotificationChannel mChannelConcursos = new NotificationChannel(NOTIFICATION_CHANNEL_CONCURSOS, "Concursos", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelConcursos.setDescription("Notificaciones de concursos");
            mChannelConcursos.setGroup(NOTIFICATION_CHANNEL_CONCURSOS);
            mChannelConcursos.enableLights(true);
            mChannelConcursos.setLightColor(Color.BLUE);
            mChannelConcursos.setVibrationPattern(new long[]{100, 300, 500, 100});
            mChannelConcursos.enableVibration(true);
            mChannelConcursos.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820544"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelConcursos);

            // The cajeros and auth2 channels share a sound resource, while their R.raw entry in
            // the switch above is "bounds".
            NotificationChannel mChannelCajeros = new NotificationChannel(NOTIFICATION_CHANNEL_CAJEROS, "Cajeros", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelCajeros.setDescription("Notificaciones del sistema de cajeros");
            mChannelCajeros.setGroup(NOTIFICATION_CHANNEL_CAJEROS);
            mChannelCajeros.enableLights(true);
            mChannelCajeros.setLightColor(Color.RED);
            mChannelCajeros.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelCajeros.enableVibration(true);
            mChannelCajeros.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820547"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelCajeros);

            NotificationChannel mChannelSolicitudes = new NotificationChannel(NOTIFICATION_CHANNEL_SOLICITUDES, "Solicitudes", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelSolicitudes.setDescription("Notificaciones de solicitudes de fondeos o retiros");
            mChannelSolicitudes.setGroup(NOTIFICATION_CHANNEL_SOLICITUDES);
            mChannelSolicitudes.enableLights(true);
            mChannelSolicitudes.setLightColor(Color.WHITE);
            mChannelSolicitudes.setVibrationPattern(new long[]{400, 300, 200, 100});
            mChannelSolicitudes.enableVibration(true);
            mChannelSolicitudes.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelSolicitudes);

            // Newsfeed messages open NewsfeedActivity when the app is running; the newsfeed_id
            // extra is re-added by the common copy.
            NotificationChannel mChannelNewsfeed = new NotificationChannel(NOTIFICATION_CHANNEL_NEWSFEED, "Newsfeed", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelNewsfeed.setDescription("Notificaciones del Newsfeed");
            mChannelNewsfeed.setGroup(NOTIFICATION_CHANNEL_NEWSFEED);
            mChannelNewsfeed.enableLights(true);
            mChannelNewsfeed.setLightColor(Color.BLUE);
            mChannelNewsfeed.setVibrationPattern(new long[]{100, 200, 300, 100});
            mChannelNewsfeed.enableVibration(true);
            mChannelNewsfeed.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820566"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelNewsfeed);

            // Help alerts use the longest even vibration pattern: 400 ms steps of wait, vibrate,
            // pause, vibrate.
            NotificationChannel mChannelHelp = new NotificationChannel(NOTIFICATION_CHANNEL_HELP, "Help", NotificationManager.IMPORTANCE_DEFAULT);
            mChannelHelp.setDescription("Notificaciones del Ayuda");
            mChannelHelp.setGroup(NOTIFICATION_CHANNEL_HELP);
            mChannelHelp.enableLights(true);
            mChannelHelp.setLightColor(Color.RED);
            mChannelHelp.setVibrationPattern(new long[]{400, 400, 400, 400});
            mChannelHelp.enableVibration(true);
            mChannelHelp.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131820545"), audioAttributes);
            notificationManager.createNotificationChannel(mChannelHelp);
        }

        // group_id serves as both the channel id and the group key. Messages of the same module
        // are therefore bundled, and an id without a created channel is not shown on O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, group_id);
        // Auto-cancel removes the notification when it is tapped. setSound applies only below
        // Android O, where channels do not exist.
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + resourceSound))
                .setNumber(count)
                .setGroup(group_id)
                .setContentIntent(pendingIntent);

        // Notification payload text is applied first, so data "title" and "description" below
        // override it when present.
        if (remoteMessage.getNotification() != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(remoteMessage.getNotification().getTitle());
            bigTextStyle.bigText(remoteMessage.getNotification().getBody());
            notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setStyle(bigTextStyle);
        }

        // Later steps override earlier ones: data description replaces the notification big-text
        // style, a data image replaces that, and img_url replaces any earlier big picture.
        if (remoteMessage.getData() != null) {

            if (remoteMessage.getData().get("title") != null) {
                notificationBuilder.setContentTitle(remoteMessage.getData().get("title"));
            }

            if (remoteMessage.getData().get("description") != null) {
                notificationBuilder.setContentText(remoteMessage.getData().get("description"));

                NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
                bigtext.bigText(remoteMessage.getData().get("description"));
                notificationBuilder.setStyle(bigtext);
            }

            // Picks the storage folder: type "biz" uses "/companies/"; raw module "chat" uses
            // "/videos/" when tipo is "video", otherwise "/photos/"; anything else uses
            // "/images/". For example, module chat, tipo photo and image "a.jpg" load storageUrl +
            // "/photos/a.jpg".
            if (remoteMessage.getData().get("image") != null && remoteMessage.getData().get("type") != null) {
                String type = "/images/";

                if (remoteMessage.getData().get("type").equals("biz")) {
                    type = "/companies/";
                } else if ("chat".equals(remoteMessage.getData().get("module"))) {
                    if (remoteMessage.getData().get("tipo").equals("video")) {
                        type = "/videos/";
                    } else {
                        type = "/photos/";
                    }
                }

                try {
                    // Skips the literal text "null" as well as the empty string.
                    if (!remoteMessage.getData().get("image").equals("null") && !remoteMessage.getData().get("image").equals("")) {

                        String url = storageUrl + type + remoteMessage.getData().get("image");
                        // Picasso's get() downloads synchronously and blocks this thread. An
                        // IOException skips the picture and keeps the style set before.
                        Bitmap bitmap = Picasso.get().load(url).get();

                        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                        bigPicture.bigPicture(bitmap);
                        notificationBuilder.setStyle(bigPicture);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The three large-icon sources are applied in order avatar, logo, photo. When several
            // are present, the last one loaded wins: photo over logo over avatar.
            if (remoteMessage.getData().get("avatar") != null) {
                try {
                    if (!remoteMessage.getData().get("avatar").equals("null") && !remoteMessage.getData().get("avatar").equals("")) {
                        String url = storageUrl + "/avatars/" + remoteMessage.getData().get("avatar");
                        notificationBuilder.setLargeIcon(Picasso.get().load(url).get());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (remoteMessage.getData().get("logo") != null) {
                try {
                    if (!remoteMessage.getData().get("logo").equals("null") && !remoteMessage.getData().get("logo").equals("")) {
                        // Logos come from the same "/companies/" folder used for "biz" images.
                        String url = storageUrl + "/companies/" + remoteMessage.getData().get("logo");
                        notificationBuilder.setLargeIcon(Picasso.get().load(url).get());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (remoteMessage.getData().get("photo") != null) {
                try {
                    if (!remoteMessage.getData().get("photo").equals("null") && !remoteMessage.getData().get("photo").equals("")) {
                        String url = storageUrl + "/photos/" + remoteMessage.getData().get("photo");
                        notificationBuilder.setLargeIcon(Picasso.get().load(url).get());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Checked after the storage images, so a successful load here replaces their big
            // picture.
            if (remoteMessage.getData().get("img_url") != null && !remoteMessage.getData().get("img_url").isEmpty()) {
                try {
                    String url = remoteMessage.getData().get("img_url");
                    // img_url is used as a complete URL without the storage prefix. Unlike the
                    // other images, it has no "null" check before loading.
                    Bitmap bitmap = Picasso.get().load(url).get();
                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                    bigPicture.bigPicture(bitmap);
                    notificationBuilder.setStyle(bigPicture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Whole seconds since the epoch, reduced into int range. Two messages in the same second
        // get the same id, so the second replaces the first; for example, 5,000,100 ms and
        // 5,000,999 ms both give 5000.
        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Called when Firebase issues a new token. host is read first because sendRegistrationToServer
     * builds its URL from it. When no user is logged in, the token is not sent.
     */
    @Override
    public void onNewToken(String token) {

        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> dataUsuario = session.getUserDetails();

        if (session.isLoggedIn()) {
            // Copies the stored session into usuario, which getParams reads later. lat and lng are
            // stored as strings and parsed with Float.parseFloat.
            usuario.setId(dataUsuario.get("_id"));
            usuario.setAuthToken(dataUsuario.get("auth_token"));
            usuario.getProfile().setPhone(dataUsuario.get("phone"));
            usuario.getProfile().setLat(Float.parseFloat(dataUsuario.get("lat")));
            usuario.getProfile().setLng(Float.parseFloat(dataUsuario.get("lng")));
            sendRegistrationToServer(token);
        }
    }

    /**
     * Posts the token as form fields. The reply is parsed as a TokenObject: a null result, which
     * Gson also returns for an empty body, records the subscription as false. Otherwise the
     * session stores the token as the device id and the subscription is recorded as true. On a
     * network error only a Toast is shown, and the stored flag is left as it was.
     */
    private void sendRegistrationToServer(final String token) {

        queue = HelperUtil.getRequestQueue(getApplicationContext());
        mySharedPreference = new MySharedPreference(getApplicationContext());

        String url = host + "devices/register";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            Gson gson = new GsonBuilder().create();
            tokenObject = gson.fromJson(response, TokenObject.class);

            if (tokenObject == null) {
                mySharedPreference.saveNotificationSubscription(false);
            } else {
                // The Firebase token itself is what gets stored as the device id, not the
                // ANDROID_ID that was sent.
                session.updateDeviceID(token);
                mySharedPreference.saveNotificationSubscription(true);
            }
        }, error -> {
            // Volley delivers this callback on the main thread, so the Toast can be shown
            // directly.
            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Evaluated when the request body is built, not when the request is created.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                // "token" carries the user's auth token; the FCM token is sent separately as
                // "firebase_token".
                params.put("token", usuario.getAuthToken());
                params.put("phone", usuario.getProfile().getPhone());
                // Coordinates are sent as the float's string form, e.g. "-0.18".
                params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                params.put("platform", "Android");
                params.put("device_id", deviceId);
                params.put("firebase_token", token);
                return params;
            }
        };
        // The queue sends the request asynchronously; this method returns at once.
        queue.add(request);
    }

    /**
     * Returns true when any task from getRunningTasks has a base activity in the given package,
     * whichever activity that is. Since API 21 the call returns only the caller's own tasks, so in
     * practice this asks whether the app has a task at all. showNotification passes this app's own
     * package name.
     */
    public boolean isMainActivityRunning(String packageName) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).baseActivity.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

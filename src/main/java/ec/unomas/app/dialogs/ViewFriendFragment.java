/*
 * Shows a friend's profile as a frameless dialog with two flip faces, reading the friend from the
 * application's currentFriend and the signed-in user from the saved session. onCreateView fills
 * the name, rating and avatar from that local data, wires the contact, follow and rating buttons,
 * and starts five independent POST requests on the shared Volley queue. Their replies arrive in
 * any order and each one writes only to its own views or to the following flag. Every request
 * carries the session token and the friend's id and is tagged with the fragment, so onDestroy can
 * cancel whatever is still pending.
 */
package ec.unomas.app.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.Mapbox;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Rank;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import eu.davidea.flipview.FlipView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Before this dialog is shown, unomas.currentFriend must hold a friend with a loaded User and
 * profile, because onCreateView and every click handler and request read it directly.
 */
public class ViewFriendFragment extends DialogFragment {

    /**
     * Says whether the signed-in user follows this friend. It stays false until loadFollow gets an
     * OK reply, and after that only OK replies from follow and unfollow change it. The follow
     * button and updateFollowBtn both read it.
     */
    private boolean                 following       = false   ;

    /**
     * These hold the two faces of the FlipView and are set once in onCreateView. The front face
     * holds the star display and follower count, and the rear face holds the rating controls, the
     * average, the total and the user's own rating.
     */
    private View front;
    private View rear;

    SessionManager                  session                                          ;
    private UNOMAS                  unomas                                           ;
    /**
     * Base API address taken from resources. Each request appends an endpoint path to it, such as
     * "followers/count", so the resource value needs its trailing separator.
     */
    private String host                                                              ;
    private ImageButton followBtn                                                    ;

    /**
     * The signed-in user, holding only the id and auth token copied from the session. The id is
     * compared with the friend's id, and the token is sent as "token" in every request.
     */
    private User usuario                                 = new User()                ;
    /**
     * Partner badge, made visible only by loadSocio when the server answers "SI".
     */
    private ImageView socio_crt                                                      ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here in onCreate, before the dialog is built, so that the no-frame
        // style and the AppCompat DayNight dialog theme take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_friend, container, false);

        // Objeto Singleton
        unomas = (UNOMAS) getActivity().getApplication();

        // Base address for stored files. The avatar URL is built as this value + "/avatars/" + the
        // avatar file name.
        String s3 = getString(R.string.s3);

        host = getString(R.string.api_url);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // Session values are copied into usuario once, when the view is created. A token that
        // changes later is not seen by requests this dialog sends.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        FlipView flipView = (FlipView) view.findViewById(R.id.flip_view);
        // Child index 0 is given a white background so that face is drawn opaque.
        flipView.setChildBackgroundColor(0, Color.WHITE);

        front = flipView.getFrontLayout();
        rear  = flipView.getRearLayout();

        ImageView star1 = (ImageView) rear.findViewById(R.id.star1);
        // Each of the five rear stars calls rateUser with its own position, so a tap on the third
        // star sends value "3" to the server.
        star1.setOnClickListener(view1 -> {
            rateUser(1);
        });
        ImageView star2 = (ImageView) rear.findViewById(R.id.star2);
        star2.setOnClickListener(view1 -> {
            rateUser(2);
        });
        ImageView star3 = (ImageView) rear.findViewById(R.id.star3);
        star3.setOnClickListener(view1 -> {
            rateUser(3);
        });
        ImageView star4 = (ImageView) rear.findViewById(R.id.star4);
        star4.setOnClickListener(view1 -> {
            rateUser(4);
        });
        ImageView star5 = (ImageView) rear.findViewById(R.id.star5);
        star5.setOnClickListener(view1 -> {
            rateUser(5);
        });

        // Definir el avatar del usuario
        if (unomas.currentFriend.getUser().getProfile().getAvatar() != null && !unomas.currentFriend.getUser().getProfile().getAvatar().equals("")) {
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            // This runs only when the avatar name is non-null and non-empty, so otherwise the
            // layout's own image stays. Picasso shows the timelapse icon while loading and the
            // placeholder drawable if the load fails.
            Picasso.get()
                    .load(s3 + "/avatars/" + unomas.currentFriend.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        }

        ImageButton eye_ibtn = (ImageButton) view.findViewById(R.id.eye_ibtn);
        eye_ibtn.setOnClickListener(view1 -> {
            // The intent is built with the context held by Mapbox but started from this fragment.
            // The profile screen receives the friend's id under "user_id".
            Intent intent = new Intent(Mapbox.getApplicationContext(), UserProfileActivity.class);
            intent.putExtra("user_id", unomas.currentFriend.getUserId());
            startActivity(intent);
        });

        ImageButton email_ibtn = (ImageButton) view.findViewById(R.id.email_ibtn);
        email_ibtn.setOnClickListener(view1 -> {
            // ACTION_SENDTO with a mailto: URI matches only apps that send mail. If the device has
            // none, startActivity throws ActivityNotFoundException and a toast is shown instead.
            String uri = "mailto:" + unomas.currentFriend.getUser().getEmail();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uri));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chat_ibtn = (ImageButton) view.findViewById(R.id.chat_ibtn);
        // The chat listener is attached only when the friend is not the signed-in user. When you
        // view your own card, the chat button has no listener and a tap does nothing.
        if (!unomas.currentFriend.getUserId().equals(usuario.getId())) {
            chat_ibtn.setOnClickListener(view1 -> {
                // Abrir el chat con el usuario
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("type", "friend");
                intent.putExtra("biz_id", "");
                intent.putExtra("ref_id", "");
                intent.putExtra("usuario_id", unomas.currentFriend.getUserId());
                getActivity().startActivity(intent);
            });
        }

        ImageButton phone_ibtn = (ImageButton) view.findViewById(R.id.phone_ibtn);
        phone_ibtn.setOnClickListener(view1 -> {
            String s  = unomas.currentFriend.getUser().getProfile().getPhone();

            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call, so it needs no call permission. If the phone value is empty, the URI is just
            // "tel:".
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        followBtn = (ImageButton) view.findViewById(R.id.follow_ibtn);
        // The toggle reads following at click time. A tap before loadFollow has answered sees
        // false and so calls follow().
        followBtn.setOnClickListener(view1 -> {
            if (following) {
                unfollow();
            } else {
                follow();
            }
        });

        socio_crt = (ImageView) view.findViewById(R.id.socio_crt);

        // Field name
        TextView name = (TextView) view.findViewById(R.id.name);
        // The first and last name are joined with one space, and no null check is done on either
        // part.
        name.setText(unomas.currentFriend.getUser().getFirstName() + " " + unomas.currentFriend.getUser().getLastName());

        // Calificacion
        TextView cal = (TextView) rear.findViewById(R.id.calification);
        double rank = unomas.currentFriend.getUser().getProfile().getRank();
        // The first display of the average uses one decimal with grouping in the device locale.
        // For example, 4.25 shows "4.3" and 1234.56 shows "1,234.6" in an English locale.
        // refreshData later writes the unformatted value.
        cal.setText(String.format("%,.1f", rank));

        // These five requests are sent at once and do not depend on each other. The star display
        // below uses the locally stored rank right away, and the server data replaces the
        // placeholders as each reply arrives.
        countFollowers();

        loadFollow();

        Stars ranks = new Stars();
        // The front stars show the friend's average rank as stored in the local profile, not a
        // fresh value from the server.
        ranks.fillStars(front, rank);

        loadMyRank();

        countRate();

        // Check si es socio
        loadSocio();

        return view;
    }

    @Override
    public void onDestroy() {
        // This dialog's pending requests are cancelled, so no reply reaches the closed dialog.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Swaps the follow button icon to match the following flag: a done icon when following and an
     * add-person icon when not. Call it after every change to the flag.
     */
    public void updateFollowBtn() {
        if (following) {
            followBtn.setImageResource(R.drawable.ic_done_white_36dp);
        } else {
            followBtn.setImageResource(R.drawable.ic_person_add_white_36dp);
        }
    }

    /**
     * Consultar al servidor si se sigue al usuario
     * */
    public void loadFollow() {
        // Asks "followers/follow" whether the signed-in user follows the friend, sending the
        // token, the friend id and type "user".
        String URL = host + "followers/follow";

        Log.e("URL", URL);

        // The app-wide RequestQueue is used. The same pattern repeats in the other request
        // methods below.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject   = new JSONObject(response);
                Iterator<String> keys   = jsonObject.keys();
                Map<String, String> map = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                // A "following" value other than "true" (ignoring case) parses as false, and so
                // does a missing key. A status other than OK leaves the flag unchanged.
                if ("OK".equals(status)) {
                    // Obtener si se sigue al usuario
                    following = Boolean.parseBoolean(map.get("following"));
                }

                // The icon is refreshed even when the status is not OK, so the button always shows
                // an icon that matches the current flag.
                updateFollowBtn();
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Volley calls getParams when it builds the body, so these values are read when
                // the request is sent, not when it is created.
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type", "user");

                return params;
            }
        };
        // This policy allows zero retries with no backoff, so a failed request is not sent again
        // and the error listener shows the connection toast.
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // The tag is the fragment itself. It matches the cancelAll(this) in onDestroy, which drops
        // every request of this dialog in one call.
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Solicitar al servidor el número de seguidores del usuario
     * */
    public void countFollowers() {
        // Fetches the friend's follower count from "followers/count". On OK the "count" string
        // goes straight to fillFollowers, and any other status is ignored without a message.
        String URL = host + "followers/count";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Obtener las llaves del objeto
                Iterator<String> keys = jsonObject.keys();

                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    String count = map.get("count");
                    // If the reply has no "count" key, null is passed, and fillFollowers swallows
                    // the resulting exception, leaving the label as it was.
                    fillFollowers(count);
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type",  "user");

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Seguir al usuario
     * */
    public void follow() {
        // Posts to "follow" for the friend. An OK reply includes the new follower count, so the
        // label is updated from the server without a separate countFollowers call.
        String URL = host + "follow";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject   = new JSONObject(response);
                Iterator<String> keys   = jsonObject.keys();
                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    // The flag is set only after the server confirms. A failed or rejected request
                    // leaves the button in its previous state.
                    following = true;

                    String count = map.get("count");
                    fillFollowers(count);

                    updateFollowBtn();
                } else {
                    // On a non-OK status the server's own "error" text is shown as the toast
                    // message.
                    String error = map.get("error");
                    Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",  usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type",   "user");

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Dejar de seguir al usuario
     * */
    public void unfollow() {
        // Mirror of follow: posts to "unfollow", and on OK clears the flag, shows the returned
        // count and resets the icon. Any other status shows the server's error text.
        String URL = host + "unfollow";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject   = new JSONObject(response);
                Iterator<String> keys   = jsonObject.keys();
                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    following = false;

                    String count = map.get("count");
                    fillFollowers(count);

                    updateFollowBtn();
                } else {
                    String error = map.get("error");
                    Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",  usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type",   "user");

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Writes the follower label on the front face, using the singular word only when count is
     * exactly "1", so "0" and "12" both take the plural. Any exception, including a null count, is
     * caught and ignored, so the label keeps its earlier text.
     */
    public void fillFollowers(String count) {
        try {
            TextView followers  = (TextView) front.findViewById(R.id.followers);

            String ss   = getResources().getString(R.string.followers);
            String s    = getResources().getString(R.string.follower);

            // This is a string comparison, so a value such as "01" would take the plural form.
            if (count.equals("1")) {
                followers.setText(count + " " + s);
            } else {
                followers.setText(count + " " + ss);
            }
        } catch (Exception e) {}
    }

    /**
     * Solicita al servidor el número de personas que han calificado a este usuario
     * */
    public void countRate() {
        // Gets from "ranks/count" how many people have rated the friend and puts the raw string
        // into the rear "total" field. Any status other than OK leaves the field unchanged.
        String URL = host + "ranks/count";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Obtener las llaves del objeto
                Iterator<String> keys = jsonObject.keys();

                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    String count = map.get("count");
                    TextView total = (TextView) rear.findViewById(R.id.total);
                    // rear is used instead of view because the total is on the rear face of the
                    // FlipView.
                    total.setText(count);
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",   usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type",  "user");

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Solicitar al servidor la calificación dada por el usuario a este usuario
     * */
    public void loadMyRank() {
        // Asks "ranks" for the rating the signed-in user gave this friend. When one exists, it
        // builds a Rank with only a value and a creation time and passes it to fillData.
        String URL = host + "ranks";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Obtener las llaves del objeto
                Iterator<String> keys = jsonObject.keys();

                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    String ranked = map.get("rank");

                    // org.json getString turns a JSON null into the text "null", so this check
                    // tells whether the user has never rated the friend, in which case nothing on
                    // the rear face changes.
                    if (!ranked.equals("null")) {
                        // getString on a nested object returned its JSON text, so that text is
                        // parsed again here to read the rank's own fields.
                        JSONObject rank = new JSONObject(map.get("rank"));

                        // Obtener las llaves del objeto
                        Iterator<String> rank_keys = rank.keys();

                        Map<String, String> rank_map = new HashMap<>();

                        // Guardar los valores de la respuesta en un mapa
                        while (rank_keys.hasNext()) {
                            String key = rank_keys.next();
                            rank_map.put(key, rank.getString(key));
                        }

                        Rank _rank = new Rank();

                        // "value" must be an integer string, and only "value" and "created_at" are
                        // copied into the Rank.
                        _rank.setValue(Integer.parseInt(rank_map.get("value")));
                        _rank.setCreated(rank_map.get("created_at"));

                        // Mostrar la información en los items correspondientes
                        fillData(_rank);
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",  usuario.getAuthToken());
                params.put("ref_id", unomas.currentFriend.getUserId());
                params.put("type",   "user");

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Completa las estrellas de calificacion por el usuario y la fecha de su calificacion
     * */
    public void fillData(Rank rank) {
        try {
            // Shows a Rank on the rear face: the user's stars and caption through Stars.fillData,
            // and the rating time formatted by Utils.getDateTime. Any exception is caught and
            // ignored, so a bad date or a missing view leaves the face partly filled.
            TextView ratetxt = (TextView) rear.findViewById(R.id.cal_txt);

            Stars rateStars = new Stars();
            rateStars.fillData(getActivity(), rear, rank.getValue(), ratetxt);

            TextView lastSeen = (TextView) rear.findViewById(R.id.textView7);
            lastSeen.setText(Utils.getDateTime(rank.getCreated()));
        } catch (Exception e) {}
    }

    /**
     * Sends the tapped star count to "ranks/store" as "value". On OK, the reply's "result" object
     * carries the new average, the total number of ratings, the stored stars and the time. These
     * update the shared friend's profile rank and then the dialog through refreshData.
     */
    public void rateUser(int stars) {
        String URL = host + "ranks/store";

        Log.e("URL", URL);

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest followRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Obtener las llaves del objeto
                Iterator<String> keys = jsonObject.keys();

                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // Obtener el estado de la respuesta
                String status = map.get("status");

                if ("OK".equals(status)) {
                    // As in loadMyRank, "result" arrives as JSON text in the flat map and is
                    // parsed a second time.
                    JSONObject result = new JSONObject(map.get("result"));

                    // Obtener las llaves del objeto
                    Iterator<String> result_keys = result.keys();

                    Map<String, String> result_map = new HashMap<>();

                    // Guardar los valores de la respuesta en un mapa
                    while (result_keys.hasNext()) {
                        String key = result_keys.next();
                        result_map.put(key, result.getString(key));
                    }

                    Rank rank = new Rank();

                    // The "rank" field of the result is the friend's new average and is parsed as
                    // a double. "total" and "stars" must be integer strings.
                    rank.setMyRank(Double.parseDouble(result_map.get("rank")));
                    rank.setTotal(Integer.parseInt(result_map.get("total")));
                    rank.setValue(Integer.parseInt(result_map.get("stars")));
                    rank.setCreated(result_map.get("created_at"));

                    // The new average is written into the shared currentFriend, so screens that
                    // read it later see the updated rank. refreshData also reads it back for the
                    // front stars.
                    User _user = unomas.currentFriend.getUser();

                    _user.getProfile().setRank(rank.getMyRank());

                    unomas.currentFriend.setUser(_user);

                    refreshData(rank);
                } else {
                    String error = map.get("error");
                    Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",   usuario.getAuthToken());
                params.put("ref_id",  unomas.currentFriend.getUserId());
                params.put("type",    "user");
                // stars is always 1 to 5 here, because only the five rear star listeners call this
                // method.
                params.put("value",   String.valueOf(stars));

                return params;
            }
        };
        followRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        followRequest.setTag(this);
        queue.add(followRequest);
    }

    /**
     * Refrescar la información cuando se cambia el valor del rank
     * */

    public void refreshData(Rank rank) {
        // Calificacion
        TextView cal = (TextView) rear.findViewById(R.id.calification);
        // String.valueOf writes the double as it is, for example 3.5 as "3.5" and 10/3 as
        // "3.3333333333333335", unlike the one-decimal format used in onCreateView.
        cal.setText(String.valueOf(rank.getMyRank()));

        TextView tots = (TextView) rear.findViewById(R.id.total);
        tots.setText(String.valueOf(rank.getTotal()));

        fillData(rank);

        Stars star = new Stars();

        // This reads the rank that rateUser has just stored in the profile, so it equals
        // rank.getMyRank() at this point.
        star.fillStars(front, unomas.currentFriend.getUser().getProfile().getRank());
    }

    /**
     * Asks "account/socio" whether the friend is a partner, sending the friend's id as
     * "usuario_id" with no type field, unlike the other requests. Only the answer "SI" shows the
     * badge, and any other answer leaves its visibility as set in the layout.
     */
    private void loadSocio() {
        String URL = host + "account/socio";

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
            try {
                // We have got a JSON object response
                JSONObject jsonObject   = new JSONObject(response);
                Iterator<String> keys   = jsonObject.keys();
                Map<String, String> map = new HashMap<>();

                // Guardar los valores de la respuesta en un mapa
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                // No status check is done here. Only the "socio" value matters, and the match is
                // exact and case-sensitive.
                String socio = map.get("socio");

                // Mostrar el distintivo de socio si la respuesta es afirmativa
                if (socio.equals("SI")) {
                    socio_crt.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, volleyError -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("token",         usuario.getAuthToken());
                params.put("usuario_id",   unomas.currentFriend.getUserId());

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }
}

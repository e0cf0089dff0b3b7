/*
 * Shows one other user's card on a flip view. The user comes from the application object's
 * currentFollower. The front holds the avatar, name, stars and follower count; the rear holds the
 * average rating, the rating count and five tappable stars. onCreateView wires the action buttons
 * and sends the first data requests. Each request method posts a form with the session token and
 * the shown user's id, flattens the JSON reply into a string map and, when status is "OK", writes
 * the result into the views. The following flag links loadFollow, follow, unfollow and the follow
 * button, and rateUser stores the new rank back into currentFollower before refreshData redraws.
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
 * Takes no fragment arguments: everything it shows is read from the session and from the
 * application's currentFollower when the view is created.
 */
public class ViewFollowerFragment extends DialogFragment {

    /**
     * Whether the session user follows the shown user. It stays false until a reply sets it, and
     * the follow button's click picks follow() or unfollow() from it.
     */
    private boolean following = false;

    /**
     * Application object; its currentFollower is the user being shown and must already be set when
     * onCreateView runs.
     */
    private UNOMAS unomas;
    /**
     * API base URL. Endpoint paths such as "followers/count" are appended with no separator, so
     * the value must end with a slash for the joined URLs to be valid.
     */
    private String  host;

    /**
     * Rear and front faces of the flip view. Rating views are looked up in rear and the follower
     * count and stars in front, so each id must be searched in the face that holds it.
     */
    private View rear;
    private View front;

    SessionManager session;
    /**
     * Kept as a field so updateFollowBtn can swap its icon when a reply arrives after onCreateView
     * has returned.
     */
    private ImageButton followBtn;

    /**
     * Holds only the session user's id and auth token, filled in onCreateView; the token is sent
     * in every request body.
     */
    private User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the frameless style and the
        // AppCompat DayNight dialog theme to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public void onDestroy() {
        // This dialog's pending requests are cancelled, so no reply reaches the closed dialog.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_follower, container, false);

        // The cast requires the hosting application class to be UNOMAS; getActivity() is attached
        // while the view is being created.
        unomas = (UNOMAS) getActivity().getApplication();
        // Base URL for stored images; an avatar file name is loaded from img_url + "/avatars/" +
        // name.
        String img_url = getString(R.string.s3);
        host = getString(R.string.api_url);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Values come from the session map under "_id" and "auth_token"; a missing key leaves null
        // in usuario.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        FlipView flipView = (FlipView) v.findViewById(R.id.flip_view);
        flipView.setChildBackgroundColor(0, Color.WHITE);

        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();

        // Each rear star posts its own value, 1 to 5, through rateUser. A tap sends the rating at
        // once with no confirmation, and the OK reply redraws the rear through refreshData.
        ImageView star1 = (ImageView) rear.findViewById(R.id.star1);
        star1.setOnClickListener(v12 -> rateUser(1));

        ImageView star2 = (ImageView) rear.findViewById(R.id.star2);
        star2.setOnClickListener(v1 -> rateUser(2));

        ImageView star3 = (ImageView) rear.findViewById(R.id.star3);
        star3.setOnClickListener(v13 -> rateUser(3));

        ImageView star4 = (ImageView) rear.findViewById(R.id.star4);
        star4.setOnClickListener(v14 -> rateUser(4));

        ImageView star5 = (ImageView) rear.findViewById(R.id.star5);
        star5.setOnClickListener(v15 -> rateUser(5));

        // The avatar is loaded only for a non-null, non-empty file name; otherwise the ImageView
        // keeps what its layout sets. Picasso shows the timelapse drawable while loading and the
        // placeholder drawable if the load fails.
        if (unomas.currentFollower.getUser().getProfile().getAvatar() != null && !unomas.currentFollower.getUser().getProfile().getAvatar().equals("")) {

            ImageView userAvatar = (ImageView) v.findViewById(R.id.avatar);
            Picasso.get()
                    .load(img_url+"/avatars/"+unomas.currentFollower.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(userAvatar);
        }

        ImageButton eyeBtn = (ImageButton) v.findViewById(R.id.eye_ibtn);
        eyeBtn.setOnClickListener(v16 -> {
            // Opens the full profile screen, passing the shown user's id under "user_id".
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            intent.putExtra("user_id", unomas.currentFollower.getUser().getId());
            startActivity(intent);

        });

        ImageButton mailBtn = (ImageButton) v.findViewById(R.id.email_ibtn);
        mailBtn.setOnClickListener(v17 -> {

            String emailAddress = "mailto:"+unomas.currentFollower.getUser().getEmail();

            Intent mEmailIntent = new Intent(Intent.ACTION_SENDTO);
            mEmailIntent.setData(Uri.parse(emailAddress));

            try {
                startActivity(mEmailIntent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chatBtn = (ImageButton) v.findViewById(R.id.chat_ibtn);
        chatBtn.setOnClickListener(v18 -> {

            // Opens a chat of type "friend" with the shown user; for this type biz_id and ref_id
            // are sent as empty strings.
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("type", "friend");   //Tipo de chat
            intent.putExtra("biz_id", ""); //Id de Comercio
            intent.putExtra("ref_id", ""); //Id de referencia
            intent.putExtra("usuario_id", unomas.currentFollower.getUser().getId()); //Id del usuario mostrado
            getActivity().startActivity(intent);

        });

        // The chat button is hidden when the shown user is the session user, so the chat screen is
        // never opened with oneself.
        if ( unomas.currentFollower.getUser().getId().equals(usuario.getId()) ) {
            chatBtn.setVisibility(View.GONE);
        }

        ImageButton phoneBtn = (ImageButton) v.findViewById(R.id.phone_ibtn);
        phoneBtn.setOnClickListener(v19 -> {

            // ACTION_DIAL only fills the dialer with "tel:" plus the profile phone and does not
            // place the call, so no call permission is involved. A missing dialer is caught like
            // the email case.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ unomas.currentFollower.getUser().getProfile().getPhone()));
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(dialIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        followBtn = (ImageButton) v.findViewById(R.id.follow_ibtn);
        // The click reads following at that moment. Before loadFollow answers it is still false,
        // so an early tap calls follow(). The flag and icon change only when the server replies
        // OK.
        followBtn.setOnClickListener(v110 -> {

            //Validar si es o no seguidor
            if ( following ) {

                //En caso de ya ser seguidor, hacer unfollow
                unfollow();

            } else {

                follow();
            }

        });

        TextView username = (TextView) v.findViewById(R.id.name);
        // The full name is set once here; no later reply changes it.
        username.setText(unomas.currentFollower.getUser().getFullname());

        TextView cal = (TextView) rear.findViewById(R.id.calification);
        // Formats the cached rank to one decimal with grouping, so 3.66 shows as "3.7". Separators
        // follow the default locale.
        cal.setText(String.format("%,.1f", unomas.currentFollower.getUser().getProfile().getRank()));


        // These four requests run in parallel on the app-wide queue, so their responses can arrive
        // and fill the views in any order.
        countFollowers(); //Carga cantidad de seguidores
        loadFollow(); //Verifica si está seguido o no

        //LLenado de estrellas
        Stars obj = new Stars();
        // Front stars are drawn from the rank cached in currentFollower, before any reply;
        // refreshData draws them again after a new rating.
        obj.fillStars(front, unomas.currentFollower.getUser().getProfile().getRank());

        loadMyRank(); //Llena valores de mi calificacion
        countRate(); //Carga cantidad de calificaciones

        return v;
    }

    /**
     * Sets the follow icon from the flag: a check mark when following, an add-person icon
     * otherwise. It runs after every reply that may change the flag.
     */
    public void updateFollowBtn() {
        if ( following ) {
            followBtn.setImageResource(R.drawable.ic_done_white_36dp);
        } else {
            followBtn.setImageResource(R.drawable.ic_person_add_white_36dp);
        }
    }

    //Verifica si el usuario ya es seguido
    public void loadFollow(){

        // POSTs to host + "followers/follow"; the URL is logged at error level before each
        // request, as in the other request methods.
        String REGISTER_URL = host + "followers/follow";
        Log.e("URL", REGISTER_URL);

        // All requests share the app-wide queue; onDestroy cancels the ones still pending.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        // Copies every top-level key into a string map. getString turns numbers
                        // and booleans into their text and a JSON null into "null", so later
                        // checks compare text.
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text or a missing key gives false.
                            following = Boolean.parseBoolean(data.get("following"));
                        }

                        // Also runs when status is not OK, leaving the icon matching the unchanged
                        // flag.
                        updateFollowBtn();

                    } catch (JSONException e) {

                        // Thrown when the body is not a JSON object; the connection error toast
                        // uses the application context.
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                // Form fields for the POST body. Volley calls getParams when it builds the body,
                // so the token and currentFollower's id are read at send time.
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        // The default timeout with 0 retries lets a stalled request fail, and a failed request is
        // never resent, so follow/unfollow and ratings cannot be posted twice by a retry.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        // The fragment is the tag, which lets onDestroy's cancelAll(this) find this request.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Cuenta seguidores: Mediante el ref_id
    public void countFollowers(){

        // Asks the server for the shown user's follower count with the same token, ref_id and type
        // fields.
        String REGISTER_URL = host + "followers/count";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            // The count is passed on as the server's text, without parsing it as a
                            // number.
                            String count = data.get("count");
                            fillFollowers(count);
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Seguir usuario: Mediante el ref_id
    public void follow(){

        // Follows the shown user. On OK the reply also carries the updated follower count, so no
        // extra count request is sent.
        String REGISTER_URL = host + "follow";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            // The flag is set before updateFollowBtn so the redraw shows the check
                            // mark.
                            following = true;

                            String count = data.get("count");
                            fillFollowers(count);

                            updateFollowBtn();

                        } else {

                            // On any other status the server's "error" text is shown as is; the
                            // flag and icon stay unchanged.
                            String errorMsg = data.get("error");
                            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Dejar de seguir usuario: Mediante el ref_id
    public void unfollow(){

        // Unfollows the shown user; like follow(), the OK reply carries the updated follower
        // count.
        String REGISTER_URL = host + "unfollow";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            // Cleared before updateFollowBtn so the icon returns to add-person.
                            following = false;

                            String count = data.get("count");
                            fillFollowers(count);

                            updateFollowBtn();

                        } else {

                            String errorMsg = data.get("error");
                            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Muestra seguidores (En el front)
    public void fillFollowers(String count){

        // The follower count lives on the front face, so it is looked up there rather than in
        // rear.
        TextView followers = (TextView) front.findViewById(R.id.followers);

        String item = getResources().getString(R.string.followers);
        String itemOne = getResources().getString(R.string.follower);

        // The singular word is used only for exactly "1", compared as text. "1" gives "1 " plus
        // the follower string; "0" or "12" get the plural string. count must be non-null.
        if (count.equals("1")){
            followers.setText(count +" "+ itemOne);
        } else {
            followers.setText(count +" "+ item);
        }
    }

    //Cuenta total de calificaciones
    public void countRate(){

        // Asks for how many ratings the shown user has received; the reply fills the rear "total"
        // view.
        String REGISTER_URL = host + "ranks/count";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            String count = data.get("count");
                            // The count text is written as received; refreshData later writes the
                            // total returned by rateUser into the same view.
                            TextView total = (TextView) rear.findViewById(R.id.total);
                            total.setText(count);
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Carga mi calificación
    public void loadMyRank(){

        // Loads the rating the session user gave the shown user, if any, to fill the rear with
        // that value and its date.
        String REGISTER_URL = host + "ranks";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            // A JSON null rank reaches the map as the text "null" through
                            // getString. It means no rating yet, and the rear is then left
                            // unfilled.
                            if ( !data.get("rank").equals("null")) {

                                // getString returned the nested object as JSON text, so it is
                                // parsed again to reach its value and created_at.
                                JSONObject jsonObject2 = new JSONObject(data.get("rank"));
                                Iterator iter2 = jsonObject2.keys();
                                Map<String, String> data2 = new HashMap<String, String>();

                                while (iter2.hasNext()) {
                                    String key = (String) iter2.next();
                                    String value = jsonObject2.getString(key);
                                    data2.put(key, value);
                                }

                                Rank rank = new Rank();

                                // value is parsed as an int star count; created_at is kept as raw
                                // text and formatted later by Utils.getDateTime.
                                rank.setValue(Integer.parseInt(data2.get("value")));
                                rank.setCreated(data2.get("created_at"));

                                fillData(rank); //Llenado de calificaciones que he realizado
                            }
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    //Llenado de calificaciones que he realizado
    public void fillData(Rank rank){

        // Shared by loadMyRank and refreshData. Any exception while filling is caught and
        // discarded, so a failure leaves the rear views as they were.
        try {

            TextView cal_txt = (TextView) rear.findViewById(R.id.cal_txt);
            //Muestra mensaje escrito según calificación
            Stars obj = new Stars();
            // Passes the activity, the rear layout, the star value and cal_txt to Stars, which
            // writes the rating text according to the value.
            obj.fillData(getActivity(), rear, rank.getValue(), cal_txt);

            // The rear's textView7 shows the creation time of the rating, formatted by
            // Utils.getDateTime.
            TextView date = (TextView) rear.findViewById(R.id.textView7);
            String fecha = Utils.getDateTime(rank.getCreated());
            date.setText(fecha);
        } catch (Exception e) {

        }
    }

    //Calificar usuario
    public void rateUser(final int stars){

        // POSTs the chosen star count to host + "ranks/store". The OK reply holds a nested
        // "result" object with rank, total, stars and created_at.
        String REGISTER_URL = host + "ranks/store";
        Log.e("URL", REGISTER_URL);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                response -> {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        Iterator iter = jsonObject.keys();
                        Map<String, String> data = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = jsonObject.getString(key);
                            data.put(key, value);
                        }

                        String status = data.get("status");

                        if ("OK".equals(status)) {

                            // As in loadMyRank, the nested object arrives as JSON text and is
                            // parsed a second time.
                            JSONObject jsonObject2 = new JSONObject(data.get("result"));
                            Iterator iter2 = jsonObject2.keys();
                            Map<String, String> data2 = new HashMap<String, String>();

                            while (iter2.hasNext()) {
                                String key = (String) iter2.next();
                                String value = jsonObject2.getString(key);
                                data2.put(key, value);
                            }

                            Rank rank = new Rank();
                            // rank is parsed as a double, while total and stars are parsed as
                            // ints.
                            rank.setMyRank(Double.parseDouble(data2.get("rank")));
                            rank.setTotal(Integer.parseInt(data2.get("total")));
                            rank.setValue(Integer.parseInt(data2.get("stars")));
                            rank.setCreated(data2.get("created_at"));

                            // The new rank is written into currentFollower's profile, so
                            // refreshData's front stars use it.
                            User user = unomas.currentFollower.getUser();
                            user.getProfile().setRank(rank.getMyRank());

                            // The same User object taken above is set back on currentFollower.
                            unomas.currentFollower.setUser(user);

                            refreshData(rank);

                        } else {

                            String errorMsg = data.get("error");
                            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String,String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentFollower.getUser().getId());
                params.put("type", "user");
                // The star count, 1 to 5 from the tapped star, is sent as text under "value".
                params.put("value", String.valueOf(stars));

                return params;
            }
        };

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0));

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Redraws after a successful rating. The calification view gets String.valueOf(myRank), so 3.5
     * shows as "3.5" and longer fractions show every digit, unlike the one-decimal format in
     * onCreateView. It also writes the total, fills the own-rating text and date, and redraws the
     * front stars.
     */
    public void refreshData(final Rank rank){

        TextView cal = (TextView) rear.findViewById(R.id.calification);
        cal.setText(String.valueOf(rank.getMyRank()));

        TextView total = (TextView) rear.findViewById(R.id.total);
        total.setText(String.valueOf(rank.getTotal()));

        fillData(rank);

        //LLenado de estrellas
        Stars obj = new Stars();
        // Reads the rank that rateUser just stored in the profile, so the front stars match the
        // new value.
        obj.fillStars(front, unomas.currentFollower.getUser().getProfile().getRank());
    }

}

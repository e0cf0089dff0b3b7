/*
 * Shows, as a frameless dialog, the profile of the user who owns the application object's current
 * publication, on a flip view whose front holds the avatar, name, star rating and follower count
 * and whose rear lets the viewer rate that user from one to five stars. onCreateView reads
 * everything from that shared publication, wires the contact, follow and star buttons, and then
 * queues five POST requests that fill the rest of the dialog as their answers arrive. Each request
 * sends the session token and the target user's id, flattens the top-level JSON reply into a
 * string map, and changes views only when it finds what it expects. The following field, set by
 * loadFollow and then flipped by follow and unfollow, picks the follow button's icon and action.
 * Every request is tagged with this fragment, so onDestroy can cancel any still pending.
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
 * The dialog takes no arguments, so what it shows is whatever unomas.currentPub holds when the
 * view is created; that publication, its user and the user's profile must all be non-null by then,
 * since none of them is checked.
 */
public class ViewProfileFragment extends DialogFragment {

    /**
     * Assigned in onCreateView before loadFollow is queued, because that request's answer calls
     * updateFollowBtn, which sets this button's icon.
     */
    private ImageButton followBtn;
    /**
     * Only loadSocio changes this badge, and only to make it visible.
     */
    private ImageView socio_crt;
    /**
     * False until loadFollow's answer says otherwise; it changes again only after follow or
     * unfollow gets an "OK" reply.
     */
    private boolean following=false;
    /**
     * The two faces of the flip view; the request handlers look their views up here, so both must
     * be set before any request is queued.
     */
    private  View front,rear;
    /**
     * The application object, which holds currentPub, the publication whose owner this dialog
     * shows.
     */
    private UNOMAS unomas;
    /**
     * Only the auth token is set on this object, and every request sends it as "token".
     */
    private User usuario = new User();
    SessionManager session;
    /**
     * Base API URL; each request appends its own path, e.g. host + "ranks/count".
     */
    private String host;

    public ViewProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The style has to be set here, before the dialog is built, for STYLE_NO_FRAME and the theme
     * to take effect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment itself places the returned view in its
        // dialog.
        View rootView = inflater.inflate(R.layout.fragment_view_profile, container, false);
        // The cast throws ClassCastException if the activity's Application is not a UNOMAS.
        unomas = (UNOMAS) getActivity().getApplication();

        // Avatar images are fetched from this base plus "/avatars/", e.g. an avatar named "a.jpg"
        // loads from S3_URL + "/avatars/a.jpg".
        String S3_URL = getString(R.string.s3);
        host = getString(R.string.api_url);

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());

        // The token is read once here; the requests read it later through usuario.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        FlipView flipView = (FlipView) rootView.findViewById(R.id.flip_view);
        flipView.setChildBackgroundColor(0, Color.WHITE);

        // Taken before any request is queued, since handlers that may run at any time after that
        // look up views in these layouts.
        front         = flipView.getFrontLayout();
        rear          = flipView.getRearLayout();

        // Each star sends its own position as the rating, e.g. tapping star3 posts "value" = "3";
        // the rear layout must contain all five stars.
        ImageView plus_one = (ImageView) rear.findViewById(R.id.star1);
        plus_one.setOnClickListener(view -> rateUser(1));

        ImageView plus_two = (ImageView) rear.findViewById(R.id.star2);
        plus_two.setOnClickListener(view -> rateUser(2));

        ImageView plus_three = (ImageView) rear.findViewById(R.id.star3);
        plus_three.setOnClickListener(view -> rateUser(3));

        ImageView plus_four = (ImageView) rear.findViewById(R.id.star4);
        plus_four.setOnClickListener(view -> rateUser(4));

        ImageView plus_five = (ImageView) rear.findViewById(R.id.star5);
        plus_five.setOnClickListener(view -> rateUser(5));

        // Only a non-empty avatar name is loaded; otherwise, null included, the layout's own
        // image stays.
        if(unomas.currentPub.getUser().getProfile().getAvatar() != null && !unomas.currentPub.getUser().getProfile().getAvatar().equals("")){
            ImageView image = (ImageView) rootView.findViewById(R.id.avatar);
            // The placeholder shows while the image loads, and the error drawable replaces it if
            // the load fails.
            Picasso.get().load(S3_URL+"/avatars/"+unomas.currentPub.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(image);
        }

        ImageButton eye_ibtn = (ImageButton) rootView.findViewById(R.id.eye_ibtn);
        // Opens the full profile of the publication's owner, passing that owner's id as "user_id".
        eye_ibtn.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), UserProfileActivity.class);
            i.putExtra("user_id",unomas.currentPub.getUserId());
            startActivity(i);
        });

        ImageButton email_ibtn = (ImageButton) rootView.findViewById(R.id.email_ibtn);
        email_ibtn.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto: URI matches only email apps; when none is installed
            // startActivity throws ActivityNotFoundException and a toast is shown instead.
            String url = "mailto:" + unomas.currentPub.getUser().getEmail();
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chat_ibtn = (ImageButton) rootView.findViewById(R.id.chat_ibtn);
        chat_ibtn.setOnClickListener(v -> {
            // Opens a user-to-user chat with the publication's owner; biz_id and ref_id go as
            // empty strings because the type is "user".
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("type","user");
            intent.putExtra("biz_id","");
            intent.putExtra("ref_id","");
            intent.putExtra("usuario_id",unomas.currentPub.getUserId());
            getActivity().startActivity(intent);
        });

        ImageButton phone_ibtn = (ImageButton) rootView.findViewById(R.id.phone_ibtn);
        phone_ibtn.setOnClickListener(v -> {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call, so
            // it needs no call permission; a missing dialer ends in the same toast as the email
            // button.
            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+unomas.currentPub.getUser().getProfile().getPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        followBtn = (ImageButton) rootView.findViewById(R.id.follow_ibtn);
        // The action follows the last state the server confirmed, since following changes only
        // when a follow or unfollow reply comes back "OK".
        followBtn.setOnClickListener(v -> {
            if(following){
                unfollow();
            }else{
                follow();
            }
        });

        socio_crt   = (ImageView) rootView.findViewById(R.id.socio_crt);

        TextView textView = (TextView) rootView.findViewById(R.id.name);
        textView.setText(unomas.currentPub.getUser().getFirstName()+" "+unomas.currentPub.getUser().getLastName());

        textView = (TextView) rear.findViewById(R.id.calification);
        // One decimal in the default locale with grouping, e.g. a rank of 4.25 shows as "4.3", or
        // "4,3" where the comma is the decimal mark; refreshData later writes the rank without
        // this format.
        textView.setText(String.format("%,.1f",unomas.currentPub.getUser().getProfile().getRank()));

        // These five requests run at once and their answers arrive in no fixed order; each one
        // writes to its own views.
        countFollowers();
        loadFollow();

        Stars st = new Stars();
        // Stars on the front come from the rank loaded with the publication; refreshData draws
        // them again after a rating.
        st.fillStars(front,unomas.currentPub.getUser().getProfile().getRank());

        loadMyRank();
        countRate();
        loadSocio();

        return rootView;
    }

    /**
     * Check icon while following, add-person icon otherwise; it reads only the field, so set the
     * field first.
     */
    public void updateFollowBtn(){
        if(following) {
            followBtn.setImageResource(R.drawable.ic_done_white_36dp);
        }else{
            followBtn.setImageResource(R.drawable.ic_person_add_white_36dp);
        }
    }

    /**
     * Asks whether the session's user already follows the publication's owner and stores the
     * answer in following.
     */
    public void loadFollow(){

        String url  = host + "followers/follow";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        // Each top-level value is read with getString, which turns numbers and
                        // booleans into text and nested objects into their JSON text, e.g.
                        // {"status":"OK","following":true} gives "following" = "true".
                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        // A missing "status" key is handled as a failure, here and in each handler
                        // below.
                        if("OK".equals(resMap.get("status"))){
                            // parseBoolean gives true only for "true", ignoring case; any other
                            // text, a missing key included, leaves following false.
                            following = Boolean.parseBoolean(resMap.get("following"));
                        }

                        // Called on every parsed reply, so even without "OK" the button gets the
                        // icon of the current, default false, state.
                        updateFollowBtn();

                    } catch (JSONException e) {
                        // Reached when the body is not a JSON object, e.g. an HTML error page.
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                // The publication owner's id is the "ref_id", with "type" telling the server it
                // refers to a user.
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        // A retry count of zero means one attempt only; a failure goes straight to the error
        // listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        // This tag is what onDestroy cancels by, so each request of this dialog must carry it.
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Gets how many followers the publication's owner has and writes it on the front through
     * fillFollowers.
     */
    public void countFollowers(){

        String url  = host + "followers/count";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        if("OK".equals(resMap.get("status"))){
                            // The count stays text, as flattened from the reply, e.g. a JSON 12
                            // arrives as "12".
                            fillFollowers(resMap.get("count"));
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Asks the server to make the session's user follow the publication's owner; the reply carries
     * the new follower count.
     */
    public void follow(){

        String url  = host + "follow";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        if("OK".equals(resMap.get("status"))){
                            // Set before updateFollowBtn so the icon and the next click both match
                            // the new state.
                            following=true;

                            fillFollowers(resMap.get("count"));
                            updateFollowBtn();

                        }else{
                            // Without "OK" the server's own "error" text is shown and following
                            // stays as it was.
                            Toast.makeText(getActivity().getApplicationContext(), resMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Mirror of follow: on "OK" it clears following, shows the new count and swaps the icon back.
     */
    public void unfollow(){

        String url  = host + "unfollow";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        if("OK".equals(resMap.get("status"))){

                            following = false;
                            fillFollowers(resMap.get("count"));
                            updateFollowBtn();

                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), resMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Writes the count followed by the singular or plural word into the front's followers view.
     */
    public void fillFollowers(String count){

        TextView followers = (TextView) front.findViewById(R.id.followers);

        String followers_txt    = getResources().getString(R.string.followers);
        String follower_txt     = getResources().getString(R.string.follower);

        // Only the exact text "1" takes the singular, e.g. "1" gives "1 " plus the follower
        // string, while "0" and "12" take the followers string.
        if(count.equals("1")){
            followers.setText(count+" "+follower_txt);
        }else{
            followers.setText(count+" "+followers_txt);
        }
    }

    /**
     * Gets how many ratings the publication's owner has received and shows that number in the
     * rear's total view.
     */
    public void countRate(){

        String url  = host + "ranks/count";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        if("OK".equals(resMap.get("status"))){
                            TextView textView = (TextView) rear.findViewById(R.id.total);
                            textView.setText(resMap.get("count"));
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Gets the session user's own rating of the publication's owner, if any, and shows it on the
     * rear through fillData.
     */
    public void loadMyRank(){

        String url  = host + "ranks";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        // A JSON null under "rank" becomes the text "null" when flattened, so this
                        // check skips filling when the viewer has not rated yet; the status test
                        // runs first because of the short-circuit and.
                        if("OK".equals(resMap.get("status")) && !resMap.get("rank").equals("null")){

                            // The nested rank object was flattened to its JSON text above, so it
                            // is parsed again to read its fields.
                            JSONObject rankJson = new JSONObject(resMap.get("rank"));
                            iter = rankJson.keys();
                            Map<String, String> objRank = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                objRank.put(key, rankJson.getString(key));
                            }

                            Rank rank = new Rank();
                            // "value" is the number of stars given, parsed as an int; "created_at"
                            // is kept as text for fillData to format.
                            rank.setValue(Integer.parseInt(objRank.get("value")));
                            rank.setCreated(objRank.get("created_at"));

                            fillData(rank);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Fills the rear from one rating: Stars.fillData gets the star value, the rear layout and
     * cal_txt, and textView7 gets the rating's date from Utils.getDateTime.
     */
    public void fillData(Rank rank){

        TextView textView = (TextView) rear.findViewById(R.id.cal_txt);
        Stars st = new Stars();
        st.fillData(getActivity(),rear,rank.getValue(),textView);

        textView = (TextView) rear.findViewById(R.id.textView7);
        textView.setText(Utils.getDateTime(rank.getCreated()));
    }

    /**
     * Posts a rating of stars, 1 to 5 from the star listeners, and on "OK" updates both faces with
     * the new totals.
     */
    public void rateUser(final int stars){

        String url  = host + "ranks/store";
        Log.e("URL",url);

        // Se usa el RequestQueue compartido de la app.
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {

                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        if("OK".equals(resMap.get("status"))){

                            // "result" holds a nested object with the owner's new average, the
                            // rating count and this rating.
                            JSONObject rankJson = new JSONObject(resMap.get("result"));
                            iter = rankJson.keys();
                            Map<String, String> objRank = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                objRank.put(key, rankJson.getString(key));
                            }

                            Rank rank = new Rank();
                            // "rank" is parsed as a double average, "total" and "stars" as ints,
                            // e.g. rank "4.25", total "8", stars "5".
                            rank.setMyRank(Double.parseDouble(objRank.get("rank")));
                            rank.setTotal(Integer.parseInt(objRank.get("total")));
                            rank.setValue(Integer.parseInt(objRank.get("stars")));
                            rank.setCreated(objRank.get("created_at"));

                            // The new average is written into the shared publication's user before
                            // refreshData, because refreshData redraws the front stars from there.
                            User u = unomas.currentPub.getUser();
                            u.getProfile().setRank(rank.getMyRank());
                            unomas.currentPub.setUser(u);

                            refreshData(rank);
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), resMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", usuario.getAuthToken());
                params.put("ref_id",unomas.currentPub.getUserId());
                params.put("type","user");
                // The only parameter this request adds to the four shared by the other rank and
                // follower requests.
                params.put("value",String.valueOf(stars));

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        stringRequest.setTag(this);
        // Agregar el request a la cola request.
        queue.add(stringRequest);
    }

    /**
     * Shows the result of a new rating: the average and count on the rear, the rating via
     * fillData, and the stars on the front.
     */
    public void refreshData(Rank rank){

        TextView calification = (TextView) rear.findViewById(R.id.calification);
        // String.valueOf prints the double unformatted, e.g. 4.25 stays "4.25", unlike the
        // one-decimal text set in onCreateView.
        calification.setText(String.valueOf(rank.getMyRank()));

        TextView total = (TextView) rear.findViewById(R.id.total);
        total.setText(String.valueOf(rank.getTotal()));

        fillData(rank);

        Stars st = new Stars();
        // Reads the rank that rateUser just stored in currentPub, so that store must happen before
        // this call.
        st.fillStars(front,unomas.currentPub.getUser().getProfile().getRank());
    }

    /**
     * Asks whether the publication's owner is a member and shows the badge if so; unlike the other
     * requests it sends the owner's id as "usuario_id" and sends no type.
     */
    private void loadSocio(){

        String url  = host + "account/socio";

        RequestQueue queue = HelperUtil.getRequestQueue(getContext());

        // Formular el request y especificar los manejadores
        final StringRequest jsonRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONObject objRes   = new JSONObject(response);

                        Iterator<String> iter = objRes.keys();
                        Map<String, String> resMap = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            resMap.put(key, objRes.getString(key));
                        }

                        // Only the exact text "SI" shows the badge; any other value leaves it as
                        // the layout set it.
                        if(resMap.get("socio").equals("SI")){
                            socio_crt.setVisibility(View.VISIBLE);
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },

                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("token", usuario.getAuthToken());
                params.put("usuario_id",unomas.currentPub.getUserId());

                return params;
            }

        };
        // Same one-attempt policy and same cancel tag as the other requests.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0,0,0));
        jsonRequest.setTag(this);
        queue.add(jsonRequest);
    }

    @Override
    public void onDestroy() {
        // Se cancelan las requests pendientes de este diálogo, para que ninguna respuesta llegue
        // al diálogo cerrado.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

}

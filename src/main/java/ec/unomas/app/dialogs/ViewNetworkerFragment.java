/*
 * A dialog fragment shows a flip card for the user held in the application's currentUser, while
 * the logged-in user's id and auth token come from the session into usuario. onCreateView fills
 * the card from currentUser and wires the profile, email, chat, dial, follow and five star
 * buttons. It then queues four POST requests whose replies fill in the follower count, the follow
 * state, the viewer's own rating and the rating total. Every request sends the session token,
 * currentUser's id as ref_id and type "user", flattens the top-level JSON reply into a string map,
 * and takes the reply's data only when status is "OK". The following flag is set by loadFollow and
 * changed by follow and unfollow, and it decides which of those two requests the follow button
 * sends. front and rear are the card's two faces; they are captured before any request is queued,
 * and the replies write counts and ratings into views on them.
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

public class ViewNetworkerFragment extends DialogFragment {

    /**
     * Follow toggle. updateFollowBtn swaps its icon, and its click handler sends follow or
     * unfollow depending on the following flag.
     */
    private ImageButton followBtn;
    /**
     * Stays false until loadFollow's reply arrives, and only server replies change it, so a click
     * before that reply sends a follow request.
     */
    private boolean following = false;

    /**
     * API base URL. Each request appends its path directly to it, for example host +
     * "ranks/store".
     */
    private String host;
    /**
     * Application object whose currentUser is the person shown and rated on this card; rateUser
     * writes the new average rating back into that user's profile.
     */
    private UNOMAS unomas;
    /**
     * Holds the logged-in viewer. Only the id and auth token are filled in, from the session; the
     * id hides the chat button on one's own card, and the token goes out as "token" in every
     * request.
     */
    private User usuario = new User();


    /**
     * Front face of the flip card, which holds the follower label and the average-rating stars.
     */
    private View front;
    /**
     * Rear face, which holds the five rating stars, the numeric rating, the rating total and the
     * date of the viewer's rating.
     */
    private View rear;
    SessionManager session;


    /**
     * setStyle has to run here, before the dialog is built, for the frameless style and theme to
     * take effect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public void onDestroy() {
        // This dialog's pending requests are cancelled, so no reply reaches the closed dialog.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Builds the card, reads the viewer from the session, wires the buttons and then starts the
     * background loads. The replies arrive later, in no fixed order, and each one writes to its
     * own views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_view_networker, container, false);

        // The cast requires the application class to be UNOMAS; currentUser must already be set,
        // because almost every step below reads it.
        unomas = (UNOMAS)getActivity().getApplication();
        // Storage base used to build the avatar URL below.
        String s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        session = new SessionManager(getActivity().getApplicationContext());
        // The session map is read by the keys "_id" and "auth_token"; a missing key leaves the
        // matching field null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        FlipView flipView = (FlipView)v.findViewById(R.id.flip_view);
        // Paints child 0 of the flip view white.
        flipView.setChildBackgroundColor(0, Color.WHITE);
        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();

        // Each rear star sends its own value, 1 to 5, to rateUser; no local check stops the viewer
        // from rating again.
        ImageView s1 = (ImageView)rear.findViewById(R.id.star1);
        s1.setOnClickListener(v1 -> rateUser(1));

        ImageView s2 = (ImageView)rear.findViewById(R.id.star2);
        s2.setOnClickListener(v12 -> rateUser(2));

        ImageView s3b = (ImageView)rear.findViewById(R.id.star3);
            s3b.setOnClickListener(v13 -> rateUser(3));

        ImageView s4 = (ImageView)rear.findViewById(R.id.star4);
            s4.setOnClickListener(v14 -> rateUser(4));

        ImageView s5 = (ImageView)rear.findViewById(R.id.star5);
            s5.setOnClickListener(v16 -> rateUser(5));

        // The avatar loads only when the path is neither null nor empty; otherwise the layout's
        // default image stays. For example, the path "a.png" loads s3 + "/avatars/a.png", with a
        // placeholder shown while loading and a fallback image if the load fails.
        if (unomas.currentUser.getProfile().getAvatar() != null && !unomas.currentUser.getProfile().getAvatar().equals("")){
            ImageView img = v.findViewById(R.id.avatar);
            Picasso.get().load(s3+"/avatars/"+unomas.currentUser.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(img);
        }

        ImageButton btn = v.findViewById(R.id.eye_ibtn);
        // Opens the full profile of the displayed user, not of the viewer.
        btn.setOnClickListener(view -> {
            Intent myIntent = new Intent(getActivity(), UserProfileActivity.class);
            myIntent.putExtra("user_id",unomas.currentUser.getId());
            startActivity(myIntent);
        });

        ImageButton email = v.findViewById(R.id.email_ibtn);
        // A mailto: URI with ACTION_SENDTO lets only email apps handle the intent; if no app can,
        // ActivityNotFoundException is caught and a toast is shown.
        email.setOnClickListener(view -> {
            String uriText =
                    "mailto:" + unomas.currentUser.getEmail();

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));

            try {
                startActivity(emailIntent);
            } catch(ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chat = v.findViewById(R.id.chat_ibtn);
        chat.setOnClickListener(view -> {
            // Starts a user-to-user chat: the business and reference ids are sent as empty
            // strings, and the other party is the displayed user.
            Intent myIntent = new Intent(getActivity(), ChatActivity.class);
            myIntent.putExtra("type","user");
            myIntent.putExtra("biz_id", "");
            myIntent.putExtra("ref_id", "");
            myIntent.putExtra("usuario_id", unomas.currentUser.getId());

            getActivity().startActivity(myIntent);
        });

        // Hides chat when the viewer is looking at their own card.
        if (unomas.currentUser.getId().equals(usuario.getId())){
            chat.setVisibility(View.GONE);
        }

        ImageButton phone = v.findViewById(R.id.phone_ibtn);
        phone.setOnClickListener(view -> {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+unomas.currentUser.getProfile().getPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        followBtn = v.findViewById(R.id.follow_ibtn);
        // The request chosen here depends on the flag's current value; the flag itself flips only
        // after the server answers OK.
        followBtn.setOnClickListener(v1 -> {
            if (following){
                unfollow();
            }else {
                follow();
            }
        });

        TextView tv = v.findViewById(R.id.name);
        tv.setText(unomas.currentUser.getFirstName()+" "+unomas.currentUser.getLastName());

        tv = v.findViewById(R.id.code);
        tv.setText(unomas.currentUser.getNetwork().getCode());

        tv = v.findViewById(R.id.rango);
        tv.setText(unomas.currentUser.getNetwork().getRango().getName());

        tv = v.findViewById(R.id.puntos);
        // Shows both point sides from the network data; for example, 120 and 80 give "120 PTS | 80
        // PTS".
        tv.setText(unomas.currentUser.getNetwork().getPuntosLeft()+" PTS | "+unomas.currentUser.getNetwork().getPuntosRight()+" PTS");

        tv = rear.findViewById(R.id.calification);
        // Formats the cached average with one decimal in the default locale, so 4.25 shows as 4.3.
        tv.setText(String.format("%,.1f", unomas.currentUser.getProfile().getRank()));

        // The four loads run in parallel on the shared queue and each updates separate views, so
        // their order does not matter.
        countFollowers();
        loadFollow();

        Stars stars = new Stars();
        // Draws the front stars right away from the cached average; refreshData draws them again
        // after a new rating.
        stars.fillStars(front, unomas.currentUser.getProfile().getRank());

        loadMyRank();
        countRate();

        return v;
    }

    /**
     * Reflects the following flag on the button: a done icon when following, an add-person icon
     * otherwise. It runs from Volley reply callbacks, which are delivered on the main thread.
     */
    public void updateFollowBtn(){
        if (following) {
            followBtn.setImageResource(R.drawable.ic_done_white_36dp);
        }else{
            followBtn.setImageResource(R.drawable.ic_person_add_white_36dp);
        }
    }

    /**
     * Asks the server whether the viewer follows the displayed user, and stores the answer in
     * following.
     */
    public void loadFollow(){
        final String url = host+"followers/follow";
        Log.e("URL", url);
        // All calls share the app-wide request queue; onDestroy cancels the ones still pending.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    // Flattens the top level of the reply into strings: numbers and booleans
                    // become text, for example true becomes "true", and nested objects become
                    // their JSON text.
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> data = new HashMap<>();
                    while (iter.hasNext()){
                        String key = iter.next();
                        String value = jObj.getString(key);
                        data.put(key, value);
                    }

                    // A missing status gives null here, and "OK".equals(null) is false, so no
                    // exception is thrown.
                    if("OK".equals(data.get("status"))){
                        // parseBoolean returns true only for "true", ignoring case; any other
                        // value, or a missing one, gives false.
                        following = Boolean.parseBoolean(data.get("following"));
                    }

                    // Runs whatever the status is, so the button always matches the flag after the
                    // reply.
                    updateFollowBtn();
                }catch (JSONException e){
                    //didnt receive valid JSON
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");
                return params;
            }
        };

        // Zero retries, so each request is sent once and any failure goes straight to the error
        // listener.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        // The tag lets onDestroy's cancelAll(this) find this fragment's requests.
        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Loads how many users follow the displayed user and shows the number on the front face.
     */
    public void countFollowers(){
        final String url = host+"followers/count";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        if("OK".equals(data.get("status"))){
                            // The count is passed on as the reply's raw text.
                            fillFollowers(data.get("count"));
                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Asks the server to make the viewer follow the displayed user.
     */
    public void follow(){
        final String url = host+"follow";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        // Only an OK reply sets following to true, and the new follower count from
                        // the same reply updates the label and then the icon.
                        if("OK".equals(data.get("status"))){
                            following = true;
                            fillFollowers(data.get("count"));
                            updateFollowBtn();
                        }else{
                            // Any other status shows the server's error text as a toast.
                            Toast.makeText(getActivity().getApplicationContext(),
                                    data.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Asks the server to remove the viewer's follow; the reply is handled the same way as in
     * follow.
     */
    public void unfollow(){
        final String url = host+"unfollow";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        if("OK".equals(data.get("status"))){
                            // Only an OK reply clears the flag, so a failed unfollow keeps the
                            // done icon.
                            following = false;
                            fillFollowers(data.get("count"));
                            updateFollowBtn();
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(),
                                    data.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Writes the follower label with the singular word for exactly one follower and the plural
     * word otherwise.
     */
    public void fillFollowers(String count){
        try{
            TextView tv;
            tv = front.findViewById(R.id.followers);
            String seguidores = getResources().getString(R.string.followers);
            String seguidor = getResources().getString(R.string.follower);

            // Compares the text itself: "1" gives "1 follower", while "0" or "12" gives "0
            // followers" or "12 followers".
            if (count.equals("1"))
                tv.setText(count+" "+seguidor);
            else
                tv.setText(count+" "+seguidores);
        }catch (Exception e){

        }
    }


    /**
     * Loads the total number of ratings the displayed user has and shows it on the rear face.
     */
    public void countRate(){
        final String url = host+"ranks/count";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        if("OK".equals(data.get("status"))){
                            TextView tv = rear.findViewById(R.id.total);
                            // Shows the count exactly as the server sent it.
                            tv.setText(data.get("count"));
                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Loads the viewer's own earlier rating of the displayed user, if there is one, and shows it
     * on the rear face.
     */
    public void loadMyRank(){
        final String url = host+"ranks";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        // A JSON null rank is flattened to the four-letter text "null", so this
                        // check means the viewer has not rated yet and the rear is left unchanged.
                        if("OK".equals(data.get("status")) && !data.get("rank").equals("null")){
                            // The rank object was flattened to JSON text above, so it is parsed
                            // again to read its fields.
                            JSONObject jObj2 = new JSONObject(data.get("rank"));
                            Iterator<String> iter2 = jObj2.keys();
                            Map<String, String> data2 = new HashMap<>();
                            while (iter2.hasNext()){
                                String key = iter2.next();
                                String value = jObj2.getString(key);
                                data2.put(key, value);
                            }

                            Rank rank = new Rank();
                            // The reply gives "value" as a whole number of stars and "created_at"
                            // as the rating date.
                            rank.setValue(Integer.parseInt(data2.get("value")));
                            rank.setCreated(data2.get("created_at"));

                            fillData(rank);

                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Fills the rear face with the viewer's star value and the rating date, using Stars for the
     * stars and Utils for the date text.
     */
    public void fillData(Rank rank){
        try {
            TextView tv = rear.findViewById(R.id.cal_txt);
            Stars stars = new Stars();
            // cal_txt is looked up first and passed to Stars together with the rear face and the
            // star value.
            stars.fillData(getActivity(), rear, rank.getValue(), tv);

            tv = rear.findViewById(R.id.textView7);
            // The rating date from the reply is turned into display text by Utils.getDateTime.
            tv.setText(Utils.getDateTime(rank.getCreated()));
        }catch (Exception e){

        }
    }

    /**
     * Sends the viewer's star choice, 1 to 5, for the displayed user. An OK reply carries the new
     * average, the rating total and the stored rating.
     */
    public void rateUser(int myRank){
        final String url = host+"ranks/store";
        Log.e("URL", url);
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> iter = jObj.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()){
                            String key = iter.next();
                            String value = jObj.getString(key);
                            data.put(key, value);
                        }

                        if("OK".equals(data.get("status"))){
                            // The result object arrives as flattened JSON text and is parsed again
                            // here.
                            JSONObject jObj2 = new JSONObject(data.get("result"));
                            Iterator<String> iter2 = jObj2.keys();
                            Map<String, String> data2 = new HashMap<>();
                            while (iter2.hasNext()){
                                String key = iter2.next();
                                String value = jObj2.getString(key);
                                data2.put(key, value);
                            }

                            Rank rank = new Rank();
                            // The rank is a decimal average, while total and stars are integers;
                            // for example, rank "4.5", total "8" and stars "5".
                            rank.setMyRank(Double.parseDouble(data2.get("rank")));
                            rank.setTotal(Integer.parseInt(data2.get("total")));
                            rank.setValue(Integer.parseInt(data2.get("stars")));
                            rank.setCreated(data2.get("created_at"));

                            // The new average has to be stored before refreshData runs, because
                            // refreshData redraws the front stars from the profile.
                            unomas.currentUser.getProfile().setRank(rank.getMyRank());

                            refreshData(rank);
                        }else{
                            // A status other than OK shows the server's error text as a toast.
                            Toast.makeText(getActivity().getApplicationContext(),
                                    data.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        //didnt receive valid JSON
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentUser.getId());
                params.put("type", "user");
                // The chosen star count is sent as text, for example "3".
                params.put("value", String.valueOf(myRank));

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        postRequest.setTag(this);
        requestQueue.add(postRequest);
    }

    /**
     * Updates both faces after a successful rating: the numeric average, the total, the viewer's
     * own stars and date, and the front stars.
     */
    public void refreshData(Rank rank){
        TextView tv = rear.findViewById(R.id.calification);
        // String.valueOf prints the raw double, so 4.25 shows as "4.25" here, while onCreateView
        // shows it as 4.3.
        tv.setText(String.valueOf(rank.getMyRank()));
        tv = rear.findViewById(R.id.total);
        tv.setText(String.valueOf(rank.getTotal()));
        fillData(rank);

        Stars stars = new Stars();
        // Reads the average that rateUser just stored, not the value held in rank.
        stars.fillStars(front, unomas.currentUser.getProfile().getRank());
    }


}

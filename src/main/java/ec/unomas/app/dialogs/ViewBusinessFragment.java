/*
 * Shows the app-wide current business as a flippable dialog card and lets the signed-in user
 * follow, unfollow, rate, email, call or chat with it. onCreateView reads the session token and
 * the shared business, wires the buttons, then starts the network loads. Each load posts the
 * token, the business id and type "biz" to a path under host. It turns the JSON reply into a map
 * of strings and, when status is "OK", writes into the front or rear face. The reply callbacks
 * read and change shared state: the following flag, the front and rear views, and the shared
 * business's rank. So onCreateView must run before any request method is called.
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
import ec.unomas.app.models.Rank;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import eu.davidea.flipview.FlipView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBusinessFragment extends DialogFragment {

    /**
     * Rear face of the flip card: the star buttons, the user's own rating, the average and the
     * rating count. Reply callbacks write into it, so it must be set in onCreateView first.
     */
    private View rear;
    /**
     * Front face of the flip card: the follower count and the average drawn as filled stars.
     */
    private View front;
    /**
     * Holds only the signed-in user's id and auth token, read from the session in onCreateView;
     * every request sends that token.
     */
    private User usuario = new User();
    private ImageButton followBtn;
    /**
     * Local copy of whether the user follows the business. It starts false and changes only when
     * loadFollow, follow or unfollow gets an "OK" reply. It decides which request the follow
     * button sends.
     */
    private boolean following = false;
    SessionManager session;
    /**
     * Base API address; each request appends its own path, so the follower count goes to host
     * followed by "followers/count".
     */
    private String host;
    /**
     * Application object whose currentBiz is the business shown here; a successful rating rewrites
     * that business's rank.
     */
    private UNOMAS unomas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog frameless, in the AppCompat day/night dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public void onDestroy() {
        // This dialog's pending requests are cancelled, so no reply reaches the closed dialog.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
    }

    /**
     * Builds the card from unomas.currentBiz, which must already be set because every label,
     * button and request reads it. The view is returned right after the loads are queued, and
     * their replies fill it in later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_biz_profile, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        String s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> usr = session.getUserDetails();
        usuario.setId(usr.get("_id"));
        usuario.setAuthToken(usr.get("auth_token"));

        FlipView flipView = (FlipView) v.findViewById(R.id.flip_view);
        flipView.setChildBackgroundColor(0, Color.WHITE);
        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();
//CALIFICACION DE BUSINESSES
        ImageView star1 = (ImageView) rear.findViewById(R.id.star1);
        // The five stars sit on the rear face; each one posts its own value, 1 to 5, through
        // rateUser, so tapping star 3 sends value "3".
        ImageView star2 = (ImageView) rear.findViewById(R.id.star2);
        ImageView star3 = (ImageView) rear.findViewById(R.id.star3);
        ImageView star4 = (ImageView) rear.findViewById(R.id.star4);
        ImageView star5 = (ImageView) rear.findViewById(R.id.star5);
        star1.setOnClickListener(view -> rateUser(1));
        star2.setOnClickListener(view -> rateUser(2));
        star3.setOnClickListener(view -> rateUser(3));
        star4.setOnClickListener(view -> rateUser(4));
        star5.setOnClickListener(view -> rateUser(5));
//CALIFICACION DE BUSINESSES
        ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
        // An empty image name skips loading and leaves the avatar as the layout draws it.
        // Otherwise Picasso shows a placeholder while loading and a fallback icon if the load
        // fails.
        if(!unomas.currentBiz.getImage().equals("")){
            Picasso.get()
                    .load(s3 + "/images/" + unomas.currentBiz.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.ic_blur_on_black_48dp)
                    .into(avatar);
        }
        ImageButton viewBtn = (ImageButton) v.findViewById(R.id.eye_ibtn);
        // Opens the full business profile, passing the business id under "biz_id".
        viewBtn.setOnClickListener(v1 -> {
            Intent i = new Intent(getActivity(), BusinessProfileActivity.class);
            i.putExtra("biz_id", unomas.currentBiz.getId());
            startActivity(i);
        });

        ImageButton emailBtn = (ImageButton) v.findViewById(R.id.email_ibtn);
        emailBtn.setOnClickListener(v12 -> {
            // ACTION_SENDTO with a mailto: address opens a mail app addressed to the business. If
            // no app handles it, the catch shows app_not_found instead of crashing.
            String uriText =
                    "mailto:" +
                            unomas.currentBiz.getEmail();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chatBtn = (ImageButton) v.findViewById(R.id.chat_ibtn);
        // Passes the business id, an empty string and type "biz" to ViewsUtil to open a chat.
        chatBtn.setOnClickListener(v13 -> new ViewsUtil(getActivity()).loadEmployee(unomas.currentBiz.getId(), "", "biz"));

        ImageButton callBtn = (ImageButton) v.findViewById(R.id.phone_ibtn);
        callBtn.setOnClickListener(v14 -> {
            // ACTION_DIAL opens the dialer with the business number filled in but leaves placing
            // the call to the user.
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + unomas.currentBiz.getPhone()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        followBtn = (ImageButton) v.findViewById(R.id.follow_ibtn);
        followBtn.setOnClickListener(v15 -> {
            // Follow or unfollow is chosen from the last confirmed state. following changes only
            // when a reply arrives, so taps before then send the same request again.
            if(following){
                unfollow();
            }else
                follow();
        });

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(unomas.currentBiz.getName());

        TextView rate = (TextView) rear.findViewById(R.id.calification);
        // Average rating with one decimal and locale grouping: 4.25 shows as "4.3" and 1234.5 as
        // "1,234.5" in an English locale.
        rate.setText(String.format("%,.1f", unomas.currentBiz.getRank()));

        // These four requests run in parallel, so their responses can arrive and update the card
        // in any order.
        countFollowers();
        loadFollow();
        // Draws the average as stars on the front at once, from the value already held, without
        // waiting for any reply.
        new Stars().fillStars(front, unomas.currentBiz.getRank());
        loadMyRank();
        countRate();

        return v;
    }

    /**
     * Sets a check icon while following and an add-person icon otherwise; it is called after each
     * reply that may change following.
     */
    public void updateFollowBtn() {
        if (following)
            followBtn.setImageResource(R.drawable.ic_done_white_36dp);
        else
            followBtn.setImageResource(R.drawable.ic_person_add_white_36dp);
    }

    /**
     * Asks the server whether the user already follows this business, sets following from the
     * reply and refreshes the icon.
     */
    public void loadFollow() {
        String url = this.host + "followers/follow";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        // The first lambda handles replies. The second handles network failures and HTTP error
        // codes, which show the same connection-error toast as malformed JSON.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        // Each top-level value is stored as text: numbers and booleans in string
                        // form, a nested object as its JSON text, and JSON null as the word
                        // "null". Later steps parse these strings back.
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        // A response without "status" is handled as a failure.
                        if ("OK".equals(rootMarsh.get("status"))) {
                            // parseBoolean yields true only for "true" in any letter case, so a
                            // missing or other value counts as not following.
                            following = Boolean.parseBoolean(rootMarsh.get("following"));
                        }
                        // Runs even when status is not "OK", so the icon always matches the flag
                        // as it stands.
                        updateFollowBtn();

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            // Form fields of the POST: the user's token, the business id as ref_id, and type
            // "biz". Each load in this class sends this same set.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        // Zero retries: a failed request reaches the error listener once instead of being sent
        // again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        // Tagging the request with this dialog is what lets onDestroy cancel it by that tag.
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Loads how many users follow this business into the front label; a reply without status "OK"
     * leaves the label as it was.
     */
    public void countFollowers() {
        String url = this.host + "followers/count";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        if ("OK".equals(rootMarsh.get("status"))) {
                            fillFollowers(rootMarsh.get("count"));
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Asks the server to add the follow. The "OK" reply also carries the new follower count, so
     * the flag, the count and the icon all update from one response.
     */
    public void follow() {
        String url = this.host + "follow";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        if ("OK".equals(rootMarsh.get("status"))) {
                            following = true;
                            fillFollowers(rootMarsh.get("count"));
                            updateFollowBtn();
                        } else {
                            // For any other status, the server's "error" text becomes the toast
                            // message.
                            Toast.makeText(getActivity().getApplicationContext(), rootMarsh.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Mirror of follow: on "OK" the flag goes false, and the count and icon are refreshed from the
     * same reply.
     */
    public void unfollow() {
        String url = this.host + "unfollow";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        if ("OK".equals(rootMarsh.get("status"))) {
                            following = false;
                            fillFollowers(rootMarsh.get("count"));
                            updateFollowBtn();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), rootMarsh.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Writes "1 follower" only for the exact text "1", and "0 followers" or "12 followers"
     * otherwise, using the count as received without parsing it. Any exception, such as a null
     * count or a missing view, is caught and the label keeps its old text.
     */
    public void fillFollowers(String count) {
        try {
            TextView followers = ((TextView) front.findViewById(R.id.followers));
            String pluralStr = getResources().getString(R.string.followers);
            String singularStr = getResources().getString(R.string.follower);
            if (count.equals("1")) {
                followers.setText(count + " " + singularStr);
            } else {
                followers.setText(count + " " + pluralStr);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads how many ratings the business has into the rear total label.
     */
    public void countRate() {
        String url = this.host + "ranks/count";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        // The count is parsed as a double and shown with two decimals, so "12"
                        // appears as "12.00", the same format refreshData uses.
                        if ("OK".equals(rootMarsh.get("status"))) {
                            ((TextView) rear.findViewById(R.id.total)).setText(String.format("%,.2f", Double.parseDouble(rootMarsh.get("count"))));
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Loads the signed-in user's own rating of this business, if there is one, and shows it on the
     * rear face.
     */
    public void loadMyRank() {
        String url = this.host + "ranks";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        if ("OK".equals(rootMarsh.get("status"))){
                            // A JSON null rank becomes the text "null" in the map. It means the
                            // user has not rated yet, and nothing is shown.
                            if(!rootMarsh.get("rank").equals("null")) {
                                // The nested rank object was stored as JSON text, so it is parsed
                                // again and turned into a string map the same way.
                                JSONObject rootRank = new JSONObject(rootMarsh.get("rank"));
                                Iterator<String> iterRank = rootRank.keys();
                                Map<String, String> rootRankMarsh = new HashMap<>();

                                while (iterRank.hasNext()) {
                                    String key = iterRank.next();
                                    String item = rootRank.getString(key);
                                    rootRankMarsh.put(key, item);
                                }

                                Rank rank = new Rank();
                                // value is read as an integer star count; created_at is kept as
                                // text for fillData to format.
                                rank.setValue(Integer.parseInt(rootRankMarsh.get("value")));
                                rank.setCreated(rootRankMarsh.get("created_at"));
                                fillData(rank);
                            }
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * Shows a rank's star value on the rear through Stars and its created_at time through
     * Utils.getDateTime. Any exception is caught, leaving those labels unchanged.
     */
    public void fillData(Rank rank){
        try{
            TextView calification = ((TextView) rear.findViewById(R.id.cal_txt));
            new Stars().fillData(getActivity(), rear, rank.getValue(), calification);
            ((TextView) rear.findViewById(R.id.textView7)).setText(Utils.getDateTime(rank.getCreated()));
        }catch (Exception e){

        }
    }

    /**
     * Stores the user's rating, 1 to 5 from the star buttons. On "OK" it builds a Rank from the
     * reply's result object: rank is the new average, total the rating count, stars the user's
     * value and created_at its time.
     */
    public void rateUser(int rank) {
        String url = this.host + "ranks/store";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject root = new JSONObject(response);
                        Iterator<String> iter = root.keys();
                        Map<String, String> rootMarsh = new HashMap<>();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            String item = root.getString(key);
                            rootMarsh.put(key, item);
                        }

                        if ("OK".equals(rootMarsh.get("status"))) {
                            // result arrives as nested JSON text in the map, so it is parsed and
                            // turned into a string map again.
                            JSONObject rootResult = new JSONObject(rootMarsh.get("result"));
                            Iterator<String> iterResult = rootResult.keys();
                            Map<String, String> rootResultMarsh = new HashMap<>();

                            while (iterResult.hasNext()) {
                                String key = iterResult.next();
                                String item = rootResult.getString(key);
                                rootResultMarsh.put(key, item);
                            }

                            Rank newRank = new Rank();
                            newRank.setMyRank(Double.parseDouble(rootResultMarsh.get("rank")));
                            newRank.setTotal(Integer.parseInt(rootResultMarsh.get("total")));
                            newRank.setValue(Integer.parseInt(rootResultMarsh.get("stars")));
                            newRank.setCreated(rootResultMarsh.get("created_at"));
                            // The shared business gets the new average before refreshData runs,
                            // because refreshData redraws the front stars from currentBiz, not
                            // from newRank.
                            unomas.currentBiz.setRank(newRank.getMyRank());
                            refreshData(newRank);
                        }else{
                            Toast.makeText(getActivity().getApplicationContext(), rootMarsh.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("ref_id", unomas.currentBiz.getId());
                params.put("type", "biz");
                // Only the rating request adds value, the tapped star number as text.
                params.put("value", String.valueOf(rank));
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0.0F));
        postRequest.setTag(this);
        queue.add(postRequest);
    }

    /**
     * After a successful rating, updates the rear average, total and own rating and the front
     * stars, using the formats of the first loads. An average of 3.666 shows as "3.7" and a total
     * of 7 as "7.00". Exceptions are caught and leave the card as it was.
     */
    public void refreshData(Rank rank){
        try{
            ((TextView) rear.findViewById(R.id.calification)).setText(String.format("%,.1f", rank.getMyRank()));
            ((TextView) rear.findViewById(R.id.total)).setText(String.format("%,.2f", (double) rank.getTotal()));
            fillData(rank);
            new Stars().fillStars(front, unomas.currentBiz.getRank());
        }catch (Exception e){

        }

    }
}

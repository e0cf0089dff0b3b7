/*
 * Shows a frameless dialog for the driver held in the application's currentTaxista: a flip card
 * whose front carries the driver's average as stars and whose rear lets the session's user rate
 * the driver from one to five. onCreateView fills the name and avatar, wires the dial, chat and
 * business-profile buttons and the five rear stars. It then fires three independent POST requests:
 * loadStars for the average, loadMyRank for this user's earlier rating and countRate for the
 * number of ratings. A star tap runs rateUser, whose reply stores the new average on
 * currentTaxista and redraws both faces through refreshData and fillData. Every request sends the
 * session token with the driver's user id and business id and flattens the JSON reply into string
 * maps.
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

public class ViewTaxistaFragment extends DialogFragment
{
    /**
     * Base API URL, with endpoint names appended directly.
     */
    private String host;
    /**
     * Application object holding currentTaxista. onCreateView and every request dereference it, so
     * it must be set before the dialog opens.
     */
    private UNOMAS unomas;
    /**
     * Only the session token is copied into it. Requests identify the driver through
     * currentTaxista instead.
     */
    private User usuario = new User();
    /**
     * Front face of the flip card, where the driver's average is drawn as stars.
     */
    private View front;
    /**
     * Rear face with the rating stars, average text, rating count and this user's own rating and
     * date. Callbacks look these views up here after onCreateView returns.
     */
    private View rear;
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_view_taxista, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        host = getString(R.string.api_url);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        final FlipView flipView = (FlipView) view.findViewById(R.id.flip_view);
        // child 0 is the front layout
        flipView.setChildBackgroundColor(0, Color.WHITE);
        // Views found through front or rear are searched only within that face. The avatar, name
        // and buttons below are found from the root instead.
        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();

        TextView tvFollowers = (TextView)front.findViewById(R.id.followers);
        // The front's follower count is hidden in this dialog.
        tvFollowers.setVisibility(View.GONE);

        ImageView star1 = (ImageView)rear.findViewById(R.id.star1);
        // Each rear star posts its value at once, and repeated taps send one request each.
        star1.setOnClickListener(v -> {
            rateUser(1);
        });

        ImageView star2 = (ImageView)rear.findViewById(R.id.star2);
        star2.setOnClickListener(v -> {
            rateUser(2);
        });

        ImageView star3 = (ImageView)rear.findViewById(R.id.star3);
        star3.setOnClickListener(v -> {
            rateUser(3);
        });

        ImageView star4 = (ImageView)rear.findViewById(R.id.star4);
        star4.setOnClickListener(v -> {
            rateUser(4);
        });

        ImageView star5 = (ImageView)rear.findViewById(R.id.star5);
        star5.setOnClickListener(v -> {
            rateUser(5);
        });


        // An empty image path skips loading, so the avatar keeps its layout image. Otherwise
        // Picasso shows the timelapse drawable while loading and the placeholder drawable if the
        // load fails.
        if(!unomas.currentTaxista.getImage().equals("")) {
            ImageView imageView = (ImageView) view.findViewById(R.id.avatar);
            Picasso.get().load(unomas.currentTaxista.getImage())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(imageView);
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(unomas.currentTaxista.getUser().getFullname());


        ImageButton phoneIbt = (ImageButton) view.findViewById(R.id.phone_ibtn);
        phoneIbt.setOnClickListener(v -> {
            // ACTION_DIAL only opens a dialer with the number filled in, and the user still places
            // the call. If no app handles it, startActivity throws ActivityNotFoundException,
            // which is caught below.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + unomas.currentTaxista.getUser().getProfile().getPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chatIbtn = (ImageButton) view.findViewById(R.id.chat_ibtn);
        chatIbtn.setOnClickListener(v -> {
            // Opens the chat as a taxi_request conversation, passing the business id, the driver's
            // own id as ref_id and the driver's user id as usuario_id.
            Intent intent = new Intent(getActivity().getApplicationContext(),ChatActivity.class);
            intent.putExtra("type","taxi_request");
            intent.putExtra("biz_id",unomas.currentTaxista.getBusiness().getId());
            intent.putExtra("ref_id",unomas.currentTaxista.getId());
            intent.putExtra("usuario_id",unomas.currentTaxista.getUser().getId());
            startActivity(intent);
        });

        ImageButton eyeIbtn = (ImageButton) view.findViewById(R.id.eye_ibtn);
        eyeIbtn.setOnClickListener(v -> {
            // Opens the business profile for the driver's business id.
            Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
            intent.putExtra("biz_id",unomas.currentTaxista.getBusiness().getId());
            startActivity(intent);
        });

        // The three requests run in parallel, so their replies may arrive in any order. Each one
        // writes to different views.
        loadStars();
        loadMyRank();
        countRate();

        return view;
    }

    /**
     * Posts to "ranks/taxista" for the driver's average. On status OK, it stores the average on
     * currentTaxista, writes it as text on the rear and draws it as stars on the front. Parse,
     * number and null errors all end in the connection toast.
     */
    public void loadStars() {
        String url = host+"ranks/taxista";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(this.getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    //This code is executed if the server responds, whether or not the response contains data.
                    //The String 'response' contains the server's response.
                    try {
                        JSONObject jObj = new JSONObject(response);

                        Map<String, String> params = new HashMap<>();
                        String val = "";
                        Iterator<String> temp = jObj.keys();
                        while (temp.hasNext()) {
                            String key = temp.next();
                            val = jObj.getString(key);
                            params.put(key, val);
                        }
                        // equals is called on the map value, so a reply without status throws
                        // NullPointerException, which the catch below reports like a parse error.
                        if(params.get("status").equals("OK")) {
                            // A missing or non-numeric "rank", such as "null", reads as 0.
                            unomas.currentTaxista.setRank(Utils.toDouble(params.get("rank")));
                            TextView calificacion = (TextView)rear.findViewById(R.id.calification);
                            // The text comes from the value just stored, e.g. 4.25 shows as
                            // "4.25", and the same double drives fillStars on the front.
                            calificacion.setText(String.valueOf(unomas.currentTaxista.getRank()));
                            new Stars().fillStars(front,unomas.currentTaxista.getRank());
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    //This code is executed if there is an error.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", unomas.currentTaxista.getUser().getId());
                MyData.put("biz_id", unomas.currentTaxista.getBusiness().getId());
                // Only parameter names are logged, not the token or ids.
                Log.e("PARAMS",MyData.keySet().toString());
                return MyData;
            }
        };
        // Zero retries and zero backoff, so a failure is reported once through the error listener.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);

    }

    /**
     * Posts to "ranks/count" with type "taxista". On status OK, it writes the reply's count string
     * unchanged into the rear total view. refreshData also writes that view after a rating, so
     * whichever finishes last is shown.
     */
    public void countRate()
    {
        String url = host+"ranks/count";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    //This code is executed if the server responds, whether or not the response contains data.
                    //The String 'response' contains the server's response.
                    if (getActivity() == null) return;
                    // The attach check above comes first, so the catch below can use getActivity()
                    // without checking again.
                    try {
                        JSONObject jObj = new JSONObject(response);

                        Map<String, String> params = new HashMap<>();
                        String val = "";
                        Iterator<String> temp = jObj.keys();
                        while (temp.hasNext()) {
                            String key = temp.next();
                            val = jObj.getString(key);
                            params.put(key, val);
                        }
                        if("OK".equals(params.get("status"))) {
                            TextView total = (TextView) rear.findViewById(R.id.total);
                            total.setText(params.get("count"));
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    //This code is executed if there is an error.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", unomas.currentTaxista.getUser().getId());
                MyData.put("biz_id", unomas.currentTaxista.getBusiness().getId());
                MyData.put("type","taxista");
                Log.e("PARAMS",MyData.keySet().toString());
                return MyData;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Posts to "ranks" with type "taxista" and the same ids as countRate. When the reply holds a
     * rank object, this user's earlier rating of the driver is drawn on the rear through fillData.
     * A JSON null rank leaves the rear as laid out.
     */
    public void loadMyRank() {
        String url = host+"ranks";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    //This code is executed if the server responds, whether or not the response contains data.
                    //The String 'response' contains the server's response.

                    try {
                        JSONObject jObj = new JSONObject(response);

                        Map<String, String> params = new HashMap<>();
                        String val = "";
                        Iterator<String> temp = jObj.keys();
                        while (temp.hasNext()) {
                            String key = temp.next();
                            val = jObj.getString(key);
                            params.put(key, val);
                        }
                        if("OK".equals(params.get("status"))) {
                            String r = params.get("rank");
                            // getString returns the text "null" for a JSON null, which marks a
                            // driver this user has not rated yet.
                            if(!r.equals("null")) {
                                // rank was copied as JSON text by the flat loop, so it is parsed
                                // again to read value and created_at.
                                JSONObject jRank = new JSONObject(params.get("rank"));
                                temp = jRank.keys();
                                params = new HashMap<>();
                                while (temp.hasNext()) {
                                    String key = temp.next();
                                    val = jRank.getString(key);
                                    params.put(key, val);
                                }
                                Rank rank = new Rank();
                                // value must parse as an integer, e.g. "3" is handed to fillData
                                // as 3.
                                rank.setValue(Integer.parseInt(params.get("value")));
                                rank.setCreated(params.get("created_at"));
                                fillData(rank);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    //This code is executed if there is an error.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", unomas.currentTaxista.getUser().getId());
                MyData.put("biz_id", unomas.currentTaxista.getBusiness().getId());
                MyData.put("type","taxista");
                Log.e("PARAMS",MyData.keySet().toString());
                return MyData;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Draws a single rating on the rear: Stars.fillData gets the activity, the rear face, the star
     * count and the cal_txt view, then textView7 gets created_at formatted by Utils.getDateTime.
     * Any exception is swallowed, so steps done before a failing one stay on screen and the later
     * ones are left as they were.
     */
    public void fillData(Rank rank) {
        try {
            TextView texto = (TextView) rear.findViewById(R.id.cal_txt);
            new Stars().fillData(getActivity(), rear, rank.getValue(), texto);
            TextView tvCreated = (TextView) rear.findViewById(R.id.textView7);
            tvCreated.setText(Utils.getDateTime(rank.getCreated()));
        }
        catch(Exception ex) {
        }
    }

    /**
     * Posts the tapped value (1 to 5 from the star listeners) with type "taxista" to
     * "ranks/store". On status OK, the nested result gives the new average, the rating count, the
     * stored stars and created_at. Otherwise the server's error text is toasted.
     */
    public void rateUser(int value) {

        String url = host+"ranks/store";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    //This code is executed if the server responds, whether or not the response contains data.
                    //The String 'response' contains the server's response.
                    try {
                        JSONObject jObj = new JSONObject(response);

                        Map<String, String> params = new HashMap<>();
                        String val = "";
                        Iterator<String> temp = jObj.keys();
                        while (temp.hasNext()) {
                            String key = temp.next();
                            val = jObj.getString(key);
                            params.put(key, val);
                        }
                        if("OK".equals(params.get("status"))) {
                            // result arrives as JSON text after the flat copy, so it is parsed a
                            // second time.
                            JSONObject jResult = new JSONObject(params.get("result"));
                            temp = jResult.keys();
                            params = new HashMap<>();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                val = jResult.getString(key);
                                params.put(key, val);
                            }
                            Rank rank = new Rank();
                            // e.g. result {"rank":4.5,"total":12,"stars":5} yields average 4.5,
                            // count 12 and stars 5.
                            rank.setMyRank(Double.parseDouble(params.get("rank")));
                            rank.setTotal(Integer.parseInt(params.get("total")));
                            rank.setValue(Integer.parseInt(params.get("stars")));
                            rank.setCreated(params.get("created_at"));
                            // The average is stored before the attach check, so it is kept even if
                            // the dialog has closed. refreshData reads it back for the front
                            // stars, so this line must run before that call.
                            unomas.currentTaxista.setRank(rank.getMyRank());
                            if (getActivity() == null) return;
                            refreshData(rank);
                        }
                        else {
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), params.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    //This code is executed if there is an error.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("user_id", unomas.currentTaxista.getUser().getId());
                MyData.put("biz_id", unomas.currentTaxista.getBusiness().getId());
                MyData.put("type","taxista");
                // value comes from rateUser's argument and is read when Volley builds the request
                // body.
                MyData.put("value",String.valueOf(value));
                Log.e("PARAMS",MyData.keySet().toString());
                return MyData;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Redraws both faces after a successful rating: the rear average and count from the reply,
     * this user's stars and date through fillData, and the front stars from currentTaxista's rank,
     * which rateUser has just set to the same average.
     */
    public void refreshData(Rank rank) {
        TextView cal = (TextView)rear.findViewById(R.id.calification);
        // String.valueOf prints the full double, e.g. 4.333333333333333.
        cal.setText(String.valueOf(rank.getMyRank()));
        TextView total = (TextView)rear.findViewById(R.id.total);
        total.setText(String.valueOf(rank.getTotal()));
        fillData(rank);
        new Stars().fillStars(front,unomas.currentTaxista.getRank());
    }

}

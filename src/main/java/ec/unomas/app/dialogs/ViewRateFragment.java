/*
 * Shows a frameless dialog in which the user held in the application's currentUser can be rated
 * from one to five stars, along with that user's average and this session's earlier rating.
 * onCreateView reads the session token, wires the five star views to rateUser and starts
 * loadMyRank. Both requests POST to the API base URL and flatten the JSON reply into string maps.
 * loadMyRank draws the earlier rating through fillData. rateUser's reply updates the shared
 * profile rank and goes through refreshData, which also calls fillData. Both methods read host,
 * unomas, usuario and rear, so onCreateView must have run first.
 */
package ec.unomas.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Rank;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Stars;
import ec.unomas.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewRateFragment extends DialogFragment {

    /**
     * Base API URL from resources. Endpoint names such as "ranks" are appended with no separator,
     * so any separator must already be part of this value.
     */
    private String host;
    /**
     * Application object whose currentUser is the user being rated and whose personalFragment,
     * when set, is reloaded after a new rating.
     */
    private UNOMAS unomas;
    /**
     * Gets the session's id and token, but only the token is sent with requests.
     */
    private User usuario = new User();
    /**
     * Root of the inflated layout, kept so the network callbacks can find the rating views after
     * onCreateView has returned.
     */
    private View rear;
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog's own frame, so only the layout's views are drawn, using
        // the AppCompat DayNight dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_rate, container, false);
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        unomas = (UNOMAS) getActivity().getApplication();
        host = getString(R.string.api_url);
        rear = view;

        session = new SessionManager(getActivity().getApplicationContext());
        // Session values are read once per view creation, so a token stored later is not seen
        // until the dialog is recreated.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Each star posts its value at once with no confirm step. Tapping several stars sends
        // several rateUser requests, and their replies may come back in any order.
        ImageView star1 = (ImageView)rear.findViewById(R.id.star1);
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(1);
            }
        });

        ImageView star2 = (ImageView)rear.findViewById(R.id.star2);
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(2);
            }
        });

        ImageView star3 = (ImageView)rear.findViewById(R.id.star3);
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(3);
            }
        });

        ImageView star4 = (ImageView)rear.findViewById(R.id.star4);
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(4);
            }
        });

        ImageView star5 = (ImageView)rear.findViewById(R.id.star5);
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUser(5);
            }
        });

        TextView tvStars = (TextView)view.findViewById(R.id.calification);
        // Starts from the shared profile's average with one decimal and locale grouping, e.g. 3.46
        // shows as "3.5" and 1234.5 as "1,234.5" in an English locale.
        tvStars.setText(String.format("%,.1f", unomas.currentUser.getProfile().getRank()));
        // The session's own past rating arrives later and is drawn by fillData.
        loadMyRank();

        return view;
    }

    /**
     * Posts the token, the rated user's id and type "user" to "ranks". When the reply holds a rank
     * object, it shows the stars and date of the rating given before. If the status is not OK or
     * rank is null, nothing on screen changes.
     */
    public void loadMyRank() {
        String url = host+"ranks";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return;
                        //This code is executed if the server responds, whether or not the response contains data.
                        //The String 'response' contains the server's response.

                        try {
                            // Top-level values are copied as strings, and nested objects come out
                            // as their JSON text, which is why rank is parsed a second time below.
                            JSONObject jObj = new JSONObject(response);

                            Map<String, String> params = new HashMap<>();
                            String val = "";
                            Iterator<String> temp = jObj.keys();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                val = jObj.getString(key);
                                params.put(key, val);
                            }
                            // A reply without "status" is handled as a failure.
                            if("OK".equals(params.get("status"))) {
                                String r = params.get("rank");
                                // org.json's getString turns a JSON null into the text "null", so
                                // this check is how a user with no earlier rating is recognized.
                                if(!r.equals("null")) {
                                    JSONObject jRank = new JSONObject(params.get("rank"));
                                    temp = jRank.keys();
                                    params = new HashMap<>();
                                    while (temp.hasNext()) {
                                        String key = temp.next();
                                        val = jRank.getString(key);
                                        params.put(key, val);
                                    }
                                    Rank rank = new Rank();
                                    // value must parse as an integer, e.g. "4" is handed to
                                    // fillData as 4.
                                    rank.setValue(Integer.parseInt(params.get("value")));
                                    rank.setCreated(params.get("created_at"));
                                    fillData(rank);
                                }
                            }
                        } catch (JSONException e) {
                            // Both handlers return first if the dialog was closed before the
                            // reply arrived, so getActivity() is set here.
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //This code is executed if there is an error.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("ref_id", unomas.currentUser.getId());
                MyData.put("type","user");
                return MyData;
            }
        };
        // Zero retries and zero backoff, so a failed request is reported once through the error
        // listener instead of being resent.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Posts the tapped value (1 to 5 from the star listeners) with the token, the rated user's id
     * and type "user" to "ranks/store". On status OK, the nested result gives the new average
     * (rank), the rating count (total), the stored stars and created_at. Otherwise the reply's
     * error text is toasted.
     */
    public void rateUser(int value) {

        String url = host+"ranks/store";
        Log.e("URL",url);

        RequestQueue MyRequestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
                                // result was copied as JSON text by the flat loop above, so it is
                                // parsed again to reach its fields.
                                JSONObject jResult = new JSONObject(params.get("result"));
                                temp = jResult.keys();
                                params = new HashMap<>();
                                while (temp.hasNext()) {
                                    String key = temp.next();
                                    val = jResult.getString(key);
                                    params.put(key, val);
                                }
                                Rank rank = new Rank();
                                // e.g. result {"rank":4.5,"total":12,"stars":5} yields myRank 4.5,
                                // total 12 and value 5.
                                rank.setMyRank(Double.parseDouble(params.get("rank")));
                                rank.setTotal(Integer.parseInt(params.get("total")));
                                rank.setValue(Integer.parseInt(params.get("stars")));
                                rank.setCreated(params.get("created_at"));
                                // The shared profile is updated before the attach check, so
                                // currentUser gets the new average even if the dialog was closed
                                // before the reply arrived.
                                unomas.currentUser.getProfile().setRank(rank.getMyRank());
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
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //This code is executed if there is an error.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("token", usuario.getAuthToken());
                MyData.put("ref_id", unomas.currentUser.getId());
                MyData.put("type","user");
                // value is captured from rateUser's argument, and getParams runs when Volley
                // builds the body, after rateUser has returned.
                MyData.put("value",String.valueOf(value));
                return MyData;
            }
        };
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Redraws after a successful rateUser: the average, the rating count, this rating's stars and
     * date, then the personal screen so it picks up the new rank.
     */
    public void refreshData(Rank rank) {
        TextView cal = (TextView)rear.findViewById(R.id.calification);
        // String.valueOf prints the full double, e.g. 4.333333333333333, unlike the one-decimal
        // text set in onCreateView.
        cal.setText(String.valueOf(rank.getMyRank()));
        TextView total = (TextView)rear.findViewById(R.id.total);
        total.setText(String.valueOf(rank.getTotal()));
        fillData(rank);

        // When no personal screen is held on the application, the reload is skipped.
        if(unomas.personalFragment != null) {
            unomas.personalFragment.reload();
        }
    }

    /**
     * Draws a single rating: Stars.fillData receives the activity, the layout root, the star count
     * and the cal_txt view, and textView7 gets created_at as formatted by Utils.getDateTime.
     */
    public void fillData(Rank rank) {
        TextView texto = (TextView)rear.findViewById(R.id.cal_txt);
        new Stars().fillData(getActivity(),rear,rank.getValue(),texto);
        TextView tvCreated = (TextView)rear.findViewById(R.id.textView7);
        tvCreated.setText(Utils.getDateTime(rank.getCreated()));
    }

}

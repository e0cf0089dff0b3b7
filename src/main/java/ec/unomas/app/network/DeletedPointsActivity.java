/*
 * Shows one points figure for the signed-in user, fetched from network/puntos/eliminados/load. The
 * label starts at 0 PTS, and loadPuntos POSTs the session token once from onCreate. An OK reply
 * replaces the label with the puntos value followed by PTS.
 */
package ec.unomas.app.network;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletedPointsActivity extends AppCompatActivity {

    private String host;
    private TextView points;
    SessionManager session;
    private User usuario = new User();
    private UNOMAS unomas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deleted_points);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);

        points = (TextView)findViewById(R.id.points);

        points.setText("0 PTS");

        loadPuntos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPuntos()
    {
        String uri = host + "network/puntos/eliminados/load";

        Log.e("URL", uri);

        RequestQueue queue = HelperUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                (response) -> {
                    try {
                        JSONObject res = new JSONObject(response);
                        Iterator<String> iter = res.keys();
                        Map responseMap = new HashMap();
                        while (iter.hasNext())
                        {
                            String key = iter.next();
                            responseMap.put(key, res.getString(key));
                        }

                        // Any non-OK status shows the server's error text and leaves 0 PTS on
                        // screen.
                        if("OK".equals(responseMap.get("status")))
                        {
                            // puntos is shown as received, without parsing; for example, 35
                            // becomes 35 PTS.
                            points.setText((String)responseMap.get("puntos") + " PTS");
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                },
                (error) ->
                {

                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // Network failures and malformed replies are silent, because the error listener is empty
        // and JSON errors are only printed, so the label keeps 0 PTS. With zero retries the
        // request runs once each time the screen is created.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, (float) 0));
        queue.add(postRequest);
    }

}

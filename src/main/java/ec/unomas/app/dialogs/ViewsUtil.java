/*
 * Fetches a business's employees from the API and opens a chat with one of them. The constructor
 * reads the signed-in user's id and auth token from the session and the API base URL from
 * resources, so it must run before loadEmployee. loadEmployee posts the token to the employees
 * endpoint through the app's Volley queue. On success it parses the employee list and starts
 * ChatActivity. On empty lists, server errors, parse failures and network errors it shows a toast
 * instead.
 */
package ec.unomas.app.dialogs;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewsUtil {
    private FragmentActivity context;
    private UNOMAS unomas;
    private User usuario = new User();
    private String host;

    /**
     * The user's id and token are read once here, so a token that changes in the session later is
     * not seen by requests made through this instance.
     */
    ViewsUtil(FragmentActivity context) {
        this.context = context;
        unomas = (UNOMAS) context.getApplication();
        SessionManager session = new SessionManager(context.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = context.getString(R.string.api_url);

    }

    // Opens a chat with the first employee of the business, if it has any
    public void loadEmployee(String bizId, final String refId, final String type) {

        // The id is appended directly to host, so the api_url resource must end with a separator
        // to give the form base + "business/<bizId>/employees".
        String url = host + "business/" + bizId + "/employees";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(context);
        // A POST whose form body comes from getParams below. Volley delivers both listeners on the
        // main thread, so they may show toasts and start activities directly.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);

                    // Flattens the top-level keys into a string map. getString turns nested arrays
                    // into their JSON text, which is why "employees" is parsed again below.
                    Iterator iterator = jsonRootObject.keys();
                    Map parsed = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        parsed.put(key, jsonRootObject.getString(key));
                    }
                    // A response without a "status" key is handled as a failure.
                    if ("OK".equals(parsed.get("status"))) {
                        ArrayList<Employee> list = new ArrayList<>();

                        // Any malformed employees text or non-object element throws JSONException
                        // and ends in the connection-error toast in the catch block.
                        JSONArray resp_employees = new JSONArray((String) parsed.get("employees"));
                        for (int j = 0; j < resp_employees.length(); j++) {
                            JSONObject jsonRootEmployee = resp_employees.getJSONObject(j);
                            Iterator iteratorEmployee = jsonRootEmployee.keys();
                            Map parsedEmployee = new HashMap<String, String>();
                            while (iteratorEmployee.hasNext()) {
                                String key = (String) iteratorEmployee.next();
                                // A JSON null value comes back from getString as the text "null",
                                // and a missing key leaves the matching Employee field null.
                                parsedEmployee.put(key, jsonRootEmployee.getString(key));
                            }
                            Employee employee = new Employee();
                            User employeeUser = new User();
                            employeeUser.setId((String) parsedEmployee.get("user_id"));
                            employeeUser.setFirstName((String) parsedEmployee.get("first_name"));
                            employeeUser.setLastName((String) parsedEmployee.get("last_name"));
                            Profile employeeProf = new Profile();
                            employeeProf.setAvatar((String) parsedEmployee.get("avatar"));
                            employeeUser.setProfile(employeeProf);
                            employee.setUser(employeeUser);
                            employee.setCargo((String) parsedEmployee.get("cargo"));
                            employee.setPhoto((String) parsedEmployee.get("photo"));
                            list.add(employee);
                        }
                        // The whole list is built but only its first entry is used. For employees
                        // [A, B], the chat opens with A's user id.
                        if (list.size() > 0) {
                            // The type, biz_id and ref_id passed by the caller are forwarded
                            // unchanged, and usuario_id names the employee to chat with.
                            Intent intent = new Intent(context.getApplicationContext(), ChatActivity.class);
                            intent.putExtra("type", type);
                            intent.putExtra("biz_id", bizId);
                            intent.putExtra("ref_id", refId);
                            intent.putExtra("usuario_id", list.get(0).getUser().getId());
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_employees), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Shows the server's "error" text for any status other than "OK".
                        Toast.makeText(context.getApplicationContext(), (String) parsed.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures show the same message as network failures in onErrorResponse.
                    Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts, no connection and non-success HTTP statuses.
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                // The token is the one captured by the constructor, and module "chat" is sent with
                // each call to this endpoint.
                params.put("token", usuario.getAuthToken());
                params.put("module","chat");
                return params;
            }

        };

        // Zero retries and a zero backoff multiplier, so a single failed attempt goes straight to
        // the error listener.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        // The app-wide RequestQueue is shared by all calls.
        queue.add(sr);


    }
}

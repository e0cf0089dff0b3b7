/*
 * Fetches a user's profile, a business's profile or a business's chat employees from the API, then
 * shows the result inside the given activity as a dialog or a chat screen. The constructor reads
 * the signed-in user's id and auth token from SessionManager and the API base from the api_url
 * string. Each load method then posts that token to host plus its own path through the Volley
 * queue from HelperUtil. Each response is flattened level by level into string maps, checked for
 * status "OK" and copied onto model objects. The user and business results are stored on the
 * UNOMAS application object (currentFriend, currentBiz) before their dialog fragment is shown. A
 * server error shows the response's "error" text, while network or parse failures show the
 * error_conexion message.
 */
package ec.unomas.app.profiles;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.ViewBusinessFragment;
import ec.unomas.app.dialogs.ViewFriendFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one activity and the session user for its whole life, and every load call reuses them. An
 * instance is therefore tied to the activity it was built with and to the session as it was at
 * construction time.
 */
public class ProfileUtil {

    // component context
    private FragmentActivity context;
    // application context - for global variables.
    private UNOMAS unomas;
    // current user - app user
    private User usuario = new User();
    // host
    private String host;

    /**
     * Package-private, so only classes in this package can build it. The session id and token are
     * read once here, so a later login change is not seen by this instance. If getUserDetails has
     * no "_id" or "auth_token" key, HashMap.get gives null for it.
     */
    ProfileUtil(FragmentActivity context) {
        this.context = context;
        // The cast needs the application class to be UNOMAS; that object receives the
        // currentFriend and currentBiz values set by the loads below.
        this.unomas = (UNOMAS) context.getApplication();
        SessionManager session = new SessionManager(context.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("_id"));
        // The token is used only in each request's getParams, where it is sent as the "token" form
        // field.
        this.usuario.setAuthToken(user.get("auth_token"));
        // api host
        host = context.getString(R.string.api_url);
    }

// --- LOAD ------------------------------------------------------------------------------------------------------------

    /**
     * Load any user info and show it as a friend profile.
     * @param userId Id of the user we want to view
     */
    public void loadUser(final String userId) {
        // instantiate request queue
        RequestQueue requestQueue = HelperUtil.getRequestQueue(context);
        // host is prepended with no separator added, so api_url must end with a slash. The id is
        // appended unescaped: a base ending in "api/" and id "42" give "api/followers/42" at its
        // end.
        String url = host + "followers/" + userId;
        // Logs the full request URL, including the id, at error level on every call.
        Log.e("URL", url);

        // The callback runs on the main thread after the response arrives. By then the activity
        // may have saved its state, and the dialog is then not shown.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only JSONException is caught here. It covers a body that is not valid JSON and a
                // nested value that fails to parse.
                try {
                    // Parse HTTP Response into a JSON Object.
                    JSONObject parent = new JSONObject(response);
                    // Each top-level value is copied with getString, so every map value is a
                    // String. Plain values become their text, and nested objects and arrays become
                    // their JSON text, which is parsed again further down. This is why the
                    // (String) casts below hold.
                    Iterator<String> pkeys = parent.keys();
                    Map<String, Object> parentMap = new HashMap<>();
                    while (pkeys.hasNext()) {
                        String key = pkeys.next();
                        parentMap.put(key, parent.getString(key));
                    }
                    // A response without "status" is handled as a failure.
                    if ("OK".equals(parentMap.get("status"))) {
                        // Successful response - decode user object.
                        JSONObject child = new JSONObject((String) parentMap.get("user"));
                        // The "user" object is flattened the same way, into string values.
                        Iterator<String> ckeys = child.keys();
                        Map<String, Object> map = new HashMap<>();
                        while (ckeys.hasNext()) {
                            String key = ckeys.next();
                            map.put(key, child.getString(key));
                        }

                        // User basic data
                        User usuario = new User();
                        // This local usuario shadows the field. It describes the user being
                        // viewed, while the signed-in user's token still goes out through
                        // getParams.
                        usuario.setId((String) map.get("id"));
                        usuario.setFirstName((String) map.get("first_name"));
                        usuario.setLastName((String) map.get("last_name"));
                        usuario.setEmail((String) map.get("email"));

                        // Load profile data
                        Profile profile = new Profile();
                        profile.setAvatar((String) map.get("avatar"));
                        // load profession
                        Profession profession = new Profession();
                        // Only the profession's name comes from the response; no id is set on it.
                        profession.setName((String) map.get("profession"));
                        profile.setProfession(profession);
                        profile.setPhone((String) map.get("phone"));
                        // "rank" is read with Utils.toDouble ("4.5" gives 4.5); a missing
                        // or non-numeric value leaves the Profile default in place.
                        profile.setRank(Utils.toDouble((String) map.get("rank")));
                        // add profile to user
                        usuario.setProfile(profile);

                        // Initialize Friend if all is set
                        Friend friend = new Friend();
                        // The friend's user id and its User are both filled from the same "id"
                        // value.
                        friend.setUserId((String) map.get("id"));
                        friend.setUser(usuario);
                        // Stored before the state check, so currentFriend is replaced even when
                        // the dialog is then not shown.
                        unomas.currentFriend = friend;
                        ViewFriendFragment friendFragment = new ViewFriendFragment();
                        if (!context.getSupportFragmentManager().isStateSaved()) {
                            friendFragment.show(context.getSupportFragmentManager(), "view_friend");
                        }

                    } else {
                        // There's an error.
                        Toast.makeText(context, (String) parentMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that fails to parse shows the same message as a network failure, so
                    // the two cases look alike to the user.
                    Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for failures such as no connection, a timeout or an HTTP error
                // status. With the retry policy below, no second attempt follows.
                Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // aqui puedo pasar parametros post si fuera necesario.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Add request to Volley RequestQueue.
        // set a 0 timeout...
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        // With zero retries the request is tried exactly once. A backoff multiplier of 0 would
        // matter only if retries were allowed.
        requestQueue.add(sr);
    }

    /**
     * Load any business and show its profile.
     * @param businessId Id of the business we want to view.
     */
    public void loadBusiness(final String businessId) {
        // instantiate request queue
        RequestQueue requestQueue = HelperUtil.getRequestQueue(context);
        // Same URL rule as loadUser: the business id is appended unescaped after "business/".
        String url = host + "business/" + businessId;
        Log.e("URL", url);

        // The request has the same shape as in loadUser (POST with the token, one attempt), but
        // the success branch builds a Business from the "biz" object.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parse HTTP Response into a JSON Object.
                    JSONObject parent = new JSONObject(response);
                    Iterator<String> pkeys = parent.keys();
                    Map<String, Object> parentMap = new HashMap<>();
                    while (pkeys.hasNext()) {
                        String key = pkeys.next();
                        parentMap.put(key, parent.getString(key));
                    }
                    // Same rule as in loadUser: the connection-error toast covers only
                    // JSONException, and a missing "status" is a failure.
                    if ("OK".equals(parentMap.get("status"))) {
                        // Successful response - decode Business.
                        JSONObject child = new JSONObject((String) parentMap.get("biz"));
                        // "biz" is flattened into string values. Its nested objects and its array
                        // stay as JSON text until they are parsed below.
                        Iterator<String> ckeys = child.keys();
                        Map<String, Object> map = new HashMap<>();
                        while (ckeys.hasNext()) {
                            String key = ckeys.next();
                            map.put(key, child.getString(key));
                        }

                        // Load business data
                        Business business = new Business();
                        business.setId((String) map.get("id"));
                        // business COUNTRY
                        JSONObject jCountry = new JSONObject((String) map.get("country"));
                        // country, city and business_type each arrive as JSON text in map and are
                        // parsed and flattened a second time, in the same way.
                        Iterator<String> itCountry = jCountry.keys();
                        Map<String, Object> mapCountry = new HashMap<>();
                        while (itCountry.hasNext()) {
                            String key = itCountry.next();
                            mapCountry.put(key, jCountry.getString(key));
                        }
                        // The Country gets only id, name and ext.
                        Country country = new Country();
                        country.setId((String) mapCountry.get("id"));
                        country.setName((String) mapCountry.get("name"));
                        country.setExt((String) mapCountry.get("ext"));
                        business.setCountry(country);
                        // business city
                        JSONObject jCity = new JSONObject((String) map.get("city"));
                        Iterator<String> itCity = jCity.keys();
                        Map<String, Object> mapCity = new HashMap<>();
                        while (itCity.hasNext()) {
                            String key = itCity.next();
                            mapCity.put(key, jCity.getString(key));
                        }
                        // The City gets only id and name.
                        City city = new City();
                        city.setId((String) mapCity.get("id"));
                        city.setName((String) mapCity.get("name"));
                        business.setCity(city);
                        // business type
                        JSONObject jBizType = new JSONObject((String) map.get("business_type"));
                        Iterator<String> itBizType = jBizType.keys();
                        Map<String, Object> mapBizType = new HashMap<>();
                        while (itBizType.hasNext()) {
                            String key = itBizType.next();
                            mapBizType.put(key, jBizType.getString(key));
                        }
                        BusinessType businessType = new BusinessType();
                        businessType.setId((String) mapBizType.get("id"));
                        businessType.setCode((String) mapBizType.get("code"));
                        businessType.setName((String) mapBizType.get("name"));
                        businessType.setPrice(Double.parseDouble((String) mapBizType.get("price")));
                        business.setBusinessType(businessType);
                        // business logo, avatar
                        business.setLogo((String) map.get("logo"));
                        business.setImage((String) map.get("image"));
                        // business datos
                        business.setName((String) map.get("name"));
                        business.setActivity((String) map.get("activity"));
                        business.setDescription((String) map.get("description"));
                        business.setRuc((String) map.get("ruc"));
                        business.setAccount((String) map.get("account"));
                        business.setAddress((String) map.get("address"));
                        business.setEmail((String) map.get("email"));
                        business.setPhone((String) map.get("phone"));
                        business.setWebsite((String) map.get("website"));
                        business.setFacebook((String) map.get("facebook"));
                        business.setTwitter((String) map.get("twitter"));
                        business.setYoutube((String) map.get("youtube"));
                        business.setGooglePlus((String) map.get("google_plus"));
                        business.setInstagram((String) map.get("instagram"));
                        business.setWhatsapp((String) map.get("whatsapp"));
                        // A missing, null or non-numeric latitude or longitude reads as 0.
                        business.setLat(Utils.toDouble((String) map.get("lat")));
                        business.setLng(Utils.toDouble((String) map.get("lng")));
                        // Each flag is true only when its text is exactly "1"; "0", "true" or
                        // "yes" all give false.
                        business.setHomeDelivery(((String) map.get("home_delivery")).equals("1"));
                        business.setTakesCc(((String) map.get("takes_cc")).equals("1"));
                        business.setVerified(((String) map.get("verified")).equals("1"));
                        business.setWh247(((String) map.get("wh247")).equals("1"));
                        business.setEnableChat(((String) map.get("enable_chat")).equals("1"));
                        business.setEnableBuy(((String) map.get("enable_buy")).equals("1"));
                        business.setClose(((String) map.get("is_close")).equals("1"));
                        // calculated values
                        business.setRank(Utils.toDouble((String) map.get("rank")));
                        // A missing or non-numeric "followers" counts as 0.
                        business.setFollowers((int) Utils.toDouble((String) map.get("followers")));
                        // business employees and owner.
                        ArrayList<Employee> employees = new ArrayList<>();
                        // "employees" is a JSON array held as text. Each entry is flattened like
                        // the objects above.
                        JSONArray array = new JSONArray((String) map.get("employees"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject itemObject = array.getJSONObject(i);
                            Iterator<String> itemKey = itemObject.keys();
                            Map<String, Object> itemMap = new HashMap<>();
                            while (itemKey.hasNext()) {
                                String key = itemKey.next();
                                itemMap.put(key, itemObject.getString(key));
                            }
                            Employee employee = new Employee();
                            // This local usuario shadows the field, as in loadUser, and carries
                            // only the employee's id, names and avatar.
                            User usuario = new User();
                            usuario.setId((String) itemMap.get("user_id"));
                            usuario.setFirstName((String) itemMap.get("first_name"));
                            usuario.setLastName((String) itemMap.get("last_name"));
                            Profile profile = new Profile();
                            profile.setAvatar((String) itemMap.get("avatar"));
                            usuario.setProfile(profile);
                            employee.setUser(usuario);
                            // cargo and photo are set on the Employee itself; the other values go
                            // to its User and Profile.
                            employee.setCargo((String) itemMap.get("cargo"));
                            employee.setPhoto((String) itemMap.get("photo"));
                            // add to collection.
                            employees.add(employee);
                        }
                        // An empty array gives an empty list, not null.
                        business.setEmployees(employees);
                        // Initialize Business if all is set
                        unomas.currentBiz = business;
                        // currentBiz is already set above, so it is replaced even when the state
                        // check below skips the dialog.
                        ViewBusinessFragment businessFragment = new ViewBusinessFragment();
                        if (!context.getSupportFragmentManager().isStateSaved()) {
                            businessFragment.show(context.getSupportFragmentManager(), "biz_profile");
                        }

                    } else {
                        // There's an error
                        Toast.makeText(context, (String) parentMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // As in loadUser, a parse failure and a network failure show the same message.
                    Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // aqui puedo pasar parametros post si fuera necesario.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Add request to Volley RequestQueue.
        // set a 0 timeout...
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        requestQueue.add(sr);
    }

    /**
     * Load the employee of a business, to be able to send him a PM to initialize a conversation.
     * @param bizId {@link String} Id of the business we want the employee to load
     * @param refId {@link String} Id of the reference - the item to be purchased.
     * @param type  {@link String} Type of conversation.
     */
    public void loadEmployee(final String bizId, final String refId, final String type) {
        // bizId is appended unescaped: id "7" gives host + "business/7/employees".
        String url = host + "business/" + bizId + "/employees";
        Log.e("URL", url);

        // instantiate request queue
        RequestQueue requestQueue = HelperUtil.getRequestQueue(context);
        // Unlike the other two loads, success opens ChatActivity instead of a dialog, and every
        // toast uses the application context.
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject parent = new JSONObject(response);
                    Iterator<String> parentKeys = parent.keys();
                    Map<String, Object> parentMap = new HashMap<>();
                    while (parentKeys.hasNext()) {
                        String key = parentKeys.next();
                        parentMap.put(key, parent.getString(key));
                    }
                    // A missing "status" is handled as a failure.
                    if ("OK".equals(parentMap.get("status"))) {
                        ArrayList<Employee> employees = new ArrayList<>();
                        // "employees" is JSON array text inside the flattened top-level map, so it
                        // is parsed again here.
                        JSONArray jsonArray = new JSONArray((String) parentMap.get("employees"));
                        for (int iEmployee = 0; iEmployee < jsonArray.length(); iEmployee++) {
                            // parse JSON Object
                            JSONObject itemObject = jsonArray.getJSONObject(iEmployee);
                            Iterator<String> itemKey = itemObject.keys();
                            Map<String, Object> itemMap = new HashMap<>();
                            while (itemKey.hasNext()) {
                                String key = itemKey.next();
                                itemMap.put(key, itemObject.getString(key));
                            }
                            // employee data.
                            Employee employee = new Employee();
                            User user = new User();
                            user.setId((String) itemMap.get("user_id"));
                            user.setFirstName((String) itemMap.get("first_name"));
                            user.setLastName((String) itemMap.get("last_name"));
                            Profile profile = new Profile();
                            profile.setAvatar((String) itemMap.get("avatar"));
                            user.setProfile(profile);
                            employee.setUser(user);
                            employee.setCargo((String) itemMap.get("cargo"));
                            employee.setPhoto((String) itemMap.get("photo"));
                            // add to collection.
                            employees.add(employee);
                        }
                        // The server's order decides which employee is contacted. An empty list
                        // shows no_employees instead of opening a chat.
                        if (employees.size() > 0) {
                            // The intent is built with the application context but started from
                            // the activity, so no new-task flag is needed.
                            Intent intentChat = new Intent(context.getApplicationContext(), ChatActivity.class);
                            // type, biz_id and ref_id are passed on unchanged from this method's
                            // arguments.
                            intentChat.putExtra("type", type);
                            intentChat.putExtra("biz_id", bizId);
                            intentChat.putExtra("ref_id", refId);
                            // since we use only the first employee, discard the others.
                            intentChat.putExtra("usuario_id", employees.get(0).getUser().getId());
                            context.startActivity(intentChat);
                        } else {
                            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_employees), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // API error
                        Toast.makeText(context.getApplicationContext(), (String) parentMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Error connecting to server
                    Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error connecting to server
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // aqui puedo pasar parametros post si fuera necesario.
                Map<String, String> params = new HashMap<>();
                // Api requires Auth
                params.put("token", usuario.getAuthToken());
                // we want chat employees
                params.put("module", "chat");
                // Besides the token, "module" set to "chat" goes in the body.
                return params;
            }
        };
        // Add request to Volley RequestQueue.
        // set a 0 timeout...
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        // As in the other loads, the request gets a single attempt with no retries.
        requestQueue.add(sr);
    }

}

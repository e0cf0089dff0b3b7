/*
 * Loads a user's profile, a business's full details and a business's employee list from the API
 * for the FragmentActivity it is built with, through one app-wide static Volley queue. Each loader
 * sends a POST with the session's auth token, flattens the JSON reply into string maps and, on
 * status "OK", either stores the built model on the application object and shows a dialog, or
 * starts ChatActivity with the business's first employee; other outcomes end in a toast. The
 * static typedAmount helpers parse an amount typed by the user, toasting and returning null when
 * it is not a number.
 */
package ec.unomas.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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

public class HelperUtil {

    /**
     * The activity supplies resources, toasts, its fragment manager for the dialogs and the start
     * of ChatActivity.
     */
    private FragmentActivity context;
    /**
     * The cast throws ClassCastException unless the app's Application class is UNOMAS; loaded
     * models are handed on through its currentFriend and currentBiz fields.
     */
    private UNOMAS unomas;
    private String host;
    /**
     * Filled once from the session in the constructor, so a token changed later is not seen by an
     * existing helper.
     */
    private User usuario = new User();
    /**
     * Static, so every helper and every caller of getRequestQueue share the one queue across
     * activities.
     */
    private static RequestQueue requestQueue;
    
    public HelperUtil(FragmentActivity context) {
        this.context = context;
        unomas = (UNOMAS) context.getApplication();
        SessionManager session = new SessionManager(context.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        host = context.getString(R.string.api_url);
    }

    /** One request queue for the whole app, made on first use from the application context. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized keeps two threads from both seeing null and building two queues; the
        // application context stops the static queue from holding on to the activity passed in.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The amount typed in the box, or null after a toast that it is not valid, when the box is
     * empty or holds no number.
     */
    public static Double typedAmount(Context context, EditText box) {
        // Any non-numeric text, including an empty box, gets the cantidad_no_valida message.
        return typedAmount(context, box.getText(), R.string.cantidad_no_valida);
    }

    /** The amount in the text, or null after a toast with that message when it holds no number. */
    public static Double typedAmount(Context context, CharSequence text, int message) {
        try {
            // trim drops spaces around the number, so " 12.50 " gives 12.5; Java number syntax
            // such as "1e3" is accepted and gives 1000.0.
            return Double.parseDouble(text.toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(context.getApplicationContext(), context.getString(message), Toast.LENGTH_SHORT).show();
            // Callers must check for null before unboxing the result, or unboxing throws
            // NullPointerException.
            return null;
        }
    }

    /**
     * The id goes straight into the path, e.g. "42" gives host + "followers/42", and the body
     * carries only the token.
     */
    public void loadUser(String userId) {
        RequestQueue queue = getRequestQueue(context);
        String url = host + "followers/" + userId;
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject objetoJSON = new JSONObject(response);
                        // Every top-level value is kept as its string form; a nested object such
                        // as "user" becomes JSON text and is parsed again below.
                        Iterator<?> keys = objetoJSON.keys();
                        Map<String, String> resultMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            resultMap.put(key, objetoJSON.getString(key));
                        }
                        // The map value is dereferenced directly, so a reply without "status"
                        // throws NullPointerException, which the catch turns into the
                        // connection-error toast.
                        if (resultMap.get("status").equals("OK")) {
                            // "user" is that nested text, parsed here into its own flat map of
                            // strings.
                            JSONObject objeto = new JSONObject(resultMap.get("user"));
                            Iterator<?> keys2 = objeto.keys();
                            Map<String, String> data = new HashMap<>();
                            while (keys2.hasNext()) {
                                String key = (String) keys2.next();
                                data.put(key, objeto.getString(key));
                            }
                            User user = new User();
                            // Keys absent from "user" leave the matching fields null instead of
                            // failing.
                            user.setId(data.get("id"));
                            user.setFirstName(data.get("first_name"));
                            user.setLastName(data.get("last_name"));
                            user.setEmail(data.get("email"));
                            Profile profile = new Profile();
                            profile.setAvatar(data.get("avatar"));
                            Profession profession = new Profession();
                            profession.setName(data.get("profession"));
                            profile.setProfession(profession);
                            profile.setPhone(data.get("phone"));
                            // A missing or non-numeric "rank" reads as 0.
                            profile.setRank(Utils.toDouble(data.get("rank")));
                            user.setProfile(profile);

                            Friend friend = new Friend();
                            friend.setUserId(data.get("id"));
                            friend.setUser(user);
                            // Set before the dialog is created, so the friend is on the
                            // application object by the time the dialog starts.
                            unomas.currentFriend = friend;
                            ViewFriendFragment dialogFragment = new ViewFriendFragment();
                            // Showing a DialogFragment after the activity saved its state throws
                            // IllegalStateException, so a late reply skips the dialog while
                            // currentFriend is still set.
                            if (!context.getSupportFragmentManager().isStateSaved()) {
                                dialogFragment.show(context.getSupportFragmentManager(), "view_friend");
                            }
                        } else {
                            Toast.makeText(context, resultMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        // JSON errors, bad numbers and missing keys that get dereferenced all end
                        // here with the same toast a network failure gives, and no dialog is
                        // shown.
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the token is sent as a form field; the user id travels in the URL.
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        // Each default times 0 gives a 0 ms timeout, no retries and a 0 backoff multiplier, so
        // Volley sends the request once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                0f));

        queue.add(postRequest);
    }

    /**
     * Builds the whole Business in one pass; a single bad or missing required value drops the
     * reply into the catch, so nothing is stored and no dialog opens.
     */
    public void loadBusiness(String bizId) {
        RequestQueue queue = getRequestQueue(context);
        // As in loadUser, the id is appended to the path, e.g. host + "business/7".
        String url = host + "business/" + bizId;
        Log.e("URL", url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject objetoJSON = new JSONObject(response);
                        Iterator<?> keys = objetoJSON.keys();
                        Map<String, String> resultMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            resultMap.put(key, objetoJSON.getString(key));
                        }
                        if (resultMap.get("status").equals("OK")) {
                            // "biz" and, below it, "country", "city" and "business_type" each came
                            // back as JSON text from the flattening and are parsed again, one
                            // level at a time.
                            JSONObject objeto = new JSONObject(resultMap.get("biz"));
                            Iterator<?> keys2 = objeto.keys();
                            Map<String, String> biz_data = new HashMap<>();
                            while (keys2.hasNext()) {
                                String key = (String) keys2.next();
                                biz_data.put(key, objeto.getString(key));
                            }

                            Business business = new Business();
                            business.setId(biz_data.get("id"));
                            // Each nested object is copied key by key into its own small map
                            // before its model is built.
                            JSONObject objecter = new JSONObject(biz_data.get("country"));
                            Iterator<?> keysr = objecter.keys();
                            Map<String, String> cc = new HashMap<>();
                            while (keysr.hasNext()) {
                                String keyr = (String) keysr.next();
                                cc.put(keyr, objecter.getString(keyr));
                            }
                            Country country = new Country();
                            country.setId(cc.get("id"));
                            country.setName(cc.get("name"));
                            country.setExt(cc.get("ext"));
                            business.setCountry(country);
                            JSONObject objecty = new JSONObject(biz_data.get("city"));
                            Iterator<?> keysy = objecty.keys();
                            Map<String, String> ci = new HashMap<>();
                            while (keysy.hasNext()) {
                                String keyy = (String) keysy.next();
                                ci.put(keyy, objecty.getString(keyy));
                            }
                            City city = new City();
                            city.setId(ci.get("id"));
                            city.setName(ci.get("name"));
                            business.setCity(city);
                            JSONObject objectf = new JSONObject(biz_data.get("business_type"));
                            Iterator<?> keysf = objectf.keys();
                            Map<String, String> bt = new HashMap<>();
                            while (keysf.hasNext()) {
                                String keyf = (String) keysf.next();
                                bt.put(keyf, objectf.getString(keyf));
                            }
                            BusinessType businessType = new BusinessType();
                            businessType.setId(bt.get("id"));
                            businessType.setCode(bt.get("code"));
                            businessType.setName(bt.get("name"));
                            // price, lat and lng must be numeric text: "2.50" gives 2.5, while ""
                            // throws NumberFormatException and a missing key throws
                            // NullPointerException, both caught below.
                            businessType.setPrice(Double.parseDouble(bt.get("price")));
                            business.setBusinessType(businessType);
                            business.setLogo(biz_data.get("logo"));
                            business.setImage(biz_data.get("image"));
                            business.setName(biz_data.get("name"));
                            business.setActivity(biz_data.get("activity"));
                            business.setDescription(biz_data.get("description"));
                            business.setRuc(biz_data.get("ruc"));
                            business.setAccount(biz_data.get("account"));
                            business.setAddress(biz_data.get("address"));
                            business.setEmail(biz_data.get("email"));
                            business.setPhone(biz_data.get("phone"));
                            business.setWebsite(biz_data.get("website"));
                            business.setFacebook(biz_data.get("facebook"));
                            business.setTwitter(biz_data.get("twitter"));
                            business.setYoutube(biz_data.get("youtube"));
                            business.setGooglePlus(biz_data.get("google_plus"));
                            business.setInstagram(biz_data.get("instagram"));
                            business.setWhatsapp(biz_data.get("whatsapp"));
                            business.setLat(Double.parseDouble(biz_data.get("lat")));
                            business.setLng(Double.parseDouble(biz_data.get("lng")));
                            // Flags are true only for the text "1"; "0", "true" or anything else
                            // gives false, and a missing flag key throws NullPointerException.
                            business.setHomeDelivery(biz_data.get("home_delivery").equals("1"));
                            business.setTakesCc(biz_data.get("takes_cc").equals("1"));
                            business.setVerified(biz_data.get("verified").equals("1"));
                            business.setWh247(biz_data.get("wh247").equals("1"));
                            business.setEnableChat(biz_data.get("enable_chat").equals("1"));
                            business.setEnableBuy(biz_data.get("enable_buy").equals("1"));
                            business.setClose(biz_data.get("is_close").equals("1"));
                            business.setRank(Utils.toDouble(biz_data.get("rank")));
                            // followers must be whole-number text: "12" gives 12, but "12.0"
                            // throws NumberFormatException and the business is not shown.
                            business.setFollowers(Integer.parseInt(biz_data.get("followers")));

                            ArrayList<Employee> employees = new ArrayList<>();
                            // The array also arrives as text and is parsed again; "[]" simply
                            // leaves the list empty.
                            JSONArray employees_array = new JSONArray(biz_data.get("employees"));
                            for (int i = 0; i < employees_array.length(); i++) {
                                // getJSONObject throws JSONException when an element is not an
                                // object, ending the whole load in the catch.
                                JSONObject emp_objeto = employees_array.getJSONObject(i);
                                Iterator<?> emp_keys = emp_objeto.keys();
                                Map<String, String> emp_data = new HashMap<>();
                                while (emp_keys.hasNext()) {
                                    String emp_key = (String) emp_keys.next();
                                    emp_data.put(emp_key, emp_objeto.getString(emp_key));
                                }
                                Employee employee = new Employee();
                                User user = new User();
                                // Employee entries carry the user's id under "user_id", while the
                                // user reply in loadUser uses "id".
                                user.setId(emp_data.get("user_id"));
                                user.setFirstName(emp_data.get("first_name"));
                                user.setLastName(emp_data.get("last_name"));
                                Profile profile = new Profile();
                                profile.setAvatar(emp_data.get("avatar"));
                                user.setProfile(profile);
                                employee.setUser(user);
                                employee.setCargo(emp_data.get("cargo"));
                                employee.setPhoto(emp_data.get("photo"));
                                employees.add(employee);
                            }
                            business.setEmployees(employees);
                            // Stored on the application object before the dialog is created, as in
                            // loadUser.
                            unomas.currentBiz = business;
                            ViewBusinessFragment dialogFragment = new ViewBusinessFragment();
                            if (!context.getSupportFragmentManager().isStateSaved()) {
                                // Same saved-state guard as in loadUser: a late reply sets
                                // currentBiz but shows no dialog.
                                dialogFragment.show(context.getSupportFragmentManager(), "biz_profile");
                            }
                        } else {
                            Toast.makeText(context, resultMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(context, context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                0f));

        queue.add(postRequest);
    }

    /**
     * type and ref_id are not sent; they only pass through to ChatActivity as extras when an
     * employee is found.
     */
    public void loadEmployee(String biz_id, String ref_id, String type) {
        String url = host + "business/" + biz_id + "/employees";
        Log.e("URL", url);
        RequestQueue queue = getRequestQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject objetoJSON = new JSONObject(response);
                Iterator<?> keys = objetoJSON.keys();
                Map<String, String> resultMap = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    resultMap.put(key, objetoJSON.getString(key));
                }
                // Here "OK".equals tolerates a missing status, which takes the else branch.
                if ("OK".equals(resultMap.get("status"))) {
                    ArrayList<Employee> employees = new ArrayList<>();
                    // "employees" comes back as JSON array text and is parsed again.
                    JSONArray employees_array = new JSONArray(resultMap.get("employees"));
                    for (int i = 0; i < employees_array.length(); i++) {
                        JSONObject emp_objeto = employees_array.getJSONObject(i);
                        Iterator<?> emp_keys = emp_objeto.keys();
                        Map<String, String> emp_data = new HashMap<>();
                        while (emp_keys.hasNext()) {
                            String emp_key = (String) emp_keys.next();
                            emp_data.put(emp_key, emp_objeto.getString(emp_key));
                        }
                        Employee employee = new Employee();
                        User user = new User();
                        user.setId(emp_data.get("user_id"));
                        user.setFirstName(emp_data.get("first_name"));
                        user.setLastName(emp_data.get("last_name"));
                        Profile profile = new Profile();
                        profile.setAvatar(emp_data.get("avatar"));
                        user.setProfile(profile);
                        employee.setUser(user);
                        employee.setCargo(emp_data.get("cargo"));
                        employee.setPhoto(emp_data.get("photo"));
                        employees.add(employee);
                    }

                    // Only the first employee in the reply is used: with three employees listed,
                    // the first one's user id becomes the usuario_id extra; an empty list gives
                    // the no_employees toast instead.
                    if (employees.size() > 0) {
                        // The intent is built from the application context but started from the
                        // activity, which lets it join the activity's task without a new-task
                        // flag.
                        Intent in = new Intent(context.getApplicationContext(), ChatActivity.class);
                        in.putExtra("type", type);
                        in.putExtra("biz_id", biz_id);
                        in.putExtra("ref_id", ref_id);
                        in.putExtra("usuario_id", employees.get(0).getUser().getId());
                        context.startActivity(in);
                    } else
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.no_employees), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context.getApplicationContext(), resultMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Only JSON parse errors are caught in this loader and reach this toast.
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error ->
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Besides the token the body carries module=chat.
                params.put("module", "chat");
                return params;
            }
        };
        // Same single-attempt policy as the other loaders: 0 ms timeout, no retries, 0 backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                0f));

        queue.add(postRequest);
    }
}

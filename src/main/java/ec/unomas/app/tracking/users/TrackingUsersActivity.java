/*
 * Runs a screen for adding users to tracking and filtering the tracked-user list. Toolbar search
 * text is pushed into a fragment held on the application object, which then reloads. The add
 * action opens an input dialog, POSTs the entered name or phone to the account search endpoint and
 * builds a User from the reply. A confirm dialog shows that user, and confirming POSTs the user
 * and the application's current car before opening the permissions screen. Both requests carry the
 * session auth token, and a single progressDialog field tracks the blocking dialog shown while
 * each request runs.
 */
package ec.unomas.app.tracking.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Province;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search state lives in isSearchOpened, edtSeach and mSearchAction, and both network flows share
 * usuario, host and progressDialog.
 */
public class TrackingUsersActivity extends AppCompatActivity {

    /**
     * True only while the search bar replaces the title, and both handleMenuSearch and
     * onBackPressed branch on it.
     */
    private boolean isSearchOpened = false;
    /**
     * Assigned only when the search bar opens, so the close branch and doSearch can rely on it
     * being set.
     */
    private EditText edtSeach;
    /**
     * Cached in onPrepareOptionsMenu so handleMenuSearch can swap its icon between search and
     * close.
     */
    private MenuItem mSearchAction;
    /**
     * Shared application object, read for the tracked-user fragment and current car and written
     * with the found user.
     */
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Holds only the auth token, which is sent as the "token" parameter in both requests.
     */
    private User usuario = new User();
    /**
     * Base for avatar URLs, to which "/avatars/" and the file name are appended.
     */
    private String s3Url = "";
    /**
     * Endpoint paths are appended with no separator, so this resource must end in one for the URLs
     * to be valid.
     */
    private String host;
    /**
     * Replaced on every showProgress call, so the callbacks dismiss the most recently shown
     * dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_users);
        unomas = (UNOMAS) TrackingUsersActivity.this.getApplication();
        // session manager
        session = new SessionManager(getApplicationContext());
        // The auth token comes from the stored session once at creation and is not refreshed while
        // the activity lives.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plus_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is displayed, so the search item is cached before the user can tap
        // it.
        this.mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The search and add branches still fall through to the superclass call, unlike home,
        // which returns true at once.
        if (id == R.id.action_search) {
            handleMenuSearch();
        } else if (id == R.id.action_add) {
            showAccountBox();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the action bar between its title and the search_bar layout, keeping the keyboard,
     * icon and flag in step.
     */
    protected void handleMenuSearch() {
        ActionBar action = getSupportActionBar(); //get the actionbar

        if (this.isSearchOpened) { //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            //hides the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Uses the window token of the field created when the bar was opened; the flag
            // guarantees that field exists here.
            imm.hideSoftInputFromWindow(this.edtSeach.getWindowToken(), 0);

            //add the search icon in the action bar
            this.mSearchAction.setIcon(getResources().getDrawable(R.drawable.baseline_search_white_48));

            // Closing clears the fragment's query and reloads it, so the list returns to
            // unfiltered results.
            isSearchOpened = false;
            if (unomas.trackingUsersFragment != null) {
                unomas.trackingUsersFragment._search = "";
                unomas.trackingUsersFragment.reload();
            }
        } else { //open the search entry
            // The custom view must be enabled and set before getCustomView is read below, or the
            // search field lookup has no view.
            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // A new field is inflated on every open, and the listener is attached here because the
            // old one went with the previous view.
            this.edtSeach = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor
            this.edtSeach.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a search; other editor actions return
                    // false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        doSearch();
                        return true;
                    }
                    return false;
                }
            });
            // Focus is requested before showSoftInput, since SHOW_IMPLICIT acts on the field that
            // has focus.
            edtSeach.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.edtSeach, InputMethodManager.SHOW_IMPLICIT);

            mSearchAction.setIcon(getResources().getDrawable(R.drawable.baseline_close_white_48));
            isSearchOpened = true;
        }
    }

    /**
     * Back first closes an open search bar, so one back press clears the filter and a second
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (isSearchOpened) {
            handleMenuSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If the fragment is not registered on the application object, the query is dropped and
     * nothing reloads.
     */
    private void doSearch() {
        this.edtSeach.clearFocus();
        if (unomas.trackingUsersFragment != null) {
            // An empty query is passed on as is, so searching with no text behaves like closing
            // the search bar.
            unomas.trackingUsersFragment._search = edtSeach.getText().toString();
            unomas.trackingUsersFragment.reload();
        }
    }

    /**
     * Each call builds a new dialog rather than reusing one, so only the latest is reachable
     * through the field.
     */
    public void showProgress(String mensaje) {
        progressDialog = new ProgressDialog(TrackingUsersActivity.this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        // Neither back nor an outside touch can close it; only the request callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The input callback fires only on the positive button and passes the typed text on to
     * searchAccount.
     */
    public void showAccountBox() {
        new MaterialDialog.Builder(this)
                .title(R.string.search_account)
                .content(R.string.input_username_phone)
                .positiveText(R.string.search)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.search, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        searchAccount(input.toString());

                    }
                }).show();
    }

    /**
     * Sends a form POST with the token and the typed username and runs one of two listeners when
     * it completes.
     */
    public void searchAccount(final String username) {
        final TrackingUsersActivity self = this;
        self.showProgress(getResources().getString(R.string.searching));
        String url = host + "account/search";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jobj;
                // Dismissed before parsing, so the dialog closes on both success and parse
                // failure.
                self.progressDialog.dismiss();
                try {

                    // Every top-level value is read with getString, so the nested "user" object is
                    // kept as its JSON text and parsed again below.
                    jobj = new JSONObject(response);
                    Iterator<?> iterKeys = jobj.keys();
                    Map<String, String> mapeo = new HashMap<String, String>();
                    while (iterKeys.hasNext()) {
                        String key = (String) iterKeys.next();
                        String value = jobj.getString(key);
                        mapeo.put(key, value);
                    }
                    // A response without "status" is handled as a failure.
                    if ("OK".equals(mapeo.get("status"))) {
                        // Example: a reply of status OK and user {"id":"7","gender":"m"} gives a
                        // map whose user text is parsed here into id 7 and gender m.
                        jobj = new JSONObject(mapeo.get("user"));
                        iterKeys = jobj.keys();
                        Map<String, String> mapeoUser = new HashMap<String, String>();
                        while (iterKeys.hasNext()) {
                            String key = (String) iterKeys.next();
                            String value = jobj.getString(key);
                            mapeoUser.put(key, value);
                        }
                        // Keys missing from the reply leave the matching User and Profile fields
                        // null, since map lookups return null for them.
                        User foundUser = new User();
                        foundUser.setId(mapeoUser.get("id"));
                        foundUser.setFirstName(mapeoUser.get("first_name"));
                        foundUser.setLastName(mapeoUser.get("last_name"));
                        foundUser.setEmail(mapeoUser.get("email"));
                        foundUser.setUsername(mapeoUser.get("username"));
                        Profile profile = new Profile();
                        Profession profession = new Profession();
                        profession.setName(mapeoUser.get("profession"));
                        profile.setProfession(profession);
                        profile.setAvatar(mapeoUser.get("avatar"));
                        profile.setGender(mapeoUser.get("gender"));
                        profile.setDateOfBirth(mapeoUser.get("date_of_birth"));
                        profile.setPhone(mapeoUser.get("phone"));
                        Country country = new Country();
                        country.setId(mapeoUser.get("country_id"));
                        country.setName(mapeoUser.get("country_name"));
                        profile.setCountry(country);
                        Province province = new Province();
                        province.setId(mapeoUser.get("province_id"));
                        province.setName(mapeoUser.get("province_name"));
                        profile.setProvince(province);
                        City city = new City();
                        city.setId(mapeoUser.get("city_id"));
                        city.setName(mapeoUser.get("city_name"));
                        profile.setCity(city);
                        profile.setAddress(mapeoUser.get("address"));
                        foundUser.setProfile(profile);
                        // Stored on the application object before the dialog opens, so other
                        // screens see it even if the user does not confirm.
                        unomas.currentUser = foundUser;
                        self.showConfirmDialog(foundUser);
                    } else {
                        // A non-OK reply shows the server's error text, which is null if the reply
                        // has no "error" key.
                        Toast.makeText(getApplicationContext(),
                                mapeo.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Malformed JSON gets the same connection-error message as a network failure,
                    // so the two look alike to the user.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                self.progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the request body, so the token and username are
            // read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", self.usuario.getAuthToken());
                params.put("username", username);
                return params;
            }
        };
        // The default timeout with no retries and no backoff, so a slow or failed search is never
        // resent; the error listener then dismisses the progress dialog exactly once.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
        queue.add(sr);
    }

    /**
     * Shows the found user's name and avatar and calls confirmUser only when the positive button
     * is pressed.
     */
    public void showConfirmDialog(final User user) {
        MaterialDialog confirmDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.confirm_user))
                .autoDismiss(false)
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Dismissed before confirmUser so its progress dialog is not stacked over
                        // this one.
                        dialog.dismiss();
                        confirmUser(user);
                    }
                })
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).build();
        // Both views come from content_friend_request, which customView has already inflated into
        // the built dialog.
        CircularImageView avatar = (CircularImageView) confirmDialog.findViewById(R.id.avatar);
        TextView description = (TextView) confirmDialog.findViewById(R.id.description);
        description.setText(user.getFullname());
        // Gender is compared by calling equals on it, so it must be non-null; a null or
        // empty avatar falls back to a bundled image chosen by gender, with anything other than
        // "m" getting the female one.
        if (user.getProfile().getAvatar() != null && !user.getProfile().getAvatar().equals("")) {
            // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales the
            // image to the circular view.
            Picasso.get().load(s3Url + "/avatars/" + user.getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
        } else {
            if (user.getProfile().getGender().equals("m")) {
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            } else {
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }
        confirmDialog.show();
    }

    /**
     * Posts the token, the current car id and the chosen user id to the confirm endpoint, then
     * opens the permissions screen on success.
     */
    private void confirmUser(final User user) {
        final TrackingUsersActivity self = this;
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host+"tracking/users/confirm";
        Log.e("URL", url);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jobj;
                self.progressDialog.dismiss();
                try {
                    jobj = new JSONObject(response);
                    Iterator<?> iterKeys = jobj.keys();
                    Map<String, String> mapeo = new HashMap<String, String>();
                    while (iterKeys.hasNext()) {
                        String key = (String) iterKeys.next();
                        String value = jobj.getString(key);
                        mapeo.put(key, value);
                    }
                    // A non-OK reply toasts the server error and stays here, so the user can
                    // search again.
                    if ("OK".equals(mapeo.get("status"))) {
                        // This activity is not finished, so back from the permissions screen
                        // returns here.
                        Intent intent = new Intent(getApplicationContext(), TrackingPermissionsActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(self, mapeo.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure is shown as a connection error, and unlike the search flow
                    // nothing is logged.
                    Toast.makeText(self, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error no response reaches the other listener, so the dialog is
                // dismissed here as well.
                self.progressDialog.dismiss();
                Toast.makeText(self, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", self.usuario.getAuthToken());
                // Read when Volley builds the body, so unomas.currentCar must be set by then or
                // building the request throws.
                params.put("vehicle_id", self.unomas.currentCar.getId());
                params.put("user_id", user.getId());
                // log the request without the auth token
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Same policy as the search: the default timeout, and no retry, as a POST that confirms a
        // user is sent once, so a timeout cannot repeat the confirmation on the server.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
        queue.add(sr);
    }
}

/*
 * Shows the user's love-match profile state and the actions tied to it. onCreateView builds
 * usuario from session details, registers the fragment in the application's findLoveFragment
 * field, hides both layouts and calls loadLoveProfile. loadLoveProfile POSTs the auth token to
 * api_url plus "love/profile" with Volley. The reply decides whether the intro or the match layout
 * shows, whether the edit, stop and view-profile menu items show, and how the session love-profile
 * flag is set. The parsed LoveProfile is kept in a field and in the application's
 * currentLoveProfile for ParticiparActivity. Menu actions open ParticiparActivity or
 * LoveProfileActivity, or confirm and POST "love/leave", after which the profile is reloaded.
 * Requests are tagged with the fragment and cancelled in onDestroy.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.love.LoveProfileActivity;
import ec.unomas.app.love.ParticiparActivity;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.LoveMatch;
import ec.unomas.app.models.LoveProfile;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Profession;
import ec.unomas.app.models.Religion;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindLoveFragment extends Fragment {

    /**
     * Source of the stored user details and holder of the love-profile flag that
     * onPrepareOptionsMenu reads to show the match items.
     */
    SessionManager session;

    private String host;

    /**
     * Application object shared with other screens; this fragment writes findLoveFragment,
     * currentLoveProfile and currentMatch to it for the activities it starts.
     */
    private UNOMAS unomas;

    /**
     * Stays null until a reply with status OK is parsed, and a later non-OK reply leaves the last
     * parsed value in place. The participate button and the edit action choose between create and
     * edit depending on whether it is null.
     */
    private LoveProfile loveProfile = null;

    private User usuario = new User();

    /**
     * These three items are captured in onPrepareOptionsMenu so that loadLoveProfile can toggle
     * them later. If the response arrives before the menu has been prepared, they are still null
     * and only the session flag is set; onPrepareOptionsMenu then reads it.
     */
    private MenuItem  mEditMatch, mStopMatch, acciones_view_my_profile;

    /**
     * Both start hidden, and only one is made visible once a parsed reply arrives; after a network
     * or parse error both stay as they were.
     */
    private LinearLayout intro, match_wrapper;

    /**
     * Activity captured in onCreateView and used by the request callbacks for toasts, dialogs and
     * intents.
     */
    private FragmentActivity activity;

    public FindLoveFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_find_love, container, false);
        activity = getActivity();
        unomas = ((UNOMAS) getActivity().getApplication());
        // Registered here and cleared in onDestroy, but only if the field still points to this
        // instance.
        unomas.findLoveFragment = this;

        this.host = getString(R.string.api_url);

        setHasOptionsMenu(true);

        session = new SessionManager(activity.getBaseContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));

        // Country, city and profession are rebuilt as new model objects that carry only the name
        // stored in the session, which is enough for the self-view built in onOptionsItemSelected.
        usuario.getProfile().setAvatar(user.get("avatar"));
        Country country = new Country();
        country.setName(user.get("country_name"));
        usuario.getProfile().setCountry(country);
        City city = new City();
        city.setName(user.get("city_name"));
        usuario.getProfile().setCity(city);
        Profession profession = new Profession();
        profession.setName(user.get("profession_name"));
        usuario.getProfile().setProfession(profession);
        usuario.getProfile().setEdad(user.get("edad"));
        usuario.setAuthToken(user.get("auth_token"));


        intro = (LinearLayout) rootView.findViewById(R.id.intro);
        match_wrapper = (LinearLayout) rootView.findViewById(R.id.match_wrapper);

        // Kept hidden until loadLoveProfile's reply picks which one applies, so neither state
        // shows before the server answers.
        intro.setVisibility(View.GONE);
        match_wrapper.setVisibility(View.GONE);


        Button participarButton = (Button) rootView.findViewById(R.id.participar_btn);
        // With no loaded profile the user is sent to create one; otherwise the current profile is
        // shared through the application object and the same activity opens in edit mode.
        participarButton.setOnClickListener(view -> {

            if (loveProfile == null){
                Intent intent = new Intent(activity.getApplicationContext(), ParticiparActivity.class);
                intent.putExtra("action", "create");
                startActivity(intent);
            }else{
                unomas.currentLoveProfile = loveProfile;
                Intent intent = new Intent(activity.getApplicationContext(), ParticiparActivity.class);
                intent.putExtra("action", "edit");
                startActivity(intent);
            }

        });

        loadLoveProfile();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // This screen's pending requests are cancelled, so no reply reaches the closed fragment.
        HelperUtil.getRequestQueue(getContext()).cancelAll(this);
        super.onDestroy();
        // Compared with this, so a newer instance that registered itself in its own onCreateView
        // is not unregistered.
        if (unomas != null && unomas.findLoveFragment == this) unomas.findLoveFragment = null;
    }

    /**
     * Hides every item it looks up and keeps references to the edit, stop and view-profile items
     * in fields. Those three are hidden and then shown again when the session flag says a profile
     * is active, so a flag stored by an earlier load shows them before the new reply arrives. The
     * fields must be set before setMatchActionsVisible runs, because it does nothing while any of
     * them is null. Each id must exist in the prepared menu, since findItem returns null for an
     * absent id and setVisible would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mActionSearch = menu.findItem(R.id.action_search);
        MenuItem mActionAddPublication = menu.findItem(R.id.action_add_publication);
        MenuItem mActionAddFriend = menu.findItem(R.id.action_add_friend);
        MenuItem mActionEditProfile = menu.findItem(R.id.action_edit_profile);
        MenuItem mActionSuscribirNegocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem mActionDatosCliente = menu.findItem(R.id.action_datos_cliente);
        MenuItem mActionSend =  menu.findItem(R.id.action_send);
        MenuItem mActionScann =  menu.findItem(R.id.action_scann);
        MenuItem mActionBankAccounts = menu.findItem(R.id.bank_accounts);
        MenuItem mActionShippingAddresses = menu.findItem(R.id.shipping_addresses);
        MenuItem mActionFollow = menu.findItem(R.id.follow);
        MenuItem mActionAddClient = menu.findItem(R.id.action_add_client);
        MenuItem mActionFiles = menu.findItem(R.id.files);
        MenuItem mActionListeners = menu.findItem(R.id.action_listeners);
        MenuItem mActionAddListening = menu.findItem(R.id.action_add_listening);
        MenuItem mActionAddAlbum = menu.findItem(R.id.action_add_album);
        MenuItem mActionVer = menu.findItem(R.id.action_near_me);
        mActionVer.setVisible(false);
        MenuItem mActionChat = menu.findItem(R.id.action_chat);
        mActionChat.setVisible(false);
        MenuItem mActionNotifications = menu.findItem(R.id.action_notifications);
        mActionNotifications.setVisible(false);
        MenuItem mActionSearchTopic = menu.findItem(R.id.action_search_topic);
        mActionSearchTopic.setVisible(false);
        MenuItem mActionFilterTopic = menu.findItem(R.id.action_filter);
        mActionFilterTopic.setVisible(false);
        MenuItem mActionAddTopic = menu.findItem(R.id.action_add_topic);
        mActionAddTopic.setVisible(false);
        MenuItem mActionAdvancedSearch = menu.findItem(R.id.action_advanced_search);
        mActionAdvancedSearch.setVisible(false);
        mActionAddAlbum.setVisible(false);
        mActionAddListening.setVisible(false);
        mActionListeners.setVisible(false);
        mActionFiles.setVisible(false);
        mActionAddClient.setVisible(false);
        mActionFollow.setVisible(false);
        mActionShippingAddresses.setVisible(false);
        mActionBankAccounts.setVisible(false);
        mActionScann.setVisible(false);
        mActionSend.setVisible(false);
        mActionSuscribirNegocio.setVisible(false);
        mActionDatosCliente.setVisible(false);
        mActionSearch.setVisible(false);
        mActionAddPublication.setVisible(false);
        mActionAddFriend.setVisible(false);
        mActionEditProfile.setVisible(false);

        mEditMatch = menu.findItem(R.id.action_edit_match);
        mEditMatch.setVisible(false);

        mStopMatch = menu.findItem(R.id.action_stop_match);
        mStopMatch.setVisible(false);

        MenuItem mActionAddGame = menu.findItem(R.id.action_add_game);
        mActionAddGame.setVisible(false);

        MenuItem mActionConfig = menu.findItem(R.id.action_config);
        mActionConfig.setVisible(false);

        MenuItem mActionVerifyAccount = menu.findItem(R.id.action_verify_account);
        mActionVerifyAccount.setVisible(false);

        acciones_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        acciones_view_my_profile.setVisible(false);

        MenuItem mActionSolicitudes = menu.findItem(R.id.action_solicitudes);
        mActionSolicitudes.setVisible(false);

        MenuItem mActionFacebook = menu.findItem(R.id.action_facebook);
        mActionFacebook.setVisible(false);

        if (session.hasLovevProfile()){
            setMatchActionsVisible(true);
        }

        MenuItem mActionTron = menu.findItem(R.id.action_tron);
        mActionTron.setVisible(false);

        MenuItem mActionSearchImage = menu.findItem(R.id.action_search_image);
        mActionSearchImage.setVisible(false);

    }

    /**
     * Handles the three match actions and always returns the superclass result. Edit does nothing
     * until a profile has loaded. Stop only opens the confirmation dialog, and the leave request
     * is sent after the user confirms.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit_match) {

            if (loveProfile != null){
                unomas.currentLoveProfile = loveProfile;
                Intent intent = new Intent(activity.getApplicationContext(), ParticiparActivity.class);
                intent.putExtra("action", "edit");
                startActivity(intent);

            }

        }else
        if (id == R.id.action_stop_match) {

            showConfirmLeaveBox();

        }else
        if (id == R.id.action_view_my_profile) {
            // The profile may not be loaded yet even though the session flag shows the item
            if (loveProfile == null) {
                return super.onOptionsItemSelected(item);
            }
            // Builds a match entry that stands for the user: distance 0, compatibility 100, and
            // each profile photo string used as both description and filename, so two photo names
            // give two Photo objects. LoveProfileActivity receives it through the application's
            // currentMatch, not through the intent.
            LoveMatch loveMatch = new LoveMatch();
            loveMatch.setUser(usuario);
            loveMatch.setDistance(0);
            loveMatch.setCompatibility(100);
            ArrayList<Photo> photos = new ArrayList<>();

            for (String photo: loveProfile.getPhotos()){
                Photo photo_obj = new Photo();
                photo_obj.setDescription(photo);
                photo_obj.setFilename(photo);
                photos.add(photo_obj);
            }

            loveMatch.setPhotos(photos);
            loveMatch.setTouched(false);
            loveMatch.setEnable(false);

            unomas.currentMatch = loveMatch;
            Intent intent = new Intent(activity.getApplicationContext(), LoveProfileActivity.class);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for the current user's love profile and updates the layouts, the three menu
     * items and the session flag from the reply. A reply without status OK is treated as having no
     * active profile. A malformed reply or a network failure only shows a connection-error toast
     * and leaves the screen as it was.
     */
    public void loadLoveProfile() {

        String url_methodo = host + "love/profile";
        Log.e("URL", url_methodo);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        StringRequest strRequest = new StringRequest(Request.Method.POST, url_methodo,
                response -> {

                    try {
                        // Each top-level value is copied as a string, so nested values such as the
                        // profile arrive as JSON text and are parsed again below.
                        JSONObject jsonResponse = new JSONObject(response);
                        Iterator<?> keys = jsonResponse.keys();
                        Map<String,Object> map = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String datum =  jsonResponse.getString(key);
                            map.put(key, datum);
                        }

                        // A missing "status" key is handled as a failure.
                        if ("OK".equals(map.get("status"))){

                            // The profile object is flattened the same way, one level at a time,
                            // so religion, photos, location and tags are each re-parsed from their
                            // string form.
                            JSONObject UNOMASProfile = new JSONObject((String) map.get("profile"));
                            keys = UNOMASProfile.keys();
                            Map<String,Object> profile_map = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String) keys.next();
                                String datum =  UNOMASProfile.getString(key);
                                profile_map.put(key, datum);
                            }

                            loveProfile = new LoveProfile();
                            loveProfile.setId((String) profile_map.get("_id"));
                            Religion religion = new Religion();
                            JSONObject religionObj = new JSONObject((String) profile_map.get("religion"));
                            keys = religionObj.keys();
                            Map<String,Object> religion_map = new HashMap<>();
                            while( keys.hasNext() ){
                                String key = (String) keys.next();
                                String datum =  religionObj.getString(key);
                                religion_map.put(key, datum);
                            }
                            religion.setId((String) religion_map.get("id"));
                            religion.setName((String) religion_map.get("name"));
                            loveProfile.setReligion(religion);
                            List<String> photos = new ArrayList<>();
                            // Each array entry is kept in its string form, which gives a list of
                            // photo names in the order the server sent them.
                            JSONArray photosObj = new JSONArray((String) profile_map.get("photos"));
                            for(int a = 0; a < photosObj.length(); a++){
                                photos.add(photosObj.get(a).toString());
                            }
                            loveProfile.setPhotos(photos);
                            loveProfile.setType((String) profile_map.get("type"));
                            loveProfile.setBio((String) profile_map.get("bio"));
                            loveProfile.setGeo((String) profile_map.get("geo"));
                            loveProfile.setGender((String) profile_map.get("gender"));
                            // from and until arrive as text and are converted here; for example
                            // "18" and "35" become 18 and 35.
                            loveProfile.setFrom(Integer.parseInt((String) profile_map.get("from")));
                            loveProfile.setUntil(Integer.parseInt((String) profile_map.get("until")));
                            JSONArray locationObj = new JSONArray((String) profile_map.get("location"));
                            // Both default to 0. For example, a location of [-78.5, -0.2] gives
                            // longitude -78.5 and latitude -0.2, while [0, 0] leaves both at their
                            // defaults.
                            double longitud = 0, latitud = 0;
                            // Location is read as [longitude, latitude], index 0 then index 1, and
                            // kept only when the two values differ; getDouble also reads an
                            // integer entry such as 0.
                            if (locationObj.getDouble(1) != locationObj.getDouble(0)){
                                latitud = locationObj.getDouble(1);
                                longitud = locationObj.getDouble(0);
                            }
                            loveProfile.setLat(latitud);
                            loveProfile.setLng(longitud);
                            ArrayList<String> tags = new ArrayList<>();
                            JSONArray tagsObj = new JSONArray((String) profile_map.get("tags"));
                            for(int a = 0; a < tagsObj.length(); a++){
                                tags.add(tagsObj.get(a).toString());
                            }
                            loveProfile.setTags(tags);
                            // parseBoolean gives true only for the text "true", in any letter
                            // case; "false", any other text or a missing key gives false.
                            loveProfile.setIsActive(Boolean.parseBoolean((String) profile_map.get("is_active")));

                            // An active profile shows the match layout and items and sets the
                            // session flag. An inactive one shows the intro and clears the flag,
                            // the same as a reply without status OK.
                            if (loveProfile.isActive()){
                                intro.setVisibility(View.GONE);
                                match_wrapper.setVisibility(View.VISIBLE);
                                setMatchActionsVisible(true);
                                session.enableLoveProfile();
                            }else{
                                intro.setVisibility(View.VISIBLE);
                                match_wrapper.setVisibility(View.GONE);
                                setMatchActionsVisible(false);
                                session.disableLoveProfile();
                            }

                            // Shared whether the profile is active or not, so ParticiparActivity
                            // edits the latest parsed profile.
                            unomas.currentLoveProfile = loveProfile;

                        }else{
                            intro.setVisibility(View.VISIBLE);
                            match_wrapper.setVisibility(View.GONE);
                            setMatchActionsVisible(false);
                            session.disableLoveProfile();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            // Sends the auth token as a form parameter named token, the request's only parameter.
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        // Maximum retries is zero, so a failed request goes to the error callback and is not sent
        // again.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        // Tagged with the fragment so that onDestroy can cancel it through cancelAll(this).
        strRequest.setTag(this);
        queue.add(strRequest);

    }

    /**
     * The leave request is sent only from the positive button; cancel just closes the dialog.
     */
    private void showConfirmLeaveBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.leave_love_match)
                .content(R.string.confirm_leave_love_match)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> leaveLoveMatch())
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the token to love/leave. On status OK it reloads the profile, so the layouts, menu
     * items and session flag follow the server's new state; otherwise it shows the reply's error
     * text.
     */
    private void leaveLoveMatch(){
        String url_methodo = host + "love/leave";
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        StringRequest strRequest = new StringRequest(Request.Method.POST, url_methodo,
                response -> {

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        Iterator<?> keys = jsonResponse.keys();
                        Map<String,Object> map = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String datum =  jsonResponse.getString(key);
                            map.put(key, datum);
                        }

                        if ("OK".equals(map.get("status"))){
                            loadLoveProfile();
                        }else{
                            Toast.makeText(activity.getApplicationContext(), (CharSequence) map.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        strRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        strRequest.setTag(this);
        queue.add(strRequest);

    }

    /**
     * Returns early while any of the three items is still null, so it has no effect before the
     * menu is prepared. When it runs, all three get the same visibility.
     */
    private void setMatchActionsVisible(boolean visible) {
        if (mEditMatch == null || mStopMatch == null || acciones_view_my_profile == null) {
            return;
        }
        mEditMatch.setVisible(visible);
        mStopMatch.setVisible(visible);
        acciones_view_my_profile.setVisible(visible);
    }

}

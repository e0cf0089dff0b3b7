/*
 * Shows the signed-in user's albums in a grid and lets them create, rename, change the visibility
 * of, delete and open an album. onCreateView reads the session token and the base URLs, then
 * loadAlbums posts the token to the albums endpoint, turns the JSON reply into Album, Photo and
 * Video objects, and fillAlbums binds a fresh adapter over them. Each of the four write operations
 * (create, rename, visibility, delete) shows the shared progress dialog, posts the token to its
 * own album endpoint, and on a status of "OK" reloads through loadAlbums. The inner adapter routes
 * row taps back into the fragment's dialogs and into the gallery screen, passing the chosen album
 * through the application object's currentAlbum field.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.gallery.GalleryActivity;
import ec.unomas.app.models.Album;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.utils.RoundedCornersTransform;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method depends on activity, host and usuario, which are set in onCreateView, so
 * none of them may run before the view has been created.
 */
public class MyGalleryFragment extends Fragment {

    /**
     * Holds only the id and auth token copied from the session; the token is sent as the "token"
     * form field in every request below.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    private FragmentActivity activity;
    /**
     * host is the prefix of every API endpoint, for example host + "albums"; s3 is the prefix the
     * adapter uses to build cover image URLs.
     */
    private String host, s3;

    private GridView gridView;
    /**
     * A successful load replaces this list instead of clearing it, so an adapter built over the
     * previous list keeps showing that list until fillAlbums binds a new adapter.
     */
    private ArrayList<Album> albums;
    /**
     * The dialogs are kept in fields so that a request callback can close them on success; both
     * use autoDismiss(false), so nothing else closes them except Cancel.
     */
    private MaterialDialog albumDialog;
    private MaterialDialog editAlbumDialog;
    /**
     * Shared by all write operations: each showProgress call overwrites it, and the callbacks
     * dismiss whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;

    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_photos, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application object; onDestroy clears the reference again.
        unomas.myGalleryFragment = this;

        activity = getActivity();

        session = new SessionManager(activity.getApplicationContext());
        // The id and token are read before loadAlbums is queued, because that request's getParams
        // reads usuario's token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        gridView = (GridView) view.findViewById(R.id.grid_view);

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        albums = new ArrayList<>();

        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // The first load is asynchronous, so the grid is empty when the view is returned and is
        // filled once the response arrives.
        loadAlbums();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only while it still points at this instance, so a newer
        // instance that has already registered itself keeps its reference.
        if (unomas != null && unomas.myGalleryFragment == this) unomas.myGalleryFragment = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is shared with the host activity, so this fragment hides every item it knows
        // of. Each findItem result is used directly, which relies on every one of these ids being
        // present in the inflated menu.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final MenuItem action_add_publication = menu.findItem(R.id.action_add_publication);
        final MenuItem action_add_friend = menu.findItem(R.id.action_add_friend);
        final MenuItem action_edit_profile = menu.findItem(R.id.action_edit_profile);
        final MenuItem action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        final MenuItem action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        final MenuItem action_send = menu.findItem(R.id.action_send);
        final MenuItem action_scann = menu.findItem(R.id.action_scann);
        final MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        final MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        final MenuItem follow = menu.findItem(R.id.follow);
        final MenuItem action_add_client = menu.findItem(R.id.action_add_client);
        final MenuItem files = menu.findItem(R.id.files);
        final MenuItem action_listeners = menu.findItem(R.id.action_listeners);
        final MenuItem action_add_listening = menu.findItem(R.id.action_add_listening);
        final MenuItem action_add_album = menu.findItem(R.id.action_add_album);

        menu.findItem(R.id.action_near_me).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        menu.findItem(R.id.action_search_topic).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_add_topic).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);

        // Add album is the only item made visible; selecting it reaches onOptionsItemSelected.
        action_add_album.setVisible(true);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        action_add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        action_scann.setVisible(false);
        action_send.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
        searchItem.setVisible(false);
        action_add_publication.setVisible(false);
        action_add_friend.setVisible(false);
        action_edit_profile.setVisible(false);

        menu.findItem(R.id.action_edit_match).setVisible(false);
        menu.findItem(R.id.action_stop_match).setVisible(false);
        menu.findItem(R.id.action_add_game).setVisible(false);
        menu.findItem(R.id.action_config).setVisible(false);
        menu.findItem(R.id.action_verify_account).setVisible(false);
        menu.findItem(R.id.action_view_my_profile).setVisible(false);
        menu.findItem(R.id.action_solicitudes).setVisible(false);
        menu.findItem(R.id.action_facebook).setVisible(false);
        menu.findItem(R.id.action_tron).setVisible(false);
        menu.findItem(R.id.action_search_image).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the add-album item is handled here; every other id falls through to the superclass.
        if(id == R.id.action_add_album){

            showCreateAlbumBox();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showCreateAlbumBox(){

        // autoDismiss(false) keeps the dialog open after the positive button is pressed so that
        // validation errors can be shown. It closes only through Cancel, or through createAlbum's
        // success callback via albumDialog.
        albumDialog = new MaterialDialog.Builder(activity)
                .title(R.string.create_album)
                .customView(R.layout.content_album, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.create)
                .onPositive((dialog, which) -> {

                    EditText name = (EditText) dialog.findViewById(R.id.name);
                    RadioButton createPublico = (RadioButton) dialog.findViewById(R.id.publico);
                    RadioButton createPrivado = (RadioButton) dialog.findViewById(R.id.privado);

                    // The checks run in order, so only the first problem is reported per press: a
                    // name of "   " trims to empty and gets the field error, while "  Trip  "
                    // passes as "Trip" and the privacy choice is checked next.
                    if (name.getText().toString().trim().isEmpty()) {
                        name.setError(getResources().getString(R.string.error_field_required));
                    }
                    else if(!createPublico.isChecked() && !createPrivado.isChecked()){
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.select_privacy), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // By this point one of the two buttons is checked, so passing the public
                        // button's state yields false exactly when the private button is the one
                        // chosen.
                        createAlbum(name.getText().toString().trim(), createPublico.isChecked());
                    }

                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog on each call and stores it in
     * progressDialog so that the request callbacks can dismiss it. The transparent window
     * background leaves only the style's own drawing visible. A NullPointerException thrown during
     * setup is swallowed, and the dialog is then not shown.
     */
    public void showProgress(String message){

        try{

            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        catch (NullPointerException e) {}
    }

    /**
     * Posts the new album to host + "albums/store"; on a status of "OK" it closes the create
     * dialog and reloads the grid, and otherwise it shows the server's error text.
     */
    private void createAlbum(String album_name, boolean is_public) {

        showProgress(getResources().getString(R.string.creating));

        String url = host + "albums/store";

        Log.e("URL", url);

        // The app-wide request queue is used for each call, and the same is done in every request
        // method here.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest StringRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                // The spinner is closed before parsing, so it goes away on any response, including
                // one that cannot be parsed.
                progressDialog.dismiss();

                try{

                    JSONObject dato = new JSONObject(response);

                    // Flattens the top-level JSON object into strings with getString, so nested
                    // arrays or objects are stored as their JSON text. A reply such as
                    // {"status":"OK"} gives status = "OK", which must match exactly.
                    Iterator<?> keys = dato.keys();
                    Map<String, String> responseMap = new HashMap<String, String>();

                    while( keys.hasNext() ){
                        String key = (String) keys.next();
                        String value = dato.getString(key);
                        responseMap.put(key, value);
                    }
                    String status = responseMap.get("status");

                    if ("OK".equals(status)) {

                        // The create dialog is closed only on success; when the server returns an
                        // error it stays open with the typed name, so the user can try again.
                        albumDialog.dismiss();
                        loadAlbums();
                    }
                    else{

                        String message = responseMap.get("error");
                        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                    // A body that is not valid JSON is reported with the same message as a network
                    // failure.
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                // The dialog is dismissed before the detachment check, so the spinner closes even
                // when the toast is skipped.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        )
        {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields; visibility travels as "1" for public and "0" for private.
                params.put("token", usuario.getAuthToken());
                params.put("name", album_name);
                params.put("is_public", is_public ? "1" : "0");

                return params;
            }
        };

        // DefaultRetryPolicy(0, 0, 0.0F) allows zero retries, so a failed POST is not sent a
        // second time.
        StringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(StringRequest);
    }

    /**
     * Posts only the token to host + "albums" and rebuilds the album list from the reply; every
     * write operation calls this again after it succeeds.
     */
    public void loadAlbums(){

        String url = host + "albums";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest justificationRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The callback can arrive after the fragment has left its activity; in that
                    // case the reply is dropped before any parsing or UI work happens.
                    if (getActivity() == null) return;

                    try{

                        JSONObject dato = new JSONObject(response);

                        Iterator<?> keys = dato.keys();
                        Map<String, String> responseMap = new HashMap<String, String>();

                        while( keys.hasNext() ){

                            String key = (String) keys.next();
                            String value = dato.getString(key);
                            responseMap.put(key, value);
                        }

                        String status = responseMap.get("status");

                        if ("OK".equals(status)) {

                            // A fresh list is built, so the adapter currently bound keeps the
                            // previous list until fillAlbums runs.
                            albums = new ArrayList<Album>();
                            // The "albums" value is JSON text produced by the flattening above and
                            // is parsed again here; each row, and each photo and video in it, is
                            // flattened the same way.
                            JSONArray albumsJson = new JSONArray(responseMap.get("albums"));

                            for (int i = 0; i<albumsJson.length(); i++) {

                                JSONObject row = albumsJson.getJSONObject(i);

                                Iterator<?> rowKeys = row.keys();
                                Map<String, String> rowMap = new HashMap<String, String>();

                                while( rowKeys.hasNext() ){

                                    String key = (String) rowKeys.next();
                                    String value = row.getString(key);
                                    rowMap.put(key, value);
                                }

                                Album album = new Album();

                                album.setId(rowMap.get("_id"));
                                album.setName(rowMap.get("name"));
                                // Boolean.parseBoolean returns true only for the text "true",
                                // ignoring case, so a value of "1" or a missing key both give
                                // false; the photo and video valid flags follow the same rule.
                                album.setIsPublic(Boolean.parseBoolean(rowMap.get("is_public")));

                                List<Photo> photos = new ArrayList<Photo>();
                                // The photos keep the order in which the server listed them; the
                                // adapter takes the last entry as the album cover.
                                JSONArray photosJson = new JSONArray(rowMap.get("photos"));

                                for (int ii = 0; ii<photosJson.length(); ii++) {

                                    JSONObject photoRowJson = photosJson.getJSONObject(ii);

                                    Iterator<?> photoRowJsonKeys = photoRowJson.keys();
                                    Map<String, String> photoRowJsonMap = new HashMap<String, String>();

                                    while( photoRowJsonKeys.hasNext() ){
                                        String key = (String) photoRowJsonKeys.next();
                                        String value = photoRowJson.getString(key);
                                        photoRowJsonMap.put(key, value);
                                    }

                                    Photo photo = new Photo();
                                    photo.setFilename(photoRowJsonMap.get("filename"));
                                    photo.setDescription(photoRowJsonMap.get("description"));
                                    photo.setValid(Boolean.parseBoolean(photoRowJsonMap.get("valid")));
                                    photo.setCreated(photoRowJsonMap.get("created"));

                                    photos.add(photo);
                                }

                                album.setPhotos(photos);

                                List<Video> videos = new ArrayList<Video>();
                                JSONArray videosJson = new JSONArray(rowMap.get("videos"));

                                for (int ii = 0; ii<videosJson.length(); ii++) {

                                    JSONObject videoRowJson = videosJson.getJSONObject(ii);

                                    Iterator<?> videoRowJsonKeys = videoRowJson.keys();
                                    Map<String, String> videoRowJsonMap = new HashMap<String, String>();

                                    while( videoRowJsonKeys.hasNext() ){
                                        String key = (String) videoRowJsonKeys.next();
                                        String value = videoRowJson.getString(key);
                                        videoRowJsonMap.put(key, value);
                                    }

                                    Video video = new Video();
                                    video.setFilename(videoRowJsonMap.get("filename"));
                                    video.setThumbnail(videoRowJsonMap.get("thumbnail"));
                                    video.setDuration(videoRowJsonMap.get("duration"));
                                    video.setDescription(videoRowJsonMap.get("description"));
                                    video.setValid(Boolean.parseBoolean(videoRowJsonMap.get("valid")));
                                    video.setCreated(videoRowJsonMap.get("created"));

                                    videos.add(video);
                                }

                                album.setVideos(videos);

                                albums.add(album);
                            }

                            // The grid is rebound only after every row has parsed; if a
                            // JSONException occurs midway, the old adapter and its old list stay
                            // on screen and the connection error toast is shown.
                            fillAlbums();
                        }
                        else{

                            // On a status other than "OK", the server's "error" text is shown
                            // exactly as it was received.
                            String message = responseMap.get("error");
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
        )
        {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        justificationRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(justificationRequest);
    }

    /**
     * A new adapter is bound on each load, wrapping the albums list that is current at that
     * moment.
     */
    private void fillAlbums() {

        CustomListAdapter adapter = new CustomListAdapter(activity, albums);
        gridView.setAdapter(adapter);
    }

    /**
     * build() is used instead of show() so that the name field can be filled with the current name
     * before the dialog appears; autoDismiss(false) keeps it open when the name is empty.
     */
    private void showUpdateAlbumName(Album album){

        editAlbumDialog = new MaterialDialog.Builder(activity)
                .title(R.string.edit_album_name)
                .customView(R.layout.content_album_edit, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.update)
                .onPositive((dialog, which) -> {

                    EditText name = (EditText) dialog.findViewById(R.id.name);

                    if (name.getText().toString().trim().isEmpty()) {
                        name.setError(getResources().getString(R.string.error_field_required));
                    }
                    else{
                        // The album here is the one the row held when the dialog was opened; the
                        // trimmed text becomes the new name.
                        updateAlbumName(album, name.getText().toString().trim());
                    }

                })
                .negativeText(getResources().getString(R.string.cancel))
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        EditText name = (EditText) editAlbumDialog.findViewById(R.id.name);
        name.setText(album.getName());

        editAlbumDialog.show();
    }

    private void updateAlbumName(Album album, String name) {

        showProgress(getResources().getString(R.string.updating));

        // The album id is part of the path: an id of "a1" gives host + "albums/a1/name", and the
        // new name travels as a form field.
        String url = host + "albums/" + album.getId() + "/name";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest StringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();

                    try{

                        JSONObject dato = new JSONObject(response);

                        Iterator<?> keys = dato.keys();
                        Map<String, String> responseMap = new HashMap<String, String>();

                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String value = dato.getString(key);
                            responseMap.put(key, value);
                        }
                        String status = responseMap.get("status");

                        if ("OK".equals(status)) {

                            // The success toast appears as soon as the reload is queued, not after
                            // the grid has been refreshed.
                            editAlbumDialog.dismiss();
                            loadAlbums();

                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.updated), Toast.LENGTH_SHORT).show();
                        }
                        else{

                            String message = responseMap.get("error");
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("name", name);

                return params;
            }
        };

        StringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(StringRequest);
    }

    /**
     * Only the token is sent; no target visibility is included, so the state shown after the
     * reload comes entirely from the server's reply.
     */
    private void updateAlbumPub(Album album) {

        showProgress(getResources().getString(R.string.updating));

        String url = host + "albums/" + album.getId() + "/public";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest StringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    try{

                        JSONObject dato = new JSONObject(response);

                        Iterator<?> keys = dato.keys();
                        Map<String, String> responseMap = new HashMap<String, String>();

                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String value = dato.getString(key);
                            responseMap.put(key, value);
                        }

                        String status = responseMap.get("status");

                        if ("OK".equals(status)) {

                            // loadAlbums builds new Album objects and never changes the one passed
                            // in here, so the check below still reads the visibility from before
                            // the change.
                            loadAlbums();

                            // album still holds the old visibility, so report the toggled one
                            if(album.getIsPublic()){
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.album_private), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.album_public), Toast.LENGTH_SHORT).show();
                            }

                        }
                        else{

                            String message = responseMap.get("error");
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        StringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(StringRequest);
    }

    /**
     * A plain confirmation dialog with default dismissal: either button closes it, and only the
     * positive button starts the delete request.
     */
    private void deleteAlbumDialog(Album album){

        new MaterialDialog.Builder(activity)
                .title(R.string.delete_album)
                .content(R.string.confirm_delete_album)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> {
                    destroyAlbum(album);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    private void destroyAlbum(Album album) {

        showProgress(getResources().getString(R.string.deleting));

        // For example, an id of "a1" posts to host + "albums/a1/destroy" with only the token.
        String url = host + "albums/" + album.getId() + "/destroy";

        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest StringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();

                    if (getActivity() == null) return;
                    try{

                        JSONObject dato = new JSONObject(response);

                        Iterator<?> keys = dato.keys();
                        Map<String, String> responseMap = new HashMap<String, String>();

                        while( keys.hasNext() ){
                            String key = (String) keys.next();
                            String value = dato.getString(key);
                            responseMap.put(key, value);
                        }
                        String status = responseMap.get("status");

                        if ("OK".equals(status)) {

                            // Reloading is what removes the deleted album from the grid; nothing
                            // is removed from the local list directly.
                            loadAlbums();
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        }
                        else{

                            String message = responseMap.get("error");
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        StringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(StringRequest);
    }

    /**
     * Binds one album per grid cell, showing its cover, name and visibility icon, and wires the
     * cell's taps back to the fragment's methods.
     */
    private class CustomListAdapter extends BaseAdapter
    {
        private ArrayList<Album> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Album> listData){
            // The adapter keeps a reference to the list it is given, not a copy of it.
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            // A recycled view brings its ViewHolder in its tag, so the findViewById lookups run
            // only once, when a row is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_albums, null);
                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.icon_public = (ImageView) convertView.findViewById(R.id.icon_public);
                holder.add_photo = (ImageView) convertView.findViewById(R.id.add_photo);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // holder.album is set again on every bind, and each listener reads the album through
            // the view's tag when the click happens, so a recycled row always acts on the album it
            // currently shows.
            holder.album = listData.get(position);

            // cover is the album's most recent photo
            if(listData.get(position).getPhotos().size()>0){

                holder.image.setVisibility(View.VISIBLE);
                Picasso.get()
                    .load(s3 + "/photos/" + listData.get(position).getPhotos().get(listData.get(position).getPhotos().size()-1).getFilename())
                        .transform(new RoundedCornersTransform())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                holder.add_photo.setVisibility(View.GONE);
            }
            else{
                // An empty album hides the image and shows the add-photo icon; the image's
                // listeners cannot be reached then, but the row's own listeners still open the
                // gallery or offer deletion.
                holder.image.setVisibility(View.GONE);
                holder.add_photo.setVisibility(View.VISIBLE);
            }

            holder.name.setText(listData.get(position).getName());
            // Each clickable child carries the holder in its tag so its listener can find the
            // bound album.
            holder.name.setTag(holder);

            holder.name.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                showUpdateAlbumName(h.album);
            });

            // Public albums get the globe icon and private ones the lock icon; tapping the icon
            // asks the server to change the album's visibility.
            if(listData.get(position).getIsPublic()){
                holder.icon_public.setImageDrawable(getResources().getDrawable(R.drawable.baseline_language_white_24));
            }
            else{
                holder.icon_public.setImageDrawable(getResources().getDrawable(R.drawable.baseline_lock_white_24));
            }

            holder.icon_public.setTag(holder);
            holder.icon_public.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                updateAlbumPub(h.album);
            });

            holder.image.setTag(holder);
            holder.image.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                // The album is stored on the application object before the gallery activity is
                // started, so it is already in place when that screen starts.
                unomas.currentAlbum = h.album;
                startActivity(new Intent(activity.getApplicationContext(), GalleryActivity.class));
            });
            holder.image.setOnLongClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                deleteAlbumDialog(h.album);
                return true;
            });

            // The row-level listeners do the same as the image's listeners, so taps on the row
            // outside its own clickable children also open the album, and long presses offer
            // deletion.
            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                unomas.currentAlbum = h.album;
                startActivity(new Intent(activity.getApplicationContext(), GalleryActivity.class));
            });
            convertView.setOnLongClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                deleteAlbumDialog(h.album);
                return true;
            });

            return convertView;
        }

        /**
         * Caches the views of one inflated row together with the album currently bound to it; the
         * listeners reach it through view tags.
         */
        class ViewHolder {

            TextView name;
            ImageView image, add_photo, icon_public;
            Album album;
        }
    }
}

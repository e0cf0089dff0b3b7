/*
 * Shows the signed-in user's notifications as a paged list and turns a tap on a row into the
 * action its data describes: a map screen, an order, chat, profile, topic or newsfeed screen, or a
 * dialog that confirms, accepts or rejects a request. Pages of limit rows come from the
 * notifications endpoint through ItemInteractionListener, which posts the session token with limit
 * and skip, and fillList turns each returned row into a Notification whose data entries each carry
 * one name and value. ItemViewHolder draws each row from those entries and routes its clicks;
 * markAsRead, the dialog builders and their request methods then call the API, several of them
 * ending in reload, which fetches the first page again. State shared across these paths lives in
 * fields: mItemList is the list the adapter shows, skip is the next page offset, progressDialog is
 * the spinner that response handlers dismiss, and currentAlbum, album_btn and albums_dialog link
 * the confirm dialog to the album picker.
 */
package ec.unomas.app.notifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.love.LoveMatchActivity;
import ec.unomas.app.models.Album;
import ec.unomas.app.models.Dict;
import ec.unomas.app.models.Notification;
import ec.unomas.app.models.Topic;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.NewsfeedActivity;
import ec.unomas.app.orders.DeliverActivity;
import ec.unomas.app.orders.DeliveryActivity;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.topics.TopicChatActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on RecyclerFragment typed to Notification, from which this class uses the origin and
 * header adapters, the refresh layout and the InteractionListener base that the paging calls go
 * through.
 */
public class NotificationsFragment extends RecyclerFragment<Notification> {
    /**
     * Application object; onCreate stores this fragment in its notificationsFragment field and
     * onDestroy clears it, so the live instance can be reached through the application while it
     * exists.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    /**
     * Read once in onCreate to copy the auth token and language into usuario; it is not consulted
     * again.
     */
    SessionManager session;
    private FragmentManager fragmentManager;
    /**
     * Album picked in the album picker. showConfirmDialog resets it to null, a row click in
     * AlbumsListAdapter sets it, and confirmRequest adds its id as album_id only while it is not
     * null.
     */
    private Album currentAlbum = null;
    /**
     * The one list object the adapter shows, handed over in onViewCreated and never reassigned. A
     * refresh replaces its contents, requestMore appends to it and markAsRead flips the archive
     * flag of one of its items in place.
     */
    private List<Notification> mItemList = new ArrayList<>();
    /**
     * Album picker currently open, kept in a field so the row click inside AlbumsListAdapter can
     * dismiss it.
     */
    private MaterialDialog albums_dialog;

    /**
     * storageUrl is the base for every image path, joined as storageUrl + "/avatars/" + file and
     * the like; host is the API base and is joined with no separator added, as in host +
     * "notifications".
     */
    private String storageUrl = "", host;
    /**
     * Page size and offset for the notifications endpoint. A refresh sends skip 0; a full page of
     * 20 rows moves skip to 20, so the next requestMore sends skip 20, and a page of, say, 7 rows
     * ends paging.
     */
    private int limit = 20, skip = 0;
    /**
     * Holds only the auth token and language taken from the session; the token goes out as the
     * "token" parameter of every request this class sends.
     */
    private User usuario = new User();

    /**
     * Spinner created by showProgress. The field holds only the latest one, and each response or
     * error handler dismisses whatever it holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Album button of the current confirm dialog, set in showConfirmDialog for type "cuartos";
     * AlbumsListAdapter writes the picked album's name onto it.
     */
    private Button album_btn;

    /**
     * Takes no arguments; all setup happens in onCreate, which reads the session and resources
     * rather than fragment arguments.
     */
    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached because request callbacks, dialog builders and intents use it
        // directly later on.
        this.activity = getActivity();
        unomas = (UNOMAS) this.activity.getApplication();
        // Registers this instance on the application object; onDestroy removes it only if it is
        // still this instance.
        unomas.notificationsFragment = NotificationsFragment.this;
        session = new SessionManager(getActivity().getApplicationContext());
        // Session values are copied once here, so a token that changes in the session later is not
        // seen until the fragment is created again.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));
        usuario.getProfile().setLang(user.get("lang"));

        // Both bases come from string resources, so the endpoints and image locations are set per
        // build rather than in code.
        storageUrl = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    /**
     * A default LinearLayoutManager gives a single vertical column of rows.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clears the application's reference when this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance that registered itself after this one from
        // losing its registration.
        if (unomas.notificationsFragment == this) unomas.notificationsFragment = null;
    }

    /**
     * Wires the view after the base class has built it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Taken from the hosting activity once the view exists.
        fragmentManager = activity.getSupportFragmentManager();

        // The adapter receives mItemList itself; later code changes that list in place and then
        // calls notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);

        getHeaderAdapter().notifyDataSetChanged();

        // Sets how pull distance is converted for the refresh gesture, using the app's own
        // converter class.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    /**
     * Supplies the adapter the base class uses for the list.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous subclass whose initializer block registers one view type: any Notification
        // item is drawn by an ItemViewHolder, whose constructor takes the parent ViewGroup and so
        // matches the ItemViewHolder::new reference.
        return new RecyclerListAdapter() {
            {
                addViewType(Notification.class, ItemViewHolder::new);
            }
        };
    }

    /**
     * Gives the base class the listener that loads and pages notifications.
     */
    @Override
    protected RecyclerFragment<Notification>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Fetches the first page again after a topic join, a confirm or a delete succeeds. Each call
     * builds a new listener, whose requestRefresh resets skip to 0 and replaces the list contents
     * once the response arrives.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Both request methods post the same endpoint with the same parameters; they differ only in
     * whether skip is reset first and whether the returned rows replace or extend mItemList.
     */
    private class ItemInteractionListener extends InteractionListener {
        private ItemInteractionListener() {
            super();
        }

        /**
         * Loads the first page, resets paging state and reports the outcome back to the base
         * listener.
         */
        @Override
        public void requestRefresh() {
            // Reset before the request is queued; getParams reads skip when Volley builds the
            // body, so this request asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "notifications";
            Log.e("URL", url);
            // A POST whose form body comes from getParams below, carrying token, limit and skip.
            StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // When the fragment has been detached by the time the response arrives, the
                    // response is dropped and neither the list nor the listener state is touched.
                    if (getActivity() == null) return;
                    try {
                        // Every top-level value is flattened to a string with getString, so nested
                        // arrays and objects arrive as JSON text and are parsed a second time
                        // where they are used.
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        // Only an exact "OK" counts as success; a missing status gives null and
                        // takes the failure branch.
                        if ("OK".equals(resultado)){
                            // Skip advances before the list changes, so a requestMore issued from
                            // here asks for the page after this one.
                            skip += limit;

                            // The notifications value was stored as text in responseMap and is
                            // parsed into an array here; a missing or non-array value throws and
                            // lands in the catch below.
                            JSONArray notifications = new JSONArray(responseMap.get("notifications"));

                            List<Notification> mList = fillList(notifications);

                            // Clearing and refilling keeps the same list object the adapter was
                            // given, instead of handing it a new one.
                            mItemList.clear();
                            mItemList.addAll(mList);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A page shorter than limit means the server has no more rows. With
                            // limit 20, a page of 20 calls the base requestMore, a page of 19
                            // completes; a full last page is followed by one more request that
                            // returns 0 rows and then completes.
                            if (notifications.length() < limit){
                                requestComplete();
                            }else {
                                // Inside a lambda, super refers to the superclass of the enclosing
                                // ItemInteractionListener, so this runs InteractionListener's
                                // requestMore and not the override below; no request is sent from
                                // here.
                                super.requestMore();
                            }

                        } else {
                            // A well-formed reply with a status other than "OK" is reported as a
                            // failure without a toast.
                            requestFailure();
                        }
                    } catch (JSONException err){
                        // A malformed reply is reported as a failure and also shown to the user as
                        // a connection error.
                        err.printStackTrace();
                        requestFailure();
                        Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> requestFailure()){
                // Called when the request body is built, so it sends the field values current at
                // that moment.
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Volley's default timeout and no retries, so a failed or stalled request is reported
            // once through requestFailure and never sent again.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(getRequest);
        }

        /**
         * Loads the page at the current skip and appends it; unlike requestRefresh it leaves skip
         * untouched before sending.
         */
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "notifications";
            StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // Same detached-fragment guard as the refresh response.
                            if (getActivity() == null) return;
                            try {
                                JSONObject obj = new JSONObject(response);

                                Iterator<String> keys = obj.keys();
                                Map<String, String> responseMap = new HashMap<>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    responseMap.put(key, obj.getString(key));
                                }
                                String resultado = responseMap.get("status");
                                if ("OK".equals(resultado)){
                                    // Moves the offset one page on, e.g. from 20 to 40, before the
                                    // rows are added.
                                    skip += limit;

                                    JSONArray notifications = new JSONArray(responseMap.get("notifications"));

                                    List<Notification> mList = fillList(notifications);

                                    // Appends after the rows already shown, so the list grows in
                                    // server order.
                                    mItemList.addAll(mList);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // Same end-of-data test as the refresh path: fewer than limit
                                    // rows completes paging.
                                    if (notifications.length() < limit){
                                        requestComplete();
                                    }else {
                                        // Inside the anonymous Response.Listener a bare super
                                        // would mean that anonymous class, so the qualified
                                        // ItemInteractionListener.super is needed to reach
                                        // InteractionListener's requestMore.
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    // A non-OK status reports failure and leaves the list and skip
                                    // as they were.
                                    requestFailure();
                                }
                            } catch (JSONException err){
                                err.printStackTrace();
                                requestFailure();
                                Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error, whether a timeout, an HTTP error status or no
                            // connection, is reported to the base listener the same way.
                            requestFailure();
                        }
                    }
            ){
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(getRequest);
        }
    }

    /**
     * One row of the list. The constructor finds the views once, and bind fills them from a
     * Notification and attaches the click and long-click handlers.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Notification> {
        private final RelativeLayout _item;
        private final ImageView _image;
        private final TextView _title, _description, _time_ago;

        ItemViewHolder(ViewGroup parent) {
            // Inflating with the parent but without attaching lets the row take layout params from
            // the RecyclerView while leaving the RecyclerView to add the view itself.
            super(LayoutInflater.from(activity).inflate(R.layout.list_notifications, parent, false));

            _item = itemView.findViewById(R.id.item);
            _title = itemView.findViewById(R.id.title);
            _description = itemView.findViewById(R.id.description);
            _time_ago = itemView.findViewById(R.id.time_ago);
            // The layout's image view must be a RoundedImageView for this cast to succeed; the
            // field keeps it as a plain ImageView.
            _image = (RoundedImageView) itemView.findViewById(R.id.image);
        }
        /**
         * Draws one notification and attaches its handlers; called again each time the row is
         * reused for another item.
         */
        @Override
        public void bind(final Notification rowData, int index) {
            _title.setText(rowData.getTitle());
            _description.setText(rowData.getDescription());
            // Unread rows have a bold description and archived rows a normal one. Both branches
            // are needed because rows are recycled: without the normal branch, a row last bound to
            // an unread item would stay bold.
            if (rowData.getIsArchive()){
                // Typeface.create with NORMAL builds a non-bold face from the current one,
                // replacing a bold face left by an earlier bind.
                _description.setTypeface(Typeface.create(_description.getTypeface(), Typeface.NORMAL));
            }else {
                _description.setTypeface(_description.getTypeface(), Typeface.BOLD);
            }
            _time_ago.setText(Utils.timeAgo(rowData.getCreatedAt()));
            // Each value stays empty when its entry is absent, and every later test treats the
            // empty string as absent.
            String module = "", avatar = "", image = "", photo = "", type = "", logo = "";

            // Scans all entries; when a name appears more than once, the last value wins.
            for (Dict data : rowData.getData()) {
                if (data.getName().equals("module")) {
                    module = data.getValue();
                }
                if (data.getName().equals("type")) {
                    type = data.getValue();
                }
                if (data.getName().equals("avatar")) {
                    avatar = data.getValue();
                }
                if (data.getName().equals("image")) {
                    // For image and photo the literal text "null" is treated as absent, since
                    // values arrive as strings; avatar and logo are taken as they come.
                    if (!data.getValue().equals("null")){
                        image = data.getValue();
                    }
                }
                if (data.getName().equals("photo")) {
                    if (!data.getValue().equals("null")){
                        photo = data.getValue();
                    }
                }
                if (data.getName().equals("logo")) {
                    logo = data.getValue();
                }
            }
            // For module "notification" the image source is chosen in this order: the
            // notification's own image, which fillList copies from img_url and which is a full
            // URL, then the logo, then the avatar, then the stock drawable.
            if (module.equals("notification")){
                // Both the literal text "null" and the empty string count as no image here.
                if (!rowData.getImage().equals("null") && !rowData.getImage().equals("")){
                    // Each load shows a placeholder while fetching and an error drawable on
                    // failure, decodes to RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888)
                    // and scales to fill the view with a center crop.
                    Picasso.get()
                    .load(rowData.getImage())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else if(!logo.equals("")){
                    // Logos are looked up under the companies folder of storageUrl, e.g.
                    // storageUrl + "/companies/" + logo.
                    Picasso.get()
                    .load(storageUrl + "/companies/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else if(!avatar.equals("")){
                    // Avatars use the person icon on error, unlike the other sources.
                    Picasso.get()
                    .load(storageUrl + "/avatars/" + avatar)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else{
                    // The stock image still goes through Picasso, so it replaces any load an
                    // earlier bind of this recycled view started, which a direct resource set
                    // would not cancel.
                    Picasso.get()
                    .load(R.drawable.ic_image_white_48dp)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }
            }else{
                // For every other module the first block tries avatar, then image, then photo, and
                // the second block below handles the logo.
                if (!avatar.equals("")){
                    Picasso.get()
                    .load(storageUrl + "/avatars/" + avatar)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_person_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else if(!image.equals("")){
                    // An image lives under /photos/ for types "events" and "item" and under
                    // /images/ otherwise; type "events" with image "a.jpg" loads storageUrl +
                    // "/photos/a.jpg".
                    String path = "/photos/";
                    if (!type.equals("events") && !type.equals("item")){
                        path = "/images/";
                    }
                    Picasso.get()
                    .load(storageUrl + path + image)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else if(!photo.equals("")){
                    Picasso.get()
                    .load(storageUrl + "/photos/" + image)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }

                // This block runs after the first one; because Picasso keeps only the newest
                // request per view, a logo load replaces whatever the first block started.
                if (!logo.equals("")){
                    Picasso.get()
                    .load(storageUrl + "/companies/" + logo)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }else if(avatar.equals("")){
                    Picasso.get()
                    .load(R.drawable.ic_image_white_48dp)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(_image);
                }
            }
            // The Notification is stored on the view as a tag and read back on click, so the
            // handler acts on the item the row shows when tapped.
            _item.setTag(rowData);
            _item.setOnClickListener(v -> {
                Notification data = (Notification) v.getTag();

                // The read mark is sent before any branch runs and finishes on its own; its result
                // does not affect what the tap opens.
                markAsRead(data);
                // Module and type are read again from the item's entries here rather than taken
                // from bind's local values, since the handler runs later.
                String module1 = "", type1="";

                for (Dict dict : data.getData()) {
                    if (dict.getName().equals("module")) {
                      module1 = dict.getValue();
                    }
                    if (dict.getName().equals("type")) {
                      type1 = dict.getValue();
                    }
                }

                // Scratch holder reused by the branches below for the value of the entry being
                // read.
                String value = "";
                // Module "location" opens DirectionsActivity. The extras depend on the type entry:
                // every type sets the shared title, "type" and "tipo" from the type value, and the
                // branches below add title, description, image and ids from the matching entries.
                if (module1.equals("location")){
                    Intent in = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                    in.putExtra("_title", getResources().getString(R.string.shared_location));
                    in.putExtra("type", type1);
                    in.putExtra("tipo", type1);

                    // Every entry is checked against the names that matter for the current type,
                    // so an entry's position in the list does not matter; for a type not listed
                    // below only lat, lng and the generic extras are set.
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("lat")) {
                        value = dict.getValue();
                        // The coordinate arrives as text and is parsed; a non-numeric value throws
                        // NumberFormatException, which this click handler does not catch.
                        in.putExtra("lat", Double.parseDouble(value));
                      }
                      if (dict.getName().equals("lng")) {
                        value = dict.getValue();
                        in.putExtra("lng", Double.parseDouble(value));
                      }
                      if (type1.equals("user")){
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("date")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("avatar")) {
                            value = dict.getValue();
                            in.putExtra("image", storageUrl + "/avatars/" + value);
                          }
                      }else if (type1.equals("pin")){
                          if (dict.getName().equals("pin_title")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("pin_description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("pin_image")) {
                            value = dict.getValue();
                            // A pin image of "null" sends an empty image extra instead of a path.
                            if (!value.equals("null")){
                              in.putExtra("image", storageUrl + "/images/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("car")){
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("photo")) {
                            value = dict.getValue();
                            if (!value.equals("null")){
                              in.putExtra("image", storageUrl + "/photos/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                          if (dict.getName().equals("tracked_at")) {
                            value = dict.getValue();
                            in.putExtra("tracked_at", value);
                          }
                      }else if (type1.equals("biz")){
                          // Replaces the generic shared-location title; it is set again on every
                          // entry, always to the same string.
                          in.putExtra("_title", getResources().getString(R.string.business_location));
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          // Overrides the "tipo" extra, which otherwise carries the type value set
                          // before the loop.
                          if (dict.getName().equals("tipo")) {
                            value = dict.getValue();
                            in.putExtra("tipo", value);
                          }
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("activity")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("logo")) {
                            value = dict.getValue();
                            if (!value.equals("null")){
                              in.putExtra("image", storageUrl + "/companies/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("pub")){
                          in.putExtra("_title", getResources().getString(R.string.ads_location));
                          if (dict.getName().equals("ref_id")) {
                            value = dict.getValue();
                            in.putExtra("ref_id", value);
                          }
                          if (dict.getName().equals("pub_title")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("pub_description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("image")) {
                            value = dict.getValue();
                            // Both "null" and the empty string give an empty image extra for ads.
                            if (!value.equals("null") && !value.equals("")){
                              in.putExtra("image", storageUrl + "/images/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("job")){
                          in.putExtra("_title", getResources().getString(R.string.job_location));
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("ref_id")) {
                            value = dict.getValue();
                            in.putExtra("ref_id", value);
                          }
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("cargo")) {
                            value = dict.getValue();
                            // The job text puts the position around R.string.se_requiere according
                            // to the session language: with "EN", cargo "Chef" gives "CHEF "
                            // followed by that string upper-cased; any other language gives that
                            // string, a space and "chef".
                            String _desc = getResources().getString(R.string.se_requiere);
                            if (usuario.getProfile().getLang().equals("EN")){
                              _desc = value.toUpperCase() + " " + _desc.toUpperCase();
                            }else{
                              _desc = _desc + " " + value.toLowerCase();
                            }
                            in.putExtra("description", _desc);
                          }
                          if (dict.getName().equals("logo")) {
                            value = dict.getValue();
                            if (!value.equals("null")){
                              in.putExtra("image", storageUrl + "/companies/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("events")){
                          in.putExtra("_title", getResources().getString(R.string.event_location));
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("ref_id")) {
                            value = dict.getValue();
                            in.putExtra("ref_id", value);
                          }
                          if (dict.getName().equals("event_title")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("event_description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("image")) {
                            value = dict.getValue();
                            if (!value.equals("null") && !value.equals("")){
                              in.putExtra("image", storageUrl + "/photos/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("order")){
                          // An order sets both titles to the delivery-order string; the entry
                          // named "name" goes into a separate "name" extra.
                          in.putExtra("_title", getResources().getString(R.string.delivery_order));
                          in.putExtra("title", getResources().getString(R.string.delivery_order));
                          if (dict.getName().equals("order_id")) {
                            value = dict.getValue();
                            in.putExtra("order_id", value);
                          }
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("name", value);
                          }
                          if (dict.getName().equals("description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("avatar")) {
                            value = dict.getValue();
                            in.putExtra("avatar", value);
                          }
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("biz_logo")) {
                            value = dict.getValue();
                            in.putExtra("biz_logo", value);
                          }
                          if (dict.getName().equals("biz_name")) {
                            value = dict.getValue();
                            in.putExtra("biz_name", value);
                          }
                          if (dict.getName().equals("biz_activity")) {
                            value = dict.getValue();
                            in.putExtra("biz_activity", value);
                          }
                          if (dict.getName().equals("biz_lat")) {
                            value = dict.getValue();
                            Log.e("biz_lat", value);
                            // The business coordinates are parsed like lat and lng, with the same
                            // NumberFormatException on non-numeric text.
                            in.putExtra("biz_lat", Double.parseDouble(value));
                          }
                          if (dict.getName().equals("biz_lng")) {
                            value = dict.getValue();
                            Log.e("biz_lng", value);
                            in.putExtra("biz_lng", Double.parseDouble(value));
                          }
                      }else if (type1.equals("item")){
                          in.putExtra("_title", getResources().getString(R.string.item_location));
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("ref_id")) {
                            value = dict.getValue();
                            in.putExtra("ref_id", value);
                          }
                          if (dict.getName().equals("item_name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("item_description")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("image")) {
                            value = dict.getValue();
                            if (!value.equals("null") && !value.equals("")){
                              in.putExtra("image", storageUrl + "/photos/" + value);
                            }else{
                              in.putExtra("image", "");
                            }
                          }
                      }else if (type1.equals("taxi_request")){
                          in.putExtra("_title", getResources().getString(R.string.client_location));
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          if (dict.getName().equals("taxi_request_id")) {
                            value = dict.getValue();
                            in.putExtra("taxi_request_id", value);
                          }
                          if (dict.getName().equals("user_id")) {
                            value = dict.getValue();
                            in.putExtra("user_id", value);
                          }
                          if (dict.getName().equals("avatar")) {
                            value = dict.getValue();
                            in.putExtra("image", storageUrl + "/avatars/" + value);
                          }
                          // For taxi requests the phone number is shown as the description.
                          if (dict.getName().equals("phone")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                      }else if (type1.equals("taxi")){
                          in.putExtra("_title", getResources().getString(R.string.taxi_location));
                          if (dict.getName().equals("taxi_request_id")) {
                            value = dict.getValue();
                            in.putExtra("taxi_request_id", value);
                          }
                          if (dict.getName().equals("taxista_id")) {
                            value = dict.getValue();
                            in.putExtra("taxista_id", value);
                          }
                          if (dict.getName().equals("biz_id")) {
                            value = dict.getValue();
                            in.putExtra("biz_id", value);
                          }
                          if (dict.getName().equals("user_id")) {
                            value = dict.getValue();
                            in.putExtra("user_id", value);
                          }
                          if (dict.getName().equals("name")) {
                            value = dict.getValue();
                            in.putExtra("title", value);
                          }
                          // For taxis the code becomes the description and the phone gets its own
                          // extra.
                          if (dict.getName().equals("code")) {
                            value = dict.getValue();
                            in.putExtra("description", value);
                          }
                          if (dict.getName().equals("phone")) {
                            value = dict.getValue();
                            in.putExtra("phone", value);
                          }
                          if (dict.getName().equals("avatar")) {
                            value = dict.getValue();
                            in.putExtra("image", storageUrl + "/avatars/" + value);
                          }
                      }
                    }
                    // The activity starts once, after all entries have been applied to the intent.
                    startActivity(in);
                }else if (module1.equals("notification")){
                    // Business notifications get a dialog with a "go" button to the business
                    // profile; all others get a plain dialog.
                    if (type1.equals("biz")){
                        showNotificationDialog(data);
                    }else{
                        showSimpleNotificationDialog(data);
                    }
                }else if (module1.equals("confirm")){
                    // Both values come from the entries; confirmType is the same type entry
                    // already read into type1.
                    String confirmType = "";
                    String refId = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("ref_id")) {
                        refId = dict.getValue();
                      }
                      if (dict.getName().equals("type")) {
                        confirmType = dict.getValue();
                      }
                    }

                    showConfirmDialog(data, confirmType, refId);
                }else if (module1.equals("tracking_request")){
                    // Without a tipo entry the dialog is treated as a pending request with confirm
                    // and reject buttons.
                    String trackingType = "request", trackingRequestId = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("tracking_request_id")) {
                        trackingRequestId = dict.getValue();
                      }
                      if (dict.getName().equals("tipo")) {
                        trackingType = dict.getValue();
                      }
                      if (dict.getName().equals("avatar")) {
                        // Writing the avatar into the item's image lets the dialog load it; bind
                        // reads the image only for module "notification", so the row's drawing is
                        // unaffected.
                        data.setImage(dict.getValue());
                      }
                    }

                    showTrackingRequestDialog(data, trackingType, trackingRequestId);
                }else if (module1.equals("friends")){
                    String t = "request";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("tipo")) { t = dict.getValue(); }
                      if (dict.getName().equals("avatar")) { data.setImage(dict.getValue()); }
                      // A user_id entry replaces the top-level user id that fillList set, and the
                      // friend dialog sends this value as friend_id.
                      if (dict.getName().equals("user_id")) { data.setUserId(dict.getValue()); }
                    }

                    showFriendRequestDialog(data, t);
                }else if (module1.equals("pedidos")){
                }else if (module1.equals("deliver")){
                    // Each order_id entry starts its own DeliverActivity, so the number of entries
                    // decides how many screens open.
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("order_id")) {
                        value = dict.getValue();
                        Intent in = new Intent(activity.getApplicationContext(), DeliverActivity.class);
                        in.putExtra("order_id", value);
                        startActivity(in);
                      }
                    }
                }else if (module1.equals("order")){
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("order_id")) {
                        value = dict.getValue();
                        Intent in = new Intent(activity.getApplicationContext(), OrdersActivity.class);
                        in.putExtra("order_id", value);
                        startActivity(in);
                      }
                    }
                }else if (module1.equals("delivery")){
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("order_id")) {
                        value = dict.getValue();
                        Intent in = new Intent(activity.getApplicationContext(), DeliveryActivity.class);
                        in.putExtra("order_id", value);
                        startActivity(in);
                      }
                    }
                }else if (module1.equals("vouchers")){
                }else if (module1.equals("love_match")){
                    // Collects the title, the match id and the other user's id before choosing the
                    // screen.
                    String title = "";
                    String love_id = "";
                    String usuario_id = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("title")) {
                        value = dict.getValue();
                        title = value;
                      }
                      if (dict.getName().equals("ref_id")) {
                        value = dict.getValue();
                        love_id = value;
                      }
                      if (dict.getName().equals("usuario_id")) {
                        value = dict.getValue();
                        usuario_id = value;
                      }
                    }

                    // Type "touch" opens the match screen with its id; any other type opens a
                    // friend chat with the other user.
                    if (type1.equals("touch")){
                        Intent in = new Intent(activity.getApplicationContext(), LoveMatchActivity.class);
                        in.putExtra("title", title);
                        in.putExtra("love_match_id", love_id);
                        startActivity(in);
                    }else{
                        // A friend chat is opened with empty business and reference ids.
                        Intent in = new Intent(activity.getApplicationContext(), ChatActivity.class);
                        in.putExtra("type", "friend");
                        in.putExtra("biz_id", "");
                        in.putExtra("ref_id", "");
                        in.putExtra("usuario_id", usuario_id);
                        startActivity(in);
                    }
                }else if (module1.equals("contact")){
                    // Copies the four fields of a contact message into the mail screen's extras;
                    // fields without an entry are sent as empty strings.
                    String asunto = "", email = "", name = "", mensaje = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("name")) {
                        value = dict.getValue();
                        name = value;
                      }
                      if (dict.getName().equals("email")) {
                        value = dict.getValue();
                        email = value;
                      }
                      if (dict.getName().equals("asunto")) {
                        value = dict.getValue();
                        asunto = value;
                      }
                      if (dict.getName().equals("mensaje")) {
                        value = dict.getValue();
                        mensaje = value;
                      }
                    }

                    Intent in = new Intent(activity.getApplicationContext(), MailContactActivity.class);
                    in.putExtra("asunto", asunto);
                    in.putExtra("email", email);
                    in.putExtra("name", name);
                    in.putExtra("mensaje", mensaje);
                    startActivity(in);
                }else if (module1.equals("topic")){
                    // The topic id goes to a confirm dialog; nothing is joined until the user
                    // confirms there.
                    String topic = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("topic_id")) {
                        value = dict.getValue();
                        topic = value;
                      }
                    }
                    showConfirmTopicDialog(data, topic);
                }else if (module1.equals("newsfeed")){
                    // Opens the newsfeed entry once for each newsfeed_id entry found.
                    String topic = "";
                    for (Dict dict : data.getData()) {
                      if (dict.getName().equals("newsfeed_id")) {
                        value = dict.getValue();
                        topic = value;
                        Intent in = new Intent(activity.getBaseContext(), NewsfeedActivity.class);
                        in.putExtra("newsfeed_id", topic);
                        startActivity(in);
                      }
                    }
                }
            });
            // Returning true consumes the long press, so the row's click does not also open it.
            _item.setOnLongClickListener(v -> {
                // Long press asks for confirmation; nothing is deleted until the user accepts in
                // the dialog.
                Notification data = (Notification) v.getTag();
                deleteNotificationDialog(data);
                return true;
            });
        }
    }

    /**
     * Turns the notifications array into Notification objects in server order, flattening each
     * row's fields to strings and turning its data array into name/value entries.
     */
    private List<Notification> fillList(JSONArray notificationsList){
        List<Notification> items = new ArrayList<>();
        // A JSONException on a row skips only that row, and the loop goes on with the rows
        // after it.
        for(int i=0 ; i<notificationsList.length() ; i++)
        {
            // An exception anywhere in a row, including inside its data entries, drops the whole
            // row.
            try {
                JSONObject row = notificationsList.getJSONObject(i);

                Iterator<String> keys = row.keys();
                Map<String, String> currentData = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    currentData.put(key, row.getString(key));
                }

                Notification notification = new Notification();

                // The id comes from "_id"; a field missing from the row gives null for that
                // setter.
                notification.setId(currentData.get("_id"));
                notification.setUserId(currentData.get("user_id"));
                notification.setTitle(currentData.get("title"));
                notification.setDescription(currentData.get("description"));
                // Only the text "true", in any case, gives true; a missing or other value leaves
                // the row unread and drawn bold.
                notification.setIsArchive(Boolean.parseBoolean(currentData.get("is_archive")));
                notification.setCreatedAt(currentData.get("created_at"));

                // When a row has no data field, setData is not called for it.
                if (currentData.get("data") != null){
                    // The data array was flattened to text above and is parsed back here.
                    JSONArray commentsList = new JSONArray(currentData.get("data"));
                    List<Dict> commentItems = new ArrayList<>();

                    // An element that is not a JSON object throws and, through the outer catch,
                    // drops the whole notification.
                    for(int j=0 ; j<commentsList.length() ; j++)
                    {
                        JSONObject commentRow = commentsList.getJSONObject(j);

                        Iterator<String> keysComments = commentRow.keys();
                        Map<String, String> currentCommentData = new HashMap<>();
                        while (keysComments.hasNext()) {
                            String key = keysComments.next();
                            currentCommentData.put(key, commentRow.getString(key));
                        }

                        Dict comment = new Dict();

                        // Each data element yields at most one entry: the first name found in this
                        // fixed order wins and the element's other keys are dropped. An element
                        // {"module":"location","type":"pin"} yields only module=location, so
                        // module and type reach bind and the click handler only as separate
                        // elements.
                        if (currentCommentData.get("module") != null){
                            comment.setName("module");
                            comment.setValue(currentCommentData.get("module"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("type") != null){
                            comment.setName("type");
                            comment.setValue(currentCommentData.get("type"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("id") != null){
                            comment.setName("id");
                            comment.setValue(currentCommentData.get("id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("user_id") != null){
                            comment.setName("user_id");
                            comment.setValue(currentCommentData.get("user_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_id") != null){
                            comment.setName("biz_id");
                            comment.setValue(currentCommentData.get("biz_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("ref_id") != null){
                            comment.setName("ref_id");
                            comment.setValue(currentCommentData.get("ref_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("usuario_id") != null){
                            comment.setName("usuario_id");
                            comment.setValue(currentCommentData.get("usuario_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("order_id") != null){
                            comment.setName("order_id");
                            comment.setValue(currentCommentData.get("order_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("newsfeed_id") != null){
                            comment.setName("newsfeed_id");
                            comment.setValue(currentCommentData.get("newsfeed_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("title") != null){
                            comment.setName("title");
                            comment.setValue(currentCommentData.get("title"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("description") != null){
                            comment.setName("description");
                            comment.setValue(currentCommentData.get("description"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("activity") != null){
                            comment.setName("activity");
                            comment.setValue(currentCommentData.get("activity"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("image") != null){
                            comment.setName("image");
                            comment.setValue(currentCommentData.get("image"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("img_url") != null){
                            comment.setName("img_url");
                            comment.setValue(currentCommentData.get("img_url"));
                            commentItems.add(comment);

                            // An img_url entry also becomes the notification's own image, which
                            // bind and the dialogs load as a complete URL rather than a storage
                            // path.
                            notification.setImage(currentCommentData.get("img_url"));
                        }else if (currentCommentData.get("avatar") != null){
                            comment.setName("avatar");
                            comment.setValue(currentCommentData.get("avatar"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("logo") != null){
                            comment.setName("logo");
                            comment.setValue(currentCommentData.get("logo"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("name") != null){
                            comment.setName("name");
                            comment.setValue(currentCommentData.get("name"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("email") != null){
                            comment.setName("email");
                            comment.setValue(currentCommentData.get("email"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("asunto") != null){
                            comment.setName("asunto");
                            comment.setValue(currentCommentData.get("asunto"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("mensaje") != null){
                            comment.setName("mensaje");
                            comment.setValue(currentCommentData.get("mensaje"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("cargo") != null){
                            comment.setName("cargo");
                            comment.setValue(currentCommentData.get("cargo"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("photo") != null){
                            comment.setName("photo");
                            comment.setValue(currentCommentData.get("photo"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("tipo") != null){
                            comment.setName("tipo");
                            comment.setValue(currentCommentData.get("tipo"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("date") != null){
                            comment.setName("date");
                            comment.setValue(currentCommentData.get("date"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("pin_title") != null){
                            comment.setName("pin_title");
                            comment.setValue(currentCommentData.get("pin_title"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("pin_description") != null){
                            comment.setName("pin_description");
                            comment.setValue(currentCommentData.get("pin_description"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("pin_image") != null){
                            comment.setName("pin_image");
                            comment.setValue(currentCommentData.get("pin_image"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("pub_title") != null){
                            comment.setName("pub_title");
                            comment.setValue(currentCommentData.get("pub_title"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("pub_description") != null){
                            comment.setName("pub_description");
                            comment.setValue(currentCommentData.get("pub_description"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("event_title") != null){
                            comment.setName("event_title");
                            comment.setValue(currentCommentData.get("event_title"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("event_description") != null){
                            comment.setName("event_description");
                            comment.setValue(currentCommentData.get("event_description"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("item_name") != null){
                            comment.setName("item_name");
                            comment.setValue(currentCommentData.get("item_name"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("item_description") != null){
                            comment.setName("item_description");
                            comment.setValue(currentCommentData.get("item_description"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("phone") != null){
                            comment.setName("phone");
                            comment.setValue(currentCommentData.get("phone"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("tracking_request_id") != null){
                            comment.setName("tracking_request_id");
                            comment.setValue(currentCommentData.get("tracking_request_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("taxi_request_id") != null){
                            comment.setName("taxi_request_id");
                            comment.setValue(currentCommentData.get("taxi_request_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("taxista_id") != null){
                            comment.setName("taxista_id");
                            comment.setValue(currentCommentData.get("taxista_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("code") != null){
                            comment.setName("code");
                            comment.setValue(currentCommentData.get("code"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("phone") != null){
                            comment.setName("phone");
                            comment.setValue(currentCommentData.get("phone"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("side") != null){
                            comment.setName("side");
                            comment.setValue(currentCommentData.get("side"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("topic_id") != null){
                            comment.setName("topic_id");
                            comment.setValue(currentCommentData.get("topic_id"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("tracked_at") != null){
                            comment.setName("tracked_at");
                            comment.setValue(currentCommentData.get("tracked_at"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("lat") != null){
                            comment.setName("lat");
                            comment.setValue(currentCommentData.get("lat"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("lng") != null){
                            comment.setName("lng");
                            comment.setValue(currentCommentData.get("lng"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_logo") != null){
                            comment.setName("biz_logo");
                            comment.setValue(currentCommentData.get("biz_logo"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_name") != null){
                            comment.setName("biz_name");
                            comment.setValue(currentCommentData.get("biz_name"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_activity") != null){
                            comment.setName("biz_activity");
                            comment.setValue(currentCommentData.get("biz_activity"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_lat") != null){
                            comment.setName("biz_lat");
                            comment.setValue(currentCommentData.get("biz_lat"));
                            commentItems.add(comment);
                        }else if (currentCommentData.get("biz_lng") != null){
                            comment.setName("biz_lng");
                            comment.setValue(currentCommentData.get("biz_lng"));
                            commentItems.add(comment);
                        }
                    }
                    // Entries keep the order of the elements that produced them.
                    notification.setData(commentItems);
                }
                // Reached only when the row and all its data elements parsed without an exception.
                items.add(notification);
            } catch (JSONException err){
                err.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Tells the server a notification was opened, then marks the matching list item archived and
     * redraws that one row in normal weight. Errors are ignored, so on failure the row stays bold
     * until a later refresh.
     */
    private void markAsRead(Notification data){
        RequestQueue queue = HelperUtil.getRequestQueue(this.activity);
        String url = host + "notifications/readed";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)){
                            // Looks the item up by id rather than keeping an index, since the list
                            // may have been refreshed while the request was in flight; when no
                            // item matches, nothing changes.
                            for(int i=0; i< mItemList.size(); i++){
                                if(mItemList.get(i).getId().equals(data.getId())){
                                    mItemList.get(i).setIsArchive(true);

                                    final int position = i;
                                    // The list index is used as the position in the origin
                                    // adapter, and only that row is redrawn.
                                    activity.runOnUiThread(() -> getOriginAdapter().notifyItemChanged(position));

                                    break;
                                }
                            }
                        }
                    } catch (JSONException err){
                        err.printStackTrace();
                    }
                },
                error -> {

                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("id", data.getId());

                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    // CONFIRM TOPIC
    public void showProgress(String message){
        // Creates a new spinner on every call and stores it in progressDialog. Back and outside
        // taps cannot close it, so only the response handlers that call dismiss remove it.
        progressDialog = new ProgressDialog(this.getContext(), R.style.ProgressDialog);
        // A transparent window background leaves only the styled progress content visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks whether to join a topic; confirm sends the topic id with the notification id and close
     * does nothing further. The image is loaded from the avatars folder using the notification's
     * image value.
     */
    public void showConfirmTopicDialog(Notification _notification, String topic) {
      MaterialDialog dialog = new MaterialDialog.Builder(activity)
        .title(_notification.getTitle())
        .customView(R.layout.content_friend_request, true)
        .positiveText(R.string.confirm)
        .onPositive((dialog1, which) -> confirmTopicRequest(topic, _notification.getId()))
        .negativeText(R.string.close)
        .build();

      CircularImageView _image = (CircularImageView) dialog.findViewById(R.id.avatar);
      TextView _description = (TextView) dialog.findViewById(R.id.description);

      _description.setText(_notification.getDescription());

      if (!_notification.getImage().equals("")){
        Picasso.get()
        .load(storageUrl + "/avatars/" + _notification.getImage())
        .placeholder(R.drawable.ic_timelapse_black_48dp)
        .error(R.drawable.ic_blur_on_black_48dp)
        .config(Bitmap.Config.RGB_565)
        .fit()
        .centerCrop()
        .into(_image);
      }

      dialog.show();
    }
    /**
     * Posts the join to topics/join with the token, topic id and notification id; on success it
     * refreshes the list and opens the topic's chat screen.
     */
    private void confirmTopicRequest(String topic, String notification_id){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "topics/join";

        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before parsing, so the spinner closes on every response, including
                    // malformed ones.
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)) {
                            // The topic arrives as nested JSON text and is parsed again into its
                            // own map.
                            JSONObject data = new JSONObject(responseMap.get("topic"));

                            Iterator<String> keysTopic = data.keys();
                            Map<String, String> currentTopicData = new HashMap<>();
                            while (keysTopic.hasNext()) {
                                String key = keysTopic.next();
                                currentTopicData.put(key, data.getString(key));
                            }

                            Topic _topic = new Topic();

                            _topic.setId(currentTopicData.get("id"));
                            _topic.setUserId(currentTopicData.get("user_id"));
                            _topic.setName(currentTopicData.get("name"));
                            _topic.setPortada(currentTopicData.get("portada"));
                            // The member count is parsed with parseInt; non-numeric text throws
                            // NumberFormatException, which the JSONException catch below does not
                            // handle.
                            _topic.setMembers(Integer.parseInt(currentTopicData.get("members")));
                            _topic.setJoined(Boolean.parseBoolean(currentTopicData.get("joined")));

                            // OPEN TOPIC CHAT
                            reload();

                            // The list refresh has already been queued by reload at this point;
                            // the guard stops the chat screen from being started by a detached
                            // fragment.
                            if (getActivity() == null) return;
                            Intent in = new Intent(getActivity(), TopicChatActivity.class);
                            in.putExtra("topic_id", _topic.getId());
                            in.putExtra("topic_user_id", _topic.getUserId());
                            in.putExtra("topic_name", _topic.getName());
                            in.putExtra("topic_image", _topic.getPortada());
                            in.putExtra("topic_members", _topic.getMembers());
                            in.putExtra("topic_joined", _topic.getJoined());
                            startActivity(in);

                        } else {
                            // Shows the server's error text; when the reply has no error field the
                            // toast text is null.
                            Toast toast = Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", topic);
                params.put("notification_id", notification_id);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    // TRACKING REQUEST
    public void showTrackingRequestDialog(Notification _notification, String type, String req_id) {
        // Pending tracking requests (type "request") get confirm and reject buttons that call
        // requestTracking; any other type only shows the text and a close button.
        MaterialDialog dialog;
        if (type.equals("request")){
            dialog = new MaterialDialog.Builder(activity)
            .title(_notification.getTitle())
            .customView(R.layout.content_friend_request, true)
            .positiveText(R.string.confirm)
            .onPositive((dialog1, which) -> requestTracking("confirm", req_id, _notification.getId()))
            .negativeText(R.string.reject)
            .onNegative((dialog12, which) -> requestTracking("reject", req_id, _notification.getId()))
            .build();
        }else{
            dialog = new MaterialDialog.Builder(activity)
            .title(_notification.getTitle())
            .customView(R.layout.content_friend_request, true)
            .negativeText(R.string.close)
            .build();
        }

        CircularImageView _image = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView _description = (TextView) dialog.findViewById(R.id.description);

        _description.setText(_notification.getDescription());

        if (!_notification.getImage().equals("")){
            Picasso.get()
            .load(storageUrl + "/avatars/" + _notification.getImage())
            .placeholder(R.drawable.ic_timelapse_black_48dp)
            .error(R.drawable.ic_person_black_48dp)
            .config(Bitmap.Config.RGB_565)
            .fit()
            .centerCrop()
            .into(_image);
        }

        dialog.show();
    }
    /**
     * The action becomes the last path segment, so "confirm" posts to host +
     * "tracking/friends/confirm"; the toast on success follows the same action.
     */
    public void requestTracking(String action, String tracking_request_id, String notification_id){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "tracking/friends/" + action;

        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed first and then the detached check, so the spinner closes even when
                    // the rest of the handler is skipped.
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)) {
                            if (action.equals("confirm")){
                                Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT);
                                toast.show();
                            }else{
                                Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.rejected), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("tracking_request_id", tracking_request_id);
                params.put("notification_id", notification_id);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    // FRIENDS
    public void showFriendRequestDialog(Notification _notification, String type) {
        // Same layout as the tracking dialog: a pending friend request gets confirm and reject,
        // any other type only close.
        MaterialDialog dialog;
            if (type.equals("request")){
                dialog = new MaterialDialog.Builder(activity)
                .title(_notification.getTitle())
                .customView(R.layout.content_friend_request, true)
                .positiveText(R.string.confirm)
                .onPositive((dialog1, which) -> requestFriendship("confirm", _notification.getUserId(), _notification.getId()))
                .negativeText(R.string.reject)
                .onNegative((dialog12, which) -> requestFriendship("reject", _notification.getUserId(), _notification.getId()))
                .build();
            }else{
                dialog = new MaterialDialog.Builder(activity)
                .title(_notification.getTitle())
                .customView(R.layout.content_friend_request, true)
                .negativeText(R.string.close)
                .build();
            }

            CircularImageView _image = (CircularImageView) dialog.findViewById(R.id.avatar);
            TextView _description = (TextView) dialog.findViewById(R.id.description);

            _description.setText(_notification.getDescription());

            // An empty image leaves the avatar view as the layout defines it.
            if (!_notification.getImage().equals("")){
              Picasso.get()
              .load(storageUrl + "/avatars/" + _notification.getImage())
              .placeholder(R.drawable.ic_timelapse_black_48dp)
              .error(R.drawable.ic_person_black_48dp)
              .config(Bitmap.Config.RGB_565)
              .fit()
              .centerCrop()
              .into(_image);
            }

            // GO TO USER PROFILE
            _image.setOnClickListener(view -> {
                // Tapping the avatar or the description opens the sender's profile, using the user
                // id the click handler took from the entries.
                Intent in = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
                in.putExtra("user_id", _notification.getUserId());
                startActivity(in);
            });
            _description.setOnClickListener(view -> {
                Intent in = new Intent(activity.getApplicationContext(), UserProfileActivity.class);
                in.putExtra("user_id", _notification.getUserId());
                startActivity(in);
            });

        dialog.show();

    }
    /**
     * Posts to host + "friends/" + action, e.g. "friends/reject", sending the sender's id as
     * friend_id with the notification id.
     */
    public void requestFriendship(String action, String friend_id, String notification_id){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "friends/" + action;

        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)) {
                            if (action.equals("confirm")){
                                Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT);
                                toast.show();
                            }else{
                                Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.rejected), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("friend_id", friend_id);
                params.put("notification_id", notification_id);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Confirmation step before a delete; only the positive button calls deleteNotification.
     */
    private void deleteNotificationDialog(Notification _notification) {
        new MaterialDialog.Builder(activity)
        .title(R.string.delete_notification)
        .content(R.string.confirm_delete_notification)
        .positiveText(R.string.delete)
        .onPositive((dialog, which) -> deleteNotification(_notification))
        .negativeText(R.string.cancel)
        .show();
    }

    /**
     * Posts the id to notifications/destroy; on success the list is reloaded from the first page
     * instead of removing the row locally, and no toast is shown.
     */
    public void deleteNotification(Notification notification) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "notifications/destroy";

        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)) {
                            reload();
                        } else {
                            Toast toast = Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        err.printStackTrace();
                        Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("id", notification.getId());

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Shows the title, description and optional image of a plain notification with a single close
     * button.
     */
    public void showSimpleNotificationDialog(Notification notification) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
        .title(notification.getTitle())
        .customView(R.layout.content_notification, true)
        .negativeText(R.string.close)
        .build();

        TextView _description = (TextView) dialog.findViewById(R.id.description);

        _description.setText(notification.getDescription());

        ImageView _image = (ImageView) dialog.findViewById(R.id.image);

        // The image is the notification's own URL taken from img_url; tapping it opens a
        // full-screen viewer holding just that one image at index 0.
        if (!notification.getImage().equals("")){
          Picasso.get()
          .load(notification.getImage())
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.ic_person_white_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(_image);

          _image.setOnClickListener(v -> {
              String images[]={notification.getImage()};

              new ImageViewer.Builder(activity, images)
              .setStartPosition(0)
              .show();
          });
        }else{
          // Hiding the view means a notification without an image takes no space in the dialog.
          _image.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Same content as the simple dialog plus a "go" button for business notifications.
     */
    public void showNotificationDialog(Notification notification) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
        .title(notification.getTitle())
        .customView(R.layout.content_notification, true)
        .positiveText(R.string.go)
        .onPositive((dia, which) -> {
          // Each biz_id entry opens its business profile; with none, nothing opens.
          for (Dict data : notification.getData()) {
            if (data.getName().equals("biz_id")) {
              String id = data.getValue();
              Intent in = new Intent(activity, BusinessProfileActivity.class);
              in.putExtra("biz_id", id);
              startActivity(in);
            }
          }
        })
        .negativeText(R.string.close)
        .build();

        TextView _description = (TextView) dialog.findViewById(R.id.description);

        _description.setText(notification.getDescription());

        ImageView _image = (ImageView) dialog.findViewById(R.id.image);

        if (!notification.getImage().equals("")){
          Picasso.get()
          .load(notification.getImage())
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.ic_person_white_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(_image);

          _image.setOnClickListener(v -> {
              String images[]={notification.getImage()};

              new ImageViewer.Builder(activity, images)
              .setStartPosition(0)
              .show();
          });
        }else{
          _image.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Asks the user to confirm a request of the given type, and for type "cuartos" also requires
     * an album to be picked first.
     */
    public void showConfirmDialog(Notification _notification, String type, String ref_id) {
        // Cleared here so an album chosen in an earlier dialog is not sent with this confirmation.
        currentAlbum = null;
        // With autoDismiss off, the buttons do not close the dialog on their own: the positive
        // handler can keep it open until an album is chosen, and the negative handler dismisses it
        // explicitly.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
        .title(_notification.getTitle())
        .autoDismiss(false)
        .customView(R.layout.content_friend_request, true)
        .positiveText(R.string.confirm)
        .onPositive((dialog1, which) -> {
          // currentAlbum is cleared when the dialog opens, so only an album picked in this dialog
          // counts here.
          if (currentAlbum == null && type.equals("cuartos")){
              // The dialog stays open so the user can pick an album and press confirm again.
              Toast toast = Toast.makeText(activity, getResources().getString(R.string.select_album), Toast.LENGTH_SHORT);
              toast.show();
          }else{
              // Closed before the request starts, so only the progress spinner remains on screen.
              dialog1.dismiss();
              confirmRequest(type, ref_id, _notification.getId());
          }
        })
        .negativeText(R.string.close)
        .onNegative((dialog12, which) -> dialog12.dismiss())
        .build();

        CircularImageView _image = (CircularImageView) dialog.findViewById(R.id.avatar);
        TextView _description = (TextView) dialog.findViewById(R.id.description);

        _description.setText(_notification.getDescription());

        // The image is loaded as a company logo, not an avatar.
        if (!_notification.getImage().equals("")){
          Picasso.get()
          .load(storageUrl + "/companies/" + _notification.getImage())
          .placeholder(R.drawable.ic_timelapse_black_48dp)
          .error(R.drawable.ic_blur_on_black_48dp)
          .config(Bitmap.Config.RGB_565)
          .fit()
          .centerCrop()
          .into(_image);
        }

        // Only "cuartos" shows the option row; its button is stored in album_btn, so the album
        // picker can label it after a choice.
        if (type.equals("cuartos")){
            LinearLayout _opt_wrapper = (LinearLayout) dialog.findViewById(R.id.opt_wrapper);
            _opt_wrapper.setVisibility(View.VISIBLE);

            album_btn = (Button) dialog.findViewById(R.id.album_btn);
            album_btn.setOnClickListener(v -> {
                showAlbumsDialog();
            });
        }

        dialog.show();
    }

    /**
     * The type and reference id are placed in the path: type "cuartos" with ref_id "42" posts to
     * host + "cuartos/42/confirm".
     */
    private void confirmRequest(String type, String ref_id, String notification_id){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + type + "/" + ref_id + "/confirm";

        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)) {
                            // Success reloads the list before showing the confirmation toast.
                            reload();

                            Toast toast = Toast.makeText(activity, getResources().getString(R.string.confirmed), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(activity, responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // currentAlbum is read when the body is built, so album_id goes out only after an
                // album was picked in this dialog.
                if (currentAlbum != null) params.put("album_id", currentAlbum.getId());
                params.put("notification_id", notification_id);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    // SHOW ALBUMS
    private void showAlbumsDialog(){
        // The picker opens at once with an empty list, and the albums/privates request fills it
        // when the reply arrives; on an error or non-OK reply it stays empty and a toast explains
        // why.
        albums_dialog = new MaterialDialog.Builder(activity)
        .title(getResources().getString(R.string.select_album))
        .customView(R.layout.content_albums, true)
        .autoDismiss(false)
        .negativeText(R.string.close)
        .onNegative((dialog1, which) -> dialog1.dismiss())
        .build();

        // Final so the response lambda can attach the adapter to this list view.
        final ListView lv = (ListView) albums_dialog.findViewById(R.id.list_albums);

        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "albums/privates";

        Log.e("URL", url);

        StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> keys = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseMap.put(key, obj.getString(key));
                        }
                        String resultado = responseMap.get("status");
                        if ("OK".equals(resultado)){
                            ArrayList<Album> listArray = new ArrayList<>();
                            // The albums array arrives as text and is parsed again; each album
                            // keeps only its "_id" and name.
                            JSONArray albums = new JSONArray(responseMap.get("albums"));

                            for(int i=0 ; i<albums.length() ; i++) {
                                JSONObject row = albums.getJSONObject(i);

                                Iterator<String> keysAlbum = row.keys();
                                Map<String, String> albumData = new HashMap<>();
                                while (keysAlbum.hasNext()) {
                                    String key = keysAlbum.next();
                                    albumData.put(key, row.getString(key));
                                }

                                Album album = new Album();
                                album.setId(albumData.get("_id"));
                                album.setName(albumData.get("name"));

                                listArray.add(album);
                            }

                            // A new adapter is built for each reply, so the list shows exactly the
                            // albums returned.
                            AlbumsListAdapter itemsAdapter = new AlbumsListAdapter(activity, listArray);
                            lv.setAdapter(itemsAdapter);

                        }else{
                            Toast toast = Toast.makeText(activity, responseMap.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException err){
                        Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(getRequest);

        albums_dialog.show();
    }

    /**
     * Lists album names in the picker; a tap on a row sets currentAlbum, labels album_btn and
     * closes albums_dialog, so it relies on those two fields having been set by showConfirmDialog
     * and showAlbumsDialog.
     */
    private class AlbumsListAdapter extends BaseAdapter {
        private ArrayList<Album> listData;
        private LayoutInflater layoutInflater;

        private AlbumsListAdapter(Context context, ArrayList<Album> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listData.size();
        }

        public Object getItem(int position) {
            return listData.get(position);
        }

        /**
         * The position doubles as the id, since albums are only shown by position.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is no view to reuse; its holder is stored as the
            // tag and found again on reuse. Inflating with a null root ignores the layout root's
            // params.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Updated on every call so a reused row's holder points at the album it shows now.
            holder.album = listData.get(position);

            holder.name.setText(listData.get(position).getName());

            // The listener reads the holder from the tag at click time, so a reused row selects
            // its current album.
            convertView.setOnClickListener(v -> {
              ViewHolder selectData = (ViewHolder) v.getTag();
              // The picked album is what confirmRequest later sends as album_id.
              currentAlbum = selectData.album;
              album_btn.setText(selectData.album.getName());
              albums_dialog.dismiss();
            });

            return convertView;
        }

        /**
         * Caches a row's name view and the album it currently shows.
         */
        class ViewHolder {
          Album album;
          TextView name;
        }
    }
}

/*
 * Shows the messages of one chat room in a reversed list, loads them a page at a time from the
 * chat API with Volley, and keeps them current through the socket's onMessage and readed events.
 * The paging state in skip, limit and limit_reached is shared by the refresh, load-more, delete
 * and reload paths, and each of them reads or resets it. mItemList holds the rows with the newest
 * message at index 0, and every path that changes it then notifies the adapter so the list
 * redraws. ItemViewHolder draws every kind of message from one layout by hiding all variants and
 * showing the block that matches the message type and its sender. It also polls the server or the
 * media host until a pending link preview, image, video or audio file is ready. Attachments are
 * fetched through DownloadManager, and a broadcast receiver opens each finished download with a
 * viewer app.
 */
package ec.unomas.app.chat;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.mapbox.api.staticmap.v1.MapboxStaticMap;
import com.mapbox.geojson.Point;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.ChatMessage;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here depends on onCreate having run first, because it fills activity, host, s3,
 * usuario and the socket that every request, socket callback and holder reads. The fragment
 * registers itself on the application object and listens to the socket from onCreate until
 * onDestroyView, so socket events are handled only while that span lasts.
 */
public class ChatFragment extends RecyclerFragment<ChatMessage> {
    /**
     * Application object cast from the activity's application. It supplies the shared socket, the
     * current chat with its chat id, room id and usuario id, and a slot that points back at this
     * fragment.
     */
    private UNOMAS unomas;
    SessionManager session;

    private Socket mSocket;
    /**
     * Base URL of the chat API taken from resources. Each endpoint path such as chat/messages/list
     * is appended straight to it, so the value has to end with a path separator.
     */
    private String host;
    /**
     * Media base taken from resources. Photo, audio, avatar, video and document URLs are built by
     * appending a folder such as /photos/ and the stored file name to it.
     */
    private String s3 = "";

    /**
     * Created in onCreate, which runs on the main thread, so anything posted to it runs there.
     * Background checks post their view updates through it, and the readed emit is scheduled on it
     * 500 ms after each page or incoming message.
     */
    private Handler mHandler;
    /**
     * Holds only the dialog from the latest showProgress call. Both borrar callbacks dismiss
     * whatever it holds at that moment.
     */
    private ProgressDialog progressDialog;
    private DownloadManager mgr;
    private int PERMISSION_REQUEST_CODE_WRITE_CONTACTS = 2;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    /**
     * Cached in onCreate and null before that; reload tests it to avoid working before the
     * fragment is set up.
     */
    private FragmentActivity activity = null;

    /**
     * Set when a page comes back shorter than limit. While it is true, requestMore completes at
     * once without asking the server. A refresh, reload or successful delete clears it.
     */
    private boolean limit_reached = false;
    /**
     * Gate for the readed socket event. The first event sets it, and later events are ignored
     * until pushLastMessage's UI step or reload clears it again.
     */
    private boolean is_receiving = false;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructed the fragment. Both socket listeners route their work
     * through it before switching to the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Rows kept newest first: index 0 is the latest message and the reversed layout draws it at
     * the bottom. Pages from the server are appended at the end, and socket messages are inserted
     * at index 0.
     */
    private List<ChatMessage> mItemList = new ArrayList<>();
    /**
     * Every holder built by the adapter adds itself here, so onDestroyView can release each one's
     * MediaPlayer.
     */
    private List<ItemViewHolder> itemHolders = new ArrayList<>();
    /**
     * Ensures the download receiver is registered once and unregistered only when it really was
     * registered.
     */
    private boolean attachmentReceiverRegistered = false;

    /**
     * Page size sent as the limit parameter and compared with each page's length to detect the
     * last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It starts at 0 and grows by limit on each OK page. With 45 messages
     * on the server, a refresh asks at 0 and gets 20, two loads ask at 20 and 40, and the third
     * page of 5 sets limit_reached.
     */
    private int skip = 0;

    /**
     * Sent as the search parameter of every page request. Volley reads getParams when it sends the
     * request, so a change here applies to requests sent after it.
     */
    public String _search = "";

    /**
     * Turns a flat map of string values into a ChatMessage. Page rows, socket messages and link
     * checks all go through it, so every row is built the same way.
     */
    private ChatUtil chatUtil = new ChatUtil();

    /**
     * The signed-in user, filled from the session in onCreate. Its id decides which side each
     * message is drawn on and whether delete is offered, and its token is posted with every
     * request.
     */
    User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables this fragment's options menu in the host activity.
        setHasOptionsMenu(true);

        unomas = (UNOMAS) getActivity().getApplication();
        // Lets the application object reach this fragment; onDestroyView clears the slot, and the
        // readed handler checks it before doing any work.
        unomas.chatFragment = this;

        activity = getActivity();

        mSocket = unomas.getSocket();
        // Both listeners stay on the shared socket until onDestroyView removes every listener for
        // these two event names.
        mSocket.on("readed", onReaded);
        mSocket.on("onMessage", onMessage);

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();

        // The session must hold an id and a token: the id is compared with message owners and in
        // confirmarBorrar, and the token goes into every request body.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));

        // Both bases are read once here; later URL building only concatenates strings onto them.
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        mHandler = new Handler();
        mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Supplies a vertical layout manager in reverse order for the list.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Reversed so position 0, the newest message, sits at the bottom, and a message inserted
        // at 0 appears there without other rows moving.
        layoutManager.setReverseLayout(true);
        return layoutManager;
    }

    /**
     * Undoes what onCreate and the holders set up: clears the application slot, detaches both
     * socket event names and releases every holder's player before the views go.
     */
    @Override
    public void onDestroyView() {
        unomas.chatFragment = null;
        // Removing by event name drops all listeners for it on the shared socket, not only the
        // ones added by this fragment.
        mSocket.off("readed");
        mSocket.off("onMessage");
        // Each holder may own a MediaPlayer that streams audio; releasing it here stops playback
        // that would otherwise continue after the list is gone.
        for (ItemViewHolder holder : itemHolders) {
            holder.releasePlayer();
        }
        // Cleared so released holders are not visited again if the view is recreated.
        itemHolders.clear();
        super.onDestroyView();
    }

    /**
     * The receiver is registered lazily by the first file tap, so it is unregistered only when the
     * flag says it was.
     */
    @Override
    public void onDestroy() {
        if (attachmentReceiverRegistered) {
            activity.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Hands mItemList to the adapter and installs a custom drag distance converter on the refresh
     * layout.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //easy way to sync adapter and items list :D
        getOriginAdapter().setItemList(mItemList);
        // Draws whatever mItemList already holds. Later code edits that list in place and then
        // calls only notify methods, so it depends on the adapter having been given this same list
        // object on the line above.
        getHeaderAdapter().notifyDataSetChanged();

        //custom the down drag converter
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());//we add a customized DragDistanceConverter
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Every row has one view type, and a single layout holds every message variant.
        return new RecyclerListAdapter() {
            {
                // Each holder built here also adds itself to itemHolders from its constructor.
                addViewType(ChatMessage.class, parent -> new ChatFragment.ItemViewHolder(parent));
            }
        };
    }

    /**
     * Supplies the listener whose requestRefresh and requestMore load pages for this chat.
     */
    @Override
    protected RecyclerFragment<ChatMessage>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Both loaders post the same parameters to chat/messages/list and parse the reply the same
     * way. They differ only in what they do with mItemList: a refresh replaces every row and a
     * load-more appends the new page after the existing ones.
     */
    private class ItemInteractionListener extends RecyclerFragment<ChatMessage>.InteractionListener {

        /**
         * Restarts paging from offset 0 and replaces the whole list with the first page of the
         * current chat.
         */
        @Override
        public void requestRefresh() {//下拉刷新
            // A refresh asks the server again even after a short page has ended the history.
            limit_reached = false;
            // Resetting the offset here means the first page is always asked for, whatever the
            // earlier loads had reached.
            skip = 0;

            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            String url = host + "chat/messages/list";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Drops the reply once the fragment has left its activity, because the
                            // toasts and resources used below need an attached fragment.
                            if (getActivity() == null) return;
                            try {
                                // The top-level values are flattened with getString, so the
                                // messages array arrives in the map as its JSON text and is parsed
                                // again below.
                                JSONObject responseObject = new JSONObject(response);

                                Iterator<String> iterator = responseObject.keys();
                                Map<String, String> responseMap = new HashMap<>();

                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = responseObject.getString(key);
                                    responseMap.put(key, value);
                                }

                                // Only an exact OK status counts as success; any other status, or
                                // a missing one, shows the server's error text and fails the
                                // request.
                                if ("OK".equals(responseMap.get("status"))) {
                                    // The offset moves on before the page is parsed, so the next
                                    // load-more starts after this page. On a refresh it goes from
                                    // 0 to 20.
                                    skip = skip + limit;

                                    // Parsed again from the text the flattening produced; a
                                    // non-array value throws and lands in the catch below.
                                    JSONArray jsonArray = new JSONArray(responseMap.get("messages"));
                                    List<ChatMessage> list = fillList(jsonArray);

                                    // Clearing first makes the refresh replace every row,
                                    // including rows the socket pushed before the reply arrived.
                                    mItemList.clear();
                                    mItemList.addAll(list);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // Schedules the readed emit 500 ms later, so the socket learns
                                    // this room has been seen once the page is shown.
                                    mHandler.postDelayed(emitOnReaded, 500);

                                    // A page shorter than limit is the last one: 20 asked for and
                                    // 12 returned closes paging and completes. A full page calls
                                    // the base class's requestMore instead of completing.
                                    if (jsonArray.length() < limit) {
                                        limit_reached = true;
                                        requestComplete();//完成刷新
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }


                                } else {
                                    // A non-OK status leaves mItemList as it was; only skip and
                                    // limit_reached were reset at the start.
                                    requestFailure();

                                    Toast.makeText(activity, responseMap.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // Exception handling
                                requestFailure();

                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and server errors leave the rows untouched, apart from the
                            // reset of skip and limit_reached at the start of the refresh.
                            if (getActivity() == null) return;
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {

                // Volley builds the body from this when it sends the request, so skip and _search
                // are read at that moment, not when the request was created.
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the server
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // The current chat must be set on the application object before any page is
                    // requested, or this call fails while the body is built.
                    params.put("chat_id", unomas.currentChat.getId());

                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);

                    // Only the log copy has the token removed; the map that is sent keeps it.
                    Map<String, String> loggedParams = new HashMap<>(params);
                    loggedParams.remove("token");
                    Log.e("PARAMS", loggedParams.toString());
                    return params;
                }
            };

            // The default timeout, zero retries and no backoff mean one attempt only, which a
            // stalled server can't hold for ever.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(postRequest);
        }

        /**
         * Loads the next page at the current offset and appends it; while limit_reached is true it
         * only completes.
         */
        @Override
        public void requestMore() {//上拉加载更多
            // Appending is blocked once a short page has arrived. delete, reload and a refresh
            // reopen it.
            if (!limit_reached) {

                // Same endpoint and parameters as the refresh, with skip already advanced by
                // earlier pages.
                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                String url = host + "chat/messages/list";
                Log.e("URL", url);
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getActivity() == null) return;
                                try {
                                    JSONObject responseObject = new JSONObject(response);

                                    Iterator<String> iterator = responseObject.keys();
                                    Map<String, String> responseMap = new HashMap<>();

                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String value = responseObject.getString(key);
                                        responseMap.put(key, value);
                                    }

                                    if ("OK".equals(responseMap.get("status"))) {
                                        // skip grows by limit on every OK page whatever its
                                        // length, so after pages of 20 and 7 it reads 40 although
                                        // 27 rows arrived.
                                        skip = skip + limit;

                                        JSONArray jsonArray = new JSONArray(responseMap.get("messages"));
                                        List<ChatMessage> list = fillList(jsonArray);
                                        // Appended at the end, which the reversed layout draws
                                        // above the rows already on screen.
                                        mItemList.addAll(list);
                                        getHeaderAdapter().notifyDataSetChanged();

                                        // Each page also schedules a readed emit 500 ms later, as
                                        // the refresh does.
                                        mHandler.postDelayed(emitOnReaded, 500);

                                        if (jsonArray.length() < limit) {
                                            limit_reached = true;
                                            requestComplete();//完成刷新
                                        } else {
                                            ItemInteractionListener.super.requestMore();
                                        }


                                    } else {
                                        // A failed status leaves both the rows and the advanced
                                        // offset unchanged.
                                        requestFailure();

                                        Toast.makeText(activity, responseMap.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Exception handling
                                    requestFailure();

                                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() == null) return;
                                requestFailure();
                                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to the server
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("chat_id", unomas.currentChat.getId());

                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));
                        params.put("search", _search);

                        Map<String, String> loggedParams = new HashMap<>(params);
                        loggedParams.remove("token");
                        Log.e("PARAMS", loggedParams.toString());
                        return params;
                    }
                };

                // Default timeout with zero retries: one attempt, after which the error listener
                // runs.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
                requestQueue.add(postRequest);
            } else {
                // With paging closed the load is reported complete at once, without a server call.
                requestComplete();
            }
        }

    }

    /**
     * Each element's values are flattened to strings before ChatUtil builds the message. A
     * malformed element is skipped, and the messages after it are still returned.
     */
    private List<ChatMessage> fillList(JSONArray jsonArray) {
        // Keys of each element are copied into a string map; nested values such as a contact or
        // file object arrive as their JSON text and are handed to ChatUtil that way.
        List<ChatMessage> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject data = jsonArray.getJSONObject(i);
                Iterator<String> iterator = data.keys();
                Map<String, String> m = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = data.getString(key);
                    m.put(key, value);
                }

                ChatMessage item = chatUtil.fillChatMessage(m);
                list.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
                // A toast shows for each bad element, so a page with three malformed entries shows
                // three toasts while the rest of the page is still returned.
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }

        return list;
    }

    /**
     * Public way to reload from scratch: resets paging and the readed gate, then runs a refresh.
     * It does nothing before onCreate has set activity.
     */
    public void reload() {
        if (activity != null) {
            skip = 0;
            limit_reached = false;
            is_receiving = false;
            // A new listener instance runs the refresh, but its work reads and writes the
            // fragment's own fields, so the reply fills the same mItemList.
            new ItemInteractionListener().requestRefresh();
        }
    }

    /**
     * Inserts a socket message as the newest row, sets its thik flag, plays the push sound and
     * scrolls to it.
     */
    public void pushLastMessage(ChatMessage msg) {
        int size = mItemList.size();

        // thik is true when the list is empty or the current newest row has another sender, so
        // only the first of a run of messages from one sender gets it. For example, a second
        // message in a row from the same person gets false; bind then hides its marker and uses a
        // 3 px top margin instead of 10.
        if (size == 0) {
            msg.setThik(true);
        } else {
            ChatMessage c = mItemList.get(0);

            if (c.getUserId().equals(msg.getUserId())) {
                msg.setThik(false);
            } else {
                msg.setThik(true);
            }
        }

        // A new player for each message; the completion listener releases it, so no player is kept
        // after the sound ends.
        MediaPlayer mp = MediaPlayer.create(activity, R.raw.push);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();

        // The list changes here, while the adapter is told inside the UI runnable below.
        mItemList.add(0, msg);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOriginAdapter().notifyItemInserted(0);
                getRecyclerView().scrollToPosition(0);
                // Clearing the gate here lets the next readed event be handled again.
                is_receiving = false;
            }
        });
    }

    /**
     * Shows a blocking spinner with a transparent window. It cannot be cancelled by back or an
     * outside touch, so it stays until borrar's response or error callback dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Asks before deleting, and only when the signed-in user's id differs from the current chat's
     * usuario id; when they are equal a long press does nothing. The dialog's positive button
     * calls borrar with the same message.
     */
    public void confirmarBorrar(ChatMessage msg) {
        //si no somos el usuario mismo
        if (!usuario.getId().equals(unomas.currentChat.getUsuarioId())) {
            new MaterialDialog.Builder(getContext())
                    .title(getResources().getString(R.string.delete_message))
                    .content(getResources().getString(R.string.confirm_delete_message))
                    .positiveText(getResources().getString(R.string.delete))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            borrar(msg);
                        }
                    })
                    .negativeText(getResources().getString(R.string.cancel))
                    .show();
        }
    }

    /**
     * Deletes a message on the server with a blocking spinner, then removes its row locally only
     * after an OK status.
     */
    public void borrar(ChatMessage msg) {
        // Captured for getParams and the removal loop, both of which run after this method
        // returns.
        String message_id = msg.getId();

        showProgress(getResources().getString(R.string.deleting));

        String url = host + "chat/message/delete";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so the spinner closes on every outcome,
                        // including a reply that is not JSON.
                        progressDialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response);

                            Iterator<String> iterator = responseObject.keys();
                            Map<String, String> responseMap = new HashMap<>();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String value = responseObject.getString(key);
                                responseMap.put(key, value);
                            }

                            if ("OK".equals(responseMap.get("status"))) {
                                limit_reached = false;//retome la posibilidad de hacer una carga en "requestMore"

                                //now delete it from the UI :)
                                for (int i = 0; i < mItemList.size(); i++) {
                                    // Date rows are skipped before their id is compared. The first
                                    // row whose id matches is removed and the loop stops, so a
                                    // second row with the same id stays.
                                    if (!mItemList.get(i).getTipo().equals("date") && mItemList.get(i).getId().equals(message_id)) {
                                        mItemList.remove(i);
                                        final int position = i;

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // position is a copy of i taken after the removal,
                                                // so the adapter is told the index the row had
                                                // before it went.
                                                getOriginAdapter().notifyItemRemoved(position);
                                            }
                                        });

                                        break;
                                    }
                                }
                            } else {
                                // A non-OK status keeps the row and shows the server's error text.
                                Toast.makeText(activity, responseMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Exception handling
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner is dismissed before the attachment check, so it closes even
                        // when the fragment has left its activity.
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the server
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("message_id", message_id);

                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("token");
                Log.e("PARAMS", loggedParams.toString());
                return params;
            }
        };

        // Zero retries here too, so a failure reaches the error listener after a single attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Tells the server the current room has been read. Both the reply and any error are ignored,
     * so nothing in the list changes from this call.
     */
    public void markAsRead() {
        String url = host + "chat/message/read";

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the server
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // The room id comes from the current chat at send time, not from the event that
                // triggered the call.
                params.put("room_id", unomas.currentChat.getRoomId());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Reports to chat/message/{id}/valid that the message's media was found on the media host.
     * Only the token is posted, and the reply and errors are both ignored.
     */
    public void validateMessage(String message_id) {
        String url = host + "chat/message/" + message_id + "/valid";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the server
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        requestQueue.add(postRequest);
    }

    /**
     * Socket callback for readed. For the current room it marks every row received and read, then
     * redraws and confirms to the server. The work goes through handler and then the UI thread,
     * because the socket library calls back on its own thread.
     */
    private Emitter.Listener onReaded = (args) -> {
        handler.post(() -> activity.runOnUiThread(() -> {
            try {
                // Only the first readed event is handled; the rest are ignored until
                // pushLastMessage or reload clears is_receiving.
                if (!is_receiving) {
                    is_receiving = true;

                    // Skips the work once onDestroyView has cleared the application slot.
                    if (unomas.chatFragment != null) {
                        // The first argument is turned into text and parsed again, so a JSONObject
                        // or a JSON string both work.
                        JSONObject responseObject = new JSONObject(String.valueOf(args[0]));

                        Iterator<String> iterator = responseObject.keys();
                        Map<String, String> m = new HashMap<>();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = responseObject.getString(key);
                            m.put(key, value);
                        }

                        String room_id = m.get("room_id");
                        // Rows of another room are left alone, but the redraw and the markAsRead
                        // call below still run for any room.
                        if (unomas.currentChat.getRoomId().equals(room_id)) {
                            // Every row is marked, whatever its sender or type, so all own-message
                            // ticks switch to the read state on the next draw.
                            for (ChatMessage m1 : mItemList) {
                                m1.setReaded(true);
                                m1.setReceived(true);
                            }
                        }

                        getOriginAdapter().notifyDataSetChanged();
                        markAsRead();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
    };

    /**
     * Socket callback for new messages. A message for the current room becomes the newest row and
     * triggers a readed emit; a message for another room is parsed and then dropped.
     */
    private Emitter.Listener onMessage = (args) -> {
        handler.post(() -> activity.runOnUiThread(() -> {
            try {
                JSONObject responseObject = new JSONObject(String.valueOf(args[0]));

                Iterator<String> iterator = responseObject.keys();
                Map<String, String> m = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = responseObject.getString(key);
                    m.put(key, value);
                }

                String room_id = m.get("room_id");
                if (unomas.currentChat.getRoomId().equals(room_id)) {
                    // Built through the same ChatUtil path as page rows, so socket rows bind
                    // exactly like loaded ones.
                    ChatMessage msg = chatUtil.fillChatMessage(m);
                    pushLastMessage(msg);

                    mHandler.postDelayed(this.emitOnReaded, 500);//hago un emit readed
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }));
    };

    /**
     * Emits readed with the current room and the chat's usuario id. It is scheduled after each
     * page load and after each incoming message for this room; any exception while building or
     * sending is caught and dropped.
     */
    private Runnable emitOnReaded = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject params = new JSONObject();
                params.put("room_id", unomas.currentChat.getRoomId());
                params.put("user_id", unomas.currentChat.getUsuarioId());
                Log.e("EMIT READED", params.toString());
                mSocket.emit("readed", params);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Keeps only the part after the last slash or backslash and prefixes an underscore when that
     * leaves an empty, . or .. name. For example a/b\report.pdf gives report.pdf, notes/.. gives
     * _.., and null gives a single underscore.
     */
    private String getDownloadFileName(String name) {
        String fileName = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = "_" + fileName;
        }
        return fileName;
    }

    /**
     * Takes the extension from the URL and maps it through the platform table: a URL ending in
     * .pdf gives application/pdf. With no extension, or one the table does not know, it returns
     * null.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Registered on the activity at the first file tap for the download-complete action, and kept
     * until onDestroy.
     */
    private void registerAttachmentReceiver() {
        if (!attachmentReceiverRegistered) {
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
    }

    /**
     * One holder per row for every message kind. bind hides every block and one show method turns
     * on the block for the type and sender: the views ending in 1 are for the signed-in user's
     * messages and those ending in 2 for the other party. Per-holder state such as the player, the
     * timing fields, the poll counter and boundItem carries across rebinds, so callbacks compare
     * boundItem before touching views.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ChatMessage> {
        private final TextView _myMessage;
        private final TextView _yourMessage;
        private final RelativeLayout fechaWrapper;
        private final TextView _fecha;
        private final RelativeLayout infoWrapper;
        private final TextView _info;
        private final RelativeLayout layout1;
        private final RelativeLayout layout2;
        private final TextView _until1;
        private final TextView _until2;
        private final TextView _username_layout2;
        private final ImageView _checked;
        private final ImageView _myMessageThin;
        private final ImageView _yourMessageThin;

        //nuevos tipos de mensajes
        private final RelativeLayout _contact_layout1;
        private final ImageView _contact_thin1;
        private final CircularImageView _contact_image1;
        private final TextView _contact_title1;
        private final TextView _contact_add_btn1;
        private final TextView _contact_until1;
        private final ImageView _contact_checked;

        private final RelativeLayout _contact_layout2;
        private final ImageView _contact_thin2;
        private final TextView _username_contact2;
        private final CircularImageView _contact_image2;
        private final TextView _contact_title2;
        private final TextView _contact_add_btn2;
        private final TextView _contact_until2;

        private final RelativeLayout audio_layout1;
        private final ImageView _audio_thin1;
        private final ImageView _audio_play1;
        private final ImageView _audio_wave1;
        private final TextView _audio_time1;
        private final SeekBar _audio_seekbar1;
        private final TextView _audio_until1;
        private final ImageView _audio_checked;

        private final RelativeLayout audio_layout2;
        private final ImageView _audio_thin2;
        private final TextView _username_audio2;
        private final ImageView _audio_play2;
        private final ImageView _audio_wave2;
        private final TextView _audio_time2;
        private final SeekBar _audio_seekbar2;
        private final TextView _audio_until2;

        private final RelativeLayout image_layout1;
        private final ImageView _image_thin1;
        private final TextView _username_image2;
        private final TextView _image_msg1;
        private final ImageView _image1;
        private final TextView _image_until1;
        private final ImageView _image_checked;
        private final ProgressBar _image_loading1;

        private final RelativeLayout image_layout2;
        private final ImageView _image_thin2;
        private final TextView _image_msg2;
        private final ImageView _image2;
        private final TextView _image_until2;
        private final ProgressBar _image_loading2;

        private final RelativeLayout _link_wrapper;
        private final TextView _link_host;
        private final ImageView _link_image;
        private final TextView _link_title;
        private final TextView _link_description;

        private final RelativeLayout _link2_wrapper;
        private final TextView _link2_host;
        private final ImageView _link2_image;
        private final TextView _link2_title;
        private final TextView _link2_description;

        //ubicaciones mías
        private final RelativeLayout _location_layout1;
        private final ImageView _location_thin1;
        private final TextView _location_msg1;
        private final ImageView _location1;
        private final TextView _location_until1;
        private final ImageView _location_checked;

        //ubicaciones de otro user
        private final RelativeLayout _location_layout2;
        private final ImageView _location_thin2;
        private final TextView _username_location2;
        private final TextView _location_msg2;
        private final ImageView _location2;
        private final TextView _location_until2;

        //videos míos
        private final RelativeLayout _video_layout1;
        private final ImageView _video_thin1;
        private final TextView _video_msg1;
        private final TextView _video_duration1;
        private final ImageView _thumbnail1;
        private final ImageView _video_play1;
        private final TextView _video_until1;
        private final ImageView _video_checked;
        private final ProgressBar _video_loading1;

        //videos de otro user
        private final RelativeLayout _video_layout2;
        private final ImageView _video_thin2;
        private final TextView _username_video2;
        private final TextView _video_msg2;
        private final TextView _video_duration2;
        private final ImageView _thumbnail2;
        private final ImageView _video_play2;
        private final TextView _video_until2;
        private final ProgressBar _video_loading2;

        //archivos míos
        private final RelativeLayout _file_layout1;
        private final ImageView _file_thin1;
        private final RelativeLayout _file_wrapper1;
        private final TextView _file_name1;
        private final TextView _file_ext1;
        private final ImageView _file_icon1;
        private final TextView _file_until1;
        private final ImageView _file_checked;

        //archivos de otro user
        private final RelativeLayout _file_layout2;
        private final ImageView _file_thin2;
        private final TextView _username_file2;
        private final RelativeLayout _file_wrapper2;
        private final TextView _file_name2;
        private final TextView _file_ext2;
        private final ImageView _file_icon2;
        private final TextView _file_until2;

        //mensajes de dinero míos
        private final RelativeLayout _money_layout1;
        private final ImageView _money_thin1;
        private final TextView _money_txt1;
        private final TextView _money_until1;
        private final ImageView _money_checked;

        //mensajes de dinero de otro user
        private final RelativeLayout _money_layout2;
        private final ImageView _money_thin2;
        private final TextView _username_money2;
        private final TextView _money_txt2;
        private final TextView _money_until2;

        /**
         * The pending check for the bound row, run again by retryLater. For link, image and video
         * rows it is a server or HEAD check; for audio rows it is the existence check that starts
         * playback.
         */
        private Runnable validatingURL;
        /**
         * Player for the bound audio row; null until the first successful play and again after
         * releasePlayer.
         */
        private MediaPlayer mPlayer;
        /**
         * Percent to seek to when the player is prepared; the code here only ever resets it to 0.
         */
        private int _progress;
        /**
         * Track length in milliseconds from the prepared player, used for the seek bar and the end
         * time.
         */
        private int _duration;
        /**
         * URL of the image or video thumbnail drawn by the latest image or video bind; each such
         * bind overwrites it.
         */
        private String img_url;
        /**
         * The message this holder shows now. Background work compares its own item with it and
         * drops results for a message no longer shown.
         */
        private ChatMessage boundItem;
        // Counts the link, image and video checks started on this holder; only the latest re-posts.
        private int poll;

        private Handler handler;
        /**
         * True while audio plays; the timer reposts itself only while it is set.
         */
        private boolean _playing = false;
        /**
         * startHTime is the uptime at which playback would have started had it never paused, and
         * updatedTime the milliseconds elapsed since then. Resuming sets startHTime to now minus
         * updatedTime so the count continues where it stopped.
         */
        private long startHTime = 0;
        private long updatedTime = 0;

        /**
         * Looks up every view once. The other party's username labels are hidden here, and no bind
         * path shows them again.
         */
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.chat_message, parent, false));
            _myMessage = itemView.findViewById(R.id.myMessage);
            _yourMessage = itemView.findViewById(R.id.yourMessage);

            fechaWrapper = itemView.findViewById(R.id.fecha_wrapper);
            _fecha = itemView.findViewById(R.id.fecha);

            infoWrapper = itemView.findViewById(R.id.info_wrapper);
            _info = itemView.findViewById(R.id.info);

            layout1 = itemView.findViewById(R.id.layout1);
            layout2 = itemView.findViewById(R.id.layout2);
            _until1 = itemView.findViewById(R.id.until1);
            _until2 = itemView.findViewById(R.id.until2);
            _checked = itemView.findViewById(R.id.checked);
            _username_layout2 = itemView.findViewById(R.id.username_layout2);
            _username_layout2.setVisibility(View.GONE);
            _myMessageThin = itemView.findViewById(R.id.myMessageThin);
            _yourMessageThin = itemView.findViewById(R.id.yourMessageThin);

            //Contactos
            _contact_layout1 = itemView.findViewById(R.id.contact_layout1);
            _contact_thin1 = itemView.findViewById(R.id.contact_thin1);
            _contact_image1 = itemView.findViewById(R.id.contact_image1);
            _contact_title1 = itemView.findViewById(R.id.contact_title1);
            _contact_add_btn1 = itemView.findViewById(R.id.contact_add_btn1);
            _contact_until1 = itemView.findViewById(R.id.contact_until1);
            _contact_checked = itemView.findViewById(R.id.contact_checked);

            _contact_layout2 = itemView.findViewById(R.id.contact_layout2);
            _contact_thin2 = itemView.findViewById(R.id.contact_thin2);
            _username_contact2 = itemView.findViewById(R.id.username_contact2);
            _username_contact2.setVisibility(View.GONE);
            _contact_image2 = itemView.findViewById(R.id.contact_image2);
            _contact_title2 = itemView.findViewById(R.id.contact_title2);
            _contact_add_btn2 = itemView.findViewById(R.id.contact_add_btn2);
            _contact_until2 = itemView.findViewById(R.id.contact_until2);

            //audios
            audio_layout1 = itemView.findViewById(R.id.audio_layout1);
            _audio_thin1 = itemView.findViewById(R.id.audio_thin1);
            _audio_play1 = itemView.findViewById(R.id.audio_play1);
            _audio_wave1 = itemView.findViewById(R.id.audio_wave1);
            _audio_time1 = itemView.findViewById(R.id.audio_time1);
            _audio_seekbar1 = itemView.findViewById(R.id.audio_seekbar1);
            _audio_until1 = itemView.findViewById(R.id.audio_until1);
            _audio_checked = itemView.findViewById(R.id.audio_checked);

            audio_layout2 = itemView.findViewById(R.id.audio_layout2);
            _audio_thin2 = itemView.findViewById(R.id.audio_thin2);
            _username_audio2 = itemView.findViewById(R.id.username_audio2);
            _username_audio2.setVisibility(View.GONE);
            _audio_play2 = itemView.findViewById(R.id.audio_play2);
            _audio_wave2 = itemView.findViewById(R.id.audio_wave2);
            _audio_time2 = itemView.findViewById(R.id.audio_time2);
            _audio_seekbar2 = itemView.findViewById(R.id.audio_seekbar2);
            _audio_until2 = itemView.findViewById(R.id.audio_until2);

            //picture de mi
            image_layout1 = itemView.findViewById(R.id.image_layout1);
            _image_thin1 = itemView.findViewById(R.id.image_thin1);
            _username_image2 = itemView.findViewById(R.id.username_image2);
            _username_image2.setVisibility(View.GONE);
            _image_msg1 = itemView.findViewById(R.id.image_msg1);
            _image1 = itemView.findViewById(R.id.image1);
            _image_until1 = itemView.findViewById(R.id.image_until1);
            _image_checked = itemView.findViewById(R.id.image_checked);
            _image_loading1 = itemView.findViewById(R.id.image_loading1);

            //imagen de otro user
            image_layout2 = itemView.findViewById(R.id.image_layout2);
            _image_thin2 = itemView.findViewById(R.id.image_thin2);
            _image_msg2 = itemView.findViewById(R.id.image_msg2);
            _image2 = itemView.findViewById(R.id.image2);
            _image_until2 = itemView.findViewById(R.id.image_until2);
            _image_loading2 = itemView.findViewById(R.id.image_loading2);

            //links
            _link_wrapper = itemView.findViewById(R.id.link_wrapper);
            _link_host = itemView.findViewById(R.id.link_host);
            _link_image = itemView.findViewById(R.id.link_image);
            _link_title = itemView.findViewById(R.id.link_title);
            _link_description = itemView.findViewById(R.id.link_description);

            _link2_wrapper = itemView.findViewById(R.id.link2_wrapper);
            _link2_host = itemView.findViewById(R.id.link2_host);
            _link2_image = itemView.findViewById(R.id.link2_image);
            _link2_title = itemView.findViewById(R.id.link2_title);
            _link2_description = itemView.findViewById(R.id.link2_description);

            //mis ubicaciones
            _location_layout1 = itemView.findViewById(R.id.location_layout1);
            _location_thin1 = itemView.findViewById(R.id.location_thin1);
            _location_msg1 = itemView.findViewById(R.id.location_msg1);
            _location1 = itemView.findViewById(R.id.location1);
            _location_until1 = itemView.findViewById(R.id.location_until1);
            _location_checked = itemView.findViewById(R.id.location_checked);

            //composicion otro user
            _location_layout2 = itemView.findViewById(R.id.location_layout2);
            _location_thin2 = itemView.findViewById(R.id.location_thin2);
            _username_location2 = itemView.findViewById(R.id.username_location2);
            _username_location2.setVisibility(View.GONE);
            _location_msg2 = itemView.findViewById(R.id.location_msg2);
            _location2 = itemView.findViewById(R.id.location2);
            _location_until2 = itemView.findViewById(R.id.location_until2);

            //mis videos
            _video_layout1 = itemView.findViewById(R.id.video_layout1);
            _video_thin1 = itemView.findViewById(R.id.video_thin1);
            _video_msg1 = itemView.findViewById(R.id.video_msg1);
            _video_duration1 = itemView.findViewById(R.id.video_duration1);
            _thumbnail1 = itemView.findViewById(R.id.thumbnail1);
            _video_play1 = itemView.findViewById(R.id.video_play1);
            _video_until1 = itemView.findViewById(R.id.video_until1);
            _video_checked = itemView.findViewById(R.id.video_checked);
            _video_loading1 = itemView.findViewById(R.id.video_loading1);

            //composicion otro user
            _video_layout2 = itemView.findViewById(R.id.video_layout2);
            _video_thin2 = itemView.findViewById(R.id.video_thin2);
            _username_video2 = itemView.findViewById(R.id.username_video2);
            _username_video2.setVisibility(View.GONE);
            _video_msg2 = itemView.findViewById(R.id.video_msg2);
            _video_duration2 = itemView.findViewById(R.id.video_duration2);
            _thumbnail2 = itemView.findViewById(R.id.thumbnail2);
            _video_play2 = itemView.findViewById(R.id.video_play2);
            _video_until2 = itemView.findViewById(R.id.video_until2);
            _video_loading2 = itemView.findViewById(R.id.video_loading2);

            //mis archivos
            _file_layout1 = itemView.findViewById(R.id.file_layout1);
            _file_thin1 = itemView.findViewById(R.id.file_thin1);
            _file_wrapper1 = itemView.findViewById(R.id.file_wrapper1);
            _file_name1 = itemView.findViewById(R.id.file_name1);
            _file_ext1 = itemView.findViewById(R.id.file_ext1);
            _file_icon1 = itemView.findViewById(R.id.file_icon1);
            _file_until1 = itemView.findViewById(R.id.file_until1);
            _file_checked = itemView.findViewById(R.id.file_checked);

            //de otro
            _file_layout2 = itemView.findViewById(R.id.file_layout2);
            _file_thin2 = itemView.findViewById(R.id.file_thin2);
            _username_file2 = itemView.findViewById(R.id.username_file2);
            _username_file2.setVisibility(View.GONE);
            _file_wrapper2 = itemView.findViewById(R.id.file_wrapper2);
            _file_name2 = itemView.findViewById(R.id.file_name2);
            _file_ext2 = itemView.findViewById(R.id.file_ext2);
            _file_icon2 = itemView.findViewById(R.id.file_icon2);
            _file_until2 = itemView.findViewById(R.id.file_until2);

            //mensajes de dinero míos
            _money_layout1 = itemView.findViewById(R.id.money_layout1);
            _money_thin1 = itemView.findViewById(R.id.money_thin1);
            _money_txt1 = itemView.findViewById(R.id.money_txt1);
            _money_until1 = itemView.findViewById(R.id.money_until1);
            _money_checked = itemView.findViewById(R.id.money_checked);

            //mensajes de dinero de otro user
            _money_layout2 = itemView.findViewById(R.id.money_layout2);
            _money_thin2 = itemView.findViewById(R.id.money_thin2);
            _username_money2 = itemView.findViewById(R.id.username_money2);
            _username_money2.setVisibility(View.GONE);
            _money_txt2 = itemView.findViewById(R.id.money_txt2);
            _money_until2 = itemView.findViewById(R.id.money_until2);

            // Each holder has its own handler for polling and playback ticks. Callbacks are not
            // cleared on rebind; a check re-posts itself only while its item is still bound.
            handler = new Handler();
            validatingURL = null;
            mPlayer = null;
            _progress = 0;
            _duration = 0;
            img_url = "";
            // Registered so onDestroyView can release this holder's player.
            itemHolders.add(this);
        }

        /**
         * Frees the player and clears the playing flag. A timer tick still queued stops on its
         * own, because it reposts only while mPlayer exists and _playing is true.
         */
        private void releasePlayer() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            _playing = false;
        }

        // Runs the row's check again in 1000 ms, only if the row still shows item and no newer
        // check has started on it.
        private void retryLater(ChatMessage item, int myPoll) {
            handler.postDelayed(() -> { if (boundItem == item && poll == myPoll) { validatingURL.run(); } }, 1000);
        }

        /**
         * Resets every block to GONE before showing one, because a recycled holder still shows the
         * previous message's block. A type outside the list below leaves the row blank.
         */
        @Override
        public void bind(ChatMessage item, int position) {
            // A different message stops the previous one's audio; rebinding the same message keeps
            // its playback going.
            if (boundItem != item) {
                releasePlayer();
            }
            boundItem = item;
            fechaWrapper.setVisibility(View.GONE);
            infoWrapper.setVisibility(View.GONE);

            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);

            _contact_layout1.setVisibility(View.GONE);
            _contact_layout2.setVisibility(View.GONE);

            audio_layout1.setVisibility(View.GONE);
            audio_layout2.setVisibility(View.GONE);

            image_layout1.setVisibility(View.GONE);
            image_layout2.setVisibility(View.GONE);

            _link_wrapper.setVisibility(View.GONE);

            _location_layout1.setVisibility(View.GONE);
            _location_layout2.setVisibility(View.GONE);

            _video_layout1.setVisibility(View.GONE);
            _video_layout2.setVisibility(View.GONE);

            _file_layout1.setVisibility(View.GONE);
            _file_layout2.setVisibility(View.GONE);

            _money_layout1.setVisibility(View.GONE);
            _money_layout2.setVisibility(View.GONE);

            if (item.getTipo().equals("date")) {
                showDate(item);
            } else if (item.getTipo().equals("info")) {
                showInfo(item);
            } else if (item.getTipo().equals("audio")) {
                showAudioMessage(item);
            } else if (item.getTipo().equals("text")) {
                showTextMessage(item);
            } else if (item.getTipo().equals("image") || item.getTipo().equals("image_link")) {
                // image and image_link share one path; showImageMessage tells them apart by type.
                showImageMessage(item);
            } else if (item.getTipo().equals("link")) {
                // Links are drawn as text, and showTextMessage adds the preview block for them.
                showTextMessage(item);
            } else if (item.getTipo().equals("contact")) {
                showContactMessage(item);
            } else if (item.getTipo().equals("location")) {
                showLocationMessage(item);
            } else if (item.getTipo().equals("video")) {
                showVideoMessage(item);
            } else if (item.getTipo().equals("file")) {
                showFileMessage(item);
            } else if (item.getTipo().equals("money")) {
                showMoneyMessage(item);
            }
        }

        /**
         * Reads created as yyyy-MM-dd HH:mm:ss in the device's zone and shows it as day, month
         * name and year in the default locale, all in capitals. A value that fails to parse leaves
         * the heading with whatever text it had before.
         */
        private void showDate(ChatMessage item) {
            fechaWrapper.setVisibility(View.VISIBLE);

            try {
                DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sourceFormat.setTimeZone(TimeZone.getDefault());
                Date _date = sourceFormat.parse(item.getCreated());

                SimpleDateFormat formatoDeFecha = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
                String date = formatoDeFecha.format(_date);

                _fecha.setText(date.toUpperCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        private void showInfo(ChatMessage item) {
            // Info rows show msg as plain text in their own wrapper, with no sender, time or
            // ticks.
            infoWrapper.setVisibility(View.VISIBLE);
            _info.setText(item.getMsg());
        }

        /**
         * Draws text and link messages. A link whose preview host is still empty gets a check that
         * asks the server for the message every second until the preview is ready or the message
         * turns into an image link.
         */
        private void showTextMessage(ChatMessage item) {
            // New params each bind, so margins set for an earlier message never carry over.
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            // The check is built only while the preview host is empty; a ready preview is drawn
            // directly below.
            if (item.getTipo().equals("link") && item.getLinkHost().equals("")) {
                //buscar el title de esto :)
                final int myPoll = ++poll;
                validatingURL = () -> {
                    // Stops the loop once the fragment's view is gone.
                    if (getView() == null) return;
                    // Posts to chat/message/{id} with the token and reads the message back under
                    // the message key.
                    String url = host + "chat/message/" + item.getId();

                    RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (getActivity() == null) return;
                                    try {
                                        JSONObject responseObject = new JSONObject(response);

                                        Iterator<String> iterator = responseObject.keys();
                                        Map<String, String> responseMap = new HashMap<>();

                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            String value = responseObject.getString(key);
                                            responseMap.put(key, value);
                                        }

                                        if ("OK".equals(responseMap.get("status"))) {
                                            //convertirlo en mensaje
                                            JSONObject jsonObject = new JSONObject(responseMap.get("message"));
                                            Iterator<String> iterator2 = jsonObject.keys();
                                            Map<String, String> responseMap2 = new HashMap<>();

                                            while (iterator2.hasNext()) {
                                                String key = iterator2.next();
                                                String value = jsonObject.getString(key);
                                                responseMap2.put(key, value);
                                            }

                                            ChatMessage m = chatUtil.fillChatMessage(responseMap2);
                                            if (m.getTipo().equals("link")) {
                                                // An empty host means the preview is not ready yet,
                                                // so the check is queued again after 1000 ms while
                                                // the row still shows this message. This check
                                                // repeats with no upper bound.
                                                if (!m.getLinkHost().equals("")) {//si ya cargo la información

                                                    //buscar el mensaje en la lista y actualizarlo
                                                    for (int i = 0; i < mItemList.size(); i++) {
                                                        // Updated through the matching row in mItemList,
                                                        // found by id, and then redrawn by position, so the
                                                        // holder rebinds that row with the new preview
                                                        // fields.
                                                        if (mItemList.get(i).getId().equals(m.getId())) {
                                                            mItemList.get(i).setTipo(m.getTipo());
                                                            mItemList.get(i).setLinkHost(m.getLinkHost());
                                                            mItemList.get(i).setLinkTitle(m.getLinkTitle());
                                                            mItemList.get(i).setLinkDescription(m.getLinkDescription());
                                                            mItemList.get(i).setLinkImage(m.getLinkImage());

                                                            final int position = i;
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    getOriginAdapter().notifyItemChanged(position);
                                                                }
                                                            });
                                                            break;
                                                        }
                                                    }

                                                } else {
                                                    retryLater(item, myPoll);
                                                }

                                            } else if (m.getTipo().equals("image_link")) {
                                                //buscar el mensaje en la lista y actualizarlo
                                                for (int i = 0; i < mItemList.size(); i++) {
                                                    // Only the type changes; on the redraw, bind sends
                                                    // the row to showImageMessage, which takes the image
                                                    // URL from the text.
                                                    if (mItemList.get(i).getId().equals(m.getId())) {
                                                        mItemList.get(i).setTipo(m.getTipo());

                                                        final int position = i;
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                getOriginAdapter().notifyItemChanged(position);
                                                            }
                                                        });

                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Errors are written into the preview host label of
                                            // the layout for the side the message is on.
                                            (item.getUserId().equals(usuario.getId()) ? _link_host : _link2_host).setText(responseMap.get("error"));
                                        }
                                    } catch (JSONException e) {
                                        // Exception handling
                                        e.printStackTrace();
                                        (item.getUserId().equals(usuario.getId()) ? _link_host : _link2_host).setText(getResources().getString(R.string.error_conexion));
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() == null) return;
                                    (item.getUserId().equals(usuario.getId()) ? _link_host : _link2_host).setText(getResources().getString(R.string.error_conexion));
                                }
                            }
                    ) {

                        @Override
                        protected Map<String, String> getParams() {
                            // Posting parameters to the server
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());

                            return params;
                        }
                    };

                    postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
                    requestQueue.add(postRequest);
                };

                // The first check also waits 1000 ms, because it starts through retryLater rather
                // than running now.
                retryLater(item, myPoll);
            }

            //ahora es link
            if (item.getUserId().equals(usuario.getId())) {
                layout1.setVisibility(View.VISIBLE);

                layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return false;
                    }
                });

                if (item.getTipo().equals("link")) {
                    // Link text goes through Html.fromHtml, so markup in msg is rendered; other
                    // text is set as plain text.
                    _myMessage.setText(Html.fromHtml(item.getMsg()));
                    _link_wrapper.setVisibility(View.VISIBLE);
                    // An empty host means the preview is pending, so only the host label shows,
                    // with the loading text.
                    if (item.getLinkHost().equals("")) {
                        _link_image.setVisibility(View.GONE);
                        _link_title.setVisibility(View.GONE);
                        _link_description.setVisibility(View.GONE);
                        _link_host.setText(getResources().getString(R.string.loading));
                    } else {
                        if (!item.getLinkImage().equals("")) {
                            _link_image.setVisibility(View.VISIBLE);
                            // Preview image cropped to 64 by 64, with the placeholder while
                            // loading and on error.
                            Picasso.get().load(item.getLinkImage()).resize(64, 64).centerCrop().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_link_image);
                        } else {
                            _link_image.setVisibility(View.GONE);
                        }

                        if (!item.getLinkTitle().equals("")) {
                            _link_title.setVisibility(View.VISIBLE);
                            _link_title.setText(item.getLinkTitle());
                        } else {
                            _link_title.setVisibility(View.GONE);
                        }

                        if (!item.getLinkDescription().equals("")) {
                            _link_description.setVisibility(View.VISIBLE);
                            _link_description.setText(item.getLinkDescription());
                        } else {
                            _link_description.setVisibility(View.GONE);
                        }

                        _link_host.setText(item.getLinkHost());

                        // The message is stored on the view and read back on click, so the click
                        // opens the message bound when the tag was set.
                        _link_wrapper.setTag(item);
                        _link_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatMessage cM = (ChatMessage) v.getTag();

                                try {
                                    //F*** regex pattern
                                    //Google it: https://google.com should be separated by spaces and /n/r before
                                    final String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
                                    final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                    // Only the first match is kept; the loop runs on but ignores
                                    // later ones. The match can begin with the character before
                                    // the URL, such as a space or newline, which trim removes
                                    // before parsing.
                                    final Matcher matcher = pattern.matcher(cM.getMsg());

                                    String linkForClick = "";
                                    while (matcher.find()) {
                                        if (linkForClick.equals("")) {
                                            linkForClick = cM.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(linkForClick.trim()));
                                    startActivity(browserIntent);

                                } catch (ActivityNotFoundException e) {
                                    // With no app for the URL a long toast shows instead.
                                    Toast.makeText(activity, getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } else {
                    _link_wrapper.setVisibility(View.GONE);
                    _myMessage.setText(item.getMsg());
                }

                // The time label shows created formatted by Utils.getTime.
                String time = Utils.getTime(item.getCreated());
                _until1.setText(time);

                //si no he recibido se quede así
                _checked.setColorFilter(Color.parseColor("#666666"));
                // Every bind starts from a grey single tick, because a recycled row may still show
                // another message's state. Received turns the tick blue, and read as well swaps in
                // the double tick.
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_checked);

                //si llegue al server
                _checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_checked);
                    }
                }

                // thik true shows the marker and gives a 10 px top margin; false hides it and uses
                // 3 px. The bottom margin is 10 px either way.
                if (item.isThik()) {
                    _myMessageThin.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _myMessageThin.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                // Applied to the block and a layout pass requested so the new margins take effect
                // on a recycled row.
                layout1.setLayoutParams(parentParams);
                layout1.requestLayout();
                //-----------
            } else {
                // The other party's side mirrors the own side with the 2 views, without ticks or a
                // delete long press.
                layout2.setVisibility(View.VISIBLE);

                if (item.getTipo().equals("link")) {
                    _yourMessage.setText(Html.fromHtml(item.getMsg()));
                    _link2_wrapper.setVisibility(View.VISIBLE);
                    if (item.getLinkHost().equals("")) {
                        _link2_image.setVisibility(View.GONE);
                        _link2_title.setVisibility(View.GONE);
                        _link2_description.setVisibility(View.GONE);
                        _link2_host.setText(getResources().getString(R.string.loading));
                    } else {
                        if (!item.getLinkImage().equals("")) {
                            _link2_image.setVisibility(View.VISIBLE);
                            Picasso.get().load(item.getLinkImage()).resize(64, 64).centerCrop().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_link2_image);
                        } else {
                            _link2_image.setVisibility(View.GONE);
                        }

                        if (!item.getLinkTitle().equals("")) {
                            _link2_title.setVisibility(View.VISIBLE);
                            _link2_title.setText(item.getLinkTitle());
                        } else {
                            _link2_title.setVisibility(View.GONE);
                        }

                        if (!item.getLinkDescription().equals("")) {
                            _link2_description.setVisibility(View.VISIBLE);
                            _link2_description.setText(item.getLinkDescription());
                        } else {
                            _link2_description.setVisibility(View.GONE);
                        }

                        _link2_host.setText(item.getLinkHost());

                        // Same tag-and-click as the own side, so a tap opens the first URL in the
                        // tagged message's text.
                        _link2_wrapper.setTag(item);
                        _link2_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatMessage cM = (ChatMessage) v.getTag();

                                try {
                                    //F*** regex pattern
                                    //Google it: https://google.com should be separated by spaces and /n/r before
                                    final String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
                                    final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                                    final Matcher matcher = pattern.matcher(cM.getMsg());

                                    String linkForClick = "";
                                    while (matcher.find()) {
                                        if (linkForClick.equals("")) {
                                            linkForClick = cM.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.setData(Uri.parse(linkForClick.trim()));
                                    startActivity(browserIntent);

                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(activity, getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } else {
                    _yourMessage.setText(item.getMsg());
                    _link2_wrapper.setVisibility(View.GONE);
                }


                // Time label for the other party's message.
                String time = Utils.getTime(item.getCreated());
                _until2.setText(time);

                if (item.isThik()) {
                    _yourMessageThin.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _yourMessageThin.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                layout2.setLayoutParams(parentParams);
                layout2.requestLayout();
            }
        }

        /**
         * Shows a money amount. msg must parse as a double; it is printed with grouping and two
         * decimals in the default locale, so 1234.5 shows as 1,234.50 where commas group digits.
         */
        private void showMoneyMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (item.getUserId().equals(usuario.getId())) {
                _money_layout1.setVisibility(View.VISIBLE);

                // Long press on the own money block asks to delete, as for text messages.
                _money_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return false;
                    }
                });

                Double double_msg = Double.parseDouble(item.getMsg());
                String formatted_msg = String.format("%,.2f", double_msg);
                _money_txt1.setText(formatted_msg);
                String time = Utils.getTime(item.getCreated());
                _money_until1.setText(time);

                //si no he recibido se quede así
                _money_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_money_checked);

                //si llegue al server
                _money_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _money_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_money_checked);
                    }
                }

                if (item.isThik()) {
                    _money_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _money_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _money_layout1.setLayoutParams(parentParams);
                _money_layout1.requestLayout();
            } else {
                // The other party's amount is formatted the same way, with no ticks or delete.
                _money_layout2.setVisibility(View.VISIBLE);

                Double double_msg = Double.parseDouble(item.getMsg());
                String formatted_msg = String.format("%,.2f", double_msg);
                _money_txt2.setText(formatted_msg);
                String time = Utils.getTime(item.getCreated());
                _money_until2.setText(time);

                if (item.isThik()) {
                    _money_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _money_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _money_layout2.setLayoutParams(parentParams);
                _money_layout2.requestLayout();
            }
        }

        /**
         * Works out the image URL, draws it when the message is already valid, or else shows a
         * placeholder and checks the URL with HEAD requests until it answers below 400.
         */
        private void showImageMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String msg = item.getMsg();

            if (item.getTipo().equals("image")) {
                // Uploaded images sit under /photos/ on the media base.
                img_url = s3 + "/photos/" + item.getImage();
            } else {
                //extraigo la URL de la imagen del mensaje
                //F*** regex pattern
                //Google it: https://google.com should be separated by spaces and /n/r before
                final String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
                final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                final Matcher matcher = pattern.matcher(item.getMsg());

                // For image_link the first URL in the text is the image. The caption is the text
                // with that URL removed and trimmed, so a message that is only the URL leaves an
                // empty caption and the label hides.
                String linkForClick = "";
                while (matcher.find()) {
                    if (linkForClick.equals("")) {
                        linkForClick = item.getMsg().substring(matcher.start(0), matcher.end(0));
                    }
                }

                img_url = linkForClick;
                msg = item.getMsg().replace(linkForClick, "").trim();

            }

            if (item.getUserId().equals(usuario.getId())) {
                image_layout1.setVisibility(View.VISIBLE);

                // Long press on the image itself asks to delete; returning true consumes it so no
                // click follows.
                _image1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return true;
                    }
                });

                // The caption is hidden for empty text and for the literal text null.
                if (msg.equals("") || msg.equals("null")) {
                    _image_msg1.setVisibility(View.GONE);
                } else {
                    _image_msg1.setText(msg);
                    _image_msg1.setVisibility(View.VISIBLE);
                }

                if (item.isValid()) {
                    _image_loading1.setVisibility(View.GONE);
                    Glide.with(activity).load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image1);

                    // Image links get an empty click handler, which replaces any viewer handler an
                    // earlier bind left on the view; uploaded images open full screen in the
                    // viewer.
                    if (item.getTipo().equals("image_link")) {
                        _image1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    } else {
                        _image1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] images = {img_url};
                                new ImageViewer.Builder<>(activity, images)
                                        .setStartPosition(0)
                                        .show();
                            }
                        });
                    }
                } else {
                    // The placeholder is drawn first, so a recycled row does not show the previous
                    // message's image while the check runs.
                    Glide.with(activity).load(R.drawable.placeholder).into(_image1);

                    final String checkUrl = img_url;
                    // A new poll number makes any earlier check on this holder stop at its next
                    // retry.
                    final int myPoll = ++poll;
                    validatingURL = () -> {
                        if (getView() == null) return;
                        // Each attempt opens its HEAD request on a new thread, since network calls
                        // cannot run on the main thread.
                        new Thread(() -> {
                            try {
                                // The URL is captured when the check is created, so a rebind of
                                // the holder does not change which image is checked.
                                URL urlObj = new URL(checkUrl);
                                HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                                urlConn.setRequestMethod("HEAD");

                                // Codes of 400 and above, and any exception such as a bad URL or a
                                // failed connection, retry after 1000 ms through retryLater; any
                                // code below 400 counts as found.
                                if (urlConn.getResponseCode() >= 400) {
                                    retryLater(item, myPoll);
                                } else {
                                    // Success goes back through mHandler to the main thread before
                                    // touching the item and the views.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The valid flag is stored on the item, so later binds
                                            // of this message take the isValid branch and skip
                                            // polling. The views are painted only while the holder
                                            // still shows this item and the list is still shown.
                                            item.setIsValid(true);
                                            validateMessage(item.getId());
                                            if (boundItem != item || getView() == null) {
                                                return;
                                            }
                                            _image_loading1.setVisibility(View.GONE);
                                            Glide.with(activity).load(checkUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image1);

                                            if (item.getTipo().equals("image_link")) {
                                                _image1.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });
                                            } else {
                                                _image1.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String[] images = {img_url};
                                                        new ImageViewer.Builder<>(activity, images)
                                                                .setStartPosition(0)
                                                                .show();
                                                    }
                                                });
                                            }

                                        }
                                    });
                                }

                            } catch (Exception e) {
                                retryLater(item, myPoll);
                            }
                        }).start();
                    };

                    // The spinner shows and the first check runs at once through handler.post;
                    // later attempts wait 1000 ms.
                    _image_loading1.setVisibility(View.VISIBLE);
                    handler.post(validatingURL);
                }

                String time = Utils.getTime(item.getCreated());
                _image_until1.setText(time);

                //si no he recibido se quede así
                _image_checked.setColorFilter(Color.parseColor("#FFFFFF"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_image_checked);

                //si llegue al server
                _image_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _image_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_image_checked);
                    }
                }

                // thik picks the marker and the 10 or 3 px top margin, as on text rows.
                if (item.isThik()) {
                    _image_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _image_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                image_layout1.setLayoutParams(parentParams);
                image_layout1.requestLayout();
            } else {
                // The other party's image has no delete long press and no ticks.
                image_layout2.setVisibility(View.VISIBLE);

                // This caption shows the raw msg and is hidden when it is empty, the text null, or
                // exactly the image URL, so a bare image link shows no caption.
                if (item.getMsg().equals("") || item.getMsg().equals("null") || item.getMsg() == null || img_url.equals(item.getMsg())) {
                    _image_msg2.setVisibility(View.GONE);
                } else {
                    _image_msg2.setText(item.getMsg());
                    _image_msg2.setVisibility(View.VISIBLE);
                }


                if (item.isValid()) {
                    _image_loading2.setVisibility(View.GONE);
                    Glide.with(activity).load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image2);

                    if (item.getTipo().equals("image_link")) {
                        _image2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    } else {
                        _image2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] images = {img_url};
                                new ImageViewer.Builder<>(activity, images)
                                        .setStartPosition(0)
                                        .show();
                            }
                        });
                    }
                } else {
                    Glide.with(activity).load(R.drawable.placeholder).into(_image2);

                    // Same HEAD check as the own side, painting into the 2 views while the row
                    // still shows this message.
                    final String checkUrl = img_url;
                    final int myPoll = ++poll;
                    validatingURL = () -> {
                        if (getView() == null) return;
                        new Thread(() -> {
                            try {
                                URL urlObj = new URL(checkUrl);
                                HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                                urlConn.setRequestMethod("HEAD");

                                if (urlConn.getResponseCode() >= 400) {
                                    retryLater(item, myPoll);
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            item.setIsValid(true);
                                            validateMessage(item.getId());
                                            if (boundItem != item || getView() == null) {
                                                return;
                                            }
                                            _image_loading2.setVisibility(View.GONE);
                                            Glide.with(activity).load(checkUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image2);

                                            if (item.getTipo().equals("image_link")) {
                                                _image2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });
                                            } else {
                                                _image2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String[] images = {img_url};
                                                        new ImageViewer.Builder<>(activity, images)
                                                                .setStartPosition(0)
                                                                .show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                retryLater(item, myPoll);
                            }
                        }).start();
                    };

                    _image_loading2.setVisibility(View.VISIBLE);
                    handler.post(validatingURL);
                }

                String time = Utils.getTime(item.getCreated());
                _image_until2.setText(time);

                if (item.isThik()) {
                    _image_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _image_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                image_layout2.setLayoutParams(parentParams);
                image_layout2.requestLayout();
            }
        }

        /**
         * Sets up play, pause and seek for an audio row. The first tap checks with a HEAD request
         * that the file exists, retrying every second while the row is bound, and once found it
         * creates and prepares a MediaPlayer that streams from the media base. Later taps toggle
         * pause and resume on that player, and showPlayTime moves the time label and seek bar
         * every 50 ms during playback.
         */
        private void showAudioMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (item.getUserId().equals(usuario.getId())) {
                audio_layout1.setVisibility(View.VISIBLE);

                audio_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return false;
                    }
                });

                // On API 19 and below the seek bar gets fixed pixel margins in place of the
                // layout's own.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(50, 16, 65, -7);  // llp.setMargins(left, top, right, bottom);
                    _audio_seekbar1.setLayoutParams(params);
                }

                // audio_url is built per bind and captured by the lambdas below. A recycled holder
                // binds new lambdas and releases the earlier item's player, but it keeps _duration
                // and the timing fields from the earlier item.
                String audio_url = s3 + "/audios/" + item.getAudio();

                //validatingURL es el ciclo de reproduction

                Runnable showPlayTime = new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) {
                            // Elapsed time is uptime minus startHTime, shown as minutes and
                            // seconds: 125,400 ms gives 02:05.
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int secs = (int) (updatedTime / 1000);
                            int mins = secs / 60;
                            secs = secs % 60;
                            String rightNow = String.format("%02d", mins) + ":" + String.format("%02d", secs);
                            _audio_time1.setText(rightNow);//tiempo de la cancion actual

                            int totalSecs = _duration / 1000;
                            // Percent from whole seconds: 45 s into a 90,500 ms track, which is 90
                            // whole seconds, gives 45*100/90 = 50. A duration under one second
                            // gives 0 and keeps the bar at the start instead of dividing by zero.
                            int progress = totalSecs > 0 ? (int) (updatedTime / 1000 * 100 / totalSecs) : 0;
                            _audio_seekbar1.setProgress(progress);

                            if (_playing) {
                                // Reposts every 50 ms only while playing; pause also removes the
                                // queued tick.
                                handler.postDelayed(this, 50);
                            }
                        } else {
                            _audio_seekbar1.setProgress(0);
                        }
                    }
                };

                // Toggle for an existing player, or first-time setup when there is none. It is
                // posted by the play tap once a player exists, and by the existence check after
                // the file is found.
                Runnable validatingURL = () -> {
                    if(mPlayer != null){
                        if (mPlayer.isPlaying()) {
                            // The tick is removed before pausing so the label stops at the paused
                            // time.
                            handler.removeCallbacks(showPlayTime);//remuevo el ciclo de animación
                            mPlayer.pause();
                            _playing = false;

                            _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                            _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                            _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
                        } else {
                            mPlayer.start();//vuelvo a reproducir donde se había quedado
                            _playing = true;

                            // Resume keeps the count going: paused after 12,000 ms and resumed at
                            // uptime 500,000, startHTime becomes 488,000 and the next tick shows
                            // 00:12.
                            startHTime = SystemClock.uptimeMillis() - updatedTime;//calculo el tiempo justo después del pause
                            handler.postDelayed(showPlayTime, 0);

                            _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                            _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                            AnimationDrawable soundAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                            soundAnimation.start();
                        }

                    }else{
                        try {
                            // prepareAsync returns at once; playback starts in onPrepared, not
                            // here.
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(audio_url);
                            mPlayer.prepareAsync();
                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    _duration = mPlayer.getDuration();//tambien puede llegar desde el API pero estaría mejor dejarlo de esta forma

                                    if (_progress > 0) { //cuando HAY progreso previo
                                        //elijo desde donde voy a comenzar a reproducir
                                        int totalDuration = _duration;
                                        // Seek target from a percent: with _duration 90,500 and
                                        // _progress 40 this gives 905*40 = 36,200 ms. The division
                                        // by 100 comes first, so the target is a multiple of
                                        // _duration/100.
                                        int currentDuration = (totalDuration / 100) * _progress;

                                        mPlayer.seekTo(currentDuration);//ubico en la cancion hasta donde se desea reproducir

                                        //tambien tengo que ajustar el contador de tiempo
                                        startHTime = SystemClock.uptimeMillis() - currentDuration;
                                    } else {
                                        mPlayer.start();
                                        _playing = true;
                                        // A fresh start counts from now, so the first tick shows
                                        // 00:00.
                                        startHTime = SystemClock.uptimeMillis();

                                        _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                    }

                                    try {
                                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                                        AnimationDrawable soundAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                                        soundAnimation.start();

                                        // Starts the 50 ms timer that moves the label and bar.
                                        handler.postDelayed(showPlayTime, 0);//comienza a ejecutarse el showPlayTime
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            //example audio rerservedbuffer
                            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                @Override
                                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                    // The buffered share, 0 to 100, shows as the bar's secondary
                                    // progress.
                                    _audio_seekbar1.setSecondaryProgress(percent);
                                }
                            });

                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // On completion the bar is full and the label shows the total
                                    // length: _duration 90,500 gives 01:30. Timing is zeroed and
                                    // the player kept, so the next tap takes the resume branch,
                                    // which restarts a completed MediaPlayer from the beginning.
                                    _audio_seekbar1.setProgress(100);

                                    int secs_total = _duration / 1000;
                                    int mins_total = secs_total / 60;
                                    secs_total = secs_total % 60;

                                    String timePlayed = String.format(Locale.getDefault(), "%02d", mins_total) + ":" + String.format(Locale.getDefault(), "%02d", secs_total);
                                    _audio_time1.setText(timePlayed);

                                    //RollBack de todo al play original

                                    _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                    _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                    _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);

                                    _progress = 0;
                                    _playing = false;
                                    updatedTime = 0;

                                    handler.removeCallbacks(showPlayTime);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If setting up the player throws, mPlayer goes back to null, so the
                            // next tap starts over with the existence check.
                            handler.removeCallbacks(showPlayTime);

                            //resset
                            mPlayer = null;
                        }

                        // Set when the player is created. Returning false lets the SeekBar still
                        // move its own thumb. A drag pauses and previews the time; lifting seeks
                        // and resumes if _playing. For example, _duration 90,500 at progress 50
                        // gives 905*50 = 45,250 ms, previewed as 00:45.
                        _audio_seekbar1.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                SeekBar innerSeekBar = (SeekBar) v;
                                // With no player yet the touch is passed through untouched.
                                if (mPlayer == null) {
                                    return false;
                                }
                                int playPositionInMilliseconds = (_duration / 100) * innerSeekBar.getProgress();

                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.pause();
                                        handler.removeCallbacks(showPlayTime);
                                    }

                                    int secs_total = playPositionInMilliseconds / 1000;
                                    int mins_total = secs_total / 60;
                                    secs_total = secs_total % 60;

                                    String timePlayed = String.format("%02d", mins_total) + ":" + String.format("%02d", secs_total);
                                    _audio_time1.setText(timePlayed);//tiempo de la cancion actual
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    mPlayer.seekTo(playPositionInMilliseconds);

                                    // startHTime and updatedTime follow the new position, so the
                                    // timer continues from there.
                                    startHTime = SystemClock.uptimeMillis() - playPositionInMilliseconds;
                                    updatedTime = playPositionInMilliseconds;

                                    if (_playing) {
                                        mPlayer.start();
                                        handler.postDelayed(showPlayTime, 0);
                                    }
                                }
                                return false;
                            }
                        });
                        //End seekbar drag change handler
                    }
                };

                // Existence check stored in the field and started by the play tap. Inside these
                // lambdas this is the holder, so this.validatingURL names the field while the bare
                // validatingURL names the local toggle; once the file answers below 400 the toggle
                // is posted, but only while the row still shows this message.
                this.validatingURL = () -> {
                    if (getView() == null) return;
                    new Thread(() -> {
                        try {
                            URL urlObj = new URL(audio_url);
                            HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                            urlConn.setRequestMethod("HEAD");

                            if (urlConn.getResponseCode() >= 400) {
                                // A failure retries after 1000 ms only while the row still shows
                                // this message, so a rebind ends the loop.
                                if (boundItem == item) handler.postDelayed(this.validatingURL, 1000);
                            } else if (boundItem == item) {
                                handler.post(validatingURL);
                            }

                        } catch (Exception e) {
                            if (boundItem == item) handler.postDelayed(this.validatingURL, 1000);
                        }
                    }).start();
                };

                //aquí comienza el primer play
                _audio_play1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //validando el Player
                        if(mPlayer == null){
                            //primero se valida que el audio exista en el servidor
                            _audio_play1.setBackgroundResource(R.drawable.icon36_loading);
                            ((AnimationDrawable)_audio_play1.getBackground()).start();
                            // With no player the loading animation starts and the existence check
                            // runs; once a player exists a tap goes straight to the toggle.
                            handler.post(ItemViewHolder.this.validatingURL);
                        }else{
                            handler.post(validatingURL);
                        }
                    }
                });

                // Until playback starts, the label shows the duration text sent with the message.
                String total_duration = item.getDuration();
                _audio_time1.setText(total_duration);

                String time = Utils.getTime(item.getCreated());
                _audio_until1.setText(time);

                //si no he recibido se quede así
                _audio_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_audio_checked);

                //si llegue al server
                _audio_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _audio_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_audio_checked);
                    }
                }

                if (item.isThik()) {
                    _audio_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _audio_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                audio_layout1.setLayoutParams(parentParams);
                audio_layout1.requestLayout();
            } else {
                // The other party's audio mirrors the own side with the 2 views, without a delete
                // long press or ticks.
                audio_layout2.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(50, 16, 65, -7);  // llp.setMargins(left, top, right, bottom);
                    _audio_seekbar2.setLayoutParams(params);
                }

                // Audio files sit under /audios/ on the media base, for either sender.
                String audio_url = s3 + "/audios/" + item.getAudio();

                //validatingURL es el ciclo de reproduction

                Runnable showPlayTime = new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null) {
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int secs = (int) (updatedTime / 1000);
                            int mins = secs / 60;
                            secs = secs % 60;
                            String rightNow = String.format("%02d", mins) + ":" + String.format("%02d", secs);
                            _audio_time2.setText(rightNow);//tiempo de la cancion actual

                            int totalSecs = _duration / 1000;
                            int progress = totalSecs > 0 ? (int) (updatedTime / 1000 * 100 / totalSecs) : 0;
                            _audio_seekbar2.setProgress(progress);

                            if (_playing) {
                                handler.postDelayed(this, 50);
                            }
                        } else {
                            _audio_seekbar2.setProgress(0);
                        }
                    }
                };

                Runnable validatingURL = () -> {
                    if(mPlayer != null){
                        if (mPlayer.isPlaying()) {
                            handler.removeCallbacks(showPlayTime);//remuevo el ciclo de animación
                            mPlayer.pause();
                            _playing = false;

                            _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                            _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                            _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);
                        } else {
                            mPlayer.start();//vuelvo a reproducir donde se había quedado
                            _playing = true;

                            startHTime = SystemClock.uptimeMillis() - updatedTime;//calculo el tiempo justo después del pause
                            handler.postDelayed(showPlayTime, 0);

                            _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                            _audio_wave2.setBackgroundResource(R.drawable.sound_wave);
                            AnimationDrawable soundAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                            soundAnimation.start();
                        }

                    }else{
                        try {
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(audio_url);
                            mPlayer.prepareAsync();
                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // The other side takes the length from its own prepared
                                    // player, as the own side does.
                                    _duration = mPlayer.getDuration();//tambien puede llegar desde el API pero estaría mejor dejarlo de esta forma

                                    if (_progress > 0) {
                                        //elijo desde donde voy a comenzar a reproducir
                                        int totalDuration = _duration;
                                        int currentDuration = (totalDuration / 100) * _progress;

                                        mPlayer.seekTo(currentDuration);//ubico en la cancion hasta donde se desea reproducir

                                        //tambien tengo que ajustar el contador de tiempo
                                        startHTime = SystemClock.uptimeMillis() - currentDuration;
                                    } else {
                                        mPlayer.start();
                                        _playing = true;
                                        startHTime = SystemClock.uptimeMillis();

                                        _audio_play2.setBackgroundResource(R.drawable.ic_loading0_36dp);
                                    }

                                    try {
                                        _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                    } catch (Exception e) {
                                    }
                                    _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                    _audio_wave2.setBackgroundResource(R.drawable.sound_wave);
                                    AnimationDrawable soundAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                                    soundAnimation.start();

                                    handler.postDelayed(showPlayTime, 0);//comienza a ejecutarse el showPlayTime
                                }
                            });

                            //example audio rerservedbuffer
                            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                @Override
                                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                    _audio_seekbar2.setSecondaryProgress(percent);
                                }
                            });

                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    _audio_seekbar2.setProgress(100);

                                    int secs_total = _duration / 1000;
                                    int mins_total = secs_total / 60;
                                    secs_total = secs_total % 60;

                                    String timePlayed = String.format(Locale.getDefault(), "%02d", mins_total) + ":" + String.format(Locale.getDefault(), "%02d", secs_total);
                                    _audio_time2.setText(timePlayed);

                                    //RollBack de todo al play original

                                    _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                    _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                    _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);

                                    _progress = 0;
                                    _playing = false;
                                    updatedTime = 0;

                                    handler.removeCallbacks(showPlayTime);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.removeCallbacks(showPlayTime);

                            //resset
                            mPlayer = null;
                        }

                        // Same drag and lift handling as the own side, on the other party's seek
                        // bar and time label.
                        _audio_seekbar2.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                SeekBar innerSeekBar = (SeekBar) v;
                                if (mPlayer == null) {
                                    return false;
                                }
                                int playPositionInMilliseconds = (_duration / 100) * innerSeekBar.getProgress();

                                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.pause();
                                        handler.removeCallbacks(showPlayTime);
                                    }

                                    int secs_total = playPositionInMilliseconds / 1000;
                                    int mins_total = secs_total / 60;
                                    secs_total = secs_total % 60;

                                    String timePlayed = String.format("%02d", mins_total) + ":" + String.format("%02d", secs_total);
                                    _audio_time2.setText(timePlayed);//tiempo de la cancion actual
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    mPlayer.seekTo(playPositionInMilliseconds);

                                    startHTime = SystemClock.uptimeMillis() - playPositionInMilliseconds;
                                    updatedTime = playPositionInMilliseconds;

                                    if (_playing) {
                                        mPlayer.start();
                                        handler.postDelayed(showPlayTime, 0);
                                    }
                                }
                                return false;
                            }
                        });
                        //End seekbar drag change handler
                    }
                };

                // Same existence check as the own side: retry every 1000 ms while bound, then post
                // the local toggle.
                this.validatingURL = () -> {
                    if (getView() == null) return;
                    new Thread(() -> {
                        try {
                            URL urlObj = new URL(audio_url);
                            HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                            urlConn.setRequestMethod("HEAD");

                            if (urlConn.getResponseCode() >= 400) {
                                if (boundItem == item) handler.postDelayed(this.validatingURL, 1000);
                            } else if (boundItem == item) {
                                handler.post(validatingURL);
                            }

                        } catch (Exception e) {
                            if (boundItem == item) handler.postDelayed(this.validatingURL, 1000);
                        }
                    }).start();
                };

                //aquí comienza el primer play
                _audio_play2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //validando el Player
                        if(mPlayer == null){
                            //primero se valida que el audio exista en el servidor
                            _audio_play2.setBackgroundResource(R.drawable.icon36_loading);
                            ((AnimationDrawable)_audio_play2.getBackground()).start();
                            handler.post(ItemViewHolder.this.validatingURL);
                        }else{
                            handler.post(validatingURL);
                        }
                    }
                });

                // The other party's row also shows the sent duration text until playback starts.
                String total_duration = item.getDuration();
                _audio_time2.setText(total_duration);

                String time = Utils.getTime(item.getCreated());
                _audio_until2.setText(time);

                if (item.isThik()) {
                    _audio_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _audio_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                audio_layout2.setLayoutParams(parentParams);
                audio_layout2.requestLayout();
            }
        }

        /**
         * Draws a shared contact card with an avatar and an add button, which reads as added and
         * is disabled once the contact is checked.
         */
        private void showContactMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (item.getUserId().equals(usuario.getId())) {//soy yo
                _contact_layout1.setVisibility(View.VISIBLE);

                _contact_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return false;
                    }
                });

                _contact_title1.setText(item.getContact().getName());

                // A null or empty avatar uses the built-in account icon; otherwise the avatar
                // loads from /avatars/ with that icon as placeholder and on error.
                if (item.getContact().getAvatar() == null || item.getContact().getAvatar().equals("")) {
                    _contact_image1.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_black_36dp));
                } else {
                    Picasso.get().load(s3 + "/avatars/" + item.getContact().getAvatar()).placeholder(R.drawable.ic_account_circle_black_36dp).error(R.drawable.ic_account_circle_black_36dp).into(_contact_image1);
                }

                // The checked flag decides the button state on every bind, so a recycled row never
                // keeps another card's state.
                if (item.getContact().isChecked()) {//si el contacto ya esta agregado
                    _contact_add_btn1.setText(getResources().getString(R.string.contact_added));
                    _contact_add_btn1.setEnabled(false);
                } else {
                    _contact_add_btn1.setText(getResources().getString(R.string.add_to_contacts));
                    _contact_add_btn1.setEnabled(true);
                }

                // The message is tagged on the button and read back on click, so the click adds
                // the contact of the tagged message.
                _contact_add_btn1.setTag(item);
                _contact_add_btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatMessage contactMessage = (ChatMessage) v.getTag();
                        addContact(contactMessage);
                    }
                });

                String time = Utils.getTime(item.getCreated());
                _contact_until1.setText(time);

                //si no he recibido se quede así
                _contact_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_contact_checked);

                //si llegue al server
                _contact_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _contact_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_contact_checked);
                    }
                }

                if (item.isThik()) {
                    _contact_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _contact_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _contact_layout1.setLayoutParams(parentParams);
                _contact_layout1.requestLayout();
                //-----------
            } else {
                _contact_layout2.setVisibility(View.VISIBLE);

                // The other party's card works the same way, including the add button, without a
                // delete long press or ticks.
                _contact_title2.setText(item.getContact().getName());

                if (item.getContact().getAvatar() == null || item.getContact().getAvatar().equals("")) {
                    _contact_image2.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_black_36dp));
                } else {
                    Picasso.get().load(s3 + "/avatars/" + item.getContact().getAvatar()).placeholder(R.drawable.ic_account_circle_black_36dp).error(R.drawable.ic_account_circle_black_36dp).into(_contact_image2);
                }

                if (item.getContact().isChecked()) {//si el contacto ya esta agregado
                    _contact_add_btn2.setText(getResources().getString(R.string.contact_added));
                    _contact_add_btn2.setEnabled(false);
                } else {
                    _contact_add_btn2.setText(getResources().getString(R.string.add_to_contacts));
                    _contact_add_btn2.setEnabled(true);
                }

                _contact_add_btn2.setTag(item);
                _contact_add_btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatMessage contactMessage = (ChatMessage) v.getTag();
                        addContact(contactMessage);
                    }
                });

                String time = Utils.getTime(item.getCreated());
                _contact_until2.setText(time);

                if (item.isThik()) {
                    _contact_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _contact_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _contact_layout2.setLayoutParams(parentParams);
                _contact_layout2.requestLayout();
            }
        }

        /**
         * Opens the system new-contact screen filled with the card's name, work email and work
         * phone. Right after the screen is started it marks the contact checked and redraws the
         * row with the same id, so its button then reads as added.
         */
        void addContact(ChatMessage item) {
            Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
            contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            contactIntent
                    .putExtra(ContactsContract.Intents.Insert.NAME, item.getContact().getName())
                    .putExtra(ContactsContract.Intents.Insert.EMAIL, item.getContact().getEmail())
                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, item.getContact().getPhone())
                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

            startActivity(contactIntent);

            try {
                // The flag is set on the tagged message's contact object, which is then copied
                // onto the row with the same id in mItemList.
                item.getContact().setChecked(true);
                //buscar el item en la lista
                for (int i = 0; i < mItemList.size(); i++) {
                    if (mItemList.get(i).getId().equals(item.getId())) {
                        mItemList.get(i).setContact(item.getContact());

                        final int position = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getOriginAdapter().notifyItemChanged(position);
                            }
                        });
                        break;
                    }
                }
                //-------------------
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void showLocationMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The map image is a 500 by 500 Mapbox static map in the light style at zoom 16,
            // centred on the message's longitude and latitude, with retina doubling the pixels;
            // the access token comes from resources.
            String msg = item.getMsg();

            //static map url
            String mapUrl = MapboxStaticMap.builder()
                    .accessToken(getResources().getString(R.string.mapbox_accessToken))
                    .styleId("light-v9")
                    .cameraPoint(Point.fromLngLat(item.getLng(), item.getLat())) // Image's center point on map
                    .cameraZoom(16) // Image's zoom level
                    .width(500)  // Image's width
                    .height(500) // Image's height
                    .retina(true) // Retina 2x image will be returned
                    .build()
                    .url()
                    .toString();//get the url string :)

            if (item.getUserId().equals(usuario.getId())) {//yo soy el usuario
                _location_layout1.setVisibility(View.VISIBLE);

                // Long press on the map image asks to delete and consumes the event.
                _location1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return true;
                    }
                });

                // The caption is hidden for empty text and for the literal text null.
                if (msg.equals("") || msg.equals("null")) {
                    _location_msg1.setVisibility(View.GONE);
                } else {
                    _location_msg1.setText(msg);
                    _location_msg1.setVisibility(View.VISIBLE);
                }

                // Tapping the map opens DirectionsActivity with the title, a time-ago description,
                // the pin type and the coordinates.
                Glide.with(activity).load(mapUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_location1);
                _location1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sucursalTitle = item.getUserId().equals(usuario.getId()) ? usuario.getFullname() : ((ChatActivity) activity).getReceiver();

                        Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                        intent.putExtra("_title", getResources().getString(R.string.shared_location));
                        intent.putExtra("title", sucursalTitle);
                        // The description is how long ago the message was sent, from
                        // Utils.timeAgo.
                        intent.putExtra("description", Utils.timeAgo(item.getCreated()));
                        intent.putExtra("type", "pin");
                        intent.putExtra("lat", item.getLat());
                        intent.putExtra("lng", item.getLng());
                        startActivity(intent);
                    }
                });

                String time = Utils.getTime(item.getCreated());
                _location_until1.setText(time);

                //si no he recibido se quede así
                _location_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_location_checked);

                //si llegue al server
                _location_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _location_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_location_checked);
                    }
                }

                if (item.isThik()) {
                    _location_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _location_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _location_layout1.setLayoutParams(parentParams);
                _location_layout1.requestLayout();
            } else {//es otro usuario
                _location_layout2.setVisibility(View.VISIBLE);

                // The other party's caption is hidden for empty text, the text null, or text equal
                // to img_url.
                if (item.getMsg().equals("") || item.getMsg().equals("null") || item.getMsg() == null || img_url.equals(item.getMsg())) {
                    _location_msg2.setVisibility(View.GONE);
                } else {
                    _location_msg2.setText(item.getMsg());
                    _location_msg2.setVisibility(View.VISIBLE);
                }

                Glide.with(activity).load(mapUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_location2);
                _location2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On this side the title comes from ChatActivity.getReceiver, so the host
                        // activity must be a ChatActivity.
                        String sucursalTitle = item.getUserId().equals(usuario.getId()) ? usuario.getFullname() : ((ChatActivity) activity).getReceiver();
                        Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                        intent.putExtra("_title", getResources().getString(R.string.shared_location));
                        intent.putExtra("title", sucursalTitle);
                        intent.putExtra("description", Utils.timeAgo(item.getCreated()));
                        intent.putExtra("type", "pin");
                        intent.putExtra("lat", item.getLat());
                        intent.putExtra("lng", item.getLng());
                        startActivity(intent);
                    }
                });

                String time = Utils.getTime(item.getCreated());
                _location_until2.setText(time);

                if (item.isThik()) {
                    _location_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _location_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _location_layout2.setLayoutParams(parentParams);
                _location_layout2.requestLayout();
            }
        }

        /**
         * Draws a video thumbnail. A valid message shows its duration and plays in VideoActivity
         * on tap; otherwise the thumbnail URL is checked every second until it answers below 400.
         */
        void showVideoMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String msg = item.getMsg();
            // The video thumbnail URL is stored in the shared img_url field, and the validity check
            // takes its own copy.
            img_url = s3 + "/videos/" + item.getVideo().getThumbnail();

            if (item.getUserId().equals(usuario.getId())) {//yo soy el usuario
                _video_layout1.setVisibility(View.VISIBLE);

                // Long press on the thumbnail asks to delete and consumes the event.
                _thumbnail1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return true;
                    }
                });

                // The caption is hidden for empty text and for the literal text null.
                if (msg.equals("") || msg.equals("null")) {
                    _video_msg1.setVisibility(View.GONE);
                } else {
                    _video_msg1.setText(msg);
                    _video_msg1.setVisibility(View.VISIBLE);
                }

                int placeholder = R.drawable.video_placeholder;
                if (item.isValid()) {
                    _video_loading1.setVisibility(View.GONE);
                    _video_play1.setVisibility(View.VISIBLE);

                    String duration = item.getVideo().getDuration();
                    _video_duration1.setText(duration);
                    Glide.with(activity).load(img_url).placeholder(placeholder).error(placeholder).into(_thumbnail1);
                    _thumbnail1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The video itself sits under /videos/ by its filename; on this side
                            // the title is the signed-in user's full name.
                            String videoURL = s3 + "/videos/" + item.getVideo().getFilename();

                            Intent videoActivity = new Intent(activity, VideoActivity.class);
                            videoActivity.putExtra("url", videoURL);
                            videoActivity.putExtra("title", usuario.getFullname());
                            videoActivity.putExtra("subtitle", Utils.timeAgo(item.getCreated()));
                            startActivity(videoActivity);
                        }
                    });

                } else {
                    // The video placeholder shows while the thumbnail is checked.
                    Glide.with(activity).load(placeholder).into(_thumbnail1);

                    final String checkUrl = img_url;
                    // A new poll number makes any earlier check on this holder stop at its next
                    // retry.
                    final int myPoll = ++poll;
                    validatingURL = () -> {
                        if (getView() == null) return;
                        new Thread(() -> {
                            try {
                                URL urlObj = new URL(checkUrl);
                                HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                                urlConn.setRequestMethod("HEAD");

                                if (urlConn.getResponseCode() >= 400) {
                                    retryLater(item, myPoll);
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Unlike images, nothing is painted here: the row is
                                            // redrawn and bind takes the valid branch.
                                            item.setIsValid(true);
                                            validateMessage(item.getId());

                                            // The row is found by id, so it is redrawn even if
                                            // rows have been inserted or removed since the check
                                            // began.
                                            for (int i = 0; i < mItemList.size(); i++) {
                                                if (mItemList.get(i).getId().equals(item.getId())) {
                                                    final int position = i;
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getOriginAdapter().notifyItemChanged(position);
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                retryLater(item, myPoll);
                            }
                        }).start();
                    };

                    // The spinner shows and the play icon hides until the check passes; the first
                    // check runs at once.
                    _video_loading1.setVisibility(View.VISIBLE);
                    _video_play1.setVisibility(View.GONE);
                    handler.post(validatingURL);
                }

                String time = Utils.getTime(item.getCreated());
                _video_until1.setText(time);

                //si no he recibido se quede así
                _video_checked.setColorFilter(Color.parseColor("#FFFFFF"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_video_checked);

                //si llegue al server
                _video_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _video_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_video_checked);
                    }
                }

                if (item.isThik()) {
                    _video_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _video_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _video_layout1.setLayoutParams(parentParams);
                _video_layout1.requestLayout();
            } else {//es otro usuario
                // The other party's video has no delete long press and no ticks.
                _video_layout2.setVisibility(View.VISIBLE);

                if (msg.equals("") || msg.equals("null")) {
                    _video_msg2.setVisibility(View.GONE);
                } else {
                    _video_msg2.setText(msg);
                    _video_msg2.setVisibility(View.VISIBLE);
                }

                int placeholder = R.drawable.video_placeholder;
                if (item.isValid()) {
                    _video_loading2.setVisibility(View.GONE);
                    _video_play2.setVisibility(View.VISIBLE);

                    String duration = item.getVideo().getDuration();
                    _video_duration2.setText(duration);
                    Glide.with(activity).load(img_url).placeholder(placeholder).error(placeholder).into(_thumbnail2);
                    _thumbnail2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String videoURL = s3 + "/videos/" + item.getVideo().getFilename();

                            Intent videoActivity = new Intent(activity, VideoActivity.class);
                            videoActivity.putExtra("url", videoURL);
                            // The title comes from ChatActivity.getReceiver, so the host activity
                            // must be a ChatActivity.
                            videoActivity.putExtra("title", ((ChatActivity) activity).getReceiver());
                            videoActivity.putExtra("subtitle", Utils.timeAgo(item.getCreated()));

                            startActivity(videoActivity);
                        }
                    });

                } else {
                    Glide.with(activity).load(placeholder).into(_thumbnail2);

                    // Same thumbnail check as the own side, redrawing the row by id once it
                    // passes.
                    final String checkUrl = img_url;
                    final int myPoll = ++poll;
                    validatingURL = () -> {
                        if (getView() == null) return;
                        new Thread(() -> {
                            try {
                                URL urlObj = new URL(checkUrl);
                                HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
                                urlConn.setRequestMethod("HEAD");

                                if (urlConn.getResponseCode() >= 400) {
                                    retryLater(item, myPoll);
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            item.setIsValid(true);
                                            validateMessage(item.getId());

                                            for (int i = 0; i < mItemList.size(); i++) {
                                                if (mItemList.get(i).getId().equals(item.getId())) {
                                                    final int position = i;
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getOriginAdapter().notifyItemChanged(position);
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                retryLater(item, myPoll);
                            }
                        }).start();
                    };

                    _video_loading2.setVisibility(View.VISIBLE);
                    _video_play2.setVisibility(View.GONE);
                    handler.post(validatingURL);
                }

                String time = Utils.getTime(item.getCreated());
                _video_until2.setText(time);

                if (item.isThik()) {
                    _video_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _video_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _video_layout2.setLayoutParams(parentParams);
                _video_layout2.requestLayout();
            }
        }

        /**
         * Shows a file card named by msg with its extension and an icon, and downloads the file
         * into the public Downloads folder on tap.
         */
        void showFileMessage(ChatMessage item) {
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (item.getUserId().equals(usuario.getId())) {//yo soy el usuario
                _file_layout1.setVisibility(View.VISIBLE);

                _file_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmarBorrar(item);
                        return false;
                    }
                });

                _file_name1.setText(item.getMsg());
                // The extension is shown in capitals, while the icon choice below compares it
                // exactly as stored.
                _file_ext1.setText(item.getArchivo().getExt().toUpperCase());

                _file_wrapper1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();

                        // Documents sit under /docs/ by stored filename, while the saved name
                        // comes from msg.
                        Uri uri = Uri.parse(s3 + "/docs/" + item.getArchivo().getFilename());

                        // The Downloads folder is created first, so the destination folder exists
                        // before the request below names it.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                        //set BroadcastReceiver to read action after download
                        registerAttachmentReceiver();

                        // The receiver is registered on the line above before enqueue, so the
                        // completion broadcast of this download is caught.
                        DownloadManager.Request mRequest = new DownloadManager.Request(uri);
                        // Allows mobile and Wi-Fi, types the file by its URL extension, notifies
                        // while running and after completion, and saves under Downloads as
                        // getDownloadFileName(msg), such as report.pdf for a msg of
                        // docs/report.pdf.
                        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        mRequest.setMimeType(getMimeType(uri.toString()));
                        mRequest.setTitle(item.getMsg());
                        mRequest.setDescription(getResources().getString(R.string.downloading));
                        mRequest.allowScanningByMediaScanner();
                        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadFileName(item.getMsg()));
                        DownloadManager mManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The id returned by enqueue is not kept; the receiver reads it from the
                        // completion broadcast instead.
                        mManager.enqueue(mRequest);
                    }
                });

                // Icon by exact extension: doc and docx, xls and xlsx, ppt and pptx, pdf, zip and
                // txt each have one, and anything else gets the generic file icon, so an
                // upper-case PDF gets the generic one.
                if (item.getArchivo().getExt().equals("doc") || item.getArchivo().getExt().equals("docx")) {
                    Picasso.get().load(R.drawable.ic_word_24dp).into(_file_icon1);
                } else if (item.getArchivo().getExt().equals("xls") || item.getArchivo().getExt().equals("xlsx")) {
                    Picasso.get().load(R.drawable.ic_excel_24dp).into(_file_icon1);
                } else if (item.getArchivo().getExt().equals("ppt") || item.getArchivo().getExt().equals("pptx")) {
                    Picasso.get().load(R.drawable.ic_ppt_24dp).into(_file_icon1);
                } else if (item.getArchivo().getExt().equals("pdf")) {
                    Picasso.get().load(R.drawable.ic_pdf_24dp).into(_file_icon1);
                } else if (item.getArchivo().getExt().equals("zip")) {
                    Picasso.get().load(R.drawable.ic_zip_24dp).into(_file_icon1);
                } else if (item.getArchivo().getExt().equals("txt")) {
                    Picasso.get().load(R.drawable.ic_txt_24dp).into(_file_icon1);
                } else {
                    Picasso.get().load(R.drawable.ic_file_24dp).into(_file_icon1);
                }

                String time = Utils.getTime(item.getCreated());
                _file_until1.setText(time);

                //si no he recibido se quede así
                _file_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_file_checked);

                //si llegue al server
                _file_checked.setVisibility(View.VISIBLE);

                //si llegue al usuario
                if (item.isReceived()) {
                    _file_checked.setColorFilter(Color.parseColor("#006ca8"));

                    //si llegue a leer
                    if (item.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_file_checked);
                    }
                }

                if (item.isThik()) {
                    _file_thin1.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _file_thin1.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _file_layout1.setLayoutParams(parentParams);
                _file_layout1.requestLayout();
            } else {//es otro usuario
                // The other party's file card has the same download on tap, without a delete long
                // press or ticks.
                _file_layout2.setVisibility(View.VISIBLE);

                _file_name2.setText(item.getMsg());
                _file_ext2.setText(item.getArchivo().getExt().toUpperCase());

                _file_wrapper2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();

                        Uri uri = Uri.parse(s3 + "/docs/" + item.getArchivo().getFilename());

                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                        //set BroadcastReceiver to read action after download
                        registerAttachmentReceiver();

                        DownloadManager.Request mRequest = new DownloadManager.Request(uri);
                        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        mRequest.setMimeType(getMimeType(uri.toString()));
                        mRequest.setTitle(item.getMsg());
                        mRequest.setDescription(getResources().getString(R.string.downloading));
                        mRequest.allowScanningByMediaScanner();
                        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadFileName(item.getMsg()));
                        DownloadManager mManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        mManager.enqueue(mRequest);
                    }
                });

                // Same icon choice as the own side, case-sensitive, into the 2 icon view.
                if (item.getArchivo().getExt().equals("doc") || item.getArchivo().getExt().equals("docx")) {
                    Picasso.get().load(R.drawable.ic_word_24dp).into(_file_icon2);
                } else if (item.getArchivo().getExt().equals("xls") || item.getArchivo().getExt().equals("xlsx")) {
                    Picasso.get().load(R.drawable.ic_excel_24dp).into(_file_icon2);
                } else if (item.getArchivo().getExt().equals("ppt") || item.getArchivo().getExt().equals("pptx")) {
                    Picasso.get().load(R.drawable.ic_ppt_24dp).into(_file_icon2);
                } else if (item.getArchivo().getExt().equals("pdf")) {
                    Picasso.get().load(R.drawable.ic_pdf_24dp).into(_file_icon2);
                } else if (item.getArchivo().getExt().equals("zip")) {
                    Picasso.get().load(R.drawable.ic_zip_24dp).into(_file_icon2);
                } else if (item.getArchivo().getExt().equals("txt")) {
                    Picasso.get().load(R.drawable.ic_txt_24dp).into(_file_icon2);
                } else {
                    Picasso.get().load(R.drawable.ic_file_24dp).into(_file_icon2);
                }

                String time = Utils.getTime(item.getCreated());
                _file_until2.setText(time);

                if (item.isThik()) {
                    _file_thin2.setVisibility(View.VISIBLE);
                    parentParams.setMargins(0, 10, 0, 10);
                } else {
                    _file_thin2.setVisibility(View.GONE);
                    parentParams.setMargins(0, 3, 0, 10);
                }

                _file_layout2.setLayoutParams(parentParams);
                _file_layout2.requestLayout();
            }
        }
    }

    /**
     * Reacts to each download-complete broadcast the activity receives and passes its id on; a
     * broadcast without an id passes 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks the download up by id and opens it only when its status is successful and it has a
     * local URI; any other state, or an id that is not found, does nothing. The cursor is closed
     * on both paths.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // getUriForDownloadedFile gives a content URI that the viewer can read through the
                // grant set below.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * A null URI is ignored; when no app can open the type, a long toast tells the user instead.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            try {
                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // The read grant lets the chosen app open the content URI.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Shows the messages of one chat topic in a reversed RecyclerView, newest at the bottom, and keeps
 * that list current. Pages of 20 messages come from a POST list endpoint: pull-to-refresh replaces
 * the list and load-more appends older pages. Live messages arrive over the application's socket
 * and are inserted at index 0. A single holder class draws every message kind by hiding all
 * per-kind layouts and then showing one, on the sender's side (suffix 1) or on the other users'
 * side (suffix 2), chosen by comparing the sender id with the session user. Media not yet
 * reachable is polled once a second through each holder's own Handler, and a rebind cancels the
 * poll. onCreate must run first because it sets the activity, URLs, user and socket listener that
 * every later call reads; onDestroyView detaches the socket listener, players and download
 * receiver.
 */
package ec.unomas.app.topics;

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
import android.text.Html;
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

import ec.unomas.app.HelperUtil;
import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.VideoActivity;
import ec.unomas.app.models.TopicMessage;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * Builds on RecyclerFragment, which supplies the origin adapter holding mItemList, the header
 * adapter wrapping it, the refresh layout and the InteractionListener base whose requestComplete,
 * requestMore and requestFailure the paging code reports to.
 */
public class TopicMessagesFragment extends RecyclerFragment<TopicMessage> {

    /**
     * The application object. This fragment registers itself there in onCreate, and reads
     * topicChatActivity._topic from it for the topic id sent with list requests and for the topic
     * owner's id that controls deleting other users' messages.
     */
    private UNOMAS unomas;
    /**
     * Socket taken from the application in onCreate. Only the "topicOnMessage" event is listened
     * to, through onMessage.
     */
    private Socket mSocket;
    /**
     * Hosting activity captured in onCreate. It stays null before that, and reload checks it so
     * that a refresh is never started without a context for the request queue.
     */
    private FragmentActivity activity = null;
    /**
     * Base API URL from resources. Endpoint paths such as "topics/message/list" are appended with
     * no separator, so the resource value has to supply any trailing slash.
     */
    private String host;
    /**
     * Once true, load-more skips the network and reports completion. A refresh or a successful
     * delete sets it back to false.
     */
    private boolean limit_reached = false;
    /**
     * Fragment-level Handler, bound to the looper of the thread that constructs the fragment.
     * onMessage uses it to move socket callbacks off the socket thread.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate on the main thread. The image and video polls post their success work
     * through it from background threads so that views and adapters are touched on the main
     * thread.
     */
    private Handler mHandler;
    /**
     * The list the origin adapter shows, handed over by reference in onViewCreated, so every add,
     * remove or clear here is what the adapter sees. Index 0 is the newest message, drawn at the
     * bottom by the reversed layout. Refresh clears and refills it, load-more appends older pages
     * at the end, and pushLastMessage inserts at 0.
     */
    private List<TopicMessage> mItemList = new ArrayList<>();
    /**
     * Every ItemViewHolder adds itself here in its constructor so that onDestroyView can release
     * each holder's MediaPlayer. The list is only emptied in onDestroyView.
     */
    private List<ItemViewHolder> itemHolders = new ArrayList<>();
    /**
     * Page size sent as "limit". A page with fewer than this many messages marks the end of the
     * history.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". Each successful page adds limit before its contents are used: refresh
     * resets it to 0 and the request asks for skip 0, after which skip is 20; the next load-more
     * asks for skip 20 and leaves 40.
     */
    private int skip = 0;
    /**
     * Session store. onCreate reads the logged-in user's id, token and names from it.
     */
    SessionManager session;
    /**
     * Converts the flattened string maps built from JSON into TopicMessage objects. It is used for
     * list pages, socket messages and link-preview polls alike.
     */
    private TopicUtil topicUtil = new TopicUtil();
    /**
     * Download service looked up in onCreate. The file-tap handlers look up their own
     * DownloadManager instead of using this one.
     */
    private DownloadManager mgr;
    /**
     * Tracks whether attachmentDownloadCompleteReceive is registered, so it is registered at most
     * once and unregistered only if it was registered.
     */
    private boolean downloadReceiverRegistered = false;
    /**
     * Holds the most recent dialog from showProgress. The delete callbacks dismiss whatever dialog
     * is stored here when their response arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * The logged-in user, filled from the session in onCreate. Its id decides which side a message
     * is drawn on and who may delete what, and its token goes into every request body that sends
     * one.
     */
    User usuario = new User();
    /**
     * Base URL for media. The binders append "/photos/", "/audios/", "/videos/" or "/docs/" and a
     * file name taken from the message.
     */
    private String s3 = "";

    /**
     * Creates the fragment with no arguments; everything it needs is read in onCreate from the
     * application, session and resources.
     */
    public static TopicMessagesFragment newInstance() {
        return new TopicMessagesFragment();
    }

    /**
     * Prepares all shared state before any view exists: the application link, socket listener,
     * session user, URLs, handler and download service. It must run while the fragment is
     * attached, because it calls getActivity().getApplication().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Casting the application to UNOMAS gives access to the socket and to topicChatActivity,
        // which later requests and the socket listener read from.
        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application so other code can reach it; onDestroyView
        // clears the reference again.
        unomas.topicMessagesFragment = this;
        activity = getActivity();
        mSocket = unomas.getSocket();
        // Subscribes onMessage to live topic messages. onDestroyView calls off with only the event
        // name, which in the socket.io client removes every listener on that event, not only this
        // one.
        mSocket.on("topicOnMessage", onMessage);

        session = new SessionManager(getContext());
        // The returned map is keyed by the session's field names; the four keys read below fill
        // usuario.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));

        // Read once here and reused for every endpoint built in this fragment.
        host = getString(R.string.api_url);
        s3   = getString(R.string.s3);
        // Created on the main thread during onCreate, so anything posted to it later runs on the
        // main thread.
        mHandler = new Handler();
        mgr=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // The layout manager is built with the activity as context, which is why onCreate must
        // have run before the list is laid out.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // A reversed layout draws position 0 at the bottom. Newest messages sit at the bottom, and
        // older pages appended to the end of mItemList appear above the current ones.
        layoutManager.setReverseLayout(true);
        return layoutManager;
    }

    /**
     * Tears down everything that outlives a view: the socket listener, every holder's audio player
     * and the download receiver. The per-holder handlers are not touched here; their polls stop
     * themselves once getView() returns null.
     */
    @Override
    public void onDestroyView()   {
        // Clears the application's reference set in onCreate.
        unomas.topicMessagesFragment = null;
        // Stops live messages from being inserted into an adapter whose view is gone.
        mSocket.off("topicOnMessage");
        // Players are released and nulled so that a tap listener still holding this holder sees no
        // player rather than a released one.
        for (ItemViewHolder holder : itemHolders) {
            if (holder.mPlayer != null) {
                holder.mPlayer.release();
                holder.mPlayer = null;
            }
        }
        // Holders of the destroyed view are dropped; new holders register again when the adapter
        // creates them.
        itemHolders.clear();
        if (downloadReceiverRegistered) {
            // Unregistering a receiver that was never registered throws, which the flag rules out.
            activity.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        // super.onDestroyView runs last, after the fragment's own cleanup.
        super.onDestroyView();
    }

    /**
     * Connects the shared message list to the adapter once the view exists, then redraws.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The adapter keeps this list by reference, so mItemList must be the same instance for the
        // lifetime of the view; code here only clears and refills it and never reassigns it.
        getOriginAdapter().setItemList(mItemList);
        // The header adapter is the one attached to the RecyclerView, so notifying it redraws the
        // origin list inside it.
        getHeaderAdapter().notifyDataSetChanged();
        // Replaces the pull distance mapping of the refresh gesture with DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    /**
     * Every TopicMessage, whatever its kind, gets the same ItemViewHolder; the holder decides in
     * bind which of its layouts to show.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // The instance initializer of the anonymous adapter registers the single view type
                // mapping TopicMessage to ItemViewHolder.
                addViewType(TopicMessage.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    /**
     * The returned listener is what the base class calls for pull-to-refresh and load-more.
     */
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Turns a JSON array of messages into TopicMessage objects. Every field is flattened to a
     * string before being handed to TopicUtil. A message with a JSON error is skipped with a
     * connection-error toast, and the messages after it are still returned.
     */
    private List<TopicMessage> fillList(JSONArray data) {

        // A raw list is used so that the result of fillTopicMessage can be added and returned as
        // List<TopicMessage>.
        List items = new ArrayList();


        // Items are processed in server order, and that order is kept in the returned list.
        for (int i = 0; i < data.length(); i++) {
            try {

                JSONObject topicMessage = data.getJSONObject(i);
                // Every value, whether a number, boolean, nested object or array, is turned into
                // its string form by getString. On Android's org.json a JSON null becomes the text
                // "null", which is why the binders compare message text with "null".
                Iterator<?> keys = topicMessage.keys();
                Map<String,String> map = new HashMap<String,String>();

                while( keys.hasNext() ) {

                    String key = (String)keys.next();
                    String value = topicMessage.getString(key);
                    map.put(key, value);

                }

                // TopicUtil builds the message from the string map; missing keys are handled there
                // and not here.
                TopicMessage obj = topicUtil.fillTopicMessage(map);
                items.add(obj);


            } catch (JSONException ex) {

                // The failing item is logged and dropped; the loop goes on with the next index.
                ex.printStackTrace();
                // One toast is shown per failing item, so three malformed entries in a page show
                // three toasts.
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }
        }

        return items;

    }

    /**
     * Public entry point for a full reload from outside the fragment; it does nothing before
     * onCreate has set activity.
     */
    public void reload() {

        if (activity != null) {
            // A new listener instance runs the same refresh request: skip resets to 0,
            // limit_reached is cleared and the list is replaced on success.
            new ItemInteractionListener().requestRefresh();
        }

    }

    /**
     * Inserts a message received over the socket at the top of the data, which is the bottom of
     * the screen, unless it repeats the newest one, plays the notification sound and scrolls to
     * it.
     */
    public void pushLastMessage(TopicMessage obj) {

        // Duplicates are recognised by message text alone. If the newest message reads "hola" and
        // an incoming one also reads "hola", the incoming one is dropped, even from another
        // sender. An empty list, or a newest message with null text, always accepts the incoming
        // one.
        boolean newMessage = ((mItemList.size() == 0) || mItemList.get(0).getMsg() == null || !(mItemList.get(0).getMsg().equals(obj.getMsg()))) ? true : false;

        if (newMessage) {

            // The "thik" flag marks the first message of a run from one sender. Holders draw a
            // bubble tail for it, show the username on the other-user side, and give it a 10 px
            // top margin instead of 3 px.
            if (mItemList.size() == 0) {
                obj.setThik(true);
            } else {

                // A message that continues the newest sender's run gets no tail; a change of
                // sender starts a new run. For example A, A, B gives flags true, false, true.
                if (mItemList.get(0).getUserId().equals(obj.getUserId())) {
                    obj.setThik(false);
                } else {
                    obj.setThik(true);
                }

            }

            // A one-shot player plays the raw push sound and releases itself on completion, so no
            // reference is kept.
            MediaPlayer player = MediaPlayer.create(activity, R.raw.push);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            // The list is changed before the insert notification, as the adapter expects.
            mItemList.add(0, obj);

            // Adapter notifications must run on the main thread. onMessage already delivers on it,
            // and runOnUiThread then runs the block at once.
            activity.runOnUiThread(new Runnable() {

                public void run() {

                    getOriginAdapter().notifyItemInserted(0);
                    // Position 0 is the bottom in the reversed layout, so this keeps the new
                    // message in view.
                    getRecyclerView().scrollToPosition(0);

                }

            });

        }

    }

    /**
     * Shows an indeterminate dialog that neither back nor an outside tap can close, so only code
     * that calls dismiss on progressDialog removes it.
     */
    public void showProgress(String msg) {

        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        // A transparent window background leaves only the dialog's own content drawn.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Asks for confirmation before deleting; only the positive button goes on to borrar, and the
     * negative button just closes the dialog.
     */
    public void confirmarBorrar(TopicMessage obj) {

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.delete_message))
                .content(getResources().getString(R.string.confirm_delete_message))
                .positiveText(getResources().getString(R.string.delete))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        borrar(obj);
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();

    }

    /**
     * Deletes one message on the server and, if the server answers "OK", removes it from the local
     * list. A progress dialog blocks the screen until either listener runs.
     */
    public void borrar(TopicMessage obj) {

        // The id is captured once so the request body and the removal loop use the same value even
        // if obj changes later.
        final String message_id = obj.getId();
        showProgress(getResources().getString(R.string.deleting));
        // The endpoint takes the message id in the form body, not in the path.
        String url_delete = host + "topics/message/delete";

        // HelperUtil supplies the queue; all requests in this fragment go through it.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest apiRequest = new StringRequest(Request.Method.POST, url_delete, new Response.Listener<String>() {
            public void onResponse(String jsondata) {

                // The dialog is dismissed before the activity check, so it is closed even when the
                // response arrives after the fragment has been detached.
                progressDialog.dismiss();

                if (getActivity() == null) return;
                try {

                    // The response is flattened into a string map the same way as list pages, so
                    // "status" and "error" are read as text.
                    JSONObject jsonObj = new JSONObject(jsondata);
                    Iterator<?> keys = jsonObj.keys();
                    Map<String,String> map = new HashMap<String,String>();

                    while( keys.hasNext() ) {

                        String key = (String)keys.next();
                        String value = jsonObj.getString(key);
                        map.put(key, value);

                    }

                    // "OK".equals tolerates a missing status; anything other than the exact text
                    // OK counts as failure.
                    if ("OK".equals(map.get("status"))) {

                        // After a deletion, load-more may query the server again even if an
                        // earlier short page had ended paging.
                        limit_reached = false;

                        for (int i = 0; i<mItemList.size(); i++) {

                            // Rows typed "date" are checked before the id comparison and skipped,
                            // so only real messages are matched against message_id.
                            if (!mItemList.get(i).getTipo().equals("date")) {

                                if (mItemList.get(i).getId().equals(message_id)) {

                                    // Removal happens before the notification so the adapter sees
                                    // the list already shorter by one.
                                    mItemList.remove(i);

                                    // The index is copied into a final variable so the Runnable
                                    // can capture it.
                                    final int index = i;
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            getOriginAdapter().notifyItemRemoved(index);
                                        }

                                    });

                                    // The loop stops at the first row with this id, so at most one
                                    // row is removed.
                                    break;

                                }

                            }

                        }

                    } else {
                        // Shows the server's "error" field as the toast text.
                        Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException ex) {

                    ex.printStackTrace();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The toast needs an attached fragment for its resources, so it is skipped after
                // detachment; the dialog has already been closed.
                if (getActivity() == null) return;
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String,String> getParams(){

                // The form body carries the user's auth token and the message id.
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("message_id", message_id);
                return params;

            }

        };

        // The policy gives a 0 ms initial timeout, zero retries and no backoff, so a failed delete
        // is reported once and never resent.
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(apiRequest);

    }

    /**
     * Tells the server that the current user has read this topic. Both listeners are empty, so
     * neither the result nor a failure is reported.
     */
    public void markAsRead() {

        String url_read = host + "topics/message/read";

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest apiRequest = new StringRequest(Request.Method.POST, url_read, new Response.Listener<String>() {
            public void onResponse(String jsondata) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String,String> getParams(){

                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The topic id is read from the chat activity when Volley builds the body, not
                // when markAsRead is called.
                params.put("topic_id", unomas.topicChatActivity._topic.getId());
                return params;

            }

        };

        apiRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(apiRequest);

    }

    /**
     * Reports to the server that a media message's file is now reachable. The image and video
     * polls call it once they get a status below 400. Both listeners are empty.
     */
    public void validateMessage(final String message_id) {

        // The message id goes into the path, and the body carries only the token.
        String url_validate = host + "topics/message/" + message_id + "/valid";

        RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

        StringRequest apiRequest = new StringRequest(Request.Method.POST, url_validate, new Response.Listener<String>() {
            public void onResponse(String jsondata) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String,String> getParams(){

                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                return params;

            }

        };

        apiRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        requestQueue.add(apiRequest);

    }

    /**
     * The colour of a message's username: black when no color is given. A malformed hex value
     * still throws from parseColor.
     */
    private static int usernameColor(TopicMessage message) {
        return Color.parseColor(message.getColor() != null ? message.getColor() : "#000000");
    }

    /**
     * Guesses a MIME type from the URL's file extension. For "…/docs/report.pdf" the extension is
     * "pdf" and the map gives "application/pdf". A URL with no recognised extension leaves type
     * null, which the download request then receives.
     */
    private String getMimeType(String url) {

        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;

    }

    /**
     * Chooses the file name for a download in the public Downloads folder from the message text.
     * Only the last path component is kept, so "a/b/report.pdf" becomes "report.pdf". Null, empty,
     * "." or ".." fall back to the URI's last segment, and a null segment becomes the text "null"
     * through String.valueOf.
     */
    private String getDownloadFileName(String name, Uri uri) {

        // Going through File.getName removes any directory part of the text, so the download lands
        // directly in Downloads.
        String fileName = (name == null) ? "" : new File(name).getName();

        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = new File(String.valueOf(uri.getLastPathSegment())).getName();
        }

        return fileName;

    }

    /**
     * Registers the download-complete receiver on the activity the first time a file is tapped.
     * The flag makes later taps no-ops until onDestroyView unregisters it.
     */
    private void registerDownloadReceiver() {
        if (!downloadReceiverRegistered) {
            activity.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
    }

    /**
     * Looks up a finished download by id and opens it when it succeeded. An unknown id, including
     * the default 0 from a broadcast without an id, gives an empty cursor, and nothing is opened.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The query is filtered to this single download, so at most the first row matters.
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToFirst()) {

            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // Failed, paused or pending downloads, and rows without a local URI, are left unopened
            // without a message.
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // getUriForDownloadedFile returns a content URI, which the viewer reads with the
                // read grant given in the overload below.
                openDownloadedAttachment(context, downloadManager.getUriForDownloadedFile(downloadId), downloadMimeType);
            }

        }

        // The cursor is closed whether or not a row was found.
        cursor.close();

    }

    /**
     * Opens a downloaded file in whatever app handles its MIME type. A null URI does nothing, and
     * a missing handler shows a toast instead of throwing.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {

        if(attachmentUri!=null) {

            try {

                Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
                // The grant lets the receiving app read the download's content URI.
                openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openAttachmentIntent);

            } catch(ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * One holder for every message kind. It inflates chat_message once, which holds a pair of
     * layouts per kind (suffix 1 for the user's own messages, 2 for others). bind hides them all
     * and shows one. A holder also owns a Handler for polling and at most one MediaPlayer, and
     * both are reset when it is bound to a different message.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TopicMessage> {

        /**
         * Own text bubble (layout1) and other-user text bubble (layout2). The link preview views
         * below sit with them and are shown only for "link" messages.
         */
        private final TextView _myMessage = itemView.findViewById(R.id.myMessage);
        private final TextView _yourMessage = itemView.findViewById(R.id.yourMessage);
        /**
         * Full-width rows for "date" separators and "info" notices. Neither has a sender side.
         */
        private final RelativeLayout fechaWrapper = itemView.findViewById(R.id.fecha_wrapper);
        private final RelativeLayout infoWrapper = itemView.findViewById(R.id.info_wrapper);
        private final RelativeLayout layout1 = itemView.findViewById(R.id.layout1);
        private final RelativeLayout layout2 = itemView.findViewById(R.id.layout2);
        private final TextView _until1 = itemView.findViewById(R.id.until1);
        private final TextView _until2 = itemView.findViewById(R.id.until2);
        /**
         * Delivery tick of the own text bubble: one tick in a base colour when sent, a second
         * colour once received, two ticks once read.
         */
        private final ImageView _checked = itemView.findViewById(R.id.checked);
        private final TextView _username_layout2 = itemView.findViewById(R.id.username_layout2);
        private final ImageView _myMessageThin = itemView.findViewById(R.id.myMessageThin);
        private final ImageView _yourMessageThin = itemView.findViewById(R.id.yourMessageThin);
        private final TextView _fecha = itemView.findViewById(R.id.fecha);
        private final TextView _info = itemView.findViewById(R.id.info);
        private final RelativeLayout _contact_layout1 = itemView.findViewById(R.id.contact_layout1);
        private final ImageView _contact_thin1 = itemView.findViewById(R.id.contact_thin1);
        /**
         * Contact views. bind hides both contact layouts, and no show method for them appears in
         * this holder.
         */
        private final CircularImageView _contact_image1 = itemView.findViewById(R.id.contact_image1);
        private final TextView _contact_title1 = itemView.findViewById(R.id.contact_title1);
        private final TextView _contact_add_btn1 = itemView.findViewById(R.id.contact_add_btn1);
        private final TextView _contact_until1 = itemView.findViewById(R.id.contact_until1);
        private final ImageView _contact_checked = itemView.findViewById(R.id.contact_checked);
        private final RelativeLayout _contact_layout2 = itemView.findViewById(R.id.contact_layout2);
        private final ImageView _contact_thin2 = itemView.findViewById(R.id.contact_thin2);
        private final TextView _username_contact2 = itemView.findViewById(R.id.username_contact2);
        private final CircularImageView _contact_image2 = itemView.findViewById(R.id.contact_image2);
        private final TextView _contact_title2 = itemView.findViewById(R.id.contact_title2);
        private final TextView _contact_add_btn2 = itemView.findViewById(R.id.contact_add_btn2);
        private final TextView _contact_until2 = itemView.findViewById(R.id.contact_until2);
        private final RelativeLayout audio_layout1 = itemView.findViewById(R.id.audio_layout1);
        private final ImageView _audio_thin1 = itemView.findViewById(R.id.audio_thin1);
        /**
         * Play/pause button, wave animation, elapsed time and seek bar of an own audio message;
         * updatePlayer and mPlay drive them.
         */
        private final ImageView _audio_play1 = itemView.findViewById(R.id.audio_play1);
        private final ImageView _audio_wave1 = itemView.findViewById(R.id.audio_wave1);
        private final TextView _audio_time1 = itemView.findViewById(R.id.audio_time1);
        private final SeekBar _audio_seekbar1 = itemView.findViewById(R.id.audio_seekbar1);
        private final TextView _audio_until1 = itemView.findViewById(R.id.audio_until1);
        private final ImageView _audio_checked = itemView.findViewById(R.id.audio_checked);
        private final RelativeLayout audio_layout2 = itemView.findViewById(R.id.audio_layout2);
        private final ImageView _audio_thin2 = itemView.findViewById(R.id.audio_thin2);
        private final TextView _username_audio2 = itemView.findViewById(R.id.username_audio2);
        private final ImageView _audio_play2 = itemView.findViewById(R.id.audio_play2);
        private final ImageView _audio_wave2 = itemView.findViewById(R.id.audio_wave2);
        private final TextView _audio_time2 = itemView.findViewById(R.id.audio_time2);
        private final SeekBar _audio_seekbar2 = itemView.findViewById(R.id.audio_seekbar2);
        private final TextView _audio_until2 = itemView.findViewById(R.id.audio_until2);
        private final RelativeLayout image_layout1 = itemView.findViewById(R.id.image_layout1);
        private final ImageView _image_thin1 = itemView.findViewById(R.id.image_thin1);
        private final TextView _image_msg1 = itemView.findViewById(R.id.image_msg1);
        private final ImageView _image1 = itemView.findViewById(R.id.image1);
        private final TextView _image_until1 = itemView.findViewById(R.id.image_until1);
        private final ImageView _image_checked = itemView.findViewById(R.id.image_checked);
        /**
         * Spinner shown while an own image is being polled for availability and hidden once it
         * loads.
         */
        private final ProgressBar _image_loading1 = itemView.findViewById(R.id.image_loading1);
        private final RelativeLayout image_layout2 = itemView.findViewById(R.id.image_layout2);
        private final ImageView _image_thin2 = itemView.findViewById(R.id.image_thin2);
        private final TextView _username_image2 = itemView.findViewById(R.id.username_image2);
        private final TextView _image_msg2 = itemView.findViewById(R.id.image_msg2);
        private final ImageView _image2 = itemView.findViewById(R.id.image2);
        private final TextView _image_until2 = itemView.findViewById(R.id.image_until2);
        private final ProgressBar _image_loading2 = itemView.findViewById(R.id.image_loading2);
        /**
         * Preview card of an own link message: host, image, title and description, filled when the
         * server has produced them.
         */
        private final RelativeLayout _link_wrapper = itemView.findViewById(R.id.link_wrapper);
        private final TextView _link_host = itemView.findViewById(R.id.link_host);
        private final ImageView _link_image = itemView.findViewById(R.id.link_image);
        private final TextView _link_title = itemView.findViewById(R.id.link_title);
        private final TextView _link_description = itemView.findViewById(R.id.link_description);
        private final RelativeLayout _link2_wrapper = itemView.findViewById(R.id.link2_wrapper);
        private final TextView _link2_host = itemView.findViewById(R.id.link2_host);
        private final ImageView _link2_image = itemView.findViewById(R.id.link2_image);
        private final TextView _link2_title = itemView.findViewById(R.id.link2_title);
        private final TextView _link2_description = itemView.findViewById(R.id.link2_description);
        private final RelativeLayout _location_layout1 = itemView.findViewById(R.id.location_layout1);
        private final ImageView _location_thin1 = itemView.findViewById(R.id.location_thin1);
        private final TextView _location_msg1 = itemView.findViewById(R.id.location_msg1);
        /**
         * Static map image of an own location message; a tap opens DirectionsActivity.
         */
        private final ImageView _location1 = itemView.findViewById(R.id.location1);
        private final TextView _location_until1 = itemView.findViewById(R.id.location_until1);
        private final ImageView _location_checked = itemView.findViewById(R.id.location_checked);
        private final RelativeLayout _location_layout2 = itemView.findViewById(R.id.location_layout2);
        private final ImageView _location_thin2 = itemView.findViewById(R.id.location_thin2);
        private final TextView _username_location2 = itemView.findViewById(R.id.username_location2);
        private final TextView _location_msg2 = itemView.findViewById(R.id.location_msg2);
        private final ImageView _location2 = itemView.findViewById(R.id.location2);
        private final TextView _location_until2 = itemView.findViewById(R.id.location_until2);
        private final RelativeLayout _video_layout1 = itemView.findViewById(R.id.video_layout1);
        private final ImageView _video_thin1 = itemView.findViewById(R.id.video_thin1);
        private final TextView _video_msg1 = itemView.findViewById(R.id.video_msg1);
        private final TextView _video_duration1 = itemView.findViewById(R.id.video_duration1);
        /**
         * Thumbnail of an own video. Its long-press deletes, and once the video is valid a tap
         * plays it.
         */
        private final ImageView _thumbnail1 = itemView.findViewById(R.id.thumbnail1);
        private final ImageView _video_play1 = itemView.findViewById(R.id.video_play1);
        private final TextView _video_until1 = itemView.findViewById(R.id.video_until1);
        private final ImageView _video_checked = itemView.findViewById(R.id.video_checked);
        private final ProgressBar _video_loading1 = itemView.findViewById(R.id.video_loading1);
        private final RelativeLayout _video_layout2 = itemView.findViewById(R.id.video_layout2);
        private final ImageView _video_thin2 = itemView.findViewById(R.id.video_thin2);
        private final TextView _username_video2 = itemView.findViewById(R.id.username_video2);
        private final TextView _video_msg2 = itemView.findViewById(R.id.video_msg2);
        private final TextView _video_duration2 = itemView.findViewById(R.id.video_duration2);
        private final ImageView _thumbnail2 = itemView.findViewById(R.id.thumbnail2);
        private final ImageView _video_play2 = itemView.findViewById(R.id.video_play2);
        private final TextView _video_until2 = itemView.findViewById(R.id.video_until2);
        private final ProgressBar _video_loading2 = itemView.findViewById(R.id.video_loading2);
        private final RelativeLayout _file_layout1 = itemView.findViewById(R.id.file_layout1);
        private final ImageView _file_thin1 = itemView.findViewById(R.id.file_thin1);
        /**
         * Tapping this wrapper starts a DownloadManager download of an own file.
         */
        private final RelativeLayout _file_wrapper1 = itemView.findViewById(R.id.file_wrapper1);
        private final TextView _file_name1 = itemView.findViewById(R.id.file_name1);
        private final TextView _file_ext1 = itemView.findViewById(R.id.file_ext1);
        private final ImageView _file_icon1 = itemView.findViewById(R.id.file_icon1);
        private final TextView _file_until1 = itemView.findViewById(R.id.file_until1);
        private final ImageView _file_checked = itemView.findViewById(R.id.file_checked);
        private final RelativeLayout _file_layout2 = itemView.findViewById(R.id.file_layout2);
        private final ImageView _file_thin2 = itemView.findViewById(R.id.file_thin2);
        private final TextView _username_file2 = itemView.findViewById(R.id.username_file2);
        private final RelativeLayout _file_wrapper2 = itemView.findViewById(R.id.file_wrapper2);
        private final TextView _file_name2 = itemView.findViewById(R.id.file_name2);
        private final TextView _file_ext2 = itemView.findViewById(R.id.file_ext2);
        private final ImageView _file_icon2 = itemView.findViewById(R.id.file_icon2);
        private final TextView _file_until2 = itemView.findViewById(R.id.file_until2);
        /**
         * Amount bubbles of "money" messages; they have no delete action.
         */
        private final RelativeLayout _money_layout1 = itemView.findViewById(R.id.money_layout1);
        private final ImageView _money_thin1 = itemView.findViewById(R.id.money_thin1);
        private final TextView _money_txt1 = itemView.findViewById(R.id.money_txt1);
        private final TextView _money_until1 = itemView.findViewById(R.id.money_until1);
        private final ImageView _money_checked = itemView.findViewById(R.id.money_checked);
        private final RelativeLayout _money_layout2 = itemView.findViewById(R.id.money_layout2);
        private final ImageView _money_thin2 = itemView.findViewById(R.id.money_thin2);
        private final TextView _username_money2 = itemView.findViewById(R.id.username_money2);
        private final TextView _money_txt2 = itemView.findViewById(R.id.money_txt2);
        private final TextView _money_until2 = itemView.findViewById(R.id.money_until2);

        /**
         * Per-holder handler, created on the main thread with the holder. Polls, players and
         * progress tickers are posted here, so bind can cancel this holder's poll without touching
         * other rows.
         */
        private Handler handler = new Handler();
        /**
         * Holds the current polling loop for this holder. Binding another item removes it from
         * the handler, and a loop re-posts itself only while it is still the current one (an
         * audio check, while its item is still bound), so a recycled holder polls only for the
         * item it shows.
         */
        private Runnable validatingURL = null;

        /**
         * Playback state is per holder. Binding another message releases the player, but the
         * timing fields carry over to whichever audio message is bound next.
         */
        private MediaPlayer mPlayer = null;
        /**
         * The message currently drawn. Compared by identity in bind to tell a rebind of the same
         * object apart from a new item, and by the audio polls to stop once the holder shows
         * something else.
         */
        private TopicMessage boundItem;
        /**
         * True while playback is meant to continue. The ticker re-posts itself only while it is
         * set, and a seek-bar release restarts playback only while it is set.
         */
        private boolean _playing = false;
        /**
         * Percentage to resume from when a player is prepared. Completion sets it back to 0.
         */
        private int _progress = 0;
        /**
         * Length of the prepared clip in milliseconds, as reported by MediaPlayer.getDuration.
         */
        private int _duration = 0;
        /**
         * startHTime is the uptime at which playback would have begun had it never paused;
         * updatedTime is the elapsed milliseconds. Resume sets startHTime = now − updatedTime, so
         * paused at 30000 ms and resumed at uptime 100000 gives startHTime 70000, and at uptime
         * 105000 the clock shows 00:35.
         */
        private long startHTime = 0L, updatedTime = 0L;

        /**
         * Media URL of the latest image or video bound to this holder. Polls and tap handlers read
         * this field when they run, not when they were created.
         */
        private String img_url = "";

        /**
         * Inflates the shared chat_message layout without attaching it; the RecyclerView attaches
         * it.
         */
        public ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.chat_message, parent, false));
            // Registration lets onDestroyView release this holder's player.
            itemHolders.add(this);
        }

        /**
         * Shows a day separator built from the message's creation time.
         */
        private void showDate(TopicMessage obj) {
            fechaWrapper.setVisibility(View.VISIBLE);
            try {

                // The creation text is parsed as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                Date date = sdf.parse(obj.getCreated());
                // The output is day, month name and year joined by the literal word "de", with
                // month names in the default locale, and is then uppercased.
                SimpleDateFormat sdf1 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

                _fecha.setText(sdf1.format(date).toUpperCase());

            } catch (ParseException e) {
                // On a parse failure the exception is logged and _fecha keeps whatever text it had
                // from an earlier bind.
                e.printStackTrace();
            }
        }

        /**
         * Shows a centered notice whose text is the message itself.
         */
        private void showInfo(TopicMessage obj) {

            infoWrapper.setVisibility(View.VISIBLE);
            _info.setText(obj.getMsg());

        }

        /**
         * Draws "text" and "link" messages. For a link whose preview is not ready it starts a
         * one-second poll that updates the list item when the server has a preview. Own messages
         * go to layout1 with ticks, others to layout2 with the username on the first of a run.
         */
        private void showTextMessage(TopicMessage obj) {

            // A fresh MATCH_PARENT × WRAP_CONTENT params object is built so that the margins set
            // below never leak into another row.
            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (obj.getTipo().equals("link")) {

                // An empty link host means the server has not built the preview yet, which is what
                // starts the poll.
                if (obj.getLinkHost().equals("")) {

                    // Poll the server until the link preview has been generated
                    validatingURL = new Runnable () {

                        @Override
                        public void run() {
                            // Polling stops for good once the fragment's view is gone, because
                            // nothing re-posts after this return.
                            if (getView() == null) return;
                            // The Runnable keeps a reference to itself so the re-post further down
                            // can check that it is still this holder's current poll.
                            final Runnable self = this;

                            try {

                                final TopicMessage mItem = obj;

                                // The message is re-read by id from the server. The request body
                                // is empty, since the anonymous subclass below overrides nothing.
                                String url = host + "topics/message/" + mItem.getId();

                                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);

                                StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (getActivity() == null) return;

                                        try {

                                            // The response is flattened to a string map, so the
                                            // nested "message" object arrives as JSON text and is
                                            // parsed again below.
                                            JSONObject jsonObj = new JSONObject(response);
                                            Iterator<?> keys = jsonObj.keys();
                                            Map<String,String> map = new HashMap<String,String>();

                                            while( keys.hasNext() ) {

                                                String key = (String)keys.next();
                                                String value = jsonObj.getString(key);
                                                map.put(key, value);

                                            }

                                            if ("OK".equals(map.get("status"))) {

                                                // The nested message is flattened the same way and
                                                // turned into a TopicMessage for comparison.
                                                jsonObj = new JSONObject(map.get("message"));
                                                keys = jsonObj.keys();
                                                map = new HashMap<String,String>();

                                                while( keys.hasNext() ) {

                                                    String key = (String)keys.next();
                                                    String value = jsonObj.getString(key);
                                                    map.put(key, value);

                                                }

                                                TopicMessage tmp  = topicUtil.fillTopicMessage(map);

                                                if (tmp.getTipo().equals("link")) {

                                                    // A non-empty host means the preview is ready, and
                                                    // the list entry with this id takes over the preview
                                                    // fields.
                                                    if (!(tmp.getLinkHost().equals(""))) {

                                                        for (int j = 0; j < mItemList.size(); j++) {

                                                            // The list is searched by id because its indices may
                                                            // have shifted through inserts or deletes since
                                                            // binding.
                                                            if (mItemList.get(j).getId().equals(tmp.getId())) {

                                                                // The fields are copied onto the list's own object,
                                                                // so the rebind triggered below reads the filled
                                                                // preview.
                                                                mItemList.get(j).setTipo(tmp.getTipo());
                                                                mItemList.get(j).setLinkHost(tmp.getLinkHost());
                                                                mItemList.get(j).setLinkTitle(tmp.getLinkTitle());
                                                                mItemList.get(j).setLinkDescription(tmp.getLinkDescription());
                                                                mItemList.get(j).setLinkImage(tmp.getLinkImage());

                                                                final int index = j;
                                                                activity.runOnUiThread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        // The change notification rebinds the row with the
                                                                        // same object. bind then keeps state, and the link
                                                                        // host is no longer empty, so no new poll starts.
                                                                        getOriginAdapter().notifyItemChanged(index);
                                                                    }

                                                                });

                                                                // Only the first row with this id is updated.
                                                                break;

                                                            }

                                                        }

                                                    } else {
                                                        // The preview is still missing, so the poll re-posts
                                                        // itself one second later, but only if bind has not
                                                        // replaced or cleared validatingURL.
                                                        if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                                    }

                                                } else if (tmp.getTipo().equals("image_link")) {

                                                    // The server turned the message into an
                                                    // "image_link". Only the kind is copied, and the
                                                    // rebind routes the row to showImageMessage.
                                                    for (int j = 0; j < mItemList.size(); j++) {

                                                        if (mItemList.get(j).getId().equals(tmp.getId())) {

                                                            mItemList.get(j).setTipo(tmp.getTipo());

                                                            final int index = j;
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getOriginAdapter().notifyItemChanged(index);
                                                                }

                                                            });

                                                            break;

                                                        }

                                                    }

                                                }

                                            } else {
                                                // A failed status ends the poll and shows the
                                                // server's error where the host would appear.
                                                _link_host.setText(map.get("error"));
                                            }

                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            // Malformed JSON also ends the poll, showing the
                                            // connection error text.
                                            _link_host.setText(getResources().getString(R.string.error_conexion));
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        try {
                                            // getResources throws IllegalStateException once the
                                            // fragment is detached; the error text is then
                                            // skipped.
                                            _link_host.setText(getResources().getString(R.string.error_conexion));
                                        } catch (IllegalStateException e) {}

                                    }
                                }) {

                                };

                                // No retries and a 0 ms initial timeout; the one-second re-post
                                // above is the only repetition.
                                apiRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                                        0,
                                        0f));
                                requestQueue.add(apiRequest);

                            } catch (IllegalStateException | OutOfMemoryError e) {}

                        }

                    };

                    // The first check runs one second after binding.
                    handler.postDelayed(validatingURL, 1 * 1000L);

                }

            }

            // The sender's own messages go to layout1 and everyone else's to layout2.
            if (obj.getUserId().equals(usuario.getId())) {

                layout1.setVisibility(View.VISIBLE);
                layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The confirm dialog asks before borrar is called. Returning false leaves
                        // the long-press unconsumed.
                        confirmarBorrar(obj);
                        return false;
                    }
                });

                if (obj.getTipo().equals("link")) {

                    // Link messages are rendered as HTML, while plain text messages are set
                    // verbatim below.
                    _myMessage.setText(Html.fromHtml(obj.getMsg()));
                    _link_wrapper.setVisibility(View.VISIBLE);

                    // While the preview is pending only the host line shows, with the loading
                    // text; image, title and description stay hidden.
                    if (obj.getLinkHost().equals("")) {

                        _link_image.setVisibility(View.GONE);
                        _link_title.setVisibility(View.GONE);
                        _link_description.setVisibility(View.GONE);
                        _link_host.setText(getResources().getString(R.string.loading));

                    } else {

                        if (!(obj.getLinkImage().equals(""))) {

                            _link_image.setVisibility(View.VISIBLE);
                            // The preview image is cropped to 64×64, with the placeholder used
                            // while loading and on error.
                            Picasso.get()
                                    .load(obj.getLinkImage())
                                    .resize(64, 64)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(_link_image);

                        } else {
                            _link_image.setVisibility(View.GONE);
                        }

                        if (!(obj.getLinkTitle().equals(""))) {

                            _link_title.setVisibility(View.VISIBLE);
                            _link_title.setText(obj.getLinkTitle());

                        } else {
                            _link_title.setVisibility(View.GONE);
                        }

                        if (!(obj.getLinkDescription().equals(""))) {

                            _link_description.setVisibility(View.VISIBLE);
                            _link_description.setText(obj.getLinkDescription());

                        } else {
                            _link_description.setVisibility(View.GONE);
                        }

                        _link_host.setText(obj.getLinkHost());

                        // The tap handler reads the message from the tag.
                        _link_wrapper.setTag(obj);
                        _link_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                TopicMessage item  = (TopicMessage) view.getTag();

                                try {

                                    Pattern pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                                    Matcher matcher = pattern.matcher(item.getMsg());
                                    String url = "";

                                    // Every match is scanned, but only the first one is kept.
                                    while (matcher.find()) {
                                        if (url.equals("")) {
                                            url = item.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }

                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url.trim()));
                                    // Opens the first URL in the message with whatever app handles
                                    // ACTION_VIEW for it.
                                    startActivity(i);

                                } catch (ActivityNotFoundException exception) {

                                    // No app able to open the URL gives a toast instead of a
                                    // crash.
                                    Toast.makeText(activity, getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    exception.printStackTrace();

                                }

                            }
                        });

                    }

                } else {
                    // Plain text messages hide the preview card and show the raw message text.
                    _link_wrapper.setVisibility(View.GONE);
                    _myMessage.setText(obj.getMsg());
                }

                // Utils.getTime formats the creation timestamp shown under the bubble.
                String time = Utils.getTime(obj.getCreated());
                _until1.setText(time);
                // Ticks show three states: sent (one tick, base colour), received (second colour),
                // read (two ticks). A message marked read but not received keeps the single
                // base-colour tick, since isReaded is checked only inside isReceived.
                _checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_checked);
                _checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_checked);
                    }

                }

                // The first bubble of a run shows the tail and a 10 px top margin. Follow-up
                // bubbles drop the tail and use 3 px, so one sender's consecutive messages sit
                // close together.
                if (obj.isThik()) {

                    _myMessageThin.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _myMessageThin.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                // The params built above replace the layout's params, and requestLayout applies
                // the new margins.
                layout1.setLayoutParams(ambos);
                layout1.requestLayout();

            } else {

                layout2.setVisibility(View.VISIBLE);

                // Other users' messages can be deleted only by the topic's owner; for anyone else
                // no long-press listener is set here.
                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    layout2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return false;
                        }
                    });

                }

                if (obj.getTipo().equals("link")) {

                    // The other-user link card works like the own-side card, using the link2
                    // views.
                    _yourMessage.setText(Html.fromHtml(obj.getMsg()));
                    _link2_wrapper.setVisibility(View.VISIBLE);

                    if (obj.getLinkHost().equals("")) {

                        _link2_image.setVisibility(View.GONE);
                        _link2_title.setVisibility(View.GONE);
                        _link2_description.setVisibility(View.GONE);
                        _link2_host.setText(getResources().getString(R.string.loading));

                    } else {

                        if (!(obj.getLinkImage().equals(""))) {

                            _link2_image.setVisibility(View.VISIBLE);
                            Picasso.get()
                                    .load(obj.getLinkImage())
                                    .resize(64, 64)
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(_link2_image);

                        } else {
                            _link2_image.setVisibility(View.GONE);
                        }

                        if (!(obj.getLinkTitle().equals(""))) {

                            _link2_title.setVisibility(View.VISIBLE);
                            _link2_title.setText(obj.getLinkTitle());

                        } else {
                            _link2_title.setVisibility(View.GONE);
                        }

                        if (!(obj.getLinkDescription().equals(""))) {

                            _link2_description.setVisibility(View.VISIBLE);
                            _link2_description.setText(obj.getLinkDescription());

                        } else {
                            _link2_description.setVisibility(View.GONE);
                        }

                        _link2_host.setText(obj.getLinkHost());

                        // Same tap handling as the own-side card: the tag supplies the message and
                        // its first URL is opened.
                        _link2_wrapper.setTag(obj);
                        _link2_wrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                TopicMessage item  = (TopicMessage) view.getTag();

                                try {

                                    Pattern pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                                    Matcher matcher = pattern.matcher(item.getMsg());
                                    String url = "";

                                    while (matcher.find()) {
                                        if (url.equals("")) {
                                            url = item.getMsg().substring(matcher.start(0), matcher.end(0));
                                        }
                                    }

                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url.trim()));
                                    startActivity(i);

                                } catch (ActivityNotFoundException exception) {

                                    Toast.makeText(activity, getResources().getString(R.string.no_app_to_handle_this), Toast.LENGTH_LONG).show();
                                    exception.printStackTrace();

                                }

                            }
                        });

                    }

                } else {
                    // Plain text from other users; the link2 card is hidden.
                    _yourMessage.setText(obj.getMsg());
                    _link2_wrapper.setVisibility(View.GONE);
                }

                String time = Utils.getTime(obj.getCreated());
                _until2.setText(time);

                // On the other-user side the first message of a run also shows the sender's name,
                // coloured by usernameColor.
                if (obj.isThik()) {

                    _username_layout2.setText(obj.getUsername());
                    _username_layout2.setTextColor(usernameColor(obj));
                    _username_layout2.setVisibility(View.VISIBLE);
                    _yourMessageThin.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_layout2.setVisibility(View.GONE);
                    _yourMessageThin.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                layout2.setLayoutParams(ambos);
                layout2.requestLayout();

            }

        }

        /**
         * Draws a "money" message whose text is an amount. It gets ticks and run margins like
         * other bubbles, but no delete action.
         */
        private void showMoneyMessage(TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (obj.getUserId().equals(usuario.getId())) {

                _money_layout1.setVisibility(View.VISIBLE);
                // Each money layout carries its message as a tag.
                _money_layout1.setTag(obj);

                // The text is parsed as a double and formatted with grouping and two decimals in
                // the default locale, so "1234.5" becomes "1,234.50" in an English locale. Text
                // that is not a number throws NumberFormatException from the bind.
                _money_txt1.setText(String.format("%,.2f", Double.parseDouble(obj.getMsg())));

                String time = Utils.getTime(obj.getCreated());
                _money_until1.setText(time);
                _money_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_money_checked);
                _money_checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _money_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_money_checked);
                    }

                }

                if (obj.isThik()) {

                    _money_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _money_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _money_layout1.setLayoutParams(ambos);
                _money_layout1.requestLayout();

            } else {

                _money_layout2.setVisibility(View.VISIBLE);
                _money_layout2.setTag(obj);

                // Same amount formatting for other users' money messages.
                _money_txt2.setText(String.format("%,.2f", Double.parseDouble(obj.getMsg())));

                String time = Utils.getTime(obj.getCreated());
                _money_until2.setText(time);

                if (obj.isThik()) {

                    _username_money2.setText(obj.getUsername());
                    _username_money2.setTextColor(usernameColor(obj));
                    _username_money2.setVisibility(View.VISIBLE);
                    _money_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_money2.setVisibility(View.GONE);
                    _money_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _money_layout2.setLayoutParams(ambos);
                _money_layout2.requestLayout();

            }

        }

        /**
         * Draws "image" and "image_link" messages. It works out the image URL and caption, loads
         * the image directly if the message is valid, and otherwise polls the URL with HEAD
         * requests until it answers with a status below 400, then marks the message valid, tells
         * the server and loads the image.
         */
        private void showImageMessage(final TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String message = obj.getMsg();

            if (obj.getTipo().equals("image")) {

                // Uploaded images are read from the photos folder under the media base URL.
                img_url = s3 + "/photos/" + obj.getImage();

            } else {

                // For "image_link" the first URL in the text is the image, found with the same
                // pattern as link cards.
                Pattern pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher = pattern.matcher(obj.getMsg());
                String url = "";

                while (matcher.find()) {

                    if (url.equals("")) {
                        url = obj.getMsg().substring(matcher.start(0), matcher.end(0));
                    }

                }

                img_url = url;
                message = obj.getMsg().replace(url, "").trim();

            }

            if (obj.getUserId().equals(usuario.getId())) {

                image_layout1.setVisibility(View.VISIBLE);
                image_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return false;
                    }
                });

                // The long-press on the image returns true so that a long-press does not also fire
                // the tap that opens the viewer.
                _image1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return true;
                    }
                });

                // The caption shows only if it is neither empty nor the text "null".
                if (!(message.equals("")) && !(message.equals("null"))) {

                    _image_msg1.setText(message);
                    _image_msg1.setVisibility(View.VISIBLE);

                } else {
                    _image_msg1.setVisibility(View.GONE);
                }

                if (obj.isValid()) {

                    _image_loading1.setVisibility(View.GONE);

                    Glide.with(activity)
                            .load(img_url)
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .into(_image1);

                    // Link images are not opened on tap. The no-op listener replaces any viewer
                    // listener left from an earlier bind of this recycled holder.
                    if (obj.getTipo().equals("image_link")) {

                        _image1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {/* don't do anything */}
                        });

                    } else {

                        // Uploaded images open full-screen in a viewer with a single photo.
                        _image1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String[] photo = new String[1];
                                photo[0] = img_url;

                                new ImageViewer.Builder<>(activity, photo)
                                        .setStartPosition(0)
                                        .show();
                            }
                        });

                    }

                } else {

                    // Until the file is reachable the placeholder fills the image slot.
                    Glide.with(activity).load(R.drawable.placeholder).into(_image1);

                    // Retry every second until the uploaded image is reachable
                    validatingURL = new Runnable () {

                        @Override
                        public void run() {
                            // The poll stops for good once the fragment's view is gone.
                            if (getView() == null) return;
                            final Runnable self = this;

                            // The HEAD request runs on a new thread because Android forbids
                            // network I/O on the main thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        // Only the status code is read. Codes of 400 and above
                                        // mean the file is not there yet, for example 403 or 404
                                        // while an upload completes.
                                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(img_url).openConnection();
                                        urlConnection.setRequestMethod("HEAD");

                                        if (urlConnection.getResponseCode() >= 400) {
                                            // A miss schedules another check one second later,
                                            // unless bind has since replaced or cleared this poll.
                                            if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                        } else if (validatingURL == self) {

                                            // Success is handed to the main thread, because views,
                                            // the adapter and Volley callbacks are all touched
                                            // there.
                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // The list object is marked valid first, so a later
                                                    // bind of it loads directly instead of polling
                                                    // again.
                                                    obj.setIsValid(true);
                                                    // The server is told even when the view is already
                                                    // gone, since the check below comes after this call.
                                                    validateMessage(obj.getId());
                                                    if (getView() == null) return;
                                                    _image_loading1.setVisibility(View.GONE);

                                                    try {

                                                        Glide.with(activity)
                                                                .load(img_url)
                                                                .placeholder(R.drawable.placeholder)
                                                                .error(R.drawable.placeholder)
                                                                .into(_image1);

                                                    } catch (IllegalArgumentException exception) {
                                                        // Glide.with throws IllegalArgumentException for a
                                                        // destroyed activity; the placeholder load is tried
                                                        // in that case.
                                                        Glide.with(activity).load(R.drawable.placeholder).into(_image1);
                                                    }

                                                    if (obj.getTipo().equals("image_link")) {

                                                        _image1.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {/* do nothing */}
                                                        });

                                                    } else {

                                                        _image1.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {

                                                                String[] photo = new String[1];
                                                                photo[0] = img_url;

                                                                new ImageViewer.Builder<>(activity, photo)
                                                                        .setStartPosition(0)
                                                                        .show();
                                                            }
                                                        });

                                                    }

                                                }

                                            });

                                        }

                                    } catch (Exception e) {
                                        // Any failure, including a malformed URL, retries at one-second
                                        // intervals while the view exists.
                                        if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                    }

                                }

                            }).start();

                        }

                    };

                    // The spinner shows while polling, and the first check runs on the next loop
                    // pass rather than after one second.
                    _image_loading1.setVisibility(View.VISIBLE);
                    handler.post(validatingURL);

                }

                String time = Utils.getTime(obj.getCreated());
                _image_until1.setText(time);
                // Image ticks start from a different base colour than text ticks, then follow the
                // same sent, received, read states.
                _image_checked.setColorFilter(Color.parseColor("#FFFFFF"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_image_checked);
                _image_checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _image_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_image_checked);
                    }

                }

                // Run handling is the same as for text: a tail and a 10 px top margin only on the
                // first image of a run.
                if (obj.isThik()) {

                    _image_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _image_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                image_layout1.setLayoutParams(ambos);
                image_layout1.requestLayout();

            } else {

                image_layout2.setVisibility(View.VISIBLE);

                // As with text, only the topic owner gets delete long-presses on other users'
                // images.
                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    image_layout2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return false;
                        }
                    });

                    _image2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return true;
                        }
                    });

                }

                // Other users' captions use the whole message text, not the stripped caption. It
                // is hidden when empty, "null", or exactly the image URL, which is the case for a
                // message made only of a link.
                if (!(obj.getMsg().equals("")) && !(obj.getMsg().equals("null")) && obj.getMsg() != null && !(img_url.equals(obj.getMsg()))) {

                    _image_msg2.setText(obj.getMsg());
                    _image_msg2.setVisibility(View.VISIBLE);

                } else {
                    _image_msg2.setVisibility(View.GONE);
                }

                if (obj.isValid()) {

                    _image_loading2.setVisibility(View.GONE);

                    Glide.with(activity)
                            .load(img_url)
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .into(_image2);

                    if (obj.getTipo().equals("image_link")) {

                        _image2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {/* don't do anything */}
                        });

                    } else {

                        _image2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String[] photo = new String[1];
                                photo[0] = img_url;

                                new ImageViewer.Builder<>(activity, photo)
                                        .setStartPosition(0)
                                        .show();
                            }
                        });

                    }

                } else {

                    Glide.with(activity).load(R.drawable.placeholder).into(_image2);

                    // Same availability poll as on the own side, driving the layout2 image and
                    // spinner.
                    validatingURL = new Runnable () {

                        @Override
                        public void run() {
                            if (getView() == null) return;
                            final Runnable self = this;

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(img_url).openConnection();
                                        urlConnection.setRequestMethod("HEAD");

                                        if (urlConnection.getResponseCode() >= 400) {
                                            if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                        } else if (validatingURL == self) {

                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    obj.setIsValid(true);
                                                    validateMessage(obj.getId());
                                                    if (getView() == null) return;
                                                    _image_loading2.setVisibility(View.GONE);

                                                    Glide.with(activity)
                                                            .load(img_url)
                                                            .placeholder(R.drawable.placeholder)
                                                            .error(R.drawable.placeholder)
                                                            .into(_image2);

                                                    if (obj.getTipo().equals("image_link")) {

                                                        _image2.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {/* don't do anything */}
                                                        });

                                                    } else {

                                                        _image2.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {

                                                                String[] photo = new String[1];
                                                                photo[0] = img_url;

                                                                new ImageViewer.Builder<>(activity, photo)
                                                                        .setStartPosition(0)
                                                                        .show();
                                                            }
                                                        });

                                                    }

                                                }

                                            });

                                        }

                                    } catch (Exception e) {
                                        if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                    }

                                }

                            }).start();

                        }

                    };

                    // The other-user spinner is shown and the first check runs immediately.
                    _image_loading2.setVisibility(View.VISIBLE);
                    handler.post(validatingURL);

                }

                String time = Utils.getTime(obj.getCreated());
                _image_until2.setText(time);

                // The sender's name and tail are shown only on the first image of a run.
                if (obj.isThik()) {

                    _username_image2.setText(obj.getUsername());
                    _username_image2.setTextColor(usernameColor(obj));
                    _username_image2.setVisibility(View.VISIBLE);
                    _image_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_image2.setVisibility(View.GONE);
                    _image_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                image_layout2.setLayoutParams(ambos);
                image_layout2.requestLayout();

            }

        }

        /**
         * Draws "audio" messages with a play button and a seek bar. The first tap checks the audio
         * URL with HEAD requests and then creates and prepares a MediaPlayer; later taps pause or
         * resume it. A ticker posted every 50 ms updates the clock and bar from elapsed uptime.
         */
        private void showAudioMessage(TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (obj.getUserId().equals(usuario.getId())) {

                audio_layout1.setVisibility(View.VISIBLE);
                audio_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return false;
                    }
                });

                // On KitKat and older the seek bar gets explicit pixel margins inside its
                // RelativeLayout.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                    RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    seekParams.setMargins(50, 16, 65, -7);
                    _audio_seekbar1.setLayoutParams(seekParams);

                }

                // The audio file is read from the audios folder under the media base URL.
                final String audio_url = s3 + "/audios/" + obj.getAudio();

                // The ticker measures time by the uptime clock against startHTime, not by the
                // player's own position.
                final Runnable updatePlayer = new Runnable() {

                    public void run() {

                        if (mPlayer != null) {

                            // The elapsed time is split into minutes and seconds: 75000 ms gives
                            // 75 s, shown as "01:15".
                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int secs = (int) (updatedTime / 1000);
                            int mins = secs / 60;
                            secs = secs % 60;
                            _audio_time1.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
                            int progress = 0;

                            if (_duration / 1000 > 0) {
                                // Progress is computed from the whole elapsed seconds. For
                                // example, at 1:10 of a 120 s clip it shows 70*100/120 = 58.
                                // Clips shorter than 1 s keep progress at 0.
                                progress = ((int) (updatedTime / 1000) * 100) / (_duration / 1000);
                            }

                            _audio_seekbar1.setProgress(progress);

                            // The ticker re-posts every 50 ms only while _playing is set; pausing
                            // also removes it from the handler.
                            if (_playing) {
                                handler.postDelayed(this, 50);
                            }

                        } else {
                            // With no player the bar is reset to 0.
                            _audio_seekbar1.setProgress(0);
                        }

                    }

                };

                // mPlay toggles pause and resume for an existing player, or creates and prepares
                // one on the first use.
                final Runnable mPlay = new Runnable() {

                    public void run() {

                        if (mPlayer != null) {

                            if (mPlayer.isPlaying()) {

                                // Pausing stops the ticker before pausing the player, and shows
                                // the play and headset icons.
                                handler.removeCallbacks(updatePlayer);
                                mPlayer.pause();
                                _playing = false;
                                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);

                            } else {

                                mPlayer.start();
                                _playing = true;
                                // Resuming shifts startHTime back by the time already played, so
                                // the clock continues from where it paused.
                                startHTime = SystemClock.uptimeMillis() - updatedTime;
                                handler.postDelayed(updatePlayer, 0);
                                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                _audio_wave1.setBackgroundResource(R.drawable.sound_wave);

                                // The wave background must be an AnimationDrawable for this cast;
                                // sound_wave is set just before.
                                AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                                frameAnimation.start();

                            }

                        } else {

                            try {

                                // The player streams from the URL. prepareAsync returns at once,
                                // and onPrepared starts playback later.
                                mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(audio_url);
                                mPlayer.prepareAsync();
                                // The prepared listener is attached right after prepareAsync. This
                                // code runs on the main thread, so the callback, delivered later
                                // through the player's event handler, finds the listener in place.
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp) {

                                        _duration = mPlayer.getDuration();

                                        if (_progress > 0) {

                                            // Resuming at a percentage multiplies by whole
                                            // hundredths of the duration: _progress 50 with 120000
                                            // ms seeks to 50 × 1200 = 60000 ms.
                                            int seek = _progress * (_duration / 100);
                                            mPlayer.seekTo(seek);
                                            startHTime = SystemClock.uptimeMillis() - seek;

                                        } else {

                                            // With no saved percentage, playback starts from the
                                            // beginning and the clock starts now.
                                            mPlayer.start();
                                            _playing = true;
                                            startHTime = SystemClock.uptimeMillis();
                                            // The loading animation behind the play button is
                                            // replaced by a static drawable.
                                            _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);

                                        }

                                        // Setting the pause icon can fail once the fragment is
                                        // detached, and that failure is swallowed.
                                        try {
                                            _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                        } catch (Exception e) {}

                                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);

                                        AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave1.getBackground();
                                        frameAnimation.start();

                                        // The ticker starts right after the player is prepared.
                                        handler.postDelayed(updatePlayer, 0);
                                    }
                                });

                                mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                                        // The buffered percentage shows as the seek bar's
                                        // secondary progress.
                                        _audio_seekbar1.setSecondaryProgress(percent);
                                    }
                                });

                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {

                                        // Completion fills the bar and shows the full duration, so
                                        // a 65432 ms clip shows 65 s as "01:05".
                                        _audio_seekbar1.setProgress(100);

                                        int secs = _duration / 1000;
                                        int mins = secs / 60;
                                        secs = secs % 60;
                                        String time = String.format(Locale.getDefault(), "%02d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
                                        _audio_time1.setText(time);

                                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                        _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);

                                        // Resetting the progress, flag and elapsed time lets the
                                        // next tap's start play from the beginning with the clock
                                        // at zero.
                                        _progress = 0;
                                        _playing = false;
                                        updatedTime = 0L;
                                        handler.removeCallbacks(updatePlayer);

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the player could not be set up, for example because
                                // setDataSource failed, it is dropped and the next tap starts
                                // over.
                                handler.removeCallbacks(updatePlayer);
                                mPlayer = null;
                            }

                            // The touch listener is attached only on the first tap. It does
                            // nothing while there is no player, as after a failed creation or a
                            // rebind.
                            _audio_seekbar1.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {

                                    SeekBar sb = (SeekBar) view;
                                    if (mPlayer == null) {
                                        return false;
                                    }
                                    // The seek position uses whole hundredths of the duration:
                                    // 120000 ms at progress 25 gives 1200 × 25 = 30000 ms. Because
                                    // the division rounds down first, 12345 ms at 100 % gives
                                    // 12300.
                                    int playPositionInMillisecconds = (_duration / 100) * sb.getProgress();

                                    // Dragging pauses the player and the ticker and previews the
                                    // target time; _playing stays set so that the release resumes.
                                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                                        if (mPlayer.isPlaying()) {
                                            mPlayer.pause();
                                            handler.removeCallbacks(updatePlayer);
                                        }

                                        int secs = playPositionInMillisecconds / 1000;
                                        int mins = secs / 60;
                                        secs = secs % 60;
                                        String time = String.format("%02d", mins) + ":" + String.format("%02d", secs);
                                        _audio_time1.setText(time);

                                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                                        // On release the player seeks and the clock is resynced,
                                        // so the ticker reads the new position from uptime.
                                        mPlayer.seekTo(playPositionInMillisecconds);
                                        startHTime = SystemClock.uptimeMillis() - playPositionInMillisecconds;
                                        updatedTime = playPositionInMillisecconds;

                                        if (_playing) {
                                            mPlayer.start();
                                            handler.postDelayed(updatePlayer, 0);
                                        }

                                    }

                                    // Returning false leaves the SeekBar to move its thumb and
                                    // progress itself.
                                    return false;
                                }
                            });

                        }

                    }

                };

                // Checks that the audio URL answers with a status below 400 before mPlay creates a
                // player. Misses and errors re-post after one second while this holder still shows
                // the same message.
                validatingURL = new Runnable () {

                    @Override
                    public void run() {
                        // As with the image polls, a missing fragment view ends the checks.
                        if (getView() == null) return;

                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(audio_url).openConnection();
                                    urlConnection.setRequestMethod("HEAD");

                                    // Any status of 400 or above counts as not yet available.
                                    if (urlConnection.getResponseCode() >= 400) {
                                        if (boundItem == obj) handler.postDelayed(validatingURL, 1 * 1000L);
                                    } else if (boundItem == obj) {

                                        // Success runs mPlay on this holder's handler, which is
                                        // the main thread, where the player is created.
                                        handler.post(mPlay);

                                    }

                                } catch (Exception e) {
                                    if (boundItem == obj) handler.postDelayed(validatingURL, 1 * 1000L);
                                }

                            }

                        }).start();

                    }

                };

                // The first tap shows a loading animation and starts the availability check; once
                // a player exists, taps toggle playback directly.
                _audio_play1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (mPlayer == null) {

                            _audio_play1.setBackgroundResource(R.drawable.icon36_loading);
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_play1.getBackground();
                            frameAnimation.start();
                            handler.post(validatingURL);

                        } else {
                            handler.post(mPlay);
                        }

                    }

                });

                // Until playback starts, the clock shows the duration text stored in the message.
                _audio_time1.setText(obj.getDuration());

                String time = Utils.getTime(obj.getCreated());
                _audio_until1.setText(time);
                _audio_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_audio_checked);
                _audio_checked.setVisibility(View.VISIBLE);

                // Audio ticks follow the same sent, received, read states as text ticks.
                if (obj.isReceived()) {

                    _audio_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_audio_checked);
                    }

                }

                if (obj.isThik()) {

                    _audio_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _audio_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                audio_layout1.setLayoutParams(ambos);
                audio_layout1.requestLayout();

            } else {

                audio_layout2.setVisibility(View.VISIBLE);

                // Only the topic owner can delete other users' audio messages.
                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    audio_layout2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return false;
                        }
                    });

                }

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                    RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    seekParams.setMargins(50, 16, 65, -7);
                    _audio_seekbar2.setLayoutParams(seekParams);

                }

                // The other-user audio side repeats the own-side player, with the suffix-2 views.
                final String audio_url = s3 + "/audios/" + obj.getAudio();

                // Same 50 ms ticker as on the own side, driving _audio_time2 and _audio_seekbar2.
                final Runnable updatePlayer = new Runnable() {

                    public void run() {

                        if (mPlayer != null) {

                            updatedTime = SystemClock.uptimeMillis() - startHTime;
                            int secs = (int) (updatedTime / 1000);
                            int mins = secs / 60;
                            secs = secs % 60;
                            _audio_time2.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
                            int progress = 0;

                            if (_duration / 1000 > 0) {
                                progress = ((int) (updatedTime / 1000) * 100) / (_duration / 1000);
                            }

                            _audio_seekbar2.setProgress(progress);

                            if (_playing) {
                                handler.postDelayed(this, 50);
                            }

                        } else {
                            _audio_seekbar2.setProgress(0);
                        }

                    }

                };

                // Same pause, resume and first-use setup as the own-side mPlay, for the layout2
                // controls.
                final Runnable mPlay = new Runnable() {

                    public void run() {

                        if (mPlayer != null) {

                            if (mPlayer.isPlaying()) {

                                handler.removeCallbacks(updatePlayer);
                                mPlayer.pause();
                                _playing = false;
                                _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);

                            } else {

                                mPlayer.start();
                                _playing = true;
                                startHTime = SystemClock.uptimeMillis() - updatedTime;
                                handler.postDelayed(updatePlayer, 0);
                                _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                _audio_wave2.setBackgroundResource(R.drawable.sound_wave);

                                AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                                frameAnimation.start();

                            }

                        } else {

                            try {

                                mPlayer = new MediaPlayer();
                                mPlayer.setDataSource(audio_url);
                                mPlayer.prepareAsync();
                                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp) {

                                        _duration = mPlayer.getDuration();

                                        if (_progress > 0) {

                                            // Same percentage resume: hundredths of the duration
                                            // times _progress.
                                            int seek = _progress * (_duration / 100);
                                            mPlayer.seekTo(seek);
                                            startHTime = SystemClock.uptimeMillis() - seek;

                                        } else {

                                            mPlayer.start();
                                            _playing = true;
                                            startHTime = SystemClock.uptimeMillis();
                                            _audio_play2.setBackgroundResource(R.drawable.ic_loading0_36dp);

                                        }

                                        try {
                                            _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                        } catch (Exception e) {}

                                        _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                                        _audio_wave2.setBackgroundResource(R.drawable.sound_wave);

                                        AnimationDrawable frameAnimation = (AnimationDrawable) _audio_wave2.getBackground();
                                        frameAnimation.start();

                                        handler.postDelayed(updatePlayer, 0);
                                    }
                                });

                                mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                                        _audio_seekbar2.setSecondaryProgress(percent);
                                    }
                                });

                                // Completion resets the shared fields, so the next tap replays
                                // from zero.
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {

                                        _audio_seekbar2.setProgress(100);

                                        int secs = _duration / 1000;
                                        int mins = secs / 60;
                                        secs = secs % 60;
                                        String time = String.format(Locale.getDefault(), "%02d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
                                        _audio_time2.setText(time);

                                        _audio_play2.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                                        _audio_wave2.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                                        _audio_wave2.setBackgroundResource(R.drawable.ic_empty_24dp);

                                        _progress = 0;
                                        _playing = false;
                                        updatedTime = 0L;
                                        handler.removeCallbacks(updatePlayer);

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.removeCallbacks(updatePlayer);
                                mPlayer = null;
                            }

                            // Same drag-to-seek handling: hundredths of the duration times the
                            // bar's progress.
                            _audio_seekbar2.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {

                                    SeekBar sb = (SeekBar) view;
                                    if (mPlayer == null) {
                                        return false;
                                    }
                                    int playPositionInMillisecconds = (_duration / 100) * sb.getProgress();

                                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                                        if (mPlayer.isPlaying()) {
                                            mPlayer.pause();
                                            handler.removeCallbacks(updatePlayer);
                                        }

                                        int secs = playPositionInMillisecconds / 1000;
                                        int mins = secs / 60;
                                        secs = secs % 60;
                                        String time = String.format("%02d", mins) + ":" + String.format("%02d", secs);
                                        _audio_time2.setText(time);

                                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                                        mPlayer.seekTo(playPositionInMillisecconds);
                                        startHTime = SystemClock.uptimeMillis() - playPositionInMillisecconds;
                                        updatedTime = playPositionInMillisecconds;

                                        if (_playing) {
                                            mPlayer.start();
                                            handler.postDelayed(updatePlayer, 0);
                                        }

                                    }

                                    return false;
                                }
                            });

                        }

                    }

                };

                // Same availability check for the other-user audio URL, ending when the holder
                // shows another message.
                validatingURL = new Runnable () {

                    @Override
                    public void run() {
                        if (getView() == null) return;

                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(audio_url).openConnection();
                                    urlConnection.setRequestMethod("HEAD");

                                    if (urlConnection.getResponseCode() >= 400) {
                                        if (boundItem == obj) handler.postDelayed(validatingURL, 1 * 1000L);
                                    } else if (boundItem == obj) {

                                        handler.post(mPlay);

                                    }

                                } catch (Exception e) {
                                    if (boundItem == obj) handler.postDelayed(validatingURL, 1 * 1000L);
                                }

                            }

                        }).start();

                    }

                };

                // Same first-tap check or later toggle for the layout2 play button.
                _audio_play2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (mPlayer == null) {

                            _audio_play2.setBackgroundResource(R.drawable.icon36_loading);
                            AnimationDrawable frameAnimation = (AnimationDrawable) _audio_play2.getBackground();
                            frameAnimation.start();
                            handler.post(validatingURL);

                        } else {
                            handler.post(mPlay);
                        }

                    }

                });

                _audio_time2.setText(obj.getDuration());

                String time = Utils.getTime(obj.getCreated());
                _audio_until2.setText(time);

                // On the other-user side, the first message of a run also shows the sender's name.
                if (obj.isThik()) {

                    _username_audio2.setText(obj.getUsername());
                    _username_audio2.setTextColor(usernameColor(obj));
                    _username_audio2.setVisibility(View.VISIBLE);
                    _audio_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_audio2.setVisibility(View.GONE);
                    _audio_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                audio_layout2.setLayoutParams(ambos);
                audio_layout2.requestLayout();

            }

        }

        /**
         * Draws a shared location as a static map image centred on the message's coordinates.
         * Long-press deletes and a tap opens DirectionsActivity on a pin.
         */
        private void showLocationMessage(final TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            String message = obj.getMsg();

            // The map URL uses the "light-v9" style, zoom 16 and 500×500 at retina density.
            // Point.fromLngLat takes longitude before latitude.
            String map_url = MapboxStaticMap.builder()
                    .accessToken(getResources().getString(R.string.mapbox_accessToken))
                    .styleId("light-v9")
                    .cameraPoint(Point.fromLngLat(obj.getLng(), obj.getLat()))
                    .cameraZoom(16)
                    .width(500)
                    .height(500)
                    .retina(true)
                    .build()
                    .url().toString();

            if (obj.getUserId().equals(usuario.getId())) {

                _location_layout1.setVisibility(View.VISIBLE);

                // Only the map image carries the long-press, and it returns true so the tap
                // handler does not also fire.
                _location1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return true;
                    }
                });

                // The message text shows as a caption unless it is empty or the text "null".
                if (!(message.equals("")) && !(message.equals("null"))) {

                    _location_msg1.setText(message);
                    _location_msg1.setVisibility(View.VISIBLE);

                } else {
                    _location_msg1.setVisibility(View.GONE);
                }

                Glide.with(activity)
                        .load(map_url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(_location1);

                // The tap passes the title, message, relative time and coordinates as extras;
                // "type" set to "pin" is read by DirectionsActivity.
                _location1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                        intent.putExtra("_title", getResources().getString(R.string.shared_location));
                        intent.putExtra("title", obj.getMsg());
                        intent.putExtra("description", Utils.timeAgo(obj.getCreated()));
                        intent.putExtra("type", "pin");
                        intent.putExtra("lat", obj.getLat());
                        intent.putExtra("lng", obj.getLng());
                        startActivity(intent);

                    }
                });

                String time = Utils.getTime(obj.getCreated());
                _location_until1.setText(time);
                _location_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_location_checked);
                _location_checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _location_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_location_checked);
                    }

                }

                if (obj.isThik()) {

                    _location_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _location_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _location_layout1.setLayoutParams(ambos);
                _location_layout1.requestLayout();

            } else {

                _location_layout2.setVisibility(View.VISIBLE);

                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    _location2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return true;
                        }
                    });

                }

                // The other-user caption is hidden when empty, "null", or equal to the holder's
                // current img_url.
                if (!(obj.getMsg().equals("")) && !(obj.getMsg().equals("null")) && obj.getMsg() != null && !(img_url.equals(obj.getMsg()))) {

                    _location_msg2.setText(obj.getMsg());
                    _location_msg2.setVisibility(View.VISIBLE);

                } else {
                    _location_msg2.setVisibility(View.GONE);
                }

                Glide.with(activity)
                        .load(map_url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(_location2);

                _location2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(activity.getApplicationContext(), DirectionsActivity.class);
                        intent.putExtra("_title", getResources().getString(R.string.shared_location));
                        intent.putExtra("title", obj.getMsg());
                        intent.putExtra("description", Utils.timeAgo(obj.getCreated()));
                        intent.putExtra("type", "pin");
                        intent.putExtra("lat", obj.getLat());
                        intent.putExtra("lng", obj.getLng());
                        startActivity(intent);

                    }
                });

                String time = Utils.getTime(obj.getCreated());
                _location_until2.setText(time);

                // Other users' locations have no username line; only the tail and margin follow
                // the run flag.
                if (obj.isThik()) {

                    _location_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _location_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _location_layout2.setLayoutParams(ambos);
                _location_layout2.requestLayout();

            }

        }

        /**
         * Draws a video as a thumbnail with a play icon and duration. Until the thumbnail URL
         * answers with a status below 400 it shows a spinner and polls once a second, then marks
         * the message valid and rebinds the row.
         */
        private void showVideoMessage(final TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            String message = obj.getMsg();
            // The thumbnail lives in the videos folder under the media base URL, and the polls
            // check this URL.
            img_url = s3 + "/videos/" + obj.getVideo().getThumbnail();

            if (obj.getUserId().equals(usuario.getId())) {

                _video_layout1.setVisibility(View.VISIBLE);

                // Long-press deletes and returns true, so it is not followed by the tap that opens
                // the player.
                _thumbnail1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return true;
                    }
                });

                if (!(message.equals("")) && !(message.equals("null"))) {

                    _video_msg1.setText(message);
                    _video_msg1.setVisibility(View.VISIBLE);

                } else {
                    _video_msg1.setVisibility(View.GONE);
                }

                // A valid video shows its duration and thumbnail, and a tap plays it.
                if (obj.isValid()) {

                    _video_loading1.setVisibility(View.GONE);
                    _video_play1.setVisibility(View.VISIBLE);

                    _video_duration1.setText(obj.getVideo().getDuration());

                    Glide.with(activity)
                            .load(img_url)
                            .placeholder(R.drawable.video_placeholder)
                            .error(R.drawable.video_placeholder)
                            .into(_thumbnail1);

                    _thumbnail1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The player gets the video file's URL, not the thumbnail's, with the
                            // user's own full name as title.
                            String url = s3 + "/videos/" + obj.getVideo().getFilename();
                            Intent intent = new Intent(activity, VideoActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", usuario.getFullname());
                            intent.putExtra("subtitle", Utils.timeAgo(obj.getCreated()));
                            startActivity(intent);

                        }
                    });

                } else {

                    Glide.with(activity).load(R.drawable.video_placeholder).into(_thumbnail1);

                    validatingURL = new Runnable () {

                        @Override
                        public void run() {
                            if (getView() == null) return;
                            final Runnable self = this;

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        // The HEAD check is on the thumbnail; the video file
                                        // itself is not probed.
                                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(img_url).openConnection();
                                        urlConnection.setRequestMethod("HEAD");

                                        if (urlConnection.getResponseCode() >= 400) {
                                            if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                        } else if (validatingURL == self) {

                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // After marking the message valid and telling the
                                                    // server, the row is rebound. bind keeps this same
                                                    // object, and the valid branch then draws it.
                                                    obj.setIsValid(true);
                                                    validateMessage(obj.getId());

                                                    // The row is looked up by id, because positions may
                                                    // have moved since the poll started.
                                                    for (int i = 0; i < mItemList.size(); i++) {

                                                        if (mItemList.get(i).getId().equals(obj.getId())) {

                                                            final int index = i;
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getOriginAdapter().notifyItemChanged(index);
                                                                }

                                                            });

                                                            break;

                                                        }

                                                    }

                                                }

                                            });

                                        }

                                    } catch (Exception e) {
                                        if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                    }

                                }

                            }).start();

                        }

                    };

                    // While polling, the spinner replaces the play icon, and the first check runs
                    // immediately.
                    _video_loading1.setVisibility(View.VISIBLE);
                    _video_play1.setVisibility(View.GONE);
                    handler.post(validatingURL);

                }

                String time = Utils.getTime(obj.getCreated());
                _video_until1.setText(time);
                // Video ticks start from the same base colour as image ticks.
                _video_checked.setColorFilter(Color.parseColor("#FFFFFF"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_video_checked);
                _video_checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _video_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_video_checked);
                    }

                }

                if (obj.isThik()) {

                    _video_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _video_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _video_layout1.setLayoutParams(ambos);
                _video_layout1.requestLayout();

            } else {

                _video_layout2.setVisibility(View.VISIBLE);

                // Only the topic owner gets the long-press delete on other users' videos.
                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    _thumbnail2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return true;
                        }
                    });

                }

                if (!(message.equals("")) && !(message.equals("null"))) {

                    _video_msg2.setText(message);
                    _video_msg2.setVisibility(View.VISIBLE);

                } else {
                    _video_msg2.setVisibility(View.GONE);
                }

                if (obj.isValid()) {

                    _video_loading2.setVisibility(View.GONE);
                    _video_play2.setVisibility(View.VISIBLE);

                    _video_duration2.setText(obj.getVideo().getDuration());

                    Glide.with(activity)
                            .load(img_url)
                            .placeholder(R.drawable.video_placeholder)
                            .error(R.drawable.video_placeholder)
                            .into(_thumbnail2);

                    _thumbnail2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String url = s3 + "/videos/" + obj.getVideo().getFilename();
                            Intent intent = new Intent(activity, VideoActivity.class);
                            intent.putExtra("url", url);
                            // The title comes from the hosting TopicChatActivity, so this cast
                            // requires the fragment to live in that activity.
                            intent.putExtra("title", ((TopicChatActivity) activity).getReceiver());
                            intent.putExtra("subtitle", Utils.timeAgo(obj.getCreated()));
                            startActivity(intent);

                        }
                    });

                } else {

                    Glide.with(activity).load(R.drawable.video_placeholder).into(_thumbnail2);

                    // Same thumbnail poll and rebind as on the own side.
                    validatingURL = new Runnable () {

                        @Override
                        public void run() {
                            if (getView() == null) return;
                            final Runnable self = this;

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(img_url).openConnection();
                                        urlConnection.setRequestMethod("HEAD");

                                        if (urlConnection.getResponseCode() >= 400) {
                                            if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                        } else if (validatingURL == self) {

                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {

                                                    obj.setIsValid(true);
                                                    validateMessage(obj.getId());

                                                    for (int i = 0; i < mItemList.size(); i++) {

                                                        if (mItemList.get(i).getId().equals(obj.getId())) {

                                                            final int index = i;
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getOriginAdapter().notifyItemChanged(index);
                                                                }

                                                            });

                                                            break;

                                                        }

                                                    }

                                                }

                                            });

                                        }

                                    } catch (Exception e) {
                                        if (validatingURL == self) handler.postDelayed(self, 1 * 1000L);
                                    }

                                }

                            }).start();

                        }

                    };

                    _video_loading2.setVisibility(View.VISIBLE);
                    _video_play2.setVisibility(View.GONE);
                    handler.post(validatingURL);

                }

                String time = Utils.getTime(obj.getCreated());
                _video_until2.setText(time);

                // On the other-user side the first video of a run shows the sender's name.
                if (obj.isThik()) {

                    _username_video2.setText(obj.getUsername());
                    _username_video2.setTextColor(usernameColor(obj));
                    _username_video2.setVisibility(View.VISIBLE);
                    _video_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_video2.setVisibility(View.GONE);
                    _video_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _video_layout2.setLayoutParams(ambos);
                _video_layout2.requestLayout();

            }

        }

        /**
         * Draws a document message with its name, uppercased extension and a type icon. A tap
         * downloads it through DownloadManager into the public Downloads folder, and the receiver
         * opens it once it completes.
         */
        private void showFileMessage(final TopicMessage obj) {

            LinearLayout.LayoutParams ambos = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (obj.getUserId().equals(usuario.getId())) {

                _file_layout1.setVisibility(View.VISIBLE);

                _file_layout1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        confirmarBorrar(obj);
                        return false;
                    }
                });

                _file_name1.setText(obj.getMsg());
                // The extension label is shown uppercased; the icon choice below compares it in
                // lower case.
                _file_ext1.setText(obj.getArchivo().getExt().toUpperCase());

                _file_wrapper1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse(s3 + "/docs/" + obj.getArchivo().getFilename());
                        // The public Downloads folder is created if missing before the request
                        // names a file in it.
                        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        if(!direct.exists()) {
                            direct.mkdirs();
                        }

                        // The receiver is registered on the first tap and unregistered in
                        // onDestroyView, so each completed download opens once.
                        registerDownloadReceiver();

                        // A DownloadManager is looked up for each tap.
                        DownloadManager mgr=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // Wi-Fi and mobile networks are both allowed.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        // The MIME type is guessed from the file URL, so the viewer chosen on
                        // completion matches the extension.
                        request.setMimeType(getMimeType(uri.toString()));
                        request.setTitle(obj.getMsg());
                        request.setDescription(getResources().getString(R.string.downloading));
                        request.allowScanningByMediaScanner();
                        // The system notification stays visible while downloading and after
                        // completion.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The file name comes from the message text, reduced by
                        // getDownloadFileName to a single name.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadFileName(obj.getMsg(), uri));
                        // Enqueuing returns at once; completion arrives as a broadcast to
                        // attachmentDownloadCompleteReceive.
                        mgr.enqueue(request);

                    }
                });

                // Icons are chosen by exact, case-sensitive extension: "PDF" in upper case falls
                // through to the generic file icon.
                if ((obj.getArchivo().getExt().equals("doc") || (obj.getArchivo().getExt().equals("docx")))) {
                    Picasso.get().load(R.drawable.ic_word_24dp).into(_file_icon1);
                } else if ((obj.getArchivo().getExt().equals("xls") || (obj.getArchivo().getExt().equals("xlsx")))) {
                    Picasso.get().load(R.drawable.ic_excel_24dp).into(_file_icon1);
                } else if ((obj.getArchivo().getExt().equals("ppt") || (obj.getArchivo().getExt().equals("pptx")))) {
                    Picasso.get().load(R.drawable.ic_ppt_24dp).into(_file_icon1);
                } else if (obj.getArchivo().getExt().equals("pdf")) {
                    Picasso.get().load(R.drawable.ic_pdf_24dp).into(_file_icon1);
                } else if (obj.getArchivo().getExt().equals("zip")) {
                    Picasso.get().load(R.drawable.ic_zip_24dp).into(_file_icon1);
                } else if (obj.getArchivo().getExt().equals("txt")) {
                    Picasso.get().load(R.drawable.ic_txt_24dp).into(_file_icon1);
                } else {
                    Picasso.get().load(R.drawable.ic_file_24dp).into(_file_icon1);
                }

                String time = Utils.getTime(obj.getCreated());
                _file_until1.setText(time);
                _file_checked.setColorFilter(Color.parseColor("#666666"));
                Picasso.get().load(R.drawable.ic_done_black_18dp).into(_file_checked);
                _file_checked.setVisibility(View.VISIBLE);

                if (obj.isReceived()) {

                    _file_checked.setColorFilter(Color.parseColor("#006ca8"));

                    if (obj.isReaded()) {
                        Picasso.get().load(R.drawable.ic_done_all_black_18dp).into(_file_checked);
                    }

                }

                if (obj.isThik()) {

                    _file_thin1.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _file_thin1.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _file_layout1.setLayoutParams(ambos);
                _file_layout1.requestLayout();

            } else {

                _file_layout2.setVisibility(View.VISIBLE);

                // Only the topic owner can delete other users' files by long-press.
                if (unomas.topicChatActivity._topic.getUserId().equals(usuario.getId())) {

                    _file_layout2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            confirmarBorrar(obj);
                            return false;
                        }
                    });

                }

                _file_name2.setText(obj.getMsg());
                _file_ext2.setText(obj.getArchivo().getExt().toUpperCase());

                // Same download flow as the own-side tap, for the layout2 wrapper.
                _file_wrapper2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse(s3 + "/docs/" + obj.getArchivo().getFilename());
                        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        if(!direct.exists()) {
                            direct.mkdirs();
                        }

                        registerDownloadReceiver();

                        DownloadManager mgr=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setMimeType(getMimeType(uri.toString()));
                        request.setTitle(obj.getMsg());
                        request.setDescription(getResources().getString(R.string.downloading));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getDownloadFileName(obj.getMsg(), uri));
                        mgr.enqueue(request);

                    }
                });

                if ((obj.getArchivo().getExt().equals("doc") || (obj.getArchivo().getExt().equals("docx")))) {
                    Picasso.get().load(R.drawable.ic_word_24dp).into(_file_icon2);
                } else if ((obj.getArchivo().getExt().equals("xls") || (obj.getArchivo().getExt().equals("xlsx")))) {
                    Picasso.get().load(R.drawable.ic_excel_24dp).into(_file_icon2);
                } else if ((obj.getArchivo().getExt().equals("ppt") || (obj.getArchivo().getExt().equals("pptx")))) {
                    Picasso.get().load(R.drawable.ic_ppt_24dp).into(_file_icon2);
                } else if (obj.getArchivo().getExt().equals("pdf")) {
                    Picasso.get().load(R.drawable.ic_pdf_24dp).into(_file_icon2);
                } else if (obj.getArchivo().getExt().equals("zip")) {
                    Picasso.get().load(R.drawable.ic_zip_24dp).into(_file_icon2);
                } else if (obj.getArchivo().getExt().equals("txt")) {
                    Picasso.get().load(R.drawable.ic_txt_24dp).into(_file_icon2);
                } else {
                    Picasso.get().load(R.drawable.ic_file_24dp).into(_file_icon2);
                }

                String time = Utils.getTime(obj.getCreated());
                _file_until2.setText(time);

                // On the other-user side the first file of a run shows the sender's name.
                if (obj.isThik()) {

                    _username_file2.setText(obj.getUsername());
                    _username_file2.setTextColor(usernameColor(obj));
                    _username_file2.setVisibility(View.VISIBLE);
                    _file_thin2.setVisibility(View.VISIBLE);
                    ambos.setMargins(0, 10, 0, 10);

                } else {

                    _username_file2.setVisibility(View.GONE);
                    _file_thin2.setVisibility(View.GONE);
                    ambos.setMargins(0, 3, 0, 10);

                }

                _file_layout2.setLayoutParams(ambos);
                _file_layout2.requestLayout();

            }

        }

        /**
         * Binds a message to this holder. A new item cancels the old poll and releases the old
         * player; every layout is then hidden and the one for the message kind is shown.
         */
        @Override
        public void bind(TopicMessage obj, int position) {
            // Rebinding the same object, as after notifyItemChanged, keeps the player and any poll
            // running; only a different item resets them.
            if (boundItem != obj) {
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                    // _playing is cleared together with the released player, but the clock fields
                    // keep their values until the next playback resets them.
                    _playing = false;
                }
                // Removing the pending poll and nulling the field makes any in-flight poll fail
                // its identity check and stop re-posting.
                handler.removeCallbacks(validatingURL);
                validatingURL = null;
            }
            boundItem = obj;

            // Hiding every layout first means a recycled holder never shows leftovers from the
            // kind it drew before.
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

            // The kind is chosen by exact text. "text" and "link" share showTextMessage, "image"
            // and "image_link" share showImageMessage, and any other kind leaves the row blank.
            if (obj.getTipo().equals("date")) {

                showDate(obj);

            } else if (obj.getTipo().equals("info")) {

                showInfo(obj);

            } else if (obj.getTipo().equals("audio")) {

                showAudioMessage(obj);

            } else if (obj.getTipo().equals("text")) {

                showTextMessage(obj);

            } else if ((obj.getTipo().equals("image")) || (obj.getTipo().equals("image_link"))) {

                showImageMessage(obj);

            } else if (obj.getTipo().equals("link")) {

                showTextMessage(obj);

            } else if (obj.getTipo().equals("location")) {

                showLocationMessage(obj);

            } else if (obj.getTipo().equals("video")) {

                showVideoMessage(obj);

            } else if (obj.getTipo().equals("file")) {

                showFileMessage(obj);

            } else if (obj.getTipo().equals("money")) {

                showMoneyMessage(obj);

            }

        }

    }

    /**
     * Connects pull-to-refresh and load-more to the paged list request. Both use the same limit
     * and skip; load-more stops once a short page arrives.
     */
    private class ItemInteractionListener extends InteractionListener {

        /**
         * Fetches the first page again and replaces the whole list with it, then tells the base
         * class whether more pages exist.
         */
        @Override
        public void requestRefresh() {

            // A refresh asks the server again even after a short page has ended the history.
            limit_reached = false;

            // Starting again from offset 0 discards the current paging position.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
            String url = host + "topics/message/list";

            StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        // The response is flattened to a string map, so the "messages" array
                        // arrives as JSON text and is parsed below.
                        JSONObject json = new JSONObject(response);
                        Iterator<?> keys = json.keys();
                        Map<String,String> map = new HashMap<String,String>();

                        while( keys.hasNext() ) {

                            String key = (String)keys.next();
                            String value = json.getString(key);
                            map.put(key, value);

                        }

                        if ("OK".equals(map.get("status"))) {

                            // skip advances before the page is parsed, so the next load-more asks
                            // for the page after this one.
                            skip  = skip + limit;
                            JSONArray data = new JSONArray(map.get("messages"));
                            List list = fillList(data);
                            // The list object is cleared and refilled, never replaced, so the
                            // adapter keeps its reference.
                            mItemList.clear();
                            mItemList.addAll(list);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A short page, for example 7 messages with limit 20, ends paging; a
                            // full page hands control to the base class's requestMore rather than
                            // this override.
                            if (data.length() < limit) {

                                limit_reached = true;
                                ItemInteractionListener.super.requestComplete();

                            } else {
                                ItemInteractionListener.super.requestMore();
                            }

                        } else {

                            // On a failed status the base failure handler runs and the server's
                            // error text is shown.
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {
                        ItemInteractionListener.super.requestFailure();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ItemInteractionListener.super.requestFailure();
                }
            }) {

                @Override
                protected Map<String,String> getParams(){

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    // Requests are scoped to the topic currently open in the chat activity.
                    params.put("topic_id", unomas.topicChatActivity._topic.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;

                }

            };

            // Volley's default timeout is used, with no retries.
            apiRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            requestQueue.add(apiRequest);

        }

        /**
         * Loads the next older page and appends it, unless a short page has already ended the
         * history.
         */
        @Override
        public void requestMore() {

            if (!limit_reached) {

                RequestQueue requestQueue = HelperUtil.getRequestQueue(activity);
                String url = host + "topics/message/list";

                StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject json = new JSONObject(response);
                            Iterator<?> keys = json.keys();
                            Map<String,String> map = new HashMap<String,String>();

                            while( keys.hasNext() ) {

                                String key = (String)keys.next();
                                String value = json.getString(key);
                                map.put(key, value);

                            }

                            if ("OK".equals(map.get("status"))) {

                                // The offset moves forward by one page before the page is
                                // appended.
                                skip  = skip + limit;
                                JSONArray data = new JSONArray(map.get("messages"));
                                List list = fillList(data);
                                // Older messages go to the end of the list, which the reversed
                                // layout draws above the current ones.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (data.length() < limit) {

                                    limit_reached = true;
                                    ItemInteractionListener.super.requestComplete();

                                } else {
                                    ItemInteractionListener.super.requestMore();
                                }

                            } else {
                                // A failed status reports failure without a toast, unlike refresh.
                                ItemInteractionListener.super.requestFailure();
                            }

                        } catch (JSONException e) {
                            ItemInteractionListener.super.requestFailure();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ItemInteractionListener.super.requestFailure();
                    }
                }) {

                    @Override
                    protected Map<String,String> getParams(){

                        Map<String,String> params = new HashMap<String, String>();
                        params.put("token", usuario.getAuthToken());
                        params.put("topic_id", unomas.topicChatActivity._topic.getId());
                        params.put("limit", String.valueOf(limit));
                        params.put("skip", String.valueOf(skip));
                        return params;

                    }

                };

                apiRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        0f));
                requestQueue.add(apiRequest);

            } else {
                // Once the history has ended, completion is reported with no request.
                super.requestComplete();
            }

        }

    }

    /**
     * Receives live messages from the socket and hands those for the open topic to pushLastMessage
     * on the main thread.
     */
    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // The socket calls back on its own thread. Posting to handler moves the work to the
            // fragment's looper, and runOnUiThread then guarantees the main thread.
            handler.post(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            try {

                                // The first argument is turned into text and parsed, then
                                // flattened to strings like every other response.
                                JSONObject jsonObject = new JSONObject(String.valueOf(args[0]));
                                Iterator<?> keys = jsonObject.keys();
                                Map<String,String> map = new HashMap<String,String>();

                                while( keys.hasNext() ){

                                    String key = (String)keys.next();
                                    String value = jsonObject.getString(key);
                                    map.put(key, value);

                                }

                                String topic_id = map.get("topic_id");

                                // Messages for other topics are ignored.
                                if (unomas.topicChatActivity._topic.getId().equals(topic_id)) {

                                    TopicMessage topicMessage = topicUtil.fillTopicMessage(map);
                                    pushLastMessage(topicMessage);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });
        }
    };

    /**
     * Opens a file when its download completes. It is registered on the first file tap and
     * unregistered in onDestroyView.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                // A broadcast without an id yields 0, which matches no download, so nothing opens.
                long attachmentId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, attachmentId);

            }
        }
    };

}

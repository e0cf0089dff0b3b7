/*
 * Shows the videos of the album held in the shared application object as a list of cards, and lets
 * the user play, re-describe or delete each one. A refresh copies `unomas.currentAlbum`'s videos
 * into `mItemList`, which is the list the adapter displays. A card whose video is not yet valid
 * shows a spinner and polls the thumbnail URL with HEAD requests until it answers. It then reports
 * the video as valid to the server, flags it in the album and redraws that row. Edits and deletes
 * ask for confirmation, POST through Volley and, on an "OK" status, change `currentAlbum` before
 * calling `reload`. `onCreate` must run first, because it sets the host, the storage base URL and
 * the token that every request and card uses.
 */
package ec.unomas.app.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.VideoActivity;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Video;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come only from `mItemList`, which `onViewCreated` hands to the adapter; there is no paging,
 * so every video of the current album is shown at once.
 */
public class VideosFragment extends RecyclerFragment<Video> {

    SessionManager session;
    /**
     * Base URL for stored files; video and thumbnail URLs are this plus "/videos/" plus a file
     * name. It is empty until `onCreate` reads it.
     */
    private String s3 = "";
    private String host;
    private UNOMAS unomas;
    /**
     * Only the auth token is set on this user; it is sent as "token" with every POST.
     */
    private User usuario = new User();
    /**
     * The same list instance is given to the adapter, so refreshes clear and refill it in place
     * instead of replacing it.
     */
    private List<Video> mItemList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private MaterialDialog editDescriptionDialog;
    private FragmentActivity activity;
    /**
     * Created in `onCreate` on the main thread; the polling worker threads use it to move back to
     * the main thread.
     */
    private Handler mHandler;
    private FragmentManager fm;

    public static VideosFragment newInstance() {
        return new VideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS)getActivity().getApplication();
        // Registers this instance on the application object so other screens can reach it;
        // `onDestroy` clears it.
        unomas.videosFragment = this;
        activity = this.getActivity();
        //Obteniendo la sesión de usuario
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // Endpoints are built by plain concatenation, so `host` must end with a slash: a host
        // ending in "/api/" with album id 7 gives ".../api/albums/7/media/update".
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mHandler = new Handler();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer instance that has
        // registered itself keeps its registration.
        if (unomas.videosFragment == this) unomas.videosFragment = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The list starts empty; rows appear once `requestRefresh` fills it from the album.
        getOriginAdapter().setItemList(mItemList);
        // Changes are announced through the header adapter, both here and after each refresh.
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Instance initializer: maps the `Video` item class to a factory for the card view
                // holder below.
                addViewType(Video.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Uses a fresh listener rather than the one from `createInteraction`; `requestRefresh` only
     * touches fragment state, so either gives the same result.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * One video card. Besides drawing the card, it may run a one-second polling loop for a video
     * whose files are not ready yet.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Video> {
        class ViewHolder {
            ImageView image;
            TextView description;
            ImageView edit;
            Video picture;
            TextView video_duration1;
            ImageView thumbnail1;
            ImageView video_play1;
            TextView video_until1;
            ProgressBar video_loading1;
        }

        private final ViewHolder holder = new ViewHolder();
        /**
         * Per-card handler on the main thread that schedules the polling runnable.
         */
        private Handler handler;
        /**
         * The poll currently in force for this card. The runnable compares itself against this
         * field, so reassigning it ends any older loop.
         */
        private Runnable validatingURL;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_video, parent, false));
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            holder.edit = itemView.findViewById(R.id.edit);
            holder.video_duration1 = itemView.findViewById(R.id.video_duration1);
            holder.thumbnail1 = itemView.findViewById(R.id.thumbnail1);
            holder.video_play1 = itemView.findViewById(R.id.video_play1);
            holder.video_until1 = itemView.findViewById(R.id.video_until1);
            holder.video_loading1 = itemView.findViewById(R.id.video_loading1);
            handler = new Handler();
            validatingURL = null;
        }

        @Override
        public void bind(final Video picture, int position) {
            holder.picture = picture;
            // A recycled card may still be polling for its previous video, so pending posts are
            // dropped and the field is reset. A worker thread already in flight then sees a
            // different `validatingURL` and does not reschedule.
            handler.removeCallbacksAndMessages(null);
            validatingURL = null;
            // An empty description hides the text view, so no blank line is left on the card.
            if (picture.getDescription().equals("")) {
                holder.description.setVisibility(View.GONE);
            }
            else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(picture.getDescription());
            }
            final String img_url = s3 + "/videos/" + picture.getThumbnail();

            // The long press is attached on both branches, so even a video that is still
            // processing can be deleted.
            holder.thumbnail1.setOnLongClickListener(view -> {
                deleteVideoDialog(picture);
                // Returning true consumes the long press, so the video does not also start playing.
                return true;
            });

            // A valid video gets its thumbnail, duration and play icon; an invalid one gets the
            // placeholder and a poll.
            if (picture.isValid()) {
                holder.video_loading1.setVisibility(View.GONE);
                holder.video_play1.setVisibility(View.VISIBLE);
                holder.video_duration1.setText(picture.getDuration());
                Glide.with(activity)
                        .load(img_url)
                        .placeholder(R.drawable.video_placeholder)
                        .error(R.drawable.video_placeholder)
                        .into(holder.thumbnail1);
                // Plays the video file itself (the file name, not the thumbnail), with the
                // description as title and the relative creation time as subtitle.
                holder.thumbnail1.setOnClickListener(view -> {
                    String url = s3 + "/videos/" + picture.getFilename();
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", picture.getDescription());
                    intent.putExtra("subtitle", Utils.timeAgo(picture.getCreated()));
                    startActivity(intent);
                });
            } else {
                Glide.with(activity).load(R.drawable.video_placeholder).into(holder.thumbnail1);
                // Removes any click handler left from a previous binding, so a recycled card
                // cannot play another video while this one is processing.
                holder.thumbnail1.setOnClickListener(null);
                holder.video_duration1.setText("");
                // Poll the thumbnail URL every second until it is reachable, then mark the video as valid
                validatingURL = () -> {
                    // Read when the runnable runs, so `self` is this very runnable; it is what
                    // `validatingURL` must still equal for the loop to continue.
                    Runnable self = validatingURL;
                    // Stops polling for good once the fragment has no view.
                    if (getView() == null) {
                        return;
                    }
                    // The HEAD request blocks, so it runs on a new thread; Android does not allow
                    // network calls on the main thread.
                    new Thread(() -> {
                        try {
                            URL url = new URL(img_url);
                            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                            conn.setRequestMethod("HEAD");
                            // Any code of 400 or more means "not ready": the check runs again one
                            // second later, unless the card has been rebound in the meantime.
                            if (conn.getResponseCode() >= 400) {
                                if (validatingURL == self) {
                                    handler.postDelayed(self, 1000);
                                }
                            } else {
                                // On success nothing is rescheduled, which ends the loop. The
                                // follow-up work is posted to the main thread because it touches
                                // the adapter and the shared album.
                                mHandler.post(() -> {
                                    // Tells the server the file is now valid; the reply is
                                    // ignored.
                                    validateVideo(picture.getFilename());
                                    // Flags every album entry with this file name. `mItemList`
                                    // holds the same objects, copied by `addAll`, so its rows see
                                    // the flag too.
                                    for (int i = 0; i < unomas.currentAlbum.getVideos().size(); i++) {
                                        if (unomas.currentAlbum.getVideos().get(i).getFilename().equals(picture.getFilename())) {
                                            unomas.currentAlbum.getVideos().get(i).setValid(true);
                                        }
                                    }
                                    // Redraws only the first matching row; rebinding now takes the
                                    // valid branch and shows the thumbnail.
                                    for (int i = 0; i < mItemList.size(); i++) {
                                        if (mItemList.get(i).getFilename().equals(picture.getFilename())) {
                                            int finalI = i;
                                            activity.runOnUiThread(() -> {
                                                getOriginAdapter().notifyItemChanged(finalI);
                                            });
                                            break;
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure, such as an I/O error, is retried the same way as a "not
                            // ready" status.
                            if (validatingURL == self) {
                                handler.postDelayed(self, 1000);
                            }
                        }
                    }).start();
                };
                holder.video_loading1.setVisibility(View.VISIBLE);
                holder.video_play1.setVisibility(View.GONE);
                // The first check runs right away; later ones follow at one-second intervals.
                handler.post(validatingURL);
            }

            holder.edit.setOnClickListener(view -> {
                showEditDescriptionBox(picture);
            });
            // The creation time is shown as a relative time, such as "time ago".
            holder.video_until1.setText(Utils.timeAgo(picture.getCreated()));
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // A refresh does no network work; it copies whatever the shared album holds at that
            // moment.
            mItemList.clear();
            mItemList.addAll(unomas.currentAlbum.getVideos());
            getHeaderAdapter().notifyDataSetChanged();
            // Ends the refresh state in the base class at once, since the data is already local.
            super.requestComplete();
        }

        @Override
        public void requestMore() {
            // There is nothing more to load, so a "load more" request completes immediately.
            super.requestComplete();
        }
    }

    private void showEditDescriptionBox(Video picture) {
        // With auto-dismiss off, Save does not close the dialog. It is closed only after the
        // server answers "OK", so on an error the typed text stays there for another try.
        editDescriptionDialog = new MaterialDialog.Builder(activity)
                .title(this.getResources().getString(R.string.edit))
                .customView(R.layout.content_input, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.save)
                .onPositive((dialog, which) -> {
                    // Surrounding spaces are trimmed; an empty result is sent as it is and later
                    // hides the description on the card.
                    String description = ((EditText)dialog.findViewById(R.id.description)).getText().toString().trim();
                    updateDescription(picture, description);
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();
        // The custom view exists once the dialog is built, so the field can be pre-filled with the
        // current description before showing it.
        EditText new_description = (EditText) editDescriptionDialog.findViewById(R.id.description);
        new_description.setText(picture.getDescription());
        editDescriptionDialog.show();
        new_description.requestFocus();
    }

    private void updateDescription(Video picture, String new_description) {
        // The progress dialog is closed at the start of the response handler, or in
        // `onErrorResponse` on failure.
        showProgress(this.getResources().getString(R.string.updating));
        String url = host + "albums/" + unomas.currentAlbum.getId() + "/media/update";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest objectRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    JSONObject jsonResponse = null;
                    try {
                        // Every top-level value is read as a string into `data`, so "status" and
                        // "error" are compared and shown as text.
                        jsonResponse = new JSONObject(response);
                        Iterator<String> iter = jsonResponse.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonResponse.getString(key);
                            data.put(key, value);
                        }
                        if ("OK".equals(data.get("status"))) {
                            // Updates the local album first; `reload` then copies the new
                            // description into the list.
                            for (int i = 0; i < unomas.currentAlbum.getVideos().size(); i++) {
                                if (unomas.currentAlbum.getVideos().get(i).getFilename().equals(picture.getFilename())) {
                                    unomas.currentAlbum.getVideos().get(i).setDescription(new_description);
                                }
                            }
                            editDescriptionDialog.dismiss();
                            reload();
                            // The reply may arrive after the fragment has left its activity;
                            // without an activity there is no context for the toast, so it
                            // returns.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                        } else {
                            if (getActivity() == null) return;
                            // Shows the server's own "error" text when the status is not "OK".
                            Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() == null) return;
                        // Reached when the reply is not a JSON object.
                        Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> onErrorResponse(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "videos");
                params.put("filename", picture.getFilename());
                params.put("description", new_description);
                // The logged copy leaves out the token; the request itself still sends it.
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        // Max retries is 0, so a POST that fails is not resent automatically and reaches
        // `onErrorResponse` instead.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy( 0, 0, 0f));

        queue.add(objectRequest);
    }

    /**
     * Fire-and-forget: both listeners are empty and no progress is shown. Success or failure
     * changes nothing locally, because the caller has already flagged the video.
     */
    private void validateVideo(String filename) {
        String url = host + "albums/" + unomas.currentAlbum.getId() + "/media/valid";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        StringRequest objectRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                }, error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "videos");
                params.put("filename", filename);
                return params;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy( 0, 0, 0f));

        queue.add(objectRequest);
    }

    public void showProgress(String message) {
        // Each call makes a new dialog and overwrites the field, so only the latest one can be
        // dismissed later.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Not cancelable by back or an outside tap, so the user waits for the request to finish.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Nothing is sent until the user confirms; cancel just closes the dialog.
     */
    public void deleteVideoDialog(Video picture) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_video)
                .content(R.string.confirm_delete_video)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteVideo(picture))
                .negativeText(R.string.cancel)
                .show();
    }

    public void deleteVideo(Video picture) {
        showProgress(this.getResources().getString(R.string.deleting));
        String url = host + "albums/" + unomas.currentAlbum.getId() + "/media/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());

        StringRequest objectRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(response);
                        Iterator<String> iter = jsonResponse.keys();
                        Map<String, String> data = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonResponse.getString(key);
                            data.put(key, value);
                        }
                        if ("OK".equals(data.get("status"))) {
                            // Runs backwards so that removing index i does not shift entries still
                            // to be checked. With matches at 1 and 2, a forward loop would remove
                            // 1, move the old 2 down to 1, and skip it.
                            for (int i = unomas.currentAlbum.getVideos().size() - 1; i >= 0; i--) {
                                if (unomas.currentAlbum.getVideos().get(i).getFilename().equals(picture.getFilename())) {
                                    unomas.currentAlbum.getVideos().remove(i);
                                }
                            }
                            reload();
                            // The gallery screen reloads its albums as well, if it exists, since
                            // this album has changed.
                            if (unomas.myGalleryFragment != null) unomas.myGalleryFragment.loadAlbums();
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity().getApplicationContext(), data.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> onErrorResponse(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "videos");
                params.put("filename", picture.getFilename());
                Map<String, String> logged = new HashMap<>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
                return params;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy( 0, 0, 0f));

        queue.add(objectRequest);
    }

    /**
     * Shared failure path for the update and delete requests: it closes the progress dialog if it
     * is open and shows a connection error.
     */
    private void onErrorResponse(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (getActivity() == null) return;
        Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
    }
}

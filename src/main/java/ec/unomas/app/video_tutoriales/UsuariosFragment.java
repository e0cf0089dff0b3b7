/*
 * Shows a paged, pull-to-refresh list of video tutorials. Pages come from POST requests to host +
 * "help/usuarios" that carry the session token, limit and skip. Each JSON "videos" array is parsed
 * by fillList into VideoTutorial objects and stored in mItemList, the list handed to the adapter
 * in onViewCreated. Tapping a row first POSTs the item id to host + "help/view", and only a
 * successful reply opens the in-app player or YouTube. onCreate must run before any request
 * because it sets host, s3 and the token those requests read.
 */
package ec.unomas.app.video_tutoriales;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.User;
import ec.unomas.app.models.VideoTutorial;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.video.FullscreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsuariosFragment extends RecyclerFragment<VideoTutorial> {
    /**
     * Only this list object is given to the adapter; responses clear it or add to it in place and
     * then notify the header adapter.
     */
    private List<VideoTutorial> mItemList = new ArrayList<>();
    /**
     * Page size sent to the server, and also the threshold for deciding whether more pages exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 by a refresh and grows by limit after each
     * successful page.
     */
    private int skip = 0;
    private FragmentManager fm;
    private String host;
    private User usuario = new User();
    SessionManager session;
    /**
     * Base URL that thumbnail paths are appended to in ItemViewHolder.bind.
     */
    private String s3 = "";

    public static UsuariosFragment newInstance() {
        UsuariosFragment fragment = new UsuariosFragment();
        return fragment;
    }

    /**
     * Reads the token from the stored session and the host and s3 base URLs from string resources.
     * No separator is added when "help/..." is appended to host.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = this.session.getUserDetails();
        this.usuario.setAuthToken(user.get("auth_token"));
        this.host = getString(R.string.api_url);
        this.s3 = getString(R.string.s3);
    }

    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fm = getActivity().getSupportFragmentManager();
        // Binds mItemList once here, so later loads only need to change its contents and call
        // notifyDataSetChanged.
        getOriginAdapter().setItemList(this.mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Replaces how far the refresh layout moves for a given drag distance.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every VideoTutorial row is built by ItemViewHolder.
                addViewType(VideoTutorial.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    protected RecyclerFragment<VideoTutorial>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load through a new listener instance, not the one returned by
     * createInteraction.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each JSON object's values are read with getString, so numeric ids arrive as text:
     * {"id":5,"title":"A"} gives id "5" and title "A". Any key that is absent leaves its field
     * null.
     */
    private List<VideoTutorial> fillList(JSONArray videos) {
        List<VideoTutorial> list = new ArrayList<>();
        // A malformed entry stops parsing; the entries read so far are kept.
        try {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject request = videos.getJSONObject(i);
                Iterator<String> iter = request.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    map.put(key, request.getString(key));
                }
                VideoTutorial video = new VideoTutorial();
                video.setId(map.get("id"));
                video.setTipo(map.get("tipo"));
                video.setTitle(map.get("title"));
                video.setDescription(map.get("description"));
                video.setFilename(map.get("filename"));
                video.setThumbnail(map.get("thumbnail"));
                video.setDuration(map.get("duration"));
                video.setYoutubeId(map.get("youtube_id"));
                list.add(video);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Inflates one list row and caches its views in the nested holder, so bind does no view
     * lookups.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<VideoTutorial> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(UsuariosFragment.this.getActivity()).inflate(R.layout.list_video_tutoriales, viewGroup, false));
            this.holder.item = (RelativeLayout) this.itemView.findViewById(R.id.item);
            this.holder.thumbnail = (ImageView) this.itemView.findViewById(R.id.thumbnail);
            this.holder.title = (TextView) this.itemView.findViewById(R.id.title);
            this.holder.description = (TextView) this.itemView.findViewById(R.id.description);
        }

        public void bind(final VideoTutorial item, int position) {
            this.holder.video = item;
            this.holder.title.setText(item.getTitle());
            this.holder.description.setText(item.getDescription());
            // Type "unomas" marks an in-app video: its thumbnail comes from s3 + "/videos/", so
            // thumbnail "a.jpg" loads s3 + "/videos/a.jpg", and a tap opens the fullscreen player.
            // Other types open on YouTube and use s3 + "/photos/" when a thumbnail name exists.
            // Otherwise they show the bundled YouTube image. Load errors fall back to the default
            // image. RGB_565 uses 2 bytes per pixel instead of 4.
            if (item.getTipo().equals("unomas")) {
                Picasso.get().load(UsuariosFragment.this.s3 + "/videos/" + item.getThumbnail()).error(R.mipmap.default_image).config(Bitmap.Config.RGB_565).fit().centerCrop().into(this.holder.thumbnail);
                this.holder.item.setOnClickListener(v -> UsuariosFragment.this.setView(item));
            } else if (!item.getThumbnail().isEmpty()) {
                Picasso.get().load(UsuariosFragment.this.s3 + "/photos/" + item.getThumbnail()).error(R.mipmap.default_image).config(Bitmap.Config.RGB_565).fit().centerCrop().into(this.holder.thumbnail);
                this.holder.item.setOnClickListener(v -> UsuariosFragment.this.openYoutubeLink(item));
            } else {
                Picasso.get().load(R.mipmap.youtube_video).into(this.holder.thumbnail);
                this.holder.item.setOnClickListener(v -> UsuariosFragment.this.openYoutubeLink(item));
            }
        }

        /**
         * Plain holder for the row's views and the item last bound to it.
         */
        class ViewHolder {
            TextView description;
            RelativeLayout item;
            ImageView thumbnail;
            TextView title;
            VideoTutorial video;
        }
    }

    /**
     * Loads pages for the base fragment. Inside the response lambdas, super.requestComplete,
     * super.requestMore and super.requestFailure call the base class's versions, not this class's
     * overrides, so they report state without sending another request here.
     */
    private class ItemInteractionListener extends RecyclerFragment<VideoTutorial>.InteractionListener {
        private ItemInteractionListener() {
            super();
        }

        /**
         * Replaces the whole list with the first page. Example with limit 20: skip is set to 0,
         * and a reply of 20 items makes skip 20 and calls requestMore. A later requestMore posts
         * skip=20; if that reply has 7 items, skip becomes 40 and requestComplete ends paging.
         */
        public void requestRefresh() {
            UsuariosFragment.this.skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(UsuariosFragment.this.getContext());
            // The URL is logged at error level on each refresh.
            final String getUrl = UsuariosFragment.this.host + "help/usuarios";
            Log.e("URL", getUrl);
            StringRequest postRequest = new StringRequest(Request.Method.POST, getUrl, response -> {
                // The reply is dropped once the fragment has no activity, because the toast and
                // resource calls below need one.
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    // Every top-level value is flattened to a string, so "videos" arrives as JSON
                    // text and is parsed again into an array below.
                    Iterator<String> iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, obj.getString(key));
                    }
                    // Any status other than "OK" counts as a failure.
                    if ("OK".equals(map.get("status"))) {
                        UsuariosFragment.this.skip += UsuariosFragment.this.limit;
                        List<VideoTutorial> videos = UsuariosFragment.this.fillList(new JSONArray(map.get("videos")));
                        // The old rows are cleared only after a successful reply, so a failed
                        // refresh leaves the current list on screen.
                        UsuariosFragment.this.mItemList.clear();
                        UsuariosFragment.this.mItemList.addAll(videos);
                        UsuariosFragment.this.getHeaderAdapter().notifyDataSetChanged();
                        // A short page is taken to be the last one; a full page means there may be
                        // more.
                        if (videos.size() < UsuariosFragment.this.limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        // The message is the server's "error" text.
                        Toast.makeText(UsuariosFragment.this.getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(UsuariosFragment.this.getActivity(), UsuariosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(UsuariosFragment.this.getActivity(), UsuariosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                // Volley calls getParams to build the form body, and it reads skip from the field,
                // not a value captured when the request was created.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", UsuariosFragment.this.usuario.getAuthToken());
                    params.put("limit", String.valueOf(UsuariosFragment.this.limit));
                    params.put("skip", String.valueOf(UsuariosFragment.this.skip));
                    return params;
                }
            };
            // Default timeout with zero retries, so a failed POST is not sent again.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            requestQueue.add(postRequest);
        }

        /**
         * Same request and reply handling as requestRefresh, except skip is not reset and new
         * items are added after the existing ones.
         */
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(UsuariosFragment.this.getContext());
            final String getUrl = UsuariosFragment.this.host + "help/usuarios";
            StringRequest postRequest = new StringRequest(Request.Method.POST, getUrl, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        map.put(key, obj.getString(key));
                    }
                    if ("OK".equals(map.get("status"))) {
                        // skip grows before parsing, so a page whose "videos" is not a valid array
                        // still moves the offset even though the failure path runs.
                        UsuariosFragment.this.skip += UsuariosFragment.this.limit;
                        List<VideoTutorial> videos = UsuariosFragment.this.fillList(new JSONArray(map.get("videos")));
                        UsuariosFragment.this.mItemList.addAll(videos);
                        UsuariosFragment.this.getHeaderAdapter().notifyDataSetChanged();
                        if (videos.size() < UsuariosFragment.this.limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(UsuariosFragment.this.getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(UsuariosFragment.this.getActivity(), UsuariosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(UsuariosFragment.this.getActivity(), UsuariosFragment.this.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", UsuariosFragment.this.usuario.getAuthToken());
                    params.put("limit", String.valueOf(UsuariosFragment.this.limit));
                    params.put("skip", String.valueOf(UsuariosFragment.this.skip));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            requestQueue.add(postRequest);
        }
    }

    /**
     * Records a view of the item by POSTing its id. Only a successful reply opens
     * FullscreenActivity with the item's filename. The error listener is empty, so a failed
     * request gives no feedback and opens nothing.
     */
    public void setView(final VideoTutorial item) {
        final String url = this.host + "help/view";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (getActivity() == null) return;
            Intent j = new Intent(getActivity().getApplicationContext(), FullscreenActivity.class);
            j.putExtra("filename", item.getFilename());
            startActivity(j);
        }, error -> {
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", item.getId());
                return params;
            }
        };
        // Zero retries, so a tap sends at most one view request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        requestQueue.add(request);
    }

    /**
     * Records a view the same way as setView, then opens the video by its YouTube id. It tries the
     * vnd.youtube: URI, which is handled by an installed YouTube app, and falls back to the web
     * watch URL.
     */
    private void openYoutubeLink(final VideoTutorial item) {
        final String url = this.host + "help/view";
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (getActivity() == null) return;
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + item.getYoutubeId()));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + item.getYoutubeId()));
            // Fall back to the browser when no YouTube app is installed.
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(webIntent);
            }
        }, error -> {
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", item.getId());
                return params;
            }
        };
        // Same single-attempt policy as setView. A failed request ignores the tap silently.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        requestQueue.add(request);
    }
}

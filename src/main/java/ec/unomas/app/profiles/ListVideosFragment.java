/*
 * Shows the current user's profile videos as a vertical list of cards loaded from the API.
 * onCreate reads the session token and the storage and API base URLs, and onViewCreated hands the
 * shared mItemList to the adapter. A refresh posts the token, turns the JSON reply into Video
 * objects through fillList, replaces the contents of mItemList and notifies the adapter. Each card
 * shows a thumbnail, the duration and how long ago the video was made, and tapping the thumbnail
 * starts VideoActivity to play the file.
 */
package ec.unomas.app.profiles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListVideosFragment extends RecyclerFragment<Video> {
    private String host;
    private FragmentManager fm;
    private UNOMAS unomas;
    SessionManager session;
    private List<Video> mItemList = new ArrayList<>();
    /**
     * Storage base URL: both thumbnails and video files are fetched from s3 + "/videos/" + name,
     * so it should have no trailing slash.
     */
    private String s3 = "";
    private int limit = 20;
    /**
     * Reset to 0 at the start of every refresh and raised by limit after each successful reply,
     * for example 0 to 20.
     */
    private int skip = 0;
    /**
     * Holds only the auth token, set in onCreate and sent as the "token" form field of every
     * refresh.
     */
    private User usuario = new User();

    public static ListGalleryFragment newInstance() {
        return new ListGalleryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs before any refresh can start, because the token, s3 and host read here feed the
        // request parameters and URLs.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The response handler later clears and refills this same list object, then calls
        // notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The double-brace initializer registers ItemViewHolder as the view holder for Video items
        // when the adapter is built.
        return new RecyclerListAdapter() {{
            addViewType(Video.class, ItemViewHolder::new);
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts the same fetch as requestRefresh directly, with no pull gesture.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each element's fields go into a string map, and a Video is built from its thumbnail,
     * duration, description, filename and created keys; a key missing from an element leaves that
     * field null. A JSONException ends the loop and returns the videos built so far, so a bad
     * third element gives a two-item list.
     */
    private List<Video> fillList(JSONArray jsonArray){
        List<Video> videos = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject  = jsonArray.getJSONObject(i);
                Iterator<String> iter = jsonObject.keys();

                Map<String, String>  videoList = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns numbers into their text, so a numeric duration such as 42 is
                    // stored as the String "42".
                    Object value = jsonObject.getString(key);
                    videoList.put(key, (String) value);
                }

                Video v = new Video();
                v.setThumbnail(videoList.get("thumbnail"));
                v.setDuration(videoList.get("duration"));
                v.setDescription(videoList.get("description"));
                v.setFilename(videoList.get("filename"));
                v.setCreated(videoList.get("created"));
                videos.add(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videos;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Video> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_video_list, parent, false));
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            holder.video_duration1 = itemView.findViewById(R.id.video_duration1);
            holder.thumbnail1 = itemView.findViewById(R.id.thumbnail1);
            holder.video_play1 = itemView.findViewById(R.id.video_play1);
            holder.video_until1 = itemView.findViewById(R.id.video_until1);
        }

        @Override
        public void bind(Video video, int pos) {
            holder.video = video;

            // VISIBLE is set again in the else branch because a recycled card may still have GONE
            // from an earlier video with no description.
            if (video.getDescription().equals("")) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(video.getDescription());
            }

            // The thumbnail lives beside the videos, so a thumbnail named "t.jpg" loads from s3 +
            // "/videos/t.jpg".
            String url = s3 + "/videos/" + video.getThumbnail();
            holder.video_play1.setVisibility(View.VISIBLE);
            // The duration is shown exactly as the server sent it, with no formatting.
            holder.video_duration1.setText(video.getDuration());

            // The same drawable serves as the placeholder while loading and as the error image, so
            // a failed thumbnail still looks like a video card.
            Glide.with(getActivity())
                .load(url)
                .placeholder(R.drawable.video_placeholder)
                .error(R.drawable.video_placeholder)
                .into(holder.thumbnail1);

            // The URL is rebuilt from the filename on tap; the title and subtitle extras repeat
            // the description and the relative time shown on the card.
            holder.thumbnail1.setOnClickListener( v -> {
                String f = s3 + "/videos/" + video.getFilename();
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("url", f);
                intent.putExtra("title", video.getDescription());
                intent.putExtra("subtitle", Utils.timeAgo(video.getCreated()));
                startActivity(intent);
            });

            // Uses the same created value as the subtitle passed to VideoActivity, so the card and
            // the player show the same relative time.
            holder.video_until1.setText(Utils.timeAgo(video.getCreated()));
        }

        class ViewHolder {
            Video video;
            TextView description;
            ImageView image;
            TextView video_duration1;
            ImageView thumbnail1;
            ImageView video_play1;
            TextView video_until1;
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        public void requestRefresh() {
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // The host must end with a slash; for user id 42 the URL becomes host +
            // "profile/42/videos".
            String url = host + "profile/" + unomas.currentUser.getId() + "/videos";
            Log.e("URL", url);
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The reply can arrive after the fragment is detached, and returning early
                        // avoids Toast and resource calls that need an activity.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> iter = jObj.keys();

                            // Every top-level value is stored as text, so a reply such as
                            // {"status":"OK","videos":[...]} leaves "videos" as JSON text that is
                            // parsed again below.
                            Map<String, String>  user = new HashMap<>();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                Object value = jObj.getString(key);
                                user.put(key, (String) value);
                            }

                            // A response without "status" is handled as a failure.
                            if ("OK".equals(user.get("status"))) {
                                skip = skip + limit;

                                JSONArray jsonArray = new JSONArray(user.get("videos"));
                                List<Video> videos = fillList(jsonArray);
                                // Clearing before addAll replaces the rows instead of appending
                                // them, so repeated refreshes never duplicate videos.
                                mItemList.clear();
                                mItemList.addAll(videos);
                                getHeaderAdapter().notifyDataSetChanged();
                                super.requestComplete();

                            } else {
                                super.requestFailure();
                                // Shows the server's "error" text from the reply.
                                Toast.makeText(getActivity(), user.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not a JSON object or "videos" is not an
                            // array.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    // Volley sends these params as a form-encoded POST body.
                    params.put("token", usuario.getAuthToken());
                    return params;
                }
            };

            // Default timeout and no retries
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(request);
        }

        /**
         * Fetches nothing and reports completion at once, so a load-more request never adds rows.
         */
        public void requestMore() {
            super.requestComplete();
        }
    }
}

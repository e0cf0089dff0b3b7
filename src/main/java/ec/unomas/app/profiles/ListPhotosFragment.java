/*
 * Shows the current user's profile photos as a vertical list of cards loaded from the API.
 * onCreate reads the session token and the storage and API base URLs, and onViewCreated hands the
 * shared mItemList to the adapter. A refresh posts the token, turns the JSON reply into Photo
 * objects through fillList, replaces the contents of mItemList and notifies the adapter. Each card
 * loads its image with Glide and opens a full-screen viewer when tapped.
 */
package ec.unomas.app.profiles;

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
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPhotosFragment extends RecyclerFragment<Photo> {
    private String host;
    private FragmentManager fm;
    private UNOMAS unomas;
    SessionManager session;
    private List<Photo> mItemList = new ArrayList<>();
    /**
     * Storage base URL: image addresses are built as s3 + "/photos/" + filename, so it should have
     * no trailing slash or the path gets a double slash.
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
        // The double-brace initializer registers ItemViewHolder as the view holder for Photo items
        // when the adapter is built.
        return new RecyclerListAdapter() {{
            addViewType(Photo.class, ItemViewHolder::new);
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
     * Each element's fields go into a string map, and a Photo is built from its description,
     * filename and created keys; a key missing from an element leaves that field null. A
     * JSONException ends the loop and returns the photos built so far, so a bad third element
     * gives a two-item list.
     */
    private List<Photo> fillList(JSONArray jsonArray){
        List<Photo> pictures = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject  = jsonArray.getJSONObject(i);
                Iterator<String> iter = jsonObject.keys();

                Map<String, String>  pictureList = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns numbers and booleans into their text, so every value stored
                    // in the map is a String.
                    Object value = jsonObject.getString(key);
                    pictureList.put(key, (String) value);
                }

                Photo p = new Photo();
                p.setDescription(pictureList.get("description"));
                p.setFilename(pictureList.get("filename"));
                p.setCreated(pictureList.get("created"));
                pictures.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pictures;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Photo> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_picture, parent, false));
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(Photo picture, int pos) {
            holder.picture = picture;

            // VISIBLE is set again in the else branch because a recycled card may still have GONE
            // from an earlier photo with no description.
            if (picture.getDescription().equals("")) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(picture.getDescription());
            }

            String url = s3 + "/photos/" + picture.getFilename();
            Glide.with(getActivity().getApplicationContext())
                .load(url)
                .error(R.drawable.placeholder)
                .centerCrop()
                .into(holder.image);

            // Opens the full-screen viewer with a one-element array holding only this photo,
            // starting at index 0.
            holder.image.setOnClickListener( v -> {
                String[] images = new String[]{ s3 + "/photos/" + picture.getFilename() };
                new ImageViewer.Builder<String>(getActivity(), images)
                    .setStartPosition(0)
                    .show();
            });
        }

        class ViewHolder {
            Photo picture;
            TextView description;
            ImageView image;
        }
    }

    private class ItemInteractionListener extends InteractionListener {

        public void requestRefresh() {
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // The host must end with a slash; for user id 42 the URL becomes host +
            // "profile/42/photos".
            String url = host + "profile/" + unomas.currentUser.getId() + "/photos";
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
                            // {"status":"OK","photos":[...]} leaves "photos" as JSON text that is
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

                                JSONArray jsonArray = new JSONArray(user.get("photos"));
                                List<Photo> pictures = fillList(jsonArray);
                                // Clearing before addAll replaces the rows instead of appending
                                // them, so repeated refreshes never duplicate photos.
                                mItemList.clear();
                                mItemList.addAll(pictures);
                                getHeaderAdapter().notifyDataSetChanged();
                                super.requestComplete();

                            } else {
                                super.requestFailure();
                                // Shows the server's "error" text from the reply.
                                Toast.makeText(getActivity(), user.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not a JSON object or "photos" is not an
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
                    Map<String, String> params = new HashMap<>();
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

/*
 * Fetches the business's posts and shows each one as a row with its title and photo. onCreate
 * registers the fragment on UNOMAS and reads the session token, the API host and the photo host.
 * onCreateView builds the list with an adapter over posts and calls reload, which POSTs the token
 * and replaces posts on an OK reply. Replies that arrive after the fragment is detached are
 * dropped. onDestroy unregisters the fragment from UNOMAS, but only if that field still points at
 * this instance.
 */
package ec.unomas.app.biz.posts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Post;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the posts of the business in unomas.myBiz from business/{id}/posts. A tap opens
 * EditPostActivity with the post's id, photo, title and description; AddPostActivity and
 * EditPostActivity call reload through unomas.postsFragment after saving.
 */
public class PostsFragment extends Fragment {

    private UNOMAS unomas;
    /**
     * host prefixes API paths. s3 prefixes photo URLs, built as s3 + "/photos/" + file name.
     */
    private String host, s3;
    private User usuario = new User();
    private ListView list;
    /**
     * Shared by reload and PostsAdapter. It is changed only in the response listener, which Volley
     * runs on the main thread, and each change is followed by notifyDataSetChanged.
     */
    private final ArrayList<Post> posts = new ArrayList<>();
    private PostsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // This registration lets other screens call reload on this instance; a newer instance
        // overwrites it.
        unomas.postsFragment = this;
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biz_list, container, false);
        list = view.findViewById(R.id.list);
        adapter = new PostsAdapter(getActivity());
        list.setAdapter(adapter);
        // reload runs each time the view is created, so a recreated view fetches the list again.
        reload();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check leaves a newer instance registered if it took the field before this
        // one was destroyed.
        if (unomas.postsFragment == this) unomas.postsFragment = null;
    }

    public void reload() {
        // unomas.myBiz must be set. The business id goes in the path, and only the token goes in
        // the body.
        String url = host + "business/" + unomas.myBiz.getId() + "/posts";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Once the fragment is detached, getActivity and getString can no longer be used, so a
            // late reply is ignored.
            if (!isAdded()) return;
            try {
                JSONObject res = new JSONObject(response);
                if (res.optString("status").equals("OK")) {
                    // Cleared only on an OK reply; an error reply keeps the rows already shown.
                    posts.clear();
                    JSONArray array = res.optJSONArray("posts");
                    // A missing "posts" array leaves the list empty.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Post post = new Post();
                        post.setId(obj.optString("id"));
                        post.setType(obj.optString("type"));
                        post.setTitle(obj.optString("title"));
                        // The server's "content" field becomes the description that the edit
                        // screen receives.
                        post.setDescription(obj.optString("content"));
                        // A missing "image" key reads as empty text, which getView treats as no
                        // photo.
                        post.setPhoto(obj.optString("image"));
                        post.setCreatedAt(obj.optString("created_at"));
                        posts.add(post);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), res.optString("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            if (isAdded()) Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Zero retries, so the request is sent once and any failure goes straight to the error
        // listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Reads the fragment's posts list directly, so after a notify it shows whatever reload stored
     * last.
     */
    private class PostsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        PostsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The title, photo and click listener are set again on every bind,
            // so a reused row shows the post at this position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_posts, parent, false);
            }
            Post post = posts.get(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(post.getTitle());
            ImageView photo = convertView.findViewById(R.id.photo);
            // Example: photo "a.jpg" loads s3 + "/photos/a.jpg", scaled to fill the view. The
            // placeholder shows while loading and after a failure.
            if (post.getPhoto() != null && !post.getPhoto().isEmpty()) {
                Picasso.get().load(s3 + "/photos/" + post.getPhoto())
                        .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                        .fit().centerCrop().into(photo);
            } else {
                photo.setImageResource(R.drawable.placeholder);
            }
            // The listener captures this row's post and is replaced on every bind, so it follows
            // recycling.
            convertView.setOnClickListener(v -> {
                // The edit screen receives the post's current values as extras: its id, photo file
                // name, title and description.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditPostActivity.class);
                intent.putExtra("post_id", post.getId());
                intent.putExtra("photo", post.getPhoto());
                intent.putExtra("title", post.getTitle());
                intent.putExtra("description", post.getDescription());
                startActivity(intent);
            });
            return convertView;
        }
    }
}

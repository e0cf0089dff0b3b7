/*
 * Shows the signed-in user's topics as a paged list, loading each page with a Volley POST to the
 * "topics/my" endpoint. onCreate reads the auth token and the base URLs and stores this fragment
 * on the application object. onViewCreated hands the shared mItemList to the adapter. The inner
 * listener's requestRefresh resets paging and replaces the list, while its requestMore appends the
 * next page. fillList turns the JSON rows into Topic objects, and ItemViewHolder draws each one
 * with a cover image, a member count and a button that opens the topic chat.
 */
package ec.unomas.app.topics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Topic;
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

public class MyTopicsFragment extends RecyclerFragment<Topic> {

    /**
     * Application object; onCreate stores this fragment in its myTopicsFragment field and
     * onDestroy clears it again.
     */
    private UNOMAS unomas;

    SessionManager session;
    private FragmentManager fm;

    /**
     * This one list instance is given to the origin adapter in onViewCreated, so the request
     * handlers change it in place instead of replacing it; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private List<Topic> mItemList = new ArrayList<>();

    private String host;
    private String s3Url = "";
    /**
     * Page size sent with every request; it is also the threshold that decides whether another
     * page is requested.
     */
    private int limit = 20;
    /**
     * Offset of the next page, raised by limit after each successful page: a refresh sends 0 and
     * moves skip to 20, so the following requestMore asks for 20 topics starting at 20.
     */
    private int skip = 0;

    /**
     * Only the auth token is set on this user; getParams reads it for every request.
     */
    private User usuario = new User();


    public static MyTopicsFragment newInstance() {
        return new MyTopicsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be UNOMAS.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.myTopicsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token")); //Get the user data from session

        s3Url = getString(R.string.s3);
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
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points at this instance, so a newer fragment that
        // has already stored itself is not removed when an older one is destroyed.
        if (unomas.myTopicsFragment == this) unomas.myTopicsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Shares mItemList with the adapter; later changes are announced through the header
        // adapter, as they are everywhere else in this class.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());

    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer registers ItemViewHolder as the holder for Topic items, so each
        // Topic in the list is drawn with the list_topics layout.
        return new RecyclerListAdapter() {
            {
                addViewType(Topic.class, new ViewHolderFactory() {
                    @Override
                    public ViewHolder<?> onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    /**
     * Starts a fresh first-page load through a new listener; requestRefresh resets skip again by
     * itself.
     */
    public void reload() {
        skip = 0;
        InteractionListener listener = new ItemInteractionListener();
        listener.requestRefresh();
    }


    @Override
    protected RecyclerFragment.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }
    private class ItemInteractionListener extends RecyclerFragment.InteractionListener {

        @Override
        public void requestRefresh() {
            // getParams reads skip when Volley builds the request body, not when the request is
            // created, so the reset must happen before the request is queued to send 0.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "topics/my";

            // Request to get topics
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The reply can arrive after the fragment has left its activity; returning
                        // early avoids the Toast and getResources calls, which need an attached
                        // fragment.
                        if (getActivity() == null) return;
                        try {
                            // Reponse OK, check response
                            JSONObject jsonResp = new JSONObject(response);

                            // Every top-level value is copied as a string, so "topics" comes out
                            // as the array's JSON text and is parsed again below.
                            Iterator<String> temp = jsonResp.keys();
                            Map<String, String> resp = new HashMap<>();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                String value = jsonResp.getString(key);
                                resp.put(key, value);
                            }

                            // A response without a "status" key is handled as a failure.
                            if ("OK".equals(resp.get("status"))) {
                                skip += limit;

                                JSONArray json_topics = new JSONArray(resp.get("topics"));

                                List<Topic> row = fillList(json_topics);
                                // Clearing before adding makes a refresh replace the list instead
                                // of appending to it.
                                mItemList.clear();
                                mItemList.addAll(row);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A page shorter than limit ends paging: with limit 20, a reply of
                                // 7 topics calls requestComplete, while 20 topics calls the base
                                // requestMore. When the total is an exact multiple of 20, one
                                // further request is made and it returns fewer than 20 topics.
                                if (json_topics.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            } else {
                                super.requestFailure();

                                // Shows the server's own "error" text; the connection message is
                                // used only for network failures and JSON that cannot be parsed.
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            super.requestFailure();
                            // Malformed JSON ends the refresh as failed.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),  Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),  Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));

                    return params;
                }
            };

            // send request
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "topics/my";

            // Request to get topics
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Same detached-fragment guard as in requestRefresh.
                        if (getActivity() == null) return;
                        try {
                            // Reponse OK, check response
                            JSONObject jsonResp = new JSONObject(response);

                            Iterator<String> temp = jsonResp.keys();
                            Map<String, String> resp = new HashMap<>();
                            while (temp.hasNext()) {
                                String key = temp.next();
                                String value = jsonResp.getString(key);
                                resp.put(key, value);
                            }

                            if ("OK".equals(resp.get("status"))) {
                                // Advancing only after an OK reply means a failed page is
                                // requested again from the same offset next time.
                                skip += limit;

                                JSONArray json_topics = new JSONArray(resp.get("topics"));

                                List<Topic> row = fillList(json_topics);
                                // Appending keeps the topics already shown; duplicates are not
                                // filtered out.
                                mItemList.addAll(row);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (json_topics.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }


                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), resp.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),  Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),  Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));

                    return params;
                }
            };

            // send request
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0));
            queue.add(postRequest);

        }

    }

    /**
     * Builds topics from the array; a JSONException skips only the row that throws it.
     */
    private List<Topic> fillList(JSONArray json_topics) {
        // Each row's values are read as strings and then converted into the typed Topic setters.
        List<Topic> row = new ArrayList<Topic>();

        // Fill the list of topics
        for(int i = 0; i < json_topics.length(); i++){
            try {
                JSONObject jsonObject = json_topics.getJSONObject(i);

                // Copies the row into a string map, the same way the top-level response is
                // handled.
                Iterator<String> temp = jsonObject.keys();

                Map<String, String> tempMap = new HashMap<>();
                while (temp.hasNext()) {
                    String key = temp.next();
                    String value = jsonObject.getString(key);
                    tempMap.put(key, value);
                }

                Topic temp_topic = new Topic();
                temp_topic.setId(tempMap.get("id"));
                temp_topic.setUserId(tempMap.get("user_id"));
                temp_topic.setName(tempMap.get("name"));
                temp_topic.setPortada(tempMap.get("portada"));
                // members must be an integer string; the value is parsed here rather than read as
                // a JSON number.
                temp_topic.setMembers(Integer.parseInt(tempMap.get("members")));
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
                // or different value makes joined false.
                temp_topic.setJoined(Boolean.parseBoolean(tempMap.get("joined")));
                row.add(temp_topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return row;
    }

    /**
     * Inflates one list_topics row and keeps its child views in the inner ViewHolder, so bind does
     * not search the view tree each time.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Topic> {

        private final ViewHolder holder;

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            ImageView portada;
            TextView members;
            Button join_btn;

        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_topics, parent, false));

            holder = new ViewHolder();
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            // The layout's portada view is cast to the rounded image type and then stored in a
            // plain ImageView field.
            holder.portada = (RoundedImageView) itemView.findViewById(R.id.portada);
            holder.members = itemView.findViewById(R.id.members);
            holder.join_btn = itemView.findViewById(R.id.join_btn);
        }

        @Override
        public void bind(final Topic topic, int position) {
            holder.name.setText(topic.getName());

            // An empty cover name shows the default image. Otherwise the cover is loaded from the
            // S3 base, e.g. "a.jpg" becomes s3Url + "/photos/a.jpg", with a placeholder while it
            // loads and the default image if loading fails.
            if (!topic.getPortada().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales
                // the bitmap to the view's size before it is decoded into memory.
                Picasso.get()
                        .load(s3Url + "/photos/" + topic.getPortada())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_image_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.portada);
            } else {
                Picasso.get()
                        .load(R.drawable.ic_image_white_48dp)
                        .into(holder.portada);
            }

            // Only exactly one member takes the singular label; 0 and every count above 1 use the
            // plural one.
            if (topic.getMembers() == 1) {
                holder.members.setText(topic.getMembers().toString() + " " + getResources().getString(R.string.member));
            } else {
                holder.members.setText(topic.getMembers().toString() + " " + getResources().getString(R.string.members));
            }
            holder.join_btn.setText(getResources().getString(R.string.entrar));
            // The listener is set again on every bind, so a recycled row always opens the topic it
            // is currently showing.
            holder.join_btn.setOnClickListener(view12 -> {

                // The chat screen receives the topic's fields as extras rather than loading the
                // topic again by its id.
                Intent intent = new Intent(getActivity(), TopicChatActivity.class);
                intent.putExtra("topic_id", topic.getId());
                intent.putExtra("topic_user_id", topic.getUserId());
                intent.putExtra("topic_name", topic.getName());
                intent.putExtra("topic_image", topic.getPortada());
                intent.putExtra("topic_members", topic.getMembers());
                intent.putExtra("topic_joined", topic.getJoined());
                startActivity(intent);

            });
        }
    }


}

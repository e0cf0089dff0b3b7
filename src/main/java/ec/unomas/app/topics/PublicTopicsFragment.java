/*
 * Shows the public topics from the API as a paged, pull-to-refresh list and lets the user join or
 * open each one. Page requests are POSTs to the "topics" endpoint carrying the stored auth token,
 * the page size, the offset and the search text. A refresh resets the offset and replaces the
 * list, a load-more appends to it, and every OK page moves the offset forward by the page size.
 * Each row's button either opens TopicChatActivity for a joined topic or calls joinTopic, which on
 * success reloads the list and then opens the chat. The fragment registers itself on the
 * application object in onCreate and unregisters in onDestroy.
 */
package ec.unomas.app.topics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * The Topic type argument ties the base RecyclerFragment's adapter and paging callbacks to Topic
 * rows; the list state lives in the fields below and is shared by both request paths and reload.
 */
public class PublicTopicsFragment extends RecyclerFragment<Topic> {
    private FragmentManager fm;
    private String host;
    SessionManager session;
    private UNOMAS unomas;
    /**
     * Backing list for the rows: it is handed to the adapter in onViewCreated, then cleared and
     * refilled by requestRefresh or extended by requestMore, each followed by
     * notifyDataSetChanged.
     */
    private List<Topic> mItemList = new ArrayList<Topic>();;
    /**
     * Search text sent with every page request. It is read when each request body is built, so a
     * change takes effect on the next refresh or load-more.
     */
    public String _search = "";
    /**
     * Base URL for cover images, read from the s3 string resource; bind appends "/photos/" and the
     * topic's portada to it.
     */
    private String s3 = "";
    /**
     * Page size sent as limit, and also the last-page test: a reply with fewer than 20 topics is
     * treated as the end of the list.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It is set to 0 by reload and requestRefresh and advanced by limit
     * after each OK reply, e.g. 0 becomes 20 after the first page and 40 after the first
     * load-more.
     */
    private int skip = 0;
    /**
     * Only the auth token is set on this user, copied from the session in onCreate; every request
     * sends it as the token parameter.
     */
    private User usuario = new User();


    public static PublicTopicsFragment newInstance() {
        return new PublicTopicsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores this instance on the application object so other code can reach the list;
        // onDestroy clears it.
        this.unomas = ((UNOMAS) this.getActivity().getApplication());
        this.unomas.publicTopicsFragment = this;

        session = new SessionManager(this.getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here, so a token changed in the session later is not picked up
        // until the fragment is created again.
        usuario.setAuthToken(user.get("auth_token"));

        // Both base URLs are read here, before any request or bind can use them.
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
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration only while it still points to this instance, so destroying an
        // older fragment does not unregister a newer one that has already replaced it.
        if (this.unomas.publicTopicsFragment == this) this.unomas.publicTopicsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // Gives the adapter the fragment's list; the request callbacks change that list and then
        // notify the header adapter to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }


    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous adapter subclass whose initializer registers ItemViewHolder as the view holder
        // for Topic items.
        return new RecyclerListAdapter() {
            {
                addViewType(Topic.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs a refresh through a new listener instance; being an inner class, it works on this
     * fragment's mItemList, skip and _search just like the listener from createInteraction.
     * joinTopic calls this after a successful join.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }


    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // skip is zeroed before the request is queued, so the body built later sends skip=0
            // even when the refresh comes from the base class and not from reload.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String URL = host + "topics";
            Log.e("URL",URL);

            StringRequest getRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // A reply arriving after the fragment has left its activity is dropped,
                        // because the Toast and getResources calls below need that activity.
                        if (getActivity() == null) return;
                        try {
                            // Flattens the top-level reply into strings: status, error and the
                            // topics array as JSON text, which is parsed again below.
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> superKeys = jObj.keys();
                            Map<String, String> superInfo = new HashMap();

                            while (superKeys.hasNext()) {
                                String key = superKeys.next();
                                String value = jObj.getString(key);
                                superInfo.put(key, value);
                            }

                            String status = superInfo.get("status");
                            // A reply without "status" is handled as a failure.
                            if ("OK".equals(status)) {
                                // The offset advances only on an OK reply, so after a failure the
                                // next load-more asks for the same page again.
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(superInfo.get("topics"));
                                List<Topic> nuevos = fillList(jsonArray);
                                // A refresh replaces the whole list instead of appending, so rows
                                // from earlier pages or an earlier search are dropped.
                                mItemList.clear();
                                mItemList.addAll(nuevos);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page ends paging: 7 topics with limit 20 calls
                                // requestComplete, while 20 calls requestMore. Here super is
                                // InteractionListener, so these are the base class methods, not
                                // the overrides in this listener.
                                if(jsonArray.length() < limit) {
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            } else {
                                // On a non-OK reply the request is marked failed and the server's
                                // error field is shown exactly as sent.
                                super.requestFailure();
                                String error = superInfo.get("error");
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON, including a topics value that is not an array, is
                            // reported with the generic connection error.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    // the auth token is left out of the log
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip + ", search=" + _search);
                    return params;
                }
            };
            // Default timeout and zero retries: a timed-out POST is not resent, so one refresh
            // never issues the same page request twice.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

// add it to the RequestQueue
            queue.add(getRequest);
        }

        @Override
        public void requestMore() {
            // Unlike requestRefresh, this does not reset skip, so it asks for the page after the
            // last one that came back OK.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            String URL = host + "topics";
            StringRequest getRequest = new StringRequest(Request.Method.POST, URL,
                    response -> {
                        // Same guard as in requestRefresh: replies that arrive without an activity
                        // are ignored.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> superKeys = jObj.keys();
                            Map<String, String> superInfo = new HashMap();

                            while (superKeys.hasNext()) {
                                String key = superKeys.next();
                                String value = jObj.getString(key);
                                superInfo.put(key, value);
                            }

                            String status = superInfo.get("status");
                            if ("OK".equals(status)) {
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(superInfo.get("topics"));
                                List<Topic> nuevos = fillList(jsonArray);
                                // Load-more appends to the rows already shown; nothing filters out
                                // a topic that appears in two pages.
                                mItemList.addAll(nuevos);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(jsonArray.length() < limit) {
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                String error = superInfo.get("error");
                                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            // Same single-attempt policy as requestRefresh, so one load-more sends one POST.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

// add it to the RequestQueue
            queue.add(getRequest);
        }
    }


    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Topic> {

        /**
         * Caches the row's child views, looked up once when a row is inflated and reused on every
         * bind.
         */
        class ViewHolder {
            RelativeLayout item;
            TextView name;
            RoundedImageView portada;
            TextView members;
            Button join_btn;
        }

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates list_topics without attaching it to the parent; the RecyclerView attaches
            // the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_topics, parent, false));
            this.holder.item = itemView.findViewById(R.id.item);
            this.holder.name = itemView.findViewById(R.id.name);
            this.holder.portada = itemView.findViewById(R.id.portada);
            this.holder.members = itemView.findViewById(R.id.members);
            this.holder.join_btn = itemView.findViewById(R.id.join_btn);
        }

        @Override
        public void bind(Topic item, int position) {
            this.holder.name.setText(item.getName());

            // An empty portada shows the generic image. Otherwise the cover is loaded from the s3
            // base in RGB_565, fitted and center-cropped, with the timelapse icon while loading
            // and the image icon on error.
            if (!item.getPortada().equals("")) {
                Picasso.get().load(s3 + "/photos/" + item.getPortada())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_image_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.portada);
            } else {
                Picasso.get().load(R.drawable.ic_image_white_48dp).into(holder.portada);
            }

            // Only a count of exactly 1 uses the singular string; 0 and any larger count, e.g. 3,
            // use R.string.members.
            if (item.getMembers() == 1) {
                holder.members.setText(item.getMembers().toString() + " " + getResources().getString(R.string.member));
            }else{
                holder.members.setText(item.getMembers().toString() + " " + getResources().getString(R.string.members));
            }

            // The button label follows the joined flag, and the click handler below branches on
            // the same flag, so the label always matches what a tap does.
            if (item.getJoined()) {
                holder.join_btn.setText(getResources().getString(R.string.entrar));
            } else {
                holder.join_btn.setText(getResources().getString(R.string.unirse));
            }

            // The lambda captures this bind's item, and a recycled row gets a new listener on each
            // bind, so a tap acts on the topic now shown.
            holder.join_btn.setOnClickListener(view->{
                if (item.getJoined()) {
                    //UNIDO
                    Intent intent = new Intent(getActivity(), TopicChatActivity.class);
                    intent.putExtra("topic_id",item.getId());
                    intent.putExtra("topic_user_id",item.getUserId());
                    intent.putExtra("topic_name",item.getName());
                    intent.putExtra("topic_image",item.getPortada());
                    intent.putExtra("topic_members",item.getMembers());
                    intent.putExtra("topic_joined",item.getJoined());
                    // is_new is false when opening an already joined topic; joinTopic sends true
                    // after a fresh join.
                    intent.putExtra("is_new",false);
                    startActivity(intent);
                } else {
                    //NO UNIDO
                    joinTopic(item);
                }
            });
        }

    }

    /**
     * Builds Topic objects from a JSON array. A JSONException skips only the bad entry, and the
     * topics after it are still returned.
     */
    private List<Topic> fillList(JSONArray array){
        List<Topic> nuevos = new ArrayList<>();

        // Each entry is parsed on its own. A JSONException skips that entry, and the loop goes on
        // with the next index.
        for (int o = 0; o < array.length(); ++o) {
            try {
                JSONObject obj = array.getJSONObject(o);
                Iterator<String> keys = obj.keys();
                Map<String, String> info = new HashMap();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns every value into text, so a JSON number 12 for members
                    // becomes "12" and is then parsed back to 12 below.
                    String value = obj.getString(key);
                    info.put(key, value);
                }

                Topic topic = new Topic();
                topic.setId(info.get("id"));
                topic.setUserId(info.get("user_id"));
                topic.setName(info.get("name"));
                topic.setPortada(info.get("portada"));
                topic.setMembers(Integer.parseInt(info.get("members")));
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                // missing key or any other text gives false.
                topic.setJoined(Boolean.parseBoolean(info.get("joined")));
                nuevos.add(topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return nuevos;
    }

    /**
     * Posts a join for one topic with the token and topic id. On an OK reply it reloads the list
     * and opens the chat with is_new true. A non-OK reply shows the server's error, and bad JSON
     * or a network error shows the connection message.
     */
    private void joinTopic(Topic topic){
        String URL = host + "topics/join";
        Log.e("URL",URL);

        // Request a string response from the provided URL.
        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // The activity check comes first because the reload, the chat Intent and every
                    // Toast below need the activity.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Iterator<String> superKeys = jObj.keys();
                        Map<String, String> superInfo = new HashMap();

                        while (superKeys.hasNext()) {
                            String key = superKeys.next();
                            String value = jObj.getString(key);
                            superInfo.put(key, value);
                        }

                        String status = superInfo.get("status");
                        if ("OK".equals(status)) {
                            // reload only queues a refresh, so the chat activity starts before the
                            // new list arrives; that reply is handled later, when the fragment
                            // gets it back.
                            reload();

                            Intent intent = new Intent(getActivity(), TopicChatActivity.class);
                            intent.putExtra("topic_id",topic.getId());
                            intent.putExtra("topic_user_id",topic.getUserId());
                            intent.putExtra("topic_name",topic.getName());
                            intent.putExtra("topic_image",topic.getPortada());
                            intent.putExtra("topic_members",topic.getMembers());
                            intent.putExtra("topic_joined",topic.getJoined());
                            intent.putExtra("is_new",true);
                            startActivity(intent);

                        } else {
                            String error = superInfo.get("error");
                            Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> { if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show(); }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("topic_id", topic.getId());
                return params;
            }
        };

        // Zero retries, so a join is POSTed only once. The initial timeout here is 0 rather than
        // the default that the paging requests use.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

}

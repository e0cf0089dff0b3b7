/*
 * Shows the posts of the business held in the application object as a paged, pull-to-refresh list,
 * fetched by form-encoded Volley POSTs carrying the auth token, a page size, an offset and a
 * search string. The listener's refresh resets the offset and replaces the shared post list, while
 * its load-more appends to it; both parse the reply through fillList and then notify the header
 * adapter. Each row is bound by ItemViewHolder, which switches on the post type to show an image,
 * quote, slider or video/audio thumbnail, and a slider uses CustomPagerAdapter. The fragment
 * registers itself on the application object in onCreate and clears that link in onDestroy.
 */
package ec.unomas.app.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Post;
import ec.unomas.app.models.Quote;
import ec.unomas.app.models.User;
import ec.unomas.app.newsfeed.PostActivity;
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

public class ListNovedadesFragment extends RecyclerFragment<Post> {

    /**
     * Backing list handed to the adapter in onViewCreated; the request handlers mutate this same
     * object in place, so it must not be reassigned.
     */
    private List<Post> mItemList = new ArrayList<Post>();
    /**
     * Sent as the "search" form field on every page request; it is read when the request is sent,
     * so changing it takes effect from the next refresh or page load.
     */
    public String _search = "";
    private String host;
    private User usuario = new User();
    /**
     * Base URL read from resources; photo and slide URLs are built as this value plus "/photos/"
     * plus the file name.
     */
    private String s3 = "";
    /**
     * Page size: sent as "limit" and also used to decide whether more pages may exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page to ask for; 0 after a refresh starts, then raised by limit after
     * each successful page.
     */
    private int skip = 0;
    private UNOMAS unomas;
    SessionManager session;
    private ProfileUtil util;

    public static ListNovedadesFragment newInstance() {
        return new ListNovedadesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate needs an attached activity, since the application object, session and resources
        // all come from it.
        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application object so other code can reach it, for
        // example to call reload.
        unomas.listNovedadesFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        util = new ProfileUtil(getActivity());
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
        // Clears the shared reference only if it still points at this instance, so a newer
        // fragment that already replaced it stays registered.
        if (unomas.listNovedadesFragment == this) unomas.listNovedadesFragment = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the post list before any data arrives, so rows appear as soon as a handler fills
        // mItemList and notifies the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every item in the list is a Post, so a single view type backed by ItemViewHolder
                // covers all rows.
                addViewType(Post.class, new ViewHolderFactory<ViewHolder>() {
                    @Override
                    public ViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload(){
        // Runs a refresh through a new listener instance; the result reaches the screen through
        // the shared skip, mItemList and adapter state.
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting the offset makes the refresh ask for the first page; getParams reads skip
            // when the request is sent, after this assignment.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            // Both refresh and load-more post to the same endpoint for the current business; only
            // skip distinguishes the pages.
            String url = host + "business/" + unomas.currentBiz.getId() + "/posts";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Volley may deliver after the fragment has left its activity; returning early
                    // avoids Toast and getResources calls that need an attached fragment.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        // Flattens the top-level reply into strings; org.json's getString turns
                        // the nested "posts" array into its JSON text, which is parsed again
                        // below.
                        Iterator<String> keys = jsonRootObject.keys();
                        Map<String, String> posts_response = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            posts_response.put(key, jsonRootObject.getString(key));
                        }
                        String status = posts_response.get("status");
                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(status)) {
                            // Moves the offset past the page just received; for example, a refresh
                            // sends skip 0 and leaves skip at 20 for the next load-more.
                            skip += limit;

                            JSONArray jsonArray = new JSONArray(posts_response.get("posts"));
                            List<Post> new_posts = fillList(jsonArray);
                            // Refresh replaces rather than appends, so stale posts from earlier
                            // pages are dropped.
                            mItemList.clear();
                            mItemList.addAll(new_posts);
                            getHeaderAdapter().notifyDataSetChanged();

                            // A short page means the server has no more rows: with limit 20, a
                            // reply of 15 posts ends paging, while exactly 20 keeps it open.
                            if (jsonArray.length() < limit) {
                                // Inside the lambda, super refers to InteractionListener, so these
                                // calls run the base class's implementations, not the overrides in
                                // this class.
                                super.requestComplete();
                            } else {
                                super.requestMore();
                            }
                        } else {
                            super.requestFailure();
                            // The server's "error" text is shown as is; it may be null if the
                            // reply has no such field.
                            Toast.makeText(getActivity(), posts_response.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                   // Volley calls getParams when it builds the body, so the current values of skip
                   // and _search at send time are what the server receives.
                   Map<String, String>  params = new HashMap<String, String>();
                   params.put("token", usuario.getAuthToken());
                   params.put("limit", String.valueOf(limit));
                   params.put("skip", String.valueOf(skip));
                   params.put("search", _search);
                   // The auth token is kept out of the log
                   Map<String, String> logged = new HashMap<String, String>(params);
                   logged.remove("token");
                   Log.e("PARAMS", logged.toString());
                   return params;
                }
            };
            // Zero retries disable Volley's automatic resend, so a POST that timed out after the
            // default timeout is never sent a second time.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // Load-more keeps the current skip instead of resetting it, so it asks for the page
            // after the last one received.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/" + unomas.currentBiz.getId() + "/posts";

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Same attachment guard as in the refresh handler, for replies that arrive
                        // after the fragment is detached.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonRootObject = new JSONObject(response);
                                Iterator<String> keys = jsonRootObject.keys();
                                Map<String, String> posts_response = new HashMap<String, String>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    posts_response.put(key, jsonRootObject.getString(key));
                                }
                            String status = posts_response.get("status");
                            if ("OK".equals(status)) {
                                // Example: after a refresh, skip is 20; this page is requested
                                // with skip 20, and success raises it to 40.
                                skip += limit;

                                JSONArray jsonArray = new JSONArray(posts_response.get("posts"));
                                List<Post> new_posts = fillList(jsonArray);
                                // Appends below the existing posts rather than clearing, which is
                                // the one difference from the refresh handler's success path.
                                mItemList.addAll(new_posts);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (jsonArray.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    // Base-class call via super, as in the refresh handler; a full
                                    // page leaves load-more available for the next page.
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), posts_response.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (getActivity() == null) return;
                        super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Same fields as the refresh request, but without the parameter logging.
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(postRequest);
        }
    }

    /**
     * Binds one post card; instances are reused by RecyclerView, so bind must reset any view state
     * that an earlier post may have set.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Post> {

        private final RelativeLayout _imageWrapper;
        private final RelativeLayout _quoteWrapper;
        private final TextView _quote_text;
        private final TextView _quote_autor;
        private final RelativeLayout _sliderWrapper;
        private final ViewPager _sliderViewPager;
        private final DotsIndicator _dots_indicator;
        private final ImageView _youtube_play;
        private final ImageView _vimeo_play;

        /**
         * Plain holder for the card's shared views and the bound post; it shadows the adapter's
         * ViewHolder name inside this class.
         */
        class ViewHolder {
            TextView name;
            ImageView image;
            TextView description;
            TextView created;
            ImageView comments;
            ImageView share;
            Post item;
        }

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflates with attachToRoot false because RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.card_post_view, parent, false));

            holder.name = itemView.findViewById(R.id.name);
            holder.image = itemView.findViewById(R.id.image);
            holder.description = itemView.findViewById(R.id.description);
            holder.created = itemView.findViewById(R.id.created);
            holder.comments = itemView.findViewById(R.id.comments);
            holder.share = itemView.findViewById(R.id.share);
            _imageWrapper = itemView.findViewById(R.id.imageWrapper);
            _quoteWrapper = itemView.findViewById(R.id.quoteWrapper);
            _quote_text = itemView.findViewById(R.id.quote_text);
            _quote_autor = itemView.findViewById(R.id.quote_autor);
            _sliderWrapper = itemView.findViewById(R.id.sliderWrapper);
            _sliderViewPager = itemView.findViewById(R.id.sliderViewPager);
            _dots_indicator = itemView.findViewById(R.id.dots_indicator);
            _youtube_play = itemView.findViewById(R.id.youtube_play);
            _vimeo_play = itemView.findViewById(R.id.vimeo_play);
        }


        @Override
        public void bind(Post item, int position) {
            holder.item = item;
            holder.name.setText(item.getTitle());
            // Tags the title view with its post, so code that only has the view can recover the
            // post.
            holder.name.setTag(item);
            holder.name.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
                intent.putExtra("biz_id", unomas.currentBiz.getId());
                intent.putExtra("post_id", item.getId());
                startActivity(intent);
            });
            String description = item.getDescription();
            // Long descriptions are cut to 240 characters before HTML rendering; a 300-character
            // text becomes its first 240 characters plus "...", 243 in all.
            if(description.length() > 240){
                description = description.substring(0, 240) + "...";
            }
            holder.description.setText(Html.fromHtml(description));
            holder.created.setText(Utils.timeAgo(item.getCreatedAt()));

            // All three content wrappers are hidden first, so a recycled card never keeps the
            // block of a previous post's type; a type not matched below shows none of them.
            _imageWrapper.setVisibility(View.GONE);
            _quoteWrapper.setVisibility(View.GONE);
            _sliderWrapper.setVisibility(View.GONE);
            // The play icons are set in every image-wrapper branch, because the image wrapper is
            // shared by image, YouTube, Vimeo and audio posts.
            if(item.getType().equals("image")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.GONE);
                _vimeo_play.setVisibility(View.GONE);
                // An empty photo name loads the placeholder directly instead of requesting a URL
                // that ends in "/photos/".
                if(!item.getPhoto().equals("")) {
                    Glide.with(getContext())
                            .load(s3 + "/photos/" + item.getPhoto())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .centerCrop()
                            .into(holder.image);
                }else{
                    Glide.with(getContext())
                            .load(R.drawable.placeholder)
                            .centerCrop()
                            .into(holder.image);
                }
            }else if(item.getType().equals("quote")){
                // Quote posts render only text and author; the author line gets a leading "-- ".
                _quoteWrapper.setVisibility(View.VISIBLE);
                _quote_text.setText(item.getQuote().getText());
                _quote_autor.setText("-- " + item.getQuote().getAuthor());
                _quoteWrapper.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
                        intent.putExtra("biz_id", unomas.currentBiz.getId());
                        intent.putExtra("post_id", item.getId());
                        startActivity(intent);
                    }
                });
            }else if(item.getType().equals("slider")){
                _sliderWrapper.setVisibility(View.VISIBLE);
                // A fresh pager adapter is built on each bind, so the slider always shows the
                // photos of the post now bound, and the dots follow that pager.
                CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(), item.getPhotos());
                _sliderViewPager.setAdapter(adapter);
                _dots_indicator.setViewPager(_sliderViewPager);
                _sliderWrapper.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
                        intent.putExtra("biz_id", unomas.currentBiz.getId());
                        intent.putExtra("post_id", item.getId());
                        startActivity(intent);
                    }
                });
            }else if(item.getType().equals("youtube")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.VISIBLE);
                _vimeo_play.setVisibility(View.GONE);
                // The thumbnail comes from YouTube's public image host, keyed by the video id
                // parsed in fillList.
                String imageUrl = "https://img.youtube.com/vi/" + item.getYoutubeId() + "/hqdefault.jpg";
                Glide.with(getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            }else if(item.getType().equals("vimeo")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.GONE);
                _vimeo_play.setVisibility(View.VISIBLE);
                // Vimeo posts use the thumbnail URL supplied by the server in "vimeo_image".
                Glide.with(getContext())
                        .load(item.getVimeoImage())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            }else if(item.getType().equals("audio")){
                _imageWrapper.setVisibility(View.VISIBLE);
                _youtube_play.setVisibility(View.GONE);
                _vimeo_play.setVisibility(View.GONE);
                // Audio posts show a fixed bundled image instead of artwork from the post.
                Glide.with(getContext())
                        .load(R.drawable.soundcloud)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .centerCrop()
                        .into(holder.image);
            }

            // Listeners are set on every bind and capture the current item, replacing those from
            // the post this card showed before.
            holder.image.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
                intent.putExtra("biz_id", unomas.currentBiz.getId());
                intent.putExtra("post_id", item.getId());
                startActivity(intent);
            });

            holder.comments.setOnClickListener(v -> {
                // Comments are handed to ProfileUtil with the business id, post id and the kind
                // "post".
                util.loadEmployee(unomas.currentBiz.getId(), item.getId(), "post");
            });

            holder.share.setOnClickListener(v -> {
                // The shared link is built from the business account name in lower case and the
                // post slug.
                String dlink = "https://" + unomas.currentBiz.getAccount().toLowerCase() +".unomas.app/blog/" + item.getSlug();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, dlink);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
            });
        }
    }

    /**
     * Pages a slider post's photos; each page is a separate inflated layout loaded from the photo
     * base URL.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> photos) {
            mContext = context;
            itemList = photos;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Local holder for the page's image view only; nothing keeps it after this method
            // returns.
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
            holder.image = layout.findViewById(R.id.photo);
            // Page URL is the base URL, "/photos/" and the file name of the photo at this
            // position.
            String imageUrl = s3 + "/photos/" + itemList.get(position).getFilename();
            Glide.with(getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(holder.image);
            // The inflated layout is both added to the pager and returned as the page key, which
            // is what isViewFromObject compares against.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The key is the page's own view, so removing it from the container is all the cleanup
            // a page needs.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the view itself as the key.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the photo's file name as the page title.
            return itemList.get(position).getFilename();
        }

        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Turns a JSON array of post objects into Post models, reading shared fields for every post
     * and type-specific fields by the "type" value.
     */
    private List<Post> fillList(JSONArray jsonArray){
        List<Post> item_list = new ArrayList<>();
        // Each entry has its own try, so a bad entry is skipped and the rest of the page is still
        // read.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each field is flattened to a string with getString, so nested values such as
                // "slides" arrive as JSON text and are parsed again below.
                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator<String> keysItr = obj.keys();
                Map<String, String> jsonItem = new HashMap<String, String>();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    jsonItem.put(key, obj.getString(key));
                }
                Post item = new Post();
                item.setId(jsonItem.get("id"));
                item.setType(jsonItem.get("type"));
                item.setTitle(jsonItem.get("title"));
                item.setSlug(jsonItem.get("slug"));
                item.setDescription(jsonItem.get("content"));
                // Only the listed types set extra fields; a post of another type keeps just the
                // shared fields and created date.
                if(item.getType().equals("image")){
                    item.setPhoto(jsonItem.get("image"));
                }else if(item.getType().equals("slider")){
                    // Each slide is parsed from its string form into an object, and only its
                    // "filename" is kept as a Photo.
                    JSONArray slides_json = new JSONArray(jsonItem.get("slides"));
                    ArrayList<Photo> photos = new ArrayList<>();
                    for (int j = 0; j < slides_json.length(); j++){
                        JSONObject slide_obj = new JSONObject(slides_json.getString(j));
                        Iterator<String> slideItr = slide_obj.keys();
                        Map<String, String> slideItem = new HashMap<String, String>();
                        while (slideItr.hasNext()) {
                            String key = slideItr.next();
                            slideItem.put(key, slide_obj.getString(key));
                        }
                        Photo photo = new Photo();
                        photo.setFilename(slideItem.get("filename"));
                        photos.add(photo);
                    }
                    item.setPhotos(photos);
                }else if(item.getType().equals("quote")){
                    Quote quote = new Quote();
                    quote.setText(jsonItem.get("quote_text"));
                    quote.setAuthor(jsonItem.get("quote_author"));
                    item.setQuote(quote);
                }else if(item.getType().equals("youtube")){
                    item.setYoutubeId(jsonItem.get("youtube_id"));
                }else if(item.getType().equals("vimeo")){
                    item.setVimeoId(jsonItem.get("vimeo_id"));
                    item.setVimeoImage(jsonItem.get("vimeo_image"));
                }else if(item.getType().equals("audio")){
                    item.setAudio(jsonItem.get("audio"));
                }
                // The creation time is stored as received; the card later formats it with
                // Utils.timeAgo.
                item.setCreatedAt(jsonItem.get("created_at"));
                item_list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item_list;
    }
}

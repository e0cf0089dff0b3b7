/*
 * Shows one business post. onCreate reads the stored user id and token, then loadPost POSTs either
 * an account and slug pair or a business id and post id pair to the business/post endpoint. The
 * JSON reply is copied into string maps and built into a Post whose type decides which fields are
 * read. fillPost hides every media container, shows only the one that matches that type, and
 * renders the HTML description. showProgress swaps the content and the spinner around the request.
 * YouTube posts store their id in youtube_id so onInitializationSuccess can cue it once the player
 * is ready.
 */
package ec.unomas.app.profiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.YouTubeFailureRecoveryActivity;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Post;
import ec.unomas.app.models.Quote;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.URLImageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends YouTubeFailureRecoveryActivity
{
    /**
     * Used once in onCreate to read the stored user details.
     */
    SessionManager session;

    /**
     * Assigned in fillPost before the player is initialized, because onInitializationSuccess reads
     * it to cue the video.
     */
    private String youtube_id;

    /**
     * Application object cast in onCreate; fillPost takes the YouTube player key from it.
     */
    private UNOMAS unomas;

    /**
     * Base API address from resources; loadPost appends "business/post" with no separator added.
     */
    private String host;

    /**
     * Holds only the id and auth token from the session; the token is sent as the "token" form
     * parameter.
     */
    private User usuario = new User();

    /**
     * Image base address; photo URLs are built as s3 + "/photos/" + filename, so base B and file
     * a.jpg give B/photos/a.jpg.
     */
    private String s3 = "";

    @BindView(R.id.scrollView)
    protected NestedScrollView scrollView;

    @BindView(R.id.content)
    protected TextView content;

    @BindView(R.id.image)
    protected ImageView image;

    @BindView(R.id.youtube_view)
    protected YouTubePlayerView youTubeView;

    @BindView(R.id.vimeo_play)
    protected ImageView vimeo_play;


    @BindView(R.id.quote_text)
    protected TextView _quote_text;

    @BindView(R.id.quote_autor)
    protected TextView _quote_autor;


    @BindView(R.id.loading_progress)
    protected View mProgressView;

    @BindView(R.id.imageWrapper)
    protected RelativeLayout _imageWrapper;


    @BindView(R.id.sliderWrapper)
    protected RelativeLayout _sliderWrapper;

    @BindView(R.id.quoteWrapper)
    protected RelativeLayout _quoteWrapper;

    @BindView(R.id.dots_indicator)
    protected DotsIndicator _dots_indicator;

    @BindView(R.id.sliderViewPager)
    protected ViewPager _sliderViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post);

        // Binding has to come after setContentView so the annotated views exist, and every later
        // method uses them.
        ButterKnife.bind(this);

        unomas = (UNOMAS) getApplication();

        session = new SessionManager(getApplicationContext());
        // If the stored details lack a key, HashMap.get yields null for that id or token.
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("_id"));
        usuario.setAuthToken(userDetails.get("auth_token"));

        s3 = getString(R.string.s3);

        host = getString(R.string.api_url);

        // The shared image view shows the placeholder until fillPost loads the post's own image.
        Picasso.get()
                .load(R.drawable.placeholder)
                .into(image);


        // An "account" extra selects lookup by account and slug with type "slug"; otherwise the
        // business and post ids are sent with type "ids".
        if(getIntent().hasExtra("account")) {
            loadPost("slug", getIntent().getStringExtra("account"), getIntent().getStringExtra("slug"));
        }else{
            loadPost("ids", getIntent().getStringExtra("biz_id"), getIntent().getStringExtra("post_id"));
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the content and shows the spinner when show is true, and does the reverse when false.
     * On API 13 and later it sets visibility at once, fades alpha, and sets the same visibility
     * again when each fade ends; older versions only toggle visibility. Any exception thrown here
     * is swallowed.
     */
    public void showProgress(final boolean show)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                scrollView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
            else
            {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        }catch (Exception e) {}
    }

    /**
     * Sends type, biz and post with the user's token as form fields. getParams captures all three
     * arguments. A good reply goes to fillPost; a network error or a JSON parse failure shows the
     * connection-error toast.
     */
    public void loadPost(final String type, final String biz, final String post)
    {

        showProgress(true);

        RequestQueue queue = HelperUtil.getRequestQueue(this);
        String url = host + "business/post";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response ->
                {
                    // The spinner goes away before parsing, so the content is visible again even
                    // when parsing fails.
                    showProgress(false);

                    try
                    {
                        JSONObject json = new JSONObject(response);

                        // Every value is read as a string, nested objects included
                        Iterator<String> iterator = json.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = json.getString(key);
                            map.put(key, value);
                        }

                        // A reply without "status" is handled as a failure.
                        if("OK".equals(map.get("status")))
                        {

                            // The loop above stored "post" as a string, so it is parsed again here
                            // as an object.
                            JSONObject postJson = new JSONObject(map.get("post"));

                            Iterator<String> iterator1 = postJson.keys();
                            Map<String, String> map1 = new HashMap<String, String>();
                            while (iterator1.hasNext()) {
                                String key = iterator1.next();
                                String value = postJson.getString(key);
                                map1.put(key, value);
                            }

                            Post p = new Post();
                            p.setId(map1.get("id"));
                            p.setType(map1.get("type"));
                            p.setTitle(map1.get("title"));
                            p.setDescription(map1.get("content"));

                            // The type decides which extra fields are copied; an unknown type
                            // keeps only id, title, description, views and date.
                            if(p.getType().equals("image"))
                            {
                                p.setPhoto(map1.get("image"));
                            }else if(p.getType().equals("slider"))
                            {

                                // Slides arrive as a JSON array string. Each element is parsed
                                // again and only "filename" is kept, so [{"filename":"a.jpg"}]
                                // gives one Photo named a.jpg.
                                JSONArray array = new JSONArray(map1.get("slides"));

                                ArrayList<Photo> carousel = new ArrayList<>();

                                for(int i=0; i<array.length(); i++)
                                {
                                    JSONObject s = new JSONObject(array.getString(i));
                                    Iterator<String> iterator11 = s.keys();
                                    Map<String, String> map2 = new HashMap<String, String>();
                                    while (iterator11.hasNext()) {
                                        String key = iterator11.next();
                                        String value = s.getString(key);
                                        map2.put(key, value);
                                    }

                                    Photo photo = new Photo();
                                    photo.setFilename(map2.get("filename"));
                                    carousel.add(photo);

                                }
                                p.setPhotos(carousel);

                            }else if(p.getType().equals("quote"))
                            {
                                Quote quote = new Quote();
                                quote.setText(map1.get("quote_text"));
                                quote.setAuthor(map1.get("quote_author"));
                                p.setQuote(quote);

                            }else if(p.getType().equals("youtube"))
                            {
                                p.setYoutubeId(map1.get("youtube_id"));
                            }else if(p.getType().equals("vimeo"))
                            {
                                p.setVimeoId(map1.get("vimeo_id"));
                                p.setVimeoImage(map1.get("vimeo_image"));
                            }else if(p.getType().equals("audio"))
                            {
                                p.setAudio(map1.get("audio"));
                            }

                            // The "views" value has to parse as a decimal int before fillPost can
                            // run.
                            p.setViews(Integer.parseInt(map1.get("views")));
                            p.setCreatedAt(map1.get("created_at"));

                            fillPost(p);
                        }
                        else
                        {
                            // Any status other than OK shows the server's "error" text.
                            Toast.makeText(this, map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        // Malformed JSON anywhere in the reply ends here with the generic
                        // connection message.
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }

                }, error ->
        {
            showProgress(false);
            Toast.makeText(this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        })
        {
            // Volley sends this map as the form body of the POST.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", type);
                params.put("biz", biz);
                params.put("post", post);
                return params;
            }
        };

        // Zero retries and a zero backoff multiplier, so the POST is attempted once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));

        queue.add(stringRequest);

    }


    /**
     * Sets all media containers to GONE first, so only the branch for p's type shows one. Image,
     * vimeo and audio posts share the same image view, and vimeo also shows the play icon over it.
     * Vimeo and audio taps start ACTION_VIEW intents on app URI schemes built from the stored ids.
     * The description is rendered as HTML into the content view afterwards.
     */
    public void fillPost(final Post p)
    {
        _imageWrapper.setVisibility(View.GONE);
        _quoteWrapper.setVisibility(View.GONE);
        _sliderWrapper.setVisibility(View.GONE);
        youTubeView.setVisibility(View.GONE);
        vimeo_play.setVisibility(View.GONE);


        if(p.getType().equals("image"))
        {
            _imageWrapper.setVisibility(View.VISIBLE);
            // With base B and photo a.jpg this loads B/photos/a.jpg, shows the timelapse icon
            // while loading and the placeholder on failure.
            String url = s3 + "/photos/" + p.getPhoto();
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .into(image);
        }else if(p.getType().equals("slider"))
        {
            _sliderWrapper.setVisibility(View.VISIBLE);
            // The adapter has to be set before the dots indicator attaches, since the indicator
            // reads pages from the pager.
            CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(this, p.getPhotos());
            _sliderViewPager.setAdapter(mCustomPagerAdapter);
            _dots_indicator.setViewPager(_sliderViewPager);
        }else if(p.getType().equals("quote"))
        {
            _quoteWrapper.setVisibility(View.VISIBLE);
            _quote_text.setText(p.getQuote().getText());
            // Prefixes the author with "-- ", so author X shows "-- X".
            _quote_autor.setText("-- " + p.getQuote().getAuthor());
        }else if(p.getType().equals("youtube"))
        {
            youtube_id = p.getYoutubeId();
            youTubeView.setVisibility(View.VISIBLE);
            // Initialization reports back through this activity, and onInitializationSuccess then
            // reads youtube_id.
            youTubeView.initialize(unomas.youtubeKey, this);
        }else if(p.getType().equals("vimeo"))
        {
            _imageWrapper.setVisibility(View.VISIBLE);
            vimeo_play.setVisibility(View.VISIBLE);

            // The vimeo image is a full address from the reply, not built from s3.
            Picasso.get()
                    .load(p.getVimeoImage())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.placeholder)
                    .into(image);

            image.setOnClickListener(v ->
            {
                // The intent resolves only if an installed app handles this URI scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vimeo://app.vimeo.com/videos/" + p.getVimeoId()));
                startActivity(intent);
            });

        }else if(p.getType().equals("audio"))
        {
            _imageWrapper.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(R.drawable.soundcloud)
                    .into(image);

            image.setOnClickListener(v ->
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("soundcloud://sounds:" + p.getAudio()));
                startActivity(intent);
            });

        }

        // Passed as the ImageGetter, so Html.fromHtml asks it for each img source; the null tag
        // handler leaves unknown tags to the default handling.
        URLImageParser p1 = new URLImageParser(this.content, this);

        Spanned htmlSpan = Html.fromHtml(p.getDescription(), p1, null);
        this.content.setText(htmlSpan);

    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider()
    {
        // Looks the player up by id; it is the same view bound to youTubeView.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        // b is the player's restored flag, so only a freshly created player gets the video cued;
        // cueVideo loads the video without starting playback.
        if (!b) {
            youTubePlayer.cueVideo(youtube_id);
        }
    }


    /**
     * Gives one inflated item_photo page per Photo. The inflated group is itself the page key,
     * which isViewFromObject compares by identity and destroyItem removes. As an inner class it
     * builds photo URLs from the activity's s3 field.
     */
    public class CustomPagerAdapter extends PagerAdapter
    {

        class ViewHolder {
            ImageView image;
        }

        private Context mContext;
        private ArrayList<Photo> itemList;

        public CustomPagerAdapter(Context context, ArrayList<Photo> list) {
            mContext = context;
            itemList = list;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Each page's title is its photo's filename.
            return itemList.get(position).getFilename();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ViewHolder holder = new ViewHolder();

            // Inflated with attachToRoot false and then added below, so the returned object is the
            // page's root view.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_photo, container, false);
            holder.image = viewGroup.findViewById(R.id.photo);

            String url = s3 + "/photos/" + itemList.get(position).getFilename();

            Picasso.get()
                    .load(url)
                    .into(holder.image);

            // The pager needs the page added to the container before instantiateItem returns it.
            container.addView(viewGroup);

            return viewGroup;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

    }
}

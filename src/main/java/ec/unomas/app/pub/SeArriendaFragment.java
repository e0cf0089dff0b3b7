/*
 * Shows publications of type "A", fetched with the session token, as a paged list of cards, and
 * lets the user suspend, activate, delete or chart each one. onCreate reads the session token and
 * URL prefixes. ItemInteractionListener posts to the publications endpoint with limit and skip,
 * fillList turns the "pubs" array into Publication objects, and the results go into mItemList,
 * which the adapter shows through ItemViewHolder. A card's menu button stores its publication in
 * the shared unomas.currentPub before showCardMenu reads it, and the suspend, activate and delete
 * requests each reload the first page on success. skip is the shared paging cursor: a refresh
 * resets it to 0 and each successful page advances it by limit.
 */
package ec.unomas.app.pub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.TagsActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment built on RecyclerFragment<Publication>; while alive it is registered on the UNOMAS
 * application object, and it keeps the list, the paging cursor and the session user as instance
 * state.
 */
public class SeArriendaFragment extends RecyclerFragment<Publication> {
    /**
     * Application object shared with other screens; it holds currentPub, watchCurrent and this
     * fragment's registration.
     */
    private UNOMAS unomas;
    /**
     * Set by showProgress and dismissed by the suspend, activate and delete callbacks; each
     * showProgress call replaces it with a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread; the
     * image poll uses it to update a card after a background HEAD request succeeds.
     */
    private Handler mHandler;
    SessionManager session;
    /**
     * The same list object the adapter receives in onViewCreated; requestRefresh clears and
     * refills it and requestMore appends to it, each followed by notifyDataSetChanged.
     */
    private List<Publication> mItemList = new ArrayList<>();
    /**
     * Sent as the "type" parameter of every list request.
     */
    private final String TIPO = "A";
    /**
     * Page size: sent as "limit", and compared with the returned count to decide whether more
     * pages exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page. With limit 20, a refresh sends 0 and leaves 20, and the next
     * load-more sends 20 and leaves 40.
     */
    private int skip = 0;
    /**
     * Holds only the id and auth token from the session; the token goes into every request this
     * fragment makes.
     */
    private User usuario = new User();
    /**
     * Prefix for card images; a card's image URL is baseUrl + "/images/" + the first image's
     * filename.
     */
    private String baseUrl = "";
    /**
     * API base that endpoint paths such as "publications" are appended to directly, so it needs
     * its own trailing slash.
     */
    private String host;
    /**
     * Chart inside the stats dialog; showStats assigns it before setData reads it.
     */
    private PieChart mChart;
    private FragmentManager fm;

    public static SeArriendaFragment newInstance() {
        return new SeArriendaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        unomas = (UNOMAS)getActivity().getApplication();
        // Registers this instance on the application object so other screens can reach it, until
        // the fragment is destroyed.
        unomas.seArriendaFragment = this;
        session = new SessionManager(getContext());
        // The session map supplies "_id" and "auth_token"; a missing key leaves that value null in
        // usuario.
        HashMap<String, String> profile = session.getUserDetails();
        usuario.setId(profile.get("_id"));
        usuario.setAuthToken(profile.get("auth_token"));
        baseUrl = getString(R.string.s3);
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
        // Clears the registration only when it still points at this instance, so a newer instance
        // that already registered itself is not unset.
        if (unomas.seArriendaFragment == this) {
            unomas.seArriendaFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // The adapter gets mItemList itself; later refreshes change this list and then notify
        // through getHeaderAdapter().
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
            // Double-brace initializer: an anonymous RecyclerListAdapter subclass declares, in its
            // instance block, that Publication items use ItemViewHolder.
            return new RecyclerListAdapter() {{
                addViewType(Publication.class, new ViewHolderFactory() {
                    @Override
                    public ViewHolder<Publication> onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }};
        }

    @Override
    protected RecyclerFragment<Publication>.InteractionListener createInteraction() {
            // The base fragment sends its refresh and load-more calls to the listener returned
            // here.
            return new ItemInteractionListener();
        }

    public void reload(){
        // Starts a first-page request on a new listener instance. It runs after a suspend,
        // activate or delete succeeds, and it is public, so it can also be called through the
        // registration on UNOMAS.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String msg){
        // The transparent window background leaves only the styled spinner and message visible.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        // Neither back nor outside taps close it, so it stays up until a request callback
        // dismisses it; showProgress must therefore run before the request is queued.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Binds one Publication to a publication_card view. A holder is reused for different items, so
     * bind sets the text, price, status, image, counters and click listeners again on every call
     * and cancels the previous item's image poll.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {
        private final TextView _title = itemView.findViewById(R.id.header_text);
        private final TextView _description = itemView.findViewById(R.id.description);
        private final TextView _price = itemView.findViewById(R.id.price);
        private final TextView _estado = itemView.findViewById(R.id.estado);
        private final ImageView _image = itemView.findViewById(R.id.image);
        private final ImageView _more = itemView.findViewById(R.id.menu_more);
        private final ImageView _comments = itemView.findViewById(R.id.comments);
        private final ImageView _download = itemView.findViewById(R.id.download);
        private final TextView _views_count = itemView.findViewById(R.id.views_count);
        private final TextView _wishlist_count = itemView.findViewById(R.id.wishlist_count);
        private final TextView _download_count = itemView.findViewById(R.id.download_count);
        private final TextView _comments_count = itemView.findViewById(R.id.comments_count);
        private final ImageView _location = itemView.findViewById(R.id.location);
        private final LinearLayout _wrapper = itemView.findViewById(R.id.wrapper);
        private final RelativeLayout _imageWrapper = itemView.findViewById(R.id.imageWrapper);
        private final ProgressBar _loading = itemView.findViewById(R.id.loading_progress);
        /**
         * Created with the holder on the main thread; it runs the poll runnable and its one-second
         * retries.
         */
        private Handler handler = new Handler();
        /**
         * The poll runnable for the current bind, or null; background threads compare against it
         * to learn whether their poll is still current.
         */
        private Runnable validatingURL = null;
        private String img_url = "";

        ItemViewHolder(ViewGroup parent) {
            // Inflated without attaching to parent; the RecyclerView attaches the view itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.publication_card, parent, false));
        }

        @Override
        public void bind(Publication item, int index) {
            // Drops a queued retry of the previous item's poll. Clearing the field makes any HEAD
            // request still in flight fail its validatingURL == self check, so that request
            // neither retries nor updates this card.
            handler.removeCallbacks(validatingURL);
            validatingURL = null;
            _title.setText(item.getTitle());
            _description.setText(item.getDescription());
            // Zero or negative values hide the price row.
            if (item.getValue() > 0) {
                _price.setVisibility(View.VISIBLE);
                // Two decimals, rounded half up, then a space and the currency from getMoneda():
                // 12.345 becomes "12.35" and 1500 becomes "1500.00".
                _price.setText((BigDecimal.valueOf(item.getValue())).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getMoneda());
            } else {
                _price.setVisibility(View.GONE);
            }
            if(item.is_active()){
                _estado.setText(getResources().getString(R.string.activo));
                _estado.setBackgroundColor(Color.parseColor("#21C840"));
            } else {
                _estado.setText(getResources().getString(R.string.suspendido));
                _estado.setBackgroundColor(Color.parseColor("#CC3300"));
            }
            if(item.getImages().size() > 0){
                // img_url is a holder field read later by the polling thread and the click
                // listener; each bind stops the holder's older poll, so a poll checks its own item.
                img_url = baseUrl + "/images/" + item.getImages().get(0).getFilename();
                // Age of the publication in seconds. It starts at 5, so a created date that fails
                // to parse takes the direct-load path.
                long duration = 5L;
                try{
                    // created is read as "yyyy-MM-dd HH:mm:ss" in the device's time zone. A date 3
                    // seconds old gives duration 3 and starts polling, and one 10 minutes old
                    // gives 600 and loads directly. A date ahead of the device clock gives a
                    // negative age and also polls.
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getDefault());
                    Date date = sdf.parse(item.getCreated());
                    Date now = new Date();
                    duration = (now.getTime() - date.getTime())/1000;
                }catch (ParseException ex){}
                // Five seconds or older: Glide loads the URL at once, showing a timelapse icon
                // while loading and the placeholder on error.
                if(duration >= 5){
                    Glide.with(getContext())
                            .load(img_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .centerCrop()
                            .into(_image);
                    // A tap stores the item in the shared unomas.currentPub and then opens
                    // SliderActivity with type "pub".
                    _image.setOnClickListener(v -> {
                        unomas.currentPub = item;
                        Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                        intent.putExtra("type", "pub");
                        startActivity(intent);
                    });
                } else {
                    Glide.with(getContext())
                            .load(R.drawable.placeholder)
                            .centerCrop()
                            .into(_image);
                    // Replaces any listener left from the holder's previous item, so a tap does
                    // nothing until the image is found.
                    _image.setOnClickListener(v -> {});
                    // Freshly created publication: poll the image URL with HEAD until it is available
                    validatingURL = () -> {
                        // Runs on the main thread; polling stops once the fragment no longer has a
                        // view.
                        if (getView() == null) return;
                        // Captures this run's identity for the background thread, which retries or
                        // updates the card only while validatingURL still refers to it.
                        Runnable self = validatingURL;
                        // The HEAD request runs on a new thread because Android does not allow
                        // network calls on the main thread; each retry starts another thread.
                        new Thread(() -> {
                            try {
                                URL url = new URL(img_url);
                                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                                urlConn.setRequestMethod("HEAD");
                                // A 4xx or 5xx answer means the image is not there yet; the same
                                // runnable is queued again one second later on this holder's
                                // handler, so polling goes on with no cap until a success or until the
                                // fragment's view is gone.
                                if( urlConn.getResponseCode() >= 400 ) {
                                    if (validatingURL == self) handler.postDelayed(self, 1000);
                                }else{
                                    // Success: the card update is posted to mHandler because views
                                    // may only be changed on the main thread.
                                    if (validatingURL == self) mHandler.post(() -> {
                                        if (getView() == null) return;
                                        // Hides the spinner that was shown when polling began.
                                        _loading.setVisibility(View.GONE);
                                        Glide.with(getActivity())
                                                .load(img_url)
                                                .placeholder(R.drawable.placeholder)
                                                .error(R.drawable.placeholder)
                                                .into(_image);
                                        // After a successful poll, a tap opens the single image in
                                        // a full-screen viewer instead of the SliderActivity used
                                        // on the direct-load path.
                                        _image.setOnClickListener(v -> {
                                            String[] images = new String[]{img_url};
                                            new ImageViewer.Builder<>(getActivity(), images)
                                                    .setStartPosition(0)
                                                    .show();
                                        });
                                    });
                                }
                            } catch(Exception e) {
                                // Connection and other errors are retried the same way as a 4xx or
                                // 5xx answer.
                                if (validatingURL == self) handler.postDelayed(self, 1000);
                            }
                        }).start();
                    };
                    // The spinner stays visible until a successful HEAD request hides it.
                    _loading.setVisibility(View.VISIBLE);
                    // The first check runs on a later pass of the main loop rather than inside
                    // bind.
                    handler.post(validatingURL);
                }
            } else {
                // No images: the placeholder and an empty click listener replace whatever a
                // previous item set.
                Glide.with(getContext())
                        .load(R.drawable.placeholder)
                        .centerCrop()
                        .into(_image);
                _image.setOnClickListener(v -> {});
            }
            // The item travels in the view's tag. The listener reads it back at click time and
            // stores it in unomas.currentPub before showCardMenu uses it.
            _more.setTag(item);
            _more.setOnClickListener(v -> {
                unomas.currentPub = (Publication)v.getTag();
                showCardMenu();
            });
            _views_count.setText(String.valueOf(item.getViews()));
            _wishlist_count.setText(String.valueOf(item.getFabs()));
            // The comments counter shows getUsers(), the same count that showStats charts as
            // "Usuarios".
            _comments_count.setText(String.valueOf(item.getUsers()));
            _download_count.setText(String.valueOf(item.getDownloads()));
            // The download button and its count appear only when pdf holds a value. An empty
            // string, or the text "null" that a JSON null becomes when fillList copies fields with
            // getString, hides both.
            if(item.getPdf().equals("") || item.getPdf().equals("null")){
                _download_count.setVisibility(View.GONE);
                _download.setVisibility(View.GONE);
            } else {
                _download_count.setVisibility(View.VISIBLE);
                _download.setVisibility(View.VISIBLE);
                _download.setTag(item.getPdf());
                _download.setOnClickListener(v -> {
                    // The pdf value is used as a complete URL and handed to whatever app handles
                    // ACTION_VIEW for it.
                    String pdfUrl = (String)v.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));
                    startActivity(intent);
                });
            }
            _location.setTag(item);
            _location.setOnClickListener(v -> {
                unomas.currentPub = (Publication)v.getTag();
                unomas.watchCurrent = true;
                startActivity(new Intent(getActivity().getApplicationContext(), NearBusinessesActivity.class));
            });
        }
    }

    /**
     * Builds Publications from the "pubs" array. Every field is first copied to a string map, so
     * nested objects and arrays are parsed again from their text. A JSONException skips only the
     * item that throws it; a missing numeric field throws
     * NumberFormatException up to the caller.
     */
    private List<Publication> fillList(JSONArray response){
        List<Publication> m = new ArrayList<>();
        for(int i = 0; i < response.length(); i++){
            try{
                Map<String, String> map = new HashMap<>();
                // Every field is copied as text: nested objects and arrays become their JSON
                // strings, and numbers their decimal text.
                JSONObject obj = response.getJSONObject(i);
                for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                    String key = iter.next();
                    map.put(key, obj.getString(key));
                }
                Publication p = new Publication();
                p.setId(map.get("_id"));
                // Parses the user object back from the text stored under "user".
                obj = new JSONObject(map.get("user"));
                Map<String, String> usr_map = new HashMap<>();
                for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                    String key = iter.next();
                    usr_map.put(key, obj.getString(key));
                }
                User user = new User();
                user.setFirstName(usr_map.get("first_name"));
                user.setLastName(usr_map.get("last_name"));
                user.getProfile().setAvatar(usr_map.get("avatar"));
                user.setEmail(usr_map.get("email"));
                user.getProfile().setPhone(usr_map.get("phone"));
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                user.getProfile().setRank(Utils.toDouble(usr_map.get("rank")));
                p.setUser(user);
                p.setUserId(map.get("user_id"));
                p.setCountryId(map.get("country_id"));
                p.setCityId(map.get("city_id"));
                p.setCityName(map.get("city_name"));
                p.setType(map.get("type"));
                Category category = new Category();
                category.setId(map.get("category_id"));
                category.setType(map.get("category_type"));
                category.setName(map.get("category_name"));
                category.setSlug(map.get("category_slug"));
                p.setCategory(category);
                p.setTitle(map.get("title"));
                p.setSlug(map.get("slug"));
                p.setDescription(map.get("description"));
                p.setValue(Double.parseDouble(map.get("value")));
                p.setMoneda(map.get("moneda"));
                p.setPdf(map.get("pdf"));
                p.setViews(Integer.parseInt(map.get("views")));
                p.setDownloads(Integer.parseInt(map.get("downloads")));
                p.setUsers(Integer.parseInt(map.get("users")));
                p.setFabs(Integer.parseInt(map.get("fabs")));
                p.setCreated(map.get("created"));
                // Only the text "true", in any letter case, counts as active; a missing key gives
                // false.
                p.setIsActive(Boolean.parseBoolean(map.get("is_active")));
                // location must have at least two elements; a shorter array makes getDouble throw
                // JSONException, and the item is skipped. Example: [-78.5, -0.2] gives lat -0.2
                // and lng -78.5.
                JSONArray arr = new JSONArray(map.get("location"));
                double lat = 0, lng = 0;
                // Both coordinates are read only when the two values differ; otherwise lat and lng
                // stay 0. The index order follows a [lng, lat] array.
                if(arr.getDouble(1) != arr.getDouble(0)){
                    // getDouble also reads an integer coordinate such as 0 or 10.
                    lat = arr.getDouble(1);
                    lng = arr.getDouble(0);
                }
                p.setLat(lat);
                p.setLng(lng);
                // Tags keep their array position in index and carry the publication id.
                arr = new JSONArray(map.get("tags"));
                List<Tag> tags = new ArrayList<>();
                for(int j = 0; j < arr.length(); j++){
                    Tag tag = new Tag();
                    tag.setPub_id(map.get("_id"));
                    tag.setValue(arr.getString(j));
                    tag.setIndex(j);
                    tags.add(tag);
                }
                p.setTags(tags);
                // Images hold only filenames; the card builds the full URL from the first one.
                arr = new JSONArray(map.get("images"));
                List<Image> imgs = new ArrayList<>();
                for(int j = 0; j < arr.length(); j++){
                    Image image = new Image();
                    image.setPub_id(map.get("_id"));
                    image.setFilename(arr.getString(j));
                    imgs.add(image);
                }
                p.setImages(imgs);
                // Only items that parsed fully are added, so the result can be shorter than the
                // input array.
                m.add(p);
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return m;
    }

    /**
     * Lists five options for unomas.currentPub, showing suspend or activate according to its
     * current state. The callback matches the tapped text against the same string resources, so
     * these labels must stay distinct from one another. The publication is read once into pub, so
     * later changes to currentPub do not affect this dialog.
     */
    public void showCardMenu(){
        final Publication pub = unomas.currentPub;
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.menu_main_edit));
        items.add(getResources().getString(R.string.search_tags));
        items.add(getResources().getString(R.string.stats));
        if(pub.is_active()==true){
            items.add(getResources().getString(R.string.suspend));
        } else {
            items.add(getResources().getString(R.string.activate));
        }
        items.add(getResources().getString(R.string.delete));
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_an_option))
                .items(items)
                .itemsCallback((dialog1, itemView, position, text) -> {
                    if(text.equals(getResources().getString(R.string.menu_main_edit))){
                        // Edit and tag search start with no extras; the publication they concern
                        // is in unomas.currentPub, set by the card's menu button.
                        startActivity(new Intent(getContext(), EditPublicationActivity.class));
                    }else if(text.equals(getResources().getString(R.string.search_tags))){
                        startActivity(new Intent(getContext(), TagsActivity.class));
                    }else if(text.equals(getResources().getString(R.string.stats))){
                        showStats(pub);
                    }else if(text.equals(getResources().getString(R.string.suspend))){
                        suspender(pub);
                    }else if(text.equals(getResources().getString(R.string.activate))){
                        activar(pub);
                    }else if(text.equals(getResources().getString(R.string.delete))){
                        confirmarBorrar(pub);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Builds the dialog first so chart1 inside pub_stats can be configured, fills it through
     * setData, then shows it. mChart must be assigned before setData runs, because setData reads
     * the field.
     */
    public void showStats(final Publication pub){
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.stats))
                .customView(R.layout.pub_stats, false)
                .positiveText(R.string.action_close)
                .build();
        mChart = (PieChart) dialog.findViewById(R.id.chart1);
        // Slices show their share of the total: views 30, downloads 10, users 0 and wishlists 10
        // appear as 60%, 20%, 0% and 20%.
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        // The transparent ring is 3 points wider than the hole, so it shows as a thin translucent
        // band around the hole.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        setData(pub);
        // Slices grow in over 1400 ms.
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        mChart.setEntryLabelColor(Color.WHITE);
        mChart.setEntryLabelTextSize(12f);
        dialog.show();
    }

    /**
     * Four fixed entries, in the order views, downloads, users, wishlists; icons are attached but
     * hidden by setDrawIcons(false).
     */
    private void setData(Publication pub) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(pub.getViews(), "Vistas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getDownloads(), "Descargas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getUsers(), "Usuarios", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getFabs(), "Wishlists", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        PieDataSet dataSet = new PieDataSet(entries, "ACTIVIDAD");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);
        // Several template palettes are concatenated, and slices take colors in order, so the four
        // slices use the first four colors of the combined list.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mChart.setData(data);
        // Clears any highlighted slice before redrawing.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Posts token and pub_id to publications/suspend behind a blocking progress dialog. A JSON
     * reply with status "OK" shows a toast and reloads from the first page, and any other status
     * shows the reply's "error" text. Unparsable replies and network errors show the connection
     * error.
     */
    public void suspender(final Publication pub){
        showProgress(getResources().getString(R.string.suspending));
        final String pstoreFinalURL = host + "publications/suspend";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, pstoreFinalURL, response -> {
            // Dismissed first, so the dialog is closed on every response, including one that
            // arrives after the fragment detached.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try{
                JSONObject obj = new JSONObject(response);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                    String key = iter.next();
                    map.put(key, obj.getString(key));
                }
                // A response with no "status" key is handled as a failure.
                if("OK".equals(map.get("status"))){
                    Toast.makeText(getActivity(), getResources().getString(R.string.suspended_pub), Toast.LENGTH_SHORT).show();
                    reload();
                }else{
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());

                return params;
            }
        };
        // Zero timeout and zero retries: Volley sends the request once and never repeats it
        // automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Same flow as suspender against publications/activate, with the activated message on success.
     */
    public void activar(final Publication pub){
        showProgress(getResources().getString(R.string.activating));
        final String pstoreFinalURL = host + "publications/activate";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, pstoreFinalURL, response -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try{
                JSONObject obj = new JSONObject(response);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                    String key = iter.next();
                    map.put(key, obj.getString(key));
                }
                if("OK".equals(map.get("status"))){
                    Toast.makeText(getActivity(), getResources().getString(R.string.pub_activated), Toast.LENGTH_SHORT).show();
                    reload();
                }else{
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Only the positive button calls borrar; cancelling or dismissing the dialog sends nothing.
     */
    public void confirmarBorrar(final Publication pub){
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.delete_pub))
                .content(getResources().getString(R.string.confirm_delete_pub))
                .positiveText(getResources().getString(R.string.delete))
                .onPositive((dialog, which) -> borrar(pub))
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Same flow as suspender against publications/delete, with the deleted message and a reload on
     * success.
     */
    public void borrar(final Publication pub){
        showProgress(getResources().getString(R.string.deleting));
        final String pstoreFinalURL = host + "publications/delete";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest request = new StringRequest(Request.Method.POST, pstoreFinalURL, response -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try{
                JSONObject obj = new JSONObject(response);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                    String key = iter.next();
                    map.put(key, obj.getString(key));
                }
                if("OK".equals(map.get("status"))){
                    Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    reload();
                }else{
                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(request);
    }

    /**
     * Handles pull-to-refresh and load-more for the base fragment. Both methods post the same
     * parameters; they differ only in resetting skip and in replacing versus appending the
     * results.
     */
    private class ItemInteractionListener extends RecyclerFragment<Publication>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is built, so getParams sends skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            final String pstoreFinalURL = host + "publications";
            StringRequest request = new StringRequest(Request.Method.POST, pstoreFinalURL, response -> {
                // A response that arrives after the fragment detached is dropped without updating
                // the list or the base listener.
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                        String key = iter.next();
                        map.put(key, obj.getString(key));
                    }
                    // On success, skip advances by limit for the next load-more.
                    if("OK".equals(map.get("status"))){
                        skip += limit;
                        JSONArray arr = new JSONArray(map.get("pubs"));
                        List<Publication> working = fillList(arr);
                        // The old items are cleared only after the new page has parsed, so a
                        // failed refresh keeps the current list on screen.
                        mItemList.clear();
                        mItemList.addAll(working);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Uses the raw array length, not the parsed count. A full page of 20 asks
                        // for more even if fillList skipped some items, while 7 items marks the
                        // end.
                        if(arr.length() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }
                    }else{
                        // Non-OK status: the base listener is told of the failure and the server's
                        // "error" text is shown.
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", TIPO);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            // Default Volley timeout, but no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(request);
        }

        @Override
        public void requestMore() {
            // skip is not reset, so this asks for the page after the last one loaded, for example
            // skip 20 after the first refresh.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            final String pstoreFinalURL = host + "publications";
            StringRequest request = new StringRequest(Request.Method.POST, pstoreFinalURL, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                        String key = iter.next();
                        map.put(key, obj.getString(key));
                    }
                    if("OK".equals(map.get("status"))){
                        skip += limit;
                        JSONArray arr = new JSONArray(map.get("pubs"));
                        List<Publication> working = fillList(arr);
                        // Appends to the list the adapter already shows.
                        mItemList.addAll(working);
                        getHeaderAdapter().notifyDataSetChanged();
                        if(arr.length() < limit){
                            super.requestComplete();
                        }else{
                            super.requestMore();
                        }
                    }else{
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", TIPO);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(request);
        }
    }
}

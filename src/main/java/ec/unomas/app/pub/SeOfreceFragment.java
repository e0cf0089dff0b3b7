/*
 * Shows a paged list of publications of type "O", fetched with the session token, and lets the
 * user edit, tag, chart, suspend, reactivate or delete each one. ItemInteractionListener posts the
 * token, type, limit and skip to the "publications" endpoint. fillList turns each returned entry
 * into a Publication with its user, category, location, tags and images, and the result goes into
 * mItemList. ItemViewHolder binds one Publication to a card, and its menu button stores that
 * publication in the application's currentPub before showCardMenu sends the choice to showStats,
 * suspender, activar or confirmarBorrar. Each server action shows a blocking progress dialog and
 * calls reload on an "OK" status, which fetches the first page again.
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

import androidx.annotation.NonNull;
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

public class SeOfreceFragment extends RecyclerFragment<Publication> {
    /**
     * Loaded publications: requestRefresh replaces the contents, requestMore appends, and each is
     * followed by notifyDataSetChanged on the header adapter.
     */
    private List<Publication> mItemList = new ArrayList<>();
    /**
     * Sent as the "type" parameter on every page request and never changed.
     */
    private final String TIPO = "O";
    /**
     * Page size sent to the server, and also the threshold that decides whether another page is
     * requested.
     */
    private int limit = 20;
    /**
     * Offset of the next page. Example: after the first OK page it is 20, so the next requestMore
     * asks for entries from 20 onward.
     */
    private int skip = 0;
    /**
     * Holds only the id and auth token read from the session in onCreate. The token is posted with
     * every request in this fragment.
     */
    private User usuario = new User();
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Last dialog created by showProgress. The suspend, activate and delete handlers dismiss
     * whatever dialog this field holds when their response or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * baseUrl is the prefix of image addresses (baseUrl + "/images/" + filename), and host is the
     * prefix of every API path such as "publications/delete".
     */
    private String host, baseUrl = "";
    /**
     * Created in onCreate on the main thread. Image polling threads post their final Glide load
     * through it, so all view work stays on the main thread.
     */
    private Handler mHandler;
    /**
     * Assigned by showStats before setData reads it, so setData depends on a stats dialog having
     * been built first.
     */
    private PieChart mChart;
    SessionManager session;

    public static SeOfreceFragment newInstance() {
        SeOfreceFragment fragment = new SeOfreceFragment();
        return fragment;
    }

    public SeOfreceFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registers this instance on the application object. onDestroy clears the reference only
        // if it still points here, so a newer instance that registered later keeps its entry.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.seOfreceFragment = this;

        // SESION
        session = new SessionManager(getContext());
        // Only "_id" and "auth_token" are taken from the stored session details. A missing entry
        // leaves the corresponding value null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Read here because getString needs an attached fragment, which onCreate guarantees.
        baseUrl = getString(R.string.s3);
        host = getString(R.string.api_url);
        mHandler = new Handler();
    }

    @NonNull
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
        if (unomas.seOfreceFragment == this) unomas.seOfreceFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Gives the adapter mItemList once. After that the request handlers change mItemList in
        // place and only call notifyDataSetChanged on the header adapter; they never call
        // setItemList again.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The double-brace anonymous subclass registers ItemViewHolder for Publication items, so
        // each Publication row is built with ItemViewHolder(parent).
        return new RecyclerListAdapter() {{
            addViewType(Publication.class, ItemViewHolder::new);
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Paging driver for the base fragment: requestRefresh loads the first page and replaces the
     * list, and requestMore appends the next page. Inside the response lambdas, super names
     * InteractionListener, so super.requestMore() only signals the base class that more may
     * follow. It does not re-enter the override below or send another request.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // getParams reads skip when Volley builds the request body, not here. Resetting first
            // means the refresh request always carries skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "publications";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                // JSON
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys = jObj.keys();
                    Map<String, String> dataMap = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jObj.getString(key);
                        dataMap.put(key, value);
                    }

                    // Every response field is read as a string. A response without "status" is
                    // handled as a failure.
                    if ("OK".equals(dataMap.get("status"))) {
                        // Advances by the page size, not by the number of entries actually
                        // received.
                        skip += limit;
                        JSONArray jArray = new JSONArray(dataMap.get("pubs"));
                        List<Publication> games = fillList(jArray);

                        // Clearing and refilling keeps the same mItemList object instead of
                        // assigning a new list.
                        mItemList.clear();
                        mItemList.addAll(games);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A short page ends paging. Example: 13 entries with limit 20 calls
                        // requestComplete. Exactly 20 calls requestMore, and if nothing else
                        // exists the next page returns 0 entries and completes then.
                        if (jArray.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        // On a non-OK status the toast shows the server's "error" field as it
                        // arrived.
                        Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body, or a "pubs" value that is not an array, is reported with
                    // the generic connection-error text.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("token", usuario.getAuthToken());
                    map.put("type", TIPO);
                    map.put("limit", String.valueOf(limit));
                    map.put("skip", String.valueOf(skip));
                    return map;
                }
            };
            // Keeps Volley's default timeout but allows zero retries with no backoff, so a
            // timed-out POST is not sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(stringRequest);
        }

        /**
         * Same request and handling as requestRefresh, except skip is not reset and the new page
         * is appended to what is already loaded.
         */
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "publications";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                // JSON
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys = jObj.keys();
                    Map<String, String> dataMap = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jObj.getString(key);
                        dataMap.put(key, value);
                    }

                    if ("OK".equals(dataMap.get("status"))) {
                        // skip moves only on an OK response, so a failed page is asked for again
                        // at the same offset on the next call.
                        skip += limit;
                        JSONArray jArray = new JSONArray(dataMap.get("pubs"));
                        List<Publication> games = fillList(jArray);

                        // Appended as received, with no check for duplicates, so a publication the
                        // server repeats across pages appears twice.
                        mItemList.addAll(games);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (jArray.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) return;
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("token", usuario.getAuthToken());
                    map.put("type", TIPO);
                    map.put("limit", String.valueOf(limit));
                    map.put("skip", String.valueOf(skip));
                    return map;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(stringRequest);
        }
    }

    /**
     * Builds a new listener and runs requestRefresh, which sets skip back to 0 and replaces
     * mItemList with the first page. Called after a successful suspend, activate or delete.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Each call creates a new indeterminate, non-cancelable dialog with a transparent window and
     * stores it in progressDialog, replacing the earlier reference. The caller's response or error
     * handler dismisses it.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Binds one Publication to a publication_card view. RecyclerView reuses holders, so bind
     * resets each click listener, visibility and pending image poll that a previous item may have
     * left behind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {
        private final TextView _title;
        private final TextView _description;
        private final TextView _price;
        private final TextView _estado;
        private final ImageView _image;
        private final ImageView _more;

        private final ImageView _comments;
        private final ImageView _download;
        private final TextView _views_count;
        private final TextView _wishlist_count;
        private final TextView _download_count;
        private final TextView _comments_count;
        private final ImageView _location;

        private final LinearLayout _wrapper;
        private final RelativeLayout _imageWrapper;
        private final ProgressBar _loading;

        /**
         * Created with the holder on the main thread. It runs the polling runnable and its delayed
         * reposts.
         */
        private Handler handler = new Handler();
        /**
         * Current poll runnable. Background threads compare it with their own captured reference
         * and stop once bind has replaced or cleared it.
         */
        private Runnable validatingURL = null;
        /**
         * Image address of the item currently bound. Polling threads read this field at the moment
         * they run.
         */
        private String img_url = "";

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.publication_card, parent, false));
            _title = itemView.findViewById(R.id.header_text);
            _description = itemView.findViewById(R.id.description);
            _price = itemView.findViewById(R.id.price);
            _estado = itemView.findViewById(R.id.estado);
            _image = itemView.findViewById(R.id.image);
            _more = itemView.findViewById(R.id.menu_more);
            _comments = itemView.findViewById(R.id.comments);
            _download = itemView.findViewById(R.id.download);
            _views_count = itemView.findViewById(R.id.views_count);
            _wishlist_count = itemView.findViewById(R.id.wishlist_count);
            _download_count = itemView.findViewById(R.id.download_count);
            _comments_count = itemView.findViewById(R.id.comments_count);
            _location = itemView.findViewById(R.id.location);

            _wrapper = itemView.findViewById(R.id.wrapper);
            _imageWrapper = itemView.findViewById(R.id.imageWrapper);
            _loading = itemView.findViewById(R.id.loading_progress);
        }

        @Override
        public void bind(Publication data, int position) {
            // Cancels a poll still queued for the previous item. Clearing the reference also makes
            // any HEAD request already in flight skip both its image load and its repost.
            handler.removeCallbacks(validatingURL);
            validatingURL = null;
            _title.setText(data.getTitle());
            _description.setText(data.getDescription());
            // A value of 0 or below hides the price entirely.
            if(data.getValue() > 0.00) {
                // BigDecimal.valueOf(double) takes the double's decimal text before rounding. For
                // example, 12.345 shows as "12.35".
                _price.setVisibility(View.VISIBLE);
                _price.setText(BigDecimal.valueOf(data.getValue()).setScale(2, RoundingMode.HALF_UP).toString() + " " + data.getMoneda());
            } else {
                _price.setVisibility(View.GONE);
            }
            // Active publications show the "activo" text on green, and all others show
            // "suspendido" on red.
            if(data.is_active()) {
                _estado.setText(getResources().getString(R.string.activo));
                _estado.setBackgroundColor(Color.parseColor("#21C840"));
            } else {
                _estado.setText(getResources().getString(R.string.suspendido));
                _estado.setBackgroundColor(Color.parseColor("#CC3300"));
            }
            // Only the first image of the publication is shown on the card.
            if(data.getImages().size() > 0) {
                img_url = baseUrl+"/images/"+data.getImages().get(0).getFilename();
                // Defaults to 5 so that a creation date that fails to parse loads the image
                // directly instead of polling.
                long seconds = 5;
                try {
                    // The "created" text is read as local time in this pattern. DateFormat.parse
                    // stops after the pattern, so trailing characters do not cause a failure.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    df.setTimeZone(TimeZone.getDefault());
                    Date createdDate = df.parse(data.getCreated());
                    Date todayDate = new Date();
                    // Example: created 3 seconds ago gives diff 3000 ms and seconds 3, which takes
                    // the polling branch. A creation time in the future gives a negative count and
                    // also polls.
                    Long diff = todayDate.getTime() - createdDate.getTime();
                    seconds = diff / 1000;
                } catch (ParseException e) {
                }
                // A publication at least 5 seconds old loads its image address at once. The
                // timelapse icon shows while it loads and the generic placeholder shows on error.
                if(seconds >= 5) {
                    Glide.with(getContext())
                            .load(img_url)
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.placeholder)
                            .centerCrop()
                            .into(_image);

                    // A tap stores the publication as the app's current one and opens
                    // SliderActivity with type "pub".
                    _image.setOnClickListener(v -> {
                        unomas.currentPub = data;
                        Intent it = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                        it.putExtra("type", "pub");
                        startActivity(it);
                    });
                } else {
                    // A newer publication shows the placeholder with no click action until the
                    // HEAD poll succeeds.
                    Glide.with(getContext())
                            .load(R.drawable.placeholder)
                            .centerCrop()
                            .into(_image);
                    // The empty listener replaces one left by a previous bind.
                    _image.setOnClickListener(v -> {
                    });
                    // Each run of this runnable starts a fresh background thread that sends a HEAD
                    // request for the image. A status below 400 loads the image on the main
                    // thread. Any other status, or any exception, posts the same runnable again
                    // after 1000 ms, so polling repeats until the file answers or the view is gone.
                    validatingURL = () -> {
                        // Ends the chain once the fragment's view is gone, so a repost queued
                        // earlier starts no new thread.
                        if (getView() == null) return;
                        // Captured so the thread can tell whether bind has replaced this runnable
                        // while the request was running.
                        Runnable self = validatingURL;
                        new Thread(() -> {
                            try {
                                // A HEAD request returns only the status and headers, so the image
                                // body is not downloaded just to test it.
                                HttpURLConnection c = (HttpURLConnection) new URL(img_url).openConnection();
                                c.setRequestMethod("HEAD");

                                if (c.getResponseCode() < 400) {
                                    // The Glide load and view changes are posted to the main
                                    // thread through mHandler. The loading spinner is hidden only
                                    // on this path.
                                    if (validatingURL == self) mHandler.post(() -> {
                                        if (getView() == null) return;
                                        _loading.setVisibility(View.GONE);
                                        Glide.with(getActivity())
                                                .load(img_url)
                                                .placeholder(R.drawable.placeholder)
                                                .error(R.drawable.placeholder)
                                                .into(_image);
                                        // After a successful poll, a tap opens the single image
                                        // full-screen in ImageViewer, not SliderActivity.
                                        _image.setOnClickListener(v -> {
                                            String[] images = {
                                                    img_url
                                            };
                                            new ImageViewer.Builder<>(getActivity(), images)
                                                    .setStartPosition(0)
                                                    .show();
                                        });
                                    });
                                } else {
                                    // Retries 1000 ms later on the holder's handler. The runnable
                                    // itself runs on the main thread and starts a new thread for
                                    // the next HEAD request.
                                    if (validatingURL == self) handler.postDelayed(self, 1000);
                                }
                            } catch (Exception e) {
                                if (validatingURL == self) handler.postDelayed(self, 1000);
                            }
                        }).start();
                    };

                    // The spinner stays visible while polling. The first check runs as soon as the
                    // main thread gets to it.
                    _loading.setVisibility(View.VISIBLE);
                    handler.post(validatingURL);
                }
            } else {
                // With no images the card shows the placeholder and a tap does nothing.
                Glide.with(getContext())
                        .load(R.drawable.placeholder)
                        .centerCrop()
                        .into(_image);
                _image.setOnClickListener(v -> {
                });
            }
            // The publication is kept in the view tag, so the listener reads the item bound at tap
            // time rather than a captured earlier one.
            _more.setTag(data);
            _more.setOnClickListener(v -> {
                unomas.currentPub = (Publication) v.getTag();
                // showCardMenu reads unomas.currentPub, so it has to be set before the call.
                showCardMenu();
            });
            _views_count.setText(String.valueOf(data.getViews()));
            _wishlist_count.setText(String.valueOf(data.getFabs()));
            _comments_count.setText(String.valueOf(data.getUsers()));
            _download_count.setText(String.valueOf(data.getDownloads()));
            // org.json getString returns "null" for a JSON null, so both the empty text and "null"
            // mean there is no PDF. Either one hides the download icon and its counter.
            if (data.getPdf().equals("") || data.getPdf().equals("null")) {
                _download_count.setVisibility(View.GONE);
                _download.setVisibility(View.GONE);
            } else {
                _download_count.setVisibility(View.VISIBLE);
                _download.setVisibility(View.VISIBLE);
                _download.setTag(data.getPdf());
                // Hands the PDF address to whatever app handles ACTION_VIEW for it.
                _download.setOnClickListener(v -> {
                    String pdf = (String) v.getTag();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
                    startActivity(browserIntent);
                });
            }
            _location.setTag(data);
            // Stores the publication and sets watchCurrent on the application object, then opens
            // NearBusinessesActivity.
            _location.setOnClickListener(v -> {
                unomas.currentPub = (Publication) v.getTag();
                unomas.watchCurrent = true;
                startActivity(new Intent(getActivity().getApplicationContext(), NearBusinessesActivity.class));
            });
        }
    }

    /**
     * Converts each entry of the "pubs" array into a Publication. Every field is first flattened
     * into a string map, so nested objects and arrays arrive as JSON text and are parsed a second
     * time with new JSONObject or new JSONArray.
     */
    private List<Publication> fillList(JSONArray jArray) {
        List<Publication> list = new ArrayList<>();
        // A JSONException skips only the bad entry, and the publications after it are still
        // returned. A missing numeric field other than rank throws from parseInt or parseDouble
        // instead, and that is not caught here.
        for (int i = 0; i < jArray.length(); i++) {
            try {
                // Convert object to map
                JSONObject jObj = jArray.getJSONObject(i);
                Iterator<String> keys = jObj.keys();
                Map<String, String> dataMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jObj.getString(key);
                    dataMap.put(key, value);
                }
                Publication p = new Publication();
                p.setId(dataMap.get("_id"));

                // The nested "user" object is flattened the same way. Keys it lacks leave the
                // matching User fields null.
                JSONObject jObjU = new JSONObject(dataMap.get("user"));
                Iterator<String> keysU = jObjU.keys();
                Map<String, String> userMap = new HashMap<String, String>();
                while (keysU.hasNext()) {
                    String key = keysU.next();
                    String value = jObjU.getString(key);
                    userMap.put(key, value);
                }

                User u = new User();
                u.setFirstName(userMap.get("first_name"));
                u.setLastName(userMap.get("last_name"));
                u.getProfile().setAvatar(userMap.get("avatar"));
                u.setEmail(userMap.get("email"));
                u.getProfile().setPhone(userMap.get("phone"));
                // rank is optional. A rank that is not a number is logged and left unset, and the
                // publication is still kept.
                if(userMap.get("rank")!=null) {
                    try {
                        u.getProfile().setRank(Double.parseDouble(userMap.get("rank")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                p.setUser(u);
                p.setUserId(dataMap.get("user_id"));
                p.setCountryId(dataMap.get("country_id"));
                p.setCityId(dataMap.get("city_id"));
                p.setCityName(dataMap.get("city_name"));
                p.setType(dataMap.get("type"));

                Category c = new Category();
                c.setId(dataMap.get("category_id"));
                // The category's type is copied from the same "type" field as the publication's.
                c.setType(dataMap.get("type"));
                c.setName(dataMap.get("category_name"));
                c.setSlug(dataMap.get("category_slug"));
                p.setCategory(c);

                p.setTitle(dataMap.get("title"));
                p.setSlug(dataMap.get("slug"));
                p.setDescription(dataMap.get("description"));
                p.setValue(Double.parseDouble(dataMap.get("value")));
                p.setMoneda(dataMap.get("moneda"));
                p.setPdf(dataMap.get("pdf"));
                p.setViews(Integer.parseInt(dataMap.get("views")));
                p.setDownloads(Integer.parseInt(dataMap.get("downloads")));
                p.setUsers(Integer.parseInt(dataMap.get("users")));
                p.setFabs(Integer.parseInt(dataMap.get("fabs")));
                p.setCreated(dataMap.get("created"));
                // Boolean.parseBoolean gives true only for "true" in any letter case. Any other or
                // missing value marks the publication suspended.
                p.setIsActive(Boolean.parseBoolean(dataMap.get("is_active")));

                // LOCATION
                double lat = 0, lng = 0;
                // location holds longitude at index 0 and latitude at index 1. Example: [2.5, 1.5]
                // gives lat 1.5 and lng 2.5. Equal values, such as [0, 0], leave both at 0.
                JSONArray jLoc = new JSONArray(dataMap.get("location"));
                if (jLoc.getDouble(1) != jLoc.getDouble(0)) {
                    lat = jLoc.getDouble(1);
                    lng = jLoc.getDouble(0);
                }
                p.setLat(lat);
                p.setLng(lng);

                // TAGS
                JSONArray jTags = new JSONArray(dataMap.get("tags"));
                List<Tag> dataTags = new ArrayList<>();
                for (int j = 0; j < jTags.length(); j++) {
                    Tag t = new Tag();
                    t.setPub_id(dataMap.get("_id"));
                    t.setValue(jTags.getString(j));
                    t.setIndex(j);
                    dataTags.add(t);
                }
                p.setTags(dataTags);

                // Each entry is a bare filename; bind builds the full address from the first one.
                JSONArray jImages = new JSONArray(dataMap.get("images"));
                List<Image> dataImages = new ArrayList<>();
                for (int j = 0; j < jImages.length(); j++) {
                    Image img = new Image();
                    img.setPub_id(dataMap.get("_id"));
                    img.setFilename(jImages.getString(j));
                    dataImages.add(img);
                }
                p.setImages(dataImages);

                list.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds the option menu for unomas.currentPub. The fourth item is suspend or activate,
     * depending on whether the publication is active. The callback matches the chosen label text,
     * not its position. Edit and tags start their activities with no extras.
     */
    public void showCardMenu() {
        // Read once here, so the chosen action applies to the publication the menu was opened for
        // even if currentPub changes before the user picks.
        final Publication data = unomas.currentPub;
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.menu_main_edit));
        items.add(getResources().getString(R.string.search_tags));
        items.add(getResources().getString(R.string.stats));
        if(data.is_active()) {
            items.add(getResources().getString(R.string.suspend));
        } else {
            items.add(getResources().getString(R.string.activate));
        }
        items.add(getResources().getString(R.string.delete));

        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_an_option))
                .items(items)
                .itemsCallback((dialog, itemView, position, text) -> {
                    if (text.equals(getResources().getString(R.string.menu_main_edit))) {
                        startActivity(new Intent(getContext(), EditPublicationActivity.class));
                    } else if(text.equals(getResources().getString(R.string.search_tags))) {
                        startActivity(new Intent(getContext(), TagsActivity.class));
                    } else if(text.equals(getResources().getString(R.string.stats))) {
                        showStats(data);
                    } else if(text.equals(getResources().getString(R.string.suspend))) {
                        suspender(data);
                    } else if(text.equals(getResources().getString(R.string.activate))) {
                        activar(data);
                    } else if (text.equals(getResources().getString(R.string.delete))) {
                        confirmarBorrar(data);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Builds a dialog from the pub_stats layout and sets its chart up as a rotatable donut, with a
     * hole at 58 and a translucent ring at 61. It fills the chart through setData and animates it
     * vertically for 1400 ms.
     */
    public void showStats(Publication pub) {
        MaterialDialog mDialog = new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.stats))
                .customView(R.layout.pub_stats, false)
                .positiveText(R.string.action_close)
                .build();

        // mChart has to be assigned before setData, which writes into it.
        mChart = (PieChart) mDialog.findViewById(R.id.chart1);
        // Slices show shares of the total. Example: views 30, downloads 10, users 0 and wishlists
        // 10 give 60%, 20%, 0% and 20%.
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        setData(pub);

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        // entry label styling
        mChart.setEntryLabelColor(Color.WHITE);
        mChart.setEntryLabelTextSize(12f);

        mDialog.show();
    }

    /**
     * Builds four slices in a fixed order: views, downloads, users and wishlists. Icons are
     * attached to the entries but not drawn, because setDrawIcons(false) is set below.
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

        // Slices take colors from the start of this combined list in order.
        ArrayList<Integer> colors = new ArrayList<>();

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

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();
    }

    /**
     * Posts the token and publication id to publications/suspend. On "OK" it shows a toast and
     * reloads the first page; otherwise it shows the server's error text.
     */
    public void suspender(Publication pub) {
        showProgress(getResources().getString(R.string.suspending));

        String url = host + "publications/suspend";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the activity check, so the dialog closes even when the fragment has
            // left its activity.
            progressDialog.dismiss();
            // JSON
            if (getActivity() == null) return;
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> keys = jObj.keys();
                Map<String, String> dataMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jObj.getString(key);
                    dataMap.put(key, value);
                }

                if ("OK".equals(dataMap.get("status"))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.suspended_pub), Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // ERROR
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("pub_id", pub.getId());
                return map;
            }
        };
        // Uses a timeout of 0 ms and no retries, unlike the paging requests, which keep the
        // default timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(stringRequest);
    }

    /**
     * Same flow as suspender, but against publications/activate with its own progress and success
     * texts.
     */
    public void activar(Publication pub) {
        showProgress(getResources().getString(R.string.activating));

        String url = host + "publications/activate";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // JSON
            if (getActivity() == null) return;
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> keys = jObj.keys();
                Map<String, String> dataMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jObj.getString(key);
                    dataMap.put(key, value);
                }

                if ("OK".equals(dataMap.get("status"))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pub_activated), Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // ERROR
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("pub_id", pub.getId());
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(stringRequest);
    }

    /**
     * Deletion runs only from the positive button; cancelling does nothing.
     */
    public void confirmarBorrar(Publication pub) {
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.delete_pub))
                .content(getResources().getString(R.string.confirm_delete_pub))
                .positiveText(getResources().getString(R.string.delete))
                .onPositive((dialog, which) -> borrar(pub))
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Same flow as suspender, but against publications/delete. On "OK" it shows the deleted toast
     * and reloads the first page.
     */
    public void borrar(Publication pub) {
        showProgress(getResources().getString(R.string.deleting));

        String url = host + "publications/delete";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            // JSON
            if (getActivity() == null) return;
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> keys = jObj.keys();
                Map<String, String> dataMap = new HashMap<String, String>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jObj.getString(key);
                    dataMap.put(key, value);
                }

                if ("OK".equals(dataMap.get("status"))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(getActivity(), dataMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // ERROR
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token", usuario.getAuthToken());
                map.put("pub_id", pub.getId());
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0f));
        queue.add(stringRequest);
    }
}

/*
 * Lists the signed-in user's publications of one fixed type as cards in a paged RecyclerView, and
 * lets the owner edit, tag, suspend, activate or delete each one, or view its stats. Each list
 * request is a form POST with token, type, limit and skip. The listener's callbacks flatten the
 * JSON reply, turn it into Publication objects with fillList, and write them into mItemList before
 * notifying the header adapter. Card clicks store the chosen publication in the application
 * object's currentPub field, which the card menu and the launched activities read. For a
 * publication created less than five seconds ago, the card polls the first image URL with HEAD
 * requests until it is served.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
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
 * Registers itself on the UNOMAS application object while it exists, so other code can reach it
 * through unomas.seVendeFragment, for example to call reload().
 */
public class SeVendeFragment extends RecyclerFragment<Publication> {

    /**
     * Backing list for the cards; a refresh clears and refills it, and a next-page load appends to
     * it, always on the main thread from Volley callbacks.
     */
    private List<Publication> mItemList = new ArrayList<>();
    private UNOMAS unomas;
    /**
     * Sent unchanged as the "type" form field of every list request, so this screen only asks for
     * publications of that type.
     */
    private final String TIPO = "V";
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private String host;
    /**
     * Read once in onCreate to fill usuario; it is not consulted again afterwards.
     */
    SessionManager session;
    /**
     * Page size and offset for paging: skip starts at 0, a refresh resets it to 0, and each
     * successful page adds limit, so requests go out with skip 0, 20, 40 and so on.
     */
    private int limit = 20;
    private int skip = 0;
    /**
     * Only the id and auth token are filled in from the session; the token is posted as "token" in
     * every request this fragment makes.
     */
    private User usuario = new User();
    private String imageBaseUrl = "";
    /**
     * Assigned in showStats before setData runs, because setData writes into this chart field and
     * not into a parameter.
     */
    private PieChart mChart;
    /**
     * Created in onCreate on the main thread; background polling threads post their view updates
     * through it.
     */
    private Handler mHandler;

    public SeVendeFragment() {
    }
    public static SeVendeFragment newInstance() {
        return new SeVendeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast assumes the host activity's Application is UNOMAS; registering here is undone
        // in onDestroy.
        unomas = (UNOMAS)getActivity().getApplication();
        unomas.seVendeFragment = this;
        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // Base for image URLs; card images are loaded from this base plus "/images/" plus the
        // stored filename.
        imageBaseUrl = getString(R.string.s3);
        // Endpoints are built by appending paths such as "publications" directly, so this resource
        // must end with the path separator.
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
        super.onDestroy();
        // The reference is cleared only if it still points at this instance, so an older fragment
        // being destroyed does not unregister a newer one that set itself in its own onCreate.
        if (unomas.seVendeFragment == this) unomas.seVendeFragment = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // Hands the adapter mItemList, which the request callbacks later clear or append to before
        // calling notifyDataSetChanged on the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Publication item is drawn with ItemViewHolder; no other item type is
                // registered.
                addViewType(Publication.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Publication>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Runs a first-page refresh through a new listener instance, which resets skip to 0 and
     * replaces the whole list; it is used after a suspend, activate or delete succeeds.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * One publication card. Besides its views, it keeps a per-holder Handler and the current
     * polling Runnable, so a recycled holder can cancel the poll started for its previous item.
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
         * Created with the thread that builds the holder, normally the main thread, so polls
         * posted here run there.
         */
        private Handler handler = new Handler();
        /**
         * Identity of the poll that is currently allowed to continue; a background thread only
         * reschedules or updates the card while this field still equals its own Runnable.
         */
        private Runnable validatingURL = null;
        /**
         * Held in a field rather than a local variable, so the polling thread and the click
         * listener read whatever value the last bind stored.
         */
        private String img_url = "";
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.publication_card, parent, false));
            _title = (TextView) itemView.findViewById(R.id.header_text);
            _description = (TextView) itemView.findViewById(R.id.description);
            _price = (TextView) itemView.findViewById(R.id.price);
            _estado = (TextView) itemView.findViewById(R.id.estado);
            _image = (ImageView) itemView.findViewById(R.id.image);
            _more = (ImageView) itemView.findViewById(R.id.menu_more);
            _comments = (ImageView) itemView.findViewById(R.id.comments);
            _download = (ImageView) itemView.findViewById(R.id.download);
            _views_count = (TextView) itemView.findViewById(R.id.views_count);
            _wishlist_count = (TextView) itemView.findViewById(R.id.wishlist_count);
            _download_count = (TextView) itemView.findViewById(R.id.download_count);
            _comments_count = (TextView) itemView.findViewById(R.id.comments_count);
            _location = (ImageView) itemView.findViewById(R.id.location);
            _wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
            _imageWrapper = (RelativeLayout) itemView.findViewById(R.id.imageWrapper);
            _loading = (ProgressBar) itemView.findViewById(R.id.loading_progress);
        }

        @Override
        public void bind(final Publication publication, int position) {
            // Cancels the previous item's pending poll before rebinding; clearing validatingURL
            // also makes a HEAD already in flight fail its identity check, so it neither retries
            // nor updates this card.
            handler.removeCallbacks(validatingURL);
            validatingURL = null;
            _title.setText(publication.getTitle());
            _description.setText(publication.getDescription());
            // Only positive values are shown, rounded half-up to two decimals; for example 12.345
            // becomes 12.35 and then the currency text is appended. A value of 0 or less hides the
            // price.
            if(publication.getValue() > 0) {
                BigDecimal value = BigDecimal.valueOf(publication.getValue());
                value = value.setScale(2, RoundingMode.HALF_UP);
                _price.setText(value.toString() + " " + publication.getMoneda());
                _price.setVisibility(View.VISIBLE);
            }else{
                _price.setVisibility(View.GONE);
            }
            // Green label for active publications, red for suspended ones, with texts taken from
            // string resources.
            if(publication.is_active()){
                _estado.setText(getResources().getString(R.string.activo));
                _estado.setBackgroundColor(Color.parseColor("#21C840"));
            }else{
                _estado.setText(getResources().getString(R.string.suspendido));
                _estado.setBackgroundColor(Color.parseColor("#CC3300"));
            }

            //IMAGEN
            if (publication.getImages().size() > 0) {
                // Only the first image is shown on the card.
                img_url = imageBaseUrl + "/images/" + publication.getImages().get(0).getFilename();
                // The starting value 5 means an unparseable creation date counts as old, so the
                // image is loaded directly without polling.
                long diff = 5;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The creation text is read as device-local time; a timestamp in the future
                    // gives a negative diff and so also counts as recent.
                    formatter.setTimeZone(TimeZone.getDefault());
                    Date past = formatter.parse(publication.getCreated());
                    Date now = new Date();
                    diff = (now.getTime() - past.getTime())/1000;
                }catch (ParseException e){

                }
                // diff is in seconds: a publication created 3 seconds ago gives diff 3 and starts
                // polling, one created 5 or more seconds ago loads normally.
                if(diff < 5){
                    //Imagen recién subida: consultar con HEAD cada segundo hasta que esté disponible
                    Glide.with(getContext()).load(R.drawable.placeholder).centerCrop().into(_image);
                    // Taps do nothing while the image is not yet available.
                    _image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    // Each run starts one background thread that sends one HEAD request. On a
                    // 4xx/5xx reply or any exception it posts itself again after one second; there
                    // is no attempt limit, so polling ends only on success, rebind or loss of the
                    // fragment's view.
                    validatingURL = new Runnable() {
                        @Override
                        public void run() {
                            // Once the fragment's view is gone, the poll returns without
                            // rescheduling and stops.
                            if (getView() == null) return;
                            // Captured so the lambda can compare and repost this exact Runnable,
                            // since this inside the lambda would mean the enclosing instance.
                            final Runnable self = this;
                            new Thread(
                                    () -> {
                                        try {

                                            // Reads the img_url field at the moment the thread
                                            // runs. A rebind of the holder stops this poll, so it
                                            // checks only its own item's URL.
                                            HttpURLConnection con = (HttpURLConnection) new URL(img_url).openConnection();
                                            // HEAD fetches only status and headers, so each poll
                                            // checks availability without downloading the image.
                                            con.setRequestMethod("HEAD");
                                            int response = con.getResponseCode();
                                            // Status codes of 400 and above mean the file is not
                                            // served yet; any lower code counts as available.
                                            if (response >= 400) {
                                                if (validatingURL == self) handler.postDelayed(self, 1000);
                                            } else {
                                                // View work is posted to the fragment's main-thread
                                                // handler, because this code runs on the background
                                                // thread.
                                                if (validatingURL == self) mHandler.post(() -> {
                                                    if (getView() == null) return;
                                                    _loading.setVisibility(View.GONE);
                                                    Glide.with(getContext()).load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image);
                                                    _image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            String[] url = {img_url};
                                                            new ImageViewer.Builder<>(getActivity(), url)
                                                                    .setStartPosition(0)
                                                                    .show();
                                                        }
                                                    });

                                                });
                                            }
                                        } catch (Exception e) {
                                            // Network or URL errors are treated like a missing
                                            // file and retried after one second under the same
                                            // identity check.
                                            if (validatingURL == self) handler.postDelayed(self, 1000);
                                        }
                                    }
                            ).start();
                        }
                    };
                    // The spinner is shown only on this path and is hidden when a poll succeeds.
                    _loading.setVisibility(View.VISIBLE);
                    // The first poll runs at once; later ones are spaced one second apart.
                    handler.post(validatingURL);
                }else{
                    // Older publications load straight away; tapping the image opens the slider
                    // for this publication.
                    Glide.with(getContext()).load(img_url).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).centerCrop().into(_image);
                    _image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The slider receives only the "pub" type extra; the publication
                            // itself goes through the application's currentPub field.
                            unomas.currentPub = publication;
                            Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
                            intent.putExtra("type", "pub");
                            startActivity(intent);
                        }
                    });
                }

            } else {
                Glide.with(getContext()).load(R.drawable.placeholder).centerCrop().into(_image);
                _image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            }

            // The publication is stored as the view tag, and the click reads it back from the view
            // rather than from the bind parameter.
            _more.setTag(publication);
            _more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unomas.currentPub = (Publication)view.getTag();
                    showCardMenu();
                }
            });

            // Fill the four counters: views, wishlist (fabs), users and downloads.
            _views_count.setText(String.valueOf(publication.getViews()));
            _wishlist_count.setText(String.valueOf(publication.getFabs()));
            // The comments counter shows the publication's users count.
            _comments_count.setText(String.valueOf(publication.getUsers()));
            _download_count.setText(String.valueOf(publication.getDownloads()));
            // A JSON null read through getString arrives as the text "null", so both that text and
            // the empty string mean there is no PDF and the download controls stay hidden.
            if(!publication.getPdf().equals("") && !publication.getPdf().equals("null")) {
                _download_count.setVisibility(View.VISIBLE);
                _download.setVisibility(View.VISIBLE);
                _download.setTag(publication.getPdf());
                _download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = (String) view.getTag();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }else{
                _download_count.setVisibility(View.GONE);
                _download.setVisibility(View.GONE);
            }


            //UBICACION
            _location.setTag(publication);
            // Opens the nearby-businesses screen with currentPub set to this card's publication
            // and the watchCurrent flag set to true.
            _location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unomas.currentPub = (Publication)view.getTag();
                    unomas.watchCurrent = true;
                    Intent intent = new Intent(getActivity().getApplicationContext(), NearBusinessesActivity.class);
                    startActivity(intent);
                }
            });

        }

    }

    /**
     * Paging callbacks for the list. Both requests post to the same endpoint; a refresh resets
     * skip and replaces the list, while requestMore keeps skip and appends.
     */
    private class ItemInteractionListener extends RecyclerFragment<Publication>.InteractionListener {

        @Override
        public void requestRefresh() {

            // Set before the request is queued, so getParams sends skip 0 for the first page.
            skip = 0;

            //Pedir lista
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "publications";

            StringRequest sr = new StringRequest(Request.Method.POST,url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A reply that arrives after the fragment has left its activity is dropped.
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Every top-level value is stored as its string form, so "pubs" has to be
                        // parsed again as a JSONArray below.
                        Iterator iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            map.put(key, String.valueOf(obj.getString(key)));
                        }
                        // A response with no "status" key is handled as a failure.
                        if("OK".equals(map.get("status"))){
                            //si hubo resultados, avisar que se terminó la carga inicial
                            //para que se pida la sgte página al alcanzar el final del scroll
                            skip += limit;
                            // skip was already raised by limit above, so the next requestMore asks
                            // for the page after this one.
                            JSONArray pubs = new JSONArray(map.get("pubs"));
                            List<Publication> publicaciones = fillList(pubs);
                            // The list is cleared and refilled in place, so the adapter keeps the
                            // same list object.
                            mItemList.clear();
                            mItemList.addAll(publicaciones);
                            getHeaderAdapter().notifyDataSetChanged();
                            // Compares the raw array length, not the parsed list, so entries
                            // skipped by fillList do not end paging early; 20 entries means
                            // another page may exist, and fewer means the end.
                            if(pubs.length() < limit){
                                //Detener el proceso porque no hay más resultados
                                requestComplete();
                            }else {
                                //avisar que puede haber más resultados
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            // A status other than "OK" shows the server's "error" text as a toast.
                            requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e) {
                        //error en conexión
                        requestFailure();
                        // Malformed JSON is reported with the same generic connection message as a
                        // network error.
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ){

                //here I want to post data to sever
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Volley reads this when it builds the request body, so it sends the skip
                    // value current at that moment.
                    params.put("token", usuario.getAuthToken());
                    params.put("type", TIPO);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout and zero retries. Volley sends the request once, and a stalled
            // request fails after the default timeout.
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            // The queue comes from HelperUtil.getRequestQueue; this method returns at once, and
            // the UI changes only in the callbacks.
            queue.add(sr);
        }

        /**
         * Loads the next page at the current skip offset; the parsing and checks match
         * requestRefresh, except that results are appended and the list is not cleared.
         */
        @Override
        public void requestMore() {

            //Pedir lista
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "publications";

            StringRequest sr = new StringRequest(Request.Method.POST,url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            map.put(key, String.valueOf(obj.getString(key)));
                        }
                        // On "OK", skip advances by one page; for example, from 20 to 40 after the
                        // second page.
                        if("OK".equals(map.get("status"))){
                            skip += limit;
                            JSONArray pubs = new JSONArray(map.get("pubs"));
                            List<Publication> publicaciones = fillList(pubs);
                            // New results go after the existing ones; a page that repeats items
                            // already shown will show them twice.
                            mItemList.addAll(publicaciones);
                            getHeaderAdapter().notifyDataSetChanged();
                            // A page with fewer than limit entries ends paging; a full page calls
                            // the inherited requestMore rather than this override's network
                            // request.
                            if(pubs.length() < limit){
                                //Detener el proceso porque no hay más resultados
                                requestComplete();
                            }else {
                                //avisar que puede haber más resultados
                                ItemInteractionListener.super.requestMore();
                            }
                        }else{
                            requestFailure();
                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
            ){

                //here I want to post data to sever
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", TIPO);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Volley's default timeout with zero retries, so a failed page load is not sent again.
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            queue.add(sr);
        }
    }

    /**
     * Builds a new blocking dialog each time and keeps it in progressDialog, so the callbacks
     * dismiss the most recently shown one; the user cannot cancel it by back or outside touch.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(getContext(),R.style.ProgressDialog);
        // The transparent window background leaves only the styled content of the dialog visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns the "pubs" array into Publication objects. Every field is read through a string map,
     * so numbers and nested arrays are parsed back from their string form. An entry that throws a
     * JSONException is skipped, and the entries after it are still returned. A result shorter
     * than the page size is read by the caller as "no more pages".
     */
    private List<Publication> fillList(JSONArray jsonArray){
        List<Publication> pubs = new ArrayList<>();
        for(int i=0; i<jsonArray.length(); i++){
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator iter = obj.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    map.put(key, String.valueOf(obj.getString(key)));
                }
                Publication pub = new Publication();
                pub.setId(map.get("_id"));
                // The nested user object arrives as its string form in the map and is parsed again
                // to read the owner's name, avatar, email, phone and rank.
                JSONObject object = new JSONObject(map.get("user"));
                Iterator it = object.keys();
                Map<String, String> data = new HashMap<>();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    data.put(key, String.valueOf(object.getString(key)));
                }
                User user = new User();
                user.setFirstName(data.get("first_name"));
                user.setLastName(data.get("last_name"));
                user.getProfile().setAvatar(data.get("avatar"));
                user.setEmail(data.get("email"));
                user.getProfile().setPhone(data.get("phone"));
                // "rank" is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                user.getProfile().setRank(Utils.toDouble(data.get("rank")));
                pub.setUser(user);
                pub.setUserId(map.get("user_id"));
                pub.setCountryId(map.get("country_id"));
                pub.setCityId(map.get("city_id"));
                pub.setCityName(map.get("city_name"));
                pub.setType(map.get("type"));
                Category category = new Category();
                category.setId(map.get("category_id"));
                category.setType(map.get("type"));
                category.setName(map.get("category_name"));
                category.setSlug(map.get("category_slug"));
                pub.setCategory(category);
                pub.setTitle(map.get("title"));
                pub.setSlug(map.get("slug"));
                pub.setDescription(map.get("description"));
                // Numeric fields are parsed from their string forms; Integer.parseInt accepts only
                // whole numbers, so a value like "3.0" would not parse.
                pub.setValue(Double.parseDouble(map.get("value")));
                pub.setMoneda(map.get("moneda"));
                pub.setPdf(map.get("pdf"));
                pub.setViews(Integer.parseInt(map.get("views")));
                pub.setDownloads(Integer.parseInt(map.get("downloads")));
                pub.setUsers(Integer.parseInt(map.get("users")));
                pub.setFabs(Integer.parseInt(map.get("fabs")));
                pub.setCreated(map.get("created"));
                // Boolean.parseBoolean gives true only for the text "true", ignoring case; any
                // other value, including a missing one, gives false.
                pub.setIsActive(Boolean.parseBoolean(map.get("is_active")));

                //Location in LatLng
                double lat = 0.0;
                double lng = 0.0;
                // The location array holds longitude at index 0 and latitude at index 1; for
                // example [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                JSONArray jsono = new JSONArray(map.get("location"));
                // Coordinates are kept only when the two numbers differ; equal values such as [0,
                // 0] leave both at 0.0.
                if(jsono.getDouble(1) != jsono.getDouble(0)){
                    // getDouble also reads a whole number such as 0 or 80.
                    lat = jsono.getDouble(1);
                    lng = jsono.getDouble(0);
                }
                pub.setLat(lat);
                pub.setLng(lng);

                // Tags arrive as plain strings; each one records the publication id and its
                // position in the array.
                JSONArray tagsArray = new JSONArray(map.get("tags"));
                List<Tag> tags = new ArrayList<>();
                for(int j=0; j<tagsArray.length(); j++){
                    Tag tag = new Tag();
                    tag.setPub_id(map.get("_id"));
                    tag.setValue(tagsArray.getString(j));
                    tag.setIndex(j);
                    tags.add(tag);
                }
                pub.setTags(tags);

                // Image entries are plain filenames; bind uses the first one to build the card's
                // image URL.
                JSONArray imagesArray = new JSONArray(map.get("images"));
                List<Image> images = new ArrayList<>();
                for(int j=0; j<imagesArray.length(); j++){
                    Image image = new Image();
                    image.setPub_id(map.get("_id"));
                    image.setFilename(imagesArray.getString(j));
                    images.add(image);
                }

                pub.setImages(images);

                pubs.add(pub);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pubs;
    }

    /**
     * Reads the publication from unomas.currentPub, which the card's menu button sets just before
     * calling this, and offers five actions. The fourth action is suspend or activate, depending
     * on the current state.
     */
    public void showCardMenu(){
        final Publication pub = unomas.currentPub;
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.menu_main_edit));
        items.add(getResources().getString(R.string.search_tags));
        items.add(getResources().getString(R.string.stats));
        // Only the action matching the current state is offered, so an active publication can only
        // be suspended and a suspended one only activated.
        if(pub.is_active()){
            items.add(getResources().getString(R.string.suspend));
        }else{
            items.add(getResources().getString(R.string.activate));
        }
        items.add(getResources().getString(R.string.delete));
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.select_an_option))
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Actions are matched by label text rather than by position, because the
                        // fourth entry changes with the publication's state.
                        if(text.equals(getResources().getString(R.string.menu_main_edit))){
                            // Neither the edit screen nor the tags screen receives an extra; the
                            // selected publication is left in unomas.currentPub.
                            Intent intent = new Intent(getContext(), EditPublicationActivity.class);
                            startActivity(intent);
                        }else if(text.equals(getResources().getString(R.string.search_tags))){
                            Intent intent = new Intent(getContext(), TagsActivity.class);
                            startActivity(intent);
                        }else if(text.equals(getResources().getString(R.string.stats))){
                            showStats(pub);
                        }else if(text.equals(getResources().getString(R.string.suspend))){
                            suspender(pub);
                        }else if(text.equals(getResources().getString(R.string.activate))){
                            activar(pub);
                        }else if(text.equals(getResources().getString(R.string.delete))){
                            confirmarBorrar(pub);
                        }
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Shows the four activity counters as a donut pie chart inside a dialog; the chart is set up
     * and filled before the dialog is shown.
     */
    public void showStats(Publication pub){
        MaterialDialog md = new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.stats))
                .customView(R.layout.pub_stats, false)
                .positiveText(R.string.action_close)
                .build();
        // The chart is looked up in the built dialog's custom view, and it must be stored in
        // mChart before setData runs.
        mChart = (PieChart)md.findViewById(R.id.chart1);
        // Slices are labelled as shares of the total; for example views 30, downloads 10, users 0
        // and wishlists 10 show as 60%, 20%, 0% and 20%.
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
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        // Data is set before the animation starts, so animateY animates these entries.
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
        mChart.setCenterTextColor(Color.BLACK);
        mChart.setEntryLabelColor(Color.BLACK);
        mChart.setEntryLabelTextSize(12f);
        md.show();
    }

    /**
     * Builds one slice each for views, downloads, users and wishlist count, then puts them into
     * mChart. It depends on showStats having assigned mChart first.
     */
    private void setData(Publication pub) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        // Each entry is given an icon, but setDrawIcons(false) below keeps the icons from being
        // drawn.
        entries.add(new PieEntry(pub.getViews(), "Vistas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getDownloads(), "Descargas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getUsers(), "Usuarios", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
        entries.add(new PieEntry(pub.getFabs(), "Whislists", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));


        PieDataSet dataSet = new PieDataSet(entries, "ACTIVIDAD");
        // Slices are spaced 3 apart, icons would be offset 40 down, and a tapped slice moves out
        // 5.
        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Four template palettes plus holo blue are joined into one color list; with four entries,
        // only the first four colors are used.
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
        // PercentFormatter adds a percent sign to the values that setUsePercentValues already
        // turned into percentages.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        // Forces a redraw with the new data and no highlighted slice.
        mChart.invalidate();
    }

    /**
     * Posts the publication id to the suspend endpoint behind a blocking progress dialog, and
     * reloads the list on success so the card shows its new state.
     */
    public void suspender(Publication pub){
        // The dialog is shown before the request is queued and dismissed in both callbacks.
        showProgress(getResources().getString(R.string.suspending));

        String url = host+"publications/suspend";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest sr = new StringRequest(Request.Method.POST,url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before the activity check, so it does not stay on screen
                // when the fragment has been detached.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        map.put(key, String.valueOf(obj.getString(key)));
                    }
                    if("OK".equals(map.get("status"))){
                        Toast.makeText(getActivity(), getResources().getString(R.string.suspended_pub), Toast.LENGTH_SHORT).show();
                        // A full reload from the first page picks up the changed state instead of
                        // patching the single card.
                        reload();
                    }else{
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ){

            //here I want to post data to sever
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());
                return params;
            }
        };
        // Timeout and retries are both 0, unlike the list requests' default timeout, so the
        // request is sent only once.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(sr);

    }

    /**
     * Same flow as suspender, sent to the activate endpoint, with its own progress and success
     * messages.
     */
    public void activar(Publication pub){
        showProgress(getResources().getString(R.string.activating));

        String url = host+"publications/activate";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest sr = new StringRequest(Request.Method.POST,url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        map.put(key, String.valueOf(obj.getString(key)));
                    }
                    if("OK".equals(map.get("status"))){
                        Toast.makeText(getActivity(), getResources().getString(R.string.pub_activated), Toast.LENGTH_SHORT).show();
                        // Success reloads the whole list so the card's status label and menu
                        // option change.
                        reload();
                    }else{
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ){

            //here I want to post data to sever
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());
                return params;
            }
        };
        // Sent once with zero timeout and no retries, the same as the suspend and delete requests.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(sr);

    }

    /**
     * Asks for confirmation first; borrar runs only when the user taps the positive button, and
     * cancel does nothing.
     */
    public void confirmarBorrar(Publication pub){
        new MaterialDialog.Builder(getContext())
                .title(getResources().getString(R.string.delete_pub))
                .content(getResources().getString(R.string.confirm_delete_pub))
                .positiveText(getResources().getString(R.string.delete))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The publication is the one captured when the menu opened, not whatever
                        // currentPub holds now.
                        borrar(pub);
                    }
                })
                .negativeText(getResources().getString(R.string.cancel))
                .show();
    }

    /**
     * Posts the publication id to the delete endpoint behind a blocking progress dialog; the card
     * disappears only when the reload after success returns.
     */
    public void borrar(Publication pub){
        showProgress(getResources().getString(R.string.deleting));

        String url = host+"publications/delete";
        RequestQueue queue = HelperUtil.getRequestQueue(getContext());
        StringRequest sr = new StringRequest(Request.Method.POST,url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator iter = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        map.put(key, String.valueOf(obj.getString(key)));
                    }
                    if("OK".equals(map.get("status"))){
                        Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        // Reloading from the first page removes the deleted card and resets
                        // paging.
                        reload();
                    }else{
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ){

            //here I want to post data to sever
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("pub_id", pub.getId());
                return params;
            }
        };
        // As with suspend and activate, there are no retries, so a lost response is reported as a
        // connection error and not sent again.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));
        queue.add(sr);

    }
}

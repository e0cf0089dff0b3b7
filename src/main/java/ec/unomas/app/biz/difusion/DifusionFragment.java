/*
 * Fetches the current business's Difusion records from the API in pages of `limit` items via POST,
 * converts each returned JSON array into Difusion objects and shows them in a recycler list.
 * ItemInteractionListener drives paging: requestRefresh resets `skip` and replaces mItemList,
 * requestMore appends to it, and both advance `skip` by `limit` and tell the base listener whether
 * a short page ended the data. Each row loads its image with Glide, and for a record created under
 * 5 seconds ago it polls the image URL with HEAD requests once a second until the server answers
 * below 400. Tapping a row offers to resend it and long-pressing offers to delete it; both post to
 * the API behind a modal progress dialog and reload from the first page on success. The fragment
 * registers itself on the UNOMAS application in onCreate and clears that reference in onDestroy.
 */
package ec.unomas.app.biz.difusion;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Difusion;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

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

public class DifusionFragment extends RecyclerFragment<Difusion>{

    /**
     * Application object, read for `myBiz` ids in every request and used to publish this fragment
     * as `difusionFragment`.
     */
    private UNOMAS unomas;
    /**
     * The single list instance handed to the adapter in onViewCreated; refresh clears and refills
     * it and paging appends, so rows change only through this list plus notifyDataSetChanged.
     */
    private List<Difusion> mItemList = new ArrayList<>();
    /**
     * Sent as the "search" parameter; getParams reads it when a request is built for sending, so a
     * new value applies to the next refresh or page.
     */
    public String _search        = "";

    private String host;
    /**
     * Base for image URLs, loaded from resources in onCreate; row images resolve to s3 +
     * "/images/" + image name.
     */
    private String s3        = "";
    /**
     * Holds the dialog most recently created by showProgress; the delete and resend response
     * handlers dismiss whatever this points to.
     */
    private ProgressDialog progressDialog;
    /**
     * Page size sent as "limit" and used to detect the last page.
     */
    private int limit        = 20;
    /**
     * Offset sent as "skip"; reset to 0 by refresh and raised by `limit` after each OK page, e.g.
     * 0 for the first request, 20 for the next.
     */
    private int skip         = 0;

    private FragmentManager fm;

    /**
     * Created in onCreate on the main thread; row polling threads post Glide loads through it
     * because Glide targets must be set on that thread.
     */
    private Handler mHandler;
    SessionManager session;
    /**
     * Carries only the auth token read from the session, sent as "token" in every request.
     */
    private User usuario = new User(); 

    public static DifusionFragment newInstance() {
        DifusionFragment fragment = new DifusionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's application must be UNOMAS; the cast fails otherwise.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.difusionFragment = this;
        session   = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here, so requests use the value stored at creation time.
        usuario.setAuthToken(user.get("auth_token"));
         
        s3  = getString(R.string.s3);
        host  = getString(R.string.api_url);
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
        // Cleared only when it still points at this instance, so a newer fragment that registered
        // itself in the meantime keeps its registration.
        if (unomas.difusionFragment == this) {
            unomas.difusionFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Binds the shared list to the adapter; later clear/addAll followed by
        // notifyDataSetChanged on the header adapter is how the rows change.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Difusion item is rendered by ItemViewHolder.
                addViewType(Difusion.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Difusion>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Uses a fresh listener rather than the one from createInteraction; requestRefresh restarts at
     * skip 0 and replaces the whole list.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Row holder reused across binds; because an image poll can outlive a bind, each bind cancels
     * or orphans the previous holder's poll before starting its own.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Difusion> {

        private final ViewHolder holder = new ViewHolder();
        private String img_url;
        private Handler handler;
        /**
         * The poll runnable for the current bind; the running poll compares itself with this field
         * and stops rescheduling once it has been replaced or nulled.
         */
        private Runnable validatingURL;

        ItemViewHolder(ViewGroup parent){
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_difusion, parent,false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.image = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.title = ((TextView) itemView.findViewById(R.id.title));
            holder.message = ((TextView) itemView.findViewById(R.id.message));
            holder.audience = ((TextView) itemView.findViewById(R.id.audience));
            holder.created_at = ((TextView) itemView.findViewById(R.id.created_at));
            handler = new Handler();
            validatingURL  = null;
            img_url        = "";
        }

        @Override
        public void bind(final Difusion difusion, int position) {
            holder.difusion = difusion;
            // Drops a pending delayed poll from a previous bind; a poll thread already running
            // sees the field changed and does not repost.
            if (validatingURL != null) {
                handler.removeCallbacks(validatingURL);
                validatingURL = null;
            }

            holder.title.setText(difusion.getTitle());
            holder.message.setText(difusion.getMessage());
            holder.audience.setText(difusion.getAudience());
            String created_at = difusion.getCreatedAt();
            holder.created_at.setText(Utils.timeAgo(created_at));

            // For example an image value "a.jpg" gives s3 + "/images/a.jpg"; this URL is also what
            // the click viewer opens.
            img_url = s3 + "/images/" + difusion.getImage();

            // JSON null reaches here as the string "null" because fillList copies every value with
            // getString.
            if(difusion.getImage().equals("null") || difusion.getImage().equals("")){
                Glide.with(getContext()).load(R.drawable.ic_image_white_48dp).centerCrop().into(holder.image);
            }else{
                // Defaults to 5 so an unparsable created_at takes the direct-load branch below
                // instead of polling.
                long elapsedTime = 5;
                try {
                    // Parses created_at in the device's default time zone and takes the age in
                    // seconds, e.g. created 3 s ago gives 3 and polls, 7 s ago loads directly.
                    DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    utcFormat.setTimeZone(TimeZone.getDefault());
                    Date date   = utcFormat.parse(created_at);
                    Date now    = new Date();
                    elapsedTime = (now.getTime() - date.getTime())/ 1000;
                }catch (ParseException e){}

                if(elapsedTime >= 5){
                    Glide.with(getContext())
                        .load(img_url)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_image_white_48dp).centerCrop().into(holder.image);
                }else{
                    // Shows the timelapse icon while the freshly created image may not yet be
                    // served.
                    Glide.with(getContext()).load(R.drawable.ic_timelapse_white_48dp).centerCrop().into(holder.image);
                    // Recently uploaded image: poll with HEAD requests until it is available
                    final Runnable[] self = new Runnable[1];
                    // Each run starts a new thread that sends a HEAD request; a status of 400 or
                    // more, or any exception, reposts the same runnable 1000 ms later, but only
                    // while this holder still owns it and the fragment view exists.
                    self[0] = validatingURL = () -> new Thread(() -> {
                        try {
                            HttpURLConnection huc = (HttpURLConnection) new URL(img_url).openConnection();
                            huc.setRequestMethod("HEAD");
                            if (huc.getResponseCode() >= 400){
                                if (self[0] == validatingURL && getView() != null) handler.postDelayed(validatingURL, 1000);
                            }else {
                                // Loading must go back to the main thread, and ownership is
                                // checked again there because the holder may have been rebound
                                // while the request was in flight.
                                mHandler.post(() -> {
                                    if (self[0] == validatingURL && getView() != null) {
                                        Glide.with(getActivity()).load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
                                    }
                                });
                            }
                        }catch(Exception e){
                            if (self[0] == validatingURL && getView() != null) handler.postDelayed(validatingURL, 1000);
                        }
                    }).start();
                    // Runs the first check immediately; later checks come only from the reposts
                    // above.
                    handler.post(validatingURL);
                }
            }

            // Opens a full-screen viewer containing just this row's image URL.
            holder.image.setOnClickListener(view -> {
                String[] imagenes = new String[] { img_url };
                new ImageViewer.Builder(getActivity(), imagenes)
                    .setStartPosition(0)
                    .show();
            });

            // A tap asks for confirmation before resending this record.
            holder.item.setOnClickListener(v -> resendDifusionDialog(difusion));

            // A long press asks for confirmation before deleting; returning true consumes the
            // event so no click follows.
            holder.item.setOnLongClickListener(v -> {
                deleteDifusionDialog(difusion);
                return true;
            });
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView title;
            TextView message;
            TextView audience;
            TextView created_at;
            Difusion difusion;
        }
    }

    /**
     * Network-backed paging for the list; both methods build the same POST and differ only in
     * resetting skip and clearing the list.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Must be reset before the request is queued, because getParams reads skip when the
            // request is sent.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(DifusionFragment.this.getContext());
            final String url = host + "difusiones";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url, response -> {
                // Responses arriving after the fragment is detached are dropped without touching
                // the list or showing a toast.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Copies each top-level value as a string; the "difusiones" array therefore
                    // arrives as JSON text and is parsed again below.
                    Iterator<String> iterator = jObj.keys();
                    final HashMap<String, String> _data = new HashMap<>();

                    while(iterator.hasNext()){
                        String key = iterator.next();
                        _data.put(key, jObj.getString(key));
                    }

                    String status = _data.get("status");
                    if("OK".equals(status)) {
                        // Advances by the page size, not by the count returned.
                        skip += limit;

                        JSONArray lista = new JSONArray(_data.get("difusiones"));
                        List<Difusion> mItems = fillList(lista);
                        mItemList.clear();
                        mItemList.addAll(mItems);
                        getHeaderAdapter().notifyDataSetChanged();

                        // A page shorter than limit ends paging, e.g. with limit 20, 13 items
                        // calls the base requestComplete while 20 items calls the base
                        // requestMore.
                        if(mItems.size() < limit) {
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    }else {
                        // Shows the server's "error" text.
                        super.requestFailure();
                        Toast.makeText(getActivity(), _data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) {
                    return;
                }
                // Network or HTTP errors mark the request failed and show the generic connection
                // message.
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    // Requires `myBiz` to be set on the application before any list request.
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            // The default timeout with 0 retries sends each request exactly once. None of these
            // POSTs are repeated automatically.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(postRequest);
        }

        @Override
        public void requestMore() {
            // Keeps the current skip so the server returns the page after those already shown.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(DifusionFragment.this.getContext());
            final String url = host + "difusiones";
            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url, response -> {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(response);

                    Iterator<String> iterator = jObj.keys();
                    final HashMap<String, String> _data = new HashMap<>();

                    while(iterator.hasNext()){
                        String key = iterator.next();
                        _data.put(key, jObj.getString(key));
                    }

                    String status = _data.get("status");
                    if("OK".equals(status)) {
                        skip += limit;

                        JSONArray lista = new JSONArray(_data.get("difusiones"));
                        List<Difusion> mItems = fillList(lista);
                        // Appends to the rows already shown instead of replacing them.
                        mItemList.addAll(mItems);
                        getHeaderAdapter().notifyDataSetChanged();

                        if(mItems.size() < limit) {
                            super.requestComplete();
                        }else {
                            super.requestMore();
                        }
                    }else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), _data.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
               if (getActivity() == null) {
                   return;
               }
               super.requestFailure();
               Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(postRequest);
        }
    }

    /**
     * Converts each array element into a Difusion via a string map; a key absent from the element
     * yields null, JSON null yields "null", and a JSONException stops the loop and returns the
     * items converted so far.
     */
    private List<Difusion> fillList(JSONArray array){
        final List<Difusion> mItems = new ArrayList<>();
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject jObj = array.getJSONObject(i);
                Iterator<String> iterator = jObj.keys();
                HashMap<String, String> _data = new HashMap<>();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    _data.put(key, jObj.getString(key));
                }
                Difusion difusion   = new Difusion();
                difusion.setId(_data.get("_id"));
                difusion.setBizId(_data.get("biz_id"));
                difusion.setImage(_data.get("image"));
                difusion.setTitle(_data.get("title"));
                difusion.setMessage(_data.get("message"));
                difusion.setAudience(_data.get("audience"));
                difusion.setCreatedAt(_data.get("created_at"));
                mItems.add(difusion);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return  mItems;
    }

    /**
     * Creates a new modal dialog each call and stores it in progressDialog; it cannot be cancelled
     * by the user, so it closes only when a response handler dismisses it.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(getActivity(),
            R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Deletion runs only when the user confirms with the positive button.
     */
    public void deleteDifusionDialog(Difusion difusion){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.delete_difusion)
                .content(R.string.confirm_delete_difusion)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> deleteDifusion(difusion))
                .negativeText(R.string.cancel)
                .show();
    }

    public void deleteDifusion(final Difusion difusion) {
        // The progress dialog is shown before queuing, and both handlers dismiss it first, even
        // when the fragment is already detached.
        showProgress(getResources().getString(R.string.deleting));
        final String url = host + "difusiones/destroy";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url,response -> {
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject jObj = new JSONObject(response);

                Iterator<String> iterator = jObj.keys();
                final HashMap<String, String> _data = new HashMap<>();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    _data.put(key, jObj.getString(key));
                }
                String status = _data.get("status");
                if("OK".equals(status)) {
                    // On success the list is refetched from the first page so the deleted row
                    // disappears, then the server's "message" is shown.
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), _data.get("message"), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getActivity().getApplicationContext(), _data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error ->{
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    // Identifies the record by the "_id" value that fillList stored.
                    params.put("difusion_id", difusion.getId());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        requestQueue.add(postRequest);
    }


    /**
     * Resending runs only when the user confirms with the positive button.
     */
    public void resendDifusionDialog(Difusion difusion){
        new MaterialDialog.Builder(getActivity())
                .title(R.string.resend_difusion)
                .content(R.string.confirm_resend_difusion)
                .positiveText(R.string.resend)
                .onPositive((dialog, which) -> resendDifusion(difusion))
                .negativeText(R.string.cancel)
                .show();
    }

    public void resendDifusion(final Difusion difusion) {
        // Same flow as deleteDifusion against the resend endpoint, with its own progress message.
        showProgress(getResources().getString(R.string.resending));
        final String url = host + "difusiones/resend";
        Log.e("URL", url);

        RequestQueue requestQueue = HelperUtil.getRequestQueue(getActivity());
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url,response -> {
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject jObj = new JSONObject(response);

                Iterator<String> iterator = jObj.keys();
                final HashMap<String, String> _data = new HashMap<>();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    _data.put(key, jObj.getString(key));
                }
                String status = _data.get("status");
                if("OK".equals(status)) {
                    // Refetches the list from the first page after a successful resend, then shows
                    // the server's "message".
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), _data.get("message"), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getActivity().getApplicationContext(), _data.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error ->{
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());
                params.put("difusion_id", difusion.getId());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
        requestQueue.add(postRequest);
    }
}

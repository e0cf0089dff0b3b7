/*
 * Shows one type of publication ("A" from tipo()) as a pull-to-refresh card list, fed by a paged
 * POST to the API's search endpoint. onCreate loads the session user's id, token and coordinates
 * plus the API and image hosts. onViewCreated hands mItemList to the adapter, so filling that list
 * and notifying the header adapter is how results reach the screen. The interaction listener sends
 * each page with the current skip offset, turns the JSON reply into Publication objects through
 * fillList, and then tells the base listener whether more pages remain or the request failed.
 * Refresh replaces the list from offset 0, while loading more appends to it.
 */
package ec.unomas.app.anuncios;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Publication;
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

public class ArriendosFragment extends RecyclerFragment<Publication> {
    public static ArriendosFragment newInstance() {
        return new ArriendosFragment();
    }

    SessionManager session;
    /**
     * Search text sent as search_token with every page. It is public so other code can set it
     * before a reload, and its empty default sends an empty search.
     */
    public String _search = "";
    private FragmentManager fm;
    private String host, s3;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    /**
     * The same list object is given to the adapter in onViewCreated, so responses change it in
     * place rather than replacing it; assigning a new list here would leave the adapter showing
     * the old one.
     */
    private List<Publication> mItemList = new ArrayList<>();
    /**
     * Page size sent as limit; a reply with fewer than 20 results is taken as the last page.
     */
    private int limit=20;
    /**
     * Offset of the next page. getParams reads it when Volley builds the request body, and each
     * successful page raises it by limit: a refresh sends 0 and leaves 20, then the next load-more
     * sends 20 and leaves 40.
     */
    private int skip=0;
    private User usuario = new User();
    private RequestQueue sharedQueue;

    /** The type of publication this tab lists: A, rentals. */
    protected String tipo() {
        return "A";
    }

    /**
     * Stores this fragment in the application's arriendosFragment slot so other code can reach it;
     * onCreate calls this, and onDestroy clears the slot again.
     */
    protected void register(UNOMAS unomas) {
        unomas.arriendosFragment = this;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        unomas = (UNOMAS) getActivity().getApplication();
        register(unomas);

        session = new SessionManager(getContext());
        // The session must hold lat and lng as numeric strings, because a missing or non-numeric
        // value makes parseDouble throw and the fragment fails to create.
        HashMap<String, String> _data = session.getUserDetails();

        usuario.setId( _data.get("_id") );
        usuario.setAuthToken( _data.get("auth_token") );
        usuario.getProfile().setLat( Double.parseDouble(_data.get("lat") ));
        usuario.getProfile().setLng( Double.parseDouble(_data.get("lng") ));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
    }

    @Override protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Each of the three application slots is cleared only if it still points to this instance,
        // so a different fragment stored in the same slot is left in place.
        if (unomas.arriendosFragment == this) unomas.arriendosFragment = null;
        if (unomas.serviciosFragment == this) unomas.serviciosFragment = null;
        if (unomas.ventasFragment == this) unomas.ventasFragment = null;
        // Stopping the queue halts its dispatchers for requests still pending. Nulling it lets
        // sharedQueue() build a new one if it is asked for again.
        if (sharedQueue != null) {
            sharedQueue.stop();
            sharedQueue = null;
        }
    }

    private RequestQueue sharedQueue() {
        // Built lazily on the application context, so the queue does not hold the activity.
        // requestRefresh and requestMore both reuse this one queue until onDestroy stops it.
        if (sharedQueue == null) sharedQueue = Volley.newRequestQueue(getContext().getApplicationContext());
        return sharedQueue;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // The adapter keeps this list object itself, and the notify call shows whatever rows it
        // already holds, for example after the view is recreated.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override public RecyclerListAdapter createAdapter() {
        // The anonymous subclass registers ItemViewHolder as the row type for Publication items
        // while it is being constructed.
        return new RecyclerListAdapter() {{
            addViewType(Publication.class, group -> new ItemViewHolder(group));
        }};
    }

    @Override protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload(){
        // A fresh listener works on the same fragment fields (skip, mItemList, the queue), so this
        // sends the same first-page request as a pull-to-refresh.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String message){
        // Each call builds and shows a new dialog that cannot be cancelled by back or an outside
        // touch; the field keeps only the most recent one.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {
        private final ViewHolder holder = new ViewHolder();
        ItemViewHolder(ViewGroup group) {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches rows itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, group, false));
            this.holder.image = (ImageView) itemView.findViewById(R.id.image);
            this.holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            this.holder.title = (TextView) itemView.findViewById(R.id.name);
            this.holder.description = (TextView) itemView.findViewById(R.id.description);
        }

        @Override public void bind(Publication data, int position) {
            this.holder.title.setText(data.getTitle());
            this.holder.description.setText(data.getDescription());

            // Only the first image is shown, loaded from the image host plus "/images/" and its
            // filename. RGB_565 uses two bytes per pixel instead of four, and fit().centerCrop()
            // scales the picture to the ImageView's size.
            if (data.getImages().size() > 0)
                Picasso.get()
                        .load( s3+"/images/"+data.getImages().get(0).getFilename() )
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.default_image)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop().into(this.holder.image);
            else Picasso.get().load(R.mipmap.default_image).into(this.holder.image);

            // The listener is set again on every bind, so a recycled row opens the publication it
            // currently shows rather than the one it was first bound to.
            this.holder.item.setOnClickListener(v -> {
                PubPopupFragment publicacion = new PubPopupFragment();
                Bundle bundle = new Bundle();
                // The popup gets only the publication id and show_loc set to true.
                bundle.putString("id", data.getId());
                bundle.putBoolean("show_loc", true);
                publicacion.setArguments(bundle);
                publicacion.show(fm, "publication_popup");
            });
        }

        class ViewHolder {
            ImageView image;
            RelativeLayout item;
            TextView title;
            TextView description;
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override public void requestRefresh() {
            // Resetting the offset before the request is queued makes getParams send skip 0, so
            // the reply is the first page.
            skip=0;
            final String URL = host+"search";
            Log.e("URL", URL);
            // One request queue is shared by every call.
            RequestQueue requestQueue = sharedQueue();
            StringRequest request = new StringRequest(Request.Method.POST, URL, response ->{
                // A reply that arrives after the fragment has left its activity is dropped without
                // touching the list, showing a toast or notifying the base listener.
                if (getActivity() == null) return;
                try {
                    // Every top-level value is read with getString, so "results" arrives as JSON
                    // text and is parsed again below. A missing status, or any value other than
                    // "OK", counts as a failure and shows the server's error string.
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        map.put(k, jsonObject.getString(k) );
                    }

                    if ("OK".equals(map.get("status"))) {

                        skip += limit;
                        JSONArray jsonArray = new JSONArray(map.get("results"));
                        List<Publication> filledList = fillList(jsonArray);
                        // Clearing and refilling the same list keeps the adapter's reference valid
                        // while replacing every row.
                        mItemList.clear();
                        mItemList.addAll(filledList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // These calls go to the base listener's methods through super, so they
                        // only report the state and start no new request. For example, 13 results
                        // mark the list complete, while 20 leave loading more possible.
                        if (filledList.size() < limit) super.requestComplete();
                        else super.requestMore();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is reported the same way as a connection error.
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                // The toast is wrapped because getResources() throws when the fragment is no
                // longer attached.
                try {Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();}
                catch (Exception e) {}
            }) {
                // Volley calls this when it builds the form body for sending, so limit, skip and
                // _search are read at that moment, not when the request object was created.
                @Override protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "pub");
                    params.put("tipo", tipo());
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    // The coordinates come from the session values parsed in onCreate.
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // the auth token is kept out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };
            // The default timeout, zero retries and a zero backoff multiplier mean a failed search is
            // reported once, with no repeat POST sent.
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(request);
        }

        /**
         * Unlike requestRefresh, this leaves the offset as the last success set it, so it fetches
         * the page after those already shown.
         */
        @Override public void requestMore() {
            final String URL = host+"search";
            Log.e("URL", URL);
            RequestQueue requestQueue = sharedQueue();
            StringRequest request = new StringRequest(Request.Method.POST, URL, response ->{
                if (getActivity() == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> keys = jsonObject.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        map.put(k, jsonObject.getString(k) );
                    }

                    if ("OK".equals(map.get("status"))) {

                        skip += limit;
                        JSONArray jsonArray = new JSONArray(map.get("results"));
                        List<Publication> filledList = fillList(jsonArray);
                        // New results are appended after the rows already loaded.
                        mItemList.addAll(filledList);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (filledList.size() < limit) super.requestComplete();
                        else super.requestMore();

                    } else {super.requestFailure(); Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();}
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                try {Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();}
                catch (Exception e) {}
            }) {
                @Override protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "pub");
                    params.put("tipo", tipo());
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // the auth token is kept out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            requestQueue.add(request);
        }
    }

    /**
     * Converts each search hit into a Publication. The hit's "_id" becomes the id, and its
     * "_source" object, read as text and parsed again, supplies the name, description and image. A
     * non-empty image value becomes a one-element image list; otherwise no images are set. If an
     * element fails to parse, the loop stops and only the hits converted before it are returned,
     * so a broken reply can look like a short last page.
     */
    private List<Publication> fillList(JSONArray jsonArray){
        List<Publication> filledList = new ArrayList<>();
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObj = jsonArray.getJSONObject(j);
                Iterator<String> keys = jsonObj.keys();
                Map<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, jsonObj.getString(k));
                }

                Publication mItem = new Publication();
                mItem.setId(map.get("_id"));

                JSONObject jsonObject = new JSONObject( map.get("_source") );
                Iterator<String> ks = jsonObject.keys();
                Map<String, String> m = new HashMap<>();
                while (ks.hasNext()) {
                    String k = ks.next();
                    m.put(k, jsonObject.getString(k));
                }
                mItem.setTitle( m.get("name") );
                mItem.setDescription( m.get("description") );
                if (!m.get("image").equals("")){
                    List<Image> images = new ArrayList<>();
                    Image img = new Image();
                    img.setFilename( m.get("image") );
                    images.add(img);
                    mItem.setImages( images );
                }
                filledList.add(mItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filledList;
    }
}

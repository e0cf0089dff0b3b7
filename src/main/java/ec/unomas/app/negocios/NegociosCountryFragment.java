/*
 * Shows a paged list of businesses from a country-wide search, using the signed-in user's stored
 * token, country and coordinates. onCreate copies session data into a User and registers the
 * fragment on the application object. onViewCreated hands the shared mItemList to the adapter.
 * ItemInteractionListener then posts search requests: requestRefresh replaces the list and
 * requestMore appends to it, each parsing hits through fillList. The skip, limit and _search
 * fields are shared by both requests and read when the request body is built. ItemViewHolder
 * renders each Business as a card that opens its profile on tap.
 */
package ec.unomas.app.negocios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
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

public class NegociosCountryFragment extends RecyclerFragment<Business> {

    /**
     * Search text sent as search_token; getParams reads it when the request body is built, so set
     * it before calling reload or refreshing.
     */
    public String _search = "";
    private String host, s3;
    private UNOMAS unomas;
    private FragmentManager fm;
    private List<Business> mItemList = new ArrayList<>();
    /**
     * limit is the page size and skip the offset of the next page; skip moves only after a
     * successful response, by limit each time.
     */
    private int limit = 20, skip = 0;
    /**
     * Filled from the session in onCreate; its token, country id and coordinates go into every
     * search request.
     */
    private User usuario = new User();
    SessionManager session;
    private ProgressDialog progressDialog;

    public static NegociosCityFragment newInstance() {
        return new NegociosCityFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registers this fragment on the application object so other code can reach it; onDestroy
        // clears the entry.
        this.unomas = (UNOMAS) getActivity().getApplication();
        this.unomas.negociosCountryFragment = this;
        session = new SessionManager(getContext());
        HashMap<String, String> usuarioData = session.getUserDetails();
        this.usuario.setId(usuarioData.get("_id"));
        this.usuario.setAuthToken(usuarioData.get("auth_token"));
        // The session must hold lat and lng as numeric strings; Double.parseDouble throws on null
        // or non-numeric text, which would abort onCreate.
        this.usuario.getProfile().setLat(Double.parseDouble(usuarioData.get("lat")));
        this.usuario.getProfile().setLng(Double.parseDouble(usuarioData.get("lng")));

        Country country = new Country();
        country.setId(usuarioData.get("country_id"));
        this.usuario.getProfile().setCountry(country);

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer instance that has already
        // registered itself is not unregistered.
        if (this.unomas.negociosCountryFragment == this) this.unomas.negociosCountryFragment = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fm = getActivity().getSupportFragmentManager();
        // The adapter gets the same list object that the response callbacks clear and fill, so
        // notifyDataSetChanged alone shows new results.
        this.getOriginAdapter().setItemList(mItemList);
        this.getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous subclass with an initializer block that maps Business items to ItemViewHolder
        // when the adapter is built.
        return new RecyclerListAdapter() {{
            addViewType(Business.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * Loads country-wide business search results page by page.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting skip before sending makes the first page ask for offset 0. getParams reads
            // skip only when the request is built, and skip changes only in the response.
            skip = 0;
            String url = host + "search";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                // A response can arrive after the fragment has left its activity; it is dropped
                // then, so no toast or resource lookup runs without a context.
                if (getActivity() == null) return;
                Map<String, String> responseMap = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Flattens top-level keys to strings with getString, so "results" arrives as
                    // JSON text and is parsed again as an array below.
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = jsonObject.getString(key);
                        responseMap.put(key, value);
                    }
                    // A response without a "status" key is handled as a failure.
                    if ("OK".equals(responseMap.get("status"))) {
                        // With limit 20, a refresh sends skip 0 and leaves skip at 20. The next
                        // requestMore sends 20 and leaves 40, regardless of how many items came
                        // back.
                        skip = skip + limit;
                        JSONArray results = new JSONArray(responseMap.get("results"));
                        List<Business> items = fillList(results);
                        // Clearing before adding makes a refresh replace the list rather than grow
                        // it.
                        mItemList.clear();
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page marks the end. With 20 requested and 13 returned, paging
                        // completes. A full page of 20 asks for more, and a later empty page then
                        // completes.
                        if (items.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                // getResources throws when the fragment is no longer attached, so the toast is
                // guarded and skipped in that case.
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);
                    // Blank id, account, province and city plus proximity "country" scope the
                    // search to the user's country id, with no type or category filter.
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "biz");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "country");
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", "");
                    params.put("city", "");
                    // The stored coordinates are sent with every page.
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    return params;
                }
            };
            // No retries and the default timeout: a POST search that fails or stalls is reported
            // once through requestFailure and the user must pull to refresh again, so a slow
            // server never yields duplicate pages.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            String url = host + "search";
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                Map<String, String> responseMap = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = jsonObject.getString(key);
                        responseMap.put(key, value);
                    }
                    if ("OK".equals(responseMap.get("status"))) {
                        skip = skip + limit;
                        JSONArray results = new JSONArray(responseMap.get("results"));
                        List<Business> items = fillList(results);
                        // Appends, unlike requestRefresh, so earlier pages stay in place below the
                        // new ones.
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (items.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // As in requestRefresh, a parse error here ends the load-more as failed.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
                try {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "biz");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "country");
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", "");
                    params.put("city", "");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(sr);
        }
    }

    public void reload() {
        // Starts a page-one search through a fresh listener; its results still go into the shared
        // mItemList and header adapter.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String message) {
        // Each call builds a new dialog and overwrites the field. The dialog cannot be cancelled
        // by back or outside touch, so only code can dismiss it.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Turns search hits into Business items. The top-level "_id" becomes the id, and the other
     * fields come from the nested "_source" object.
     */
    private List<Business> fillList(JSONArray array) {
        List<Business> itemList = new ArrayList<>();
        try {
            // A JSONException on any hit ends the loop, and the items parsed before it are
            // returned. A shorter list then makes the caller treat the page as the last.
            for (int i = 0; i < array.length(); i++) {
                Map<String, String> itemMap = new HashMap<>();
                JSONObject jsonObject = array.getJSONObject(i);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    itemMap.put(key, value);
                }
                Business item = new Business();
                item.setId(itemMap.get("_id"));
                // "_source" was stored as text by getString, so it is parsed again to read its
                // fields.
                JSONObject contentObject = new JSONObject(itemMap.get("_source"));
                Iterator<String> contentIterator = contentObject.keys();
                Map<String, String> contentMap = new HashMap<>();
                while (contentIterator.hasNext()) {
                    String key = contentIterator.next();
                    String value = contentObject.getString(key);
                    contentMap.put(key, value);
                }
                item.setAccount(contentMap.get("account"));
                item.setName(contentMap.get("name"));
                item.setDescription(contentMap.get("description"));
                // The logo URL is the s3 base plus "/companies/" plus the image name; a missing
                // "image" key puts the text "null" in the URL.
                item.setLogo(s3 + "/companies/" + contentMap.get("image"));
                itemList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Business> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflating with attachToRoot false leaves attaching the card to the RecyclerView.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, parent, false));
            holder.image = itemView.findViewById(R.id.image);
            holder.item = itemView.findViewById(R.id.item);
            holder.title = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(Business item, int position) {

            holder.title.setText(item.getName());
            holder.description.setText(item.getDescription());
            // Shows a placeholder while loading and a default image on error. RGB_565 uses two
            // bytes per pixel instead of four, and fit waits for the ImageView to be measured
            // before resizing.
            Picasso.get().load(item.getLogo())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.mipmap.default_image)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.image);
            // The listener is set on every bind and captures the current item, so a recycled card
            // opens the business it now shows.
            holder.item.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                intent.putExtra("biz_id", item.getId());
                startActivity(intent);
            });
        }

        /**
         * Keeps the views found in the constructor so bind does not call findViewById again.
         */
        class ViewHolder {
            ImageView image;
            TextView description, title;
            RelativeLayout item;
        }
    }
}

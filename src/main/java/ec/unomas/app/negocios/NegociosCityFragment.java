/*
 * Shows a paged list of Business results from the API "search" endpoint, limited by proximity
 * "city" to the country, province and city saved in the session. onCreate builds a User from the
 * session details and registers the fragment on the application object, and onViewCreated gives
 * mItemList to the adapter. The inner ItemInteractionListener does the paging: requestRefresh sets
 * skip to 0 and replaces the list, while requestMore appends to it. Both POST the same form
 * fields, move skip forward by limit after an OK status, and signal the base listener through
 * requestComplete or requestMore. fillList turns the results array into Business objects, and
 * ItemViewHolder draws each card and opens BusinessProfileActivity when it is tapped.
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

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.City;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.Province;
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

public class NegociosCityFragment extends RecyclerFragment<Business> {

    SessionManager session;

    /**
     * Sent as search_token in every request, so a caller sets it and then calls reload to run a
     * new search.
     */
    public String _search = "";

    private ProgressDialog progressDialog;


    private UNOMAS unomas;

    private FragmentManager fm;

    /**
     * The list the adapter shows: a refresh clears it and fills it again, and requestMore adds to
     * its end.
     */
    private List<Business> mItemList = new ArrayList<>();

    /**
     * Page size: it is sent as the limit field and compared with each page's length to detect the
     * last page.
     */
    private int limit = 20;

    /**
     * Offset of the next page to ask for. It goes back to 0 on refresh and grows by limit after
     * each OK response, so after two full pages it is 40.
     */
    private int skip = 0;

    private String host;

    /**
     * Prefix for logo URLs, which fillList joins with "/companies/" and the image name.
     */
    private String s3;

    /**
     * Filled in onCreate from the session. Its token, location ids and coordinates feed every
     * request's parameters.
     */
    private User usuario = new User();

    public static NegociosCityFragment newInstance() {
        return new NegociosCityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registers this instance on the application object so other code can reach it, for
        // example to call reload. onDestroy removes it again.
        unomas = ((UNOMAS) getActivity().getApplication());
        unomas.negociosCityFragment = NegociosCityFragment.this;

        session = new SessionManager(getContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        // Double.parseDouble throws if lat or lng is missing or not numeric, so the session must
        // hold both numbers before this fragment is created.
        usuario.getProfile().setLat(Double.parseDouble(user.get("lat")));
        usuario.getProfile().setLng(Double.parseDouble(user.get("lng")));

        // Only the ids are set on these objects, because getParams reads nothing else from them.
        Country country = new Country();
        country.setId(user.get("country_id"));
        usuario.getProfile().setCountry(country);

        Province province = new Province();
        province.setId(user.get("province_id"));
        usuario.getProfile().setProvince(province);

        City city = new City();
        city.setId(user.get("city_id"));
        usuario.getProfile().setCity(city);

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager( getActivity() );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration only if it still points here, so a newer instance that
        // registered in the meantime stays reachable.
        if (unomas.negociosCityFragment == this) unomas.negociosCityFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // mItemList is handed to the origin adapter here. The network callbacks then change that
        // list and call getHeaderAdapter().notifyDataSetChanged() to redraw it.
        getOriginAdapter().setItemList( mItemList );
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The adapter maps each Business item to an ItemViewHolder, which inflates the result_card
        // layout.
        return new RecyclerListAdapter() {
            {
                addViewType(
                        Business.class,
                        group -> new ItemViewHolder( group )
                );
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {

        return new ItemInteractionListener();
    }

    public void reload(){
        // A fresh listener runs the same first-page request as pull-to-refresh and writes into the
        // same mItemList and skip.
        new ItemInteractionListener().requestRefresh();
    }

    public void showProgress(String message){
        // Each call builds and shows a new dialog that the user cannot cancel, and the field keeps
        // only the latest one.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued so that getParams sends skip 0 for the first
            // page.
            skip = 0;

            StringBuilder sb = new StringBuilder();
            sb.append(host);
            sb.append("search");
            String url = sb.toString();
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            StringRequest jsonRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                    response -> {
                        // The response can arrive after the fragment is detached. Returning here
                        // keeps the Toast and getResources calls below from running without an
                        // activity.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // Flattens the top-level keys into strings. The results array arrives
                            // as JSON text and is parsed again below.
                            JSONObject a = new JSONObject(response);
                            Iterator<String> iterator = a.keys();
                            Map<String, String> flattenedJson = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                flattenedJson.put(key, a.getString(key));
                            }

                            // A response without a status key is handled as a failure.
                            if("OK".equals(flattenedJson.get("status"))){
                                // Moves to the next page: the first OK response takes skip from 0
                                // to 20, so the next requestMore asks for skip 20.
                                skip += limit;

                                JSONArray rs = new JSONArray(flattenedJson.get("results"));
                                List<Business> list = fillList(rs);

                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page means the end of the data. With limit 20, a page of
                                // 7 completes the list. A page of exactly 20 asks for more, and if
                                // nothing follows, the next response is an empty page that
                                // completes it.
                                if(list.size() < limit){
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                // Shows the server's error field as the message, which is null if
                                // the response has none.
                                Toast.makeText(getActivity(), flattenedJson.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // No detach check here. Instead the Toast is wrapped so that an exception from it,
                // such as getResources failing once the fragment is detached, is swallowed.
                super.requestFailure();

                try{
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                } catch (Exception e){}

            }){
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley calls this when it encodes the request body, so skip and _search are
                    // read at send time rather than when the request was built.
                    Map<String, String>  params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);

                    // Fixed filter values: empty id and account, type biz, every tipo and
                    // category, and proximity limited to the city.
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "biz");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "city");
                    // Location ids come from the session profile built in onCreate, and the
                    // coordinates are sent as decimal strings.
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", usuario.getProfile().getProvince().getId());
                    params.put("city", usuario.getProfile().getCity().getId());
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));

                    // Keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());

                    return params;
                }
            };
            // Zero retries stop Volley from repeating the POST; repeating it could deliver the same
            // page twice. The default timeout lets a stalled request fail.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(jsonRequest);
        }

        @Override
        public void requestMore() {
            StringBuilder sb = new StringBuilder();
            sb.append(host);
            sb.append("search");
            String url = sb.toString();
            Log.e("URL", url);
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());

            StringRequest jsonRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject a = new JSONObject(response);
                            Iterator<String> iterator = a.keys();
                            Map<String, String> flattenedJson = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                flattenedJson.put(key, a.getString(key));
                            }

                            // Same status check as requestRefresh: only "OK" counts as success,
                            // and a response without a status key is a failure.
                            if("OK".equals(flattenedJson.get("status"))){
                                skip += limit;

                                JSONArray rs = new JSONArray(flattenedJson.get("results"));
                                List<Business> list = fillList(rs);
                                // Appends rather than replaces, so rows from earlier pages stay in
                                // place.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if(list.size() < limit){
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(), flattenedJson.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // On a parse error this path logs, reports failure and shows a toast,
                            // like requestRefresh.
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Unlike the refresh error path, this one returns early when detached instead of
                // catching the exception.
                if (getActivity() == null) {
                    return;
                }
                super.requestFailure();

                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

            }){
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", _search);

                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "biz");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "city");
                    params.put("country", usuario.getProfile().getCountry().getId());
                    params.put("province", usuario.getProfile().getProvince().getId());
                    params.put("city", usuario.getProfile().getCity().getId());
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));

                    // Keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.remove("token");
                    Log.e("PARAMS", logged.toString());

                    return params;
                }
            };
            // Same policy as requestRefresh: the default timeout with zero retries, so the POST is
            // sent only once.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(jsonRequest);

        }
    }

    /**
     * Each element is a hit with an _id and a _source object, and each hit becomes a Business with
     * id, account, name, description and logo URL. A JSONException ends the loop but keeps what
     * was built, so a bad third hit returns the first two.
     */
    private List<Business> fillList(JSONArray rs){
        List<Business> list = new ArrayList<>();
        try {
            for(int i = 0; i < rs.length(); i++){
                // Flatten each hit and its _source into string maps
                JSONObject j = rs.getJSONObject(i);
                Iterator<String> iterator = j.keys();
                Map<String, String> flattenedJson = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    flattenedJson.put(key, j.getString(key));
                }

                Business o = new Business();
                o.setId(flattenedJson.get("_id"));

                // _source was stored as text by the flattening above, so it is parsed again to
                // read its fields.
                JSONObject source = new JSONObject(flattenedJson.get("_source"));

                Iterator<String> iterator_source = source.keys();
                Map<String, String> flattenedJson_source = new HashMap<>();
                while (iterator_source.hasNext()) {
                    String key = iterator_source.next();
                    flattenedJson_source.put(key, source.getString(key));
                }

                o.setAccount(flattenedJson_source.get("account"));
                o.setName(flattenedJson_source.get("name"));
                o.setDescription(flattenedJson_source.get("description"));
                // If the image key is missing, string concatenation puts "null" at the end of the
                // URL.
                o.setLogo(s3+"/companies/"+flattenedJson_source.get("image"));

                list.add(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  list;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Business> {
        /**
         * Looks up the four card views once in the constructor so that bind only sets their
         * content.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, parent, false));
            holder.image = (ImageView) itemView.findViewById( R.id.image );
            holder.item = (RelativeLayout) itemView.findViewById( R.id.item );
            holder.title = (TextView) itemView.findViewById( R.id.name );
            holder.description = (TextView) itemView.findViewById( R.id.description );

        }

        @Override
        public void bind(final Business item, int position) {

            holder.title.setText(item.getName());
            holder.description.setText(item.getDescription());

            // RGB_565 stores no alpha and uses half the memory per pixel of ARGB_8888. fit and
            // centerCrop scale the picture to the ImageView's size, the placeholder shows while it
            // loads, and default_image shows if loading fails.
            Picasso.get()
                    .load(item.getLogo())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.mipmap.default_image)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.image);

            // Set again on each bind, so a recycled card opens the profile of the item it shows
            // now, passed as the biz_id extra.
            holder.item.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                intent.putExtra("biz_id", item.getId());
                startActivity(intent);
            });
        }

        class ViewHolder {
            ImageView image;
            RelativeLayout item;
            TextView title;
            TextView description;
        }
    }
}

/*
 * Shows a paged list of job vacancies near the user's stored location, fetched with Volley POSTs
 * to the "search" endpoint and drawn as cards in a RecyclerView. onCreate loads the user id, token
 * and coordinates from SessionManager, and onViewCreated hands the shared mItemList to the
 * adapter. ItemInteractionListener's requestRefresh resets the skip offset and replaces the list,
 * while requestMore appends the next page. Both run each hit through fillList and then report
 * complete, more or failure to the base listener. Tapping a card opens JobPopupFragment with the
 * job and business ids.
 */
package ec.unomas.app.job_vacancies;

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
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.JobPopupFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.models.Job;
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
 * Binds Job items to the base recycler fragment; the base class decides when the listener's
 * refresh and load-more methods run.
 */
public class JobsFragment extends RecyclerFragment<Job> {
    /**
     * Set in onViewCreated and used by the card click listener to show the popup, so clicks must
     * come after the view exists.
     */
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * The one list shown on screen; the network callbacks change it in place and then notify the
     * header adapter, rather than handing over a new list.
     */
    private List<Job> mItemList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private String host;
    private String s3;

    SessionManager session;

    /**
     * Page size sent as "limit" and also used to decide whether another page may exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page; reset to 0 on refresh and raised by limit after each successful
     * page, e.g. 0, then 20, then 40.
     */
    private int skip = 0;

    /**
     * Filled once in onCreate and read when each request builds its parameters.
     */
    private User usuario = new User();

    public static JobsFragment newInstance() {
        return new JobsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        unomas = (UNOMAS) getActivity().getApplication();

        session = new SessionManager(getContext());
        // The session must hold numeric "lat" and "lng" strings; Double.parseDouble throws on a
        // null or non-numeric value, so onCreate fails before the fragment can be shown.
        HashMap<String, String> timeline = session.getUserDetails();

        usuario.setId(timeline.get("_id"));
        usuario.setAuthToken(timeline.get("auth_token"));
        usuario.getProfile().setLat(Double.parseDouble(timeline.get("lat")));
        usuario.getProfile().setLng(Double.parseDouble(timeline.get("lng")));

        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Must run before any fetch result arrives, so that additions to mItemList reach the
        // adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Swaps in a custom converter for how pull distance maps to the refresh indicator.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Registers ItemViewHolder as the holder for every Job item, so any Job in the
                // list is drawn as a result_card.
                addViewType(Job.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected RecyclerFragment<Job>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Resets skip through requestRefresh and, on success, replaces the rows; it runs on a new
     * listener instance rather than the one made by createInteraction.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();

    }

    /**
     * Inflates one result_card per holder and looks its views up once in the constructor; bind
     * only fills them.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Job> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.result_card, parent, false));
            holder.image = itemView.findViewById(R.id.image);
            holder.item = itemView.findViewById(R.id.item);
            holder.title = itemView.findViewById(R.id.name);
            holder.description = itemView.findViewById(R.id.description);
        }

        @Override
        public void bind(@NonNull Job item, int position) {
            holder.job = item;
            holder.title.setText(item.getCargo());
            holder.description.setText(item.getDescription());

            // Without a logo the row's pending load is dropped and the image cleared, so a recycled
            // ImageView does not keep the previous row's logo.
            if (item.getBiz().getLogo() != null && !item.getBiz().getLogo().equals("")) {
                Picasso.get()
                        .load(s3 + "/companies/" + item.getBiz().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);
            } else {
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

            // The click handler reads the Job back from the tag, so a recycled view always opens
            // the job it is bound to now.
            holder.item.setTag(item);
            holder.item.setOnClickListener(v -> {
                Job job = (Job) v.getTag();
                JobPopupFragment jobPopupFragment = new JobPopupFragment();

                Bundle data = new Bundle();
                data.putString("id", job.getId());
                data.putString("biz_id", job.getBiz().getId());
                // Besides the job and business ids, the popup is asked to show the location.
                data.putBoolean("show_loc", true);
                jobPopupFragment.setArguments(data);

                jobPopupFragment.show(fm, "job_popup");
            });
        }

        /**
         * Plain cache of the card's views plus the bound Job, kept so bind does not search the
         * view tree again.
         */
        class ViewHolder {
            RelativeLayout item;
            Job job;
            ImageView image;
            TextView title;
            TextView description;
        }
    }

    public void showProgress(String message) {
        // A new dialog is built on every call and replaces the previous reference in
        // progressDialog.
        progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither the back key nor a touch outside closes it, so only code that calls dismiss can
        // remove it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds Job rows from a search hits array; a JSONException or IllegalStateException skips
     * only that entry and the loop goes on with the next one.
     */
    private List<Job> fillList(JSONArray results) {
        List<Job> list = new ArrayList<Job>();
        JSONObject json_data = null;
        for (int i = 0; i < results.length(); i++) {
            try {
                json_data = results.getJSONObject(i);

                // Every value is read with getString, so a nested object such as "_source" becomes
                // its JSON text and is parsed again below.
                Iterator<String> iter1 = json_data.keys();
                Map<String, String> json1 = new HashMap<>();
                while (iter1.hasNext()) {
                    String k = iter1.next();
                    String v = json_data.getString(k);
                    json1.put(k, v);
                }

                Job job = new Job();
                String idc = json1.get("_id");
                // The id is the part after the first "@"; for example "job@5f1a" gives "5f1a".
                String[] id = idc.split("@");
                job.setId(id[1]);

                // Re-parses the flattened "_source" text; a missing key gives null here and the
                // JSONObject constructor throws, which skips this hit.
                JSONObject jsource = new JSONObject(json1.get("_source"));

                Iterator<String> iter2 = jsource.keys();
                Map<String, String> json2 = new HashMap<>();
                while (iter2.hasNext()) {
                    String k = iter2.next();
                    String v = jsource.getString(k);
                    json2.put(k, v);
                }

                job.setCargo(json2.get("cargo"));
                job.setDescription(json2.get("description"));

                Business business = new Business();
                business.setId(json2.get("biz_id"));
                business.setName(json2.get("name"));
                // The business logo comes from the hit's "image" field and is later loaded under
                // the companies path of the s3 base.
                business.setLogo(json2.get("image"));

                BusinessType businessType = new BusinessType();
                businessType.setCode(json2.get("tipo"));
                business.setBusinessType(businessType);

                // location is stored as [lng, lat]
                JSONArray loc = new JSONArray(json2.get("location"));
                // Coordinates are read and compared by value; getDouble also reads an integer
                // element.
                double lat = (loc.getDouble(1) != loc.getDouble(0)) ? loc.getDouble(1) : 0.00;
                // Both elements equal sets both coordinates to 0.00; otherwise [-78.5, -0.2] gives
                // lat -0.2 and lng -78.5.
                double lng = (loc.getDouble(1) != loc.getDouble(0)) ? loc.getDouble(0) : 0.00;
                business.setLat(lat);
                business.setLng(lng);

                job.setBiz(business);

                list.add(job);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Skipped entries are absent from this list, so its size can be smaller than
        // results.length().
        return list;

    }

    /**
     * Both methods build the same POST and differ only in whether skip is reset and whether
     * mItemList is cleared before the new page is added.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {

            // getParams is read when Volley sends the request, so this reset makes the refresh ask
            // for the first page.
            skip = 0;

            String url = host + "search";
            Log.e("URL", url);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest req = new StringRequest(Request.Method.POST, url,
                    (Response.Listener<String>) response -> {
                        // Drops the response once the fragment is detached, since the Toast and
                        // getResources calls below need an attached activity.
                        if (getActivity() == null) return;
                        try {
                            JSONObject j = new JSONObject(response);

                            Iterator<String> iter = j.keys();
                            Map<String, String> json = new HashMap<>();
                            while (iter.hasNext()) {
                                String k = iter.next();
                                String v = j.getString(k);
                                json.put(k, v);
                            }

                            // A response without "status" is handled as a failure.
                            if ("OK".equals(json.get("status"))) {
                                // Advanced only on success, so a failed refresh leaves skip at 0
                                // and the next load starts from the beginning.
                                skip += limit;
                                JSONArray results = new JSONArray(json.get("results"));
                                List<Job> list = fillList(results);
                                // Clearing here, after a good response, keeps the old rows visible
                                // when the refresh fails.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Uses the raw hit count, not the parsed list size, so entries
                                // dropped by fillList still count toward a full page; with limit
                                // 20, 20 hits ask for more and 19 end paging.
                                if (results.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // Shows the server's "error" text, which may be null when the
                                // response has no such key.
                                Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // Reached when the body or its "results" text is not valid JSON; the
                            // user sees the generic connection message.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    },
                    (Response.ErrorListener) error -> {
                        // Network errors and timeouts end the request as a failure without a
                        // message to the user.
                        super.requestFailure();
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // Empty filters and "all" categories leave the search limited only by type
                    // "job" and nearness to the user's coordinates.
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "job");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    // The session coordinates are sent as decimal strings, e.g. -0.18 becomes
                    // "-0.18".
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.put("token", "***");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };

            // Default timeout with zero retries: each search is sent exactly once and is never
            // resent after a failure.
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            queue.add(req);
        }

        @Override
        public void requestMore() {

            // Unlike requestRefresh, skip is left as is, so this asks for the page after the last
            // successful one.
            String url = host + "search";
            Log.e("URL", url);

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest req = new StringRequest(Request.Method.POST, url,
                    (Response.Listener<String>) response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject j = new JSONObject(response);

                            Iterator<String> iter1 = j.keys();
                            Map<String, String> json = new HashMap<>();
                            while (iter1.hasNext()) {
                                String k = iter1.next();
                                String v = j.getString(k);
                                json.put(k, v);
                            }

                            if ("OK".equals(json.get("status"))) {
                                // With limit 20 and skip 20 sent, a good response moves skip to 40
                                // for the next call.
                                skip += limit;
                                JSONArray results = new JSONArray(json.get("results"));
                                List<Job> list = fillList(results);
                                // Appends without clearing, so rows from earlier pages stay in
                                // place.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Same page-size test as in requestRefresh: fewer hits than limit
                                // means there are no more pages.
                                if (results.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                // A failed page leaves skip unchanged, so a later requestMore asks
                                // for the same offset again.
                                super.requestFailure();
                                Toast.makeText(getActivity(), json.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            // Reports a body that cannot be parsed the same way a refresh does.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }

                    },
                    (Response.ErrorListener) error -> {
                        super.requestFailure();
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search_token", "");
                    params.put("id", "");
                    params.put("account", "");
                    params.put("type", "job");
                    params.put("tipo", "all");
                    params.put("category", "all");
                    params.put("proximity", "near");
                    params.put("country", "");
                    params.put("province", "");
                    params.put("city", "");
                    params.put("lat", String.valueOf(usuario.getProfile().getLat()));
                    params.put("lng", String.valueOf(usuario.getProfile().getLng()));
                    // keep the auth token out of the log
                    Map<String, String> logged = new HashMap<>(params);
                    logged.put("token", "***");
                    Log.e("PARAMS", logged.toString());
                    return params;
                }
            };

            // Same single-attempt policy as the refresh request, with no retry after a failure.
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));

            queue.add(req);
        }


    }
}

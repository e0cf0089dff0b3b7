/*
 * Shows a paged list of bonus payments, fetched from the server with Volley and drawn one row per
 * Pago. The paging state lives in the fragment's own fields: the page size, the offset and the
 * list handed to the adapter. Because of that, the listener built by createInteraction and any
 * fresh one made by reload work on the same data. A refresh resets the offset, sends a POST with
 * the stored auth token and replaces the list, while a load-more appends the next page. Each
 * successful page moves the offset on by the page size, and requests are tagged with the fragment
 * so onDestroy can cancel them.
 */
package ec.unomas.app.pagos;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Pago;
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

public class BonosFragment extends RecyclerFragment<Pago> {

    private FragmentActivity activity;
    private FragmentManager fm;

    private String s3;
    private String host;
    /**
     * Holds the dialog most recently built by showProgress; each call creates a new dialog and
     * replaces this reference.
     */
    private ProgressDialog progressDialog;
    /**
     * Rows shown by the list. It is passed to the adapter in onViewCreated, then cleared, refilled
     * or appended to by the response handlers, which notify the header adapter after each change.
     */
    private List<Pago> mItemList = new ArrayList<>();
    /**
     * Page size. It is sent as the limit parameter and compared with the number of built items to
     * decide whether another page may exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page. requestRefresh resets it to 0 and each successful page raises it by
     * limit, so with limit 20 the requests carry skip 0, 20, 40 and so on.
     */
    private int skip = 0;
    /**
     * Carries only the auth token copied from the session. getParams sends it as the token
     * parameter of every request.
     */
    private User usuario = new User();
    private UNOMAS unomas;
    SessionManager session;

    public static BonosFragment newInstance() {
        return new BonosFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Publishes this instance on the application object; onDestroy removes it again.
        unomas.pagosListFragment = this;
        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        // A missing auth_token entry leaves the token null, and that null is what getParams later
        // puts in the request.
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host     = getString(R.string.api_url);
        s3       = getString(R.string.s3);
    }
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        // Answers still on their way would reach a detached fragment.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
        // Cleared only when the field still names this instance, so a newer BonosFragment that
        // registered itself in its own onCreate keeps its entry.
        if (unomas.pagosListFragment == this) unomas.pagosListFragment = null;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();
        // The adapter gets the fragment's list before any request completes, so the view starts
        // empty until a response fills it.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps Pago items to ItemViewHolder, so every row of this list is inflated from
                // list_pagos.
                addViewType(Pago.class, (viewGroup) -> new ItemViewHolder(viewGroup));
            }
        };
    }
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a refresh through a new listener rather than the one from createInteraction. Since
     * the offset and the list live in the fragment, both listeners act on the same data.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }
    
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued. getParams is called by Volley when it builds the
            // body, so it sends skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String QUERY_URL = host + "network/pagos/bonos";
            Log.e("URL", QUERY_URL);
            StringRequest request = new StringRequest(
                Request.Method.POST,
                QUERY_URL,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonRootObject;
                        try {
                            // Each top-level value is copied in its string form, so the bonos
                            // array becomes JSON text that is parsed again below. A body that is
                            // not a JSON object ends in the JSONException branch.
                            jsonRootObject = new JSONObject(response);
                            Iterator<String> keys = jsonRootObject.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                data.put(key, jsonRootObject.getString(key));
                            }
                            // A response with no "status" key is handled as a failure.
                            if ("OK".equals(data.get("status"))) {
                                // Advanced before the page is handled so the next requestMore asks
                                // for the following page, e.g. from 0 to 20 after the first
                                // refresh.
                                skip = skip + limit;
                                JSONArray jsonArray = null;
                                jsonArray = new JSONArray(data.get("bonos"));
                                List<Pago> bonos = fillList(jsonArray);

                                // A refresh replaces the whole list rather than appending, so
                                // earlier pages are dropped.
                                mItemList.clear();
                                mItemList.addAll(bonos);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page ends paging: with limit 20, a page of 7 calls
                                // requestComplete, while a full page of 20 leaves more to load.
                                // The count is of the Pagos fillList built, not of the raw array.
                                if (bonos.size() < limit) {
                                    requestComplete();
                                } else {
                                    // Calls the base InteractionListener.requestMore, not the
                                    // override below, so this line by itself sends no request.
                                    ItemInteractionListener.super.requestMore();
                                }
                            } else {
                                requestFailure();
                                // Any status other than OK shows the server's error text after the
                                // load is marked failed.
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailure();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
                    return params;
                }
            };
            // Default timeout with zero retries and zero backoff, so a timed-out POST is reported
            // once through the error listener and not sent again.
            request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
            // The tag is the fragment itself, the same object that onDestroy passes to cancelAll.
            request.setTag(BonosFragment.this);
            queue.add(request);
        }
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String QUERY_URL = host + "network/pagos/bonos";
            StringRequest request = new StringRequest(
                Request.Method.POST,
                QUERY_URL,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonRootObject;
                        try {
                            jsonRootObject = new JSONObject(response);
                            Iterator<String> keys = jsonRootObject.keys();
                            Map<String, String> data = new HashMap<String, String>();
                            while(keys.hasNext()) {
                              String key = keys.next();
                              data.put(key, jsonRootObject.getString(key));
                            }
                            if ("OK".equals(data.get("status"))) {
                                skip = skip + limit;
                                JSONArray jsonArray = null;
                                jsonArray = new JSONArray(data.get("bonos"));
                                List<Pago> bonos = fillList(jsonArray);

                                // Appends, unlike the refresh path, so the list grows by one page
                                // per successful call: after pages of 20 and 20 it holds 40 rows.
                                mItemList.addAll(bonos);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (bonos.size() < limit) {
                                   requestComplete();
                                } else {
                                    ItemInteractionListener.super.requestMore();
                                }
                            } else {
                                requestFailure();
                                Toast.makeText(activity, data.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailure();
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();

                    }
                })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
            request.setTag(BonosFragment.this);
            queue.add(request);
        }
    }

    /**
     * Builds one Pago per array element from the string forms of its fields. The try wraps the
     * whole loop, so a JSONException on one element stops the loop and returns only the Pagos
     * built before it. A missing bono throws NullPointerException and a non-numeric one throws
     * NumberFormatException; neither is caught here or by the callers' JSONException handlers.
     */
    private List<Pago> fillList(JSONArray jsonArray) {
        List<Pago> pagos = new ArrayList<>();
        try {
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                Iterator<String> keys = jsonObject.keys();
                Map<String, String> data = new HashMap<String, String>();
                while(keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, jsonObject.getString(key));
                }
                Pago pago = new Pago();
                pago.setCierre(data.get("cierre"));
                pago.setTipo(data.get("tipo"));
                pago.setBono(Double.parseDouble(data.get("bono")));
                pago.setEstado(data.get("estado"));
                pagos.add(pago);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pagos;
    }
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pago> {
        /**
         * View references are looked up once in the constructor so bind only sets text.
         */
        class ViewHolder {
            Pago pago;
            LinearLayout item;
            TextView cierre;
            TextView tipo;
            TextView bono;
            TextView estado;
        }
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated with the fragment's activity; the false argument leaves attaching the row
            // to the RecyclerView.
            super(LayoutInflater.from(activity).inflate(R.layout.list_pagos, parent, false));
            holder.item     = (LinearLayout) itemView.findViewById(R.id.item);
            holder.cierre   = (TextView) itemView.findViewById(R.id.cierre);
            holder.tipo     = (TextView) itemView.findViewById(R.id.tipo);
            holder.bono     = (TextView) itemView.findViewById(R.id.bono);
            holder.estado   = (TextView) itemView.findViewById(R.id.estado);
        }

        @Override
        public void bind(final Pago pago, int position) {
            holder.pago   = pago;
            
            holder.cierre.setText(pago.getCierre());
            holder.tipo.setText(pago.getTipo());
            // Two decimals with grouping in the default locale, e.g. 1234.5 becomes 1,234.50 USD
            // in an English locale.
            holder.bono.setText(String.format("%,.2f", pago.getBono())+ " USD");
            holder.estado.setText(pago.getEstado());
        }
    }


    /**
     * Shows an indeterminate dialog with a transparent window background. Neither the back key nor
     * a touch outside dismisses it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

}

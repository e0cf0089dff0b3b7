/*
 * Shows the signed-in user's preventa order history as a paged list. Each page comes from POSTing
 * the session's auth token with limit and skip to the preventa/history endpoint. onCreate reads
 * the token and API host and registers the fragment on the application object; onDestroy removes
 * that registration. The inner listener's refresh callback replaces the rows with the first page,
 * its load-more callback appends the next page, and both advance skip by limit only on an OK
 * response. fillList turns each JSON order into a Pedido, and ItemViewHolder shows its code,
 * rounded total and age, and opens the order on tap.
 */
package ec.unomas.app.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.User;
import ec.unomas.app.network.AccionesTransactionsFragment;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventaFragment extends RecyclerFragment<Pedido> {
    private FragmentManager fm;
    private UNOMAS unomas;
    private String host;
    SessionManager session;
    /**
     * Rows shown in the list: handed to the origin adapter in onViewCreated, and every change made
     * to it here is followed by notifyDataSetChanged on the header adapter.
     */
    private List<Pedido> mItemList = new ArrayList<>();
    private String s3 = "";
    /**
     * Page size sent to the server, and also the threshold for deciding whether another page may
     * exist.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request: reset to 0 by reload and refresh, then advanced by limit
     * after each OK page, e.g. 0, then 20, then 40.
     */
    private int skip = 0;
    private User usuario = new User();

    public static AccionesTransactionsFragment newInstance() {
        return new AccionesTransactionsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // The registration is undone in onDestroy, but only while this instance is still the
        // registered one.
        unomas.preventaFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here and sent by getParams of every history request.
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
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
        // The identity check means that destroying an older instance does not unregister a newer
        // one that has already replaced it.
        if (unomas.preventaFragment == this) unomas.preventaFragment = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every Pedido item in the list is bound through ItemViewHolder.
                addViewType(Pedido.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Empties the rows and the offset at once, so the list clears before the network answers, then
     * starts a first-page request through a new listener instance.
     */
    public void reload(){
        skip = 0;
        mItemList.clear();
        getHeaderAdapter().notifyDataSetChanged();
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // A refresh always asks for the first page, so skip must be 0 before the request is
            // queued and getParams reads it.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            final String url = host+"preventa/history";
            Log.e("URL", url);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A response that arrives after the fragment has left its activity is
                        // dropped, because the Toast and getResources calls below need an attached
                        // fragment.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Iterator<String> keys = jsonObj.keys();
                            Map<String, String> m = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every top-level value is taken as text, so the pedidos array
                                // arrives as a JSON string and is parsed a second time below.
                                m.put(key, jsonObj.getString(key));
                            }
                            if("OK".equals(m.get("status"))){
                                skip = skip + limit;
                                JSONArray pedidos = new JSONArray(m.get("pedidos"));
                                List<Pedido> data = fillList(pedidos);
                                // The old rows are cleared only after an OK status, so a refresh
                                // that fails or returns an error leaves the current list on
                                // screen.
                                mItemList.clear();
                                mItemList.addAll(data);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page marks the end: with limit 20, a 20-item page leads
                                // to requestMore and a 7-item page to requestComplete. Both calls
                                // reach the base InteractionListener methods, not this class's
                                // overrides.
                                if(data.size() < limit) {
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            }else{
                                // A non-OK status reports failure and shows the server's error
                                // text as a toast.
                                super.requestFailure();
                                Toast toast = Toast.makeText(getActivity(), m.get("error"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, error -> {
                        // Volley errors such as timeouts only report failure and show no message.
                        super.requestFailure();
                    }) {
                @Override
                protected Map<String, String> getParams()
                {
                    // The body is built when Volley sends the request, so it carries the skip
                    // value at that moment.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout with no retries, so Volley sends this request once and does not
            // repeat it.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            queue.add(stringRequest);
        }

        // load more
        @Override
        public void requestMore() {
            // Loads the page at the current skip and appends it, without resetting skip or
            // clearing rows. Example: 45 orders come in as pages of 20, then 20, then 5, and the
            // last short page ends loading.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            final String url = host+"preventa/history";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Iterator<String> keys = jsonObj.keys();
                            Map<String, String> m = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                m.put(key, jsonObj.getString(key));
                            }
                            if("OK".equals(m.get("status"))){
                                skip = skip + limit;
                                JSONArray pedidos = new JSONArray(m.get("pedidos"));
                                List<Pedido> data = fillList(pedidos);
                                // New rows are added after the existing ones, which keeps the
                                // server's order across pages.
                                mItemList.addAll(data);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(data.size() < limit) {
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast toast = Toast.makeText(getActivity(), m.get("error"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, error -> {
                        super.requestFailure();
                    }) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // As in refresh, no retries are allowed, so each page request is sent once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
            queue.add(stringRequest);
        }


    }

    /**
     * Builds one Pedido per array element, in order. A JSONException stops the loop, and the
     * orders parsed before it are still returned.
     */
    private List<Pedido> fillList(JSONArray result) {
        List<Pedido> list = new ArrayList<>();
        try {
            // Each field is read with getString, so numbers arrive as text; "importeTotal" is read
            // with Utils.toDouble, so a missing or non-numeric total becomes 0 and the price is hidden.
            for (int i = 0; i < result.length(); i++) {
                JSONObject jsonObj = result.getJSONObject(i);
                Iterator<String> keys = jsonObj.keys();
                Map<String, String> m = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    m.put(key, jsonObj.getString(key));
                }
                Pedido p = new Pedido();
                p.setId(m.get("id"));
                p.setCode(m.get("code"));
                p.setImage(m.get("image"));
                p.setDescription(m.get("description"));
                p.setMoneda(m.get("moneda"));
                p.setFecha(m.get("fecha"));
                p.setCreated(m.get("created"));
                p.setImporteTotal(Utils.toDouble(m.get("importeTotal")));
                list.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {
        /**
         * The views are looked up once per row view and reused by every later bind.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder{
            TextView name;
            TextView price;
            TextView created;
            RelativeLayout item;
            Pedido pedido;
        }

        ItemViewHolder(ViewGroup parent) {
            // The list_preventa layout is inflated without attaching it, because the RecyclerView
            // attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_preventa, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.price = itemView.findViewById(R.id.price);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Pedido contact, int position) {
            holder.pedido = contact;
            holder.name.setText(contact.getCode());
            if(contact.getImporteTotal() > 0) {
                holder.price.setVisibility(View.VISIBLE);
                // BigDecimal.valueOf(double) takes the double's decimal text, then rounds it half-up
                // to two decimals, e.g. 12.345 shows as 12.35.
                holder.price.setText(BigDecimal.valueOf(contact.getImporteTotal()).setScale(2, RoundingMode.HALF_UP).toString() + " " + contact.getMoneda());
            }else{
                holder.price.setVisibility(View.GONE);
            }
            // The age shown is computed from fecha, not from the created field.
            holder.created.setText(Utils.timeAgo(contact.getFecha()));

            // The click listener is set again on each bind, so a recycled row opens the order it
            // now shows, passed to OrdersActivity as order_id.
            holder.item.setOnClickListener(v -> {
                Intent i = new Intent(getActivity().getApplicationContext(), OrdersActivity.class);
                i.putExtra("order_id", contact.getId());
                startActivity(i);
            });
        }
    }
}

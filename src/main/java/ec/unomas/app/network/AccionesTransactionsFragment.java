/*
 * Lists the user's WNR share movements in pages of 20 from the acciones/transactions endpoint.
 * Pulling to refresh resets the offset and replaces the list, while scrolling appends the next
 * page. The fragment registers itself on the application object while it lives, so another screen
 * can call reload. Each row shows the other party's name, the amount in WNR, a received or sent
 * label and the date.
 */
package ec.unomas.app.network;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import ec.unomas.app.models.Transaction;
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
 * The user's WNR share movements, paged from acciones/transactions: who sent or received them,
 * the amount and the date. AccionesWinnerActivity reloads it after a send.
 */
public class AccionesTransactionsFragment extends RecyclerFragment<Transaction> {

    private final List<Transaction> mItemList = new ArrayList<>();
    private UNOMAS unomas;
    private String host;
    private final User usuario = new User();
    /**
     * Page size sent as "limit"; a page shorter than this ends paging.
     */
    private final int limit = 20;
    /**
     * Offset of the next page. It is reset to 0 on refresh and moved forward by limit after every
     * OK answer.
     */
    private int skip = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // The application field points at this instance so reload can be reached from outside
        // while the fragment exists.
        unomas.accionesTransactionsFragment = this;
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        usuario.setAuthToken(session.getUserDetails().get("auth_token"));
        host = getString(R.string.api_url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points to this instance, so a newer instance that registered
        // since is left in place.
        if (unomas.accionesTransactionsFragment == this) unomas.accionesTransactionsFragment = null;
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter keeps a reference to mItemList itself, so later additions to this list show
        // up after notifyDataSetChanged.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Maps Transaction items to ItemViewHolder rows.
        return new RecyclerListAdapter() {{
            addViewType(Transaction.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a refresh from offset 0, replacing the list with the newest page.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the response array into transactions. The counterpart's full name is stored as the
     * user's first name. A row missing any field stops parsing at that row, and the rows before it
     * are still returned.
     */
    private List<Transaction> fillList(JSONArray array) {
        List<Transaction> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Transaction transaction = new Transaction();
                transaction.setId(row.getString("id"));
                transaction.setType(row.getString("type"));
                transaction.setValue(row.getString("value"));
                transaction.setCreated(row.getString("created"));
                User user = new User();
                user.setFirstName(row.getString("fullname"));
                transaction.setUser(user);
                list.add(transaction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transaction> {
        private final TextView name, value, source, created;

        ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, parent, false));
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.value);
            source = itemView.findViewById(R.id.source);
            created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Transaction transaction, int position) {
            name.setText(transaction.getUser().getFirstName());
            // Example: a value of "15" shows as "15 WNR".
            value.setText(transaction.getValue() + " WNR");
            // "in" for shares received, anything else for shares sent
            if (transaction.getType().equals("in")) {
                source.setText(getResources().getString(R.string.received));
                source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else {
                source.setText(getResources().getString(R.string.enviado));
                source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            created.setText(transaction.getCreated());
        }
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Refresh starts again from offset 0; the old rows are removed only once the new page
            // arrives.
            skip = 0;
            load(true);
        }

        @Override
        public void requestMore() {
            load(false);
        }

        /**
         * Posts token, limit and skip. getParams is called when the request is sent, so it reads
         * skip at that moment.
         */
        private void load(boolean refresh) {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, host + "acciones/transactions", response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    // Every top-level value is read as a string; the "transactions" array is
                    // parsed again from its string form below.
                    Iterator<String> keys = obj.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, obj.getString(key));
                    }
                    if ("OK".equals(map.get("status"))) {
                        // Example: starting from skip 0 and receiving 20 rows, skip becomes 20 and
                        // the base class is told more can be loaded. Receiving 7 rows calls
                        // requestComplete, which ends paging.
                        skip = skip + limit;
                        List<Transaction> list = fillList(new JSONArray(map.get("transactions")));
                        // On refresh the old rows are dropped only now, after a successful answer,
                        // so a failed refresh leaves the old list on screen.
                        if (refresh) mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (list.size() < limit) super.requestComplete();
                        else super.requestMore();
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout, with no retries.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }
    }
}

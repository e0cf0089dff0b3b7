/*
 * Shows a paged list of PayPal transfers, loaded by POST from the API path "paypal/transfers"
 * through a RecyclerFragment whose interaction listener drives pull-to-refresh and load-more.
 * onCreate reads the auth token from the session and biz_id and type from the hosting activity's
 * intent, and every request sends these along with the shared limit and skip counters. Each
 * response is parsed into mItemList, the same list onViewCreated gives the adapter, and the header
 * adapter is then notified so rows redraw. Long-pressing a NUEVO row that is not taken opens a
 * confirmation dialog, and confirming posts a cancel request and reloads the list. Every request
 * is tagged with the fragment, so onDestroy can cancel the ones still queued.
 */
package ec.unomas.app.banks;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.PayPalTransfer;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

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

public class TransferenciasPayPalFragment extends RecyclerFragment<PayPalTransfer> {

    /**
     * Sent as the "type" parameter on list requests; the value "biz" also makes list and cancel
     * requests send biz_id.
     */
    public String _type;
    private String _biz_id;
    /**
     * This one list instance is handed to the adapter in onViewCreated and is then only cleared
     * and refilled in place, so the adapter always sees the current rows.
     */
    private List<PayPalTransfer> mItemList = new ArrayList<>();
    private FragmentManager fm;
    private FragmentActivity activity;
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    private String host;

    // Session Manager Class
    SessionManager session;

    /**
     * Page size sent as "limit"; a response with fewer transfers than this is taken as the last
     * page.
     */
    private int limit = 20;
    /**
     * Offset of the next page: refresh resets it to 0 and each OK response adds limit, so after a
     * full first page of 20 the next load-more sends skip=20.
     */
    private int skip = 0;

    /**
     * Only the auth token is set here, and it is read back by every getParams below.
     */
    private User usuario = new User();

    public static TransferenciasPayPalFragment newInstance() {
        return new TransferenciasPayPalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment on the application object, so other code holding the application
        // can reach it, for example to reload.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.transferenciasPayPalFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host = getString(R.string.api_url);
        // Both extras come from the activity's intent, so they stay the same for this fragment's
        // whole life.
        _biz_id = activity.getIntent().getStringExtra("biz_id");
        _type = activity.getIntent().getStringExtra("type");
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Rows are laid out one under another in a single vertical list.
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the registration only if it still points here, so a newer fragment that has
        // already registered itself is left in place.
        if (unomas.transferenciasPayPalFragment == this) {
            unomas.transferenciasPayPalFragment = null;
        }
        // Cancels every queued request tagged with this fragment, so no response callback touches
        // the fragment or its dialog after it is gone.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();
        // Binds the shared list before any load has finished; later loads fill this same list and
        // then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @SuppressWarnings("unchecked")
    @Override
    public RecyclerListAdapter createAdapter() {
        // PayPalAdapter needs this fragment because ItemViewHolder is an inner class created
        // through the fragment instance.
        return new PayPalAdapter(this);
    }

    @Override
    protected InteractionListener createInteraction() {
        // This listener does the network loads for refresh and load-more.
        return new TransferenciasPayPalFragment.ItemInteractionListener();
    }

    public void reload(){
        // Builds a fresh listener and runs its refresh: skip goes back to 0 and the list is
        // replaced with the first page, as on a pull to refresh.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts each JSON object into a PayPalTransfer. An object that throws a JSONException is
     * skipped, and the items after it are still returned.
     */
    private List<PayPalTransfer> fillList(final JSONArray results) {
        List<PayPalTransfer> items = new ArrayList<>();
        for (int n = 0; n < results.length(); n++) {
            try {
                PayPalTransfer p = new PayPalTransfer();
                JSONObject object = results.getJSONObject(n);
                Iterator<String> iter = object.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns non-string values into text, so a numeric amount like 12.5
                    // arrives as "12.5" and is parsed back into a double below.
                    String value = object.getString(key);
                    map.put(key, value);
                }

                p.setId(map.get("id"));
                p.setEmail(map.get("email"));
                p.setTransactionId(map.get("transaction_id"));
                p.setAmount(Double.parseDouble(map.get("amount")));
                p.setEstado(map.get("estado"));
                // Only the text "1" marks a transfer as taken; any other value, such as "0", gives
                // false.
                p.setTaken(map.get("taken").equals("1"));
                p.setEmployeeId(map.get("employee_id"));
                p.setTransferedAt(map.get("transfered_at"));
                items.add(p);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Inner class of the fragment so that it can use activity, getResources and
     * showCancelWesternBox directly.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<PayPalTransfer> {
        /**
         * Views are looked up once in the constructor and kept here, so bind does no view
         * searches.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView tranfered;
            TextView estado;
            TextView amount;
        }

        ItemViewHolder(final ViewGroup parent) {
            // The parent is passed only for layout parameters; attachToRoot is false because
            // RecyclerView attaches the row itself.
            super(LayoutInflater.from(activity).inflate(R.layout.list_western, parent, false));
            this.holder.item = itemView.findViewById(R.id.item);
            this.holder.name = itemView.findViewById(R.id.name);
            this.holder.tranfered = itemView.findViewById(R.id.tranfered);
            this.holder.estado = itemView.findViewById(R.id.estado);
            this.holder.amount = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final PayPalTransfer item, int position) {
            this.holder.name.setText(item.getEmail());
            this.holder.tranfered.setText(item.getTransferedAt());
            // The double is turned into a BigDecimal from its decimal text and then rounded
            // half-up to 2 decimals. For example, 12.5 is shown as "12.50 USD".
            BigDecimal b = BigDecimal.valueOf(item.getAmount());
            b = b.setScale(2, RoundingMode.HALF_UP);
            this.holder.amount.setText(b.toString() + " USD");
            this.holder.estado.setText(item.getEstado());
            // Each known state gets its own label background; any other state text falls through
            // to the success label.
            if(item.getEstado().equals("NUEVO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }else if(item.getEstado().equals("CANCELADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if(item.getEstado().equals("RECHAZADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if(item.getEstado().equals("REEMBOLSADO")){
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                this.holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            // Only NUEVO transfers can be cancelled; other rows are given a listener that returns
            // false, because recycled holders would otherwise keep a cancel listener left over
            // from an earlier NUEVO row.
            if(item.getEstado().equals("NUEVO")){
                this.holder.item.setOnLongClickListener(v -> {
                    // A taken transfer only shows a toast, and returning false leaves the long
                    // press unconsumed.
                    if(item.isTaken()){
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.in_transfer_process), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        showCancelWesternBox(item);
                        return true;
                    }
                });
            } else {
                this.holder.item.setOnLongClickListener(v -> false);
            }
        }
    }

    /**
     * Refresh and load-more build the same POST request and differ only in resetting skip and in
     * replacing rather than appending the rows.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Resetting before the request is queued makes getParams send skip=0, so the first
            // page is fetched.
            skip = 0;

            RequestQueue que = HelperUtil.getRequestQueue(activity);
            String url = host + "paypal/transfers";
            Log.e("URL", url);

            // StringRequest para que me lea el response json
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    // The top-level fields are flattened into strings, so the "transfers" array
                    // arrives as its JSON text and is parsed again below.
                    JSONObject object = new JSONObject(response);
                    Iterator<String> iter = object.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = object.getString(key);
                        map.put(key, value);
                    }

                    // A response without a "status" key is handled as a failure.
                    if ("OK".equals(map.get("status"))) {
                        // Advances the offset only on success, so a failed page is asked for again
                        // with the same skip.
                        skip += limit;
                        JSONArray tr = new JSONArray(map.get("transfers"));
                        List<PayPalTransfer> items = fillList(tr);
                        // Clearing and refilling in place keeps the adapter bound to this list.
                        mItemList.clear();
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging: 13 of 20 calls requestComplete, and exactly 20
                        // calls the base requestMore, not this override. If the next page then
                        // comes back empty, it ends paging there.
                        if (tr.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A non-OK status shows the server's "error" text as the toast.
                        super.requestFailure();
                        Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("token", usuario.getAuthToken());
                    p.put("limit", String.valueOf(limit));
                    p.put("skip", String.valueOf(skip));
                    // Both branches send type; only "biz" adds biz_id.
                    if(_type.equals("biz")){
                        p.put("biz_id", _biz_id);
                        p.put("type", _type);
                    } else {
                        p.put("type", _type);
                    }

                    return p;
                }
            };
            // Volley's default timeout with zero retries and no backoff: a stalled server fails the
            // read instead of holding it for ever.
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;// library default timeout
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);

            jsonObjReq.setRetryPolicy(policy);
            // The tag is what lets onDestroy cancel this request.
            jsonObjReq.setTag(TransferenciasPayPalFragment.this);
            que.add(jsonObjReq);
        }

        /**
         * Uses the current skip without resetting it and appends the new page after the rows
         * already shown.
         */
        @Override
        public void requestMore() {
            RequestQueue que = HelperUtil.getRequestQueue(activity);
            String url = host + "paypal/transfers";

            // StringRequest para que me lea el response json
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
                try {
                    JSONObject object = new JSONObject(response);
                    Iterator<String> iter = object.keys();
                    Map<String, String> map = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = object.getString(key);
                        map.put(key, value);
                    }

                    if ("OK".equals(map.get("status"))) {
                        skip += limit;
                        JSONArray tr = new JSONArray(map.get("transfers"));
                        List<PayPalTransfer> items = fillList(tr);
                        // Appends instead of replacing, so rows from earlier pages stay in the
                        // list.
                        mItemList.addAll(items);
                        getHeaderAdapter().notifyDataSetChanged();
                        // Same end-of-paging test as on refresh: a page shorter than limit calls
                        // requestComplete.
                        if (tr.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("token", usuario.getAuthToken());
                    p.put("limit", String.valueOf(limit));
                    p.put("skip", String.valueOf(skip));
                    if(_type.equals("biz")){
                        p.put("biz_id", _biz_id);
                        p.put("type", _type);
                    } else {
                        p.put("type", _type);
                    }
                    return p;
                }
            };
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;// library default timeout
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);

            jsonObjReq.setRetryPolicy(policy);
            jsonObjReq.setTag(TransferenciasPayPalFragment.this);
            que.add(jsonObjReq);
        }

    }

    /**
     * Confirming calls cancelPayPal for this transfer; the negative button only closes the dialog.
     */
    private void showCancelWesternBox(final PayPalTransfer item){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.cancel_transfer)
                .content(R.string.confirm_cancel_transfer)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    cancelPayPal(item);
                })
                .negativeText(R.string.close);
        builder.show();
    }

    /**
     * Each call makes a new non-cancelable dialog and stores it in progressDialog, which the
     * cancel callbacks dismiss when the request ends.
     */
    public void showProgress(String text){
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Cancels a single transfer by id, for example id 42 posts to host + "paypal/42/cancel", then
     * reloads the list on success.
     */
    private void cancelPayPal(final PayPalTransfer item){
        showProgress(getResources().getString(R.string.canceling));
        String url = host + "paypal/" + item.getId() + "/cancel";
        Log.e("URL", url);

        RequestQueue que = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The progress dialog is dismissed first in both the response and the error
                    // path, so a bad response can't leave the screen blocked.
                    progressDialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iter = object.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = object.getString(key);
                            map.put(key, value);
                        }
                        if("OK".equals(map.get("status"))){
                            // Reloading refetches the first page, so the cancelled transfer shows
                            // its new state and loses its long-press action.
                            reload();
                            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                // Only the token and, for "biz", biz_id are sent; unlike the list requests, type
                // is not.
                if(_type.equals("biz")){
                    params.put("biz_id", _biz_id);
                }

                return params;
            }
        };
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;// library default timeout
        // Same policy as the list requests: the library's default timeout, with no retries and no
        // backoff.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0F);
        postRequest.setRetryPolicy(policy);
        // Tagged like the list requests, so leaving the screen also cancels a pending cancellation
        // request.
        postRequest.setTag(this);
        que.add(postRequest);
    }

}

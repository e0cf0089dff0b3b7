/*
 * Shows a paged list of transfers fetched by POST from the API's airtm/transfers endpoint, and
 * lets the user cancel a transfer whose estado is NUEVO by long-pressing it. On create, the
 * fragment publishes itself on the application object, reads the auth token from the session, and
 * reads the biz_id and type extras from the hosting activity's intent; these values feed every
 * request body. The inner interaction listener pages through the shared skip and limit fields:
 * requestRefresh resets skip and replaces the contents of mItemList, requestMore appends to it,
 * and each OK response advances skip by limit. All Volley requests are tagged with the fragment so
 * onDestroy can cancel them, and a successful cancel calls reload to fetch the first page again.
 */
package ec.unomas.app.banks;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.AirtmTransfer;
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

public class TransferenciasAirtmFragment extends RecyclerFragment<AirtmTransfer> {
    private FragmentActivity activity;
    private User usuario = new User();
    private String host;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Read from the "type" intent extra; the value "biz" makes the list and cancel requests also
     * carry biz_id.
     */
    public String _type;
    private String _biz_id;
    /**
     * The same list object is passed to the origin adapter in onViewCreated and then mutated in
     * place by both response handlers, so it must never be reassigned.
     */
    private List<AirtmTransfer> mItemList = new ArrayList<>();

    /**
     * Page size and offset sent with each list request. skip counts items already requested:
     * refresh sends 0 and moves it to 20 on OK, the next requestMore sends 20 and moves it to 40.
     */
    private int limit = 20;
    private int skip = 0;

    public static TransferenciasAirtmFragment newInstance() {
        return new TransferenciasAirtmFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application field is cleared in onDestroy only while it still refers to this
        // instance, so a newer fragment's registration survives an older one being destroyed.
        unomas= ((UNOMAS)getActivity().getApplication());
        unomas.transferenciasAirtmFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only auth_token is taken from the session details; it is sent as the "token" parameter
        // of every request.
        this.usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        // host is used as a plain string prefix; endpoint paths such as "airtm/transfers" are
        // appended to it directly.
        host = getString(R.string.api_url);

        // Both values come from the activity's intent rather than from fragment arguments, which
        // is why newInstance takes no parameters.
        _biz_id = activity.getIntent().getStringExtra("biz_id");
        _type   = activity.getIntent().getStringExtra("type");
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (unomas.transferenciasAirtmFragment == this) {
            unomas.transferenciasAirtmFragment = null;
        }
        // Every request in this class is tagged with the fragment, so this cancels all of them and
        // Volley then delivers no response to listeners that would touch a destroyed fragment.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();

        // Change notifications are sent through the header adapter, both here and in the response
        // handlers.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                // Every AirtmTransfer item in the adapter is rendered by an ItemViewHolder.
                addViewType(AirtmTransfer.class, parent -> new ItemViewHolder(parent));
            }
        };
        return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page fetch through a fresh ItemInteractionListener instead of the one
     * returned by createInteraction; skip is reset and the list is replaced when the response is
     * OK.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {
        public void requestRefresh() {
            // Volley calls getParams when it sends the request, so the body carries limit and skip
            // as they are at that moment, not as they were when the request was built.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host+"airtm/transfers";
            Log.e("URL", url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> keys = jsonObject.keys();

                            // Every top-level value is flattened to a string, so the nested
                            // "transfers" array becomes its JSON text here and is parsed back into
                            // an array below.
                            Map<String, String> map = new HashMap<String, String>();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                map.put(key, jsonObject.getString(key));
                            }

                            // A response without a "status" key reaches the error branch.
                            if ("OK".equals(map.get("status"))) {
                                // skip grows by limit even when the page is short; that path then
                                // reports completion, so the offset is not used again until a
                                // refresh resets it.
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(map.get("transfers"));
                                List<AirtmTransfer> new_list = fillList(jsonArray);

                                // Clearing and refilling in place keeps the adapter's reference to
                                // mItemList valid.
                                mItemList.clear();
                                mItemList.addAll(new_list);

                                getHeaderAdapter().notifyDataSetChanged();

                                // With limit 20, a page of 7 items ends paging, while a full page
                                // of 20 allows another fetch. A final page of exactly 20 leads to
                                // one more request that returns fewer items and then completes.
                                if (jsonArray.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    // This calls InteractionListener's own requestMore, not the
                                    // override defined below.
                                    super.requestMore();
                                }
                            } else {
                                // The toast shows the server's "error" value as the message.
                                super.requestFailure();
                                Toast toast = Toast.makeText(activity,   map.get("error"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not valid JSON, or a "transfers" value that is not an
                            // array, ends here and shows the generic connection error.
                            super.requestFailure();
                            Toast toast = Toast.makeText(activity,   activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    },
                    error -> {
                        // On a network or HTTP error only the failure is reported; no toast is
                        // shown.
                        super.requestFailure();
                    }
            ) {
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // "type" is sent in both branches; biz_id is added only for the "biz" type.
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            // The default timeout with zero retries means Volley never resends this POST, so a slow
            // server cannot cause a duplicate page request; the page fails instead.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            stringRequest.setTag(TransferenciasAirtmFragment.this);
            queue.add(stringRequest);
        }

        /**
         * Issues the same request as requestRefresh but does not reset skip, so it asks for the
         * page after the last OK response and appends that page instead of replacing the list.
         */
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host+"airtm/transfers";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> keys = jsonObject.keys();

                            Map<String, String> map = new HashMap<String, String>();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                map.put(key, jsonObject.getString(key));
                            }

                            if ("OK".equals(map.get("status"))) {
                                skip = skip + limit;
                                JSONArray jsonArray = new JSONArray(map.get("transfers"));
                                List<AirtmTransfer> new_list = fillList(jsonArray);
                                // Items are appended after the existing ones; nothing here checks
                                // for duplicates against items already in the list.
                                mItemList.addAll(new_list);
                                getHeaderAdapter().notifyDataSetChanged();

                                if (jsonArray.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast toast = Toast.makeText(activity,   map.get("error"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast toast = Toast.makeText(activity,   activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    },
                    error -> {
                        super.requestFailure();
                    }
            ) {
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            // Same no-retry policy as the refresh request, so a timed-out page reports failure
            // rather than being sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            stringRequest.setTag(TransferenciasAirtmFragment.this);
            queue.add(stringRequest);
        }
    }

    /**
     * Builds one AirtmTransfer per array element. A JSONException on an element skips only that
     * element.
     */
    private List<AirtmTransfer> fillList(JSONArray jsonArray) {
        List<AirtmTransfer> items = new ArrayList<>();
        for (int i = 0 ; i < jsonArray.length() ; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();

                Map<String, String> map = new HashMap<String, String>();

                while(keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }

                AirtmTransfer airtmTransfer = new AirtmTransfer();
                airtmTransfer.setId(map.get("id"));
                airtmTransfer.setEmail(map.get("email"));
                airtmTransfer.setTransactionId( map.get("transaction_id"));
                airtmTransfer.setAmount(Double.parseDouble(map.get("amount")));
                airtmTransfer.setEstado(map.get("estado"));
                // taken is true only for the exact string "1"; any other value, such as "0" or
                // "true", gives false.
                airtmTransfer.setTaken(map.get("taken").equals("1"));
                airtmTransfer.setEmployeeId( map.get("employee_id"));
                airtmTransfer.setTransferedAt(map.get("transfered_at"));
                items.add(airtmTransfer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Each row caches its views once at construction in the nested ViewHolder, so bind does no
     * view lookups.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<AirtmTransfer> {

        class ViewHolder {
            RelativeLayout item;
            TextView amount;
            TextView name;
            TextView estado;
            TextView tranfered;
        }

        private final ViewHolder holder;

        ItemViewHolder(@NonNull ViewGroup parent) {
            // The row is inflated against the parent for layout parameters but not attached,
            // because RecyclerView attaches rows itself.
            super(LayoutInflater.from(activity).inflate(R.layout.list_western, parent, false));
            holder = new ViewHolder();
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.tranfered = itemView.findViewById(R.id.tranfered);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.amount = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final AirtmTransfer item, int i) {
            holder.name.setText(item.getEmail());
            holder.tranfered.setText(item.getTransferedAt());
            // The double is rounded half up to two decimals for display, from its decimal text, so
            // 12.345 shows as "12.35 USD".
            holder.amount.setText(BigDecimal.valueOf(item.getAmount()).setScale(2, RoundingMode.HALF_UP).toString()+" USD");
            holder.estado.setText(item.getEstado());
            // NUEVO, CANCELADO, RECHAZADO and REEMBOLSADO each get their own label background;
            // every other estado, including unknown ones, gets the success label.
            if (item.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (item.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (item.getEstado().equals("RECHAZADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (item.getEstado().equals("REEMBOLSADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            // The listener is set on every bind because rows are recycled. Without the else
            // branch, a row that once showed a NUEVO transfer would keep offering cancellation for
            // a transfer in another state.
            if (item.getEstado().equals("NUEVO")) {
                holder.item.setOnLongClickListener(view -> {
                    // taken is read from the bound item when the long press happens. Returning
                    // false leaves the press unconsumed and only shows the in-process message,
                    // while returning true consumes it and opens the confirmation dialog.
                    if (item.isTaken()) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.in_transfer_process), Toast.LENGTH_SHORT);
                        toast.show();
                        return false;
                    } else {
                        showCancelAirtmBox(item);
                        return true;
                    }
                });
            } else {
                holder.item.setOnLongClickListener(view -> false);
            }
        }
    }

    /**
     * Only the positive button starts the cancel request; the negative button just closes the
     * dialog.
     */
    private void showCancelAirtmBox(AirtmTransfer item) {
        new MaterialDialog.Builder(activity)
                .title(R.string.cancel_transfer)
                .content(R.string.confirm_cancel_transfer)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> cancelAirtmTransfer(item))
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Each call builds a new dialog and stores it in progressDialog, which the cancel callbacks
     * dismiss. The dialog cannot be dismissed by the back key or by touching outside it, so only
     * those callbacks close it.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void cancelAirtmTransfer(AirtmTransfer item) {
        showProgress(getResources().getString(R.string.canceling));
        // The transfer id is placed in the path, so the endpoint is built as host + "airtm/" + id
        // + "/cancel".
        String url = host + "airtm/"+item.getId()+"/cancel";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The dialog is dismissed before parsing, so every success-path outcome,
                    // including malformed JSON, closes it.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> keys = jsonObject.keys();

                        Map<String, String> map = new HashMap<String, String>();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, jsonObject.getString(key));
                        }

                        if ("OK".equals(map.get("status"))) {
                            // On success the first page is fetched again so the row shows the
                            // transfer's new estado.
                            reload();
                            Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.canceled), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(activity.getApplicationContext(), map.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast toast= Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }
        ) {
            // Unlike the list requests, this body carries no "type" parameter; biz_id is added
            // only when the type is "biz".
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                if (_type.equals("biz")) params.put("biz_id", _biz_id);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
        // Here this is the fragment, the same tag the list requests use, so onDestroy cancels this
        // request as well.
        postRequest.setTag(this);
        queue.add(postRequest);
    }
}

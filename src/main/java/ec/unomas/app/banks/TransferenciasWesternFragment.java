/*
 * Shows the user's Western transfers in a paged, pull-to-refresh list and lets the user cancel
 * ones still marked NUEVO. onCreate reads the auth token from SessionManager and the biz_id and
 * type extras from the host activity's intent, and every POST the fragment sends uses them.
 * ItemInteractionListener fetches pages from western/transfers using limit and skip, turns each
 * response into WesternTransfer objects through fillList, and puts them in mItemList, which
 * ItemViewHolder renders. A confirmed cancel posts to western/<id>/cancel behind a modal progress
 * dialog, then reloads the list from the first page.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.User;
import ec.unomas.app.models.WesternTransfer;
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

/**
 * List fragment whose rows are WesternTransfer models, loaded from the API and shown through
 * RecyclerListAdapter.
 */
public class TransferenciasWesternFragment extends RecyclerFragment<WesternTransfer> {
    private UNOMAS unomas;
    private FragmentActivity activity;
    private FragmentManager fm;
    private String host;
    /**
     * Refresh clears and refills this list in place and requestMore appends to it in place, so the
     * list handed to the adapter in onViewCreated is the one that gets updated.
     */
    private List<WesternTransfer> mItemList = new ArrayList<>();
    /**
     * limit is the page size sent to the server. skip is the offset of the next page: refresh
     * resets it to 0, and each OK response adds limit, so it goes 0, then 20, then 40.
     */
    private int limit = 20, skip = 0;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    /**
     * Both values are read from the activity intent in onCreate. A _type of "biz" makes list
     * requests and the cancel request also send _biz_id.
     */
    private String _biz_id;
    public String _type;
    SessionManager session;

    public static TransferenciasWesternFragment newInstance() {
        return new TransferenciasWesternFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Registers this instance on the application object so code holding UNOMAS can reach it,
        // for example to call reload. onDestroy undoes this.
        unomas.transferenciasWesternFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();
        host = getString(R.string.api_url);
        _biz_id = activity.getIntent().getStringExtra("biz_id");
        _type = activity.getIntent().getStringExtra("type");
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
        // Clears the reference only while it still points at this instance, so a newer fragment
        // that registered after this one stays registered.
        if (unomas.transferenciasWesternFragment == this) {
            unomas.transferenciasWesternFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();
        // The adapter gets mItemList itself. The response handlers later change it in place and
        // call notifyDataSetChanged instead of passing a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps WesternTransfer items to ItemViewHolder, so every model in mItemList is
                // inflated from list_western.
                addViewType(WesternTransfer.class, parent -> new ItemViewHolder(parent));
            }
        };
    }
    /**
     * Row holder that looks up the list_western views once at construction and fills them again on
     * each bind.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<WesternTransfer> {
        private final ViewHolder holder = new ViewHolder();
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_western, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.tranfered = (TextView) itemView.findViewById(R.id.tranfered);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
            holder.amount = (TextView) itemView.findViewById(R.id.amount);
        }
        @Override
        public void bind(@NonNull WesternTransfer model, int position) {
            holder.name.setText(model.getName());
            holder.tranfered.setText(model.getTransferedAt());
            // BigDecimal.valueOf goes through the double's decimal text, so 12.345 rounds HALF_UP
            // to "12.35 USD" and 5.0 shows as "5.00 USD".
            holder.amount.setText(BigDecimal.valueOf(model.getAmount()).setScale(2, RoundingMode.HALF_UP).toString()+" USD");
            holder.estado.setText(model.getEstado());
            // Picks the label background by exact estado text: NUEVO, CANCELADO, RECHAZADO and
            // REEMBOLSADO each have a drawable, and any other value falls through to
            // label_success.
            if (model.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (model.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (model.getEstado().equals("RECHAZADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }   else if (model.getEstado().equals("REEMBOLSADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            }  else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            // Only NUEVO rows can start a cancel by long press.
            if (model.getEstado().equals("NUEVO")) {
                holder.item.setOnLongClickListener(view1 -> {
                    // A row marked taken only shows a toast. Returning false leaves the long press
                    // unconsumed.
                    if (model.isTaken()) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.in_transfer_process), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        showCancelWesternBox(model);
                        return true;
                    }
                });
            } else {
                // Holders are recycled, so a row that is no longer NUEVO must replace the cancel
                // listener left over from an earlier binding.
                holder.item.setOnLongClickListener(view -> false);
            }
        }
        class ViewHolder {
            RelativeLayout item;
            TextView name, tranfered, estado, amount;
        }
    }
    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }
    /**
     * Starts a first-page refresh through a new ItemInteractionListener. cancelWestern calls it
     * after a successful cancel.
     */
    public void reload () {
        new ItemInteractionListener().requestRefresh();
    }
    /**
     * Builds one WesternTransfer per array element. An element that throws JSONException is logged
     * and skipped, and the rest are still added.
     */
    private List<WesternTransfer> fillList(JSONArray array) {
        List<WesternTransfer> lista = new ArrayList<WesternTransfer>();
        for(int i = 0;i<array.length();i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                Iterator<String> iterator = jsonObject.keys();
                Map<String, String> map = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString turns every value into text, including numbers and nested values,
                    // so amount and taken are converted back from strings below.
                    map.put(key, jsonObject.getString(key));
                }
                WesternTransfer _western;
                _western = new WesternTransfer();
                _western.setId(map.get("id"));
                _western.setName(map.get("name"));
                _western.setNro(map.get("nro"));
                _western.setTransactionId(map.get("transaction_id"));
                _western.setAmount(Double.parseDouble(map.get("amount")));
                _western.setEstado(map.get("estado"));
                // Only the exact string "1" counts as taken. Any other value gives false.
                _western.setTaken(map.get("taken").equals("1") ? true : false);
                _western.setEmployeeId(map.get("employee_id"));
                _western.setTransferedAt(map.get("transfered_at"));
                lista.add(_western);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lista;
    }
    /**
     * Handles pull-to-refresh and load-more. Both methods post to the same endpoint with the same
     * parameters and differ only in how they update skip and mItemList.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Resets the offset before the request is queued, so getParams sends skip=0 and the
            // first page is requested.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "western/transfers";
            Log.e("URL",url);
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jO = new JSONObject(response);
                        Iterator<String> iterator=jO.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, jO.getString(key));
                        }
                        String status = map.get("status");
                        if ("OK".equals(status)) {
                            // Advances the offset before the list is updated. For example, with
                            // limit 20 a successful first page leaves skip at 20 for the next
                            // requestMore.
                            skip = skip + limit;
                            // The "transfers" array was flattened to its JSON text by the key loop
                            // above, so it is parsed again here.
                            JSONArray array = new JSONArray(map.get("transfers"));
                            List<WesternTransfer> lista = fillList(array);
                            // Refresh replaces the whole list, so rows from earlier pages are
                            // dropped.
                            mItemList.clear();
                            mItemList.addAll(lista);
                            getHeaderAdapter().notifyDataSetChanged();
                            // A page shorter than limit is treated as the last one. With limit 20,
                            // receiving 7 items ends paging, while exactly 20 keeps it open.
                            if (array.length()<limit) {
                                requestComplete();
                            }else{
                                // Inside this lambda, super refers to the base
                                // InteractionListener's requestMore, not the override defined
                                // below.
                                super.requestMore();
                            }
                        } else {
                            // A non-OK status reports failure and shows the server's "error" text
                            // as a toast.
                            requestFailure();
                            Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestFailure();
                        Toast.makeText(activity,activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },error -> {
                    requestFailure();
                }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // Business mode adds biz_id. Both branches send type.
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    }else{
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            // Default timeout with zero retries means Volley never resends this POST; a repeated
            // request would also advance skip twice.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(jsonObjectRequest);
        }
        @Override
        public void requestMore() {
            // Fetches the next page at the current skip offset. Unlike requestRefresh, it neither
            // resets skip nor logs the URL.
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "western/transfers";
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject jO = new JSONObject(response);
                            Iterator<String> iterator=jO.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, jO.getString(key));
                            }
                            String status = map.get("status");
                            if ("OK".equals(status)) {
                                skip = skip + limit;
                                JSONArray array = new JSONArray(map.get("transfers"));
                                List<WesternTransfer> lista = fillList(array);
                                // Appends the new page after the rows already loaded.
                                mItemList.addAll(lista);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (array.length()<limit) {
                                    requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            } else {
                                requestFailure();
                                Toast.makeText(activity, map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestFailure();
                            Toast.makeText(activity,activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },error -> {
                requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    }else{
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            // No retries here either, so a page is never requested twice and skip is never
            // advanced twice for one page.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
            queue.add(jsonObjectRequest);
        }
    }
    /**
     * Asks for confirmation before cancelling. Only the positive button calls cancelWestern, and
     * closing the dialog does nothing.
     */
    private void showCancelWesternBox(WesternTransfer item) {
        new MaterialDialog.Builder(activity)
            .title(R.string.cancel_transfer)
            .content(R.string.confirm_cancel_transfer)
            .positiveText(R.string.confirm)
            .onPositive( (MaterialDialog dialog, DialogAction which) -> {
                cancelWestern(item);
            })
            .negativeText(R.string.close)
            .show();
    }
    /**
     * Each call creates a new dialog in progressDialog, so the cancel callbacks can only dismiss
     * the most recent one. It cannot be cancelled by the user and stays up until a callback
     * dismisses it.
     */
    public void showProgress (String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    private void cancelWestern(WesternTransfer item) {
        showProgress(getResources().getString(R.string.canceling));
        // For an item with id "42", the URL is the api_url resource followed by
        // "western/42/cancel".
        String url = host + "western/"+item.getId()+"/cancel";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
            response -> {
                // The dialog is dismissed before parsing, so it also closes when the response is
                // not valid JSON.
                progressDialog.dismiss();
                try {
                    JSONObject jO = new JSONObject(response);
                    Iterator<String> iterator=jO.keys();
                    Map<String, String> map = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key, jO.getString(key));
                    }
                    if ("OK".equals(map.get("status"))) {
                        // On success the list reloads from the first page, so the cancelled item
                        // shows its new estado.
                        reload();
                        Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(activity.getApplicationContext(),map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            },error -> {
                progressDialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Only the token, plus biz_id in business mode, is sent. No type, limit or skip
                // goes with a cancel.
                if (_type.equals("biz")) {
                    params.put("biz_id", _biz_id);
                }
                return params;
            }
        };
        // With zero retries, a timeout reaches the error callback instead of sending the cancel
        // POST again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0));
        queue.add(jsonObjectRequest);
    }
}

/*
 * Shows a paged, refreshable list of pending transfer requests fetched by POST from the
 * cajeros/requests/pendientes/F endpoint, and runs the flow for taking one: confirm, take, pick a
 * verified bank account, accept, then open TransferRequestActivity for it. requestRefresh resets
 * skip and replaces the list, while requestMore appends the next page; both advance skip by limit
 * on each OK reply. A socket.io "reload_fondeo" event, registered in onCreate and removed in
 * onDestroy, triggers a refresh on the UI thread. Every POST carries the session auth token and
 * uses a single-attempt retry policy, and every reply is read as a flat map of strings checked on
 * its "status" field.
 */
package ec.unomas.app.cajeros;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.banks.AddBankAccountActivity;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.TransferRequest;
import ec.unomas.app.models.User;
import ec.unomas.app.support.VerifyBankAccountActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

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
 * Fragment whose rows are TransferRequest items. mItemList, skip and limit are the paging state
 * shared by the refresh and load-more requests and by the socket-driven reload.
 */
public class FondeosFragment extends RecyclerFragment<TransferRequest>{

    /**
     * Shared socket taken from the application object; the reload listener is attached to it in
     * onCreate and detached in onDestroy.
     */
    private Socket mSocket;
    private UNOMAS unomas;
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new adapter each time a bank-account list reply arrives.
     */
    private BankAccountsListAdapter adapterBank;
    /**
     * Bank-account picker, kept as a field so a row click in BankAccountsListAdapter can dismiss
     * it.
     */
    private MaterialDialog bank_account_dialog;
    /**
     * Captured in onCreate and used afterwards for dialogs, request queues and contexts, including
     * in callbacks that may run after getActivity() already returns null.
     */
    private FragmentActivity activity;
    /**
     * Backing list for the recycler rows. requestRefresh clears and refills it and requestMore
     * appends to it, both in place.
     */
    private List<TransferRequest> mItemList = new ArrayList<>();
    /**
     * Public and sent unchanged as the search parameter of both list requests; empty by default.
     */
    public String _search = "";
    private FragmentManager fm;
    /**
     * Base URL for avatar and bank images, read from resources in onCreate.
     */
    private String s3 = "";
    /**
     * Page size and offset. skip is the offset the next list request sends; each OK list reply
     * adds limit to it, whatever the length of the returned array.
     */
    private int limit = 20, skip = 0;
    /**
     * Holds only the id and auth token copied from the session in onCreate.
     */
    private User usuario = new User();
    SessionManager session;
    public static FondeosFragment newInstance() {
        return new FondeosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object provides the socket and holds a reference to this instance, which
        // onDestroy clears.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.fondeosFragment = this;
        activity = getActivity();
        session = new SessionManager(getActivity().getApplicationContext());
        // The session supplies the "_id" and "auth_token" keys; the token is then sent with every
        // request this fragment makes.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
        mSocket = unomas.getSocket();
        // The socket registers under the signed-in user's id.
        mSocket.emit("register", usuario.getId());
        // Removed again in onDestroy.
        mSocket.on("reload_fondeo", onReloadFondeo);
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
        // The listener is detached before super.onDestroy, so a later reload_fondeo event no
        // longer calls reload on this destroyed fragment.
        mSocket.off("reload_fondeo", onReloadFondeo);
        super.onDestroy();
        // The application's reference is cleared only if it still points here, so a newer instance
        // that stored itself in its own onCreate keeps its place.
        if (unomas.fondeosFragment == this) unomas.fondeosFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        // mItemList is handed to the origin adapter once here; afterwards the request callbacks
        // only mutate it in place and then notify the header adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous subclass whose instance initializer runs at construction.
        return new RecyclerListAdapter() {
            {
                // Registers a factory so that TransferRequest items get an ItemViewHolder, which
                // inflates and binds the row.
                addViewType(TransferRequest.class,new ViewHolderFactory<ItemViewHolder>() {

                    @Override
                    public ItemViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        // The listener returned here supplies requestRefresh and requestMore for the list.
        return new ItemInteractionListener();
    }

    /**
     * Both loads post to the same endpoint with the same four parameters; they differ only in
     * whether skip is reset and mItemList cleared before the new items go in.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Resetting skip before the request is queued makes the refresh send offset 0. Volley
            // builds the parameters when it sends the request, so getParams reads skip, limit and
            // _search as they are at that time.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String uri = host + "cajeros/requests/pendientes/F";
            Log.e("URL", uri);
            StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                    response -> {
                        // A reply that arrives after the fragment is detached is dropped, leaving
                        // the list and the paging state unchanged.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Top-level fields are read as strings, so nested values such as the
                            // transfer_requests array stay JSON text in the map and are parsed
                            // again below.
                            Iterator<?> keys = jObject.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = jObject.getString(key);
                                map.put(key, value);
                            }
                            String status = map.get("status");
                            // A reply without "status" is handled as a failure.
                            if ("OK".equals(status)) {
                                // skip advances by limit, not by the number of items returned.
                                skip += limit;
                                JSONArray array = new JSONArray(map.get("transfer_requests"));
                                List<TransferRequest> list = fillList(array);
                                // Clearing and refilling keeps the same list instance the origin
                                // adapter was given.
                                mItemList.clear();
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A short page ends paging. With limit 20, a first reply of 20
                                // items leaves skip at 20 and calls requestMore; a following reply
                                // of 7 leaves skip at 40 and calls requestComplete, since 7 is
                                // below 20. An empty array counts as short too.
                                if(array.length() < limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                // The toast shows the reply's "error" field as the server sent it.
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure())
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Sent form-encoded in the POST body: token, page size, offset and search
                    // text.
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            final int my_socket_timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            // Default initial timeout, zero retries and a 0.0 backoff multiplier are passed here, so
            // a failed or slow request is reported once to the error listener and never resent.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(my_socket_timeout, 0, 0.0F));
            queue.add(postRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String uri = host + "cajeros/requests/pendientes/F";
            StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            Iterator<?> keys = jObject.keys();
                            Map<String, String> map = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = jObject.getString(key);
                                map.put(key, value);
                            }
                            String status = map.get("status");
                            if ("OK".equals(status)) {
                                // Same paging rule as requestRefresh: skip grows by limit and a
                                // page shorter than limit completes.
                                skip += limit;
                                JSONArray array = new JSONArray(map.get("transfer_requests"));
                                List<TransferRequest> list = fillList(array);
                                // Appending keeps the rows of earlier pages ahead of the new ones.
                                mItemList.addAll(list);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(array.length() < limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }
                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure())
            {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };
            final int my_socket_timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            // Same single-attempt retry policy as the refresh request.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(my_socket_timeout, 0, 0.0F));
            queue.add(postRequest);
        }
    }

    /**
     * Runs a fresh refresh through a new listener instance, so skip goes back to 0 and the list is
     * replaced. Called from the socket event and after an accept succeeds.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Created together with the fragment, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    private Emitter.Listener onReloadFondeo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A socket.io listener may be called off the main thread, so the reload is posted
            // through the handler and then onto the activity's UI thread before it touches the
            // list and views. Any exception from reload is logged and swallowed.
            handler.post(() -> activity.runOnUiThread(() -> {
                try {
                    reload();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }));
        }
    };

    /**
     * Binds one TransferRequest into a list_solicitudes row and makes the whole row start the take
     * flow.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TransferRequest> {

        /**
         * Holds the row's views, looked up once in the constructor so that bind does no lookups.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_solicitudes, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.banco = itemView.findViewById(R.id.banco);
            holder.fecha = itemView.findViewById(R.id.fecha);
            holder.amount = itemView.findViewById(R.id.amount);
            holder.gain = itemView.findViewById(R.id.gain);
        }

        @Override
        public void bind(TransferRequest item, int position) {
            final TransferRequest transfer_request = item;
            holder.transfer_request = transfer_request;
            // The full name is upper-cased for display; user, bank account and bank name come from
            // the nested objects built in fillList.
            holder.name.setText(transfer_request.getUser().getFullname().toUpperCase());
            holder.banco.setText(transfer_request.getBankAccount().getBank().getName());
            holder.fecha.setText(Utils.timeAgo(transfer_request.getCreatedAt()));
            // Two kinds of request are shown. With a positive amount the row shows amount and
            // currency, plus porcent as a percentage. Otherwise the amount field shows the send
            // amount and currency, and the gain field shows the receive amount and currency. For
            // example, amount 0 with amount_to_send 100 and moneda_send USD shows "100.00 USD".
            if(transfer_request.getAmount() > 0) {
                // The double is rounded half-up to two decimals for display. For example, 12.345
                // becomes "12.35".
                holder.amount.setText(BigDecimal.valueOf(transfer_request.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMoneda());
                holder.gain.setText(transfer_request.getPorcent()+"%");
            }else{
                holder.amount.setText(BigDecimal.valueOf(transfer_request.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMonedaSend());
                holder.gain.setText(BigDecimal.valueOf(transfer_request.getAmountToReceive()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMonedaReceive());
            }
            // A non-empty avatar name is loaded from s3 + "/avatars/" + name, fitted and
            // center-cropped; RGB_565 decodes at 2 bytes per pixel instead of 4. Otherwise a
            // bundled avatar is chosen by gender.
            if(transfer_request.getUser().getProfile().getAvatar() != null && !transfer_request.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3+"/avatars/" + transfer_request.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }else{
                // Only the exact value "m" picks the male image; any other gender string gets the
                // female one.
                if(transfer_request.getUser().getProfile().getGender().equals("m")){
                    Picasso.get()
                            .load(R.mipmap.avatar_male)
                            .into(holder.avatar);
                }else{
                    Picasso.get()
                            .load(R.mipmap.avatar_female)
                            .into(holder.avatar);
                }
            }

            holder.avatar.setTag(transfer_request.getUser());

            holder.avatar.setOnClickListener(v -> {

            });

            // Each bind sets a new listener that captures this binding's request, so a recycled
            // row always acts on the item it currently shows.
            holder.item.setOnClickListener(v -> {
                confirmTakeFonding(transfer_request);
            });
        }

        class ViewHolder {
            TransferRequest transfer_request;
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView banco;
            TextView fecha;
            TextView amount;
            TextView gain;
        }
    }

    /**
     * Builds one TransferRequest per array element. A JSONException in one element skips only
     * that element, and the elements after it are still built and returned.
     */
    private List<TransferRequest> fillList(JSONArray jsonArray) {
        List<TransferRequest> tmp_list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Iterator<?> keys = jsonObj.keys();
                Map<String, String> transfer_request = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    transfer_request.put(key, jsonObj.getString(key));
                }
                TransferRequest item = new TransferRequest();
                // id, tipo, porcent and the date and text fields are always set; each amount and
                // currency field is set only when its key is present in the element.
                item.setId(transfer_request.get("id"));
                item.setTipo(transfer_request.get("tipo"));
                if(transfer_request.containsKey("amount_to_send")) item.setAmountToSend(Double.parseDouble(transfer_request.get("amount_to_send")));
                if(transfer_request.containsKey("amount_to_receive")) item.setAmountToReceive(Double.parseDouble(transfer_request.get("amount_to_receive")));
                if(transfer_request.containsKey("moneda_send")) item.setMonedaSend(transfer_request.get("moneda_send"));
                if(transfer_request.containsKey("moneda_receive")) item.setMonedaReceive(transfer_request.get("moneda_receive"));
                if(transfer_request.containsKey("amount")) item.setAmount(Double.parseDouble(transfer_request.get("amount")));
                if(transfer_request.containsKey("moneda")) item.setMoneda(transfer_request.get("moneda") );
                item.setPorcent(Integer.parseInt(transfer_request.get("porcent") ));
                item.setStartAt(transfer_request.get("start_at"));
                item.setVoucher(transfer_request.get("voucher"));
                item.setMotivo(transfer_request.get("motivo"));
                item.setCreatedAt(transfer_request.get("created_at"));

                // bank_account and user arrive as nested objects, held as JSON text in the map,
                // and are parsed again here. From the account only its id and bank name are kept.
                JSONObject bankJson = new JSONObject(transfer_request.get("bank_account"));
                keys = bankJson.keys();
                Map<String, String> bank_account_map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    bank_account_map.put(key, bankJson.getString(key));
                }
                BankAccount bank = new BankAccount();
                bank.setId(bank_account_map.get("id"));
                Bank banco = new Bank();
                banco.setName(bank_account_map.get("name"));
                bank.setBank(banco);
                item.setBankAccount(bank);

                JSONObject userJson = new JSONObject(transfer_request.get("user"));
                keys = userJson.keys();
                Map<String, String> user_map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    user_map.put(key, userJson.getString(key));
                }
                User user = new User();
                user.setId(user_map.get("id"));
                user.setFirstName(user_map.get("first_name"));
                user.setLastName(user_map.get("last_name"));
                // Avatar and gender go on the user's profile, which bind later reads to choose the
                // image.
                user.getProfile().setAvatar(user_map.get("avatar"));
                user.getProfile().setGender(user_map.get("gender"));
                item.setUser(user);
                tmp_list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmp_list;
    }

    /**
     * Only the positive button continues to acceptFonding; cancel sends nothing and leaves the
     * request untaken.
     */
    private void confirmTakeFonding(TransferRequest transfer_request) {
        new MaterialDialog.Builder(activity)
            .title(R.string.take_fonding)
                .content(R.string.confirm_take_fonding)
                .positiveText(R.string.accept)
                .onPositive((dialog, which) -> {
                    acceptFonding(transfer_request);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Any previous dialog is dismissed first, so progressDialog tracks one dialog at a time. The
     * new one is indeterminate, cannot be cancelled by back or by touching outside, and stays
     * until a request callback dismisses it. Exceptions while showing it are ignored.
     */
    public void showProgress(String message){
        try {
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * First step after confirmation: posts the request id to take it and, on an OK reply, opens
     * the bank-account picker. The progress dialog covers the wait, and both callbacks dismiss it.
     */
    private void acceptFonding(TransferRequest transfer_request) {

        showProgress(getResources().getString(R.string.taking));
        final int my_socket_timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        String uri = host + "cajeros/requests/take";
        Log.e("URL", uri);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
            response -> {
                // Dismissed before parsing, so the dialog goes away on any reply, including one
                // that fails to parse.
                progressDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    Iterator<?> keys = jObject.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = jObject.getString(key);
                        map.put(key, value);
                    }
                    String status = map.get("status");
                    if ("OK".equals(status)) {
                        showSelectBankAccountBox(transfer_request);
                    } else {
                        Toast.makeText(activity.getApplicationContext(),
                                map.get("error"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                progressDialog.dismiss();
                // The dialog is dismissed even when the fragment has left its activity; only the
                // toast is skipped then.
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(),
                        getResources().getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show();
            }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("request_id", transfer_request.getId());
                return params;
            }
        };
        // No retries: a take that times out is reported once as a connection error and is not sent
        // again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(my_socket_timeout, 0, 0.0F));
        queue.add(postRequest);
    }

    /**
     * Builds the picker, queues the request for verified accounts and shows the dialog right away;
     * the list fills in when the reply arrives.
     */
    private void showSelectBankAccountBox(TransferRequest transfer_request) {

        // Not cancelable and not auto-dismissed, so it closes only through the close button, whose
        // handler dismisses it explicitly, or by tapping an account.
        bank_account_dialog = new MaterialDialog.Builder(activity)
                .title(R.string.select_a_bank_account)
                .cancelable(false)
                .autoDismiss(false)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .build();

        // The custom view exists once build returns, so its views are looked up here, before show.
        TextView txtNote =  (TextView) bank_account_dialog.findViewById(R.id.note);
        txtNote.setText(getResources().getString(R.string.select_bank_to_where_to_receive_from));

        ListView lv =  (ListView) bank_account_dialog.findViewById(R.id.list_bank_accounts);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String uri = host +"banks/accounts/verified";
        Log.e("URL", uri);
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                response -> {
                    if (getActivity() == null) return;
                    JSONArray jArray;
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<?> keys = jObject.keys();
                        Map<String,String> map = new HashMap<>();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            String value = jObject.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if ("OK".equals(status)) {
                            ArrayList<BankAccount> _listData = new ArrayList<>();
                            // Each account's bank arrives as nested JSON text and is parsed into a
                            // Bank with id, code, name and image.
                            jArray = new JSONArray(map.get("bank_accounts"));
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObj = jArray.getJSONObject(i);
                                keys = jsonObj.keys();
                                // map is reassigned for each account, so after a non-empty loop it
                                // holds the last account's fields rather than the top-level reply.
                                map = new HashMap<>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    String value = jsonObj.getString(key);
                                    map.put(key, value);
                                }
                                BankAccount item = new BankAccount();
                                item.setId(map.get("id"));
                                Bank banco = new Bank();
                                JSONObject jsonBank = new JSONObject(map.get("bank"));
                                keys = jsonBank.keys();
                                Map<String,String> simpleUser = new HashMap<>();
                                while( keys.hasNext() ){
                                    String key = (String)keys.next();
                                    String value = jsonBank.getString(key);
                                    simpleUser.put(key, value);
                                }
                                banco.setId(simpleUser.get("id"));
                                banco.setCode(simpleUser.get("code"));
                                banco.setName(simpleUser.get("name"));
                                banco.setImage(simpleUser.get("image"));
                                item.setBank(banco);
                                item.setAccount(map.get("account"));
                                item.setType(map.get("type"));
                                item.setBeneficiario(map.get("beneficiario"));
                                item.setIdentification(map.get("identification"));
                                _listData.add(item);
                            }
                            adapterBank = new BankAccountsListAdapter(activity.getApplicationContext(), _listData, transfer_request);
                            lv.setAdapter(adapterBank);
                            // With an empty list the loop never ran, so map is still the top-level
                            // reply and its "accounts" field decides the next prompt: a value
                            // above 0, such as 2, opens the verify prompt, and 0 opens the
                            // add-account prompt.
                            if(_listData.size() == 0){
                                if(Integer.parseInt(map.get("accounts")) > 0){
                                    showVerifyBankAccountBox();
                                }else{
                                    showNeedBankAccountsBox();
                                }

                            }
                        } else {
                            Toast.makeText(activity.getApplicationContext(),
                                    map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }

                },
                error -> Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // type is fixed to "user", the same value showNeedBankAccountsBox passes to
                // AddBankAccountActivity.
                params.put("type", "user");
                return params;
            }
        };
        final int my_socket_timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        postRequest.setRetryPolicy(new DefaultRetryPolicy(my_socket_timeout, 0, 0.0F));
        queue.add(postRequest);
        // Shown before the reply arrives, so it first appears with an empty list.
        bank_account_dialog.show();
    }

    /**
     * ListView adapter over the verified accounts of one picker. A tap on any row dismisses the
     * picker and accepts the request the adapter was built with, into the tapped account.
     */
    private class BankAccountsListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private ArrayList<BankAccount> listData;
        private TransferRequest tr;
        private BankAccountsListAdapter(Context aContext,  ArrayList<BankAccount> listData, TransferRequest transfer_request) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
            this.tr = transfer_request;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view is inflated only when no recycled one is passed in; its holder is stored in
            // the view's tag and reused on later calls.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = convertView.findViewById(R.id.item);
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                holder.account = convertView.findViewById(R.id.account);
                holder.beneficiario = convertView.findViewById(R.id.beneficiario);
                holder.identification = convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The bound account is stored in the holder, so the click handler reads the account a
            // recycled row currently shows, not the one from when the listener was first set.
            holder.bank = listData.get(position);
            // An empty image name shows the placeholder; otherwise the image loads from s3 +
            // "/photos/" + name, with the placeholder as both loading and error image.
            if(listData.get(position).getBank().getImage().equals("")) {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.image);
            }else{
                Picasso.get()
                        .load(s3+"/photos/" + listData.get(position).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }
            holder.name.setText(listData.get(position).getBank().getName());
            String tipo = getResources().getString(R.string.correo);
            // "CORRIENTE" selects the cuenta_corriente string and "AHORRO" the cuenta_ahorros
            // string; any other type keeps the correo string. For example, type AHORRO with
            // account 123 shows the cuenta_ahorros text upper-cased, then ": 123".
            if(listData.get(position).getType().equals("CORRIENTE")) tipo = getResources().getString(R.string.cuenta_corriente);
            else if(listData.get(position).getType().equals("AHORRO")) tipo = getResources().getString(R.string.cuenta_ahorros);
            holder.account.setText(tipo.toUpperCase()+": "+listData.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase()+": "+listData.get(position).getBeneficiario());
            holder.identification.setText("ID: "+listData.get(position).getIdentification());
            holder.item.setTag(holder);

            holder.item.setOnClickListener(v -> {
                // The picker is dismissed before the accept request is sent, so it stays closed
                // whatever the reply; the request comes from the adapter's tr.
                bank_account_dialog.dismiss();
                ViewHolder h = (ViewHolder) v.getTag();
                acceptRequest(tr, h.bank);
            });
            return convertView;
        }

        class ViewHolder {
            BankAccount bank;
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
        }
    }

    /**
     * Final step: posts the request id with the chosen account's id. On an OK reply it reloads the
     * list and opens TransferRequestActivity with the same request id.
     */
    private void acceptRequest(TransferRequest transfer_request, BankAccount bank) {

        final TransferRequest tr = transfer_request;
        final BankAccount cuenta = bank;
        final int my_socket_timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        String uri = host + "cajeros/requests/accept";
        Log.e("URL", uri);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                response -> {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        Iterator<?> keys = jObject.keys();
                        Map<String, String> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = jObject.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if ("OK".equals(status)) {
                            // The reload is queued before the detached check, so the list request
                            // goes out even when the activity is gone; only the screen change is
                            // skipped then.
                            reload();
                            if (getActivity() == null) return;
                            Intent intent = new Intent(activity.getApplicationContext(), TransferRequestActivity.class);
                            intent.putExtra("request_id", tr.getId());
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity.getApplicationContext(),
                                    map.get("error"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.error_conexion),
                        Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("request_id", tr.getId());
                params.put("bank_account_id", cuenta.getId());
                return params;
            }
        };
        // No retries, as for the take request: a timeout shows the connection error once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(my_socket_timeout, 0, 0.0F));
        queue.add(postRequest);
    }

    /**
     * Shown when the verified-account list is empty and "accounts" is above 0; the positive button
     * opens VerifyBankAccountActivity.
     */
    private void showVerifyBankAccountBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.verify_bank_account)
                .content(R.string.need_verify_a_bank_account)
                .positiveText(R.string.verify)
                .onPositive((dialog, which) -> startActivity(new Intent(activity.getApplicationContext(), VerifyBankAccountActivity.class)))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shown when the verified-account list is empty and "accounts" is 0; the positive button opens
     * AddBankAccountActivity with an empty biz_id and type "user".
     */
    private void showNeedBankAccountsBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.no_bank_accounts_found)
                .content(R.string.need_a_bank_account)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(activity.getApplicationContext(), AddBankAccountActivity.class);
                    intent.putExtra("biz_id","");
                    intent.putExtra("type","user");
                    startActivity(intent);

                })
                .negativeText(R.string.cancel)
                .show();
    }

}

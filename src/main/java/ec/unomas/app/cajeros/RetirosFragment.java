/*
 * Shows a paged list of pending withdrawal requests from the API and lets the user take one and
 * pay it from a verified bank account. onCreate reads the session's id and token, registers on the
 * app's socket and listens for "reload_retiro", which calls reload. ItemInteractionListener posts
 * token, limit, skip and search to the pending endpoint, turns each page into TransferRequest
 * objects with fillList, writes them into mItemList and tells the base class whether more pages
 * remain. A row tap runs confirmTakeWithdrawal, then acceptWithdrawal, then
 * showSelectBankAccountBox, and a tap on an account runs acceptRequest, which reloads the list and
 * opens TransferRequestActivity. The skip counter, mItemList and bank_account_dialog are fields
 * shared by these steps.
 */
package ec.unomas.app.cajeros;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.github.siyamed.shapeimageview.RoundedImageView;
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
 * Recycler fragment whose rows are TransferRequest items. It stores itself in the application's
 * retirosFragment field in onCreate, and onDestroy clears that field again.
 */
public class RetirosFragment extends RecyclerFragment<TransferRequest> {

    /**
     * No arguments Bundle is set, so every instance starts with the same defaults and reads its
     * user from the session.
     */
    public static RetirosFragment newInstance() {
        RetirosFragment fragment = new RetirosFragment();
        return fragment;
    }

    /**
     * The one list instance handed to the origin adapter in onViewCreated. Refreshes change its
     * contents with clear and addAll and never reassign the field, because the adapter got this
     * reference only once.
     */
    private List<TransferRequest> mItemList = new ArrayList<>();
    SessionManager session;
    private String host;
    private Socket mSocket;
    private FragmentActivity activity;
    private FragmentManager fm;
    private ProgressDialog progressDialog;
    private UNOMAS unomas;

    /**
     * Sent as the "search" parameter on every page request. A new value takes effect only on the
     * next refresh or page load, and the default is an empty string.
     */
    public String _search = "";
    /**
     * Base address for images, read from resources. Bank logos are loaded from it plus "/photos/"
     * and user avatars from it plus "/avatars/".
     */
    private String s3 = "";
    /**
     * The page size and the offset of the next page. skip grows by limit after every OK page,
     * whatever the item count. For example, a refresh sends skip 0 and leaves it at 20, so the
     * next requestMore sends 20 and leaves it at 40.
     */
    private int limit = 20, skip = 0;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. The
     * socket listener posts through it.
     */
    private Handler handler = new Handler();

    /**
     * Holds only the id and auth token copied from the session. The token is the "token" parameter
     * of every request made here.
     */
    private User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the app's Application object to be a UNOMAS, or it throws
        // ClassCastException. The same object supplies the socket.
        this.unomas = ((UNOMAS) getActivity().getApplication());
        unomas.retirosFragment = this;
        activity = getActivity();

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // A key missing from the session map leaves the id or token null, and that null is then
        // emitted on "register" and sent as the token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        // Both values come from string resources, so the fragment must already be attached here,
        // which holds in onCreate.
        this.s3 = getString(R.string.s3);
        this.host = getString(R.string.api_url);

        mSocket = unomas.getSocket();
        // Registers on the socket and then subscribes to "reload_retiro" until onDestroy.
        mSocket.emit("register",this.usuario.getId());
        mSocket.on("reload_retiro", onReloadRetiro);
    }

    /**
     * Rows are laid out in one vertical column.
     */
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
        // The listener is removed before the fragment goes away. Without this, later
        // "reload_retiro" events would still run reload against this destroyed instance.
        mSocket.off("reload_retiro", onReloadRetiro);
        super.onDestroy();
        // The field is cleared only if it still points here, so a newer instance that has already
        // registered itself is not wiped out.
        if (unomas.retirosFragment == this) unomas.retirosFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Binds the shared list once. The refresh callbacks also notify through getHeaderAdapter,
        // so updates go through that same adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces the pull-to-refresh drag curve with the app's DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());


    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance-initializer block in the anonymous subclass registers ItemViewHolder as the
        // holder for every TransferRequest item.
        return new RecyclerListAdapter() {
            {
                addViewType(TransferRequest.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a new listener instead of reusing the one from createInteraction. Its requestRefresh
     * still resets skip and replaces mItemList, but its requestComplete, requestMore and
     * requestFailure calls act on this separate instance.
     */
    public void reload(){
        final InteractionListener l = new ItemInteractionListener();
        l.requestRefresh();
    }

    /**
     * Turns the JSON request array into TransferRequest objects. Every value is read as a string
     * first, then parsed where a number is needed. A request that raises a JSONException is
     * skipped and the rest are still parsed. A missing "porcent" or a non-numeric amount
     * throws an unchecked exception that is not caught here.
     */
    private List<TransferRequest> fillList(JSONArray array) {
        List<TransferRequest> queryRequests = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                // Every value is flattened to text with getString. Nested objects such as
                // "bank_account" and "user" come out as JSON text and are parsed again further
                // down.
                Iterator<String> iterator = obj.keys();
                Map<String, String> requestMap = new HashMap<>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    requestMap.put(key,obj.getString(key));
                }

                TransferRequest tr = new TransferRequest();
                tr.setId(requestMap.get("id"));
                tr.setTipo(requestMap.get("tipo"));

                // Each optional amount and currency is set only when its key is present, otherwise
                // the TransferRequest keeps its own default. For example, {"amount":"12.5"} sets
                // amount to 12.5 and leaves amountToSend untouched.
                if(requestMap.containsKey("amount_to_send")){
                    tr.setAmountToSend(Double.parseDouble(requestMap.get("amount_to_send")));
                }

                if(requestMap.containsKey("amount_to_receive")){
                    tr.setAmountToReceive(Double.parseDouble(requestMap.get("amount_to_receive")));
                }

                if(requestMap.containsKey("moneda_send")){
                    tr.setMonedaSend(requestMap.get("moneda_send"));
                }

                if(requestMap.containsKey("moneda_receive")){
                    tr.setMonedaReceive(requestMap.get("moneda_receive"));
                }

                if(requestMap.containsKey("amount")){
                    tr.setAmount(Double.parseDouble(requestMap.get("amount")));
                }

                if(requestMap.containsKey("moneda")){
                    tr.setMoneda(requestMap.get("moneda"));
                }

                // porcent must be an integer string: "10" gives 10, while "10.5" or a missing key
                // throws NumberFormatException, which the JSONException catch does not handle.
                tr.setPorcent(Integer.parseInt(requestMap.get("porcent")));
                tr.setStartAt(requestMap.get("start_at"));
                tr.setVoucher(requestMap.get("voucher"));
                tr.setMotivo(requestMap.get("motivo"));
                tr.setCreatedAt(requestMap.get("created_at"));

                // Only the account id and the bank name are kept from the nested account. The
                // dialog's account list fills the full bank details separately.
                JSONObject accObj = new JSONObject(requestMap.get("bank_account"));
                Iterator<String> accKeys = accObj.keys();
                Map<String, String> accMap = new HashMap<>();

                while (accKeys.hasNext()) {
                    String key = accKeys.next();
                    accMap.put(key,accObj.getString(key));
                }

                BankAccount bankAccount = new BankAccount();
                bankAccount.setId(accMap.get("id"));

                Bank bank = new Bank();
                bank.setName(accMap.get("name"));

                bankAccount.setBank(bank);
                tr.setBankAccount(bankAccount);

                // Only id, names, avatar and gender are read from the nested user. The row binder
                // later calls getGender and getFullname on these values.
                JSONObject userObj = new JSONObject(requestMap.get("user"));
                Iterator<String> userKeys = userObj.keys();
                Map<String, String> userMap = new HashMap<>();

                while (userKeys.hasNext()) {
                    String key = userKeys.next();
                    userMap.put(key,userObj.getString(key));
                }

                User user = new User();
                user.setId(userMap.get("id"));
                user.setFirstName(userMap.get("first_name"));
                user.setLastName(userMap.get("last_name"));
                user.getProfile().setAvatar(userMap.get("avatar"));
                user.getProfile().setGender(userMap.get("gender"));

                tr.setUser(user);

                queryRequests.add(tr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return queryRequests;
    }

    /**
     * First step of taking a request. Only the positive button does anything, by calling
     * acceptWithdrawal, while cancel just closes the dialog.
     */
    private void confirmTakeWithdrawal(final TransferRequest transferRequest) {
        new MaterialDialog.Builder(activity)
                .title(R.string.take_withdrawal)
                .content(R.string.confirm_take_withdrawal)
                .positiveText(R.string.accept)
                .onPositive((dialog, which) -> acceptWithdrawal(transferRequest))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Dismisses any previous dialog first, so only one progress dialog is open at a time. The
     * dialog cannot be cancelled by back or outside taps, so it stays until a callback dismisses
     * it. Any exception while building or showing it is ignored.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the server to take the request. Only an OK status leads on to choosing a bank account.
     * The request is built with a zero retry count, so a failed take is not resent.
     */
    private void acceptWithdrawal(final TransferRequest tr) {
        showProgress(getResources().getString(R.string.taking));

        String url = host + "cajeros/requests/take";
        Log.e("URL",url);

        final RequestQueue queue_accept = HelperUtil.getRequestQueue(activity);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before parsing, so the dialog closes whether the body is valid or
                    // not.
                    progressDialog.dismiss();

                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iterator = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            responseMap.put(key,obj.getString(key));
                        }

                        String status = responseMap.get("status");
                        // A reply without "status" is handled as a failure.
                        if ("OK".equals(status)){
                            showSelectBankAccountBox(tr);

                        }else {
                            // The server's "error" text is shown as is. When that key is absent,
                            // the toast gets null.
                            Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            // The dialog is still dismissed, but no toast is shown once the fragment has left its
            // activity.
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(),getResources().getString(R.string.error_conexion),
                    Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                params.put("request_id", tr.getId());
                return params;
            }
        };

        //Request - New Policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));

        // Add the request to the RequestQueue.
        queue_accept.add(strReq);
    }

    /**
     * Paging logic for the list. requestRefresh resets the offset and replaces the rows, and
     * requestMore appends the next page. Both report results through the base class's
     * requestComplete, requestMore and requestFailure. A network error only reports failure, with
     * no toast. Each request allows no retries and uses Volley's default timeout.
     */
    private class ItemInteractionListener extends InteractionListener{

        @Override
        public void requestRefresh() {
            // The reset runs before the request is queued. getParams reads skip only when Volley
            // builds the body, so it sends this 0.
            skip = 0;
            String url = host + "cajeros/requests/pendientes/R";
            Log.e("URL", url);

            // Use the app-wide RequestQueue.
            final RequestQueue queueTrans = HelperUtil.getRequestQueue(activity);

            // Request a string response from the provided URL.
            StringRequest strReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // A response that arrives after the fragment is detached is dropped, so no
                        // toast or adapter call runs on a dead view.
                        if (getActivity() == null) return;
                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator<String> iterator = obj.keys();
                            Map<String, String> responseMap = new HashMap<>();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                responseMap.put(key, obj.getString(key));
                            }
                            String status = responseMap.get("status");
                            if ("OK".equals(status)){
                                // The offset moves forward as soon as an OK status arrives, before
                                // the array is parsed, so a malformed array still leaves skip
                                // advanced.
                                skip = skip + limit;
                                JSONArray array = new JSONArray(responseMap.get("transfer_requests"));

                                List<TransferRequest> requests = fillList(array);
                                // The same list object is cleared and refilled so the adapter
                                // keeps seeing it. A reassigned list would never reach the
                                // adapter.
                                mItemList.clear();
                                mItemList.addAll(requests);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page means the end. For example, with limit 20, a page
                                // of 7 completes the list while a page of 20 asks for more. An
                                // exact multiple therefore costs one extra call that returns 0
                                // items and then completes.
                                if(array.length() < limit){
                                    // super runs InteractionListener's own version, not the
                                    // overrides in this class, so no new fetch starts from here.
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }

                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(),responseMap.get("error"),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException exc) {
                            exc.printStackTrace();
                            super.requestFailure();
                            // Malformed JSON ends the refresh as failed and shows a toast.
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure())
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            //Request - New Policy
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0f));
            // Add the request to the RequestQueue.
            queueTrans.add(strReq);
        }

        @Override
        public void requestMore() {
            // Unlike a refresh, the offset is not reset. It sends whatever skip the last OK page
            // left behind.
            String url = host + "cajeros/requests/pendientes/R";

            // Use the app-wide RequestQueue.
            final RequestQueue queue_transactions = HelperUtil.getRequestQueue(activity);

            // Request a string response from the provided URL.
            StringRequest strReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) return;

                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator<String> iterator = obj.keys();
                            Map<String, String> responseMap = new HashMap<>();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                responseMap.put(key,obj.getString(key));
                            }

                            String status = responseMap.get("status");
                            if ("OK".equals(status)){
                                skip = skip + limit;
                                JSONArray array = new JSONArray(responseMap.get("transfer_requests"));

                                List<TransferRequest> requests = fillList(array);
                                // Appends to the current rows. If two loads overlap, their pages
                                // are added in the order the responses arrive.
                                mItemList.addAll(requests);
                                getHeaderAdapter().notifyDataSetChanged();

                                if(array.length() < limit){
                                    super.requestComplete();
                                }else{
                                    super.requestMore();
                                }

                            }else{
                                super.requestFailure();
                                Toast.makeText(getActivity(),responseMap.get("error"),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException exc) {
                            exc.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.error_conexion),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure())
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            //Request - New Policy
            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,0,0f));
            // Add the request to the RequestQueue.
            queue_transactions.add(strReq);
        }
    }

    /**
     * The dialog field is read by the account adapter's click handler to dismiss it, and each new
     * selection box overwrites it. The adapter is also replaced for each box.
     */
    private MaterialDialog bank_account_dialog;
    private BankAccountsListAdapter adapterBank;

    /**
     * Builds and shows the dialog at once, then fills its list when the verified-accounts response
     * arrives. Until then the list is empty and only Close works.
     */
    private void showSelectBankAccountBox(TransferRequest tr) {

        bank_account_dialog = new MaterialDialog.Builder(activity)
                .title(R.string.select_a_bank_account)
                .cancelable(false)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss()).build();

        // The views come from the custom layout, so R.layout.content_bank_accounts must contain
        // ids note and list_bank_accounts.
        TextView note = (TextView) bank_account_dialog.findViewById(R.id.note);
        note.setText(getResources().getString(R.string.select_bank_from_where_to_send_to));

        ListView list_bank_accounts = (ListView) bank_account_dialog.findViewById(R.id.list_bank_accounts);
        // Use the app-wide RequestQueue.
        final RequestQueue queue_list_addresses = HelperUtil.getRequestQueue(activity);
        String url = host + "banks/accounts/verified";
        Log.e("URL",url);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (getActivity() == null) return;

                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iterator = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            responseMap.put(key,obj.getString(key));
                        }

                        String status = responseMap.get("status");
                        if ("OK".equals(status)){
                            // Each account arrives flattened to text, and its nested "bank" object
                            // is parsed a second time to get id, code, name and image.
                            ArrayList<BankAccount> bank_accounts = new ArrayList<BankAccount>();
                            JSONArray array = new JSONArray(responseMap.get("bank_accounts"));

                            for (int i = 0; i < array.length(); i++){

                                JSONObject obj1 = array.getJSONObject(i);
                                Iterator<String> iterator1 = obj1.keys();
                                Map<String, String> BankAccountMap = new HashMap<>();
                                while (iterator1.hasNext()) {
                                    String key = iterator1.next();
                                    BankAccountMap.put(key,obj1.getString(key));
                                }

                                BankAccount bank_account = new BankAccount();
                                bank_account.setId(BankAccountMap.get("id"));

                                Bank bank = new Bank();
                                JSONObject obj1b = new JSONObject(BankAccountMap.get("bank"));

                                Iterator<String> iterator1b = obj1b.keys();
                                Map<String, String> BankMap = new HashMap<>();
                                while (iterator1b.hasNext()) {
                                    String key = iterator1b.next();
                                    BankMap.put(key,obj1b.getString(key));
                                }

                                bank.setId(BankMap.get("id"));
                                bank.setCode(BankMap.get("code"));
                                bank.setName(BankMap.get("name"));
                                bank.setImage(BankMap.get("image"));

                                bank_account.setBank(bank);
                                bank_account.setAccount(BankAccountMap.get("account"));
                                bank_account.setType(BankAccountMap.get("type"));
                                bank_account.setBeneficiario(BankAccountMap.get("beneficiario"));
                                bank_account.setIdentification(BankAccountMap.get("identification"));
                                bank_accounts.add(bank_account);
                            }
                            // The adapter carries the TransferRequest, so a tapped row knows which
                            // request to accept with that account.
                            adapterBank = new BankAccountsListAdapter(activity.getApplicationContext(),bank_accounts,tr);
                            list_bank_accounts.setAdapter(adapterBank);


                            // With no verified accounts, the "accounts" count picks the prompt:
                            // above 0 leads to verification, and 0 leads to adding one. Both
                            // dialogs open on top of the still-open selection box. A missing count
                            // throws NumberFormatException, which is not caught here.
                            if(bank_accounts.size() == 0){
                                if(Integer.parseInt(responseMap.get("accounts")) > 0){
                                    showVerifyBankAccountBox();
                                }else{
                                    showNeedBankAccountsBox();
                                }
                            }

                        }else{
                            Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException exc) {
                        Toast.makeText(activity.getApplicationContext(),
                                getResources().getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show())
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // Asks for accounts of type "user", the same type passed to AddBankAccountActivity
                // when no account exists.
                params.put("type", "user");
                return params;
            }
        };

        //Request - New Policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));

        // Add the request to the RequestQueue.
        queue_list_addresses.add(strReq);

        // Shown before the request completes, so the user sees the empty box while it loads.
        bank_account_dialog.show();
    }

    /**
     * Shown when accounts exist but none is verified. The positive button opens
     * VerifyBankAccountActivity and passes no extras.
     */
    private void showVerifyBankAccountBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.verify_bank_account)
                .content(R.string.need_verify_a_bank_account)
                .positiveText(R.string.verify)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(activity.getApplicationContext(), VerifyBankAccountActivity.class);
                    startActivity(intent);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Shown when the user has no bank accounts at all. The positive button opens
     * AddBankAccountActivity for a user account.
     */
    private void showNeedBankAccountsBox(){
        new MaterialDialog.Builder(activity)
                .title(R.string.no_bank_accounts_found)
                .content(R.string.need_a_bank_account)
                .positiveText(R.string.add)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent(activity.getApplicationContext(), AddBankAccountActivity.class);
                    // An empty biz_id together with type "user" marks the new account as the
                    // user's own.
                    intent.putExtra("biz_id","");
                    intent.putExtra("type","user");
                    startActivity(intent);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Adapter for the selection dialog's ListView. A tap on any row completes the take with that
     * row's account.
     */
    private class BankAccountsListAdapter extends BaseAdapter {

        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;
        private TransferRequest tr;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData, TransferRequest tr) {
            this.listData = listData;
            this.layoutInflater = LayoutInflater.from(context);
            this.tr = tr;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;


            if (convertView == null) {
                // Inflating with a null parent drops the row's layout params from XML. Views are
                // reused through the holder stored in the tag.
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();

                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.account = (TextView) convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView) convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView) convertView.findViewById(R.id.identification);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The account is stored on the holder at every bind, so a recycled view's click uses
            // the current row's account and not the one it first showed.
            holder.bank = listData.get(position);

            // An empty image name loads the placeholder. A null image throws, because equals is
            // called on it.
            if(listData.get(position).getBank().getImage().equals("")){
                Picasso.get()
                    .load(R.drawable.placeholder)
                    .into(holder.image);
            }else{
                Picasso.get()
                    .load(s3 + "/photos/" + listData.get(position).getBank().getImage())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.image);
            }
            holder.name.setText(listData.get(position).getBank().getName());
            // The default label covers every type other than "CORRIENTE" and "AHORRO".
            String tipo = getResources().getString(R.string.correo);

            if(listData.get(position).getType().equals("CORRIENTE")){
                tipo = getResources().getString(R.string.cuenta_corriente);
            }else if(listData.get(position).getType().equals("AHORRO")){
                tipo = getResources().getString(R.string.cuenta_ahorros);
            }

            holder.account.setText(tipo.toUpperCase() + ": " +listData.get(position).getAccount());
            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + listData.get(position).getBeneficiario());
            holder.identification.setText("ID: " + listData.get(position).getIdentification());
            // The holder is placed on the row's tag, so the click listener reads the account bound
            // at click time.
            holder.item.setTag(holder);

            holder.item.setOnClickListener(v -> {
                // The selection dialog closes before the request is sent. No progress dialog is
                // shown while acceptRequest runs.
                bank_account_dialog.dismiss();
                ViewHolder holder1 = (ViewHolder) v.getTag();
                acceptRequest(tr, holder1.bank);
            });

            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name, account, beneficiario, identification;
            BankAccount bank;
        }
    }

    /**
     * Row holder for a pending request. It fills the name, bank, relative time, amount and gain
     * fields and sends a row tap to confirmTakeWithdrawal.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TransferRequest> {

        private final ItemViewHolder.ViewHolder holder;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_solicitudes, parent, false));
            holder = new ItemViewHolder.ViewHolder();

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name =  (TextView) itemView.findViewById(R.id.name);
            holder.banco =  (TextView) itemView.findViewById(R.id.banco);
            holder.fecha =  (TextView) itemView.findViewById(R.id.fecha);
            holder.amount =  (TextView) itemView.findViewById(R.id.amount);
            holder.gain =  (TextView) itemView.findViewById(R.id.gain);
        }

        @Override
        public void bind(TransferRequest transfer_request, int position) {
            holder.transfer_request = transfer_request;
            // getFullname is uppercased, so the user parsed in fillList must give a non-null full
            // name.
            holder.name.setText(transfer_request.getUser().getFullname().toUpperCase());
            holder.banco.setText(transfer_request.getBankAccount().getBank().getName());
            holder.fecha.setText(Utils.timeAgo(transfer_request.getCreatedAt()));
            // A positive amount shows the amount with its currency and porcent as a percentage.
            // Otherwise the row shows the send and receive pair. For example, send 100 and receive
            // 98.5 display "100.00" and "98.50", each followed by its currency.
            if(transfer_request.getAmount() > 0){
                // BigDecimal is built from the double's decimal text, then rounded half-up to two
                // decimals. For example, 10.005 shows 10.01.
                holder.amount.setText(BigDecimal.valueOf(transfer_request.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMoneda());
                holder.gain.setText("" + transfer_request.getPorcent() + "%");
            } else {
                holder.amount.setText(BigDecimal.valueOf(transfer_request.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMonedaSend());
                holder.gain.setText(BigDecimal.valueOf(transfer_request.getAmountToReceive()).setScale(2, RoundingMode.HALF_UP).toString() + " " + transfer_request.getMonedaReceive());
            }
            // With no avatar the picture falls back by gender. Only "m" gets the male image, and
            // any other value, including empty, gets the female one. A null avatar counts as
            // empty; a null gender throws.
            if(transfer_request.getUser().getProfile().getAvatar() != null && !transfer_request.getUser().getProfile().getAvatar().equals("")){
                Picasso.get()
                        .load(s3 + "/avatars/" + transfer_request.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }else{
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
            // The user is kept on the avatar's tag. The empty click listener makes the avatar
            // clickable, so a tap on it is consumed and does not reach the row's confirm handler.
            holder.avatar.setTag(transfer_request.getUser());
            holder.avatar.setOnClickListener(v -> {});
            // The closure holds this bind's request, so a recycled holder always confirms the row
            // it currently shows.
            holder.item.setOnClickListener(v -> confirmTakeWithdrawal(transfer_request));
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView name, banco, gain, fecha, amount;
            TransferRequest transfer_request;
        }
    }

    /**
     * Final step: sends the request id and the chosen account id. On OK it reloads the list and
     * opens the request's detail screen.
     */
    private void acceptRequest(final TransferRequest tr, BankAccount bank) {

        String url = host + "cajeros/requests/accept";
        Log.e("URL",url);
        final RequestQueue queue = HelperUtil.getRequestQueue(activity);
        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONObject obj = new JSONObject(response);

                        Iterator<String> iterator = obj.keys();
                        Map<String, String> responseMap = new HashMap<>();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            responseMap.put(key,obj.getString(key));
                        }

                        String status = responseMap.get("status");

                        if ("OK".equals(status)){
                            // send to new activity
                            reload();
                            if (getActivity() == null) return;
                            Intent intent = new Intent(activity.getApplicationContext(), TransferRequestActivity.class);
                            // TransferRequestActivity gets the request only through its id extra.
                            intent.putExtra("request_id", tr.getId());
                            startActivity(intent);
                        }else{
                            Toast.makeText(activity.getApplicationContext(), responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.error_conexion),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show())
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("request_id", tr.getId());
                // bank is the account from the tapped dialog row, taken from its holder.
                params.put("bank_account_id", bank.getId());
                return params;
            }
        };

        //Request - New Policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,0,0f));

        // Add the request to the RequestQueue.
        queue.add(strReq);
    }

    /**
     * Socket events arrive off the main thread. The handler post followed by runOnUiThread moves
     * reload onto the UI thread, and any exception it throws is logged instead of reaching the
     * socket thread.
     */
    private Emitter.Listener onReloadRetiro = args -> handler.post(() -> activity.runOnUiThread(() -> {
        try{
            reload();
        }catch (Exception e){
            e.printStackTrace();
        }
    }));

}

/*
 * Shows the signed-in user's bank accounts, or those of a business when the launching intent has
 * type "biz", as a paged list that is filled from a POST endpoint. The refresh and load-more
 * requests share the skip and limit counters, parse each reply through fillList, and replace or
 * extend mItemList before the header adapter is notified. Tapping an item opens the edit screen
 * with the account parked on the application object, while a long press asks for confirmation,
 * posts a delete and then reloads the first page. Every request is tagged with the fragment so
 * onDestroy can cancel whatever is still pending.
 */
package ec.unomas.app.banks;

import android.app.ProgressDialog;
import android.content.Intent;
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

import androidx.annotation.Nullable;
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
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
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

public class BankAccountsFragment extends RecyclerFragment<BankAccount> {

    /**
     * Backing list of shown accounts, handed to the adapter once in onViewCreated; a refresh
     * clears and refills it in place, and a load-more appends to it.
     */
    private List<BankAccount> mItemList = new ArrayList<>();
    private FragmentActivity activity;
    private FragmentManager fm;
    private String host;
    private String s3;
    private UNOMAS unomas;
    private User usuario = new User();
    SessionManager session;
    /**
     * Copied from the launching intent's "type" extra and sent with every request; only the value
     * "biz" makes the business id get read.
     */
    private String _type;
    /**
     * Stays "" unless _type is "biz", so list requests then send an empty biz_id.
     */
    private String _biz_id = "";
    /**
     * Replaced by each showProgress call; the delete callbacks dismiss whichever dialog this field
     * holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Page size sent as "limit"; a reply holding fewer than this many accounts is taken as the
     * last page.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip": reset to 0 by a refresh and raised by limit after each OK reply, so
     * 0, then 20, then 40 for successive pages.
     */
    private int skip = 0;

    public static BankAccountsFragment newInstance() {
        return new BankAccountsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance on the application object so other code can reach it, for
        // example to call reload.
        unomas =(UNOMAS) getActivity().getApplication();
        unomas.bankAccountsFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is kept from the session; it is posted as "token" with every
        // request.
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);

        Intent intent = activity.getIntent();
        _type = intent.getStringExtra("type");
        if (_type.equals("biz")) {
            _biz_id = activity.getIntent().getStringExtra("biz_id");
        }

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
        super.onDestroy();
        // Cancels every queued request tagged with this fragment, which is why each request below
        // uses the fragment, not the listener, as its tag.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        // Clears the application's reference only if it still points here, so a newer fragment
        // that has already registered itself is left in place.
        if (unomas != null && unomas.bankAccountsFragment == this) {
            unomas.bankAccountsFragment = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();

        // Given the list once; the response handlers change its contents in place and then call
        // notifyDataSetChanged instead of passing a new list.
        getOriginAdapter().setItemList(mItemList);

        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {{
            // Every BankAccount item is drawn by ItemViewHolder.
            addViewType(BankAccount.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    public void reload() {
        // Starts a first-page fetch through a new listener; deleteBank calls it after a successful
        // delete so the removed account disappears.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Builds the accounts from a JSON array. Every field is read as a string, and the nested
     * "bank" object arrives as text that is parsed again. An element that fails to parse is skipped,
     * and the accounts after it are still built.
     */
    private List<BankAccount> fillList(JSONArray array) {
        final List<BankAccount> bank_accounts_list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);

                Iterator<String> iterator1 = jsonObject.keys();
                final Map<String, String> data_news = new HashMap<String, String>();
                while (iterator1.hasNext()) {
                    String key = iterator1.next();
                    // JSONObject.getString turns numbers and nested objects into text, which is
                    // why the nested "bank" value is parsed again below.
                    Object c = jsonObject.getString(key);
                    data_news.put(key, c.toString());
                }

                BankAccount bank_account = new BankAccount();
                bank_account.setId(data_news.get("id"));
                bank_account.setAccount(data_news.get("account"));
                bank_account.setBeneficiario(data_news.get("beneficiario"));
                bank_account.setIdentification(data_news.get("identification"));
                bank_account.setType(data_news.get("type"));

                final Map<String, String> bank = new HashMap<String, String>();
                // A "bank" value that is not valid JSON throws JSONException, so only this account
                // is dropped and the loop moves on.
                JSONObject bankObject = new JSONObject(data_news.get("bank"));
                Iterator<String> iterator2 = bankObject.keys();
                while (iterator2.hasNext()) {
                    String key = iterator2.next();
                    Object c = bankObject.getString(key);
                    bank.put(key, c.toString());
                }
                Bank b = new Bank();
                b.setId(bank.get("id"));
                b.setCode(bank.get("code"));
                b.setName(bank.get("name"));
                b.setImage(bank.get("image"));

                bank_account.setBank(b);

                // Accounts are added in array order; an element whose parsing fails never reaches
                // this line.
                bank_accounts_list.add(bank_account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bank_accounts_list;
    }

    /**
     * Inflates one list_banks row and caches its views in the inner ViewHolder so bind only sets
     * values.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<BankAccount> {

        private final ViewHolder holder;
        class ViewHolder{
            BankAccount bank;
            TextView account;
            TextView name;
            TextView beneficiario;
            TextView identification;
            ImageView image;
            RelativeLayout item;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_banks, parent, false));
            holder = new ViewHolder();
            holder.item = itemView.findViewById(R.id.item);
            holder.image = itemView.findViewById(R.id.image);
            holder.name = itemView.findViewById(R.id.name);
            holder.account = itemView.findViewById(R.id.account);
            holder.beneficiario = itemView.findViewById(R.id.beneficiario);
            holder.identification = itemView.findViewById(R.id.identification);
        }

        @Override
        public void bind(BankAccount bank, int position) {
            holder.bank = bank;
            // An empty image name means no logo, so the built-in bank icon is shown; otherwise the
            // logo is loaded from the s3 base plus "/photos/", with the placeholder shown while
            // loading and on error.
            if (bank.getBank().getImage().equals("")) {
                Picasso.get()
                        .load(R.drawable.baseline_account_balance_white_48)
                        .into(holder.image);
            } else {
                Picasso.get()
                        .load(s3 + "/photos/" + bank.getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.name.setText(bank.getBank().getName());
            String type_account;
            // Only the exact value "CORRIENTE" gets the checking label; any other type, including
            // unexpected ones, is shown with the savings label.
            if (bank.getType().equals("CORRIENTE")) {
                type_account = getResources().getString(R.string.cuenta_corriente);
            } else {
                type_account = getResources().getString(R.string.cuenta_ahorros);
            }
            // Builds "<uppercased type label>: <account>", for example a type label followed by ":
            // " and the account number.
            holder.account.setText(type_account.toUpperCase()+": "+bank.getAccount());

            String string_beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(string_beneficiario.toUpperCase()+": "+bank.getBeneficiario().toUpperCase());
            holder.identification.setText("ID: "+bank.getIdentification().toUpperCase());

            // The tag is reset on every bind, so after the row is recycled the listeners read the
            // account currently shown rather than one captured earlier.
            holder.item.setTag(bank);
            holder.item.setOnClickListener(view -> {
                BankAccount bank_account = (BankAccount) view.getTag();
                // The edit screen receives the account through the application object, not through
                // the intent; only biz_id and type travel as extras.
                unomas.currentBankAccount = bank_account;
                Intent intent = new Intent(activity, EditBankAccountActivity.class);
                intent.putExtra("biz_id", _biz_id);
                intent.putExtra("type", _type);
                startActivity(intent);
            });
            holder.item.setOnLongClickListener(view -> {
                BankAccount b = (BankAccount) view.getTag();
                deleteBankDialog(b);
                // Returning true consumes the long press, so the tap listener does not also fire
                // and open the edit screen.
                return true;
            });
        }
    }

    public void showProgress(String msg) {
        // A new dialog is built on every call; it cannot be cancelled by the back key or an
        // outside touch, so only the delete callbacks close it.
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Deletion runs only from the positive button; cancelling just closes the dialog.
     */
    public void deleteBankDialog(BankAccount bank) {
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_bank)
                .content(R.string.confirm_delete_bank)
                .positiveText(R.string.delete)
                .onPositive((dialog, which) -> {
                    deleteBank(bank);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Posts the account id and type, plus biz_id only for the "biz" type, to banks/destroy. An OK
     * status reloads the list and shows a confirmation, any other status shows the server's
     * "error" text, and unparseable replies or network errors show the connection message; every
     * path dismisses the progress dialog.
     */
    public void deleteBank(BankAccount bankAccount) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "banks/destroy";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before parsing so the blocking dialog closes even when the JSON
                    // below fails.
                    progressDialog.dismiss();

                    final Map<String, String> data_news = new HashMap<String, String>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Iterator<String> iterator = jsonObject.keys();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            // Every top-level value is read as text, so "status" is compared as a
                            // string.
                            data_news.put(key, jsonObject.getString(key));
                        }

                        String status = data_news.get("status");

                        if ("OK".equals(status)) {
                            reload();
                            Toast.makeText(activity, activity.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            String error = data_news.get("error");
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("bank_account_id", bankAccount.getId());
                params.put("type", _type);
                if (_type.equals("biz")) {
                    params.put("biz_id", _biz_id);
                }
                return params;
            }
        };
        // Zero retries and no backoff, so a timed-out delete POST is not sent a second time by
        // Volley.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0f));
        // Tagged with the fragment so onDestroy can cancel it while it is still queued.
        stringRequest.setTag(this);
        queue.add(stringRequest);
    }

    /**
     * Supplies the paging calls: requestRefresh loads from offset 0 and replaces the list,
     * requestMore loads from the current skip and appends.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is built, so getParams sends skip 0 for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "banks/accounts";
            Log.e("URL", url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        final Map<String, String> data_news = new HashMap<String, String>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iterator = jsonObject.keys();
                            while(iterator.hasNext()) {
                                String key = iterator.next();
                                data_news.put(key, jsonObject.getString(key));
                            }
                            String status = data_news.get("status");
                            if ("OK".equals(status)) {
                                // Moves the offset past the page just received, for example from 0
                                // to 20, so the next requestMore asks for the following page.
                                skip = skip + limit;

                                // "bank_accounts" arrives as JSON text in the flattened map and is
                                // parsed again into an array.
                                JSONArray array = new JSONArray(data_news.get("bank_accounts"));
                                List<BankAccount> itemList = fillList(array);

                                // A refresh replaces everything, so accounts from earlier pages or
                                // a deleted account do not remain.
                                mItemList.clear();
                                mItemList.addAll(itemList);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Decided from the raw array length, not from how many accounts
                                // fillList built: with limit 20, a reply of 7 finishes paging,
                                // while exactly 20 keeps it open even when some entries were
                                // skipped.
                                if (array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    // Inside the callback, super refers to the InteractionListener
                                    // base, so this calls the base requestMore rather than the
                                    // override below and does not by itself send a second request
                                    // from this class.
                                    super.requestMore();
                                }
                            } else {
                                // A reply with a non-OK status reports failure and shows the
                                // server's "error" text, which may be null if the reply has none.
                                super.requestFailure();
                                String error = data_news.get("error");
                                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                // Network errors and timeouts report failure and show the generic connection
                // message.
                super.requestFailure();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", _type);
                    // Unlike the delete request, biz_id is always sent here, as an empty string
                    // when the type is not "biz".
                    params.put("biz_id", _biz_id);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            // The outer fragment is the tag, because inside this listener plain this would be the
            // listener and onDestroy's cancelAll(this) would not match it.
            stringRequest.setTag(BankAccountsFragment.this);
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "banks/accounts";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        final Map<String, String> data_news = new HashMap<String, String>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Iterator<String> iterator = jsonObject.keys();
                            while(iterator.hasNext()) {
                                String key = iterator.next();
                                data_news.put(key, jsonObject.getString(key));
                            }

                            String status = data_news.get("status");
                            if ("OK".equals(status)) {
                                // Advanced only on an OK reply, so after a failure the same offset
                                // is requested again.
                                skip = skip + limit;
                                JSONArray array = new JSONArray(data_news.get("bank_accounts"));
                                List<BankAccount> itemList = fillList(array);
                                // Appends rather than replaces, keeping the pages already shown
                                // above the new rows.
                                mItemList.addAll(itemList);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Same end test as in requestRefresh: a short page, for example 12
                                // of 20, marks paging complete.
                                if (array.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                String error = data_news.get("error");
                                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                super.requestFailure();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", _type);
                    params.put("biz_id", _biz_id);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Same single-attempt policy as the other requests, so a slow page is not fetched
            // again automatically.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));
            stringRequest.setTag(BankAccountsFragment.this);
            queue.add(stringRequest);
        }
    }
}

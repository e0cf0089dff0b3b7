/*
 * Shows the signed-in user's domains as a paged list fetched from the API, and lets the user name
 * a new domain or delete a domain through dialogs. onCreate reads the auth token and API host; the
 * interaction listener posts token, limit and skip, turns the JSON reply into Domain rows with
 * fillList and stores them in mItemList, the list the adapter was given. The naming and deletion
 * calls show a blocking progress dialog and, on an OK status, call reload to fetch again from the
 * first page. The fields skip and mItemList are shared by every request path, so whichever
 * listener instance runs, they move the same paging state.
 */
package ec.unomas.app.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Domain;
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
 * Lists Domain rows through the base RecyclerFragment, which drives refresh and load-more through
 * the listener returned by createInteraction.
 */
public class MyDomainsFragment extends RecyclerFragment<Domain> {
    /**
     * Takes no arguments; all setup happens in onCreate from the session and string resources.
     */
    public static MyDomainsFragment newInstance() {
        MyDomainsFragment fragment = new MyDomainsFragment();
        return fragment;
    }

    /**
     * Handed to the adapter once in onViewCreated; the listener clears, refills and appends to
     * this same instance and then notifies the header adapter, so it is never reassigned.
     */
    private List<Domain> mItemList = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Page size sent to the server; a reply with fewer rows than this is taken as the last page.
     */
    private int limit = 20;
    /**
     * Offset of the next page: requestRefresh sets it to 0 and each OK reply adds limit, so after
     * two successful pages it is 40.
     */
    private int skip = 0;
    /**
     * Only the auth token is set on this user; it is sent as the token parameter of every request.
     */
    private User usuario = new User();
    /**
     * host is the API base URL read in onCreate; each request appends a path such as domains or
     * domains/verify to it.
     */
    private String host, s3Url = "";
    private FragmentManager fm;
    private FragmentActivity activity;
    SessionManager session;
    /**
     * Kept so a successful verification can close the name dialog, which does not close itself on
     * its positive button.
     */
    private MaterialDialog verifyDialog;
    /**
     * One shared field: each showProgress call replaces it, and the response handlers dismiss
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs before the view exists, so the token and host are ready before the first refresh
     * request builds its URL and parameters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // SessionManager
        session = new SessionManager(activity.getApplicationContext());
        // The session map supplies the token under the auth_token key; if the key is absent the
        // token is null and is sent as such.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        host = getString(R.string.api_url);
        s3Url = getString(R.string.s3);
        // Without this the activity would not call onPrepareOptionsMenu for this fragment, and the
        // shared menu items would stay visible.
        setHasOptionsMenu(true);
    }

    /**
     * Hides every action item of the activity's shared menu that this method looks up, so the
     * domain list shows no toolbar actions.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem action_search;
        MenuItem action_advanced_search;
        MenuItem action_results;
        MenuItem action_near_me;
        MenuItem action_add_publication;
        MenuItem action_add_friend;
        MenuItem action_edit_profile;
        MenuItem action_suscribir_negocio;
        MenuItem action_datos_cliente;
        MenuItem action_send;
        MenuItem action_scann;
        MenuItem action_transfer_paypal;
        MenuItem action_transfer_bitcoin;
        MenuItem action_transfer_ethereum;
        MenuItem action_transfer_tron;
        MenuItem action_coin;
        MenuItem action_verify_account;
        MenuItem follow;
        MenuItem action_western_union;
        MenuItem action_winner;
        MenuItem action_solicitudes;
        MenuItem action_view_my_profile;
        MenuItem action_add_client;
        MenuItem files;
        MenuItem action_add_listening;
        MenuItem action_add_album;
        MenuItem action_listeners;
        MenuItem bank_transfer;
        MenuItem bank_accounts;
        MenuItem shipping_addresses;
        MenuItem action_add_game;
        MenuItem action_edit_match;
        MenuItem action_invite;
        MenuItem action_filter;
        MenuItem action_search_topic;
        MenuItem action_add_topic;
        MenuItem action_mark;
        MenuItem action_transfer_airtm;
        MenuItem action_patrocinar;
        MenuItem action_transfers;
        MenuItem action_edit_suscription;
        MenuItem action_conyuge;
        MenuItem action_herederos;
        MenuItem action_facturas;
        MenuItem action_reportes;
        MenuItem action_activar_pactrocinado;
        MenuItem action_stop_match;
        MenuItem action_deleted_points;
        MenuItem action_config;
        MenuItem friend_transfer;
        MenuItem componer;
        // Each id must exist in the inflated menu; findItem returns null for a missing id, and the
        // setVisible calls below would then throw.
        action_search = menu.findItem(R.id.action_search);
        action_advanced_search = menu.findItem(R.id.action_advanced_search);
        action_near_me = menu.findItem(R.id.action_near_me);
        action_results = menu.findItem(R.id.action_results);
        action_add_publication = menu.findItem(R.id.action_add_publication);
        action_add_friend = menu.findItem(R.id.action_add_friend);
        action_edit_profile = menu.findItem(R.id.action_edit_profile);
        action_stop_match = menu.findItem(R.id.action_stop_match);
        action_edit_match = menu.findItem(R.id.action_edit_match);
        action_add_game = menu.findItem(R.id.action_add_game);
        action_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        action_datos_cliente = menu.findItem(R.id.action_datos_cliente);
        action_send = menu.findItem(R.id.action_send);
        action_scann = menu.findItem(R.id.action_scann);
        bank_transfer = menu.findItem(R.id.bank_transfer);
        bank_accounts = menu.findItem(R.id.bank_accounts);
        shipping_addresses = menu.findItem(R.id.shipping_addresses);
        follow = menu.findItem(R.id.follow);
        action_add_client = menu.findItem(R.id.action_add_client);
        files = menu.findItem(R.id.files);
        action_listeners = menu.findItem(R.id.action_listeners);
        action_add_listening = menu.findItem(R.id.action_add_listening);
        action_add_album = menu.findItem(R.id.action_add_album);
        friend_transfer = menu.findItem(R.id.friend_transfer);
        componer = menu.findItem(R.id.componer);
        action_invite = menu.findItem(R.id.action_invite);
        action_search_topic = menu.findItem(R.id.action_search_topic);
        action_filter = menu.findItem(R.id.action_filter);
        action_add_topic = menu.findItem(R.id.action_add_topic);
        action_transfer_paypal = menu.findItem(R.id.action_transfer_paypal);
        action_transfer_bitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        action_transfer_ethereum = menu.findItem(R.id.action_transfer_ethereum);
        action_transfer_tron = menu.findItem(R.id.action_transfer_tron);
        action_transfer_paypal = menu.findItem(R.id.action_transfer_paypal);
        action_transfer_airtm = menu.findItem(R.id.action_transfer_airtm);
        action_patrocinar = menu.findItem(R.id.action_patrocinar);
        action_transfers = menu.findItem(R.id.action_transfers);
        action_edit_suscription = menu.findItem(R.id.action_edit_suscription);
        action_conyuge = menu.findItem(R.id.action_conyuge);
        action_herederos = menu.findItem(R.id.action_herederos);
        action_facturas = menu.findItem(R.id.action_facturas);
        action_reportes = menu.findItem(R.id.action_reportes);
        action_activar_pactrocinado = menu.findItem(R.id.action_activar_pactrocinado);
        action_mark = menu.findItem(R.id.action_mark_as_read);
        action_deleted_points = menu.findItem(R.id.action_deleted_points);
        action_config = menu.findItem(R.id.action_config);
        action_verify_account = menu.findItem(R.id.action_verify_account);
        action_western_union = menu.findItem(R.id.action_western_union);
        action_winner = menu.findItem(R.id.acciones_winner);
        action_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        action_solicitudes = menu.findItem(R.id.action_solicitudes);
        action_coin = menu.findItem(R.id.action_coin);
        // Visibility is set on each prepare pass, so items made visible by other screens are
        // hidden again whenever this fragment's menu is prepared.
        action_search.setVisible(false);
        action_advanced_search.setVisible(false);
        action_near_me.setVisible(false);
        action_results.setVisible(false);
        action_add_publication.setVisible(false);
        action_add_friend.setVisible(false);
        action_edit_profile.setVisible(false);
        action_edit_match.setVisible(false);
        action_stop_match.setVisible(false);
        action_add_game.setVisible(false);
        action_transfer_bitcoin.setVisible(false);
        action_transfer_ethereum.setVisible(false);
        action_transfer_tron.setVisible(false);
        action_transfer_paypal.setVisible(false);
        action_transfer_airtm.setVisible(false);
        action_patrocinar.setVisible(false);
        action_transfers.setVisible(false);
        action_edit_suscription.setVisible(false);

        action_conyuge.setVisible(false);
        action_herederos.setVisible(false);
        action_facturas.setVisible(false);
        action_reportes.setVisible(false);
        action_activar_pactrocinado.setVisible(false);
        action_mark.setVisible(false);
        action_deleted_points.setVisible(false);
        action_config.setVisible(false);
        action_verify_account.setVisible(false);
        action_western_union.setVisible(false);
        action_winner.setVisible(false);
        action_view_my_profile.setVisible(false);
        action_solicitudes.setVisible(false);
        action_coin.setVisible(false);
        action_search_topic.setVisible(false);
        action_filter.setVisible(false);
        action_add_topic.setVisible(false);
        action_invite.setVisible(false);
        componer.setVisible(false);
        friend_transfer.setVisible(false);
        action_add_album.setVisible(false);
        action_add_listening.setVisible(false);
        action_listeners.setVisible(false);
        files.setVisible(false);
        action_add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        bank_transfer.setVisible(false);
        action_send.setVisible(false);
        action_scann.setVisible(false);
        action_suscribir_negocio.setVisible(false);
        action_datos_cliente.setVisible(false);
    }

    /**
     * Gives the list a vertical, one-column layout.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Connects the shared backing list to the adapter and swaps in the pull distance mapping for
     * the refresh layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        RecyclerListAdapter adapter = getOriginAdapter();
        // The adapter gets the same list object the listener later fills, so later changes show
        // after notifyDataSetChanged.
        adapter.setItemList(mItemList);
        // The header adapter is notified rather than the origin adapter returned just above.
        getHeaderAdapter().notifyDataSetChanged();
        // Replaces the pull-to-refresh layout's drag distance mapping with
        // DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * Registers one view type so every Domain item is rendered by ItemViewHolder.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Domain.class, new RecyclerListAdapter.ViewHolderFactory<ItemViewHolder>() {
                    @Override
                    public MyDomainsFragment.ItemViewHolder onCreateViewHolder(ViewGroup parent) {
                        return new MyDomainsFragment.ItemViewHolder(parent);
                    }
                });
            }
        };
    }

    /**
     * The base fragment calls this listener's requestRefresh and requestMore when the user pulls
     * to refresh or reaches the end.
     */
    @Override
    protected RecyclerFragment<Domain>.InteractionListener createInteraction() {
        return new MyDomainsFragment.ItemInteractionListener();
    }

    /**
     * Builds a new listener instead of reusing the one from createInteraction; it still refreshes
     * the visible list because the paging state lives in the fragment fields skip and mItemList.
     */
    public void reload() {
        new MyDomainsFragment.ItemInteractionListener().requestRefresh();

    }

    /**
     * Turns each JSON object into a Domain by first copying every key into a string map, then
     * reading id, name, expire_at and estado; a key that is absent leaves that field null. A
     * JSONException at index i stops the loop, so rows before i are returned and the rest are
     * dropped.
     */
    private List<Domain> fillList(JSONArray jsonArray){
        List<Domain> dataList = new ArrayList<>();
        try {
            Map<String, String> contact;
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject obj2 = jsonArray.getJSONObject(i);
                Iterator<String> iter2 = obj2.keys();
                contact = new HashMap<String, String>();
                while (iter2.hasNext()){
                    String key2 = iter2.next();
                    // getString also returns numbers as text, so an id of 12 becomes "12".
                    contact.put(key2, obj2.getString(key2));
                }
                Domain row = new Domain();
                row.setId(contact.get("id"));
                row.setName(contact.get("name"));
                row.setExpire(contact.get("expire_at"));
                row.setEstado(contact.get("estado"));
                dataList.add(row);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        return dataList;
    }
    /**
     * Shows an indeterminate, non-cancelable spinner with the given message; the response handlers
     * are the only code that dismisses it.
     */
    public void showProgress(String message){
        try {
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // A transparent window background leaves only the styled spinner and text visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            // With both cancel paths off, the user cannot close the spinner while a request is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (NullPointerException e){
        }

    }
    /**
     * Asks for a domain name in a text input dialog; autoDismiss is off, so the dialog stays open
     * on the positive button until verification succeeds, and only Cancel closes it otherwise.
     */
    private void showSetDomainNameDialog() {
        verifyDialog = new MaterialDialog.Builder(activity)
                .title(R.string.domain_name)
                .content(R.string.input_domain_name)
                .autoDismiss(false)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(R.string.verificar)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(
                        R.string.domain_name,
                        R.string.empty,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Only an exactly empty string is rejected with a toast; any other
                                // input, including spaces, is sent as typed.
                                String name = input.toString();
                                if (name.isEmpty()) {
                                    Toast.makeText(activity, getResources().getString(R.string.input_domain_name), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Only the typed name is sent; the row that was tapped is not
                                // passed on.
                                verificarDomain(name);
                            }
                        }).show();
    }
    /**
     * Posts the token and chosen name to domains/verify. An OK status closes the name dialog,
     * reloads the list and shows a toast; any other status shows the server's error text, and an
     * unreadable reply or a network error shows the connection error.
     */
    private void verificarDomain(final String name) {
        showProgress(getResources().getString(R.string.verificando));
        String requestUrl = host + "domains/verify";
        Log.e("URL", String.valueOf(requestUrl));
        // The app-wide request queue serves every call.
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first on every path so the spinner never stays up after a
                        // reply.
                        progressDialog.dismiss();
                        // The reply is flattened to a string map; a nested value becomes its JSON
                        // text, so {"status":"OK"} gives status "OK".
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            Map<String, String> result;
                            Iterator<String> iter2 = jsonResult.keys();
                            result = new HashMap<String, String>();
                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                result.put(key, jsonResult.getString(key));
                            }
                            // The constant is on the left, so a missing status yields false
                            // instead of throwing.
                            if ("OK".equals(result.get("status"))) {
                                verifyDialog.dismiss();
                                reload();
                                Toast.makeText(activity, activity.getString(R.string.pronto_configuraremos_su_dominio), Toast.LENGTH_SHORT).show();
                            } else {
                                // Shows the server's error field, which is null when the reply has
                                // none.
                                Toast.makeText(activity, result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // getResources throws when the fragment is detached, so the toast is
                        // skipped in that case.
                        if (getActivity() == null) return;
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as the form body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("name", name);
                return params;
            }
        };
        // The default timeout with zero retries and zero backoff means a single attempt with no resend.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        postRequest.setRetryPolicy(policy);
        requestQueue.add(postRequest);
    }
    /**
     * Asks for confirmation before deleting; only the positive button starts the delete request,
     * and the dialog closes itself on either button.
     */
    private void deleteDomainDialog(final Domain domain) {
        new MaterialDialog.Builder(activity)
                .title(R.string.delete_domain)
                .content(R.string.confirm_delete_domain)
                .positiveText(R.string.delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteBank(domain);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }
    /**
     * Posts the token and the domain's id to domains/destroy, then reloads the list on an OK
     * status; error handling matches the verification call.
     */
    private void deleteBank(final Domain domain){
        showProgress(getResources().getString(R.string.deleting));
        String requestUrl = host + "domains/destroy";
        Log.e("URL", String.valueOf(requestUrl));
        RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The spinner is dismissed before this check so it is never left showing
                        // when the fragment has been detached.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            Map<String, String> result;
                            Iterator<String> iter2 = jsonResult.keys();
                            result = new HashMap<String, String>();
                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                result.put(key, jsonResult.getString(key));
                            }
                            if ("OK".equals(result.get("status"))) {
                                reload();
                                Toast.makeText(activity, getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());
                // The id is the string that fillList read from the id key.
                params.put("domain_id", domain.getId());
                return params;
            }
        };
        // The default timeout with no retries gives one attempt, so a slow delete is not sent
        // twice.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        postRequest.setRetryPolicy(policy);
        requestQueue.add(postRequest);
    }
    /**
     * Inflates one list_domains row and keeps its views in a holder object so bind does not look
     * them up again.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Domain> {
        private final ViewHolder holder;


        /**
         * Plain holder for the row's views and the Domain currently bound to them.
         */
        class ViewHolder {
            Domain domain;
            RelativeLayout item;
            TextView name;
            TextView expire;
            TextView estado;
        }
        ItemViewHolder(ViewGroup parent){
            // The parent is passed only for layout parameters and not attached, because the
            // RecyclerView adds the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_domains, parent,false));
            holder = new ViewHolder();
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.expire = (TextView) itemView.findViewById(R.id.expire);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);

        }
        /**
         * Fills the row from the domain's state: a NUEVO domain shows a placeholder address and a
         * prompt to set its name, and any other state shows the name and its expiry. estado must
         * be non-null, since equals is called on it.
         */
        @Override
        public void bind(Domain domain, int position){
            holder.domain = domain;
            if(domain.getEstado().equals("NUEVO")){
                holder.name.setText("HTTP:// ? .com");
                holder.expire.setText(getResources().getString(R.string.set_domain_name));
            } else {
                holder.name.setText(domain.getName());
                holder.expire.setText(getResources().getString(R.string.expire_at) + " " + domain.getExpire());
            }
            holder.estado.setText(domain.getEstado());

            // A new listener is set on every bind because rows are reused, and each must act on
            // the domain bound now.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a NUEVO row opens the naming dialog; tapping a row in any other
                    // state only shows a toast.
                    if(domain.getEstado().equals("NUEVO")){
                        showSetDomainNameDialog();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.under_construction), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Only ELIMINADO rows get a delete long-press; every other state gets a listener
            // returning false, so a reused row does not keep the delete action from an earlier
            // domain.
            if (domain.getEstado().equals("ELIMINADO")) {
                holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        deleteDomainDialog(domain);
                        return true;
                    }
                });
            } else holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return false;
                }
            });

        }
    }
    /**
     * Fetches pages from the domains endpoint: requestRefresh replaces the list with the first
     * page and requestMore appends the next one, each then reporting to the base class whether
     * more rows may exist.
     */
    private class ItemInteractionListener extends RecyclerFragment<Domain>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued; getParams reads skip when Volley builds the
            // body, so the first page is asked for with skip 0.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String requestUrl = host + "domains";
            Log.e("URL", String.valueOf(requestUrl));
            StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply that arrives after the fragment is detached is dropped
                            // before it touches the list or resources.
                            if (getActivity() == null) return;

                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                Map<String, String> result;
                                Iterator<String> iter2 = jsonResult.keys();
                                result = new HashMap<String, String>();
                                while (iter2.hasNext()) {
                                    String key = iter2.next();
                                    result.put(key, jsonResult.getString(key));
                                }
                                if ("OK".equals(result.get("status"))) {
                                    // The offset moves by limit, not by the number of rows
                                    // received; a 20-row first page moves skip from 0 to 20.
                                    skip = skip + limit;
                                    // The domains value was flattened to its JSON text, so it is
                                    // parsed again here as an array.
                                    JSONArray arr = new JSONArray(result.get("domains"));
                                    List<Domain> dataList = fillList(arr);
                                    // A refresh replaces the whole list instead of adding to what
                                    // was shown.
                                    mItemList.clear();
                                    mItemList.addAll(dataList);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    // With limit 20, a page of 7 rows ends paging, while a page of
                                    // exactly 20 is treated as possibly not the last. The super
                                    // calls run the base class's versions, not this class's
                                    // requestMore, which would start another fetch.
                                    if (dataList.size() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    // A non-OK status ends the load as a failure and shows the
                                    // server's error text.
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error only ends the load as a failure; no toast is shown.
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            postRequest.setRetryPolicy(policy);
            requestQueue.add(postRequest);
        }
        /**
         * Same request as requestRefresh, but it keeps skip as left by the last success and
         * appends the rows instead of replacing them.
         */
        @Override
        public void requestMore() {
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String requestUrl = host + "domains";
            StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;

                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                Map<String, String> result;
                                Iterator<String> iter2 = jsonResult.keys();
                                result = new HashMap<String, String>();
                                while (iter2.hasNext()) {
                                    String key = iter2.next();
                                    result.put(key, jsonResult.getString(key));
                                }
                                if ("OK".equals(result.get("status"))) {
                                    skip = skip + limit;
                                    JSONArray arr = new JSONArray(result.get("domains"));
                                    List<Domain> dataList = fillList(arr);
                                    // Appending keeps the rows already shown; the notify call
                                    // below makes the new rows appear.
                                    mItemList.addAll(dataList);
                                    getHeaderAdapter().notifyDataSetChanged();
                                    if (dataList.size() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }
                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
            postRequest.setRetryPolicy(policy);
            requestQueue.add(postRequest);
        }
    }
}

/*
 * Loads the logged-in user's new direct referrals from the API one page at a time and lets that
 * user pay to activate a plan for one of them. Tapping a row stores that referral and opens a
 * dialog of plans, which are fetched once when the fragment is created. Choosing a plan opens a
 * payment choice: PayPal through Braintree, a card payment in a web view, or wallet balance
 * confirmed with a password. Every Volley request here is a form-encoded POST that carries the
 * session token, and each one treats a top-level "status" of "OK" as success. The selection lives
 * in the fields currentUser and currentCombo, which the later payment and voucher steps read, so a
 * row and a plan must be chosen before any payment path runs.
 */
package ec.unomas.app.activaciones;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.WebViewCCActivity;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.AddVoucherFragment;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Combo;
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.PickerBuilder;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list of User rows built on RecyclerFragment. The fields below carry the selection, the
 * paging offset and the open dialogs from one step to the next. Volley response callbacks update
 * them on the main thread, while the getParams bodies read them when each request body is built.
 */
public class SuscribirPatrocinadosFragment extends RecyclerFragment<User> {
    /**
     * Source of the stored login; onCreate reads the id and auth token from it into usuario.
     */
    SessionManager session;
    private BankAccountsListAdapter adapterBank;
    /**
     * These four listeners stay null until the first PayPal checkout. They are kept in fields so
     * that onDestroyView can detach them from mBraintreeFragment.
     */
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;
    /**
     * Created in payWithPayPal from the client token the server returns. It is assigned before any
     * of the four listener fields, so a non-null listener means this is non-null too.
     */
    private BraintreeFragment mBraintreeFragment;
    /**
     * The wallet-password dialog. It is kept in a field so that payWithSaldo can close it only
     * after a successful payment.
     */
    private MaterialDialog confirmTransactionDialog;
    /**
     * The plan picker. A row click in CombosListAdapter dismisses it before it opens the payment
     * choices.
     */
    private MaterialDialog planes_dialog;
    /**
     * The bank-account picker. A row click in BankAccountsListAdapter dismisses it before it opens
     * the photo-source dialog.
     */
    private MaterialDialog transfer2BankDialog2;
    /**
     * Each showProgress call replaces this field, and the response and error callbacks dismiss
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * loadBanks replaces this list with the result of fillBanksList. Both that list and this
     * initial value are ArrayLists, which the cast in showBankAccount relies on.
     */
    private List<BankAccount> bank_accounts = new ArrayList<>();
    /**
     * The rows on screen. A refresh replaces them, a further page appends to them, and search
     * removes the rows that do not match.
     */
    private List<User> mItemList = new ArrayList<>();
    /**
     * The referral whose row was tapped last. Its id is sent as user_id or usuario_id by the
     * payment and voucher requests.
     */
    private User currentUser;
    /**
     * The plan chosen in the plan dialog. Its id is sent as plan_id when each payment request body
     * is built.
     */
    private Combo currentCombo;
    private List<Combo> planes;
    /**
     * Page size and offset. skip counts the rows already fetched and grows by limit after each OK
     * page, so with limit 20 it goes 0, 20, 40.
     */
    private int limit = 20;
    private int skip = 0;
    /**
     * The logged-in user, filled with only an id and an auth token. Every request sends the token
     * as "token".
     */
    private User usuario = new User();
    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * Base URL for images: avatars load from s3 + "/avatars/" and bank logos from s3 + "/photos/".
     */
    private String s3 = "";
    /**
     * API base URL. Endpoints are appended directly, as in host + "network/planes", so this value
     * must end with the separator that the paths need.
     */
    private String host;
    private UNOMAS unomas;

    public static SuscribirPatrocinadosFragment newInstance() {
        return new SuscribirPatrocinadosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance on the application object so that other code can reach it.
        // onDestroy clears the reference only while it still points here.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.patrocinadosFragment = this;
        //session class instance
        session = new SessionManager(getActivity().getApplicationContext());
        // This local variable hides the field currentUser. It holds the session's key-value
        // details, not a selected referral.
        HashMap<String, String> currentUser = session.getUserDetails();

        usuario.setId(currentUser.get("_id"));
        usuario.setAuthToken(currentUser.get("auth_token"));

        // activity, s3 and host must be set before loadPlanes runs, because its request and
        // callbacks read activity, host and usuario's token.
        activity = getActivity();
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        planes = new ArrayList<Combo>();
        // The plans are fetched once per fragment creation. This is the only call to loadPlanes,
        // and planes starts empty just above, so each plan is listed once.
        loadPlanes();
        setHasOptionsMenu(true);
    }


    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for addVoucher, which shows AddVoucherFragment through this manager.
        fm = getActivity().getSupportFragmentManager();

        // Gives the adapter mItemList. The network callbacks then change mItemList and call
        // notifyDataSetChanged on the header adapter to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer registers ItemViewHolder as the view type that the adapter uses
        // for User items.
        return new RecyclerListAdapter() {
            {
                addViewType(User.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts the list again from offset 0 through a new ItemInteractionListener that runs the same
     * first-page request. chargePayPal, payWithSaldo and uploadVoucher call this after a success.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Narrows the rows already loaded, ignoring case. Rows it removes come back only when the
     * query is empty, which reloads from the server. For example, with rows Ana, Bruno and Carla,
     * the query "AN" becomes "an" and only Ana is left.
     */
    public void search(String query){
        if (query.equals("")){
            reload();
        } else {
            // The loop walks backwards so that removing row i does not shift the rows it has not
            // checked yet.
            int i = mItemList.size();
            while (i-- > 0) if (!mItemList.get(i).getFullname().toLowerCase().contains(query.toLowerCase())) mItemList.remove(i);
            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Binds one referral row from list_directos_viejos: name, time since the network record was
     * created, total points, side and avatar.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {

        /**
         * A single ViewHolder per item view, filled once in the constructor and reused on every
         * bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_directos_viejos,parent,false));

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.rango = (TextView) itemView.findViewById(R.id.rango);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.side = (TextView) itemView.findViewById(R.id.side);
        }


        class ViewHolder{
            RelativeLayout item;
            ImageView avatar;
            TextView name, rango, puntos, side;
            User user;
        }

        @Override
        public void bind(User item, int position) {
            holder.user = item;
            holder.name.setText(item.getFullname().toUpperCase());
            // Shows Utils.timeAgo of the network record's created_at value, in upper case.
            holder.rango.setText(Utils.timeAgo(item.getNetwork().getCreated()).toUpperCase());
            // Adds the points of both sides. For example, 1200 on the left and 350 on the right
            // give 1550.0, which "%,.2f" shows as "1,550.00 PTS" in a locale that groups with
            // commas.
            double totalPuntos = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", totalPuntos) + " PTS");
            // The side letter "L" is shown as "A", and any other value is shown as "B".
            holder.side.setText(item.getNetwork().getLado().equals("L") ? "A" : "B");

            // Cargar avatar de usuario
            if (item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // With no avatar file, gender "m" selects the male image and any other value
                // selects the female one.
                if (item.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            // A tap records this referral as the activation target and opens the plan dialog.
            // Every later payment step reads that target from currentUser.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentUser = item;
                    showPlanesBox();
                }
            });
        }
    }

    /**
     * Pages through POST network/directos/nuevos. requestRefresh clears the list and starts at
     * offset 0, while requestMore appends the next page at the current skip.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Resets the offset so that the body built in getParams asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "network/directos/nuevos";
            Log.e("URL", url);
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // If the fragment has been detached, the callback stops before touching the
                    // list, skip or the UI.
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        // getString turns every top-level value into text, including nested
                        // arrays, which is why "directos" is parsed again from a string below.
                        Iterator<String> keysIterator = obj.keys();
                        Map keys = new HashMap();
                        while (keysIterator.hasNext()) {
                            String key = keysIterator.next();
                            keys.put(key, obj.getString(key));
                        }

                        // Any "status" other than "OK", or none, is treated as a failure and its
                        // "error" text is shown as the message.
                        if ("OK".equals(keys.get("status"))) {
                            // The offset advances only on an OK response, so a failed page is
                            // requested again at the same offset.
                            skip += limit;
                            JSONArray jDirectosNuevos = new JSONArray((String)keys.get("directos"));
                            List<User> directosNuevos = fillList(jDirectosNuevos);

                            // A refresh drops every earlier row before it adds the first page.
                            mItemList.clear();
                            mItemList.addAll(directosNuevos);
                            getHeaderAdapter().notifyDataSetChanged();

                            // With limit 20, a full page of 20 rows calls the base requestMore,
                            // and a short page such as 7 rows calls requestComplete. An empty page
                            // counts as complete too.
                            if (directosNuevos.size() < limit)
                                ItemInteractionListener.super.requestComplete();
                            else
                                ItemInteractionListener.super.requestMore();
                        } else {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                // Volley reads these parameters when it builds the body, not when the request is
                // queued, so skip is sent with the value it has at that moment.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // The default timeout, zero retries and a zero backoff multiplier give each request
            // exactly one attempt, with no automatic resend on timeout. A retried POST here could
            // repeat the call on the server.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(jsonObjReq);
        }

        @Override
        public void requestMore() {
            // One shared RequestQueue serves every call, and each request here gets a single
            // attempt through the same retry policy as the refresh.
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "network/directos/nuevos";
            // The same endpoint and parameters as the refresh. Only the handling differs, because
            // the page is appended instead of replacing the list.
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) return;
                    try {
                        JSONObject obj = new JSONObject(response);
                        Iterator<String> keysIterator = obj.keys();
                        Map keys = new HashMap();
                        while (keysIterator.hasNext()) {
                            String key = keysIterator.next();
                            keys.put(key, obj.getString(key));
                        }

                        if ("OK".equals(keys.get("status"))) {
                            // The offset moves past the page just received. For example, after the
                            // first page it goes from 20 to 40, ready for the next call.
                            skip += limit;
                            JSONArray jDirectosNuevos = new JSONArray((String)keys.get("directos"));
                            List<User> directosNuevos = fillList(jDirectosNuevos);
                            // The new rows are appended after the rows already shown.
                            mItemList.addAll(directosNuevos);
                            getHeaderAdapter().notifyDataSetChanged();

                            if (directosNuevos.size() < limit)
                                ItemInteractionListener.super.requestComplete();
                            else
                                ItemInteractionListener.super.requestMore();
                        } else {
                            ItemInteractionListener.super.requestFailure();
                            Toast.makeText(getActivity(), (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(jsonObjReq);
        }
    }

    /**
     * Fetches the plans with POST network/planes and turns each entry into a Combo in the planes
     * list, which the plan dialog's adapter later reads.
     */
    private void loadPlanes(){
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "network/planes";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        // "planes" is read as text by getString and then parsed again as a JSON
                        // array.
                        JSONArray jPlanes = new JSONArray((String)keys.get("planes"));
                        for (int i = 0; i < jPlanes.length(); i++) {
                            JSONObject dPlan = jPlanes.getJSONObject(i);
                            Iterator<String> keysIterator1 = dPlan.keys();
                            Map keys1 = new HashMap();
                            while (keysIterator1.hasNext()) {
                                String key = keysIterator1.next();
                                // Each field of a plan is stored as its string form, so the
                                // numeric fields are parsed below.
                                keys1.put(key, dPlan.getString(key));
                            }

                            Combo dCombo = new Combo();
                            dCombo.setId((String)keys1.get("id"));
                            dCombo.setPlan((String)keys1.get("plan"));
                            dCombo.setColor((String)keys1.get("color"));
                            dCombo.setName((String)keys1.get("name"));
                            // valor and precio_venta are parsed as doubles, and the point and
                            // percentage fields as ints. A value such as "15.5" in an int field
                            // makes parseInt throw NumberFormatException, which the JSONException
                            // handler does not catch.
                            dCombo.setValor(Double.parseDouble((String)keys1.get("valor")));
                            dCombo.setPrecioVenta(Double.parseDouble((String)keys1.get("precio_venta")));
                            dCombo.setPuntos(Integer.parseInt((String)keys1.get("puntos")));
                            dCombo.setPorcInvitado(Integer.parseInt((String)keys1.get("porc_invitado")));
                            dCombo.setPorcDescuento(Integer.parseInt((String)keys1.get("porc_descuento")));
                            dCombo.setPorcComision(Integer.parseInt((String)keys1.get("porc_comision")));
                            dCombo.setPorcBinario(Integer.parseInt((String)keys1.get("porc_binario")));
                            // The plan is a renewal only when is_renewal is exactly "1"; any other
                            // value gives false.
                            dCombo.setRenewal(((String)keys1.get("is_renewal")).equals("1") ? true : false);
                            planes.add(dCombo);
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // This request gets an initial timeout of 0 ms and no retries, unlike the list requests,
        // which keep Volley's default timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Turns each element of the directos array into a User with its Profile and Network. Every
     * value is read through getString, so each field arrives as text.
     */
    private List<User> fillList(JSONArray directos){
        List<User> lst = new ArrayList<>();
        try {
            for (int i = 0; i < directos.length(); i++) {
                JSONObject d = directos.getJSONObject(i);
                Iterator<String> keysIterator = d.keys();
                Map dict = new HashMap();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    dict.put(key, d.getString(key));
                }
                User user = new User();
                user.setId((String) dict.get("id"));
                user.setFirstName((String) dict.get("first_name"));
                user.setLastName((String) dict.get("last_name"));
                user.setUsername((String) dict.get("username"));
                user.setEmail((String) dict.get("email"));

                Profile profile = new Profile();
                profile.setAvatar((String) dict.get("avatar"));
                profile.setGender((String) dict.get("gender"));
                profile.setPhone((String) dict.get("phone"));
                // A missing key gives null from the map, and parseDouble and parseInt throw
                // NullPointerException on null. So the two point fields must always be present;
                // rank is read with Utils.toDouble; a missing or non-numeric value
                // leaves the Profile default in place.
                profile.setRank(Utils.toDouble((String) dict.get("rank")));
                user.setProfile(profile);

                Network network = new Network();
                network.setCode((String) dict.get("code"));
                network.setLado((String) dict.get("lado"));
                network.setPuntosLeft(Integer.parseInt((String) dict.get("puntos_left")));
                network.setPuntosRight(Integer.parseInt((String) dict.get("puntos_right")));
                network.setCreated((String) dict.get("created_at"));
                user.setNetwork(network);

                lst.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lst;
    }

    /**
     * Fetches up to 100 bank accounts of type "biz" for biz_id, starting at offset 0, and replaces
     * bank_accounts with them when the response is OK.
     */
    private void loadBanks(final String biz_id){
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "banks/accounts";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        JSONArray bankAccounts = new JSONArray((String)keys.get("bank_accounts"));
                        // The whole list is replaced rather than appended to, so an OK response
                        // with no accounts leaves bank_accounts empty.
                        bank_accounts = fillBanksList(bankAccounts);
                    } else {
                        Toast.makeText(activity, (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (getActivity() == null) return;
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "biz");
                params.put("biz_id", biz_id);
                params.put("limit", "100");
                params.put("skip", "0");
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Builds a BankAccount from each array element. Its nested "bank" object arrives as text and
     * is parsed again into a Bank. A JSONException returns the accounts built so far.
     */
    private List<BankAccount> fillBanksList(JSONArray bankAccounts){
        List<BankAccount> banksList = new ArrayList<>();
        try {
            for (int i = 0; i < bankAccounts.length(); i++) {
                JSONObject bank = bankAccounts.getJSONObject(i);
                Iterator<String> keysIterator = bank.keys();
                Map dict = new HashMap();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    dict.put(key, bank.getString(key));
                }

                BankAccount bankAccount = new BankAccount();
                bankAccount.setId((String)dict.get("id"));
                bankAccount.setAccount((String)dict.get("account"));
                bankAccount.setBeneficiario((String)dict.get("beneficiario"));
                bankAccount.setIdentification((String)dict.get("identification"));
                bankAccount.setType((String)dict.get("type"));

                // Parsing this string throws JSONException if the account has no "bank" key, which
                // ends the loop with the earlier accounts only.
                JSONObject jBank = new JSONObject((String)dict.get("bank"));
                Iterator<String> keysIterator1 = jBank.keys();
                Map keys1 = new HashMap();
                while (keysIterator1.hasNext()) {
                    String key = keysIterator1.next();
                    keys1.put(key, jBank.getString(key));
                }

                Bank dBank = new Bank();
                dBank.setId((String)keys1.get("id"));
                dBank.setCode((String)keys1.get("code"));
                dBank.setName((String)keys1.get("name"));
                dBank.setImage((String)keys1.get("image"));

                bankAccount.setBank(dBank);
                banksList.add(bankAccount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return banksList;
    }

    /**
     * Shows the plans in a dialog. If it opens before loadPlanes has answered, the adapter gets
     * planes while the list is still empty and shows no rows.
     */
    private void showPlanesBox(){
        planes_dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.select_plan))
                .customView(R.layout.content_planes, true)
                .negativeText(R.string.close)
                .build();

        // The list view comes from the custom layout content_planes, and CombosListAdapter takes
        // the next step when a plan is tapped.
        ListView planesList = (ListView) planes_dialog.findViewById(R.id.list_planes);
        planesList.setAdapter(new CombosListAdapter(activity, planes));
        planes_dialog.show();
    }

    /**
     * Offers three payment methods for currentUser and currentCombo. The choice is matched against
     * the same string resources, so if two labels had the same text, the earlier branch would win.
     */
    private void showPaymentMethods(){
        final List<String> options = new ArrayList<>();
        options.add(getResources().getString(R.string.paypal));
        options.add(getResources().getString(R.string.credit_or_debit_card));
        options.add(getResources().getString(R.string.saldo_del_monedero));

        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.pagar_mediante))
                .items(options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {
                        if (text.equals(getResources().getString(R.string.paypal))) {
                            confirmPayWithPayPal(currentUser);
                        } else if (text.equals(getResources().getString(R.string.credit_or_debit_card))) {
                            confirmPayWithCreditCard(currentUser);
                        } else if (text.equals(getResources().getString(R.string.saldo_del_monedero))) {
                            confirmPayWithSaldo(currentUser);
                        }
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Asks for confirmation and then starts the PayPal flow for the given referral.
     */
    private void confirmPayWithPayPal(final User user) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.pay_with_paypal)
                .content(R.string.confirm_pay_with_paypal)
                .positiveText(R.string.accept)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        payWithPayPal(user);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Gets a Braintree client token with POST wallet/paypal/token, creates mBraintreeFragment from
     * it, and starts the checkout. A progress dialog stays up until the response or an error
     * arrives.
     */
    private void payWithPayPal(final User user) {
        showProgress(getResources().getString(R.string.loading));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        final String url = host + "wallet/paypal/token";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The progress dialog is dismissed before the detached check, so it closes
                    // even when the fragment is gone.
                    progressDialog.dismiss();
                    if (getActivity() == null) return;
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        Toast.makeText(activity, getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                        String clienToken = (String) keys.get("client_token");
                        // Replaces any earlier Braintree fragment. The listeners added later
                        // attach to this new instance.
                        mBraintreeFragment = BraintreeFragment.newInstance(activity, clienToken);
                        // The total passed here is used both as the PayPal request amount and as
                        // chargePayPal's "amount". String.valueOf(6.20) gives "6.2".
                        setupBraintreeAndStartExpressCheckout(user, 6.20);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A network failure only closes the progress dialog and shows nothing else.
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Starts a one-time PayPal payment for total in USD with intent "authorize". It then registers
     * listeners that send the resulting nonce to the server, report a cancel, and show one
     * specific card error.
     */
    private void setupBraintreeAndStartExpressCheckout(final User user, final double total) {
        PayPalRequest request = new PayPalRequest(String.valueOf(total))
                .currencyCode("USD")
                .intent("authorize");
        // The results arrive later through the listeners added below on the same
        // mBraintreeFragment.
        PayPal.requestOneTimePayment(mBraintreeFragment, request);

        // When the nonce is created, the payment moves on to the server-side charge.
        paymentMethodNonceCreatedListener = new PaymentMethodNonceCreatedListener() {
            @Override
            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                String nonce = paymentMethodNonce.getNonce();
                String email = "";
                String firstName = "";
                String lastName = "";
                // For nonces that are not PayPalAccountNonce, email and both names stay empty
                // strings, and those empty strings are what is sent.
                if (paymentMethodNonce instanceof PayPalAccountNonce) {
                    PayPalAccountNonce paypalAccountNonce = (PayPalAccountNonce)paymentMethodNonce;
                    email = paypalAccountNonce.getEmail();
                    firstName = paypalAccountNonce.getFirstName();
                    lastName = paypalAccountNonce.getLastName();
                }

                chargePayPal(user, total, nonce, email, firstName, lastName);
            }
        };

        braintreePaymentResultListener = new BraintreePaymentResultListener() {
            @Override
            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
                Log.e(getClass().getSimpleName(), "Braintree Payment Result received: " + braintreePaymentResult.getClass().getSimpleName());
            }
        };

        braintreeCancelListener = new BraintreeCancelListener() {
            @Override
            public void onCancel(int requestCode) {
                Toast.makeText(activity, getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();
            }
        };

        // A message appears only for an ErrorWithResponse that holds a creditCard error on
        // expirationMonth. Other errors end here with no message.
        braintreeErrorListener = new BraintreeErrorListener() {
            @Override
            public void onError(Exception error) {
                if(error instanceof ErrorWithResponse){
                    ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                    BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
                    if(cardErrors != null){
                        BraintreeError expirationError = cardErrors.errorFor("expirationMonth");
                        if(expirationError != null){
                            setErrorMessage(expirationError.getMessage());
                        }
                    }
                }
            }
        };

        // All four listeners go to the same fragment. onDestroyView removes the ones it finds set.
        mBraintreeFragment.addListener(paymentMethodNonceCreatedListener);
        mBraintreeFragment.addListener(braintreePaymentResultListener);
        mBraintreeFragment.addListener(braintreeCancelListener);
        mBraintreeFragment.addListener(braintreeErrorListener);
    }

    /**
     * Sends the nonce, amount, payer details, referral id and plan id to POST
     * wallet/paypal/activar. On OK it shows the activated message and reloads the list.
     */
    private void chargePayPal(final User user, final double total, final String nonce, final String email, final String firstName, final String lastName){
        showProgress(getResources().getString(R.string.wait));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "wallet/paypal/activar";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress dialog closes first, so it never stays open after a response, even
                // when the fragment has been detached.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.activated), Toast.LENGTH_SHORT).show();
                        reload();
                    } else {
                        Toast.makeText(activity, (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                // currentCombo is read when the body is built, so it must still hold the plan that
                // was chosen for this payment.
                params.put("plan_id", currentCombo.getId());
                params.put("user_id", user.getId());
                params.put("amount", String.valueOf(total));
                params.put("nonce", nonce);
                params.put("email", email);
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Shows a Braintree error text in a simple dialog with a close button.
     */
    private void setErrorMessage(final String errorMessage) {
        new MaterialDialog.Builder(activity)
                .title(R.string.error)
                .content(errorMessage)
                .negativeText(R.string.close)
                .show();
    }

    /**
     * Detaches only the listeners that were created. Each one is set after mBraintreeFragment is
     * assigned, so the fragment is never null at these calls.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (paymentMethodNonceCreatedListener != null) mBraintreeFragment.removeListener(paymentMethodNonceCreatedListener);
        if (braintreePaymentResultListener != null) mBraintreeFragment.removeListener(braintreePaymentResultListener);
        if (braintreeCancelListener != null) mBraintreeFragment.removeListener(braintreeCancelListener);
        if (braintreeErrorListener != null) mBraintreeFragment.removeListener(braintreeErrorListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points to this instance, so a newer instance
        // registered later keeps its place.
        if (unomas.patrocinadosFragment == this) unomas.patrocinadosFragment = null;
    }

    /**
     * Asks for confirmation and then opens the card payment page for the given referral.
     */
    private void confirmPayWithCreditCard(final User user) {
        new MaterialDialog.Builder(activity)
                .title(R.string.pay_with_credit_card)
                .content(R.string.confirm_pay_with_credit_card)
                .positiveText(R.string.accept)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        payWithCreditCard(user);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * The card payment runs in WebViewCCActivity at a web URL whose path carries the referral id,
     * the logged-in user id, a Magnes client metadata id and the plan id, in that order.
     */
    private void payWithCreditCard(final User user) {
        MagnesResult result = MagnesSDK.getInstance().collect(activity);
        // The path segments are joined with "/" after web_url + "paypalbtns/activar/", so none of
        // these ids may contain a slash.
        String url = getResources().getString(R.string.web_url) + "paypalbtns/activar/" + user.getId() + "/" + usuario.getId() + "/" + result.getPaypalClientMetaDataId() + "/" + currentCombo.getId();
        Log.e("URL", url);

        Intent webview = new Intent(activity.getApplicationContext(), WebViewCCActivity.class);
        webview.putExtra("url", url);
        startActivity(webview);
    }

    private void confirmPayWithSaldo(final User user){
        // autoDismiss(false) keeps the dialog open after "pay" is pressed. A wrong password can
        // then be tried again, and payWithSaldo closes the dialog only on success.
        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(R.string.pay_with_saldo_del_monedero)
                .content(R.string.input_password)
                .autoDismiss(false)
                .positiveText(R.string.pay)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(R.string.prompt_password, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence password) {
                        // The empty check runs on the untrimmed text. A password of only spaces
                        // passes the check and is sent as an empty string after trim.
                        if(!password.toString().isEmpty()) {
                            payWithSaldo(user, password.toString().trim());
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    /**
     * Pays for the activation from the wallet balance with POST buy/activacion, sending the
     * password together with the plan and referral ids. On OK it closes the password dialog and
     * reloads the list.
     */
    private void payWithSaldo(final User user, final String password){
        showProgress(getResources().getString(R.string.paying));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "buy/activacion";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.activated), Toast.LENGTH_SHORT).show();
                        // The password dialog closes only here. On an error status it stays open
                        // so the user can enter the password again.
                        confirmTransactionDialog.dismiss();
                        reload();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("plan_id", currentCombo.getId());
                params.put("user_id", user.getId());
                params.put("password", password);
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Shows the bank accounts that were loaded last, so the user can pick one to attach a voucher
     * photo to. Tapping a row hands that account to showAddFotoDialog.
     */
    private void showBankAccount(){
        transfer2BankDialog2 = new MaterialDialog.Builder(activity)
                .title(R.string.upload_voucher)
                .customView(R.layout.content_bank_accounts, true)
                .negativeText(R.string.close)
                .build();

        TextView note = (TextView) transfer2BankDialog2.findViewById(R.id.note);
        note.setText(getResources().getString(R.string.select_bank2upload_voucher));

        ListView bankAccountsList = (ListView) transfer2BankDialog2.findViewById(R.id.list_bank_accounts);

        // With no accounts, the dialog still opens over an empty list after the toast.
        if (bank_accounts.size() == 0) {
            Toast.makeText(activity, getResources().getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();
        }

        // This cast holds because bank_accounts is only ever given an ArrayList. selection=true
        // makes each row clickable.
        adapterBank = new BankAccountsListAdapter(activity.getApplicationContext(), (ArrayList<BankAccount>)bank_accounts, true);
        bankAccountsList.setAdapter(adapterBank);
        transfer2BankDialog2.show();
    }

    /**
     * Lets the user take a voucher photo with the camera or pick one from the gallery. Either way,
     * the image goes to addVoucher with the given account.
     */
    public void showAddFotoDialog(final BankAccount bankAccount){
        MaterialDialog addFotoDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.upload_voucher_from))
                .customView(R.layout.dialog_add_foto, false)
                .negativeText(getResources().getString(R.string.cancel))
                .build();

        ImageButton addCamara = (ImageButton)addFotoDialog.getCustomView().findViewById(R.id.camera);
        addCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source dialog closes before the picker starts, so it does not stay behind
                // the camera or gallery screen.
                addFotoDialog.dismiss();
                // Both pickers are set up the same way except for their source. The received image
                // URI is sent to addVoucher together with the chosen account.
                PickerBuilder takePicture = new PickerBuilder(activity, PickerBuilder.SELECT_FROM_CAMERA)
                        .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bankAccount))
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE);

                takePicture.start();
            }
        });

        ImageButton addGallery = (ImageButton)addFotoDialog.getCustomView().findViewById(R.id.gallery);
        addGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFotoDialog.dismiss();
                PickerBuilder takePicture = new PickerBuilder(activity, PickerBuilder.SELECT_FROM_GALLERY)
                        .setOnImageReceivedListener(imageUri -> addVoucher(imageUri, bankAccount))
                        .setImageName("bank_accounts")
                        .setImageFolderName("unomas")
                        .setCropScreenColor(Color.BLUE);

                takePicture.start();
            }
        });
        addFotoDialog.show();
    }

    /**
     * Opens AddVoucherFragment with the image file path, the bank account id and a "source" tag
     * for this screen.
     */
    private void addVoucher(Uri uri, BankAccount bankAccount){
        AddVoucherFragment addVoucherFragment = new AddVoucherFragment();
        Bundle bundle = new Bundle();
        bundle.putString("source", "PatrocinadosFragment");
        // uri.getPath gives only the path part of the URI, which uploadVoucher later opens as a
        // File.
        bundle.putString("path", uri.getPath());
        bundle.putString("bank_id", bankAccount.getId());
        addVoucherFragment.setArguments(bundle);
        addVoucherFragment.show(fm, "add_voucher");
    }

    /**
     * Shows a modal, indeterminate progress dialog. It cannot be cancelled by a tap or touch, so
     * the request callbacks must dismiss it.
     */
    public void showProgress(String title) {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Uploads a voucher image for currentUser and currentCombo with POST
     * uploads/voucher/patrocinador, along with the bank id and the number nro. On OK it reloads
     * the list.
     */
    public void uploadVoucher(final String path, final String nro, final String bank_id) {
        showProgress(getResources().getString(R.string.enviando_baucher));
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        String url = host + "uploads/voucher/patrocinador";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> keysIterator = obj.keys();
                    Map keys = new HashMap();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        keys.put(key, obj.getString(key));
                    }

                    if ("OK".equals(keys.get("status"))) {
                        reload();
                        Toast.makeText(activity, getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, (CharSequence) keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The photo is scaled into the same file before it is encoded. If scaling fails
                // with IOException, the original file is sent unchanged.
                File originFile = new File(path);
                try {
                    Utils.saveScaledPhotoToFile(originFile);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                Uri fileUri = Uri.fromFile(originFile);
                params.put("token", usuario.getAuthToken());
                // The referral and plan are read from the current selection when the body is
                // built, not when this method is called.
                params.put("usuario_id", currentUser.getId());
                params.put("plan_id", currentCombo.getId());
                params.put("banco_id", bank_id);
                params.put("nro", nro);
                // The image goes in the form body as a string made by Utils.getStringImage, with
                // the file's own name sent as "filename".
                params.put("image", Utils.getStringImage(fileUri));
                params.put("filename", originFile.getName());
                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(jsonObjReq);
    }

    /**
     * Lists bank accounts with their logo, type, number, beneficiary and ID. When selection is
     * enabled, tapping a row moves on to the voucher photo step.
     */
    private class BankAccountsListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<BankAccount> listData;
        /**
         * Given as true by showBankAccount. When false, rows get no click listener.
         */
        private Boolean enable_selection;

        private BankAccountsListAdapter(Context context, ArrayList<BankAccount> listData, Boolean enable_selection) {
            this.listData = listData;
            this.enable_selection = enable_selection;
            layoutInflater = LayoutInflater.from(context);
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
            // Recycled rows reuse the ViewHolder stored in their tag. Only a new row inflates
            // list_bank_accounts and looks up its views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout)convertView.findViewById(R.id.item);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.account = (TextView)convertView.findViewById(R.id.account);
                holder.beneficiario = (TextView)convertView.findViewById(R.id.beneficiario);
                holder.identification = (TextView)convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The account is stored on the holder on every bind, so a recycled row's click handler
            // sees the account that is shown now.
            holder.bank = listData.get(position);
            // An empty image name shows the placeholder directly. Any other name is loaded from s3
            // + "/photos/", with the placeholder used on error.
            if (listData.get(position).getBank().getImage().equals("")) {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(s3 + "/photos/" + listData.get(position).getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }

            holder.name.setText(listData.get(position).getBank().getName());

            // Any type other than "CORRIENTE" or "AHORRO" gets the label from R.string.correo.
            String accountTipo = getResources().getString(R.string.correo);
            if (listData.get(position).getType().equals("CORRIENTE")) {
                accountTipo = getResources().getString(R.string.cuenta_corriente);
            } else if (listData.get(position).getType().equals("AHORRO")) {
                accountTipo = getResources().getString(R.string.cuenta_ahorros);
            }
            holder.account.setText(accountTipo.toUpperCase() + ": " + listData.get(position).getAccount());

            String beneficiario = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(beneficiario.toUpperCase() + ": " + listData.get(position).getBeneficiario());

            holder.identification.setText("ID: " + listData.get(position).getIdentification());

            if (enable_selection) {
                holder.item.setTag(holder);
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is read from the tag when the click happens, so the account
                        // used is whichever one getView bound last.
                        ViewHolder holder = (ViewHolder)v.getTag();
                        transfer2BankDialog2.dismiss();
                        showAddFotoDialog(holder.bank);
                    }
                });

            }

            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
            BankAccount bank;
        }
    }

    /**
     * Shows each plan's name. Tapping a row sets currentCombo, closes the plan dialog and opens
     * the payment choices.
     */
    private class CombosListAdapter extends BaseAdapter {
        private List<Combo> listData;
        private LayoutInflater layoutInflater;

        private CombosListAdapter(Context context, List<Combo> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
                convertView = layoutInflater.inflate(R.layout.list_item_black, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.combo = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // A new listener is set on every bind. It reads the holder from the tag, so a recycled
            // row picks the plan it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // This is the only place that sets currentCombo, so every payment and voucher
                    // request sends the plan picked last.
                    currentCombo = holder.combo;
                    planes_dialog.dismiss();
                    showPaymentMethods();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            Combo combo;
        }
    }
}

/*
 * Lists the user's older direct referrals, loaded page by page from "network/directos/viejos", and
 * lets the user pay to activate any one of them by PayPal, card or wallet balance.
 * ItemInteractionListener does the paging: requestRefresh resets skip and replaces mItemList,
 * requestMore appends to it, and both advance skip by limit and report to the base listener.
 * Tapping a row opens showPaymentMethods, which leads to a confirm dialog and then one payment
 * path. onCreate must run before any request because it fills in usuario's token, host and s3.
 */
package ec.unomas.app.activaciones;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import ec.unomas.app.models.Network;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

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

public class RenovarPatrocinadosFragment extends RecyclerFragment<User> {

    private FragmentManager fm;
    /**
     * Application object cast to UNOMAS. From onCreate to onDestroy its
     * renovarPatrocinadosFragment field points at this fragment.
     */
    private UNOMAS unomas;
    SessionManager session;
    /**
     * Replaced on every showProgress call. Each network callback dismisses whichever dialog was
     * shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * Cached in onCreate and used as the Context inside callbacks, including callbacks where
     * getActivity() has no detach check.
     */
    private FragmentActivity activity;
    /**
     * Kept so payWithSaldo can close the password dialog after a successful payment, because
     * autoDismiss(false) leaves it open otherwise.
     */
    private MaterialDialog confirmTransactionDialog;

    /**
     * The same list object is handed to the adapter in onViewCreated. Refresh clears and refills
     * it, paging appends to it and search removes entries in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<User> mItemList = new ArrayList<User>();

    /**
     * Page size sent as "limit". A page shorter than this marks the end of the data.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip", advanced by limit after every OK page. Example: a refresh returns 20
     * items and skip becomes 20, so the next requestMore asks for skip 20 and afterwards skip is
     * 40.
     */
    private int skip = 0;
    /**
     * host prefixes every API path. s3 prefixes avatar URLs and stays empty until onCreate sets
     * it.
     */
    private String host, s3 = "";

    /**
     * The logged-in user, built from the session. Only the id and auth token are filled in, and
     * the token is sent with every request.
     */
    private User usuario = new User();


    public RenovarPatrocinadosFragment() {
        // Required empty public constructor
    }

    public static RenovarPatrocinadosFragment newInstance() {
        return new RenovarPatrocinadosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.renovarPatrocinadosFragment = RenovarPatrocinadosFragment.this;
        session = new SessionManager(getActivity().getApplicationContext());
        // Session details are read by the keys "_id" and "auth_token". A missing key leaves the
        // matching field null.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Set up the adapter.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Replaces the default pull-to-refresh drag behaviour with DragDistanceConverterEg.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The anonymous subclass uses an instance initializer to register ItemViewHolder as the
        // view holder for User items.
        return new RecyclerListAdapter() {{
            addViewType(User.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected RecyclerFragment<User>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Resets the offset and runs a refresh through a new ItemInteractionListener rather than the
     * one from createInteraction. Either way the results land in the shared mItemList.
     */
    public void reload(){
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Empty text reloads the full list from the server. Any other text filters mItemList in place
     * by a case-insensitive substring match on the full name. Filtering removes items, so a
     * second, wider search only sees what the first one left, and only empty text brings the
     * removed items back.
     */
    public void search(String text){
        if (text.equals("")) {
            reload();
        } else {
            // Walks backwards so a removal shifts only indices that were already visited. Example:
            // with [Ana, Luis, Mario] and "a", index 1 ("luis") is removed and the loop goes on to
            // index 0 without skipping anything.
            for (int i = mItemList.size() -1 ; i >= 0; i--){
                if (!mItemList.get(i).getFullname().toLowerCase().contains(text.toLowerCase())) {
                    mItemList.remove(i);
                }
            }
            getHeaderAdapter().notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<User> {
        /**
         * Holds the views looked up once in the constructor, so bind never calls findViewById.
         */
        private final ViewHolder holder = new ViewHolder();
        class ViewHolder {
            User user;
            RelativeLayout item;
            ImageView avatar;
            TextView name, rango, puntos, side;
        }
        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_directos_viejos, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            // The cast needs the layout's avatar view to be a RoundedImageView, otherwise it
            // throws ClassCastException when the row is inflated.
            holder.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.rango = (TextView) itemView.findViewById(R.id.rango);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.side = (TextView) itemView.findViewById(R.id.side);
        }

        @Override
        public void bind(final User item, int position) {
            holder.user = item;
            holder.name.setText(item.getFullname().toUpperCase());
            // The rango view shows the time elapsed since the referral's network record was
            // created.
            holder.rango.setText(Utils.timeAgo(item.getNetwork().getCreated()));
            // Example: left 120 and right 80 gives "200.00 PTS". The %,.2f format adds grouping in
            // the default locale, so 1500 shows as "1,500.00" in an English locale.
            double puntos = item.getNetwork().getPuntosLeft() + item.getNetwork().getPuntosRight();
            holder.puntos.setText(String.format("%,.2f", puntos) + " PTS");
            // "L" shows as side "A". Any other value shows as "B".
            holder.side.setText(item.getNetwork().getLado().equals("L") ? "A" : "B");

            // A non-empty avatar name loads s3 + "/avatars/" + name. RGB_565 uses two bytes per
            // pixel, and fit() waits until the view has a size before decoding.
            if (item.getProfile().getAvatar() != null && !item.getProfile().getAvatar().equals("")) {
                Picasso.get().load(s3 + "/avatars/"+ item.getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.avatar_male)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                // With no avatar, gender "m" picks the male placeholder and any other value picks
                // the female one.
                if (item.getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.avatar);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.avatar);
                }
            }

            holder.item.setOnClickListener(view -> {
                // Every tap opens the payment chooser for this row's user. Nothing is selected or
                // expanded in the list.
                showPaymentMethods(item);
            });


        }


    }

    /**
     * Both methods POST to the same endpoint and parse the reply the same way. They differ only in
     * resetting skip and in replacing versus appending the list.
     */
    private class ItemInteractionListener extends RecyclerFragment<User>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Volley calls getParams only when it sends the request, so skip is read then and this
            // reset makes the first page go out with skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "network/directos/viejos";
            Log.e("URL", url);

            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
                // The fragment may have been detached while the request was in flight. In that
                // case the reply is dropped so getResources and Toast are not called without an
                // activity.
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Turns every top-level value into a string with getString, so "directos"
                    // arrives as JSON text and is parsed again as an array below.
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> keys = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        keys.put(key, jObj.getString(key));
                    }
                    // Calling equals on the constant stays false, rather than throwing, when
                    // "status" is missing.
                    if ("OK".equals(keys.get("status"))) {
                        skip = skip + limit;
                        JSONArray jso = new JSONArray(keys.get("directos"));
                        final List<User> temp = fillList(jso);

                        mItemList.clear();
                        mItemList.addAll(temp);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Example: a page of 12 with limit 20 ends the paging, while a full page
                        // of 20 signals that more may follow. Inside the lambda, super reaches the
                        // base InteractionListener methods directly, not this class's overrides.
                        if (temp.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        // A non-OK status shows the server's "error" text, or a null message if
                        // that key is absent.
                        super.requestFailure();
                        Toast.makeText(getActivity(), keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // Network errors only report the failure to the base listener and show no toast.
                super.requestFailure();
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            // Default timeout with zero retries and no backoff, so the POST is never sent a second
            // time.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));

            queue.add(jsonObjReq);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "network/directos/viejos";
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> iter = jObj.keys();
                    Map<String, String> keys = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        keys.put(key, jObj.getString(key));
                    }
                    if ("OK".equals(keys.get("status"))) {
                        // The offset moves forward even on a short page, but the following
                        // requestComplete ends the paging.
                        skip = skip + limit;
                        JSONArray jso = new JSONArray(keys.get("directos"));
                        final List<User> temp = fillList(jso);

                        // Appends, so rows already loaded keep their positions.
                        mItemList.addAll(temp);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (temp.size() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), keys.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                super.requestFailure();
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0f));

            queue.add(jsonObjReq);
        }
    }

    /**
     * Builds one User with its Profile and Network from each array element. Every field is read as
     * a string first, and a missing key passes null to its setter. A JSONException stops the loop
     * and returns the users parsed so far: if element 3 is not an object, elements 0 to 2 are
     * kept.
     */
    private List<User> fillList(JSONArray jso) {
        List<User> temp = new ArrayList<User>();
        try {
            for(int i = 0; i < jso.length(); i++){

                JSONObject c = jso.getJSONObject(i);

                Iterator<String> iter = c.keys();
                Map<String, String> keys = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.put(key, c.getString(key));
                }

                User u = new User();
                u.setId(keys.get("id"));
                u.setFirstName(keys.get("first_name"));
                u.setLastName(keys.get("last_name"));
                u.setUsername(keys.get("username"));
                u.setEmail(keys.get("email"));

                Profile p = new Profile();
                p.setAvatar(keys.get("avatar"));
                p.setGender(keys.get("gender"));
                p.setPhone(keys.get("phone"));
                p.setRank(Utils.toDouble(keys.get("rank")));
                u.setProfile(p);

                Network n = new Network();
                n.setCode(keys.get("code"));
                n.setLado(keys.get("lado"));
                // Points must be whole-number strings. Integer.parseInt throws
                // NumberFormatException on anything else, and the catch below does not handle
                // that.
                n.setPuntosLeft(Integer.parseInt(keys.get("puntos_left")));
                n.setPuntosRight(Integer.parseInt(keys.get("puntos_right")));
                n.setCreated(keys.get("created_at"));
                u.setNetwork(n);

                temp.add(u);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Shows a modal, indeterminate spinner that cannot be cancelled by the back key or by touch.
     * It is stored in progressDialog so the request callbacks can dismiss it.
     */
    public void showProgress(String msg){
        progressDialog =  new ProgressDialog(activity, R.style.ProgressDialog);
        // Gives the progress window a transparent background.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Offers three payment choices for activating the tapped user.
     */
    private void showPaymentMethods(User u) {

        final ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.paypal));
        items.add(getResources().getString(R.string.credit_or_debit_card));
        items.add(getResources().getString(R.string.saldo_del_monedero));

        new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.pagar_mediante))
                .items(items)
                .itemsCallback((dialog, view, which, text) -> {
                    // The choice is found by comparing the picked text with the same string
                    // resources, so the three labels must stay distinct from each other.
                    if (text.equals(getResources().getString(R.string.paypal))) {
                        confirmPayWithPayPal(u);
                    }

                    else if (text.equals(getResources().getString(R.string.credit_or_debit_card))) {
                        confirmPayWithCreditCard(u);
                    }

                    else if (text.equals(getResources().getString(R.string.saldo_del_monedero))) {
                        confirmPayWithSaldo(u);
                    }
                })
                .negativeText(R.string.action_close)
                .show();

    }

    /** PAgos por paypal */

    private void confirmPayWithPayPal(User user) {
        // The PayPal flow starts only when the user accepts. Cancel does nothing.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.pay_with_paypal)
                .content(R.string.confirm_pay_with_paypal)
                .positiveText(R.string.accept)
                .onPositive((dialog, which) -> payWithPayPal(user))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Null until the client-token reply arrives in payWithPayPal. A new instance is created on
     * each PayPal attempt.
     */
    private BraintreeFragment mBraintreeFragment;

    /**
     * First step of the PayPal path. It fetches a Braintree client token, creates
     * mBraintreeFragment with it, and starts checkout for a fixed amount of 6.2.
     */
    private void payWithPayPal(User u){
        showProgress(getResources().getString(R.string.loading));

        String url = host + "wallet/paypal/token";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                // Dismissed before the detach check, so the spinner does not stay up if the
                // fragment is gone.
                progressDialog.dismiss();
                if (getActivity() == null) return;
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> keys = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.put(key, jObj.getString(key));
                }

                if ("OK".equals(keys.get("status"))) {
                    Toast.makeText(activity, getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    String clientTokenFromServer = keys.get("client_token");
                    // newInstance throws InvalidArgumentException for an unusable token. The catch
                    // below only prints it, so the user gets no further message.
                    mBraintreeFragment = BraintreeFragment.newInstance(activity, clientTokenFromServer);
                    setupBraintreeAndStartExpressCheckout(u, 6.2);
                }

                else{
                    Toast.makeText(activity.getApplicationContext(), keys.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }, error -> {
            progressDialog.dismiss();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };
        // Zero timeout, zero retries and no backoff, so the token request is sent once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        queue.add(jsonObjReq);
    }

    // VARIABLES LISTENERS (PARA PODER DESTRUIRLOS AL SALIR DE LA ACTIVDAD)
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener = null;
    /**
     * Kept in fields so onDestroyView can remove exactly the instances that were added.
     */
    private BraintreePaymentResultListener braintreePaymentResultListener = null;
    private BraintreeCancelListener braintreeCancelListener = null;
    private BraintreeErrorListener braintreeErrorListener = null;

    // Pagar

    private void setupBraintreeAndStartExpressCheckout(User u, final double amount) {
        // "authorize": autorización en vez de pago directo
        PayPalRequest payPalRequest = new PayPalRequest(String.valueOf(amount))
                .currencyCode("USD")
                .intent("authorize");

        // Checkout starts before the listeners below are added. The flow depends on its result
        // arriving after this method has returned and registered them.
        PayPal.requestOneTimePayment(mBraintreeFragment, payPalRequest);

        paymentMethodNonceCreatedListener = new PaymentMethodNonceCreatedListener() {
            @Override
            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                final String nonce = paymentMethodNonce.getNonce();

                //cargar pedido cuando se recibe el nonce
                if (paymentMethodNonce instanceof PayPalAccountNonce){
                    final PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce)paymentMethodNonce;
                    final String email = payPalAccountNonce.getEmail();
                    final String firstName = payPalAccountNonce.getFirstName();
                    final String lastName = payPalAccountNonce.getLastName();
                    chargePayPal(u, amount, nonce, email, firstName, lastName);
                }
                else {
                    chargePayPal(u, amount, nonce, "", "", "");
                }
            }
        };

        braintreePaymentResultListener = new BraintreePaymentResultListener() {
            @Override
            public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
                // Only logs the class name of the result. The charge itself is driven by the nonce
                // listener.
                String type = braintreePaymentResult.getClass().getSimpleName();
                Log.e(getClass().getSimpleName(), "Braintree Payment Result received: " + type);
            }
        };

        // Any cancellation shows the same toast, whatever the request code.
        braintreeCancelListener = requestCode -> Toast.makeText(activity, getResources().getString(R.string.transaction_canceled), Toast.LENGTH_SHORT).show();


        braintreeErrorListener = error -> {
            // Only an ErrorWithResponse that has an expirationMonth error under "creditCard" shows
            // a dialog. Every other error shows nothing.
            if (error instanceof ErrorWithResponse) {
                ErrorWithResponse errorResponse = (ErrorWithResponse) error;
                BraintreeError cardErrors = errorResponse.errorFor("creditCard");
                if (cardErrors != null) {
                    // Existe un error con "creditCard"
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");

                    if (expirationMonthError != null) {
                        setErrorMessage(expirationMonthError.getMessage());
                    }
                }
            }

        };

        // Añadir
        mBraintreeFragment.addListener(paymentMethodNonceCreatedListener);
        mBraintreeFragment.addListener(braintreePaymentResultListener);
        mBraintreeFragment.addListener(braintreeCancelListener);
        mBraintreeFragment.addListener(braintreeErrorListener);
    }

    /**
     * Sends the nonce, amount, payer details and plan_id "9" to "wallet/paypal/activar". The
     * amount is written with String.valueOf, so 6.2 goes out as "6.2". On OK it toasts and reloads
     * the list.
     */
    private void chargePayPal(User user, double amount, String nonce,String email,String firstName, String lastName){
        showProgress(getResources().getString(R.string.wait));
        String url = host + "wallet/paypal/activar";
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the detach check so the spinner never stays up on screen.
            progressDialog.dismiss();
            if (getActivity() == null) return;
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> keys = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.put(key, jObj.getString(key));
                }

                if ("OK".equals(keys.get("status"))) {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.activated), Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(activity, keys.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();


                params.put("token", usuario.getAuthToken());
                // The plan id is fixed and the same in every payment path in this fragment.
                params.put("plan_id", "9");
                params.put("user_id", user.getId());
                params.put("amount", String.valueOf(amount));
                params.put("nonce", nonce);
                params.put("email", email);
                params.put("first_name", firstName);
                params.put("last_name", lastName);

                return params;
            }
        };
        // Single attempt with zero timeout and no retries, so the charge is never sent twice by
        // Volley.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        queue.add(jsonObjReq);
    }

    /**
     * Shows a Braintree validation message in a dialog with only a close button.
     */
    private void setErrorMessage(String errorMessage) {
        new MaterialDialog.Builder(activity)
                .title(R.string.error)
                .content(errorMessage)
                .negativeText(R.string.close)
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


        if (paymentMethodNonceCreatedListener != null){
            mBraintreeFragment.removeListener(paymentMethodNonceCreatedListener);
        }

        if (braintreePaymentResultListener != null){
            mBraintreeFragment.removeListener(braintreePaymentResultListener);
        }

        if (braintreeCancelListener != null){
            mBraintreeFragment.removeListener(braintreeCancelListener);
        }

        if (braintreeErrorListener != null){
            mBraintreeFragment.removeListener(braintreeErrorListener);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points at this instance, so a newer
        // fragment that registered itself keeps its entry.
        if (unomas.renovarPatrocinadosFragment == this) unomas.renovarPatrocinadosFragment = null;
    }


    /** TC */

    private void confirmPayWithCreditCard(User user){
        // The card flow starts only when the user accepts.
        new MaterialDialog.Builder(activity)
                .title(R.string.pay_with_credit_card)
                .content(R.string.confirm_pay_with_credit_card)
                .positiveText(R.string.accept)
                .onPositive((dialog, which) -> {
                    payWithCreditCard(user);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Collects the PayPal Magnes client metadata id and opens WebViewCCActivity at web_url +
     * "paypalbtns/activar/" + target id + "/" + own id + "/" + metadata id + "/9". This path does
     * not reload the list afterwards.
     */
    private void payWithCreditCard(User user){
        MagnesResult magnesResult = MagnesSDK.getInstance().collect(activity);
        String url = getResources().getString(R.string.web_url) + "paypalbtns/activar/" + user.getId() + "/" + usuario.getId() + "/" + magnesResult.getPaypalClientMetaDataId() + "/9";
        Log.e("URL", url);
        Intent i = new Intent(activity.getApplicationContext(), WebViewCCActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    // Activación por SALDO DEL MONEDERO
    private void confirmPayWithSaldo(User user){
        // autoDismiss(false) keeps the dialog open after "pay", so an empty entry can be typed
        // again. It is closed only by a successful payWithSaldo.
        this.confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(R.string.pay_with_saldo_del_monedero)
                .content(R.string.input_password)
                .autoDismiss(false)
                .positiveText(R.string.pay)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(R.string.prompt_password,  R.string.empty, (dialog, input) -> {

                    // The emptiness check runs on the untrimmed text while the trimmed text is
                    // sent, so input made only of spaces passes the check and goes out as an empty
                    // password.
                    if( !input.toString().isEmpty() ){
                        payWithSaldo(user, input.toString().trim());
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }

                })
                .show();
    }

    /**
     * Pays for the activation from the wallet balance by posting the password, target user id and
     * plan_id "9" to "buy/activacion".
     */
    private void payWithSaldo(User user, String password){
        showProgress(getResources().getString(R.string.paying));
        String url = host + "buy/activacion";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, response -> {
            // The success path has no detach check and uses the cached activity for its resources
            // and toasts.
            progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> keys = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.put(key, jObj.getString(key));
                }

                if ("OK".equals(keys.get("status"))) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.activated), Toast.LENGTH_SHORT).show();
                    // Closes the password dialog only on success, so after a server error the user
                    // can retry with the same dialog.
                    confirmTransactionDialog.dismiss();
                    reload();
                } else {
                    // The server's error text is shown while the password dialog stays open.
                    Toast.makeText(activity.getApplicationContext(), keys.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) return;
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();


                params.put("token", usuario.getAuthToken());
                params.put("plan_id", "9");
                params.put("user_id", user.getId());
                params.put("password", password);

                return params;
            }
        };
        // Zero timeout, zero retries and no backoff, so the payment POST is sent once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                0f));

        queue.add(jsonObjReq);
    }
}

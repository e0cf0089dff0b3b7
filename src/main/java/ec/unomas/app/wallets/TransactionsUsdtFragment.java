/*
 * Shows the signed-in user's USDT wallet transactions as a paged list inside a RecyclerFragment.
 * onCreate reads the auth token from the session and registers the fragment on the application
 * object. The interaction listener posts token, limit, skip and type to the wallet endpoint, turns
 * the reply into Transaction objects with fillList, and either replaces (refresh) or extends
 * (more) the shared mItemList that the adapter displays. Both fetches share the skip counter,
 * which advances by limit after each OK reply, and a page shorter than limit ends paging.
 * ItemViewHolder draws each row with the counterparty's image and profile link, a colored source
 * label, relative time and amount, and tapping a row opens a QR dialog of the transaction hash.
 */
package ec.unomas.app.wallets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Profile;
import ec.unomas.app.models.Transaction;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsUsdtFragment extends RecyclerFragment<Transaction> {

    /**
     * Application object this fragment registers itself on in onCreate, so other code holding it
     * can reach the live instance, for example to call reload.
     */
    private UNOMAS unomas;
    private ProgressDialog progressDialog;
    SessionManager session;

    /**
     * Holds the rows fetched so far; onViewCreated passes it to the adapter, requestRefresh
     * replaces its contents and requestMore appends to it, each followed by a notify on the header
     * adapter.
     */
    private List<Transaction> mItemList = new ArrayList<>();
    /**
     * Base prefix for image paths; bind appends "/avatars/" plus the avatar name for users and
     * "/companies/" plus the logo for businesses.
     */
    private String s3 = "";

    /**
     * Page size sent to the server and also the threshold that ends paging: a reply with fewer
     * than limit transactions marks the list complete.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. reload and requestRefresh reset it to 0 and every reply
     * with status OK adds limit, so it counts pages received times limit, not rows kept.
     */
    private int skip = 0;
    /**
     * Only the auth token is set on this object; it is sent as the "token" parameter of every page
     * request.
     */
    private User usuario = new User();
    /**
     * API base; the endpoint is built as host followed directly by "wallet/usdt/transactions" with
     * no separator added, so host must carry its own trailing slash.
     */
    private String host;

    private FragmentManager fm;

    public static TransactionsUsdtFragment newInstance() {
        return new TransactionsUsdtFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast relies on the activity's application being UNOMAS; registering here pairs with
        // the guarded clear in onDestroy.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.transactionsUsdtFragment = this;

        // creando session
        session = new SessionManager(getActivity().getApplicationContext());
        // The token is read once, at creation, so a later session change is not seen by requests
        // made from this instance.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    /**
     * LinearLayoutManager's default orientation gives one vertical column of transaction rows.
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
        super.onDestroy();
        // Clears the registration only if it still points at this instance, so a newer fragment
        // that registered itself in the meantime keeps its slot.
        if (unomas.transactionsUsdtFragment == this) unomas.transactionsUsdtFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    /**
     * The double braces are an instance initializer of an anonymous adapter subclass; it registers
     * one view type, so each Transaction item gets an ItemViewHolder inflated from
     * list_transactions.
     */
    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                addViewType(Transaction.class, viewGroup -> new TransactionsUsdtFragment.ItemViewHolder(viewGroup));
            }
        };
    }

    @Override
    protected RecyclerFragment<Transaction>.InteractionListener createInteraction() {
        return new TransactionsUsdtFragment.ItemInteractionListener();
    }

    /**
     * Fetches the first page again through a new ItemInteractionListener; its reply replaces the
     * whole list rather than appending to it.
     */
    public void reload() {
        skip = 0;
        new TransactionsUsdtFragment.ItemInteractionListener().requestRefresh();
    }

    /**
     * Row binder for one transaction; its views are looked up once in the constructor and kept in
     * holder, so bind only sets content and listeners on the reused row.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transaction> {

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.value = itemView.findViewById(R.id.value);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById((R.id.created));
        }

        /**
         * Sets image, click listeners, name, label text, background and color, time and amount on
         * every call, because RecyclerView reuses rows and any property left unset would keep the
         * previous transaction's value.
         */
        @Override
        public void bind(final Transaction transaction, int index) {
            String nombre = "";
            // Types "user" and "cajero" carry a User counterparty, as built by fillList; any other
            // type carries a Business.
            if(transaction.getType().equals("user") || transaction.getType().equals("cajero")) {
                User usuario = transaction.getUser();
                nombre = usuario.getFullname();

                if(transaction.getType().equals("cajero")) {
                    Picasso.get().load(R.drawable.baseline_point_of_sale_white_48).into(holder.image);
                }
                else {
                    // An avatar that is null or empty falls back to a gender default; otherwise
                    // the image is fetched from s3, with a placeholder while loading and a person
                    // icon if the load fails.
                    if(transaction.getUser().getProfile().getAvatar() != null && !transaction.getUser().getProfile().getAvatar().equals("")) {
                        // si tiene foto
                        Picasso.get()
                                .load(s3 + "/avatars/" + transaction.getUser().getProfile().getAvatar())
                                .placeholder(R.drawable.ic_timelapse_white_48dp)
                                .error(R.drawable.ic_person_white_48dp)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(holder.image);
                    }
                    else {
                        // no tiene foto
                        if(transaction.getUser().getProfile().getGender().equals("m")) {
                            // Only gender "m" gets the male avatar; any other gender string,
                            // including an empty one, gets the female avatar.
                            Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                        }
                        else {
                            Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                        }
                    }
                }

                // A user id of "0" gets a listener that does nothing; setting one anyway replaces
                // a profile listener left on a reused row.
                if(transaction.getUser().getId().equals("0")) {
                    holder.image.setOnClickListener(view -> {
                    });
                }
                else {
                    // Opens the counterparty's profile, passing the user id as the "user_id"
                    // extra.
                    holder.image.setOnClickListener(view -> {
                        Intent intent = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", transaction.getUser().getId());
                        startActivity(intent);
                    });
                }
            }
            else {
                //pertenece a una empresa
                nombre = transaction.getBusiness().getName();
                // The logo is loaded without the empty check used for avatars; if the load fails
                // the error drawable is shown.
                Picasso.get()
                        .load(s3 + "/companies/" + transaction.getBusiness().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                // Opens the business profile, passing its id as the "biz_id" extra.
                holder.image.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("biz_id", transaction.getBusiness().getId());
                    startActivity(intent);
                });
            }

            holder.name.setText(nombre);

            String source = "";
            // White is the default label text color; it is set before the branches because only
            // the Western Union and CreditCard branches change it, and a reused row would
            // otherwise keep yellow or black.
            holder.source.setTextColor(getResources().getColor(R.color.white));
            // Source codes are matched exactly and case-sensitively, with the casing each branch
            // spells, so "Bitcoin" would not match "bitcoin" and would fall through to the final
            // branch. Each branch picks a localized label and a background drawable.
            if(transaction.getSource().equals("drive")) {
                //drive
                source = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("subs")) {
                // suscripcion
                source = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }
            else if(transaction.getSource().equals("ticket")) {
                // compra
                source = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("order")) {
                // orden
                source = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            else if(transaction.getSource().equals("network")) {
                // network
                source = getResources().getString(R.string.network);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));
            }
            else if(transaction.getSource().equals("bitcoin")) {
                source = getResources().getString(R.string.bitcoin);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("ethereum")) {
                source = getResources().getString(R.string.ethereum);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("Fidelidad")) {
                source = getResources().getString(R.string.fidelidad);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("Cajero")) {
                source = getResources().getString(R.string.cajero);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("Reconocimiento")) {
                source = getResources().getString(R.string.reconocimiento);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }
            else if(transaction.getSource().equals("Constructor")) {
                source = getResources().getString(R.string.constructor);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("trans")) {
                // transferencia
                source = getResources().getString(R.string.trans);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else if (transaction.getSource().equals("TRON")) {
                source = getResources().getString(R.string.tron);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            }
            else if (transaction.getSource().equals("devuelto")) {
                source = getResources().getString(R.string.devuelto);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            else if (transaction.getSource().equals("PayPal")) {
                source = getResources().getString(R.string.paypal);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            }
            else if (transaction.getSource().equals("Comisión")) {
                source = getResources().getString(R.string.comision);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
            else if (transaction.getSource().equals("Western Union")) {
                source = getResources().getString(R.string.western_union);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            }
            else if (transaction.getSource().equals("CreditCard")) {
                source = getResources().getString(R.string.credit_card);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));
            }
            else if (transaction.getSource().equals("fondeo")) {
                source = getResources().getString(R.string.fondeo);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else if (transaction.getSource().equals("retiro")) {
                source = getResources().getString(R.string.retiro);
                source = source.toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            }
            else {
                // Any unlisted source shows its own code uppercased on the info background; an
                // empty source gives an empty label.
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
                source = transaction.getSource().toUpperCase();
            }

            // Uppercasing here also covers the branches that did not uppercase their string, so
            // every label appears in capitals.
            holder.source.setText(source.toUpperCase());
            holder.created.setText(Utils.timeAgo(transaction.getCreated()));
            // Amount and currency are joined as the server sent them, e.g. value "12.50" and
            // moneda "USDT" show "12.50 USDT".
            holder.value.setText(transaction.getValue() + " " + transaction.getMoneda());
            // Only the exact currency code "USDT" is shown in the money color; any other code is
            // shown in red.
            if(transaction.getMoneda().equals("USDT")) {
                holder.value.setTextColor(getResources().getColor(R.color.money));
            }
            else {
                holder.value.setTextColor(getResources().getColor(R.color.red));
            }
            // Tapping anywhere on the row opens the QR dialog for this transaction.
            holder.item.setOnClickListener(view -> {
                showQRCodeBox(transaction);
            });
        }

        /**
         * Plain holder for the row's views, filled once by the ItemViewHolder constructor.
         */
        class ViewHolder{
            RelativeLayout item;
            TextView name, value, source, created;
            ImageView image;
        }
    }

    /**
     * Fetches pages for the list. Both methods post the same parameters to the same endpoint and
     * differ only in what they do with the result: requestRefresh replaces the list, requestMore
     * appends to it. They share skip, limit and mItemList with the fragment.
     */
    private class ItemInteractionListener extends RecyclerFragment<Transaction>.InteractionListener{

        /**
         * First-page fetch; skip is forced to 0 so the request always starts at the top, whatever
         * earlier paging left.
         */
        @Override
        public void requestRefresh() {
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "wallet/usdt/transactions";
            Log.e("URL", url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // response
                        if (getActivity() == null) return;
                        try {
                            // preparando json object
                            JSONObject resultObject = new JSONObject(response);
                            // Copies each top-level field into a string map; Android's org.json
                            // getString returns a non-string value as its text, so "transactions"
                            // arrives here as JSON text and is parsed again below.
                            Iterator<String> iter = resultObject.keys();
                            Map<String, String> result = new HashMap<>();

                            // convertir Json Object a Map String
                            while (iter.hasNext()) {
                                String key = iter.next();
                                result.put(key, resultObject.getString(key));
                            }

                            String status = result.get("status");
                            // A reply without "status" is handled as a failure.
                            if("OK".equals(status)) {
                                // Advances the offset by one page, e.g. from 0 to 20 after the
                                // first page, so the next requestMore asks for rows 20 to 39.
                                skip = skip + limit;

                                JSONArray transactionsArray = new JSONArray(result.get("transactions"));
                                // lista de transacciones
                                List<Transaction> items = fillList(transactionsArray);
                                // actualizando lista
                                mItemList.clear();
                                // Together with the clear just above, replaces the whole list with
                                // the first page, dropping any rows appended by earlier
                                // requestMore calls.
                                mItemList.addAll(items);
                                getHeaderAdapter().notifyDataSetChanged();

                                // A short page ends paging: 13 transactions with limit 20 calls
                                // requestComplete, while exactly 20 leaves more to load, even if
                                // the next page turns out empty. The count is of JSON elements, so
                                // elements that fillList drops still count toward the page.
                                if(transactionsArray.length() < limit) {
                                    super.requestComplete();
                                }
                                else {
                                    // Inside this lambda super refers to the base
                                    // InteractionListener, so this calls the base class's
                                    // requestMore, not the override below that sends a request.
                                    super.requestMore();
                                }
                            }
                            else {
                                // A non-OK status marks the paging state as failed and shows the
                                // server's "error" text.
                                super.requestFailure();
                                Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed marks the paging state as failed and
                            // shows a generic connection message.
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                // Volley reads these parameters when it builds the request body, so skip is taken
                // as it stands at send time; type is always "user" for this list.
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("type", "user");
                    return params;
                }
            };
            // Retry policy with the default timeout, zero retries and zero backoff multiplier sends
            // each page request once, so a slow answer reaches the error callback instead of being
            // repeated with the same skip.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(postRequest);
        }

        /**
         * Next-page fetch: sends the current skip, appends the parsed rows to mItemList and
         * advances skip by limit on success, e.g. skip 20 returns rows 20 to 39 and leaves skip at
         * 40.
         */
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "wallet/usdt/transactions";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // response
                        if (getActivity() == null) return;
                        try {
                            // preparando json object
                            JSONObject resultObject = new JSONObject(response);
                            Iterator<String> iter = resultObject.keys();
                            Map<String, String> result = new HashMap<>();

                            // convertir Json Object a Map String
                            while (iter.hasNext()) {
                                String key = iter.next();
                                result.put(key, resultObject.getString(key));
                            }

                            String status = result.get("status");
                            if("OK".equals(status)) {
                                skip = skip + limit;

                                JSONArray transactionsArray = new JSONArray(result.get("transactions"));
                                // lista de transacciones
                                List<Transaction> items = fillList(transactionsArray);
                                // actualizando lista
                                mItemList.addAll(items);
                                // Notifies after the append; rows accumulate across pages until
                                // requestRefresh clears them.
                                getHeaderAdapter().notifyDataSetChanged();

                                // Same end-of-paging test as in requestRefresh, applied to this
                                // page's element count.
                                if(transactionsArray.length() < limit) {
                                    super.requestComplete();
                                }
                                else {
                                    super.requestMore();
                                }
                            }
                            else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), result.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()
            ) {
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("type", "user");
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(postRequest);
        }
    }

    /**
     * Builds Transaction objects from a JSON array, in array order. Each element's fields are
     * flattened to strings, so a key the element lacks reaches its setter as null. An element that
     * is not an object, or that throws while being read, is logged and skipped, so the result can
     * be shorter than the array.
     */
    private List<Transaction> fillList(JSONArray data) {
        List<Transaction> list = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject eventObject = data.getJSONObject(i);
                Iterator<String> iter = eventObject.keys();
                Map<String, String> event = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    event.put(key, eventObject.getString(key));
                }

                Transaction transaction = new Transaction();
                transaction.setId(event.get("id"));
                transaction.setHash(event.get("hash"));
                transaction.setType(event.get("type"));
                transaction.setValue(event.get("value"));
                transaction.setMoneda(event.get("moneda"));
                transaction.setSource(event.get("source"));
                transaction.setCreated(event.get("created"));

                // verificando si la contraparte es un usuario o una empresa
                if(transaction.getType().equals("user") || transaction.getType().equals("cajero")) {
                    // The counterparty kind follows type: "user" and "cajero" build a User with a
                    // Profile from user_id, names, avatar and gender, and every other type builds
                    // a Business from biz_id, name and logo, matching the branches in bind.
                    User user = new User();
                    user.setId(event.get("user_id"));
                    user.setFirstName(event.get("first_name"));
                    user.setLastName(event.get("last_name"));
                    Profile profile = new Profile();
                    profile.setAvatar(event.get("avatar"));
                    profile.setGender(event.get("gender"));
                    user.setProfile(profile);
                    transaction.setUser(user);
                }
                else {
                    Business business = new Business();
                    business.setId(event.get("biz_id"));
                    business.setName(event.get("name"));
                    business.setLogo(event.get("logo"));
                    transaction.setBusiness(business);
                }
                list.add(transaction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Shows a blocking, indeterminate spinner that cannot be dismissed with back or by touching
     * outside; the transparent window background leaves only the styled content visible. Each call
     * creates a new dialog and keeps it in progressDialog.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * Builds a dialog holding a QR code of the transaction hash. The source is lowercased before
     * matching, so the "TRON" code from bind's list matches "tron"; bitcoin, ethereum and tron
     * sources get a positive button that opens the hash on that chain's public block explorer in a
     * browser.
     */
    private void showQRCodeBox(Transaction trans) {
        MaterialDialog dialog;

        if(trans.getSource().toLowerCase().equals("bitcoin")) {
            dialog = new MaterialDialog
                    .Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_btc_explorer))
                    .onPositive((dialog1, which) -> {
                        String url1 = "https://explorer.btc.com/btc/transaction/" + trans.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url1));
                        startActivity(i);
                    })
                    .build();
        }
        else if(trans.getSource().toLowerCase().equals("ethereum")) {
            dialog = new MaterialDialog
                    .Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_etherscan))
                    .onPositive((dialog1, which) -> {
                        String url1 = "https://etherscan.io/tx/" + trans.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url1));
                        startActivity(i);
                    })
                    .build();
        }
        else if(trans.getSource().toLowerCase().equals("tron")) {
            dialog = new MaterialDialog
                    .Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_tronscan))
                    .onPositive((dialog1, which) -> {
                        String url1 = "https://tronscan.org/#/transaction/" + trans.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url1));
                        startActivity(i);
                    })
                    .build();
        }
        else {
            // Any other source gets the same layout with only the close button and no explorer
            // link.
            dialog = new MaterialDialog
                    .Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .build();
        }

        final ImageView image  = (ImageView) dialog.findViewById(R.id.qr_code);

        TextView nota = (TextView) dialog.findViewById(R.id.nota);
        // The layout's note and hash text are hidden, so only the QR image is shown.
        nota.setVisibility(View.GONE);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        hash.setVisibility(View.GONE);

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The QR side is three quarters of the shorter screen side, e.g. 1080 by 2340 gives 1080 *
        // 3 / 4 = 810 pixels; multiplying before dividing keeps the integer rounding to the last
        // step.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        //Encode with a QR Code image
        QRGEncoder qrgEncoder = new QRGEncoder(trans.getHash(), null, QRGContents.Type.TEXT, smallerDimension);
        // If encoding fails the error is only logged and the dialog still opens, with an empty
        // image.
        try {
            image.setImageBitmap(qrgEncoder.encodeAsBitmap());
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }
}

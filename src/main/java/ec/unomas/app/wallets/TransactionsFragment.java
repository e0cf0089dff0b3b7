/*
 * Shows the session's wallet transactions as a paged list fetched by POST from the
 * wallet/transactions endpoint of the configured API. The interaction listener's requestRefresh
 * resets the offset and replaces the contents of mItemList, while requestMore appends the next
 * page. Both send the session auth token with limit and skip, advance skip by limit on an OK
 * reply, and tell the base listener whether a full page arrived. fillList turns each JSON row into
 * a Transaction carrying either a User or a Business, and ItemViewHolder binds it with a picture,
 * a colored source label, a relative time and the amount. Tapping a row opens a QR code of the
 * transaction hash, with a block explorer link for bitcoin, ethereum and tron sources.
 */
package ec.unomas.app.wallets;

import android.app.Activity;
import android.app.ProgressDialog;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.RoundedImageView;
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

/**
 * The overrides below give the base recycler fragment its adapter, its paging listener and a
 * layout manager, and the fragment itself keeps the page offset and the item list they share.
 */
public class TransactionsFragment extends RecyclerFragment<Transaction> {
    /**
     * Takes no arguments and sets no bundle; the token, host and s3 base are all read later in
     * onCreate.
     */
    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }

    /**
     * Backing list for the origin adapter: a refresh clears and refills it, requestMore appends to
     * it, and each change is followed by a header adapter notify.
     */
    private List<Transaction> mItemList = new ArrayList<>();

    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * host is the API base and is joined to "wallet/transactions" with no separator added, so it
     * has to end with a slash; s3 is the base for avatar and logo image URLs.
     */
    private String host, s3 = "";
    /**
     * limit is the page size sent with every request; skip is the offset, reset to 0 on refresh
     * and raised by limit after each OK reply, so requests go out with skip 0, 20, 40 and so on.
     */
    private int limit = 20, skip = 0;
    /**
     * Holds only the dialog from the latest showProgress call; an earlier one is no longer
     * referenced once a new one is built.
     */
    private ProgressDialog progressDialog;
    /**
     * Only the auth token is set on this user; it is sent as the "token" parameter of every
     * request.
     */
    private User usuario = new User();
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be UNOMAS, otherwise onCreate throws
        // ClassCastException.
        unomas = (UNOMAS)getActivity().getApplication();
        // The application object keeps a reference to this fragment, for example so reload() can
        // be called from elsewhere. The reference outlives the view, is replaced each time
        // onCreate runs and is cleared at destroy.
        unomas.transactionsFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        // If the session map has no "auth_token" entry, HashMap.get returns null and the token
        // sent is null.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // Both strings are read once here, so later fetches and image loads use the values from
        // this onCreate.
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // LinearLayoutManager built from a context alone lays rows out vertically.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears the application reference only if it still points here, so a newer instance that
        // already registered itself in its own onCreate keeps its entry.
        if (unomas.transactionsFragment == this) {
            unomas.transactionsFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        fm = getActivity().getSupportFragmentManager();

        // mItemList is handed to the origin adapter here; the fetch callbacks later change this
        // same list and notify the header adapter rather than passing in a new list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        // Gives the pull-to-refresh layout a custom converter for the drag distance.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Maps the Transaction item class to ItemViewHolder, so each Transaction in the
                // list is shown through that holder.
                addViewType(Transaction.class, parent -> new ItemViewHolder(parent));
            }
        };
    }

    @Override
    protected RecyclerFragment<Transaction>.InteractionListener createInteraction() {
        // Each call returns a new listener; the one the base class keeps is the one that receives
        // its paging calls.
        return new ItemInteractionListener();
    }

    public void reload()
    {
        // Runs a refresh on a newly built listener rather than the one from createInteraction, so
        // that request's completion and failure calls go to this new instance's base methods; the
        // list and skip it changes are the fragment's shared fields.
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts the server array into Transaction models, reading every field as a string. A row
     * that throws a JSONException is skipped, and the rows after it are still read.
     */
    private List<Transaction> fillList(JSONArray transactions) {
        List<Transaction> transactionList = new ArrayList<>();


        // Each row is read on its own inside the try, so a failing row only drops that row.
        for(int i = 0; i < transactions.length(); i++) {
            try {
                JSONObject object = transactions.getJSONObject(i);
                Iterator<String> iterator = object.keys();
                Map<String, String> element = new HashMap<String, String>();
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    // getString gives the text form of numbers and booleans, so ids and amounts
                    // sent as numbers still arrive as strings.
                    String v = object.getString(k);
                    element.put(k, v);
                }

                // Keys absent from the row come back from HashMap.get as null, so the matching
                // Transaction fields stay null.
                Transaction ent = new Transaction();
                ent.setId(element.get("id"));
                ent.setHash(element.get("hash"));
                ent.setType(element.get("type"));
                ent.setValue(element.get("value"));
                ent.setMoneda(element.get("moneda"));
                ent.setSource(element.get("source"));
                ent.setCreated(element.get("created"));

                // Type decides the counterpart: "user" or "cajero" builds a User from user_id,
                // names, avatar and gender; for example type "cajero" with user_id "12" gives a
                // User with id "12".
                if(ent.getType().equals("user") || ent.getType().equals("cajero")) {
                    User u = new User();
                    u.setId(element.get("user_id"));
                    u.setFirstName(element.get("first_name"));
                    u.setLastName(element.get("last_name"));
                    Profile p = new Profile();
                    p.setAvatar(element.get("avatar"));
                    p.setGender(element.get("gender"));
                    u.setProfile(p);
                    ent.setUser(u);
                } else {
                    // Any other type value is read as a business row, taking biz_id, name and logo
                    // instead of the user fields.
                    Business business = new Business();
                    business.setId(element.get("biz_id"));
                    business.setName(element.get("name"));
                    business.setLogo(element.get("logo"));
                    ent.setBusiness(business);
                }

                // Rows that threw are not added, so the result can be shorter than the array;
                // paging decisions use the array length, not this list.
                transactionList.add(ent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return transactionList;
    }

    public void showProgress(String message) {
        // Each call builds and shows a new dialog and overwrites the field.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // Replaces the dialog window's default background with a transparent one so only the
        // ProgressDialog style's content shows.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // With both flags off the dialog can't be closed by the back key or an outside tap; only
        // code that dismisses it can close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showQRCodeBox(Transaction t)
    {
        MaterialDialog dialog;

        // Source is lowercased before matching, so "Bitcoin", "ETHEREUM" or "TRON" still reach the
        // explorer branches, unlike the exact-case label matching in bind.
        if(t.getSource().toLowerCase().equals("bitcoin")) {
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_btc_explorer))
                    .onPositive((materialDialog, dialogAction) -> {
                        // The explorer link is the fixed page prefix with the hash appended,
                        // opened through an ACTION_VIEW intent in whatever app handles it.
                        String url = "https://explorer.btc.com/btc/transaction/" + t.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    })
                    .build();
        }
        else if(t.getSource().toLowerCase().equals("ethereum")) {
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_etherscan))
                    .onPositive((materialDialog, dialogAction) -> {
                        String url = "https://etherscan.io/tx/" + t.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    })
                    .build();
        }
        else if(t.getSource().toLowerCase().equals("tron")) {
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_tronscan))
                    .onPositive((materialDialog, dialogAction) -> {
                        String url = "https://tronscan.org/#/transaction/" + t.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    })
                    .build();
        }
        else {
            // Sources without a known explorer get a dialog with only the close button, but the QR
            // code is still shown.
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .build();
        }

        // Every branch sets content_qr_code as the custom view, so these lookups find the same
        // views whatever the source.
        ImageView qr_code = (ImageView)dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView)dialog.findViewById(R.id.nota);
        // The note and hash text views are hidden, leaving the QR image as the only content.
        nota.setVisibility(View.GONE);
        TextView hash = (TextView)dialog.findViewById(R.id.hash);
        hash.setVisibility(View.GONE);

        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // The QR side is three quarters of the shorter screen side, multiplied before dividing in
        // integers: a 1080x2340 screen gives 1080*3/4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;

        // The QR payload is the raw hash as plain text.
        QRGEncoder qrgEncoder = new QRGEncoder(t.getHash(), null, QRGContents.Type.TEXT, smallerDimension);

        try {
            qr_code.setImageBitmap(qrgEncoder.encodeAsBitmap());
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }

    /**
     * Inflates one list_transactions row per holder and looks up its child views once in the
     * constructor.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transaction> {

        /**
         * Groups the row's child views so bind reuses the references found at construction.
         */
        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView value;
            RoundedImageView image;
            TextView source;
            TextView created;
        }

        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(@NonNull ViewGroup container) {
            // The view is not attached to the parent here because the RecyclerView attaches it
            // itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, container, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.value= itemView.findViewById(R.id.value);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Transaction transaction, int position) {
            String nombre = "";
            // Uses the same type test as fillList, so for rows built there this branch has a User
            // and the other branch has a Business.
            if(transaction.getType().equals("user") || transaction.getType().equals("cajero")) {
                nombre = transaction.getUser().getFullname();
                if(transaction.getType().equals("cajero")) {
                    // Cashier rows always get the point-of-sale icon, whatever avatar the user
                    // has.
                    Picasso.get().load(R.drawable.baseline_point_of_sale_white_48).into(holder.image);
                }
                else if(transaction.getUser().getProfile().getAvatar() != null && !transaction.getUser().getProfile().getAvatar().equals("")) {
                    // A non-empty avatar is fetched from s3 plus "/avatars/" plus the file name;
                    // RGB_565 uses 2 bytes per pixel instead of 4, and the error drawable shows if
                    // the load fails.
                    Picasso.get().load(s3 + "/avatars/" + transaction.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit().centerCrop()
                            .into(holder.image);
                } else if (transaction.getUser().getProfile().getGender().equals("m")) {
                    Picasso.get().load(R.mipmap.avatar_male).into(holder.image);
                } else {
                    Picasso.get().load(R.mipmap.avatar_female).into(holder.image);
                }

                // Rows with user id "0" still get a listener that does nothing, because a recycled
                // view would otherwise keep a profile listener from an earlier row.
                if(transaction.getUser().getId().equals("0")) {
                    holder.image.setOnClickListener(view -> {

                    });
                }
                else {
                    holder.image.setOnClickListener(view -> {
                        // Opens the user's profile, passing the id as the "user_id" extra.
                        Intent intent = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        intent.putExtra("user_id", transaction.getUser().getId());
                        startActivity(intent);
                    });
                }
            }
            else {
                nombre = transaction.getBusiness().getName();
                // The logo is requested from s3 plus "/companies/" plus the logo name, with the
                // same placeholder, error image and decoding as avatars.
                Picasso.get().load(s3 + "/companies/" + transaction.getBusiness().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.image);
                holder.image.setOnClickListener(view -> {
                    // Opens the business profile, passing the id as the "biz_id" extra.
                    Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("biz_id", transaction.getBusiness().getId());
                    startActivity(intent);
                });
            }

            holder.name.setText(nombre);
            // Text colour is reset to white on every bind because only the Western Union and
            // CreditCard branches change it, and a recycled view would otherwise keep yellow or
            // black.
            holder.source.setTextColor(getResources().getColor(R.color.white));

            String tipo = "";
            // Each known source picks a string resource and a label background; matching is
            // exact-case, so "drive" matches here but "Drive" falls through to the default branch.
            if(transaction.getSource().equals("drive")) {
                tipo = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("subs")) {
                tipo = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }
            else if(transaction.getSource().equals("ticket")) {
                tipo = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("order")) {
                tipo = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            else if(transaction.getSource().equals("network")) {
                tipo = getResources().getString(R.string.network).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));
            }
            else if(transaction.getSource().equals("bitcoin")) {
                tipo = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("ethereum")) {
                tipo = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("Fidelidad")) {
                tipo = getResources().getString(R.string.fidelidad).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }
            else if(transaction.getSource().equals("Reconocimiento")) {
                tipo = getResources().getString(R.string.reconocimiento).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }
            else if(transaction.getSource().equals("Constructor")) {
                tipo = getResources().getString(R.string.constructor).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            }
            else if(transaction.getSource().equals("trans")) {
                tipo = getResources().getString(R.string.trans);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else if(transaction.getSource().equals("TRON")) {
                tipo = getResources().getString(R.string.tron).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            }
            else if(transaction.getSource().equals("devuelto")) {
                tipo = getResources().getString(R.string.devuelto).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            else if(transaction.getSource().equals("PayPal")) {
                tipo = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            }
            else if(transaction.getSource().equals("Comisión")) {
                tipo = getResources().getString(R.string.comision).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }
            else if(transaction.getSource().equals("Western Union")) {
                tipo = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                // Western Union is one of the two sources that also change the text colour, here
                // to yellow.
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            }
            else if(transaction.getSource().equals("CreditCard")) {
                tipo = getResources().getString(R.string.credit_card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                // CreditCard pairs the bone background with black text.
                holder.source.setTextColor(getResources().getColor(R.color.black));
            }
            else if(transaction.getSource().equals("fondeo")) {
                tipo = getResources().getString(R.string.fondeo).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }
            else if(transaction.getSource().equals("retiro")) {
                tipo = getResources().getString(R.string.retiro).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            }
            else {
                // An unknown source is shown as its own text uppercased, on the info background;
                // for example "cash" shows as "CASH".
                tipo = transaction.getSource().toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // Uppercasing here covers every branch, including those that did not uppercase their
            // resource string, such as drive or trans.
            holder.source.setText(tipo.toUpperCase());
            // The created string from the server is passed to Utils.timeAgo as is.
            holder.created.setText(Utils.timeAgo(transaction.getCreated()));
            // Amount and currency are joined with one space, for example "12.50" and "USD" give
            // "12.50 USD".
            holder.value.setText(transaction.getValue() + " " + transaction.getMoneda());

            // A tap anywhere on the row opens the QR dialog, while the picture keeps its own
            // profile listener set above.
            holder.item.setOnClickListener(v -> {
                // Ver el Tx
                showQRCodeBox(transaction);
            });
        }
    }

    /**
     * Both overrides post the same request and differ only in whether skip is reset and whether
     * the page replaces or extends mItemList.
     */
    private class ItemInteractionListener extends RecyclerFragment<Transaction>.InteractionListener {
        @Override
        public void requestRefresh() {
            // Set before the request is queued, so getParams sends offset 0 for a refresh.
            skip = 0;

            String URL = "";
            // The queue comes from HelperUtil for the current context.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            URL = host + "wallet/transactions";
            Log.e("URL", URL);
            StringRequest postetRequest = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    // Once the fragment is detached getActivity is null, and the reply is dropped
                    // before any list change or Toast that needs a context.
                    if (getActivity() == null) return;
                    try {
                        // Flattens only the top-level keys into strings; nested values become
                        // their JSON text.
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iteratorKeys = object.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (iteratorKeys.hasNext()) {
                            String key = iteratorKeys.next();
                            String value = object.getString(key);
                            map.put(key, value);
                        }

                        // Every value was read as a string, so "transactions" is re-parsed from
                        // its JSON text below. A missing "status" key is handled as a failure.
                        if("OK".equals(map.get("status"))) {
                            // Advanced before parsing the array, so after a refresh with limit 20
                            // the next requestMore asks for skip 20.
                            skip = skip + limit;
                            JSONArray array = new JSONArray(map.get("transactions"));
                            List<Transaction> transactions = fillList(array);
                            // Clearing first makes the refresh replace the list instead of
                            // appending to rows already shown.
                            mItemList.clear();
                            mItemList.addAll(transactions);
                            getHeaderAdapter().notifyDataSetChanged();
                            // A page shorter than limit means no more rows: with limit 20,
                            // receiving 7 rows signals complete while receiving 20 signals more.
                            // The count is of raw array rows, including any fillList skipped.
                            if (array.length() < limit) {
                                // The qualified super call runs the base class method, not this
                                // class's override, so no new request is posted here.
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }
                        }
                        else {
                            // On a non-OK status the server's "error" value is shown as the Toast
                            // text.
                            ItemInteractionListener.super.requestFailure();

                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts only report failure to the base listener; no
                    // message is shown.
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){
                    // Volley asks for these parameters when it builds the request body, so skip is
                    // the value it holds at that moment.
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // "type" is always "user" for this list.
                    params.put("type", "user");
                    return params;
                }
            };
            // Volley's default timeout and 0 retries mean a single attempt that a stalled server
            // can't hold for ever; any network error goes straight to requestFailure.
            postetRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0));
            queue.add(postetRequest);
        }

        @Override
        public void requestMore() {
            // Unlike refresh, skip is left as it is, so this asks for the page after the last OK
            // reply.
            String URL = "";
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            URL = host + "wallet/transactions";
            StringRequest postetRequest = new StringRequest(Request.Method.POST, URL, new com.android.volley.Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) return;
                    try {
                        JSONObject object = new JSONObject(response);
                        Iterator<String> iteratorKeys = object.keys();
                        Map<String, String> map = new HashMap<String, String>();
                        while (iteratorKeys.hasNext()) {
                            String key = iteratorKeys.next();
                            String value = object.getString(key);
                            map.put(key, value);
                        }

                        if("OK".equals(map.get("status"))) {
                            skip = skip + limit;
                            JSONArray array = new JSONArray(map.get("transactions"));
                            List<Transaction> transactions = fillList(array);
                            // Appends to the rows already shown instead of replacing them.
                            mItemList.addAll(transactions);
                            getHeaderAdapter().notifyDataSetChanged();
                            if (array.length() < limit) {
                                ItemInteractionListener.super.requestComplete();
                            } else {
                                ItemInteractionListener.super.requestMore();
                            }
                        }
                        else {
                            ItemInteractionListener.super.requestFailure();

                            Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ItemInteractionListener.super.requestFailure();
                }
            }) {
                @Override
                protected Map<String,String> getParams(){
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("type", "user");
                    return params;
                }
            };
            // Same single-attempt policy as the refresh request.
            postetRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0));
            queue.add(postetRequest);
        }
    }
}

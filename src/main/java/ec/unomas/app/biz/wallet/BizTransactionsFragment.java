/*
 * Shows a business's wallet transactions as a paged, pull-to-refresh list, using the signed-in
 * user's auth token and the application-wide business id. ItemInteractionListener posts to the
 * wallet transactions endpoint with a limit and skip offset, parses each returned object through
 * fillList into Transaction models, and writes the result into mItemList, the list handed to the
 * adapter. A refresh replaces the list and a load-more appends to it, and both advance the shared
 * skip counter by one page. ItemViewHolder renders each row and routes taps to a ticket popup, an
 * order popup or a QR dialog of the transaction hash.
 */
package ec.unomas.app.biz.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import ec.unomas.app.dialogs.OrderPopupFragment;
import ec.unomas.app.dialogs.TicketPopupFragment;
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
 * The RecyclerFragment base owns the refresh layout, the adapters and the interaction listener,
 * and this subclass supplies the layout manager, row type and network paging.
 */
public class BizTransactionsFragment extends RecyclerFragment<Transaction> {
    private UNOMAS unomas;
    private FragmentManager fm;
    /**
     * Backing list for the rows; the response callbacks change it in place and never reassign it
     * after onViewCreated hands it to the origin adapter.
     */
    private List<Transaction> mItemList = new ArrayList<>();
    /**
     * host is the API base URL that endpoint paths are appended to, and s3 is the base URL that
     * image paths are appended to; both are set from string resources in onCreate.
     */
    private String host,s3 = "";
    private ProgressDialog progressDialog;
    SessionManager session;
    /**
     * Paging state: limit is the page size sent to the server and skip is the offset of the next
     * page. Example: a refresh sends skip 0 and moves it to 20 on success, and the next load-more
     * then sends skip 20.
     */
    private int limit = 20, skip = 0;
    /**
     * Holds only the auth token, read once in onCreate and sent as the "token" parameter with
     * every request.
     */
    private User usuario = new User();

    public static BizTransactionsFragment newInstance() {
        return new BizTransactionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casting to UNOMAS requires the hosting activity's application to be that class; it also
        // supplies myBiz, whose id filters the request.
        unomas = (UNOMAS)getActivity().getApplication();
        // Publishes this instance on the application object, where other code can reach it, for
        // example to call reload.
        unomas.bizTransactionsFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        // The session's stored user details supply the token under the "auth_token" key; a missing
        // key leaves the token null.
        HashMap<String,String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // Both base URLs are read here, before any view or request exists, because getParams and
        // bind concatenate paths onto them.
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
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
        if (unomas.bizTransactionsFragment == this) {
            unomas.bizTransactionsFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for the row click handler, which shows the ticket and order popups through this
        // manager; clicks therefore depend on onViewCreated having run.
        this.fm = getActivity().getSupportFragmentManager();
        // The adapter gets the same list object that the request callbacks later clear and fill.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous subclass whose instance initializer registers ItemViewHolder as the row
        // factory for Transaction items.
        return new RecyclerListAdapter() {{
            addViewType(Transaction.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Public entry point to restart paging from the first page; requestRefresh also resets skip
     * itself, so the offset is 0 either way.
     */
    public void reload(){
        this.skip = 0;
        // Uses a new listener instance rather than the one returned by createInteraction, so only
        // the requestRefresh logic runs here.
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Converts the server's transactions array into models by first copying every key of each
     * object into a string map and then reading fixed keys from it. A key that is absent yields
     * null for that field. If a JSONException occurs, parsing stops and the transactions built so
     * far are returned.
     */
    private List<Transaction> fillList(JSONArray array) {
        List<Transaction> transactions = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject j = array.getJSONObject(i);
                Iterator<String> jk = j.keys();
                Map<String,String> jmap = new HashMap<>();
                while(jk.hasNext()){
                    String key = jk.next();
                    // Every value is read with getString, so each field reaches the models as
                    // text, including ids and amounts.
                    jmap.put(key, j.getString(key));
                }
                Transaction t = new Transaction();
                t.setId(jmap.get("id"));
                t.setHash(jmap.get("hash"));
                t.setType(jmap.get("type"));
                t.setValue(jmap.get("value"));
                t.setMoneda(jmap.get("moneda"));
                t.setSource(jmap.get("source"));
                t.setCreated(jmap.get("created"));
                // Only a type of exactly "user" builds a User with a Profile; every other type,
                // including the "biz" case, builds a Business, so each transaction carries one of
                // the two.
                if(t.getType().equals("user")){
                    User u = new User();
                    u.setId(jmap.get("user_id"));
                    u.setFirstName(jmap.get("first_name"));
                    u.setLastName(jmap.get("last_name"));
                    Profile p = new Profile();
                    p.setAvatar(jmap.get("avatar"));
                    p.setGender(jmap.get("gender"));
                    u.setProfile(p);
                    t.setUser(u);
                }else{
                    Business b = new Business();
                    b.setId(jmap.get("biz_id"));
                    b.setName(jmap.get("name"));
                    b.setLogo(jmap.get("logo"));
                    t.setBusiness(b);
                }
                transactions.add(t);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return transactions;
    }

    /**
     * Performs the network paging for the base fragment. requestRefresh loads the first page and
     * replaces the list, and requestMore loads the page at the current skip and appends it. Both
     * call the base InteractionListener's completion methods to report the outcome.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because getParams reads skip when Volley builds
            // the body, and the first page must go out with offset 0.
            skip = 0;
            // The app-wide Volley queue is shared by every call.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "wallet/transactions";
            Log.e("URL",url);
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            // The top-level object is flattened to strings, so the "transactions"
                            // array arrives as JSON text and is parsed again below.
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> jk = jObj.keys();
                            Map<String, String> jmap = new HashMap<>();
                            while (jk.hasNext()) {
                                String key = jk.next();
                                jmap.put(key, jObj.getString(key));
                            }
                            // Only a status of "OK" counts as success; any other status reports
                            // failure and shows the server's "error" text in a toast.
                            if ("OK".equals(jmap.get("status"))) {
                                // Advanced right after success, before parsing the page, so the
                                // next requestMore asks for the following offset.
                                skip = skip + limit;
                                JSONArray array = new JSONArray(jmap.get("transactions"));
                                List<Transaction> its = fillList(array);
                                // A refresh discards all earlier rows before adding the first
                                // page, so the list never mixes old and new pages.
                                mItemList.clear();
                                mItemList.addAll(its);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A page shorter than limit means there is nothing more to load.
                                // Example: with limit 20, receiving 12 items ends paging through
                                // requestComplete, while receiving 20 calls the base requestMore,
                                // which is the base class's own method and not this listener's
                                // override.
                                if(array.length()<limit){
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), jmap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("type","biz");
                    params.put("biz_id",unomas.myBiz.getId());
                    return params;
                }
            };
            // Default initial timeout, zero retries and no backoff multiplier, so Volley never
            // retries a failed request and it goes straight to the error callback.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            queue.add(jsonObjReq);
        }

        @Override
        public void requestMore() {
            // Same request as requestRefresh except that skip keeps its current value, so each
            // call fetches the page after the rows already shown.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "wallet/transactions";
            StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> jk = jObj.keys();
                            Map<String, String> jmap = new HashMap<>();
                            while (jk.hasNext()) {
                                String key = jk.next();
                                jmap.put(key, jObj.getString(key));
                            }
                            if ("OK".equals(jmap.get("status"))) {
                                skip = skip + limit;
                                JSONArray array = new JSONArray(jmap.get("transactions"));
                                List<Transaction> its = fillList(array);
                                // Appends to the rows already shown instead of clearing them.
                                // Example: 20 rows plus a page of 7 gives 27 rows and ends paging
                                // because 7 is less than 20.
                                mItemList.addAll(its);
                                getHeaderAdapter().notifyDataSetChanged();
                                if(array.length()<limit){
                                    super.requestComplete();
                                }else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), jmap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token",usuario.getAuthToken());
                    params.put("limit",String.valueOf(limit));
                    params.put("skip",String.valueOf(skip));
                    params.put("type","biz");
                    params.put("biz_id",unomas.myBiz.getId());
                    return params;
                }
            };
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    0.0F));
            queue.add(jsonObjReq);
        }
    }

    /**
     * Builds a new indeterminate progress dialog with a transparent window background on every
     * call and keeps it in progressDialog.
     */
    public void showProgress(String msg){
        progressDialog = new ProgressDialog(getActivity(),R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        // Neither the back button nor a touch outside can dismiss it, so it stays until code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * Shows the transaction hash as a QR image in a dialog. For bitcoin, ethereum and tron sources
     * it adds a button that opens the hash's page on a public block explorer in a browser.
     */
    private void showQRCodeBox(Transaction tran){
        MaterialDialog.Builder builder;
        MaterialDialog dialog;
        // The bitcoin check is case-sensitive, while ethereum and tron are compared after
        // lowercasing, so "TRON" and "tron" both get the explorer button and "Bitcoin" does not.
        if(tran.getSource().equals("bitcoin")){
            builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_btc_explorer))
                    .onPositive((dialog1, which) -> {
                        String url = "https://explorer.btc.com/btc/transaction/"+tran.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    });
            dialog = builder.build();
        }else if(tran.getSource().toLowerCase().equals("ethereum")){
            builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_etherscan))
                    .onPositive((dialog12, which) -> {
                        String url = "https://etherscan.io/tx/"+tran.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    });
            dialog = builder.build();
        }else if(tran.getSource().toLowerCase().equals("tron")){
            builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_tronscan))
                    .onPositive((dialog12, which) -> {
                        String url = "https://tronscan.org/#/transaction/"+tran.getHash();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    });
            dialog = builder.build();
        }else{
            builder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close);
            dialog = builder.build();
        }

        // Looked up in the built dialog's custom view; the layout's note and hash text views are
        // hidden, so only the QR image is visible.
        ImageView qrCodeImage = (ImageView) dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView) dialog.findViewById(R.id.nota);
        nota.setVisibility(View.GONE);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);
        hash.setVisibility(View.GONE);

        // The screen size sets the QR bitmap size in pixels.
        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The smaller side keeps the code square inside the screen in either orientation.
        int smallerDimension = width < height ? width : height;
        // Example: a 1080 by 2340 display gives 1080, and 1080 * 3 / 4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;
        // The hash string is the encoded content; no other transaction data is put in the code.
        QRGEncoder qrgEncoder = new QRGEncoder(tran.getHash(), null, QRGContents.Type.TEXT, smallerDimension);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qrCodeImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }
        dialog.show();
    }

    /**
     * Row holder for the list_transactions layout. Child views are looked up once in the
     * constructor and cached in the nested ViewHolder, and bind fills them for each transaction.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transaction> {
        private final ViewHolder holder = new ViewHolder();
        ItemViewHolder(ViewGroup parent) {
            // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.value = itemView.findViewById(R.id.value);
            holder.image = itemView.findViewById(R.id.image);
            holder.value = itemView.findViewById(R.id.value);
            holder.created = itemView.findViewById(R.id.created);
            holder.source = itemView.findViewById(R.id.source);
            holder.sourceColors = holder.source.getTextColors();
        }

        @Override
        public void bind(Transaction item, int position) {
            String name = "";
            // Uses the same "user" test as fillList, so the User or the Business read below was
            // built there for this item.
            if(item.getType().equals("user")){
                name = item.getUser().getFullname();
                // A non-empty avatar is loaded from the s3 avatars path; an empty one falls back
                // to a bundled avatar chosen by gender, where only "m" selects the male image.
                if(item.getUser().getProfile().getAvatar() != null && !item.getUser().getProfile().getAvatar().equals("")) {
                    Picasso.get().load(s3 + "/avatars/" + item.getUser().getProfile().getAvatar())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                }else {
                    if(item.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get().load(R.mipmap.avatar_male)
                                .into(holder.image);
                    }else{
                        Picasso.get().load(R.mipmap.avatar_female)
                                .into(holder.image);
                    }
                }
                // For user id "0" an empty listener is set so that a tap on the image does nothing
                // and no listener left from a recycled row can fire.
                if(item.getUser().getId().equals("0")){
                    holder.image.setOnClickListener(view -> {

                    });
                }else {
                    holder.image.setOnClickListener(view -> {
                        Intent i = new Intent(getActivity().getApplicationContext(), UserProfileActivity.class);
                        i.putExtra("user_id", item.getUser().getId());
                        startActivity(i);
                    });
                }
            }else{
                // Business rows always load the logo from the s3 companies path and open the
                // business profile when the image is tapped.
                name = item.getBusiness().getName();

                Picasso.get().load(s3 + "/companies/" + item.getBusiness().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                holder.image.setOnClickListener(view -> {
                    Intent i = new Intent(getActivity(), BusinessProfileActivity.class);
                    i.putExtra("biz_id",item.getBusiness().getId());
                    startActivity(i);
                });
            }
            holder.name.setText(name);
            // Maps the source code to a localized label and background; the comparisons are
            // case-sensitive, so spellings such as "TRON", "PayPal" and "Western Union" must match
            // exactly.
            String sourceText = "";
            holder.source.setTextColor(holder.sourceColors);
            if(item.getSource().equals("drive")){
                sourceText = getResources().getString(R.string.drive);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if(item.getSource().equals("subs")) {
                sourceText = getResources().getString(R.string.susc);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if(item.getSource().equals("ticket")) {
                sourceText = getResources().getString(R.string.ticket);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if(item.getSource().equals("order")) {
                sourceText = getResources().getString(R.string.pedido);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if(item.getSource().equals("network")) {
                sourceText = getResources().getString(R.string.network).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_turquoise));
            } else if(item.getSource().equals("bitcoin")) {
                sourceText = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if(item.getSource().equals("ethereum")) {
                sourceText = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if(item.getSource().equals("Fidelidad")) {
                sourceText = getResources().getString(R.string.fidelidad).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if(item.getSource().equals("Reconocimiento")) {
                sourceText = getResources().getString(R.string.reconocimiento).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if(item.getSource().equals("Constructor")) {
                sourceText = getResources().getString(R.string.constructor).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if(item.getSource().equals("trans")) {
                sourceText = getResources().getString(R.string.trans);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else if(item.getSource().equals("devuelto")) {
                sourceText = getResources().getString(R.string.devuelto).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }else if(item.getSource().equals("TRON")) {
                sourceText = getResources().getString(R.string.tron).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            }else if(item.getSource().equals("PayPal")) {
                sourceText = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            }else if(item.getSource().equals("Comisión")) {
                sourceText = getResources().getString(R.string.comision).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark));
            }else if(item.getSource().equals("Western Union")) {
                // Only this branch and the CreditCard branch also set the label's text color.
                sourceText = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            }else if(item.getSource().equals("CreditCard")) {
                sourceText = getResources().getString(R.string.credit_card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));
            }else{
                // Unknown sources fall back to the raw source text in upper case on the info
                // background. Example: "refund" shows as "REFUND".
                sourceText = item.getSource().toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            // The created value from the server is passed to Utils.timeAgo to produce the relative
            // time text.
            holder.created.setText(Utils.timeAgo(item.getCreated()));
            holder.source.setText(sourceText);
            // Shows the amount and currency as received, joined by one space, for example "5.00
            // USD", always in green.
            holder.value.setText(item.getValue()+" "+item.getMoneda());
            holder.value.setTextColor(getResources().getColor(R.color.green));
            // Ticket and order transactions open a popup fragment that receives the transaction id
            // under "transaction_id"; every other source opens the QR dialog for the hash.
            holder.item.setOnClickListener(view -> {
                if(item.getSource().equals("ticket")) {
                    TicketPopupFragment dialogFragment = new TicketPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("transaction_id", item.getId());
                    dialogFragment.setArguments(args);
                    dialogFragment.show(fm, "ticket_popup");
                } else if(item.getSource().equals("order")) {
                    OrderPopupFragment dialogFragment = new OrderPopupFragment();
                    Bundle args = new Bundle();
                    args.putString("transaction_id", item.getId());
                    dialogFragment.setArguments(args);
                    dialogFragment.show(fm, "order_popup");
                } else {
                    showQRCodeBox(item);
                }
            });
        }

        /**
         * Cached child views of one row, filled once in the ItemViewHolder constructor.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name,value,created,source;
            ColorStateList sourceColors;
        }
    }
}

/*
 * Shows a business's points transactions as a paged list, and shows a QR code of a transaction's
 * id when a row is tapped. onCreate registers the fragment on the application object and reads the
 * session token, the image base URL and the API host, so these are in place before any request.
 * ItemInteractionListener posts to business/puntos/transactions with limit and skip. fillList
 * turns each OK response into TransactionPts objects, which are stored in mItemList and announced
 * through the header adapter. ItemViewHolder then binds each one to a row.
 */
package ec.unomas.app.biz.puntos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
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
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.TransactionPts;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.BusinessProfileActivity;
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

public class BizPuntosFragment extends RecyclerFragment<TransactionPts> {

    private FragmentManager fm;
    /**
     * The one list handed to the origin adapter in onViewCreated, so the adapter sees every change
     * made here; a refresh replaces its contents and loading more appends to it.
     */
    private List<TransactionPts> mItemList = new ArrayList<>();

    private String s3 = "";
    /**
     * Page size and offset sent with each request. skip is read in getParams when the request is
     * sent and moves on by limit after each OK page, so with limit 20 the first page asks for skip
     * 0 and the next for skip 20.
     */
    private int limit = 20;
    private int skip = 0;

    SessionManager session;
    private User usuario = new User();
    private String host;

    private ProgressDialog progressDialog;

    private UNOMAS unomas;

    public static BizPuntosFragment newInstance() {
        BizPuntosFragment fragment = new BizPuntosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS) getActivity().getApplication();
        // Makes this instance reachable through the application object; onDestroy undoes it.
        unomas.bizPuntosFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        // s3 is the base for image URLs built in bind, host the base for API URLs.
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
        // Clears the shared reference only while it still points here, so a newer instance that
        // has already registered itself keeps its entry.
        if (unomas.bizPuntosFragment == this) {
            unomas.bizPuntosFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Detail Adapter
        getOriginAdapter().setItemList(mItemList);
        // Changes to mItemList are always announced through the header adapter rather than the
        // origin adapter in this class.
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {
            {
                // Every TransactionPts row is built by ItemViewHolder.
                addViewType(TransactionPts.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected RecyclerFragment<TransactionPts>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Resets paging and empties the list before asking for the first page again, through a new
     * listener instance rather than the one from createInteraction.
     */
    public void reload() {
        skip = 0;
        mItemList.clear();
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is built, since getParams reads skip only when Volley sends
            // it.
            skip = 0;
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "business/puntos/transactions";
            Log.e("URL", URL);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                // The fragment may have left its activity while the request was in flight; then
                // the response is dropped.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response); // Response
                    // Flattens the top level into strings; getString turns the transactions array
                    // into its JSON text, which is parsed again below.
                    Iterator<String> iter = result.keys();
                    Map<String, String> jsonMap = new HashMap<String, String>(); // Inicializar hashMap
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = result.getString(key); // obtener el valor
                        jsonMap.put(key, value); // guardar en HashMap
                    }
                    String state = jsonMap.get("status");

                    // A response without "status" gives null here and is handled as a failure.
                    if ("OK".equals(state)) {
                        // The offset advances only on success, so a failed page leaves skip
                        // unchanged.
                        skip += limit;

                        JSONArray jsonArray = new JSONArray(jsonMap.get("transactions"));
                        List<TransactionPts> tnew = fillList(jsonArray);
                        // A refresh replaces everything shown with the first page.
                        mItemList.clear();
                        mItemList.addAll(tnew);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page means the server has no more rows: with limit 20, a reply
                        // of 12 ends paging, while exactly 20 hands off to the base class's
                        // requestMore, not this listener's override.
                        if (jsonArray.length() < limit) {
                            requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        requestFailure();
                        String error = jsonMap.get("error");
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error ends the refresh as failed and shows a toast.
                    requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // unomas.myBiz must be set by the time the request is sent, since its id is
                    // read here.
                    params.put("biz_id", unomas.myBiz.getId());

                    return params;
                }
            };
            // The default timeout with no retries; a failed POST is never sent twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            // Same request as requestRefresh but with the current skip, and the result is appended
            // instead of replacing the list.
            RequestQueue requestQueue = HelperUtil.getRequestQueue(getContext());
            String URL = host + "business/puntos/transactions";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, response -> {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response); // Response
                    Iterator<String> iter = result.keys();
                    Map<String, String> jsonMap = new HashMap<String, String>(); // Inicializar hashMap
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = result.getString(key); // obtener el valor
                        jsonMap.put(key, value); // guardar en HashMap
                    }
                    String state = jsonMap.get("status");

                    if ("OK".equals(state)) {
                        // Worked example: after a refresh of 20 rows skip is 20; this call sends
                        // skip 20 and, on OK, moves it to 40.
                        skip += limit;

                        JSONArray jsonArray = new JSONArray(jsonMap.get("transactions"));
                        List<TransactionPts> tnew = fillList(jsonArray);
                        mItemList.addAll(tnew);
                        getHeaderAdapter().notifyDataSetChanged();
                        // The same short-page rule as the refresh path decides whether to stop or
                        // to ask for another page.
                        if (jsonArray.length() < limit) {
                            requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        requestFailure();
                        String error = jsonMap.get("error");
                        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON ends this load as failed and shows the
                    // generic connection error.
                    requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion),
                            Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // Network errors end the load as failed without a message.
                requestFailure();
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("biz_id", unomas.myBiz.getId());

                    return params;
                }
            };
            // No retries, so the POST is sent once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            requestQueue.add(stringRequest);
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TransactionPts> {
        /**
         * Holds the row's views, looked up once in the constructor so bind does no lookups.
         */
        final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, parent, false));
            holder.item = itemView.findViewById(R.id.item);
            holder.name = itemView.findViewById(R.id.name);
            holder.value = itemView.findViewById(R.id.value);
            holder.image = itemView.findViewById(R.id.image);
            holder.source = itemView.findViewById(R.id.source);
            holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(final TransactionPts tra, int position) {
            String name;
            // Rows of type item show the item's name and picture; every other type shows the
            // business's name and logo.
            if (tra.getType().equals("item")) {
                name = tra.getItem().getName();
                // fillList adds at most one image, only when item_picture is non-empty; without
                // one the bundled default image is loaded.
                if (tra.getItem().getImages().size() > 0) {
                    Picasso.get().load(s3 + "/photos/" + tra.getItem().getImages().get(0).getFilename())
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit().centerCrop()
                            .into(holder.image);
                } else {
                    Picasso.get().load(R.mipmap.default_image)
                            .into(holder.image);
                }
                holder.image.setOnClickListener(v -> {
                    // An item id of 0 opens no popup.
                    if (!tra.getItem().getId().equals("0")) {
                        ItemPopupFragment popup = new ItemPopupFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", tra.getItem().getId());
                        bundle.putString("biz_id", unomas.myBiz.getId());
                        bundle.putBoolean("show_loc", true);
                        popup.setArguments(bundle);
                        popup.show(fm, "item_popup");
                    }
                });
            } else {
                name = tra.getBusiness().getName();
                Picasso.get().load(s3 + "/companies/" + tra.getBusiness().getLogo())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit().centerCrop()
                        .into(holder.image);
                // Tapping a business logo opens that business's profile.
                holder.image.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("biz_id", tra.getBusiness().getId());
                    startActivity(intent);
                });
            }

            holder.name.setText(name);
            String sourceText = "";
            // Text is white for every row; the label background depends on the type.
            holder.source.setTextColor(getResources().getColor(R.color.white));
            // Only buy, sel and item get a label; any other type gets empty label text.
            if (tra.getType().equals("buy")) {
                sourceText = getResources().getString(R.string.compra);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (tra.getType().equals("sel")) {
                sourceText = getResources().getString(R.string.sel);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (tra.getType().equals("item")) {
                sourceText = getResources().getString(R.string.item);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }
            holder.source.setText(sourceText.toUpperCase());
            holder.created.setText(Utils.timeAgo(tra.getCreated()));
            // pts already carries the PTS suffix added in fillList.
            holder.value.setText(tra.getPts());

            // Tapping anywhere on the row shows the transaction's QR code.
            holder.item.setOnClickListener(v -> {
                showQRCodeBox(tra);
            });

        }

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView value;
            RoundedImageView image;
            TextView source;
            TextView created;
        }
    }

    /**
     * Builds one TransactionPts per array entry, reading every field as a string; an entry that
     * throws JSONException is skipped and the rest are kept, so the result can be shorter than the
     * array. Item entries get an Item from item_id, item_name and item_picture; all others get a
     * Business from biz_id, biz_name and biz_logo.
     */
    private List<TransactionPts> fillList(JSONArray jsonArray) {
        List<TransactionPts> tnew = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject t = jsonArray.getJSONObject(i);
                Iterator<String> iter = t.keys();
                Map<String, String> jsonMap = new HashMap<String, String>(); // Inicializar hashMap
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString also returns numbers as text, so every field can go through the
                    // same map.
                    String value = t.getString(key); // obtener el valor
                    jsonMap.put(key, value); // guardar en HashMap
                }
                TransactionPts tran = new TransactionPts();
                tran.setId(jsonMap.get("id"));
                tran.setType(jsonMap.get("type"));
                tran.setTransactionId(jsonMap.get("transaction_id"));
                // A value of 150 is stored as 150 PTS, ready for display.
                tran.setPts(jsonMap.get("value") + " PTS");
                tran.setMove(jsonMap.get("move"));
                tran.setCreated(jsonMap.get("created"));
                if (tran.getType().equals("item")) {
                    Item it = new Item();
                    it.setId(jsonMap.get("item_id"));
                    it.setName(jsonMap.get("item_name"));
                    List<Image> imgs = new ArrayList<>();
                    if (!jsonMap.get("item_picture").equals("")) {
                        Image img = new Image();
                        img.setFilename(jsonMap.get("item_picture"));
                        imgs.add(img);
                    }
                    it.setImages(imgs);
                    tran.setItem(it);
                } else {
                    Business biz = new Business();
                    biz.setId(jsonMap.get("biz_id"));
                    biz.setName(jsonMap.get("biz_name"));
                    biz.setLogo(jsonMap.get("biz_logo"));

                    tran.setBusiness(biz);
                }

                tnew.add(tran);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tnew;
    }

    /**
     * Shows a modal, indeterminate spinner with the given text on a transparent background;
     * touches outside and back presses do not close it, so it stays until the code holding
     * progressDialog dismisses it.
     */
    public void showProgress(String body) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(body);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Builds the dialog first so its custom view exists, hides the note and hash views, and fills
     * qr_code with a QR bitmap of the transaction id.
     */
    private void showQRCodeBox(TransactionPts trans) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.transaction_qr)
                .customView(R.layout.content_qr_code, true)
                .negativeText(R.string.close)
                .build();
        ImageView qr = (ImageView) dialog.findViewById(R.id.qr_code);
        TextView nota = (TextView) dialog.findViewById(R.id.nota);
        TextView hash = (TextView) dialog.findViewById(R.id.hash);

        nota.setVisibility(View.GONE);
        hash.setVisibility(View.GONE);

        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR side is three quarters of the shorter screen side: on a 1080 by 1920 display that
        // is 1080 * 3 / 4 = 810 pixels, using integer division.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        QRGEncoder qrgEncoder = new QRGEncoder(trans.getTransactionId(), null,
                QRGContents.Type.TEXT, smallerDimension);
        try {
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            qr.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.v("WriterException", e.toString());
        }

        dialog.show();
    }

}

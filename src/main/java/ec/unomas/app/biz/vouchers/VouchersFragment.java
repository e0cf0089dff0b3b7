/*
 * Shows the signed-in business's vouchers as a paged, pull-to-refresh list. Each refresh or
 * load-more POSTs the auth token, page size, offset and search text to the business voucher
 * endpoint. The JSON reply is turned into Voucher objects, each holding a Pedido. Refresh replaces
 * the shared item list and load-more appends to it, and both then tell the base fragment whether
 * another page remains. Each row shows the order code, state label, amount and photo, and a tap
 * opens VoucherActivity for that voucher.
 */
package ec.unomas.app.biz.vouchers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Voucher;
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

public class VouchersFragment extends RecyclerFragment<Voucher> {

    /**
     * Backing list for the whole screen: handed to the origin adapter in onViewCreated, cleared
     * and refilled by requestRefresh, appended to by requestMore; the header adapter must be
     * notified after each change.
     */
    private List<Voucher> mItemList = new ArrayList<>();

    SessionManager session;

    private FragmentManager fm;

    private String host;

    /**
     * Base address for voucher photos, read from resources in onCreate; rows load images from s3 +
     * "/photos/" + filename.
     */
    private String s3 = "";
    /**
     * Sent unchanged as the "search" parameter on every page request, so a new value only takes
     * effect on the next refresh or load-more.
     */
    public String _search = "";

    /**
     * Page size and offset: refresh resets skip to 0, and each OK response adds limit, so
     * successive requests send skip 0, 20, 40 and so on.
     */
    private int limit = 20;
    private int skip = 0;

    private User usuario = new User();

    private UNOMAS unomas;

    public static VouchersFragment newInstance() {
        VouchersFragment fragment = new VouchersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores this fragment on the application object, where other code holding the application
        // can reach it, for example to call reload.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.vouchersFragment = this;

        // Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // The token is read once here; every request sends it as "token", so a later session
        // change is not picked up until the fragment is recreated.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        // Request URLs are built by plain concatenation with "business/", so this value must
        // already end with a slash.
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
        if (unomas.vouchersFragment == this) {
            unomas.vouchersFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // Gives the adapter the same list instance that the requests mutate, so notifying the
        // header adapter is enough to show new rows.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer of this anonymous subclass registers ItemViewHolder as the row
        // type for every Voucher item.
        RecyclerListAdapter adapter = new RecyclerListAdapter() {
            {
                addViewType(Voucher.class, ItemViewHolder::new);
            }
        };
        return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Uses a fresh listener rather than the one from createInteraction; its requestRefresh still
     * resets skip and replaces the shared list.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Copies every field of each object as a string, so nested values arrive as JSON text, then
     * builds a Voucher and its Pedido from fixed keys.
     */
    private List<Voucher> fillList(JSONArray array) {
        List<Voucher> retorno = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);

                Iterator<String> keys = obj.keys();
                Map<String, String> map = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, obj.getString(key));
                }

                Voucher voucher = new Voucher();
                voucher.setId(map.get("id"));
                voucher.setFilename(map.get("filename"));
                voucher.setName(map.get("name"));
                voucher.setEstado(map.get("estado"));

                Pedido pedido = new Pedido();
                pedido.setId(map.get("pedido_id"));
                pedido.setCode(map.get("code"));
                pedido.setDescription(map.get("description"));
                // amount must be present and numeric: a missing or non-numeric value makes
                // parseDouble throw, and only JSONException is caught here.
                pedido.setImporteTotal(Double.parseDouble(map.get("amount")));

                voucher.setPedido(pedido);

                retorno.add(voucher);
            } catch (JSONException e) {
                // On a JSON error only the bad element is skipped; the others are still returned.
                e.printStackTrace();
            }
        }

        return retorno;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Voucher> {

        /**
         * Views are looked up once in the constructor and reused on every bind of this recycled
         * row.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so layout params resolve.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_vouchers, parent, false));

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.image = (RoundedImageView) itemView.findViewById(R.id.image);
            holder.code = (TextView) itemView.findViewById(R.id.code);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.description = (TextView) itemView.findViewById(R.id.description);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
            holder.amount = (TextView) itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(final Voucher item, int position) {
            holder.voucher = item;

            // Example: a Pedido with code "A12" shows as the pedido string resource followed by "
            // #A12".
            holder.code.setText(getResources().getString(R.string.pedido) + " #" + item.getPedido().getCode());
            holder.name.setText(item.getName());
            holder.description.setText(item.getPedido().getDescription());
            holder.estado.setText(item.getEstado());

            // The state must match exactly; any other value leaves the label background unchanged,
            // and a null state throws here.
            if (item.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (item.getEstado().equals("VERIFICADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (item.getEstado().equals("RECHAZADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }

            // Uses the default locale with grouping and two decimals, so 1234.5 shows as "$
            // 1,234.50 USD" in an English locale.
            holder.amount.setText("$ " + String.format("%,.2f", item.getPedido().getImporteTotal()) + " USD");

            // RGB_565 uses half the memory of ARGB_8888, and fit plus centerCrop size the image to
            // the view; placeholder and error drawables cover loading and failure.
            Picasso.get()
                    .load(s3 + "/photos/" + item.getFilename())
                    .placeholder(R.drawable.ic_timelapse_white_48dp)
                    .error(R.drawable.ic_image_white_48dp)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(holder.image);

            // The lambda captures this row's item, so a recycled row always opens the voucher it
            // was last bound to.
            holder.item.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity().getApplicationContext(), VoucherActivity.class);
                intent.putExtra("order_id", item.getPedido().getId());
                intent.putExtra("ref_id", item.getId());
                intent.putExtra("photo", item.getFilename());
                startActivity(intent);
            });
        }

        final class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView code;
            TextView description;
            TextView amount;
            TextView name;
            TextView estado;
            Voucher voucher;
        }
    }

    /**
     * Loads the business vouchers on refresh and page by page when more are requested.
     */
    private class ItemInteractionListener extends InteractionListener {

        /**
         * requestRefresh starts over from offset 0; requestMore continues from the offset left by
         * the last OK response.
         */
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because getParams reads skip when Volley builds
            // the body.
            skip = 0;

            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/" + unomas.myBiz.getId() + "/vouchers";
            Log.e("URL", url);
            // The top-level reply is flattened to strings, so "vouchers" holds the array's JSON
            // text and is parsed again below.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys = jObj.keys();
                    Map<String, String> map = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, jObj.getString(key));
                    }

                    // Only status "OK" counts as success; otherwise the server's "error" text is
                    // shown and the base listener is told the request failed.
                    if ("OK".equals(map.get("status"))) {
                        // Advanced before the list is filled so that the next requestMore asks for
                        // the following page.
                        skip = skip + limit;

                        JSONArray array = new JSONArray(map.get("vouchers"));
                        List<Voucher> list = fillList(array);

                        // A refresh replaces the list rather than appending to it.
                        mItemList.clear();
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        // These calls go to the base InteractionListener, not the overrides here.
                        // Example: a page of 12 with limit 20 calls requestComplete, while a full
                        // page of 20 calls requestMore.
                        if (array.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON shows the generic connection-error message.
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) {
                    return;
                }
                // Network or HTTP errors end the request as a failure and show the
                // connection-error message.
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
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

            // No retries and no backoff, so a failed POST is never sent twice; the default timeout
            // lets a stalled one fail.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/" + unomas.myBiz.getId() + "/vouchers";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(response);
                    Iterator<String> keys = jObj.keys();
                    Map<String, String> map = new HashMap<>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, jObj.getString(key));
                    }

                    if ("OK".equals(map.get("status"))) {
                        skip = skip + limit;

                        JSONArray array = new JSONArray(map.get("vouchers"));
                        List<Voucher> list = fillList(array);

                        // Appends without checking for duplicates, so rows depend on the server
                        // returning disjoint pages for successive skip values.
                        mItemList.addAll(list);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (array.length() < limit) {
                            // A short page ends paging; a full page signals that another may
                            // follow.
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                if (getActivity() == null) {
                    return;
                }
                super.requestFailure();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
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

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(stringRequest);
        }
    }
}

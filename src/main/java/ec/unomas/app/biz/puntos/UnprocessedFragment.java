/*
 * Shows a paged list of orders fetched from a business endpoint and lets the user mark one as
 * processed. onCreate registers this fragment on the application object and reads the auth token
 * and base URLs. The interaction listener posts limit and skip to the same endpoint: refresh
 * resets skip and replaces the rows, while more appends the next page. Both change mItemList, the
 * list handed to the origin adapter in onViewCreated, and then notify the header adapter. Tapping
 * a row asks for confirmation, posts to that order's processing URL under a blocking progress
 * dialog and reloads on success; tapping its image opens the order detail screen.
 */
package ec.unomas.app.biz.puntos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import ec.unomas.app.biz.orders.ViewOrderActivity;
import ec.unomas.app.models.Pedido;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnprocessedFragment extends RecyclerFragment<Pedido> {

    SessionManager session;
    private FragmentManager fm;
    private UNOMAS unomas;

    /**
     * Backing list for the rows. It is never reassigned, only cleared and refilled, so the same
     * instance given to the adapter in onViewCreated is the one that changes.
     */
    private List<Pedido> mItemList = new ArrayList<>();
    /**
     * s3 is the base for photo URLs and host the base for API paths; both are read from string
     * resources in onCreate.
     */
    private String s3 = "", host;
    /**
     * limit is the page size; skip is the offset sent with each page request and grows by limit
     * after each successful page, for example 0, then 20, then 40.
     */
    private int limit = 20;
    private int skip = 0;
    private ProgressDialog progressDialog;
    /**
     * Only holds the auth token copied from the session in onCreate, which every request sends as
     * "token".
     */
    private User usuario = new User();

    public UnprocessedFragment() {
    }

    public static UnprocessedFragment newInstance() {
        return new UnprocessedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishing this instance on the application object lets other code reach it, for example
        // to call reload; onDestroy clears it again.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.unprocessedFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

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
        super.onDestroy();
        // Clears the field only if it still points at this instance, so a newer fragment that has
        // already registered itself stays registered.
        if (unomas != null && unomas.unprocessedFragment == this) {
            unomas.unprocessedFragment = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = getActivity().getSupportFragmentManager();

        // Hands over the list before any page has loaded, so it starts empty and is filled in
        // place by the listener.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {

        return new RecyclerListAdapter() {
            {
                // Every Pedido row is built by ItemViewHolder.
                addViewType(Pedido.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected RecyclerFragment<Pedido>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Builds a new listener instead of reusing the one from createInteraction, but it still works
     * on the fragment's shared skip and mItemList.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends RecyclerFragment<Pedido>.InteractionListener {

        // Loads the first page again and replaces the current list
        @Override
        public void requestRefresh() {
            // Reset before the request is queued, because getParams reads skip when Volley builds
            // the body, so the first page is asked for with skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/puntos/unprocessed";
            Log.e("URL", url);

            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                // The reply can arrive after the fragment has left its activity; returning early
                // avoids toasts and resource lookups on a detached fragment.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    // Flattens the top-level keys to strings with getString, so the nested
                    // "pedidos" array arrives as JSON text and is parsed again below.
                    Iterator<String> iter = obj.keys();
                    Map<String, String> hash = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = obj.getString(key);
                        hash.put(key, value);
                    }

                    // A response without "status" is handled as a failure.
                    if ("OK".equals(hash.get("status"))) {
                        // Advanced only on success, so a failed page is asked for again at the
                        // same offset next time.
                        skip += limit;
                        JSONArray results = new JSONArray(hash.get("pedidos"));
                        List<Pedido> itemList = fillList(results);
                        mItemList.clear();
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        // A short page ends paging: with limit 20, a page of 13 rows calls
                        // requestComplete, while exactly 20 calls the base requestMore, even if
                        // the next page turns out empty.
                        if (results.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), hash.get("error"), Toast.LENGTH_SHORT).show();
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
                    params.put("token", usuario.getAuthToken());
                    // Needs unomas.myBiz to be set before the request is built.
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            // Default timeout and zero retries: the POST is sent exactly once, so a slow response
            // is never resent as a duplicate request.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }

        // Loads the next page and appends it to the list
        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host + "business/puntos/unprocessed";

            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    Iterator<String> iter = obj.keys();
                    Map<String, String> hash = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = obj.getString(key);
                        hash.put(key, value);
                    }

                    // Same status and paging rules as the refresh, but without clearing the list.
                    if ("OK".equals(hash.get("status"))) {
                        skip += limit;
                        JSONArray results = new JSONArray(hash.get("pedidos"));
                        List<Pedido> itemList = fillList(results);
                        // Appends to the rows already shown, relying on skip having been advanced
                        // by the previous successful page.
                        mItemList.addAll(itemList);
                        getHeaderAdapter().notifyDataSetChanged();
                        if (results.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                        Toast.makeText(getActivity(), hash.get("error"), Toast.LENGTH_SHORT).show();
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
                    params.put("token", usuario.getAuthToken());
                    params.put("biz_id", unomas.myBiz.getId());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));

                    return params;
                }
            };
            // Same retry setting as the refresh: default timeout and no retries, so the POST goes
            // out once.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(sr);
        }
    }

    /**
     * Turns each JSON object into a Pedido; an object that throws a JSONException is skipped and
     * the rest are still built.
     */
    private List<Pedido> fillList(JSONArray data) {
        List<Pedido> response = new ArrayList<>();
        Pedido item;

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject obj = data.getJSONObject(i);
                Iterator<String> iter = obj.keys();
                Map<String, String> hash = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    // getString turns any value into text, for example the number 5 into "5", so
                    // fields of any JSON type end up as strings.
                    String value = obj.getString(key);
                    hash.put(key, value);
                }

                item = new Pedido();
                item.setId(hash.get("id"));
                item.setImage(hash.get("image"));
                item.setDescription(hash.get("description"));
                item.setFecha(hash.get("fecha"));
                // Both point fields must be present and parse as doubles; for example "12.5"
                // becomes 12.5.
                item.setPuntos(Double.parseDouble(hash.get("puntos")));
                item.setPuntosProcesados(Double.parseDouble(hash.get("puntos_procesados")));

                response.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Only the positive button triggers processing; cancel just closes the dialog.
     */
    private void procesarPedidoDialog(final Pedido mItem) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.procesar_pedido)
                .content(R.string.confirm_procesar_pedido)
                .positiveText(R.string.procesar)
                .onPositive((dialog, which) -> {
                    procesarPedido(mItem);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    public void showProgress(String mensaje) {
        // Not cancelable and not closed by outside touches, so the user cannot dismiss it while
        // the request runs; both response callbacks dismiss it.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void procesarPedido(Pedido pedido) {
        showProgress(getResources().getString(R.string.procesando));

        // The order id goes in the path, while the token and business id go in the POST body.
        String url = host + "pedidos/" + pedido.getId() + "/procesar";
        Log.e("URL", url);

        RequestQueue queue = HelperUtil.getRequestQueue(getActivity());
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before the detached check, so the dialog closes in every outcome,
            // including when the fragment is gone.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(response);
                Iterator<String> iter = obj.keys();
                Map<String, String> hash = new HashMap<>();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    hash.put(key, value);
                }

                if ("OK".equals(hash.get("status"))) {
                    // Reloads from the first page so the list matches the server after the order
                    // is processed.
                    reload();
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.pedido_procesado), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), hash.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("biz_id", unomas.myBiz.getId());

                // Logs only the parameter names, not the token value.
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }
        };
        // Timeout value 0 and no retries, so the processing POST is never resent.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(sr);
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Pedido> {

        /**
         * Views are looked up once in the constructor and reused on every bind.
         */
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            // Inflated against the parent for layout params but not attached, because the
            // RecyclerView attaches the row itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_unprocessed, parent, false));

            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.imagen = (RoundedImageView) itemView.findViewById(R.id.imagen);
            holder.descripcion = (TextView) itemView.findViewById(R.id.descripcion);
            holder.fecha = (TextView) itemView.findViewById(R.id.fecha);
            holder.puntos = (TextView) itemView.findViewById(R.id.puntos);
            holder.puntos_procesados = (TextView) itemView.findViewById(R.id.puntos_procesados);
        }

        @Override
        public void bind(final Pedido pedido, int position) {

            holder.pedido = pedido;

            holder.descripcion.setText(pedido.getDescription());
            holder.fecha.setText(Utils.timeAgo(pedido.getFecha()));
            // Formats with grouping and two decimals in the default locale; for example 1234.5
            // shows as "1,234.50 PTS" where the comma is the grouping mark.
            holder.puntos.setText(String.format("%,.2f", pedido.getPuntos()) + " PTS");
            holder.puntos_procesados.setText(String.format("%,.2f", pedido.getPuntosProcesados()) + " PTS");

            // getImage must be non-null; an empty name means there is no photo, so the bundled
            // placeholder is loaded instead of a URL.
            if (!pedido.getImage().equals("")) {
                // RGB_565 uses two bytes per pixel instead of four, and fit with centerCrop scales
                // the photo to fill the measured image view.
                Picasso.get().load(s3 + "/photos/" + pedido.getImage())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.imagen);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(holder.imagen);
            }

            // The image has its own listener, so a tap on it opens the order detail instead of the
            // processing dialog set on the row below.
            holder.imagen.setOnClickListener(view -> {
                Intent orderDetail = new Intent(getActivity().getApplicationContext(), ViewOrderActivity.class);
                orderDetail.putExtra("order_id", pedido.getId());
                startActivity(orderDetail);
            });

            // A tap anywhere else on the row asks for confirmation before processing this order.
            holder.item.setOnClickListener(v -> { procesarPedidoDialog(pedido); });
        }

        /**
         * Plain holder for the row's views and the order last bound to it.
         */
        class ViewHolder{
            RelativeLayout item;
            ImageView imagen;
            TextView descripcion, fecha, puntos, puntos_procesados;
            Pedido pedido;
        }
    }
}

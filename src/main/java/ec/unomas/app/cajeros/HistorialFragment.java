/*
 * Shows a paged list of transfer requests fetched by POST from the "cajeros/historial" endpoint,
 * 20 rows per page, in a recycler list. onCreate reads the session auth token and the API and
 * image base URLs, and onViewCreated hands the fragment's mItemList to the adapter.
 * ItemInteractionListener's requestRefresh resets the offset and replaces the list, while
 * requestMore appends the next page; both parse the reply through fillList. Both share the fields
 * skip, limit, _search and mItemList. ItemViewHolder renders each TransferRequest, and tapping a
 * row opens TransferRequestActivity with that request's id.
 */
package ec.unomas.app.cajeros;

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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.TransferRequest;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialFragment extends RecyclerFragment<TransferRequest> {
    private UNOMAS unomas;
    private List<TransferRequest> mItemList = new ArrayList<>();
    /**
     * Sent unchanged as the "search" parameter of every page request, so a new value takes effect
     * on the next request whose body is built.
     */
    public String _search = "";
    private FragmentManager fm;
    private FragmentActivity activity;
    private String host;

    private String s3 = "";
    /**
     * limit is both the page size sent to the server and the threshold that ends paging; skip is
     * the offset of the next page and grows by limit after each OK reply, so successive requests
     * send skip 0, 20, 40.
     */
    private int limit = 20;
    private int skip = 0;

    // Session Manager Class
    SessionManager session;
    /**
     * Only carries the auth token read in onCreate; getParams posts it as "token" on each request.
     */
    private User usuario = new User();

    public static HistorialFragment newInstance() {
        HistorialFragment f = new HistorialFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance on the application object; onDestroy clears that field only
        // while it still points here, so a newer instance that registered later is not unset.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.historialFragment = this;
        activity = getActivity();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        // s3 is the base for avatar URLs in bind; host is joined directly to "cajeros/historial",
        // so the path only lands correctly if host ends with a slash.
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
        if (unomas.historialFragment == this) unomas.historialFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();

        // The adapter receives the fragment's own list object, so the clear and addAll calls in
        // the listeners change what it shows once notifyDataSetChanged runs. Because mItemList is
        // a fragment field, rows loaded before the view was rebuilt are handed to the new adapter
        // here.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    protected InteractionListener createInteraction() {
        // Supplies the listener whose requestRefresh reloads the first page and whose requestMore
        // appends the next one.
        return new ItemInteractionListener();
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous adapter subclass whose instance initializer registers ItemViewHolder as the
        // row type for TransferRequest items; ItemViewHolder::new matches its constructor taking
        // the parent ViewGroup.
        return new RecyclerListAdapter() {
            {
                addViewType(TransferRequest.class, ItemViewHolder::new);
            }
        };
    }

    /**
     * Inflates list_historial once per holder and caches its views so bind only sets values;
     * holders are reused across items, so bind overwrites each view it touches on every call.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TransferRequest> {
        private final ViewHolder holder = new ViewHolder();

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_historial, parent, false));

            holder.item = itemView.findViewById(R.id.item);
            holder.avatar = itemView.findViewById(R.id.avatar);
            holder.name = itemView.findViewById(R.id.name);
            holder.tipo = itemView.findViewById(R.id.tipo);
            holder.fecha = itemView.findViewById(R.id.fecha);
            holder.estado = itemView.findViewById(R.id.estado);
            holder.amount = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(TransferRequest data, int position) {
            // The listener on the row reads holder.transfer_request only when tapped, so it opens
            // whatever item is bound at that moment, not the one bound when the listener was
            // created.
            holder.transfer_request = data;

            // Type "F" gets the fondeo labels and every other type gets the retiro labels, with a
            // separate cancelled label in each branch; a null type or state throws here.
            if (holder.transfer_request.getTipo().equals("F")) {

                if (holder.transfer_request.getEstado().equals("CANCELADO")){
                    holder.tipo.setText(HistorialFragment.this.getResources().getString(R.string.fondeo_cancelado));
                } else {
                    holder.tipo.setText(HistorialFragment.this.getResources().getString(R.string.fondeo).toUpperCase());
                }

            } else {

                if (holder.transfer_request.getEstado().equals("CANCELADO")){
                    holder.tipo.setText(HistorialFragment.this.getResources().getString(R.string.retiro_cancelado));
                } else {
                    holder.tipo.setText(HistorialFragment.this.getResources().getString(R.string.retiro_fondos));
                }
            }

            // The state text is shown exactly as the server sent it, in white, and each of the
            // five known states maps to its own label drawable.
            holder.estado.setText(holder.transfer_request.getEstado());
            holder.estado.setTextColor(getResources().getColor(R.color.white));
            if (holder.transfer_request.getEstado().equals("PENDIENTE")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (holder.transfer_request.getEstado().equals("ACEPTADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if (holder.transfer_request.getEstado().equals("ENVIADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (holder.transfer_request.getEstado().equals("CONFIRMADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (holder.transfer_request.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }

            // Rows with a positive amount show amount and moneda. Otherwise they show
            // amount_to_send and moneda_send. A field missing from the JSON keeps the model's
            // default, for example 0, which prints as "0.00". BigDecimal.valueOf(double) takes the
            // double's decimal text before rounding, so 12.345 prints as "12.35".
            if (holder.transfer_request.getAmount() > 0){
                holder.amount.setText(BigDecimal.valueOf(holder.transfer_request.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " " + holder.transfer_request.getMoneda());
            } else {
                holder.amount.setText(BigDecimal.valueOf(holder.transfer_request.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + holder.transfer_request.getMonedaSend());
            }

            // The raw created_at string goes to Utils.timeAgo to be shown as a relative time.
            holder.fecha.setText(Utils.timeAgo(holder.transfer_request.getCreatedAt()));

            // fillList sets a cajero only when the item's JSON has a "cajero" key, so rows without
            // one show the sin_cajero text and a generic account icon.
            if (holder.transfer_request.getCajero() == null) {
                holder.name.setText(HistorialFragment.this.getResources().getString(R.string.sin_cajero));

                Picasso.get()
                        .load(R.drawable.baseline_account_circle_white_48)
                        .into(holder.avatar);
            } else {
                holder.name.setText(holder.transfer_request.getCajero().getFullname());

                // An empty avatar name falls back to the gender drawable: "m" is male and every
                // other value is female. A null avatar counts as empty; a null gender throws here.
                if( holder.transfer_request.getCajero().getProfile().getAvatar() != null && !holder.transfer_request.getCajero().getProfile().getAvatar().equals("") ) {
                    // Shows the timelapse icon while loading and the person icon on failure;
                    // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, with no alpha, and
                    // fit with centerCrop scales to the ImageView's measured size.
                    Picasso.get()
                            .load( s3 + "/avatars/" + holder.transfer_request.getCajero().getProfile().getAvatar() )
                            .placeholder(R.drawable.ic_timelapse_white_48dp)
                            .error(R.drawable.ic_person_white_48dp)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.avatar);
                } else {
                    if(holder.transfer_request.getCajero().getProfile().getGender().equals("m") ) {
                        Picasso.get()
                                .load(R.mipmap.avatar_male)
                                .into(holder.avatar);
                    } else {
                        Picasso.get()
                                .load(R.mipmap.avatar_female)
                                .into(holder.avatar);
                    }
                }

                holder.avatar.setTag(holder.transfer_request.getCajero());
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                    }
                });
            }

            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the request id string from the JSON "id" field travels to the next
                    // screen, under the "request_id" key.
                    Intent intent = new Intent(HistorialFragment.this.activity.getApplicationContext(), TransferRequestActivity.class);
                    intent.putExtra("request_id", holder.transfer_request.getId());
                    startActivity(intent);
                }
            });
        }

        /**
         * Plain holder for the row's views plus the item currently bound to them.
         */
        class ViewHolder {
            RelativeLayout item;
            ImageView avatar;
            TextView tipo;
            TextView amount;
            TextView name;
            TextView fecha;
            TextView estado;
            TransferRequest transfer_request;
        }

    }

    /**
     * Empties the list at once, before any reply arrives, then asks a newly created listener for
     * page one; requestRefresh also sets skip to 0, so the reset here is repeated there.
     */
    public void reload() {
        skip = 0;
        mItemList.clear();
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener{
        @Override
        public void requestRefresh() {
            // getParams runs when Volley builds the request body, so it reads skip, limit and
            // _search at that time, not when sr is created.
            skip = 0;

            // Every call shares the app-wide Volley queue.
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "cajeros/historial";
            Log.e("URL", url);

            // Volley delivers both listeners on the main thread, so they can touch the adapter and
            // show toasts directly.
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A reply that arrives after the fragment has left its activity is dropped,
                    // since the Toast and resources below need a context.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonRespuesta = new JSONObject(response);
                        // Copies every top-level field into a map of strings. Nested arrays and
                        // objects become their JSON text and are parsed again below. A reply
                        // without "status" is handled as a failure.
                        Iterator<String> claves =jsonRespuesta.keys();
                        Map<String, String> campos = new HashMap<String, String>();
                        String clave;
                        while(claves.hasNext()){
                            clave = claves.next();
                            campos.put(clave, jsonRespuesta.getString(clave));
                        }

                        switch (String.valueOf(campos.get("status"))) {
                            case "OK":
                                // skip advances before the array is parsed, so if the parsing
                                // below throws, the offset has still moved one page.
                                skip += limit;
                                JSONArray transfer_requests = new JSONArray(campos.get("transfer_requests"));
                                List<TransferRequest> nTransfer_requests = fillList(transfer_requests);

                                // A refresh replaces the rows. Items that fillList dropped are
                                // missing from the list, but the length check below counts raw
                                // entries, so a page of 20 with one bad item still counts as full.
                                mItemList.clear();
                                mItemList.addAll(nTransfer_requests);
                                getHeaderAdapter().notifyDataSetChanged();

                                // Example: 20 entries equals limit, so the base
                                // InteractionListener's requestMore is called; 13 entries is
                                // short, so requestComplete ends paging. The .super call reaches
                                // the parent's method, not this class's override, so no new
                                // request is sent from here.
                                if(transfer_requests.length() < limit) {
                                    ItemInteractionListener.super.requestComplete();
                                } else {
                                    ItemInteractionListener.super.requestMore();
                                }
                                break;
                            default:
                                // Any status other than "OK" marks the load failed and toasts the
                                // server's "error" field.
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), campos.get("error"), Toast.LENGTH_SHORT).show();
                                break;
                        }

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        // Malformed JSON in the reply or in its "transfer_requests" text lands
                        // here and shows the generic connection error.
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts only mark the load failed, with no toast and no
                    // check for a detached fragment.
                    ItemInteractionListener.super.requestFailure();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            // The default timeout with no retries and no backoff, so a failed POST is never sent
            // twice.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            String url = host + "cajeros/historial";

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonRespuesta = new JSONObject(response);
                        Iterator<String> claves =jsonRespuesta.keys();
                        Map<String, String> campos = new HashMap<String, String>();
                        String clave;
                        while(claves.hasNext()){
                            clave = claves.next();
                            campos.put(clave, jsonRespuesta.getString(clave));
                        }

                        switch (String.valueOf(campos.get("status"))) {
                            case "OK":
                                skip += limit;
                                JSONArray transfer_requests = new JSONArray(campos.get("transfer_requests"));
                                List<TransferRequest> nTransfer_requests = fillList(transfer_requests);

                                // Appends instead of clearing, so the rows already loaded stay
                                // above the new page.
                                mItemList.addAll(nTransfer_requests);
                                getHeaderAdapter().notifyDataSetChanged();

                                if(transfer_requests.length() < limit) {
                                    ItemInteractionListener.super.requestComplete();
                                } else {
                                    ItemInteractionListener.super.requestMore();
                                }
                                break;
                            default:
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), campos.get("error"), Toast.LENGTH_SHORT).show();
                                break;
                        }

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        ItemInteractionListener.super.requestFailure();
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ItemInteractionListener.super.requestFailure();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("search", _search);
                    return params;
                }
            };

            // Same single-attempt policy as in requestRefresh: the default timeout with zero
            // retries.
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
            queue.add(sr);
        }
    }

    /**
     * Turns a JSON array of transfer requests into model objects. If a JSONException happens
     * for one item, that item is skipped and the remaining items are still parsed.
     */
    private List<TransferRequest> fillList(JSONArray requestArray) {
        // Each entry's top-level fields are copied into a map of strings. Optional amount and
        // currency keys are applied only when present, so absent ones keep the model defaults that
        // bind relies on.
        List<TransferRequest> requests = new ArrayList<TransferRequest>();
        for(int i=0; i<requestArray.length(); i++){
            try {
                // A non-object entry throws here, and only that entry is skipped.
                JSONObject jsonTransferRequest = requestArray.getJSONObject(i);

                Iterator<String> claves =jsonTransferRequest.keys();
                Map<String, String> transfer_request = new HashMap<String, String>();
                String clave;
                while(claves.hasNext()){
                    clave = claves.next();
                    transfer_request.put(clave, jsonTransferRequest.getString(clave));
                }

                TransferRequest nTransfer_request = new TransferRequest();
                nTransfer_request.setId(transfer_request.get("id"));
                nTransfer_request.setEstado(transfer_request.get("estado"));

                // getString turned each amount into text, so it is parsed back with
                // Double.parseDouble; for example "12.5" becomes 12.5.
                if (transfer_request.containsKey("amount_to_send")) nTransfer_request.setAmountToSend(Double.parseDouble(transfer_request.get("amount_to_send")));
                if (transfer_request.containsKey("amount_to_receive")) nTransfer_request.setAmountToReceive(Double.parseDouble(transfer_request.get("amount_to_receive")));
                if (transfer_request.containsKey("moneda_send")) nTransfer_request.setMonedaSend(transfer_request.get("moneda_send"));
                if (transfer_request.containsKey("moneda_receive")) nTransfer_request.setMonedaReceive(transfer_request.get("moneda_receive"));

                if (transfer_request.containsKey("amount")) nTransfer_request.setAmount(Double.parseDouble(transfer_request.get("amount")));
                if (transfer_request.containsKey("moneda")) nTransfer_request.setMoneda(transfer_request.get("moneda"));

                // These fields are set even when the key is absent, in which case the map lookup
                // returns null.
                nTransfer_request.setStartAt(transfer_request.get("start_at"));
                nTransfer_request.setBankAccountId(transfer_request.get("bank_account_id"));
                nTransfer_request.setTipo(transfer_request.get("tipo"));
                nTransfer_request.setVoucher(transfer_request.get("voucher"));
                nTransfer_request.setMotivo(transfer_request.get("motivo"));
                nTransfer_request.setCreatedAt(transfer_request.get("created_at"));

                // The cajero object was turned into JSON text by getString above and is parsed
                // again here; only id, first and last name, avatar and gender are copied into the
                // new User.
                if (transfer_request.containsKey("cajero")) {
                    User user = new User();
                    JSONObject jsonUser = new JSONObject(transfer_request.get("cajero"));
                    Iterator<String> claves2 =jsonUser.keys();
                    Map<String, String> reporter = new HashMap<String, String>();
                    String clave2;
                    while(claves2.hasNext()){
                        clave2 = claves2.next();
                        reporter.put(clave2, jsonUser.getString(clave2));
                    }

                    user.setId(reporter.get("id"));
                    user.setFirstName(reporter.get("first_name"));
                    user.setLastName(reporter.get("last_name"));
                    user.getProfile().setAvatar(reporter.get("avatar"));
                    user.getProfile().setGender(reporter.get("gender"));
                    nTransfer_request.setCajero(user);
                }

                // Only reached if the whole entry parsed, so a failing entry never adds a partial
                // model.
                requests.add(nTransfer_request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return requests;
    }

}

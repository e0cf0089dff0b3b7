/*
 * Shows a paged list of transfer requests fetched by POST from the "cajeros/aceptados" endpoint,
 * inside a RecyclerFragment that offers pull-to-refresh and load-more. requestRefresh resets the
 * offset and replaces the list, while requestMore keeps the offset and appends; both send the
 * session token, page size, offset and search text, and on an "OK" status advance the offset by
 * one page. fillList turns each JSON page into TransferRequest objects with a nested User, and
 * ItemViewHolder binds each one to a row, choosing label text, badge colour, amount text and
 * avatar, and opens TransferRequestActivity on tap. The fragment stores itself in the
 * application's aceptadosFragment field in onCreate and clears it in onDestroy. mItemList is
 * shared between the adapter and the network callbacks.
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

public class AceptadosFragment extends RecyclerFragment<TransferRequest> {

    private UNOMAS               unomas;
    private FragmentActivity     activity;
    private FragmentManager      fm;
    /**
     * Handed to the adapter in onViewCreated and then mutated in place by the callbacks before
     * they notify the header adapter, so this same instance must stay in use and must not be
     * reassigned.
     */
    private List<TransferRequest> mItemList   = new ArrayList<>();

    /**
     * Read inside getParams when a request builds its body, so a change here applies to the next
     * request sent, not to one already in flight.
     */
    public String _search = "";

    private String host;
    private String s3 = "";
    /**
     * Page size sent as "limit"; a reply shorter than this ends paging.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip": 0 after a refresh, then raised by limit after each OK page, so a
     * refresh followed by one load-more asks for skip 0 and then skip 20.
     */
    private int skip = 0;


    SessionManager session;

    //Datos de sesion
    private User usuario = new User();

    public static AceptadosFragment newInstance() {
        AceptadosFragment fragment = new AceptadosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a UNOMAS, and getActivity() is non-null
        // this early in the lifecycle.
        unomas = (UNOMAS) getActivity().getApplication();
        unomas.aceptadosFragment = this;
        activity = getActivity();

        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());

        // The auth token is copied once here; usuario is not updated anywhere else in this class,
        // so every later request sends this token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        // s3 prefixes avatar paths in bind; host is joined to "cajeros/aceptados" with no
        // separator added, so it must already end with one.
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
        // Clears the application reference only when it still points to this instance, so a newer
        // fragment that registered itself is not unset.
        if (unomas.aceptadosFragment == this) unomas.aceptadosFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm =  getActivity().getSupportFragmentManager();
        // Binds the shared list before any response arrives; the change is announced through the
        // header adapter, as the response callbacks also do.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // Anonymous subclass whose initializer maps TransferRequest items to ItemViewHolder rows.
        return new RecyclerListAdapter() {{
            addViewType(TransferRequest.class, parent -> new ItemViewHolder(parent));
        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }


    /**
     * Runs a refresh through a fresh listener, so its requestComplete, requestMore and
     * requestFailure calls go to that new instance rather than to the one returned by
     * createInteraction.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // Reset before the request is queued; getParams reads skip when the body is built, so
            // the first page is asked for with skip 0.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);

            String host_url = host + "cajeros/aceptados";
            Log.e("URL", host_url);
            StringRequest SR = new StringRequest(Request.Method.POST, host_url,
                    response -> {
                        // Once the fragment is detached the reply is dropped: the list, the offset
                        // and the paging state are left unchanged and no status callback runs.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jData = new JSONObject(response);

                            // Flattens the top-level reply into strings with getString, so the
                            // nested "transfer_requests" array arrives as its JSON text and has to
                            // be parsed again below.
                            Iterator<String> keys = jData.keys();
                            Map<String, String> mData = new HashMap<>();
                            while( keys.hasNext() ) {
                                String key = keys.next();
                                mData.put(key, jData.getString(key));
                            }

                            // A reply without a status key is handled as a failure.
                            if ("OK".equals(mData.get("status"))) {
                                // The offset grows by the full page size whatever the number of
                                // rows actually returned.
                                skip += limit;
                                JSONArray jTransferRequest = new JSONArray(mData.get("transfer_requests"));
                                final List<TransferRequest> lTransferRequest = fillList(jTransferRequest);
                                // A refresh replaces the whole list rather than appending to it.
                                mItemList.clear();
                                mItemList.addAll(lTransferRequest);
                                getHeaderAdapter().notifyDataSetChanged();
                                // With limit 20, a page of 7 rows calls requestComplete, while a
                                // page of exactly 20 calls the base requestMore, and paging only
                                // ends once a later page comes back short.
                                if (jTransferRequest.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                // Shows the server's "error" text; if the reply has no such key
                                // the toast receives null.
                                Toast.makeText(getActivity(), mData.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            // Malformed JSON, including a missing or non-array
                            // "transfer_requests", lands here and shows the generic connection
                            // error.
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()){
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
            // Default timeout, zero retries and zero backoff: a slow or failed POST is reported once
            // through the error listener and never resent, so paging offsets are not advanced
            // twice.
            SR.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(SR);
        }

        @Override
        public void requestMore() {
            // Same request and parsing as requestRefresh, but skip is not reset and each page is
            // appended after the rows already shown.
            RequestQueue queue = HelperUtil.getRequestQueue(activity);

            String host_url = host + "cajeros/aceptados";

            StringRequest SR = new StringRequest(Request.Method.POST, host_url,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jData = new JSONObject(response);

                            Iterator<String> keys = jData.keys();
                            Map<String, String> mData = new HashMap<>();
                            while( keys.hasNext() ) {
                                String key = keys.next();
                                mData.put(key, jData.getString(key));
                            }

                            if ("OK".equals(mData.get("status"))) {
                                skip += limit;
                                JSONArray jTransferRequest = new JSONArray(mData.get("transfer_requests"));
                                final List<TransferRequest> lTransferRequest = fillList(jTransferRequest);
                                // Appends without clearing, so rows from the earlier pages stay in
                                // place.
                                mItemList.addAll(lTransferRequest);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (jTransferRequest.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(getActivity(), mData.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> super.requestFailure()){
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
            SR.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            queue.add(SR);
        }
    }

    /**
     * A JSONException skips only the element that raised it; the later elements of the page are
     * still converted.
     */
    private List<TransferRequest> fillList(JSONArray jSolicitudes) {
        List<TransferRequest> items = new ArrayList<>();

        for (int i = 0; i < jSolicitudes.length(); i++) {
            try {
                // A non-object element throws here and is skipped through the catch.
                JSONObject jTransferRequest = jSolicitudes.getJSONObject(i);

                Iterator<String> keys = jTransferRequest.keys();
                Map<String, String> mTransferRequest = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every field, nested ones included, is stored as its string form.
                    mTransferRequest.put(key, jTransferRequest.getString(key));
                }

                TransferRequest transferRequest = new TransferRequest();
                transferRequest.setId(mTransferRequest.get("id"));
                transferRequest.setEstado(mTransferRequest.get("estado"));

                // The four amount and currency fields are optional; when absent the
                // TransferRequest keeps whatever defaults it was constructed with.
                if (mTransferRequest.containsKey("amount_to_send"))
                    transferRequest.setAmountToSend(Double.parseDouble(mTransferRequest.get("amount_to_send")));
                if (mTransferRequest.containsKey("amount_to_receive"))
                    transferRequest.setAmountToReceive(Double.parseDouble(mTransferRequest.get("amount_to_receive")));
                if (mTransferRequest.containsKey("moneda_send"))
                    transferRequest.setMonedaSend(mTransferRequest.get("moneda_send"));
                if (mTransferRequest.containsKey("moneda_receive"))
                    transferRequest.setMonedaReceive(mTransferRequest.get("moneda_receive"));

                // "porcent" is read as an int, so the server must send a whole number.
                transferRequest.setPorcent(Integer.parseInt(mTransferRequest.get("porcent")));
                transferRequest.setStartAt(mTransferRequest.get("start_at"));
                transferRequest.setBankAccountId(mTransferRequest.get("bank_account_id"));
                transferRequest.setTipo(mTransferRequest.get("tipo"));
                transferRequest.setVoucher(mTransferRequest.get("voucher"));
                transferRequest.setMotivo(mTransferRequest.get("motivo"));
                transferRequest.setCreatedAt(mTransferRequest.get("created_at"));

                User user = new User();
                // The nested user object comes back as JSON text from the flattening above and is
                // parsed again into its own key-to-string map.
                JSONObject jUser = new JSONObject(mTransferRequest.get("user"));

                Iterator<String> keysUser = jUser.keys();
                Map<String, String> mUser = new HashMap<>();
                while (keysUser.hasNext()) {
                    String key = keysUser.next();
                    mUser.put(key, jUser.getString(key));
                }
                user.setId(mUser.get("id"));
                user.setFirstName(mUser.get("first_name"));
                user.setLastName(mUser.get("last_name"));
                // Avatar and gender are stored on the user's profile object, which bind later
                // reads to pick the image.
                user.getProfile().setAvatar(mUser.get("avatar"));
                user.getProfile().setGender(mUser.get("gender"));

                transferRequest.setUser(user);

                items.add(transferRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Inflates list_historial once per holder and caches its views in the inner holder; bind then
     * writes the label, status text, amount, date, name and avatar each time a row is reused.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<TransferRequest> {
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            TransferRequest transfer_request;
            RelativeLayout item;
            ImageView avatar;
            TextView name;
            TextView tipo;
            TextView fecha;
            TextView amount;
            TextView estado;
        }

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(getActivity()).inflate(
                    R.layout.list_historial, parent, false));
            holder.item      = itemView.findViewById(R.id.item);
            holder.avatar    = itemView.findViewById(R.id.avatar);
            holder.name      = itemView.findViewById(R.id.name);
            holder.tipo      = itemView.findViewById(R.id.tipo);
            holder.fecha     = itemView.findViewById(R.id.fecha);
            holder.estado    = itemView.findViewById(R.id.estado);
            holder.amount    = itemView.findViewById(R.id.amount);
        }

        @Override
        public void bind(TransferRequest _transfer_request, int position) {
            holder.transfer_request = _transfer_request;

            // Type "F" gets the fondeo labels and any other type gets the retiro labels; in both
            // cases a CANCELADO state switches to the cancelled wording.
            if(_transfer_request.getTipo().equals("F")) {
                if(_transfer_request.getEstado().equals("CANCELADO")) {
                    holder.tipo.setText(getResources().getString(R.string.fondeo_cancelado));
                } else {
                    holder.tipo.setText(getResources().getString(R.string.fondeo).toUpperCase());
                }
            } else {
                if(_transfer_request.getEstado().equals("CANCELADO")) {
                    holder.tipo.setText(getResources().getString(R.string.retiro_cancelado));
                } else {
                    holder.tipo.setText(getResources().getString(R.string.retiro_fondos));
                }
            }

            holder.estado.setText(_transfer_request.getEstado());
            holder.estado.setTextColor(getResources().getColor(R.color.white));

            // Five known states get a coloured badge; any other state sets no background, so a
            // recycled row keeps the badge it had before.
            if(_transfer_request.getEstado().equals("PENDIENTE")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if(_transfer_request.getEstado().equals("ACEPTADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else if(_transfer_request.getEstado().equals("ENVIADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if(_transfer_request.getEstado().equals("CONFIRMADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if(_transfer_request.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }

            // A positive generic amount is preferred; otherwise the amount to send is shown with
            // its own currency, rounded half up to two decimals, so 12.345 shows as 12.35.
            if(_transfer_request.getAmount() > 0) {
                holder.amount.setText(BigDecimal.valueOf(_transfer_request.getAmount()).setScale(2, RoundingMode.HALF_UP).toString() + " " + _transfer_request.getMoneda());
            } else {
                holder.amount.setText(BigDecimal.valueOf(_transfer_request.getAmountToSend()).setScale(2, RoundingMode.HALF_UP).toString() + " " + _transfer_request.getMonedaSend());
            }
            // Utils.timeAgo receives the raw created_at string exactly as the server sent it.
            holder.fecha.setText(Utils.timeAgo(_transfer_request.getCreatedAt()));


            holder.name.setText(_transfer_request.getUser().getFullname());
            // A non-empty avatar name is loaded from s3 + "/avatars/" + name, with a placeholder
            // while loading and a person icon on error; RGB_565 uses two bytes per pixel instead
            // of the four of ARGB_8888, and fit() waits until the view is measured.
            if(_transfer_request.getUser().getProfile().getAvatar() != null && !_transfer_request.getUser().getProfile().getAvatar().equals("")) {
                Picasso.get()
                        .load(s3 + "/avatars/" + _transfer_request.getUser().getProfile().getAvatar())
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_person_white_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else if (_transfer_request.getUser().getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(holder.avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(holder.avatar);
            }

            holder.avatar.setTag(_transfer_request.getUser());
            holder.avatar.setOnClickListener(view -> {

            });

            holder.item.setOnClickListener(v -> {

                // Opens the detail screen for this row, passing only its id as the "request_id"
                // extra and using the activity reference captured in onCreate.
                Intent intent = new Intent(activity.getApplicationContext(), TransferRequestActivity.class);
                intent.putExtra("request_id", _transfer_request.getId());
                startActivity(intent);

            });
        }
    }
}

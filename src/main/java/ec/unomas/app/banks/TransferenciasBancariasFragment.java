/*
 * Shows a paged list of the user's bank transfers fetched from the server, and lets the user
 * cancel a pending one. onCreate reads the auth token from the session and the biz_id and type
 * extras from the host activity's intent, and every request sends them as form parameters.
 * ItemInteractionListener loads pages: requestRefresh resets the offset and replaces mItemList,
 * while requestMore appends to it. Each row is drawn by ItemViewHolder, and a long press on a new,
 * untaken transfer leads through a confirmation dialog to cancelWestern, which reloads the list on
 * success. Every request is tagged with the fragment so that onDestroy can cancel them all.
 */
package ec.unomas.app.banks;

import android.app.ProgressDialog;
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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Bank;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Transfer;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;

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

public class TransferenciasBancariasFragment extends RecyclerFragment<Transfer> {

    /**
     * Host activity cached in onCreate; the request callbacks use it for toasts and resources, and
     * it is also the context for the shared request queue.
     */
    private FragmentActivity activity;
    private String host;
    private String s3;
    private FragmentManager fm;
    private UNOMAS unomas;
    /**
     * Backing list handed to the origin adapter in onViewCreated. Refresh clears and refills this
     * same instance and paging appends to it, so the adapter sees each change once
     * notifyDataSetChanged runs.
     */
    private List<Transfer> mItemList = new ArrayList<>();
    /**
     * Page size sent to the server; a page shorter than this marks the end of the data.
     */
    private int limit = 20;
    /**
     * Offset of the next page, advanced by limit after each successful load. With 45 transfers:
     * refresh sends 0 and sets 20, the next page sends 20 and sets 40, and the page sent with 40
     * returns 5 rows and completes the list.
     */
    private int skip = 0;
    private String _biz_id;
    /**
     * Read from the intent in onCreate. Both getParams methods call equals on it, so the intent
     * must carry a type extra before any request is built.
     */
    public String _type;
    /**
     * Holds only the auth token copied from the session; each request sends it as the token
     * parameter.
     */
    private User usuario = new User();
    SessionManager session;

    /**
     * The dialog last opened by showProgress; the cancel request's callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    public static TransferenciasBancariasFragment newInstance() {
        return new TransferenciasBancariasFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment registers itself on the application object; onDestroy clears the slot only
        // while it still points here, so a newer instance's registration is not wiped.
        unomas = (UNOMAS)getActivity().getApplication();
        unomas.historialTransferenciasFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        activity = getActivity();
        host = getString(R.string.api_url);
        s3 = getString(R.string.s3);
        // The biz_id extra is sent only when type equals "biz".
        _biz_id = activity.getIntent().getStringExtra("biz_id");
        _type = activity.getIntent().getStringExtra("type");
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Lays the transfer rows out as a single vertical list.
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (unomas.historialTransferenciasFragment == this) {
            unomas.historialTransferenciasFragment = null;
        }
        // Drops the pending list and cancel requests tagged with this fragment, so Volley does not
        // deliver their callbacks after the fragment is gone.
        HelperUtil.getRequestQueue(activity).cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();
        // Binds the adapter to mItemList before any load, so later refreshes only need to mutate
        // the list and notify.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous adapter subclass registers ItemViewHolder in its initializer block as the
        // view type for Transfer rows.
        return new RecyclerListAdapter() {{
            addViewType(Transfer.class, ItemViewHolder::new);

        }};
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a fresh load through a new ItemInteractionListener: skip goes back to 0 and the list
     * is replaced. cancelWestern calls this after a successful cancel.
     */
    public void reload() {
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Row view for one Transfer: the bank logo, name, account, beneficiary, transfer date, amount
     * and a colored status label.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transfer> {

        ItemViewHolder(ViewGroup parent) {
            // The view is inflated with attachToRoot false because RecyclerView attaches row views
            // itself.
            super(LayoutInflater.from(activity).inflate(R.layout.list_transfers, parent, false));
            holder.item = (RelativeLayout) itemView.findViewById(R.id.item);
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.name = (TextView) itemView.findViewById(R.id.name);
            holder.account = (TextView) itemView.findViewById(R.id.account);
            holder.beneficiario = (TextView) itemView.findViewById(R.id.beneficiario);
            holder.tranfered = (TextView) itemView.findViewById(R.id.tranfered);
            holder.estado = (TextView) itemView.findViewById(R.id.estado);
            holder.amount = (TextView) itemView.findViewById(R.id.amount);
        }

        /**
         * Field initializers run after the super call but before the rest of the constructor body,
         * so this holder already exists when the constructor fills it.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView tranfered;
            TextView amount;
            TextView estado;
        }

        @Override
        public void bind(Transfer object, int type) {

            //Imagen
            if (object.getBankAccount().getBank().getImage().equals("")) {
                // An empty image name falls back to the built-in bank icon. Otherwise the logo is
                // loaded from the s3 base plus "/photos/" plus the image name, with a placeholder
                // while loading and on error.
                Picasso.get()
                        .load(R.drawable.baseline_account_balance_white_48)
                        .into(holder.image);
            } else {
                Picasso.get()
                        .load(s3 + "/photos/" + object.getBankAccount().getBank().getImage())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            }
            //Nombre de banco
            holder.name.setText(object.getBankAccount().getBank().getName());

            //Cuenta
            String tipo = "";
            // Any account type other than CORRIENTE, including an unknown one, is shown as a
            // savings account.
            if (object.getBankAccount().getType().equals("CORRIENTE")) {
                tipo = getResources().getString(R.string.cuenta_corriente);
            } else {
                tipo = getResources().getString(R.string.cuenta_ahorros);
            }
            // The account type label is upper-cased and followed by ": " and the account number.
            holder.account.setText(tipo.toUpperCase() + ": " + object.getBankAccount().getAccount());

            //Beneficiario
            String ben = getResources().getString(R.string.beneficiario);
            holder.beneficiario.setText(ben.toUpperCase() + ": " + object.getBankAccount().getBeneficiario().toUpperCase());

            //Transferido
            holder.tranfered.setText(object.getTransfered());

            //Amount
            BigDecimal amount = BigDecimal.valueOf(object.getAmount()).setScale(2, RoundingMode.HALF_UP);
            // The amount is rounded HALF_UP to two decimals: 7 shows as "7.00 USD" and 3.005 as
            // "3.01 USD", since BigDecimal.valueOf works from the double's shortest decimal text.
            holder.amount.setText(amount.toString() + " USD");

            //Estado
            holder.estado.setText(object.getEstado());
            // The color is chosen by status. Any status not listed here, including an unexpected
            // one, gets the success label.
            if (object.getEstado().equals("NUEVO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (object.getEstado().equals("CANCELADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (object.getEstado().equals("RECHAZADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (object.getEstado().equals("REEMBOLSADO")) {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_info));
            } else {
                holder.estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }

            //Cancelacion
            if (object.getEstado().equals("NUEVO")) {
                // Only NUEVO transfers can be cancelled. A taken transfer shows a toast and
                // returns false, leaving the long press unconsumed.
                holder.item.setOnLongClickListener(e -> {
                    if (object.isTaken()) {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.in_transfer_process), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        showCancelWesternBox(object);
                        return true;
                    }
                });
            } else {
                // Replaces any cancel listener left over from a NUEVO transfer this recycled row
                // showed earlier.
                holder.item.setOnLongClickListener(e -> {
                    return false;
                });
            }
        }
    }

    //DIALOGO DE CANCELACIÓN
    private void showCancelWesternBox(final Transfer transfer) {
        // Only the positive button starts the cancel; the negative one just closes the dialog.
        new MaterialDialog.Builder(activity)
                .title(R.string.cancel_transfer)
                .content(R.string.confirm_cancel_transfer)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    cancelWestern(transfer);
                })
                .negativeText(R.string.close)
                .show();
    }

    //DIALOGO DE PROGRESO
    public void showProgress(String message) {
        // Each call builds a new dialog and overwrites the field. Because it cannot be cancelled
        // by back or outside touch, only the request callbacks close it.
        this.progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

    //CANCELAR DESDE EL SERVIDOR
    private void cancelWestern(final Transfer transfer) {
        showProgress(getResources().getString(R.string.canceling));
        // The transfer id is part of the path, so the POST targets banks/<id>/cancel under the API
        // host.
        final String url = host + "banks/" + transfer.getId() + "/cancel";
        Log.e("URL", url);
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed first so that the dialog closes on every success path, including a
                    // JSON parse failure.
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);

                        // Each top-level value is flattened to text with getString; a nested
                        // object or array becomes its JSON string.
                        Iterator<String> iter = obj.keys();
                        Map<String, String> respuesta = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            respuesta.put(key, value);
                        }

                        // The literal goes first so that a missing status yields false instead of
                        // a NullPointerException.
                        if ("OK".equals(respuesta.get("status"))) {
                            // On success the whole list is reloaded from offset 0, so the
                            // cancelled row shows its new status.
                            reload();
                            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                        } else {
                            // On failure the server's error field is shown as the message.
                            Toast.makeText(activity.getApplicationContext(), respuesta.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            // The cancel sends only the token, plus biz_id for business type; it sends no type
            // parameter.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                if (_type.equals("biz")) {
                    params.put("biz_id", _biz_id);
                }
                return params;
            }
        };
        // The retry count of 0 means a timed-out cancel POST is not sent a second time.
        sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        sr.setTag(this);
        queue.add(sr);
    }

    /**
     * Loads the list pages. Each load parses the response, updates mItemList and skip, and reports
     * complete, more or failure to the base listener.
     */
    private class ItemInteractionListener extends InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before the request is queued, so this refresh asks for the first page.
            skip = 0;
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            final String url = host + "banks/transfers";
            Log.e("URL", url);
            StringRequest sr = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator<String> iter = obj.keys();
                            Map<String, String> respuesta = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = obj.getString(key);
                                respuesta.put(key, value);
                            }

                            // Any status other than OK, a parse error and a network error all
                            // report failure and show a toast; the current list is left as it was.
                            if ("OK".equals(respuesta.get("status"))) {
                                // skip grows by limit, not by the number of rows received; that
                                // only matters for a short page, which ends paging anyway.
                                skip = skip + limit;
                                // transfers arrives as JSON text after the flattening above and is
                                // parsed again here.
                                JSONArray resJSON = new JSONArray(respuesta.get("transfers"));
                                List<Transfer> result = fillList(resJSON);
                                // Clearing before adding makes a refresh replace the list instead
                                // of appending to it.
                                mItemList.clear();
                                mItemList.addAll(result);
                                getHeaderAdapter().notifyDataSetChanged();
                                // A full page reports more data even when it was the last one; the
                                // next load then returns zero rows and completes the list.
                                if (resJSON.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(activity, respuesta.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                super.requestFailure();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    // type is always sent, and biz_id only when type is "biz".
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            // Tagged with the outer fragment, not this listener, so onDestroy's cancelAll(this)
            // matches it.
            sr.setTag(TransferenciasBancariasFragment.this);
            queue.add(sr);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(activity);
            final String url = host + "banks/transfers";
            StringRequest sr = new StringRequest(Request.Method.POST, url,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(response);

                            Iterator<String> iter = obj.keys();
                            Map<String, String> respuesta = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = obj.getString(key);
                                respuesta.put(key, value);
                            }

                            if ("OK".equals(respuesta.get("status"))) {
                                // Moves the offset past the page just received, ready for the next
                                // call.
                                skip = skip + limit;
                                JSONArray resJSON = new JSONArray(respuesta.get("transfers"));
                                List<Transfer> result = fillList(resJSON);
                                // Appends the page without clearing, keeping the rows loaded
                                // earlier.
                                mItemList.addAll(result);
                                getHeaderAdapter().notifyDataSetChanged();
                                if (resJSON.length() < limit) {
                                    super.requestComplete();
                                } else {
                                    super.requestMore();
                                }
                            } else {
                                super.requestFailure();
                                Toast.makeText(activity, respuesta.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            super.requestFailure();
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                super.requestFailure();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    if (_type.equals("biz")) {
                        params.put("biz_id", _biz_id);
                        params.put("type", _type);
                    } else {
                        params.put("type", _type);
                    }
                    return params;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
            sr.setTag(TransferenciasBancariasFragment.this);
            queue.add(sr);
        }
    }

    /**
     * Builds Transfer objects from the server array. A malformed entry throws
     * JSONException and is skipped; the entries after it are still returned.
     */
    private List<Transfer> fillList(final JSONArray array) {
        List<Transfer> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element is flattened to a string map the same way as the top-level
                // response.
                JSONObject obj = array.getJSONObject(i);

                Iterator<String> iter = obj.keys();
                Map<String, String> respuesta = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = obj.getString(key);
                    respuesta.put(key, value);
                }

                Transfer item = new Transfer();
                item.setId(respuesta.get("id"));
                item.setAmount(Double.parseDouble(respuesta.get("amount")));
                item.setEstado(respuesta.get("estado"));
                // taken is true only when the text is exactly "1"; any other value means not
                // taken.
                item.setTaken(respuesta.get("taken").equals("1") ? true : false);
                item.setTransfered(respuesta.get("transfered_at"));

                // bank_account was flattened to JSON text and is parsed again to read its fields.
                JSONObject objAccount = new JSONObject(respuesta.get("bank_account"));

                Iterator<String> iterAccount = objAccount.keys();
                Map<String, String> respuestaAccount = new HashMap<>();
                while (iterAccount.hasNext()) {
                    String key = iterAccount.next();
                    String value = objAccount.getString(key);
                    respuestaAccount.put(key, value);
                }

                BankAccount ba = new BankAccount();
                ba.setId(respuestaAccount.get("id"));
                ba.setAccount(respuestaAccount.get("account"));
                ba.setType(respuestaAccount.get("type"));
                ba.setBeneficiario(respuestaAccount.get("beneficiario"));
                Bank bank = new Bank();
                // The bank name and image are read from the bank_account object itself, not from a
                // nested bank object.
                bank.setName(respuestaAccount.get("name"));
                bank.setImage(respuestaAccount.get("image"));
                ba.setBank(bank);
                item.setBankAccount(ba);
                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}

/*
 * Shows a paged list of billing records fetched from the server, one row per record with its
 * closing-period name, a status label, two amounts and an optional photo. When the base list
 * loader asks for a refresh or for more rows, ItemInteractionListener posts the session token with
 * limit and skip to the facturacion endpoint. fillList turns the returned array into models, which
 * go into mItemList, the same list the origin adapter was given in onViewCreated. A refresh resets
 * skip and replaces the rows, loading more appends them, and each OK response moves skip forward
 * by limit. While alive, the fragment registers itself on the application object and hides the
 * options-menu items it looks up.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.Cierre;
import ec.unomas.app.models.Facturacion;
import ec.unomas.app.models.User;
import ec.unomas.app.network.FacturarActivity;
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

public class FacturacionFragment extends RecyclerFragment<Facturacion> {

    /**
     * Application object: onCreate stores this fragment in its facturacionFragment field, and
     * onDestroy clears that field again.
     */
    private UNOMAS unomas;
    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * This list object is handed to the origin adapter in onViewCreated, and the load callbacks
     * clear or append it in place. Reassigning the field would leave the adapter showing the old
     * list.
     */
    private List<Facturacion> mItemList = new ArrayList<>();
    private String s3Url = "";
    /**
     * Joined directly with "network/facturacion" with no separator added, so the api_url resource
     * must carry its own trailing slash.
     */
    private String host;
    /**
     * Page size, sent as "limit". It is also the threshold that ends paging: a page with fewer
     * rows than this marks the list complete.
     */
    private int limit = 20;
    /**
     * Offset of the next page, sent as "skip". requestRefresh resets it to 0 and each OK response
     * adds limit.
     */
    private int skip = 0;
    /**
     * Holds only the auth token read from the session in onCreate. The token is sent as the
     * "token" parameter on every load.
     */
    private User usuario = new User();
    SessionManager session;

    public static FacturacionFragment newInstance() {
        return new FacturacionFragment();
    }

    /**
     * The token is read from the session once, here, so a token changed later is not seen by this
     * instance. activity, s3Url and host are also fixed here, before any view or request uses
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unomas = (UNOMAS)getActivity().getApplication();
        unomas.facturacionFragment = this;
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));

        activity = getActivity();
        s3Url = getString(R.string.s3);
        host = getString(R.string.api_url);

        setHasOptionsMenu(true);
    }

    /**
     * Each of these ids must exist in the menu. findItem returns null for an absent id, and the
     * following setVisible call would then throw a NullPointerException.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem advancedSearchMenuItem = menu.findItem(R.id.action_advanced_search);
        MenuItem nearMeMenuItem = menu.findItem(R.id.action_near_me);
        MenuItem resultsMenuItem = menu.findItem(R.id.action_results);
        MenuItem action_add_publicationMenuItem = menu.findItem(R.id.action_add_publication);
        MenuItem action_add_friendMenuItem = menu.findItem(R.id.action_add_friend);
        MenuItem editProfileMenuItem = menu.findItem(R.id.action_edit_profile);
        MenuItem suscribirNegocioMenuItem = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem datosClienteMenuItem = menu.findItem(R.id.action_datos_cliente);
        MenuItem sendMenuItem = menu.findItem(R.id.action_send);
        MenuItem scanMenuItem = menu.findItem(R.id.action_scann);
        MenuItem bankTransferMenuItem = menu.findItem(R.id.bank_transfer);
        MenuItem bankAccountsMenuItem = menu.findItem(R.id.bank_accounts);
        MenuItem shippingAddressesMenuItem = menu.findItem(R.id.shipping_addresses);
        MenuItem followMenuItem = menu.findItem(R.id.follow);
        MenuItem clientRegisterMenuItem = menu.findItem(R.id.action_add_client);
        MenuItem filesMenuItem = menu.findItem(R.id.files);
        MenuItem listenersMenuItem = menu.findItem(R.id.action_listeners);
        MenuItem addListeningMenuItem = menu.findItem(R.id.action_add_listening);
        MenuItem addAlbumMenuItem = menu.findItem(R.id.action_add_album);
        MenuItem friendTransferMenuItem = menu.findItem(R.id.friend_transfer);
        MenuItem componerMenuItem = menu.findItem(R.id.componer);
        MenuItem inviteMenuItem = menu.findItem(R.id.action_invite);
        MenuItem searchTopicMenuItem = menu.findItem(R.id.action_search_topic);
        MenuItem transferPaypal = menu.findItem(R.id.action_transfer_paypal);
        searchTopicMenuItem.setVisible(false);
        MenuItem filterlMenuItem = menu.findItem(R.id.action_filter);
        filterlMenuItem.setVisible(false);
        MenuItem addTopicMenuItem = menu.findItem(R.id.action_add_topic);
        transferPaypal.setVisible(false);

        addTopicMenuItem.setVisible(false);
        inviteMenuItem.setVisible(false);
        componerMenuItem.setVisible(false);
        friendTransferMenuItem.setVisible(false);
        addAlbumMenuItem.setVisible(false);
        addListeningMenuItem.setVisible(false);
        listenersMenuItem.setVisible(false);
        filesMenuItem.setVisible(false);
        clientRegisterMenuItem.setVisible(false);
        followMenuItem.setVisible(false);
        shippingAddressesMenuItem.setVisible(false);
        bankAccountsMenuItem.setVisible(false);
        bankTransferMenuItem.setVisible(false);
        scanMenuItem.setVisible(false);
        sendMenuItem.setVisible(false);
        suscribirNegocioMenuItem.setVisible(false);
        datosClienteMenuItem.setVisible(false);

        searchMenuItem.setVisible(false);
        advancedSearchMenuItem.setVisible(false);
        nearMeMenuItem.setVisible(false);
        resultsMenuItem.setVisible(false);
        action_add_publicationMenuItem.setVisible(false);
        action_add_friendMenuItem.setVisible(false);
        editProfileMenuItem.setVisible(false);
        MenuItem editMatchMenuItem = menu.findItem(R.id.action_edit_match);
        editMatchMenuItem.setVisible(false);
        MenuItem stopMatchMenuItem = menu.findItem(R.id.action_stop_match);
        stopMatchMenuItem.setVisible(false);
        MenuItem gameRegisterMenuItem = menu.findItem(R.id.action_add_game);
        gameRegisterMenuItem.setVisible(false);
        MenuItem transferBitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        transferBitcoin.setVisible(false);
        MenuItem transferEthereum = menu.findItem(R.id.action_transfer_ethereum);
        transferEthereum.setVisible(false);
        MenuItem transferTron = menu.findItem(R.id.action_transfer_tron);
        transferTron.setVisible(false);
        MenuItem transferPaypalUnomas = menu.findItem(R.id.action_transfer_paypal);
        transferPaypalUnomas.setVisible(false);
        MenuItem transferAirtm = menu.findItem(R.id.action_transfer_airtm);
        transferAirtm.setVisible(false);
        MenuItem patrociarMenuItem = menu.findItem(R.id.action_patrocinar);
        patrociarMenuItem.setVisible(false);
        MenuItem transfersMenuItem = menu.findItem(R.id.action_transfers);
        transfersMenuItem.setVisible(false);
        MenuItem editSuscriptionMenuItem = menu.findItem(R.id.action_edit_suscription);
        editSuscriptionMenuItem.setVisible(false);
        MenuItem conyugeRegisterMenuItem = menu.findItem(R.id.action_conyuge);
        conyugeRegisterMenuItem.setVisible(false);
        MenuItem herederosMenuItem = menu.findItem(R.id.action_herederos);
        herederosMenuItem.setVisible(false);
        MenuItem facturasMenuItem = menu.findItem(R.id.action_facturas);
        facturasMenuItem.setVisible(false);
        MenuItem reportesMenuItem = menu.findItem(R.id.action_reportes);
        reportesMenuItem.setVisible(false);
        MenuItem activarPatrocinadorMenuItem = menu.findItem(R.id.action_activar_pactrocinado);
        activarPatrocinadorMenuItem.setVisible(false);
        MenuItem markAsReadMenuItem = menu.findItem(R.id.action_mark_as_read);
        markAsReadMenuItem.setVisible(false);
        MenuItem configMenuItem = menu.findItem(R.id.action_config);
        configMenuItem.setVisible(false);
        MenuItem verifyAccountMenuItem = menu.findItem(R.id.action_verify_account);
        verifyAccountMenuItem.setVisible(false);
        MenuItem westernUnionMenuItem = menu.findItem(R.id.action_western_union);
        westernUnionMenuItem.setVisible(false);
        MenuItem winnerActionsMenuItem = menu.findItem(R.id.acciones_winner);
        winnerActionsMenuItem.setVisible(false);
        MenuItem profilelMenuItem = menu.findItem(R.id.action_view_my_profile);
        profilelMenuItem.setVisible(false);
        MenuItem solMenuItem = menu.findItem(R.id.action_solicitudes);
        solMenuItem.setVisible(false);
        MenuItem coinMenuItem = menu.findItem(R.id.action_coin);
        coinMenuItem.setVisible(false);
    }

    /**
     * Uses the activity cached in onCreate, which runs before the list is built.
     */
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The registration is cleared only if it still points to this instance, so a newer instance
     * that registered in the meantime keeps its reference.
     */
    @Override
    public void onDestroy() {
        if (unomas.facturacionFragment == this) {
            unomas.facturacionFragment = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fm = activity.getSupportFragmentManager();

        // The fragment owns the rows, so rows loaded before a view recreation are shown again as
        // soon as the new view binds this list.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // The instance initializer registers ItemViewHolder for Facturacion items.
        // ItemViewHolder::new matches its (ViewGroup) constructor.
        return new RecyclerListAdapter() {
            {
                addViewType(Facturacion.class, ItemViewHolder::new);
            }
        };
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Starts a first-page load on a new listener instance rather than the one from
     * createInteraction. Both instances work on the same skip, limit and mItemList fields of this
     * fragment.
     */
    public void reload(){
        new ItemInteractionListener().requestRefresh();
    }

    /**
     * Turns the "facturas" array into models. Every value is read as a string, so numbers arrive
     * as text and "cierre" arrives as nested JSON text that is parsed again. A row that raises a
     * JSONException is skipped and the rest are still parsed. A missing or non-numeric amount
     * throws NumberFormatException or NullPointerException, which this catch does not handle.
     */
    private List<Facturacion> fillList(JSONArray jsonArray) {
        List<Facturacion> facturaciones = new ArrayList<>();
        for(int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> iter = jsonObject.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Copying every key into a String map lets the lookups below use get, which
                    // yields null for a key the server did not send.
                    jsonMap.put(key, jsonObject.getString(key));
                }
                Facturacion facturacion = new Facturacion();
                facturacion.setId(jsonMap.get("id"));

                // "cierre" must hold JSON object text. Other text makes the JSONObject constructor
                // throw a JSONException, which drops this row through the catch below.
                String cierre = jsonMap.get("cierre");

                JSONObject cierreObject = new JSONObject(cierre);
                Iterator<String> iterCierre = cierreObject.keys();
                Map<String, String> cierreMap = new HashMap<>();
                while (iterCierre.hasNext()) {
                    String key = iterCierre.next();
                    cierreMap.put(key, cierreObject.getString(key));
                }

                Cierre auxCierre = new Cierre();
                auxCierre.setId(cierreMap.get("id"));
                auxCierre.setName(cierreMap.get("name"));
                auxCierre.setDesde(cierreMap.get("desde"));
                auxCierre.setHasta(cierreMap.get("hasta"));

                facturacion.setCierre(auxCierre);
                facturacion.setEstado(jsonMap.get("estado"));
                facturacion.setFilename(jsonMap.get("filename"));
                // Amounts come back as decimal text; for example "150.5" parses to 150.5.
                facturacion.setSubtotal(Double.parseDouble(jsonMap.get("subtotal")));
                facturacion.setIva(Double.parseDouble(jsonMap.get("iva")));
                facturacion.setImporteTotal(Double.parseDouble(jsonMap.get("importeTotal")));
                facturacion.setImpuestoRenta(Double.parseDouble(jsonMap.get("impuesto_renta")));
                facturacion.setImpuestoIva(Double.parseDouble(jsonMap.get("impuesto_iva")));
                facturacion.setTotalRecibir(Double.parseDouble(jsonMap.get("totalRecibir")));
                facturaciones.add(facturacion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return facturaciones;
    }

    /**
     * One row of the list. The views are looked up once in the constructor and reused by each
     * later bind on a recycled holder.
     */
    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Facturacion> {

        private final TextView _cierre;
        private final TextView _estado;
        private final RelativeLayout _item;
        private final TextView _importeTotal;
        private final TextView _totalRecibir;
        private final ImageView _image;

        ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(activity).inflate(R.layout.list_facturaciones, parent, false));
            _item = itemView.findViewById(R.id.item);
            _cierre = itemView.findViewById(R.id.cierre);
            _estado = itemView.findViewById(R.id.estado);
            _importeTotal = itemView.findViewById(R.id.importeTotal);
            _totalRecibir = itemView.findViewById(R.id.totalRecibir);
            _image = itemView.findViewById(R.id.image);
        }

        @Override
        public void bind(Facturacion facturacion,final int position) {

            _cierre.setText(facturacion.getCierre().getName());

            if(!facturacion.getFilename().equals("")){
                // For example, filename "a.jpg" loads s3Url + "/photos/a.jpg". The placeholder
                // shows while loading and default_image shows if the load fails.
                String image = s3Url+"/photos/"+facturacion.getFilename();
                Picasso.get().load(image)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.mipmap.default_image)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(_image);
                _image.setOnClickListener(v -> {
                    // The viewer takes an array, so the single photo is wrapped in a one-element
                    // array and opened at index 0.
                    String[] images = {s3Url+"/photos/"+facturacion.getFilename()};
                    new ImageViewer.Builder<>(activity, images)
                            .setStartPosition(0)
                            .show();
                });
            }else{
                Picasso.get()
                        .load(R.mipmap.default_image)
                        .fit()
                        .centerCrop()
                        .into(_image);

                // An empty listener replaces any photo viewer left on this recycled holder by an
                // earlier item.
                _image.setOnClickListener(v -> { });
            }

            _estado.setText(facturacion.getEstado());

            // The status match is exact and case-sensitive: "PENDIENTE" gets the danger label,
            // "PAGADO" the success label, and any other text, such as "pendiente", the warning
            // label.
            if(facturacion.getEstado().equals("PENDIENTE")){
                _estado.setBackground(getResources().getDrawable(R.drawable.label_danger));
            }else if(facturacion.getEstado().equals("PAGADO")){
                _estado.setBackground(getResources().getDrawable(R.drawable.label_success));
            }else{
                _estado.setBackground(getResources().getDrawable(R.drawable.label_warning));
            }

            String importeTotal = getResources().getString(R.string.importe_total).toUpperCase()+": ";
            // The double is converted from its decimal text and rounded up to cents. For example,
            // 10.1 is shown as 10.10 USD.
            importeTotal += BigDecimal.valueOf(facturacion.getImporteTotal()).setScale(2, RoundingMode.CEILING)+" USD";
            _importeTotal.setText(importeTotal);

            String totalRecibir = getResources().getString(R.string.total_recibir).toUpperCase()+": ";
            // Same ceiling rounding as above: 7.001 shows as 7.01. CEILING rounds toward positive
            // infinity, so -7.009 shows as -7.00.
            totalRecibir += BigDecimal.valueOf(facturacion.getTotalRecibir()).setScale(2, RoundingMode.CEILING)+" USD";
            _totalRecibir.setText(totalRecibir);

            _item.setOnClickListener(view -> {
                // The next screen receives the record id and the closing-period name as the "id"
                // and "name" extras.
                Intent fact = new Intent(activity.getApplicationContext(), FacturarActivity.class);
                fact.putExtra("id", facturacion.getId());
                fact.putExtra("name", facturacion.getCierre().getName());
                startActivity(fact);
            });
        }
    }

    /**
     * Both methods post to the same endpoint with the same parameters. They differ only in that a
     * refresh resets skip and replaces the rows, while loading more appends.
     */
    private class ItemInteractionListener extends InteractionListener {
        @Override
        public void requestRefresh() {
            // skip is reset before the request is queued. Volley reads getParams when it builds
            // the body, so the request carries the value skip holds at send time.
            skip = 0;
            // Every request goes through the app-wide Volley queue.
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/facturacion";

            Log.e("URL", url);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                // A response that arrives after the fragment has left its activity is dropped
                // without touching the list or resources. The error listener below has no such
                // check.
                if (getActivity() == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> jsonMap = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        jsonMap.put(key, jsonObject.getString(key));
                    }
                    // Any status other than OK, or none, counts as a failure.
                    if ("OK".equals(jsonMap.get("status"))){
                        // skip advances only on an OK response. After a failure it stays put, so
                        // the next load asks for the same offset again.
                        skip += limit;
                        JSONArray jArray = new JSONArray(jsonMap.get("facturas"));
                        List<Facturacion> facturaciones = fillList(jArray);
                        // The rows are replaced in place so the adapter keeps the same list
                        // object.
                        mItemList.clear();
                        mItemList.addAll(facturaciones);
                        getHeaderAdapter().notifyDataSetChanged();

                        // Paging uses the raw array length, not the number of parsed models, so
                        // rows dropped by fillList do not end paging. For example, 20 rows with 1
                        // bad row show 19 and still ask for more, while 12 rows mark the list
                        // complete.
                        if (jArray.length() < limit) {
                            super.requestComplete();
                        } else {
                            // Inside this lambda, super refers to InteractionListener, so this
                            // calls the base requestMore, not the override below.
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    // A malformed response ends the list loader as failed and shows a toast.
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields of the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            // No retries keep a POST from being sent twice; Volley's default timeout lets a
            // stalled attempt fail.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(stringRequest);
        }

        @Override
        public void requestMore() {
            RequestQueue queue = HelperUtil.getRequestQueue(getContext());
            String url = host+"network/facturacion";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
                if (getActivity() == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Iterator<String> iter = jsonObject.keys();
                    Map<String, String> jsonMap = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        jsonMap.put(key, jsonObject.getString(key));
                    }
                    if ("OK".equals(jsonMap.get("status"))){
                        skip += limit;
                        JSONArray jArray = new JSONArray(jsonMap.get("facturas"));
                        List<Facturacion> facturaciones = fillList(jArray);
                        // Appends without clearing, so new rows follow the ones already shown.
                        mItemList.addAll(facturaciones);
                        getHeaderAdapter().notifyDataSetChanged();

                        if (jArray.length() < limit) {
                            super.requestComplete();
                        } else {
                            super.requestMore();
                        }
                    } else {
                        super.requestFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    super.requestFailure();
                    Toast.makeText(activity, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }
            }, error -> super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0f));
            queue.add(stringRequest);
        }
    }
}

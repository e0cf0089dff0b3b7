/*
 * Runs the winner store screen: it starts an empty winner cart on the application object, shows
 * that cart's total and points, and hands the cart to the shopping cart screen from the save
 * button. onCreateView reads the token and country from the session, registers the fragment on the
 * application object and starts loadTax, which replaces the default 12 percent rate with the
 * server's rate. calcular recomputes the labels from unomas.currentCartWinner using the current
 * rate, so a call made before the tax response arrives still uses 12. The options menu hides every
 * item it looks up except the coin action, which opens the preventa screen.
 */
package ec.unomas.app.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Country;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.ShoppingCartActivity;
import ec.unomas.app.utils.SessionManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WinnerStoreFragment extends Fragment {
    private UNOMAS unomas;
    private User usuario = new User();
    private String host;
    SessionManager session;
    /**
     * The host activity is kept so that click handlers and network callbacks can reach a context.
     */
    private FragmentActivity activity;
    /**
     * The total and points labels, written by calcular and preset for CO in onCreateView.
     */
    private TextView total_txt, puntos_txt;
    /**
     * Tax rate in percent, so 12 means 12%. calcular uses it, and it is replaced when loadTax gets
     * an OK response.
     */
    private double tax = 12;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_winner_store, container, false);

        setHasOptionsMenu(true);
        unomas = (UNOMAS) getActivity().getApplication();
        // onDestroy clears this registration, but only while this instance is still the registered
        // one.
        unomas.winnerStoreFragment = this;
        activity = getActivity();
        // Each new view replaces any earlier winner cart with an empty one, and calcular only
        // reads this list.
        unomas.currentCartWinner = new ArrayList<>();
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setAuthToken(user.get("auth_token"));
        Country country = new Country();
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));
        // The local country object is also captured by the save button handler and the CO checks
        // below.
        usuario.getProfile().setCountry(country);
        host = getString(R.string.api_url);
        total_txt = root.findViewById(R.id.total);
        puntos_txt = root.findViewById(R.id.puntos);
        FloatingActionButton save_btn = root.findViewById(R.id.save_btn);

        save_btn.setOnClickListener( v -> {
            // The shopping cart screen receives the same list object as the winner cart, not a
            // copy.
            unomas.currentCart = unomas.currentCartWinner;
            Intent i = new Intent(activity.getApplicationContext(), ShoppingCartActivity.class);
            // Country code CO selects the winner_co account; every other code selects winner.
            if (country.getCode().equals("CO")) {
                i.putExtra("account", "winner_co");
            } else {
                i.putExtra("account", "winner");
            }
            startActivity(i);
        });
        // Only for CO is the total preset to zero with the country's ISO text. Other countries
        // keep the layout's text until calcular runs.
        if (country.getCode().equals("CO")) {
            total_txt.setText("0.00 "+country.getIso());
        }
        // The rate is always requested for the winner account, whatever the country.
        loadTax("winner");

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unomas is checked because onDestroy can run without onCreateView ever having set it.
        if (unomas != null && unomas.winnerStoreFragment == this) unomas.winnerStoreFragment = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_search = menu.findItem(R.id.action_search);
        MenuItem menu_advanced_search = menu.findItem(R.id.action_advanced_search);
        MenuItem menu_near_me = menu.findItem(R.id.action_near_me);
        MenuItem menu_results = menu.findItem(R.id.action_results);
        MenuItem menu_add_publication = menu.findItem(R.id.action_add_publication);
        MenuItem menu_add_friend = menu.findItem(R.id.action_add_friend);
        MenuItem menu_edit_profile = menu.findItem(R.id.action_edit_profile);
        MenuItem menu_suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        MenuItem menu_datos_cliente = menu.findItem(R.id.action_datos_cliente);

        MenuItem menu_send = menu.findItem(R.id.action_send);
        MenuItem menu_scann = menu.findItem(R.id.action_scann);
        MenuItem menu_bank_transfer = menu.findItem(R.id.bank_transfer);
        MenuItem menu_bank_accounts = menu.findItem(R.id.bank_accounts);
        MenuItem menu_shipping_addresses = menu.findItem(R.id.shipping_addresses);
        MenuItem menu_follow = menu.findItem(R.id.follow);
        MenuItem menu_add_client = menu.findItem(R.id.action_add_client);
        MenuItem menu_files = menu.findItem(R.id.files);
        MenuItem menu_listeners = menu.findItem(R.id.action_listeners);
        MenuItem menu_add_listening = menu.findItem(R.id.action_add_listening);
        MenuItem menu_add_album = menu.findItem(R.id.action_add_album);
        MenuItem menu_friend_transfer = menu.findItem(R.id.friend_transfer);
        MenuItem menu_componer = menu.findItem(R.id.componer);
        MenuItem menu_invitar = menu.findItem(R.id.action_invite);

        MenuItem menu_search_topic = menu.findItem(R.id.action_search_topic);
        menu_search_topic.setVisible(false);
        MenuItem menu_filter = menu.findItem(R.id.action_filter);
        menu_filter.setVisible(false);
        MenuItem menu_add_topic = menu.findItem(R.id.action_add_topic);

        MenuItem menu_paypal_transfer = menu.findItem(R.id.action_transfer_paypal);
        menu_paypal_transfer.setVisible(false);

        menu_add_topic.setVisible(false);
        menu_invitar.setVisible(false);
        menu_componer.setVisible(false);
        menu_friend_transfer.setVisible(false);
        menu_add_album.setVisible(false);
        menu_add_listening.setVisible(false);
        menu_listeners.setVisible(false);
        menu_files.setVisible(false);
        menu_add_client.setVisible(false);
        menu_follow.setVisible(false);
        menu_shipping_addresses.setVisible(false);
        menu_bank_accounts.setVisible(false);
        menu_bank_transfer.setVisible(false);
        menu_scann.setVisible(false);
        menu_send.setVisible(false);

        menu_suscribir_negocio.setVisible(false);
        menu_datos_cliente.setVisible(false);
        menu_search.setVisible(false);
        menu_advanced_search.setVisible(false);
        menu_near_me.setVisible(false);
        menu_results.setVisible(false);
        menu_add_publication.setVisible(false);
        menu_add_friend.setVisible(false);
        menu_edit_profile.setVisible(false);

        MenuItem action_edit_match = menu.findItem(R.id.action_edit_match);
        action_edit_match.setVisible(false);
        MenuItem action_stop_match = menu.findItem(R.id.action_stop_match);
        action_stop_match.setVisible(false);
        MenuItem action_add_game = menu.findItem(R.id.action_add_game);
        action_add_game.setVisible(false);

        MenuItem action_transfer_bitcoin = menu.findItem(R.id.action_transfer_bitcoin);
        action_transfer_bitcoin.setVisible(false);
        MenuItem action_transfer_ethereum = menu.findItem(R.id.action_transfer_ethereum);
        action_transfer_ethereum.setVisible(false);
        MenuItem action_transfer_tron = menu.findItem(R.id.action_transfer_tron);
        action_transfer_tron.setVisible(false);
        MenuItem action_transfer_paypal = menu.findItem(R.id.action_transfer_paypal);
        action_transfer_paypal.setVisible(false);
        MenuItem action_transfer_airtm = menu.findItem(R.id.action_transfer_airtm);
        action_transfer_airtm.setVisible(false);
        MenuItem action_patrocinar = menu.findItem(R.id.action_patrocinar);
        action_patrocinar.setVisible(false);
        MenuItem action_transfers = menu.findItem(R.id.action_transfers);
        action_transfers.setVisible(false);
        MenuItem action_edit_suscription = menu.findItem(R.id.action_edit_suscription);
        action_edit_suscription.setVisible(false);

        MenuItem action_conyuge = menu.findItem(R.id.action_conyuge);
        action_conyuge.setVisible(false);
        MenuItem action_herederos = menu.findItem(R.id.action_herederos);
        action_herederos.setVisible(false);
        MenuItem action_facturas = menu.findItem(R.id.action_facturas);
        action_facturas.setVisible(false);
        MenuItem action_reportes = menu.findItem(R.id.action_reportes);
        action_reportes.setVisible(false);
        MenuItem action_activar_pactrocinado = menu.findItem(R.id.action_activar_pactrocinado);
        action_activar_pactrocinado.setVisible(false);
        MenuItem action_mark_as_read = menu.findItem(R.id.action_mark_as_read);
        action_mark_as_read.setVisible(false);
        MenuItem action_deleted_points = menu.findItem(R.id.action_deleted_points);
        action_deleted_points.setVisible(false);
        MenuItem action_config = menu.findItem(R.id.action_config);
        action_config.setVisible(false);
        MenuItem action_verify_account = menu.findItem(R.id.action_verify_account);
        action_verify_account.setVisible(false);
        MenuItem action_western_union = menu.findItem(R.id.action_western_union);
        action_western_union.setVisible(false);

        MenuItem acciones_winner = menu.findItem(R.id.acciones_winner);
        acciones_winner.setVisible(false);
        MenuItem menu_view_my_profile = menu.findItem(R.id.action_view_my_profile);
        menu_view_my_profile.setVisible(false);
        MenuItem menu_solicitudes = menu.findItem(R.id.action_solicitudes);
        menu_solicitudes.setVisible(false);

        MenuItem menu_coin = menu.findItem(R.id.action_coin);
        menu_coin.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.action_coin:
                // The coin action opens PreventaActivity. The method then still returns the base
                // class result.
                Intent i = new Intent(activity.getApplicationContext(), PreventaActivity.class);
                activity.startActivity(i);

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sums the winner cart and writes the total, followed by iso as currency text, plus the
     * points. Prices marked GRAVA IVA include tax; all other items are counted at their net price
     * with no tax added.
     */
    public void calcular(String iso) {
        double total = 0;
        double subtotal = 0;
        double _tax = 0;
        int puntos = 0;
        for (PedidoDetalle productItem : unomas.currentCartWinner) {
            double pvp = productItem.getItem().getPrecioVenta();
            if (productItem.getItem().getTax().equals("GRAVA IVA")) {
                // Tax is taken out of the price first: with tax 12, 11.20 / 1.12 = 10.00.
                pvp = productItem.getItem().getPrecioVenta() / ((tax  / 100) + 1);
            }
            // The discount is a percent of the pre-tax price: 10 percent of 10.00 is 1.00, which
            // leaves 9.00.
            double dscto = pvp * productItem.getItem().getDescuento() / 100;
            double net_pvp = pvp - dscto;
            if (productItem.getItem().getTax().equals("GRAVA IVA")) {
                // Tax is added on the discounted unit price times the quantity: 2 units give 2 ×
                // 9.00 × 0.12 = 2.16.
                _tax =_tax + (productItem.getCantidad() * net_pvp * (tax / 100));
            }
            // The same 2 units add 18.00 to the subtotal, and each unit adds its item's points.
            subtotal = subtotal + (net_pvp * productItem.getCantidad());
            puntos += productItem.getItem().getPuntos() * productItem.getCantidad();
        }
        // In the example the total is 18.00 + 2.16 = 20.16, shown rounded half-up to two decimals.
        total = subtotal + _tax;
        total_txt.setText(BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).toString() + " " + iso);
        puntos_txt.setText(puntos+" PTS");
    }

    /**
     * POSTs the auth token to business/tax/<account>. The response arrives later, so tax keeps its
     * previous value until then.
     */
    public void loadTax(final String account) {
        RequestQueue queue = HelperUtil.getRequestQueue(activity);
        final String url = host+"business/tax/"+account;
        Log.e("URL", url);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> keys = jsonObj.keys();
                        Map<String, String> m = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            m.put(key, jsonObj.getString(key));
                        }
                        if("OK".equals(m.get("status"))){
                            // The rate arrives as text because every value is read with getString,
                            // and later calcular calls use the new rate.
                            tax =  Double.parseDouble(m.get("tax"));
                        }else{
                            // A non-OK status shows the server's error text and leaves the rate
                            // unchanged.
                            Toast toast = Toast.makeText(activity.getApplicationContext(), m.get("error"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }, error -> {
                    // A network failure only shows the connection error; the rate stays at its
                    // previous value.
                    Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT);
                    toast.show();
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        // Volley gets a zero timeout value and no retries, so the request is sent once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0f));
        queue.add(stringRequest);
    }
}

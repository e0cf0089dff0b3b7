/*
 * Shows the cart total for the Unomas store and loads the tax rate it uses. onCreateView registers
 * the fragment on the application object, starts an empty cart there, reads the token and country
 * from the session and requests the rate. The save button hands the cart to ShoppingCartActivity.
 * calcular strips included tax from taxed prices, applies discounts, adds tax back and shows the
 * rounded total. When loadTax receives a rate, it replaces the default of 12 and recomputes the
 * last total shown.
 */
package ec.unomas.app.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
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

public class UnomasStoreFragment extends Fragment {

    private double tax;
    private String host;
    private FragmentActivity activity;
    private TextView  total_txt;
    private UNOMAS unomas;
    SessionManager session;
    private User usuario=new User();
    /**
     * Stays null until calcular runs. loadTax only recomputes when a total has already been shown.
     */
    private String lastCurrency;

    public UnomasStoreFragment(){

        // Tax percentage used until loadTax receives the server rate.
        tax = 12;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_unomas_store, container, false);
        setHasOptionsMenu(true);

        unomas =(UNOMAS)getActivity().getApplication();
        // Cleared in onDestroy only if this fragment is still the registered one.
        unomas.unomasStoreFragment = this;

        activity = getActivity();

        // Every view creation starts a new empty cart, dropping any earlier one.
        unomas.currentCartUnomas = new ArrayList<PedidoDetalle>();

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        usuario.setAuthToken(user.get("auth_token"));
        Country country = new Country();
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));
        usuario.getProfile().setCountry(country);

        host = getString(R.string.api_url);

        total_txt = (TextView)rootView.findViewById(R.id.total);

        FloatingActionButton save=(FloatingActionButton)rootView.findViewById(R.id.save_btn);

        save.setOnClickListener(v->{

            // Both application fields then refer to the same list.
            unomas.currentCart = unomas.currentCartUnomas;

            Intent cart = new Intent(activity.getApplicationContext(), ShoppingCartActivity.class);
            cart.putExtra("account","unomas");
            startActivity(cart);


        });

        loadTax("unomas");

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unomas != null && unomas.unomasStoreFragment == this) unomas.unomasStoreFragment = null;
    }

    /**
     * Example with tax 12: a taxed item priced 11.20 has a base of 10.00, and a 10% discount gives
     * 9.00. Two units add 18.00 to the subtotal and 2.16 to taxes, so the total is 20.16. An empty
     * cart shows "0.00" followed by the currency.
     */
    public void calcular(String currency){

        lastCurrency = currency;
        double subtotal=0;
        double taxes = 0;
        double f;
        for (PedidoDetalle pedidoItem : unomas.currentCartUnomas) {

            double price = pedidoItem.getItem().getPrecioVenta();

            // Only the exact string "GRAVA IVA" marks an item as taxed, so any other value is
            // summed as it is, without tax.
            if(pedidoItem.getItem().getTax().equals("GRAVA IVA")){
                price = pedidoItem.getItem().getPrecioVenta()/(1+(tax/100));
            }

            f = price - (price * pedidoItem.getItem().getDescuento() / 100);

            if (pedidoItem.getItem().getTax().equals("GRAVA IVA")) {

                taxes += (f * pedidoItem.getCantidad()) * (tax / 100.0);
            }
            subtotal += (f) * pedidoItem.getCantidad();
        }

        subtotal = subtotal + taxes;
        // Rounding happens once on the final sum, to two decimals, half up.
        BigDecimal bd = BigDecimal.valueOf(subtotal).setScale(2, RoundingMode.HALF_UP);
        total_txt.setText(bd.toString() + " " + currency);
    }


    /**
     * Carga el valor actual del IVA empleado en el sistema Unomas
     */
    public void loadTax(String account){

        RequestQueue queue = HelperUtil.getRequestQueue(activity);

        // The account name is the last path segment of the request URL.
        String url = host+"business/tax/"+account;

        Log.e("URL",url);

        // Sent as a POST with the token as a form parameter, supplied through getParams.
        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {

            try {

                JSONObject jObject = new JSONObject(response);
                // Every value is read as a string, so "tax" is parsed later.
                Iterator<String> keys = jObject.keys();
                Map<String, String> outMap = new HashMap<>();

                while(keys.hasNext()) {

                    String key = keys.next();
                    String value = jObject.getString(key);
                    outMap.put(key, value);
                }

                // A response without "status" is handled as a failure.
                if ("OK".equals(outMap.get("status"))){

                    tax = Double.parseDouble(outMap.get("tax"));
                    // A total shown before the rate came is worked out again with it.
                    if (lastCurrency != null) calcular(lastCurrency);
                }
                else {

                    Toast.makeText(activity.getApplicationContext(), outMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {

            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        })
        {
            @Override
            protected Map<String,String> getParams(){

                Map<String,String> params = new HashMap<String, String>();
                params.put("token", usuario.getAuthToken());

                return params;
            }
        };

        // With zero retries the request is sent only once.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0f);
        sr.setRetryPolicy(policy);

        //Agregamos el request/peticion a la cola.
        queue.add(sr);
    }

}

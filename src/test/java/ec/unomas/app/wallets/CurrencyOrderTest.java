package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.orders.OrderPaymentTest;
import ec.unomas.app.orders.OrdersActivity;

/** An order of a shop that sells in soles is kept in soles, and the USDT wallet pays its value in dollars. */
public class CurrencyOrderTest extends ScreenHarness {

    @Test
    @Config(qualifiers = "h2000dp")
    public void anOrderOfAShopInSolesShowsSolesAndTheUsdtWalletPaysItsValueInDollars() {
        String owner = String.valueOf(api.addUser("bodeguero", "secreto1", "0990000007", "otro").get("id"));
        Map<String, Object> shop = record("business", "name", "Bodega Limeña", "account", "bodegalimena", "user_id", owner,
                "country_id", "3", "currency", "PEN", "lat", "-12.05", "lng", "-77.04", "takes_cc", "NO", "enable_usdt", "1",
                "business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        record("business/items", "busines_id", shop.get("id"), "user_id", owner, "name", "Café de Chanchamayo", "photos", "",
                "description", "Tostado en Lima", "product_type", "BIEN", "category_name", "CAFÉ", "unidad", "UNIDAD",
                "precio_venta", "25", "descuento", "0", "tax", "NO GRAVA IVA");
        OrderPaymentTest.signInWithBillingData("lucia");
        Map<String, Object> usdt = record("wallet/usdt/saldo", "user_id", idOfUser("lucia"), "usdt", "27.60", "trx", "3.0");

        // The product's popup, from its row among the results of a search for it; three of it are ordered.
        NearBusinessesActivity search = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(search.findViewById(R.id.action_search));
        EditText query = search.findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("chanchamayo");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = ((UNOMAS) search.getApplication()).resultFragment.getView();
        waitFor(() -> textsIn(results).contains("Café de Chanchamayo"));
        tap(rowOf(results, "Café de Chanchamayo"));
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("item_popup") != null);
        DialogFragment popup = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("item_popup");
        waitFor(() -> popup.getView() != null && ((TextView) popup.getView().findViewById(R.id.header_text)).length() > 0);
        tap(popup.getView().findViewById(R.id.request_btn));
        MaterialDialog request = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.cantidad_txt)).setText("3");
        tap(request.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("pedidos/store").size() == 1);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_orders));
        waitFor(() -> texts(main).contains("Bodega Limeña"));
        assertTrue(texts(main).toString(), texts(main).contains("75.00 PEN"));
        tap(main.findViewById(R.id.item));
        OrdersActivity order = launch(OrdersActivity.class, started(OrdersActivity.class));
        waitFor(() -> order.findViewById(R.id.payment_btn).isEnabled());
        tap(order.findViewById(R.id.payment_btn));
        MaterialDialog ways = (MaterialDialog) ShadowDialog.getLatestDialog();
        choose(ways, ways.getItems().indexOf("Pagar desde la billetera USDT"));
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("20.00 USDT", ((TextView) pay.findViewById(R.id.total)).getText().toString());
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Pagado".equals(((TextView) order.findViewById(R.id.payment_btn)).getText().toString()));
        assertEquals("7.60", usdt.get("usdt"));
    }
}

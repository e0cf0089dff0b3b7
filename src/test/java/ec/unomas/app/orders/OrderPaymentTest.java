/*
 * Robolectric tests of the buyer's side of an order. Records in the api set up a shop with its
 * payment flags and an unpaid order; OrdersActivity is opened on that order's id to pay on
 * delivery, by bank transfer or from the wallet, or to cancel. The tests then check the order map
 * the api holds and the state shown in Main's Mis pedidos list. The seller signs in before the
 * buyer, so the buyer's session is the one the screens use. Maps returned by record are changed
 * and read as the live rows the api serves.
 */
package ec.unomas.app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** How the buyer pays or cancels an order on its screen, and what Mis pedidos then shows. */
@Config(qualifiers = "h2000dp")
public class OrderPaymentTest extends ScreenHarness {

    /** The business of the seller, taking the payments whose flags are given ("enable_cash", ...). */
    private static Map<String, Object> shop(String seller, String... flags) {
        Map<String, Object> biz = record("business", "name", "Panadería Norte", "account", "pannorte", "takes_cc", "NO",
                "user_id", idOfUser(seller));
        // Each flag passed is set to "1" on the recorded map; flags that are not passed stay
        // absent.
        for (String flag : flags) biz.put(flag, "1");
        return biz;
    }

    /** An unpaid order of the buyer at the shop, with one line of bread. */
    private static Map<String, Object> order(String buyer, Map<String, Object> shop, String total) {
        // The item price, order total, unit price and line total all take the same value, for
        // example "2.50", for one unit with no discount.
        Map<String, Object> item = record("business/items", "name", "Pan de yuca", "precio_venta", total, "biz_id", shop.get("id"));
        // Every order has code P-0202, estado NUEVO, delivery PLACE and currency USD; only the
        // buyer, shop and total change.
        Map<String, Object> order = record("pedidos", "biz_id", shop.get("id"), "code", "P-0202", "estado", "NUEVO",
                "delivery", "PLACE", "lat", "-0.18", "lng", "-78.47", "importeTotal", total, "moneda", "USD", "user_id", idOfUser(buyer));
        record("pedidos/detalle", "pedido_id", order.get("id"), "item_id", item.get("id"), "cantidad", "1",
                "precio_unitario", total, "descuento", "0", "precio_total", total);
        return order;
    }

    private static OrdersActivity open(Map<String, Object> order) {
        Intent intent = intent(OrdersActivity.class);
        intent.putExtra("order_id", (String) order.get("id"));
        OrdersActivity screen = launch(OrdersActivity.class, intent);
        // The shop's name showing is the sign that the order has loaded.
        waitFor(() -> texts(screen).contains("Panadería Norte"));
        return screen;
    }

    /** Opens the order and confirms the first way of paying that its shop offers, until the order waits for the payment. */
    private static OrdersActivity payByTheFirstWay(Map<String, Object> order) {
        OrdersActivity screen = open(order);
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());
        // The bank way is offered only once the shop's accounts have come, as the screen's own comment says.
        long accounts = api.table("banks/accounts").stream().filter(a -> order.get("biz_id").equals(a.get("biz_id"))).count();
        // Reads the screen's private bank_accounts field by reflection and waits until it holds as
        // many accounts as the api has for this shop: with none the wait passes at once, and with
        // one it waits for the bank option.
        waitFor(() -> ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(screen, "bank_accounts")).size() == accounts);
        tap(screen.findViewById(R.id.payment_btn));
        // Index 0 picks the first way of paying in the dialog's list.
        choose(latestDialog(), 0);
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        // The state PENDIENTE is the sign that the chosen way was accepted.
        waitFor(() -> "PENDIENTE".equals(text(screen.getWindow().getDecorView(), R.id.estado)));
        return screen;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static MainActivity myOrders() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Calls the navigation handler directly with the Mis pedidos item instead of opening the
        // drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_orders));
        waitFor(() -> texts(main).contains("Panadería Norte"));
        return main;
    }

    /** Signs a new user in, with the billing data that paying from a wallet asks for. */
    public static void signInWithBillingData(String username) {
        // The client map with an identification and tipoidentificacion_id is what sets this user
        // apart from one signed in plainly, who is asked for billing data in the wallet test.
        api.addUser(username, "secreto1", "0997770001", "test-device")
                .put("client", new LinkedHashMap<>(Map.of("id", "1", "identification", "1712345678", "tipoidentificacion_id", "1")));
        signIn(username);
    }

    @Test
    public void anOrderMadeFromAProductIsUnpaidInMyOrders() {
        signIn("sergio");
        signIn("ursula");
        Map<String, Object> shop = shop("sergio", "enable_cash");
        shop.put("lat", "-0.22");
        shop.put("lng", "-78.51");
        Map<String, Object> item = record("business/items", "name", "Pan de yuca", "description", "Recién salido del horno",
                "precio_venta", "0.25", "descuento", "0", "biz_id", shop.get("id"), "product_type", "BIEN", "unidad", "UNIDAD");
        // A wishlist row ties the item to ursula, so it is listed in her wishlist fragment.
        record("wishlist", "user_id", idOfUser("ursula"), "type", "item", "ref_id", item.get("id"), "biz_id", shop.get("id"));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The marketplace is opened inside drawnBeforeAnswers; its wishlist fragment is then
        // reached through the application object.
        drawnBeforeAnswers(() -> main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_marketplace)));
        UNOMAS unomas = (UNOMAS) main.getApplication();
        waitFor(() -> unomas.wishlistFragment != null && rowOf(unomas.wishlistFragment.getView(), "Pan de yuca") != null);
        View wishlist = unomas.wishlistFragment.getView();
        View pager = main.findViewById(R.id.pager);
        // Two left swipes move the pager two pages, so its scroll equals twice its width, for
        // instance 720 px for a width of 360.
        swipeLeft(pager, 2);
        waitFor(() -> pager.getScrollX() == 2 * pager.getWidth());

        tap(rowOf(wishlist, "Pan de yuca"));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("item_popup") != null);
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("item_popup");
        // A non-empty header is the sign that the popup has filled in the item.
        waitFor(() -> popup.getView() != null && text(popup.getView(), R.id.header_text).length() > 0);
        tap(popup.getView().findViewById(R.id.request_btn));
        MaterialDialog request = latestDialog();
        ((EditText) request.findViewById(R.id.cantidad_txt)).setText("4");
        // The quantity 4 is typed before confirming; the test checks only that one pedidos/store
        // request is sent and that the order then shows NUEVO.
        tap(request.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("pedidos/store").size() == 1);
        assertEquals("NUEVO", text(myOrders().getWindow().getDecorView(), R.id.estado));
    }

    @Test
    public void aCancelledOrderShowsCancelledInMyOrders() {
        signIn("sergio");
        signIn("olga");
        Map<String, Object> order = order("olga", shop("sergio", "enable_cash"), "2.50");
        OrdersActivity screen = open(order);
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());

        tap(screen.findViewById(R.id.anular));
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Pedido anulado".equals(ShadowToast.getTextOfLatestToast()));
        // The recorded map itself now reads ANULADO, showing that the cancel changed the api's
        // row; Mis pedidos then shows the same state.
        assertEquals("ANULADO", order.get("estado"));
        assertEquals("ANULADO", text(myOrders().getWindow().getDecorView(), R.id.estado));
    }

    @Test
    public void payingOnDeliveryLeavesTheOrderWaitingForThePayment() {
        signIn("sergio");
        signIn("paula");
        Map<String, Object> order = order("paula", shop("sergio", "enable_cash"), "2.50");
        OrdersActivity screen = payByTheFirstWay(order);
        // The screen shows "Contra entrega" while the row stores "contraentrega", and the payment
        // button is hidden once a way has been chosen.
        assertEquals("Contra entrega", text(screen.getWindow().getDecorView(), R.id.payment));
        assertEquals(View.GONE, screen.findViewById(R.id.payment_btn).getVisibility());
        assertEquals("contraentrega", order.get("payment"));
    }

    @Test
    public void aBankTransferWaitsForItsVoucher() {
        signIn("sergio");
        signIn("quique");
        Map<String, Object> shop = shop("sergio", "enable_banks");
        // With one account for the shop, payByTheFirstWay waits for exactly one, and the first way
        // offered is the transfer, as the assertion on payment below shows.
        record("banks/accounts", "biz_id", shop.get("id"), "bank_id", "1", "account", "2200998877", "type", "Ahorros",
                "beneficiario", "Panadería Norte", "identification", "1790000000001");
        Map<String, Object> order = order("quique", shop, "2.50");
        OrdersActivity screen = payByTheFirstWay(order);
        assertEquals("transferencia", order.get("payment"));
        waitFor(() -> "Subir comprobante".equals(text(screen.getWindow().getDecorView(), R.id.upload_voucher_btn)));
    }

    @Test
    public void theOrdersVoucherShowsAndOnceRejectedIsRemoved() {
        signIn("sergio");
        signIn("rita");
        Map<String, Object> order = order("rita", shop("sergio", "enable_banks"), "2.50");
        // The order starts out already paid by transfer and PENDIENTE, so the screen offers to see
        // the recorded voucher instead of uploading one.
        order.put("payment", "transferencia");
        order.put("estado", "PENDIENTE");
        Map<String, Object> voucher = record("uploads", "type", "pedidos", "pedido_id", order.get("id"), "banco_id", "1",
                "nro", "555", "filename", "voucher.jpg", "user_id", idOfUser("rita"));
        OrdersActivity screen = open(order);
        View shown = screen.getWindow().getDecorView();
        waitFor(() -> "Ver comprobante".equals(text(shown, R.id.upload_voucher_btn)));

        tap(screen.findViewById(R.id.upload_voucher_btn));
        waitFor(() -> latestDialog().findViewById(R.id.description) != null);
        assertEquals("Estado: PENDIENTE", ((TextView) latestDialog().findViewById(R.id.description)).getText().toString());
        // The first dialog is closed, and the second wait also checks isShowing, so the closed
        // dialog is not taken for the new one.
        latestDialog().dismiss();

        // Once the api row's estado turns RECHAZADO, the next dialog's positive button removes the
        // voucher and the uploads table ends empty.
        voucher.put("estado", "RECHAZADO");
        tap(screen.findViewById(R.id.upload_voucher_btn));
        waitFor(() -> latestDialog().findViewById(R.id.description) != null && latestDialog().isShowing());
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api.table("uploads").isEmpty());
    }

    @Test
    public void payingFromTheWalletWithoutBillingDataAsksForIt() {
        signIn("sergio");
        signIn("yolanda");
        // The shop offers only the wallet, and this buyer has no billing data, so choosing the
        // first way opens the billing data dialog.
        OrdersActivity screen = open(order("yolanda", shop("sergio", "enable_multichain"), "2.50"));
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());

        tap(screen.findViewById(R.id.payment_btn));
        choose(latestDialog(), 0);
        waitFor(() -> "Datos para facturación".equals(latestDialog().getTitleView().getText().toString()));
    }

    @Test
    public void payingFromTheWalletMovesTheTotalToTheShopWithinTheBalance() {
        signIn("sergio");
        signInWithBillingData("tania");
        Map<String, Object> shop = shop("sergio", "enable_multichain");
        Map<String, Object> order = order("tania", shop, "2.50");
        // The wallet starts at 2.00 USD, less than the 2.50 total.
        Map<String, Object> wallet = record("wallet/amount", "user_id", idOfUser("tania"), "usd", "2.00", "moneda", "USD");
        OrdersActivity screen = open(order);
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());

        tap(screen.findViewById(R.id.payment_btn));
        choose(latestDialog(), 0);
        MaterialDialog pay = latestDialog();
        waitFor(() -> "2.00 USD".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));
        ((EditText) pay.findViewById(R.id.password)).setText("mala1234");
        // A wrong password is turned down first, with its own toast.
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        // With the right password, a balance of 2.00 against a total of 2.50 gives the
        // insufficient balance toast.
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));

        // The api row is raised to 10.00 while the dialog stays open; the next confirmation pays
        // from it, leaving 10.00 − 2.50 = 7.50 and a 2.50 row for the shop.
        wallet.put("usd", "10.00");
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Pagado".equals(text(screen.getWindow().getDecorView(), R.id.payment_btn)));
        assertEquals("7.50", wallet.get("usd"));
        assertTrue(api.table("wallet/amount").stream().anyMatch(r -> shop.get("id").equals(r.get("biz_id")) && "2.50".equals(r.get("usd"))));
        // The order is opened again, so PAGADO and the wallet label are read from the stored order
        // rather than from the first screen.
        OrdersActivity again = open(order);
        waitFor(() -> "PAGADO".equals(text(again.getWindow().getDecorView(), R.id.estado)));
        assertEquals("Desde el monedero", text(again.getWindow().getDecorView(), R.id.payment));
    }

    @Test
    public void theQrOfAnOrderPaidFromTheWalletOpensOnATap() {
        signIn("samuel");
        signInWithBillingData("teresa");
        Map<String, Object> order = order("teresa", shop("samuel", "enable_multichain"), "2.50");
        order.put("transaction_id", "");
        record("wallet/amount", "user_id", idOfUser("teresa"), "usd", "10.00", "moneda", "USD");
        OrdersActivity screen = open(order);
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());

        tap(screen.findViewById(R.id.payment_btn));
        choose(latestDialog(), 0);
        MaterialDialog pay = latestDialog();
        waitFor(() -> "10.00 USD".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Pagado".equals(text(screen.getWindow().getDecorView(), R.id.payment_btn)));

        // After the wallet payment, tapping the QR button opens a MaterialDialog titled "Código
        // QR" right away.
        tap(screen.findViewById(R.id.qr_btn));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Código QR", latestDialog().getTitleView().getText().toString());
    }
}

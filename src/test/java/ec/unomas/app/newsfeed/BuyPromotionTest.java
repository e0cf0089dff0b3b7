/*
 * Follows a promotion card in the home feed through its buy button to the order it creates and on
 * to that order's payment dialog. The test signs in a user with billing data and waits for the
 * card. It taps Comprar and catches the started OrdersActivity intent carrying an order_id. It
 * then verifies the order's shop, amounts and single line, the three payment ways offered, and the
 * total shown for the second way.
 */
package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.orders.OrderPaymentTest;
import ec.unomas.app.orders.OrdersActivity;

/**
 * A shop's promotion in the feed, titled, is bought with "Comprar": the buyer's order opens with its items,
 * total and discount, and is paid as its shop takes payments, from the USDT wallet at its total in USDT.
 */
public class BuyPromotionTest extends ScreenHarness {

    @Test
    @Config(qualifiers = "h2000dp")
    public void buyingAPromotionOpensTheBuyersOrderWithItsItemsTotalAndDiscount() {
        OrderPaymentTest.signInWithBillingData("nadia");
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains("Comprar"));
        assertTrue(texts(main).containsAll(List.of("Promoción de café", "Dos paquetes de café con 10% de descuento", "Café molido 500 g")));

        tap(main.findViewById(R.id.comprar_btn));
        // A one-slot array lets the lambda keep the intent it polled; nextStarted hands each
        // intent out once, so the tested value must be kept from the same call.
        Intent[] next = new Intent[1];
        // Polling goes on until an intent with order_id arrives; any intent read earlier without
        // that extra is passed over.
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].hasExtra("order_id"));
        assertEquals(OrdersActivity.class.getName(), next[0].getComponent().getClassName());
        OrdersActivity order = launch(OrdersActivity.class, next[0]);
        waitFor(() -> texts(order).contains("Tienda La Esquina"));
        // The amounts fit a 10% discount on 12.00: discount 1.20 and total 12.00 − 1.20 = 10.80,
        // plus 5 points.
        assertTrue(texts(order).containsAll(List.of("10.80 USD", "5 PTS", "1.20 USD")));
        ListView lines = order.findViewById(R.id.list_pedidos);
        // The promotion yields a single order line: its product with quantity 2.0, the two
        // packages.
        assertEquals(1, lines.getAdapter().getCount());
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals("Café molido 500 g", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2.0", ((TextView) row.findViewById(R.id.cantidad)).getText().toString());

        // The payment button becomes enabled later, so the test waits for it before tapping.
        waitFor(() -> order.findViewById(R.id.payment_btn).isEnabled());
        tap(order.findViewById(R.id.payment_btn));
        MaterialDialog ways = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Pagar desde la billetera multicadena, Pagar desde la billetera USDT, Pagar contra entrega]", ways.getItems().toString());
        // Index 1 is the second way listed; its dialog must show the same 10.80 total in that
        // wallet's unit.
        choose(ways, 1);
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("10.80 USDT", ((TextView) pay.findViewById(R.id.total)).getText().toString());
    }
}

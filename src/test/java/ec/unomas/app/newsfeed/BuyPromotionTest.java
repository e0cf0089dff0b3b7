package ec.unomas.app.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.orders.OrdersActivity;

/** A shop's promotion in the feed is bought with "Comprar": the buyer's order opens with its items and total. */
public class BuyPromotionTest extends ScreenHarness {

    @Test
    @Config(qualifiers = "h2000dp")
    public void buyingAPromotionOpensTheBuyersOrderWithItsItemsAndTotal() {
        signIn("nadia");
        MainActivity main = NewsfeedTest.homeFeed();
        waitFor(() -> texts(main).contains("Comprar"));
        assertTrue(texts(main).contains("Café molido 500 g"));

        tap(main.findViewById(R.id.comprar_btn));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].hasExtra("order_id"));
        assertEquals(OrdersActivity.class.getName(), next[0].getComponent().getClassName());
        OrdersActivity order = launch(OrdersActivity.class, next[0]);
        waitFor(() -> texts(order).contains("Tienda La Esquina"));
        assertTrue(texts(order).containsAll(List.of("10.80 USD", "5 PTS")));
        ListView lines = order.findViewById(R.id.list_pedidos);
        assertEquals(1, lines.getAdapter().getCount());
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals("Café molido 500 g", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("2.0", ((TextView) row.findViewById(R.id.cantidad)).getText().toString());
    }
}

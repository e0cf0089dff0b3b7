/*
 * Drives the order screens under Robolectric against the harness's api tables. Each test signs a
 * user in and seeds a business, an item, an order and one detail line with record and order. It
 * then opens a screen with the order id under "order_id" and waits for texts, dialogs, toasts,
 * started intents or requests that api received. Several tests read back the last row of a table,
 * so they rely on order having just appended it. Two tests act while holding the lock on api,
 * covering a position that arrives early and a delete that gets no answer.
 */
package ec.unomas.app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.android.material.navigation.NavigationView;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The order screens: the buyer's detail, the business's delivery and the courier's. */
public class OrdersTest extends ScreenHarness {

    /** A record as the stand-in stores what a write sends. */
    private static Map<String, Object> record(String table, String... pairs) {
        Map<String, Object> rec = new LinkedHashMap<>();
        // The id is 80000 plus the table's size before the add, so rows get 80000, 80001, … and
        // two tables can hand out the same number. An "id" pair replaces it because the pairs are
        // written afterwards, but "_id" keeps the computed value.
        String id = String.valueOf(80000 + api.table(table).size());
        rec.put("id", id);
        rec.put("_id", id);
        // Pairs are key then value. An odd count throws ArrayIndexOutOfBoundsException on the last
        // key, and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        // Written after the pairs, so a created_at pair passed in is overwritten and every record
        // gets the same value.
        rec.put("created_at", "2024-05-02 10:00:00");
        api.table(table).add(rec);
        return rec;
    }

    /** An order of the user at a bakery, with one line of bread. */
    private static String order(String username) {
        // takes_cc NO with enable_cash 1 makes a cash-only business; the card test changes these
        // on the stored row.
        Map<String, Object> biz = record("business", "name", "Panadería Norte", "account", "pannorte", "takes_cc", "NO",
                "enable_cash", "1");
        Map<String, Object> item = record("items", "name", "Pan de yuca", "precio_venta", "0.25", "biz_id", (String) biz.get("id"));
        // estado P is the value the declined-payment test expects to remain. The total 2.50 equals
        // the detail line's 10 × 0.25.
        Map<String, Object> order = record("pedidos", "biz_id", (String) biz.get("id"), "code", "P-0101", "estado", "P",
                "delivery", "0", "observacion", "Bien tostado", "lat", "-0.18", "lng", "-78.47", "importeTotal", "2.50",
                "user_id", String.valueOf(user(username).get("id")));
        // pedido_id and item_id tie the single detail line to this order and item, so the buyer's
        // list shows exactly one row, named Pan de yuca.
        record("pedidos/detalle", "pedido_id", (String) order.get("id"), "item_id", (String) item.get("id"),
                "cantidad", "10", "precio_unitario", "0.25", "descuento", "0", "precio_total", "2.50");
        return (String) order.get("id");
    }

    /**
     * Each order screen in this class is opened this way, with the id under "order_id".
     */
    private static <T extends Activity> T open(Class<T> screen, String orderId) {
        Intent intent = intent(screen);
        intent.putExtra("order_id", orderId);
        return launch(screen, intent);
    }

    @Test
    public void theBuyerSeesTheOrderWithItsBusinessAndLines() {
        signIn("olga");
        OrdersActivity screen = open(OrdersActivity.class, order("olga"));

        // The business name is awaited first because the order loads after launch; only then are
        // the note and the list read.
        waitFor(() -> texts(screen).contains("Panadería Norte"));
        assertTrue(texts(screen).contains("Bien tostado"));
        ListView lines = screen.findViewById(R.id.list_pedidos);
        assertEquals(1, lines.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row for the adapter's first line.
        View row = lines.getAdapter().getView(0, null, lines);
        assertEquals("Pan de yuca", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aCardPaymentIsDeclinedAndTheOrderStaysUnpaid() {
        signIn("rosa");
        String id = order("rosa");
        // order appended the business last, so this is the order's business. It is made card-only
        // before open so the screen loads these values.
        Map<String, Object> biz = api.table("business").get(api.table("business").size() - 1);
        biz.put("takes_cc", "SI");
        biz.put("service_cc", "PAYMENTEZ");
        biz.put("enable_cash", "0");
        OrdersActivity screen = open(OrdersActivity.class, id);
        waitFor(() -> screen.findViewById(R.id.payment_btn).isEnabled());

        tap(screen.findViewById(R.id.payment_btn));
        // The first choice of the payment dialog leads to the card form awaited next.
        choose((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.card_multiline_widget) != null);
        MaterialDialog card = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Fields are addressed by position: 0 is the name, 1 the number, and 2 a group holding
        // expiry then CVC. Reordering the layout breaks these casts.
        ViewGroup fields = (ViewGroup) card.findViewById(R.id.card_multiline_widget);
        ((EditText) fields.getChildAt(0)).setText("Rosa Prueba");
        ((EditText) fields.getChildAt(1)).setText("4111111111111111");
        ((EditText) ((ViewGroup) fields.getChildAt(2)).getChildAt(0)).setText("12/35");
        ((EditText) ((ViewGroup) fields.getChildAt(2)).getChildAt(1)).setText("123");
        ((CheckBox) card.findViewById(R.id.agree)).setChecked(true);
        card.getActionButton(DialogAction.POSITIVE).performClick();

        // A decline must leave three things: this exact toast, the payment button still enabled,
        // and the order's estado still P.
        waitFor(() -> "Pago rechazado: el cobro no fue autorizado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.payment_btn).isEnabled());
        assertEquals("P", api.table("pedidos").get(api.table("pedidos").size() - 1).get("estado"));
    }

    @Test
    public void theBusinessMarksTheOrderDelivered() {
        signIn("pablo");
        String id = order("pablo");
        DeliverActivity screen = open(DeliverActivity.class, id);
        waitFor(() -> texts(screen).contains("Pedido #P-0101"));
        screen.findViewById(R.id.delivered_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The deliver path is built from the order's biz_id, and exactly one request to it is
        // expected.
        String biz = (String) api.table("pedidos").get(api.table("pedidos").size() - 1).get("biz_id");
        waitFor(() -> api.received("business/" + biz + "/orders/" + id + "/deliver").size() == 1);
        // The button turning disabled shows the screen acted on the answer.
        waitFor(() -> !screen.findViewById(R.id.delivered_btn).isEnabled());
    }

    @Test
    public void anOrderAtWholeDegreesOpensForTheBusiness() {
        signIn("pilar");
        String id = order("pilar");
        // Coordinates stored as the whole numbers [-78, 0] instead of decimals must not stop the
        // screen from showing the order title.
        api.table("pedidos").get(api.table("pedidos").size() - 1).put("location", java.util.List.of(-78, 0));
        DeliverActivity screen = open(DeliverActivity.class, id);
        waitFor(() -> texts(screen).contains("Pedido #P-0101"));
    }

    @Test
    public void theCourierFollowsTheOrderOnTheMap() {
        signIn("quintin");
        DeliveryActivity screen = open(DeliveryActivity.class, order("quintin"));
        waitFor(() -> texts(screen).contains("Panadería Norte"));
        screen.findViewById(R.id.tracking_order_btn).performClick();

        // Robolectric records started intents without starting them, so the map screen is launched
        // by hand from the recorded intent.
        Intent next = nextStarted();
        assertEquals(TrackingDeliveryActivity.class.getName(), next.getComponent().getClassName());
        TrackingDeliveryActivity map = launch(TrackingDeliveryActivity.class, next);
        waitFor(() -> texts(map).contains("Panadería Norte"));
    }

    @Test
    public void aCourierPositionThatComesBeforeTheMapIsReadyIsLeftAside() throws Exception {
        signIn("quique");
        DeliveryActivity screen = open(DeliveryActivity.class, order("quique"));
        waitFor(() -> texts(screen).contains("Panadería Norte"));
        screen.findViewById(R.id.tracking_order_btn).performClick();
        TrackingDeliveryActivity map = launch(TrackingDeliveryActivity.class, nextStarted());

        // The location permission is still being asked, so the courier's marker is not on the map yet.
        org.json.JSONObject at = new org.json.JSONObject().put("lat", "-0.18").put("lng", "-78.47").put("updated", "2024-05-02 10:00:00");
        // Calls every listener registered for "tracking_location" on the application's socket
        // directly, as if the server had emitted it, while the map is not yet ready.
        for (io.socket.emitter.Emitter.Listener listener : ((ec.unomas.app.UNOMAS) map.getApplication()).getSocket().listeners("tracking_location")) {
            listener.call(at);
        }
        // Runs 200 ms of main-looper work so anything the listener posted executes. The screen
        // must still show the business afterwards.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(texts(map).contains("Panadería Norte"));
    }

    @Test
    public void anOrderOfMyOrdersOpensOnATapAndALongPressDeletesIt() {
        signIn("rocio");
        String id = order("rocio");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Selecting the orders menu item directly loads the list without opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_orders));
        waitFor(() -> texts(main).contains("Panadería Norte"));

        tap(main.findViewById(R.id.item));
        // A one-slot array because the lambda can only capture effectively final variables. The
        // wait retries until a started intent carrying order_id is seen.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].hasExtra("order_id"));
        assertEquals(OrdersActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(id, next[0].getStringExtra("order_id"));

        // A long press on the same row asks for confirmation, titled "Eliminar pedido", before
        // deleting.
        longPress(main.findViewById(R.id.item));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Eliminar pedido", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // One destroy request for this id, then the row must leave the list.
        waitFor(() -> api.received("pedidos/" + id + "/destroy").size() == 1);
        waitFor(() -> !texts(main).contains("Panadería Norte"));
    }

    @Test
    public void aDeleteThatGetsNoAnswerFailsAndClosesItsSpinner() {
        signIn("rocio");
        order("rocio");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_orders));
        waitFor(() -> texts(main).contains("Panadería Norte"));

        longPress(main.findViewById(R.id.item));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // While the lock on api is held, the delete gets no answer. The spinner the click shows
        // must still close inside the lock, so it closes without any reply.
        synchronized (api) {
            confirm.getActionButton(DialogAction.POSITIVE).performClick();
            android.app.Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            waitFor(() -> !spinner.isShowing());
        }
        // The failure is reported with the error_conexion string.
        assertEquals(main.getString(R.string.error_conexion), ShadowToast.getTextOfLatestToast());
    }
}

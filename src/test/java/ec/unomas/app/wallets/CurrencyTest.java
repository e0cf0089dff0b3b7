/*
 * Runs purchases and transfers across currencies through the app's screens against the test api,
 * checking the amounts each side ends with. Each test seeds users, wallet rows and a shop, course
 * or event. It then drives the dialogs by tapping and typing, waits for the screen or the api to
 * show the outcome, and reads the stored rows back. The helpers seed a Colombian user and a peso
 * balance, and open the fiat page of the drawer's wallet. The figures the tests expect all fit one
 * rate of 3900 pesos to the dollar.
 */
package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.cursos.CursoActivity;
import ec.unomas.app.dialogs.EventTicketsTest;
import ec.unomas.app.orders.OrderPaymentTest;
import ec.unomas.app.orders.OrdersActivity;

/**
 * Orders, payments and transfers between currencies: an order is in its shop's currency, and each
 * side's balance moves in its own.
 */
public class CurrencyTest extends ScreenHarness {

    /** A new user of Colombia, whose currency is COP. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> colombian(String username) {
        // The profile map is the user's stored row, so giving it the second row of the countries
        // table changes the country the app later reads for this user.
        Map<String, Object> user = api.addUser(username, "secreto1", "0997770003", "test-device");
        ((Map<String, Object>) user.get("profile")).put("country", api.table("countries").get(1));
        return user;
    }

    /** The user's multichain wallet, holding that many pesos. */
    private static Map<String, Object> pesos(String username, String amount) {
        // The amount goes in the row's "usd" field even though it is pesos; the "moneda" field is
        // what marks it COP.
        return record("wallet/amount", "user_id", idOfUser(username), "usd", amount, "moneda", "COP");
    }

    /** The drawer's wallet, swiped by a finger to its FIAT page. */
    private static MainActivity fiatWallet() {
        // The wallet opens on its first page; one left swipe is meant to bring the pager to index
        // 1, which the assert below checks.
        MainActivity main = WalletTest.openFiatWallet();
        ViewPager pager = main.findViewById(R.id.pager);
        swipeLeft(pager, 1);
        // Robolectric draws no frames: the pager's scroll runs and settles on the page as its frames would.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
        // Drains the rest of the pending work so the fiat page is fully shown before the current
        // item is checked.
        settle();
        assertEquals(1, pager.getCurrentItem());
        return main;
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void anOrderOfAShopInSolesShowsSolesAndTheUsdtWalletPaysItsValueInDollars() {
        // The shop owner is a separate user, so the paying user can't be the one who receives the
        // order.
        String owner = String.valueOf(api.addUser("bodeguero", "secreto1", "0990000007", "otro").get("id"));
        // The shop's currency is PEN and enable_usdt is "1", which should let the USDT wallet
        // appear among the order's payment options.
        Map<String, Object> shop = record("business", "name", "Bodega Limeña", "account", "bodegalimena", "user_id", owner,
                "country_id", "3", "currency", "PEN", "lat", "-12.05", "lng", "-77.04", "takes_cc", "NO", "enable_usdt", "1",
                "business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        // One item priced 25 with no discount, so an order of three comes to 25 × 3 = 75.00 PEN.
        record("business/items", "busines_id", shop.get("id"), "user_id", owner, "name", "Café de Chanchamayo", "photos", "",
                "description", "Tostado en Lima", "product_type", "BIEN", "category_name", "CAFÉ", "unidad", "UNIDAD",
                "precio_venta", "25", "descuento", "0", "tax", "NO GRAVA IVA");
        OrderPaymentTest.signInWithBillingData("lucia");
        // The returned map is kept so its "usdt" field can be read after the payment debits it.
        Map<String, Object> usdt = record("wallet/usdt/saldo", "user_id", idOfUser("lucia"), "usdt", "27.60", "trx", "3.0");

        // The product's popup, from its row among the results of a search for it; three of it are ordered.
        DialogFragment popup = searchedPopup("chanchamayo", "Café de Chanchamayo", "item_popup");
        // Waits for the popup's header text to load before tapping, so the request button acts on
        // a filled popup.
        waitFor(() -> ((TextView) popup.getView().findViewById(R.id.header_text)).length() > 0);
        tap(popup.getView().findViewById(R.id.request_btn));
        MaterialDialog request = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.cantidad_txt)).setText("3");
        tap(request.getActionButton(DialogAction.POSITIVE));
        // The order exists only once the api has received exactly one store request.
        waitFor(() -> api.received("pedidos/store").size() == 1);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_orders));
        waitFor(() -> texts(main).contains("Bodega Limeña"));
        // The order list shows the total in the shop's currency: 3 × 25 = 75.00 PEN.
        assertTrue(texts(main).toString(), texts(main).contains("75.00 PEN"));
        tap(main.findViewById(R.id.item));
        OrdersActivity order = launch(OrdersActivity.class, started(OrdersActivity.class));
        waitFor(() -> order.findViewById(R.id.payment_btn).isEnabled());
        tap(order.findViewById(R.id.payment_btn));
        MaterialDialog ways = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picks the payment way by its label, so a change in the order of the list doesn't pick a
        // different way.
        choose(ways, ways.getItems().indexOf("Pagar desde la billetera USDT"));
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The same 75 PEN order is priced at 20.00 in dollars, a rate of 3.75 soles to the dollar.
        assertEquals("20.00 USDT", ((TextView) pay.findViewById(R.id.total)).getText().toString());
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Pagado".equals(((TextView) order.findViewById(R.id.payment_btn)).getText().toString()));
        // 27.60 USDT less the 20.00 paid leaves 7.60.
        assertEquals("7.60", usdt.get("usdt"));
    }

    @Test
    public void dollarTicketsBoughtWithPesosGiveTheBusinessDollars() {
        // Sergio is signed in first so he exists as the user who owns the theatre.
        signIn("sergio");
        // a new user with the billing data that buying asks for
        colombian("wendy").put("client", new LinkedHashMap<>(Map.of("id", "1", "identification", "1712345678", "tipoidentificacion_id", "1")));
        signIn("wendy");
        // The peso wallet holds 200000.00 COP before the tickets are bought.
        Map<String, Object> wallet = pesos("wendy", "200000.00");
        Map<String, Object> biz = EventTicketsTest.theatre("sergio", "12.50");
        View popup = EventTicketsTest.eventPopup(biz);

        tap(popup.findViewById(R.id.asistire_btn));
        // The first box takes the number of tickets and the second takes the password.
        latestDialog().getInputEditText().setText("3");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        latestDialog().getInputEditText().setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));

        waitFor(() -> "Comprado".equals(((TextView) popup.findViewById(R.id.asistire_btn)).getText().toString()));
        // Three tickets at 12.50 cost 37.50 USD; at 3900 pesos to the dollar that is 146250 COP,
        // and 200000 − 146250 = 53750.
        assertEquals("53750.00", wallet.get("usd"));
        // The business gets its share in dollars: a wallet/amount row with its biz_id holding
        // 37.50.
        assertTrue(api.table("wallet/amount").stream().anyMatch(r -> biz.get("id").equals(r.get("biz_id")) && "37.50".equals(r.get("usd"))));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aDollarCourseTakesPesosAtTheRateAndIsRefusedPastTheBalance() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
        // The course costs 20 USD.
        record("courses", "id", "8200", "name", "Fotografía básica", "user_id", teacher.get("id"), "amount", "20",
                "category", "Arte", "description", "Aprende paso a paso");
        colombian("yolanda");
        signIn("yolanda");
        Map<String, Object> wallet = pesos("yolanda", "60000.00");
        CursoActivity screen = launch(CursoActivity.class, intent(CursoActivity.class).putExtra("curso_id", "8200"));
        waitFor(() -> screen.findViewById(R.id.precio).hasOnClickListeners());
        tap(screen.findViewById(R.id.precio));
        choose(latestDialog(), 0);
        MaterialDialog pay = latestDialog();
        // The 60000 peso balance is shown in dollars: 60000 / 3900 = 15.38.
        waitFor(() -> "15.38 USD".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");

        tap(pay.getActionButton(DialogAction.POSITIVE));
        // The course needs 20 × 3900 = 78000 COP, more than the 60000 held, so the first try is
        // refused.
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        wallet.put("usd", "100000.00"); // topped up meanwhile
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> screen.getString(R.string.obtained).equals(ShadowToast.getTextOfLatestToast()));
        // With the balance raised to 100000, paying 78000 leaves 22000.00.
        assertEquals("22000.00", wallet.get("usd"));

        signIn("xavier");
        MainActivity other = fiatWallet();
        waitFor(() -> texts(other).contains("yolanda Prueba"));
        // The teacher gets the course's full dollar price, not its value in pesos.
        waitFor(() -> WalletTest.shown(other, R.id.usd).equals("20.00 USD"));
    }

    @Test
    public void dollarsSentFromPesosArriveAsDollarsAndBothListsShowThem() {
        signIn("beto");
        // Beto was signed in just before, so his row is the last in the users table.
        Object betoPhone = ((Map<?, ?>) api.table("users").get(api.table("users").size() - 1).get("profile")).get("phone");
        colombian("ana");
        signIn("ana");
        pesos("ana", "50000.00");
        MainActivity main = fiatWallet();
        // The balance is shown in the wallet's own currency, COP.
        waitFor(() -> WalletTest.shown(main, R.id.usd).equals("50000.00 COP"));

        shadowOf(main).clickMenuItem(R.id.action_send);
        // Option 0 of the send menu searches for a user by phone number.
        choose(latestDialog(), 0);
        latestDialog().getInputEditText().setText(String.valueOf(betoPhone));
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().findViewById(R.id.cantidad) != null);
        ((EditText) latestDialog().findViewById(R.id.cantidad)).setText("10");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        ((EditText) latestDialog().findViewById(R.id.password)).setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));

        // The sender's list records the transfer in dollars: −10.00 USD.
        waitFor(() -> texts(main).contains("-10.00 USD"));
        // Advances the main looper's clock past the delay before the balance is asked for again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 10 USD at 3900 pesos is 39000 COP, and 50000 − 39000 leaves 11000.00.
        waitFor(() -> WalletTest.shown(main, R.id.usd).equals("11000.00 COP"));

        signIn("beto");
        MainActivity other = fiatWallet();
        waitFor(() -> texts(other).contains("ana Prueba"));
        assertTrue(texts(other).contains("10.00 USD"));
        // Beto's wallet has no seeded row, so its whole balance is the 10.00 USD received.
        waitFor(() -> WalletTest.shown(other, R.id.usd).equals("10.00 USD"));
    }
}

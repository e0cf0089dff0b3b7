package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/** Payments and transfers between wallets of different currencies: each side's balance moves in its own currency. */
public class CurrencyTest extends ScreenHarness {

    /** A new user of Colombia, whose currency is COP. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> colombian(String username) {
        Map<String, Object> user = api.addUser(username, "secreto1", "0997770003", "test-device");
        ((Map<String, Object>) user.get("profile")).put("country", api.table("countries").get(1));
        return user;
    }

    /** The user's multichain wallet, holding that many pesos. */
    private static Map<String, Object> pesos(String username, String amount) {
        return record("wallet/amount", "user_id", idOfUser(username), "usd", amount, "moneda", "COP");
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The drawer's wallet, swiped by a finger to its FIAT page. */
    private static MainActivity fiatWallet() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_wallet));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewPager pager = main.findViewById(R.id.pager);
        float y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        // Robolectric draws no frames: the pager's scroll runs and settles on the page as its frames would.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pager.computeScroll();
        }
        settle();
        assertEquals(1, pager.getCurrentItem());
        return main;
    }

    private static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void dollarTicketsBoughtWithPesosGiveTheBusinessDollars() {
        signIn("sergio");
        // a new user with the billing data that buying asks for
        colombian("wendy").put("client", new LinkedHashMap<>(Map.of("id", "1", "identification", "1712345678", "tipoidentificacion_id", "1")));
        signIn("wendy");
        Map<String, Object> wallet = pesos("wendy", "200000.00");
        Map<String, Object> biz = EventTicketsTest.theatre("sergio", "12.50");
        View popup = EventTicketsTest.eventPopup(biz);

        tap(popup.findViewById(R.id.asistire_btn));
        latestDialog().getInputEditText().setText("3");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        latestDialog().getInputEditText().setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));

        waitFor(() -> "Comprado".equals(((TextView) popup.findViewById(R.id.asistire_btn)).getText().toString()));
        assertEquals("53750.00", wallet.get("usd"));
        assertTrue(api.table("wallet/amount").stream().anyMatch(r -> biz.get("id").equals(r.get("biz_id")) && "37.50".equals(r.get("usd"))));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aDollarCourseTakesPesosAtTheRateAndIsRefusedPastTheBalance() {
        Map<String, Object> teacher = api.addUser("xavier", "secreto1", "0998889900", "otro");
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
        waitFor(() -> "15.38 USD".equals(((TextView) pay.findViewById(R.id.saldo)).getText().toString()));
        ((EditText) pay.findViewById(R.id.password)).setText("secreto1");

        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        wallet.put("usd", "100000.00"); // topped up meanwhile
        tap(pay.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> screen.getString(R.string.obtained).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("22000.00", wallet.get("usd"));

        signIn("xavier");
        MainActivity other = fiatWallet();
        waitFor(() -> texts(other).contains("yolanda Prueba"));
        waitFor(() -> shown(other, R.id.usd).equals("20.00 USD"));
    }

    @Test
    public void dollarsSentFromPesosArriveAsDollarsAndBothListsShowThem() {
        signIn("beto");
        Object betoPhone = ((Map<?, ?>) api.table("users").get(api.table("users").size() - 1).get("profile")).get("phone");
        colombian("ana");
        signIn("ana");
        pesos("ana", "50000.00");
        MainActivity main = fiatWallet();
        waitFor(() -> shown(main, R.id.usd).equals("50000.00 COP"));

        shadowOf(main).clickMenuItem(R.id.action_send);
        choose(latestDialog(), 0);
        latestDialog().getInputEditText().setText(String.valueOf(betoPhone));
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestDialog().findViewById(R.id.cantidad) != null);
        ((EditText) latestDialog().findViewById(R.id.cantidad)).setText("10");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        ((EditText) latestDialog().findViewById(R.id.password)).setText("secreto1");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));

        waitFor(() -> texts(main).contains("-10.00 USD"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> shown(main, R.id.usd).equals("11000.00 COP"));

        signIn("beto");
        MainActivity other = fiatWallet();
        waitFor(() -> texts(other).contains("ana Prueba"));
        assertTrue(texts(other).contains("10.00 USD"));
        waitFor(() -> shown(other, R.id.usd).equals("10.00 USD"));
    }
}

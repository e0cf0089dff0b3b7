/*
 * Robolectric tests build a theatre with one event through theatre, reach the event's popup from
 * BusinessProfileActivity through eventPopup, and act on its attend or buy button. The paid test
 * walks a wallet purchase through the quantity, password and balance checks, then checks both
 * wallets and the Mis tickets row reached through myTickets. The free test checks that one ticket
 * is given and that the button stays off on a second opening. theatre and eventPopup are public
 * static for reuse, and the chat test borrows BusinessPopupTest.sendsToTheEmployeesInbox.
 */
package ec.unomas.app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.profiles.BusinessProfileActivity;

/** A business's event, from its profile: tickets bought from the wallet, or the free ticket, and Mis tickets; the chat about it. */
public class EventTicketsTest extends ScreenHarness {

    /** The theatre of the seller with one event at that price. */
    public static Map<String, Object> theatre(String seller, String precio) {
        // A copy of the first business type, so setting code and price leaves the business_types
        // row itself unchanged.
        Map<String, Object> type = new LinkedHashMap<>(api.table("business_types").get(0));
        type.put("code", "teatro");
        type.put("price", "10");
        // Country, province and city are the first rows of their tables.
        Map<String, Object> biz = record("business", "name", "Teatro Sucre", "activity", "Teatro", "account", "teatro",
                "moneda", "USD", "user_id", idOfUser(seller), "business_type", type, "country", api.table("countries").get(0),
                "province", api.table("provinces").get(0), "city", api.table("cities").get(0));
        // precio_entrada is the ticket price as a string; 0 makes the event free, as
        // aFreeEventGivesItsTicketOnce uses it.
        record("business/events", "biz_id", biz.get("id"), "title", "Concierto de Año Nuevo", "description", "Plaza Grande",
                "fecha", "2027-01-01 20:00", "precio_entrada", precio, "moneda", "USD");
        return biz;
    }

    /** The event's popup, opened from the business profile's events as a user reaches it. */
    public static View eventPopup(Map<String, Object> biz) {
        // Ready once the attend or buy button is enabled.
        return eventPopup(biz, button -> button.isEnabled());
    }

    /** The event's popup, once its attend or buy button is as the test waits for. */
    private static View eventPopup(Map<String, Object> biz, java.util.function.Predicate<View> ready) {
        BusinessProfileActivity profile = launch(BusinessProfileActivity.class,
                intent(BusinessProfileActivity.class).putExtra("biz_id", (String) biz.get("id")));
        // Waits for the event's row, then settles so the row is laid out and its photo has a size
        // before it is used.
        waitFor(() -> rowOf(profile.getWindow().getDecorView(), "Concierto de Año Nuevo") != null);
        settle();
        View photo = rowOf(profile.getWindow().getDecorView(), "Concierto de Año Nuevo").findViewById(R.id.photo);
        // Asks for the photo's whole rectangle to be brought on screen, immediately (true), before
        // the tap.
        photo.requestRectangleOnScreen(new Rect(0, 0, photo.getWidth(), photo.getHeight()), true);
        tap(photo);
        // A one-slot array lets the lambda below keep the fragment it finds.
        DialogFragment[] popup = new DialogFragment[1];
        waitFor(() -> {
            // The popup is a child fragment of one of the profile's pages, so the child manager of
            // each added page is searched, and the last match is kept.
            for (Fragment page : profile.getSupportFragmentManager().getFragments()) {
                if (page.isAdded() && page.getChildFragmentManager().findFragmentByTag("event_popup") != null) {
                    popup[0] = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("event_popup");
                }
            }
            // Done only when the popup exists, has its view, and the caller's check on
            // asistire_btn passes.
            return popup[0] != null && popup[0].getView() != null && ready.test(popup[0].getView().findViewById(R.id.asistire_btn));
        });
        return popup[0].getView();
    }

    private static MainActivity myTickets() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Opens Mis tickets by calling the drawer handler with nav_tickets directly, then waits
        // for the event's row.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tickets));
        waitFor(() -> rowOf(main.getWindow().getDecorView(), "Concierto de Año Nuevo") != null);
        return main;
    }

    @Test
    public void ticketsBoughtFromTheWalletPayTheBusinessAndShowInMyTickets() {
        signIn("sergio");
        // a new user with the billing data that buying asks for
        api.addUser("wendy", "secreto1", "0997770002", "test-device")
                .put("client", new LinkedHashMap<>(Map.of("id", "1", "identification", "1712345678", "tipoidentificacion_id", "1")));
        signIn("wendy");
        Map<String, Object> biz = theatre("sergio", "15");
        // 40.00 USD: two tickets at 15 cost 30.00, which leaves 10.00, as asserted below.
        Map<String, Object> wallet = record("wallet/amount", "user_id", idOfUser("wendy"), "usd", "40.00", "moneda", "USD");
        View popup = eventPopup(biz);

        // The button asks for the number of tickets; after 2 is entered, a password dialog follows
        // and is kept as confirm.
        tap(popup.findViewById(R.id.asistire_btn));
        latestDialog().getInputEditText().setText("2");
        tap(latestDialog().getActionButton(DialogAction.POSITIVE));
        MaterialDialog confirm = latestDialog();
        confirm.getInputEditText().setText("mala1234");
        tap(confirm.getActionButton(DialogAction.POSITIVE));
        // A wrong password leaves confirm open, so the same dialog takes the next tries.
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        wallet.put("usd", "20.00"); // spent meanwhile from her other phone
        confirm.getInputEditText().setText("secreto1");
        tap(confirm.getActionButton(DialogAction.POSITIVE));
        // 20.00 is less than the 30.00 total, so the purchase is refused with this toast.
        waitFor(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()));
        // With 40.00 restored, the third try, with the right password still in the field, goes
        // through.
        wallet.put("usd", "40.00");
        tap(confirm.getActionButton(DialogAction.POSITIVE));

        waitFor(() -> "Comprado".equals(((TextView) popup.findViewById(R.id.asistire_btn)).getText().toString()));
        assertEquals("10.00", wallet.get("usd"));
        // The 30.00 is credited to a wallet row keyed by the business's id.
        assertTrue(api.table("wallet/amount").stream().anyMatch(r -> biz.get("id").equals(r.get("biz_id")) && "30.00".equals(r.get("usd"))));
        MainActivity main = myTickets();
        View row = rowOf(main.getWindow().getDecorView(), "Concierto de Año Nuevo");
        // The ticket row shows the count 2 and the total as amount and currency.
        assertTrue(textsIn(row).contains("2"));
        assertTrue(textsIn(row).contains("30.00 USD"));
    }

    @Test
    public void buyingWithoutBillingDataAsksForIt() {
        signIn("sergio");
        // yolanda has no client data, unlike wendy, so buying must first ask for billing data.
        signIn("yolanda");
        Map<String, Object> biz = theatre("sergio", "15");
        record("wallet/amount", "user_id", idOfUser("yolanda"), "usd", "40.00", "moneda", "USD");

        tap(eventPopup(biz).findViewById(R.id.asistire_btn));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Datos para facturación".equals(latestDialog().getTitleView().getText().toString()));
    }

    @Test
    public void aFreeEventGivesItsTicketOnce() {
        signIn("sergio");
        signIn("ximena");
        Map<String, Object> biz = theatre("sergio", "0");
        View popup = eventPopup(biz);

        tap(popup.findViewById(R.id.asistire_btn));
        // Taking the free ticket disables the button.
        waitFor(() -> !popup.findViewById(R.id.asistire_btn).isEnabled());
        // One free ticket, shown as 1 in Mis tickets.
        assertTrue(textsIn(rowOf(myTickets().getWindow().getDecorView(), "Concierto de Año Nuevo")).contains("1"));

        // opened again, the button stays off once the wallet's balance has come
        int balances = api.received("wallet/balance").size();
        // This opening waits for a new wallet/balance request instead of an enabled button, since
        // the button is expected to stay disabled.
        View again = eventPopup(biz, button -> api.received("wallet/balance").size() > balances);
        settle();
        assertFalse(again.findViewById(R.id.asistire_btn).isEnabled());
    }

    @Test
    public void theEventsChatIconSendsAMessageToTheEmployeesInbox() {
        signIn("sergio");
        signIn("ximena");
        Map<String, Object> biz = theatre("sergio", "15");
        // its salesman, an employee row as employees/store makes it
        record("employees", "biz_id", biz.get("id"), "user_id", idOfUser("sergio"), "cargo", "Ventas", "photo", "");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // a device plays the sent tone
        // The event's chat icon opens a chat whose header must name the employee, his cargo and
        // the event's title.
        tap(eventPopup(biz).findViewById(R.id.comments));
        BusinessPopupTest.sendsToTheEmployeesInbox(launch(ChatActivity.class, started(ChatActivity.class)),
                List.of("sergio Prueba", "Ventas", "Concierto de Año Nuevo"), "¿Hay entradas en la puerta?", "sergio");
    }
}

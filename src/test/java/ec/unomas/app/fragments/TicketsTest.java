/*
 * Exercises the drawer's tickets list against the api's tables. A tap opens the event popup, and a
 * long press opens a send box listing friends, followed by amount and password dialogs. myTickets
 * launches MainActivity on the tickets entry for whoever is signed in, and row waits for a row
 * showing a given text. The send test checks the amount against the shown count, the password
 * against the server, and the count again on the server. Between tries it changes the stored
 * ticket row directly.
 */
package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's tickets: each ticket the user bought shows its event, opens it, and goes to a friend. */
public class TicketsTest extends ScreenHarness {

    @Test
    public void myTicketsShowTheirEvent() {
        signIn("mario");
        // In this test the event map is nested inside the ticket row, whereas concert and ticketOf
        // link the event by event_id.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", "901");
        event.put("title", "Concierto de Año Nuevo");
        event.put("description", "Plaza Grande");
        event.put("fecha", "2027-01-01 20:00");
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", "902");
        // mario's id is found by scanning the users table for his username.
        for (Map<String, Object> u : api.table("users")) if ("mario".equals(u.get("username"))) ticket.put("user_id", u.get("id"));
        ticket.put("cantidad", "2");
        ticket.put("total", "30");
        ticket.put("moneda", "USD");
        ticket.put("event", event);
        api.table("tickets").add(ticket);
        MainActivity main = myTickets();

        waitFor(() -> texts(main).contains("Concierto de Año Nuevo"));
        assertTrue(texts(main).toString(), texts(main).contains("Plaza Grande"));

        // A long press on the title opens the send box, whose title must be the send_ticket_to
        // string.
        longPress(main.findViewById(R.id.title));
        MaterialDialog send = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.send_ticket_to), send.getTitleView().getText().toString());
    }

    @Test
    public void aTicketOpensItsEventWithItsBusiness() {
        signIn("nelly");
        // The popup must show the business name, reached through the event's biz_id, and the entry
        // price of 15 formatted as 15.00 USD.
        ticketOf("nelly", "2", "30", concert());
        MainActivity main = myTickets();

        tap(row(main, "Concierto de Año Nuevo").findViewById(R.id.title));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("event_popup") != null);
        View popup = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("event_popup")).getView();
        waitFor(() -> textsIn(popup).contains("Teatro Sucre"));
        assertTrue(textsIn(popup).contains("Concierto de Año Nuevo"));
        assertTrue(textsIn(popup).contains("15.00 USD"));
    }

    @Test
    public void ticketsGoToAFriendOnlyWithThePassword() {
        signIn("ana");
        signIn("beto");
        // An accepted friends row links beto and ana, so ana's send box lists beto as its only
        // friend.
        record("friends", "id", "950", "user_id", idOfUser("beto"), "friend_id", idOfUser("ana"), "estado", "A");
        Map<String, Object> held = ticketOf("ana", "3", "45", concert());
        // ana is signed in again so she, not beto, is the session user when the list loads.
        signIn("ana");
        MainActivity main = myTickets();

        View row = row(main, "Concierto de Año Nuevo");
        ListView friends = waitForFriends(row);
        // getView builds row 0 of the friends adapter, and its click opens the amount dialog.
        friends.getAdapter().getView(0, null, friends).performClick();
        MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
        // 4 is more than the 3 held, so the client answers with insufficient_funds and the same
        // amount dialog stays in use.
        amount.getInputEditText().setText("4");
        amount.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.insufficient_funds), ShadowToast.getTextOfLatestToast());
        amount.getInputEditText().setText("2");
        amount.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.password)).setText("mala1234");
        // A wrong password is refused by the server, and the stored count stays at 3.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "La contraseña es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", held.get("cantidad"));
        held.put("cantidad", "1"); // two given meanwhile from her other phone: the list she sees is behind
        ((EditText) confirm.findViewById(R.id.password)).setText("secreto1");
        // The password is right, but the stored count is now 1, so a send of 2 is refused by the
        // server.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "No tiene suficientes tickets".equals(ShadowToast.getTextOfLatestToast()));
        held.put("cantidad", "3"); // and back

        // With the count restored to 3, the same confirm dialog is pressed again and the send goes
        // through.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.sended).equals(ShadowToast.getTextOfLatestToast()));
        // The send request's from field must equal ana's profile hash.
        assertEquals(((Map<?, ?>) user("ana").get("profile")).get("hash"), api.received("tickets/send").get(0).get("from"));
        // ana's row then shows 1, which is 3 minus 2, and the tickets table gains a second row for
        // beto.
        waitFor(() -> textsIn(row(main, "Concierto de Año Nuevo")).contains("1"));
        assertEquals(2, api.table("tickets").size());

        signIn("beto");
        MainActivity his = myTickets();
        // beto's row shows 2 tickets at 30.00 USD, that is 2 times the entry price of 15.
        waitFor(() -> textsIn(row(his, "Concierto de Año Nuevo")).contains("2"));
        assertTrue(textsIn(row(his, "Concierto de Año Nuevo")).contains("30.00 USD"));
    }

    @Test
    public void anEmptyAmountAsksForTheAmountAndKeepsTheBox() {
        signIn("carla");
        signIn("dario");
        record("friends", "id", "951", "user_id", idOfUser("dario"), "friend_id", idOfUser("carla"), "estado", "A");
        ticketOf("carla", "3", "45", concert());
        signIn("carla");
        MainActivity main = myTickets();

        ListView friends = waitForFriends(row(main, "Concierto de Año Nuevo"));
        friends.getAdapter().getView(0, null, friends).performClick();
        MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Pressing send with the amount box empty must toast the amount prompt and keep the dialog
        // showing.
        amount.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(main.getString(R.string.input_amount_to_send), ShadowToast.getTextOfLatestToast());
        assertTrue(amount.isShowing());
    }

    /** A paid event of a theatre, as the business's event form keeps it. */
    private static Map<String, Object> concert() {
        // Each call records a new business and a new event, so ids differ between calls; the event
        // points to its business through biz_id.
        Map<String, Object> biz = record("business", "name", "Teatro Sucre", "activity", "Teatro", "business_type_id", "3", "moneda", "USD");
        return record("business/events", "biz_id", biz.get("id"), "title", "Concierto de Año Nuevo", "description", "Plaza Grande",
                "fecha", "2027-01-01 20:00", "precio_entrada", "15", "moneda", "USD");
    }

    /** The user's tickets of the event, as buying them keeps them. */
    private static Map<String, Object> ticketOf(String username, String cantidad, String total, Map<String, Object> event) {
        // The ticket copies biz_id and the event's id from the event map, and its hash is built
        // from the username.
        return record("tickets", "user_id", idOfUser(username), "biz_id", event.get("biz_id"), "event_id", event.get("id"),
                "cantidad", cantidad, "total", total, "moneda", "USD", "hash", "hash-" + username);
    }

    private static MainActivity myTickets() {
        // No wait is done here; callers wait through row or waitFor.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_tickets));
        return main;
    }

    /** The row of the list that shows the text, once it shows. */
    private static View row(MainActivity main, String text) {
        waitFor(() -> rowOf(main.getWindow().getDecorView(), text) != null);
        return rowOf(main.getWindow().getDecorView(), text);
    }

    /** Long-presses the ticket until its send box lists the friends, which load in the background. */
    private static ListView waitForFriends(View row) {
        // A one-slot array carries the list out of the lambda, which cannot assign a local
        // variable.
        ListView[] friends = new ListView[1];
        // Each try long-presses and reads the newest dialog. When its list is still empty, the box
        // is dismissed so the next try does not stack a second one on top.
        waitFor(() -> {
            longPress(row.findViewById(R.id.title));
            MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
            friends[0] = (ListView) box.findViewById(R.id.list_friends);
            if (friends[0].getAdapter().getCount() > 0) return true;
            box.dismiss();
            return false;
        });
        return friends[0];
    }
}

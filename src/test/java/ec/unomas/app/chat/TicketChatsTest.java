/*
 * Checks that two support tickets for one user lead to two separate chats. Tickets are recorded
 * straight into the fake api. Each is opened from its row in TicketsActivity through the opened
 * helper, which launches the chat intent and closes the ticket card. A message written in the
 * first ticket's chat must not show in the second. When the agent signs in, the inbox row for that
 * message must open the chat whose ref_id is the first ticket's id.
 */
package ec.unomas.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.support.TicketsActivity;

/** Each support ticket opens its own chat with the agent that takes it. */
public class TicketChatsTest extends ScreenHarness {

    /**
     * MediaInfo gives each sound source a 500 ms duration and no preparation delay, before every
     * test here.
     */
    @Before
    public void playSoundsAsADeviceWould() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The chat that a touch on the view opens, its ticket's card closed once it shows, with its messages asked for. */
    private static ChatActivity opened(View view, String ticket) {
        // The chat counts as loaded only once a new chat/messages/list request follows this count,
        // so a reused earlier list cannot satisfy the wait.
        int before = api.received("chat/messages/list").size();
        tap(view);
        Intent[] next = new Intent[1];
        // Started intents without usuario_id do not satisfy the condition, so only the chat launch
        // is taken.
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].hasExtra("usuario_id"));
        ChatActivity chat = launch(ChatActivity.class, next[0]);
        waitFor(() -> api.received("chat/messages/list").size() > before && texts(chat).contains(ticket));
        // The card is closed only after the ticket text has shown.
        tap(chat.findViewById(R.id.ref_close));
        return chat;
    }

    @Test
    public void eachTicketsChatShowsItsOwnMessages() {
        signIn("agente");
        signIn("karen");
        // Two open tickets, ids 91 and 92, both from karen and assigned to agente, differ only in
        // subject and message.
        for (String[] t : new String[][]{{"91", "PRIMER TICKET"}, {"92", "SEGUNDO TICKET"}}) {
            record("support/tickets", "id", t[0], "user_id", idOfUser("karen"), "employee_id", idOfUser("agente"),
                    "subject", t[1], "message", "Ayuda con el " + t[1].toLowerCase(), "estado", "ABIERTO",
                    "created_at", "2024-01-10 10:00:00");
        }
        TicketsActivity tickets = launch(TicketsActivity.class, intent(TicketsActivity.class));
        waitFor(() -> texts(tickets).contains("SEGUNDO TICKET"));
        ChatActivity first = opened(rowOf(tickets.getWindow().getDecorView(), "PRIMER TICKET").findViewById(R.id.subject), "PRIMER TICKET");
        ((EditText) first.findViewById(R.id.message)).setText("Sobre el primero");
        // Exactly one send exists after this, so the wait below checks for a size of 1.
        tap(first.findViewById(R.id.sendBtn));
        waitFor(() -> api.received("chat/message/send").size() == 1);
        ChatActivity second = opened(rowOf(tickets.getWindow().getDecorView(), "SEGUNDO TICKET").findViewById(R.id.subject), "SEGUNDO TICKET");
        // The second ticket's chat must not carry text written in the first, even though the users
        // are the same.
        assertFalse(texts(second).contains("Sobre el primero"));

        signIn("agente");
        InboxActivity inbox = launch(InboxActivity.class, intent(InboxActivity.class));
        waitFor(() -> texts(inbox).contains("Sobre el primero"));
        // The agent reaches the chat from his inbox row, not from a ticket.
        ChatActivity his = opened(rowOf(inbox.getWindow().getDecorView(), "Sobre el primero").findViewById(R.id.item), "PRIMER TICKET");
        // ref_id 91 shows the inbox tied the conversation to the first ticket.
        assertEquals("91", his.getIntent().getStringExtra("ref_id"));
        waitFor(() -> texts(his).contains("Sobre el primero"));
    }
}

package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The drawer's tickets: each ticket the user bought shows its event. */
public class TicketsTest extends ScreenHarness {

    @Test
    public void myTicketsShowTheirEvent() {
        signIn("mario");
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", "901");
        event.put("title", "Concierto de Año Nuevo");
        event.put("description", "Plaza Grande");
        event.put("fecha", "2027-01-01 20:00");
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", "902");
        for (Map<String, Object> u : api.table("users")) if ("mario".equals(u.get("username"))) ticket.put("user_id", u.get("id"));
        ticket.put("cantidad", "2");
        ticket.put("total", "30");
        ticket.put("moneda", "USD");
        ticket.put("event", event);
        api.table("tickets").add(ticket);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_tickets));

        waitFor(() -> texts(main).contains("Concierto de Año Nuevo"));
        assertTrue(texts(main).toString(), texts(main).contains("Plaza Grande"));

        longPress(main.findViewById(R.id.item));
        MaterialDialog send = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.send_ticket_to), send.getTitleView().getText().toString());
    }
}

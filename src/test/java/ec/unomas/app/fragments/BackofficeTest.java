package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.network.AccionesWinnerActivity;
import ec.unomas.app.network.ConyugeActivity;
import ec.unomas.app.network.DeletedPointsActivity;
import ec.unomas.app.network.EditSuscriptionActivity;
import ec.unomas.app.network.FacturasActivity;
import ec.unomas.app.network.HerederosActivity;
import ec.unomas.app.network.PuntosActivity;
import ec.unomas.app.network.ReportesActivity;

/** The back office (network status): its menu and its points open the network screens. */
public class BackofficeTest extends ScreenHarness {

    @Test
    public void backofficeLoadsTheStatusAndOpensEachNetworkScreen() {
        signIn("hugo");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        BackofficeFragment backoffice = new BackofficeFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, backoffice).commitNow();
        waitFor(() -> !api.received("network/status").isEmpty());
        settle();

        int[] items = {R.id.action_edit_suscription, R.id.action_conyuge, R.id.action_herederos, R.id.action_facturas,
                R.id.action_reportes, R.id.action_deleted_points, R.id.acciones_winner};
        Class<?>[] screens = {EditSuscriptionActivity.class, ConyugeActivity.class, HerederosActivity.class,
                FacturasActivity.class, ReportesActivity.class, DeletedPointsActivity.class, AccionesWinnerActivity.class};
        for (int i = 0; i < items.length; i++) {
            backoffice.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        main.findViewById(R.id.puntos_der).performClick();
        Intent points = nextStarted();
        assertEquals(PuntosActivity.class.getName(), points.getComponent().getClassName());
        assertEquals("R", points.getStringExtra("lado"));
    }
}

package ec.unomas.app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.ShoppingCartActivity;

/** The drawer's store: its winner and unomas tabs, their carts and the pre-sale of tokens. */
public class StoreTest extends ScreenHarness {

    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void storeTabsOpenTheirCartsAndTheCoinOpensThePreSale() {
        signIn("lorena");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_tienda));
        settle();
        Fragment tienda = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment winner = child(tienda, WinnerStoreFragment.class);
        waitFor(() -> !api.received("business/tax/winner").isEmpty());

        winner.getView().findViewById(R.id.save_btn).performClick();
        Intent cart = nextStarted();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("winner", cart.getStringExtra("account"));

        winner.onOptionsItemSelected(new RoboMenuItem(R.id.action_coin));
        Intent presale = nextStarted();
        assertEquals(PreventaActivity.class.getName(), presale.getComponent().getClassName());

        ((ec.unomas.app.fragments.TiendaFragment) tienda).changeTab("U");
        settle();
        Fragment unomas = child(tienda, UnomasStoreFragment.class);
        unomas.getView().findViewById(R.id.save_btn).performClick();
        assertEquals("unomas", nextStarted().getStringExtra("account"));
    }

    @Test
    public void preSaleShowsTheUsersTokens() {
        signIn("mateo");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "77");
        rec.put("tokens", "250");
        api.table("preventa/tokens").add(rec);

        PreventaActivity screen = launch(PreventaActivity.class, intent(PreventaActivity.class));

        waitFor(() -> texts(screen).contains("250"));
    }
}

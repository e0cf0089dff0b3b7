/*
 * Seeds one business with one product and one active sale ad, all owned by another user, then
 * opens the marketplace from the main screen's drawer and checks the first results list. The
 * drawer choice runs inside drawnBeforeAnswers. The results fragment is read from the UNOMAS
 * application object once its view exists. The assertions run only after the expected texts appear
 * and settle() has run, so anything added to the list afterwards is counted too.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** The marketplace opened from the drawer lists what its first search finds, once. */
@Config(qualifiers = "w360dp-h740dp")
public class MarketplaceFirstListTest extends ScreenHarness {

    @Test
    public void theFirstListShowsProductsAdsAndEachBusinessOnce() {
        // addUser returns a map whose id becomes the owner of every seeded record, so they belong
        // to a user other than the one signed in below.
        String owner = String.valueOf(api.addUser("panadero", "secreto1", "0990000001", "otro").get("id"));
        api.table("business").add(new LinkedHashMap<>(Map.of("id", "9100", "name", "Panadería Quito", "activity", "Pan",
                "user_id", owner, "lat", "-0.22", "lng", "-78.51", "currency", "USD")));
        api.table("business/items").add(new LinkedHashMap<>(Map.of("id", "91001", "busines_id", "9100", "user_id", owner,
                "name", "Pan de yuca", "description", "Del horno", "precio_venta", "0.25")));
        // Map.of takes at most ten pairs, and this ad has eleven keys, so the map is copied into a
        // mutable LinkedHashMap and lng is put separately.
        Map<String, Object> ad = new LinkedHashMap<>(Map.of("id", "7790", "_id", "7790", "user_id", owner, "type", "V",
                "title", "Bicicleta", "description", "Poco uso", "images", new ArrayList<>(), "tags", new ArrayList<>(),
                "is_active", "true", "lat", "-0.2"));
        ad.put("lng", "-78.5");
        api.table("publications").add(ad);
        signIn("lorena");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawnBeforeAnswers(() -> main.onNavigationItemSelected(drawer.findItem(R.id.nav_marketplace)));
        UNOMAS unomas = (UNOMAS) main.getApplication();
        waitFor(() -> unomas.resultFragment != null && unomas.resultFragment.getView() != null);
        View results = unomas.resultFragment.getView();
        // The ad is expected to show as the localized se_vende label followed by its title in
        // lower case.
        String title = main.getString(R.string.se_vende) + " bicicleta";

        waitFor(() -> textsIn(results).containsAll(List.of("PANADERÍA QUITO", "Pan de yuca", title)));
        settle();
        // One recorded search with type all shows that the first list came from a single query
        // covering every kind. The frequency check shows the business is not listed twice.
        assertEquals(1, api.received("search").size());
        assertEquals("all", api.received("search").get(0).get("type"));
        assertEquals(1, Collections.frequency(textsIn(results), "PANADERÍA QUITO"));
    }
}

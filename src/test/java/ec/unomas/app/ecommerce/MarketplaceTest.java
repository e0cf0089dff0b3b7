package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertFalse;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** The marketplace: its search runs on opening and the results tab lists what the stand-in finds. */
public class MarketplaceTest extends ScreenHarness {

    private static void business(String id, String name, double lng, double lat) {
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("name", name);
        source.put("activity", "Pan recién horneado");
        source.put("image", "");
        source.put("account", "cuenta" + id);
        source.put("location", List.of(lng, lat));
        source.put("is_active", "true");
        Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("_id", "biz@" + id);
        hit.put("_index", "biz");
        hit.put("_source", source);
        api.table("results").add(hit);
    }

    /** Two hits, as one alone opens the business popup over the map. */
    @Test
    public void aSearchShowsTheBusinessesFoundInResults() {
        signIn("ramiro");
        business("321", "Panadería Quito", -78.51, -0.22);
        business("322", "Panadería Norte", -78.49, -0.18);

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_marketplace));
        waitFor(() -> !api.received("search").isEmpty());
        waitFor(() -> texts(main).contains("PANADERÍA QUITO"));
        assertFalse(api.received("search").get(0).get("lat").isEmpty());
    }
}

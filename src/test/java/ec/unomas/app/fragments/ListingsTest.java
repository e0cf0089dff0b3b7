package ec.unomas.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.ecommerce.NearBusinessesActivity;

/** Screens no menu of the first commit reaches: each opens in the main screen and asks the stand-in for its data. */
public class ListingsTest extends ScreenHarness {

    private static void show(Fragment screen) {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
        settle();
    }

    @Test
    public void adsBusinessesAndVacanciesSearchTheApi() {
        signIn("benito");
        String[][] kinds = {{"pub", "V"}, {"biz", "all"}, {"job", "all"}};
        Fragment[] screens = {new AnunciosFragment(), new NegociosFragment(), new JobVacanciesFragment()};
        for (int i = 0; i < screens.length; i++) {
            int before = api.received("search").size();
            show(screens[i]);
            Map<String, String> first = api.received("search").get(before);
            assertEquals(kinds[i][0], first.get("type"));
            assertEquals(kinds[i][1], first.get("tipo"));
        }
    }

    @Test
    public void trackingOpens() {
        signIn("celia");
        TrackingFragment screen = new TrackingFragment();
        show(screen);
        assertTrue(screen.isResumed());
    }

    @Test
    public void nearBusinessesSearchesBusinesses() {
        signIn("dora");
        int before = api.received("search").size();
        launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class));
        settle();
        assertTrue(api.received("search").subList(before, api.received("search").size()).stream()
                .anyMatch(sent -> "biz".equals(sent.get("type"))));
    }
}

/*
 * Checks that opening the near-businesses activity sends at least one search request whose type is
 * all.
 */
package ec.unomas.app.fragments;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.ecommerce.NearBusinessesActivity;

/** The near businesses screen asks the stand-in for businesses. */
public class ListingsTest extends ScreenHarness {

    @Test
    public void nearBusinessesSearchesBusinesses() {
        signIn("dora");
        // Only searches sent after this count are examined, so earlier ones cannot satisfy the
        // check.
        int before = api.received("search").size();
        drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        // settle runs the work the launch queued before the new requests are read.
        settle();
        assertTrue(api.received("search").subList(before, api.received("search").size()).stream()
                .anyMatch(sent -> "all".equals(sent.get("type"))));
    }
}

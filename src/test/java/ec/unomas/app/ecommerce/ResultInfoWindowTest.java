/*
 * Checks the window that a business marker opens on the map screen's Mapbox map: sharing the
 * business, opening directions, opening the business popup, and opening a first-page marker after
 * a second page has loaded. mapOfAna seeds two nearby businesses and a friendship, places the
 * device and waits for the first search. touchTheMarkerAt reads the search fragment's private map
 * by reflection, projects the marker to screen pixels and sends a down and up touch there. The
 * window is found by climbing up from its share button.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;

/** A business's marker on the marketplace's map opens its window: shared with a friend, its directions opened, or the business opened. */
@Config(qualifiers = "w360dp-h740dp")
public class ResultInfoWindowTest extends ScreenHarness {

    /**
     * Id of the bakery seeded by mapOfAna, compared with the id that the share request sends.
     */
    private String bakery;

    /** Two businesses near ana, and ana's map once its first search has placed their markers. */
    private NearBusinessesActivity mapOfAna() {
        // The two businesses lie at latitudes -0.2201 and -0.2199, so a marker can be picked by
        // its latitude alone.
        bakery = String.valueOf(record("business", "name", "Panadería Quito", "account", "panaderiaquito",
                "activity", "Pan", "logo", "", "lat", "-0.2201", "lng", "-78.5101").get("id"));
        record("business", "name", "Ferretería Norte", "account", "ferreterianorte", "activity", "Herramientas",
                "logo", "", "lat", "-0.2199", "lng", "-78.5099");
        // The friend signs in first so that both users exist before the friendship with estado A
        // links them. The last sign-in leaves the sharing user active.
        signIn("beto");
        signIn("ana");
        record("friends", "user_id", idOfUser("ana"), "friend_id", idOfUser("beto"), "estado", "A");
        // The device is placed between the two businesses, at -0.22, -78.51.
        standAt(-0.22, -78.51);
        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        waitFor(() -> texts(map).contains("PANADERÍA QUITO"));
        settle();
        return map;
    }

    /** Touches the bakery's marker as a finger would, and gives the window it opens. */
    private static View touchTheBakerysMarker(NearBusinessesActivity map) {
        // Checks that the window's name and description belong to the bakery before returning it,
        // so touching the wrong marker fails here.
        View window = touchTheMarkerAt(map, -0.2201);
        assertEquals("PANADERÍA QUITO", ((TextView) window.findViewById(R.id.name)).getText().toString());
        assertEquals("Pan", ((TextView) window.findViewById(R.id.description_txt)).getText().toString());
        return window;
    }

    /** Touches the business marker at that latitude as a finger would, and gives the window it opens. */
    private static View touchTheMarkerAt(NearBusinessesActivity map, double latitude) {
        SearchFragment search = ((UNOMAS) map.getApplication()).searchFragment;
        MapboxMap mapboxMap = ReflectionHelpers.getField(search, "mapboxMap");
        View mapView = search.getView().findViewById(R.id.mapview);
        for (Marker marker : mapboxMap.getMarkers()) {
            // Only markers with the snippet biz whose latitude equals the given double exactly are
            // touched.
            if (!"biz".equals(marker.getSnippet()) || marker.getPosition().getLatitude() != latitude) continue;
            PointF p = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
            int[] at = new int[2];
            // The projection gives a point inside the map view. Adding the view's offset in the
            // window turns it into coordinates for the root view.
            mapView.getLocationInWindow(at);
            float x = at[0] + p.x;
            // The touch lands 2 pixels above the projected point.
            float y = at[1] + p.y - 2;
            long down = SystemClock.uptimeMillis();
            // Down and up at one spot, 50 ms apart, make a tap. 400 ms of looper idling gives the
            // map time to handle it and open the window.
            mapView.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            mapView.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        waitFor(() -> mapView.findViewById(R.id.share) != null);
        // The share button's grandparent is taken as the window itself.
        return (View) mapView.findViewById(R.id.share).getParent().getParent();
    }

    @Test
    public void aBusinessSharedFromItsWindowIsSentToTheFriend() {
        NearBusinessesActivity map = mapOfAna();
        tap(touchTheBakerysMarker(map).findViewById(R.id.share));
        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("share_biz") != null);
        View friends = ((androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("share_biz")).getView();
        waitFor(() -> textsIn(friends).contains("beto Prueba"));
        AdapterView<?> list = friends.findViewById(R.id.list_friends_to_share);
        tap(list.getChildAt(0));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));

        waitFor(() -> api.received("share/location").size() == 1);
        Map<String, String> sent = api.received("share/location").get(0);
        assertEquals(idOfUser("beto"), sent.get("user_id"));
        assertEquals("biz", sent.get("type"));
        assertEquals(bakery, sent.get("id"));
    }

    @Test
    public void aBusinessesWindowOpensItsDirections() {
        NearBusinessesActivity map = mapOfAna();
        View window = touchTheBakerysMarker(map);
        // Intents started earlier are drained, so the next nextStarted returns the one the
        // directions button starts.
        while (nextStarted() != null) {
            // What was opened before.
        }
        tap(window.findViewById(R.id.directions));

        Intent opened = nextStarted();
        assertEquals(DirectionsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Panadería Quito", opened.getStringExtra("title"));
        // Only the latitude is compared, to within 1e-9.
        assertEquals(-0.2201, opened.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void aBusinessesWindowOpensTheBusinessFromItsLaunchIcon() {
        NearBusinessesActivity map = mapOfAna();
        ImageView launch = touchTheBakerysMarker(map).findViewById(R.id.launch);
        // The launch icon must have a drawable before it is tapped.
        assertNotNull(launch.getDrawable());
        tap(launch);

        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("business_popup") != null);
        androidx.fragment.app.DialogFragment popup = (androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("business_popup");
        waitFor(() -> popup.getView() != null && textsIn(popup.getView()).contains("Panadería Quito"));
    }

    @Test
    public void aMarkerOfTheFirstPageOpensItsOwnWindowOnceTheNextPageIsShown() {
        record("business", "name", "Panadería Quito", "account", "panaderiaquito",
                "activity", "Pan", "logo", "", "lat", "-0.2201", "lng", "-78.5101");
        // Forty more businesses, each 0.001 degrees further south, from -0.231 to -0.270, give
        // more results than one page holds.
        for (int i = 1; i <= 40; i++) {
            record("business", "name", "Negocio " + i, "account", "negocio" + i, "activity", "Varios",
                    "logo", "", "lat", String.valueOf(-0.23 - i / 1000.0), "lng", "-78.52");
        }
        signIn("ana");
        standAt(-0.22, -78.51);
        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        MapboxMap mapboxMap = ReflectionHelpers.getField(((UNOMAS) map.getApplication()).searchFragment, "mapboxMap");
        waitFor(() -> mapboxMap.getMarkers().size() > 0);
        settle();
        int firstPage = mapboxMap.getMarkers().size();
        tap(map.findViewById(R.id.moreBtn));
        waitFor(() -> mapboxMap.getMarkers().size() >= firstPage + 20);
        settle();
        // The second search must ask with skip 20, after at least 20 new markers have been added.
        assertEquals("20", api.received("search").get(1).get("skip"));

        // After the second page is shown, touching the bakery must still open the bakery's own
        // window.
        View window = touchTheMarkerAt(map, -0.2201);
        assertEquals("PANADERÍA QUITO", ((TextView) window.findViewById(R.id.name)).getText().toString());
    }
}

/*
 * Tests of shipping addresses through their screens. pick opens a picker dialog, waits for its
 * list to load, and clicks the row that shows a name. It is used in country, province and city
 * order, each choice feeding the next picker. texts gathers every text under a view and is how the
 * tests read what a screen shows. The tests check the requests the fake server received and the
 * lists shown after them.
 */
package ec.unomas.app.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.utils.SessionManager;

/** Shipping addresses: adding one through the place pickers, the list that shows it, editing one, and its map. */
public class ShippingTest extends ScreenHarness {

    /** Picks the row that shows the name in the picker dialog the button opened. */
    private static void pick(FragmentActivity screen, int button, String tag, int list, String name) {
        // The button opens a DialogFragment under the tag; its list loads later, so the wait
        // requires the dialog, its view, an adapter and at least one row.
        screen.findViewById(button).performClick();
        waitFor(() -> {
            DialogFragment d = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getView() != null
                    && ((ListView) d.getView().findViewById(list)).getAdapter() != null
                    && ((ListView) d.getView().findViewById(list)).getAdapter().getCount() > 0;
        });
        ListView rows = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so a row need not be laid out on screen to
            // be found.
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (texts(row).contains(name)) {
                // The first matching row is clicked, then settle lets the choice take effect
                // before the next picker is opened.
                row.performClick();
                settle();
                return;
            }
        }
        // No row with the name fails the test, naming the name and the picker's tag.
        throw new AssertionError(name + " no está en " + tag);
    }

    /**
     * Walks the tree depth first, adding a view's own text before its children's; buttons and edit
     * texts count too, as they are TextViews.
     */
    private static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void anAddressAddedThroughThePickersIsListed() {
        signIn("hilda");
        AddShippingAddressActivity add = launch(AddShippingAddressActivity.class, intent(AddShippingAddressActivity.class));
        // Country, then province, then city: each picker lists choices of the one picked before
        // it.
        pick(add, R.id.country_btn, "select_country", R.id.list_countries, "Ecuador");
        pick(add, R.id.province_btn, "select_province", R.id.list_provinces, "Guayas");
        pick(add, R.id.city_btn, "select_city", R.id.list_cities, "Durán");
        ((EditText) add.findViewById(R.id.address)).setText("Av. Principal 12");
        ((EditText) add.findViewById(R.id.address2)).setText("Calle Secundaria");
        ((EditText) add.findViewById(R.id.referencia)).setText("Junto al parque");
        ((EditText) add.findViewById(R.id.postal_code)).setText("092301");
        // The location is set on the screen directly instead of through the map screen.
        add.setAddressLocation(new LatLng(-2.17, -79.84));
        add.findViewById(R.id.save_btn).performClick();

        waitFor(() -> !api.received("shipping_addresses/store").isEmpty());
        Map<String, String> sent = api.received("shipping_addresses/store").get(0);
        // Durán is sent as city 4, and the address goes out upper-cased.
        assertEquals("4", sent.get("city_id"));
        assertEquals("AV. PRINCIPAL 12", sent.get("address"));
        waitFor(add::isFinishing);

        ShippingAddressesActivity list = launch(ShippingAddressesActivity.class, intent(ShippingAddressesActivity.class));
        // The list screen shows the saved address and its reference, as the store request sent
        // them.
        waitFor(() -> texts(list).contains(sent.get("address")));
        assertTrue(texts(list).contains(sent.get("referencia")));
    }

    /** The phone finds its place only after the map is up: the pin to move by tapping still comes. */
    @Test
    public void thePinComesWhenThePhoneFindsItsPlaceLate() {
        signIn("hilda");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AddShippingAddressActivity add = launch(AddShippingAddressActivity.class, intent(AddShippingAddressActivity.class));
        add.findViewById(R.id.location_btn).performClick();
        ShippingLocationActivity map = launch(ShippingLocationActivity.class, started(ShippingLocationActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        standAt(-2.17, -79.84);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The map screen's private mapboxMap field is read by reflection; exactly one marker, the
        // pin, must be on it.
        waitFor(() -> ((MapboxMap) ReflectionHelpers.getField(map, "mapboxMap")).getMarkers().size() == 1);
    }

    /** Another country clears the province; the province picked next is taken and the change is saved. */
    @Test
    public void anAddressMovedToAnotherCountryIsSaved() throws IOException {
        signIn("hilda");
        // The address is created with a direct store request, using the session's auth token, so
        // the test starts from a saved one.
        post("shipping_addresses/store", "token", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("auth_token"),
                "country_id", "1", "province_id", "2", "city_id", "4", "address", "AV. PRINCIPAL 12", "address2", "Calle Secundaria",
                "referencia", "Junto al parque", "postal_code", "092301", "lat", "-2.17", "lng", "-79.84");
        ShippingAddressesActivity list = launch(ShippingAddressesActivity.class, intent(ShippingAddressesActivity.class));
        waitFor(() -> texts(list).contains("AV. PRINCIPAL 12"));
        // The item view of the row with the address opens the edit screen.
        rowOf(list.getWindow().getDecorView(), "AV. PRINCIPAL 12").findViewById(R.id.item).performClick();
        EditShippingAddressActivity edit = launch(EditShippingAddressActivity.class, started(EditShippingAddressActivity.class));
        pick(edit, R.id.country_btn, "select_country", R.id.list_countries, "Colombia");
        pick(edit, R.id.province_btn, "select_province", R.id.list_provinces, "Antioquia");
        pick(edit, R.id.city_btn, "select_city", R.id.list_cities, "Medellín");
        edit.findViewById(R.id.update_btn).performClick();

        waitFor(() -> !api.received("shipping_addresses/update").isEmpty());
        // Medellín is sent as city 7 in the update request.
        assertEquals("7", api.received("shipping_addresses/update").get(0).get("city_id"));
    }
}

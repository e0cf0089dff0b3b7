/*
 * Robolectric tests on a 1000 dp tall screen drive pins on the marketplace map, and map opens
 * NearBusinessesActivity through drawnBeforeAnswers and settles. The first test long-presses the
 * map, names the pin in the add dialog, waits for pins/store, sees the pin's window, then opens
 * the map again to reach the pin from the list_pins dialog and tap its image. The second seeds a
 * pin whose location holds whole numbers and checks that it is still listed.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A pin made by a long press on the marketplace's map shows its window, there and from "my pins", and takes a picture. */
public class MapPinTest extends ScreenHarness {

    /** The map screen, drawn before the stand-in answers as a phone draws it. */
    private static NearBusinessesActivity map() {
        NearBusinessesActivity map = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        return map;
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aPinMadeOnTheMapOpensItsWindowThereAndFromMyPins() {
        signIn("ana");
        // The device's position is set before the map opens.
        standAt(-0.18, -78.47);
        NearBusinessesActivity map = map();
        longPress(map.findViewById(R.id.mapview));
        MaterialDialog add = null;
        // Keeps the last MaterialDialog still showing among those shown, the one the long press
        // opened for adding a pin.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog && d.isShowing()) add = (MaterialDialog) d;
        ((EditText) add.findViewById(R.id.title_txt)).setText("Mirador");
        tap(add.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("pins/store").size() == 1);
        // 100 ms of main-looper time lets the pin's window be drawn before the share button is
        // looked for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The presence of the share button marks the pin's window as open.
        waitFor(() -> map.findViewById(R.id.share) != null);
        assertTrue(texts(map).contains("Mirador"));

        NearBusinessesActivity again = map();
        tap(again.findViewById(R.id.listPins));
        View pins = ((androidx.fragment.app.DialogFragment) again.getSupportFragmentManager().findFragmentByTag("list_pins")).getView();
        ListView list = pins.findViewById(R.id.list_pins);
        waitFor(() -> list.getChildCount() == 1 && textsIn(list).contains("Mirador"));
        tap(list.getChildAt(0));
        waitFor(() -> again.findViewById(R.id.share) != null);
        // The image button is found through the share button's grandparent, inside the same
        // window.
        tap(((View) again.findViewById(R.id.share).getParent().getParent()).findViewById(R.id.image));
        assertNotNull(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery));
        // The table still holds one pin, so opening the pin from the list stored no second pin.
        assertEquals(1, api.table("pins").size());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aPinAtWholeDegreesIsListedInMyPins() {
        signIn("ana");
        standAt(-0.18, -78.47);
        // The location holds Integer values, not doubles, and the list must still read them.
        record("pins", "user_id", idOfUser("ana"), "title", "Cruce", "description", "", "picture", "", "location", java.util.List.of(-78, 0));
        NearBusinessesActivity map = map();
        tap(map.findViewById(R.id.listPins));
        View pins = ((androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("list_pins")).getView();
        ListView list = pins.findViewById(R.id.list_pins);
        waitFor(() -> list.getChildCount() == 1 && textsIn(list).contains("Cruce"));
    }
}

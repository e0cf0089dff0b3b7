/*
 * One Robolectric test types a business name letter by letter into the search field of the map
 * screen and taps the suggestion. Each letter waits for a new search/suggestions request, the
 * popup list must hold only Panadería Quito, and the touch must start BusinessProfileActivity with
 * that business's id as biz_id.
 */
package ec.unomas.app.ecommerce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.profiles.BusinessProfileActivity;

/** Businesses searched by name from the toolbar of the businesses' map. */
@Config(qualifiers = "w360dp-h740dp")
public class BusinessSearchTest extends ScreenHarness {

    @Test
    public void typingANameListsItsBusinessesAndATouchOpensTheProfile() {
        String quito = String.valueOf(record("business", "name", "Panadería Quito", "account", "panaderiaquito",
                "activity", "Pan", "logo", "", "lat", "-0.22", "lng", "-78.51").get("id"));
        record("business", "name", "Ferretería Norte", "account", "ferreterianorte", "activity", "Herramientas",
                "logo", "", "lat", "-0.23", "lng", "-78.52");
        signIn("ana");
        // The screen's window is shown and has the focus, as a phone gives them to the screen in front.
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> {
            NearBusinessesActivity shown = Robolectric.buildActivity(NearBusinessesActivity.class,
                    intent(NearBusinessesActivity.class)).setup().windowFocusChanged(true).get();
            shown.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            return shown;
        });
        settle();
        tap(screen.findViewById(R.id.action_search));
        AutoCompleteTextView field = screen.findViewById(androidx.appcompat.R.id.search_src_text);
        // Each pass appends only the last letter, so the field holds p, then pa, then pan, and
        // each letter makes its own request.
        for (String typed : new String[]{"p", "pa", "pan"}) {
            int asked = api.received("search/suggestions").size();
            field.append(typed.substring(typed.length() - 1));
            waitFor(() -> api.received("search/suggestions").size() > asked);
            settle();
        }

        // mPopup is read by reflection because AutoCompleteTextView keeps its list popup private.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        // One row, since Ferretería Norte does not match pan.
        waitFor(() -> field.isPopupShowing() && popup.getListView().getChildCount() == 1);
        View row = popup.getListView().getChildAt(0);
        assertEquals("Panadería Quito", textsIn(row).get(0));
        // Drains the intents already recorded, so the nextStarted below returns the one that the
        // tap starts.
        while (nextStarted() != null) {
            // What was opened before.
        }
        tap(row);
        // The list takes the touch as a click once its pressed state has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = nextStarted();
        assertEquals(BusinessProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(quito, opened.getStringExtra("biz_id"));
    }
}

/*
 * One Robolectric test on a 360 by 740 dp screen seeds a business with an empty logo, opens its
 * popup from a search and taps the logo view. The profile fragment tagged biz_profile must exist
 * after that, so the logo still takes the tap without an image.
 */
package ec.unomas.app.dialogs;

import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A popup's logo, for a business that has none, still shows a picture that a finger can touch. */
@Config(qualifiers = "w360dp-h740dp")
public class PopupLogoTest extends ScreenHarness {

    @Test
    public void theLogoOfABusinessWithoutOneOpensItsProfile() {
        String owner = String.valueOf(api.addUser("panadero", "secreto1", "0990000005", "otro").get("id"));
        record("business", "name", "Panadería Quito", "activity", "Pan recién horneado", "account", "panaderiaquito", "logo", "",
                "user_id", owner, "lat", "-0.22", "lng", "-78.51", "currency", "USD",
                "business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        signIn("rocio");
        DialogFragment popup = searchedPopup("quito", "PANADERÍA QUITO", "business_popup");
        // The activity text showing marks the popup as loaded before the tap.
        waitFor(() -> textsIn(popup.getView()).contains("Pan recién horneado"));

        tap(popup.getView().findViewById(R.id.logo));
        // Checked right after the tap, with no wait.
        assertNotNull(popup.requireActivity().getSupportFragmentManager().findFragmentByTag("biz_profile"));
    }
}

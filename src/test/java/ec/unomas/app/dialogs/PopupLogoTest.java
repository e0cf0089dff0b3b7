package ec.unomas.app.dialogs;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.ecommerce.NearBusinessesActivity;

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
        NearBusinessesActivity screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        EditText query = screen.findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("quito");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = ((UNOMAS) screen.getApplication()).resultFragment.getView();
        waitFor(() -> textsIn(results).contains("PANADERÍA QUITO"));
        tap(rowOf(results, "PANADERÍA QUITO"));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("business_popup") != null);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("business_popup");
        waitFor(() -> popup.getView() != null && textsIn(popup.getView()).contains("Pan recién horneado"));

        tap(popup.getView().findViewById(R.id.logo));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("biz_profile"));
    }
}

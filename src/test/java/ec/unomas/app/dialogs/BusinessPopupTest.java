package ec.unomas.app.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.ecommerce.NearBusinessesActivity;

/** A business's popup, found by a search: its opening hours (the clock) and a chat with its first employee. */
public class BusinessPopupTest extends ScreenHarness {

    private NearBusinessesActivity screen;

    /** A bakery of another user, who is its salesman, open on weekdays, as its owner's screens store it. */
    private static String bakery() {
        String owner = String.valueOf(api.addUser("panadero", "secreto1", "0990000005", "otro").get("id"));
        Map<String, Object> biz = record("business", "name", "Panadería Quito", "activity", "Pan recién horneado",
                "account", "panaderiaquito", "logo", "panaderia.png", "user_id", owner, "lat", "-0.22", "lng", "-78.51", "currency", "USD",
                "business_type", new LinkedHashMap<>(Map.of("id", "1", "code", "tienda", "name", "Tienda", "price", "10")));
        record("employees", "biz_id", biz.get("id"), "user_id", owner, "first_name", "panadero", "last_name", "Prueba",
                "cargo", "Ventas", "avatar", "", "photo", "", "gender", "m");
        record("working_hours", "biz_id", biz.get("id"), "horario",
                "[{\"start\":\"0\",\"end\":\"4\",\"horas\":[{\"start\":\"07:00\",\"end\":\"12:00\"},{\"start\":\"15:00\",\"end\":\"19:00\"}]}]");
        return owner;
    }

    /** The business's popup, as its row among the results of a search for its name opens it. */
    private View popup() {
        screen = drawnBeforeAnswers(() -> launch(NearBusinessesActivity.class, intent(NearBusinessesActivity.class)));
        settle();
        tap(screen.findViewById(R.id.action_search));
        EditText query = screen.findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("quito");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = ((UNOMAS) screen.getApplication()).resultFragment.getView();
        waitFor(() -> textsIn(results).contains("PANADERÍA QUITO"));
        View row = rowOf(results, "PANADERÍA QUITO");
        tap(row);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("business_popup") != null);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("business_popup");
        waitFor(() -> popup.getView() != null && textsIn(popup.getView()).contains("Pan recién horneado"));
        return popup.getView();
    }

    @Test
    public void theClockShowsTheDaysAndHoursTheBusinessOpens() {
        bakery();
        signIn("rocio");
        tap(popup().findViewById(R.id.working_hours));

        ListView days = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.list_hours);
        waitFor(() -> days.getAdapter() != null);
        assertEquals(1, days.getAdapter().getCount());
        View row = days.getAdapter().getView(0, null, days);
        assertEquals("Lunes - Viernes", ((TextView) row.findViewById(R.id.dias)).getText().toString());
        assertEquals("07:00 - 12:00\n15:00 - 19:00", ((TextView) row.findViewById(R.id.horas)).getText().toString());
    }

    @Test
    public void theChatOfTheBusinessOpensWithItsEmployee() {
        String owner = bakery();
        signIn("rocio");
        tap(popup().findViewById(R.id.logo));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("biz_profile") != null);
        DialogFragment profile = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("biz_profile");
        waitFor(() -> profile.getView() != null);
        tap(profile.getView().findViewById(R.id.chat_ibtn));

        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(ChatActivity.class.getName()));
        assertEquals(owner, next[0].getStringExtra("usuario_id"));
        assertEquals("biz", next[0].getStringExtra("type"));
    }
}

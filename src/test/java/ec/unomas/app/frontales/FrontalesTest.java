package ec.unomas.app.frontales;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.FrontalesFragment;

/** The front lines of the network: side A lists its members with their points. */
public class FrontalesTest extends ScreenHarness {

    @Test
    public void sideAListsItsMembers() {
        signIn("ivan");
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("id", "601");
        member.put("first_name", "Julia");
        member.put("last_name", "Torres");
        member.put("puntos_left", "150");
        member.put("rango", "ZAFIRO");
        api.table("network/frontales/a").add(member);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));

        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FrontalesFragment.newInstance()).commitNow();

        waitFor(() -> texts(main).contains("JULIA TORRES"));
        assertTrue(texts(main).contains("ZAFIRO"));
    }
}

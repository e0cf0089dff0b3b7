package ec.unomas.app.pagos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.PagosFragment;

/** The network's payments: the commissions tab lists each commission with the member it came from. */
public class PagosTest extends ScreenHarness {

    @Test
    public void commissionsListTheSponsoredMemberAndTheAmount() {
        signIn("jorge");
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("first_name", "Karina");
        member.put("last_name", "Vega");
        Map<String, Object> comision = new LinkedHashMap<>();
        comision.put("id", "701");
        comision.put("amount", "12.5");
        comision.put("patrocinado", member);
        api.table("network/pagos/comisiones").add(comision);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));

        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new PagosFragment()).commitNow();

        waitFor(() -> texts(main).toString().contains("Karina Vega"));
        assertTrue(texts(main).toString(), texts(main).toString().contains("12,50 USD"));
    }
}

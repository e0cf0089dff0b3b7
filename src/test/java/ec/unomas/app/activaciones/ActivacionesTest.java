package ec.unomas.app.activaciones;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.fragments.ActivacionesFragment;

/** Activations: the technological plans tab lists the plans on sale, and the sponsored screen opens its tabs. */
public class ActivacionesTest extends ScreenHarness {

    @Test
    public void technologicalPlansAreListed() {
        signIn("karla");
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("id", "801");
        plan.put("name", "Plan Rastreo Plus");
        plan.put("description", "Rastreo satelital");
        plan.put("valor", "120");
        plan.put("cantidad", "1");
        plan.put("color", "#1565C0");
        api.table("network/activaciones/tecnologicos").add(plan);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));

        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ActivacionesFragment.newInstance()).commitNow();

        waitFor(() -> texts(main).contains("Plan Rastreo Plus"));
        assertTrue(texts(main).contains("RASTREO SATELITAL"));
    }

    @Test
    public void sponsoredActivationOpensSubscribeAndRenew() {
        signIn("lorena");
        ActivarPatrocinadoActivity screen = launch(ActivarPatrocinadoActivity.class, intent(ActivarPatrocinadoActivity.class));
        assertTrue(texts(screen).containsAll(java.util.List.of("SUSCRIBIR", "RENOVAR")));
    }
}

package ec.unomas.app.tracking.suscription;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Vehiculo;

/** The tracked car's subscription edit, opened from its subscription screen. */
public class EditSuscriptionVehicleTest extends ScreenHarness {

    @Test
    public void changedCycleIsSentForTheCar() {
        signIn("julia");
        Vehiculo car = new Vehiculo();
        car.setId("4712");
        car.setName("Furgoneta");
        ((UNOMAS) RuntimeEnvironment.getApplication()).currentCar = car;
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "4801");
        rec.put("vehicle_id", "4712");
        rec.put("name", "Plan Básico");
        rec.put("price", "10");
        rec.put("payment", "MENSUAL");
        rec.put("payment_method", "WALLET");
        rec.put("payment_each", "1");
        rec.put("days", "30");
        rec.put("estado", "ACTIVO");
        api.table("tracking/subscription").add(rec);

        EditSuscriptionVehicleActivity screen = launch(EditSuscriptionVehicleActivity.class,
                intent(EditSuscriptionVehicleActivity.class));
        waitFor(() -> ((EditText) screen.findViewById(R.id.payment_cicle)).getText().toString().equals("1"));
        ((EditText) screen.findViewById(R.id.payment_cicle)).setText("6");
        screen.findViewById(R.id.update_btn).performClick();

        waitFor(() -> !api.received("tracking/subscription/update").isEmpty());
        Map<String, String> sent = api.received("tracking/subscription/update").get(0);
        assertEquals("4712", sent.get("vehicle_id"));
        assertEquals("6", sent.get("payment_each"));
        assertEquals("MENSUAL", sent.get("payment"));
    }
}

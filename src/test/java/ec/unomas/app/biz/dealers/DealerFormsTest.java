package ec.unomas.app.biz.dealers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Dealer forms: an account found by name becomes a dealer of the business with its code and plate. */
public class DealerFormsTest extends ScreenHarness {

    @Test
    public void theAccountFoundIsAddedAsDealer() {
        signIn("dealerowner");
        BusinessType type = new BusinessType();
        type.setCode("deliver");
        Business biz = new Business();
        biz.setId("7411");
        biz.setName("Entregas Rápidas");
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        Map<String, Object> rider = api.addUser("motorizado", "secreto1", "0992223334", "other-device");

        DealersActivity dealers = launch(DealersActivity.class, intent(DealersActivity.class));
        dealers.searchAccount("motorizado");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddDealerActivity add = launch(AddDealerActivity.class, nextStarted());
        ((EditText) add.findViewById(R.id.code_txt)).setText("R-01");
        ((EditText) add.findViewById(R.id.placa_txt)).setText("PBA-1234");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("repartidores/store").isEmpty());
        Map<String, String> sent = api.received("repartidores/store").get(0);
        assertEquals("R-01", sent.get("code"));
        assertEquals("PBA-1234", sent.get("placa"));
        assertEquals("7411", sent.get("biz_id"));
        assertEquals(String.valueOf(rider.get("id")), sent.get("user_id"));
        waitFor(add::isFinishing);
    }
}

package ec.unomas.app.biz.taxistas;

import static org.junit.Assert.assertEquals;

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

/** The taximeter's fares of the taxi business: the form sends every fare it holds. */
public class TaximetroTest extends ScreenHarness {

    @Test
    public void updateSendsTheFares() {
        signIn("taximetrouser");
        BusinessType type = new BusinessType();
        type.setCode("taxis");
        Business biz = new Business();
        biz.setId("7501");
        biz.setName("Taxi 25");
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;

        TaximetroActivity screen = launch(TaximetroActivity.class, intent(TaximetroActivity.class));
        settle();
        int[] fields = {R.id.minimo_dia, R.id.minimo_noche, R.id.inicial_dia, R.id.inicial_noche,
                R.id.distancia_dia, R.id.distancia_noche, R.id.tiempo};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText("1." + i);
        screen.findViewById(R.id.update_btn).performClick();
        waitFor(() -> api.received("taxi/taximetro/update").size() == 1);
        Map<String, String> sent = api.received("taxi/taximetro/update").get(0);
        assertEquals(biz.getId(), sent.get("biz_id"));
        assertEquals("1.0", sent.get("minimo_dia"));
        assertEquals("1.6", sent.get("tiempo"));
    }
}

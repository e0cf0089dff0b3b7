package ec.unomas.app.biz.difusion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Broadcasts of the business: the list shows the sent broadcasts. */
public class DifusionTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId(String.valueOf(7200 + username.length()));
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void theListShowsTheStoredRecords() {
        Business biz = administer("difusionuser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8801");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("title", "Oferta de lunes");
        rec.put("message", "Dos por uno");
        api.table("difusiones").add(rec);

        DifusionActivity screen = launch(DifusionActivity.class, intent(DifusionActivity.class));
        waitFor(() -> texts(screen).contains("Oferta de lunes"));
    }
}

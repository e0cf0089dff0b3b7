package ec.unomas.app.biz.deliveries;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;
import ec.unomas.app.utils.SessionManager;

/** Delivery orders of the business: the list shows the stored orders. */
public class DeliveryOrdersTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId(String.valueOf(7300 + username.length()));
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void theListShowsTheStoredRecords() {
        String username = "deliverer";
        Business biz = administer(username);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "81011");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("code", "ENV-0077");
        rec.put("estado", "PENDIENTE");
        rec.put("delivery_status", "PENDIENTE");
        rec.put("location", java.util.List.of(-78.49, -0.18));
        api.table("business/deliveries").add(rec);

        DeliveryOrdersActivity screen = launch(DeliveryOrdersActivity.class, intent(DeliveryOrdersActivity.class));
        waitFor(() -> texts(screen).contains("ENV-0077"));
    }
}

package ec.unomas.app.biz.orders;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Orders of the business: the list shows the stored orders. */
public class PedidosTest extends ScreenHarness {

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
        Business biz = administer("ordersuser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8601");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("code", "PED-0042");
        rec.put("estado", "PENDIENTE");
        rec.put("location", java.util.List.of(-78.49, -0.18));
        api.table("business/orders").add(rec);

        PedidosActivity screen = launch(PedidosActivity.class, intent(PedidosActivity.class));
        waitFor(() -> texts(screen).contains("PED-0042"));
    }
}

package ec.unomas.app.biz.taxi_requests;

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

/** Rides asked of the cab business: the list shows each request by its client. */
public class TaxiRequestsTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId(String.valueOf(7500 + username.length()));
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void theListShowsTheStoredRecords() {
        String username = "taxirequestsuser";
        Business biz = administer(username);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "81321");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("estado", "PENDIENTE");
        api.table("taxistas/requests").add(rec);

        TaxiRequestsActivity screen = launch(TaxiRequestsActivity.class, intent(TaxiRequestsActivity.class));
        waitFor(() -> texts(screen).contains(username + " Prueba"));
    }
}

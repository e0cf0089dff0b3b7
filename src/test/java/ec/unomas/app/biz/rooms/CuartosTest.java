package ec.unomas.app.biz.rooms;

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

/** Rooms of the business: the list shows each stay with its guest. */
public class CuartosTest extends ScreenHarness {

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
        String username = "roomsuser";
        Business biz = administer(username);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8511");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("nro", "12");
        rec.put("from", "2024-05-01 20:00");
        rec.put("until", "2024-05-01 22:00");
        api.table("cuartos").add(rec);

        CuartosActivity screen = launch(CuartosActivity.class, intent(CuartosActivity.class));
        waitFor(() -> texts(screen).contains(username));
    }
}

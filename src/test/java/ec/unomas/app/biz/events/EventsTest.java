package ec.unomas.app.biz.events;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Events of the business: the list shows the stored events. */
public class EventsTest extends ScreenHarness {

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
        Business biz = administer("eventsuser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8601");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("title", "Feria de verano");
        rec.put("description", "Música en vivo");
        api.table("business/events").add(rec);

        EventsActivity screen = launch(EventsActivity.class, intent(EventsActivity.class));
        waitFor(() -> texts(screen).contains("Feria de verano"));
    }
}

package ec.unomas.app.biz.tour;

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

/** Tourist places of the business: the list shows the stored places. */
public class TouristPlacesTest extends ScreenHarness {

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
        String username = "touruser";
        Business biz = administer(username);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8411");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("name", "Mirador del Panecillo");
        rec.put("description", "Vista de la ciudad");
        rec.put("lat", "-0.23");
        rec.put("lng", "-78.52");
        api.table("tourism/places").add(rec);

        TouristPlacesActivity screen = launch(TouristPlacesActivity.class, intent(TouristPlacesActivity.class));
        waitFor(() -> texts(screen).contains("Mirador del Panecillo"));
    }
}

package ec.unomas.app.biz.items;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Products of the business: the list shows the stored products. */
public class ItemsTest extends ScreenHarness {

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
        Business biz = administer("itemsuser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8501");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("name", "Martillo");
        rec.put("code", "M-01");
        rec.put("description", "Acero");
        api.table("business/items").add(rec);

        ItemsActivity screen = launch(ItemsActivity.class, intent(ItemsActivity.class));
        waitFor(() -> texts(screen).contains("Martillo"));
    }
}

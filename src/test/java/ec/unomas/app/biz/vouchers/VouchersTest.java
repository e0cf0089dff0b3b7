package ec.unomas.app.biz.vouchers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Vouchers of the business: the list shows the stored vouchers. */
public class VouchersTest extends ScreenHarness {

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
        Business biz = administer("vouchersuser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8801");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("name", "Cupón diez");
        rec.put("code", "V10");
        rec.put("estado", "PENDIENTE");
        api.table("business/vouchers").add(rec);

        VouchersActivity screen = launch(VouchersActivity.class, intent(VouchersActivity.class));
        waitFor(() -> texts(screen).contains("Cupón diez"));
    }
}

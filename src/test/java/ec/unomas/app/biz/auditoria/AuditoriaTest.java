package ec.unomas.app.biz.auditoria;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Audit log of the business: the list shows the employees' logged actions. */
public class AuditoriaTest extends ScreenHarness {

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
        Business biz = administer("auditoriauser");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8901");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("description", "Editó el producto Martillo");
        rec.put("employee_id", "8902");
        Map<String, Object> employee = new LinkedHashMap<>();
        employee.put("id", "8902");
        employee.put("first_name", "Elena");
        employee.put("last_name", "Vera");
        employee.put("gender", "f");
        employee.put("city", Map.of("id", "1", "name", "Quito"));
        employee.put("country", Map.of("id", "1", "name", "Ecuador", "ext", "593"));
        employee.put("department", Map.of("id", "1", "name", "Ventas"));
        employee.put("tipoidentificacion", Map.of("id", "1", "code", "CED", "name", "Cédula"));
        api.table("employees").add(employee);
        api.table("auditoria").add(rec);

        AuditoriaActivity screen = launch(AuditoriaActivity.class, intent(AuditoriaActivity.class));
        waitFor(() -> texts(screen).contains("Editó el producto Martillo"));
    }
}

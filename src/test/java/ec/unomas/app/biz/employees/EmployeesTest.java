package ec.unomas.app.biz.employees;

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

/** Employees of the business: the list shows each employee with the post. */
public class EmployeesTest extends ScreenHarness {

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
        String username = "employeesuser";
        Business biz = administer(username);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8921");
        rec.put("biz_id", biz.getId());
        rec.put("business_id", biz.getId());
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("cargo", "BODEGUERO");
        rec.put("title", "Sr.");
        api.table("employees").add(rec);

        EmployeesActivity screen = launch(EmployeesActivity.class, intent(EmployeesActivity.class));
        waitFor(() -> texts(screen).contains("BODEGUERO"));
    }
}

package ec.unomas.app.biz;

import static org.junit.Assert.assertEquals;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** The business's about text, working hours and employees' accesses. */
public class BizInfoTest extends ScreenHarness {

    private static Business administer(String username, String typeCode) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode(typeCode);
        Business biz = new Business();
        biz.setId("73" + username.length());
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    /** Types the text in the latest input dialog and presses its positive button. */
    private static void answer(String text) {
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        box.getInputEditText().setText(text);
        box.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aboutSavesTheTextTyped() {
        Business biz = administer("acercauser", "tienda");
        AboutActivity screen = launch(AboutActivity.class, intent(AboutActivity.class));
        settle();
        ((EditText) screen.findViewById(R.id.about_us)).setText("Ferretería desde 1990");
        screen.findViewById(R.id.save_btn).performClick();
        waitFor(() -> api.received("business/about").size() == 1);
        assertEquals("Ferretería desde 1990", api.received("business/about").get(0).get("about_us"));
        assertEquals(biz.getId(), api.received("business/about").get(0).get("biz_id"));
    }

    @Test
    public void workingHoursListTheDaysWithTheirHours() {
        Business biz = administer("horariouser", "tienda");
        Map<String, Object> hours = new LinkedHashMap<>();
        hours.put("id", "7321");
        hours.put("biz_id", biz.getId());
        hours.put("business_id", biz.getId());
        List<Map<String, Object>> horario = new ArrayList<>();
        horario.add(new LinkedHashMap<>(Map.of("day", "Lunes",
                "horas", List.of(new LinkedHashMap<>(Map.of("start", "8", "end", "17")))))) ;
        hours.put("horario", horario);
        api.table("business/working_hours").add(hours);

        WorkingHoursActivity screen = launch(WorkingHoursActivity.class, intent(WorkingHoursActivity.class));
        waitFor(() -> texts(screen).stream().anyMatch(t -> t.startsWith("Lunes") && t.contains("8 - 17")));
    }

    @Test
    public void accessesListTheEmployeesAndARowOpensTheirPermissions() {
        Business biz = administer("accesosuser", "tienda");
        Map<String, Object> employee = new LinkedHashMap<>();
        employee.put("id", "7331");
        employee.put("biz_id", biz.getId());
        employee.put("business_id", biz.getId());
        employee.put("first_name", "Elena");
        employee.put("last_name", "Vera");
        employee.put("gender", "f");
        employee.put("city", Map.of("id", "1", "name", "Quito"));
        employee.put("country", Map.of("id", "1", "name", "Ecuador", "ext", "593"));
        employee.put("department", Map.of("id", "1", "name", "Ventas"));
        employee.put("tipoidentificacion", Map.of("id", "1", "code", "CED", "name", "Cédula"));
        api.table("employees").add(employee);

        AccesosActivity screen = launch(AccesosActivity.class, intent(AccesosActivity.class));
        waitFor(() -> ((ListView) screen.findViewById(R.id.list_employees)).getAdapter() != null
                && ((ListView) screen.findViewById(R.id.list_employees)).getAdapter().getCount() == 1);
        ListView list = screen.findViewById(R.id.list_employees);
        list.getAdapter().getView(0, null, list).performClick();
        android.content.Intent next = nextStarted();
        assertEquals(AccesosAllowActivity.class.getName(), next.getComponent().getClassName());
        AccesosAllowActivity allow = launch(AccesosAllowActivity.class, next);
        waitFor(() -> api.received("permission").size() == 1);
        assertEquals("7331", api.received("permission").get(0).get("employee_id"));
    }
}

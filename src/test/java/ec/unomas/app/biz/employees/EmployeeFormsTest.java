package ec.unomas.app.biz.employees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Employee forms: an account found is hired into a department, viewed, edited, archived and restored. */
public class EmployeeFormsTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId("7611");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    private static Map<String, Object> department(String id, String name) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("biz_id", "7611");
        d.put("name", name);
        api.table("departments").add(d);
        return d;
    }

    private static Map<String, Object> employee(String userId, String archived) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8931");
        rec.put("biz_id", "7611");
        rec.put("business_id", "7611");
        rec.put("user_id", userId);
        rec.put("first_name", "Ana");
        rec.put("last_name", "Mora");
        rec.put("cargo", "CAJERA");
        rec.put("identification", "1712345678");
        rec.put("email", "ana@correo.ec");
        rec.put("mobile", "0991234567");
        rec.put("type", "fijo");
        rec.put("gender", "f");
        rec.put("estado_civil", "soltera");
        rec.put("date_of_birth", "1990-01-01");
        rec.put("photo", "");
        rec.put("is_archive", archived);
        rec.put("in_front", "0");
        rec.put("hijos", "0");
        rec.put("age", "34");
        rec.put("sueldo", "500");
        rec.put("horas_semana", "40");
        api.table("employees").add(rec);
        return rec;
    }

    @Test
    public void anAccountFoundIsHiredIntoADepartment() {
        administer("employer");
        department("41", "VENTAS");
        Map<String, Object> worker = api.addUser("trabajador", "secreto1", "0995556667", "other-device");
        EmployeesActivity list = launch(EmployeesActivity.class, intent(EmployeesActivity.class));
        list.searchAccount("trabajador");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddEmployeeActivity add = launch(AddEmployeeActivity.class, nextStarted());
        add.findViewById(R.id.department_btn).performClick();
        waitFor(() -> add.getSupportFragmentManager().findFragmentByTag("select_department") != null);
        DialogFragment pick = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("select_department");
        ListView departments = pick.getView().findViewById(R.id.list_departments);
        waitFor(() -> departments.getAdapter() != null && departments.getAdapter().getCount() > 0);
        for (int i = 0; i < departments.getAdapter().getCount(); i++) {
            View row = departments.getAdapter().getView(i, null, departments);
            if (texts(row).contains("VENTAS")) row.performClick();
        }
        ((EditText) add.findViewById(R.id.identification_txt)).setText("1712345678");
        ((EditText) add.findViewById(R.id.cargo_txt)).setText("VENDEDOR");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("employees/store").isEmpty());
        Map<String, String> sent = api.received("employees/store").get(0);
        assertEquals("VENDEDOR", sent.get("cargo"));
        assertEquals("41", sent.get("department_id"));
        assertEquals("7611", sent.get("biz_id"));
        assertEquals(String.valueOf(worker.get("id")), sent.get("user_id"));
        waitFor(add::isFinishing);
    }

    @Test
    public void anEmployeeIsViewedAndEdited() {
        administer("employeeeditor");
        department("42", "CAJA");
        Map<String, Object> worker = api.addUser("cajera", "secreto1", "0995556668", "other-device");
        Map<String, Object> rec = employee(String.valueOf(worker.get("id")), "0");
        rec.put("department_id", "42");
        EmployeesActivity list = launch(EmployeesActivity.class, intent(EmployeesActivity.class));
        ListView rows = list.findViewById(R.id.list_employees);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).performClick();
        ViewEmployeeActivity view = launch(ViewEmployeeActivity.class, nextStarted());
        ListView info = view.findViewById(R.id.list_data);
        boolean shown = false;
        for (int i = 0; i < info.getAdapter().getCount(); i++) shown |= texts(info.getAdapter().getView(i, null, info)).contains("CAJERA");
        assertTrue(shown);
        shadowOf(view).clickMenuItem(R.id.action_edit);
        EditEmployeeActivity edit = launch(EditEmployeeActivity.class, nextStarted());
        ((EditText) edit.findViewById(R.id.cargo_txt)).setText("SUPERVISORA");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> !api.received("employees/update").isEmpty());
        Map<String, String> sent = api.received("employees/update").get(0);
        assertEquals("SUPERVISORA", sent.get("cargo"));
        assertEquals("8931", sent.get("emp_id"));
    }

    @Test
    public void departmentsAreListedAndAdded() {
        administer("deptowner");
        department("43", "BODEGA");
        DepartmentsActivity screen = launch(DepartmentsActivity.class, intent(DepartmentsActivity.class));
        waitFor(() -> texts(screen).contains("BODEGA"));
        shadowOf(screen).clickMenuItem(R.id.action_add);
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();
        box.getInputEditText().setText("COMPRAS");
        box.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !api.received("departments/store").isEmpty());
        assertEquals("COMPRAS", api.received("departments/store").get(0).get("name"));
        assertEquals("7611", api.received("departments/store").get(0).get("biz_id"));
    }

    @Test
    public void anArchivedEmployeeIsShownAndRestored() {
        administer("archiver");
        Map<String, Object> worker = api.addUser("archivada", "secreto1", "0995556669", "other-device");
        department("44", "LIMPIEZA");
        Map<String, Object> rec = employee(String.valueOf(worker.get("id")), "1");
        rec.put("department_id", "44");
        rec.put("photo", "ana.jpg");
        EmployeesActivity employees = launch(EmployeesActivity.class, intent(EmployeesActivity.class));
        shadowOf(employees).clickMenuItem(R.id.action_archives);
        ArchivedEmployeesActivity screen = launch(ArchivedEmployeesActivity.class, nextStarted());
        ListView rows = screen.findViewById(R.id.list_employees);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.avatar).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("view_employee") != null);
        DialogFragment card = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("view_employee");
        assertTrue(card.getView() != null);
        assertTrue(texts(card.getView()).stream().anyMatch(t -> t.endsWith("CAJERA")));
        card.dismiss();
        row.findViewById(R.id.restore_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !api.received("employees/restore").isEmpty());
        assertEquals("8931", api.received("employees/restore").get(0).get("emp_id"));
    }

    private static java.util.List<String> texts(View view) {
        java.util.List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}

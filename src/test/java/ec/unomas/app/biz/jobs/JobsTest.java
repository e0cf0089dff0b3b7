package ec.unomas.app.biz.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Job vacancies of the business: the list and the add form. */
public class JobsTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("tienda");
        Business biz = new Business();
        biz.setId(String.valueOf(7100 + username.length()));
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void aNewVacancyIsSavedAndListed() {
        Business biz = administer("javier");
        JobsActivity jobs = launch(JobsActivity.class, intent(JobsActivity.class));
        settle();
        shadowOf(jobs).clickMenuItem(R.id.action_add);
        AddJobActivity add = launch(AddJobActivity.class, nextStarted());
        ((EditText) add.findViewById(R.id.cargo)).setText("Cajero");
        ((EditText) add.findViewById(R.id.description_txt)).setText("Atención en caja");
        ((EditText) add.findViewById(R.id.cantidad)).setText("2");
        ((EditText) add.findViewById(R.id.salary)).setText("450");
        add.findViewById(R.id.save_btn).performClick();

        waitFor(add::isFinishing);
        Map<String, String> sent = api.received("jobs/store").get(0);
        assertEquals(biz.getId(), sent.get("biz_id"));
        assertEquals("Cajero", sent.get("cargo"));
        assertEquals("2", sent.get("cantidad"));
        waitFor(() -> texts(jobs).contains("Cajero (2)"));
    }
}

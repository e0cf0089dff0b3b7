package ec.unomas.app.biz.members;

import static org.junit.Assert.assertEquals;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Members of the organization: the list shows the stored members and the add action sends the username. */
public class MembersTest extends ScreenHarness {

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
    public void theListShowsTheMembersAndAddSendsTheUsername() {
        Business biz = administer("miembrosuser", "org");
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("id", "7302");
        member.put("business_id", biz.getId());
        member.put("first_name", "Rosa");
        member.put("last_name", "Tapia");
        api.table("business/members").add(member);

        MembersActivity screen = launch(MembersActivity.class, intent(MembersActivity.class));
        waitFor(() -> texts(screen).contains("Rosa Tapia"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answer("miembronuevo");
        String path = "business/" + biz.getId() + "/members/store";
        waitFor(() -> api.received(path).size() == 1);
        assertEquals("miembronuevo", api.received(path).get(0).get("username"));
    }
}

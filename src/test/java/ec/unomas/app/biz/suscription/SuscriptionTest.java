package ec.unomas.app.biz.suscription;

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

/** The business's subscription: the screen shows its plan, price, state and expiry. */
public class SuscriptionTest extends ScreenHarness {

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
    public void theScreenShowsTheStoredSubscription() {
        Business biz = administer("suscripcionuser", "tienda");
        Map<String, Object> sus = new LinkedHashMap<>();
        sus.put("id", "7311");
        sus.put("biz_id", biz.getId());
        sus.put("business_id", biz.getId());
        sus.put("name", "Plan Anual");
        sus.put("price", "120");
        sus.put("estado", "ACTIVO");
        sus.put("expire", "2030-01-31");
        api.table("business/suscription").add(sus);

        SuscriptionActivity screen = launch(SuscriptionActivity.class, intent(SuscriptionActivity.class));
        waitFor(() -> texts(screen).stream().anyMatch(t -> t.contains("Plan Anual")));
        waitFor(() -> texts(screen).stream().anyMatch(t -> t.contains("2030-01-31")));
    }
}

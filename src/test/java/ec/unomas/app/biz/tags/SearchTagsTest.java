package ec.unomas.app.biz.tags;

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

/** Search tags of the business: add sends the tag and lists it; a long press deletes it. */
public class SearchTagsTest extends ScreenHarness {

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
    public void aTagAddedIsListedAndALongPressDeletesIt() {
        Business biz = administer("etiquetasuser", "tienda");
        SearchTagsActivity screen = launch(SearchTagsActivity.class, intent(SearchTagsActivity.class));
        settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answer("ferretería");
        String base = "business/" + biz.getId() + "/tags";
        waitFor(() -> api.received(base + "/store").size() == 1);
        assertEquals("ferretería", api.received(base + "/store").get(0).get("value"));
        waitFor(() -> texts(screen).contains("ferretería"));

        android.widget.ListView list = screen.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> api.received(base + "/destroy").size() == 1);
        waitFor(() -> !texts(screen).contains("ferretería"));
    }
}

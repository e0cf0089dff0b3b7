package ec.unomas.app.biz.rooms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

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
import ec.unomas.app.utils.SessionManager;

/** Room forms: a room is given to an account found by name, and a stay is opened and edited. */
public class RoomFormsTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("burdel");
        Business biz = new Business();
        biz.setId("7311");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    @Test
    public void aRoomIsGivenToTheAccountFound() {
        administer("roomowner");
        Map<String, Object> guest = api.addUser("huesped", "secreto1", "0991112223", "other-device");
        CuartosActivity rooms = launch(CuartosActivity.class, intent(CuartosActivity.class));
        rooms.searchAccount("huesped");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AddCuartoActivity add = launch(AddCuartoActivity.class, nextStarted());
        ((EditText) add.findViewById(R.id.nro_txt)).setText("7");
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("cuartos/store").isEmpty());
        Map<String, String> sent = api.received("cuartos/store").get(0);
        assertEquals("7", sent.get("nro"));
        assertEquals("7311", sent.get("biz_id"));
        assertEquals(String.valueOf(guest.get("id")), sent.get("user_id"));
        waitFor(add::isFinishing);
    }

    @Test
    public void aStayIsShownAndItsNumberChanged() {
        administer("roomeditor");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8521");
        rec.put("biz_id", "7311");
        rec.put("business_id", "7311");
        rec.put("user_id", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("_id"));
        rec.put("nro", "12");
        rec.put("from", "2024-05-01 20:00");
        rec.put("until", "2024-05-01 22:00");
        api.table("cuartos").add(rec);
        launch(CuartosActivity.class, intent(CuartosActivity.class));

        ViewRoomActivity view = launch(ViewRoomActivity.class,
                intent(ViewRoomActivity.class).putExtra("cuarto_id", "8521").putExtra("title", "12"));
        waitFor(() -> texts(view).contains("roomeditor"));
        shadowOf(view).clickMenuItem(R.id.action_edit);
        EditCuartoActivity edit = launch(EditCuartoActivity.class, nextStarted());
        assertEquals("12", ((EditText) edit.findViewById(R.id.nro_txt)).getText().toString());
        ((EditText) edit.findViewById(R.id.nro_txt)).setText("14");
        edit.findViewById(R.id.update_btn).performClick();
        waitFor(() -> !api.received("cuartos/update").isEmpty());
        assertEquals("14", api.received("cuartos/update").get(0).get("nro"));
        waitFor(edit::isFinishing);
    }
}

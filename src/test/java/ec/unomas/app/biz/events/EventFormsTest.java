package ec.unomas.app.biz.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.BusinessType;

/** Event forms: an event is published with its photo, edited from the list, and its assistants listed. */
public class EventFormsTest extends ScreenHarness {

    private static Business administer(String username) {
        signIn(username);
        BusinessType type = new BusinessType();
        type.setCode("discoteca");
        Business biz = new Business();
        biz.setId("7711");
        biz.setName("Negocio de " + username);
        biz.setBusinessType(type);
        biz.setBizOwner(true);
        biz.setPermission(new ArrayList<>());
        ((UNOMAS) RuntimeEnvironment.getApplication()).myBiz = biz;
        return biz;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EventsActivity listWith(String title) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", "8611");
        rec.put("biz_id", "7711");
        rec.put("business_id", "7711");
        rec.put("title", title);
        rec.put("description", "Música en vivo");
        rec.put("fecha", "2030-05-01 20:00:00");
        rec.put("precio_entrada", "5");
        rec.put("lat", "-0.18");
        rec.put("lng", "-78.46");
        rec.put("photo", "feria.jpg");
        api.table("business/events").add(rec);
        EventsActivity screen = launch(EventsActivity.class, intent(EventsActivity.class));
        waitFor(() -> find(screen.getWindow().getDecorView(), title) != null);
        return screen;
    }

    @Test
    public void anEventIsPublishedWithItsPhoto() throws Exception {
        administer("eventmaker");
        EventsActivity list = launch(EventsActivity.class, intent(EventsActivity.class));
        shadowOf(list).clickMenuItem(R.id.action_add);
        AddEventActivity add = launch(AddEventActivity.class, nextStarted());
        File image = File.createTempFile("evento", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        add.photoSelected(Uri.fromFile(image));
        ((EditText) add.findViewById(R.id.title)).setText("Noche de salsa");
        ((EditText) add.findViewById(R.id.description_txt)).setText("Orquesta en vivo");
        ((EditText) add.findViewById(R.id.precio_entrada)).setText("10");
        add.setEventLocation(new LatLng(-0.18, -78.46));
        add.setEventDate("2030-06-01");
        add.findViewById(R.id.event_time_btn).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.save_btn).performClick();
        waitFor(() -> !api.received("business/events/add").isEmpty());
        Map<String, String> sent = api.received("business/events/add").get(0);
        assertEquals("NOCHE DE SALSA", sent.get("title"));
        assertEquals("7711", sent.get("biz_id"));
        assertEquals(image.getName(), api.received("uploads/image").get(0).get("filename"));
        assertEquals(false, sent.get("photo").isEmpty());
    }

    @Test
    public void anEventIsEditedFromTheList() {
        administer("eventeditor");
        EventsActivity list = listWith("Feria de verano");
        View row = find(list.getWindow().getDecorView(), "Feria de verano");
        while (row.findViewById(R.id.menu_more) == null) row = (View) row.getParent();
        row.findViewById(R.id.menu_more).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> find(menu.getWindow().getDecorView(), list.getString(R.string.edit)) != null);
        View edit = find(menu.getWindow().getDecorView(), list.getString(R.string.edit));
        ((View) edit.getParent()).performClick();
        EditEventActivity form = launch(EditEventActivity.class, nextStarted());
        ((EditText) form.findViewById(R.id.title)).setText("Feria de invierno");
        form.findViewById(R.id.update_btn).performClick();
        waitFor(() -> !api.received("business/events/update").isEmpty());
        Map<String, String> sent = api.received("business/events/update").get(0);
        assertEquals("8611", sent.get("event_id"));
        assertEquals("FERIA DE INVIERNO", sent.get("title").toUpperCase());
    }

    @Test
    public void theAssistantsOfAnEventAreListed() {
        administer("eventhost");
        Map<String, Object> guest = api.addUser("asistente", "secreto1", "0997778889", "other-device");
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", "9611");
        ticket.put("event_id", "8611");
        ticket.put("user_id", guest.get("id"));
        ticket.put("cantidad", "2");
        api.table("events/tickets").add(ticket);
        EventsActivity list = listWith("Concierto");
        View row = find(list.getWindow().getDecorView(), "Concierto");
        while (row.findViewById(R.id.assistants) == null) row = (View) row.getParent();
        row.findViewById(R.id.assistants).performClick();
        AssistantsActivity screen = launch(AssistantsActivity.class, nextStarted());
        waitFor(() -> texts(screen).stream().anyMatch(t -> t.contains(String.valueOf(guest.get("first_name")))));
    }
}

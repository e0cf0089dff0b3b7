package ec.unomas.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Vehiculo;
import ec.unomas.app.tracking.area.RestringirAreaActivity;
import ec.unomas.app.tracking.auditoria.AuditoriaActivity;
import ec.unomas.app.tracking.bills.BillsTrackingActivity;
import ec.unomas.app.tracking.commands.TrackingSendCommandsActivity;
import ec.unomas.app.tracking.config.TrackingConfigActivity;
import ec.unomas.app.tracking.historial.TrackingHistoryActivity;
import ec.unomas.app.tracking.notifications.TrackingNotificationsActivity;
import ec.unomas.app.tracking.report.TrackingReportActivity;
import ec.unomas.app.tracking.rutas.RutasActivity;
import ec.unomas.app.tracking.suscription.SuscriptionVehicleActivity;
import ec.unomas.app.tracking.users.TrackingUsersActivity;
import ec.unomas.app.tracking.vehicle.EditVehicleActivity;
import ec.unomas.app.tracking.vehicle.VehicleActivity;

/** The vehicle administration and each module it opens, for the car in unomas.currentCar. */
public class TrackingTest extends ScreenHarness {

    private static String idOf(String username) {
        for (Map<String, Object> u : api.table("users")) {
            if (username.equals(u.get("username"))) return String.valueOf(u.get("id"));
        }
        throw new AssertionError(username);
    }

    /** The car TrackingVehicleActivity's launch button leaves in unomas.currentCar. */
    private static Vehiculo car(String ownerId) {
        Vehiculo car = new Vehiculo();
        car.setId("4711");
        car.setUserId(ownerId);
        car.setName("Camioneta");
        car.setMarca("Chevrolet");
        car.setImei("359710000000001");
        car.setPhone("0991234567");
        car.setPassword("123456");
        car.setEstado("A");
        car.setPhoto("");
        car.setOperadora("Claro");
        ((UNOMAS) RuntimeEnvironment.getApplication()).currentCar = car;
        return car;
    }

    /** A record as the stand-in stores what a write sends. */
    private static Map<String, Object> record(String table, String... pairs) {
        Map<String, Object> rec = new LinkedHashMap<>();
        String id = String.valueOf(70000 + api.table(table).size());
        rec.put("id", id);
        rec.put("_id", id);
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        rec.put("created_at", "2024-05-02 10:00:00");
        api.table(table).add(rec);
        return rec;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = launch(screen, intent(screen));
        settle();
        return activity;
    }

    /** The row of a list that shows the text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError(text);
    }

    private static final List<Class<?>> OWNER_MODULES = List.of(VehicleActivity.class, TrackingUsersActivity.class,
            AuditoriaActivity.class, TrackingHistoryActivity.class, RestringirAreaActivity.class,
            TrackingNotificationsActivity.class, TrackingSendCommandsActivity.class, TrackingConfigActivity.class,
            RutasActivity.class, TrackingReportActivity.class);

    @Test
    public void theOwnerOpensEveryModule() {
        signIn("tomas");
        car(idOf("tomas"));
        AdminVehicleActivity admin = open(AdminVehicleActivity.class);
        GridView grid = admin.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null);

        assertEquals(OWNER_MODULES.size(), grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
            Intent next = nextStarted();
            assertEquals(OWNER_MODULES.get(i).getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(OWNER_MODULES.get(i).asSubclass(Activity.class), next).setup();
            settle();
        }
    }

    @Test
    public void anotherUserSeesOnlyTheModulesGranted() {
        signIn("ursula");
        car("1");
        Map<String, Object> historial = record("modules", "code", "historial", "name", "Historial");
        Map<String, Object> config = record("modules", "code", "config", "name", "Configuración");
        record("tracking/permission", "vehicle_id", "4711", "module_id", (String) historial.get("id"), "access", "true");
        record("tracking/permission", "vehicle_id", "4711", "module_id", (String) config.get("id"), "access", "false");
        AdminVehicleActivity admin = open(AdminVehicleActivity.class);
        GridView grid = admin.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null);

        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(TrackingHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theVehicleShowsItsDataAndOpensItsEditForm() {
        signIn("valeria");
        car(idOf("valeria"));
        VehicleActivity vehicle = open(VehicleActivity.class);
        assertTrue(texts(vehicle).containsAll(List.of("Camioneta", "Chevrolet", "359710000000001")));

        shadowOf(vehicle).clickMenuItem(R.id.action_edit);
        Intent next = nextStarted();
        assertEquals(EditVehicleActivity.class.getName(), next.getComponent().getClassName());
        EditVehicleActivity edit = launch(EditVehicleActivity.class, next);
        assertTrue(texts(edit).contains("Camioneta"));
    }

    @Test
    public void theAuditListsWhatWasDoneWithTheVehicle() {
        signIn("walter");
        car(idOf("walter"));
        record("tracking/auditoria", "vehicle_id", "4711", "user_id", idOf("walter"), "action", "ENGINE",
                "description", "Apagó el motor");
        AuditoriaActivity audit = open(AuditoriaActivity.class);

        waitFor(() -> texts(audit).contains("Apagó el motor"));
    }

    @Test
    public void theUsersListShowsWhoFollowsTheVehicle() {
        signIn("ximena");
        car(idOf("ximena"));
        record("tracking/users", "vehicle_id", "4711", "first_name", "Rosa", "last_name", "Pérez", "email", "rosa@correo.ec");
        TrackingUsersActivity users = open(TrackingUsersActivity.class);

        waitFor(() -> texts(users).stream().anyMatch(t -> t.contains("Rosa")));
    }

    @Test
    public void aCommandIsSentAfterItsConfirmation() {
        signIn("yolanda");
        car(idOf("yolanda"));
        TrackingSendCommandsActivity commands = open(TrackingSendCommandsActivity.class);
        ListView list = findList(commands.getWindow().getDecorView());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        row(list, commands.getString(R.string.commands_1)).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> !api.received("tracking/commands/send").isEmpty());
        Map<String, String> sent = api.received("tracking/commands/send").get(api.received("tracking/commands/send").size() - 1);
        assertEquals("4711", sent.get("vehicle_id"));
        assertEquals("help me", sent.get("command"));
    }

    @Test
    public void theSubscriptionShowsItsPlanAndItsBills() {
        signIn("zoila");
        car(idOf("zoila"));
        record("tracking/subscription", "vehicle_id", "4711", "name", "Plan Básico", "price", "10", "payment", "MENSUAL",
                "payment_each", "1", "estado", "ACTIVO", "type", "GPS");
        record("tracking/bills", "vehicle_id", "4711", "number", "F-0001", "total", "10.00", "created", "2024-05-01");
        SuscriptionVehicleActivity subscription = open(SuscriptionVehicleActivity.class);
        waitFor(() -> texts(subscription).stream().anyMatch(t -> t.contains("Plan Básico")));

        BillsTrackingActivity bills = open(BillsTrackingActivity.class);
        waitFor(() -> texts(bills).stream().anyMatch(t -> t.contains("F-0001")));
    }

    @Test
    public void theTrackersListWhoListensToTheUser() {
        signIn("adela");
        record("tracking/listeners", "user_id", idOf("adela"), "fullname", "Bruno Díaz", "username", "bruno");
        TrackersActivity trackers = open(TrackersActivity.class);

        waitFor(() -> texts(trackers).stream().anyMatch(t -> t.contains("Bruno Díaz")));
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}

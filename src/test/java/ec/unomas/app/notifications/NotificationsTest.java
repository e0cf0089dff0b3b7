/*
 * Robolectric tests for how notifications reach the user. They cover rows that
 * NotificationsActivity lists from notifications recorded in the api, and push messages handed
 * straight to MyFirebaseMessagingService while MainActivity is reported as the running task. They
 * also cover the confirm flow, whose dialogs pick an album and post to a cuartos or eventos
 * confirm endpoint. Push tests either unwrap the posted notification's content intent and launch
 * the activity it names, or idle the main looper past the one-second delay and look for Main's
 * MaterialDialog with the push title. pushWhileOpen is shared with MarkReadAndDenyTest.
 */
package ec.unomas.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.MyFirebaseMessagingService;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;
import ec.unomas.app.games.ContestActivity;
import ec.unomas.app.models.Album;
import ec.unomas.app.tracking.TrackingVehicleActivity;

/** The notifications screen lists what the user was sent; a push message opens its screen. */
public class NotificationsTest extends ScreenHarness {

    @Test
    public void aNotificationIsListed() {
        // The user is added before signing in so that its id can fill the notification's user_id.
        Map<String, Object> me = api.addUser("sara", "secreto1", "0995556677", "test-device");
        Map<String, Object> n = record("notifications", "id", "n-sara", "_id", "n-sara", "user_id", me.get("id"),
                "title", "Bienvenida", "description", "Tu cuenta está lista", "type", "system",
                "created_at", "2024-01-01 10:00:00");
        signIn("sara");
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));

        // The texts are joined with spaces and matched as a substring, so the description passes
        // whether it is a view's whole text or part of a longer one.
        waitFor(() -> String.join(" ", texts(screen)).contains("Tu cuenta está lista"));
    }

    @Test
    public void aMalformedNotificationHidesNoneAfterIt() {
        signIn("sara");
        record("notifications", "id", "n-bien", "_id", "n-bien", "user_id", idOfUser("sara"),
                "title", "Bienvenida", "description", "Tu cuenta está lista", "created_at", "2024-01-01 10:00:00");
        // Listed first, newest first: its data holds a text where an object belongs.
        record("notifications", "id", "n-mal", "_id", "n-mal", "user_id", idOfUser("sara"),
                "title", "Aviso", "description", "Aviso roto", "created_at", "2024-01-02 10:00:00",
                "data", List.of("confirm"));
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));

        // Passing shows that the newer row, whose data is a list holding a plain string instead of
        // the single-key maps that confirm rows use, does not keep the older well-formed row from
        // being listed.
        waitFor(() -> texts(screen).contains("Tu cuenta está lista"));
    }

    /** Main is open, as Android reports it while the user is in the app, when the push message arrives. */
    static MainActivity pushWhileOpen(Map<String, String> data) {
        // Main is launched first because its component name has to be the base activity of the
        // reported task.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = main.getComponentName();
        // The shadow ActivityManager reports one running task whose base is Main, the state that
        // the method's comment describes as the user being in the app.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // setupService takes the service through its creation before onMessageReceived is called;
        // the RemoteMessage carries only data entries and no notification payload.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("unomas@fcm")
                .setData(data).build());
        return main;
    }

    @Test
    public void aContestPushOpensThatContest() {
        signIn("gina");
        api.table("concursos").add(new LinkedHashMap<>(Map.of("id", "558", "name", "Concurso de dibujo",
                "description", "El mejor dibujo gana", "estado", "INICIADO", "price", "10", "type", "images", "portada", "")));
        MainActivity main = pushWhileOpen(Map.of("title", "Concurso", "description", "Hay un nuevo participante",
                "module", "concursos", "ref_id", "558"));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's PendingIntent is unwrapped to the Intent it was built
        // from, and that Intent is launched as if the user had tapped it; get(0) throws unless the
        // push posted a system notification while Main is reported open.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ContestActivity contest = launch(ContestActivity.class, tapped);

        // The contest's description appearing shows that ref_id "558" went through the
        // notification intent to the contest row with id "558".
        waitFor(() -> texts(contest).contains("El mejor dibujo gana"));
    }

    @Test
    public void aVehiclePushOpensTheVehicleAtItsSpeed() {
        signIn("gina");
        // The device is placed at the same coordinates that the push sends.
        standAt(-0.18, -78.47);
        MainActivity main = pushWhileOpen(Map.of("title", "Mi auto", "description", "En movimiento", "module", "vehicle",
                "name", "Mi auto", "photo", "", "lat", "-0.18", "lng", "-78.47", "speed", "42.5"));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        TrackingVehicleActivity vehicle = launch(TrackingVehicleActivity.class, tapped);

        // The push's speed "42.5" has to appear as "a 42.5 km/h", so the value passes from the
        // data map through the intent unchanged.
        waitFor(() -> String.join(" ", texts(vehicle)).contains("a 42.5 km/h"));
    }

    @Test
    public void aPushWhileTheAppIsOpenShowsItsTitleInMain() {
        signIn("gina");
        pushWhileOpen(Map.of("title", "Oferta del día", "description", "Pan a mitad de precio", "module", "notification"));
        // settle runs the pending work first; the 1100 ms idle that follows then moves the looper
        // clock past the one-second delay, with 100 ms to spare.
        settle();
        // MainActivity shows the message a second after it arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Oferta del día".equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));
    }

    @Test
    public void aPushWhileTheAppIsOpenIsShownOnce() {
        signIn("gina");
        pushWhileOpen(Map.of("title", "Oferta del día", "description", "Pan a mitad de precio", "module", "notification"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Counting every dialog shown with this title, not only the latest one, is what catches
        // the message being shown twice.
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog
                && "Oferta del día".equals(String.valueOf(((MaterialDialog) d).getTitleView().getText()))).count();
        assertEquals(1, shown);
    }

    @Test
    public void aPushWithoutDescriptionWhileTheAppIsOpenShowsItsTitle() {
        signIn("gina");
        // With no description key in the map, the title alone still has to reach the dialog.
        pushWhileOpen(Map.of("title", "Oferta del día", "module", "notification"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Oferta del día".equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));
    }

    @Test
    public void aRoomToConfirmOffersToChooseItsAlbum() {
        signIn("sara");
        // The data list holds one single-key map per field (module, type, ref_id); type "cuartos"
        // with ref_id "12" is the pair that leads to the cuartos/12/confirm request in the next
        // test.
        record("notifications", "id", "n-cuarto", "_id", "n-cuarto", "user_id", idOfUser("sara"),
                "title", "Confirmar cuarto", "description", "Confirme el cuarto 12", "created_at", "2024-01-01 10:00:00",
                "data", List.of(Map.of("module", "confirm"), Map.of("type", "cuartos"), Map.of("ref_id", "12")));
        // Two albums of sara's differ in name and is_public; the album list opened later has to
        // hold exactly one, "Cuarto 12".
        for (String[] album : new String[][]{{"Cuarto 12", "0"}, {"Vacaciones", "1"}}) {
            api.table("albums").add(new LinkedHashMap<>(Map.of("id", album[0], "_id", album[0], "user_id", idOfUser("sara"),
                    "name", album[0], "is_public", album[1])));
        }
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(screen).contains("Confirme el cuarto 12"));

        // findViewById returns the first item view, which here is the row of the only
        // notification.
        tap(screen.findViewById(R.id.item));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(textsIn(confirm.getWindow().getDecorView()).contains("Ver álbum"));
        tap(confirm.findViewById(R.id.album_btn));
        MaterialDialog albums = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The title is compared with the string resource rather than a literal, so the check
        // follows the device's language.
        assertEquals(screen.getString(R.string.select_album), albums.getTitleView().getText().toString());
        ListView list = (ListView) albums.findViewById(R.id.list_albums);
        // The adapter is checked only after it is set, so the count is not read from a null
        // adapter.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cuarto 12", ((Album) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void anAlbumPickedForARoomIsNotSentWithTheNextConfirmation() {
        signIn("sara");
        // The event notification is older, 09:00 against 10:00, so it is listed after the room
        // notification; it carries type eventos and ref_id 7.
        record("notifications", "id", "n-evento", "_id", "n-evento", "user_id", idOfUser("sara"),
                "title", "Confirmar evento", "description", "Confirme el evento 7", "created_at", "2024-01-01 09:00:00",
                "data", List.of(Map.of("module", "confirm"), Map.of("type", "eventos"), Map.of("ref_id", "7")));
        record("notifications", "id", "n-cuarto", "_id", "n-cuarto", "user_id", idOfUser("sara"),
                "title", "Confirmar cuarto", "description", "Confirme el cuarto 12", "created_at", "2024-01-01 10:00:00",
                "data", List.of(Map.of("module", "confirm"), Map.of("type", "cuartos"), Map.of("ref_id", "12")));
        api.table("albums").add(new LinkedHashMap<>(Map.of("id", "Cuarto 12", "_id", "Cuarto 12", "user_id", idOfUser("sara"),
                "name", "Cuarto 12", "is_public", "0")));
        NotificationsActivity screen = launch(NotificationsActivity.class, intent(NotificationsActivity.class));
        waitFor(() -> texts(screen).contains("Confirme el evento 7"));

        // rowOf finds the row by its description, so the tap lands on the room and not on
        // whichever row comes first.
        tap(rowOf(screen.findViewById(android.R.id.content), "Confirme el cuarto 12").findViewById(R.id.item));
        MaterialDialog room = (MaterialDialog) ShadowDialog.getLatestDialog();
        tap(room.findViewById(R.id.album_btn));
        ListView list = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_albums);
        waitFor(() -> list.getAdapter() != null);
        // A new view for position 0 is clicked, picking "Cuarto 12", the only album shared with
        // the room.
        list.getAdapter().getView(0, null, list).performClick();
        // The room dialog kept from before is used here, because the latest dialog is now the
        // album picker.
        tap(room.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("cuartos/12/confirm").size() == 1);
        assertEquals("Cuarto 12", api.received("cuartos/12/confirm").get(0).get("album_id"));

        // The event row is looked up again after the confirmation, in case the list was drawn
        // anew.
        waitFor(() -> rowOf(screen.findViewById(android.R.id.content), "Confirme el evento 7") != null);
        tap(rowOf(screen.findViewById(android.R.id.content), "Confirme el evento 7").findViewById(R.id.item));
        tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        waitFor(() -> api.received("eventos/7/confirm").size() == 1);
        // The event's confirmation carries no album_id, so the album picked for the room was not
        // kept for the next confirmation.
        assertNull(api.received("eventos/7/confirm").get(0).get("album_id"));
    }
}

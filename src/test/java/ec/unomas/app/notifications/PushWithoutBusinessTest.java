/*
 * Checks that a push with module "notification" and no business data shows a MaterialDialog titled
 * with the push title, with no text equal to R.string.go in its view. The push is handed to
 * MyFirebaseMessagingService while Main is the reported running task, on a screen fixed at 360 by
 * 740 dp.
 */
package ec.unomas.app.notifications;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.MyFirebaseMessagingService;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A push of no business that arrives while Main is open. */
@Config(qualifiers = "w360dp-h740dp")
public class PushWithoutBusinessTest extends ScreenHarness {

    @Test
    public void aPushWithNoBusinessOffersNoIr() {
        signIn("gina");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Same setup as NotificationsTest.pushWhileOpen, written out here: one running task whose
        // base activity is Main.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("unomas@fcm")
                .setData(Map.of("title", "Aviso", "description", "Mantenimiento a las 22h", "module", "notification")).build());
        // Moves the main looper clock 1100 ms, past the one-second delay before Main shows the
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Aviso".equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Every text in the dialog's custom view is compared with the resource string, so the
        // check holds in any language.
        assertFalse(textsIn(dialog.getView()).contains(main.getString(R.string.go)));
    }
}

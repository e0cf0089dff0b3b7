/*
 * Runs the payment of a finished taxi ride from the push message the rider receives. The test
 * seeds a driver's taxi, a ride with its fare and a rider's short balance, then feeds a
 * taxi_payment push to the messaging service. It pays from the box that opens three times: with a
 * wrong password, with too little money, and after a top-up. Each time it checks the toast, and at
 * the end it checks both wallets.
 */
package ec.unomas.app.wallets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ec.unomas.app.MainActivity;
import ec.unomas.app.MyFirebaseMessagingService;
import ec.unomas.app.R;
import ec.unomas.app.ScreenHarness;

/** A finished taxi ride paid by its rider from the payment push, to the driver of its taxi. */
public class TaxiPaymentTest extends ScreenHarness {

    /** Types the password in the payment box and taps Pagar; the toast that follows. */
    private static String pay(MaterialDialog box, String password) {
        ((EditText) box.findViewById(R.id.password)).setText(password);
        // Clears earlier toasts so the wait below sees only the toast caused by this tap;
        // otherwise the previous attempt's toast would end the wait at once.
        ShadowToast.reset();
        tap(box.getActionButton(DialogAction.POSITIVE));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theRidersPaymentNeedsHisPasswordAndBalanceAndGoesToTheDriver() {
        signIn("tomas");
        signIn("paula");
        // The taxi belongs to Tomás, and the push's user_id names him as the one to be paid.
        Map<String, Object> taxi = record("taxistas", "user_id", idOfUser("tomas"), "placa", "PBA-1234");
        // The fare is 4.50 USD, more than the rider's 3.00 balance below.
        Map<String, Object> ride = record("taxistas/requests", "user_id", idOfUser("paula"), "taxi_id", taxi.get("id"), "valor", "4.50", "moneda", "USD");
        Map<String, Object> wallet = record("wallet/amount", "user_id", idOfUser("paula"), "usd", "3.00");
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // Reports to the activity manager a running task whose base activity is this MainActivity,
        // the screen on which the push's box should open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // The data is built in two steps because Map.of takes at most ten pairs and the push needs
        // eleven.
        Map<String, String> push = new HashMap<>(Map.of("avatar", "", "gender", "m"));
        push.putAll(Map.of("title", "Viaje terminado", "description", "Pague su viaje", "module", "taxi_payment", "taxi_request_id", String.valueOf(ride.get("id")),
                "taxi_id", String.valueOf(taxi.get("id")), "valor", "4.50", "moneda", "USD", "user_id", idOfUser("tomas"), "name", "Tomás"));
        // Hands the built message straight to the service's receive method, as a delivered push
        // would.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("unomas@fcm").setData(push).build());
        // Advances the clock so any delayed work from the push handling runs before the box is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The latest dialog is only taken as the payment box once its title is the taxi payment
        // string.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && main.getString(R.string.taxi_payment)
                .equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText())));
        MaterialDialog box = (MaterialDialog) ShadowDialog.getLatestDialog();

        // The wrong password is refused before the balance is checked.
        assertEquals("La contraseña es incorrecta", pay(box, "otra"));
        // 3.00 is less than the 4.50 fare.
        assertEquals("Saldo insuficiente", pay(box, "secreto1"));
        wallet.put("usd", "10.00");
        assertEquals(main.getString(R.string.pagado), pay(box, "secreto1"));
        // 10.00 − 4.50 = 5.50 stays with the rider.
        assertEquals("5.50", wallet.get("usd"));
        // The driver's first wallet/amount row now holds the fare of 4.50.
        assertEquals("4.50", api.table("wallet/amount").stream().filter(w -> idOfUser("tomas").equals(w.get("user_id")))
                .findFirst().orElseThrow().get("usd"));
    }
}

/*
 * Drives the app's background pieces without a device: the messaging service gets hand-built data
 * messages, the sync and network receivers get their broadcasts through direct onReceive calls,
 * and the taximeter service is built, started and destroyed through Robolectric's service
 * controller. Each test reads its outcome from Robolectric shadows or from SessionManager flags.
 * The shadows give the posted notifications, the queues of started and stopped services, and the
 * main looper's clock. Tracking and taximeter state live in SessionManager, so each test sets
 * those flags before it triggers the receiver or service that reads them. Taximeter time moves
 * forward only when the main looper is idled.
 */
package ec.unomas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ec.unomas.app.utils.SessionManager;

/** The app's messaging service, sync and taximeter services and their receivers. */
public class ServicesTest extends ScreenHarness {

    /**
     * Every test reaches the Robolectric application through this helper, so the SessionManager,
     * the notification manager and the started-service queue it reads all refer to that one
     * application.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aDataMessageShowsItsNotification() {
        signIn("mario");
        // The message carries only data keys and no notification payload, so the notification must
        // be built by onMessageReceived itself.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("unomas@fcm")
                .addData("title", "Nuevo pedido")
                .addData("description", "Tienes un pedido por despachar")
                .addData("module", "notification")
                .build());

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, with the data's title and description as its
        // title and text.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nuevo pedido", shadowOf(shown).getContentTitle().toString());
        assertEquals("Tienes un pedido por despachar", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void aTappedMessageWithoutImageOpensMainWithItsText() {
        signIn("marta");
        // No image key is sent, which is the case the test name covers.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("unomas@fcm")
                .addData("title", "Aviso")
                .addData("description", "Su pedido fue enviado")
                .addData("module", "notification")
                .build());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's contentIntent is a PendingIntent, and its shadow returns the Intent
        // saved in it; launching MainActivity with that Intent is taken as the user's tap.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        launch(MainActivity.class, tapped);

        // The text is read from a dialog that MainActivity shows, so the condition needs a latest
        // dialog that is also showing before its description view is looked up.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView text = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.description);
        assertEquals("Su pedido fue enviado", text.getText().toString());
    }

    @Test
    public void syncRunsOnlyWhileTrackingIsOn() {
        // The tracking flag decides whether the boot receiver starts SyncService.
        // getNextStartedService removes the entry it returns, so each check sees only the starts
        // made since the last check.
        SessionManager session = new SessionManager(app());
        session.setTrackingEnabled(false);
        new SyncRestarterBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With tracking off, the boot broadcast must start no service at all.
        assertNull(shadowOf(app()).getNextStartedService());

        session.setTrackingEnabled(true);
        new SyncRestarterBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The stop receiver must do two things: clear the tracking flag and put SyncService on the
        // stopped-service queue.
        new StopSyncServiceReceiver().onReceive(app(), new Intent());
        assertFalse(session.isTrackingEnabled());
        assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theSyncServiceStopsItselfWhenNothingIsTracked() {
        new SessionManager(app()).setTrackingEnabled(false);
        // startCommand(0, 1) passes no flags and start id 1. With tracking off, the service must
        // end itself through stopSelf, which its shadow records.
        SyncService service = Robolectric.buildService(SyncService.class, new Intent(app(), SyncService.class))
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNetworkComingBackStartsTheSync() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made the active one, so the connectivity broadcast must
        // start SyncService.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // With no active network, the same broadcast must start nothing. The first check already
        // took the earlier start off the queue, so null here means no new start.
        shadowOf(cm).setActiveNetworkInfo(null);
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void theTaximeterCountsAndItsStopActionStopsIt() {
        signIn("nora");
        SessionManager session = new SessionManager(app());
        // The taximeter arguments are reset and the taximeter is switched on in the session before
        // the service starts, because the counted seconds are read back from that session.
        session.initTaximeterArgs();
        session.setTaximeterEnabled(true);
        Intent start = new Intent(app(), TaximetroService.class);
        start.putExtra("foo", true);
        start.putExtra("title", "Carrera");
        TaximetroService taximetro = Robolectric.buildService(TaximetroService.class, start).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) taximetro.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service must have created the notification channel with id taximetro2.
        assertNotNull(manager.getNotificationChannel("taximetro2"));
        // Idling the main looper for one second runs whatever counting was posted to it, and the
        // session's segundos value is checked afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(session.getSegundos() >= 2);

        NotificationActionService action = Robolectric.setupService(NotificationActionService.class);
        Intent stop = new Intent(app(), NotificationActionService.class).setAction("stop");
        // The stop action is run through onHandleIntent by reflection, and afterwards the
        // session's taximeter flag must be off.
        invoke(action, stop);
        assertFalse(session.getTaximeterEnabled());
    }

    @Test
    public void aSecondStartOfTheTaximeterCountsEachSecondOnce() {
        Intent start = taximeterStart();
        SessionManager session = new SessionManager(app());
        // The same service gets a second start with start id 2, then ten seconds are idled. A
        // second start that added its own ticking would push the count toward 20; the bound of 12
        // fails that case while still allowing a tick or two at the edges.
        Robolectric.buildService(TaximetroService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(session.getSegundos() <= 12);
    }

    /** The taximeter's notification taken away while it runs: the closed service counts no more seconds. */
    @Test
    public void aTaximeterTakenAwayCountsNoMore() {
        Intent start = taximeterStart();
        SessionManager session = new SessionManager(app());
        org.robolectric.android.controller.ServiceController<TaximetroService> taximetro =
                Robolectric.buildService(TaximetroService.class, start).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The service is destroyed after three idled seconds. The value read right after destroy
        // must equal, with a delta of 0, the value read five idled seconds later.
        taximetro.destroy();
        double counted = session.getSegundos();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(counted, session.getSegundos(), 0);
    }

    /** Nora's taximeter, switched on and counting from zero, and the intent that starts its service. */
    private static Intent taximeterStart() {
        signIn("nora");
        SessionManager session = new SessionManager(app());
        session.initTaximeterArgs();
        session.setTaximeterEnabled(true);
        // The intent names the service class, so Robolectric needs no resolution to deliver it,
        // and the title is the only extra it carries.
        Intent start = new Intent(app(), TaximetroService.class);
        start.putExtra("title", "Carrera");
        return start;
    }

    /** IntentService.onHandleIntent is protected: run it as the service's worker would. */
    private static void invoke(NotificationActionService service, Intent intent) {
        try {
            // getDeclaredMethod finds only methods declared on NotificationActionService itself,
            // so that class must override onHandleIntent. setAccessible lets the test call the
            // protected method.
            java.lang.reflect.Method m = NotificationActionService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test as an AssertionError, and so does an exception
            // thrown inside onHandleIntent, which arrives wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
    }
}

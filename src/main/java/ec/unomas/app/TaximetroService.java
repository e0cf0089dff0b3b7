/*
 * Runs a trip taximeter as a started service. Each start restores elapsed time and distance from
 * the session, listens for network and GPS fixes to add kilometres, and posts a custom
 * notification. A handler ticks once a second and calls calcular to advance the clock and
 * recompute the fare, then saves the counters back to the session and refreshes the notification.
 * The session's taximeter-enabled flag, cleared by a socket stop_taximeter event, freezes the
 * counters and ends the tick loop. onDestroy detaches the listeners and posts a last notification
 * with the fare raised to a day or night minimum.
 */
package ec.unomas.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ec.unomas.app.utils.SessionManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaximetroService extends Service {

    /**
     * Used as the notification channel id, the channel-group id and the notification group key.
     */
    private static final String group_id = "taximetro2";

    /* calcula distancia */
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Location updates are requested at most every 1000 ms and only after the device moves at
     * least 10 metres.
     */
    private static final float LOCATION_DISTANCE = 10f;
    /**
     * Every notify and cancel call uses this one id, so each update replaces the same
     * notification.
     */
    private static final int NOTIF_ID = 74;

    private NotificationManager notificationManager;
    /**
     * Kept across ticks so runTaximetro and onDestroy only swap the content views instead of
     * rebuilding the actions and intents.
     */
    private NotificationCompat.Builder builder;

    /**
     * Reference point for the next fix. Both provider listeners share it, so distance is measured
     * between consecutive fixes whichever provider sent them.
     */
    private Location lastLocation;
    /**
     * Accumulated trip distance in kilometres.
     */
    private Double distance_traveled = 0.0;

    /**
     * Display strings that calcular rebuilds and getComplexNotificationView reads.
     */
    private String tiempo;
    private String distancia;
    private String pagar;
    private int minutos;
    private int horas;
    /**
     * Seconds within the current minute, kept as a double so calcular can use it directly in the
     * per-second fare division.
     */
    private double segundos;
    /**
     * Last computed fare; onDestroy raises it to the minimum before the final notification.
     */
    private double pago_carrera = 0;

    /**
     * Intent of the latest start; its extras fill the activity intent, the action intents and the
     * foo switch on each notification build.
     */
    private Intent intentData;

    private UNOMAS unomas;
    /**
     * Created along with the service, so ticks run on the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

    private Socket mSocket;

    private LocationManager mLocationManager = null;

    SessionManager session;

    private String LOG_TAG = "UNOMAS";

    public TaximetroService(){
        Log.e(LOG_TAG, "TaximetroService was invoked." );
    }

    /**
     * Only clears the enabled flag. The service keeps running, but calcular stops advancing and
     * the tick loop stops rescheduling.
     */
    private Emitter.Listener onStopTaximeter = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            session.setTaximeterEnabled(false);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "TaximetroService onStartCommand() method is invoked.");

        // Stored before startTaximetro because getNotification and every later tick read extras
        // from it.
        intentData = intent;
        session = new SessionManager(getApplicationContext());

        unomas = (UNOMAS) getApplication();
        mSocket = unomas.getSocket();

        // once registers the listener for a single stop_taximeter event per start; the one of an
        // earlier start is removed first.
        mSocket.off("stop_taximeter",onStopTaximeter);
        mSocket.once("stop_taximeter",onStopTaximeter);

        startTaximetro();

        // START_REDELIVER_INTENT lets the system recreate the service after it is killed with its
        // last intent; counters survive through the session.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(LOG_TAG, "TaximetroService onBind() method is invoked." );
        return null;
    }

    /**
     * Tapping the notification opens DirectionsActivity with the trip extras copied from
     * intentData. One action button sends either a stop or a sacar action to
     * NotificationActionService, chosen by the foo extra.
     */
    private Notification getNotification() {
        Intent intent = new Intent(getApplication(), DirectionsActivity.class);
        intent.putExtra("type", intentData.getStringExtra("type"));
        intent.putExtra("_title", intentData.getStringExtra("_title"));
        intent.putExtra("title", intentData.getStringExtra("title"));
        intent.putExtra("description", intentData.getStringExtra("description"));
        intent.putExtra("taxi_request_id", intentData.getStringExtra("taxi_request_id"));
        intent.putExtra("taxista_id", intentData.getStringExtra("taxista_id"));
        intent.putExtra("biz_id", intentData.getStringExtra("biz_id"));
        intent.putExtra("user_id", intentData.getStringExtra("user_id"));
        intent.putExtra("phone", intentData.getStringExtra("phone"));
        intent.putExtra("image", intentData.getStringExtra("image"));
        intent.putExtra("lat", intentData.getDoubleExtra("lat", 0.0));
        intent.putExtra("lng", intentData.getDoubleExtra("lng", 0.0));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // trip's values.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopReceiver = new Intent(getApplicationContext(), NotificationActionService.class)
                .setAction("stop");

        stopReceiver.putExtra("user_id",intentData.getStringExtra("user_id"));

        // Request codes 0 and 1 keep the two service PendingIntents apart, and FLAG_CANCEL_CURRENT
        // drops any earlier matching one before creating it.
        PendingIntent stopIntent = PendingIntent.getService(getApplicationContext(), 0,
                stopReceiver, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent sacarReceiver = new Intent(getApplicationContext(), NotificationActionService.class)
                .setAction("sacar");

        sacarReceiver.putExtra("user_id",intentData.getStringExtra("user_id"));

        PendingIntent sacarIntent = PendingIntent.getService(getApplicationContext(),1,
                sacarReceiver, PendingIntent.FLAG_CANCEL_CURRENT);

        builder = new NotificationCompat.Builder(this, group_id);

        builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.taximetro))
                .setAutoCancel(true)
                .setGroup(group_id)
                .setContentIntent(pIntent)
                .setCustomContentView(getComplexNotificationView())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // With foo true the button is stop, otherwise it is sacar; both branches set the expanded
        // view.
        if(intentData.getBooleanExtra("foo", false)){
            builder
                    .addAction(new NotificationCompat.Action(R.drawable.baseline_stop_white_24, getResources().getString(R.string.stop), stopIntent))
                    .setCustomBigContentView(getComplexNotificationView());
        }else{
            builder
                    .addAction(new NotificationCompat.Action(R.drawable.baseline_stop_white_24, getResources().getString(R.string.sacar), sacarIntent))
                    .setCustomBigContentView(getComplexNotificationView());
        }

        return builder.build();
    }

    private void startTaximetro(){
        lastLocation = null;

        // Counters are restored from the session so a restart by the system continues the
        // running trip instead of starting from zero. lastLocation is cleared so the first fix
        // after start only sets a reference and adds no distance.
        distance_traveled = session.getDistanceTraveled();
        segundos = session.getSegundos();
        minutos = session.getMinutos();
        horas = session.getHoras();

        initializeLocationManager();
        enableLocation();
        // Runs one step before the first tick so the text fields are filled for the initial
        // notification; if the taximeter is enabled, this already adds one second.
        calcular();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels and groups exist only from Android O onward. The channel has no sound, lights
        // or vibration, and runTaximetro re-posts the notification every second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            List<NotificationChannelGroup> notificationChannels = new ArrayList<>();

            notificationChannels.add(new NotificationChannelGroup(group_id,"Taxímetro"));
            notificationManager.createNotificationChannelGroups(notificationChannels);

            NotificationChannel notificationChannel = new NotificationChannel(group_id,"Taxímetro", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Tarifa del taxímetro");
            notificationChannel.setGroup(group_id);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(NOTIF_ID,getNotification());

        // Removing a pending tick first keeps a second start from running two loops at once.
        handler.removeCallbacks(runTaximetro);
        handler.postDelayed(runTaximetro,1000);
    }

    /**
     * Each tick advances the counters, persists them so a restart can resume, and re-posts the
     * notification with fresh views.
     */
    private Runnable runTaximetro = new Runnable() {
        @Override
        public void run() {
            calcular();

            session.setDistanceTraveled(distance_traveled);
            session.setSegundos(segundos);
            session.setMinutos(minutos);
            session.setHoras(horas);

            builder.setCustomContentView(getComplexNotificationView());
            if(intentData.getBooleanExtra("foo", false)){
                builder.setCustomBigContentView(getComplexNotificationView());
            }
            notificationManager.notify(NOTIF_ID,builder.build());

            // The loop reschedules itself only while the taximeter is enabled; once the
            // stop_taximeter event clears the flag, this tick is the last. onDestroy removes a tick
            // still pending.
            if (session.getTaximeterEnabled()){
                handler.postDelayed(this,1000);
            }
        }
    };

    /**
     * Advances the clock by one second and rebuilds the time, distance and fare strings. It does
     * nothing while the taximeter is disabled, so the strings keep their last values.
     */
    private void calcular(){
        if(session.getTaximeterEnabled()){
            tiempo = "";

            segundos++;
            // Rolls 59 seconds over to the next minute: minutos 4 with segundos 59 becomes minutos
            // 5 with segundos 0.
            if (segundos==60){
                segundos = 0;
                minutos++;
            }

            if (minutos==60){
                minutos = 0;
                horas++;
            }

            // Hours appear only once non-zero, so 0 h 5 m 7 s reads 05:07 and 1 h 5 m 7 s reads
            // 01:05:07.
            if(horas>0){
                if (horas<10){
                    tiempo += "0";
                }
                tiempo += horas + ":";
            }

            if (minutos<=9){
                tiempo += "0";
            }
            tiempo += minutos + ":";

            if (segundos<=9){
                tiempo += "0";
            }
            // With no decimals, segundos prints as a whole number, such as 7 for 7.0.
            tiempo += String.format("%,.0f", segundos);

            // Distance is shown in kilometres with two decimals.
            distancia = String.format("%,.2f", distance_traveled);

            String format = "HH";
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            Calendar now = Calendar.getInstance();

            double tarifa_minuto = 0.10;
            // The time charge is 0.10 per minute, and segundos/600 is the same rate per second; 0
            // h 5 m 30 s gives 0.50 + 0.05 = 0.55.
            double minutos_tarifa = (60*horas)*tarifa_minuto + minutos*tarifa_minuto + (segundos/600);

            // Hours 7 through 17 use the day rate and all others the night rate. With 2.0 km and a
            // 0.55 time charge, day gives 0.50 + 0.60 + 0.55 = 1.65 and night gives 0.65 + 0.80 +
            // 0.55 = 2.00.
            if (Integer.parseInt(sdf.format(now.getTime())) > 6 && Integer.parseInt(sdf.format(now.getTime())) < 18)
                pago_carrera = 0.50 + (0.30 * distance_traveled) + minutos_tarifa;
            else
                pago_carrera = 0.65 + (0.40 * distance_traveled) + minutos_tarifa;

            pagar = String.format("%,.2f", pago_carrera);
        }
    }

    /**
     * Fills the layout with the latest tiempo, distancia and pagar strings from calcular; each
     * call makes a fresh RemoteViews.
     */
    private RemoteViews getComplexNotificationView() {
        RemoteViews notificationView = new RemoteViews(
                getPackageName(),
                R.layout.taximetro_notification
        );

        notificationView.setTextViewText(R.id.tiempo, tiempo);
        notificationView.setTextViewText(R.id.distancia, distancia);
        notificationView.setTextViewText(R.id.pagar, pagar);

        return notificationView;
    }

    /**
     * One instance exists per provider, and both write the shared lastLocation field.
     */
    private class LocationListener implements android.location.LocationListener
    {
        /**
         * Sets a reference at construction; startTaximetro clears it again, so the first real fix
         * after a start becomes the start point.
         */
        public LocationListener(String provider) {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {

            if (session.getTaximeterEnabled() && lastLocation!=null) {
                // distanceTo gives metres, so dividing by 1000 adds kilometres.
                distance_traveled += (double) (lastLocation.distanceTo(location)/1000);
            }

            if (lastLocation != null){
                lastLocation.set(location);
            } else {
                // first fix after start becomes the reference point
                lastLocation = new Location(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Removes the notification while the taximeter runs; the next tick posts it again,
            // since runTaximetro notifies every second.
            if (session.getTaximeterEnabled()){
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                notificationManagerCompat.cancel(NOTIF_ID);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LOG_TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(LOG_TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Index 0 is GPS and index 1 is network, matching the indexes enableLocation passes.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Fetched once and reused across starts.
     */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        }
    }

    /**
     * Each provider is requested in its own try block, so a missing provider or a denied
     * permission on one still lets the other register.
     */
    private void enableLocation(){
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i(LOG_TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(LOG_TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i(LOG_TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.i(LOG_TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ticks, the socket listener and location updates are stopped first so none of them touch
        // the counters or the notification during teardown.
        handler.removeCallbacks(runTaximetro);
        if (mSocket != null) {
            mSocket.off("stop_taximeter",onStopTaximeter);
        }
        if (mLocationManager != null) {
            for (LocationListener listener : mLocationListeners) {
                mLocationManager.removeUpdates(listener);
            }
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.cancel(NOTIF_ID);

        // Uses the same hours 7 to 17 day window as calcular to pick the minimum fare: 1.45 by day
        // and 1.75 by night, so a day fare of 1.10 is shown as 1.45.
        String format = "HH";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Calendar now = Calendar.getInstance();

        if (Integer.parseInt(sdf.format(now.getTime())) > 6 && Integer.parseInt(sdf.format(now.getTime())) < 18) {
            if(pago_carrera < 1.45)
                pago_carrera = 1.45;
        }else {
            if(pago_carrera < 1.75)
                pago_carrera = 1.75;
        }

        pagar = String.format("%,.2f", pago_carrera);

        // Posts the notification again with the minimum-adjusted fare, leaving the final amount on
        // screen after the service ends.
        builder.setCustomContentView(getComplexNotificationView());
        if(intentData.getBooleanExtra("foo", false)){
            builder.setCustomBigContentView(getComplexNotificationView());
        }
        notificationManager.notify(NOTIF_ID,builder.build());
    }
}

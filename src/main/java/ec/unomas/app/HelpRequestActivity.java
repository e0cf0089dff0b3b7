/*
 * Asks the signed-in user to confirm a help request and then posts the device's latitude and
 * longitude, with the session token, to the API's "help" endpoint. onCreate registers network and
 * GPS listeners that all copy into the one shared lastLocation, and the first fix stops them both.
 * The confirm button starts sendHelpRequest on the main-thread handler, which polls once a second
 * until a fix exists and then sends a single POST; an "OK" status closes the screen. onDestroy
 * cancels the poll, the listeners and the queue.
 */
package ec.unomas.app;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpRequestActivity extends Activity {

    private String host;
    SessionManager session;
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Shared by both listeners and sendHelpRequest. Field initializers run in textual order, so
     * this null is set first and then replaced when mLocationListeners, declared further down, is
     * built; declaring that array above this line would leave lastLocation null.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;
    private Handler customHandler = new Handler();
    private User usuario = new User();
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help_request);
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        host = getString(R.string.api_url);
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        }
        // Set false only when the network request throws SecurityException, which also skips the
        // GPS request; an IllegalArgumentException is just logged and GPS is still tried.
        boolean gps_enabled = true;
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            gps_enabled = false;
        } catch (IllegalArgumentException ex) {
            Log.d("GPS", ex.getMessage());
        }
        try {
            if (gps_enabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            }
        } catch (SecurityException ex) {
            Log.d("GPS", ex.getMessage());
        }
        // With both providers off no fix can arrive, so only a toast is shown: no dialog, nothing
        // scheduled, and the screen stays open.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(this, getResources().getString(R.string.activate_gps), Toast.LENGTH_SHORT).show();
        } else {
            // autoDismiss(false) and cancelable(false) keep the dialog up against Back and outside
            // taps, leaving each button to dismiss it itself.
            new MaterialDialog.Builder(this)
                    .title(R.string.need_help)
                    .content(R.string.confirmar_help_request)
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText(R.string.yes)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        // A delay of 0 queues the runnable on the main looper instead of running
                        // it inside the click handler.
                        customHandler.postDelayed(sendHelpRequest, 0);
                    })
                    .negativeText(R.string.no)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The runnable reposts itself every second until a fix arrives, so it must be removed here
        // or it keeps running after the activity is gone.
        customHandler.removeCallbacks(sendHelpRequest);
        stopLocationUpdates();
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }

    private Runnable sendHelpRequest = new Runnable() {

        public void run() {
            // No location fix yet (still at 0,0): try again in a second
            if (lastLocation.getLatitude() == lastLocation.getLongitude()) {
                // Runs happen at about 0, 1, 2 ... s after the tap, so a fix that arrives at 3.5 s
                // is sent on the fifth run.
                customHandler.postDelayed(this, 1000);
            } else {
                // When offline nothing is rescheduled, so this screen sends nothing more.
                if (Utils.isOnline(getApplicationContext())) {
                    String url = host + "help";
                    Log.e("URL", url);
                    // The queue is created on the first send and reused.
                    if (queue == null) {
                        queue = Volley.newRequestQueue(HelpRequestActivity.this);
                    }
                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            response -> {
                                try {
                                    JSONObject objetoJSON = new JSONObject(response);
                                    Iterator<?> keys = objetoJSON.keys();
                                    Map<String, String> resultMap = new HashMap<>();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        resultMap.put(key, objetoJSON.getString(key));
                                    }
                                    // "OK".equals keeps a reply without "status" from throwing;
                                    // such a reply goes to the else branch. Only success closes
                                    // the screen.
                                    if ("OK".equals(resultMap.get("status"))) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), resultMap.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            },
                            error -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            // Volley calls getParams while building the form body, so lat and lng
                            // are read from lastLocation at send time.
                            Map<String, String> params = new HashMap<>();
                            params.put("token", usuario.getAuthToken());
                            params.put("lat", String.valueOf(lastLocation.getLatitude()));
                            params.put("lng", String.valueOf(lastLocation.getLongitude()));
                            Log.e("PARAMS", "lat=" + params.get("lat") + ", lng=" + params.get("lng"));
                            return params;
                        }
                    };

                    // Each default times 0 gives a 0 ms timeout, no retries and a 0 backoff
                    // multiplier, so Volley sends the request once.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 0,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                            0f));

                    queue.add(postRequest);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            // Each construction swaps in a fresh empty Location at 0,0; GPS is built first and
            // network second, so the network one is what remains, and both listeners later copy
            // into it.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // set copies the fix into the shared object, keeping the reference sendHelpRequest
            // reads; stopping right after means the first fix from either provider is the one
            // sent.
            lastLocation.set(location);
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Removes both listeners, each in its own try so one failure does not skip the other; called
     * on the first fix and from onDestroy, and does nothing while the manager is still null.
     */
    private void stopLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("GPS", ex.getMessage());
                }
            }
        }
    }

    /**
     * Index 0 is GPS and index 1 is network, the positions onCreate uses.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
}

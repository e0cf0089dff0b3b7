/*
 * Estimates device encoding capacity as an integer coefficient on a background thread, caches it
 * in shared preferences and reports the start and the result through the caller's Handler.
 * checkPerformance stores the handler and listener and then starts the thread, so it can run only
 * once per instance. run posts the start and returns a stored nonzero value at once; otherwise it
 * waits 1.1 s and picks a value from the Android version and the CPU. getPerformance maps a
 * coefficient to an encoder tier, and cancel clears the references so no further notifications are
 * posted.
 */
package com.soltania.avlib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

public class PerformanceTask extends Thread {

    private Handler handler;
    private IPerformanceListener listener;
    private Context context;

    /**
     * Lower coefficients give higher tiers. The values run can produce map as 500 to HIGH, 800 to
     * MEDIUM1, 2000 to MEDIUM2 and 4000 to LOW. 0 means nothing was stored and falls back to
     * MEDIUM1.
     */
    public static EncoderPerformance getPerformance(int coof) {
        if (coof == 0) return EncoderPerformance.MEDIUM1;
        if (coof < 700) return EncoderPerformance.HIGH;
        if (coof >= 700 && coof < 1800) return EncoderPerformance.MEDIUM1;
        if (coof >= 1800 && coof < 3500) return EncoderPerformance.MEDIUM2;
        return EncoderPerformance.LOW;
    }

    public PerformanceTask(Context ctx) {
        context = ctx;
    }

    private boolean is64BitCpu() {
        // a failed lookup counts as 64-bit
        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An empty list means the device supports no 64-bit ABI.
                result = Build.SUPPORTED_64_BIT_ABIS.length > 0;
            } else {
                result = false;
            }
        } catch (Exception ex) {
        }

        return result;
    }

    private boolean isAndroidNougatOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    private boolean isLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    private void notifyStarted() {
        if (listener != null) listener.onPerformanceTestStarted();
    }

    private void postStartedNotification() {
        if (handler != null) handler.post(() -> notifyStarted());
    }

    public void cancel() {
        context = null;
        handler = null;
        listener = null;
        interrupt();
    }

    public void checkPerformance(Handler handler,
                                 IPerformanceListener listener) {
        this.handler = handler;
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        super.run();
        postStartedNotification();
        int perfermanceCoof;

        // Local copy, so a cancel on another thread between the null check and the preferences
        // lookup cannot null the context under this code.
        Context ctx = context;
        if (ctx == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences("prefs_stream_sd", Context.MODE_PRIVATE);
        int coof = prefs.getInt("perf_coof", 0);

        if (coof != 0) {
            perfermanceCoof = coof;
            postCompletedNotification(perfermanceCoof);
            return;
        }

        try {
            // An interrupt from cancel lands in the catch below, so no result is saved or posted.
            Thread.sleep(1100);
            if (isAndroidNougatOrLater()) {
                perfermanceCoof = 500;
            } else {
                if (is64BitCpu()) {
                    perfermanceCoof = 800;
                } else {
                    if (isLollipop()) {
                        perfermanceCoof = 2000;
                    } else {
                        perfermanceCoof = 4000;
                    }
                }
            }

            // Skips saving when cancel ran after the sleep. The handler is then null too, so
            // nothing is posted.
            if (context != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("perf_coof", perfermanceCoof);
                editor.apply();
            }

            postCompletedNotification(perfermanceCoof);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void notifyCompleted(int coof) {
        if (listener != null) listener.onPerformanceTestCompleted(coof);
    }

    private void postCompletedNotification(int coof) {
        if (handler != null) handler.post(() -> notifyCompleted(coof));
    }

    public interface IPerformanceListener {
        void onPerformanceTestStarted();

        void onPerformanceTestCompleted(int perfermanceCoof);
    }
}

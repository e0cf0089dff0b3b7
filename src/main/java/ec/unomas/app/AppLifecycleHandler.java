/*
 * Holds one shared listener that Android calls on each activity lifecycle event; every callback is
 * empty, so registering it changes no behaviour.
 */
package ec.unomas.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's one listener of its activities' lifecycle, registered by UNOMAS.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Built once when the class loads; getInstance hands out this same object every time, and it
     * keeps no state.
     */
    private static final AppLifecycleHandler INSTANCE = new AppLifecycleHandler();

    public static AppLifecycleHandler getInstance() {
        return INSTANCE;
    }

    /**
     * All seven overrides have empty bodies: the interface requires each of them, and none reacts
     * to its activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

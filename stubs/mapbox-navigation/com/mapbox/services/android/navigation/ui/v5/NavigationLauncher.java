/*
 * Stand-in for the Mapbox Navigation UI SDK, written for this project. Turn-by-turn navigation is
 * a program of its own that cannot be had here: startNavigation says so and returns.
 */
package com.mapbox.services.android.navigation.ui.v5;

import android.app.Activity;
import android.widget.Toast;

public final class NavigationLauncher {

    private NavigationLauncher() {
    }

    public static void startNavigation(Activity activity, NavigationLauncherOptions options) {
        Toast.makeText(activity, "La navegación paso a paso no está disponible", Toast.LENGTH_LONG).show();
    }
}

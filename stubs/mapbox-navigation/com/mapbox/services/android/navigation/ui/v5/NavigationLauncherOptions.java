/*
 * Stand-in for the Mapbox Navigation UI SDK, written for this project: what turn-by-turn
 * navigation would start with.
 */
package com.mapbox.services.android.navigation.ui.v5;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.camera.CameraPosition;

/**
 * The options are kept, but nothing here reads them, since this NavigationLauncher only shows a
 * message; the real launcher passes them to the navigation screen it starts.
 */
public final class NavigationLauncherOptions {

    private final DirectionsRoute directionsRoute;
    private final boolean shouldSimulateRoute;
    private final CameraPosition initialMapCameraPosition;

    private NavigationLauncherOptions(Builder builder) {
        directionsRoute = builder.directionsRoute;
        shouldSimulateRoute = builder.shouldSimulateRoute;
        initialMapCameraPosition = builder.initialMapCameraPosition;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DirectionsRoute directionsRoute;
        private boolean shouldSimulateRoute;
        private CameraPosition initialMapCameraPosition;

        public Builder directionsRoute(DirectionsRoute route) {
            directionsRoute = route;
            return this;
        }

        public Builder shouldSimulateRoute(boolean simulate) {
            shouldSimulateRoute = simulate;
            return this;
        }

        public Builder initialMapCameraPosition(CameraPosition position) {
            initialMapCameraPosition = position;
            return this;
        }

        public NavigationLauncherOptions build() {
            return new NavigationLauncherOptions(this);
        }
    }
}

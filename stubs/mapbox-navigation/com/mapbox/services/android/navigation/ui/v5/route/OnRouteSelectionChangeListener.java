/*
 * Stand-in for the Mapbox Navigation UI SDK, written for this project: told when the user taps
 * another of the routes drawn by NavigationMapRoute.
 */
package com.mapbox.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

public interface OnRouteSelectionChangeListener {
    void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute);
}

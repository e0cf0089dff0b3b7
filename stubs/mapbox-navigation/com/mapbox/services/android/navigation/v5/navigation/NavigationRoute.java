/*
 * Stand-in for the Mapbox Navigation SDK, written for this project: builds a directions request
 * for navigation (full overview, six-digit polylines, steps) and hands it to MapboxDirections of
 * mapbox-sdk-services. A request that cannot be built is reported to the callback's onFailure.
 */
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;

import java.util.Locale;

import retrofit2.Callback;

public final class NavigationRoute {

    private final MapboxDirections.Builder directions;

    private NavigationRoute(MapboxDirections.Builder directions) {
        this.directions = directions;
    }

    /**
     * The context is ignored, so language and voice units stay unset unless they are given; the
     * real builder takes them from the device locale.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        MapboxDirections request;
        try {
            request = directions.build();
        } catch (RuntimeException e) {
            // The Call handed to onFailure is null here, so a callback that uses its Call argument
            // fails on a request that could not be built.
            callback.onFailure(null, e);
            return;
        }
        request.enqueueCall(callback);
    }

    public static final class Builder {
        private final MapboxDirections.Builder directions = MapboxDirections.builder()
                .geometries(DirectionsCriteria.GEOMETRY_POLYLINE6)
                .overview(DirectionsCriteria.OVERVIEW_FULL)
                .steps(true)
                .continueStraight(true)
                .voiceInstructions(true)
                .bannerInstructions(true)
                .roundaboutExits(true)
                .profile(DirectionsCriteria.PROFILE_DRIVING_TRAFFIC);

        public Builder accessToken(String accessToken) {
            directions.accessToken(accessToken);
            return this;
        }

        public Builder origin(Point origin) {
            directions.origin(origin);
            return this;
        }

        public Builder destination(Point destination) {
            directions.destination(destination);
            return this;
        }

        public Builder addWaypoint(Point waypoint) {
            directions.addWaypoint(waypoint);
            return this;
        }

        public Builder profile(String profile) {
            directions.profile(profile);
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            directions.alternatives(alternatives);
            return this;
        }

        public Builder language(Locale language) {
            directions.language(language);
            return this;
        }

        public Builder voiceUnits(String voiceUnits) {
            directions.voiceUnits(voiceUnits);
            return this;
        }

        public NavigationRoute build() {
            return new NavigationRoute(directions);
        }
    }
}

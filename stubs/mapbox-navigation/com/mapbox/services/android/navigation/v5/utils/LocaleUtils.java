/*
 * Stand-in for the Mapbox Navigation SDK, written for this project: the language and the units of
 * the device's locale.
 */
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;
import android.os.Build;

import com.mapbox.api.directions.v5.DirectionsCriteria;

import java.util.Locale;

public class LocaleUtils {

    public Locale inferDeviceLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        return context.getResources().getConfiguration().locale;
    }

    public String getUnitTypeForDeviceLocale(Context context) {
        String country = inferDeviceLocale(context).getCountry().toUpperCase(Locale.US);
        switch (country) {
            case "US":
            case "LR":
            case "MM":
                return DirectionsCriteria.IMPERIAL;
            default:
                return DirectionsCriteria.METRIC;
        }
    }
}

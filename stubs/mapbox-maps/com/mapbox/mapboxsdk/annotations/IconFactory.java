/*
 * Stand-in for the Mapbox Maps SDK, written for this project: makes marker icons from drawable
 * resources (bitmaps, shapes and vectors alike) and gives the default pin.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class IconFactory {

    private static IconFactory instance;
    private final Context context;
    private Icon defaultMarker;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null)
            instance = new IconFactory(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = null;
        // An unknown id gives the default pin here, and any drawable is drawn into a bitmap; the
        // Mapbox SDK's fromResource throws on both, accepting only bitmap drawables.
        try {
            drawable = ContextCompat.getDrawable(context, resourceId);
        } catch (RuntimeException ignored) {
            // an unknown resource falls back to the default pin
        }
        if (drawable == null)
            return defaultMarker();
        float density = context.getResources().getDisplayMetrics().density;
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) (32 * density);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) (32 * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return new Icon("icon_" + resourceId, bitmap);
    }

    public Icon defaultMarker() {
        if (defaultMarker == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int size = (int) (24 * density);
            // The SDK's default marker is a bundled pin image; this one is a red dot, drawn once
            // and cached.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(200, 40, 40));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2.5f, paint);
            defaultMarker = new Icon("default_marker", bitmap);
        }
        return defaultMarker;
    }
}

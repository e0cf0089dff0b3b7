/*
 * Shows a long Snackbar on the given view, with white text over a fixed red for danger or blue for
 * info; both public methods go through show, which turns a null message into empty text.
 */
package ec.unomas.app.utils;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages at the foot of a screen: red for errors, blue for notices.
 */
public class ShowMessage {

    public static void danger(String message, View view) {
        show(message, view, Color.parseColor("#D32F2F"));
    }

    public static void info(String message, View view) {
        show(message, view, Color.parseColor("#1976D2"));
    }

    private static void show(String message, View view, int color) {
        Snackbar snackbar = Snackbar.make(view, message == null ? "" : message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(color);
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }
}

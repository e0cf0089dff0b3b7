/*
 * Builds a context whose resources resolve in a given locale, and also makes that locale the
 * process-wide default.
 */
package ec.unomas.app.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources are in the given language.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        // Locale.setDefault changes the default for the whole process, so formatting elsewhere
        // follows the same language.
        Locale.setDefault(locale);
        // The configuration is copied, so the base context's own configuration is left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}

package app.locale;

import android.content.res.Configuration;
import android.os.LocaleList;

/**
 * Locale accessors for {@link Configuration}.
 */
public abstract class LocaleCompat {

    /**
     * Get the given configuration's locales.
     *
     * @param configuration The configuration.
     */
    public static LocaleList getLocales(Configuration configuration) {
        // Configuration.getLocales exists from API level 24 on.
        return configuration.getLocales();
    }

    /**
     * Sets the given {@code configuration}'s locales to null; the sentinel must not be null.
     *
     * @param configuration The configuration.
     * @param sentinel The locale sentinel.
     */
    public static void setLocales(Configuration configuration, LocaleSentinel sentinel) {
        // getClass() throws NullPointerException on a null sentinel, so that fails before the
        // configuration is changed.
        sentinel.getClass();

        configuration.setLocales(null);
    }
}

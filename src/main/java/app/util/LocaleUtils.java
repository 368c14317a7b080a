/*
 * Chooses among the app's Finnish, Swedish and English locales and applies the choice to the
 * application resources. A preference string is mapped by prefix: fi_ to Finnish, sv_ to Swedish,
 * anything else to English. applyLocale sets the JVM default, installs a copied configuration on
 * the application Resources and saves the locale's text back to the same preference, so the saved
 * value and the active resources change together.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.util.Arrays;
import java.util.Locale;

public final class LocaleUtils {

    /**
     * Does nothing when no language was saved, and skips reapplying when the two-letter language
     * already matches, so the preference is rewritten only on a real change.
     */
    public static void applySavedLanguage() {
        String lang = PrefsStore.getStringPref("language");
        if (!StringUtils.isEmpty(lang)) {
            Locale loc = lang.startsWith("fi_") ? PoTeApp.FINNISH : lang.startsWith("sv_") ? PoTeApp.SWEDISH : PoTeApp.ENGLISH;
            if (!isLocaleActive(loc)) {
                applyLocale(loc);
            }
        }
    }

    public static void refreshLocale() {
        Configuration configuration = PoTeApp.getAppContext().getResources().getConfiguration();
        if (configuration != null) {
            // Takes the first configured locale, for example sv_SE maps to Swedish, and saves it
            // as the language preference even if none was saved before.
            setLocaleFromTag(configuration.getLocales().get(0).toString());
        }
    }

    private static Configuration copyConfiguration(Resources res) {
        Configuration currentConfiguration = res.getConfiguration();
        // Copies the current configuration so the live object is not edited in place; defaults are
        // used only when none exists.
        if (null != currentConfiguration) {
            return new Configuration(currentConfiguration);
        }

        Configuration config = new Configuration();
        config.setToDefaults();
        return config;
    }

    public static Locale getCurrentLocale() {
        Context context = PoTeApp.getAppContext();

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale currentLocale;
        String lang = PrefsStore.getStringPref("language");
        if (!StringUtils.isEmpty(lang)) {
            if (lang.startsWith("fi_")) {
                currentLocale = PoTeApp.FINNISH;
            } else if (lang.startsWith("sv_")) {
                currentLocale = PoTeApp.SWEDISH;
            } else {
                currentLocale = PoTeApp.ENGLISH;
            }
        } else {
            // With no saved language, picks the first system locale the app's assets provide. That
            // locale must also equal a SUPPORTED_LOCALES entry exactly, country included, or
            // English is used.
            currentLocale = resources.getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales());
            final Locale firstMatch = currentLocale;
            if (null == currentLocale || !Arrays.stream(PoTeApp.SUPPORTED_LOCALES).anyMatch(locale -> matchesLocale(firstMatch, locale))) {
                currentLocale = PoTeApp.ENGLISH;
            }
        }
        return currentLocale;
    }

    public static String getLanguageCode() {
        // Keeps the first two letters of the locale text, so sv_SE gives sv.
        return getCurrentLocale().toString().toLowerCase(PoTeApp.FINNISH).substring(0, 2);
    }

    private static boolean isLocaleActive(Locale locale) {
        // Compares only two-letter language prefixes, so a country difference such as fi against
        // fi_FI still counts as active.
        String currentLang = PoTeApp.getAppContext().getResources().getConfiguration().getLocales().get(0).toString().toLowerCase(PoTeApp.FINNISH).substring(0, 2);
        String checkLang = locale.toString().toLowerCase(PoTeApp.FINNISH).substring(0, 2);

        return currentLang.equals(checkLang);
    }

    public static boolean isFinnishActive() {
        return isLocaleActive(PoTeApp.FINNISH);
    }

    public static boolean isSwedishActive() {
        return isLocaleActive(PoTeApp.SWEDISH);
    }

    private static boolean matchesLocale(Locale compareWith, Locale currentLocale) {
        return currentLocale.equals(compareWith);
    }

    public static void setLocaleFromTag(String lang) {
        Locale locale = lang.startsWith("fi_") ? PoTeApp.FINNISH : lang.startsWith("sv_") ? PoTeApp.SWEDISH : PoTeApp.ENGLISH;
        applyLocale(locale);
    }

    private static void applyLocale(Locale locale) {
        final Context context = PoTeApp.getAppContext();
        final Resources res = context.getResources();

        Locale.setDefault(locale);

        final Configuration conf = copyConfiguration(res);

        conf.setLocales(new LocaleList(locale));

        res.updateConfiguration(conf, res.getDisplayMetrics());

        PrefsStore.putString("language", locale.toString());
    }

}

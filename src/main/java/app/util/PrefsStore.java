/*
 * Static wrapper over one private SharedPreferences file for the whole app. Reads return fixed
 * defaults for absent keys: false, Integer.MIN_VALUE or null. Objects round-trip as Jackson JSON
 * strings. Each write opens an editor and commits it synchronously, so the value is on disk when
 * the call returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.JacksonUtils;

public class PrefsStore {

    /**
     * Set once when the class loads; if the app context is not yet available it stays null and is
     * never reassigned, so the class must first be touched after the application has a context.
     */
    private static SharedPreferences prefs = PoTeApp.getAppContext() != null ?
            PoTeApp.getAppContext().getSharedPreferences("fi.solrato.mobiili.preferences", Context.MODE_PRIVATE) : null;

    public static boolean getBooleanPref(final String pref) {
        return getPreferences().getBoolean(pref, false);
    }

    public static int getIntPref(final String pref) {
        // Integer.MIN_VALUE marks an absent key, the same sentinel StringUtils.parseIntSafe
        // returns when parsing fails.
        return getPreferences().getInt(pref, Integer.MIN_VALUE);
    }

    public static <T> T readObjectPref(final String pref, final Class<T> clazz) {
        SharedPreferences prefs = getPreferences();
        String value = prefs.getString(pref, null);
        T result = null;
        // An absent or empty string, or JSON that Jackson cannot read into clazz, gives null.
        if (!StringUtils.isEmpty(value)) {
            try {
                result = JacksonUtils.reader.forType(clazz).readValue(value);
            } catch (Exception ex) {
                result = null;
            }
        }
        return result;
    }

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    public static String getStringPref(final String pref) {
        return getPreferences().getString(pref, null);
    }

    public static void removePref(final String pref) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(pref);
        editor.commit();
    }

    public static void putBoolean(final String pref, final boolean newValue) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(pref, newValue);
        editor.commit();
    }

    public static void putInt(final String pref, final int newValue) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(pref, newValue);
        editor.commit();
    }

    public static void putObject(final String pref, final Object o) {
        // Serializes with a new ObjectMapper; an empty result or any exception leaves the stored
        // value unchanged.
        ObjectWriter writer = new ObjectMapper().writer();
        try {
            String value = writer.writeValueAsString(o);
            if (!StringUtils.isEmpty(value)) {
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putString(pref, value);
                editor.commit();
            }
        } catch (Exception ignored) {
        }
    }

    public static void putString(final String pref, final String newValue) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(pref, newValue);
        editor.commit();
    }
}

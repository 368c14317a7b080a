/*
 * Thin wrapper over PrefsStore for the chosen city's name and code. Each is stored under its own
 * key, so each can be read or written alone.
 */
package prefs;

import app.util.PrefsStore;

/**
 * The user's own choices kept between sessions: the city chosen for reservations.
 */
public class UserPrefs {
    private static final String CITY_NAME = "pt.up.cityName";
    private static final String CITY_CODE = "pt.up.cityCode";

    public String getCityName() {
        return PrefsStore.getStringPref(CITY_NAME);
    }

    public String getCityCode() {
        return PrefsStore.getStringPref(CITY_CODE);
    }

    public void setCityName(String cityName) {
        PrefsStore.putString(CITY_NAME, cityName);
    }

    public void setCityCode(String cityCode) {
        PrefsStore.putString(CITY_CODE, cityCode);
    }

    /**
     * Both keys are removed together, so a code is never left behind without its name.
     */
    public void clear() {
        PrefsStore.removePref(CITY_NAME);
        PrefsStore.removePref(CITY_CODE);
    }
}

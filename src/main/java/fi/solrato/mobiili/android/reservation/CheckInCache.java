/*
 * Keeps check-in codes in preferences as one stored object: a map from the appointment id, as a
 * string, to the code text. Each put reads the whole map, adds the entry and writes it all back,
 * and clear drops the whole key.
 */
package fi.solrato.mobiili.android.reservation;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.session.Session;

import java.util.HashMap;
import java.util.Map;

import app.util.PrefsStore;

public class CheckInCache implements Session.SessionScoped {
	
	public static class Cache {
		@JsonProperty("map")
		private Map<String, String> mMap = new HashMap<>();
		
		public Map<String, String> getMap() {
			return mMap;
		}
	}
	
	public static String getCheckInText(int appointmentId) {
		Cache cache = PrefsStore.readObjectPref("pt.cic.checkin", Cache.class);
		if (cache != null) {
			return cache.getMap().get(String.valueOf(appointmentId));
		}
		return null;
	}
	
	/**
	 * An id that is already present has its text replaced, e.g. id 42 is stored under "42".
	 */
	public static void putCheckIn(int appointmentId, String text) {
		Cache cache = PrefsStore.readObjectPref("pt.cic.checkin", Cache.class);
		if (cache == null) {
			cache = new Cache();
		}
		cache.getMap().put(String.valueOf(appointmentId), text);
		PrefsStore.putObject("pt.cic.checkin", cache);
	}
	
	public static void clear() {
		PrefsStore.removePref("pt.cic.checkin");
	}

}

/*
 * Holds the logged-in user's state for the app: the login flag, user id, names, access token and
 * credential bytes, feature flags, extra data and info-loading states. Setters change fields
 * directly, and setName, notifyDetailsChanged and clearFlags dispatch DetailsChangedEvent on the
 * app EventQueue. logout acts only after markLoggedIn. It zeroes the secret byte arrays, clears
 * user data, cancels the InactivityTimer, dispatches LoggedOutEvent and then asks PoTeApp to
 * remove SessionScoped singletons. clearPersistentData also removes stored preferences, keystore
 * credentials and caches.
 */
package fi.solrato.mobiili.android.session;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.CheckInCache;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import storage.DataStore;
import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Session controller for the whole app.
 */
public final class Session {

    /**
     * Marker interface that logout passes to PoTeApp.removeSingleton.
     */
    public interface SessionScoped { }

    public enum LogoutReason {
        USER_REQUESTED, INACTIVITY, SESSION_EXPIRED, REGISTRATION_INVALIDATED
    }

    public enum InfoState { NOT_STARTED, ONGOING, FINISHED, SHOWN }

    public static class LoggedOutEvent implements EventQueue.Event {

        LoggedOutEvent(LogoutReason reason) {
            this.reason = reason;
        }

        private LogoutReason reason;

        public LogoutReason getReason() {
            return reason;
        }
    }

    public static class DetailsChangedEvent implements EventQueue.Event { }

    private boolean loggedIn;
    private String userId;
    private String firstName;
    /**
     * Zeroed in place by logout, and by setAccessToken when it is given null.
     */
    private byte[] accessToken;
    private byte[] usernameBytes;
    private byte[] passwordBytes;
    private String lastName;
    private boolean shouldRefresh;
    private String sessionId;
    private boolean unlocked;
    private boolean infoLoaded;
    private boolean consentGiven;

    /**
     * Null until the first putFlag, and again after clearFlags or logout. Readers treat null as
     * holding no flags.
     */
    private Map<String, String> flags;
    private Map<String, String> extraData;
    /**
     * Neither info state is reset by logout.
     */
    private InfoState infoState = InfoState.NOT_STARTED;
    private InfoState currentInfoState = InfoState.NOT_STARTED;

    /**
     * log out and wipe the stored registration data, credentials and caches
     */
    public static void clearPersistentData() {
        // Logout does nothing if no one is logged in, but the stored data below is removed either
        // way.
        Session session = PoTeApp.getSingleton(Session.class);
        session.logout(LogoutReason.REGISTRATION_INVALIDATED);

        PrefsStore.removePref("registration_done_2");
        PrefsStore.removePref("pt.la.deviceId");
        PrefsStore.removePref("review_mode");

        KeyStoreCrypto.clearFingerprintKey();
        KeyStoreCrypto.clearAllCredentials();
        DataStore.clearAll();
        CheckInCache.clear();
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setCurrentInfoState(InfoState currentInfoState) {
        this.currentInfoState = currentInfoState;
    }

    public void setAccessToken(byte[] token, String userId) {
        // Zeroes the old array only when clearing; a non-null token just replaces the reference.
        if (accessToken != null && token == null) {
            // wipe the old access token from memory when it is cleared
            Arrays.fill(accessToken, (byte)0);
        }
        accessToken = token;
        // The user id is replaced on every call, even when the token is null.
        this.userId = userId;
    }

    public void setCredentials(String username, String password) {
        if (username != null) {
            // getBytes uses the platform default charset. The resulting arrays are zeroed on
            // logout.
            usernameBytes = username.getBytes();
        }
        else {
            usernameBytes = null;
        }
        if (password != null) {
            passwordBytes = password.getBytes();
        }
        else {
            passwordBytes = null;
        }
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    public void setConsent(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    public void setName(String first, String last) {
        this.firstName = first;
        this.lastName = last;

        PoTeApp.getSingleton(EventQueue.class).dispatch(new DetailsChangedEvent());
    }

    public void notifyDetailsChanged() {
        PoTeApp.getSingleton(EventQueue.class).dispatch(new DetailsChangedEvent());
    }

    public boolean isFlagAbsent(String flag) {
        if (flags == null) {
            return true;
        }
        // A flag stored with a null value also counts as absent.
        return flags.get(flag) == null;
    }

    public void clearFlags() {
        flags = null;
        PoTeApp.getSingleton(EventQueue.class).dispatch(new DetailsChangedEvent());
    }

    public void removeFlag(String flag) {
        if (flags != null) {
            // Also removes the same key from extraData, and dispatches no event, unlike
            // clearFlags.
            flags.remove(flag);
        }
        if (extraData != null) {
            extraData.remove(flag);
        }
    }

    public void clearExtraData() {
        extraData = null;
    }

    public byte[] getAccessToken() {
        return accessToken;
    }

    public InfoState getInfoState() {
        return infoState;
    }

    public String getExtra(String flag) {
        if (extraData == null) {
            return null;
        }
        return extraData.get(flag);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public InfoState getCurrentInfoState() {
        return currentInfoState;
    }

    public byte[] getUsernameBytes() {
        return usernameBytes;
    }

    public byte[] getPasswordBytes() {
        return passwordBytes;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * check if the user has any of the feature flags disabled
     * (that are enabled by default if absent)
     */
    public boolean hasDisabledFlag() {
        if (flags == null)
            return false;

        // Like isFlagFalse, the value "false" matches in any case.
        if (flags.values().stream().anyMatch("false"::equalsIgnoreCase)) {
            return true;
        }
        return false;
    }

    /**
     * check if a particular feature flag is disabled (that is enabled by default if absent)
     */
    public boolean isFlagFalse(String flag) {
        if (flags == null)
            return false;
        String value = flags.get(flag);
        // Only the text false, in any case, counts as disabled. For example, "FALSE" gives true,
        // while "0" or "no" give false.
        return value != null && value.equalsIgnoreCase("false");
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isShouldRefresh() {
        return shouldRefresh;
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public boolean hasConsent() {
        return consentGiven;
    }

    public void logout(Session.LogoutReason reason) {
        // A second call, or a call before markLoggedIn, does nothing and sends no event.
        if (loggedIn) {
            loggedIn = false;
            if (accessToken != null) {
                // Zeroes the token, username and password arrays before dropping them so the bytes
                // do not remain in memory.
                Arrays.fill(accessToken, (byte)0);
                accessToken = null;
            }
            if (usernameBytes != null) {
                Arrays.fill(usernameBytes, (byte)0);
                usernameBytes = null;
            }
            if (passwordBytes != null) {
                Arrays.fill(passwordBytes, (byte)0);
                passwordBytes = null;
            }
            userId = null;
            firstName = null;
            lastName = null;
            shouldRefresh = false;
            sessionId = null;
            unlocked = false;
            consentGiven = false;
            flags = null;
            extraData = null;

            // The timer is cancelled before the event, so no inactivity alarm fires for the ended
            // session.
            PoTeApp.getSingleton(InactivityTimer.class).cancel();

            PoTeApp.getSingleton(EventQueue.class).dispatch(
                    new LoggedOutEvent(reason));
            // Runs last, after listeners have received the logout event.
            PoTeApp.removeSingleton(SessionScoped.class);
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setInfoState(InfoState infoState) {
        this.infoState = infoState;
    }

    public void putFlag(String flag, String value) {
        if (flags == null) {
            // The flag map is created on first use, and putFlag dispatches no event.
            flags = new HashMap<>();
        }
        flags.put(flag, value);
    }

    public void putExtra(String key, String value) {
        if (extraData == null) {
            extraData = new HashMap<>();
        }
        extraData.put(key, value);
    }

    public void markLoggedIn() {
        // Only sets the flag; the inactivity timer is not reset here.
        loggedIn = true;
    }
}

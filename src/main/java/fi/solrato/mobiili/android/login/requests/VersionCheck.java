package fi.solrato.mobiili.android.login.requests;

import api.HttpMethod;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.network.BaseNetworkCommand;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.HashMap;
import java.util.Map;

import parser.JsonResponseParser;

/**
 * Asks the server whether this app version may still be used. The request manager runs it once
 * before any other request.
 */
public class VersionCheck extends BaseNetworkCommand {
    public VersionCheck() {
        super(HttpMethod.GET, new JsonResponseParser<>(VersionResult.class));
        Map<String, String> query = new HashMap<>();
        query.put("os", "ANDROID");
        try {
            query.put("version", PoTeApp.getAppContext().getPackageManager()
                    .getPackageInfo(PoTeApp.getAppContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            // without a version the server decides alone
        }
        setUrl("user-api/version");
        setQueryParams(query);
    }

    public static class VersionResult {
        private boolean versionAllowed;

        public boolean getVersionAllowed() {
            return versionAllowed;
        }
    }

    /**
     * Posted when the server no longer accepts this version.
     */
    public static class VersionTooOldEvent implements EventQueue.Event {
    }
}

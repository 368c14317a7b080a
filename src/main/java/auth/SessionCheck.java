package auth;

import api.HttpMethod;
import api.ServerConfig;

import app.util.PrefsStore;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.EmptyResponseParser;

/**
 * Asks the server whether this device's registration is still valid for the logged-in user; a
 * removed or disabled device gives an error.
 */
public class SessionCheck extends SessionOperationModel {

    public SessionCheck() {
        setHttpMethod(HttpMethod.GET);
        setUrl(ServerConfig.getDevicePath());
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry checkSession() {
        addUrlParam("deviceId", PrefsStore.getStringPref("pt.la.deviceId"));
        return fetchDefault();
    }
}

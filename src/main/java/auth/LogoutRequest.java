package auth;

import api.HttpMethod;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.EmptyResponseParser;

/**
 * Ends the logged-in user's session on the server: its access token stops working, and the next
 * request gets a new one.
 */
public class LogoutRequest extends SessionOperationModel {

    public LogoutRequest() {
        setHttpMethod(HttpMethod.DELETE);
        setUrl("user-api/oauth/token");
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry logout() {
        return fetchDefault();
    }
}

package fi.solrato.mobiili.android.login.requests;

import api.HttpMethod;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.network.BaseNetworkCommand;
import fi.solrato.mobiili.android.session.Session;

import operation.JsonBody;

import parser.JsonResponseParser;

/**
 * Gets a new access token for the logged-in user with the credentials the session keeps. The
 * request manager runs it when the session has lost its access token.
 */
public class SessionTokenRequest extends BaseNetworkCommand {
    public SessionTokenRequest() {
        super(HttpMethod.POST, new JsonResponseParser<>(GetAccessToken.Token.class));
        Session session = PoTeApp.getSingleton(Session.class);
        JsonBody<Object> body = new JsonBody<>();
        body.put("grant_type", "password");
        body.put("username", session.getUsernameBytes() != null ? new String(session.getUsernameBytes()) : null);
        body.put("password", session.getPasswordBytes() != null ? new String(session.getPasswordBytes()) : null);
        setUrl(GetAccessToken.PATH);
        setBody(body);
    }
}

package fi.solrato.mobiili.android.login.requests;

import api.HttpMethod;

import fi.solrato.mobiili.android.util.model.NetworkOperationModel;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import parser.JsonResponseParser;

/**
 * Access token for a registered user's username and password, or for the app itself (client
 * credentials) before registration.
 */
public class GetAccessToken extends NetworkOperationModel {
    static final String PATH = "user-api/oauth/token";

    public GetAccessToken() {
        setHttpMethod(HttpMethod.POST);
        setUrl(PATH);
        setResponseParser(new JsonResponseParser<>(Token.class));
    }

    public OperationCacheEntry loginWithPassword(String username, String password) {
        addParam("grant_type", "password");
        addParam("username", username);
        addParam("password", password);
        return fetch("password " + username);
    }

    public OperationCacheEntry loginWithClientCredentials() {
        addParam("grant_type", "client_credentials");
        return fetch("client_credentials");
    }

    public static class Token {
        private String accessToken;
        private String userId;
        private String firstName;
        private String lastName;

        public String getAccessToken() {
            return accessToken;
        }

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }
}

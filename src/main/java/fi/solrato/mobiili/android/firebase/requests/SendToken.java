/*
 * Builds a PUT request to the server's device path that uploads a Firebase token as a JSON body
 * and expects an empty response. The constructor fixes the method, URL and parser, and submit sets
 * the body before fetching.
 */
package fi.solrato.mobiili.android.firebase.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import operation.JsonBody;

import api.HttpMethod;
import api.ServerConfig;

import parser.EmptyResponseParser;

public class SendToken extends SessionOperationModel {

    public SendToken() {
        setHttpMethod(HttpMethod.PUT);
        setUrl(ServerConfig.getDevicePath());
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry submit(String firebaseToken) {
        // The body is set on every call, so each submit sends the token passed to it, serialised
        // as {"token": value} through the JsonProperty name.
        setParams(new JsonBody(new Token(firebaseToken)));
        return fetchDefault();
    }

    public static class Token {
        @JsonProperty("token")
        private String mToken;

        public Token(String token) {
            mToken = token;
        }
    }
}

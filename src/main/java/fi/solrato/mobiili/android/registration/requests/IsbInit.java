package fi.solrato.mobiili.android.registration.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * GET on the same path that GetIsbToken posts to; idpId is sent as a query parameter, not in the body.
 */
public class IsbInit extends SessionOperationModel {

    public IsbInit() {
        setHttpMethod(HttpMethod.GET);
        setUrl("user-api/registration/isb");
        setResponseParser(new JsonResponseParser(Response.class));
    }

    @SuppressWarnings("UnusedReturnValue")
    public OperationCacheEntry initWithIdpId(String idpId) {
        addUrlParam("idpId", idpId);
        return fetch(idpId);
    }

    /**
     * Only url is mapped, and getUrl returns null if the reply lacks it.
     */
    public static class Response {
        @JsonProperty("url")
        private String mUrl;

        public String getUrl() {
            return mUrl;
        }
    }
}

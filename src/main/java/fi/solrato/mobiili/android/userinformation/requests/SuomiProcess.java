package fi.solrato.mobiili.android.userinformation.requests;

import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Model for Suomi Fi authorization parameters
 *
 */
public class SuomiProcess extends SessionOperationModel
{
    /**
     * Constructor
     */
    public SuomiProcess()
    {
        setHttpMethod(HttpMethod.GET);
        // The path is the same for every call, so it is set once here and fetchAuthorization adds
        // nothing per request.
        setUrl("user-api/registration/authorize-parent");
        setResponseParser(new JsonResponseParser<>(fi.solrato.mobiili.android.userinformation.requests.SuomiProcess.Data.class));
    }

    /**
     * Fetches the authorization data for Suomi Fi.
     *
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry fetchAuthorization()
    {
        return fetchDefault();
    }

    /**
     * Container for data received from the service.
     * Serializable via Jackson
     *
     * @see fi.solrato.mobiili.android.userinformation.requests.SuomiProcess
     */
    public static class Data
    {
        /**
         * There are no setters or constructor arguments. These fields are filled only by Jackson
         * through the implicit no-argument constructor, and each getter returns null for a key
         * missing from the response.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("clientId")
        private String mClientId;

        /**
         * The JSON key delegateId is exposed through getUserId, and redirectUrl through
         * getRedirectUri.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("delegateId")
        private String mUserId;

        @com.fasterxml.jackson.annotation.JsonProperty("sessionId")
        private String mSessionId;

        @com.fasterxml.jackson.annotation.JsonProperty("redirectUrl")
        private String mRedirectUri;

        /**
         * Returns the client ID.
         *
         * @return the client ID as a string
         */
        public String getClientId()
        {
            return mClientId;
        }

        /**
         * Returns the redirect URI.
         *
         * @return the redirect URI as a string
         */
        public String getRedirectUri()
        {
            return mRedirectUri;
        }

        /**
         * Returns the session ID.
         *
         * @return the session ID as a string
         */
        public String getSessionId()
        {
            return mSessionId;
        }

        /**
         * Returns the user ID.
         *
         * @return the user ID as a string
         */
        public String getUserId()
        {
            return mUserId;
        }
    }
}

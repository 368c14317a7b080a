/*
 * Records an arrival for an appointment with a PUT to that reservation's arrivals path and reads
 * the info text from the reply. The model is built without the cache flag the other constructors
 * pass, and each checkIn call sets the URL before fetching.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.JsonResponseParser;

public class CheckIn extends SessionOperationModel {

    static public class Data {
        @JsonProperty("info")
        private String mInfo;

        public String getInfo() {
            return mInfo;
        }
    }

    public CheckIn() {
        // No caching
        setHttpMethod(HttpMethod.PUT);
        setResponseParser(new JsonResponseParser(Data.class));
    }

    /**
     * The path embeds ptr, so 42 gives ".../reservations/42/arrivals", and "42" from ptr + "" is
     * also the fetch key.
     */
    public OperationCacheEntry checkIn(int ptr, String alternativeUserId) {
        setUrl("reservation-api/secured/reservations/" + ptr + "/arrivals");
        // The query parameter is added only when an alternative user is given.
        if (alternativeUserId != null) {
            addUrlParam("alternativeUserId", alternativeUserId);
        }
        return fetch(ptr + "");
    }

}

/*
 * Books an appointment with a POST to the secured reservations path and reads back the booking's
 * web code. No cache flag is passed to the superclass. onSuccess clears the cached results of both
 * appointment search models.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.JsonResponseParser;

public class MakeAppointment extends SessionOperationModel {

    static public class AppointmentResult {
        @JsonProperty("webCode")
        private String mWebCode;

        public String getWebCode() {
            return mWebCode;
        }
    }

    public MakeAppointment() {
        // No caching
        setHttpMethod(HttpMethod.POST);
        setUrl("reservation-api/secured/reservations");
        setResponseParser(new JsonResponseParser(AppointmentResult.class));
    }

    /**
     * ptr and occupational go through addParam, while description and alternativeUserId go through
     * addQueryParam; both strings are passed even when null.
     */
    public OperationCacheEntry submit(int ptr, boolean occupational, String description, String alternativeUserId) {
        addParam("ptr", ptr);
        addParam("occupational", occupational);
        addQueryParam("description", description);
        addQueryParam("alternativeUserId", alternativeUserId);
        return fetchDefault();
    }

    @Override
    protected void onSuccess(Object result) {
        // Invalidate cached appointment searches
        PoTeApp.getSingleton(Appointments.class).invalidate();
        // Both searches are cleared, since a booking can change the appointment list and the
        // per-date counts alike.
        PoTeApp.getSingleton(AppointmentDates.class).invalidate();
    }

}

/*
 * Sends a DELETE for one reservation through a session model whose response body is parsed as
 * empty, with an optional alternative user id as a query parameter. On success it invalidates the
 * shared Appointments and AppointmentRequest models, so their next loads hit the server again.
 */
package fi.solrato.mobiili.android.reservation.requests;

import api.HttpMethod;

import parser.EmptyResponseParser;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

public class AppointmentDeleteRequest extends SessionOperationModel {

    public AppointmentDeleteRequest() {
        setHttpMethod(HttpMethod.DELETE);
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry deleteAppointment(int appointmentId, String alternativeUserId) {
        setUrl("reservation-api/secured/reservations/" + appointmentId);
        if (alternativeUserId != null) {
            addUrlParam("alternativeUserId", alternativeUserId);
        }
        // The appointment id, as text, is the key passed to fetch.
        return fetch("" + appointmentId);
    }

    @Override
    protected void onSuccess(Object response) {
        PoTeApp.getSingleton(Appointments.class).invalidate();
        PoTeApp.getSingleton(AppointmentRequest.class).invalidate();
    }
}

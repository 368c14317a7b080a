/*
 * Loads a single appointment as JSON through a cached GET session model. A non-blank access code
 * selects the secured code path; otherwise the appointment id path is used. Either way, a non-null
 * alternative user id adds a query parameter.
 */
package fi.solrato.mobiili.android.reservation.requests;

import api.HttpMethod;

import parser.JsonResponseParser;
import app.util.StringUtils;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

public class AppointmentRequest extends SessionOperationModel {

    public AppointmentRequest() {
        super(OperationModel.Config.USE_CACHE);
        // 60 * 1000 = 60000 is the lifetime given to cached entries of this model.
        setTtl(60 * 1000);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser<>(
                        Appointments.Appointment.class));
    }

    public OperationCacheEntry loadAppointment(String accessCode, int appointmentId,
                                      String alternativeUserId) {

        if (StringUtils.isNotBlank(accessCode)) {
            setUrl("reservation-api/secured/reservations/codes/" + accessCode);
        } else
            setUrl("reservation-api/appointments/" + appointmentId);

        if (alternativeUserId != null) {
            addUrlParam("alternativeUserId", alternativeUserId);
        }
        // The key joins the code and the id, for example "abc" and 7 give "abc7". A null code
        // gives "null7", so the two lookup styles never share a key.
        return fetch(accessCode + String.valueOf(appointmentId));
    }
}

/*
 * Fetches the practitioner list with a cached GET whose URL and list parser are fixed in the
 * constructor, so loadPractitioners takes no arguments and just calls fetchDefault.
 */
package fi.solrato.mobiili.android.reservation.requests;

import com.fasterxml.jackson.core.type.TypeReference;

import api.HttpMethod;

import parser.ListResponseParser;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.List;

public class PractitionersRequest extends SessionOperationModel {

    public PractitionersRequest() {
        super(OperationModel.Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setUrl("reservation-api/practitioners");
        // The anonymous TypeReference subclass keeps the generic List<Practitioner> type available
        // to Jackson at runtime.
        setResponseParser(new ListResponseParser<>(
                new TypeReference<List<Practitioner>>() {}));
    }

    public OperationCacheEntry loadPractitioners() {
        return fetchDefault();
    }
}

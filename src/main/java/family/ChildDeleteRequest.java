package family;

import api.HttpMethod;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.EmptyResponseParser;

/**
 * Removes a family member.
 */
public class ChildDeleteRequest extends SessionOperationModel {
    public ChildDeleteRequest() {
        setHttpMethod(HttpMethod.DELETE);
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry removeChild(String id) {
        setUrl("user-api/family/" + id);
        return fetch(id);
    }
}

package family;

import api.HttpMethod;

import com.fasterxml.jackson.core.type.TypeReference;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.List;

import parser.ListResponseParser;

/**
 * The user's family members.
 */
public class FamilyListRequest extends SessionOperationModel {
    public FamilyListRequest() {
        setHttpMethod(HttpMethod.GET);
        setUrl("user-api/family");
        setResponseParser(new ListResponseParser<>(new TypeReference<List<FamilyMember>>() {}));
    }

    public OperationCacheEntry fetchFamily() {
        return fetchDefault();
    }
}

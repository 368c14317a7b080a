package family;

import api.HttpMethod;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.JsonResponseParser;

/**
 * Exchanges the code of a finished parent authorization for the family member it added.
 */
public class AuthorizationRequest extends SessionOperationModel {
    public AuthorizationRequest() {
        setHttpMethod(HttpMethod.POST);
        setUrl("user-api/registration/authorize-parent");
        setResponseParser(new JsonResponseParser<>(FamilyMember.class));
    }

    public OperationCacheEntry exchangeCode(String sessionId, String code) {
        addParam("sessionId", sessionId);
        addParam("code", code);
        return fetch(code);
    }
}

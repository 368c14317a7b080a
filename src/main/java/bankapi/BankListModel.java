package bankapi;

import api.HttpMethod;

import bankdata.BankListResponse;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.JsonResponseParser;

/**
 * The banks a new user can identify with, fetched with the app's client-credentials token.
 */
public class BankListModel extends SessionOperationModel {

    public BankListModel() {
        setHttpMethod(HttpMethod.GET);
        setUrl("user-api/registration/isb/banks");
        setResponseParser(new JsonResponseParser<>(BankListResponse.class));
    }

    public OperationCacheEntry fetchBanks() {
        return fetchDefault();
    }
}

/*
 * GET request model for one family member's profile details, parsed as ProfileDetails.Data. Each
 * call rewrites the URL on this instance before fetching, so the URL and the fetch argument name
 * the same id.
 */
package profile;

import api.HttpMethod;

import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import parser.JsonResponseParser;

/**
 * The profile details of a family member, by the member's id.
 */
public class ProfileDetailsById extends SessionOperationModel {
    public ProfileDetailsById() {
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser<>(ProfileDetails.Data.class));
    }

    public OperationCacheEntry fetchProfileDetailsById(String id) {
        setUrl("user-api/profile/details/" + id);
        return fetch(id);
    }
}

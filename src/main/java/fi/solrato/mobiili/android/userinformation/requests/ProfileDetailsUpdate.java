package fi.solrato.mobiili.android.userinformation.requests;

import api.HttpMethod;

import operation.JsonBody;

import parser.EmptyResponseParser;

/**
 * Model for updating user profile details.
 */
public class ProfileDetailsUpdate extends fi.solrato.mobiili.android.util.model.SessionOperationModel
{
    public ProfileDetailsUpdate()
    {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new EmptyResponseParser());
    }

    /**
     * Update profile details for current user.
     * @param data User profile details.
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry updateProfileDetails(ProfileDetails.Data data)
    {
        setUrl("user-api/profile/details");

        // Null or empty fields are dropped by the NON_EMPTY rule on ProfileDetails.Data, so they
        // are not sent.
        setParams(new JsonBody<>(data));

        return fetchDefault();
    }

    /**
     * Update profile details.
     * @param data User profile details.
     * @param userId User id appended to the request path.
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry updateProfileDetailsById(ProfileDetails.Data data, String userId)
    {
        // Here the user id is the last path segment, whereas the other models put it before the
        // resource name. The call also goes through fetchDefault rather than fetch(userId).
        setUrl("user-api/profile/details/" + userId);

        setParams(new JsonBody<>(data));

        return fetchDefault();
    }
}

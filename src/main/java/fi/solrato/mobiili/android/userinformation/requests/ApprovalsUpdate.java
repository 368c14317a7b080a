package fi.solrato.mobiili.android.userinformation.requests;

import api.HttpMethod;

import operation.JsonBody;

import parser.EmptyResponseParser;

/**
 * Model for updating approvals.
 *
 */
public class ApprovalsUpdate extends fi.solrato.mobiili.android.util.model.SessionOperationModel
{
    public ApprovalsUpdate()
    {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new EmptyResponseParser());
    }

    /**
     * Update approvals with the values given.
     *
     * @param type Approval type.
     * @param value Approval value as boolean.
     * @param userId Optional user id.
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry updateApprovals(String type, boolean value, String userId)
    {
        // One call updates a single approval type, so several types need several calls. The body
        // reuses Approvals.Data, so it has the same type and value keys the fetch returns.
        setParams(new JsonBody<>(new Approvals.Data(type, value)));
        if(userId != null)
        {
            setUrl("user-api/profile/" + userId + "/approvals");
            return fetch(userId);
        }
        setUrl("user-api/profile/approvals");
        return fetchDefault();
    }
}

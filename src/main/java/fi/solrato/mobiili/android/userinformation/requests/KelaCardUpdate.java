package fi.solrato.mobiili.android.userinformation.requests;

import fi.solrato.mobiili.android.main.PoTeApp;

import api.HttpMethod;

import operation.JsonBody;

import parser.JsonResponseParser;

/**
 * Model for updating Kela card images.
 *
 */
public class KelaCardUpdate extends fi.solrato.mobiili.android.util.model.NetworkOperationModel
{
    /**
     * Constructor
     */
    public KelaCardUpdate()
    {
        super();
        setHttpMethod(HttpMethod.PUT);
        // The PUT response is parsed into the same Data type that KelaCard reads.
        setResponseParser(new JsonResponseParser<>(fi.solrato.mobiili.android.userinformation.requests.KelaCard.Data.class));
    }

    /**
     * Send ImageID:s to Kela card server.
     *
     * @param idImageId Image id for ID picture
     * @param backImageId Image id for backside picture
     * @param userId Optional user id.
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry updateKelaCard(String idImageId, String backImageId, String userId)
    {
        // The body is built and attached before the path is chosen, so both branches send the same
        // two image ids in the same order.
        setParams(new JsonBody<>(new KelaCard.Data(idImageId, backImageId)));
        if(userId != null)
        {
            setUrl("user-api/profile/" + userId + "/social-insurance-card");
            return fetch(userId);
        }
        setUrl("user-api/profile/social-insurance-card");
        return fetchDefault();
    }

    /**
     * Invalidates the cached Kela card data after a successful update.
     *
     * @param data The data for success request.
     */
    @Override
    protected void onSuccess(Object data)
    {
        // This runs only on success, so a failed update leaves the cached KelaCard data in place.
        PoTeApp.getSingleton(KelaCard.class).invalidate();
    }
}

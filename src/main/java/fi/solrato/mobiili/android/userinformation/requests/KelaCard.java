package fi.solrato.mobiili.android.userinformation.requests;

import fi.solrato.mobiili.android.util.model.OperationModel;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import parser.JsonResponseParser;

/**
 * Model for kela card data
 */
public class KelaCard extends SessionOperationModel
{
    /**
     * Constructor
     */
    public KelaCard()
    {
        // This is the only model here created with USE_CACHE. KelaCardUpdate invalidates its
        // shared instance after a successful update.
        super(OperationModel.Config.USE_CACHE);
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new JsonResponseParser<>(Data.class));
    }

    /**
     * Fetches kela card data.
     * @param userId Optional user id.
     * @return The result from the call.
     */
    public fi.solrato.mobiili.android.util.model.OperationCacheEntry fetchKelaCard(String userId)
    {
        if(userId != null)
        {
            setUrl("user-api/profile/" + userId + "/social-insurance-card");
            return fetch(userId);
        }
        setUrl("user-api/profile/social-insurance-card");
        return fetchDefault();
    }

    /**
     * Data class for Kela card
     *
     */
    @SuppressWarnings("PMD")
    public static class Data
    {
        @com.fasterxml.jackson.annotation.JsonProperty("imageIds")
        private List<String> mImageIds;

        /**
         * Constructor
         */
        public Data() { }

        /**
         * Constructor
         * @param idImageId ImageId.
         * @param backImageId ImageId.
         */
        public Data(String idImageId, String backImageId)
        {
            // Order is fixed: idImageId is always at index 0 and backImageId at index 1. Null
            // arguments become null entries.
            mImageIds = new ArrayList<>();
            mImageIds.add(idImageId);
            mImageIds.add(backImageId);
        }

        /**
         * Returns a list of IDs for Kela card images.
         *
         * @return the list of IDs as String
         */
        @com.fasterxml.jackson.annotation.JsonIgnore
        public List<String> getImageIds()
        {
            // This is null when the response had no imageIds key.
            return mImageIds;
        }
    }
}

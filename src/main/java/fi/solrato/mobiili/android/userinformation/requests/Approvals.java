package fi.solrato.mobiili.android.userinformation.requests;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import java.util.List;

import parser.ListResponseParser;

/**
 * Model for getting user approvals.
 */
public class Approvals extends SessionOperationModel
{
    public Approvals()
    {
        setHttpMethod(HttpMethod.GET);
        // The service returns a JSON array, so the parser gets the full List<Data> type. The
        // anonymous TypeReference subclass keeps the element type available at runtime.
        setResponseParser(new ListResponseParser<>(new com.fasterxml.jackson.core.type.TypeReference<List<fi.solrato.mobiili.android.userinformation.requests.Approvals.Data>>(){}));
    }

    /**
     * Fetches approval data with the approval types given and an optional user id.
     *
     * @param type Approval types.
     * @param userId Optional user id.
     * @return The result from the call.
     */
    public OperationCacheEntry fetchApprovals(String type, String userId)
    {
        // The approval types go in a query parameter named types, not in the path. It is added
        // before either branch, so both requests carry it.
        addUrlParam("types", type);

        if(userId != null)
        {
            // With a user id, the id goes inside the path and is also passed to fetch. Without
            // one, the path has no id segment.
            setUrl("user-api/profile/" + userId + "/approvals/search");
            return fetch(userId);
        }
        setUrl("user-api/profile/approvals/search");
        return fetchDefault();
    }

    /**
     * Data class for approval data.
     *
     */
    public static class Data
    {
        /**
         * There is no getter for type; Jackson reads and writes it only through this annotated
         * field.
         */
        @com.fasterxml.jackson.annotation.JsonProperty("type")
        private String mType;

        @com.fasterxml.jackson.annotation.JsonProperty("value")
        private boolean mValue;

        /**
         * Empty constructor for Jackson.
         */
        public Data() { }

        /**
         * Constructor.
         *
         * @param type Approval type.
         * @param value Approval value.
         */
        public Data(String type, boolean value)
        {
            mType  = type;
            mValue = value;
        }

        /**
         * Getter for the value.
         *
         * @return The approval value.
         */
        public boolean isValue()
        {
            return mValue;
        }
    }
}

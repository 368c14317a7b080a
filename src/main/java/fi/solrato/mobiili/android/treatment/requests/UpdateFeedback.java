package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.Map;

import app.util.StringUtils;

import operation.JsonBody;

import api.HttpMethod;

import parser.EmptyResponseParser;

/**
 * Update a feedback event with the rating and optional other feedback data.
 */

public class UpdateFeedback extends SessionOperationModel {

    public static class Request {

        @JsonProperty("event")
        private ConversationList.Event mEvent;

        Request(ConversationList.Message message) {
            mEvent = message.getEvent();
        }

        public Request() {
            // JSON
        }
    }


    public UpdateFeedback() {
        this.setHttpMethod(HttpMethod.PUT);
        this.setResponseParser(new EmptyResponseParser());
    }

    /**
     * Writes into the message's own event parameters, so the changes persist on the caller's
     * object. rating is written when one was given (above -1). The four optional fields are
     * written only when not blank, so a blank argument leaves any earlier value in the map.
     */
    public OperationCacheEntry updateFeedback(String conversationId,
                                              ConversationList.Message message,
                                              int rating,
                                              String freetext,
                                              String ratingCes, String ratingSolved, String ratingContact) {
        this.setUrl("conversation-api/conversations/" + conversationId + "/" + message.getId());

        Map<String, String> parameters = message.getEvent().getParameters();
        if (rating > -1)
            parameters.put("rating", String.valueOf(rating));

        if (StringUtils.isNotBlank(freetext))
            parameters.put("freetext", freetext);
        if (StringUtils.isNotBlank(ratingCes))
            parameters.put("ratingCes", ratingCes);
        if (StringUtils.isNotBlank(ratingSolved))
            parameters.put("ratingSolved", ratingSolved);
        if (StringUtils.isNotBlank(ratingContact))
            parameters.put("ratingContact", ratingContact);

        // The Request carries the same event whose map was just filled.
        setParams(new JsonBody(new Request(message)));

        // Uses the same key form as the appointment-link update, so both updates of one message
        // share a key.
        return fetch(conversationId + message.getId());
    }

}

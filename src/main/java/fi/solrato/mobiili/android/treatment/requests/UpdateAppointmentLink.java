/*
 * Disables the appointment link in a conversation message. It PUTs the message's event, with its
 * "enabled" parameter set to "FALSE", to that message's path and ignores the reply body.
 */
package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.Map;

import operation.JsonBody;

import api.HttpMethod;

import parser.EmptyResponseParser;

/**
 * Update a message event to disable the appointment link
 */

public class UpdateAppointmentLink extends SessionOperationModel {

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


    public UpdateAppointmentLink() {
        this.setHttpMethod(HttpMethod.PUT);
        this.setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry updateLink(String conversationId, ConversationList.Message message) {
        // The plain conversations path is used for every conversation type, since this method
        // takes no Type.
        this.setUrl("conversation-api/conversations/" + conversationId + "/" + message.getId());

        Map<String, String> parameters = message.getEvent().getParameters();
        // This writes into the caller's own message parameter map, so the change shows on that
        // object and ends up in the body built next. getEvent and its parameter map must not be
        // null.
        parameters.put("enabled", "FALSE");

        setParams(new JsonBody(new Request(message)));

        return fetch(conversationId + message.getId());
    }

}

/*
 * Starts a new conversation with a POST and parses the reply into a Conversation. The Type enum
 * declared here also picks the URL path in the other conversation requests.
 */
package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import operation.JsonBody;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Call this to set up a conversation
 */

public class InitConversation extends SessionOperationModel {

    /**
     * RESERVATION selects the reservations path; CHAT and PRESCRIPTION share the plain
     * conversations path.
     */
    public enum Type { CHAT, PRESCRIPTION, RESERVATION };

    public static class PrescriptionStartObject {
        @JsonProperty("conversationAction")
        private String mAction = "RENEW_PRESCRIPTION";
    }

    public InitConversation() {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new JsonResponseParser<ConversationList.Conversation>(ConversationList.Conversation.class));
    }

    public OperationCacheEntry start(Type type) {
        JsonBody body;

        // PRESCRIPTION differs from CHAT only in its body, which carries conversationAction set to
        // "RENEW_PRESCRIPTION"; the other types send an empty object.
        if (type == Type.PRESCRIPTION) {
            this.setUrl("conversation-api/conversations");
            body = new JsonBody(new PrescriptionStartObject());
        }
        else if (type == Type.RESERVATION) {
            this.setUrl("conversation-api/reservations/conversations");
            body = new JsonBody(new Object());
        }
        else {
            this.setUrl("conversation-api/conversations");
            body = new JsonBody(new Object());
        }

        setParams(body);

        // Unlike the other requests, this passes no ID; fetchDefault takes no argument.
        return fetchDefault();
    }

}

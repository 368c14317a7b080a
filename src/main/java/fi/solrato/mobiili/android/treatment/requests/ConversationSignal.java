package fi.solrato.mobiili.android.treatment.requests;

import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.EmptyResponseParser;

/**
 * Call this to send a signal event to the conversation
 */

public class ConversationSignal extends SessionOperationModel {


    public ConversationSignal() {
        setHttpMethod(HttpMethod.PUT);
        setResponseParser(new EmptyResponseParser());
    }

    /**
     * Send a signal from the current user for one message of the conversation
     */
    public OperationCacheEntry signal(InitConversation.Type type, String conversationID, String eventMessageID) {
        // The reader is the current session's user id. The event message ID goes both in the path
        // and in the body. Keyed by conversation ID + message ID.
        if (type == InitConversation.Type.RESERVATION) {
            this.setUrl("conversation-api/reservations/conversations/" + conversationID + "/" + eventMessageID);
        }
        else {
            this.setUrl("conversation-api/conversations/" + conversationID + "/" + eventMessageID);
        }
        this.addParam("reader", PoTeApp.getSingleton(Session.class).getUserId());
        this.addParam("id", eventMessageID);
        this.addParam("type", ConversationList.MessageType.SIGNAL);
        return fetch(conversationID + eventMessageID);
    }

}

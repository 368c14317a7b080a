/*
 * Posts new content to a conversation and parses the reply as a Message. sendMessage and sendEvent
 * build a Message that carries the current session's user ID and send it as a JSON body.
 * sendAnswer instead adds the answer as separate parameters. Each method first picks the
 * reservations path for RESERVATION conversations and the plain path otherwise.
 */
package fi.solrato.mobiili.android.treatment.requests;

import fi.solrato.mobiili.android.conversations.requests.ConversationList.Event;
import fi.solrato.mobiili.android.conversations.requests.ConversationList.EventType;
import fi.solrato.mobiili.android.conversations.requests.ConversationList.Message;
import fi.solrato.mobiili.android.conversations.requests.ConversationList.MessageType;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.Map;

import operation.JsonBody;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Call this to send a new message, answer or event to the conversation
 */

public class ConversationMessage extends SessionOperationModel {


    public ConversationMessage() {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new JsonResponseParser<Message>(Message.class));
    }

    public OperationCacheEntry sendMessage(InitConversation.Type type, String conversationID, String message) {
        if (type == InitConversation.Type.RESERVATION) {
            setUrl("conversation-api/reservations/conversations/" + conversationID);
        }
        else {
            setUrl("conversation-api/conversations/" + conversationID);
        }
        // The sender is read from the Session singleton when the message is sent; callers do not
        // pass it in.
        Message msg = new Message(message, PoTeApp.getSingleton(Session.class).getUserId(), MessageType.MESSAGE);
        JsonBody body = new JsonBody(msg);
        setParams(body);

        // fetch gets the conversation ID followed by the decimal hash code of the text; for
        // example, "c1" and a text hashing to 42 give "c142". The message must not be null.
        return fetch(conversationID + message.hashCode());
    }

    public OperationCacheEntry sendAnswer(InitConversation.Type type, String conversationID, String QID, String AID, String text) {
        if (type == InitConversation.Type.RESERVATION) {
            setUrl("conversation-api/reservations/conversations/" + conversationID);
        }
        else {
            setUrl("conversation-api/conversations/" + conversationID);
        }
        // Unlike the other two methods, the answer is sent as five separate parameters with the
        // fixed type "ANSWER", not as a serialized Message.
        addParam("text", text);
        addParam("sender", PoTeApp.getSingleton(Session.class).getUserId());
        addParam("questionId", QID);
        addParam("answerId", AID);
        addParam("type", "ANSWER");

        // Only AID is hashed; conversationID and QID are appended as they are, so "c1", "q2" and
        // an AID hashing to 7 give "c1q27".
        return fetch(conversationID + QID + AID.hashCode());
    }

    public OperationCacheEntry sendEvent(InitConversation.Type type, String conversationID, EventType eventType, Map<String, String> parameters) {
        if (type == InitConversation.Type.RESERVATION) {
            setUrl("conversation-api/reservations/conversations/" + conversationID);
        }
        else {
            setUrl("conversation-api/conversations/" + conversationID);
        }
        // Image events are sent as normal messages; every other event type is sent as a signal.
        MessageType messageType = (eventType == EventType.IMAGE) ? MessageType.MESSAGE : MessageType.SIGNAL;

        // The text is null because the content travels in the attached Event, with its type and
        // parameters.
        Message msg = new Message(null, PoTeApp.getSingleton(Session.class).getUserId(), messageType);
        msg.setEvent(new Event(eventType, parameters));
        JsonBody body = new JsonBody(msg);
        setParams(body);

        // One key per conversation, event type and parameters, so each different event is sent.
        return fetch(conversationID + eventType + parameters);
    }
}

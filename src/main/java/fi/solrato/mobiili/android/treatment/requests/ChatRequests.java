package fi.solrato.mobiili.android.treatment.requests;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.JsonResponseParser;

/**
 * Asks for the page of a web chat session; the answer is the page's URL.
 */
public class ChatRequests extends SessionOperationModel {

    public ChatRequests() {
        setHttpMethod(HttpMethod.POST);
        setResponseParser(new JsonResponseParser<>(String.class));
    }

    public OperationCacheEntry requestChatUrl(String sessionId) {
        setUrl("user-api/flowmedik/chat");
        addParam("sessionId", sessionId);
        return fetch(sessionId);
    }
}

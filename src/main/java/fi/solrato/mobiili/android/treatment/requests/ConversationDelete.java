/*
 * Deletes a conversation with an HTTP DELETE and discards the reply through an empty parser. The
 * path depends on the conversation type.
 */
package fi.solrato.mobiili.android.treatment.requests;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import api.HttpMethod;

import parser.EmptyResponseParser;

/**
 * Call this to delete a conversation
 */

public class ConversationDelete extends SessionOperationModel {


    public ConversationDelete() {
        setHttpMethod(HttpMethod.DELETE);
        setResponseParser(new EmptyResponseParser());
    }

    public OperationCacheEntry deleteConversation(InitConversation.Type type, String ID) {
        // RESERVATION conversations sit under the reservations path; CHAT and PRESCRIPTION share
        // the plain conversations path.
        if (type == InitConversation.Type.RESERVATION) {
            this.setUrl("conversation-api/reservations/conversations/" + ID);
        }
        else {
            this.setUrl("conversation-api/conversations/" + ID);
        }
        return fetch(ID);
    }
}

/*
 * Loads a conversation's messages with a GET, either all of them or only those from a given time
 * on, and parses the reply into a list of Message. Before the result is passed on, onSuccess sorts
 * the list oldest first by creation time. Callers therefore see messages in time order, whatever
 * order the server used.
 */
package fi.solrato.mobiili.android.treatment.requests;

import com.fasterxml.jackson.core.type.TypeReference;

import fi.solrato.mobiili.android.conversations.requests.ConversationList.Message;
import fi.solrato.mobiili.android.treatment.requests.InitConversation.Type;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.util.DateUtils;

import api.HttpMethod;

import parser.ListResponseParser;

/**
 * Call this to fetch all messages from a conversation
 */

public class ConversationFetch extends SessionOperationModel {

    /**
     * Sorts in ascending order of getCreated. Every message needs a non-null creation date, or the
     * comparison throws.
     */
    private Comparator<Message> comparator = (o1, o2) -> compareByTimestamp(o1, o2);


    public ConversationFetch() {
        setHttpMethod(HttpMethod.GET);
        setResponseParser(new ListResponseParser(new TypeReference<List<Message>>() { }));
    }


    private static int compareByTimestamp(Message o1, Message o2) {
        return o1.getCreated().compareTo(o2.getCreated());
    }

    public OperationCacheEntry fetchConversation(Type type, String ID) {
        if (type == Type.RESERVATION) {
            setUrl("conversation-api/reservations/conversations/" + ID);
        }
        else {
            setUrl("conversation-api/conversations/" + ID);
        }
        return fetch(ID);
    }

    public OperationCacheEntry fetchConversationSince(Type type, String ID, Date date) {
        if (type == Type.RESERVATION) {
            setUrl("conversation-api/reservations/conversations/" + ID);
        }
        else {
            setUrl("conversation-api/conversations/" + ID);
        }
        // The date's millisecond value is formatted with the shared ISO date-time format and sent
        // as the "from" query parameter.
        String timestamp = DateUtils.isoDateTimeFormat.format(date.getTime());
        addUrlParam("from", timestamp);
        // fetch gets the ID followed by the date's toString, a value that differs from the plain
        // ID that fetchConversation passes.
        return fetch(ID + date.toString());
    }

    @Override
    protected void onSuccess(Object data) {
        if (data instanceof List) {
            Collections.sort((List)data, comparator);
        }
        super.onSuccess(data);
    }
}

package fi.solrato.mobiili.android.treatment.data;

import chat.ChatItem;

/**
 * A chat item with text and a ChatMessage sender. The sender is fixed at construction.
 */
public class MessageEntry extends ChatItem {

    private String text;
    private final ChatMessage.Sender sender;

    public MessageEntry(String text, ChatMessage.Sender sender) {
        this.text = text;
        this.sender = sender;
    }

    public String getText() { return text; }

    public ChatMessage.Sender getSender() { return sender; }

}

/*
 * Immutable chat message that holds its text and whether YOU or THEY sent it, both fixed at
 * construction.
 */
package fi.solrato.mobiili.android.treatment.data;

import chat.ChatItem;

public class ChatMessage extends ChatItem {

    public enum Sender { YOU, THEY }

    private final String text;

    private final Sender sender;

    public ChatMessage(Sender sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    public String getText() { return text; }

    public Sender getSender() { return sender; }

}

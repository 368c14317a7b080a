package fi.solrato.mobiili.android.treatment.data;

import chat.ChatItem;

/**
 * A chat image, by its image id, with a ChatMessage sender. The sender is fixed at construction.
 */
public class MessageEntry extends ChatItem {

    private String imageId;
    private final ChatMessage.Sender sender;

    public MessageEntry(String imageId, ChatMessage.Sender sender) {
        this.imageId = imageId;
        this.sender = sender;
    }

    public String getImageId() { return imageId; }

    public ChatMessage.Sender getSender() { return sender; }

}

package chat;

/**
 * One row of the chat. The adapter gives it a stable id and the time it belongs to.
 */
public abstract class ChatItem {
    private long itemId;
    private long timestamp;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

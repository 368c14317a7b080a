package chat;

/**
 * A line of text from the service, shown as a heading.
 */
public class ChatTextItem extends ChatItem {
    private final String text;

    public ChatTextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

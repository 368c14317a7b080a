package chat;

/**
 * A divider line with a label, such as the day of the messages below it.
 */
public class DividerItem extends ChatItem {
    private final String text;
    private final int gravity;

    public DividerItem(String text, int gravity) {
        this.text = text;
        this.gravity = gravity;
    }

    public String getText() {
        return text;
    }

    public int getGravity() {
        return gravity;
    }
}

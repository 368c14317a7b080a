package chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the open conversation, kept while the user moves between screens.
 */
public class ConversationItems {
    private final List<ChatItem> items = new ArrayList<>();
    private boolean awaitingAnswer;

    public List<ChatItem> getItems() {
        return items;
    }

    public ChatItem get(int position) {
        return items.get(position);
    }

    public void add(ChatItem item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public boolean isAwaitingAnswer() {
        return awaitingAnswer;
    }

    public void setAwaitingAnswer(boolean awaitingAnswer) {
        this.awaitingAnswer = awaitingAnswer;
    }
}

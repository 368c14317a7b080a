package chat;

/**
 * The practitioner who joined the chat, by code.
 */
public class ParticipantItem extends ChatItem {
    private final String code;

    public ParticipantItem(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

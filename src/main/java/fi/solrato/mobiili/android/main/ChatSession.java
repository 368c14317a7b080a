package fi.solrato.mobiili.android.main;

import fi.solrato.mobiili.android.session.Session;

import java.util.UUID;

/**
 * The web chat of the signed-in user: its session id, made once per login, and the URL of its
 * chat page while the chat goes on (empty once the chat has ended).
 */
public class ChatSession implements Session.SessionScoped {
    private final String sessionId = UUID.randomUUID().toString();
    private String chatUrl;

    public String getSessionId() {
        return sessionId;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public void setChatUrl(String chatUrl) {
        this.chatUrl = chatUrl;
    }
}

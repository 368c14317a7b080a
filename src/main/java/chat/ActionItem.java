package chat;

/**
 * A chat item the user can act on while it is enabled.
 */
public interface ActionItem {
    void setEnabled(boolean enabled);
}

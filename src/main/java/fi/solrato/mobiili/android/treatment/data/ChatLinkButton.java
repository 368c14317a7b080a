package fi.solrato.mobiili.android.treatment.data;

import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import chat.ActionItem;
import chat.ChatItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat item shown as an action button. The type selects the action, and messageId and params
 * carry the data it needs.
 */
public class ChatLinkButton extends ChatItem implements ActionItem {

    public enum Type {
        KELA_CARD,
        PHONE,
        EMAIL,
        PAYMENT,
        RECEIPT,
        APPOINTMENT,
        ADD_DETAILS
    }

    private ClickableViewHolder.ItemClickListener clickListener;
    private Type type;
    private String messageId;
    /**
     * Starts as an empty map. setParams replaces the map itself, so passing null makes getParams
     * return null.
     */
    private Map<String, String> params = new HashMap<>();
    private boolean enabled = true;

    public ChatLinkButton(Type type, ClickableViewHolder.ItemClickListener clickListener) {
        this.type = type;
        this.clickListener = clickListener;
    }

    public ClickableViewHolder.ItemClickListener getClickListener() { return clickListener; }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Type getType() {
        return type;
    }

    public boolean isEnabled() { return enabled; }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    // A receipt button, once disabled, cannot be enabled again
    @Override
    public void setEnabled (boolean enabled) {
        // Enabling always applies. Disabling applies to every type except RECEIPT, so a RECEIPT
        // button ignores setEnabled(false) and stays enabled.
        if (enabled || type != Type.RECEIPT) {
            this.enabled = enabled;
        }
    }

}

package chat;

import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

/**
 * A button that opens the details of the appointment with the given web code.
 */
public class AppointmentDetailsItem extends ChatItem {
    private final String webCode;
    private final ClickableViewHolder.ItemClickListener clickListener;

    public AppointmentDetailsItem(String webCode, ClickableViewHolder.ItemClickListener clickListener) {
        this.webCode = webCode;
        this.clickListener = clickListener;
    }

    public String getWebCode() {
        return webCode;
    }

    public ClickableViewHolder.ItemClickListener getClickListener() {
        return clickListener;
    }
}

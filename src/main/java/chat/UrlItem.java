package chat;

import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

/**
 * A link shown as a pair of buttons: its title and its address.
 */
public class UrlItem extends ChatItem {
    private final String url;
    private final String title;
    private final ClickableViewHolder.ItemClickListener clickListener;

    public UrlItem(String url, String title, ClickableViewHolder.ItemClickListener clickListener) {
        this.url = url;
        this.title = title;
        this.clickListener = clickListener;
    }

    public String getUrl() {
        return url;
    }

    public String getFirstLabel() {
        return title;
    }

    public String getSecondLabel() {
        return url;
    }

    public ClickableViewHolder.ItemClickListener getClickListener() {
        return clickListener;
    }
}

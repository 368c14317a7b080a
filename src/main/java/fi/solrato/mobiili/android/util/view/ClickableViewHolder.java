/*
 * ViewHolder that sends a row click to an ItemClickListener. The click carries the position last
 * passed to setPosition and the tag last passed to setTag, so the adapter must call both on every
 * bind, because the position is not read back from the adapter.
 */
package fi.solrato.mobiili.android.util.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ClickableViewHolder extends RecyclerView.ViewHolder {

    private View.OnClickListener clickHandler;
    private int position;

    public ClickableViewHolder(View view, ItemClickListener clickListener) {
        super(view);

        if (clickListener != null) {
            // The handler is kept so that setClickEnabled(true) can attach it again. Without a
            // listener it stays null, so enabling a row then only sets a null click listener.
            clickHandler = v -> dispatchClick(clickListener, view, v);
            view.setOnClickListener(clickHandler);
        }

    }

    private void dispatchClick(ItemClickListener clickListener, View view, View v) {
        clickListener.onItemClick(position, view.getTag());
    }

    protected void setClickEnabled(boolean enabled) {
        if (enabled) {
            itemView.setOnClickListener(clickHandler);
        } else {
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    protected void setTag(Object tag) {
        itemView.setTag(tag);
    }

    public interface ItemClickListener {
        void onItemClick(int position, Object tag);
    }
}

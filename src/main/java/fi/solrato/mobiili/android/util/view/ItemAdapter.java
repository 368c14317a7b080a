/*
 * RecyclerView adapter that shows each string as an item_task row. An optional iconIds list,
 * matched by index, adds a tinted icon at the start of each row. Every holder shares one click
 * listener. Binding stores the row's position and uses the row's text as its tag, so a click
 * reports both the index and the text.
 */
package fi.solrato.mobiili.android.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.solrato.mobiili.android.R;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {


    private Context context;
    private List<String> items;
    private ArrayList<Integer> iconIds;

    private ClickableViewHolder.ItemClickListener listener;


    ItemAdapter(Context context, List<String> items, ArrayList<Integer> iconIds, ClickableViewHolder.ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.iconIds = iconIds;
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.setPosition(position);
        String item = items.get(position);
        // When iconIds is not null it must be at least as long as items. An id of 0 or less means
        // the row has no icon.
        int drawableId = iconIds != null ? iconIds.get(position) : 0;
        holder.bind(item, drawableId);
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_task, parent, false);
        return new ItemViewHolder(view, listener);
    }

    static class ItemViewHolder extends ClickableViewHolder {
        ItemViewHolder(View view, ItemClickListener clickListener) {
            super(view, clickListener);
        }

        public void bind(String task, int drawableId) {
            // The cast relies on the root of the item_task layout being a TextView.
            TextView itemNameTextView = (TextView) itemView;
            itemNameTextView.setText(task);
            if (drawableId > 0) {
                // The icon is a square whose side comes from the spacing_default dimension.
                // setCompoundDrawables draws only with explicit bounds, which is why setBounds is
                // called below.
                int iconSize = itemNameTextView.getResources().getDimensionPixelSize(R.dimen.spacing_default);
                Drawable drawable = AppCompatResources.getDrawable(itemView.getContext(), drawableId);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(itemView.getContext(), R.color.item_icon_tint));
                drawable.setBounds(0, 0, iconSize, iconSize);
                itemNameTextView.setCompoundDrawables(drawable, null, null, null);
            } else {
                // A recycled holder may still show another row's icon.
                itemNameTextView.setCompoundDrawables(null, null, null, null);
            }
            // The text becomes the tag, which ClickableViewHolder hands to the listener on a
            // click.
            setTag(task);


        }


    }
}

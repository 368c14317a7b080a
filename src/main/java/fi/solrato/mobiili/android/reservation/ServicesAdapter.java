/*
 * Shows a list of service elements in a RecyclerView, keeping only those marked selected. Each
 * element's view type is its own layout resource id. Elements with sub-items get an expandable
 * row, where a tap on the title adds or removes sub-item rows inside the same LinearLayout; plain
 * elements get a single title row. Plain rows pass their listener to ClickableViewHolder, while
 * expandable rows call the constructor's listener only for sub-item taps, with -1 as the position.
 * setItems must run before any row shows, since getItemCount reports zero while the list is unset.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.ElementIcons;
import app.util.StringUtils;

import androidx.appcompat.content.res.AppCompatResources;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.reservation.requests.Services;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder> {
    /**
     * Base holder for rows without sub-items; the ItemClickListener goes to ClickableViewHolder,
     * and bind hands it the element through setTag.
     */
    static class ServiceViewHolder extends ClickableViewHolder {
        TextView titleView;

        ServiceViewHolder(View view, ItemClickListener itemClickListener) {
            super(view, itemClickListener);
            this.titleView = view.findViewById(R.id.title);
        }

        /**
         * Puts the element's icon at the left of the title, scaled to a titleIconSize square, and
         * shows the title in sentence case; when the icon resource yields no drawable, the icon
         * step is skipped.
         */
        void bind(Services.Element element) {
            int iconId = ElementIcons.iconFor(element);
            Drawable icon = AppCompatResources.getDrawable(titleView.getContext(), iconId);
            if (icon != null) {
                int iconSize = titleView.getResources().getDimensionPixelSize(R.dimen.titleIconSize);
                icon.setBounds(0, 0, iconSize, iconSize);
                titleView.setCompoundDrawables(icon, null, null, null);
            }

            titleView.setText(StringUtils.toSentenceCase(element.getTitle()));
            setTag(element);
        }
    }

    /**
     * Holds only selected elements; null until setItems or clear runs.
     */
    private List<Services.Element> items;
    private final Context context;
    private final ClickableViewHolder.ItemClickListener itemClickListener;

    ServicesAdapter(Context context, ClickableViewHolder.ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies into a fresh list only the elements whose isSelected is true, so five elements with
     * two selected give two rows; an empty input leaves an empty list.
     */
    void setItems(List<Services.Element> elements) {
        items = new ArrayList<>();
        for (Services.Element item : elements) {
            if (item.isSelected()) {
                items.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero before any setItems call, so the RecyclerView asks for no rows.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned layout id doubles as the view type and is inflated as-is in
        // onCreateViewHolder; a null or empty sub-item list picks the plain layout.
        Services.Element item = items.get(position);
        return (item.getSubItems() != null && item.getSubItems().size() != 0) ? R.layout.list_item_expandable_service : R.layout.list_item_service;
    }

    /**
     * Empties the list and notifies the RecyclerView so every row is redrawn as gone.
     */
    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        // The position is set before binding so a reused holder carries the row it now shows.
        holder.setPosition(position);
        holder.bind(items.get(position));
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        // Any view type other than the plain layout gets the expandable holder, which matches
        // getItemViewType returning only these two ids.
        return (viewType == R.layout.list_item_service) ?
               new ServicesAdapter.ServiceViewHolder(view, itemClickListener) :
               new ExpandableServiceViewHolder(view, itemClickListener, context);
    }

    /**
     * Holder for elements with sub-items: a tap on the title toggles the sub-item rows, and only
     * the sub-item rows call the listener.
     */
    static class ExpandableServiceViewHolder extends ServiceViewHolder {
        private final ItemClickListener itemClickListener;
        private final Context context;

        ExpandableServiceViewHolder(View view, ItemClickListener itemClickListener, Context context) {
            // The base class gets null, and the listener is kept in this class to serve sub-item
            // clicks.
            super(view, null);
            this.itemClickListener = itemClickListener;
            this.context = context;
        }

        @Override
        void bind(Services.Element element) {
            String title = StringUtils.toSentenceCase(element.getTitle());
            titleView.setText(title);
            setTag(element);

            LinearLayout viewGroup = (LinearLayout) itemView;
            int iconId = ElementIcons.iconFor(element);
            // While collapsed, the row holds only the title, and any further children are inflated
            // sub-items. A recycled holder may still hold another service's sub-items, so they are
            // removed and the row starts collapsed.
            viewGroup.removeViews(1, viewGroup.getChildCount() - 1);
            setIndicatorIcons(iconId, R.drawable.ic_arrow_drop_down);

            // The click listener is replaced on every bind, so a recycled holder toggles the
            // element it now shows.
            titleView.setOnClickListener(view -> onToggleSubItems(viewGroup, iconId, element, view));
        }

        /**
         * Sub-item rows have no adapter position, so -1 is passed along with the sub-element
         * stored in the view's tag.
         */
        private void onSubItemClicked(View view) {
            itemClickListener.onItemClick(-1, view.getTag());
        }

        private void onToggleSubItems(LinearLayout viewGroup, int iconId, Services.Element item, View view) {
            // One child means only the title is present, that is, the row is collapsed. Expanding
            // when two of three sub-items are selected leaves three children, and the next tap
            // removes the two after the title.
            if (viewGroup.getChildCount() == 1) {
                setIndicatorIcons(iconId, R.drawable.ic_arrow_drop_up);
                // getSubItems is non-empty here, because the expandable layout is chosen only for
                // such elements.
                for (Services.Element element : item.getSubItems()) {
                    if (element.isSelected()) {
                        // Inflated with attachToRoot false so it takes the LinearLayout's layout
                        // params, then added explicitly below.
                        View subItemView = LayoutInflater.from(context).inflate(R.layout.list_item_sub_service, viewGroup, false);
                        TextView titleView = subItemView.findViewById(R.id.title);
                        titleView.setText(element.getTitle());
                        subItemView.setTag(element);
                        subItemView.setOnClickListener(clicked -> onSubItemClicked(clicked));

                        viewGroup.addView(subItemView);
                    }
                }
            } else {
                viewGroup.removeViews(1, viewGroup.getChildCount() - 1);
                setIndicatorIcons(iconId, R.drawable.ic_arrow_drop_down);
            }
        }

        /**
         * Puts the element icon at the left, sized to titleIconSize, and the arrow at the right at
         * its intrinsic size; a drawable that fails to load leaves its side empty.
         */
        private void setIndicatorIcons(int iconId, int indicatorId) {
            int iconSize = titleView.getResources().getDimensionPixelSize(R.dimen.titleIconSize);
            Drawable icon = AppCompatResources.getDrawable(context, iconId);
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
            }
            Drawable indicator = AppCompatResources.getDrawable(context, indicatorId);
            if (indicator != null) {
                indicator.setBounds(0, 0, indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight());
            }
            titleView.setCompoundDrawables(icon, null, indicator, null);
        }
    }
}

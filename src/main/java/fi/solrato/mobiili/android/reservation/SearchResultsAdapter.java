/*
 * Shows search results as one flat list with up to two sections. Services come first, each
 * followed by its selected sub items, then practitioners, and each section is led by a String
 * title. showItems rebuilds the list. getItemViewType gives Strings the header layout and
 * everything else the regular layout, and the view holders are chosen by that same split. Each
 * regular row stores a tag for the click listener: the service, the unwrapped sub-item element, or
 * the practitioner.
 */
package fi.solrato.mobiili.android.reservation;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.util.StringUtils;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.Practitioner;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.reservation.requests.Services;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

class SearchResultsAdapter extends RecyclerView.Adapter<ClickableViewHolder> {
    /**
     * Strings are section titles; the other items are ElementAccess services, ElementWrapper sub
     * items and Practitioners. The list is null before the first showItems.
     */
    private List<Object> items;
    private final Context context;
    private final ClickableViewHolder.ItemClickListener listener;

    SearchResultsAdapter(Context context, ClickableViewHolder.ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Both lists must be non-null. An empty list also drops its section title, so two empty lists
     * give an empty adapter. Example: one group with sub items A (selected) and B (not) plus one
     * practitioner gives [services title, group, A wrapped, practitioners title, practitioner].
     */
    void showItems(List<? extends Services.ElementAccess> items, List<Practitioner> practitioners) {
        this.items = new ArrayList<>();

        if (items.size() > 0) {
            this.items.add(context.getString(R.string.search_section_services));
            for (Services.ElementAccess service : items) {
                this.items.add(service);
                if(service.getSubItems() != null && service.getSubItems().size() > 0) {
                    for (Services.Element element : service.getSubItems()) {
                        if(element.isSelected()) {
                            this.items.add(new ElementWrapper(element));
                        }
                    }
                }
            }
        }

        if (practitioners.size() > 0) {
            this.items.add(context.getString(R.string.search_section_practitioners));
            this.items.addAll(practitioners);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        return item instanceof String ? R.layout.search_item_header : R.layout.search_item_regular;
    }

    @Override
    public void onBindViewHolder(ClickableViewHolder vh, int position) {
        vh.setPosition(position);
        Object object = items.get(position);
        if (object instanceof String) {
            TitleViewHolder holder = (TitleViewHolder) vh;
            holder.bind(object);
        } else {
            ItemViewHolder holder = (ItemViewHolder) vh;
            holder.bind(context, object);
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(viewType, parent, false);
        if (viewType == R.layout.search_item_header) {
            return new TitleViewHolder(root);
        }
        return new ItemViewHolder(root, listener);
    }

    /**
     * Marks a selected sub item. ServiceSearchActivity passes Services.Element lists as
     * ElementAccess, so an unwrapped sub item would take bind's top-level branch and lose its
     * indentation.
     */
    private static class ElementWrapper {
        Services.Element element;

        ElementWrapper(Services.Element element) {
            this.element = element;
        }
    }

    private static class ItemViewHolder extends ClickableViewHolder {
        private ImageView icon;
        private TextView titleView;

        ItemViewHolder(View v, ClickableViewHolder.ItemClickListener searchResultClickListener) {
            super(v, searchResultClickListener);
            icon = v.findViewById(R.id.icon);
            titleView = v.findViewById(R.id.title);
        }

        /**
         * Padding, tag and click state are set on every bind because recycled rows move between
         * services, sub items and practitioners.
         */
        void bind(Context context, Object object) {
            boolean clickEnabled = true;
            int iconPadding = context.getResources().getDimensionPixelSize(R.dimen.view_is_28dp);
            int subItemPadding = context.getResources().getDimensionPixelSize(R.dimen.view_is_16dp);

            if (object instanceof Services.ElementAccess) {
                itemView.setPadding(iconPadding, 0, 0, 0);
                Services.ElementAccess service = (Services.ElementAccess) object;
                titleView.setText(StringUtils.toSentenceCase(service.getTitle()));
                // Loading null into the icon clears any image that a recycled practitioner row
                // left there.
                Glide.with(icon).load((Uri) null).into(icon);
                setTag(object);
                // Groups with sub items are not selectable themselves
                clickEnabled = service.getSubItems() == null || service.getSubItems().isEmpty();

            } else if (object instanceof ElementWrapper) {
                itemView.setPadding(subItemPadding, 0, 0, 0);
                Services.Element service = ((ElementWrapper) object).element;
                titleView.setText(StringUtils.toSentenceCase(service.getTitle()));
                Glide.with(icon).load((Uri) null).into(icon);
                // The tag is the unwrapped element, so the click listener receives a
                // Services.Element, never the wrapper.
                setTag(service);

            } else if (object instanceof Practitioner) {
                itemView.setPadding(iconPadding, 0, 0, 0);
                titleView.setText(((Practitioner) object).getDisplayName());
                PractitionerDetails.Details details = PoTeApp.getSingleton(PractitionerDetails.class)
                        .findDetails(((Practitioner) object).getCode());

                Glide.with(icon)
                        .load(details == null ? null : details.getImageUrl())
                        .placeholder(R.drawable.ic_user)
                        .apply(RequestOptions.circleCropTransform())
                        .into(icon);

                setTag(object);

            } else {
                // Any other object leaves the row as it was, including its click state.
                return;
            }

            // Only group rows that have sub items end up not clickable; sub items and
            // practitioners keep the default of true.
            setClickEnabled(clickEnabled);
        }
    }

    private static class TitleViewHolder extends ClickableViewHolder {

        TitleViewHolder(View v) {
            super(v, null);
        }

        /**
         * Drawables and tag on the TextView are cleared on every bind, so a title row shows only
         * its text.
         */
        void bind(Object object) {
            TextView textView = (TextView) itemView;
            textView.setText((String) object);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setTag(null);
        }
    }
}

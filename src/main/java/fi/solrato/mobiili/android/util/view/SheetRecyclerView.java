/*
 * Inline list that show() fills with strings and makes visible. Picking a row hides the list and
 * dispatches a ChoiceEvent on the app's EventQueue with the picked text and the tag given to
 * show(). When secondaryItems was given, the event also carries the secondary entry at the same
 * position, so that list must line up index by index with items.
 */
package fi.solrato.mobiili.android.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.List;

public class SheetRecyclerView extends RecyclerView implements ClickableViewHolder.ItemClickListener {

    private List<String> secondaryItems;
    private String tag;

    public SheetRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);

    }

    private void setup(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        addItemDecoration(itemDecoration);
    }

    public void show(List<String> items, List<String> secondaryItems, String tag) {
        this.secondaryItems = secondaryItems;
        ItemAdapter adapter = new ItemAdapter(getContext(), items, null, this);
        setAdapter(adapter);

        setVisibility(VISIBLE);

        // More than five items cap the height at 5.5 rows of 54 dp. For example, a density of 2
        // gives 2 × 54 × 5.5 = 594 px. The existing layout params are changed in place, so the
        // view must already have them.
        if (items.size() > 5) {
            // Show five and a half rows at most
            int height = (int) (getResources().getDisplayMetrics().density * 54 * 5.5f);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = height;

        } else {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // onItemClick reads this stored tag to label the event.
        this.tag = tag;


    }

    @Override
    public void onItemClick(int position, Object tag) {
        // ItemAdapter rows carry their text as a String tag. Clicks whose tag is not a String are
        // ignored and leave the list showing.
        if (tag instanceof String) {
            setVisibility(View.GONE);
            if (secondaryItems != null) {

                // secondaryItems must be at least as long as items, or get(position) throws.
                PoTeApp.getSingleton(EventQueue.class).dispatch(new ChoiceEvent((String) tag, secondaryItems.get(position), this.tag));
            } else {
                PoTeApp.getSingleton(EventQueue.class).dispatch(new ChoiceEvent((String) tag, this.tag));

            }
        }
    }
}

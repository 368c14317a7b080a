/*
 * Bottom sheet that lists strings. Picking one dispatches a ChoiceEvent on the app's EventQueue
 * singleton with the picked text and this fragment's tag, then closes the sheet. The items, and
 * optionally the icon ids, are passed in the arguments Bundle. newInstanceWithIcons builds on
 * newInstance and adds the icon ids to the same Bundle. onCreateDialog removes the dimming of the
 * screen behind the sheet.
 */
package fi.solrato.mobiili.android.util.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.ArrayList;

public class ItemBottomSheet extends BottomSheetDialogFragment implements ClickableViewHolder.ItemClickListener {

    public static ItemBottomSheet newInstance(ArrayList<String> items) {
        final ItemBottomSheet fragment = new ItemBottomSheet();
        final Bundle args = new Bundle();
        // The key "items" must match the key read in onCreateView, and the same holds for
        // "iconIds".
        args.putStringArrayList("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    public static ItemBottomSheet newInstanceWithIcons(ArrayList<String> items, ArrayList<Integer> iconIds) {
        ItemBottomSheet itemBottomSheet = ItemBottomSheet.newInstance(items);
        Bundle bundle = itemBottomSheet.getArguments();
        // newInstance has just set the arguments, and this check guards the case where
        // getArguments still returns null.
        if (bundle != null) {
            bundle.putIntegerArrayList("iconIds", iconIds);
        }
        return itemBottomSheet;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_item_sheet, container, false);
        ArrayList<String> items = null;
        ArrayList<Integer> iconIds = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            items = bundle.getStringArrayList("items");
            iconIds = bundle.getIntegerArrayList("iconIds");
        }
        // Missing items become an empty list, so the adapter and the size check below never see
        // null.
        if (items == null) {
            items = new ArrayList<>();
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // The fragment is the click listener, so a tap on a row comes back to onItemClick.
        recyclerView.setAdapter(new ItemAdapter(getContext(), items, iconIds, this));



        // Cap the list height when there are many items
        if (items.size() > 5) {
            // The height is 300 dp turned into pixels through the screen density. For example, a
            // density of 2.0 gives 600 px. With five items or fewer, the list keeps the height set
            // in the layout.
            int height = (int) (300 * getResources().getDisplayMetrics().density);
            // These new plain width and height params replace the RecyclerView's own, so any
            // margins set in XML are not carried over.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            );
            recyclerView.setLayoutParams(layoutParams);
        }


        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dlg = super.onCreateDialog(savedInstanceState);
        final Window win = dlg.getWindow();
        if (win != null) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        return dlg;
    }

    @Override
    public void onItemClick(int position, Object tag) {
        // getTag() is the fragment's tag given when it was shown, which lets listeners tell which
        // sheet made the choice. The row's tag is its text.
        PoTeApp.getSingleton(EventQueue.class).dispatch(new ChoiceEvent((String) tag, getTag()));
        dismiss();
    }


}

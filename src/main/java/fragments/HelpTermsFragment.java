/*
 * Builds a static front-page block with two links: a help row decorated with an arrow and a help
 * icon, and a terms row. Each click starts the matching activity from the fragment's context, and
 * no state is kept between calls.
 */
package fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.content.res.AppCompatResources;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.registration.TermsOfServiceActivity;

public class HelpTermsFragment extends Fragment {
    private void openHelp(View view) {
        startActivity(new Intent(getContext(), HelpActivity.class));
    }

    private void openTerms(View view) {
        startActivity(new Intent(getContext(), TermsOfServiceActivity.class));
    }

    /**
     * Sets both compound icons at intrinsic size, but only when the left one resolves; a null left
     * drawable leaves the TextView's icons unchanged.
     */
    private void setIcons(TextView tv, int leftId, int rightId) {
        Drawable leftIcon = AppCompatResources.getDrawable(getContext(), leftId);
        Drawable rightIcon = AppCompatResources.getDrawable(getContext(), rightId);

        if (leftIcon != null)
            tv.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_terms, container, false);
        TextView tv = rootView.findViewById(R.id.chat_prompt_help);
        setIcons(tv, R.drawable.blue_arrow_right_sm, R.drawable.help_icon);
        tv.setOnClickListener(this::openHelp);

        // Only a click listener is needed on the terms view, so it is looked up and wired without
        // keeping a reference.
        rootView.findViewById(R.id.help_terms_terms).setOnClickListener(this::openTerms);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
}

/*
 * Shows a front-page prompt that greets the user by first name and offers a chat button and a help
 * link. onCreateView inflates the layout, wires both click handlers, marks the session's info as
 * loaded and starts a blink loop; onDestroyView clears that flag again. The blink loop alternates
 * a long random hidden pause with a short visible flash, each step posting the next one on the
 * view's message queue.
 */
package fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.content.res.AppCompatResources;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatActivity;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;

import java.util.Random;

import app.util.PrefsStore;

public class ChatPromptFragment extends Fragment {
    private View blinkView;
    /**
     * Kept so setSessionText can reach the greeting later; it stays null until onCreateView runs,
     * so setSessionText must not be called before that.
     */
    private View rootView;

    private void openChat(Session session, View view) {
        // The info state only moves from NOT_STARTED to ONGOING while the conversation-info
        // preference is still false; a user who has seen it, or a state already past NOT_STARTED,
        // is left untouched.
        if (!PrefsStore.getBooleanPref("pt.ma.conversationInfoShown") && session.getInfoState() == Session.InfoState.NOT_STARTED)
            session.setInfoState(Session.InfoState.ONGOING);

        PoTeApp.getSingleton(ChatTaskModel.class).loadApprovals(true);

        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
        startActivity(chatIntent);
    }

    private void openHelp(View view) {
        startActivity(new Intent(getContext(), HelpActivity.class));
    }

    /**
     * Show and hide post each other in turn, so the cycle runs only while isAdded() is true; once it is
     * false, nothing more is posted.
     */
    private void showBlinkView() {
        if (isAdded()) {
            blinkView.setVisibility(View.VISIBLE);
            scheduleHideBlink();
        }
    }

    /**
     * Runs 250 ms after each flash appears and queues the next long pause, so the view is lit only
     * briefly per cycle.
     */
    private void hideBlinkView() {
        if (isAdded()) {
            blinkView.setVisibility(View.INVISIBLE);
            scheduleShowBlink();
        }
    }

    // Shows the blink view again after a random delay of 5 to 20 seconds
    private void scheduleShowBlink() {
        // nextInt(15001) yields 0 to 15000 because its bound is exclusive, so a draw of 7000 gives
        // a 12000 ms wait before the next flash.
        blinkView.postDelayed(() -> showBlinkView(), 5000L + new Random().nextInt(15001));
    }

    private void scheduleHideBlink() {
        blinkView.postDelayed(() -> hideBlinkView(), 250L);
    }

    /**
     * The right icon is applied only together with a resolved left icon; if the left drawable is
     * null the TextView keeps its current drawables.
     */
    private void setIcons(TextView tv, int leftId, int rightId) {
        Drawable leftIcon = AppCompatResources.getDrawable(getContext(), leftId);
        Drawable rightIcon = AppCompatResources.getDrawable(getContext(), rightId);

        if (leftIcon != null)
            tv.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, rightIcon, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_prompt, container, false);
        TextView tv = rootView.findViewById(R.id.chat_prompt_help);
        setIcons(tv, R.drawable.blue_arrow_right_sm, R.drawable.help_icon);

        Session session = PoTeApp.getSingleton(Session.class);

        final TextView greetingsTextView = rootView.findViewById(R.id.chat_prompt_hello);
        String greetingsMsg = getString(R.string.frontpage_chat_prompt_hello, session.getFirstName());
        greetingsTextView.setText(greetingsMsg);

        Button btn = rootView.findViewById(R.id.chat_prompt_button);
        btn.setOnClickListener(view -> {
            openChat(session, view);
        });
        btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext(), R.drawable.chat_button_icon), null);

        tv.setOnClickListener(view -> {
            openHelp(view);
        });

        blinkView = rootView.findViewById(R.id.frontpage_chat_blink);
        // The loop starts in its hidden phase, so nothing flashes until the first random delay has
        // passed.
        scheduleShowBlink();

        // Paired with the reset in onDestroyView, so the session's flag is true only while this
        // fragment has a view.
        PoTeApp.getSingleton(Session.class).setInfoLoaded(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        PoTeApp.getSingleton(Session.class).setInfoLoaded(false);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSessionText(String text) {
        final TextView greetingsTextView = rootView.findViewById(R.id.chat_prompt_hello);
        String greetingsMsg = getString(R.string.frontpage_chat_prompt_hello, text);
        greetingsTextView.setText(greetingsMsg);
    }
    
}

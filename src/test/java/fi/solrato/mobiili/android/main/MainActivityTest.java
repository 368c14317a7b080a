/*
 * Robolectric tests of where the home screen sends each kind of user, and of what a logged-in user
 * sees there: a greeting, a blinking chat dot, a conversation list with unread rows first, live
 * updates from push messages, and one-time message-of-the-day and notification-info screens. Each
 * test sets up state through AppTest's logIn, the static HomeApi and ChatApi server objects and
 * PrefsStore. Only then does it build MainActivity, and it reads the activities it started from
 * the shadow's queue. HomeApi.motds is static and is cleared after every test.
 */
package fi.solrato.mobiili.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.firebase.MessagingService;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.login.LoginActivity;
import fi.solrato.mobiili.android.main.requests.Motds;
import fi.solrato.mobiili.android.registration.TermsOfServiceActivity;
import fi.solrato.mobiili.android.treatment.ChatActivity;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.treatment.requests.ConversationMessage;
import fi.solrato.mobiili.android.treatment.requests.ConversationSignal;
import fi.solrato.mobiili.android.treatment.requests.InitConversation;
import fi.solrato.mobiili.android.userinformation.requests.Approvals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import app.util.PrefsStore;

import family.FamilyListRequest;

import stubs.server.Account;
import stubs.server.ChatApi;
import stubs.server.HomeApi;

public class MainActivityTest extends AppTest {

    /**
     * Without this, the message added in unseenMessageOfTheDayIsShownUntilAccepted would stay in
     * the shared list, and later tests' home pages would start MotdActivity instead of what they
     * expect.
     */
    @After
    public void noMessagesOfTheDay() {
        HomeApi.motds.clear();
    }

    /** The home page of a logged-in user who has seen the notification info. */
    private MainActivity home() {
        // With the flag set, MainActivity starts no NotificationActivity, so the started-activity
        // queue holds only what clicks start. notificationInfoIsShownOnceAndOpensAppSettings
        // builds the activity without this helper so that the info screen does appear.
        PrefsStore.putBoolean(NotificationActivity.NOTIFICATION_INFO_SHOWN_KEY, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String startedClass(android.app.Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so repeated calls
        // return successive starts. If nothing was started, getComponent is called on null and the
        // test fails with an exception.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The texts the view shows, in order. */
    private static List<String> texts(View view, List<String> texts) {
        // Depth-first, visiting children in index order, so the list follows layout order; leaf
        // views that are not TextViews add nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** The text of the list's row at the position, or of the row's view with the id. */
    private static String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers first wait until the holder exists. An id of 0 reads the row view itself as
        // text, which is how the header rows are read, e.g. row(list, 0, 0) gives "New messages".
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    @Test
    public void newUserSeesFrontPageWithHelpAndTerms() {
        // No login and no preferences are set, so the activity stays on the front page and its
        // help links can be clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.chat_prompt_help).performClick();
        assertEquals(HelpActivity.class.getName(), startedClass(activity));
        // The terms link is looked up in the same activity's window after the help click, and its
        // click starts the terms screen.
        activity.findViewById(R.id.help_terms_terms).performClick();
        assertEquals(TermsOfServiceActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void registeredUserIsSentToLogin() {
        // With this flag set and no session, MainActivity starts LoginActivity and finishes
        // itself.
        PrefsStore.putBoolean("registration_done_2", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homePageGreetsStartsChatOpensHelpAndBlinks() {
        // The login has to come before home() so that the greeting uses the account's first name.
        logIn();
        MainActivity home = home();

        assertFalse(home.isFinishing());
        assertEquals("Hello Maija!", ((TextView) home.findViewById(R.id.chat_prompt_hello)).getText().toString());
        home.findViewById(R.id.chat_prompt_button).performClick();
        assertEquals(ChatActivity.class.getName(), startedClass(home));
        // The chat button leaves no conversation selected in the shared ChatTaskModel.
        assertNull(PoTeApp.getSingleton(ChatTaskModel.class).getConversation());
        // the family and the approvals the button loads for the chat
        await(PoTeApp.getSingleton(FamilyListRequest.class).fetchFamily());
        await(PoTeApp.getSingleton(Approvals.class).fetchApprovals("INSURANCE_TERMS", null));
        home.findViewById(R.id.chat_prompt_help).performClick();
        assertEquals(HelpActivity.class.getName(), startedClass(home));

        View dot = home.findViewById(R.id.frontpage_chat_blink);
        // The dot becomes visible on a timer. The loop advances the main looper in 100 ms steps,
        // for at most 200 steps (20 s of looper time), and stops at the first step that shows the
        // dot.
        for (int i = 0; i < 200 && dot.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, dot.getVisibility());
        // A further 250 ms after the dot was seen, it is invisible again, so the blink's visible
        // phase has ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void conversationListShowsUnreadFirstAndOpensTappedOne() {
        Account account = logIn();
        // Two chat conversations are started. The first gets its greeting signalled as seen and
        // counts as read; the second gets a message from the user and stays unread.
        String read = ((ConversationList.Conversation) await(
                PoTeApp.getSingleton(InitConversation.class).start(InitConversation.Type.CHAT))).getId();
        // The account's first conversation is taken to be the one started just above, and its
        // first message is the greeting whose id is signalled.
        ChatApi.Message greeting = ChatApi.messages(ChatApi.conversations(account).get(0)).get(0);
        await(PoTeApp.getSingleton(ConversationSignal.class).signal(InitConversation.Type.CHAT, read, greeting.id));
        String asked = ((ConversationList.Conversation) await(
                PoTeApp.getSingleton(InitConversation.class).start(InitConversation.Type.CHAT))).getId();
        await(PoTeApp.getSingleton(ConversationMessage.class).sendMessage(InitConversation.Type.CHAT, asked, "I have a sore throat"));

        MainActivity home = home();
        RecyclerView list = home.findViewById(R.id.main_conversations);
        // Four items are expected, a header and one row for each group; the wait also covers the
        // last row being laid out.
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);

        ChatApi.Conversation handled = ChatApi.conversations(account).stream().filter(c -> c.id.equals(asked)).findFirst().get();
        // practitionerId is split on '|', and its second part is the key into participantsMap that
        // gives the name the row shows, e.g. "x|y" looks up "y".
        String practitioner = handled.participantsMap.get(handled.practitionerId.split("\\|")[1]);
        // Expected layout: the unread header, then the asked conversation titled with its last
        // message, with its practitioner and the user's first name. Then the earlier header, and
        // the read conversation with its default title and no practitioner.
        assertEquals(List.of("New messages", "I have a sore throat", practitioner, "Maija", "Earlier conversations", "New conversation",
                "No practitioner yet", "Maija"), List.of(row(list, 0, 0), row(list, 1, R.id.conversation_list_item_title),
                row(list, 1, R.id.conversation_list_item_practitioner), row(list, 1, R.id.conversation_list_item_category), row(list, 2, 0),
                row(list, 3, R.id.conversation_list_item_title), row(list, 3, R.id.conversation_list_item_practitioner),
                row(list, 3, R.id.conversation_list_item_category)));
        // The unread indicator shows only on the row of the unread conversation.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.conversation_list_item_unread_indicator).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.conversation_list_item_unread_indicator).getVisibility());

        // Tapping the read row stores that conversation in ChatTaskModel before ChatActivity
        // starts.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(ChatActivity.class.getName(), startedClass(home));
        assertEquals(read, PoTeApp.getSingleton(ChatTaskModel.class).getConversation().getId());
    }

    @Test
    public void incomingMessageShowsTheNewConversationOnTheOpenHomePage() {
        logIn();
        MainActivity home = home();
        RecyclerView list = home.findViewById(R.id.main_conversations);
        // The list is loaded once and idled while it has no conversations, so a later change in
        // the count can only come from the push message.
        await(PoTeApp.getSingleton(ConversationList.class).prepare());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The conversation is created after the list was loaded, so the open page does not know of
        // it yet.
        String id = ((ConversationList.Conversation) await(
                PoTeApp.getSingleton(InitConversation.class).start(InitConversation.Type.CHAT))).getId();

        // A data message with event "message" and the conversation's id, delivered through the
        // messaging service, makes the open home page reload its list, which then holds a header
        // and the new row.
        Robolectric.setupService(MessagingService.class).onMessageReceived(
                new RemoteMessage(Map.of("event", "message", "id", id), new RemoteMessage.Notification()));

        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("New conversation", row(list, 1, R.id.conversation_list_item_title));
    }

    @Test
    public void unseenMessageOfTheDayIsShownUntilAccepted() {
        // A single message dated now, with texts in two languages; the screen is expected to show
        // the English one.
        HomeApi.motds.add(new HomeApi.Motd("m1", System.currentTimeMillis(), Map.of("fi", "Klinikka on suljettu perjantaina", "en", "The clinic is closed on Friday")));
        logIn();

        // An unseen message makes the home page start MotdActivity.
        Intent shown = nextStarted(home());
        assertEquals(MotdActivity.class.getName(), shown.getComponent().getClassName());
        MotdActivity motds = Robolectric.buildActivity(MotdActivity.class, shown).setup().get();
        View ok = motds.findViewById(R.id.motdOkButton);
        // The OK button is shown only once the messages have been loaded into the screen.
        waitUntil(() -> ok.getVisibility() == View.VISIBLE);
        assertTrue(texts(motds.findViewById(R.id.motds), new ArrayList<>()).contains("The clinic is closed on Friday"));
        // Accepting finishes the screen and marks the message as seen.
        ok.performClick();
        assertTrue(motds.isFinishing());

        MainActivity again = home();
        // Requesting the messages again and idling lets any check by the new home page finish, so
        // an empty queue shows that the accepted message is not shown again.
        await(PoTeApp.getSingleton(Motds.class).requestMotds());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void notificationInfoIsShownOnceAndOpensAppSettings() {
        logIn();

        // Built without home(), so the shown flag is unset and the info screen is started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
        NotificationActivity info = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
        info.findViewById(R.id.notificationSettingsButton).performClick();
        Intent settings = shadowOf(info).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page through a "package:" URI.
        assertEquals(Uri.parse("package:" + info.getPackageName()), settings.getData());
        assertTrue(info.isFinishing());

        // The first showing set the flag, so a second launch starts nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}

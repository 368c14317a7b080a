/*
 * Drives the chat screen against a stub chat server. It covers the bot's opening questions and
 * answers, insurance consent, sending text and pictures, polling an existing conversation,
 * retrying a failed load and deleting a draft. It also covers feedback and rating, and the bot's
 * buttons for payment, own details and booking. Each test logs in, opens ChatActivity through a
 * held ActivityController, reads what the list shows by collecting every TextView text, and checks
 * what reached the server through ChatApi's stored messages and events. Other screens run while
 * the controller is paused, and the chat is resumed afterwards so it picks up the ChatTaskModel
 * state they leave.
 */
package fi.solrato.mobiili.android.treatment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.AppointmentResultActivity;
import fi.solrato.mobiili.android.reservation.LocationSelectionActivity;
import fi.solrato.mobiili.android.reservation.ReservationState;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.payment.PaymentActivity;
import fi.solrato.mobiili.android.treatment.payment.ReceiptActivity;
import fi.solrato.mobiili.android.treatment.requests.ConversationMessage;
import fi.solrato.mobiili.android.treatment.requests.InitConversation;
import fi.solrato.mobiili.android.userinformation.OwnInfoEditActivity;
import fi.solrato.mobiili.android.util.view.ItemBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import stubs.server.Account;
import stubs.server.ChatApi;
import stubs.server.ImagesApi;
import stubs.server.PaymentApi;
import stubs.server.ProfileApi;

public class ChatActivityTest extends AppTest {
    /**
     * Set by the first logIn and reused by startChat, so a test can add a family member to the
     * account before opening the chat.
     */
    private Account account;
    /**
     * Kept so tests can pause the chat while another screen runs and resume it afterwards.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;

    @After
    public void serviceUp() {
        // ChatApi.down is a static switch on the stub server; resetting it after every test stops
        // an outage set by one test from failing the next.
        ChatApi.down = false;
    }

    /** Opens the chat as the home page's "start chat" button does. */
    private void startChat() {
        if (account == null) {
            account = logIn();
        }
        PoTeApp.getSingleton(ChatTaskModel.class).loadApprovals(true);
        open();
    }

    private void open() {
        // setup() runs the activity through create, start and resume, so the conversation load has
        // begun by the time chat is assigned.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
    }

    private ChatApi.Conversation conversation() {
        // Tests treat the account's first conversation as the one the screen opened.
        return ChatApi.conversations(account).get(0);
    }

    /** The texts the chat list shows, in order. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(chat.findViewById(R.id.ca_list), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // TextView is tested before ViewGroup, so text views are added as leaves and groups are
        // walked depth first, giving texts in layout order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits for the condition, letting the clock run so that the 3-second refresh timer fires. */
    private static void tickUntil(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the clock by one second, so a three-second timer fires by the third
            // poll at the latest.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    private void waitForText(String text) {
        tickUntil(() -> texts().contains(text));
    }

    /** Taps the row of the choice sheet that shows the label. */
    private void choose(String label) {
        RecyclerView choices = chat.findViewById(R.id.ca_choices);
        // Choices appear only after the bot's question arrives; an unmatched label fails the test
        // with the label named.
        waitUntil(() -> choices.getVisibility() == View.VISIBLE && choices.getChildCount() > 0);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((TextView) choices.getChildAt(i)).getText().toString().equals(label)) {
                choices.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    /** Taps the chat row that shows the text. */
    private void clickText(String text) {
        RecyclerView list = chat.findViewById(R.id.ca_list);
        // Only rows currently laid out are searched, and a row matches if any text inside it
        // equals the given text.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getChildAt(i), t);
            if (t.contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }


    /** Answers the bot's two questions, which opens the reply panel. */
    private void answerQuestions() {
        choose("Myself");
        choose("I pay myself");
        // The wait is needed because the prompt and the reply panel come only after the server has
        // handled both answers.
        waitForText("Please describe your symptoms. You can also send a picture.");
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.ca_message)).setText(text);
        chat.findViewById(R.id.ca_send).performClick();
    }

    /** Writes to the bot, taps the button it answers with and gives the intent of the screen that opens. */
    private Intent follow(String message, String button, Class<?> screen) {
        // Each call starts a fresh chat, so follow is used once per test; the started intent is
        // taken from Robolectric's queue here.
        startChat();
        answerQuestions();
        send(message);
        waitForText(button);
        clickText(button);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A new user's conversation started through the app's request, as the chat screen starts one. */
    private ConversationList.Conversation startOnServer() {
        account = logIn();
        // The conversation exists on the server before any screen opens, so tests can hand it to
        // ChatTaskModel as the conversation list would.
        return (ConversationList.Conversation) await(PoTeApp.getSingleton(InitConversation.class).start(InitConversation.Type.CHAT));
    }

    private List<ChatApi.Message> serverMessages(Predicate<ChatApi.Message> filter) {
        // Filters the messages the stub stored for the account's first conversation, in the order
        // the stub keeps them.
        return ChatApi.messages(conversation()).stream().filter(filter).toList();
    }

    @Test
    public void newChatStartsWithTheBotsQuestion() {
        startChat();
        waitForText("Hello! Whose matter is this about?");

        // Until both questions are answered, the reply panel stays hidden and the conversation
        // remains a DRAFT.
        assertEquals("Chat", chat.getTitle().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.ca_reply_panel).getVisibility());
        assertEquals("DRAFT", conversation().status);
    }

    @Test
    public void answersGoToTheBotWhichAsksTheNextQuestion() {
        startChat();
        answerQuestions();

        assertTrue(texts().containsAll(List.of("Myself", "Who pays for the care?", "I pay myself", "Thank you.")));
        // The subtitle joins the chosen person's first name with the payer, here "private" for
        // paying oneself.
        assertEquals("Maija - private", chat.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ca_reply_panel).getVisibility());
        // Each answer is stored as an ANSWER message whose aidentifier names the question and the
        // picked option: answer0.0 for the first question and answer1.3 for the payer choice.
        assertEquals(List.of("answer0.0", "answer1.3"), serverMessages(m -> m.type.equals("ANSWER")).stream()
                .map(m -> m.hcquery.get("aidentifier")).toList());
        assertEquals("PRIVATE_CUSTOMER", conversation().profile);
        // the last message's read signal marks all that came before it read
        waitUntil(() -> !conversation().unread);
    }

    private AlertDialog insuranceDialog(String whose) {
        startChat();
        choose(whose);
        // Choosing insurance as the payer opens a terms dialog before the answer is sent.
        choose("My insurance");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptedInsuranceTermsAreSentWithTheAnswer() {
        insuranceDialog("Myself").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText("Please describe your symptoms. You can also send a picture.");

        // Accepting sends the insurance answer followed by a separate answer1.1_yes, and the
        // conversation's profile becomes INSURANCE_CUSTOMER.
        assertEquals(List.of("answer0.0", "answer1.1", "answer1.1_yes"), serverMessages(m -> m.type.equals("ANSWER"))
                .stream().map(m -> m.hcquery.get("aidentifier")).toList());
        assertEquals("INSURANCE_CUSTOMER", conversation().profile);
    }

    @Test
    public void childsMatterWithDeclinedInsuranceTermsIsBilledToThePatient() {
        account = logIn();
        // addMember returns the member's id. It appears in the first answer as "answer0.1_"
        // followed by the id, and as the conversation's childCustomer.
        String child = ProfileApi.addMember(account, "Ville Meikäläinen");
        AlertDialog dialog = insuranceDialog("Ville Meikäläinen");
        List<String> dialogTexts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), dialogTexts);
        // For a family member, the dialog shows the member version of the insurance terms.
        assertTrue(dialogTexts.contains(chat.getString(R.string.insurance_terms_member)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForText("Without your consent we can't ask your insurer, so the care is billed to you.");

        // Declining sends answer1.1_no, so the care falls back to PRIVATE_CUSTOMER and the
        // subtitle shows the child's first name with "private".
        assertEquals(List.of("answer0.1_" + child, "answer1.1", "answer1.1_no"), serverMessages(m -> m.type.equals("ANSWER"))
                .stream().map(m -> m.hcquery.get("aidentifier")).toList());
        assertEquals(child, conversation().childCustomer);
        assertEquals("PRIVATE_CUSTOMER", conversation().profile);
        assertEquals("Ville - private", chat.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void sentTextOpensTheChatAndTheBotAnswers() {
        startChat();
        answerQuestions();
        send("I have a sore throat");
        waitForText("I have a sore throat");

        // The first sent text turns the DRAFT into an OPEN conversation and becomes its title; the
        // bot's reply and the join notice follow later.
        assertEquals("OPEN", conversation().status);
        assertEquals("I have a sore throat", conversation().title);
        waitForText("Thank you. The doctor will look at your message soon.");
        assertTrue(texts().contains("Doctor Anna Virtanen joined the chat"));
    }

    @Test
    public void existingConversationIsShownAndPolledForNewMessages() {
        ConversationList.Conversation started = startOnServer();
        // ConversationList.prepare gives the conversation in the form the list screen passes to
        // ChatTaskModel.reset.
        List<?> list = (List<?>) await(PoTeApp.getSingleton(ConversationList.class).prepare());
        // as the conversation list opens a conversation
        PoTeApp.getSingleton(ChatTaskModel.class).reset((ConversationList.Conversation) list.get(0));
        open();
        waitForText("Hello! Whose matter is this about?");
        // The screen marks the first message read by getting the account's id added to its
        // hasread.
        waitUntil(() -> ChatApi.messages(conversation()).get(0).hasread.contains(account.id));

        // the same user answers on another device
        await(PoTeApp.getSingleton(ConversationMessage.class)
                .sendAnswer(InitConversation.Type.CHAT, started.getId(), "q0", "answer0.0", "Myself"));
        // An answer sent outside the screen can only show up through the screen's polling, so
        // waitForText ticks the clock until the next question appears.
        waitForText("Who pays for the care?");
    }

    @Test
    public void failedLoadShowsRetryViewThatLoadsAgain() {
        PoTeApp.getSingleton(ChatTaskModel.class).reset(startOnServer());
        // Setting the stub down before open makes the first load fail and the error view appear.
        // Clicking it once the server is back loads the messages and hides the view.
        ChatApi.down = true;
        open();
        View retry = chat.findViewById(R.id.ca_error_view);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);

        ChatApi.down = false;
        retry.performClick();
        waitForText("Hello! Whose matter is this about?");
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void leavingADraftDeletesIt() {
        startChat();
        waitForText("Hello! Whose matter is this about?");
        // ONGOING is set by hand so the test can see that leaving the draft resets the info state
        // to NOT_STARTED.
        PoTeApp.getSingleton(Session.class).setInfoState(Session.InfoState.ONGOING);

        // Back on an unanswered draft deletes the conversation on the server as well as finishing
        // the screen.
        chat.onBackPressed();
        waitUntil(() -> ChatApi.conversations(account).isEmpty());
        assertTrue(chat.isFinishing());
        assertEquals(Session.InfoState.NOT_STARTED, PoTeApp.getSingleton(Session.class).getInfoState());
    }

    @Test
    public void phoneButtonOpensOwnDetailsAndTheChatReportsTheNewNumberAndDetails() {
        Intent next = follow("Please call me by phone", "Add phone number", OwnInfoEditActivity.class);
        // the details button was tapped before too, so the one save completes both
        PoTeApp.getSingleton(ChatTaskModel.class).setDetailsState(ChatTaskModel.PendingState.PLEASE_ADD);
        // The chat opens its own details screen with the log-out option hidden.
        assertFalse(next.getBooleanExtra(OwnInfoEditActivity.showLogOutExtra, true));

        // The chat is paused while the edit screen runs and resumed after it saves. On resume, it
        // reports both the phone and the address change, and the bot answers each.
        controller.pause();
        OwnInfoEditActivity edit = Robolectric.buildActivity(OwnInfoEditActivity.class, next).setup().get();
        waitUntil(() -> edit.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        int[] fields = {R.id.lastNameField, R.id.postalCodeField, R.id.firstNameField, R.id.phoneField, R.id.emailField};
        String[] values = {"Mannerheimintie 1", "00100", "Helsinki", "+358401234567", "maija@example.com"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) edit.findViewById(fields[i])).setText(values[i]);
        }
        // Idling lets the main looper handle the field changes before Save is tapped from the
        // menu.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(edit::isFinishing);
        controller.resume();
        waitForText("I added my phone number.");
        waitForText("Thank you, we have your updated phone details now.");
        waitForText(chat.getString(R.string.chat_address_added_event));
        waitForText("Thank you, we have your updated address details now.");
    }

    /** Says goodbye in a new chat, which shows the bot's feedback request. */
    private View askFeedback() {
        startChat();
        answerQuestions();
        send("Thanks, bye!");
        View panel = chat.findViewById(R.id.ca_feedback_panel);
        // The feedback panel is expected only after timed refreshes, so the clock is ticked while
        // waiting.
        tickUntil(() -> panel.getVisibility() == View.VISIBLE);
        return panel;
    }

    /** Asks for feedback and rates 10 in the chat, as far as the rating screen. */
    private Intent rateTen() {
        View panel = askFeedback();
        assertEquals(chat.getString(R.string.feedback_title), ((TextView) chat.findViewById(R.id.ca_feedback_title)).getText().toString());
        DiscreteSeekBar slider = chat.findViewById(R.id.ca_feedback_slider);
        slider.setProgress(50);
        // 5 is the rating picked before, as a slider value it means 0
        slider.setProgress(5);
        // Slider value 5 selects rating 0, whose label turns white; the final value 95 is what the
        // feedback later records as rating 10.
        assertEquals(Color.WHITE, ((TextView) chat.findViewById(R.id.ca_feedback_rating_0)).getCurrentTextColor());
        slider.setProgress(95);
        chat.findViewById(R.id.ca_feedback_submit).performClick();
        // Submitting opens RatingActivity and hides the panel; the chat is then paused so the
        // rating screen runs as the foreground activity.
        Intent rating = shadowOf(chat).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(View.GONE, panel.getVisibility());
        controller.pause();
        return rating;
    }

    private Map<?, ?> feedbackParams() {
        // Only the first FEEDBACK event is read; its params map holds both the bot's question
        // texts and the user's answers.
        return (Map<?, ?>) serverMessages(m -> m.event != null && "FEEDBACK".equals(m.event.get("type"))).get(0).event.get("params");
    }

    @Test
    public void feedbackIsRatedAndTheChatCloses() {
        Intent intent = rateTen();
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        assertEquals("What did you like most?", ((TextView) rating.findViewById(R.id.rating_question)).getText().toString());
        ((DiscreteSeekBar) rating.findViewById(R.id.rating_bar)).setProgress(50);
        ((EditText) rating.findViewById(R.id.rating_summary)).setText("Quick answers");
        ((EditText) rating.findViewById(R.id.rating_comment)).setText("No need to call");
        rating.findViewById(R.id.allowToUseForResearch).performClick();
        rating.findViewById(R.id.record_rating_button).performClick();
        waitUntil(rating::isFinishing);

        // The bot's question and label keys are filtered out so only answers are compared. Chat
        // slider 95 gives rating 10, the rating bar at 50 gives ratingCes 4, and the two texts
        // come back as freetext and ratingContact.
        assertEquals(Map.of("rating", "10", "freetext", "Quick answers", "ratingCes", "4", "ratingSolved", "true",
                "ratingContact", "No need to call"), feedbackParams().entrySet().stream()
                .filter(e -> !e.getKey().toString().matches("question\\d+|text|minText|maxText|mandatory"))
                .collect(java.util.stream.Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
        // Recording the rating closes the conversation. After resuming, the chat shows the closing
        // thanks and hides the reply panel.
        assertEquals("CLOSED", conversation().status);
        controller.resume();
        waitForText("Thank you for your feedback. This chat is now closed.");
        assertEquals(View.GONE, chat.findViewById(R.id.ca_reply_panel).getVisibility());

        // opened again from the list, the rated feedback shows only the thanks
        PoTeApp.getSingleton(ChatTaskModel.class).reset((ConversationList.Conversation) ((List<?>) await(
                PoTeApp.getSingleton(ConversationList.class).prepare())).get(0));
        open();
        // A rated conversation shows the thanks title, and the feedback panel stays hidden.
        waitForText(chat.getString(R.string.feedback_title_thanks));
        assertEquals(View.GONE, chat.findViewById(R.id.ca_feedback_panel).getVisibility());
    }

    @Test
    public void questionnaireAnswersAreSentWithTheFeedback() {
        askFeedback();
        controller.pause();
        QuestionnaireActivity questionnaire = Robolectric.buildActivity(QuestionnaireActivity.class,
                new Intent(chat, QuestionnaireActivity.class)).setup().get();
        View submit = questionnaire.findViewById(R.id.submitButton);
        ((DiscreteSeekBar) questionnaire.findViewById(R.id.cesDiscreteSeekBar)).setProgress(50);
        ((EditText) questionnaire.findViewById(R.id.freeTextCES)).setText("Quick and easy");
        // the bot's feedback request makes the NPS question mandatory
        assertFalse(submit.isEnabled());
        ((DiscreteSeekBar) questionnaire.findViewById(R.id.npsDiscreteSeekBar)).setProgress(95);
        // The questionnaire writes ces, cesText and nps into the same FEEDBACK params, with rating
        // equal to the NPS value of 10, and closes the conversation; csat1 must not be sent.
        submit.performClick();
        waitUntil(questionnaire::isFinishing);

        assertEquals(List.of("4", "Quick and easy", "10", "10"), java.util.stream.Stream.of("ces", "cesText", "nps", "rating")
                .map(feedbackParams()::get).toList());
        assertFalse(feedbackParams().containsKey("csat1"));
        assertEquals("CLOSED", conversation().status);
        // nothing for the chat to report back, such as an added Kela card
        assertEquals(ChatTaskModel.PendingState.OK, PoTeApp.getSingleton(ChatTaskModel.class).getKelaCardState());
    }

    @Test
    public void leavingTheRatingScreenSendsTheRatingOnly() {
        Intent intent = rateTen();
        // Leaving the rating screen by back still sends the rating picked in the chat, but no free
        // text.
        Robolectric.buildActivity(RatingActivity.class, intent).setup().get().onBackPressed();

        waitUntil(() -> feedbackParams().containsKey("rating"));
        assertEquals("10", feedbackParams().get("rating"));
        assertFalse(feedbackParams().containsKey("freetext"));
    }

    /**
     * Native graphics mode gives real bitmap pixels and JPEG encoding, which the upload bytes and
     * the thumbnail colour check depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromTheGalleryIsSentAndItsThumbnailShows() throws Exception {
        startChat();
        answerQuestions();
        chat.findViewById(R.id.ca_attach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The source choices are a bottom sheet fragment under the tag pt.ca.sourceChoices, and
        // the gallery option is its last row.
        ItemBottomSheet sheet = (ItemBottomSheet) chat.getSupportFragmentManager().findFragmentByTag("pt.ca.sourceChoices");
        RecyclerView sources = sheet.getDialog().findViewById(R.id.recyclerView);
        assertEquals("Choose from the gallery", ((TextView) sources.getChildAt(sources.getChildCount() - 1)).getText().toString());
        sources.getChildAt(sources.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A solid red JPEG of 40 by 30 pixels is written to app storage and returned as the
        // chooser's result, as a gallery app would return it.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(chat.getFilesDir(), "rash.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil(() -> !serverMessages(m -> m.event != null && "IMAGE".equals(m.event.get("type"))).isEmpty());

        Map<?, ?> params = (Map<?, ?>) serverMessages(m -> m.event != null && "IMAGE".equals(m.event.get("type"))).get(0).event.get("params");
        // The bytes the images stub received must equal the file exactly, so the picture is
        // uploaded as stored.
        assertArrayEquals(Files.readAllBytes(file.toPath()), ImagesApi.image((String) params.get("id")).data());
        RecyclerView list = chat.findViewById(R.id.ca_list);
        // The thumbnail counts as shown once the image row's first child draws a bitmap whose
        // top-left pixel has a red channel over 200.
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (list.getChildViewHolder(row) instanceof ChatImageViewHolder) {
                    Drawable shown = ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable();
                    // the placeholder is grey; the picture is red
                    return shown instanceof BitmapDrawable && Color.red(((BitmapDrawable) shown).getBitmap().getPixel(0, 0)) > 200;
                }
            }
            return false;
        });
    }

    @Test
    public void paymentButtonOpensThePaymentAndAfterPayingTheReceiptFollows() {
        String order = follow("How do I pay?", "Pay", PaymentActivity.class).getStringExtra("pt.pa.orderId");

        // the card payment succeeds
        controller.pause();
        // The order is marked paid on the stub and a card payment recorded in ChatTaskModel while
        // the chat is paused. After resuming, Pay opens nothing, and a Receipt button appears that
        // opens ReceiptActivity for the same order.
        PaymentApi.markPaid(order);
        PoTeApp.getSingleton(ChatTaskModel.class).setPayment(ChatTaskModel.PaymentType.CARD, order);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        clickText("Pay");
        assertNull(shadowOf(chat).getNextStartedActivity());
        waitForText("Receipt");
        clickText("Receipt");
        Intent receipt = shadowOf(chat).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(order, receipt.getStringExtra("pt.pa.orderId"));
    }

    @Test
    public void appointmentLinkOpensTheBookingWhichTheChatThenReports() {
        Intent booking = follow("I would like to book an appointment", "Book a visit to the clinic",
                LocationSelectionActivity.class);
        // The bot's booking button carries clinic code "1" both as the preset extra for the
        // location screen and in ReservationState.
        assertEquals("1", booking.getStringExtra("pt.lsa.presetClinicCode"));
        assertEquals("1", PoTeApp.getSingleton(ReservationState.class).getCity().getCode());

        // the booking screen notes the booked appointment's web code
        controller.pause();
        // setNote records the booked web code. On resume, the chat reports the booking, the bot
        // thanks the user, and the APPOINTMENT event's enabled param turns FALSE, after which the
        // booking button starts nothing.
        PoTeApp.getSingleton(ChatTaskModel.class).setNote("W1234");
        controller.resume();
        waitForText("The appointment has been booked.");
        waitForText("Thank you for booking. See you at the appointment.");
        waitUntil(() -> "FALSE".equals(((Map<?, ?>) serverMessages(m -> m.event != null
                && "APPOINTMENT".equals(m.event.get("type"))).get(0).event.get("params")).get("enabled")));
        clickText("Book a visit to the clinic");
        assertNull(shadowOf(chat).getNextStartedActivity());

        // The noted web code is passed to the result screen as pt.ada.webCode.
        clickText("Show the appointment");
        Intent result = shadowOf(chat).getNextStartedActivity();
        assertEquals(AppointmentResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("W1234", result.getStringExtra("pt.ada.webCode"));
    }
}

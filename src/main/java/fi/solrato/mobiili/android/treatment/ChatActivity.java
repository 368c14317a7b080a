/*
 * Runs one chat conversation held in the ChatTaskModel singleton. openConversation either reuses
 * the model's conversation or starts a new one, loadConversation fetches its messages, and
 * renderMessage turns each message and its event into adapter items plus reply-panel or
 * choice-sheet state. While the activity is resumed, scheduleRefresh and onRefreshTimer poll
 * fetchNewerMessages every three seconds, and appendUnseenMessages skips ids the model already
 * holds. Outgoing text, question answers, images and events go through ConversationMessage, and
 * each success callback checks hasMessage before echoing, so a message a poll already added is not
 * shown again. Item taps launch other screens after writing pending flags or link data into the
 * model, which applyPendingState reads back on the next resume.
 */
package fi.solrato.mobiili.android.treatment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import operation.ResultCallback;
import operation.ResultListener;
import chat.ActionItem;
import chat.AppointmentDetailsItem;
import chat.ChatItem;
import chat.ChatTextItem;
import chat.ParticipantItem;
import chat.UrlItem;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.AppointmentResultActivity;
import fi.solrato.mobiili.android.reservation.LocationSelectionActivity;
import fi.solrato.mobiili.android.reservation.ReservationState;
import fi.solrato.mobiili.android.reservation.requests.Cities;
import fi.solrato.mobiili.android.reservation.requests.Practitioner;
import fi.solrato.mobiili.android.reservation.requests.Services;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.data.ChatLinkButton;
import fi.solrato.mobiili.android.treatment.data.ChatMessage;
import fi.solrato.mobiili.android.treatment.data.MessageEntry;
import fi.solrato.mobiili.android.treatment.payment.PaymentActivity;
import fi.solrato.mobiili.android.treatment.payment.ReceiptActivity;
import fi.solrato.mobiili.android.treatment.requests.ConversationDelete;
import fi.solrato.mobiili.android.treatment.requests.ConversationFetch;
import fi.solrato.mobiili.android.treatment.requests.ConversationMessage;
import fi.solrato.mobiili.android.treatment.requests.ConversationSignal;
import fi.solrato.mobiili.android.treatment.requests.ImageSend;
import fi.solrato.mobiili.android.treatment.requests.InitConversation;
import fi.solrato.mobiili.android.treatment.requests.UpdateAppointmentLink;
import fi.solrato.mobiili.android.userinformation.FamilyMemberDetailsActivity;
import fi.solrato.mobiili.android.userinformation.FamilyMemberEditActivity;
import fi.solrato.mobiili.android.userinformation.KelaCardDetailsActivity;
import fi.solrato.mobiili.android.userinformation.OwnInfoEditActivity;
import fi.solrato.mobiili.android.userinformation.requests.ApprovalsUpdate;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.ImageUtils;
import fi.solrato.mobiili.android.util.model.events.EventQueue;
import fi.solrato.mobiili.android.util.view.ChoiceEvent;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;
import fi.solrato.mobiili.android.util.view.ItemBottomSheet;
import fi.solrato.mobiili.android.util.view.SheetRecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Acts as the adapter's click listener, so onItemClick receives taps on link buttons, appointment
 * details and URL items. It also overrides onEvent to receive bottom-sheet choices and image-load
 * failures from the event queue.
 */
public class ChatActivity extends BaseActivity implements ClickableViewHolder.ItemClickListener {

    /**
     * Request codes for the camera and gallery results. onActivityResult compares against them to
     * decide where the picked image URI comes from.
     */
    private static final int IMAGE_CAPTURE_REQUEST = 4661;
    private static final int IMAGE_GALLERY_REQUEST = 4660;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, which retries
     * takePhoto once the camera permission is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 4386;

    /**
     * Stays null until openConversation takes the id from an existing or newly started
     * conversation. Every fetch, send and signal passes it to the server, so those calls need
     * openConversation to have run first.
     */
    private String conversationId;

    private Toolbar toolbar;
    /**
     * resumed is true only between onResume and onPause and stops scheduleRefresh from posting
     * polls while the activity is in the background. refreshScheduled keeps at most one poll timer
     * pending.
     */
    private boolean resumed;
    private boolean refreshScheduled;

    private View replyPanel;
    private EditText messageInput;
    private ImageView sendButton;
    private RecyclerView messageList;
    private SheetRecyclerView choiceSheet;
    private ChatAdapter messageAdapter;
    private View retryView;
    private View loadingView;

    private View feedbackPanel;
    private TextView feedbackTitle;
    private TextView feedbackMinLabel;
    private TextView feedbackMaxLabel;
    private TextView[] ratingViews;
    private View feedbackSubmit;
    private DiscreteSeekBar ratingSlider;
    private String pendingChoiceLabel;
    /**
     * Index into ratingViews from 0 to 10, or -1 when nothing is selected. It keeps the Java
     * default of 0 until a feedback event resets it to -1. onFeedbackSubmit sends it only when it
     * is not -1.
     */
    private int selectedRating;
    /**
     * The question whose answers the choice sheet currently shows. sendChoiceAnswer and
     * sendTwoPartAnswer read its question id, so showQueryChoices must have stored it before an
     * answer is sent.
     */
    private ConversationList.Query pendingQuery;
    /**
     * Holds a file URI from createPhotoFile, which takePhoto then replaces with a FileProvider
     * content URI for the camera app. onActivityResult reads it back as the captured image when
     * the capture succeeds.
     */
    private Uri photoUri;

    /**
     * Family member id parsed from an answer0 choice key, or null for the user themself. It
     * selects the insurance dialog layout and is the subject of the approval check and update.
     */
    private String selectedMemberId;

    /**
     * The insurance-terms dialog currently shown. The dialog callbacks clear it, and onDestroy
     * dismisses it if it is still showing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View attach = findViewById(R.id.ca_attach);
        attach.setOnClickListener(this::onAttachClick);

        sendButton = findViewById(R.id.ca_send);
        sendButton.setOnClickListener(this::onSendClick);

        replyPanel = findViewById(R.id.ca_reply_panel);
        messageInput = findViewById(R.id.ca_message);

        // Only afterTextChanged does any work. It recolours the send icon, and sending still goes
        // through sendTextMessage, which ignores blank text.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // A non-empty editable gives the orange tint. Null or empty gives grey, so the
                // icon goes back to grey when sendTextMessage clears the field.
                if (editable != null && editable.length() > 0) {
                    ImageViewCompat.setImageTintList(sendButton, ColorStateList.valueOf(getResources().getColor(R.color.orange)));
                } else {
                    ImageViewCompat.setImageTintList(sendButton, ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                }
            }
        });

        // The adapter is built on the model's shared conversation item list, so setActionsEnabled
        // and applyPendingState can change items in place and then call refresh. Stable ids let
        // RecyclerView match rows across these refreshes.
        messageAdapter = new ChatAdapter(this, PoTeApp.getSingleton(ChatTaskModel.class).getConversationItems());
        messageAdapter.setHasStableIds(true);

        retryView = findViewById(R.id.ca_error_view);
        loadingView = findViewById(R.id.ca_loading_messages);
        messageList = findViewById(R.id.ca_list);
        messageList.setAdapter(messageAdapter);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        // Reacts when the list's layout changes so the newest message stays in view. This happens,
        // for example, when the soft keyboard makes the list shorter.
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private void scrollAfterLayout() {
                scrollToBottom();
            }

            @Override
            public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // Only a shrinking bottom edge triggers the scroll, for example bottom 1200
                // against oldBottom 1800. Posting the scroll delays it until the current layout
                // pass has finished, so it uses the new item positions.
                if (bottom < oldBottom) {
                    messageList.post(this::scrollAfterLayout);
                }
            }
        });

        choiceSheet = findViewById(R.id.ca_choices);

        feedbackPanel = findViewById(R.id.ca_feedback_panel);
        feedbackTitle = findViewById(R.id.ca_feedback_title);
        feedbackMinLabel = findViewById(R.id.ca_feedback_min);
        feedbackMaxLabel = findViewById(R.id.ca_feedback_max);
        // Eleven rating views for the values 0 to 10. The slider transformer and the feedback
        // reset index straight into this array.
        ratingViews = new TextView[11];
        ratingViews[0] = findViewById(R.id.ca_feedback_rating_0);
        ratingViews[1] = findViewById(R.id.ca_feedback_rating_1);
        ratingViews[2] = findViewById(R.id.ca_feedback_rating_2);
        ratingViews[3] = findViewById(R.id.ca_feedback_rating_3);
        ratingViews[4] = findViewById(R.id.ca_feedback_rating_4);
        ratingViews[5] = findViewById(R.id.ca_feedback_rating_5);
        ratingViews[6] = findViewById(R.id.ca_feedback_rating_6);
        ratingViews[7] = findViewById(R.id.ca_feedback_rating_7);
        ratingViews[8] = findViewById(R.id.ca_feedback_rating_8);
        ratingViews[9] = findViewById(R.id.ca_feedback_rating_9);
        ratingViews[10] = findViewById(R.id.ca_feedback_rating_10);
        feedbackSubmit = findViewById(R.id.ca_feedback_submit);
        feedbackSubmit.setOnClickListener(this::onFeedbackSubmit);

        ratingSlider = findViewById(R.id.ca_feedback_slider);
        // step is computed with integer division before widening to double. With a slider max of
        // 100, for example, 100 / 11 gives 9, so step is 9.0.
        final int maxIndex = ratingViews.length - 1;
        final double step = ratingSlider.getMax() / ratingViews.length;
        // Maps the slider value to a rating index and highlights the matching rating view
        ratingSlider.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(final int i) {
                // With step 9.0, slider value 50 gives 5.55 and index 5. Value 100 gives 11, which
                // is clamped to maxIndex 10. Values of 0 or below give index 0.
                int index = (int)(i > 0 ? i / step : 0);
                if (index > maxIndex) {
                    index = maxIndex;
                }
                // When no rating is selected (-1), the view dimmed first is the new index itself,
                // and it is highlighted again straight after. Otherwise the previous selection is
                // dimmed before the new one is lit.
                if (selectedRating != index) {
                    TextView oldRating = ratingViews[selectedRating == -1 ? index : selectedRating];
                    oldRating.setTextColor(oldRating.getResources().getColor(R.color.t_15));
                    oldRating.setBackgroundResource(R.drawable.feedback_slider);

                    TextView newRating = ratingViews[index];
                    newRating.setTextColor(newRating.getResources().getColor(R.color.white));
                    newRating.setBackgroundResource(R.drawable.feedback_slider_active);
                }
                // Stores the index on every slider move, whether or not it changed.
                // onFeedbackSubmit sends this value and the feedback reset reads it back.
                selectedRating = index;
                return index;
            }
        });

        retryView.setOnClickListener(this::onRetryClick);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a shown dialog from outliving the activity window. Clearing the
        // field keeps a later callback from finding a stale reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing resumed means the next scheduleRefresh call returns early. A timer that is
        // already posted still fires once, but its fetch does not post another.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a conversation item list in the model there is nothing to show or back the
        // adapter with, so the activity closes.
        if (PoTeApp.getSingleton(ChatTaskModel.class).getConversationItems() == null) {
            finish();
            return;
        }
        resumed = true;
        // Items left in the shared list while this instance has no conversation id are dropped.
        // This way openConversation below rebuilds the list from the server instead of showing old
        // items.
        if (messageAdapter.getItemCount() > 0 && conversationId == null) {
            messageAdapter.clearItems();
        }
        // An empty list means a fresh load. A filled list means the user is returning from another
        // screen, so flags set there are applied and polling resumes.
        if (messageAdapter.getItemCount() == 0) {
            openConversation();
        } else {
            applyPendingState();
            scheduleRefresh();
        }
    }

    private void scrollToBottom() {
        // Scrolls to the last adapter position, which is the newest item because every add goes to
        // the end of the list.
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    private void sendTextMessage() {
        // The input is cleared before the blank check, so whitespace-only text is discarded
        // without being sent.
        String text = messageInput.getText().toString().trim();
        messageInput.setText("");
        if (!StringUtils.isNotBlank(text)) {
            return;
        }

        PoTeApp.getSingleton(ConversationMessage.class)
                .sendMessage(PoTeApp.getSingleton(ChatTaskModel.class).getInitType(), conversationId, text)
                .subscribe(new ResultCallback<ConversationList.Message>() {
                    @Override
                    public void onError(final CmdError error) {
                        showErrorDialog(getString(R.string.err_generic));
                    }

                    @Override
                    public void onSuccess(final ConversationList.Message message) {
                        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
                        // The first successful message moves a DRAFT conversation to OPEN in the
                        // model. After that, onBackPressed no longer deletes it, and an ongoing
                        // session info state is marked finished.
                        if (model.getConversation().getStatus() == ConversationList.ConversationStatus.DRAFT) {
                            model.getConversation().setStatus(ConversationList.ConversationStatus.OPEN);
                            Session session = PoTeApp.getSingleton(Session.class);
                            if (session.getInfoState() == Session.InfoState.ONGOING) {
                                session.setInfoState(Session.InfoState.FINISHED);
                            }
                            session.setUnlocked(false);
                        }
                        // A poll may already have added this message by id. The echo bubble is
                        // added only when the model does not yet hold it.
                        if (!PoTeApp.getSingleton(ChatTaskModel.class).getConversation().hasMessage(message.getId())) {
                            model.getConversation().addMessage(message);

                            messageAdapter.addItem(new ChatMessage(ChatMessage.Sender.YOU, message.getText()), message.getCreated());
                            scrollToBottom();
                        }
                    }
                });
    }

    // Sends the booked appointment's details to the conversation, followed by a completion note.
    private void sendAppointmentDetails() {
        // The model's note holds the appointment web code. It is sent as the "webCode" parameter,
        // the same key renderMessage reads for APPOINTMENT_DETAILS events.
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        Map<String, String> params = new HashMap<>();
        params.put("webCode", model.getNote());

        PoTeApp.getSingleton(ConversationMessage.class)
                .sendEvent(model.getInitType(), conversationId, ConversationList.EventType.APPOINTMENT_DETAILS, params)
                .subscribe(new ResultCallback<ConversationList.Message>() {

                    // Second step, run only after the details event succeeds. It posts an INFO
                    // event with the completion text, and once that succeeds it updates the
                    // appointment link message stored when the user tapped an APPOINTMENT button.
                    private void sendAppointmentInfo() {
                        Map<String, String> params = new HashMap<>();
                        params.put("text", getString(R.string.reserve_completed));
                        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
                        PoTeApp.getSingleton(ConversationMessage.class)
                                .sendEvent(model.getInitType(), conversationId, ConversationList.EventType.INFO, params)
                                .subscribe(new ResultListener() {
                                    @Override
                                    public void onSuccess(final Object result) {
                                        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
                                        if (model.getAppointmentLinkMessage() != null) {
                                            PoTeApp.getSingleton(UpdateAppointmentLink.class).updateLink(conversationId, model.getAppointmentLinkMessage());
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(final ConversationList.Message message) {
                        // Posting to the list's queue runs the follow-up event on the main thread
                        // after this callback returns.
                        messageList.post(() -> sendAppointmentInfo());
                    }
                });
    }

    /**
     * Sends one answer to pendingQuery's question. On failure the choices of the latest agent
     * message are shown again so the user can retry. On success the answer is echoed and newer
     * messages are fetched, which brings in the next question.
     */
    private void sendChoiceAnswer(String firstId, String firstText) {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        PoTeApp.getSingleton(ConversationMessage.class)
                .sendAnswer(model.getInitType(), conversationId, pendingQuery.getQuestionId(), firstId, firstText)
                .subscribe(new ResultCallback<ConversationList.Message>() {
                    @Override
                    public void onError(final CmdError error) {
                        showErrorDialog(getString(R.string.err_generic));
                        showQueryChoices(PoTeApp.getSingleton(ChatTaskModel.class).getConversation().getLatestAgentMessage());
                    }

                    @Override
                    public void onSuccess(final ConversationList.Message message) {
                        if (!PoTeApp.getSingleton(ChatTaskModel.class)
                                .getConversation().hasMessage(message.getId())) {
                            PoTeApp.getSingleton(ChatTaskModel.class)
                                    .getConversation().addMessage(message);
                            messageAdapter.addItem(new ChatMessage(ChatMessage.Sender.YOU, firstText), message.getCreated());
                            scrollToBottom();
                        }
                        // fetchNewerMessages also calls scheduleRefresh when it finishes, so
                        // polling continues after an answer.
                        fetchNewerMessages();
                    }
                });
    }

    /**
     * Sends two answers to the same question in strict order. The second request starts only
     * inside the first one's success callback, so a failed first answer stops the second. Either
     * failure shows the latest agent message's choices again.
     */
    private void sendTwoPartAnswer(String firstId, String firstText, String secondId, String secondText) {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        PoTeApp.getSingleton(ConversationMessage.class)
                .sendAnswer(model.getInitType(), conversationId, pendingQuery.getQuestionId(), firstId, firstText)
                .subscribe(new ResultCallback<ConversationList.Message>() {
                    @Override
                    public void onError(final CmdError error) {
                        showErrorDialog(getString(R.string.err_generic));
                        showQueryChoices(PoTeApp.getSingleton(ChatTaskModel.class).getConversation().getLatestAgentMessage());
                    }

                    @Override
                    public void onSuccess(final ConversationList.Message message) {
                        if (!PoTeApp.getSingleton(ChatTaskModel.class)
                                .getConversation().hasMessage(message.getId())) {
                            PoTeApp.getSingleton(ChatTaskModel.class)
                                    .getConversation().addMessage(message);
                            messageAdapter.addItem(new ChatMessage(ChatMessage.Sender.YOU, firstText), message.getCreated());
                            scrollToBottom();
                        }
                        // pendingQuery is read again here, when the second request starts, not
                        // when the first one was sent.
                        PoTeApp.getSingleton(ConversationMessage.class)
                            .sendAnswer(model.getInitType(), conversationId, pendingQuery.getQuestionId(), secondId, secondText)
                            .subscribe(new ResultCallback<ConversationList.Message>() {
                                @Override
                                public void onError(final CmdError error) {
                                    showErrorDialog(getString(R.string.err_generic));
                                    showQueryChoices(PoTeApp.getSingleton(ChatTaskModel.class).getConversation().getLatestAgentMessage());
                                }

                                @Override
                                public void onSuccess(final ConversationList.Message message) {
                                    if (!PoTeApp.getSingleton(ChatTaskModel.class)
                                            .getConversation().hasMessage(message.getId())) {
                                        PoTeApp.getSingleton(ChatTaskModel.class)
                                                .getConversation().addMessage(message);
                                        messageAdapter.addItem(new ChatMessage(ChatMessage.Sender.YOU, secondText), message.getCreated());
                                        scrollToBottom();
                                    }
                                    fetchNewerMessages();
                                }
                            });
                    }
                });
    }

    /**
     * Enables or disables every ActionItem in the shared item list, then refreshes the adapter so
     * the rows redraw. Other item types are left unchanged.
     */
    private void setActionsEnabled(final boolean enabled) {
        List<ChatItem> items = PoTeApp.getSingleton(ChatTaskModel.class).getConversationItems().getItems();
        for (ChatItem item : items) {
            if (item instanceof ActionItem) {
                ((ActionItem) item).setEnabled(enabled);
            }
        }
        messageAdapter.refresh();
    }

    private void setReplyPanelVisible(final boolean visible) {
        replyPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts one poll on the list's handler 3000 ms from now. It does nothing while paused or when
     * a poll is already pending, so repeated calls from success and error callbacks never stack
     * timers.
     */
    private void scheduleRefresh() {
        if (!resumed || refreshScheduled) {
            return;
        }
        refreshScheduled = true;
        messageList.postDelayed(this::onRefreshTimer, 3000);
    }

    /**
     * With the permission granted, it launches the camera only when some activity can handle the
     * capture intent. Without the permission it asks for it, and onRequestPermissionsResult calls
     * back here on success.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                createPhotoFile();
                // Continue only if the File was successfully created
                if (photoUri != null && photoUri.getPath() != null) {
                    File photoFile = new File(photoUri.getPath());
                    // The file URI becomes a content URI under the package name plus ".provider"
                    // authority. The read and write grant flags let the camera app write the photo
                    // into the file.
                    photoUri = FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider", photoFile);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST);
            }
        } else {
            // The answer arrives in onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }


    /**
     * The toolbar subtitle is a first name plus a suffix for the four known profiles. With a child
     * set it is the child's first name, or an empty string if that is unknown. The profile is
     * stored in the model even when it is unknown or null.
     */
    private void applyProfile(final String profile, String child) {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        String name;
        if (StringUtils.isNotBlank(child)) {
            name = getChildFirstName();
            if (name == null) {
                name = "";
            }
        } else {
            name = PoTeApp.getSingleton(Session.class).getFirstName();
        }

        // For example, the first name "First" with profile "INSURANCE_CUSTOMER" gives "First - "
        // followed by the insurance label. Any other profile string leaves the name without a
        // suffix.
        if (profile != null) {
            switch (profile) {
                case "PRIVATE_CUSTOMER":
                    name += " - " + getString(R.string.chat_private);
                    break;
                case "INSURANCE_CUSTOMER":
                    name += " - " + getString(R.string.chat_insurance);
                    break;
                case "OCCUPATIONAL_CUSTOMER":
                    name += " - " + getString(R.string.chat_occupational);
                    break;
                case "OLYMPIC_ATHLETE":
                    name += " - " + getString(R.string.chat_olympic);
                    break;
                default:
                    break;
            }
        }
        toolbar.setSubtitle(name);
        model.setCustomerProfile(profile);
    }

    /**
     * The update is fired for the approval key "INSURANCE_TERMS" with value true. Its result is
     * not observed here.
     */
    private void acceptInsuranceTerms() {
        PoTeApp.getSingleton(ApprovalsUpdate.class)
                .updateApprovals("INSURANCE_TERMS",
                        true, selectedMemberId);
    }

    /**
     * Renders a full message list in order. Only the last message can open the choice sheet or end
     * an awaited answer in renderMessage, and only it gets a read signal.
     */
    private void appendMessages(List<ConversationList.Message> messages) {
        for (int ii = 0; ii < messages.size(); ++ii) {
            ConversationList.Message m = messages.get(ii);
            boolean last = (ii == messages.size() - 1);
            renderMessage(m, last);
            if (last) {
                markAsRead(m);
            }
        }
    }

    /**
     * Used for poll results. It renders only ids the conversation does not hold yet and reports
     * whether anything was added. The last flag goes by position in the whole list: if the final
     * message is already known, none of the new ones get question handling or a read signal.
     */
    private boolean appendUnseenMessages(List<ConversationList.Message> messages) {
        ConversationList.Conversation item = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();
        // Returns false without rendering when the model has no conversation, so the caller skips
        // its scroll.
        if (item == null) {
            return false;
        }

        boolean added = false;
        for (int ii = 0; ii < messages.size(); ++ii) {
            ConversationList.Message message = messages.get(ii);
            if (!item.hasMessage(message.getId())) {
                boolean last = (ii == messages.size() - 1);
                renderMessage(message, last);
                if (last) {
                    markAsRead(message);
                }
                added = true;
            }
        }
        return added;
    }

    /**
     * Applies results that other screens left in the model while this activity was paused: a
     * booked appointment note, a completed payment, and profile details added through the phone,
     * Kela card or details buttons. Each flag is reset after use, so a later resume does not
     * repeat it.
     */
    private void applyPendingState() {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);

        if (StringUtils.isNotBlank(model.getNote())) {
            List<ChatItem> items = model.getConversationItems().getItems();
            for (ChatItem item : items) {
                if (!(item instanceof ChatLinkButton)) {
                    continue;
                }
                ChatLinkButton button = (ChatLinkButton)item;
                // The APPOINTMENT button the user tapped is found by the timestamp onItemClick
                // stored. It is disabled, and the timestamp is set to -1 so no other button
                // matches it later.
                if (button.getType() == ChatLinkButton.Type.APPOINTMENT &&
                        button.getTimestamp() == model.getAppointmentLinkTimestamp()) {
                    button.setEnabled(false);
                    model.setAppointmentLinkTimestamp(-1L);
                    break;
                }
            }
            messageAdapter.refresh();
            // In reservation conversations the details and completion note are only added locally.
            // Other conversations post them to the server through sendAppointmentDetails, and the
            // items then come back through polling.
            if (model.getInitType() == InitConversation.Type.RESERVATION) {
                messageAdapter.addItem(new AppointmentDetailsItem(model.getNote(), this));
                messageAdapter.addItem(new ChatTextItem(getString(R.string.reserve_completed)));
                scrollToBottom();
            } else {
                sendAppointmentDetails();
            }
            // Clearing the note after use keeps the next resume from adding the details again.
            model.setNote(null);
        }

        // Each PAYMENT button whose "id" parameter equals the stored payment reference is
        // disabled. The payment state is then reset to NOT_MADE with a null reference.
        if (model.getPaymentType() != ChatTaskModel.PaymentType.NOT_MADE) {
            List<ChatItem> items = model.getConversationItems().getItems();
            for (ChatItem item : items) {
                if (item instanceof ChatLinkButton) {
                    ChatLinkButton button = (ChatLinkButton)item;
                    if (button.getType() == ChatLinkButton.Type.PAYMENT &&
                            model.getPaymentReference().equals(button.getParams().get("id"))) {
                        button.setEnabled(false);
                    }
                }
            }
            messageAdapter.refresh();
            model.setPayment(ChatTaskModel.PaymentType.NOT_MADE, null);
        }

        // phoneNumberState tracks the phone number flow; the PHONE button sets it to PLEASE_ADD.
        // It goes back to OK before the event is built, so the event is posted once.
        if (model.getPhoneNumberState() == ChatTaskModel.PendingState.ADDED) {
            model.setPhoneNumberState(ChatTaskModel.PendingState.OK);
            Map<String, String> params = new HashMap<>();
            params.put("text", getString(R.string.chat_phone_number_added_event));
            params.put("updated", "phone");
            PoTeApp.getSingleton(ConversationMessage.class)
                    .sendEvent(model.getInitType(), conversationId, ConversationList.EventType.INFO, params);
        }

        // kelaCardState tracks the Kela card flow started by the KELA_CARD button.
        if (model.getKelaCardState() == ChatTaskModel.PendingState.ADDED) {
            model.setKelaCardState(ChatTaskModel.PendingState.OK);
            Map<String, String> params = new HashMap<>();
            params.put("text", getString(R.string.chat_kela_card_added_event));
            params.put("updated", "kela");
            PoTeApp.getSingleton(ConversationMessage.class)
                    .sendEvent(model.getInitType(), conversationId, ConversationList.EventType.INFO, params);
        }

        // detailsState tracks the details flow started by the ADD_DETAILS button.
        if (model.getDetailsState() == ChatTaskModel.PendingState.ADDED) {
            model.setDetailsState(ChatTaskModel.PendingState.OK);
            Map<String, String> params = new HashMap<>();
            params.put("text", getString(R.string.chat_address_added_event));
            params.put("updated", "address");
            PoTeApp.getSingleton(ConversationMessage.class)
                    .sendEvent(model.getInitType(), conversationId, ConversationList.EventType.INFO, params);
        }
    }

    /**
     * Builds parallel label and icon lists, with the camera option included only on devices that
     * report a camera. The sheet reports the pick as a ChoiceEvent with source
     * "pt.ca.sourceChoices", which onEvent matches by label text.
     */
    private void showImageSourceDialog() {
        boolean cameraFeature = getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);

        ArrayList<String> items = new ArrayList<>();
        if (cameraFeature) {
            items.add(getString(R.string.ca_new_photo));
        }
        items.add(getString(R.string.ca_image_gallery));

        ArrayList<Integer> icons = new ArrayList<>();
        if (cameraFeature) {
            icons.add(R.drawable.ic_new_photo);
        }
        icons.add(R.drawable.ic_image_gallery);

        ItemBottomSheet.newInstanceWithIcons(items, icons).show(getSupportFragmentManager(), "pt.ca.sourceChoices");
    }

    /**
     * Offers a chooser over GET_CONTENT for any image, with the media-store picker added as an
     * initial option limited to JPEG. The result comes back under IMAGE_GALLERY_REQUEST.
     */
    private void pickImageFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg"});

        Intent chooser = Intent.createChooser(galleryIntent, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoPickerIntent });

        startActivityForResult(chooser, IMAGE_GALLERY_REQUEST);
    }

    /**
     * Looks up the child customer's display name in the participants map and keeps the text before
     * the first space. For example, "First Last" gives "First" and "First" stays "First". It
     * returns null when there is no conversation, no child, or no name for the child.
     */
    private String getChildFirstName() {
        ConversationList.Conversation item = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();
        if (item == null) {
            return null;
        }
        if (StringUtils.isNotBlank(item.getChildCustomer())) {
            String name = item.getParticipantsMap().get(item.getChildCustomer());
            if (name != null) {
                int space = name.indexOf(' ');
                if (space > -1) {
                    name = name.substring(0, space);
                }
                return name;
            }
        }
        return null;
    }

    /**
     * Loads the complete message list. The loading view stays up until the fetch ends. Failure
     * shows the retry view, whose click calls this method again.
     */
    private void loadConversation() {
        loadingView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);

        PoTeApp.getSingleton(ConversationFetch.class)
                .fetchConversation(PoTeApp.getSingleton(ChatTaskModel.class).getInitType(), conversationId)
                .subscribe(new ResultCallback<List<ConversationList.Message>>() {
                    @Override
                    public void onError(final CmdError error) {
                        retryView.setVisibility(View.VISIBLE);
                        messageList.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(final List<ConversationList.Message> result) {
                        ConversationList.Conversation conversation = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();
                        // If the model lost its conversation meanwhile, the result is dropped and
                        // the loading view stays visible.
                        if (conversation == null) {
                            return;
                        }
                        appendMessages(result);
                        scrollToBottom();

                        loadingView.setVisibility(View.GONE);
                        messageList.setVisibility(View.VISIBLE);

                        // The reply panel opens only for conversations that are neither CLOSED nor
                        // DRAFT, so a draft accepts only choice answers. A closed conversation
                        // also has its action items disabled.
                        if (conversation.getStatus() != ConversationList.ConversationStatus.CLOSED &&
                                conversation.getStatus() != ConversationList.ConversationStatus.DRAFT) {
                            setReplyPanelVisible(true);
                        }
                        if (conversation.getStatus() == ConversationList.ConversationStatus.CLOSED) {
                            setActionsEnabled(false);
                        }

                        // Starts the polling cycle once the first load has rendered.
                        scheduleRefresh();
                    }

                });
    }

    /**
     * Fetches only messages updated since the latest agent message. Without a conversation or an
     * agent message it returns without calling scheduleRefresh, so no further poll is posted from
     * this call.
     */
    private void fetchNewerMessages() {
        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        ConversationList.Conversation conversation = model.getConversation();
        if (conversation == null || conversation.getLatestAgentMessage() == null) {
            return;
        }

        PoTeApp.getSingleton(ConversationFetch.class)
                .fetchConversationSince(model.getInitType(), conversationId, conversation.getLatestAgentMessage().getLastUpdated())
                .subscribe(new ResultCallback<List<ConversationList.Message>>() {
                    @Override
                    public void onError(final CmdError error) {
                        // A failed poll still schedules the next one, so polling keeps going after
                        // network errors.
                        scheduleRefresh();
                    }

                    @Override
                    public void onSuccess(final List<ConversationList.Message> result) {
                        if (appendUnseenMessages(result)) {
                            scrollToBottom();
                        }
                        scheduleRefresh();
                    }
                });
    }

    /**
     * Adds the message to the model before anything else, which is what later hasMessage checks
     * rely on. It then adds a text bubble unless the message is a SIGNAL or has blank text,
     * updates question state, and finally appends an item for the attached event, if any.
     */
    private void renderMessage(ConversationList.Message message, boolean lastMessage) {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        final ConversationList.Conversation conversation = model.getConversation();
        if (conversation == null) {
            return;
        }
        conversation.addMessage(message);

        if (message.getType() != ConversationList.MessageType.SIGNAL &&
                StringUtils.isNotBlank(message.getText())) {
            messageAdapter.addItem(
                    new ChatMessage(message.isFromCustomer() ? ChatMessage.Sender.YOU :
                        ChatMessage.Sender.THEY, message.getText()), message.getCreated());
        }
        // A question with a query opens the choice sheet only when it is the last message of the
        // batch. Earlier questions in a loaded history are already answered. While the answer is
        // awaited, the reply panel is hidden.
        if (lastMessage && message.getType() == ConversationList.MessageType.QUESTION &&
                message.getQuery() != null) {
            model.getConversationItems().setAwaitingAnswer(true);
                setReplyPanelVisible(false);
            showQueryChoices(message);
        } else {
            // A plain MESSAGE ends the awaited answer and shows the reply panel again. Reservation
            // conversations are excluded and keep the panel hidden.
            if (message.getType() == ConversationList.MessageType.MESSAGE &&
                    model.getConversationItems().isAwaitingAnswer() &&
                    model.getInitType() != InitConversation.Type.RESERVATION) {
                model.getConversationItems().setAwaitingAnswer(false);
                setReplyPanelVisible(true);
            }
        }

        ConversationList.Event event = message.getEvent();
        // Messages without an event, or with an event of null type, stop here, so they also skip
        // the profile update at the end.
        if (event == null || event.getType() == null) {
            return;
        }

        switch (event.getType()) {
            case INFO:
                // INFO events add a text item only when their "text" parameter is not blank.
                if (StringUtils.isNotBlank(event.getParameters().get("text"))) {
                    messageAdapter.addItem(new ChatTextItem(
                            event.getParameters().get("text")), message.getCreated());
                }
                break;

            case URL:
                messageAdapter.addItem(new UrlItem(
                        event.getParameters().get("url"),
                        event.getParameters().get("title"), this), message.getCreated());
                break;

            case IMAGE:
                // IMAGE items carry the uploaded image id and the sender side. Without parameters
                // no item is added.
                if (event.getParameters() != null) {
                    messageAdapter.addItem(new MessageEntry(event.getParameters().get("id"),
                            (message.isFromCustomer() ? ChatMessage.Sender.YOU : ChatMessage.Sender.THEY)),
                            message.getCreated());
                }
                break;

            case APPOINTMENT:
                // The message id is stored on the link so onItemClick can find the message later
                // and hand it to UpdateAppointmentLink. Only the exact string "FALSE" in "enabled"
                // disables the link.
                ChatLinkButton appointmentLink = new ChatLinkButton(
                        ChatLinkButton.Type.APPOINTMENT, this);
                appointmentLink.setParams(event.getParameters());
                appointmentLink.setMessageId(message.getId());
                if ("FALSE".equals(event.getParameters().get("enabled"))) {
                     appointmentLink.setEnabled(false);
                }
                messageAdapter.addItem(appointmentLink, message.getCreated());
                break;

            case APPOINTMENT_DETAILS:
                messageAdapter.addItem(new AppointmentDetailsItem(
                        event.getParameters().get("webCode"), this), message.getCreated());
                break;

            case PARTICIPANT_JOINED:
                // A join adds two items: the practitioner entry, then the event's text.
                messageAdapter.addItem(new ParticipantItem(
                        event.getParameters().get("practitioner")), message.getCreated());
                messageAdapter.addItem(new ChatTextItem(
                        event.getParameters().get("text")), message.getCreated());
                break;

            case PARTICIPANT_LEFT:
                messageAdapter.addItem(new ChatTextItem(
                        getString(R.string.chat_participant_left,
                        event.getParameters().get("who"))), message.getCreated());
                break;

            case BUTTON:
                // The "target" parameter picks the button type. A missing or unrecognised target
                // adds nothing.
                ChatLinkButton button = null;
                if (event.getParameters().get("target") != null) {
                    switch (event.getParameters().get("target")) {
                        case "start_payment":
                            button = new ChatLinkButton(ChatLinkButton.Type.PAYMENT, this);
                            break;

                        case "add_kela_card":
                            button = new ChatLinkButton(ChatLinkButton.Type.KELA_CARD, this);
                            break;

                        case "add_phonenumber":
                            button = new ChatLinkButton(ChatLinkButton.Type.PHONE, this);
                            break;

                        case "add_details":
                            button = new ChatLinkButton(ChatLinkButton.Type.ADD_DETAILS, this);
                            break;

                        case "add_email":
                            button = new ChatLinkButton(ChatLinkButton.Type.EMAIL, this);
                            break;
                    }
                }
                if (button != null) {
                    button.setParams(event.getParameters());
                    messageAdapter.addItem(button, message.getCreated());
                }
                break;

            case RECEIPT:
                // The button variable declared in the BUTTON case is reused, because all cases
                // share the switch block's scope. RECEIPT events always add a receipt button.
                button = new ChatLinkButton(ChatLinkButton.Type.RECEIPT, this);
                button.setParams(event.getParameters());
                messageAdapter.addItem(button, message.getCreated());
                break;

            case CONVERSATION_STATE: {
                // Only the state "CLOSED" hides the reply panel and disables the actions. Any
                // other state shows the panel and enables them.
                boolean closed = "CLOSED".equals(event.getParameters().get("state"));
                setReplyPanelVisible(!closed);
                setActionsEnabled(!closed);
                break;
            }

            case FEEDBACK:
                // Ignored while the panel is already showing, so a repeated feedback event does
                // not reset a rating in progress. A "question0" parameter marks the newer format,
                // which takes its title from the message text unless that text is the
                // "text.feedback.text" key.
                if (feedbackPanel.getVisibility() != View.VISIBLE) {
                    String text = getString(R.string.feedback_title_thanks);
                    boolean legacy = true;
                    if (event.getParameters().containsKey("question0")) {
                        if (!message.getText().equals("text.feedback.text")) {
                            text = message.getText();
                        }
                        legacy = false;
                    }

                    // A "rating" parameter means feedback was already given, so only the thanks
                    // text is added as a chat item.
                    if (event.getParameters().containsKey("rating")) {
                        feedbackPanel.setVisibility(View.GONE);
                        messageAdapter.addItem(new ChatTextItem(text),
                                message.getCreated());
                    } else {
                        // Older events carry no texts, so the title, scale labels and the eleven
                        // questions are filled in from string resources before the panel uses
                        // them.
                        if (legacy) {
                            event.getParameters().put("text", getString(R.string.feedback_title));
                            event.getParameters().put("minText", getString(R.string.feedback_min_rating));
                            event.getParameters().put("maxText", getString(R.string.feedback_max_rating));
                            event.getParameters().put("question0", getString(R.string.question0));
                            event.getParameters().put("question1", getString(R.string.question1));
                            event.getParameters().put("question2", getString(R.string.question2));
                            event.getParameters().put("question3", getString(R.string.question3));
                            event.getParameters().put("question4", getString(R.string.question4));
                            event.getParameters().put("question5", getString(R.string.question5));
                            event.getParameters().put("question6", getString(R.string.question6));
                            event.getParameters().put("question7", getString(R.string.question7));
                            event.getParameters().put("question8", getString(R.string.question8));
                            event.getParameters().put("question9", getString(R.string.question9));
                            event.getParameters().put("question10", getString(R.string.question10));
                        }

                        // Set labels for rating
                        String minRating = event.getParameters().get("minText");
                        String maxRating = event.getParameters().get("maxText");
                        feedbackMinLabel.setText(minRating);
                        feedbackMaxLabel.setText(maxRating);

                        // Unselect rating
                        if (selectedRating > -1) {
                            TextView oldRating = ratingViews[selectedRating];
                            oldRating.setTextColor(oldRating.getResources().getColor(R.color.t_15));
                            oldRating.setBackgroundResource(R.drawable.feedback_slider);
                            selectedRating = -1;
                        }

                        // Make way for feedback
                        feedbackPanel.setVisibility(View.VISIBLE);

                        // Set the phrase above icons
                        if (StringUtils.isNotBlank(event.getParameters().get("text"))) {
                            feedbackTitle.setText(event.getParameters().get("text"));
                        }

                        // The completed parameter map, including the filled-in questions, is
                        // stored in the model.
                        PoTeApp.getSingleton(ChatTaskModel.class).setAnswers(event.getParameters());
                    }
                }
                break;

            default:
                break;
        }

        // Any event type carrying a profile parameter updates the subtitle and the stored profile.
        if (event.getParameters() != null && event.getParameters().containsKey("profile")) {
            applyProfile(event.getParameters().get("profile"), conversation.getChildCustomer());
        }
    }

    /**
     * Returns without changing pendingQuery when the question has no answers. Otherwise labels and
     * ids are passed as parallel lists, and the pick comes back as a ChoiceEvent with source
     * "pt.ca.chatChoices", keyed by answer id with the label as value.
     */
    private void showQueryChoices(ConversationList.Message message) {
        ConversationList.Query query = message.getQuery();
        if (query.getQuestion() == null ||
                query.getQuestion().getAnswers() == null ||
                query.getQuestion().getAnswers().size() <= 0) {
            return;
        }

        pendingQuery = query;

        List<String> labels = new ArrayList<>();
        List<String> choices = new ArrayList<>();
        for (ConversationList.Answer answer: query.getQuestion().getAnswers()) {
            labels.add(answer.getText());
            choices.add(answer.getId());
        }
        choiceSheet.show(labels, choices, "pt.ca.chatChoices");
    }

    /**
     * With a conversation already in the model, it sets the title and profile, takes the id and
     * loads. Otherwise it picks a title from the init type and starts a new conversation, storing
     * it in the model and setting conversationId before loadConversation runs. A start failure
     * ends the activity after an error dialog.
     */
    private void openConversation() {
        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        ConversationList.Conversation item = model.getConversation();
        if (item != null) {
            if (StringUtils.isNotBlank(item.getTitle())) {
                setTitle(item.getTitle());
            } else {
                setTitle(R.string.conversations);
            }
            applyProfile(item.getCustomerProfile(), item.getChildCustomer());
            conversationId = item.getId();
            loadConversation();
        } else {
            if (model.getInitType() == InitConversation.Type.RESERVATION) {
                setTitle(R.string.chat_title_reservation);
            } else if (model.getInitType() == InitConversation.Type.PRESCRIPTION) {
                setTitle(R.string.chat_title_prescription);
            } else {
                setTitle(R.string.conversations);
            }
            // New conversation
            PoTeApp.getSingleton(InitConversation.class)
                    .start(model.getInitType())
                    .subscribe(new ResultCallback<ConversationList.Conversation>() {
                        @Override
                        public void onError(final CmdError error) {
                            loadingView.setVisibility(View.GONE);
                            showErrorDialogAndFinish(getString(R.string.err_chat));
                        }

                        @Override
                        public void onSuccess(final ConversationList.Conversation result) {
                            model.setConversation(result);
                            conversationId = result.getId();
                            loadConversation();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The saved language is applied again before any strings are read, because the result
        // arrives after another activity ran.
        LocaleUtils.applySavedLanguage();

        Uri uri = null;
        // For a capture the image is in the file passed as EXTRA_OUTPUT, so photoUri is used
        // rather than the result intent. For the gallery the URI comes from the returned data.
        if (requestCode == IMAGE_CAPTURE_REQUEST && resultCode == RESULT_OK) {
            uri = photoUri;
        } else if (requestCode == IMAGE_GALLERY_REQUEST && resultCode == RESULT_OK && data != null) {
            uri = data.getData();
        }

        if (uri != null) {
            // For example, conversation "c1" at time 12345 ms gives "c1_12345.jpg". The locale is
            // fixed, so the digits do not depend on the device language.
            String name = String.format(
                    PoTeApp.FINNISH, "%s_%d.jpg", conversationId, new Date().getTime());
            // The overlay stays up across both steps, the upload and the IMAGE event, and each
            // failure or final success removes it.
            showOverlayView();
            PoTeApp.getSingleton(ImageSend.class).prepareUpload(name, uri, null).subscribe(new ResultCallback<ImageSend.Response>() {
                @Override
                public void onError(final CmdError error) {
                    removeOverlayView();
                    showErrorDialog(getString(R.string.err_image));
                }

                @Override
                public void onSuccess(final ImageSend.Response result) {
                    Map<String, String> params = new HashMap<>();
                    // The upload's returned name and id become the event's "url" and "id".
                    // renderMessage builds the image item from the "id".
                    params.put("url", result.getName());
                    params.put("id", result.getId());
                    PoTeApp.getSingleton(ConversationMessage.class)
                            .sendEvent(
                                    PoTeApp.getSingleton(ChatTaskModel.class).getInitType(),
                                    conversationId, ConversationList.EventType.IMAGE, params)
                            .subscribe(new ResultCallback<ConversationList.Message>() {
                                @Override
                                public void onError(final CmdError error) {
                                    removeOverlayView();
                                    showErrorDialog(getString(R.string.err_generic));
                                }

                                @Override
                                public void onSuccess(final ConversationList.Message message) {
                                    removeOverlayView();
                                    if (!PoTeApp.getSingleton(ChatTaskModel.class)
                                         .getConversation().hasMessage(message.getId())) {
                                        // It is rendered as a non-last message, so an image echo
                                        // never opens choices or sends a read signal.
                                        renderMessage(message, false);
                                        scrollToBottom();
                                    }
                                }
                            });
                }
            });
        } else {
            // The base class is reached only when no image URI was produced, which covers
            // cancelled results and other request codes.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates an empty JPEG file in the app's private files directory, named "pote_" plus a
     * second-resolution timestamp. createTempFile adds its own suffix, so two photos in the same
     * second still get distinct files. Failure leaves photoUri null.
     */
    private void createPhotoFile() {
        File storageDir = getFilesDir();
        Format df = DateUtils.createFormat("yyyyMMdd_HHmmss");
        String timeStamp = df.format(new Date());
        String path = "pote_" + timeStamp;
        File file;
        try {
            file = File.createTempFile(path, ".jpg", storageDir);
            photoUri = Uri.fromFile(file);
        } catch (IOException e) {
            photoUri = null;
        }
    }

    /**
     * Leaving while the conversation is still a DRAFT, with no message sent, deletes it on the
     * server. Session info states that are still ONGOING go back to NOT_STARTED.
     */
    @Override
    public void onBackPressed() {
        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        ConversationList.Conversation conversation = model.getConversation();
        if (conversation != null && conversation.getStatus() == ConversationList.ConversationStatus.DRAFT) {
            PoTeApp.getSingleton(ConversationDelete.class)
                    .deleteConversation(model.getInitType(), conversation.getId());
        }
        Session session = PoTeApp.getSingleton(Session.class);
        if (session.getInfoState() == Session.InfoState.ONGOING) {
            session.setInfoState(Session.InfoState.NOT_STARTED);
        }
        if (session.getCurrentInfoState() == Session.InfoState.ONGOING) {
            session.setCurrentInfoState(Session.InfoState.NOT_STARTED);
        }
        super.onBackPressed();
    }

    /**
     * Handles sheet choices and image-load failures itself and returns false for them. Every other
     * event goes to the base class.
     */
    @Override
    public boolean onEvent(EventQueue.Event event) {
        final ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);

        if (event instanceof ChoiceEvent) {
            ChoiceEvent choice = (ChoiceEvent)event;
            if ("pt.ca.chatChoices".equals(choice.getSource())) {
                // answer1.0 to answer1.3 set the customer profile locally and update the subtitle
                // before the answer is sent.
                if ("answer1.0".equals(choice.getKey())) {
                    model.setCustomerProfile("OLYMPIC_ATHLETE");
                    applyProfile(model.getCustomerProfile(), model.getConversation().getChildCustomer());
                } else if ("answer1.1".equals(choice.getKey())) {
                    model.setCustomerProfile("INSURANCE_CUSTOMER");
                    applyProfile(model.getCustomerProfile(), model.getConversation().getChildCustomer());
                } else if ("answer1.2".equals(choice.getKey())) {
                    model.setCustomerProfile("OCCUPATIONAL_CUSTOMER");
                    applyProfile(model.getCustomerProfile(), model.getConversation().getChildCustomer());
                } else if ("answer1.3".equals(choice.getKey())) {
                    model.setCustomerProfile("PRIVATE_CUSTOMER");
                    applyProfile(model.getCustomerProfile(), model.getConversation().getChildCustomer());
                } else if (!choice.getKey().startsWith("answer0.")) {
                    pendingChoiceLabel = choice.getValue();
                }

                // answer0.* keys choose whose matter this is. The text after the first underscore
                // is a family member id, e.g. "answer0.2_abc" gives "abc". Without an underscore
                // selectedMemberId becomes null, which later picks the self variant of the
                // insurance dialog and approval.
                if (choice.getKey().startsWith("answer0.")) {
                    int underscore = choice.getKey().indexOf('_');
                    if (underscore > -1) {
                        selectedMemberId = choice.getKey().substring(underscore + 1);
                        model.getConversation().setChildCustomer(selectedMemberId);
                        model.getConversation().getParticipantsMap().put(selectedMemberId, choice.getValue());
                    } else {
                        selectedMemberId = null;
                    }
                }

                // In non-reservation conversations, answer1.0 and answer1.1 need the insurance
                // terms approved for selectedMemberId before the answer is sent.
                final String key;
                if (model.getInitType() != InitConversation.Type.RESERVATION &&
                        ("answer1.0".equals(choice.getKey()) ||
                                "answer1.1".equals(choice.getKey()))) {
                    if (model.containsApproval(selectedMemberId)) {
                        // With the approval already recorded, the "_yes" variant is sent straight
                        // away without asking again.
                        key = choice.getKey() + "_yes";
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The member layout is used when a family member was chosen, the self
                        // layout otherwise.
                        int layout = selectedMemberId != null ? R.layout.insurance_text_member : R.layout.insurance_text;
                        dialog = builder.setView(layout).setPositiveButton(R.string.yes, (dialog, which) -> onInsuranceConfirmed(choice, dialog, which))
                                .setNegativeButton(R.string.no, (dialog, which) -> onInsuranceDeclined(choice, dialog, which))
                                .setOnCancelListener(dialog -> onChoiceDismissed(model, dialog))
                                .show();
                        // Returns without sending anything. The answer is sent later from the
                        // dialog's yes or no callback, or the choices reappear if it is cancelled.
                        return false;
                    }
                } else {
                    key = choice.getKey();
                }
                // Sends the key and the chosen label.
                sendChoiceAnswer(key, choice.getValue());
            } else if ("pt.ca.sourceChoices".equals(choice.getSource())) {
                // The image source is matched by the chosen label's text. Anything other than the
                // new-photo label opens the gallery.
                if (getString(R.string.ca_new_photo).equals(choice.getValue())) {
                    takePhoto();
                } else {
                    pickImageFromGallery();
                }
            }

            return false;
        }
        if (event instanceof ImageUtils.ImageLoadFailedEvent) {
            // Collects every image entry currently in the list and asks the adapter to redraw them
            // after 2000 ms, which makes their images load again.
            List<ChatItem> entries = new ArrayList<>();
            List<ChatItem> items = model.getConversationItems().getItems();
            for (ChatItem item : items) {
                if (item instanceof MessageEntry) {
                    entries.add(item);
                }
            }
            if (entries.size() > 0) {
                messageList.postDelayed(() -> refreshImageItems(entries), 2000);
            }
            return false;
        }

        return super.onEvent(event);
    }

    /**
     * This sends the original choice, then the key with a _yes suffix labelled with the yes
     * string, and records the insurance approval for selectedMemberId.
     */
    private void onInsuranceConfirmed(final ChoiceEvent choice, final DialogInterface dialog, final int which) {
        sendTwoPartAnswer(choice.getKey(), choice.getValue(), choice.getKey() + "_yes", getString(R.string.yes));
        acceptInsuranceTerms();
        this.dialog = null;
    }

    /**
     * Sends the original choice and then the "_no" variant. No approval is recorded.
     */
    private void onInsuranceDeclined(final ChoiceEvent choice, final DialogInterface dialog, final int which) {
        sendTwoPartAnswer(choice.getKey(), choice.getValue(), choice.getKey() + "_no", getString(R.string.no));
        this.dialog = null;
    }

    /**
     * Cancelling closes the dialog without an answer, so the latest agent message's choices are
     * shown again.
     */
    private void onChoiceDismissed(final ChatTaskModel model, final DialogInterface dialog) {
        showQueryChoices(model.getConversation().getLatestAgentMessage());
        this.dialog = null;
    }

    private void refreshImageItems(final List<ChatItem> entries) {
        // The refresh is posted with a delay, so it runs only if the activity has not been
        // destroyed in the meantime.
        if (!isDestroyed() && messageAdapter != null) {
            messageAdapter.notifyChangedItems(entries);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same path as back, including deleting a draft conversation.
        onBackPressed();
        return true;
    }

    @Override
    public void onItemClick(final int position, final Object item) {
        if (item instanceof ChatLinkButton) {
            ChatLinkButton button = (ChatLinkButton)item;
            Intent profileIntent;
            String id;
            ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
            switch (button.getType()) {
                case PAYMENT:
                    // Payment and receipt screens open only with a non-blank order id, passed
                    // under the same extra key.
                    id = button.getParams().get("id");
                    if (StringUtils.isNotBlank(id)) {
                        Intent intent = new Intent(this, PaymentActivity.class);
                        intent.putExtra("pt.pa.orderId", id);
                        startActivity(intent);
                    }
                    break;

                case RECEIPT:
                    id = button.getParams().get("id");
                    if (StringUtils.isNotBlank(id)) {
                        Intent intent = new Intent(this, ReceiptActivity.class);
                        intent.putExtra("pt.pa.orderId", id);
                        startActivity(intent);
                    }
                    break;

                case APPOINTMENT:
                    // Prefills the reservation from the link's parameters. Codes are given with
                    // empty names.
                    ReservationState reserve = PoTeApp.getSingleton(ReservationState.class);
                    final Map<String, String> params = button.getParams();
                    String code;
                    if (params.containsKey("practitioner")) {
                        code = params.get("practitioner");
                        reserve.setPractitioner(new Practitioner("", code));
                        reserve.markFinished();
                    }
                    if (params.containsKey("clinic")) {
                        code = params.get("clinic");
                        reserve.setCity(new Cities.Element("", code));
                        reserve.markDataLoaded();
                    } else {
                        // With no clinic, the city is reset so a city from an earlier reservation
                        // does not carry over.
                        reserve.setCity(null);
                    }
                    if (params.containsKey("specialty")) {
                        code = params.get("specialty");
                        reserve.setService(new Services.Element("", code));
                        reserve.markFinished();
                    }
                    if (params.containsKey("date")) {
                        // The "date" parameter is parsed as yyyy-MM-dd. A past date or a parse
                        // failure leaves the reservation date unchanged.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", PoTeApp.FINNISH);

                        try {
                            Date date = dateFormat.parse(params.get("date"));
                            Calendar when = Calendar.getInstance();
                            when.setTime(date);
                            if (!DateUtils.isBeforeToday(when)) {
                                reserve.setDate(when);
                            }
                        } catch (ParseException pe) {
                            // Ignore
                        }
                    }
                    if ("OCCUPATIONAL_CUSTOMER".equals(model.getCustomerProfile())) {
                        reserve.setOccupational(true);
                    }
                    Intent intent = new Intent(this, LocationSelectionActivity.class);
                    if (reserve.getCity() != null) {
                        // The clinic code is passed on so the location screen can preselect it.
                        intent.putExtra("pt.lsa.presetClinicCode", reserve.getCity().getCode());
                    }
                    if (StringUtils.isNotBlank(model.getConversation().getChildCustomer())) {
                        reserve.setChildId(model.getConversation().getChildCustomer());
                    }
                    // The link message and the button timestamp are kept in the model. After the
                    // booking, applyPendingState uses the timestamp to disable this button, and
                    // sendAppointmentDetails updates the message.
                    ConversationList.Message linkMessage = model.getConversation().findMessage(button.getMessageId());
                    if (linkMessage != null) {
                        model.setAppointmentLinkMessage(linkMessage);
                    }
                    model.setAppointmentLinkTimestamp(button.getTimestamp());
                    startActivity(intent);
                    break;

                case KELA_CARD:
                case PHONE:
                case EMAIL:
                case ADD_DETAILS:
                    // The Kela card, phone and details buttons set their pending state to
                    // PLEASE_ADD before opening an edit screen. EMAIL sets no pending state. The
                    // Kela card screen receives the button's "userId" as the child id.
                    if (button.getType() == ChatLinkButton.Type.KELA_CARD) {
                        model.setKelaCardState(ChatTaskModel.PendingState.PLEASE_ADD);
                        profileIntent = new Intent(this, KelaCardDetailsActivity.class);
                        profileIntent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, button.getParams().get("userId"));
                        startActivity(profileIntent);
                    } else if (button.getType() == ChatLinkButton.Type.PHONE) {
                        model.setPhoneNumberState(ChatTaskModel.PendingState.PLEASE_ADD);

                        profileIntent = new Intent(this, OwnInfoEditActivity.class);
                        profileIntent.putExtra(OwnInfoEditActivity.showLogOutExtra, false);
                        startActivity(profileIntent);
                    } else if (button.getType() == ChatLinkButton.Type.EMAIL) {
                        profileIntent = new Intent(this, OwnInfoEditActivity.class);
                        profileIntent.putExtra(OwnInfoEditActivity.showLogOutExtra, false);
                        startActivity(profileIntent);
                    } else {
                        model.setDetailsState(ChatTaskModel.PendingState.PLEASE_ADD);
                        // With a child customer, that family member's edit screen opens with their
                        // id and participant name. Otherwise the user's own info screen opens.
                        if (StringUtils.isNotBlank(model.getConversation().getChildCustomer())) {
                            profileIntent = new Intent(this, FamilyMemberEditActivity.class);
                            profileIntent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, model.getConversation().getChildCustomer());
                            profileIntent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_NAME, model.getConversation().getParticipantsMap().get(model.getConversation().getChildCustomer()));
                            profileIntent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_DETAILS, "false");
                            startActivity(profileIntent);
                        } else {
                            profileIntent = new Intent(this, OwnInfoEditActivity.class);
                            profileIntent.putExtra(OwnInfoEditActivity.showLogOutExtra, false);
                            startActivity(profileIntent);
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (item instanceof AppointmentDetailsItem) {
            // The "who" extra is the child's first name when known. With a child set but no name
            // found, the user's own first name is used. Without a child, no "who" is passed. The
            // child id extra is passed in every case.
            AppointmentDetailsItem appointment = (AppointmentDetailsItem)item;
            ConversationList.Conversation conversation = PoTeApp.getSingleton(ChatTaskModel.class).getConversation();
            String code = appointment.getWebCode();

            Intent intent = new Intent(this, AppointmentResultActivity.class);
            intent.putExtra("pt.ada.webCode", code);
            String name = getChildFirstName();
            String who;
            if (name == null) {
                if (StringUtils.isNotBlank(conversation.getChildCustomer())) {
                    who = PoTeApp.getSingleton(Session.class).getFirstName();
                    intent.putExtra("pt.ada.who", who);
                }
            } else {
                intent.putExtra("pt.ada.who", name);
            }
            intent.putExtra("pt.ada.childId", conversation.getChildCustomer());
            startActivity(intent);
        } else if (item instanceof UrlItem) {
            UrlItem urlItem = (UrlItem)item;
            if (StringUtils.isNotBlank(urlItem.getUrl())) {
                Uri uri = Uri.parse(urlItem.getUrl());
                if (StringUtils.isEmpty(uri.getScheme())) {
                    uri = Uri.parse("http://" + urlItem.getUrl());
                }
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (viewIntent.resolveActivity(getPackageManager()) == null) {
                    return;
                }
                startActivity(viewIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // The photo is retried only when the first permission in the result is the camera
        // permission and it was granted.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {

            if (grantResults.length > 0 && permissions.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    permissions[0].equals(Manifest.permission.CAMERA)) {
                takePhoto();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onAttachClick(View view) {
       showImageSourceDialog();
    }

    private void onSendClick(View view) {
        sendTextMessage();
    }

    private void onFeedbackSubmit(View view) {
        // Nothing happens until a rating is selected. Submitting opens the rating screen with the
        // chosen value, hides the panel and adds a thanks item with no timestamp.
        if (selectedRating > -1) {
            Intent rate = new Intent(this, RatingActivity.class);
            rate.putExtra("pt.ra.ratingValue", selectedRating);
            startActivity(rate);

            feedbackSubmit.setVisibility(View.GONE);
            feedbackTitle.setText(R.string.feedback_thanks);
            String text = getString(R.string.feedback_title_thanks);
            messageAdapter.addItem(new ChatTextItem(text), null);
            feedbackPanel.setVisibility(View.GONE);
        }
    }

    private void onRetryClick(View view) {
        loadConversation();
    }

    private void markAsRead(ConversationList.Message message) {
        ChatTaskModel model = PoTeApp.getSingleton(ChatTaskModel.class);
        // Read signals are never sent in reservation conversations. They are sent only when the
        // user's id is absent from the read list, and a null list counts as unread.
        if (model.getInitType() != InitConversation.Type.RESERVATION) {
            if (message.getHasRead() == null || !message.getHasRead().contains(
                    PoTeApp.getSingleton(Session.class).getUserId())) {
                // The signal marks the given message id as read in this conversation. Its result
                // is not observed.
                PoTeApp.getSingleton(ConversationSignal.class)
                       .signal(model.getInitType(), conversationId, message.getId());
            }
        }
    }

    /**
     * The flag is cleared before fetching, so the scheduleRefresh call at the end of the fetch can
     * post the next poll.
     */
    private void onRefreshTimer() {
        refreshScheduled = false;
        fetchNewerMessages();
    }
}

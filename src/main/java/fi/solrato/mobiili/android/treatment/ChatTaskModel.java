package fi.solrato.mobiili.android.treatment;

import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.requests.InitConversation;
import fi.solrato.mobiili.android.userinformation.requests.Approvals;

import chat.ConversationItems;

import family.FamilyListRequest;
import family.FamilyMember;

import operation.ResultCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fairly generic chat task model. Keeps track of states and data related to the chat workflow.
 * Used in different chat screens to share information.
 */
public class ChatTaskModel implements Session.SessionScoped {
  /**
   * Shared chat state for the current session. reset() restores the defaults, but detailsState
   * and answers are not touched by it and survive every reset.
   */
  private ConversationList.Conversation conversation;
  private String note;
  private PaymentType paymentType;
  private String paymentReference;
  private String customerProfile;
  private ConversationList.Message appointmentLinkMessage;
  private long appointmentLinkTimestamp;
  private ConversationItems conversationItems;
  private InitConversation.Type initType;
  private PendingState kelaCardState;
  private Set<String> approvedTermsSet;
  private PendingState detailsState;
  private PendingState phoneNumberState;
  private Map<String, String> answers;

  /**
   * OK means nothing is pending. PLEASE_ADD and ADDED are set from outside this class.
   */
  public enum PendingState {
    OK,
    PLEASE_ADD,
    ADDED
  }

  /**
   * reset() starts every conversation at NOT_MADE.
   */
  public enum PaymentType {
    NOT_MADE,
    CARD,
    MOBILE
  }

  void setAnswers(Map<String, String> answers) {
    this.answers = answers;
  }

  String getNote() {
    return note;
  }


  ConversationItems getConversationItems() {
    return conversationItems;
  }

  public ConversationList.Conversation getConversation() {
    return conversation;
  }

  InitConversation.Type getInitType() {
    return initType;
  }

  PaymentType getPaymentType() {
    return paymentType;
  }

  String getPaymentReference() {
    return paymentReference;
  }

  long getAppointmentLinkTimestamp() {
    return appointmentLinkTimestamp;
  }

  ConversationList.Message getAppointmentLinkMessage() {
    return appointmentLinkMessage;
  }

  public PendingState getDetailsState() {
    return detailsState;
  }

  public PendingState getKelaCardState() {
    return kelaCardState;
  }

  public PendingState getPhoneNumberState() {
    return phoneNumberState;
  }

  public String getCustomerProfile() {
    return customerProfile;
  }

  Map<String, String> getAnswers() {
    return answers;
  }

  /**
   * Requires reset() to have run first, since the set is null until then. A null id asks about
   * the general terms approval.
   */
  boolean containsApproval(String memberId) {
    return approvedTermsSet.contains(memberId);
  }

  /**
   * The family and approval lookups are asynchronous. Their callbacks add to whichever set the
   * field holds when they fire, so a later reset() replaces that set and drops the entries already
   * added.
   */
  public void loadApprovals(boolean shouldLoad) {
    if (shouldLoad) {
      // fetch the family members and the insurance terms approvals for each of them
      PoTeApp
        .getSingleton(FamilyListRequest.class).fetchFamily()
        .subscribe(new ResultCallback<List<FamilyMember>>() {
          @Override
          public void onSuccess(List<FamilyMember> familyMembers) {
            // first test approval for the general terms
            PoTeApp.getSingleton(Approvals.class)
              .fetchApprovals("INSURANCE_TERMS", null)
              .subscribe(new ResultCallback<List<Approvals.Data>>() {
                @Override
                public void onSuccess(List<Approvals.Data> result) {
                  // Only the first entry is read. An empty result counts as not approved.
                  if (result.size() > 0 && result.get(0).isValue()) {
                    // Null marks the general terms, which belong to no member. HashSet accepts
                    // one null element.
                    approvedTermsSet.add(null);
                  }
                }
              });
            // A null member list skips only the per-member checks. The general terms query
            // above is still made.
            if (familyMembers != null) {
              for (final FamilyMember member : familyMembers) {
                PoTeApp.getSingleton(Approvals.class)
                  .fetchApprovals("INSURANCE_TERMS", member.getId())
                  .subscribe(new ResultCallback<List<Approvals.Data>>() {
                    @Override
                    public void onSuccess(List<Approvals.Data> result) {
                      if (result.size() > 0 && result.get(0).isValue()) {
                        approvedTermsSet.add(member.getId());
                      }
                    }
                  });
              }
            }
          }
        });
    }
    // Runs whether or not loading was requested, so state is cleared either way.
    reset(null);
  }

  public void setNote(String editedNote) {
    note = editedNote;
  }

  /**
   * A null conversation is allowed, and loadApprovals passes one.
   */
  public void reset(ConversationList.Conversation newConversation) {
    conversation = newConversation;
    conversationItems = new ConversationItems();
    note = null;
    paymentType = PaymentType.NOT_MADE;
    paymentReference = null;
    customerProfile = null;
    initType = InitConversation.Type.CHAT;
    // kelaCardState and phoneNumberState are set together in one chained assignment.
    kelaCardState = phoneNumberState = PendingState.OK;
    approvedTermsSet = new HashSet<>();
    // -1 means no message timestamp has been recorded yet.
    appointmentLinkTimestamp = -1;
    appointmentLinkMessage = null;
  }

  public void setConversation(ConversationList.Conversation newConversation) {
    conversation = newConversation;
  }

  public void setPayment(PaymentType newPaymentType, String newPaymentReference) {
    paymentType = newPaymentType;
    paymentReference = newPaymentReference;
  }

  void setAppointmentLinkTimestamp(long timestamp) {
    appointmentLinkTimestamp = timestamp;
  }

  void setAppointmentLinkMessage(ConversationList.Message message) {
    appointmentLinkMessage = message;
  }

  public void setDetailsState(PendingState newState) {
    detailsState = newState;
  }

  public void setKelaCardState(PendingState newState) {
    kelaCardState = newState;
  }

  public void setPhoneNumberState(PendingState newState) {
    phoneNumberState = newState;
  }

  public void setCustomerProfile(String profile) {
    customerProfile = profile;
  }
}

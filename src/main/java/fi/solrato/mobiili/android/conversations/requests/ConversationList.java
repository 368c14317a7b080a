/*
 * Fetches the session user's conversations with a GET and parses the JSON array into Conversation
 * objects. The nested classes form the Jackson model: a conversation with participants, status and
 * dates, and messages that may carry an event or a question-and-answer query. A conversation's
 * message list is never filled from JSON; callers add to it with addMessage, and the lookup
 * methods search only that list.
 */
package fi.solrato.mobiili.android.conversations.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import fi.solrato.mobiili.android.util.model.OperationCacheEntry;
import fi.solrato.mobiili.android.util.model.SessionOperationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import api.HttpMethod;
import parser.ListResponseParser;

public class ConversationList extends SessionOperationModel {
  public ConversationList() {
    setHttpMethod(HttpMethod.GET);
    setUrl("conversation-api/conversations");
    // The anonymous TypeReference subclass keeps the generic List<Conversation> type available at
    // runtime, so each element is bound as a Conversation.
    setResponseParser(new ListResponseParser(new TypeReference<List<Conversation>>() {}));
  }

  public OperationCacheEntry prepare() {
    return fetchDefault();
  }

  public static class Conversation {

    public Conversation() {
    }

    /**
     * Every field not set here stays at its Java default, except the list and map, which start
     * empty.
     */
    public Conversation(String id, ConversationStatus status) {
      mId = id;
      mStatus = status;
    }

    public void addMessage(Message message) {
      messages.add(message);
    }

    public String getChildCustomer() {
      return mChildCustomer;
    }

    public String getCustomerProfile() {
      return mCustomerProfile;
    }

    /**
     * Returns the first message in list order whose event type is FEEDBACK; messages without an
     * event are skipped, and the result is null when none match.
     */
    public Message getFeedbackMessage() {
      for (Message message : this.messages) {
        if (message.getEvent() != null && message.getEvent().getType() == EventType.FEEDBACK) {
          return message;
        }
      }
      return null;
    }

    public String getId() {
      return mId;
    }

    public Date getLastMessageAt() {
      return mLastMessageAt;
    }

    /**
     * Walks the list from its end, so the newest agent message is found first. A message whose
     * sender type is missing also counts as not from the customer.
     */
    public Message getLatestAgentMessage() {
      if (this.messages != null) {
        for (ListIterator<Message> listIterator = this.messages
            .listIterator(this.messages.size()); listIterator.hasPrevious(); ) {
          Message message = listIterator.previous();
          if (!message.isFromCustomer()) {
            return message;
          }
        }
      }
      return null;
    }

    public Date getLastUpdated() {
      return mLastUpdated;
    }

    public String getLatestHandlerId() {
      return mLatestHandlerId;
    }

    /**
     * Calls getId() on each message, so every stored message needs a non-null id; a message built
     * with the three-argument constructor has a null id and would throw here.
     */
    public Message findMessage(String id) {
      for (Message message : this.messages) {
        if (message.getId().equals(id)) {
          return message;
        }
      }
      return null;
    }

    /**
     * Returns the field itself, so changes made through it alter this conversation.
     */
    public Map<String, String> getParticipantsMap() {
      return this.mParticipantsMap;
    }

    public ConversationStatus getStatus() {
      return mStatus;
    }

    public String getTitle() {
      return mTitle;
    }

    /**
     * The argument is placed first here, so messages with null ids simply fail to match, while a
     * null argument throws.
     */
    public boolean hasMessage(String id) {
      for (Message message : this.messages) {
        if (id.equals(message.getId())) {
          return true;
        }
      }
      return false;
    }

    public boolean isUnread() {
      return mUnread;
    }

    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("unread")
    private boolean mUnread;
    @JsonProperty("carePersonnel")
    private String mCarePersonnel;
    @JsonProperty("practitionerId")
    private String mLatestHandlerId;
    @JsonProperty("lastUpdated")
    private Date mLastUpdated;
    @JsonProperty("status")
    private ConversationStatus mStatus;
    @JsonProperty("customer")
    private String mCustomer;
    @JsonProperty("participants")
    private List<String> mParticipants;
    @JsonProperty("participantsMap")
    private Map<String, String> mParticipantsMap = new HashMap<>();
    @JsonProperty("lastMsgAddTimestamp")
    private Date mLastMessageAt;
    @JsonProperty("profile")
    private String mCustomerProfile;
    @JsonProperty("childCustomer")
    private String mChildCustomer;
    @JsonIgnore
    private List<Message> messages = new ArrayList<>();
    @JsonProperty("id")
    private String mId;
    @JsonProperty("created")
    private Date mCreated;
    @JsonProperty("lastMessage")
    private Message mLastMessage;

    public void setStatus(ConversationStatus status) {
      mStatus = status;
    }

    public void setUnread(boolean unread) {
      mUnread = unread;
    }

    @JsonIgnore
    public void setChildCustomer(String childCustomer) {
      mChildCustomer = childCustomer;
    }

    public void setLastUpdated(Date mLastUpdated) {
      this.mLastUpdated = mLastUpdated;
    }
  }

  public enum ConversationStatus {
    DRAFT, OPEN, PENDING, CLOSED, QUEUED
  }

  /**
   * Null fields are left out when a message is serialized, which matters for locally built
   * messages that have no id or dates.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Message {

    public Message() {
    }

    public Message(String text, String senderId, MessageType type) {
      // The id, creation date and conversation id stay null, so lastUpdated is null as well.
      this(null, null, null, text, senderId, type);
    }

    /**
     * lastUpdated starts equal to created.
     */
    public Message(String id, Date created, String conversationId, String text, String senderId, MessageType type) {
      mId = id;
      mCreated = created;
      mLastUpdated = created;
      mConversationId = conversationId;
      mText = text;
      mSender = senderId;
      mType = type;
    }

    public Date getCreated() {
      return mCreated;
    }

    public Event getEvent() {
      return mEvent;
    }

    public List<String> getHasRead() {
      return mHasRead;
    }

    public String getId() {
      return mId;
    }

    public Date getLastUpdated() {
      return mLastUpdated;
    }

    public Query getQuery() {
      return mQuery;
    }

    public String getText() {
      return mText;
    }

    public MessageType getType() {
      return mType;
    }

    @JsonIgnore
    public boolean isFromCustomer() {
      // The constant is compared first, so a missing sender type gives false instead of throwing.
      return "CUSTOMER".equals(mSenderType);
    }

    @JsonIgnore
    public void setEvent(Event event) {
      this.mEvent = event;
    }

    @JsonProperty("id")
    private String mId;
    @JsonProperty("conversationId")
    private String mConversationId;
    @JsonProperty("created")
    private Date mCreated;
    @JsonProperty("sender")
    private String mSender;
    @JsonProperty("sendertype")
    private String mSenderType;
    @JsonProperty("type")
    private MessageType mType;
    @JsonProperty("hcquery")
    private Query mQuery;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("event")
    private Event mEvent;
    @JsonProperty("text")
    private String mText;
    @JsonProperty("hasread")
    private List<String> mHasRead;
    @JsonProperty("lastUpdated")
    private Date mLastUpdated;
  }

  /**
   * Stored in mType and exposed by getType.
   */
  public enum MessageType {
    MESSAGE, SIGNAL, QUESTION, ANSWER
  }

  /**
   * Reached through Query.getQuestion; its answers come from the answerList key.
   */
  public static class Question {

    public List<Answer> getAnswers() {
      return mAnswers;
    }

    @JsonProperty("text")
    private String mText;
    @JsonProperty("answerList")
    private List<Answer> mAnswers;
  }

  public static class Answer {

    public String getId() {
      return mId;
    }

    public String getText() {
      return mText;
    }

    @JsonProperty("id")
    private String mId;
    @JsonProperty("text")
    private String mText;
  }

  /**
   * Bound from a message's hcquery key; holds the question id, the question itself and an answer
   * id.
   */
  public static class Query {

    public Question getQuestion() {
      return mQuestion;
    }

    public String getQuestionId() {
      return mQuestionId;
    }

    @JsonProperty("aidentifier")
    private String mAnswerId;
    @JsonProperty("qidentifier")
    private String mQuestionId;
    @JsonProperty("question")
    private Question mQuestion;
  }

  public static class Event {

    @JsonIgnore
    public Map<String, String> getParameters() {
      return mParameters;
    }

    public EventType getType() {
      return mType;
    }

    public Event() {
    }

    /**
     * The map passed in is stored as given; getParameters returns that same object.
     */
    public Event(EventType type, Map<String, String> parameters) {
      this.mType = type;
      this.mParameters = parameters;
    }

    @JsonProperty("type")
    private EventType mType;
    @JsonProperty("params")
    private Map<String, String> mParameters;
  }

  /**
   * getFeedbackMessage looks only for FEEDBACK; a message carries the other values through its
   * event.
   */
  public enum EventType {
    INFO,
    BUTTON,
    URL,
    IMAGE,
    APPOINTMENT,
    APPOINTMENT_DETAILS,
    PARTICIPANT_JOINED,
    PARTICIPANT_LEFT,
    FEEDBACK,
    RECEIPT,
    CONVERSATION_STATE,
    TELEMEDICINE,
    HIDDEN
  }

}

/*
 * Shows unread and read conversations in one RecyclerView list, with a localized header string
 * before each non-empty group. setConversations flattens both groups into a single list of header
 * strings and Conversation objects. getItemViewType returns a layout resource id chosen by element
 * type, and onCreateViewHolder inflates that id directly and picks the matching holder.
 * ConversationViewHolder fills each row from the conversation and from the app-wide Session and
 * PractitionerDetails singletons. Until setConversations runs, the list reports no items.
 */
package app.conversations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.util.DateUtils;
import app.util.StringUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList.Conversation;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.view.ClickableViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ClickableViewHolder> {

  /**
   * Holds header Strings and Conversation rows in display order; it stays null until
   * setConversations is first called.
   */
  private List<Object> items;
  private ClickableViewHolder.ItemClickListener itemClickListener;
  private Context context;

  public ConversationListAdapter(Context context, ClickableViewHolder.ItemClickListener itemClickListener) {
    this.context = context;
    this.itemClickListener = itemClickListener;
  }

  /**
   * Both lists must be non-null because size() is called on each. An empty group gets no header:
   * with 2 unread and 0 read the list becomes [active label, c1, c2], so the count is 3.
   */
  public void setConversations(List<Conversation> unreadConversations, List<Conversation> readConversations) {

    items = new ArrayList<>();

    if (unreadConversations.size() > 0) {
      items.add(context.getString(R.string.conversations_list_active_conversations_label));
      items.addAll(unreadConversations);
    }
    if (readConversations.size() > 0) {
      items.add(context.getString(R.string.conversations_list_inactive_conversations_label));
      items.addAll(readConversations);
    }

    // The whole list is rebuilt, so a full refresh is signalled and not per-item changes.
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Guards the window before the first setConversations, when items is still null.
    return items != null ? items.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // Every entry that is not a Conversation is a header label, so it gets the header layout.
    if (items.get(position) instanceof Conversation)
      return R.layout.conversation_list_item;
    else
      return R.layout.conversation_list_header_item;
  }

  @Override
  public void onBindViewHolder(ClickableViewHolder holder, int position) {
    holder.setPosition(position);
    if (holder instanceof ConversationViewHolder) {
      Conversation conversation = (Conversation) items.get(position);
      ((ConversationViewHolder) holder).bind(conversation);
    }
    else if (holder instanceof HeaderViewHolder) {
      ((HeaderViewHolder) holder).bind((String) items.get(position));
    }
  }

  @Override
  public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view type is itself a layout id from getItemViewType, so it can be inflated without
    // mapping.
    View itemView = LayoutInflater.from(context).inflate(viewType, parent, false);
    if (viewType == R.layout.conversation_list_item)
      return new ConversationViewHolder(itemView, itemClickListener);
    else
      return new HeaderViewHolder(itemView);
  }

  static class HeaderViewHolder extends ClickableViewHolder {

    /**
     * Header rows are built with no click listener.
     */
    HeaderViewHolder(View itemView) {
      super(itemView, null);
    }

    /**
     * Requires the header layout's root view to be a TextView, or the cast throws
     * ClassCastException.
     */
    void bind(String text) {
      ((TextView)itemView).setText(text);
    }
  }

  /**
   * Row holder whose child views are looked up once, when it is created, and reused for each bind.
   */
  static class ConversationViewHolder extends ClickableViewHolder {

    private TextView categoryText;
    private TextView titleText;
    private TextView practitionerText;
    private TextView dateText;
    private ImageView avatarImage;
    private View unreadIndicator;


    ConversationViewHolder(View itemView, ItemClickListener itemClickListener) {
      super(itemView, itemClickListener);

      avatarImage = itemView.findViewById(R.id.conversation_list_item_avatar_image);
      titleText = itemView.findViewById(R.id.conversation_list_item_title);
      practitionerText = itemView.findViewById(R.id.conversation_list_item_practitioner);
      categoryText = itemView.findViewById(R.id.conversation_list_item_category);
      dateText = itemView.findViewById(R.id.conversation_list_item_date);
      unreadIndicator = itemView.findViewById(R.id.conversation_list_item_unread_indicator);
    }

    /**
     * Prefers the last message time, then falls back to the last update time, and shows "-" when
     * both are null.
     */
    private String formatDate(Conversation conversation) {
      if (conversation.getLastMessageAt() != null) {
        return DateUtils.formatRelativeDay(dateText.getContext(), conversation.getLastMessageAt());
      }
      else if (conversation.getLastUpdated() != null) {
        return DateUtils.formatRelativeDay(dateText.getContext(), conversation.getLastUpdated());
      }
      else
        return "-";
    }

    /**
     * Fills every row field in turn; the conversation's unread flag, handler id, child customer
     * and profile each pick between alternative texts.
     */
    void bind(Conversation conversation) {

      String imageURL = null;

      Session session = PoTeApp.getSingleton(Session.class);
      // Nothing is bound while the session has no user id.
      if (StringUtils.isEmpty(session.getUserId())) {
        return;
      }

      // A null or blank title falls back to the default new-conversation title.
      if (StringUtils.isNotBlank(conversation.getTitle())) {
        titleText.setText(conversation.getTitle());
      }
      else {
        titleText.setText(R.string.conversations_new_conversation_default_title);
      }

      dateText.setText(formatDate(conversation));

      // Unread rows show the indicator and a blue date, and read rows hide the indicator and grey
      // the date. Both branches set both values, so a recycled view never keeps an old state.
      if (conversation.isUnread()) {
        unreadIndicator.setVisibility(View.VISIBLE);
        dateText.setTextColor(dateText.getResources().getColor(R.color.ptBlue));
      }
      else {
        unreadIndicator.setVisibility(View.GONE);
        dateText.setTextColor(dateText.getResources().getColor(R.color.ptGrey));
      }

      String practitionerString;
      if (StringUtils.isNotBlank(conversation.getLatestHandlerId())) {
        // The handler id holds the practitioner id and the participant key, separated by '|'
        String[] handlerIds = conversation.getLatestHandlerId().split("\\|");
        // The first part is looked up among practitioner details; if nothing matches, imageURL
        // stays null and only the placeholder avatar is requested.
        PractitionerDetails.Details practitioner = PoTeApp.getSingleton(PractitionerDetails.class).findDetails(handlerIds[0]);
        if (practitioner != null) {
          imageURL = practitioner.getImageUrl();
        }
        // The second part keys the participants map for the display name; a null map or missing
        // entry falls back to the no-practitioner text.
        if (conversation.getParticipantsMap() != null && conversation.getParticipantsMap().get(handlerIds[1]) != null) {
          practitionerString = conversation.getParticipantsMap().get(handlerIds[1]);
        }
        else {
          practitionerString = itemView.getResources().getString(R.string.conversations_no_practitioner_list_text_cap);
        }
        practitionerText.setText(practitionerString);
      }
      else {
        practitionerText.setText(itemView.getResources().getString(R.string.conversations_no_practitioner_list_text_cap));
      }

      String patientText;
      // For a child customer, the child's participant name is cut at the first space, so "First
      // Last" becomes "First". A missing map or entry yields an empty string.
      if (StringUtils.isNotBlank(conversation.getChildCustomer())) {
        patientText = conversation.getParticipantsMap() != null
            ? conversation.getParticipantsMap().get(conversation.getChildCustomer()) : null;
        if (patientText != null) {
          int indexOfSpace = patientText.indexOf(' ');
          if (indexOfSpace > -1)
            patientText = patientText.substring(0, indexOfSpace);
        }
        else
          patientText = "";
      }
      else {
        // Without a child customer, the row shows the signed-in user's own first name.
        patientText = PoTeApp.getSingleton(Session.class).getFirstName();
      }

      // Each of the four known profiles appends " - " and a tag, e.g. "First - " followed by the
      // athlete tag. Any other profile value adds nothing.
      if (conversation.getCustomerProfile() != null) {
        switch (conversation.getCustomerProfile()) {
          case "OLYMPIC_ATHLETE": {
            patientText += " - " + itemView.getResources().getString(R.string.conversations_athlete_tag_cap);
            break;
          }
          case "PRIVATE_CUSTOMER": {
            patientText += " - " + itemView.getResources().getString(R.string.conversations_private_tag_cap);
            break;
          }
          case "INSURANCE_CUSTOMER": {
            patientText += " - " + itemView.getResources().getString(R.string.conversations_insurance_tag_cap);
            break;
          }
          case "OCCUPATIONAL_CUSTOMER": {
            patientText += " - " + itemView.getResources().getString(R.string.conversations_occupational_tag_cap);
            break;
          }
        }
      }

      categoryText.setText(patientText);

      // Loads the practitioner image cropped to a circle, showing the placeholder avatar while it
      // loads.
      Glide.with(avatarImage)
          .load(imageURL)
          .placeholder(R.drawable.placeholder_avatar)
          .apply(RequestOptions.circleCropTransform())
          .into(avatarImage);

      setTag(conversation);
    }
  }
}

/*
 * Feeds a RecyclerView from a ConversationItems list. Each item's class is mapped to a layout
 * resource id, and that id doubles as the view type, so onCreateViewHolder can inflate it directly
 * and pick the matching holder subclass. addItem appends items and inserts a centered date divider
 * whenever the formatted relative day differs from the last divider's text. It gives every added
 * item the next value of an increasing id counter. clearItems forgets the last date but leaves the
 * counter as it is, so ids keep growing across clears.
 */
package fi.solrato.mobiili.android.treatment;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.treatment.data.ChatLinkButton;
import fi.solrato.mobiili.android.treatment.data.ChatMessage;
import fi.solrato.mobiili.android.treatment.data.MessageEntry;

import chat.AppointmentDetailsItem;
import chat.ChatItem;
import chat.ChatTextItem;
import chat.ConversationItems;
import chat.DividerItem;
import chat.ParticipantItem;
import chat.UrlItem;

import java.util.Date;
import java.util.List;

class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {
  private Context context;
  private ConversationItems items;
  /**
   * Text of the last divider inserted. It is null at start and after clearItems, so the next
   * non-divider item always gets a divider.
   */
  private String lastDateText;
  /**
   * Source of item ids for addItem. It only increases, even across clearItems.
   */
  private long nextItemId = 0L;

  ChatAdapter(Context ctx, ConversationItems items) {
    context = ctx;
    this.items = items;
  }

  public void clearItems() {
    // The count must be read before clearing, because getItemCount reads the same list and would
    // report zero afterwards.
    int prevCount = getItemCount();
    items.clear();
    lastDateText = null;
    notifyItemRangeRemoved(0, prevCount);
  }

  @Override
  public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  @NonNull
  @Override
  public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // The view type is the layout resource id itself, so it can be inflated without a lookup.
    View itemView = LayoutInflater.from(context).inflate(viewType, parent, false);
    ChatViewHolder holder;
    switch (viewType) {
      case R.layout.chat_item_action_button:
        holder = new ChatButtonViewHolder(itemView);
        break;
      case R.layout.chat_item_link_button:
        holder = new ChatLinkButtonViewHolder(itemView);
        break;
      case R.layout.chat_item_text: holder = new ChatTextViewHolder(itemView); break;
      case R.layout.chat_item_heading: holder = new ChatHeaderViewHolder(itemView); break;
      case R.layout.chat_item_image: holder = new ChatImageViewHolder(itemView); break;
      case R.layout.chat_item_practitioner: holder = new ChatPractitionerViewHolder(itemView); break;
      case R.layout.chat_item_divider: holder = new ChatDividerViewHolder(itemView); break;
      case R.layout.chat_item_double_button: holder = new ChatDoubleButtonViewHolder(itemView); break;
      // Reached for any layout id not listed here; this switch and getItemViewType must be changed
      // together.
      default: throw new IllegalStateException("Unknown view type");
    }
    return holder;
  }

  void refresh() {
    notifyItemRangeChanged(0, getItemCount());
  }

  /**
   * Uses contains, so matching follows the items' equals. Every position whose item is found in
   * changed gets its own change notification.
   */
  void notifyChangedItems(List<ChatItem> changed) {
    if (items != null) {
      List<ChatItem> all = items.getItems();
      for (int i = 0; i < all.size(); i++)
        if (changed.contains(all.get(i)))
          notifyItemChanged(i);
    }
  }

  @Override
  public int getItemCount() {
    // With no list, the adapter reports zero rows instead of failing.
    return items != null ? items.getItems().size() : 0;
  }

  @Override
  public long getItemId(int position) {
    // Ids come from addItem; an item placed in the list by other means carries whatever id it
    // already had.
    return items.get(position).getItemId();
  }

  @Override
  public int getItemViewType(int position) {
    ChatItem item = items.get(position);
    // The first matching instanceof wins, so a class that extends another listed class must be
    // tested before it.
    if (item instanceof ChatTextItem) return R.layout.chat_item_heading;
    else if (item instanceof DividerItem) return R.layout.chat_item_divider;
    else if (item instanceof ParticipantItem) return R.layout.chat_item_practitioner;
    else if (item instanceof MessageEntry) return R.layout.chat_item_image;
    else if (item instanceof ChatMessage) return R.layout.chat_item_text;
    else if (item instanceof ChatLinkButton) return R.layout.chat_item_link_button;
    else if (item instanceof UrlItem) return R.layout.chat_item_double_button;
    else if (item instanceof AppointmentDetailsItem) return R.layout.chat_item_action_button;
    throw new IllegalStateException("ChatAdapter: Unknown object at position " + position);
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    super.setHasStableIds(hasStableIds);
  }

  void addItem(ChatItem item) { addItem(item, null); }

  void addItem(ChatItem item, Date date) {
    int count = items.getItems().size();
    int refreshCount = 1;
    // add a divider in, if currently on a different date than what the items' [creation] date says
    String actualText;
    // Dividers never trigger another divider. Example: the last text was yesterday's and today's
    // item arrives, so the texts differ; a divider is added first and refreshCount becomes 2.
    if (!(item instanceof DividerItem)
        && !(actualText = DateUtils.formatRelativeDay(context, date != null ? date : new Date())).equals(lastDateText)) {
      refreshCount++;
      lastDateText = actualText;
      ChatItem divider = new DividerItem(actualText, Gravity.CENTER);
      items.add(divider);
      divider.setItemId(nextItemId++);
    }
    items.add(item);
    item.setItemId(nextItemId++);
    item.setTimestamp((date != null ? date : new Date()).getTime());
    // count is the size before either add, so the inserted range covers the divider and the item
    // together.
    notifyItemRangeInserted(count, refreshCount);
  }
}

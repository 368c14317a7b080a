/*
 * Shows a ChatTextItem as a heading by casting the row view to a TextView and setting the item's
 * text.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;
import android.widget.TextView;

import chat.ChatItem;
import chat.ChatTextItem;

class ChatHeaderViewHolder extends ChatViewHolder {

  ChatHeaderViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  void bind(ChatItem item) {
    ChatTextItem chatItem = (ChatTextItem)item;
    ((TextView)itemView).setText(chatItem.getText());
  }
}

/*
 * Treats the row view itself as a TextView and copies the DividerItem's text and gravity onto it.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;
import android.widget.TextView;

import chat.ChatItem;
import chat.DividerItem;

class ChatDividerViewHolder extends ChatViewHolder {

  ChatDividerViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  void bind(ChatItem item) {
    DividerItem chatItem = (DividerItem)item;
    TextView dividerView = (TextView)itemView;
    dividerView.setText(chatItem.getText());
    dividerView.setGravity(chatItem.getGravity());
  }
}

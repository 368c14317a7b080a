/*
 * Fills a two-button row from a UrlItem's first and second labels.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;

import chat.ChatItem;
import chat.UrlItem;

class ChatDoubleButtonViewHolder extends ChatViewHolder {
  private final TextView firstButton;
  private final TextView secondButton;

  ChatDoubleButtonViewHolder(View itemView) {
    super(itemView);
    firstButton = itemView.findViewById(R.id.chat_button_1);
    secondButton = itemView.findViewById(R.id.chat_button_2);
  }

  private static void onButtonClick(UrlItem item, View v) {
    item.getClickListener().onItemClick(-1, item);
  }

  @Override
  void bind(ChatItem item) {
    UrlItem chatItem = (UrlItem)item;
    firstButton.setText(chatItem.getFirstLabel());
    secondButton.setText(chatItem.getSecondLabel());
    // The listener goes on the whole row rather than on either button, so the row has one action,
    // reported to the item's listener with position -1.
    itemView.setOnClickListener(v -> onButtonClick(chatItem, v));
  }
}

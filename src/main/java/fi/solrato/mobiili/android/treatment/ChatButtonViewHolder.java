/*
 * Makes the whole row clickable for an AppointmentDetailsItem and forwards each click to the
 * item's own listener with position -1.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;

import chat.AppointmentDetailsItem;
import chat.ChatItem;

class ChatButtonViewHolder extends ChatViewHolder {
  ChatButtonViewHolder(View itemView) {
    super(itemView);
  }

  private static void onButtonClick(AppointmentDetailsItem item, View v) {
    item.getClickListener().onItemClick(-1, item);
  }

  @Override
  void bind(ChatItem item) {
    AppointmentDetailsItem chatItem = (AppointmentDetailsItem)item;
    itemView.setOnClickListener(v -> onButtonClick(chatItem, v));
  }
}

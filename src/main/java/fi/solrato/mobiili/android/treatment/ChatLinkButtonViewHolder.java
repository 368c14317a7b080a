/*
 * Binds a ChatLinkButton row. The label comes from the item's "text" parameter or, when that is
 * blank, from a string resource chosen by the item's type. The icon always follows the type.
 * Enabled items get the accent color and forward clicks to the item's listener with position -1;
 * disabled ones are greyed and made unclickable.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.StringUtils;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.treatment.data.ChatLinkButton;

import chat.ChatItem;

class ChatLinkButtonViewHolder extends ChatViewHolder {
  private final ImageView icon;
  private final TextView label;

  ChatLinkButtonViewHolder(View itemView) {
    super(itemView);
    label = itemView.findViewById(R.id.chat_link_button_label);
    icon = itemView.findViewById(R.id.chat_link_button_icon);
  }

  private static void onButtonClick(ChatLinkButton item, View v) {
    item.getClickListener().onItemClick(-1, item);
  }

  @Override
  void bind(ChatItem item) {
    ChatLinkButton chatItem = (ChatLinkButton)item;
    // Missing or blank text falls back to the per-type string resources in the else branch.
    String textParam = (String)chatItem.getParams().get("text");
    if (StringUtils.isNotBlank(textParam)) {
      label.setText((String)chatItem.getParams().get("text"));
      // A type not listed here leaves the icon, and in the else branch also the label, as a
      // recycled view last had them.
      switch (chatItem.getType()) {
        case KELA_CARD: icon.setImageResource(R.drawable.chat_ic_kela); break;
        case PHONE: icon.setImageResource(R.drawable.chat_ic_phone); break;
        case EMAIL: icon.setImageResource(R.drawable.chat_ic_email); break;
        case PAYMENT: icon.setImageResource(R.drawable.chat_ic_card_payment); break;
        case RECEIPT: icon.setImageResource(R.drawable.chat_ic_paper2); break;
        case APPOINTMENT: icon.setImageResource(R.drawable.chat_ic_book_appointment); break;
        case ADD_DETAILS: icon.setImageResource(R.drawable.chat_ic_phone_details); break;
      }
    } else {
      switch (chatItem.getType()) {
        case KELA_CARD: label.setText(R.string.book_kela_card); icon.setImageResource(R.drawable.chat_ic_kela); break;
        case PHONE: label.setText(R.string.book_add_phone); icon.setImageResource(R.drawable.chat_ic_phone); break;
        case EMAIL: label.setText(R.string.add_email_address); icon.setImageResource(R.drawable.chat_ic_email); break;
        case PAYMENT: label.setText(R.string.deductible_and_co); icon.setImageResource(R.drawable.chat_ic_card_payment); break;
        case RECEIPT: label.setText(R.string.receipt); icon.setImageResource(R.drawable.chat_ic_paper2); break;
        case APPOINTMENT: label.setText(R.string.book_appointment); icon.setImageResource(R.drawable.chat_ic_book_appointment); break;
        case ADD_DETAILS: label.setText(R.string.book_add_details); icon.setImageResource(R.drawable.chat_ic_phone_details); break;
      }
    }

    // setOnClickListener also makes the view clickable again, so re-enabling needs no explicit
    // setClickable(true).
    if (chatItem.isEnabled()) {
      label.setTextColor(label.getResources().getColor(R.color.textAccent));
      itemView.setOnClickListener(v -> onButtonClick(chatItem, v));
    } else {
      label.setTextColor(label.getResources().getColor(R.color.textHint));
      // The listener is removed as well as clickability, so a recycled row cannot fire a disabled
      // item's action.
      itemView.setOnClickListener(null);
      itemView.setClickable(false);
    }
  }
}

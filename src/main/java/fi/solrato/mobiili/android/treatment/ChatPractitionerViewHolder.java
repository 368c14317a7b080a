/*
 * Shows a participant's avatar as a circle-cropped image. The avatar URL is looked up from the
 * shared PractitionerDetails by the item's code, with a placeholder while loading.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.reservation.requests.PractitionerDetails;

import chat.ChatItem;
import chat.ParticipantItem;

class ChatPractitionerViewHolder extends ChatViewHolder {
  ChatPractitionerViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  void bind(ChatItem item) {
    ParticipantItem pItem = (ParticipantItem)item;
    ImageView imageView = (ImageView)itemView;

    // Stays null when the item has no code or no details match it, and the load is still issued
    // with that null model.
    String imageUrl = null;
    if (pItem.getCode() != null) {
      PractitionerDetails.Details details = PoTeApp.getSingleton(PractitionerDetails.class).findDetails(pItem.getCode());
      if (details != null) imageUrl = details.getImageUrl();
    }
    Glide.with(imageView)
      .load(imageUrl)
      .apply(RequestOptions.circleCropTransform())
      .placeholder(R.drawable.chat_practitioner_placeholder)
      .into(imageView);
  }
}

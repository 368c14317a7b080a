/*
 * Shows a MessageEntry image as a chat bubble. It loads the thumbnail through Glide with
 * authenticated headers built from the current session. The bubble is then aligned right for the
 * user's own messages and left for others. Binding does nothing while the session is logged out.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.data.ChatMessage;
import fi.solrato.mobiili.android.treatment.data.MessageEntry;
import fi.solrato.mobiili.android.util.ImageUtils;

import chat.ChatItem;

import api.ServerConfig;

public class ChatImageViewHolder extends ChatViewHolder {
  /**
   * Built once, when the class loads, from the configured host; bind appends the image id to it.
   */
  private static final String THUMBNAIL_BASE_URL =
    "https://" + ServerConfig.getHost() + "/content-api/images/thumbnail/";

  private ImageView imageView;

  ChatImageViewHolder(View itemView) {
    super(itemView);
    // Assumes the row root is a FrameLayout whose first child is the image.
    imageView = (ImageView)((FrameLayout)itemView).getChildAt(0);
  }

  // image URL carrying the authenticated request headers
  public static GlideUrl createGlideUrl(String url) {
    // Headers are built on every call, so the current session's access token is used.
    return new GlideUrl(
      url,
      new LazyHeaders.Builder()
        .addHeader("Authorization", "Bearer " + new String(PoTeApp.getSingleton(Session.class).getAccessToken()))
        .addHeader("Accept", "image/jpeg")
        .addHeader("Accept-Language", "fi")
        .addHeader("x-api-key", PoTeApp.getApiKey())
        .addHeader("X-Client-Id", "YOUR_CLIENT_ID")
        .addHeader("X-Client-Version", "2.5")
        .build()
    );
  }

  @Override
  void bind(ChatItem item) {
    // When logged out, nothing is reset, so a recycled holder keeps the image and alignment from
    // its previous bind.
    if (PoTeApp.getSingleton(Session.class).isLoggedIn()) {
      MessageEntry chatItem = (MessageEntry)item;
      // Converts the 24 dp side margin to pixels; at density 2.0 it becomes 48 px.
      float scale = itemView.getResources().getDisplayMetrics().density;

      // The image id is appended as the thumbnail path segment.
      Glide.with(imageView).asBitmap().load(createGlideUrl(THUMBNAIL_BASE_URL + chatItem.getImageId()))
        .placeholder(R.drawable.img_attachment_placeholder)
        .listener(ImageUtils.getRequestListener())
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .into(imageView);

      // The params object is edited in place, and both margins are written in each branch so
      // values from a recycled row do not linger.
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
      if (chatItem.getSender() == ChatMessage.Sender.YOU) {
        imageView.setBackgroundResource(R.drawable.chat_bubble_sender);
        lp.gravity = Gravity.RIGHT;
        lp.leftMargin = (int) (24 * scale);
        lp.rightMargin = 0;
      } else {
        imageView.setBackgroundResource(R.drawable.chat_bubble_peer);
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = 0;
        lp.rightMargin = (int) (24 * scale);
      }
    }
  }
}

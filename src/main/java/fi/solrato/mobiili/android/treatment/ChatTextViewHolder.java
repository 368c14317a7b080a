/*
 * Shows a ChatMessage as a text bubble. The user's own messages are white on the sender bubble and
 * aligned right; all others are black on the peer bubble and aligned left. The opposite side gets
 * a 24 dp margin.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.treatment.data.ChatMessage;

import chat.ChatItem;

class ChatTextViewHolder extends ChatViewHolder {
  private final TextView textView;

  ChatTextViewHolder(View itemView) {
    super(itemView);
    // Assumes the row root is a ViewGroup whose first child is the text view.
    textView = (TextView) ((ViewGroup) itemView).getChildAt(0);
  }

  @Override
  void bind(ChatItem item) {
    ChatMessage chatItem = (ChatMessage) item;
    textView.setText(chatItem.getText());

    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textView.getLayoutParams();
    float scale = itemView.getResources().getDisplayMetrics().density;
    // Both margins, the color and the background are set in each branch, because recycled holders
    // may have shown the other sender.
    if (chatItem.getSender() == ChatMessage.Sender.YOU) {
      textView.setBackgroundResource(R.drawable.chat_bubble_sender);
      textView.setTextColor(0xFFFFFFFF);
      lp.gravity = Gravity.RIGHT;
      lp.leftMargin = (int) (24 * scale);
      lp.rightMargin = 0;
    } else {
      textView.setBackgroundResource(R.drawable.chat_bubble_peer);
      textView.setTextColor(0xFF000000);
      lp.gravity = Gravity.LEFT;
      lp.leftMargin = 0;
      lp.rightMargin = (int) (24 * scale);
    }
  }
}

/*
 * Base holder for every chat row; the adapter passes it the item at its position, and each
 * subclass casts it to the one item type it expects.
 */
package fi.solrato.mobiili.android.treatment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import chat.ChatItem;

abstract class ChatViewHolder extends RecyclerView.ViewHolder {

  ChatViewHolder(View itemView) {
    super(itemView);
  }

  abstract void bind(ChatItem item);
}

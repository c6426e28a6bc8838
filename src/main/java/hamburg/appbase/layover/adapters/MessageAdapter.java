/*
 * Renders chat messages. It picks a layout per message from whether the current user sent it, its
 * type ("standard" or "image"), and, for received messages, whether it is pending. The layout id
 * doubles as the view type. Any other message type gets -2 and an empty placeholder row. Binding
 * fills the sender name, date, and either text or picture. Taps on the sender name open that
 * user's profile, and taps on a picture open ImageActivity with the picture's original-size path.
 */
package hamburg.appbase.layover.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.model.Message;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter {
  private final ArrayList<Message> messages;

  public MessageAdapter(ArrayList<Message> messages) {
    this.messages = messages;
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Sent messages always use a headless layout. Received messages use the headless variant only
    // while pending.
    Message message = messages.get(position);

    //message send
    if (message.sender.id == SessionManager.instance.getUserId()) {
      if (message.type.equals("standard")) {
        return R.layout.list_item_message_text_headless_send;
      }
      if (message.type.equals("image")) {
        return R.layout.list_item_message_image_headless_send;
      }
      //message receive
    } else {
      if (message.type.equals("standard")) {
        return message.pending ? R.layout.list_item_message_text_headless_receive
                : R.layout.list_item_message_text_receive;
      }
      if (message.type.equals("image")) {
        return message.pending ? R.layout.list_item_message_image_headless_receive
                : R.layout.list_item_message_image_receive;
      }
    }

    // -2 is a sentinel rather than a layout id. onCreateViewHolder checks for it before inflating
    // anything.
    return -2;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Placeholder rows are plain ViewHolders with nothing to fill.
    if (!(holder instanceof MessageViewHolder)) {
      return;
    }
    Message message = messages.get(position);
    MessageViewHolder viewHolder = (MessageViewHolder) holder;

    // The name is set only for received, non-pending messages, the case that uses the non-headless
    // layouts. Other layouts may have no name view, which the holder's null check reflects.
    if (!(message.pending) && !(message.sender.id == SessionManager.instance.getUserId())) {
      viewHolder.nameView.setText(message.sender.getDisplayName());
    }

    viewHolder.dateView.setText(DateUtils.formatDate(message.datetime,
            LayoverApplication.instance.dateTimeFormat));

    if (message.type.equals("standard")) {
      // The text is shown trimmed. Text that is empty or only whitespace is not written into the
      // view.
      if(!message.text.trim().isEmpty()) {
        viewHolder.messageTextView.setText(message.text.trim());
      }
    } else if (message.type.equals("image")) {
      // The picture is handed to PictureView as JSON rather than as a URL.
      viewHolder.messageImageView.loadJson(message.getPictureJson());
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    if (type == -2) {
      // A message of another type gets an empty row.
      return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
    }

    return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(type, parent, false));
  }

  private class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView nameView;
    private final TextView dateView;
    private final TextView messageTextView;
    private final PictureView messageImageView;

    private MessageViewHolder(View itemView) {
      super(itemView);

      nameView = (TextView) itemView.findViewById(R.id.name);
      dateView = (TextView) itemView.findViewById(R.id.date);

      // The name and image views exist only in some layouts. findViewById then returns null, so
      // listeners are attached only to the views that were found.
      if (nameView != null) {
        nameView.setOnClickListener(this);
      }

      messageTextView = (TextView) itemView.findViewById(R.id.messageText);

      messageImageView = (PictureView) itemView.findViewById(R.id.messageImage);

      if (messageImageView != null) {
        messageImageView.setOnClickListener(this);
      }
    }

    @Override
    public void onClick(View v) {
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      Message message = messages.get(getAdapterPosition());

      // The click is dispatched by view id. The row itself has no listener, so taps elsewhere on
      // the row do nothing.
      switch (v.getId()) {
        case R.id.name:
          ((MainActivity) v.getContext()).showFragment(ProfileFragment.newInstance(message.senderId));
          break;
        case R.id.messageImage:
          Intent imageIntent = new Intent(v.getContext(), ImageActivity.class);
          // The path passed under "uri" is prefixed with the media host by ImageActivity.
          imageIntent.putExtra("uri", message.picture.getSizeValue("original"));
          v.getContext().startActivity(imageIntent);
          break;
        default:
          break;
      }
    }
  }
}

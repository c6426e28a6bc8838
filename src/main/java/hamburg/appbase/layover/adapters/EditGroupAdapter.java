/*
 * Shows the members of a group conversation as rows of picture and display name, with a remove
 * button on every row except the signed-in user's. Rows read straight from the list given to the
 * constructor, by adapter position. A picture tap opens that member's profile. A remove tap sends
 * removeFromGroupChat with the conversation id from setConversationId, so that setter has to be
 * called first, and the result is reported as a snackbar on the hosting MainActivity.
 */
package hamburg.appbase.layover.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy; adapter positions index straight into it.
     */
    private final ArrayList<User> items;
    private int creatorId;
    /**
     * Sent with every removal request; it is 0 until setConversationId is called.
     */
    private int conversationId;

    public EditGroupAdapter(ArrayList<User> users) {
        items = users;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, and its resource id doubles as the view type so
        // onCreateViewHolder can inflate viewType as is.
        return R.layout.list_item_edit_group;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EditMemberViewHolder viewHolder = (EditMemberViewHolder) holder;
        User user = items.get(position);
        viewHolder.picture.loadJson(user.getPictureJson());
        viewHolder.name.setText(user.getDisplayName());

        // Visibility is set in both branches because holders are recycled: a button hidden for the
        // own row would otherwise stay hidden when the holder is reused for another member.
        if (SessionManager.instance.getUserId() == user.id) {
            viewHolder.removeButton.setVisibility(View.GONE);
        } else {
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new EditMemberViewHolder(view);
    }

    /**
     * Asks the server to drop userId from the conversation. The self check repeats the rule that
     * hides the button, so the signed-in user's own id is never sent.
     */
    private void removeMember(int userId, final MainActivity activity) {
        if (SessionManager.instance.getUserId() == userId)
            return;

        JSONObject data = new JSONObject();
        try {
            data.put("conversationId", conversationId);
            data.put("userId", userId);

        } catch (JSONException e) {
            // If the payload cannot be built, nothing is sent.
            e.printStackTrace();
            return;
        }

        SessionManager.instance.connection
                .request(new ApiRequest("removeFromGroupChat"), data)
                .then(new org.jdeferred.DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // Success shows only a snackbar; items is not changed here.
                        activity.showSnackbar(activity.getString(R.string.user_removed));
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception reason) {
                        // Any failure shows the same generic unknown_error message.
                        activity.showSnackbar(activity.getString(R.string.unknown_error));
                    }
                });
    }

    public void setConversationId(int aConversationId) {
        conversationId = aConversationId;
    }

    public void setCreatorId(int aCreatorId) {
        creatorId = aCreatorId;
    }

    private class EditMemberViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final PictureView picture;
        private final TextView name;
        private final CustomFontButton removeButton;

        /**
         * Clicks on the remove button and on the picture both go to onClick, which tells them
         * apart by view id.
         */
        private EditMemberViewHolder(View itemView) {
            super(itemView);
            picture = (PictureView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.profile_name);
            removeButton = (CustomFontButton) itemView.findViewById(R.id.remove_button);
            removeButton.setOnClickListener(this);
            picture.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A holder whose item was just removed reports NO_POSITION (-1), which must not be
            // used as an index into items.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User user = items.get(getAdapterPosition());

            switch (v.getId()) {
                case R.id.remove_button: {
                    // The view context is cast to MainActivity, so this list only works inside
                    // that activity.
                    removeMember(user.id, (MainActivity) v.getContext());
                    break;
                }

                case R.id.profile_picture: {
                    MainActivity activity = (MainActivity) v.getContext();
                    activity.showFragment(ProfileFragment.newInstance(user.id));
                    break;
                }
            }
        }
    }
}

/*
 * Shows the members of a group as read-only rows of picture and display name, with no edit
 * controls. Rows are read by adapter position from the list passed in, and a click on a row opens
 * that member's profile in the hosting MainActivity.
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
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

public class GroupInfoAdapter extends RecyclerView.Adapter {

    private final ArrayList<User> items;

    public GroupInfoAdapter(ArrayList<User> users) {
        items = users;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id is the only view type and is inflated as is by onCreateViewHolder.
        return R.layout.list_item_group_info;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupMemberViewHolder viewHolder = (GroupMemberViewHolder) holder;

        User user = items.get(position);
        viewHolder.picture.loadJson(user.getPictureJson());
        viewHolder.name.setText(user.getDisplayName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new GroupMemberViewHolder(view);
    }

    private class GroupMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final PictureView picture;
        private final TextView name;

        private GroupMemberViewHolder(View itemView) {
            super(itemView);
            picture = (PictureView) itemView.findViewById(R.id.profile_picture);
            name = (TextView) itemView.findViewById(R.id.profile_name);

            // The whole row is the click target, so onClick receives the item view itself.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips clicks on a row whose item has already left the adapter.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User user = items.get(getAdapterPosition());
            // Only a clicked view whose id is list_item_group_info opens a profile; any other id
            // does nothing.
            switch (v.getId()) {
                case R.id.list_item_group_info: {
                    MainActivity activity = (MainActivity) v.getContext();
                    activity.showFragment(ProfileFragment.newInstance(user.id));
                    break;
                }
            }
        }
    }
}

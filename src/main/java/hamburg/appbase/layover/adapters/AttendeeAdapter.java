/*
 * Binds a list of users into grid cells that show a picture, name and status, and opens that
 * user's profile in the hosting MainActivity when a cell is tapped. The list is held by reference,
 * so its owner must call the adapter's notify methods after changing it.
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

import java.util.List;

public class AttendeeAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller rather than copied. Positions from binding and from clicks index
     * straight into it.
     */
    private final List<User> attendees;

    private class AttendeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final PictureView pictureView;
        private final TextView descriptionView;
        /**
         * Keeps the inflated root, which is the same view as itemView, where the click listener is
         * registered.
         */
        final View rootView;

        AttendeeViewHolder(View v) {
            super(v);
            rootView = v;
            nameView = (TextView) v.findViewById(R.id.profile_name);
            pictureView = (PictureView) v.findViewById(R.id.profile_picture);
            descriptionView = (TextView) v.findViewById(R.id.hfdescription);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Looks up the user by the holder's current adapter position rather than the position
            // it was bound at, and ignores a tap while that position is not known. The view's
            // context must be a MainActivity for the cast below.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User attendee = attendees.get(getAdapterPosition());
            ((MainActivity)v.getContext()).showFragment(ProfileFragment.newInstance(attendee.id));
        }
    }

    public AttendeeAdapter(List<User> attendees) {
        this.attendees = attendees;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        return new AttendeeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attendee, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final User item = attendees.get(position);
        final AttendeeViewHolder viewHolder = (AttendeeViewHolder)holder;

        // Every bind sets all three fields, so a recycled holder never keeps the previous user's
        // picture, status or name. The profile placeholder drawable is passed along with the
        // picture JSON.
        viewHolder.pictureView.loadJson(item.getPictureJson(), R.drawable.profile_placeholder);
        viewHolder.descriptionView.setText(item.status);
        viewHolder.nameView.setText(item.getDisplayName());
    }

    @Override
    public int getItemCount() {
        return attendees.size();
    }
}

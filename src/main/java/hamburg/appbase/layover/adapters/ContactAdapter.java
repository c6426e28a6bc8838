/*
 * Lists contacts with a picture, name, status, last-location date and distance label, and opens a
 * contact's profile in MainActivity when a row is tapped. The distance label comes from two
 * sources in order. First, the user's stored location is measured against the device's last known
 * GPS fix. Then a precomputed item.distance, when present, overwrites that label.
 */
package hamburg.appbase.layover.adapters;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.model.UserDistance;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter {

    /**
     * Read when the class loads, so LayoverApplication.instance must already exist by then. Meters
     * are divided by this value to get the unit that is shown.
     */
    private static final float distanceMeterFactor = LayoverApplication.instance.getResources().getInteger(R.integer.distance_meter_factor);
    /**
     * Format string that receives one floating-point argument through String.format.
     */
    private static final String distanceUnitLabel = LayoverApplication.instance.getResources().getString(R.string.distance_miles);
    private final ArrayList<UserDistance> contacts;

    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PictureView pictureView;
        private final TextView nameView;
        private final TextView statusView;
        private final TextView locationView;
        private final TextView onlineStatusView;


        private ContactViewHolder(View v) {
            super(v);
            pictureView = (PictureView) v.findViewById(R.id.profile_picture);
            nameView = (TextView) v.findViewById(R.id.profile_name);
            statusView = (TextView) v.findViewById(R.id.profile_status);
            locationView = (TextView) v.findViewById(R.id.location);
            onlineStatusView = (TextView) v.findViewById(R.id.profile_online_status);
            v.setOnClickListener(this);
        }

        /**
         * Takes meters and formats meters divided by distanceMeterFactor through the unit label.
         */
        private void setDistance(double meter) {
            locationView.setText(String.format(distanceUnitLabel, (meter / distanceMeterFactor)));
        }

        @Override
        public void onClick(View v) {
            // Ignores taps while the row's position is unknown. The context must be a MainActivity
            // for the cast on the next line.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            UserDistance item = contacts.get(getAdapterPosition());
            ((MainActivity)v.getContext()).showFragment(ProfileFragment.newInstance(item.user.id));
        }
    }

    /**
     * Holds the caller's list by reference, so changes to it need the adapter's notify calls.
     */
    public ContactAdapter(ArrayList<UserDistance> contacts) {
        this.contacts = contacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder viewHolder = (ContactViewHolder)holder;
        UserDistance item = contacts.get(position);

        // Cleared first so that a recycled row shows no stale distance when neither source below
        // applies.
        viewHolder.locationView.setText("");
        // User fields
        if (item.user != null) {
            User user = item.user;

            viewHolder.nameView.setText(user.getDisplayName());
            viewHolder.statusView.setText(user.status);
            // reset clears the picture for users who have none, so the previous row's image does
            // not remain.
            if (user.picture != null)
                viewHolder.pictureView.loadJson(user.getPictureJson());
            else
                viewHolder.pictureView.reset();
            if (user.lastLocationCalendar != null)
                viewHolder.onlineStatusView.setText(DateUtils.formatDate(user.lastLocationCalendar, LayoverApplication.instance.dateFormat));
            else
                viewHolder.onlineStatusView.setText("");

            // Measures from the device's current fix to the user's stored location. The step is
            // skipped when no fix is known.
            Location lastLocation = GpsHelper.INSTANCE.getLastLocation();
            if (lastLocation != null)
                viewHolder.setDistance(user.location.distanceTo(lastLocation));
        }

        // UserDistance fields
        if (item.distance != -1d)
            viewHolder.setDistance(item.distance * 1000d);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

}

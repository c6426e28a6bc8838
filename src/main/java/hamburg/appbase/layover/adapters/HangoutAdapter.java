/*
 * Lists hangouts as rows of title, description and date, all in one layout. Each row reads its
 * hangout by adapter position from the caller's list. Tapping a row opens the hangout's detail
 * screen in the hosting MainActivity, keyed by both its place id and its hangout id.
 */
package hamburg.appbase.layover.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.model.Hangout;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateUtils;

import java.util.ArrayList;

public class HangoutAdapter extends RecyclerView.Adapter {

    private final ArrayList<Hangout> items;

    public HangoutAdapter(ArrayList<Hangout> hangouts) {
        items = hangouts;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The single layout id doubles as the view type and is inflated directly in
        // onCreateViewHolder.
        return R.layout.list_item_hangout;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Hangout hangout = items.get(position);
        HangoutViewHolder viewHolder = (HangoutViewHolder) holder;
        viewHolder.description.setText(hangout.description);
        viewHolder.title.setText(hangout.title);
        // Hangouts without a datetime show no date. The format is the application-wide
        // dateTimeFormat.
        if(hangout.datetime != null){
            viewHolder.date.setText(DateUtils.formatWith(hangout.datetime, LayoverApplication.instance.dateTimeFormat));
        } else {
            // Clearing matters because a recycled holder may still show the date of the hangout it
            // held before.
            viewHolder.date.setText("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new HangoutViewHolder(view);
    }

    private class HangoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CustomFontTextView title;
        private final CustomFontTextView date;
        private final CustomFontTextView description;

        private HangoutViewHolder(View itemView) {
            super(itemView);
            title = (CustomFontTextView) itemView.findViewById(R.id.title);
            date = (CustomFontTextView) itemView.findViewById(R.id.hfdate);
            description = (CustomFontTextView) itemView.findViewById(R.id.description);

            // The whole row reacts to taps, with the holder as its own listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A stale holder reports NO_POSITION, which is not a valid index into items.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Hangout hangout = items.get(getAdapterPosition());
            MainActivity activity = (MainActivity) v.getContext();
            // The detail fragment is built from the hangout's placeId and id, not from the Hangout
            // object.
            activity.showFragment(HangoutDetailFragment.newInstance(hangout.placeId, hangout.id));
        }
    }
}

/*
 * Binds a list of Place objects to rows that show name, average rating, category icon, discount
 * marker and distance. setLocation stores the user's position and rebinds every row so distances
 * can be filled in. Tapping a row opens either a crashpad detail or a location detail fragment in
 * MainActivity for that place id. The list is kept by reference, so a caller that changes it must
 * notify the adapter itself.
 */
package hamburg.appbase.layover.adapters;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.PlaceCategory;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter {

  /**
   * Read once when the class is loaded, so LayoverApplication.instance must already be set by
   * then. distanceTo yields meters and is divided by this factor; with a factor of 1000, for
   * example, 2500 m would become 2.5.
   */
  private static final float distanceMeterFactor =
          LayoverApplication.instance.getResources().getInteger(R.integer.distance_meter_factor);
  /**
   * A format string that receives the converted distance as a float.
   */
  private static final String distanceUnit =
          LayoverApplication.instance.getResources().getString(R.string.distance_miles);

  private final ArrayList<Place> locations;
  private Location location;

  public LocationAdapter(ArrayList<Place> locations) {
    this.locations = locations;
  }

  public void setLocation(Location location) {
    this.location = location;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return locations.size();
  }

  @Override
  public int getItemViewType(int position) {
    // There is only one row type. Returning the layout id itself lets onCreateViewHolder inflate
    // it directly from the type argument.
    return R.layout.list_item_navigator_place;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Place place = locations.get(position);
    LocationViewHolder viewHolder = (LocationViewHolder) holder;
    viewHolder.ratingBar.setRating(place.averageRating);
    // The marker shows only for a non-null, non-empty discount string.
    viewHolder.discountIcon.setVisibility((place.discount != null &&
            !place.discount.isEmpty()) ? View.VISIBLE : View.GONE);
    viewHolder.locationNameView.setText(place.name);
    viewHolder.typeIcon.setImageResource(PlaceCategory.getDarkIconRes(place.typeId));

    // Distance text is written only when both the user's location and the place's location are
    // known.
    if (location != null && place.location != null) {
      viewHolder.distanceView.setText(String.format(distanceUnit,
              place.location.distanceTo(location) / distanceMeterFactor));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return new LocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(type, parent, false));
  }

  private class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView locationNameView;
    private final RatingBar ratingBar;
    private final TextView distanceView;
    private final ImageView typeIcon;
    private final ImageView discountIcon;

    private LocationViewHolder(View itemView) {
      super(itemView);

      locationNameView = (TextView) itemView.findViewById(R.id.location_name);
      ratingBar = (RatingBar) itemView.findViewById(R.id.location_rating);
      distanceView = (TextView) itemView.findViewById(R.id.location_distance);
      typeIcon = (ImageView) itemView.findViewById(R.id.type_icon);
      discountIcon = (ImageView) itemView.findViewById(R.id.location_discount);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // The holder can be unbound while a row is being removed or the data is being reset, so the
      // click is ignored then.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      Place place = locations.get(getAdapterPosition());
      // The context is cast to MainActivity, so this adapter only works inside that activity.
      if (place.isCrashpadType()) {
        ((MainActivity) v.getContext()).showFragment(CrashpadDetailFragment.newInstance(place.id), 1);
      } else {
        ((MainActivity) v.getContext()).showFragment(LocationDetailFragment.newInstance(place.id), 1);
      }
    }
  }
}

/*
 * Lists geocoding results, one row per result showing its name and formatted address. setResults
 * swaps in a new list and redraws every row. A tap only acts when the fragment given to the
 * constructor implements ResultListener. In that case MainActivity first handles a back press,
 * then the tapped result is handed to that fragment.
 */
package hamburg.appbase.layover.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.geocoding.GeocodingClient.PlaceResult;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter {

 private List<PlaceResult> results;

 private Fragment fragment;

 public ResultAdapter(List<PlaceResult> results, Fragment fragment) {
  this.results = results;
  this.fragment = fragment;
 }

 /**
  * The new list replaces the old one by reference. A null list would fail in getItemCount.
  */
 public void setResults(List<PlaceResult> results) {
  this.results = results;
  notifyDataSetChanged();
 }

 @Override
 public int getItemCount() {
  return results.size();
 }

 @Override
 public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
  ResultViewHolder viewHolder = (ResultViewHolder) holder;
  viewHolder.titleView.setText(results.get(position).name);
  viewHolder.addressView.setText(results.get(position).formattedAddress);
 }

 @Override
 public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
  return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_result, parent, false));
 }

 class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private final TextView titleView;
  private final TextView addressView;

  public ResultViewHolder(View itemView) {
   super(itemView);
   titleView = (TextView) itemView.findViewById(R.id.resulttextview);
   addressView = (TextView) itemView.findViewById(R.id.formattedAdress);
   itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
   // A null fragment, or one that does not implement ResultListener, makes taps do nothing.
   if (fragment != null && fragment instanceof ResultListener) {
    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
    ((MainActivity) v.getContext()).onBackPressed();
    ((ResultListener)fragment).onResultSelected(results.get(getAdapterPosition()));
   }
  }
 }

 /**
  * Implemented by the fragment passed to the constructor, which receives the result the user
  * picked.
  */
 public interface ResultListener {
  void onResultSelected(PlaceResult result);
 }
}

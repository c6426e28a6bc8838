/*
 * Shows contacts with checkboxes for building a group, keeping the ids of checked users in a
 * selectedIds list shared with the caller. Checking or unchecking a row adds or removes that
 * user's id. Binding restores each box from the list, so selections survive scrolling and
 * recycling. Tapping an avatar opens that user's profile in MainActivity.
 */
package hamburg.appbase.layover.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

public class CreateGroupAdapter extends RecyclerView.Adapter {

	private final ArrayList<User> contacts;
	/**
	 * Owned by the caller and changed in place here. It holds no duplicates, because an id is
	 * added only after a contains check.
	 */
	private final ArrayList<Integer> selectedIds;

	private class CreateGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final PictureView profilePicture;
		private final TextView name;
		private final CheckBox selectBox;

		private CreateGroupViewHolder(View itemView) {
			super(itemView);

			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			name = (TextView) itemView.findViewById(R.id.profile_name);
			selectBox = (CheckBox) itemView.findViewById(R.id.create_group_checkbox);

			profilePicture.setOnClickListener(this);
			selectBox.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

			// Changes on a row that is being removed are ignored, since there is no position to
			// map to a user.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			User user = contacts.get(getAdapterPosition());

			switch (checkBox.getId()) {
				case R.id.create_group_checkbox:
					if (isChecked) {
						if (!selectedIds.contains(user.id)) {
							selectedIds.add(user.id);
						}
					}
					if (!isChecked) {
						if (selectedIds.contains(user.id)) {
							// remove(Integer.valueOf) removes the id by value; remove(int) would
							// treat it as an index, so id 7 would drop the eighth entry instead.
							selectedIds.remove(Integer.valueOf(user.id));
						}
					}
					break;
			}
		}

		@Override
		public void onClick(View v) {

			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			User user = contacts.get(getAdapterPosition());

			switch (v.getId()) {
				case R.id.profile_picture:
					((MainActivity) v.getContext()).showFragment(ProfileFragment.newInstance(user.id));
					break;
			}
		}
	}

	public CreateGroupAdapter(ArrayList<User> contacts, ArrayList<Integer> selectedIds) {
		this.contacts = contacts;
		this.selectedIds = selectedIds;
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The single layout id is also the view type, so onCreateViewHolder can inflate viewType
		// directly.
		return R.layout.list_item_create_group;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CreateGroupViewHolder contactHolder = (CreateGroupViewHolder) holder;
		User user = contacts.get(position);

		contactHolder.profilePicture.loadJson(user.getPictureJson());
		contactHolder.name.setText(user.getDisplayName());
		// The box shows the selection without reporting it back as a change.
		contactHolder.selectBox.setOnCheckedChangeListener(null);
		// The checked state comes from selectedIds rather than the holder, since a recycled holder
		// may still show another user's state.
		contactHolder.selectBox.setChecked(selectedIds.contains(user.id));
		contactHolder.selectBox.setOnCheckedChangeListener(contactHolder);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CreateGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
	}
}

/*
 * Lists User contacts in a RecyclerView, one list_item_contact row each, showing name, status,
 * distance and picture. A tap either passes the user and the avatar view to the owning fragment,
 * when that fragment implements ViewBinder, or asks the API for the conversation with that user
 * and opens a ChatFragment for it. setContacts swaps the whole list at once.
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
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Not final, because setContacts replaces it; holders read it at tap time, so a tap indexes
	 * whichever list is current.
	 */
	private ArrayList<User> contacts;
	private final Fragment fragment;

	public ContactListAdapter(ArrayList<User> contacts, Fragment fragment) {
		this.contacts = contacts;
		this.fragment = fragment;
	}

	/**
	 * notifyDataSetChanged rebinds every row, with no item animations.
	 */
	public void setContacts(ArrayList<User> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final TextView name;
		public TextView status;
		private final TextView location;

		/**
		 * The bound contact's user id, set in onBindViewHolder. It stays -1 until the row is bound.
		 */
		private int userId = -1;

		public ContactViewHolder(View itemView) {
			super(itemView);

			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			name = (TextView) itemView.findViewById(R.id.profile_name);
			status = (TextView) itemView.findViewById(R.id.profile_status);
			// The shared layout's online indicator is hidden for every contact row.
			itemView.findViewById(R.id.profile_online_status).setVisibility(View.GONE);
			location = (TextView) itemView.findViewById(R.id.location);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			// With a ViewBinder fragment, the position is resolved at tap time and the user plus
			// avatar view are handed over. Otherwise the request uses the userId stored when the
			// row was bound.
			if (ContactListAdapter.this.fragment != null && ContactListAdapter.this.fragment instanceof ViewBinder) {
				if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
				User user = contacts.get(getAdapterPosition());
				((ViewBinder) ContactListAdapter.this.fragment).onUserChosen(user, profilePicture);
			} else {
				// Requests the path usersById / own id / conversationWith / userId / _id, and
				// onDone reads the same path back from the response to get the conversation id.
				SessionManager.instance.connection.get(
					new ApiRequest("usersById", SessionManager.instance.getUserId(),
						"conversationWith", userId,
						"_id"))
					.done(new DoneCallback<JSONObject>() {
						@Override
						public void onDone(JSONObject jsonObject) {
							int conversationId = ApiResponses.getInt(jsonObject, "usersById",
								SessionManager.instance.getUserId(), "conversationWith", userId, "_id");

							((MainActivity) view.getContext()).showFragment(
								ChatFragment.newInstance(-1, userId, conversationId));
						}
					})
					.fail(new FailCallback<Exception>() {
						@Override
						public void onFail(Exception e) {
							// A failed lookup is only printed, and the screen stays as it was.
							e.printStackTrace();
						}
					});
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		User user = contacts.get(position);
		ContactViewHolder contactHolder = (ContactViewHolder) holder;
		contactHolder.name.setText(user.getDisplayName());
		contactHolder.status.setText(user.status);

		// Each branch sets the field, so a recycled row does not keep the previous contact's
		// distance or picture.
		if (user.locationDistance != null)
			contactHolder.location.setText(user.locationDistance);
		else
			contactHolder.location.setText("");
		if (user.picture != null)
			contactHolder.profilePicture.loadJson(user.getPictureJson());
		else
			contactHolder.profilePicture.reset();
		// Saved for the API branch of onClick, which reads this field instead of the list.
		contactHolder.userId = user.id;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ContactViewHolder(LayoutInflater.from(parent.getContext())
			.inflate(R.layout.list_item_contact, parent, false));
	}
}

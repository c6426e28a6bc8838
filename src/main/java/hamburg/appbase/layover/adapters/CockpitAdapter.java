/*
 * Shows a feed of CockpitEvent records in a RecyclerView, choosing one of five row layouts from
 * each event's integer type and filling that row's pictures and text. getItemViewType maps the
 * type to a layout resource id, and onCreateViewHolder uses that same id both to inflate the
 * layout and to choose the holder class. onBindViewHolder then dispatches on the holder class to a
 * bind method, which checks the type again. Taps read the event at the holder's current position
 * from the shared items list and ask the hosting MainActivity to show a profile, place, crashpad
 * or hangout fragment. Row titles are built by replacing XX, YY and ZZ in string resources with
 * the user's name, a label from getTypeLabel and a place name.
 */
package hamburg.appbase.layover.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.CockpitEvent;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

public class CockpitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Kept by reference: the constructor stores the caller's list, and both binding and every
	 * click handler index into it by position.
	 */
	private final ArrayList<CockpitEvent> items;

	public CockpitAdapter(ArrayList<CockpitEvent> items) {
		this.items = items;
	}

	/**
	 * Resolves strings through the application singleton, so the bind methods need no Context, but
	 * LayoverApplication.instance must be set before any row is bound.
	 */
	private String getString(int resId) {
		return LayoverApplication.instance.getString(resId);
	}

	/**
	 * Holder for type 0 rows: avatar, content icon, title line, date and two free text lines
	 * (airport and location).
	 */
	private class HorizontalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final PictureView contentIcon;

		private final CustomFontTextView nameAndContent;
		private final CustomFontTextView date;
		private final CustomFontTextView bigText;
		private final CustomFontTextView smallText;

		private HorizontalViewHolder(View itemView) {
			super(itemView);
			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			contentIcon = (PictureView) itemView.findViewById(R.id.content_icon);
			nameAndContent = (CustomFontTextView) itemView.findViewById(R.id.name_and_content);
			date = (CustomFontTextView) itemView.findViewById(R.id.date);
			bigText = (CustomFontTextView) itemView.findViewById(R.id.big_text);
			smallText = (CustomFontTextView) itemView.findViewById(R.id.small_text);

			// Only the avatar and the title line react to taps, and both lead to the poster's
			// profile.
			profilePicture.setOnClickListener(this);
			nameAndContent.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			// getAdapterPosition returns NO_POSITION (-1) while a row is being removed or before a
			// pending layout, so returning early keeps items.get from being called with -1.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			CockpitEvent event = items.get(getAdapterPosition());
			switch (v.getId()) {
				case R.id.profile_picture:
				case R.id.name_and_content:
					openUserProfile(v, event);
					break;
			}
		}
	}

	/**
	 * Holder for types 1 to 4, which share the large picture layout; what a tap on the big picture
	 * opens depends on the event type.
	 */
	private class BigPictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final PictureView contentIcon;
		private final PictureView cockpitPicture;

		private final CustomFontTextView nameAndContent;
		private final CustomFontTextView date;
		private final CustomFontTextView place;
		private final CustomFontTextView mediumText;

		private BigPictureViewHolder(View itemView) {
			super(itemView);
			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			contentIcon = (PictureView) itemView.findViewById(R.id.content_icon);
			cockpitPicture = (PictureView) itemView.findViewById(R.id.cockpit_picture);
			nameAndContent = (CustomFontTextView) itemView.findViewById(R.id.name_and_content);
			date = (CustomFontTextView) itemView.findViewById(R.id.date);
			place = (CustomFontTextView) itemView.findViewById(R.id.place);
			mediumText = (CustomFontTextView) itemView.findViewById(R.id.medium_text);

			profilePicture.setOnClickListener(this);
			nameAndContent.setOnClickListener(this);
			cockpitPicture.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			CockpitEvent event = items.get(getAdapterPosition());
			switch (v.getId()) {
				case R.id.cockpit_picture:
					// Types 1 and 2 open the hangout detail, type 3 a crashpad or location detail,
					// and type 4 the poster's profile; any other type does nothing.
					switch (event.type) {
						case 1:
						case 2: {
							openHangout(v, event);
							break;
						}
						case 3: {
							// The same isCrashpadType test picks the icon and label in
							// bindBigPicture, so the detail opened matches what the row shows.
							if (event.place.isCrashpadType()) {
								openCrashpad(v, event);
							} else {
								openLocation(v, event);
							}
							break;
						}
						case 4: {
							openUserProfile(v, event);
							break;
						}
					}
					break;

				case R.id.name_and_content:
				case R.id.profile_picture:
					openUserProfile(v, event);
					break;
			}
		}
	}

	/**
	 * Holder for types 5 and 7, which share the meta layout and differ only in whether the status
	 * line is shown.
	 */
	private class MetaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final PictureView contentIcon;

		private final CustomFontTextView nameAndContent;
		private final CustomFontTextView date;
		private final CustomFontTextView profileStatus;

		private MetaViewHolder(View itemView) {
			super(itemView);
			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			contentIcon = (PictureView) itemView.findViewById(R.id.content_icon);
			nameAndContent = (CustomFontTextView) itemView.findViewById(R.id.name_and_content);
			date = (CustomFontTextView) itemView.findViewById(R.id.date);
			profileStatus = (CustomFontTextView) itemView.findViewById(R.id.profile_status);

			profilePicture.setOnClickListener(this);
			nameAndContent.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			CockpitEvent event = items.get(getAdapterPosition());
			switch (v.getId()) {
				case R.id.profile_picture:
				case R.id.name_and_content:
					openUserProfile(v, event);
					break;
				case R.id.cockpit_picture:
					openHangout(v, event);
					break;
			}
		}
	}

	/**
	 * Holder for type 6 rows, which carry a status line and a title picture.
	 */
	private class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final PictureView contentIcon;
		private final PictureView titlePicture;

		private final CustomFontTextView nameAndContent;
		private final CustomFontTextView date;
		private final CustomFontTextView profileStatus;

		private DateViewHolder(View itemView) {
			super(itemView);
			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			contentIcon = (PictureView) itemView.findViewById(R.id.content_icon);
			titlePicture = (PictureView) itemView.findViewById(R.id.cockpit_titlepicture);
			nameAndContent = (CustomFontTextView) itemView.findViewById(R.id.name_and_content);
			date = (CustomFontTextView) itemView.findViewById(R.id.date);
			profileStatus = (CustomFontTextView) itemView.findViewById(R.id.profile_status);

			profilePicture.setOnClickListener(this);
			nameAndContent.setOnClickListener(this);
			// The title picture is looked up by id and may be absent from the inflated layout, so
			// the listener is attached only when findViewById found it.
			if (titlePicture != null) titlePicture.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			CockpitEvent event = items.get(getAdapterPosition());
			switch (v.getId()) {
				case R.id.profile_picture:
				case R.id.name_and_content:
					openUserProfile(v, event);
					break;
			}
		}
	}

	/**
	 * Holder for type 8 rows, where a tap on the title picture opens the image full screen.
	 */
	private class TitlePictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final PictureView profilePicture;
		private final PictureView contentIcon;
		private final PictureView titlePicture;

		private final CustomFontTextView nameAndContent;
		private final CustomFontTextView date;

		private TitlePictureViewHolder(View itemView) {
			super(itemView);
			profilePicture = (PictureView) itemView.findViewById(R.id.profile_picture);
			contentIcon = (PictureView) itemView.findViewById(R.id.content_icon);
			titlePicture = (PictureView) itemView.findViewById(R.id.cockpit_titlepicture);
			nameAndContent = (CustomFontTextView) itemView.findViewById(R.id.name_and_content);
			date = (CustomFontTextView) itemView.findViewById(R.id.date);

			profilePicture.setOnClickListener(this);
			nameAndContent.setOnClickListener(this);
			titlePicture.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			CockpitEvent event = items.get(getAdapterPosition());
			switch (v.getId()) {
				case R.id.profile_picture:
				case R.id.name_and_content:
					openUserProfile(v, event);
					break;

				case R.id.cockpit_titlepicture:
					// Starts ImageActivity from the view's own context, passing the title image's
					// 'original' size value under the 'uri' key.
					Intent intent = new Intent(v.getContext(), ImageActivity.class);
					intent.putExtra("uri", event.titleImage.getSizeValue("original"));
					v.getContext().startActivity(intent);
					break;
			}
		}
	}

	/**
	 * Each open* helper casts the view's context to MainActivity, so these rows only work inside
	 * that activity; any other context throws ClassCastException.
	 */
	private void openUserProfile(View view, CockpitEvent event) {
		MainActivity mainActivity = (MainActivity) view.getContext();

		// Profiles, locations and crashpads are shown with 5 as the second argument to
		// showFragment, while hangouts use 3.
		mainActivity.showFragment(ProfileFragment.newInstance(event.user.id), 5);
	}

	private void openLocation(View view, CockpitEvent event) {
		MainActivity mainActivity = (MainActivity) view.getContext();

		mainActivity.showFragment(LocationDetailFragment.newInstance(event.place.id), 5);
	}

	private void openCrashpad(View view, CockpitEvent event) {
		MainActivity mainActivity = (MainActivity) view.getContext();

		mainActivity.showFragment(CrashpadDetailFragment.newInstance(event.place.id), 5);
	}

	private void openHangout(View view, CockpitEvent event) {
		MainActivity mainActivity = (MainActivity) view.getContext();

		// A hangout detail needs both the id of the hangout's place and the hangout's own id.
		mainActivity.showFragment(HangoutDetailFragment.newInstance(event.hangout.placeId, event.hangout.id), 3);
	}

	@Override
	public int getItemCount() {
		// The count comes straight from the shared list.
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returns a layout resource id rather than a small index, so onCreateViewHolder can
		// inflate viewType directly. For example, type 7 maps to list_item_cockpit_meta, the same
		// layout as type 5, and bindMeta then tells the two apart. Types outside the cases listed
		// give -1.
		CockpitEvent event = items.get(position);

		switch (event.type) {

			case 0:
				return R.layout.list_item_cockpit_horizontal;

			case 2:
			case 1:
			case 3:
			case 4:
				return R.layout.list_item_cockpit_big_picture;

			case 5:
				return R.layout.list_item_cockpit_meta;

			case 7:
				return R.layout.list_item_cockpit_meta;

			case 6:
				return R.layout.list_item_cockpit_date;

			case 8:
				return R.layout.list_item_cockpit_titlepicture;
		}
		return -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Dispatches on the holder class rather than the type, since types 1 to 4 share one holder
		// and types 5 and 7 share another.
		if (holder instanceof HorizontalViewHolder) {
			bindHorizontal((HorizontalViewHolder) holder, items.get(position));
		} else if (holder instanceof BigPictureViewHolder) {
			bindBigPicture((BigPictureViewHolder) holder, items.get(position));
		} else if (holder instanceof MetaViewHolder) {
			bindMeta((MetaViewHolder) holder, items.get(position));
		} else if (holder instanceof DateViewHolder) {
			bindDate((DateViewHolder) holder, items.get(position));
		} else if (holder instanceof TitlePictureViewHolder) {
			bindTitlePicture((TitlePictureViewHolder) holder, items.get(position));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the layout id chosen by getItemViewType, so it serves as both the switch key
		// and the resource to inflate. Passing attachToRoot as false leaves attaching the row to
		// the RecyclerView.
		switch (viewType) {
			case R.layout.list_item_cockpit_horizontal:
				return new HorizontalViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false));
			case R.layout.list_item_cockpit_big_picture:
				return new BigPictureViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false));
			case R.layout.list_item_cockpit_meta:
				return new MetaViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false));
			case R.layout.list_item_cockpit_date:
				return new DateViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false));

			case R.layout.list_item_cockpit_titlepicture:
				return new TitlePictureViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false));
		}
		// Reached for a viewType that matches none of the five layouts, such as the -1 from
		// getItemViewType.
		return null;
	}

	private void bindHorizontal(HorizontalViewHolder holder, CockpitEvent event) {
		// Only type 0 is mapped to this layout by getItemViewType.
		if (event.type == 0) {

			holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
			holder.contentIcon.loadResource(R.drawable.ic_landing_dark);

			// The title is placeholder_name_action with XX replaced by the display name and YY by
			// the type label; for type 0, YY becomes the has_landed string.
			holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
				.replace("XX", event.user.getDisplayName())
				.replace("YY", getTypeLabel(event.type)));
			holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
			holder.bigText.setText(event.airport);
			holder.smallText.setText(event.location);
		}
	}

	private void bindBigPicture(BigPictureViewHolder holder, CockpitEvent event) {
		switch (event.type) {
			// Type 4 (picture update): the big picture is the event's own picture. mediumText and
			// place are hidden because a recycled holder may still show them from a hangout or
			// place row.
			case 4: {

				holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
				holder.cockpitPicture.loadJson(event.getPictureJson(), R.drawable.profile_placeholder_rectangle);

				holder.contentIcon.loadResource(R.drawable.ic_camera);

				holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
					.replace("XX", event.user.getDisplayName())
					.replace("YY", getTypeLabel(event.type)));
				holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
				holder.mediumText.setVisibility(View.GONE);
				holder.place.setVisibility(View.GONE);
				break;
			}
			case 2:
			case 1: {

				holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
				// Hangout rows show the first picture of the hangout's place. mediumText carries
				// the hangout's own time, separate from the event time shown in date.
				holder.cockpitPicture.loadJson(event.hangout.place.getFirstPictureJson(), R.mipmap.placeholder_location);
				holder.contentIcon.loadResource(R.drawable.ic_hangout_dark);

				holder.nameAndContent.setText(getString(R.string.placeholder_name_action_at)
					.replace("XX", event.user.getDisplayName())
					.replace("YY", getTypeLabel(event.type))
					.replace("ZZ", event.hangout.place.name));
				holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
				holder.mediumText.setText(DateUtils.formatDate(event.hangout.datetime, LayoverApplication.instance.dateFormat));
				// Visibility is set again because a holder last bound to a type 3 or 4 row has
				// these lines hidden.
				holder.mediumText.setVisibility(View.VISIBLE);
				holder.place.setText(event.hangout.place.city);
				holder.place.setVisibility(View.VISIBLE);
				break;
			}
			case 3: {

				// Crashpads pass -2 to getTypeLabel instead of the event type, which selects
				// created_new_crashpad; other places use type 3's created_location label. Both
				// cases fill ZZ with the place name.
				if (event.place.isCrashpadType()) {

					holder.contentIcon.loadResource(R.drawable.ic_crashpad_dark_clipped);
					holder.cockpitPicture.loadJson(event.place.getFirstPictureJson(), R.mipmap.placeholder_crashpad);

					holder.nameAndContent.setText(getString(R.string.placeholder_name_action_at)
						.replace("XX", event.user.getDisplayName())
						.replace("YY", getTypeLabel(-2))
						.replace("ZZ", event.place.name));
				} else {

					holder.cockpitPicture.loadJson(event.place.getFirstPictureJson(), R.mipmap.placeholder_location);
					holder.contentIcon.loadResource(R.drawable.ic_location_dark);

					holder.nameAndContent.setText(getString(R.string.placeholder_name_action_at)
						.replace("XX", event.user.getDisplayName())
						.replace("YY", getTypeLabel(event.type))
						.replace("ZZ", event.place.name));
				}

				holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);

				holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
				// Place rows have no second time, so mediumText is hidden while the city is shown.
				holder.mediumText.setVisibility(View.GONE);
				holder.place.setText(event.place.city);
				holder.place.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private void bindMeta(MetaViewHolder holder, CockpitEvent event) {
		switch (event.type) {
			case 5: {

				holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
				holder.contentIcon.loadResource(R.drawable.ic_badge_new);

				holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
					.replace("XX", event.user.getDisplayName())
					.replace("YY", getTypeLabel(event.type)));
				// The status text is taken from the event's custom data entry 'status', and the
				// line is made visible again because type 7 rows hide it on the same layout.
				holder.profileStatus.setText(event.getCustomData("status").toString());
				holder.profileStatus.setVisibility(View.VISIBLE);
				holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
				break;
			}
			case 7: {

				holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
				holder.contentIcon.loadResource(R.drawable.ic_badge_new);

				holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
					.replace("XX", event.user.getDisplayName())
					.replace("YY", getTypeLabel(event.type)));
				holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
				// Hidden so that a holder recycled from a type 5 row does not keep showing that
				// user's status.
				holder.profileStatus.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void bindDate(DateViewHolder holder, CockpitEvent event) {
		// The birthday string fills both the YY label, through getTypeLabel(6), and the status
		// line.
		if (event.type == 6) {
			holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
			holder.contentIcon.loadResource(R.drawable.ic_profile_age);
			holder.titlePicture.loadResource(R.drawable.ic_profile_age);

			holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
				.replace("XX", event.user.getDisplayName())
				.replace("YY", getTypeLabel(event.type)));
			holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
			holder.profileStatus.setText(R.string.let_s_wish_a_happy_birthday);
		}
	}

	private void bindTitlePicture(TitlePictureViewHolder holder, CockpitEvent event) {
		if (event.type == 8) {

			holder.profilePicture.loadJson(event.user.getPictureJson(), R.drawable.profile_placeholder);
			holder.contentIcon.loadResource(R.drawable.ic_camera);

			// Logs the title image JSON through SessionManager before loading it. This picture is
			// loaded without a placeholder, unlike the other pictures.
			logEvent("titleImage", event.getTitleImageJson());
			holder.titlePicture.loadJson(event.getTitleImageJson());

			holder.nameAndContent.setText(getString(R.string.placeholder_name_action)
				.replace("XX", event.user.getDisplayName())
				.replace("YY", getTypeLabel(event.type)));
			holder.date.setText(DateUtils.formatDate(event.datetime, LayoverApplication.instance.dateFormat));
		}
	}

	/**
	 * Log entries are tagged with this class's simple name.
	 */
	private void logEvent(Object... objects) {
		SessionManager.log(getClass().getSimpleName(), objects);
	}

	/**
	 * Maps an event type to the label that fills YY in row titles. -2 is the crashpad marker
	 * passed from bindBigPicture, and any type without a case returns null instead of a string.
	 */
	private String getTypeLabel(int type) {
		int resourceId;
		switch (type) {
			case 6:
				resourceId = R.string.let_s_wish_a_happy_birthday;
				break;
			case 3:
				resourceId = R.string.created_location;
				break;
			case -2: // marker for a newly created crashpad
				resourceId = R.string.created_new_crashpad;
				break;
			case 1:
				resourceId = R.string.attending_hangout;
				break;
			case 2:
				resourceId = R.string.planning_hangout;
				break;
			case 0:
				resourceId = R.string.has_landed;
				break;
			case 7:
				resourceId = R.string.status_new_user_message;
				break;
			case 4:
				resourceId = R.string.updated_picture;
				break;
			case 5:
				resourceId = R.string.updated_status;
				break;
			case 8:
				resourceId = R.string.status_title_picture;
				break;
			default:
				return null;
		}
		return getString(resourceId);
	}
}

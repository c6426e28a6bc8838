/*
 * Shows a filtered list of nearby users and keeps the activity toolbar set up for this screen. On
 * create it registers for preference changes and sends one batched load for the logged-in user and
 * that user's distance list; the result fills allUsers and currentUser. Filtering copies matching
 * entries into visibleUsers, the list the adapter was built on, so it runs whenever data arrives,
 * the view is created or a filter preference changes. The listener registered in onCreate is
 * removed again in onDestroy.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ContactAdapter;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.model.UserDistance;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.List;

public class AviatorsFragment extends BaseFragment
    implements SessionManager.PreferenceListener, Callback {

  /**
   * Every entry from the last load, unfiltered; the filters read from here and never change it.
   */
  private final List<UserDistance> allUsers = new ArrayList<>();
  /**
   * The adapter holds this very list, so it is only changed in place (clear, add) and then
   * followed by notifyDataSetChanged.
   */
  private final ArrayList<UserDistance> visibleUsers = new ArrayList<UserDistance>();
  private final ContactAdapter adapter = new ContactAdapter(visibleUsers);
  /**
   * Stays null until the load returns; applyFilters and updateToolbar both treat null as not yet
   * loaded.
   */
  private User currentUser;

  /**
   * Uses the given view, or the fragment's own view when called with null from the load callback.
   * If no view exists yet it does nothing, and onCreateView calls it again once the view is
   * inflated, so whichever of load and view creation finishes last does the filtering.
   */
  private void refresh(@Nullable View view) {
    final View rootView = view != null ? view : getView();
    if (rootView == null) {
      return;
    }
    applyFilters();
    updateToolbar();
  }

  /**
   * Rebuilds visibleUsers from allUsers, reading the preferences afresh on each call.
   */
  private void applyFilters() {
    if(currentUser == null) {
      return;
    }
    visibleUsers.clear();
    final float maxDistance = SessionManager.instance.getDistance();
    final boolean showCrew = SessionManager.instance.isShowCrew();
    final boolean showMyType = SessionManager.instance.isShowMyType();
    final boolean showAirline = SessionManager.instance.isShowAirline();
    for(UserDistance user : allUsers) {
      // An entry is dropped when any active filter fails: its distance times 1000 exceeds the
      // stored limit; with showCrew, its user id is not in currentUser.friendIds; with showMyType
      // or showAirline, the position or airline ids differ. Example: with the default limit 15000
      // and no flags set, distance 12.5 gives 12500 and stays, while 16 gives 16000 and is
      // skipped.
      if(user.distance * 1000 > maxDistance
          || showCrew && !currentUser.friendIds.contains(user.user.id)
          || showMyType && currentUser.positionId != user.user.positionId
          || showAirline && currentUser.airlineId != user.user.airlineId) {
        continue;
      }
      visibleUsers.add(user);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Pushes this screen's toolbar setup to the hosting activity, which must be a MainActivity for
   * the cast to succeed. It is called on resume, after each refresh and from onConfirm, so the
   * profile picture appears once currentUser has loaded.
   */
  private void updateToolbar() {
    ((MainActivity) getActivity())
        .applyFragmentConfig(this, new ViewConfig()
            .setTitleImageRes(R.drawable.logo_large)
            .setSecondaryImageButtonClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                getActivity().onBackPressed();
              }
            })
            .setLeftProfileImageRes(
                currentUser == null || currentUser.getPictureJson() == null
                    ? R.mipmap.placeholder_profilebackground : -1)
            .setLeftProfilePicture(currentUser == null || currentUser.getPictureJson() == null
                    ? null : currentUser.getPictureJson())
            .setProfileImageClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ((MainActivity) getActivity())
                    .showFragment( ProfileFragment.newInstance(SessionManager.instance.getUserId()),
                        2);
              }
            })
            .setImageButtonIconRes(R.drawable.ic_settings)
            .setClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ((MainActivity) getActivity())
                    .showFragment(SettingsFragment.newInstance(),
                        1);
              }
            }));
  }

  @Override
  public void onConfirm() {
    updateToolbar();
  }

  /**
   * Only the four filter keys trigger refiltering; any other key is ignored.
   */
  @Override
  public void onPreferenceChanged(String key) {
    if(key.equals("distance") || key.equals("showCrew") || key.equals("showMyType")
        || key.equals("showAirline")) {
      applyFilters();
    }
  }

  @Override
  public void onCancel() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SessionManager.instance.addListener(this);
    // Each ApiRequest names a path under the logged-in user's usersById entry. The first six
    // select fields of every usersByDistance entry and of its nested user, airline, picture sizes,
    // gender and position; the rest select the user's own position, airline, picture and the
    // friend and position ids that the filters compare against.
    load(new QueryListener() {
      @Override
      public void onResult(ApiResponses responses) {
        // Cleared first so that a repeated result replaces the entries instead of appending to
        // them.
        allUsers.clear();
        allUsers.addAll(responses.getList(allUsers, UserDistance.class, "usersById", SessionManager.instance.getUserId(), "usersByDistance"));
        currentUser = responses.getObject(User.class, "usersById", SessionManager.instance.getUserId());
        // Null means use getView(), which is still null if this result arrives before
        // onCreateView.
        refresh(null);
      }

      @Override
      public void onError(Exception exception) {
        exception.printStackTrace();
      }
    }, new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "info", ApiRequest.fields("distance", "_id")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "user",
            ApiRequest.fields("_id", "firstname", "lastname", "status", "lastLocationUpdate", "locationName",
                "friendIds", "positionId", "isOnline")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "user", "airline", ApiRequest.fields("_id")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "user", "picture", "size", ApiRequest.fields("original", "tiny", "small")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "user", "gender", ApiRequest.fields("_id", "name")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "usersByDistance",
            "user","position", "_id"),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "position", ApiRequest.fields("name", "_id")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "airline", ApiRequest.fields("_id", "name")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            "picture", "size", ApiRequest.fields("original", "tiny", "small")),
        new ApiRequest("usersById", SessionManager.instance.getUserId(),
            ApiRequest.fields("friendIds", "positionId", "_id"))
    );
  }

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_aviators, container, false);
    final RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recyclerview);
    rv.setHasFixedSize(true);
    rv.setAdapter(adapter);
    // Embeds the settings child fragment in settings_container, without animation.
    FragmentReplacer.replace(R.id.settings_container, getChildFragmentManager(), getContext(),
        AviatorsSettingsFragment.newInstance(),
        "settings_container", false, FragmentReplacer.AnimationType.NO_ANIMATION, -1, (View[])null);
    // Filters right away in case the load finished before the view existed.
    refresh(rootView);
    return rootView;
  }

  @Override
  public void onDestroy() {
    // Pairs with addListener in onCreate; SessionManager keeps listeners in a plain list, so
    // without this the destroyed fragment would still receive filter changes.
    SessionManager.instance.removeListener(this);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    updateToolbar();
  }
}

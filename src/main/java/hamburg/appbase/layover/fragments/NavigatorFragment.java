/*
 * Shows places on a Google map and in a list, and keeps the two in sync. onCreate loads the user's
 * profile, the place categories and the user's places ordered by distance. selectPlaceType filters
 * those places into visiblePlaces, which the list adapter and updateMarkers both read. GPS fixes
 * move the camera and re-sort the list only while followMyLocation is on. A category pick, a
 * search or a camera move turns it off, and the clear and own-location buttons turn it back on. A
 * typed search is geocoded, the server is asked for nearby place ids, and those places' details
 * then replace visiblePlaces until the search is cleared.
 */
package hamburg.appbase.layover.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.ChangeBounds;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.LocationAdapter;
import hamburg.appbase.layover.geocoding.GeocodingClient;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.PlaceCategory;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views.CustomFabMenu;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for every event it handles: view clicks, map camera moves, info-window clicks,
 * map readiness, fab menu clicks, Callback confirm and cancel, and GPS fixes.
 */
public class NavigatorFragment extends BaseFragment implements View.OnClickListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, CustomFabMenu.FabMenuClickListener, Callback, GpsHelper.LocationListener {
    /**
     * The full place list from the last onCreate load. It is the source that category filtering
     * and resetSearch copy from.
     */
    private final List<Place> allPlaces = new ArrayList<>();
    /**
     * The one list the adapter was built with, so it is only ever mutated in place and refreshed
     * with notifyDataSetChanged. The markers are drawn from it too.
     */
    private final ArrayList<Place> visiblePlaces = new ArrayList<>();
    /**
     * After loading, index 0 always holds the synthetic "All" category with id -2. The positions
     * in the filter dialog match these indices.
     */
    private final ArrayList<PlaceCategory> placeTypes = new ArrayList<>();
    /**
     * Ids returned by getNearLocations for the current search. They are the keys for both
     * placesById requests.
     */
    private final ArrayList<Integer> placeIds = new ArrayList<>();
    private final LocationAdapter placesAdapter = new LocationAdapter(visiblePlaces);
    private JSONObject myLocationResult;
    private JSONObject searchLocationResult;
    /**
     * The first geocoding hit of the most recent search.
     */
    private GeocodingClient.PlaceResult lastSearchResult;
    private int placeTypeIndex = 0;
    private CustomFontEditText searchField;
    /**
     * Non-null while a search is active. loadNearLocations drops its results when this is null,
     * and onSaveInstanceState persists it.
     */
    private LatLng searchLatLng;
    private PictureView filterButton;
    private Location lastLocation;
    private String navigatorHint;
    private CustomFabMenu fabMenu;
    private PictureView fullscreenButton;
    private PictureView fullscreenExitButton;
    private PictureView clearButton;
    private boolean fullscreen = false;
    private ConstraintLayout constraintLayout;
    /**
     * Maps each place marker to its Place so onInfoWindowClick can open the matching detail
     * screen. It is rebuilt on every redraw.
     */
    private Map<Marker, Place> markerPlaces = new HashMap<>();
    private GoogleMap map = null;
    /**
     * The three sets are cloned from the inflated layout in onCreateView. The fullscreen set
     * differs only in how the map is constrained.
     */
    private ConstraintSet normalConstraints = new ConstraintSet();
    private ConstraintSet fullscreenConstraints = new ConstraintSet();
    private ConstraintSet mapConstraints = new ConstraintSet();
    /**
     * The in-flight placesById lookup. It is disposed when a newer search starts and in onDestroy.
     */
    private ApiClient.Disposable placesRequest;
    /**
     * The last getNearLocations response; its "placeIds" array is what loadNearLocations reads.
     */
    private JSONObject nearLocations = null;
    /**
     * Gates both moveCamera and onLocationChanged. It is turned off by a category pick, a search
     * and onCameraMove(). It is turned on again by the clear and own-location buttons.
     */
    private boolean followMyLocation = true;
    /**
     * Zoom level used for every camera move.
     */
    private static float defaultZoom = 15;
    /**
     * Static, so it is shared by all instances and is never set back to true here. Only the first
     * moveCamera in the process animates slowly.
     */
    private static boolean initialMove = true;
    private User userProfile;
    private View ownLocationButton;

    /**
     * An index of -1, or one past the loaded categories, is ignored, which makes calls before
     * loading harmless.
     */
    private void selectPlaceType(int index) {
        if (index == -1 || index >= placeTypes.size()) {
            return;
        }

        PlaceCategory placeCategory = placeTypes.get(index);
        log("selected type index", index, "type", placeCategory.name, placeCategory.id);

        visiblePlaces.clear();

        for (int i = 0; i < allPlaces.size(); i++) {
            // Category id -2 ("All") keeps every place. For example, with categories [All(-2),
            // Food(3)], index 1 keeps only places whose typeId is 3.
            if (allPlaces.get(i).typeId == placeCategory.id || placeCategory.id == -2) {
                if (allPlaces.get(i) != null)
                    visiblePlaces.add(allPlaces.get(i));
            }
        }

        // Stored so updateTypeImage and onSaveInstanceState use the new pick.
        placeTypeIndex = index;
        updateTypeImage();

        // Redraws markers and the list from the freshly filtered visiblePlaces.
        updateLayout(null);
    }

    /**
     * Does nothing until onMapReady has stored the map, and nothing while following is off.
     * Callers that need the move must enable following first.
     */
    private void moveCamera(LatLng where) {
        if (map != null && followMyLocation) {
            // The first move takes 1000 ms. After it, initialMove is false and every later move
            // uses 1 ms, which is effectively a jump.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(where, defaultZoom), initialMove ? 1000 : 1, null);
            initialMove = false;
        }
    }

    /**
     * Centres on the geocoded point, then asks the server for places near it. The response is
     * stored and handed to loadNearLocations. Request and JSON failures are only printed, and the
     * visible places stay unchanged.
     */
    private void showSearchResult(GeocodingClient.PlaceResult result) {
        moveCamera(result.toLatLng());

        try {
            JSONObject data = new JSONObject();
            data.put("lat", result.latitude);
            data.put("lng", result.longitude);

            SessionManager.instance.connection.request(new ApiRequest("getNearLocations"), data)
                    .done(new org.jdeferred.DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            nearLocations = (JSONObject) result;
                            loadNearLocations();
                        }
                    })
                    .fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception error) {
                            error.printStackTrace();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the whole map and draws it again. It adds the device dot when a fix is known, then
     * one marker per place that has a location. Places without a location get no marker and no
     * markerPlaces entry.
     */
    private void updateMarkers(List<Place> places) {
        log("update markers");
        if (this.map != null) {
            // map.clear() also removes the old device dot and makes every previous Marker key
            // stale, which is why markerPlaces is emptied below.
            map.clear();

            if (lastLocation != null) {
                map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                        .title("me")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_dot))
                );
            }
            if (markerPlaces != null) {
                markerPlaces.clear();

                for (int i = 0; i < places.size(); i++) {
                    Place place = places.get(i);
                    if (place.location != null) {
                        MarkerOptions options = new MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .position(new LatLng(place.location.getLatitude(), place.location.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(PlaceCategory.getMapIconRes(place.typeId)))
                                .snippet(place.typeName)
                                .title(place.name);

                        // The Marker returned by addMarker is the key, so the lookup in
                        // onInfoWindowClick matches the exact object the map reports.
                        markerPlaces.put(map.addMarker(options), place);
                    }
                }
            }
        }
    }

    /**
     * Tags every log entry with the class's simple name.
     */
    private void log(Object... o) {
        SessionManager.log(this.getClass().getSimpleName(), o);
    }

    /**
     * onCreateView passes its new view explicitly because getView() is still null until it
     * returns. Later callers pass null, and the call becomes a no-op once no view exists, for
     * example when a load result arrives after the view is gone.
     */
    private void updateLayout(View view) {
        view = view != null ? view : getView();

        if (view == null) {
            return;
        }
        updateMarkers(visiblePlaces);
        updateActionBar();

        // Gives the adapter the current fix for its distance display.
        if (lastLocation != null) {
            placesAdapter.setLocation(lastLocation);
        }
        placesAdapter.notifyDataSetChanged();
        // In landscape, the map takes the width-based ratio from mapConstraints and the fullscreen
        // toggle is hidden. In portrait, the normal constraint set is applied and the toggle is
        // shown.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            mapConstraints.setDimensionRatio(R.id.map, getResources().getString(R.string.small_map_w_ratio));
            mapConstraints.applyTo(constraintLayout);
            fullscreenButton.setVisibility(View.GONE);
        } else {
            // ConstraintSet addresses children by id, so any child without one gets a generated id
            // before a set is applied.
            for (int i = 0; i < constraintLayout.getChildCount(); i++) {
                if (constraintLayout.getChildAt(i).getId() == View.NO_ID) {
                    constraintLayout.getChildAt(i).setId(View.generateViewId());
                }
            }
            mapConstraints.setDimensionRatio(R.id.map, getResources().getString(R.string.small_map_h_ratio));
            normalConstraints.applyTo(constraintLayout);
            fullscreenButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts visiblePlaces by ascending distance in metres to lastLocation. Without a fix it leaves
     * the order untouched. Every place needs a non-null location here.
     */
    private void sortByDistance() {
        if (lastLocation != null) {
            Collections.sort(visiblePlaces, new Comparator<Place>() {
                public int compareDistance(Place left, Place right) {
                    // The float difference is truncated to int, so places less than a metre apart
                    // compare as equal. For example, 120.7 m against 120.2 m gives (int) 0.5 = 0.
                    return (int) (left.location.distanceTo(lastLocation) - right.location.distanceTo(lastLocation));
                }

                @Override
                public int compare(Place left, Place right) {
                    return compareDistance(left, right);
                }
            });
        }
    }

    /**
     * Turns the stored getNearLocations response into a placesById lookup. It refills placeIds,
     * cancels any earlier lookup and requests the places plus their types. A missing or malformed
     * "placeIds" array is caught and printed before the request is sent.
     */
    private void loadNearLocations() {
        if (nearLocations != null) {
            try {
                JSONArray jsonArray = nearLocations.getJSONArray("placeIds");

                placeIds.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    placeIds.add(jsonArray.getInt(i));
                }

                // Disposing the previous lookup keeps an older search's response from landing
                // after, and overwriting, a newer one.
                if (placesRequest != null) {
                    placesRequest.dispose();
                }

                placesRequest = request(new QueryListener() {
                            @Override
                            public void onResult(ApiResponses data) {
                                // A search cleared in the meantime keeps the places resetSearch shows.
                                if (searchLatLng == null) {
                                    return;
                                }
                                visiblePlaces.clear();
                                // Replaces the list with the looked-up places. The selected
                                // category is not reapplied to them.
                                visiblePlaces.addAll(data.getList(visiblePlaces, Place.class, "placesById", placeIds));
                                updateLayout(null);
                            }

                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                            }
                        },
                        new ApiRequest("placesById", placeIds, ApiRequest.fields("_id", "name", "discount", "averageRating", "location", "isCrashpad")),
                        new ApiRequest("placesById", placeIds, "type", ApiRequest.fields("_id", "iconId")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the selected category's icon on the filter button. Before categories load the list is
     * empty, so index 0 >= size 0 and nothing changes.
     */
    private void updateTypeImage() {
        if (placeTypeIndex == -1 || placeTypeIndex >= placeTypes.size()) {
            return;
        }
        PlaceCategory placeCategory = placeTypes.get(placeTypeIndex);
        filterButton.setImageResource(placeCategory.getIconRes());
    }

    /**
     * Ends a search. Clearing searchLatLng makes any placesById result still in flight be dropped.
     */
    private void resetSearch() {
        this.searchLocationResult = null;

        visiblePlaces.clear();
        // Restores every loaded place without reapplying the selected category.
        visiblePlaces.addAll(allPlaces);

        if (searchLatLng != null) {
            searchLatLng = null;
        }

        updateLayout(null);
    }

    /**
     * Re-enables following and recentres on the last known fix once the map is ready. resetSearch
     * then redraws the markers through updateLayout.
     */
    private void clearSearch() {
        followMyLocation = true;
        searchField.setText("");
        // Restores the default prompt after a search result name was shown as the hint.
        searchField.setHint(getString(R.string.type_here));

        if (lastLocation != null && map != null) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .title("me")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_dot))
            );
            // This move takes effect only because followMyLocation was set to true at the top of
            // the method.
            moveCamera(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
        resetSearch();
    }

    /**
     * Flips the flag and switches between the normal and fullscreen constraint sets. The
     * fullscreen set pins the map's bottom to the parent and drops its ratio.
     */
    private void toggleFullscreen() {
        this.fullscreen = !fullscreen;

        Transition transition = new ChangeBounds();
        transition.setDuration(200);
        transition.setInterpolator(new AnticipateOvershootInterpolator());
        // Must run before applyTo so the bounds change is captured and animated. The animation
        // lasts 200 ms and overshoots slightly at the end.
        TransitionManager.beginDelayedTransition(constraintLayout, transition);

        (fullscreen ? fullscreenConstraints : normalConstraints)
                .applyTo(constraintLayout);
    }

    /**
     * Plays a 256 ms entrance. The fab menu slides up from 128 px below. The search field and the
     * filter, clear and own-location buttons drop in by the search field's height. The fullscreen
     * button rises by its own height while fading in.
     */
    private void animateEntrance() {
        fabMenu.setTranslationY(128);
        fabMenu.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);

        searchField.setTranslationY(-searchField.getHeight());
        searchField.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);

        clearButton.setTranslationY(-searchField.getHeight());
        clearButton.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);

        filterButton.setTranslationY(-searchField.getHeight());
        filterButton.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);

        ownLocationButton.setTranslationY(-searchField.getHeight());
        ownLocationButton.animate()
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);

        fullscreenButton.setAlpha(0);
        fullscreenButton.setTranslationY(fullscreenButton.getHeight());
        fullscreenButton.animate()
                .translationY(0)
                .alpha(1)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(256);
    }

    /**
     * Configures the host's action bar only once the profile has loaded; the host must be
     * MainActivity. The bar gets the logo, a back action, the profile picture or a placeholder
     * when there is no picture JSON, a profile shortcut and a settings button.
     */
    private void updateActionBar() {
        if (userProfile != null) {
            ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                    .setTitleImageRes(R.drawable.logo_large)
                    .setSecondaryImageButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().onBackPressed();
                        }
                    })
                    .setLeftProfilePicture(userProfile != null && userProfile.getPictureJson() != null ? userProfile.getPictureJson() : null)
                    .setLeftProfileImageRes(userProfile != null && userProfile.getPictureJson() != null ? -1 : R.mipmap.placeholder_profilebackground)
                    .setProfileImageClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(SessionManager.instance.getUserId()), 6);
                        }
                    })
                    .setImageButtonIconRes(R.drawable.ic_settings)
                    .setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).showFragment(SettingsFragment.newInstance(), 1);
                        }
                    }));
        }
    }

    /**
     * On confirmation it refreshes the bar, replays the entrance animation and registers for GPS
     * updates.
     */
    @Override
    public void onConfirm() {
        updateActionBar();
        animateEntrance();
        // Passes 12 when the session allows foreground GPS use, otherwise 14.
        GpsHelper.INSTANCE.addListenerWithPermission(this, (MainActivity) getActivity(), getContext(), SessionManager.instance.isUseGpsForeground() ? 12
                : 14);
    }

    /**
     * While following is off, fixes are dropped completely. Neither lastLocation nor the session's
     * location is updated, so the list keeps its old distances.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!followMyLocation) {
            return;
        }

        lastLocation = location;
        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
        // Markers are redrawn before sorting. Sorting only reorders the list, not the marker set.
        updateMarkers(visiblePlaces);
        sortByDistance();
        placesAdapter.setLocation(lastLocation);
        placesAdapter.notifyDataSetChanged();

        // Only fixes accepted while following reach the session.
        SessionManager.instance.updateLocation(location);
    }

    /**
     * Both the label and the button of each fab item lead to the same edit screen.
     */
    @Override
    public void onFabClicked(View v) {
        switch (v.getId()) {
            case R.id.text_first:
            case R.id.fab_first:
                ((MainActivity) getActivity()).showFragment(CrashpadEditFragment.newInstance(-1), 2);
                break;

            case R.id.text_second:
            case R.id.fab_second:
                ((MainActivity) getActivity()).showFragment(LocationEditFragment.newInstance(-1), 2);
                break;
        }
    }

    /**
     * Stores the map and wires its listeners, then replays the last known fix. That fix is this
     * fragment's own, or else GpsHelper's, so the camera can centre.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setOnInfoWindowClickListener(this);
        this.map.setOnCameraMoveListener(this);

        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        } else {
            Location gpsLocation = GpsHelper.INSTANCE.getLastLocation();
            if (gpsLocation != null) {
                onLocationChanged(gpsLocation);
            }
        }
        // Draws the markers even when following is off, where onLocationChanged would have
        // returned early.
        updateMarkers(visiblePlaces);
        placesAdapter.setLocation(lastLocation);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        final Place place = markerPlaces.get(marker);

        if (place != null && getView() != null) {
            // Posting runs the screen switch on the view's next message pass, after the map
            // callback has returned.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).showFragment(place.isCrashpad ? CrashpadDetailFragment.newInstance(place.id) : LocationDetailFragment.newInstance(place.id), 1);
                }

            });
        }
    }

    /**
     * Stops GPS updates when the confirmation is cancelled.
     */
    @Override
    public void onCancel() {
        GpsHelper.INSTANCE.removeListener(this);
    }

    /**
     * Detaches the GoogleMap.OnCameraMoveListener set in onMapReady and stops following the GPS position.
     */
    @Override
    public void onCameraMove() {
        // onMapReady is the only place the listener is attached. Once detached, later camera moves
        // have no effect, and following changes only through the buttons, searches and category
        // picks.
        this.map.setOnCameraMoveListener(null);
        this.followMyLocation = false;
    }

    /**
     * Routes clicks for the buttons registered in onCreateView.
     */
    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();

        switch (v.getId()) {
            case R.id.clear:
                clearSearch();
                break;

            case R.id.filter:
                DialogFragment dialog = new FilterDialogFragment();
                ArrayList<String> types = new ArrayList<>();

                for (PlaceCategory category : placeTypes) {
                    types.add(category.name);
                }
                // Names are added in placeTypes order with "All" first, so the dialog's clicked
                // position is also a placeTypes index.
                args.putStringArrayList("placeTypes", types);

                dialog.setArguments(args);
                // The dialog reaches back through getTargetFragment, so the target must be this
                // fragment.
                dialog.setTargetFragment(this, 77);
                dialog.show(getFragmentManager(), "dialog");
                break;

            // The two fullscreen buttons swap visibility so only the one matching the current mode
            // is shown.
            case R.id.fullscreen:
                toggleFullscreen();
                fullscreenExitButton.setVisibility(View.VISIBLE);
                fullscreenButton.setVisibility(View.GONE);
                break;

            case R.id.fullscreen_exit:
                toggleFullscreen();
                fullscreenExitButton.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.VISIBLE);
                break;

            case R.id.use_own_location:
                // Without a fix it only re-enables following, and the next accepted GPS fix then
                // moves the camera.
                followMyLocation = true;
                if (lastLocation != null) {
                    moveCamera(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
                break;
        }
    }

    /**
     * Restores the category index written by onSaveInstanceState. The -1 default marks a missing
     * key.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("currentPlaceTypeIndex", -1) != -1) {
                placeTypeIndex = savedInstanceState.getInt("currentPlaceTypeIndex");
            }
        }
    }

    /**
     * Restores saved search state, then starts the main load whose result fills the profile, the
     * categories and the places.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            log("savedInstanceState savedInstanceState not null");
            try {
                if (savedInstanceState.getString("mylocationresult") != null) {
                    this.myLocationResult = new JSONObject(savedInstanceState.getString("mylocationresult"));
                }
                if (savedInstanceState.getString("searchlocationresult") != null) {
                    this.searchLocationResult = new JSONObject(savedInstanceState.getString("searchlocationresult"));
                }
                if (savedInstanceState.getString("navigatorhint") != null) {
                    this.navigatorHint = savedInstanceState.getString("navigatorhint");
                }
                // A default of -1 marks a missing key. Latitude and longitude are saved together,
                // so the longitude is read without its own check.
                if (savedInstanceState.getDouble("searchLocationLat", -1) != -1) {
                    this.searchLatLng = new LatLng(savedInstanceState.getDouble("searchLocationLat"), savedInstanceState.getDouble("searchLocationLng"));
                    moveCamera(searchLatLng);
                }
                // current place type id
                if (savedInstanceState.getInt("cPlaceTypeId", -1) != -1) {
                    placeTypeIndex = savedInstanceState.getInt("cPlaceTypeId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One batched load of five requests: the profile picture sizes, the user's places by
        // distance with their types, the location name and all place types.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses data) {
                userProfile = data.getObject(User.class, "usersById", SessionManager.instance.getUserId());
                placeTypes.clear();
                // The synthetic "All" entry always sits at index 0, and selectPlaceType treats its
                // id -2 as matching every place.
                placeTypes.add(new PlaceCategory(-2, "All"));
                placeTypes.addAll(data.getList(placeTypes, PlaceCategory.class, "allPlaceTypes"));

                allPlaces.clear();
                // Places are read from under the user's placesByDistance path.
                allPlaces.addAll(data.getList(allPlaces, Place.class, "usersById", SessionManager.instance.getUserId(), "placesByDistance"));

                updateLayout(null);

                // Repeats the move for a restored search, then stops following so GPS fixes do not
                // pull the camera back.
                if (searchLatLng != null) {
                    moveCamera(searchLatLng);
                    followMyLocation = false;
                }
                // Reapplies the saved category, which is index 0 ("All") by default.
                selectPlaceType(placeTypeIndex);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        },
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "picture", "size", ApiRequest.fields("original", "middle", "small")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "placesByDistance", ApiRequest.fields("_id", "name", "discount", "averageRating", "location", "isCrashpad")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "placesByDistance", "type", ApiRequest.fields("_id", "iconId")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "locationName"),
                new ApiRequest("allPlaceTypes", ApiRequest.fields("_id", "name"))
        );
    }

    /**
     * Inflates the layout and wires the list, the buttons and the search field. It also attaches a
     * map fragment, prepares the constraint sets, then animates and lays out the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigator, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(placesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        fabMenu = view.findViewById(R.id.fab_menu);
        fabMenu.setFabMenuClickListener(this);

        filterButton = view.findViewById(R.id.filter);
        filterButton.setOnClickListener(this);

        searchField = view.findViewById(R.id.search);

        clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN starts a search and is consumed. Other keys
                // return false so the field still receives them.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Geocodes the trimmed text. Only the success path is handled, so a failed
                    // lookup changes nothing.
                    GeocodingClient
                            .geocodeAddress(searchField.getText().toString().trim())
                            .done(new org.jdeferred.DoneCallback<List<GeocodingClient.PlaceResult>>() {
                                @Override
                                public void onDone(List<GeocodingClient.PlaceResult> result) {
                                    lastSearchResult = result.get(0);
                                    // The hint shows the found place's name, or navigatorHint when
                                    // the name is empty. The text is cleared so that hint becomes
                                    // visible.
                                    searchField.setHint(lastSearchResult.name.isEmpty() ? navigatorHint : lastSearchResult.name);
                                    searchField.setText("");
                                    // Following is on for showSearchResult's own moveCamera, so
                                    // every search moves the map, and off after it: from here on,
                                    // GPS updates no longer pull the camera back to the device position.
                                    followMyLocation = true;
                                    showSearchResult(lastSearchResult);
                                    followMyLocation = false;
                                    // Marks the search as active. loadNearLocations checks this
                                    // before replacing the list, and onSaveInstanceState persists
                                    // it.
                                    searchLatLng = lastSearchResult.toLatLng();
                                }
                            });
                    ((MainActivity) getActivity()).hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // A new SupportMapFragment is placed in the map container through the child fragment
        // manager only when none is found under that id. The map then arrives in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            mapFragment = SupportMapFragment.newInstance();

            transaction.replace(R.id.map, mapFragment).commit();
            mapFragment.getMapAsync(this);
        }

        ownLocationButton = view.findViewById(R.id.use_own_location);
        ownLocationButton.setOnClickListener(this);

        fullscreenButton = view.findViewById(R.id.fullscreen);
        fullscreenButton.setOnClickListener(this);

        fullscreenExitButton = view.findViewById(R.id.fullscreen_exit);
        fullscreenExitButton.setOnClickListener(this);

        constraintLayout = view.findViewById(R.id.constraintLayout);
        // The normal set is the layout as inflated.
        normalConstraints.clone(constraintLayout);
        fullscreenConstraints.clone(constraintLayout);
        // Tying the map's bottom to the parent and clearing its ratio lets it fill the screen in
        // fullscreen mode.
        fullscreenConstraints.connect(R.id.map, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        fullscreenConstraints.setDimensionRatio(R.id.map, "");
        // Used by updateLayout to change only the map's ratio.
        mapConstraints.clone(constraintLayout);

        animateEntrance();
        updateLayout(view);

        return view;
    }

    /**
     * Disposes any pending placesById lookup before destruction.
     */
    @Override
    public void onDestroy() {
        if (placesRequest != null) {
            placesRequest.dispose();
        }
        super.onDestroy();
    }

    /**
     * GPS updates are registered in onResume and removed here, so fixes arrive only while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        GpsHelper.INSTANCE.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBar();

        GpsHelper.INSTANCE.addListenerWithPermission(this, (MainActivity) getActivity(), getContext(), SessionManager.instance.isUseGpsForeground() ? 12
                : 14);
        // Re-shows the category icon, which matters after a restore changed placeTypeIndex.
        updateTypeImage();
    }

    /**
     * Writes the location result, the search position, the search result and the category index.
     * onCreate and onViewStateRestored read these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState called");
        if (myLocationResult != null) {
            outState.putString("mylocationresult", myLocationResult.toString());
        }
        if (searchLatLng != null) {
            outState.putDouble("searchLocationLng", searchLatLng.longitude);
            outState.putDouble("searchLocationLat", searchLatLng.latitude);
        }
        if (searchLocationResult != null) {
            outState.putString("searchlocationresult", searchLocationResult.toString());
        }

        outState.putInt("currentPlaceTypeIndex", placeTypeIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Lists the category names passed in the "placeTypes" argument and applies the pick to the
     * target NavigatorFragment.
     */
    public static class FilterDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            adapter.addAll(getArguments().getStringArrayList("placeTypes"));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.navigator_filter)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((NavigatorFragment) getTargetFragment()).followMyLocation = false;
                            ((NavigatorFragment) getTargetFragment()).selectPlaceType(which);
                        }
                    });
            // Each tap turns following off, then filters. For example, position 0 shows every
            // place.
            return builder.create();
        }
    }
}

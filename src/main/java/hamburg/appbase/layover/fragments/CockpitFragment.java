/*
 * Shows the signed-in user's cockpit events in a staggered grid and keeps the toolbar in step with
 * the user's profile picture. loadData sends one batched query for the user and the first pageSize
 * events. Its result callback refills the items list in place, sorts it and asks the adapter to
 * redraw. The adapter was built on that same list, so it sees every change. Scrolling the last
 * loaded event fully into view raises pageSize by ten and reloads the whole range from zero, and
 * each new load disposes the previous request first.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.CockpitAdapter;
import hamburg.appbase.layover.model.CockpitEvent;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.ItemList;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.Collections;

public class CockpitFragment extends BaseFragment implements Callback {
    /**
     * Owned by this fragment and handed to the adapter at construction; it is cleared and
     * refilled, never replaced, so the adapter always points at the current data.
     */
    private final ArrayList<CockpitEvent> items = new ArrayList<CockpitEvent>();
    private final CockpitAdapter adapter = new CockpitAdapter(items);
    /**
     * Handle of the request in flight, or null before the first load; kept so a newer load,
     * onCancel or onDestroy can dispose it.
     */
    private ApiClient.Disposable loadRequest;
    /**
     * Static, so the grown page size is shared by every instance of this fragment and outlives it;
     * it starts at 10 and rises by 10 per extra page.
     */
    private static int pageSize = 10;
    private User user;

    /**
     * onCreateView passes the freshly inflated root, because getView() is still null there; result
     * callbacks pass null, which falls back to getView() and skips the redraw when no view exists.
     */
    private void refreshList(View view) {
        if ((view == null ? getView() : view) == null) return;
        adapter.notifyDataSetChanged();
        updateToolbar();
    }

    private void logDebug(Object... args) {
        SessionManager.log(getClass().getSimpleName(), args);
    }

    private void loadData() {
        // Dispose the older request so its late result cannot overwrite the list built from this
        // one.
        if (loadRequest != null) loadRequest.dispose();
        setLoading(true);
        // Each reload asks again for the full range starting at 0, not just the next page.
        ItemList<Integer> limit = ApiRequest.range(0, pageSize);
        // Every path starts at usersById and the current user id; paths under cockpitEvents all
        // carry the same limit, so the nested picture, user, place and hangout fields come back
        // for the same set of events.
        loadRequest = request(new QueryListener() {
            @Override
            public void onResult(ApiResponses data) {
                logDebug("data", data);

                // Clear before addAll so a reload with a larger range replaces the earlier events
                // instead of appending them a second time.
                items.clear();
                items.addAll(data.getList(items, CockpitEvent.class, "usersById", SessionManager.instance.getUserId(), "cockpitEvents"));
                // Kept for updateToolbar, which refreshList calls next to choose between the
                // user's picture and the placeholder.
                user = data.getObject(User.class, "usersById", SessionManager.instance.getUserId());

                // Collections.sort uses the natural ordering, so CockpitEvent must be Comparable.
                Collections.sort(items);
                logDebug(items.size());
                // Passing null lets a result that arrives before onCreateView, or after the view
                // is gone, fill items without touching views.
                refreshList(null);

                setLoading(false);
            }

            @Override
            public void onError(Exception exception) {
                // On failure the list keeps its previous contents; only the loading state is
                // reset.
                exception.printStackTrace();
                setLoading(false);
            }
        }, new ApiRequest("usersById", SessionManager.instance.getUserId(), "picture", "size", ApiRequest.fields(new String[]{"original", "large", "middle", "small"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), ApiRequest.fields(new String[]{"_id"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, ApiRequest.fields(new String[]{"location", "type", "airport"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, ApiRequest.fields(new String[]{"time", "customData"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "picture", "size", ApiRequest.fields(new String[]{"original", "middle", "small", "large"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "titleImage", "size", ApiRequest.fields(new String[]{"original", "middle", "small", "large"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "user", ApiRequest.fields(new String[]{"_id", "firstname", "lastname", "status"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "user", "picture", "size", ApiRequest.fields(new String[]{"original", "middle", "small", "large"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "place", ApiRequest.fields(new String[]{"_id", "name", "city"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "place", "pictures", "size", ApiRequest.fields(new String[]{"original", "middle", "small", "large"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "place", "type", ApiRequest.fields(new String[]{"name", "_id"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "place", "isCrashpad"),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "hangout", ApiRequest.fields(new String[]{"_id", "time", "title"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "hangout", "place", ApiRequest.fields(new String[]{"_id", "name", "street", "city"})),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "cockpitEvents", limit, "hangout", "place", "pictures", "size", ApiRequest.fields(new String[]{"original", "small", "middle", "large"}))
        );

    }

    /**
     * Example: 1080 px wide, density 3, 48 px margin gives (1080 - 96) / 3 = 328 dp, which rounds
     * to 1 column. 2560 px at density 2 gives about 1248 dp, which rounds to 4 and is capped to 3.
     * Below 150 dp of usable width the rounding yields 0, which is raised to 1.
     */
    private int computeColumnCount() {
        // The margin is applied on both sides of the grid, hence gridPadding * 2 below.
        int gridPadding = (int) getResources().getDimension(R.dimen.cockpit_grid_margin);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Dividing pixels by the display density converts the usable width to dp.
        float dpWidth = (outMetrics.widthPixels - gridPadding * 2) / density;
        // one column per 300 dp of usable width, at least one, at most three
        int columns = Math.round(dpWidth / 300f);
        return Math.min(Math.max(columns, 1), 3);
    }

    private void updateToolbar() {
        logDebug("setupAction", user != null, user != null && user.getPictureJson() != null);

        ViewConfig config = new ViewConfig();
        config.setTitleImageRes(R.drawable.logo_large)
                .setSecondaryImageButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
        config.setProfileImageClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(SessionManager.instance.getUserId()), 6);
                    }
                })
                .setImageButtonIconRes(R.drawable.ic_settings)
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showFragment(SettingsFragment.newInstance(), 1);
                    }
                });

        // With no user or no picture JSON the placeholder resource is set; otherwise the user's
        // picture JSON is passed on.
        if (user == null || user.getPictureJson() == null) {
            config.setLeftProfileImageRes(user == null || user.getPictureJson() == null ? R.mipmap.placeholder_profilebackground : -1);
        } else {
            config.setLeftProfilePicture(user == null || user.getPictureJson() == null ? null : user.getPictureJson());
        }
        ((MainActivity) getActivity()).applyFragmentConfig(this, config);

    }

    /**
     * Reloads the events and rebuilds the toolbar; onCancel below only stops the pending load.
     */
    @Override
    public void onConfirm() {
        loadData();
        updateToolbar();
    }

    @Override
    public void onCancel() {
        if (loadRequest != null) loadRequest.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts before the view exists; refreshList skips the redraw until there is one.
        loadData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cockpit, container, false);
        RecyclerView recList = (RecyclerView) root.findViewById(R.id.recyclerview);
        recList.setHasFixedSize(true);

        // The span count is fixed once, when the view is created.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(computeColumnCount(), StaggeredGridLayoutManager.VERTICAL);
        recList.setLayoutManager(layoutManager);

        recList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastCompletelyVisibleItemPositions needs one slot per span;
                // computeColumnCount is recomputed here and gives the same count while the display
                // width is unchanged.
                int[] lastItems = new int[computeColumnCount()];

                layoutManager.findLastCompletelyVisibleItemPositions(lastItems);
                boolean isLastItem = false;

                for (int position : lastItems) {
                    // Spans with no item report -1, which equals items.size() - 1 for an empty
                    // list; the page check below then fails because pageSize is never -1.
                    if (position == items.size() - 1) {
                        isLastItem = true;
                    }
                }
                // the last loaded event is fully visible: request ten more
                if (isLastItem && pageSize == items.size() - 1) {
                    pageSize += 10;
                    loadData();
                }
            }
        });


        recList.setAdapter(adapter);
        // The root is passed because getView() still returns null inside onCreateView.
        refreshList(root);
        updateToolbar();
        return root;
    }

    @Override
    public void onDestroy() {
        // Disposing stops a result from running its callback after the fragment is destroyed.
        if (loadRequest != null) loadRequest.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar config is applied again each time the fragment returns to the foreground.
        updateToolbar();
    }
}

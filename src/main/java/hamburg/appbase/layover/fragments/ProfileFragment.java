/*
 * Shows one user's profile together with that user's recent cockpit events. onCreate reads the
 * user id from the arguments and starts two batched loads: one for the user's fields and the
 * viewer's friendship, pending-request and conversation state, and one for up to eventLimit
 * events. onCreateView looks up the widgets and attaches the shared adapter. bindProfile fills the
 * widgets only when both a view and a profile exist, so whichever of view creation or the profile
 * result comes second produces the visible data. The fab menu sends crew requests, removes crew
 * members or opens a chat, and the toolbar share button is reapplied on creation, resume, confirm
 * and every bind.
 */
package hamburg.appbase.layover.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.CockpitAdapter;
import hamburg.appbase.layover.model.CockpitEvent;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views.CustomFabMenu;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.Calendar;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as three kinds of listener: plain view clicks for the picture, report button and edit fab;
 * fab menu clicks from CustomFabMenu; and Callback, whose onConfirm reapplies the toolbar config.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, CustomFabMenu.FabMenuClickListener, Callback {
    /**
     * Bundle key under which newInstance stores the user id and onCreate reads it back.
     */
    private final static String USER_ID = "userId";
    /**
     * Upper bound passed to ApiRequest.range(0, eventLimit) in every event sub-request, so all of
     * them cover the same slice of events; it is static, so all instances share it.
     */
    private static int eventLimit = 10;
    /**
     * Null until the profile load returns. bindProfile, the share title and the picture click
     * check for null, while onFabClicked expects it to be set.
     */
    private User profile;
    private CustomFontTextView jobText;
    private CustomFontTextView locationText;
    private CustomFontTextView hometownText;
    private CustomFontTextView ageText;
    private CustomFontTextView genderText;
    private CustomFontTextView statusText;
    private PictureView airlineView;
    private PictureView pictureView;
    private PictureView blurredPictureView;
    private CustomFabMenu fabMenu;
    private FloatingActionButton editFab;
    private RecyclerView activitiesList;
    /**
     * Backing list of the adapter below. It is only changed in place (clear, then addAll), so the
     * adapter keeps reading the same instance.
     */
    private final ArrayList<CockpitEvent> events = new ArrayList<CockpitEvent>();
    private final CockpitAdapter adapter = new CockpitAdapter(events);
    /**
     * True when the shown id equals the session user's id; bindProfile uses it to choose between
     * the edit fab and the fab menu.
     */
    private boolean ownProfile = false;
    /**
     * -1 means no user. onCreate overwrites it from the arguments and skips the profile load while
     * it stays -1.
     */
    private int userId = -1;
    /**
     * Filled from the profile load; it keeps -1 when the response has no conversation for this
     * pair of users.
     */
    private int conversationId = -1;
    /**
     * Empty constructor the framework uses to re-create the fragment; the arguments bundle carries
     * the user id.
     */
    public ProfileFragment() {

    }

    /**
     * Puts the id into the arguments rather than a field, so it survives when the framework
     * re-creates the fragment and is available in onCreate.
     */
    public static ProfileFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt(USER_ID, userId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tags each log entry with the runtime simple class name.
     */
    private void log(Object... arguments) {
        SessionManager.log(this.getClass().getSimpleName(), arguments);
    }

    /**
     * The view parameter exists because inside onCreateView getView() is still null; callers
     * outside pass null and fall back to getView(). For the text fields this method only ever sets
     * GONE, never VISIBLE again, so a field hidden once stays hidden on later rebinds.
     */
    private void bindProfile(View view) {

        View v = view == null ? getView() : view;
        if (v != null && profile != null) {
            // Each image gets its own placeholder resource while it loads or when the JSON has no
            // image.
            pictureView.loadJson(profile.getPictureJson(), R.drawable.profile_placeholder);
            blurredPictureView.loadJson(profile.getTitleImageJson(), R.mipmap.placeholder_profilebackground);
            airlineView.loadJson(profile.airlinePicture.json,
                    R.drawable.ic_aeroplane_dark);
            // An empty string hides the field instead of showing a blank line; the value must not
            // be null for isEmpty to work.
            if (!profile.positionName.isEmpty())
                jobText.setText(profile.positionName);
            else jobText.setVisibility(View.GONE);
            // Without a birthday ageText keeps whatever the layout set. Otherwise every "__" in
            // the age_years string is replaced by the whole-year count from
            // DateUtils.yearsBetween, for example 34.
            if (profile.birthdayCalendar != null) {
                Calendar today = Calendar.getInstance();
                ageText.setText(getResources().getString(R.string.age_years).replace("__",
                        String.valueOf(DateUtils.yearsBetween(profile.birthdayCalendar, today))));
            }
            if (!profile.genderName.isEmpty())
                genderText.setText(profile.genderName);
            else genderText.setVisibility(View.GONE);
            if (!profile.basedIn.isEmpty())
                hometownText.setText(profile.basedIn);
            else hometownText.setVisibility(View.GONE);

            // Status is set unconditionally, even when empty, so the view is never hidden.
            statusText.setText(profile.status);
            if (!profile.locationName.isEmpty())
                locationText.setText(profile.locationName);
            else locationText.setVisibility(View.GONE);
            // Own profile shows only the edit fab; any other profile shows only the fab menu.
            if (ownProfile) {
                editFab.setVisibility(View.VISIBLE);
                fabMenu.setVisibility(View.GONE);
            } else {
                editFab.setVisibility(View.GONE);
                fabMenu.setVisibility(View.VISIBLE);
                // Icon and label follow the friend state: a friend gets the delete icon and
                // "delete from crew"; otherwise the plus icon and "add to crew", lowercased. A
                // rebind after removal flips them back.
                fabMenu.setFirstFabIcon(getContext(), !profile.isFriend() ? R.drawable.ic_plus : R.drawable.ic_action_delete);
                fabMenu.setSecondFabIcon(getContext(), R.drawable.msg);
                fabMenu.setMiddleFabText(getString(!profile.isFriend() ? R.string.add_user_to_crew :
                        R.string.delete_user_from_crew).toLowerCase());
                // The top label switches between starting and returning to a conversation, keyed
                // on the friend state.
                fabMenu.setTopFabText(getString(!profile.isFriend() ? R.string.start_conversation :
                        R.string.return_to_conversation));
                // A pending request dims the first fab to half opacity; the alpha is not reset to
                // 1 here.
                if (profile.hasPendingFriendRequest)fabMenu.findViewById(CustomFabMenu.firstFabId).setAlpha(0.5f);
            }


            // Reapplied so the toolbar title changes from the generic text to the display name
            // once a profile is bound.
            setupShareAction();
        }
    }

    /**
     * Returns how many event columns fit, capped at 3. Example: 1080 px wide, density 3, margin
     * dimension 16 px: (1080 - 32) / 3 ≈ 349 dp, 349 / 300 ≈ 1.16, rounded to 1 column. At 2560 px
     * and density 2: (2560 - 32) / 2 = 1264 dp, 4.2 rounds to 4, capped to 3.
     */
    private int calculateSpanCount() {
        // Width in dp, compared against the dp width computed below.
        int columnWidth = 300; //The desired column width

        // getDimension returns pixels, and the cast drops any fraction.
        int cardViewMargin = (int) getResources().getDimension(R.dimen.cockpit_grid_margin);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;

        int screenWidth = outMetrics.widthPixels;
        int margins = cardViewMargin * 2;
        // Dividing pixels by density gives dp, so the comparison with the 300 dp column width is
        // in the same unit.
        float width = (screenWidth - margins) / density;
        // Math.round lets a column count once at least half of it fits.
        int nColumns = Math.round(width / columnWidth);
        return Math.min(nColumns, 3);

    }

    /**
     * Requires the host activity to be MainActivity, because of the cast. The title is the display
     * name, or the generic profile string while no profile has loaded or the name is empty; the
     * image button shows a share icon.
     */
    private void setupShareAction() {
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig().
                setTitle(profile != null && !profile.getDisplayName().isEmpty() ?
                        profile.getDisplayName() : getString(R.string.profile)).
                setImageButtonIconRes(R.drawable.ic_share).setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND with a subject and a link made by appending userId to a
                // fixed share address, wrapped in a chooser so the user picks the target app.
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out the profile");
                intent.putExtra(Intent.EXTRA_TEXT, "https://social.example/share/profile/" + userId);
                startActivity(Intent.createChooser(intent, ProfileFragment.this.getString(R.string.share_profile)));
            }
        }));
    }

    /**
     * Callback confirmation only reapplies the toolbar config.
     */
    @Override
    public void onConfirm() {
        setupShareAction();
    }

    /**
     * Second fab: a friend opens the chat, anyone else gets the add-to-crew dialog. First fab: a
     * friend gets the removal dialog, anyone else gets the add dialog, or a snackbar when a
     * request is already pending.
     */
    @Override
    public void onFabClicked(View v) {
        switch (v.getId()) {
            case R.id.fab_second:
            case R.id.text_second:
                if (profile.isFriend()) {


                    // Fetches the conversation id fresh rather than using the conversationId field
                    // set at load time, and reads it back from the response by the same path.
                    SessionManager.instance.connection.get(
                            new ApiRequest("usersById", SessionManager.instance.getUserId(), "conversationWith",
                                    userId, "_id")
                    ).done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject jsonObject) {
                            log("con id result", jsonObject);

                            int conversationId = ApiResponses.getInt(jsonObject, "usersById", SessionManager.instance.getUserId(), "conversationWith",
                                    userId, "_id");
                            log("con id", conversationId);
                            ((MainActivity) getActivity()).showFragment(ChatFragment.newInstance(-1, userId, conversationId), 6);

                        }
                    }).fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            // Failures are only printed, with no message to the user.
                            e.printStackTrace();
                        }
                    });

                } else {
                    // The "__" marker in the question is replaced by the display name; the
                    // negative button has no listener, so Cancel only closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.question_add_friend)
                                    .replace("__",
                                            profile.getDisplayName()))
                            .setPositiveButton(R.string.add_user, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The request body is {"receiverId": id}; JSONObject.put
                                        // declares JSONException, hence the try block.
                                        JSONObject params = new JSONObject();
                                        params.put("receiverId", profile.id);
                                        SessionManager.instance.connection.request(new ApiRequest("addFriendRequest"), params).done(new DoneCallback<Object>() {
                                            @Override
                                            public void onDone(Object result) {


                                                // The result is treated as a String. Only the exact
                                                // text "friendRequest already exists" picks the
                                                // already-exists snackbar; any other reply counts as
                                                // sent. The profile object is left as it was, so the
                                                // menu keeps its current look.
                                                String msg = (String) result;
                                                if (msg.equals("friendRequest already exists")) {
                                                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.crew_request_already_exists));
                                                } else ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.send_crew_requests));

                                            }
                                        }).fail(new FailCallback<Exception>() {
                                            // Any request failure shows the generic update error.
                                            @Override
                                            public void onFail(Exception e) {
                                                ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                                            }
                                        });

                                    } catch (JSONException e) {
                                        // A JSONException here means the body could not be built,
                                        // so no request is sent.
                                        e.printStackTrace();
                                    }

                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();

                }
                break;
            // The first fab and its label share one handler, as the second pair does above.
            case R.id.fab_first:
            case R.id.text_first:
                if (profile.isFriend())
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.question_remove_friend).replace("__",
                            profile.getDisplayName()))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        JSONObject params = new JSONObject();
                                        // removeFriends takes an array of ids; here it holds only
                                        // this profile's id.
                                        JSONArray array = new JSONArray();
                                        array.put(profile.id);
                                        params.put("userIds", array);
                                        SessionManager.instance.connection.request(new ApiRequest("removeFriends"), params).done(new DoneCallback<Object>() {
                                            @Override
                                            public void onDone(Object result) {
                                                // No longer crew: the menu offers the crew request again.
                                                profile.setFriendOverride(false);
                                                // Null lets bindProfile use getView(), which is set
                                                // again by the time the response arrives.
                                                bindProfile(null);
                                            }
                                        }).fail(new FailCallback<Exception>() {
                                            @Override
                                            public void onFail(Exception e) {
                                                ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                                            }
                                        });

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }).setNegativeButton(R.string.cancel, null).create().show();
                else {
                    // a crew request with this user is already pending
                    if (!profile.hasPendingFriendRequest)
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.question_add_friend).
                                replace("__",
                                        profile.getDisplayName()))
                                .setPositiveButton(R.string.add_user, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same body, request and reply handling as the add dialog
                                        // in the second-fab branch.
                                        try {
                                            JSONObject params = new JSONObject();
                                            params.put("receiverId", profile.id);
                                            SessionManager.instance.connection.request(new ApiRequest("addFriendRequest"), params).done(new DoneCallback<Object>() {
                                                @Override
                                                public void onDone(Object result) {


                                                    String msg = (String) result;
                                                    if (msg.equals("friendRequest already exists")) {
                                                        ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.crew_request_already_exists));
                                                    } else ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.send_crew_requests));

                                                }
                                            }).fail(new FailCallback<Exception>() {
                                                @Override
                                                public void onFail(Exception e) {
                                                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                                                }
                                            });

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }).setNegativeButton(R.string.cancel, null).create().show();
                    else
                        ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.crew_request_already_exists));

                }
        }
    }

    /**
     * Callback cancellation needs no action here.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Handles the profile picture, the report button and the edit fab, all registered in
     * onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.profile_picture:
                // Tapping is ignored while there is no profile or picture. Otherwise the original
                // size opens full screen.
                if (profile != null && profile.picture != null) {

                    Intent intent = new Intent(v.getContext(), ImageActivity.class);
                    // Passes the "original" size entry of the picture under the extra key "uri".
                    intent.putExtra("uri", profile.picture.getSizeValue("original"));
                    v.getContext().startActivity(intent);
                }
                break;
            // Reports this profile with contentId userId and contentType "profile". Only the
            // success path has a callback. That success text uses a single "_" marker, which is
            // replaced by the profile string, unlike the "__" marker in the other templates.
            case R.id.report:
                JSONObject params = new JSONObject();
                try {
                    params.put("contentId", userId);
                    params.put("contentType", "profile");
                    SessionManager.instance.connection.request(new ApiRequest("reportContent"),params).then(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {

                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.report_succses).
                                    replace("_", getString(R.string.profile)));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The edit fab acts only for the own profile and opens the editor for the same user
            // id.
            case R.id.edit_fab:
                if (ownProfile)
                    ((MainActivity) getActivity()).showFragment(ProfileEditFragment.newInstance(userId), 2);
        }
    }


    /**
     * setHasOptionsMenu lets the fragment take part in the activity's options menu. The id
     * comparison sets ownProfile before any load, so the first bind already knows which fab to
     * show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        userId = getArguments().getInt(USER_ID);
        ownProfile = userId == SessionManager.instance.getUserId();
        // The profile batch runs only for a real id; the event batch below runs in either case.
        if (userId != -1) {

            // load takes one listener and a list of request paths; the single ApiResponses it
            // delivers is then read by the same paths.
            this.load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    log("Profile", response.toString());

                    // Builds the User from the usersById subtree for this id, merging the gender,
                    // position, picture, title image and airline sub-requests.
                    profile = response.getObject(User.class, "usersById", userId);
                    log("Profile", "user", profile.toString());
                    // Friendship is read from the viewer's side of the relation, defaulting to
                    // false when absent.
                    profile.setFriendOverride(response.getValue(false, "usersById", SessionManager.instance.getUserId(), "isFriend", userId));
                    // Kept as a Boolean and checked for null before it is applied.
                    Boolean hasPendingFriend = response.getValue(false, "usersById", SessionManager.instance.getUserId(), "hasPendingFriendRequestWith", userId);
                    if (hasPendingFriend != null) {
                        log("hasPendingFriend " + "hasPendingFriendRequestWith " + hasPendingFriend);
                        profile.setHasPendingFriendRequest(hasPendingFriend);
                    }
                    // Passing the current field as the default keeps -1 when the path is missing.
                    conversationId = response.getValue(conversationId, "usersById", SessionManager.instance.getUserId(), "conversationWith", userId, "_id");
                    // Null falls back to getView(); if the view does not exist yet, onCreateView
                    // binds later.
                    bindProfile(null);


                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }, new ApiRequest("usersById", userId, ApiRequest.fields("_id", "firstname", "lastname", "birthday", "locationName", "status", "friendIds", "basedIn", "zip", "state", "country", "lastOnline")),
                    new ApiRequest("usersById", userId, "gender", ApiRequest.fields("_id", "name")),
                    new ApiRequest("usersById", userId, "position", ApiRequest.fields("_id", "name")),
                    new ApiRequest("usersById", userId, "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle", "large")),
                    new ApiRequest("usersById", userId, "titleImage", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                    new ApiRequest("usersById", userId, "airline", ApiRequest.fields("_id", "name")),
                    new ApiRequest("usersById", userId, "airline", "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                    new ApiRequest("usersById", SessionManager.instance.getUserId(), "conversationWith", userId, "_id"),
                    new ApiRequest("usersById", SessionManager.instance.getUserId(), "isFriend", userId),
                    new ApiRequest("usersById", SessionManager.instance.getUserId(), "hasPendingFriendRequestWith", userId));
        }
        // Each sub-request asks for a different nested part (pictures, place, hangout, user, place
        // type, crashpad flag) under the same range, so the response holds full events for up to
        // eventLimit entries.
        this.load(new QueryListener() {
            @Override
            public void onResult(ApiResponses response) {
                log(SessionManager.instance.getUserId(), "user id");
                // Clearing first keeps the list from growing when results arrive again.
                events.clear();
                events.addAll(response.getList(events, CockpitEvent.class, "usersById", userId, "ownCockpitEvents"));
                log("recent events", events);
                // The adapter holds the same list, so a full refresh is enough for it to show the
                // new events.
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("usersById", userId, "ownCockpitEvents",
                ApiRequest.range(0, eventLimit),
                ApiRequest.fields("location", "time", "airport", "type", "_id", "customData")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "picture", "size", ApiRequest.fields("original", "large", "middle", "tiny", "small")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "titleImage", "size", ApiRequest.fields("original", "large", "middle", "tiny", "small")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "place", ApiRequest.fields("name", "_id")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "place", "pictures", "size", ApiRequest.fields("large", "middle", "small", "tiny", "original")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "hangout", ApiRequest.fields("_id", "time", "title")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "hangout", "place", "name"),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "hangout", "place", "pictures", "size", ApiRequest.fields("large", "middle", "small", "tiny", "original")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "user", ApiRequest.fields("_id", "firstname", "lastname", "status")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "user", "picture", "size", ApiRequest.fields("original", "middle", "small", "large")),
                new ApiRequest("usersById", userId, "ownCockpitEvents",
                        ApiRequest.range(0, eventLimit),
                        "place", "type", ApiRequest.fields("name", "_id")),
                new ApiRequest("usersById", userId, "ownCockpitEvents", ApiRequest.range(0, eventLimit), "place", "isCrashpad"));


    }

    /**
     * Only finds views and wires listeners here; filling them happens in bindProfile, which gets
     * the view passed in because getView() is not yet set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        jobText = (CustomFontTextView) view.findViewById(R.id.profile_job);
        airlineView = (PictureView) view.findViewById(R.id.airline_name);
        locationText = (CustomFontTextView) view.findViewById(R.id.current_position);
        ageText = (CustomFontTextView) view.findViewById(R.id.profile_years_old);
        hometownText = (CustomFontTextView) view.findViewById(R.id.hometown);
        genderText = (CustomFontTextView) view.findViewById(R.id.hfgender);
        statusText = (CustomFontTextView) view.findViewById(R.id.status);
        pictureView = (PictureView) view.findViewById(R.id.profile_picture);
        blurredPictureView = (PictureView) view.findViewById(R.id.profile_pic_blurred);
        fabMenu = (CustomFabMenu) view.findViewById(R.id.fab_menu);
        editFab = (FloatingActionButton) view.findViewById(R.id.edit_fab);
        fabMenu.setFabMenuClickListener(this);
        editFab.setOnClickListener(this);
        activitiesList = (RecyclerView) view.findViewById(R.id.profile_activitieslist);
        // The adapter is final and created with the fragment, so events loaded before the view
        // exists appear once it is attached.
        activitiesList.setAdapter(adapter);
        activitiesList.setHasFixedSize(true);

        // The column count is computed once, from the display size at view creation.
        activitiesList.setLayoutManager(new StaggeredGridLayoutManager(calculateSpanCount(), StaggeredGridLayoutManager.VERTICAL));
        pictureView.setOnClickListener(this);
        view.findViewById(R.id.report).setOnClickListener(this);
        // Sets the toolbar before the profile may exist, so the generic title shows until
        // bindProfile reapplies it.
        setupShareAction();

        // Binds right away in case the profile loaded before the view was created.
        bindProfile(view);
        return view;
    }

    /**
     * Only the framework cleanup; the fragment holds no extra resources to release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Reapplies the toolbar config each time the fragment returns to the foreground, because
     * another fragment may have replaced it in the meantime.
     */
    @Override
    public void onResume() {
        setupShareAction();
        super.onResume();
    }


}

/*
 * Shows one hangout. onCreate reads placeId and hangoutId from the arguments and sends one batched
 * load for the hangout, its place, the place pictures and the conversation users. The result fills
 * hangout and hangoutUsers and sets the host and attendance flags. The result can arrive before or
 * after onCreateView, so both onResult and onCreateView run refreshFriends, updateAttendButton and
 * updateUi. The last two skip their work while views or the hangout are missing. Taps on the
 * buttons, the floating buttons and the picture slider lead to chat, editing, the place screen,
 * the crew picker, joining, leaving or reporting, most of them through requests on
 * SessionManager's connection.
 */
package hamburg.appbase.layover.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.AttendeeAdapter;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.geocoding.ScreenUtils;
import hamburg.appbase.layover.model.Hangout;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views.CustomFabMenu;
import hamburg.appbase.layover.views.HeadlinedTextView;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one hangout, loaded by hangoutId. Whether the user is host or attendee decides which
 * actions show. It is passed as `this` to SelectCrewFragment, and onUserChosen then sends the invite.
 */
public class HangoutDetailFragment extends BaseFragment implements View.OnClickListener, ViewBinder, CustomFabMenu.FabMenuClickListener {
    private HeadlinedTextView dateView, titleView, locationView;
    private HeadlinedTextView descriptionView;
    private RecyclerView friendsList;

    private Button inviteButton, attendButton;
    private SliderLayout slider;
    private ImageView placeholder, locationIcon;
    private CustomFontTextView reportText;

    private FloatingActionButton chatFab;
    private CustomFabMenu fabMenu;

    /**
     * Column count worked out from the screen width in onCreate.
     */
    private int spanCount;

    /**
     * The list the adapter shows. It is kept apart from hangoutUsers and refilled from it by
     * refreshFriends, so the adapter's list object never changes.
     */
    private final ArrayList<User> friends = new ArrayList<>();
    /**
     * Conversation users as parsed from the latest load result.
     */
    private final ArrayList<User> hangoutUsers = new ArrayList<>();
    /**
     * -1 marks an id that was not in the arguments. onResult ignores the response while hangoutId
     * is -1, and chat and joining both need placeId to be other than -1.
     */
    private int placeId = -1, hangoutId = -1;
    private Hangout hangout;
    /**
     * Set only in onResult. isHost is set when creatorId equals the session user id, and
     * isAttending when the session user is among the conversation users. onResult sets them to
     * true only and never back to false.
     */
    private boolean isHost = false, isAttending = false;

    /**
     * Built at field initialisation on friends, so notifyDataSetChanged in refreshFriends is valid
     * even before onCreateView attaches the adapter to the list.
     */
    private AttendeeAdapter friendsAdapter = new AttendeeAdapter(friends);

    public HangoutDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Both ids go into the argument bundle, and onCreate reads them back with -1 as the default
     * when a key is absent.
     */
    public static HangoutDetailFragment newInstance(int placeId, int hangoutId) {
        HangoutDetailFragment fragment = new HangoutDetailFragment();
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        args.putInt("hangoutId", hangoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // number of columns for the screen width, kept between 2 and 10
        spanCount = Math.round(ScreenUtils.getScreenWidth(getActivity()) / 110f);
        // For example, a width of 720 gives 720 / 110 = 6.5, which rounds to 7. A width of 100
        // rounds to 1 and is raised to 2. A width of 1200 rounds to 11 and is capped at 10.
        if (spanCount <= 1) {
            spanCount = 2;
        } else if (spanCount > 10) {
            spanCount = 10;
        }

        placeId = getArguments().getInt("placeId", -1);
        hangoutId = getArguments().getInt("hangoutId", -1);

        // All seven requests go into one load call. Paths under hangoutsById pick the hangout's
        // own fields, the place pictures and address fields, the conversation id, and the
        // conversation users with their gender and picture sizes. The listener then gets the
        // combined responses.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses data) {
                     if (hangoutId != -1) {
                         // The hangout is looked up in the combined response by the same id used
                         // in the request paths.
                         hangout = data.getObject(Hangout.class, "hangoutsById", hangoutId);
                         if (hangout.creatorId == SessionManager.instance.getUserId()) {
                             isHost = true;
                         }
                         // Clearing first makes a repeated result replace the users instead of
                         // appending to them.
                         hangoutUsers.clear();
                         hangoutUsers.addAll(data.getList(hangoutUsers, User.class, "hangoutsById", hangoutId, "conversation", "users"));
                         for (User user : hangoutUsers) {
                             if (user.id == SessionManager.instance.getUserId()) {
                                 isAttending = true;
                             }
                         }
                         // The friends list is refreshed first, then the button label, then the
                         // rest of the screen. getView may still be null here; updateUi then
                         // returns early, and onCreateView repeats these three calls.
                         refreshFriends();
                         updateAttendButton();
                         updateUi(getView());
                     }
                 }

                 @Override
                 public void onError(Exception e) {
                     // Errors are only printed, and the screen keeps whatever it already shows.
                     e.printStackTrace();
                 }
             },
                new ApiRequest("hangoutsById", hangoutId, ApiRequest.fields("_id", "creatorId", "title", "description", "time")),
                new ApiRequest("hangoutsById", hangoutId, "place", "pictures", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                new ApiRequest("hangoutsById", hangoutId, "place", ApiRequest.fields("name", "street", "streetNumber", "zip", "city", "country", "averageRating")),
                new ApiRequest("hangoutsById", hangoutId, "conversation", "_id"),
                new ApiRequest("hangoutsById", hangoutId, "conversation", "users", ApiRequest.fields("_id", "isOnline", "firstname", "status")),
                new ApiRequest("hangoutsById", hangoutId, "conversation", "users", "gender", ApiRequest.fields("_id", "name")),
                new ApiRequest("hangoutsById", hangoutId, "conversation", "users", "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle"))
        );


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hangout_detail, container, false);
        // Both the single chat button and the menu are wired here; updateUi decides which of them
        // is visible.
        chatFab = (FloatingActionButton) view.findViewById(R.id.chat_fab);
        fabMenu = (CustomFabMenu) view.findViewById(R.id.fab_menu);

        chatFab.setOnClickListener(this);
        fabMenu.setFabMenuClickListener(this);
        dateView = (HeadlinedTextView) view.findViewById(R.id.hangout_date);
        titleView = (HeadlinedTextView) view.findViewById(R.id.hangout_title);
        locationView = (HeadlinedTextView) view.findViewById(R.id.hangout_location);
        descriptionView = (HeadlinedTextView) view.findViewById(R.id.hangout_description);
        reportText = (CustomFontTextView) view.findViewById(R.id.report);

        inviteButton = (Button) view.findViewById(R.id.hangout_invite);
        attendButton = (Button) view.findViewById(R.id.hangout_attend);

        placeholder = (ImageView) view.findViewById(R.id.placeholder);
        locationIcon = (ImageView) view.findViewById(R.id.location_icon);
        locationIcon.setOnClickListener(this);

        inviteButton.setOnClickListener(this);
        attendButton.setOnClickListener(this);
        reportText.setOnClickListener(this);

        slider = (SliderLayout) view.findViewById(R.id.slider);
        View locationButton = view.findViewById(R.id.location_click);
        locationButton.setOnClickListener(this);
        friendsList = (RecyclerView) view.findViewById(R.id.hangout_friendslist);
        // Nested scrolling is turned off so the attendee list does not scroll on its own inside
        // its parent.
        friendsList.setNestedScrollingEnabled(false);
        friendsList.setAdapter(friendsAdapter);

        // Before data arrives this sets the fallback title; updateUi calls it again once the
        // hangout title is known.
        setupShareAction();
        // These repeat the steps from onResult for the case where the result came before this view
        // existed.
        refreshFriends();
        updateAttendButton();
        updateUi(view);
        return view;
    }

    /**
     * Copies hangoutUsers into the adapter's own list and tells the adapter the whole data set
     * changed.
     */
    private void refreshFriends() {
        friends.clear();
        friends.addAll(hangoutUsers);
        friendsAdapter.notifyDataSetChanged();
    }


    private void updateAttendButton() {
        // onResult or onResume can run before onCreateView has assigned the button.
        if (attendButton == null) return;
        attendButton.setText(isAttending ? getString(R.string.leave_hangout) : getString(R.string.attend));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the attendee list and the button label when the screen comes back to the
        // front.
        refreshFriends();
        updateAttendButton();
    }

    /**
     * This accepts a null view from the network callback. It returns early until both the view and
     * the hangout exist, so either onCreateView or onResult can call it.
     */
    private void updateUi(View view) {
        view = view == null ? getView() : view;
        if (view == null) return;
        if (hangout == null) return;

        // The host gets the two-entry menu: the first entry opens chat, the second opens edit,
        // matching onFabClicked. A non-host sees only the chat FAB, and only while
        // attending.
        if (isHost) {
            chatFab.setVisibility(View.GONE);
            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.setTopFabText(getString(R.string.hangout_edit));
            fabMenu.setFirstFabIcon(getContext(), R.drawable.msg);
            fabMenu.setMiddleFabText(getString(R.string.join_chat));
            fabMenu.setSecondFabIcon(getContext(), R.drawable.ic_edit);
        } else {
            if (isAttending) {
                chatFab.setVisibility(View.VISIBLE);
            } else {
                chatFab.setVisibility(View.GONE);
            }
            fabMenu.setVisibility(View.GONE);
        }

        // A time of -1 means no date, and the date view keeps its layout text. Otherwise the time
        // is read as epoch milliseconds and formatted with the app-wide date-time format.
        if (hangout.time != -1) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis((long) hangout.time);
            dateView.setTextContent(DateUtils.formatWith(cal, LayoverApplication.instance.dateTimeFormat));
        }

        titleView.setTextContent(hangout.getSafeTitle());
        locationView.setTextContent(hangout.place.name + "\n" + hangout.place.address);
        // An empty description leaves the description view as the layout defines it.
        if (!hangout.description.isEmpty())
            descriptionView.setTextContent(hangout.description);

        // Called again here so the toolbar title switches from the fallback to the truncated
        // hangout title.
        setupShareAction();
        // Clearing first keeps repeated calls from stacking duplicate slides.
        slider.removeAllSliders();

        for (Picture picture : hangout.place.pictures) {
            TextSliderView textSliderView = new TextSliderView(getContext());
            // Each slide loads the picture's original size from the server path and crops it to
            // fill. It stores the picture id under "id" in its bundle, and a tap on any slide
            // opens the place screen for placeId.
            textSliderView
                    .image("https://server.example" + picture.getSizeValue("original"))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .bundle(new Bundle())
                    .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView slider) {
                            ((MainActivity) getActivity()).showFragment(LocationDetailFragment.newInstance(placeId), 3);
                        }
                    })
                    .getBundle().putInt("id", picture.id);
            slider.addSlider(textSliderView);
        }
        // Auto-cycling runs only with three or more pictures: three pictures rotate, two stay
        // still.
        if (hangout.place.pictures.size() > 2) {
            slider.startAutoCycle();
        } else {
            slider.stopAutoCycle();
        }
        // With at least one picture the slider shows; otherwise the placeholder does. INVISIBLE
        // keeps the hidden view's space in the layout.
        if (hangout.place != null && hangout.place.pictures.size() > 0) {
            placeholder.setVisibility(View.INVISIBLE);
            slider.setVisibility(View.VISIBLE);
        } else {
            placeholder.setVisibility(View.VISIBLE);
            slider.setVisibility(View.INVISIBLE);
        }

    }

    private void openChat() {
        // All three conditions must hold, or nothing happens. ChatFragment gets the hangout id, -1
        // and the hangout's conversation id.
        if (placeId != -1 && hangout != null && hangout.conversationId != -1) {
            ((MainActivity) getActivity()).showFragment(ChatFragment.newInstance(hangoutId, -1, hangout.conversationId), 6);
        }
    }

    /**
     * Both the chat button and the first menu entry go through this, so a host who is not among
     * the conversation users does not get to the chat.
     */
    private void openChatIfAttending() {
        if (isAttending) {
            openChat();
        }
    }

    /**
     * Gives the activity this fragment's toolbar setup: a title and a share button. The title is
     * the truncated hangout title, or the generic hangout string while the hangout or its title is
     * null or empty.
     */
    private void setupShareAction() {
        ((MainActivity) getActivity()).applyFragmentConfig(this,
                new ViewConfig().setTitle((hangout != null && hangout.title != null && !hangout.title.isEmpty()) ? AddressFormatter.truncate(hangout.title) : getString(R.string.hangout))
                        .setImageButtonIconRes(R.drawable.ic_share).setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The shared text is a link built from the current hangoutId and
                                // placeId. It is offered through the system chooser as plain text.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.joind_my_hangout));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://server.example/share/hangout/" + hangoutId + "/hangoutplaceid/" + placeId);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_hangout)));
                            }
                        }));
    }

    @Override
    public void onClick(View view) {
        // The try covers the whole switch because JSONObject.put throws the checked JSONException.
        try {
            switch (view.getId()) {
                // Passing this makes the crew picker call back into onUserChosen with the chosen
                // user.
                case R.id.hangout_invite:
                    ((MainActivity) view.getContext()).showFragment(
                            SelectCrewFragment.newInstance(view.getContext().getString(R.string.invite_user_to_hangout), this),
                            3);
                    break;
                case R.id.location_icon:
                case R.id.location_click:
                    ((MainActivity) getActivity()).showFragment(LocationDetailFragment.newInstance(placeId), 3);
                    break;
                case R.id.hangout_attend:
                    // Leaving asks for confirmation first; joining does not.
                    if (isAttending) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.leave_hangout))
                                .setPositiveButton(R.string.leave_hangout_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("hangoutId", hangoutId);
                                            // The leave request is sent without waiting for a
                                            // reply, and the screen is closed right away.
                                            SessionManager.instance.connection.request(new ApiRequest("leaveHangout"), object);
                                            ((MainActivity) getActivity()).onBackPressed();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel does nothing beyond the dialog's own closing.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    } else if (placeId != -1 && hangout != null && hangout.conversationId != -1) {
                        // Joining is allowed only when openChat's conditions also hold, so the
                        // chat can open once the server confirms the join. The request body uses
                        // the loaded hangout's id.
                        JSONObject object = new JSONObject();
                        object.put("hangoutId", hangout.id);
                        SessionManager.instance.connection.request(new ApiRequest("joinHangout"), object).then(new org.jdeferred.DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                openChat();
                            }
                        });
                    }
                    break;
                case R.id.report:
                    // The report names this hangout by hangoutId, with the content type "hangout".
                    JSONObject reportObj = new JSONObject();
                    reportObj.put("contentId", hangoutId);
                    reportObj.put("contentType", "hangout");
                    // On success, the "_" in the success text is replaced with the hangout word
                    // and shown as a snackbar. On failure a generic error is shown and the
                    // exception is printed.
                    SessionManager.instance.connection.request(new ApiRequest("reportContent"), reportObj).then(new org.jdeferred.DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.report_succses).replace("_", getString(R.string.hangout)));
                        }
                    }).fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                            e.printStackTrace();
                        }
                    });
                    break;
                case R.id.chat_fab:
                    openChatIfAttending();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFabClicked(View v) {
        // The floating button and the text label of each entry act the same: the first entry leads
        // to chat, the second to the edit screen for this hangout and place.
        switch (v.getId()) {
            case R.id.fab_first:
            case R.id.text_first:
                openChatIfAttending();
                break;
            case R.id.fab_second:
            case R.id.text_second:
                ((MainActivity) getActivity()).showFragment(HangoutEditFragment.newInstance(hangoutId, placeId), 3);
                break;
        }
    }

    @Override
    public void onUserChosen(User user, View v) {
        // Read from the arguments again rather than the field. getInt with no default gives 0 when
        // the key is absent.
        int hangoutId = getArguments().getInt("hangoutId");
        try {
            JSONObject data = new JSONObject();
            data.put("receiverId", user.id);
            data.put("hangoutId", hangoutId);
            // The screen backs out only after the server confirms the invite. A failure is only
            // printed, and the picker stays open.
            SessionManager.instance.connection.request(new ApiRequest("addHangoutInvite"), data).done(new org.jdeferred.DoneCallback<Object>() {
                @Override
                public void onDone(Object result) {
                    getActivity().onBackPressed();
                }
            }).fail(new org.jdeferred.FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}

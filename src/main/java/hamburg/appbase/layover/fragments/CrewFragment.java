/*
 * Shows the signed-in user's friends ("userFriends") as a searchable list and lets the user start
 * a search for other users. onCreate queues four ApiRequests through load. Their result fills
 * users and currentUser and then runs applyFilter, which picks the matches into filteredUsers,
 * hands them to the shared ContactListAdapter and rebuilds the action bar. onCreateView wires the
 * optional search field, the list and the floating button, and the button opens a dialog whose
 * text is passed to UserSearchFragment. Text edits and the clearing in onPause both re-run
 * applyFilter.
 */
package hamburg.appbase.layover.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ContactListAdapter;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.layover.views.AnimatedFloatingActionButton;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;

public class CrewFragment extends BaseFragment implements View.OnClickListener, ViewBinder, Callback {
    /**
     * Full friend list from the last load result, cleared and refilled in place on each result.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Either the very same list object as users (empty search) or a fresh list holding only the
     * matches; the adapter is given whichever applyFilter last chose.
     */
    private ArrayList<User> filteredUsers = new ArrayList<>();
    private ContactListAdapter adapter;
    private EditText searchInput;
    private AnimatedFloatingActionButton fab;
    /**
     * Stays null until the first load result, and updateActionBar does nothing while it is null.
     */
    private User currentUser;
    private View searchHeader;

    /**
     * view may be null when called from callbacks. It then falls back to getView() and gives up if
     * the fragment has no view yet, so filtering waits for onCreateView.
     */
    private void applyFilter(View view) {
        if (view == null)
            view = getView();
        if (view == null)
            return;

        // Without the optional search field nothing is filtered.
        String searchTerm = searchInput == null ? "" : searchInput.getText().toString();
        // An empty term shares users itself instead of copying it.
        if (searchTerm.isEmpty())
            filteredUsers = users;
        else {
            // Matching is a case-insensitive substring test on the display name: the term "an"
            // keeps "Anna Berg" and "Jonathan Ray", since "anna berg" and "jonathan ray" both
            // contain "an".
            filteredUsers = new ArrayList<>();
            for (User user : users)
                if (user.getDisplayName().toLowerCase().contains(searchTerm.toLowerCase()))
                    filteredUsers.add(user);
        }
        adapter.setContacts(filteredUsers);
        // Hides the list entirely when nothing matches or no friends are loaded.
        view.findViewById(R.id.recyclerview).setVisibility(filteredUsers.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        updateActionBar();
    }

    private void updateActionBar() {
        // Without the current user the action bar is left untouched; the load result calls this
        // again through applyFilter once currentUser is set.
        if (currentUser != null)
            ((MainActivity) getActivity()).applyFragmentConfig(this,
                    new ViewConfig().
                            setTitleImageRes(R.drawable.logo_large).
                            setSecondaryImageButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().onBackPressed();
                                }
                            }).
                            setLeftProfilePicture(currentUser == null || currentUser.getPictureJson() == null ? null : currentUser.getPictureJson()).
                            setLeftProfileImageRes(currentUser == null || currentUser.getPictureJson() == null ? R.mipmap.placeholder_profilebackground : -1).
                            setProfileImageClickListener(new View.OnClickListener() {
                                // Opens the signed-in user's own profile, looked up by the
                                // session's user id rather than through currentUser.
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(SessionManager.instance.getUserId()), 2);
                                }
                            }).
                            setImageButtonIconRes(R.drawable.ic_settings).
                            setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity) getActivity()).showFragment(SettingsFragment.newInstance(), 1);
                                }
                            }));
    }

    /**
     * Moves the floating button down by its own height and the search header up by its own height,
     * then slides both back to translation 0 over 256 ms, starting and ending slowly.
     */
    private void animateEntrance() {
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        fab.setTranslationY(fab.getHeight());
        fab.
                animate().
                translationY(0).
                setInterpolator(interpolator).
                setDuration(256);

        searchHeader.setTranslationY(-searchHeader.getHeight());
        searchHeader.
                animate().
                translationY(0).
                setInterpolator(interpolator).
                setDuration(256);
    }

    /**
     * Replays the entrance slide and rebuilds the action bar.
     */
    @Override
    public void onConfirm() {
        animateEntrance();
        updateActionBar();
    }

    /**
     * Picking a contact opens that user's profile by id.
     */
    @Override
    public void onUserChosen(User user, View v) {
        ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(user.id), 2);
    }

    @Override
    public void onCancel() {

    }


    @Override
    public void onClick(View v) {
        // Inflated without a parent because the AlertDialog hosts it through setView.
        final View searchDialogView = LayoutInflater.from(getContext()).inflate(R.layout.search_user_dialog, null, false);
        final HeadlinedEditTextView searchTitle = (HeadlinedEditTextView) searchDialogView.findViewById(R.id.search_title);
        new AlertDialog.Builder(getContext()).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Enter submits the same way as the positive button. Returning true consumes the
                // key, while returning false for other keys leaves them, such as back, to the
                // dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Blank text only closes the dialog without starting a search.
                    if (!searchTitle.getTextContent().isEmpty())
                        ((MainActivity) getActivity()).showFragment(UserSearchFragment.newInstance(searchTitle.getTextContent()), 7);
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        }).setView(searchDialogView).
                setPositiveButton("search user", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!searchTitle.getTextContent().isEmpty())
                            ((MainActivity) getActivity()).showFragment(UserSearchFragment.newInstance(searchTitle.getTextContent()), 7);
                        dialog.dismiss();
                    }
                }).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Empty handler: AlertDialog buttons dismiss the dialog on their own.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).
                setIcon(R.drawable.ic_map_location).
                show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four requests are keyed on the session's user id: own picture sizes, the friends'
        // basic fields and location status, the friends' pictures and the friends' gender.
        // onResult reads the friend list and the own user back from the same "usersById" entry.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses response) {
                     // Clearing first keeps a repeated result from duplicating friends.
                     users.clear();
                     users.addAll(response.getList(users, User.class, "usersById", SessionManager.instance.getUserId(), "userFriends"));
                     currentUser = response.getObject(User.class, "usersById", SessionManager.instance.getUserId());
                     applyFilter(null);
                 }

                 @Override
                 public void onError(Exception e) {
                     // Errors are only printed; users keeps its old content and the list is not
                     // refreshed.
                     e.printStackTrace();
                 }
             },
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "picture", "size", ApiRequest.fields("original", "middle", "small")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", ApiRequest.fields("_id", "firstname", "lastname", "status", "lastLocationUpdate", "locationName")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", "picture", "size", ApiRequest.fields("original", "tiny", "small")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", "gender", ApiRequest.fields("_id", "name")));
        // The adapter starts out with the initially empty filteredUsers; applyFilter later swaps
        // in the current list through setContacts.
        adapter = new ContactListAdapter(filteredUsers, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_crew, container, false);
        // The layout may lack a search field, so every use of searchInput checks for null.
        searchInput = (EditText) root.findViewById(R.id.search_input);
        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                                                   @Override
                                                   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                   }

                                                   @Override
                                                   public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                   }

                                                   @Override
                                                   public void afterTextChanged(Editable s) {
                                                       // Each edit filters the whole list again, starting
                                                       // from users.
                                                       applyFilter(null);
                                                   }
                                               }
            );
        }
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fab = (AnimatedFloatingActionButton) root.findViewById(R.id.add_fab);
        fab.attachToRecyclerView(recyclerView);
        // The fragment handles the button click itself, which opens the search dialog.
        fab.setOnClickListener(this);
        searchHeader = root.findViewById(R.id.search_header);
        animateEntrance();
        // root is passed because getView() returns null until onCreateView has returned.
        applyFilter(root);
        return root;
    }

    @Override
    public void onPause() {
        // Clearing the field fires afterTextChanged, so the list is reset to all friends before
        // the fragment pauses.
        if (searchInput != null)
            searchInput.setText("");
        super.onPause();
    }
}

/*
 * Shows the current user's friends in a list that narrows as text is typed into a search field,
 * with the target fragment handed to the list adapter. onCreate creates the adapter over
 * filteredUsers and requests the friends in three queries, for base fields, picture sizes and
 * gender. The reply fills allUsers, and refreshList copies the matching users into filteredUsers.
 * allUsers holds the full loaded set and filteredUsers the shown subset, which is rebuilt on each
 * text change.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.adapters.ContactListAdapter;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;

public class SelectCrewFragment extends BaseFragment
{
    /**
     * Final, so the adapter created in onCreate keeps the same list object; filterUsers refills it
     * in place rather than replacing it.
     */
    private final ArrayList<User> filteredUsers = new ArrayList<>();
    /**
     * Every friend returned by the request. It is created empty in onCreate, so filtering before
     * the reply yields an empty list.
     */
    private ArrayList<User> allUsers;

    private ContactListAdapter adapter;

    private String title = "";
    private EditText searchInput;


    // ------------------------------------------------------------------------------------------ //
    //   _____                 _                 __                  _     _                        //
    //  / ____|               | |               / _|                | |   (_)                       //
    // | |     ___  _ __  ___| |_ _ __ _   _  | |_ _   _ _ __   ___| |_   _  ___  _ __  ___       //
    // | |    / _ \| '_ \/ __| __| '__| | | | |  _| | | | '_ \ / __| __| | |/ _ \| '_ \/ __|      //
    // | |___| (_) | | | \__ \ |_| |  | |_| | | | | |_| | | | | (__| |_  | | (_) | | | \__ \      //
    //  \_____\___/|_| |_|___/\__|_|   \__,_| |_|  \__,_|_| |_|\___|\__| |_|\___/|_| |_|___/      //
    // ------------------------------------------------------------------------------------------ //

    /**
     *
     * @param title     the title stored in the arguments
     *
     * @param target    the target fragment, handed to the adapter of the list
     *
     * @return          new instance of SelectCrewFragment
     */

    public static SelectCrewFragment newInstance(String title, Fragment target)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        SelectCrewFragment fragment = new SelectCrewFragment();
        // The target fragment is set with request code -1.
        fragment.setTargetFragment(target, -1);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Case-insensitive substring match on the display name: "ann" matches both "Anna Berg" and
     * "Joanne". An empty filter shows every user. Returns early when there is no view, because
     * searchInput belongs to that view.
     */
    private void filterUsers()
    {
        View realRoot = getView();

        if (realRoot == null)
            return;

        String filterstring = searchInput.getText().toString();

        // fill the shown list with the users matching the filter
        if (filterstring.isEmpty())
        {
            // reset the list
            filteredUsers.clear();
            filteredUsers.addAll(allUsers);
        }
        else
        {
            filteredUsers.clear();

            for (User user : allUsers)
            {
                if (user.getDisplayName().toLowerCase().contains(filterstring.toLowerCase()))
                    filteredUsers.add(user);
            }
        }

        adapter.setContacts(filteredUsers);
    }


    /**
     * Checks only that a view exists, then filters and tells the adapter that all data changed.
     * The root argument only decides which view is checked.
     */
    private void refreshList(View root)
    {
        View realRoot = (root == null) ? getView() : root;

        if (realRoot == null)
            return;

        filterUsers();
        adapter.notifyDataSetChanged();
    }

    private void setActionBarTitle()
    {
        getActivity().setTitle(getString(R.string.select_crew_user));
    }

    // ------------------------------------------------------------------------------------------ //
    //   _      _  __              _             _   _                          _   _               //
    //  | |    (_)/ _|ه          | |           | | (_)                        | | (_)              //
    //  | |     _| |_ ___  _   _ | | ___   ___ | |_ _  ___ _   _  ___| |_ _____| |_ _  ___  _ __   //
    //  | |    | |  _/ _ \| | | || |/ _ \ / _ \| __| |/ __| | | |/ __| __/ _ \ __| |/ _ \| '_ \  //
    //  | |____| | || (_) | |_| || |  __/| (_) | |_| | (__| |_| | (__| ||  __/ |_| | (_) | | | | //
    //  |______|_|_| \___/ \__,_||_|\___| \___/ \__|_| \___|\__, |\___|\__\___|\__|_|\___/|_| |_| //
    //                                                       __/ |                                 //
    //                                                      |___/                                  //
    // can be
    // onCreate
    // onStart
    // onResume
    // onPause
    // onStop
    // onDestroy
    // ------------------------------------------------------------------------------------------ //


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("title", "");
        allUsers = new ArrayList<>();


        // load the friends of the current user
        load (
            new QueryListener() {
                @Override
                public void onResult(ApiResponses result) {
                    allUsers.clear();
                    // Reads the list at the path usersById, current user id, userFriends, which is
                    // the path shared by the three requests below.
                    allUsers.addAll(result.getList(allUsers, User.class, "usersById", SessionManager.instance.getUserId(), "userFriends"));
                    // If the reply arrives before the view exists, refreshList does nothing, and
                    // the list is filled on the next text change.
                    refreshList(getView());
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                }
            },
            new ApiRequest (
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriends",
                ApiRequest.fields(
                "_id",
                "firstname",
                "lastname",
                "status",
                "lastLocationUpdate",
                "locationName")
            ),
            new ApiRequest (
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriends",
                "picture",
                "size",
                ApiRequest.fields(
                "original",
                "tiny",
                "small")
            ),
            new ApiRequest(
                "usersById",
                SessionManager.instance.getUserId(),
                "userFriends",
                "gender", ApiRequest.fields(
                "_id",
                "name")
            )
        );

        // The adapter shows filteredUsers, which stays empty until the friends arrive and
        // refreshList fills it.
        adapter = new ContactListAdapter(filteredUsers, getTargetFragment());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_contacts, container, false);
        searchInput = (EditText) root.findViewById(R.id.search_input);

        // The filter listener is attached only when the layout has a search_input view.
        if (searchInput != null)
        {
            searchInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit rebuilds filteredUsers from allUsers, so deleting characters
                    // widens the list again.
                    filterUsers();
                }
            });
        }

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setActionBarTitle();
        return root;
    }
}

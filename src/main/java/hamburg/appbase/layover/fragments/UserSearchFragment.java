/*
 * Runs a user search in two stages. First, the search text from the arguments is sent to the
 * searchUsers endpoint, whose reply yields a list of user ids. Those ids are then loaded with
 * their base fields, picture sizes and gender. The loaded users fill the users list that the
 * adapter shows; the adapter is created with this fragment as its binder, and choosing a user
 * opens that user's profile.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ContactListAdapter;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.lib.androidutilities.EmptyListTextRecyclerView;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists users found for a search text. onUserChosen opens the profile of the given user.
 */
public class UserSearchFragment extends BaseFragment implements ViewBinder
{
    private final String TAG = "Search_Result_Debug:";
    /**
     * Final and shared with the adapter; the load handler clears and refills it in place, so the
     * adapter sees the new contents.
     */
    private final ArrayList<User> users = new ArrayList<>();
    /**
     * Created during field initialization, before onCreate, with this fragment as the ViewBinder
     * that receives onUserChosen.
     */
    private ContactListAdapter adapter = new ContactListAdapter(users, this);
    // ------------------------------------------------------------------------------------------ //
    //   _____                 _                 __                  _     _                        //
    //  / ____|               | |               / _|                | |   (_)                       //
    // | |     ___  _ __  ___| |_ _ __ _   _  | |_ _   _ _ __   ___| |_   _  ___  _ __  ___       //
    // | |    / _ \| '_ \/ __| __| '__| | | | |  _| | | | '_ \ / __| __| | |/ _ \| '_ \/ __|      //
    // | |___| (_) | | | \__ \ |_| |  | |_| | | | | |_| | | | | (__| |_  | | (_) | | | \__ \      //
    //  \_____\___/|_| |_|___/\__|_|   \__,_| |_|  \__,_|_| |_|\___|\__| |_|\___/|_| |_|___/      //
    // ------------------------------------------------------------------------------------------ //

    /**
     * @param search the String the user has entered to search for other users
     * @return Instance of UserSearchFragment
     */

    public static UserSearchFragment newInstance(String search)
    {
        Bundle args = new Bundle();
        // Stored under "searchText", the key onCreate reads back.
        args.putString("searchText", search);
        UserSearchFragment fragment = new UserSearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only notifies the adapter, and only when a view exists; the data is already in users.
     */
    private void refreshList(View root)
    {
        View realRoot = (root == null) ? getView() : root;

        if (realRoot == null)
            return;

        adapter.notifyDataSetChanged();
    }

    private void logDebug(Object... args) { SessionManager.log(TAG, args); }

    /**
     * Opens the profile for the chosen user's id, passing 2 to showFragment.
     */
    @Override
    public void onUserChosen(User user, View view)
    {
        ((MainActivity) getActivity()).showFragment(ProfileFragment.newInstance(user.id), 2);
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
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // A missing key gives null here, and JSONObject.put with a null value leaves searchString
        // out of the query.
        String searchtext = getArguments().getString("searchText");

        try
        {
            JSONObject searchQuery = new JSONObject();
            searchQuery.put("searchString", searchtext);

            // Stage one goes through the connection directly, and its reply is unwrapped by hand
            // in the pipe below.
            SessionManager.instance.connection.request (
                    new ApiRequest (
                            "searchUsers"
                    ),
                    searchQuery
            )
            .then(new org.jdeferred.DonePipe<Object, List, Exception, Object>() {
                 @Override
                 public org.jdeferred.Promise<List, Exception, Object> pipeDone(Object searchResult) {
                     logDebug("result1:"+searchResult.toString());
                     org.jdeferred.impl.DeferredObject<List, Exception, Object> deferred = new org.jdeferred.impl.DeferredObject<>();
                     ApiResponses response = new ApiResponses((JSONObject) searchResult);
                     List userIds = response.getIntList("userIds");
                     return deferred.resolve(userIds);
                 }
             }
            )
            .then(new org.jdeferred.DoneCallback<List>() {
                @Override
                public void onDone(List userIds) {
                    // Stage two sends three requests keyed by the found ids, for base fields,
                    // picture sizes and gender, and all three are answered together in onResult.
                    load(
                            new QueryListener() {
                                @Override
                                public void onResult(ApiResponses result) {
                                    logDebug("result", result);
                                    users.clear();
                                    // users is cleared and refilled in place, replacing any
                                    // earlier result.
                                    users.addAll(result.getList(users, User.class, "usersById"));
                                    logDebug("users", users.size());
                                    // If the view is not created yet, refreshList does nothing;
                                    // onCreateView calls refreshList itself, so results that
                                    // arrived earlier still show.
                                    refreshList(getView());
                                }

                                @Override
                                public void onError(Exception exception) {
                                    exception.printStackTrace();
                                }
                            },
                            new ApiRequest(
                                    "usersById",
                                    userIds,
                                    ApiRequest.fields(
                                            "_id",
                                            "firstname",
                                            "lastname",
                                            "status",
                                            "lastLocationUpdate",
                                            "locationName")
                            ),
                            new ApiRequest(
                                    "usersById",
                                    userIds,
                                    "picture",
                                    "size",
                                    ApiRequest.fields(
                                            "original",
                                            "tiny",
                                            "small")
                            ),
                            new ApiRequest(
                                    "usersById",
                                    userIds,
                                    "gender", ApiRequest.fields(
                                    "_id",
                                    "name")
                            )
                    );
                }
            })
            .fail(new org.jdeferred.FailCallback<Exception>() {
                @Override
                public void onFail(Exception exception) {
                    // A failure of the search request ends here; it is only printed, and the list
                    // stays as it was.
                    exception.printStackTrace();
                }
            });
        }
        catch (JSONException e)
        {
            // A JSONException while building the query skips the search entirely and leaves the
            // list empty.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_search_result, container, false);
        EmptyListTextRecyclerView recycler = (EmptyListTextRecyclerView) root.findViewById(R.id.recyclerview);
        recycler.setAdapter(adapter);
        getActivity().setTitle(getActivity().getString(R.string.search_results));
        // Notifies the adapter in case users was filled before the view existed. getView is still
        // null at this point, so the new root is passed in.
        refreshList(root);
        return root;
    }
}

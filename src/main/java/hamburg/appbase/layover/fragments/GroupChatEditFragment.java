/*
 * Builds a new group chat from the current user's friends. onCreate loads the friends, with their
 * picture sizes and gender, into users. The adapter, created in the constructor, shows that list
 * and also receives selectedUserIds. Picking a picture previews the local URI and keeps the
 * returned URL as ticketId. Save sends addGroupChat with the selected ids, the name and any
 * ticket, then leaves this screen and opens the chat.
 */
package hamburg.appbase.layover.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.CreateGroupAdapter;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatEditFragment extends ImagePickerFragment implements View.OnClickListener,Callback
{
    private PictureView groupPictureView;
    private TextContentHolder nameField;

    /**
     * Final and handed by reference to the adapter, so new results are swapped in with clear and
     * addAll rather than by replacing the lists.
     */
    private final ArrayList<User> users = new ArrayList<>();
    private final ArrayList<Integer> selectedUserIds = new ArrayList<>();

    /**
     * Created in the constructor, so it exists before the load in onCreate can deliver results.
     */
    private final CreateGroupAdapter adapter;
    /**
     * Null until a picture URL arrives; addGroupChat sends it only when it is set.
     */
    private String ticketId=null;

    public GroupChatEditFragment() {
        super();
        adapter = new CreateGroupAdapter(users, selectedUserIds);
    }

    /**
     * Does nothing without a view; users keeps the data, and onCreateView shows it when it binds
     * the adapter.
     */
    private void refreshList(View view) {
        if(view == null) view = getView();

        if(view == null)
            return;

        adapter.notifyDataSetChanged();
    }

    public static GroupChatEditFragment newInstance() {
        Bundle args = new Bundle();

        GroupChatEditFragment fragment = new GroupChatEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty name is reported first, then an empty selection; the request is sent only when both
     * are present.
     */
    private void createGroupChat() {
        String name = nameField.getTextContent();

        if(name.isEmpty()) {
            ((MainActivity)getActivity()).showSnackbar(getActivity().getString(R.string.no_title));
        } else if(!selectedUserIds.isEmpty()) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("userIds", new JSONArray(selectedUserIds));
                msg.put("name", name);
                if(ticketId!= null)
                msg.put("ticketId",ticketId);

                // On success this screen is left before ChatFragment opens, with the server result
                // cast to Integer as its third argument.
                SessionManager.instance.connection.request(new ApiRequest("addGroupChat"), msg).then(new org.jdeferred.DoneCallback<Object>() {
                    @Override
                    public void onDone(Object data) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.onBackPressed();
                        activity.showFragment(ChatFragment.newInstance(-1, -1, (Integer) data), 2);
                    }
                }).fail(new org.jdeferred.FailCallback<Exception>() {
                    // Any request failure shows the generic unknown_error snackbar.
                    @Override
                    public void onFail(Exception e) {
                        ((MainActivity)getActivity()).showSnackbar(getString(R.string.unknown_error));
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ((MainActivity)getActivity()).showSnackbar(getString(R.string.no_user_selected));
        }
    }

    private void updateTitle() {
        getActivity().setTitle(getString(R.string.create_group_chat));
    }

    @Override
    public void onConfirm() {
        updateTitle();
    }

    @Override
    public void onUrisReady(int id, Uri... uris) {
        // 3453 is the id passed to selectPicture. Only the first URI is previewed.
        if(id == 3453 && uris.length > 0) {
            groupPictureView.loadUri(uris[0]);
        }
    }

    @Override
    public void onUrlsReady(int id, String... urls) {
        // The first URL becomes the ticket sent with addGroupChat; a later pick replaces it.
        if(id == 3453 && urls.length > 0) {
            ticketId=urls[0];
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.save:
                createGroupChat();
            break;
            case R.id.group_picture_edit:
                selectPicture(3453);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three requests on the current user's userFriends path: the friend fields, their picture
        // sizes and their gender. One result then fills users from that path.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses data) {
                users.clear();
                users.addAll(data.getList(new ArrayList<User>(), User.class, "usersById", SessionManager.instance.getUserId(), "userFriends"));
                refreshList(null);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", ApiRequest.fields("_id", "firstname", "lastname", "status", "lastLocationUpdate", "locationName", "isOnline")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", "picture", "size", ApiRequest.fields("original", "tiny", "small")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "userFriends", "gender", ApiRequest.fields("_id", "name"))
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_chat_edit, group, false);
        groupPictureView = (PictureView) view.findViewById(R.id.group_picture);
        nameField = (TextContentHolder) view.findViewById(R.id.hfgroupchatname);

        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.group_picture_edit).setOnClickListener(this);
        groupPictureView.setOnClickListener(this);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.group_list);
        list.setHasFixedSize(true);

        list.setAdapter(adapter);
        // Adding is not offered on this screen.
        view.findViewById(R.id.add_fab).setVisibility(View.GONE);

        refreshList(view);
        updateTitle();

        return view;
    }
}

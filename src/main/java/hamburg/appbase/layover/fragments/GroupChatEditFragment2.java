/*
 * Edits one group chat given by id. onCreate loads its name, creator, picture and members, refills
 * the shared members list and calls updateViews, which pushes them into the views and the action
 * bar. From there the user can pick a new picture, add a member through SelectCrewFragment, save
 * the name or delete the group, and each action posts a JSON body with the conversation id to its
 * own endpoint. Save and delete go back a step once the server confirms. A failed request prints a
 * stack trace, shows an unknown-error snackbar, or does both.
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
import hamburg.appbase.layover.adapters.EditGroupAdapter;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.layover.views2.ViewBinder;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class GroupChatEditFragment2 extends ImagePickerFragment implements View.OnClickListener, ViewBinder, Callback {
    private PictureView groupPicture;
    private PictureView backgroundPicture;
    private TextContentHolder groupName;
    /**
     * Final so that the adapter built from it keeps seeing the same list; onResult clears and
     * refills it instead of replacing it.
     */
    private final ArrayList<User> members = new ArrayList<>();
    private final EditGroupAdapter memberAdapter = new EditGroupAdapter(members);
    private Conversation conversation;
    /**
     * Holds -1 until onCreate reads the "conversationId" argument.
     */
    private int conversationId = -1;

    public static GroupChatEditFragment2 newInstance(int conversationId) {
        Bundle args = new Bundle();
        args.putInt("conversationId", conversationId);
        GroupChatEditFragment2 fragment = new GroupChatEditFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateViews(View v) {
        // Called from both onCreateView and the load result. Whichever call comes first returns
        // early (no view yet, or no conversation yet), and the later call fills the views.
        if (v == null)
            v = getView();
        if (v == null || conversation == null)
            return;

        groupName.setTextContent(this.conversation.name);
        // The group picture and the background both show the same conversation picture.
        groupPicture.loadJson(conversation.getPictureJson());
        backgroundPicture.loadJson(conversation.getPictureJson());
        // The adapter gets the creator id before it redraws its rows.
        memberAdapter.setCreatorId(conversation.creatorId);
        memberAdapter.notifyDataSetChanged();
        updateActionBar();
    }

    /**
     * The value from onUrlsReady is sent as "ticketId" together with this screen's conversation
     * id; success is only logged.
     */
    private void uploadPicture(Object ticket) {
        try {
            JSONObject params = new JSONObject();
            params.put("ticketId", ticket);
            params.put("conversationId", conversationId);
            SessionManager.instance.connection.request(new ApiRequest("updateGroupChatPicture"), params).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    logDebug("update Picture", o);
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
        }
    }

    private void logDebug(Object... o) {
        // Tags log output with the runtime class name.
        SessionManager.log(getClass().getSimpleName(), o);
    }

    private void updateActionBar() {
        ViewConfig config;
        MainActivity activity = (MainActivity) getActivity();
        // Before the conversation loads, only a default title is shown. Once it has loaded, the
        // title is the group name and the action button deletes the group.
        if (conversation != null)
            config = new ViewConfig().
                    setTitle(conversation.name).
                    setImageButtonIconRes(R.drawable.ic_action_delete).
                    setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject params = new JSONObject();
                                params.put("conversationId", conversationId);
                                SessionManager.instance.connection.request(new ApiRequest("deleteGroupChat"), params).
                                        done(new DoneCallback<Object>() {
                                            @Override
                                            public void onDone(Object o) {
                                                // After the server confirms the deletion, this
                                                // screen is left with a back step.
                                                getActivity().onBackPressed();
                                            }
                                        }).fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        else
            config = new ViewConfig().setTitle(getString(R.string.group_edit));

        activity.applyFragmentConfig(this, config);
    }

    /**
     * Only failure is reported. A successful add shows nothing here and does not touch members.
     */
    private void addMember(int userId) {
        JSONObject params = new JSONObject();
        try {
            params.put("conversationId", conversation.conversationId);
            params.put("userId", userId);
            SessionManager.instance.connection.request(new ApiRequest("addUserToGroupChat"), params).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveChanges() {
        // The name is sent exactly as typed, empty text included.
        String name = groupName.getTextContent();

        try {
            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("conversationId", conversationId);
            SessionManager.instance.connection.request(new ApiRequest("updateGroupChat"), params).then(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    // The screen is left only after the server confirms the update.
                    getActivity().onBackPressed();
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirm() {
        updateActionBar();
    }

    @Override
    public void onUrisReady(int id, Uri... uris) {
        // Both pictures preview the first picked URI; any further URIs are not used.
        if (uris.length == 0)
            return;
        groupPicture.loadUri(uris[0]);
        backgroundPicture.loadUri(uris[0]);
    }

    @Override
    public void onUrlsReady(int id, String... urls) {
        // 46 is the id used when picking the group picture
        if (id == 46 && urls.length > 0)
            uploadPicture(urls[0]);
    }



    @Override
    public void onUserChosen(User user, View v) {
        // List.contains compares with User's equals. A user who is already a member only gets a
        // snackbar.
        if (members.contains(user)) {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.user_already_part_of_group));
            return;
        }
        addMember(user.id);
        // Goes back one step right after sending the add request, without waiting for the request
        // to finish.
        getActivity().onBackPressed();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_picture:
                // 46 must stay equal to the id checked in onUrlsReady.
                selectPicture(46);
                break;
            // This fragment, as the Callback, is handed to SelectCrewFragment together with an
            // empty string.
            case R.id.add_fab:
                ((MainActivity) getActivity()).showFragment(SelectCrewFragment.newInstance("", this), 1);
                break;
            case R.id.save: {
                saveChanges();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id must be set before the requests below are built, since each of them is keyed on
        // it.
        conversationId = getArguments().getInt("conversationId");
        memberAdapter.setConversationId(conversationId);
        // Five requests on "conversationsById": the base fields, the small picture size, the
        // members' names and ids, their gender, and their small and tiny pictures.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses response) {
                     conversation = response.getObject(Conversation.class, "conversationsById", conversationId);
                     // Clearing in place keeps memberAdapter's reference valid and stops repeated
                     // results from duplicating members.
                     members.clear();
                     members.addAll(conversation.users);
                     updateViews(null);
                 }

                 @Override
                 public void onError(Exception e) {
                     // Errors are only printed, and the views keep whatever they last showed.
                     e.printStackTrace();
                 }
             },
                new ApiRequest("conversationsById", conversationId, ApiRequest.fields("name", "_id", "creatorId")),
                new ApiRequest("conversationsById", conversationId, "picture", "size", ApiRequest.fields("small")),
                new ApiRequest("conversationsById", conversationId, "users", ApiRequest.fields("firstname", "lastname", "_id")),
                new ApiRequest("conversationsById", conversationId, "users", "gender", ApiRequest.fields("_id", "name")),
                new ApiRequest("conversationsById", conversationId, "users", "picture", "size", ApiRequest.fields("small", "tiny")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_chat_edit, container, false);

        groupPicture = (PictureView) root.findViewById(R.id.group_picture);
        groupPicture.setOnClickListener(this);
        backgroundPicture = (PictureView) root.findViewById(R.id.group_background_picture);
        backgroundPicture.setOnClickListener(this);
        groupName = (TextContentHolder) root.findViewById(R.id.hfgroupchatname);

        RecyclerView memberList = (RecyclerView) root.findViewById(R.id.group_list);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        memberList.setHasFixedSize(true);
        memberList.setAdapter(memberAdapter);
        root.findViewById(R.id.save).setOnClickListener(this);
        root.findViewById(R.id.add_fab).setOnClickListener(this);
        // root is passed because getView() is still null inside onCreateView; the call returns
        // early if the load has not finished yet.
        updateViews(root);
        return root;
    }
}

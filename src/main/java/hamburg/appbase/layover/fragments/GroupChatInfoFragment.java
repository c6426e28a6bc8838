/*
 * Shows a group conversation's name, its picture (in front and as the background) and its member
 * list, and lets the user open the picture at full size or leave the conversation. onCreate starts
 * one batched load of the conversation's picture sizes, name and members. The result sets
 * conversation, refills the member list that the adapter shares, and calls bindViews. onCreateView
 * also calls bindViews, which does nothing until both a view and the conversation exist, so
 * whichever of the two happens last fills the screen. Leaving sends a hideConversation request and
 * pops two back-stack entries once it succeeds.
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

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.GroupInfoAdapter;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing information about a group chat and its users.
 */
public class GroupChatInfoFragment extends BaseFragment implements View.OnClickListener, Callback {

    /**
     * The adapter holds this same list, so it is changed in place (clear, then addAll) and never
     * replaced.
     */
    private final ArrayList<User> users = new ArrayList<>();
    private final GroupInfoAdapter usersAdapter = new GroupInfoAdapter(users);
    private CustomFontTextView groupName;
    private PictureView groupPicture;
    private PictureView backgroundPicture;
    private FloatingActionButton floatingButton;
    /**
     * Null until the load result arrives; onClick and updateTitle check for that.
     */
    private Conversation conversation;

    /**
     * The id goes into the arguments so that onCreate can read it back, also after the fragment is
     * recreated.
     */
    public static GroupChatInfoFragment newInstance(int conversationId) {
        Bundle args = new Bundle();
        args.putInt("conversationId", conversationId);
        GroupChatInfoFragment fragment = new GroupChatInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null argument falls back to getView(), as in the load callback. The check also guards
     * groupName and the other view fields, which are set only in onCreateView.
     */
    private void bindViews(View view) {
        if (view == null) {
            view = getView();
        }
        if (view == null || conversation == null) {
            return;
        }

        groupName.setText(conversation.name);
        groupPicture.loadJson(conversation.getPictureJson());
        backgroundPicture.loadJson(conversation.getPictureJson());
        // The member list was already refilled by the load callback; this makes the list redraw.
        usersAdapter.notifyDataSetChanged();

        updateTitle();
    }

    /**
     * Sends the conversation id as the request body. Only JSONObject.put can throw here, and that
     * exception is caught and printed.
     */
    private void leaveConversation(){
        JSONObject json = new JSONObject();
        try {
            json.put("conversationId", conversation.conversationId);

            SessionManager.instance.connection.request(new ApiRequest("hideConversation"), json).then(new DoneCallback<Object>() {
                @Override
                public void onDone(Object result) {
                    // Two pops remove this screen and the entry beneath it.
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.unknown_error));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the activity title according to the fragment configuration and the
     * current group's name. The group's name is truncated.
     */
    private void updateTitle() {
        // The title is the conversation's truncated name once loaded, and the generic group_info
        // string before that.
        if (conversation != null) {
            ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                    .setTitle(AddressFormatter.truncate(conversation.name)));
        } else {
            ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                    .setTitle(getString(R.string.group_info)));
        }
    }

    /**
     * Callback confirmation only refreshes the title.
     */
    @Override
    public void onConfirm() {
        updateTitle();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_picture:
                // Clicks are ignored unless an original-size picture value is available, since
                // that value is what ImageActivity receives.
                if (conversation == null || conversation.picture == null || conversation.picture.getSizeValue("original") == null) {
                    //do nothing
                } else {
                    Intent intent = new Intent(getContext(), ImageActivity.class);
                    intent.putExtra("uri", conversation.picture.getSizeValue("original"));
                    getContext().startActivity(intent);
                }
                break;

            case R.id.fab:
                // Only the positive button leads to leaveConversation; cancel just dismisses.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.leave_hangout_chat)
                        .setMessage(R.string.leave_hangout_chat_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                leaveConversation();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The id comes from newInstance's arguments.
        final int conversationId = getArguments().getInt("conversationId");
        // The four requests go into one load call, so one result carries the picture sizes, name,
        // members and member pictures, and the loader covers all of them.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses object) {
                     conversation = object.getObject(Conversation.class, "conversationsById", conversationId);
                     users.clear();
                     // conversation.users is copied into the list shared with the adapter, not
                     // assigned to it.
                     users.addAll(conversation.users);
                     // Passes null because this callback may run before or after onCreateView.
                     bindViews(null);
                 }

                 @Override
                 public void onError(Exception e) {
                     e.printStackTrace();
                 }
             },
                new ApiRequest("conversationsById", conversationId, "picture", "size", ApiRequest.fields("original", "small", "middle", "large")),
                new ApiRequest("conversationsById", conversationId, ApiRequest.fields("name", "_id")),
                new ApiRequest("conversationsById", conversationId, "users", ApiRequest.fields("firstname", "lastname", "_id")),
                new ApiRequest("conversationsById", conversationId, "users", "picture", "size", ApiRequest.fields("small", "tiny", "middle")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_group_chat_info, container, false);
        groupPicture = (PictureView) layout.findViewById(R.id.group_picture);
        groupName = (CustomFontTextView) layout.findViewById(R.id.hfgroupchatname);
        backgroundPicture = (PictureView) layout.findViewById(R.id.group_background);
        floatingButton = (FloatingActionButton) layout.findViewById(R.id.fab);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.group_list);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(usersAdapter);

        floatingButton.setOnClickListener(this);
        groupPicture.setOnClickListener(this);

        // The layout is passed explicitly because getView() still returns null inside
        // onCreateView.
        bindViews(layout);

        return layout;
    }
}

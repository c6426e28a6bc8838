/*
 * Main screen that hosts the bottom-bar tabs and the fullscreen fragments, and routes login, deep
 * links, chat notifications and runtime permissions. onCreate loads fonts, may ask for location
 * for the background service, and builds the tabs. setLoginCallback either logs in again with
 * stored data or shows the welcome screen, and loginSuccess then stores the user id and opens
 * home. initContent keeps two live subscriptions: one turns a newer last message into an in-app
 * snackbar by comparing against lastMessageTime, and the other drives the inbox badge.
 * requestPermissions, onRequestPermissionsResult and onPermissionDialogCancelled share
 * pendingPermissions to turn the system permission answers into promises.
 */
package hamburg.appbase.layover.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.extras.GCMTokenService;
import hamburg.appbase.layover.fragments.AviatorsFragment;
import hamburg.appbase.layover.fragments.ChatFragment;
import hamburg.appbase.layover.fragments.CockpitFragment;
import hamburg.appbase.layover.fragments.CrashpadDetailFragment;
import hamburg.appbase.layover.fragments.CrewFragment;
import hamburg.appbase.layover.fragments.HangoutDetailFragment;
import hamburg.appbase.layover.fragments.HomeFragment;
import hamburg.appbase.layover.fragments.InboxFragment;
import hamburg.appbase.layover.fragments.LocationDetailFragment;
import hamburg.appbase.layover.fragments.NavigatorFragment;
import hamburg.appbase.layover.fragments.ProfileFragment;
import hamburg.appbase.layover.fragments.SplashFragment;
import hamburg.appbase.layover.fragments.WelcomeFragment;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.Conversation;
import hamburg.appbase.layover.model.Message;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.services.LocationBackgroundService;
import hamburg.appbase.lib.androidutilities.BottomBarActivity;
import hamburg.appbase.lib.androidutilities.FontHelper;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;
import hamburg.appbase.lib.androidutilities.PermissionRequester;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MainActivity extends BottomBarActivity implements PermissionRequester {
    /**
     * Held so that initContent and onDestroy can dispose the previous listener; without that, each
     * call to initContent would add another one.
     */
    private ApiClient.Disposable conversationsSubscription;
    private ApiClient.Disposable inboxSubscription;
    /**
     * Set in setLoginCallback. While it is still null, loginSuccess's call on it throws, and the
     * surrounding catch absorbs that.
     */
    private LoginCallback authCallback;
    /**
     * Links each permission that still awaits a system answer to the deferred its caller holds.
     * All permissions missing from one requestPermissions call share one deferred, and a later
     * request for the same permission replaces the earlier entry.
     */
    private final HashMap<String, Deferred<Void, Exception, Void>> pendingPermissions = new HashMap<>();

    /**
     * -1 means no conversation result has been seen yet, so the first result only records a time
     * and never shows a snackbar.
     */
    private double lastMessageTime = -1;

    /**
     * Builds a snackbar from a custom layout that shows picture, title and text; tapping it opens
     * the chat with that user and conversation.
     */
    private void showSnackbar(String messageTitle, String senderName, String message, String profileImage, int userId, int conversationId){
        // A null, empty or duplicate title falls back to senderName. Otherwise the body gets
        // senderName as a prefix, e.g. senderName "Anna" and message "hi" give "Anna: hi".
        if(messageTitle == null || messageTitle.isEmpty() || messageTitle.equals(senderName)){
            messageTitle = senderName;
        }
        else{
            message = senderName+": "+message;
        }

        FrameLayout container = (FrameLayout) findViewById(R.id.mainContainer);
        // The text is empty because the visible content is the inflated layout that is added to
        // the snackbar's view below.
        Snackbar snackbar = Snackbar.make(container, "", Snackbar.LENGTH_SHORT);

        LayoutInflater inflater = getLayoutInflater();
        View snackbarLayout = inflater.inflate( R.layout.chat_snakbar_view, null, false);

        PictureView imageView = (PictureView) snackbarLayout.findViewById(R.id.pic);
        // The picture is skipped only when no url is given or the layout lacks the view.
        if(profileImage != null && imageView != null){
            imageView.loadUrl(profileImage);
        }

        ViewGroup layout = (ViewGroup) snackbar.getView();
        layout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.white));
        TextView titleView = (TextView) snackbarLayout.findViewById(R.id.title);
        titleView.setTextColor(ContextCompat.getColor(container.getContext(), R.color.font_black));
        titleView.setText(messageTitle);


        TextView textView = (TextView) snackbarLayout.findViewById(R.id.text);
        textView.setTextColor(ContextCompat.getColor(container.getContext(), R.color.font_black));
        textView.setText(message);
        // Index 0 places the custom layout ahead of the snackbar's own children.
        layout.addView(snackbarLayout, 0);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(ChatFragment.newInstance(-1, userId, conversationId));
            }
        });
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        // Views inflated without a parent carry no layout params
        if(params == null){
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        params.width=FrameLayout.LayoutParams.MATCH_PARENT;
        params.height=FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity= Gravity.BOTTOM;
        // The params are applied to the snackbar's view itself, making it full width and anchored
        // to the bottom.
        layout.setLayoutParams(params);

        snackbar.show();
    }



    private void log(Object... text){
        // Tags every entry with the runtime class's simple name.
        SessionManager.log(this.getClass().getSimpleName(), text);
    }

    private String getPermissionMessage(String permission){
        // The -1 is never used: unknown permissions return an empty message from the default
        // branch.
        int text = -1;
        switch (permission){
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                text = R.string.permission_gps;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                text = R.string.permission_storage;
                break;
            default:
                return "";
        }
        return getString(text);
    }

    @Override
    public Promise<Void, Exception, Void> requestPermissions(final boolean required, final String... permissions) {
        log("requestPermission", (Object[]) permissions);

        final Deferred<Void, Exception, Void> action = new DeferredObject<>();

        // When this is called on the UI thread the runnable runs immediately, so the promise may
        // already be resolved by the time it is returned.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean successAll = true;

                for (String permission : permissions) {
                    // Returns false for a permission that is not yet granted, which is then
                    // recorded as pending.
                    boolean success = LayoverApplication.requestPermission(MainActivity.this, permission, getPermissionMessage(permission), LayoverApplication.getPermissionCode(permission), required);

                    if (!success) {
                        successAll = false;
                        pendingPermissions.put(permission, action);
                    }
                }

                if (successAll) {
                    action.resolve(null);
                }
            }
        });

        return action.promise();
    }

    private void showHomeFragment(){
        log("showHomeFragment");

        showFullscreenFragment(HomeFragment.newInstance(), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows the platform dialog with request code
     * 9000. Any other error finishes the activity. Both failure paths return false.
     */
    private boolean checkPlayServices(){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            else {
                log("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void initContent() {
        // Disposing first means repeated calls leave exactly one conversations listener.
        if(conversationsSubscription != null){
            conversationsSubscription.dispose();
        }

        // The four requests fetch, for each of the user's conversations, id/name/type, the small
        // and middle picture sizes, the last message's text and time, and the sender's id and
        // names.
        conversationsSubscription = SessionManager.instance.connection.subscribe(new QueryListener(){
            @Override
            public void onResult(ApiResponses responses) {
                final List<Conversation> list = new ArrayList<>();
                list.addAll(responses.getList(list, Conversation.class, "userConversations", SessionManager.instance.getUserId()));
                // One element needs no sorting. An empty list returns without touching
                // lastMessageTime. Element 0 after the sort is the only conversation examined.
                if(list.size() >= 2) {
                    Collections.sort(list);
                }
                else if(list.size() == 0){
                    return;
                }
                final Message lastMessage = list.get(0).lastMessage;

                // A conversation without a last message leaves lastMessageTime unchanged.
                if(lastMessage == null){
                    return;
                }

                final double newMessageTime = lastMessage.time;
                // When the conversation's id equals the session's filter id, no snackbar is shown,
                // but the time is still recorded below.
                if(SessionManager.instance.getFilterId() != list.get(0).conversationId){
                    // The last message must be newer than the last recorded time, and one result
                    // must already have been seen. E.g. the first result at time 100 only stores
                    // 100, a later 120 shows a snackbar, and a repeated 120 does not.
                    if(newMessageTime > lastMessageTime && lastMessageTime != -1){
                        String profileImage = "null";
                        final String title;
                        final String senderName;
                        if(list.get(0).picture != null) {
                            profileImage = list.get(0).picture.getSizeValue("small");
                            // Values containing "facebook" are used as they are; others get the
                            // host prefix.
                            if(profileImage != null && !profileImage.contains("facebook")) {
                                profileImage = "https://app.example"+list.get(0).picture.getSizeValue("small");
                            }
                        }

                        String message = lastMessage.text;
                        // For "single" the conversation name is the sender and there is no title,
                        // so showSnackbar shows name and plain text. Otherwise the conversation
                        // name becomes the title and the text is prefixed with the sender's
                        // display name.
                        if(lastMessage.type.equals("single")){
                            title = null;
                            senderName = list.get(0).name;
                        }
                        else{
                            senderName = lastMessage.sender.getDisplayName();
                            title = list.get(0).name;
                        }

                        // Own messages and empty texts still advance lastMessageTime, so a later
                        // result does not show them either.
                        if(lastMessage.sender.id == SessionManager.instance.getUserId() || message.isEmpty()){
                            lastMessageTime = newMessageTime;
                            return;
                        }

                        log("buildMessage", title, senderName, message, profileImage, lastMessage.sender.id, list.get(0).conversationId);
                        showSnackbar(title, senderName, message, profileImage, lastMessage.sender.id, list.get(0).conversationId);
                    }
                }
                // Recorded on every path that reaches here, including the filtered conversation.
                lastMessageTime = newMessageTime;
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("userConversations", SessionManager.instance.getUserId(), ApiRequest.fields("_id", "name", "type")),
        new ApiRequest("userConversations", SessionManager.instance.getUserId(), "picture", "size", ApiRequest.fields("small", "middle")),
        new ApiRequest("userConversations", SessionManager.instance.getUserId(), "lastMessage", ApiRequest.fields("text", "time")),
        new ApiRequest("userConversations", SessionManager.instance.getUserId(), "lastMessage", "userFrom", ApiRequest.fields("_id", "firstname", "lastname")));

        if(inboxSubscription != null){
            inboxSubscription.dispose();
        }

        // The unread count of the logged-in user becomes the badge on the inbox tab.
        inboxSubscription = SessionManager.instance.connection.subscribe(new QueryListener() {
            @Override
            public void onResult(ApiResponses responses) {
                // Index 0 reads from the first and only request of this subscription.
                int unreadMessages = responses.read(0, "usersById", SessionManager.instance.getUserId(), "unreadInboxCount");
                showBadge(R.id.inbox, unreadMessages);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("usersById", SessionManager.instance.getUserId(), "unreadInboxCount"));
    }

    /**
     * Called with the id from a successful login; the id is stored before the callback runs, so
     * the callback can read it.
     */
    public void loginSuccess(int userId){
        log("loginSuccess", "userId", userId);

        // A failure from setUserId or the callback is printed and does not stop the token service
        // or the home screen below.
        try{
            SessionManager.instance.setUserId(userId);
            authCallback.onLoggedIn();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        log("check gcm");
        // The token service starts only when Play services report SUCCESS.
        if(checkPlayServices()){
            startService(new Intent(this, GCMTokenService.class));
        }

        showHomeFragment();
    }

    @Override
    protected void handleIntent(Intent intent){
        if(intent == null){
            return;
        }
        if(intent.hasExtra("type") && intent.getStringExtra("type").equals("message")){
            closeFullscreen();
            setSelectedItem(R.id.inbox);
            return;
        }
        if(intent.getData() == null){
            return;
        }

        final String uri = intent.getData().toString();

        log("handleIncomingIntents", uri);

        // The Timer thread fires after 1000 ms, so the fragment work is posted back to the UI
        // thread.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeFullscreen();
                        // Markers are tested in this order and only the first match is shown.
                        if(uri.contains("profile/")){
                            // The digits right after the marker are the id; a slash, query or segment
                            // after them is no part of it. For example, ".../profile/42/" opens profile 42.
                            showFragment(ProfileFragment.newInstance(Integer.parseInt(uri.substring(uri.indexOf("profile/")+"profile/".length()).split("\\D")[0])));
                        }
                        else if(uri.contains("place/")){
                            showFragment(LocationDetailFragment.newInstance(Integer.parseInt(uri.substring(uri.indexOf("place/")+"place/".length()).split("\\D")[0])));
                        }
                        else if(uri.contains("crashpad/")){
                            showFragment(CrashpadDetailFragment.newInstance(Integer.parseInt(uri.substring(uri.indexOf("crashpad/")+"crashpad/".length()).split("\\D")[0])));
                        }
                        else if(uri.contains("hangout/")){
                            // A hangout link carries two ids. E.g.
                            // ".../hangout/7/hangoutplaceid/3" gives newInstance(3, 7): the place
                            // id first, then the number between "hangout/" and "/hangoutplaceid".
                            showFragment(HangoutDetailFragment.newInstance(Integer.parseInt(uri.substring(uri.indexOf("/hangoutplaceid/")+"/hangoutplaceid/".length()).split("\\D")[0]),
                                    Integer.parseInt(uri.substring(uri.indexOf("hangout/")+"hangout/".length(), uri.indexOf("/hangoutplaceid")))));
                        }
                    }
                });
            }
        }, 1000);
    }

    @Override
    protected void setLoginCallback(LoginCallback callback) {
        authCallback = callback;

        if (SessionManager.instance.authManager.isLoggedIn()) {
            log("checkAuthAndShowLoginIfNeeded", "found stored data - login");

            SessionManager.instance.authManager.login(null).done(new DoneCallback() {
                @Override
                public void onDone(Object o) {
                    log("login success");
                    loginSuccess((int) o);
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    log("login failed");
                    SessionManager.instance.authManager.logout();
                    authCallback.onReinitRequested();
                }
            });
        }
        else{
            showFullscreenFragment(WelcomeFragment.newInstance(), false, false, FragmentReplacer.AnimationType.SLIDE_ANIMATION);
        }
    }

    @Override
    public void hideKeyboard(){
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // The keyboard is hidden through the focused view's window token; with no focused view
        // nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected Promise<Boolean, Void, Void> confirmExit() {
        final Deferred<Boolean, Void, Void> result = new DeferredObject<>();
        log("showCloseDialog", "fullscreen?", isFullscreen());
        if(!isFullscreen()){
            showHomeFragment();
            // resolve returns the deferred, which is itself the promise being returned.
            return result.resolve(false);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.resolve(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        result.resolve(false);
                    }
                }).create();
        dialog.show();

        return result.promise();
    }

    @Override
    protected boolean canCloseFullscreen() {
        // Fullscreen may be closed only once a user id is set; -1 means no user.
        return SessionManager.instance.getUserId() != -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment != null && currentFragment.getClass().equals(HomeFragment.class)) {
            confirmExit().done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean success) {
                    if (success) {
                        closeApplication();
                    }
                }
            });
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: fonts and GPS setup come first, then the content view and tabs, and
        // the bottom bar is looked up only after setContentView.
        super.onCreate(savedInstanceState);

        // The same font file is registered for both styles, bold and normal.
        FontHelper.loadFont(getAssets(), Typeface.BOLD, "Ubuntu-L.ttf");
        FontHelper.loadFont(getAssets(), Typeface.NORMAL, "Ubuntu-L.ttf");

        AppSetup.configureGps();
        if(SessionManager.instance.isUseGpsBackground()) {

            // The background location service starts only once the permission is granted; a denial
            // is printed.
            requestPermissions(false, Manifest.permission.ACCESS_FINE_LOCATION)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void aVoid) {
                            startService(new Intent(getBaseContext(), LocationBackgroundService.class));
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            e.printStackTrace();
                        }
                    });
        }

        setContentView(R.layout.activity_main);

        try{
            // Maps each bottom-bar item id to the fragment class shown for that tab.
            SparseArray<Class> idToClass = new SparseArray<>();
            idToClass.put(R.id.inbox, InboxFragment.class);
            idToClass.put(R.id.aviators, AviatorsFragment.class);
            idToClass.put(R.id.cockpit, CockpitFragment.class);
            idToClass.put(R.id.navigatior, NavigatorFragment.class);
            idToClass.put(R.id.crew, CrewFragment.class);

            // An exception from tab setup is printed and onCreate continues with the window
            // settings.
            setupTabs(R.id.mainContainer, R.id.bottomBar, R.id.fullscreenContent, R.id.notFullscreenContent, R.id.tabContent, SplashFragment.class, idToClass, savedInstanceState, R.id.cockpit, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Keeps the status bar visible, and ADJUST_RESIZE shrinks the layout when the keyboard
        // opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        BottomNavigationView navigationView = (BottomNavigationView) findViewById(R.id.bottomBar);
        //set custom icon tintinglist
        navigationView.setItemIconTintList(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(conversationsSubscription != null){
            conversationsSubscription.dispose();
        }
        if(inboxSubscription != null){
            inboxSubscription.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        log("onRequestPermissionsResult", requestCode, pendingPermissions.size());

        for (int i = 0; i < permissions.length; ++i) {
            Deferred<Void, Exception, Void> request = pendingPermissions.get(permissions[i]);

            if (request != null) {
                try {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        request.resolve(null);
                    } else {
                        request.reject(new Exception("Permission denied"));
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                pendingPermissions.remove(permissions[i]);
            }
        }
    }

    /**
     * Called when the rationale dialog is cancelled or declined. Every pending request is rejected
     * as a denial and the map is emptied.
     */
    public void onPermissionDialogCancelled() {
        log("onPermissionDialogCancelled", pendingPermissions.size());

        for (Deferred<Void, Exception, Void> request : pendingPermissions.values()) {
            // Several permissions can share one deferred; a second reject throws and is absorbed
            // here, as in onRequestPermissionsResult.
            try {
                request.reject(new Exception("Permission denied"));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        // Emptying the map keeps a late system result from finding these already rejected
        // deferreds.
        pendingPermissions.clear();
    }
}

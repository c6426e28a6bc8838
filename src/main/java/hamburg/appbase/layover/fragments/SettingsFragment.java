/*
 * Runs the settings screen: switches for sharing GPS in the foreground and in the background, a
 * terms-and-conditions web view, a feedback dialog and logout. onCreateView binds the views and
 * registers this fragment as the click and checked-change listener, and onResume then copies the
 * stored GPS flags from SessionManager into the switches. Because the listeners are already in
 * place, a switch whose state differs triggers onCheckedChanged. That writes the flag back and,
 * for background sharing, starts or stops LocationBackgroundService. Feedback is posted as JSON to
 * the feedback endpoint, and its result is reported by a snackbar on MainActivity.
 */
package hamburg.appbase.layover.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.services.LocationBackgroundService;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    TextView logoutView;
    TextView termsView;   //LayoutId: terms_and_conditions
    TextView versionView;
    private Switch foregroundSwitch;
    private Switch backgroundSwitch;
    private CustomFontTextView locationSettingsView;
    private CustomFontTextView allowSharingView;
    private CustomFontTextView foregroundTextView;

    private WebView termsWebView;

    private final String debugKey = "debug_settings";
    private boolean debugEnabled = false;


    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assumes the host activity is MainActivity; any other host fails the cast.
     */
    private void showActionBarTitle() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.applyFragmentConfig(this, new ViewConfig().setTitle(getString(R.string.settings)));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // buttonView.isChecked() equals the isChecked argument here, so either could be read.
        switch (buttonView.getId()) {
            case R.id.share_gps_foreground:
                SessionManager.instance.setUseGpsForeground(buttonView.isChecked());
                break;
            case R.id.share_gps_background:
                SessionManager.instance.setUseGpsBackground(buttonView.isChecked());
                // Background sharing runs as a service: turning the switch on starts
                // LocationBackgroundService and turning it off stops it. The service therefore
                // also follows the stored flag when onResume restores it.
                if (buttonView.isChecked()) {
                    getActivity().startService(new Intent(getContext(), LocationBackgroundService.class));
                } else {
                    getActivity().stopService(new Intent(getContext(), LocationBackgroundService.class));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                // The session is cleared before the activity finishes and a fresh MainActivity
                // starts, so the new instance finds no stored session.
                SessionManager.instance.clear();
                getActivity().finish();
                Intent intent = new Intent(getContext(), MainActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.terms_and_conditions:
            case R.id.terms_and_conditions_layout:
                termsWebView.loadUrl(getString(R.string.legal_terms_link));
                // Scales the web view's height from 0 to 1 with the pivot at its top edge, so it
                // unrolls downward over 500 ms and stays shown through fill-after.
                ScaleAnimation scrollDown = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                scrollDown.setDuration(500);
                scrollDown.setFillAfter(true);
                termsWebView.setVisibility(View.VISIBLE);
                termsWebView.startAnimation(scrollDown);
                // INVISIBLE rather than GONE keeps these controls' layout space, so the
                // surrounding layout does not shift under the web view.
                foregroundSwitch.setVisibility(View.INVISIBLE);
                backgroundSwitch.setVisibility(View.INVISIBLE);
                locationSettingsView.setVisibility(View.INVISIBLE);
                allowSharingView.setVisibility(View.INVISIBLE);
                foregroundTextView.setVisibility(View.INVISIBLE);
                versionView.setVisibility(View.INVISIBLE);
                logoutView.setVisibility(View.INVISIBLE);
                break;
            case R.id.settings_feedback:
            case R.id.settings_feedback_layout:
                // dialogView is final so that the button listener can read the input from it when
                // Send is pressed.
                final View dialogView = getLayoutInflater(null).inflate(R.layout.dialog_feedback, null);
                AlertDialog feedbackDialog = new AlertDialog.Builder(getContext())
                        .setView(dialogView)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String feedback = "";
                                    HeadlinedEditTextView feedbackInput = (HeadlinedEditTextView) dialogView.findViewById(R.id.feedbackInput);
                                    // A missing input view leaves the text empty, which is handled
                                    // the same as the user typing nothing.
                                    if (feedbackInput != null) feedback = feedbackInput.getTextContent();
                                    if (feedback.isEmpty()) {
                                        ((MainActivity) getActivity()).showSnackbar(getString(R.string.empty_message));
                                    } else {
                                        JSONObject data = new JSONObject();
                                        data.put("os", "android");
                                        data.put("device", Build.MODEL);
                                        data.put("osVersion", Build.VERSION.RELEASE);
                                        // Must match the version shown in onCreateView, which uses
                                        // the same literal.
                                        data.put("appVersion", "3.1.5");
                                        data.put("message", feedback);
                                        // The request returns a promise whose then callback runs
                                        // on success and whose fail callback runs on error.
                                        SessionManager.instance.connection.request(new ApiRequest("feedback"), data)
                                                .then(new DoneCallback<Object>() {
                                                    @Override
                                                    public void onDone(Object value) {
                                                        // The user may have left the screen before the reply.
                                                        if (getActivity() == null)
                                                            return;
                                                        ((MainActivity) getActivity()).showSnackbar(getString(R.string.feedback_snackbar));
                                                    }
                                                })
                                                .fail(new FailCallback<Exception>() {
                                                    @Override
                                                    public void onFail(Exception error) {
                                                        if (getActivity() == null)
                                                            return;
                                                        ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.unknown_error));
                                                    }
                                                });
                                    }
                                } catch (Exception e) {
                                    // Catches the JSONException that put can throw, along with
                                    // anything thrown by the request call; the dialog is still
                                    // dismissed below.
                                    e.printStackTrace();
                                }
                                // Runs on every path, empty text included, so the user must reopen
                                // the dialog to try again.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.button_sync_request_decline, null)
                        .create();
                feedbackDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        CustomFontTextView feedbackView = (CustomFontTextView) root.findViewById(R.id.settings_feedback);
        backgroundSwitch = (Switch) root.findViewById(R.id.share_gps_background);
        foregroundSwitch = (Switch) root.findViewById(R.id.share_gps_foreground);
        logoutView = (TextView) root.findViewById(R.id.logout);
        termsView = (TextView) root.findViewById(R.id.terms_and_conditions);
        versionView = (TextView) root.findViewById(R.id.version);
        locationSettingsView = (CustomFontTextView) root.findViewById(R.id.location_settings);
        allowSharingView = (CustomFontTextView) root.findViewById(R.id.allow_sharing);
        foregroundTextView = (CustomFontTextView) root.findViewById(R.id.share_gps_foreground_text);

        // The version string resource carries an XXX placeholder, which is replaced here by the
        // version literal.
        versionView.setText(getString(R.string.version_info).replace("XXX", "3.1.5"));

        logoutView.setOnClickListener(this);
        termsView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        root.findViewById(R.id.settings_feedback_layout).setOnClickListener(this);
        root.findViewById(R.id.terms_and_conditions_layout).setOnClickListener(this);


        // Both switches share this fragment's onCheckedChanged, which tells them apart by id.
        foregroundSwitch.setOnCheckedChangeListener(this);
        backgroundSwitch.setOnCheckedChangeListener(this);

        termsWebView = (WebView) root.findViewById(R.id.webview_terms_and_conditions);

        // The title is set on every view creation, so coming back to this fragment restores it.
        showActionBarTitle();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against onResume running before the switch fields have been bound.
        if (foregroundSwitch != null)
            foregroundSwitch.setChecked(SessionManager.instance.isUseGpsForeground());
        if (backgroundSwitch != null)
            backgroundSwitch.setChecked(SessionManager.instance.isUseGpsBackground());
    }


}

/*
 * Runs the sliding settings panel for the aviator list. A seek bar sets the search distance, and
 * three switches set whether crew, the user's own position type and the user's airline are shown;
 * every change is written straight to SessionManager. The panel opens and shuts through
 * toggleMoreOptions, and collapseOptions shuts it at once on resume and when the Callback confirm
 * fires. onCreate asks load for the session user's airline and position names. The reply fills
 * groundText and airlineText, and updateLabels puts them into the switch labels, whichever of the
 * reply or the view comes first.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

public class AviatorsSettingsFragment extends BaseFragment implements View.OnClickListener, Callback {

    /**
     * Dimming overlay behind the panel; tapping it also toggles the panel.
     */
    private View shadowOverlayView;
    private CustomFontTextView aviatorsSettingsView;
    private LinearLayout animatedContainer;
    /**
     * Inner container whose visibility decides whether the panel counts as open, while
     * animatedContainer is the view that actually slides.
     */
    private View settingsContainerView;

    private Switch crewSwitch;
    private Switch groundSwitch;
    private Switch airlineSwitch;

    /**
     * Position and airline names from the API reply; they stay null until it arrives, and
     * updateLabels skips a label whose text is still null.
     */
    private String groundText;
    private String airlineText;

    private CustomFontTextView distanceTextView;

    /**
     * These keys both build the two ApiRequests and walk the reply in onResult, so renaming one
     * must change both sides at once.
     */
    private final String keyUsersById = "usersById";
    private final String keyName = "name";
    private final String keyPosition = "position";
    private final String keyAirline = "airline";


    /**
     * Accepts the root being built in onCreateView, where getView still returns null; otherwise it
     * falls back to the attached view and does nothing if there is none. The ground label
     * capitalises the first letter and appends a suffix, so "pilot" becomes "Pilot only"; the
     * airline label puts the name before the shared resource text.
     */
    private void updateLabels(View view) {
        if (view == null)
            view = getView();

        if (view == null)
            return;

        if (groundText != null) {
            ((TextView) view.findViewById(R.id.settings_show_ground_text)).setText(groundText.substring(0, 1).toUpperCase() + groundText.substring(1) + " only");
        }
        if (airlineText != null) {
            ((TextView) view.findViewById(R.id.settings_show_airline_text)).setText(airlineText + " " + getString(R.string.settings_show_airline));
        }
    }

    public AviatorsSettingsFragment() {
    }

    public static AviatorsSettingsFragment newInstance() {
        Bundle args = new Bundle();
        AviatorsSettingsFragment fragment = new AviatorsSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void toggleMoreOptions() {

        // The panel counts as closed only when GONE; a VISIBLE or INVISIBLE container both lead to
        // the closing branch.
        int visibility = settingsContainerView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        if (visibility == View.VISIBLE) {
            aviatorsSettingsView.setText(getText(R.string.less_option));
            // On opening, the views become visible before the animations start, so the slide and
            // the fade are actually drawn.
            shadowOverlayView.setVisibility(visibility);
            settingsContainerView.setVisibility(visibility);
            float moveToY = 1f;
            // Slides the container from one full own height below its place (fromY 1.0) up to its
            // place over 300 ms; fill-after keeps it at the end position.
            TranslateAnimation settingsAppear = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, moveToY, Animation.RELATIVE_TO_SELF, 0f);
            settingsAppear.setDuration(300);
            settingsAppear.setFillAfter(true);

            AlphaAnimation alphaAppear = new AlphaAnimation(0.0f, 1.0f);
            alphaAppear.setDuration(500);
            alphaAppear.setFillAfter(true);

            shadowOverlayView.startAnimation(alphaAppear);
            animatedContainer.startAnimation(settingsAppear);
        } else {
            aviatorsSettingsView.setText(getText(R.string.more_option));
            float moveToY = 0.65f;
            // Closing slides only down to 0.65 of the container's own height, so the panel has to
            // be hidden when the slide ends.
            TranslateAnimation settingsDisappear = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, moveToY);
            settingsDisappear.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only here, after the slide, so the panel stays drawn
                    // while it moves; hiding it first would cut the animation off.
                    shadowOverlayView.setVisibility(visibility);
                    settingsContainerView.setVisibility(visibility);
                    settingsContainerView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            settingsDisappear.setDuration(300);

            AlphaAnimation alphaDisappear = new AlphaAnimation(1.0f, 0.0f);
            alphaDisappear.setDuration(200);
            // The overlay fade waits 100 ms and then lasts 200 ms, so it ends together with the
            // 300 ms slide.
            alphaDisappear.setStartOffset(100);
            alphaDisappear.setFillAfter(true);
            shadowOverlayView.startAnimation(alphaDisappear);
            animatedContainer.startAnimation(settingsDisappear);
        }
    }

    /**
     * Follows the same closing path as toggleMoreOptions but with zero durations, so the panel and
     * overlay vanish without a visible slide. It does not check the current state and runs even
     * when the panel is already shut.
     */
    private void collapseOptions() {
        aviatorsSettingsView.setText(getText(R.string.more_option));
        float moveToY = 0.65f;
        TranslateAnimation settingsDisappear = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, moveToY);
        settingsDisappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               shadowOverlayView.setVisibility(View.GONE);
                settingsContainerView.setVisibility(View.GONE);
                settingsContainerView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        settingsDisappear.setDuration(0);

        AlphaAnimation alphaDisappear = new AlphaAnimation(1.0f, 0.0f);
        alphaDisappear.setDuration(0);
        alphaDisappear.setStartOffset(100);
        alphaDisappear.setFillAfter(true);
        shadowOverlayView.startAnimation(alphaDisappear);
        animatedContainer.startAnimation(settingsDisappear);
    }


    /**
     * A confirm from the Callback interface shuts the panel; a cancel leaves it as it is.
     */
    @Override
    public void onConfirm() {
        collapseOptions();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shadow_overlay_settings:
            case R.id.aviators_settings:
            case R.id.aviators_settings_layout:
                toggleMoreOptions();
                break;
            case R.id.settings_show_crew:
                // Tapping a row flips its switch, and that switch's own listener stores the new
                // value, so rows never write SessionManager themselves.
                crewSwitch.setChecked(!crewSwitch.isChecked());
                break;
            case R.id.settings_show_ground:
                groundSwitch.setChecked(!groundSwitch.isChecked());
                break;
            case R.id.settings_show_airline:
                airlineSwitch.setChecked(!airlineSwitch.isChecked());
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends two requests for the session user, one for the airline name and one for the
        // position name; the listener may run before or after onCreateView.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses apiResponses) {
                     // The old field value goes in as the first argument, followed by the path
                     // usersById, user id, position or airline, name.
                     groundText = apiResponses.getValue(groundText, keyUsersById, SessionManager.instance.getUserId(), keyPosition, keyName);
                     airlineText = apiResponses.getValue(airlineText, keyUsersById, SessionManager.instance.getUserId(), keyAirline, keyName);
                     // getView is null while the view is not yet built; updateLabels then returns,
                     // and onCreateView fills the labels from these fields later.
                     updateLabels(getView());
                 }

                 @Override
                 public void onError(Exception e) {
                     // Failures are only logged, and the labels keep their layout text.
                     e.printStackTrace();
                 }
             }, new ApiRequest(keyUsersById, SessionManager.instance.getUserId(), keyAirline, ApiRequest.fields(keyName))
                , new ApiRequest(keyUsersById, SessionManager.instance.getUserId(), keyPosition, ApiRequest.fields(keyName))
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_aviators_settings, container, false);

        settingsContainerView = root.findViewById(R.id.aviators_settings_container);
        shadowOverlayView = root.findViewById(R.id.shadow_overlay_settings);


        distanceTextView = (CustomFontTextView) root.findViewById(R.id.aviator_distance);
        // Progress and the stored distance share one unit; the label divides by 1000 and rounds,
        // so progress 12600 reads as 13 miles.
        SeekBar seekBarDistance = (SeekBar) root.findViewById(R.id.seekbar);

        // The listener is attached after setProgress, so the stored distance is not written back.
        // The label shows it the way the listener does.
        seekBarDistance.setProgress(Math.round(SessionManager.instance.getDistance()));
        distanceTextView.setText(Math.round((seekBarDistance.getProgress() / 1000f)) + " miles");
        seekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including ones not made by the user, is written back as the stored
                // distance.
                SessionManager.instance.setDistance((float) progress);
                distanceTextView.setText(Math.round((progress / 1000f)) + " miles");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        aviatorsSettingsView = (CustomFontTextView) root.findViewById(R.id.aviators_settings);
        animatedContainer = (LinearLayout) root.findViewById(R.id.a_s_t);
        shadowOverlayView.setOnClickListener(this);
        aviatorsSettingsView.setOnClickListener(this);

        root.findViewById(R.id.settings_show_crew).setOnClickListener(this);
        root.findViewById(R.id.settings_show_ground).setOnClickListener(this);
        root.findViewById(R.id.settings_show_airline).setOnClickListener(this);

        crewSwitch = (Switch) root.findViewById(R.id.settings_show_crew_switch);

        // The listener is set before the stored value is applied. setChecked calls it only when
        // the state changes, so restoring the value writes the same value back at most once.
        crewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.instance.setShowCrew(isChecked);
            }
        });

        crewSwitch.setChecked(SessionManager.instance.isShowCrew());

        groundSwitch = (Switch) root.findViewById(R.id.settings_show_ground_switch);

        groundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.instance.setShowMyType(isChecked);
            }
        });

        groundSwitch.setChecked(SessionManager.instance.isShowMyType());


        airlineSwitch = (Switch) root.findViewById(R.id.settings_show_airline_switch);

        airlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.instance.setShowAirline(isChecked);
            }
        });

        airlineSwitch.setChecked(SessionManager.instance.isShowAirline());
        // Labels are filled here as well, in case the API reply came before the view existed.
        updateLabels(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with the panel shut, whatever its state was when the fragment
        // paused.
        collapseOptions();
    }
}

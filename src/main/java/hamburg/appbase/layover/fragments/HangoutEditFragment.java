/*
 * Edits an existing hangout or creates a new one at a place, and shows the place's pictures in a
 * slider. hangoutId and placeId come from the arguments, with -1 meaning absent. onCreate always
 * loads the place's pictures, and for an existing hangout it also loads the hangout's fields; a
 * new hangout gets an empty Hangout at once. populate runs after each load result and from
 * onCreateView, and fills the views only when a view and the place both exist. The date button
 * opens DatePickerFragment, whose choice goes to setDate; setDate then opens TimePickerFragment,
 * whose choice goes to setTime. save checks the input, sends addHangout or updateHangout, and then
 * navigates.
 */
package hamburg.appbase.layover.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.model.Hangout;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.layover.views.HeadlinedTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateUtils;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates or updates a hangout.
 */
public class HangoutEditFragment extends BaseFragment implements View.OnClickListener, Callback {

    /**
     * For an existing hangout this is null until its load returns; for a new one it is set in
     * onCreate.
     */
    private Hangout hangout;
    private HeadlinedEditTextView titleField;
    private CustomFontTextView dateButton;
    private HeadlinedTextView dateTimeView;
    private HeadlinedEditTextView descriptionField;
    private FloatingActionButton saveButton;
    private CustomFontTextView reportButton;
    private SliderLayout slider;
    private RatingBar ratingBar;
    private ImageView placeholderImage;

    /**
     * -1 means no place id was given, and then save omits placeId from the request.
     */
    private int placeId = -1;
    /**
     * -1 selects creation: no hangout load, addHangout on save, and the detail screen opened
     * afterwards.
     */
    private int hangoutId = -1;
    /**
     * Set only for creation; populate then hides the rating bar and the report button.
     */
    private boolean newHangout = false;
    /**
     * populate does nothing while this is null, so the place's load result gates all view filling.
     */
    protected Place place;

    /**
     * Pass -1 as hangoutId to create a new hangout.
     */
    public static HangoutEditFragment newInstance(int hangoutId, int placeId) {
        final Bundle b = new Bundle();
        b.putInt("hangoutId", hangoutId);
        b.putInt("placeId", placeId);
        final HangoutEditFragment fragment = new HangoutEditFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Set the chosen date on the hangout. Also opens the time picker fragment for the chosen date.
     * Nothing happens while the hangout being edited has not loaded yet.
     *
     * @param year  The year.
     * @param month The month.
     * @param day   The day.
     */
    private void setDate(int year, int month, int day) {
        // A date picked before the hangout has loaded is dropped, and no time picker opens.
        if (hangout == null)
            return;
        // The picker's month is passed straight into GregorianCalendar, and the time of day starts
        // at midnight; time is updated too so that it and datetime match.
        hangout.datetime = new GregorianCalendar(year, month, day);
        hangout.time = hangout.datetime.getTimeInMillis();

        DialogFragment timePicker = new TimePickerFragment();
        // Targeting this fragment lets TimePickerFragment call setTime on it.
        timePicker.setTargetFragment(HangoutEditFragment.this, 12);
        Bundle timeArgs = new Bundle();
        // Because datetime is at midnight here, the time picker opens at 00:00.
        timeArgs.putLong("millis", hangout.datetime.getTimeInMillis());
        timePicker.setArguments(timeArgs);
        timePicker.show(getFragmentManager(), "timeDialog");
    }

    /**
     * Logs the given values tagged with this class's name.
     *
     * @param message Message to be logged
     */
    private void log(Object... message) {
        SessionManager.log(getClass().getSimpleName(), message);
    }

    /**
     * Set the chosen time on the hangout and in the view.
     *
     * @param hourOfDay The hour of the day.
     * @param minute    The minute.
     */
    private void setTime(int hourOfDay, int minute) {
        // Relies on setDate having created datetime; this is only reached from the time picker
        // that setDate opens.
        hangout.datetime.set(Calendar.HOUR, hourOfDay);
        hangout.datetime.set(Calendar.MINUTE, minute);
        hangout.time = hangout.datetime.getTimeInMillis();

        // Returns the view to its resting position after the date click moved it up by its own
        // height.
        dateTimeView.animate().translationY(0);
        dateTimeView.setTextContent(DateUtils.formatDate(hangout.datetime, getString(R.string.date_format_dmy_hm)));
    }

    /**
     * Saves data from the view in the hangout instance. Also sends a
     * request to the server to update/create the hangout.
     */
    private void save() {
        log("save");
        // Both must be non-empty, and the date text is empty until a time is picked or a loaded
        // time is shown. Otherwise a snackbar appears and nothing is sent.
        if (dateTimeView.getTextContent().isEmpty() || titleField.getTextContent().isEmpty()) {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.time_title_hangout));
            return;
        }

        try {
            // View text is copied into the hangout before toJson so that the request carries the
            // edits.
            this.hangout.title = titleField.getTextContent();
            this.hangout.description = descriptionField.getTextContent();
            final JSONObject json = hangout.toJson();
            // _id is sent only when editing, and placeId only when one was given.
            if (hangoutId != -1)
                json.put("_id", hangoutId);
            if (placeId != -1)
                json.put("placeId", placeId);

            SessionManager.instance.connection.request(
                    new ApiRequest(hangoutId != -1? "updateHangout" : "addHangout"), json
            ).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object result) {
                    // Editing, or no view left: just go back. Creating: go back, then open the
                    // detail screen using the result as the new hangout's id.
                    if (getView() == null || hangoutId != -1) { //edit hangout
                        getActivity().onBackPressed();
                    } else { //create new hangout
                        MainActivity activity = (MainActivity) getActivity();
                        activity.onBackPressed();
                        activity.showFragment(
                                HangoutDetailFragment.newInstance(placeId, (int) result), 1); //int ID from callback
                    }
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the activity title according to the fragment configuration and the
     * current hangout's name. The hangout's title is truncated.
     */
    private void updateTitle() {
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                .setTitle(hangout != null && hangout.title != null && !hangout.title.isEmpty()
                        ? AddressFormatter.truncate(hangout.title)
                        : getString(R.string.create_new_hangout)));
    }

    @Override
    public void onConfirm() {
        updateTitle();
    }

    @Override
    public void onCancel() {
        // do nothing
    }

    /**
     * Fills the views with the hangout and place data.
     *
     */

    public void populate(View view) {
        // A null argument falls back to getView(), as in the load callbacks.
        if (view == null)
            view = getView();
        if (view == null || place == null)
            return;

        if (hangout != null) {
            if (titleField != null) titleField.setTextContent(hangout.title);
            if (descriptionField != null)
                descriptionField.setTextContent(hangout.description);

            // A time of -1 is treated as unset, and the date view then stays as it is.
            if (hangout.time != -1) {
                // Shifts the view up by its height, the same shift the date click applies.
                dateTimeView.animate().translationY(-dateTimeView.getHeight());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis((long) hangout.time);
                dateTimeView.setTextContent(DateUtils.formatWith(cal, LayoverApplication.instance.dateTimeFormat));
            }

            updateTitle();

        }

        if (newHangout) {
            ratingBar.setVisibility(View.GONE);
            reportButton.setVisibility(View.GONE);

        }


        // Slides are cleared first because populate can run several times, once per load result
        // and again from onCreateView, and would otherwise add duplicates.
        slider.removeAllSliders();

        for (Picture pic : place.pictures) {
            TextSliderView sliderView = new TextSliderView(getContext());

            // Each slide's URL is the fixed host followed by the picture's original-size value,
            // and the picture id is kept in the slide's bundle.
            sliderView
                    .image("https://images.host.example" + pic.getSizeValue("original"))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .bundle(new Bundle()).getBundle().putInt("id", pic.id);
            slider.addSlider(sliderView);
        }if (place.pictures.size() > 2) {
            slider.startAutoCycle();
        } else {
            slider.stopAutoCycle();
        }

        // With no pictures the placeholder image is shown in place of the empty slider.
        if(place.pictures.size() > 0) {
            placeholderImage.setVisibility(View.INVISIBLE);
            slider.setVisibility(View.VISIBLE);
        } else {
            placeholderImage.setVisibility(View.VISIBLE);
            slider.setVisibility(View.INVISIBLE);
        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                save();
                break;

            case R.id.hangout_date: //called when date button is pressed
                ((MainActivity) getActivity()).hideKeyboard();
                // date picker
                dateTimeView.animate().translationY(-dateTimeView.getHeight());
                DialogFragment dateSetter = new DatePickerFragment();
                dateSetter.setTargetFragment(HangoutEditFragment.this, v.getId());
                Bundle dateArgs = new Bundle();
                // The picker starts at the hangout's chosen date, or at the current time when none
                // is set.
                dateArgs.putLong("millis", ((hangout != null && hangout.datetime != null)
                        ? hangout.datetime : Calendar.getInstance()).getTimeInMillis());
                dateSetter.setArguments(dateArgs);
                dateSetter.show(getFragmentManager(), "dialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Missing arguments default to -1, the same as absent.
        this.placeId = getArguments().getInt("placeId", -1);
        this.hangoutId = getArguments().getInt("hangoutId", -1);

        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses object) {
                     // This result supplies the place that populate waits for.
                     place = object.getObject(Place.class, "placesById", placeId);
                     populate(getView());
                 }

                 @Override
                 public void onError(Exception e) {
                     e.printStackTrace();
                 }
             },
                new ApiRequest("placesById", placeId, "pictures", "size", ApiRequest.fields("small", "middle", "original"))
        );

        if(this.hangoutId != -1) { //hangoutId is -1 when a new hangout is created

            load(new QueryListener() {
                     @Override
                     public void onResult(ApiResponses object) {

                         // Replaces the hangout with the loaded one; populate then writes its
                         // title, description and time into the views.
                         hangout = object.getObject(Hangout.class, "hangoutsById", hangoutId);
                         populate(getView());
                     }

                     @Override
                     public void onError(Exception e) {
                         e.printStackTrace();
                     }
                 },
                    new ApiRequest("hangoutsById", hangoutId, ApiRequest.fields("_id", "title", "description", "time")),
                    new ApiRequest("hangoutsById", hangoutId, "place", "pictures", "size", ApiRequest.fields("original", "tiny", "small", "middle"))
            );
        } else { //new hangout
            // A new hangout is created locally, with no request; the slider still waits for the
            // place load.
            hangout = new Hangout();
            newHangout = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_hangout_edit, container, false);
        saveButton = (FloatingActionButton) layout.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        this.titleField = (HeadlinedEditTextView) layout.findViewById(R.id.hangout_title);
        this.dateButton = (CustomFontTextView) layout.findViewById(R.id.hangout_date);
        this.dateTimeView = (HeadlinedTextView) layout.findViewById(R.id.date_time);
        this.descriptionField = (HeadlinedEditTextView) layout.findViewById(R.id.hangout_description);
        ratingBar = (RatingBar) layout.findViewById(R.id.hangout_edit_ratingbar);
        reportButton = (CustomFontTextView) layout.findViewById(R.id.report);
        this.slider = (SliderLayout) layout.findViewById(R.id.slider);
        this.placeholderImage = (ImageView) layout.findViewById(R.id.placeholder_location);

        dateButton.setOnClickListener(this);
        // The title is applied before populate, because populate returns early while the place is
        // missing.
        updateTitle();
        // The layout is passed explicitly because getView() is still null here.
        populate(layout);
        return layout;
    }

    /**
     * Simply creates a date picker dialog for the user to choose a date.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens at the date in the "millis" argument, and its choice goes to the
            // target fragment's setDate.
            final Calendar c = new GregorianCalendar();
            c.setTimeInMillis(getArguments().getLong("millis"));
            return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    ((HangoutEditFragment) getTargetFragment()).setDate(year, month, dayOfMonth);
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Simply creates a time picker dialog for the user to choose a time.
     */
    public static class TimePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker opens at the hour of day and minute of "millis", in 24-hour mode when the
            // device uses it, and its choice goes to the target fragment's setTime.
            final Calendar c = new GregorianCalendar();
            c.setTimeInMillis(getArguments().getLong("millis"));
            return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                    ((HangoutEditFragment) getTargetFragment()).setTime(hourOfDay, minute);
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity()));
        }

    }

}

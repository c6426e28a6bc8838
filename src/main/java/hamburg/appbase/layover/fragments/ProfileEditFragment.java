/*
 * Lets a user edit a profile. onCreate clears the static user on a fresh start and fires three
 * independent loads: the user with the gender and position lists, the profile picture, and the
 * title picture. The results fill the views through populateFields, loadProfileImage and
 * loadTitleImage whenever a view exists, and onCreateView fills the text fields from any user
 * already loaded. onClick routes the actions. The picture buttons start the inherited picker,
 * whose result comes back in onUrlsReady and is uploaded by ticket. The position dialog calls back
 * selectPosition, the location button reverse-geocodes a GPS fix into the address fields, and save
 * sends the fields as JSON. The static user is the state that these callbacks share.
 */
package hamburg.appbase.layover.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.google.android.gms.maps.model.LatLng;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.geocoding.AddressFormatter;
import hamburg.appbase.layover.geocoding.GeocodingClient;
import hamburg.appbase.layover.model.NamedEntry;
import hamburg.appbase.layover.model.NamedItem;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.model.User;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends ImagePickerFragment implements View.OnClickListener, Callback {

    /**
     * Stays -1 until onCreate reads the "userId" argument, which also falls back to -1. It is the
     * key under which the user and both images are read from responses, and it names the user in
     * both image requests.
     */
    private int userId = -1;
    /**
     * The two request codes go to selectPicture and come back in onUrlsReady, where they choose
     * between the profile upload endpoint and the title upload endpoint.
     */
    private static final int REQUEST_IMAGE_PROFILE = 1245;
    private static final int REQUEST_IMAGE_TITLE = 1250;

    private CheckBox maleCheckBox, femaleCheckBox, otherGenderCheckBox;
    /**
     * Stays empty until the first load returns allGenders. selectGender reads gender names from
     * it, so before that load only the id changes.
     */
    private ArrayList<NamedItem> genders = new ArrayList<>();
    /**
     * Filled from allPositions in the same order that onClick passes the names to PositionDialog.
     * That shared order is what lets selectPosition map the tapped index back to an entry.
     */
    private ArrayList<NamedEntry> positions = new ArrayList<>();
    private PictureView profilePicture, backgroundPicture;
    private CustomFontButton changeJobButton, changePasswordButton;
    private HeadlinedEditTextView firstNameField, lastNameField, statusField, cityField, zipField, stateField, countryField;
    private CustomFontEditText birthdayField, birthmonthField, birthyearField;
    private CustomFontTextView currentPositionLabel, maxCharactersLabel;

    /**
     * Static, so every instance and the callbacks of earlier instances see the same object. It is
     * null until the first load response stores it, and it is reset in onCreate when there is no
     * saved state.
     */
    private static User user;
    /**
     * Both stay null until their image load returns. While null, the load methods pass null JSON,
     * so the placeholder drawables are shown.
     */
    private Picture profileImage = null, titleImage = null;

    /**
     * The id goes into the arguments bundle rather than a field so that it survives when the
     * system recreates the fragment. onCreate reads it back with -1 as the default.
     */
    public static ProfileEditFragment newInstance(final int userId) {
        final Bundle args = new Bundle();
        args.putInt("userId", userId);
        final ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the position names as a list and reports the tapped index to its target fragment. The
     * names travel in the arguments so that a recreated dialog can rebuild its list. The target
     * must be a ProfileEditFragment because the click handler casts to it.
     */
    public static class PositionDialog extends DialogFragment {
        public static PositionDialog newInstance(Fragment target, ArrayList<String> positions) {
            Bundle args = new Bundle();
            args.putStringArrayList("positions", positions);
            PositionDialog dialog = new PositionDialog();
            // The target fragment is the only link from the dialog back to the editor. The request
            // code is unused, so it is 0.
            dialog.setTargetFragment(target, 0);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The adapter rows keep the order of the passed list, so the index given to onClick is
            // the same index as in the positions list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            adapter.addAll(getArguments().getStringArrayList("positions"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.position)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ProfileEditFragment) getTargetFragment()).selectPosition(which);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Passes v from a caller that already holds the view, and otherwise falls back to getView().
     * Before the view exists, or after it is gone, this returns without touching profilePicture.
     */
    private void loadProfileImage(final View v) {

        final View rootView = v == null ? getView() : v;
        if (rootView == null) {
            return;
        }

        profilePicture.loadJson(profileImage == null ? null : profileImage.json, R.drawable.profile_placeholder);

    }

    /**
     * Copies the four geocoded parts into the address fields, and does nothing while there is no
     * view. It writes only the views. The caller sets user.location, and save later reads these
     * fields back.
     */
    private void showLocation(final GeocodingClient.PlaceResult placeResult) {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        logDebug("location", placeResult.city, placeResult.postalCode, placeResult.state, placeResult.country);

        zipField.setTextContent(placeResult.postalCode);
        cityField.setTextContent(placeResult.city);
        countryField.setTextContent(placeResult.country);
        stateField.setTextContent(placeResult.state);

    }

    /**
     * Every log entry is tagged with this class's simple name.
     */
    private void logDebug(final Object... message) {
        SessionManager.log(getClass().getSimpleName(), message);
    }

    /**
     * Works like loadProfileImage but for the background picture, with its own placeholder when
     * titleImage is null.
     */
    private void loadTitleImage(final View v) {

        final View rootView = v == null ? getView() : v;
        if (rootView == null) {
            return;
        }

        backgroundPicture.loadJson(titleImage == null ? null : titleImage.json, R.mipmap.placeholder_profilebackground);

    }

    /**
     * The index comes from PositionDialog, whose rows follow the order of positions. The chosen id
     * is sent as positionId on save, and no view is updated here.
     */
    private void selectPosition(int index) {
        user.positionName = positions.get(index).name;
        user.positionId = positions.get(index).id;
        logDebug("position", user.positionName, user.positionId);
    }

    /**
     * The view argument is needed when this is called from onCreateView, where getView() is still
     * null. The fields themselves are members bound there. It returns early until both a view and
     * a user exist.
     */
    private void populateFields(View view) {
        final View rootView = view == null ? getView() : view;
        if (rootView == null || user == null) {
            return;
        }

        if (user.birthdayCalendar != null) {
            birthdayField.setText(String.valueOf(user.birthdayCalendar.get(Calendar.DATE)));
            // Calendar.MONTH counts from 0, so the field shows it plus one, for example a stored 2
            // is shown as 3 for March. getBirthday subtracts the one again.
            birthmonthField.setText(String.valueOf(user.birthdayCalendar.get(Calendar.MONTH) + 1));
            birthyearField.setText(String.valueOf(user.birthdayCalendar.get(Calendar.YEAR)));
        }
        firstNameField.setTextContent(user.firstname);
        lastNameField.setTextContent(user.lastname);
        statusField.setTextContent(user.status);
        // The city is written only when basedIn is non-null. State, zip and country are always
        // written, even when null.
        if (user.basedIn != null) {
            cityField.setTextContent(user.basedIn);
        }
        stateField.setTextContent(user.state);
        zipField.setTextContent(user.zip);
        countryField.setTextContent(user.country);

        // Gender and title are refreshed last, after the fields, from the same loaded user.
        updateGenderCheckBoxes();

        updateActionBarTitle();
    }

    /**
     * genderId is 0 female, 1 male, 2 other. genderName changes only if genders
     * holds an item with that id, so before the gender list loads only genderId is updated.
     * Without a loaded user only the boxes that onClick set change.
     */
    private void selectGender(int genderId) {
        logDebug(genderId);
        if (user == null)
            return;

        for (NamedItem item : genders) {
            if (item.id == genderId) {
                user.genderName = item.name;
            }
        }

        otherGenderCheckBox.setChecked(false);
        femaleCheckBox.setChecked(false);
        maleCheckBox.setChecked(false);
        switch (genderId) {
            case 0:
                femaleCheckBox.setChecked(true);
                break;
            case 1:
                maleCheckBox.setChecked(true);
                break;
            case 2:
                otherGenderCheckBox.setChecked(true);
                break;
        }

        user.genderId = genderId;
    }

    /**
     * Clears all three boxes, then checks the one that matches genderId. Any other id, such as -1,
     * leaves all of them unchecked. It relies on user being non-null, which the check in
     * populateFields ensures.
     */
    private void updateGenderCheckBoxes() {

        otherGenderCheckBox.setChecked(false);
        femaleCheckBox.setChecked(false);
        maleCheckBox.setChecked(false);
        switch (user.genderId) {
            case 0:
                femaleCheckBox.setChecked(true);
                break;
            case 1:
                maleCheckBox.setChecked(true);
                break;
            case 2:
                otherGenderCheckBox.setChecked(true);
                break;
        }

    }


    /**
     * Turns loading on, then geocodes either the last known fix right away or the first fix a new
     * listener reports. Loading is switched off only from the done callbacks.
     */
    private void searchLocation() {
        setLoading(true);
        logDebug("searchLocation");
        final Location lastLocation = GpsHelper.INSTANCE.getLastLocation();
        if (lastLocation != null) {
            logDebug("searchLocation", "using lastlocation");
            GeocodingClient
                    .reverseGeocode(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .done(new DoneCallback<GeocodingClient.PlaceResult>() {
                        @Override
                        public void onDone(GeocodingClient.PlaceResult placeResult) {
                            logDebug("searchLocation", "got data w. lastlocation");

                            // The address fields are filled even when no user is loaded. Only
                            // user.location needs the user.
                            if (user != null)
                                user.location = placeResult.toLocation();
                            showLocation(placeResult);
                            setLoading(false);
                        }
                    });
        } else {
            logDebug("searchLocation", "adding new gpslistener");
            // When there is no cached fix, the app waits for a fresh location, using the activity
            // and context for the permission request.
            GpsHelper.INSTANCE.addListenerWithPermission(new GpsHelper.LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    // The listener removes itself first, so only the first fix is geocoded and
                    // later updates are ignored.
                    GpsHelper.INSTANCE.removeListener(this);
                    GeocodingClient
                            .reverseGeocode(new LatLng(location.getLatitude(), location.getLongitude()))
                            .done(new DoneCallback<GeocodingClient.PlaceResult>() {
                                @Override
                                public void onDone(GeocodingClient.PlaceResult placeResult) {
                                    logDebug("searchLocation", "got data w new location");

                                    if (user != null)
                                        user.location = placeResult.toLocation();
                                    showLocation(placeResult);
                                    setLoading(false);
                                }
                            });
                }
            }, (MainActivity) getActivity(), getContext(), SessionManager.instance.isUseGpsForeground() ? 12 : 14);
        }
    }


    /**
     * Returns -1 when any of the three date fields is empty, and that -1 is sent as the birthday
     * on save. Each part is clamped only from above: month to 12, year to the current year, day to
     * 31. There is no lower bound, and non-numeric text makes parseInt throw. The month is typed as
     * the calendar month (1-12), as populateFields writes it into the field.
     */
    private long getBirthday() {
        if (birthmonthField.getText().toString().isEmpty() ||
                birthyearField.getText().toString().isEmpty() ||
                birthdayField.getText().toString().isEmpty()
                ) {
            return -1;
        }

        // Starts from the current date and time. Only the date parts are replaced below.
        GregorianCalendar birthday = new GregorianCalendar();
        int month = Integer.parseInt(birthmonthField.getText().toString());
        int year = Integer.parseInt(birthyearField.getText().toString());
        int day = Integer.parseInt(birthdayField.getText().toString());
        // Clamps each part from above, for example month 14 becomes 12 and day 40 becomes 31. A
        // year in the future becomes the current year.
        month = Math.min(month, 12);
        year = Math.min(year, Calendar.getInstance().get(Calendar.YEAR));
        day = Math.min(day, 31);
        // set(year, month, day) changes only the date fields, so the result keeps the current time
        // of day. GregorianCalendar is lenient here: day 31 with month 2 rolls over to 3 March in
        // a non-leap year.
        birthday.set(year, month - 1, day);
        return birthday.getTimeInMillis();
    }

    @Override
    public void onClick(final View v) {

        // The picture cases only record a request code here, and the picker starts after the
        // switch.
        boolean select = false;
        int requestCode = 0;

        switch (v.getId()) {

            case R.id.profile_picture_edit:
                requestCode = REQUEST_IMAGE_PROFILE;
                select = true;
                break;
            case R.id.title_picture_edit:
                logDebug("select title img");
                requestCode = REQUEST_IMAGE_TITLE;
                select = true;
                break;

            // Copies the names in list order. Before the first load returns, positions is empty
            // and the dialog shows no rows.
            case R.id.change_job: {
                    ArrayList<String> positionNames = new ArrayList<>();
                    for (NamedEntry position : positions) {
                        positionNames.add(position.name);
                    }
                    PositionDialog.newInstance(this, positionNames).show(getFragmentManager(), getClass().getSimpleName());
                }
                break;
            // The label and the button both start the same location search.
            case R.id.current_position:
            case R.id.button_current_position:
                logDebug("button_current_position", "searchLocation");
                searchLocation();
                break;


            // The boxes are set here as well as in selectGender, so the tap shows even when
            // selectGender returns early because no user is loaded.
            case R.id.checkBox_male:
                femaleCheckBox.setChecked(false);
                maleCheckBox.setChecked(true);
                otherGenderCheckBox.setChecked(false);
                selectGender(1);
                break;
            case R.id.checkBox_female:
                femaleCheckBox.setChecked(true);
                maleCheckBox.setChecked(false);
                otherGenderCheckBox.setChecked(false);
                selectGender(0);
                break;
            case R.id.checkBox_other_gender:
                femaleCheckBox.setChecked(false);
                maleCheckBox.setChecked(false);
                otherGenderCheckBox.setChecked(true);
                selectGender(2);
                break;

            case R.id.change_password:
                ((MainActivity) getActivity()).showFragment(PasswordResetFragment.newInstance(), 3);
                break;

            case R.id.save:
                // Without a loaded user there is nothing to save.
                if (user == null)
                    break;
                final JSONObject userJson = new JSONObject();
                try {
                    userJson.put("firstname", firstNameField.getTextContent());
                    userJson.put("lastname", lastNameField.getTextContent());
                    userJson.put("status", statusField.getTextContent());
                    // A negative id means nothing was chosen, so the key is left out. For example,
                    // genderId -1 sends no genderId.
                    if (user.genderId >= 0)
                        userJson.put("genderId", user.genderId);
                    if (user.positionId >= 0)
                        userJson.put("positionId", user.positionId);
                    // Sent even when it is -1. See getBirthday for how the three fields become
                    // milliseconds.
                    userJson.put("birthday", getBirthday());
                    if (cityField != null)
                        userJson.put("basedIn", cityField.getTextContent());
                    if (zipField != null)
                        userJson.put("zip", zipField.getTextContent());
                    if (stateField!= null)
                        userJson.put("state", stateField.getTextContent());
                    if (countryField != null)
                        userJson.put("country", countryField.getTextContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
                logDebug("userJson", userJson);
                // On success the back stack is popped, returning to the previous screen. On
                // failure a snackbar shows and the edits stay in the fields.
                SessionManager.instance.connection.request(new ApiRequest("updateUser"), userJson).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object o) {
                        getFragmentManager().popBackStackImmediate();
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                    }
                });
                break;

        }

        if (select) {
            selectPicture(requestCode);
        }
    }

    /**
     * Inflates the layout, binds every view field, attaches the listeners, and then fills the
     * fields from any user already loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        birthdayField = (CustomFontEditText) view.findViewById(R.id.birthday);
        birthmonthField = (CustomFontEditText) view.findViewById(R.id.birthmonth);
        birthyearField = (CustomFontEditText) view.findViewById(R.id.birthyear);
        firstNameField = (HeadlinedEditTextView) view.findViewById(R.id.hffirstname);
        lastNameField = (HeadlinedEditTextView) view.findViewById(R.id.hflastname);
        statusField = (HeadlinedEditTextView) view.findViewById(R.id.hfstatus);
        profilePicture = (PictureView) view.findViewById(R.id.profile_picture);
        backgroundPicture = (PictureView) view.findViewById(R.id.profile_background);
        cityField = (HeadlinedEditTextView) view.findViewById(R.id.profile_city);
        zipField = (HeadlinedEditTextView) view.findViewById(R.id.profile_zip);
        stateField = (HeadlinedEditTextView) view.findViewById(R.id.profile_state);
        countryField = (HeadlinedEditTextView) view.findViewById(R.id.profile_country);

        maleCheckBox = (CheckBox) view.findViewById(R.id.checkBox_male);
        femaleCheckBox = (CheckBox) view.findViewById(R.id.checkBox_female);
        otherGenderCheckBox = (CheckBox) view.findViewById(R.id.checkBox_other_gender);
        changeJobButton = (CustomFontButton) view.findViewById(R.id.change_job);
        changePasswordButton = (CustomFontButton) view.findViewById(R.id.change_password);
        maxCharactersLabel = (CustomFontTextView) view.findViewById(R.id.max_characters_status_line);
        currentPositionLabel = (CustomFontTextView) view.findViewById(R.id.current_position);

        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.profile_picture_edit).setOnClickListener(this);
        view.findViewById(R.id.title_picture_edit).setOnClickListener(this);
        view.findViewById(R.id.button_current_position).setOnClickListener(this);
        view.findViewById(R.id.current_position).setOnClickListener(this);

        // Sets the title straight away. populateFields sets it again once a user is present.
        updateActionBarTitle();

        // The job, password and location-label views use the animated click listener, while the
        // other views use plain listeners.
        changeJobButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        changePasswordButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        currentPositionLabel.setAnimatedClickListener(this, R.anim.buttonanimation);

        maleCheckBox.setOnClickListener(this);
        femaleCheckBox.setOnClickListener(this);
        otherGenderCheckBox.setOnClickListener(this);

        // Only onTextChanged is used. It keeps the counter label in step with the status length.
        statusField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignore this event
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replaces the literal "xx" in that string resource with the current length, for
                // example 57 for a 57-character status.
                maxCharactersLabel.setText(getString(R.string.xx_200).replace("xx", String.valueOf(s.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                //ignore this event
            }
        });

        // The fresh view is passed on because getView() does not yet return it inside
        // onCreateView.
        populateFields(view);

        return view;
    }

    /**
     * Uses the formatted first name as the title when it is non-empty, and otherwise the generic
     * profile_edit string. It casts the activity to MainActivity.
     */
    private void updateActionBarTitle() {
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig().setTitle(
                user != null && user.firstname != null && ! user.firstname.isEmpty() ?
                        AddressFormatter.formatAddress(user.firstname) : getString(R.string.profile_edit)
                )
        );
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment for options menu callbacks.
        setHasOptionsMenu(true);

        userId = getArguments().getInt("userId", -1);

        // user is static, so it outlives this instance. On a restore that still finds a user, the
        // previous object is edited on and the fields keep what their views restore. Otherwise the
        // old user is dropped. The three independent loads start either way, since the lists and
        // pictures belong to this instance.
        if (savedInstanceState == null) {
            user = null;
        }

        // One batch of four requests: the user's basic fields, the user's gender, all genders and
        // all positions. The lists and the user come from one response.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses responses) {
                logDebug(responses);
                // Both lists are cleared before they are refilled, so a repeated result replaces
                // the entries instead of appending duplicates.
                genders.clear();
                genders.addAll(responses.getList(genders, NamedItem.class, "allGenders"));
                positions.clear();
                positions.addAll(responses.getList(positions, NamedEntry.class, "allPositions"));
                // Unless a user was kept on a restore, the user is taken from the response under
                // userId from the arguments, and populateFields(null) uses getView(). If the view
                // doesn't exist yet, onCreateView fills the fields later.
                if (user == null) {
                    user = responses.getObject(User.class, "usersById", userId);
                    populateFields(null);
                }
            }

            @Override
            public void onError(Exception e) {
                // A failure of this batch leaves the user null and the lists unchanged, and it
                // shows a generic error snackbar.
                e.printStackTrace();
                ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
            }
        }, new ApiRequest("usersById", SessionManager.instance.getUserId(), ApiRequest.fields("_id", "firstname", "lastname", "birthday", "isOnline", "status", "basedIn", "zip", "state", "country")),
                new ApiRequest("usersById", SessionManager.instance.getUserId(), "gender", ApiRequest.fields("_id", "name")),
                new ApiRequest("allGenders", ApiRequest.fields("_id", "name")),
                new ApiRequest(ApiRequest.fields("allPositions"), ApiRequest.fields("_id", "name"))
        );

        // This picture load is independent of the user batch, so it may finish first. profileImage
        // is kept either way, but user.picture is set only if a user already exists.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses responses) {
                logDebug("profilImg", responses);
                profileImage = responses.getObject(Picture.class, "usersById", userId, "picture");
                if (user != null) {
                    user.picture = profileImage;
                }
                // Shows the picture now if the view exists. Otherwise loadProfileImage returns
                // without showing it.
                loadProfileImage(null);

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("usersById", userId, "picture", "size", ApiRequest.fields("original", "tiny", "small", "middle")));

        // Mirrors the profile picture load for the title image. It has its own response key and
        // stores the result in titleImage.
        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses responses) {
                logDebug("titleImag", responses);
                titleImage = responses.getObject(Picture.class, "usersById", userId, "titleImage");
                if (user != null) {
                    user.titleImage = titleImage;
                }
                loadTitleImage(null);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("usersById", userId, "titleImage", "size", ApiRequest.fields("original", "tiny", "small", "middle")));

    }

    /**
     * Picker results come here with the request code given to selectPicture. Exactly one URL is
     * expected and is sent as the ticketId. With any other count nothing is sent, and the upload
     * outcome is only logged.
     */
    @Override
    public void onUrlsReady(int requestCode, String... imageUrls) {
        final JSONObject ticketJson;
        switch (requestCode) {
            case REQUEST_IMAGE_PROFILE:
                try {
                    if (imageUrls.length == 1) {
                        ticketJson = new JSONObject();
                        ticketJson.put("ticketId", imageUrls[0]);
                        SessionManager.instance.connection.request(new ApiRequest("updateUserPicture"), ticketJson).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object o) {
                                logDebug("upload done img");
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                e.printStackTrace();
                                logDebug("upload failed img", e.getCause());
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_IMAGE_TITLE:
                try {
                    logDebug("upload title img");
                    if (imageUrls.length == 1) {
                        ticketJson = new JSONObject();
                        ticketJson.put("ticketId", imageUrls[0]);
                        SessionManager.instance.connection.request(new ApiRequest("updateUserTitleImage"), ticketJson).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object o) {
                                logDebug("upload done title");
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                e.printStackTrace();
                                logDebug("upload failed title", e.getCause());
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Only the URL callback leads to an upload. The URI callback is required by the base class but
     * has nothing to do.
     */
    @Override
    public void onUrisReady(int requestCode, Uri... imageUris) {
        // nothing to do
    }

    /**
     * Adds nothing to the base class teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The Callback interface requires onCancel, and cancelling needs no action here.
     */
    @Override
    public void onCancel() {
        // do nothing
    }

    /**
     * Confirming refreshes the title from the current user.
     */
    @Override
    public void onConfirm() {
        updateActionBarTitle();
    }
}

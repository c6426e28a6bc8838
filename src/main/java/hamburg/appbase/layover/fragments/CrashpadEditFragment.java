/*
 * Edits a crashpad place in a form of address fields, name, description and a picture slider,
 * either as a new place (id -1) or as an existing one. For an existing crashpad, onCreate starts
 * two loads, one for the place and one for its pictures, and each result ends in populateFields; a
 * new one starts from an empty Place. The save button, the leave dialog in onStop and the
 * current-position lookup all copy data between the form and the shared crashpad object. savePlace
 * geocodes the address before sending addPlace or updatePlace. Pictures for a new crashpad stay as
 * local URIs, while those of a saved one are sent to the server as they are added or removed.
 */
package hamburg.appbase.layover.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.gms.maps.model.LatLng;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.geocoding.GeocodingClient;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.GpsHelper;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ImagePickerFragment for selectPicture and its onUrisReady/onUrlsReady results, and acts
 * as the click listener for the buttons wired in onCreateView.
 */
public class CrashpadEditFragment extends ImagePickerFragment implements View.OnClickListener,Callback{

    private CustomFontEditText streetField;
    private CustomFontEditText numberField;
    private CustomFontEditText zipField;
    private CustomFontEditText cityField;
    private CustomFontEditText countryField;
    private CustomFontEditText phoneField;
    private CustomFontEditText emailField;
    private HeadlinedEditTextView nameField;
    private HeadlinedEditTextView descriptionField;
    private SliderLayout pictureSlider;
    private PictureView placeholderView;
    private FloatingActionButton deletePictureButton;
    private FloatingActionButton editPictureButton;
    private FloatingActionButton saveButton;
    /**
     * A fresh Place for a new crashpad; otherwise null until the first load result or a restored
     * state sets it. The save and compare methods read and write it directly, so it must be set
     * before they run.
     */
    private Place crashpad;
    /**
     * Server pictures of an existing crashpad, filled by the second load in onCreate; each slide
     * built from them bundles its picture id for deletion.
     */
    private ArrayList<Picture> pictures = new ArrayList<>();
    /**
     * Local picture URIs picked for a new crashpad; when not empty, populateFields shows these
     * instead of pictures.
     */
    private ArrayList<Uri> pictureUris = new ArrayList<>();
    private CustomFontTextView currentPositionButton;
    /**
     * Place id from the last current-position lookup. Only an update sends it, and savePlace
     * clears it when the form differs from the loaded crashpad.
     */
    private String googlePlaceId="";
    /**
     * -1 means a new crashpad; onCreate reads it from the crashpadId argument and derives isNew
     * from it.
     */
    private int placeId = -1;
    private boolean isNew=true;
    /**
     * Set as soon as savePlace starts, so onStop no longer offers to save a new crashpad.
     */
    private boolean saved=false;
    /**
     * True while the picture picker is open. Opening it stops this fragment, and onStop uses this
     * flag to skip the leave-without-saving dialog and the required-fields snackbar for that stop.
     */
    private boolean editingPicture=false;

    /**
     * Pass -1 to create a crashpad; any other id edits that place.
     */
    public static CrashpadEditFragment newInstance(int crashpadId) {
        Bundle args = new Bundle();
        args.putInt("crashpadId",crashpadId);
        CrashpadEditFragment fragment = new CrashpadEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies crashpad into the form and rebuilds the slider. A null view means the current one is
     * used. Nothing happens before onCreateView or while crashpad is still null. Both loads in
     * onCreate call this, so a pictures result that arrives first is skipped and then shown by the
     * later place result, which finds pictures already filled.
     */
    private void populateFields(View view) {
        if(view==null) view = getView();

        if(view != null && crashpad != null) {
            nameField.setTextContent(crashpad.name);
            streetField.setText(crashpad.street);
            numberField.setText(crashpad.streetNumber);
            zipField.setText(crashpad.zip);
            countryField.setText(crashpad.country);
            cityField.setText(crashpad.city);
            phoneField.setText(crashpad.phoneNumber);
            emailField.setText(crashpad.website);
            descriptionField.setTextContent(crashpad.description);

            // Slides are rebuilt from scratch on each call, so repeated loads do not stack
            // duplicate slides.
            pictureSlider.removeAllSliders();
            // Local URIs take precedence; server pictures are shown only when no local picture has
            // been picked.
            if(pictureUris.isEmpty()) {
                for (Picture picture : pictures) {
                    TextSliderView sliderView = new TextSliderView(getContext());
                    // The picture id stored in the slide's bundle is what deleteSelectedPicture
                    // later sends to the server.
                    sliderView.image("https://backend.example"+ picture.getSizeValue("original"))
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle()).getBundle().putInt("id", picture.id);

                    pictureSlider.addSlider(sliderView);
                }
                // Auto-cycling starts only at three or more slides; with one or two the slider
                // stays on the current slide.
                if(pictures.size() > 2) {
                    log("startAutoCycle");
                    pictureSlider.startAutoCycle();
                } else {
                    pictureSlider.stopAutoCycle();
                    log("stopAutoCycle");
                }
                // The edit button appears only in this branch, after onCreateView hid it. With
                // zero pictures the placeholder is shown instead of the slider, and the delete
                // button stays hidden.
                editPictureButton.show();
                log("picture size = ",pictures.size());
                if(pictures.size() <=0) {
                    placeholderView.setVisibility(View.VISIBLE);
                    pictureSlider.setVisibility(View.INVISIBLE);
                }else {
                    deletePictureButton.show();
                    placeholderView.setVisibility(View.INVISIBLE);
                    pictureSlider.setVisibility(View.VISIBLE);
                }
            }else {

                for (Uri uri : pictureUris) {
                    TextSliderView sliderView = new TextSliderView(getContext());
                    sliderView.image(uri.toString()).setScaleType(BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle());

                    pictureSlider.addSlider(sliderView);
                }

                if(pictureUris.size() > 2) {
                    log("startAutoCycle");
                    pictureSlider.startAutoCycle();
                } else {
                    pictureSlider.stopAutoCycle();
                    log("stopAutoCycle");
                }

                if(pictureUris.size() <=0) {
                    placeholderView.setVisibility(View.VISIBLE);
                    pictureSlider.setVisibility(View.INVISIBLE);
                }else {
                    deletePictureButton.show();
                    placeholderView.setVisibility(View.INVISIBLE);
                    pictureSlider.setVisibility(View.VISIBLE);
                }
            }
            updateTitle();
        }
    }
    /**
     * Fills the address fields from a reverse-geocoding result and keeps its place id for the next
     * update. The address fields are overwritten even when the user typed into them; only a typed
     * name is kept.
     */
    private void showPlaceDetails(GeocodingClient.PlaceResult result) {
        View view = getView();
        if(view != null) {
            numberField.setText(result.streetNumber);
            zipField.setText(result.postalCode);
            cityField.setText(result.city);
            countryField.setText(result.country);
            streetField.setText(result.route);
            googlePlaceId = result.placeId;
            // Only fill in the place name when the user has not entered one
            if(!result.name.equals("")&& nameField.getTextContent().equals("")) {
                nameField.setTextContent(result.name);
            }
        }
    }

    // A new crashpad only holds local pictures; a saved one deletes the picture on the server
    private void deleteSelectedPicture() {
        // Works on the slide currently shown in the slider.
        if(isNew)  {
            BaseSliderView currentSlider = pictureSlider.getCurrentSlider();

            for (int i = 0; i < pictureUris.size(); ++ i) {
                if(pictureUris.get(i).toString().equals(currentSlider.getBundle().getString("uri"))) {
                    pictureUris.remove(i);
                    break;
                }
            }
            pictureSlider.removeSliderAt(pictureSlider.getCurrentPosition());
            return;
        }else if(pictures.size()>=0){
            // The request uses the id bundled in populateFields, or -1 when the slide has none.
            Bundle bundle = pictureSlider.getCurrentSlider().getBundle();
            try {

                JSONObject msg = new JSONObject();
                msg.put("pictureId", bundle.getInt("id", -1));
                msg.put("placeId", placeId);

                // Only failures are handled; success is not awaited, and the slider and pictures
                // list are left as they are.
                SessionManager.instance.connection.request(new ApiRequest("removePlacePicture"), msg).fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the crashpad's name as the title, or the create_crashpad string while the name is null
     * or empty. Requires the host activity to be MainActivity.
     */
    private void updateTitle() {
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                .setTitle( crashpad != null && crashpad.name != null && !crashpad.name.isEmpty()?crashpad.name:getString(R.string.create_crashpad)));
    }

    /**
     * Copies the form into crashpad, geocodes the resulting address and sends it to the server,
     * leaving the screen once the server answers. The geocoding and the request run
     * asynchronously, so the method returns right after starting them.
     */
    private void savePlace() {

        // Set first, so the dialog in onStop does not ask again while this save is in progress.
        saved=true;
        log("saveIt");
        // A new crashpad takes every field as typed, empty ones included.
        if(isNew){
            crashpad.name = nameField.getTextContent();
            crashpad.street = streetField.getText().toString();
            crashpad.streetNumber = numberField.getText().toString();
            crashpad.city = cityField.getText().toString();
            crashpad.zip = zipField.getText().toString();
            crashpad.country = countryField.getText().toString();
            crashpad.description = descriptionField.getTextContent();
            crashpad.typeId = 0;
            crashpad.typeName="crashpad";
            crashpad.website = emailField.getText().toString();
            crashpad.phoneNumber = phoneField.getText().toString();

        }else if(hasChanges()) {
            // An existing crashpad copies only when the form differs. Empty text fields keep the
            // old value, so clearing the country or phone number leaves it unchanged, while name
            // and description are taken as typed. googlePlaceId is cleared here, so an update from
            // a changed form sends it empty.
            googlePlaceId="";
            if(nameField.getTextContent()!=null) crashpad.name = nameField.getTextContent();
            if (!streetField.getText().toString().isEmpty()) crashpad.street = streetField.getText().toString();
            if (!numberField.getText().toString().isEmpty()) crashpad.streetNumber = numberField.getText().toString();
            if (!cityField.getText().toString().isEmpty()) crashpad.city = cityField.getText().toString();
            if (!zipField.getText().toString().isEmpty()) crashpad.zip = zipField.getText().toString();
            if (!countryField.getText().toString().isEmpty()) crashpad.country = countryField.getText().toString();
            if (!emailField.getText().toString().isEmpty()) crashpad.website = emailField.getText().toString();
            if (!phoneField.getText().toString().isEmpty()) crashpad.phoneNumber = phoneField.getText().toString();
            crashpad.description = descriptionField.getTextContent();


            crashpad.typeId = 0;
            crashpad.typeName="crashpad";
        }


        // The address is read from crashpad, not from the form, so the copying above must run
        // first. For an unchanged existing crashpad it is the loaded address.
        GeocodingClient.geocodeAddress(getAddressString()).then(new org.jdeferred.DoneCallback<List<GeocodingClient.PlaceResult>>(){


            @Override
            public void onDone(List<GeocodingClient.PlaceResult> placeResults) {
                // An address the geocoder cannot find is not saved, and the user is told so.
                if (placeResults.isEmpty()) {
                    if (getActivity() != null) ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                    return;
                }
                try {
                    // The first match sets the location and replaces any location set by a
                    // current-position lookup.
                    crashpad.location = placeResults.get(0).toLocation();
                    JSONObject msg = crashpad.toJson();
                    // _id and googlePlaceId go only into an update; an add sends the crashpad JSON
                    // alone.
                    if (placeId != -1) {
                        msg.put("_id", placeId);
                        if (googlePlaceId != null) {
                            msg.put("googlePlaceId", googlePlaceId);
                        }
                    }
                    log("save crashpadId?", ((placeId != -1) ? "updatePlace" : "addPlace"));
                    String request ="";

                    // A placeId of -1 selects addPlace; any other id selects updatePlace.
                    if(placeId != -1) {
                        request = "updatePlace";
                    }else{
                        request = "addPlace";
                    }

                    // Only the success path leaves the screen; on a failed request the exception
                    // is logged and the form stays open.
                    SessionManager.instance.connection.request(new ApiRequest(request), msg)
                            .then(new org.jdeferred.DonePipe<Object, Object, Exception, Object>() {
                                @Override
                                public org.jdeferred.Promise<Object, Exception, Object> pipeDone(Object o) {
                                    log("save result",o);
                                    // Both branches leave the screen, unless the user has left it
                                    // already. A new crashpad passes the server result on, while
                                    // an update passes a plain Object.
                                    if(isNew){
                                        if(isAdded()) getActivity().onBackPressed();
                                        return new org.jdeferred.impl.DeferredObject().resolve(o);
                                    }else {
                                        if(isAdded()) getActivity().onBackPressed();
                                        return new org.jdeferred.impl.DeferredObject().resolve(new Object());
                                    }
                                }
                            })
                            .fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    e.printStackTrace();
                                }
                            });

                    log("save final",msg);

                } catch (JSONException e) {
                    log("failed");
                    e.printStackTrace();
                }
            }
        }).fail(new org.jdeferred.FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // A geocoding failure shows the same update_error snackbar as an empty result.
                e.printStackTrace();
                if (getActivity() != null) ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
            }
        });

        // Runs as soon as the save starts, before any of the callbacks above.
        if(getActivity()!=null) ((MainActivity) getActivity()).hideKeyboard();
    }
    /**
     * Name, street, number, city and zip are required; country, phone, email and description may
     * stay empty. Gates both the save button and the leave dialog in onStop.
     */
    private boolean hasEmptyRequiredFields(){
        return nameField.getTextContent().isEmpty()||streetField.getText().toString().isEmpty()|| numberField.getText().toString().isEmpty() || cityField.getText().toString().isEmpty() || zipField.getText().toString().isEmpty();
    }
    /**
     * True when any form field differs from crashpad, compared with String.equals, so a stored
     * null value always counts as changed. crashpad must be non-null.
     */
    private boolean hasChanges(){

        return !nameField.getTextContent().equals(crashpad.name) || !streetField.getText().toString().equals(crashpad.street) || !numberField.getText().toString().equals(crashpad.streetNumber) || !cityField.getText().toString().equals(crashpad.city) || !zipField.getText().toString().equals(crashpad.zip)|| !countryField.getText().toString().equals(crashpad.country) || !descriptionField.getTextContent().equals(crashpad.description) || !emailField.getText().toString().equals(crashpad.website) || !phoneField.getText().toString().equals(crashpad.phoneNumber);
    }

    /**
     * Called through Callback; it only refreshes the title.
     */
    @Override
    public void onConfirm() {
        updateTitle();
    }

    /**
     * 45 is the code passed to selectPicture. Only a new crashpad with exactly one picked URI uses
     * it: the placeholder previews the picture and the URI is added to pictureUris. Clearing
     * editingPicture here and in onUrlsReady covers whichever result arrives.
     */
    @Override
    public void onUrisReady(int requestCode, Uri... uris) {
        editingPicture = false;

        if(requestCode == 45) {

            if(isNew && uris.length == 1) {
                pictureSlider.setVisibility(View.INVISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
                placeholderView.loadUri(uris[0]);
                pictureUris.add(uris[0]);
            }
        }
    }

    /**
     * For code 45 with exactly one result, the URL is sent as ticketId with addPlacePicture for
     * this placeId. The response is not awaited and the slider is not refreshed.
     */
    @Override
    public void onUrlsReady(int requestCode, String... urls) {
        editingPicture=false;
        if(requestCode == 45){
            if(urls.length == 1) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("ticketId",urls[0]);
                    msg.put("placeId",placeId);
                    SessionManager.instance.connection.request(new ApiRequest("addPlacePicture"),msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Tags each log entry with the class's simple name.
     */
    public void log(Object... o) {
        AppSetup.log(getClass().getSimpleName(), o);
    }

    /**
     * No action; after a cancelled pick editingPicture is cleared in onStop.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Joins street, number, zip, city, state and country from crashpad with commas, in that order.
     * String concatenation turns a null part into the text null. State is not in the form, so it
     * is whatever crashpad already holds.
     */
    public String getAddressString() {
        return crashpad.street + "," + crashpad.streetNumber + "," + crashpad.zip + "," + crashpad.city + "," + crashpad.state + "," + crashpad.country;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // All three ids start the same current-position lookup. The loading state ends when the
            // lookup succeeds or fails.
            case R.id.button_current_position:
            case R.id.button_current_position_text:
            case R.id.button_current_position_image:
                setLoading(true);
                // A last known fix is used at once; without one, a listener waits for the next
                // fix.
                Location location = GpsHelper.INSTANCE.getLastLocation();
                if(location != null) {
                    GeocodingClient.reverseGeocode(new LatLng(location.getLatitude(), location.getLongitude())).done(new org.jdeferred.DoneCallback<GeocodingClient.PlaceResult>() {
                        @Override
                        public void onDone(GeocodingClient.PlaceResult placeResult) {
                            setLoading(false);
                            // The reverse-geocoded location is kept on crashpad, and
                            // showPlaceDetails fills the form from the same result.
                            crashpad.location = placeResult.toLocation();
                            showPlaceDetails(placeResult);
                        }
                    }).fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            setLoading(false);
                            e.printStackTrace();
                        }
                    });
                } else {
                    // The listener removes itself on its first update, so one fix leads to exactly
                    // one reverse geocode.
                    GpsHelper.INSTANCE.addListenerWithPermission(new GpsHelper.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            GpsHelper.INSTANCE.removeListener(this);
                            GeocodingClient.reverseGeocode(new LatLng(location.getLatitude(), location.getLongitude())).done(new org.jdeferred.DoneCallback<GeocodingClient.PlaceResult>() {
                                @Override
                                public void onDone(GeocodingClient.PlaceResult placeResult) {
                                    log("onDone");
                                    setLoading(false);
                                    crashpad.location = placeResult.toLocation();
                                    showPlaceDetails(placeResult);
                                }
                            }).fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    setLoading(false);
                                    e.printStackTrace();
                                }
                            });
                        }
                    }, (MainActivity) getActivity(), getContext(), SessionManager.instance.isUseGpsForeground() ? 12 : 14);
                }
                break;
            case R.id.crashpad_picture_delete:
                deleteSelectedPicture();
                break;
            case R.id.crashpad_picture_edit:
                // Set before the picker opens. onStop and both result callbacks clear it again.
                editingPicture=true;
                selectPicture(45);
                break;
            case R.id.save:

                // With a required field missing, only a snackbar is shown and nothing is saved.
                if(hasEmptyRequiredFields()){
                    ((MainActivity)getActivity()).showSnackbar(getString(R.string.name_and_address_name_must_be_fully_entered));
                }else {
                    savePlace();
                }
                break;

        }
    }

    /**
     * Reads the id, decides between new and existing and, for an existing crashpad, starts
     * loading. Without arguments it returns early, leaving crashpad null and isNew true.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments()==null){
            log("getArguments null");
            return;
        }

        placeId = getArguments().getInt("crashpadId");
        isNew=placeId==-1;


        if(isNew){
            crashpad = new Place();
        }else {

            // Data is loaded on a fresh start. A restore takes the crashpad back from the saved
            // state, so the form's restored text is not overwritten; it loads only when the
            // crashpad had not arrived before the state was saved.
            if(savedInstanceState == null || savedInstanceState.getString("crashpad") == null) {
                // Two separate loads: this one fetches the place fields and its type name, the
                // next one its pictures. Each result calls populateFields, so they may finish in
                // either order.
                load(new QueryListener() {
                    @Override
                    public void onResult(ApiResponses data) {
                        log("data", data);
                        // Replaces crashpad as a whole, and populateFields then overwrites what
                        // the form held.
                        crashpad = data.getObject(Place.class, "placesById", placeId);
                        populateFields(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                }, new ApiRequest("placesById", placeId, ApiRequest.fields(new String[]{
                                "_id",
                                "name",
                                "userId",
                                "street",
                                "streetNumber",
                                "zip",
                                "city",
                                "state",
                                "country",
                                "pricing",
                                "description",
                                "discount",
                                "opening",
                                "location",
                                "averageRating",
                                "ratingCount",
                                "website",
                                "phoneNumber"
                        })

                ), new ApiRequest("placesById", placeId, "type",

                        ApiRequest.fields("name", "_id")
                )


                );
                load(new QueryListener() {
                    @Override
                    public void onResult(ApiResponses data) {
                        // A separate Place is used only to deserialize the pictures; crashpad
                        // itself is left untouched, so this result never changes the loaded
                        // fields.
                        Place place = new Place();
                        place.deserialize(new ApiResponses(data.get("placesById", placeId)));
                        // Cleared before adding, so a repeated load does not duplicate pictures.
                        pictures.clear();
                        pictures.addAll(place.pictures);
                        populateFields(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                }, new ApiRequest("placesById", placeId, "pictures", "size", ApiRequest.fields("small", "middle", "original")), new ApiRequest("placesById", placeId, "pictures", "id"));
            } else {
                // Only crashpad comes back from the saved state in this branch; neither load runs.
                crashpad = Place.fromJson(savedInstanceState.getString("crashpad"));
            }

        }
    }

    /**
     * Binds the form views and fills the form at once. For a new crashpad that shows the empty
     * form and the edit button. For an existing one it fills only when onCreate restored crashpad;
     * otherwise the load results fill it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crashpad_edit, group, false);

        pictureSlider = (SliderLayout) view.findViewById(R.id.crashpad_picture);
        streetField = (CustomFontEditText) view.findViewById(R.id.chrashpad_street);
        numberField = (CustomFontEditText) view.findViewById(R.id.chrashpad_number);
        zipField = (CustomFontEditText) view.findViewById(R.id.chrashpad_zip);
        cityField = (CustomFontEditText) view.findViewById(R.id.chrashpad_city);
        countryField = (CustomFontEditText) view.findViewById(R.id.chrashpad_country);
        phoneField = (CustomFontEditText) view.findViewById(R.id.chrashpad_phone_number);
        emailField = (CustomFontEditText) view.findViewById(R.id.chrashpad_email);

        descriptionField = (HeadlinedEditTextView) view.findViewById(R.id.description);
        nameField = (HeadlinedEditTextView) view.findViewById(R.id.chrashpad_name);
        placeholderView = (PictureView) view.findViewById(R.id.placeholder_location);
        currentPositionButton = (CustomFontTextView) view.findViewById(R.id.button_current_position);

        deletePictureButton = (FloatingActionButton) view.findViewById(R.id.crashpad_picture_delete);
        editPictureButton = (FloatingActionButton) view.findViewById(R.id.crashpad_picture_edit);
        saveButton = (FloatingActionButton) view.findViewById(R.id.save);

        // Hidden until populateFields decides from the picture count whether each button is shown.
        deletePictureButton.hide();
        editPictureButton.hide();

        currentPositionButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        editPictureButton.setOnClickListener(this);
        deletePictureButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        populateFields(view);
        return view;
    }

    /**
     * The loaded crashpad, read back in onCreate, so a restored form still compares and saves
     * against it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(crashpad != null) outState.putString("crashpad", crashpad.toJson().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {


        // Leaving with all required fields filled offers to save. It asks for a new crashpad not
        // yet saved, or for a saved one whose form differs. Confirming runs savePlace. The stop
        // that opening the picture picker causes does not ask.
        if(!editingPicture&&!hasEmptyRequiredFields()){
            // A new crashpad asks unless a save has already started.
            if (isNew&&!saved) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.leave_without_saving)
                        .setMessage(R.string.leave_without_saving_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                savePlace();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            } else if(hasChanges()&&!isNew){
                // An existing crashpad asks only when hasChanges finds a difference from the
                // loaded values.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.leave_without_saving)
                        .setMessage(R.string.leave_without_saving_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                savePlace();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }else if(!editingPicture){
            ((MainActivity)getActivity()).showSnackbar(getString(R.string.name_and_address_name_must_be_fully_entered));
        }
        // Only the stop the picker causes is skipped, also when the pick is cancelled.
        editingPicture=false;
        super.onStop();
    }
}

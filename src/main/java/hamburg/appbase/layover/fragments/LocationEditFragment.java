/*
 * Lets the user create a new place or edit an existing one, and sends the result to the server.
 * onCreate starts the loads for the place types and, for an existing id, the place and its
 * pictures. It then fills the edit views through populateFields once both the data and the view
 * exist. The address can come from a search result, from reverse geocoding the current GPS
 * position, or from typing it in. save() geocodes the built address and sends the place as JSON
 * through the session connection, then leaves the screen. The place, the parallel
 * typeNames/typeIds lists, googlePlaceId with pickedAddress, and the saved flag are shared across
 * these steps, and onStop reads saved to decide whether to ask before leaving.
 */
package hamburg.appbase.layover.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.gms.maps.model.LatLng;
import com.willy.ratingbar.ScaleRatingBar;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ResultAdapter;
import hamburg.appbase.layover.geocoding.GeocodingClient;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Place in place and edits it through the HeadlinedEditTextViews. Search results arrive
 * through ResultListener. onConfirm and onCancel come from Callback, and the type dialog calls
 * back into selectType.
 */
public class LocationEditFragment extends ImagePickerFragment implements View.OnClickListener,
        ResultAdapter.ResultListener, Callback {

    /**
     * -1 means no id came in the arguments; onCreate derives isNew from it, and save() uses it to
     * choose addPlace over the update requests.
     */
    private int placeId = -1;
    /**
     * typeNames and typeIds are filled together in one pass, so index i in one matches index i in
     * the other; selectType, fillFields and hasChanges rely on that.
     */
    private ArrayList<String> typeNames = new ArrayList<>();
    private List<Integer> typeIds;
    /**
     * Only read in save(): when true and a placeId exists, the request is addNewPlaceinformation
     * and the id is sent as placeIdToChange instead of _id.
     */
    private boolean changeExisting = false;
    private boolean isNew = true;
    /**
     * Pictures picked on this device. When this is non-empty, populateFields shows these instead
     * of the server pictures. onSaveInstanceState stores them under "picture".
     */
    private List<Uri> pictureUris;
    /**
     * Server pictures of an existing place, replaced by the pictures request in onCreate.
     */
    private List<Picture> placePictures = new ArrayList<>();
    private SliderLayout sliderLayout;
    private Place place;
    private HeadlinedEditTextView nameView;
    private HeadlinedEditTextView streetView;
    private HeadlinedEditTextView numberView;
    private HeadlinedEditTextView zipView;
    private HeadlinedEditTextView cityView;
    private HeadlinedEditTextView countryView;
    private HeadlinedEditTextView stateView;
    private HeadlinedEditTextView descriptionView;
    private HeadlinedEditTextView openingView;
    private HeadlinedEditTextView discountView;
    private HeadlinedEditTextView phoneView;
    private HeadlinedEditTextView websiteView;
    /**
     * Stays null until bindLocation runs. save() sends it whenever it is non-null, including the
     * empty string set after an address edit. canSave accepts a non-null value even when the
     * address fields are empty.
     */
    private String googlePlaceId = null;
    /**
     * The address fields as bindLocation filled them; save() keeps googlePlaceId while they match.
     */
    private String pickedAddress;
    private CustomFontEditText searchView;
    /**
     * Set at the start of save(); onStop skips its leave prompt once this is true.
     */
    private boolean saved = false;
    private PictureView pictureView;
    /**
     * True from search() until a result is selected; onStop uses it to explain why an incomplete
     * place was not saved.
     */
    private boolean searchPending = false;
    private ImageView searchButton;
    private FloatingActionButton pictureEditButton;
    private FloatingActionButton pictureDeleteButton;
    private FloatingActionButton saveButton;
    private CustomFontTextView currentPositionView;
    private CustomFontButton typeButton;
    private ScaleRatingBar priceBar;

    /**
     * Passing -1 makes onCreate treat the fragment as new, because getInt falls back to the same
     * -1 when the key is absent.
     */
    public static LocationEditFragment newInstance(int placeId) {
        Bundle b = new Bundle();
        b.putInt("placeId", placeId);
        LocationEditFragment fragment = new LocationEditFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Called from onCreateView and from both load callbacks in onCreate, whichever finish last. It
     * returns early while there is no view or no place, so the later call does the filling.
     */
    private void populateFields(View view) {
        // During onCreateView getView() is still null, so that call passes the view explicitly.
        View v = view == null ? getView() : view;
        if(v == null)
            return;
        if (place == null)
            return;
        // Phone, website and price are set here rather than in fillFields.
        phoneView.setTextContent(place.phoneNumber);
        websiteView.setTextContent(place.website);
        priceBar.setRating(place.price);
        fillFields();
        // Clearing first lets repeated calls rebuild the slider without duplicating slides.
        sliderLayout.removeAllSliders();
        // Locally picked URIs take precedence; the server pictures are shown only when nothing was
        // picked.
        if (pictureUris.isEmpty()) {
            for (Picture p : placePictures) {
                com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
                // The image URL is the server base plus the picture's "original" size path. The
                // picture id goes into the slide's bundle so it can be found again.
                sliderView.image("https://api.placeshare.example" + p.getSizeValue("original"))
                        .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle()).getBundle().putInt("id", p.id);
                sliderLayout.addSlider(sliderView);
            }
            // Auto-cycling needs at least three pictures: with 3 it cycles, with 2 or fewer it
            // stops.
            if (placePictures.size() > 2) {
                log("startAutoCycle");
                sliderLayout.startAutoCycle();
            } else {
                sliderLayout.stopAutoCycle();
                log("stopAutoCycle");
            }
            // With no pictures the placeholder picture view is shown and the slider hidden.
            if (placePictures.size() <= 0){
                pictureView.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.INVISIBLE);
            } else {
                pictureDeleteButton.show();
                pictureView.setVisibility(View.INVISIBLE);
                sliderLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Local slides get an empty bundle with no id, since these pictures have no server id
            // yet.
            for (Uri uri : pictureUris) {
                com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
                sliderView.image(uri.toString())
                        .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle());
                sliderLayout.addSlider(sliderView);
            }
            if (pictureUris.size() > 2) {
                log("startAutoCycle");
                sliderLayout.startAutoCycle();
            } else {
                sliderLayout.stopAutoCycle();
                log("stopAutoCycle");
            }
            if (pictureUris.size() <= 0){
                pictureView.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.INVISIBLE);
            } else {
                pictureDeleteButton.show();
                pictureView.setVisibility(View.INVISIBLE);
                sliderLayout.setVisibility(View.VISIBLE);
            }
        }
        pictureEditButton.show();
        // The title is refreshed because the place name may have just been loaded.
        updateTitle();
    }

    private void log(Object... args) {
        AppSetup.log("NavLocEdit", args);
    }

    /**
     * Fills the address views from a geocoding result. It returns if the view is gone, since it
     * runs from async callbacks. Description, discount, phone and website are left as they are,
     * and place must already be non-null for the type lookup.
     */
    private void bindLocation(GeocodingClient.PlaceResult location) {
        if(getView() == null)
            return;
        // A result named "NO NAME", in any letter case, leaves the name field empty.
        nameView.setTextContent(location.name.equalsIgnoreCase("NO NAME") ? "" : location.name);
        numberView.setTextContent(location.streetNumber);
        zipView.setTextContent(location.postalCode);
        cityView.setTextContent(location.city);
        countryView.setTextContent(location.country);
        streetView.setTextContent(location.route);
        stateView.setTextContent(location.state);
        openingView.setTextContent(location.formatOpeningHours());
        if (location.name.equals("") && nameView.getTextContent().equals("")) {
            nameView.setTextContent(location.name);
        }
        // The type label is taken from place.typeId, not from the result. A new place's default id
        // 10 shows a name only if 10 is among the loaded ids; otherwise the select prompt is
        // shown.
        if(place.typeId != -1 && typeIds.indexOf(place.typeId) != -1)
        typeButton.setText(typeNames.get(typeIds.indexOf(place.typeId)));
        else
            typeButton.setText(getString(R.string.select_type_location));
        // Kept so save() can send it with the place, unless the address is edited afterwards.
        googlePlaceId = location.placeId;
        // Taken after the fields are set, so it equals buildAddress() until the user edits an
        // address field; for example, "A,1,B" stays equal until the street changes.
        pickedAddress = buildAddress();
    }

    /**
     * The index comes from the type dialog, whose list is built from typeNames in the same order,
     * so it also indexes typeIds. An out-of-range index, or a pick before the place has loaded, is
     * ignored.
     */
    private void selectType(int which) {
        if (place != null && typeNames != null && which < typeNames.size()) {
            place.typeName = typeNames.get(which);
            // Name and id are set together from the same index, keeping the place's type
            // consistent with the dialog row.
            place.typeId = typeIds.get(which);
            typeButton.setText(place.typeName);
        }
    }

    /**
     * An empty query does nothing. Otherwise the results screen opens with this fragment as its
     * ResultListener, and searchPending marks that a result is awaited.
     */
    private void search() {
        if (searchView.getText().toString().isEmpty())
            return;
        searchPending = true;
        ((MainActivity) getActivity()).showFragment(
                SearchResultFragment.newInstance(searchView.getText().toString(), this),
                3);
    }

    /**
     * Marks the fragment saved before any async work, so onStop does not prompt while the fragment
     * is being left. An address edited after picking a search result no longer matches it, so its
     * place id is cleared then.
     */
    private void save() {
        saved = true;
        // The views are copied into place only when something compared by hasChanges differs.
        // Empty address fields do not overwrite stored values here.
        if (hasChanges()) {
            // For example, pickedAddress "A,1,B" and a current address of "C,1,B" clear the id.
            if (!buildAddress().equals(pickedAddress))
                googlePlaceId = "";
            if (nameView.getTextContent() != null)
                place.name = nameView.getTextContent();
            if (!streetView.getTextContent().isEmpty())
                place.street = streetView.getTextContent();
            if (!numberView.getTextContent().isEmpty())
                place.streetNumber = numberView.getTextContent();
            if (!cityView.getTextContent().isEmpty())
                place.city = cityView.getTextContent();
            if (!zipView.getTextContent().isEmpty())
                place.zip = zipView.getTextContent();
            if (!countryView.getTextContent().isEmpty())
                place.country = countryView.getTextContent();
        }
        log("onStop isNew", isNew, saved);
        // Uses the first geocoding result for the place location; without a result the place
        // keeps the location it has.
        GeocodingClient.geocodeAddress(buildAddress()).then(new org.jdeferred.DoneCallback<List<GeocodingClient.PlaceResult>>() {
            @Override
            public void onDone(List<GeocodingClient.PlaceResult> placeResults) {
                // This overwrites place with every view's content, including empty strings. City
                // and type are not read there, so place.city keeps the value copied above or the
                // loaded one.
                readFields();
                if (!placeResults.isEmpty())
                    place.location = placeResults.get(0).toLocation();
                try {
                    JSONObject jsonObject = place.toJson();
                    // New places carry no id. Existing ones send it as _id, or as placeIdToChange
                    // when changeExisting is set.
                    if (placeId != -1) {
                         jsonObject.put(changeExisting ? "placeIdToChange" : "_id", placeId);
                    }
                    // null means no search or GPS result was ever bound; an empty string after an
                    // address edit is still sent.
                    if(googlePlaceId != null)
                        jsonObject.put("googlePlaceId", googlePlaceId);
                    log("save jsonObject", jsonObject);
                    // No placeId gives addPlace. With a placeId, changeExisting picks
                    // addNewPlaceinformation, otherwise updatePlace.
                    SessionManager.instance.connection.request(new ApiRequest(placeId != -1 ? (changeExisting ? "addNewPlaceinformation" : "updatePlace") : "addPlace"), jsonObject)
                            .then(new org.jdeferred.DonePipe<Object, Object, Exception, Object>() {
                                @Override
                                public org.jdeferred.Promise<Object, Exception, Object> pipeDone(Object o) {
                                    // Only a new place passes the response on; an update resolves
                                    // with null, since the next step does not read it then.
                                    if (isNew)
                                        return new org.jdeferred.impl.DeferredObject<Object, Exception, Object>().resolve(o);
                                    else
                                        return new org.jdeferred.impl.DeferredObject<Object, Exception, Object>().resolve(null);
                                }
                            })
                            .then(new org.jdeferred.DoneCallback<Object>() {
                                @Override
                                public void onDone(Object o) {
                                    if (isNew) {
                                        // The addPlace response is cast to int, so it must arrive
                                        // as an Integer holding the new place id.
                                        final int id = (int) o;
                                        // The activity is captured before popping, because after
                                        // the pop this fragment may be detached and getActivity()
                                        // may return null.
                                        final MainActivity activity = (MainActivity) getActivity();
                                        getFragmentManager().popBackStackImmediate();
                                        // Waits 500 ms off the UI thread, then opens the detail
                                        // screen for the new id on the UI thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.showFragment(
                                                                LocationDetailFragment.newInstance(id),
                                                                1);
                                                    }
                                                });
                                            }
                                        }.start();
                                    } else {
                                        // An existing place just returns to the previous screen.
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            })
                            .fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception error) {
                                    // The request failed; saved stays true, so leaving now shows
                                    // no prompt.
                                    error.printStackTrace();
                                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                                }
                            });
                } catch (JSONException e) {
                    // place.toJson or put failed before any request was sent.
                    e.printStackTrace();
                    ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
                }
            }
        }).fail(new org.jdeferred.FailCallback<Exception>() {
            @Override
            public void onFail(Exception error) {
                // Geocoding itself failed, so nothing was sent.
                error.printStackTrace();
                ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.update_error));
            }
        });
    }

    /**
     * Copies place into the views. typeIds must already exist, and onCreate creates it before any
     * view does.
     */
    private void fillFields() {
        numberView.setTextContent(place.streetNumber);
        zipView.setTextContent(place.zip);
        cityView.setTextContent(place.city);
        countryView.setTextContent(place.country);
        streetView.setTextContent(place.street);
        stateView.setTextContent(place.state);
        nameView.setTextContent(place.name);
        openingView.setTextContent(place.opening);
        descriptionView.setTextContent(place.description);
        discountView.setTextContent(place.discount);
        if(place.typeId != -1 && typeIds.indexOf(place.typeId) != -1)
            typeButton.setText(typeNames.get(typeIds.indexOf(place.typeId)));
        else
            typeButton.setText(getString(R.string.select_type_location));
    }

    /**
     * The reverse of fillFields, except that city and type are not read. The float rating is
     * truncated, so 3.5 becomes price 3.
     */
    private void readFields() {
        place.streetNumber = numberView.getTextContent();
        place.zip = zipView.getTextContent();
        place.country = countryView.getTextContent();
        place.street = streetView.getTextContent();
        place.state = stateView.getTextContent();
        place.name = nameView.getTextContent();
        place.description = descriptionView.getTextContent();
        place.discount = discountView.getTextContent();
        place.price = (int)priceBar.getRating();
        place.website = websiteView.getTextContent();
        place.phoneNumber = phoneView.getTextContent();
        place.opening = openingView.getTextContent();
    }

    /**
     * Uses the place name when it is non-empty, otherwise the create_location string, for example
     * before the place has loaded.
     */
    private void updateTitle() {
        ((MainActivity)getActivity()).applyFragmentConfig(this, new ViewConfig().setTitle(place != null && place.name != null && !place.name.isEmpty() ? place.name : getString(R.string.create_location)));
    }


    /**
     * True if any compared field differs from the place. The type is compared by looking up the
     * name for place.typeId, only when that type is among the loaded ones. Phone, website and the
     * price rating are not compared, so editing only those does not count as a change.
     */
    private boolean hasChanges() {
        // A null place field counts as changed, since String.equals(null) is false.
        return !nameView.getTextContent().equals(place.name)
                || !streetView.getTextContent().equals(place.street)
                || !numberView.getTextContent().equals(place.streetNumber)
                || !cityView.getTextContent().equals(place.city)
                || !zipView.getTextContent().equals(place.zip)
                || !countryView.getTextContent().equals(place.country)
                || !descriptionView.getTextContent().equals(place.description)
                || !openingView.getTextContent().equals(place.opening)
                || !discountView.getTextContent().equals(place.discount)
                || typeIds.indexOf(place.typeId) != -1 && !typeButton.getText().toString().equals(typeNames.get(typeIds.indexOf(place.typeId)))
                || !stateView.getTextContent().equals(place.state);
    }

    /**
     * Used only by onStop. It is stricter than the save button's checks: it needs name, street,
     * number, city and zip, and a type other than -1 or the default 10 that onCreate gives a new
     * place.
     */
    private boolean isIncomplete() {
        return nameView.getTextContent().isEmpty()
                || streetView.getTextContent().isEmpty()
                || numberView.getTextContent().isEmpty()
                || cityView.getTextContent().isEmpty()
                || zipView.getTextContent().isEmpty()
                || place.typeId == -1
                || place.typeId == 10;
    }

    @Override
    public void onConfirm() {
        // Refreshes the title after a confirmation, as the name may have changed.
        updateTitle();
    }

    @Override
    public void onCancel() {

    }

    /**
     * Code 45 matches selectPicture(45) in onClick. Only a new place keeps a single picked URI,
     * and it is shown in pictureView until populateFields moves it into the slider.
     */
    @Override
    public void onUrisReady(int requestCode, Uri... uris) {
        if (requestCode == 45 && isNew && uris.length == 1) {
            pictureUris.add(uris[0]);
            sliderLayout.setVisibility(View.INVISIBLE);
            pictureView.setVisibility(View.VISIBLE);
            pictureView.loadUri(uris[0]);
        }
    }

    @Override
    public void onUrlsReady(int requestCode, String... urls) {
        // For code 45 with one URL, this sends addPlacePicture with that URL as ticketId for the
        // current placeId; the response is not observed.
        if (requestCode == 45 && urls.length == 1) {
            try {
                JSONObject picture = new JSONObject();
                picture.put("ticketId", urls[0]);
                picture.put("placeId", placeId);
                SessionManager.instance.connection.request(new ApiRequest("addPlacePicture"), picture);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResultSelected(GeocodingClient.PlaceResult location) {
        // Cleared first so onStop no longer treats a search as pending.
        searchPending = false;
        // The result is refreshed before binding; with no fail handler, a failed refresh leaves
        // the fields unchanged.
        location.refresh().done(new org.jdeferred.DoneCallback<GeocodingClient.PlaceResult>() {
            @Override
            public void onDone(GeocodingClient.PlaceResult refreshedLocation) {
                bindLocation(refreshedLocation);
            }
        });
    }

    /**
     * A bound googlePlaceId is enough. Otherwise street, city and country must be non-empty; the
     * null checks cover calls before onCreateView.
     */
    public boolean canSave() {
        return googlePlaceId != null
                || (streetView != null &&
                !streetView.getTextContent().isEmpty() &&
                cityView != null &&
                !cityView.getTextContent().isEmpty() &&
                countryView != null &&
                !countryView.getTextContent().isEmpty());
    }

    /**
     * Joins non-empty fields in order: street, number, zip, city, state, country. Every part but
     * country is followed by a comma, so street "A", city "B" and an empty country give "A,B,".
     * All empty gives "".
     */
    public String buildAddress() {
        String address = "";
        if (streetView != null && !streetView.getTextContent().isEmpty()) {
            address += streetView.getTextContent() + ",";
        }
        if (numberView != null && !numberView.getTextContent().isEmpty()) {
            address += numberView.getTextContent() + ",";
        }
        if (zipView != null && !zipView.getTextContent().isEmpty()) {
            address += zipView.getTextContent() + ",";
        }
        if (cityView != null && !cityView.getTextContent().isEmpty()) {
            address += cityView.getTextContent() + ",";
        }
        if (stateView != null && !stateView.getTextContent().isEmpty()) {
            address += stateView.getTextContent() + ",";
        }
        if (countryView != null && !countryView.getTextContent().isEmpty()) {
            address += countryView.getTextContent();
        }
        return address;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                search();
                break;
            case R.id.save:
                // The name plus canSave are checked before the type, so a missing address is
                // reported first.
                if (TextUtils.isEmpty(nameView.getTextContent()) ||
                        !canSave()) {
                    ((MainActivity) getActivity()).showSnackbar(
                            getActivity().getString(R.string.name_and_address_name_must_be_fully_entered));
                    return;
                }
                // -1 means no type, and 10 is the default onCreate gives a new place; both block
                // saving.
                if(place.typeId == -1 || place.typeId == 10) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.no_placetype));
                    return;
                }
                // save() only starts async work and returns; its result leaves the screen, and
                // saved is already true, so onStop shows no prompt.
                save();
                break;
            case R.id.location_picture_edit:
                // 45 is the request code that onUrisReady and onUrlsReady check.
                selectPicture(45);
                break;
            case R.id.current_position:
                // Cleared in each done and fail callback below.
                setLoading(true);
                // A last known fix is reverse geocoded at once; without one, the code waits for
                // the first location update.
                final Location lastLocation = GpsHelper.INSTANCE.getLastLocation();
                if (lastLocation != null) {
                    GeocodingClient.reverseGeocode(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                            .done(new org.jdeferred.DoneCallback<GeocodingClient.PlaceResult>() {
                                @Override
                                public void onDone(GeocodingClient.PlaceResult placeResult) {
                                    setLoading(false);
                                    // Stored before binding; save() replaces it only when
                                    // geocoding the built address returns a result.
                                    place.location = placeResult.toLocation();
                                    bindLocation(placeResult);
                                }
                            })
                            .fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception error) {
                                    setLoading(false);
                                }
                            });
                } else {
                    GpsHelper.INSTANCE.addListenerWithPermission(new GpsHelper.LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            // Removing itself on the first update means only one reverse geocode
                            // runs per tap.
                            GpsHelper.INSTANCE.removeListener(this);
                            GeocodingClient.reverseGeocode(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .done(new org.jdeferred.DoneCallback<GeocodingClient.PlaceResult>() {
                                        @Override
                                        public void onDone(GeocodingClient.PlaceResult placeResult) {
                                            log("onDone");
                                            setLoading(false);
                                            place.location = placeResult.toLocation();
                                            bindLocation(placeResult);
                                        }
                                    })
                                    .fail(new org.jdeferred.FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception error) {
                                            setLoading(false);
                                        }
                                    });
                        }
                    }, (MainActivity) getActivity(), getContext(), SessionManager.instance.isUseGpsForeground() ? 12 : 14);
                }
                break;
            case R.id.location_type_header:
                // The dialog lists typeNames in order, and a pick comes back through the target
                // fragment to selectType.
                DialogFragment fragment = LocationTypeDialog.newInstance(typeNames, this);
                fragment.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The lists are created before any load starts, so the callbacks and views always find
        // them non-null.
        typeNames = new ArrayList<>();
        typeIds = new ArrayList<>();
        pictureUris = new ArrayList<>();
        Bundle b = getArguments();
        if (b != null) {
            placeId = b.getInt("placeId", -1);
            // Picked picture URIs are restored only when arguments exist; otherwise pictureUris
            // stays empty.
            if (savedInstanceState != null && savedInstanceState.getStringArrayList("picture") != null) {
                ArrayList<String> uris = savedInstanceState.getStringArrayList("picture");
                if (uris != null) {
                    for (String uri : uris) {
                        pictureUris.add(Uri.parse(uri));
                    }
                }
            }
        }
        Log.d("NavigatorLocationEdit", "placeId  " + placeId);
        isNew = placeId == -1;
        {
            ApiRequest typesRequest = new ApiRequest("allPlaceTypes", ApiRequest.fields("_id", "name"));
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    // A null list leaves the previous types in place; a non-null one replaces both
                    // lists in step.
                    List<JSONObject> placeTypes = ApiResponses.getList(response.json, "allPlaceTypes");
                    if (placeTypes != null) {
                        typeNames.clear();
                        typeIds.clear();
                        for (JSONObject placeType : placeTypes) {
                            String type = placeType.optString("name", "");
                            // A type named "location" is left out of both lists, so the indexes
                            // stay aligned.
                            if (!type.equals("location")) {
                                log("addType", type);
                                typeNames.add(type);
                                // A type without _id gets -1, which fillFields and isIncomplete
                                // read as no type.
                                typeIds.add(placeType.optInt("_id", -1));
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                }
            }, typesRequest);
        }
        // An existing place is loaded on first creation, and on recreation when no loaded place
        // was saved; otherwise onSaveInstanceState's copy is read back below.
        if (!isNew && (savedInstanceState == null || savedInstanceState.getString("place") == null)) {
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    // Replaces place with the loaded one. If the view does not exist yet, the
                    // populateFields call in onCreateView fills it later.
                    place = response.getObject(Place.class, "placesById", placeId);
                    Log.d("NavigatorLocationEdit", "place null " + String.valueOf(place));
                    populateFields(null);
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                }
            }, new ApiRequest("placesById", placeId, ApiRequest.fields("_id", "name", "userId", "street", "streetNumber", "zip", "city", "state", "country", "price", "description", "discount", "opening", "website", "phoneNumber", "location",
                    "averageRating", "ratingCount")), new ApiRequest("placesById", placeId, "type", ApiRequest.fields("name", "_id")));
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    // Pictures come in a separate request. Only the pictures of this temporary
                    // Place are kept; its other fields are dropped.
                    Place loadedPlace = new Place();
                    loadedPlace.deserialize(new ApiResponses(response.get("placesById", placeId)));
                    placePictures.clear();
                    // placePictures now refers to loadedPlace's list, not the one just cleared.
                    placePictures = loadedPlace.pictures;
                    populateFields(null);
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                }
            }, new ApiRequest("placesById", placeId, "pictures", "size", ApiRequest.fields("small", "middle", "original")), new ApiRequest("placesById", placeId, "pictures", "id"));
        } else if (!isNew) {
            // The loaded pictures are not kept.
            place = Place.fromJson(savedInstanceState.getString("place"));
        }
        if (isNew) {
            // A new place starts with the select prompt as its type name and id 10, which the save
            // check and isIncomplete both treat as no type chosen.
            place = new Place();
            place.typeName = getString(R.string.select_location_type);
            place.typeId = 10;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigator_location_edit, container, false);
        searchView = (CustomFontEditText) view.findViewById(R.id.search);
        pictureView = (PictureView) view.findViewById(R.id.location_picture);
        pictureEditButton = (FloatingActionButton) view.findViewById(R.id.location_picture_edit);
        pictureDeleteButton = (FloatingActionButton) view.findViewById(R.id.crashpad_picture_delete);
        saveButton = (FloatingActionButton) view.findViewById(R.id.save);
        typeButton = (CustomFontButton) view.findViewById(R.id.location_type_header);
        nameView = (HeadlinedEditTextView) view.findViewById(R.id.location_name);
        streetView = (HeadlinedEditTextView) view.findViewById(R.id.location_street);
        numberView = (HeadlinedEditTextView) view.findViewById(R.id.location_number);
        zipView = (HeadlinedEditTextView) view.findViewById(R.id.location_zip);
        cityView = (HeadlinedEditTextView) view.findViewById(R.id.location_city);
        countryView = (HeadlinedEditTextView) view.findViewById(R.id.location_country);
        stateView = (HeadlinedEditTextView) view.findViewById(R.id.location_state);
        descriptionView = (HeadlinedEditTextView) view.findViewById(R.id.location_description);
        openingView = (HeadlinedEditTextView) view.findViewById(R.id.location_opening);
        discountView = (HeadlinedEditTextView) view.findViewById(R.id.location_discount);
        currentPositionView = (CustomFontTextView) view.findViewById(R.id.current_position);
        phoneView = (HeadlinedEditTextView) view.findViewById(R.id.location_phone_number);
        websiteView = (HeadlinedEditTextView) view.findViewById(R.id.location_website);
        searchButton = (ImageView) view.findViewById(R.id.search_button);
        sliderLayout = (SliderLayout) view.findViewById(R.id.slider);
        priceBar = (ScaleRatingBar) view.findViewById(R.id.pricing);
        // These two views use the animated listener; save, picture edit and search use plain click
        // listeners.
        currentPositionView.setAnimatedClickListener(this, R.anim.buttonanimation);
        typeButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        saveButton.setOnClickListener(this);
        pictureEditButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // The title is set before populateFields; a place loaded later updates it through
        // populateFields.
        updateTitle();
        populateFields(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The locally picked picture URIs are stored as strings, and an existing place as its JSON,
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (pictureUris != null) {
            ArrayList<String> uris = new ArrayList<>();
            for (Uri uri : pictureUris) {
                uris.add(uri.toString());
            }
            // "picture" is the key onCreate reads back into pictureUris.
            savedInstanceState.putStringArrayList("picture", uris);
        }
        if (!isNew && place != null) {
            savedInstanceState.putString("place", place.toJson().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // The prompt shows only for a complete place. A new unsaved place always asks; an existing
        // one asks only when hasChanges finds a difference. OK saves, and Cancel just closes the
        // dialog.
        if (!isIncomplete()) {
            if (isNew && !saved) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.leave_without_saving)
                        .setMessage(R.string.leave_without_saving_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                save();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else if (hasChanges() && !isNew && !saved){
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.leave_without_saving)
                        .setMessage(R.string.leave_without_saving_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                save();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        } else {
            // For an incomplete place no dialog appears; a snackbar shows only while a search is
            // pending.
            if (searchPending) {
                ((MainActivity) getActivity()).showSnackbar(getString(R.string.name_and_address_name_must_be_fully_entered));
            }
        }
        super.onStop();
    }

    /**
     * Lists type names passed through arguments. A pick is sent to the target fragment, which must
     * be a LocationEditFragment for the cast in onClick to succeed.
     */
    public static class LocationTypeDialog extends DialogFragment {
        private static LocationTypeDialog newInstance(ArrayList<String> types, Fragment target) {
            Bundle b = new Bundle();
            b.putStringArrayList("types", types);
            LocationTypeDialog dialog = new LocationTypeDialog();
            dialog.setArguments(b);
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            // The adapter keeps the argument order, so "which" in the click listener indexes
            // typeNames and typeIds.
            adapter.addAll(getArguments().getStringArrayList("types"));
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.location_type).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((LocationEditFragment) getTargetFragment()).selectType(which);
                }
            });
            return builder.create();
        }
    }
}

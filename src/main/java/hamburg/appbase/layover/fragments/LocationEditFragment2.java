/*
 * Edits one place: onCreate starts three loads, one for the place types, one for the place's
 * fields and type, and one for its pictures. Each load answers asynchronously. refreshViews draws
 * only once both the view and the place exist, so it works whether a load ends before or after
 * onCreateView. The user edits the fields, or fills them from a chosen geocoding result, and picks
 * a type through TypePickerDialog, which calls back into selectType. save checks the input, copies
 * the fields into place with readFields and sends an updatePlace request. The shared state is
 * place, the paired typeNames/typeIds lists and pictures.
 */
package hamburg.appbase.layover.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RatingBar;

import com.daimajia.slider.library.SliderLayout;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ResultAdapter;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.geocoding.GeocodingClient.PlaceResult;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationEditFragment2 extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, ResultAdapter.ResultListener, Callback {
    /**
     * -1 is kept when the arguments hold no id; save adds placeIdToChange only when this is not
     * -1.
     */
    private int placeId = -1;
    /**
     * Stays null until the place load answers or a saved copy is restored; refreshViews and
     * selectType do nothing while it is null.
     */
    private Place place;
    private PictureView pictureView;
    private FloatingActionButton saveButton;
    private Button typeButton;

    private HeadlinedEditTextView name;
    private HeadlinedEditTextView street;
    private HeadlinedEditTextView number;
    private HeadlinedEditTextView zip;
    private HeadlinedEditTextView city;
    private HeadlinedEditTextView state;
    private HeadlinedEditTextView country;
    private HeadlinedEditTextView opening;
    private HeadlinedEditTextView discount;
    private HeadlinedEditTextView description;
    private RatingBar pricing;
    private SliderLayout slider;

    /**
     * typeNames and typeIds are parallel: the same index pairs a type's name with its id, because
     * one loop fills both.
     */
    private ArrayList<String> typeNames = new ArrayList<>();
    private List<Integer> typeIds;
    /**
     * Replaced by the loaded place's picture list; refreshViews builds the slider from it.
     */
    private List<Picture> pictures = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments set by newInstance; getArguments() is not null-checked here.
        placeId = getArguments().getInt("placeId", placeId);
        setHasOptionsMenu(true);
        typeNames = new ArrayList<>();
        typeIds = new ArrayList<>();

        load(new QueryListener() {
            @Override
            public void onResult(ApiResponses response) {
                // Only a non-null list replaces the current pairs, so a reply without
                // "allPlaceTypes" leaves them as they were.
                List<JSONObject> placeTypes = ApiResponses.getList(response.json, "allPlaceTypes");
                if (placeTypes != null) {
                    typeNames.clear();
                    typeIds.clear();
                    for (JSONObject placeType : placeTypes) {
                        String name = placeType.optString("name", "");
                        // The "location" type goes into neither list, so the picker never offers
                        // it. Example: types (3,"bar"), (5,"location"), (7,"cafe") give names
                        // [bar, cafe] and ids [3, 7].
                        if (!name.equals("location")) {
                            logEvent("addType", name);
                            typeNames.add(name);
                            // A type without _id gets -1, the same value place.typeId uses for "no
                            // type".
                            typeIds.add(placeType.optInt("_id", -1));
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ApiRequest("allPlaceTypes", ApiRequest.fields("_id", "name")));
        // Place data and pictures load on a fresh start, and on recreation when no loaded place was
        // saved; otherwise onSaveInstanceState's copy is read back below.
        if (savedInstanceState == null || savedInstanceState.getString("place") == null) {
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    // The place is taken from the "placesById" answer for placeId; both requests
                    // above go out in one load.
                    place = response.getObject(Place.class, "placesById", placeId);
                    Log.d("NavigatorLocationEdit", "place null " + String.valueOf(place));
                    // Passing null makes refreshViews fall back to getView(); before onCreateView
                    // that is null and nothing is drawn, and onCreateView then draws it.
                    refreshViews(null);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }, new ApiRequest("placesById", placeId, ApiRequest.fields("_id", "name", "userId", "street", "streetNumber", "zip", "city", "state", "country", "price", "description", "discount", "opening", "location", "averageRating", "ratingCount")),
                    new ApiRequest("placesById", placeId, "type", ApiRequest.fields("name", "_id")));
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses response) {
                    // A local Place, used only to deserialize the picture sub-answer; the field
                    // place is not touched by this load.
                    Place place = new Place();
                    place.deserialize(new ApiResponses(response.get("placesById", placeId)));
                    pictures.clear();
                    pictures = place.pictures;
                    refreshViews(null);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }, new ApiRequest("placesById", placeId, "pictures", "size", ApiRequest.fields("small", "middle", "original")),
                    new ApiRequest("placesById", placeId, "pictures", "id"));
        } else {
            // The loaded pictures are not kept.
            place = Place.fromJson(savedInstanceState.getString("place"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up once here and kept in fields; populateViews, readFields and
        // populateFields use them directly.
        View view = inflater.inflate(R.layout.fragment_outdated_location, container, false);
        pictureView = (PictureView) view.findViewById(R.id.location_picture);
        saveButton = (FloatingActionButton) view.findViewById(R.id.save);
        
        typeButton = (Button) view.findViewById(R.id.location_type_header);
        name = (HeadlinedEditTextView) view.findViewById(R.id.location_name);
        street = (HeadlinedEditTextView) view.findViewById(R.id.location_street);
        number = (HeadlinedEditTextView) view.findViewById(R.id.location_number);
        zip = (HeadlinedEditTextView) view.findViewById(R.id.location_zip);
        city = (HeadlinedEditTextView) view.findViewById(R.id.location_city);
        country = (HeadlinedEditTextView) view.findViewById(R.id.location_country);
        state = (HeadlinedEditTextView) view.findViewById(R.id.location_state);
        description = (HeadlinedEditTextView) view.findViewById(R.id.location_description);
        opening = (HeadlinedEditTextView) view.findViewById(R.id.location_opening);
        discount = (HeadlinedEditTextView) view.findViewById(R.id.location_discount);
        slider = (SliderLayout) view.findViewById(R.id.slider);

        pricing = (RatingBar) view.findViewById(R.id.pricing);
        pricing.setOnRatingBarChangeListener(this);

        typeButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Called before any load may have answered, so it usually shows the generic caption;
        // refreshViews calls it again with the name.
        showCaption();
        // The new view is passed because getView() still returns null inside onCreateView.
        refreshViews(view);
        return view;
    }

    /**
     * Runs on each load answer and on view creation, so it must be repeatable: the slider is
     * cleared and rebuilt each time.
     */
    private void refreshViews(View view) {
        if (view == null) view = getView();
        if (view != null && place != null) {
            populateViews();
            // Without this, a second refresh would add every picture to the slider again.
            slider.removeAllSliders();
            for (Picture picture : pictures) {
                com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
                // The image URL is the fixed host plus the picture's "original" size path; the
                // picture id rides in the slider view's bundle.
                sliderView.image("https://app.example" + picture.getSizeValue("original")).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle()).getBundle().putInt("id", picture.id);
                slider.addSlider(sliderView);
            }
            // only cycle automatically when there are more than two pictures
            if (pictures.size() > 2) {
                slider.startAutoCycle();
            } else {
                slider.stopAutoCycle();
            }
            // With at least one picture the slider shows and the placeholder PictureView hides;
            // with none it is the other way round.
            if (pictures.size() > 0) {
                pictureView.setVisibility(View.INVISIBLE);
                slider.setVisibility(View.VISIBLE);
            } else {
                pictureView.setVisibility(View.VISIBLE);
                slider.setVisibility(View.INVISIBLE);
            }
            showCaption();
        }
    }

    /**
     * Tags each log entry with the class's simple name, here "LocationEditFragment2".
     */
    private void logEvent(Object... values) {
        AppSetup.log(this.getClass().getSimpleName(), values);
    }

    private void showCaption() {
        // The host activity must be a MainActivity.
        // Shows the place name when it is non-empty, otherwise the generic caption.
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig().setTitle(place != null && place.name != null && !place.name.isEmpty() ? place.name : getString(R.string.out_dated_caption)));
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        logEvent("pricing changed");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The loaded place is stored as its JSON, under the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (place != null) {
            outState.putString("place", place.toJson().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * index is a position in the picker list, which is built from typeNames, so the same position
     * in typeIds is the matching id. A pick before the place has loaded is ignored.
     */
    private void selectType(int index) {
        // index comes from the picker dialog; typeIds is read at the same index.
        logEvent("type size", typeNames.size(), index, typeIds.size());
        if (place != null && typeNames != null && index < typeNames.size()) {
            place.typeName = typeNames.get(index);
            place.typeId = typeIds.get(index);
            typeButton.setText(place.typeName);
        }
    }

    @Override
    public void onConfirm() {
        showCaption();
    }

    /**
     * Fills the address, name and opening fields from a geocoding result. place itself is left
     * alone until readFields runs in save. Description and discount keep their text.
     */
    private void populateFields(PlaceResult result) {
        // The result arrives asynchronously, so the view may already be gone.
        if (getView() == null) return;
        number.setTextContent(result.streetNumber);
        zip.setTextContent(result.postalCode);
        city.setTextContent(result.city);
        country.setTextContent(result.country);
        street.setTextContent(result.route);
        state.setTextContent(result.state);
        name.setTextContent(result.name);
        opening.setTextContent(result.formatOpeningHours());

        // The position of place.typeId in typeIds is the position of its name in typeNames.
        // Example: typeId 7 with ids [3, 7] shows "cafe". An id of -1, or one not in the list,
        // shows the select prompt.
        if (place.typeId == -1 || typeIds.indexOf(place.typeId) == -1)
            typeButton.setText(getString(R.string.select_type_location));
        else typeButton.setText(typeNames.get(typeIds.indexOf(place.typeId)));
    }

    /**
     * Only called from refreshViews after place was checked non-null.
     */
    private void populateViews() {
        number.setTextContent(place.streetNumber);
        zip.setTextContent(place.zip);
        city.setTextContent(place.city);
        country.setTextContent(place.country);
        street.setTextContent(place.street);
        state.setTextContent(place.state);
        name.setTextContent(place.name);

        opening.setTextContent(place.opening);
        description.setTextContent(place.description);
        discount.setTextContent(place.discount);
        if (place.typeId == -1 || typeIds.indexOf(place.typeId) == -1)
            typeButton.setText(getString(R.string.select_type_location));
        else typeButton.setText(typeNames.get(typeIds.indexOf(place.typeId)));
    }

    /**
     * Reverse of populateViews; save calls it before sending.
     */
    private void readFields() {
        place.streetNumber = number.getTextContent();
        place.zip = zip.getTextContent();
        place.city = city.getTextContent();
        place.country = country.getTextContent();
        place.street = street.getTextContent();
        place.state = state.getTextContent();
        place.name = name.getTextContent();
        place.description = description.getTextContent();
        place.discount = discount.getTextContent();
        place.opening = opening.getTextContent();
        // The cast drops any fraction, so a rating of 3.5 gives price 3.
        place.price = (int) pricing.getRating();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_type_header:
                logEvent("type size", typeNames.size());
                // The dialog gets this fragment as target, so the chosen index comes back through
                // selectType.
                TypePickerDialog.newInstance(typeNames, this).show(getFragmentManager(), null);
                break;
            case R.id.save:
                // The screen stays open with the input when save() refuses it.
                if (save())
                    getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResultSelected(PlaceResult selected) {
        // The fields change only when the refreshed result resolves, through this done callback.
        selected.refresh().done(new org.jdeferred.DoneCallback<PlaceResult>() {
            @Override
            public void onDone(PlaceResult result) {
                populateFields(result);
            }
        });
    }

    /**
     * Returns false when the input is refused. Otherwise it returns true once the request has been
     * sent, without waiting for the reply, and also when an exception was caught.
     */
    private boolean save() {
        // TextUtils.isEmpty is true for null as well as for "".
        if (TextUtils.isEmpty(name.getTextContent()) || TextUtils.isEmpty(street.getTextContent()) || TextUtils.isEmpty(number.getTextContent())) {
            ((MainActivity) getActivity()).showSnackbar(getActivity().getString(R.string.name_and_address_name_must_be_fully_entered));
            return false;
        }
        // -1 means no type was chosen; type 10 is not accepted either
        if (place.typeId == -1 || place.typeId == 10) {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.no_placetype));
            return false;
        }
        try {
            // The edits reach place only here, after both checks have passed.
            readFields();
            JSONObject object = place.toJson();
            // Present only when an existing place id was given to newInstance.
            if (placeId != -1) object.put("placeIdToChange", placeId);
            logEvent(object);
            SessionManager.instance.connection.request(new ApiRequest("updatePlace"), object);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * The only route to the id that onCreate reads from the arguments.
     */
    public static LocationEditFragment2 newInstance(int placeId) {
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        LocationEditFragment2 fragment = new LocationEditFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the type names as a list and reports the tapped position to the target fragment.
     */
    public static class TypePickerDialog extends DialogFragment {
        /**
         * The names travel in the arguments, and the reply goes to the fragment set as target.
         */
        private static TypePickerDialog newInstance(ArrayList<String> typeNames, Fragment target) {
            Bundle args = new Bundle();
            args.putStringArrayList("types", typeNames);
            TypePickerDialog fragment = new TypePickerDialog();
            fragment.setArguments(args);
            fragment.setTargetFragment(target, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            // The list keeps the order of typeNames, so which in the click listener is an index
            // into typeNames and typeIds.
            typeAdapter.addAll(getArguments().getStringArrayList("types"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.location_type).setAdapter(typeAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The target must be a LocationEditFragment2, which newInstance sets.
                    LocationEditFragment2 handler = (LocationEditFragment2) getTargetFragment();
                    handler.selectType(which);
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}

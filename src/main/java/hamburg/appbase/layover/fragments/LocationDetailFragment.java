/*
 * Shows the details of a single place and lets the user rate, report, share, navigate to or edit
 * it. newInstance puts the place id into the fragment arguments. onCreate reads that id and starts
 * one batched load, whose result sets place and isOwner. onCreateView and the load result both
 * call bindData, which fills the views only once both the view and the place exist, so it does not
 * matter which of the two finishes first. Taps go through onClick and onSliderClick, and changes
 * to the user's own rating are sent to the server from onRatingChanged.
 */
package hamburg.appbase.layover.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.daimajia.slider.library.SliderLayout;
import com.willy.ratingbar.ScaleRatingBar;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetailFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener, Callback {

    /**
     * Prefix that log() passes to SessionManager.log for every message from this fragment.
     */
    private final String debugTag = "LocDetail_Frag_Debug:";

    private Place place;
    private View rootView;
    private ImageView googleImage;
    private CustomFontTextView street;
    private CustomFontTextView streetNumber;
    private CustomFontTextView description;
    private CustomFontTextView reportButton;
    private CustomFontTextView zip;
    private CustomFontTextView city;
    private CustomFontTextView phone;
    private CustomFontTextView website;
    private CustomFontTextView outdatedButton;
    private CustomFontTextView opening;
    private CustomFontTextView discount;
    private CustomFontTextView openingHours;
    private FloatingActionButton fab;
    private PictureView pictureView;
    private RatingBar ratingBar;
    private RatingBar ownRatingBar;
    private ScaleRatingBar coinsRatingBar;
    private SliderLayout slider;
    /**
     * The same query name is used by all five requests in onCreate and by the getObject lookup in
     * onResult, so they must stay equal or the loaded place cannot be found.
     */
    private final String queryName = "placesById";
    /**
     * -1 means no id was supplied; onCreate then skips loading entirely, although the share link
     * is still built from this value.
     */
    private int placeId = -1;

    /**
     * Becomes true in onResult when the place's user id equals the session user id. It selects
     * both the label of the outdated button and which edit fragment that button opens, so those
     * two must change together.
     */
    private boolean isOwner = false;

    /**
     * The id travels in the arguments bundle under "placeId", the key onCreate reads, so the
     * fragment can be restored from its arguments when it is recreated.
     */
    public static LocationDetailFragment newInstance(int placeId) {
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        LocationDetailFragment fragment = new LocationDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The root view is used only to check that a view exists, falling back to getView(); all
     * writes go to the fields found in onCreateView. The early return makes it harmless to call
     * before the load result arrives or before the view exists.
     */
    private void bindData(View root) {
        if (root == null) {
            root = getView();
        }
        if (root == null || place == null) return;
        street.setText(place.street);
        streetNumber.setText(place.streetNumber);
        zip.setText(place.zip);
        phone.setText(place.phoneNumber);
        website.setText(place.website);
        description.setText(place.description);
        city.setText(place.city);
        ratingBar.setRating(place.averageRating);
        ownRatingBar.setRating(place.ownRating);

        log("price", place.price);

        coinsRatingBar.setRating(place.price);
        discount.setText(place.discount);
        opening.setText(place.opening);

        // The label must agree with the isOwner branch for R.id.outdated in onClick.
        outdatedButton.setText(getString(isOwner ? R.string.location_edit : R.string.wrong_information_or_outdated));
        // Render slider
        slider.removeAllSliders();

        // Each picture becomes one slide that uses its "original" size path prefixed with the
        // server host and stores the picture id in the slide's bundle under "id".
        for (Picture picture : place.pictures) {
            com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
            String originalUrl = picture.getSizeValue("original");
            sliderView.image("https://app.placeshare.example" + originalUrl)
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop)
                    .bundle(new Bundle()).setOnSliderClickListener(this).getBundle().putInt("id", picture.id);
            slider.addSlider(sliderView);
        }
        // Auto-cycling needs at least three pictures; with two pictures the slider stays still,
        // and with one or none it is stopped as well.
        if (place.pictures.size() > 2) {
            log("startAutoCycle");
            slider.startAutoCycle();
        } else {
            slider.stopAutoCycle();
            log("stopAutoCycle");
        }

        // With no pictures the placeholder pictureView is shown instead. INVISIBLE rather than
        // GONE keeps the layout space for whichever view is hidden.
        if (place.pictures.size() > 0) {
            pictureView.setVisibility(View.INVISIBLE);
            slider.setVisibility(View.VISIBLE);
        } else {
            pictureView.setVisibility(View.VISIBLE);
            slider.setVisibility(View.INVISIBLE);
        }
        // The toolbar title depends on place.name, so it is refreshed every time data is bound.
        setupShareAction();
    }

    private void log(Object... args) {
        SessionManager.log(debugTag, args);
    }

    private void initViews() {

    }

    /**
     * Pushes this fragment's toolbar setup into MainActivity: the title is the place name, or the
     * generic location string when the name is null or empty. The share button sends a plain-text
     * link built from placeId, so sharing works even before the place has loaded.
     */
    private void setupShareAction() {
        ((MainActivity) getActivity()).applyFragmentConfig(this, new ViewConfig()
                .setTitle(place != null && place.name != null && !place.name.isEmpty() ? place.name : getString(R.string.location))
                .setImageButtonIconRes(R.drawable.ic_share)
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this Location!");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://app.placeshare.example/share/place/" + placeId);
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_location)));
                    }
                }));
    }

    /**
     * Re-applies the toolbar title and share button when the Callback is confirmed.
     */
    @Override
    public void onConfirm() {
        setupShareAction();
    }

    /**
     * Which slide was tapped is not used: the URLs of all pictures are passed in list order to
     * ImageActivity under "uriArray".
     */
    @Override
    public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView slider) {
        if (place == null || place.pictures == null || place.pictures.isEmpty()) return;
        ArrayList<String> imageUrls = new ArrayList<>();
        for (Picture pic : place.pictures) {
            imageUrls.add("https://app.placeshare.example" + pic.getSizeValue("original"));
        }

        if (imageUrls.size() > 0) {
            Intent intent = new Intent(getContext(), ImageActivity.class);
            intent.putExtra("uriArray", imageUrls);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Routes taps by view id; ids without a matching case do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            // Opens the hangout list for this place and passes the slider inside the view array.
            case R.id.fab:
                ((MainActivity) getActivity()).showFragment(HangoutListFragment.newInstance(placeId), 3, new View[]{slider});
                break;

            // Reports this place with contentId and contentType "place". Both callbacks check
            // getActivity() because the reply can arrive after the fragment has been detached. The
            // success text replaces "_" in the report string with the hangout string.
            case R.id.report:
                try {
                    JSONObject queryParams = new JSONObject();
                    queryParams.put("contentId", placeId);
                    queryParams.put("contentType", "place");
                    SessionManager.instance.connection.request(new ApiRequest("reportContent"), queryParams)
                            .then(new org.jdeferred.DoneCallback<Object>() {
                                @Override
                                public void onDone(Object o) {
                                    if (getActivity() == null) return;
                                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.report_succses).replace("_", getString(R.string.hangout)));
                                }
                            })
                            .fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    if (getActivity() == null) return;
                                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                                    e.printStackTrace();

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.location_google_text:
            case R.id.location_google_icon:
            case R.id.location_google_bg:
                // This builds a navigation query from the coordinates. For example, latitude 53.55
                // and longitude 9.99 give "google.navigation:q=53.55+9.99". Until the place has
                // loaded there is nothing to navigate to.
                if (place == null) break;
                // The coordinates come from place.location, so this needs the loaded place, which
                // the check above guarantees.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + place.location.getLatitude() + "+" + place.location.getLongitude());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // resolveActivity returns null when no installed app handles the intent in the
                // maps package; the tap is then ignored instead of crashing startActivity.
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                break;

            case R.id.outdated:
                // Owners get LocationEditFragment, and everyone else gets LocationEditFragment2.
                if (isOwner) {
                    ((MainActivity) getActivity()).showFragment(LocationEditFragment.newInstance(placeId), 5);
                } else {
                    ((MainActivity) getActivity()).showFragment(LocationEditFragment2.newInstance(placeId), 6);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log(" onCreate");
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            placeId = bundle.getInt("placeId", -1);
        }
        if (placeId != -1) {
            load(new QueryListener() {
                @Override
                public void onResult(ApiResponses responses) {
                    // getObject assembles the Place from the batched responses using queryName and
                    // placeId as keys.
                    place = responses.getObject(Place.class, queryName, placeId);
                    log("data", responses, place.price);
                    // Ownership is decided once per load by comparing the place's user id with the
                    // session user id.
                    if (place.user.id == SessionManager.instance.getUserId()) {
                        isOwner = true;
                    }
                    // getView() is null when the result arrives before onCreateView; bindData then
                    // returns, and onCreateView binds the data later instead.
                    bindData(getView());
                }

                @Override
                public void onError(Exception e) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                }
            }, new ApiRequest(queryName, placeId, ApiRequest.fields("_id",
                    "name",
                    "street",
                    "streetNumber",
                    "zip",
                    "city",
                    "state",
                    "country",
                    "price",
                    "website",
                    "phoneNumber",
                    "description",
                    "discount",
                    "opening",
                    "location",
                    "averageRating",
                    "ratingCount")), new ApiRequest(queryName, placeId, "ratingByUserId", SessionManager.instance.getUserId()),
                    new ApiRequest(queryName, placeId, "type", ApiRequest.fields("name")),
                    new ApiRequest(queryName, placeId, "pictures", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                    new ApiRequest(queryName, placeId, "user", ApiRequest.fields("_id", "firstname", "lastname", "isOnline")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_navigator_location_detail, container, false);

        description = (CustomFontTextView) rootView.findViewById(R.id.location_description);
        opening = (CustomFontTextView) rootView.findViewById(R.id.opening);
        discount = (CustomFontTextView) rootView.findViewById(R.id.airline_discount);
        reportButton = (CustomFontTextView) rootView.findViewById(R.id.report);
        street = (CustomFontTextView) rootView.findViewById(R.id.location_street);
        streetNumber = (CustomFontTextView) rootView.findViewById(R.id.location_number);
        zip = (CustomFontTextView) rootView.findViewById(R.id.location_zip);
        city = (CustomFontTextView) rootView.findViewById(R.id.location_city);
        phone = (CustomFontTextView) rootView.findViewById(R.id.location_phone_number);
        website = (CustomFontTextView) rootView.findViewById(R.id.location_website);
        googleImage = (ImageView) rootView.findViewById(R.id.location_google);
        openingHours = (CustomFontTextView) rootView.findViewById(R.id.location_opening);
        googleImage = (ImageView) rootView.findViewById(R.id.location_google_icon);
        outdatedButton = (CustomFontTextView) rootView.findViewById(R.id.outdated);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        pictureView = (PictureView) rootView.findViewById(R.id.location_picture);
        slider = (SliderLayout) rootView.findViewById(R.id.slider);
        coinsRatingBar = (ScaleRatingBar) rootView.findViewById(R.id.hangout_ratingbar_coins);
        slider.setOnClickListener(this);
        pictureView.setOnClickListener(this);

        ratingBar = (RatingBar) rootView.findViewById(R.id.hangout_ratingbar);
        ownRatingBar = (RatingBar) rootView.findViewById(R.id.ownRatingBar);

        // Both bars report to onRatingChanged, but only ownRatingBar triggers a request.
        ratingBar.setOnRatingBarChangeListener(this);
        ownRatingBar.setOnRatingBarChangeListener(this);

        reportButton.setOnClickListener(this);
        fab.setOnClickListener(this);
        googleImage.setOnClickListener(this);
        outdatedButton.setOnClickListener(this);

        // Binds at once in case place was loaded before this view was created, for example when
        // the view is recreated from the back stack.
        bindData(rootView);
        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // bindData sets the ratings in code, which reports fromUser as false; returning here keeps
        // the loading step from sending a rating back to the server.
        if (!fromUser) return;

        switch (ratingBar.getId()) {
            case R.id.ownRatingBar:
                try {
                    JSONObject queryParams = new JSONObject();
                    queryParams.put("placeId", placeId);
                    queryParams.put("rating", rating);

                    // Sends the new rating (a float such as 3.5) together with placeId. The reply
                    // is only logged, so the displayed average rating is not updated.
                    SessionManager.instance.connection.request(new ApiRequest("ratePlace"), queryParams)
                            .done(new org.jdeferred.DoneCallback<Object>() {
                                @Override
                                public void onDone(Object o) {
                                    log(o);
                                }
                            })
                            .fail(new org.jdeferred.FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}

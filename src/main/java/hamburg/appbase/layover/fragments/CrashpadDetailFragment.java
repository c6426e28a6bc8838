/*
 * Shows one crashpad place, loaded by id, and handles the actions on it: browsing its pictures
 * full screen, navigating there, opening its website, calling it, reporting it, editing it and
 * rating it. onCreate reads the id from the arguments set by newInstance and starts a batched
 * load. Its result fills crashpad, and bindCrashpad copies the data into the views that
 * onCreateView looked up. The load result and view creation can come in either order, so
 * bindCrashpad is called from both and does nothing until the data and the view both exist.
 * Reports and ratings go straight through the session connection; on completion they only log the
 * outcome or show a snackbar.
 */
package hamburg.appbase.layover.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.daimajia.slider.library.SliderLayout;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.ImageActivity;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.AppSetup;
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
import java.util.HashMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashpadDetailFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, Callback {
    private SliderLayout imageSlider;
    private ImageView googleIcon;
    private CustomFontTextView reportView;
    private CustomFontTextView streetView;
    private CustomFontTextView numberView;
    private CustomFontTextView zipView;
    private CustomFontTextView cityView;
    private CustomFontTextView phoneView;
    private CustomFontTextView websiteView;
    private CustomFontTextView editView;
    private CustomFontTextView descriptionView;
    private RatingBar ratingBar;
    private RatingBar ownRatingBar;
    private PictureView placeholderView;

    /**
     * Read from the arguments in onCreate, -1 when absent; it drives the load paths, the share
     * link, and the report and rating requests.
     */
    private int crashpadId;
    /**
     * Null until the load result arrives; any handler that reads it before then has to cope with
     * null.
     */
    private Place crashpad;
    private final HashMap<String, org.jdeferred.Deferred<Void, Exception, Void>> pendingRequests = new HashMap<String, org.jdeferred.Deferred<Void, Exception, Void>>();

    /**
     * Used both to build the requests and to read the Place back from the response, so the two
     * stay on the same key.
     */
    private String placesKey = "placesById";

    /**
     * The id travels in the arguments bundle, which Android restores when it recreates the
     * fragment.
     */
    public static CrashpadDetailFragment newInstance(int crashpadId) {
        Bundle args = new Bundle();
        args.putInt("crashpadId", crashpadId);

        CrashpadDetailFragment fragment = new CrashpadDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called with the new root from onCreateView, when getView() is still null, and with null from
     * the load callback, which falls back to getView().
     */
    private void bindCrashpad(View view) {
        if ((view == null ? getView() : view) == null) return;
        if (crashpad == null) return;
        ratingBar.setRating(crashpad.averageRating);
        ownRatingBar.setRating(crashpad.ownRating);
        streetView.setText(crashpad.street);
        numberView.setText(crashpad.streetNumber);
        zipView.setText(crashpad.zip);
        cityView.setText(crashpad.city);
        phoneView.setText(crashpad.phoneNumber);
        websiteView.setText(crashpad.website);
        // The edit link is shown only when the signed-in user owns the place.
        editView.setVisibility(SessionManager.instance.getUserId() != crashpad.user.id ? View.GONE : View.VISIBLE);
        descriptionView.setText(crashpad.description);

        // Removing the old slides first keeps a second bind from duplicating them.
        imageSlider.removeAllSliders();
        for (Picture picture : crashpad.pictures) {

            com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getContext());
            // Each slide loads the original-size picture, whose path is appended to the fixed
            // host.
            textSliderView
                    .image("https://app.service.example" + picture.getSizeValue("original"))
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop).bundle(new Bundle())
                    .setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView baseSliderView) {

                            // The handler reads crashpad at click time, so any slide opens the
                            // whole current picture list in ImageActivity, not just its own
                            // picture.
                            if (crashpad != null && crashpad.pictures != null && !crashpad.pictures.isEmpty()) {
                                ArrayList<String> imageArray = new ArrayList();
                                logDebug("onClickSlider_Image clicked");

                                for (Picture picture : crashpad.pictures) {
                                    imageArray.add("https://app.service.example" + picture.getSizeValue("original"));
                                }
                                logDebug("onClickSlider_Image arraySize: " + imageArray.size());
                                if (imageArray.size() > 0) {
                                    Intent intent = new Intent(getContext(), ImageActivity.class);
                                    intent.putExtra("uriArray", imageArray);
                                    getContext().startActivity(intent);
                                }
                            }
                        }
                    });

            // The picture id rides along in the slide's bundle.
            textSliderView.getBundle()
                    .putInt("id", picture.id);
            imageSlider.addSlider(textSliderView);
        }
        // Auto-cycling starts only with three or more pictures; with two, for example, the slider
        // stays still.
        if (crashpad.pictures.size() > 2) {
            logDebug("startAutoCycle");
            imageSlider.startAutoCycle();

        } else {
            imageSlider.stopAutoCycle();
            logDebug("stopAutoCycle");
        }

        logDebug("picture size = ", crashpad.pictures.size());

        // The placeholder and the slider swap places; INVISIBLE keeps each one's layout space.
        if (crashpad.pictures.size() > 0) {
            placeholderView.setVisibility(View.INVISIBLE);
            imageSlider.setVisibility(View.VISIBLE);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            imageSlider.setVisibility(View.INVISIBLE);
        }

        // The toolbar is set last because its title needs the loaded name.
        setupShareAction();
    }

    private void setupShareAction() {
        // Before the load result arrives, no toolbar config is applied.
        if (crashpad != null) {
            ((MainActivity) getActivity())
                    .applyFragmentConfig(this,
                            new ViewConfig().setTitle(crashpad.name).setImageButtonIconRes(R.drawable.ic_share).setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Location!");
                                    // The shared link is built from the id alone, not from loaded
                                    // data.
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.service.example/share/crashpad/" + crashpadId);
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_crashpad)));
                                }
                            }));
        }
    }

    /**
     * Re-applies the toolbar; onCancel does nothing.
     */
    @Override
    public void onConfirm() {
        setupShareAction();
    }

    public void logDebug(Object... args) {
        AppSetup.log(getClass().getSimpleName(), args);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Only the branches that break out of the switch reach startActivity at the end; the
        // others return early.
        switch (view.getId()) {
            case R.id.crashpad_google_icon:
            case R.id.crashpad_google_bg:
            case R.id.crashpad_google_text:
                // Example: latitude 53.55, longitude 9.99 gives "google.navigation:q=53.55+9.99".
                // Until crashpad has loaded there is no location, and the tap does nothing.
                if (crashpad == null) {
                    return;
                }
                // Example: latitude 53.55 and longitude 9.99 give the query "53.55+9.99".
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + crashpad.location.getLatitude() + "+" + crashpad.location.getLongitude());
                intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                // If no activity can handle the maps intent, the tap does nothing, so
                // startActivity is never called with an intent it cannot resolve.
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    return;
                }
                break;
            case R.id.report:
                try {
                    // The report names the content by this id, with the type "place".
                    final JSONObject params = new JSONObject();
                    params.put("contentId", crashpadId);
                    params.put("contentType", "place");

                    SessionManager.instance.connection.request(new ApiRequest("reportContent"), params).then(new org.jdeferred.DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            // The callback can arrive after the fragment has detached, when
                            // getActivity() is null and there is no host to show a snackbar.
                            if (getActivity() == null) return;
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.report_succses).replace("_", getString(R.string.hangout)));
                        }
                    }).fail(new org.jdeferred.FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception error) {
                            if (getActivity() == null) return;
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                            error.printStackTrace();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            case R.id.edit_text:
                // Ownership is checked again at click time before the edit screen opens.
                if (SessionManager.instance.getUserId() == crashpad.user.id) {
                    ((MainActivity) getActivity()).showFragment(CrashpadEditFragment.newInstance(crashpadId), 5);
                }
                return;
            case R.id.crashpad_website:
                Matcher matcher = Patterns.WEB_URL.matcher(websiteView.getText().toString());
                String url;
                if (matcher.find()) {
                    url = matcher.group();
                    url = websiteView.getText().toString().contains("http") ? url : "http://" + url;
                } else {
                    return;
                }
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                break;
            case R.id.crashpad_phone_number:
                Matcher phoneMatcher;
                // The number needs more than six characters and a PHONE match; the matcher is then
                // run again to take the matched group.
                if ((phoneView.getText().length() > 6) && Patterns.PHONE.matcher(phoneView.getText().toString()).find()) {
                    phoneMatcher = Patterns.PHONE.matcher(phoneView.getText().toString());
                    phoneMatcher.find();
                    final String phone = phoneMatcher.group();

                    ((MainActivity) getActivity()).requestPermissions(false, new String[]{Manifest.permission.CALL_PHONE}).done(new org.jdeferred.DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivity(callIntent);
                        }
                    });
                }

                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the load because every request path below uses the id.
        crashpadId = getArguments().getInt("crashpadId", -1);
        // Five requests fetch the base fields, the type name, the current user's own rating, the
        // picture sizes and the owner's id, each under placesKey and crashpadId.
        load(new QueryListener() {

            @Override
            public void onResult(ApiResponses data) {
                crashpad = data.getObject(Place.class, placesKey, crashpadId);
                logDebug("pics", data, crashpad.pictures.size());
                // Null makes bindCrashpad use getView(), so a result that arrives before
                // onCreateView only stores crashpad.
                bindCrashpad(null);
            }

            @Override
            public void onError(Exception exception) {
            }
        }, new ApiRequest(placesKey, crashpadId, ApiRequest.fields("_id", "name", "street", "streetNumber", "zip", "city", "state", "country", "description", "location", "averageRating", "ratingCount", "website", "phoneNumber")),
                new ApiRequest(placesKey, crashpadId, "type", ApiRequest.fields("name")),
                new ApiRequest(placesKey, crashpadId, "ratingByUserId", SessionManager.instance.getUserId()),
                new ApiRequest(placesKey, crashpadId, "pictures", "size", ApiRequest.fields(new String[]{"original", "tiny", "small", "middle"})),
                new ApiRequest(placesKey, crashpadId, "user", ApiRequest.fields(new String[]{"_id"}))
        );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_crashpad_detail, container, false);

        imageSlider = (SliderLayout) root.findViewById(R.id.crashpad_picture);
        reportView = (CustomFontTextView) root.findViewById(R.id.report);
        ratingBar = (RatingBar) root.findViewById(R.id.ratingBar);
        ownRatingBar = (RatingBar) root.findViewById(R.id.ownRatingBar);
        streetView = (CustomFontTextView) root.findViewById(R.id.crashpad_street);
        numberView = (CustomFontTextView) root.findViewById(R.id.crashpad_number);
        zipView = (CustomFontTextView) root.findViewById(R.id.crashpad_zip);
        cityView = (CustomFontTextView) root.findViewById(R.id.crashpad_city);
        phoneView = (CustomFontTextView) root.findViewById(R.id.crashpad_phone_number);
        websiteView = (CustomFontTextView) root.findViewById(R.id.crashpad_website);
        descriptionView = (CustomFontTextView) root.findViewById(R.id.crashpad_description);
        editView = (CustomFontTextView) root.findViewById(R.id.edit_text);

        placeholderView = (PictureView) root.findViewById(R.id.placeholder_location);

        googleIcon = (ImageView) root.findViewById(R.id.crashpad_google_icon);
        // The three google views share one click branch, so a tap on any of them starts
        // navigation.
        googleIcon.setOnClickListener(this);
        root.findViewById(R.id.crashpad_google_bg).setOnClickListener(this);
        root.findViewById(R.id.crashpad_google_text).setOnClickListener(this);
        ownRatingBar.setOnRatingBarChangeListener(this);
        reportView.setOnClickListener(this);
        editView.setOnClickListener(this);
        websiteView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
        // Binds at once in case the load finished before the view was created.
        bindCrashpad(root);

        return root;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // bindCrashpad's setRating calls arrive with fromUser false, so showing a loaded rating
        // never sends it back as a new rating.
        if (!fromUser) return;
        try {
            JSONObject data = new JSONObject();
            // The body pairs this place's id with the rating the user picked.
            data.put("placeId", crashpadId);
            data.put("rating", rating);

            SessionManager.instance.connection.request(new ApiRequest("ratePlace"), data).done(new org.jdeferred.DoneCallback<Object>() {
                @Override
                public void onDone(Object result) {
                    logDebug(result);
                }
            }).fail(new org.jdeferred.FailCallback<Exception>() {
                @Override
                public void onFail(Exception error) {
                    // On failure the bar keeps the value the user chose; nothing is reverted.
                    error.printStackTrace();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

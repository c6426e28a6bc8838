/*
 * Lists the hangouts at one place under a header with that place's rating and pictures. onCreate
 * reads placeId from the arguments and sends one batched load for the grouped hangouts and the
 * place. The result refills hangouts, which the adapter shows, and sets place. bindViews then
 * fills the header and refreshes the list. onCreateView also calls bindViews, and bindViews
 * returns early until both the view and the place exist, so it does not matter whether the data or
 * the view comes first. The add button opens the edit screen to make a hangout at this place.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.HangoutAdapter;
import hamburg.appbase.layover.model.Hangout;
import hamburg.appbase.layover.model.Picture;
import hamburg.appbase.layover.model.Place;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.Callback;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.ViewConfig;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;

import java.util.ArrayList;

public class HangoutListFragment extends BaseFragment implements View.OnClickListener, Callback {
    private RecyclerView recyclerView;
    /**
     * The adapter keeps this list object, so it is only ever cleared and refilled, never replaced.
     */
    private final ArrayList<Hangout> hangouts = new ArrayList<>();
    private final HangoutAdapter hangoutsAdapter = new HangoutAdapter(hangouts);

    private CustomFontTextView reportText;

    private ImageView pictureView;
    private RatingBar ratingBar;
    /**
     * -1 when no placeId was in the arguments.
     */
    private int placeId = -1;
    /**
     * Prefix that log() passes to SessionManager.log.
     */
    private final String   debugTag = "Hangouts_Frag_Debug:";
    private Place place;
    private SliderLayout slider;


    public static HangoutListFragment newInstance(int placeId) {
        HangoutListFragment fragment = new HangoutListFragment();
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        log("Created: " + this);
        // Must be read before load below, since every request path includes placeId.
        placeId = getArguments().getInt("placeId", -1);

        // Four requests: the hangouts grouped under the place with their basic fields and place
        // id, and the place's pictures, name and average rating.
        load(new QueryListener() {
                 @Override
                 public void onResult(ApiResponses data) {
                     log("testing", data.json);
                     hangouts.clear();
                     // Clearing first makes a repeated result replace the list instead of
                     // appending to it.
                     hangouts.addAll(data.getList(hangouts, Hangout.class, "groupedHangoutsByPlaceId", placeId));
                     place = data.getObject(Place.class, "placesById", placeId);
                     log("testing", place != null, place, "hangout", hangouts.size());

                     // null makes bindViews fall back to getView(). It returns early if the view
                     // does not exist yet, and onCreateView binds later.
                     bindViews(null);
                 }

                 @Override
                 public void onError(Exception e) {
                     e.printStackTrace();
                 }
             },
                new ApiRequest("groupedHangoutsByPlaceId", placeId, ApiRequest.fields("_id", "title", "time", "description")),
                new ApiRequest("groupedHangoutsByPlaceId", placeId, "place", "_id"),
                new ApiRequest("placesById", placeId, "pictures", "size", ApiRequest.fields("original", "tiny", "small", "middle")),
                new ApiRequest("placesById", placeId, ApiRequest.fields("_id", "name", "averageRating"))
        );
    }

    public HangoutListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hangouts, container, false);
        // Marks in this fragment's own arguments that the hangout list has been shown.
        getArguments().putBoolean("hangoutList", true);
        pictureView = (ImageView) view.findViewById(R.id.hangout_picture);
        reportText = (CustomFontTextView) view.findViewById(R.id.report);
        slider = (SliderLayout) view.findViewById(R.id.slider);
        ratingBar = (RatingBar) view.findViewById(R.id.hangout_ratingbar);
        pictureView.setOnClickListener(this);
        reportText.setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(hangoutsAdapter);
        // The list is told its size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        view.findViewById(R.id.add_fab).setOnClickListener(this);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        view = view == null ? getView() : view;
        // Both the view and the loaded place are needed; otherwise nothing is bound until the
        // other call site runs.
        if (view == null) return;
        if (place == null) return;

        updateTitle();

        hangoutsAdapter.notifyDataSetChanged();
        ratingBar.setRating(place.averageRating);

        // Clearing first keeps repeated binds from stacking duplicate slides.
        slider.removeAllSliders();

        for (Picture picture : place.pictures) {
            TextSliderView textSliderView = new TextSliderView(getContext());
            // Each slide loads the picture's original size, crops it to fill and stores the
            // picture id under "id". A tap opens the place screen for placeId.
            textSliderView
                    .image("https://server.example" + picture.getSizeValue("original"))
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView slider) {
                            ((MainActivity) getActivity()).showFragment(LocationDetailFragment.newInstance(placeId), 1);
                        }
                    }).bundle(new Bundle()).getBundle().putInt("id", picture.id);
            slider.addSlider(textSliderView);
        }
        // Auto-cycling runs only with three or more pictures: three rotate, two stay still.
        if (place.pictures.size() > 2) {
            slider.startAutoCycle();
        } else {
            slider.stopAutoCycle();
        }
        // With at least one picture the slider shows; otherwise the single picture view does.
        // INVISIBLE keeps the space.
        if (place.pictures.size() > 0) {
            pictureView.setVisibility(View.INVISIBLE);
            slider.setVisibility(View.VISIBLE);
        } else {
            pictureView.setVisibility(View.VISIBLE);
            slider.setVisibility(View.INVISIBLE);
        }

        hangoutsAdapter.notifyDataSetChanged();
    }

    /**
     * Passes all arguments through to SessionManager.log under debugTag.
     */
    private void log(Object... o) {
        SessionManager.log(debugTag, o);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets the toolbar title to the place name, or to the generic hangout string when the name is
     * null or empty. It does nothing until the place has loaded.
     */
    private void updateTitle() {
        if (place != null) {
            ((MainActivity) getActivity())
                    .applyFragmentConfig(this, new ViewConfig().setTitle((place.name != null && !place.name.isEmpty()) ? place.name : getString(R.string.hangout)));

        }
    }

    /**
     * A confirm from the Callback interface only re-applies the title.
     */
    @Override
    public void onConfirm() {
        updateTitle();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_fab:
                // -1 is passed as the hangout id, together with this placeId, to open the edit
                // screen for a hangout at this place.
                HangoutEditFragment fragment = HangoutEditFragment.newInstance(-1, placeId);
                ((MainActivity) getActivity()).showFragment(fragment, 5);
                break;
        }
    }
}

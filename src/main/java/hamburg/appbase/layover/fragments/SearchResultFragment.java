/*
 * Geocodes the search string passed in the arguments and lists the resulting places in a
 * RecyclerView, with the target fragment given to newInstance handed to the list adapter. onCreate
 * starts the request, and onCreateView creates the adapter that the reply's handler fills.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.adapters.ResultAdapter;
import hamburg.appbase.layover.geocoding.GeocodingClient;
import hamburg.appbase.layover.model.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment
{
    private final String TAG = "debug_resultfragment";
    private ResultAdapter resultsAdapter;
    private List<GeocodingClient.PlaceResult> results = new ArrayList<>();
    private String searchString = "";


    /**
     * The target fragment is set with request code 0 and later passed to the ResultAdapter.
     */
    public static SearchResultFragment newInstance(String searchString, Fragment targetFragment)
    {
        Bundle args = new Bundle();
        SearchResultFragment fragment;

        args.putString("searchString", searchString);
        fragment = new SearchResultFragment();
        fragment.setTargetFragment(targetFragment, 0);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((MainActivity) getActivity()).hideKeyboard();

        searchString = getArguments().getString("searchString", "");

        // An empty search string sends no request and leaves the list empty.
        if (!searchString.equals(""))
        {
            GeocodingClient.geocodeAddress(searchString)
                .done(new org.jdeferred.DoneCallback<List<GeocodingClient.PlaceResult>>() {
                    @Override
                    public void onDone(List<GeocodingClient.PlaceResult> places) {
                        logDebug("suche", searchString, places);
                        // Replaces the adapter's results with the places. This relies on
                        // onCreateView having created resultsAdapter before the reply arrives.
                        resultsAdapter.setResults(places);
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception exception) {
                        exception.printStackTrace();
                    }
                });
        }

        getActivity().setTitle(getString(R.string.search_results));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_results, container, false);

        // The adapter starts on the empty results list; the places arrive later through
        // setResults.
        resultsAdapter = new ResultAdapter(results, getTargetFragment());

        RecyclerView resultsList = (RecyclerView) root.findViewById(R.id.recyclerview_results);

        resultsList.setAdapter(resultsAdapter);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        return root;
    }


    private void logDebug(Object... args) { SessionManager.log(TAG, args); }
}

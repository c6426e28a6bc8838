/*
 * Shows the legal terms in a WebView loaded from a URL held in a string resource, with a back
 * button that hands off to the activity's back handling.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hamburg.appbase.layover.R;

public class LegalTermsFragment extends Fragment {

    /**
     * The arguments are an empty Bundle; nothing is read from them.
     */
    public static LegalTermsFragment newInstance() {
        Bundle args = new Bundle();
        LegalTermsFragment fragment = new LegalTermsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_terms, container, false);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        WebView webView = (WebView)view.findViewById(R.id.webView);
        // Sets the WebView background from a color resource before the page is loaded.
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.layover_transparent_bright));
        webView.loadUrl(getString(R.string.legal_terms_link));

        return view;
    }
}

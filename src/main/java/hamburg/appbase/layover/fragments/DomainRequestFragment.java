/*
 * Lets a user ask for an airline to be linked to an email domain. The domain and the requester's
 * mail come in as arguments, the user types the airline name, and the send button posts all three
 * to the "requestDomain" endpoint without authentication. The typed name is kept across pauses in
 * a SessionManager bundle: onPause writes it, and onViewStateRestored reads it back and hands it
 * to restoreAirline.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.RequestOptions;

import org.json.JSONObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class DomainRequestFragment extends Fragment implements View.OnClickListener
{
    private TextView sendButton;
    private TextContentHolder airlineName;
    /**
     * Last airline name read from the session bundle; "" means there is nothing to restore.
     */
    private String savedAirline = "";

    /**
     * Both values go into the arguments bundle, and onCreateView and onClick read them back by
     * key.
     */
    public static DomainRequestFragment newInstance(String airlineDomain, String requesterMail)
    {
        Bundle args = new Bundle();
        args.putString("airlineDomain", airlineDomain);
        args.putString("mail", requesterMail);
        DomainRequestFragment fragment = new DomainRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void restoreAirline()
    {
        // Skipping an empty value keeps a blank stored name from overwriting the field.
        if (savedAirline.isEmpty())
            return;

        if (airlineName != null) {
            airlineName.setTextContent(savedAirline);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.send: {
                // An empty name only shows a snackbar, and no request is sent.
                if (airlineName.getTextContent().isEmpty()) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.no_airline));
                } else {
                    try {
                        // JSONObject.put can throw the checked JSONException, which the outer
                        // catch handles.
                        JSONObject params = new JSONObject();
                        params.put("airline", airlineName.getTextContent());
                        params.put("domain", getArguments().getString("airlineDomain"));
                        params.put("requesterMail", getArguments().getString("mail"));
                        SessionManager.instance.connection.request(new ApiRequest("requestDomain"), params, RequestOptions.create().setAuthRequired(false)).then(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                SessionManager.log("DomainRequestError", result.toString());
                                // The server reply is matched as text: a result whose string
                                // contains "airline exists" gets the already-exists message, and
                                // every other result counts as success.
                                if (result.toString().contains("airline exists"))
                                    ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.request_domain_exists));
                                else
                                    ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.domain_request_succsess));
                                // The first back removes this fragment, and getActivity() is null after it.
                                MainActivity activity = (MainActivity) getActivity();
                                activity.onBackPressed();
                                activity.onBackPressed();
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                // Failures are only logged; the user sees no message and stays on
                                // this screen.
                                SessionManager.log("DomainRequestError", e.getMessage());
                            }
                        });
                    } catch (Exception e) {
                        SessionManager.log("DomainRequestError", e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_domain_request, container, false);
        airlineName = (TextContentHolder) root.findViewById(R.id.airline_name);
        CustomFontTextView domain = (CustomFontTextView) root.findViewById(R.id.airline_domain);
        sendButton = (TextView) root.findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        domain.setText(getArguments().getString("airlineDomain"));
        return root;
    }

    @Override
    public void onPause() {
        // Stores the typed name under "airline" in a bundle kept by SessionManager under this
        // class's name, so it outlives this fragment instance.
        Bundle bundle = new Bundle();
        bundle.putString("airline", airlineName.getTextContent());
        SessionManager.instance.putBundle(bundle, "DomainRequestFragment");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("airline", airlineName.getTextContent());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // onViewStateRestored runs after onCreateView, so airlineName is already bound when
        // restoreAirline writes into it.
        Bundle bundle = SessionManager.instance.getBundle("DomainRequestFragment");
        if (bundle != null) {
            // Without the key, savedAirline keeps its earlier value, and restoreAirline still runs
            // with it.
            if (bundle.containsKey("airline"))
                savedAirline = bundle.getString("airline");
            restoreAirline();
        }
    }
}

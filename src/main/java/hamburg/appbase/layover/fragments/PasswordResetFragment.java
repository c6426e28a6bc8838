/*
 * Asks for the user's mail address and sends a password-reset request with authentication turned
 * off. The reply text picks the message: "notfound" keeps the screen open, and anything else
 * confirms and goes back. The field is prefilled from the mail that the login screen left in
 * SessionManager.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.RequestOptions;

public class PasswordResetFragment extends Fragment {
    private TextContentHolder usernameField;

    public static PasswordResetFragment newInstance() {
        Bundle args = new Bundle();
        PasswordResetFragment fragment = new PasswordResetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold a TextContentHolder with id username_or_mail and a send view.
        View view = inflater.inflate(R.layout.fragment_passwort_reset, container, false);
        usernameField = (TextContentHolder) view.findViewById(R.id.username_or_mail);
        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mail = usernameField.getTextContent();
                // Only a rough check: any non-empty text with an "@", such as "a@", is sent.
                if (mail.isEmpty() || !mail.contains("@")){
                    ((MainActivity) getActivity()).showSnackbar(getResources().getString(R.string.enter_mail));
                    return;
                }
                // The mail address itself is the request body; nothing is sent when the check
                // above fails.
                SessionManager.instance.connection.request(new ApiRequest("pwreset"), mail, RequestOptions.create().setAuthRequired(false)).done(new org.jdeferred.DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // The user may have left the screen before the reply.
                        if (getActivity() == null)
                            return;
                        // The reply is expected to be a String; "notfound" anywhere in it counts
                        // as an unknown address.
                        String answer = (String) result;
                        if (answer.contains("notfound")){
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.pw_reset_not_found).replace("XXX", mail));
                        } else {
                            ((MainActivity) getActivity()).showSnackbar(getString(R.string.pw_reset_info).replace("XXX", mail));
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        });
        // prefill the address entered on the login screen
        Bundle loginData = SessionManager.instance.getBundle("LoginFragment");
        // Prefills only when the login screen's bundle holds a "mail" entry.
        if (loginData != null && loginData.containsKey("mail")) usernameField.setTextContent(loginData.getString("mail"));
        return view;
    }
}

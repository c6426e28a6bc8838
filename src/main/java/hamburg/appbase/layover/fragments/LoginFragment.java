/*
 * Signs a user in with mail and password. The login button checks the mail format, then sends the
 * credentials to the default auth provider. On success the returned value, cast to int, goes to
 * MainActivity.loginSuccess; a failure becomes one of three snackbar messages. The typed inputs
 * are stored in SessionManager under the key "LoginFragment" on pause and before the password
 * reset screen opens. onViewStateRestored reads them back into the fields.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.EmailValidator;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView; buildInputBundle and the restore step read both fields.
     */
    private HeadlinedEditTextView passwordField;
    private TextContentHolder usernameField;

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the raw field text, untrimmed and in its original case; the password is stored as
     * well.
     */
    private Bundle buildInputBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("mail", usernameField.getTextContent());
        bundle.putString("password", passwordField.getTextContent());
        return bundle;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password:
                // Saves the inputs under the same key that onPause writes and onViewStateRestored
                // reads.
                SessionManager.instance.putBundle(buildInputBundle(), "LoginFragment");
                ((MainActivity) getActivity()).showFullscreenFragment(PasswordResetFragment.newInstance(), true, false, 2, new View[]{});
                break;
            case R.id.login:
                final String password = passwordField.getTextContent().trim();
                final String mail = usernameField.getTextContent().toLowerCase().trim();

                // An invalid mail stops here with a snackbar, and no request is sent.
                if (!EmailValidator.isValid(mail)) {
                    ((MainActivity) getActivity()).showSnackbar(getString(R.string.error_mail_invalid));
                    return;
                }

                SessionManager.instance.authManager.getDefaultProvider().loginWithCredentials(mail, password, null)
                    .done(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object r) {
                            // The user may have left the screen before the reply.
                            if (getActivity() == null)
                                return;
                            // The fields are cleared before switching screens, so a later onPause
                            // stores empty strings rather than the credentials.
                            usernameField.setTextContent("");
                            passwordField.setTextContent("");
                            ((MainActivity) getActivity()).loginSuccess((int)r);
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            if (getActivity() == null)
                                return;
                            // Errors are told apart by substrings of the message. Any other
                            // message, or none, is shown as a wrong password.
                            if (String.valueOf(e.getMessage()).contains("authIdentifier not found")) {
                                ((MainActivity) getActivity()).showSnackbar(getString(R.string.login_not_found));
                            } else
                            if (String.valueOf(e.getMessage()).contains("authIdentifier not confirmed")) {
                                ((MainActivity) getActivity()).showSnackbar(getString(R.string.mail_not_confirmed));
                            } else {
                                ((MainActivity) getActivity()).showSnackbar(getString(R.string.wrong_password));
                            }
                        }
                    });
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        CustomFontTextView loginButton = (CustomFontTextView) view.findViewById(R.id.login);
        // The login button goes through setAnimatedClickListener with the button animation
        // resource, while the forgot link uses a plain listener; both land in onClick.
        loginButton.setAnimatedClickListener(this, R.anim.buttonanimation);

        View forgotPassword = view.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(this);

        usernameField = (HeadlinedEditTextView) view.findViewById(R.id.username);
        passwordField = (HeadlinedEditTextView) view.findViewById(R.id.password);

        return view;
    }

    @Override
    public void onPause() {
        // Saves the inputs before super.onPause, each time the fragment pauses.
        SessionManager.instance.putBundle(buildInputBundle(), "LoginFragment");
        super.onPause();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundle inputs = SessionManager.instance.getBundle("LoginFragment");

        if (inputs != null) {
            if (inputs.containsKey("mail")) {
                usernameField.setTextContent(inputs.getString("mail"));
            }

            if (inputs.containsKey("password")) {
                passwordField.setTextContent(inputs.getString("password"));
            }
        }
    }
}

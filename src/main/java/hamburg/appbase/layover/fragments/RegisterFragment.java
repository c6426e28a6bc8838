/*
 * Collects a registration form, matches the mail's domain against the domains of all airlines, and
 * either registers the user or hands off to a domain request screen. onCreate loads the airline
 * domains into two parallel lists, and findAirlineId searches them by index. The form contents are
 * written to the SessionManager under the key "RegisterFragment" on pause, on saving state, before
 * opening the terms and before the domain request screen. onViewStateRestored reads them back into
 * the fields. register runs validateForm, then findAirlineId, then the provider's register call,
 * whose success dialog logs in with the same credentials and opens the home screen.
 */
package hamburg.appbase.layover.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.lib.androidutilities.EmailValidator;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.layover.views.HeadlinedEditTextView;
import hamburg.appbase.layover.views2.TextContentHolder;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.data.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Parallel to airlineIds: the domain at index i belongs to the airline id at index i. Both
     * lists are filled only in the onCreate result handler and stay empty until that reply
     * arrives.
     */
    private List<String> airlineDomains = new ArrayList<>();
    private List<Integer> airlineIds = new ArrayList<>();

    private CustomFontTextView registerButton;
    private TextContentHolder firstNameField;
    private TextContentHolder lastNameField;
    private TextContentHolder passwordField;
    private CustomFontEditText passwordConfirmField;
    private TextContentHolder mailNameField;

    /**
     * Values read back from the SessionManager bundle in onViewStateRestored. They start empty, so
     * a key absent from the bundle leaves its field untouched.
     */
    private String savedFirstName = "";
    private String savedLastName = "";
    private String savedPassword = "";
    private String savedPasswordConfirm = "";
    private String savedMailName = "";


    /**
     *
     * @param mail  the full mail used formated like in a mail-address string
     * @return  -1 if the mail is malformed or its domain is not found in any of the domains provided by all airlines.
     * Otherwise the id of the airline the domain was found at
     */
    private int findAirlineId(String mail)
    {
        String[] mailParts = mail.split("@");

        if (mailParts.length != 2)
            return -1;

        String domain = mailParts[1];

        // A domain needs at least three characters and a dot, so "x.y" passes, while "xy" and
        // "abc" fail.
        if (domain == null || domain.length() < 3 || !domain.contains("."))
            return -1;

        domain = domain.toLowerCase().trim();

        // Linear scan in load order, comparing lowercased and trimmed values. The first match
        // wins, so a domain listed by two airlines resolves to the one loaded earlier.
        for (int i = 0; i < airlineDomains.size(); i++)
        {
            if (airlineDomains.get(i).toLowerCase().trim().contentEquals(domain))
                return airlineIds.get(i);
        }

        return -1;
    }


    /**
     * The arguments bundle stays empty; the form state comes from the SessionManager instead.
     */
    public static RegisterFragment newInstance()
    {
        Bundle args = new Bundle();

        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_register, container, false);

        registerButton = (CustomFontTextView) root.findViewById(R.id.register);
        root.findViewById(R.id.terms_and_conditions).setOnClickListener(this);

        // The fields are cast to HeadlinedEditTextView but held as TextContentHolder, so the rest
        // of the class uses only setTextContent and getTextContent on them. The confirmation field
        // is a plain CustomFontEditText that is read with getText.
        firstNameField = (HeadlinedEditTextView) root.findViewById(R.id.firstname);
        lastNameField = (HeadlinedEditTextView) root.findViewById(R.id.lastname);
        passwordField = (HeadlinedEditTextView) root.findViewById(R.id.password);
        passwordConfirmField = (CustomFontEditText) root.findViewById(R.id.password_confirm);
        mailNameField = (HeadlinedEditTextView) root.findViewById(R.id.mail_name);

        // The register button and the terms link both route to onClick, which tells them apart by
        // view id.
        registerButton.setAnimatedClickListener(this, R.anim.buttonanimation);

        return root;
    }


    /**
     * Saves the form so that returning from another screen refills it. collectFormData reads the
     * views directly, so this relies on onCreateView having run.
     */
    @Override
    public void onPause()
    {
        // collect data
        Bundle formData = collectFormData();

        // always put data in the session manager so it can be restored later
        SessionManager.instance.putBundle(formData, "RegisterFragment");

        super.onPause();
    }


    /**
     * The form goes to the SessionManager, not into outState, so restoring depends on the shared
     * bundle rather than on the system-saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // collect data
        Bundle formData = collectFormData();

        // always put data in the session manager so it can be restored later
        SessionManager.instance.putBundle(formData, "RegisterFragment");
    }


    /**
     * Restores from the SessionManager bundle whether or not savedInstanceState is null, so the
     * form is refilled after any earlier save, including navigating away and back. A field is set
     * only when its saved value is non-empty and the field exists, so an empty saved value leaves
     * the view's own content.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // getBundle() returns null if there is no Bundle with that name
        Bundle restoredFormData = SessionManager.instance.getBundle("RegisterFragment");

        logDebug("onRestore");

        if (restoredFormData == null)
            return;

        // only the keys are logged, the bundle contains the password
        logDebug("restored bundle: " + restoredFormData.keySet());

        if (restoredFormData.containsKey("firstname"))
            savedFirstName = restoredFormData.getString("firstname");

        if (restoredFormData.containsKey("lastname"))
            savedLastName = restoredFormData.getString("lastname");

        if (restoredFormData.containsKey("password"))
            savedPassword = restoredFormData.getString("password");

        if (restoredFormData.containsKey("passwordconfirm"))
            savedPasswordConfirm = restoredFormData.getString("passwordconfirm");

        if (restoredFormData.containsKey("mailname"))
            savedMailName = restoredFormData.getString("mailname");


        if (!savedFirstName.isEmpty() && firstNameField != null)
            firstNameField.setTextContent(savedFirstName);

        if (!savedLastName.isEmpty() && lastNameField != null)
            lastNameField.setTextContent(savedLastName);

        if (!savedPasswordConfirm.isEmpty() && passwordConfirmField != null)
            passwordConfirmField.setText(savedPasswordConfirm);

        if (!savedPassword.isEmpty() && passwordField != null)
            passwordField.setTextContent(savedPassword);

        if (!savedMailName.isEmpty() && mailNameField != null)
            mailNameField.setTextContent(savedMailName);
    }


    /**
     * Tags log output with the runtime simple class name.
     */
    private void logDebug(Object... args) { SessionManager.log(getClass().getSimpleName(), args); }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Domains are fetched once per creation with setAuthRequired(false). If the request or the
        // parsing fails, the lists stay empty and every registration takes the domain request
        // path.
        super.onCreate(savedInstanceState);

        // load the mail domains of all airlines
        load
        (
            new QueryListener()
            {
                // Each airline adds one pair per domain. Example: an airline with _id 7 and
                // domains ["a.com", "b.com"] adds "a.com" and "b.com" to airlineDomains and 7
                // twice to airlineIds.
                @Override
                public void onResult(ApiResponses result)
                {
                    JSONObject response = result.json;
                    try
                    {
                        JSONArray allAirlines = response.getJSONArray("allAirlines");

                        logDebug("onDone - size of airlines-JSON: " + allAirlines.length());

                        for (int i = 0; i < allAirlines.length(); i++)
                        {
                            JSONArray domains = allAirlines.getJSONObject(i).getJSONArray("domains");

                            for (int j = 0; j < domains.length(); j++)
                            {
                                // add the id at the same point in the list so the two lists are always
                                // correctly paired
                                airlineDomains.add(domains.getString(j));
                                airlineIds.add(allAirlines.getJSONObject(i).getInt("_id"));
                                logDebug("airlines", domains.getString(j), allAirlines.getJSONObject(i).getInt("_id"));
                            }
                        }
                    }

                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e)
                {
                    e.printStackTrace();
                }
            },

            RequestOptions.create().setAuthRequired(false),

            new ApiRequest
            (
                "allAirlines",
                ApiRequest.fields("_id", "domains")
            )
        );
    }


    /**
     * Register starts the whole validation and submit flow. The terms link saves the form first,
     * so the entries survive while the legal terms screen is shown, and it passes the clicked view
     * along to showFullscreenFragment.
     */
    @Override
    public void onClick(final View view)
    {
        int id = view.getId();

        if (id == R.id.register)
        {
            register();
        }
        else if (id == R.id.terms_and_conditions)
        {
            // store form data
            Bundle formData = collectFormData();

            // always put data in the session manager so it can be restored later
            SessionManager.instance.putBundle(formData, "RegisterFragment");

            ((MainActivity) getActivity()).showFullscreenFragment
            (
                LegalTermsFragment.newInstance(),
                true,
                false,
                2,
                new View[] {view}
            );
        }
    }


    /**
     * Reads all five fields straight from the views, so it must run only after onCreateView has
     * assigned them.
     */
    private Bundle collectFormData()
    {
        final Bundle formData = new Bundle();
        formData.putString("firstname", firstNameField.getTextContent());
        formData.putString("lastname", lastNameField.getTextContent());
        formData.putString("password", passwordField.getTextContent());
        formData.putString("passwordconfirm", passwordConfirmField.getText().toString());
        formData.putString("mailname", mailNameField.getTextContent());
        return formData;
    }


    /**
     * The checks run in a fixed order and stop at the first failure, so only one snackbar appears.
     * Example: an empty last name together with a short password shows only the empty fields
     * message. The confirmation is not part of the empty check; an empty confirmation fails at the
     * match step instead.
     */
    private boolean validateForm()
    {
        if
        (
           lastNameField.getTextContent().isEmpty()
        || firstNameField.getTextContent().isEmpty()
        || passwordField.getTextContent().isEmpty()
        || mailNameField.getTextContent().isEmpty()
        )
        {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.error_empty_fields));

            return false;
        }

        // password must be at least 8 characters long
        if (passwordField.getTextContent().length() < 8)
        {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.password_min));

            return false;
        }

        // password check: do password and confirmation match?
        if (!passwordField.getTextContent().equals(passwordConfirmField.getText().toString()))
        {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.error_password_missmatch));

            return false;
        }

        // check the mail
        if (!EmailValidator.isValid(getNormalizedMail()))
        {
            ((MainActivity) getActivity()).showSnackbar(getString(R.string.error_mail_invalid));

            return false;
        }

        return true;
    }


    // remove all whitespace, convert to lowercase and trim
    private String getNormalizedMail()
    {
        if (mailNameField == null)
            return null;

        return mailNameField.getTextContent().replaceAll("\\s+", "").toLowerCase().trim();
    }


    private void register()
    {
        try
        {
            // validate form
            if (!validateForm())
                return;

            String mail = getNormalizedMail();
            int airlineId = findAirlineId(mail);

            // findAirlineId returns -1 for an unknown domain, for a domain it rejects as
            // malformed, and while the airline lists are still empty. The domain request screen
            // receives the part after the first "@" and the full normalized mail.
            if (airlineId == -1)
            {
                // no airline found for the mail's domain
                // store form data
                final Bundle formData = collectFormData();

                // always put data in the session manager so it can be restored later
                SessionManager.instance.putBundle(formData, "RegisterFragment");

                ((MainActivity) getActivity()).showSnackbar(getString(R.string.register_airline_info));

                ((MainActivity) getActivity()).showFragmentWithoutBack
                (
                    DomainRequestFragment.newInstance(mail.split("@")[1], mail),
                    new View[] {}
                );

                return;
            }

            // no networkcalls so far, construct the user
            JSONObject userdata = new JSONObject();

            // userdata, register and login below all carry the normalized mail.
            userdata.put("firstname", firstNameField.getTextContent());
            userdata.put("lastname", lastNameField.getTextContent());
            userdata.put("airlineId", airlineId);
            userdata.put("mail", mail);

            // Registers with the normalized mail and the password as typed. On success, a dialog
            // offers to start, and its button logs in with the same mail. The password is read
            // from the field again when the button is pressed, so the login uses the field's
            // content at that moment.
            SessionManager.instance.authManager.getDefaultProvider().register(mail, passwordField.getTextContent(), userdata)
                .then(new org.jdeferred.DoneCallback<Object>() {
                    @Override
                    public void onDone(Object param) {
                        // The user may have left the screen before the reply.
                        if (getActivity() == null)
                            return;
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.register_dialog_title))
                                .setMessage(getString(R.string.register_dialog_message))
                                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Logs in with the same mail and password that were
                                        // used to register.
                                        SessionManager.instance.authManager.getDefaultProvider()
                                                .loginWithCredentials(mail, passwordField.getTextContent(), new JSONObject())
                                                .then(new org.jdeferred.DoneCallback<Object>() {
                                                    @Override
                                                    public void onDone(Object param) {
                                                        // The login result is cast to int and stored as the
                                                        // user id before the activity check, so the session
                                                        // keeps the id even if the screen is gone.
                                                        int userId = (int) param;
                                                        SessionManager.instance.setUserId(userId);
                                                        if (getActivity() == null)
                                                            return;
                                                        ((MainActivity) getActivity()).showFullscreenFragment(HomeFragment.newInstance(), false, false, 5, new View[0]);
                                                    }
                                                })
                                                .fail(new org.jdeferred.FailCallback<Exception>() {
                                                    @Override
                                                    public void onFail(Exception exception) {
                                                        exception.printStackTrace();
                                                    }
                                                });
                                        // The dialog is dismissed right after the login request
                                        // starts, without waiting for its result.
                                        dialog.dismiss();
                                    }
                                });
                        // Only the positive button triggers the login, so closing the dialog any
                        // other way leaves the user registered but not logged in.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        builder.create();
                        builder.show();
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception exception) {
                        exception.printStackTrace();
                        if (getActivity() == null)
                            return;
                        String message = exception.getMessage();
                        switch (message == null ? "" : message) {
                            // Matched literally, including case, spacing and the trailing space.
                            // Any other message, or none, shows the generic error.
                            case "error | error user exitsts ":
                                ((MainActivity) getActivity()).showSnackbar(getString(R.string.registration_error_user_exists));
                                break;
                            default:
                                ((MainActivity) getActivity()).showSnackbar(getString(R.string.unknown_error));
                                break;
                        }
                    }
                });
        }

        catch (JSONException e)
        {
            // A JSONException while building userdata ends register without any message to the
            // user.
            e.printStackTrace();
        }
    }
}

/*
 * Start screen with two buttons. Login opens LoginFragment and register opens RegisterFragment,
 * each full screen, with the tapped button and the logo view passed along to
 * showFullscreenFragment.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private CustomFontTextView registerButton;

    private CustomFontTextView loginButton;

    /**
     * Kept so onClick can pass it along with the tapped button.
     */
    private View logo;

    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Both cases pass the same flags and number, differing only in the fragment created; other
        // ids do nothing.
        MainActivity mainActivity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.login:
                mainActivity.showFullscreenFragment(LoginFragment.newInstance(),
                    true,
                    false,
                    3,
                    v,
                    logo
                    );
                break;
            case R.id.register:
                mainActivity.showFullscreenFragment(RegisterFragment.newInstance(),
                    true,
                    false,
                    3,
                    v,
                    logo);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_init, container, false);

        loginButton = (CustomFontTextView) view.findViewById(R.id.login);
        registerButton = (CustomFontTextView) view.findViewById(R.id.register);
        logo = view.findViewById(R.id.logo);

        // Both buttons use the same animation resource and route their clicks to onClick.
        loginButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        registerButton.setAnimatedClickListener(this, R.anim.buttonanimation);

        return view;
    }
}

/*
 * Hosts one tab's content. The tab id is stored in the arguments as a string, and on view creation
 * the child fragment manager is checked for a fragment with that tag. If none is found, the tag is
 * parsed as an index into the host activity's tabClasses, and that class is instantiated and
 * placed in rootContent without animation. Pending transactions are then run at once.
 */
package hamburg.appbase.lib.androidutilities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RootContainerFragment extends Fragment {

    public static RootContainerFragment newInstance(String tabId) {
        log("newInstance",tabId);
        Bundle args = new Bundle();
        args.putString("tag", tabId);
        RootContainerFragment fragment = new RootContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static void log(Object... data) {
        DebugLog.log("RootContainerFragment", data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_root_container, container, false);
        String tag = getArguments().getString("tag","");
        log("onCreateView",tag);
        FragmentManager fragmentManager = getChildFragmentManager();
        // After the fragment is recreated, the child manager restores its fragment, so this lookup
        // finds it and nothing is added twice.
        Fragment frag = fragmentManager.findFragmentByTag(tag);
        if (frag == null) {
            try {
                @SuppressWarnings("unchecked") Fragment f = (Fragment) ((BottomBarActivity)getActivity())
                        .tabClasses.get(Integer.parseInt(tag)).newInstance();
                // Passing -1 as the transition type selects no transition.
                FragmentReplacer.replace(R.id.rootContent,fragmentManager,getActivity(),f,tag,false, FragmentReplacer.AnimationType.NO_ANIMATION,-1);
                fragmentManager.executePendingTransactions();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }
}

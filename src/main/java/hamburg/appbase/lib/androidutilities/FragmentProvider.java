/*
 * Maps an integer position to the Fragment shown there.
 */
package hamburg.appbase.lib.androidutilities;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
    Fragment getFragment(int position);
}

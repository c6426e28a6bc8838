package hamburg.appbase.lib.androidutilities;

/**
 * Told by BottomBarActivity when the soft keyboard opens or closes. heightDiff is the change of
 * the visible height, less the bottom bar once that is measured.
 */
public interface KeyboardListener {
    void onKeyboardStateChanged(boolean opened, int heightDiff);
}

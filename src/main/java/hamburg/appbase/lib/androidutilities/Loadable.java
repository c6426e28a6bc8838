package hamburg.appbase.lib.androidutilities;

/**
 * A view that can show that its content is loading.
 */
public interface Loadable {
    void setLoader(boolean loading);
}

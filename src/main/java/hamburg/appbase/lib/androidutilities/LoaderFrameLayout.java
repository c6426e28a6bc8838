package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that manages a "loading" state and shows a loader view while loading.
 * @name LoaderFrameLayout
 */
public class LoaderFrameLayout extends FrameLayout implements View.OnTouchListener, Loadable {
  private View loaderView = null;

  /**
   * Constructor
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public LoaderFrameLayout(Context context) {
    super(context);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public LoaderFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  public LoaderFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // onFinishInflate runs only for views inflated from XML. A layout created in code keeps
    // loaderView null, and setLoader then does nothing.
    if (loaderView == null && !isInEditMode()) {
      loaderView = inflate(getContext(), R.layout.loader_framelayout, null);
      loaderView.setOnTouchListener(this);
      // Added last, so it is drawn above the other children of the FrameLayout.
      addView(loaderView);
      setLoader(false);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returns true while the loader is visible, consuming touches so the content underneath does
    // not receive them.
    return loaderView.isShown();
  }

  @Override
  public void setLoader(boolean load) {
    if (loaderView != null)
      loaderView.setVisibility(load ? VISIBLE : GONE);
  }

}

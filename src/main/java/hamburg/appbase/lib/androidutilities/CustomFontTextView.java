package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * TextView that support Custom font
 *
 * @name CustomFontTextView
 *
 */
public class CustomFontTextView extends AppCompatTextView {

  private boolean animating = false;

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public CustomFontTextView(Context context) {
    super(context);
    applyAttributes(context, null);

  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public CustomFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for defaults.
   */
  public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
  }

  /**
   * Only the bold flag is read here; this view has no background attribute.
   */
  private void applyAttributes(Context context, AttributeSet attrs) {
    if (isInEditMode())
      return;
    boolean bold = false;
    if (attrs != null) {
      TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);
      try {
        bold = arr.getBoolean(R.styleable.CustomFontTextView_bold, false);
      } finally {
        arr.recycle();
      }
    }

    // When FontHelper.isChinese is true, the default typeface is kept.
    if (!FontHelper.isChinese)
      FontHelper.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL);
  }


  /**
   * Sets a listener that is called after the click animation has ended.
   *
   * @param l will be called when this view is clicked.
   * @param animationRes specify the animation of the button
   */
  public void setAnimatedClickListener(final OnClickListener l, final int animationRes) {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Blocks further taps until the animation ends.
        if (animating)
          return;
        // A null listener or an animationRes of -1 turns every click into a no-op.
        if (l == null || animationRes == -1)
          return;
        animating = true;
        Animation a = AnimationUtils.loadAnimation(getContext(), animationRes);
        a.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Cleared before the 50 ms delay, so another click is possible during it.
            animating = false;
            postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  // Listener exceptions are printed and swallowed.
                  l.onClick(CustomFontTextView.this);
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            }, 50);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });
        startAnimation(a);
      }
    });
  }
}

package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Button with custom font that can animate the button click.
 *
 * @name CustomFontButton
 *
 */
public class CustomFontButton extends AppCompatButton {

  private boolean animating = false;

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public CustomFontButton(Context context) {
    super(context);
    applyAttributes(context, null);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public CustomFontButton(Context context, AttributeSet attrs) {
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
  public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
  }

  /**
   * Skipped in the layout editor preview, so no font is loaded there.
   */
  private void applyAttributes(Context context, AttributeSet attrs) {
    if (isInEditMode()) {
      return;
    }

    boolean bold = false;
    // -1 marks "no background attribute"; getResourceId also returns it when the attribute is
    // absent.
    int background = -1;
    if (attrs != null) {
      TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontButton, 0, 0);
      try {
        bold = arr.getBoolean(R.styleable.CustomFontButton_bold, false);
        background = arr.getResourceId(R.styleable.CustomFontButton_background, -1);
      } finally {
        // Recycled in finally so the TypedArray is released even if reading an attribute throws.
        arr.recycle();
      }
    }

    if (background != -1)
      setBackgroundResource(background);

    // When FontHelper.isChinese is true, the custom font is not applied and the default typeface
    // stays.
    if (!FontHelper.isChinese)
      FontHelper.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL);
  }


  /**
   * Sets a listener to be invoked when this view is clicked.
   * Call the listener after the animation end. The Animation can be specify in the param @animationRes
   * @param l will be called when this view is clicked.
   * @param animationRes specify the animation of the button
   */
  public void setAnimatedClickListener(final OnClickListener l, final int animationRes) {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ignores taps while the animation runs, so one click cannot trigger the listener twice.
        if (animating)
          return;
        // With a null listener or an animationRes of -1, clicks do nothing at all, not even the
        // plain listener call.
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
            // The flag is cleared before the 50 ms delay, so a new click is accepted during that
            // delay.
            animating = false;
            postDelayed(new Runnable() {
              @Override
              public void run() {
                try {
                  // Exceptions from the listener are printed, not rethrown, so they never escape
                  // the posted Runnable.
                  l.onClick(CustomFontButton.this);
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

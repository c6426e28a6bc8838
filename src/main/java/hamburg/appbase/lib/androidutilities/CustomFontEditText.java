package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that support Custom font
 *
 * @name CustomFontEditText
 *
 */
public class CustomFontEditText extends AppCompatEditText {
  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   */
  public CustomFontEditText(Context context) {
    super(context);
    applyAttributes(context, null);
  }

  /**
   * Constructor
   *
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public CustomFontEditText(Context context, AttributeSet attrs) {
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
  public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
  }

  /**
   * Same attribute handling as CustomFontButton: nothing happens in the layout editor, and -1
   * means no background resource.
   */
  private void applyAttributes(Context context, AttributeSet attrs) {
    if (isInEditMode())
      return;

    boolean bold = false;
    int background = -1;

    if (attrs != null) {
      TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontEditText, 0, 0);
      try {
        bold = arr.getBoolean(R.styleable.CustomFontEditText_bold, false);
        background = arr.getResourceId(R.styleable.CustomFontEditText_background, -1);
      } finally {
        // Recycled in finally so the TypedArray is released even when reading an attribute fails.
        arr.recycle();
      }
    }

    if (background != -1)
      setBackgroundResource(background);

    // When FontHelper.isChinese is true, the default typeface is kept.
    if (!FontHelper.isChinese)
      FontHelper.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL);
  }

}

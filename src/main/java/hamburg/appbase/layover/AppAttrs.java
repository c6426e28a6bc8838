package hamburg.appbase.layover;

/**
 * The attribute arrays of the app's custom views. The views read them by index, in the order
 * declared in res/values/attrs.xml.
 */
public final class AppAttrs {

    private AppAttrs() {
    }

    public static final class Styleable {
        public static final int[] HeadlinedEditTextView = R.styleable.HeadlinedEditTextView;
        public static final int[] HeadlinedTextView = R.styleable.HeadlinedTextView;
        public static final int[] CustomFabMenu = R.styleable.CustomFabMenu;
    }
}

package hamburg.appbase.lib.androidutilities;

/**
 * The resources this package's classes use, by name. Each maps to the generated R of this
 * package (the same ids as the app's R).
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Layout {
        public static final int actionbar_headline_icon = R.layout.actionbar_headline_icon;
        public static final int loader_framelayout = R.layout.loader_framelayout;
        public static final int empty_list_recyclerview = R.layout.empty_list_recyclerview;
    }

    public static final class Id {
        public static final int actionbarTitle = R.id.actionbarTitle;
        public static final int actionbarSubTitle = R.id.actionbarSubTitle;
        public static final int actionbarTextButton = R.id.actionbarTextButton;
        public static final int actionbarImageButton = R.id.actionbarImageButton;
        public static final int actionbarImageButtonSecondary = R.id.actionbarImageButtonSecondary;
        public static final int actionbarBackButton = R.id.actionbarBackButton;
        public static final int actionbarTitleImage = R.id.actionbarTitleImage;
        public static final int actioBarContainer = R.id.actioBarContainer;
        public static final int actionbarRightProfileImage = R.id.actionbarRightProfileImage;
        public static final int actionbarLeftProfileImage = R.id.actionbarLeftProfileImage;
        public static final int rootContent = R.id.rootContent;
        public static final int emptytext = R.id.emptytext;
    }

    public static final class AnimRes {
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
    }

    public static final class Styleable {
        public static final int[] CustomFontButton = R.styleable.CustomFontButton;
        public static final int CustomFontButton_bold = R.styleable.CustomFontButton_bold;
        public static final int CustomFontButton_background = R.styleable.CustomFontButton_background;

        public static final int[] CustomFontEditText = R.styleable.CustomFontEditText;
        public static final int CustomFontEditText_bold = R.styleable.CustomFontEditText_bold;
        public static final int CustomFontEditText_background = R.styleable.CustomFontEditText_background;

        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
        public static final int CustomFontTextView_bold = R.styleable.CustomFontTextView_bold;

        public static final int[] EmptyListTextRecyclerView = R.styleable.EmptyListTextRecyclerView;
        public static final int EmptyListTextRecyclerView_empty_list_text = R.styleable.EmptyListTextRecyclerView_empty_list_text;
        public static final int EmptyListTextRecyclerView_center_in_parent = R.styleable.EmptyListTextRecyclerView_center_in_parent;
        public static final int EmptyListTextRecyclerView_empty_list_text_color = R.styleable.EmptyListTextRecyclerView_empty_list_text_color;
    }
}

/*
 * Read-only labelled text: a headline over a TextView, set up from XML attributes, that hides
 * itself when it has nothing to show. Without a text attribute the whole view starts gone.
 * setTextContent then shows or hides it based on whether the new text is empty and on
 * hideWhenEmpty. Setting a click or key listener switches to an interactive look, with a visible
 * selector and highlight text colour, and clearing the listener restores the plain look.
 */
package hamburg.appbase.layover.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.views2.TextContentHolder;

/**
 * Simple text display with a headline.
 */
public class HeadlinedTextView extends FrameLayout implements TextContentHolder {

    private TextView textView;
    private View selector;

    /**
     * Defaults to true and is overridden by the hideWhenEmpty attribute.
     */
    private boolean hideWhenEmpty = true;
    private boolean hidden = false;

    public HeadlinedTextView(Context context) {
        super(context);
        init(context, null);
    }

    public HeadlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HeadlinedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.headlined_textview, this);
        TextView headline = findViewById(R.id.headline);
        textView = findViewById(R.id.text);
        selector = findViewById(R.id.selector);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HeadlinedTextView,
                0, 0);

        try {
            hideWhenEmpty = a.getBoolean(R.styleable.HeadlinedTextView_htv_a_hideWhenEmpty, true);
            boolean fillParent = a.getBoolean(R.styleable.HeadlinedTextView_htv_c_fillParent, false);
            boolean marquee = a.getBoolean(R.styleable.HeadlinedTextView_htv_h_marquee, false);
            boolean smallText = a.getBoolean(R.styleable.HeadlinedTextView_htv_e_smallText, false);
            boolean singleLine = a.getBoolean(R.styleable.HeadlinedTextView_htv_d_singleLine, false);
            final int headlineResourceId = a.getResourceId(R.styleable.HeadlinedTextView_htv_b_headline, -1);
            final int textResourceId = a.getResourceId(R.styleable.HeadlinedTextView_htv_g_text, -1);
            // The text's layout params are edited below and reapplied at the end, so the margin
            // change takes effect.
            LayoutParams layoutParams = (LayoutParams)textView.getLayoutParams();

            if (headlineResourceId != -1) {
                headline.setText(headlineResourceId);
            } else {
                headline.setVisibility(GONE);
                // With no headline, the headline is removed and the text's top margin is zeroed so
                // the text sits at the top.
                layoutParams.topMargin = 0;
            }

            if (smallText) {
                // Converts the pixel size back to sp and shrinks it to 80%. For example, 42 px at
                // a scaled density of 3 is 14 sp, which becomes 11.2 sp.
                final float pixelSize = textView.getTextSize();
                final float scaleFactor = context.getResources().getDisplayMetrics().scaledDensity;
                final float sp = pixelSize / scaleFactor;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * 0.8f);
            }

            // A marquee only scrolls on a single line, so single-line mode is forced with it.
            if (marquee) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setSingleLine(true);
            }

            if (textResourceId != -1) {
                textView.setText(textResourceId);
            } else {
                // With no text attribute the whole view is hidden until setTextContent supplies
                // text that is allowed to show.
                setVisibility(GONE);
            }

            if (fillParent) setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.WRAP_CONTENT));

            // Only the height is fixed at one line; unlike marquee, this does not switch on
            // single-line mode.
            if (singleLine) textView.setLines(1);

            // Reapplies the params so the top-margin change made above is used.
            textView.setLayoutParams(layoutParams);
        }
        finally {
            a.recycle();
        }
    }

    public String getTextContent() {
        return textView.getText().toString();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);

        // A non-null listener shows the selector and the highlight colour as a cue that the view
        // is clickable. Null restores the main text colour and hides the selector.
        if (listener != null) {
            selector.setVisibility(VISIBLE);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.layover_highlight));
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.layover_text_main));
            selector.setVisibility(GONE);
        }
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        super.setOnKeyListener(listener);

        // This mirrors setOnClickListener, so either kind of listener gives the interactive look.
        if (listener != null) {
            selector.setVisibility(VISIBLE);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.layover_highlight));
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.layover_text_main));
            selector.setVisibility(GONE);
        }
    }

    public void setTextContent(String t) {
        textView.setText(t);

        // For example, with hideWhenEmpty true an empty or null text hides the view. With
        // hideWhenEmpty false, empty text still shows it. While hidden is true, the view is always
        // gone.
        if ((hideWhenEmpty && (t == null || t.isEmpty())) || hidden)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }
}

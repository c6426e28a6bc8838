/*
 * A labelled input field: a headline above an EditText, inflated from a layout and set up from XML
 * attributes. The attributes cover headline, hint, initial text, input type, length limit, single
 * line, password and full width. Text is read and written through the TextContentHolder methods,
 * and key and text-change listeners go straight to the inner field. The inner field's instance
 * state is saved and restored under this view's id instead of the child's.
 */
package hamburg.appbase.layover.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.views2.TextContentHolder;

/**
 * Simple text entry field with a headline.
 */
public class HeadlinedEditTextView extends FrameLayout implements TextContentHolder {
    /**
     * All text access and listeners go to this child; the headline is touched only in init.
     */
    private EditText editText;

    public HeadlinedEditTextView(Context context) {
        super(context);
        init(context, null);
    }

    public HeadlinedEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HeadlinedEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.headlined_edittextview, this);
        TextView headline = findViewById(R.id.headline);
        editText = findViewById(R.id.text);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HeadlinedEditTextView,
                0, 0);

        try {
            final int headlineResId = a.getResourceId(R.styleable.HeadlinedEditTextView_hetv_a_headline, -1);
            final int hintResId = a.getResourceId(R.styleable.HeadlinedEditTextView_hetv_b_hint, -1);
            final int textResId = a.getResourceId(R.styleable.HeadlinedEditTextView_hetv_h_text, -1);
            // A value of -1 means no length limit was given.
            final int maxLength = a.getInteger(R.styleable.HeadlinedEditTextView_hetv_d_maxLength, -1);
            final boolean fillParent = a.getBoolean(R.styleable.HeadlinedEditTextView_hetv_e_fillParent, false);
            final boolean singleLine = a.getBoolean(R.styleable.HeadlinedEditTextView_hetv_g_singleLine, false);
            final boolean password = a.getBoolean(R.styleable.HeadlinedEditTextView_hetv_f_password, false);
            // A value of -1 means the attribute is absent, and the layout's input type stays in
            // place.
            final int inputType = a.getInt(R.styleable.HeadlinedEditTextView_hetv_c_inputType, -1);

            if (headlineResId != -1) headline.setText(headlineResId);
            if (textResId != -1) editText.setText(textResId);
            if (hintResId != -1) editText.setHint(hintResId);
            if (inputType != -1) {
                // A bare decimal flag has no class, so it is paired with the number class.
                // TYPE_NUMBER_FLAG_DECIMAL (0x2000) becomes 0x2002. Any other value is given the
                // text class.
                if (inputType == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                    editText.setInputType(inputType | InputType.TYPE_CLASS_NUMBER);
                } else {
                    editText.setInputType(inputType | InputType.TYPE_CLASS_TEXT);
                }
            }
            // This replaces the view's current layout params with full width and content height.
            if (fillParent) setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.WRAP_CONTENT));

            // setLines(1) fixes the height at one line, and setSingleLine stops the field from
            // accepting line breaks.
            if (singleLine) {
                editText.setLines(1);
                editText.setSingleLine();
            }

            // Replaces any filters set in the layout with a single length filter.
            if (maxLength != -1) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

            // This runs after the inputType handling, so password mode overrides any inputType
            // attribute.
            if (password) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        finally {
            // The recycle is in finally, so the TypedArray is released even if a lookup throws.
            a.recycle();
        }
    }

    /**
     * The input has the same id in every instance, so its state is kept under this view's own id;
     * otherwise the last field's text would be restored into all of them.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are not dispatched to, so only the EditText's state is kept, and only when this
        // view has an id. Without an id, the typed text is not restored after recreation.
        if (getId() != NO_ID) container.put(getId(), editText.onSaveInstanceState());
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // With no saved entry for this id, the field keeps its current text.
        if (container.get(getId()) != null) editText.onRestoreInstanceState(container.get(getId()));
    }

    @SuppressWarnings("unused")
    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public String getTextContent() {
        return editText.getText().toString();
    }

    /**
     * The key listener goes to the inner field, which receives key events while typing, rather
     * than to the surrounding frame.
     */
    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        editText.setOnKeyListener(listener);
    }

    public void setTextContent(String t) {
        editText.setText(t);
    }
}

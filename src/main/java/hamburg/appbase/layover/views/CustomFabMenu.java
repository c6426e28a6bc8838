/*
 * An expandable floating action button menu: a main button toggles two secondary buttons and their
 * labels between an expanded and a collapsed arrangement. The inflated layout and a second,
 * collapsed layout are each cloned into a ConstraintSet. Expanding or collapsing applies one of
 * the two sets to the container inside a ChangeBounds transition, so the views animate into place.
 * A click on any of the five clickable views toggles the state, and clicks on the secondary
 * buttons or labels are also forwarded to the registered listener. Label texts, icons and text
 * colour come from XML attributes.
 */
package hamburg.appbase.layover.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import hamburg.appbase.layover.R;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class CustomFabMenu extends FrameLayout implements View.OnClickListener {

    /**
     * The context is kept so expand and collapse can resolve icon drawables.
     */
    private Context context;

    private CustomFontTextView firstText;
    private CustomFontTextView secondText;

    private FloatingActionButton secondFab;
    private FloatingActionButton firstFab;
    private FloatingActionButton mainFab;

    /**
     * Callers can compare a clicked view's id in onFabClicked against these values.
     */
    public static int secondFabId = R.id.fab_second;
    public static int firstFabId = R.id.fab_first;

    private ConstraintLayout container;
    /**
     * The collapsed set is cloned from fab_menu_hide_state in init, and the expanded set from
     * fab_menu.
     */
    private ConstraintSet collapsedSet = new ConstraintSet();
    private ConstraintSet expandedSet = new ConstraintSet();
    private boolean expanded = false;
    /**
     * A value of -1 means the attribute was not given, and the main icon is then left unchanged
     * when toggling.
     */
    private int expandedIconResId = -1;
    private int collapsedIconResId = -1;

    /**
     * A single transition is shared, and its interpolator is swapped each time: overshoot for
     * expanding, accelerate-decelerate for collapsing.
     */
    private ChangeBounds transition = new ChangeBounds();

    private FabMenuClickListener clickListener;

    public interface FabMenuClickListener {
        void onFabClicked(View view);
    }

    public CustomFabMenu(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public CustomFabMenu(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFabMenu(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void expand() {
        expanded = true;
        transition.setInterpolator(new OvershootInterpolator());
        // The delayed transition must begin before applyTo. That way the constraint change is
        // captured and animated instead of jumping straight to the end state.
        TransitionManager.beginDelayedTransition(container, transition);
        expandedSet.applyTo(container);
        if (expandedIconResId != -1) mainFab.setImageDrawable(
                context.getResources().getDrawable(expandedIconResId));
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout as a child of the menu, so view is the
        // menu itself.
        View view = inflate(context, R.layout.fab_menu, this);
        this.context = context;
        firstText = view.findViewById(R.id.text_first);
        secondText = view.findViewById(R.id.text_second);
        mainFab = view.findViewById(R.id.fab_main);
        secondFab = view.findViewById(R.id.fab_second);
        firstFab = view.findViewById(R.id.fab_first);
        container = view.findViewById(R.id.constraintLayout);
        // The expanded set comes from the same layout that was inflated, so the initial
        // arrangement is the expanded one until collapse() below runs.
        expandedSet.clone(context, R.layout.fab_menu);
        collapsedSet.clone(context, R.layout.fab_menu_hide_state);
        mainFab.setOnClickListener(this);
        secondFab.setOnClickListener(this);
        firstFab.setOnClickListener(this);
        firstText.setOnClickListener(this);
        secondText.setOnClickListener(this);

        transition.setDuration(100);

        // This runs before the attributes are read, so collapsedIconResId is still -1 here. The
        // collapsed icon is set only in the attribute block below.
        collapse();

        // With null attrs, as passed by the one-argument constructor, every lookup returns its
        // default of -1 and nothing is customised.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomFabMenu,
                0, 0);

        int firstMessageResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_b_firstText, -1);
        int secondMessageResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_c_secondText, -1);
        int textColorResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_a_textColor, -1);
        expandedIconResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_d_expandedIcon, -1);
        collapsedIconResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_e_collapsedIcon, -1);
        int secondIconResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_g_secondIcon, -1);
        int firstIconResId = a.getResourceId(R.styleable.CustomFabMenu_cfm_f_firstIcon, -1);

        if (firstMessageResId != -1) firstText.setText(firstMessageResId);
        if (secondMessageResId != -1) secondText.setText(secondMessageResId);
        if (collapsedIconResId != -1) mainFab.setImageDrawable(
                context.getResources().getDrawable(collapsedIconResId));
        if (secondIconResId != -1) secondFab.setImageDrawable(
                context.getResources().getDrawable(secondIconResId));
        if (firstIconResId != -1) firstFab.setImageDrawable(
                context.getResources().getDrawable(firstIconResId));
        // The attribute holds a colour resource id, which is resolved to a colour value before
        // being applied to both labels.
        if (textColorResId != -1) {
            firstText.setTextColor(getResources().getColor(textColorResId));
            secondText.setTextColor(getResources().getColor(textColorResId));
        }
    }

    private void collapse() {
        expanded = false;
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        TransitionManager.beginDelayedTransition(container, transition);
        collapsedSet.applyTo(container);
        if (collapsedIconResId != -1) mainFab.setImageDrawable(
                context.getResources().getDrawable(collapsedIconResId));
    }

    public void setFirstFabIcon(Context context, int resId) {
        firstFab.setImageDrawable(context.getResources().getDrawable(resId));
    }

    public void setSecondFabIcon(Context context, int resId) {
        secondFab.setImageDrawable(context.getResources().getDrawable(resId));
    }

    @Override
    public void onClick(View view) {
        // The main button's id has no case, so a click on it only toggles. Both cases forward the
        // clicked view unchanged.
        switch (view.getId()) {
            case R.id.fab_first:
            case R.id.text_first:
                if (clickListener != null) clickListener.onFabClicked(view);
                break;
            case R.id.fab_second:
            case R.id.text_second:
                if (clickListener != null) clickListener.onFabClicked(view);
                break;
        }
        // The toggle runs after the listener for every click. Choosing a secondary action
        // therefore also collapses the menu.
        if (!expanded) {
            expand();
        } else {
            collapse();
        }
    }

    public void setFabMenuClickListener(FabMenuClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Middle maps to the first label and top maps to the second.
     */
    public void setMiddleFabText(String text) {
        firstText.setText(text);
    }

    public void setTopFabText(String text) {
        secondText.setText(text);
    }
}

// Stands in for q.rorbin.badgeview.QBadgeView (the BadgeView library by qstumn, q.rorbin.badgeview).
// A plain stand-in, not the real library: a small TextView. bindTarget puts the target and the
// badge into a FrameLayout in the target's place, as the library does. The badge shows its number
// ("99+" above 99, a dot below 0) and is GONE at 0. With a drag-state listener set, a drag of more
// than 40 dp that ends on release dismisses it: its number becomes 0 and the listener gets
// STATE_SUCCEED.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QBadgeView extends TextView implements Badge {
    private View targetView;
    private OnDragStateChangedListener dragStateChangedListener;
    private float downX;
    private float downY;

    public QBadgeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setBadgePadding(4, true);
        setBadgeBackgroundColor(0xFFE84E40);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        setVisibility(GONE);
    }

    /**
     * In a RelativeLayout or ConstraintLayout the frame takes the target's id, so that the
     * siblings placed against it keep their places.
     */
    @Override
    public Badge bindTarget(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);
        FrameLayout frame = new FrameLayout(getContext());
        if (parent instanceof RelativeLayout || parent instanceof ConstraintLayout) {
            frame.setId(view.getId());
        }
        parent.addView(frame, index, params);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this);
        targetView = view;
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        setText(badgeNum < 0 ? "" : badgeNum > 99 ? "99+" : String.valueOf(badgeNum));
        setVisibility(badgeNum == 0 ? GONE : VISIBLE);
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
        requestLayout();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        return setGravityOffset(offset, offset, isDpValue);
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        int x = toPixels(offsetX, isDpValue);
        int y = toPixels(offsetY, isDpValue);
        ((FrameLayout.LayoutParams) getLayoutParams()).setMargins(x, y, x, y);
        requestLayout();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        int p = toPixels(padding, isDpValue);
        setPadding(p, p, p, p);
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        setTextSize(isSpValue ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX, size);
        return this;
    }

    /**
     * The drawable is shown whole; clip is not used.
     */
    @Override
    public Badge setBadgeBackground(Drawable drawable, boolean clip) {
        setBackground(drawable);
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(toPixels(100, true));
        setBackground(background);
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        setTextColor(color);
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener l) {
        dragStateChangedListener = l;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragStateChangedListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > toPixels(40, true)) {
                    setBadgeNumber(0);
                    dragStateChangedListener.onDragStateChanged(OnDragStateChangedListener.STATE_SUCCEED, this, targetView);
                }
                break;
        }
        return true;
    }

    private int toPixels(float value, boolean isDpValue) {
        return Math.round(isDpValue ? value * getResources().getDisplayMetrics().density : value);
    }
}

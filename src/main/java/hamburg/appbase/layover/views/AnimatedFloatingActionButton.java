/*
 * A floating action button that slides down out of view instead of vanishing, and slides back up
 * when shown. show() and hide() are overridden to move the button by its height plus its bottom
 * margin over 200 ms. attachToRecyclerView ties these calls to the scroll direction. A shown flag
 * ignores repeated requests for the same state, and if the button has no height yet, the move is
 * put off until just before the next draw.
 */
package hamburg.appbase.layover.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import hamburg.appbase.layover.extras.ScrollDirectionListener;

/**
 * Subclass of FloatingActionButton that animates show and hide transitions.
 */
public class AnimatedFloatingActionButton extends FloatingActionButton {
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Starts as true to match a button that begins on screen. Requests for the state the button is
     * already in are ignored.
     */
    private boolean shown = true;

    public AnimatedFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setShownAnimated(final boolean shown,
                                  final boolean animation,
                                  boolean forceChange) {
        // forceChange skips the equal-state check. The deferred pre-draw call needs this because
        // the flag has already been updated by then.
        if (this.shown != shown || forceChange) {
            this.shown = shown;

            final int height = getHeight();
            // A height of zero means the view has not been measured, so the offset would cover
            // only the margin. If the tree observer is not alive, the code falls through and uses
            // that height anyway.
            if (height == 0 && !forceChange) {
                ViewTreeObserver vto = getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver vto = getViewTreeObserver();
                            if (vto.isAlive()) {
                                // The listener removes itself so that it runs for one draw only.
                                vto.removeOnPreDrawListener(this);
                            }
                            // forceChange is passed as true because this.shown already equals
                            // shown. It also keeps a still-zero height from being deferred a
                            // second time.
                            setShownAnimated(shown, animation, true);
                            return true;
                        }
                    });
                    return;
                }
            }

            // For example, a height of 168 px and a bottom margin of 48 px give a 216 px downward
            // shift when hiding. Showing always moves back to 0.
            final int translation = shown ? 0 : (height + getMarginBottom());

            if (animation) {
                animate().setInterpolator(interpolator)
                        .setDuration(200)
                        .translationY(translation);
            } else {
                setTranslationY(translation);
            }
        }
    }

    /**
     * Returns 0 when the layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom =
                    ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }

        return marginBottom;
    }

    /**
     * Hides and shows this FAB as the given RecyclerView scrolls.
     * @param recyclerView The RecyclerView whose scrolling is followed.
     */
    public void attachToRecyclerView(final RecyclerView recyclerView) {
        // Scrolling down hides the button and scrolling up shows it again.
        recyclerView.addOnScrollListener(new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                hide();
            }

            @Override
            public void onScrollUp() {
                show();
            }
        });
    }

    /**
     * Show, optionally animated
     * @param animation Decide whether to animate or not.
     */
    public void animateShow(boolean animation) {
        setShownAnimated(true, animation, false);
    }

    /**
     * Hide, optionally animated
     * @param animation Decide whether to animate or not.
     */
    public void animateHide(boolean animation) {
        setShownAnimated(false, animation, false);
    }

    /**
     * Hide with animation
     */
    @Override
    public void hide() {
        animateHide(true);
    }

    /**
     * Show with animation
     */
    @Override
    public void show() {
        animateShow(true);
    }
}

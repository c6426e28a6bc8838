/*
 * Reduces RecyclerView scroll events to up or down callbacks for subclasses. A vertical delta only
 * counts when its magnitude exceeds scrollThreshold.
 */
package hamburg.appbase.layover.extras;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {

    private int scrollThreshold;

    public abstract void onScrollUp();
    public abstract void onScrollDown();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        boolean isSignificantDelta = Math.abs(dy) > scrollThreshold ;
        if (isSignificantDelta) {
            // A positive dy means the list moved toward its end.
            if (dy > 0) {
                onScrollDown();
            } else {
                onScrollUp();
            }
        }
    }
}

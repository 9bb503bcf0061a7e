/*
 * Turns RecyclerView scroll events into page-change callbacks for a snapping list. Raw scroll and
 * state events are forwarded unchanged. When scrolling comes to rest, the item chosen by the
 * SnapHelper is reported once for each change of position.
 */
package coloring.book.engine;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class RecyclerViewPageChangeListenerHelper extends RecyclerView.OnScrollListener{

    private SnapHelper snapHelper;
    private OnPageChangeListener onPageChangeListener;
    /**
     * Last page reported; -1 makes the first idle state report any page, including 0.
     */
    private int oldPosition = -1;

    public RecyclerViewPageChangeListenerHelper(SnapHelper snapHelper, OnPageChangeListener onPageChangeListener) {
        this.snapHelper = snapHelper;
        this.onPageChangeListener = onPageChangeListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (onPageChangeListener != null)
            onPageChangeListener.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Falls back to page 0 when the SnapHelper finds no snap view, e.g. in an empty list.
        int newPosition = 0;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView != null)
            newPosition = layoutManager.getPosition(snapView);

        if (onPageChangeListener != null) {
            onPageChangeListener.onScrollStateChanged(recyclerView, newState);

            // Only an idle state on a different snapped item fires onPageSelected, so repeated
            // idle states on one page stay silent; with no listener set, oldPosition is never
            // updated.
            if ((newState == RecyclerView.SCROLL_STATE_IDLE) && (oldPosition != newPosition)) {
                oldPosition = newPosition;
                onPageChangeListener.onPageSelected(newPosition);
            }
        }
    }

    public interface OnPageChangeListener {
        void onScrollStateChanged(RecyclerView recyclerView, int stateChanged);
        void onScrolled(RecyclerView recyclerView, int dx, int dy);
        void onPageSelected(int position);
    }
}

/*
 * Handles one-finger touches on the selected page of a Gallery while the page is zoomed. A press
 * records the start point and counts taps, so that a double tap starts auto zoom. A move drags the
 * page and watches the page's edge flags. A release counts how many swipes in a row ended against
 * an edge. The fields carry this across events: lastX and lastY hold the press point, or -1 when
 * no press is active. The state field is reset to 0 on release and is also read by the subclass.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.view.MotionEvent;
import android.widget.Gallery;

import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity.GalleryController.PageView;

public class GalleryGestureHandler {
    // start and flip : ms
    private long flipStartTime = 0;
    // flip overlapping : count
    private int flipCount = 0;
    // double tap: ms
    private double lastTapMillis = 0;
    // indicates view pinned
    private boolean moved;
    protected int state;
    private int lastY;
    private int lastX;

    public GalleryGestureHandler() {
        flipStartTime = 0;
        flipCount = 0;
        lastTapMillis = 0;
        moved = false;
        lastY = -1;
        lastX = -1;
    }

    /**
     * Sets moved so that later MOVE events do not re-anchor the page. Double-tap timing works like
     * this: a first tap at 1000 ms stores 1000. A second tap at 1300 ms is 300 ms later, which is
     * within 400, so auto zoom starts and the stored time goes back to 0, making a third tap count
     * as a new first tap. A second tap at 1500 ms instead becomes the new first tap.
     */
    private void handleTap(PageView current, int position, int x, int y) {
        this.moved = true;

        current.beginPinch(x, y);

        // a second tap within 400 ms starts the auto zoom
        if (lastTapMillis == 0) {
            lastTapMillis = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - lastTapMillis <= 400) {
                current.startAutoZoom();
                lastTapMillis = 0;
            } else {
                lastTapMillis = System.currentTimeMillis();
            }
        }
    }

    public boolean onTouch(Gallery gallery, MotionEvent event, int position, int count) {
        return handleTouch(gallery, event, event.getAction(), position, count);
    }

    /**
     * Returns false for invalid arguments, for a missing selected view, when controls are visible,
     * or when the scale is exactly 1.0. In all those cases the event is left unconsumed; otherwise
     * it returns true.
     */
    protected boolean handleTouch(Gallery gallery, MotionEvent event, int action, int position, int count) {
        if (gallery == null || event == null || position < 0 || count <= 0) {
            return false;
        }

        PageView current = (PageView) gallery.getSelectedView();
        if (current == null) {
            return false;
        }

        // While the page scrolls, the press point is forgotten, so MOVE events are ignored until
        // the next DOWN.
        if (current.isScrolling()) {
            lastY = -1;
            lastX = -1;
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (current.isControlsVisible() || current.get_Scale() == 1.0f) {
            return false;
        }

        // This is a jitter filter measured from the press point, because lastX and lastY change
        // only on DOWN and release. For a press at (100,100), a move to (104,97) is swallowed,
        // while a move to (106,100) is processed.
        if (action == MotionEvent.ACTION_MOVE && lastX >= 0 && lastY >= 0 &&
            Math.abs(x - lastX) <= 5 && Math.abs(y - lastY) <= 5) {
            return true;
        }

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            flipStartTime = 0;
            lastX = x;
            lastY = y;

            handleTap(current, position, x, y);
        }
        break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP: {
            // A release after moving left (x dropped) on any page but the last, with edge flag 1,
            // adds one to the count. So does a release after moving right on any page but the
            // first, with edge flag 2. Any other release resets the count to 0.
            if (position != (count - 1) && lastX - x > 0 && current.hasEdgeFlag(1)) {
                flipCount++;
            } else if (position != 0 && x - lastX > 0 && current.hasEdgeFlag(2)) {
                flipCount++;
            } else {
                flipCount = 0;
            }

            moved = false;
            flipStartTime = 0;
            state = 0;
            // Setting the press point to -1 makes MOVE events do nothing until a new DOWN.
            lastX = lastY = -1;
        }
        break;

        case MotionEvent.ACTION_MOVE: {
            if (lastX < 0 || lastY < 0) {
                break;
            }

            // Any drag cancels a pending double tap.
            lastTapMillis = 0;

            if (!moved) {
                // translate image location
                handleTap(current, position, x, y);
            }

            current.dragBy(x, y);

            if ((position != 0 && current.hasEdgeFlag(2)) ||
                (position != (count-1) && current.hasEdgeFlag(1))) {

                // flipCount of 1 or more means the previous release was also at an edge. For
                // example, the first swipe released at the edge sets the count to 1, and the next
                // drag that reaches an edge starts auto zoom and resets both counters.
                if (flipStartTime == 0) {
                    flipStartTime = System.currentTimeMillis();
                }

                if (flipCount >= 1) {
                    // initialize (auto zoom)
                    current.startAutoZoom();
                    flipStartTime = 0;
                    flipCount = 0;
                }
            } else {
                flipStartTime = 0;
            }
        }
        break;
        }

        return true;
    }
}

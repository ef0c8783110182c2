/*
 * Adds two-finger pinch zoom on top of the gallery gesture handling. The state field is 3 while a
 * pinch is active and 4 once a finger lifts or the gesture is cancelled; ACTION_UP resets it to 0,
 * and from then on the base class handles single-finger touches again. A pinch takes the finger
 * distance at the moment the second finger lands as its baseline. On each move it passes the ratio
 * of the current distance to that baseline to the page view.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.view.MotionEvent;
import android.widget.Gallery;

import jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity.ViewerActivity.GalleryController.PageView;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

public class PinchZoomHandler extends GalleryGestureHandler {

    private float currentSpan;
    private boolean pinching;
    private float startSpan;

    public PinchZoomHandler() {
        state = 0;
        currentSpan = -1.0f;
        startSpan = -1.0f;
        pinching = false;
    }

    /**
     * Gives the straight-line distance between pointers 0 and 1; for example, (0,0) and (30,40)
     * give 50. It needs two pointers, which is why the callers wrap it in try/catch.
     */
    private float getSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Gives the midpoint of the two pointers, truncated to an int.
     */
    private int getCenterX(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        return (int) x;
    }

    private int getCenterY(MotionEvent event) {
        float y = (event.getY(0) + event.getY(1)) / 2;
        return (int) y;
    }

    private boolean handlePinch(PageView current, MotionEvent event, int action) {
        if (event == null || current == null) {
            return false;
        }

        float scale = current.get_Scale();
        // Scrolling clears the baseline, so later MOVE events skip zooming.
        if (current.isScrolling()) {
            startSpan = -1.0f;
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_UP:
            // ACTION_UP comes when the last finger lifts. It ends the whole sequence, and the
            // pinch is committed only if beginDrag reported that it started.
            state = 0;

            // image end
            if (pinching) {
                current.commitPinch();
            }

            startSpan = -1.0f;
            return false;

        case MotionEvent.ACTION_POINTER_DOWN:
            // In state 4, an extra finger landing is swallowed until the full release.
            if (state == 4) {
                return true;
            } else {
                try {
                    pinching = current.beginDrag(getCenterX(event), getCenterY(event));
                    startSpan = getSpan(event);

                    // fingers too close together: no pinch
                    if (startSpan < 5.0f) {
                        startSpan = -1.0f;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());

                    // terminate since occur error
                    startSpan = -1.0f;
                    pinching = false;
                }
            }

            break;

        case MotionEvent.ACTION_MOVE:
            if (state == 4) {
                return true;
            } else if (pinching && state == 3) {
                // pinch image
                if (startSpan > 0) {

                    try {
                        currentSpan = getSpan(event);
                    } catch (Exception e) {
                        Logger.error(e.toString());
                        break;
                    }

                    // The ratio is always taken against the starting span, not the previous move.
                    // For a start of 200 px, a current 100 px gives 0.5 and zooms out, but only
                    // when the scale is not 1.0; a current 300 px gives 1.5 and zooms in.
                    if (currentSpan == startSpan) {
                        // if finger is on the same position, nothing to do
                    } else if (startSpan > currentSpan) {
                        // zoom out event
                        float distance = currentSpan / startSpan;

                        if (scale != 1.0f) {
                            current.pinchZoomOut(distance);
                        }
                    } else {
                        // zoom in event
                        float distance = currentSpan / startSpan;
                        current.pinchZoomIn(distance);
                    }
                }
            }

            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_2_UP:
        case MotionEvent.ACTION_POINTER_3_UP:
            // State 4 swallows further moves and pointer-downs until ACTION_UP sets state back to
            // 0.
            state = 4;
            return true;
        }

        return true;
    }

    @Override
    public boolean onTouch(Gallery gallery, MotionEvent event, int position, int count) {
        // Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        return handleTouch(gallery, event, event.getAction() & MotionEvent.ACTION_MASK, position, count);
    }

    @Override
    protected boolean handleTouch(Gallery gallery, MotionEvent event, int action, int position, int count) {
        PageView current = (PageView) gallery.getSelectedView();

        // A second finger landing, when not in state 4, enters pinch state 3 and re-selects the
        // gallery's current item.
        if (state != 4 && action == MotionEvent.ACTION_POINTER_DOWN) {
            state = 3;
            gallery.setSelection(gallery.getSelectedItemPosition());
        }

        if (state == 3 || state == 4) {
            return handlePinch(current, event, action);
        }
        return super.handleTouch(gallery, event, action, position, count);
    }
}

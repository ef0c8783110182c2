package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout that is able to detect its height reduction/resumption.
 */
public class DetectableHeightChangeLayout extends LinearLayout {
    /**
     * Null means no height events are reported at all.
     */
    private HeightChangeListener     listener       = null;
    /**
     * Stays 0 until setOriginalHeight is called, and with 0 neither callback can fire, because
     * height must be positive and specSize can't be below 0.
     */
    private int                      originalHeight = 0;

    /**
     * Constructor.
     *
     * @param context Owner context.
     */
    public DetectableHeightChangeLayout(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Owner context.
     * @param attrs View's attribute set.
     */
    public DetectableHeightChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int wSpc, int hSpc) {
        super.onMeasure(wSpc, hSpc);

        if (listener != null) {
            // getHeight() is still the size from the previous layout, while hSpc carries the new
            // one, so a mismatch shows a change before it is laid out. On the first pass the
            // height is 0 and nothing is reported.
            final int height = getHeight();
            if (height > 0) {           // we need positive height
                final int specSize = View.MeasureSpec.getSize(hSpc);
                if (height != specSize) {   // height is changing
                    // notify after the measurement via the handler
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // reduced from the original height
                            if (height == originalHeight && specSize < height) {
                                listener.onHeightReduced();
                            // in direction of resumption, we've reached original size ?
                            } else if (specSize == originalHeight && height < specSize){
                                listener.onHeightRestored();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Set the listener for height change event.
     *
     * @param newListener Height change listener.
     */
    public void setOnHeightChangeListener(HeightChangeListener newListener) {
        listener = newListener;
    }

    /**
     * Set the original height used as the reference for height change detection.
     *
     * @param original The original height.
     */
    public void setOriginalHeight(int original) {
        // Give the full, unreduced height in pixels; the comparisons need exact equality with it.
        originalHeight = original;
    }

    /**
     * The height change event.
     */
    public interface HeightChangeListener {
        void onHeightReduced();  // height reduction
        void onHeightRestored(); // height return to original
    }
}

/*
 * Shows progress as five lamps plus a ring. setProgress maps a value from 0 to maxValue onto the
 * number of finished lamps and calls updateLamps only when that number changes. updateLamps marks
 * the finished lamps as done, animates the next one and shows the rest as idle; once all five are
 * done, it stops the animation and hides the ring. setVisibility(boolean) pauses or resumes that
 * animation.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;

public class ProgressIndicator extends LinearLayout {

    private ImageView[] lamps;
    private View progressRing;
    /**
     * Number of finished lamps, 0 to lamps.length; -1 before the first setProgress so that call
     * always redraws.
     */
    private int activeLamp;
    /**
     * Upper bound of setProgress values.
     */
    private int maxValue = 10000;
    private int percentage;
    /**
     * Animation of the lamp now in progress, kept so it can be stopped or restarted.
     */
    private AnimationDrawable progressAnimation;

    /**
     * Update the lamps to reflect the new value progress.
     *
     * @param newActiveLamp The active lamp.
     */
    private void updateLamps(int newActiveLamp) {
        // Accepts 0 to lamps.length inclusive; lamps.length means all lamps are done.
        if (newActiveLamp < 0 || lamps.length < newActiveLamp)
            return;

        int i;
        for (i = 0; i < newActiveLamp; i++) {
            lamps[i].setBackgroundResource(R.drawable.id0222_02_2);
        }

        // still active, setup its animation (set new backgound & set animation immediately after layout)
        if (i != lamps.length) {
            progressRing.setVisibility(VISIBLE);
            lamps[i].setBackgroundResource(R.drawable.animation_indicator);
            progressAnimation = (AnimationDrawable)lamps[i].getBackground();
            // The posted task reads the field when it runs, so it starts whichever animation is
            // current by then.
            lamps[i].post(new Runnable() {
                @Override
                public void run() {
                    if (progressAnimation != null)
                        progressAnimation.start();
                    }
              });

            for (i++; i < lamps.length; i++) {
                lamps[i].setBackgroundResource(R.drawable.id0222_02_1);
            }
        } else {
            // The animation is stopped but still referenced, so setVisibility relies on activeLamp
            // to avoid restarting it.
            if (progressAnimation != null && progressAnimation.isRunning()) {
                progressAnimation.stop();
            }
            progressRing.setVisibility(INVISIBLE);
        }
    }

    public ProgressIndicator(Context context) {
        super(context);
        initViews(context);
    }

    public ProgressIndicator(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    @SuppressLint("NewApi") public ProgressIndicator(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    /**
     * initialize view.
     *
     * @param context Application's context.
     */
    public void initViews(Context context) {
        activeLamp = -1;
        percentage = 0;
        inflate(context, R.layout.common_indicator_lamp, this);

        lamps = new ImageView[5];
        lamps[0] = (ImageView)findViewById(R.id.lamp_0to20);
        lamps[1] = (ImageView)findViewById(R.id.lamp_20to40);
        lamps[2] = (ImageView)findViewById(R.id.lamp_40to60);
        lamps[3] = (ImageView)findViewById(R.id.lamp_60to80);
        lamps[4] = (ImageView)findViewById(R.id.lamp_80to100);
        progressRing = findViewById(R.id.lamp_progressring);
    }

    public int getCurrentPercentage() {
        return percentage;
    }

    /**
     * The lamps are not redrawn until the next setProgress; with a max of 0 or less, every value
     * hits a clamp branch, so no division by zero can happen.
     */
    public void setMax(int newMaxValue) {
        maxValue = newMaxValue;
    }

    public void setProgress(int newPercentage) {
        int newActiveLamp;
        if (newPercentage <= 0) {
            newPercentage = 0;
            newActiveLamp = 0;
        } else if (maxValue <= newPercentage) {
            newPercentage = maxValue;
            newActiveLamp = lamps.length;
        } else {
            // Example with max 10000: 2000 gives 1999*5/10000 = 0 finished lamps, and 2001 gives
            // 1. The long cast keeps value*5 from overflowing int.
            newActiveLamp = (int)((long)(newPercentage - 1) * lamps.length / maxValue);
        }

        if (newActiveLamp != activeLamp) {
            updateLamps(newActiveLamp);
            activeLamp = newActiveLamp;
        }
        // Stores the clamped value in the 0..maxValue range, which getCurrentPercentage returns.
        percentage = newPercentage;
    }

    /**
     * Set (also stopping animtion if it runs) visibility of the view.
     *
     * @param visible true to make it visible, false to hide (also stopping animation if it's drawed).
     */
    public void setVisibility(boolean visible) {
        // An overload beside View.setVisibility(int) that also stops or resumes the lamp
        // animation.
        if (visible) {
            setVisibility(View.VISIBLE);
            // Resumes only while a lamp is still in progress.
            if (progressAnimation != null && activeLamp != lamps.length) {
                progressAnimation.start();
            }
        } else {
            setVisibility(View.INVISIBLE);
            if (progressAnimation != null && progressAnimation.isRunning()) {
                progressAnimation.stop();
            }
        }
    }
}

package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * Utility class for views.
 *
 */
public class ViewUtils {

    /**
     * Shows a toast.
     *
     * @param context
     * @param resId         resource id for a string
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * Shows a toast.
     *
     * @param context
     * @param message       text to display
     */
    public static void showToast(final Context context, final String message) {
        // Posted to the main looper, so this may be called from any thread; the toast appears
        // later, not before return.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast's text comes from the custom view set below.
                Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.toast, null);

                ((TextView) view.findViewById(R.id.toast_msg)).setText(message);
                // Anchored to the top, offset 50 px down.
                toast.setGravity(Gravity.TOP, 0, 50);
                toast.setView(view);
                toast.show();
            }
        });
    }

    /**
     * Fades in the specified view.
     *
     * @param layout view to animate
     * @param duration animation duration
     */
    public static void fadeIn(LinearLayout layout, int duration) {
        // A null layout is logged and ignored.
        if (layout == null) {
            Logger.error("");

            return;
        }

        /** Fade in */
        if (duration > 0) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(duration);
            layout.startAnimation(anim);
        }
    }

    /**
     * Set up button layout.
     *
     * @param layout            layout to be associated
     * @param leftIconResId     resource id of left icon. Negative for no icon
     * @param rightIconResId    resource id of right icon. Negative for no icon
     * @param textResId         resource id of display text
     * @param listener          onclick listener
     */
    public static void setupButton(LinearLayout layout, int leftIconResId, int rightIconResId,
            int textResId, View.OnClickListener listener) {
        if (layout == null) {
            Logger.error("");

            return;
        }

        /** Left icon */
        ImageView leftIcon = (ImageView) layout.findViewById(R.id.icon);
        // Missing child views are skipped, so layouts without an icon or text still work.
        if (leftIcon != null) {
            // Only negative ids hide the icon; 0 is passed to setImageResource as a valid id.
            if (leftIconResId < 0) {
                leftIcon.setVisibility(View.GONE);
            } else {
                leftIcon.setVisibility(View.VISIBLE);
                leftIcon.setImageResource(leftIconResId);
            }
        }

        /** Right icon */
        ImageView rightIcon = (ImageView) layout.findViewById(R.id.icon_right);
        if (rightIcon != null) {
            if (rightIconResId < 0) {
                rightIcon.setVisibility(View.GONE);
            } else {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageResource(rightIconResId);
            }
        }

        /** Text */
        TextView text = (TextView) layout.findViewById(R.id.text);
        if (text != null) {
            text.setText(textResId);
        }

        /** Listener */
        layout.setOnClickListener(listener);
    }
}

package jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs shared by the app's screens.
 */
public class CommonDialogFactory {
    /**
     * The builder every screen uses for its alert dialogs.
     */
    public static class AlertDialogBuilder extends AlertDialog.Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}

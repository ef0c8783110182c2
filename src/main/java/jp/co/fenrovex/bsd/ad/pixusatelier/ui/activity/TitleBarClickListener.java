/*
 * Click handler for the back and home title buttons that PrinterBaseActivity attaches in
 * setupTitleBar. A click reads the activity's warning level for its button: 1 shows a
 * clear-selection dialog, 2 shows a delete-confirm dialog, and any other value runs the action at
 * once. Confirming either dialog calls runAction, which finishes the activity for back and opens
 * SelectActivity for home.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.view.View;

import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;

class TitleBarClickListener implements View.OnClickListener {
    // Warning levels set through PrinterBaseActivity.setWarningLevels
    private static final int WARNING_CLEAR_SELECTION = 1;
    private static final int WARNING_DELETE_CONFIRM = 2;

    final PrinterBaseActivity activity;
    final int buttonId;

    TitleBarClickListener(final PrinterBaseActivity activity, final int buttonId) {
        this.activity = activity;
        this.buttonId = buttonId;
    }

    final void runAction() {
        if (buttonId == PrinterBaseActivity.TITLE_BUTTON_BACK) {
            activity.finish();
        } else if (buttonId == PrinterBaseActivity.TITLE_BUTTON_HOME) {
            activity.openSelectActivity();
        }
    }

    @Override
    public void onClick(final View v) {
        // Levels are read at click time, so a change made through setWarningLevels applies to the
        // next tap. A button id other than back or home reads 0.
        int value = 0;

        if (buttonId == PrinterBaseActivity.TITLE_BUTTON_BACK) {
            value = activity.backWarning;
        } else if (buttonId == PrinterBaseActivity.TITLE_BUTTON_HOME) {
            value = activity.homeWarning;
        }

        switch (value) {
        case WARNING_CLEAR_SELECTION:
            DialogFactory.createClearSelectionDialog(activity, new TitleBarBackConfirmListener(this)).show();
            break;
        case WARNING_DELETE_CONFIRM:
            DialogFactory.createDeleteConfirmDialog(activity, new TitleBarHomeConfirmListener(this)).show();
            break;
        default:
            runAction();
            break;
        }
    }
}

/*
 * Confirm callback for the clear-selection dialog that TitleBarClickListener shows for warning
 * level 1; confirming runs the button's action.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

class TitleBarBackConfirmListener extends ConfirmListener {
    final TitleBarClickListener outer;

    TitleBarBackConfirmListener(final TitleBarClickListener outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onConfirm() {
        outer.runAction();
    }
}

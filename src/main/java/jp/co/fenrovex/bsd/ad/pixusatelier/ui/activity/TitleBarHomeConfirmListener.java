/*
 * Confirm callback for the delete-confirm dialog that TitleBarClickListener shows for warning
 * level 2; confirming runs the button's action.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

class TitleBarHomeConfirmListener extends ConfirmListener {
    final TitleBarClickListener outer;

    TitleBarHomeConfirmListener(final TitleBarClickListener outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onConfirm() {
        outer.runAction();
    }
}

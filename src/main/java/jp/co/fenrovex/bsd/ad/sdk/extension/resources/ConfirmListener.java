package jp.co.fenrovex.bsd.ad.sdk.extension.resources;

/**
 * 
 * 確認ダイアログのコールバック
 * 
 * Callers override onConfirm(), onCancel() and onItemSelected(int); the dialogs report through
 * onPositive() (yes / front), onNegative() (no / cancel), onBackSide() (back) and onCanceled(),
 * which pass the answer on to those overrides unless a subclass overrides them itself.
 * 
 */
public class ConfirmListener {

    /**
     * 確認時の処理
     */
    public void onConfirm() {
    }

    /**
     * キャンセル時の処理
     */
    public void onCancel() {
    }

    /**
     * リスト項目選択時の処理
     * 
     * @param position 選択位置
     */
    public void onItemSelected(int position) {
    }

    /**
     * 肯定ボタン（表面）
     */
    public void onPositive() {
        onConfirm();
    }

    /**
     * 否定ボタン（キャンセル）
     */
    public void onNegative() {
        onCancel();
    }

    /**
     * 裏面ボタン: confirms like onPositive()
     */
    public void onBackSide() {
        onConfirm();
    }

    /**
     * ダイアログのキャンセル
     */
    public void onCanceled() {
        onCancel();
    }
}

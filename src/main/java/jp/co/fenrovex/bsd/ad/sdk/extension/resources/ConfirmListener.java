package jp.co.fenrovex.bsd.ad.sdk.extension.resources;

/**
 * 
 * 確認ダイアログのコールバック
 * 
 * Callers override onConfirm(), onCancel() and onItemSelected(int); the dialogs report through
 * a() (yes / front), b() (no / cancel), c() (back) and onCanceled(), which pass the answer on to
 * those overrides unless a subclass overrides them itself.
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
    public void a() {
        onConfirm();
    }

    /**
     * 否定ボタン（キャンセル）
     */
    public void b() {
        onCancel();
    }

    /**
     * 裏面ボタン: confirms like a()
     */
    public void c() {
        onConfirm();
    }

    /**
     * ダイアログのキャンセル
     */
    public void onCanceled() {
        onCancel();
    }
}

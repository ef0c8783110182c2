/*
 * A ProgressDialog that can never be dismissed by the back key or by a touch outside it. The
 * constructor sets both flags through super, bypassing this class's overrides. The overrides throw
 * RuntimeException, so no caller can turn cancelling back on.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.progress;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 
 * プログレスダイアログクラス（キャンセル不可）
 * 
 */
public class NonCancelableProgressDialog extends ProgressDialog {
    
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public NonCancelableProgressDialog(Context context) {
        super(context);
        
        // ダイアログを非キャンセルモードに設定
        disableCancel();
    }

    /**
     * キャンセル不可状態の設定処理
     */
    private void disableCancel() {
        // super is required here, because calling the overridden setters would throw.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
    }
    
    /*
     * (非 Javadoc)
     * 
     * @see android.app.Dialog#setCancelable(boolean)
     */
    @Override
    public void setCancelable(boolean flag) {
        throw new RuntimeException();
    }
    
    /*
     * (非 Javadoc)
     * 
     * @see android.app.Dialog#setCanceledOnTouchOutside(boolean)
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        throw new RuntimeException();
    }
}

/*
 * Builds, but does not show, a warning dialog when the device is in power save mode. The dialog
 * lets the user open the battery saver settings screen or cancel. createPowerSaveDialog asks
 * PowerManager for the mode and wraps the settings launch and the caller's cancel listener in a
 * ConfirmListener. buildSettingWarningDialog then fills in the warning text and hands the dialog's
 * construction to DialogFactory.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

/**
 * バッテリーセーバーのユーザーアラートを処理する。
 */
@SuppressLint("NewApi")
public class BatterySaverDialog {

    /**
     * メッセージの表示と、OKとCancelをもつダイアログを構築する。
     */
    private AlertDialog buildSettingWarningDialog(Activity context, String targetSettings, ConfirmListener listener) {
        // The warning format string receives three arguments in this order: the setting name, the
        // full app name, then the setting name again.
        return DialogFactory.createCallbackDialog(context,
                String.format(context.getString(R.string.n101_5_os_setting_warning), targetSettings,
                        context.getString(R.string.n100_4_app_name_full_atelier), targetSettings),
                listener);
    }

    /**
     * バッテリーセーバーダイアログを生成。
     * <ul>
     * <li>バッテリーセーバーが無効な場合は何もしない</li>
     * <li>バッテリーセーバーが有効な場合はアラートダイアログを表示する。<br>
     * OKボタンを押すとバッテリーセーバー設定画面に遷移する。<br>
     * Cancelボタンを押すとcancelListenerのonCancelが呼ばれる。</li>
     * </ul>
     *
     * @param activity プロセスコンテキスト
     * @param cancelListener キャンセルリスナーインスタンス
     * @return バッテリーセーバーありの場合はダイアログ。なしの場合はnull
     */
    public AlertDialog createPowerSaveDialog(final Activity activity,
            final DialogInterface.OnCancelListener cancelListener) {
        // Stays null when the activity is null or power save is off, so callers must null-check
        // the result before showing it.
        AlertDialog dialog = null;

        if (activity == null) {
            Logger.error("");
        } else {
            boolean isWarningRequired = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                    .isPowerSaveMode();
            if (isWarningRequired) {
                ConfirmListener listener = new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        try {
                            // Opens the battery saver settings by action string. A device without
                            // that screen throws ActivityNotFoundException, which is logged, so
                            // the OK press then does nothing instead of crashing.
                            activity.startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
                        } catch (ActivityNotFoundException e) {
                            Logger.error("");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (cancelListener != null) {
                            // No DialogInterface is available inside ConfirmListener, so the
                            // caller's listener receives null as its dialog argument.
                            cancelListener.onCancel(null);
                        }
                    }
                };

                dialog = buildSettingWarningDialog(activity,
                        activity.getString(R.string.n101_6_power_save_mode), listener);
            }
        }

        return dialog;
    }

}

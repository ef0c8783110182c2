/*
 * Runs the direct-connection stage of wireless setup behind a processing dialog and returns the
 * printer's access point SSID and password to the caller. onResume takes a wake lock and asks
 * SetupManager for the version. Replies pass through DirectActivityHandler to handleSetupMessage,
 * which runs executeDirectSetup and then gives the returned PrinterApInfo to
 * finishWithApCredentials. Error messages from showSetupError, a cancel on the processing dialog
 * and onPause all lead to cancelOrFinishSetup, which cancels a busy setup or finishes the screen.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.lang.ref.WeakReference;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.PrinterApInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupManager;

/**
 * 直接接続設定Activity
 */
public class IJPrinterSetupDirectActivity extends NfcBaseActivity2 {
    
    /**
     * プログレスダイアログオブジェクト.
     */
    private DialogManager progressDialog = null;
    
    /**
     * セットアップコマンドオブジェクト.
     */
    private SetupManager setupCommand = null;
    
    /**
     * 検索中のロック.
     */
    private WakeLockHolder tracker = new WakeLockHolder();
    
    /**
     * UIスレッドハンドラ.
     */
    private Handler uiHandler        = new Handler();
    
    /**
     * 自動セットアップから起動されたかどうか.
     */
    private boolean fromAutoSetup = false;
    
    /**
     * ケーブルレスセットアップ用APに接続済みかどうか.
     */
    private boolean connectedToCableless = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
      // カスタムタイトルを使用
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom-title request has to come before setContentView, because the platform rejects
        // window features requested after content is added.
        super.onCreate(savedInstanceState);

        // 画面設定
        this.setContentView(R.layout.activity_blank);   
        this.setTitleOnly(getString(R.string.n67_5_unuse_ap));   

        // インテント取得
        final Intent intent = this.getIntent();
        // Chooses the success result code in finishWithApCredentials: 2 when started from auto
        // setup, 0 otherwise.
        this.fromAutoSetup = intent.getBooleanExtra("params.PARAMS_IS_AUTO_SETUP", false);
        // Used only as the argument to executeDirectSetup once the version check succeeds.
        this.connectedToCableless = intent.getBooleanExtra("params.CONNECTED_TO_CABLELESS_AP", false);
        // 戻り値(-1:セットアップ失敗)
        setResult(RESULT_OK);

        //プログレスバー
        this.progressDialog = new DialogManager(this);
        // The result stays RESULT_OK (-1), which the parent treats as no setup done, unless
        // finishWithApCredentials replaces it with 2 or 0. Result 8 from this dialog runs the same
        // close path as leaving the screen. The listener is replaced when cancelOrFinishSetup
        // cancels a busy setup.
        this.progressDialog.setProgressDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface di) {
                switch (progressDialog.getResult()) {
                //処理中モードでキャンセルキーが押されたとき
                case 8:
                    cancelOrFinishSetup();
                    break;
                default:
                    break;
                }
            }
        });
        // onCreate only shows the processing dialog and creates the SetupManager; the first
        // request goes out in onResume, by which point setupCommand exists.
        this.progressDialog.showProgressDialog(getString(R.string.n24_3_msg_processing), false);


        //セットアップの開始

        // セットアップクライアント生成
        this.setupCommand = new SetupManager(this,
                new DirectActivityHandler(this),
                true);
    }
    
    /**
     * Activityのハンドラ.
     * 
     * メッセージを受けとり、Activityに受け渡す為のハンドラ.
     */
    private static class DirectActivityHandler extends Handler {

        /** ActivityのWeakReference. */
        private final WeakReference<IJPrinterSetupDirectActivity> activityRef;

        /**
         * Activityのハンドラ.
         * @param activity 対象のActivity
         */
        private DirectActivityHandler(final IJPrinterSetupDirectActivity activity) {
            // Held weakly so queued setup messages do not keep a destroyed activity in memory.
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {

            // Messages are dropped when the activity is gone, not active or already finishing, so
            // replies that arrive after the screen starts closing do nothing.
            IJPrinterSetupDirectActivity activity = this.activityRef.get();

            // 本Activityの処理が必要かを判断し、不要な場合は処理を行わない。
            if (activity == null || !activity.isActivityActive() || activity.isFinishing()) {
                return;
            }
            activity.handleSetupMessage(msg);
        }
    }
    
    /**
     * 直接接続処理系ハンドラ(Handlerからのメッセージを受け渡すメソッド).
     * @param msg メッセージ
     */
    private void handleSetupMessage(final Message msg) {

        // メッセージから受け渡し情報を取得
        Bundle extra = null;
        if (msg != null) {
            extra = msg.getData();
        }
        // 受け渡し情報が存在する場合、受け渡し情報から結果情報を取得
        if (extra != null) {
            // A missing msg_status reads as 0, so such a message is treated as a success.
            final int result = extra.getInt(
                    "msg_status",
                    0);

            // 処理結果を判別。
            switch (msg.what) {
            // What 1 answers the version request from onResume: status 0 starts the direct setup,
            // 2 finishes the screen, and any other status shows an error.
            case 1:
                if (result == 0) {
                    // 結果が成功である場合
                    this.setupCommand.executeDirectSetup(this.connectedToCableless);
                } else if (result == 2) {
                    // キャンセルされた場合は終了する
                    this.finish();
                } else {
                    this.showSetupError(result);
                }
                break;
            // What 6 carries the printer's access point under msg_printerap. A success without
            // that data is shown through showSetupError with status 0, which falls to the generic
            // send error.
            case 6:
                if (result == 0) {
                    final PrinterApInfo conf = (PrinterApInfo) extra
                            .getParcelable("msg_printerap");
                    if (conf != null) {
                        // 接続開始成功時のAPを取得する
                        this.finishWithApCredentials(conf);
                    } else {
                        this.showSetupError(result);
                    }
                } else {
                    this.showSetupError(result);
                }
                break;
            case 8:
                // プログレスダイアログを閉じる
                this.progressDialog.reset();
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * セットアップを終了する.
     * 
     * プリンタ設定の処理中の場合、キャンセル動作を行う。
     * 処理中でない場合はActivityを終了させる.
     */
    private void cancelOrFinishSetup() {
        // When busy, the setup is cancelled and then either a processing dialog is shown that
        // finishes the screen when closed, or, if inactive, a toast is shown and the screen
        // finishes at once. When idle, finish is skipped if the screen is already finishing, since
        // several paths can call this.
        if (this.setupCommand.isBusy()) {
            this.setupCommand.cancel();
            if (this.isActivityActive()) {
                // ダイアログのリスナーを設定
                this.progressDialog.setProgressDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface di) {
                        IJPrinterSetupDirectActivity.this.finish();
                    }
                });
                this.progressDialog.showProgressDialog(getString(R.string.n24_3_msg_processing), false);
            } else {
                ViewUtils.showToast(getApplicationContext(),
                        this.getString(R.string.n69_1_proc_cancel));
                finish();
            }
        } else {
            if (!this.isFinishing()) {
                this.finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int aId) {
        Dialog dialog = super.onCreateDialog(aId);
        switch (aId) {
        // Dialog 1 reports an app error and finishes the screen when it is closed.
        case 1:
            dialog = DialogFactory.createOkDialog(this,
                this.getString(R.string.n17_9_app_error),
                this.getString(R.string.n17_11_msg_app_error));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    IJPrinterSetupDirectActivity.this.finish();
                }
            });
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.progressDialog != null) {
            this.progressDialog.suspend();
        }
        // Every pause runs cancelOrFinishSetup, so leaving this screen cancels a busy setup or
        // finishes the activity, and the wake lock taken in onResume is then released.
        this.cancelOrFinishSetup();
        tracker.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume takes the wake lock again and sends a new version request, restarting the
        // sequence at what 1.
        tracker.acquire(this, "search");
        this.setupCommand.requestVersion();
    }

    
    /**
     * エラーメッセージを表示する.
     * @param result セットアップ結果ステータス
     */
    private void showSetupError(final int result) {
    	
    	String mess = null;
    	
    	
        //メッセージの設定
        switch (result) {
        // Statuses -2, -3 and -4 get their own messages; any other status, including 0, gets the
        // generic send error.
        case -2:
            mess = this.getString(R.string.n56_11_setup_send_setting_disconnect);
            break;
        case -3:
            mess = this.getString(R.string.n56_12_setup_send_setting_used);
            break;
        case -4:
            // デバイスのバージョンが対応バージョン外の場合エラーメッセージを表示する。
            mess = this.getString(R.string.n67_20_setup_not_support);
            break;
        default:
            mess = this.getString(R.string.n55_6_rom_agree_send_ng);
            break;                            
        }
        
        //ダイアログクリック時のリスナー
        this.progressDialog.setWaitDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Only result 3 from the message dialog leads to cancelOrFinishSetup; any other
                // result leaves the screen open.
                if (progressDialog.getResult() == 3) {
                    cancelOrFinishSetup();
                }
            }
        });

        this.progressDialog.showWaitMessage(mess);
    }

    /**
     * 設定が完了したことをダイアログに表示し、
     * アクセスポイント設定を呼び出し元に返して終了する。
     * @param conf アクセスポイント設定
     */
    private void finishWithApCredentials(final PrinterApInfo conf) {
        
        //ATE アクセスポイント情報送信
        AlmManager.getInstance().setIntValue("CablelessSendAP", 1).flush();
        
        //ダイアログのクリックリスナー
        this.progressDialog.setWaitDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Only result 3 returns the SSID and password. The result code is 2 from auto
                // setup and 0 otherwise, and the parent screen treats any code other than
                // RESULT_OK as the chosen setup type.
                if (IJPrinterSetupDirectActivity.this.progressDialog.getResult() == 3) {
                    // インテントを設定.
                    final Intent intent = new Intent();
                    //アクセスポイントのSSIDを返す.
                    intent.putExtra("params.PARAMS_DIRECT_SETUP_SSID", conf.getSsid());
                    //アクセスポイントのパスワードを返す.
                    intent.putExtra("params.PARAMS_DIRECT_SETUP_PASSWORD", conf.getPassword());

                    // 成功時は設定種別を結果コードとして終了
                    IJPrinterSetupDirectActivity.this.setResult(
                            IJPrinterSetupDirectActivity.this.fromAutoSetup ? 2
                                    : 0, intent);
                    IJPrinterSetupDirectActivity.this.finish();
                }
            }
        });

        // The credentials are handed back only after the user confirms this success message,
        // through the listener set just above.
        this.progressDialog.showWaitMessage(this.getString(R.string.n67_15_success_direct_connect));
    }
    

}

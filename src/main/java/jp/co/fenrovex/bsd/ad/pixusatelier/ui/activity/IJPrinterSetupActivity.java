/*
 * Shows the wireless printer setup screen, searches for printers in cableless setup mode by SSID,
 * and hands the chosen printer to a follow-up setup screen. A setup starts from the auto button,
 * from the start-setup intent flag, or from the two buttons of the connection-type dialog, each of
 * which calls startWirelessSetup with type 1, 2 or 3. That method takes the app-wide
 * ProcessingFlag, shows progress and starts the SsidSearcher. A printer found by the search goes
 * to SetupManager.startApSetup, and its replies reach handleSetupMessage through ActivityHandler;
 * after the version check, startSetupScreen opens the access point or direct screen. The
 * cablelessLocked field records that this activity holds ProcessingFlag, and the failure, cancel,
 * pause and version-reply paths release the flag and clear the field. onActivityResult keeps a
 * wait dialog up for six seconds and then either returns the child's setup type to the caller or
 * only closes the dialog.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AppInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupManager;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.progress.NonCancelableProgressDialog;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.SsidSearcher;

/**
 * プリンタ設定Activity. プリンタ設定処理を表示する
 */
public class IJPrinterSetupActivity extends NfcBaseActivity2 {
    /**
     * モデル名.
     */
    private String         modelName             = null;

    /**
     * PDR.
     */
    private String         pdr                   = null;

    /**
     * 無線セットアップロック中フラグ
     * true:ロック中　false:その他.
     */
    private boolean cablelessLocked = false;

    /**
     * UIスレッドハンドラ.
     */
    private final Handler uiHandler            = new Handler();

    /**
     * SSID検索オブジェクト.
     */
    private SsidSearcher   searcher              = null;

    /**
     * セットアップコマンドオブジェクト.
     */
    private SetupManager   setupCommand          = null;

    /**
     * プログレスダイアログオブジェクト.
     */
    private DialogManager  progressDialog        = null;

    /**
     * 子Activityの結果コード.
     */
    private int            resultCode           = -1;

    /**
     * ダイアログ表示.
     */
    private AlertDialog    selectDialog         = null;

    /**
     * プログレスダイアログ.
     */
    private NonCancelableProgressDialog waitDialog           = null;

    /**
     * プリンタ名（Canon_ij_***).
     */
    private String         printerName          = null;

    /**
     * プリンタがつながっているアクセスポイント名.
     */
    private String         targetAp             = null;

    /**
     * 無線セットアップタイプ.
     */
    private int            requestCode          = -1;

    /**
     * ハンドラ.
     */
    private static class ActivityHandler extends Handler {
        /**
         * ActivityへのWeakReference.
         */
        private WeakReference<IJPrinterSetupActivity> activityRef;

        /**
         * コンストラクタ
         * @param activity 親Activity
         */
        public ActivityHandler(IJPrinterSetupActivity activity) {
            // Holds the activity weakly so a queued setup message cannot keep a destroyed activity
            // in memory; once it is collected, get returns null and the message is dropped.
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message){
            IJPrinterSetupActivity activity = this.activityRef.get();
            if (activity != null) {
                // The only check is that the activity still exists, so handleSetupMessage can run
                // while the activity is paused.
                activity.handleSetupMessage(message);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // カスタムタイトルを使用
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom-title feature request must come before setContentView below, because the
        // platform rejects window features requested after content is added.
        super.onCreate(savedInstanceState);

        //無線セットアップロックリセット
        cablelessLocked = false;

        // 保存状態の復帰
        if (savedInstanceState != null) {
            // Restores the lock flag written in onSaveInstanceState, so a recreated activity still
            // knows whether it owes a ProcessingFlag.end call.
            cablelessLocked = savedInstanceState.getBoolean("STATE_LOCK_INFO");
        }

        // View設定.
        this.setContentView(R.layout.activity_ij_printer_setup);
        // タイトル設定.
        this.setTitleOnly(getString(R.string.n54_5_printer_setup));

        // インテントを取得する.
        final Intent intent = getIntent();
        // モデル名を設定する.
        this.modelName = intent
            .getStringExtra("params.PARAMS_MODELNAME");

        // PDR名を設定する.
        this.pdr = intent.getStringExtra("params.PARAMS_PDR");

        //無線接続中表示用ダイアログ
        this.progressDialog = new DialogManager(this);

        // 無線接続設定ボタン
        final LinearLayout manualButton = (LinearLayout) this
                .findViewById(R.id.btnManualCableless);
        ViewUtils.setupButton(manualButton, R.drawable.id1101_05_1,
                R.drawable.id1101_06_1, R.string.n114_2_setup_guide_button, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // セットアップガイドを表示
                        String url = String.format("http://redirect.example/rd2.cgi?FNC=ATE_TUTO_LAT2&OSV=%s&CTN=PTL%%2Fifportal.php%%3Fid%%3Dpap-app5",
                                AppInfo.getOsVersion());
                        // The doubled percent signs in the format string come out as single ones,
                        // so the URL keeps %2F, %3F and %3D as encoded characters; the OS version
                        // fills the only %s.
                        Uri uri = Uri.parse(url);
                        final Intent tutorialIntent = new Intent(Intent.ACTION_VIEW, uri);
                        launchIntentKeep(tutorialIntent);
                    }
                });


        // 自動で設定するボタン
        final LinearLayout settingAuto = (LinearLayout) this
                .findViewById(R.id.btn_setting_auto);
        // Auto setup logs its usage counter and then calls startWirelessSetup with type 1, the
        // same call the start-setup intent flag makes at the end of onCreate.
        ViewUtils.setupButton(settingAuto, -1, R.drawable.id1001_04_1,
                R.string.n114_4_auto_setup_button, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        //ATE記録 自動セットアップ実行
                        AlmManager.getInstance().setIntValue("CablelessExecAuto", 1).flush();

                        //プリンタのSSIDを検索
                        startWirelessSetup(1);
                    }
                });

        // 手動で設定するボタン
        final LinearLayout settingSelect = (LinearLayout) this
                .findViewById(R.id.btn_setting_select);
        // Manual setup only opens dialog 1, and the setup type is chosen there.
        ViewUtils.setupButton(settingSelect, -1, R.drawable.id1001_04_1,
                R.string.n114_6_manual_setup_button, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // 接続方式選択ダイアログ表示
                        showDialog(1);
                    }
                });

        //自動セットアップフラグ有りの場合自動セットアップ開始
        if (intent.getBooleanExtra("params.PARAMS_STARTS_SETUP", false)) {
            //ATE記録 自動セットアップ実行
            AlmManager.getInstance().setIntValue("CablelessExecAuto", 1).flush();
            // With the start-setup flag in the intent, auto setup begins as soon as the screen is
            // created, without a button press.
            startWirelessSetup(1);
        }

        // 戻り値(0:セットアップ未完了)
        setResult(RESULT_CANCELED);
    }

    @Override
    protected Dialog onCreateDialog(final int aId) {
        // Ids 1 and 3 replace whatever the base class returned; id 2 and any other id keep the
        // base dialog.
        Dialog dialog = super.onCreateDialog(aId);
        switch (aId) {
        case 1:
            final Context context = this;
            // Each button logs its own counter and starts setup: type 2 leads to the access point
            // screen with the current SSID, and type 3 leads to the direct connection screen.
            dialog = DialogFactory.createPrinterSetupDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //ATE記録 インフラ経由実行
                    AlmManager.getInstance().setIntValue("CablelessExecInfra", 1).flush();
                    //インフラ経由でセットアップ
                    startWirelessSetup(2);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //ATE記録 AP経由実行
                    AlmManager.getInstance().setIntValue("CablelessExecAP", 1).flush();
                    // アクセスポイント経由でセットアップ
                    startWirelessSetup(3);
                }
            });
            break;

        case 2:
            dialog = DialogFactory.createProgressDialog(this,
                getString(R.string.n13_4_msg_wait), false);
            break;

        // Dialog 3 is shown by startWirelessSetup when ProcessingFlag is already taken, and its OK
        // button only closes it.
        case 3:
            dialog = new AlertDialogBuilder(this).setMessage(
            R.string.n17_10_msg_used).setPositiveButton(R.string.n7_18_ok,
            null).create();
            break;
        default:
            break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen gives ProcessingFlag back. The search is cancelled below, and when
        // onSearchCancelled runs later it finds cablelessLocked already false and does not end the
        // flag a second time.
        if (cablelessLocked) {
            ProcessingFlag.end();
            cablelessLocked = false;
        }

        if (this.progressDialog != null) {
            this.progressDialog.suspend();
        }

        // ダイアログが表示中の場合、非表示にする
        if (this.selectDialog != null && this.selectDialog.isShowing()) {
            this.selectDialog.dismiss();
        }

        // ssid検索停止
        if (this.searcher != null) {
            this.searcher.cancel();
        }

        // resultCode starts at -1, which equals RESULT_OK, so before any child screen has returned
        // this check passes whenever the base class reports isActivityStarted as false. A child
        // returns RESULT_OK when no setup was done, and in that case too a busy setup is cancelled
        // with a toast.
        if (!super.isActivityStarted() && resultCode == RESULT_OK) {
            // 処理中のセットアップをキャンセル
            if (this.setupCommand != null && this.setupCommand.isBusy()) {
                // メッセージの表示
                ViewUtils.showToast(getApplicationContext(),
                this.getString(R.string.n69_1_proc_cancel));
                this.setupCommand.cancel();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false from both menu callbacks keeps this screen from showing an options menu.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.progressDialog != null) {
            this.progressDialog.resume();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle aOutState){
        super.onSaveInstanceState(aOutState);
        // Saves whether this activity holds ProcessingFlag, so onCreate can restore the flag after
        // recreation.
        aOutState.putBoolean("STATE_LOCK_INFO", cablelessLocked);
    }

    /**
     * 無線セットアップを開始し、プリンタのSSIDを検索する.
     * @param setupType 無線セットアップタイプ
     */
    public void startWirelessSetup(final int setupType) {
        //無線LAN接続を開始する.
        if ( ! ProcessingFlag.tryBegin() ) {
            //処理中ダイアログ表示
            showDialog(3);
        } else {
            //無線セットアップロック中
            cablelessLocked = true;

            // セットアップクライアント生成
            this.setupCommand = new SetupManager(this, new ActivityHandler(this),
                    false);

            //処理中ダイアログのキャンセル時のリスナー追加
            this.progressDialog.setProgressDismissListener(new DialogInterface.OnDismissListener() {
                // Dismissal with result 8 or 10 counts as a user cancel: a running search and a
                // busy setup are both cancelled, and each reports back asynchronously through its
                // own callback or handler message.
                @Override
                public void onDismiss(final DialogInterface di) {
                    int resultStatus = IJPrinterSetupActivity.this.progressDialog.getResult();
                    if (8 == resultStatus
                            || 10 == resultStatus) {

                        // showDialog becomes true only if something was actually cancelled; when
                        // neither is running, the progress dialog simply stays closed.
                        boolean showDialog = false;
                        if (null != IJPrinterSetupActivity.this.searcher) {
                            // メソッド実行後、非同期実行で cancelledが呼ばれる.
                            IJPrinterSetupActivity.this.searcher.cancel();
                            showDialog = true;
                        }
                        // アクセスポイント設定コマンド処理中の場合,セットアップをキャンセルする.
                        if (IJPrinterSetupActivity.this.setupCommand.isBusy()) {
                            // メソッド実行後、非同期実行でメッセージがhandlerに渡される.
                            IJPrinterSetupActivity.this.setupCommand.cancel();
                            showDialog = true;
                        }

                        // The listener is removed before the processing dialog is shown again, so
                        // closing that second dialog does not run this cancel logic a second time.
                        if (showDialog && IJPrinterSetupActivity.this.isActivityActive()) {
                            // クローズの監視を取り外して’しばらくお待ちください’
                            IJPrinterSetupActivity.this.progressDialog.setProgressDismissListener(null);
                            IJPrinterSetupActivity.this.progressDialog.showProgressDialog(
                                    IJPrinterSetupActivity.this.getString(R.string.n24_3_msg_processing), false);
                        }
                    }
                }
            });
            //このタイミングで表示開始する
            progressDialog.showProgressDialog(getString(R.string.n13_4_msg_wait), true);

            // 接続先のSSIDを取得する.
            final String originalSsid = WifiHelper
                .getSsid(this);

            // SSID検索
            this.searcher = new SsidSearcher(this, this.uiHandler,
            new SsidSearcher.SearchListener() {
                // originalSsid is read once, before the search starts, and is copied into targetAp
                // for whichever printer is chosen; startSetupScreen treats a null targetAp as
                // having no access point.
                @Override
                public void onSsidsFound(final ArrayList<String> list) {

                    // A null or empty list releases the lock and shows the not-in-setup-mode message.
                    if (list == null || list.size() < 1) {

                        Logger.error("");
                        //無線セットアップロック解除
                        if (cablelessLocked) {
                            ProcessingFlag.end();
                            cablelessLocked = false;
                        }

                        if (progressDialog != null) {
                            progressDialog.reset();
                        }
                        showErrorDialog(R.string.n114_9_not_cableless_setup_mode_atelier);

                    } else {

                        // プリンタが1台だけ見つかった場合はそのまま接続
                        if (list.size() == 1) {
                            // SSID検索完了ステータスを設定.
                            printerName = list.get(0);
                            // With exactly one match there is nothing to choose, so the printer
                            // name, the earlier SSID and the setup type are stored at once for
                            // startSetupScreen.
                            targetAp = originalSsid;
                            // requestCode holds the setup type: startSetupScreen switches on it,
                            // and it is also used as the request code of the child screen.
                            IJPrinterSetupActivity.this.requestCode = setupType;

                            // 無線セットアップ開始メソッドを呼ぶ
                            setupCommand.startApSetup(printerName, "");
                        } else {

                            // The progress is reset so the printer list can be shown; picking an
                            // item shows the progress again before the setup starts.
                            if (progressDialog != null) {
                                progressDialog.reset();
                            }

                            IJPrinterSetupActivity.this.selectDialog = DialogFactory.createTextListDialog(IJPrinterSetupActivity.this,
                                    -1, R.string.n114_15_select_setup_printer_atelier, list, new AdapterView.OnItemClickListener() {
                                
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // 選択されたアイテムを取得する.
                                            if(selectDialog != null &&
                                                    IJPrinterSetupActivity.this.selectDialog.isShowing()) {
                                                IJPrinterSetupActivity.this.selectDialog.dismiss();
                                            }

                                            progressDialog.showProgressDialog(getString(R.string.n13_4_msg_wait), true);
                                            
                                            // position indexes the same list that was passed to
                                            // the dialog, so the captured list gives the chosen
                                            // SSID.
                                            printerName = list.get(position);
                                            targetAp = originalSsid;
                                            IJPrinterSetupActivity.this.requestCode = setupType;
                                            IJPrinterSetupActivity.this.setupCommand.startApSetup(printerName, "");
                                        }
                                    });
                            // Cancelling the list ends the attempt; the progress was already reset
                            // above, so only the ProcessingFlag lock needs to be released.
                            IJPrinterSetupActivity.this.selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {                      
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (cablelessLocked) {
                                        ProcessingFlag.end();
                                        cablelessLocked = false;
                                    }                      
                                }
                            });
                            // ダイアログ表示
                            IJPrinterSetupActivity.this.selectDialog.show();
                        }
                    }
                }

                @Override
                public void onSearchFailed() {

                    //無線セットアップロック解除
                    if (cablelessLocked) {
                        ProcessingFlag.end();
                        cablelessLocked = false;
                    }

                    if (progressDialog != null) {
                        progressDialog.reset();
                    }

                    // This message dialog is built directly rather than through showErrorDialog,
                    // so it shows without the isActivityActive check and its OK button does
                    // nothing more.
                    new AlertDialogBuilder(IJPrinterSetupActivity.this)
                    .setMessage(R.string.n114_9_not_cableless_setup_mode_atelier)
                    .setPositiveButton(R.string.n7_18_ok, null)
                    .create().show();

                    //ATE記録 無線セットアップ未起動NG
                    switch (setupType) {
                    // The counter logged depends on the setup type captured from
                    // startWirelessSetup: 1 for auto, 2 for infrastructure, 3 for access point;
                    // any other value logs nothing.
                    case 1:
                        AlmManager.getInstance().setIntValue("CablelessNoConOKAuto", 1).flush();
                        break;
                    case 2:
                        AlmManager.getInstance().setIntValue("CablelessNoConOKInfra", 1).flush();
                        break;
                    case 3:
                        AlmManager.getInstance().setIntValue("CablelessNoConOkAP", 1).flush();
                        break;
                    default:
                        break;
                    }
                }

                @Override
                public void onSearchCancelled() {
                    //無線セットアップロック解除
                    if (cablelessLocked) {
                        // Reached after searcher.cancel from onPause or from the progress dialog
                        // listener; when onPause has already released the lock, only the progress
                        // reset has any effect.
                        ProcessingFlag.end();
                        cablelessLocked = false;
                    }

                    if (progressDialog != null) {
                        progressDialog.reset();
                    }
                }
            });
            // Starts the search for SSIDs beginning with this prefix, and the listener above
            // receives the found list, a failure or a cancel.
            this.searcher.start("Canon_ij_");
        }
    }

    /**
     * 無線接続処理系ハンドラ(Handlerからのメッセージを受け渡すメソッド).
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
            // A missing msg_status reads as 0, the success value, so a message without that key is
            // handled as a success.
            final int result = extra.getInt(
                    "msg_status",
                    0);

            // 処理結果を判別。
            switch (msg.what) {
            // What 0 answers startApSetup. Status 0 moves on to the version request, status 2 ends
            // quietly with the lock released, and any other status also shows the
            // not-in-setup-mode error.
            case 0:
                if ( result == 0 ) {
                    // Case 1 below handles the reply that carries msg_version.
                    this.setupCommand.requestVersion();
                } else if( result == 2 ){
                    progressDialog.reset();

                    //無線セットアップロック解除
                    if (cablelessLocked) {
                        ProcessingFlag.end();
                        cablelessLocked = false;
                    }
                } else {
                    progressDialog.reset();

                    //無線セットアップロック解除
                    if (cablelessLocked) {
                        ProcessingFlag.end();
                        cablelessLocked = false;
                    }

                    // エラーメッセージを表示
                    this.showErrorDialog(R.string.n114_9_not_cableless_setup_mode_atelier);
                }
                break;

            case 1:
                // Every status of what 1 ends this stage, so the progress and the lock are
                // released before the status is checked.
                progressDialog.reset();

                //無線セットアップロック解除
                if (cablelessLocked) {
                    ProcessingFlag.end();
                    cablelessLocked = false;
                }

                switch (result) {
                // Status 0 with msg_version of 768 or more is refused. For example, 767 goes on to
                // startSetupScreen, while 768 shows the not-supported error.
                case 0:

                    // プリンターのバージョンが対応外の場合、設定不可と判断する。
                    if (768 <= msg.getData().getInt(
                            "msg_version")) {
                        this.showErrorDialog(R.string.n67_20_setup_not_support);
                        break;
                    }
                    // 次の設定画面に進む.
                    this.startSetupScreen();
                    break;

                case 2:
                    // キャンセルされた場合、終了する.
                    finish();
                    break;

                // Status -3 means another client is setting the printer up; any status not listed
                // falls to the disconnect message.
                case -3:
                    // 他で設定中の為、設定不可.
                    this.showErrorDialog(R.string.n56_12_setup_send_setting_used);
                    break;

                default:
                    this.showErrorDialog(R.string.n56_11_setup_send_setting_disconnect);
                    break;
                }
                break;

            // What 8 only closes the progress; the lock and the rest of the state are left as they
            // are.
            case 8:
                // ダイアログを閉じる
                if (progressDialog != null) {
                    progressDialog.reset();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * セットアップタイプに応じた設定画面を開始する.
     */
    private void startSetupScreen() {
        // Nothing is opened when isActivityActive is false. ActivityHandler forwards messages
        // whatever the activity's state, so this is the only guard on this path.
        if (this.isActivityActive()) {
            // インテントを設定.
            final Intent intent = new Intent();
            // Model name and PDR are passed only when a model name came in, and pdr itself may
            // still be null.
            if (this.modelName != null) {
                intent.putExtra("params.PARAMS_MODELNAME",
                this.modelName);
                intent.putExtra("params.PARAMS_PDR",
                this.pdr);
            }

            // Type 1 with no earlier SSID goes to the direct screen after a yes/no confirmation,
            // and with an SSID it goes to the access point screen. Type 2 goes to the access point
            // screen with the SSID, and type 3 goes to the direct screen.
            switch (this.requestCode) {
            case 1: // AUTO
                // 接続中のアクセスポイントが無い場合は直接接続で設定
                if (targetAp == null) {
                    intent.setClass(this, IJPrinterSetupDirectActivity.class);
                    intent.putExtra("params.PARAMS_IS_AUTO_SETUP", true);

                    // Result 3 from the confirmation starts the direct screen. Result 8 while
                    // setup is busy cancels the setup and shows the processing dialog. Any other
                    // result starts nothing.
                    progressDialog.setConfirmDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            int resultStatus = progressDialog.getResult();
                            if (3 == resultStatus ) {
                                //直接接続設定画面へ移動
                                IJPrinterSetupActivity.this.startActivityForResult(intent, IJPrinterSetupActivity.this.requestCode);

                            } else if (8 == resultStatus
                                    && IJPrinterSetupActivity.this.setupCommand.isBusy()) {
                                //キャンセルが行われたら、再度非通知ダイアログを表示して終了待ち
                                IJPrinterSetupActivity.this.setupCommand.cancel();
                                IJPrinterSetupActivity.this.progressDialog.setProgressDismissListener(null);
                                IJPrinterSetupActivity.this.progressDialog.showProgressDialog(
                                        IJPrinterSetupActivity.this.getString(R.string.n24_3_msg_processing), false);
                            }
                        }
                    });
                    // 直接接続の確認ダイアログを表示
                    progressDialog.showYesNoDialog(null, getString(R.string.n114_13_msg_connect_directly));
                    // Returns early so the direct screen is started only from the confirmation
                    // listener and not by the call at the end of this method.
                    return;
                } else {
                    intent.setClass(this, IJPrinterSetupAPActivity.class);
                    intent.putExtra("params.PARAMS_IS_AUTO_SETUP", true);
                    intent.putExtra("params.PARAMS_TARGET_AP", targetAp);
                }
                break;

            case 2:
                // アクセスポイント接続で設定
                intent.setClass(this, IJPrinterSetupAPActivity.class);
                intent.putExtra("params.PARAMS_TARGET_AP", targetAp);
                break;

            case 3:
                // 直接接続で設定
                intent.setClass(this, IJPrinterSetupDirectActivity.class);
                break;

            default:
                // requestCode must already have been set to 1, 2 or 3 by the search callbacks
                // before this runs; any other value throws.
                throw new UnsupportedOperationException();
            }
            startActivityForResult(intent, this.requestCode);
        }
    }

    /**
     * エラーダイアログを生成、表示する.
     * @param id エラーダイアログに表示するメッセージリソースID
     */
    private void showErrorDialog(final int id) {
        // Shown only while isActivityActive is true. Pressing OK cancels a setup that is still
        // busy and covers the wait with a processing dialog whose dismiss listener was removed.
        if (this.isActivityActive()) {
            new AlertDialogBuilder(this).setMessage(
            id).setPositiveButton(R.string.n7_18_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                final int which) {
                    // 処理中の場合はキャンセルする
                    if (IJPrinterSetupActivity.this.setupCommand.isBusy()) {
                        IJPrinterSetupActivity.this.setupCommand.cancel();
                        IJPrinterSetupActivity.this.progressDialog.setProgressDismissListener(null);
                        IJPrinterSetupActivity.this.progressDialog.showProgressDialog(
                                IJPrinterSetupActivity.this.getString(R.string.n24_3_msg_processing), false);
                    }
                }
            }).create().show();
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stores the child's result for onPause, where RESULT_OK allows a busy setup to be
        // cancelled.
        this.resultCode = resultCode;
        switch(requestCode){
        case 1:
        case 2:
        case 3:
            // The wait dialog is created on the first result and reused for later ones.
            if (this.waitDialog == null) {
                this.waitDialog = DialogFactory.createProgressDialog(
                this, getString(R.string.n13_4_msg_wait),
                false);
            }
            // A child that did no setup returns RESULT_OK, because the direct screen sets it at
            // start and replaces it only on success. Here a busy setup is cancelled, and the wait
            // dialog will close with no further action.
            if (resultCode == RESULT_OK) {
                // ユーザによるキャンセルが行われた場合の処理
                if (this.setupCommand != null
                        && this.setupCommand.isBusy()) {
                    this.setupCommand.cancel();                 
                }
                // ダイアログを非表示にするだけ
                this.waitDialog.setOnDismissListener(null);
            } else {
                // UI上の設定処理完了時の処理
                this.waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Any other code is the setup type the child chose, for example 2 or 0
                        // from the direct screen. When the wait dialog closes, that code is
                        // returned as PARAMS_PRINTER_SETUP_TYPE together with the direct SSID and
                        // password when data exists, and the screen finishes with RESULT_OK. If
                        // the activity is not active at that moment, nothing is returned.
                        if (IJPrinterSetupActivity.this.isActivityActive()) {
                            // インテントを設定.
                            final Intent intent = new Intent();
                            // 親Activityに使用したAP設定種別を返す。
                            intent.putExtra("params.PARAMS_PRINTER_SETUP_TYPE",
                                    resultCode);
                            // データがnullでない場合、Direct経由で設定を行うActivityから渡されたキーを返す。
                            if (data != null){
                                intent.putExtra("params.PARAMS_DIRECT_SETUP_SSID",
                                        data.getStringExtra("params.PARAMS_DIRECT_SETUP_SSID"));
                                intent.putExtra("params.PARAMS_DIRECT_SETUP_PASSWORD",
                                        data.getStringExtra("params.PARAMS_DIRECT_SETUP_PASSWORD"));
                            }
                             // 設定完了の場合結果コードOKを返却.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }

            // 表示中でなければダイアログを表示
            if (!this.waitDialog.isShowing()) {
                // The dialog is shown only if it is not already showing, since the same instance
                // is reused for every result.
                this.waitDialog.show();
            }
            // 6秒待ってからダイアログを閉じる
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // After 6 × 1000 = 6000 ms, a background thread dismisses the wait dialog,
                    // which runs whichever dismiss listener was set above.
                    NetUtils.sleepMillis(6 * 1000);
                    if (IJPrinterSetupActivity.this.waitDialog != null) {
                        IJPrinterSetupActivity.this.waitDialog.dismiss();
                    }
                }
            }).start();

            break;
        default:
            break;
        }
    }
}

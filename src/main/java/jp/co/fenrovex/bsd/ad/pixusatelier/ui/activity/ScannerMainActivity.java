/*
 * Runs the scan-settings top screen for the device that PrinterManager reports as current.
 * onCreate inflates the layout, enables NFC scanning and opens the device search screen when no
 * device is selected. refreshScannerInfo, run from onRegistrationChecked, re-reads the current
 * device into the shared fields device and printer2. From those fields it fills the device name,
 * three setting buttons, the NFC hint area and the scan button. The scan button chooses one of
 * several connection paths before startScanScreen launches the scan activity. Managed dialogs are
 * built by id in onCreateDialog. onPrepareDialog calls resetNfcScan before each one is shown, and
 * most dismiss listeners call enableNfcScan, so the two calls bracket each dialog.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;

/**
 * <pre>
 * スキャン設定Atelier画面のアクティビティ
 * </pre>
 */
@SuppressWarnings("deprecation")
public class ScannerMainActivity extends NfcBaseActivity {

    /** 通信失敗ダイアログ */
    private static final int DIALOG_INACCESSIBLE = 2;

    /**
     * 【変数宣言】選択中の機器
     */
    private DeviceInfo device;

    /**
     * 【変数宣言】制御用変数<br>
     * [変数名], [概要]のリストで記載
     */
    /** NFCからの再接続かを判断する変数 */
    private boolean isReConnect = false;

    /**
     * 【変数宣言】<br>
     * [変数名], [概要]のリストで記載
     */
    /** NFC説明表示領域 */
    private LinearLayout nfcMsgArea;
    /** NFC有効状態保持 */
    private boolean isEnableNfc;
    /** NFC説明表示のフェードイン制御値 */
    private int transactionNfc = 1000;
    /** 選択中のプリンター設定 */
    private PrinterSettings printer2 = null;

    /**
     * 待機ダイアログ用ハンドラ
     */
    Handler uiHandler = new Handler();

    /**
     * 【関数宣言】startScanScreen<br>
     * <pre>
     * 画面スキャンの開始を行う
     * </pre>
     * 
     * @param scanner
     *            　設定対象の機器
     * @return なし
     */
    private void startScanScreen(DeviceInfo scanner) {
        // The scanner argument does not reach the intent; only the target class and any share data
        // are set.
        Intent intent = new Intent(this, IJScanningActivity.class);
        // When the screen was opened through a share, the incoming action, MIME type and extras
        // are copied so IJScanningActivity receives the shared content. That launch uses request
        // code 3 so a result comes back, while a plain launch expects none.
        if (super.isShareFlag()) {
            Intent shareIntent = getIntent();
            intent.setAction(shareIntent.getAction());
            intent.setType(shareIntent.getType());
            Bundle bundle = shareIntent.getExtras();
            // getExtras returns null when the share intent carries no extras, so putExtras is
            // skipped in that case.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, 3);
        } else {
            startActivity(intent);
        }
    }

    /**
     * 【関数宣言】setupFunctionButton<br>
     * <pre>
     * スキャン設定ボタンの設定を行う
     * </pre>
     * 
     * @param button
     *            対象ボタンオブジェクト
     * @param category
     *            機能カテゴリコード
     * @param menuname
     *            　設定値文字列
     * @return なし
     */
    private void setupFunctionButton(LinearLayout button, final int category, String menuname) {
        // The three views are looked up inside the given button layout, so each button layout must
        // contain itemName, elementName and arrowIcon.
        TextView itemname = null; // 機能名テキスト
        TextView elementname = null; // 設定値テキスト
        ImageView arrow = null; // 矢印アイコン
        // The button is made visible and enabled before the category is checked, so an unknown
        // category still leaves a visible button with no label or click handler.
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        itemname = (TextView) button.findViewById(R.id.itemName);
        elementname = (TextView) button.findViewById(R.id.elementName);
        arrow = (ImageView) button.findViewById(R.id.arrowIcon);

        // ボタン項目表示文字列
        switch (category) {
        // 「用紙サイズ」の設定変更
            case 100:
                itemname.setText(this.getString(R.string.n1005_5_document_size));
                break;
            // 「スキャン種類」の設定変更
            case 101:
                itemname.setText(this.getString(R.string.n23_3_document));
                break;
            // 「カラー」の設定変更
            case 103:
                itemname.setText(this.getString(R.string.n23_4_color));
                break;
            // Any category other than 100, 101 or 103 logs and returns before the value text,
            // arrow or click handler is set.
            default:
                Logger.error("");
                return;
        }

        // The value text, the arrow and the click handler are set together only when the value
        // view is found; otherwise the error is logged and the button keeps no handler.
        if (elementname == null) {
            Logger.error("");
        } else {
            /* 設定値文字列の設定 */
            elementname.setText(menuname);
            /* 矢印アイコンの表示 */
            arrow.setVisibility(View.VISIBLE);
            /* クリックリスナを設定 */
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // device is read when the click happens, not when the listener was built, so a
                    // later refresh or connection result changes what the click sees. With no
                    // device, dialog 12 (the select-printer error built in onCreateDialog) is
                    // shown.
                    if (device == null) {
                        showDialog(12);
                    } else {
                        // 設定変更画面へ遷移
                        Intent intent = new Intent(ScannerMainActivity.this, PreferActivity.class);
                        // Uses the same function flag value, 1, that handleNfcIntent adds. Category
                        // is 100, 101 or 103, taken from the switch above.
                        intent.putExtra("params.FLG_FUNCTION", 1);
                        intent.putExtra("params.SELECT_SETTING_TYPE", category);
                        // Request code 2 is used; onActivityResult here only forwards results to
                        // the base class.
                        startActivityForResult(intent, 2);
                    }
                }
            });
        }
    }

    /**
     * 【関数宣言】openSearch<br>
     * <pre>
     * スキャン対象機器の選択画面への遷移を行う
     * </pre>
     * 
     * @return なし
     */
    private void openSearch(boolean isRestart) {
        // スキャナー選択画面へ遷移
        Intent searchIntent = new Intent(this, SearchActivity.class);
        // Both callers, the change-scanner button and onCreate when no device is selected, reach
        // this launch with request code 1.
        startActivityForResult(searchIntent, 1);
    }

    /**
     * 【関数宣言】refreshScannerInfo<br>
     * <pre>
     * スキャン設定TOP画面更新処理
     * </pre>
     * 
     * @return なし
     */
    private void refreshScannerInfo() {
        // The current device is fetched again on every refresh, so changes made in other screens
        // show up here. printer2 is the same object as device when it is a PrinterSettings, and
        // null otherwise.
        PrinterManager pm = new PrinterManager(ScannerMainActivity.this);
        device = pm.getCurrentPrinter();
        this.printer2 = (device instanceof PrinterSettings) ? (PrinterSettings) device : null;

        // Every refresh sets isEnableNfc back to true, so a hint dismissed by tapping stays hidden
        // only until the next refresh.
        isEnableNfc = true;
        TextView nfcMessage = (TextView) nfcMsgArea.findViewById(R.id.nfc_msg);
        // An AP-mode value of 2 gets the same no-printer text as having no PrinterSettings at all;
        // every other value gets the scan touch text.
        if (printer2 == null) {
            nfcMessage.setText(R.string.n69_25_nfctouch_scan_noprinter);
        } else {
            if (printer2.getSettingByApMode() == 2) {
                nfcMessage.setText(R.string.n69_25_nfctouch_scan_noprinter);
            } else {
                nfcMessage.setText(R.string.n69_4_nfctouch_scan);
            }
        }
        // Tapping the hint hides it and clears isEnableNfc, which onRegistrationChecked checks
        // before fading the hint in.
        nfcMsgArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nfcMsgArea.setVisibility(View.GONE);
                isEnableNfc = false;
            }
        });

        /* 各設定値 */
        String noneLabel = getString(R.string.n32_1_none);

        /* プリンタ名 */
        TextView scannername = (TextView) findViewById(R.id.scannerName);
        String scannername_ = null;
        // With no device the name label shows the same "none" text used for the setting values.
        if (device != null) {
            scannername_ = device.getModelName();
        } else {
            scannername_ = noneLabel;
        }
        scannername.setText(scannername_);

        /* スキャン設定A */
        LinearLayout btnFunc1 = (LinearLayout) findViewById(R.id.btn_Func1);
        /* スキャン設定B */
        LinearLayout btnFunc2 = (LinearLayout) findViewById(R.id.btn_Func2);
        /* スキャン設定C */
        LinearLayout btnFunc3 = (LinearLayout) findViewById(R.id.btn_Func3);

        // scanType stays 0 when printer2 is null, so the switch takes case 0. The default branch,
        // which calls methods on printer2, is therefore reached only with a printer. A printer
        // whose duplex type is 0 also takes case 0.
        int scanType = 0;
        if (printer2 != null) {
            scanType = printer2.getDuplexType();
        }
        // 機器ごとの対応を実施
        switch (scanType) {
        // 設定値なし
            case 0:
                // Button order is document type (101), colour (103), then size (100). Both
                // branches keep this order, and each label here is the "none" text.
                setupFunctionButton(btnFunc1, 101, noneLabel);
                setupFunctionButton(btnFunc2, 103, noneLabel);
                setupFunctionButton(btnFunc3, 100, noneLabel);
                break;
            // 機器の設定値を表示
            default:
                // Each stored setting is an index that ResourceArrays turns into its display
                // label. For example, getScanType's value picks the document-type label through
                // getStyleTypeAt.
                int a = printer2.getScanType();
                String scan_setting_a = ResourceArrays.getStyleTypeAt(this, a);
                setupFunctionButton(btnFunc1, 101, scan_setting_a);
                int b = printer2.getScanColor();
                String scan_setting_b = ResourceArrays.getColorAt(this, b);
                setupFunctionButton(btnFunc2, 103, scan_setting_b);
                int c = printer2.getScanBook();
                String scan_setting_c = ResourceArrays.getSizeAt(this, c);
                setupFunctionButton(btnFunc3, 100, scan_setting_c);
                break;
        }
        // 「スキャン開始」ボタン

        TextView scanbtn = (TextView) findViewById(R.id.btnScan);
        // The scan button is disabled when printer2 is null, so its click handler runs only after
        // a refresh that found a PrinterSettings.
        scanbtn.setEnabled(printer2 != null);
        // 「スキャン開始」ボタンのクリック処理
        scanbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning goes ahead when Wi-Fi is on or the printer has an AP SSID; in every
                // other case the Wi-Fi disconnected dialog is shown instead.
                if (WifiHelper.isWifiEnabled(ScannerMainActivity.this)
                        || printer2.getApInfoSsid() != null) {
                    PrinterSettings scanner = null;
                    // In refreshScannerInfo this is the same object as printer2, and the button is
                    // enabled only when printer2 is set. A printer from connectToPrinter can
                    // replace it after that.
                    scanner = (PrinterSettings) device;

                    // AP-mode value 2 never connects from here; it only shows an NFC dialog. That
                    // is dialog 5 when NFC is on, or dialog 6 or 7 when NFC is off.
                    if (scanner.getSettingByApMode() == 2) {
                        boolean isNFCEnabled = true;
                        try {
                            // If the NFC check throws, isNFCEnabled keeps its starting value true,
                            // and dialog 5 is shown.
                            isNFCEnabled = DeviceSettingsHelper
                                    .isNfcEnabled(ScannerMainActivity.this);
                        } catch (Exception e) {
                            // 何もしない
                        }
                        if (!isNFCEnabled) {
                            // Dialog 6 offers to open the NFC settings screen and is used only
                            // when that screen exists; dialog 7 is the plain OK version.
                            if (DeviceSettingsHelper.hasSettingsActivity(ScannerMainActivity.this, 2)) {
                                /** NFC案内OKダイアログ */
                                showDialog(6);
                            } else {
                                /** NFC案内OKダイアログ（メニュー非表示版） */
                                showDialog(7);
                            }
                        } else {
                            showDialog(5);
                        }

                    } else if (scanner.getConnectionType() == 2) {
                        // For connection type 2 the connected printer replaces device before the
                        // scan screen starts. A null result only logs, and device keeps its old
                        // value.
                        connectToPrinter(device, new PrinterSelectedListener() {
                            @Override
                            public void onPrinterResult(PrinterSettings printer, boolean connected) {
                                if (printer == null) {
                                    Logger.error("");
                                } else {
                                    device = printer;
                                    startScanScreen(device);
                                }
                            }
                        }, true, true);
                    } else if (scanner.getApInfoSsid() != null) {
                        // When an AP SSID is present, the connection runs asynchronously. A null
                        // result shows the connection-failed dialog. A success starts scanning
                        // with the returned printer but does not store it in device.
                        connectPrinterAsync(scanner, new PrinterSelectedListener() {
                            @Override
                            public void onPrinterResult(PrinterSettings printer, boolean connected) {
                                if (printer == null) {
                                    // 通信失敗ダイアログ表示
                                    showDialog(DIALOG_INACCESSIBLE);
                                } else {
                                    startScanScreen(printer);
                                }
                            }
                        });
                    } else {
                        // With none of the special cases, the scan screen starts at once with the
                        // current device and no connection step.
                        startScanScreen(device);
                    }
                } else {
                    // This dialog is shown directly rather than through showDialog, so
                    // onPrepareDialog does not run for it. resetNfcScan is therefore called here
                    // after show, and the dismiss listener re-enables NFC scanning.
                    AlertDialog alertDialog = DialogFactory.createWifiDisconnectedDialog(ScannerMainActivity.this,
                            false, false, false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            enableNfcScan();
                        }
                    });
                    alertDialog.show();
                    resetNfcScan();
                    return;
                }
            }
        });
    }

    /**
     * 【関数宣言】onCreateOptionsMenu<br>
     * <pre>
     * オプションメニューを非表示にする
     * </pre>
     * 
     * @param menu
     *            メニューオブジェクト
     * @return 常にfalse
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * 【関数宣言】onRegistrationChecked<br>
     * <pre>
     * WIFIクローズ後の処理を行う
     * </pre>
     * 
     * @return なし
     */
    @Override
    public void onRegistrationChecked() {
        // TOP画面更新
        refreshScannerInfo();

        // 表示を停止
        nfcMsgArea.setVisibility(View.GONE);
        // Any exception from the NFC capability check or the fade is swallowed, and the hint area
        // stays hidden.
        try {
            // NFC対応端末かを判断し、対応端末のみ処理を行う。
            if (super.canUseNfc(this)) {
                // refreshScannerInfo has just set isEnableNfc to true. Tapping the area to hide it
                // therefore only lasts until the next refresh.
                if (isEnableNfc) {
                    // The first fade-in uses the starting transactionNfc of 1000. Setting it to 0
                    // means later showings in the same activity pass 0 to fadeIn.
                    nfcMsgArea.setVisibility(View.VISIBLE);
                    ViewUtils.fadeIn(nfcMsgArea, transactionNfc);
                    transactionNfc = 0;
                }
            }
        } catch (Exception e) {
            // 何もしない
        }

        // The second refresh rebuilds the same views once the NFC hint has been handled. It also
        // sets isEnableNfc to true again.
        refreshScannerInfo();
    }

    /**
     * 【関数宣言】handleNfcIntent<br>
     * <pre>
     * 引き継ぎIntentにスキャン機能の情報を追加する
     * </pre>
     * 
     * @param intent
     *            引き継ぎIntent
     * @return なし
     */
    @Override
    public void handleNfcIntent(Intent intent) {
        // スキャン機能フラグ追加
        intent.putExtra("params.FLG_FUNCTION", 1);
        // The stored "NFCSC" value and the function-flag extra are both set before the base class
        // processes the intent, so its handling can see either.
        AlmManager.getInstance().setIntValue("NFCSC", 1).flush();
        super.handleNfcIntent(intent);
    }

    /**
     * 【関数宣言】createConnectIntent<br>
     * <pre>
     * 選択中のスキャナーに応じた遷移先でスキャン画面を起動する
     * </pre>
     * 
     * @param device
     *            選択機器オブジェクト
     * @param module
     *            識別モジュールコード
     * @param mode
     *            アクティビティ遷移モード
     * @param activityClass
     *            次アクティビティクラス
     * @param printerSetting
     *            プリンター設定
     * @return 起動したIntent
     */
    @Override
    public Intent createConnectIntent(jp.co.fenrovex.bsd.ad.sdk.extension.connect.DeviceInfo device,
            int module, int mode, Class<?> activityClass, PrinterSettings printerSetting) {
        // 選択済みスキャナー取得
        PrinterManager pm = new PrinterManager(this);
        // The selected device is looked up again from PrinterManager rather than read from the
        // device field, so a replacement set by connectToPrinter does not affect this choice.
        DeviceInfo selectedDevice = pm.getCurrentPrinter();

        PrinterSettings selectedScanner = null;
        if (selectedDevice instanceof PrinterSettings) {
            selectedScanner = (PrinterSettings) selectedDevice;
        }
        // 選択済みスキャナーと対象機器が一致する場合はスキャン実行画面へ直接遷移する
        if (selectedScanner != null && selectedScanner.supportsCategory(3)
                && (NetUtils.macEquals(selectedScanner.getMacBytes(), device.macAddress)
                        || NetUtils.macEquals(selectedScanner.getMacBytes(), device.macAddressWireless)
                || NetUtils.macEquals(selectedScanner.getMacBytes(), device.macAddressBt))) {
            // The intent goes straight to IJScanningActivity only when the selected scanner
            // supports category 3 and its MAC equals the target's macAddress, macAddressWireless
            // or macAddressBt. In every other case it goes to IJScanSettingActivity, and the
            // activityClass passed in is always overwritten.
            activityClass = IJScanningActivity.class;
        } else {
            activityClass = IJScanSettingActivity.class;
        }

        // The intent built by the base class is started here with request code 0 and also returned
        // to the caller.
        Intent intent = super.createConnectIntent(device, module, mode, activityClass, printerSetting);
        startActivityForResult(intent, 0);
        return intent;
    }

    /**
     * 【関数宣言】onActivityResult<br>
     * <pre>
     * 遷移先アクティビティからの結果を受け取る
     * </pre>
     * 
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param data
     *            結果Intent
     * @return なし
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 0 to 3 used in this class get no local handling beyond the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 【関数宣言】onAttachedToWindow<br>
     * <pre>
     * ウィンドウのピクセルフォーマットを設定する
     * </pre>
     * 
     * @return なし
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window format is set once the window is attached, after the base class has handled
        // the attach.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * 【関数宣言】onCreate<br>
     * <pre>
     * 画面の初期生成処理を行う
     * </pre>
     * 
     * @param savedInstanceState
     *            セーブ状態保持インスタンス
     * @return なし
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom-title feature is requested before super.onCreate and setContentView, because
        // Android only accepts window feature requests before content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_scan_atelier);
        isReConnect = false;
        // NFC scanning is enabled from the start; dialogs later switch it through resetNfcScan and
        // enableNfcScan.
        super.enableNfcScan();

        // タイトルバー生成と初期化
        String str = getString(R.string.n23_1_scan_setting);
        // The title text is passed to setTitleWithButtons, which needs the custom-title feature
        // requested above.
        setTitleWithButtons(str);

        // <スキャナ選択領域設定>
        // スキャナ選択領域表示
        LinearLayout scannername_layout = (LinearLayout) findViewById(R.id.scannerNameArea);
        scannername_layout.setVisibility(View.VISIBLE);
        // <スキャナ切り替えボタン設定>
        // スキャナ切り替えボタン生成
        ImageView changescanner = (ImageView) findViewById(R.id.btnChangeScanner);
        // スキャナ切り替えボタン押下時イベント定義
        changescanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(false);
            }
        });

        // Must be assigned before refreshScannerInfo or onRegistrationChecked runs, because both
        // dereference it.
        nfcMsgArea = (LinearLayout) findViewById(R.id.nfc_msgArea);

        // 画面項目設定
        PrinterManager pm = new PrinterManager(this);
        // device is read here only to decide on the search screen; the views are filled later by
        // refreshScannerInfo.
        device = pm.getCurrentPrinter();

        // With no selected device, the search screen opens right away with request code 1.
        if (device == null) {
            // 機器未選択時は選択画面へ遷移
            openSearch(true);
        }
    }

    /**
     * 【関数宣言】onCreateDialog<br>
     * <pre>
     * スキャン設定画面で表示するダイアログを生成する
     * </pre>
     * 
     * @param id
     *            ダイアログ種別識別ID
     * @return 生成ダイアログオブジェクト
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The base dialog for the id is kept for any id not handled here. Through the default case
        // it also gets the shared dismiss listener.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_INACCESSIBLE:
                // OKボタン
                dialog = new AlertDialogBuilder(this)
                        .setMessage(R.string.n69_6_failed_connect)
                        .setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK only closes the dialog; its dismissal then re-enables NFC
                                // scanning through the shared listener below.
                                return;
                            }
                        })
                        .create();
                break;


            // Dialog 5 is the NFC-touch prompt shown when an AP-mode printer is selected and NFC
            // is already on.
            case 5:
                // NFC有効時のダイアログ
                dialog = DialogFactory.createMessageDialog(this,
                        getString(R.string.n110_9_nfc_prompt_touch));
                break;
            case 6:
                // OKボタン
                dialog = DialogFactory.createYesNoCallbackDialog(this, null,
                        getString(R.string.n110_11_nfc_enable_msg_ap_printer),
                        new ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                // Confirming opens settings screen 2 (NFC), the same id passed to
                                // hasSettingsActivity.
                                openNetworkSettings(2);
                            }
                        });
                break;
            // Dialog 7 only informs the user, because no settings screen is available for it.
            case 7:
                dialog = DialogFactory.createOkDialog(this, null,
                        getString(R.string.n110_12_nfc_enable_msg_ap_printer_no_link));
                break;
            // Dialog 12 is shown when a setting button is tapped without a selected device.
            case 12:// デバイス情報なし
                dialog = new AlertDialogBuilder(this)
                        .setTitle(R.string.n13_2_error_select_printer)
                        .setMessage(R.string.n13_3_msg_cant_set_printer)
                        .setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                break;
            // Dialog 13 is not requested anywhere else in this class; it can only come from a
            // showDialog call elsewhere.
            case 13:// アプリケーションエラー
                // OKボタン
                dialog = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error),
                        getString(R.string.n17_11_msg_app_error));
                break;
            case 14:
                // Dialog 14 returns early so it keeps its own dismiss listener instead of the
                // shared one added below.
                dialog = DialogFactory.createPollingWaitDialog(this, 6000, uiHandler, null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // isReConnect is cleared once it has been used. NFC scanning is re-enabled
                        // only when createRegisterDialog returns null, so when a register dialog
                        // is created the call is skipped here.
                        if (isReConnect) {
                            isReConnect = false;
                            if (createRegisterDialog() == null) {
                                enableNfcScan();
                            }
                        } else {
                            enableNfcScan();
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        // Every other non-null dialog, including those from the base class, re-enables NFC
        // scanning when dismissed.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    enableNfcScan();
                }
            });
        }
        return dialog;
    }

    /**
     * 【関数宣言】onPrepareOptionsMenu<br>
     * <pre>
     * オプションメニューの表示制御を行う
     * </pre>
     * 
     * @param menu
     *            　メニューオブジェクト
     * @return 常にfalse
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false here as well keeps the options menu from being prepared for display.
        return false;
    }


    /**
     * 【関数宣言】onPrepareDialog<br>
     * <pre>
     * ダイアログ表示前の処理を行う<br>
     * 継承クラスのonPrepareDialogメソッドも実行されるようにする
     * </pre>
     * 
     * @param id
     *            　イベントID
     * @param dialog
     *            ダイアログオブジェクト
     * @return なし
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first. resetNfcScan then runs each time a managed
        // dialog is about to be shown, which pairs with the enableNfcScan calls in the dismiss
        // listeners.
        super.onPrepareDialog(id, dialog);
        resetNfcScan();
    }
}

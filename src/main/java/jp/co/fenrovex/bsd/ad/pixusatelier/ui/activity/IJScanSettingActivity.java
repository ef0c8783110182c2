/*
 * Shows three scan settings (document type, color and size) for the printer that PrinterStore
 * selects, and lets the user change each one through a single-choice dialog. onCreate checks
 * storage and loads the PrinterSettings. onResume then rebuilds the list from those settings. A
 * row click opens the dialog whose id matches the row, and a pick writes the value back, saves it
 * with nfcflag and updates that row's text. When the NFC flag is set, a scan button starts
 * IJScanningActivity and forwards its result to this screen's caller, and onPause can start a
 * print flow and close the screen.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.SettingListAdapter;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;

public class IJScanSettingActivity extends NfcBaseActivity2 {

    /**
     * Created in onCreate only after the storage check passes; every dialog pick saves through it.
     */
    private PrinterStore printerManager;
    /**
     * Result of selectPrinter(nfcflag), read by the list and the dialogs and changed in place by
     * the dialog handlers; it stays null if the storage check failed or no printer was found.
     */
    private PrinterSettings printerSettings;
    /**
     * Rebuilt on every onResume; the dialog handlers write to positions 0, 1 and 2, so the row
     * order in onResume must match SCANSET_A to SCANSET_C.
     */
    private SettingListAdapter adapter5;
    /**
     * Read from isNfcFlag() in onCreate; it decides whether the scan button is shown and whether
     * onPause starts the print flow.
     */
    private boolean is_nfcflag;
    /**
     * Read from isActiveNfc() in onCreate and passed on to startPrint in onPause.
     */
    private boolean isUsbActive;
    /**
     * Copy of is_nfcflag that is passed to selectPrinter and to every savePrinter call.
     */
    private boolean nfcflag;

    /**
     * These ids serve as dialog ids, list row ids and adapter positions for the three settings at
     * once.
     */
    protected static final int SCANSET_A = 0;
    protected static final int SCANSET_B = 1;
    protected static final int SCANSET_C = 2;

    /**
     * These dialog ids lie outside 0 to 2, so showDialog never confuses them with the settings
     * dialogs.
     */
    private static final int DIALOG_STORAGE_ERROR = 6;
    private static final int DIALOG_NOT_SUPPORT = 7;
    private static final int DLG_APP_ERROR = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is used only by the scan button; the scan screen's result code and data
        // are passed to this screen's caller, and the screen closes.
        switch (requestCode) {
            case 0: // スキャン画面
                setResult(resultCode, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit window format with 8 bits each for red, green, blue and alpha.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android accepts window features only before content is added, so this request must come
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ij_scan_setting);
        setTitleOnly(getString(R.string.n23_1_scan_setting));

        is_nfcflag = isNfcFlag();
        isUsbActive = isActiveNfc();

        TextView textview = (TextView) findViewById(R.id.msg_scanbtn);
        TextView scanbtn = (TextView) findViewById(R.id.btnScan);
        // Without the NFC flag both the hint text and the scan button are hidden, so the scan
        // screen can be started only in NFC mode.
        if (is_nfcflag) {
            textview.setVisibility(View.VISIBLE);
            scanbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = createIntent(IJScanningActivity.class);
                    startActivityForResult(i, 0);
                }
            });
        } else {
            textview.setVisibility(View.GONE);
            scanbtn.setVisibility(View.GONE);
        }

        nfcflag = is_nfcflag;

        // If storage is unavailable, the storage error dialog is shown and the printer is not
        // loaded, which leaves printerManager and printerSettings null.
        boolean ret = MediaTypeChecker.ensureStorage(this);
        if (!ret) {
            // ストレージアクセス不可
            Logger.error("");
            showDialog(DIALOG_STORAGE_ERROR);
        }
        else
        {
            printerManager = new PrinterStore(this);
            printerSettings = printerManager.selectPrinter(nfcflag);
            // A null printer shows the app error dialog; dismissing it ends the screen with
            // RESULT_OK and no data.
            if (printerSettings == null) {
                // プリンタ情報が取得できない場合はエラー
                Logger.error("");
                showDialog(DLG_APP_ERROR);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts from the superclass result, so any id without a case in the switch returns what
        // the base class builds.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            // Preselects the stored index. A pick stores the index, saves it with nfcflag, sets
            // row 0's secondary text from the same index and closes the dialog. For example,
            // picking the second entry stores 1, and row 0 then shows getStyleTypeAt(this, 1).
            // Cancel changes nothing.
            case SCANSET_A: { // 原稿種類
                dialog = new AlertDialogBuilder(this)
                        .setSingleChoiceItems(
                                ResourceArrays.getStyleTypes(this),
                                printerSettings.getScanType(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        printerSettings.setScanType(which);
                                        printerManager.savePrinter(printerSettings, nfcflag);

                                        adapter5.setSecondaryText(0, ResourceArrays.getStyleTypeAt(
                                                IJScanSettingActivity.this, printerSettings.getScanType()));
                                        adapter5.refresh();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(R.string.n6_3_cancel, null)
                        .create();
                break;
            }
            // Same flow for color, updating row 1.
            case SCANSET_B: { // 色合い
                dialog = new AlertDialogBuilder(this)
                        .setSingleChoiceItems(
                                ResourceArrays.getColorTypes(this),
                                printerSettings.getScanColor(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        printerSettings.setScanColor(which);
                                        printerManager.savePrinter(printerSettings, nfcflag);

                                        adapter5.setSecondaryText(1, ResourceArrays.getColorAt(
                                                IJScanSettingActivity.this, printerSettings.getScanColor()));
                                        adapter5.refresh();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(R.string.n6_3_cancel, null)
                        .create();
                break;
            }
            // Same flow for size through getScanBook and setScanBook, updating row 2.
            case SCANSET_C: { // 原稿サイズ
                dialog = new AlertDialogBuilder(this)
                        .setSingleChoiceItems(
                                ResourceArrays.getSizeNames(this),
                                printerSettings.getScanBook(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        printerSettings.setScanBook(which);
                                        printerManager.savePrinter(printerSettings, nfcflag);

                                        adapter5.setSecondaryText(2, ResourceArrays.getSizeAt(
                                                IJScanSettingActivity.this, printerSettings.getScanBook()));
                                        adapter5.refresh();
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(R.string.n6_3_cancel, null)
                        .create();
                break;
            }
            // OK finishes the screen without setting a result.
            case DIALOG_STORAGE_ERROR: {
                // ストレージ不可エラーダイアログ
                dialog = new AlertDialogBuilder(this)
                        .setTitle(R.string.n28_2_err_storage)
                        .setMessage(R.string.n28_6_msg_err_storage_access)
                        .setPositiveButton(R.string.n7_18_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                break;
            }
            case DLG_APP_ERROR: {
                // プリンタ情報取得失敗時アプリエラーダイアログ
                dialog = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error),
                        getString(R.string.n17_11_msg_app_error));
                // The listener runs on every dismissal, through OK or otherwise, so the screen
                // ends whenever this dialog goes away.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK, (Intent) null);
                        finish();
                    }
                });
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onPause() {
        // Only in NFC mode, and only while isActivityStarted() is false, does pausing end this
        // screen; in every other case the method only calls super.
        if (is_nfcflag) {
            if (!isActivityStarted()) {

                // When the screen is already finishing, the toast and print flow are skipped, but
                // finish is still called below.
                if (!isFinishing()) {
                    ViewUtils.showToast(getApplicationContext(), R.string.n63_2_scanning_interrupt);

                    PrintFlowHelper helper = new PrintFlowHelper(this);
                    Handler activityHandler = new Handler();
                    PrinterSettings currentPKey = printerSettings;

                    // Passes the current settings and isUsbActive to the print flow; onFinish
                    // calls ProcessingGate.leave() whatever the result.
                    helper.startPrint(activityHandler, currentPKey, true, isUsbActive, true, false,
                            new PrintFlowHelper.PrintCallback() {
                                @Override
                                public void onStart() {
                                    Logger.debug("==================" + getLocalClassName()
                                            + " " + "mHandoverOff.start ");
                                }
                                @Override
                                public void onFinish(boolean result) {
                                    ProcessingGate.leave();
                                }
                            });
                }

                finish(); // アクティビティ終了

            }
        }
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Removing the managed settings dialog means the next showDialog for that id calls
        // onCreateDialog again, so the preselected item follows the latest saved value; an
        // IllegalArgumentException from removeDialog is only logged.
        switch (id) {
            case SCANSET_A:
            case SCANSET_B:
            case SCANSET_C:
                try {
                    removeDialog(id);
                } catch (IllegalArgumentException e) {
                    Logger.error(e.toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the screen before printerSettings is used when the base-class check says the
        // selected printer is no longer current.
        if (!isTargetPrinterCurrent(printerSettings, printerManager, is_nfcflag)) {
            finish();
            return;
        }

        // A new adapter on each resume picks up values that were saved in the meantime.
        adapter5 = new SettingListAdapter(this, false);

        String noneText = getString(R.string.n32_1_none);

        // One decoded bitmap is shared as the icon of all three rows.
        Bitmap iconbase = BitmapFactory.decodeResource(
                getResources(), R.drawable.id1001_04_1);

        // Duplex types 1 to 3 show the stored values, 0 shows the none text in all three rows, and
        // any other value adds no rows.
        switch (printerSettings.getDuplexType()) {
            case 1:
            case 2:
            case 3:
                adapter5.addItem(iconbase,
                        getString(R.string.n23_3_document),
                        ResourceArrays.getStyleTypeAt(this, printerSettings.getScanType()));
                adapter5.addItem(iconbase,
                        getString(R.string.n23_4_color),
                        ResourceArrays.getColorAt(this, printerSettings.getScanColor()));
                adapter5.addItem(iconbase,
                        getString(R.string.n23_5_size_platen_short),
                        ResourceArrays.getSizeAt(this, printerSettings.getScanBook()));
                break;
            case 0:
                adapter5.addItem(iconbase,
                        getString(R.string.n23_3_document),
                        noneText);
                adapter5.addItem(iconbase,
                        getString(R.string.n23_4_color),
                        noneText);
                adapter5.addItem(iconbase,
                        getString(R.string.n23_5_size_platen_short),
                        noneText);
                break;
            default:
                break;
        }

        ListView list5 = (ListView) findViewById(R.id.settinglist);
        list5.requestFocus();
        list5.setAdapter(adapter5);
        list5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the row id, not the position; ids 0 to 2 open the settings dialog
                // with the same id.
                switch ((int) id) {
                    case SCANSET_A: // 原稿種類
                    case SCANSET_B: // 色合い
                    case SCANSET_C: // 原稿サイズ
                        int dialogId = (int) id;
                        // With duplex type 0, DIALOG_NOT_SUPPORT is shown instead, so the settings
                        // can't be changed in that mode.
                        if (printerSettings.getDuplexType() == 0) {
                            // 設定できないモードでは「非対応」ダイアログ表示
                            dialogId = DIALOG_NOT_SUPPORT;
                        }
                        showDialog(dialogId);
                        break;
                    default:
                        Logger.error("");
                        break;
                }
            }
        });
    }
}

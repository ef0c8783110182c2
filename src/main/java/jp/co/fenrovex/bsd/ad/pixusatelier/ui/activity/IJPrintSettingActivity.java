/*
 * Shows the print settings for one stored printer (copies, size, media and border) and saves each
 * change back through PrinterStore. It then either opens IJPrintingActivity or runs a
 * PrintJobRunner job. onCreate reads the intent extras and may take the ProcessingFlag lock. It
 * then loads the printer and its three Choice lists, and either builds the settings screen or, for
 * print target 4, starts the automatic print at once. Managed dialogs keyed by the DIALOG_
 * constants carry the flows. The choice dialogs write a selected index and call
 * refreshSettingList(true), and the dismiss handler of the progress dialog branches on the job
 * result. holdsAppLock records whether the lock was taken, so the back key, finish or onDestroy
 * can release it.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingFlag;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ProcessingGate;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PrintFlowHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.SettingListAdapter;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.AutoPrintOptions;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintJobRunner;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings.Choice;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;

/**
 * Uses NfcBaseActivity2 helpers such as isUseTempSettings, isNfcFlag, isActiveNfc,
 * getAutoSettings, createIntent, setTitleOnly, isConnectedTo and isTargetPrinterCurrent, which it
 * calls without qualification.
 */
public class IJPrintSettingActivity extends NfcBaseActivity2 {
    /** 印刷する画像のリスト. */
    private ArrayList<ImageData> imageData = null;
    /**
     * Set from isNfcFlag(). When true, onPause hands the print over and finishes, and onResume
     * passes it to isTargetPrinterCurrent.
     */
    private boolean needsHandover;
    /**
     * Set from isActiveNfc(). It is passed to PrintFlowHelper.startPrint in onPause, and when true
     * it makes DIALOG_PRINT_GUIDE show the plain connection-failure message.
     */
    private boolean isOffline;
    /** コンテンツの位置を揃える. */
    private boolean contentsAlignment;
    /** 自動印刷設定. 指定がなければnull. */
    private AutoPrintOptions extensionInf;
    /** 印刷対象. */
    private int printTarget2;
    /** 自動印刷設定から取得したモード. */
    private int autoPrintMode;

    /**
     * onPrepareDialog removes ids 0, 1, 2 and DIALOG_PRINT_COPIES after each show, so every later
     * showDialog rebuilds them from the current selections. The negative ids are status and error
     * dialogs.
     */
    private static final int DIALOG_SIZE_CHOICE = 0;
    private static final int DIALOG_MEDIA_CHOICE = 1;
    private static final int DIALOG_BORDERLESS_CHOICE = 2;
    /**
     * Shown from the progress dialog's dismiss handler when the job result is -1.
     */
    private static final int DIALOG_PRINT_GUIDE = -2;

    private static final int DIALOG_PRINT_COPIES = 5;

    private static final int DIALOG_APP_ERROR = -1;
    /**
     * Shown when the job result is -3. Its OK button leaves the activity open.
     */
    private static final int DIALOG_PRINT_FAILED = -3;
    /**
     * Shown and dismissed by the job's handler messages 1 and 2. Its dismiss listener acts on
     * printJob.getResult().
     */
    private static final int DIALOG_PRINTING = -5;

    /**
     * Shown by onCreate when ProcessingFlag.tryBegin() fails. Its OK button finishes the activity.
     */
    private static final int DIALOG_CANT_ACCEPT_BUFFER = -4;

    /**
     * Working settings loaded with selectPrinter(isPrintEnabled). Every edit is written here and
     * saved with savePrinter(printer, isPrintEnabled).
     */
    private PrinterSettings printer = null;
    /**
     * Choice lists from getChoices with indexes 0, 1 and 2 (size, media, border). Any of them may
     * be null, in which case its row shows "error" and its dialog is not created.
     */
    private Choice sizeOption = null;
    private Choice mediaOption = null;
    private Choice borderOption = null;
    private ListView settingList;
    private ToggleItem autoSettingsItem;
    private TextView copiesText;
    /**
     * Created anew by each startAutoPrint call. onPause cancels it when it is not null.
     */
    private PrintJobRunner printJob = null;
    /**
     * True only while this activity holds ProcessingFlag. It is cleared before or together with
     * each ProcessingFlag.end() call so the lock is ended at most once.
     */
    private boolean holdsAppLock = false;
    /**
     * Set from isUseTempSettings(). It decides whether the lock is taken and the print button is
     * shown, and it is the flag passed to selectPrinter and savePrinter for the working printer.
     */
    private boolean isPrintEnabled;

    private PrinterStore printerHelper;

    /**
     * 印刷画面へ遷移する
     */
    private void startPrintingScreen() {

        // Sends the image list and the alignment flag on to the printing screen. The finish() that
        // follows also releases the lock through the overridden finish.
        Intent intent = createIntent(IJPrintingActivity.class);
        intent.putExtra("params.IMAGE_DATA", getImageData());

        intent.putExtra("param.CONTENTS_ALIGNMENT", contentsAlignment);

        startActivity(intent);
        finish();
    }

    /**
     * 設定値を保存する
     *
     * @param canBackup true なら部数を反映した元の設定も保存する
     */
    private void saveSettings(boolean canBackup) {
        if (printer != null) {
            // Reloads the settings stored under the true flag to use as the backup copy. If they
            // cannot be loaded, nothing is saved.
            PrinterSettings origin = printerHelper.selectPrinter(true);
            if (origin == null) {
                Logger.error("");
            }
            else {
                // The working printer is always saved under the true flag here, whatever
                // isPrintEnabled is.
                printerHelper.savePrinter(printer, true);
                // The backup takes the chosen copy count only for print target 0. Any other target
                // stores 1; for example, with target 0 and 3 copies the backup gets 3, and with
                // target 4 it gets 1.
                origin.setImgCopies((0 == printTarget2) ? printer.getImgCopies() : 1);
                if (canBackup) {
                    // Only the success paths pass canBackup true. Error results save the working
                    // printer but leave the backup untouched.
                    printerHelper.savePrinter(origin);
                }
            }
        }
    }

    /**
     * getter
     *
     * @return カスタムプロパティーimageData
     */
    private ArrayList<ImageData> getImageData() {
        return imageData;
    }

    /**
     * 設定リストの表示を更新する
     *
     * @param needApply true なら設定をプリンタ情報に適用して保存する
     */
    private void refreshSettingList(boolean needApply) {
        // The first apply runs before updateBorderOption, so printer already holds the new size
        // and media values when buildChoices is called on it.
        if (needApply) {
            applyToPrinter();
        }
        // updateBorderOption runs even when needApply is false (as from onConfigurationChanged),
        // so its toast can still appear then. The second apply, which saves the rebuilt border
        // value, runs only when needApply is true.
        if ((updateBorderOption() && needApply)) { // 設定が変わったら即時反映
            applyToPrinter();
        }

        // Uses the same rule as saveSettings: the real copy count for target 0, otherwise always
        // 1.
        copiesText.setText(getString(R.string.n7_14_copies_copy, (0 == printTarget2) ? printer.getImgCopies() : 1));

        Bitmap bitmap;
        SettingListAdapter adapter;
        // One decoded icon is shared by every row of the new adapter.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.id1001_04_1);

        adapter = new SettingListAdapter(this, false);
        // Only target 0 lists the three rows. Other targets get an empty list. onItemClick matches
        // rows by these title strings, not by position.
        if (0 == printTarget2) {
            adapter.addItem(bitmap, getString(R.string.n7_7_size), (sizeOption == null) ? "error" : sizeOption.getSelectedLabel());
            adapter.addItem(bitmap, getString(R.string.n7_8_media), (mediaOption == null) ? "error" : mediaOption.getSelectedLabel());
            adapter.addItem(bitmap, getString(R.string.n7_9_border), (borderOption == null) ? "error" : borderOption.getSelectedLabel());
        }
        settingList.setAdapter(adapter);
    }

    /**
     * 自動印刷を開始する
     */
    private void startAutoPrint() {
        // A new runner per call, so a cancel in onPause or from the progress dialog affects only
        // the latest job.
        printJob = new PrintJobRunner();

        AutoPrintOptions options = extensionInf;
        if (options == null) {
            // With no auto-print options, a default set is used and autoPrintMode keeps its
            // current value, which is 0 unless set earlier. That value is later passed to the
            // cassette dialog.
            options = new AutoPrintOptions(2, 0xffff, 0xffff, 0xffff);
        }
        else {
            autoPrintMode = options.mode;
        }

        // Message codes from the job: 1 shows the progress dialog, 2 dismisses it, and 3 copies
        // the connected apparatus name from the temporary settings into the stored settings when
        // the two are equal. Any other code throws.
        Handler messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        IJPrintSettingActivity.this.showDialog(DIALOG_PRINTING);
                        break;
                    case 2:
                        try {
                            // dismissDialog throws IllegalArgumentException when the dialog was
                            // never shown through showDialog.
                            IJPrintSettingActivity.this.dismissDialog(DIALOG_PRINTING);
                        }
                        catch (IllegalArgumentException iae) {
                            // 他の場所で破棄されていた場合はなにもしない。
                        }
                        break;
                    case 3: {
                        // The stored (false) and temporary (true) settings are compared, and the
                        // stored copy is saved through a new PrinterStore only when both exist and
                        // are equal.
                        PrinterSettings storedPrinter = printerHelper.selectPrinter(false);
                        PrinterSettings temp  = printerHelper.selectPrinter(true);

                        if (storedPrinter != null && temp != null && storedPrinter.equals(temp)) {
                            storedPrinter.setConnectedApparatusName(temp.getConnectedApparatusName());
                            PrinterStore printerStore = new PrinterStore(IJPrintSettingActivity.this);
                            printerStore.saveSettings(storedPrinter);
                        }
                    }
                    break;
                    default:
                        // An unexpected message code throws on the main thread instead of being
                        // ignored.
                        throw new IllegalArgumentException();
                }
                // Returning false lets the Handler's own handleMessage run as well, and that
                // method is empty for this plain Handler.
                return false;
            }
        });

        // Any exception from start shows DIALOG_APP_ERROR, and the dismissal of that dialog
        // finishes the activity.
        try {
            // P2P接続でないかどうかを渡す
            printJob.start(this, options, printer, messageHandler, (printer.getConnectionType() != 2));
        }
        catch (Exception e) {
            Logger.error("");
            this.showDialog(DIALOG_APP_ERROR);
        }
    }

    /**
     * 自動設定の切り替え時に、設定を保存して詳細設定の表示を切り替える
     */
    private View.OnClickListener autoSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // ToggleItem flips its state before calling this listener, so isChecked() already
            // gives the new state. Checked stores 2 and unchecked stores 1, and the print button
            // treats 1 as the manual settings path.
            if (autoSettingsItem.isChecked()) {
                printer.setImgAutoSetting(2);
                printerHelper.savePrinter(printer, isPrintEnabled);
                // 詳細設定を隠す
                settingList.setVisibility(View.GONE);
                settingList.setEnabled(false);
            }
            else {
                printer.setImgAutoSetting(1);
                printerHelper.savePrinter(printer, isPrintEnabled);
                // 詳細設定を表示
                settingList.setVisibility(View.VISIBLE);
                settingList.setEnabled(true);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null event is not dispatched and returns false. A back key releases the lock before
        // super handles it, so a later finish() finds holdsAppLock false and does not end the flag
        // again.
        boolean handled = false;
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && holdsAppLock) {
                ProcessingFlag.end();
                holdsAppLock = false;
            }
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * アクティビティ終了時の処理
     */
    @Override
    public void finish() {
        // Release happens before super.finish() so every exit path through finish, including
        // dialog buttons and startPrintingScreen, gives up the lock.
        if (holdsAppLock) {
            holdsAppLock = false;
            ProcessingFlag.end();
        }

        super.finish();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets a 32-bit RGBA window surface once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the rows without applying or saving, though updateBorderOption may still
        // replace the border choice and show its toast.
        refreshSettingList(false);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom-title feature must be requested before super.onCreate and setContentView, or
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        // The three NFC-related flags are read once here and used for the rest of the activity's
        // life.
        isPrintEnabled = isUseTempSettings();
        needsHandover = isNfcFlag();
        isOffline = isActiveNfc();

        // A non-null value triggers startAutoPrint at the end of onCreate. Target 4 requires one.
        extensionInf = getAutoSettings();

        holdsAppLock = false;

        // Only the print-enabled mode takes the lock. On failure, onCreate returns before
        // printerHelper is set, so onResume skips its printer check and the dialog's OK button
        // finishes the activity.
        if (isPrintEnabled) {
            if (ProcessingFlag.tryBegin()) {
                holdsAppLock = true;
            }
            else {
                // ProcessingFlagを取得できない時は、「プリンタはアプリで使用されています」ダイアログ を表示
                this.showDialog(DIALOG_CANT_ACCEPT_BUFFER);
                return;
            }
        }

        final Intent intent = getIntent();
        // May be null when the extra is absent. It is only passed on to IJPrintingActivity.
        imageData = intent.getParcelableArrayListExtra("params.IMAGE_DATA");

        // -1 marks a missing extra, and startup then fails with an exception.
        printTarget2 = intent.getIntExtra("params.FLG_PRINT_TARGET", -1);
        if (-1 == printTarget2) {
            throw new IllegalArgumentException("the print target is not specified.");
        }

        this.contentsAlignment = intent
            .getBooleanExtra("param.CONTENTS_ALIGNMENT", false);

        printerHelper = new PrinterStore(this);
        // When no printer is stored, the app error dialog is shown and setup stops before any
        // layout is set.
        printer = printerHelper.selectPrinter(isPrintEnabled);
        if (printer == null) {
            Logger.error("");
            this.showDialog(DIALOG_APP_ERROR);
            return;
        }

        // Indexes 0, 1 and 2 match DIALOG_SIZE_CHOICE, DIALOG_MEDIA_CHOICE and
        // DIALOG_BORDERLESS_CHOICE and the kind passed to buildChoices in updateBorderOption.
        sizeOption = printer.getChoices(this, 0, true);
        mediaOption = printer.getChoices(this, 1, true);
        borderOption = printer.getChoices(this, 2, true);

        // Target 4 shows only a blank layout and title and prints automatically. It returns before
        // the buttons, the list and copiesText are looked up.
        if ( 4 == printTarget2) {
            setContentView(R.layout.activity_blank);
            setTitleOnly(getString(R.string.n7_2_print_setting));
            if (extensionInf == null) {
                throw new IllegalArgumentException("please specify auto print setting in content printing.");
            }
            startAutoPrint();
            return;
        }
        else {
            setContentView(R.layout.activity_ij_print_setting);
            setTitleOnly(getString(R.string.n7_2_print_setting));
        }

        // 印刷ボタン
        final LinearLayout printBtnArea = (LinearLayout) this.findViewById(R.id.printBtnArea);
        final TextView printBtn = (TextView) this.findViewById(R.id.btn_print);
        TextView printBtnMsg = (TextView) this.findViewById(R.id.msg_printbtn);
        // The print button exists only in print-enabled mode. With imgAutoSetting 1 it opens the
        // printing screen directly; any other value runs the job first, and its result decides
        // what follows.
        if (isPrintEnabled) {
            printBtnArea.setVisibility(View.VISIBLE);
            printBtn.setEnabled(true);
            printBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (printer.getImgAutoSetting() == 1) {
                        startPrintingScreen();
                    }
                    else {
                        startAutoPrint();
                    }
                }
            });
            printBtnMsg.setVisibility(View.VISIBLE);
        }
        else {
            printBtnArea.setVisibility(View.GONE);
            printBtn.setEnabled(false);
            printBtnMsg.setVisibility(View.GONE);
        }

        // 部数設定
        LinearLayout copiesBtn = (LinearLayout) findViewById(R.id.ij_print_setting_copies_button);

        // Each click recreates the copies dialog because onPrepareDialog removes it after showing.
        copiesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IJPrintSettingActivity.this.showDialog(DIALOG_PRINT_COPIES);
            }
        });
        ((TextView) copiesBtn.findViewById(R.id.large)).setText(getString(R.string.n7_12_copies));
        copiesText = (TextView) copiesBtn.findViewById(R.id.small);
        // Initial copies text, using the same target-0 rule as refreshSettingList.
        copiesText.setText(getString(R.string.n7_14_copies_copy, (0 == printTarget2) ? printer.getImgCopies() : 1));

        // 設定のリスト
        settingList = (ListView) findViewById(R.id.settinglist);
        // Focus goes to the settings list at startup.
        settingList.requestFocus();
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /*
             * (non-Javadoc)
             *
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android .widget.AdapterView, android.view.View, int, long)
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are identified by the text of their title view, compared with the same
                // strings refreshSettingList uses. A row with no title view or an unknown title is
                // only logged.
                TextView title = (TextView) view.findViewById(R.id.large);
                if (title == null) {
                    Logger.error("");
                    return;
                }

                String titleText = title.getText().toString();
                if (titleText.equals(getString(R.string.n7_7_size))) {
                    IJPrintSettingActivity.this.showDialog(DIALOG_SIZE_CHOICE);
                }
                else if (titleText.equals(getString(R.string.n7_8_media))) {
                    IJPrintSettingActivity.this.showDialog(DIALOG_MEDIA_CHOICE);
                }
                else if (titleText.equals(getString(R.string.n7_9_border))) {
                    IJPrintSettingActivity.this.showDialog(DIALOG_BORDERLESS_CHOICE);
                }
                else {
                    Logger.error("");
                }
            }
        });

        // The auto-settings row is shown only when this mode is 2.
        int mode = printer.getBinInfoMode();

        // Binds the row with id autosettings. Its clicks flip the check and then run
        // autoSettingsListener.
        autoSettingsItem = new ToggleItem(this, R.id.autosettings, R.string.n70_7_printersettings_print, autoSettingsListener);

        // The initial state is set directly through setChecked, which does not run the listener,
        // so nothing is saved here.
        if (printer.getImgAutoSetting() == 2) {
            autoSettingsItem.setChecked(true);
            settingList.setVisibility(View.GONE);
            settingList.setEnabled(false);
        }
        else {
            autoSettingsItem.setChecked(false);
            settingList.setVisibility(View.VISIBLE);
            settingList.setEnabled(true);
        }

        // モードが2の時だけ自動設定の項目を表示する
        if (mode == 2) {
            autoSettingsItem.setRowShown(true);
        }
        else {
            autoSettingsItem.setRowShown(false);
        }

        // Fills the list without applying or saving, since nothing has changed yet.
        refreshSettingList(false);

        // Given auto-print options start the job right after the screen is built, even outside
        // target 4.
        if (extensionInf != null) {
            startAutoPrint();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts from the superclass result, which is returned for ids not handled below.
        AlertDialogBuilder builder;
        AlertDialog.Builder plainBuilder;
        Dialog dialog;

        dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_SIZE_CHOICE:
                // Returning null means showDialog shows nothing for a missing choice list.
                if (sizeOption == null) {
                    Logger.error("");
                    return null;
                }
                // Picking an item stores its index, closes the dialog and calls
                // refreshSettingList(true), which writes and saves the new value. The Cancel
                // button changes nothing.
                plainBuilder = new AlertDialogBuilder(this)
                    .setSingleChoiceItems(sizeOption.labels.toArray(new String[0]),
                        sizeOption.selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sizeOption.selectedIndex = which;
                            dialog.cancel();
                            refreshSettingList(true);
                        }

                    }).setNegativeButton(R.string.n6_3_cancel, null);
                dialog = plainBuilder.create();
                break;

            case DIALOG_MEDIA_CHOICE:
                if (mediaOption == null) {
                    Logger.error("");
                    return null;
                }
                // Same flow as the size dialog, for the media list.
                plainBuilder = new AlertDialogBuilder(this)
                    .setSingleChoiceItems(mediaOption.labels.toArray(new String[0]),
                        mediaOption.selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mediaOption.selectedIndex = which;
                            dialog.cancel();
                            refreshSettingList(true);
                        }
                    }).setNegativeButton(R.string.n6_3_cancel, null);
                dialog = plainBuilder.create();
                break;

            case DIALOG_BORDERLESS_CHOICE:
                if (borderOption == null) {
                    Logger.error("");
                    return null;
                }
                // Same flow, for the border list. Its pick also passes through updateBorderOption
                // in refreshSettingList.
                plainBuilder = new AlertDialogBuilder(this)
                    .setSingleChoiceItems(borderOption.labels.toArray(new String[0]),
                        borderOption.selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            borderOption.selectedIndex = which;
                            dialog.cancel();
                            refreshSettingList(true);
                        }
                    }).setNegativeButton(R.string.n6_3_cancel, null);
                dialog = plainBuilder.create();
                break;
            case DIALOG_PRINT_COPIES:

                // Offers "1" to "10". An item's index is the copy count minus one.
                String items[] = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i + 1);
                }
                // An out-of-range stored count is reset to 1 in memory and preselected. For
                // example, 3 preselects index 2, and 0 or 12 become 1; the reset is saved only if
                // the user then picks a value.
                int choise = printer.getImgCopies();
                if (choise < 1 || choise > 10) {
                    printer.setImgCopies(1);
                    choise = 1;
                }

                builder = new AlertDialogBuilder(this);
                builder.setSingleChoiceItems(items, choise - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only indexes 0 to 9 are stored, so index 4 becomes 5 copies.
                        if (-1 < which && 10 > which) {
                            printer.setImgCopies(which + 1);
                        }
                        dialog.cancel();
                        // Saves the copy count through applyToPrinter's savePrinter and updates
                        // the copies text.
                        refreshSettingList(true);
                    }
                });
                builder.setNegativeButton(R.string.n6_3_cancel, null);
                dialog = builder.create();
                break;
            case DIALOG_APP_ERROR:
                // Every app error ends the activity with RESULT_OK once the dialog closes.
                dialog = DialogFactory.createOkDialog(this, getString(R.string.n17_9_app_error), getString(R.string.n17_11_msg_app_error));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                });
                break;
            case DIALOG_PRINTING:
                // Cancelling stops the job, and for target 4 it also closes the activity, which
                // has no settings screen to return to.
                dialog = DialogFactory.createProgressDialog(this, getString(R.string.n13_4_msg_wait), true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        printJob.cancel();
                        if (4 == printTarget2) {
                            finish();
                        }
                    }
                });

                // This runs on each dismissal, including the one after a cancel. Any negative
                // result first saves the working printer without the backup.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (printJob.getResult() < 0) {
                            // エラーがあった場合
                            saveSettings(false);
                        }

                        // Results are handled as follows: -4 does nothing more, -3 shows the
                        // failure dialog, -1 shows the connection guide, 1 saves with the backup
                        // and opens the printing screen, 2 asks through the cassette dialog, and
                        // any other value shows the app error.
                        switch (printJob.getResult()) {
                            case -4:
                                break;
                            case -3:
                                IJPrintSettingActivity.this.showDialog(DIALOG_PRINT_FAILED);
                                break;
                            case -1:
                                IJPrintSettingActivity.this.showDialog(DIALOG_PRINT_GUIDE);
                                break;
                            case 1:
                                saveSettings(true);
                                startPrintingScreen();
                                break;
                            case 2: {
                                // The cassette dialog gets the settings stored under the true flag
                                // and autoPrintMode. Confirming saves with the backup and opens
                                // the printing screen, and cancelling saves without it.
                                PrinterSettings origin = printerHelper.selectPrinter(true);
                                AlertDialog confirmDialog = DialogFactory.createCassetteSelectDialog(IJPrintSettingActivity.this,
                                        autoPrintMode, origin, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        saveSettings(true);
                                        startPrintingScreen();
                                    }

                                    @Override
                                    public void onCancel() {
                                        saveSettings(false);
                                    }
                                });
                                // A null dialog is logged and the activity stays on this screen.
                                if (confirmDialog == null) {
                                    Logger.error("");
                                    break;
                                }
                                confirmDialog.show();
                                break;
                            }
                            default:
                                IJPrintSettingActivity.this.showDialog(DIALOG_APP_ERROR);
                                break;
                        }
                    }
                });
                break;
            case DIALOG_PRINT_GUIDE:
                // Offline mode, a missing apparatus name, or an existing connection to it gives a
                // plain failure message. Otherwise a Wi-Fi history dialog for that name is shown.
                // Either dialog finishes the activity when dismissed.
                String spec = printer.getConnectedApparatusName();
                if (true == isOffline || (spec == null) || isConnectedTo(spec, printer.getConnectionType())) {
                    builder = new AlertDialogBuilder(this);
                    builder.setMessage(getString(R.string.n69_6_failed_connect));
                    builder.setPositiveButton(R.string.n7_18_ok, null);
                    dialog = builder.create();
                }
                else {
                    dialog = DialogFactory.createWifiHistoryDialog(this, null, spec);
                }
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android .content.DialogInterface)
                     */
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                });
                break;
            case DIALOG_PRINT_FAILED:
                builder = new AlertDialogBuilder(this);
                builder.setMessage(R.string.n70_12_printersettings_printing_failed);
                // OK only closes the message, and the user stays on the settings screen.
                builder.setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                    @Override // when selecting ok.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing.
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_CANT_ACCEPT_BUFFER:
                builder = new AlertDialogBuilder(this);
                builder.setMessage(R.string.n17_10_msg_used);
                builder.setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                    /*
                     * (非 Javadoc) @see android.content.DialogInterface.OnClickListener#onClick(android .content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves with RESULT_OK because the activity never started its setup.
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            default:
                // do nothing.
                break;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the lock if no earlier exit path did.
        if (holdsAppLock) {
            ProcessingFlag.end();
            holdsAppLock = false;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Any running job is cancelled whenever the activity goes to the background.
        if (printJob != null) {
            printJob.cancel();
        }
        // With handover active, a pause that is not caused by starting another activity or
        // finishing shows a toast and starts PrintFlowHelper with the current printer. Its
        // completion calls ProcessingGate.leave(). The activity is finished in both cases.
        if (needsHandover) {
            if (!isActivityStarted() && !isFinishing()) {
                ViewUtils.showToast(getApplicationContext(), R.string.n17_14_printing_interrupt);

                PrintFlowHelper helper = new PrintFlowHelper(this);
                helper.startPrint( new Handler(), printer, true, isOffline, false, false, new PrintFlowHelper.PrintCallback() {
                    @Override
                    public void onStart() {
                        Logger.debug("==================" + IJPrintSettingActivity.this.getLocalClassName() + " mHandoverOff.start ");
                    }

                    @Override
                    public void onFinish(boolean isSuccess) {
                        ProcessingGate.leave();
                    }
                });
            }
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Removing the dialog here means the next showDialog calls onCreateDialog again, so the
        // choice lists and the copy count are rebuilt from current values.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SIZE_CHOICE:
                removeDialog(DIALOG_SIZE_CHOICE);
                break;
            case DIALOG_MEDIA_CHOICE:
                removeDialog(DIALOG_MEDIA_CHOICE);
                break;
            case DIALOG_BORDERLESS_CHOICE:
                removeDialog(DIALOG_BORDERLESS_CHOICE);
                break;
            case DIALOG_PRINT_COPIES:
                removeDialog(DIALOG_PRINT_COPIES);
                break;
            default:
                // do nothing.
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Closes the screen when isTargetPrinterCurrent rejects the loaded printer. printerHelper
        // is null only when onCreate stopped at the lock check.
        if (printerHelper != null && !isTargetPrinterCurrent(printer, printerHelper, needsHandover)) {
            finish();
        }
    }

    /**
     * 設定値をプリンタ情報に適用して保存する
     */
    private void applyToPrinter() {

        // Only target 0 writes size, media and border, and 0xffff is written for a missing list.
        // The save below runs for every target.
        if (0 == printTarget2) {
            printer.setImgPaperSize((sizeOption == null) ? 0xffff : sizeOption.getSelectedValue(this));
            printer.setImgMediaType((mediaOption == null) ? 0xffff : mediaOption.getSelectedValue(this));
            printer.setImgBorderType( (borderOption == null) ? 0xffff : borderOption.getSelectedValue(this));
        }
        printerHelper.savePrinter(printer, isPrintEnabled);

    }

    /**
     * 縁の設定の選択肢を作り直す
     * @return 選択肢が変化した場合、または自動変更のメッセージを表示した場合にtrue
     */
    private boolean updateBorderOption() {
        // Rebuilds the border list for the current border value. The old and new selected labels
        // are compared to produce the auto-change toast, and the two Choice objects are compared
        // with equals for the return value.
        String resultStr = "";
        boolean result = false;

        if (borderOption != null) {
            // Assumes selectedIndex is a valid index into labels, as set by getChoices,
            // buildChoices or the border dialog.
            String oldBorderText = borderOption.labels.get(borderOption.selectedIndex);
            int newBorderValue = borderOption.getSelectedValue(this);
            // The third argument is true only for target 0, and the current value is passed so
            // buildChoices can decide which entry to select.
            Choice choice = printer.buildChoices(this, 2, printTarget2 == 0, newBorderValue);
            if(choice == null){
                Logger.error("");
                return false;
            }
            String newBorderText = choice.labels.get(choice.selectedIndex);

            // 表示テキストが変更されたならメッセージ生成
            if (!oldBorderText.equals(newBorderText)) {
                resultStr += String.format(getString(R.string.n7_13_msg_auto_change), oldBorderText, newBorderText);
            }

            // 選択肢の切り替えがあったなら true、なかったなら false
            result = (borderOption.equals(choice)) ? false : true;

            // Replaced even when equal, so later dialogs use the rebuilt object.
            borderOption = choice;
        }

        // A toast forces true even when equals reports no change, so refreshSettingList then saves
        // the changed value.
        if (!resultStr.equals("")) {
            ViewUtils.showToast(getApplicationContext(), resultStr);
            result = true;
        }
        return result;
    }

    /**
     * 自動設定の切り替え項目
     */
    private static class ToggleItem {
        // 自動設定切替チェックボタン
        LinearLayout row = null;
        /**
         * Left null when the activity or row is missing, in which case setChecked only logs.
         */
        ImageView icon = null;
        boolean checked = false;

        /**
         * コンストラクタ
         *
         * @param activity 呼び出し側
         * @param viewID ボタンをバインドするためのID
         * @param textID チェックボックスの内容を決定するためのテキスト指定
         * @param listener 押下時の後処理
         */
        public ToggleItem(Activity activity, int viewID, int textID, final View.OnClickListener listener) {
            // Each early return leaves row and icon null. Later calls to setChecked and
            // setRowShown then log and do nothing.
            if (activity == null) {
                Logger.error("");
                return;
            }
            row = (LinearLayout) activity.findViewById(viewID);
            if (row == null) {
                Logger.error("");
                return;
            }
            TextView label = (TextView) row.findViewById(R.id.text);
            icon = (ImageView) row.findViewById(R.id.icon);
            label.setText(textID);
            // The check state is flipped before the listener runs, so the listener reads the new
            // state through isChecked().
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setChecked(!isChecked());
                    if (listener != null) {
                        listener.onClick(view);
                    }
                }
            });
        }

        /**
         * チェック値をセットする
         *
         * @param checked チェック状態
         */
        public void setChecked(boolean checked) {
            // With no icon, the new state is not stored either, so isChecked() keeps returning the
            // old value.
            if (icon == null) {
                Logger.error("");
                return;
            }

            this.checked = checked;
            // The icon is the only visible sign of the state: id0016_1 when checked and id0016_2
            // when not.
            if (this.checked) {
                icon.setImageResource(R.drawable.id0016_1);
            }
            else {
                icon.setImageResource(R.drawable.id0016_2);
            }
        }

        /**
         * チェック値を取得する。
         *
         * @return チェックが入っているならtrue
         */
        public boolean isChecked() {
            // Returns the last value accepted by setChecked, which is false until the first
            // accepted call.
            return checked;
        }

        /**
         * 項目の表示と有効状態を切り替える。
         *
         * @param isShown 表示して押せるようにする場合にtrue
         */
        public void setRowShown(boolean isShown) {
            // Hiding also disables the row, so a hidden toggle cannot change imgAutoSetting.
            if (row == null) {
                Logger.error("");
                return;
            }
            if (isShown) {
                row.setVisibility(View.VISIBLE);
                row.setEnabled(true);
            }
            else {
                row.setVisibility(View.GONE);
                row.setEnabled(false);
            }
        }
    }
}

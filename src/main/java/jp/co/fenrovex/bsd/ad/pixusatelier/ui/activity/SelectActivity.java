/*
 * Drives the app's top screen: a WebView menu page surrounded by native buttons that open the
 * photo, contents, scan, guide, ink, setup and system screens, plus a chain of startup checks. On
 * creation it wires the WebView client and the buttons, starts the AlmManager flow and, unless
 * that flow has opened AlmActivity, loads the menu page. On each onResume while that flow is not
 * running, it resizes the WebView and runs a queue of checks one after another. Each check hands
 * control to the next through runNextCheck, either at once, from a dialog callback or from a
 * background thread's completion. The almRunning flag, the pass counter and the four dialog fields
 * are the state shared between the lifecycle callbacks and the checks, and onStop dismisses and
 * forgets those dialogs.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.ContentStore;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.FontUnpackTask;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.NoticeLoader;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.NoticeLoader.NoticeKind;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.ActivityPrefs;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmSendIntentService;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AppInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.BatterySaverDialog;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.SnsRegister;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.ClssFunctionMapper;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterCapability;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;

@SuppressWarnings("deprecation")
public class SelectActivity extends NfcBaseActivity2 {

    /**
     * Loaded with the menu URL by loadMenuPage and with in-menu links by the client below; it is
     * assigned in onCreate, so loadMenuPage must not run before that.
     */
    private WebView webView;
    /**
     * True while an AlmActivity screen opened by startAlmFlow is up; while it is set, onCreate,
     * onNewIntent and onResume skip the menu load and the check queue, and onActivityResult clears
     * it.
     */
    private boolean almRunning = false;
    /**
     * Version code passed in the launching intent, or -1 when none was given; updateCheck compares
     * it with AppInfo.getVersionCode and resets it to -1 once it has prompted, so each delivered
     * request prompts at most once.
     */
    private int atelierRequestVersion = -1;
    /**
     * Printer read from PrinterStore by printerCheck and read by inkCheck to enable the ink
     * button; null means no printer is stored.
     */
    private PrinterSettings printer = null;
    /**
     * Power-save dialog from systemSettingCheck, kept so that a repeated check dismisses the old
     * one before showing a new one, and so that onStop can dismiss it.
     */
    private AlertDialog cancelableDialog = null;
    /**
     * NFC prompt from nfcCheck, kept for the same dismiss-before-replace and onStop handling.
     */
    private AlertDialog nfcDialog = null;
    /**
     * Wait dialog shown while printerCheck's worker thread runs; it is created once and reused
     * until dismissDialogs clears it.
     */
    private AlertDialog loadingDialog = null;
    /**
     * Update prompt from updateCheck; it is reused while non-null and dropped by dismissDialogs.
     */
    private AlertDialog updateDialog = null;

    /**
     * One step of the startup chain; an implementation must eventually call runNextCheck, directly
     * or from a callback, or the remaining checks of that pass never run.
     */
    private interface Check {
        void runCheck();
    }

    /**
     * Holds the checks still to run in the current pass; fillCheckQueue fills it and each
     * runNextCheck call removes one element, all on the main thread.
     */
    private Queue<Check> checkQueue = new LinkedList<Check>();

    /** Counts the passes started by fillCheckQueue, so a completion from an older pass is ignored. */
    private int checkPass = 0;

    /**
     * Acts on AlmManager.getAcceptance. A value of 0 opens AlmActivity in first-time mode with
     * request code 101. A value of 1 sets the Launch value and, when hasUsageRecords is true,
     * either starts AlmSendIntentService or opens AlmActivity in confirm-send mode with request
     * code 102. Any other value does nothing. Only the two AlmActivity paths set almRunning, so
     * callers that test the flag afterwards skip the menu load just when another screen was
     * opened.
     */
    private void startAlmFlow() {
        switch (AlmManager.getInstance().getAcceptance()) {
        case 0: {
            almRunning = true;
            Intent intent = new Intent(this, AlmActivity.class);
            intent.putExtra("params.ALM_UI_MODE", AlmActivity.AlmMode.RESEARCH_FIRSTTIME);
            startActivityForResult(intent,
                    101);
        }
            break;

        case 1:
            // Written and flushed each time this flow runs with acceptance 1, before deciding
            // whether anything needs sending.
            AlmManager.getInstance().setIntValue("Launch", 1).flush();
            if (AlmManager.getInstance().hasUsageRecords()) {
                if (AlmManager.getInstance().isAutoSend()) {
                    AlmSendIntentService.start(this);
                } else {
                    almRunning = true;
                    Intent intent = new Intent(this, AlmActivity.class);
                    intent.putExtra("params.ALM_UI_MODE", AlmActivity.AlmMode.CONFIRMSEND);
                    startActivityForResult(intent,
                            102);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Any result, whatever its request code, clears almRunning and loads the menu; Android
     * delivers the result before onResume, so that following onResume also sees the flag cleared
     * and runs the checks.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        almRunning = false;
        loadMenuPage();
    }

    private final Handler uiHandler = new Handler();

    private final Check updateCheck = new Check() {
        @Override
        public void runCheck() {
            final int atVersion = atelierRequestVersion;

            // Example: a request for 120 with 118 installed prompts; a request of -1 or of any
            // value up to 118 moves straight on.
            if (atVersion <= AppInfo.getVersionCode()) {
                runNextCheck();
            } else {
                // Cleared before prompting, so later passes see -1 and continue without asking
                // again.
                atelierRequestVersion = -1;

                // Built once and reused until dismissDialogs clears it in onStop.
                if (updateDialog == null) {
                    updateDialog = new AlertDialogBuilder(SelectActivity.this)
                            .setMessage(R.string.n1001_10_msg_ask_update_pap)
                            .setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // マーケットへ
                                    Uri uri = Uri.parse("market://details?id=jp.co.fenrovex.bsd.ad.pixusatelier");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // Yes opens the store listing and does not call runNextCheck,
                                    // so the rest of this pass stops here; the next onResume
                                    // starts a fresh pass.
                                    launchIntentKeep(intent);
                                }
                            })
                            .setNegativeButton(R.string.n69_29_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // No continues the pass with the printer check.
                                    runNextCheck();
                                }
                            })
                            .create();
                }
                if (!updateDialog.isShowing()) {
                    updateDialog.show();
                }
            }

        }
    };

    private final Check printerCheck = new Check() {
        @Override
        public void runCheck() {
            // The stored printer is read first so that inkCheck sees it even when one of the early
            // exits below is taken.
            final PrinterStore printerStore = new PrinterStore(getApplicationContext());
            printer = printerStore.getPrinter();

            PrinterCapability capability =
                    PrinterCapability.load(getApplicationContext());

            // Any unset field, meaning -1 for numbers, null for references, or no capability at
            // all, leaves nothing complete to import, so the pass moves on with the stored printer
            // unchanged.
            if (capability == null
                    || capability.timestamp          == -1
                    || capability.macAddress         == null
                    || capability.nickname           == null
                    || capability.deviceId           == null
                    || capability.xmlCapDevice       == null
                    || capability.xmlCapPrint        == null
                    || capability.xmlConfDevice      == null
                    || capability.xmlConfPrint       == null
                    || capability.scannerType        == -1
                    || capability.settingByApMode    == -1
                    || capability.connectionType     == -1
                    || capability.protocolSearching  == -1
                    || capability.protocolGettingStatus == -1
                    || capability.protocolPrinting   == -1
                    || capability.protocolScanning   == -1) {
                runNextCheck();
                return;
            }

            final PrinterCapability cap = capability;
            // -1 means no timestamp has been saved yet. Example: with 500 saved, a capability
            // stamped 500 is skipped and one stamped 501 goes on toward import.
            long capTimestamp = ActivityPrefs.getPrinterTimestamp(SelectActivity.this);

            if (capTimestamp != -1
                    && capability.timestamp <= capTimestamp) {
                runNextCheck();
                return;
            }

            // Saved before the MAC comparison, so the marker is refreshed even when the capability
            // matches the selected printer and no import follows.
            ActivityPrefs.savePrinterTimestamp(SelectActivity.this);

            if (printer != null) {
                String capMacAddress = capability.macAddress;
                String mac = printer.getMacAddress();
                // capMacAddress is non-null here because of the check above, so a null stored MAC
                // simply compares unequal and leads to an import.
                if (capMacAddress.equals(mac)) {
                    runNextCheck();
                    return;
                }
            }

            // Covers the import on the worker thread; only the posted completion below dismisses
            // it.
            if (loadingDialog == null) {
                loadingDialog =
                        DialogFactory.createWaitDialog(
                                SelectActivity.this, (DialogInterface.OnDismissListener)null);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            // Created on the main thread, so posts from the worker run there; pass records which
            // fillCheckQueue pass started this work.
            final Handler handler = new Handler();
            final int pass = checkPass;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Built in a local on the worker thread. The field is set on the main thread
                    // below.
                    PrinterSettings printer = new PrinterSettings(cap);

                    // The settings are prepared and given the capability's AP-mode and connection
                    // values before the support test decides whether to keep them.
                    printer.detectFormat();
                    printer.validateSettings();
                    printer.setSettingByApMode(cap.settingByApMode);
                    printer.setConnectionType(cap.connectionType);
                    try {
                        CLSSUtility clss = new CLSSUtility();
                        String version = printer.getModelName();
                        // getPdrId must parse as a decimal integer; if it does not,
                        // NumberFormatException skips saving.
                        int atelierSupported = Integer.parseInt(printer.getPdrId());

                        // Only a model that IsSupportAtelier accepts is saved and made the
                        // selected printer; a CLSS_Exception also skips saving.
                        if (clss.IsSupportAtelier(version, atelierSupported)) {
                            printerStore.saveSettings(printer);
                            printerStore.selectPrinter(printer);
                        }
                    } catch (NumberFormatException e) {
                        // エラー時は保存しない
                    } catch (CLSS_Exception e) {
                        // エラー時は保存しない
                    }
                    // A refused import leaves the field holding the stored printer (or none).
                    final PrinterSettings stored = printerStore.getPrinter();

                    // The field write, the dialog dismissal and the next check all run on the main
                    // thread, where the queue lives.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: if onResume refilled the queue while this thread ran,
                            // checkPass is one higher than pass, so this result neither changes
                            // the field nor advances the newer queue.
                            if (pass != checkPass) {
                                return;
                            }
                            SelectActivity.this.printer = stored;
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            runNextCheck();
                        }
                    });
                }
            });
            t.start();
        }
    };

    private final Check inkCheck = new Check() {
        @Override
        public void runCheck() {
            // Runs after printerCheck in the queue, so the field already reflects any import made
            // in this pass; the button and its icon are toggled together, and this check never
            // waits.
            LinearLayout inkButton = (LinearLayout)findViewById(R.id.inkView);
            ImageView inkIcon = (ImageView)findViewById(R.id.inkViewIcon);

            //如果有打印机则可点击
            if (printer != null) {
                inkButton.setEnabled(true);
                inkIcon.setEnabled(true);
            }else{
                inkButton.setEnabled(false);
                inkIcon.setEnabled(false);
            }

            runNextCheck();
        }
    };

    private final Check systemSettingCheck = new Check() {
        @Override
        public void runCheck() {
            // Below API 21 the power-save prompt is skipped entirely.
            if (Build.VERSION.SDK_INT < 21) {
                runNextCheck();
                return;
            }

            BatterySaverDialog dialog = new BatterySaverDialog();

            // Define a callback to be executed when the power-save mode dialog is cancelled.
            final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    runNextCheck();
                }
            };

            // A dialog from an earlier pass that is still showing is dismissed, so two are never
            // stacked.
            if (cancelableDialog != null && cancelableDialog.isShowing()) {
                cancelableDialog.dismiss();
            }

            // Once the dialog is shown, the cancel listener passed here is the only route by which
            // this check resumes the queue.
            cancelableDialog = dialog
                    .createPowerSaveDialog(SelectActivity.this, onCancelListener);

            if (cancelableDialog != null) {
                cancelableDialog.show();
            } else {
                runNextCheck();            // ダイアログが表示されない場合はスキップする
            }
        }
    };

    private final Check nfcCheck = new Check() {
        @Override
        public void runCheck() {

            int messageId;

            boolean hasSettings = false;

            DialogInterface.OnClickListener pListener;
            DialogInterface.OnClickListener nListener = null;

            try {
                // In lock task mode, or if the query throws, the NFC prompt is skipped and the
                // pass continues.
                if (DeviceSettingsHelper.isInLockTaskMode(SelectActivity.this)) {
                    runNextCheck();
                    return;
                }
            } catch (Exception e) {
                runNextCheck();
                return;
            }

            // When the settings screen identified by 2 exists, the prompt gets a button that opens
            // it, a second button that continues, and the message with the link. Otherwise it gets
            // one continuing button and the message without the link.
            if (DeviceSettingsHelper.hasSettingsActivity(
                    SelectActivity.this, 2)) {
                pListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Opening settings does not call runNextCheck, so this pass ends here;
                        // coming back to this screen triggers onResume and a new pass.
                        openNetworkSettings(2);
                    }
                };
                nListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        runNextCheck();        // キャンセルされても次へ
                    }
                };

                hasSettings = true;
            } else {
                pListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        runNextCheck();
                    }
                };

            }

            // Same dismiss-before-replace rule as the power-save dialog.
            if (nfcDialog != null && nfcDialog.isShowing()) {
                nfcDialog.dismiss();
            }

            if (hasSettings) {
                messageId = R.string.n69_18_nfc_enable_msg;
            } else {
                messageId = R.string.n110_10_nfc_enable_msg_no_link;
            }

            nfcDialog = DialogFactory.createDontShowAgainDialog(SelectActivity.this,
                    R.string.n69_17_nfc_enable_title, messageId, "to_nfc_setting",
                    pListener, nListener);

            // A null dialog counts as nothing to show, and the pass continues.
            if (nfcDialog == null) {
                runNextCheck();
            } else {
                nfcDialog.show();
            }
        }
    };

    /**
     * Drops any checks left by a pass that stopped early, then increments checkPass so that a
     * printer import still running from that pass is ignored, and queues the five checks. Order
     * matters: inkCheck reads the printer field that printerCheck sets, so it must come after it.
     */
    private void fillCheckQueue() {
        while (checkQueue.size() > 0) {
            checkQueue.remove();
        }
        checkPass++;

        checkQueue.add(updateCheck);
        checkQueue.add(printerCheck);
        checkQueue.add(inkCheck);
        checkQueue.add(systemSettingCheck);
        checkQueue.add(nfcCheck);
    }

    /**
     * The head is removed before it runs, so a check that calls back synchronously sees only the
     * rest of the queue; an empty queue makes this a no-op, which is how the last check ends the
     * pass.
     */
    private void runNextCheck() {
        if (checkQueue.size() > 0) {
            checkQueue.remove().runCheck();
        }
    }

    /**
     * Called from onStop; each reference is nulled after dismissal so that the next pass builds
     * new dialogs instead of reusing these.
     */
    private void dismissDialogs() {
        if (cancelableDialog != null && cancelableDialog.isShowing()) {
            cancelableDialog.dismiss();
        }
        cancelableDialog = null;

        if (nfcDialog != null && nfcDialog.isShowing()) {
            nfcDialog.dismiss();
        }
        nfcDialog = null;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        updateDialog = null;

    }

    /**
     * True only when NFC is off, DeviceSettingsHelper reports the Android version as supported,
     * and location is off; any one of the three short-circuits to false.
     */
    private boolean needsLocationSetup() {
        if (DeviceSettingsHelper.isNfcOn(this)) {
            // NFC is enabled
            return false;
        }

        if (!DeviceSettingsHelper.isAndroidVersionSupported()) {
            return false;
        }

        if (DeviceSettingsHelper.isLocationEnabled(this)) {
            return false;
        }

        return true;
    }

    private void showLocationDisabledDialog() {

        // A null intent means there is no settings screen to offer, so the OK-only message is
        // shown instead.
        final Intent settingsIntent = DeviceSettingsHelper.getLocationSettingsIntent(this);

        if (settingsIntent != null) {
            new AlertDialogBuilder(this)
                    .setMessage(R.string.n107_13_location_disable_msg2)
                    .setPositiveButton(R.string.n69_28_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // A missing settings activity is caught and logged instead of ending
                            // the app.
                            try {
                                startActivity(settingsIntent);
                            } catch (ActivityNotFoundException e) {
                                Logger.error("");
                            }
                        }
                    })
                    .setNegativeButton(R.string.n69_29_no, null)     // キャンセルボタンを押しても何もしない
                    .show();
        } else {
            new AlertDialogBuilder(this)
                    .setMessage(R.string.n107_12_location_disable_msg)
                    .setPositiveButton(R.string.n7_18_ok, null)
                    .show();
        }
    }

    private void showServiceOutView() {
        // Old children are removed first so that repeated calls do not stack several copies of the
        // service-out layout; the container is then made visible over the menu.
        LinearLayout reloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
        reloadLayout.removeAllViews();
        getLayoutInflater().inflate(R.layout.top_service_out, reloadLayout); //$NON-NLS-1$

        reloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * While the server is closing, the service-out view replaces the page load; otherwise the URL
     * from WebHelper.getMenuUrl(0) is loaded through runOnUiThread, which runs at once when
     * already on the main thread. Called from onCreate, onNewIntent, onActivityResult and the
     * reload button.
     */
    public void loadMenuPage() {
        //サービス終了状態の場合は、サービス終了メッセージを表示させる　ただし、機能無効にはしない
        if (ActivityPrefs.isServerClosing(getApplicationContext())) {
            showServiceOutView();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(WebHelper.getMenuUrl(0));
                }
            });
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The location prompt is considered only on first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            if (needsLocationSetup()) {
                showLocationDisabledDialog();
            }
        }

        almRunning = false;

        setContentView(R.layout.top); //$NON-NLS-1$

        Intent additionalIntent = getIntent();
        if (additionalIntent != null) {
            // Read here for the first delivery, with onNewIntent reading later ones; updateCheck
            // in the next onResume consumes it.
            atelierRequestVersion = additionalIntent.getIntExtra("params.ATELIER_REQUEST_VERSION", -1);
        }

        final LinearLayout reloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
        // The reload bar stays hidden until a load error or the service-out view shows it.
        reloadLayout.setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(R.id.webview);
        WebHelper.configureWebView(webView, this, true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Only the menu page finishing hides the reload bar; other pages leave it as it
                // is.
                if (url.contains("/s01-01.html")) { //$NON-NLS-1$
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //サービス終了状態の場合は、サービス終了メッセージを表示させる　ただし、機能無効にはしない
                            if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                                showServiceOutView();
                            } else {
                                reloadLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(final WebView view,
                    final int errorCode,
                    final String description,
                    final String failingUrl) {
                // Any load error shows the reload bar, unless the server is closing; the reload
                // button then retries through loadMenuPage.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //サービス終了状態の場合は、サービス終了メッセージを表示させる　ただし、機能無効にはしない
                        if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                            showServiceOutView();
                        } else {
                            reloadLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning true at the end means the WebView never follows a link by itself. Menu
                // links are loaded explicitly into this view, links to the contents host open
                // ContentsActivity, and everything else goes to an external viewer.
                boolean externalUrl = true;

                if (url.indexOf("/s01-01.html") > 0) { //$NON-NLS-1$
                    externalUrl = false;
                    webView.loadUrl(url);
                } else {
                    int schemeLength = url.indexOf("://"); //$NON-NLS-1$

                    if (schemeLength > 0) {
                        String remaining = url.substring(schemeLength + 3);
                        int firstSlash = remaining.indexOf("/"); //$NON-NLS-1$

                        if (firstSlash > 0) {
                            String host = remaining.substring(0, firstSlash);

                            // A substring match, so any host containing this text opens
                            // ContentsActivity with the full URL.
                            if (host.indexOf("contents.example") >= 0) { //$NON-NLS-1$
                                externalUrl = false;

                                Intent intent = new Intent(SelectActivity.this, ContentsActivity.class);
                                intent.putExtra("params.CONTENTS_LINK_URL", url);
                                startActivity(intent);
                            }
                        }
                    }

                    if (externalUrl) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        launchIntentKeep(intent);
                    }
                }

                return true;
            }
        });

        // Failures while removing orphaned content files are logged and do not stop screen setup.
        try {
            ContentStore conStore = new ContentStore(this);

            conStore.deleteOrphanedFiles();
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        //权利表示
        ImageView appInfoView = (ImageView) findViewById(R.id.appInfoButton);
        appInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each menu button sets its own ShowTop value through AlmManager and flushes it
                // before opening its screen.
                AlmManager.getInstance().setIntValue("ShowTop7", 1).flush();

                Intent intent = new Intent(SelectActivity.this, AppVersionActivity.class);
                startActivity(intent);
            }
        });

        //照片选择按钮
        ImageView photoprintView = (ImageView) findViewById(R.id.photoprintView);
        photoprintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlmManager.getInstance().setIntValue("ShowTop1", 1).flush();

                Intent intent = new Intent(SelectActivity.this, ImageSelectActivity.class);
                startActivity(intent);
            }
        });

        ImageView contentsView = (ImageView) findViewById(R.id.contentsView);
        contentsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While the server is closing, the contents, guide, setup and protocol-2 ink paths
                // show the not-available dialog instead; the photo, scan and system screens stay
                // reachable.
                if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                    DialogFactory.createNotAvailableDialog(SelectActivity.this).show();
                } else {
                    AlmManager.getInstance().setIntValue("ShowTop2", 1).flush();

                    Intent intent = new Intent(SelectActivity.this, ManyPrintActivity.class);
                    startActivity(intent);
                }

            }
        });

        ImageView scanView = (ImageView) findViewById(R.id.scanView);
        scanView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlmManager.getInstance().setIntValue("ShowTop3", 1).flush();

                Intent intent = new Intent(SelectActivity.this, ScannerMainActivity.class);
                startActivity(intent);
            }
        });

        ImageView guideView = (ImageView) findViewById(R.id.guideView);
        guideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                    DialogFactory.createNotAvailableDialog(SelectActivity.this).show();
                } else {
                    AlmManager.getInstance().setIntValue("ShowTop4", 1).flush();

                    Intent intent = new Intent(SelectActivity.this, ContentsActivity.class);
                    intent.putExtra("params.CONTENTS_LINK_URL", WebHelper.getMenuUrl(3));
                    startActivity(intent);
                }
            }
        });

        LinearLayout inkView = (LinearLayout) findViewById(R.id.inkView);
        inkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PrinterStore printerStore = new PrinterStore(SelectActivity.this);
                // Reads the store directly rather than the printer field, and requires a printer
                // to be stored.
                final PrinterSettings printer = printerStore.getPrinter();
                if (printer == null) {
                    throw new RuntimeException();
                }
                int protocol = ClssFunctionMapper.getProtocol(printer.getDeviceId());
                // Protocol 2 opens a URI built from the model name and the two ids in an external
                // viewer; any other protocol opens InkInfoActivity.
                if (protocol == 2) {
                    if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                        DialogFactory.createNotAvailableDialog(SelectActivity.this).show();
                        return;
                    } else {
                        Uri uri = AppInfo.buildUri(
                                printer.getModelName(),
                                printer.getPdrId(),
                                printer.getHriId());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        launchIntentKeep(intent);
                    }
                } else {
                    Intent intent = new Intent(SelectActivity.this, InkInfoActivity.class);
                    startActivity(intent);
                }

                // Set after either branch, but not when the closing-server branch returns early.
                AlmManager.getInstance().setIntValue("ShowTop5", 1).flush();
            }
        });

        LinearLayout setupView = (LinearLayout) findViewById(R.id.setupView);
        setupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                    DialogFactory.createNotAvailableDialog(SelectActivity.this).show();
                } else {
                    AlmManager.getInstance().setIntValue("ShowTop6", 1).flush();

                    Intent intent = new Intent(SelectActivity.this, SearchActivity.class);
                    intent.putExtra("params.PARAMS_GOES_TO_SETUP_SCREEN", true);
                    startActivity(intent);
                }
            }
        });

        LinearLayout systemView = (LinearLayout) findViewById(R.id.topSystem);
        systemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(SelectActivity.this, OSSettingActivity.class);
                startActivity(intent);
            }
        });

        ImageView reloadButton = (ImageView) findViewById(R.id.reloadbutton);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadMenuPage();
            }
        });

        // startAlmFlow runs before the menu load below, so almRunning is current when it is
        // tested.
        SnsRegister.register(this);

        FontUnpackTask fontUnpackTask = new FontUnpackTask(this);
        fontUnpackTask.execute();
        startAlmFlow();

        // While the server is closing, notices are not loaded and the service-out view is shown;
        // otherwise NoticeLoader marks new items and may switch to the service-out view itself
        // through onClosed.
        if (ActivityPrefs.isServerClosing(getApplicationContext())) {
            if (ActivityPrefs.isServerClosing(getApplicationContext())) {
                showServiceOutView();
            }
        } else {
            Handler handler = new Handler();
            NoticeLoader noticeLoader = new NoticeLoader(true, this, handler,
                    new NoticeLoader.NoticeListener() {
                        @Override
                        public void onNoticesLoaded(final ArrayList<NoticeKind> notices) {
                            // A VARIETY notice reveals the contents mark and a GUIDE notice
                            // reveals the guide mark; this listener only ever makes marks visible.
                            for (NoticeKind noticeKind : notices) {
                                switch (noticeKind) {
                                case VARIETY:
                                    findViewById(R.id.newmarkForContents).setVisibility(View.VISIBLE);
                                    break;

                                case GUIDE:
                                    findViewById(R.id.newmarkForGuide).setVisibility(View.VISIBLE);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onClosed() {
                            showServiceOutView();
                        }
                    });

            noticeLoader.startLoading();

            if (!almRunning) {
                loadMenuPage();
            }
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // A missing intent resets the request to -1; the onResume that follows consumes the value
        // through updateCheck.
        atelierRequestVersion = intent != null
                ? intent.getIntExtra("params.ATELIER_REQUEST_VERSION", -1) : -1;

        // Same order as onCreate: the flow runs first so that almRunning is current when it is
        // tested.
        startAlmFlow();

        if (!almRunning) {
            loadMenuPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // While AlmActivity is up, the resize and the checks wait; onActivityResult clears the
        // flag before the onResume that follows.
        if (!almRunning) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenWidth = display.getWidth();
            FrameLayout webviewLayout = (FrameLayout) findViewById(R.id.webviewLayout);
            ViewGroup.LayoutParams rlp = webviewLayout.getLayoutParams();
            rlp.width = screenWidth;            // 画面幅を設定
            // Example: a width of 1080 gives 1080 * 306 / 640 = 516.375, truncated to 516, plus 83
            // for a height of 599.
            rlp.height = (int) ((double) screenWidth * ((double) 306 / 640)) + 83;      // 幅に比例した高さ＋固定の高さ
            webviewLayout.setLayoutParams(rlp);

            // Refill, then start: each resume begins a fresh pass and abandons any checks an
            // earlier pass left queued.
            fillCheckQueue();
            runNextCheck();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A pass left waiting on one of these dialogs is not resumed; the next onResume starts
        // over.
        dismissDialogs();
    }
}

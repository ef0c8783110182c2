/*
 * Base for the app's screens: it adds the current action, type, extras, share flag and home
 * warning level to each intent aimed at an app activity, and it sets up a custom title bar whose
 * back and home buttons go through TitleBarClickListener. On resume it creates a Wi-Fi Direct
 * searcher and compares the current Wi-Fi BSSID with the current printer's MAC address, then
 * either removes that network or runs a group check on it; on pause the searcher is stopped and
 * dropped. connectToPrinter and connectPrinterAsync do a lookup or a Wi-Fi join on a worker thread
 * behind a cancellable progress dialog, then post the result through the UI-thread handler to the
 * listener. The dialogShowing flag is shared by the dialogs, callbacks and workers, and it stops a
 * second BSSID check from starting while a dialog is up.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.amazonsns.StringEncoder;
import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.search.WifiDirectSearcher;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * Base activity that manages the title bar, printer connections and the common dialogs.
 */
public abstract class PrinterBaseActivity extends Activity {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_WIFI_DIRECT_CONNECTING = 10000;
    private static final int DIALOG_WIFI_CONNECTING = 10002;
    private static final int DIALOG_EXTERNAL_STORAGE_INVALID = 10003;
    /**
     * Arguments to openNetworkSettings that choose which system settings screen to open.
     */
    private static final int OPNW_WIFI = 1;
    private static final int OPNW_NFC = 2;
    /**
     * Connection type value for Wi-Fi Direct. It is compared in updateWifiState, connectToPrinter
     * and isConnectedTo, and it is written onto a printer once the lookup finds it.
     */
    private static final int CONNECTION_TYPE_WFD = 2;
    /**
     * Button ids given to TitleBarClickListener, which uses them to pick both the warning level
     * and the action.
     */
    static final int TITLE_BUTTON_BACK = 0;
    static final int TITLE_BUTTON_HOME = 1;

    /**
     * Static, so all instances share it; only the static IVEC and Atelier checks use it.
     */
    private static final CLSSUtility clssUtility = new CLSSUtility();
    /**
     * Set in onCreate from the application context, so it is null before onCreate runs.
     */
    protected WifiManager wifiManager;

    /**
     * Receives the outcome of connectToPrinter or connectPrinterAsync on the UI thread. printer is
     * null whenever the lookup or join failed, and cancelled reports whether the user cancelled
     * the progress dialog.
     */
    public interface PrinterSelectedListener {
        void onPrinterResult(PrinterSettings printer, boolean cancelled);
    }

    /**
     * Warning levels that TitleBarClickListener reads when back or home is tapped; 0 runs the
     * action at once. homeWarning is also forwarded to launched app activities and read back in
     * their onCreate.
     */
    int backWarning = 0;
    int homeWarning = 0;
    /**
     * Set by cancelConnecting and reset at the start of each connectToPrinter; read in its
     * UI-thread result callback.
     */
    private boolean cancelled;
    /**
     * True from a startActivity call until the next onResume; exposed through isActivityStarted.
     */
    private boolean activityStarted = false;
    /**
     * Once this is true it stays true, because onCreate reads the extra only while it is false.
     * addAppExtras forwards it to every app activity started.
     */
    private boolean shareFlag = false;
    /**
     * True between onResume and onPause; returned by isActivityActive.
     */
    private boolean resumed = false;
    /**
     * Tracks the options menu between onPrepareOptionsMenu and onOptionsMenuClosed.
     */
    private boolean menuOpen;
    /**
     * Created in onResume and nulled in onPause. While it is null, updateWifiState does nothing
     * and connectToPrinter reports no printer.
     */
    private WifiDirectSearcher searcher = null;
    /**
     * Created on the worker thread in connectPrinterAsync so that cancelWifiConnect can reach it;
     * it keeps its value after the join ends.
     */
    private WifiController wifiConnector = null;
    /**
     * Built during construction on the UI thread, so runnables posted here by the workers run on
     * the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * True while one of this class's dialogs is up. searchAndConnectBssid and removeWifiNetwork do
     * nothing while it is set.
     */
    private boolean dialogShowing = false;
    /**
     * Set only when connectPrinterAsync succeeds with a listener; onActivityResult then calls
     * finishRestore.
     */
    private boolean connected = false;
    /**
     * Set by cancelWifiConnect and reset at the start of each connectPrinterAsync; passed to the
     * listener as the cancelled argument.
     */
    private boolean connectCancelled = false;

    /**
     * Only intents whose target class name contains the app package are changed. An intent without
     * a component throws inside the try, which leaves className null, so the intent passes through
     * unchanged.
     */
    private Intent addAppExtras(final Intent intent) {
        String className = null;
        if (intent == null) {
            return null;
        }
        try {
            className = intent.getComponent().getClassName();
        } catch (Exception e) {
            // Ignore
        }

        if (className != null && className.contains("jp.co.fenrovex.bsd.ad.pixusatelier")) {
            // A missing action or type is taken from the intent that started this activity. For
            // example, an intent with no action inherits this screen's start action, which may
            // itself be null.
            intent.setAction(getIntentAction(intent));
            intent.setType(getIntentType(intent));

            // Putting the extras back keeps the intent's own values. On API 18 and later, it also
            // carries over EXTRA_ALLOW_MULTIPLE from this activity's start intent when the new
            // intent lacks it.
            final Bundle extras = getIntentExtras(intent);
            if (extras != null) {
                intent.putExtras(extras);
            }

            intent.putExtra("params.FLG_SHARE", shareFlag);
            intent.putExtra("params.SHOW_WARNING", homeWarning);
        }

        return intent;
    }

    /**
     * Starts made through this class pass here, so app activities receive the forwarded share flag
     * and warning level. A null intent is logged and dropped instead of reaching the framework.
     */
    @Override
    public void startActivity(final Intent intent) {
        if (intent == null) {
            Logger.error("");
            return;
        }
        activityStarted = true;
        super.startActivity(addAppExtras(intent));
    }

    /**
     * Works like startActivity and passes the request code through; nothing starts for a null
     * intent.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        if (intent == null) {
            Logger.error("");
        } else {
            activityStarted = true;
            super.startActivityForResult(addAppExtras(intent), requestCode);
        }
    }

    /**
     * Each title button gets its own listener that holds the button id.
     */
    private View.OnClickListener createTitleBarClickListener(final int buttonId) {
        return new TitleBarClickListener(this, buttonId);
    }

    /**
     * After any result comes back, finishRestore is called on a new WifiController if
     * connectPrinterAsync had joined a printer network. Any exception is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (connected) {
                WifiController controller = new WifiController(this);
                controller.finishRestore();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the per-instance flags; searcher stays null until onResume creates it.
        dialogShowing = false;
        activityStarted = false;
        searcher = null;

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        final Intent startIntent = getIntent();

        // The extra is read only while shareFlag is false, so a later onCreate of the same
        // instance cannot clear it.
        if (!shareFlag) {
            shareFlag = startIntent.getBooleanExtra("params.FLG_SHARE", false);
        }

        // Defaults to 0, which means tapping home shows no warning.
        homeWarning = startIntent.getIntExtra("params.SHOW_WARNING", 0);
    }

    /**
     * Builds a new controller with the true flag and calls finishRestore. Errors are logged and
     * swallowed, so callers always continue.
     */
    private void closeWifiConnector() {
        try {
            new WifiController(this, true).finishRestore();
        } catch (Exception e) {
            Logger.error("");
        }
    }

    /**
     * Builds each dialog the first time showDialog asks for it. Cancelling the Wi-Fi Direct
     * progress aborts the search, cancelling the Wi-Fi progress cancels the join, and cancelling
     * the storage error finishes the screen. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_WIFI_DIRECT_CONNECTING:
                dlg = DialogFactory.createProgressDialog(this,
                        getString(R.string.n106_7_connecting_via_wifi_direct), true);
                dlg.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelConnecting();
                    }
                });
                break;
            case DIALOG_EXTERNAL_STORAGE_INVALID:
                dlg = DialogFactory.createOkDialog(
                        this,
                        getString(R.string.n28_2_err_storage),
                        getString(R.string.n28_6_msg_err_storage_access));
                dlg.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            case DIALOG_WIFI_CONNECTING:
                dlg = DialogFactory.createProgressDialog(this,
                        getString(R.string.n13_4_msg_wait), true);
                dlg.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelWifiConnect();
                    }
                });
                break;
        }

        // Each dialog built here clears dialogShowing when dismissed. This pairs with
        // onPrepareDialog, which sets the flag.
        if (dlg != null) {
            dlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
        }

        return dlg;
    }

    @Override
    public void onOptionsMenuClosed(final Menu menu) {
        super.onOptionsMenuClosed(menu);
        menuOpen = false;
    }

    /**
     * Stopping and nulling the searcher here means onResume builds a new one on API 14 and later.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        if (searcher != null) {
            searcher.stopListening();
            searcher = null;
        }
    }

    /**
     * Runs on every showDialog, so dialogShowing is set each time one of these dialogs appears,
     * not only the first time.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_WIFI_DIRECT_CONNECTING:
            case DIALOG_EXTERNAL_STORAGE_INVALID:
            case DIALOG_WIFI_CONNECTING:
                dialogShowing = true;
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        menuOpen = true;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The searcher is created only on API 14 or later. If creation throws, it stays null and every
     * Wi-Fi Direct step below is skipped.
     */
    @Override
    public void onResume() {

        super.onResume();

        resumed = true;
        activityStarted = false;

        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    && (searcher == null)) {
                searcher = new WifiDirectSearcher(this);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }

        if (searcher != null) {
            searcher.startListening();
        }

        // Runs after the searcher starts listening, because updateWifiState does nothing without a
        // searcher.
        updateWifiState();

    }

    /**
     * If the current BSSID equals the current printer's MAC address, a Wi-Fi Direct printer's
     * network is removed and any other printer's network gets the group check. In every other
     * case, including the search and setup screens, the BSSID gets the group check. Example: a
     * saved printer with type 2 whose MAC matches the BSSID leads only to removeWifiNetwork.
     */
    protected void updateWifiState() {
        if (searcher != null) {
            final WifiInfo info = wifiManager.getConnectionInfo();
            String bssid = null;
            if (info != null) {
                bssid = info.getBSSID();
            }
            boolean flg = false;
            // The search and setup screens skip the printer comparison, so on them flg stays false
            // and the BSSID is always checked.
            if (!getClass().getName().equals(SearchActivity.class.getName()) &&
                    !getClass().getName().equals(IJPrinterSetupDirectActivity.class.getName()) &&
                    !getClass().getName().equals(IJPrinterSetupAPActivity.class.getName()) &&
                    !getClass().getName().equals(IJPrinterSetupActivity.class.getName())) {
                DeviceInfo printer = null;
                final PrinterManager printerManager = new PrinterManager(this);

                printer = printerManager.getCurrentPrinter();

                if (printer != null
                        && printer instanceof PrinterSettings
                        && bssid != null) {
                    final PrinterSettings printerSettings = PrinterSettings.asPrinter(printer);
                    // The comparison ignores case, so a MAC stored as AA:BB:… matches a BSSID
                    // reported as aa:bb:….
                    if (printerSettings.getMacAddress().equalsIgnoreCase(bssid)) {
                        flg = true;
                        if (printerSettings.getConnectionType() == CONNECTION_TYPE_WFD) {
                            removeWifiNetwork(info);
                        } else {
                            searchAndConnectBssid(info);
                        }
                    }
                }
            }
            // Reached when no saved printer matched, so the network is still checked as a possible
            // group.
            if (!flg) {
                searchAndConnectBssid(info);
            }
        }
    }

    /**
     * Skipped when there is no BSSID or while another dialog is up. checkGroupThenNotify receives
     * the handler and the callback; onReady shows the wait dialog and onFinished closes it. An
     * exception on the worker only clears dialogShowing.
     */
    private void searchAndConnectBssid(final WifiInfo info) {
        if (info != null) {
            if ((info.getBSSID() != null) && !dialogShowing) {
                // Made here on the UI thread: its wait dialog cannot be made on the worker thread,
                // which has no looper.
                final WifiDirectSearcher.GroupCallback callback =
                                    new WifiDirectSearcher.GroupCallback() {
                                        final AlertDialog progressDialog = DialogFactory
                                                .createProgressDialog(
                                                        PrinterBaseActivity.this,
                                                        getString(R.string.n13_4_msg_wait),
                                                        false);

                                        @Override
                                        public void onReady() {
                                            dialogShowing = true;
                                            progressDialog.show();
                                        }

                                        @Override
                                        public void onFinished() {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            dialogShowing = false;
                                        }
                                    };
                // Runs the group check off the UI thread; info is captured from the caller.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            searcher.checkGroupThenNotify(info.getBSSID(), handler, callback);
                        } catch (Exception ex) {
                            dialogShowing = false;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Removes the current connection's saved network and saves the configuration. A negative
     * network id has no saved entry, so it is skipped; a showing dialog also blocks removal.
     */
    private void removeWifiNetwork(final WifiInfo info) {
        if (info != null) {
            if ((info.getBSSID() != null) && !dialogShowing) {
                if (info.getNetworkId() >= 0) {
                    wifiManager.removeNetwork(info.getNetworkId());
                    wifiManager.saveConfiguration();
                }
            }
        }
    }

    /**
     * Returns the intent's own action, or else this activity's start action, which may be null.
     */
    private String getIntentAction(final Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            return intent.getAction();
        }
        final Intent justStarted = getIntent();
        return justStarted!= null ? justStarted.getAction() : null;
    }

    /**
     * Returns the intent's own MIME type, or else this activity's start type, which may be null.
     */
    private String getIntentType(final Intent intent) {
        if ((intent != null) && (intent.getType() != null)) {
            return intent.getType();
        }
        final Intent justStarted = getIntent();
        return justStarted!= null ? justStarted.getType() : null;
    }

    /**
     * The intent's own extras take priority, and the start intent's extras are used whole only
     * when it has none. On API 18 and later, a false or missing EXTRA_ALLOW_MULTIPLE is replaced
     * by the start value. For example, a start intent with true and a new intent without the key
     * gives true.
     */
    private Bundle getIntentExtras(final Intent intent) {
        Bundle extras;

        if (intent != null) {
            extras = intent.getExtras();

            if (extras != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (!intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        extras.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE,
                                getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
                    }
                }
                return extras;
            }
        }

        final Intent justStarted = getIntent();
        if (justStarted != null) {
            extras = justStarted.getExtras();
        } else {
            extras = null;
        }

        return extras;
    }

    /**
     * Creates a dialog that asks to leave screen pinning mode, which will also follow a callback
     * (if provided).
     *
     * @param callback notified when the dialog is confirmed or cancelled
     * @return the dialog, or null if screen pinning mode is not active
     */
    @SuppressLint("NewApi")
    protected AlertDialog createScreenPinningDialog(ConfirmListener callback) {
        AlertDialog dlg = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DeviceSettingsHelper.isInLockTaskMode(this)) {
            final String title = String.format(
                    getString(R.string.n101_5_os_setting_warning),
                            getString(R.string.n101_7_screen_pinning_mode),
                            getString(R.string.n100_4_app_name_full_atelier),
                            getString(R.string.n101_7_screen_pinning_mode));

            final ConfirmListener listener = callback;

            // Wraps the caller's listener so that confirming first leaves lock task mode. If
            // leaving fails, the error is logged and the caller is still notified.
            final ConfirmListener unlockcb =
                    new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            try {
                                stopLockTask();
                            } catch (Exception e) {
                                Logger.error("");
                            }

                            if (listener != null) {
                                listener.onConfirm();
                            }
                        }
                        @Override
                        public void onCancel() {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    };

            dlg = DialogFactory.createYesNoCallbackDialog(this, null, title, unlockcb);
        }

        return dlg;
    }

    /**
     * Levels 1 and 2 make the back or home button ask first, as handled in TitleBarClickListener.
     * The new homeWarning is also forwarded to the next app activity started.
     */
    public void setWarningLevels(int backlevel, int homelevel) {
        backWarning = backlevel;
        homeWarning = homelevel;
    }

    /**
     * Looks up a Wi-Fi Direct printer by MAC on a worker thread while the cancellable connecting
     * dialog shows, then closes the dialog on the UI thread and notifies the listener. A cancel
     * gives (null, true). No match gives (null, false) and, if requested, an error dialog. A match
     * copies address, nickname, protocols, device id and model onto the settings from device,
     * optionally saves them, and reports them.
     */
    public void connectToPrinter(final DeviceInfo device,
            final PrinterSelectedListener listener,
            final boolean showError,
            final boolean saveChanges) {
        // Reset before the dialog can be cancelled, so a cancel from an earlier call does not
        // carry over.
        cancelled = false;
        showDialog(DIALOG_WIFI_DIRECT_CONNECTING);

        new Thread(new Runnable() {
            protected PrinterSettings found;

            public void run() {
                // Without a searcher, a printer or a Wi-Fi Direct type nothing is searched, and
                // found stays null, so the dialog still closes and the listener still hears.
                final PrinterSettings printerSettings = PrinterSettings.asPrinter(device);
                if (searcher == null) {
                    Logger.error("");
                } else if (printerSettings == null) {
                    Logger.error("");
                } else if (printerSettings.getConnectionType() != CONNECTION_TYPE_WFD) {
                    Logger.error("");
                } else {
                    found = searcher.findPrinter(printerSettings.getMacAddress());
                }

                // Results are posted to the handler because the dialogs and the listener must run
                // on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Dismissing and then removing makes the next showDialog build a new
                            // dialog. IllegalArgumentException occurs when the dialog was never
                            // shown.
                            dismissDialog(DIALOG_WIFI_DIRECT_CONNECTING);
                            removeDialog(DIALOG_WIFI_DIRECT_CONNECTING);
                        } catch (IllegalArgumentException e) {
                            // Ignore; we were not showing it
                        }

                        // A cancel that arrives while the search runs takes priority over any
                        // printer that was found.
                        if (cancelled) {
                            if (listener != null) {
                                listener.onPrinterResult(null, cancelled);
                            }
                            return;
                        }

                        final PrinterSettings target =
                                PrinterSettings.asPrinter(device);

                        if (target == null) {
                            Logger.error("");
                            if (listener != null) {
                                listener.onPrinterResult(null, cancelled);
                            }
                            return;
                        }

                        // If the printer records a connected network name and the phone is not on
                        // that network, the dialog is built from that name. Otherwise the generic
                        // cannot-communicate message is shown.
                        if ((found == null) && !cancelled) {
                            if (showError) {
                                // Set by hand because this dialog does not go through showDialog,
                                // so onPrepareDialog never sees it.
                                dialogShowing = true;

                                final String connname = target.getConnectedApparatusName();

                                AlertDialog dlg;
                                if ((connname != null)
                                        && !isConnectedTo(
                                                connname,
                                                target.getConnectionType())) {
                                    dlg = DialogFactory.createOkDialog(
                                            PrinterBaseActivity.this,
                                            null,
                                            connname);

                                } else {
                                    final AlertDialogBuilder alert =
                                            new AlertDialogBuilder(PrinterBaseActivity.this);

                                    alert.setMessage(getString(R.string.n17_5_msg_cant_comm_print));
                                    alert.setPositiveButton(R.string.n7_18_ok, null);

                                    dlg = alert.create();
                                }

                                dlg.setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(final DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                });

                                dlg.show();
                            }

                            if (listener != null) {
                                listener.onPrinterResult(null, cancelled);
                            }
                        } else {
                            final PrinterSettings selected =
                                    PrinterSettings.asPrinter(device);

                            if (selected == null) {
                                Logger.error("");
                            } else {
                                selected.setIpAddress(found.getIpAddress());
                                selected.setNickname(found.getNickname());
                                selected.setProtocolSearching(found.getProtocolSearching());
                                selected.setProtocolPrinting(found.getProtocolPrinting());
                                selected.setProtocolScanning(found.getProtocolScanning());
                                selected.setProtocolGettingStatus(found.getProtocolGettingStatus());
                                // The type is set to Wi-Fi Direct explicitly, matching the only
                                // type for which the lookup runs.
                                selected.setConnectionType(CONNECTION_TYPE_WFD);
                                selected.setDeviceId(found.getDeviceId());
                                selected.setModelName(found.getModelName());

                                // Saved only when requested, so callers can use the result without
                                // changing the stored printer.
                                if (saveChanges) {
                                    final PrinterStore store = new PrinterStore(
                                            PrinterBaseActivity.this);

                                    store.saveSettings(selected);
                                }

                                if (listener != null) {
                                    listener.onPrinterResult(selected, cancelled);
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns false at once, with no dialog and no callback, when the printer or its SSID is
     * missing. Otherwise it returns true and the listener is notified later on the UI thread. The
     * worker joins with the decoded SSID and password, then connects to that SSID, each step with
     * a 60000 ms timeout; any exception leaves result false.
     */
    public boolean connectPrinterAsync(final PrinterSettings printer,
            final PrinterSelectedListener listener) {
        connectCancelled = false;
        if ((printer == null) || (printer.getApInfoSsid() == null)) {
            return false;
        }

        showDialog(DIALOG_WIFI_CONNECTING);
        new Thread(new Runnable() {
            boolean result = false;

            @Override
            public void run() {
                try {
                    wifiConnector = new WifiController(PrinterBaseActivity.this, true, true);
                    Thread.sleep(1000);
                    // StringEncoder decodes both the SSID and the password before they are passed
                    // to the controller.
                    StringEncoder en = new StringEncoder(PrinterBaseActivity.this);
                    result = wifiConnector.connectWithPassword(
                            en.decode(printer.getApInfoSsid(), 'a'),
                            en.decode(printer.getApInfoPwd(), 'b'),
                            60000);
                    if (result) {
                        // The second step runs only if the password join succeeded, so one failure
                        // skips it.
                        result = wifiConnector.connectWithTimeout(en.decode(
                                printer.getApInfoSsid(), 'a'),
                                60000);
                    }
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            dismissDialog(DIALOG_WIFI_CONNECTING);
                            removeDialog(DIALOG_WIFI_CONNECTING);
                        } catch (IllegalArgumentException ex) {
                            // Ignore; we were not showing it
                        }
                        // Cleared first and set only on success, so onActivityResult calls
                        // finishRestore only after a successful join.
                        connected = false;
                        if (listener != null) {
                            if (result) {
                                connected = true;
                                listener.onPrinterResult(printer, connectCancelled);
                            } else {
                                // On failure, closeWifiConnector runs before the listener receives
                                // null.
                                if (wifiConnector != null) {
                                    closeWifiConnector();
                                }
                                listener.onPrinterResult(null, connectCancelled);
                            }
                        }
                    }
                });
            }
        }).start();

        return true;
    }

    /**
     * For Wi-Fi Direct, returns true when a peer with that device name has status CONNECTED.
     * Otherwise the current SSID is compared with the name. Any exception, such as one from a null
     * searcher, gives false.
     */
    public boolean isConnectedTo(String networkName, int connectionType) {
        try {
            if (connectionType == CONNECTION_TYPE_WFD) {
                final List<WifiP2pDevice> peers = searcher.getPeers();
                if (peers == null) {
                    return false;
                }

                for (int i = 0; i < peers.size(); ++i) {
                    final WifiP2pDevice peer = peers.get(i);
                    if ((peer.status == WifiP2pDevice.CONNECTED)
                            && peer.deviceName.equals(networkName)) {
                        return true;
                    }
                }
            } else {
                final WifiController controller = new WifiController(this);
                final WifiInfo info = controller.getConnectionInfo();

                if (info == null) {
                    return false;
                }

                final String name = info.getSSID();

                // Either side may be wrapped in double quotes. For example, an SSID of "Home" with
                // the quotes matches the name Home, and the reverse also matches.
                if (name.equals(networkName)
                        || ("\"" + name + "\"").equals(networkName)
                        || name.equals("\"" + networkName + "\"")) {
                    return true;
                }
            }
        } catch (Exception e) { /* ignore exception */ }

        return false;
    }
    public boolean isActivityStarted() {
        return activityStarted;
    }
    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * Launch an intent in a new task. If screen pinning mode is active, a warning dialog asks to
     * leave it first.
     *
     * @param intent the intent to use
     * @param finishAfter whether to finish this activity after the intent is started
     * @param finishOnCancel whether to finish this activity if the warning is cancelled
     */
    public void launchIntent(final Intent intent, final boolean finishAfter,
            final boolean finishOnCancel) {

        // setFlags replaces any flags the caller set, leaving only NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The dialog is null unless the device is on API 21 or later and in lock task mode, so
        // this listener runs only through the dialog.
        final AlertDialog screenPinningDialog = createScreenPinningDialog(new ConfirmListener() {
            @Override
            public void onConfirm() {
                startActivity(intent);
                if (finishAfter) {
                    finish();
                }
            }

            @Override
            public void onCancel() {
                if (finishOnCancel) {
                    finish();
                }
            }
        });

        // Without pinning no cancel is possible, so only finishAfter decides whether to finish.
        if (screenPinningDialog != null) {
            screenPinningDialog.show();
        } else {
            startActivity(intent);
            if (finishAfter) {
                finish();
            }
        }
    }

    /**
     * Opens the Wi-Fi or NFC settings screen. When no NFC settings screen exists, it falls back to
     * airplane mode settings, and if that is missing too, nothing happens. Any other id does
     * nothing.
     */
    protected void openNetworkSettings(int id) {
        switch (id) {
        case OPNW_WIFI:
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException anf) {
                Logger.error("");
            }
            break;
        case OPNW_NFC:
            try {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            } catch (ActivityNotFoundException anf1) {
                try {
                    startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                } catch (ActivityNotFoundException anf2) {
                    // Ignore
                }
            }
            break;
        }
    }

    /**
     * Launch an intent, and do not finish afterwards. This will not finish the current activity.
     * It will check if a warning should be shown; if so, it will display a warning dialog.
     *
     * @param intent the intent to use
     */
    public void launchIntentKeep(final Intent intent) {
        launchIntent(intent, false, false);
    }

    /**
     * Configure the title bar with a title only
     *
     * @param title the title to use
     */
    public void setTitleOnly(final String title) {
        if (title != null) {
            setupTitleBar(title, false, false, false, false);
        }
    }

    /**
     * Configure the title bar with a title and "Back" only
     *
     * @param title the title to use
     */
    public void setTitleWithHome(final String title) {
        setupTitleBar(title, false, false, true, false);
    }

    /**
     * Shows the title with both back and home, and no favicon or folder button.
     */
    public void setTitleWithButtons(final String title) {
        setupTitleBar(title, false, false, true, true);
    }

    /**
     * The custom title layout is installed and the title set only when the label is not yet found,
     * so later calls keep the existing text. All four buttons must exist, or a RuntimeException is
     * thrown. Hidden favicon and folder buttons take no space (GONE), while hidden back and home
     * keep their space (INVISIBLE) and are disabled. Nothing here shows a button again, so a
     * hidden button stays hidden.
     */
    public void setupTitleBar(final String title,
            final boolean showFaviconButton,
            final boolean showFolderButton,
            final boolean showBackButton,
            final boolean showHomeButton) {
        TextView label = (TextView) getWindow().findViewById(R.id.titlelabel);
        if (label == null) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
            label = (TextView) getWindow().findViewById(R.id.titlelabel);
            if (label == null) {
                throw new RuntimeException();
            }

            label.setText(title);
        }

        final ImageView backBtn = (ImageView) getWindow().findViewById(R.id.backbutton);
        final ImageView homeBtn = (ImageView) getWindow().findViewById(R.id.homebutton);
        final ImageView favBtn = (ImageView) getWindow().findViewById(R.id.faviconbutton);
        final ImageView folderBtn = (ImageView) getWindow().findViewById(R.id.folderbutton);

        if ((backBtn == null) || (homeBtn == null) || (favBtn == null) || (folderBtn == null)) {
            throw new RuntimeException();
        }

        backBtn.setOnClickListener(createTitleBarClickListener(TITLE_BUTTON_BACK));
        homeBtn.setOnClickListener(createTitleBarClickListener(TITLE_BUTTON_HOME));

        if (!showFaviconButton) {
            favBtn.setVisibility(View.GONE);
        }

        if (!showFolderButton) {
            folderBtn.setVisibility(View.GONE);
        }

        if (!showBackButton) {
            backBtn.setVisibility(View.INVISIBLE);
            backBtn.setEnabled(false);
        }

        if (!showHomeButton) {
            homeBtn.setVisibility(View.INVISIBLE);
            homeBtn.setEnabled(false);
        }
    }

    /**
     * Copies the connection fields and merges the four navigation flags. Flags are ORed and never
     * cleared, so a flag set on either side stays set in dest.
     */
    protected void copyPrinterSettings(PrinterSettings dest, PrinterSettings src) {
        Logger.verbose("");

        dest.setSettingByApMode(src.getSettingByApMode());
        dest.setConnectionType(src.getConnectionType());
        dest.setConnectedApparatusName(src.getConnectedApparatusName());
        dest.setPliAgreement(src.getPliAgreement());
        dest.setGuideDownloadCertificatePage(dest.isGuideDownloadCertificatePage() | src.isGuideDownloadCertificatePage());
        dest.setCloudRegNavigated(dest.isCloudRegNavigated() | src.isCloudRegNavigated());
        dest.setPhotoPrintNavigated(dest.isPhotoPrintNavigated() | src.isPhotoPrintNavigated());
        dest.setPrintExecuted(dest.isPrintExecuted() | src.isPrintExecuted());

    }

    protected boolean isActivityActive() {
        return resumed;
    }

    public boolean isShareFlag() {
        return shareFlag;
    }


    /**
     * Called when the Wi-Fi Direct connecting dialog is cancelled. The flag makes connectToPrinter
     * report (null, true), and the searcher is asked to abort.
     */
    public void cancelConnecting() {
        cancelled = true;
        if (searcher != null) {
            searcher.abort();
        }
    }

    /**
     * Called when the Wi-Fi connecting dialog is cancelled. The flag is passed to the listener,
     * and the current controller is cancelled if there is one.
     */
    public void cancelWifiConnect() {
        connectCancelled = true;
        if (wifiConnector != null) {
            wifiConnector.cancel();
        }
    }

    public WifiDirectSearcher getSearcher() {
        return this.searcher;
    }

    /**
     * Returns true if the given printer supports IVEC.
     * @param printer setting
     * @return true if supported
     */
    protected static boolean isIvecSupported(@NonNull final PrinterSettings printer) {
        try {
            // Any CLSS_Exception gives false.
            return clssUtility.HasIVEC(printer.getDeviceId()) == 2;
        } catch (CLSS_Exception e) { /* ignore exception */ }

        return false;
    }

    /**
     * Returns 2 if a given printer is part of the Atelier series.
     * Returns 1 if a given printer is not part of the Atelier series.
     * Returns 0xffff (65535) if there was an error, such as a NumberFormatException from a bad ModelId
     *
     * @param printer the printer to check
     * @return 2, 1, 0xffff for success, bad type, bad ModelID
     */
    protected static int getAtelierSupportLevel(@NonNull final PrinterSettings printer) {
        try {
            // The PDR id is parsed as an int. For example, "12a" throws NumberFormatException,
            // which gives 0xffff.
            return clssUtility.IsSupportAtelier(printer.getModelName(), Integer.valueOf(printer.getPdrId())) ? 2 : 1;
        } catch (CLSS_Exception | NumberFormatException e) { /* ignore exception */ }

        return 0xffff;
    }

    /**
     * While nowReading is set and the manager is a PrinterStore, the printer comes from
     * selectPrinter(true) instead of getCurrentPrinter. Two nulls count as a match; otherwise
     * target.equals decides.
     */
    protected static boolean isTargetPrinterCurrent(final DeviceInfo target, final PrinterManager manager, final boolean nowReading) {
        DeviceInfo current;

        if (nowReading && manager instanceof PrinterStore) {
            current = ((PrinterStore) manager).selectPrinter(true);
        } else {
            current = manager.getCurrentPrinter();
        }

        Logger.verbose("current: " + (current != null ? current.getMacAddress() : "null")
                + ", target: " + (target != null ? target.getMacAddress() : "null")
                + ", isProcessingNfc: " + nowReading);
        return (target == null && current == null) || (target != null && target.equals(current));
    }

    /**
     * Calls finishRestore first, then returns to SelectActivity. CLEAR_TOP with SINGLE_TOP removes
     * the activities above it and reuses it if it is on top. Because this goes through
     * startActivity, the share flag and home warning are forwarded.
     */
    protected void openSelectActivity() {
        closeWifiConnector();

        final Intent intent = new Intent(this, SelectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}

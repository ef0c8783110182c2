/*
 * Sends a printer the details of a wireless access point, driven by SetupManager replies that
 * arrive through ActivityHandler and are dispatched in handleSetupMessage. Each resume shows a
 * progress dialog and calls requestVersion. A successful version reply fetches the AP list, a
 * chosen AP is sent with sendApInfo, and the send result ends in a completion or error message.
 * Every dialog outcome is read with dialogManager.getResult() inside a dismiss listener that is
 * set just before its dialog is shown. In auto setup, the user can instead be handed to
 * IJPrinterSetupDirectActivity, whose result is passed back to the caller.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Menu;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.ApInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupManager;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

public class IJPrinterSetupAPActivity extends PrinterBaseActivity {

    /**
     * Acquired in onResume and released in onPause, so it is held only while the screen is in the
     * foreground.
     */
    private WakeLockHolder tracker = new WakeLockHolder();

    // getResult(): 3 = OK, 8 = cancel
    private DialogManager dialogManager = null;
    private SetupManager  setupManager  = null;

    /**
     * SSID read from the intent. When it is null or not in the fetched list, the user picks an AP
     * from a list instead.
     */
    private String targetAp;
    private boolean isAutoSetup;

    /**
     * Built only in auto setup. Whether it is non-null decides whether connecting directly is
     * offered.
     */
    private Intent directSetupIntent;

    /**
     * Static and holding only a weak reference, so queued replies do not keep a closed activity
     * alive. Replies are dropped once the activity is gone, inactive or finishing.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<IJPrinterSetupAPActivity> act;

        public ActivityHandler(IJPrinterSetupAPActivity activity) {
            act = new WeakReference<IJPrinterSetupAPActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IJPrinterSetupAPActivity activity = act.get();
            if (activity == null) {
                return;
            }
            if (!(activity.isActivityActive() && !activity.isFinishing())) {
                return;
            }

            activity.handleSetupMessage(msg);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blank);
        setTitleWithButtons(getString(R.string.n67_19_infra_title));

        Intent intent = getIntent();
        targetAp      = intent.getStringExtra("params.PARAMS_TARGET_AP");
        isAutoSetup   = intent.getBooleanExtra("params.PARAMS_IS_AUTO_SETUP", false);
        directSetupIntent = null;
        if (isAutoSetup) {
            directSetupIntent = new Intent(this, IJPrinterSetupDirectActivity.class);
            directSetupIntent.putExtra("params.PARAMS_IS_AUTO_SETUP", isAutoSetup);
            directSetupIntent.putExtra("params.CONNECTED_TO_CABLELESS_AP", true);
        }

        // The handler is created on the thread running onCreate, so SetupManager replies are
        // handled on that thread.
        setupManager  = new SetupManager(this, new ActivityHandler(this), true);
        dialogManager = new DialogManager(this);
        // A cancel result (8) on the initial progress dialog ends setup. trySetupAp and
        // finishSetup later replace this listener.
        dialogManager.setProgressDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                switch (dialogManager.getResult()) {
                case 8:
                    finishSetup();
                    break;

                default:
                    break;
                }
            }
        });

        // Default result, later replaced by 1 or 2 in showSetupComplete or by the direct setup
        // result.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        // Application error dialog. Dismissing it closes the activity.
        case 1:
            dialog = DialogFactory.createOkDialog(this,
                getString(R.string.n17_9_app_error),
                getString(R.string.n17_11_msg_app_error));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;

        default:
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Showing dialogs are suspended before setup is torn down.
        if (dialogManager.isAnyDialogShowing()) {
            dialogManager.suspend();
        }

        // Leaving the screen cancels any running setup or finishes, unless finishSetup returns
        // early.
        finishSetup();

        tracker.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        tracker.acquire(this, "search");

        // Each resume restarts the flow from the version request.
        dialogManager.showIndeterminateProgress(getString(R.string.n13_4_msg_wait));
        setupManager.requestVersion();
    }

    /**
     * Maps a failure status to a message: -2 and -3 have their own texts, and every other status
     * gets the generic send failure text. For example, status -3 shows the "used" message.
     * Pressing OK (3) ends setup.
     */
    private void showSetupError(int status) {

        String message;
        switch (status) {
        case -2:
            message = getString(R.string.n56_11_setup_send_setting_disconnect);
            break;
        case -3:
            message = getString(R.string.n56_12_setup_send_setting_used);
            break;
        default:
            message = getString(R.string.n55_6_rom_agree_send_ng);
            break;
        }

        dialogManager.setWaitDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogManager.getResult() == 3) {
                    finishSetup();
                }
            }
        });

        dialogManager.showWaitMessage(message);
    }

    private void handleSetupMessage(Message msg) {
        // Replies without a data bundle are ignored.
        Bundle b = (msg != null) ? msg.getData() : null;
        if (b == null) {
            return;
        }

        // A missing status reads as 0, which each branch treats as success.
        int status = b.getInt("msg_status", 0);
        switch (msg.what) {
        // Version reply: 0 moves on to the AP list, 2 closes silently, and any other status shows
        // an error.
        case 1: {
            switch (status) {
            case 0:
                setupManager.fetchApInfoList();
                break;

            case 2:
                finish();
                break;

            // Any other error status.
            default:
                showSetupError(status);
                break;
            }
            break;
        }

        case 2: {
            ApInfo[] apInfos;

            if (status != 0) {
                showSetupError(status);
                break;
            }

            // An empty or absent list offers direct connection when auto setup allows it, and
            // otherwise reports that no AP was found.
            Parcelable[] pa = b.getParcelableArray("msg_apinfos");
            apInfos = (ApInfo[]) pa;
            if (apInfos == null || apInfos.length == 0) {
                if (directSetupIntent != null) {
                    showConnectDirectlyDialog();
                } else {
                    showNoAccessPointDialog();
                }
                break;
            }

            // Valid indices run from 0 to length-1, so length marks "not found".
            int selected = apInfos.length; // by default, not selected

            if (targetAp != null) {
                // search the target SSID in the list
                for (int i = 0; i < apInfos.length; i++) {
                    // For example, targetAp "\"Home\"" matches ssid "Home" through the second
                    // comparison, and targetAp "Home" matches ssid "\"Home\"" through the third.
                    String ssid = apInfos[i].getSsid();
                    // The SSID may be given with or without surrounding quotes
                    if (ssid.equals(targetAp)
                    || targetAp.equals("\"" + ssid + "\"")
                    || ssid.equals("\"" + targetAp + "\"")) {
                        selected = i;
                        break;
                    }
                }
            }
            // found the target
            if (selected != apInfos.length) {
                // Found APs are confirmed first. Declining returns to the full list.
                showConnectToApDialog(apInfos, selected);
                break;
            }
            // target is not found: let the user select one
            showApSelectDialog(apInfos);
            break;
        }

        case 3: {
            if (status == 0) {
                // Status 0 means the printer accepted the AP details.
                showSetupComplete();
            } else {
                showSetupError(status);
            }
            break;
        }

        // A reply with what 8 resets the dialog manager's state.
        case 8:
            dialogManager.reset();
            break;

        default:
            break;
        }
    }

    /**
     * Yes (3) tries to set up the AP at index i, and No (8) falls back to the selection list.
     */
    private void showConnectToApDialog(final ApInfo[] apInfos, final int i) {
        dialogManager.setConfirmDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int res = dialogManager.getResult();
                if (res == 3) {
                    trySetupAp(apInfos, i, false);
                } else if (res == 8) {
                    showApSelectDialog(apInfos);
                }
            }
        });
        String msg = getString(R.string.n114_12_msg_connect_to_ap) + "\n\n" + apInfos[i].getSsid();
        dialogManager.showYesNoDialog(null, msg);
    }

    /**
     * Yes starts direct setup with request code 100, which onActivityResult handles. No ends
     * setup.
     */
    private void showConnectDirectlyDialog() {
        dialogManager.setConfirmDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int res = dialogManager.getResult();
                if (res == 3) {
                    startActivityForResult(directSetupIntent, 100);
                } else if (res == 8) {
                    finishSetup();
                }
            }
        });
        dialogManager.showYesNoDialog(null, getString(R.string.n114_13_msg_connect_directly));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the direct activity's result code and data straight to this activity's caller,
        // then closes.
        if (requestCode == 100) {
            Intent ret = new Intent();
            if (data != null) {
                String ssid = data.getStringExtra("params.PARAMS_DIRECT_SETUP_SSID");
                String password  = data.getStringExtra("params.PARAMS_DIRECT_SETUP_PASSWORD");
                ret.putExtra("params.PARAMS_DIRECT_SETUP_SSID", ssid);
                ret.putExtra("params.PARAMS_DIRECT_SETUP_PASSWORD", password);
            }
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Clearing the progress listener keeps the cancel-on-8 handling from onCreate from running
     * when this progress dialog is dismissed. The wait listener ends setup when an error message
     * shown afterwards is acknowledged with OK.
     */
    private void trySetupAp(final ApInfo[] apInfos, final int idx, final boolean fromApList) {
        dialogManager.setProgressDismissListener((OnDismissListener) null);
        dialogManager.showProgressDialog(getString(R.string.n24_3_msg_processing), false);
        dialogManager.setWaitDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Close the APconnector Screen at once.
                if (dialogManager.getResult() == 3) {
                    finishSetup();
                }
            }
        });

        // Try an empty password first; ask for one if it is rejected
        if (apInfos != null && apInfos.length >= idx) {
            ApInfo apInfo = apInfos[idx];
            // An empty password is tried first. When verifyPassword accepts it (0), as for an open
            // network, the AP is sent without prompting.
            apInfo.setPassword("");
            if (apInfo.verifyPassword() == 0) {
                setupManager.sendApInfo(apInfo);
            } else {
                showPasswordDialog(apInfos, idx, fromApList);
            }
        } else {
            Logger.error("");
            dialogManager.showWaitMessage(getString(R.string.n17_11_msg_app_error));
        }
    }

    private void showSetupComplete() {
        // Stores "CablelessSendInfra" = 1 and flushes it before the success message appears.
        AlmManager.getInstance().setIntValue("CablelessSendInfra", 1).flush();

        dialogManager.setWaitDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Press the OK button
                if (dialogManager.getResult() == 3) {
                    // Reports 2 for auto setup and 1 otherwise, replacing the earlier RESULT_OK.
                    if (isAutoSetup) {
                        setResult(2);
                    } else {
                        setResult(1);
                    }
                    finish();
                }
            }
        });

        dialogManager.showWaitMessage(
            getString(R.string.n56_10_setup_send_setting_ok));
    }

    /**
     * Does nothing while isActivityStarted() is true. With nothing in progress it just finishes.
     * Otherwise it cancels, and either waits for the progress dialog to be dismissed before
     * finishing or, when the activity is not active (as in onPause), shows a toast and finishes at
     * once.
     */
    private void finishSetup() {
        if (isActivityStarted()) {
            return;
        }

        if (setupManager.isBusy() == false) {
            if (!isFinishing()) {
                finish();
            }
            return;
        }

        setupManager.cancel();
        if (isActivityActive()) {
            dialogManager.setProgressDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialogManager.showProgressDialog(getString(R.string.n24_3_msg_processing), false);
        } else {
            ViewUtils.showToast(getApplicationContext(), getString(R.string.n69_1_proc_cancel));
            finish();
        }
    }

    /**
     * Acknowledging the "no access point" notice ends setup.
     */
    private void showNoAccessPointDialog() {
        dialogManager.setConfirmDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishSetup();
            }
        });
        dialogManager.showConfirmDialog(null, getString(R.string.n56_15_setup_no_ap), getString(R.string.n7_18_ok), null);
    }

    /**
     * Lists SSIDs in array order, so the selected position indexes the same ApInfo passed to
     * trySetupAp.
     */
    public void showApSelectDialog(final ApInfo[] apInfos) {
        final ArrayList<String> itemsFinal = new ArrayList<String>();
        itemsFinal.clear();
        for (ApInfo apInfo : apInfos) {
            itemsFinal.add(apInfo.getSsid());
        }

        // The extra hint appears only when direct setup is available and the manager reports NCC
        // support. The same condition decides where cancel leads.
        String message = (directSetupIntent != null && setupManager.isNccSupported()) ? getString(R.string.n114_11_no_favorite_ap) : null;
        dialogManager.showListDialog(getString(R.string.n56_7_setup_select_ap_title),
            getString(R.string.n114_10_select_ap), R.drawable.id1112_01,
            message, itemsFinal,
            new ConfirmListener() {
                @Override
                public void onItemSelected(int position) {
                    trySetupAp(apInfos, position, true);
                }

                @Override
                public void onCancel() {
                    if (directSetupIntent != null && setupManager.isNccSupported()) {
                        showConnectDirectlyDialog();
                    } else {
                        finishSetup();
                    }
                }
            });
    }

    /**
     * On OK, the typed password is checked with verifyPassword. 0 sends the AP behind a progress
     * dialog. 3 and 4 show WEP or WPA key errors, and pressing OK on those reopens this dialog.
     * Other codes show nothing. Cancel (8) returns to the AP list.
     */
    public void showPasswordDialog(final ApInfo[] apInfos, final int i, final boolean fromApList) {
        dialogManager.setPasswordDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int res = dialogManager.getResult();
                if (res == 3) {
                    String msg = null;
                    // The password is read from the dialog manager after dismissal, so it is the
                    // value the user just entered.
                    String password = dialogManager.getPassword();

                    if (apInfos == null) {
                        dialogManager.setWaitDismissListener((OnDismissListener) null);
                        msg = getString(R.string.n56_11_setup_send_setting_disconnect);
                        dialogManager.showWaitMessage(msg);
                    } else {
                        ApInfo apInfo = apInfos[i];
                        apInfo.setPassword(password);
                        switch (apInfo.verifyPassword()) {
                        case 0:
                            dialogManager.setProgressDismissListener((OnDismissListener) null);
                            dialogManager.showProgressDialog(getString(R.string.n24_3_msg_processing), false);
                            setupManager.sendApInfo(apInfo);
                            break;
                        case 3:
                            msg = getString(R.string.n56_14_setup_wep_key_error);
                            break;
                        case 4:
                            msg = getString(R.string.n56_15_setup_wpa_key_error);
                            break;
                        }

                        if (msg != null) {
                            dialogManager.setWaitDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dialogManager.getResult() == 3) {
                                        // Retry Password Input
                                        showPasswordDialog(apInfos, i, fromApList);
                                    }
                                }
                            });
                            dialogManager.showWaitMessage(msg);
                        }
                    }
                } else if (res == 8) {
                    showApSelectDialog(apInfos);
                }
            }
        });
        // The prompt shows the SSID of the AP being configured below the request text.
        ApInfo apInfo = apInfos[i];
        dialogManager.showPasswordDialog(getString(R.string.n56_19_setup_password_with_ssid)
            + "\n\n" + apInfo.getSsid());
    }
}

/*
 * Base activity that carries print and NFC flags from its launching intent into fields and passes
 * them on to the activities it starts. While resumed, it catches NFC tag discoveries and shows a
 * "cannot touch" toast instead of letting them reach other handlers. onCreate reads the extras,
 * and createIntent or addAppExtras write them back out. onResume sets up foreground dispatch and a
 * matching receiver, and onPause tears both down. startActivityForResult marks the activity as
 * waiting for a result until the next onResume.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AppInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.AutoPrintOptions;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

public abstract class NfcBaseActivity2 extends PrinterBaseActivity {
    /**
     * Action for NFC discovery
     */
    public static final String  NFC_DISCOVERED_ACTION =
                                    AppInfo.getPackageName() + ".ACTION_NFC_DISCOVERED";

    /**
     * Set to -1 when the launching intent has no print target extra.
     */
    private int printTarget;

    private boolean nfcActive;
    private boolean nfcFlag;

    private boolean keyMismatch;

    private boolean useTempSettings;

    private AutoPrintOptions autoSettings;

    private NfcAdapter nfcAdapter = null;
    boolean[] rotate = null;

    /**
     * Reported by isActivityStarted.
     */
    private boolean awaitingResult = false;

    /**
     * This and nfcAdapter are non-null only between a completed onResume setup and the next
     * onPause.
     */
    private BroadcastReceiver nfcReceiver = null;

    /**
     * Copies only the three NFC flags onto an existing intent, while createIntent also carries
     * rotation, print target and the temp-settings flag.
     */
    public Intent addAppExtras(Intent intent) {
        intent.putExtra("params.FLG_NFC", nfcFlag);
        intent.putExtra("params.FLG_ACTIVENFC", nfcActive);
        intent.putExtra("params.FLG_KEYMIS", keyMismatch);
        return intent;
    }

    public Intent createIntent(Class<?> cls) {
        if (cls == null) {
            return null;
        }

        Intent intent = new Intent(this, cls);
        intent.putExtra("params.FLG_ROTATE", rotate);
        // The function flag is always forwarded as 0.
        intent.putExtra("params.FLG_FUNCTION", 0);
        intent.putExtra("params.FLG_PRINT_TARGET", printTarget);
        intent.putExtra("params.PARAMS_FLG_USE_TEMP_SETTINGS", useTempSettings);
        intent.putExtra("params.FLG_NFC", nfcFlag);
        intent.putExtra("params.FLG_ACTIVENFC", nfcActive);
        intent.putExtra("params.FLG_KEYMIS", keyMismatch);
        return intent;
    }

    /**
     * Throws rather than returning false when there is no adapter or the API level is below Ice
     * Cream Sandwich, so "unsupported" is kept apart from "disabled"; both callers here simply
     * return in either case.
     */
    public boolean isNfcEnabled(Activity activity) throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.error("");
            throw new Exception("NFC is not supported");
        } else {
            return adapter.isEnabled();
        }
    }

    protected void showNfcCannotTouchToast(final Intent intent) {
        try {
            // check NFC status
            if (!(isNfcEnabled(NfcBaseActivity2.this))) {
                return;
            }
        } catch (Exception e) {
            // NFC is not supported
            return;
        }
        // Only reached when NFC is supported and enabled.
        ViewUtils.showToast(this,R.string.n110_8_nfc_cannot_touch);
    }

    @Override
    public boolean isActivityStarted() {
        return awaitingResult;
    }

    public AutoPrintOptions getAutoSettings() {
        return autoSettings;
    }

    public boolean[] getRotate() {
        return rotate;
    }

    public boolean isUseTempSettings() {
        return useTempSettings;
    }

    public boolean isActiveNfc() {
        return nfcActive;
    }

    public boolean isKeyMismatch() {
        return keyMismatch;
    }

    public boolean isNfcFlag() {
        return nfcFlag;
    }

    public WifiController createRestorer() {
        return new WifiController(this, true);
    }

    @Override
    protected void updateWifiState() {
        // Activities launched with the NFC flag skip the superclass Wi-Fi state update.
        if (!nfcFlag) {
            super.updateWifiState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays null if the extra is absent, and createIntent then forwards null.
        rotate = intent.getBooleanArrayExtra("params.FLG_ROTATE");
        printTarget = intent.getIntExtra(
                "params.FLG_PRINT_TARGET", -1);

        useTempSettings = intent.getBooleanExtra(
                "params.PARAMS_FLG_USE_TEMP_SETTINGS", false);

        //NFC Check Flag
        nfcFlag = intent.getBooleanExtra("params.FLG_NFC", false);

        nfcActive = intent.getBooleanExtra("params.FLG_ACTIVENFC", false);
        keyMismatch = intent.getBooleanExtra("params.FLG_KEYMIS", false);
        autoSettings = (AutoPrintOptions) intent.getSerializableExtra("params.AUTOSETTINGS_DETAIL ");

    }

    @Override
    public void onPause() {
        super.onPause();

        // interrupt foreground dispatch
        if (nfcAdapter != null) {
            // Nulling the field after disabling lets onResume start fresh and stops a second pause
            // from disabling again.
            nfcAdapter.disableForegroundDispatch(this);
            nfcAdapter = null;
        }

        // release broadcast receiver for NFC discovery
        if (nfcReceiver != null) {
            // Paired with registerReceiver in onResume; clearing the field prevents unregistering
            // the same receiver twice, which Android rejects with an exception.
            unregisterReceiver(nfcReceiver);
            nfcReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the NFC checks, so returning from a started activity resets the flag even
        // when NFC setup stops early.
        this.awaitingResult = false;
        // check NFC status
        try {
            if (!(isNfcEnabled(NfcBaseActivity2.this))) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // set NFC discovery callback
        nfcReceiver = null;
        nfcAdapter = null;
        // FLAG_CANCEL_CURRENT replaces the pending intent from any earlier resume, and discovered
        // tags then arrive as broadcasts of NFC_DISCOVERED_ACTION rather than as new intents to
        // this activity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(NFC_DISCOVERED_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent == null) {
            Logger.error("");
            return;
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Logger.error("");
            return;
        }
        // Null filters and tech lists send every discovered tag to the pending intent.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null,
                (String[][])null);

        // receive NFC discovery broadcasts
        nfcReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, final Intent intent) {
                showNfcCannotTouchToast(intent);
            }
        };

        IntentFilter filter = new IntentFilter(NFC_DISCOVERED_ACTION);
        registerReceiver(nfcReceiver, filter);

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.awaitingResult = true;

        // restore Wifi setting if requested
        boolean restoreWifi = intent.getBooleanExtra(
                "params.PARAMS_RESTORE_WIFI", false);
        WifiController restorer = createRestorer();
        // Wi-Fi is restored only when the outgoing intent sets PARAMS_RESTORE_WIFI to true.
        if (restoreWifi && restorer != null) {
            restorer.finishRestore();
        }
        super.startActivityForResult(intent, requestCode);
    }
}

package jp.co.fenrovex.bsd.ad.sdk.extension.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * This class provides some utility functions to query platform specific settings such as wifi, NFC, location & etc.
 */
public class DeviceSettingsHelper {

    /**
     * Matched as exact strings against Build.VERSION.RELEASE. A patch release of 6 such as "6.0.1"
     * is also accepted, while a release such as "7" is reported as unsupported.
     */
    private static final List<String> supportedAndroidVersions = Arrays.asList("6", "6.0", "6.0.0");

    /**
     * Check the Android version
     * @return true if Android version is supported false otherwise
     */
    public static boolean isAndroidVersionSupported() {
        // This is a plain text comparison; the release string is never parsed as a number.
        return supportedAndroidVersions.contains(android.os.Build.VERSION.RELEASE)
                || (android.os.Build.VERSION.RELEASE != null && android.os.Build.VERSION.RELEASE.startsWith("6."));
    }
    /**
     * Check NFC enable status.
     * 
     * @param activity Activity
     * @return true if NFC enabled, false otherwise.
     */
    public static boolean isNfcEnabled(Activity activity) {
        boolean ret = false;

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        // With no NFC adapter, or below API 14, this throws instead of returning false. The
        // exception is a checked Exception that is not declared, so callers must catch Exception
        // to handle it.
        if (nfcAdapter == null || Build.VERSION.SDK_INT < 14) {
            // Thrown as a checked exception without being declared.
            throw DeviceSettingsHelper.<RuntimeException>sneakyThrow(new Exception("NFC is not supported"));
        }

        ret = nfcAdapter.isEnabled();

        return ret;
    }

    /**
     * Return whether the device is in lock task mode.
     * 
     * @param context A context of this device
     * @return True if the device is in lock task mode.
     */
    @SuppressLint("NewApi")
    public static boolean isInLockTaskMode(Context context) {
        boolean isInLockTaskMode = false;
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // Below Lollipop the activity manager is never queried and the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isInLockTaskMode = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .isInLockTaskMode();
        }

        return isInLockTaskMode;
    }

    /**
     * A request of 1 checks for a Wi-Fi settings screen and 2 for an NFC settings screen. Any
     * other value returns false. A context without a package manager throws RuntimeException.
     */
    public static boolean hasSettingsActivity(Context context, int request) {
        boolean res = false;
        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            throw new RuntimeException();
        }

        Intent intent;
        switch (request) {
        case 1:
            // check wi-fi settings
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            res = (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
            break;
        case 2:
            // check nfc settings
            if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter != null) {
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    res = (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
                    // When no activity handles the NFC settings action, an airplane mode settings
                    // screen counts as a match instead.
                    if (!res) {
                        // check for airplane mode settings
                        intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        res = (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
                    }
                }
            }
            break;
        default:
            // Do nothing
        }
        return res;
    }

    /**
     * Unlike isNfcEnabled, this never throws; a missing adapter or an API level below 14 gives
     * false.
     */
    public static boolean isNfcOn(Context context) {
        boolean nfcOn = false;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            nfcOn = nfcAdapter.isEnabled();
        }
        return nfcOn;
    }

    /**
     * Create Intent to Wi-Fi settings
     * 
     * @param context context
     * @return Intent
     */
    public static Intent getWifiSettingsIntent(Context context) {
        Intent action = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new RuntimeException();
        }
        // Returns null rather than an Intent that no activity could resolve.
        if (packageManager.queryIntentActivities(action, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            return null;
        } else {
            return action;
        }
    }

    /**
     * Determine whether location services are enabled
     *
     * @return true if location mode is not off and false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat and up.
            try {
                // Every mode other than off counts as enabled, including battery saving and
                // sensors only. Below KitKat, or when the setting is missing, the result is false.
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                Logger.error("Cannot find a location setting...");
            }
        }
        return false;
    }

    /**
     * Get the location settings intent.
     *
     * @return location settings intent if available or null otherwise
     */
    @Nullable
    public static Intent getLocationSettingsIntent(@NonNull Context context) {
        Intent action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new RuntimeException();
        }
        if (packageManager.queryIntentActivities(action, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            return null;
        } else {
            return action;
        }
    }

    /**
     * Throw any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception propagates unchanged. The
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}

package jp.co.fenrovex.bsd.ad.sdk.extension.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;

/**
 * Wi-Fi Controller.
 * This class is a class for processing Wi-Fi setting.
 */
public class WifiController {
    
    /**
     * A context.
     */
    private Context context;
    
    /**
     * Wi-Fi manager.
     */
    private WifiManager wifiManager = null;
    
    /**
     * Name of preference.
     */
    private String prefsName = null;
    
    /**
     * Flag to cancel Wi-Fi operations.
     */
    volatile boolean cancelled = false;

    /**
     * Type of Wi-Fi access point security.
     */
    @SuppressWarnings("unused")
    private static class AccessPointSecurity {
        /** unknown access point. */
        public static final int UNKNOWN = -1;
        /** AP with no security. */
        public static final int NONE = 0;
        /** AP with WEP security. */
        public static final int WEP = 1;
        /** AP with WPA level security. */
        public static final int WPA = 2;
    }

    /**
     * Type of Wi-Fi settings.
     */
    @SuppressWarnings("unused")
    private static class WifiSettingType {
        /** Wi-Fi settings type for standard operations. */
        public static final int STANDARD = 0;
        /** Wi-Fi settings type for NFC. */
        public static final int FOR_NFC = 1;
        /** Wi-Fi settings type for other. */
        public static final int FOR_OTHER = 2;
    }

    /**
     * Result of connection.
     */
    private static class ConnectResult {
        /** Connection successful. */
        public boolean connected = false;
        /** Time spent up to success. */
        public int elapsed = 0;
    }
    
    /**
     * State of SSID to be saved.
     */
    private static class SavedState {
        /** Flag whether or not Wi-Fi was restarted. */
        public boolean wifiModified = false;
        /** SSID to connect to on restoring. */
        public String preAp = null;
        /** Added SSID which need to be deleted when restoring. */
        public String addAp = null;
    }
    
    // Key for persisting WifiAutoSetting preference data
    private static final String PREF_PRE_AP = "WiFiAutoSetting.PREF_PRE_AP";
    private static final String PREF_ADD_AP = "WiFiAutoSetting.PREF_ADD_AP";
    private static final String PREF_MODIFY_WIFI = "WiFiAutoSetting.PREF_MODIFY_WIFI";
    
    /**
     * Constructor.
     * @param context A Context
     */
    public WifiController(Context context) {
        
        // Standard settings use the "wifi_setting_info" preferences and leave Wi-Fi as it is.
        this.init(context, false, WifiSettingType.STANDARD);
    }

    /**
     * Constructor.
     * @param context A Context
     * @param forNfc Flag indicating whether it is NFC or not
     */
    public WifiController(Context context, boolean forNfc) {
        this.init(context, false, forNfc ? WifiSettingType.FOR_NFC : WifiSettingType.STANDARD);
    }

    /**
     * Constructor.
     * @param context A Context
     * @param enable Wifi enable flag on indicating the constructor of the class
     * @param forNfc Flag indicating whether it is NFC or not
     */
    public WifiController(Context context, boolean enable, boolean forNfc) {
        this.init(context, enable, forNfc ? WifiSettingType.FOR_NFC : WifiSettingType.STANDARD);
    }

    /**
     * Constructor.
     * @param context A Context
     * @param enable Wifi enable flag on indicating the constructor of the class
     * @param type Wi-Fi settings type for the save area.
     */
    public WifiController(Context context, boolean enable, int type) {
        
        this.init(context, enable, type);
    }
    
    /**
     * Wi-Fi Controller initialization process.
     * @param context A Context
     * @param enable Wifi enable flag on indicating the constructor of the class
     * @param type Wi-Fi settings type for the save area.
     */
    private void init(Context context, boolean enable, int type) {
        
        this.context = context;
        if (context == null) {
            throw new IllegalArgumentException();
        }
        
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        // The type selects the preference file for saved state. FOR_OTHER leaves prefsName null,
        // which makes every save, load and clear a no-op, so loadSavedState returns defaults and
        // nothing gets restored. Any other value throws.
        switch (type) {
        case WifiSettingType.STANDARD:
            prefsName = "wifi_setting_info";
            break;
            
        case WifiSettingType.FOR_NFC:
            prefsName = "wifi_setting_info_nfc";
            break;
            
        case WifiSettingType.FOR_OTHER:
            prefsName = null;
            break;
            
        default:
            throw new IllegalArgumentException();
        }

        // Goes through enableWifi so the modify flag is recorded before Wi-Fi is turned on.
        if (enable) {
            enableWifi();
        }
    }
    
    /**
     * Create network configuration object(WifiConfiguration) based on SSID,
     * password and security type.
     * @param ssid SSID
     * @param password password
     * @return object of WifiConfiguration
     */
    private WifiConfiguration buildConfiguration(String ssid, String password) {
        
        WifiConfiguration config = null;
        
        // Returns null when the SSID is null or absent from a fresh scan, since its security type
        // is then unknown. applyNetwork treats that as a failed attempt.
        if (ssid != null) {
            
            int type = getSecurityType(ssid);
            
            if (type != AccessPointSecurity.UNKNOWN) {
                
                // A null password is treated as empty.
                if (password == null) {
                    password = "";
                }
                
                // Create the configuration
                config = new WifiConfiguration();
                
                // SSID
                config.SSID = "\"" + ssid + "\"";
                
                // SSID, WEP key and pre-shared key are all wrapped in double quotes, the form
                // WifiConfiguration uses for text values.
                switch (type) {
                case AccessPointSecurity.NONE:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;

                // The key goes in slot 0, and both 40- and 104-bit ciphers are allowed so either
                // key length is accepted.
                case AccessPointSecurity.WEP:
                    config.wepKeys[0] = "\"" + password + "\"";
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    break;

                // Allows WPA and RSN with TKIP or CCMP, covering access points that offer either.
                case AccessPointSecurity.WPA:
                    config.preSharedKey = "\"" + password + "\"";
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    break;

                default:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                }
            }
        }
        
        return config;
    }

    /**
     * Retry the connection to the target SSID.
     * @param passwordToSave Password to save
     * @param ssid SSID to connect to
     * @param timeout Timeout to connect(msec)
     * @param wifiInfo WIFI information
     * @param removeFlag Deletion flag of duplicate SSID
     * @return Result of connection
     */
    private boolean applyWithRetry(String passwordToSave, String ssid, int timeout,
            WifiInfo wifiInfo, boolean removeFlag) {

        // Tries every 500 ms until the timeout passes. Each attempt may itself take up to 10 s,
        // because building the configuration runs a scan. A cancel returns false without logging.
        CountdownTimer timer = new CountdownTimer(timeout);
        // Retry by time of waiting.
        boolean connected = false;
        while (!timer.restartIfExpired()) {
            
            // Canceled check.
            if (cancelled) {
                return false;
            }
            
            if (applyNetwork(ssid, passwordToSave, wifiInfo, removeFlag)) {
                connected = true;
                break;
            }
            
            // Retry interval
            NetUtils.sleepMillis(500);
        }
        
        // Connection error
        if (!connected) {
            Logger.error("");
        }
        return connected;
    }

    /**
     * Wait for the connection to the specified SSID.
     * @param ssid SSID
     * @param timeout Connection wait time
     * @param fixTime Time to restarts already connected
     * @return Result of connection
     */
    private ConnectResult waitForConnection(String ssid, int timeout, int fixTime) {
        
        // Success requires being on the SSID, holding an IP address, and still being on the SSID 6
        // s later.
        ConnectResult result = new ConnectResult();
        CountdownTimer timer = new CountdownTimer(timeout);
        boolean switchedAp = false;
        
        while (!timer.restartIfExpired()) {
            // Flagged check
            if (cancelled) {
                return result;
            }
            
            // Connected check
            if (!isConnectedTo(ssid)) {
                
                // Before fixTime, one switch to the saved network is tried. If no saved network
                // exists, a scan is started instead on each loop. After fixTime, not being on the
                // SSID ends the wait early.
                if (timer.elapsedMillis() < fixTime) {
                    // hasn't been connected yet for now
                    if (!switchedAp) { // do not keep switching AP
                        // Detect available ap
                        int networkId = findNetworkId(ssid);
                        if (0 <= networkId) {
                            // found
                            wifiManager.disconnect();
                            // Disconnect, select the saved network and reconnect; the short sleep
                            // gives the OS time to switch.
                            wifiManager.enableNetwork(networkId, true);
                            wifiManager.reconnect();
                            // Wait a moment for the switch
                            NetUtils.sleepMillis(500);
                            switchedAp = true;
                        } else {
                            // not found
                            wifiManager.startScan();
                            NetUtils.sleepMillis(500);
                        }
                    } else {
                        // After the one switch, wait between checks rather than spin
                        NetUtils.sleepMillis(500);
                    }
                    continue;
                } else {
                    // have passed designated time
                    Logger.error("");
                    // elapsed takes the timer's remaining time here, and connectWithTimeout adds
                    // it to the second wait.
                    result.elapsed = (int) timer.remainingMillis();
                    return result;
                }
            }

            // IP acquisition
            if (!hasIpAddress()) {
                NetUtils.sleepMillis(500);
                // Allows another switch attempt, since the link may have changed before an IP
                // arrived.
                switchedAp = false;
                continue;
            }

            // Stability check
            try {
                // The OS may move to another known network shortly after associating, so the SSID
                // is checked again after 6 s.
                Thread.sleep(6000);
                if (!isConnectedTo(ssid)) {
                    Logger.warn("Connected AP might be switched to another one by OS.");
                    switchedAp = false;
                    continue;
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and reports not connected.
                Thread.currentThread().interrupt();
                return result;
            }
            
            // set result data
            result.connected = true;
            result.elapsed = (int) timer.remainingMillis();
            break;
        }
        // Time out
        if (!result.connected) {
            Logger.error("");
        }
        return result;
    }
    
    /**
     * Get the connection setting(WifiConfiguration) of the target access point(SSID)
     * from the registered connection settings, then add to wifiManager
     * and try to connect the target access point.
     * @param ssid SSID to connect to
     * @param password password
     * @param wifiInfo WIFI information
     * @param removeFlag Deletion flag of duplicate SSID
     * @return Result of connection (true:success false:failure)
     */
    private boolean applyNetwork(String ssid, String password, WifiInfo wifiInfo, boolean removeFlag) {
        
        boolean success = false;
        
        try {
            // All three are required; if any is missing the method returns false without trying.
            if (wifiManager != null && wifiInfo != null && ssid != null) {
                
                // Create a network configuration
                WifiConfiguration config = buildConfiguration(ssid, password);
                
                if (config != null) {
                    
                    // A negative id means adding failed, and an already registered entry for this
                    // SSID is used instead.
                    int id = wifiManager.addNetwork(config);
                    
                    // If adding failed, use the network already registered with this SSID
                    if (id < 0) {
                        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                        if (configs != null) {
                            for (WifiConfiguration item : configs) {
                                /*
                                 * SSID of this time, like "AAA", SSID already registered
                                 * has a "\" AAA \".
                                 */
                                if (ssid.equals(item.SSID) || ("\"" + ssid + "\"").equals(item.SSID)
                                        || ssid.equals(("\"" + item.SSID + "\""))) {
                                    id = item.networkId;
                                    break;
                                }
                            }
                        }
                        
                        // If it is not already registered
                        if (id < 0) {
                            Logger.error("");
                            return false;
                        }
                    }
                    
                    // Disable and re-enable the currently connected network without connecting to it
                    if (wifiInfo.getNetworkId() >= 0) {
                        WifiInfo wifiInfo2 = wifiManager.getConnectionInfo();
                        int preNetworkId = (wifiInfo2 != null) ? wifiInfo2.getNetworkId() : -1;
                        // Only done while the network recorded in wifiInfo is still the current
                        // one.
                        if (wifiInfo.getNetworkId() == preNetworkId) {
                            wifiManager.disableNetwork(wifiInfo.getNetworkId());
                            wifiManager.enableNetwork(wifiInfo.getNetworkId(), false);
                        }
                    }

                    // A failure is only logged; the attempt still counts as applied.
                    if (!wifiManager.enableNetwork(id, true)) {
                        Logger.error("Failed to enable network(true): "
                                + ssid + "\nIt may be created by other applications.");
                    }

                    wifiManager.reconnect();

                    String preAp = null;
                    String addAp = null;
                    
                    // preAp and addAp are recorded only when moving away from the network at the
                    // start. Otherwise both are saved as null, which clears earlier values. addAp
                    // is set only when removeFlag is true.
                    if (wifiInfo.getNetworkId() != id) {
                        preAp = wifiInfo.getNetworkId() < 0 ? null : wifiInfo.getSSID();
                        addAp = removeFlag ? ssid : null;
                    }
                    
                    // SSID and deleted SSID to connect after setting are saved.
                    savePreviousAp(preAp, addAp);
                    
                    // Success here means the configuration was applied, not that the connection
                    // came up.
                    wifiManager.saveConfiguration();
                    success = true;
                }
            }
        } catch (Exception e) {
            // Any exception from the calls above becomes false.
            Logger.error(e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Save it a preference SSID before and after the connection.
     * @param preAp SSID to be connected
     * @param addAp SSID added or updated
     */
    private void savePreviousAp(String preAp, String addAp) {
        // apply() writes asynchronously. With prefsName null nothing is saved.
        if (prefsName != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putString(PREF_PRE_AP, preAp);
            editor.putString(PREF_ADD_AP, addAp);
            editor.apply();
        }
    }
    
    /**
     * Save Wi-Fi restart data into the preference.
     * @param modify Flag of Wi-Fi restart
     */
    private void saveModifyFlag(boolean modify) {
        // Flag whether Wi-Fi was started
        if (prefsName != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PREF_MODIFY_WIFI, modify);
            editor.apply();
        }
    }

    /**
     * Get the security type of the specified SSID from Wi-Fi scanning results.
     * @param ssid SSID
     * @return Security Type
     */
    private int getSecurityType(String ssid) {
        
        int type = AccessPointSecurity.UNKNOWN;
        ScanResult result = findScanResult(ssid);
        if (result != null) {
            if (result.capabilities != null) {
                // WPA is checked first, so any capabilities string containing "WPA" (WPA2
                // included) counts as WPA even if it also names WEP. A result with null
                // capabilities stays UNKNOWN.
                if (result.capabilities.contains("WPA")) {
                    type = AccessPointSecurity.WPA;
                } else if (result.capabilities.contains("WEP")) {
                    type = AccessPointSecurity.WEP;
                } else {
                    type = AccessPointSecurity.NONE;
                }
            }
        }
        return type;
    }

    /**
     * Check whether the IP address has been acquired or not.
     * @return check result (true:achieved false:unachieved)
     */
    private boolean hasIpAddress() {
        
        boolean result = false;
        if (wifiManager == null) {
            Logger.error("");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Logger.error("");
            } else {
                // getIpAddress returns 0 while no address is assigned.
                if (wifiInfo.getIpAddress() != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Get saved states (Preference).
     * @return saved states
     */
    private SavedState loadSavedState() {

        SavedState savedState = new SavedState();
        if (prefsName != null) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // SSID and deleted SSID to connect to.
            savedState.preAp = prefs.getString(PREF_PRE_AP, null);
            savedState.addAp = prefs.getString(PREF_ADD_AP, null);
            // Set flag whether Wi-Fi is started
            savedState.wifiModified = prefs.getBoolean(PREF_MODIFY_WIFI, false);
        }
        return savedState;
    }

    /**
     * Get the network ID of the specified SSID.
     * @param ssid SSID
     * @return network ID, otherwise -1 if cannot be retrieved
     */
    public int findNetworkId(String ssid) {
        return findNetworkId(ssid, false);
    }
    
    /**
     * Get the network ID of the specified SSID.
     * @param ssid SSID
     * @param onlyConnected whether to skip disabled networks
     * @return network ID, otherwise -1 if cannot be retrieved
     */
    public int findNetworkId(String ssid, boolean onlyConnected) {

        int result = -1;
        if (ssid != null && wifiManager != null) {
            // An empty SSID never matches and yields -1.
            if (!ssid.equals("")) {
                try {
                    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                    if (configs != null) {
                        for (WifiConfiguration item : configs) {
                            // With onlyConnected, networks whose status is DISABLED are skipped.
                            // Otherwise the first match wins.
                            if (onlyConnected && item.status == WifiConfiguration.Status.DISABLED) {
                                continue;
                            }
                            /*
                             * SSID of this time, like "AAA", SSID already registered
                             * has a "\" AAA \".
                             */
                            if (ssid.equals(item.SSID) || ("\"" + ssid + "\"").equals(item.SSID)
                                    || ssid.equals(("\"" + item.SSID + "\""))) {
                                result = item.networkId;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Get the list of APs by Wi-Fi scan.
     * @param notStartScan Flag which indicates not to start scan
     * @return A list of scan results (null if unavailable)
     */
    public List<ScanResult> scanForResults(boolean notStartScan) {
        
        List<ScanResult> lastResults = null;
        if (wifiManager != null) {
            
            // Wi-Fi and that is turned on is the condition
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                // Cached results are read before scanning so that a change can be detected.
                List<ScanResult> scanResultsFirst = wifiManager.getScanResults();

                // Return the existing scan result without scanning
                if (notStartScan) {
                    return scanResultsFirst;
                }

                // Start scanning
                boolean ret = wifiManager.startScan();
                // A refused scan returns null, which callers treat as no results.
                if (!ret) {
                    Logger.error("");
                    return null;
                }

                // Get the result of the scan
                CountdownTimer timer = new CountdownTimer(10000); // 10sec timeout
                // Polls every 500 ms for up to 10000 ms. Returns early when there were no cached
                // results or the result count or an SSID changed; otherwise returns the latest poll
                // at timeout.
                while (!timer.restartIfExpired()) {
                    List<ScanResult> scanResultsNext = wifiManager.getScanResults();
                    
                    // No earlier results to compare with
                    if (scanResultsFirst == null) {
                        return scanResultsNext;
                    }
                    
                    if (scanResultsNext != null) {
                        // The access point list was updated.
                        if (scanResultsNext.size() != scanResultsFirst.size()) {
                            return scanResultsNext;
                        }
                        
                        // Compare the SSIDs one by one.
                        for (int i = 0; i < scanResultsNext.size(); i++) {
                            try {
                                if (!scanResultsNext.get(i).SSID.equals(scanResultsFirst.get(i).SSID)) {
                                    return scanResultsNext;
                                }
                            } catch (Exception e) {
                                // Ignore comparison errors.
                            }
                        }
                    }
                    
                    // Set interval time
                    NetUtils.sleepMillis(500);
                    lastResults = scanResultsNext;
                }
                // Timed out: return the latest results
                return lastResults;
            }
        } 
        // Also null whenever Wi-Fi is not in the enabled state, including while it is turning on.
        return null;
    }

    /**
     * Check whether the Wi-Fi settings is required to be restored.
     * @return check result
     */
    public boolean needsRestore() {
        
        // Get from set flags of Wi-Fi, restart
        SavedState savedState = loadSavedState();
        // True when this class turned Wi-Fi on and it is still on, or when an added SSID is
        // recorded.
        return (wifiManager.isWifiEnabled() && savedState.wifiModified) || (savedState.addAp != null);
    }
    
    /**
     * Wait for the connection to the specified SSID, restarting Wi-Fi once on failure.
     * @param ssid SSID to connect
     * @param timeout Timeout
     * @return Result of connection
     */
    public boolean connectWithTimeout(String ssid, int timeout) {
        
        boolean connected = false;
        // Resetting here means a cancel() made before this call has no effect.
        cancelled = false;
        
        // Example: a timeout of 0 becomes 60000. The first wait gets 30000 ms but stops after
        // 10000 ms if the SSID was not joined. After a restart and a 3 s pause, the second wait
        // gets 30000 plus the first wait's elapsed value, with fixTime equal to its whole length.
        if (timeout <= 0) {
            timeout = 60000;
        }
        
        ConnectResult result = waitForConnection(ssid, timeout / 2, 10000);
        if (!cancelled) {
            if (result.connected) {
                connected = true;

            } else {
                timeout /= 2;
                timeout += result.elapsed;
                restartWifi();
                NetUtils.sleepMillis(3000);
                result = waitForConnection(ssid, timeout, timeout);
                if (!cancelled && result.connected) {
                    connected = true;
                }
            }
        }
        return connected;
    }

    /**
     * Connect to the network that is specified SSID and password.
     * @param ssid SSID
     * @param password password
     * @param timeout Time-out(msec)
     * @return Result of connection
     */
    public boolean connectWithPassword(String ssid, String password, int timeout) {

        cancelled = false;
        
        WifiInfo wifiInfo = getConnectionInfo();
        boolean removeFlag = true;
        try {
            if (wifiInfo == null) {
                Logger.error("");
                throw new Exception("");
            }

            int currentNetworkId = wifiInfo.getNetworkId();
            // Only enabled saved networks count here, so a disabled one is neither treated as
            // connected nor removed.
            int targetNetworkId = findNetworkId(ssid, true);
            // Return success if it is an already connected access point
            if (currentNetworkId == targetNetworkId && targetNetworkId >= 0) {
                return true;
            }
            
            // Delete if you want to connected SSID exists in the registration
            if (targetNetworkId >= 0) {
                // The existing entry is removed so it is added again with the new password.
                // removeFlag false keeps the re-added entry from being recorded for deletion on
                // restore.
                wifiManager.removeNetwork(targetNetworkId);
                removeFlag = false;
                NetUtils.sleepMillis(500);
            }

        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }

        if (cancelled) {
            return false;
        }
        
        // Try to connect
        boolean success = applyWithRetry(password, ssid, timeout, wifiInfo, removeFlag);
        // Worst case is two full timeouts plus about 20 s of Wi-Fi restart plus 3 s.
        if (!success && !cancelled) {
            restartWifi();
            NetUtils.sleepMillis(3000);
            success = applyWithRetry(password, ssid, timeout, wifiInfo, removeFlag);
        }
        return success;
    }

    /**
     * From the results of the Wi-Fi scan get apScanResult specified SSID.
     * @param ssid SSID
     * @return result of searching access points managed by the Wi-Fi scan
     */
    public ScanResult findScanResult(String ssid) {
        
        ScanResult result = null;
        
        if (ssid != null && wifiManager != null) {
            
            if (!ssid.equals("")) {
                
                // Runs a fresh scan of up to 10 s on every call.
                List<ScanResult> scanResults = getScanResults();
                if (scanResults == null) {
                    return null;
                }
                int i;
                for (i = 0; i < scanResults.size(); i++) {
                    String scanSsid = scanResults.get(i).SSID;
                    // Entries with a null SSID are skipped, and the first match is returned.
                    if (scanSsid == null) continue;
                    /*
                     * SSID of this time, like "AAA", SSID already registered
                     * has a "\" AAA \".
                     */
                    if (ssid.equals(scanSsid) || ("\"" + ssid + "\"").equals(scanSsid)
                            || ssid.equals(("\"" + scanSsid + "\""))) {
                        return scanResults.get(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Check whether Wi-Fi was turned on by this class.
     * @return true:Act false:Does not act
     */
    public boolean wasWifiModified() {
        // Check for the flag that is set if you need to restart the Wi-Fi
        SavedState savedState = loadSavedState();
        return savedState.wifiModified;
    }

    /**
     * Enabling Wi-Fi.
     * @return check result
     */
    public boolean enableWifi() {

        boolean result = true;
        if (wifiManager == null) {
            Logger.error("");
            result = false;
        } else {
            // The flag is written before switching on, and whatever setWifiEnabled returns, so a
            // later restore knows to turn Wi-Fi off. If Wi-Fi is already on, the result is true
            // and the flag is untouched.
            if (!wifiManager.isWifiEnabled()) {
                // Write flag restart of Wi-Fi in the preference
                saveModifyFlag(true);
                // After writing the reliable Wi-Fi
                result = wifiManager.setWifiEnabled(true);
            }
        }
        return result;
    }

    /**
     * Verify that connected to the specified SSID.
     * @param ssid SSID
     * @return check result
     */
    public boolean isConnectedTo(String ssid) {
        
        boolean connected = false;
        
        if (wifiManager == null) {
            Logger.error("");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                Logger.error("");
            } else {
                if (ssid == null) {
                    connected = (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED);
                } else {
                    String currentSsid = wifiInfo.getSSID();
                    
                    /*
                     * SSID may be acquired "\" AAA \"" when "AAA" is specified.
                     */
                    if (ssid.equals(currentSsid) || ("\"" + ssid + "\"").equals(currentSsid)
                            || ssid.equals(("\"" + currentSsid + "\""))) {
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Wi-Fi restart.
     * @return check result
     */
    public boolean restartWifi() {
        
        boolean result = false;
        if (wifiManager == null) {
            Logger.error("");
        } else {
            // Wi-Fi that is off stays off and counts as success.
            if (!wifiManager.isWifiEnabled()) {
                // Wi-Fi is off; nothing to restart
                result = true;

            } else {
                // Each direction polls up to 20 times at 500 ms, about 10 s. The result is true
                // even if the state never changed in that time.
                wifiManager.setWifiEnabled(false);
                int count;
                for (count = 0; count < 20; ++count) {
                    if (!wifiManager.isWifiEnabled()) {
                        break;
                    }
                    NetUtils.sleepMillis(500);
                }
                wifiManager.setWifiEnabled(true);
                for (count = 0; count < 20; ++count) {
                    if (wifiManager.isWifiEnabled()) {
                        break;
                    }
                    NetUtils.sleepMillis(500);
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Restore the saved Wi-Fi settings and clear the saved SSIDs.
     * @return check result
     */
    public boolean restoreSavedState() {

        // Restore the settings
        // Get the saved information
        SavedState savedState = loadSavedState();
        try {
            // Every saved network up to and including the one matching preAp is enabled without
            // connecting, then the match is connected to. Entries after the match are left as they
            // are.
            if (savedState.preAp != null) {
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                int networkId = -1;
                if (configs != null) {
                    for (WifiConfiguration item : configs) {
                        wifiManager.enableNetwork(item.networkId, false);
                        if (savedState.preAp.equals(item.SSID)
                                || ("\"" + savedState.preAp + "\"").equals(item.SSID)
                                || savedState.preAp.equals(("\"" + item.SSID + "\""))) {
                            networkId = item.networkId;
                            break;
                        }
                    }
                }
                if (networkId >= 0) {
                    wifiManager.enableNetwork(networkId, true);
                }
            }
        } catch (Exception e) {
            // A failure here does not stop the removal of addAp below.
            Logger.error("");
        }
        
        // Delete the Wi-Fi master configuration to be added
        boolean success = false;
        try {
            if (savedState.addAp != null) {
                int oldNetworkId = findNetworkId(savedState.addAp);
                if (oldNetworkId >= 0) {
                    wifiManager.removeNetwork(oldNetworkId);
                }
            }
            wifiManager.saveConfiguration();
            success = true;
        } catch (Exception e) {
            Logger.error("");
        }
        
        // Saved SSIDs are cleared whether or not restoring succeeded. The modify flag is left for
        // finishRestore.
        clearSavedAp();
        return success;
    }
    
    /**
     * Wi-Fi auto settings termination process.
     * @return check result
     */
    public boolean finishRestore() {
        
        // Read before restoreSavedState clears the saved SSIDs, since the decision below depends
        // on them.
        SavedState savedState = loadSavedState();
        
        // Acquire flag whether retry
        boolean restore = false;
        if (savedState.preAp != null || savedState.addAp != null) {
            restore = true;
        }
        // Flag whether to start Wi-Fi
        boolean restartWifi = savedState.wifiModified;
        
        restoreSavedState();
        
        // If this class turned Wi-Fi on, Wi-Fi is turned off and the flag cleared. Otherwise, when
        // SSIDs were saved, Wi-Fi is restarted on a separate thread so this call does not block
        // for the restart, which can take about 20 s.
        if (restartWifi) {
            // Wi-Fi was turned on by this class, so turn it off again
            wifiManager.setWifiEnabled(false);
            clearModifyFlag();
            
        } else if (restore) {
            new Thread() {
                @Override
                public void run() {
                    // Perform re-connection operations
                    restartWifi();
                }
            }.start();
        }
        
        // Always report success
        return true;
    }

    /**
     * Obtain the connection state of Wi-Fi.
     * @return The connection state of Wi-Fi
     */
    public WifiInfo getConnectionInfo() {
        
        WifiInfo result = null;
        if (wifiManager == null) {
            Logger.error("");
        } else {
            try {
                // An exception from the OS yields null.
                result = wifiManager.getConnectionInfo();
            } catch (Exception e) {
                Logger.error("");
            }
        }
        return result;
    }
    
    /**
     * From the results of the Wi-Fi scan to get a list of AP SSID.
     * @return result of searching access points managed by the Wi-Fi scan
     */
    public List<ScanResult> getScanResults() {
        return scanForResults(false);
    }

    /**
     * Wi-Fi processing aborted.
     */
    public void cancel() {
        // Only checked between steps of the connect loops; it does not cut short a running sleep
        // or scan.
        cancelled = true;
    }
    
    /**
     * Clear SSID in preferences setting is saved.
     */
    public void clearSavedAp() {
        
        if (prefsName != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            // Putting null removes the key, so loadSavedState reads null again.
            editor.putString(PREF_PRE_AP, null);
            editor.putString(PREF_ADD_AP, null);
            editor.apply();
        }
    }
    
    /**
     * Clear the Wi-Fi modification flag saved in preferences.
     */
    public void clearModifyFlag() {
        
        if (prefsName != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PREF_MODIFY_WIFI, false);
            editor.apply();
        }
    }
}

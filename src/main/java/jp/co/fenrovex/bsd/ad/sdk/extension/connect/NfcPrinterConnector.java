package jp.co.fenrovex.bsd.ad.sdk.extension.connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.Tag;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.search.CompositeSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SNMPSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchBuilder;
import jp.co.fenrovex.bsd.ad.sdk.core.search.UdpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.search.WifiDirectSearcher;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * Printer connection helper class over WiFi  
 */
public class NfcPrinterConnector extends Thread {

    /** Result listener that will be notified of results */
    private final ResultListener resultListener;
    
    /** NFC tag */
    private Tag tag;
    /** Handler notified of progress and results */
    private Handler handler;
    /** WiFi connection controller */
    private WifiController wifiController = null;
    /** Activity context */
    Activity activity = null;
    
    /** State */
    private int state = 1;
    /** Current connection mode (0 or 2) */ 
    private int mode;
    /** Target printer connection settings */
    private PrinterSettings connectedPrinter = null;
    /** Connected flag */ 
    private boolean connected;
    /** Whether the connection has been cancelled */
    private volatile boolean cancelled;

    /** Information retrieved from NFC tag */
    private DeviceInfo deviceInfo = null;
    /** Printer info supplied initially */
    private DeviceInfo presetInfo = null;
    /** Address of the printer to connect to */
    private byte[] printerId = null;
    /** Whether the tag was written with the second mode record */
    private boolean wasPrepared = false;

    /** Timer cancelled on abort */
    private Timer timeoutTimer = null;
    
    /** Device status helper */
    private PrintJob statusJob = new PrintJob();
    
    /** WiFi Direct search session */
    private WifiDirectSearcher wifiDirectSearcher = null;
    /** BSSID of the current Wi-Fi connection */
    private String bssid = null;

    /**
     * {@link ResultListener} interface
     */
    public interface ResultListener {
        /**
         * Result received
         * @param result Positive on success, negative on failure
         */
        void onResult(int result);
    }

    /**
     * Creates {@link NfcPrinterConnector} instance with given parameters
     *
     * @param activity Instance of {@link Activity} to use
     * @param tag NFC tag 
     * @param handler Handler to send/receive messages
     * @param preset Preset connection settings to use
     * @param wifiDirectSearcher Current search session
     * @param listener {@link ResultListener} implementation to use as callback
     */
    public NfcPrinterConnector(final Activity activity, final Tag tag, final Handler handler, final DeviceInfo preset, final WifiDirectSearcher wifiDirectSearcher, final ResultListener listener) throws Exception {

        // A null tag is rejected before any Wi-Fi controller is created.
        if (tag == null) {
            throw new Exception();
        }

        // Mode 0 makes run() call connectByDevice(false).
        mode = 0;
        this.resultListener = listener;

        WifiController wifi = null;
        try {
            // If creation fails, the controller stays null, and connectToSsid and
            // connectToSsidWithPassphrase then report failure without trying.
            wifi = new WifiController(activity, true, true);

        } catch (final Exception e) {
            Logger.error("");
        }

        initSession(activity, tag, handler, wifi, preset, wifiDirectSearcher);
    }

    /**
     * Creates {@link NfcPrinterConnector} instance with given parameters
     *
     * @param activity Instance of {@link Activity} to use
     * @param tag NFC tag 
     * @param handler Handler to send/receive messages
     * @param wifiDirectSearcher Current search session
     * @param listener {@link ResultListener} implementation to use as callback
     */
    public NfcPrinterConnector(final Activity activity, final Tag tag, final Handler handler, final WifiDirectSearcher wifiDirectSearcher, final ResultListener listener) throws Exception {

        // Mode 2 makes run() prefer search, and this constructor passes no Wi-Fi controller and no
        // preset.
        mode = 2;
        this.resultListener = listener;
        initSession(activity, tag, handler, null, null, wifiDirectSearcher);
    }

    /**
     * Connection helper 
     * 
     * @param activity Activity
     * @param printer  Printer settings
     * @param addressList Address list
     * @param msTimeout Timeout
     * @param connectionType Connection type
     * 
     * @return Connection result
     */
    private int connectPrinter(final Activity activity, PrinterSettings printer, final List<byte[]> addressList, final int msTimeout, final int connectionType) {

        // Result codes are 3 for success, 2 for cancelled, and -5 for any other failure.
        int result = -5;

        if (printer != null || addressList != null) {
            // Connect
            CountdownTimer timer = new CountdownTimer(msTimeout);

            // Search for specified printer 
            if (printer == null) {

                // This point is only reached with a non-null addressList, because the check above
                // needs a printer or a list.
                final String address = NetUtils.getBroadcastAddress(activity);
                printer = searchPrinter(addressList, address, timer);
            }
            if (printer != null && waitUntilReady(activity, printer, timer)) {
                // The connection was succeeded and the device status was retrieved successfully.
                printer.detectFormat();
                printer.validateSettings();

                // Device status is only fetched when the printer reports PLI, so the wired MAC is
                // copied only in that case.
                if(this.statusJob.getDeviceStatus()!=null)
                    printer.setWiredMacAddress(this.statusJob.getDeviceStatus().macAddressWired);
                
                result = 3;

            } else if (cancelled) {
            	result = 2;
            }
        }
        if(3 == result){
            printer.setConnectionType(connectionType);

            // wasPrepared is only set on the modeFlagsB path in connectBySearch. Every other path
            // stores 1.
            printer.setSettingByApMode(!wasPrepared ? 1 : 2);
            
            // Save target printer settings into store
            final PrinterStore store = new PrinterStore(activity);
            store.savePrinter(printer, true);

            // Copy values into the tag information
            if (deviceInfo != null) {
                deviceInfo.networkId = printer.getDeviceId();
                deviceInfo.modelName = printer.getModelName();
            }

            // getPrinter() is synchronized on this object and may be called from another thread.
            synchronized(this)
            {
                connectedPrinter = printer;
            }
        }
        return result;
    }

    /**
     * Read the NFC tag 
     *
     * @param tag NFC tag
     *
     * @return Tag information
     */
    private DeviceInfo readDeviceInfo(final Tag tag) {
        DeviceInfo tagInfo = null;

        if (tag != null) {

            // The tag is read up to 3 times, with a 200 ms pause before each retry but not before
            // the first read. The result is null if every read fails.
            for (int i = 0; i < 3; ++i) {
                if (i != 0) {
                    NetUtils.sleepMillis(200);
                }

                tagInfo = NdefTagHelper.readSettingsFromTag(tag);
                if (tagInfo != null) {
                    break;
                }
            }
        }

        return tagInfo;
    }

    /**
     * Searches for printer 
     *
     * @param addressList MAC address list to check
     * @param address Address to use for searching
     * @param timer Timer for retrying
     *
     * @return Printer instance that is found 
     */
    private PrinterSettings searchPrinter(final List<byte[]> addressList, final String address, final CountdownTimer timer) {

        final SearchBuilder builder = new SearchBuilder().addSearcher(new CompositeSearch(address));
        // Each address becomes a filter on the same search. Callers must pass a non-null list.
        for (final byte[] item : addressList) {
            builder.addFilter(NetUtils.formatMac(item));
        }

        PrinterSettings printer = null;
        // The search is retried every 100 ms until the timer expires or the connection is
        // cancelled. If neither yields a printer, the result is null.
        while (!timer.restartIfExpired() && !cancelled) {
            final app.device.DeviceInfo device = builder.build();
            if (device instanceof PrinterSettings) {
                printer = (PrinterSettings) device;
                break;
            }
            NetUtils.sleepMillis(100);
        }

        return printer;
    }

    /**
     * Initializes session (search session, application context, timer, etc...)
     *
     * @param activity Current Activity
     * @param tag NFC Tag
     * @param handler Handler for UI updates
     * @param wifiController WiFi controller (null when created without preset)
     * @param preset Preset connection settings (null when created without preset)
     * @param wifiDirectSearcher WiFi Direct search session
     */
    private void initSession(final Activity activity, final Tag tag, final Handler handler, final WifiController wifiController, final DeviceInfo preset, final WifiDirectSearcher wifiDirectSearcher) throws Exception {

        // These fields are set before the activity check, so they keep these values even when the
        // check throws.
        connected = true;
        state = 1;
        connectedPrinter = null;

        if (activity == null) {
            throw new Exception();
        }

        final Context applicationContext = activity.getApplicationContext();
        final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // This BSSID is compared with the tag's Bluetooth MAC in connectByDevice.
        bssid = wifiInfo != null ? wifiInfo.getBSSID() : null;
        this.wifiDirectSearcher = wifiDirectSearcher;
        wasPrepared = false;
        printerId = null;

        this.handler = handler;
        this.activity = activity;

        deviceInfo = null;
        cancelled = false;
        this.tag = tag;
        this.wifiController = wifiController;
        presetInfo = preset;
    }

    /**
     * Watch printer state 
     *
     * @param context Context of the Activity
     * @param printer Instance of the printer
     * @param timer Timeout timer
     *
     * @return True - if printer is in Ready state, false otherwise
     */
    private boolean waitUntilReady(final Context context, final PrinterSettings printer, final CountdownTimer timer) {
        boolean ready = false;

        boolean hasPli = false;
        try {
            final CLSSUtility clss = new CLSSUtility();
            // If this throws a CLSS_Exception, hasPli stays false. Status is then polled without
            // fetching device status.
            hasPli = clss.HasPLI(printer.getDeviceId()) == 1;

        } catch (final CLSS_Exception e) {
        }

        while (!timer.restartIfExpired() && !cancelled) {

        	if (hasPli) {
        		statusJob.fetchDeviceStatus(context, printer, timer);
        	}
        	
            // This local variable hides the state field. Status 1 ends the wait as not ready
            // straight away. Status 0 counts as ready only if resolveDuplexType() is also 0.
            final int state = printer.refreshCapabilities();
            if (state == 1) {
                break;
            }
            if (state == 0 && printer.resolveDuplexType() == 0) {
                ready = true;
                break;
            }

            NetUtils.sleepMillis(100);
        }

        return ready;
    }

    /**
     * Write NFC tag 
     *
     * @param tag NFC tag
     * @param mode Mode flags
     *
     * @return True - if success, false otherwise
     */
    private boolean writeTag(final Tag tag, final byte[] mode) {

        boolean ret = false;
        if (tag != null) {

            // The mode record is written up to 3 times, with a 200 ms pause between attempts.
            for (int i = 0; i < 3 && !ret; ++i) {
                if (i != 0) {
                    NetUtils.sleepMillis(200);
                }

                try {
                    NdefTagHelper.writeModeRecord(tag, mode);
                    ret = true;

                } catch (final Exception e) {
                    Logger.error(e.toString());
                }
            }
        }

        return ret;
    }

    /**
     * Connects through the WiFi controller
     * 
     * @param SSID Target SSID
     * @param timeout Timeout
     * @return True - if success, false otherwise
     */
    private boolean connectToSsid(final String SSID, final int timeout) {

        boolean result;
        if (wifiController == null) {
            Logger.error("");
            result = false;
        } else {
            result = wifiController.connectWithTimeout(SSID, timeout);
        }

        return result;
    }

    /**
     * Connects through the WiFi controller with a passphrase
     * 
     * @param SSID Target SSID
     * @param passphrase Target passphrase
     * @param timeout Timeout
     * @return True - if success, false otherwise
     */
    private boolean connectToSsidWithPassphrase(final String SSID, final String passphrase, final int timeout) {

        boolean result;
        if (wifiController == null) {
            Logger.error("");
            result = false;
        } else {
            result = wifiController.connectWithPassword(SSID, passphrase, timeout);
        }

        return result;
    }

    /**
     * Connection by device
     * 
     * @param preferSearch Whether prefer search or not
     */
    private void connectByDevice(final boolean preferSearch) {

        // Cleared for each attempt, so the address from an earlier run is not reused.
        printerId = null;

        deviceInfo = readDeviceInfo(tag);
        if (deviceInfo == null) {
            Logger.error("");
            abort(-4);
            return;
        }

        // Reject unknown connection types
        if (deviceInfo.connectionType != 1 && deviceInfo.connectionType != 2 && deviceInfo.connectionType != 3) {
            if (resultListener != null) {
                resultListener.onResult(-1);
            }
            abort(-3);
            return;
        }
        
        // Types 2 and 3 pass the check above but still stop here. Only type 1 continues.
        if (deviceInfo.connectionType != 1) {
            Logger.error("");
            abort(-10);
            return;
        }
        
        // Discard information for different device
        if (!deviceInfo.isSameDevice(presetInfo)) {
            presetInfo = null;
        }

        if (!cancelled) {

            // Flags are checked in this order: 16, 8, 4, then transport. When a tag sets several
            // bits, the first match in this order wins.
            if (deviceInfo.hasFlag((byte) 16)) {
                connectBySearch();

            } else if (deviceInfo.hasFlag((byte) 8)) {
                // Check BT info
                final String btMac = NetUtils.formatMac(deviceInfo.macAddressBt);
                // The Wi-Fi path needs a search event and a Bluetooth MAC that differs, ignoring
                // case, from the BSSID in use. Otherwise the tag path is taken.
                if (wifiDirectSearcher != null && wifiDirectSearcher.isEventReceived() && btMac != null && !btMac.equalsIgnoreCase(bssid)) {
                    connectOverWifi();
                } else {
                    connectByTag();
                }
            } else if (deviceInfo.hasFlag((byte) 4) && !preferSearch) {
                connectByTag();

            } else if (deviceInfo.transport == 1 || preferSearch) {
                connectByBroadcast();

            } else if (deviceInfo.transport == 2) {
                connectBySearch();
            } else {
                Logger.error("");
                abort(-6);
                return;
            }

            if (cancelled) {
                return;
            }
        }
    }

    /**
     * Connects using WiFi 
     */
    private void connectOverWifi() {

        handler.sendEmptyMessage(-11);

        if (writeTag(tag, NdefTagHelper.modeFlagsA)) {
            handler.sendEmptyMessage(4);

            final String WiFiAddress = WifiHelper.toBroadcastAddress((String) null);
            // The search is limited to 3000 ms. If nothing is found, the code falls back to
            // joining the printer's network.
            final app.device.DeviceInfo device = new SearchBuilder().addSearcher(new CompositeSearch(WiFiAddress)).addFilter(NetUtils.formatMac(deviceInfo.macAddressBt)).setTimeout(3000).build();

            if (device != null) {
                // Connection type 2 is saved with the printer on success.
                final int result = connectPrinter(activity, (PrinterSettings)device, null, 90000, 2);
                if (result == 3) {

                    if (resultListener != null) {
                        resultListener.onResult(3);
                    }
                } else {
                    if (resultListener != null) {
                        resultListener.onResult(-5);
                    }

                }
                // The handler receives the result from connectPrinter: 3, 2 or -5.
                abort(result);
            } else {
                connectOverNetwork();
            }

        } else {

            if (resultListener != null) {
                resultListener.onResult(-8);
            }
            // Error - Cannot write NFC
            abort(-4);
            return;
        }
    }

    /**
     * Connects using tag
     */
    private void connectByTag() {

        handler.sendEmptyMessage(-9);

        if (writeTag(tag, NdefTagHelper.modeFlagsA)) {
            handler.sendEmptyMessage(5);

            connectOverNetwork();

        } else {

            if (resultListener != null) {
                resultListener.onResult(-8);
            }
            // Error - Cannot write NFC
            abort(-4);
            return;
        }
    }

    /**
     * Connects over network 
     */
    private void connectOverNetwork() {

        // The host name is used as the SSID and the device name as the passphrase. Pairing gets 10
        // s, then the connection gets 60 s.
        final boolean isConnected = connectToSsidWithPassphrase(deviceInfo.hostName, deviceInfo.deviceName, 10000);

        if (isConnected) {

            if (connectToSsid(deviceInfo.hostName, 60000)) {
                printerId = deviceInfo.macAddressBt;

                final List<byte[]> addresses = new ArrayList<>();
                addresses.clear();
                addresses.add(deviceInfo.macAddressWireless);
                addresses.add(deviceInfo.macAddressBt);

                // Success here is reported as 2 to the listener, and the printer is saved with
                // connection type 1.
                final int result = connectPrinter(activity, null, addresses, 90000, 1);
                if (result == 3) {
                    if (resultListener != null) {
                        resultListener.onResult(2);
                    }
                } else {
                    if (resultListener != null) {
                        resultListener.onResult(-5);
                    }
                }
                abort(result);

            } else {

                if (resultListener != null) {
                    resultListener.onResult(-4);
                }
                // Error - Cannot connect network
                abort(-5);
                return;
            }

        } else {

            if (resultListener != null) {
                resultListener.onResult(-3);
            }

            // Error - Connecting with passphrase failed
            abort(-5);
            return;
        }
    }

    /**
     * Connects by broadcasting
     */
    private void connectByBroadcast() {

        handler.sendEmptyMessage(5);

        if (cancelled) {
            return;
        }

        // Up to three addresses are tried, with 30 s in all, and the printer is saved with
        // connection type 0.
        final List<byte[]> addresses = new ArrayList<>();
        addresses.clear();

        addresses.add(deviceInfo.macAddressWireless);
        addresses.add(deviceInfo.macAddress);
        addresses.add(deviceInfo.macAddressBt);

        final int result = connectPrinter(activity, null, addresses, 30000, 0);
        if (result == 3) {

            if (resultListener != null) {
                resultListener.onResult(1);
            }
        } else {

            if (resultListener != null) {
                resultListener.onResult(-6);
            }
        }

        abort(result);
    }

    /**
     * Connects by searching 
     */
    private void connectBySearch() {
        if (cancelled) {
            return;
        }

        handler.sendEmptyMessage(6);

        // Search for printer
        if (wifiController == null || !wifiController.wasWifiModified()) {

            final List<byte[]> addresses = new ArrayList<>();
            PrinterSettings printer = null;

            // Use the printer of the preset information if given
            if (presetInfo != null) {

                printer = presetInfo.getPrinter();

            } else {

                // Search for printer
                final String address = NetUtils.getBroadcastAddress(activity);

                final app.device.DeviceInfo device = new SearchBuilder().addSearcher(new SNMPSearch(address)).addSearcher(new UdpSearch(address)).addFilter(NetUtils.formatMac(deviceInfo.macAddressWireless)).addFilter(NetUtils.formatMac(deviceInfo.macAddress)).addFilter(NetUtils.formatMac(deviceInfo.macAddressBt)).setTimeout(1000).build();
                // A device is accepted only if it has an IP, a MAC and a known transport.
                if (device != null && device.getIpAddress() != null && device.getMacAddress() != null && device instanceof PrinterSettings && ((PrinterSettings) device).getProtocolSearching() != -1) {
                    printer = (PrinterSettings) device;
                }
            }

            // The result is stored even when null, so getPrinter() on this DeviceInfo reflects
            // this search.
            deviceInfo.setPrinter(printer);

            if (printer != null) {
                // A printer is found in the list of available printers.
                // Create connection using tag

                NetUtils.sleepShort();

                // The found printer's encoded address becomes the only filter for connectPrinter.
                printerId = printer.getMacBytes();

                addresses.clear();
                addresses.add(printerId);

                if (writeTag(tag, NdefTagHelper.modeFlagsA)) {
                    handler.sendEmptyMessage(7);
                    final int result = connectPrinter(activity, null, addresses, 30000, 0);
                    if (result == 3) {
                        if (resultListener != null) {
                            resultListener.onResult(1);
                        }
                    } else {
                        if (resultListener != null) {
                            resultListener.onResult(-6);
                        }
                    }

                    abort(result);

                } else {

                    if (resultListener != null) {
                        resultListener.onResult(-8);
                    }
                    // Error - Cannot write NFC
                    abort(-4);
                    return;
                }
                // This return keeps the modeFlagsB path below from running after the modeFlagsA
                // path.
                return;

            } else {

                // -7 is reported without aborting, and the connection continues on the modeFlagsB
                // path.
                if (resultListener != null) {
                    resultListener.onResult(-7);
                }
                // Fall through to below
            }
        }

        if (cancelled) {
            return;
        }

        if (!writeTag(tag, NdefTagHelper.modeFlagsB)) {

            if (resultListener != null) {
                resultListener.onResult(-8);
            }
            // Error - Cannot write NFC
            abort(-4);
            return;
        }

        handler.sendEmptyMessage(7);

        // Keep the address for the later search
        printerId = deviceInfo.macAddressBt;
        // This makes connectPrinter save the printer with setting 2.
        wasPrepared = true;

        if (cancelled) {
            return;
        }

        final boolean isConnected = connectToSsidWithPassphrase(deviceInfo.hostName, deviceInfo.deviceName, 60000);

        if (isConnected) {

            if (cancelled) {
                return;
            }

            if (connectToSsid(deviceInfo.hostName, 60000)) {

                final List<byte[]> addresses = new ArrayList<>();
                addresses.clear();
                addresses.add(printerId);

                final int result = connectPrinter(activity, null, addresses, 90000, 1);
                if (result == 3) {

                    if (resultListener != null) {
                        resultListener.onResult(2);
                    }
                } else {
                    if (resultListener != null) {
                        resultListener.onResult(-5);
                    }
                }
                abort(result);

            } else {

                if (resultListener != null) {
                    resultListener.onResult(-4);
                }
                // Error - Cannot connect network
                abort(-5);
                return;
            }

        } else {

            if (resultListener != null) {
                resultListener.onResult(-3);
            }

            // Error - Connecting with passphrase failed
            abort(-5);
            return;
        }
    }

    /**
     * Cancels and aborts connection 
     * 
     * @param state New state of connection
     */
    public void abort(final int state) {

        // This is set first so that the search and readiness loops stop at their next check.
        cancelled = true;

        // Cancel printer session request
        if (wifiController != null) {
            wifiController.cancel();
        }
        
        // Cancel search request
        if(wifiDirectSearcher != null){
            wifiDirectSearcher.abort();
        }

        // Cancel device helper request
        statusJob.cancel();

        // If canceled by user, do not send handler message
        if (this.state != 2) {

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }

            this.state = state;
            // The handler receives the state value itself as the message code.
            handler.sendEmptyMessage(state);
        }
    }

    /**
     * Sets connected state
     * 
     * @param connected connected state
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Return connected state
     * 
     * @return True - if connected, false otherwise
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Check if cancelled
     * 
     * @return True - if cancelled, false otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Get current connection mode
     * 
     * @return Mode of connection 
     */
    public int getMode() {
        return mode;
    }

    /**
     * Cancel operation
     */
    public void cancel() {
        abort(2);
    }

    /**
     * Returns information retrieved from tag
     * 
     * @return {@link DeviceInfo} instance built from tag data
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns connected printer
     * 
     * @return Connected printer settings
     */
    public synchronized PrinterSettings getPrinter() {
        return connectedPrinter;
    }

    /**
     * Returns current state
     * 
     * @return Current connection state
     */
    public int getConnectionState() {
        return state;
    }

    @Override
    public void run() {
        
        // If the connector is cancelled before it starts, nothing runs and no message is sent.
        if (!cancelled) {
            switch (mode) {
            case 2:
                connectByDevice(true);
                break;
            default:
                connectByDevice(false);
                break;
            }
        }
    }
}

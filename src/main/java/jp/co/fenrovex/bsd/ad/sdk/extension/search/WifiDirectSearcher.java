package jp.co.fenrovex.bsd.ad.sdk.extension.search;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.device.DeviceInfo;
import app.device.DeviceSearcher;
import jp.co.fenrovex.bsd.ad.sdk.core.search.CompositeSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SearchBuilder;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.WifiHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.wifi.WifiController;

/**
 * Discovers printers over Wi-Fi Direct and connects to them.<br />
 * <br />
 * - startListening() registers the receiver for Wi-Fi Direct events<br />
 * - findPrinter() connects to a peer and resolves the printer in its group<br />
 * - stopListening() unregisters the receiver<br />
 */
@SuppressLint("NewApi")
public class WifiDirectSearcher implements DeviceSearcher {

    // Prefixes of the WPS primary device type accepted as printers
    private static final String[] PRINTER_TYPE_PREFIXES = { "3-", "0003" };
    private WifiP2pManager wifiP2pManager = null;
    private WifiP2pManager.Channel channel;
    private volatile byte[] peerAddress = null;
    private volatile String groupOwnerIp = null;
    private volatile boolean isGroupOwner = false;
    private volatile List<WifiP2pDevice> peerDevices = null;
    private Context context = null;
    private BroadcastReceiver receiver = null;
    private final IntentFilter intentFilter = new IntentFilter();
    private volatile boolean discoveryFailed = false;
    private volatile boolean searchAborted;
    private volatile boolean connectFailed = false;
    private WifiController wifiRecovery = null;
    private volatile boolean eventReceived = false;
    private volatile boolean wifiEnabled = false;

    /**
     * Class constructor, creates new instance of WifiDirectSearcher class.
     * @param context Application or Activity context
     */
    public WifiDirectSearcher(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("invalid parm.");
        }
        this.context = context;
        intentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
        intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
        this.wifiP2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks run on the main looper. The polling loops in this class only see their
        // results if they run on another thread.
        this.channel = wifiP2pManager.initialize(this.context, this.context.getMainLooper(),  null);
        this.wifiRecovery = new WifiController(this.context);
    }

    /**
     * Begins discovering peer devices. The search will stop when search timeout occurs.
     * Searching is executed synchronously and will block until its completion.
     *
     * @param searchCallback receives the found devices and the search status; may be null
     * @param timeout an amount of milliseconds to wait before giving up,
     *         60 seconds are used if 0 or less is passed
     */
    private synchronized List<WifiP2pDevice> discoverDevices(SearchCallback searchCallback, int timeout) {
        List<WifiP2pDevice> devices = null;

        // Zero or negative means 60000 ms.
        if (timeout <= 0) {
            timeout = 60000;
        }
        // Cleared so the receiver requests a fresh peer list, because it only asks while this is
        // null. This also clears any earlier abort().
        peerDevices = null;
        discoveryFailed = false;
        searchAborted = false;
        // Status 2 is reported only on this early exit. Every other path ends with status 0.
        if (this.wifiP2pManager == null || this.channel == null) {
            Logger.error("");
            discoveryFailed = true;
            if (searchCallback != null) {
                searchCallback.onSearchStatus(2);
            }
            return devices;
        }
        // The result arrives asynchronously. Only a failure matters here, and it ends the loop
        // below.
        this.wifiP2pManager.discoverPeers(this.channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                // do nothing
            }

            @Override
            public void onFailure(int reason) {
                discoveryFailed = true;
            }
        });
        CountdownTimer expiration = new CountdownTimer(timeout);
        // Ends on timeout, discovery failure or abort(). The first non-empty peer list also ends
        // it, after each of its devices is reported.
        while ((expiration.restartIfExpired() == false) && (discoveryFailed == false) && (searchAborted == false)) {
            if ((devices = getPeers()) != null) {
                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); ++i) {
                        WifiP2pDevice device = devices.get(i);
                        if (searchCallback != null) {
                            // A peer is reported with no IP address, its P2P device address as
                            // MAC, and connection type 2.
                            PrinterSettings printer = new PrinterSettings();
                            printer.setNickname(device.deviceName);
                            printer.setIpAddress((String) null);
                            printer.setMacAddress(device.deviceAddress);
                            printer.setConnectionType(2);
                            searchCallback.onDeviceFound(printer);
                        }
                    }
                    break;
                }
            }
            NetUtils.sleepShort();
        }
        // Status 0 is sent whether the loop ended by finding peers, timing out or failing.
        if (searchCallback != null) {
            searchCallback.onSearchStatus(0);
        }
        return devices;
    }

    /**
     * Filters received peer devices where supports print services.
     *
     * @param peersDevices the reference of receives peer devices.
     * @return a list of peer devices where supports print services.
     */
    private List<WifiP2pDevice> filterPrinters(List<WifiP2pDevice> peersDevices) {
        if (peersDevices != null) {
            List<WifiP2pDevice> filteredPeers = new ArrayList<WifiP2pDevice>();
            filteredPeers.clear();
            for (final WifiP2pDevice device : peersDevices) {
                // Peers with no primary device type are dropped. Null input is returned as null.
                if (device.primaryDeviceType != null) {
                    for (String type : PRINTER_TYPE_PREFIXES) {
                        if (device.primaryDeviceType.startsWith(type)) {
                            filteredPeers.add(device);
                            break;
                        }
                    }
                }
            }
            return filteredPeers;
        }
        return peersDevices;
    }

    /**
     * A blocking call to wait before peer is ready.
     *
     * @return if peer is ready, return the value of peer being discovered.
     */
    private PrinterSettings waitForPrinter(final String address, final int timeout) {
        PrinterSettings settings = null;
        if (address == null) {
            Logger.error("");
            return settings;
        }
        // State machine. UNAVAILABLE runs a 3 s discovery and adopts the peer's reported status.
        // AVAILABLE or INVITED tries to connect. CONNECTED resolves the printer on the group
        // network. Any other status goes back to UNAVAILABLE.
        int state = android.net.wifi.p2p.WifiP2pDevice.UNAVAILABLE;
        String name = null;
        CountdownTimer expire = new CountdownTimer(timeout);
        // Ends on timeout, on abort(), or on the pass after a printer is resolved.
        while ((expire.restartIfExpired() == false) && (searchAborted == false)) {
            if (settings == null) {
                switch (state) {
                case android.net.wifi.p2p.WifiP2pDevice.CONNECTED:
                    // A null result keeps the state CONNECTED, so resolving is retried on every
                    // 100 ms pass.
                    settings = resolvePrinter(address);
                    break;
                case android.net.wifi.p2p.WifiP2pDevice.INVITED:
                case android.net.wifi.p2p.WifiP2pDevice.AVAILABLE:
                    if (connectToPeer(address) == true) {
                        state = android.net.wifi.p2p.WifiP2pDevice.CONNECTED;
                    } else {
                        // A failed or timed-out connect restarts Wi-Fi and starts over with
                        // discovery.
                        this.wifiRecovery.restartWifi();
                        state = android.net.wifi.p2p.WifiP2pDevice.UNAVAILABLE;
                    }
                    break;
                case android.net.wifi.p2p.WifiP2pDevice.UNAVAILABLE:
                    // discoverDevices resets searchAborted and the peer list before searching.
                    List<WifiP2pDevice> devices = discoverDevices((SearchCallback) null, 3000);
                    if (devices == null) {
                        Logger.error("");
                        break;
                    }

                    /*
                     * Loop to know current state changed of the peer whether it has record or not.
                     * Obtained reference of the state changed here.
                     */
                    for (WifiP2pDevice device : devices) {
                        // Addresses are compared case-insensitively.
                        if (address.equalsIgnoreCase(device.deviceAddress)) {
                            state = device.status;
                            name = device.deviceName;
                            break;
                        }
                    }
                    break;
                default:
                    state = android.net.wifi.p2p.WifiP2pDevice.UNAVAILABLE;
                    break;
                }
                NetUtils.sleepMillis(100);
            } else {
                // The name seen during discovery replaces the nickname from the resolved printer.
                if (name != null) {
                    settings.setNickname(name);
                }
                break;
            }
        }
        return settings;
    }

    /**
     * Updates WifiDirect connection information.
     * @param intent the reference of the content and the state changed this event - WifiDirect
     */
    private void updateConnectionInfo(Intent intent) {
        this.wifiP2pManager.requestConnectionInfo(this.channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                // Without a group owner address the previous values are kept.
                if (info != null && info.groupOwnerAddress != null) {
                    groupOwnerIp = NetUtils.formatIp(info.groupOwnerAddress.getAddress());
                    isGroupOwner = info.isGroupOwner;
                }
            }
        });
    }

    /**
     * Searches the group owner's network for the printer with the given address.
     *
     * @param address the MAC address of the printer.
     * @return the found printer, or null if none was found.
     */
    private PrinterSettings resolvePrinter(String address) {
        if (address == null) {
            throw new IllegalArgumentException();
        }
        // Builds the broadcast address from groupOwnerIp. That value is cleared by connectToPeer
        // and set only by the connection-info callback.
        DeviceInfo result = new SearchBuilder().addFilter(address).addSearcher(new CompositeSearch(WifiHelper.toBroadcastAddress(groupOwnerIp))).build();
        PrinterSettings printer = null;
        // A result that is not PrinterSettings is treated as not found.
        if (result instanceof  PrinterSettings) {
            printer = (PrinterSettings) result;
            printer.setConnectionType(2);
        }
        return printer;
    }

    private boolean connectToPeer(final String address) {
        boolean connected = false;
        this.connectFailed = false;
        if (address == null) {
            Logger.error("");
            this.connectFailed = true;
            return connected;
        }
        // Cleared so values from an earlier connection are not taken for this one. peerAddress is
        // the success signal polled below.
        this.groupOwnerIp = null;
        this.peerAddress = null;
        // An array so the anonymous listener can write it.
        final boolean[] completed = new boolean[] { false };
        WifiP2pConfig config = new WifiP2pConfig();
        // Locale.ENGLISH keeps the lowercasing independent of the device language.
        config.deviceAddress = address.toLowerCase(Locale.ENGLISH);
        // Uses push-button WPS setup.
        config.wps.setup = WpsInfo.PBC;
        this.wifiP2pManager.connect(this.channel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                completed[0] = true;
                peerAddress = NetUtils.parseMac(address);
            }

            @Override
            public void onFailure(int reason) {
                completed[0] = true;
                Logger.error("" + reason);
                connectFailed = true;
            }
        });
        // Waits up to 5 s. Only onSuccess sets peerAddress, so a failure or a timeout returns
        // false. Success means the connect request was accepted.
        CountdownTimer timeout = new CountdownTimer(5000);
        while ((timeout.restartIfExpired() == false) && (completed[0] == false) && (this.peerAddress == null)) {
            NetUtils.sleepMillis(100);
        }
        if (this.peerAddress != null) {
            connected = true;
        }
        return connected;
    }

    private void reset() {
        if (this.peerDevices != null) {
            this.peerDevices.clear();
            this.peerDevices = null;
        }
        this.groupOwnerIp = null;
        this.peerAddress = null;
    }

    /**
     * Attempt to issue connect command and execute search for the printer.
     * If the printer did not show up, Wi-Fi is restarted and the attempt is made once more.
     * @param address the peer MAC address.
     * @return the found printer, or null if it was not found or the search was aborted.
     */
    public synchronized PrinterSettings findPrinter(String address) {
        // Makes up to two 30 s attempts. If the first fails, Wi-Fi is restarted and 4 s pass
        // before the second. An abort() at any point returns null.
        this.searchAborted = false;
        PrinterSettings printer = null;
        if ((printer = waitForPrinter(address, 30000)) == null) {
            if (this.searchAborted == false) {
                this.wifiRecovery.restartWifi();
                CountdownTimer expiration = new CountdownTimer(4000);
                do {
                    if (expiration.restartIfExpired() == true) {
                        return waitForPrinter(address, 30000);
                    }
                    NetUtils.sleepShort();
                } while (searchAborted == false);
                return null;
            } else {
                return null;
            }
        }
        return printer;
    }

    /**
     * Activates the BroadcastReceiver to handle WiFi Direct and resultant actions.
     */
    public void startListening() {
        // Registers only once. Later calls do nothing until stopListening().
        if (this.receiver == null) {
            this.eventReceived = false;
            this.wifiEnabled = false;
            this.receiver = new WifiStateReceiver(this.wifiP2pManager, this.channel);
            this.context.registerReceiver(this.receiver, intentFilter);
        }
    }

    public interface GroupCallback {

        public void onReady();
        public void onFinished();
    }

    /**
     * Checks whether the current group owner is the expected peer,
     * restarts Wi-Fi and reports completion after a delay.
     *
     * @param replyAddress the expected group owner address; it could be NULL.
     * @param handler the Handler used to post the delayed completion.
     * @param callback the reference notified when the group is ready and when the check is finished.
     */
    public void checkGroupThenNotify(final String replyAddress, final Handler handler, final GroupCallback callback) {
        // Clears the peer list and addresses before checking the group.
        reset();
        if (this.wifiP2pManager == null || handler == null) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        /*
         * Requests group info and makes sure the group owner
         * is the same as the expected peer.
         */
        this.wifiP2pManager.requestGroupInfo(this.channel, new WifiP2pManager.GroupInfoListener() {
            @Override

            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                    return;
                }
                // A null replyAddress accepts any group owner.
                if (replyAddress != null && (!replyAddress.equalsIgnoreCase(group.getOwner().deviceAddress))) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                    return;
                }
                if (callback != null) {
                    callback.onReady();
                }
                // A failed Wi-Fi restart is logged and does not stop the delayed onFinished.
                try {
                    new WifiController(context).restartWifi();
                } catch (Exception e) {
                    Logger.error("");
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (callback != null) {
                                callback.onFinished();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 10000);
            }
        });
    }

    /**
     * Deactivates the BroadcastReceiver.
     */
    public void stopListening() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.wifiEnabled = false;
            this.receiver = null;
        }
    }

    public List<WifiP2pDevice> getPeers() {
        return this.peerDevices;
    }

    public void abort() {
        this.searchAborted = true;
    }

    public boolean isEventReceived() {
        return this.eventReceived;
    }

    /**
     * WiFi state receiver class.
     * Handles WiFi state change event.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        private WifiP2pManager manager;
        private WifiP2pManager.Channel channel;

        /**
         * Class constructor, creates new instance of WifiStateReceiver class.
         * @param manager the reference of the WifiP2pManager
         * @param channel the reference of the WifiP2pManager.Channel on wifi module
         */
        public WifiStateReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel) {
            this.manager = manager;
            this.channel = channel;
        }

        /**
         * Receive WiFi state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            // Set for every registered action and exposed through isEventReceived().
            eventReceived = true;
            action = intent.getAction();
            if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
                // Any state other than enabled counts as disabled, including a missing extra (-1).
                if (intent.getIntExtra("wifi_p2p_state", -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    wifiEnabled = true;
                } else {
                    wifiEnabled = false;
                }
            } else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
                if (manager == null) {
                    Logger.error("");
                    return;
                }
                // A list is requested only while none or an empty one is stored. Later peer changes
                // are ignored until discoverDevices or reset() clears it.
                List<WifiP2pDevice> stored = peerDevices;
                if (stored == null || stored.isEmpty()) {
                    this.manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            // Only printers are kept, in a new list.
                            peerDevices = filterPrinters(new ArrayList<WifiP2pDevice>(peers.getDeviceList()));
                        }
                    });
                }
            } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                if (manager == null) {
                    Logger.error("");
                    return;
                }
                updateConnectionInfo(intent);
            }
        }
    }

    /*
     * DeviceSearcher implementation.
     */

    @Override
    public int startSearch(SearchCallback searchCallback) {
        // Blocks for up to 3 s. Always returns 0.
        discoverDevices(searchCallback, 3000);
        return 0;
    }

    @Override
    public int stopSearch() {
        // Only sets the abort flag. Blocked loops see it on their next pass.
        abort();
        return 0;
    }
}

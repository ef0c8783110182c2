/*
 * Stand-in for a network printer (a device these machines lack): its Wi-Fi Direct radio, as the phone's
 * WifiP2pManager sees it. Robolectric's ShadowWifiP2pManager, extended here, covers initialize, connect (it only
 * reports success), connection and group info that a test sets; discoverPeers and requestPeers it leaves to the
 * framework, which throws under Robolectric (its channel has no service behind it). This shadow adds them: a
 * discovery finds the running StandInPrinter, while its Wi-Fi Direct is on (setting wifidirect), as a printer peer
 * (device name = model, device address = its MAC, primary device type 3-0050F204-1) and announces the peer list
 * with WIFI_P2P_PEERS_CHANGED. connect() to that address forms the group: the peer turns CONNECTED, and connection
 * and group info (for every channel) name the printer as group owner at its reported address, announced with
 * WIFI_P2P_CONNECTION_CHANGED. Callbacks run on the main looper, like those of a channel made on it.
 * Registered by the tests that use it (@Config(shadows = ShadowWifiP2pPrinter.class)).
 */
package stubs.printer;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPrinter extends ShadowWifiP2pManager {

    /** The printer's group, once this phone has connected to it. */
    private static WifiP2pGroup group;
    private static WifiP2pInfo groupInfo;

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        group = null;
        groupInfo = null;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        post(() -> {
            if (listener != null) {
                listener.onSuccess();
            }
            if (printerPeer() != null) {
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        WifiP2pDevice printer = printerPeer();
        if (printer != null) {
            peers.add(printer);
        }
        post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peers)));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
            WifiP2pManager.ActionListener listener) {
        WifiP2pDevice printer = printerPeer();
        if (printer == null || !printer.deviceAddress.equalsIgnoreCase(config.deviceAddress)) {
            post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        StandInPrinter running = StandInPrinter.get();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        try {
            info.groupOwnerAddress = InetAddress.getByName(running.setting("address"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException("printer setting address: " + e, e);
        }
        WifiP2pGroup formed = new WifiP2pGroup();
        printer.status = WifiP2pDevice.CONNECTED;
        formed.setOwner(printer);
        formed.setNetworkName(running.setting("direct.ssid"));
        formed.setPassphrase(running.setting("direct.password"));
        synchronized (ShadowWifiP2pPrinter.class) {
            group = formed;
            groupInfo = info;
        }
        post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)));
        super.connect(channel, config, listener);
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(WifiP2pManager.Channel channel,
            WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo info = formedGroupInfo();
        if (info == null) {
            super.requestConnectionInfo(channel, listener);
        } else if (listener != null) {
            post(() -> listener.onConnectionInfoAvailable(new WifiP2pInfo(info)));
        }
    }

    @Implementation
    @Override
    protected void requestGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.GroupInfoListener listener) {
        WifiP2pGroup formed = formedGroup();
        if (formed == null) {
            super.requestGroupInfo(channel, listener);
        } else if (listener != null) {
            post(() -> listener.onGroupInfoAvailable(new WifiP2pGroup(formed)));
        }
    }

    /** The running printer as a peer while its Wi-Fi Direct is on, else null. */
    private static WifiP2pDevice printerPeer() {
        StandInPrinter printer = StandInPrinter.get();
        if (printer == null || !printer.setting("wifidirect").equals("1")) {
            return null;
        }
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = printer.setting("model");
        device.deviceAddress = printer.setting("mac").toLowerCase(Locale.ROOT);
        device.primaryDeviceType = "3-0050F204-1";
        WifiP2pGroup formed = formedGroup();
        device.status = formed != null && formed.getOwner().deviceAddress.equals(device.deviceAddress)
                ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE;
        return device;
    }

    private static synchronized WifiP2pGroup formedGroup() {
        return group;
    }

    private static synchronized WifiP2pInfo formedGroupInfo() {
        return groupInfo;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}

package jp.co.fenrovex.bsd.ad.pixusatelier.setup;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager shadow, handing out the connection info as a phone does: a copy per
 * call. The plain shadow hands every caller its one WifiInfo and changes it in place when the
 * phone joins a network, so the app's earlier look at the connection (WifiController keeps it to
 * restore the previous network) would change under it.
 */
@Implements(WifiManager.class)
public class ShadowWifiManagerCopies extends ShadowWifiManager {

    @Implementation
    @Override
    protected WifiInfo getConnectionInfo() {
        return new WifiInfo(super.getConnectionInfo());
    }
}

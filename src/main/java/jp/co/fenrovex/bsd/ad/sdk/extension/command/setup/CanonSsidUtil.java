/*
 * Reports whether a network name contains a fixed marker substring; null gives false.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

public class CanonSsidUtil {
    public static boolean isCanonSsid(String ssid) {
        return null != ssid && ssid.contains("Canon_ij_");
    }
}

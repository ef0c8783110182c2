/*
 * Reads Wi-Fi state and connection details from the system WifiManager, and derives a broadcast
 * address from an IPv4 string. Each method fetches the WifiManager again, so no state is kept
 * between calls. getSsid reports values found in INVALID_SSIDS as null.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.resources;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 
 * WIFI関連ヘルパークラス
 * 
 */
public class WifiHelper {

    /** 無効なSSIDリスト */
    private static final String[] INVALID_SSIDS = { "<unknown ssid>", "0x", "" };

    /**
     * ブロードキャストアドレス変換処理
     * 
     * @param ip IPアドレス
     * 
     * @return ブロードキャストアドレス
     */
    public static String toBroadcastAddress(String ip) {

        String rval = null;

        if (ip == null) {
            /** IPアドレスが不正な場合はデフォルトアドレスを算出する */
            rval = "192.168.115.255";
        } else {
            /** ブロードキャストアドレスを生成 */
            String[] octets = ip.split("\\.");
            if (octets.length != 4) {
                rval = "192.168.115.255";
            } else {
                // This assumes a /24 network: the first three parts are kept and the last becomes
                // 255, so a.b.c.d gives a.b.c.255. The parts are not checked as numbers. A null
                // string, or one that does not split into exactly four parts, gives the fixed
                // default.
                rval = octets[0] + "." + octets[1] + "." + octets[2] + ".255";
            }
        }

        return rval;
    }

    /**
     * WIFI有効状態判定処理
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return true WIFI有効/ false WIFI無効
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * ＳＳＩＤ取得処理
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return ＳＳＩＤ
     */
    public static String getSsid(Context context) {

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID may wrap the name in double quotes, and this method keeps them, so
        // callers comparing names must allow for the quotes.
        String ssid = (wifiInfo != null) ? wifiInfo.getSSID() : null;

        /** 取得できたSSIDが有効なSSIDかをチェック */
        if (ssid != null) {

            // 検知対象外のSSIDかチェック
            for (String invalidSsid : INVALID_SSIDS) {
                // Matching ignores case but needs the whole string, so the "0x" entry rejects only
                // that exact value and the "" entry rejects an empty SSID.
                if (ssid.equalsIgnoreCase(invalidSsid)) {
                    ssid = null;
                    break;
                }
            }
        }

        return ssid;
    }

    /**
     * BSSID取得処理
     * 
     * @param context 呼び出し元コンテキスト
     * 
     * @return BSSID
     */
    public static String getBssid(Context context) {

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The BSSID is returned as the platform reports it, or null when there is no connection
        // info.
        return (wifiInfo != null) ? wifiInfo.getBSSID() : null;
    }
}

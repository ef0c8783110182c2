/*
 * Caches the package name, activity name, version name and version code in static fields.
 * loadPackageInfo fills all of them at once from the context and PackageManager whenever a getter
 * finds its value unset. Also builds an app-link Uri from the OS version and a percent-encoded
 * model name.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

/**
 * 本アプリケーションの情報を集めたutilityクラス.
 */
public class AppInfo {
    /**
     * Shared by all getters. Each call to loadPackageInfo overwrites every one of these together.
     */
    private static String packageName = null;
    private static String activityName = null;
    private static String versionName = null;
    private static int versionCode = 0;

    public static final String[] keyValuePairs = new String[]{"", ""};

    /**
     * AppLinkを作成する.
     * @param model Printer
     * @param ssid SSID
     * @param wkey KEY
     * @return uri
     */
    public static Uri buildUri(String model, String ssid, String wkey) {
        String os = getOsVersion();
        String name = urlEncode(model);
        return Uri.parse(String.format("",os, name, ssid, os, name, ssid, wkey));
    }

    /**
     * パッケージ名を取得する.
     * @return パッケージ名
     */
    public static String getPackageName() {
        // Reloads while the value is null or still equals the fallback package name, so a later
        // call can replace the fallback.
        if (packageName == null || packageName.equals("jp.co.fenrovex.bsd.ad.pixusatelier")) {
            loadPackageInfo();
        }
        return packageName;
    }

    /**
     * 指定のパラメータをエンコードする.
     * @param raw エンコード前
     * @return エンコード後
     */
    private static String urlEncode(String raw) {
        String value = raw;
        try {
            // URLEncoder writes spaces as '+', and the replace turns them into '%20', so "A B"
            // becomes "A%20B". If encoding throws, the unencoded input is returned.
            value = URLEncoder.encode(raw, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.toString());
        }
        return value;
    }

    /**
     * バージョン名を取得する.
     * @return バージョン名
     */
    public static String getVersionName() {
        // After a failed lookup the name is left empty, so every call retries loadPackageInfo.
        if (versionName == null || versionName.equals("")) {
            loadPackageInfo();
        }
        return versionName;
    }

    /**
     * バージョンコードを取得する.
     * @return バージョンコード
     */
    public static int getVersionCode() {
        // Only 0 triggers a load. The failure value -1 is kept and returned without another
        // attempt.
        if ( versionCode == 0) {
            loadPackageInfo();
        }
        return versionCode;
    }

    /**
     * OSバージョンを取得する.
     * @return OSバージョン
     */
    public static String getOsVersion() {
        return "" + Build.VERSION.RELEASE;
    }

    /**
     * パッケージ情報を読み込む.
     */
    private static void loadPackageInfo() {
        // Depends on MyApplication.onCreate having stored the context, since getAppContext throws
        // before that.
        Context context = MyApplication.getAppContext();

        if (context.getPackageName() != null && !"".equals(context.getPackageName())) {
            packageName = context.getPackageName();
        } else {
            packageName = "jp.co.fenrovex.bsd.ad.pixusatelier";
        }

        activityName = packageName + ".ui.activity";

        PackageInfo packageInfo = null;
        if (context.getPackageManager() != null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(Log.getStackTraceString(e));
            }
        }

        // If the package manager is missing or the lookup throws, the name is set empty and the
        // code to -1.
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } else {
            versionName = "";
            versionCode = -1;
        }
    }

}

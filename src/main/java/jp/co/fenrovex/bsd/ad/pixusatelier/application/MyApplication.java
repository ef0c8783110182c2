/*
 * Application subclass that, at process start, stores the application context for static access,
 * loads native libraries, and prepares option tables and media paths. It also registers the
 * printer function module and the settings factory. It then compares the stored app version with
 * the current version code. On a first launch or an upgrade, it re-checks and saves the stored
 * printer's settings.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import jp.co.fenrovex.bsd.ad.amazonsns.NativeLibrary;
import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.PrintOptionTables;
import jp.co.fenrovex.bsd.ad.sdk.core.NativeLoader;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.SettingsFactory;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaTypeChecker;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;

public class MyApplication extends Application {

    // アプリ共通のContext保持
    private static Context appContext = null;

    /**
     * appContextを取得する
     *
     * @return appContext
     */
    static Context getAppContext() {
        // AlmManager and AppInfo reach the context through here, so calling them before onCreate
        // fails with this exception.
        if (appContext == null) {
            throw new UnsupportedOperationException("MyApplication instance has not been created yet");
        }

        return appContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // アプリ共通のContext保持
        appContext = getApplicationContext();

        // ネイティブライブラリの読み込み
        NativeLoader.loadLibrary();
        jp.co.fenrovex.bsd.ad.sdk.extension.NativeLoader.loadLibrary();

        NativeLibrary.load();

        PrintOptionTables.initTables();

        // メディアチェッカーの準備
        MediaTypeChecker.initPaths(this);

        PrinterSettings.setFunctionModule(new PrinterCondition());

        // Only create supplies settings. createAlternate and createFallback both return null.
        SettingsFactory.setFactory(new SettingsFactory.Provider() {
            @Override
            public DeviceInfo create() {
                return new PrinterSettings();
            }

            @Override
            public DeviceInfo createAlternate() {
                return null;
            }

            @Override
            public DeviceInfo createFallback() {
                return null;
            }
        });

        // バージョンアップ時の処理
        SharedPreferences prefs = getSharedPreferences("pref_app_spec", Context.MODE_PRIVATE);

        // The -1 default makes a first launch count as an upgrade as well.
        int prevVer = prefs.getInt("pref_app_version", -1);
        // Comes after the context is stored, because getVersionCode may call loadPackageInfo,
        // which needs it.
        int thisVer = AppInfo.getVersionCode();

        if (prevVer < thisVer) {
            // The new version is recorded before the printer is processed, so this block runs at
            // most once per version.
            prefs.edit().putInt("pref_app_version", thisVer).apply();
            PrinterStore store = new PrinterStore(this);
            PrinterSettings p = store.getPrinter();
            if (p != null) {
                // The AP-mode setting is captured before detectFormat and validateSettings and
                // restored afterwards, so those steps cannot change it.
                int missing = p.getSettingByApMode();
                p.detectFormat();
                p.validateSettings();
                p.setSettingByApMode(missing);
                store.saveSettings(p);
            }
        }
    }
}

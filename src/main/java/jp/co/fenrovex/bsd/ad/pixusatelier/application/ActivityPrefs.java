/*
 * Keeps two small values in private SharedPreferences: the time a printer was last saved, written
 * by savePrinterTimestamp and read by getPrinterTimestamp, and a server-closing flag that this
 * class only reads.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Activityで使う保存値を扱うユーティリティ.
 */
public class ActivityPrefs {

    /**
     * プリンタ保存時刻を取得する。
     * @param context 本アプリケーションのcontext
     * @return 未保存の場合は-1を返す
     */
    public static long getPrinterTimestamp(@NonNull final Context context) {
        // The -1 passed to getLong is what callers get until savePrinterTimestamp has run once.
        return context.getSharedPreferences("pref_activity_utility", Context.MODE_PRIVATE).getLong("pref_key_timestamp_saved_printer", -1);
    }

    /**
     * プリンタ保存時刻保存
     *
     * @param context 本アプリケーションのcontext
     */
    public static void savePrinterTimestamp(@NonNull final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_activity_utility", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current wall-clock time in milliseconds, so the value reflects when this call
        // ran.
        editor.putLong("pref_key_timestamp_saved_printer", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * サーバクローズフラグの読み出し
     * @param context アプリケーションコンテキスト
     * @return 読み出し結果
     */
    public static boolean isServerClosing(@NonNull final Context context) {
        // The flag lives in its own preferences file, separate from the timestamp, and reads as
        // false when it was never written.
        SharedPreferences prefs = context.getSharedPreferences("serverClosingInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("isClosing", false);
    }
}

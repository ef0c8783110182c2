/*
 * Collects app usage values in a ConfigEditor buffer and persists them under a private data
 * directory, gated by a consent value kept in SharedPreferences. Callers chain setValue,
 * setIntValue, putValue, appendValue or setValueWithIndex on the singleton and then call flush.
 * flush saves the buffer only when consent equals 1 and otherwise clears it. sendUsageLog, run by
 * the intent service, stamps version data, reads the saved data back decrypted, wraps it in XML,
 * posts it and records the send time on success. The static name lookups map numeric codes to
 * fixed strings and return null for codes they do not list.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.Calendar;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.store.ConfigEditor;
import jp.co.fenrovex.bsd.ad.store.FileStore;
import jp.co.fenrovex.bsd.ad.store.PespClient;
import jp.co.fenrovex.bsd.ad.store.TimeUtil;
import jp.co.fenrovex.bsd.ad.store.XmlBuilder;

/**
 * ALM機能モジュール
 */
public class AlmManager {
    /**
     * Created lazily by getInstance, which is synchronized, so concurrent first calls still
     * produce a single shared instance.
     */
    private static AlmManager instance = null;
    private final String dataDir;
    private final ConfigEditor store;

    /**
     * Must not run before MyApplication.onCreate has stored the context, because getAppContext
     * throws until then.
     */
    private AlmManager() {
        dataDir = MyApplication.getAppContext().getDir("", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "";
        store = new ConfigEditor();
    }

    public static synchronized AlmManager getInstance() {
        if (instance == null) {
            instance = new AlmManager();
        }
        return instance;
    }

    /**
     * A null info or a null model name gives an empty string, and so does a null result from
     * normalizeModelName, so callers never receive null.
     */
    public static String getModelName(DeviceInfo info) {
        String str = (info == null || info.getModelName() == null) ? "" : TimeUtil.normalizeModelName(info.getModelName());
        if (str == null) {
            str = "";
        }
        return str;
    }

    public AlmManager setIntValue(String key, int value) {
        store.addInt(key, value);
        return this;
    }

    public AlmManager appendValue(String key, String value) {
        // Reads the value already stored under dataDir for this key through the static reader,
        // rather than asking the instance's store.
        String before = ConfigEditor.readValue(dataDir, key);
        if (before == null) {
            setValue(key, value);
        } else if (!before.contains(value)) {
            // Counts the ';' separator. For example, stored "A;B" (3 chars) plus "C" gives 3 + 1 +
            // 1 = 5, which is within 255, so "A;B;C" is written.
            if (before.length() + value.length() + 1 > 255) {
                if ("".equals(key)) {
                    appendValue("", value);
                }
            } else {
                putValue(key, before + ";" + value);
            }
        }
        return this;
    }

    public AlmManager setValueWithIndex(String key, String value, int index) {
        store.addIntForKey(key, value, index);
        return this;
    }

    /**
     * Acceptance 1 means accepted and 2 means declined. Declining also switches auto-send off in
     * the same edit.
     */
    public void setAcceptance(boolean sw) {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("", Context.MODE_PRIVATE);
        if (sw) {
            preferences.edit().putInt("alm.v130.acceptance", 1).apply();
        } else {
            preferences.edit().putInt("alm.v130.acceptance", 2).putBoolean("alm.v130.autosendsetting", false).apply();
        }
    }

    public AlmManager setValue(String key, String value) {
        store.addString(key, value);
        return this;
    }

    public void setAutoSend(boolean sw) {
        MyApplication.getAppContext().getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("alm.v130.autosendsetting", sw).apply();
    }

    /**
     * Adds the value as a mergeable string. appendValue uses this to write its joined list.
     */
    public AlmManager putValue(String key, String value) {
        store.addMergeableString(key, value);
        return this;
    }

    public void flush() {
        // Only acceptance 1 persists data. A value of 0, which is the default, or 2 discards
        // everything buffered so far.
        if (getAcceptance() == 1) {
            if (!FileStore.fileExists(dataDir)) {
                // Runs only while no data file exists, so the GUID, application name, first-use
                // date and OS type are seeded once per data file.
                store.setGuid(TimeUtil.randomUuid())
                        .setApplication("PIXUSAtelierPrint")
                        .addMergeableString("FirstTime", TimeUtil.getTodayDate())
                        .addMergeableString("OsType", "Android");
            }
            store.save(dataDir);
        } else {
            store.clear();
        }
    }

    /**
     * True when either the print counter or the scan counter has a saved value.
     */
    public boolean hasUsageRecords() {
        return ConfigEditor.readValue(dataDir, "PrintTimes") != null
                || ConfigEditor.readValue(dataDir, "ScanTimes") != null;
    }

    /**
     * データ送信処理
     */
    void sendUsageLog() {
        // Without a saved data file there is nothing to upload, so the method logs and stops.
        if (!FileStore.fileExists(dataDir)) {
            Logger.error("");
            return;
        }

        // These values are saved before the file is loaded, so the uploaded text includes the
        // current Version and OsVersion.
        store.addMergeableString("Version", AppInfo.getVersionName())
                .addMergeableString("OsVersion", Build.VERSION.RELEASE)
                .save(dataDir);

        // One timestamp serves as the transaction id for the XML and the client, and also as the
        // recorded send time.
        final String transactionId = TimeUtil.getIsoTimestamp();
        String plain = FileStore.loadDecrypted(dataDir);
        if (plain == null) {
            Logger.error("");
            return;
        }

        String xml = XmlBuilder.buildEncryptedXml(plain, transactionId);
        if (xml == null) {
            Logger.error("");
            return;
        }

        PespClient pesp = new PespClient(transactionId);
        boolean result = pesp.sendLog(xml);

        if (!result) {
            Logger.error("");
            return;
        }

        // The send time is written only after a successful post, so any failed step above leaves
        // the previous send time in place.
        store.setSendTime(transactionId).save(dataDir);
    }

    /**
     * Returns 0 until setAcceptance has been called.
     */
    public int getAcceptance() {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getInt("alm.v130.acceptance", 0);
    }

    public boolean isAutoSend() {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("", Context.MODE_PRIVATE);
        return preferences.getBoolean("alm.v130.autosendsetting", false);
    }

    /**
     * Sections 1 to 18 each map to a fixed string. Any other number yields null.
     */
    public static String getSectionName(int section) {
        switch (section) {
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 5:
                return "";
            case 6:
                return "";
            case 7:
                return "";
            case 8:
                return "";
            case 9:
                return "";
            case 10:
                return "";
            case 11:
                return "";
            case 12:
                return "";
            case 13:
                return "";
            case 14:
                return "";
            case 15:
                return "";
            case 16:
                return "";
            case 17:
                return "";
            case 18:
                return "";
            default:
                return null;
        }
    }

    /**
     * Reads the current day from a fresh default Calendar on every call.
     */
    public static String getWeekdayName() {
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "";
            case Calendar.MONDAY:
                return "";
            case Calendar.TUESDAY:
                return "";
            case Calendar.WEDNESDAY:
                return "";
            case Calendar.THURSDAY:
                return "";
            case Calendar.FRIDAY:
                return "";
            case Calendar.SATURDAY:
                return "";

        }
        return null;
    }

    /**
     * Categories 1 to 22 and 24 to 29 have names. 23 and any unlisted value fall through to null.
     */
    public static String getCategoryName(int category) {
        switch (category) {
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 5:
                return "";
            case 6:
                return "";
            case 7:
                return "";
            case 8:
                return "";
            case 9:
                return "";
            case 10:
                return "";
            case 11:
                return "";
            case 12:
                return "";
            case 13:
                return "";
            case 14:
                return "";
            case 15:
                return "";
            case 16:
                return "";
            case 17:
                return "";
            case 18:
                return "";
            case 19:
                return "";
            case 20:
                return "";
            case 21:
                return "";
            case 22:
                return "";
            case 24:
                return "";
            case 25:
                return "";
            case 26:
                return "";
            case 27:
                return "";
            case 28:
                return "";
            case 29:
                return "";
        }
        return null;
    }

    /**
     * Regions 0 to 12 have names. Anything else returns null.
     */
    public static String getRegionName(int region) {
        switch (region) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 5:
                return "";
            case 6:
                return "";
            case 7:
                return "";
            case 8:
                return "";
            case 9:
                return "";
            case 10:
                return "";
            case 11:
                return "";
            case 12:
                return "";
        }
        return null;
    }

    /**
     * Only 0 and 1 are mapped. Other values return null, and the same holds in getBoolName.
     */
    public static String getFlagName(int flag) {
        switch (flag) {
            case 0:
                return "";
            case 1:
                return "";
        }
        return null;
    }

    public static String getBoolName(int sw) {
        switch (sw) {
            case 0:
                return "";
            case 1:
                return "";
        }
        return null;
    }
}

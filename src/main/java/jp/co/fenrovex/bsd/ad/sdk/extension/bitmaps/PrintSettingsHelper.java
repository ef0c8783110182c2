package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.content.Context;

import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;

/**
 * Utility class to change printer settings.
 */
public class PrintSettingsHelper {

    /**
     * Apply a print setting values to the printer's settings subject to the printer's
     * acceptance, and save this to the printer's printer settings.
     * 
     * @param context Android context
     * @param settings A PrinterSettings object
     * @param a2value A valid value for A2's copy setting
     * @return True if the print setting was applied, false otherwise.
     */
    public static boolean applyPrintSettings(Context context, PrinterSettings settings, int a2value) {
        // A null context, null settings or a negative value is rejected with
        // IllegalArgumentException.
        if (context == null || settings == null || a2value < 0) {
            throw new IllegalArgumentException();
        }
        boolean result = false;
        int oldValue = settings.getImgPaperSize();
        settings.setImgPaperSize(a2value);
        // A null choice list means the printer does not accept the value. The old value is then
        // restored, so settings are left as they were and nothing is saved.
        if (settings.getChoices(context, 0, true) == null) {
            settings.setImgPaperSize(oldValue);
        } else {
            // Settings are normalized before saving, so the stored copy is consistent.
            settings.normalizeCopySettings();
            PrinterManager printerManager = new PrinterManager(context);
            printerManager.saveSettings(settings);
            result = true;
        }
        return result;
    }
}

/*
 * Chooses where a printer profile is read from and written to: the manager's current printer, or a
 * temporary preferences file named "printerv4_tmp". selectPrinter records the chosen mode in
 * useTempPrefs, and saveSettings later reads that flag to pick the destination, so a save follows
 * the most recent selection.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.printer;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.PrinterManager;

public final class PrinterStore extends PrinterManager {

    /**
     * Set by each selectPrinter call, including the one made through getCurrentPrinter, which
     * resets it to false.
     */
    private boolean useTempPrefs = false;


    public PrinterStore(Context context) {
        super(context);
    }

    @Override
    public DeviceInfo getCurrentPrinter() {
        return getPrinter();
    }

    /**
     * With useTemp false, returns the manager's current printer or null, and throws if it is
     * another DeviceInfo type. With useTemp true, builds a new profile from the temporary
     * preferences, which needs the function module to be set already.
     */
    public PrinterSettings selectPrinter(boolean useTemp) {
        PrinterSettings selectedPrinter;
        useTempPrefs = useTemp;
        if (useTempPrefs == false) {
            DeviceInfo devInfo = super.getCurrentPrinter();
            if (devInfo != null && !(devInfo instanceof PrinterSettings)) {
                throw new RuntimeException("Do not call this function if you are not sure that selected printer is an IJ printer");
            }
            selectedPrinter = PrinterSettings.asPrinter(devInfo);
        } else {
            selectedPrinter = new PrinterSettings();
            SharedPreferences prefs = context.getSharedPreferences("printerv4_tmp", Context.MODE_PRIVATE);
            selectedPrinter.loadFromPreferences(prefs);
        }
        return selectedPrinter;
    }

    /**
     * Uses the annotation-based save, which writes no version key; the two-argument form with
     * saveTemp true uses saveToPreferences instead.
     */
    public void savePrinter(PrinterSettings printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }
        SharedPreferences prefs = context.getSharedPreferences("printerv4_tmp", Context.MODE_PRIVATE);
        printer.savePreferences(prefs);
    }

    public void savePrinter(PrinterSettings printer, boolean saveTemp) {

        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }
        if (saveTemp) {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("printerv4_tmp", Context.MODE_PRIVATE);
            printer.saveToPreferences(prefs);
        } else {
            super.saveSettings(printer);
        }
    }

    public PrinterSettings getPrinter() {
        return selectPrinter(false);
    }

    /**
     * A device that is not a PrinterSettings becomes null here, so savePrinter throws
     * IllegalArgumentException.
     */
    @Override
    public void saveSettings(DeviceInfo device) {
        PrinterSettings printer = PrinterSettings.asPrinter(device);
        this.savePrinter(printer, useTempPrefs);
    }
}

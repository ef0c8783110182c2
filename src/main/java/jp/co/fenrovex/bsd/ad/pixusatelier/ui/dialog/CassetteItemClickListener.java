package jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSCapabilityResponsePrintMediaMap;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintMediaMapInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

/**
 * <p>Callback class used to apply selected media type setting to the printer.</p>
 */
final class CassetteItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The print mode.
     */
    int printMode;

    /**
     * The paper size ID.
     */
    int paperSizeId;

    /**
     * The print source type.
     */
    final int mode;

    /**
     * The printer settings to be updated.
     */
    final PrinterSettings printer;

    /**
     * The caller context.
     */
    final Context context;

    /**
     * The callback to be called when dialog is finished.
     */
    final ConfirmListener callback;

    /**
     * Media map information.
     */
    CLSSPrintMediaMapInfo mediaMapInfo;

    /**
     * Creates the listener.
     * @param mode the print source type
     * @param printer the printer
     * @param context the caller context
     * @param callback callback class
     */
    CassetteItemClickListener(final int mode, final PrinterSettings printer, final Context context,
            final ConfirmListener callback) {
        this.mode = mode;
        this.printer = printer;
        this.context = context;
        this.callback = callback;
        // Filled on each confirmable click and read later by CassetteSelectCallback.
        mediaMapInfo = null;
    }

    /**
     * Sets printer settings.
     */
    final void applyAutoSettings(final int printMode, final int mediaType, final int paperSizeId) {
        CLSSPrintSettingsInfo settings = null;

        try {
            CLSSUtility util = new CLSSUtility();
            // On a CLSS_Exception or a null result, nothing on printer changes and nothing is
            // saved.
            settings = util.getAutoPrintSettings(printMode, mediaType, paperSizeId, 0xffff,
                    printer.getCapPrintData());
        } catch (CLSS_Exception e) {
            Logger.error(e.toString());
        }

        if (settings == null) {
            Logger.error("");
        } else {
            // Every field is set before the single savePrinter call.
            printer.setImgPaperSize(settings.papersize);
            printer.setImgMediaType(settings.mediatype);
            printer.setImgBorderType(settings.borderlessprint);
            printer.setImgColorMode(settings.colormode);
            printer.setImgDuplexMode(settings.duplexprint);
            printer.setImgAutoSetting(2);
            PrinterStore store = new PrinterStore(context);
            store.savePrinter(printer, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Source types 0, 1, 2 and 65535 map to print mode 0, and 3 maps to 1. Any other value
        // returns at once, leaving the list open and calling no callback.
        printMode = mode;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 65535: {
                printMode = 0;
            } break;
            case 3: {
                printMode = 1;
            } break;
            default: {
                return;
            }
        }

        // Get index selected
        int index = arg2;
        // arg2 indexes the static status arrays directly, because DialogFactory built item i from
        // entry i.
        paperSizeId = DialogFactory.statusResponse.bininfo_papersizeID[index];

        // If the user selected a confirmable media, display a dialog to confirm user
        // if the front or back side will be printed.
        if (DialogFactory.statusResponse.confirm_media[index] == 1) {

            // Dismiss the current dialog
            if (DialogFactory.activeDialog != null) {
                // From here on the list stays closed even if a later step returns early, and in
                // that case callback is not called.
                DialogFactory.activeDialog.dismiss();
            }

            // Get the printer info
            String str = printer.getCapPrintData();
            if (str == null) {
                Logger.error("");
                return;
            }

            // Get the mediamap information
            mediaMapInfo = null;
            try {
                CLSSCapabilityResponsePrintMediaMap cmmap = new CLSSCapabilityResponsePrintMediaMap(str);
                mediaMapInfo = cmmap.get(DialogFactory.statusResponse.bininfo_papertypeID[index]);
            } catch (CLSS_Exception e) {
                Logger.error("");
            }

            if (mediaMapInfo == null) {
                Logger.error("");
                return;
            }

            // Create and show the confirmation dialog
            AlertDialog confirmDialog = DialogFactory.createSideSelectDialog(context, new CassetteSelectCallback(this));
            confirmDialog.show();

        } else {
            // Settings are saved before callback.onPositive(), so the caller sees them stored.
            applyAutoSettings(printMode, DialogFactory.statusResponse.bininfo_papertypeID[index], paperSizeId);

            // Dismiss the dialog
            if (DialogFactory.activeDialog != null) {
                DialogFactory.activeDialog.dismiss();
            }

            // Call the callback if not null
            if (callback != null) {
                callback.onPositive();
            }
        }
    }
}
